/*
 * Test entity for note, linked to foo_bar through fooBarId. It has no tenant column, and the
 * tenant tests expect SQL on note to stay as written.
 */
package com.lemon.database.example.bo;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * A caller's entity without tenant columns.
 */
@Data
@Table(name = "note")
public class NoteBO {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long fooBarId;
    private String content;
}
