/*
 * Robolectric tests that open public links as a browser would, with no session. Each link must
 * resolve to ScreenActivity, which routes it to the screen the test expects. Accounts are made
 * with the run suffix, and shown keeps only names with that suffix, so data from other runs is
 * left out. The tests check list filtering, the search form's result, a profile kept through
 * login, the verification page's buttons, an unknown link, and a login link.
 */
package com.melsavo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melsavo.app.indexings.BusquedaActivity;
import com.melsavo.app.indexings.ListadoActivity;
import com.melsavo.app.indexings.PerfilActivity;
import com.melsavo.app.indexings.ScreenActivity;
import com.melsavo.app.indexings.VerificationActivity;
import com.melsavo.app.vistas.inicio.AppMelsavo;
import com.melsavo.app.vistas.inicio.LoginActivity;
import com.melsavo.app.vistas.inicio.PreActivity;
import com.melsavo.app.vistas.utiles.EmptyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The public pages a link opens, without a session. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DeepLinkTest {
    /** Makes the aliases of one run unique, so that other runs' accounts don't count. */
    private final String run = UUID.randomUUID().toString().substring(0, 6);

    /** Opens the link as Android does (the activity its VIEW filter names) and returns the screen it leads to. */
    private static <T extends Activity> T open(String link, Class<T> screen) {
        // The BROWSABLE category matches what a browser adds. resolveActivity then returns the
        // activity that the manifest's filter selects for this link.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        String target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name;
        assertEquals(ScreenActivity.class.getName(), target);
        // ScreenActivity is set up with the link intent. The screen it starts is then taken with
        // TestApp.next.
        Robolectric.buildActivity(ScreenActivity.class, view).setup();
        return TestApp.next(screen);
    }

    /** The aliases of this run the public list shows, in order. */
    private List<String> shown(ListadoActivity list) {
        ListView rows = list.findViewById(R.id.list);
        // Measuring and laying out the list at 1000×4000 makes it create its row views. Without
        // this, getChildCount would be 0, and only rows that fit in that height are read.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 4000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            String name = ((TextView) rows.getChildAt(i).findViewById(R.id.tv_titulo)).getText().toString();
            if (name.endsWith(run)) names.add(name);
        }
        return names;
    }

    @Test
    public void aListLinkShowsItsMembersWithoutLogin() {
        AppMelsavo app = TestApp.start();
        // The women list for L34008004 must show only Ana. Leo has the other gender value, and Eva
        // has another city code.
        TestApp.newAccount("Ana" + run, 0, 1990, 34008004); // Sabadell
        TestApp.newAccount("Leo" + run, 1, 1990, 34008004);
        TestApp.newAccount("Eva" + run, 0, 1990, 34008005); // Terrassa

        ListadoActivity list = open("https://links.example/women/L34008004", ListadoActivity.class);
        TestApp.until("the list", () -> !shown(list).isEmpty());
        assertEquals(List.of("Ana" + run), shown(list));
        assertTrue(TestApp.texts(list).contains("Women in Sabadell"));
        assertTrue(TestApp.texts(list).contains("Sabadell, Barcelona, España"));
        // Opening the link must not create a session.
        assertNull(app.getSesion());
    }

    @Test
    public void thePublicSearchFormFindsMembers() {
        TestApp.start();
        TestApp.newAccount("Ona" + run, 0, 1990, 34008003); // Badalona
        TestApp.newAccount("Pau" + run, 1, 1990, 34008003);
        TestApp.newAccount("Max" + run, 1, 1990, 34008002);
        ListadoActivity list = open("https://links.example/women/L34008003", ListadoActivity.class);
        TestApp.until("the list", () -> !shown(list).isEmpty());

        list.getActionBar().getCustomView().findViewById(R.id.ibuscar).performClick();
        // The request intent is peeked before TestApp.next takes the started activity.
        // receiveResult needs that intent later.
        Intent asked = shadowOf(list).peekNextStartedActivityForResult().intent;
        BusquedaActivity form = TestApp.next(BusquedaActivity.class);
        // The form starts from the list's own search: women, in Badalona.
        TestApp.until("the list's city", () -> "Badalona".equals(((TextView) form.findViewById(R.id.localidad)).getText().toString()));
        assertEquals("Mujeres", ((TextView) form.findViewById(R.id.bbusco)).getText().toString());
        form.findViewById(R.id.bbusco).performClick();
        // Choosing men changes the search. After the result, only Pau matches: Max has a different
        // city code.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // men
        form.findViewById(R.id.continuar).performClick();
        TestApp.until("the results", form::isFinishing);

        // The form's result is delivered to the list by hand, as the list's own onActivityResult
        // would receive it.
        shadowOf(list).receiveResult(asked, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertEquals(List.of("Pau" + run), shown(list));
    }

    @Test
    public void aProfileLinkShowsItAndOffersLogin() {
        TestApp.start();
        TestApp.Account her = TestApp.newAccount("Mar" + run, 0, 1990, 34008002);
        TestApp.Account me = TestApp.newAccount("Jon" + run, 1, 1990, 34008002);
        // The profile link is built from her user id, so the page must show her name and city.
        PerfilActivity profile = open("https://links.example/profile/woman_" + her.session.getUserId(), PerfilActivity.class);
        TestApp.until("the profile", () -> TestApp.texts(profile).contains("Mar" + run + ", 36"));
        assertTrue(TestApp.texts(profile).contains("L'Hospitalet de Llobregat"));

        profile.findViewById(R.id.entrar).performClick();
        LoginActivity login = TestApp.next(LoginActivity.class);
        ((EditText) login.findViewById(R.id.registro_nombre)).setText(me.email);
        ((EditText) login.findViewById(R.id.registro_pass)).setText(me.password);
        login.findViewById(R.id.entrar).performClick();
        // After login the app passes through EmptyActivity to MainActivity. DetalleActivity must
        // then open for the profile that the link named.
        TestApp.next(EmptyActivity.class);
        TestApp.next(MainActivity.class);
        assertEquals(her.session.getUserId(), TestApp.next(DetalleActivity.class).getIntent().getStringExtra("id_persona"));
    }

    @Test
    public void aVerificationLinkLeadsToLoginOrFacebook() {
        TestApp.start();
        String link = "https://links.example/web/access/validate?code=" + run;
        VerificationActivity page = open(link, VerificationActivity.class);
        WebView web = page.findViewById(R.id.web_view);
        assertEquals(link, shadowOf(web).getLastLoadedUrl());
        // Robolectric's WebView loads nothing: the page is loaded again with the callbacks a browser makes.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        // Loading the link again after the callbacks lets the page reach its loaded state, where
        // the "no" panel becomes visible.
        web.loadUrl(link);
        TestApp.until("the page", () -> page.findViewById(R.id.linear_verification_no).getVisibility() == View.VISIBLE);
        assertTrue(TestApp.texts(page).contains("Tu email ya está validado"));

        page.findViewById(R.id.entrar).performClick();
        TestApp.next(LoginActivity.class);
        page.findViewById(R.id.facebook).performClick();
        // The Facebook button must start PreActivity with auto_facebook set.
        Intent facebook = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PreActivity.class.getName(), facebook.getComponent().getClassName());
        assertTrue(facebook.getBooleanExtra("auto_facebook", false));
    }

    @Test
    public void aLinkTheAppDoesNotKnowOpensTheListing() {
        TestApp.start();
        ListadoActivity list = open("https://links.example/blog/first-date-tips", ListadoActivity.class);
        assertEquals("https://links.example/blog/first-date-tips", list.getIntent().getStringExtra("url"));
        // No UI change marks the server's answer, so the test waits a fixed 3 seconds. The list
        // must then be empty and still open.
        long end = System.currentTimeMillis() + 3000;
        TestApp.until("the server's answer", () -> System.currentTimeMillis() > end);
        assertEquals(0, ((ListView) list.findViewById(R.id.list)).getAdapter().getCount());
        assertFalse(list.isFinishing());
    }

    /** A login link with a slash before its query opens the login screen. */
    @Test
    public void aLoginLinkWithAQueryOpensLogin() {
        TestApp.start();
        // open itself asserts the outcome: the link must resolve to ScreenActivity and lead to
        // LoginActivity.
        open("https://links.example/web/access/login/?x=1", LoginActivity.class);
    }
}
