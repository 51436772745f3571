/*
 * Binds the lemon.datasource settings: the connection URL and credentials plus Druid pool sizing,
 * wait, eviction, validation and prepared-statement cache options. Lombok generates the accessors
 * the binder uses. Every field is a wrapper type, so a key that is not set stays null rather than
 * zero.
 */
package com.lemon.database.datasource;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * @Description: 数据源 druid 配置属性
 */

@Data
@ConfigurationProperties (prefix = "lemon.datasource")
public class DataSourceAutoConfigurationProperties {

    private String url;
    private String username;
    private String password;
    private Integer initialSize;
    private Integer minIdle;
    private Integer maxActive;
    private Long maxWait;
    private Long timeBetweenEvictionRunsMillis;
    private Long minEvictableIdleTimeMillis;
    private String validationQuery;
    private Boolean testWhileIdle;
    private Boolean testOnBorrow;
    private Boolean testOnReturn;
    private Boolean poolPreparedStatements;
    private Integer maxPoolPreparedStatementPerConnectionSize;
    private String connectionProperties;

}
