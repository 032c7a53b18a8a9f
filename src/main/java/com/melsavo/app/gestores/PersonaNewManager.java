/*
 * Holds a shared list of Persona objects keyed by getId(), which callers replace wholesale, extend
 * without duplicate ids, update entry by entry, query by id or clear. The instance is created
 * lazily by getInstance, and any constructor call replaces the shared reference. Reading the list
 * through getAll first discards a placeholder entry if one sits at the front.
 */
package com.melsavo.app.gestores;

import com.melsavo.app.basemodelos.Persona;

import java.util.ArrayList;

public class PersonaNewManager {
    private ArrayList<Persona> elements;
    private static PersonaNewManager manager;

    public PersonaNewManager () {
        elements = new ArrayList<Persona> ();
        manager = this;
    }

    public static PersonaNewManager getInstance () {
        if (manager == null) {
            manager = new PersonaNewManager();
        }
        return manager;
    }

    /**
     * Adopts the given list as-is, so later changes through either reference show up in both. If
     * null is passed, getAll, getElementById and removeAll need setElement or add to recreate the
     * list first.
     */
    public void SetElements (ArrayList<Persona> elements) {
        this.elements = elements;
    }

    /**
     * Swaps in the argument for the entry with the same id and moves it to the end of the list. An
     * unknown id leaves the list unchanged.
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
     * Appends only when no stored entry shares the argument's id, so re-adding an id keeps the old
     * object.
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
     * Removes at most one placeholder, and only from index 0: [dummy, A] becomes [A], and the
     * removal changes the stored list, not just the result.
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

    public void removeAll() {
        elements.clear();
    }
}
