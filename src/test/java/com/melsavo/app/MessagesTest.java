/*
 * Runs message and mobi exchanges between two fresh accounts. Each account logs in in turn through
 * TestApp, and the tests check drawer counters, list rows, detail screens and server-side effects.
 * Helpers open a drawer entry and wait until its ListView holds an expected number of rows, find a
 * member's row in the online RecyclerView, read a drawer counter or a row's background colour, and
 * fake a swipe. Each test calls TestApp.start first and sets main from every logIn, because every
 * helper reads the current main activity.
 */
package com.melsavo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.comunicaciones.DetalleMensajeActivity;
import com.melsavo.app.vistas.comunicaciones.DetalleMobiActivity;
import com.melsavo.app.vistas.comunicaciones.NuevoMensajeActivity;
import com.melsavo.app.vistas.comunicaciones.NuevoMobiActivity;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Messages and mobis between two accounts, each logged in in turn. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MessagesTest {
    /**
     * Background colour of an unread row's header, compared with the result of tint in the inbox.
     */
    private static final int UNREAD = 0xffe3effc;
    /** Aliases unique to the run, so that other runs' accounts don't count. */
    private final String anaName = "Ana" + UUID.randomUUID().toString().substring(0, 6), brunoName = "Bruno" + UUID.randomUUID().toString().substring(0, 6);
    private AppMelsavo app;
    /**
     * Replaced on every logIn; the helpers look up views in this latest main activity.
     */
    private MainActivity main;

    /** Taps the drawer entry and returns the list its screen shows, laid out once it holds rows. */
    private ListView list(int row, int rows) {
        TestApp.tapDrawer(main, row);
        return shown(rows);
    }

    /** The shown list once it holds that many rows (none: once the empty screen shows). */
    private ListView shown(int rows) {
        main.getSupportFragmentManager().executePendingTransactions();
        View screen = main.getSupportFragmentManager().findFragmentById(R.id.main_contenido).requireView();
        ListView list = screen.findViewById(R.id.list);
        // Both the adapter count and the laid-out child count must match. With rows 0 the empty
        // background must also be visible, so an empty list that is still loading does not pass.
        TestApp.until(rows + " rows", () -> list.getAdapter().getCount() == rows && list.getChildCount() == rows
                && (rows > 0 || screen.findViewById(R.id.layBackground).getVisibility() == View.VISIBLE));
        return list;
    }

    /** The row of that member in the online list (it offers message, mobi, chat). */
    private View onlineRow(String alias) {
        TestApp.tapDrawer(main, 2);
        View[] row = new View[1];
        TestApp.until(alias + " online", () -> {
            main.getSupportFragmentManager().executePendingTransactions(); // the home page's reply may open the list again
            View screen = main.getSupportFragmentManager().findFragmentById(R.id.main_contenido).getView();
            // The fragment's view may not exist yet right after the tap, so a null view or list
            // only means the poll runs again.
            RecyclerView list = screen == null ? null : screen.findViewById(R.id.list);
            for (int i = 0; list != null && i < list.getChildCount(); i++)
                if (TestApp.texts(list.getChildAt(i)).contains(alias)) row[0] = list.getChildAt(i);
            return row[0] != null;
        });
        return row[0];
    }

    private int drawerCounter(int row) {
        TextView counter = TestApp.drawerRow(main, row).findViewById(R.id.contador);
        // A hidden counter counts as zero; its text is parsed only when it is visible.
        return counter.getVisibility() == View.VISIBLE ? Integer.parseInt(counter.getText().toString()) : 0;
    }

    private static int tint(View row) {
        // Expects the header background to be a ColorDrawable; any other drawable makes the cast
        // throw ClassCastException.
        return ((ColorDrawable) row.findViewById(R.id.header).getBackground()).getColor();
    }

    private static View sendButton(Activity a) {
        // The send button sits in the action bar's custom view, not in the activity's content.
        return a.getActionBar().getCustomView().findViewById(R.id.enviar);
    }

    @Test
    public void sendReadAndReply() {
        app = TestApp.start();
        TestApp.Account bruno = TestApp.newAccount(brunoName);
        TestApp.Account ana = TestApp.newAccount(anaName);
        main = TestApp.logIn(ana);
        // op2 on an online row opens the new-message screen for that member.
        onlineRow(brunoName).findViewById(R.id.op2).performClick();
        NuevoMensajeActivity nuevo = TestApp.next(NuevoMensajeActivity.class);
        ((EditText) nuevo.findViewById(R.id.asunto)).setText("Hola");
        ((EditText) nuevo.findViewById(R.id.descripcion)).setText("¿Quedamos el sábado?");
        sendButton(nuevo).performClick();
        TestApp.until("sent", nuevo::isFinishing);
        assertEquals("Mensaje enviado correctamente", TestApp.lastMessage());

        main = TestApp.logIn(bruno);
        // Drawer row 11 is the messages entry; right after login its counter shows the one unread
        // message.
        assertEquals(1, drawerCounter(11));
        ListView inbox = list(11, 1);
        // The row text puts the subject on one line and the sender alias followed by ', 36' on the
        // next.
        assertTrue(TestApp.texts(inbox.getChildAt(0)).contains("Hola\n" + anaName + ", 36"));
        assertEquals(UNREAD, tint(inbox.getChildAt(0)));
        inbox.performItemClick(inbox.getChildAt(0), 0, 0);
        DetalleMensajeActivity detalle = TestApp.next(DetalleMensajeActivity.class);
        assertTrue(TestApp.texts(detalle).contains("Hola\n¿Quedamos el sábado?"));
        // Opening the detail marks the message read, so the counter drops back to zero once the
        // server has answered.
        TestApp.until("the counter down", () -> drawerCounter(11) == 0);
        detalle.findViewById(R.id.op3).performClick(); // the action row: a mobi to the sender
        TestApp.next(NuevoMobiActivity.class).finish();
        ((EditText) detalle.findViewById(R.id.mensaje)).setText("¡Vale!");
        detalle.findViewById(R.id.imagen_enviar).performClick();
        TestApp.until("replied", detalle::isFinishing);
        ((Spinner) main.findViewById(R.id.main_spinner)).setSelection(ComunicacionesFragment.VISTA_NOLEIDOS);
        // The unread-only view must now show the empty screen, because the only message has been
        // read.
        shown(0);

        main = TestApp.logIn(ana);
        assertEquals(1, drawerCounter(11));
        // The reply arrives with Re: before the subject and counts as one unread message for the
        // original sender.
        assertTrue(TestApp.texts(list(11, 1).getChildAt(0)).contains("Re: Hola\n" + brunoName + ", 36"));
        ((Spinner) main.findViewById(R.id.main_spinner)).setSelection(ComunicacionesFragment.VISTA_ENVIADOS);
        TextView read = shown(1).getChildAt(0).findViewById(R.id.tv_leido);
        // Utiles.getDate with yyyy gives the current year, which must end the read label of the
        // sent row.
        assertTrue(read.getText().toString().endsWith(Utiles.getDate("yyyy"))); // the day Bruno read it
    }

    @Test
    public void emptyMessageIsRefused() {
        app = TestApp.start();
        TestApp.Account bruno = TestApp.newAccount(brunoName);
        main = TestApp.logIn(TestApp.newAccount(anaName));
        // Tapping the row's content opens the member's profile instead; its op2 leads to the same
        // new-message screen.
        onlineRow(brunoName).findViewById(R.id.relative_contenido).performClick();
        DetalleActivity perfil = TestApp.next(DetalleActivity.class);
        perfil.findViewById(R.id.op2).performClick();
        NuevoMensajeActivity nuevo = TestApp.next(NuevoMensajeActivity.class);
        sendButton(nuevo).performClick();
        // The subject is checked before the body, so the first tap reports the missing subject and
        // the second reports the missing message.
        assertEquals("Escribe el asunto", TestApp.lastMessage());
        ((EditText) nuevo.findViewById(R.id.asunto)).setText("Hola");
        sendButton(nuevo).performClick();
        assertEquals("Escribe el mensaje", TestApp.lastMessage());
        assertTrue(!nuevo.isFinishing());

        main = TestApp.logIn(bruno);
        // Nothing reached the server: the counter is hidden and the inbox is empty.
        assertEquals(0, drawerCounter(11));
        list(11, 0);
    }

    @Test
    public void deleteAndUndo() {
        app = TestApp.start();
        TestApp.Account bruno = TestApp.newAccount(brunoName);
        main = TestApp.logIn(TestApp.newAccount(anaName));
        TestApp.Receiver r = new TestApp.Receiver();
        // SEL maps a recipient index to a user id; a single entry at index 0 sends to one member.
        Map<Integer, String> to = new HashMap<>();
        to.put(0, bruno.session.getUserId());
        Map<String, Object> message = new HashMap<>();
        message.put("SEL", to);
        message.put("asunto", "Hola");
        message.put("descripcion", "¿Quedamos?");
        MRoute.call_mensajes_new(r, message);
        // Receiver.await blocks until the call is answered, so the message exists before the
        // receiver logs in.
        assertEquals(0, r.await().getErrorCode());

        main = TestApp.logIn(bruno);
        ListView inbox = list(11, 1);
        swipeDelete(inbox);
        // The row leaves the adapter at once.
        TestApp.until("the row gone", () -> inbox.getAdapter().getCount() == 0);
        View undo = main.findViewById(R.id.undobar);
        assertEquals("Mensaje eliminado", ((TextView) undo.findViewById(R.id.undobar_message)).getText().toString());
        undo.findViewById(R.id.undobar_button).performClick();
        // Undo puts the row back immediately.
        assertEquals(1, inbox.getAdapter().getCount());
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // past the undo window
        // After the undo window the reloaded list still holds one row, so the undone delete never
        // reached the server.
        list(11, 1); // still on the server

        swipeDelete(list(11, 1));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Without undo, the stored message count reaches 0 after the window and the reloaded list
        // is empty.
        TestApp.until("the delete answered", () -> app.getInfo().getMy_list_messages() == 0);
        list(11, 0);
    }

    /** Opens the first row's menu with a swipe to the left and taps its delete button. */
    private void swipeDelete(ListView list) {
        View row = list.getChildAt(0);
        // The touches go through the vertical middle of the first row and are measured from its
        // right edge.
        float y = row.getTop() + row.getHeight() / 2f, right = row.getRight();
        touch(list, MotionEvent.ACTION_DOWN, right - 10, y);
        // A 290 px drag to the left, from right - 10 to right - 300, opens the row's menu.
        touch(list, MotionEvent.ACTION_MOVE, right - 300, y);
        touch(list, MotionEvent.ACTION_UP, right - 300, y);
        // One second of main-looper time lets the menu finish opening before the tap.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A tap 20 px from the right edge lands on the delete button the swipe revealed.
        touch(list, MotionEvent.ACTION_DOWN, right - 20, y);
        touch(list, MotionEvent.ACTION_UP, right - 20, y);
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same; the event is recycled after dispatch because
        // obtain takes it from a shared pool.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void freeMobiIsSentAndOpened() {
        app = TestApp.start();
        TestApp.Account bruno = TestApp.newAccount(brunoName);
        TestApp.Account ana = TestApp.newAccount(anaName);
        main = TestApp.logIn(ana);
        onlineRow(brunoName).findViewById(R.id.op3).performClick();
        NuevoMobiActivity nuevo = TestApp.next(NuevoMobiActivity.class);
        RecyclerView grid = nuevo.findViewById(R.id.recyclerView);
        // Measuring and laying out the grid creates its view holders;
        // findViewHolderForAdapterPosition returns null for a position that has none.
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 4000);
        grid.findViewHolderForAdapterPosition(1).itemView.performClick(); // "Un beso", free
        sendButton(nuevo).performClick();
        TestApp.until("sent", nuevo::isFinishing);
        assertEquals("Mobi enviado correctamente", TestApp.lastMessage());

        main = TestApp.logIn(bruno);
        // Row 12 is the mobis entry.
        assertEquals(1, drawerCounter(12));
        ListView mobis = list(12, 1);
        assertTrue(TestApp.texts(mobis.getChildAt(0)).contains(anaName));
        mobis.performItemClick(mobis.getChildAt(0), 0, 0);
        DetalleMobiActivity detalle = TestApp.next(DetalleMobiActivity.class);
        ImageView gif = detalle.findViewById(R.id.image_gif);
        // The picture loads asynchronously, so the test waits until the view has a drawable.
        TestApp.until("the mobi's picture", () -> gif.getDrawable() != null);
        TestApp.until("the counter down", () -> drawerCounter(12) == 0);
        assertTrue(TestApp.texts(detalle).contains(anaName));
    }

    /** Picks the mobi at that grid position on the new-mobi screen opened from Bruno's row. */
    private NuevoMobiActivity pickMobi(int position) {
        onlineRow(brunoName).findViewById(R.id.op3).performClick();
        NuevoMobiActivity nuevo = TestApp.next(NuevoMobiActivity.class);
        RecyclerView grid = nuevo.findViewById(R.id.recyclerView);
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 4000);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        return nuevo;
    }

    /** Mobis from id 10 on cost 100 credits: without them the app opens the credits purchase and sends nothing, with them they are spent. */
    @Test
    public void paidMobiTakesCredits() throws Exception {
        app = TestApp.start();
        TestApp.Account bruno = TestApp.newAccount(brunoName);
        TestApp.Account ana = TestApp.newAccount(anaName);
        main = TestApp.logIn(ana);
        // With no credits, the send goes no further than the purchase screen.
        sendButton(pickMobi(7)).performClick(); // mobi 10
        PremiumActivity premium = TestApp.next(PremiumActivity.class);
        assertEquals("CREDITOS", premium.getIntent().getStringExtra("tipo"));

        // 150 credits are enough for one 100-credit mobi, and the new login comes after the grant.
        TestApp.grant(ana, "credits", 150);
        main = TestApp.logIn(ana);
        NuevoMobiActivity nuevo = pickMobi(7);
        ((EditText) nuevo.findViewById(R.id.mensaje)).setText("Para ti");
        sendButton(nuevo).performClick();
        // 150 - 100 leaves 50 credits once the send is answered.
        TestApp.until("the credits spent", () -> app.getUsuario().getCredits() == 50);
        // A confirmation dialog follows the send; accepting it closes the new-mobi screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.aceptar).performClick();
        assertTrue(nuevo.isFinishing());

        main = TestApp.logIn(bruno);
        // The receiver's mobi row shows the text sent with the mobi.
        assertTrue(TestApp.texts(list(12, 1).getChildAt(0)).contains("Para ti"));
    }
}
