/*
 * Test mapper that inherits BaseDao's generic operations for FooBarBO and adds two annotated
 * queries.
 */
package com.lemon.database.example.dao;

import com.lemon.database.dao.BaseDao;
import com.lemon.database.example.bo.FooBarBO;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.ResultType;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.session.ResultHandler;

public interface FooBarDao extends BaseDao<FooBarBO> {

    /**
     * Returns nothing: each row goes to the handler as a map with "key" and "value" entries. KEY
     * is reserved in MySQL, hence the backticks.
     */
    @ResultType(Map.class)
    @Select("SELECT name AS `key`, id AS `value` FROM foo_bar ORDER BY id")
    void selectIdByName(ResultHandler<Map<String, Object>> handler);

    /**
     * A join across a tenant table and a non-tenant table, used to check how the tenant rewriting
     * handles aliases.
     */
    @Select("SELECT f.name FROM foo_bar f JOIN note n ON n.foo_bar_id = f.id ORDER BY f.name")
    List<String> selectNamesWithNote();
}
