/*
 * Base for the generators: builds the Velocity engine that loads templates from the class path,
 * the Configuration from the name=value arguments and a JDBC connection from it, reads the tables
 * and views to generate, wraps each in a TypeMetadata and hands the list to doGenerate.
 */
package com.github.melrevia.mybatis.gener;

import com.github.melrevia.mybatis.gener.metadata.JdbcMetadata;
import com.github.melrevia.mybatis.gener.metadata.TableMetadata;
import com.github.melrevia.mybatis.gener.support.Configuration;
import com.github.melrevia.mybatis.gener.support.TypeMetadata;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.app.VelocityEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 抽象代码生成器。
 */
public abstract class AbstractGenerator implements Generator {

    /**
     * Created with getClass(), so log lines carry the name of the concrete generator subclass
     * rather than this base class.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public void run(String[] args) {
        Properties properties = new Properties();
        // Templates are read and output written as UTF-8 whatever the platform default charset is.
        properties.setProperty("input.encoding", StandardCharsets.UTF_8.displayName());
        properties.setProperty("output.encoding", StandardCharsets.UTF_8.displayName());
        properties.setProperty("resource.loader", "class");
        properties.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        VelocityEngine velocityEngine = new VelocityEngine();
        velocityEngine.init(properties);

        Configuration configuration = new Configuration(args);
        try {
            // Loading the driver class by name lets it register with DriverManager before the
            // connection is requested; an unknown name ends in ClassNotFoundException.
            Class.forName(configuration.getJdbcDriver());
            // The connection is closed once doGenerate returns or throws.
            try (Connection connection = DriverManager.getConnection(configuration.getJdbcUrl(), configuration.getJdbcUser(),
                    configuration.getJdbcPassword())) {
                JdbcMetadata metadata = new JdbcMetadata(connection);
                // A blank table list selects every table the metadata reports; otherwise it is
                // split on commas, and StringUtils.split drops empty tokens, so "user,,order"
                // gives two names, though spaces are not trimmed.
                List<TableMetadata> tables = StringUtils.isBlank(configuration.getTableList()) ? metadata.getTables()
                        : metadata.getTables(StringUtils.split(configuration.getTableList(), ","));
                doGenerate(velocityEngine, tables.stream().map(table -> new TypeMetadata(table, configuration))
                        .collect(Collectors.toList()));
            }
        } catch (ClassNotFoundException | SQLException e) {
            // Both checked failures leave as unchecked exceptions with the original as cause, so
            // run needs no throws clause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Receives the initialized engine and one TypeMetadata per selected table, in the order the
     * metadata returned them.
     */
    protected abstract void doGenerate(VelocityEngine velocityEngine, List<TypeMetadata> typeMetadatas);
}
