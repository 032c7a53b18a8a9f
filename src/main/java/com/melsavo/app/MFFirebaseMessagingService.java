/*
 * Turns Firebase Cloud Messaging data payloads into system notifications. onMessageReceived copies
 * the data map into a JSONObject and hands its title, body and icon to showNotification, which
 * parses body as JSON again and branches on item.type. "alert" and "alertAction" go straight to
 * Utiles.mostrarNotificacionSimple. Any other type picks an icon URL, has sendNotification load it
 * with Glide, and lets enviarNotificacion build a Persona from the body's user object. The last
 * icon URL and new registration tokens are kept in the AppMelsavo singleton.
 */
package com.melsavo.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.melsavo.app.basemodelos.Persona;
import com.melsavo.app.gestores.PersonaManager;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import java.util.Map;

import org.json.JSONObject;

public class MFFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MFFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        if(remoteMessage==null)return;

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            // All three keys are read with getString, so a payload missing title, body or icon
            // throws and the message is dropped with nothing shown or logged.
            try {
                Map<String, String> data = remoteMessage.getData();
                JSONObject mensaje = new JSONObject(data);
                Log.d(TAG, "From: " + mensaje.toString());

                String title = mensaje.getString("title");
                String message = mensaje.getString("body");
                String ruta_imagen = mensaje.getString("icon");
                showNotification(title,message,ruta_imagen);
            } catch (Exception e) {
            }
        }

    }

    public void showNotification(String title, String message, String ruta_imagen) {
        try {
            String typeForPush = "";
            // The body must itself be JSON with an "item" object holding type, plus title and
            // message for the alert branches; a missing key lands in the catch and is recorded to
            // Crashlytics.
            JSONObject json_mensaje = new JSONObject(message);
            json_mensaje = json_mensaje.getJSONObject("item");
            String type = json_mensaje.getString("type");

            if(type.equals("alert")) {
                // The push type joins the item's title and message after an "alert" prefix with
                // '#', so title "Hola" and message "Ven" give "alert#Hola#Ven"; alertAction passes
                // an empty type.
                typeForPush = "alert#"+json_mensaje.getString("title")+"#"+json_mensaje.getString("message");
                Utiles.mostrarNotificacionSimple(this,null, json_mensaje.getString("title"), json_mensaje.getString("message"),typeForPush);
            } else if(type.equals("alertAction")) {
                typeForPush = "";
                Utiles.mostrarNotificacionSimple(this,null, json_mensaje.getString("title"), json_mensaje.getString("message"),typeForPush);
            } else {

                // Icon reuse starts only when more than one notification is stored: a URL
                // containing "sinfoto" is swapped for the URL remembered from an earlier push, and
                // any other URL becomes the remembered one; with zero or one stored, the URL is
                // used as sent.
                if(AppMelsavo.getInstance().getDataBaseHelper().getAllNotifs().size()>1) {

                    if(ruta_imagen.indexOf("sinfoto")!=-1) {
                        ruta_imagen = AppMelsavo.getInstance().getUrlImagenLastPush();
                    } else {
                        AppMelsavo.getInstance().setUrlImagenLastPush(ruta_imagen);
                    }
                }
                sendNotification(ruta_imagen,title,message);

            }
        } catch(Exception e) {

            FirebaseCrashlytics.getInstance().recordException(e);
            Log.i("FcmIntentService", "Error: "+e.toString());
        }

    }

    private void sendNotification(String ruta,String title, String message) {

        try {
            // submit().get() blocks this thread until Glide decodes the image or fails; a failed
            // or null load still posts the notification without the downloaded icon.
            Bitmap bitmap = Glide.with(AppMelsavo.getInstance().getApplicationContext()).asBitmap().load(ruta).submit().get();

            if(bitmap!=null) {
                enviarNotificacion( bitmap,title,message);
            } else {
                enviarNotificacion( null,title,message);
            }
        }catch(Exception e) {
            enviarNotificacion( null,title,message);
        }
    }

    public void enviarNotificacion(Bitmap largeIcon, String title, String msg_) {

        try{
            // Parses the same body as showNotification; item.tip, item.type, item.subtype and the
            // top-level user object are all required, and any missing one skips the notification.
            JSONObject json_mensaje = new JSONObject(msg_);
            JSONObject item_mensaje = json_mensaje.getJSONObject("item");

            String tip = item_mensaje.getString("tip");
            item_mensaje.getString("type");
            String subtype = item_mensaje.getString("subtype");

            if(largeIcon==null) {
                largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
            }

            JSONObject json_persona = new JSONObject(msg_).getJSONObject("user");

            // The notification appears only when procesarPersona returns a Persona for the user
            // object.
            Persona persona = PersonaManager.getInstance().procesarPersona(json_persona,false);

            if(persona!=null) {
                Utiles.mostrarNotificacion(this, largeIcon, persona, tip,subtype);
            }
        }catch(Exception e){

            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("GcmIntentService", "Error al procesar el json en GCM: " + e.toString());
        }

    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "Refreshed token: " + token);
        AppMelsavo.getInstance().storeRegistrationId(this, token);
    }

}
