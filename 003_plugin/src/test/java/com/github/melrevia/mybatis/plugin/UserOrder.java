/*
 * Bean for one user_order row, which MyBatis fills through the setters and the tests compare field
 * by field; the encryption tests show the @Encryption field phone stored as ciphertext and read
 * back as plaintext.
 */
package com.github.melrevia.mybatis.plugin;

import com.github.melrevia.mybatis.plugin.encrypt.annotation.Encryption;

/**
 * A row of the test table user_order.
 */
public class UserOrder {

    /**
     * Null until save, whose generated key MyBatis writes back here.
     */
    private Long id;
    private String name;
    private Integer quantity;
    @Encryption
    private String phone;

    public UserOrder() {
    }

    public UserOrder(String name, Integer quantity, String phone) {
        this.name = name;
        this.quantity = quantity;
        this.phone = phone;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
