/*
 * RecyclerView adapter that shows Persona rows, each with name plus age, an online-status bar and
 * a rounded avatar loaded by Glide. onCreateViewHolder inflates persona_v2_recycled, and
 * onBindViewHolder fills it from the list, which is held by reference. Taps go through the
 * ViewHolder to PersonaV2OnClick with the person's id rather than the row position.
 */
package com.melsavo.app.adaptadores;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.melsavo.app.R;
import com.melsavo.app.basemodelos.Persona;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.utiles.Utiles;

import java.util.List;

public class PersonaV2Adapter extends RecyclerView.Adapter<PersonaV2Adapter.ViewHolder> {

    private List<Persona> personas;
    private LayoutInflater mInflater;
    private PersonaV2OnClick clickListener;
    private RequestOptions options;
    private Context context;

    public PersonaV2Adapter(Context context, List<Persona> personas, PersonaV2OnClick listener) {
        this.mInflater = LayoutInflater.from(context);
        this.personas = personas;
        this.context=context;
        this.clickListener = listener;
        // Built once and applied to every avatar load: default_image while loading or on failure,
        // automatic disk caching, and centre-crop and 25-pixel rounded-corner transforms.
        this.options = new RequestOptions()
                .placeholder(R.drawable.default_image)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .error(R.drawable.default_image)
                .transform(new CenterCrop())
                .transform(new RoundedCorners(25));


    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = this.mInflater.inflate(R.layout.persona_v2_recycled, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Persona record = personas.get(position);
        holder.nameText.setText(record.getNombre()+record.getEdad());
        /****************** ESTADO **************************************************************/
        if (record.isIsconectado()) {
            holder.estadoImage.setImageResource(R.drawable.partial_rounded_verde);
        } else {
            // An offline row turns grey once the time since the processed offline date exceeds
            // Keys.TIEMPO_OFF, and stays orange before that.
            long tiempoOff = Utiles.processDate(record.getOfflineWhen());
            if (System.currentTimeMillis() - tiempoOff > Keys.TIEMPO_OFF) {
                holder.estadoImage.setImageResource(R.drawable.partial_rounded_gris);
            } else {
                holder.estadoImage.setImageResource(R.drawable.partial_rounded_naranja);
            }
        }
        /************AVATAR*****************************************************************************/
        Glide.with(this.context)
                .load(record.getImagen())
                .centerCrop()
                .apply(options)
                .placeholder(R.drawable.loading_profile)
                .into(holder.avatarImage);


    }

    // total number of rows
    @Override
    public int getItemCount() {
        return personas.size();
    }

    /**
     * Returns the Persona at that position in the same list; a position outside 0 to size minus 1
     * throws from List.get.
     */
    public Persona getItem(int position){
        return personas.get(position);
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameText;
        ImageView avatarImage;
        ImageView estadoImage;

        /**
         * Child views are found once per holder, and the whole row is the click target.
         */
        ViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.nombre_edad);
            avatarImage = itemView.findViewById(R.id.imagen);
            estadoImage = itemView.findViewById(R.id.estado);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be NO_POSITION while the list is changing; such clicks are
            // ignored.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            // The id is read from the list at click time, so it matches the data now at that
            // position; a null listener makes taps do nothing.
            if (clickListener != null) clickListener.onClick(view,personas.get(position).getId() );

        }
    }
}
