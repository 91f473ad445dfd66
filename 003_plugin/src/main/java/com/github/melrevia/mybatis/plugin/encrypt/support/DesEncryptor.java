/*
 * Encryptor backed by the Des helper, which handles both directions.
 */
package com.github.melrevia.mybatis.plugin.encrypt.support;

import com.github.melrevia.algorithm.encrypt.Des;

import org.apache.commons.codec.binary.Base64;

public class DesEncryptor extends AbstractEncryptor {

    @Override
    public String doEncryption(String plainText, String secretKey) {
        return Des.encrypt(plainText, secretKey);
    }

    @Override
    public String doDecryption(String value, String secretKey) {
        // Null input, or input that is not Base64 text, is returned unchanged and never reaches
        // Des.decrypt.
        if (value != null && Base64.isBase64(value)) {
            return Des.decrypt(value, secretKey);
        }

        return value;
    }

}
