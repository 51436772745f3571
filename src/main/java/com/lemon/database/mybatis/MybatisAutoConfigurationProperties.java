package com.lemon.database.mybatis;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import lombok.Data;

import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.ExecutorType;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;

/**
 * @Description: Mybatis 配置属性
 */

@Data
@ConfigurationProperties (prefix = "lemon.mybatis")
public class MybatisAutoConfigurationProperties {

    // A single static resolver is shared by all instances and is used only to expand location
    // patterns.
    private static final ResourcePatternResolver resourceResolver = new PathMatchingResourcePatternResolver();

    private String configLocation;
    private String[] mapperLocations = new String[]{"classpath:mapper/*.xml"};
    private String typeAliasesPackage;
    private String[] basePackages;
    private Class<?> typeAliasesSuperType;
    private String typeHandlersPackage;
    private boolean checkConfigLocation = false;
    private ExecutorType executorType;
    private Properties configurationProperties;

    @NestedConfigurationProperty
    private Configuration configuration = new Configuration() {{
        setMapUnderscoreToCamelCase(true);
    }};

    public boolean isCheckConfigLocation() {
        return checkConfigLocation;
    }

    // Expands every pattern in order and joins the matches into one array. A null list yields an
    // empty array.
    public Resource[] resolveMapperLocations() {
        List<Resource> resources = new ArrayList<> ();
        if (mapperLocations != null) {
            for (String mapperLocation : mapperLocations) {
                resources.addAll(Arrays.asList(getResources(mapperLocation)));
            }
        }
        return resources.toArray(new Resource[resources.size()]);
    }

    private Resource[] getResources(String location) {
        try {
            return resourceResolver.getResources(location);
        } catch (IOException e) {
            return new Resource[0];
        }
    }

}
