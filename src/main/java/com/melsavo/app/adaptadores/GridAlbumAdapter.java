/*
 * Feeds a grid of FacebookAlbum items, one album_view cell each, showing the album name and its
 * cover. Cells are inflated once and reused through a tagged ViewHolder. Each bind sets the name
 * and asks Glide to center-crop the cover into the image, showing loading_profile while it loads.
 * A null album list counts as zero items.
 */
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
import com.melsavo.app.modelos.FacebookAlbum;

import java.util.ArrayList;

public class GridAlbumAdapter extends BaseAdapter {

	private final ArrayList<FacebookAlbum> albums;
	private LayoutInflater mInflater;
	private Context context;
    private String access_token;

	public GridAlbumAdapter(Context c, ArrayList<FacebookAlbum> al, String _at) {
		this.context = c;
		this.albums = al;
        this.access_token = _at;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// With a null list the grid reports no items, so getItem and getView are not asked for any
		// position.
		if(albums!=null) {
			return albums.size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		return albums.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every album reports id 0, so ids cannot tell albums apart and callers must go by
		// position.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// The tag is not type-checked here; any non-null convertView is assumed to be an
		// album_view cell from this adapter.
		if (null == convertView) {
			convertView = mInflater.inflate(R.layout.album_view, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.imagen = (ImageView) convertView.findViewById(R.id.imagen);

            convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		FacebookAlbum item = (FacebookAlbum) getItem(position);
		holder.name.setText(item.getName());
		Glide.with(context).load(item.getCover()).centerCrop().placeholder(R.drawable.loading_profile).
				into(holder.imagen);

		return convertView;
	}

	private static class ViewHolder {
		public TextView name;
        public ImageView imagen;

	}
}
