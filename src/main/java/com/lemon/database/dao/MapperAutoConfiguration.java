/*
 * Finishes generic-mapper setup once the bean is built. It copies the lemon.mapper properties into
 * a MapperHelper and registers a single base mapper interface. It then has the helper process the
 * SqlSessionFactory's MyBatis Configuration, so statements declared with provider annotations get
 * their SQL generated. The class is ordered after MybatisAutoConfiguration, which the injected
 * SqlSessionFactory is expected to come from.
 */
package com.lemon.database.dao;

import com.lemon.database.mybatis.MybatisAutoConfiguration;

import java.util.Iterator;

import javax.annotation.PostConstruct;

import org.apache.ibatis.session.SqlSessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Configuration;

import tk.mybatis.mapper.mapperhelper.MapperHelper;

/**
 * @Description: 配置Mapper
 */
@Configuration
@EnableConfigurationProperties (MapperAutoConfigurationProperties.class)
@AutoConfigureAfter(MybatisAutoConfiguration.class)
public class MapperAutoConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(MapperAutoConfiguration.class);

    @Autowired
    private SqlSessionFactory sqlSessionFactory;

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private MapperAutoConfigurationProperties properties;

    // Runs once after injection. Registration must come before processConfiguration, or the helper
    // would not know the base interface whose methods it rewrites.
    @PostConstruct
    public void registerMapper() {
        logger.info("db-mysql 开始注册mapper");
        MapperHelper mapperHelper = new MapperHelper();
        mapperHelper.setConfig(properties);
        // 只注册配置中的第一个 mapper
        Iterator<Class> iterator = properties.getMappers().iterator();
        // If the mappers list is empty, nothing is registered, but the configuration is still
        // processed.
        if (iterator.hasNext()) {
            Class baseMapper = iterator.next();
            applicationContext.getBeansOfType(baseMapper);
            mapperHelper.registerMapper(baseMapper);
        }
        mapperHelper.processConfiguration(sqlSessionFactory.getConfiguration());
    }
}
