/*
 * Spring calls setEmbeddedValueResolver before this processor handles other beans, so each proxy
 * gets the resolver along with the shared Encryptor. A bean with an EncryptMapper-annotated
 * interface is returned as a JDK proxy over all its interfaces. Callers must therefore use the
 * bean through an interface, not its class.
 */
package com.github.melrevia.mybatis.plugin.encrypt.proxy;

import com.github.melrevia.mybatis.plugin.encrypt.annotation.EncryptMapper;
import com.github.melrevia.mybatis.plugin.encrypt.support.Encryptor;

import java.lang.reflect.Proxy;

import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.EmbeddedValueResolverAware;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringValueResolver;

/**
 * Wraps each bean that implements an interface marked {@link EncryptMapper} in an
 * {@link EncryptMapperProxy}; Spring hands it the resolver of the secret key placeholders.
 */
public class EncryptMapperBeanPostProcessor implements BeanPostProcessor, EmbeddedValueResolverAware {

    private final Encryptor encryptor;

    private StringValueResolver resolver;

    public EncryptMapperBeanPostProcessor(Encryptor encryptor) {
        this.encryptor = encryptor;
    }

    @Override
    public void setEmbeddedValueResolver(StringValueResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Object postProcessAfterInitialization(Object bean, String beanName) {
        Class<?>[] interfaces = ClassUtils.getAllInterfacesForClass(bean.getClass());
        for (Class<?> type : interfaces) {
            if (type.isAnnotationPresent(EncryptMapper.class)) {
                // Only the first annotated interface found goes to the proxy, though the proxy
                // implements all of the bean's interfaces.
                return Proxy.newProxyInstance(type.getClassLoader(), interfaces,
                        new EncryptMapperProxy(type, bean, resolver, encryptor));
            }
        }
        return bean;
    }
}
