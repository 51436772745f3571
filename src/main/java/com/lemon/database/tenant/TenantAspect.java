/*
 * Around advice records in request scope which @Tenant rule, if any, is in force for the current
 * call, so SQL interceptors running later on the same request can read it. Marks nest: each call
 * saves the attribute it found and puts it back in finally, so a method marked @TenantIgnore
 * inside a @Tenant class gets the class's mark back on return, even after an exception.
 */
package com.lemon.database.tenant;

import com.lemon.database.annotation.Tenant;
import com.lemon.database.annotation.TenantIgnore;
import com.lemon.database.constant.TenantConstant;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Method;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * 多租户标记: 请求中调用 @Tenant 方法(或类)时, 将 @Tenant 放入请求属性 TENANT-MARK, 供租户拦截器读取;
 * @TenantIgnore 方法(或类)执行期间移除该标记。方法上的注解优先于类上的注解, 执行结束后恢复原标记。
 */
@Aspect
@Component
public class TenantAspect {

    @Around("@within(com.lemon.database.annotation.Tenant) || @annotation(com.lemon.database.annotation.Tenant)"
            + " || @within(com.lemon.database.annotation.TenantIgnore) || @annotation(com.lemon.database.annotation.TenantIgnore)")
    public Object markTenant(ProceedingJoinPoint joinPoint) throws Throwable {
        //非请求上下文直接执行
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        if (requestAttributes == null) {
            return joinPoint.proceed();
        }
        Method method = ((MethodSignature) joinPoint.getSignature()).getMethod();
        // Annotations on the method win. Only when the method carries neither does the target's
        // class decide. In FooBarController, all() is decided by its own @TenantIgnore, and list()
        // by the class-level @Tenant.
        AnnotatedElement marked = AnnotatedElementUtils.hasAnnotation(method, Tenant.class)
                || AnnotatedElementUtils.hasAnnotation(method, TenantIgnore.class) ? method : joinPoint.getTarget().getClass();
        // @TenantIgnore is checked first, so an element carrying both annotations counts as
        // ignored. The merged lookup keeps attributes such as syncProperty, which addForCompany
        // sets to "companyId".
        Tenant tenant = AnnotatedElementUtils.hasAnnotation(marked, TenantIgnore.class) ? null
                : AnnotatedElementUtils.findMergedAnnotation(marked, Tenant.class);
        // May be null at the outermost call. Restoring null through setMark removes the attribute,
        // so no mark outlives that call.
        Object previous = requestAttributes.getAttribute(TenantConstant.TENANT_MARK, RequestAttributes.SCOPE_REQUEST);
        setMark(requestAttributes, tenant);
        try {
            return joinPoint.proceed();
        } finally {
            setMark(requestAttributes, previous);
        }
    }

    /**
     * Takes Object so it can store either a fresh Tenant or whatever value was saved from the
     * request before.
     */
    private void setMark(RequestAttributes requestAttributes, Object tenant) {
        if (tenant == null) {
            requestAttributes.removeAttribute(TenantConstant.TENANT_MARK, RequestAttributes.SCOPE_REQUEST);
        } else {
            requestAttributes.setAttribute(TenantConstant.TENANT_MARK, tenant, RequestAttributes.SCOPE_REQUEST);
        }
    }
}
