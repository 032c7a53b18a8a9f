/*
 * Keeps one shared list of Persona objects identified by getId(), filled either by duplicate-free
 * add calls or by handing over a whole list, then read, updated entry by entry, looked up and
 * cleared. getInstance builds the instance on first use, and any later constructor call replaces
 * what it returns. getAll removes a dummy entry at the front before returning the same list object
 * it stores.
 */
package com.melsavo.app.gestores;

import com.melsavo.app.basemodelos.Persona;

import java.util.ArrayList;

public class PersonaRecomenManager {
    private ArrayList<Persona> elements;
    private static PersonaRecomenManager manager;

    public PersonaRecomenManager () {
        elements = new ArrayList<Persona> ();
        manager = this;
    }

    public static PersonaRecomenManager getInstance () {
        if (manager == null) {
            manager = new PersonaRecomenManager();
        }
        return manager;
    }

    public void procesar () {
    }

    public void removeAll() {
        elements.clear();
    }

    /**
     * The id scan runs before appending, so each id is stored at most once and its first object is
     * kept.
     */
    public void add (Persona element) {
        if (elements == null) {
            elements = new ArrayList<Persona> ();
        }
        boolean existe = false;
        for (int i = 0; i < elements.size(); i++) {
            if (elements.get(i).getId().equals(element.getId())) {
                existe = true;
                break;
            }
        }
        if (!existe) {
            elements.add(element);
        }
    }

    /**
     * A matched entry is removed and the argument appended, so it moves to the end; no match means
     * no change.
     */
    public void setElement (Persona element) {
        if (elements == null) {
            elements = new ArrayList<Persona> ();
        }
        for (int i = 0; i < elements.size(); i++) {
            if (elements.get(i).getId().equals(element.getId())) {
                elements.remove(i);
                elements.add(element);
                break;
            }
        }
    }

    /**
     * Assigns the caller's list without copying, so both sides share one list from then on.
     */
    public void SetElements (ArrayList<Persona> elements) {
        this.elements = elements;
    }

    /**
     * Only index 0 is checked for a placeholder; with [dummy, A, B] the result and the stored list
     * both become [A, B].
     */
    public ArrayList<Persona> getAll () {
        if (elements.size() > 0 && elements.get(0).isDummy()) {
            elements.remove(0);
        }
        return elements;
    }

    public Persona getElementById(String id) {
        for (int i = 0; i < elements.size(); i++) {
            if (elements.get(i).getId().equals(id))
                return elements.get(i);
        }
        return null;
    }
}
