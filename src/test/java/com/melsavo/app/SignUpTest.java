/*
 * Walks the sign-up flow under Robolectric against live servers: the welcome screen and the form,
 * the second step, a photo from the gallery or the camera through the uCrop screen, the Alta
 * screens and the main screen, then reads back what the backend stored. Robolectric does not run
 * started activities on its own, so each started intent is taken from the shadow application and
 * either answered with receiveResult or built with Robolectric.buildActivity. The Facebook login
 * is answered the same way, with a token made in the test. Static helpers fill the form, pick
 * dialog items and cities, and read the profile through a signed request.
 */
package com.melsavo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.melsavo.app.adaptadores.CitiesAdapter;
import com.melsavo.app.conexiones.Connector;
import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.modelos.City;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.utiles.PermissionsManager;
import com.melsavo.app.vistas.alta.Alta_1_Activity;
import com.melsavo.app.vistas.alta.Alta_2_Activity;
import com.melsavo.app.vistas.alta.Alta_3_Activity;
import com.melsavo.app.vistas.alta.Alta_4_Activity;
import com.melsavo.app.vistas.alta.Alta_5_Activity;
import com.melsavo.app.vistas.alta.Alta_6_Activity;
import com.melsavo.app.vistas.inicio.AppMelsavo;
import com.melsavo.app.vistas.inicio.CompletarCuentaActivity;
import com.melsavo.app.vistas.inicio.InicioActivity;
import com.melsavo.app.vistas.inicio.PreActivity;
import com.melsavo.app.vistas.inicio.Registro2Activity;
import com.melsavo.app.vistas.inicio.RegistroActivity;
import com.melsavo.app.vistas.utiles.EmptyActivity;
import com.yalantis.ucrop.UCropActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

/** Sign-up from the welcome screen to the main screen, its refusals, completion at the next login, Facebook. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SignUpTest {
    /**
     * Set fresh before every test by TestApp.start. Tests read the user and the session from it,
     * and clear its state to replay a new launch.
     */
    private AppMelsavo app;

    @Before
    public void setUp() {
        app = TestApp.start();
    }

    /** Taps item i of the dialog the screen opened (and OK, for a multiple choice). */
    static void pick(int i) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // clickOnItem selects item i. A dialog that is still showing after that, as a multiple
        // choice is, gets confirmed with its positive button.
        shadowOf(d).clickOnItem(i);
        if (d.isShowing()) d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The welcome screen's sign-up form, filled in and sent; returns it. */
    static RegistroActivity register(String alias, String email, int year) {
        // "Madr" is typed and the first suggestion is taken; signUpThroughEveryStep expects the
        // stored city Madrid.
        return register(alias, email, year, c -> city(c, "Madr"));
    }

    /** As register(alias, email, year), with the city picked by this step. */
    static RegistroActivity register(String alias, String email, int year, Consumer<AutoCompleteTextView> city) {
        // Starts from InicioActivity as a cold start would; it hands over to PreActivity, whose
        // registro button opens the form.
        Robolectric.buildActivity(InicioActivity.class).setup();
        TestApp.next(PreActivity.class).findViewById(R.id.registro).performClick();
        RegistroActivity form = TestApp.next(RegistroActivity.class);
        ((EditText) form.findViewById(R.id.et_nombre)).setText(alias);
        ((EditText) form.findViewById(R.id.et_email)).setText(email);
        form.findViewById(R.id.et_fecha).performClick();
        TestApp.until("the date picker", () -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 4 is May and the birthday becomes year-05-17, as
        // the first test checks with 1992-05-17.
        date.updateDate(year, 4, 17);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // mujer comes back from the server as gender 0 in the first test's check.
        form.findViewById(R.id.mujer).performClick();
        city.accept(form.findViewById(R.id.et_localidad));
        form.findViewById(R.id.privacidad).performClick();
        // The form's checks run on entrar, and refusals leaves the alias empty to trigger the
        // first of them.
        form.findViewById(R.id.entrar).performClick();
        // The form is returned still open, so a refused send can be corrected and sent again.
        return form;
    }

    /** Types the start of a city's name and picks the first suggestion. */
    static void city(AutoCompleteTextView city, String typed) {
        city.setText(typed);
        // The wait is on the adapter holding rows; showDropDown, setListSelection(0) and
        // performCompletion then choose the first row as a tap would.
        TestApp.until("the city suggestions", () -> city.getAdapter() != null && city.getAdapter().getCount() > 0);
        city.showDropDown();
        city.setListSelection(0);
        city.performCompletion();
    }

    /**
     * Types the start of a city's name, waits for its suggestions, types more and picks the first row as soon
     * as the dropdown's own filter has narrowed them (the clock stands still: the app's next query waits).
     */
    static void narrowedCity(AutoCompleteTextView city, String typed, String more) {
        city.setText(typed);
        TestApp.until("the city suggestions", () -> city.getAdapter() != null && city.getAdapter().getCount() > 0);
        // all is the row count for the typed text, and the loop below waits for the dropdown's
        // filter to change that count after more is typed.
        int all = city.getAdapter().getCount();
        city.setText(more);
        // Polls every 20 ms for up to 5 s. idle() runs only main-thread tasks that are already
        // due, so the filter's result is applied while nothing delayed runs in between. After 5 s
        // the loop goes on with whatever rows are shown.
        for (long end = System.currentTimeMillis() + 5000; city.getAdapter().getCount() == all && System.currentTimeMillis() < end; LockSupport.parkNanos(20_000_000))
            shadowOf(Looper.getMainLooper()).idle();
        city.showDropDown();
        city.setListSelection(0);
        city.performCompletion();
    }

    /** Id i of an int-array resource, as the screens send it. */
    static String id(int array, int i) {
        // Element i of the int array, as a string, is compared with what the server stored; for
        // example, index 2 of tipo_altura_id is compared with the stored height.
        return String.valueOf(RuntimeEnvironment.getApplication().getResources().getIntArray(array)[i]);
    }

    /** The account's profile as the server gives it (myprofile, signed with the app's session). */
    static JSONObject myProfile() throws Exception {
        String header = MRoute.getHeader(Keys.accion_myprofile);
        // Signs the request with MRoute's header for myprofile and returns the items object of the
        // reply. It throws when the body is not JSON or has no items.
        return new JSONObject(Connector.call_get(Keys.accion_myprofile, "", header).getCadena()).getJSONObject("items");
    }

    /**
     * Answers the Facebook login screen the app opened (the SDK's FacebookActivity, which cannot reach
     * Facebook here) as the signed-in test user of stubs/server/data/facebook-test-users.tsv.
     */
    static void facebookAnswers(Activity from, String token, String facebookId) {
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The next started intent is taken as the Facebook login. Its request supplies the
        // permissions the token is built with, so the token answers that very request.
        LoginClient.Request request = login.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        AccessToken t = new AccessToken(token, FacebookSdk.getApplicationId(), facebookId, request.getPermissions(), null, null,
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        // Returned to from as RESULT_OK with a token result, the way the SDK's own screen reports
        // a login.
        shadowOf(from).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, t)));
    }

    /** A sign-up through every screen to the main one, with a '+' in the e-mail; the backend keeps what each screen sent. */
    @Test
    public void signUpThroughEveryStep() throws Exception {
        // The '+' must pass through the form and come back unchanged in the stored email.
        String email = "marta+" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        register("Marta", email, 1992);
        Registro2Activity second = TestApp.next(Registro2Activity.class);
        second.findViewById(R.id.et_para).performClick();
        pick(0);
        second.findViewById(R.id.entrar).performClick();

        Alta_1_Activity photo = TestApp.next(Alta_1_Activity.class);
        // The gallery permission is granted first, so the button starts the picker instead of
        // asking for it.
        shadowOf(app).grantPermissions(PermissionsManager.getGalleryPermission());
        photo.findViewById(R.id.elegir_archivo).performClick();
        Intent gallery = shadowOf(app).getNextStartedActivity();
        File picked = new File(app.getCacheDir(), "picked.png");
        // A 300x200 blue PNG is written to the cache and returned as the picked file; the app then
        // starts uCrop, which is run here, and uCrop's result goes back to the photo screen.
        Bitmap image = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(photo).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(app).getNextStartedActivity();
        UCropActivity cropper = Robolectric.buildActivity(UCropActivity.class, crop).setup().get();
        shadowOf(photo).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        Alta_2_Activity mail = TestApp.next(Alta_2_Activity.class);
        mail.findViewById(R.id.reenviar_mail_confirmacion).performClick();
        // The resend button must show its confirmation text before the test continues.
        TestApp.until("the mail sent again", () -> TestApp.texts(mail).contains("Correo reenviado correctamente"));
        mail.findViewById(R.id.continuar).performClick();

        // After the mail screen the Alta screens come as 5, 4, 3. Each button opens a choice
        // dialog answered with pick, and the index picked is checked below against the same index
        // of the matching id array.
        Alta_5_Activity description = TestApp.next(Alta_5_Activity.class);
        description.findViewById(R.id.baltura).performClick();
        pick(2);
        description.findViewById(R.id.bidiomas).performClick();
        pick(1);
        description.findViewById(R.id.continuar).performClick();

        Alta_4_Activity personality = TestApp.next(Alta_4_Activity.class);
        personality.findViewById(R.id.bhumor).performClick();
        pick(1);
        personality.findViewById(R.id.continuar).performClick();

        Alta_3_Activity interests = TestApp.next(Alta_3_Activity.class);
        interests.findViewById(R.id.bmusica).performClick();
        pick(0);
        interests.findViewById(R.id.continuar).performClick();

        Alta_6_Activity presentation = TestApp.next(Alta_6_Activity.class);
        ((EditText) presentation.findViewById(R.id.presentacion)).setText("Me gusta viajar");
        presentation.findViewById(R.id.continuar).performClick();
        TestApp.next(EmptyActivity.class);
        TestApp.next(MainActivity.class);

        assertEquals("Marta", app.getUsuario().getAlias());
        // Reads back each screen's choice from the server: alias, gender, city, email, birthday,
        // the looking-for id, height, language, humour, music and the presentation text.
        JSONObject p = myProfile(), user = p.getJSONObject("user"), data = p.getJSONObject("personalData");
        assertEquals("Marta 0 Madrid", user.getString("alias") + " " + user.getInt("gender") + " " + user.getJSONObject("location").getString("city"));
        assertEquals(email + " 1992-05-17 " + id(R.array.tipo_para_id, 0), data.getString("email") + " " + data.getString("birthday") + " " + data.getJSONArray("to").get(0));
        assertEquals(id(R.array.tipo_altura_id, 2), p.getJSONObject("description").getString("ALT"));
        assertEquals(id(R.array.tipo_idioma_id, 1), p.getJSONObject("description").getJSONArray("IDI").getString(0));
        assertEquals(id(R.array.tipo_personalidad_id, 1), p.getJSONObject("personality").getString("HUM"));
        assertEquals(id(R.array.tipo_musica_id, 0), p.getJSONObject("interests").getJSONArray("MUS").getString(0));
        assertEquals("Me gusta viajar", p.getJSONObject("presentation").getString("text"));
        // The photo, cropped square by the crop screen, is served at its address.
        try (InputStream in = new URL(user.getString("photoURL")).openStream()) {
            Bitmap served = BitmapFactory.decodeStream(in);
            // The photo was 300x200, so equal width and height show that the crop made it square
            // before upload.
            assertEquals(served.getWidth(), served.getHeight());
        }
    }

    @Test
    public void refusals() {
        TestApp.Account taken = TestApp.newAccount("Rosa");
        // An existing account's email is reused and the alias is left empty, so the first refusal
        // is about the alias.
        RegistroActivity form = register("", taken.email, 1990);
        assertEquals("Introduce tu alias", TestApp.lastMessage());

        ((EditText) form.findViewById(R.id.et_nombre)).setText("Lola");
        int shown = ShadowToast.shownToastCount();
        form.findViewById(R.id.entrar).performClick();
        // The email refusal comes later as a toast, so the wait is on the toast count rising past
        // its value before the send.
        TestApp.until("the e-mail check", () -> ShadowToast.shownToastCount() > shown);
        assertEquals("El email no es válido", TestApp.lastMessage());
        // No activity was started, so the form is still the current screen.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Under age on Facebook: born 2012.
        PreActivity pre = Robolectric.buildActivity(PreActivity.class, new Intent().putExtra("auto_facebook", true)).setup().get();
        facebookAnswers(pre, "EAAFBtestMinor03", "100090000000003");
        TestApp.next(InicioActivity.class);
        TestApp.next(PreActivity.class);
        assertEquals("La fecha de nacimiento no es válida", TestApp.lastMessage());
        assertNull(app.getSesion());
    }

    /** After a refused Facebook sign-up and an e-mail login, the next start logs in by e-mail, not with that token. */
    @Test
    public void refusedFacebookTokenIsNotUsedAgain() {
        TestApp.Account rosa = TestApp.newAccount("Rosa");
        PreActivity pre = Robolectric.buildActivity(PreActivity.class, new Intent().putExtra("auto_facebook", true)).setup().get();
        facebookAnswers(pre, "EAAFBtestMinor03", "100090000000003");
        TestApp.next(InicioActivity.class);
        TestApp.next(PreActivity.class);
        // After the same refused token, an email login follows and main is finished;
        // TestApp.restart then must come back as that email account.
        TestApp.logIn(rosa).finish();
        TestApp.restart();
        assertEquals("Rosa", app.getUsuario().getAlias());
    }

    @Test
    public void incompleteAccountIsCompletedAtNextLogin() throws Exception {
        register("Irene", "irene." + UUID.randomUUID().toString().substring(0, 8) + "@example.com", 1988);
        // Leaving after the form's first step, then clearVars and a new InicioActivity replay a
        // new launch, which brings Registro2Activity back for the incomplete account.
        TestApp.next(Registro2Activity.class).finish();
        app.clearVars(); // the app is closed before the second step and started again
        Robolectric.buildActivity(InicioActivity.class).setup();
        Registro2Activity second = TestApp.next(Registro2Activity.class);
        second.findViewById(R.id.et_para).performClick();
        pick(1);
        second.findViewById(R.id.entrar).performClick();

        // This time the photo comes from the camera (the device's storage: its public Pictures folder inside).
        Alta_1_Activity photo = TestApp.next(Alta_1_Activity.class);
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        photo.findViewById(R.id.hacer_foto).performClick();
        Intent camera = shadowOf(app).getNextStartedActivity();
        // The camera intent carries EXTRA_OUTPUT. A 300x400 JPEG is written there through the
        // content resolver, and RESULT_OK with no data follows a camera that saved to that output.
        try (OutputStream out = app.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(photo).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(app).getNextStartedActivity();
        UCropActivity cropper = Robolectric.buildActivity(UCropActivity.class, crop).setup().get();
        shadowOf(photo).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        // mas_tarde skips the mail screen, and the stored profile must then hold exactly one
        // photo.
        TestApp.next(Alta_2_Activity.class).findViewById(R.id.mas_tarde).performClick();
        TestApp.next(EmptyActivity.class);
        TestApp.next(MainActivity.class);
        assertEquals("Irene", app.getUsuario().getAlias());
        assertEquals(1, myProfile().getJSONArray("photos").length());
    }

    /** The city picked from suggestions the dropdown has narrowed to the typed text is the one the sign-up sends. */
    @Test
    public void narrowedCitySuggestionIsTheOneSent() throws Exception {
        // Types "Mar", then "Mars", and picks the first narrowed row, so the stored city must be
        // the one matching "Mars".
        register("Nuria", "nuria." + UUID.randomUUID().toString().substring(0, 8) + "@example.com", 1990, c -> narrowedCity(c, "Mar", "Mars"));
        TestApp.next(Registro2Activity.class);
        assertEquals("Marseille", myProfile().getJSONObject("user").getJSONObject("location").getString("city"));
    }

    /** Sent offline, the form says so once and does not keep sending itself again every few seconds. */
    @Test
    public void offlineSubmitSaysSoOnce() {
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        register("Olga", "olga." + UUID.randomUUID().toString().substring(0, 8) + "@example.com", 1990, c -> {
            city(c, "Madr");
            // The network is removed inside the city step, after the city is chosen and before
            // privacy and entrar, so the send happens offline.
            shadowOf(network).setActiveNetworkInfo(null);
        });
        assertEquals(app.getString(R.string.sin_conexion), TestApp.lastMessage());
        int shown = ShadowToast.shownToastCount();
        // Idling the main looper for 10 s runs any delayed re-sends, and the toast count must stay
        // where it was.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(shown, ShadowToast.shownToastCount());
    }

    /** A city row the Alta screens' dropdown reuses for another position shows that position's city. */
    @Test
    public void reusedCityRowShowsItsCity() {
        ArrayList<City> cities = new ArrayList<>();
        for (String label : new String[]{"Madrid (Madrid)", "Sevilla (Sevilla)"}) {
            City c = new City();
            c.setLabel(label);
            cities.add(c);
        }
        CitiesAdapter adapter = new CitiesAdapter(app, cities);
        ListView list = new ListView(app);
        // The row made for position 0 is passed as convertView for position 1, so the adapter must
        // rewrite the title with the second city.
        View reused = adapter.getView(1, adapter.getView(0, null, list), list);
        assertEquals("Sevilla (Sevilla)", ((TextView) reused.findViewById(R.id.tv_titulo)).getText().toString());
    }

    /** Javier must be new to the servers' data (run-tests.sh starts them on an empty data dir). */
    @Test
    public void facebookSignUpThenLogIn() throws Exception {
        PreActivity pre = Robolectric.buildActivity(PreActivity.class, new Intent().putExtra("auto_facebook", true)).setup().get();
        // This test user's token creates a new account, and the app goes to
        // CompletarCuentaActivity, which is closed unfinished.
        facebookAnswers(pre, "EAAFBtestJavier02", "100090000000002");
        TestApp.next(InicioActivity.class);
        TestApp.next(CompletarCuentaActivity.class).finish();
        app.clearVars(); // left without a city: the next start asks for it again
        Robolectric.buildActivity(InicioActivity.class).setup();
        // The completion screen comes back, and the city, looking-for, where and privacy fields
        // are filled before sending.
        CompletarCuentaActivity complete = TestApp.next(CompletarCuentaActivity.class);
        narrowedCity(complete.findViewById(R.id.et_localidad), "Mar", "Mars");
        complete.findViewById(R.id.et_para).performClick();
        pick(0);
        complete.findViewById(R.id.et_donde).performClick();
        pick(0);
        complete.findViewById(R.id.privacidad).performClick();
        complete.findViewById(R.id.entrar).performClick();
        TestApp.next(EmptyActivity.class);
        MainActivity main = TestApp.next(MainActivity.class);
        String id = app.getSesion().getUserId();
        assertEquals("Javier", app.getUsuario().getAlias());
        assertEquals("Marseille", myProfile().getJSONObject("user").getJSONObject("location").getString("city"));

        TestApp.tapDrawer(main, 19); // log out, then in again with Facebook from the welcome screen
        PreActivity welcome = TestApp.next(PreActivity.class);
        welcome.findViewById(R.id.facebook).performClick();
        facebookAnswers(welcome, "EAAFBtestJavier02", "100090000000002");
        TestApp.next(InicioActivity.class);
        TestApp.next(EmptyActivity.class);
        TestApp.next(MainActivity.class);
        // Logging in again with the same Facebook answer must reach the same account id and not
        // create a second account.
        assertEquals(id, app.getSesion().getUserId());
    }

    /** Sign-up takes members from 18: one of 20 sets her birth date and the ages she looks for in my data, and the backend keeps them. */
    @Test
    public void aMemberOf20SavesHerData() throws Exception {
        // The current year minus 20: register uses 17 May of that year, and the editor later sets
        // 2 January of the same year.
        int year = Calendar.getInstance().get(Calendar.YEAR) - 20;
        // Only the email is set here; register creates the account with that address, and
        // TestApp.stored reads it back at the end.
        TestApp.Account lucia = new TestApp.Account("lucia." + UUID.randomUUID().toString().substring(0, 8) + "@example.com", null, null);
        register("Lucia", lucia.email, year);
        Registro2Activity second = TestApp.next(Registro2Activity.class);
        second.findViewById(R.id.et_para).performClick();
        pick(0);
        second.findViewById(R.id.entrar).performClick();
        // continuar on the photo screen and mas_tarde on the mail screen skip both steps.
        TestApp.next(Alta_1_Activity.class).findViewById(R.id.continuar).performClick();
        TestApp.next(Alta_2_Activity.class).findViewById(R.id.mas_tarde).performClick();
        TestApp.next(EmptyActivity.class);
        PerfilActivity perfil = ProfileTest.myProfile(TestApp.next(MainActivity.class));

        perfil.findViewById(R.id.editar_mis_datos).performClick();
        PerfilAgrupadoActivity editor = TestApp.next(PerfilAgrupadoActivity.class);
        editor.findViewById(R.id.et_fecha).performClick();
        TestApp.until("the date picker", () -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(year, 0, 2);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.until("the date picked", () -> !date.isShowing());
        ((EditText) editor.findViewById(R.id.et_edadentre1)).setText("19");
        ((EditText) editor.findViewById(R.id.et_edadentre2)).setText("30");
        // Leaving with back is the path under test for saving; no save button is pressed.
        editor.onBackPressed();
        TestApp.until("the editor closed", editor::isFinishing);

        long end = System.currentTimeMillis() + 3000;
        // Waits a fixed 3 s of wall time before the stored record is read, so the save has time to
        // reach the server.
        TestApp.until("the server's answer", () -> System.currentTimeMillis() > end);
        JSONObject u = TestApp.stored(lucia);
        // Expects "<year>-01-02 19 30": 2 January from updateDate(year, 0, 2), plus the two ages
        // typed. opt returns the raw values, so a missing age shows as null.
        assertEquals(year + "-01-02 19 30", u.getString("birthday") + " " + u.opt("minAge") + " " + u.opt("maxAge"));
    }
}
