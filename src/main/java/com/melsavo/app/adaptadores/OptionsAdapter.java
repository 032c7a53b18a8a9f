/*
 * Spinner adapter over a fixed string array. The closed spinner shows no visible text, while the
 * open list shows each option. Both views inflate actionbar_spinner_options and keep their
 * TextView in a ViewHolder tag for reuse.
 */
package com.melsavo.app.adaptadores;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melsavo.app.R;

public class OptionsAdapter extends ArrayAdapter<String>{
	
	private Context mContext;
	private String texto_spinner;
	
	private String[] objetos;
	
	class ViewHolder{
		TextView txt01;
	}
	
	/**
	 * The resource id only reaches the superclass; both views here inflate their own layout
	 * instead.
	 */
	public OptionsAdapter(Context context, int textViewResourceId, String[] objects, String texto_spinner){
		super(context, textViewResourceId, objects);
		mContext = context;
		this.texto_spinner = texto_spinner;
		this.objetos = objects;
	}
	
	@Override
	public View getDropDownView(int position, View cnvtView, ViewGroup prnt){
		return getCustomViewDropDown(position, cnvtView, prnt);
	}

	@Override
	public View getView(int pos, View cnvtView, ViewGroup prnt){
		return getCustomView(pos, cnvtView, prnt);
	}
			
	public View getCustomViewDropDown(int position, View convertView, ViewGroup parent){
		View mySpinner = convertView;
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewHolder holder;
		// A recycled view is expected to carry the ViewHolder tag set by this class.
		if (mySpinner == null){
			mySpinner = inflater.inflate(R.layout.actionbar_spinner_options, null);
			holder = new ViewHolder();
			holder.txt01 = (TextView) mySpinner.findViewById(R.id.t1);
			mySpinner.setTag(holder);
		} else {
			holder = (ViewHolder) mySpinner.getTag();
		}
		// position indexes the array passed to the constructor directly.
		holder.txt01.setText(objetos[position].toString());
		return mySpinner;
	}
	
	public View getCustomView(int position, View convertView, ViewGroup parent) {
		View mySpinner = convertView;
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewHolder holder;
		if (mySpinner == null){
			mySpinner = inflater.inflate(R.layout.actionbar_spinner_options, null);
			holder = new ViewHolder();		
			holder.txt01 = (TextView) mySpinner.findViewById(R.id.t1);
			mySpinner.setTag(holder);
		} else {
			holder = (ViewHolder) mySpinner.getTag();
		}
		// texto_spinner is set but hidden with INVISIBLE, so the closed spinner keeps the text's
		// space without showing it.
		holder.txt01.setText(texto_spinner);
		holder.txt01.setVisibility(View.INVISIBLE);
		return mySpinner;
	}
}
