/*
 * Prepares the MariaDB test database and gives the tests two ways in: reset recreates plugin_test
 * with an empty user_order table, sqlSessionFactory builds MyBatis from mybatis-config.xml pointed
 * at it, and column reads a stored value with plain JDBC, past any interceptor or mapper proxy.
 * Call reset first, since it creates the database that URL names.
 */
package com.github.melrevia.mybatis.plugin;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.apache.ibatis.io.Resources;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;

/**
 * Test helper: the MariaDB database plugin_test with an empty user_order table, and MyBatis over
 * it from mybatis-config.xml, with the interceptors registered there.
 */
public final class PluginDatabase {

    private static final String BASE_URL = System.getProperty("test.jdbc.url", "jdbc:mysql://localhost:3306/backend");
    /**
     * Keeps everything up to and including the last '/' of the base URL and appends plugin_test,
     * so a base ending in /backend becomes one ending in /plugin_test.
     */
    public static final String URL = BASE_URL.substring(0, BASE_URL.lastIndexOf('/') + 1) + "plugin_test";
    public static final String USER = System.getProperty("test.jdbc.user", "backend");
    public static final String PASSWORD = System.getProperty("test.jdbc.password", "backend");

    private PluginDatabase() {
    }

    public static void reset() throws Exception {
        // Connects to the base database because plugin_test may not exist yet, which is also why
        // the table names below are qualified.
        try (Connection connection = DriverManager.getConnection(BASE_URL, USER, PASSWORD);
             Statement statement = connection.createStatement()) {
            statement.execute("CREATE DATABASE IF NOT EXISTS plugin_test");
            // Dropping rather than deleting restarts AUTO_INCREMENT, so rows saved afterwards get
            // ids 1, 2, 3 and so on.
            statement.execute("DROP TABLE IF EXISTS plugin_test.user_order");
            statement.execute("CREATE TABLE plugin_test.user_order (id BIGINT AUTO_INCREMENT PRIMARY KEY,"
                    + " name VARCHAR(255), quantity INT, phone VARCHAR(255))");
        }
    }

    public static SqlSessionFactory sqlSessionFactory() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("url", URL);
        properties.setProperty("username", USER);
        properties.setProperty("password", PASSWORD);
        try (InputStream config = Resources.getResourceAsStream("mybatis-config.xml")) {
            return new SqlSessionFactoryBuilder().build(config, properties);
        }
    }

    /**
     * A column of a row, read with plain JDBC.
     */
    public static String column(String column, long id) throws Exception {
        try (Connection connection = DriverManager.getConnection(URL, USER, PASSWORD);
             PreparedStatement statement = connection.prepareStatement("SELECT " + column + " FROM user_order WHERE id = ?")) {
            statement.setLong(1, id);
            try (ResultSet resultSet = statement.executeQuery()) {
                // With no row for the id, next returns false and getString then throws an
                // SQLException.
                resultSet.next();
                return resultSet.getString(1);
            }
        }
    }
}
