package com.melsavo.app.adaptadores;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melsavo.app.R;
import com.melsavo.app.modelos.MensajeChat;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.utiles.Log;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * Chat list adapter: row text, unread count, location, time and online state, plus a set of
 * selected positions for multi-select.
 */
public class ChatsAdapter extends ArrayAdapter<MensajeChat> {

	private final Activity context;
	private final ArrayList<MensajeChat> elementos;
	/**
	 * Holds list positions, not user ids, so the selection is only valid until the list order or
	 * size changes.
	 */
	private TreeSet selectedChats;

	public ChatsAdapter(Activity context, ArrayList<MensajeChat> elem) {
		super(context, R.layout.row_pending_chats, elem);
		this.context = context;
		this.elementos = elem;
		this.selectedChats = new TreeSet();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView = convertView;
		ViewHolder holder = new ViewHolder();
		if (null == rowView || !(rowView.getTag() instanceof ViewHolder)) {
			LayoutInflater inflater = LayoutInflater.from(context);
			rowView = inflater.inflate(R.layout.row_pending_chats, null);
			holder = new ViewHolder();
			holder.row = (RelativeLayout) rowView.findViewById(R.id.row);
			holder.ciudad = (TextView) rowView.findViewById(R.id.tv_ciudad);
			holder.tiempo = (TextView) rowView.findViewById(R.id.tv_tiempo);
			holder.desc = (TextView) rowView.findViewById(R.id.tv_desc);
			holder.imagen = (ImageView) rowView.findViewById(R.id.image);
			holder.estado = (ImageView) rowView.findViewById(R.id.estado);
			holder.i_posicion = (ImageView) rowView
					.findViewById(R.id.iv_ciudad);
			holder.nombreedad = (TextView) rowView
					.findViewById(R.id.nombre_edad);
			holder.linearNum = (LinearLayout) rowView
					.findViewById(R.id.linear_num);
			holder.num = (TextView) rowView.findViewById(R.id.tv_num);
			holder.header = (LinearLayout) rowView.findViewById(R.id.header);
			holder.imgSel = (ImageView) rowView.findViewById(R.id.img_sel);

			rowView.setTag(holder);

		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		try {
			MensajeChat m = elementos.get(position);

			// Selection styling runs before the null check so that even hidden rows get their
			// header color reset on reuse.
			if (selectedChats.contains(position)) {
				holder.header.setBackgroundColor(context.getResources().getColor(
						R.color.selected_chat));
				holder.imgSel.setVisibility(View.VISIBLE);
			} else {
				holder.header.setBackgroundColor(context.getResources().getColor(
						R.color.unselected_chat));
				holder.imgSel.setVisibility(View.GONE);
			}

			// A null item hides the row and shrinks it to 0x0 so no gap is left; the early return
			// skips all other binding.
			if (m == null) {
				holder.row.setVisibility(View.GONE);
				holder.row.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
				return rowView;
			}

			try {
				// The message count is a string; a non-numeric value throws and is handled the
				// same way as zero, by hiding the badge.
				if (Integer.parseInt(m.getNumMessages()) > 0) {
					holder.linearNum.setVisibility(View.VISIBLE);
					holder.num.setText(m.getNumMessages());
				} else {
					holder.linearNum.setVisibility(View.GONE);
				}
			} catch (Exception e){
				holder.linearNum.setVisibility(View.GONE);

			}

			// With an empty avatar, no load happens, so a recycled row can still show the previous
			// user's image.
			if (!TextUtils.isEmpty(m.getUserAvatar()))  {
				Glide.with(context).load(m.getUserAvatar()).centerCrop().placeholder(R.drawable.loading_profile).
						into(holder.imagen);
			}


			if(m.getUserLocalidad() == null){
				holder.i_posicion.setVisibility(View.INVISIBLE);
				holder.ciudad.setVisibility(View.INVISIBLE);
			}else{
				if(m.getUserLocalidad().isEmpty()){
					holder.i_posicion.setVisibility(View.INVISIBLE);
					holder.ciudad.setVisibility(View.INVISIBLE);
				}else{
					// The label grows with distance: same province gives city only, same country
					// adds province, otherwise province and country.
					try{
						if (AppMelsavo.getInstance().getUsuario()
								.getCountry_id() == m.getUserIdPais()) {
							//estamos en el mismo pais
							if (AppMelsavo.getInstance().getUsuario()
									.getProvince_id() == m.getUserIdProvincia()) {
								//estamos en la misma ciudad
								holder.ciudad.setText(m.getUserLocalidad());
							} else {
								holder.ciudad.setText(m.getUserLocalidad()
										+ ", " + m.getUserProvincia());
							}
						} else {
							holder.ciudad.setText(m.getUserLocalidad()
									+ ", " + m.getUserProvincia() + ", "
									+ m.getUserPais());
						}
					} catch (Exception e){

					}
					// These are set to visible even when building the label threw, so a reused row
					// can show stale city text.
					holder.i_posicion.setVisibility(View.VISIBLE);
					holder.ciudad.setVisibility(View.VISIBLE);
				}

			}

            try {
                String fecha = Utiles.getDateFormatted(m.getTiempo(), context);
                if (m.isPending()) {
                    holder.tiempo.setTextColor(ContextCompat.getColor(context, R.color.naranja_mf));
                } else {
                    holder.tiempo.setTextColor(ContextCompat.getColor(context, R.color.negro));
                }
                holder.tiempo.setText(fecha);
            } catch (Exception e){
                // The retry repeats the same formatting call as above; a time of 0 is shown as
                // empty text.
                if (elementos.get(position).getTiempo() == 0) {
                    holder.tiempo.setText("");
                } else {
                    String fecha = Utiles.getDateFormatted(elementos.get(position)
                            .getTiempo(), context);
                    holder.tiempo.setText(fecha);
                    if (m.isPending()) {
                        holder.tiempo.setTextColor(ContextCompat.getColor(context, R.color.naranja_mf));
                    } else {
                        holder.tiempo.setTextColor(ContextCompat.getColor(context, R.color.negro));
                    }
                }
            }

            String desc = m.getContent();
            // Content with an em class tag is passed through Utiles.translate; if that fails, the
            // raw content is rendered as HTML.
            if(desc.trim().contains("<em class=")) {
                try {
                    desc = Utiles.translate(desc);
                } catch (Exception ex){
                    Log.e("clean body: "+ ex.toString());
                }
            }

			holder.desc.setText(Html.fromHtml(desc));

			holder.nombreedad.setText(m.getUserName() + m.getUserEdad());

			if (m.isUserConectado()) {
				holder.estado.setImageResource(R.drawable.estado_verde);
			} else {
				// Offline users show grey once more than Keys.TIEMPO_OFF ms have passed since
				// their last time, and orange before that.
				long tmiliseg = Utiles.processDate(m.getUserTime());

				long diff = System.currentTimeMillis() - tmiliseg;
				if (diff > Keys.TIEMPO_OFF) {
					holder.estado.setImageResource(R.drawable.estado_gris);
				} else {
					holder.estado.setImageResource(R.drawable.estado_naranja);
				}
			}

		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			Log.e(">>" + e.toString());
		}
		return rowView;
	}

	/**
	 * First item whose user id equals _uid; items with a null id are skipped; returns null if none
	 * match.
	 */
	public MensajeChat getItem2(String _uid) {
		for (int i = 0; i < this.elementos.size(); i++) {
			if (this.elementos.get(i).getUserId() != null) {
				if (this.elementos.get(i).getUserId().equals(_uid)) {
					return this.elementos.get(i);
				}
			}
		}
		return null;
	}

	public int getItemPosition(String _uid) {
		for (int i = 0; i < this.elementos.size(); i++) {
			// Unlike getItem2, a null user id here throws NullPointerException.
			if (this.elementos.get(i).getUserId().equals(_uid)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Toggles the position in the selection and redraws the list.
	 */
	public void onLongItemClick(int pos)
	{
		if(selectedChats.contains(pos)) {
			selectedChats.remove(pos);
		} else {
			selectedChats.add(pos);
		}
		notifyDataSetChanged();
	}

	public int getNumSelectedChats() {
		if(selectedChats!=null) {
			return selectedChats.size();
		} else {
			return 0;
		}
	}

	public List<String> getSelectedChatsUserIds() {
		if(elementos!=null && elementos.size()>0 && selectedChats!=null && selectedChats.size()>0) {
			List<String> ids= new ArrayList<String>(selectedChats.size());
			Iterator iter = selectedChats.iterator();
			int numElements = elementos.size();
			int pos;
			while (iter.hasNext()) {
				// Positions at or beyond the current list size are skipped, so a shrunk list drops
				// stale selections.
				pos=(int)iter.next();
				if(pos<numElements)
					ids.add(elementos.get(pos).getUserId());
			}
			return ids;
		} else {
			// Returns null rather than an empty list when there are no items or no selection.
			return null;
		}
	}

	public void clearSelection() {
		selectedChats.clear();
		notifyDataSetChanged();
	}

	/**
	 * Clears both items and selection, so no position refers to a removed item.
	 */
	public void resetItems() {
		clear();
		clearSelection();
	}

	private class ViewHolder {
		RelativeLayout row;
		TextView ciudad;
		TextView desc;
		TextView tiempo;
		ImageView imagen;
		ImageView estado;
		ImageView i_posicion;
		TextView nombreedad;
		LinearLayout linearNum;
		TextView num;
		LinearLayout header;
		ImageView imgSel;

	}

}
