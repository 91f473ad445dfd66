/*
 * Statements over user_order shared by the plugin tests, each shaped to reach one case of an
 * interceptor or of the encryption proxy: a single object, a parameter map with lists, a bare
 * string or list, row bounds, and encryption marks on a parameter or a result.
 */
package com.github.melrevia.mybatis.plugin;

import com.github.melrevia.mybatis.plugin.encrypt.annotation.Encryption;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.apache.ibatis.session.RowBounds;

/**
 * The test mapper over user_order; EncryptedUserOrderMapper marks it for encryption.
 */
public interface UserOrderMapper {

    /**
     * useGeneratedKeys sets id on the passed order after the insert.
     */
    @Insert("INSERT INTO user_order (name, quantity, phone) VALUES (#{name}, #{quantity}, #{phone})")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    int save(UserOrder order);

    /**
     * note appears in no SQL; it only makes the parameter a map holding a list and a string.
     */
    @Insert("<script>INSERT INTO user_order (name, quantity, phone) VALUES <foreach collection='orders' item='o' separator=','>"
            + "(#{o.name}, #{o.quantity}, #{o.phone})</foreach></script>")
    int saveAll(@Param("orders") List<UserOrder> orders, @Param("note") String note);

    @Insert("<script>INSERT INTO user_order (name) VALUES <foreach collection='names' item='n' separator=','>(#{n})</foreach></script>")
    int saveNames(@Param("names") List<String> names);

    @Update("UPDATE user_order SET name = #{name} WHERE id = #{id}")
    int rename(@Param("id") long id, @Param("name") String name);

    @Update("UPDATE user_order SET name = #{name}")
    int renameAll(String name);

    @Select("SELECT * FROM user_order WHERE id = #{id}")
    UserOrder selectById(long id);

    @Select("SELECT * FROM user_order ORDER BY id")
    List<UserOrder> selectAll(RowBounds rowBounds);

    /**
     * Inside script the XML needs &lt; for <; quantity here is the number of rows with a smaller
     * id, counted over the whole table, not over the matched ids.
     */
    @Select("<script>SELECT id, name, phone AS phone_from, (SELECT COUNT(*) FROM user_order p WHERE p.id &lt; o.id) AS quantity"
            + " FROM user_order o WHERE id IN <foreach collection='ids' item='i' open='(' separator=',' close=')'>#{i}</foreach>"
            + " ORDER BY id</script>")
    List<UserOrder> selectByIds(@Param("ids") List<Long> ids, RowBounds rowBounds);

    /**
     * The parameter is typed Object; the encryption test calls it with a String.
     */
    @Select("SELECT * FROM user_order WHERE name = #{name}")
    UserOrder selectByName(@Param("name") Object name);

    @Select("SELECT * FROM user_order WHERE phone = #{phone}")
    UserOrder selectByPhone(@Encryption @Param("phone") String phone);

    @Encryption
    @Select("SELECT phone FROM user_order WHERE id = #{id}")
    String selectPhone(long id);
}
