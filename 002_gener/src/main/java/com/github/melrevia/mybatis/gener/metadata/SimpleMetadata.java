/*
 * Reads table, view and column descriptions from a JDBC connection's DatabaseMetaData and turns
 * them into TableMetadata and ColumnMetadata objects. Table lookups, by name or over the whole
 * catalog, list TABLE and VIEW rows from the connection's current catalog; each row becomes a
 * TableMetadata, which then loads its columns and marks primary keys. The metadata object is
 * fetched once and reused, and SQLException is rethrown unchecked.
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

public class SimpleMetadata {

    private Connection connection;
    /**
     * Null until the first getDatabaseMetaData call, then reused by every lookup.
     */
    private DatabaseMetaData databaseMetaData;

    public SimpleMetadata(Connection connection) {
        this.connection = connection;
    }

    public DatabaseMetaData getDatabaseMetaData() {
        try {
            if (Objects.isNull(databaseMetaData)) {
                this.databaseMetaData = connection.getMetaData();
            }
            return databaseMetaData;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public String getDatabaseName() {
        try {
            // Lower-cased so callers can compare product names without caring about the driver's
            // capitalisation.
            return getDatabaseMetaData().getDatabaseProductName().toLowerCase();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public TableMetadata getTable(String tableName) {
        // A null schema means the search is not narrowed by schema; only the first matching row is
        // turned into a TableMetadata.
        try (ResultSet resultSet = getDatabaseMetaData().getTables(connection.getCatalog(), null, tableName, new String[]{"TABLE", "VIEW"})) {
            if (resultSet.next()) {
                return getTable(resultSet);
            }
            // Thrown outside the SQLException catch, so a missing table reaches the caller as
            // NoSuchElementException, not RuntimeException.
            throw new NoSuchElementException(tableName + " 表或视图不存在");
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private final TableMetadata getTable(ResultSet tableResultSet) throws SQLException {
        TableMetadata tableMetadata = new TableMetadata();
        tableMetadata.setName(tableResultSet.getString("TABLE_NAME"));
        tableMetadata.setComments(tableResultSet.getString("REMARKS")); //表注释
        // Any type other than exactly "VIEW" counts as a plain table.
        tableMetadata.setView("VIEW".equals(tableResultSet.getString("TABLE_TYPE")));
        // Columns are looked up under the connection's current catalog, the one the tables are
        // listed from, and the table name as the database reports it.
        tableMetadata.setColumns(getColumns(connection.getCatalog(), tableMetadata.getName())); //字段
        return tableMetadata;
    }

    public List<TableMetadata> getTables(final String... tableNames) {
        // Each name is looked up on its own, so one missing name throws and no list is returned;
        // no names gives an empty list.
        return Stream.of(tableNames).map(this::getTable).collect(Collectors.toList());
    }

    public List<TableMetadata> getTables() {
        // A null name pattern lists every table and view in the current catalog.
        try (ResultSet resultSet = getDatabaseMetaData().getTables(connection.getCatalog(), null, null, new String[]{"TABLE", "VIEW"})) {
            List<TableMetadata> tables = Lists.newArrayList();
            while (resultSet.next()) {
                tables.add(getTable(resultSet));
            }
            return tables;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public List<ColumnMetadata> getColumns(final String catalog, final String tableName) {
        // Both result sets are closed by try-with-resources even when reading fails.
        try (ResultSet columnResultSet = getDatabaseMetaData().getColumns(catalog, null, tableName, null);
                   ResultSet pkResultSet = getDatabaseMetaData().getPrimaryKeys(catalog, null, tableName)) {
            // 主键字段名集合
            Set<String> pkNameSet = Sets.newHashSet();
            // Key names are gathered first and lower-cased, so the check below works whatever case
            // the driver uses, e.g. key "ID" matches column "id".
            while (pkResultSet.next()) {
                pkNameSet.add(pkResultSet.getString("COLUMN_NAME").toLowerCase());
            }

            List<ColumnMetadata> columns = Lists.newArrayList();
            while (columnResultSet.next()) {
                ColumnMetadata metadata = new ColumnMetadata();
                metadata.setName(columnResultSet.getString("COLUMN_NAME").toLowerCase());
                metadata.setDataType(columnResultSet.getInt("DATA_TYPE"));
                metadata.setTypeName(columnResultSet.getString("TYPE_NAME"));
                String comments = columnResultSet.getString("REMARKS");
                // Null or blank remarks become the placeholder "No Comments".
                metadata.setComments(StringUtils.isNotBlank(comments) ? comments : "No Comments");
                metadata.setSize(columnResultSet.getInt("COLUMN_SIZE"));
                // Drivers report "YES", "NO" or an empty string; anything but "YES" gives false.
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
