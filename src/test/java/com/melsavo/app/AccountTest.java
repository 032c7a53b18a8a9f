/*
 * Robolectric tests that drive the app's screens against the backend through TestApp. They change
 * account settings, restart the app, and check what comes back. The helpers chain together: alerts
 * logs in only when main is null and opens the settings. privacy and accountScreen start from
 * alerts and move to a tab. send presses the action-bar button. back hands a finished screen's
 * result to its caller by hand. The fields main and ajustes carry the current screens between
 * these helpers.
 */
package com.melsavo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.viewpager.widget.ViewPager;

import com.melsavo.app.modelos.SettingAlert;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.vistas.ajustes.EliminarCuentaActivity;
import com.melsavo.app.vistas.ajustes.SuspenderCuentaActivity;
import com.melsavo.app.vistas.inicio.AppMelsavo;
import com.melsavo.app.vistas.inicio.PreActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Settings, invisibility, suspending and deleting the account. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AccountTest {
    /**
     * Created fresh for each test in setUp.
     */
    private AppMelsavo app;
    private TestApp.Account account;
    /**
     * A null value means no login yet. Tests store the screen returned by restart here, so alerts
     * reuses it instead of logging in again.
     */
    private MainActivity main;
    /**
     * Set only by accountScreen, so the suspend and delete tests can pass results to it through
     * back.
     */
    private AjustesActivity ajustes;

    @Before
    public void setUp() {
        // Each test gets a new app and a new account, so settings from one test do not carry into
        // another.
        app = TestApp.start();
        account = TestApp.newAccount("Lucia");
    }

    /** The drawer's gear opens the settings; returns the alerts list once loaded. */
    private ListView alerts() {
        // Logs in lazily: only the first call of a test without a stored main logs in.
        if (main == null) main = TestApp.logIn(account);
        TestApp.drawerRow(main, 0).findViewById(R.id.ajustes).performClick();
        AjustesActivity ajustes = TestApp.next(AjustesActivity.class);
        // The list counts as loaded only when its adapter holds exactly 6 alerts. A different
        // number keeps until waiting.
        TestApp.until("the alerts", () -> ajustes.findViewById(R.id.list) != null
                && ((ListView) ajustes.findViewById(R.id.list)).getAdapter().getCount() == 6);
        return ajustes.findViewById(R.id.list);
    }

    @Test
    public void settingKeptAfterRestart() {
        ListView list = alerts();
        // Clicks the online toggle in a row view from the adapter. The change is expected to be
        // sent when the screen is left with Back. After the restart, Messages must read online 0
        // and offline 1.
        list.getAdapter().getView(0, null, list).findViewById(R.id.ionline).performClick();
        ((AjustesActivity) list.getContext()).onBackPressed();

        // The restart's automatic login yields a new MainActivity. Storing it keeps alerts from
        // logging in a second time.
        main = TestApp.restart();
        SettingAlert messages = (SettingAlert) alerts().getAdapter().getItem(0);
        assertEquals("Messages", messages.getName());
        assertEquals(0, messages.getOnline());
        assertEquals(1, messages.getOffline());
    }

    /** The screen turned (recreated) before the change: its restored tabs' changes are still sent when it is left. */
    @Test
    public void settingKeptWhenChangedAfterRotation() {
        main = TestApp.logIn(account);
        TestApp.drawerRow(main, 0).findViewById(R.id.ajustes).performClick();
        // Builds the settings screen from the intent that the drawer click started, through a
        // controller, so the test can recreate it.
        ActivityController<AjustesActivity> screen = Robolectric.buildActivity(AjustesActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // Recreating stands in for a rotation, and the tabs are rebuilt from saved state before
        // the change is made.
        screen.recreate();
        AjustesActivity turned = screen.get();
        TestApp.until("the alerts", () -> turned.findViewById(R.id.list) != null
                && ((ListView) turned.findViewById(R.id.list)).getAdapter().getCount() == 6);
        ListView list = turned.findViewById(R.id.list);
        list.getAdapter().getView(0, null, list).findViewById(R.id.ionline).performClick();
        turned.onBackPressed();

        main = TestApp.restart();
        SettingAlert messages = (SettingAlert) alerts().getAdapter().getItem(0);
        assertEquals("Messages", messages.getName());
        assertEquals(0, messages.getOnline());
    }

    /** The privacy tab once the backend's values are shown. */
    private AjustesActivity privacy() {
        // Reuses alerts so that the settings screen is open and loaded before switching to tab 3.
        AjustesActivity ajustes = (AjustesActivity) alerts().getContext();
        ((ViewPager) ajustes.findViewById(R.id.viewpager)).setCurrentItem(3);
        // Waits until p3 or p4 is checked. That shows the backend's values have been applied to
        // the tab.
        TestApp.until("the privacy tab", () -> ajustes.findViewById(R.id.p3) != null
                && (((RadioButton) ajustes.findViewById(R.id.p3)).isChecked() || ((RadioButton) ajustes.findViewById(R.id.p4)).isChecked()));
        return ajustes;
    }

    @Test
    public void privacyKeepsBothSettingsAfterRestart() {
        AjustesActivity ajustes = privacy();
        // Picks two options. After the restart, both must be checked and p1 must not.
        ajustes.findViewById(R.id.p2).performClick();
        ajustes.findViewById(R.id.p4).performClick();
        ajustes.onBackPressed();

        main = TestApp.restart();
        ajustes = privacy();
        assertTrue(((RadioButton) ajustes.findViewById(R.id.p2)).isChecked());
        assertTrue(((RadioButton) ajustes.findViewById(R.id.p4)).isChecked());
        assertFalse(((RadioButton) ajustes.findViewById(R.id.p1)).isChecked());
    }

    @Test
    public void invisibleLeavesTheOnlineList() {
        // The witness account is passed to SupportTest.online alongside the account being checked.
        TestApp.Account other = TestApp.newAccount("Bruno"), witness = TestApp.newAccount("Carla");
        main = TestApp.logIn(account);
        // A baseline: the other account must first be online, so the final false can only come
        // from the invisibility toggle.
        assertTrue(SupportTest.online(main, other, witness));
        main.finish();
        main = TestApp.logIn(other);
        // Drawer row 8 holds the invisibility toggle.
        TestApp.drawerRow(main, 8).findViewById(R.id.toogle_invisible).performClick();
        // Waits until the app's user reports invisible, which shows the toggle's request has
        // finished.
        TestApp.until("invisible", () -> app.getUsuario().isInvisible());
        main.finish();
        main = TestApp.logIn(account);
        assertFalse(SupportTest.online(main, other, witness));
    }

    /** The app's login starts visible (its reply carries no invisibility): so does the member, here at a restart's automatic login. */
    @Test
    public void aLoginMakesMeVisibleAgain() {
        TestApp.Account witness = TestApp.newAccount("Carla");
        main = TestApp.logIn(account);
        TestApp.drawerRow(main, 8).findViewById(R.id.toogle_invisible).performClick();
        TestApp.until("invisible", () -> app.getUsuario().isInvisible());
        main.finish();
        // The restart logs the account in automatically, which must make it visible again. The
        // screen is closed at once, and a third account then checks the online list.
        TestApp.restart().finish();
        main = TestApp.logIn(TestApp.newAccount("Bruno"));
        assertTrue(SupportTest.online(main, account, witness));
    }

    /** The settings' account tab, then the suspend or delete screen with a reason picked and a text typed. */
    private <T extends Activity> T accountScreen(Class<T> screen, int button) {
        // Stored in the field so back(…, ajustes) can deliver the screen's result later.
        ajustes = (AjustesActivity) alerts().getContext();
        ((ViewPager) ajustes.findViewById(R.id.viewpager)).setCurrentItem(4);
        TestApp.until("the account tab", () -> ajustes.findViewById(button) != null);
        ajustes.findViewById(button).performClick();
        T s = TestApp.next(screen);
        s.findViewById(R.id.tema).performClick();
        // Picks item 1 of the reason dialog. suspendRetriedAfterReloginKeepsItsReason shows that
        // item 1 is stored as reason id 2.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        ((EditText) s.findViewById(R.id.texto)).setText("A break");
        return s;
    }

    /** Sends the screen's form from its action bar. */
    private static <T extends Activity> T send(T s) {
        // The send button sits in the action bar's custom view, not in the content layout.
        s.getActionBar().getCustomView().findViewById(R.id.enviar).performClick();
        return s;
    }

    /** The finished screen's result goes to the one that opened it. */
    private static void back(Activity finished, Activity caller) {
        // Waits until the screen is finishing, then replays its result code and intent to the
        // caller with receiveResult.
        TestApp.until(finished.getLocalClassName() + " closed", finished::isFinishing);
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    @Test
    public void suspendThenReactivateAtLogin() throws Exception {
        // The result goes from the suspend screen to the settings screen, then from the settings
        // screen to main, which leads to PreActivity.
        back(send(accountScreen(SuspenderCuentaActivity.class, R.id.borrar_perfil)), ajustes);
        back(ajustes, main);
        TestApp.next(PreActivity.class);
        // A signed profile request with the old session returns -15 after suspending. After a new
        // login the same request returns 0, which shows the account is active again.
        assertEquals(-15, TestApp.signed(account.session, Keys.GET, Keys.accion_myprofile, null));
        main = TestApp.logIn(account);
        assertEquals(0, TestApp.signed(account.session, Keys.GET, Keys.accion_myprofile, null));
    }

    /** The session expired (the account signed in again elsewhere): the suspend sent again after the re-login keeps its reason and text. */
    @Test
    public void suspendRetriedAfterReloginKeepsItsReason() throws Exception {
        SuspenderCuentaActivity suspend = accountScreen(SuspenderCuentaActivity.class, R.id.borrar_perfil);
        // Signing in here invalidates the session the open screen holds. The send that follows
        // must log in again and resend.
        assertEquals(0, TestApp.signIn(account.email, account.password).getErrorCode()); // -220 from now on
        back(send(suspend), ajustes);
        // Reads the account as stored by the backend. Dialog item 1 must arrive as id 2 with the
        // typed text.
        JSONObject reason = TestApp.stored(account).getJSONObject("suspendReason");
        assertEquals(2, reason.getInt("id"));
        assertEquals("A break", reason.getString("text"));
    }

    @Test
    public void deleteAccountThenLoginFails() throws Exception {
        EliminarCuentaActivity eliminar = send(accountScreen(EliminarCuentaActivity.class, R.id.eliminar_perfil));
        // Waits for the confirmation dialog and its accept button. Accepting is what completes the
        // deletion.
        TestApp.until("the confirmation", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.aceptar) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.aceptar).performClick();
        back(eliminar, ajustes);
        back(ajustes, main);
        TestApp.next(PreActivity.class);
        // After deletion, a login with the same credentials fails with -219.
        assertEquals(-219, TestApp.signIn(account.email, account.password).getErrorCode());
    }
}
