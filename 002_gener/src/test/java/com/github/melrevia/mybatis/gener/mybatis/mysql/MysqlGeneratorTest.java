/*
 * Runs the shared checks with mappers named as repositories in demo.repository, then tests
 * coverRepository. With it false, a second run keeps an interface the user edited, and the added
 * method still runs. Without the argument, the next run writes the generated source back.
 */
package com.github.melrevia.mybatis.gener.mybatis.mysql;

import static com.github.melrevia.mybatis.gener.GeneratedCode.read;
import static org.junit.Assert.assertEquals;

import com.github.melrevia.mybatis.gener.AbstractGeneratorTest;
import com.github.melrevia.mybatis.gener.GeneratedCode;

import java.nio.file.Path;

import org.junit.Test;

public class MysqlGeneratorTest extends AbstractGeneratorTest {

    public MysqlGeneratorTest() {
        super("gener002_test", new MysqlGenerator(), "demo.repository",
                "repositoryPackage=demo.repository", "repositoryPath=/demo/repository");
    }

    @Test
    public void keepsTheUserSqlAndARepositoryWhenNotCovered() throws Exception {
        Path demo = run("tableList=Order_Item");
        Path repository = demo.resolve("repository/OrderItemMapper.java");
        String source = read(repository);
        String edited = GeneratedCode.addUserMethod(demo, "repository/OrderItemMapper.java");

        // Only the interface is compared here; callUserMethod then shows that the added select in
        // the XML survived too.
        run("tableList=Order_Item", "coverRepository=false");
        assertEquals(edited, read(repository));
        GeneratedCode.callUserMethod(demo, database, "demo.repository.OrderItemMapper");

        run("tableList=Order_Item");
        assertEquals("by default the repository is rewritten", source, read(repository));
    }
}
