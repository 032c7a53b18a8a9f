/*
 * Keeps an in-memory, process-wide list of Mobi objects, with lookup, removal and read-stamping by
 * id. getInstance lazily creates the shared instance, and the public constructor replaces it
 * whenever it is called.
 */
package com.melsavo.app.gestores;

import com.melsavo.app.modelos.Mobi;

import java.util.ArrayList;

public class MobisEnviadosManager {
    private ArrayList<Mobi> elements;
    private static MobisEnviadosManager manager;

    public MobisEnviadosManager() {
        this.elements = new ArrayList<>();
        manager = this;
    }

    public static MobisEnviadosManager getInstance() {
        if (manager == null) {
            manager = new MobisEnviadosManager();
        }
        return manager;
    }

    /**
     * Removes only the first Mobi with this id. The break also ends the loop right after remove
     * has shifted the later elements down. An unknown id leaves the list unchanged.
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
     * Appends every given item after the current ones without checking ids, so loading the same
     * items twice stores them twice.
     */
    public void SetElements(ArrayList<Mobi> elements) {
        this.elements.addAll(elements);
    }

    /**
     * Stamps the first matching Mobi as read with the current time in epoch milliseconds; if no id
     * matches, nothing changes.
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


    public Mobi getElementById(int id) {
        for (int i = 0; i < this.elements.size(); i++) {
            if (this.elements.get(i).getId() == id) {
                return this.elements.get(i);
            }
        }
        return null;

    }

}
