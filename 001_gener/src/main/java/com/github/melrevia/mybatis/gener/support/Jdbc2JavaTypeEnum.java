/*
 * Maps a java.sql.Types code to the Java type name and the default value text used for entity
 * properties. valueOf(int) scans the constants in declaration order and returns the first whose
 * code matches. Each code appears only once, so the order does not change the result.
 */
package com.github.melrevia.mybatis.gener.support;

import java.sql.Types;
import java.util.stream.Stream;

/**
 * JDBC类型转换成Java类型
 */
public enum Jdbc2JavaTypeEnum {

    CHAR(Types.CHAR, "String", "null"),

    VARCHAR(Types.VARCHAR, "String", "null"),

    LONG_VARCHAR(Types.LONGVARCHAR, "String", "null"),

    /**
     * NUMERIC and DECIMAL both map to Double, as does FLOAT, while REAL maps to Float.
     */
    NUMERIC(Types.NUMERIC, "Double", "null"),

    DECIMAL(Types.DECIMAL, "Double", "null"),

    BOOLEAN(Types.BOOLEAN, "Boolean", "null"),

    BIT(Types.BIT, "Boolean", "null"),

    TINYINT(Types.TINYINT, "Integer", "null"),

    SMALLINT(Types.SMALLINT, "Integer", "null"),

    INTEGER(Types.INTEGER, "Integer", "null"),

    BIGINT(Types.BIGINT, "Long", "null"),

    REAL(Types.REAL, "Float", "null"),

    FLOAT(Types.FLOAT, "Double", "null"),

    DOUBLE(Types.DOUBLE, "Double", "null"),

    BINARY(Types.BINARY, "Byte[]", "null"),

    VARBINARY(Types.VARBINARY, "Byte[]", "null"),

    LONG_VARBINARY(Types.LONGVARBINARY, "Byte[]", "null"),

    DATE(Types.DATE, "java.sql.Date", "null"),

    TIME(Types.TIME, "java.sql.Time", "null"),

    TIMESTAMP(Types.TIMESTAMP, "java.sql.Timestamp", "null"),
    ;

    private final int dataType;

    private final String javaType;

    /**
     * Held as source text rather than as a value; every constant uses the text null.
     */
    private final String defaultValue;

    Jdbc2JavaTypeEnum(int dataType, String javaType, String defaultValue) {
        this.dataType = dataType;
        this.javaType = javaType;
        this.defaultValue = defaultValue;
    }

    public int getDataType() {
        return dataType;
    }

    public String getJavaType() {
        return javaType;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Overloads the built-in valueOf(String). A code with no constant, for example Types.CLOB,
     * throws IllegalArgumentException without a message.
     */
    public static Jdbc2JavaTypeEnum valueOf(final int dataType) {
        return Stream.of(values()).filter(typeEnum -> dataType == typeEnum.getDataType()).findFirst()
                .orElseThrow(IllegalArgumentException::new);
    }

}
