/*
 * Renders Favorito entries as person cards in row_listas rows. For each position it looks up the
 * Persona for the entry's user id in the PersonaManager singleton. It then sets the location and
 * action areas, the added-date text, the photo and its border, name, gender and age. It also
 * builds a location string whose detail depends on how the current user's country and province
 * compare with the person's, and picks a connection dot. replace posts notifyDataSetChanged to the
 * UI thread, so every visible row looks its Persona up again.
 */
package com.melsavo.app.adaptadores;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.melsavo.app.R;
import com.melsavo.app.basemodelos.Persona;
import com.melsavo.app.gestores.PersonaManager;
import com.melsavo.app.modelos.Favorito;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import java.util.ArrayList;

public class FavoritosAdapter extends ArrayAdapter<Favorito> {

	private final Activity context;
	private final ArrayList<Favorito> elementos;

	public FavoritosAdapter(Activity context, ArrayList<Favorito> elem) {
		super(context, R.layout.row_listas, elem);
		this.context = context;
		this.elementos = elem;
	}

	/**
	 * Adapter change notifications must reach the list on the UI thread, so the refresh is posted
	 * with runOnUiThread, and this can be called from any thread. Rows read their data from
	 * PersonaManager when they are redrawn.
	 */
	public void replace(final Persona p) {
		context.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView = convertView;
		ViewHolder holder = new ViewHolder();
		// The instanceof test makes a reused view with a different tag be inflated again rather
		// than cast to this holder.
		if (null == rowView || !(rowView.getTag() instanceof ViewHolder)) {
			LayoutInflater inflater = LayoutInflater.from(context);
			rowView = inflater.inflate(R.layout.row_listas, null);
			holder = new ViewHolder();

			holder.ciudad = (TextView) rowView.findViewById(R.id.tv_ciudad);
			holder.titulo = (TextView) rowView.findViewById(R.id.tv_titulo);
			holder.desc = (TextView) rowView.findViewById(R.id.tv_desc);
			holder.imagen = (ImageView) rowView.findViewById(R.id.image);
			holder.plus = (ImageView) rowView.findViewById(R.id.plus);
			holder.mover = (ImageView) rowView.findViewById(R.id.mover);
			holder.estado = (ImageView) rowView.findViewById(R.id.estado);
			holder.edad = (TextView) rowView.findViewById(R.id.tv_edad);
			holder.loc = (ImageView) rowView.findViewById(R.id.iv_ciudad);
			holder.imagen_back = (ImageView) rowView
					.findViewById(R.id.image_back);
			holder.tv_aniadido = (TextView) rowView
					.findViewById(R.id.tv_aniadido);
			holder.tv_comentario = (TextView) rowView
					.findViewById(R.id.tv_comentario);
			holder.tv_voto = (TextView) rowView.findViewById(R.id.tv_voto);
			holder.lvoto = (LinearLayout) rowView.findViewById(R.id.lvoto);
			holder.lacciones = (LinearLayout) rowView
					.findViewById(R.id.lacciones);
			holder.llocations = (LinearLayout) rowView
					.findViewById(R.id.llocation);

			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

    // If no Persona is found, the row's person fields are cleared.
    Persona p = PersonaManager.getInstance()
        .getFromAllByElement(elementos.get(position).getUserid());

    if (p != null) {
      // An id_ciudad of zero hides the location block; any other value shows it.
      if (p.getId_ciudad() == 0) {
        holder.llocations.setVisibility(View.GONE);
      } else
        holder.llocations.setVisibility(View.VISIBLE);

      // The actions block is visible only when getCompatible() returns 0.
      if (p.getCompatible() != 0)
        holder.lacciones.setVisibility(View.GONE);
      else
        holder.lacciones.setVisibility(View.VISIBLE);

      // plus, mover, lvoto and tv_comentario are hidden on every row that has a Persona.
      holder.plus.setVisibility(View.GONE);
      holder.mover.setVisibility(View.GONE);
      holder.lvoto.setVisibility(View.GONE);
      holder.tv_comentario.setVisibility(View.GONE);

      // The entry's when value is parsed to milliseconds by processDate and formatted for the
      // context; if either step throws, tv_aniadido keeps its current text.
      try {
        String fecha = Utiles.getDateFormatted(
            Utiles.processDate(elementos.get(position).getWhen()), context);

        holder.tv_aniadido
            .setText(context.getResources().getString(R.string.lista_fecha)
                + " " + fecha);
      } catch (Exception e) {
      }

      // Both branches set a border, so a recycled row never keeps the yellow border of an earlier
      // VIP.
      if (p.isVip()) {
        holder.imagen
            .setBackgroundResource(R.drawable.borde_redondeado_amarillo);
      } else {
        holder.imagen.setBackgroundResource(R.drawable.borde_normal);
      }

      // The same image URL is loaded, center-cropped, into both the photo and the background
      // image. The name is set inside this try, so an exception from Glide also skips setting the
      // name.
      try {
	Glide.with(context).load(p.getImagen_real()).centerCrop().
          into(holder.imagen);
			Glide.with(context).load(p.getImagen_real()).centerCrop().into(holder.imagen_back);
        holder.titulo.setText(p.getNombre());
	} catch (Exception e){

	}

      // A genero of 1 maps to hombre and 0 to mujer; any other value makes desc INVISIBLE, which
      // keeps its space in the layout.
      if (p.getGenero() == 1) {
        holder.desc.setText(context.getString(R.string.hombre));
      } else if (p.getGenero() == 0)
        holder.desc.setText(context.getString(R.string.mujer));
      else
        holder.desc.setVisibility(View.INVISIBLE);

      holder.edad.setText(p.getEdad());

      // A null city hides the pin icon but keeps its space; otherwise the text grows with the
      // distance from the current user.
      if (p.getCiudad() == null) {
        holder.loc.setVisibility(View.INVISIBLE);
      } else {
        try {
          // With the same country and the same province the text is just the city; with the same
          // country but another province it is "city, province"; with another country it is "city,
          // province, country". If reading the current user throws, the text is left as it was,
          // but the pin is still made visible.
          if (AppMelsavo.getInstance().getUsuario().getCountry_id() == p
              .getId_country()) {
            // estamos en el mismo pais
            if (AppMelsavo.getInstance().getUsuario().getProvince_id() == p
                .getId_provincia()) {
              // estamos en la misma ciudad
              holder.ciudad.setText(p.getCiudad());
            } else {
              holder.ciudad.setText(p.getCiudad() + ", "+p.getProvincia());
            }
          } else {
		  holder.ciudad.setText(p.getCiudad()
				  + ", "+p.getProvincia() + ", "+p.getCountry());
                    }
        } catch (Exception e) {

        }
        holder.loc.setVisibility(View.VISIBLE);
      }

      // Connected people get green. Otherwise the time since the offline timestamp, in
      // milliseconds, is compared with Keys.TIEMPO_OFF. For example, someone offline for 300000 ms
      // gets orange if TIEMPO_OFF is above that and grey if it is below.
      if (p.isIsconectado()) {
        holder.estado.setImageResource(R.drawable.estado_verde);
      } else {
        long tmiliseg = Utiles.processDate(p.getOfflineWhen());

        long diff = System.currentTimeMillis() - tmiliseg;

        if (diff > Keys.TIEMPO_OFF) {
          holder.estado.setImageResource(R.drawable.estado_gris);
        } else
          holder.estado.setImageResource(R.drawable.estado_naranja);
      }
    } else {
      // Loading a null String makes Glide drop the earlier request for the view and show the
      // placeholder, so a reused row stops showing the previous photo.
      Glide.with(context).load((String) null).placeholder(R.drawable.loading_profile)
          .into(holder.imagen);
      Glide.with(context).load((String) null).into(holder.imagen_back);
      holder.imagen.setBackgroundResource(R.drawable.borde_normal);
      holder.titulo.setText("");
      holder.desc.setText("");
      holder.edad.setText("");
      holder.tv_aniadido.setText("");
      holder.ciudad.setText("");
      holder.llocations.setVisibility(View.GONE);
      holder.lacciones.setVisibility(View.GONE);
      holder.estado.setImageDrawable(null);
    }

		

		return rowView;
	}

	/**
	 * Holds every view the binding touches, looked up once per inflated row so that rebinding
	 * needs no findViewById calls.
	 */
	private class ViewHolder {
		TextView ciudad;
		TextView titulo;
		TextView desc;
		ImageView imagen;
		ImageView imagen_back;
    ImageView plus;
    ImageView mover;
    ImageView estado;
    ImageView loc;
    TextView edad;
    TextView tv_aniadido;
    TextView tv_comentario;
    TextView tv_voto;
    LinearLayout lvoto;
    LinearLayout lacciones;
    LinearLayout llocations;
	}

}
