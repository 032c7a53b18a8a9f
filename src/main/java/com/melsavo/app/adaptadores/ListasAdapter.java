/*
 * Binds a list of MLista entries, each wrapping a Persona, into row_listas rows for a
 * ListView-style container. getView picks which widgets and texts each row shows from the
 * persona's subtipo and from whether the signed-in user's vip value is 0. Row icons either start
 * NuevoMensajeActivity, NuevoMobiActivity or ConversacionActivity with "id_persona" and "tipo"
 * extras, or hand the tapped entry to the fragment's BtnClickListener. refreshContent and replace
 * swap Persona objects inside the shared elementos list in place and then call
 * notifyDataSetChanged so the visible rows redraw.
 */
package com.melsavo.app.adaptadores;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.melsavo.app.ConversacionActivity;
import com.melsavo.app.ListasFragment;
import com.melsavo.app.R;
import com.melsavo.app.basemodelos.Persona;
import com.melsavo.app.gestores.PersonaManager;
import com.melsavo.app.modelos.MLista;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.comunicaciones.NuevoMensajeActivity;
import com.melsavo.app.vistas.comunicaciones.NuevoMobiActivity;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import java.util.ArrayList;

public class ListasAdapter extends ArrayAdapter<MLista>{
    /**
     * Used to inflate rows, read string resources, start activities and post work with
     * runOnUiThread.
     */
    private final Activity context;
    /**
     * The same list handed to the ArrayAdapter superclass, so in-place edits here are what the
     * adapter displays; every position stored in a view tag indexes into it.
     */
    private final ArrayList<MLista> elementos;
    /**
     * tipo is forwarded unchanged as the "tipo" extra of every activity this adapter starts.
     */
    private final int lista, tipo;
    /**
     * Receives the VIP, delete, add and move callbacks; addLista skips the call when it is null.
     */
    private ListasFragment.BtnClickListener listen = null;

    public ListasAdapter(Activity context, ArrayList<MLista> elementos, int tipo, int lista, ListasFragment.BtnClickListener listen) {
        super(context, R.layout.row_listas, elementos);
        this.context = context;
        this.elementos = elementos;
        this.tipo=tipo;
        this.lista=lista;
        this.listen = listen;
    }

    /**
     * Caches the findViewById results for one row and is stored as that row's tag, so a recycled
     * row is rebound without searching its view tree again.
     */
    private class ViewHolder {
        TextView titulo, desc, edad, ciudad, tv_aniadido, tv_comentario, tv_voto;
        ImageView imagen, imagen_back, loc, plus, estado, mover;
        LinearLayout llocations, lacciones, lvoto;
    }

    /**
     * Looks up each row's persona by id in PersonaManager and replaces it only when its connection
     * flag differs from the stored one. One notifyDataSetChanged follows the whole loop. Example:
     * with three rows where only the second user came online, one persona is replaced and the list
     * redraws once. Any exception is swallowed, which leaves earlier replacements in place but
     * unannounced.
     */
    public void refreshContent()
    {
        boolean refresh = false;

        try
        {
            for(int i = 0; i < elementos.size(); i++)
            {
                MLista row = null;
                Persona pold = null, pcurrent = null;

                row = elementos.get(i);
                pold = row.getPersona();
                // A null result means the persona is not known there, and the row keeps its old
                // object.
                pcurrent = PersonaManager.getInstance().getFromAllByElement(pold.getId());
                if(pcurrent!=null) {
                    // Other changed fields are picked up only when the connection flag also
                    // changed.
                    if (pold.isIsconectado() != pcurrent.isIsconectado()) {
                        refresh = true;
                        row.setPersona(pcurrent);
                    }
                }
            }

            if(refresh)
            {
                notifyDataSetChanged();
            }
        }
        catch(Exception e){}
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder viewHolder = new ViewHolder();
        View rowView = view;
        // The instanceof check also rejects a recycled view whose tag is missing or of another
        // type.
        if (rowView != null && rowView.getTag() instanceof ViewHolder) {
            viewHolder = (ViewHolder) rowView.getTag();
        } else {
            rowView = LayoutInflater.from(context).inflate(R.layout.row_listas, null);
            viewHolder = new ViewHolder();
            viewHolder.ciudad = (TextView) rowView.findViewById(R.id.tv_ciudad);
            viewHolder.titulo = (TextView) rowView.findViewById(R.id.tv_titulo);
            viewHolder.desc = (TextView) rowView.findViewById(R.id.tv_desc);
            viewHolder.imagen = (ImageView) rowView.findViewById(R.id.image);
            viewHolder.plus = (ImageView) rowView.findViewById(R.id.plus);
            viewHolder.mover = (ImageView) rowView.findViewById(R.id.mover);
            viewHolder.estado = (ImageView) rowView.findViewById(R.id.estado);
            viewHolder.edad = (TextView) rowView.findViewById(R.id.tv_edad);
            viewHolder.loc = (ImageView) rowView.findViewById(R.id.iv_ciudad);
            viewHolder.imagen_back = (ImageView) rowView.findViewById(R.id.image_back);
            viewHolder.tv_aniadido = (TextView) rowView.findViewById(R.id.tv_aniadido);
            viewHolder.tv_comentario = (TextView) rowView.findViewById(R.id.tv_comentario);
            viewHolder.tv_voto = (TextView) rowView.findViewById(R.id.tv_voto);
            viewHolder.lvoto = (LinearLayout) rowView.findViewById(R.id.lvoto);
            viewHolder.lacciones = (LinearLayout) rowView.findViewById(R.id.lacciones);
            viewHolder.llocations = (LinearLayout) rowView.findViewById(R.id.llocation);
            rowView.setTag(viewHolder);
        }

        //rellenamos la fila con datos procedentes de elementos[position]
        final Persona p = elementos.get(position).getPersona();
        // op5 is not cached in the holder, so it is looked up on every bind.
        ImageView op5 = (ImageView) rowView.findViewById(R.id.op5);

        // An id_ciudad of 0 hides the whole location block.
        if(p.getId_ciudad()==0) {
            viewHolder.llocations.setVisibility(View.GONE);
        }
        else {
            viewHolder.llocations.setVisibility(View.VISIBLE);
        }

        // Any non-zero compatible value hides the action row that holds op2, op3 and op4.
        if(p.getCompatible()!=0) {
            viewHolder.lacciones.setVisibility(View.GONE);
        }
        else {
            viewHolder.lacciones.setVisibility(View.VISIBLE);
        }

        // Reset on every bind because the subtipo 9 or 10 branch can make this view INVISIBLE, and
        // the row view may be reused for another entry.
        viewHolder.tv_aniadido.setVisibility(View.VISIBLE);
        // Subtipos 0, 1 and 2 get the move icon, the vote box, a delete icon in plus and the date
        // added plus the entry's comment; op5 is hidden.
        if(p.getSubtipo()==0 || p.getSubtipo()==1 || p.getSubtipo()==2) {
            viewHolder.mover.setVisibility(View.VISIBLE);
            viewHolder.plus.setVisibility(View.VISIBLE);
            viewHolder.plus.setImageResource(R.drawable.lista_eliminar);

            viewHolder.lvoto.setVisibility(View.VISIBLE);
            op5.setVisibility(View.GONE);

            viewHolder.tv_aniadido.setText(context.getResources().getString(R.string.lista_fecha)+" "+ Utiles.getDateFormatted(Utiles.processDate(elementos.get(position).getWhen()), context));

            viewHolder.tv_comentario.setText(elementos.get(position).getComment());
            // An empty comment hides the comment line instead of leaving a blank gap.
            if(elementos.get(position).getComment().equals("")){
                viewHolder.tv_comentario.setVisibility(View.GONE);
            } else {
                viewHolder.tv_comentario.setVisibility(View.VISIBLE);
            }
        }else {
            // For every other subtipo, move, plus and vote are hidden and op5 becomes the action
            // icon; the chain below only fills the two info lines.
            viewHolder.plus.setVisibility(View.GONE);
            viewHolder.mover.setVisibility(View.GONE);
            viewHolder.lvoto.setVisibility(View.GONE);
            op5.setVisibility(View.VISIBLE);

            // Subtipos 5 and 6 show the last visit date and the visit count, except that a non-VIP
            // user sees clickable HTML teaser texts for subtipo 6.
            if (p.getSubtipo() == 5 || p.getSubtipo() == 6) {
                viewHolder.tv_comentario.setVisibility(View.VISIBLE);
                if(p.getSubtipo() == 6) {
                    try {
                        // If reading the user or their vip value throws, the catch leaves both
                        // lines with whatever text the reused row held before.
                        if(AppMelsavo.getInstance().getUsuario().getVip()==0) {
                            viewHolder.tv_aniadido.setText(Html.fromHtml(context.getResources().getString(R.string.op9vip_mostrarvisita_listas)));
                            viewHolder.tv_comentario.setText(Html.fromHtml(context.getResources().getString(R.string.op9vip_mostrarvisita_listas2)));
                            viewHolder.tv_aniadido.setTag(position);
                            // Both teaser lines open the VIP flow through the listener.
                            viewHolder.tv_aniadido.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    listen.onClickVip();
                                }
                            });
                            viewHolder.tv_comentario.setTag(position);
                            viewHolder.tv_comentario.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    listen.onClickVip();
                                }
                            });
                        }else {
                            viewHolder.tv_aniadido.setText(context.getResources().getString(R.string.lista_ultima_visita) + " " + Utiles.getDateFormatted(Utiles.processDate(elementos.get(position).getWhen()), context));
                            viewHolder.tv_comentario.setText(context.getResources().getString(R.string.lista_visitas) + " " + elementos.get(position).getTimes());
                        }
                    }catch(Exception e){}

                }else {
                    viewHolder.tv_aniadido.setText(context.getResources().getString(R.string.lista_ultima_visita) + " " + Utiles.getDateFormatted(Utiles.processDate(elementos.get(position).getWhen()), context));
                    viewHolder.tv_comentario.setText(context.getResources().getString(R.string.lista_visitas) + " " + elementos.get(position).getTimes());
                }

            } else if (p.getSubtipo() == 3) {
                viewHolder.tv_aniadido.setText(context.getResources().getString(R.string.lista_fecha) + " " + Utiles.getDateFormatted(Utiles.processDate(elementos.get(position).getWhen()), context));
                viewHolder.tv_comentario.setVisibility(View.GONE);
            } else if (p.getSubtipo() == 11 || p.getSubtipo() == 14 || p.getSubtipo() == 17) {
                viewHolder.tv_aniadido.setText(context.getResources().getString(R.string.n_chats) + " " + elementos.get(position).getTimes());
                viewHolder.tv_comentario.setVisibility(View.GONE);
            } else if (p.getSubtipo() == 12 || p.getSubtipo() == 15) {
                viewHolder.tv_aniadido.setText(context.getResources().getString(R.string.n_mensajes) + " " + elementos.get(position).getTimes());
                viewHolder.tv_comentario.setVisibility(View.GONE);
            } else if (p.getSubtipo() == 13 || p.getSubtipo() == 16) {
                viewHolder.tv_aniadido.setText(context.getResources().getString(R.string.n_mobis) + " " + elementos.get(position).getTimes());
                viewHolder.tv_comentario.setVisibility(View.GONE);
            } else if (p.getSubtipo() == 9 || p.getSubtipo() == 10) {
                viewHolder.tv_comentario.setVisibility(View.GONE);
                // The literal "#vip#" in place of a date hides the date line but keeps its space
                // (INVISIBLE, not GONE).
                if(elementos.get(position).getWhen().equals("#vip#"))
                {
                    viewHolder.tv_aniadido.setVisibility(View.INVISIBLE);
                }
                else {
                    viewHolder.tv_aniadido.setText(context.getResources().getString(R.string.lista_fecha) + " " + Utiles.getDateFormatted(Utiles.processDate(elementos.get(position).getWhen()), context));
                }
            } else if (p.getSubtipo() == 7 || p.getSubtipo() == 8 || p.getSubtipo() == 4) {
                viewHolder.tv_comentario.setVisibility(View.GONE);
                try {
                    if(AppMelsavo.getInstance().getUsuario().getVip()==0) {
                        viewHolder.tv_aniadido.setText(Html.fromHtml(context.getResources().getString(R.string.aniadido_encuentros)));
                        viewHolder.tv_aniadido.setTag(position);
                        viewHolder.tv_aniadido.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                listen.onClickVip();
                            }

                        });
                    }else {
                        viewHolder.tv_aniadido.setText(context.getResources().getString(R.string.lista_fecha) + " " + Utiles.getDateFormatted(Utiles.processDate(elementos.get(position).getWhen()), context));
                    }
                }catch(Exception e){}
            }
        }


        // The same image is loaded into both the background and the foreground views, each showing
        // loading_profile until Glide finishes.
        Glide.with(context).load(p.getImagen_real()).centerCrop().placeholder(R.drawable.loading_profile).into(viewHolder.imagen_back);
        // VIP personas get the yellow rounded border around their photo.
        if(p.isVip())
        {
            viewHolder.imagen.setBackgroundResource(R.drawable.borde_redondeado_amarillo);
        }
        else
        {
            viewHolder.imagen.setBackgroundResource(R.drawable.borde_normal);
        }
        Glide.with(context).load(p.getImagen_real()).centerCrop().placeholder(R.drawable.loading_profile).into(viewHolder.imagen);

        try {
            // A non-VIP user viewing subtipo 7 or 8 gets a clickable "show" text instead of the
            // person's name.
            if (AppMelsavo.getInstance().getUsuario().getVip() == 0 && (p.getSubtipo() == 7 || p.getSubtipo() == 8)) {
                viewHolder.titulo.setText(Html.fromHtml(context.getResources().getString(R.string.mostrar)));
                viewHolder.titulo.setTag(position);
                viewHolder.titulo.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        listen.onClickVip();
                    }

                });

            } else {
                viewHolder.titulo.setText(elementos.get(position).getPersona().getNombre());
            }
        }catch(Exception e){}

        // genero 1 maps to the male label and 0 to the female label; any other value hides the
        // label.
        if (p.getGenero() == 1) {
            viewHolder.desc.setText(context.getString(R.string.hombre));
        } else if (p.getGenero() == 0) {
            viewHolder.desc.setText(context.getString(R.string.mujer));
        } else {
            viewHolder.desc.setVisibility(View.INVISIBLE);
        }

        viewHolder.edad.setText(elementos.get(position).getPersona().getEdad());

        // A vote of -1 is shown as an empty box.
        if(elementos.get(position).getVote()==-1)
        {
            viewHolder.tv_voto.setText("");
        }else {
            viewHolder.tv_voto.setText(elementos.get(position).getVote() + "");
        }

        // A null city hides only the pin icon; the city text is left as it was.
        if (p.getCiudad() == null) {
            viewHolder.loc.setVisibility(View.INVISIBLE);
        } else {
            try{
                // Detail grows with distance from the user. Same country and province gives
                // "city". Same country but another province gives "city, province". Another
                // country gives "city, province, country".
                if(AppMelsavo.getInstance().getUsuario().getCountry_id()==p.getId_country())
                {
                    if(AppMelsavo.getInstance().getUsuario().getProvince_id()==p.getId_provincia()) {
                        viewHolder.ciudad.setText(p.getCiudad());
                    }else {
                        viewHolder.ciudad.setText(p.getCiudad()+", "+p.getProvincia());
                    }
                }else {
                    viewHolder.ciudad.setText(p.getCiudad()+", "+p.getProvincia()+", "+p.getCountry());
                }
            }catch(Exception e){}
            viewHolder.loc.setVisibility(View.VISIBLE);
        }

        if (elementos.get(position).getPersona().isIsconectado()) {
            viewHolder.estado.setImageResource(R.drawable.estado_verde);
        } else {
            // For an offline persona, the gap between now and the offline time is compared with
            // Keys.TIEMPO_OFF. A larger gap shows grey, otherwise orange, so someone who just went
            // offline reads as recently active.
            long offlinewhen = Utiles.processDate(elementos.get(position).getPersona().getOfflineWhen());
            if ((System.currentTimeMillis() - offlinewhen) > Keys.TIEMPO_OFF) {
                viewHolder.estado.setImageResource(R.drawable.estado_gris);
            } else {
                viewHolder.estado.setImageResource(R.drawable.estado_naranja);
            }
        }


        // Opens a new message to the row's person. For subtipo 7 or 8 a non-VIP user is sent to
        // the VIP flow instead. With no connection, launchSinConn is called in place of starting
        // the activity.
        ImageView op2 = (ImageView) rowView.findViewById(R.id.op2);
        op2.setTag(position);
        op2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The person is fetched again through the tag position, not taken from the persona
                // captured at bind time.
                Persona p = elementos.get(Integer.parseInt(v.getTag().toString())).getPersona();
                boolean permite = true;
                if(p.getSubtipo()==7 || p.getSubtipo()==8){
                    try {
                        if(AppMelsavo.getInstance().getUsuario().getVip()==0) {
                            permite=false;
                        }
                    }catch(Exception e){}
                }

                if(permite) {
                    Intent i = new Intent(context, NuevoMensajeActivity.class);
                    i.putExtra("id_persona", p.getId());
                    i.putExtra("tipo", tipo);
                    try {
                        if(AppMelsavo.getInstance().getSinConexion()) {
                            AppMelsavo.getInstance().launchSinConn(context);
                        }else {
                            context.startActivity(i);
                        }
                    }catch(Exception e){}
                }else {
                    listen.onClickVip();
                }
            }
        });

        // Opens a new mobi. The VIP gate reads the persona captured at bind time, while the target
        // is read again through the tag position.
        ImageView op3 = (ImageView) rowView.findViewById(R.id.op3);
        op3.setTag(position);
        op3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean permite = true;
                if(p.getSubtipo()==7 || p.getSubtipo()==8){
                    try {
                        if(AppMelsavo.getInstance().getUsuario().getVip()==0) {
                            permite=false;
                        }
                    }catch(Exception e){}
                }

                if(permite) {
                    Persona pTag = elementos.get(Integer.parseInt(v.getTag().toString())).getPersona();
                    Intent i = new Intent(context, NuevoMobiActivity.class);
                    i.putExtra("id_persona", pTag.getId());
                    i.putExtra("tipo", tipo);
                    // This call, unlike the one in op2, is outside any try, so an exception from
                    // AppMelsavo reaches the click dispatcher.
                    if(AppMelsavo.getInstance().getSinConexion()) {
                        AppMelsavo.getInstance().launchSinConn(context);
                    }else {
                        context.startActivity(i);
                    }
                }else {
                    listen.onClickVip();
                }
            }
        });

        // Opens the conversation screen with the same VIP gate and no-connection handling as op3.
        ImageView op4 = (ImageView) rowView.findViewById(R.id.op4);
        op4.setTag(position);
        op4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean permite = true;
                if(p.getSubtipo()==7 || p.getSubtipo()==8){
                    try {
                        if(AppMelsavo.getInstance().getUsuario().getVip()==0) {
                            permite=false;
                        }
                    }catch(Exception e){}
                }

                if(permite) {
                    Persona pTag = elementos.get(Integer.parseInt(v.getTag().toString())).getPersona();
                    Intent i = new Intent(context, ConversacionActivity.class);
                    i.putExtra("id_persona", pTag.getId());
                    i.putExtra("tipo", tipo);
                    if(AppMelsavo.getInstance().getSinConexion()) {
                        AppMelsavo.getInstance().launchSinConn(context);
                    }else {
                        context.startActivity(i);
                    }
                }else {
                    listen.onClickVip();
                }
            }
        });


        // Hands the tapped entry to the listener's add callback.
        op5.setTag(position);
        op5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listen.onNewAddClick(elementos.get(Integer.parseInt(v.getTag().toString())));
            }
        });

        // The move icon goes through addLista, which resolves the entry from this view's tag.
        viewHolder.mover.setTag(position);
        viewHolder.mover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addLista(v);
            }
        });

        // On subtipos 0 to 2 the plus icon shows the delete image, so tapping it asks the listener
        // to delete. On any other subtipo it asks to add.
        viewHolder.plus.setTag(position);
        viewHolder.plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Persona p = elementos.get(Integer.parseInt(v.getTag().toString())).getPersona();

                if(p.getSubtipo()==0 || p.getSubtipo()==1 || p.getSubtipo()==2) {
                    listen.onDeleteClick(elementos.get(Integer.parseInt(v.getTag().toString())));
                }else{
                    listen.onNewAddClick(elementos.get(Integer.parseInt(v.getTag().toString())));
                }
            }
        });

        return rowView;
    }

    //metodo para cambiar uno de los items del array
    public void replace(Persona p) {
        boolean ok = false;

        for (int i = 0; i < elementos.size(); i++) {
            if (elementos.get(i).getPersona().getId().equals(p.getId())) {

                elementos.get(i).setPersona(p);
                ok = true;
                break;
            }
        }

        if(ok) {
            // Posted to the UI thread so replace can be called from a background thread.
            context.runOnUiThread(new Runnable() {
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * The view's tag must hold the row position as text; it picks the entry passed to onBtnClick.
     */
    public void addLista(View view) {
        if(listen!=null) {
            listen.onBtnClick(elementos.get(Integer.parseInt(view.getTag().toString())));
        }
    }
}
