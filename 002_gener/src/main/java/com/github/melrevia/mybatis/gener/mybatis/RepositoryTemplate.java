/*
 * Renders one table's repository source from repository.vm and writes it as a UTF-8 .java file,
 * but only when the configuration's coverRepository flag is true. When the flag is false nothing
 * is read or written, so an existing repository file is left exactly as it is. The template
 * context carries the MetaObject plus the entity and repository packages. IO failures are rethrown
 * unchecked.
 */
package com.github.melrevia.mybatis.gener.mybatis;

import com.github.melrevia.exception.UncheckedRuntimeException;
import com.github.melrevia.mybatis.gener.Configuration;
import com.github.melrevia.mybatis.gener.Template;
import com.github.melrevia.mybatis.gener.TypeHandler;
import com.github.melrevia.mybatis.gener.metadata.TableMetadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于渲染 Repository 模板
 */
public final class RepositoryTemplate implements Template {

    /**
     * 控制台日志记录器
     */
    private static final Logger logger = LoggerFactory.getLogger(RepositoryTemplate.class);

    /**
     * Velocity 模板引擎
     */
    private VelocityEngine velocityEngine;

    /**
     * Velocity meta 模型对象
     */
    private MetaObject metaObject;

    /**
     * 配置对象
     */
    private Configuration configuration;

    /**
     * @param velocityEngine {@link VelocityEngine}
     * @param tableMetadata  {@link TableMetadata}
     * @param typeHandler    {@link TypeHandler}
     * @param configuration  {@link Configuration}
     */
    public RepositoryTemplate(VelocityEngine velocityEngine, TableMetadata tableMetadata, TypeHandler typeHandler, Configuration configuration) {
        this.velocityEngine = velocityEngine;
        this.configuration = configuration;
        // Supplies the repository name used both in the template and in the file name.
        this.metaObject = new MetaObject(tableMetadata, typeHandler, configuration);
    }

    @Override
    public void render() {
        try {
            // Repository 容错性：以保证 Repository 尽量少地被覆盖
            if (configuration.isCoverRepository()) {
                VelocityContext velocityContext = new VelocityContext();
                velocityContext.put("metaObject", metaObject);
                velocityContext.put("entityPackage", configuration.getEntityPackage());
                velocityContext.put("repositoryPackage", configuration.getRepositoryPackage());

                org.apache.velocity.Template template = velocityEngine.getTemplate("com/github/melrevia/mybatis/gener/mybatis/repository.vm");
                StringWriter out = new StringWriter();
                template.merge(velocityContext, out);

                // The parts are concatenated as is, e.g. "src/main/java/" + "com/acme/repo" + "/"
                // + "SysUserRepository" + ".java".
                File file = createIfAbsent(StringUtils.join(new String[] {
                        configuration.getSourcePath(), configuration.getRepositoryPath(), File.separator, metaObject.getRepositoryName(),
                        ".java"
                }));
                logger.info("Generate repository class [{}]", file.getAbsolutePath());

                // The writer encodes in UTF-8 whatever the platform default, matching the engine's
                // output.encoding setting.
                try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
                    template.merge(velocityContext, writer);
                    writer.flush();
                }
            } else {
                // Only logged; render returns normally, so the generator goes on to the mapper for
                // the same table.
                logger.info("属性 coverRepository 不为 true，不重新生成 RepositoryTemplate 类");
            }
        } catch (IOException ex) {
            // The unchecked wrapper is not caught by the generator, so the run stops at this
            // table.
            throw new UncheckedRuntimeException(ex);
        }
    }
}
