/*
 * Shows question-and-answer pairs in a list, one expandable_list_item row for each
 * PreguntaRespuesta. getView inflates a row only when there is no reusable view, keeps the row's
 * views in a ViewHolder stored as its tag, and then writes the question and the answer for the
 * requested position into the two text views.
 */
package com.melsavo.app.adaptadores;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsavo.app.R;
import com.melsavo.app.modelos.PreguntaRespuesta;

import java.util.ArrayList;
import java.util.Arrays;

public class AyudaAdapter extends ArrayAdapter<PreguntaRespuesta> {

	private final Activity context;
	/**
	 * The same list is handed to the superclass and indexed by position in getView, so a position
	 * always maps to the matching PreguntaRespuesta.
	 */
	private final ArrayList<PreguntaRespuesta> elementos;
	private boolean[] itemToggled;

	public AyudaAdapter(Activity context, ArrayList<PreguntaRespuesta> elem) {
		super(context, R.layout.expandable_list_item, elem);
		this.context = context;
		this.elementos = elem;
		itemToggled = new boolean[10];
		Arrays.fill(itemToggled, false);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView = convertView;
		ViewHolder holder = new ViewHolder();
		// The instanceof test sends a reused view whose tag is not this adapter's holder through a
		// fresh inflation instead of a failed cast.
		if (null == rowView || !(rowView.getTag() instanceof ViewHolder)) {
			LayoutInflater inflater = LayoutInflater.from(context);
			rowView = inflater.inflate(R.layout.expandable_list_item, null);
			holder.texto = (TextView) rowView.findViewById(R.id.text);
			holder.texto2 = (TextView) rowView.findViewById(R.id.text2);
			holder.imagen = (ImageView) rowView
					.findViewById(R.id.expandable_toggle_button);
			rowView.setTag(holder);

			holder.texto.setText(elementos.get(position).getPregunta());
			holder.texto2.setText(elementos.get(position).getRespuesta());
		} else {
			holder = (ViewHolder) rowView.getTag();
			holder.texto.setText(elementos.get(position).getPregunta());
			holder.texto2.setText(elementos.get(position).getRespuesta());
		}

		return rowView;
	}

	private class ViewHolder {
		TextView texto, texto2;
        ImageView imagen;
	}

}
