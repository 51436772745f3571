/*
 * Rewrites DELETE statements just before MyBatis prepares them so that, in a web request marked
 * with @Tenant, rows are removed only for the tenant named in the tenantId request header.
 * intercept reads the mark and the header from the current request and rejects a DELETE when the
 * mark is present but the header is blank. Otherwise it replaces the text inside BoundSql with the
 * result of addTenantIdCondition. That method parses the SQL with Druid's MySQL parser and builds
 * an entity class name from the table name and the configured type-aliases package. It adds the
 * tenant condition only when that class exists and declares a tenantId field.
 */
package com.lemon.database.tenant;

import cn.hutool.core.util.ClassLoaderUtil;
import cn.hutool.core.util.ClassUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLCharExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.statement.SQLDeleteStatement;
import com.alibaba.druid.sql.parser.SQLParserUtils;
import com.lemon.database.annotation.Tenant;
import com.lemon.database.constant.TenantConstant;

import java.lang.reflect.Field;
import java.sql.Connection;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.springframework.core.env.Environment;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 多租户 删除拦截器
 */
@Intercepts(
        @Signature(type = StatementHandler.class, method = "prepare",
                args = {Connection.class, Integer.class}))
public class TenantDeleteInterceptor implements Interceptor {

    // Read only in addTenantIdCondition, for the lemon.mybatis.type-aliases-package property that
    // prefixes every derived entity class name.
    @Resource
    private Environment environment;

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        //非请求上下文直接执行
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        // Without a request bound to the current thread there is no mark or header to read, so the
        // statement runs unchanged.
        if (ObjectUtil.isEmpty(requestAttributes)) {
            return invocation.proceed();
        }
        //获取请求对象
        HttpServletRequest request = ((ServletRequestAttributes) requestAttributes).getRequest();
        // The @Tenant mark travels as a request attribute; when it is absent the request is not
        // tenant-scoped and the SQL passes through untouched.
        Tenant tenant = (Tenant) request.getAttribute(TenantConstant.TENANT_MARK);
        String tenantId = request.getHeader("tenantId");
        if (ObjectUtil.isEmpty(tenant)) {
            return invocation.proceed();
        }
        // With the mark present but no header, only statements starting with delete are refused;
        // any other statement proceeds unchanged.
        if (StrUtil.isBlank(tenantId)) {
            //标注了 @Tenant 却没有 tenantId 的删除拒绝执行, 放行会删除所有租户的数据
            if (StrUtil.startWithIgnoreCase(((StatementHandler) invocation.getTarget()).getBoundSql().getSql(), "delete")) {
                throw new IllegalArgumentException("请求头缺少 tenantId");
            }
            return invocation.proceed();
        }
        //获取sql
        StatementHandler statementHandler = (StatementHandler) invocation.getTarget();
        BoundSql boundSql = statementHandler.getBoundSql();
        if (StrUtil.startWithIgnoreCase(boundSql.getSql(), "delete")) {
            //反射字段
            Field field = boundSql.getClass().getDeclaredField("sql");
            field.setAccessible(true);
            //添加 tenantId 条件
            field.set(boundSql, addTenantIdCondition(boundSql.getSql(), tenantId));
        }
        return invocation.proceed();
    }

    @Override
    public Object plugin(Object o) {
        return Plugin.wrap(o, this);
    }

    /**
     * 表对应的 BO 含 tenantId 字段时, 在 where 中加入 tenantId 条件
     *
     * @param sql
     * @param tenantId
     * @return
     */
    public String addTenantIdCondition(String sql, String tenantId) {
        // Only the first parsed statement is examined, and anything that is not a DELETE is
        // returned exactly as given.
        SQLStatement sqlStatement = SQLParserUtils.createSQLStatementParser(sql, "mysql").parseStatementList().get(0);
        if (!(sqlStatement instanceof SQLDeleteStatement)) {
            return sql;
        }
        SQLDeleteStatement sqlDeleteStatement = (SQLDeleteStatement) sqlStatement;
        // The class name is built in three steps: table sys_user becomes sysUser, then sysUserBO,
        // then it is capitalised and prefixed with the package, giving for package com.x.bo the
        // name com.x.bo.SysUserBO.
        String tableName = SQLUtils.normalize(sqlDeleteStatement.getTableName().getSimpleName()); //获取表名, 去掉反引号
        //根据表名推导 BO 实体类: 包名 + 驼峰表名 + BO
        String entityClassName = StrUtil.upperFirstAndAddPre(StrUtil.addSuffixIfNot(StrUtil.toCamelCase(tableName), "BO"),
                environment.getProperty("lemon.mybatis.type-aliases-package") + ".");
        //没有 BO 的表(如关联表)不加条件
        if (!ClassLoaderUtil.isPresent(entityClassName)) {
            return sql;
        }
        Class<?> entityClass = ClassUtil.loadClass(entityClassName);
        //只有实体类含 tenantId 字段的 表才加条件
        if (!ReflectUtil.hasField(entityClass, "tenantId")) {
            return sql;
        }
        String alias = sqlDeleteStatement.getAlias(); //获取表别名
        // For delete from sys_user with no alias the column is written sys_user.tenant_id.
        String fieldName = StrUtil.isBlank(alias) ? tableName + ".tenant_id" : alias + ".tenant_id"; //有别名 用别名,没另名用表名
        SQLExpr condition = new SQLBinaryOpExpr(new SQLIdentifierExpr(fieldName), new SQLCharExpr(tenantId), SQLBinaryOperator.Equality);
        // The condition is ANDed with the existing WHERE, or used alone when there is none; delete
        // from sys_user where id = 1 with header 7 ends up filtering on both id = 1 and
        // sys_user.tenant_id = '7'.
        sqlDeleteStatement.setWhere(SQLUtils.buildCondition(SQLBinaryOperator.BooleanAnd, condition, false, sqlDeleteStatement.getWhere()));
        // The statement is printed back from the modified syntax tree in MySQL dialect, so its
        // spacing and case can differ from the input.
        return SQLUtils.toSQLString(sqlDeleteStatement, "mysql");
    }
}
