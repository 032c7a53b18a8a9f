/*
 * Holds a shared list of Persona objects in one lazily created instance. Callers replace the list
 * wholesale, update an entry by id, or look one up by id.
 */
package com.melsavo.app.gestores;

import com.melsavo.app.basemodelos.Persona;

import java.util.ArrayList;

public class FriendsOnlineManager {

	private static FriendsOnlineManager manager;
	private ArrayList<Persona> elements=new ArrayList<Persona>();
	
	/**
	 * Every construction overwrites the shared instance, so getInstance returns the manager built
	 * most recently.
	 */
	public FriendsOnlineManager() {
		manager = this;
	}

	public static FriendsOnlineManager getInstance(){
		if (manager==null){
			manager = new FriendsOnlineManager();
		}
		return manager;
	}

	/**
	 * Only a persona whose id matches an existing entry gets stored. The old entry is removed and
	 * the new one is appended at the end of the list. An unknown id changes nothing.
	 */
	public void setElement(Persona persona){
		if (elements==null){
			elements=new ArrayList<Persona>();
		}
		for (int i = 0; i <elements.size(); i++) {
			if (elements.get(i).getId().equals(persona.getId())) {
				elements.remove(i);
				elements.add(persona);
				return;
			}
		}		
	}
	
	/**
	 * Keeps the caller's list itself, so changes made later through either reference are seen by
	 * both.
	 */
	public void SetElements(ArrayList<Persona> lista){
		elements=lista;
	}
	
	public ArrayList<Persona> getAll(){
		return elements;
	}
	
	public Persona getElementById(String id){
		for (int i = 0; i <elements.size(); i++) {
			if (elements.get(i).getId().equals(id)) {
				return elements.get(i);
			}
		}
		return null;
	}

	
	public void removeAll(){
		elements.clear();
	}
}
