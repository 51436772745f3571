/*
 * Checks how PageUtil.startPage normalises its arguments by reading back the thread-local page
 * that PageHelper stores.
 */
package com.lemon.database.pagehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PageUtilTest {

    @AfterEach
    void clear() {
        // The page is thread-local, so clearing it stops it from applying to a later query or test
        // on the same thread.
        PageHelper.clearPage();
    }

    /**
     * Formats the stored page as pageNum/pageSize/count.
     */
    static String page() {
        Page<?> page = PageHelper.getLocalPage();
        return page.getPageNum() + "/" + page.getPageSize() + "/" + page.isCount();
    }

    @Test
    void startPageRules() {
        // Page 0 becomes 1, a null size becomes 10, and counting defaults to off.
        PageUtil.startPage(0, null);
        assertEquals("1/10/false", page());
        // A size of 31 is capped at 30.
        PageUtil.startPage(2, 31, true);
        assertEquals("2/30/true", page());
        // A null page number becomes 1, and a null count flag means no count.
        PageUtil.startPage(null, 5, null);
        assertEquals("1/5/false", page());
    }
}
