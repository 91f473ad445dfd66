/*
 * Reads table, view and column descriptions from a JDBC connection's DatabaseMetaData and turns
 * them into TableMetadata objects, each holding its ColumnMetadata list. A table is found either
 * by name or by walking every table and view. Both paths end in getTable(ResultSet), which reads
 * the current row and then calls getColumns to load that table's columns and primary keys. The
 * DatabaseMetaData is fetched once and shared by all calls, and every SQLException is rethrown
 * unchecked.
 */
package com.github.melrevia.mybatis.gener.metadata;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * JDBC元数据
 */
public class JdbcMetadata {

    private final Connection connection;

    /**
     * Filled on first use by getDatabaseMetaData and then reused for the life of this object.
     */
    private DatabaseMetaData databaseMetaData;

    public JdbcMetadata(final Connection connection) {
        this.connection = connection;
    }

    /**
     * Synchronized so that concurrent first calls fetch the metadata only once.
     */
    protected synchronized DatabaseMetaData getDatabaseMetaData() {
        try {
            if (Objects.isNull(databaseMetaData)) {
                databaseMetaData = connection.getMetaData();
            }
            return databaseMetaData;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lower-cased so callers can compare the product name without regard to case.
     */
    protected String getDatabaseName() {
        try {
            return getDatabaseMetaData().getDatabaseProductName().toLowerCase();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The name is passed to getTables as a JDBC name pattern within the connection's catalog. Only
     * the first matching table or view is used, and no match throws NoSuchElementException.
     */
    protected TableMetadata getTable(final String tableName) {
        try (final ResultSet resultSet = getDatabaseMetaData().getTables(connection.getCatalog(), null, tableName, new String[]{"TABLE", "VIEW"})) {
            if (!resultSet.next()) {
                throw new NoSuchElementException(tableName + " 表或视图不存在");
            }
            return getTable(resultSet);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the row the cursor is on, so the caller must already have moved it with next(). The
     * name is kept as the database reports it, and looks up columns in the connection's current
     * catalog.
     */
    protected final TableMetadata getTable(final ResultSet tableResultSet) throws SQLException {
        TableMetadata tableMetadata = new TableMetadata();
        tableMetadata.setName(tableResultSet.getString("TABLE_NAME"));
        tableMetadata.setComments(tableResultSet.getString("REMARKS"));
        tableMetadata.setView("VIEW".equals(tableResultSet.getString("TABLE_TYPE")));

        tableMetadata.setColumns(getColumns(connection.getCatalog(), tableMetadata.getName()));
        return tableMetadata;
    }

    /**
     * Each name is looked up separately, so one missing name fails the whole call.
     */
    public List<TableMetadata> getTables(final String... tableNames) {
        return Stream.of(tableNames).map(this::getTable)
                .collect(Collectors.toList());
    }

    /**
     * A null name pattern returns every table and view of the connection's catalog. For each row, getColumns runs two more
     * metadata queries while this result set stays open.
     */
    public List<TableMetadata> getTables() {
        try (final ResultSet resultSet = getDatabaseMetaData().getTables(connection.getCatalog(), null, null, new String[]{"TABLE", "VIEW"})) {
            final List<TableMetadata> tables = Lists.newArrayList();
            while (resultSet.next()) {
                tables.add(getTable(resultSet));
            }
            return tables;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    protected List<ColumnMetadata> getColumns(final String catalog, final String tableName) {
        try (final ResultSet columnResultSet = getDatabaseMetaData().getColumns(catalog, null, tableName, null);
             final ResultSet pkResultSet = getDatabaseMetaData().getPrimaryKeys(catalog, null, tableName)) {
            // Primary keys are read first into a set of lower-cased names, so each column can be
            // checked against it as it is built.
            final Set<String> pkNameSet = Sets.newHashSet();
            while (pkResultSet.next()) {
                pkNameSet.add(pkResultSet.getString("COLUMN_NAME").toLowerCase());
            }
            final List<ColumnMetadata> columns = Lists.newArrayList();
            while (columnResultSet.next()) {
                ColumnMetadata metadata = new ColumnMetadata();
                metadata.setName(columnResultSet.getString("COLUMN_NAME").toLowerCase());
                metadata.setDataType(columnResultSet.getInt("DATA_TYPE"));
                metadata.setTypeName(columnResultSet.getString("TYPE_NAME"));
                String comments = columnResultSet.getString("REMARKS");
                // 注释为空的情况下设置
                metadata.setComments(StringUtils.isNotBlank(comments) ? comments : "No Comments");
                metadata.setSize(columnResultSet.getInt("COLUMN_SIZE"));
                // Only a YES value, in any case, counts as auto-increment; NO, an empty string or
                // null gives false.
                metadata.setAutoIncrement("YES".equalsIgnoreCase(columnResultSet.getString("IS_AUTOINCREMENT")));
                metadata.setPrimaryKey(pkNameSet.contains(metadata.getName()));
                columns.add(metadata);
            }
            return columns;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
