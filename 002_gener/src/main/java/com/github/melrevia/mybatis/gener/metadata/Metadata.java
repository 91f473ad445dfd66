/*
 * Reads schema information through JDBC: the database product name, table and view descriptions,
 * and the column descriptions for each table.
 */
package com.github.melrevia.mybatis.gener.metadata;

import java.sql.DatabaseMetaData;
import java.util.List;

public interface Metadata {
    DatabaseMetaData getDatabaseMetaData();

    String getDatabase();

    TableMetadata getTableMetadata(String tableName);

    List<TableMetadata> getTableMetadatas(String... tableName);

    List<TableMetadata> getTableMetadatas();

    List<ColumnMetadata> getColumnMetadatas(String catalog, String tableName);
}
