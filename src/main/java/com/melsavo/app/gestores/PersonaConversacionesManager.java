/*
 * Holds a shared list of Persona objects for conversations, with getInstance, id lookup and id
 * replacement like the other managers. It also has two ways to merge incoming lists: SetElements
 * appends everything, while setElementsFromEnviados appends only ids not yet held.
 */
package com.melsavo.app.gestores;

import com.melsavo.app.basemodelos.Persona;

import java.util.ArrayList;

public class PersonaConversacionesManager {

    private ArrayList<Persona> elements;
    private static PersonaConversacionesManager manager;

    public PersonaConversacionesManager(){
        this.elements = new ArrayList<Persona>();
        manager = this;
    }

    public static PersonaConversacionesManager getInstance(){
        if (manager == null) {
            manager = new PersonaConversacionesManager();
        }

        return manager;
    }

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
     * Each incoming entry is compared with the current list, which grows as entries are added; for
     * example, merging [A, B, A] into an empty list gives [A, B], because the second A finds the
     * first one.
     */
    public void setElementsFromEnviados(ArrayList<Persona> list){

        for (int i = 0; i < list.size(); i++){
            boolean existe = false;
            Persona per = list.get(i);
            for (int j = 0; j < getAll().size(); j++) {
                Persona p = this.elements.get(j);
                if (per.getId().equals(p.getId())){
                    existe = true;
                }
            }
            if (!existe){
                getAll().add(list.get(i));
            }
        }
    }

    public void SetElements(ArrayList<Persona> elements){
        // When a list already exists, every element is appended without an id check, so repeats
        // are kept; only when there is no list is the given one adopted as is.
        if (this.elements != null) {
            for (int i = 0; i < elements.size(); i++){
                this.elements.add(elements.get(i));
            }
        } else {
            this.elements = elements;
        }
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
}
