/*
 * Fills tenant and timestamp fields on entities passed to MyBatis write calls made during a web
 * request. intercept wraps Executor.update, which MyBatis uses for inserts, updates and deletes.
 * It takes the statement and its parameter: when the parameter is a Map holding a list key, each
 * element of that list is handled; otherwise the single parameter object is. handleEntity looks at
 * the command type. For INSERT it sets tenantId when the request has the @Tenant mark and the
 * class declares that field, then sets updateTime and createTime. For UPDATE it sets only
 * updateTime. Values are written through the entity's setters by reflection before the statement
 * runs.
 */
package com.lemon.database.tenant;

import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;

import com.lemon.database.annotation.Tenant;
import com.lemon.database.constant.TenantConstant;

import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 多租户 新增和修改 拦截器
 */
@Intercepts({@Signature(
        type = Executor.class,
        method = "update",
        args = {MappedStatement.class,Object.class})})
public class TenantUpdateInterceptor implements Interceptor {

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        //非请求上下文直接执行
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        // Without a request there is no mark or header, so parameters are left as they are.
        if (ObjectUtil.isEmpty(requestAttributes)) {
            return invocation.proceed();
        }
        //获取请求对象
        HttpServletRequest request = ((ServletRequestAttributes) requestAttributes).getRequest();
        // These two arguments match the intercepted signature: the statement and the parameter
        // object MyBatis will bind.
        MappedStatement mappedStatement = (MappedStatement) invocation.getArgs()[0];
        Object entity = invocation.getArgs()[1];
        Tenant tenant = (Tenant) request.getAttribute(TenantConstant.TENANT_MARK);
        // A batch call arrives as a Map, and only a list stored under the key list is handled; a
        // Map without that key passes through unchanged.
        if (entity instanceof Map) {
            Map mapParam = (Map) entity;
            if (mapParam.containsKey("list")) {
                List list = (List) mapParam.get("list");
                for (Object o : list) {
                    handleEntity(mappedStatement,o, tenant,request);
                }
            }
        }else if (entity != null) { //无参数的语句没有实体
            // A null parameter is skipped, since there is no object whose fields could be set.
            handleEntity(mappedStatement,invocation.getArgs()[1], tenant,request);
        }
        return invocation.proceed();
    }

    @Override
    public Object plugin(Object o) {
        return Plugin.wrap(o, this);
    }

    // On INSERT it also stamps the times on entities whose request has no mark. A DELETE matches
    // neither branch and leaves the entity unchanged.
    public void handleEntity (MappedStatement mappedStatement,Object entity,Tenant tenant,HttpServletRequest request) {
        Class<?> entityClass = entity.getClass();
        if (mappedStatement.getSqlCommandType().equals(SqlCommandType.INSERT)) { //新增SQL
            if (tenant != null && ReflectUtil.hasField(entityClass, "tenantId")) { //标注了 @Tenant 且 BO 含 tenantId 字段
                // With a blank syncProperty the header is parsed, so header 7 gives 7L and a
                // missing or non-numeric header throws NumberFormatException. Otherwise the named
                // property is read from the entity itself and cast to Long.
                Long tenantId = StrUtil.isBlank(tenant.syncProperty()) ? Long.parseLong(request.getHeader("tenantId")) :
                        (Long) ReflectUtil.getFieldValue(entity,tenant.syncProperty());
                // The setter is found by name with a Long parameter, so it must exist with exactly
                // that signature.
                ReflectUtil.invoke(entity, ReflectUtil.getMethod(entityClass, "setTenantId", Long.class), tenantId); //反射赋值
            }
            //新增操作所有表都需要给 更新时间、创建时间 字段赋值
            if (ReflectUtil.hasField(entityClass, "updateTime")) {
                // The field check is by name only, while the value is written through the setter
                // found by name and parameter type.
                ReflectUtil.invoke(entity, ReflectUtil.getMethod(entityClass, "setUpdateTime", Date.class), LocalDateTime.now()); //反射赋值
            }
            if (ReflectUtil.hasField(entityClass, "createTime")) {
                ReflectUtil.invoke(entity, ReflectUtil.getMethod(entityClass, "setCreateTime", Date.class), LocalDateTime.now()); //反射赋值
            }
        }
        // An update sets only updateTime, so createTime keeps whatever value the entity already
        // holds.
        if (mappedStatement.getSqlCommandType().equals(SqlCommandType.UPDATE)) { //修改SQL, 给更新时间字段赋值
            if (ReflectUtil.hasField(entityClass, "updateTime")) {
                ReflectUtil.invoke(entity, ReflectUtil.getMethod(entityClass, "setUpdateTime", Date.class), LocalDateTime.now()); //反射赋值
            }
        }
    }

}
