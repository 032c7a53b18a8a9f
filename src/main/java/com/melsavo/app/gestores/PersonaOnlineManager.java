/*
 * Keeps a shared, id-keyed list of Persona objects that can be filled with duplicate-free adds or
 * a full replacement, updated in place, read, looked up and cleared. getInstance creates the
 * instance lazily, and every constructor call re-points the shared reference at the new object.
 * getAll strips a leading dummy entry before returning the live list.
 */
package com.melsavo.app.gestores;

import com.melsavo.app.basemodelos.Persona;

import java.util.ArrayList;

public class PersonaOnlineManager {
    private ArrayList<Persona> elements;
    private static PersonaOnlineManager manager;

    public PersonaOnlineManager () {
        elements = new ArrayList<Persona> ();
        manager = this;
    }

    public static PersonaOnlineManager getInstance () {
        if (manager == null) {
            manager = new PersonaOnlineManager();
        }
        return manager;
    }

    public void procesar () {
    }

    public void removeAll() {
        elements.clear();
    }

    /**
     * Scans for an equal id and appends only when none is found, so adding A twice stores it once
     * and keeps the first object.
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
     * Removes the entry with a matching id and appends the argument in its place at the end: [A,
     * B, C] with a new A gives [B, C, A]. Nothing is added for an id that is not stored.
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
     * Stores the caller's list reference directly, with no copy and no id check.
     */
    public void SetElements (ArrayList<Persona> elements) {
        this.elements = elements;
    }

    /**
     * Only the first element is tested, so a dummy at any later position stays in the list, and
     * the one at the front is removed permanently.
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
