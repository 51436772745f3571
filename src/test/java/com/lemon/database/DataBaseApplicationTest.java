/*
 * Starts the full application context and checks that the settings active in it reached the Druid
 * pool (maxActive 5) and MyBatis (default statement timeout 30 seconds). It also checks that a
 * caller-side mapper is wired and can query. @Transactional rolls back anything the test touches.
 */
package com.lemon.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.alibaba.druid.pool.DruidDataSource;
import com.lemon.database.example.dao.FooBarDao;

import javax.sql.DataSource;

import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.annotation.Transactional;

@SpringBootTest
@AutoConfigureMockMvc
@Transactional
class DataBaseApplicationTest {

    @Autowired
    private DataSource dataSource;

    @Autowired
    private SqlSessionFactory sqlSessionFactory;

    @Autowired
    private FooBarDao fooBarDao;

    @Test
    void startsWithSettingsAndCallerDao() {
        // The cast holds only while the context's DataSource is a DruidDataSource; another type
        // fails with ClassCastException.
        assertEquals(5, ((DruidDataSource) dataSource).getMaxActive());
        assertEquals(30, sqlSessionFactory.getConfiguration().getDefaultStatementTimeout());
        // Autowiring FooBarDao requires a mapper bean for it, and a non-null list shows that bean
        // is bound to a working session.
        assertNotNull(fooBarDao.selectAll());
    }
}
