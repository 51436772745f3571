package com.lemon.database.service;

import java.util.List;

import org.apache.ibatis.session.RowBounds;

/**
 * Generic CRUD contract for entity type T. Read methods start with "find"; writes ("add",
 * "remove", "modify") report success as a Boolean rather than a row count. Methods taking an
 * Object example expect a criteria object built for the entity. "ids" parameters are one
 * comma-separated string such as "1,2,3", while findByPrimaryKeys takes a List of keys. The
 * Selective variants skip null fields, but an empty string still overwrites the stored value.
 * findOne returns null when nothing matches and throws when more than one row matches. Paged
 * variants take a RowBounds offset and limit alongside the usual criteria.
 */
public interface BaseService<T> {

    /**
     * 多条件+模糊 查询
     * 如: name like '%张三%'
     *
     * @param dto
     * @return
     */
    List<T> find ( T dto );

    /**
     * 查询所有
     */
    List<T> findAll ();

    /**
     * example 查询
     * 如: name like '%张三%' order by 字段名 asc  or 字段名 dec
     *
     * @param example
     * @return
     */
    List<T> findByExample ( Object example );

    /**
     * example 分页 查询
     * 如: name like '%张三%' order by 字段名 asc  or 字段名 dec
     *
     * @param example
     * @return
     */
    List<T> findByExampleAndRowBounds ( Object example, RowBounds rowBounds );

    /**
     * id 批量查询
     * 如: id in (1,2,3,4,5,6)
     *
     * @param ids
     * @return
     */
    List<T> findByIds ( String ids );

    /**
     * 主键查询
     *
     * @param key
     * @return
     */
    T findByPrimaryKey ( Object key );

    /**
     * 主键批量查询
     * 如: id in (1,2,3,4,5,6)
     *
     * @param keys
     * @return
     */
    List<T> findByPrimaryKeys ( List keys );

    /**
     * 多条件+模糊 分页查询
     * 如: name like '%张三%'
     *
     * @param dto
     * @param rowBounds
     * @return
     */
    List<T> findByRowBounds ( T dto, RowBounds rowBounds );

    /**
     * 查询数量
     * 如: count(*)
     *
     * @param record
     * @return
     */
    Integer findCount ( T record );

    /**
     * example 查询数量
     * 如: count(*)
     *
     * @param example
     * @return
     */
    Integer findCountByExample ( Object example );

    /**
     * 单条件 + 相等 查询一条数据
     * 不存在则返回 null
     * 存在多条数据会抛异常
     *
     * @param dto
     * @return
     */
    T findOne ( T dto );

    /**
     * example 查询一条数据
     *
     * @param example
     * @return
     */
    T findOneByExample ( Object example );

    /**
     * 新增
     *
     * @param dto
     * @return
     */
    Boolean add ( T dto );

    /**
     * 新增(List)
     *
     * @param dto
     * @return
     */
    Boolean addList ( List<T> dto );

    /**
     * 新增(List)
     * 主键 id 使用自增长
     *
     * @param dto
     * @return
     */
    Boolean addListUseGeneratedKey ( List<T> dto );

    /**
     * 新增 动态 空值不保存
     *
     * @param dto
     * @return
     */
    Boolean addSelective ( T dto );

    /**
     * 新增 并返回主键 排除null新
     * 主键[id]获取自增长的ID, 需要为数据库ID回显设置逐渐自增(例: Mysql 主键 设置 AUTO_INCREMENT)
     * 使用方法 : dto.getID()
     *
     * @param dto
     * @return
     */
    Boolean addUseGeneratedKeys ( T dto );

    /**
     * 多条件 + 相等 删除
     * 如: name = '张三'
     *
     * @param dto
     * @return
     */
    Boolean remove ( T dto );

    /**
     * example 删除
     *
     * @param example
     * @return
     */
    Boolean removeByExample ( Object example );

    /**
     * id 批量删除 逗号分隔
     * 如: ID in (1,2,3,4,5,6)
     *
     * @param ids
     * @return
     */
    Boolean removeByIds ( String ids );

    /**
     * 主键 删除
     *
     * @param id
     * @return
     */
    Boolean removeByPrimaryKey ( Object id );


    /**
     * example 修改
     *
     * @param dto
     * @param example
     * @return
     */
    Boolean modifyByExample ( T dto, Object example );

    /**
     * example 修改(忽略null值,空字符串将赋盖原值)
     *
     * @param dto
     * @param example
     * @return
     */
    Boolean modifyByExampleSelective ( T dto, Object example );

    /**
     * 主键修改
     *
     * @param dto
     * @return
     */
    Boolean modifyByPrimaryKey ( T dto );

    /**
     * 主键修改(忽略null值,空字符串将赋盖原值)
     *
     * @param dto
     * @return
     */
    Boolean modifyByPrimaryKeySelective ( T dto );

    /**
     * 主键修改(忽略null值,空字符串将赋盖原值)
     *
     * @param dto
     * @return
     */
    Boolean modifyListSelectiveUsePrimaryKey ( List<T> dto );

    /**
     * 主键存在性检查
     *
     * @param dto
     * @return
     */
    Boolean existsWithPrimaryKey ( T dto );

}
