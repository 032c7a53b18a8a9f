/*
 * Calls MTarea.onPostExecute directly with hand-made ConnectionResponse objects and checks the
 * Mresponse its delegate receives, along with side effects on the activity. entregar builds one
 * task for the my-profile action, attaches the list-backed delegate and returns the last response
 * delivered, so each test only varies the HTTP code and the body. The cases cover a good envelope,
 * error codes that drop or keep the body, HTTP failures, unreadable replies and the codes that
 * raise a popup.
 */
package com.melsavo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import com.melsavo.app.conexiones.ConnectionResponse;
import com.melsavo.app.conexiones.MTarea;
import com.melsavo.app.delegates.MDelegate;
import com.melsavo.app.gestores.Mresponse;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.vistas.inicio.AppMelsavo;
import com.melsavo.app.vistas.inicio.LoginActivity;
import com.melsavo.app.vistas.utiles.ServidorActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/** How MTarea turns a Connector reply into the Mresponse its delegate gets (onPostExecute -> processResult). */
@RunWith(RobolectricTestRunner.class)
public class MTareaResponseTest {

    private LoginActivity activity;
    private final List<Mresponse> entregadas = new ArrayList<>();
    /**
     * Kept in a field so the WeakReference given to the task stays reachable for the whole test;
     * each delivery is appended to entregadas.
     */
    private final MDelegate delegado = entregadas::add;

    @Before
    public void setUp() {
        // A created, started and resumed activity gives the task a context that can show popups
        // and start activities.
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private Mresponse entregar(ConnectionResponse c) {
        MTarea tarea = new MTarea(activity, Keys.accion_myprofile, Keys.MYPROFILE, "", "hdr", Keys.GET);
        tarea.setDelegate(new WeakReference<>(delegado));
        // Called on the test thread, so delivery is synchronous and the list is already filled
        // when the call returns.
        tarea.onPostExecute(c);
        return entregadas.get(entregadas.size() - 1);
    }

    private Mresponse entregar(int code, String cuerpo) {
        ConnectionResponse c = new ConnectionResponse();
        c.setCode(code);
        c.setCadena(cuerpo);
        return entregar(c);
    }

    private static String estado(int errorCode, String mensaje) {
        // The items object with n = 7 marks the body, so the tests can tell whether it was passed
        // on.
        return "{\"status\":{\"errorCode\":" + errorCode + ",\"errorMessage\":\"" + mensaje + "\"},\"items\":{\"n\":7}}";
    }

    @Test
    public void okEnvelopeDeliversBody() throws Exception {
        Mresponse r = entregar(200, estado(0, ""));
        assertFalse(r.hasError());
        assertEquals(0, r.getErrorCode());
        assertEquals(Keys.MYPROFILE, r.getOperation());
        // The raw body is passed on as a string under the result key; parsing it back reads n = 7.
        assertEquals(7, new JSONObject((String) r.getResult().get("result")).getJSONObject("items").getInt("n"));
    }

    @Test
    public void errorCodeMarksErrorAndOnlyMinus104And105KeepBody() throws Exception {
        Mresponse r = entregar(200, estado(-219, "Wrong e-mail or password"));
        assertTrue(r.hasError());
        assertEquals(-219, r.getErrorCode());
        assertEquals("Wrong e-mail or password", r.getErrorMessage());
        // With -219 the body is dropped from the result map, while -104 and -105 below keep it.
        assertFalse(r.getResult().containsKey("result"));

        for (int code : new int[]{-104, -105}) {
            r = entregar(200, estado(code, "Cuenta bloqueada"));
            assertTrue(r.hasError());
            assertEquals(code, r.getErrorCode());
            assertEquals(7, new JSONObject((String) r.getResult().get("result")).getJSONObject("items").getInt("n"));
        }
    }

    @Test
    public void nonOkHttpCodeIsTheErrorAnd503OpensServerScreen() {
        Mresponse r = entregar(404, "Not found");
        assertTrue(r.hasError());
        assertEquals(404, r.getErrorCode());
        assertEquals("Not found", r.getErrorMessage());
        assertEquals(Keys.MYPROFILE, r.getOperation());
        // A 404 starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertEquals(503, entregar(503, "").getErrorCode());
        // A 503 also starts ServidorActivity, which the test reads from the shadow's next started
        // intent.
        assertEquals(ServidorActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unreadableReplyIs999999() {
        // Text that is not JSON, and JSON without a status object, both end as 999999, as does a
        // null response.
        assertEquals(999999, entregar(200, "<html>down</html>").getErrorCode());
        assertEquals(999999, entregar(200, "{\"items\":[]}").getErrorCode());
        Mresponse r = entregar(null);
        assertTrue(r.hasError());
        assertEquals(999999, r.getErrorCode());
    }

    @Test
    public void forcedLogoutCodesShowPopupWithServerMessage() {
        for (int code : new int[]{-103, -104, -105, -106, -107, -113, -15}) {
            // Counting the shown dialogs before and after each call shows that each code opens
            // exactly one new popup.
            int antes = ShadowDialog.getShownDialogs().size();
            entregar(200, estado(code, "Sesion cerrada " + code));
            assertEquals("popup for " + code, antes + 1, ShadowDialog.getShownDialogs().size());
            Dialog popup = ShadowDialog.getLatestDialog();
            assertTrue(popup.isShowing());
            // The popup's texto view shows the server's errorMessage unchanged.
            assertEquals("Sesion cerrada " + code, ((TextView) popup.findViewById(R.id.texto)).getText().toString());
            if (code == -113 || code == -15) {
                // -113 and -15 are also stored as the app's blocked error.
                assertEquals(code, AppMelsavo.getInstance().getBlockedError());
            }
        }
        int antes = ShadowDialog.getShownDialogs().size();
        entregar(200, estado(-219, "Wrong e-mail or password"));
        entregar(200, estado(-220, "Session expired"));
        // Neither -219 nor -220 raises a popup.
        assertEquals(antes, ShadowDialog.getShownDialogs().size());
    }
}
