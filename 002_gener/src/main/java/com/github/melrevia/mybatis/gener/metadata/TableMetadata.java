/*
 * Holds a table or view as a mutable bean with its name, comment and columns; the view flag tells
 * the two apart.
 */
package com.github.melrevia.mybatis.gener.metadata;

import java.util.List;

/**
 * A table or view read from the database metadata, with its columns.
 */
public class TableMetadata {

    private String name;
    private String comments;
    private boolean view;
    /**
     * setColumns stores the list it is given, not a copy, and the field is null until setColumns
     * is called.
     */
    private List<ColumnMetadata> columns;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public boolean isView() {
        return view;
    }

    public void setView(boolean view) {
        this.view = view;
    }

    public List<ColumnMetadata> getColumns() {
        return columns;
    }

    public void setColumns(List<ColumnMetadata> columns) {
        this.columns = columns;
    }
}
