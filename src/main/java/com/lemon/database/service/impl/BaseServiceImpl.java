package com.lemon.database.service.impl;

import com.lemon.database.dao.BaseDao;
import com.lemon.database.service.BaseService;

import java.util.List;

import org.apache.ibatis.session.RowBounds;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Each method delegates one-to-one to BaseDao. Writes convert the affected-row count into a
 * Boolean, so a write that matches no rows returns false instead of throwing.
 */
public class BaseServiceImpl<T> implements BaseService<T> {

    /**
     * With required = false the context starts even without a matching BaseDao bean. The field
     * then stays null, and every method throws NullPointerException on its first call.
     */
    @Autowired(required = false) //required 是否必须注入
    private BaseDao<T> baseDao;

    /**
     * 多条件+模糊 查询
     * 如: name like '%张三%'
     *
     * @param dto
     * @return
     */
    @Override
    public List<T> find(T dto) {
        return baseDao.select(dto);
    }

    /**
     * 查询所有
     */
    @Override
    public List<T> findAll() {
        return baseDao.selectAll();
    }

    /**
     * example 查询
     * 如: name like '%张三%' order by 字段名 asc  or 字段名 dec
     *
     * @param example
     * @return
     */
    @Override
    public List<T> findByExample(Object example) {
        return baseDao.selectByExample(example);
    }

    /**
     * example 分页 查询
     * 如: name like '%张三%' order by 字段名 asc  or 字段名 dec
     *
     * @param example
     * @return
     */
    @Override
    public List<T> findByExampleAndRowBounds(Object example, RowBounds rowBounds) {
        return baseDao.selectByExampleAndRowBounds(example, rowBounds);
    }

    /**
     * id 批量查询
     * 如: id in (1,2,3,4,5,6)
     *
     * @param ids
     * @return
     */
    @Override
    public List<T> findByIds(String ids) {
        return baseDao.selectByIds(ids);
    }

    /**
     * 主键查询
     *
     * @param key
     * @return
     */
    @Override
    public T findByPrimaryKey(Object key) {
        return baseDao.selectByPrimaryKey(key);
    }

    /**
     * 主键批量查询
     * 如: id in (1,2,3,4,5,6)
     *
     * @param keys
     * @return
     */
    @Override
    public List<T> findByPrimaryKeys(List keys) {
        // keys must not be null. The list is copied into an Object[] before being passed on, so an
        // empty list passes an empty array.
        return baseDao.selectByPrimaryKeys(keys.toArray());
    }

    /**
     * 多条件+模糊 分页查询
     * 如: name like '%张三%'
     *
     * @param dto
     * @param rowBounds
     * @return
     */
    @Override
    public List<T> findByRowBounds(T dto, RowBounds rowBounds) {
        return baseDao.selectByRowBounds(dto, rowBounds);
    }

    /**
     * 查询数量
     * 如: count(*)
     *
     * @param record
     * @return
     */
    @Override
    public Integer findCount(T record) {
        return baseDao.selectCount(record);
    }

    /**
     * example 查询数量
     * 如: count(*)
     *
     * @param example
     * @return
     */
    @Override
    public Integer findCountByExample(Object example) {
        return baseDao.selectCountByExample(example);
    }

    /**
     * 单条件 + 相等 查询一条数据
     * 不存在则返回 null
     * 存在多条数据会抛异常
     *
     * @param dto
     * @return
     */
    @Override
    public T findOne(T dto) {
        // If more than one row matches, the exception from the DAO propagates unchanged.
        return baseDao.selectOne(dto);
    }

    /**
     * example 查询一条数据
     *
     * @param example
     * @return
     */
    @Override
    public T findOneByExample(Object example) {
        return baseDao.selectOneByExample(example);
    }

    /**
     * 新增
     *
     * @param dto
     * @return
     */
    @Override
    public Boolean add(T dto) {
        // Any inserted row counts as success.
        return baseDao.insert(dto) > 0;
    }

    /**
     * 新增(List)
     *
     * @param dto
     * @return
     */
    @Override
    public Boolean addList(List<T> dto) {
        // True once at least one row is inserted, not necessarily one per element; for example, 3
        // of 5 rows still gives true.
        return baseDao.insertList(dto) > 0;
    }

    /**
     * 新增(List)
     * 主键 id 使用自增长
     *
     * @param dto
     * @return
     */
    @Override
    public Boolean addListUseGeneratedKey(List<T> dto) {
        return baseDao.insertListUsePrimaryKey(dto) > 0;
    }

    /**
     * 新增 动态 空值不保存
     *
     * @param dto
     * @return
     */
    @Override
    public Boolean addSelective(T dto) {
        return baseDao.insertSelective(dto) > 0;
    }

    /**
     * 新增 并返回主键 排除null新
     * 主键[id]获取自增长的ID, 需要为数据库ID回显设置逐渐自增(例: Mysql 主键 设置 AUTO_INCREMENT)
     * 使用方法 : dto.getID()
     *
     * @param dto
     * @return
     */
    @Override
    public Boolean addUseGeneratedKeys(T dto) {
        return baseDao.insertUseGeneratedKeys(dto) > 0;
    }

    /**
     * 多条件 + 相等 删除
     * 如: name = '张三'
     *
     * @param dto
     * @return
     */
    @Override
    public Boolean remove(T dto) {
        return baseDao.delete(dto) > 0;
    }

    /**
     * example 删除
     *
     * @param example
     * @return
     */
    @Override
    public Boolean removeByExample(Object example) {
        return baseDao.deleteByExample(example) > 0;
    }

    /**
     * id 批量删除 逗号分隔
     * 如: ID in (1,2,3,4,5,6)
     *
     * @param ids
     * @return
     */
    @Override
    public Boolean removeByIds(String ids) {
        // ids is a comma-separated string such as "1,2,3". The result is true if any of those rows
        // was deleted.
        return baseDao.deleteByIds(ids) > 0;
    }

    /**
     * 主键 删除
     *
     * @param id
     * @return
     */
    @Override
    public Boolean removeByPrimaryKey(Object id) {
        return baseDao.deleteByPrimaryKey(id) > 0;
    }



    /**
     * example 修改
     *
     * @param dto
     * @param example
     * @return
     */
    @Override
    public Boolean modifyByExample(T dto, Object example) {
        // True if at least one row matched the example and was updated.
        return baseDao.updateByExample(dto, example) > 0;
    }

    /**
     * example 修改(忽略null值,空字符串将赋盖原值)
     *
     * @param dto
     * @param example
     * @return
     */
    @Override
    public Boolean modifyByExampleSelective(T dto, Object example) {
        return baseDao.updateByExampleSelective(dto, example) > 0;
    }

    /**
     * 主键修改
     *
     * @param dto
     * @return
     */
    @Override
    public Boolean modifyByPrimaryKey(T dto) {
        return baseDao.updateByPrimaryKey(dto) > 0;
    }

    /**
     * 主键修改(忽略null值,空字符串将赋盖原值)
     *
     * @param dto
     * @return
     */
    @Override
    public Boolean modifyByPrimaryKeySelective(T dto) {
        return baseDao.updateByPrimaryKeySelective(dto) > 0;
    }

    /**
     * 主键修改(忽略null值,空字符串将赋盖原值)
     *
     * @param dto
     * @return
     */
    @Override
    public Boolean modifyListSelectiveUsePrimaryKey(List<T> dto) {
        // True if at least one row in the batch was updated.
        return baseDao.updateListSelectiveUsePrimaryKey(dto) > 0;
    }

    /**
     * 主键存在性检查
     *
     * @param dto
     * @return
     */
    @Override
    public Boolean existsWithPrimaryKey(T dto) {
        // The DAO's Boolean is passed straight through, with no row-count conversion.
        return baseDao.existsWithPrimaryKey(dto);
    }
}
