/*
 * Logs one account in while a second account exists, then taps the drawer rows in turn and checks
 * the screen each opens, its title and the first reply it shows. open taps a row, flushes the
 * fragment transaction, polls until the content slot holds the expected fragment class and then
 * checks the title bar. The loop over list screens waits for each screen's empty view. The profile
 * row, the invisible toggle and the VIP row open no fragment in the content slot, so each is
 * checked on its own.
 */
package com.melsavo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melsavo.app.gestores.PersonaOnlineManager;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

/** Each drawer entry opens its screen, and the first request of that screen is answered. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DrawerTest {
    /**
     * Set by the test before open is first called; open reads the fragment manager and views from
     * it.
     */
    private MainActivity main;

    private Fragment open(int row, Class<? extends Fragment> screen, String title) {
        TestApp.tapDrawer(main, row);
        main.getSupportFragmentManager().executePendingTransactions(); // else the screen shown before the tap may be returned
        Fragment[] f = new Fragment[1];
        // The one-slot array carries the found fragment out of the lambda, which may only capture
        // effectively final locals; until keeps polling while the slot holds another class or
        // nothing.
        TestApp.until(title, () -> screen.isInstance(f[0] = main.getSupportFragmentManager().findFragmentById(R.id.main_contenido)));
        assertEquals(title, ((TextView) main.findViewById(R.id.main_titulo)).getText().toString());
        return f[0];
    }

    @Test
    public void eachEntryOpensItsScreen() {
        AppMelsavo app = TestApp.start();
        // Created but never logged in here; the online check below waits for this alias among the
        // online members.
        TestApp.newAccount("Pablo");
        main = TestApp.logIn(TestApp.newAccount("Irene"));

        TestApp.tapDrawer(main, 0);
        // Row 0 starts an activity instead of swapping the content fragment, so the test takes the
        // next started activity and waits for its progress text to fill.
        PerfilActivity perfil = TestApp.next(PerfilActivity.class);
        TestApp.until("my profile", () -> ((TextView) perfil.findViewById(R.id.tv_progress)).getText().length() > 0);

        ((ListadoFragment) open(2, ListadoFragment.class, "Online")).onRefresh(); // the lists load on a pull
        TestApp.until("the online members", () -> PersonaOnlineManager.getInstance().getAll().stream().anyMatch(p -> "Pablo".equals(p.getNombre())));
        open(3, ListadoFragment.class, "Últimos usuarios");
        open(4, ListadoFragment.class, "Nuevos");
        open(5, ListadoFragment.class, "Te recomendamos");
        // A fresh account has no recommendations, so this screen shows its empty-state text.
        TestApp.until("no recommendations", () -> TestApp.texts(main).contains("Aún no tenemos recomendaciones para ti"));
        open(7, BusquedaFragment.class, "Búsqueda");
        TestApp.until("the search form", () -> TestApp.texts(main).contains("Buscar"));

        // Row 8 holds a toggle rather than a screen; the click only has to set the user's
        // invisible flag.
        TestApp.drawerRow(main, 8).findViewById(R.id.toogle_invisible).performClick();
        TestApp.until("invisible", () -> app.getUsuario().isInvisible());

        // Each entry holds the drawer row, the fragment class and the title; Object lets all three
        // share one array, and the loop casts them back.
        Object[][] lists = {{10, FriendsOnlineFragment.class, "Amigos conectados"}, {11, ComunicacionesFragment.class, "Mensajes"},
                {12, MobisFragment.class, "Mobis"}, {13, ChatsFragment.class, "Chats"}, {14, VisitasFragment.class, "Visitas"},
                {15, EncuentrosFragment.class, "Encuentros"}, {16, LesGustoFragment.class, "Les gusto"},
                {17, FavoritosFragment.class, "Favoritos"}, {18, ListasFragment.class, "Mis listas"}};
        for (Object[] l : lists) {
            @SuppressWarnings("unchecked")
            View view = open((Integer) l[0], (Class<? extends Fragment>) l[1], (String) l[2]).requireView();
            // Chats has its own empty view id; every other screen in the array shows layBackground
            // when it has no rows.
            View empty = view.findViewById(l[1] == ChatsFragment.class ? R.id.nochats : R.id.layBackground);
            TestApp.until("the empty " + l[2], () -> empty.getVisibility() == View.VISIBLE); // shown once the reply is read
        }

        // The VIP list stays for VIP members: the others get the message and the premium screen.
        TestApp.tapDrawer(main, 6);
        TestApp.next(PremiumActivity.class);
        assertTrue(ShadowToast.showedToast("Only VIP members can see the VIP list"));
        // The title reads Online again and main is not finishing, so the refusal leaves the main
        // screen in place.
        TestApp.until("back to the online list", () -> "Online".equals(((TextView) main.findViewById(R.id.main_titulo)).getText().toString()));
        assertFalse(main.isFinishing());
    }
}
