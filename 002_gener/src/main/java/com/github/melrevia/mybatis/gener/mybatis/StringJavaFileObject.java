/*
 * Wraps a string of Java source as a compiler input so javax.tools can compile code held only in
 * memory; the compiler reads the text through getCharContent.
 */
package com.github.melrevia.mybatis.gener.mybatis;

import java.net.URI;

import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;

import org.apache.commons.lang3.StringUtils;

/**
 * 以字符串作为源码内容的 Java 源文件对象
 */
public final class StringJavaFileObject extends SimpleJavaFileObject {

    private static final String STRING_SCHEME = "string:///";

    /**
     * @see JavaFileObject#getCharContent(boolean)
     */
    private final String code;

    public StringJavaFileObject(String name, String code) {
        super(URI.create(StringUtils.join(new String[] { STRING_SCHEME, name.replace(".", "/"), Kind.SOURCE.extension })),
              Kind.SOURCE);
        this.code = code;
    }

    @Override
    public CharSequence getCharContent(boolean ignoreEncodingErrors) {
        // Returns the same string on every call; ignoreEncodingErrors has no effect because no
        // bytes are decoded.
        return code;
    }
}
