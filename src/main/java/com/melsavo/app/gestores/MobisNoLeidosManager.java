/*
 * Keeps a process-wide in-memory list of Mobi objects, filled through SetElements and read,
 * updated or pruned by id. getInstance creates the instance lazily, and the public constructor
 * also registers itself as the shared one.
 */
package com.melsavo.app.gestores;

import com.melsavo.app.modelos.Mobi;

import java.util.ArrayList;

public class MobisNoLeidosManager {
    private ArrayList<Mobi> elements;
    private static MobisNoLeidosManager manager;

    public MobisNoLeidosManager() {
        this.elements = new ArrayList<>();
        manager = this;
    }

    public static MobisNoLeidosManager getInstance() {
        if (manager == null) {
            manager = new MobisNoLeidosManager();
        }
        return manager;
    }

    //Elimina el primer elemento con el id dado
    public void removeElementById(int id) {
        // Breaking after remove matters because the elements after i move down one index.
        // Continuing the loop would skip the element that takes position i.
        for (int i = 0; i < this.elements.size(); i++) {
            if (this.elements.get(i).getId() == id) {
                this.elements.remove(i);
                break;
            }
        }
    }

    /**
     * Appends all items in their given order; existing entries stay, and nothing prevents the same
     * id from appearing twice.
     */
    public void SetElements(ArrayList<Mobi> elements) {
        this.elements.addAll(elements);
    }

    /**
     * Records the current time in epoch milliseconds as the read time of the first Mobi with this
     * id; an unknown id is a no-op.
     */
    public void setLeido(int id) {
        for (int i = 0; i < this.elements.size(); i++) {
            if (this.elements.get(i).getId() == id) {
                this.elements.get(i).setLeido(System.currentTimeMillis());
                break;
            }
        }
    }

    public ArrayList<Mobi> getAll() {
        return this.elements;
    }


    /**
     * Linear search returning the first matching Mobi, or null when the id is absent.
     */
    public Mobi getElementById(int id) {
        for (int i = 0; i < this.elements.size(); i++) {
            if (this.elements.get(i).getId() == id) {
                return this.elements.get(i);
            }
        }
        return null;

    }

}
