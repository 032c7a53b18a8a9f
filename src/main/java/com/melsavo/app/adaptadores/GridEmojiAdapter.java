/*
 * Shows MEmoji items as images in row_emoji grid cells. Each cell is inflated once and its
 * ImageView cached in a tagged holder, and every bind sets the image from the item's drawable
 * resource id. getCount and getItem read the list field directly; it is the same list given to the
 * superclass.
 */
package com.melsavo.app.adaptadores;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.melsavo.app.R;
import com.melsavo.app.modelos.MEmoji;

import java.util.ArrayList;

public class GridEmojiAdapter extends ArrayAdapter<MEmoji> {

	private final ArrayList<MEmoji> emojis;
	private LayoutInflater mInflater;
	private Context context;

	public GridEmojiAdapter(Context c, ArrayList<MEmoji> al) {
		super(c, R.layout.row_emoji,al);
		this.context = c;
		this.emojis = al;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return emojis.size();
	}

	@Override
	public MEmoji getItem(int position) {
		return emojis.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (null == convertView) {
			convertView = mInflater.inflate(R.layout.row_emoji, parent, false);
			holder = new ViewHolder();
			holder.imagen = (ImageView) convertView.findViewById(R.id.image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		MEmoji item = getItem(position);
		// getRid is used as a drawable resource id, and the image is set straight from resources
		// without Glide.
		holder.imagen.setImageResource(item.getRid());

		return convertView;
	}

	private static class ViewHolder {
		public ImageView imagen;
	}
}
