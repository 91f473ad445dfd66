/*
 * Base for generators that render a Velocity template against one TypeMetadata and write the
 * result to disk. Subclasses read the engine and metadata through the protected getters, and call
 * createIfAbsent so the target file and its directories exist before they read or write it.
 */
package com.github.melrevia.mybatis.gener.template;

import com.github.melrevia.mybatis.gener.support.TypeMetadata;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.velocity.app.VelocityEngine;

/**
 * 抽象文件模板渲染类。
 */
public abstract class AbstractTemplate {
    /**
     * Names of the statements the generator produces itself. Subclasses use them to tell generated
     * methods and XML ids apart from ones the user added, which must be kept when the file is
     * regenerated.
     */
    protected static final List<String> DEFAULT_MAPPER_STATEMENTS = Lists.newArrayList("selectList", "selectPage",
            "selectCount", "selectByPrimaryKey", "save", "saveBatch", "updateByPrimaryKey", "deleteByPrimaryKey");

    private final VelocityEngine velocityEngine;
    private final TypeMetadata typeMetadata;

    public AbstractTemplate(VelocityEngine velocityEngine, TypeMetadata typeMetadata) {
        this.velocityEngine = velocityEngine;
        this.typeMetadata = typeMetadata;
    }

    protected TypeMetadata getTypeMetadata() {
        return this.typeMetadata;
    }

    protected VelocityEngine getVelocityEngine() {
        return this.velocityEngine;
    }

    /**
     * An existing file is left untouched. Otherwise its parent directories and an empty file are
     * created, so later reads and writes find it.
     */
    protected Path createIfAbsent(String absoluteFilePath) throws IOException {
        Path path = Paths.get(absoluteFilePath);
        if (!Files.exists(path)) {
            Files.createDirectories(path.getParent());
            Files.createFile(path);
        }
        return path;
    }

    public abstract void render(final String templatePath);
}
