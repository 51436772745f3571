/*
 * PageInfo's constructor derives the page number, size, total and page count from the list,
 * reading them from it when it is a PageHelper Page.
 */
package com.lemon.database.pagehelper;

import com.github.pagehelper.PageInfo;

import java.util.List;

/**
 * 分页结果: 当前页数据及 pageNum、pageSize、total、pages
 */
public class PageList<T> extends PageInfo<T> {

    public PageList ( List<T> list ) {
        super( list );
    }
}
