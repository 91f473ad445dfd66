/*
 * Saves markup through the plain mapper and reads it back, showing that the stripping interceptor
 * in mybatis-config.xml cleans string values in each parameter shape: an object's fields, a
 * parameter map and the lists in it, a list of strings, and a single string. Each test starts from
 * an empty table in an autocommit session.
 */
package com.github.melrevia.mybatis.plugin.secure;

import static org.junit.Assert.assertEquals;

import com.github.melrevia.mybatis.plugin.PluginDatabase;
import com.github.melrevia.mybatis.plugin.UserOrder;
import com.github.melrevia.mybatis.plugin.UserOrderMapper;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.session.SqlSession;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class XssStrippingInterceptorTest {

    private SqlSession session;

    private UserOrderMapper mapper;

    @Before
    public void openSession() throws Exception {
        PluginDatabase.reset();
        session = PluginDatabase.sqlSessionFactory().openSession(true);
        mapper = session.getMapper(UserOrderMapper.class);
    }

    @After
    public void closeSession() {
        session.close();
    }

    @Test
    public void stripsTheStringFieldsOfAnInsertedObject() {
        // The script element goes with its content, leaving Tom; the anchor tag goes, leaving 138;
        // quantity is not a string and stays 3.
        UserOrder order = new UserOrder("<script>alert(1)</script>Tom", 3, "<a href=\"javascript:go()\" onclick=\"go()\">138</a>");
        mapper.save(order);

        UserOrder stored = mapper.selectById(order.getId());
        assertEquals("Tom", stored.getName());
        assertEquals(Integer.valueOf(3), stored.getQuantity());
        assertEquals("138", stored.getPhone());
    }

    @Test
    public void stripsTheValuesOfAParameterMapAndItsCollections() {
        mapper.saveAll(Arrays.asList(new UserOrder("<b>Ann</b>", 1, "plain text"),
                new UserOrder("<style>p {}</style>Bob", 2, null)), "note");
        List<UserOrder> stored = mapper.selectAll(RowBounds.DEFAULT);
        assertEquals(Arrays.asList("Ann", "Bob"), stored.stream().map(UserOrder::getName).collect(Collectors.toList()));
        // Text without markup is stored unchanged.
        assertEquals("plain text", stored.get(0).getPhone());

        mapper.rename(stored.get(0).getId(), "<script>alert(1)</script>Tom");
        assertEquals("Tom", mapper.selectById(stored.get(0).getId()).getName());

        // Strings held directly in a list are stripped too, and the renamed row keeps its place
        // first by id.
        mapper.saveNames(Arrays.asList("<b>Cid</b>", "Dan"));
        assertEquals(Arrays.asList("Tom", "Bob", "Cid", "Dan"),
                mapper.selectAll(RowBounds.DEFAULT).stream().map(UserOrder::getName).collect(Collectors.toList()));
    }

    @Test
    public void stripsASingleStringAndTheInheritedFieldsOfAnObject() {
        // An anonymous subclass, so name sits in an inherited field.
        UserOrder order = new UserOrder("<i>Eve</i>", 1, null) {
        };
        mapper.save(order);
        assertEquals("Eve", mapper.selectById(order.getId()).getName());

        // A bare String parameter, not a map or an object.
        mapper.renameAll("<b>All</b>");
        assertEquals("All", mapper.selectById(order.getId()).getName());
    }
}
