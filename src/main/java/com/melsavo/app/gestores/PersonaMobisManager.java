/*
 * Keeps one shared, in-memory list of Persona objects matched by getId(), with bulk append,
 * replacement of a matched entry, a merge that skips known ids, and lookup by id. getInstance
 * builds the instance lazily, but each constructor call also overwrites the shared reference, so
 * the most recently built instance is the one callers get. getAll returns the list itself, so
 * whatever a caller does to that list is what every other method here sees.
 */
package com.melsavo.app.gestores;

import com.melsavo.app.basemodelos.Persona;

import java.util.ArrayList;

public class PersonaMobisManager {
    private ArrayList<Persona> elements;
    private static PersonaMobisManager manager;

    public PersonaMobisManager () {
        elements = new ArrayList<Persona> ();
        manager = this;
    }

    public static PersonaMobisManager getInstance () {
        if (manager == null) {
            manager = new PersonaMobisManager();
        }
        return manager;
    }

    /**
     * Appends every item of the argument without comparing ids, so calling it twice with the same
     * data stores duplicates. Only when the current list is null is the argument adopted as the
     * list itself.
     */
    public void SetElements (ArrayList<Persona> elements) {
        if (this.elements != null) {
            for (int i = 0; i < elements.size(); i++) {
                this.elements.add(elements.get(i));
            }
        } else {
            this.elements = elements;
        }
    }

    /**
     * Replaces the stored entry whose id equals the argument's, and the replacement moves to the
     * end: [A, B, C] with a new B becomes [A, C, B]. If no id matches, the list is left unchanged.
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
     * Appends each incoming Persona whose id is not already stored, keeping input order. The inner
     * scan runs over the growing list, so an id that appears twice in the input is added only
     * once.
     */
    public void setElementsFromEnviados(ArrayList<Persona> personas) {
        ArrayList<Persona> res = new ArrayList<> ();
        for (int i = 0; i < personas.size(); i++) {
            boolean existe = false;
            Persona p = personas.get(i);
            for (int j = 0; j < elements.size(); j++) {
                if (p.getId().equals(elements.get(j).getId())) {
                    existe = true;
                }
            }
            if (!existe) {
                elements.add(personas.get(i));
            }
        }

    }

    /**
     * Linear scan by id; returns the first match, or null when none matches.
     */
    public Persona getElementById(String id) {
        for (int i = 0; i < elements.size(); i++) {
            if (elements.get(i).getId().equals(id))
                return elements.get(i);
        }
        return null;
    }
}
