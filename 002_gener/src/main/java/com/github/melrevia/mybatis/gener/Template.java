package com.github.melrevia.mybatis.gener;

import java.io.File;
import java.io.IOException;

/**
 * Renders one generated file.
 */
public interface Template {

    void render();

    /**
     * An existing file is left untouched. Otherwise its parent directories and an empty file are
     * created, so later reads and writes find it.
     */
    default File createIfAbsent(String absoluteFilePath) throws IOException {
        File file = new File(absoluteFilePath);
        if (!file.exists()) {
            file.getAbsoluteFile().getParentFile().mkdirs();
            file.createNewFile();
        }
        return file;
    }
}
