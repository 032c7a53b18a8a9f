/*
 * Feeds hand-built S-LOGIN reply bodies to GestorRegistro.procesar and checks what it stores on
 * the application object and which outcome it reports. login fills one body template with a server
 * time in seconds and a profile status, so each test varies only those two values. The first test
 * checks the session tokens, the login credentials and the clock offset. The second maps profile
 * status values, and a bare error envelope, to the operation names the result carries.
 */
package com.melsavo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melsavo.app.gestores.GestorRegistro;
import com.melsavo.app.gestores.Mresponse;
import com.melsavo.app.modelos.Sesion;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** GestorRegistro.procesar on S-LOGIN replies (protocol.md 3.0): the stored session and the outcome by profile.status. */
@RunWith(RobolectricTestRunner.class)
public class GestorRegistroLoginTest {

    /**
     * The placeholders are filled in order: first the server time in epoch seconds, then
     * profile.status.
     */
    private static String login(int status, long time) {
        return """
            {"status":{"errorCode":0,"errorMessage":""},"time":%d,"accessToken":"acc-1","secretToken":"sec-1",
             "version":{"adRate":5},
             "userInfo":{"userId":"u7",
               "quickSearch":{"to":1,"maximumAge":40,"minimumAge":25,"where":"1","lookingFor":2},
               "myLists":{"visits":1,"messages":2,"chats":0,"mobis":0,"likes":3},
               "profile":{"photoStatus":0,"email":"lucia@example.com","photoURL":"nophoto","alias":"Lucia",
                 "searchIn":1,"pwd":"Y2xhdmUgc2VjcmV0YQ==","age":30,"gender":2,"seek":1,"status":%d,"trial":0,
                 "vip":0,"credits":0,"onlyMyLang":0,
                 "location":{"province":"Madrid","city":"Madrid","cityId":34028001,"provinceId":34028,"countryId":34}},
               "alerts":[{"id":3,"onlineChecked":1}]}}
            """.formatted(time, status);
    }

    private static Mresponse procesar(String cuerpo) {
        return GestorRegistro.procesar(RuntimeEnvironment.getApplication(), cuerpo, true);
    }

    @Test
    public void okLoginStoresSessionCredentialsAndServerClock() {
        long ahora = System.currentTimeMillis();
        // LoginActivity passes the task's result map as text: {result=<body>}
        Mresponse r = procesar(Collections.singletonMap("result", login(1, ahora / 1000 + 3600)).toString());

        assertFalse(r.hasError());
        AppMelsavo app = AppMelsavo.getInstance();
        Sesion sesion = app.getSesion();
        assertEquals("u7", sesion.getUserId());
        assertEquals("acc-1", sesion.getAccessToken());
        assertEquals("sec-1", sesion.getSecretToken());
        assertTrue(sesion.isAutologin());
        assertEquals("lucia@example.com", app.getUserLogin());
        // getPassLogin must hold the password in readable form, not the encoded pwd text of the
        // reply.
        assertEquals("clave secreta", app.getPassLogin());
        // The reply's time is one hour ahead of the local clock (now/1000 + 3600 s), so the stored
        // offset should be about 3,600,000 ms. The 5 s margin covers the truncation to seconds and
        // the time the call takes.
        assertTrue(Math.abs(app.getOffsetTime() - 3_600_000L) < 5_000);
    }

    @Test
    public void profileStatusSelectsOutcome() {
        long time = System.currentTimeMillis() / 1000;
        // Status 2, like status 1 in the first test, is accepted without error.
        assertFalse(procesar(login(2, time)).hasError());
        // Each pair is a profile.status value and the operation name that procesar must return
        // along with the error.
        String[][] casos = {{"-2", "INACTIVE"}, {"3", "MISSING"}, {"4", "INCOMPLETE"}};
        for (String[] caso : casos) {
            Mresponse r = procesar(login(Integer.parseInt(caso[0]), time));
            assertTrue(caso[0], r.hasError());
            assertEquals(caso[1], r.getOperation());
        }
        // An envelope with errorCode -219 and no userInfo ends as FATAL instead of being judged by
        // profile status.
        Mresponse sinUsuario = procesar("{\"status\":{\"errorCode\":-219,\"errorMessage\":\"Wrong e-mail or password\"}}");
        assertTrue(sinUsuario.hasError());
        assertEquals("FATAL", sinUsuario.getOperation());
    }
}
