package com.lemon.database.pagehelper;

import com.github.pagehelper.PageHelper;

import java.util.List;

public class PageUtil {

    /**
     * 设置请求分页数据
     *
     * @param pageNum  页码
     * @param pageSize 页面大小
     * @param count    是否进行 count 查询
     */
    public static void startPage ( Integer pageNum, Integer pageSize, Boolean count ) {
        // A null, zero or negative page number falls back to the first page.
        if ( pageNum == null || pageNum <= 0 ) {
            pageNum = 1;
        }
        // Page size defaults to 10 when missing or not positive and is capped at 30, so a request
        // for 100 rows gets 30.
        if ( pageSize == null || pageSize <= 0 ) {
            pageSize = 10;
        } else if ( pageSize > 30 ) {
            pageSize = 30;
        }
        if ( count == null ) {
            count = false;
        }
        PageHelper.startPage( pageNum, pageSize, count );
    }

    /**
     * 设置请求分页数据
     *
     * @param pageNumber 页码
     * @param pageSize   页面大小
     */
    public static void startPage ( Integer pageNumber, Integer pageSize ) {
        // Never runs the count query.
        startPage( pageNumber, pageSize, false );
    }

    /**
     * 集合转 PageList 类型
     *
     * @param list 对象
     * @return Page
     */
    public static <T> PageList<T> castToPageList ( List<T> list ) {
        return new PageList<>( list );
    }
}
