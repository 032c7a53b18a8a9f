/*
 * Holds a shared list of Persona objects keyed by getId(), set as a whole, updated one entry at a
 * time, read, looked up and cleared. The instance is created lazily by getInstance, and
 * constructing another one re-points the shared reference at it.
 */
package com.melsavo.app.gestores;

import com.melsavo.app.basemodelos.Persona;

import java.util.ArrayList;

public class PersonaVisitsManager {
    private ArrayList<Persona> elements;
    private static PersonaVisitsManager manager;

    public PersonaVisitsManager () {
        elements = new ArrayList<Persona> ();
        manager = this;
    }

    public static PersonaVisitsManager getInstance () {
        if (manager == null) {
            manager = new PersonaVisitsManager();
        }
        return manager;
    }

    /**
     * Uses the given list directly, so later edits by the caller change what this class returns.
     */
    public void SetElements (ArrayList<Persona> elements) {
        this.elements = elements;
    }

    /**
     * Replaces a same-id entry and moves it to the end of the list; an unmatched id is ignored
     * rather than appended.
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

    public ArrayList<Persona> getAll () {
        return elements;
    }

    /**
     * First id match wins; returns null when none is found.
     */
    public Persona getElementById(String id) {
        for (int i = 0; i < elements.size(); i++) {
            if (elements.get(i).getId().equals(id))
                return elements.get(i);
        }
        return null;
    }

    public void removeAll() {
        elements.clear();
    }
}
