package com.github.melrevia.mybatis.plugin.encrypt.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记加密字段、方法、参数
 */
@Documented
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface Encryption {

    /**
     * 加密秘钥
     */
    String secretKey() default "${mybatis.encrypt.secret-key.default}";
}
