/*
 * Manages a lazily created, shared list of Persona objects keyed by getId(), with duplicate-free
 * adding, in-place replacement, wholesale replacement, lookup and clearing. Calling the
 * constructor directly also makes the new object the shared one that getInstance returns. Unlike
 * the other lookups here, getElementById tolerates a null list.
 */
package com.melsavo.app.gestores;

import com.melsavo.app.basemodelos.Persona;

import java.util.ArrayList;

public class PersonaRecentManager {
    private ArrayList<Persona> elements;
    private static PersonaRecentManager manager;

    public PersonaRecentManager () {
        elements = new ArrayList<Persona> ();
        manager = this;
    }

    public static PersonaRecentManager getInstance () {
        if (manager == null) {
            manager = new PersonaRecentManager();
        }
        return manager;
    }

    /**
     * Replacement moves the matched entry to the tail, so list order reflects update order: [A, B]
     * with a new A becomes [B, A]. An unmatched id adds nothing.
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
     * Appends only when the id is not yet present; a second add with an existing id keeps the
     * stored object.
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
     * Takes the caller's list as the backing list; passing null leaves getAll returning null.
     */
    public void SetElements (ArrayList<Persona> elements) {
        this.elements = elements;
    }

    public ArrayList<Persona> getAll () {
        return elements;
    }

    /**
     * Returns null both when the list is null and when no id matches.
     */
    public Persona getElementById(String id) {
        if (elements != null) {
            for (int i = 0; i < elements.size(); i++) {
                if (elements.get(i).getId().equals(id))
                    return elements.get(i);
            }
        }
        return null;
    }

    public void removeAll() {
        elements.clear();
    }
}
