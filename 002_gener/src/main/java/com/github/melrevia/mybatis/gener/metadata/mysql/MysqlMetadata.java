/*
 * Reads table, view and column descriptions through JDBC metadata for one connection, which it
 * only borrows and never closes. The DatabaseMetaData is fetched on first use and reused
 * afterwards. Every table lookup also runs the column lookup, so each TableMetadata arrives with
 * its columns filled. Lookups use the connection's current catalog with no schema filter, and
 * SQLExceptions are rethrown unchecked.
 */
package com.github.melrevia.mybatis.gener.metadata.mysql;

import com.github.melrevia.exception.UncheckedRuntimeException;
import com.github.melrevia.mybatis.gener.metadata.ColumnMetadata;
import com.github.melrevia.mybatis.gener.metadata.Metadata;
import com.github.melrevia.mybatis.gener.metadata.TableMetadata;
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

import org.apache.commons.lang3.StringUtils;

public final class MysqlMetadata implements Metadata {

    private Connection connection;
    private DatabaseMetaData databaseMetaData;

    public MysqlMetadata(Connection connection) {
        this.connection = connection;
    }

    @Override
    public DatabaseMetaData getDatabaseMetaData() {
        try {
            // If getMetaData throws, the field stays null and the next call tries again.
            if (Objects.isNull(databaseMetaData)) {
                databaseMetaData = connection.getMetaData();
            }
            return databaseMetaData;
        } catch (SQLException e) {
            throw new UncheckedRuntimeException(e);
        }
    }

    @Override
    public String getDatabase() {
        try {
            // Lower-cased so callers can compare it without regard to the driver's capitalisation.
            return getDatabaseMetaData().getDatabaseProductName().toLowerCase();
        } catch (SQLException e) {
            throw new UncheckedRuntimeException(e);
        }
    }

    @Override
    public TableMetadata getTableMetadata(String tableName) {
        // getTables treats the name as a pattern, so '_' and '%' act as wildcards; only the first
        // matching row is used, and no match throws NoSuchElementException.
        try (ResultSet resultSet = getDatabaseMetaData().getTables(connection.getCatalog(), null, tableName, new String[]{"TABLE", "VIEW"})) {
            if (resultSet.next()) {
                return getTableMetadata(resultSet);
            }
            throw new NoSuchElementException(tableName + " 表或视图不存在");
        } catch (SQLException e) {
            throw new UncheckedRuntimeException(e);
        }
    }

    /**
     * Reads the current row without advancing, so the caller must position the cursor first; its
     * column query runs while that table result set is still open.
     */
    private final TableMetadata getTableMetadata(ResultSet tableResultSet) throws SQLException {
        TableMetadata tableMetadata = new TableMetadata();
        // Stored as the database reports it; the column query below uses this name.
        tableMetadata.setName(tableResultSet.getString("TABLE_NAME"));
        tableMetadata.setComments(tableResultSet.getString("REMARKS"));
        tableMetadata.setView("VIEW".equals(tableResultSet.getString("TABLE_TYPE")));
        tableMetadata.setColumns(getColumnMetadatas(connection.getCatalog(), tableMetadata.getName()));
        return tableMetadata;
    }

    @Override
    public List<TableMetadata> getTableMetadatas(String... tableNames) {
        List<TableMetadata> tableMetadatas = Lists.newArrayList();
        for (String tableName : tableNames) {
            tableMetadatas.add(getTableMetadata(tableName));
        }
        return tableMetadatas;
    }

    @Override
    public List<TableMetadata> getTableMetadatas() {
        // A null name pattern lists every table and view of the connection's catalog.
        try (ResultSet resultSet = getDatabaseMetaData().getTables(connection.getCatalog(), null, null, new String[]{"TABLE", "VIEW"})) {
            List<TableMetadata> tableMetadatas = Lists.newArrayList();
            while (resultSet.next()) {
                tableMetadatas.add(getTableMetadata(resultSet));
            }
            return tableMetadatas;
        } catch (SQLException e) {
            throw new UncheckedRuntimeException(e);
        }
    }

    @Override
    public List<ColumnMetadata> getColumnMetadatas(String catalog, String tableName) {
        try (ResultSet columnResultSet = getDatabaseMetaData().getColumns(catalog, null, tableName, null)) {
            try (ResultSet pkResultSet = getDatabaseMetaData().getPrimaryKeys(catalog, null, tableName)) {
                // Keys are lower-cased like the column names below, so a key reported as "ID"
                // still marks the column "id".
                Set<String> pkSet = Sets.newHashSet();
                while (pkResultSet.next()) {
                    pkSet.add(pkResultSet.getString("COLUMN_NAME").toLowerCase());
                }
                List<ColumnMetadata> columnMetadatas = Lists.newArrayList();
                while (columnResultSet.next()) {
                    ColumnMetadata columnMetadata = new ColumnMetadata();
                    columnMetadata.setName(columnResultSet.getString("COLUMN_NAME").toLowerCase());
                    columnMetadata.setDataType(columnResultSet.getInt("DATA_TYPE"));
                    columnMetadata.setTypeName(columnResultSet.getString("TYPE_NAME"));
                    String comments = columnResultSet.getString("REMARKS");
                    // Null or blank remarks become a placeholder, so later code never gets an
                    // empty comment.
                    columnMetadata.setComments(StringUtils.isNotBlank(comments) ? comments : "No Comments");
                    columnMetadata.setSize(columnResultSet.getInt("COLUMN_SIZE"));
                    // JDBC reports YES, NO or an empty string here; anything but YES counts as
                    // false.
                    columnMetadata.setAutoIncrement("YES".equalsIgnoreCase(columnResultSet.getString("IS_AUTOINCREMENT")));
                    columnMetadata.setPrimaryKey(pkSet.contains(columnMetadata.getName()));
                    columnMetadatas.add(columnMetadata);
                }
                return columnMetadatas;
            }
        } catch (SQLException e) {
            throw new UncheckedRuntimeException(e);
        }
    }
}
