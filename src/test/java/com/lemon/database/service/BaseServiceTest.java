/*
 * Runs each BaseServiceImpl operation and the CustomProvider-backed DAO methods against the test
 * context's database, each test inside a transaction that is rolled back. rows() resets the
 * fixture before every test: foo_bar ids 1–3 named a, b, c with companies 10, 10 and 20, and one
 * note on row 1. Most assertions compare names sorted through names(), so the database's row order
 * matters only where a query orders explicitly.
 */
package com.lemon.database.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lemon.database.example.bo.FooBarBO;
import com.lemon.database.example.dao.FooBarDao;
import com.lemon.database.example.service.FooBarServiceImpl;
import com.lemon.database.example.service.NoteServiceImpl;
import com.lemon.database.handler.MapResultHandler;
import com.lemon.database.pagehelper.PageList;
import com.lemon.database.pagehelper.PageUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.ibatis.session.RowBounds;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.annotation.Transactional;

import tk.mybatis.mapper.entity.Example;

@SpringBootTest
@AutoConfigureMockMvc
@Transactional
class BaseServiceTest {

    @Autowired
    private FooBarServiceImpl fooBarService;

    @Autowired
    private NoteServiceImpl noteService;

    @Autowired
    private FooBarDao fooBarDao;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @BeforeEach
    void rows() {
        // Clears rows other test classes may have left, since TenantTest runs without a
        // transaction. JdbcTemplate joins the test transaction, so these statements roll back too.
        jdbcTemplate.update("DELETE FROM foo_bar");
        jdbcTemplate.update("DELETE FROM note");
        // Fixed ids let the tests address rows 1–3 directly; tenant_id stays null.
        jdbcTemplate.update("INSERT INTO foo_bar (id, name, company_id) VALUES (1, 'a', 10), (2, 'b', 10), (3, 'c', 20)");
        jdbcTemplate.update("INSERT INTO note (id, foo_bar_id, content) VALUES (1, 1, 'n')");
    }

    /**
     * Unset fields stay null, and the query, delete and selective methods skip null properties, so
     * only the fields given act as conditions or new values.
     */
    static FooBarBO fooBar(Long id, String name, Long companyId) {
        FooBarBO bo = new FooBarBO();
        bo.setId(id);
        bo.setName(name);
        bo.setCompanyId(companyId);
        return bo;
    }

    static List<String> names(List<FooBarBO> list) {
        return list.stream().map(FooBarBO::getName).sorted().collect(Collectors.toList());
    }

    /**
     * The criterion names the property companyId, not the column.
     */
    static Example byCompany(long companyId) {
        Example example = new Example(FooBarBO.class);
        example.createCriteria().andEqualTo("companyId", companyId);
        return example;
    }

    @Test
    void eachServiceUsesItsOwnDao() {
        assertEquals(3, fooBarService.findAll().size());
        assertEquals("n", noteService.findAll().get(0).getContent());
    }

    @Test
    void queries() {
        // Only the non-null companyId 10 becomes a condition, which matches a and b.
        assertEquals(List.of("a", "b"), names(fooBarService.find(fooBar(null, null, 10L))));
        assertEquals(List.of("a", "b", "c"), names(fooBarService.findAll()));
        assertEquals(List.of("a", "b"), names(fooBarService.findByExample(byCompany(10))));
        Example ordered = byCompany(10);
        ordered.orderBy("id").desc();
        // Descending ids for company 10 are b then a; RowBounds(1, 1) skips one row and keeps one,
        // leaving a.
        assertEquals("a", fooBarService.findByExampleAndRowBounds(ordered, new RowBounds(1, 1)).get(0).getName());
        // The ids come as one comma-separated string.
        assertEquals(List.of("a", "c"), names(fooBarService.findByIds("1,3")));
        assertEquals("b", fooBarService.findByPrimaryKey(2L).getName());
        assertEquals(List.of("b", "c"), names(fooBarService.findByPrimaryKeys(Arrays.asList(2L, 3L))));
        // RowBounds(0, 1) keeps only the first of the two matching rows.
        assertEquals(1, fooBarService.findByRowBounds(fooBar(null, null, 10L), new RowBounds(0, 1)).size());
        assertEquals(2, fooBarService.findCount(fooBar(null, null, 10L)));
        assertEquals(1, fooBarService.findCountByExample(byCompany(20)));
        assertEquals("c", fooBarService.findOne(fooBar(null, null, 20L)).getName());
        assertEquals("c", fooBarService.findOneByExample(byCompany(20)).getName());
        assertTrue(fooBarService.existsWithPrimaryKey(fooBar(3L, null, null)));
        assertFalse(fooBarService.existsWithPrimaryKey(fooBar(9L, null, null)));
    }

    @Test
    void inserts() {
        assertTrue(fooBarService.add(fooBar(null, "d", 30L)));
        assertTrue(fooBarService.addList(List.of(fooBar(null, "e", 30L), fooBar(null, "f", 30L))));
        assertTrue(fooBarService.addListUseGeneratedKey(List.of(fooBar(100L, "g", 30L), fooBar(null, "h", 30L))));
        assertTrue(fooBarService.addSelective(fooBar(null, "i", 30L)));
        FooBarBO generated = fooBar(null, "j", 30L);
        // The generated id is written back into the object, which the next line uses for its
        // lookup.
        assertTrue(fooBarService.addUseGeneratedKeys(generated));
        assertEquals("j", fooBarService.findByPrimaryKey(generated.getId()).getName());
        assertEquals("g", fooBarService.findByPrimaryKey(100L).getName());
        // Company 30 holds exactly the seven rows inserted above.
        assertEquals(List.of("d", "e", "f", "g", "h", "i", "j"), names(fooBarService.findByExample(byCompany(30))));
    }

    @Test
    void updates() {
        assertTrue(fooBarService.modifyByExample(fooBar(null, "x", 40L), byCompany(20)));
        // Selective update: the null companyId is skipped, so a and b keep company 10 and become
        // y.
        assertTrue(fooBarService.modifyByExampleSelective(fooBar(null, "y", null), byCompany(10)));
        assertEquals(List.of("x", "y", "y"), names(fooBarService.findAll()));
        assertTrue(fooBarService.modifyByPrimaryKey(fooBar(1L, "p", null)));
        assertNull(fooBarService.findByPrimaryKey(1L).getCompanyId());
        assertTrue(fooBarService.modifyByPrimaryKeySelective(fooBar(2L, "q", null)));
        assertEquals(10L, fooBarService.findByPrimaryKey(2L).getCompanyId());
        // The batch selective update renames rows 2 and 3 and leaves their companies alone.
        assertTrue(fooBarService.modifyListSelectiveUsePrimaryKey(List.of(fooBar(2L, "r", null), fooBar(3L, "s", null))));
        assertEquals(List.of("p", "r", "s"), names(fooBarService.findAll()));
        assertEquals(40L, fooBarService.findByPrimaryKey(3L).getCompanyId());
    }

    @Test
    void deletes() {
        // The non-null name is the only condition, so row 1 is deleted.
        assertTrue(fooBarService.remove(fooBar(null, "a", null)));
        assertTrue(fooBarService.removeByExample(byCompany(20)));
        // Nothing in company 20 is left, so the call reports false, showing the result reflects
        // whether any row was affected.
        assertFalse(fooBarService.removeByExample(byCompany(20)));
        jdbcTemplate.update("INSERT INTO foo_bar (id, name) VALUES (4, 'd'), (5, 'e')");
        // Rows 4 and 5 are added after the earlier deletes. Once they and row 2 are removed, every
        // row is gone.
        assertTrue(fooBarService.removeByIds("4,5"));
        assertTrue(fooBarService.removeByPrimaryKey(2L));
        assertEquals(0, fooBarService.findAll().size());
    }

    @Test
    void daoOwnMethods() {
        // Varargs keys 1 and 3 reach the provider's "ids" parameter.
        assertEquals(List.of("a", "c"), names(fooBarDao.selectByPrimaryKeys(1L, 3L)));
        FooBarBO first = fooBarDao.selectFirstOne(fooBar(null, null, 10L));
        assertEquals("a", first.getName());
        // No row is named z, so the result is null rather than an exception.
        assertNull(fooBarDao.selectFirstOne(fooBar(null, "z", null)));
        // The return value is the number of deleted rows; only b remains.
        assertEquals(2, fooBarDao.deleteByPrimaryKeys(1L, 3L));
        assertEquals(List.of("b"), names(fooBarService.findAll()));
        // The explicit id 7 is kept and the null id is generated by the database.
        assertEquals(2, fooBarDao.insertListUsePrimaryKey(List.of(fooBar(7L, "g", 1L), fooBar(null, "h", 1L))));
        assertEquals("g", fooBarService.findByPrimaryKey(7L).getName());
        fooBarDao.updateListUsePrimaryKey(List.of(fooBar(7L, "u", null), fooBar(2L, "v", null)));
        assertNull(fooBarService.findByPrimaryKey(7L).getCompanyId());
        assertEquals("v", fooBarService.findByPrimaryKey(2L).getName());
        // Selective batch: row 7 keeps name u and gets company 5, and row 2 becomes w while its
        // company stays unchanged.
        fooBarDao.updateListSelectiveUsePrimaryKey(List.of(fooBar(7L, null, 5L), fooBar(2L, "w", null)));
        assertEquals("u", fooBarService.findByPrimaryKey(7L).getName());
        assertEquals(5L, fooBarService.findByPrimaryKey(7L).getCompanyId());
        assertEquals(List.of("h", "u", "w"), names(fooBarService.findAll()));
    }

    @Test
    void paging() {
        // Must come right before the query, because PageHelper applies the stored page to the next
        // query on the thread.
        PageUtil.startPage(2, 2, true);
        PageList<FooBarBO> page = PageUtil.castToPageList(fooBarService.findAll());
        assertEquals(List.of("c"), names(page.getList()));
        assertEquals(2, page.getPageNum());
        assertEquals(2, page.getPageSize());
        // With 3 rows and size 2, page 2 holds only c, and pages is ceil(3/2) = 2.
        assertEquals(3, page.getTotal());
        assertEquals(2, page.getPages());
    }

    @Test
    void keyValueResults() {
        // The handler collects each row's key and value into one map.
        MapResultHandler handler = new MapResultHandler();
        fooBarDao.selectIdByName(handler);
        assertEquals(Map.of("a", 1L, "b", 2L, "c", 3L), handler.getResult());
    }

    @Test
    void keyValueResultsKeepTheLastRowOfARepeatedKey() {
        // Adds a second a with id 4; ORDER BY id delivers it last, so its value replaces 1.
        jdbcTemplate.update("INSERT INTO foo_bar (id, name) VALUES (4, 'a')");
        MapResultHandler handler = new MapResultHandler();
        fooBarDao.selectIdByName(handler);
        assertEquals(4L, handler.getResult().get("a"));
    }
}
