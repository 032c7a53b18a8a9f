/*
 * Holds a shared list of Mensaje items in one lazily created instance. The list only grows by
 * appending, and items can be looked up or stamped as read by id.
 */
package com.melsavo.app.gestores;

import com.melsavo.app.modelos.Mensaje;

import java.util.ArrayList;

public class MensajesManager {

	private static MensajesManager manager;
	private ArrayList<Mensaje> elements=new ArrayList<Mensaje>();
	
	public MensajesManager() {
		manager = this;
	}

	public static MensajesManager getInstance(){
		if (manager==null){
			manager = new MensajesManager();
		}
		return manager;
	}

	

	
	/**
	 * Appends to the current list instead of replacing it, and keeps duplicates. Calling clear
	 * first makes this act as a replacement.
	 */
	public void SetElements(ArrayList<Mensaje> lista){
		elements.addAll(lista);
	}
	
	public ArrayList<Mensaje> getAll(){
		return elements;
	}
	
	/**
	 * Stamps only the first element with the id, using the current time in milliseconds.
	 */
	public void setLeido(int id){
		for (int i = 0; i <elements.size(); i++) {
			if (elements.get(i).getId()==id) {
				elements.get(i).setLeido(System.currentTimeMillis());
				return;
			}
		}
	}
	
	public Mensaje getElementById(int id){
		for (int i = 0; i <elements.size(); i++) {
			if (elements.get(i).getId()==id) {
				return elements.get(i);
			}
		}
		return null;
	}
	
	public void clear(){
		if (elements!=null){
			elements.clear();
		}
	}
	
	public int size(){
		return elements.size();
	}
}
