/*
 * Shows NewMobi items in a RecyclerView, with items of type 1 as plain text header rows and all
 * others as image tiles loaded from the app's assets with an optional caption. Tapping a tile
 * reports its position to the listener, records it as selected and redraws every row, so only that
 * tile gets the highlight color.
 */
package com.melsavo.app.adaptadores;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.melsavo.app.R;
import com.melsavo.app.modelos.NewMobi;

import java.util.ArrayList;

public class MobiAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Activity context;
    private final ArrayList<NewMobi> elements;
    private final RecycledViewOnClick listener;
    /**
     * -1 means nothing is selected, so every tile starts with the normal background.
     */
    private int selectedPosition = -1;

    public MobiAdapter(Activity context, ArrayList<NewMobi> elementos, RecycledViewOnClick listener) {
        this.context = context;
        this.elements = elementos;
        this.listener = listener;
    }

    private static class ViewHolderMobi extends RecyclerView.ViewHolder {

        ImageView imagen;
        RelativeLayout container;
        TextView texto;

        public ViewHolderMobi(View view) {
            super(view);
            imagen = (ImageView) view.findViewById(R.id.imagen);
            texto = (TextView) view.findViewById(R.id.texto);
            container = (RelativeLayout) view.findViewById(R.id.contenido);
        }
    }

    private static class ViewHolderText extends RecyclerView.ViewHolder {
        TextView name;

        public ViewHolderText(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.text);
        }
    }

    @Override
    public int getItemCount() {
        return elements.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any type other than 1 is drawn as a tile.
        if(elements.get(position).getType() == 1) return 1;
        else return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_mobi, parent, false);
                ViewHolderMobi mobi = new ViewHolderMobi(v);
                return mobi;
            case 1:
                View v2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_mobi_text, parent, false);
                ViewHolderText header = new ViewHolderText(v2);
                return header;
        }
        // Only reached for a type other than 0 or 1, which getItemViewType never returns.
        return null;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final NewMobi mobi = elements.get(position);
        switch (holder.getItemViewType()) {
            case 0:
                final ViewHolderMobi mobiviewholder = (ViewHolderMobi) holder;
                // An empty name hides the caption; getName must not be null.
                if(mobi.getName().isEmpty()){
                    mobiviewholder.texto.setVisibility(View.GONE);
                }else{
                    mobiviewholder.texto.setText(mobi.getName());
                    mobiviewholder.texto.setVisibility(View.VISIBLE);
                }
                Glide.with(context).load(Uri.parse("file:///android_asset/"+ mobi.getImagen())).centerCrop().into(mobiviewholder.imagen);
                if (selectedPosition == position) {
                    mobiviewholder.container.setBackgroundColor(ContextCompat.getColor(context, R.color.naranja_mf));
                } else {
                    mobiviewholder.container.setBackgroundColor(ContextCompat.getColor(context, R.color.claro));
                }
                // The listener runs before the selection changes, and the full redraw removes the
                // highlight from the tile that was selected before.
                mobiviewholder.container.setOnClickListener((View v) -> {
                    listener.onClick(v, position);
                    selectedPosition = position;
                    notifyDataSetChanged();
                });
                break;
            case 1:
                final ViewHolderText viewholder = (ViewHolderText) holder;
                viewholder.name.setText(mobi.getName());
                break;
        }
    }
}
