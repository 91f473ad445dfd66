package com.github.melrevia.util;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Helpers for Java's primitive wrapper types.
 */
public final class PrimitiveUtils {

    private static final List<Class<?>> PRIMITIVE_TYPES = Arrays.asList(Boolean.class, Character.class, Byte.class,
            Short.class, Integer.class, Long.class, Float.class, Double.class, String.class);

    private PrimitiveUtils() {
    }

    /**
     * The value, or the default when it is null.
     */
    public static int getValue(Integer value, int defaultValue) {
        return Objects.isNull(value) ? defaultValue : value;
    }

    /**
     * True for the wrappers of Java's primitive types and for String.
     */
    public static boolean isPrimitive(Object object) {
        return Objects.nonNull(object) && PRIMITIVE_TYPES.contains(object.getClass());
    }
}
