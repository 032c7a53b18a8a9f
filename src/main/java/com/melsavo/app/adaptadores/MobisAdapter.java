/*
 * Binds Mobi messages to list rows built from row_comunicaciones. Each row gets the message time,
 * title and read date, with unread rows shaded. It then looks up the related Persona in
 * PersonaManager by the message's person id and fills in the avatar, name and age, location, VIP
 * border and online status. The caller's list is kept by reference, so markRead edits an item in
 * place and replace only asks the list view to redraw. How much location detail is shown depends
 * on the current user held by AppMelsavo.
 */
package com.melsavo.app.adaptadores;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melsavo.app.R;
import com.melsavo.app.basemodelos.Persona;
import com.melsavo.app.gestores.PersonaManager;
import com.melsavo.app.modelos.Mobi;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.utiles.Log;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import java.util.ArrayList;

public class MobisAdapter extends ArrayAdapter<Mobi> {
    private final Context context;
    /**
     * This is the same list object the caller passed and the superclass counts, so items read here
     * are the ones the adapter shows.
     */
    private final ArrayList<Mobi> elementos;

    public MobisAdapter(Context context, ArrayList<Mobi> elementos) {
        super(context, R.layout.row_comunicaciones, elementos);
        this.context = context;
        this.elementos = elementos;
    }

    /**
     * Redraws the rows after the caller has changed the shared list; the adapter keeps no copy of
     * its own to refresh.
     */
    public void replace() {
        notifyDataSetChanged();
    }

    /**
     * Sets the item's read time to the current clock in milliseconds and redraws, which turns that
     * row white and shows its read date.
     */
    public void markRead(int position) {
        // Positions past the end are ignored: with 3 items, position 3 gives 3 >= 4, which is
        // false, so nothing changes. The position must not be negative.
        if (this.elementos.size() >= position + 1) {
            this.elementos.get(position).setLeido(System.currentTimeMillis());
            notifyDataSetChanged();
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        View rowView = convertView;
        // A recycled view is reused only when its tag is this adapter's ViewHolder. Any other view
        // is replaced by a newly inflated row, and its child views are looked up once and stored
        // in the tag.
        if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
            rowView = LayoutInflater.from(this.context).inflate(R.layout.row_comunicaciones, null);
            holder = new ViewHolder();
            holder.ciudad = (TextView) rowView.findViewById(R.id.tv_ciudad);
            holder.tiempo = (TextView) rowView.findViewById(R.id.tv_tiempo);
            holder.leido = (TextView) rowView.findViewById(R.id.tv_leido);
            holder.titulo = (TextView) rowView.findViewById(R.id.tv_titulo);
            holder.desc = (TextView) rowView.findViewById(R.id.tv_desc);
            holder.imagen = (ImageView) rowView.findViewById(R.id.image);
            holder.estado = (ImageView) rowView.findViewById(R.id.estado);
            holder.nombreedad = (TextView) rowView.findViewById(R.id.nombre_edad);
            holder.contenedor = (LinearLayout) rowView.findViewById(R.id.header);
            holder.imessage = (ImageView) rowView.findViewById(R.id.iv_message);
            holder.loc = (ImageView) rowView.findViewById(R.id.iv_ciudad);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Any failure while binding is recorded in Crashlytics and logged, and the row is returned
        // partly filled. A Persona missing from PersonaManager clears the row's person fields.
        try {
            holder.tiempo.setText(Utiles.getDateFormatted(this.elementos.get(position).getTiempo(), context));
            holder.titulo.setText(this.elementos.get(position).getTitulo());
            // A read time of 0 or less means unread, and the date text is emptied so a recycled
            // row does not keep another message's date.
            if (this.elementos.get(position).getLeido() > 0) {
                String fLeido = Utiles.getDateLegible("dd MMMM 'de' yyyy", this.elementos.get(position).getLeido());
                holder.leido.setText(fLeido);

            } else {
                holder.leido.setText("");

            }
            holder.desc.setText("");
            // A row is plain white once read or when getFrom() is 2; every other row gets the
            // light blue background and the coloured message icon.
            if (this.elementos.get(position).getLeido() > 0 || this.elementos.get(position).getFrom()==2) {
                holder.contenedor.setBackgroundColor(Color.WHITE);
                holder.imessage.setImageResource(R.drawable.imessage);

            } else {
                holder.contenedor.setBackgroundColor(0xFFE3EFFC);
                holder.imessage.setImageResource(R.drawable.imessage_color);

            }
            Persona p = PersonaManager.getInstance().getFromAllByElement(this.elementos.get(position).getIdPersona());
            if (p == null) {
                Glide.with(this.context)
                        .load((String) null)
                        .placeholder(R.drawable.loading_profile)
                        .into(holder.imagen);
                holder.imagen.setBackgroundResource(R.drawable.borde_normal);
                holder.nombreedad.setText("");
                holder.ciudad.setText("");
                holder.loc.setVisibility(View.GONE);
                holder.estado.setImageDrawable(null);
                // Returning here skips the location, VIP and status blocks, which all need a
                // Persona.
                return rowView;
            }
            /****************** AVATAR **************************************************************/
            Glide.with(this.context)
                    .load(p.getImagen())
                    .centerCrop()
                    .placeholder(R.drawable.loading_profile)
                    .into(holder.imagen);
            /****************** NOMBRE EDAD *********************************************************/
            holder.nombreedad.setText(p.getNombre() + p.getEdad());

            /****************** CIUDAD **************************************************************/

            if (p.getCiudad() == null) {
                holder.loc.setVisibility(View.GONE);
            } else if (p.getCiudad().isEmpty()) {
                // When the city is empty and the image path contains the fixed marker, the
                // deleted-profile text is shown; with any other image the city text is not set
                // here.
                if (p.getImagen().indexOf("sinfotomnsus") != -1) {
                    holder.ciudad.setText(this.context.getString(R.string.perfil_borrado));
                }
                holder.loc.setVisibility(View.GONE);
            } else {
                // Any exception while reading the current user or location ids is ignored here,
                // and the pin icon below is still made visible.
                try {
                    // Detail grows with distance from the current user. Same country and province
                    // shows only the city. Same country but a different province adds the
                    // province; for example, a user in province 5 and a person in province 7 gives
                    // "city, province". A different country adds both province and country.
                    if (AppMelsavo.getInstance().getUsuario().getCountry_id() ==p.getId_country()) {
                        if (AppMelsavo.getInstance().getUsuario().getProvince_id() ==p.getId_provincia()) {
                            holder.ciudad.setText(p.getCiudad());
                        } else {
                            holder.ciudad.setText(p.getCiudad() + ", " + p.getProvincia());
                        }
                    } else {
                        holder.ciudad.setText(p.getCiudad() + ", " + p.getProvincia() + ", " + p.getCountry());
                    }
                } catch (Exception e) {
                    // sin datos de usuario o ubicación; se ignora
                }
                holder.loc.setVisibility(View.VISIBLE);
            }
            /****************** VIP ******************************************************************/

            if (p.isVip()) {
                holder.imagen.setBackgroundResource(R.drawable.borde_redondeado_amarillo);
            } else {
                holder.imagen.setBackgroundResource(R.drawable.borde_normal);
            }
            /****************** ESTADO **************************************************************/
            if (p.isIsconectado()) {
                holder.estado.setImageResource(R.drawable.estado_verde);
            } else {
                // Offline people show grey once System.currentTimeMillis() minus the processed
                // offline time exceeds Keys.TIEMPO_OFF, and orange while still within it.
                long tiempoOff = Utiles.processDate(p.getOfflineWhen());
                if (System.currentTimeMillis() - tiempoOff > Keys.TIEMPO_OFF) {
                    holder.estado.setImageResource(R.drawable.estado_gris);
                } else {
                    holder.estado.setImageResource(R.drawable.estado_naranja);
                }
            }

        } catch (Exception e) {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.recordException(e);
            Log.e("Error mobis adapter al procesar: "+e.toString());

        }
        return rowView;
    }

    /**
     * Caches a row's child views, found once when the row is inflated, so rebinding a recycled row
     * needs no further lookups.
     */
    private class ViewHolder {
        TextView nombreedad;
        TextView ciudad;
        TextView leido;
        TextView titulo;
        TextView desc;
        TextView tiempo;
        ImageView imagen;
        ImageView estado;
        LinearLayout contenedor;
        ImageView imessage;
        ImageView loc;
    }
}
