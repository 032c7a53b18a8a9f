/*
 * Exercises push handling end to end under Robolectric. A Firebase message is built and handed to
 * the app's messaging service on its own thread, and the resulting notification is read back from
 * the shadow notification manager. Tapping it sends its pending intent, after which the app asks
 * ProcessPhoenix to restart into InicioActivity; the test replays that restart and waits for
 * MainActivity to show the pushed screen. Other tests cover the local notification store, which a
 * new login empties, and the push token's route from onNewToken through login to the backend's
 * device map, and out again at logout.
 */
package com.melsavo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.RemoteMessage;
import com.melsavo.app.modelos.Notificacion;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.inicio.AppMelsavo;
import com.melsavo.app.vistas.inicio.InicioActivity;
import com.melsavo.app.vistas.inicio.PreActivity;
import com.melsavo.app.vistas.utiles.EmptyActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** A push posts its notification, a tap restarts the app on the pushed screen; the push token reaches the backend. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PushTest {
    private AppMelsavo app;
    /**
     * Read by push to find the posted notification.
     */
    private NotificationManager notifications;
    private TestApp.Account account;

    @Before
    public void setUp() {
        app = TestApp.start();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        account = TestApp.newAccount("Eva");
    }

    /** Hands FCM's message (the push service's payload: title, body JSON, icon) to the app's service, on a worker thread as FCM does. */
    private Notification push(JSONObject body) throws Exception {
        // Clearing first makes index 0 of the posted list the notification from this message.
        notifications.cancelAll();
        RemoteMessage message = new RemoteMessage.Builder("100000000000@fcm.googleapis.com").addData("title", "Melsavo")
                .addData("body", body.toString()).addData("icon", "https://static.example/sinfoto.png").build();
        MFFirebaseMessagingService service = Robolectric.buildService(MFFirebaseMessagingService.class).create().get();
        // Delivering on a separate thread and joining it keeps the call blocking for the test
        // while the service runs off the main thread, as FCM calls it.
        Thread fcm = new Thread(() -> service.onMessageReceived(message));
        fcm.start();
        fcm.join();
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    /** Taps the notification and follows the restart the app asks ProcessPhoenix for. */
    private MainActivity tap(Notification n, Class<? extends Activity> opens) throws Exception {
        // The screen the notification opens is consumed first; the next started activity must then
        // be the ProcessPhoenix restart.
        n.contentIntent.send();
        TestApp.next(opens);
        Intent phoenix = shadowOf(app).getNextStartedActivity();
        assertEquals("com.jakewharton.processphoenix.PhoenixActivity", phoenix.getComponent().getClassName());
        // The restart intents come as a parcelable list extra. The first one must target
        // InicioActivity, which is then built from that very intent so its extras decide the
        // landing screen.
        Intent restart = phoenix.<Intent>getParcelableArrayListExtra("phoenix_restart_intents").get(0);
        assertEquals(InicioActivity.class.getName(), restart.getComponent().getClassName());
        Robolectric.buildActivity(InicioActivity.class, restart).setup();
        // The restarted app goes through EmptyActivity before MainActivity, and both are consumed
        // in that order.
        TestApp.next(EmptyActivity.class);
        MainActivity main = TestApp.next(MainActivity.class);
        // MainActivity is returned only once its content container holds a fragment.
        TestApp.until("the pushed screen", () -> shown(main) != null);
        return main;
    }

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_contenido);
    }

    private static String text(Notification n, String key) {
        return n.extras.getCharSequence(key).toString();
    }

    @Test
    public void alertsShowTheirTextAndOpenTheApp() throws Exception {
        // Logging in and then finishing the main screen leaves the session in place with no screen
        // open, so the tap has to restart the app.
        TestApp.logIn(account).finish();
        JSONObject item = new JSONObject().put("type", "alert").put("title", "Novedades").put("message", "Nuevas funciones");
        Notification n = push(new JSONObject().put("item", item));
        assertEquals("Novedades", text(n, Notification.EXTRA_TITLE));
        assertEquals("Nuevas funciones", text(n, Notification.EXTRA_TEXT));
        // An alert opens through NotificationActivity, and its message ends up in a dialog over
        // the list fragment.
        MainActivity main = tap(n, NotificationActivity.class);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Nuevas funciones", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertTrue(shown(main) instanceof ListadoFragment);
        alert.dismiss();

        // The same item is reused with only its type and title changed; as alertAction it keeps
        // the new title in the notification but leaves no dialog showing after the tap.
        item.put("type", "alertAction").put("title", "Oferta");
        n = push(new JSONObject().put("item", item));
        assertEquals("Oferta", text(n, Notification.EXTRA_TITLE));
        main = tap(n, NotificationActivity.class);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shown(main) instanceof ListadoFragment);
    }

    /** Pushes about another person, one of each subtype: the tap opens its screen for the logged-in user. */
    @Test
    public void pushesAboutAPersonOpenTheirScreen() throws Exception {
        TestApp.Account leo = TestApp.newAccount("Leo");
        TestApp.logIn(account).finish();
        // The user object describes the other account, so each tap leads to a screen about that
        // account.
        JSONObject user = new JSONObject().put("id", leo.session.getUserId()).put("alias", "Leo")
                .put("photoURL", "https://static.example/sinfoto.png").put("gender", 0);
        String[] subtypes = {"message", "mobi", "visit", "like", "chat"};
        Class<?>[] screens = {ComunicacionesFragment.class, MobisFragment.class, VisitasFragment.class, LesGustoFragment.class, ChatsFragment.class};
        MainActivity main = null;
        for (int i = 0; i < subtypes.length; i++) {
            // The tip becomes the notification text, while the title comes from the user's alias.
            JSONObject item = new JSONObject().put("type", "user").put("tip", "Leo: " + subtypes[i]).put("subtype", subtypes[i]);
            Notification n = push(new JSONObject().put("item", item).put("user", user));
            assertEquals("Leo", text(n, Notification.EXTRA_TITLE));
            assertEquals("Leo: " + subtypes[i], text(n, Notification.EXTRA_TEXT));
            // The first four subtypes open through NotificationActivity and chat through
            // NotificationChatActivity; the index check relies on chat staying last in both
            // arrays.
            main = tap(n, i < 4 ? NotificationActivity.class : NotificationChatActivity.class);
            assertEquals(subtypes[i], screens[i], shown(main).getClass());
            // After each restart, the logged-in user is still the receiving account, not the one
            // the push is about.
            assertEquals("Eva", app.getUsuario().getAlias());
        }
        // Only the last screen's arguments are checked: the chats fragment receives the other
        // account's id.
        assertEquals(leo.session.getUserId(), shown(main).requireArguments().getString("ID_PERSONA"));
    }

    /** The store keeps each notification shown; a login on this device empties it. */
    @Test
    public void storeKeepsThePushesUntilTheNextLogin() throws Exception {
        TestApp.logIn(account).finish();
        // Two notifications are shown directly, without FCM, and both are written to the local
        // store in the order shown.
        Utiles.mostrarNotificacionSimple(app, null, "Uno", "Primero", "");
        Utiles.mostrarNotificacionSimple(app, null, "Dos", "Segundo", "alert#Dos#Segundo");
        List<Notificacion> stored = app.getDataBaseHelper().getAllNotifs();
        assertEquals(2, stored.size());
        assertEquals("Segundo", stored.get(1).getMensaje());
        assertEquals("alert#Dos#Segundo", stored.get(1).getSubtipo());
        // The pattern "Prim%" selects exactly one of the two stored rows.
        assertEquals(1, app.getDataBaseHelper().getNoticacionesByType("Prim%").size());
        // A second login on the same device empties the store.
        TestApp.logIn(account).finish();
        assertTrue(app.getDataBaseHelper().getAllNotifs().isEmpty());
    }

    /** The token FCM issues is stored (onNewToken) and sent with the login: the server keeps it for this device until the logout. */
    @Test
    public void tokenReachesTheBackendAndLogoutClearsIt() throws Exception {
        // The backend's device map is keyed by this id, so the same value is used to read it.
        String device = Utiles.getDeviceId(app);
        // The token arrives before any login, so the login that follows must carry it to the
        // backend.
        Robolectric.buildService(MFFirebaseMessagingService.class).create().get().onNewToken("fcm-1");
        MainActivity main = TestApp.logIn(account);
        assertEquals("fcm-1", devices().getString(device));
        // Drawer row 19 logs out and leads to PreActivity; afterwards the device entry is gone
        // from the backend.
        TestApp.tapDrawer(main, 19);
        TestApp.next(PreActivity.class);
        assertFalse(devices().has(device));
    }

    /** This account's devices as the backend keeps them (deviceId -> push token). */
    private JSONObject devices() throws Exception {
        return TestApp.stored(account).getJSONObject("devices");
    }
}
