/*
 * Shows a list of SettingAlert entries, each a row with a name and two toggle buttons whose
 * selected state mirrors the online and offline flags. Clicks on either button pass the row's
 * alert to the Ajustes_1_Fragment listener. updateOnline and updateOffline change the alert in the
 * shared list by id but do not notify the adapter, so the buttons show the new state only after
 * the rows are redrawn.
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
import com.melsavo.app.modelos.SettingAlert;
import com.melsavo.app.vistas.ajustes.Ajustes_1_Fragment;

import java.util.ArrayList;

public class ListadoAlertsAdapter extends ArrayAdapter<SettingAlert> {
    private Ajustes_1_Fragment.BtnClickListener listen;
    private final Activity context;
    /**
     * The same list is handed to ArrayAdapter, so both see the same entries.
     */
    private final ArrayList<SettingAlert> elementos;

    public ListadoAlertsAdapter(Activity context, ArrayList<SettingAlert> elementos, Ajustes_1_Fragment.BtnClickListener listen) {
        super(context, R.layout.row_alert, elementos);
        this.context = context;
        this.elementos=elementos;
        this.listen = listen;
    }

    /**
     * Updates only the first alert with a matching id. An unknown id changes nothing.
     */
    public void updateOnline(int estado, int id) {
        for (int i=0; i<elementos.size(); i++){
            SettingAlert alert = elementos.get(i);
            if (alert.getId()==id){
                alert.setOnline(estado);
                break;
            }
        }
    }

    public void updateOffline(int estado, int id) {
        for (int i=0; i<elementos.size(); i++){
            SettingAlert alert = elementos.get(i);
            if (alert.getId()==id){
                alert.setOffline(estado);
                break;
            }
        }
    }


    private class ViewHolder {
        TextView nombre;
        Button ioffline;
        Button ionline;
    }

    //Aqui implementaremos el metodo getView, encargado de dibujar cada fila
    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // A recycled view is reused only if its tag is this adapter's ViewHolder. Otherwise a new
        // row is inflated and tagged.
        ViewHolder viewHolder = new ViewHolder();
        if (view != null && view.getTag() instanceof ViewHolder)
            viewHolder = (ViewHolder) view.getTag();
        else {
            view = LayoutInflater.from(context).inflate(R.layout.row_alert, null);
            viewHolder = new ViewHolder();
            viewHolder.nombre = view.findViewById(R.id.tvnombre);
            viewHolder.ionline = view.findViewById(R.id.ionline);
            viewHolder.ioffline = view.findViewById(R.id.ioffline);
            view.setTag(viewHolder);
        }

        SettingAlert alert = elementos.get(position);

        viewHolder.nombre.setText(alert.getName());
        // A button is selected only when its flag is exactly 1. Any other value clears the
        // selection left from a recycled row.
        if (alert.getOnline()==1)
            viewHolder.ionline.setSelected(true);
        else
            viewHolder.ionline.setSelected(false);

        if (alert.getOffline()==1)
            viewHolder.ioffline.setSelected(true);
        else
            viewHolder.ioffline.setSelected(false);
        // Both buttons store the position so the click handlers can look up the current alert.
        viewHolder.ionline.setTag(position);
        viewHolder.ioffline.setTag(position);
        viewHolder.ionline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingAlert alert = elementos.get((int) view.getTag());
                listen.onClickOnline(alert);
            }
        });

        viewHolder.ioffline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingAlert alert = elementos.get((int) view.getTag());
                listen.onClickOffline(alert);
            }
        });
        return view;
    }
}
