package com.melsavo.app.adaptadores;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.melsavo.app.R;
import com.melsavo.app.modelos.Fotografia;

import java.util.ArrayList;

/**
 * Grid adapter over a caller-owned list of photos; the list is held by reference, so changes made
 * to it by the caller show up on the next getView call.
 */
public class GridGaleriaAdapter extends BaseAdapter {
    private Context context;
    private final ArrayList<Fotografia> elementos;
    private LayoutInflater mInflater;

    public GridGaleriaAdapter(Context context, final ArrayList<Fotografia> albums) {
        this.context = context;
        this.elementos = albums;

        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return elementos.size();
    }

    public Object getItem(int position) {
        return elementos.get(position);
    }

    public long getItemId(int position) {
        // Every item reports id 0, so ids cannot tell items apart.
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.
        Holder holder;

        // When convertView is not null, we can reuse it directly, there is no need
        // to re-inflate it. We only inflate a new View when the convertView supplied
        // by ListView is null.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.album_view, parent, false);

            // Creates a ViewHolder and store references to the children views
            // we want to bind data to.
            holder = new Holder();
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.imagen = (ImageView) convertView.findViewById(R.id.imagen);
            holder.fvalida = (TextView) convertView.findViewById(R.id.fvalida);

            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextView
            // and the ImageView.
            holder = (Holder) convertView.getTag();
        }

        // Bind the data efficiently with the holder.
        Fotografia item = (Fotografia) getItem(position);

        // The name label is always hidden, including on recycled cells.
        holder.name.setVisibility(View.GONE);
        // Any value other than 1 shows the fvalida label; both branches set visibility so a
        // recycled cell never keeps the previous photo's state.
        if(item.getValida()!=1){
            holder.fvalida.setVisibility(View.VISIBLE);
        }else{
            holder.fvalida.setVisibility(View.GONE);
        }

        // Glide ties the request to the ImageView, so loading into a recycled view replaces the
        // earlier photo's pending load.
        Glide.with(context)
                .load(item.getUrl())
                .centerCrop()
                .placeholder(R.drawable.loading_profile)
                .into((holder.imagen));

        return convertView;
    }

    private static class Holder {
        public TextView name;
        public ImageView imagen;
        public TextView fvalida;
    }
}
