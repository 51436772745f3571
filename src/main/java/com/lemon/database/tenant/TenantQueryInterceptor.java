/*
 * Applies request-scoped tenant filtering to SELECT statements before MyBatis prepares them. It
 * walks the whole Druid query tree, so each table it reaches can get a tenant_id condition when
 * the entity class derived from its name has a tenantId field. This covers joined tables, FROM
 * subqueries, unions and IN subqueries inside WHERE. intercept checks the request, the @Tenant
 * mark and the tenantId header, then overwrites the sql field of BoundSql with the result of
 * addTenantIdCondition. handleQuery, handleTenantIdCondition, unionQueryAddCondition,
 * handleSqlObject and handleSqlExpr call one another recursively and change the parsed tree in
 * place. Only after that is the tree printed back as MySQL. The helpers fetch the request again
 * from RequestContextHolder, so they must run on the request thread.
 */
package com.lemon.database.tenant;

import cn.hutool.core.util.ClassLoaderUtil;
import cn.hutool.core.util.ClassUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLCharExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLInSubQueryExpr;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLJoinTableSource;
import com.alibaba.druid.sql.ast.statement.SQLSelect;
import com.alibaba.druid.sql.ast.statement.SQLSelectQuery;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.ast.statement.SQLSubqueryTableSource;
import com.alibaba.druid.sql.ast.statement.SQLTableSource;
import com.alibaba.druid.sql.ast.statement.SQLUnionQuery;
import com.alibaba.druid.sql.ast.statement.SQLUnionQueryTableSource;
import com.alibaba.druid.sql.parser.SQLParserUtils;
import com.alibaba.druid.sql.parser.SQLStatementParser;
import com.lemon.database.annotation.Tenant;
import com.lemon.database.constant.TenantConstant;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.util.List;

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

@Intercepts(
        @Signature(type = StatementHandler.class, method = "prepare",
                args = {Connection.class, Integer.class}))
public class TenantQueryInterceptor implements Interceptor {

    // Supplies the type-aliases package used to turn a table name into an entity class name.
    @Resource
    private Environment environment;

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        //未添加 @Tenant 的方法直接执行
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        // With no request on this thread there is nothing to read the mark or header from, so the
        // query runs as written.
        if (ObjectUtil.isEmpty(requestAttributes)) {
            return invocation.proceed();
        }
        //获取请求对象
        HttpServletRequest request = ((ServletRequestAttributes) requestAttributes).getRequest();
        Tenant tenant = (Tenant) request.getAttribute(TenantConstant.TENANT_MARK);
        String tenantId = request.getHeader("tenantId");
        // A request without the @Tenant mark is not tenant-scoped and its SQL is left alone.
        if (ObjectUtil.isEmpty(tenant)) {
            return invocation.proceed();
        }
        // When the mark is present but the header is blank, only statements starting with select
        // are refused; other statements proceed unchanged.
        if (StrUtil.isBlank(tenantId)) {
            //标注了 @Tenant 却没有 tenantId 的查询拒绝执行, 放行会查出所有租户的数据
            if (StrUtil.startWithIgnoreCase(((StatementHandler) invocation.getTarget()).getBoundSql().getSql(), "select")) {
                throw new IllegalArgumentException("请求头缺少 tenantId");
            }
            return invocation.proceed();
        }
        //获取sql
        StatementHandler statementHandler = (StatementHandler) invocation.getTarget();
        BoundSql boundSql = statementHandler.getBoundSql();
        if (StrUtil.startWithIgnoreCase(boundSql.getSql(), "select")) {
            //反射字段
            Field field = boundSql.getClass().getDeclaredField("sql");
            field.setAccessible(true);
            //添加 tenantId 条件
            field.set(boundSql, addTenantIdCondition(boundSql.getSql()));
        }
        return invocation.proceed();
    }

    @Override
    public Object plugin(Object o) {
        return Plugin.wrap(o, this);
    }

    /**
     * 加入 tenantId 条件
     *
     * @param sql
     * @return
     */
    public String addTenantIdCondition(String sql) {
        //1.创建sql解析器
        SQLStatementParser sqlStatementParser = SQLParserUtils.createSQLStatementParser(sql, "mysql");
        //2.使用解析器解析sql
        List<SQLStatement> sqlStatements = sqlStatementParser.parseStatementList();
        //3.获取 SQLSelectStatement 对象
        SQLStatement sqlStatement = sqlStatements.get(0);
        // Only the first statement in the parsed list is handled; every helper edits this tree in
        // place, so printing sqlStatement afterwards includes all the conditions added.
        if (sqlStatement instanceof SQLSelectStatement) {
            SQLSelectStatement sqlSelectStatement = (SQLSelectStatement) sqlStatement;
            //4.SQLSelectStatement 对象获取 SQLSelect 对象
            SQLSelect sqlSelect = sqlSelectStatement.getSelect();
            //5.SQLSelect 对象获取 SQLSelectQuery 对象
            SQLSelectQuery sqlSelectQuery = sqlSelect.getQuery();
            //6.递归 SQLSelectQuery 添加租户ID条件
            handleQuery(sqlSelectQuery);
            return SQLUtils.toSQLString(sqlStatement, "mysql");
        }
        return null;
    }

    /**
     * 处理租户ID 条件–from，left，right
     *
     * @param sqlSelectQueryBlock
     * @param sqlTableSource
     */
    public void handleTenantIdCondition(SQLSelectQueryBlock sqlSelectQueryBlock, SQLTableSource sqlTableSource) {
        // Only this single-table branch adds conditions; the join, subquery and union branches
        // only recurse until they reach a plain table.
        if (sqlTableSource instanceof SQLExprTableSource) { //单表 SQLExprTableSource
            //获取请求对象
            HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
            Tenant tenant = (Tenant) request.getAttribute(TenantConstant.TENANT_MARK);
            //如果 这个类和方法 @Tenant 注解为空,则不加租户ID条件
            if (tenant == null) {
                return;
            }
            //遍历原SQL的 where 的条件, 目的:如果有 子查询 也需要加 租户ID条件
            SQLExpr originCondition = sqlSelectQueryBlock.getWhere();
            // The WHERE children are walked first so that subqueries in it get their own tenant
            // conditions; where dept_id in (select id from sys_dept) gives the inner query a
            // sys_dept.tenant_id test.
            if (ObjectUtil.isNotEmpty(originCondition)) {
                List<SQLObject> conditionChildren = originCondition.getChildren();
                for (SQLObject conditionChild : conditionChildren) {
                    //将遍历过程中的每一个 SQLObject 传入 handleSqlObject 方法处理
                    handleSqlObject(conditionChild);
                }
            }
            // Passing true strips backtick quoting, so `sys_user` and sys_user produce the same
            // class name.
            String tableName = ((SQLExprTableSource) sqlTableSource).getTableName(true);  //获取表名, 去掉反引号
            //根据表名推导 BO 实体类: 包名 + 驼峰表名 + BO
            String entityClassName = StrUtil.upperFirstAndAddPre(StrUtil.addSuffixIfNot(StrUtil.toCamelCase(tableName), "BO"),
                    environment.getProperty("lemon.mybatis.type-aliases-package") + ".");
            //没有 BO 的表(如关联表)不加条件
            if (!ClassLoaderUtil.isPresent(entityClassName)) {
                return;
            }
            Class<?> entityClass = ClassUtil.loadClass(entityClassName);
            //只有实体类含 tenantId 字段的 表才加条件
            if (!ReflectUtil.hasField(entityClass, "tenantId")) {
                return;
            }
            String alias = sqlTableSource.getAlias(); //获取表别名
            // For select * from sys_user u the column is written u.tenant_id; without the alias it
            // would be sys_user.tenant_id.
            String fieldName = StrUtil.isBlank(alias) ? tableName + ".tenant_id" : alias + ".tenant_id"; //有别名 用别名,没另名用表名
            //构建条件表达式对象
            SQLExpr condition = new SQLBinaryOpExpr(new SQLIdentifierExpr(fieldName), new SQLCharExpr(request.getHeader("tenantId")), SQLBinaryOperator.Equality);
            //外连接中可为空一侧的表, 条件加入 on, 加入 where 会把外连接变成内连接
            if (sqlTableSource.getParent() instanceof SQLJoinTableSource) {
                SQLJoinTableSource join = (SQLJoinTableSource) sqlTableSource.getParent();
                if (join.getJoinType() == SQLJoinTableSource.JoinType.LEFT_OUTER_JOIN && join.getRight() == sqlTableSource
                        || join.getJoinType() == SQLJoinTableSource.JoinType.RIGHT_OUTER_JOIN && join.getLeft() == sqlTableSource) {
                    join.addCondition(condition);
                    return;
                }
            }
            //加入租户ID条件
            SQLExpr sqlExpr = SQLUtils.buildCondition(SQLBinaryOperator.BooleanAnd, condition, false, originCondition);
            //将租户ID条件加入原SQL
            sqlSelectQueryBlock.setWhere(sqlExpr);
        } else if (sqlTableSource instanceof SQLJoinTableSource) { //联表查询, 递归左右两侧
            // Both sides of the join go through this method again, so nested joins are unwound
            // until each side is a single table.
            SQLJoinTableSource sqlJoinTableSource = (SQLJoinTableSource) sqlTableSource;
            SQLTableSource left = sqlJoinTableSource.getLeft(); //获取 联表查询语句的左侧查询条件,递归
            SQLTableSource right = sqlJoinTableSource.getRight(); //获取 联表查询语句的右侧查询条件,递归
            handleTenantIdCondition(sqlSelectQueryBlock, left);
            handleTenantIdCondition(sqlSelectQueryBlock, right);
        } else if (sqlTableSource instanceof SQLSubqueryTableSource) { //from (select * from user where username = 'zs')
            // The condition is added inside the subquery's own WHERE; from (select * from
            // sys_user) t filters the inner select on sys_user.tenant_id.
            SQLSelect subSelectObject = ((SQLSubqueryTableSource) sqlTableSource).getSelect();
            SQLSelectQueryBlock sqlSubSelectQueryBlock = (SQLSelectQueryBlock) subSelectObject.getQuery();
            handleTenantIdCondition(sqlSubSelectQueryBlock, sqlSubSelectQueryBlock.getFrom());
        } else if (sqlTableSource instanceof SQLUnionQueryTableSource) { // from (select * from user where username like 'zs') union select * from user where username='wahaa'
            // The branches of the union are handed to unionQueryAddCondition, which finds each
            // plain select block within it.
            SQLUnionQueryTableSource sqlUnionQueryTableSource = (SQLUnionQueryTableSource) sqlTableSource;
            List<SQLSelectQuery> relations = sqlUnionQueryTableSource.getUnion().getRelations();
            unionQueryAddCondition(relations);
        }
    }

    /**
     * union 查询加入租户ID 条件
     *
     * @param relations
     */
    public void unionQueryAddCondition(List<SQLSelectQuery> relations) {
        // Nested unions recurse further, and each plain select block is handled with its own FROM
        // clause.
        relations.forEach(sqlSelectQuery -> {
            if (sqlSelectQuery instanceof SQLUnionQuery) { //处理 union查询
                SQLUnionQuery sqlUnionQuery = (SQLUnionQuery) sqlSelectQuery;
                unionQueryAddCondition(sqlUnionQuery.getRelations()); //递归
            } else { // sqlSelectQuery != SQLUnionQuery
                SQLSelectQueryBlock sqlSelectQueryBlock = (SQLSelectQueryBlock) sqlSelectQuery;
                handleTenantIdCondition(sqlSelectQueryBlock, sqlSelectQueryBlock.getFrom());
            }
        });
    }

    /**
     * 处理 where 里的条件 含有 select 语句的 部分
     *
     * @param sqlObject
     */
    public void handleSqlObject(SQLObject sqlObject) {
        // Expressions are searched for IN subqueries, and a SQLSelect is sent through handleQuery;
        // other node types are ignored.
        if (sqlObject instanceof SQLExpr) {
            handleSqlExpr((SQLExpr) sqlObject);
        }
        if (sqlObject instanceof SQLSelect) {
            SQLSelect sqlSelect = (SQLSelect) sqlObject;
            handleQuery(sqlSelect.getQuery()); //子查询, 含 union
        }
    }

    /**
     * 递归 SQLSelectQuery 添加租户ID条件
     *
     * @param sqlSelectQuery
     */
    public void handleQuery(SQLSelectQuery sqlSelectQuery) {
        //如果是 union 联接查询, 递归每条SQL
        if (sqlSelectQuery instanceof SQLUnionQuery) {
            // Each branch of the union is handled in turn, and nested unions recurse the same way;
            // a union is not a query block, so the branch below is skipped for it.
            SQLUnionQuery sqlUnionQuery = (SQLUnionQuery) sqlSelectQuery;
            sqlUnionQuery.getRelations().forEach(relation -> {
                handleQuery(relation);
            });
        }
        //如果是 一般查询, 递归每条SQL
        if (sqlSelectQuery instanceof SQLSelectQueryBlock) {
            // A plain select block sends its FROM clause down to the table-level handling.
            SQLSelectQueryBlock sqlSelectQueryBlock = (SQLSelectQueryBlock) sqlSelectQuery;
            handleTenantIdCondition(sqlSelectQueryBlock, sqlSelectQueryBlock.getFrom());
        }
    }

    /**
     * 处理条件 参数 内容,例如 in 子查询
     *
     * @param sqlExpr
     */
    public void handleSqlExpr(SQLExpr sqlExpr) {
        //平级的条件使用 and 拼接
        if (sqlExpr instanceof SQLBinaryOpExpr) {
            // Both sides of every binary expression are searched, so in a = 1 and (b = 2 or id in
            // (select ...)) the IN subquery is still reached.
            SQLBinaryOpExpr sqlBinaryOpExpr = (SQLBinaryOpExpr) sqlExpr;
            SQLExpr left = sqlBinaryOpExpr.getLeft(); //条件表达式左边部分
            SQLExpr right = sqlBinaryOpExpr.getRight(); //条件表达式右边部分
            handleSqlExpr(left);
            handleSqlExpr(right);
        }
        //处理 in 中的 子查询
        if (sqlExpr instanceof SQLInSubQueryExpr) {
            SQLInSubQueryExpr sqlInSubQueryExpr = (SQLInSubQueryExpr) sqlExpr;
            SQLSelect subQuery = sqlInSubQueryExpr.getSubQuery(); //获取 in 里的子查询
            // The subquery inside IN is sent back through handleQuery, so a union in it is handled
            // as well as a plain select.
            handleQuery(subQuery.getQuery()); //递归加入租户id 条件, 含 union
        }
    }

}
