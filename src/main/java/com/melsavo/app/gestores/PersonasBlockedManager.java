/*
 * Tracks a shared list of Persona objects treated as blocked, identified by getId(), and answers
 * whether a given id is in it. Entries arrive through add, which skips known ids, or through a
 * full list from setElements, and they leave through remove or removeAll. getInstance creates the
 * instance lazily, and each constructor call makes the new object the shared one.
 */
package com.melsavo.app.gestores;

import com.melsavo.app.basemodelos.Persona;

import java.util.ArrayList;

public class PersonasBlockedManager {

  private ArrayList<Persona> elements;
  private static PersonasBlockedManager manager;

  public PersonasBlockedManager () {
    elements = new ArrayList<Persona> ();
    manager = this;
  }

  public static PersonasBlockedManager getInstance () {
    if (manager == null) {
      manager = new PersonasBlockedManager();
    }
    return manager;
  }

  public void setElements (ArrayList<Persona> elements) {
    this.elements = elements;
  }

  public ArrayList<Persona> getAll () {
    return elements;
  }

  /**
   * Replaces the entry with the same id and moves it to the end of the list; an id that is not
   * stored leaves the list unchanged.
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
   * Appends only when the id is absent, so blocking the same id twice leaves one entry.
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

  /**
   * Returns false both for a null list and for an id that is not present; the first matching id
   * returns true.
   */
  public boolean isBlocked(String id) {
    if (elements != null) {
      for (int i = 0; i < elements.size(); i++) {
        if (elements.get(i).getId().equals(id))
          return true;
      }
      return false;
    }
    return false;
  }

  /**
   * Finds the first entry whose id matches the argument's and removes it by index, so the argument
   * need not be the same object that is stored. An id that is not stored is ignored.
   */
  public void remove(Persona element) {
    int index = -1;
    for (int i = 0; i < elements.size(); i++) {
      if (elements.get(i).getId().equals(element.getId())) {
          index = i;
          break;
      }
    }
    if (index > -1) {
      elements.remove(index);
    }
  }
}
