/*
 * Holds the shared list of featured Persona objects and can rebuild it from a server response.
 * procesar parses the response, reports the total count to AppMelsavo, turns each item's "user"
 * payload into a Persona through PersonaManager.procesarPersona and swaps the new list in. add,
 * setElement and getElementById work on the list by Persona id. PersonaManager.procesar also fills
 * this list through SetElements.
 */
package com.melsavo.app.gestores;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melsavo.app.basemodelos.Persona;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersonaFeaturedManager {

    private ArrayList<Persona> elements;
    private static PersonaFeaturedManager manager;

    public PersonaFeaturedManager(){
        this.elements = new ArrayList<Persona>();
        manager = this;
    }

    public static PersonaFeaturedManager getInstance(){
        if (manager == null) {
            manager = new PersonaFeaturedManager();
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
            this.elements = new ArrayList<Persona>();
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
     * Appends only when no entry shares the persona's id, so a second add with the same id leaves
     * the first object in place.
     */
    public void add(Persona persona){
        if (this.elements == null){
            this.elements = new ArrayList<Persona>();
        }

        boolean existe = false;

        for (int i = 0; i < getAll().size(); i++){
            Persona p = this.elements.get(i);
            if (p.getId().equals(persona.getId())){
                existe = true;
                break;
            }
        }

        if (!existe){
            getAll().add(persona);
        }

    }

    public Persona getElementById(String id) {
        Persona p = null;

        for (int i = 0; i < getAll().size(); i++){
            if ((getAll().get(i).getId().equals(id))){
                p = getAll().get(i);
                break;
            }
        }

        return p;
    }

    /**
     * The total count is stored before the items are read, so a failure later in parsing leaves
     * AppMelsavo with the new total and this manager with its old list.
     */
    public void procesar(String result){
        try {
            ArrayList<Persona> temppersonas = new ArrayList<Persona>();

            JSONObject objeto = new JSONObject(result);
            // The top-level "result" value is read as text and parsed again as JSON, and the same
            // happens to "items" and to each "user" below.
            objeto = new JSONObject(objeto.getString("result"));
            AppMelsavo.getInstance().setTotalfeaturedItems(objeto.getInt("totalItems"));
            JSONArray array = new JSONArray(objeto.getString("items"));

            for (int i = 0; i < array.length(); i++){
                JSONObject jo = array.getJSONObject(i);
                String payload = jo.getString("user");
                JSONObject jp = new JSONObject(payload);
                Persona p = PersonaManager.getInstance().procesarPersona(jp, false);
                // Null results from procesarPersona, such as users with a non-zero status, are
                // left out of the new list.
                if (p != null){
                    temppersonas.add(p);
                }
            }

            // The field is replaced only after every item has been read, so on any exception the
            // previous list stays in place.
            elements = temppersonas;
        } catch(Exception ex){
            FirebaseCrashlytics.getInstance().recordException(ex);
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    public void removeAll(){
        this.elements.clear();
    }
}
