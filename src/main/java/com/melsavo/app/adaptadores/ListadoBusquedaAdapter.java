/*
 * Binds a list of SearchItem entries to rows inflated from row_alert_uno, each showing a name and
 * a button whose selected state mirrors the item's check flag, where 1 means checked. A click on
 * the button does not change the flag; it hands the item to the BtnClickListener, and within this
 * class the flag changes only through updateEstado. The counting and filtering helpers read the
 * flags from the same list instance given to the ArrayAdapter parent.
 */
package com.melsavo.app.adaptadores;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.melsavo.app.BusquedaAdvancedFragment;
import com.melsavo.app.R;
import com.melsavo.app.modelos.SearchItem;

import java.util.ArrayList;

public class ListadoBusquedaAdapter extends ArrayAdapter<SearchItem> {

	private final Activity context;
	private final ArrayList<SearchItem> elementos;
	private BusquedaAdvancedFragment.BtnClickListener listen;
	
	private class ViewHolder {
		Button icheck;
        TextView nombre; 
	}
	
	public ArrayList<SearchItem> getElementos(){
		return this.elementos;
	}
	
	/**
	 * Counts items whose flag is exactly 1; any other value counts as unchecked, so flags 1, 0, 1
	 * give 2.
	 */
	public int getNumElementosChecked(){
		int return_=0;
		for (int i=0;i<elementos.size();i++){
			if (elementos.get(i).getCheck()==1){
				return_++;
			}
		}
		return return_;
	}
	
	/**
	 * Sets the flag on the first item whose id equals the given id, then stops; later items with
	 * the same id are left as they were, and an unknown id changes nothing. The list is not
	 * redrawn here, so a row shows the new state on its next getView.
	 */
	public void updateEstado(int estado, String id){
		for (int i=0;i<elementos.size();i++){
			if (elementos.get(i).getId().equals(id)){
				elementos.get(i).setCheck(estado); 
				break;
			}
		}
	}
	
	/**
	 * Returns a new list holding the same item objects whose flag is 1, in list order.
	 */
	public ArrayList<SearchItem> getElementosChecked(){
		ArrayList<SearchItem> return_ = new ArrayList<SearchItem>();
		for (int i=0;i<elementos.size();i++){
			if (elementos.get(i).getCheck()==1){
				return_.add(elementos.get(i));
			}
		}
		return return_;
	}
	
	 public ListadoBusquedaAdapter(Activity context, ArrayList<SearchItem> elementos, BusquedaAdvancedFragment.BtnClickListener listen) {
		super(context, R.layout.row_alert_uno,elementos);
		
        this.context = context;
        this.elementos = elementos;
        this.listen = listen;
        
	}
	
	 @Override
	 public View getView(final int position, View convertView, ViewGroup parent) {
		 ViewHolder vista = new ViewHolder();
		 // A recycled row is reused only when its tag is a ViewHolder; otherwise a fresh row is
		 // inflated and its two views are looked up once and cached in the tag.
		 if (convertView != null && convertView.getTag() instanceof ViewHolder)vista = (ViewHolder) convertView.getTag();
		 else{
			 LayoutInflater inflater = LayoutInflater.from(context);
			 View row = inflater.inflate(R.layout.row_alert_uno, null);
			 vista = new ViewHolder();
			 vista.nombre = (TextView) row.findViewById(R.id.tvnombre);
			 vista.icheck = (Button) row.findViewById(R.id.ionline);
			 row.setTag(vista);
			 convertView = row;
		 }
		 
		 SearchItem item = elementos.get(position);
		 vista.nombre.setText(item.getName());
		 // The selected state is set both ways because a recycled button may still show the
		 // previous item's state.
		 if(item.getCheck()==1)vista.icheck.setSelected(true);
		 else vista.icheck.setSelected(false);
		 
		 // The position is stored on the button and the listener is replaced on every bind, so a
		 // click reads the item this row currently shows.
		 vista.icheck.setTag(position);
		 vista.icheck.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SearchItem person = elementos.get((int)v.getTag());	
				listen.onClickCheck(person);
			}
		});
		 
		return convertView;
	 }
}
