/*
 * Renders one table's MyBatis mapper XML from mapper.vm while keeping statements a user added to
 * the existing file. The current file is parsed first, and each top-level element whose id is not
 * a generated one is serialized into userDefinedSql, followed by a marker comment. The rendered
 * text is then reparsed, printed in compact form with four-space indentation, stripped of the
 * markers and written over the file. The old file must be read before writeFile replaces it.
 */
package com.github.melrevia.mybatis.gener.mybatis.mysql;

import com.github.melrevia.exception.UncheckedRuntimeException;
import com.github.melrevia.mybatis.gener.Configuration;
import com.github.melrevia.mybatis.gener.Template;
import com.github.melrevia.mybatis.gener.TypeHandler;
import com.github.melrevia.mybatis.gener.metadata.TableMetadata;
import com.github.melrevia.mybatis.gener.mybatis.MetaObject;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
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
 * 用于渲染 Mapper 模板 MySQL 实现
 */
public final class MapperTemplate implements Template {

    /**
     * 控制台日志记录器
     */
    private static final Logger logger = LoggerFactory.getLogger(MapperTemplate.class);

    /**
     * An XML comment, so text containing it still parses; formatMapper deletes every occurrence
     * after formatting.
     */
    private static final String FORMATTER_STRING = "<!-- mapper formatter -->";

    /**
     * Turned off so that the DTD named in the mapper's DOCTYPE is not fetched over the network.
     */
    private static final String LOAD_EXTERNAL_DTD = "http://apache.org/xml/features/nonvalidating/load-external-dtd";

    private static final List<String> QUERY_LIST;
    static {
        // Ids of the statements the template generates; elements with these ids in the old file
        // are dropped because the fresh render replaces them.
        QUERY_LIST = Lists.newArrayList(new String[] { "selectList", "selectPage", "selectCount", "selectByPrimaryKey", "save", "saveBatch",
                                                       "updateByPrimaryKey", "deleteByPrimaryKey" });
    }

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
    public MapperTemplate(VelocityEngine velocityEngine, TableMetadata tableMetadata, TypeHandler typeHandler, Configuration configuration) {
        this.velocityEngine = velocityEngine;
        this.configuration = configuration;
        this.metaObject = new MetaObject(tableMetadata, typeHandler, configuration);
    }

    @Override
    public void render() {
        try {
            // Resolved first because the same file is read for user SQL and then overwritten.
            File file = createIfAbsent(StringUtils.join(new String[] {
                    configuration.getSourcePath(), configuration.getMapperPath(), File.separator, metaObject.getMapperName(), ".xml"
            }));
            logger.info("Generate xmlMapper file [{}]", file.getAbsolutePath());

            VelocityContext velocityContext = new VelocityContext();
            velocityContext.put("metaObject", metaObject);
            velocityContext.put("entityPackage", configuration.getEntityPackage());
            // The repository's full class name, e.g. "com.acme.repo" + "." + "SysUserRepository".
            velocityContext.put("namespace", StringUtils.join(new String[] { configuration.getRepositoryPackage(), ".",
                                                                             metaObject.getRepositoryName() }));
            // Read here, before any write, so elements the user added to the previous file reach
            // the template.
            velocityContext.put("userDefinedSql", getUserDefinedSql(file));

            org.apache.velocity.Template template = velocityEngine.getTemplate("com/github/melrevia/mybatis/gener/mybatis/mysql/mapper.vm");
            StringWriter out = new StringWriter();
            template.merge(velocityContext, out);

            // 格式化内容
            String content = formatMapper(out.toString());
            // 输出文件
            writeFile(content, file);
        } catch (IOException | JDOMException ex) {
            // A malformed existing file also ends here, through getUserDefinedSql, again before
            // writeFile runs.
            throw new UncheckedRuntimeException(ex);
        }
    }

    /**
     * 将打印内容写入文件
     *
     * @param content 打印内容
     * @param file 目标文件
     */
    private void writeFile(String content, File file) {
        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(content);
            writer.flush();
        } catch (IOException ex) {
            throw new UncheckedRuntimeException(ex);
        }
    }

    /**
     * 获取自定义的SQL
     *
     * @param file 文件
     * @return 用户自定义的MyBatis映射SQL
     * @throws IOException IO异常
     * @throws JDOMException 构建XML文档树异常
     */
    private String getUserDefinedSql(File file) throws IOException, JDOMException {
        // Stays empty for a missing or blank file, so the template receives an empty string rather
        // than null.
        StringBuilder content = new StringBuilder();
        if (file.exists()) {
            String fileContent = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
            if (StringUtils.isNotBlank(fileContent)) {
                logger.info("Get user defined sql from file [{}]", file.getName());
                // 标准模板的SQL语句ID列表，用于过滤
                List<String> sqlIds = Lists.newArrayList(QUERY_LIST);
                // 标准模板的SQLMap，用于过滤
                Stream.of(new String[] { "Columns", "Where", "ResultMap" }).map(sqlId -> metaObject.getLowerCamelName() + sqlId).forEach(sqlIds::add);
                // 构建XML文档树，不解析外部实体
                SAXBuilder builder = new SAXBuilder();
                // External entities and the external DTD are turned off, so parsing the existing
                // mapper fetches nothing beyond its own text.
                builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                builder.setFeature(LOAD_EXTERNAL_DTD, false);
                Document doc = builder.build(new StringReader(fileContent));
                // 获取根节点
                Element rootNode = doc.getRootElement();
                // 获取子节点
                List<Element> childElements = rootNode.getChildren();
                XMLOutputter serializer = new XMLOutputter();
                childElements.stream().filter(e -> {
                    Attribute attribute = e.getAttribute("id");
                    // Elements without an id are kept as well; matching is exact and
                    // case-sensitive.
                    return null == attribute || !sqlIds.contains(attribute.getValue());
                }).forEach(e -> {
                    content.append(serializer.outputString(e));
                    // One marker follows each kept element, so N kept elements produce N markers.
                    content.append(FORMATTER_STRING);
                });
            }
        }
        return content.toString();
    }

    /**
     * 格式化 XML 文档，为了去掉多余的空格以及删除格式器String
     *
     * @param input XML文档字符串
     * @return 格式化字符串
     */
    private static String formatMapper(String input) {
        try {
            SAXBuilder builder = new SAXBuilder();
            // With the external DTD load off, the DOCTYPE can stay in the rendered text without
            // being fetched during the parse.
            builder.setFeature(LOAD_EXTERNAL_DTD, false);
            Document doc = builder.build(new StringReader(input));
            // Compact format trims and collapses whitespace in text, and the indent prints nested
            // elements four spaces deeper per level.
            Format format = Format.getCompactFormat();
            format.setIndent("    ");
            XMLOutputter serializer = new XMLOutputter();
            serializer.setFormat(format);
            String output = serializer.outputString(doc);
            // A plain text replace after serialization, so the markers never reach the written
            // file.
            return output.replace(FORMATTER_STRING, "");
        } catch (IOException | JDOMException ex) {
            throw new UncheckedRuntimeException(ex);
        }
    }
}
