/*
 * Shows one image per AttachOption constant, in declaration order. The list of options is built
 * once when the adapter is created. getItem returns the constant at a position, and getView maps
 * that constant to its drawable. Row views are reused through a holder stored in the view tag.
 */
package com.galviren.comicchat.Adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galviren.comicchat.Model.AttachOption;
import com.galviren.comicchat.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Attach adapter.
 */
class AttachAdapter extends BaseAdapter {

    /**
     * Built from AttachOption.values() at construction, so the count and order follow the enum as
     * declared.
     */
    private final ArrayList<AttachOption> options = new ArrayList<>(Arrays.asList(AttachOption.values()));
    private final Activity _activity;

    public AttachAdapter(Activity activity) {
        _activity = activity;
    }

    @Override
    public int getCount() {
        return options.size();
    }

    @Override
    public Object getItem(int position) {
        return options.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ImageViewHolder viewHolder = new ImageViewHolder();

        if (vi == null) {
            // The holder is set as the tag only when the row is first inflated, and reused views
            // read it back instead of searching for the image again.
            vi = ((LayoutInflater) _activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.list_item_image, null);

            viewHolder.Image = (ImageView) vi.findViewById(R.id.image);
            vi.setTag(viewHolder);
        }
        else {
            viewHolder = (ImageViewHolder) vi.getTag();
            viewHolder.position = position;
        }

        AttachOption option = (AttachOption) getItem(position);
        // Only PHOTO, VIDEO and AUDIO map to a drawable.
        switch (option)
        {
            case PHOTO:
                viewHolder.Image.setImageResource(R.drawable.attachphoto);
                break;
            case VIDEO:
                viewHolder.Image.setImageResource(R.drawable.attachvideo);
                break;
            case AUDIO:
                viewHolder.Image.setImageResource(R.drawable.attachaudio);
                break;
        }

        return vi;
    }

    /**
     * Class that holds the views for the ListView items.
     */
    private class ImageViewHolder {
        public int position;
        public ImageView Image;
    }
}
