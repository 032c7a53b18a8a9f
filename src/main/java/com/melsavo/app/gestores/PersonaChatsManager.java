/*
 * Keeps a process-wide list of Persona objects for chats, reached through getInstance, and matches
 * entries on Persona.getId(). add appends only ids not already held, setElement swaps in a newer
 * object for an id already present, and getElementById returns the first match or null. Errors
 * while scanning are sent to Crashlytics instead of propagating.
 */
package com.melsavo.app.gestores;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melsavo.app.basemodelos.Persona;

import java.util.ArrayList;

public class PersonaChatsManager {

    private ArrayList<Persona> elements;
    private static PersonaChatsManager manager;

    /**
     * Each construction replaces the shared instance, so code that kept an older instance no
     * longer sees what getInstance returns.
     */
    public PersonaChatsManager(){
        this.elements = new ArrayList<Persona>();
        manager = this;
    }

    public static PersonaChatsManager getInstance(){
        if (manager == null) {
            manager = new PersonaChatsManager();
        }

        return manager;
    }

    public void removeAll(){
        // Walking backwards means a removal never shifts the indexes still to be visited, and the
        // loop ends with the list empty.
        for (int i = this.elements.size() - 1; i >= 0; i--){
            Persona p = this.elements.get(i);
            this.elements.remove(p);
        }
    }

    public void setElement(Persona persona){
        if (this.elements == null){
            this.elements = new ArrayList<Persona>();
        }

        // An id with no match adds nothing, and a matched entry moves to the end of the list
        // rather than keeping its index.
        for (int i = 0; i < getAll().size(); i++){
            Persona p = this.elements.get(i);
            if (p.getId().equals(persona.getId())){
                getAll().remove(i);
                getAll().add(persona);
                break;
            }
        }
    }

    public void add(Persona persona){
        if (this.elements == null){
            this.elements = new ArrayList<Persona>();
        }

        if (persona != null) {

            boolean existe = false;

            // An exception can only occur before a match is found, so after it is recorded existe
            // is still false and the persona is appended.
            try {
                for (Persona p : this.elements) {
                    if (p != null)
                        if (p.getId().equals(persona.getId())) {
                            existe = true;
                            break;
                        }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            if (!existe) {
                getAll().add(persona);
            }
        }
    }

    public void SetElements(ArrayList<Persona> elements){
        this.elements = elements;
    }

    public ArrayList<Persona> getAll() {
        return this.elements;
    }

    /**
     * Returns null when nothing matches, and also when the scan throws, for example on an entry
     * whose id is null.
     */
    public Persona getElementById(String id) {
        Persona p = null;
        try {
            for (int i = 0; i < getAll().size(); i++) {
                if ((getAll().get(i).getId().equals(id))) {
                    p = getAll().get(i);
                    break;
                }
            }
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return p;
    }

    public void clear(){
        this.elements.clear();
    }
}
