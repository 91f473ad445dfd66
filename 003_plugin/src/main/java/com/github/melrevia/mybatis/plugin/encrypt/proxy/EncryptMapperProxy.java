/*
 * Wraps a mapper object as a dynamic-proxy handler that encrypts annotated inputs before each call
 * and decrypts annotated outputs after it. invoke renames the thread and encrypts @Encryption
 * String parameters in the args array and @Encryption String fields of object arguments. It then
 * calls the real mapper reflectively and, in finally, writes the arguments' original field values
 * back and restores the thread name. Results are decrypted when they are annotated String returns,
 * String elements of a collection returned by an annotated method, or annotated fields of returned
 * objects, which are changed in place. Keys come from the annotation's secretKey, resolved through
 * the StringValueResolver on every encrypt or decrypt. Three static caches, shared by all proxy
 * instances, hold per-method parameter positions, per-method parameter annotations and per-class
 * annotated String fields.
 */
package com.github.melrevia.mybatis.plugin.encrypt.proxy;

import com.github.melrevia.mybatis.plugin.encrypt.annotation.Encryption;
import com.github.melrevia.mybatis.plugin.encrypt.support.Encryptor;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.sql.Blob;
import java.sql.Clob;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringValueResolver;

@SuppressWarnings("unchecked")
public class EncryptMapperProxy<T> implements InvocationHandler, Serializable {
    private static final Logger logger = LoggerFactory.getLogger(EncryptMapperProxy.class);

    /**
     * Keyed by runtime class, valued by its annotated String fields; a class with none maps to an
     * empty list so it is scanned only once.
     */
    private static ConcurrentHashMap<Class, List<Field>> classAndEncryptFields = new ConcurrentHashMap<>();
    /**
     * Per method, the argument positions invoke must examine, in declaration order.
     */
    private static ConcurrentHashMap<Method, int[]> methodAndEncryptParameterIndexes = new ConcurrentHashMap<>();
    /**
     * Per method, argument position to annotation, for annotated String parameters only; filled as
     * a side effect of getEncryptParameterIndex, so it must be read after that call for the same
     * method.
     */
    private static ConcurrentHashMap<Method, Map<Integer, Encryption>> methodAndParameterEncrypts = new ConcurrentHashMap<>();

    private Class<T> mapperClass;
    /**
     * Target of the reflective call; mapperClass is used only for the thread name and its getter.
     */
    private Object mapper;
    /**
     * Turns a secretKey value such as the default "${mybatis.encrypt.secret-key.default}" into the
     * key text handed to the encryptor.
     */
    private StringValueResolver resolver;
    private Encryptor encryptor;

    public EncryptMapperProxy(Class<T> mapperClass, Object mapper, StringValueResolver resolver, Encryptor encryptor) {
        this.mapperClass = mapperClass;
        this.mapper = mapper;
        this.resolver = resolver;
        this.encryptor = encryptor;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // 重新设置线程名称
        String threadName = Thread.currentThread().getName();
        // The old name is saved first and put back in finally, e.g. "main" runs as
        // "main-[UserMapper.findById(..)]" for the call's duration.
        Thread.currentThread().setName(genNewThreadName(method));

        if (logger.isDebugEnabled()) {
            logger.debug("Invocation proxy class [{}] method [{}] args [{}]", proxy, method, args);
        }

        // Starts as an empty map so the finally block has something to iterate when args is null
        // or empty, or when an exception comes before the real map is built.
        Map<Object, Map<Field, String>> resetArgFieldMap = Collections.emptyMap();

        try {
            // 参数 - 对加密字段加密
            if (ArrayUtils.isNotEmpty(args)) {
                resetArgFieldMap = new HashMap<>(args.length);
                // Must run before the lookup of methodAndParameterEncrypts below, since that map
                // is filled here.
                int[] encryptParameterIndexes = getEncryptParameterIndex(method);

                for (int pIndex : encryptParameterIndexes) {
                    Object arg = args[pIndex];

                    if (Objects.nonNull(arg)) {
                        if (arg instanceof String) {
                            // Only a String parameter with @Encryption has an entry; a String
                            // passed to a parameter of another declared type is left as it is.
                            Encryption encryption = methodAndParameterEncrypts.getOrDefault(method, Collections.emptyMap()).get(pIndex);
                            if (Objects.nonNull(encryption)) {
                                // Strings are immutable, so the ciphertext replaces the array slot
                                // and nothing needs restoring afterwards.
                                args[pIndex] = doEncryption(encryption, (String) arg);
                            }
                        } else {
                            // Fields are encrypted in place and their plaintext is kept, so the
                            // caller's object returns to plaintext once the call ends.
                            Map<Field, String> fieldAndOldValues = handlerFields(arg, false,true);

                            if (MapUtils.isNotEmpty(fieldAndOldValues)) {
                                resetArgFieldMap.put(arg, fieldAndOldValues);
                            }
                        }
                    }
                }
            }

            Object result = method.invoke(mapper, args);

            // 方法返回值 - 对加密字段解密
            if (method.getReturnType().equals(void.class) || Objects.isNull(result)) {
                return result;
            } else {
                // Void and null results skip decryption entirely.
                return doDecryptionResult(method, result);
            }
        } catch (Exception e) {
            logger.error("Invocation proxy class error [{}] method [{}] args [{}]", proxy, method, args, e);
            // Rethrown after logging, the mapper's own exception in place of the reflective wrapper,
            // so the finally block still restores fields and the thread name.
            throw e instanceof InvocationTargetException ? e.getCause() : e;
        } finally {
            // 恢复
            resetArgFieldValue(resetArgFieldMap);

            // 重新设置线程名称
            Thread.currentThread().setName(threadName);
        }
    }

    public Class<T> getMapperClass() {
        return mapperClass;
    }

    /**
     * Writes each saved plaintext back onto its object; any reflection failure is rethrown as a
     * RuntimeException, which, raised from finally, replaces any exception already propagating.
     */
    private void resetArgFieldValue(Map<Object, Map<Field, String>> resetArgFieldMap) {
        try {
            if (MapUtils.isNotEmpty(resetArgFieldMap)) {
                for (Map.Entry<Object, Map<Field, String>> objectMapEntry : resetArgFieldMap.entrySet()) {
                    Object object = objectMapEntry.getKey();
                    Map<Field, String> fieldAndOldValues = objectMapEntry.getValue();

                    if (MapUtils.isNotEmpty(fieldAndOldValues)) {
                        for (Field field : fieldAndOldValues.keySet()) {
                            field.setAccessible(true);
                            field.set(object, fieldAndOldValues.get(field));

                            logger.debug("Reset field [{}] of arg [{}] to value [{}]",
                                    field.getName(), object.getClass().getName(), fieldAndOldValues.get(field));
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Reset field value of arg error", e);
            throw new RuntimeException(e);
        }
    }

    private String genNewThreadName(Method method) {
        // Appends to whatever name the thread currently has, so the suffix comes after the name
        // that invoke saved.
        return Thread.currentThread().getName() +
               "-[" + mapperClass.getSimpleName() + "." + method.getName() + "(..)]";
    }

    private int[] getEncryptParameterIndex(Method method) {
        if (!methodAndEncryptParameterIndexes.containsKey(method)) {
            int index = 0;
            List<Integer> indexes = new ArrayList<>();
            int parameterLength = method.getParameters().length;

            for (Parameter parameter : method.getParameters()) {
                if (!isNotSupportType(parameter.getType())) {
                    if (parameter.getType().equals(String.class)) {
                        Encryption encryption = parameter.getAnnotation(Encryption.class);

                        if (Objects.nonNull(encryption)) {
                            // The map is created only when a method has an annotated String
                            // parameter, with capacity max(1, n/2), e.g. 5 parameters give 2.
                            methodAndParameterEncrypts.putIfAbsent(method, new ConcurrentHashMap<>(Math.max(1, parameterLength / 2)));
                            methodAndParameterEncrypts.get(method).put(index, encryption);

                            indexes.add(index);
                        }
                    } else {
                        indexes.add(index);
                    }
                }

                index++;
            }

            // Copies the boxed list into the int[] that invoke iterates.
            int[] result = new int[indexes.size()];
            index = 0;
            for (int i : indexes) {
                result[index++] = i;
            }

            methodAndEncryptParameterIndexes.putIfAbsent(method, result);

            return result;
        } else {
            return methodAndEncryptParameterIndexes.get(method);
        }
    }

    /**
     * Values of these kinds are passed through untouched by field handling and result decryption.
     */
    private boolean isNotSupportType(Object object) {
        return object.getClass().isPrimitive() || object.getClass().equals(Boolean.class)
            || object instanceof Blob || object instanceof Clob || object instanceof byte[]
            || object instanceof Collection || object instanceof Map;
    }

    /**
     * Null or blank plaintext is returned unchanged, so empty values are never sent to the
     * encryptor.
     */
    private String doEncryption(Encryption encryption, String plaintext) {
        if (StringUtils.isNotBlank(plaintext)) {
            String secretKey = resolver.resolveStringValue(encryption.secretKey());

            if (logger.isDebugEnabled()) {
                logger.debug("Do encryption plaintext [{}]", plaintext);
            }

            // 加密
            return encryptor.encrypt(plaintext, secretKey);
        }

        return plaintext;
    }

    /**
     * Unlike encryption there is no blank check, so null or blank column values reach the
     * encryptor as they are.
     */
    private String doDecryption(Encryption encryption, String value) {
        String secretKey = resolver.resolveStringValue(encryption.secretKey());

        if (logger.isDebugEnabled()) {
            logger.debug("Do decryption value [{}]", value);
        }

        // 解密
        return encryptor.decrypt(value, secretKey);
    }

    private Object doDecryptionResult(Method method, Object object) {
        Class<?> clazz = method.getReturnType();

        // 是字符串
        if (clazz.equals(String.class)) {
            Encryption encryption = method.getAnnotation(Encryption.class);

            if (Objects.nonNull(encryption)) {
                String value = (String) object;

                return doDecryption(encryption, value);
            } else {
                return object;
            }
        }

        if (object instanceof Collection) {
            return decipherResultCollectionField(method, (Collection) object);
        }

        return decipherResultObjectField(object);
    }

    /**
     * An empty collection returns as is. String elements of an annotated method go into a new
     * ArrayList for List results and a HashSet for any other collection, so duplicates collapse
     * there. Other elements are decrypted in place and the original collection is returned.
     */
    private Collection decipherResultCollectionField(Method method, Collection collection) {
        if (CollectionUtils.isEmpty(collection)) {
            return collection;
        }

        Class typeArgClass = getReturnCollectionGenericType(method);

        if (logger.isDebugEnabled()) {
            logger.debug("Method [{}] return collection generic type [{}]", method, typeArgClass);
        }

        if (Objects.nonNull(typeArgClass) && typeArgClass.equals(String.class)) {
            Encryption encryption = method.getAnnotation(Encryption.class);

            if (Objects.isNull(encryption)) {
                return collection;
            }

            Collection<String> result;

            if (collection instanceof List) {
                result = new ArrayList<>(collection.size());
            } else {
                result = new HashSet<>(collection.size());
            }

            for (Object object : collection) {
                result.add(doDecryption(encryption, (String) object));
            }

            return result;
        } else {
            for (Object object : collection) {
                decipherResultObjectField(object);
            }

            return collection;
        }
    }

    /**
     * Returns the first type argument only when it is a plain class, e.g. List<String> gives
     * String. A raw List, List<T> or List<Map<K,V>> gives null, which sends elements to field
     * handling.
     */
    private Class getReturnCollectionGenericType(Method method) {
        Type returnType = method.getGenericReturnType();
        Class typeArgClass = null;

        // 是参数化类型
        if (returnType instanceof ParameterizedType) {
            ParameterizedType type = (ParameterizedType) returnType;
            Type[] typeArguments = type.getActualTypeArguments();

            // 取得集合元素类型
            if (typeArguments[0] instanceof Class) {
                typeArgClass = (Class) typeArguments[0];
            }
        }

        return typeArgClass;
    }

    /**
     * Mutates the object itself; the return value is that same object.
     */
    private Object decipherResultObjectField(Object object) {
        if (isNotSupportType(object)) {
            return object;
        } else if (object instanceof String) {
            return object;
        }

        handlerFields(object, true);

        return object;
    }

    /**
     * Decryption callers do not restore anything, so no old values are collected.
     */
    private Map<Field, String> handlerFields(Object object, boolean isDecryption) {
        return handlerFields(object, isDecryption, false);
    }

    /**
     * For each annotated String field it reads the value, encrypts or decrypts it, optionally
     * records the old value and writes the new one. An IllegalAccessException is logged and that
     * field keeps its old value while the loop continues.
     */
    private Map<Field, String> handlerFields(Object object, boolean isDecryption, boolean needOldValue) {
        if (isNotSupportType(object) || object instanceof String) {
            return Collections.emptyMap();
        }

        List<Field> encryptFields = extractEncryptFields(object.getClass());

        if (CollectionUtils.isNotEmpty(encryptFields)) {
            // An immutable empty map is fine when old values are not wanted, because put below
            // runs only when needOldValue is true.
            Map<Field, String> resultMap = needOldValue ? new HashMap<>(encryptFields.size()) : Collections.emptyMap();

            for (Field field : encryptFields) {
                Encryption encryption = field.getAnnotation(Encryption.class);

                try {
                    field.setAccessible(true);
                    // The cast holds because extractEncryptFields keeps only fields declared as
                    // String.
                    String oldValue = (String) field.get(object);
                    String newValue;

                    if (isDecryption) {
                        newValue = doDecryption(encryption, oldValue);
                    } else {
                        newValue = doEncryption(encryption, oldValue);
                    }

                    if (needOldValue) {
                        resultMap.put(field, oldValue);
                    }

                    field.set(object, newValue);

                    if (logger.isDebugEnabled()) {
                        String action = isDecryption ? "Decryption" : "Encryption";
                        logger.debug("{} field [{}] of object [{}] value [{}]",
                                action, field.getName(), object.getClass().getName(), newValue);
                    }
                } catch (IllegalAccessException e) {
                    if (isDecryption) {
                        logger.error("Decryption field [{}] of object [{}] error", field.getName(), object, e);
                    } else {
                        logger.error("Encryption field [{}] of object [{}] error", field.getName(), object, e);
                    }
                }
            }

            return resultMap;
        }

        return Collections.emptyMap();
    }

    /**
     * Fields declared on the class and on its superclasses are read.
     */
    private List<Field> extractEncryptFields(Class<?> clazz) {
        // Concurrent first calls may both scan the class; putIfAbsent keeps one equal result.
        if (!classAndEncryptFields.containsKey(clazz)) {
            Field[] fields = FieldUtils.getAllFields(clazz);
            List<Field> encryptFields = new ArrayList<>(fields.length);

            for (Field field : fields) {
                Encryption encryption = field.getAnnotation(Encryption.class);

                if (Objects.nonNull(encryption)) {
                    // 不是String 跳过
                    if (field.getType().equals(String.class)) {
                        encryptFields.add(field);

                        logger.debug("Extract encryption field [{}] of class [{}]", field.getName(), clazz.getName());
                    } else {
                        logger.debug("The field [{}] of class [{}] is not 'String' to skip", field.getName(), clazz.getName());
                    }
                }
            }

            // Classes without annotated String fields all share the immutable empty list.
            classAndEncryptFields.putIfAbsent(clazz, encryptFields.size() > 0 ? encryptFields : Collections.emptyList());
        }

        return classAndEncryptFields.get(clazz);
    }
}
