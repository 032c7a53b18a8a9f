/*
 * Drives the premium flows through the real screens under Robolectric: from the profile's VIP
 * button to the pack list, from settings and the legal screen to a VIP's cancel and renew, and
 * from the drawer to a screen with an ad slot. Each test starts the app, logs in a fresh account
 * and then waits on visible text or view state, since these screens fill in asynchronously. The
 * purchase test ends by asking the backend directly for the premium profile, to show that nothing
 * was granted.
 */
package com.melsavo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.vistas.base.LegalActivity;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

/** The premium screen (packs, prices, an unpaid purchase), a VIP's renewal and cancel, and ads. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PremiumTest {

    @Test
    public void aPurchaseWithoutPlayStaysUnpaid() throws Exception {
        // The application is kept so the last check can read the user's VIP level from local state
        // as well as from the server.
        AppMelsavo app = TestApp.start();
        MainActivity main = TestApp.logIn(TestApp.newAccount("Marta"));
        TestApp.tapDrawer(main, 0);
        PerfilActivity perfil = TestApp.next(PerfilActivity.class);
        perfil.findViewById(R.id.hazvip).performClick();

        PremiumActivity premium = TestApp.next(PremiumActivity.class);
        ViewGroup precios = premium.findViewById(R.id.precios);
        // The wait for the four rows comes first because the click at index 1 below needs the rows
        // to be built.
        TestApp.until("the prices", () -> precios.getChildCount() == 4);
        String texts = TestApp.texts(premium);
        // The texts are passed as the failure message so a mismatch shows the whole screen; the
        // second phrase stops at the parenthesis, so only the pack's label and price are matched.
        assertTrue(texts, texts.contains("Habla con quien quieras") && texts.contains("3 meses - 29,99 € (2"));
        assertTrue(texts, texts.contains("ahorras un 33%"));
        // With no billing in the test environment, the screen ends up showing the not-available
        // string; only after that answer does a tap on a pack take the unavailable path.
        TestApp.until("Play's answer", () -> TestApp.texts(premium).contains(premium.getString(R.string.premium_no_disponible)));
        precios.getChildAt(1).performClick();
        assertEquals(premium.getString(R.string.premium_no_disponible), TestApp.lastMessage());

        TestApp.Receiver r = new TestApp.Receiver();
        MRoute.call_get_profile_premium(r, null);
        // The response is unwrapped twice: the receiver's result is parsed as JSON, its "result"
        // field is itself a JSON string, and that string holds the items object.
        JSONObject items = new JSONObject(new JSONObject(r.await().getResult().toString()).getString("result")).getJSONObject("items");
        // A null vip, zero credits and a local VIP level of 0 together show that the refused
        // purchase left the account unchanged on both sides.
        assertTrue(items.isNull("vip"));
        assertEquals(0, items.getInt("credits"));
        assertEquals(0, app.getUsuario().getVip());
    }

    @Test
    public void aVipCancelsAndRenews() throws Exception {
        TestApp.start();
        TestApp.Account lucas = TestApp.newAccount("Lucas");
        // The VIP is granted on the backend before login, so the settings screen finds a
        // subscription that renews.
        TestApp.grant(lucas, "vip", 2);
        MainActivity main = TestApp.logIn(lucas);
        TestApp.drawerRow(main, 0).findViewById(R.id.ajustes).performClick();
        AjustesActivity ajustes = TestApp.next(AjustesActivity.class);
        ((ViewPager) ajustes.findViewById(R.id.viewpager)).setCurrentItem(2);
        View cancelar = ajustes.findViewById(R.id.cancelar_vip), renovar = ajustes.findViewById(R.id.renovar_vip);
        // The label is matched on its renewing wording; after a cancel, the legal screen's label
        // switches to the ending wording.
        TestApp.until("the VIP state", () -> TestApp.texts(ajustes).contains("Eres usuario VIP\nSe renueva el "));

        cancelar.performClick();
        TestApp.until("the cancel", () -> ajustes.getString(R.string.suscripcion_vip_cancelada).equals(TestApp.lastMessage()));
        // Cancelling exposes the renew control, and renewing brings the cancel control back.
        assertEquals(View.VISIBLE, renovar.getVisibility());
        renovar.performClick();
        // Renewing asks for confirmation first; the OK button of the newest dialog confirms it.
        Dialog pregunta = ShadowDialog.getLatestDialog();
        pregunta.findViewById(R.id.ook).performClick();
        TestApp.until("the renewal", () -> ajustes.getString(R.string.suscripcion_vip_renovada).equals(TestApp.lastMessage()));
        assertEquals(View.VISIBLE, cancelar.getVisibility());

        ajustes.findViewById(R.id.legal).performClick();
        LegalActivity legal = TestApp.next(LegalActivity.class);
        // The legal screen carries its own copy of the controls, and the state it shows must match
        // the renewal just done in settings.
        TestApp.until("the VIP state", () -> TestApp.texts(legal).contains("Eres usuario VIP\nSe renueva el "));
        legal.findViewById(R.id.cancelar_vip).performClick();
        // Here the cancel is checked through the label changing to the end-date wording, not
        // through a message.
        TestApp.until("the cancel", () -> TestApp.texts(legal).contains("Eres usuario VIP\nFinaliza el "));
        assertEquals(View.VISIBLE, legal.findViewById(R.id.renovar_vip).getVisibility());
    }

    @Test
    public void anAdSlotFoldsWhenNoAdFills() {
        TestApp.start();
        MainActivity main = TestApp.logIn(TestApp.newAccount("Nuria"));
        // Drawer row 10 leads to the friends-online fragment, and the wait is for that fragment to
        // become the content.
        TestApp.tapDrawer(main, 10);
        TestApp.until("the friends screen", () -> main.getSupportFragmentManager().findFragmentById(R.id.main_contenido) instanceof FriendsOnlineFragment);
        View screen = main.getSupportFragmentManager().findFragmentById(R.id.main_contenido).requireView();
        // The ad container itself stays visible; only the inner ad view goes GONE once no ad is
        // served, so the slot collapses instead of leaving empty space.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.publicidad).getVisibility());
        TestApp.until("the no-fill", () -> screen.findViewById(R.id.mbfrs_ad).getVisibility() == View.GONE);
    }
}
