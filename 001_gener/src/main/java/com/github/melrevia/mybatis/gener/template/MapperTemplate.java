/*
 * Rewrites the MyBatis mapper XML on every run while keeping user-written statements. The current
 * file is parsed first. Root children that are not generated are serialized with a marker comment
 * after each, and that text is handed to the template. The merged result is reparsed, printed with
 * a four-space indent and stripped of the markers before it overwrites the file. All parsing uses
 * a builder with external entities and external DTD loading turned off.
 */
package com.github.melrevia.mybatis.gener.template;

import com.github.melrevia.mybatis.gener.support.TypeMetadata;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mapper 配置文件模板。
 */
public final class MapperTemplate extends AbstractTemplate {
    private static final Logger logger = LoggerFactory.getLogger(MapperTemplate.class);

    /**
     * Marker placed after each kept element. As an XML comment it survives the reparse in
     * formatMapper, and it is then removed from the printed text.
     */
    private static final String FORMATTER_STRING = "<!-- mapper formatter -->";

    public MapperTemplate(VelocityEngine velocityEngine, TypeMetadata typeMetadata) {
        super(velocityEngine, typeMetadata);
    }

    @Override
    public void render(String templatePath) {
        try {
            VelocityContext velocityContext = new VelocityContext();
            velocityContext.put("metadata", getTypeMetadata());
            // Because the file is created first, a new mapper is an empty file, which
            // getCustomizedSqlStatements skips through its blank check.
            Path path = createIfAbsent(getTypeMetadata().getMapperAbsoluteFileName());
            velocityContext.put("customizedSqlStatements", getCustomizedSqlStatements(path));
            logger.info("生成 Mapper XML 映射文件：[{}]", path.toString());
            Template template = getVelocityEngine().getTemplate(templatePath);
            StringWriter stringWriter = new StringWriter();
            template.merge(velocityContext, stringWriter);
            String content = formatMapper(stringWriter.toString());
            Files.write(path, Lists.newArrayList(content));
        } catch (Exception e) {
            logger.error("render(templatePath='{}') thrown exception", templatePath);
            throw new RuntimeException(e);
        }
    }

    /**
     * 获取 Mapper 文件中用户自定义的 SQL 语句。
     *
     * @param mapperFile 映射文件路径
     * @return 返回自定义的 SQL 语句字符串
     */
    private String getCustomizedSqlStatements(Path mapperFile) throws IOException, JDOMException {
        StringBuilder content = new StringBuilder();
        if (Files.exists(mapperFile)) {
            String xmlContent = new String(Files.readAllBytes(mapperFile), StandardCharsets.UTF_8);
            if (StringUtils.isNotBlank(xmlContent)) {
                logger.info("获取用户自定义的 SQL 语句：[{}]",mapperFile.getFileName().toString());
                List<String> sqlIds = Lists.newArrayList(DEFAULT_MAPPER_STATEMENTS);
                // Also excludes the generated helper ids built from the entity name. For the name
                // user, these are userColumns, userWhere and userResultMap.
                Stream.of("Columns", "Where", "ResultMap").map(sqlId -> getTypeMetadata()
                        .getEntityLowerCamelName() + sqlId).forEach(sqlIds::add);
                Document doc = createSaxBuilder().build(new StringReader(xmlContent));

                Element rootNode = doc.getRootElement();
                List<Element> childElements = rootNode.getChildren();
                XMLOutputter serializer = new XMLOutputter();
                // Only direct child elements of the root are checked. An element with no id
                // attribute is always kept, and one whose id matches a generated name is dropped.
                childElements.stream().filter((e) -> {
                    Attribute attribute = e.getAttribute("id");
                    return Objects.isNull(attribute) || !sqlIds.contains(attribute.getValue());
                }).forEach((e) -> {
                    content.append(serializer.outputString(e));
                    content.append(FORMATTER_STRING);
                });
            }
        }

        return content.toString();
    }

    private static String formatMapper(String input) {
        try {
            Document doc = createSaxBuilder().build(new StringReader(input));
            // Compact format trims and normalizes text whitespace, so the line layout comes from
            // the four-space indent set here.
            Format format = Format.getCompactFormat();
            format.setIndent("    ");
            XMLOutputter serializer = new XMLOutputter();
            serializer.setFormat(format);
            String output = serializer.outputString(doc);
            // This is a plain string replacement, so only the exact marker text is removed and
            // other comments in the mapper are kept.
            return output.replace(FORMATTER_STRING, "");
        } catch (Exception e) {
            logger.error("formatMapper(input='{}') thrown exception", input);
            // A parse failure aborts rendering here, unlike formatLine in the interface generator,
            // so the mapper file is not rewritten.
            throw new RuntimeException(e);
        }
    }

    /**
     * 创建不解析外部实体和外部 DTD 的 SAXBuilder。
     */
    private static SAXBuilder createSaxBuilder() {
        SAXBuilder builder = new SAXBuilder();
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return builder;
    }
}
