/*
 * Supplies the fixtures both generator suites share. It recreates a database with known tables and
 * runs a generator with the standard arguments. It then compiles the Java the generator wrote,
 * loads the classes and mapper XML into a MyBatis Configuration, and calls the generated
 * statements by reflection. Connection settings come from system properties with local defaults.
 * Call order matters: createSchema before generate, generate before load, and load before mapper
 * or entity. Those two look classes up through the context class loader that load installs.
 */
package com.github.melrevia.mybatis.gener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.apache.ibatis.builder.xml.XMLMapperBuilder;
import org.apache.ibatis.datasource.unpooled.UnpooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;

/**
 * Test helper for both generators: a MariaDB database with the tables they read, and the code they
 * wrote compiled and loaded into MyBatis.
 */
public final class GeneratedCode {

    /**
     * Used both for the generator's jdbcDriver argument and for MyBatis' data source, so both
     * reach the database the same way.
     */
    public static final String DRIVER = "com.mysql.cj.jdbc.Driver";
    public static final String USER = System.getProperty("test.jdbc.user", "backend");
    public static final String PASSWORD = System.getProperty("test.jdbc.password", "backend");
    /**
     * Only the part up to and including the last slash is reused; url replaces the name after it.
     */
    private static final String URL = System.getProperty("test.jdbc.url", "jdbc:mysql://localhost:3306/backend");

    private GeneratedCode() {
    }

    public static String url(String database) {
        return URL.substring(0, URL.lastIndexOf('/') + 1) + database;
    }

    /**
     * Creates the database anew with a table with an auto-increment key, one with a two-column
     * key and a mixed-case name, and a view, and another database whose table must never be generated.
     */
    public static void createSchema(String database) throws Exception {
        // Connects through the base URL rather than url(database), since the database may not
        // exist yet; the USE statement then switches to it.
        try (Connection connection = DriverManager.getConnection(URL, USER, PASSWORD);
             Statement statement = connection.createStatement()) {
            // The statements run in order. The drop gives each test an empty database, and the
            // view needs user_order to exist first. other_database is only created if absent and
            // is never dropped, and its table must not show up in any output.
            for (String sql : new String[]{
                    "DROP DATABASE IF EXISTS " + database, "CREATE DATABASE " + database, "USE " + database,
                    "CREATE TABLE user_order (id BIGINT AUTO_INCREMENT PRIMARY KEY COMMENT 'Order id',"
                            + " order_no VARCHAR(32) NOT NULL COMMENT 'Order number', is_paid TINYINT(1) COMMENT 'Paid',"
                            + " amount DECIMAL(10,2) COMMENT 'Amount', order_date DATE COMMENT 'Date', order_time TIME,"
                            + " created_at TIMESTAMP NULL, remark TEXT COMMENT 'Remark') COMMENT 'Orders'",
                    "CREATE TABLE Order_Item (order_id BIGINT, line_no INT, product VARCHAR(64) COMMENT 'Product',"
                            + " PRIMARY KEY (order_id, line_no))",
                    "CREATE VIEW paid_order AS SELECT id, order_no, amount FROM user_order WHERE is_paid = 1",
                    "CREATE DATABASE IF NOT EXISTS other_database",
                    "CREATE TABLE IF NOT EXISTS other_database.stray (id INT PRIMARY KEY)"}) {
                statement.execute(sql);
            }
        }
    }

    /**
     * Runs the generator over the database with the arguments both generators take and the given
     * ones; returns the folder of the demo packages it wrote to.
     */
    public static Path generate(Generator generator, Path root, String database, String... args) {
        // The fixed arguments come first and the caller's follow them. The returned src/demo
        // folder matches the demo paths in entityPath and mapperPath, which the checks resolve
        // below it.
        generator.run(Stream.concat(Stream.of("jdbcDriver=" + DRIVER, "jdbcUrl=" + url(database), "jdbcUser=" + USER,
                "jdbcPassword=" + PASSWORD, "sourcePath=" + root.resolve("src"), "buildPath=" + root.resolve("build"),
                "entityPackage=demo.entity", "entityPath=/demo/entity", "mapperPath=/demo/mapper"), Stream.of(args))
                .toArray(String[]::new));
        return root.resolve("src/demo");
    }

    /**
     * Checks what a run over every table and view wrote, loads it into MyBatis and runs it.
     */
    public static void checkGeneratedCode(Path demo, String database, String mapperPackage) throws Exception {
        // The view gets an entity too, and the snake-case and mixed-case table names both become
        // upper camel case with a DO suffix.
        assertEquals(Arrays.asList("OrderItemDO.java", "PaidOrderDO.java", "UserOrderDO.java"), fileNames(demo.resolve("entity")));
        String entity = read(demo.resolve("entity/UserOrderDO.java"));
        assertTrue(entity.contains("private static final long serialVersionUID = "));
        assertFalse(entity.contains("serialVersionUID = -1L"));
        try (SqlSession session = load(demo, database)) {
            exerciseStatements(session, mapperPackage, "Mapper");
        }
    }

    /**
     * Adds a method to Order_Item's mapper interface and its select to the mapper XML, as a user
     * would; returns the edited interface.
     */
    public static String addUserMethod(Path demo, String interfaceFile) throws Exception {
        Path mapperInterface = demo.resolve(interfaceFile);
        Path mapperXml = demo.resolve("mapper/OrderItemMapper.xml");
        String source = read(mapperInterface);
        // Cuts at the last closing brace so the new method lands inside the interface body. This
        // relies on the generated interface importing List and Param; otherwise load fails to
        // compile it.
        String edited = source.substring(0, source.lastIndexOf('}'))
                + "    List<OrderItemDO> selectByProduct(@Param(\"product\") String product);\n}\n";
        write(mapperInterface, edited);
        // Appends the select just before the closing mapper tag. The orderItemResultMap id must
        // match the one the generator wrote, or MyBatis cannot resolve it.
        write(mapperXml, read(mapperXml).replace("</mapper>", "<select id=\"selectByProduct\" "
                + "resultMap=\"orderItemResultMap\">SELECT * FROM Order_Item WHERE product = #{product}</select></mapper>"));
        return edited;
    }

    /**
     * Calls the method that addUserMethod added, through MyBatis.
     */
    public static void callUserMethod(Path demo, String database, String interfaceName) throws Exception {
        assertTrue(read(demo.resolve("mapper/OrderItemMapper.xml")).contains("selectByProduct"));
        try (SqlSession session = load(demo, database)) {
            Object items = mapper(session, interfaceName);
            // The database is recreated before each test, so this is the only row with product cap
            // and the select must return exactly one row.
            call(items, "save", entity(session, "demo.entity.OrderItemDO", "orderId", 9L, "lineNo", 1, "product", "cap"));
            assertEquals(1, ((List<?>) call(items, "selectByProduct", "cap")).size());
        }
    }

    /**
     * Runs with tableList naming one table and one view, and expects only their two entities. It
     * then passes an argument with no equals sign and expects an IllegalArgumentException whose
     * message names the argument in brackets.
     */
    public static void checkTableListAndMalformedArgument(Generator generator, Path root, String database, String... args)
            throws Exception {
        String[] listed = Arrays.copyOf(args, args.length + 1);
        listed[args.length] = "tableList=user_order,paid_order";
        Path demo = generate(generator, root, database, listed);
        assertEquals(Arrays.asList("PaidOrderDO.java", "UserOrderDO.java"), fileNames(demo.resolve("entity")));
        try {
            generator.run(new String[]{"jdbcUrl"});
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("[jdbcUrl]"));
        }
    }

    /**
     * The names are sorted, so checks can compare them to a fixed list whatever order the file
     * system uses.
     */
    public static List<String> fileNames(Path folder) throws Exception {
        try (Stream<Path> files = Files.list(folder)) {
            return files.map(file -> file.getFileName().toString()).sorted().collect(Collectors.toList());
        }
    }

    /**
     * Compiles every Java source below the folder, loads the classes and every mapper XML into
     * MyBatis over the database, and opens an auto-commit session.
     */
    public static SqlSession load(Path sourcePath, String database) throws Exception {
        List<String> sources;
        // Walks the whole tree, so entities and mappers in every subfolder are compiled together
        // in one javac call.
        try (Stream<Path> files = Files.walk(sourcePath)) {
            sources = files.map(Path::toString).filter(name -> name.endsWith(".java")).collect(Collectors.toList());
        }
        Path classes = Files.createTempDirectory("generated-classes");
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        List<String> arguments = Stream.concat(Stream.of("-d", classes.toString(), "-cp", System.getProperty("java.class.path")),
                sources.stream()).collect(Collectors.toList());
        // javac returns 0 on success; with null streams its errors go to standard error.
        assertEquals(0, compiler.run(null, null, null, arguments.toArray(new String[0])));
        ClassLoader loader = new URLClassLoader(new URL[]{classes.toUri().toURL()}, GeneratedCode.class.getClassLoader());
        // mapper, entity and MyBatis resolve generated classes by name through this loader. It
        // stays set on the thread after load returns.
        Thread.currentThread().setContextClassLoader(loader);

        Configuration configuration = new Configuration(new Environment("test", new JdbcTransactionFactory(),
                new UnpooledDataSource(DRIVER, url(database), USER, PASSWORD)));
        try (Stream<Path> files = Files.walk(sourcePath)) {
            for (Path xml : files.filter(file -> file.toString().endsWith(".xml")).collect(Collectors.toList())) {
                try (InputStream in = Files.newInputStream(xml)) {
                    // Every XML is parsed into the same Configuration, with its file path as the
                    // resource name.
                    new XMLMapperBuilder(in, configuration, xml.toString(), configuration.getSqlFragments()).parse();
                }
            }
        }
        // openSession(true) turns on auto-commit, so no commit call is needed.
        return new SqlSessionFactoryBuilder().build(configuration).openSession(true);
    }

    public static Object mapper(SqlSession session, String interfaceName) throws Exception {
        // Calling this before load installs its class loader fails with ClassNotFoundException.
        return session.getMapper(Class.forName(interfaceName, true, Thread.currentThread().getContextClassLoader()));
    }

    /**
     * Takes the first public method with this name and argument count that getMethods returns, in
     * no fixed order. Overloads with the same count are not told apart, and Method.invoke rejects
     * arguments of the wrong type. For example, selectByPrimaryKey with 7L and 2 reaches the
     * two-parameter key method.
     */
    public static Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * A new entity of the generated class, with the given property name and value pairs.
     */
    public static Object entity(SqlSession session, String className, Object... properties) throws Exception {
        Object entity = Class.forName(className, true, Thread.currentThread().getContextClassLoader()).newInstance();
        MetaObject metaObject = session.getConfiguration().newMetaObject(entity);
        // Properties come as name and value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on properties[i + 1].
        for (int i = 0; i < properties.length; i += 2) {
            Object value = properties[i + 1];
            // A BigDecimal becomes a double when the setter takes another type, so the same test
            // data fits either mapping of DECIMAL; 12.50 becomes 12.5.
            if (value instanceof BigDecimal && !metaObject.getSetterType((String) properties[i]).equals(BigDecimal.class)) {
                value = ((BigDecimal) value).doubleValue();
            }
            metaObject.setValue((String) properties[i], value);
        }
        return entity;
    }

    public static Object get(SqlSession session, Object entity, String property) {
        return session.getConfiguration().newMetaObject(entity).getValue(property);
    }

    /**
     * Runs every generated statement of the three mappers in the package and checks the rows.
     */
    public static void exerciseStatements(SqlSession session, String mapperPackage, String suffix) throws Exception {
        // demo.mapper plus UserOrder plus Mapper gives demo.mapper.UserOrderMapper.
        Object orders = mapper(session, mapperPackage + ".UserOrder" + suffix);
        String order = "demo.entity.UserOrderDO";
        Object first = entity(session, order, "orderNo", "A1", "paid", true, "amount", new BigDecimal("12.50"),
                "orderDate", java.sql.Date.valueOf("2026-12-01"), "orderTime", Time.valueOf("10:20:30"),
                "createdAt", Timestamp.valueOf("2026-12-01 10:20:30"), "remark", "first");
        assertEquals(1, call(orders, "save", first));
        Long id = (Long) get(session, first, "id");
        assertNotNull("save sets the auto-increment key", id);
        assertEquals(2, call(orders, "saveBatch", Arrays.asList(entity(session, order, "orderNo", "A2", "paid", false),
                entity(session, order, "orderNo", "A3", "paid", true))));

        // With every property null, this filter matches all rows, so the count is the three saved
        // orders.
        Object empty = entity(session, order);
        assertEquals(3L, call(orders, "selectCount", empty));
        assertEquals(2, ((List<?>) call(orders, "selectList", entity(session, order, "paid", true))).size());
        // RowBounds(1, 1) skips one row and keeps one. The check expects A2 only if rows come back
        // in insertion order.
        List<?> page = (List<?>) call(orders, "selectPage", empty, new RowBounds(1, 1));
        assertEquals("A2", get(session, page.get(0), "orderNo"));

        Object found = call(orders, "selectByPrimaryKey", id);
        assertEquals("first", get(session, found, "remark"));
        assertEquals(Boolean.TRUE, get(session, found, "paid"));
        // Comparing through the string form and compareTo passes whether the property is a
        // BigDecimal or a double, and ignores the scale difference between 12.50 and 12.5.
        assertEquals(0, new BigDecimal("12.5").compareTo(new BigDecimal(String.valueOf(get(session, found, "amount")))));
        assertEquals(java.sql.Date.valueOf("2026-12-01"), get(session, found, "orderDate"));
        assertEquals(Timestamp.valueOf("2026-12-01 10:20:30"), get(session, found, "createdAt"));
        session.getConfiguration().newMetaObject(found).setValue("orderNo", "B1");
        assertEquals(1, call(orders, "updateByPrimaryKey", found));
        assertEquals("B1", get(session, call(orders, "selectByPrimaryKey", id), "orderNo"));

        Object paid = mapper(session, mapperPackage + ".PaidOrder" + suffix);
        // The view holds the paid rows A1, now B1, and A3, so the count is 2.
        assertEquals(2L, call(paid, "selectCount", entity(session, "demo.entity.PaidOrderDO")));
        assertEquals("B1", get(session, ((List<?>) call(paid, "selectList", entity(session, "demo.entity.PaidOrderDO",
                "id", id))).get(0), "orderNo"));

        assertEquals(1, call(orders, "deleteByPrimaryKey", id));
        assertNull(call(orders, "selectByPrimaryKey", id));
        assertEquals(2L, call(orders, "selectCount", empty));

        Object items = mapper(session, mapperPackage + ".OrderItem" + suffix);
        String item = "demo.entity.OrderItemDO";
        // Order_Item has no auto-increment key, so the caller sets both key parts; the two rows
        // share orderId 7 and differ in lineNo.
        assertEquals(1, call(items, "save", entity(session, item, "orderId", 7L, "lineNo", 1, "product", "pen")));
        assertEquals(1, call(items, "save", entity(session, item, "orderId", 7L, "lineNo", 2, "product", "ink")));
        assertEquals(1, call(items, "updateByPrimaryKey", entity(session, item, "orderId", 7L, "lineNo", 2, "product", "nib")));
        // Order_Item's key methods take the two key parts as separate arguments, orderId first and
        // then lineNo.
        assertEquals("nib", get(session, call(items, "selectByPrimaryKey", 7L, 2), "product"));
        assertEquals(1, call(items, "deleteByPrimaryKey", 7L, 1));
        assertTrue(((List<?>) call(items, "selectList", entity(session, item, "orderId", 7L, "lineNo", 1))).isEmpty());
    }

    /**
     * Both helpers use UTF-8 whatever the platform default is; write creates the file or replaces
     * its content.
     */
    public static String read(Path file) throws Exception {
        return new String(Files.readAllBytes(file), "UTF-8");
    }

    public static void write(Path file, String content) throws Exception {
        Files.write(file, content.getBytes("UTF-8"));
    }

}
