/*
 * Shows a list of Persona entries, one row each, using the row_indexing_resumen layout. getView
 * reuses a recycled row when its tag holds a ViewHolder and otherwise inflates a new one and
 * caches its child views in a fresh holder. It then fills the row: photo in two image views, name,
 * presentation, age, a status dot, a location line and a border that marks VIP users.
 */
package com.melsavo.app.adaptadores;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.melsavo.app.R;
import com.melsavo.app.basemodelos.Persona;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.utiles.Utiles;

import java.util.ArrayList;

public class IndexingAdapter extends ArrayAdapter<Persona> {
    private final Activity context;
    /**
     * The same list handed to the ArrayAdapter superclass, so getView reads rows straight from the
     * list the superclass counts.
     */
    private ArrayList<Persona> elementos;

    public IndexingAdapter(final Activity context, final ArrayList<Persona> albums) {
        super(context, R.layout.row_indexing_resumen, albums);
        this.context = context;

        this.elementos = albums;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        // A holder is created on every call, but it is replaced by the cached one whenever a
        // recycled row already carries it.
        ViewHolder vh = new ViewHolder();

        // A recycled view is reused only if its tag is a ViewHolder; any other view is discarded
        // and a new row is inflated.
        if (convertView != null) {
            if ( convertView.getTag() instanceof ViewHolder ) {
                vh = (ViewHolder) convertView.getTag();
            }else{
                LayoutInflater inflater = LayoutInflater.from( context );
                convertView = inflater.inflate( R.layout.row_indexing_resumen, null );
                vh.ciudad = (TextView) convertView.findViewById(R.id.tv_ciudad);
                vh.titulo = (TextView) convertView.findViewById(R.id.tv_titulo);
                vh.desc = (TextView) convertView.findViewById(R.id.tv_desc);
                vh.imagen = (ImageView) convertView.findViewById(R.id.image);
                vh.estado = (ImageView) convertView.findViewById(R.id.estado);
                vh.loc = (ImageView) convertView.findViewById(R.id.iv_ciudad);
                vh.edad = (TextView) convertView.findViewById(R.id.tv_edad);
                vh.imagen_back = (ImageView) convertView.findViewById(R.id.image_back);
                convertView.setTag(vh);
            }
        }else{
            LayoutInflater inflater = LayoutInflater.from( context );
            convertView = inflater.inflate( R.layout.row_indexing_resumen, null );
            vh.ciudad = (TextView) convertView.findViewById(R.id.tv_ciudad);
            vh.titulo = (TextView) convertView.findViewById(R.id.tv_titulo);
            vh.desc = (TextView) convertView.findViewById(R.id.tv_desc);
            vh.imagen = (ImageView) convertView.findViewById(R.id.image);
            vh.estado = (ImageView) convertView.findViewById(R.id.estado);
            vh.loc = (ImageView) convertView.findViewById(R.id.iv_ciudad);
            vh.edad = (TextView) convertView.findViewById(R.id.tv_edad);
            vh.imagen_back = (ImageView) convertView.findViewById(R.id.image_back);
            convertView.setTag(vh);
        }

        // info and each elementos.get(position) call refer to the same Persona.
        Persona info = elementos.get(position);



            // The same image goes into both the front and the back image views, with a placeholder
            // shown while loading.
            Glide.with(context).load(elementos.get(position).getImagen())
                    .centerCrop()
                    .placeholder(R.drawable.loading_profile)
                    .into((vh.imagen));

            Glide.with(context).load(elementos.get(position).getImagen())
                    .centerCrop()
                    .placeholder(R.drawable.loading_profile)
                    .into((vh.imagen_back));

        vh.titulo.setText(elementos.get(position).getNombre());
        vh.desc.setText(elementos.get(position).getPresentacion());

        vh.edad.setText(elementos.get(position).getEdad());
        // Each branch sets a status image, so a recycled row never keeps the previous user's dot.
        if(elementos.get(position).isIsconectado()){
            vh.estado.setImageResource(R.drawable.estado_verde);
        }else{
            // Grey after TIEMPO_OFF since going offline, orange before that
            long arrived = Utiles.processDate(elementos.get(position).getOfflineWhen());
            // Example: a user who went offline 600000 ms ago gets grey only if 600000 exceeds
            // TIEMPO_OFF, otherwise orange.
            if((System.currentTimeMillis()-arrived)> Keys.TIEMPO_OFF){
                vh.estado.setImageResource(R.drawable.estado_gris);
            }else{
                vh.estado.setImageResource(R.drawable.estado_naranja);
            }

        }

        // When the city is null, the icon is hidden and the city text view is cleared.
        if(info.getCiudad()==null){
            vh.ciudad.setText("");
            vh.loc.setVisibility(View.GONE);
        }else{
            // Only the city is checked for null; province and country are joined as they are,
            // giving text like "city, province, country".
            vh.ciudad.setText(info.getCiudad()+ ", "+info.getProvincia()+ ", "+info.getCountry());
            vh.loc.setVisibility(View.VISIBLE);
        }

        // Both branches set a background, so a row recycled from a VIP user loses the yellow
        // border.
        if(elementos.get(position).isVip()){
            vh.imagen.setBackgroundResource(R.drawable.borde_redondeado_amarillo);
        }else{
            vh.imagen.setBackgroundResource(R.drawable.borde_normal);
        }

        return convertView;
    }

    /**
     * Holds the child views found once at inflation, so later binds skip findViewById.
     */
    private class ViewHolder {
        TextView ciudad;
        TextView titulo;
        TextView desc;
        ImageView imagen;
        ImageView estado;
        ImageView loc;
        TextView edad;

        ImageView imagen_back;

    }
}
