/*
 * Mapper for note that adds an unconditional delete. The tenant tests use it to show that deletes
 * on a table without a tenant column run unchanged.
 */
package com.lemon.database.example.dao;

import com.lemon.database.dao.BaseDao;
import com.lemon.database.example.bo.NoteBO;

import org.apache.ibatis.annotations.Delete;

public interface NoteDao extends BaseDao<NoteBO> {

    @Delete("DELETE FROM note")
    int deleteAll();
}
