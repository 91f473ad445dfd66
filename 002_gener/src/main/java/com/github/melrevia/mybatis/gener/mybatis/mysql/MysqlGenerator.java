/*
 * Command-line entry point that generates MyBatis code from a MySQL database. It configures a
 * classpath-based Velocity engine, builds the Configuration from the arguments and opens one JDBC
 * connection. For each selected table it renders the entity, the repository and the mapper XML in
 * that order, with every template sharing the engine, the type handler and the configuration. The
 * connection stays open for the whole loop and is closed by try-with-resources when the loop ends
 * or fails.
 */
package com.github.melrevia.mybatis.gener.mybatis.mysql;

import com.github.melrevia.exception.UncheckedRuntimeException;
import com.github.melrevia.mybatis.gener.Configuration;
import com.github.melrevia.mybatis.gener.Generator;
import com.github.melrevia.mybatis.gener.TypeHandler;
import com.github.melrevia.mybatis.gener.metadata.Metadata;
import com.github.melrevia.mybatis.gener.metadata.TableMetadata;
import com.github.melrevia.mybatis.gener.metadata.mysql.MysqlMetadata;
import com.github.melrevia.mybatis.gener.mybatis.EntityTemplate;
import com.github.melrevia.mybatis.gener.mybatis.RepositoryTemplate;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.app.VelocityEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 代码生成器 MySQL 实现
 */
public final class MysqlGenerator implements Generator {

    /**
     * 控制台日志记录器
     */
    private static final Logger logger = LoggerFactory.getLogger(MysqlGenerator.class);

    @Override
    public void run(String[] args) {
        // Velocity 模板引擎
        Properties properties = new Properties();
        properties.setProperty("input.encoding", StandardCharsets.UTF_8.displayName());
        properties.setProperty("output.encoding", StandardCharsets.UTF_8.displayName());
        // The classpath loader lets templates be named by paths such as
        // "com/github/melrevia/mybatis/gener/mybatis/entity.vm" resolved from the classpath.
        properties.setProperty("resource.loader", "class");
        properties.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        VelocityEngine velocityEngine = new VelocityEngine();
        velocityEngine.init(properties);
        // 配置对象
        Configuration configuration = new Configuration(args);
        // 获取数据库连接
        try {
            // Loads the driver class by name before connecting; a missing class raises
            // ClassNotFoundException, which is wrapped below.
            Class.forName(configuration.getJdbcDriver());
            try (Connection connection = DriverManager.getConnection(configuration.getJdbcUrl(), configuration.getJdbcUser(),
                                                                     configuration.getJdbcPassword())) {
                Metadata metadata = new MysqlMetadata(connection);
                TypeHandler typeHandler = new MysqlTypeHandler();
                // Each table gets new template objects, each building its own MetaObject; an
                // unchecked exception from any render stops the loop at that table.
                Consumer<TableMetadata> tableMetadataConsumer = tableMetadata -> {
                    logger.info("--------------------------- Generate table or view: {} -------------------------", tableMetadata.getName());

                    EntityTemplate entityTemplate = new EntityTemplate(velocityEngine, tableMetadata, typeHandler, configuration);
                    entityTemplate.render();

                    RepositoryTemplate repositoryTemplate = new RepositoryTemplate(velocityEngine, tableMetadata, typeHandler, configuration);
                    repositoryTemplate.render();

                    MapperTemplate mapperTemplate = new MapperTemplate(velocityEngine, tableMetadata, typeHandler, configuration);
                    mapperTemplate.render();

                    logger.info("--------------------------- Generate done -------------------------");
                };
                // A blank table list, null included, means every table the metadata returns.
                if (StringUtils.isBlank(configuration.getTableList())) {
                    // 生成数据库的 table/view
                    metadata.getTableMetadatas().forEach(tableMetadataConsumer);
                } else {
                    // 生成指定 table 或者 view
                    String[] split = StringUtils.split(configuration.getTableList(), ",");
                    metadata.getTableMetadatas(split).forEach(tableMetadataConsumer);
                }
            }
        } catch (ClassNotFoundException | SQLException ex) {
            // Only driver and connection failures are wrapped here; template errors are already
            // unchecked.
            throw new UncheckedRuntimeException(ex);
        }
    }

    public static void main(String[] args) {
        MysqlGenerator mysqlGenerator = new MysqlGenerator();
        // The arguments pass straight to Configuration inside run.
        mysqlGenerator.run(args);
    }
}
