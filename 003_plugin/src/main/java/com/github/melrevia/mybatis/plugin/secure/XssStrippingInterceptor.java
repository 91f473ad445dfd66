/*
 * MyBatis plugin on Executor.update that runs string parameters through XssUtils.strip before an
 * insert, update or delete executes. A bare String parameter is replaced in the invocation
 * arguments. A Map has its String values replaced and the String fields of its other values
 * rewritten. Any other object has its String fields rewritten through BeanUtils getters and
 * setters. A collection inside a Map that holds any String is swapped for a stripped copy under
 * the same key.
 */
package com.github.melrevia.mybatis.plugin.secure;

import com.github.melrevia.util.JsonUtils;
import com.github.melrevia.util.PrimitiveUtils;
import com.github.melrevia.util.XssUtils;

import java.lang.reflect.Field;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The <code>XssStrippingInterceptor.class</code> <br>
 *
 * 用途: 拦截器，对 Map、对象的 String 属性值进行 XSS 过滤<br>
 */
@Intercepts({
        @Signature(type = Executor.class, method = "update", args = {MappedStatement.class, Object.class}),
})
public class XssStrippingInterceptor implements Interceptor {

    private final static Logger logger = LoggerFactory.getLogger(XssStrippingInterceptor.class);

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        final MappedStatement mappedStatement = (MappedStatement) invocation.getArgs()[0];
        final Object parameter = invocation.getArgs()[1];

        if (logger.isDebugEnabled()) {
            logger.debug("XssStrippingInterceptor intercept mapper statement id [{}]", mappedStatement.getId());
        }

        if (Objects.isNull(parameter)) {
            return invocation.proceed();
        }

        // Only values of existing keys are replaced while iterating, so the map's key set stays
        // the same.
        if (parameter instanceof Map) {
            final Map<String, Object> stringObjectMap = (Map<String, Object>) parameter;
            stringObjectMap.entrySet().forEach(stringObjectEntry -> {
                stripProperty(stringObjectMap, stringObjectEntry);
            });
        } else if (parameter instanceof String) {
            // A String cannot be changed in place, so the stripped copy replaces the argument that
            // proceed passes on.
            invocation.getArgs()[1] = XssUtils.strip((String) parameter);
        } else {
            stripProperty(parameter);
        }

        return invocation.proceed();
    }

    private void stripProperty(Map<String, Object> stringObjectMap, Map.Entry<String, Object> stringObjectEntry) {
        final String key = stringObjectEntry.getKey();
        final Object object = stringObjectEntry.getValue();

        // Null values are left untouched.
        if (Objects.isNull(object)) {
            return;
        }

        if (object instanceof String) {
            String content = XssUtils.strip(object.toString());
            stringObjectMap.put(key, content);

            if (logger.isDebugEnabled()) {
                logger.debug("Parameter map key [{}] value [{}] stripped [{}]", key, object, content);
            }
        } else if (object instanceof Collection) {
            final Collection<Object> collection = (Collection<Object>) object;
            // Builds a copy in the original iteration order. Non-String elements are kept as the
            // same objects after their String fields are stripped in place.
            final List<Object> stripped = new ArrayList<>(collection.size());
            CollectionUtils.emptyIfNull(collection).forEach((Object o) -> {
                if (o instanceof String) {
                    stripped.add(XssUtils.strip((String) o));
                } else {
                    // Null elements are copied as null without being walked.
                    if (Objects.nonNull(o)) {
                        stripProperty(o);
                    }
                    stripped.add(o);
                }
            });
            // Strings cannot be stripped in place, so a collection holding any takes the copy's place.
            if (collection.stream().anyMatch(String.class::isInstance)) {
                // The replacement is an ArrayList, so a Set or other collection type under this
                // key becomes a list.
                stringObjectMap.put(key, stripped);
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Parameter collection [{}] values stripped [{}]", key, JsonUtils.toJson(stripped));
            }
        } else {
            // Any other value is treated as a bean and has its String fields stripped in place.
            stripProperty(object);
        }
    }

    private void stripProperty(Object object) {
        // Values that PrimitiveUtils.isPrimitive accepts, SQL dates and timestamps, and Class
        // objects are not walked.
        if (PrimitiveUtils.isPrimitive(object)
                || object instanceof Date
                || object instanceof Timestamp
                || object instanceof Class) {
            logger.debug("Ignored primitive type or other parameter [{}]", object.getClass());
            return;
        }

        // getAllFields includes inherited, private and static fields, but only String-typed ones
        // are touched below.
        final Field[] fields = FieldUtils.getAllFields(object.getClass());
        if (Objects.isNull(fields)) {
            return;
        }

        CollectionUtils.emptyIfNull(Arrays.asList(fields)).forEach(field -> {
            stripProperty(object, field);
        });
    }

    private void stripProperty(Object object, Field field) {
        try {
            if (field.getType().equals(String.class)) {
                // BeanUtils goes through the bean's accessor methods, so a String field without a
                // readable and writable property throws. That exception is logged and the field is
                // left unchanged.
                final String value = BeanUtils.getProperty(object, field.getName());
                String content = XssUtils.strip(value);
                BeanUtils.setProperty(object, field.getName(), content);

                if (logger.isDebugEnabled()) {
                    logger.debug("Parameter object field [{}] value [{}] stripped [{}]", field.getName(), value, content);
                }
            }
        } catch (Exception e) {
            // Errors are caught per field, so one failing field does not stop the others or the
            // statement.
            logger.error("Strip parameter object field [{}] value error", field.getName(), e);
        }
    }

    @Override
    public Object plugin(Object target) {
        return Plugin.wrap(target, this);
    }

    @Override
    public void setProperties(Properties properties) {
    }

}
