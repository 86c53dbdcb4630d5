/*
 * Shows a set of image buttons drawn from one of two enums, chosen by the current ActionType.
 * getCount and getItem both switch on actionType, so the number of rows and each row's item always
 * come from the same enum. getView then maps that enum constant to a drawable. setActiveActionBar
 * swaps the type and notifies the attached view, so it asks again for the count and the row views.
 * Row views are reused through a holder kept in each view's tag.
 */
package com.galviren.comicchat.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import com.galviren.comicchat.Model.ActionType;
import com.galviren.comicchat.Model.AttachOption;
import com.galviren.comicchat.Model.Emote;
import com.galviren.comicchat.R;

class ActionAdapter extends BaseAdapter {

    private final Context context;

    /**
     * Chooses which enum backs the rows, and is EMOTE until setActiveActionBar is called.
     */
    private ActionType actionType = ActionType.EMOTE;

    public ActionAdapter(Context context) {
        this.context = context;
        this.actionType = ActionType.EMOTE;
    }

    @Override
    public int getCount() {
        // ATTACH counts the AttachOption constants, while EMOTE and any other type fall through to
        // Emote, the same mapping getItem uses.
        int retVal = 0;
        switch (actionType)
        {
            case ATTACH:
                retVal = AttachOption.values().length;
                break;
            case EMOTE:
            default:
                retVal = Emote.values().length;
                break;
        }
        return retVal;
    }

    @Override
    public Object getItem(int position) {
        // Returns the enum constant at the given position in declaration order, and a position
        // past the count throws from the array index.
        Enum retVal = null;
        switch (actionType)
        {
            case ATTACH:
                retVal = AttachOption.values()[position];
                break;
            case EMOTE:
            default:
                retVal = Emote.values()[position];
                break;
        }
        return retVal;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ActionViewHolder viewHolder = new ActionViewHolder();

        if (vi == null) {
            // The root of the inflated layout is itself the ImageButton, which is why vi is cast
            // directly instead of being searched with findViewById.
            vi = LayoutInflater.from(context).inflate(R.layout.list_item_image_button, null);

            viewHolder.Button = (ImageButton) vi;
            vi.setTag(viewHolder);
        }
        else {
            viewHolder = (ActionViewHolder) vi.getTag();
            viewHolder.position = position;
        }

        // Only EMOTE and ATTACH set an image here, and each cast holds because getItem switches on
        // the same actionType.
        switch (actionType)
        {
            case EMOTE:
            {
                Emote e = (Emote) getItem(position);
                switch (e)
                {
                    case NEUTRAL:
                        viewHolder.Button.setImageResource(R.drawable.logo_large);
                        break;
                    case HAPPY:
                        viewHolder.Button.setImageResource(R.drawable.emohappy);
                        break;
                    case SAD:
                        viewHolder.Button.setImageResource(R.drawable.emosad);
                        break;
                    case ANGRY:
                        viewHolder.Button.setImageResource(R.drawable.emoangry);
                        break;
                    case SURPRISED:
                        viewHolder.Button.setImageResource(R.drawable.emosurprised);
                        break;
                }
                break;
            }
            case ATTACH:
            {
                AttachOption ao = (AttachOption) getItem(position);
                switch (ao)
                {
                    case PHOTO:
                        viewHolder.Button.setImageResource(R.drawable.attachphoto);
                        break;
                    case VIDEO:
                        viewHolder.Button.setImageResource(R.drawable.attachvideo);
                        break;
                    case AUDIO:
                        viewHolder.Button.setImageResource(R.drawable.attachaudio);
                        break;
                }
                break;
            }

        }

        return vi;
    }

    /**
     * Class that holds the views for the ListView items.
     */
    private class ActionViewHolder {
        public int position;
        public ImageButton Button;
    }

    /**
     * Setting the type and then notifying makes the view read getCount again and rebind every row
     * with the new enum's drawables.
     */
    public void setActiveActionBar(ActionType actionType) {
        this.actionType = actionType;
        this.notifyDataSetChanged();
    }
}
