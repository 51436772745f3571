/*
 * Declares one shared string constant, TENANT_MARK, for tenant-related code.
 */
package com.lemon.database.constant;

/**
 * @description: 数据权限动态数据常量
 */
public interface TenantConstant {

    String TENANT_MARK = "TENANT-MARK";
}
