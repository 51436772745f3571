package com.lemon.database.dao;

import java.util.List;

import org.apache.ibatis.annotations.DeleteProvider;
import org.apache.ibatis.annotations.InsertProvider;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.annotations.UpdateProvider;

import tk.mybatis.mapper.common.IdsMapper;
import tk.mybatis.mapper.common.MySqlMapper;
import tk.mybatis.mapper.common.special.InsertListMapper;

/**
 * @Description: BaseDao mapper支持
 */
@Mapper
public interface BaseDao<T> extends tk.mybatis.mapper.common.Mapper<T>, MySqlMapper<T>, IdsMapper<T>, InsertListMapper<T> {

    /**
     *支持jpa方式通过主键获取对象
     */
    @SelectProvider(type = CustomProvider.class, method = "dynamicSQL")
    List<T> selectByPrimaryKeys(@Param ("ids") Object... id);

    /**
     * 条件查询获取第一个记录
     * @param t
     * @return
     */
    @SelectProvider (type = CustomProvider.class, method = "dynamicSQL")
    T selectFirstOne(T t);

    /**
     * 支持jpa方式通过主键删除对象
     *
     * @return
     */
    @DeleteProvider (type = CustomProvider.class, method = "dynamicSQL")
    int deleteByPrimaryKeys(@Param ("ids") Object... id);


    /**
     * 批量插入（使用主键）
     * @param recordList
     * @return
     */
    @InsertProvider(type = CustomProvider.class, method = "dynamicSQL")
    int insertListUsePrimaryKey(List<T> recordList);

    /**
     * 批量更新
     * @param recordList
     * @return
     */
    @UpdateProvider(type = CustomProvider.class, method = "dynamicSQL")
    int updateListUsePrimaryKey(List<T> recordList);


    /**
     * 批量更新
     * @param recordList
     * @return
     */
    @UpdateProvider(type = CustomProvider.class, method = "dynamicSQL")
    int updateListSelectiveUsePrimaryKey(List<T> recordList);
}
