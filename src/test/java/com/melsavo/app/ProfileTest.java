/*
 * Edits the logged-in user's own profile through its grouped editor and checks the results against
 * the server. One test fills a field on each of five pager tabs and leaves with Back. It then
 * clears the local session and logs in again, so the profile view must show values reloaded from
 * the backend. The other test changes the password, first with a wrong current one and then with
 * the right one, and requests an email change that only shows as pending.
 */
package com.melsavo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.melsavo.app.vistas.inicio.AppMelsavo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** My profile's tabs are saved and shown again; a wrong old password is refused. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ProfileTest {

    /** Opens my profile from the drawer's header and waits for it to load. */
    static PerfilActivity myProfile(MainActivity main) {
        TestApp.tapDrawer(main, 0);
        PerfilActivity perfil = TestApp.next(PerfilActivity.class);
        // The progress label is empty until the profile has loaded, so non-empty text marks the
        // screen as ready for taps.
        TestApp.until("my profile", () -> ((TextView) perfil.findViewById(R.id.tv_progress)).getText().length() > 0);
        return perfil;
    }

    /** Taps the field and picks the item in the list it opens (and OK for a multiple choice). */
    private static String choose(View field, int item) {
        field.performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Passing the same value as both position and id selects the item the way a user tap
        // would.
        d.getListView().performItemClick(null, item, item);
        // A single-choice list closes its dialog on the item tap; a multiple-choice list stays
        // open and needs the positive button to commit the choice.
        if (d.isShowing()) d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the field show the chosen text before it is read back.
        shadowOf(Looper.getMainLooper()).idle();
        // The field's shown text is returned so the test can later look for exactly that value on
        // the reloaded profile.
        return ((TextView) field).getText().toString();
    }

    @Test
    public void eachTabIsSavedAndShownAgain() {
        AppMelsavo app = TestApp.start();
        TestApp.Account a = TestApp.newAccount("Marta");
        PerfilActivity perfil = myProfile(TestApp.logIn(a));
        perfil.findViewById(R.id.editar_mi_presentacion).performClick();
        PerfilAgrupadoActivity editor = TestApp.next(PerfilAgrupadoActivity.class);
        ViewPager pager = editor.findViewById(R.id.viewpager);
        ((EditText) editor.findViewById(R.id.presentacion)).setText("Me gusta el mar");
        pager.setCurrentItem(1);
        ((EditText) editor.findViewById(R.id.et_edadentre1)).setText("31");
        ((EditText) editor.findViewById(R.id.et_edadentre2)).setText("44");
        pager.setCurrentItem(2);
        String altura = choose(editor.findViewById(R.id.baltura), 3);
        pager.setCurrentItem(3);
        String cultural = choose(editor.findViewById(R.id.bcultural), 1);
        pager.setCurrentItem(4);
        String cine = choose(editor.findViewById(R.id.bcine), 2);
        // There is no explicit save tap, so Back is what saves the edits; the wait for finishing
        // makes sure the editor has closed before the session is dropped.
        editor.onBackPressed();
        TestApp.until("the editor closed", editor::isFinishing);

        app.clearSession(); // a restart: the profile comes from the server again
        PerfilActivity again = myProfile(TestApp.logIn(a));
        // Each saved value is waited for on its own because the profile fills in asynchronously;
        // the value also serves as the wait's description.
        for (String saved : new String[]{"Me gusta el mar", "31 y 44", altura, cultural, cine})
            TestApp.until(saved, () -> TestApp.texts(again).contains(saved));
    }

    @Test
    public void passwordNeedsTheOldOneAndEmailWaitsForValidation() throws Exception {
        TestApp.start();
        TestApp.Account a = TestApp.newAccount("Olga");
        PerfilActivity perfil = myProfile(TestApp.logIn(a));
        perfil.findViewById(R.id.editar_mis_datos).performClick();
        PerfilAgrupadoActivity editor = TestApp.next(PerfilAgrupadoActivity.class);

        editor.findViewById(R.id.change_word_action).performClick();
        Dialog pop = ShadowDialog.getLatestDialog();
        ((EditText) pop.findViewById(R.id.et_passa)).setText("not-mine");
        ((EditText) pop.findViewById(R.id.et_pass)).setText("nueva-1234");
        ((EditText) pop.findViewById(R.id.et_pass2)).setText("nueva-1234");
        pop.findViewById(R.id.aceptar).performClick();
        // The wrong current password is refused at once with a message, and the same dialog is
        // then reused for the retry.
        assertEquals("La contraseña actual no es correcta", TestApp.lastMessage());
        ((EditText) pop.findViewById(R.id.et_passa)).setText(a.password);
        // Only the current-password field changes; the new password and its confirmation stay
        // filled from the first try.
        pop.findViewById(R.id.aceptar).performClick();
        TestApp.until("the new password", () -> "Contraseña actualizada".equals(TestApp.lastMessage()));
        // After the change, signing in with the old password gives -219 while the new one gives 0,
        // so the change reached the backend.
        assertEquals(-219, TestApp.signIn(a.email, a.password).getErrorCode());
        assertEquals(0, TestApp.signIn(a.email, "nueva-1234").getErrorCode());

        editor.findViewById(R.id.cambiar_mail).performClick();
        pop = ShadowDialog.getLatestDialog();
        ((EditText) pop.findViewById(R.id.et_email)).setText("olga.nueva@example.com");
        pop.findViewById(R.id.aceptar).performClick();
        TextView pending = editor.findViewById(R.id.et_nuevo_email);
        // The new address only shows in the pending field; the test never signs in with it.
        TestApp.until("the pending address", () -> "olga.nueva@example.com".equals(pending.getText().toString()));
    }
}
