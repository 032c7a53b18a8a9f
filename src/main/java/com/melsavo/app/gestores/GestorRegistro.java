/*
 * Turns JSON responses from registration and login calls into app state and result values. check
 * and getSuggestCities read a status object. On error code -224 they take the server time in
 * seconds from errorMessage and update the clock difference that AppMelsavo keeps. setData and
 * parseJson build a Sesion and an Info from userInfo and store both on the AppMelsavo singleton.
 * parseJson also fills a Usuario and the push alert settings. procesar runs parseJson and maps the
 * user's status to an Mresponse operation code.
 */
package com.melsavo.app.gestores;

import android.content.Context;
import android.util.Base64;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melsavo.app.modelos.City;
import com.melsavo.app.modelos.Info;
import com.melsavo.app.modelos.Sesion;
import com.melsavo.app.modelos.Usuario;
import com.melsavo.app.utiles.Log;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GestorRegistro {


    /**
     * The constructor is private, so everything is reached through the static methods.
     */
    private GestorRegistro() {
    }

    /**
     * Returns -1 after a -224 clock correction and 1 when valid is true. Returns 0 when valid is
     * false or the JSON cannot be read, which includes a missing status or valid key.
     */
    public static int check(String jadata) {

        try {
            JSONObject json = new JSONObject(jadata);
            JSONObject estado = json.getJSONObject("status");
            if (estado.getInt("errorCode") == -224) {//error time no valido
                // errorMessage must parse as a whole number of seconds. Any other text throws
                // NumberFormatException, which this method does not catch.
                long tiempoSegundos = Long.parseLong(estado.getString("errorMessage"));
                long tiempo = tiempoSegundos * 1000;
                // The stored value is local time minus server time, in milliseconds. With a local
                // clock at 1,000,000 ms and errorMessage "990", the difference is 1,000,000 -
                // 990,000 = 10,000.
                long diff = System.currentTimeMillis() - tiempo;
                AppMelsavo.getInstance().setFechaServer(diff);
                return -1;
            }
            boolean isValid = json.getBoolean("valid");
            if (isValid) {
                return 1;
            }

        } catch (JSONException e) {
            Log.e("melsavo - GestorValidaciones", "Message: " + e.toString());
        }
        return 0;
    }


    public static String[] getProvinces(String datos) {
        String[] provincias = null;
        try {
            JSONObject oobj = new JSONObject(datos);


        } catch (JSONException e) {
            Log.e("melsavo - GestorValidaciones", "Message: " + e.toString());
        }
        return provincias;
    }

    /**
     * Returns null for null input, and also null after the same -224 clock correction that check
     * makes. Otherwise it returns a list, which may be empty. If an entry fails to parse, the
     * catch returns the cities added before it, so the caller can get a partial list.
     */
    public static ArrayList<City> getSuggestCities(String jData) {
        if (jData == null) return null;

        ArrayList<City> cities = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(jData);
            JSONObject status = json.getJSONObject("status");
            if (status.getInt("errorCode") == -224) {//error time no valido
                long tiempoSegundos = Long.parseLong(status.getString("errorMessage"));
                long tiempo = tiempoSegundos * 1000;
                long diff = System.currentTimeMillis() - tiempo;
                AppMelsavo.getInstance().setFechaServer(diff);
                return null;
            }


            // The listCities value is read as text and parsed again as a JSONArray. Each entry
            // must carry id, provinceId, countryId and label.
            String listCities = json.getString("listCities");
            JSONArray oRes = new JSONArray(listCities);
            for (int i = 0; i < oRes.length(); i++) {

                JSONObject item = oRes.getJSONObject(i);
                City c = new City();
                c.setId(item.getInt("id"));
                c.setProvinceId(item.getInt("provinceId"));
                c.setCountryId(item.getInt("countryId"));
                c.setLabel(item.getString("label"));
                cities.add(c);
            }

        } catch (JSONException e) {
            Log.e("melsavo - getSuggestCities", "Message: " + e.toString());
        }
        return cities;
    }


    /**
     * Fills only a Sesion and an Info, never a Usuario. A nonzero errorCode copies the code and
     * message into the response and sets the error flag. A zero code builds the session and the
     * info.
     */
    public static Mresponse setData(String jdata) {
        Mresponse respuesta = new Mresponse();
        try {
            JSONObject json = new JSONObject(jdata);

            JSONObject status = new JSONObject(json.getString("status"));
            int errorCode = status.getInt("errorCode");

            if (errorCode != 0) {
                respuesta.setErrorCode(errorCode);
                respuesta.setErrorMessage(status.getString("errorMessage"));
                respuesta.setError(true);


            } else

            {
                JSONObject user = json.getJSONObject("userInfo");
                Sesion sesion = new Sesion();
                sesion.setUserId(user.getString("userId"));
                sesion.setAccessToken(json.getString("accessToken"));
                sesion.setSecretToken(json.getString("secretToken"));

                // The session is stored before the Info keys are read. If one of those keys is
                // missing, the session stays set, setInfo is never called, and the catch reports
                // an error.
                AppMelsavo.getInstance().setSesion(sesion);

                // RELLENAMOS EL OBJETO INFO
                JSONObject qs = user.getJSONObject("quickSearch");
                JSONObject ml = user.getJSONObject("myLists");
                JSONObject p = user.getJSONObject("profile");

                Info i = new Info();
                i.setQuick_search_to(qs.getInt("to"));

                i.setQuick_search_max_age(qs.getInt("maximumAge"));

                i.setQuick_search_min_age(qs.getInt("minimumAge"));

                i.setQuick_search_where(qs.getString("where"));

                i.setQuick_search_looking(qs.getInt("lookingFor"));

                i.setMy_list_visits(ml.getInt("visits"));

                i.setMy_list_messages(ml.getInt("messages"));

                i.setMy_list_chats(ml.getInt("chats"));

                i.setMy_list_mobis(ml.getInt("mobis"));

                i.setMy_list_likes(ml.getInt("likes"));

                i.setProfile_search_in(p.getInt("searchIn"));

                AppMelsavo.getInstance().setInfo(i);

                respuesta.setError(false);
            }
        } catch (JSONException e) {
            // A code of 0 with the error flag set marks a local parse failure. A successful
            // response also has code zero, but its error flag is false.
            respuesta.setErrorCode(0);
            respuesta.setErrorMessage("Error interno en la aplicación");
            respuesta.setError(true);
            Log.e("melsavo - getUserId", "Message: " + e.toString());
        }
        return respuesta;
    }

    /**
     * Always returns a Usuario, filled as far as parsing got: a JSONException stops the work and
     * leaves the later fields unset. Exceptions that are not JSONException are not caught here and
     * reach the caller.
     */
    public static Usuario parseJson(Context context, String jdata, boolean autologin) {
        Usuario usuario = new Usuario();
        try {
            JSONObject json = new JSONObject(jdata);
            // When a result key is present, its text is parsed and replaces json, so all keys
            // below are read from that inner object.
            if (json.has("result")) {
                String ss = json.getString("result");
                json = new JSONObject(ss);

            }
            try {
                // This block is optional. The offset is server time minus local time in ms, the
                // opposite sign of the difference that check stores. For example, time 1,000 s
                // against a local clock of 999,000 ms gives +1,000. A missing time only logs.
                long time = json.getLong("time");
                long dato = (time * 1000) - System.currentTimeMillis();
                AppMelsavo.getInstance().setOffsetTime(dato);
            } catch (Exception ex) {
                Log.e("Actualizacion de time no llega en todos los servicios de acceso: " + ex.toString());
            }


            JSONObject user = json.getJSONObject("userInfo");
            // version
            JSONObject version = json.getJSONObject("version");
            // Version handling runs before the session is stored. If it throws, setSesion and
            // everything after it are never reached.
            SettingsManager.getInstance().procesarVersion(context, version);
            Sesion sesion = new Sesion();
            sesion.setUserId(user.getString("userId"));
            sesion.setAccessToken(json.getString("accessToken"));
            sesion.setSecretToken(json.getString("secretToken"));
            sesion.setAutologin(autologin);


            // From this point AppMelsavo holds the new session even if later profile keys are
            // missing. setUsuario and setInfo run only at the very end.
            AppMelsavo.getInstance().setSesion(sesion);


            // RELLENAMOS EL OBJETO INFO
            JSONObject qs = user.getJSONObject("quickSearch");
            JSONObject ml = user.getJSONObject("myLists");
            JSONObject p = user.getJSONObject("profile");

            Info i = new Info();

            // The quick search keys are optional as a group. The first missing key skips the
            // remaining ones, and Info keeps the values already set.
            try {
                i.setQuick_search_to(qs.getInt("to"));

                i.setQuick_search_max_age(qs.getInt("maximumAge"));

                i.setQuick_search_min_age(qs.getInt("minimumAge"));

                i.setQuick_search_where(qs.getString("where"));

                i.setQuick_search_looking(qs.getInt("lookingFor"));
            } catch (Exception ee) {

            }


            // A missing myLists key or a missing searchIn key is treated differently from quick
            // search. It throws to the outer catch, and then neither usuario nor info is stored in
            // AppMelsavo.
            i.setMy_list_visits(ml.getInt("visits"));

            i.setMy_list_messages(ml.getInt("messages"));

            i.setMy_list_chats(ml.getInt("chats"));

            i.setMy_list_mobis(ml.getInt("mobis"));

            i.setMy_list_likes(ml.getInt("likes"));

            i.setProfile_search_in(p.getInt("searchIn"));
            // el usuario

            usuario.setPhotoStatus(p.getInt("photoStatus"));
            usuario.setEmail(p.getString("email"));
            // The login email is recorded on AppMelsavo as soon as it is read, before the rest of
            // the profile is parsed.
            AppMelsavo.getInstance().setUserLogin(usuario.getEmail());
            usuario.setPhotoURL(p.getString("photoURL"));
            usuario.setAlias(p.getString("alias"));
            usuario.setWhere(p.getInt("searchIn"));

            // When present, pwd is Base64 text; it is decoded as UTF-8 and stored through
            // setPassLogin. A decoding failure is reported to Crashlytics and logged, and parsing
            // continues.
            if (p.has("pwd")) {
                try {
                    String password = p.getString("pwd");
                    byte[] dd = Base64.decode(password, Base64.DEFAULT);
                    String pass2 = new String(dd, "UTF-8");
                    AppMelsavo.getInstance().setPassLogin(pass2);
                } catch (Exception exx) {
                    FirebaseCrashlytics.getInstance().recordException(exx);
                    FirebaseCrashlytics.getInstance().recordException(exx);
                    Log.e("Error al procesar pwd");

                }

            }

            try {
                // photoId is optional. A missing or non-integer value is reported to Crashlytics
                // and leaves the photo id unset.
                usuario.setPhotoId(p.getInt("photoId"));
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            usuario.setAge(p.getInt("age"));

            usuario.setGender(p.getInt("gender"));

            usuario.setSeek(p.getInt("seek"));

            int aa = p.getInt("status");

            usuario.setStatus(aa);

            int trial = p.getInt("trial");

            // Only the value 1 sets trial; any other value leaves it as the Usuario already had
            // it.
            if (trial == 1) {
                usuario.setTrial(true);
            }


            try {
                // signUpDate is optional. Any failure reading or converting it leaves inicio
                // unset, without logging.
                String signUpDate = p.getString("signUpDate");
                long rr = Utiles.processDateFromInicio(signUpDate);
                usuario.setInicio(rr);
            } catch (Exception e) {
            }

            int vip = p.getInt("vip");

            usuario.setVip(vip);

            int credits = p.getInt("credits");

            usuario.setCredits(credits);

            int onlymy = p.getInt("onlyMyLang");

            usuario.setOnlyLanguage(onlymy);

            // The language is 1 when lang is absent or not an integer.
            int language = 1;

            try {
                language = p.getInt("lang");
            } catch (Exception e) {
                // sin idioma configurado se usa el idioma por defecto
                language = 1;
            }

            usuario.setLanguage(language);

            // location must hold province, city, cityId, provinceId and countryId; only country
            // may be absent.
            JSONObject location = p.getJSONObject("location");


            usuario.setProvince(location.getString("province"));


            usuario.setCity(location.getString("city"));

            usuario.setCity_id(location.getInt("cityId"));

            usuario.setProvince_id(location.getInt("provinceId"));

            usuario.setCountry_id(location.getInt("countryId"));

            if (location.has("country")) {
                String country = location.getString("country");
                usuario.setCountry(country);
            }


            // RESOGEMOS EL OBJETO
            AppMelsavo.getInstance().setUsuario(usuario);

            // RESOGEMOS EL OBJETO INFO
            AppMelsavo.getInstance().setInfo(i);


            // The alerts array is optional as a whole. Each entry's id picks a push setter, which
            // receives the entry's onlineChecked value: 1 setPushMensajes, 2 setPushMobis, 3
            // setPushChat, 4 setPushVisita, 5 setPushFriendsOnline, 6 setPushAddFriend. Other ids
            // are ignored. Each test sits in its own try, so an entry missing id or onlineChecked
            // is skipped and the loop goes on.
            try {

                JSONArray alertas = user.getJSONArray("alerts");

                for (int j = 0; j < alertas.length(); j++) {
                    JSONObject gestor = alertas.getJSONObject(j);
                    try {
                        if (gestor.getInt("id") == 1)
                            AppMelsavo.getInstance().setPushMensajes(gestor.getInt("onlineChecked"));
                    } catch (Exception e) {
                    }
                    try {
                        if (gestor.getInt("id") == 2)
                            AppMelsavo.getInstance().setPushMobis(gestor.getInt("onlineChecked"));
                    } catch (Exception e) {
                    }
                    try {
                        if (gestor.getInt("id") == 3)
                            AppMelsavo.getInstance().setPushChat(gestor.getInt("onlineChecked"));
                    } catch (Exception e) {
                    }
                    try {
                        if (gestor.getInt("id") == 4)
                            AppMelsavo.getInstance().setPushVisita(gestor.getInt("onlineChecked"));
                    } catch (Exception e) {
                    }
                    try {
                        if (gestor.getInt("id") == 5)
                            AppMelsavo.getInstance().setPushFriendsOnline(gestor.getInt("onlineChecked"));
                    } catch (Exception e) {
                    }
                    try {
                        if (gestor.getInt("id") == 6)
                            AppMelsavo.getInstance().setPushAddFriend(gestor.getInt("onlineChecked"));
                    } catch (Exception e) {
                    }

                }
            } catch (Exception e) {
            }

        } catch (JSONException e) {
            // A failed parse sends Crashlytics a log line, not an exception record.
            FirebaseCrashlytics.getInstance().log("REGISTRO parse JSON E: " + e.toString());
            Log.e("gregistro parsejson", "Ex: " + e.toString());
        }
        return usuario;
    }


    /**
     * Returns an Mresponse whose operation tells the caller what to do next. A null or empty alias
     * gives an error with operation FATAL before the status is looked at.
     */
    public static Mresponse procesar(Context context, String jsonData, boolean autologin) {


        Mresponse response = new Mresponse();
        try {
            Usuario usuario = parseJson(context, jsonData, autologin);

            if (usuario.getAlias() == null || usuario.getAlias().isEmpty()) {// error de servicio
                response.setError(true);
                response.setOperation("FATAL");
                return response;
            }
            // Status -2 gives INACTIVE, 3 gives MISSING and 4 gives INCOMPLETE, each with the
            // error flag set. Statuses 1 and 2 clear the error flag. Any other status calls no
            // setter, so the response stays as Mresponse constructs it.
            switch (usuario.getStatus()) {
                case -2:// Inactivo
                    response.setError(true);
                    response.setOperation("INACTIVE");
                    break;
                case 1:
                    response.setError(false);
                    break;
                case 2:
                    response.setError(false);
                    break;
                case 3://  Faltan datos
                    response.setError(true);
                    response.setOperation("MISSING");
                    break;
                case 4:
                    response.setError(true);
                    response.setOperation("INCOMPLETE");
                    break;
            }

        } catch (Exception e) {
            // Catches anything parseJson lets through. It returns an error with the exception text
            // as the message and an empty operation.
            FirebaseCrashlytics.getInstance().log("REGISTRO: E: " + e.toString());
            response.setError(true);
            response.setErrorMessage(e.toString());
            response.setOperation("");
            Log.e("gregistro parsejson", "Ex: " + e.toString());
        }
        return response;
    }


}
