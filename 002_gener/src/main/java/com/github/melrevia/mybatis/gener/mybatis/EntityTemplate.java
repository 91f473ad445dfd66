/*
 * Renders one table's entity class from entity.vm and writes it as a UTF-8 .java file under the
 * configured source path. The template is merged twice with the same context. The first output is
 * compiled in memory, loaded, and asked for its serialization ID, which is then put into the
 * context as serialVersionUID. The second merge writes the file. The MetaObject built in the
 * constructor supplies the entity name and column fields, failures while deriving the ID become
 * -1, and IO errors are rethrown unchecked.
 */
package com.github.melrevia.mybatis.gener.mybatis;

import com.github.melrevia.exception.UncheckedRuntimeException;
import com.github.melrevia.mybatis.gener.Configuration;
import com.github.melrevia.mybatis.gener.Template;
import com.github.melrevia.mybatis.gener.TypeHandler;
import com.github.melrevia.mybatis.gener.metadata.TableMetadata;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectStreamClass;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于渲染实体类 Entity 模板
 */
public final class EntityTemplate implements Template {

    /**
     * 控制台日志记录器
     */
    private static final Logger logger = LoggerFactory.getLogger(EntityTemplate.class);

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
    public EntityTemplate(VelocityEngine velocityEngine, TableMetadata tableMetadata, TypeHandler typeHandler, Configuration configuration) {
        this.velocityEngine = velocityEngine;
        this.configuration = configuration;
        // Built once and shared by both merges in render, so the compiled class and the written
        // file see the same field list.
        this.metaObject = new MetaObject(tableMetadata, typeHandler, configuration);
    }

    @Override
    public void render() {
        try {
            VelocityContext velocityContext = new VelocityContext();
            velocityContext.put("metaObject", metaObject);
            velocityContext.put("entityPackage", configuration.getEntityPackage());

            // Resolved by the engine's configured resource loader, which the generator sets to the
            // classpath.
            org.apache.velocity.Template template = velocityEngine.getTemplate("com/github/melrevia/mybatis/gener/mybatis/entity.vm");
            StringWriter out = new StringWriter();
            // This first merge runs without serialVersionUID in the context; its text is only the
            // source handed to the compiler below.
            template.merge(velocityContext, out);

            // The ID comes from the source just rendered, so a change in the table's columns
            // changes the compiled class and with it the ID written into the file.
            velocityContext.put("serialVersionUID", serialVersionUID(configuration.getEntityPackage(), metaObject.getEntityName(),
                                                                     out.toString(), configuration.getBuildPath()));
            logger.info("Generate serialVersionUID for class [{}]", metaObject.getEntityName());

            // The parts are concatenated as is, e.g. "src/main/java/" + "com/acme/entity" + "/" +
            // "SysUserEntity" + ".java"; the source path must end with a separator for the result
            // to be a valid path.
            File file = createIfAbsent(StringUtils.join(new String[] {
                    configuration.getSourcePath(), configuration.getEntityPath(), File.separator, metaObject.getEntityName(), ".java"
            }));
            logger.info("Generate entity class [{}]", file.getAbsolutePath());

            // The target file is overwritten in full on every run.
            try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
                // The second merge, now with serialVersionUID set, streams the final source into
                // the file.
                template.merge(velocityContext, writer);
                writer.flush();
            }
        } catch (IOException ex) {
            // The wrapped exception is not caught by the generator's loop, so generation stops at
            // this table.
            throw new UncheckedRuntimeException(ex);
        }
    }

    /**
     * Compiles sourceCode as class entityPackage.className into buildPath, loads it from there and
     * returns ObjectStreamClass's serialVersionUID: the declared value if the class has one,
     * otherwise the computed default. Any exception along the way is logged and yields -1.
     */
    private static long serialVersionUID(String entityPackage, String className, String sourceCode, String buildPath) {
        try {
            String fullName = StringUtils.join(new String[] { entityPackage, ".", className });
            JavaFileObject[] javaFileObjects = new JavaFileObject[] { new StringJavaFileObject(fullName, sourceCode) };
            JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
            StandardJavaFileManager stdFileManager = compiler.getStandardFileManager(null, Locale.getDefault(), null);

            Iterable<? extends JavaFileObject> compilationUnits = Arrays.asList(javaFileObjects);
            List<String> compileOptions = Lists.newArrayList();
            // "-d" writes the .class file to buildPath, the same directory the class loader below
            // reads from; the two must stay in step.
            compileOptions.addAll(Arrays.asList(new String[] { "-d", buildPath }));

            DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
            JavaCompiler.CompilationTask compilerTask = compiler.getTask(null, stdFileManager, diagnostics, compileOptions, null,
                                                                         compilationUnits);
            // 编译源程序
            if (Boolean.FALSE.equals(compilerTask.call())) {
                diagnostics.getDiagnostics().forEach(diagnostic -> {
                    logger.info("Error on line [{}] in [{}]", diagnostic.getLineNumber(), diagnostic);
                });
            }
            // Closed before loading; the loader reads the compiled class from disk, not through
            // this manager.
            stdFileManager.close();

            // 加载编译后的类
            // 获得类加载器
            try (URLClassLoader classLoader = URLClassLoader.newInstance(new URL[] { new File(buildPath).toURI().toURL() })) {
                // Passing true initializes the class, so its static initializers run here.
                Class<?> fileClass = Class.forName(fullName, true, classLoader);

                // 获取类的 serialVersionUID
                return ObjectStreamClass.lookup(fileClass).getSerialVersionUID();
            }
        } catch (Exception ex) {
            logger.error("Get serialVersionUID failed", ex);
            // The -1 goes into the template context like any other ID, so the entity file is still
            // written.
            return -1L;
        }
    }
}
