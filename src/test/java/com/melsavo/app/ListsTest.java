/*
 * Exercises the member lists reached from the main screen's drawer, under Robolectric and against
 * live servers: visits, mutual yeses, who liked me with its VIP gate, favourites, friends, the
 * blacklist, and paging of friends online. Each test creates fresh accounts and acts as one member
 * to leave a trace, such as viewing a profile, voting yes or saving to a list. It then logs in as
 * the other member and checks the drawer counter and the list's rows. The helpers open a drawer
 * fragment, read a row's counter, open a profile, save from AddListasActivity, and hand that
 * activity's result back to MainActivity by hand.
 */
package com.melsavo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melsavo.app.adaptadores.ListaItemAdapter;
import com.melsavo.app.adaptadores.ListadoResumenItemAdapter;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Visits, likes, encounters, favourites and my lists, their counters and the VIP gate. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ListsTest {
    /**
     * Appended to every alias, so accounts from other runs kept on the same servers do not share
     * names.
     */
    private final String run = UUID.randomUUID().toString().substring(0, 6);

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T open(MainActivity main, int row) {
        TestApp.tapDrawer(main, row);
        main.getSupportFragmentManager().executePendingTransactions();
        return (T) main.getSupportFragmentManager().findFragmentById(R.id.main_contenido);
    }

    /** The drawer row's counter ("" when hidden). */
    private static String counter(MainActivity main, int row) {
        TextView c = TestApp.drawerRow(main, row).findViewById(R.id.contador);
        // When the counter view is not VISIBLE, whatever text it still holds is ignored, so a
        // counter that has been read compares as "".
        return c.getVisibility() == View.VISIBLE ? c.getText().toString() : "";
    }

    /** Opens the member's profile as the lists do and waits for it. */
    private static DetalleActivity profile(MainActivity main, TestApp.Account a) {
        main.mostrarDetallePersona(a.session.getUserId(), 1);
        DetalleActivity profile = TestApp.next(DetalleActivity.class);
        // Waits for the "Looking for" text before handing the screen back, so callers tap buttons
        // on a filled profile.
        TestApp.until("the profile", () -> TestApp.texts(profile).contains("Looking for"));
        return profile;
    }

    private static void likes(MainActivity main, TestApp.Account a) {
        profile(main, a).findViewById(R.id.lgustarsi).performClick();
        // lgustarsi is the yes button, and the wait ends once the latest dialog contains
        // estrella1.
        TestApp.until("the vote", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.estrella1) != null);
    }

    private static RecyclerView rows(Fragment f) {
        RecyclerView rows = f.requireView().findViewById(R.id.list);
        // measure(0, 0) passes UNSPECIFIED specs. Laying the list out at 1000 by 4000 binds the
        // rows that fit, and findViewHolderForAdapterPosition(0) needs that layout to return a
        // holder.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 4000);
        return rows;
    }

    /** The member ids a ListaItemAdapter list shows. */
    private static List<String> ids(Fragment f) {
        ListaItemAdapter adapter = (ListaItemAdapter) rows(f).getAdapter();
        List<String> ids = new ArrayList<>();
        // Ids are read from the adapter rather than from views, so rows outside the laid-out area
        // count too.
        for (int i = 0; i < adapter.getItemCount(); i++) ids.add(adapter.getItem(i).getPersona().getId());
        return ids;
    }

    /** Chooses the list in AddListasActivity and saves; returns after the server's answer. */
    private static AddListasActivity save(AddListasActivity add, int list, String comment) {
        ((RadioGroup) add.findViewById(R.id.listas)).check(list);
        ((EditText) add.findViewById(R.id.comentario)).setText(comment);
        // The save button lives in the action bar's custom view, so it is looked up there and not
        // in the activity's content.
        add.getActionBar().getCustomView().findViewById(R.id.guardar).performClick();
        TestApp.until("the list saved", add::isFinishing);
        return add;
    }

    /** Hands AddListasActivity's result to the screen that opened it. */
    private static void back(MainActivity main, AddListasActivity add) {
        // Delivers add's recorded result code and data as if MainActivity had started add with its
        // intent; the lists that reload on that result are checked after this call.
        shadowOf(main).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
    }

    private static String spinnerItem(MainActivity main, int view) {
        // The spinner's label for a view, which ends in "(1)" while that list holds one member, as
        // the checks below rely on.
        return ((Spinner) main.findViewById(R.id.main_spinner)).getAdapter().getItem(view).toString();
    }

    private static void view(MainActivity main, int view) {
        ((Spinner) main.findViewById(R.id.main_spinner)).setSelection(view);
        // Waits until AppMelsavo reports this view as the last list, so the rows read next belong
        // to it.
        TestApp.until("view " + view, () -> AppMelsavo.getInstance().getLastLista() == view);
    }

    @Test
    public void viewingAProfileShowsInTheirVisits() {
        TestApp.start();
        TestApp.Account luis = TestApp.newAccount("Luis" + run, 1, 1990, 34028001);
        // The second account views the first one's profile, and that single view is the visit
        // counted below.
        profile(TestApp.logIn(TestApp.newAccount("Marta" + run)), luis);

        MainActivity his = TestApp.logIn(luis);
        // The counter shows 1 at login and hides once the list is open. A fresh login then checks
        // that the read state lasts beyond this screen.
        assertEquals("1", counter(his, 14));
        open(his, 14);
        TestApp.until("Marta in his visits", () -> TestApp.texts(his).contains("Marta" + run));
        TestApp.until("the visits read", () -> counter(his, 14).isEmpty());
        assertEquals("", counter(TestApp.logIn(luis), 14));
    }

    @Test
    public void aYesFromBothShowsInEncounters() {
        TestApp.start();
        TestApp.Account luis = TestApp.newAccount("Luis" + run, 1, 1990, 34028001);
        TestApp.Account marta = TestApp.newAccount("Marta" + run);
        likes(TestApp.logIn(marta), luis);
        MainActivity his = TestApp.logIn(luis);
        EncuentrosFragment before = open(his, 15);
        // Only one side has said yes so far, so the encounters view shows its empty background.
        TestApp.until("no encounters yet", () -> before.requireView().findViewById(R.id.layBackground).getVisibility() == View.VISIBLE);

        // The yes back completes the pair, and a freshly opened list must then hold her id.
        likes(his, marta);
        EncuentrosFragment encounters = open(his, 15);
        TestApp.until("Marta in his encounters", () -> ids(encounters).contains(marta.session.getUserId()));
    }

    @Test
    public void whoLikedMeShowsAndIsMarkedRead() throws Exception {
        TestApp.start();
        TestApp.Account luis = TestApp.newAccount("Luis" + run, 1, 1990, 34028001);
        TestApp.Account marta = TestApp.newAccount("Marta" + run);
        likes(TestApp.logIn(marta), luis);
        // A "no" is no like.
        TestApp.Account pilar = TestApp.newAccount("Pilar" + run);
        // The rating goes straight to the API with the third account's session and no screen, and
        // TestApp.signed must return 0. The counter below must still read 1, because only the yes
        // counts.
        assertEquals(0, TestApp.signed(pilar.session, Keys.POST, Keys.accion_send_rating + luis.session.getUserId() + "/0", new ArrayList<>()));

        MainActivity his = TestApp.logIn(luis);
        assertEquals("1", counter(his, 16));
        LesGustoFragment likes = open(his, 16);
        TestApp.until("Marta in his likes", () -> ids(likes).contains(marta.session.getUserId()));
        TestApp.until("the likes read", () -> counter(his, 16).isEmpty());
        assertEquals("", counter(TestApp.logIn(luis), 16));
    }

    @Test
    public void whoLikedMeIsForVipMembers() throws Exception {
        TestApp.start();
        TestApp.Account luis = TestApp.newAccount("Luis" + run, 1, 1990, 34028001);
        likes(TestApp.logIn(TestApp.newAccount("Marta" + run)), luis);

        MainActivity his = TestApp.logIn(luis);
        LesGustoFragment likes = open(his, 16);
        // Without VIP the row's title begins with "Hazte VIP" instead of the name. Tapping it
        // opens a dialog whose aceptar leads to PremiumActivity with tipo VIP.
        TestApp.until("a like", () -> ids(likes).size() == 1);
        View row = rows(likes).findViewHolderForAdapterPosition(0).itemView;
        assertTrue(((TextView) row.findViewById(R.id.tv_titulo)).getText().toString().startsWith("Hazte VIP"));
        row.findViewById(R.id.relative_contenido).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.aceptar).performClick();
        assertEquals("VIP", TestApp.next(PremiumActivity.class).getIntent().getStringExtra("tipo"));

        // After VIP is granted, a new login reads the new status; the same row then shows her
        // alias and opens her profile.
        TestApp.grant(luis, "vip", 2);
        MainActivity vip = TestApp.logIn(luis);
        LesGustoFragment seen = open(vip, 16);
        TestApp.until("her name", () -> ids(seen).size() == 1);
        View named = rows(seen).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Marta" + run, ((TextView) named.findViewById(R.id.tv_titulo)).getText().toString());
        named.findViewById(R.id.relative_contenido).performClick();
        TestApp.next(DetalleActivity.class);
    }

    @Test
    public void aFavouriteMovesToFriendsAndIsRemoved() {
        TestApp.start();
        TestApp.Account luis = TestApp.newAccount("Luis" + run, 1, 1990, 34028001);
        MainActivity main = TestApp.logIn(TestApp.newAccount("Marta" + run));
        // op5 on the profile opens AddListasActivity, where favourites is chosen with a comment.
        profile(main, luis).findViewById(R.id.op5).performClick();
        save(TestApp.next(AddListasActivity.class), R.id.lista_favoritos, "Nice");

        // Row 17 lists favourites by alias. Row 18 is ListasFragment, whose spinner views are used
        // below as 1 for favourites, 0 for friends and 2 for the blacklist.
        open(main, 17);
        TestApp.until("Luis in her favourites", () -> TestApp.texts(main).contains("Luis" + run));

        ListasFragment lists = open(main, 18);
        view(main, 1);
        TestApp.until("Luis in the favourites view", () -> ids(lists).contains(luis.session.getUserId()));
        TestApp.until("the counters", () -> spinnerItem(main, 1).endsWith("(1)"));

        // Move: the row's handle opens the list editor on this list.
        rows(lists).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.mover).performClick();
        AddListasActivity move = TestApp.next(AddListasActivity.class);
        // Opened from the row's mover handle, the editor starts with the row's current list
        // already checked.
        assertEquals(R.id.lista_favoritos, ((RadioGroup) move.findViewById(R.id.listas)).getCheckedRadioButtonId());
        // Moving to friends empties the favourites view, and the counters go from (1) and (0) to
        // (0) and (1).
        back(main, save(move, R.id.lista_amigos, "Friend"));
        TestApp.until("the favourites reloaded", () -> ids(lists).isEmpty());
        // Row 10 is FriendsOnlineFragment, as the paging test's cast shows, and the moved member
        // must appear there.
        open(main, 10);
        TestApp.until("Luis in her friends online", () -> TestApp.texts(main).contains("Luis" + run));
        ListasFragment again = open(main, 18);
        TestApp.until("the counters", () -> spinnerItem(main, 1).endsWith("(0)") && spinnerItem(main, 0).endsWith("(1)"));
        view(main, 0);
        TestApp.until("Luis in the friends view", () -> ids(again).contains(luis.session.getUserId()));

        // plus on a friends row removes the member, and both the rows and the friends counter drop
        // to zero.
        rows(again).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.plus).performClick();
        TestApp.until("Luis removed", () -> ids(again).isEmpty() && spinnerItem(main, 0).endsWith("(0)"));
    }

    /** Scrolling the friends list to its end brings the next page: 51 friends are all shown. */
    @Test
    public void theFriendsListPagesOnAtItsEnd() throws Exception {
        TestApp.start();
        TestApp.Account marta = TestApp.newAccount("Marta" + run);
        Set<String> friends = new HashSet<>();
        // 51 friends are added through the API, one more than the page of 50 that the first wait
        // expects.
        for (int i = 0; i < 51; i++) {
            String id = TestApp.newAccount("Luis" + i + run, 1, 1990, 34028001).session.getUserId();
            assertEquals(0, TestApp.signed(marta.session, Keys.POST, Keys.accion_add_friends + "ofmine/" + id, new ArrayList<>()));
            friends.add(id);
        }
        FriendsOnlineFragment online = open(TestApp.logIn(marta), 10);
        TestApp.until("the first page", () -> rows(online).getAdapter().getItemCount() == 50);
        // Scrolling by a huge distance reaches the list's end, which brings the second page
        // holding the one remaining friend.
        rows(online).scrollBy(0, 1_000_000);
        TestApp.until("all her friends", () -> {
            ListadoResumenItemAdapter adapter = (ListadoResumenItemAdapter) rows(online).getAdapter();
            Set<String> shown = new HashSet<>();
            for (int i = 0; i < adapter.getItemCount(); i++) shown.add(adapter.getItem(i).getId());
            // Sets are compared, so every added friend must appear and not merely any 51 rows.
            return adapter.getItemCount() == 51 && shown.equals(friends);
        });
    }

    @Test
    public void aBlockedMemberIsListedUntilTakenOut() {
        TestApp.start();
        TestApp.Account luis = TestApp.newAccount("Luis" + run, 1, 1990, 34028001);
        MainActivity main = TestApp.logIn(TestApp.newAccount("Marta" + run));
        profile(main, luis).findViewById(R.id.op5).performClick();
        save(TestApp.next(AddListasActivity.class), R.id.lista_bloqueados, "");

        ListasFragment lists = open(main, 18);
        view(main, 2);
        TestApp.until("Luis in the blacklist", () -> ids(lists).contains(luis.session.getUserId()));
        // The blacklist row's mover opens the editor. leliminar takes the member out and finishes,
        // and the result handed back refreshes the list and its (0) counter.
        rows(lists).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.mover).performClick();
        AddListasActivity out = TestApp.next(AddListasActivity.class);
        out.getActionBar().getCustomView().findViewById(R.id.leliminar).performClick();
        TestApp.until("taken out", out::isFinishing);
        back(main, out);
        TestApp.until("the blacklist empty", () -> ids(lists).isEmpty() && spinnerItem(main, 2).endsWith("(0)"));
    }
}
