package com.melsavo.app.utiles;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HMAC {

    private HMAC() {
    }

    /**
     * Lowercase hex of the MAC of msg (UTF-8) keyed with key (UTF-8), e.g. alg "HmacSHA256" gives
     * 64 hex characters.
     */
    public static String hmacDigest(String msg, String key, String alg) {
        try {
            // An unknown alg throws NoSuchAlgorithmException, which is rethrown unchecked below.
            Mac mac = Mac.getInstance(alg);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), alg));
            byte[] bytes = mac.doFinal(msg.getBytes(StandardCharsets.UTF_8));
            // Zero-padded to two hex digits per byte, so a MAC starting with a zero byte keeps its
            // full length.
            return String.format("%0" + (bytes.length * 2) + "x", new BigInteger(1, bytes));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
