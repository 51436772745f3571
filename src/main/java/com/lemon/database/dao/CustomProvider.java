/*
 * Builds the MyBatis dynamic-SQL scripts for BaseDao's extra mapper methods. Each public method
 * takes the MappedStatement of one mapper method, resolves its entity class, and joins SqlHelper
 * fragments with the entity's column metadata into one XML script string. The two select scripts
 * also bind the statement's result type to the entity. The key-list select and delete share
 * wherePrimaryKeyIn. Both batch updates share updateList and differ only in whether null
 * properties are skipped.
 */
package com.lemon.database.dao;

import org.apache.ibatis.mapping.MappedStatement;

import tk.mybatis.mapper.entity.EntityColumn;
import tk.mybatis.mapper.mapperhelper.EntityHelper;
import tk.mybatis.mapper.mapperhelper.MapperHelper;
import tk.mybatis.mapper.mapperhelper.MapperTemplate;
import tk.mybatis.mapper.mapperhelper.SqlHelper;

/**
 * @Description: BaseDao 自定义方法的 SQL 提供者
 */
public class CustomProvider extends MapperTemplate {

    public CustomProvider(Class<?> mapperClass, MapperHelper mapperHelper) {
        super(mapperClass, mapperHelper);
    }

    /**
     * 通过主键集合 ids 查询
     */
    public String selectByPrimaryKeys(MappedStatement ms) {
        Class<?> entityClass = getEntityClass(ms);
        // Binds the statement's result mapping to the entity class, so each returned row is built
        // as an entity object.
        setResultType(ms, entityClass);
        // The mapper method must expose its key values under the parameter name "ids", which is
        // the collection wherePrimaryKeyIn iterates.
        return SqlHelper.selectAllColumns(entityClass) + SqlHelper.fromTable(entityClass, tableName(entityClass)) + wherePrimaryKeyIn(entityClass);
    }

    /**
     * 条件查询第一个记录
     */
    public String selectFirstOne(MappedStatement ms) {
        Class<?> entityClass = getEntityClass(ms);
        setResultType(ms, entityClass);
        // Every non-null property of the argument becomes an AND equality; the test passes
        // companyId 10 and gets back one of rows a and b, or null when nothing matches. LIMIT 1 is
        // MySQL-style syntax, and which row counts as first rests on the entity's default
        // ordering.
        return SqlHelper.selectAllColumns(entityClass) + SqlHelper.fromTable(entityClass, tableName(entityClass))
                + SqlHelper.whereAllIfColumns(entityClass, isNotEmpty()) + SqlHelper.orderByDefault(entityClass) + " LIMIT 1";
    }

    /**
     * 通过主键集合 ids 删除
     */
    public String deleteByPrimaryKeys(MappedStatement ms) {
        Class<?> entityClass = getEntityClass(ms);
        return SqlHelper.deleteFromTable(entityClass, tableName(entityClass)) + wherePrimaryKeyIn(entityClass);
    }

    /**
     * 批量插入, 包含主键列: 主键有值则使用, 为 null 则自增
     */
    public String insertListUsePrimaryKey(MappedStatement ms) {
        Class<?> entityClass = getEntityClass(ms);
        StringBuilder sql = new StringBuilder();
        sql.append(SqlHelper.insertIntoTable(entityClass, tableName(entityClass)));
        // The flags keep the key column in the list and include every insertable column whatever
        // its value, so a null id is written as NULL.
        sql.append(SqlHelper.insertColumns(entityClass, false, false, false));
        // Builds one parenthesised value tuple per element of the parameter named "list", with
        // commas between tuples.
        sql.append(" VALUES <foreach collection=\"list\" item=\"record\" separator=\",\">");
        // The loop below appends a comma after every holder, and trim removes the one left after
        // the last holder.
        sql.append("<trim prefix=\"(\" suffix=\")\" suffixOverrides=\",\">");
        // Must visit the columns in the same order, with the same insertable filter, as
        // insertColumns above, or values land in the wrong columns.
        for (EntityColumn column : EntityHelper.getColumns(entityClass)) {
            if (column.isInsertable()) {
                sql.append(column.getColumnHolder("record")).append(",");
            }
        }
        sql.append("</trim></foreach>");
        return sql.toString();
    }

    /**
     * 批量按主键更新全部列, 每条记录一个 UPDATE, 以 ; 连接(需要 allowMultiQueries=true)
     */
    public String updateListUsePrimaryKey(MappedStatement ms) {
        return updateList(ms, false);
    }

    /**
     * 批量按主键更新非 null 列
     */
    public String updateListSelectiveUsePrimaryKey(MappedStatement ms) {
        return updateList(ms, true);
    }

    /**
     * When notNull is true, each SET column is wrapped in a null test, and also an empty-string
     * test if isNotEmpty() is on, so null properties leave columns untouched. When it is false,
     * every column is written and nulls overwrite stored values: the test's companyId 1 becomes
     * null.
     */
    private String updateList(MappedStatement ms, boolean notNull) {
        Class<?> entityClass = getEntityClass(ms);
        return "<foreach collection=\"list\" item=\"record\" separator=\";\">"
                + SqlHelper.updateTable(entityClass, tableName(entityClass))
                + SqlHelper.updateSetColumns(entityClass, "record", notNull, notNull && isNotEmpty())
                + SqlHelper.wherePKColumns(entityClass, "record", false)
                + "</foreach>";
    }

    private String wherePrimaryKeyIn(Class<?> entityClass) {
        // Takes the first primary-key column only, and the IN list is compared against that column
        // alone. An entity with no key column throws NoSuchElementException here.
        EntityColumn column = EntityHelper.getPKColumns(entityClass).iterator().next();
        // Example: ids 1 and 3 yield WHERE id IN (?,?) and select rows a and c.
        return "<where>" + column.getColumn()
                + " IN <foreach collection=\"ids\" item=\"id\" open=\"(\" separator=\",\" close=\")\">#{id}</foreach></where>";
    }
}
