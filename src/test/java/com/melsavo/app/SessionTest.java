/*
 * Checks how a logged-in session reacts when the backend stops honouring it. Each test starts the
 * app and logs in a fresh account in setUp. One test then signs in again, so the old token is
 * refused, and checks that the profile still loads with a new token. Another suspends the account
 * so the next request ends in a logout popup. The last logs out from the drawer and confirms the
 * old token is gone locally and refused remotely.
 */
package com.melsavo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.melsavo.app.modelos.Sesion;
import com.melsavo.app.utiles.BasicNameValuePair;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.vistas.inicio.AppMelsavo;
import com.melsavo.app.vistas.inicio.PreActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** A logged-in session that expires, is ended by the server, or is closed by the user. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SessionTest {
    private AppMelsavo app;
    private TestApp.Account account;
    private MainActivity main;

    @Before
    public void setUp() {
        app = TestApp.start();
        account = TestApp.newAccount("Eva");
        main = TestApp.logIn(account);
    }

    @Test
    public void invalidSignatureLogsInAgainAndRetries() throws Exception {
        // The token is kept so the test can show afterwards that the app swapped it.
        String token = app.getSesion().getAccessToken();
        // The user signs in again on this device: the app's access token is replaced (-220 from now on).
        assertEquals(0, TestApp.signIn(account.email, account.password).getErrorCode());
        TestApp.tapDrawer(main, 0);
        PerfilActivity perfil = TestApp.next(PerfilActivity.class);
        TextView progress = perfil.findViewById(R.id.tv_progress);
        // The profile only finishes loading if the refused request was retried after a new login;
        // text ending in the completion wording marks that it did.
        TestApp.until("the profile", () -> progress.getText().toString().endsWith("% completado"));
        assertEquals("Eva", ((TextView) perfil.findViewById(R.id.talias)).getText().toString());
        assertNotEquals(token, app.getSesion().getAccessToken());
    }

    @Test
    public void suspendedAccountIsLoggedOut() throws Exception {
        // Suspended from the other device: this one's next request answers -15.
        assertEquals(0, TestApp.signed(account.session, Keys.PUT, Keys.accion_suspender_cuenta,
                Arrays.asList(new BasicNameValuePair("reasonId", "1"), new BasicNameValuePair("reasonText", ""))));
        // Every request from this device now gets -15, and opening drawer row 17 makes one.
        TestApp.tapDrawer(main, 17);
        Dialog[] popup = new Dialog[1];
        // The one-element array lets the lambda keep the dialog it found; only a showing dialog
        // with an accept button counts, so any other dialog is passed over.
        TestApp.until("the logout popup", () -> (popup[0] = ShadowDialog.getLatestDialog()) != null && popup[0].isShowing()
                && popup[0].findViewById(R.id.aceptar) != null);
        assertEquals("This account is suspended", ((TextView) popup[0].findViewById(R.id.texto)).getText().toString());
        popup[0].findViewById(R.id.aceptar).performClick();
        TestApp.next(PreActivity.class);
        // Accepting clears the session and finishes the main screen.
        assertNull(app.getSesion());
        assertTrue(main.isFinishing());
    }

    @Test
    public void logOut() throws Exception {
        Sesion old = app.getSesion();
        TestApp.tapDrawer(main, 19);
        TestApp.next(PreActivity.class);
        assertNull(app.getSesion());
        // The saved preferences must no longer hold the old token, and the backend answers -220 to
        // a request signed with it.
        assertFalse(app.getSharedPreferences("melsavo", 0).getAll().containsValue(old.getAccessToken()));
        assertEquals(-220, TestApp.signed(old, Keys.GET, Keys.accion_myprofile, null));
    }
}
