/*
 * Holds the generator's settings, filled from command-line arguments of the form name=value. The
 * constructor splits each argument, trims both halves and logs them with the password masked. It
 * then writes the value into the property of the same name through BeanUtils, which calls the
 * matching setter and converts the text to the property's type. The suffix fields start with
 * defaults, so those arguments only have to be given to change them.
 */
package com.github.melrevia.mybatis.gener.support;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 配置信息
 */
@SuppressWarnings("unused")
public final class Configuration {

    private static final Logger logger = LoggerFactory.getLogger(Configuration.class);

    private static final String INVALID_ENTRY_MESSAGE = "参数 [%s] 格式错误！";

    /**
     * Default entity suffix: a table named user_order gives the entity name UserOrderDO unless
     * entitySuffix is set.
     */
    private static final String DEFAULT_ENTITY_SUFFIX = "DO";

    /**
     * Shared default for both the mapper interface suffix and the mapper XML suffix.
     */
    private static final String DEFAULT_MAPPER_SUFFIX = "Mapper";

    /**
     * At most two parts, so only the first = separates name from value, and any later = stays in
     * the value.
     */
    private static final int SPLIT_MAX_COUNT = 2;

    /**
     * 源代码路径
     */
    private String sourcePath;

    /**
     * Handed to the templates through TypeMetadata.getEntityBuildPath.
     */
    private String buildPath;

    private String jdbcDriver;

    private String jdbcUrl;

    private String jdbcUser;

    private String jdbcPassword;

    private String entityPackage;

    private String entityPath;

    private String entitySuffix = DEFAULT_ENTITY_SUFFIX;

    private String mapperInterfacePackage;

    private String mapperInterfacePath;

    private String mapperInterfaceSuffix = DEFAULT_MAPPER_SUFFIX;

    /**
     * Set from text through BeanUtils, which converts a value such as true to the boolean.
     */
    private boolean mapperInterfaceForcedUpdate = false;

    private String mapperPath;

    private String mapperSuffix = DEFAULT_MAPPER_SUFFIX;

    /**
     * 需要生成实体和映射器的表或视图名称列表
     */
    private String tableList;

    /**
     * Arguments are applied in order. An empty array leaves every field at its default, which is
     * null for the String fields that have no initializer.
     */
    public Configuration(final String[] args) {
        try {
            for (String argument : args) {
                String[] results = StringUtils.split(argument, "=", SPLIT_MAX_COUNT);
                // A malformed argument throws IllegalArgumentException with the argument in its
                // message. It is not wrapped in RuntimeException; only the reflection exceptions
                // caught below are.
                Preconditions.checkArgument(results.length == SPLIT_MAX_COUNT, INVALID_ENTRY_MESSAGE, argument);

                Iterator<String> iterator = Lists.newArrayList(results).iterator();

                Preconditions.checkArgument(iterator.hasNext(), INVALID_ENTRY_MESSAGE, argument);
                String name = StringUtils.trim(iterator.next());

                Preconditions.checkArgument(iterator.hasNext(), INVALID_ENTRY_MESSAGE, argument);
                String value = StringUtils.trim(iterator.next());

                // 密码不输出到日志
                logger.info("配置的参数名称：[{}] 取值：[{}]", name, "jdbcPassword".equals(name) ? "******" : value);

                // Resolves name as a bean property of this object and calls its setter. A later
                // argument with the same name overwrites an earlier one.
                BeanUtils.setProperty(this, name, value);
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            // Reflection failures from the setter call are rethrown unchecked.
            throw new RuntimeException(e);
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

    public String getMapperInterfacePackage() {
        return mapperInterfacePackage;
    }

    public void setMapperInterfacePackage(String mapperInterfacePackage) {
        this.mapperInterfacePackage = mapperInterfacePackage;
    }

    public String getMapperInterfacePath() {
        return mapperInterfacePath;
    }

    public void setMapperInterfacePath(String mapperInterfacePath) {
        this.mapperInterfacePath = mapperInterfacePath;
    }

    public String getMapperInterfaceSuffix() {
        return mapperInterfaceSuffix;
    }

    public void setMapperInterfaceSuffix(String mapperInterfaceSuffix) {
        this.mapperInterfaceSuffix = mapperInterfaceSuffix;
    }

    public boolean isMapperInterfaceForcedUpdate() {
        return mapperInterfaceForcedUpdate;
    }

    public void setMapperInterfaceForcedUpdate(boolean mapperInterfaceForcedUpdate) {
        this.mapperInterfaceForcedUpdate = mapperInterfaceForcedUpdate;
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

}
