/*
 * Drives the support screens through the UI: contact with and without an account, reporting and
 * blocking a member, the rating prompt and opinion form, the update screen, and the legal and help
 * pages. The option helper reaches screens from the login screen's spinner. The send helper picks
 * a topic, fills the text, taps the action bar's send button and returns the last message shown.
 * The online helper refreshes the online list and uses a witness account to know the list has
 * arrived before checking for a member, which lets the block test detect a disappearance.
 */
package com.melsavo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.melsavo.app.gestores.PersonaOnlineManager;
import com.melsavo.app.gestores.SettingsManager;
import com.melsavo.app.modelos.Rating;
import com.melsavo.app.vistas.base.AyudaActivity;
import com.melsavo.app.vistas.base.ContactarActivity;
import com.melsavo.app.vistas.base.ContactarNoActivity;
import com.melsavo.app.vistas.base.ContactarSiActivity;
import com.melsavo.app.vistas.base.DenunciarActivity;
import com.melsavo.app.vistas.base.LegalActivity;
import com.melsavo.app.vistas.base.UpdateActivity;
import com.melsavo.app.vistas.base.VotarActivity;
import com.melsavo.app.vistas.inicio.AppMelsavo;
import com.melsavo.app.vistas.inicio.LoginActivity;
import com.melsavo.app.vistas.utiles.EmptyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Contact, report and block, rating, update, help. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SupportTest {
    private AppMelsavo app;
    private TestApp.Account account;

    @Before
    public void setUp() {
        app = TestApp.start();
        account = TestApp.newAccount("Nora");
    }

    /**
     * The login screen's options menu (0 contact, 1 legal, 2 help), touched as a person does; returns
     * the screen it opens. Robolectric reports the spinner's first selection only after the touch,
     * which opens the contact screen twice: the copy is dropped.
     */
    private static <T extends Activity> T option(int position, Class<T> screen) {
        // A fresh login screen is built on each call, so the spinner starts from its first
        // position.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Spinner s = login.findViewById(R.id.spinner1);
        s.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        s.setSelection(position);
        T opened = TestApp.next(screen);
        // Idling lets the late first selection fire, and clearing the started activities then
        // drops the duplicate contact screen, so later TestApp.next calls see only newer screens.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return opened;
    }

    /** Picks the first topic, writes the text and sends with the bar's button; returns the message shown. */
    private static String send(Activity form, int topicView, String text) {
        form.findViewById(topicView).performClick();
        // The first item of the topic dialog is chosen so the topic check passes and the outcome
        // depends on the text alone.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        ((EditText) form.findViewById(form instanceof DenunciarActivity ? R.id.desc_detallada : R.id.texto)).setText(text);
        form.getActionBar().getCustomView().findViewById(R.id.enviar).performClick();
        return TestApp.lastMessage();
    }

    @Test
    public void contactWithAndWithoutAccount() {
        ContactarActivity contactar = option(0, ContactarActivity.class);
        contactar.findViewById(R.id.lusuariono).performClick();
        ContactarNoActivity no = TestApp.next(ContactarNoActivity.class);
        ((EditText) no.findViewById(R.id.et_nombre)).setText("Ana");
        // With a name but no email, the form is refused before sending; topic and text stay filled
        // for the retry.
        assertEquals("Debes escribir un email", send(no, R.id.tema, "No puedo entrar"));
        ((EditText) no.findViewById(R.id.et_email)).setText("ana@example.com");
        // The retry only taps send, because the topic and text are still set.
        no.getActionBar().getCustomView().findViewById(R.id.enviar).performClick();
        TestApp.until("sent without an account", no::isFinishing);
        assertEquals("Hemos recibido tu mensaje. Te contestaremos lo antes posible.", TestApp.lastMessage());

        contactar.findViewById(R.id.lusuario).performClick();
        LoginActivity login = TestApp.next(LoginActivity.class);
        ((EditText) login.findViewById(R.id.registro_nombre)).setText(account.email);
        ((EditText) login.findViewById(R.id.registro_pass)).setText(account.password);
        login.findViewById(R.id.entrar).performClick();
        // Signing in from the contact screen goes through EmptyActivity, then opens the account
        // contact form with MainActivity started as well; they are consumed in that order.
        TestApp.next(EmptyActivity.class);
        ContactarSiActivity si = TestApp.next(ContactarSiActivity.class); // on top of the main screen
        TestApp.next(MainActivity.class);
        // An empty text is refused with its own message, even with a topic chosen.
        assertEquals("El mensaje está vacío", send(si, R.id.tema, ""));
        ((EditText) si.findViewById(R.id.texto)).setText("¿Cómo cambio mi ciudad?");
        si.getActionBar().getCustomView().findViewById(R.id.enviar).performClick();
        TestApp.until("sent with the account", si::isFinishing);
        assertEquals("Hemos recibido tu mensaje. Te contestaremos lo antes posible.", TestApp.lastMessage());
    }

    /** Whether the online list shows the member, once it shows the witness. */
    static boolean online(MainActivity main, TestApp.Account member, TestApp.Account witness) {
        Fragment[] f = new Fragment[1];
        // The wait needs both the fragment and its view, because onRefresh works on the shown
        // list.
        TestApp.until("the online list", () -> (f[0] = main.getSupportFragmentManager().findFragmentById(R.id.main_contenido)) != null && f[0].getView() != null);
        ((ListadoFragment) f[0]).onRefresh();
        // The witness is an account known to be online; once it shows, the refreshed list has
        // arrived, so a missing member is a real absence and not a race.
        TestApp.until("the witness online", () -> PersonaOnlineManager.getInstance().getAll().stream()
                .anyMatch(p -> witness.session.getUserId().equals(p.getId())));
        return PersonaOnlineManager.getInstance().getAll().stream().anyMatch(p -> member.session.getUserId().equals(p.getId()));
    }

    @Test
    public void reportAndBlock() {
        TestApp.Account other = TestApp.newAccount("Hugo"), witness = TestApp.newAccount("Iris");
        MainActivity main = TestApp.logIn(account);
        // Before the report, the member is online.
        assertTrue(online(main, other, witness));
        main.mostrarDetallePersona(other.session.getUserId(), 0); // as the list's row does
        // The op6 control on the detail screen opens the report form for that member.
        TestApp.next(DetalleActivity.class).findViewById(R.id.op6).performClick();
        DenunciarActivity denunciar = TestApp.next(DenunciarActivity.class);
        // A short description is refused with a request for more detail.
        assertEquals("Describe la denuncia con más detalle", send(denunciar, R.id.motivo, "Insulta"));
        ((CheckBox) denunciar.findViewById(R.id.add_bloqueados)).setChecked(true);
        send(denunciar, R.id.motivo, "Me insulta en cada mensaje que me envía");
        TestApp.until("reported and blocked", denunciar::isFinishing);
        assertFalse(online(main, other, witness));
    }

    @Test
    public void rateTheApp() {
        MainActivity main = TestApp.logIn(account);
        // A rating built by hand, with 4 stars and trigger 2, is passed to launchVotacion to bring
        // up the prompt directly.
        Rating r = new Rating();
        r.setStars(4);
        r.setTrigger(2);
        SettingsManager.getInstance().launchVotacion(r);
        Dialog[] prompt = new Dialog[1];
        // The prompt is picked out of all shown dialogs by its second-star view, since other
        // dialogs may also be showing.
        TestApp.until("the rating prompt", () -> (prompt[0] = ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && d.findViewById(R.id.estrella2) != null).findFirst().orElse(null)) != null);
        prompt[0].findViewById(R.id.estrella2).performClick();
        prompt[0].findViewById(R.id.enviar).performClick(); // under 4 stars: the opinion form
        VotarActivity votar = TestApp.next(VotarActivity.class);
        // An empty opinion is refused first.
        votar.getActionBar().getCustomView().findViewById(R.id.enviar).performClick();
        assertEquals("Rellena los campos obligatorios", TestApp.lastMessage());
        ((EditText) votar.findViewById(R.id.texto)).setText("Me gustaría poder buscar por idioma");
        votar.getActionBar().getCustomView().findViewById(R.id.enviar).performClick();
        TestApp.until("the opinion sent", votar::isFinishing);
        assertEquals("Gracias por tu opinión", TestApp.lastMessage());
        // Sending closes only the opinion form; the main screen stays open.
        assertFalse(main.isFinishing());
    }

    @Test
    public void updatePrompt() throws Exception {
        TestApp.signIn(account.email, account.password); // the backend meets the current version
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0; // an older install
        TestApp.logIn(account);
        // With the install's version code at 0, the login leads to UpdateActivity, where the later
        // button is visible.
        UpdateActivity update = TestApp.next(UpdateActivity.class);
        assertEquals(View.VISIBLE, update.findViewById(R.id.mastarde).getVisibility());
    }

    @Test
    public void readLegalTermsAndHelp() {
        LegalActivity legal = option(1, LegalActivity.class);
        assertTrue(TestApp.texts(legal).contains("El uso de la aplicación implica la aceptación de las condiciones generales."));
        AyudaActivity ayuda = option(2, AyudaActivity.class);
        ListView list = ayuda.findViewById(R.id.list);
        TestApp.until("the questions", () -> list.getCount() > 0);
        // The row is built straight from the adapter so its text can be read before and after the
        // click; its first line is the question.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("How do I become invisible?", TestApp.texts(row).split("\n")[0]);
        list.performItemClick(row, 0, 0);
        // After the item click, the same row view also holds the answer.
        assertTrue(TestApp.texts(row).contains("you no longer show in the online list"));
    }
}
