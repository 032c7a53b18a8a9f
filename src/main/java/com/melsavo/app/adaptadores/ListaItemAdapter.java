/*
 * Binds a list of MLista entries into recycled row_listas rows, each showing a person's photo,
 * name, gender, age, location, online status and a label whose content depends on the person's
 * subtipo. Subtipos 0, 1 and 2 get a date, a comment, a vote and move/delete buttons. Other
 * subtipos get op5 and either visit details, a date or a count taken from getTimes. When the
 * current user from AppMelsavo has getVip() == 0, some subtipos show prompt text that calls
 * listen.onClickVip instead of the real data. Buttons carry their row position as a view tag, and
 * click handlers read it back to either start a message, mobi or chat activity or hand the entry
 * to the fragment listener. refreshContent, add, remove, clear and replace change the shared list
 * in place and then call notifyDataSetChanged.
 */
package com.melsavo.app.adaptadores;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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

public class ListaItemAdapter extends RecyclerView.Adapter<ListaItemAdapter.ItemViewHolder> {
    /**
     * Holds the caller's list itself, not a copy, so add, remove and clear also change the list
     * the caller passed in.
     */
    private ArrayList<MLista> elementos;
    private ListasFragment.BtnClickListener listen;
    /**
     * Passed unchanged as the "tipo" extra to every activity started from op2, op3 and op4.
     */
    private final int tipo;

    /**
     * Used for string resources, Glide requests and starting activities; rows are inflated with
     * the parent's context instead.
     */
    private Context context;

    public ListaItemAdapter(Context context, ArrayList<MLista> data, int tipo, int resource,  ListasFragment.BtnClickListener listen) {
        this.context=context;
        this.listen = listen;
        this.tipo = tipo;
        this.elementos = data;
    }

    /**
     * Syncs only the online flag: each stored Persona is looked up by id in PersonaManager and
     * replaced when the two flags differ. A single notifyDataSetChanged runs at the end, and only
     * if something changed. Any exception ends the loop and skips the notify.
     */
    public void refreshContent(){
        boolean cambios=false;
        try{
            for(int i=0; i<elementos.size(); i++){
                MLista mLista = elementos.get(i);
                Persona persona = mLista.getPersona();
                Persona persona_r = PersonaManager.getInstance().getFromAllByElement(persona.getId());
                if(persona_r!=null) {
                    // Example: the stored copy is offline and the manager's copy is online, so the
                    // entry gets the manager's Persona and the list redraws. A change in other
                    // fields with the same flag is not picked up.
                    if(persona.isIsconectado()!=persona_r.isIsconectado()) {
                        mLista.setPersona(persona_r);
                        cambios = true;
                    }
                }
            }
            if(cambios)
                notifyDataSetChanged();
        }catch (Exception e){}
    }


    @Override
    public int getItemCount() {
        return elementos.size();
    }

    /**
     * Caches the row's views so findViewById runs once per inflated row, not once per bind.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout container;
        TextView ciudad;
        TextView titulo;
        TextView desc;
        ImageView imagen;
        ImageView plus;
        ImageView mover;
        ImageView op5;
        ImageView op2;
        ImageView op4;
        ImageView op3;
        ImageView estado;
        TextView edad;
        ImageView loc;
        ImageView imagen_back;
        TextView tv_aniadido;
        TextView tv_comentario;
        TextView tv_voto;
        LinearLayout lvoto;
        LinearLayout lacciones;
        LinearLayout llocations;

        ItemViewHolder(View view, Context context) {
            super(view);

            this.container = (RelativeLayout) view.findViewById(R.id.relative_contenido);
            this.ciudad = (TextView) view.findViewById(R.id.tv_ciudad);
            this.titulo = (TextView) view.findViewById(R.id.tv_titulo);
            this.desc = (TextView) view.findViewById(R.id.tv_desc);
            this.imagen = (ImageView) view.findViewById(R.id.image);
            this.plus = (ImageView) view.findViewById(R.id.plus);
            this.mover = (ImageView) view.findViewById(R.id.mover);
            this.op5 = (ImageView) view.findViewById(R.id.op5);
            this.op2 = (ImageView) view.findViewById(R.id.op2);
            this.op4 = (ImageView) view.findViewById(R.id.op4);
            this.op3 = (ImageView) view.findViewById(R.id.op3);
            this.estado = (ImageView) view.findViewById(R.id.estado);
            this.edad = (TextView) view.findViewById(R.id.tv_edad);
            this.loc = (ImageView) view.findViewById(R.id.iv_ciudad);
            this.imagen_back = (ImageView) view.findViewById(R.id.image_back);
            this.tv_aniadido = (TextView) view.findViewById(R.id.tv_aniadido);
            this.tv_comentario = (TextView) view.findViewById(R.id.tv_comentario);
            makeTextScrollable(tv_comentario);
            this.tv_voto = (TextView) view.findViewById(R.id.tv_voto);
            this.lvoto = (LinearLayout) view.findViewById(R.id.lvoto);
            this.lacciones = (LinearLayout) view.findViewById(R.id.lacciones);
            this.llocations = (LinearLayout) view.findViewById(R.id.llocation);
        }

        /**
         * A marquee only scrolls while the view is selected, so setSelected(true) is what starts
         * the comment scrolling.
         */
        private void makeTextScrollable(TextView v) {
            v.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            v.setSelected(true);
        }

    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_listas, parent, false);
        return new ItemViewHolder(view, context);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, final int position) {
        final Persona persona = elementos.get(position).getPersona();

        // A city id of 0 hides the whole location block.
        if(persona.getId_ciudad()==0)
            holder.llocations.setVisibility(View.GONE);
        else
            holder.llocations.setVisibility(View.VISIBLE);

        // Any nonzero compatible value hides the action buttons, and 0 shows them.
        if(persona.getCompatible()!=0)
            holder.lacciones.setVisibility(View.GONE);
        else
            holder.lacciones.setVisibility(View.VISIBLE);

        // Reset on every bind because subtipos 9 and 10 can set this label INVISIBLE on a recycled
        // row.
        holder.tv_aniadido.setVisibility(View.VISIBLE);
        // Subtipos 0 to 2 are the editable list entries: move and delete buttons, a vote and an
        // optional comment.
        if (persona.getSubtipo()==0  || persona.getSubtipo()==1 || persona.getSubtipo()==2 ){
            holder.mover.setVisibility(View.VISIBLE);
            holder.plus.setVisibility(View.VISIBLE);
            holder.plus.setImageResource(R.drawable.lista_eliminar);
            holder.lvoto.setVisibility(View.VISIBLE);
            holder.op5.setVisibility(View.GONE);
            holder.tv_aniadido.setText(context.getResources().getString(R.string.lista_fecha)+" "+ Utiles.getDateFormatted(Utiles.processDate(elementos.get(position).getWhen()), context));
            holder.tv_comentario.setText(elementos.get(position).getComment());
            // Rows are recycled, so the comment's visibility is set on every bind in this branch.
            if(elementos.get(position).getComment().equals(""))
                holder.tv_comentario.setVisibility(View.GONE);
            else
                holder.tv_comentario.setVisibility(View.VISIBLE);
        } else {
            // All other subtipos hide the edit controls and show op5, whose click goes to
            // onNewAddClick.
            holder.plus.setVisibility(View.GONE);
            holder.lvoto.setVisibility(View.GONE);
            holder.mover.setVisibility(View.GONE);
            holder.op5.setVisibility(View.VISIBLE);

            // Subtipos 5 and 6 show visit details, with the comment line used for the visit count.
            if (persona.getSubtipo()==5 || persona.getSubtipo()==6) {
                holder.tv_comentario.setVisibility(View.VISIBLE);
                if (persona.getSubtipo()==6) {
                    try {
                        // On subtipo 6, a non-VIP user gets two HTML prompt strings, and both
                        // labels open the VIP prompt when clicked. A VIP user gets the last visit
                        // date and the count from getTimes. If the user lookup throws, the labels
                        // keep whatever they showed before.
                        if (AppMelsavo.getInstance().getUsuario().getVip() == 0) {
                            holder.tv_aniadido.setText(Html.fromHtml(context.getResources().getString(R.string.op9vip_mostrarvisita_listas)));
                            holder.tv_comentario.setText(Html.fromHtml(context.getResources().getString(R.string.op9vip_mostrarvisita_listas2)));

                            holder.tv_aniadido.setTag(position);
                            holder.tv_aniadido.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    listen.onClickVip();
                                }
                            });
                            holder.tv_comentario.setTag(position);
                            holder.tv_comentario.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    listen.onClickVip();
                                }
                            });

                        }else {
                            holder.tv_aniadido.setText(context.getResources().getString(R.string.lista_ultima_visita) + " " + Utiles.getDateFormatted(Utiles.processDate(elementos.get(position).getWhen()), context));
                            holder.tv_comentario.setText(context.getResources().getString(R.string.lista_visitas) + " " + elementos.get(position).getTimes());
                        }
                    } catch (Exception e) {
                    }
                }
                else {
                    // Subtipo 5 shows the visit details whatever the user's VIP status.
                    holder.tv_aniadido.setText(context.getResources().getString(R.string.lista_ultima_visita) + " " + Utiles.getDateFormatted(Utiles.processDate(elementos.get(position).getWhen()), context));
                    holder.tv_comentario.setText(context.getResources().getString(R.string.lista_visitas) + " " + elementos.get(position).getTimes());
                }
            } else if (persona.getSubtipo()==3){
                holder.tv_aniadido.setText(context.getResources().getString(R.string.lista_fecha)+" " + Utiles.getDateFormatted(Utiles.processDate(elementos.get(position).getWhen()), context));
                holder.tv_comentario.setVisibility(View.GONE);
            } else if (persona.getSubtipo()==11 || persona.getSubtipo()==14 || persona.getSubtipo()==17) {
                holder.tv_aniadido.setText(context.getResources().getString(R.string.n_chats)+" " + elementos.get(position).getTimes());
                holder.tv_comentario.setVisibility(View.GONE);
            }
            else if (persona.getSubtipo()==12 || persona.getSubtipo()==15) {
                holder.tv_aniadido.setText(context.getResources().getString(R.string.n_mensajes)+" " + elementos.get(position).getTimes());
                holder.tv_comentario.setVisibility(View.GONE);
            }
            else if (persona.getSubtipo()==13 || persona.getSubtipo()==16) {
                holder.tv_aniadido.setText(context.getResources().getString(R.string.n_mobis)+" " + elementos.get(position).getTimes());
                holder.tv_comentario.setVisibility(View.GONE);
            }
            else {
                if (persona.getSubtipo()==9 || persona.getSubtipo()==10) {
                    holder.tv_comentario.setVisibility(View.GONE);
                    // A getWhen of "#vip#" is not parsed as a date. It hides the label with
                    // INVISIBLE, which keeps its space in the layout.
                    if (elementos.get(position).getWhen().equals("#vip#"))
                        holder.tv_aniadido.setVisibility(View.INVISIBLE);
                    else
                        holder.tv_aniadido.setText(context.getResources().getString(R.string.lista_fecha) + " " + Utiles.getDateFormatted(Utiles.processDate(elementos.get(position).getWhen()), context));
                }  else if (persona.getSubtipo()==7 || persona.getSubtipo()==8 || persona.getSubtipo()==4 ) {
                    // For subtipos 7, 8 and 4, a non-VIP user sees the aniadido_encuentros prompt,
                    // which is clickable to onClickVip. A VIP user sees the date instead.
                    holder.tv_comentario.setVisibility(View.GONE);
                    try {
                        if (AppMelsavo.getInstance().getUsuario().getVip() == 0) {
                            holder.tv_aniadido.setText(Html.fromHtml(context.getResources().getString(R.string.aniadido_encuentros)));

                            holder.tv_aniadido.setTag(position);
                            holder.tv_aniadido.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    listen.onClickVip();
                                }
                            });
                        }else
                            holder.tv_aniadido.setText(context.getResources().getString(R.string.lista_fecha) + " " + Utiles.getDateFormatted(Utiles.processDate(elementos.get(position).getWhen()), context));
                    } catch (Exception e) {
                    }
                }
            }
        }

        // The same image URL goes into both the back image and the front image, each with
        // loading_profile as placeholder.
        Glide.with(context)
                .load(persona.getImagen_real())
                .centerCrop()
                .placeholder(R.drawable.loading_profile)
                .into(holder.imagen_back);

        // The border reflects the listed person's VIP flag, not the current user's.
        if(persona.isVip())
            holder.imagen.setBackgroundResource(R.drawable.borde_redondeado_amarillo);
        else
            holder.imagen.setBackgroundResource(R.drawable.borde_normal);

        Glide.with(context)
                .load(persona.getImagen_real())
                .centerCrop()
                .placeholder(R.drawable.loading_profile)
                .into(holder.imagen);

        try {
            // A non-VIP user sees the mostrar link instead of the name for subtipos 7 and 8, and
            // the link opens the VIP prompt. If the lookup throws, the name is not set.
            if (AppMelsavo.getInstance().getUsuario().getVip() == 0 && (persona.getSubtipo() == 7 || persona.getSubtipo() == 8)) {
                holder.titulo.setText(Html.fromHtml(context.getResources().getString(R.string.mostrar)));
                holder.titulo.setTag(position);
                holder.titulo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listen.onClickVip();
                    }
                });
            }
            else
                holder.titulo.setText(elementos.get(position).getPersona().getNombre());
        }
        catch (Exception e) {
        }


        // A genero of 1 shows the male string and 0 the female string. Any other value hides the
        // text but keeps its space.
        if(persona.getGenero()==1)
            holder.desc.setText(context.getString(R.string.hombre));
        else if(persona.getGenero()==0)
            holder.desc.setText(context.getString(R.string.mujer));
        else
            holder.desc.setVisibility(View.INVISIBLE);

        holder.edad.setText(elementos.get(position).getPersona().getEdad());

        // A vote of -1 means no vote and shows an empty string. For example, 3 shows "3".
        if (elementos.get(position).getVote() == -1) holder.tv_voto.setText("");
        else holder.tv_voto.setText(elementos.get(position).getVote()+"");

        // With no city, only the pin icon is hidden. Otherwise the text gets more detail the
        // further away the person is. Same country and same province shows "city". Same country
        // but another province shows "city, province". Another country shows "city, province,
        // country".
        if(persona.getCiudad()==null)
            holder.loc.setVisibility(View.INVISIBLE);
        else {
            try {
                if (AppMelsavo.getInstance().getUsuario().getCountry_id()==persona.getId_country()) {
                    if (AppMelsavo.getInstance().getUsuario().getProvince_id()==persona.getId_provincia())
                        holder.ciudad.setText(persona.getCiudad());
                    else
                        holder.ciudad.setText(persona.getCiudad() + ", " + persona.getProvincia());
                }else
                    holder.ciudad.setText(persona.getCiudad() + ", " + persona.getProvincia()+ ", " + persona.getCountry());
            } catch (Exception e) {}
            // The pin is shown even if the user lookup above threw and left the city text
            // unchanged.
            holder.loc.setVisibility(View.VISIBLE);
        }

        // Green means online. When offline, the dot is grey once more than Keys.TIEMPO_OFF has
        // passed since getOfflineWhen, and orange before that. The comparison is strict, so
        // exactly TIEMPO_OFF still shows orange.
        if (elementos.get(position).getPersona().isIsconectado()) {
            holder.estado.setImageResource(R.drawable.estado_verde);
        }
        else {
            long time_offline = Utiles.processDate(elementos.get(position).getPersona().getOfflineWhen());
            long time = System.currentTimeMillis();
            if (time - time_offline > Keys.TIEMPO_OFF)
                holder.estado.setImageResource(R.drawable.estado_gris);
            else
                holder.estado.setImageResource(R.drawable.estado_naranja);
        }
        // The position is stored in the tag so the handler reads the row it was last bound to.
        holder.op2.setTag(position);
        holder.op2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Persona persona = elementos.get((int) view.getTag()).getPersona();
                boolean sms = true;
                // For subtipos 7 and 8, a non-VIP user is sent to the VIP prompt instead of the
                // message screen.
                if ((persona.getSubtipo()==7 || persona.getSubtipo()==8) ) {
                    try {
                        if (AppMelsavo.getInstance().getUsuario().getVip() == 0) sms = false;
                    } catch (Exception e) {}
                }

                if (sms) {
                    Intent intent = new Intent(context, NuevoMensajeActivity.class);
                    intent.putExtra("id_persona", persona.getId());
                    intent.putExtra("tipo", tipo);
                    try {
                        // While getSinConexion is true, the offline screen from launchSinConn
                        // opens instead of the new message activity.
                        if (AppMelsavo.getInstance().getSinConexion())
                            AppMelsavo.getInstance().launchSinConn(context);
                        else
                            context.startActivity(intent);
                    } catch (Exception e) {                    }
                }
                else listen.onClickVip();
            }
        });

        holder.op3.setTag(position);
        holder.op3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean mobi = true;
                // Same VIP gate as op2, but here the subtipo is read from the Persona captured at
                // bind time. The person id for the intent comes from the tagged row.
                if ((persona.getSubtipo()==7 || persona.getSubtipo()==8)) {
                    try {
                        if (AppMelsavo.getInstance().getUsuario().getVip() == 0) mobi = false;
                    } catch (Exception e) {}
                }

                if (mobi) {
                    Persona persona = elementos.get((int) view.getTag()).getPersona();
                    Intent intent = new Intent(context, NuevoMobiActivity.class);
                    intent.putExtra("id_persona", persona.getId());
                    intent.putExtra("tipo", tipo);
                    if (AppMelsavo.getInstance().getSinConexion())
                        AppMelsavo.getInstance().launchSinConn(context);
                    else
                        context.startActivity(intent);
                }
                else listen.onClickVip();
            }
        });

        holder.op4.setTag(position);
        // Opens ConversacionActivity with the same VIP gate and offline check as op2 and op3.
        holder.op4.setOnClickListener(view -> {
                boolean chat = true;
                if ((persona.getSubtipo()==7 || persona.getSubtipo()==8)) {
                    try {
                        if (AppMelsavo.getInstance().getUsuario().getVip() == 0) chat = false;
                    } catch (Exception e) {}
                }

                if (chat) {
                    Persona personaChat = elementos.get((int) view.getTag()).getPersona();

                    Intent intent = new Intent(context, ConversacionActivity.class);
                    intent.putExtra("id_persona", personaChat.getId());
                    intent.putExtra("tipo", tipo);
                    if (AppMelsavo.getInstance().getSinConexion())
                        AppMelsavo.getInstance().launchSinConn(context);
                    else
                        context.startActivity(intent);
                }
                else listen.onClickVip();
        });

        holder.op5.setTag(position);
        // Hands the whole MLista entry, not just the person, to onNewAddClick.
        holder.op5.setOnClickListener(view -> {
                listen.onNewAddClick(elementos.get((int) view.getTag()));
        });

        holder.mover.setTag(position);
        // Goes through addLista, which forwards the tagged entry to onBtnClick.
        holder.mover.setOnClickListener(view -> {
                addLista(view);
        });
        holder.plus.setTag(position);
        // For subtipos 0 to 2 this button shows the delete icon and calls onDeleteClick. Any other
        // subtipo calls onNewAddClick, although the button is hidden for those rows.
        holder.plus.setOnClickListener(view -> {
                Persona personaPlus = elementos.get((int) view.getTag()).getPersona();
                if (personaPlus.getSubtipo()==0 || personaPlus.getSubtipo()==1 || personaPlus.getSubtipo()==2 )
                    listen.onDeleteClick(elementos.get((int) view.getTag()));
                else
                    listen.onNewAddClick(elementos.get((int) view.getTag()));
        });

        // Uses the position captured at bind time rather than a tag.
        holder.container.setOnClickListener(view -> listen.onSimpleClick(position));
    }

    /**
     * Looks up the entry from the view's position tag. With a null listener the click does
     * nothing.
     */
    public void addLista(View view) {
        if (listen != null) listen.onBtnClick(elementos.get((int) view.getTag()));
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Appends to the end of the list and redraws every row.
     */
    public void add(MLista elemento){
        elementos.add(elemento);
        notifyDataSetChanged();
    }

    /**
     * Matches by user id with equals and removes only the first match. The list is redrawn even
     * when nothing matched.
     */
    public void remove(MLista elemento){
        for(int i=0; i<elementos.size(); i++){
            if(elementos.get(i).getUserid().equals(elemento.getUserid())){
                elementos.remove(i);
                break;
            }
        }
        notifyDataSetChanged();
    }

    public void clear(){
        elementos.clear();
        notifyDataSetChanged();
    }

    /**
     * Replaces the Persona of the first entry with the same person id. The list redraws only when
     * a match was found.
     */
    public void replace(Persona persona) {
        boolean cambio = false;

        for (int i = 0; i < elementos.size(); i++) {
            if (elementos.get(i).getPersona().getId().equals(persona.getId())){
                elementos.get(i).setPersona(persona);
                cambio = true;
                break;
            }
        }

        if (cambio) notifyDataSetChanged();
    }

    /**
     * Reads straight from the list, so a position out of range throws IndexOutOfBoundsException.
     */
    public MLista getItem(int position){
        return elementos.get(position);
    }


}
