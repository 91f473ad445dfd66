/*
 * Builds the generator's settings from command-line arguments of the form name=value. The
 * constructor splits each argument at its first equals sign, trims both halves, logs them with the
 * password masked, and passes the pair to BeanUtils, which finds the JavaBean setter with that
 * property name and converts the text to the setter's type. Fields that no argument names keep
 * their initial values, so only the three suffixes and the coverRepository flag have defaults and
 * every other setting stays null until supplied.
 */
package com.github.melrevia.mybatis.gener;

import com.github.melrevia.exception.UncheckedRuntimeException;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Configuration {
    private static final Logger logger = LoggerFactory.getLogger(Configuration.class);

    private static final String INVALID_ENTRY_MESSAGE = "Chunk [%s] is not a valid argument";

    private static final String DEFAULT_ENTITY_SUFFIX = "DO";

    private static final String DEFAULT_MAPPER_SUFFIX = "Mapper";

    /**
     * Caps the split at two pieces so a value may itself contain an equals sign:
     * "jdbcUrl=jdbc:x?a=b" gives the name "jdbcUrl" and the value "jdbc:x?a=b".
     */
    private static final int SPLIT_MAX_COUNT = 2;

    private String buildPath;
    private String sourcePath;

    private String jdbcDriver;
    private String jdbcUrl;
    private String jdbcUser;
    private String jdbcPassword;

    private String entityPackage;
    private String entityPath;
    private String entitySuffix = DEFAULT_ENTITY_SUFFIX;

    private String repositoryPackage;
    private String repositoryPath;
    private String repositorySuffix = DEFAULT_MAPPER_SUFFIX;

    private String mapperPath;
    private String mapperSuffix = DEFAULT_MAPPER_SUFFIX;

    private String tableList;

    /**
     * Starts true, so it is turned off only by an explicit argument such as coverRepository=false.
     */
    private boolean coverRepository = true;


    /**
     * Arguments are applied in order, so a name given twice keeps its last value. A malformed
     * chunk throws IllegalArgumentException naming that chunk, and reflection failures are
     * rethrown unchecked.
     */
    public Configuration(String[] args) {
        try {
            for (String arg : args) {
                // StringUtils.split drops empty tokens, so "name=" and "=value" each yield a
                // single piece and fail the length check, while "name=  " yields two pieces and
                // passes.
                String[] results = StringUtils.split(arg, "=", SPLIT_MAX_COUNT);
                Preconditions.checkArgument(results.length == SPLIT_MAX_COUNT, INVALID_ENTRY_MESSAGE, arg);
                Iterator<String> entryFields = Lists.newArrayList(results).iterator();
                Preconditions.checkArgument(entryFields.hasNext(), INVALID_ENTRY_MESSAGE, arg);
                String name = StringUtils.trim(entryFields.next());
                Preconditions.checkArgument(entryFields.hasNext(), INVALID_ENTRY_MESSAGE, arg);
                // Trimming means " jdbcUser = root " sets jdbcUser to "root", and the earlier
                // "name=  " case sets an empty string.
                String value = StringUtils.trim(entryFields.next());
                // Keep the database password out of the log
                logger.info("Configuration arg name [{}] value [{}]", name,
                        "jdbcPassword".equals(name) ? "******" : value);
                // The name must match a setter on this class, so renaming a setter also renames
                // its argument; for coverRepository, BeanUtils converts the text to a boolean.
                BeanUtils.setProperty(this, name, value);
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            // Wraps the checked reflection exceptions so callers of the constructor need not
            // declare them.
            throw new UncheckedRuntimeException(e);
        }
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public String getEntitySuffix() {
        return entitySuffix;
    }

    public void setEntitySuffix(String entitySuffix) {
        this.entitySuffix = entitySuffix;
    }

    public String getBuildPath() {
        return buildPath;
    }

    public void setBuildPath(String buildPath) {
        this.buildPath = buildPath;
    }

    public String getJdbcDriver() {
        return jdbcDriver;
    }

    public void setJdbcDriver(String jdbcDriver) {
        this.jdbcDriver = jdbcDriver;
    }

    public String getJdbcUrl() {
        return jdbcUrl;
    }

    public void setJdbcUrl(String jdbcUrl) {
        this.jdbcUrl = jdbcUrl;
    }

    public String getJdbcUser() {
        return jdbcUser;
    }

    public void setJdbcUser(String jdbcUser) {
        this.jdbcUser = jdbcUser;
    }

    public String getJdbcPassword() {
        return jdbcPassword;
    }

    public void setJdbcPassword(String jdbcPassword) {
        this.jdbcPassword = jdbcPassword;
    }

    public String getEntityPackage() {
        return entityPackage;
    }

    public void setEntityPackage(String entityPackage) {
        this.entityPackage = entityPackage;
    }

    public String getEntityPath() {
        return entityPath;
    }

    public void setEntityPath(String entityPath) {
        this.entityPath = entityPath;
    }

    public String getRepositoryPackage() {
        return repositoryPackage;
    }

    public void setRepositoryPackage(String repositoryPackage) {
        this.repositoryPackage = repositoryPackage;
    }

    public String getRepositoryPath() {
        return repositoryPath;
    }

    public void setRepositoryPath(String repositoryPath) {
        this.repositoryPath = repositoryPath;
    }

    public String getRepositorySuffix() {
        return repositorySuffix;
    }

    public void setRepositorySuffix(String repositorySuffix) {
        this.repositorySuffix = repositorySuffix;
    }

    public String getMapperPath() {
        return mapperPath;
    }

    public void setMapperPath(String mapperPath) {
        this.mapperPath = mapperPath;
    }

    public String getMapperSuffix() {
        return mapperSuffix;
    }

    public void setMapperSuffix(String mapperSuffix) {
        this.mapperSuffix = mapperSuffix;
    }

    public String getTableList() {
        return tableList;
    }

    public void setTableList(String tableList) {
        this.tableList = tableList;
    }

    public boolean isCoverRepository() {
        return coverRepository;
    }

    public void setCoverRepository(boolean coverRepository) {
        this.coverRepository = coverRepository;
    }
}
