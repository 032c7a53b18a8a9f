/*
 * Parses server responses about users and looks them up by id across the app. procesar and
 * procesarTeRecomendamos read the JSON, store total counts on AppMelsavo, build Persona objects
 * through procesarPersona(JSONObject, boolean) and pass the resulting lists to the per-category
 * managers for online, new, recent, featured and recommended users. getFromAllByElement and
 * updateElementById search those managers together with the chats, conversations, lists, visits,
 * mobis and friends-online managers. This lets one person be found or refreshed wherever it
 * appears.
 */
package com.melsavo.app.gestores;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melsavo.app.R;
import com.melsavo.app.basemodelos.Persona;
import com.melsavo.app.modelos.Mensaje;
import com.melsavo.app.modelos.ZodiacTypes;
import com.melsavo.app.utiles.Log;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersonaManager {

    private static PersonaManager manager;

    /**
     * Set only through SetElements, or on demand by setElement; the constructor leaves it null, so
     * getAll can return null.
     */
    private ArrayList<Persona> elements;
    /**
     * The per-category lists are rebuilt on each call to procesar or procesarTeRecomendamos and
     * then handed to the matching managers.
     */
    private ArrayList<Persona> personas_online;
    private ArrayList<Persona> personas_ultimos;
    private ArrayList<Persona> personas_nuevos;
    private ArrayList<Persona> personas_destacados;
    private ArrayList<Persona> personas_recomendados;


    /**
     * As with the other managers, constructing an instance makes it the one getInstance returns.
     */
    public PersonaManager(){
        personas_online = new ArrayList<>();
        personas_ultimos = new ArrayList<>();
        personas_nuevos = new ArrayList<>();
        personas_destacados = new ArrayList<>();
        personas_recomendados = new ArrayList<>();
        manager = this;
    }

    public static PersonaManager getInstance(){
        if (manager == null) {
            manager = new PersonaManager();
        }

        return manager;
    }

    public void SetElements(ArrayList<Persona> elements){
        this.elements = elements;
    }

    public ArrayList<Persona> getAll() {
        return this.elements;
    }

    public void setElement(Persona persona){
        if (this.elements == null){
            this.elements = new ArrayList<>();
        }

        for (int i = 0; i < getAll().size(); i++){
            Persona p = this.elements.get(i);
            if (p.getId().equals(persona.getId())){
                getAll().remove(i);
                getAll().add(persona);
                break;
            }
        }
    }

    /**
     * Parses nothing: it searches the PersonaListasManager list for the given id and returns the
     * first match, or null when there is no match or the list is null.
     */
    public Persona procesarPersona(String id) {

        ArrayList<Persona> personas = PersonaListasManager.getInstance().getAll();

        if (personas != null) {
            for (int i = 0; i < personas.size(); i++) {
                Persona p = personas.get(i);
                if (p.getId().equals(id)) {
                    return p;
                }
            }
        }

        return null;
    }

    /**
     * Each manager that already holds the id receives the new object through its own setElement,
     * which matches on persona.getId() rather than on id; managers without the id are left
     * untouched. An exception from any manager stops the remaining updates and is only recorded.
     */
    public void updateElementById(String id, Persona persona) {
        try {

            if (PersonaOnlineManager.getInstance().getElementById(id) != null) {
                PersonaOnlineManager.getInstance().setElement(persona);
            }

            if (PersonaRecentManager.getInstance().getElementById(id) != null) {
                PersonaRecentManager.getInstance().setElement(persona);
            }

            if (PersonaNewManager.getInstance().getElementById(id) != null) {
                PersonaNewManager.getInstance().setElement(persona);
            }

            if (PersonaFeaturedManager.getInstance().getElementById(id) != null) {
                PersonaFeaturedManager.getInstance().setElement(persona);
            }

            if (PersonaConversacionesManager.getInstance().getElementById(id) != null) {
                PersonaConversacionesManager.getInstance().setElement(persona);
            }

            if (PersonaMobisManager.getInstance().getElementById(id) != null) {
                PersonaMobisManager.getInstance().setElement(persona);
            }

            if (PersonaVisitsManager.getInstance().getElementById(id) != null) {
                PersonaVisitsManager.getInstance().setElement(persona);
            }

            if (PersonaListasManager.getInstance().getElementById(id) != null) {
                PersonaListasManager.getInstance().setElement(persona);
            }

            if (FriendsOnlineManager.getInstance().getElementById(id) != null) {
                FriendsOnlineManager.getInstance().setElement(persona);
            }

            if (PersonaChatsManager.getInstance().getElementById(id) != null) {
                PersonaChatsManager.getInstance().setElement(persona);
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Searches in a fixed order and returns the first hit: online, recent, new, featured, the
     * lists manager through procesarPersona, conversations, mobis, visits, the lists manager
     * directly, friends online, then chats. When an id sits in several managers, the earliest
     * one's object wins. Returns null if none holds it or if a lookup throws before any match.
     */
    public Persona getFromAllByElement(String id) {
        Persona persona = null;
        try {
            persona = PersonaOnlineManager.getInstance().getElementById(id);
            if (persona != null) {
                return persona;
            }

            persona = PersonaRecentManager.getInstance().getElementById(id);
            if (persona != null) {
                return persona;
            }

            persona = PersonaNewManager.getInstance().getElementById(id);
            if (persona != null) {
                return persona;
            }

            persona = PersonaFeaturedManager.getInstance().getElementById(id);
            if (persona != null) {
                return persona;
            }

            persona = procesarPersona(id);
            if (persona != null) {
                return persona;
            }

            persona = PersonaConversacionesManager.getInstance().getElementById(id);
            if (persona != null) {
                return persona;
            }

            persona = PersonaMobisManager.getInstance().getElementById(id);
            if (persona != null) {
                return persona;
            }

            persona = PersonaVisitsManager.getInstance().getElementById(id);
            if (persona != null) {
                return persona;
            }

            persona = PersonaListasManager.getInstance().getElementById(id);
            if (persona != null) {
                return persona;
            }

            persona = FriendsOnlineManager.getInstance().getElementById(id);
            if (persona != null) {
                return persona;
            }

            persona = PersonaChatsManager.getInstance().getElementById(id);
            if (persona != null) {
                return persona;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return persona;
    }

    public Mensaje getMensajeElementById(int idMensaje, int idComunicacion) {
        Mensaje m = MensajesManager.getInstance().getElementById(idMensaje);
        return m;
    }

    /**
     * Returns false when the response is read and true only when the outer structure fails to
     * parse. In that second case the four managers keep their previous lists.
     */
    public boolean procesar(String result){
        try {

            boolean haserror = false;
            JSONObject objetoValues = new JSONObject(result);
            // The response is nested: "result" holds "items", which holds the "new", "online",
            // "recent" and "featured" sections, each with its own "totalItems" and "items". Every
            // level is read as text and parsed again.
            objetoValues = new JSONObject(objetoValues.getString("result"));
            objetoValues = new JSONObject(objetoValues.getString("items"));

            JSONObject objecto_nuevo = new JSONObject(objetoValues.getString("new"));
            JSONObject objecto_online = new JSONObject(objetoValues.getString("online"));
            JSONObject objecto_recent = new JSONObject(objetoValues.getString("recent"));
            JSONObject objecto_featured = new JSONObject(objetoValues.getString("featured"));

            // Totals are written before the item arrays are parsed, so if a later step throws,
            // AppMelsavo already has the new counts while the managers keep their old lists.
            AppMelsavo.getInstance().setTotalfeaturedItems(objecto_featured.getInt("totalItems"));
            AppMelsavo.getInstance().setTotalnewItems(objecto_nuevo.getInt("totalItems"));
            AppMelsavo.getInstance().setTotalrecentItems(objecto_recent.getInt("totalItems"));
            AppMelsavo.getInstance().setTotalonlineItems(objecto_online.getInt("totalItems"));

            JSONArray nuevos = new JSONArray(objecto_nuevo.getString("items"));
            JSONArray online = new JSONArray(objecto_online.getString("items"));
            JSONArray recents = new JSONArray(objecto_recent.getString("items"));
            JSONArray destacados = new JSONArray(objecto_featured.getString("items"));

            Persona p = null;

            personas_nuevos = new ArrayList<>();
            personas_destacados = new ArrayList<>();
            personas_online = new ArrayList<>();
            personas_ultimos = new ArrayList<>();

            // Each section is filled in its own loop with esRecientes false, so users with a
            // non-zero status come back as null and are not added.
            for (int i = 0; i < destacados.length(); i++){
                // A bad item is recorded and logged without ending the loop, so the rest of the
                // section is still read.
                try {
                    JSONObject jo = destacados.getJSONObject(i);
                    String payload = jo.getString("user");
                    p = procesarPersona(new JSONObject(payload), false);
                } catch (Exception ex){
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    Log.e("Error listashome: " + ex.toString());
                }

                if (p != null) {
                    personas_destacados.add(p);
                }
            }

            for (int i = 0; i < nuevos.length(); i++){
                try {
                    JSONObject jo = nuevos.getJSONObject(i);
                    String payload = jo.getString("user");
                    p = procesarPersona(new JSONObject(payload), false);
                } catch (Exception ex){
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    Log.e(">Error: " + ex.toString());
                }

                if (p != null) {
                    personas_nuevos.add(p);
                }
            }

            for (int i = 0; i < recents.length(); i++){
                try {
                    JSONObject jo = recents.getJSONObject(i);
                    String payload = jo.getString("user");
                    p = procesarPersona(new JSONObject(payload), false);
                } catch (Exception ex){
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    Log.e(">Error: " + ex.toString());
                }

                if (p != null) {
                    personas_ultimos.add(p);
                }
            }

            for (int i = 0; i < online.length(); i++){
                try {
                    JSONObject jo = online.getJSONObject(i);
                    String payload = jo.getString("user");
                    p = procesarPersona(new JSONObject(payload), false);
                } catch (Exception ex){
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    Log.e(">Error: " + ex.toString());
                }

                if (p != null) {
                    personas_online.add(p);
                }
            }

            // The four lists reach their managers only after all sections are read, so the
            // categories are replaced together.
            PersonaOnlineManager.getInstance().SetElements(personas_online);
            PersonaNewManager.getInstance().SetElements(personas_nuevos);
            PersonaRecentManager.getInstance().SetElements(personas_ultimos);
            PersonaFeaturedManager.getInstance().SetElements(personas_destacados);

            return haserror;
        } catch(Exception ex){
            FirebaseCrashlytics.getInstance().recordException(ex);
            return true;
        }
    }

    /**
     * Follows the pattern of procesar for a single section, where "result" holds "items" and
     * "totalItems" directly; the count goes to AppMelsavo and the parsed users to
     * PersonaRecomenManager. Here the count is stored after the items array has parsed. Returns
     * true only when the outer parsing fails, which leaves that manager's previous list.
     */
    public boolean procesarTeRecomendamos(String result){
        try {
            boolean haserror = false;
            JSONObject objetoValues = new JSONObject(result);
            objetoValues = new JSONObject(objetoValues.getString("result"));
            JSONArray destacados = new JSONArray(objetoValues.getString("items"));

            AppMelsavo.getInstance().setTotalrecomenItems(objetoValues.getInt("totalItems"));

            Persona p = null;

            personas_recomendados = new ArrayList<>();

            for (int i = 0; i < destacados.length(); i++){
                try {
                    JSONObject jo = destacados.getJSONObject(i);
                    String payload = jo.getString("user");
                    p = procesarPersona(new JSONObject(payload), false);
                } catch (Exception ex){
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    Log.e("Error listashome: " + ex.toString());
                }

                if (p != null){
                    personas_recomendados.add(p);
                }
            }

            PersonaRecomenManager.getInstance().SetElements(personas_recomendados);

            return haserror;
        } catch(Exception ex){
            FirebaseCrashlytics.getInstance().recordException(ex);
            return true;
        }
    }

    /**
     * Builds a Persona from one user object. A present, non-zero status ends parsing: with
     * esRecientes true the caller gets a basic Persona with id, alias, photo and empty location,
     * otherwise null. With status 0 or absent, the full object is built and any basic one is
     * dropped. A missing required key (id, alias, photoURL, gender, online, zodiac, zodiacId)
     * returns the persona filled so far; for example, no "online" gives a Persona with id, name
     * and photo but no connection state.
     */
    public Persona procesarPersona(JSONObject jo, boolean esRecientes){
        Persona persona = null;

        try {

            int status = 0;

            if (jo.has("status")) {
                status = jo.getInt("status");
                if (esRecientes)
                {
                    persona = new Persona();
                    persona.setId(jo.getString("id"));
                    persona.setNombre(jo.getString("alias"));
                    persona.setImagen(jo.getString("photoURL"));
                    persona.setEdad(0);
                    persona.setId_country(0);
                    persona.setCiudad("");
                    persona.setCountry("");
                    persona.setProvincia("");
                    persona.setId_ciudad(0);
                }
            }

            // Example: status 2 with esRecientes false returns null here, while status 0 continues
            // even when esRecientes was true.
            if (status != 0) return persona;

            persona = new Persona();
            persona.setId(jo.getString("id"));
            persona.setNombre(jo.getString("alias"));
            persona.setImagen(jo.getString("photoURL"));
            // The second photo copy and the age are optional, and their errors are swallowed so
            // the remaining fields are still read.
            try {
                persona.setImagen_real(jo.getString("photoURL"));
            } catch (Exception ignored){

            }
            persona.setGenero(jo.getInt("gender"));
            try {
                persona.setEdad(jo.getInt("age"));
            } catch (Exception ignored){

            }
            if (jo.has("presentation")) {
                persona.setPresentacion(jo.getString("presentation"));
            }
            if (jo.has("seek")) {
                persona.setBusco(jo.getInt("seek"));
            }
            if (jo.has("offlineWhen")) {
                persona.setOfflineWhen(jo.getString("offlineWhen"));
            }
            if (jo.has("compatible")) {
                JSONObject loc = jo.getJSONObject("compatible");
                persona.setCompatible(loc.getInt("errorCode"));
            }

            // Any missing location field resets city, country and province text, the city id and
            // the country id to empty or 0.
            try {
                JSONObject loc = jo.getJSONObject("location");
                persona.setCiudad(loc.getString("city"));
                persona.setCountry(loc.getString("country"));
                persona.setId_ciudad(loc.getInt("cityId"));
                persona.setId_provincia(loc.getInt("provinceId"));
                persona.setProvincia(loc.getString("province"));
                persona.setId_country(loc.getInt("countryId"));
            } catch (Exception ex){
                persona.setId_country(0);
                persona.setCiudad("");
                persona.setCountry("");
                persona.setProvincia("");
                persona.setId_ciudad(0);
            }

            // vip keeps the Persona default when the key is absent; only the value 1 sets it to
            // true.
            if (jo.has("vip")) {
                int vip = jo.getInt("vip");
                if (vip == 1) {
                    persona.setVip(true);
                } else {
                    persona.setVip(false);
                }
            }

            persona.setIsconectado(jo.getInt("online"));

            persona.setZodiac(jo.getString("zodiac"));
            // getZodiacResId throws for a zodiacId that is not numeric, and that exception reaches
            // the catch below after the zodiac text has already been set.
            persona.setZodiacImgResId(getZodiacResId(jo.getString("zodiacId")));

        } catch (Exception e){
            // Errors whose text mentions "zodiac" are not logged, but the partly built persona is
            // still returned, as for any other error.
            if (!e.toString().contains("zodiac")) {
                Log.e("Error al procesar la persona: " + e.toString());
            }
            return persona;
        }

        return persona;
    }

    /**
     * Maps the numeric zodiac id to a drawable resource through the ZodiacTypes constants. An id
     * that matches no case returns null, and text that is not an integer throws
     * NumberFormatException.
     */
    private Integer getZodiacResId(String s) {
        Integer zodiacImageResId = null;
        switch (Integer.parseInt(s)){
            case ZodiacTypes.CAPRICORN:
                zodiacImageResId = R.drawable.ic_zod_capricorn;
                break;
            case ZodiacTypes.AQUARIUS:
                zodiacImageResId = R.drawable.ic_zod_aquarius;
                break;
            case ZodiacTypes.PISCES:
                zodiacImageResId = R.drawable.ic_zod_pisces;
                break;
            case ZodiacTypes.ARIES:
                zodiacImageResId = R.drawable.ic_zod_aries;
                break;
            case ZodiacTypes.TAURUS:
                zodiacImageResId = R.drawable.ic_zod_taurus;
                break;
            case ZodiacTypes.GEMINI:
                zodiacImageResId = R.drawable.ic_zod_gemini;
                break;
            case ZodiacTypes.CANCER:
                zodiacImageResId = R.drawable.ic_zod_cancer;
                break;
            case ZodiacTypes.LEO:
                zodiacImageResId = R.drawable.ic_zod_leo;
                break;
            case ZodiacTypes.VIRGO:
                zodiacImageResId = R.drawable.ic_zod_virgo;
                break;
            case ZodiacTypes.LIBRA:
                zodiacImageResId = R.drawable.ic_zod_libra;
                break;
            case ZodiacTypes.SCORPIO:
                zodiacImageResId = R.drawable.ic_zod_scorpio;
                break;
            case ZodiacTypes.SAGITTARIUS:
                zodiacImageResId = R.drawable.ic_zod_sagittarius;
                break;
        }
        return zodiacImageResId;
    }
}
