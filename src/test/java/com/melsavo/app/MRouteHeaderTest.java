/*
 * Sets a known session and clock offset, builds the Authorization header for one action and
 * recomputes each of its parts independently. The header is split into name=value pairs at commas
 * and at the first '=' of each pair. The Date is parsed as UTC and compared with the local clock
 * plus the offset. The Signature is recomputed with javax.crypto and compared as lowercase hex.
 */
package com.melsavo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.modelos.Sesion;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** The Authorization header the backend checks: token, server-clock date and HMAC-SHA256 signature. */
@RunWith(RobolectricTestRunner.class)
public class MRouteHeaderTest {

    @Test
    public void headerCarriesTokenServerDateAndSignature() throws Exception {
        Sesion sesion = new Sesion();
        sesion.setUserId("42");
        sesion.setAccessToken("acc-token");
        sesion.setSecretToken("secret-key");
        AppMelsavo.getInstance().setSesion(sesion);
        long offset = 3_600_000L; // server clock one hour ahead, as stored at login
        AppMelsavo.getInstance().setOffsetTime(offset);

        String header = MRoute.getHeader("profile/");

        Map<String, String> campos = new HashMap<>();
        // Splitting at the first '=' only keeps any later '=' inside the value.
        for (String parte : header.split(",")) {
            int eq = parte.indexOf('=');
            campos.put(parte.substring(0, eq), parte.substring(eq + 1));
        }
        assertEquals("acc-token", campos.get("Credential"));

        String date = campos.get("Date");
        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        formato.setTimeZone(TimeZone.getTimeZone("UTC"));
        // With the one-hour offset the Date must read about now + 3,600,000 ms; the 5 s margin
        // covers the whole-second format and the time between calls.
        long desvio = formato.parse(date).getTime() - (System.currentTimeMillis() + offset);
        assertTrue("Date " + date + " is not the server clock", Math.abs(desvio) < 5_000);

        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("secret-key".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        // The signed text puts a leading slash before the action, so profile/ becomes /profile/,
        // and uses the Date exactly as sent.
        for (byte b : mac.doFinal(("method=/profile/&date=" + date).getBytes(StandardCharsets.UTF_8))) {
            // %02x writes two lowercase hex digits per byte, so the 32-byte HMAC-SHA256 result
            // gives 64 characters.
            hex.append(String.format("%02x", b));
        }
        assertEquals(hex.toString(), campos.get("Signature"));
    }
}
