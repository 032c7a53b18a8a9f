/*
 * Keeps process-wide state that any component can reach through getInstance, which onCreate sets.
 * Part of this state lives in a private SharedPreferences file and survives restarts: the session,
 * login credentials, push token and flags, and user settings. The rest is plain fields that last
 * only as long as the process. onCreate restores a stored session and then resets the in-memory
 * fields with clearVars; clearSession removes the session keys and calls clearVars as well. The
 * chat maps and the XMPP connection field use concurrent maps and a volatile field so they can be
 * shared between threads.
 */
package com.melsavo.app.vistas.inicio;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.melsavo.app.ChatsFragment;
import com.melsavo.app.ConversacionActivity;
import com.melsavo.app.delegates.MainDelegate;
import com.melsavo.app.gestores.NotificacionDbHelper;
import com.melsavo.app.modelos.Ciudad;
import com.melsavo.app.modelos.Conversation;
import com.melsavo.app.modelos.Fotografia;
import com.melsavo.app.modelos.Info;
import com.melsavo.app.modelos.MensajeChat;
import com.melsavo.app.modelos.Pais;
import com.melsavo.app.modelos.Provincia;
import com.melsavo.app.modelos.Rating;
import com.melsavo.app.modelos.SearchItem;
import com.melsavo.app.modelos.Sesion;
import com.melsavo.app.modelos.Usuario;
import com.melsavo.app.utiles.MyActivityFragment;
import com.melsavo.app.utiles.NameValuePair;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.utiles.SinConexionActivity;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Application singleton: the login session and settings kept in SharedPreferences across restarts,
 * and the in-memory state of the running app (user, search, chat, screens, analytics).
 */
public class AppMelsavo extends Application {

    /**
     * Assigned first thing in onCreate; until the Application object has been created, getInstance
     * returns null.
     */
    private static AppMelsavo instance;

    /**
     * Name of the private preferences file that holds every persisted key below, and also the
     * push_* keys that setPushMensajes and the similar setters write under literal names.
     */
    private static final String PREFS = "melsavo";
    private static final String GA_TRACKING_ID = "UA-00000000-1";
    /**
     * The four SESION_* keys are written together by setSesion and removed together by
     * clearSession; onCreate treats the presence of SESION_USER_ID alone as a stored session.
     */
    private static final String SESION_USER_ID = "sesion_user_id";
    private static final String SESION_ACCESS_TOKEN = "sesion_access_token";
    private static final String SESION_SECRET_TOKEN = "sesion_secret_token";
    private static final String SESION_AUTOLOGIN = "sesion_autologin";
    private static final String USER_LOGIN = "user_login";
    private static final String PASS_LOGIN = "pass_login";
    private static final String TOKEN_FB = "token_fb";
    private static final String REGISTRATION_ID = "registration_id";
    private static final String PUSH_ENVIADO = "push_enviado";
    private static final String FREC_EMAILS = "frec_emails";
    private static final String SOUND = "sound";
    private static final String PUSH_CHAT = "push_chat";
    private static final String URL_IMAGEN_LAST_PUSH = "url_imagen_last_push";
    private static final String NUEVO_MAIL = "nuevo_mail";
    private static final String FIRST_TIME_PROFILE = "first_time_profile";
    private static final String VISTA_FAVORITA = "vista_favorita";
    private static final String TYPE_FOR_PUSH = "type_for_push";
    private static final String ID_PERSONA = "id_persona";
    private static final String REQUEST_PUSH = "request_push";

    private SharedPreferences prefs;
    private Sesion sesion;
    private Usuario usuario;
    private Info info;
    /**
     * Added to System.currentTimeMillis to estimate server time, as saveMessage does; it is 0
     * until a setter runs, and clearVars does not reset it.
     */
    private long offsetTime;
    private String version;
    private int adRate;
    private Rating rating;
    private boolean willShowRating;
    private Map<String, String> mapPremium = new HashMap<>();
    /**
     * -1 and "" mean no premium purchase recorded. clearVars resets neither these nor mapPremium,
     * so they last until the process ends or a setter replaces them.
     */
    private int tipoCompraPremium = -1;
    private String tipoPremium = "";
    private int blockedError;

    private MainDelegate mainDelegate;
    /**
     * volatile so that a connection stored or cleared on one thread is seen by other threads
     * reading getXmppConnection, without locking.
     */
    private volatile XMPPConnection xmppConnection;
    private ConversacionActivity currentConversationActivity;
    private ChatsFragment screenChat;
    private MyActivityFragment.PersonStateListener personStateListener;
    /**
     * Keyed by sender id. It holds only the latest message from each sender together with a
     * running unread count (see saveMessage).
     */
    private final ConcurrentHashMap<String, MensajeChat> pendingMessages = new ConcurrentHashMap<>();
    /** Chat of each person id with unsent messages, and those messages by chat thread. */
    private final Map<String, Chat> chatSessions = new ConcurrentHashMap<>();
    /**
     * Keyed by chat thread id, and its values are copies made in setMessagesNotSent. chatSessions,
     * by contrast, is keyed by the participant address cut at "@", which getSessionFromChat
     * matches against a person id.
     */
    private final Map<String, ArrayList<Message>> messagesNotSent = new ConcurrentHashMap<>();

    private NotificacionDbHelper dataBaseHelper;
    private Tracker tracker;
    private FirebaseAnalytics firebaseAnalytics;

    // Search state: positions chosen in the location dialogs (-1 none) and the last search sent.
    private int busquedaPais, busquedaProvincia, busquedaLocalidad;
    private Pais boPais;
    private Provincia boProvincia;
    private Ciudad boCiudad;
    private Map<String, Object> lastSearch;
    private List<NameValuePair> lastSearchAdvanced;
    private HashMap<Integer, ArrayList<SearchItem>> lastSearchAdvancedMap;
    /**
     * para and busco use -1 for "unset" after clearVars; the other filters and counters start at
     * 0.
     */
    private int para, busco, minEdad, maxEdad, online, foto, totalsAdvancedFilters;
    private int totalonlineItems, totalrecentItems, totalnewItems, totalfeaturedItems, totalrecomenItems, totalRecentSearchItems;
    private int lastLista;
    private boolean myFriends, myFavourites, myBlackList, theirFriends, visitsToMe, visitsToThem;
    private int num_open;

    public static AppMelsavo getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Firebase is initialized here, before getFirebaseAnalytics can ask for an instance.
        FirebaseApp.initializeApp(this);
        // LoginManager needs the SDK initialized; its init provider is not registered here.
        FacebookSdk.sdkInitialize(this);
        // Only the user id key decides whether a session exists; missing token keys come back as
        // "" and autologin as false.
        if (prefs.contains(SESION_USER_ID)) {
            sesion = new Sesion();
            sesion.setUserId(prefs.getString(SESION_USER_ID, ""));
            sesion.setAccessToken(prefs.getString(SESION_ACCESS_TOKEN, ""));
            sesion.setSecretToken(prefs.getString(SESION_SECRET_TOKEN, ""));
            sesion.setAutologin(prefs.getBoolean(SESION_AUTOLOGIN, false));
        }
        // Runs even when a session was restored, so the in-memory state always starts from the
        // clearVars defaults, including the -1 search positions.
        clearVars();
    }

    /**
     * Writes one key using the type of the value: null removes the key, Boolean and Integer are
     * stored natively, and anything else is stored as its toString(). Getters must read a key with
     * the type it was written with. For example, setPushChat(2) boxes to Integer and is stored
     * with putInt, which matches getInt in getPushChat; reading that key with getString would
     * throw ClassCastException.
     */
    private void guardar(String clave, Object valor) {
        SharedPreferences.Editor editor = prefs.edit();
        if (valor == null) {
            editor.remove(clave);
        } else if (valor instanceof Boolean) {
            editor.putBoolean(clave, (Boolean) valor);
        } else if (valor instanceof Integer) {
            editor.putInt(clave, (Integer) valor);
        } else {
            editor.putString(clave, valor.toString());
        }
        // apply updates the in-memory copy at once and writes to disk in the background, so a
        // getter called right after already sees the new value. The push keys further down use
        // commit instead.
        editor.apply();
    }

    // ---- Session (persisted) ----

    public Sesion getSesion() {
        return sesion;
    }

    public void setSesion(Sesion sesion) {
        this.sesion = sesion;
        // Dereferences sesion, so null is not accepted here; clearSession is the way to forget the
        // session. All four keys go through one editor and are applied together.
        prefs.edit().putString(SESION_USER_ID, sesion.getUserId())
                .putString(SESION_ACCESS_TOKEN, sesion.getAccessToken())
                .putString(SESION_SECRET_TOKEN, sesion.getSecretToken())
                .putBoolean(SESION_AUTOLOGIN, sesion.isAutologin()).apply();
    }

    /** Logout: forgets the session and its credentials; the XMPP thread drops the old connection. */
    public void clearSession() {
        sesion = null;
        xmppConnection = null;
        // USER_LOGIN, FREC_EMAILS, REGISTRATION_ID, PUSH_ENVIADO and the settings keys are kept.
        prefs.edit().remove(SESION_USER_ID).remove(SESION_ACCESS_TOKEN).remove(SESION_SECRET_TOKEN)
                .remove(SESION_AUTOLOGIN).remove(PASS_LOGIN).remove(TOKEN_FB).apply();
        clearVars();
    }

    /** Resets the in-memory state of the previous user (kept settings stay). */
    public void clearVars() {
        // Only per-user data and the chat maps are reset here. Stored preferences, offsetTime,
        // version, adRate, the premium values, blockedError, the rating fields, the list flags
        // such as myFriends, and the delegate, screen and connection references are left as they
        // are.
        usuario = null;
        info = null;
        busquedaPais = busquedaProvincia = busquedaLocalidad = -1;
        boPais = null;
        boProvincia = null;
        boCiudad = null;
        lastSearch = null;
        lastSearchAdvanced = null;
        lastSearchAdvancedMap = null;
        para = busco = -1;
        minEdad = maxEdad = online = foto = totalsAdvancedFilters = 0;
        totalonlineItems = totalrecentItems = totalnewItems = totalfeaturedItems = totalrecomenItems = totalRecentSearchItems = 0;
        lastLista = 0;
        num_open = 0;
        pendingMessages.clear();
        chatSessions.clear();
        messagesNotSent.clear();
    }

    public String getUserLogin() {
        // Returns "" when no login was stored or after it was removed by passing null.
        return prefs.getString(USER_LOGIN, "");
    }

    public void setUserLogin(String userLogin) {
        guardar(USER_LOGIN, userLogin);
    }

    /** The account password, also the XMPP password. */
    public String getPassLogin() {
        return prefs.getString(PASS_LOGIN, "");
    }

    public void setPassLogin(String passLogin) {
        guardar(PASS_LOGIN, passLogin);
    }

    public String getTokenFB() {
        return prefs.getString(TOKEN_FB, "");
    }

    public void setTokenFB(String tokenFB) {
        guardar(TOKEN_FB, tokenFB);
    }

    /** The push (FCM) token, "" when none is stored yet. */
    public String getRegistrationId(Context context) {
        // Returns "" until storeRegistrationId has run.
        return prefs.getString(REGISTRATION_ID, "");
    }

    public void storeRegistrationId(Context context, String regId) {
        // Stores the new token and resets PUSH_ENVIADO to false in the same edit, so a new token
        // counts as not yet sent until pushEnviado runs.
        prefs.edit().putString(REGISTRATION_ID, regId).putBoolean(PUSH_ENVIADO, false).apply();
    }

    /** The stored push token has been sent to the server. */
    public void pushEnviado() {
        guardar(PUSH_ENVIADO, true);
    }

    /** Emails of past successful logins, offered as suggestions on the login screen. */
    public ArrayList<String> getFrecEmails() {
        ArrayList<String> emails = new ArrayList<>();
        // Stored as a JSON array string, and the default "[]" gives an empty list. If parsing
        // fails, the list holds the entries read before the failure, or none if the array itself
        // could not be parsed.
        try {
            JSONArray array = new JSONArray(prefs.getString(FREC_EMAILS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                emails.add(array.getString(i));
            }
        } catch (JSONException ignored) {
        }
        return emails;
    }

    public void setFrecEmail(String email) {
        ArrayList<String> emails = getFrecEmails();
        // contains uses equals, so the check is exact and case-sensitive: "A@x" and "a@x" are both
        // kept. The list is never trimmed.
        if (!emails.contains(email)) {
            emails.add(email);
            guardar(FREC_EMAILS, new JSONArray(emails).toString());
        }
    }

    public long getOffsetTime() {
        return offsetTime;
    }

    /** Server clock minus device clock, in ms. */
    public void setOffsetTime(long offsetTime) {
        this.offsetTime = offsetTime;
    }

    /** Device clock minus server clock (from a -224 reply), in ms. */
    public void setFechaServer(long diferencia) {
        // Both setters leave offsetTime as server minus device. If the device reads 1000 and the
        // server 1500, setOffsetTime gets 500; setFechaServer gets -500 and negates it to the same
        // 500.
        offsetTime = -diferencia;
    }

    public int getBlockedError() {
        return blockedError;
    }

    public void setBlockedError(int blockedError) {
        this.blockedError = blockedError;
    }

    // ---- Settings and push state (persisted) ----

    public boolean getSound() {
        // Sound is on until set otherwise; getPushChat below defaults to 1.
        return prefs.getBoolean(SOUND, true);
    }

    public void setSound(boolean sound) {
        guardar(SOUND, sound);
    }

    public int getPushChat() {
        return prefs.getInt(PUSH_CHAT, 1);
    }

    public void setPushChat(int push) {
        guardar(PUSH_CHAT, push);
    }

    public void setPushMensajes(int push) {
        // Literal key names in the same file. PUSH_CHAT is the only push option here that has a
        // getter.
        guardar("push_mensajes", push);
    }

    public void setPushMobis(int push) {
        guardar("push_mobis", push);
    }

    public void setPushVisita(int push) {
        guardar("push_visita", push);
    }

    public void setPushFriendsOnline(int push) {
        guardar("push_friends_online", push);
    }

    public void setPushAddFriend(int push) {
        guardar("push_add_friend", push);
    }

    public String getUrlImagenLastPush() {
        return prefs.getString(URL_IMAGEN_LAST_PUSH, "");
    }

    public void setUrlImagenLastPush(String url) {
        guardar(URL_IMAGEN_LAST_PUSH, url);
    }

    /** Written at once (commit): a notification tap restarts the process right after (ProcessPhoenix). */
    public String getTypeForPush() {
        return prefs.getString(TYPE_FOR_PUSH, "");
    }

    public void setTypeForPush(String typeForPush) {
        // Uses commit so the value is on disk before the method returns, as the getter's comment
        // explains; setIdPersona and setRequestPush use commit in the same way.
        prefs.edit().putString(TYPE_FOR_PUSH, typeForPush).commit();
    }

    public String getIdPersona() {
        return prefs.getString(ID_PERSONA, "");
    }

    public void setIdPersona(String idPersona) {
        prefs.edit().putString(ID_PERSONA, idPersona).commit();
    }

    public String getRequestPush() {
        // Returns "0" when no request value has been stored.
        return prefs.getString(REQUEST_PUSH, "0");
    }

    public void setRequestPush(String requestPush) {
        prefs.edit().putString(REQUEST_PUSH, requestPush).commit();
    }

    /** Email change waiting for confirmation, "" when none. */
    public String getNuevoMail() {
        return prefs.getString(NUEVO_MAIL, "");
    }

    public void setNuevoMail(String nuevoMail) {
        guardar(NUEVO_MAIL, nuevoMail);
    }

    public boolean isFirstTimeProfile() {
        // Stays true until setFirstTimeProfile stores false. clearSession keeps this key, so it
        // stays false across logouts.
        return prefs.getBoolean(FIRST_TIME_PROFILE, true);
    }

    public void setFirstTimeProfile() {
        guardar(FIRST_TIME_PROFILE, false);
    }

    /** Listing view: 0 photo grid, 1 summary list. */
    public int getVistaFavorita() {
        return prefs.getInt(VISTA_FAVORITA, 1);
    }

    public void setVistaFavorita(int vista) {
        guardar(VISTA_FAVORITA, vista);
    }

    // ---- User, info and server values ----

    public Usuario getUsuario() {
        return usuario;
    }

    public void setUsuario(Usuario usuario) {
        this.usuario = usuario;
    }

    public Info getInfo() {
        return info;
    }

    public void setInfo(Info info) {
        this.info = info;
    }

    public void addFotografia(Fotografia fotografia) {
        // Requires a loaded usuario: after clearVars it is null, and this and the photo methods
        // below would throw NullPointerException.
        usuario.setFotografia(fotografia);
    }

    /** The user's photo with this id, or null. */
    public Fotografia getFotografia(int id) {
        // Linear search; the first photo with a matching id wins.
        for (Fotografia f : usuario.getFotografias()) {
            if (f.getId() == id) {
                return f;
            }
        }
        return null;
    }

    public Fotografia updateFotografia(int id, String url) {
        Fotografia f = getFotografia(id);
        if (f != null) {
            // Changes the url on the Fotografia object held in the user's list. When the id is
            // unknown it returns null and changes nothing.
            f.setUrl(url);
        }
        return f;
    }

    public void setMainImagen(String url, int id) {
        usuario.setPhotoURL(url);
        usuario.setPhotoId(id);
    }

    /** Marks the photo with this id as the only main one. */
    public void setMainPhotoOnFotografias(int id) {
        for (Fotografia f : usuario.getFotografias()) {
            // Every photo is rewritten: the matching id gets 1 and all others get 0, so an unknown
            // id leaves no photo marked main.
            f.setMain(f.getId() == id ? 1 : 0);
        }
    }

    public void eliminarFotografiaPrincipal() {
        ArrayList<Fotografia> fotos = usuario.getFotografias();
        // Walks backwards so that removing index i does not shift the photos still to be visited.
        // Every photo marked main is removed, not only the first one.
        for (int i = fotos.size() - 1; i >= 0; i--) {
            if (fotos.get(i).getMain() == 1) {
                fotos.remove(i);
            }
        }
        // The user's main photo then points at the "nophoto" url with id 0.
        usuario.setPhotoURL("nophoto");
        usuario.setPhotoId(0);
    }

    public int getVersionCode() {
        return getAppVersion(this);
    }

    @SuppressWarnings("deprecation")
    public int getAppVersion(Context context) {
        try {
            // versionCode comes from the package manager; the method returns 0 if the package info
            // cannot be found.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** Latest app version id announced by the server. */
    public void setVersion(String version) {
        this.version = version;
    }

    /** Percentage of ad slots that show the in-house banner. */
    public int getAdRate() {
        return adRate;
    }

    public void setAdRate(int adRate) {
        this.adRate = adRate;
    }

    public void setRating(Rating rating) {
        this.rating = rating;
    }

    public void setWillShowRating(boolean willShowRating) {
        this.willShowRating = willShowRating;
    }

    public void setMapPremium(Map<String, String> mapPremium) {
        this.mapPremium = mapPremium;
    }

    public void setTipoCompraPremium(int tipoCompraPremium) {
        this.tipoCompraPremium = tipoCompraPremium;
    }

    public void setTipoPremium(String tipoPremium) {
        this.tipoPremium = tipoPremium;
    }

    // ---- Screens and chat ----

    public MainDelegate getMainDelegate() {
        return mainDelegate;
    }

    public void setMainDelegate(MainDelegate mainDelegate) {
        this.mainDelegate = mainDelegate;
    }

    /** The logged-in chat connection (owned by XMPPServiceManager), or null. */
    public XMPPConnection getXmppConnection() {
        return xmppConnection;
    }

    public void setXmppConnection(XMPPConnection xmppConnection) {
        this.xmppConnection = xmppConnection;
    }

    public ConversacionActivity getCurrentConversationActivity() {
        return currentConversationActivity;
    }

    public void setCurrentConversationActivity(ConversacionActivity activity) {
        this.currentConversationActivity = activity;
    }

    public ChatsFragment getScreenChat() {
        return screenChat;
    }

    public void setScreenChat(ChatsFragment screenChat) {
        this.screenChat = screenChat;
    }

    /** The screen that last registered gets the person status updates. */
    public void setPersonStateListener(MyActivityFragment.PersonStateListener listener) {
        this.personStateListener = listener;
    }

    /** Unread chat message per sender id, received while no conversation was open. */
    public ConcurrentHashMap<String, MensajeChat> getPendingMessage() {
        return pendingMessages;
    }

    public void saveMessage(String from, Message message) {
        MensajeChat m = new MensajeChat();
        // The chat thread id becomes the message id.
        m.setId(message.getThread());
        m.setUserId(from);
        m.setContent(message.getBody());
        try {
            // sentAt is parsed as epoch milliseconds. If it is not numeric (Long.parseLong also
            // throws NumberFormatException on null), device time plus offsetTime stands in as an
            // estimate of server time.
            m.setTiempo(Long.parseLong(message.getSentAt()));
        } catch (NumberFormatException e) {
            m.setTiempo(System.currentTimeMillis() + offsetTime);
        }
        MensajeChat previo = pendingMessages.get(from);
        int num = 1;
        // The count carries over only while the previous entry is still pending. Unread messages
        // from "42" give "1", then "2"; after makeMessageRead sets "0" and not pending, the next
        // message restarts at "1".
        if (previo != null && previo.isPending()) {
            num += Integer.parseInt(previo.getNumMessages());
        }
        m.setNumMessages(String.valueOf(num));
        m.setPending(true);
        // Replaces the earlier entry, so only the newest message from each sender is kept.
        pendingMessages.put(from, m);
    }

    public void makeMessageRead(String idPersona) {
        MensajeChat m = pendingMessages.get(idPersona);
        if (m != null) {
            // Keeps the entry and its last message but clears the unread state; removeUser drops
            // the entry altogether.
            m.setPending(false);
            m.setNumMessages("0");
        }
    }

    public void removeMessage(MensajeChat mensaje) {
        // Removes by the message's user id, so whatever entry that sender has now is dropped, even
        // a newer one.
        pendingMessages.remove(mensaje.getUserId());
    }

    public void removeUser(String idPersona) {
        pendingMessages.remove(idPersona);
    }

    public void cleanAllPendingLocalMessages() {
        pendingMessages.clear();
    }

    public void setChatSession(Chat chat) {
        String participante = chat.getParticipant().intern();
        // Keyed by the participant address cut at "@", e.g. "42@host" is stored under "42", the
        // form getSessionFromChat is called with. A later chat with the same person replaces the
        // earlier one.
        chatSessions.put(participante.split("@")[0], chat);
    }

    public void setMessagesNotSent(String threadId, ArrayList<Message> mensajes) {
        // Stores a copy, so later changes to the caller's list do not alter what is kept.
        messagesNotSent.put(threadId, new ArrayList<>(mensajes));
    }

    /** The unsent messages of the chat kept for this person, as conversation rows. */
    public ArrayList<Conversation> getSessionFromChat(String idPersona) {
        ArrayList<Conversation> filas = new ArrayList<>();
        Chat chat = chatSessions.get(idPersona);
        // Yields an empty list when no chat is kept for the person or its thread has no unsent
        // messages; otherwise each message becomes a row of tipo 2.
        ArrayList<Message> mensajes = chat == null ? null : messagesNotSent.get(chat.getThreadID());
        if (mensajes != null) {
            for (Message m : mensajes) {
                Conversation fila = new Conversation();
                fila.setTipo(2);
                fila.setMessage(m);
                filas.add(fila);
            }
        }
        return filas;
    }

    // ---- Services ----

    public synchronized NotificacionDbHelper getDataBaseHelper() {
        // synchronized lazy creation, so concurrent first calls still create a single helper. The
        // tracker and the Firebase instance below work the same way.
        if (dataBaseHelper == null) {
            dataBaseHelper = new NotificacionDbHelper(this);
        }
        return dataBaseHelper;
    }

    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(GA_TRACKING_ID);
        }
        return tracker;
    }

    public void notifyGAScreen(String pantalla) {
        Tracker t = getTracker();
        // The screen name is set on the shared tracker before the hit, so it goes with this hit
        // and stays on the tracker for later ones.
        t.setScreenName(pantalla);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    public synchronized FirebaseAnalytics getFirebaseAnalytics() {
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }
        return firebaseAnalytics;
    }

    /** True when there is no network connection now. */
    public boolean getSinConexion() {
        // verificarConexion is true when connected; this returns its negation.
        return !Utiles.verificarConexion(this);
    }

    public void launchSinConn(Context context) {
        Intent intent = new Intent(context, SinConexionActivity.class);
        // A non-activity context has no task to start into. Android then requires
        // FLAG_ACTIVITY_NEW_TASK, and without it startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    // ---- Search state ----

    public int getBusquedaPais() {
        return busquedaPais;
    }

    public void setBusquedaPais(int busquedaPais) {
        this.busquedaPais = busquedaPais;
    }

    public int getBusquedaProvincia() {
        return busquedaProvincia;
    }

    public void setBusquedaProvincia(int busquedaProvincia) {
        this.busquedaProvincia = busquedaProvincia;
    }

    public int getBusquedaLocalidad() {
        return busquedaLocalidad;
    }

    public void setBusquedaLocalidad(int busquedaLocalidad) {
        this.busquedaLocalidad = busquedaLocalidad;
    }

    public Pais getBoPais() {
        return boPais;
    }

    public void setBoPais(Pais boPais) {
        this.boPais = boPais;
    }

    public Provincia getBoProvincia() {
        return boProvincia;
    }

    public void setBoProvincia(Provincia boProvincia) {
        this.boProvincia = boProvincia;
    }

    public Ciudad getBoCiudad() {
        return boCiudad;
    }

    public void setBoCiudad(Ciudad boCiudad) {
        this.boCiudad = boCiudad;
    }

    public Map<String, Object> getLastSearch() {
        return lastSearch;
    }

    public void setLastSearch(Map<String, Object> lastSearch) {
        this.lastSearch = lastSearch;
    }

    public List<NameValuePair> getLastSearchAdvanced() {
        return lastSearchAdvanced;
    }

    public void setLastSearchAdvanced(List<NameValuePair> lastSearchAdvanced) {
        this.lastSearchAdvanced = lastSearchAdvanced;
    }

    public HashMap<Integer, ArrayList<SearchItem>> getLastSearchAdvancedMap() {
        return lastSearchAdvancedMap;
    }

    public void setLastSearchAdvancedMap(HashMap<Integer, ArrayList<SearchItem>> lastSearchAdvancedMap) {
        this.lastSearchAdvancedMap = lastSearchAdvancedMap;
    }

    public int getPara() {
        return para;
    }

    public void setPara(int para) {
        this.para = para;
    }

    public int getBusco() {
        return busco;
    }

    public void setBusco(int busco) {
        this.busco = busco;
    }

    public int getMinEdad() {
        return minEdad;
    }

    public void setMinEdad(int minEdad) {
        this.minEdad = minEdad;
    }

    public int getMaxEdad() {
        return maxEdad;
    }

    public void setMaxEdad(int maxEdad) {
        this.maxEdad = maxEdad;
    }

    public int getOnline() {
        return online;
    }

    public void setOnline(int online) {
        this.online = online;
    }

    public int getFoto() {
        return foto;
    }

    public void setFoto(int foto) {
        this.foto = foto;
    }

    /** Advanced search filters marked so far (non-VIP users may mark one). */
    public int getTotalsAdvancedFilters() {
        return totalsAdvancedFilters;
    }

    public void sumaAdvancedFilters() {
        // The limit is not enforced here; the count simply grows.
        totalsAdvancedFilters++;
    }

    public void restaAdvancedFilters() {
        // Never goes below zero, so an extra call is harmless.
        if (totalsAdvancedFilters > 0) {
            totalsAdvancedFilters--;
        }
    }

    // ---- Listing totals and list screens ----

    public int getTotalonlineItems() {
        return totalonlineItems;
    }

    public void setTotalonlineItems(int total) {
        totalonlineItems = total;
    }

    public int getTotalrecentItems() {
        return totalrecentItems;
    }

    public void setTotalrecentItems(int total) {
        totalrecentItems = total;
    }

    public int getTotalnewItems() {
        return totalnewItems;
    }

    public void setTotalnewItems(int total) {
        totalnewItems = total;
    }

    public int getTotalfeaturedItems() {
        return totalfeaturedItems;
    }

    public void setTotalfeaturedItems(int total) {
        totalfeaturedItems = total;
    }

    public int getTotalrecomenItems() {
        return totalrecomenItems;
    }

    public void setTotalrecomenItems(int total) {
        totalrecomenItems = total;
    }

    public int getTotalRecentSearchItems() {
        return totalRecentSearchItems;
    }

    public void setTotalRecentSearchItems(int total) {
        totalRecentSearchItems = total;
    }

    public int getLastLista() {
        return lastLista;
    }

    public void setLastLista(int lastLista) {
        this.lastLista = lastLista;
    }

    public void setMyFriends(boolean myFriends) {
        this.myFriends = myFriends;
    }

    public void setMyFavourites(boolean myFavourites) {
        this.myFavourites = myFavourites;
    }

    public void setMyBlackList(boolean myBlackList) {
        this.myBlackList = myBlackList;
    }

    public void setTheirFriends(boolean theirFriends) {
        this.theirFriends = theirFriends;
    }

    public void setVisitsToMe(boolean visitsToMe) {
        this.visitsToMe = visitsToMe;
    }

    public void setVisitsToThem(boolean visitsToThem) {
        this.visitsToThem = visitsToThem;
    }

    /** Times the upgrade banner has been shown in the current cycle. */
    public int getNum_open() {
        return num_open;
    }

    public void addNum_open() {
        // Set back to 0 by resetNum_open and by clearVars.
        num_open++;
    }

    public void resetNum_open() {
        num_open = 0;
    }
}
