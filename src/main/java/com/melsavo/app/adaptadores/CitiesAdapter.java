/*
 * Lists City entries by their label in row_city rows. getView reuses a recycled row when one is
 * given, reads the city at the position from the list given to the constructor, and writes its
 * label into tv_titulo. Any exception while binding is sent to Crashlytics and logged, and the row
 * is returned anyway. getFilter supplies a Filter whose publishResults leaves the list untouched.
 */
package com.melsavo.app.adaptadores;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melsavo.app.R;
import com.melsavo.app.modelos.City;
import com.melsavo.app.utiles.Log;

import java.util.ArrayList;

public class CitiesAdapter extends ArrayAdapter<City> {

	private LayoutInflater mInflater;
    Context context;
    int layoutResourceId;
    ArrayList<City> cities = null;
    
	/**
	 * The context is used to get the inflater service and is kept in a field; paises is both the
	 * list getView indexes and the one given to ArrayAdapter.
	 */
	public CitiesAdapter(Context context, ArrayList<City> paises) {
		super(context, R.layout.row_city, paises);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 this.context = context;
	     this.cities = paises;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    
	    // A row is inflated only when there is none to reuse; the text is bound every time, so a
	    // recycled convertView shows this position's city.
	    try{
	        if (convertView == null) convertView = mInflater.inflate(R.layout.row_city, parent, false);

	        City c = cities.get(position);
	        TextView name = (TextView) convertView.findViewById(R.id.tv_titulo);

	        name.setText(c.getLabel());
	    } catch (Exception e){
	    	FirebaseCrashlytics.getInstance().recordException(e);
	    	Log.e("CA" + " - getview");
	    }
	    
	    return convertView;
	}
	
	@Override
	public Filter getFilter() {
		Filter filter = new Filter() {

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				return null;
			}
		};

		return filter;
	}
	
}
