/*
 * Encrypts and decrypts strings with DES in ECB mode, deriving the key from the secret's UTF-8
 * bytes and carrying ciphertext as Base64 text. Both directions go through one doFinal helper,
 * which builds a new key and cipher on every call.
 */
package com.github.melrevia.algorithm.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * DES/ECB/PKCS5Padding with a key made of the secret key's UTF-8 bytes; ciphertext as Base64. The
 * same plaintext and key always give the same ciphertext.
 */
public final class Des {

    private static final String ALGORITHM = "DES";

    private static final String TRANSFORMATION = "DES/ECB/PKCS5Padding";

    private Des() {
    }

    public static String encrypt(String plainText, String secretKey) {
        byte[] cipherBytes = doFinal(Cipher.ENCRYPT_MODE, secretKey, plainText.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeBase64String(cipherBytes);
    }

    public static String decrypt(String cipherText, String secretKey) {
        byte[] plainBytes = doFinal(Cipher.DECRYPT_MODE, secretKey, Base64.decodeBase64(cipherText));
        return new String(plainBytes, StandardCharsets.UTF_8);
    }

    private static byte[] doFinal(int mode, String secretKey, byte[] input) {
        try {
            // DESKeySpec uses the first 8 bytes of the secret and ignores the rest, so secrets
            // sharing those bytes act alike. A shorter secret raises InvalidKeyException, which
            // surfaces as IllegalArgumentException.
            SecretKey key = SecretKeyFactory.getInstance(ALGORITHM)
                    .generateSecret(new DESKeySpec(secretKey.getBytes(StandardCharsets.UTF_8)));
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, key);
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
