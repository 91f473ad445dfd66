/*
 * Declares a single entry point that takes the raw arguments.
 */
package com.github.melrevia.mybatis.gener;

public interface Generator {
    void run(String[] args);
}
