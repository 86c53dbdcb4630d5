/*
 * Supplies the single-entry context menu shown for a contact, a row labelled with the
 * new-conversation string and the send icon. getView inflates the menu row layout, keeps a
 * MenuItemViewHolder in its tag for reuse, and sets the label and icon by position.
 */
package com.galviren.comicchat.Adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galviren.comicchat.Model.ChatService.ChatContact;
import com.galviren.comicchat.Model.MenuItemViewHolder;
import com.galviren.comicchat.R;

public class ContactContextAdapter extends BaseAdapter {

    private final Activity _activity;

    public ContactContextAdapter(Activity activity, ChatContact contact) {

        _activity = activity;
    }

    @Override
    public int getCount() {

        // There is exactly one menu entry, so position 0 is the only position the list asks for.
        return 1;
    }

    @Override
    public Object getItem(int position) {

        // The item is just the position, so a click handler tells the action by its index.
        return position;
    }

    @Override
    public long getItemId(int position) {

        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View retVal = convertView;
        MenuItemViewHolder viewHolder = new MenuItemViewHolder();

        // The holder is set as the tag only when the view is first inflated, and reused views give
        // it back through getTag.
        if (retVal == null) {

            retVal = _activity.getLayoutInflater().inflate(R.layout.menu_item_w_icon, parent, false);
            viewHolder.icon = (ImageView) retVal.findViewById(R.id.menu_item_icon);
            viewHolder.label = (TextView) retVal.findViewById(R.id.menu_item_label);
            retVal.setTag(viewHolder);
        }
        else {

            viewHolder = (MenuItemViewHolder) retVal.getTag();
        }

        if (viewHolder != null) {

            switch (position) {
                case 0: {

                    viewHolder.setLabel(_activity.getResources().getString(R.string.new_conversation));
                    viewHolder.setIcon(R.drawable.send);
                    break;
                }
                // Any position other than 0 gets null instead of a view.
                default: {

                    retVal = null;
                    break;
                }
            }
        }

        return retVal;
    }
}
