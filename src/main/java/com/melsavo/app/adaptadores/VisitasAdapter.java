/*
 * Binds Visita entries to row_sus_visitas rows. It looks up each visitor's Persona in
 * PersonaManager by the visit's user id and fills in the avatar, name and age, location, VIP
 * border and online status. Rows are filled only while AppMelsavo has a current user; without one,
 * a row is returned as inflated or as recycled. The current user's VIP flag decides whether the
 * visit time is shown, and the non-VIP prompt sends taps to the listener supplied by the fragment.
 */
package com.melsavo.app.adaptadores;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.melsavo.app.R;
import com.melsavo.app.VisitasFragment;
import com.melsavo.app.basemodelos.Persona;
import com.melsavo.app.gestores.PersonaManager;
import com.melsavo.app.modelos.Visita;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.utiles.Log;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import java.util.ArrayList;

public class VisitasAdapter extends ArrayAdapter<Visita> {
    private final Activity context;
    /**
     * Called when a non-VIP user taps the prompt that takes the place of the visit time.
     */
    private VisitasFragment.BtnClickListener listen;

    private final ArrayList<Visita> elementos;

    public VisitasAdapter(Activity context,
                          ArrayList<Visita> elementos, VisitasFragment.BtnClickListener listen) {
        super(context, R.layout.row_sus_visitas, elementos);
        this.context = context;
        this.elementos = elementos;
        this.listen = listen;
    }

    /**
     * The Persona argument is not read. The redraw is posted to the UI thread, so this may be
     * called from another thread.
     */
    public void replace(final Persona p) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();

            }
        });

    }


    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        View rowView = convertView;
        // Views are reused only when tagged with this adapter's ViewHolder; anything else is
        // inflated anew and its child lookups are stored in the tag.
        if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
            rowView = LayoutInflater.from(this.context).inflate(R.layout.row_sus_visitas, null);
            holder = new ViewHolder();
            holder.ciudad = (TextView) rowView.findViewById(R.id.tv_ciudad);
            holder.tiempo = (TextView) rowView.findViewById(R.id.tv_tiempo);
            holder.desc = (TextView) rowView.findViewById(R.id.tv_desc);
            holder.loc = (ImageView) rowView.findViewById(R.id.iv_ciudad);
            holder.imagen = (ImageView) rowView.findViewById(R.id.image);
            holder.estado = (ImageView) rowView.findViewById(R.id.estado);
            holder.nombreedad = (TextView) rowView.findViewById(R.id.nombre_edad);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (AppMelsavo.getInstance().getUsuario() != null) {

            final Persona p = PersonaManager.getInstance().getFromAllByElement(this.elementos.get(position).getUserid());
            // A visitor missing from PersonaManager is logged and the row's person fields are cleared.
            if (p != null) {
                /****************** AVATAR **************************************************************/
                Glide.with(this.context)
                        .load(p.getImagen())
                        .centerCrop()
                        .placeholder(R.drawable.loading_profile)
                        .into(holder.imagen);

                /****************** CIUDAD **************************************************************/
                holder.ciudad.setText(p.getCiudad());

                // Only a current user whose getVip() equals 1 sees the last-visit time, with label
                // and date split by an HTML line break; any other value shows the VIP prompt text
                // instead.
                if (AppMelsavo.getInstance().getUsuario().getVip() == 1) {
                    holder.tiempo.setText(Html.fromHtml(context.getResources().getString(R.string.ultima_visita) + ":<br>" +
                            Utiles.getDateFormatted(this.elementos.get(position).getLwhen(), context)));
                } else {
                    holder.tiempo.setText(Html.fromHtml(context.getResources().getString(R.string.op9vip_mostrarvisita)));
                    holder.tiempo.setTag(position);
                    // This listener is set on the time text of non-VIP rows and only calls the
                    // fragment's callback, without passing the row's position.
                    holder.tiempo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            listen.onClick();
                        }
                    });
                }
                /****************** NOMBRE EDAD *********************************************************/
                holder.nombreedad.setText(p.getNombre() + p.getEdad());

                /***************** CIUDAD **************************************************************/
                if (p.getCiudad() == null) {
                    // A null city hides the pin, and the city text set above from that same null
                    // shows as empty.
                    holder.loc.setVisibility(View.GONE);
                } else {
                    // Same country and province gives the city alone, same country only adds the
                    // province, and another country adds province and country. Errors while
                    // reading the user are ignored, and the pin still shows.
                    try {
                        if (AppMelsavo.getInstance().getUsuario().getCountry_id() == p.getId_country()) {
                            if (AppMelsavo.getInstance().getUsuario().getProvince_id()== p.getId_provincia()) {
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
                    // Offline visitors turn grey once now minus the processed offline time is
                    // above Keys.TIEMPO_OFF, and stay orange until then.
                    long tiempoOff = Utiles.processDate(p.getOfflineWhen());
                    if (System.currentTimeMillis() - tiempoOff > Keys.TIEMPO_OFF) {
                        holder.estado.setImageResource(R.drawable.estado_gris);
                    } else {
                        holder.estado.setImageResource(R.drawable.estado_naranja);
                    }
                }
            } else {
                Log.e("FOTO visitas: " + this.elementos.get(position).getUserid());
                Glide.with(this.context)
                        .load((String) null)
                        .placeholder(R.drawable.loading_profile)
                        .into(holder.imagen);
                holder.imagen.setBackgroundResource(R.drawable.borde_normal);
                holder.nombreedad.setText("");
                holder.ciudad.setText("");
                holder.loc.setVisibility(View.GONE);
                holder.estado.setImageDrawable(null);
                // The time text is cleared as well, because neither visit-time branch above runs
                // for this row.
                holder.tiempo.setText("");
            }

        }
        return rowView;
    }


    /**
     * Caches a row's child views so a reused row skips findViewById; desc is looked up but never
     * set in this adapter.
     */
    private class ViewHolder {
        TextView nombreedad;

        TextView ciudad;
        TextView desc;

        TextView tiempo;
        ImageView imagen;
        ImageView estado;
        ImageView loc;

    }
}
