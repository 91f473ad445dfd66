/*
 * Wraps one TableMetadata together with the Configuration and exposes the names, packages and file
 * paths the templates need for that table. Class names come from the lower_underscore table name,
 * turned into UpperCamel, plus a configured suffix. File paths join the source path, a configured
 * sub-path, the class name and an extension. The column list is converted once, in the
 * constructor, into FieldMaps that carry property names, method names and Java types, and
 * every later query reads that stored list.
 */
package com.github.melrevia.mybatis.gener.support;

import com.github.melrevia.mybatis.gener.metadata.ColumnMetadata;
import com.github.melrevia.mybatis.gener.metadata.TableMetadata;
import com.github.melrevia.mybatis.gener.mybatis.FieldMap;
import com.google.common.base.CaseFormat;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据库表或视图
 */
@SuppressWarnings("unused")
public final class TypeMetadata {

    private static final String START_WITH_IS_PREFIX = "is_";

    private final TableMetadata tableMetadata;

    private final List<FieldMap> typeDescriptors;

    private final Configuration configuration;

    public TypeMetadata(final TableMetadata tableMetadata, final Configuration configuration) {
        this.tableMetadata = tableMetadata;
        this.configuration = configuration;
        // Built eagerly, so a column whose JDBC type has no Jdbc2JavaTypeEnum constant makes the
        // constructor throw IllegalArgumentException.
        this.typeDescriptors = initTypeDescriptors();
    }

    public String getEntityName() {
        // Example: table user_order with the default suffix gives UserOrderDO.
        return StringUtils.join(new String[]{getCamelName(), configuration.getEntitySuffix()});
    }

    public String getEntityPackage() {
        return configuration.getEntityPackage();
    }

    public String getEntityFullName() {
        return StringUtils.join(new String[]{getEntityPackage(), ".", getEntityName()});
    }

    public String getEntityAbsoluteFileName() {
        // The source path and the entity path are joined with no separator, so one of them must
        // supply it. With /src and /model this gives /src/model/UserOrderDO.java on a system whose
        // separator is a slash.
        return StringUtils.join(new String[]{configuration.getSourcePath(), configuration.getEntityPath(), File.separator, getEntityName(), ".java"});
    }

    public String getEntityBuildPath(){
        return configuration.getBuildPath();
    }

    /**
     * Example: user_order becomes userOrder.
     */
    public String getEntityLowerCamelName(){
        return CaseFormat.LOWER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, tableMetadata.getName());
    }

    public String getMapperInterfaceName() {
        return StringUtils.join(new String[]{getCamelName(), configuration.getMapperInterfaceSuffix()});
    }

    public String getMapperInterfacePackage() {
        return configuration.getMapperInterfacePackage();
    }

    public String getMapperInterfaceFullName() {
        return StringUtils.join(new String[]{getMapperInterfacePackage(), ".", getMapperInterfaceName()});
    }

    public String getMapperInterfaceAbsoluteFileName() {
        return StringUtils.join(new String[]{configuration.getSourcePath(), configuration.getMapperInterfacePath(),
                File.separator, getMapperInterfaceName(), ".java"});
    }

    public boolean isMapperInterfaceForcedUpdate() {
        return configuration.isMapperInterfaceForcedUpdate();
    }

    public String getMapperName() {
        return StringUtils.join(new String[]{getCamelName(), configuration.getMapperSuffix()});
    }

    public String getMapperAbsoluteFileName() {
        return StringUtils.join(new String[]{configuration.getSourcePath(), configuration.getMapperPath(),
                File.separator, getMapperName(), ".xml"});
    }

    public String getTableName() {
        return tableMetadata.getName();
    }

    public List<FieldMap> getTypeDescriptors() {
        return typeDescriptors;
    }

    public boolean containsPrimaryKey() {
        return getTypeDescriptors().stream().anyMatch(FieldMap::isPrimaryKey);
    }

    public boolean isTable(){
        return !tableMetadata.isView();
    }

    /**
     * True when at least one column is not part of the primary key; false for an empty column
     * list.
     */
    public boolean containsNotPrimaryColumns() {
        return typeDescriptors.stream().anyMatch(typeDescriptor -> !typeDescriptor.isPrimaryKey());
    }

    public List<FieldMap> getPrimaryKeyTypeDescriptors() {
        // Keeps the column order of the table metadata, so the columns of a composite key appear
        // in that order.
        return getTypeDescriptors().stream().filter(FieldMap::isPrimaryKey).collect(Collectors.toList());
    }

    private List<FieldMap> initTypeDescriptors() {
        return tableMetadata.getColumns().stream().map(column -> {
            FieldMap typeDescriptor = new FieldMap();
            typeDescriptor.setColumnName(column.getName());
            typeDescriptor.setComments(column.getComments());
            typeDescriptor.setPrimaryKey(column.isPrimaryKey());
            typeDescriptor.setAutoIncrement(column.isAutoIncrement());

            // Example: is_deleted gives the property name deleted and, a few lines below, the
            // method name Deleted.
            typeDescriptor.setPropertyName(toPropertyName(column.getName()));

            final Jdbc2JavaTypeEnum typeEnum = Jdbc2JavaTypeEnum.valueOf(column.getDataType());
            typeDescriptor.setPropertyValue(typeEnum.getDefaultValue());
            typeDescriptor.setJavaType(typeEnum.getJavaType());
            // True for both BOOLEAN and BIT columns, since both map to Boolean.
            typeDescriptor.setBooleanType(StringUtils.equals(typeDescriptor.getJavaType(), "Boolean"));
            // 处理以数据库以 is_ 开头的
            typeDescriptor.setMethodName(toMethodName(column.getName()));

            return typeDescriptor;
        }).collect(Collectors.toList());
    }

    /**
     * Example: user_order becomes UserOrder. This name is shared by the entity, mapper interface
     * and mapper names.
     */
    private String getCamelName() {
        return CaseFormat.LOWER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL, tableMetadata.getName());
    }

    private String toPropertyName(final String columnName) {
        return CaseFormat.LOWER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, wrapColumnName(columnName));
    }

    private String toMethodName(final String columnName) {
        return CaseFormat.LOWER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL, wrapColumnName(columnName));
    }

    /**
     * Strips one leading is_ from the column name, so the property and method names built from
     * is_deleted are deleted and Deleted. Other names pass through unchanged.
     */
    private String wrapColumnName(String columnName) {
        if (StringUtils.startsWithIgnoreCase(columnName, START_WITH_IS_PREFIX)) {
            columnName = columnName.substring(START_WITH_IS_PREFIX.length());
        }
        return columnName;
    }
}
