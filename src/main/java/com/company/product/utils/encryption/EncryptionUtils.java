package com.company.product.utils.encryption;

import java.nio.charset.StandardCharsets;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class EncryptionUtils {

    private static final String ALGORITHM = "PBKDF2WithHmacSHA512";
    private static final int ITERATIONS = 10000;
    private static final int KEY_LENGTH_BITS = 512;

    /**
     * Derives the 64-byte key a transporter shares with the director from its id and a password.
     */
    public static byte[] generatePresharedKey(String id, String password) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), id.getBytes(StandardCharsets.UTF_8), ITERATIONS, KEY_LENGTH_BITS);
        try {
            return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
        } finally {
            spec.clearPassword();
        }
    }
}
