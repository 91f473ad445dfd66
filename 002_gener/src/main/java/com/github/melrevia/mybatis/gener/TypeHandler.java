/*
 * Turns an int column type code into a Java type name and a default value.
 */
package com.github.melrevia.mybatis.gener;

public interface TypeHandler {
    String toJavaType(int dataType);

    String defaultValue(int dataType);
}
