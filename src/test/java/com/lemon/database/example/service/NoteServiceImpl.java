/*
 * Concrete service for NoteBO; BaseServiceImpl supplies every operation, and a test checks it
 * resolves NoteDao rather than FooBarDao.
 */
package com.lemon.database.example.service;

import com.lemon.database.example.bo.NoteBO;
import com.lemon.database.service.impl.BaseServiceImpl;

import org.springframework.stereotype.Service;

@Service
public class NoteServiceImpl extends BaseServiceImpl<NoteBO> {
}
