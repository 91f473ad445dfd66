/*
 * Carries one column in the form the code templates use. It holds the database column name and key
 * flags next to the Java property name, type, initial value and the capitalised name for
 * accessors. The bean has no logic, and each field is null or false until its setter runs.
 */
package com.github.melrevia.mybatis.gener.mybatis;

/**
 * One column as the templates see it: column name, Java property, type and accessor name.
 */
public class FieldMap {

    private String columnName;
    private String comments;
    private boolean primaryKey;
    private boolean autoIncrement;
    /**
     * The tests read column order_no through property orderNo and column is_paid through property
     * paid.
     */
    private String propertyName;
    /**
     * The property's initial value as source text, such as "null".
     */
    private String propertyValue;
    private String javaType;
    /**
     * Kept as a flag of its own beside javaType. Nothing here keeps the two consistent, so whoever
     * fills the bean must set both.
     */
    private boolean booleanType;
    /**
     * The property name in upper camel case, put after get, set or is.
     */
    private String methodName;

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    public boolean isAutoIncrement() {
        return autoIncrement;
    }

    public void setAutoIncrement(boolean autoIncrement) {
        this.autoIncrement = autoIncrement;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getPropertyValue() {
        return propertyValue;
    }

    public void setPropertyValue(String propertyValue) {
        this.propertyValue = propertyValue;
    }

    public String getJavaType() {
        return javaType;
    }

    public void setJavaType(String javaType) {
        this.javaType = javaType;
    }

    public boolean isBooleanType() {
        return booleanType;
    }

    public void setBooleanType(boolean booleanType) {
        this.booleanType = booleanType;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }
}
