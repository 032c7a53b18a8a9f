/*
 * Static request builders for the app's server calls. Each call_ or call method does the same
 * steps: it takes values from the caller's map or arguments, builds an action path, builds a list
 * of NameValuePair fields, signs a header with getHeader when the call needs one, then creates a
 * new MTarea and calls execute. The only shared state is the Sesion held by the AppMelsavo
 * singleton, which getHeader reads again for every request, so a call made before login goes out
 * with blank credential and signature fields. The paging helpers add a page or offset query with a
 * fixed page size of 50. Every builder catches any exception, records it with FirebaseCrashlytics
 * and logs it, so a bad input means no request is sent and the caller is not told.
 */
package com.melsavo.app.gestores;

import android.content.Context;
import android.os.Build;

import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melsavo.app.conexiones.MTarea;
import com.melsavo.app.modelos.Sesion;
import com.melsavo.app.utiles.AESUtils;
import com.melsavo.app.utiles.BasicNameValuePair;
import com.melsavo.app.utiles.HMAC;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.utiles.Log;
import com.melsavo.app.utiles.NameValuePair;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Has only static members and no fields, so all state comes from arguments or from the AppMelsavo
 * singleton at call time.
 */
public class MRoute {

    /**
     * The private constructor stops anyone creating an instance; callers use the static methods
     * directly.
     */
    private MRoute() {

    }

    /**
     * Returns one comma-separated string with the fields Credential, Date, Signature, Lang,
     * Version and Sdk, in that order. The action given here must be the same path the request is
     * sent to, minus any query the caller adds later. Callers such as callQuickSearch and
     * callGetOldChats therefore call this before they append "?page=" or "?items=", so the query
     * is not part of the signed string. Moving the query earlier would change what gets signed.
     */
    public static String getHeader(String arg_str_action) {

        String accessToken = "";
        String signature = "";
        // The date is read once and used both in the signed string and in the Date field, so the
        // two always match; a second call to Utiles.getDate could return a later time.
        String d_date = Utiles.getDate();
        StringBuilder cadena = new StringBuilder();

        // The slash after "method=" is added here, so an action that already starts with a slash
        // would be signed with two of them.
        cadena.append("method=/").append(arg_str_action).append("&").append("date=").append(d_date);

        Sesion sesion = AppMelsavo.getInstance().getSesion();
        // With no session, accessToken and signature keep their empty starting values and the
        // header still goes out, as "Credential=,Date=...,Signature=,..." with Lang, Version and
        // Sdk filled in.
        if (sesion != null) {
            accessToken = AppMelsavo.getInstance().getSesion().getAccessToken();
            // Signs "method=/<action>&date=<date>" with the session secret
            signature = HMAC.hmacDigest(cadena.toString(),

                    AppMelsavo.getInstance().getSesion().getSecretToken(),
                    "HmacSHA256");
        }

        // A new builder replaces the signed text, so only its HMAC digest leaves this method and
        // the plain "method=...&date=..." string is dropped.
        cadena = new StringBuilder();
        cadena.append("Credential=" + accessToken);
        cadena.append(",Date=" + d_date);
        cadena.append(",Signature=" + signature);
        cadena.append(",Lang=" + Utiles.getLang());
        // The version comes from the application context held by the singleton, not from any
        // context a caller passes, so this field is the same whichever screen makes the call.
        cadena.append(",Version=" + AppMelsavo.getInstance().getAppVersion(AppMelsavo.getInstance().getApplicationContext()));
        // Build.VERSION.SDK_INT is the device's Android API level, written as a plain integer.
        cadena.append(",Sdk=" + Build.VERSION.SDK_INT);
        return cadena.toString();
    }

    /**
     * Returns an action path, not a header. If page is zero or more, it appends a page query with
     * a fixed page size of 50. For example, ("x/", 2) gives "x/?page=2&items=50". Any negative
     * page returns the action unchanged. For every input it returns the same string as
     * getUnsafeHeader.
     */
    public static String getUnsafeHeaderExtra(String arg_str_action, int page) {

        String accion = arg_str_action;
        // The test is page > -1, so page 0 still gets a query and only negative values leave the
        // action bare.
        if (page > -1)
            accion = arg_str_action + "?page=" + page + "&items=50";

        return accion;
    }

    /**
     * Works like getUnsafeHeaderExtra, but for offset-based lists. For example, ("x/", 100) gives
     * "x/?offset=100&items=50". An offset of 0 gives "x/?offset=0&items=50". A negative offset
     * returns the action unchanged.
     */
    public static String getUnsafeHeaderOffset(String arg_str_action, int offset) {

        String accion = arg_str_action;
        if (offset > -1)
            accion = arg_str_action + "?offset=" + offset + "&items=50";

        return accion;
    }

    /**
     * Page query helper used by most list calls. ("x/", 0) gives "x/?page=0&items=50", and -1
     * gives "x/". The header for these calls is signed over the bare action before this suffix is
     * added.
     */
    public static String getUnsafeHeader(String arg_str_action, int page) {

        String accion = arg_str_action;
        if (page > -1)
            accion = arg_str_action + "?page=" + page + "&items=50";

        return accion;
    }

    /**
     * Sends the registration form. asAction picks one of two shapes. When it equals
     * Keys.accion_register_new, the request has no header and carries deviceId, credential, nonce
     * and tag taken from aoExtra. For any other action, no device fields are added and the request
     * is signed with the current session. The map must hold nombre, email, fecha_y, fecha_m,
     * fecha_d, sexo, city, province, country and lang. Any missing key throws a
     * NullPointerException on toString, which the catch block records, and then nothing is sent.
     */
    public static void call_register(Context apContext, Map<String, Object> aoExtra, String asAction) {

        try {
            // Stays empty on the Keys.accion_register_new path, so that request goes out with no
            // signed header.
            String lStrHeader = "";

            // The map size is only a starting capacity for the list; the list grows as needed, so
            // it does not limit how many fields are added.
            List<NameValuePair> loParams = new ArrayList<NameValuePair>(aoExtra.size());
            // The caller's Spanish map keys are renamed to the request field names here: nombre
            // becomes alias, fecha_y, fecha_m and fecha_d become year, month and day, and sexo
            // becomes gender.
            loParams.add(new BasicNameValuePair("alias", aoExtra.get("nombre").toString()));
            loParams.add(new BasicNameValuePair("email", aoExtra.get("email").toString()));
            loParams.add(new BasicNameValuePair("year", aoExtra.get("fecha_y").toString()));
            loParams.add(new BasicNameValuePair("month", aoExtra.get("fecha_m").toString()));
            loParams.add(new BasicNameValuePair("day", aoExtra.get("fecha_d").toString()));
            loParams.add(new BasicNameValuePair("gender", aoExtra.get("sexo").toString()));

            // The map keys city, province and country become cityId, provinceId and countryId. All
            // three are required on both paths.
            loParams.add(new BasicNameValuePair("cityId", aoExtra.get("city").toString()));
            loParams.add(new BasicNameValuePair("provinceId", aoExtra.get("province").toString()));
            loParams.add(new BasicNameValuePair("countryId", aoExtra.get("country").toString()));

            // equals is called on asAction, so a null action throws before any request is built
            // and ends in the catch block.
            if (asAction.equals(Keys.accion_register_new)) {
                loParams.add(new BasicNameValuePair("deviceId", aoExtra.get("deviceId").toString()));
                // These four values are read only on this path, so callers using the other action
                // do not need to put them in the map.
                loParams.add(new BasicNameValuePair("credential", aoExtra.get("credential").toString()));
                loParams.add(new BasicNameValuePair("nonce", aoExtra.get("nonce").toString()));
                loParams.add(new BasicNameValuePair("tag", aoExtra.get("tag").toString()));
            } else {
                // Signed over asAction itself, so the signed string and the request path are the
                // same value.
                lStrHeader = MRoute.getHeader(asAction);
            }

            // lang and version come last in both shapes, after the location fields and any device
            // fields.
            loParams.add(new BasicNameValuePair("lang", aoExtra.get("lang").toString()));
            loParams.add(new BasicNameValuePair("version", String.valueOf(AppMelsavo.getInstance().getAppVersion(apContext))));
            // The same Keys.REGISTER constant is passed for both actions, so the constant alone
            // does not tell the two shapes apart.
            MTarea oTarea = new MTarea(apContext, asAction, Keys.REGISTER, lStrHeader, Keys.POST, loParams);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_register E:" + e.toString());
        }
    }

    /**
     * Resends a mail using only the email value from aoData. The header is an empty string, so no
     * session is needed. A missing email key throws a NullPointerException, which is caught, and
     * then nothing is sent.
     */
    public static void call_volver_enviar_mail(Context apContext, Map<String, Object> aoData) {

        try {


            List<NameValuePair> loParams = new ArrayList<NameValuePair>(1);
            loParams.add(new BasicNameValuePair("email", aoData.get("email").toString()));
            // Keys.accion_mail_alta_reenviar is both the action and the only path; the fourth
            // argument is the empty header.
            MTarea oTarea = new MTarea(apContext, Keys.accion_mail_alta_reenviar, Keys.EMAIL_ALTA, "", Keys.POST, loParams);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            Log.e("call_volver_enviar_mail E:" + e.toString());
        }
    }

    /**
     * Posts the search preferences to the profile action. aoExtra must hold a "to" map and the
     * values seek, where and confirmation. cityId, provinceId and countryId are sent only when
     * their keys exist. The header is signed over Keys.accion_myprofile, the same action
     * call_profile reads with GET.
     */
    public static void call_update_register(Context apContext, Map<String, Object> aoExtra) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_myprofile);

            // The cast is unchecked. The value must be a HashMap whose values are Strings; another
            // map type fails at the cast, and non-String values fail when they are read in the
            // loop.
            HashMap<Integer, String> lArrTo = (HashMap<Integer, String>) aoExtra.get("to");
            List<NameValuePair> loParams = new ArrayList<NameValuePair>(aoExtra.size() + lArrTo.size());
            // Keys are read as 0 to size-1, so the map must use those keys and no others. For
            // example, with keys {0, 2} the size is 2: index 1 gives a null value and key 2 is
            // never sent. Each value becomes a repeated "to[]" field.
            for (int i = 0; i < lArrTo.size(); i++) {
                loParams.add(new BasicNameValuePair("to[]", lArrTo.get(i)));
            }

            loParams.add(new BasicNameValuePair("seek", aoExtra.get("seek").toString()));
            loParams.add(new BasicNameValuePair("where", aoExtra.get("where").toString()));
            loParams.add(new BasicNameValuePair("confirmation", aoExtra.get("confirmation").toString()));

            // Only whether the key exists is tested. A key that is present with a null value still
            // reaches toString and throws, which aborts the whole request.
            if (aoExtra.containsKey("cityId")) loParams.add(new BasicNameValuePair("cityId", aoExtra.get("cityId").toString()));
            if (aoExtra.containsKey("provinceId")) loParams.add(new BasicNameValuePair("provinceId", aoExtra.get("provinceId").toString()));
            if (aoExtra.containsKey("countryId")) loParams.add(new BasicNameValuePair("countryId", aoExtra.get("countryId").toString()));

            MTarea oTarea = new MTarea(apContext, Keys.accion_myprofile, Keys.MYPROFILE, lStrHeader, Keys.POST, loParams);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_update E:" + e.toString());
        }
    }

    /**
     * Posts personal data to the same profile action as call_update_register. It sends the "to[]"
     * entries and then eight required values: seek, where, gender, birthday, minAge, maxAge,
     * onlyMyLang and lang. The location IDs are handled differently from call_update_register:
     * here all three keys must be present, and an empty value leaves the field out.
     */
    public static void call_update_personal_data(Context apContext, Map<String, Object> aoExtra) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_myprofile);

            HashMap<Integer, String> lArrTo = (HashMap<Integer, String>) aoExtra.get("to");
            List<NameValuePair> loParams = new ArrayList<NameValuePair>(aoExtra.size() + lArrTo.size());
            // The same precondition applies as in call_update_register: the "to" map must be keyed
            // 0 to size-1, or gaps are sent as null and higher keys are skipped.
            for (int i = 0; i < lArrTo.size(); i++) {
                loParams.add(new BasicNameValuePair("to[]", lArrTo.get(i)));
            }
            loParams.add(new BasicNameValuePair("seek", aoExtra.get("seek").toString()));
            loParams.add(new BasicNameValuePair("where", aoExtra.get("where").toString()));
            loParams.add(new BasicNameValuePair("gender", aoExtra.get("gender").toString()));
            loParams.add(new BasicNameValuePair("birthday", aoExtra.get("birthday").toString()));
            loParams.add(new BasicNameValuePair("minAge", aoExtra.get("minAge").toString()));
            loParams.add(new BasicNameValuePair("maxAge", aoExtra.get("maxAge").toString()));
            loParams.add(new BasicNameValuePair("onlyMyLang", aoExtra.get("onlyMyLang").toString()));
            loParams.add(new BasicNameValuePair("lang", aoExtra.get("lang").toString()));
            // The key must exist, because get returns null for a missing key and toString then
            // throws. A value of "" is simply not sent, so the server never receives an empty
            // cityId.
            if (!aoExtra.get("cityId").toString().isEmpty())   loParams.add(new BasicNameValuePair("cityId", aoExtra.get("cityId").toString()));
            if (!aoExtra.get("provinceId").toString().isEmpty())   loParams.add(new BasicNameValuePair("provinceId", aoExtra.get("provinceId").toString()));
            if (!aoExtra.get("countryId").toString().isEmpty())   loParams.add(new BasicNameValuePair("countryId", aoExtra.get("countryId").toString()));
            MTarea oTarea = new MTarea(apContext, Keys.accion_myprofile, Keys.MYPROFILE, lStrHeader, Keys.POST, loParams);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_update_personal_data E:" + e.toString());
        }
    }

    /**
     * Changes the password without sending it in plain form. The whole JSONObject is serialized
     * with toString, encrypted by AESUtils, and the three parts of the result are sent as
     * credential, tag and nonce. The header is signed over the bare change-password action.
     */
    public static void call_change_password(Fragment apFragment, Context apContext, JSONObject aoData) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_change_password);

            List<NameValuePair> loParams = new ArrayList<NameValuePair>(3);
            // A raw Map is returned, so each part is cast to String when read. A missing entry
            // becomes a null field value rather than an exception.
            Map mapEncripted = AESUtils.encrypt(aoData.toString());
            loParams.add(new BasicNameValuePair("credential", (String) mapEncripted.get("CIPHER_TEXT")));
            loParams.add(new BasicNameValuePair("tag", (String) mapEncripted.get("AUTH_TAG")));
            loParams.add(new BasicNameValuePair("nonce", (String) mapEncripted.get("NONCE")));
            // The cipher text is also appended to the action as a "credential" query. This happens
            // after getHeader, so the query is not part of the signed string. This overload takes
            // the fragment as its first argument.
            MTarea oTarea = new MTarea(apFragment, apContext, Keys.accion_change_password + "?credential=" + (String) mapEncripted.get("CIPHER_TEXT"), Keys.CHANGE_PASSWORD, lStrHeader, Keys.POST, loParams);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_change_password E:" + e.toString());
        }
    }

    /**
     * Sends the new email as the only field, signed over Keys.accion_cambiar_mail. The fragment
     * goes to the MTarea constructor that takes one.
     */
    public static void call_change_email(Fragment apFragment, Context apContext, Map<String, Object> aoData) {

        try {
            List<NameValuePair> loParams = new ArrayList<NameValuePair>(1);
            loParams.add(new BasicNameValuePair("email", aoData.get("email").toString()));
            String lStrHeader = MRoute.getHeader(Keys.accion_cambiar_mail);
            MTarea oTarea = new MTarea(apFragment, apContext, Keys.accion_cambiar_mail, Keys.CAMBIAR_MAIL, lStrHeader, Keys.POST, loParams);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_change_email E:" + e.toString());
        }
    }

    /**
     * Registers a push token. It sends token and deviceId from aoData plus the app version, signed
     * with the session. A missing token or deviceId key throws on toString, and then nothing is
     * sent.
     */
    public static void call_set_push(Context apContext, Map<String, Object> aoData) {

        try {
            List<NameValuePair> loParams = new ArrayList<NameValuePair>(3);
            loParams.add(new BasicNameValuePair("token", aoData.get("token").toString()));
            loParams.add(new BasicNameValuePair("deviceId", aoData.get("deviceId").toString()));
            loParams.add(new BasicNameValuePair("version", String.valueOf(AppMelsavo.getInstance().getAppVersion(apContext))));
            String lStrHeader = MRoute.getHeader(Keys.accion_set_push);
            MTarea oTarea = new MTarea(apContext, Keys.accion_set_push, Keys.SET_PUSH, lStrHeader, Keys.POST, loParams);
            // The loader is turned off before execute, so this call runs with no visible progress
            // indicator.
            oTarea.showLoader(false);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_set_push E:" + e.toString());
        }
    }

    /**
     * Password recovery; it needs no session. recoverBy is sent as useraliasormail. The three
     * encrypted parts come from aoCredentials, and the current date is formatted with an explicit
     * pattern. The header is empty.
     */
    public static void call_recuperarPass(Context apContext, Map<String, String> aoCredentials, String recoverBy) {

        try {

            List<NameValuePair> loParams = new ArrayList<NameValuePair>(5);
            loParams.add(new BasicNameValuePair("useraliasormail", recoverBy));
            // Map<String, String>.get is passed straight through with no toString, so a missing
            // key sends a null value instead of aborting the request.
            loParams.add(new BasicNameValuePair("credential", aoCredentials.get("arg_credentials")));
            loParams.add(new BasicNameValuePair("tag", aoCredentials.get("arg_aes_auth_tag")));
            loParams.add(new BasicNameValuePair("nonce", aoCredentials.get("arg_aes_nonce")));
            // This overload of Utiles.getDate takes the pattern "yyyy-MM-dd HH:mm:ss", unlike the
            // no-argument form getHeader uses.
            loParams.add(new BasicNameValuePair("date", Utiles.getDate("yyyy-MM-dd HH:mm:ss")));
            MTarea oTarea = new MTarea(apContext, Keys.accion_recuperar_pass, Keys.RECUPERARPASS, "", Keys.POST, loParams);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_recuperarPass E:" + e.toString());
        }
    }

    /**
     * Turns the invisible state on by sending an empty POST to Keys.accion_invisible.
     * call_unset_visibilidad uses the same action and header but DELETE.
     */
    public static void call_set_visibilidad(Context apContext) {

        try {
            List<NameValuePair> loParams = new ArrayList<NameValuePair>();
            String lStrHeader = MRoute.getHeader(Keys.accion_invisible);
            MTarea oTarea = new MTarea(apContext, Keys.accion_invisible, Keys.SET_INVISIBLE, lStrHeader, Keys.POST, loParams);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_invisible E:" + e.toString());
        }
    }

    /**
     * Turns the invisible state off. It sends DELETE with no fields to the same action that
     * call_set_visibilidad sends POST to. The two requests differ only in the method and the Keys
     * constant.
     */
    public static void call_unset_visibilidad(Context apContext) {

        try {
            List<NameValuePair> loParams = new ArrayList<NameValuePair>();
            String lStrHeader = MRoute.getHeader(Keys.accion_invisible);
            MTarea oTarea = new MTarea(apContext, Keys.accion_invisible, Keys.UNSET_INVISIBLE, lStrHeader, Keys.DELETE, loParams);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_unset_visibilidad E:" + e.toString());
        }
    }

    /**
     * Sends DELETE to the VIP renewal action. call_renovar_vip sends POST to the same action.
     */
    public static void call_cancel_vip(Fragment apFragment, Context apContext) {

        try {
            List<NameValuePair> loParams = new ArrayList<NameValuePair>();
            String lStrHeader = MRoute.getHeader(Keys.accion_premium_renewvip);
            MTarea oTarea = new MTarea(apContext, Keys.accion_premium_renewvip, Keys.CANCEL_VIP, lStrHeader, Keys.DELETE, loParams);
            // Attached only when a fragment is given, so this method can also be called with a
            // null fragment.
            if (apFragment != null) oTarea.setFragment(apFragment);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_cancel_vip E:" + e.toString());
        }
    }

    /**
     * Sends POST with no fields to the VIP renewal action, the same action call_cancel_vip sends
     * DELETE to. A null fragment is skipped, just as in the cancel call.
     */
    public static void call_renovar_vip(Fragment apFragment, Context apContext) {

        try {
            List<NameValuePair> loParams = new ArrayList<NameValuePair>();
            String lStrHeader = MRoute.getHeader(Keys.accion_premium_renewvip);
            MTarea oTarea = new MTarea(apContext, Keys.accion_premium_renewvip, Keys.RENOVAR_VIP, lStrHeader, Keys.POST, loParams);
            if (apFragment != null) oTarea.setFragment(apFragment);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_renovar_vip E:" + e.toString());
        }
    }

    /**
     * Sends an empty POST signed over Keys.accion_set_my_first, passing the fragment through the
     * MTarea constructor that takes one.
     */
    public static void call_setMy_First(Fragment apFragment, Context apContext) {

        try {
            List<NameValuePair> loParams = new ArrayList<NameValuePair>();
            String lStrHeader = MRoute.getHeader(Keys.accion_set_my_first);
            MTarea oTarea = new MTarea(apFragment, apContext, Keys.accion_set_my_first, Keys.SETMYFIRST, lStrHeader, Keys.POST, loParams);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_setMy_First E:" + e.toString());
        }
    }

    /**
     * Registers using an external token, with no session header. token, version, deviceId, tag and
     * nonce come from aoData, while lang is read from Utiles.getLang and not from the map. Any
     * missing map key throws on toString, and then nothing is sent.
     */
    public static void call_register_facebook(Context apContext, Map<String, Object> aoData) {

        try {

            List<NameValuePair> loParams = new ArrayList<NameValuePair>(2);
            loParams.add(new BasicNameValuePair("token", aoData.get("token").toString()));
            loParams.add(new BasicNameValuePair("version", aoData.get("version").toString()));
            loParams.add(new BasicNameValuePair("lang", Utiles.getLang()));
            loParams.add(new BasicNameValuePair("deviceId", aoData.get("deviceId").toString()));
            loParams.add(new BasicNameValuePair("tag", aoData.get("tag").toString()));
            loParams.add(new BasicNameValuePair("nonce", aoData.get("nonce").toString()));

            String lStrHeader = "";
            // The credential is not a form field. It is joined to the action path below.
            String laStrCredentials = aoData.get("credential").toString();
            // The credential is joined directly onto Keys.accion_register_new_fb with no separator
            // added, so any "/" or "?" must already be part of the constant.
            MTarea oTarea = new MTarea(apContext, Keys.accion_register_new_fb + laStrCredentials, Keys.FACEBOOK_REGISTER, lStrHeader, Keys.POST, loParams);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_register_facebook E:" + e.toString());
        }
    }

    /**
     * Fetches a full URL given by the caller, with no header and no fields. The integer id goes to
     * the MTarea constructor together with Keys.GENERIC_URL.
     */
    public static void call_image_unsafe_with_id(Context apContext, String asUrl, int aiIdFireBase) {

        try {
            MTarea oTarea = new MTarea(apContext, asUrl, Keys.GENERIC_URL, aiIdFireBase);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_image_unsafe_with_id E:" + e.toString());
        }
    }

    /**
     * Like call_image_unsafe_with_id, but it passes a caller-chosen action string instead of an
     * integer id, using the four-argument MTarea constructor.
     */
    public static void call_image_unsafe(Context apContext, String asUrl, String asAction) {

        try {
            MTarea oTarea = new MTarea(apContext, asUrl, asAction, Keys.GENERIC_URL);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_image_unsafe E:" + e.toString());
        }
    }

    /**
     * Sends a list of external photo ids and a token to the main-photo action. The "photoid" map
     * must be keyed 0 to size-1. Each value becomes a repeated "photoId[]" field, and the single
     * token field comes last.
     */
    public static void call_send_main_photo_facebook(Context apContext, Map<String, Object> aoData) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_send_main_photo_facebook);

            HashMap<Integer, String> lArrPhotosId = (HashMap<Integer, String>) aoData.get("photoid");
            List<NameValuePair> loParams = new ArrayList<NameValuePair>(lArrPhotosId.size() + 1);
            // A gap in the keys sends a null value, and keys at or above size are never read.
            for (int i = 0; i < lArrPhotosId.size(); i++) {
                loParams.add(new BasicNameValuePair("photoId[]", lArrPhotosId.get(i)));
            }
            loParams.add(new BasicNameValuePair("token", aoData.get("token").toString()));
            MTarea oTarea = new MTarea(apContext, Keys.accion_send_main_photo_facebook, Keys.UPLOADMAINPHOTOFB, lStrHeader, Keys.POST, loParams);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_send_image_facebook E:" + e.toString());
        }
    }

    /**
     * Identical to call_send_main_photo_facebook except for the action and the Keys.UPLOADPHOTOFB
     * constant. The same rule applies: the "photoid" map must be keyed 0 to size-1.
     */
    public static void call_send_photo_facebook(Context apContext, Map<String, Object> aoData) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_send_photo_facebook);

            HashMap<Integer, String> lArrPhotosId = (HashMap<Integer, String>) aoData.get("photoid");
            List<NameValuePair> loParams = new ArrayList<NameValuePair>(lArrPhotosId.size() + 1);
            for (int i = 0; i < lArrPhotosId.size(); i++) {
                loParams.add(new BasicNameValuePair("photoId[]", lArrPhotosId.get(i)));
            }
            loParams.add(new BasicNameValuePair("token", aoData.get("token").toString()));
            MTarea oTarea = new MTarea(apContext, Keys.accion_send_photo_facebook, Keys.UPLOADPHOTOFB, lStrHeader, Keys.POST, loParams);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_send_image_facebook E:" + e.toString());
        }
    }

    /**
     * Reads the featured entry with GET, signed over Keys.accion_featured. call_set_featured uses
     * the same action with POST.
     */
    public static void call_get_featured(Context apContext, Map<String, String> lStrInfo) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_featured);

            String lStrAction = Keys.accion_featured;
            // This overload passes "" before the header and the method after it, instead of a list
            // of fields.
            MTarea oTarea = new MTarea(apContext, lStrAction, Keys.FEATURED, "", lStrHeader, Keys.GET);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_get_featured E:" + e.toString());
        }
    }

    /**
     * GET on the premium profile action, signed with the session, with no fields. The second
     * overload does the same through the fragment constructor.
     */
    public static void call_get_profile_premium(Context apContext, Map<String, String> aoData) {

        try {

            String lStrHeader = MRoute.getHeader(Keys.accion_profile_premium);
            MTarea oTarea = new MTarea(apContext, Keys.accion_profile_premium, Keys.PROFILE_PREMIUM, "", lStrHeader, Keys.GET);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_get_profile_premium E:" + e.toString());
        }
    }

    /**
     * Same request as the Context-only overload, but the fragment is passed to MTarea.
     */
    public static void call_get_profile_premium(Fragment apFragment, Context apContext, Map<String, String> aoData) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_profile_premium);
            MTarea oTarea = new MTarea(apFragment, apContext, Keys.accion_profile_premium, Keys.PROFILE_PREMIUM, "", lStrHeader, Keys.GET);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_get_profile_premium E:" + e.toString());
        }
    }

    /**
     * Posts a single photoid, signed over the same Keys.accion_featured action that
     * call_get_featured reads with GET.
     */
    public static void call_set_featured(Context apContext, Map<String, Object> aoData) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_featured);

            List<NameValuePair> loParams = new ArrayList<NameValuePair>(1);
            loParams.add(new BasicNameValuePair("photoid", aoData.get("photoid").toString()));

            String lStrAction = Keys.accion_featured;
            MTarea oTarea = new MTarea(apContext, lStrAction, Keys.SETFEATURED, lStrHeader, Keys.POST, loParams);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_set_featured E:" + e.toString());
        }
    }

    /**
     * Sends a message of the mobi kind. The "SEL" map of recipient ids, keyed 0 to size-1, becomes
     * repeated "usersTo[]" fields, and "asunto" is sent as subject. call_mobis_new sends the same
     * fields to a different action and can also add a body.
     */
    public static void call_set_mobis(Context apContext, Map<String, Object> aoData) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_set_mobis);

            HashMap<Integer, String> lArrSelected = (HashMap<Integer, String>) aoData.get("SEL");
            List<NameValuePair> loParams = new ArrayList<NameValuePair>(lArrSelected.size());
            // Recipients are added before the subject, so the subject is the last field.
            for (int i = 0; i < lArrSelected.size(); i++) {
                loParams.add(new BasicNameValuePair("usersTo[]", lArrSelected.get(i)));
            }
            loParams.add(new BasicNameValuePair("subject", aoData.get("asunto").toString()));
            MTarea oTarea = new MTarea(apContext, Keys.accion_set_mobis, Keys.SET_MOBI, lStrHeader, Keys.POST, loParams);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_set_mobis E:" + e.toString());
        }
    }

    /**
     * Uploads one file to the profile-photo action using Keys.FILE. The File is passed to MTarea
     * unchanged; this method does not check that the file exists.
     */
    public static void call_send_image_profile(Context apContext, File apFile) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_upload_photo);

            MTarea oTarea = new MTarea(apContext, Keys.accion_upload_photo, Keys.UPLOADPHOTO, lStrHeader, Keys.FILE, apFile);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_send_image E:" + e.toString());
        }
    }

    /**
     * Same as call_send_image_profile, but it uploads to the album action with
     * Keys.UPLOADPHOTOALBUM.
     */
    public static void call_send_image_album(Context apContext, File apFile) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_upload_to_album);

            MTarea oTarea = new MTarea(apContext, Keys.accion_upload_to_album, Keys.UPLOADPHOTOALBUM, lStrHeader, Keys.FILE, apFile);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_send_image E:" + e.toString());
        }
    }

    /**
     * Asks for the validation mail again with an empty POST signed over
     * Keys.accion_email_validation. aoData is not sent.
     */
    public static void call_reenviar_activacion(Context apContext, Map<String, String> aoData) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_email_validation);

            MTarea oTarea = new MTarea(apContext, Keys.accion_email_validation, Keys.EMAILVALIDATION, "", lStrHeader, Keys.POST);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_reenviar_activacion E:" + e.toString());
        }
    }

    /**
     * Fragment overload of call_reenviar_activacion; it sends the same request.
     */
    public static void call_reenviar_activacion(Fragment apFragment, Context apContext, Map<String, String> aoData) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_email_validation);

            MTarea oTarea = new MTarea(apFragment, apContext, Keys.accion_email_validation, Keys.EMAILVALIDATION, "", lStrHeader, Keys.POST);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_reenviar_activacion E:" + e.toString());
        }
    }

    /**
     * Loads one page of received messages. "offset" is parsed with Integer.parseInt, so a
     * non-numeric value throws a NumberFormatException, which is caught, and then nothing is sent.
     * If "read" exists, its value is appended and the MESSAGES_NO_READ constant is used. For
     * example, offset 50 and read "0" give "<action>?offset=50&items=50&read=0".
     */
    public static void call_mensajes_inbox(Fragment apFragment, Context apContext, Map<String, Object> aoData) {

        try {
            // Signed over the bare inbox action, before the offset query and the read flag are
            // added.
            String lStrHeader = MRoute.getHeader(Keys.accion_mensajes_recibidos);

            String lStrAction = MRoute.getUnsafeHeaderOffset(Keys.accion_mensajes_recibidos, Integer.parseInt(aoData.get("offset").toString()));
            MTarea oTarea = null;
            if (aoData.containsKey("read")) {
                // The value is concatenated without toString, so a key present with a null value
                // adds "read=null" instead of throwing.
                lStrAction += "&read=" + aoData.get("read");
                oTarea = new MTarea(apFragment, apContext, lStrAction, Keys.MESSAGES_NO_READ, "", lStrHeader, Keys.GET);
            } else {
                oTarea = new MTarea(apFragment, apContext, lStrAction, Keys.MESSAGES_INBOX, "", lStrHeader, Keys.GET);
            }

            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_mensajes_inbox E:" + e.toString());
        }
    }

    /**
     * Loads one page of sent messages by offset, signed over the bare action, with no read filter.
     */
    public static void call_mensajes_sent(Fragment apFragment, Context apContext, Map<String, Object> aoData) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_mensajes_enviados);

            String lStrAction = MRoute.getUnsafeHeaderOffset(Keys.accion_mensajes_enviados, Integer.parseInt(aoData.get("offset").toString()));
            MTarea oTarea = new MTarea(apFragment, apContext, lStrAction, Keys.MESSAGES_SENT, "", lStrHeader, Keys.GET);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_mensajes_sent E:" + e.toString());
        }
    }

    /**
     * Creates a mobi. The "SEL" recipients, keyed 0 to size-1, are sent as "usersTo[]", "asunto"
     * is sent as subject, and "mensaje" is sent as body only when the key exists.
     */
    public static void call_mobis_new(Context apContext, Map<String, Object> aoData) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_create_mobi);

            HashMap<Integer, String> lArrSelected = (HashMap<Integer, String>) aoData.get("SEL");
            List<NameValuePair> loParams = new ArrayList<NameValuePair>(lArrSelected.size());
            for (int i = 0; i < lArrSelected.size(); i++) {
                loParams.add(new BasicNameValuePair("usersTo[]", lArrSelected.get(i)));
            }
            loParams.add(new BasicNameValuePair("subject", aoData.get("asunto").toString()));
            // The body is optional here, while call_mensajes_new always needs "descripcion".
            if (aoData.containsKey("mensaje")) {
                loParams.add(new BasicNameValuePair("body", aoData.get("mensaje").toString()));
            }
            MTarea oTarea = new MTarea(apContext, Keys.accion_create_mobi, Keys.MOBIS_NEW, lStrHeader, Keys.POST, loParams);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_mobis_new E:" + e.toString());
        }
    }

    /**
     * Reports a user. reason, message, origin and suedUserId are all required in aoData and are
     * sent under the same names.
     */
    public static void call_denunciar(Context apContext, Map<String, Object> aoData) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_denunciar);

            List<NameValuePair> loParams = new ArrayList<NameValuePair>(4);
            loParams.add(new BasicNameValuePair("reason", aoData.get("reason").toString()));
            loParams.add(new BasicNameValuePair("message", aoData.get("message").toString()));
            loParams.add(new BasicNameValuePair("origin", aoData.get("origin").toString()));
            loParams.add(new BasicNameValuePair("suedUserId", aoData.get("suedUserId").toString()));
            MTarea oTarea = new MTarea(apContext, Keys.accion_denunciar, Keys.DENUNCIAR, lStrHeader, Keys.POST, loParams);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_denunciar E:" + e.toString());
        }
    }

    /**
     * Sends the contact form without a session header. It has the same five fields as
     * call_contactar; only the empty header differs.
     */
    public static void call_contactar_no(Context apContext, Map<String, Object> aoData) {

        try {

            List<NameValuePair> loParams = new ArrayList<NameValuePair>(aoData.size());
            loParams.add(new BasicNameValuePair("form", aoData.get("form").toString()));
            loParams.add(new BasicNameValuePair("message", aoData.get("message").toString()));
            loParams.add(new BasicNameValuePair("topic", aoData.get("topic").toString()));
            loParams.add(new BasicNameValuePair("email", aoData.get("email").toString()));
            loParams.add(new BasicNameValuePair("alias", aoData.get("alias").toString()));

            MTarea oTarea = new MTarea(apContext, Keys.accion_contacto, Keys.CONTACTO, "", Keys.POST, loParams);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_contactar NO E:" + e.toString());
        }
    }

    /**
     * Signed version of call_contactar_no. It posts form, message, topic, email and alias to
     * Keys.accion_contacto.
     */
    public static void call_contactar(Context apContext, Map<String, Object> aoData) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_contacto);

            List<NameValuePair> loParams = new ArrayList<NameValuePair>(aoData.size());
            loParams.add(new BasicNameValuePair("form", aoData.get("form").toString()));
            loParams.add(new BasicNameValuePair("message", aoData.get("message").toString()));
            loParams.add(new BasicNameValuePair("topic", aoData.get("topic").toString()));
            loParams.add(new BasicNameValuePair("email", aoData.get("email").toString()));
            loParams.add(new BasicNameValuePair("alias", aoData.get("alias").toString()));
            MTarea oTarea = new MTarea(apContext, Keys.accion_contacto, Keys.CONTACTO, lStrHeader, Keys.POST, loParams);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_contactar E:" + e.toString());
        }
    }

    /**
     * Sends a message. The "SEL" recipients, keyed 0 to size-1, become "usersTo[]". asunto and
     * descripcion are both required and are sent as subject and body.
     */
    public static void call_mensajes_new(Context apContext, Map<String, Object> aoData) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_create_message);

            HashMap<Integer, String> lArrSelected = (HashMap<Integer, String>) aoData.get("SEL");
            List<NameValuePair> loParams = new ArrayList<NameValuePair>(lArrSelected.size());
            for (int i = 0; i < lArrSelected.size(); i++) {
                loParams.add(new BasicNameValuePair("usersTo[]", lArrSelected.get(i)));
            }
            loParams.add(new BasicNameValuePair("subject", aoData.get("asunto").toString()));
            loParams.add(new BasicNameValuePair("body", aoData.get("descripcion").toString()));
            MTarea oTarea = new MTarea(apContext, Keys.accion_create_message, Keys.MESSAGES_NEW, lStrHeader, Keys.POST, loParams);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_mensajes_new E:" + e.toString());
        }
    }

    /**
     * Sets a photo as the main one by sending PUT to Keys.accion_set_main_photo with the photo id
     * appended. The header is signed over the full path including the id. It builds the same
     * request as call_send_main_photo.
     */
    public static void call_photo_album(Context apContext, Map<String, Object> aoData) {

        try {
            // The id is added by string concatenation without toString, so a missing id_fotografia
            // key gives a path ending in "null" instead of throwing.
            String lStrAction = Keys.accion_set_main_photo + aoData.get("id_fotografia");
            String lStrHeader = MRoute.getHeader(lStrAction);

            MTarea oTarea = new MTarea(apContext, lStrAction, Keys.IMAGES_MAIN_SET, "", lStrHeader, Keys.PUT);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_photo_album E:" + e.toString());
        }
    }

    /**
     * Same action, id handling, method and Keys constant as call_photo_album.
     */
    public static void call_send_main_photo(Context apContext, Map<String, Object> aoData) {

        try {
            String lStrAction = Keys.accion_set_main_photo + aoData.get("id_fotografia");
            String lStrHeader = MRoute.getHeader(lStrAction);

            MTarea oTarea = new MTarea(apContext, lStrAction, Keys.IMAGES_MAIN_SET, "", lStrHeader, Keys.PUT);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_send_main_photo E:" + e.toString());
        }
    }

    /**
     * Deletes an album photo by sending DELETE to the album upload action with the photo id
     * appended. The signed action includes the id. A missing id becomes the text "null" in the
     * path.
     */
    public static void call_imagen_delete_album(Context apContext, Map<String, Object> aoData) {

        try {
            String lStrAction = Keys.accion_upload_to_album + aoData.get("id_fotografia");
            String lStrHeader = MRoute.getHeader(lStrAction);

            MTarea oTarea = new MTarea(apContext, lStrAction, Keys.IMAGES_ALBUM_DELETE, "", lStrHeader, Keys.DELETE);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_imagen_delete E:" + e.toString());
        }
    }

    /**
     * Deletes the main photo by sending DELETE to the same action the profile upload posts to,
     * with no id in the path.
     */
    public static void call_imagen_delete_mainphoto(Context apContext) {

        try {
            String lStrAction = Keys.accion_upload_photo;
            String lStrHeader = MRoute.getHeader(lStrAction);

            MTarea oTarea = new MTarea(apContext, lStrAction, Keys.IMAGES_MAIN_DELETE, "", lStrHeader, Keys.DELETE);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_imagen_delete E:" + e.toString());
        }
    }

    /**
     * Deletes one message. The id is appended to Keys.accion_delete_message and included in the
     * signed action, and the loader is turned off.
     */
    public static void call_messages_delete(Fragment apFragment, Context apContext, Map<String, Object> aoData) {

        try {
            String lStrAction = Keys.accion_delete_message + aoData.get("idmensaje");
            String lStrHeader = MRoute.getHeader(lStrAction);

            MTarea oTarea = new MTarea(apFragment, apContext, lStrAction, Keys.MESSAGES_DELETE, "", lStrHeader, Keys.DELETE);
            oTarea.showLoader(false);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_messages_delete E:" + e.toString());
        }
    }

    /**
     * Marks one message as read with PUT on the action plus the message id, with no loader. A
     * missing idmensaje key gives a path ending in "null".
     */
    public static void call_messages_read(Context apContext, Map<String, Object> aoData) {

        try {
            String lStrAction = Keys.accion_put_message_read + aoData.get("idmensaje");
            String lStrHeader = MRoute.getHeader(lStrAction);

            MTarea oTarea = new MTarea(apContext, lStrAction, Keys.MESSAGES_READ, "", lStrHeader, Keys.PUT);
            oTarea.showLoader(false);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_messages_read E:" + e.toString());
        }
    }

    /**
     * Marks all messages as read with a PUT that has no fields, signed over the fixed action, with
     * no loader.
     */
    public static void call_messages_all_read(Context apContext) {

        try {
            String lStrAction = Keys.accion_put_messages_all_read;
            String lStrHeader = MRoute.getHeader(lStrAction);

            MTarea oTarea = new MTarea(apContext, lStrAction, Keys.MESSAGES_ALL_READ, "", lStrHeader, Keys.PUT);
            oTarea.showLoader(false);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_messages_read E:" + e);
        }
    }

    /**
     * Same as call_messages_all_read, but for mobis.
     */
    public static void call_mobis_all_read(Context apContext) {

        try {
            String lStrAction = Keys.accion_put_mobis_all_read;
            String lStrHeader = MRoute.getHeader(lStrAction);

            MTarea oTarea = new MTarea(apContext, lStrAction, Keys.MOBIS_ALL_READ, "", lStrHeader, Keys.PUT);
            oTarea.showLoader(false);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_messages_read E:" + e.toString());
        }
    }

    /**
     * Deletes one mobi. The path is Keys.accion_put_mobis_read, then the id, then a trailing "/";
     * for id 42 it ends "42/". call_mobis_read uses the same path with PUT instead of DELETE.
     */
    public static void call_mobis_delete(Fragment apFragment, Context apContext, Map<String, Object> aoData) {

        try {
            String lStrAction = Keys.accion_put_mobis_read + aoData.get("idmobi") + "/";
            String lStrHeader = MRoute.getHeader(lStrAction);

            MTarea oTarea = new MTarea(apFragment, apContext, lStrAction, Keys.MOBIS_DELETE, "", lStrHeader, Keys.DELETE);
            oTarea.showLoader(false);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_mobis_delete E:" + e.toString());
        }
    }

    /**
     * Marks one mobi as read with PUT on the same path that call_mobis_delete sends DELETE to. The
     * trailing slash is part of the signed action.
     */
    public static void call_mobis_read(Context apContext, Map<String, Object> aoData) {

        try {
            String lStrAction = Keys.accion_put_mobis_read + aoData.get("idmobi") + "/";
            String lStrHeader = MRoute.getHeader(lStrAction);

            MTarea oTarea = new MTarea(apContext, lStrAction, Keys.MOBIS_READ, "", lStrHeader, Keys.PUT);
            oTarea.showLoader(false);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_mobis_read E:" + e.toString());
        }
    }

    /**
     * Loads received mobis by offset, with the same rules as call_mensajes_inbox. The offset must
     * parse as an integer, and the optional read flag switches to the MOBIS_NO_READ constant and
     * adds "&read=" plus the value.
     */
    public static void call_mobis_inbox(Fragment apFragment, Context apContext, Map<String, Object> aoData) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_mobis_recibidos);

            String lStrAction = MRoute.getUnsafeHeaderOffset(Keys.accion_mobis_recibidos, Integer.parseInt(aoData.get("offset").toString()));

            MTarea oTarea = null;
            if (aoData.containsKey("read")) {
                lStrAction += "&read=" + aoData.get("read");
                oTarea = new MTarea(apFragment, apContext, lStrAction, Keys.MOBIS_NO_READ, "", lStrHeader, Keys.GET);
            } else {
                oTarea = new MTarea(apFragment, apContext, lStrAction, Keys.MOBIS_INBOX, "", lStrHeader, Keys.GET);
            }

            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_mobis_inbox E:" + e.toString());
        }
    }

    /**
     * Loads sent mobis by offset, signed over the bare action, with the loader turned off.
     */
    public static void call_mobis_sent(Fragment apFragment, Context apContext, Map<String, Object> aoData) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_mobis_enviados);

            String lStrAction = MRoute.getUnsafeHeaderOffset(Keys.accion_mobis_enviados, Integer.parseInt(aoData.get("offset").toString()));
            MTarea  oTarea  = new MTarea(apFragment, apContext, lStrAction, Keys.MOBIS_SENT, "", lStrHeader, Keys.GET);
            oTarea.showLoader(false);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_mobis_sent E:" + e.toString());
        }
    }

    /**
     * Loads one page of favourites. "page" is parsed with Integer.parseInt and passed to
     * getUnsafeHeader, so page 3 adds "?page=3&items=50". The header is signed over the bare
     * action.
     */
    public static void call_favoritos(Fragment apFragment, Context apContext, Map<String, Object> aoData) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_favoritos);

            MTarea oTarea = new MTarea(apFragment, apContext, MRoute.getUnsafeHeader(Keys.accion_favoritos, Integer.parseInt(aoData.get("page").toString())), Keys.FAVORITOS, "", lStrHeader, Keys.GET);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_favoritos E:" + e.toString());
        }
    }

    /**
     * Page of visits, built the same way as call_favoritos: parse "page", add the paging query,
     * and sign only the bare action.
     */
    public static void call_visits_tome(Fragment apFragment, Context apContext, Map<String, Object> aoData) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_visits_tome);

            MTarea oTarea = new MTarea(apFragment, apContext, MRoute.getUnsafeHeader(Keys.accion_visits_tome, Integer.parseInt(aoData.get("page").toString())), Keys.VISITS_TOME, "", lStrHeader, Keys.GET);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_visits_tome E:" + e.toString());
        }
    }

    /**
     * Paged list under Keys.accion_les_gusto. A non-numeric page throws a NumberFormatException,
     * which is caught, and then nothing is sent.
     */
    public static void call_visits_likemyprofile(Fragment apFragment, Context apContext, Map<String, Object> aoData) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_les_gusto);

            MTarea oTarea = new MTarea(apFragment, apContext, MRoute.getUnsafeHeader(Keys.accion_les_gusto, Integer.parseInt(aoData.get("page").toString())), Keys.VISITS_LES_GUSTO, "", lStrHeader, Keys.GET);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_visits_likemyprofile E:" + e.toString());
        }
    }

    /**
     * Paged list under Keys.accion_nos_gustamos, built like the other visit lists.
     */
    public static void call_visits_likeeachother(Fragment apFragment, Context apContext, Map<String, Object> aoData) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_nos_gustamos);

            MTarea oTarea = new MTarea(apFragment, apContext, MRoute.getUnsafeHeader(Keys.accion_nos_gustamos, Integer.parseInt(aoData.get("page").toString())), Keys.VISITS_NOS_GUSTAMOS, "", lStrHeader, Keys.GET);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_visits_likeeachother E:" + e.toString());
        }
    }

    /**
     * Paged list under Keys.accion_me_gustan, built like the other visit lists.
     */
    public static void call_visits_liketheirprofile(Fragment apFragment, Context apContext, Map<String, Object> aoData) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_me_gustan);

            MTarea oTarea = new MTarea(apFragment, apContext, MRoute.getUnsafeHeader(Keys.accion_me_gustan, Integer.parseInt(aoData.get("page").toString())), Keys.VISITS_ME_GUSTAN, "", lStrHeader, Keys.GET);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_visits_liketheirprofile E:" + e.toString());
        }
    }

    /**
     * Paged list under Keys.accion_tal_vez_me_gustan, built like the other visit lists.
     */
    public static void call_visits_mayliketheirprofile(Fragment apFragment, Context apContext, Map<String, Object> aoData) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_tal_vez_me_gustan);

            MTarea oTarea = new MTarea(apFragment, apContext, MRoute.getUnsafeHeader(Keys.accion_tal_vez_me_gustan, Integer.parseInt(aoData.get("page").toString())), Keys.VISITS_TAL_VEZ_ME_GUSTAN, "", lStrHeader, Keys.GET);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_visits_mayliketheirprofile E:" + e.toString());
        }
    }

    /**
     * Paged GET on the visits list action. call_put_visits_tomelist sends PUT to the same action.
     */
    public static void call_visits_tomelist(Fragment apFragment, Context apContext, Map<String, Object> aoData) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_visits_tomelist);

            MTarea oTarea = new MTarea(apFragment, apContext, MRoute.getUnsafeHeader(Keys.accion_visits_tomelist, Integer.parseInt(aoData.get("page").toString())), Keys.VISITS_TOMELIST, "", lStrHeader, Keys.GET);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_visits_tomelist E:" + e.toString());
        }
    }

    /**
     * Sends PUT with no paging query and no fields to the same action call_visits_tomelist reads
     * from. aoData is not read.
     */
    public static void call_put_visits_tomelist(Fragment apFragment, Context apContext, Map<String, Object> aoData) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_visits_tomelist);

            MTarea oTarea = new MTarea(apFragment, apContext, Keys.accion_visits_tomelist, Keys.VISITS_TOMELIST_PUT, "", lStrHeader, Keys.PUT);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_put_visits_tomelist E:" + e.toString());
        }
    }

    /**
     * Paged list under Keys.accion_visits_them, built like the other visit lists.
     */
    public static void call_visits_them(Fragment apFragment, Context apContext, Map<String, Object> aoData) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_visits_them);

            MTarea oTarea = new MTarea(apFragment, apContext, MRoute.getUnsafeHeader(Keys.accion_visits_them, Integer.parseInt(aoData.get("page").toString())), Keys.VISITS_THEM, "", lStrHeader, Keys.GET);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_visits_them E:" + e.toString());
        }
    }

    /**
     * Paged pending chats using the Context-only MTarea constructor. The fragment overload below
     * sends the same request.
     */
    public static void call_pendings(Context apContext, Map<String, Object> aoData) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_pending_chats);
            MTarea oTarea = new MTarea(apContext, MRoute.getUnsafeHeader(Keys.accion_pending_chats, Integer.parseInt(aoData.get("page").toString())), Keys.PENDING_CHATS, "", lStrHeader, Keys.GET);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_pendings A:" + e.toString());
        }
    }

    /**
     * Fragment version of call_pendings. The action, paging and Keys constant are the same.
     */
    public static void call_pendings(Fragment apFragment, Context apContext, Map<String, Object> aoData) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_pending_chats);
            MTarea oTarea = new MTarea(apFragment, apContext, MRoute.getUnsafeHeader(Keys.accion_pending_chats, Integer.parseInt(aoData.get("page").toString())), Keys.PENDING_CHATS, "", lStrHeader, Keys.GET);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_pendings E:" + e.toString());
        }
    }

    /**
     * Paged list of all chats with the loader turned off. The header is signed over the bare
     * action.
     */
    public static void call_chats_todos(Fragment apFragment, Context apContext, Map<String, Object> aoData) {

        try {
            String lStrAction = Keys.accion_todos_chats;
            String lStrHeader = MRoute.getHeader(lStrAction);
            MTarea oTarea = new MTarea(apFragment, apContext, MRoute.getUnsafeHeader(lStrAction, Integer.parseInt(aoData.get("page").toString())), Keys.TODOS_CHATS, "", lStrHeader, Keys.GET);
            oTarea.showLoader(false);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_chats_todos E:" + e.toString());
        }
    }

    /**
     * Paged favourite friends, signed over the bare action.
     */
    public static void call_friends_favourite(Fragment apFragment, Context apContext, Map<String, Object> aoData) {

        try {
            String lStrAction = Keys.accion_friends_favourite;
            String lStrHeader = MRoute.getHeader(lStrAction);
            MTarea oTarea = new MTarea(apFragment, apContext, MRoute.getUnsafeHeader(lStrAction, Integer.parseInt(aoData.get("page").toString())), Keys.FRIENDS_FAVOURITE, "", lStrHeader, Keys.GET);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_friends_favourite E:" + e.toString());
        }
    }

    /**
     * Always passes -1 to getUnsafeHeader, so the action is sent with no paging query. The
     * fragment overload below pages with the caller's value instead.
     */
    public static void call_friends_black(Context apContext, Map<String, Object> aoData) {

        try {
            String lStrAction = Keys.accion_friends_blacklist;
            String lStrHeader = MRoute.getHeader(lStrAction);
            MTarea oTarea = new MTarea(apContext, MRoute.getUnsafeHeader(lStrAction, -1), Keys.FRIENDS_BLACK, "", lStrHeader, Keys.GET);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_friends_black 2 E:" + e.toString());
        }
    }

    /**
     * Paged blacklist. Unlike the Context-only overload, it needs a numeric "page" in aoData.
     */
    public static void call_friends_black(Fragment apFragment, Context apContext, Map<String, Object> aoData) {

        try {
            String lStrAction = Keys.accion_friends_blacklist;
            String lStrHeader = MRoute.getHeader(lStrAction);
            MTarea oTarea = new MTarea(apFragment, apContext, MRoute.getUnsafeHeader(lStrAction, Integer.parseInt(aoData.get("page").toString())), Keys.FRIENDS_BLACK, "", lStrHeader, Keys.GET);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_friends_black E:" + e.toString());
        }
    }

    /**
     * Paged list under Keys.accion_sus_favourites, signed over the bare action.
     */
    public static void call_sus_favourites(Fragment apFragment, Context apContext, Map<String, Object> aoData) {

        try {
            String lStrAction = Keys.accion_sus_favourites;
            String lStrHeader = MRoute.getHeader(lStrAction);
            MTarea oTarea = new MTarea(apFragment, apContext, MRoute.getUnsafeHeader(lStrAction, Integer.parseInt(aoData.get("page").toString())), Keys.SUS_FAVOURITES, "", lStrHeader, Keys.GET);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_sus_friends E:" + e.toString());
        }
    }

    /**
     * Paged list under Keys.accion_sus_friends, signed over the bare action.
     */
    public static void call_sus_friends(Fragment apFragment, Context apContext, Map<String, Object> aoData) {

        try {
            String lStrAction = Keys.accion_sus_friends;
            String lStrHeader = MRoute.getHeader(lStrAction);
            MTarea oTarea = new MTarea(apFragment, apContext, MRoute.getUnsafeHeader(lStrAction, Integer.parseInt(aoData.get("page").toString())), Keys.SUS_FRIENDS, "", lStrHeader, Keys.GET);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_sus_friends E:" + e.toString());
        }
    }

    /**
     * Paged list through getUnsafeHeaderExtra, which builds the same query as getUnsafeHeader. The
     * loader is turned off before execute.
     */
    public static void call_online(Fragment apFragment, Context apContext, Map<String, Object> aoData, boolean lbShowLoader) {

        try {
            String lStrAction = Keys.accion_online;
            String lStrHeader = MRoute.getHeader(lStrAction);
            MTarea oTarea = new MTarea(apFragment, apContext, MRoute.getUnsafeHeaderExtra(lStrAction, Integer.parseInt(aoData.get("page").toString())), Keys.ONLINE, "", lStrHeader, Keys.GET);
            oTarea.showLoader(false);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_online E:" + e.toString());
        }
    }

    /**
     * Same shape as call_online for Keys.accion_offline. Here the caller's lbShowLoader is passed
     * to showLoader.
     */
    public static void call_offline(Fragment apFragment, Context apContext, Map<String, Object> aoData, boolean lbShowLoader) {

        try {
            String lStrAction = Keys.accion_offline;
            String lStrHeader = MRoute.getHeader(lStrAction);
            MTarea oTarea = new MTarea(apFragment, apContext, MRoute.getUnsafeHeaderExtra(lStrAction, Integer.parseInt(aoData.get("page").toString())), Keys.OFFLINE, "", lStrHeader, Keys.GET);
            oTarea.showLoader(lbShowLoader);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_offline E:" + e.toString());
        }
    }

    /**
     * Paged list under Keys.accion_new. The loader is shown according to lbShowLoader.
     */
    public static void call_new(Fragment apFragment, Context apContext, Map<String, Object> aoData, boolean lbShowLoader) {

        try {
            String lStrAction = Keys.accion_new;
            String lStrHeader = MRoute.getHeader(lStrAction);
            MTarea oTarea = new MTarea(apFragment, apContext, MRoute.getUnsafeHeaderExtra(lStrAction, Integer.parseInt(aoData.get("page").toString())), Keys.NEW, "", lStrHeader, Keys.GET);
            oTarea.showLoader(lbShowLoader);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_online E:" + e.toString());
        }
    }

    /**
     * Paged list under Keys.accion_te_recomendamos. The loader is shown according to lbShowLoader.
     */
    public static void call_te_recomendamos(Fragment apFragment, Context apContext, Map<String, Object> aoData, boolean lbShowLoader) {

        try {
            String lStrAction = Keys.accion_te_recomendamos;
            String lStrHeader = MRoute.getHeader(lStrAction);
            MTarea oTarea = new MTarea(apFragment, apContext, MRoute.getUnsafeHeaderExtra(lStrAction, Integer.parseInt(aoData.get("page").toString())), Keys.TE_RECOMENDAMOS, "", lStrHeader, Keys.GET);
            oTarea.showLoader(lbShowLoader);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_online E:" + e.toString());
        }
    }

    /**
     * Paged friends list, signed over the bare action.
     */
    public static void call_friends(Fragment apFragment, Context apContext, Map<String, Object> aoData) {

        try {
            String lStrAction = Keys.accion_friends;
            String lStrHeader = MRoute.getHeader(lStrAction);
            MTarea oTarea = new MTarea(apFragment, apContext, MRoute.getUnsafeHeader(lStrAction, Integer.parseInt(aoData.get("page").toString())), Keys.FRIENDS, "", lStrHeader, Keys.GET);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_friends E:" + e.toString());
        }
    }

    /**
     * GET on Keys.accion_user_lists with no query; the result goes under the LISTS_COUNTERS
     * constant.
     */
    public static void call_information_list(Fragment apFragment, Context apContext, Map<String, String> lStrInfo) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_user_lists);

            MTarea oTarea = new MTarea(apFragment, apContext, Keys.accion_user_lists, Keys.LISTS_COUNTERS, "", lStrHeader, Keys.GET);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_friends_online E:" + e.toString());
        }
    }

    /**
     * Sends an empty POST, signed over Keys.accion_reactivate. aoData is passed in but nothing
     * from it is sent.
     */
    public static void call_reactivar_user(Context apContext, Map<String, String> aoData) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_reactivate);

            String lStrAction = Keys.accion_reactivate;
            MTarea oTarea = new MTarea(apContext, lStrAction, Keys.REACTIVATE, "", lStrHeader, Keys.POST);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_reactivar_user E:" + e.toString());
        }
    }

    /**
     * Links an external token to the signed-in account by posting only the token, signed with the
     * session.
     */
    public static void call_link_facebook(Context apContext, Map<String, String> aoData) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_link_facebook);

            List<NameValuePair> loParams = new ArrayList<NameValuePair>(1);
            loParams.add(new BasicNameValuePair("token", aoData.get("token").toString()));
            MTarea oTarea = new MTarea(apContext, Keys.accion_link_facebook, Keys.LINK_FACEBOOK, lStrHeader, Keys.POST, loParams);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_link_facebook E:" + e.toString());
        }
    }
    /**
     * Logout without a Context. It uses the MTarea constructor that starts with the action. The
     * token is sent only when the key exists, and no deviceId is sent.
     */
    public static void call_logout_unexpected(Map<String, Object> aoData) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_logout);

            List<NameValuePair> loParams = new ArrayList<NameValuePair>(1);
            if (aoData.containsKey("token"))
                loParams.add(new BasicNameValuePair("token", aoData.get("token").toString()));
            MTarea oTarea = new MTarea(Keys.accion_logout, Keys.LOGOUT, lStrHeader, Keys.POST, loParams);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_logout E:" + e.toString());
        }

    }
    /**
     * Logout with a Context. The token is optional, but deviceId is required: a missing deviceId
     * throws on toString, and then no logout request is sent.
     */
    public static void call_logout(Context apContext, Map<String, Object> aoData) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_logout);

            List<NameValuePair> loParams = new ArrayList<NameValuePair>(2);
            if (aoData.containsKey("token"))
                loParams.add(new BasicNameValuePair("token", aoData.get("token").toString()));
            loParams.add(new BasicNameValuePair("deviceId", aoData.get("deviceId").toString()));

            MTarea oTarea = new MTarea(apContext, Keys.accion_logout, Keys.LOGOUT, lStrHeader, Keys.POST, loParams);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_logout E:" + e.toString());
        }

    }

    /**
     * Reads the user's own profile with GET on the same action that the two update methods POST
     * to.
     */
    public static void call_profile(Context apContext, Map<String, String> aoData) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_myprofile);

            MTarea oTarea = new MTarea(apContext, Keys.accion_myprofile, Keys.MYPROFILE, "", lStrHeader, Keys.GET);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_profile E:" + e.toString());
        }
    }

    /**
     * Removes a person from a list with DELETE on Keys.accion_add_friends + lista + "/" + persona.
     * For example, lista "2" and persona "9" give "<action>2/9". The signed action includes both
     * ids. A missing key puts "null" in the path.
     */
    public static void call_delete_from_lista(Fragment apFragment, Context apContext, Map<String, Object> aoData) {

        try {
            String lStrAction = Keys.accion_add_friends + aoData.get("lista") + "/" + aoData.get("persona");
            String lStrHeader = MRoute.getHeader(lStrAction);

            MTarea oTarea = new MTarea(apFragment, apContext, lStrAction, Keys.LISTA_DELETE, "", lStrHeader, Keys.DELETE);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_delete_from_lista E:" + e.toString());
        }
    }

    /**
     * Adds a person to a list with POST on the same path that call_delete_from_lista uses. The map
     * keys voto and comentario are sent as vote and comment, and both are required.
     */
    public static void call_add_my_list(Context apContext, Map<String, Object> aoData) {

        try {
            String lStrAction = Keys.accion_add_friends + aoData.get("lista") + "/" + aoData.get("persona");
            String lStrHeader = MRoute.getHeader(lStrAction);

            List<NameValuePair> loParams = new ArrayList<NameValuePair>(2);
            loParams.add(new BasicNameValuePair("vote", aoData.get("voto").toString()));
            loParams.add(new BasicNameValuePair("comment", aoData.get("comentario").toString()));

            MTarea oTarea = new MTarea(apContext, lStrAction, Keys.ADD_FRIENDS, lStrHeader, Keys.POST, loParams);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_add_my_list E:" + e.toString());
        }
    }

    /**
     * Home page request. The page and size are fixed path segments, "page/1/items/50", and not a
     * query. They are part of the signed action, and aoData is not read.
     */
    public static void call_homepage(Fragment apFragment, Context apContext, Map<String, String> aoData) {

        try {
            String lStrAction = Keys.accion_home_page + "page/1/items/50";
            String lStrHeader = MRoute.getHeader(lStrAction);

            MTarea oTarea = new MTarea(apFragment, apContext, lStrAction, Keys.HOMEPAGE, "", lStrHeader, Keys.GET);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_homepage E:" + e.toString());
        }
    }

    /**
     * Signed quick search. Seven map values become path segments in this fixed order: seek, age1,
     * age2, to, in, photo, online. A missing key puts "null" in its segment. The page query is
     * added after signing, and the caller's aoPostParams are posted as given.
     */
    public static void callQuickSearch(Fragment apFragment, Context apContext, Map<String, Object> aoData, List<NameValuePair> aoPostParams) {

        try {
            String lStrAction = Keys.accion_quick_search + "seek/" + aoData.get("seek") + "/age1/" + aoData.get("age1") + "/age2/" + aoData.get("age2") + "/to/" + aoData.get("to") + "/in/" + aoData.get("in") + "/photo/" + aoData.get("photo") + "/online/" + aoData.get("online") + "/";

            // Signed before the page query is added, so for page 2 the signed action ends in
            // "/online/<value>/" while the path sent ends in "/online/<value>/?page=2&items=50".
            String lStrHeader = MRoute.getHeader(lStrAction);
            String lStrGet    = "?page=" + aoData.get("page") + "&items=50";
            lStrAction += lStrGet;

            MTarea oTarea = new MTarea(apFragment, apContext, lStrAction, Keys.QUICKSEARCH, lStrHeader, Keys.POST, aoPostParams);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_homepage E:" + e.toString());
        }
    }

    /**
     * Posts the interests. The five maps AFI, MUS, CIN, FDE and LFR are each sent as repeated
     * "KEY[]" fields, in that order. Each map must be keyed 0 to size-1. PDE is added only when
     * present. A missing map gives a null, and its size call throws, which aborts the request.
     */
    public static void callInterest(Context apContext, Map<String, Object> aoData) {

        try {

            String lStrHeader = MRoute.getHeader(Keys.accion_profile_interests);

            HashMap<Integer, String> AFI = (HashMap<Integer, String>) aoData.get("AFI");
            HashMap<Integer, String> MUS = (HashMap<Integer, String>) aoData.get("MUS");
            HashMap<Integer, String> CIN = (HashMap<Integer, String>) aoData.get("CIN");
            HashMap<Integer, String> FDE = (HashMap<Integer, String>) aoData.get("FDE");
            HashMap<Integer, String> LFR = (HashMap<Integer, String>) aoData.get("LFR");

            // The capacity is only a hint; the loops below add as many entries as the maps hold.
            List<NameValuePair> loParams = new ArrayList<NameValuePair>(AFI.size() + MUS.size() + CIN.size() + FDE.size() + LFR.size() + 1);

            for (int i = 0; i < AFI.size(); i++) {
                loParams.add(new BasicNameValuePair("AFI[]", AFI.get(i)));
            }

            for (int i = 0; i < MUS.size(); i++) {
                loParams.add(new BasicNameValuePair("MUS[]", MUS.get(i)));
            }

            for (int i = 0; i < CIN.size(); i++) {
                loParams.add(new BasicNameValuePair("CIN[]", CIN.get(i)));
            }

            for (int i = 0; i < FDE.size(); i++) {
                loParams.add(new BasicNameValuePair("FDE[]", FDE.get(i)));
            }

            for (int i = 0; i < LFR.size(); i++) {
                loParams.add(new BasicNameValuePair("LFR[]", LFR.get(i)));
            }

            // PDE is a single value sent without brackets, unlike the five list groups.
            if (aoData.containsKey("PDE")) {
                loParams.add(new BasicNameValuePair("PDE", aoData.get("PDE").toString()));
            }

            MTarea oTarea = new MTarea(apContext, Keys.accion_profile_interests, Keys.PROFILE_INTEREST, lStrHeader, Keys.POST, loParams);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("callInterest E:" + e.toString());
        }
    }

    /**
     * Posts ten personality values under their own keys, COM through CUL. The map holds Strings
     * and no toString is called, so a missing key sends a null value instead of aborting.
     */
    public static void callPersonality(Context apContext, Map<String, String> aoData) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_profile_personality);
            List<NameValuePair> loParams = new ArrayList<NameValuePair>(aoData.size());
            loParams.add(new BasicNameValuePair("COM", aoData.get("COM")));
            loParams.add(new BasicNameValuePair("REF", aoData.get("REF")));
            loParams.add(new BasicNameValuePair("IRR", aoData.get("IRR")));
            loParams.add(new BasicNameValuePair("DET", aoData.get("DET")));
            loParams.add(new BasicNameValuePair("ESP", aoData.get("ESP")));
            loParams.add(new BasicNameValuePair("OPT", aoData.get("OPT")));
            loParams.add(new BasicNameValuePair("EDU", aoData.get("EDU")));
            loParams.add(new BasicNameValuePair("ROM", aoData.get("ROM")));
            loParams.add(new BasicNameValuePair("HUM", aoData.get("HUM")));
            loParams.add(new BasicNameValuePair("CUL", aoData.get("CUL")));

            MTarea oTarea = new MTarea(apContext, Keys.accion_profile_personality, Keys.PROFILE_PERSONALITY, lStrHeader, Keys.POST, loParams);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("callPersonality E:" + e.toString());
        }
    }

    /**
     * Posts the profile description. The "IDI" map, keyed 0 to size-1, becomes repeated "IDI[]"
     * fields. Then fourteen values follow, BEB through ALT, and each is required because toString
     * is called on it.
     */
    public static void callDescription(Context apContext, Map<String, Object> aoData) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_profile_description);

            HashMap<Integer, String> IDI = (HashMap<Integer, String>) aoData.get("IDI");

            List<NameValuePair> loParams = new ArrayList<NameValuePair>(aoData.size());
            for (int i = 0; i < IDI.size(); i++) {
                loParams.add(new BasicNameValuePair("IDI[]", IDI.get(i)));
            }
            loParams.add(new BasicNameValuePair("BEB", aoData.get("BEB").toString()));
            loParams.add(new BasicNameValuePair("FUM", aoData.get("FUM").toString()));
            loParams.add(new BasicNameValuePair("HIJ", aoData.get("HIJ").toString()));
            loParams.add(new BasicNameValuePair("PAR", aoData.get("PAR").toString()));
            loParams.add(new BasicNameValuePair("TRA", aoData.get("TRA").toString()));
            loParams.add(new BasicNameValuePair("EST", aoData.get("EST").toString()));
            loParams.add(new BasicNameValuePair("PRA", aoData.get("PRA").toString()));
            loParams.add(new BasicNameValuePair("REG", aoData.get("REG").toString()));
            loParams.add(new BasicNameValuePair("ORI", aoData.get("ORI").toString()));
            loParams.add(new BasicNameValuePair("OSX", aoData.get("OSX").toString()));
            loParams.add(new BasicNameValuePair("APA", aoData.get("APA").toString()));
            loParams.add(new BasicNameValuePair("CON", aoData.get("CON").toString()));
            loParams.add(new BasicNameValuePair("PES", aoData.get("PES").toString()));
            loParams.add(new BasicNameValuePair("ALT", aoData.get("ALT").toString()));
            MTarea oTarea = new MTarea(apContext, Keys.accion_profile_description, Keys.PROFILE_DESCRIPTION, lStrHeader, Keys.POST, loParams);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("callDescription E:" + e.toString());
        }
    }

    /**
     * Posts the presentation text as a single field. A missing key throws on toString, which is
     * caught, and then nothing is sent.
     */
    public static void callPresentation(Context apContext, Map<String, Object> aoData) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_profile_presentation);
            List<NameValuePair> loParams = new ArrayList<NameValuePair>(1);

            String lStrPresentacion = aoData.get("presentation").toString();
            loParams.add(new BasicNameValuePair("presentation", lStrPresentacion));
            MTarea oTarea = new MTarea(apContext, Keys.accion_profile_presentation, Keys.PROFILE_PRESENTATION, lStrHeader, Keys.POST, loParams);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("callPresentation E:" + e.toString());
        }
    }

    /**
     * Signed country list for a signed-in user. The Context-only overload further down gets the
     * list without a session.
     */
    public static void callGetCountries(Fragment apFragment, Context apContext) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_get_countries);
            MTarea oTarea = new MTarea(apFragment, apContext, Keys.accion_get_countries, Keys.GET_COUNTRIES, "", lStrHeader, Keys.GET);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("callGetCountries E:" + e.toString());
        }
    }

    /**
     * Signed province list. The country id and a trailing "/" are part of both the path and the
     * signed action. A missing key gives "null/".
     */
    public static void callGetProvincesByCountryID(Fragment apFragment, Context apContext, Map<String, Object> aoData) {

        try {
            String lsAction = Keys.accion_get_provinces_by_country;
            lsAction += aoData.get("country") + "/";
            String lStrHeader = MRoute.getHeader(lsAction);
            MTarea oTarea = new MTarea(apFragment, apContext, lsAction, Keys.GET_PROVINCES, "", lStrHeader, Keys.GET);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("callGetCitiesByProvinceID E:" + e.toString());
        }
    }

    /**
     * Signed city list. The province id and a trailing "/" are appended before signing, like the
     * province call.
     */
    public static void callGetCitiesByProvinceID(Fragment apFragment, Context apContext, Map<String, Object> aoData) {

        try {
            String lsAction = Keys.accion_get_cities_by_province;
            lsAction += aoData.get("province") + "/";
            String lStrHeader = MRoute.getHeader(lsAction);
            MTarea oTarea = new MTarea(apFragment, apContext, lsAction, Keys.GET_CITIES, "", lStrHeader, Keys.GET);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("callGetCitiesByProvinceID E:" + e.toString());
        }
    }

    /**
     * Extended profile of one user. The path is the action, then idusuario, then "/", all signed.
     * It uses the Context-only MTarea constructor.
     */
    public static void callGetExtendedProfile(Context apContext, Map<String, Object> aoData) {

        try {
            String lsAction = Keys.accion_get_extended_user_profile;
            lsAction += aoData.get("idusuario") + "/";
            String lStrHeader = MRoute.getHeader(lsAction);
            MTarea oTarea = new MTarea(apContext, lsAction, Keys.GET_EXTENDED_PROFILE, "", lStrHeader, Keys.GET);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("callExtendedProfile E:" + e.toString());
        }
    }

    /**
     * Paged list under Keys.accion_friends_chat, signed over the bare action.
     */
    public static void call_friends_chat(Fragment apFragment, Context apContext, Map<String, Object> aoData) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_friends_chat);
            MTarea oTarea = new MTarea(apFragment, apContext, MRoute.getUnsafeHeader(Keys.accion_friends_chat, Integer.parseInt(aoData.get("page").toString())), Keys.FRIENDS_CHAT, "", lStrHeader, Keys.GET);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_friends_chat E:" + e.toString());
        }
    }

    /**
     * Paged list under Keys.accion_friends_mobi, signed over the bare action.
     */
    public static void call_friends_mobi(Fragment apFragment, Context apContext, Map<String, Object> aoData) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_friends_mobi);
            MTarea oTarea = new MTarea(apFragment, apContext, MRoute.getUnsafeHeader(Keys.accion_friends_mobi, Integer.parseInt(aoData.get("page").toString())), Keys.FRIENDS_MOBI, "", lStrHeader, Keys.GET);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_friends_mobi E:" + e.toString());
        }
    }

    /**
     * Paged list under Keys.accion_friends_mensaje, signed over the bare action.
     */
    public static void call_friends_mensaje(Fragment apFragment, Context apContext, Map<String, Object> aoData) {

        try {
            String lStrAction = Keys.accion_friends_mensaje;
            String lStrHeader = MRoute.getHeader(lStrAction);
            MTarea oTarea = new MTarea(apFragment, apContext, MRoute.getUnsafeHeader(lStrAction, Integer.parseInt(aoData.get("page").toString())), Keys.FRIENDS_MENSAJE, "", lStrHeader, Keys.GET);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_friends_mensaje E:" + e.toString());
        }
    }

    /**
     * Paged list under Keys.accion_friends_enviado_chat, signed over the bare action.
     */
    public static void call_friends_enviado_chat(Fragment apFragment, Context apContext, Map<String, Object> aoData) {

        try {
            String lStrAction = Keys.accion_friends_enviado_chat;
            String lStrHeader = MRoute.getHeader(lStrAction);
            MTarea oTarea = new MTarea(apFragment, apContext, MRoute.getUnsafeHeader(lStrAction, Integer.parseInt(aoData.get("page").toString())), Keys.FRIENDS_ENVIADO_CHAT, "", lStrHeader, Keys.GET);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_friends_enviado_chat E:" + e.toString());
        }
    }

    /**
     * Paged list under Keys.accion_friends_enviado_mobi, signed over the bare action.
     */
    public static void call_friends_enviado_mobi(Fragment apFragment, Context apContext, Map<String, Object> aoData) {

        try {
            String lStrAction = Keys.accion_friends_enviado_mobi;
            String lStrHeader = MRoute.getHeader(lStrAction);
            MTarea oTarea = new MTarea(apFragment, apContext, MRoute.getUnsafeHeader(lStrAction, Integer.parseInt(aoData.get("page").toString())), Keys.FRIENDS_ENVIADO_MOBI, "", lStrHeader, Keys.GET);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_friends_enviado_mobi E:" + e.toString());
        }
    }

    /**
     * Paged list under Keys.accion_friends_enviado_mensaje, signed over the bare action.
     */
    public static void call_friends_enviado_mensaje(Fragment apFragment, Context apContext, Map<String, Object> aoData) {

        try {
            String lStrAction = Keys.accion_friends_enviado_mensaje;
            String lStrHeader = MRoute.getHeader(lStrAction);
            MTarea oTarea = new MTarea(apFragment, apContext, MRoute.getUnsafeHeader(lStrAction, Integer.parseInt(aoData.get("page").toString())), Keys.FRIENDS_ENVIADO_MENSAJE, "", lStrHeader, Keys.GET);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_friends_enviado_mensaje E:" + e.toString());
        }
    }

    /**
     * Paged list under Keys.accion_friends_chat_conmigo, signed over the bare action.
     */
    public static void call_friends_chat_conmigo(Fragment apFragment, Context apContext, Map<String, Object> aoData) {

        try {
            String lStrAction = Keys.accion_friends_chat_conmigo;
            String lStrHeader = MRoute.getHeader(lStrAction);
            MTarea oTarea = new MTarea(apFragment, apContext, MRoute.getUnsafeHeader(lStrAction, Integer.parseInt(aoData.get("page").toString())), Keys.FRIENDS_CHAT_CONMIGO, "", lStrHeader, Keys.GET);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_friends_online E:" + e.toString());
        }
    }

    /**
     * Suspends the account with PUT, sending reasonId and reasonText, both required.
     * call_eliminar_cuenta sends the same two fields with POST to a different action.
     */
    public static void call_suspender_cuenta(Context apContext, Map<String, Object> aoData) {

        try {
            String lStrAction = Keys.accion_suspender_cuenta;
            String lStrHeader = MRoute.getHeader(lStrAction);

            List<NameValuePair> loParams = new ArrayList<NameValuePair>(2);
            loParams.add(new BasicNameValuePair("reasonId", aoData.get("reasonId").toString()));
            loParams.add(new BasicNameValuePair("reasonText", aoData.get("reasonText").toString()));

            MTarea oTarea = new MTarea(apContext, Keys.accion_suspender_cuenta, Keys.SUSPENDER, lStrHeader, Keys.PUT, loParams);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_suspender_cuenta E:" + e.toString());
        }
    }

    /**
     * Deletes the account with POST to Keys.accion_myprofile_delete, sending the same reasonId and
     * reasonText fields that call_suspender_cuenta uses.
     */
    public static void call_eliminar_cuenta(Context apContext, Map<String, Object> aoData) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_myprofile_delete);

            List<NameValuePair> loParams = new ArrayList<NameValuePair>(2);
            loParams.add(new BasicNameValuePair("reasonId", aoData.get("reasonId").toString()));
            loParams.add(new BasicNameValuePair("reasonText", aoData.get("reasonText").toString()));

            MTarea oTarea = new MTarea(apContext, Keys.accion_myprofile_delete, Keys.ELIMINAR, lStrHeader, Keys.POST, loParams);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_eliminar_cuenta E:" + e.toString());
        }
    }

    /**
     * Saves privacy settings by handing the caller's field list straight to MTarea. The field
     * names and values are chosen entirely by the caller.
     */
    public static void call_settings_privacy_set(Context apContext, List<NameValuePair> loFields) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_settings_privacy);
            MTarea oTarea = new MTarea(apContext, Keys.accion_settings_privacy, Keys.SETTINGS_PRIVACY_SET, lStrHeader, Keys.POST, loFields);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_settings_privacy E:" + e.toString());
        }
    }

    /**
     * Reads privacy settings with GET on the same action that call_settings_privacy_set posts to.
     */
    public static void call_settings_privacy(Fragment apFragment, Context apContext, Map<String, Object> aoData) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_settings_privacy);
            MTarea oTarea = new MTarea(apFragment, apContext, Keys.accion_settings_privacy, Keys.SETTINGS_PRIVACY, "", lStrHeader, Keys.GET);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_settings_privacy E:" + e.toString());
        }
    }

    /**
     * Saves newsletter settings from a field list the caller builds, signed over
     * Keys.accion_settings_newsletters.
     */
    public static void call_settings_newsletters_set(Context apContext, List<NameValuePair> loFields) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_settings_newsletters);
            MTarea oTarea = new MTarea(apContext, Keys.accion_settings_newsletters, Keys.SETTINGS_NEWS_SET, lStrHeader, Keys.POST, loFields);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_settings_newsletters E:" + e.toString());
        }
    }

    /**
     * Reads newsletter settings with GET on the same action the setter posts to.
     */
    public static void call_settings_newsletters(Fragment apFragment, Context apContext, Map<String, Object> aoData) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_settings_newsletters);
            MTarea oTarea = new MTarea(apFragment, apContext, Keys.accion_settings_newsletters, Keys.SETTINGS_NEWS, "", lStrHeader, Keys.GET);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_settings_newsletters E:" + e.toString());
        }
    }

    /**
     * Saves alert settings from the caller's field list, signed over Keys.accion_settings_alerts.
     */
    public static void call_settings_alerts_set(Context apContext, List<NameValuePair> loFields) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_settings_alerts);
            MTarea oTarea = new MTarea(apContext, Keys.accion_settings_alerts, Keys.SETTINGS_ALERTS_SET, lStrHeader, Keys.POST, loFields);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_settings_alerts_set E:" + e.toString());
        }
    }

    /**
     * Reads alert settings with GET on the same action that call_settings_alerts_set posts to.
     */
    public static void call_settings_alerts(Fragment apFragment, Context apContext, Map<String, Object> aoData) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_settings_alerts);
            MTarea oTarea = new MTarea(apFragment, apContext, Keys.accion_settings_alerts, Keys.SETTINGS_ALERTS, "", lStrHeader, Keys.GET);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_settings_alerts E:" + e.toString());
        }
    }

    /**
     * Fetches the help content. The address is built from a fixed base, then Keys.accion_ayuda,
     * then languageId. It is not a relative action, and both the header and the fifth argument are
     * empty strings.
     */
    public static void call_ayuda(Context apContext, Map<String, Object> aoData) {

        try {
            String lsURL = "https://www.social-app.example/" + Keys.accion_ayuda + aoData.get("languageId").toString();
            MTarea oTarea = new MTarea(apContext, lsURL, Keys.AYUDA, "", "", Keys.GET);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_ayuda E:" + e.toString());
        }
    }

    /**
     * Confirms an in-app VIP purchase. It posts purchaseId, productId, packId and orderId, all
     * four required, and is signed with the session.
     */
    public static void call_confirm_payment_google_vip(Context apContext, Map<String, Object> aoData) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_confirm_google_vip);
            List<NameValuePair> loParams = new ArrayList<NameValuePair>(3);
            loParams.add(new BasicNameValuePair("purchaseId", aoData.get("purchaseId").toString()));
            loParams.add(new BasicNameValuePair("productId", aoData.get("productId").toString()));
            loParams.add(new BasicNameValuePair("packId", aoData.get("packId").toString()));
            loParams.add(new BasicNameValuePair("orderId", aoData.get("orderId").toString()));
            MTarea oTarea = new MTarea(apContext, Keys.accion_confirm_google_vip, Keys.PAYMENT_CONFIRM_PREMIUM_GOOGLE_VIP, lStrHeader, Keys.POST, loParams);
            oTarea.execute();

        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_confirm_payment_google_vip E:" + e.toString());
        }
    }

    /**
     * Confirms an in-app credits purchase. It posts purchaseId, productId and packId with no
     * orderId, signed over its own action.
     */
    public static void call_confirm_payment_google_credits(Context apContext, Map<String, Object> aoData) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_confirm_google_credits);
            List<NameValuePair> loParams = new ArrayList<NameValuePair>(3);
            loParams.add(new BasicNameValuePair("purchaseId", aoData.get("purchaseId").toString()));
            loParams.add(new BasicNameValuePair("productId", aoData.get("productId").toString()));
            loParams.add(new BasicNameValuePair("packId", aoData.get("packId").toString()));

            MTarea oTarea = new MTarea(apContext, Keys.accion_confirm_google_credits, Keys.PAYMENT_CONFIRM_PREMIUM_GOOGLE_CREDITS, lStrHeader, Keys.POST, loParams);
            oTarea.execute();

        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_confirm_payment_google_credits E:" + e.toString());
        }
    }

    /**
     * Confirms a VIP purchase through the other payment action. Only purchaseId and packId are
     * sent.
     */
    public static void call_confirm_payment_vip(Context apContext, Map<String, Object> aoData) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_confirm_paypal_vip);

            List<NameValuePair> loParams = new ArrayList<NameValuePair>(2);
            loParams.add(new BasicNameValuePair("purchaseId", aoData.get("purchaseId").toString()));
            loParams.add(new BasicNameValuePair("packId", aoData.get("packId").toString()));

            MTarea oTarea = new MTarea(apContext, Keys.accion_confirm_paypal_vip, Keys.PAYMENT_CONFIRM_PREMIUM_VIP, lStrHeader, Keys.POST, loParams);
            oTarea.execute();

        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_confirm_payment_vip E:" + e.toString());
        }
    }

    /**
     * Credits version of call_confirm_payment_vip. It sends the same two fields to
     * Keys.accion_confirm_paypal_credits.
     */
    public static void call_confirm_payment_credits(Context apContext, Map<String, Object> aoData) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_confirm_paypal_credits);

            List<NameValuePair> loParams = new ArrayList<NameValuePair>(2);
            loParams.add(new BasicNameValuePair("purchaseId", aoData.get("purchaseId").toString()));
            loParams.add(new BasicNameValuePair("packId", aoData.get("packId").toString()));

            MTarea oTarea = new MTarea(apContext, Keys.accion_confirm_paypal_credits, Keys.PAYMENT_CONFIRM_PREMIUM_CREDITS, lStrHeader, Keys.POST, loParams);
            oTarea.execute();

        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_confirm_payment_credits E:" + e.toString());
        }
    }

    /**
     * Reads the VIP offers for a cid. The cid is appended to the action and signed with it, and a
     * missing cid throws on toString.
     */
    public static void call_premium_vip(Context apContext, Map<String, Object> aoData) {

        try {
            String lStrAction = Keys.accion_premium_vip + aoData.get("cid").toString();
            String lStrHeader = MRoute.getHeader(lStrAction);
            MTarea oTarea = new MTarea(apContext, lStrAction, Keys.PREMIUM_VIP, "", lStrHeader, Keys.GET);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_premium_vip E:" + e.toString());
        }
    }

    /**
     * Credits version of call_premium_vip. The cid is appended and signed in the same way.
     */
    public static void call_premium_credits(Context apContext, Map<String, Object> aoData) {

        try {
            String lStrAction = Keys.accion_premium_credits + aoData.get("cid").toString();
            String lStrHeader = MRoute.getHeader(lStrAction);
            MTarea oTarea = new MTarea(apContext, lStrAction, Keys.PREMIUM_CREDITS, "", lStrHeader, Keys.GET);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_premium_credits E:" + e.toString());
        }
    }

    /**
     * Deletes the chat with one user. It sends DELETE to the action plus idu, with an empty field
     * list, and also hands idu to MTarea through setComplemento.
     */
    public static void call_delete_chat_from_user(Fragment apFragment, Context apContext, Map<String, Object> aoData) {

        try {
            String lStrAction = Keys.accion_delete_chat_from_user + aoData.get("idu").toString();
            List<NameValuePair> loParams = new ArrayList<NameValuePair>();
            String lStrHeader = MRoute.getHeader(lStrAction);
            MTarea oTarea = new MTarea(apFragment, apContext, lStrAction, Keys.PENDING_CHAT_DELETE, lStrHeader, Keys.DELETE, loParams);
            // idu is read a second time here; this must run before execute so the value is set on
            // the task before it starts.
            oTarea.setComplemento(aoData.get("idu").toString());
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_delete_chat_from_user E:" + e.toString());
        }
    }

    /**
     * Deletes all pending chats with a DELETE that has no fields, signed over
     * Keys.accion_delete_chats.
     */
    public static void call_delete_all_pending_chats(Fragment apFragment, Context apContext) {

        try {
            String lStrAction = Keys.accion_delete_chats;
            List<NameValuePair> loParams = new ArrayList<NameValuePair>();
            String lStrHeader = MRoute.getHeader(lStrAction);
            MTarea oTarea = new MTarea(apFragment, apContext, lStrAction, Keys.DELETE_PENDING_CHATS, lStrHeader, Keys.DELETE, loParams);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_delete_all_pending_chats E:" + e.toString());
        }
    }

    /**
     * Starts a chat with the caller's fields. It uses POST with the loader off, signed over
     * Keys.accion_init_chat.
     */
    public static void call_chat_init(Context apContext, List<NameValuePair> loFields) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_init_chat);
            MTarea oTarea = new MTarea(apContext, Keys.accion_init_chat, Keys.CHAT_INIT, lStrHeader, Keys.POST, loFields);
            oTarea.showLoader(false);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_chat_init E:" + e.toString());
        }
    }

    /**
     * Same shape as call_chat_init, but for Keys.accion_stab_chat and the CHAT_STAB constant.
     */
    public static void call_chat_stab(Context apContext, List<NameValuePair> loFields) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_stab_chat);
            MTarea oTarea = new MTarea(apContext, Keys.accion_stab_chat, Keys.CHAT_STAB, lStrHeader, Keys.POST, loFields);
            oTarea.showLoader(false);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_chat_stab E:" + e.toString());
        }
    }

    /**
     * Context comes before Fragment here, the reverse of most methods in this class. It sends a
     * PUT with no fields, and the fragment is attached only when it is not null.
     */
    public static void call_close_chat(Context apContext, Fragment apFragment) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_gone_chat);
            MTarea oTarea = new MTarea(apContext, Keys.accion_gone_chat, Keys.CHAT_GONE, "", lStrHeader, Keys.PUT);
            if (apFragment != null) oTarea.setFragment(apFragment);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_close_chat E:" + e.toString());
        }

    }

    /**
     * Posts a rating comment. The version is taken from getVersionCode and turned into a string,
     * while call_votar_server uses getAppVersion.
     */
    public static void call_comment_votar_server(Context apContext, Map<String, Object> aoData) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_rating_comment);

            List<NameValuePair> loParams = new ArrayList<NameValuePair>(2);
            String lStrComentario = aoData.get("comment").toString();
            loParams.add(new BasicNameValuePair("comment", lStrComentario));
            loParams.add(new BasicNameValuePair("version", ("" + AppMelsavo.getInstance().getVersionCode())));

            MTarea oTarea = new MTarea(apContext, Keys.accion_rating_comment, Keys.RATING_COMMENT, lStrHeader, Keys.POST, loParams);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_comment_votar_server E:" + e.toString());
        }
    }

    /**
     * Posts a rating. next, rating and trigger are required, and the app version is added from
     * getAppVersion.
     */
    public static void call_votar_server(Context apContext, Map<String, Object> aoData) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_rating);
            List<NameValuePair> loParams = new ArrayList<NameValuePair>(3);
            loParams.add(new BasicNameValuePair("next", aoData.get("next").toString()));
            loParams.add(new BasicNameValuePair("rating", aoData.get("rating").toString()));
            loParams.add(new BasicNameValuePair("trigger", aoData.get("trigger").toString()));
            loParams.add(new BasicNameValuePair("version", String.valueOf(AppMelsavo.getInstance().getAppVersion(apContext))));

            MTarea oTarea = new MTarea(apContext, Keys.accion_rating, Keys.RATING_VOTE, lStrHeader, Keys.POST, loParams);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_votar_server E:" + e.toString());
        }
    }

    /**
     * Sends a vote on a user. The header is signed over the bare action, but the path sent is
     * action + asIdU + "/" + aiVote. For example, ("7", 5) gives "<action>7/5".
     */
    public static void call_send_rating(Context apContext, String asIdU, int aiVote) {

        try {
            String lStrHeader = MRoute.getHeader(Keys.accion_send_rating);
            String lStrAction = Keys.accion_send_rating + asIdU + "/" + aiVote;

            List<NameValuePair> loParams = new ArrayList<NameValuePair>();
            MTarea oTarea = new MTarea(apContext, lStrAction, Keys.RATING_SEND, lStrHeader, Keys.POST, loParams);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_send_rating E:" + e.toString());
        }
    }

    /**
     * Marks likes as read with PUT, no fields. Unlike call_cancel_vip, setFragment is called even
     * when apFragment is null.
     */
    public static void call_likes_read(Fragment apFragment, Context apContext, Map<String, Object> aoData) {

        try {
            String lStrAction = Keys.accion_encuentros_read;
            String lStrHeader = MRoute.getHeader(lStrAction);

            MTarea oTarea = new MTarea(apContext, lStrAction, Keys.LIKES_READ, "", lStrHeader, Keys.PUT);
            oTarea.setFragment(apFragment);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_likes_read E:" + e.toString());
        }

    }

    /**
     * Loads older chats. asOffset is joined straight onto the user id and included in the signed
     * action. "?items=50" is added afterwards only when asOffset is not empty. For example, ("12",
     * "/40") gives "<action>12/40?items=50", while an empty offset gives "<action>12" with no
     * query. lbShowLoader is not used; the loader is off.
     */
    public static void callGetOldChats(Context apContext, String asIdUser, String asOffset, boolean lbShowLoader) {

        try {
            String lStrAction = Keys.accion_old_chats + asIdUser + asOffset;
            String lStrHeader = MRoute.getHeader(lStrAction);

            // isEmpty is called on asOffset, so a null offset throws here and ends in the catch
            // block with nothing sent.
            if (!asOffset.isEmpty()) {
                lStrAction += "?items=50";
            }

            MTarea oTarea = new MTarea(apContext, lStrAction, Keys.GET_OLD_CHATS, "", lStrHeader, Keys.GET);
            oTarea.showLoader(false);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("callGetOldChats E:" + e.toString());
        }
    }

    /**
     * Requests an indexing page named language, colon, page number, ".json". For example, ("es",
     * 3) gives "es:3.json". There is no header and no base path is added here.
     */
    public static void call_indexing_list(Context apContext, String asLang, int aiPage) {

        try {
            String lStrAction = asLang + ":" + aiPage + ".json";
            MTarea oTarea = new MTarea(apContext, lStrAction, Keys.INDEXING_LIST, "", "", Keys.GET);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_indexing E:" + e.toString());
        }
    }

    /**
     * Requests a profile file at the caller's url with ".json" added. There is no header, and
     * setSafeCall(false) is applied to the task. The result uses the same GET_EXTENDED_PROFILE
     * constant as callGetExtendedProfile.
     */
    public static void call_indexing_profile(Context apContext, Map<String, Object> aoData) {

        try {
            String lStrAction = aoData.get("url") + ".json";
            MTarea oTarea = new MTarea(apContext, lStrAction, Keys.GET_EXTENDED_PROFILE, "", "", Keys.GET);
            oTarea.setSafeCall(false);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_indexing_profile E:" + e.toString());
        }
    }


    /**
     * Country list without a session header. Utiles.getCredential(true) supplies three parts: the
     * credential is appended to the path, and the tag and nonce are sent as fields alongside GET.
     */
    public static void callGetCountries(Context apContext) {
        try {
            // All three parts are read from this one returned map, so the credential in the path
            // and the tag and nonce in the fields belong together.
            Map<String, String> aoCredentials = Utiles.getCredential(true);
            String lsAction = aoCredentials.get("arg_credentials");

            List<NameValuePair> loParams = new ArrayList<NameValuePair>();
            loParams.add(new BasicNameValuePair("tag", aoCredentials.get("arg_aes_auth_tag")));
            loParams.add(new BasicNameValuePair("nonce", aoCredentials.get("arg_aes_nonce")));

            lsAction = Keys.accion_get_countries_ext + lsAction;
            MTarea oTarea = new MTarea(apContext, lsAction, Keys.GET_COUNTRIES, "", Keys.GET, loParams);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("callGetCountries E:" + e.toString());
        }
    }

    /**
     * Province list without a session. The path is the action, then the country id, then "/", then
     * the credential. The tag and nonce go as fields, and getCredential is called with true.
     */
    public static void callGetProvincesByCountryID(Context apContext, Map<String, Object> aoData) {
        try {
            String lsAction = Keys.accion_get_provinces_by_country_ext;
            lsAction += aoData.get("country") + "/";
            
            Map<String, String> aoCredentials = Utiles.getCredential(true);
            String lsCredentials = aoCredentials.get("arg_credentials");

            List<NameValuePair> loParams = new ArrayList<NameValuePair>();
            loParams.add(new BasicNameValuePair("tag", aoCredentials.get("arg_aes_auth_tag")));
            loParams.add(new BasicNameValuePair("nonce", aoCredentials.get("arg_aes_nonce")));

            // The credential is added after the country segment, so the path ends in
            // "<country>/<credential>".
            lsAction += lsCredentials;
            
            MTarea oTarea = new MTarea(apContext, lsAction, Keys.GET_PROVINCES, "", Keys.GET, loParams);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("callGetCitiesByProvinceID E:" + e.toString());
        }
    }

    /**
     * City list without a session. It is built the same way as the province call, but with the
     * province id and Keys.accion_get_cities_by_province_ext.
     */
    public static void callGetCitiesByProvinceID(Context apContext, Map<String, Object> aoData) {
        try {
            String lsAction = Keys.accion_get_cities_by_province_ext;
            lsAction += aoData.get("province") + "/";
            
            Map<String, String> aoCredentials = Utiles.getCredential(true);
            String lsCredentials = aoCredentials.get("arg_credentials");

            List<NameValuePair> loParams = new ArrayList<NameValuePair>();
            loParams.add(new BasicNameValuePair("tag", aoCredentials.get("arg_aes_auth_tag")));
            loParams.add(new BasicNameValuePair("nonce", aoCredentials.get("arg_aes_nonce")));

            lsAction += lsCredentials;
            
            MTarea oTarea = new MTarea(apContext, lsAction, Keys.GET_CITIES, "", Keys.GET, loParams);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("callGetCitiesByProvinceID E:" + e.toString());
        }
    }

    /**
     * Logged-out quick search. getCredential is called with false, unlike the geography calls. The
     * credential travels in the query string.
     */
    public static void callQuickSearch(Context apContext, Map<String, Object> aoData) {

        try {
            // Five segments are used here: seek, age1, age2, to and in. The signed callQuickSearch
            // also adds photo and online. A missing key gives "null" in its segment.
            String lStrAction = Keys.accion_quick_search_ext + "seek/" + aoData.get("seek") + "/age1/" + aoData.get("age1") + "/age2/" + aoData.get("age2") + "/to/" + aoData.get("to") + "/in/" + aoData.get("in") + "/";

            Map<String, String> aoCredentials = Utiles.getCredential(false);
            String lsCredentials = aoCredentials.get("arg_credentials");

            List<NameValuePair> loParams = new ArrayList<NameValuePair>();
            loParams.add(new BasicNameValuePair("tag", aoCredentials.get("arg_aes_auth_tag")));
            loParams.add(new BasicNameValuePair("nonce", aoCredentials.get("arg_aes_nonce")));

            String lStrHeader = "";
            String lStrGet    = "?page=" + aoData.get("page") + "&items=50";
            // The page query comes first and the credential is added after it. For page 0 the tail
            // reads "?page=0&items=50&credential=<value>".
            lStrAction += lStrGet + "&credential=" + lsCredentials;

            // Sent as GET with the tag and nonce in the field list, and with an empty header.
            MTarea oTarea = new MTarea(apContext, lStrAction, Keys.QUICKSEARCH, lStrHeader, Keys.GET, loParams);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_homepage E:" + e.toString());
        }
    }

    /**
     * Paged VIP list, signed over the bare action.
     */
    public static void call_vip(Fragment apFragment, Context apContext, Map<String, Object> aoData) {

        try {
            String lStrAction = Keys.accion_vip;
            String lStrHeader = MRoute.getHeader(lStrAction);
            MTarea oTarea = new MTarea(apFragment, apContext, MRoute.getUnsafeHeader(lStrAction, Integer.parseInt(aoData.get("page").toString())), Keys.VIPLIST, "", lStrHeader, Keys.GET);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_vip E:" + e.toString());
        }

    }

    /**
     * The caller's endpoint is used as the action, so the signed string is "method=/" plus that
     * endpoint. The result is handled under the same PREMIUM_VIP constant as call_premium_vip.
     */
    public static void call_campaign_vip(Context apContext, String asEndPoint) {

        try {
            String lStrAction = asEndPoint;
            String lStrHeader = MRoute.getHeader(lStrAction);
            MTarea oTarea = new MTarea(apContext, lStrAction, Keys.PREMIUM_VIP, "", lStrHeader, Keys.GET);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_campaign_vip E:" + e.toString());
        }
    }

    /**
     * Credits version of call_campaign_vip. The caller's endpoint is the action, and the result
     * uses the PREMIUM_CREDITS constant.
     */
    public static void call_campaign_credits(Context apContext, String asEndPoint) {

        try {
            String lStrAction = asEndPoint;
            String lStrHeader = MRoute.getHeader(lStrAction);
            MTarea oTarea = new MTarea(apContext, lStrAction, Keys.PREMIUM_CREDITS, "", lStrHeader, Keys.GET);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_campaign_credits E:" + e.toString());
        }
    }

    public static void call_verification(Context apContext, Map<String, String> aoCredentials) {

        try {
            String lsAction = "";
            // With an empty action the signed string is "method=/&date=<date>". aoCredentials is
            // not sent.
            String lStrHeader = MRoute.getHeader(lsAction);

            // Both the action and the Keys constant passed here are empty strings.
            MTarea oTarea = new MTarea(apContext, lsAction, "", "", lStrHeader, Keys.GET);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_verification E:" + e.toString());
        }
    }

    /**
     * Deletes the chosen chats. usersToDelete goes through toString into a single field, so the
     * caller decides its format. The request is a POST, not a DELETE, and is signed over the fixed
     * action.
     */
    public static void call_delete_selected_chats(Fragment apFragment, Context apContext, Map<String, Object> aoData) {

        try {
            String lsAction = Keys.accion_delete_selected_chats;

            List<NameValuePair> loParams = new ArrayList<NameValuePair>(1);
            loParams.add(new BasicNameValuePair("usersToDelete", aoData.get("usersToDelete").toString()));

            // Signed after the field list is built. The order does not matter here, because the
            // action does not change.
            String lsHeader = MRoute.getHeader(lsAction);

            MTarea oTarea = new MTarea(apFragment, apContext, lsAction, Keys.DELETE_SELECTED_CHATS, lsHeader, Keys.POST, loParams);
            oTarea.execute();
        } catch (final Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("call_delete_selected_chats E:" + e.toString());
        }

    }

}
