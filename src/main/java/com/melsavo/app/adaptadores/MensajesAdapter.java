/*
 * Fills each row of a list of Mensaje items with the message's time, title, HTML description and
 * read date. It also shows the sender's photo, name, age, presence dot and location, looked up
 * through PersonaManager by the message's person id. Rows reuse a ViewHolder stored as the view's
 * tag. markRead, hide and show change a field on one message in the shared list and then redraw
 * the whole list. Messages that are unread and whose from value is not 2 get a tinted header and a
 * coloured message icon.
 */
package com.melsavo.app.adaptadores;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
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
import com.melsavo.app.modelos.Mensaje;
import com.melsavo.app.modelos.Usuario;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import java.util.ArrayList;

public class MensajesAdapter extends ArrayAdapter<Mensaje>
{
    private final Context context;
    private final ArrayList<Mensaje> elementos;
    /**
     * Captured once at construction. The country comparison in getView uses this copy, while the
     * province comparison reads the current user from AppMelsavo.
     */
    private Usuario usuario;



    public MensajesAdapter(Context context,  ArrayList<Mensaje> elementos)
    {
        // The list is passed to ArrayAdapter as well as kept here, so getCount and the direct
        // get() calls in getView read the same list.
        super(context, R.layout.row_comunicaciones, elementos);
        this.context=context;
        this.elementos=elementos;
        this.usuario = AppMelsavo.getInstance().getUsuario();

    }

    /**
     * Only redraws the rows. Any changes to the list must already have been made by the caller.
     */
    public void replace()
    {
        notifyDataSetChanged();
    }

    public void markRead(int pos)
    {
        try
        {
            // Marks the message as read by storing the current time in milliseconds. An index that
            // is out of range throws inside the try, so the call is silently ignored.
            elementos.get(pos).setLeido(System.currentTimeMillis());
            notifyDataSetChanged();


        }
        catch (Exception e)
        {
        }
    }

    /**
     * Only sets the message's visible flag and redraws. An index outside the list throws
     * IndexOutOfBoundsException.
     */
    public void hide(int pos)
    {

        elementos.get(pos).setVisible(false);
        notifyDataSetChanged();
    }

    public void show(int pos)
    {

        elementos.get(pos).setVisible(true);
        notifyDataSetChanged();
    }



    private class ViewHolder
    {
        TextView titulo,desc,ciudad,tiempo,leido,nombreedad;
        ImageView imagen,estado,loc,imessage;
        LinearLayout contenedor,linear_loc;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = new ViewHolder();
        View rowView = convertView;
        Persona perfil = null;

        // A recycled view is reused only if its tag is this ViewHolder type. Any other view is
        // replaced by a freshly inflated row.
        if(rowView == null || !(rowView.getTag() instanceof ViewHolder))
        {


            rowView = LayoutInflater.from(context).inflate(R.layout.row_comunicaciones, null);
            holder = new ViewHolder();
            holder.ciudad=(TextView)rowView.findViewById(R.id.tv_ciudad);
            holder.tiempo=(TextView)rowView.findViewById(R.id.tv_tiempo);
            holder.titulo=(TextView)rowView.findViewById(R.id.tv_titulo);
            holder.leido=(TextView)rowView.findViewById(R.id.tv_leido);
            holder.desc=(TextView)rowView.findViewById(R.id.tv_desc);
            holder.imagen=(ImageView)rowView.findViewById(R.id.image);
            holder.estado=(ImageView)rowView.findViewById(R.id.estado);
            holder.loc=(ImageView)rowView.findViewById(R.id.iv_ciudad);
            holder.imessage=(ImageView)rowView.findViewById(R.id.iv_message);
            holder.nombreedad=(TextView)rowView.findViewById(R.id.nombre_edad);
            holder.contenedor=(LinearLayout) rowView.findViewById(R.id.header);
            holder.linear_loc=(LinearLayout) rowView.findViewById(R.id.linear_loc);

            rowView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)rowView.getTag();
        }


        // A null message leaves the row exactly as it was inflated or recycled.
        if (elementos.get(position)!=null)
        {

            try
            {

                // If the lookup fails or returns null, the profile fields below are cleared so a
                // recycled row does not keep the previous sender's photo, name and location.
                perfil= PersonaManager.getInstance().getFromAllByElement(elementos.get(position).getIdPersona());
                //la imagen se muestra por la adaptacion de Glid
                if (perfil != null)
                    Glide.with(context).load(perfil.getImagen()).centerCrop().placeholder(R.drawable.loading_profile).into(holder.imagen);

            }
            catch (Exception e)
            {
            }
            try
            {
                // If formatting the time throws, the row shows "-" instead.
                holder.tiempo.setText(Utiles.getDateFormatted(elementos.get(position).getTiempo(),context));
            }
            catch (Exception e)
            {
                holder.tiempo.setText("-");
            }



            try
            {
                holder.titulo.setText(elementos.get(position).getTitulo());
            }
            catch (Exception e)
            {
                holder.titulo.setText("-");
            }


            // A leido value above 0 is taken as the read time in milliseconds and shown as a long
            // date. A value of 0 or less clears the text.
            if (elementos.get(position).getLeido()>0)
            {
                String fecha=Utiles.getDateLegible("dd MMMM 'de' yyyy",elementos.get(position).getLeido());
                holder.leido.setText(fecha);
            }
            else

            {
                holder.leido.setText("");
            }



            // The description is interpreted as HTML, so tags in it are rendered rather than shown
            // literally.
            holder.desc.setText(Html.fromHtml(elementos.get(position).getDescripcion()));

            if (perfil!=null)
            {
                // The age is appended directly after the name, with no separator between them.
                holder.nombreedad.setText(perfil.getNombre()+perfil.getEdad());

                if (perfil.isVip())
                {
                    holder.imagen.setBackgroundResource(R.drawable.borde_redondeado_amarillo);
                }
                else
                {
                    holder.imagen.setBackgroundResource(R.drawable.borde_normal);
                }

                if (perfil.isIsconectado())
                {
                    holder.estado.setImageResource(R.drawable.estado_verde);
                }
                else
                {
                    long tiempodatauser = Utiles.processDate(perfil.getOfflineWhen());

                    // Same presence rule as the summary list: offline for longer than
                    // Keys.TIEMPO_OFF gives a grey dot, otherwise orange.
                    if ((System.currentTimeMillis()-tiempodatauser)>Keys.TIEMPO_OFF)


                        holder.estado.setImageResource(R.drawable.estado_gris);
                    else
                        holder.estado.setImageResource(R.drawable.estado_naranja);

                }
                // A null city hides the location block but keeps its space, because INVISIBLE
                // rather than GONE is used.
                if (perfil.getCiudad()==null)
                {
                    holder.linear_loc.setVisibility(View.INVISIBLE);
                }
                else
                {
                    if (perfil.getCiudad().isEmpty())
                    {
                        // An empty city together with an image path containing the marker
                        // substring shows the deleted-profile text. Otherwise the city text is
                        // blank, and the pin icon is hidden in both cases.
                        if (perfil.getImagen().indexOf("sinfotomnsus")!=-1)
                        {
                            holder.ciudad.setText(context.getString(R.string.perfil_borrado));
                        }
                        else
                        {
                            holder.ciudad.setText("");
                        }
                        holder.loc.setVisibility(View.GONE);
                        holder.linear_loc.setVisibility(View.VISIBLE);

                    }
                    else

                    {
                        // Same three location formats as the summary list. Here a failure while
                        // reading the province leaves the city text unchanged.
                        if (usuario.getCountry_id()==perfil.getId_country())
                        {
                            try
                            {
                                if (AppMelsavo.getInstance().getUsuario().getProvince_id()==perfil.getId_provincia())
                                {
                                    holder.ciudad.setText(perfil.getCiudad());

                                }
                                else
                                {
                                    holder.ciudad.setText(perfil.getCiudad()+", "+perfil.getProvincia());

                                }
                            }
                            catch (Exception e)
                            {
                            }
                        }
                        else
                        {
                            holder.ciudad.setText(perfil.getCiudad()+", "+perfil.getProvincia()+", "+perfil.getCountry());

                        }
                        holder.linear_loc.setVisibility(View.VISIBLE);
                        holder.loc.setVisibility(View.VISIBLE);

                    }
                }

            }
            else
            {
                // With no profile, each sender field is reset. Loading a null model through Glide
                // shows the placeholder and cancels any earlier load on that image view.
                Glide.with(context).load((String) null).placeholder(R.drawable.loading_profile).into(holder.imagen);
                holder.imagen.setBackgroundResource(R.drawable.borde_normal);
                holder.nombreedad.setText("");
                holder.estado.setImageDrawable(null);
                holder.ciudad.setText("");
                holder.linear_loc.setVisibility(View.INVISIBLE);
            }


            // A row gets the plain white style if the message has been read or its from value is
            // 2. Any other message gets the tinted style.
            if (elementos.get(position).getLeido()>0 || elementos.get(position).getFrom()==2)
            {
                holder.contenedor.setBackgroundColor(Color.WHITE);
                holder.imessage.setImageResource(R.drawable.imessage);
            }
            else
            {
                holder.contenedor.setBackgroundColor(0xffe3effc);
                holder.imessage.setImageResource(R.drawable.imessage_color);
            }


        }


        return rowView;

    }

}
