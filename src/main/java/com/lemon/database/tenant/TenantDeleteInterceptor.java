package com.lemon.database.tenant;

import javax.annotation.Resource;

import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Invocation;
import org.springframework.core.env.Environment;

/**
 * 多租户 删除拦截器
 */
public class TenantDeleteInterceptor implements Interceptor {

    @Resource
    private Environment environment;

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        return null;
    }
}
