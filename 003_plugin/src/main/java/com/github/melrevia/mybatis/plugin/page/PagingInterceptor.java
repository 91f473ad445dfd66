/*
 * MyBatis plugin on StatementHandler.prepare that turns a query called with a Pagination row bound
 * into a LIMIT query and also runs a separate COUNT query. Through MetaObject it reads the
 * handler's delegate, rewrites delegate.boundSql.sql, and resets the delegate's RowBounds so the
 * rows are not paged again in memory. It then counts on the same Connection before prepare
 * proceeds, and stores the total line and page counts in the Pagination. maxLimit and SQL logging
 * come from plugin properties.
 */
package com.github.melrevia.mybatis.plugin.page;

import com.google.common.base.Preconditions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.commons.lang3.RegExUtils;
import org.apache.ibatis.executor.parameter.ParameterHandler;
import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.SystemMetaObject;
import org.apache.ibatis.scripting.defaults.DefaultParameterHandler;
import org.apache.ibatis.session.RowBounds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Intercepts(@Signature(type = StatementHandler.class, method = "prepare", args = {Connection.class, Integer.class}))
public class PagingInterceptor implements Interceptor {

    private static Logger logger = LoggerFactory.getLogger(PagingInterceptor.class);
    // Matches from a SELECT to the first FROM outside parentheses, consuming parenthesised groups
    // up to two levels deep as whole units. As a result, a FROM inside a subquery in the select
    // list is skipped.
    private static final Pattern pattern = Pattern.compile("\\bSELECT\\b((?:\\((?:[^()]|\\([^()]*\\))*\\)|[^()])*?)\\bFROM\\b",
            Pattern.CASE_INSENSITIVE);
    private static final int DEFAULT_MAX_LIMIT = 1000;

    // Upper bound on a page's limit, checked in buildPaginationSql and overridable through the
    // maxLimit property.
    private int maxLimit = DEFAULT_MAX_LIMIT;
    private boolean isSqlLogEnabled;

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        final StatementHandler statementHandler = (StatementHandler) invocation.getTarget();
        final MetaObject metaStatementHandler = SystemMetaObject.forObject(statementHandler);
        final RowBounds rowBounds = (RowBounds) metaStatementHandler.getValue("delegate.rowBounds");

        if (!(rowBounds instanceof Pagination)) {
            return invocation.proceed();
        }

        Pagination pagination = (Pagination) rowBounds;

        if (pagination.isThreshold()) {
            // threshold 为 true 时不改写分页 sql, 直接放行
            return invocation.proceed();
        }

        // A fresh BoundSql is built here, so the count below works from the unpaged SQL even after
        // the handler's own SQL has been rewritten.
        final BoundSql boundSql = getOriginalBoundSql(statementHandler, metaStatementHandler);
        setPaginationSql(metaStatementHandler, boundSql, pagination);

        final Connection connection = (Connection) invocation.getArgs()[0];
        final MappedStatement mappedStatement = (MappedStatement) metaStatementHandler.getValue("delegate" +
                ".mappedStatement");

        // Counting happens before proceed, so a failing count aborts the page query, and totals
        // are set even when the requested page is empty.
        setPagination(pagination, getTotalLine(connection, mappedStatement, boundSql));

        return invocation.proceed();
    }

    private BoundSql getOriginalBoundSql(final StatementHandler statementHandler,
                                         final MetaObject metaStatementHandler) {
        final ParameterHandler paramHandler = statementHandler.getParameterHandler();
        final MappedStatement statement = (MappedStatement) metaStatementHandler.getValue("delegate" +
                ".mappedStatement");
        // Dynamic SQL is evaluated again against the same parameter object, giving the same SQL
        // text and parameter mappings.
        return statement.getBoundSql(paramHandler.getParameterObject());
    }

    private String toString(final BoundSql boundSql) {
        // Collapses every whitespace run to one space, so logged SQL stays on one line and the
        // COUNT regex only meets single spaces.
        return boundSql.getSql().replaceAll("[\\s]+", " ");
    }

    private void setPaginationSql(final MetaObject metaStatementHandler, final BoundSql boundSql,
                                  final Pagination pagination) {
        final String originalSql = toString(boundSql);

        if (isSqlLogEnabled) {
            logger.info("Original pagination select sql [{}]", originalSql);
        }

        // getOffset and getLimit return the values fixed in the Pagination constructor.
        final String paginationSql = buildPaginationSql(originalSql, pagination.getOffset(), pagination.getLimit());
        // 通过反射设置 delegate 中 BoundSql 的 sql 成员变量的值
        // MetaObject: 元对象, 获取对象的属性值或者给对象的属性赋值
        metaStatementHandler.setValue("delegate.boundSql.sql", paginationSql);

        if (isSqlLogEnabled) {
            logger.info("Delegated pagination select sql [{}]", paginationSql);
        }

        // 分页已由 LIMIT 完成, 取消 RowBounds 的内存分页
        metaStatementHandler.setValue("delegate.rowBounds.offset", 0);
        metaStatementHandler.setValue("delegate.rowBounds.limit", Integer.MAX_VALUE);
    }

    private String buildPaginationSql(final String originalSql, final int offset, final int limit) {
        // A limit above maxLimit throws IllegalArgumentException before the SQL is changed. For
        // example, 2000 lines per page against the default 1000 fails.
        Preconditions.checkArgument(limit <= maxLimit, "分页行数超过最大限制：" + maxLimit);

        final StringBuilder paginationSql = new StringBuilder(originalSql);
        // Appends the "LIMIT offset,count" form, so page 3 with 10 lines ends in " LIMIT 20,10".
        paginationSql.append(" LIMIT ").append(offset).append(",").append(limit);

        return paginationSql.toString();
    }

    private void setPagination(final Pagination pagination, final int totalLine) {
        pagination.setTotalLine(totalLine);
        final int linePerPage = pagination.getLinePerPage();
        // Ceiling division: 25 lines at 10 per page leaves remainder 5, giving 25 / 10 + 1 = 3
        // pages, while 20 lines gives 2 and 0 lines gives 0. A linePerPage of 0 throws
        // ArithmeticException.
        pagination.setTotalPage(0 == totalLine % linePerPage ? totalLine / linePerPage : Math.abs(totalLine / linePerPage) + 1);
    }

    private String buildCountSql(final BoundSql paginationSql) {
        // Only the first match is replaced, so the outer select list becomes COUNT(*) and the rest
        // of the statement after FROM is kept as written. With no match, the SQL is left
        // unchanged.
        return RegExUtils.replaceFirst(toString(paginationSql), pattern, "SELECT COUNT(*) FROM");
    }

    private int getTotalLine(final Connection connection, final MappedStatement mappedStatement, final BoundSql
            paginationSql) {
        final String countSqlString = buildCountSql(paginationSql);
        // Reuses the original parameter mappings and parameter object, so the count binds the same
        // placeholders in the same order.
        final BoundSql countSql = new BoundSql(mappedStatement.getConfiguration(), countSqlString, paginationSql
                .getParameterMappings(), paginationSql.getParameterObject());
        // Additional parameters created by dynamic SQL must be copied, or DefaultParameterHandler
        // cannot resolve the placeholders that refer to them.
        paginationSql.getAdditionalParameters().forEach(countSql::setAdditionalParameter);
        //获取参数处理器，因为有参数的时候，我们直接使用statement去执行会报错
        final ParameterHandler parameterHandler = new DefaultParameterHandler(mappedStatement, countSql
                .getParameterObject(), countSql);
        int totalLine = 0;
        // 通过Connection创建PreparedStatement对象
        try (PreparedStatement preparedStatement = connection.prepareStatement(countSqlString)) {
            parameterHandler.setParameters(preparedStatement);
            totalLine = getResult(preparedStatement);
        } catch (SQLException e) {
            // SQL errors surface unchecked, wrapping the SQLException.
            throw new RuntimeException(e);
        }

        if (isSqlLogEnabled) {
            logger.info("Pagination totalLine select sql [{}] return [{}]", countSqlString, totalLine);
        }

        return totalLine;
    }

    private int getResult(final PreparedStatement preparedStatement) {
        // 执行查询，读取总行数ResultSet
        try (ResultSet rs = preparedStatement.executeQuery()) {
            // An empty result set counts as 0 lines.
            return rs.next() ? rs.getInt(1) : 0;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Object plugin(Object target) {
        return Plugin.wrap(target, this);
    }

    @Override
    public void setProperties(Properties properties) {
        // Missing keys leave SQL logging off and maxLimit at 1000, and a non-numeric maxLimit
        // throws NumberFormatException.
        isSqlLogEnabled = Boolean.valueOf(properties.getProperty("isSqlLogEnabled", "false"));
        maxLimit = Integer.valueOf(properties.getProperty("maxLimit", String.valueOf(DEFAULT_MAX_LIMIT)));
    }

}
