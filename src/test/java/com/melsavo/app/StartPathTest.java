/*
 * Robolectric tests that drive the app's start screens and check what each one shows. Each test
 * starts from the AppMelsavo instance that TestApp.start() gives and gets accounts and logins from
 * TestApp's helpers. Most tests reach each later screen through TestApp.next with the expected
 * activity class. A few steps hand a condition to TestApp.until, and that condition is built so
 * that only the effect of the step just taken can meet it. The refused-login test skips the
 * network: it builds the 403 reply itself and feeds it to the launcher.
 */
package com.melsavo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import com.melsavo.app.conexiones.ConnectionResponse;
import com.melsavo.app.conexiones.TareaLogin;
import com.melsavo.app.vistas.inicio.AppMelsavo;
import com.melsavo.app.vistas.inicio.ConfirmacionPasswordActivity;
import com.melsavo.app.vistas.inicio.InicioActivity;
import com.melsavo.app.vistas.inicio.LoginActivity;
import com.melsavo.app.vistas.inicio.PreActivity;
import com.melsavo.app.vistas.inicio.RecuperarPasswordActivity;
import com.melsavo.app.vistas.utiles.EmptyActivity;
import com.melsavo.app.vistas.utiles.SinConexionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

/** The start path, from the launcher (InicioActivity) to the welcome, login and main screens. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartPathTest {
    /**
     * The app instance from setUp; tests read its connectivity service, session and user.
     */
    private AppMelsavo app;

    @Before
    public void setUp() {
        app = TestApp.start();
    }

    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if the view
     * is missing from the layout.
     */
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void withoutSessionTheWelcomeScreen() {
        Robolectric.buildActivity(InicioActivity.class).setup();
        PreActivity pre = TestApp.next(PreActivity.class);
        assertEquals("Entrar", text(pre, R.id.entrar));
        assertEquals("REGÍSTRATE", text(pre, R.id.registro));
    }

    @Test
    public void withoutConnectionTheNoConnectionScreen() {
        // Must run before the launcher is built, so that its connectivity check finds no active
        // network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Robolectric.buildActivity(InicioActivity.class).setup();
        SinConexionActivity screen = TestApp.next(SinConexionActivity.class);
        assertEquals("Sin conexión", text(screen, R.id.titulo));
        assertEquals("No hay conexión a internet", text(screen, R.id.texto));
    }

    /** A login refused with 403 shows its page; backing out of the page opens the welcome screen. */
    @Test
    public void backFromTheRefusedLoginPageOpensTheWelcomeScreen() {
        InicioActivity inicio = Robolectric.buildActivity(InicioActivity.class).setup().get();
        // getNextStartedActivity removes the intent it returns. Draining the welcome-screen intent
        // here means the later call gets the page that the refused login opens.
        TestApp.until("the welcome screen", () -> shadowOf(inicio).getNextStartedActivity() != null);
        ConnectionResponse refused = new ConnectionResponse();
        refused.setCode(403);
        // The 403 reply goes through TareaLogin.processResult with empty arguments, and its result
        // goes straight to resultLogin, so no request is sent.
        inicio.resultLogin(new TareaLogin(inicio, "", "", "", false, "").processResult(refused));
        Intent page = shadowOf(inicio).getNextStartedActivity();
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        web.onBackPressed();
        // Hands the page's result code, set by the back press, back to the launcher, as if the
        // page had closed.
        shadowOf(inicio).receiveResult(page, shadowOf(web).getResultCode(), null);
        assertEquals(PreActivity.class.getName(), shadowOf(inicio).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logInWithEmailAndPassword() {
        TestApp.Account a = TestApp.newAccount("Sara");
        Robolectric.buildActivity(InicioActivity.class).setup();
        TestApp.next(PreActivity.class).findViewById(R.id.entrar).performClick();
        LoginActivity login = TestApp.next(LoginActivity.class);
        EditText email = login.findViewById(R.id.registro_nombre), password = login.findViewById(R.id.registro_pass);
        // With only the email filled in, the click must stop before any request with the
        // fill-all-fields message.
        email.setText(a.email);
        login.findViewById(R.id.entrar).performClick();
        assertEquals("Rellena todos los campos", TestApp.lastMessage());

        // Appending "0" gives a password that differs from the account's, so the login is refused.
        password.setText(a.password + "0");
        // The toast count is taken before the click, so the condition below is met only by a toast
        // from this login.
        int shown = ShadowToast.shownToastCount();
        login.findViewById(R.id.entrar).performClick();
        TestApp.until("the login's answer", () -> ShadowToast.shownToastCount() > shown);
        assertEquals("Invalid email or password", TestApp.lastMessage());
        // After the refusal, the app must not have started any activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        password.setText(a.password);
        login.findViewById(R.id.entrar).performClick();
        // The empty screen must come before the main screen. TestApp.next is called in that order.
        TestApp.next(EmptyActivity.class);
        MainActivity main = TestApp.next(MainActivity.class);
        assertEquals("Online", text(main, R.id.main_titulo));
        assertEquals("Sara", app.getUsuario().getAlias());
    }

    @Test
    public void restartWithTheStoredSessionLogsInByItself() {
        TestApp.Account a = TestApp.newAccount("Alba");
        TestApp.logIn(a).finish();
        // The access token is kept so the login after the restart can be told apart from a reused
        // session.
        String token = app.getSesion().getAccessToken();
        TestApp.restart();
        assertEquals("Alba", app.getUsuario().getAlias());
        // A different token shows that the restart opened a new session instead of keeping the
        // stored one.
        assertNotEquals(token, app.getSesion().getAccessToken());
    }

    @Test
    public void recoverPassword() {
        TestApp.Account a = TestApp.newAccount("Nuria");
        // Built straight from LoginActivity, without the launcher, since only the forgot-password
        // link is under test.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forgot).performClick();
        RecuperarPasswordActivity screen = TestApp.next(RecuperarPasswordActivity.class);
        screen.findViewById(R.id.enviar).performClick();
        assertEquals("Introduce tu email", TestApp.lastMessage());

        ((EditText) screen.findViewById(R.id.email)).setText("nadie." + a.email);
        int shown = ShadowToast.shownToastCount();
        screen.findViewById(R.id.enviar).performClick();
        TestApp.until("the server's answer", () -> ShadowToast.shownToastCount() > shown);
        assertEquals("There is no account with this email", TestApp.lastMessage());

        ((EditText) screen.findViewById(R.id.email)).setText(a.email);
        screen.findViewById(R.id.enviar).performClick();
        ConfirmacionPasswordActivity done = TestApp.next(ConfirmacionPasswordActivity.class);
        // After a successful request the recovery screen closes itself as it opens the
        // confirmation.
        assertTrue(screen.isFinishing());
        assertTrue(TestApp.texts(done).contains("Te hemos enviado un email para recuperar tu contraseña."));
    }
}
