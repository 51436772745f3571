/*
 * Builds the application's Druid connection pool from DataSourceAutoConfigurationProperties. The
 * bean is marked primary and is created only when the context holds no other DataSource bean. URL
 * and credentials are always copied. Each pool, validation and statement-cache setting is applied
 * only when configured, so an unset property keeps Druid's own default rather than being
 * overwritten with null.
 */
package com.lemon.database.datasource;

import com.alibaba.druid.filter.Filter;
import com.alibaba.druid.pool.DruidDataSource;

import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

/**
 * @Description: 数据库配置 druid
 */
@Configuration
@EnableConfigurationProperties (DataSourceAutoConfigurationProperties.class)
public class DataSourceAutoConfiguration {

    public static final Logger logger = LoggerFactory.getLogger(DataSourceAutoConfiguration.class);

    @Bean
    @Primary
    @ConditionalOnMissingBean
    public DataSource dataSource(DataSourceAutoConfigurationProperties dataSourceAutoConfigurationProperties) {
        logger.info("database  开始装配dataSource");
        DruidDataSource dataSource = new DruidDataSource();
        // 基本属性 url、user、password
        dataSource.setUrl(dataSourceAutoConfigurationProperties.getUrl());
        dataSource.setUsername(dataSourceAutoConfigurationProperties.getUsername());
        dataSource.setPassword(dataSourceAutoConfigurationProperties.getPassword());
        //configuration
        if (dataSourceAutoConfigurationProperties.getInitialSize() != null) {
            dataSource.setInitialSize(dataSourceAutoConfigurationProperties.getInitialSize());
        }
        if (dataSourceAutoConfigurationProperties.getMinIdle() != null) {
            dataSource.setMinIdle(dataSourceAutoConfigurationProperties.getMinIdle());
        }
        if (dataSourceAutoConfigurationProperties.getMaxActive() != null) {
            dataSource.setMaxActive(dataSourceAutoConfigurationProperties.getMaxActive());
        }
        if (dataSourceAutoConfigurationProperties.getMaxWait() != null) {
            // The value is converted with intValue() before being passed on, so the configured
            // number must fit in an int to arrive unchanged.
            dataSource.setMaxWait(dataSourceAutoConfigurationProperties.getMaxWait().intValue());
        }
        if (dataSourceAutoConfigurationProperties.getTimeBetweenEvictionRunsMillis() != null) {
            // This interval and the idle-time threshold below are also narrowed with intValue(),
            // under the same int range limit.
            dataSource.setTimeBetweenEvictionRunsMillis(dataSourceAutoConfigurationProperties.getTimeBetweenEvictionRunsMillis().intValue());
        }
        if (dataSourceAutoConfigurationProperties.getMinEvictableIdleTimeMillis() != null) {
            dataSource.setMinEvictableIdleTimeMillis(dataSourceAutoConfigurationProperties.getMinEvictableIdleTimeMillis().intValue());
        }
        // The validation query is what Druid runs when the test-while-idle, test-on-borrow or
        // test-on-return checks below are enabled.
        if (dataSourceAutoConfigurationProperties.getValidationQuery() != null) {
            dataSource.setValidationQuery(dataSourceAutoConfigurationProperties.getValidationQuery());
        }
        if (dataSourceAutoConfigurationProperties.getTestWhileIdle() != null) {
            dataSource.setTestWhileIdle(dataSourceAutoConfigurationProperties.getTestWhileIdle());
        }
        if (dataSourceAutoConfigurationProperties.getTestOnBorrow() != null) {
            dataSource.setTestOnBorrow(dataSourceAutoConfigurationProperties.getTestOnBorrow());
        }
        if (dataSourceAutoConfigurationProperties.getTestOnReturn() != null) {
            dataSource.setTestOnReturn(dataSourceAutoConfigurationProperties.getTestOnReturn());
        }
        if (dataSourceAutoConfigurationProperties.getPoolPreparedStatements() != null) {
            dataSource.setPoolPreparedStatements(dataSourceAutoConfigurationProperties.getPoolPreparedStatements());
        }
        // This per-connection statement cache size only matters when prepared-statement pooling is
        // turned on.
        if (dataSourceAutoConfigurationProperties.getMaxPoolPreparedStatementPerConnectionSize() != null) {
            dataSource.setMaxPoolPreparedStatementPerConnectionSize(dataSourceAutoConfigurationProperties.getMaxPoolPreparedStatementPerConnectionSize());
        }
        if (dataSourceAutoConfigurationProperties.getConnectionProperties() != null) {
            dataSource.setConnectionProperties(dataSourceAutoConfigurationProperties.getConnectionProperties());
        }
        List<Filter> filters = new ArrayList<>();

        // An empty list is installed here, so the pool is built with no proxy filters attached.
        dataSource.setProxyFilters(filters);
        return dataSource;
    }
}
