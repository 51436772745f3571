/*
 * Wires MyBatis into Spring. It builds the SqlSessionFactory from the context's DataSource and
 * bound properties, installs PageHelper and three tenant interceptors as plugins, and wraps the
 * factory in a SqlSessionTemplate. The imported registrar scans the configured packages for mapper
 * interfaces and ties them to that template by bean name. The registrar runs while bean
 * definitions are being registered, before any bean exists, so it reads the Environment directly
 * instead of the properties bean.
 */
package com.lemon.database.mybatis;

import com.github.pagehelper.PageInterceptor;
import com.lemon.database.tenant.TenantDeleteInterceptor;
import com.lemon.database.tenant.TenantQueryInterceptor;
import com.lemon.database.tenant.TenantUpdateInterceptor;

import java.util.Properties;

import javax.sql.DataSource;

import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.SqlSessionTemplate;
import org.mybatis.spring.mapper.ClassPathMapperScanner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.env.Environment;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.util.Assert;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * @Description: 配置 Mybatis: SqlSessionFactory、SqlSessionTemplate、插件及 base-packages 下的 DAO
 */
@Configuration
@EnableConfigurationProperties (MybatisAutoConfigurationProperties.class)
@Import (MybatisAutoConfiguration.MapperScannerRegistrar.class)
public class MybatisAutoConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(MybatisAutoConfiguration.class);

    // The interceptors are beans so the factory method below can take them as plugins and other
    // components, such as the tests, can inject the same instances.
    @Bean
    public TenantQueryInterceptor tenantQueryInterceptor() {
        return new TenantQueryInterceptor();
    }

    @Bean
    public TenantUpdateInterceptor tenantUpdateInterceptor() {
        return new TenantUpdateInterceptor();
    }

    @Bean
    public TenantDeleteInterceptor tenantDeleteInterceptor() {
        return new TenantDeleteInterceptor();
    }

    @Bean
    public SqlSessionFactory sqlSessionFactory(DataSource dataSource, MybatisAutoConfigurationProperties properties,
                                               TenantQueryInterceptor tenantQueryInterceptor,
                                               TenantUpdateInterceptor tenantUpdateInterceptor,
                                               TenantDeleteInterceptor tenantDeleteInterceptor) throws Exception {
        logger.info("db-mysql 开始装配sqlSessionFactory");
        SqlSessionFactoryBean factory = new SqlSessionFactoryBean();
        factory.setDataSource(dataSource);
        // An XML config file takes precedence and the inline Configuration object is used only
        // when no location is set. mybatis-spring rejects a factory bean that has both.
        if (StringUtils.hasText(properties.getConfigLocation())) {
            Resource configLocation = new DefaultResourceLoader().getResource(properties.getConfigLocation());
            // With the check off, a missing resource is not caught here and fails only when the
            // factory parses it.
            if (properties.isCheckConfigLocation()) {
                Assert.state(configLocation.exists(), "Cannot find config location: " + configLocation);
            }
            factory.setConfigLocation(configLocation);
        } else {
            factory.setConfiguration(properties.getConfiguration());
        }
        // These properties fill ${} placeholders in the MyBatis config and mapper XML.
        factory.setConfigurationProperties(properties.getConfigurationProperties());
        // PageInterceptor 只有在 setProperties 后才会初始化方言
        PageInterceptor pageInterceptor = new PageInterceptor();
        // No keys are given, so PageHelper runs with its default settings.
        pageInterceptor.setProperties(new Properties());
        // MyBatis wraps targets in list order, so the last plugin listed becomes the outermost
        // proxy and sees each call first. Reordering changes which interceptor handles the SQL
        // first.
        factory.setPlugins(pageInterceptor, tenantQueryInterceptor, tenantUpdateInterceptor, tenantDeleteInterceptor);
        // Each optional setting is applied only when it is configured, which leaves
        // mybatis-spring's defaults in place otherwise.
        if (StringUtils.hasLength(properties.getTypeAliasesPackage())) {
            factory.setTypeAliasesPackage(properties.getTypeAliasesPackage());
        }
        if (properties.getTypeAliasesSuperType() != null) {
            factory.setTypeAliasesSuperType(properties.getTypeAliasesSuperType());
        }
        if (StringUtils.hasLength(properties.getTypeHandlersPackage())) {
            factory.setTypeHandlersPackage(properties.getTypeHandlersPackage());
        }
        Resource[] mapperLocations = properties.resolveMapperLocations();
        // A null or empty array leaves the factory without any mapper XML files.
        if (!ObjectUtils.isEmpty(mapperLocations)) {
            factory.setMapperLocations(mapperLocations);
        }
        // Builds the factory at once, so a bad config or mapper file fails context startup here.
        return factory.getObject();
    }

    @Bean
    public SqlSessionTemplate sqlSessionTemplate(SqlSessionFactory sqlSessionFactory, MybatisAutoConfigurationProperties properties) {
        // With no executor type configured, the template falls back to the default executor of the
        // factory's configuration.
        ExecutorType executorType = properties.getExecutorType();
        return executorType == null ? new SqlSessionTemplate(sqlSessionFactory) : new SqlSessionTemplate(sqlSessionFactory, executorType);
    }

    /**
     * 将 lemon.mybatis.base-packages 下的 DAO 接口注册为 mapper bean, 未配置时不注册
     */
    public static class MapperScannerRegistrar implements ImportBeanDefinitionRegistrar, EnvironmentAware {

        /**
         * Spring calls the EnvironmentAware setter before registerBeanDefinitions, so this field
         * is filled by the time scanning starts.
         */
        private Environment environment;

        @Override
        public void setEnvironment(Environment environment) {
            this.environment = environment;
        }

        @Override
        public void registerBeanDefinitions(AnnotationMetadata importingClassMetadata, BeanDefinitionRegistry registry) {
            // The binder accepts a comma-separated value or an indexed list. For example,
            // "a.dao,b.dao" gives two packages, and a missing key gives an empty array.
            String[] basePackages = Binder.get(environment).bind("lemon.mybatis.base-packages", String[].class).orElse(new String[0]);
            if (basePackages.length > 0) {
                ClassPathMapperScanner scanner = new ClassPathMapperScanner(registry);
                // Refers to the template by name because the template bean does not exist yet at
                // registration time. The name must match the sqlSessionTemplate @Bean method
                // above.
                scanner.setSqlSessionTemplateBeanName("sqlSessionTemplate");
                // No annotation or marker interface is set, so the default filters accept every
                // interface found in the packages as a mapper.
                scanner.registerFilters();
                scanner.scan(basePackages);
            }
        }
    }
}
