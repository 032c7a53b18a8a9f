/*
 * Holds a shared list of sent Mensaje items in one lazily created instance. Items can be looked
 * up, removed or stamped as read by integer id.
 */
package com.melsavo.app.gestores;

import com.melsavo.app.modelos.Mensaje;

import java.util.ArrayList;

public class MensajesEnviadosManager {

    private static MensajesEnviadosManager manager;
    private ArrayList<Mensaje> elements = new ArrayList<Mensaje>();

    /**
     * Every construction overwrites the shared instance that getInstance returns.
     */
    public MensajesEnviadosManager() {
        manager = this;
    }

    public static MensajesEnviadosManager getInstance() {
        if (manager == null) {
            manager = new MensajesEnviadosManager();
        }
        return manager;
    }

    /**
     * Removes only the first element with the given id. No match leaves the list unchanged.
     */
    public void removeElementById(int id) {

        for (int i = 0; i < elements.size(); i++) {
            if (elements.get(i).getId() == id) {
                elements.remove(i);
                return;
            }
        }

    }

    /**
     * Keeps the caller's list itself, so changes made later through either reference are seen by
     * both.
     */
    public void SetElements(ArrayList<Mensaje> lista) {
        elements = lista;
    }

    /**
     * Appends without checking ids, so duplicates can exist side by side. getElementById, setLeido
     * and removeElementById then act on the first match.
     */
    public void addElements(ArrayList<Mensaje> lista) {
        elements.addAll(lista);

    }


    /**
     * Stamps the first matching element with the current time in milliseconds as its read time.
     */
    public void setLeido(int id) {
        for (int i = 0; i < elements.size(); i++) {
            if (elements.get(i).getId() == id) {
                elements.get(i).setLeido(System.currentTimeMillis());
                return;
            }
        }
    }

    public ArrayList<Mensaje> getAll() {
        return elements;
    }

    public Mensaje getElementById(int id) {
        for (int i = 0; i < elements.size(); i++) {
            if (elements.get(i).getId() == id) {
                return elements.get(i);
            }
        }
        return null;
    }


    public void clear() {
        if (elements != null) {
            elements.clear();
        }
    }
}
