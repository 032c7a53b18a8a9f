package com.melsavo.app.adaptadores;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melsavo.app.R;
import com.melsavo.app.modelos.Fotografia;

import java.util.ArrayList;

/**
 * Adapter for the user's own photos, backed by the same list instance that is handed to
 * ArrayAdapter, so add or remove through either one is seen by both.
 */
public class GridMisFotosAdapter extends ArrayAdapter<Fotografia> {
    private Context context;
    private final ArrayList<Fotografia> albums;
    private LayoutInflater mInflater;

    public GridMisFotosAdapter(Context context, final ArrayList<Fotografia> albums) {
        super(context, R.layout.fotografia_view, albums);
        this.context = context;
        this.albums = albums;

        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return albums.size();
    }

    @Override
    public Fotografia getItem(int position) {
        return albums.get(position);
    }

    @Override
    public long getItemId(int position) {
        // All items share id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.
        Holder holder;

        // When convertView is not null, we can reuse it directly, there is no need
        // to re-inflate it. We only inflate a new View when the convertView supplied
        // by ListView is null.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.fotografia_view, parent, false);

            // Creates a ViewHolder and store references to the two children views
            // we want to bind data to.
            holder = new Holder();

            // The name field of Holder is never set here, so it stays null for this layout.
            holder.imagen = (ImageView) convertView.findViewById(R.id.imagen);
            holder.fvalida = (TextView) convertView.findViewById(R.id.fvalida);

            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextView
            // and the ImageView.
            holder = (Holder) convertView.getTag();
        }

        // Bind the data efficiently with the holder.
        Fotografia item = getItem(position);
        // A null entry in the list is skipped, so a recycled cell keeps its previous image and
        // label.
        if(item!=null){
            try {
                // If building or starting the load throws, the error is recorded and the image is
                // loaded again from getUrl_limpia; the fvalida label is then not updated for this
                // item.
                Glide.with(context)
                        .load(item.getUrl())
                        .centerCrop()
                        .placeholder(R.drawable.loading_profile)
                        .into((holder.imagen));

                // Any value other than 1 shows the fvalida label; both branches are set because
                // cells are recycled.
                if(item.getValida()!=1){
                    holder.fvalida.setVisibility(View.VISIBLE);
                }else{
                    holder.fvalida.setVisibility(View.GONE);
                }
            }catch (Exception e){
                FirebaseCrashlytics.getInstance().recordException(e);
                com.melsavo.app.utiles.Log.e("Error: "+e.toString());
                // This second load is outside the try, so an exception here reaches the caller.
                Glide.with(context)
                        .load(item.getUrl_limpia())
                        .centerCrop()
                        .placeholder(R.drawable.loading_profile)
                        .into((holder.imagen));
            }

        }

        return convertView;
    }

    private static class Holder {
        public TextView name;
        public ImageView imagen;
        public TextView fvalida;
    }
}
