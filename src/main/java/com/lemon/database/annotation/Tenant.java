package com.lemon.database.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @description: 表动态数据过滤，控制表数据的权限
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Tenant {

    // Field of an inserted entity that TenantUpdateInterceptor takes tenantId from; when empty
    // (the default), it takes the request header tenantId.
    public String syncProperty() default "";

    /**
     * 超级管理员角色标识，不同项目此标识可能不同，需重写
     *
     * @return
     */
    public String[] superRoleMarks() default {"superAdmin"};

    /**
     * 是否进行角色判断，不同角色有不同的表动态数据权限,默认超级管理员拥有最高权限，不需要进行数据过滤
     *
     * @return
     */
    public boolean checkRole() default true;



}
