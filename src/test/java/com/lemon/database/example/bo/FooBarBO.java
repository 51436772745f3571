/*
 * Test entity for foo_bar. The tests write snake-case columns such as company_id and read them
 * back through camel-case properties such as companyId. tenantId, createTime and updateTime are
 * the columns the tenant tests expect to be filled on insert and update.
 */
package com.lemon.database.example.bo;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * A caller's entity with tenant columns.
 */
@Data
@Table(name = "foo_bar")
public class FooBarBO {

    /**
     * IDENTITY leaves id generation to the database, which the generated-key inserts rely on to
     * read the new id back.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String name;
    private Long companyId;
    private Long tenantId;
    private Date createTime;
    private Date updateTime;
}
