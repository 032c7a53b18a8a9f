/*
 * Logs a fresh account in through the running service. It checks that a wrong and a right password
 * get the expected status, that the login reply fills the application's user and session, and that
 * the server accepts only correctly signed requests. status sends one GET with a given
 * Authorization header and returns the errorCode of the reply envelope, so each signature case
 * comes down to 0 or -220. setUp gives every test a new application and account.
 */
package com.melsavo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.melsavo.app.conexiones.Connector;
import com.melsavo.app.gestores.GestorRegistro;
import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.gestores.Mresponse;
import com.melsavo.app.modelos.Sesion;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;


/** The AES-GCM login credential and the HMAC signature, against the running backend replacement. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LoginProtocolTest {
    private AppMelsavo app;
    /**
     * Holds the email, the password and the first session made when the account was created; the
     * tests compare the fresh login against that session.
     */
    private TestApp.Account account;

    @Before
    public void setUp() {
        app = TestApp.start();
        account = TestApp.newAccount("Marta");
    }

    private Mresponse login(String password) throws Exception {
        return TestApp.signIn(account.email, password);
    }

    @Test
    public void loginWithTheCredential() throws Exception {
        Mresponse wrong = login(account.password + "x");
        assertEquals(-219, wrong.getErrorCode());
        assertEquals("Invalid email or password", wrong.getErrorMessage());

        Mresponse ok = login(account.password);
        assertEquals(0, ok.getErrorCode());
        // procesar must read the login reply before the user and session can be checked; the
        // result map is passed in text form.
        assertFalse(GestorRegistro.procesar(app, ok.getResult().toString(), true).hasError());
        assertEquals(account.email, app.getUsuario().getEmail());
        assertEquals("Marta", app.getUsuario().getAlias());
        assertEquals(account.password, app.getPassLogin());
        // A new login issues a new access token, so it differs from the one made when the account
        // was created.
        assertNotEquals(account.session.getAccessToken(), app.getSesion().getAccessToken());
    }

    private static int status(String action, String query, String header) throws Exception {
        // Reads status.errorCode from the raw reply text; a body without that object throws
        // JSONException and fails the test.
        return new JSONObject(Connector.call_get(action + query, "", header).getCadena()).getJSONObject("status").getInt("errorCode");
    }

    @Test
    public void signatureCheck() throws Exception {
        // Logs in first, so the session holds tokens the server accepts and the offset matches the
        // server clock.
        GestorRegistro.procesar(app, login(account.password).getResult().toString(), true);
        // Signed as MRoute signs: the action itself, the bare action of a paged one.
        assertEquals(0, status(Keys.accion_myprofile, "", MRoute.getHeader(Keys.accion_myprofile)));
        // The query string is added after signing: the header is made for the bare action, and the
        // server still answers 0.
        assertEquals(0, status(Keys.accion_online, "?page=1&items=50", MRoute.getHeader(Keys.accion_online)));
        // Another action's signature, another secret, or a date 11 minutes off: -220 (the app re-logs in).
        assertEquals(-220, status(Keys.accion_myprofile, "", MRoute.getHeader(Keys.accion_online)));
        Sesion mine = app.getSesion();
        // Keeps the current access token but takes the secret from the account's first session, so
        // the signature no longer matches the token.
        Sesion forged = new Sesion();
        forged.setAccessToken(mine.getAccessToken());
        forged.setSecretToken(account.session.getSecretToken());
        app.setSesion(forged);
        assertEquals(-220, status(Keys.accion_myprofile, "", MRoute.getHeader(Keys.accion_myprofile)));
        // Restores the real session, so that in the last case only the date is off.
        app.setSesion(mine);
        // Moving the offset back 11 minutes puts the Date in the header 11 minutes behind the
        // server clock.
        app.setOffsetTime(app.getOffsetTime() - 11 * 60_000);
        assertEquals(-220, status(Keys.accion_myprofile, "", MRoute.getHeader(Keys.accion_myprofile)));
    }
}
