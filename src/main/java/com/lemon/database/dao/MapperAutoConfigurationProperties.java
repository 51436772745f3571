/*
 * Binds lemon.mapper settings onto the mapper library's Config and adds a list of base mapper
 * interfaces.
 */
package com.lemon.database.dao;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

import tk.mybatis.mapper.entity.Config;

/**
 * @Description: Mybatis内部属性
 */

@Data
@ConfigurationProperties (prefix = "lemon.mapper")
public class MapperAutoConfigurationProperties extends Config {

    // Defaults to BaseDao alone. A bound mappers property replaces this list.
    private List<Class> mappers = new ArrayList<Class> (){{
        add (BaseDao.class);
    }};

}
