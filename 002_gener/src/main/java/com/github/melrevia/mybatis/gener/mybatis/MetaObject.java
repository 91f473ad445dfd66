/*
 * Turns one table's metadata into the names and per-column fields the Velocity templates read. The
 * constructor converts every column into a FieldMap once. The class-level names (entity,
 * repository, mapper, camel forms) are derived on each call from the table name and the configured
 * suffixes. Column names that start with "is_", in any case, lose that prefix before they become
 * property and method names.
 */
package com.github.melrevia.mybatis.gener.mybatis;

import com.github.melrevia.mybatis.gener.Configuration;
import com.github.melrevia.mybatis.gener.TypeHandler;
import com.github.melrevia.mybatis.gener.metadata.TableMetadata;
import com.google.common.base.CaseFormat;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Velocity 模板meta模型对象
 */
public final class MetaObject {

    /**
     * Matched and stripped case-insensitively in handleColumnName.
     */
    private static final String START_WITH_IS_PREFIX = "is_";

    /**
     * {@link TableMetadata}
     */
    private TableMetadata tableMetadata;

    /**
     * {@link FieldMap} fieldList
     */
    private List<FieldMap> fieldMaps;

    /**
     * {@link Configuration}
     */
    private Configuration configuration;

    public MetaObject(TableMetadata tableMetadata, TypeHandler typeHandler, Configuration configuration) {
        this.tableMetadata = tableMetadata;
        this.configuration = configuration;
        // The stream maps columns one to one, so fieldMaps has the same size and order as
        // tableMetadata.getColumns().
        this.fieldMaps = tableMetadata.getColumns().stream().map(columnMetadata -> {
            FieldMap fieldMap = new FieldMap();
            fieldMap.setColumnName(columnMetadata.getName());
            fieldMap.setComments(columnMetadata.getComments());
            fieldMap.setPrimaryKey(columnMetadata.isPrimaryKey());
            fieldMap.setAutoIncrement(columnMetadata.isAutoIncrement());
            fieldMap.setPropertyName(toPropertyName(columnMetadata.getName()));
            // Both defaultValue and toJavaType receive the raw SQL type code; the default value is
            // not derived from the Java type set on the next line.
            fieldMap.setPropertyValue(typeHandler.defaultValue(columnMetadata.getDataType()));
            fieldMap.setJavaType(typeHandler.toJavaType(columnMetadata.getDataType()));
            // True only for the exact string "Boolean"; a null Java type from an unmapped column
            // compares as false.
            fieldMap.setBooleanType(StringUtils.equals(fieldMap.getJavaType(), "Boolean"));
            // Example: column "is_deleted" gives property "deleted" and method name "Deleted";
            // "user_name" gives "userName" and "UserName".
            fieldMap.setMethodName(toMethodName(columnMetadata.getName()));
            return fieldMap;
        }).collect(Collectors.toList());
    }

    public String getEntityName() {
        // Example: table "sys_user" with suffix "Entity" gives "SysUserEntity"; StringUtils.join
        // treats a null suffix as empty.
        return StringUtils.join(new String[] { getCamelName(), configuration.getEntitySuffix() });
    }

    public String getRepositoryName() {
        return StringUtils.join(new String[] { getCamelName(), configuration.getRepositorySuffix() });
    }

    public String getCamelName() {
        // The table name is read as lower_underscore form by Guava's converter.
        return CaseFormat.LOWER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL, tableMetadata.getName());
    }

    public String getLowerCamelName() {
        // MapperTemplate appends "Columns", "Where" and "ResultMap" to this; "sys_user" gives
        // "sysUser".
        return CaseFormat.LOWER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, tableMetadata.getName());
    }

    public String getMapperName() {
        return StringUtils.join(new String[] { getCamelName(), configuration.getMapperSuffix() });
    }

    public String getTableName() {
        return tableMetadata.getName();
    }

    public List<FieldMap> getFieldMaps() {
        return fieldMaps;
    }

    public boolean containsPrimaryKey() {
        // True when at least one column is a primary key; false for a table with no columns.
        return fieldMaps.stream().anyMatch(FieldMap::isPrimaryKey);
    }

    public List<FieldMap> getPrimaryKeyFieldMaps() {
        // Keeps column order, so the parts of a composite key come out in table column order.
        return fieldMaps.stream().filter(FieldMap::isPrimaryKey).collect(Collectors.toList());
    }

    /**
     * 转换成类属性名
     *
     * @param columnName 字段名称
     * @return 类属性名
     */
    private String toPropertyName(String columnName) {
        // 以下是 Java 技巧之处理以 is(小写) 开头的字段
        return CaseFormat.LOWER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, handleColumnName(columnName));
    }

    /**
     * 转换成推荐的方法名
     *
     * @param columnName 字段名称
     * @return 方法名
     */
    private String toMethodName(String columnName) {
        // Uses the same prefix handling as toPropertyName, so a property and its method name are
        // built from the same stripped column name.
        return CaseFormat.LOWER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL, handleColumnName(columnName));
    }

    /**
     * 处理以 is(小写) 开头的字段
     *
     * @param columnName 字段名称
     * @return 处理后的字段名称
     */
    private String handleColumnName(String columnName) {
        // Case-insensitive match: "IS_ACTIVE" and "is_active" both lose their first three
        // characters, a column named just "is_" becomes empty, and "island" is kept because the
        // underscore is required.
        if (StringUtils.startsWithIgnoreCase(columnName, START_WITH_IS_PREFIX)) {
            columnName = columnName.substring(START_WITH_IS_PREFIX.length());
        }
        return columnName;
    }
}
