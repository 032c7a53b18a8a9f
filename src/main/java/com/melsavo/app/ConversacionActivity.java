/*
 * Runs a one-to-one XMPP chat screen with another person. It reads the person id and flags from
 * the launching intent and finds the person locally or asks MRoute for the extended profile. It
 * then builds the message list and a Smack Chat, and sends typed text as Message objects. Chat
 * states (active, composing, paused, gone) follow the lifecycle and a 30-second typing timer, and
 * older history arrives page by page in result(), gated by loadingPrevious, hasPrevious,
 * inicializado and debesSerVip. Failed sends wait in mensajesNoEnviados until the next send that
 * reaches an existing chat, and iresult becomes the result code when the screen closes.
 */
package com.melsavo.app;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.commonsware.cwac.security.flagsecure.FlagSecureHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melsavo.app.adaptadores.GridEmojiAdapter;
import com.melsavo.app.adaptadores.MensajesXMPPAdapter;
import com.melsavo.app.adaptadores.OptionsAdapter;
import com.melsavo.app.basemodelos.Persona;
import com.melsavo.app.componentes.ABSpinner;
import com.melsavo.app.delegates.MDelegate;
import com.melsavo.app.gestores.DraftChatMessageManager;
import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.gestores.MensajesXMPPManager;
import com.melsavo.app.gestores.MobiManager;
import com.melsavo.app.gestores.Mresponse;
import com.melsavo.app.gestores.PersonaManager;
import com.melsavo.app.gestores.PersonaOnlineManager;
import com.melsavo.app.gestores.PersonasBlockedManager;
import com.melsavo.app.gestores.SettingsManager;
import com.melsavo.app.gestores.XMPPServiceManager;
import com.melsavo.app.modelos.Conversation;
import com.melsavo.app.modelos.MEmoji;
import com.melsavo.app.modelos.MensajeChat;
import com.melsavo.app.modelos.Sesion;
import com.melsavo.app.modelos.ToastServiceModel;
import com.melsavo.app.utiles.BasicNameValuePair;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.utiles.Log;
import com.melsavo.app.utiles.MyActivityFragment;
import com.melsavo.app.utiles.NameValuePair;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.ChatStateManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jxmpp.jid.EntityJid;
import org.jxmpp.jid.impl.JidCreate;

public class ConversacionActivity extends MyActivityFragment implements MDelegate, View.OnClickListener, View.OnKeyListener {

    //Controla los estados del mensaje
    private int estado;

    //Valores en la actionBar
    private boolean showMenu = true;
    //Acción de texto del action bar.
    private TextView accion;
    /**
     * Last text given to updateEstado; it is kept even when the action-bar label does not exist
     * yet.
     */
    private String estadoActual = "";
    /**
     * Entries of the action-bar spinner, filled in createActionBar with the single close-chat
     * option.
     */
    private String[] sopciones;
    /**
     * Null until found through PersonaManager or built from the extended-profile reply, so most
     * methods that read it return early on null.
     */
    private Persona persona;
    /**
     * Read from the "id_persona" extra; it is used as the local part of the chat address and as
     * the key into the message and draft managers.
     */
    private String idpersona;
    /**
     * Read from the "tipo" extra and only passed on to DetalleActivity when the profile picture is
     * tapped.
     */
    private int tipo;
    /**
     * Null until createActionBar runs, which is why checkStatus returns without drawing anything
     * before then.
     */
    private ImageView actionBarEstado;
    /**
     * Stops a second history request while one is running: loadPrevious sets it, and
     * procesarPreviousChats, down2 and the VIP return in onActivityResult clear it.
     */
    private boolean loadingPrevious = false;

    //Elementos de la pantalla
    private boolean desplegado = false;
    /**
     * True while the soft keyboard is taken to be open, as inferred from the list height in the
     * layout listener of loadChat.
     */
    private boolean teclado = false;
    /**
     * Makes the first global layout record the list height that later layouts are compared with.
     */
    private boolean primeravez = true;
    /**
     * From the "seccion" extra; when true, enviarMensaje does not write the "not yet" status under
     * the name on a first message.
     */
    private boolean seccionPropia = false;
    /**
     * From the "pending" extra; enviarMensaje sends callStabChat once, on the first send into a
     * chat that already has stored messages, and then clears it.
     */
    private boolean isChatPending = false;
    /**
     * List height in pixels captured on the first layout; a different height later means the
     * keyboard is taking up space.
     */
    private int altolista = 0;
    /**
     * Built by createContenido and built again by loadChat over the same elementos list; may be
     * null until one of them runs.
     */
    private MensajesXMPPAdapter adapter;
    /**
     * Backing list shared with the adapter; loadChat clears it and refills it in place from the
     * app's session cache.
     */
    private ArrayList<Conversation> elementos = new ArrayList<>();
    private RecyclerView listado;
    private LinearLayoutManager layoutManager;
    private EditText mensaje;
    private ImageView enviar;
    private ImageView emoji;
    private LinearLayout lemojis;
    private GridView grid;
    private RelativeLayout loptions;
    private GridEmojiAdapter adapterg;
    /**
     * Second TextWatcher on the input that keeps inserted emoji symbols and their images together.
     */
    private EmoticonHandler mEmoticonHandler;
    //Variables Chat
    private ChatManager chatManager;//Manager de Chat XMPP
    /**
     * Smack chat for this person; stays null when creation fails, and enviarMensaje then queues
     * messages instead of sending them.
     */
    private Chat chat;//Objeto que contiene la sesión de chat
    //Control de estados
    private int ACTIVE = 0; // 0
    /**
     * Local codes stored in estado so that the TextWatcher sends a chat state only when the state
     * actually changes; they are never sent over the wire.
     */
    private int COMPOSING = 1;//1
    private int PAUSING = 3;//3
    private int GONE = 4;//4
    /**
     * 30000 ms, so the paused state goes out 30 seconds after the last edit of the input.
     */
    private static final long UPDATE_TIME = 30000;//Tiempo para enviar el estado de pausing
    /**
     * Running 30-second countdown; it is replaced on every text change and cancelled in onDestroy.
     */
    private CountDownTimer control_estado;//Controla el tiempo para lanzar pausing
    /**
     * Set on the first send; cerrarChat uses it to choose between asking the server to close the
     * chat and closing at once.
     */
    private boolean initWrite = false;//Indica si se ha iniciado el chat
    /**
     * Result code returned by setResult: 1 after a first send or an unwritten close, 2 after the
     * close-chat reply, 5 when the person is blocked.
     */
    private int iresult = 0;
    private BtnClickListener btncl;
    /**
     * Messages that could not be sent; they are sent before the next message once a chat exists,
     * or handed to the app in onBackPressed.
     */
    private ArrayList<Message> mensajesNoEnviados = new ArrayList<>();
    /**
     * 0 normally; it takes error code -13 when the server limits history, and scroll paging stays
     * off until the VIP return resets it to 0.
     */
    private int debesSerVip = 0;
    /**
     * Total history size reported by the server; -1 until the first page or limit error arrives.
     */
    private int totalsMessages = -1;
    /**
     * True when more history is believed to exist on the server; it is required before a scroll to
     * the top fetches another page.
     */
    private boolean hasPrevious = false;

    @Override
    public void onResume() {
        // Every resume registers this screen again, sends the active state, refreshes the person
        // and restores any saved draft.
        super.onResume();
        //Seteamos los receptores nuevamente si ha sido desechados
        AppMelsavo app = AppMelsavo.getInstance();
        // onPause clears the registration, so resuming restores it; an activity already registered
        // is left in place.
        if (app.getCurrentConversationActivity() == null) {
            app.setCurrentConversationActivity(this);
        }
        active();
        if (persona != null) {
            // Reloads the person by id so the status dot uses the manager's latest online data.
            persona = PersonaManager.getInstance().getFromAllByElement(persona.getId());
            checkStatus();
        }

        // A non-empty restored draft fires the contador watcher, which sends composing and starts
        // the 30-second timer.
        restoreMessage();
    }

    /**
     * Puts back the draft that saveMessageDraft stored in onStop; with no person or no draft the
     * input is left as it is.
     */
    private void restoreMessage() {
        if (persona == null) {
            return;
        }
        DraftChatMessageManager manager = DraftChatMessageManager.getInstance();
        String draft = manager.getDraftMessage(persona.getId());
        if (draft == null) {
            return;
        }
        mensaje.setText(draft);
    }

    protected void onCreate(Bundle savedInstanceState) {
        // Setup order matters: the intent extras give idpersona, the views must exist before the
        // person is resolved, and loadChat needs listado and btncl.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversacion);

        // Registered with the app so status pushes replace the person, repaint the status dot and
        // refresh the adapter; null updates are ignored.
        PersonStateListener listener = u -> {
            if (u != null) {
                persona = u;
                checkStatus();
                if (adapter != null) {
                    adapter.updateStatus(persona);
                }
            }
        };
        AppMelsavo app = AppMelsavo.getInstance();
        app.setPersonStateListener(listener);
        estado = ACTIVE;
        Bundle extras = getIntent().getExtras();

        // With no extras at all, containsKey throws on null, the error is stored as a Crashlytics
        // key, and the fields keep their defaults.
        try {
            if (extras.containsKey("id_persona")) {
                idpersona = extras.getString("id_persona");
            }
            if (extras.containsKey("tipo")) {
                tipo = extras.getInt("tipo");
            }
            if (extras.containsKey("seccion")) {
                seccionPropia = extras.getBoolean("seccion");
            }
            if (extras.containsKey("pending")) {
                isChatPending = extras.getBoolean("pending");
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().setCustomKey("CHAT", "BUNDLE INIT. TO_PERSONA: " + idpersona + " SESION_PERSONA: " + app.getSesion().getUserId() + " - " + e.toString());
        }

        // Registers this screen as the current conversation, which onResume and onPause also
        // maintain.
        app.setCurrentConversationActivity(this);
        // Given to the message adapter as its BtnClickListener; it opens the premium dialog, and
        // its last argument 2000 is the request code that onActivityResult treats as the VIP
        // return.
        btncl = () -> {
            String tituloVIP = getString(R.string.pop_vip5_titulo);
            String descripVIP = getString(R.string.pop_vip5_description);
            Utiles.showDialogPrevScreenPremium(this, tituloVIP, descripVIP, 12, null, this, 2000);
        };

        //Elementos para pintar la pantalla
        listado = (RecyclerView) findViewById(R.id.lista);
        emoji = (ImageView) findViewById(R.id.emoji);
        emoji.setOnClickListener(this);
        grid = (GridView) findViewById(R.id.gridview);
        adapterg = new GridEmojiAdapter(this, MobiManager.getInstance().getAll());
        grid.setAdapter(adapterg);
        // Inserts the tapped emoji's text with a space on each side, so the ImageSpan covers the
        // padded symbol, and then moves the cursor to the end.
        grid.setOnItemClickListener((parent, v, position, id) -> {
            MEmoji miemoji = (MEmoji) grid.getAdapter().getItem(position);
            mEmoticonHandler.insert(" " + miemoji.getTexto() + " ", miemoji.getRmid());
            int longitud = mensaje.getText().length();
            mensaje.setSelection(longitud);
        });
        lemojis = (LinearLayout) findViewById(R.id.lemojis);
        lemojis.setVisibility(View.GONE);
        enviar = (ImageView) findViewById(R.id.enviar_b);
        enviar.setOnClickListener(this);
        mensaje = (EditText) findViewById(R.id.mensaje);
        mensaje.setOnClickListener(this);
        mensaje.addTextChangedListener(contador);
        // Scrolls to the newest message one second after a touch, giving the keyboard time to
        // open; returning false lets the EditText handle the touch normally.
        mensaje.setOnTouchListener((v, event) -> {
            new Handler().postDelayed(this::downForced, 1000);
            return false;
        });
        mensaje.requestFocus();
        mEmoticonHandler = new EmoticonHandler(mensaje);
        // When the person is not known locally, loadExtendedProfile asks the server, and result()
        // builds the list, the action bar and the chat once the reply arrives.
        persona = PersonaManager.getInstance().getFromAllByElement(idpersona);

        if (persona != null) {
            createContenido();

            // The action bar is built 30 ms later, posted after onCreate returns, rather than
            // inside onCreate.
            new Handler().postDelayed(this::createActionBar, 30);
            checkStatus();
            loadChat();

        } else {
            loadExtendedProfile();
        }

        // Closes the screen at once if there is no XMPP connection object.
        evaluateXmppConn();
    }

    /**
     * Cancels the notification whose id is the person id turned into a BigInteger and cut to its
     * low 32 bits by intValue; any failure, such as a null person, is ignored.
     */
    private void tryToRemoveNotification() {
        try {
            NotificationManager notificationManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
            int notifyId = MensajesXMPPManager.stringToBigInteger(persona.getId()).intValue();
            notificationManager.cancel(notifyId);
        } catch (Exception ignore) {
        }

    }

    /**
     * Asks for the page of history older than the first message shown; the reply is handled in
     * result() under GET_OLD_CHATS.
     */
    private void loadPrevious() {
        if (loadingPrevious) {
            return;
        }
        loadingPrevious = true;
        String fechaOffset = "";
        // Needs the adapter to exist; with no first message the offset stays empty, which requests
        // the newest page.
        Message first = adapter.getFirstMessage();
        if (first != null) {
            // For example, a first message with sentAt "12345" gives the offset "/12345".
            fechaOffset = "/" + first.getSentAt();
        }
        if (persona != null) {
            // fromScroll is passed with the request, and down() reads it to decide whether to jump
            // to the bottom.
            MRoute.callGetOldChats(this, persona.getId(), fechaOffset, fromScroll);
        }
    }

    /**
     * Asks for the full profile of idpersona; result() parses the reply under
     * GET_EXTENDED_PROFILE.
     */
    public void loadExtendedProfile() {
        final Map<String, Object> parametros = new HashMap<>();
        parametros.put("idusuario", idpersona);
        MRoute.callGetExtendedProfile(this, parametros);
    }

    /**
     * @FUNC Método que invoca el chat para el usuario determinando si
     * tiene o no historial previo revisado de la estructura local.
     */
    public void loadChat() {

        //ASIGNAMOS EL MANAGER DE XMPP
        chatManager = null;
        // The thread id comes from the first stored message for this person; when there is none,
        // or it is null or empty, a chat without a thread is created.
        String threadId = "";
        try {
            chatManager = ChatManager.getInstanceFor(AppMelsavo.getInstance().getXmppConnection());
            if (chatManager != null) {
                //Construimos el JID a partir del ID del usuario.
                EntityJid jid = JidCreate.from(idpersona + "@im.melsavo.com").asEntityJidIfPossible();
                //Consultamos el historial de mensajes
                ArrayList<Message> mensajes = MensajesXMPPManager.getInstance().getAllMensajesFromID(idpersona);
                if (!mensajes.isEmpty()) {
                    threadId = mensajes.get(0).getThread();
                }
                //Si existe un thread anterior recuperamos el chat
                if (threadId == null) {
                    chat = chatManager.createChat(jid);
                } else if (threadId.isEmpty()) {
                    chat = chatManager.createChat(jid);
                } else {
                    // Reuses the stored thread id so new messages stay in the same conversation
                    // thread, with no message listener attached here.
                    chat = chatManager.createChat(jid, threadId, null);
                }
            } else {
                ToastServiceModel model = getErrorToastServiceModel();
                Utiles.showInformativeMessage(getString(R.string.servicio_chat_no_disponible), model);
            }

        } catch (IllegalArgumentException e) {
            // On an invalid argument the chat is looked up by thread id instead of being created.
            FirebaseCrashlytics.getInstance().setCustomKey("CHAT", "IllegalArgumentException. TO_PERSONA: " + idpersona + " SESION_PERSONA: " + AppMelsavo.getInstance().getSesion().getUserId() + " - " + e.toString());
            chat = chatManager.getThreadChat(threadId);
        } catch (Exception e) {

            // Any other failure is stored as a Crashlytics key, with a placeholder text when there
            // is no session.
            Sesion s = AppMelsavo.getInstance().getSesion();
            if (s != null) {
                FirebaseCrashlytics.getInstance().setCustomKey("CHAT", "TO_PERSONA: " + idpersona + " SESION_PERSONA: " + s.getUserId() + " - " + e.toString());
            } else {
                FirebaseCrashlytics.getInstance().setCustomKey("CHAT", "TO_PERSONA: " + idpersona + " SESION_PERSONA: sesion is null - " + e.toString());
            }

            // The first failure closes the XMPP service thread and registers loadChat to run again
            // after reconnecting; a second failure shows an error and finishes with the current
            // iresult.
            if (!failedCreateChat) {
                XMPPServiceManager.getInstance(this).closeThread();
                reconnect();
                failedCreateChat = true;
            } else {
                runOnUiThread(() -> {
                    FlagSecureHelper.makeSecureToast(getApplicationContext(), getString(R.string.error_iniciar_chat), Toast.LENGTH_LONG).show();
                    setResult(iresult);
                    finish();
                });
            }

        }

        // The list is rebuilt on the UI thread even when chat creation failed, so history still
        // shows; it stops only when the person is unknown.
        runOnUiThread(() -> {
            //Creamos el contenido del ListView
            if (persona == null) {
                return;
            }
            //Creación del adaptador y el manejador.
            elementos.clear();
            // The list is refilled from the app's cached session for this person, and the new
            // adapter takes over from the one createContenido made.
            elementos.addAll(AppMelsavo.getInstance().getSessionFromChat(persona.getId()));
            adapter = new MensajesXMPPAdapter(ConversacionActivity.this, elementos, persona, btncl);
            layoutManager = new LinearLayoutManager(ConversacionActivity.this, RecyclerView.VERTICAL, false);
            listado.setLayoutManager(layoutManager);
            listado.setAdapter(adapter);
            // Removing the item animator stops items from animating when pages are inserted or the
            // list is refreshed.
            listado.setItemAnimator(null);

            //Detecta la apertura del teclado por el cambio de alto de la lista
            ViewTreeObserver observer = listado.getViewTreeObserver();
            // A list height that differs from the first recorded height counts as an open
            // keyboard. For example, with a baseline of 1600 px a layout at 900 px sets teclado
            // and scrolls down once, and a layout back at 1600 px clears it.
            observer.addOnGlobalLayoutListener(() -> {
                if (primeravez) {
                    primeravez = false;
                    altolista = listado.getHeight();
                }
                if (altolista == listado.getHeight()) {
                    teclado = false;
                } else {
                    if (!teclado) {
                        downForced();
                    }
                    teclado = true;
                }
            });
            AppMelsavo.getInstance().notifyGAScreen("CONVERSACION_CHAT");
            AppMelsavo app = AppMelsavo.getInstance();
            if (app.getMainDelegate() != null) {
                app.getMainDelegate().updateCounter();
            }

            //Con historial se baja al último mensaje y se retrasa la carga de anteriores.
            long delay = 200;
            if (!elementos.isEmpty()) {
                delay = 2000;
                listado.scrollToPosition(adapter.getItemCount() - 1);
            }

            // After the delay: fetch an older page, remove this person's notification, and dim the
            // send button if the person is blocked.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                loadPrevious();
                tryToRemoveNotification();
                checkPersonBlocked();
            }, delay);
        });

    }

    /**
     * Builds the error style of the informative message, inflated into the toast_layout_root view.
     */
    private ToastServiceModel getErrorToastServiceModel() {
        ToastServiceModel model = new ToastServiceModel(getApplicationContext(), getLayoutInflater(), (ViewGroup) findViewById(R.id.toast_layout_root));
        model.setIsErrorMessage(true);
        return model;
    }

    /**
     * Lets loadChat make one reconnect attempt before it gives up and closes the screen.
     */
    private boolean failedCreateChat = false;

    /**
     * Registers loadChat with the XMPP service manager so the chat is built again when the service
     * calls back; errors here are ignored.
     */
    private void reconnect() {
        try {
            XMPPServiceManager manager = XMPPServiceManager.getInstance(this);
            manager.setListener(this::loadChat);
        } catch (Exception e) {
        }
    }

    /**
     * Ignores key-down events; on other key actions it sets the send icon to its active or idle
     * image depending on whether the input holds text, and returns false so normal key handling
     * continues.
     */
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            return false;
        }

        if (!mensaje.getText().toString().isEmpty()) {
            enviar.setImageResource(R.drawable.addlistaactiva);
        } else {
            enviar.setImageResource(R.drawable.addlista);
        }
        return false;
    }

    /**
     * Records COMPOSING before sending, so the watcher sends no repeat; the state goes out only on
     * a live connection, and a missing connection object ends in evaluateXmppConn.
     */
    public void composing() {
        try {
            estado = COMPOSING;
            if (AppMelsavo.getInstance().getXmppConnection().isConnected()) {
                ChatStateManager.getInstance(AppMelsavo.getInstance().getXmppConnection()).setCurrentState(ChatState.composing, chat);
            }
        } catch (Exception e) {
            evaluateXmppConn();
            Log.e(">ChatState.composing: " + e.toString());
        }
    }

    /**
     * Records PAUSING and sends paused when connected; called from the timer, from an emptied
     * input, before each send and on back.
     */
    public void pausing() {

        try {
            estado = PAUSING;

            if (AppMelsavo.getInstance().getXmppConnection().isConnected()) {
                ChatStateManager.getInstance(AppMelsavo.getInstance().getXmppConnection()).setCurrentState(ChatState.paused, chat);
            }
        } catch (Exception e) {


            // The log line gets its own try, so a failure while building it still lets
            // evaluateXmppConn run.
            try {
                FirebaseCrashlytics.getInstance().setCustomKey("CHAT", "Pausing. TO_PERSONA: " + idpersona + " SESION_PERSONA: " + AppMelsavo.getInstance().getSesion().getUserId() + " - " + e.toString());
            } catch (Exception e0) {
                Log.e(">ChatState.pausing: " + e0.toString());
            }
            evaluateXmppConn();
            Log.e(">ChatState.pausing: " + e.toString());
        }
    }

    /**
     * Finishes the screen when there is no connection object; it does not wait for a reconnect.
     */
    private void evaluateXmppConn() {
        AppMelsavo app = AppMelsavo.getInstance();
        if (app.getXmppConnection() == null) {
            finish();
        }
    }

    /**
     * Sends gone, drops this person's chat from the message manager and closes the chat; a null
     * chat or connection ends in the catch.
     */
    public void gone() {
        try {
            estado = GONE;

            if (AppMelsavo.getInstance().getXmppConnection().isConnected()) {
                ChatStateManager.getInstance(AppMelsavo.getInstance().getXmppConnection()).setCurrentState(ChatState.gone, chat);
            }
            // Removerlo de la colección
            MensajesXMPPManager.getInstance().removeChat(idpersona);
            chat.close();
        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().setCustomKey("CHAT", "Gone. TO_PERSONA: " + idpersona + " SESION_PERSONA: " + AppMelsavo.getInstance().getSesion().getUserId() + " - " + e.toString());

            evaluateXmppConn();

            Log.e(">ChatState.gone: " + e.toString());
        }
    }

    /**
     * Sends active on every resume; before loadChat has run, chat is still null.
     */
    public void active() {

        try {
            estado = ACTIVE;

            if (AppMelsavo.getInstance().getXmppConnection().isConnected()) {
                ChatStateManager.getInstance(AppMelsavo.getInstance().getXmppConnection()).setCurrentState(ChatState.active, chat);
            }
        } catch (Exception e) {

            FirebaseCrashlytics.getInstance().setCustomKey("CHAT", "Active. TO_PERSONA: " + idpersona + " SESION_PERSONA: " + AppMelsavo.getInstance().getSesion().getUserId() + " - " + e.toString());

            evaluateXmppConn();

            Log.e(">ChatState.active: " + e.toString());
        }
    }

    /**
     * Drives the typing state from the input: composing on the first change with text, and paused
     * when emptied or after 30 seconds without edits.
     */
    private final TextWatcher contador = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Sends composing only once per typing run, because composing() sets estado to
            // COMPOSING.
            if (estado != COMPOSING) {
                if (!mensaje.getText().toString().isEmpty()) {
                    composing();
                }
            }
            // The icon follows count, the number of characters this change inserted, not the total
            // length of the text.
            if (count > 0) {
                enviar.setImageResource(R.drawable.enviaractivo);

            } else {
                enviar.setImageResource(R.drawable.enviar);
            }

            // Every change restarts the 30-second countdown, so paused goes out only after 30
            // seconds with no edits.
            if (control_estado == null) {
                lanzarCountDown();
            } else {
                control_estado.cancel();
                control_estado = null;
                lanzarCountDown();
            }

        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
            // Clearing the input sends paused right away unless paused was already the last state.
            if (mensaje.getText().toString().isEmpty()) {
                if (estado != PAUSING) {
                    pausing();
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        // Cancels the countdown so its onFinish cannot call pausing after the screen is gone.
        super.onDestroy();

        if (control_estado != null) {
            control_estado.cancel();
            control_estado = null;
        }
    }

    /**
     * Asks the server through MRoute to close the chat, with this activity as the delegate that
     * receives the reply in result().
     */
    public void notificarClose() {
        MRoute.call_close_chat(this, null);
    }


    /**
     * Starts a new 30-second timer with empty one-second ticks; only onFinish acts, by sending
     * paused.
     */
    public void lanzarCountDown() {
        control_estado = new CountDownTimer(UPDATE_TIME, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                pausing();
            }
        }.start();
    }

    public void onPause() {
        // Unregisters this screen; onResume and cerrar change the same registration.
        super.onPause();
        AppMelsavo.getInstance().setCurrentConversationActivity(null);
    }

    /**
     * Label text changes must run on the UI thread; the error from a null label before the action
     * bar exists is swallowed.
     */
    public void updateEstado(String estado) {
        estadoActual = estado;
        runOnUiThread(() -> {
            try {
                accion.setText(estadoActual);
            } catch (Exception e) {
            }

        });
    }

    /**
     * Called with incoming messages, possibly off the UI thread; it wraps each one as a type-2
     * Conversation, appends it and scrolls to the end.
     */
    public void updateContenido(final Message mensaje) {
        runOnUiThread(() -> {

            if (mensaje != null) {
                if (adapter != null) {
                    Conversation item = new Conversation();
                    item.setTipo(2);
                    item.setMessage(mensaje);
                    adapter.add(item);
                    downForced();
                } else {
                    // When there is no adapter yet, the list adapter is built instead.
                    createContenido();
                }
            }

        });
    }

    /**
     * Posts the person's id as userId through MRoute.call_chat_init; enviarMensaje calls it once
     * for a pending chat that already has messages.
     */
    public void callStabChat() {
        if (persona != null) {
            List<NameValuePair> parametros = new ArrayList<>(1);
            parametros.add(new BasicNameValuePair("userId", persona.getId()));
            MRoute.call_chat_init(this, parametros);
        }

    }

    /**
     * Posts the person's id as userId through MRoute.call_chat_stab; enviarMensaje calls it when
     * no stored messages exist for this person.
     */
    public void callInitChat() {
        if (persona != null) {
            List<NameValuePair> parametros = new ArrayList<>(1);
            parametros.add(new BasicNameValuePair("userId", persona.getId()));
            MRoute.call_chat_stab(this, parametros);
        }
    }

    /**
     * Attaches the adapter and a scroll listener that pages in history when the top item becomes
     * fully visible.
     */
    public void createContenido() {
        adapter = new MensajesXMPPAdapter(ConversacionActivity.this, elementos, persona, btncl);
        listado.setAdapter(adapter);
        listado.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A page is requested only when more history exists, no request is running, no VIP
                // limit is active and the first page has settled (inicializado).
                if (hasPrevious && !loadingPrevious) {
                    if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                        Log.e("FIRST: " + layoutManager.findFirstVisibleItemPosition());
                        if (debesSerVip == 0) {
                            if (inicializado) {
                                // Marks the request as scroll-driven so down() keeps the reading
                                // position instead of jumping to the newest message.
                                fromScroll = true;
                                loadPrevious();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Needs a non-null person; it fills the title with name and age joined without a separator,
     * and wires back, status, picture and options.
     */
    public void createActionBar() {

        TextView titulo = (TextView) findViewById(R.id.titulo);
        titulo.setText(persona.getNombre() + persona.getEdad());

        accion = (TextView) findViewById(R.id.accion);
        accion.setText("");

        LinearLayout latras = (LinearLayout) findViewById(R.id.latras);
        latras.setOnClickListener(view -> onBackPressed());
        actionBarEstado = (ImageView) findViewById(R.id.estado);
        checkStatus();

        // Configuración de imagen.
        ImageView imagen = (ImageView) findViewById(R.id.persona);
        // Opens the profile with request code 200, whose result onActivityResult uses to check
        // blocking, or shows the offline screen when there is no connection.
        imagen.setOnClickListener(view -> {
            Intent intent = new Intent(ConversacionActivity.this, DetalleActivity.class);
            intent.putExtra("id_persona", idpersona);
            intent.putExtra("tipo", tipo);

            if (AppMelsavo.getInstance().getSinConexion()) {
                AppMelsavo.getInstance().launchSinConn(ConversacionActivity.this);
            } else {
                startActivityForResult(intent, 200);
            }
        });

        try {
            // Glide is not started for an activity that is already finishing.
            if (!isFinishing()) {
                Glide.with(ConversacionActivity.this).load(persona.getImagen()).centerCrop().placeholder(R.drawable.loading_profile).into(imagen);

            }
        } catch (Exception se) {
            Log.e("GLIDECONVERSATION " + "Exception e: " + se.toString());
        }
        //Opciones de la actionBar
        loptions = (RelativeLayout) findViewById(R.id.loptions);
        loptions.setVisibility(View.VISIBLE);
        ABSpinner spinner = (ABSpinner) findViewById(R.id.spinner1);
        if (!showMenu) {
            spinner.setVisibility(View.GONE);
            loptions.setVisibility(View.GONE);
        }
        // The single option is padded with tabs; choosing position 0 closes the chat.
        String chat = getResources().getString(R.string.cerrar_chat);
        sopciones = new String[]{"\t" + chat + "\t"};

        OptionsAdapter adapter = new OptionsAdapter(this, R.layout.actionbar_spinner_options, sopciones, "");
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> a, View v, int position, long id) {

                switch (position) {

                    case 0:

                        cerrarChat();

                        break;

                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        spinner.setOnTouchListener(Spinner_OnTouch);

    }

    /**
     * On finger up it animates the options background from color1 to color2 over one second;
     * returning false lets the spinner still open.
     */
    private View.OnTouchListener Spinner_OnTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (event.getAction() == MotionEvent.ACTION_UP) {
                int color1 = Color.argb(0xFF, 0xBB, 0x32, 0x02);
                int color2 = Color.argb(0xFF, 0xFF, 0x42, 0x00);
                ObjectAnimator colorFade = ObjectAnimator.ofObject(
                        loptions, "backgroundColor", new ArgbEvaluator(), color1,
                        color2);
                colorFade.setDuration(1000);
                colorFade.start();
            }

            return false;
        }
    };


    /**
     * Green when the person is connected; otherwise the time since going offline is compared with
     * Keys.TIEMPO_OFF, giving grey beyond it and orange within it.
     */
    private void checkStatus() {
        if (persona == null) {
            return;
        }
        if (actionBarEstado == null) {
            return;
        }

        if (persona.isIsconectado()) {
            actionBarEstado.setImageResource(R.drawable.estado_verde);
        } else {
            long tempoConect = Utiles.processDate(persona.getOfflineWhen());
            long tiempoDevice = System.currentTimeMillis();
            // For example, someone who went offline 5 minutes ago shows orange while TIEMPO_OFF is
            // longer than 5 minutes, and grey after that.
            if ((tiempoDevice - tempoConect) > Keys.TIEMPO_OFF) {
                actionBarEstado.setImageResource(R.drawable.estado_gris);
            } else {
                actionBarEstado.setImageResource(R.drawable.estado_naranja);
            }
        }

        actionBarEstado.invalidate();
    }

    /**
     * Set by down() or down2 once the first history page has been placed; scroll paging waits for
     * it.
     */
    private boolean inicializado = false;

    /**
     * Delegate callback for MRoute requests, dispatched on the operation name; operations not
     * listed here are ignored.
     */
    public void result(Mresponse api) {

        // On success the rating data is processed, and either way the screen closes with result
        // code 2.
        if (api.getOperation().equals(Keys.CHAT_GONE)) {
            if (!api.hasError()) {
                SettingsManager.getInstance().procesarRating(api);
            }

            iresult = 2;
            cerrar();

            return;
        }

        if (api.getOperation().equals(Keys.GET_EXTENDED_PROFILE)) {
            if (!api.hasError()) {
                try {
                    // The "result" field holds JSON as a string, so it is parsed a second time
                    // before items.user is read.
                    JSONObject obj = new JSONObject(api.getResult().toString());
                    JSONObject result = new JSONObject(obj.getString("result"));
                    JSONObject userArray = result.getJSONObject("items").getJSONObject("user");
                    // A known person gets the same setup that onCreate does for a local one: list,
                    // action bar and chat.
                    persona = PersonaManager.getInstance().procesarPersona(userArray, true);
                    if (persona != null) {
                        PersonaOnlineManager.getInstance().add(persona);
                        createContenido();
                        createActionBar();
                        loadChat();
                    } else {
                        FlagSecureHelper.makeSecureToast(getApplicationContext(), getString(R.string.error_obtener_user), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception t) {
                    FirebaseCrashlytics.getInstance().recordException(t);
                    Log.e("Error al obtener extended profile..." + t.toString());
                }
            }
            return;
        }
        if (api.getOperation().equals(Keys.GET_OLD_CHATS)) {
            if (!api.hasError()) {
                try {
                    JSONObject obj = new JSONObject(api.getResult().toString());
                    JSONObject result = new JSONObject(obj.getString("result"));
                    procesarPreviousChats(result);
                } catch (Exception t) {
                    Log.e("OLD CHATS" + t.toString());
                }
            } else {

                // Error -13 carries the total history size in its message. For example, 40 in
                // total with 10 counted by the adapter leaves 30 hidden; a non-VIP user gets an
                // ask-VIP row for 30, and paging stops.
                if (api.getErrorCode() == -13) {
                    totalsMessages = Integer.parseInt(api.getErrorMessage());
                    int mensajesVip = adapter.getNumMensajes();
                    int tcount = totalsMessages - mensajesVip;

                    if (tcount > 0) {
                        // Storing -13 keeps the scroll listener from requesting more pages until
                        // the VIP return resets it.
                        debesSerVip = api.getErrorCode();
                        int isvip = AppMelsavo.getInstance().getUsuario().getVip();
                        if (isvip == 0) {
                            adapter.addAskVipUser(tcount);
                            hasPrevious = false;
                        }

                    }

                } else {
                    FlagSecureHelper.makeSecureToast(getApplicationContext(), getString(R.string.error_recuperar_mensajes), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Inserting each item at index 0 reverses the page order, so items a, b, c arrive as c, b, a
     * before being added to the adapter.
     */
    private void preparePreviousChats(ArrayList<Message> mensajes) {

        ArrayList<Conversation> elementos = new ArrayList<>();

        if (mensajes.size() > 0) {
            for (int i = 0; i < mensajes.size(); i++) {
                Message currentMsg = mensajes.get(i);
                Conversation item = new Conversation();
                item.setTipo(2);
                item.setMessage(currentMsg);
                elementos.add(0, item);
            }

            adapter.addx(elementos, true);
        }

        // down runs almost at once to place the list, and down2 re-enables paging after 5 seconds
        // so that the page just inserted cannot trigger another request right away.
        new Handler().postDelayed(this::down2, 5000);

        new Handler().postDelayed(this::down, 1);

    }

    /**
     * Runs 5 seconds after a page is placed, marking the list ready and allowing the next page
     * request.
     */
    private void down2() {
        inicializado = true;
        loadingPrevious = false;
    }

    //Procesar values
    private void procesarPreviousChats(JSONObject chats) {

        try {
            ArrayList<Message> mensajes = new ArrayList<>();
            JSONArray array = chats.getJSONArray("items");
            totalsMessages = chats.getInt("totalItems");

            for (int i = 0; i < array.length(); i++) {
                JSONObject mensajeJSON = array.getJSONObject(i);
                MensajeChat mensaje = new MensajeChat();
                mensaje.setTiempo(mensajeJSON.getLong("when"));
                mensaje.setId(mensajeJSON.getString("id"));
                mensaje.setUserId(mensajeJSON.getString("userid"));
                mensaje.setContent(mensajeJSON.getString("content"));
                //Creando nuevo object listo para escuchar el mesaje.
                Message mensajenuevo = new Message();
                mensajenuevo.setId(mensaje.getId());
                mensajenuevo.setPersonaFromNombre("");

                if (persona.getId().equals(mensaje.getUserId())) {
                    mensajenuevo.setMe(false);
                    mensajenuevo.setFrom(JidCreate.from(mensaje.getUserId() + "@im.melsavo.com"));
                    mensajenuevo.setTo(JidCreate.from(AppMelsavo.getInstance().getSesion().getUserId() + "@im.melsavo.com"));
                } else {
                    mensajenuevo.setMe(true);
                    mensajenuevo.setFrom(JidCreate.from(AppMelsavo.getInstance().getSesion().getUserId() + "@im.melsavo.com"));
                    mensajenuevo.setTo(JidCreate.from(mensaje.getUserId() + "@im.melsavo.com"));
                }

                mensajenuevo.setSubType("chat");
                mensajenuevo.setBody(mensaje.getContent());
                // sentAt holds the server "when" value as a string; loadPrevious reads it from the
                // first message as the next page offset.
                mensajenuevo.setSentAt(mensaje.getTiempo() + "");
                String idHilo = mensaje.getId();
                // The thread is set to the message id.
                mensajenuevo.setThread(idHilo);

                //Se añade el mensaje procesado
                mensajes.add(mensajenuevo);
            }

            loadingPrevious = false;
            preparePreviousChats(mensajes);

            if (AppMelsavo.getInstance().getUsuario().getVip() == 0) {
                if (totalsMessages >= adapter.getItemCount()) {
                    hasPrevious = true;
                }
            }

            // A page with fewer than 10 messages is treated as the end of what a non-VIP user may
            // see. For example, 25 in total, 6 received and 6 counted by the adapter gives an
            // ask-VIP row for 19.
            if (mensajes.size() < 10) {
                if (totalsMessages >= adapter.getItemCount()) {
                    if (AppMelsavo.getInstance().getUsuario().getVip() != 1) {
                        int mensajesVip = adapter.getNumMensajes();
                        int tcount = totalsMessages - mensajesVip;
                        adapter.addAskVipUser(tcount);
                    }
                }
            }

            // When the total equals this page's size, more history is assumed only if the page was
            // not empty; otherwise a VIP user keeps paging after a page of 10 or more.
            if (totalsMessages == mensajes.size()) {
                if (mensajes.size() == 0) {
                    hasPrevious = false;
                } else {
                    hasPrevious = true;
                }
            } else if (AppMelsavo.getInstance().getUsuario().getVip() == 1) {

                if (mensajes.size() >= 10) {
                    hasPrevious = true;
                }

            }

        } catch (Exception e) {
            Log.e("OLD CHATS -procesarPreviousChats- " + e.toString());
        }
    }

    /**
     * Posting waits for the list's pending layout, so the last index includes items that were just
     * added.
     */
    public void downForced() {

        listado.post(() -> {
            Log.e("SCROLL_DOWN", "scroll down - 7");
            if (adapter != null) {
                Log.e("SCROLL_DOWN", "scroll down - 8");
                listado.scrollToPosition(adapter.getItemCount() - 1);
            }
        });


    }

    /**
     * Set by the scroll listener; once true, down() no longer jumps to the bottom after a page
     * loads.
     */
    private boolean fromScroll = false;

    /**
     * After a page is placed it scrolls to the newest item unless the load came from scrolling,
     * and marks the list ready when it holds items.
     */
    public void down() {

        Log.e("SCROLL_DOWN", "scroll down - 1");

        listado.post(() -> {
            Log.e("SCROLL_DOWN", "scroll down - 2");
            if (adapter != null) {
                Log.e("SCROLL_DOWN", "scroll down - 3");
                if (adapter.getItemCount() > 0) {
                    Log.e("SCROLL_DOWN", "scroll down - 4");
                    Log.e("down size:" + adapter.getItemCount());

                    if (!fromScroll) {
                        Log.e("SCROLL_DOWN", "scroll down - 5");
                        listado.scrollToPosition(adapter.getItemCount() - 1);
                    }

                    inicializado = true;
                } else {
                    Log.e("SCROLL_DOWN", "scroll down - 5");
                }
            }


        });

    }

    /**
     * Unsent messages are handed to the app together with the chat, keyed by its thread id, before
     * the screen sends paused and closes.
     */
    public void onBackPressed() {

        if (!mensajesNoEnviados.isEmpty()) {
            Log.e("onBackPressed TENEMOS MENSAJES PENDIENTES DE ENVIAR");

            if (chat != null) {
                AppMelsavo.getInstance().setChatSession(chat);
                AppMelsavo.getInstance().setMessagesNotSent(chat.getThreadID(), mensajesNoEnviados);
            }
        }
        pausing();
        cerrar();
    }

    /**
     * Sends gone and marks the person as not seen; a chat with a first send waits for the server's
     * close reply, while an unwritten chat closes at once with code 1.
     */
    public void cerrarChat() {
        gone();
        MensajesXMPPManager.getInstance().setUsuarioNOVisto(idpersona);
        if (initWrite) {
            notificarClose();
        } else {
            iresult = 1;
            cerrar();
        }
    }

    /**
     * When offline, only the offline screen is launched and this activity stays open; otherwise it
     * hides the keyboard, builds the result intent and finishes.
     */
    public void cerrar() {
        AppMelsavo app = AppMelsavo.getInstance();
        if (app.getSinConexion()) {
            app.launchSinConn(this);
        } else {

            if (teclado) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                View view = this.getCurrentFocus();
                if (view == null) {
                    view = new View(this);
                }
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }

            app.setCurrentConversationActivity(null);
            Intent intent = new Intent();
            try {
                // With no last message the call throws and content becomes empty; if only the date
                // fails to parse, the content that was already set is replaced by an empty one.
                intent.putExtra("content", adapter.getLastMessage().getBody());
                intent.putExtra("date", Long.parseLong(adapter.getLastMessage().getSentAt()));
            } catch (Exception e) {
                intent.putExtra("content", "");
            }
            if (persona != null) {
                // A blocked person overrides the result code with 5 and adds their id as
                // "blocked".
                if (PersonasBlockedManager.getInstance().isBlocked(persona.getId())) {
                    intent.putExtra("blocked", persona.getId());
                    iresult = 5;
                }
            }
            setMessageRead();
            setResult(iresult, intent);
            finish();
        }
    }

    /**
     * Marks this person's chat as read in the app info, the app and the message manager before the
     * result is set.
     */
    private void setMessageRead() {
        if (persona == null) {
            Log.e("Could not set message as read, persona is null");
            return;
        }
        AppMelsavo app = AppMelsavo.getInstance();
        app.getInfo().markChatRead();
        app.makeMessageRead(persona.getId());
        MensajesXMPPManager.getInstance().setUsuarioVisto(persona.getId());
    }

    /**
     * @FUNCTION Este método es invocado cuando el mensaje no es enviado correctamente
     * <p>
     * Esto llena una colección de mensajes que deberán ser enviados posteriormente.
     */
    public void reenviarMSG(Message mensaje) {
        if (mensaje != null) {
            Log.e("reenviarMSG add to array");
            mensajesNoEnviados.add(mensaje);
        }
    }

    /**
     * Envía un mensaje al usuario del chat.
     * <p>
     * Si no hay conexión o el envío falla, el mensaje queda pendiente para reenviarse después.
     */
    public void enviarMensaje(final String content) {

        try {
            // With no connection object nothing is sent or stored, and the input keeps its text.
            if (AppMelsavo.getInstance().getXmppConnection() != null) {
                //Activamos el estado para usuario pausando
                pausing();

                AppMelsavo.getInstance().removeUser(idpersona);

                MensajesXMPPManager.getInstance().setUsuarioVisto(idpersona); // Marcamos al usuario como visto.
                //Verificar primera vez del chat.
                ArrayList<Message> mensajes = MensajesXMPPManager.getInstance().getAllMensajesFromID(idpersona);

                //Si no hay mensajes previos se está iniciando una conversación.
                if (mensajes.size() == 0) {
                    callInitChat();
                    if (!seccionPropia) {
                        if (persona != null) {
                            if (accion != null) {
                                accion.setText(persona.getNombre() + " " + getString(R.string.aunno));
                            }
                        }

                    }
                }else {
                    if (mensajes.size() >= 1){
                        if (isChatPending){
                            callStabChat();
                            isChatPending=false;
                        }
                    }
                }
                // The first send marks the chat as written and sets the result code to 1.
                if(!initWrite) {
                    initWrite = true;
                    iresult=1;
                }
                //Creando nuevo object listo para enviar.
                final Message nuevoMensaje = new Message();
                nuevoMensaje.setTo(JidCreate.from(idpersona + "@im.melsavo.com"));
                // The id is the current time in milliseconds; sentAt is the same clock shifted by
                // the app's offset time.
                nuevoMensaje.setId(System.currentTimeMillis() + "");
                nuevoMensaje.setPersonaFromNombre("Me");
                nuevoMensaje.setMe(true);
                nuevoMensaje.setFrom(JidCreate.from(AppMelsavo.getInstance().getSesion().getUserId() + "@im.melsavo.com"));
                nuevoMensaje.setSubType("chat");
                nuevoMensaje.setBody(content);
                System.currentTimeMillis();
                nuevoMensaje.setSentAt((System.currentTimeMillis() + AppMelsavo.getInstance().getOffsetTime()) + "");

                if (adapter != null) {
                    // confirmAt is the current time when the list already shows items, and "0" for
                    // the first item or when there is no adapter.
                    if (adapter.getItemCount() > 0) {

                        long tiempo = System.currentTimeMillis();
                        nuevoMensaje.setConfirmAt(tiempo + "");

                    } else {
                        nuevoMensaje.setConfirmAt("0");
                    }

                } else {
                    nuevoMensaje.setConfirmAt("0");
                }

                if (AppMelsavo.getInstance().getXmppConnection().isConnected()) {

                    // A null chat is rebuilt before sending. If loadChat still leaves chat null,
                    // the message is queued instead of sent.
                    if (chat == null) {
                        // Tries to build the chat again; if chat is still null, the UI block below
                        // queues the message.
                        loadChat();
                    }

                    // The message is stored in the manager before sending, so it appears in the
                    // list even if the send fails.
                    MensajesXMPPManager.getInstance().setElement(nuevoMensaje, false, false);

                    // Se limpia el EditText del mensaje tras ser enviado.
                    mensaje.setText("");
                    // Clearing the input fires contador; estado is already PAUSING from the call
                    // above, so no second paused state is sent.
                    runOnUiThread(() -> {
                        adapter.notifyDataSetChanged();
                        mensaje.setText("");
                        downForced();
                    });

                    runOnUiThread(() -> {
                        try {
                            // With no chat, the message joins the pending list instead of being
                            // sent.
                            if (chat == null) {
                                reenviarMSG(nuevoMensaje);
                                return;
                            }

                            // enviamos todos los mensajes pendientes
                            if (mensajesNoEnviados.size() > 0) {
                                ArrayList<Message> copia = new ArrayList<>(mensajesNoEnviados);
                                for (int i = 0; i < mensajesNoEnviados.size(); i++) {
                                    Message enviarMSG = mensajesNoEnviados.get(i);
                                    chat.sendMessage(enviarMSG);

                                    for (int j = 0; j < copia.size(); j++) {

                                        if (enviarMSG.getId().equals(copia.get(j).getId())) {
                                            copia.remove(j);
                                        }

                                    }

                                }
                                mensajesNoEnviados = copia;
                            }


                            chat.sendMessage(nuevoMensaje);

                            chat.addMessageListener((chatSession, received) -> Log.e(">" + chatSession.toString()));

                        } catch (SmackException.NotConnectedException e) {
                            Log.e("Enviar mensaje - NotConnectedException error: " + e.toString());
                            //Hubo un error al enviar el mensaje entonces se añade a la colección de elementos
                            // no enviados
                            reenviarMSG(nuevoMensaje);
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            Log.e("Enviar mensaje - InterruptedException error: " + e.toString());
                            e.printStackTrace();
                            //Hubo un error al enviar el mensaje entonces se añade a la colección de elementos
                            // no enviados
                            reenviarMSG(nuevoMensaje);
                        }
                    });

                } else {
                    // Offline path: the message is stored and shown, the input is cleared and the
                    // message is queued unsent.
                    MensajesXMPPManager.getInstance().setElement(nuevoMensaje, false, false);
                    mensaje.setText("");
                    runOnUiThread(() -> {
                        adapter.notifyDataSetChanged();
                        mensaje.setText("");
                        downForced();
                    });
                    reenviarMSG(nuevoMensaje);
                }
            }
        } catch (Exception e) {
            // Any other failure is only reported to Crashlytics, and the message is not queued.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    // Tratamiento de imagenes
    private static class EmoticonHandler implements TextWatcher {

        private final EditText mEditor;
        /**
         * Spans hit by an edit, collected in beforeTextChanged and removed in afterTextChanged.
         */
        private final ArrayList<ImageSpan> mEmoticonsToRemove = new ArrayList<>();

        /**
         * Registers itself on the editor so that deleting any part of an inserted symbol removes
         * the whole symbol along with its image.
         */
        public EmoticonHandler(EditText editor) {
            this.mEditor = editor;
            mEditor.addTextChangedListener(this);
        }

        /**
         * Replaces the current selection with the symbol and covers it with an ImageSpan at
         * baseline; a 5-character symbol at cursor 4 gets the span 4 to 9.
         */
        public void insert(String symbol, int resId) {
            Drawable d = mEditor.getResources().getDrawable(resId);
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
            int start = mEditor.getSelectionStart();
            int end = mEditor.getSelectionEnd();
            Editable edit = mEditor.getEditableText();
            edit.replace(start, end, symbol);
            // EXCLUSIVE_EXCLUSIVE keeps text typed at either edge outside the image.
            edit.setSpan(span, start, start + symbol.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Only edits that remove or replace characters matter; a span overlapping the affected
            // range is queued. For example, a backspace over 7..8 hits the span 4 to 9.
            if (count > 0) {
                int end = start + count;
                Editable edit = mEditor.getEditableText();
                ImageSpan[] spans = edit.getSpans(start, end, ImageSpan.class);
                for (ImageSpan span : spans) {
                    int spanStart = edit.getSpanStart(span);
                    int spanEnd = edit.getSpanEnd(span);
                    if (spanStart < end && spanEnd > start) {
                        mEmoticonsToRemove.add(span);
                    }
                }
            }
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // nothing to do here
        }


        /**
         * Removes each queued span and deletes what is left of its text, so one backspace clears
         * the whole symbol; for example, the span 4 to 9 becomes 4 to 8 after the backspace, and 4
         * to 8 is deleted.
         */
        public void afterTextChanged(Editable edit) {
            Editable ed = mEditor.getEditableText();
            for (ImageSpan span : mEmoticonsToRemove) {
                int start = ed.getSpanStart(span);
                int end = ed.getSpanEnd(span);
                ed.removeSpan(span);
                // When the span's text is already gone, start equals end and nothing further is
                // deleted.
                if (start != end)
                    ed.delete(start, end);
            }
            // Cleared after each edit so spans are not processed twice.
            mEmoticonsToRemove.clear();
        }

    }

    public void onClick(View v) {
        // Send ignores an empty input; the emoji button toggles the panel, and tapping the input
        // closes an open panel.
        if (v == enviar) {
            if (!mensaje.getText().toString().equals("")) {
                enviarMensaje(mensaje.getText().toString());
            }
        } else if (v == emoji) {
            if (!desplegado) {
                lemojis.setVisibility(View.VISIBLE);
                desplegado = true;
            } else {
                desplegado = false;
                lemojis.setVisibility(View.GONE);
            }
        } else if (v == mensaje) {
            if (desplegado) {
                desplegado = false;
                lemojis.setVisibility(View.GONE);
            }
        }
    }

    public String getIdpersona() {
        return idpersona;
    }

    public void setIdpersona(String idpersona) {
        this.idpersona = idpersona;
    }

    public String getNombrePersona() {
        // Needs the person to be resolved, since the name is read without a null check.
        return persona.getNombre();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 2000 is the VIP flow; if the user is now VIP, the limit and paging flags are reset
        // and the next page is requested.
        if (requestCode == 2000) {
            int isvip = AppMelsavo.getInstance().getUsuario().getVip();
            if (isvip == 1) {
                if (adapter != null) {
                    debesSerVip = 0;
                    loadingPrevious = false;
                    hasPrevious = true;
                    loadPrevious();

                }
            }
        } else {
            // Code 200 is the profile screen; blocking is checked again, and a returned 5 forces
            // result code 5.
            if (requestCode == 200) {
                checkPersonBlocked();

                if (resultCode == 5) {
                    iresult = 5;
                }
            }
        }
    }

    /**
     * A blocked person dims the send button to 20% and disables it, and sets code 5; unblocking
     * re-enables it but leaves iresult as it was.
     */
    private void checkPersonBlocked() {
        if (persona != null) {

            if (PersonasBlockedManager.getInstance().isBlocked(persona.getId())) {
                enviar.setAlpha((float) 0.2);
                enviar.setEnabled(false);
                iresult = 5;
            } else {
                enviar.setAlpha(1);
                enviar.setEnabled(true);
            }

        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saving in onStop pairs with restoreMessage in onResume, so the text survives leaving the
        // screen.
        saveMessageDraft();

    }

    private void saveMessageDraft() {
        if (persona == null) {
            Log.e("Could not save draft message because persona is null");
            return;
        }
        DraftChatMessageManager manager = DraftChatMessageManager.getInstance();
        // Stores the current input, even when empty, under the person's id.
        manager.saveDraftMessage(persona.getId(), mensaje.getText().toString());
    }

    /**
     * Implemented by btncl in onCreate and handed to the message adapter.
     */
    public interface BtnClickListener {
        void onClickLoadPrevious();
    }

}
