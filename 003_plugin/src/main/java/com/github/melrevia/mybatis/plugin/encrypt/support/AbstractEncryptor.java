/*
 * Template for encryptors: encrypt first runs the plaintext through XssUtils.strip and passes the
 * stripped text to the subclass's doEncryption, while decrypt hands the ciphertext straight to
 * doDecryption with no stripping.
 */
package com.github.melrevia.mybatis.plugin.encrypt.support;

import com.github.melrevia.util.XssUtils;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractEncryptor implements Encryptor {

    private final static Logger logger = LoggerFactory.getLogger(AbstractEncryptor.class);

    @Override
    public String encrypt(String plaintext, String secretKey) {
        final String clean = XssUtils.strip(plaintext);
        // The guard avoids comparing the two strings when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("Do xss strip the plantext, changed after strip [{}]", !Objects.equals(plaintext, clean));
        }

        return doEncryption(clean, secretKey);
    }

    @Override
    public String decrypt(String ciphertext, String secretKey) {
        return doDecryption(ciphertext, secretKey);
    }

    protected abstract String doEncryption(String plainText, String secretKey);

    protected abstract String doDecryption(String ciphertext, String secretKey);

}
