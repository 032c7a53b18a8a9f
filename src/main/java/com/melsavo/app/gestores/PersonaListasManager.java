/*
 * Keeps the shared list of Persona objects for lists, with getInstance plus id-based add, remove,
 * replacement and lookup. PersonaManager searches this list both through procesarPersona(String)
 * and directly when it resolves a person by id.
 */
package com.melsavo.app.gestores;

import com.melsavo.app.basemodelos.Persona;

import java.util.ArrayList;

public class PersonaListasManager {

    private ArrayList<Persona> elements;
    private static PersonaListasManager manager;

    public PersonaListasManager(){
        this.elements = new ArrayList<Persona>();
        manager = this;
    }

    public static PersonaListasManager getInstance(){
        if (manager == null) {
            manager = new PersonaListasManager();
        }

        return manager;
    }

    /**
     * The replacement is appended, so the person moves from its old position to the last one; an
     * id that is not in the list adds nothing.
     */
    public void setElement(Persona persona){
        if (this.elements == null){
            this.elements = new ArrayList<Persona>();
        }

        for (int i = 0; i < getAll().size(); i++){
            Persona p = this.elements.get(i);
            if (p.getId().equals(persona.getId())){
                getAll().remove(i);
                getAll().add(persona);
                break;
            }
        }
    }

    /**
     * Removes only the first entry whose id matches the given persona's id; a null list or no
     * match leaves everything unchanged.
     */
    public void remove(Persona persona){
        if (this.elements != null){
            //Eliminamos a la persona

            int pos = -1;
            for (int j = 0; j < this.elements.size(); j++){
                Persona pn = this.elements.get(j);
                if (pn.getId().equals(persona.getId())){
                    pos = j;
                    break;
                }
            }

            if (pos > -1){
                this.elements.remove(pos);
            }
        }
    }

    /**
     * Appends only when no entry has the same id, so the first object stored for an id stays until
     * setElement or remove replaces it.
     */
    public void add(Persona persona){
        if (this.elements == null){
            this.elements = new ArrayList<Persona>();
        }

        boolean existe = false;

        for (int i = 0; i < getAll().size(); i++){
            Persona p = this.elements.get(i);
            if (p.getId().equals(persona.getId())){
                existe = true;
                break;
            }
        }

        if (!existe){
            getAll().add(persona);
        }
    }

    public void SetElements(ArrayList<Persona> elements){
        this.elements = elements;
    }

    public ArrayList<Persona> getAll() {
        return this.elements;
    }


    public Persona getElementById(String id) {
        Persona p = null;

        for (int i = 0; i < getAll().size(); i++){
            if ((getAll().get(i).getId().equals(id))){
                p = getAll().get(i);
                break;
            }
        }

        return p;
    }

    /**
     * Empties the list object in place, so callers holding the reference returned by getAll also
     * see it empty.
     */
    public void removeAll(){
        this.elements.clear();
    }
}
