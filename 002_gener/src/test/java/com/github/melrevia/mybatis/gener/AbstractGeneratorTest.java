/*
 * Each subclass passes a database name, a generator, a mapper package and fixed arguments. Before
 * every test the database is recreated. run appends per-test arguments to the fixed ones and
 * generates into the temporary folder. The shared tests check the full output through MyBatis, the
 * tableList filter, and the rejection of a malformed argument.
 */
package com.github.melrevia.mybatis.gener;

import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The checks both generators share, each over a database of its own and a new output folder.
 */
public abstract class AbstractGeneratorTest {

    /**
     * Each test method gets a new root that JUnit deletes afterwards; repeated run calls within
     * one test share it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected final String database;

    private final Generator generator;

    private final String mapperPackage;

    private final String[] args;

    protected AbstractGeneratorTest(String database, Generator generator, String mapperPackage, String... args) {
        this.database = database;
        this.generator = generator;
        this.mapperPackage = mapperPackage;
        this.args = args;
    }

    @Before
    public void createSchema() throws Exception {
        GeneratedCode.createSchema(database);
    }

    protected Path run(String... more) {
        return GeneratedCode.generate(generator, folder.getRoot().toPath(), database,
                Stream.concat(Stream.of(args), Stream.of(more)).toArray(String[]::new));
    }

    @Test
    public void generatedCodeRunsInMyBatis() throws Exception {
        GeneratedCode.checkGeneratedCode(run(), database, mapperPackage);
    }

    @Test
    public void generatesTheListedTablesAndRefusesAMalformedArgument() throws Exception {
        GeneratedCode.checkTableListAndMalformedArgument(generator, folder.getRoot().toPath(), database, args);
    }
}
