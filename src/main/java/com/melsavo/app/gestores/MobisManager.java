/*
 * Keeps one shared in-memory list of Mobi objects that callers fill in bulk and then query, remove
 * from or mark as read by id. getInstance creates the instance on first use, and any direct
 * construction replaces the shared one.
 */
package com.melsavo.app.gestores;

import com.melsavo.app.modelos.Mobi;

import java.util.ArrayList;

public class MobisManager {
    private ArrayList<Mobi> elements;
    private static MobisManager manager;

    public MobisManager() {
        this.elements = new ArrayList<>();
        manager = this;
    }

    public static MobisManager getInstance() {
        if (manager == null) {
            manager = new MobisManager();
        }
        return manager;
    }

    /**
     * Deletes at most one entry, the first with this id; stopping right after remove avoids
     * walking indices that have just shifted.
     */
    public void removeElementById(int id) {
        for (int i = 0; i < this.elements.size(); i++) {
            if (this.elements.get(i).getId() == id) {
                this.elements.remove(i);
                break;
            }
        }
    }

    /**
     * Adds the given items to the end of the list; ids already present are not merged.
     */
    public void SetElements(ArrayList<Mobi> elements) {
        this.elements.addAll(elements);
    }

    /**
     * Sets the read time of the first Mobi with this id to the current epoch milliseconds and
     * leaves the list untouched when no id matches.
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
     * Returns the first Mobi with this id, or null when there is none.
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
