package com.melsavo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melsavo.app.conexiones.ConnectionResponse;
import com.melsavo.app.conexiones.Connector;
import com.melsavo.app.conexiones.TareaLogin;
import com.melsavo.app.delegates.LoginDelegate;
import com.melsavo.app.delegates.MDelegate;
import com.melsavo.app.gestores.GestorRegistro;
import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.gestores.Mresponse;
import com.melsavo.app.modelos.Sesion;
import com.melsavo.app.utiles.AESUtils;
import com.melsavo.app.utiles.HMAC;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.utiles.NameValuePair;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.inicio.AppMelsavo;
import com.melsavo.app.vistas.inicio.InicioActivity;
import com.melsavo.app.vistas.inicio.LoginActivity;
import com.melsavo.app.vistas.utiles.EmptyActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Test support: starts the app (an uncaught exception in any app thread fails the test instead of
 * ending the JVM), runs its main looper while its requests go to the running servers, follows the
 * activities it starts, and creates accounts through the app's own requests (sign-up as
 * RegistroActivity and Registro2Activity send it).
 */
public final class TestApp {
    /** The device the accounts are created from: not the app's own. */
    public static final String OTHER_DEVICE = "test-device-2";
    /**
     * Volatile because app threads write it and the test thread reads it.
     */
    private static volatile Throwable crash;

    private TestApp() {
    }

    /** Call first in each test (with @LazyApplication ON, so the app starts after the handler is set). */
    public static AppMelsavo start() {
        // Cleared so that a crash from an earlier test does not fail this one.
        crash = null;
        // Records the crash instead of letting it end the JVM; until() reports it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash = e);
        AndroidHttp.install();
        return (AppMelsavo) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds; fails after 20 s or when an app thread crashed. */
    public static void until(String what, BooleanSupplier condition) {
        // The 20 s limit is wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            // Checked before the timeout, so a crash is reported as a crash.
            if (crash != null) throw new AssertionError("the app crashed", crash);
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            // Advances the main looper's clock by 100 ms. The 50 ms real sleep gives request
            // threads time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the next activity the app starts, checks its class and creates it. */
    public static <T extends Activity> T next(Class<T> expected) {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] started = new Intent[1];
        // Each call consumes one started intent, so consecutive next() calls follow start order.
        // An unexpected screen fails the assertion instead of being skipped.
        until(expected.getSimpleName(), () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        // Built from the started intent, so the screen gets its extras.
        return Robolectric.buildActivity(expected, started[0]).setup().get();
    }

    /** Logs the account in on the login screen as a person does; returns the main screen it reaches. */
    public static MainActivity logIn(Account a) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.registro_nombre)).setText(a.email);
        ((EditText) login.findViewById(R.id.registro_pass)).setText(a.password);
        login.findViewById(R.id.entrar).performClick();
        // EmptyActivity always comes between login and the main screen.
        next(EmptyActivity.class);
        return next(MainActivity.class);
    }

    /** A new process (only what the app stored is left) starts and logs in by itself; returns the main screen it reaches. */
    public static MainActivity restart() {
        ((AppMelsavo) RuntimeEnvironment.getApplication()).clearVars();
        Robolectric.buildActivity(InicioActivity.class).setup();
        next(EmptyActivity.class);
        return next(MainActivity.class);
    }

    /** A sign-in of the account typed on this device's login screen (TareaLogin as LoginActivity sends it). */
    public static Mresponse signIn(String email, String password) throws Exception {
        // The password is URL-encoded before encryption, and autologin 0 marks a typed sign-in.
        JSONObject json = new JSONObject().put("user", email).put("password", URLEncoder.encode(password, "utf-8"))
                .put("version", AppMelsavo.getInstance().getVersionCode()).put("date", Utiles.getDate("yyyy-MM-dd HH:mm:ss")).put("autologin", 0);
        Map<String, String> fields = AESUtils.encrypt(json.toString());
        Receiver r = new Receiver();
        // The three parts of the encryption result are passed as the login screen passes them.
        new TareaLogin(r, fields.get("CIPHER_TEXT"), fields.get("AUTH_TAG"), fields.get("NONCE"), false, "").execute();
        return r.await();
    }

    /** The drawer row at this position (0 is the user's header), laid out. */
    public static View drawerRow(MainActivity main, int position) {
        RecyclerView list = main.findViewById(R.id.main_menu_lista);
        // Scrolls before layout so that the requested position is among the laid-out rows.
        list.scrollToPosition(position);
        // Without measure and layout the RecyclerView creates no view holders, and
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static void tapDrawer(MainActivity main, int position) {
        // The header row's clickable view differs from the other rows'.
        drawerRow(main, position).findViewById(position == 0 ? R.id.cabaceraLayout : R.id.root).performClick();
    }

    /** A request signed with another client's session (not the app's), straight to the server; returns status.errorCode. */
    public static int signed(Sesion s, String method, String action, List<NameValuePair> params) throws Exception {
        // The same date string must go into both the header and the signed text.
        String date = Utiles.getDate();
        String header = "Credential=" + s.getAccessToken() + ",Date=" + date + ",Signature="
                + HMAC.hmacDigest("method=/" + action + "&date=" + date, s.getSecretToken(), "HmacSHA256");
        ConnectionResponse c = method.equals(Keys.PUT) ? Connector.call_put(action, header, params)
                : method.equals(Keys.POST) ? Connector.call_post(action, header, params) : Connector.call_get(action, "", header);
        return new JSONObject(c.getCadena()).getJSONObject("status").getInt("errorCode");
    }

    /** The texts a screen (or dialog) shows, each followed by a new line. */
    public static String texts(View v) {
        // Views that are not VISIBLE are skipped together with their children.
        if (v.getVisibility() != View.VISIBLE) return "";
        // Every TextView subclass counts, including buttons and edit fields.
        StringBuilder b = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    public static String texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    /** The text of the last message (custom toast) the app showed, or null. */
    public static String lastMessage() {
        if (ShadowToast.getLatestToast() == null) return null;
        View v = ShadowToast.getLatestToast().getView();
        // The app's custom toasts have a view holding toast_text. A plain text toast has none, so
        // its text is used instead.
        return v == null ? ShadowToast.getTextOfLatestToast() : ((TextView) v.findViewById(R.id.toast_text)).getText().toString();
    }

    /** Receives the replies of requests the test sends itself. */
    public static final class Receiver extends ContextWrapper implements MDelegate, LoginDelegate {
        /**
         * Holds one reply at a time; a second reply before await() replaces the first.
         */
        public Mresponse reply;

        public Receiver() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public void result(Mresponse r) {
            reply = r;
        }

        @Override
        public void resultLogin(Mresponse r) {
            reply = r;
        }

        public Mresponse await() {
            until("the server's reply", () -> reply != null);
            Mresponse r = reply;
            // Reset so that the next await() waits for a new reply; newAccount reuses one Receiver
            // for two requests.
            reply = null;
            return r;
        }
    }

    /**
     * A complete account (status 1) signed up from OTHER_DEVICE with a fresh e-mail, as the sign-up
     * screens send it; the app is left without a session. Returns e-mail, password and that
     * device's session.
     */
    public static Account newAccount(String alias) {
        return newAccount(alias, 0, 1990, 34028001);
    }

    /** As newAccount(alias), with this gender (0 woman, 1 man), birth year and city of geo.tsv. */
    public static Account newAccount(String alias, int sexo, int year, int city) {
        AppMelsavo app = (AppMelsavo) RuntimeEnvironment.getApplication();
        Receiver r = new Receiver();
        Map<String, String> credential = Utiles.getCredential(false);
        Map<String, Object> data = new HashMap<>();
        data.put("nombre", alias);
        data.put("email", alias.toLowerCase() + "." + UUID.randomUUID().toString().substring(0, 8) + "@example.com");
        data.put("fecha_y", year);
        data.put("fecha_m", 5);
        data.put("fecha_d", 17);
        data.put("sexo", sexo);
        data.put("city", city);
        // Integer division, so 34028001 gives 34028.
        data.put("province", city / 1000);
        data.put("country", 34);
        data.put("credential", credential.get("arg_credentials"));
        data.put("tag", credential.get("arg_aes_auth_tag"));
        data.put("nonce", credential.get("arg_aes_nonce"));
        data.put("lang", Utiles.getLang());
        data.put("deviceId", OTHER_DEVICE);
        MRoute.call_register(r, data, Keys.accion_register_new);
        Mresponse signUp = r.await();
        // The server's error message becomes the assertion's message.
        assertEquals(signUp.getErrorMessage(), 0, signUp.getErrorCode());
        // The sign-up leaves the account incomplete; the profile update below completes it.
        assertEquals("INCOMPLETE", GestorRegistro.procesar(r, signUp.getResult().toString(), true).getOperation());
        HashMap<Integer, String> to = new HashMap<>();
        to.put(0, "1");
        Map<String, Object> profile = new HashMap<>();
        profile.put("to", to);
        profile.put("seek", 1);
        profile.put("where", 1);
        profile.put("confirmation", 1);
        MRoute.call_update_register(r, profile);
        assertEquals(0, r.await().getErrorCode());
        // The password and session are read from the app after the sign-up; clearSession() then
        // leaves the test logged out.
        Account a = new Account((String) data.get("email"), app.getPassLogin(), app.getSesion());
        assertNotNull(a.password);
        app.clearSession();
        return a;
    }

    /**
     * Grants the account a VIP pack ("vip", pack id) or credits ("credits", amount) through the
     * backend's admin entry point (a file moved into its data dir's admin/, see backend.Premium),
     * and waits until the backend has applied it.
     */
    public static void grant(Account a, String what, int value) throws Exception {
        // The file name is random, so grants never overwrite each other.
        Path file = Paths.get("target/server-data/admin", UUID.randomUUID() + ".tsv");
        // Written under target first, so the backend never sees a partly written file.
        Path tmp = Files.write(Files.createTempFile(Paths.get("target"), "grant", ".tmp"), (a.email + "\t" + what + "\t" + value + "\n").getBytes(StandardCharsets.UTF_8));
        // The move is atomic only when the source and target are on the same file system.
        Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE);
        // The backend removes the file once it has applied the grant.
        until("the grant", () -> !Files.exists(file));
    }

    /** The account as the backend keeps it (its data dir's db.json). */
    public static JSONObject stored(Account a) throws Exception {
        // Read fresh on each call, so it shows the backend's latest write.
        JSONObject db = new JSONObject(new String(Files.readAllBytes(Paths.get("target/server-data/db.json")), StandardCharsets.UTF_8));
        // With no match, getJSONObject goes past the end of the array and throws JSONException.
        for (int i = 0; ; i++) {
            JSONObject u = db.getJSONArray("users").getJSONObject(i);
            if (u.getString("email").equals(a.email)) return u;
        }
    }

    public static final class Account {
        public final String email, password;
        /** The session of OTHER_DEVICE (from the sign-up). */
        public final Sesion session;

        Account(String email, String password, Sesion session) {
            this.email = email;
            this.password = password;
            this.session = session;
        }
    }
}
