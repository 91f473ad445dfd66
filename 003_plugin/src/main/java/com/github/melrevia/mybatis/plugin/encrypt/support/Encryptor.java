/*
 * Contract for two-way string encryption under a secret key supplied by the caller.
 */
package com.github.melrevia.mybatis.plugin.encrypt.support;

public interface Encryptor {

    String encrypt(String plaintext, String secretKey);

    String decrypt(String ciphertext, String secretKey);

}
