/*
 * Lists every Emote value, in declaration order, as an image row and maps each of five known
 * values to its drawable. Rows are recycled through an ImageViewHolder stored in the view tag. The
 * class is package-private, so only classes in this package can create it.
 */
package com.galviren.comicchat.Adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galviren.comicchat.Model.Emote;
import com.galviren.comicchat.R;

import java.util.ArrayList;
import java.util.Arrays;

class EmoteAdapter extends BaseAdapter {
	
	
	private final Activity _activity;
	/**
	 * Built once from Emote.values(), so position i is the i-th declared constant and the count
	 * always matches the enum.
	 */
	private final ArrayList<Emote> emotes = new ArrayList<Emote>(Arrays.asList(Emote.values()));
	
	public EmoteAdapter(Activity activity){
		_activity = activity;
	}

	@Override
	public int getCount() {
		return emotes.size();
	}
	

	@Override
	public Object getItem(int i) {
		return emotes.get(i);
		
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(int position, View v, ViewGroup viewGroup) {
		ImageViewHolder viewHolder = new ImageViewHolder();
		//reuse the recycled view when there is one
		View vi = v;
		if (vi == null){
			// The inflater is fetched from the activity each time a new row is needed rather than
			// kept in a field.
			LayoutInflater inflater = (LayoutInflater) _activity.getSystemService
					(Context.LAYOUT_INFLATER_SERVICE);
			vi = inflater.inflate(R.layout.list_item_image, null);
			viewHolder.Image = (ImageView)vi.findViewById(R.id.image);
			vi.setTag(viewHolder);
		}
		else{
			viewHolder=(ImageViewHolder)vi.getTag();
			viewHolder.position = position;
		}

		Emote e = (Emote)getItem(position);

		// Each of the five known values sets its own drawable, which replaces whatever image a
		// recycled row showed before.
		switch (e) {
			case NEUTRAL:
				viewHolder.Image.setImageResource(R.drawable.emoneutral);
				break;
			case HAPPY:
				viewHolder.Image.setImageResource(R.drawable.emohappy);
				break;
			case SAD:
				viewHolder.Image.setImageResource(R.drawable.emosad);
				break;
			case ANGRY:
				viewHolder.Image.setImageResource(R.drawable.emoangry);
				break;
			case SURPRISED:
				viewHolder.Image.setImageResource(R.drawable.emosurprised);
				break;
			// Any other value sets no image, so the row keeps whatever drawable it already had.
			default:
				break;
		}
		return vi;
	}

	private class ImageViewHolder {
		public int position;
		public ImageView Image;
	}
}
