/*
 * Robolectric tests that drive the people screens through MainActivity's drawer, against the
 * server that TestApp signs in to. Each test creates its own accounts, and their aliases end in
 * the instance's random suffix, so members left by other runs are filtered out before comparing.
 * The helpers work in a chain: shown flushes pending fragment transactions, rows forces a layout,
 * and people and names read the list adapter. Every server reply arrives asynchronously, so each
 * check that depends on one sits inside TestApp.until. The search helper skips the form and calls
 * MRoute.callQuickSearch directly, which lets each filter be tested in isolation.
 */
package com.melsavo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.melsavo.app.adaptadores.ListadoResumenItemAdapter;
import com.melsavo.app.basemodelos.Persona;
import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.gestores.Mresponse;
import com.melsavo.app.utiles.BasicNameValuePair;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.utiles.NameValuePair;
import com.melsavo.app.vistas.inicio.AppMelsavo;
import com.melsavo.app.vistas.inicio.PreActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

/** The people lists, search, a profile with its photos, and votes. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PeopleTest {
    /** Makes the aliases of one run unique, so that other runs' accounts don't count. */
    private final String run = UUID.randomUUID().toString().substring(0, 6);

    /**
     * Runs pending transactions first, so a fragment that a drawer tap has just committed is the
     * one found, not the screen it replaces.
     */
    private static androidx.fragment.app.Fragment shown(MainActivity main) {
        main.getSupportFragmentManager().executePendingTransactions();
        return main.getSupportFragmentManager().findFragmentById(R.id.main_contenido);
    }

    /** Taps the drawer row of a people list and returns the list shown. */
    private static ListadoFragment open(MainActivity main, int row) {
        TestApp.tapDrawer(main, row);
        // The cast throws ClassCastException if the row opens a screen that is not a people list,
        // which fails the test at once.
        return (ListadoFragment) shown(main);
    }

    /**
     * Measuring and laying out the list binds its rows; without this,
     * findViewHolderForAdapterPosition has no holders to return. The 4000-pixel height lets many
     * rows bind in one pass.
     */
    private static RecyclerView rows(ListadoFragment list) {
        RecyclerView rows = list.requireView().findViewById(R.id.list);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 4000);
        return rows;
    }

    /** The people the list holds, in order (the ad rows left out). */
    private static List<Persona> people(ListadoFragment list) {
        // The count from getItemCount includes ad rows; they are told apart only by the id "-1".
        ListadoResumenItemAdapter adapter = (ListadoResumenItemAdapter) rows(list).getAdapter();
        List<Persona> people = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++)
            if (!"-1".equals(adapter.getItem(i).getId())) people.add(adapter.getItem(i));
        return people;
    }

    private static List<String> names(ListadoFragment list) {
        List<String> names = new ArrayList<>();
        for (Persona p : people(list)) names.add(p.getNombre());
        return names;
    }

    @Test
    public void listsShowWhoIsOnlineRecentAndNew() throws Exception {
        TestApp.start();
        // Logging this account out from TestApp.OTHER_DEVICE keeps it a recent member who is no
        // longer online, while "Here" stays online.
        TestApp.Account gone = TestApp.newAccount("Gone" + run, 1, 1990, 34028001);
        TestApp.newAccount("Here" + run, 1, 1990, 34028001);
        List<NameValuePair> device = new ArrayList<>();
        device.add(new BasicNameValuePair("deviceId", TestApp.OTHER_DEVICE));
        // A status of 0 is what the test expects when the logout succeeds.
        assertEquals(0, TestApp.signed(gone.session, Keys.POST, Keys.accion_logout, device));
        MainActivity main = TestApp.logIn(TestApp.newAccount("Eva" + run));

        // The home page fills the online list as it opens, no pull needed.
        TestApp.until("the online list", () -> names((ListadoFragment) shown(main)).contains("Here" + run));
        // The online list holds "Here", but not the logged-out "Gone" and not the viewer herself.
        ListadoFragment online = (ListadoFragment) shown(main);
        assertFalse(names(online).contains("Gone" + run));
        assertFalse(names(online).contains("Eva" + run));

        // Row 3 opens the recent list, which has the logged-out member and not the one still
        // online.
        List<String> recent = names(open(main, 3));
        assertTrue(recent.contains("Gone" + run));
        assertFalse(recent.contains("Here" + run));

        ListadoFragment recommended = open(main, 5); // men of her ages and country; a pull asks for them again
        // The list may open before the server has the new accounts, so a refresh asks again until
        // "Here" appears.
        recommended.onRefresh();
        TestApp.until("the recommendations", () -> names(recommended).contains("Here" + run));

        // Row 4 is the new-members list.
        List<String> fresh = names(open(main, 4));
        // Newest first: "Here" was created after "Gone", so it comes earlier. The check for a
        // non-negative index is needed because a missing "Here" gives -1, and -1 would also be
        // smaller than Gone's index.
        assertTrue(fresh.indexOf("Here" + run) >= 0 && fresh.indexOf("Here" + run) < fresh.indexOf("Gone" + run));
    }

    @Test
    public void recommendationsOpenFilledForWhoIsLoggedIn() {
        AppMelsavo app = TestApp.start();
        // Both men share the city code. Only their birth year differs: 1990 against 1955.
        TestApp.newAccount("Young" + run, 1, 1990, 34028001);
        TestApp.newAccount("Old" + run, 1, 1955, 34028001);
        MainActivity main = TestApp.logIn(TestApp.newAccount("Eva" + run));
        // The count is read from the app state, which the main screen fills as it opens, before
        // the list is shown.
        TestApp.until("her recommendations", () -> app.getTotalrecomenItems() > 0); // asked as the main screen opens
        List<String> hers = names(open(main, 5));
        assertTrue(hers.contains("Young" + run));
        // The woman's recommendations follow her age range, so the man born in 1955 is left out.
        assertFalse(hers.contains("Old" + run));

        // Drawer row 19 logs out, and TestApp.next waits for PreActivity to start.
        TestApp.tapDrawer(main, 19); // log out, then in as a man of Old's age (who seeks men too)
        TestApp.next(PreActivity.class);
        MainActivity his = TestApp.logIn(TestApp.newAccount("Luis" + run, 1, 1955, 34028001));
        TestApp.until("his recommendations", () -> app.getTotalrecomenItems() > 0);
        List<String> recommended = names(open(his, 5));
        assertTrue(recommended.contains("Old" + run));
        // The man born in 1955 gets the reverse result: the older member is in and the younger one
        // is out.
        assertFalse(recommended.contains("Young" + run));
    }

    @Test
    public void theNewListPagesToItsLastPage() {
        AppMelsavo app = TestApp.start();
        // 51 members, plus the viewer, make more than one page of 50.
        for (int i = 0; i < 51; i++) TestApp.newAccount("Page" + run + i, 1, 1990, 34028001);
        MainActivity main = TestApp.logIn(TestApp.newAccount("Ana" + run));
        // Waits until the home page has loaded more than 50 members, so there is a second page to
        // fetch.
        TestApp.until("the home page", () -> app.getTotalnewItems() > 50);
        ListadoFragment list = open(main, 4);
        assertEquals(50, names(list).size()); // the home page's first page
        int total = app.getTotalnewItems();
        // Scrolling to the last adapter row asks for the next page. "before" is captured so that
        // until waits for the list to grow.
        while (names(list).size() < total) {
            int before = names(list).size();
            RecyclerView rows = rows(list);
            rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
            // Laying out again after the scroll binds the last row, which starts the page request.
            rows(list);
            TestApp.until("the next page", () -> names(list).size() > before);
        }
        // Past the last page nothing more is added.
        RecyclerView rows = rows(list);
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        rows(list);
        // The condition checks only the clock, so until waits two seconds. That gives a request
        // past the last page time to add rows before the count is checked.
        long end = System.currentTimeMillis() + 2000;
        TestApp.until("the page after the last", () -> System.currentTimeMillis() > end);
        assertEquals(total, names(list).size());
        // The set size equals total only if no member was added twice while paging.
        Set<String> ids = new HashSet<>();
        for (Persona p : people(list)) ids.add(p.getId());
        assertEquals(total, ids.size());
        // "Page…0" is the oldest of the run, so finding it shows that paging reached the end.
        assertTrue(names(list).contains("Page" + run + "0"));
    }

    @Test
    public void aSearchFindsExactlyTheMatchingMembers() {
        AppMelsavo app = TestApp.start();
        // Only "Man" matches: "Old" is outside the default 26 to 46 range, and "Woman" is not a
        // man.
        TestApp.newAccount("Man" + run, 1, 1990, 34028001);
        TestApp.newAccount("Old" + run, 1, 1950, 34028001);
        TestApp.newAccount("Woman" + run, 0, 1990, 34028001);
        MainActivity main = TestApp.logIn(TestApp.newAccount("Sara" + run));
        TestApp.tapDrawer(main, 7);
        BusquedaFragment form = (BusquedaFragment) shown(main);
        app.setAdRate(100); // the server's share of in-house banners (the login's adRate): always ours here
        // Her quick search (men, 26 to 46) is the form's default.
        form.requireView().findViewById(R.id.continuar).performClick();
        TestApp.until("the results", () -> shown(main) instanceof ListadoFragment);
        ListadoFragment results = (ListadoFragment) shown(main);
        List<String> found = new ArrayList<>();
        // Keeps only this run's aliases; the server may return other runs' members as well.
        for (String n : names(results)) if (n.endsWith(run)) found.add(n);
        assertEquals(List.of("Man" + run), found);

        // Being first in searches costs credits: without them the banner leads to the store.
        results.requireView().findViewById(R.id.banner_freemium).performClick();
        // With no credits, tapping the banner opens PremiumActivity with the extra "tipo" set to
        // "CREDITOS".
        assertEquals("CREDITOS", TestApp.next(PremiumActivity.class).getIntent().getStringExtra("tipo"));
    }

    /** Taps a place of the search form and picks this name from the list it opens. */
    private static void pick(BusquedaFragment form, int place, String name) {
        // The tap opens an AlertDialog list that fills asynchronously. The loop below looks for
        // the entry whose text equals name.
        form.requireView().findViewById(place).performClick();
        // An array holds the found index because the lambda can only capture effectively final
        // locals. If two entries match, the last one wins.
        int[] at = {-1};
        TestApp.until(name + " in the list", () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            ListAdapter items = d == null || !d.isShowing() ? null : d.getListView().getAdapter();
            for (int i = 0; items != null && i < items.getCount(); i++) if (name.equals(items.getItem(i).toString())) at[0] = i;
            return at[0] >= 0;
        });
        // Clicks the entry by its index in the latest dialog's list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(at[0]);
    }

    /** Runs the search form shown and returns the aliases of this run it finds. */
    private List<String> searchFrom(MainActivity main) {
        ((BusquedaFragment) shown(main)).requireView().findViewById(R.id.continuar).performClick();
        // A results list replaces the form once the reply arrives.
        TestApp.until("the results", () -> shown(main) instanceof ListadoFragment);
        List<String> found = new ArrayList<>();
        for (String n : names((ListadoFragment) shown(main))) if (n.endsWith(run)) found.add(n);
        return found;
    }

    /** A city of the province list (Torrent, the third of Valencia's) stays chosen when the form opens again. */
    @Test
    public void aChosenCityStaysChosenInTheForm() {
        TestApp.start();
        // Toni has the Torrent code and Vicent the Valencia one, so picking Torrent must exclude
        // Vicent.
        TestApp.newAccount("Toni" + run, 1, 1990, 34046003);
        TestApp.newAccount("Vicent" + run, 1, 1990, 34046001);
        MainActivity main = TestApp.logIn(TestApp.newAccount("Carmen" + run));
        TestApp.tapDrawer(main, 7);
        pick((BusquedaFragment) shown(main), R.id.provincia, "Valencia");
        pick((BusquedaFragment) shown(main), R.id.localidad, "Torrent");
        assertEquals(List.of("Toni" + run), searchFrom(main));
        // Reopening the form from the drawer must still show the chosen city, and searching again
        // must give the same result.
        TestApp.tapDrawer(main, 7);
        assertTrue(TestApp.texts(shown(main).requireView()).contains("Torrent"));
        assertEquals(List.of("Toni" + run), searchFrom(main));
    }

    /** The form's own places (own-country mode, as sign-up leaves her): her city, province and country. */
    @Test
    public void aSearchInMyCityProvinceOrCountry() {
        TestApp.start();
        // Three men in different Spanish places, plus one in Paris, so each wider scope adds
        // members. The man in Paris is never expected.
        for (String[] man : new String[][]{{"Valencia", "34046001"}, {"Gandia", "34046002"}, {"Marbella", "34029002"}, {"Paris", "33075001"}})
            TestApp.newAccount(man[0] + run, 1, 1990, Integer.parseInt(man[1]));
        // Vera lives in the Valencia city code, which sets the scope of each of the form's
        // own-place options.
        MainActivity main = TestApp.logIn(TestApp.newAccount("Vera" + run, 0, 1990, 34046001));
        String[][] places = {{"En mi localidad", "Valencia"}, {"En mi provincia", "Gandia", "Valencia"}, {"En mi país", "Gandia", "Marbella", "Valencia"}};
        for (String[] place : places) {
            TestApp.tapDrawer(main, 7);
            pick((BusquedaFragment) shown(main), R.id.provincia, place[0]);
            List<String> found = searchFrom(main);
            // The server's order is not fixed, so the results are sorted. Each expected list is
            // already written in alphabetical order.
            found.sort(null);
            // The option name is the assertion message, so a failure names the scope that failed.
            // For example, "En mi provincia" must give Gandia and Valencia, and not Marbella.
            assertEquals(place[0], Arrays.stream(place).skip(1).map(n -> n + run).collect(Collectors.toList()), found);
        }
    }

    /** The filters one by one, as BusquedaFragment sends them; the aliases of this run found. */
    private List<String> search(String seek, int age1, int age2, String in, int photo, int online, String... advanced) throws Exception {
        // Builds the same keys the form sends. "to" and "page" stay fixed at "1" and 1, so only
        // the first page is checked.
        Map<String, Object> filters = new HashMap<>();
        filters.put("seek", seek);
        filters.put("age1", age1);
        filters.put("age2", age2);
        filters.put("to", "1");
        filters.put("in", in);
        filters.put("photo", photo);
        filters.put("online", online);
        filters.put("page", 1);
        List<NameValuePair> extra = new ArrayList<>();
        // The advanced criteria come in pairs, each name followed by its value, and each name gets
        // "[]" appended. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < advanced.length; i += 2) extra.add(new BasicNameValuePair(advanced[i] + "[]", advanced[i + 1]));
        TestApp.Receiver r = new TestApp.Receiver();
        MRoute.callQuickSearch(null, r, filters, extra);
        // Blocks until the callback has delivered the reply.
        Mresponse reply = r.await();
        assertEquals(Keys.QUICKSEARCH, reply.getOperation());
        // The reply's "result" field holds a JSON string, so it is parsed a second time to reach
        // "items".
        JSONArray items = new JSONObject(new JSONObject(reply.getResult().toString()).getString("result")).getJSONArray("items");
        List<String> found = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            // Each item carries the member under "user", and the alias is read from there.
            String alias = items.getJSONObject(i).getJSONObject("user").getString("alias");
            if (alias.endsWith(run)) found.add(alias);
        }
        return found;
    }

    @Test
    public void searchFilterRules() throws Exception {
        TestApp.start();
        TestApp.newAccount("Madrid" + run, 1, 1990, 34028001);
        // Getafe shares Madrid's code up to the last digits, and Bilbao's code differs at the
        // fifth digit.
        TestApp.newAccount("Getafe" + run, 1, 1980, 34028003);
        TestApp.Account away = TestApp.newAccount("Bilbao" + run, 1, 2000, 34048001);
        TestApp.newAccount("Mujer" + run, 0, 1990, 34028001);
        List<NameValuePair> device = new ArrayList<>();
        device.add(new BasicNameValuePair("deviceId", TestApp.OTHER_DEVICE));
        // Bilbao is logged out from the other device, which makes him the only man offline.
        assertEquals(0, TestApp.signed(away.session, Keys.POST, Keys.accion_logout, device));
        TestApp.logIn(TestApp.newAccount("Lola" + run));

        assertEquals(List.of("Mujer" + run), search("0", 18, 99, "99", 0, 0));
        // Seeking "1" finds the three men and not Mujer.
        assertEquals(3, search("1", 18, 99, "99", 0, 0).size());
        // These lines show how the "in" value matches: "L" with a full code matches only that
        // code, "P" with five digits matches both Madrid and Getafe, and "C" with two digits
        // matches all three men.
        assertEquals(List.of("Madrid" + run), search("1", 18, 99, "L34028001", 0, 0));
        assertEquals(2, search("1", 18, 99, "P34028", 0, 0).size());
        assertEquals(3, search("1", 18, 99, "C34", 0, 0).size());
        // Getafe, born in 1980, is the only one whose age falls between 40 and 50.
        assertEquals(List.of("Getafe" + run), search("1", 40, 50, "99", 0, 0));
        assertEquals(2, search("1", 18, 99, "99", 0, 1).size()); // Bilbao logged out
        assertEquals(List.of(), search("1", 18, 99, "99", 1, 0)); // nobody has a photo
        assertEquals(List.of(), search("1", 18, 99, "99", 0, 0, "FUM", "1")); // nor says if they smoke
    }

    @Test
    public void anEmptyResultSaysSo() {
        TestApp.start();
        MainActivity main = TestApp.logIn(TestApp.newAccount("Nadia" + run));
        TestApp.tapDrawer(main, 7);
        BusquedaFragment form = (BusquedaFragment) shown(main);
        // More criteria, habits: the smoker tab's first answer (nobody has told the server yet).
        form.requireView().findViewById(R.id.mascriterios).performClick();
        // The more-criteria dialog appears asynchronously, and the test waits until it is showing.
        TestApp.until("the criteria", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.lhabitos).performClick();
        BusquedaAdvancedFragment advanced = TestApp.next(BusquedaAdvancedFragment.class);
        // The answers are a ListView inside the advanced screen's ViewPager. Laying it out creates
        // its rows, so the first answer can be tapped.
        ListView answers = advanced.findViewById(R.id.viewpager).findViewById(R.id.list);
        answers.measure(0, 0);
        answers.layout(0, 0, 1000, 2000);
        answers.getChildAt(0).findViewById(R.id.ionline).performClick();
        advanced.onBackPressed();
        // Robolectric does not pass a finished activity's result back, so the test hands the
        // advanced screen's result intent to main with request code 100.
        shadowOf(main).receiveResult(advanced.getIntent(), 100, shadowOf(advanced).getResultIntent());
        // Accepting the criteria dialog applies the chosen habit to the form before the search
        // runs.
        ShadowDialog.getLatestDialog().findViewById(R.id.aceptar).performClick();
        form.requireView().findViewById(R.id.continuar).performClick();
        TestApp.until("the results", () -> shown(main) instanceof ListadoFragment);
        View view = shown(main).requireView();
        // An empty search shows layBackground and hides the list.
        TestApp.until("the empty search", () -> view.findViewById(R.id.layBackground).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view.findViewById(R.id.list).getVisibility());
    }

    @Test
    public void tappingAMemberOpensTheProfileWithPhotosAndAVoteReachesTheirLikes() {
        AppMelsavo app = TestApp.start();
        TestApp.Account luis = TestApp.newAccount("Luis" + run, 1, 1990, 34028001);
        MainActivity main = TestApp.logIn(TestApp.newAccount("Marta" + run));
        TestApp.until("the home page", () -> app.getTotalnewItems() > 0); // the new list opens with what it brought
        ListadoFragment list = open(main, 4);
        TestApp.until("Luis in the new members", () -> names(list).contains("Luis" + run));
        ListadoResumenItemAdapter adapter = (ListadoResumenItemAdapter) rows(list).getAdapter();
        int position = 0;
        while (!("Luis" + run).equals(adapter.getItem(position).getNombre())) position++;
        RecyclerView rows = rows(list);
        rows.scrollToPosition(position);
        // After the scroll, rows lays the list out again, so the holder at that position exists to
        // be tapped.
        rows(list).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.relative_contenido).performClick();

        DetalleActivity profile = TestApp.next(DetalleActivity.class);
        // The profile fills asynchronously; the "Looking for" text appears once it has loaded.
        TestApp.until("the profile", () -> TestApp.texts(profile).contains("Looking for"));
        ViewPager photos = profile.findViewById(R.id.flipper);
        TestApp.until("the photos", () -> photos.getAdapter().getCount() > 0);
        // Laying out the pager creates its page views, so the first photo can be tapped to open
        // the zoomed view.
        photos.measure(0, 0);
        photos.layout(0, 0, 1000, 1000);
        photos.getChildAt(0).performClick();
        DetalleImagen zoom = TestApp.next(DetalleImagen.class);
        ViewPager zoomed = zoom.findViewById(R.id.flipper);
        // The zoomed view opens with one photo in its pager.
        TestApp.until("the zoomed photo", () -> zoomed.getAdapter().getCount() == 1);

        // "Yes": stored, and the first one asks to rate the app.
        profile.findViewById(R.id.lgustarsi).performClick();
        // The dialog holding estrella1 is the rating prompt, and it appears only once the vote is
        // stored.
        TestApp.until("the rating prompt", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.estrella1) != null);

        // Logs in as Luis to see his likes, which drawer row 16 opens.
        MainActivity his = TestApp.logIn(luis);
        TestApp.tapDrawer(his, 16);
        View likes = shown(his).requireView();
        // His only like is hers; who it is stays hidden from members who aren't VIP.
        TestApp.until("Marta in his likes", () -> {
            // The likes arrive after the screen opens, so each retry measures and lays out again
            // before the texts are read.
            likes.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            likes.layout(0, 0, 1000, 4000);
            return TestApp.texts(likes).contains("Te ha añadido a sus encuentros");
        });
        // A member who is not VIP sees that he was liked, but not by whom.
        assertTrue(TestApp.texts(likes).contains("Hazte VIP para verlo"));
    }

    @Test
    public void aSuspendedMembersProfileSaysSo() throws Exception {
        TestApp.start();
        TestApp.Account paused = TestApp.newAccount("Paused" + run, 1, 1990, 34028001);
        List<NameValuePair> reason = new ArrayList<>();
        reason.add(new BasicNameValuePair("reasonId", "1"));
        reason.add(new BasicNameValuePair("reasonText", "A break"));
        // Suspending needs a reason id and text. A status of 0 is what the test expects on
        // success.
        assertEquals(0, TestApp.signed(paused.session, Keys.PUT, Keys.accion_suspender_cuenta, reason));
        MainActivity main = TestApp.logIn(TestApp.newAccount("Rita" + run));
        // Opens the profile directly by user id, as the existing comment describes.
        main.mostrarDetallePersona(paused.session.getUserId(), 3); // as from an earlier message or chat
        DetalleActivity profile = TestApp.next(DetalleActivity.class);
        // A suspended profile shows the error text and hides the rest of the content.
        TestApp.until("the reason", () -> profile.findViewById(R.id.ltexto_error).getVisibility() == View.VISIBLE);
        assertTrue(TestApp.texts(profile).contains("This member has suspended the account"));
        assertEquals(View.GONE, profile.findViewById(R.id.lcontentglobal).getVisibility());
    }

    /** A second profile opened over the first: a vote cast on the first when back on it goes to the first, not the second. */
    @Test
    public void aVoteOnAProfileGoesToItsMemberAfterAnotherProfileWasOpened() {
        TestApp.start();
        TestApp.Account first = TestApp.newAccount("Pablo" + run, 1, 1990, 34028001);
        TestApp.Account second = TestApp.newAccount("Hugo" + run, 1, 1990, 34028001);
        MainActivity main = TestApp.logIn(TestApp.newAccount("Elena" + run));
        // Opens a member's profile from main and waits until it has loaded. The later calls reopen
        // each profile to read back the server's vote.
        Function<TestApp.Account, DetalleActivity> profile = a -> {
            main.mostrarDetallePersona(a.session.getUserId(), 3);
            DetalleActivity p = TestApp.next(DetalleActivity.class);
            TestApp.until("the profile", () -> TestApp.texts(p).contains("Looking for"));
            return p;
        };
        DetalleActivity his = profile.apply(first);
        // Going back from the second profile returns to the first, which must still vote for its
        // own member.
        profile.apply(second).onBackPressed();

        his.findViewById(R.id.lgustarsi).performClick();
        // The rating prompt marks that the vote has been stored.
        TestApp.until("the vote", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.estrella1) != null);
        // Opened again, each profile shows the vote the server keeps for it.
        assertEquals("Te gusta Pablo" + run, ((TextView) profile.apply(first).findViewById(R.id.texto_tegusta)).getText().toString());
        // The second profile shows an empty like text, because the vote did not go to it.
        assertEquals("", ((TextView) profile.apply(second).findViewById(R.id.texto_tegusta)).getText().toString());
    }

    /** The results' banner with 100 credits: the member pays them to be first in searches. */
    @Test
    public void beingFirstInSearchesTakesTheCredits() throws Exception {
        AppMelsavo app = TestApp.start();
        TestApp.Account paying = TestApp.newAccount("Rica" + run);
        // Gives exactly 100 credits, so the final balance of 0 shows the whole amount was spent.
        TestApp.grant(paying, "credits", 100);
        MainActivity main = TestApp.logIn(paying);
        app.setAdRate(100); // the login's share of in-house banners: always ours here
        TestApp.tapDrawer(main, 7);
        ((BusquedaFragment) shown(main)).requireView().findViewById(R.id.continuar).performClick();
        TestApp.until("the results", () -> shown(main) instanceof ListadoFragment);
        // With enough credits, the banner opens a confirmation dialog instead of the store.
        shown(main).requireView().findViewById(R.id.banner_freemium).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.aceptar).performClick();
        // Waits for the dialog text that says the member is now first in searches.
        TestApp.until("the confirmation", () -> TestApp.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(main.getString(R.string.estas_en_primero_busquedas_mensaje_informativo)));
        assertEquals(0, app.getUsuario().getCredits());
    }

    @Test
    public void theVipListShowsVipMembersToVipMembers() throws Exception {
        TestApp.start();
        TestApp.grant(TestApp.newAccount("Oro" + run, 1, 1990, 34028001), "vip", 1);
        TestApp.newAccount("Plata" + run, 1, 1990, 34028001);
        TestApp.Account viewer = TestApp.newAccount("Reina" + run);
        TestApp.grant(viewer, "vip", 1);
        MainActivity main = TestApp.logIn(viewer);
        // Drawer row 6 is the VIP list.
        ListadoFragment vips = open(main, 6);
        TestApp.until("the VIP members", () -> names(vips).contains("Oro" + run));
        // Only the VIP member is listed; Plata, who is not VIP, is left out although he matches
        // otherwise.
        assertFalse(names(vips).contains("Plata" + run));
    }
}
