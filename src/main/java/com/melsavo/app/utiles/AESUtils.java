package com.melsavo.app.utiles;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256-GCM with the key shared with the backend (Keys.AES_KEY, hex). The backend decrypts
 * CIPHER_TEXT + AUTH_TAG with the same key and NONCE.
 */
public class AESUtils {

    private static final SecureRandom RANDOM = new SecureRandom();

    private AESUtils() {
    }

    /**
     * Returns CIPHER_TEXT (hex, without the tag), AUTH_TAG (32 hex characters) and NONCE (hex of a
     * random 12-byte nonce).
     */
    public static Map<String, String> encrypt(String plaintext) {
        try {
            // GCM needs a fresh nonce for every message under the same key. 12 bytes is the length
            // GCM uses directly.
            byte[] nonce = new byte[12];
            RANDOM.nextBytes(nonce);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A 128-bit tag, hence AUTH_TAG's 32 hex characters.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(fromHex(Keys.AES_KEY), "AES"),
                    new GCMParameterSpec(128, nonce));
            // doFinal gives the cipher text followed by the tag; extractTag splits them.
            Map<String, String> campos = new HashMap<>(AESTagExtractKt.extractTag(toHex(cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8)))));
            campos.put("NONCE", toHex(nonce));
            return campos;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        // Padded to two characters per byte so leading zero bytes survive: {0x00, 0x0f} gives
        // "000f".
        return String.format("%0" + (bytes.length * 2) + "x", new BigInteger(1, bytes));
    }

    private static byte[] fromHex(String hex) {
        // Expects an even number of hex digits; an odd trailing digit is dropped.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
