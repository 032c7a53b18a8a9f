/*
 * Keeps the in-memory chat history of an XMPP client, grouped by the other user's id, plus a read
 * flag per user. It turns each message into conversation-screen updates and system notifications.
 * setElement is the entry point for every message: it drops blocked senders, sends chat-state
 * subtypes to the open ConversacionActivity, and stores real chat messages under the sender, or
 * under the recipient for outgoing ones. When no conversation is open it saves the message and
 * notifies, first fetching the sender's profile over HTTP in an AsyncTask if the person isn't
 * known locally. The listing methods read both maps together, so a user appears in chat lists only
 * while it has a read flag.
 */
package com.melsavo.app.gestores;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melsavo.app.ConversacionActivity;
import com.melsavo.app.NotificationChatActivity;
import com.melsavo.app.R;
import com.melsavo.app.basemodelos.Persona;
import com.melsavo.app.conexiones.ConnectionResponse;
import com.melsavo.app.conexiones.Connector;
import com.melsavo.app.modelos.MensajeChat;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.utiles.Log;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared through getInstance. The public constructor also overwrites the static instance, so
 * building one directly replaces the shared manager and its stored history.
 */
public class MensajesXMPPManager {
    private static MensajesXMPPManager manager;
    /**
     * Flat list of every stored message in arrival order, both incoming and outgoing;
     * getElementById searches it.
     */
    private ArrayList<Message> elements;
    /**
     * Message parked while PersonaTask fetches its sender. mostrarNotificacionChat reads it when
     * given null and enviarNotificacion clears it, so only one parked message is held at a time.
     */
    private Message mActual;
    /**
     * Conversation history keyed by the other user's id, the part before '@'. Each list grows at
     * the end as messages arrive.
     */
    private HashMap<String, ArrayList<Message>> mapaMensajesXUsuario;
    /**
     * Read flag per user id: "0" means unread and "1" means read. Users with no entry are left out
     * of getAllActiveUser even when they have messages.
     */
    private HashMap<String, String> mapaVistoXUsuario;
    /**
     * Fallback notification id, used when the person's id can't be turned into a number.
     */
    private static final int NOTIFICATION_ID_CHAT = 2;

    public MensajesXMPPManager() {
        elements = new ArrayList<>();
        mapaMensajesXUsuario = new HashMap<String, ArrayList<Message>>();
        mapaVistoXUsuario = new HashMap<String, String>();
        manager = this;
    }

    public static MensajesXMPPManager getInstance() {
        if (manager == null) {
            manager = new MensajesXMPPManager();
        }
        return manager;
    }

    /**
     * Empties the history, the flat list and the read flags; mActual is not touched.
     */
    public void clean() {
        try {
            elements.clear();
            mapaMensajesXUsuario.clear();
            mapaVistoXUsuario.clear();
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Replaces the list reference itself, so later setElement calls append to the caller's list.
     */
    public void setElements(ArrayList<Message> elements) {
        this.elements = elements;
    }

    /**
     * Merges an older page of messages for one user. A missing or empty history takes every
     * element in the given order. Otherwise an element is kept only if the first 10 characters of
     * its sentAt match no stored message, and it goes to the front. With "1234567890123" stored,
     * "1234567890999" is skipped and "1234567891000" is inserted first. sentAt needs at least 10
     * characters or substring throws.
     */
    public void setElementFromPrevious(ArrayList<Message> elements, String idpersona) {
        boolean agregar = true;
        String aux = "";

        ArrayList<Message> lista = mapaMensajesXUsuario.get(idpersona);
        if (lista == null) {
            lista = new ArrayList<>();
        }

        //Si la lista está vacía se agregan todos; si no, sólo los de fecha nueva al principio.
        if (lista.size() == 0) {
            agregar = true;
        } else {
            agregar = false;
        }
        for (int i = 0; i < elements.size(); i++) {
            if (agregar) {
                lista.add(elements.get(i));
            } else {
                boolean existe = false;
                // Each element is compared against the list as it grows, so of two new elements
                // sharing a prefix only the first is kept, and kept ones end up in reverse order.
                for (int j = 0; j < lista.size(); j++) {
                    aux = lista.get(j).getSentAt().substring(0, 10);
                    String aux_nuevo = elements.get(i).getSentAt().substring(0, 10);
                    if (aux.equals(aux_nuevo)) {
                        existe = true;
                    }
                }
                if (!existe) {
                    lista.add(0, elements.get(i));
                }
            }
        }
        mapaMensajesXUsuario.put(idpersona, lista);
    }

    /**
     * Routes one incoming or outgoing stanza. consultarPersona lets a first message from a user
     * bump the chat counter, and esNoche suppresses the save-and-notify step. Every exception is
     * logged and swallowed, so a malformed message is just dropped.
     */
    public void setElement(Message message, boolean consultarPersona, boolean esNoche) {

        try {
            String me = AppMelsavo.getInstance().getSesion().getUserId();

            Log.e("MMMMMMMMMMMMMMMMMMMMMMMMMME: " + AppMelsavo.getInstance().getSesion().getUserId());

            // Both ends are reduced to bare user ids so they can be compared with the session id
            // and used as map keys.
            String from = getUserFrom(message);
            String to = message.getTo().intern();

            int index = to.indexOf('@');
            if (index != -1) {
                to = to.substring(0, index);
            }

            ConversacionActivity activity = AppMelsavo.getInstance().getCurrentConversationActivity();
            // Blocked senders are dropped before anything is stored or shown, including typing
            // states.
            if (PersonasBlockedManager.getInstance().isBlocked(from)) {
                return;
            }
            boolean agregar = false;
            // Messages addressed to me: the subtype decides between a status-line update and
            // storing.
            if (to != null && to.equals(me)) {
                try {
                    //Estados:
                    if (message.getSubType().equals("chat")) {
                        // Plain chat messages are stored. The state subtypes below only change the
                        // status line, and only when that sender's conversation is open.
                        agregar = true;
                    } else if (message.getSubType().equals("composing")) {
                        if (activity != null && activity.getIdpersona().equals(from)) {
                            activity.updateEstado(activity.getString(R.string.escribiendo));
                        }
                    } else if (message.getSubType().equals("paused")) {
                        if (activity != null && activity.getIdpersona().equals(from)) {
                            activity.updateEstado("");
                        }
                    } else {
                        if (message.getSubType().equals("inactive")) {
                            //El nuevo estado la persona esta en estado inactivo.
                            if (activity != null && activity.getIdpersona().equals(from)) {
                                activity.updateEstado("");
                            }
                        } else if (message.getSubType().equals("gone")) {
                            //El usuario se ha ido de conversación
                            if (activity != null && activity.getIdpersona().equals(from)) {
                                activity.updateEstado(activity.getNombrePersona() + " " + activity.getString(R.string.ha_salido_del_chat));
                            }
                        } else if (message.getSubType().equals("active")) {
                            if (activity != null && activity.getIdpersona().equals(from)) {
                                activity.updateEstado(activity.getString(R.string.en_linea));
                            }
                            // An active state that carries a thread also holds content, so it goes
                            // on to storing; without a thread nothing more happens.
                            if (message.getThread() == null) {
                                return;
                            }
                            agregar = true;
                        } else if (message.getExtension(Keys.XMPP_NAMESPACE).getElementName().equals("active")) {
                            //El usuario se ha conectado en la pantalla de conversacion.
                            if (activity != null && activity.getIdpersona().equals(from)) {
                                // For these extension states the message is stored only when the
                                // sender's conversation is not the open one and the message has a
                                // thread.
                                activity.updateEstado(activity.getString(R.string.en_linea));
                            } else {
                                agregar = true;
                            }
                            if (message.getThread() == null) {
                                return;
                            }
                        } else if (message.getExtension(Keys.XMPP_NAMESPACE).getElementName().equals("gone")) {
                            //El usuario se ha ido de conversación
                            if (activity != null && activity.getIdpersona().equals(from)) {
                                activity.updateEstado(activity.getNombrePersona() + " " + activity.getString(R.string.ha_salido_del_chat));
                            } else {
                                agregar = true;
                            }
                            if (message.getThread() == null) {
                                return;
                            }
                        } else if (message.getExtension(Keys.XMPP_NAMESPACE).getElementName().equals("inactive")) {
                            //El nuevo estado la persona esta en estado inactivo.
                            if (activity != null && activity.getIdpersona().equals(from)) {
                                activity.updateEstado("");
                            } else {
                                agregar = true;
                            }
                            if (message.getThread() == null) {
                                return;
                            }
                        } else if (message.getExtension(Keys.XMPP_NAMESPACE).getElementName().equals("pausing")) {
                            //El nuevo estado la persona ha pausado en escribir.
                            if (activity != null && activity.getIdpersona().equals(from)) {
                                activity.updateEstado("");
                            } else {
                                agregar = true;
                            }
                            if (message.getThread() == null) {
                                return;
                            }
                        } else {
                            // Unknown subtypes and extension names are stored as chat.
                            agregar = true;
                        }
                    }
                } catch (Exception err) {
                    // Any failure while reading the subtype or the extension, for instance on a
                    // null, treats the message as a chat message to store.
                    agregar = true;
                }

                if (agregar) {
                    // Only messages with a non-empty thread and body are stored. A null body
                    // throws outside the inner try and ends up in the outer catch.
                    if (message.getThread() != null && !message.getThread().isEmpty()) {
                        if (!message.getBody().isEmpty()) {
                            // Marks the message as not sent by me.
                            message.setMe(false);
                            ArrayList<Message> lista = mapaMensajesXUsuario.get(from);

                            if (activity != null && activity.getIdpersona().equals(from)) {
                                activity.updateEstado(activity.getString(R.string.en_linea));
                            }

                            // First message from this sender: a new history list is created. When
                            // consultarPersona is set, it counts as a new chat and the main
                            // counter is refreshed.
                            if (lista == null) {
                                lista = new ArrayList<>();
                                lista.add(message);

                                if ((mapaMensajesXUsuario.get(from) == null) && consultarPersona) {
                                    //Es un mensaje recibido.. y nuevo...
                                    AppMelsavo.getInstance().getInfo().addChat();

                                    if (AppMelsavo.getInstance().getMainDelegate() != null) {
                                        AppMelsavo.getInstance().getMainDelegate().updateCounter();
                                    }
                                }

                                mapaMensajesXUsuario.put(from, lista);
                            } else {
                                lista.add(message);
                            }

                            //Las personas en el listado deben de estar como no leídos.
                            if (mapaVistoXUsuario.get(from) == null) {
                                // An existing "1" is left as is, so a new message doesn't turn a
                                // read user back to unread.
                                mapaVistoXUsuario.put(from, "0");
                            }

                            if (activity != null && activity.getIdpersona().equals(from)) {
                                activity.updateContenido(message);
                            }

                            // Saves and notifies only when no conversation screen is open and
                            // esNoche is false. For an unknown sender the server is asked first,
                            // and saving and notifying happen in that task's callback instead.
                            if ((AppMelsavo.getInstance().getCurrentConversationActivity() == null) && !esNoche) {
                                //Debemos consultar el listado de las personas...
                                //buscamos la persona...
                                Persona persona = PersonaManager.getInstance().getFromAllByElement(from);
                                if (persona == null) {
                                    //Preguntamos al server.
                                    askPersonToServer(message);
                                } else {
                                    AppMelsavo.getInstance().saveMessage(from, message);
                                    notificarChat(from, message);
                                }
                            }

                            // Added to the flat list only after all the steps above have run
                            // without an exception.
                            elements.add(message);
                        }
                    }
                }
            } else if (from != null && from.equals(me)) {
                //Mensaje enviado por mí: se guarda con el destinatario.
                message.setMe(true);
                ArrayList<Message> lista = mapaMensajesXUsuario.get(to);
                if (lista == null) {
                    lista = new ArrayList<>();
                    lista.add(message);
                    mapaMensajesXUsuario.put(to, lista);
                } else {
                    lista.add(message);
                }
                if (activity != null) {
                    activity.updateContenido(message);
                }
                elements.add(message);
            }
        } catch (Exception err) {
            Log.e("setElement: " + err.toString());
        }
    }

    /**
     * Returns the part of the sender JID before '@', so "42@host/res" gives "42". Returns an empty
     * string when there is no sender.
     */
    private String getUserFrom(Message mensaje) {
        String from = "";
        if (mensaje.getFrom() != null) {
            from = mensaje.getFrom().intern();
            int index = from.indexOf('@');
            if (index != -1) {
                from = from.substring(0, index);
            }
        }

        return from;
    }

    /**
     * Starts an AsyncTask that fetches the sender's profile, then saves the message and notifies.
     */
    private void askPersonToServer(Message message) {
        HTTPAsyncTask task = new HTTPAsyncTask();
        task.execute(message);
    }

    /**
     * Refreshes the chat list screen on the main thread, whatever thread calls this, and ignores
     * reload errors. It then shows a system notification when chat pushes are on (getPushChat() ==
     * 1). For a person not known locally, the message is parked in mActual and PersonaTask fetches
     * the profile before notifying.
     */
    public void notificarChat(String idpersona, Message message) {
        if (AppMelsavo.getInstance().getScreenChat() != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        AppMelsavo.getInstance().getScreenChat().reload();
                    } catch (Exception ex) {
                    }
                }
            });
        }
        if (AppMelsavo.getInstance().getPushChat() == 1) {
            Persona p = PersonaManager.getInstance().getFromAllByElement(idpersona);
            if (p != null) {
                mostrarNotificacionChat(p, message);
            } else {
                mActual = message;
                PersonaTask task = new PersonaTask();
                task.execute(idpersona);
            }
        }
    }

    /**
     * A null msg means the parked mActual. The avatar is loaded with Glide's blocking
     * submit().get(), which waits on the calling thread. A load failure or a null bitmap sends the
     * notification without an avatar, and enviarNotificacion then falls back to the launcher icon.
     */
    public void mostrarNotificacionChat(Persona persona, Message msg) {
        Message actual = null;
        if (msg == null) {
            actual = mActual;
        } else {
            actual = msg;
        }

        final Message message = actual;
        try {
            Bitmap bitmap = Glide.with(AppMelsavo.getInstance().getApplicationContext())
                    .asBitmap()
                    .load(persona.getImagen())
                    .submit()
                    .get();
            if (bitmap != null) {
                enviarNotificacion(bitmap, persona, message);
            } else {
                enviarNotificacion(null, persona, message);
            }
        } catch (Exception E) {
            enviarNotificacion(null, persona, message);
        }
    }

    /**
     * Builds and posts one chat notification whose tap opens NotificationChatActivity with the
     * person's id and type "chat".
     */
    public void enviarNotificacion(Bitmap imagen, Persona persona, Message message) {
        try {
            // If decoding the launcher icon fails, the notification simply has no large icon.
            if (imagen == null) {
                imagen = BitmapFactory.decodeResource(AppMelsavo.getInstance().getResources(), R.drawable.ic_launcher);
            }
        } catch (Exception err) {
        }

        try {
            NotificationManager nm =
                    (NotificationManager) AppMelsavo.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);

            Intent miIntent = new Intent(AppMelsavo.getInstance(), NotificationChatActivity.class);
            miIntent.putExtra("typeForPush", "chat");
            miIntent.putExtra("id_persona", persona.getId());
            android.util.Log.e("asd", "MXMMPPMANAGER IDPERSONA: " + persona.getId());

            NotificationChannel channel = null;
            // From API 26 a notification must name an existing channel. Creating one with the same
            // id again still leaves a single channel.
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                channel = new NotificationChannel("channel-01",
                        "Channel Name",
                        NotificationManager.IMPORTANCE_HIGH
                );
                nm.createNotificationChannel(channel);
            }

            String cadena = new String();

            try {
                cadena = message.getBody();
                // Bodies holding styled markup are converted by Utiles.translate before
                // Html.fromHtml renders the text. A failed conversion keeps the raw body.
                if (cadena.trim().contains("<em class=")) {
                    try {
                        cadena = Utiles.translate(cadena);
                    } catch (Exception e) {
                        Log.e("clean body: " + e.toString());
                    }
                }

                if (cadena == null) {
                    cadena = new String();
                }
            } catch (Exception error) {
            }

            NotificationCompat.Builder notificacion = new NotificationCompat.Builder(AppMelsavo.getInstance(), "channel-01")
                    .setSmallIcon(R.drawable.menu_10)
                    .setContentTitle(AppMelsavo.getInstance().getApplicationContext().getString(R.string.mensaje_chat_recibido) + " " + AppMelsavo.getInstance().getApplicationContext().getString(R.string.de) + " " + persona.getNombre())
                    .setContentText(Html.fromHtml(cadena))
                    .setAutoCancel(true);

            if (imagen != null) {
                notificacion.setLargeIcon(imagen);
            }

            // A unique data URI makes each Intent distinct, so PendingIntents that share request
            // code 0 don't reuse one another's extras.
            miIntent.setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime()));
            PendingIntent pendingIntent = PendingIntent.getActivity(AppMelsavo.getInstance(),
                    0, miIntent, PendingIntent.FLAG_IMMUTABLE);
            notificacion.setContentIntent(pendingIntent);

            // Plays the default notification sound only when the app's sound setting is on.
            if (AppMelsavo.getInstance().getSound()) {
                notificacion.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }

            try {
                // The id comes from the bytes of the person's id, so each person has one
                // notification that a newer message replaces. For example "12" has bytes 0x31
                // 0x32, giving 12594, and longer ids keep only the low 32 bits. If the conversion
                // throws, the fixed id 2 is used.
                nm.notify(stringToBigInteger(persona.getId()).intValue(), notificacion.build());
            } catch (Exception err) {
                nm.notify(NOTIFICATION_ID_CHAT, notificacion.build());
            }
        } catch (Exception err) {

        }
        // Cleared after every attempt, even a failed one, so a parked message is used once.
        mActual = null;
    }

    /**
     * Reads the string's bytes as a big-endian two's complement number; a null word throws.
     */
    public static BigInteger stringToBigInteger(String word) {
        return new BigInteger(word.getBytes());
    }

    /**
     * Builds one summary per flagged user from that user's last stored message. It returns the
     * read ones when read is "1" and the unread ones otherwise. Users with a flag but no history
     * are skipped. An empty history list throws on index -1 and stops the loop, so only what was
     * built so far is returned.
     */
    public ArrayList<MensajeChat> getAllActiveUser(String read) {
        ArrayList<MensajeChat> lista_leidos = new ArrayList<>();
        ArrayList<MensajeChat> lista_no_leidos = new ArrayList<>();
        try {
            for (String key : mapaVistoXUsuario.keySet()) {
                String contenido = mapaVistoXUsuario.get(key);
                ArrayList<Message> listado = mapaMensajesXUsuario.get(key);
                if (listado != null) {
                    Message message = listado.get(listado.size() - 1);
                    MensajeChat msg = new MensajeChat();
                    msg.setId(message.getThread());
                    // When the message has no sender the recipient identifies the user; the full
                    // JID is stored either way.
                    if (message.getFrom() == null) {
                        msg.setUserId(message.getTo().toString());
                    } else {
                        msg.setUserId(message.getFrom().toString());
                    }
                    msg.setContent(message.getBody());
                    try {
                        // sentAt must be a plain number; otherwise the time is set to 0 and the
                        // error is recorded.
                        msg.setTiempo(Long.parseLong(message.getSentAt()));
                    } catch (Exception ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        msg.setTiempo(0L);
                    }
                    try {
                        if (message.getConfirmAt() != null) {
                            msg.setConfirmAt(message.getConfirmAt());
                        }
                    } catch (Exception err) {
                        FirebaseCrashlytics.getInstance().recordException(err);
                        msg.setConfirmAt("0");
                    }

                    if (contenido.equals("1")) {
                        lista_leidos.add(msg);
                    } else {
                        lista_no_leidos.add(msg);
                    }
                }
            }
        } catch (Exception err) {
            FirebaseCrashlytics.getInstance().log("Listado vacio: No loop - " + err);
            Log.e("Listado vacio: No loop - getAllActiveUser Error: " + err.toString());
        }
        if (read.equals("1")) {
            return lista_leidos;
        }
        return lista_no_leidos;
    }

    /**
     * Returns the stored list itself, not a copy. An unknown user gets a new empty list that isn't
     * stored.
     */
    public ArrayList<Message> getAllMensajesFromID(String persona) {
        ArrayList<Message> aux = mapaMensajesXUsuario.get(persona);
        if (aux == null) {
            return new ArrayList<>();
        }
        return aux;
    }

    /**
     * An empty history throws on index -1 and returns null, just like an unknown user.
     */
    public Message getLastMessageByUserId(String userId) {
        ArrayList<Message> listado = mapaMensajesXUsuario.get(userId);
        if (listado != null) {
            try {
                Message msg = listado.get(listado.size() - 1);
                return msg;
            } catch (Exception err) {

            }
        }
        return null;
    }

    /**
     * Returns the live flat list, so callers' changes affect getElementById.
     */
    public ArrayList<Message> getAll() {
        return elements;
    }

    /**
     * Linear search of the flat list that stops at the first match, or returns null. A stored
     * message with a null id throws.
     */
    public Message getElementById(String id) {
        boolean encontrado = false;
        Message element = null;
        for (int i = 0; (i < elements.size()) && !encontrado; i++) {
            if (elements.get(i).getId().equals(id)) {
                element = elements.get(i);
                encontrado = true;
            }
        }
        return element;
    }

    /**
     * Marks the user as read, which also adds it to the chat lists if it wasn't there.
     */
    public void setUsuarioVisto(String idusuario) {
        mapaVistoXUsuario.put(idusuario, "1");
    }

    /**
     * Removes the flag rather than setting "0", so the user drops out of both lists while its
     * messages stay.
     */
    public void setUsuarioNOVisto(String idusuario) {
        mapaVistoXUsuario.remove(idusuario);
    }

    /**
     * Drops the history only when the user has a read flag. The flag stays, so the user is still
     * listed but skipped for lack of history.
     */
    public void removeChat(String idpersona) {
        try {
            for (String key : mapaVistoXUsuario.keySet()) {
                if (key.equals(idpersona)) {
                    mapaMensajesXUsuario.remove(idpersona);
                    return;
                }
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Log.e("removeChat Error: " + ex.toString());
        }
    }

    /**
     * Deletes every unread ("0") user together with its history; read users are kept.
     */
    public void removeAllChatPending() {
        try {
            Iterator<Map.Entry<String, String>> iterator = mapaVistoXUsuario.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                if (entry.getValue().equals("0")) {
                    iterator.remove();
                    mapaVistoXUsuario.remove(entry.getKey());
                    mapaMensajesXUsuario.remove(entry.getKey());
                }
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Log.e("removeAllChatPending Error: " + ex.toString());
        }
    }

    /**
     * Fetches the extended profile of a message's sender. On HTTP 200 it registers the person,
     * then saves and notifies. Other codes or a JSON error mean this message is neither saved nor
     * notified.
     */
    class HTTPAsyncTask extends AsyncTask<Message, Void, ConnectionResponse> {
        private Message message;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ConnectionResponse doInBackground(Message... mensajes) {
            String remitente = getUserFrom(mensajes[0]);
            message = mensajes[0];
            // The sender id goes straight into the profile URL path, followed by a slash.
            String url = Keys.accion_get_extended_user_profile + remitente + "/";
            return Connector.call_get(url, "", MRoute.getHeader(url));
        }

        @Override
        protected void onPostExecute(ConnectionResponse resultado) {
            if (resultado.getCode() == 200) {
                try {
                    // The profile is read from items.user of the response body.
                    JSONObject jsonObject = new JSONObject(resultado.getCadena());
                    JSONObject items = jsonObject.getJSONObject("items");
                    JSONObject user_valores = items.getJSONObject("user");
                    Persona persona = PersonaManager.getInstance().procesarPersona(user_valores, true);

                    if (persona != null) {
                        PersonaChatsManager.getInstance().add(persona);
                    }


                    // Save and notify happen here only after the person is registered, as
                    // setElement does at once for known senders.
                    AppMelsavo.getInstance().saveMessage(getUserFrom(message),message);
                    notificarChat(getUserFrom(message), message);
                } catch (JSONException ex) {
                    Log.e("Error al obtener extended profile..." + ex.toString());
                }
            }
        }
    }

    /**
     * Fetches the profile for notificarChat when the person is unknown, then shows the
     * notification for the parked mActual. Any failure, including a null response, is swallowed
     * and no notification is shown.
     */
    private class PersonaTask extends AsyncTask<String, Void, ConnectionResponse> {
        @Override
        protected ConnectionResponse doInBackground(String... users) {
            try {
                HashMap<String, String> dict = new HashMap<String, String>();
                dict.put("idusuario", users[0]);
                String url = Keys.accion_get_extended_user_profile + users[0] + "/";
                return Connector.call_get("", url, MRoute.getHeader(url));
            } catch (Exception err) {
                FirebaseCrashlytics.getInstance().recordException(err);
                Log.e("Exception PersonaTask: " + err.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(ConnectionResponse resultado) {
            try {
                JSONObject respuesta = new JSONObject(resultado.getCadena());
                JSONObject items = respuesta.getJSONObject("items");
                JSONObject valores = items.getJSONObject("user");
                Persona persona = PersonaManager.getInstance().procesarPersona(valores, false);
                PersonaChatsManager.getInstance().add(persona);

                //Cargamos la imagen..
                mostrarNotificacionChat(persona, null);
            } catch (Exception err) {
            }
        }
    }
}
