/*
 * Regenerates the mapper interface only when the update is forced or the file is missing, and
 * carries over any methods the user added. The existing file is parsed before it is overwritten.
 * Every method whose name is not a default statement is printed back as text, and that text goes
 * into the template context. Runs of blank lines in the rendered output are then collapsed before
 * the file is written.
 */
package com.github.melrevia.mybatis.gener.template;

import com.github.melrevia.mybatis.gener.support.TypeMetadata;
import com.google.common.collect.Lists;

import japa.parser.JavaParser;
import japa.parser.ast.CompilationUnit;
import japa.parser.ast.body.BodyDeclaration;
import japa.parser.ast.body.MethodDeclaration;
import japa.parser.ast.body.TypeDeclaration;

import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mapper 接口模板。
 */
public final class MapperInterfaceTemplate extends AbstractTemplate {
    private static final Logger logger = LoggerFactory.getLogger(MapperInterfaceTemplate.class);

    /**
     * Matches a line break followed by one or more further line breaks, each of which may be
     * preceded by whitespace. A single line break never matches.
     */
    private static final Pattern LINE_PATTERN = Pattern.compile("(\r?\n(\\s*\r?\n)+)");

    public MapperInterfaceTemplate(VelocityEngine velocityEngine, TypeMetadata typeMetadata) {
        super(velocityEngine, typeMetadata);
    }

    @Override
    public void render(String templatePath) {
        try {
            // 生成条件：文件不存在或者 isMapperInterfaceForcedUpdate 为 true
            if (getTypeMetadata().isMapperInterfaceForcedUpdate()
                    || Files.notExists(Paths.get(getTypeMetadata().getMapperInterfaceAbsoluteFileName()))) {
                VelocityContext velocityContext = new VelocityContext();
                velocityContext.put("metadata", getTypeMetadata());
                // The file is created if missing before it is parsed, so the reader never meets a
                // missing path. When the update is forced, the existing content is read here
                // before Files.write replaces it.
                Path path = createIfAbsent(getTypeMetadata().getMapperInterfaceAbsoluteFileName());
                logger.info("生成 MapperInterface 类型：[{}]", path.toString());
                String customizedMethods = getCustomizedMapperInterfaceMethods(path);
                velocityContext.put("customizedMethods", customizedMethods);
                Template template = getVelocityEngine().getTemplate(templatePath);
                StringWriter stringWriter = new StringWriter();
                template.merge(velocityContext, stringWriter);
                String content = formatLine(stringWriter.toString());
                // Writes the content as one line followed by the platform line separator, encoded
                // as UTF-8, replacing the previous contents.
                Files.write(path, Lists.newArrayList(content));
            } else {
                logger.info("不符合生成条件，忽略 MapperInterface 类型：[{}]", getTypeMetadata().getMapperInterfaceFullName());
            }
        } catch (Exception e) {
            logger.error("render(templatePath='{}') thrown exception", templatePath);
            throw new RuntimeException(e);
        }
    }

    /**
     * 格式化文本内容。
     *
     * @param sourceCode 内容
     * @return 返回格式化后的内容。
     */
    private String formatLine(String sourceCode) {
        try {
            // Null or blank input is returned unchanged.
            if (!StringUtils.isNotBlank(sourceCode)) {
                return sourceCode;
            }
            Matcher matcher = LINE_PATTERN.matcher(sourceCode);
            // For example, three empty lines between two declarations become exactly one empty
            // line, because the whole run is replaced by a CRLF and a LF.
            return matcher.replaceAll("\r\n\n");
        } catch (Exception e) {
            logger.warn("格式化 MapperInterface 代码失败");
        }
        return sourceCode;
    }

    /**
     * 获取 Mapper 接口中自定义的方法。
     *
     * @param mapperInterfaceFile Mapper 接口文件路径
     * @return 返回自定义的方法信息
     */
    private String getCustomizedMapperInterfaceMethods(Path mapperInterfaceFile) {
        // Collects method text in declaration order across all top-level types. Any failure is
        // logged and rethrown, so render stops before the file is overwritten.
        StringBuilder customizedMethods = new StringBuilder();
        try (InputStream inputStream = Files.newInputStream(mapperInterfaceFile)) {
            CompilationUnit compilationUnit = JavaParser.parse(inputStream);
            List<TypeDeclaration> typeDeclarations = compilationUnit.getTypes();
            if (Objects.nonNull(typeDeclarations)) {
                typeDeclarations.forEach(typeDeclaration -> {
                    List<BodyDeclaration> bodyDeclarations = typeDeclaration.getMembers();
                    if (Objects.nonNull(bodyDeclarations)) {
                        bodyDeclarations.forEach(bodyDeclaration -> {
                            if (bodyDeclaration instanceof MethodDeclaration) {
                                MethodDeclaration methodDeclaration = (MethodDeclaration) bodyDeclaration;
                                // Only the name is compared. An overload, or a user method that
                                // reuses a default name such as save, is therefore not carried
                                // over.
                                if (!DEFAULT_MAPPER_STATEMENTS.contains(methodDeclaration.getName())) {
                                    customizedMethods.append(getFormatMethodSign(methodDeclaration));
                                }
                            }
                        });
                    }
                });
            }
        } catch (Exception e) {
            logger.warn("获取 MapperInterface 的自定义接口方法失败");
            throw new RuntimeException(e);
        }

        return customizedMethods.toString();
    }

    /**
     * 获取格式化的方法签名。
     *
     * @param methodDeclaration 方法声明描述
     * @return 返回格式化的方法签名。
     */
    private String getFormatMethodSign(MethodDeclaration methodDeclaration) {
        // Indents the line where the return type starts. For example, an annotation line followed
        // by a line starting List<User> findAll(); gets four spaces before List<User>. A return
        // type that is not preceded by a line break is left as printed.
        String searchString = "\n" + methodDeclaration.getType();
        String replaceString = "\n    " + methodDeclaration.getType();
        return StringUtils.replace(methodDeclaration.toString(), searchString, replaceString);
    }
}
