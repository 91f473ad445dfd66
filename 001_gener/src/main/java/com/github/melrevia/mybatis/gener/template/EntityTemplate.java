/*
 * Renders the entity class source twice. The first pass renders into memory so the source can be
 * compiled and a serialVersionUID derived. The second pass writes the entity file, with that value
 * added to the context. The compiled class is written to the metadata's build path and loaded from
 * there only to read its serial version.
 */
package com.github.melrevia.mybatis.gener.template;

import com.github.melrevia.mybatis.gener.mybatis.StringJavaFileObject;
import com.github.melrevia.mybatis.gener.support.TypeMetadata;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.ObjectStreamClass;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 实体类模板。
 */
public final class EntityTemplate extends AbstractTemplate {
    private static final Logger logger = LoggerFactory.getLogger(EntityTemplate.class);

    public EntityTemplate(VelocityEngine velocityEngine, TypeMetadata typeMetadata) {
        super(velocityEngine, typeMetadata);
    }

    @Override
    public void render(String templatePath) {
        try {
            VelocityContext velocityContext = new VelocityContext();
            velocityContext.put("metadata", getTypeMetadata());
            Template template = getVelocityEngine().getTemplate(templatePath);
            StringWriter stringWriter = new StringWriter();
            template.merge(velocityContext, stringWriter);
            String sourceCode = stringWriter.toString();
            // The first merge ran without serialVersionUID in the context, so the class is
            // compiled from template output that lacks that value. The result, or -1 on failure,
            // is then available to the second merge.
            velocityContext.put("serialVersionUID", serialVersionUID(getTypeMetadata().getEntityFullName(),
                    sourceCode, getTypeMetadata().getEntityBuildPath()));
            // The file is created only if it is missing. An existing entity file is overwritten by
            // the stream below, because newOutputStream truncates by default.
            Path path = createIfAbsent(getTypeMetadata().getEntityAbsoluteFileName());
            logger.info("生成实体类型：[{}]", path.toString());
            try (OutputStreamWriter writer = new OutputStreamWriter(Files.newOutputStream(path), StandardCharsets.UTF_8)) {
                template.merge(velocityContext, writer);
                writer.flush();
            }
        } catch (Exception e) {
            logger.error("render(templatePath='{}') thrown exception", templatePath);
            throw new RuntimeException(e);
        }
    }

    /**
     * 生成类型的 serialVersionUID 属性值。
     *
     * @param fullName   类型全称
     * @param sourceCode 实体类源代码
     * @param buildPath  要编译到的输出目录
     * @return 返回类型的 serialVersionUID 属性值。
     */
    private Long serialVersionUID(String fullName, String sourceCode, String buildPath) {
        // The value stays -1 whenever any step below throws, because the catch block logs the
        // exception instead of rethrowing it.
        long serialVersionUID = -1L;
        try {
            JavaFileObject[] javaFileObjects = new JavaFileObject[]{new StringJavaFileObject(fullName, sourceCode)};
            JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
            Preconditions.checkNotNull(compiler, "不能获取到系统的 JavaCompiler");
            StandardJavaFileManager stdFileManager = compiler.getStandardFileManager(null, Locale.getDefault(), null);
            Iterable<? extends JavaFileObject> compilationUnits = Arrays.asList(javaFileObjects);
            List<String> compileOptions = Lists.newArrayList();
            // Class files are written under buildPath, the same directory the class loader below
            // searches.
            compileOptions.addAll(Arrays.asList("-d", buildPath));
            DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
            JavaCompiler.CompilationTask compilerTask = compiler.getTask(null, stdFileManager, diagnostics,
                    compileOptions, null, compilationUnits);
            // A failed compilation only logs the diagnostics. Loading the class then fails, and
            // the catch block keeps -1.
            if (Boolean.FALSE.equals(compilerTask.call())) {
                diagnostics.getDiagnostics().forEach(diagnostic ->
                        logger.info("错误发生行号：[{}] Diagnostic 类型：[{}]", diagnostic.getLineNumber(), diagnostic)
                );
            }
            stdFileManager.close();

            try (URLClassLoader classLoader = URLClassLoader.newInstance(new URL[]{new File(buildPath).toURI().toURL()})) {
                // The true flag runs the class's static initializers while a new loader over
                // buildPath loads it.
                Class<?> fileClass = Class.forName(fullName, true, classLoader);
                // lookup returns null for a class that is not Serializable. The resulting
                // NullPointerException is caught, which leaves -1.
                serialVersionUID = ObjectStreamClass.lookup(fileClass).getSerialVersionUID();
            }
            logger.info("生成实体类型：[{}] 的 serialVersionUID 属性值", fullName);
        } catch (Exception e) {
            logger.error("生成实体类型的 serialVersionUID 属性值发生异常", e);
        }

        return serialVersionUID;
    }
}
