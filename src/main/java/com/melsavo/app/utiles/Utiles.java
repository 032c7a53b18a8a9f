package com.melsavo.app.utiles;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;

import com.melsavo.app.NotificationActivity;
import com.melsavo.app.NotificationChatActivity;
import com.melsavo.app.PremiumActivity;
import com.melsavo.app.R;
import com.melsavo.app.basemodelos.Persona;
import com.melsavo.app.conexiones.Constant;
import com.melsavo.app.modelos.ClaveValor;
import com.melsavo.app.modelos.Notificacion;
import com.melsavo.app.modelos.ToastServiceModel;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Shared helpers: server dates, the login credential, device data, selection arrays, thumbor
 * URLs, toasts, notifications and the VIP prompt.
 */
public class Utiles {

    /** Server date-times ("when", "read", "offlineWhen"...) and the credential date, in UTC. */
    private static final String FORMATO_SERVIDOR = "yyyy-MM-dd HH:mm:ss";
    /** Server dates without time (signUpDate, renewDate, birthday). */
    private static final String FORMATO_DIA = "yyyy-MM-dd";
    private static final String THUMBOR = "https://sti.mfstat.net/";
    private static final String CANAL = "channel-01";
    private static final Random RANDOM = new Random();
    /**
     * Indexed by the ListasFragment list number (vista 0..17), so entries must stay in that order;
     * a new list goes at its own index.
     */
    private static final String[] LISTAS = {"MIS_FRIENDS", "MIS_FAVORITOS", "MIS_BLOQUEADOS",
            "SUS_FRIENDS", "SUS_FAVOURITES", "MIS_VISITAS", "SUS_VISITAS", "LES_GUSTO",
            "NOS_GUSTAMOS", "ME_GUSTAN", "TAL_VEZ_ME_GUSTAN", "HAN_CHATEADO_CONMIGO",
            "ME_HAN_ENVIADO_MENSAJE", "ME_HAN_ENVIADO_MOBI", "ME_HAN_ENVIADO_CHAT",
            "LES_HE_ENVIADO_MENSAJE", "LES_HE_ENVIADO_MOBI", "LES_HE_ENVIADO_CHAT"};

    private Utiles() {
    }

    /* ---------- fechas ---------- */

    /** Now on the server's clock (device time + AppMelsavo offset), UTC, in the given format. */
    public static String getDate(String formato) {
        // Locale.US keeps ASCII digits whatever the device language, as the server format expects.
        SimpleDateFormat sdf = new SimpleDateFormat(formato, Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The offset corrects a device clock that differs from the server's. Credentials built
        // from this date depend on it.
        return sdf.format(new Date(System.currentTimeMillis() + AppMelsavo.getInstance().getOffsetTime()));
    }

    public static String getDate() {
        return getDate(FORMATO_SERVIDOR);
    }

    /** A server date-time "yyyy-MM-dd HH:mm:ss" (UTC) in epoch ms; 0 when absent or unreadable. */
    public static long processDate(String fecha) {
        return parse(fecha, FORMATO_SERVIDOR, TimeZone.getTimeZone("UTC"));
    }

    /** A server day "yyyy-MM-dd" (any time after it is ignored) as local midnight in epoch ms. */
    public static long processDateFromInicio(String fecha) {
        // Uses the device zone so the day stays the same calendar day when shown locally.
        return parse(fecha, FORMATO_DIA, TimeZone.getDefault());
    }

    private static long parse(String fecha, String formato, TimeZone zona) {
        if (fecha == null) {
            return 0;
        }
        // A new SimpleDateFormat per call, because a shared instance is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat(formato, Locale.US);
        sdf.setTimeZone(zona);
        try {
            // parse reads only the leading part that matches the pattern, so text after the date
            // is ignored.
            return sdf.parse(fecha).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /** The server birthday "yyyy-MM-dd" in the app's "dd-MM-yyyy"; other text is kept as is. */
    public static String procesarCumple(String fecha) {
        String[] partes = split(fecha, "-");
        return partes.length == 3 ? partes[2] + "-" + partes[1] + "-" + partes[0] : fecha;
    }

    /** Relative time for lists, e.g. "5 minutes ago", "yesterday" or the date. */
    public static String getDateFormatted(long millis, Context context) {
        // Minutes are the smallest unit, so differences under a minute are not shown in seconds.
        return DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /** Date and time, e.g. the last connection. */
    public static String getDateFormatted2(long millis, Context context) {
        return DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
    }

    /** Day separator of a chat: "today", "yesterday", "3 days ago" or the date. */
    public static String getDateFormattedForChat(long millis, Context context) {
        return DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_SHOW_DATE).toString();
    }

    public static String getDateLegible(String formato, long millis) {
        // Uses the device locale, unlike the server formats above, since the result is only
        // displayed.
        return new SimpleDateFormat(formato, Locale.getDefault()).format(new Date(millis));
    }

    public static String getDateFormattedExtended(String formato, long millis) {
        return getDateLegible(formato, millis);
    }

    public static boolean isSameDay(long millis1, long millis2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(millis1);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(millis2);
        // Compared in the device's default time zone, so two moments near midnight can share a day
        // here and not in UTC.
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    /* ---------- sesión y dispositivo ---------- */

    /**
     * Encrypts {"date": getDate()} with AESUtils. arg_credentials is the cipher text, prefixed by
     * "?credential=" when asQuery (callers append "&tag=..&nonce=.."); arg_aes_auth_tag and
     * arg_aes_nonce are the tag and nonce.
     */
    public static Map<String, String> getCredential(boolean asQuery) {
        // encrypt draws a new nonce on each call, so two credentials for the same second still
        // differ.
        Map<String, String> cifrado = AESUtils.encrypt(new JSONObject(Collections.singletonMap("date", getDate())).toString());
        Map<String, String> credencial = new HashMap<>();
        // Only the cipher text gets the prefix; tag and nonce are always bare hex.
        credencial.put(Constant.ARG_CREDENTIAL, (asQuery ? "?credential=" : "") + cifrado.get(Constant.AES_CIPHER_TEXT));
        credencial.put(Constant.ARG_AES_AUTH_TAG, cifrado.get(Constant.AES_AUTH_TAG));
        credencial.put(Constant.ARG_AES_NONCE, cifrado.get(Constant.AES_NONCE));
        return credencial;
    }

    /** ANDROID_ID, or a random id kept in the app's preferences when there is none. */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID can be null or empty; only then is the stored random id used.
        if (id != null && !id.isEmpty()) {
            return id;
        }
        SharedPreferences prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        id = prefs.getString("deviceId", null);
        // Generated once and stored, so the fallback id stays the same across launches until the
        // app's data is cleared.
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("deviceId", id).apply();
        }
        return id;
    }

    /**
     * The server's id of the device language (R.array.tipo_idioma_device_id): 1 Spanish (also the
     * default), 2 English, 3 French, 4 German, 5 Italian, 6 Portuguese.
     */
    public static String getLang() {
        // getLanguage returns only the language code, so pt-BR and pt-PT both give 6.
        switch (Locale.getDefault().getLanguage()) {
            case "en": return "2";
            case "fr": return "3";
            case "de": return "4";
            case "it": return "5";
            case "pt": return "6";
            default: return "1";
        }
    }

    public static boolean verificarConexion(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network counts as offline.
        NetworkInfo red = cm != null ? cm.getActiveNetworkInfo() : null;
        return red != null && red.isConnected();
    }

    public static String getDensityName(Context context) {
        int dpi = context.getResources().getDisplayMetrics().densityDpi;
        // Tested from the highest bucket down, so a density between two buckets falls to the lower
        // one, e.g. 420 dpi gives xhdpi.
        if (dpi >= DisplayMetrics.DENSITY_XXXHIGH) return "xxxhdpi";
        if (dpi >= DisplayMetrics.DENSITY_XXHIGH) return "xxhdpi";
        if (dpi >= DisplayMetrics.DENSITY_XHIGH) return "xhdpi";
        if (dpi >= DisplayMetrics.DENSITY_HIGH) return "hdpi";
        if (dpi >= DisplayMetrics.DENSITY_MEDIUM) return "mdpi";
        return "ldpi";
    }

    public static int dpToPixel(int dp, Context context) {
        // Rounded, not truncated: 3 dp at density 2.625 is 7.875, giving 8 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** Columns of 120dp that fit the screen width, at least one. */
    public static int calculateNoOfColumns(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Example: 1080 px at density 2.625 is about 411 dp, which holds 3 columns.
        return Math.max(1, (int) (dm.widthPixels / dm.density / 120));
    }

    /* ---------- textos y selecciones ---------- */

    /** Splits on the literal separator (not a regex), e.g. split("a?b", "?") gives {"a", "b"}. */
    public static String[] split(String texto, String separador) {
        // String.split drops trailing empty parts, so "a?b?" also gives {"a", "b"}.
        return texto.split(Pattern.quote(separador));
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** Replaces each emoji tag <em class="...">:)</em> by its code, :). */
    public static String translate(String texto) {
        // The non-greedy group stops at the first </em>, and "." does not cross line breaks, so a
        // tag split over lines is left as is.
        return texto.replaceAll("<em[^>]*>(.*?)</em>", "$1");
    }

    /** The ids joined by commas, e.g. {"12", "40"} gives "12,40". */
    public static String ArraytoString(String[] ids) {
        return TextUtils.join(",", ids);
    }

    /** The id of the first selected option, or "" when none is selected. */
    public static String crearValor(boolean[] seleccionados, int[] ids) {
        // ids must be at least as long as seleccionados; the first true wins.
        for (int i = 0; i < seleccionados.length; i++) {
            if (seleccionados[i]) {
                return String.valueOf(ids[i]);
            }
        }
        return "";
    }

    /** The ids of all selected options joined by commas, e.g. "1,3"; "" when none. */
    public static String crearValorMultiple(boolean[] seleccionados, int[] ids) {
        return TextUtils.join(",", procesarArrayPerfil(ids, seleccionados));
    }

    public static String crearValorMultipleIndexing(boolean[] seleccionados, int[] ids) {
        return crearValorMultiple(seleccionados, ids);
    }

    /** The ids of the selected options as text, in option order. */
    public static LinkedList<String> procesarArrayPerfil(int[] ids, boolean[] seleccionados) {
        LinkedList<String> lista = new LinkedList<>();
        for (int i = 0; i < seleccionados.length; i++) {
            if (seleccionados[i]) {
                lista.add(String.valueOf(ids[i]));
            }
        }
        return lista;
    }

    /** Copies ids[i] of each selected option into destino, in order; destino needs one slot per selection. */
    public static int[] crearArrays(boolean[] seleccionados, int[] destino, int[] ids) {
        // destino needs at least as many slots as there are selections, or
        // ArrayIndexOutOfBoundsException is thrown. Any extra slots keep their old values.
        int j = 0;
        for (int i = 0; i < seleccionados.length; i++) {
            if (seleccionados[i]) {
                destino[j++] = ids[i];
            }
        }
        return destino;
    }

    /** As crearArrays for texts: with nothing selected destino is left untouched. */
    public static void crearArraysString(boolean[] seleccionados, String[] destino, String[] valores) {
        int j = 0;
        for (int i = 0; i < seleccionados.length; i++) {
            if (seleccionados[i]) {
                destino[j++] = valores[i];
            }
        }
    }

    /** {0: "a0", 1: "a1", ...}, the form MRoute sends as repeated "x[]" fields. */
    public static HashMap<Integer, String> createEstructura(int[] valores) {
        HashMap<Integer, String> estructura = new HashMap<>();
        for (int i = 0; i < valores.length; i++) {
            estructura.put(i, String.valueOf(valores[i]));
        }
        return estructura;
    }

    public static HashMap<Integer, String> createEstructuraString(String[] valores) {
        HashMap<Integer, String> estructura = new HashMap<>();
        for (int i = 0; i < valores.length; i++) {
            estructura.put(i, valores[i]);
        }
        return estructura;
    }

    public static ArrayList<ClaveValor> orderArrayList(ArrayList<ClaveValor> lista) {
        // Sorts in place by ascending id and returns the same list, so the caller's list changes
        // too.
        Collections.sort(lista, (a, b) -> Integer.compare(a.getId(), b.getId()));
        return lista;
    }

    /** Analytics name of a list of ListasFragment (0..17). */
    public static String getTipoListas(int vista) {
        // An unknown number is reported as itself rather than failing.
        return vista >= 0 && vista < LISTAS.length ? LISTAS[vista] : String.valueOf(vista);
    }

    /** Analytics name of a list type of ListadoFragment. */
    public static String getTipoListado(int tipo) {
        switch (tipo) {
            case 1: return "ONLINE";
            case 2: return "HABITUALES";
            case 3: return "NUEVOS";
            case 5: return "DESTACADOS";
            case 11: return "TE_RECOMENDAMOS";
            case 13: return "BUSQUEDAS";
            case 15: return "VIPS";
            default: return String.valueOf(tipo);
        }
    }

    /** Uniform in [0, 100), compared with the server's adRate percentage. */
    public static float getRandom() {
        // nextFloat is in [0, 1). For example, with an adRate of 30, getRandom() < 30 holds about
        // 30% of the time.
        return RANDOM.nextFloat() * 100;
    }

    /** Uniform in [min, max). */
    public static int getRandomBetween(int max, int min) {
        // Note the order (max, min): getRandomBetween(10, 5) gives 5 to 9. max must be greater
        // than min, or nextInt throws.
        return min + RANDOM.nextInt(max - min);
    }

    public static void copyFile(File origen, File destino) throws IOException {
        // Both streams close on every path; destino is truncated and overwritten.
        try (InputStream in = new FileInputStream(origen); OutputStream out = new FileOutputStream(destino)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }

    /* ---------- imágenes (thumbor) ---------- */

    /** The path of an image URL without scheme and host: "https://h/photo/a.jpg" gives "photo/a.jpg". */
    public static String getRelativoExtendedProfile2(String url) {
        // Text without a scheme is returned unchanged; a bare host with no path gives "".
        int esquema = url.indexOf("://");
        if (esquema == -1) {
            return url;
        }
        int barra = url.indexOf('/', esquema + 3);
        return barra == -1 ? "" : url.substring(barra + 1);
    }

    /** Thumbor meta request of the image; its reply is {"thumbor":{"source":{url,width,height}}}. */
    public static String getMetaFromImagen(String url, int width, int height) {
        return THUMBOR + "unsafe/meta/" + width + "x" + height + "/" + getRelativoExtendedProfile2(url);
    }

    /** Thumbor URL of the image resized to width x height (0 keeps the proportion); the original without a size. */
    public static String generaFromCleanImagen(String limpia, String relativo, int width, int height) {
        // With only one side positive, the other is 0, which keeps the proportion. With both at 0
        // or below, no resizing is done.
        if (width <= 0 && height <= 0) {
            return limpia;
        }
        return THUMBOR + "unsafe/" + width + "x" + height + "/" + relativo;
    }

    /* ---------- créditos y VIP ---------- */

    /** Stores "credits" of the reply body (Mresponse result text) in the user. */
    public static void checkCreditos(String resultado) {
        actualizarCreditos(resultado, false);
    }

    /** Stores "items.credits" of the reply body (Mresponse result text) in the user. */
    public static void checkCreditosFromItem(String resultado) {
        actualizarCreditos(resultado, true);
    }

    private static void actualizarCreditos(String resultado, boolean enItems) {
        try {
            // The reply's "result" is itself JSON text, so it is parsed a second time.
            JSONObject cuerpo = new JSONObject(new JSONObject(resultado).getString("result"));
            if (enItems) {
                cuerpo = cuerpo.getJSONObject("items");
            }
            // A missing or non-numeric credits field throws JSONException, logged below, and the
            // user's credits stay unchanged.
            AppMelsavo.getInstance().getUsuario().setCredits(cuerpo.getInt("credits"));
        } catch (JSONException e) {
            Log.e("checkCreditos: " + e);
        }
    }

    /** The VIP advantages, one title and description each. */
    public static CharSequence CrearDialogInformativoVIP(Context context) {
        int[] ventajas = {R.string.eslogan_vip_1, R.string.eslogan_vip_1_1, R.string.eslogan_vip_2, R.string.eslogan_vip_2_1,
                R.string.eslogan_vip_3, R.string.eslogan_vip_3_1, R.string.eslogan_vip_4, R.string.eslogan_vip_4_1,
                R.string.eslogan_vip_5, R.string.eslogan_vip_5_1, R.string.eslogan_vip_9, R.string.eslogan_vip_9_1,
                R.string.eslogan_vip_10, R.string.eslogan_vip_10_1, R.string.eslogan_vip_11, R.string.eslogan_vip_11_1,
                R.string.eslogan_vip_12, R.string.eslogan_vip_12_1, R.string.eslogan_vip_13, R.string.eslogan_vip_13_1};
        StringBuilder html = new StringBuilder();
        // Entries are read in pairs, title then description, so the array must keep an even
        // length.
        for (int i = 0; i < ventajas.length; i += 2) {
            html.append("<b>").append(context.getString(ventajas[i])).append("</b><br/>")
                    .append(context.getString(ventajas[i + 1])).append("<br/><br/>");
        }
        return Html.fromHtml(html.toString());
    }

    /**
     * Explains a VIP feature; its button opens PremiumActivity (tipo VIP, opt = opcion, the
     * texts as titulo_accion/desc_accion) for requestCode from the fragment, else from the
     * activity, else as a plain start.
     */
    public static void showDialogPrevScreenPremium(final Context context, final String titulo, final String descripcion,
                                                   final int opcion, final Fragment fragment, final Activity activity,
                                                   final int requestCode) {
        // With no context there is nothing to show the dialog in, so it returns without showing
        // one.
        if (context == null) {
            return;
        }
        final Dialog dialog = new Dialog(context, R.style.Theme_blanco);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_creditos_informativo);
        dialog.setCancelable(true);
        ((TextView) dialog.findViewById(R.id.titulo)).setText(titulo);
        ((TextView) dialog.findViewById(R.id.texto)).setText(Html.fromHtml(descripcion));
        dialog.findViewById(R.id.condiciones).setVisibility(View.GONE);
        Button aceptar = dialog.findViewById(R.id.aceptar);
        aceptar.setText(R.string.hazteusuariovip);
        aceptar.setTextColor(Color.WHITE);
        aceptar.setBackgroundColor(0xff3da8f3);
        aceptar.setOnClickListener(v -> {
            dialog.dismiss();
            // When offline, the no-connection screen opens instead of the purchase screen.
            if (AppMelsavo.getInstance().getSinConexion()) {
                AppMelsavo.getInstance().launchSinConn(context);
                return;
            }
            Intent intent = new Intent(context, PremiumActivity.class);
            intent.putExtra("tipo", "VIP");
            intent.putExtra("titulo", context.getString(R.string.usuarios_vip));
            intent.putExtra("opt", opcion);
            intent.putExtra("titulo_accion", titulo);
            intent.putExtra("desc_accion", descripcion);
            // Launching from the fragment sends the result to the fragment's onActivityResult, not
            // only the activity's.
            if (fragment != null) {
                fragment.startActivityForResult(intent, requestCode);
            } else if (activity != null) {
                activity.startActivityForResult(intent, requestCode);
            } else {
                context.startActivity(intent);
            }
        });
        dialog.show();
    }

    /* ---------- avisos ---------- */

    /** A toast from layout custom_toast: red for errors, blue otherwise. */
    public static void showInformativeMessage(String mensaje, ToastServiceModel model) {
        // With attachToRoot false, the root only supplies layout params, which is why it may be
        // null.
        View vista = model.getInflater().inflate(R.layout.custom_toast, model.getViewGroup(), false);
        vista.setBackgroundColor(model.isErrorMessage() ? 0xffed3b3b : 0xff3da8f3);
        ((TextView) vista.findViewById(R.id.toast_text)).setText(mensaje);
        Toast toast = new Toast(model.getContext());
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(vista);
        toast.show();
    }

    /** An alert push: title and message; a tap opens NotificationActivity with typeForPush. */
    public static void mostrarNotificacionSimple(Context context, Bitmap icono, String titulo, String mensaje, String typeForPush) {
        // A new id per call, so simple pushes do not replace one another.
        notificar(context, (int) System.currentTimeMillis(), icono, titulo, mensaje, typeForPush, null);
    }

    /**
     * A push about a person: their name and the server's text (tip); typeForPush is the subtype. A
     * chat push opens through NotificationChatActivity, with the person's id.
     */
    public static void mostrarNotificacion(Context context, Bitmap icono, Persona persona, String tip, String subtype) {
        // The id comes from the person id, so a newer push about the same person replaces the one
        // shown.
        notificar(context, persona.getId().hashCode(), icono, persona.getNombre(), tip, subtype, persona.getId());
    }

    /** Stores the notification in the local table and shows it on channel-01. */
    private static void notificar(Context context, int id, Bitmap icono, String titulo, String texto, String typeForPush, String idPersona) {
        Notificacion notificacion = new Notificacion();
        notificacion.setTitulo(titulo);
        notificacion.setMensaje(texto);
        notificacion.setSubtipo(typeForPush);
        notificacion.setCantidad(1);
        // Every push is stored with cantidad 1 before it is shown.
        AppMelsavo.getInstance().getDataBaseHelper().createNotif(notificacion);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android 8. Creating an existing one again leaves it
            // unchanged, so this runs on every push.
            nm.createNotificationChannel(new NotificationChannel(CANAL, "Channel Name", NotificationManager.IMPORTANCE_HIGH));
        }
        // Only the exact subtype "chat" opens the chat screen.
        Intent intent = new Intent(context, "chat".equals(typeForPush) ? NotificationChatActivity.class : NotificationActivity.class);
        intent.putExtra("typeForPush", typeForPush);
        intent.putExtra("id_persona", idPersona);
        // The request code is the notification id, so each id gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes its extras, and FLAG_IMMUTABLE is required from Android
        // 12.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CANAL)
                .setSmallIcon(R.drawable.menu_10)
                .setContentTitle(titulo)
                .setContentText(Html.fromHtml(texto))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        if (icono != null) {
            builder.setLargeIcon(icono);
        }
        if (AppMelsavo.getInstance().getSound()) {
            // From Android 8 the channel decides the sound, so this setting affects only older
            // versions.
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        nm.notify(id, builder.build());
    }
}
