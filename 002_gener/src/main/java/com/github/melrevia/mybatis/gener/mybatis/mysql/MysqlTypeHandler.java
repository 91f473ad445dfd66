package com.github.melrevia.mybatis.gener.mybatis.mysql;

import com.github.melrevia.mybatis.gener.TypeHandler;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.sql.Types;
import java.util.Map;
import java.util.Objects;

/**
 * SQL column type to Java type TypeHandler
 * <pre>{@code
 * 1    CHAR    String
 * 12   VARCHAR    String
 * -1   LONGVARCHAR String
 * 2    NUMERIC BigDecimal
 * 3    DECIMAL BigDecimal
 * 16   BOOLEAN Boolean
 * -7   BIT Boolean
 * -6   TINYINT Integer
 * 5    SMALLINT    Integer
 * 4    INTEGER Integer
 * -5   BIGINT  Long
 * 7    REAL    Float
 * 6    FLOAT   Double
 * 8    DOUBLE  Double
 * -4   LONGVARBINARY   Byte[]
 * -3   VARBINARY   Byte[]
 * -2   BINARY      Byte[]
 * 91   DATE    java.sql.Date
 * 92   TIME    java.sql.Time
 * 93   TIMESTAMP   java.sql.Timestamp
 * }</pre>
 */
public final class MysqlTypeHandler implements TypeHandler {

    private ImmutableMap<String, String> javaTypeDefaultValueMap;

    private ImmutableMap<Integer, String> sqlTypeToJavaTypeMap;

    public MysqlTypeHandler() {
        /*
         * put Java type default value to javaTypeDefaultValueMap
         */
        Map<String, String> valueMap = Maps.newHashMap();

        // The map is empty, so defaultValue always returns "null".
        this.javaTypeDefaultValueMap = ImmutableMap.<String, String> builder().putAll(valueMap).build();

        /*
         * put SQLType code type String typeName value to sqlTypeMap
         */
        Map<Integer, String> typeMap = Maps.newHashMap();
        // put typeName String
        typeMap.put(Types.CHAR, "String");
        typeMap.put(Types.VARCHAR, "String");
        typeMap.put(Types.LONGVARCHAR, "String");
        // put typeName java.math.BigDecimal
        typeMap.put(Types.NUMERIC, "java.math.BigDecimal");
        typeMap.put(Types.DECIMAL, "java.math.BigDecimal");
        // put typeName Boolean
        typeMap.put(Types.BOOLEAN, "Boolean");
        typeMap.put(Types.BIT, "Boolean");
        // put typeName Integer
        typeMap.put(Types.TINYINT, "Integer");
        typeMap.put(Types.SMALLINT, "Integer");
        typeMap.put(Types.INTEGER, "Integer");
        // put typeName Long
        typeMap.put(Types.BIGINT, "Long");
        // put typeName Float
        typeMap.put(Types.REAL, "Float");
        // put typeName Double
        typeMap.put(Types.FLOAT, "Double");
        typeMap.put(Types.DOUBLE, "Double");
        // put typeName Byte[]
        typeMap.put(Types.BINARY, "Byte[]");
        typeMap.put(Types.VARBINARY, "Byte[]");
        typeMap.put(Types.LONGVARBINARY, "Byte[]");
        // put typeName java.sql.Date
        typeMap.put(Types.DATE, "java.sql.Date");
        // put typeName java.sql.Time
        typeMap.put(Types.TIME, "java.sql.Time");
        // put typeName java.sql.Timestamp
        typeMap.put(Types.TIMESTAMP, "java.sql.Timestamp");

        this.sqlTypeToJavaTypeMap = ImmutableMap.<Integer, String> builder().putAll(typeMap).build();
    }

    @Override
    public String toJavaType(int dataType) {
        return sqlTypeToJavaTypeMap.get(dataType);
    }

    @Override
    public String defaultValue(int dataType) {
        String value = javaTypeDefaultValueMap.get(toJavaType(dataType));
        // Unmapped types and unknown codes yield the literal "null" for the template.
        return Objects.isNull(value) ? "null" : value;
    }
}
