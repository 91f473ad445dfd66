/*
 * Holds one column of a table or view as read from the database metadata: its name, SQL type code
 * and name, comment, size, and the auto-increment and primary-key flags. It is a plain mutable
 * bean filled through its setters, with no checks on the values.
 */
package com.github.melrevia.mybatis.gener.metadata;

/**
 * A column of a table or view read from the database metadata.
 */
public class ColumnMetadata {

    private String name;
    /**
     * A {@link java.sql.Types} code.
     */
    private int dataType;
    /**
     * The database's own name for the type, kept beside the numeric dataType code.
     */
    private String typeName;
    /**
     * Null until setComments is called; nothing here supplies a default.
     */
    private String comments;
    private int size;
    private boolean autoIncrement;
    private boolean primaryKey;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public boolean isAutoIncrement() {
        return autoIncrement;
    }

    public void setAutoIncrement(boolean autoIncrement) {
        this.autoIncrement = autoIncrement;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }
}
