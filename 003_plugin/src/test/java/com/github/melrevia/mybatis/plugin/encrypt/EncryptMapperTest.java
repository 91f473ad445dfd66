/*
 * Runs the marked mapper inside a Spring context and checks what the encryption proxy does.
 * startSpring empties user_order, sets the default secret key as a property and builds the
 * context, whose post-processor wraps EncryptedUserOrderMapper. Tests write through that proxy,
 * then read the raw column with PluginDatabase.column and decrypt it with Des and the same
 * SECRET_KEY. All tests share one table and context, so each checks only rows it saved itself.
 */
package com.github.melrevia.mybatis.plugin.encrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.github.melrevia.algorithm.encrypt.Des;
import com.github.melrevia.mybatis.plugin.PluginDatabase;
import com.github.melrevia.mybatis.plugin.UserOrder;
import com.github.melrevia.mybatis.plugin.UserOrderMapper;
import com.github.melrevia.mybatis.plugin.encrypt.proxy.EncryptMapperBeanPostProcessor;
import com.github.melrevia.mybatis.plugin.encrypt.proxy.EncryptMapperProxy;
import com.github.melrevia.mybatis.plugin.encrypt.support.DesEncryptor;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.ibatis.exceptions.TooManyResultsException;
import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.session.SqlSessionManager;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.MapPropertySource;

public class EncryptMapperTest {

    private static final String SECRET_KEY = "secret-key-of-the-test";

    private static AnnotationConfigApplicationContext context;

    private static EncryptedUserOrderMapper encrypted;

    @Configuration
    static class Application {

        /**
         * Static, so Spring can create this BeanPostProcessor without first creating the
         * Application configuration bean.
         */
        @Bean
        static EncryptMapperBeanPostProcessor encryptMapperBeanPostProcessor() {
            return new EncryptMapperBeanPostProcessor(new DesEncryptor());
        }

        /**
         * An empty destroyMethod turns off Spring's inferred close, so closing the context does
         * not call the manager's close().
         */
        @Bean(destroyMethod = "")
        SqlSessionManager sqlSessionManager() throws Exception {
            // With no managed session started, the manager runs each mapper call in its own
            // session and commits it, which is why the plain JDBC reads in the tests see the rows.
            return SqlSessionManager.newInstance(PluginDatabase.sqlSessionFactory());
        }

        @Bean
        EncryptedUserOrderMapper encryptedMapper(SqlSessionManager sqlSessionManager) {
            return sqlSessionManager.getMapper(EncryptedUserOrderMapper.class);
        }

        @Bean
        UserOrderMapper plainMapper(SqlSessionManager sqlSessionManager) {
            return sqlSessionManager.getMapper(UserOrderMapper.class);
        }
    }

    @BeforeClass
    public static void startSpring() throws Exception {
        PluginDatabase.reset();
        context = new AnnotationConfigApplicationContext();
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test",
                Collections.singletonMap("mybatis.encrypt.secret-key.default", SECRET_KEY)));
        context.register(Application.class);
        context.refresh();
        // Looked up by type; plainMapper is a UserOrderMapper, not this subtype, so the lookup is
        // unique.
        encrypted = context.getBean(EncryptedUserOrderMapper.class);
    }

    @AfterClass
    public static void closeSpring() {
        context.close();
    }

    @Test
    public void storesCiphertextAndReturnsPlaintext() throws Exception {
        String phone = "张三 13800001111";
        UserOrder order = new UserOrder("Tom", 1, phone);
        encrypted.save(order);
        // Encryption must not change the caller's object.
        assertEquals("the caller keeps the plaintext", phone, order.getPhone());

        String stored = PluginDatabase.column("phone", order.getId());
        assertNotEquals(phone, stored);
        assertEquals(phone, Des.decrypt(stored, SECRET_KEY));
        assertEquals(phone, encrypted.selectById(order.getId()).getPhone());
        List<String> phones = encrypted.selectAll(RowBounds.DEFAULT).stream().map(UserOrder::getPhone).collect(Collectors.toList());
        assertTrue(phones.toString(), phones.contains(phone));

        // The stored text decrypts to 139, so the markup was stripped from the plaintext before it
        // was encrypted.
        UserOrder markup = new UserOrder("Ann", 2, "<script>alert(1)</script>139");
        encrypted.save(markup);
        assertEquals("139", Des.decrypt(PluginDatabase.column("phone", markup.getId()), SECRET_KEY));

        // An anonymous subclass: phone is declared on the superclass and must still be found.
        UserOrder inherited = new UserOrder("Lee", 6, "13500005555") {
        };
        encrypted.save(inherited);
        assertEquals("13500005555", Des.decrypt(PluginDatabase.column("phone", inherited.getId()), SECRET_KEY));

        UserOrder noPhone = new UserOrder("Joe", 5, null);
        encrypted.save(noPhone);
        // A null phone is stored as NULL and read back as null, and selectAll still decrypts the
        // other rows around it.
        assertNull(PluginDatabase.column("phone", noPhone.getId()));
        assertNull(encrypted.selectById(noPhone.getId()).getPhone());
        assertTrue(encrypted.selectAll(RowBounds.DEFAULT).stream().map(UserOrder::getPhone).anyMatch(phone::equals));
    }

    @Test
    public void encryptsAParameterAndDecryptsAStringResult() {
        UserOrder order = new UserOrder("Bob", 3, "13900002222");
        encrypted.save(order);

        // Finding the row by plaintext works only because encrypting the same value again gives
        // the same stored text.
        assertEquals(order.getId(), encrypted.selectByPhone("13900002222").getId());
        assertEquals("13900002222", encrypted.selectPhone(order.getId()));
    }

    @Test
    public void passesAStringToAnObjectParameterAndThrowsWhatTheMapperThrows() {
        encrypted.save(new UserOrder("Kim", 7, "13600004444"));
        assertEquals("13600004444", encrypted.selectByName("Kim").getPhone());

        // A second Kim makes selectByName return two rows, and the proxy must throw MyBatis's
        // TooManyResultsException itself, not a wrapper.
        encrypted.save(new UserOrder("Kim", 8, null));
        try {
            encrypted.selectByName("Kim");
            fail();
        } catch (TooManyResultsException e) {
            assertTrue(e.getMessage().contains("2"));
        }
    }

    @Test
    public void wrapsOnlyTheMarkedMapper() throws Exception {
        // Fetched by name because EncryptedUserOrderMapper is also a UserOrderMapper, so a lookup
        // by type would match two beans.
        UserOrderMapper plain = context.getBean("plainMapper", UserOrderMapper.class);
        assertTrue(Proxy.getInvocationHandler(encrypted) instanceof EncryptMapperProxy);
        assertFalse(Proxy.getInvocationHandler(plain) instanceof EncryptMapperProxy);

        UserOrder order = new UserOrder("Eve", 4, "13700003333");
        encrypted.save(order);
        // The unwrapped mapper returns exactly the stored ciphertext.
        assertEquals(PluginDatabase.column("phone", order.getId()), plain.selectById(order.getId()).getPhone());
    }
}
