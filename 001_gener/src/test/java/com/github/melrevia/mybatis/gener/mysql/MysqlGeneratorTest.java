/*
 * Runs the shared generator checks against the gener001_test database with mapper interfaces in
 * demo.mapper, and checks how a later run treats a mapper interface the user edited. Without
 * mapperInterfaceForcedUpdate the edited file stays exactly as it was. With it, the generated
 * methods are restored and the user's added method survives and still runs through MyBatis. An
 * interface holding a default method makes the forced run throw and leaves the file unchanged.
 */
package com.github.melrevia.mybatis.gener.mysql;

import static com.github.melrevia.mybatis.gener.GeneratedCode.read;
import static com.github.melrevia.mybatis.gener.GeneratedCode.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.github.melrevia.mybatis.gener.AbstractGeneratorTest;
import com.github.melrevia.mybatis.gener.GeneratedCode;

import java.nio.file.Path;

import org.junit.Test;

public class MysqlGeneratorTest extends AbstractGeneratorTest {

    public MysqlGeneratorTest() {
        super("gener001_test", new MysqlGenerator(), "demo.mapper",
                "mapperInterfacePackage=demo.mapper", "mapperInterfacePath=/demo/mapper");
    }

    @Test
    public void keepsWhatTheUserAddedAndForcesTheInterfaceOnlyWhenAsked() throws Exception {
        Path demo = run("tableList=Order_Item");
        String edited = GeneratedCode.addUserMethod(demo, "mapper/OrderItemMapper.java");
        Path mapperInterface = demo.resolve("mapper/OrderItemMapper.java");

        run("tableList=Order_Item");
        assertEquals("without a forced update the interface is not touched", edited, read(mapperInterface));

        // Changing selectCount's return type to int shows that a forced update rewrites generated
        // methods, not only adds missing ones.
        write(mapperInterface, edited.replace("long selectCount", "int selectCount"));
        run("tableList=Order_Item", "mapperInterfaceForcedUpdate=true");
        String regenerated = read(mapperInterface);
        assertTrue(regenerated.contains("long selectCount"));
        assertTrue(regenerated.contains("selectByProduct"));
        GeneratedCode.callUserMethod(demo, database, "demo.mapper.OrderItemMapper");

        String unreadable = regenerated.replace("long selectCount", "default long total() { return 0; }\n    long selectCount");
        write(mapperInterface, unreadable);
        try {
            run("tableList=Order_Item", "mapperInterfaceForcedUpdate=true");
            fail();
        } catch (RuntimeException e) {
            assertEquals("an interface the parser cannot read is left as it is", unreadable, read(mapperInterface));
        }
    }
}
