package com.lemon.database.example.dao;

import com.lemon.database.dao.BaseDao;
import com.lemon.database.example.bo.NoteBO;

public interface NoteDao extends BaseDao<NoteBO> {
}
