/*
 * Drives the app's chat screens end to end under Robolectric against a live chat server. Each test
 * creates fresh accounts, logs one of them into the app with enter, and plays the other side
 * through a Peer, which is a Smack TCP connection opened in the same JVM. Every peer is recorded
 * in peers, so the @After hook can disconnect it and then stop the app's chat thread. The helpers
 * follow the usual path through the app: enter waits for the app's XMPP connection,
 * openFromProfile reaches ConversacionActivity through the online list and the profile screen, and
 * rows forces a full layout so every message row can be read as text. exchange seeds chat history
 * by having two peers message each other before the app logs in.
 */
package com.melsavo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melsavo.app.adaptadores.MensajesXMPPAdapter;
import com.melsavo.app.componentes.ABSpinner;
import com.melsavo.app.gestores.MensajesXMPPManager;
import com.melsavo.app.gestores.PersonaOnlineManager;
import com.melsavo.app.gestores.XMPPServiceManager;
import com.melsavo.app.modelos.Conversation;
import com.melsavo.app.vistas.inicio.AppMelsavo;
import com.melsavo.app.vistas.inicio.InicioActivity;
import com.melsavo.app.vistas.utiles.EmptyActivity;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.ChatStateManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Chat between two accounts. The app is one of them; the other is a second chat
 * connection in this JVM through the same Smack classes, logged in to the same chat server.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ChatTest {
    /**
     * Every Peer made through peer() is added here, and disconnect() closes each of them after the
     * test, so a test that fails midway still leaves no peer connected.
     */
    private final List<Peer> peers = new ArrayList<>();
    /** Makes the aliases unique (other tests count members by name). */
    private final String run = UUID.randomUUID().toString().substring(0, 6);

    /** The other account's chat client: what it received, and a chat to the app's account. */
    private static final class Peer {
        final XMPPTCPConnection connection;
        /**
         * Smack's async listener thread fills this list while the test thread iterates it in
         * got(), so a copy-on-write list keeps that iteration free of concurrent-modification
         * errors.
         */
        final List<Message> received = new CopyOnWriteArrayList<>();
        final Chat chat;

        /**
         * Opens and logs in a separate connection as account, then prepares a chat with user id
         * to. A failed connect or login throws, which fails the calling test.
         */
        Peer(TestApp.Account account, String to) throws Exception {
            connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setXmppDomain("im.melsavo.com")
                    .setUsernameAndPassword(account.session.getUserId(), account.password).build());
            // Registered before connect() and login(), so stanzas that arrive right after login
            // are already recorded.
            connection.addAsyncStanzaListener(received::add);
            connection.connect();
            connection.login();
            // to is a bare user id, and the server domain is appended to it to form the partner's
            // JID.
            chat = ChatManager.getInstanceFor(connection).createChat(JidCreate.from(to + "@im.melsavo.com").asEntityJidIfPossible());
        }

        void say(String body) throws Exception {
            Message m = new Message();
            m.setSubType("chat");
            m.setBody(body);
            // The send time goes in as epoch milliseconds written as a string;
            // messagesAddedAroundTheVipButtonKeepIt reads such values back with Long.parseLong.
            m.setSentAt(String.valueOf(System.currentTimeMillis()));
            chat.sendMessage(m);
        }

        /**
         * Matches the subtype, a space and the body, or the subtype alone when there is no body. A
         * body "Hola" with subtype chat matches "chat Hola", and body-less stanzas are checked by
         * subtype alone, as with "composing", "paused" and "gone".
         */
        boolean got(String subTypeAndBody) {
            return received.stream().anyMatch(m -> subTypeAndBody.equals(m.getSubType() + (m.getBody() == null ? "" : " " + m.getBody())));
        }
    }

    @After
    public void disconnect() {
        // Runs even when the test failed: peers are disconnected first, then the app's chat thread
        // is closed.
        for (Peer p : peers) p.connection.disconnect();
        XMPPServiceManager.getInstance(RuntimeEnvironment.getApplication()).closeThread(); // no chat login left for the next test
    }

    private static String id(TestApp.Account a) {
        // The same id serves as the local part of the peer's chat address and as the key the app's
        // managers look people and messages up by.
        return a.session.getUserId();
    }

    private Peer peer(TestApp.Account account, TestApp.Account to) throws Exception {
        // The new peer is logged in as account and chats with to; it is registered for cleanup
        // before it is returned.
        Peer p = new Peer(account, id(to));
        peers.add(p);
        return p;
    }

    /** Logs the account in and waits for the app's chat connection. */
    private static MainActivity enter(TestApp.Account a) {
        MainActivity main = TestApp.logIn(a);
        // Both conditions must hold: a connection exists, and the session belongs to this account
        // rather than to one logged in earlier.
        TestApp.until("the chat connection", () -> AppMelsavo.getInstance().getXmppConnection() != null
                && id(a).equals(AppMelsavo.getInstance().getSesion().getUserId()));
        return main;
    }

    /** Opens the chat with the person from their profile, reached from the online list. */
    private static ConversacionActivity openFromProfile(MainActivity main, TestApp.Account other) {
        ((ListadoFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_contenido)).onRefresh();
        // onRefresh reloads the list in main_contenido, and the profile is opened only once that
        // list has put the other account into PersonaOnlineManager.
        TestApp.until("the online list", () -> PersonaOnlineManager.getInstance().getElementById(id(other)) != null);
        main.mostrarDetallePersona(id(other), 2);
        TestApp.next(DetalleActivity.class).findViewById(R.id.op4).performClick();
        return TestApp.next(ConversacionActivity.class);
    }

    /** The two accounts chat with no app running: n messages, taking turns. */
    private void exchange(TestApp.Account a, TestApp.Account b, int n) throws Exception {
        // p[0] is a's side and p[1] is b's. Message i is sent by p[i % 2] and awaited at p[(i + 1)
        // % 2]: m1 goes from b to a, m2 from a to b, and so on. With n = 15, b sends the eight
        // odd-numbered messages and a sends the seven even ones.
        Peer[] p = {peer(a, b), peer(b, a)};
        for (int i = 1; i <= n; i++) {
            String text = "m" + i;
            Peer to = p[(i + 1) % 2];
            p[i % 2].say(text);
            // Each message is awaited before the next one is sent, so they arrive in the order
            // m1..mn, which the VIP tests rely on when they check which messages are shown.
            TestApp.until(text, () -> to.got("chat " + text));
        }
        // Both sides are offline before the app logs in, so the app meets these messages as
        // history and not as live stanzas.
        for (Peer each : p) each.connection.disconnect();
    }

    private static ChatsFragment openChats(MainActivity main) {
        TestApp.tapDrawer(main, 13);
        // Makes the drawer's fragment replacement happen now, so findFragmentById returns the new
        // fragment and not the previous one.
        main.getSupportFragmentManager().executePendingTransactions();
        return (ChatsFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_contenido);
    }

    /** The texts of the conversation's rows, all laid out at once. */
    private static String rows(ConversacionActivity chat) {
        RecyclerView list = chat.findViewById(R.id.lista);
        // Measured exactly at 1000 by 20000 pixels and laid out at that size, so the RecyclerView
        // binds a row for every message and texts sees them all. Each call lays the list out
        // again, so it reflects the adapter's current content.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 20000);
        return TestApp.texts(list);
    }

    @Test
    public void chatFromProfile() throws Exception {
        TestApp.start();
        TestApp.Account bruno = TestApp.newAccount("Bruno" + run);
        TestApp.Account ana = TestApp.newAccount("Ana" + run);
        MainActivity main = enter(ana);
        Peer b = peer(bruno, ana);
        ConversacionActivity chat = openFromProfile(main, bruno);

        ((EditText) chat.findViewById(R.id.mensaje)).setText("Hola Bruno");
        chat.findViewById(R.id.enviar_b).performClick();
        TestApp.until("the text at Bruno's", () -> b.got("chat Hola Bruno"));
        // The emoji button shows the grid, and item 0 goes into the message box. The peer receives
        // it as the HTML markup in the expected string, with a space before and after it.
        chat.findViewById(R.id.emoji).performClick();
        ((GridView) chat.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
        chat.findViewById(R.id.enviar_b).performClick();
        TestApp.until("the emoji at Bruno's", () -> b.got("chat  <em class=\"em em-smile\">:)</em> "));

        b.say("Hola Ana");
        // rows is evaluated again on each check, so the list is laid out anew until the live reply
        // appears.
        TestApp.until("Bruno's answer", () -> rows(chat).contains("Hola Ana"));

        ((ABSpinner) chat.findViewById(R.id.spinner1)).setSelection(0); // the option "close chat"
        // Closing the chat must notify the other side before the screen finishes; the peer sees a
        // stanza with no body and subtype gone.
        TestApp.until("gone at Bruno's", () -> b.got("gone"));
        TestApp.until("the chat closed", chat::isFinishing);
    }

    @Test
    public void aDroppedChatConnectionIsRestored() throws Exception {
        AppMelsavo app = TestApp.start();
        TestApp.Account ana = TestApp.newAccount("Ana" + run);
        TestApp.Account bruno = TestApp.newAccount("Bruno" + run);
        enter(bruno);
        // The old connection is kept for an identity check: the wait ends only on a different,
        // non-null connection object.
        XMPPConnection dropped = app.getXmppConnection();
        ((XMPPTCPConnection) dropped).disconnect();
        TestApp.until("a new chat connection", () -> app.getXmppConnection() != null && app.getXmppConnection() != dropped);
        // Sent only after the new connection exists; the message must reach MensajesXMPPManager
        // through it as exactly one stored message from that sender.
        peer(ana, bruno).say("Hola");
        TestApp.until("the message", () -> MensajesXMPPManager.getInstance().getAllMensajesFromID(id(ana)).size() == 1);
    }

    @Test
    public void unreadChatInTheListIsAnswered() throws Exception {
        TestApp.start();
        TestApp.Account ana = TestApp.newAccount("Ana" + run);
        TestApp.Account bruno = TestApp.newAccount("Bruno" + run);
        MainActivity main = enter(bruno);
        Peer a = peer(ana, bruno);
        a.say("Hola Bruno");
        a.say("¿Qué tal?");
        // Both messages are received while no conversation is open, so the chat list is expected
        // to show 2 on the sender's row.
        TestApp.until("both live at Bruno's", () -> MensajesXMPPManager.getInstance().getAllMensajesFromID(id(ana)).size() == 2);

        ChatsFragment chats = openChats(main);
        ListView list = chats.requireView().findViewById(R.id.list);
        // (?s) lets .* cross line breaks, so the pattern needs the alias somewhere before a line
        // that holds just 2, the unread count.
        TestApp.until("Ana's chat with 2 unread", () -> TestApp.texts(list).matches("(?s).*Ana.*\\n2\\n.*"));
        list.performItemClick(null, 0, 0);
        ConversacionActivity chat = TestApp.next(ConversacionActivity.class);
        TestApp.until("Ana's messages", () -> rows(chat).contains("¿Qué tal?"));
        ((EditText) ((View) chat.findViewById(R.id.enviar_b).getParent()).findViewById(R.id.mensaje)).setText("Muy bien");
        // The reply typed above was found through the send button's parent view, the layout that
        // holds both the box and the button.
        chat.findViewById(R.id.enviar_b).performClick();
        TestApp.until("the answer at Ana's", () -> a.got("chat Muy bien"));
    }

    @Test
    public void typingReachesTheOtherSide() throws Exception {
        TestApp.start();
        TestApp.Account bruno = TestApp.newAccount("Bruno" + run);
        TestApp.Account ana = TestApp.newAccount("Ana" + run);
        MainActivity main = enter(ana);
        Peer b = peer(bruno, ana);
        ConversacionActivity chat = openFromProfile(main, bruno);
        TextView state = chat.findViewById(R.id.accion);

        EditText text = chat.findViewById(R.id.mensaje);
        text.setText("Hol");
        // Typing "Hol" must make the app send composing, and clearing the box must make it send
        // paused.
        TestApp.until("composing at Bruno's", () -> b.got("composing"));
        text.setText("");
        TestApp.until("paused at Bruno's", () -> b.got("paused"));

        // Now the other direction: the peer sets its own chat state on its chat with the app
        // through Smack's ChatStateManager. The accion label shows "Escribiendo…" while the peer
        // is composing and is emptied on paused.
        ChatStateManager.getInstance(b.connection).setCurrentState(ChatState.composing, b.chat);
        TestApp.until("Bruno writing", () -> "Escribiendo…".contentEquals(state.getText()));
        ChatStateManager.getInstance(b.connection).setCurrentState(ChatState.paused, b.chat);
        TestApp.until("Bruno paused", () -> state.getText().length() == 0);
    }

    @Test
    public void oldMessagesLoadUpToTheVipLimit() throws Exception {
        TestApp.start();
        TestApp.Account bruno = TestApp.newAccount("Bruno" + run);
        TestApp.Account ana = TestApp.newAccount("Ana" + run);
        // Fifteen messages exist before the app opens the chat.
        exchange(ana, bruno, 15);
        ConversacionActivity chat = openFromProfile(enter(ana), bruno);
        // The first screen holds the newest ten, m6 to m15, so m5 must be missing. Each check ends
        // in \n, so it matches a whole row and not the start of a longer text.
        TestApp.until("the newest ten", () -> rows(chat).contains("m6\n") && rows(chat).contains("m15\n"));
        assertFalse(rows(chat).contains("m5\n"));
        // all rows shown: the top is reached, and the older messages are asked for
        TestApp.until("the offer of the five older ones", () -> rows(chat).contains("Tienes 5 mensajes más. Hazte VIP para leerlos."));
        assertFalse(rows(chat).contains("m5\n"));
    }

    /** One message row as the chat screen builds it from the older messages. */
    private static ArrayList<Conversation> batch(long sentAt) {
        // Wraps one own message, with body "at <time>" and that send time, in a fresh mutable list
        // for addx.
        Message m = new Message();
        m.setMe(true);
        m.setBody("at " + sentAt);
        m.setSentAt(String.valueOf(sentAt));
        Conversation c = new Conversation();
        c.setTipo(2);
        c.setMessage(m);
        return new ArrayList<>(List.of(c));
    }

    /** Older messages added to the chat's list keep its VIP button, also when the list holds only the button; newer ones are reported at the end. */
    @Test
    public void messagesAddedAroundTheVipButtonKeepIt() throws Exception {
        TestApp.start();
        TestApp.Account bruno = TestApp.newAccount("Bruno" + run);
        TestApp.Account ana = TestApp.newAccount("Ana" + run);
        // Eleven messages are one more than the ten loaded first, so one older message remains and
        // the VIP offer appears.
        exchange(ana, bruno, 11);
        ConversacionActivity chat = openFromProfile(enter(ana), bruno);
        TestApp.until("the VIP offer", () -> rows(chat).contains("Hazte VIP para leerlos."));
        MensajesXMPPAdapter adapter = (MensajesXMPPAdapter) ((RecyclerView) chat.findViewById(R.id.lista)).getAdapter();
        // The earliest shown send time. Batches stamped first - 1 are older than every shown
        // message, and lastMessage + 1 is newer than all of them.
        long first = Long.parseLong(adapter.getFirstMessage().getSentAt());

        // Item 0 is taken as the VIP button row, since the offer sits at the top of the list.
        Conversation button = adapter.getItems().get(0);
        ArrayList<Conversation> onlyButton = new ArrayList<>(List.of(button));
        // A second adapter over a list that holds only the button; adding an older batch must
        // leave the button in it. The remaining constructor arguments are passed as null.
        new MensajesXMPPAdapter(chat, onlyButton, null, null).addx(batch(first - 1), true);
        assertTrue(onlyButton.contains(button));
        adapter.addx(batch(first - 1), true); // same day as the first message, below the button
        assertTrue(rows(chat).contains("Hazte VIP para leerlos."));

        // A one-element array, so the anonymous observer can store the position it is told about.
        int[] insertedAt = {-1};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                insertedAt[0] = positionStart;
            }
        });
        // The item count before the add: a newer message must be inserted at exactly this
        // position, so with 13 rows present the insert starts at 13.
        int end = adapter.getItemCount();
        adapter.addx(batch(Long.parseLong(adapter.getLastMessage().getSentAt()) + 1), false);
        assertEquals(end, insertedAt[0]);
    }

    @Test
    public void chatIsDeleted() throws Exception {
        TestApp.start();
        TestApp.Account ana = TestApp.newAccount("Ana" + run);
        TestApp.Account bruno = TestApp.newAccount("Bruno" + run);
        // Two messages give the second account one chat with the first, for the chat list to show.
        exchange(ana, bruno, 2);
        MainActivity main = enter(bruno);
        ChatsFragment chats = openChats(main);
        ListView list = chats.requireView().findViewById(R.id.list);
        TestApp.until("Ana's chat", () -> TestApp.texts(list).contains("Ana"));

        // A long click on row 0 is simulated by calling the listener directly with a null view;
        // main_accion then opens the confirmation dialog that is read below.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        main.findViewById(R.id.main_accion).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(TestApp.texts(confirm.getWindow().getDecorView()).contains("¿Seguro que quieres borrar el chat con Ana"));
        // ook confirms the deletion, and once the only chat is gone the nochats view becomes
        // visible.
        confirm.findViewById(R.id.ook).performClick();
        TestApp.until("no chats", () -> chats.requireView().findViewById(R.id.nochats).getVisibility() == View.VISIBLE);
    }

    @Test
    public void messageWhileTheChatIsClosedIsNotifiedAndOpensIt() throws Exception {
        AppMelsavo app = TestApp.start();
        TestApp.Account ana = TestApp.newAccount("Ana" + run);
        TestApp.Account bruno = TestApp.newAccount("Bruno" + run);
        enter(bruno);
        // Sent while no conversation is open; the notification title that is checked carries the
        // sender's alias.
        peer(ana, bruno).say("¿Estás?");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TestApp.until("the notification", () -> !shadowOf(nm).getAllNotifications().isEmpty());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Mensaje de chat recibido de Ana" + run, shadowOf(n).getContentTitle().toString());

        // Opening the notification's content intent in NotificationChatActivity asks
        // ProcessPhoenix for a new process. The restart is replayed by hand: the saved intents are
        // read from the phoenix_restart_intents extra, the app's state is cleared, and the first
        // intent starts InicioActivity.
        Robolectric.buildActivity(NotificationChatActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup();
        Intent rebirth = shadowOf(app).getNextStartedActivity(); // ProcessPhoenix: a new process starts these
        Intent start = rebirth.<Intent>getParcelableArrayListExtra("phoenix_restart_intents").get(0);
        app.clearVars();
        Robolectric.buildActivity(InicioActivity.class, start).setup();
        TestApp.next(EmptyActivity.class);
        TestApp.next(MainActivity.class);
        ConversacionActivity chat = TestApp.next(ConversacionActivity.class);
        // The conversation reached at the end of this chain must be with the sender and must show
        // the message received before the restart.
        assertEquals(id(ana), chat.getIdpersona());
        TestApp.until("the message", () -> rows(chat).contains("¿Estás?"));
    }
}
