/*
 * End-to-end tests of tenant isolation, sending HTTP requests to FooBarController through MockMvc
 * and calling the interceptors' SQL rewriting directly. The class is not transactional, so rows()
 * resets the fixture before each test and the data stays afterwards. In the fixture, tenant 1 owns
 * foo_bar rows 1 and 3, tenant 2 owns row 2, and rows 1 and 2 share the name a. The tenant id
 * travels in the tenantId header.
 */
package com.lemon.database.tenant;

import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.notNullValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.lemon.database.annotation.Tenant;
import com.lemon.database.constant.TenantConstant;
import com.lemon.database.example.controller.FooBarController;
import com.lemon.database.example.dao.NoteDao;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.util.NestedServletException;

@SpringBootTest
@AutoConfigureMockMvc
class TenantTest {

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private TenantQueryInterceptor tenantQueryInterceptor;

    @Autowired
    private TenantDeleteInterceptor tenantDeleteInterceptor;

    @Autowired
    private NoteDao noteDao;

    @BeforeEach
    void rows() {
        jdbcTemplate.update("DELETE FROM foo_bar");
        jdbcTemplate.update("DELETE FROM note");
        jdbcTemplate.update("INSERT INTO foo_bar (id, name, tenant_id) VALUES (1, 'a', 1), (2, 'a', 2), (3, 'c', 1)");
        jdbcTemplate.update("INSERT INTO note (id, foo_bar_id, content) VALUES (1, 1, 'n'), (2, 2, 'm')");
    }

    ResultActions perform(MockHttpServletRequestBuilder request, String tenantId) throws Exception {
        // A null tenant id sends no header, to test the path where the header is missing.
        return mockMvc.perform(tenantId == null ? request : request.header("tenantId", tenantId));
    }

    List<Long> ids() {
        return jdbcTemplate.queryForList("SELECT id FROM foo_bar ORDER BY id", Long.class);
    }

    @Test
    void selectIsLimitedToTheTenant() throws Exception {
        // Tenant 1 sees only its own rows, 1 and 3.
        perform(get("/foo-bar"), "1").andExpect(jsonPath("$[*].id", containsInAnyOrder(1, 3)));
        // Row 1 is also named a and has a note, so the single-element match holds only if tenant
        // 1's row is filtered out of the join.
        perform(get("/foo-bar/with-note"), "2").andExpect(jsonPath("$[*]", containsInAnyOrder("a")));
        // A marked request without the header fails, and MockMvc surfaces the handler's exception
        // as NestedServletException.
        assertThrows(NestedServletException.class, () -> perform(get("/foo-bar"), null));
    }

    @Test
    void insertAndUpdateAreStamped() throws Exception {
        MediaType json = MediaType.APPLICATION_JSON;
        // The header's tenant 2 and both timestamps are filled into the object the handler
        // returns.
        perform(post("/foo-bar").contentType(json).content("{\"name\":\"d\"}"), "2")
                .andExpect(jsonPath("$.tenantId").value(2))
                .andExpect(jsonPath("$.createTime", notNullValue()))
                .andExpect(jsonPath("$.updateTime", notNullValue()));
        // syncProperty makes tenantId take companyId 9 instead of the header's 2.
        perform(post("/foo-bar/company").contentType(json).content("{\"name\":\"e\",\"companyId\":9}"), "2")
                .andExpect(jsonPath("$.tenantId").value(9));
        // Checks that both tenant ids were stored, not only echoed in the response.
        assertEquals(List.of(2L, 9L), jdbcTemplate.queryForList("SELECT tenant_id FROM foo_bar WHERE name IN ('d', 'e') ORDER BY name", Long.class));
        // The fixture leaves update_time null, so a non-null value after this update shows it was
        // stamped.
        perform(put("/foo-bar").contentType(json).content("{\"id\":1,\"name\":\"z\"}"), "1");
        assertNotNull(jdbcTemplate.queryForObject("SELECT update_time FROM foo_bar WHERE id = 1", Object.class));
        // Called outside any marked handler on a table without a tenant column, so both notes are
        // deleted, including the one on tenant 2's row.
        assertEquals(2, noteDao.deleteAll());
    }

    @Test
    void deleteIsLimitedToTheTenant() throws Exception {
        // Both rows 1 and 2 are named a, but only tenant 1's row 1 is deleted.
        perform(delete("/foo-bar").param("name", "a"), "1");
        assertEquals(List.of(2L, 3L), ids());
        // Without the header the delete fails and removes nothing.
        assertThrows(NestedServletException.class, () -> perform(delete("/foo-bar").param("name", "a"), null));
        assertEquals(List.of(2L, 3L), ids());
    }

    @Test
    void tenantIgnoreRunsUnchanged() throws Exception {
        // @TenantIgnore removes the mark, so all three rows come back despite the header.
        perform(get("/foo-bar/all"), "1").andExpect(jsonPath("$[*].id", containsInAnyOrder(1, 2, 3)));
    }

    @Test
    void rewritingBranches() {
        // The Spring test framework binds a mock request to the test thread. The test sets on it
        // the mark the aspect would store and the header the interceptors read.
        MockHttpServletRequest request = (MockHttpServletRequest) ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
        request.setAttribute(TenantConstant.TENANT_MARK, FooBarController.class.getAnnotation(Tenant.class));
        request.addHeader("tenantId", "1");
        // The condition uses the alias f and a quoted value; the note table gets no condition.
        assertEquals("SELECT f.name FROM foo_bar f JOIN note n ON n.foo_bar_id = f.id WHERE n.content = 'n' AND f.tenant_id = '1'",
                rewrite("SELECT f.name FROM foo_bar f JOIN note n ON n.foo_bar_id = f.id WHERE n.content = 'n'"));
        // A table without an alias is qualified by its table name, and the condition goes inside
        // the derived table.
        assertEquals("SELECT t.name FROM ( SELECT name FROM foo_bar WHERE foo_bar.tenant_id = '1' ) t",
                rewrite("SELECT t.name FROM (SELECT name FROM foo_bar) t"));
        // Subqueries in WHERE are rewritten too.
        assertEquals("SELECT content FROM note WHERE foo_bar_id IN ( SELECT id FROM foo_bar WHERE foo_bar.tenant_id = '1' )",
                rewrite("SELECT content FROM note WHERE foo_bar_id IN (SELECT id FROM foo_bar)"));
        // Each UNION branch receives its own condition.
        assertEquals("SELECT name FROM foo_bar WHERE id = 1 AND foo_bar.tenant_id = '1' UNION SELECT name FROM foo_bar WHERE id = 2 AND foo_bar.tenant_id = '1'",
                rewrite("SELECT name FROM foo_bar WHERE id = 1 UNION SELECT name FROM foo_bar WHERE id = 2"));
        // For a LEFT JOIN the condition goes into ON rather than WHERE, so notes without a
        // matching foo_bar row still come back.
        assertEquals("SELECT n.content FROM note n LEFT JOIN foo_bar f ON n.foo_bar_id = f.id AND f.tenant_id = '1'",
                rewrite("SELECT n.content FROM note n LEFT JOIN foo_bar f ON n.foo_bar_id = f.id"));
        // The SELECT 0 branch has no table and stays as written.
        assertEquals("SELECT content FROM note WHERE foo_bar_id IN ( SELECT id FROM foo_bar WHERE foo_bar.tenant_id = '1' UNION SELECT 0 )",
                rewrite("SELECT content FROM note WHERE foo_bar_id IN (SELECT id FROM foo_bar UNION SELECT 0)"));
        // A backtick-quoted table name is still recognised, and the added qualifier is unquoted.
        assertEquals("SELECT name FROM `foo_bar` WHERE foo_bar.tenant_id = '1'", rewrite("SELECT name FROM `foo_bar`"));
        // Neither note nor note_tag gains a condition.
        assertEquals("SELECT content FROM note", rewrite("SELECT content FROM note"));
        assertEquals("SELECT note_id FROM note_tag", rewrite("SELECT note_id FROM note_tag"));
        // The delete rewriter takes the tenant id as an argument instead of reading the request.
        assertEquals("DELETE FROM note WHERE id = 1", tenantDeleteInterceptor.addTenantIdCondition("DELETE FROM note WHERE id = 1", "1"));
        assertEquals("DELETE FROM note_tag", tenantDeleteInterceptor.addTenantIdCondition("DELETE FROM note_tag", "1"));
    }

    String rewrite(String sql) {
        // Collapsing whitespace keeps the expected strings independent of the line breaks and
        // spacing the rewriter emits.
        return tenantQueryInterceptor.addTenantIdCondition(sql).replaceAll("\\s+", " ");
    }
}
