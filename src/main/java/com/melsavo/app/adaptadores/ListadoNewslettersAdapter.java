/*
 * Shows SettingNewsletter entries as rows from row_alert_uno, each with a name and a button whose
 * selected state follows the entry's check flag, where 1 means selected. A click passes the entry
 * to the BtnClickListener2 without changing its flag; within this class the flag is changed only
 * by updateEstado, which finds the entry by its numeric id.
 */
package com.melsavo.app.adaptadores;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.melsavo.app.R;
import com.melsavo.app.modelos.SettingNewsletter;
import com.melsavo.app.vistas.ajustes.Ajustes_2_Fragment;

import java.util.ArrayList;

public class ListadoNewslettersAdapter extends ArrayAdapter<SettingNewsletter> {

	private final Activity context;
	private final ArrayList<SettingNewsletter> elementos;
	private Ajustes_2_Fragment.BtnClickListener2 listen;
	
	private class ViewHolder {
		Button icheck;
        TextView nombre; 
	}
	
	/**
	 * Ids are compared as ints; only the first match is updated, an unknown id changes nothing,
	 * and no redraw is triggered here.
	 */
	public void updateEstado(int estado, int id){
        for (int i=0;i<elementos.size();i++){
            if (elementos.get(i).getId()==id){
                elementos.get(i).setCheck(estado);
                break;
            }
        }
    }
	
	 public ListadoNewslettersAdapter(Activity context, ArrayList<SettingNewsletter> elementos, Ajustes_2_Fragment.BtnClickListener2 listen) {
		super(context, R.layout.row_alert_uno,elementos);
		
        this.context = context;
        this.elementos = elementos;
        this.listen = listen;
        
	}
	
	 @Override
	 public View getView(final int position, View convertView, ViewGroup parent) {
		 ViewHolder vista = new ViewHolder();
		 // Rows are reused only when their tag holds a ViewHolder, so the view lookups run once
		 // per inflated row.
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
		 
		 SettingNewsletter item = elementos.get(position);
		 vista.nombre.setText(item.getName());
		 // Both branches are needed because a recycled button keeps the selected state of the
		 // entry it showed before.
		 if(item.getCheck()==1)vista.icheck.setSelected(true);
		 else vista.icheck.setSelected(false);
		 
		 // The click handler looks the entry up from the position tag at click time, so a recycled
		 // row reports the entry it now displays.
		 vista.icheck.setTag(position);
		 vista.icheck.setOnClickListener( v -> {
             SettingNewsletter person = elementos.get((int)v.getTag());
             listen.onClickCheck(person);
         });
		 
		return convertView;
	 }
}
