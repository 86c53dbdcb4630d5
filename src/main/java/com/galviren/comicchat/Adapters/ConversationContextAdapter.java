/*
 * Supplies the four-entry context menu for a conversation: invite friends, leave, topic and
 * avatar. Each row is a menu layout whose icon and label sit in a MenuItemViewHolder stored in the
 * view tag. getView fills that holder by position and uses the conversation's avatar as the icon
 * of the last entry.
 */
package com.galviren.comicchat.Adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galviren.comicchat.Model.ChatService.Conversation;
import com.galviren.comicchat.Model.MenuItemViewHolder;
import com.galviren.comicchat.R;

public class ConversationContextAdapter extends BaseAdapter {

    private final Activity _activity;
    private final Conversation _conversation;

    public ConversationContextAdapter(Activity activity, Conversation conversation) {

        _activity = activity;
        _conversation = conversation;
    }

    @Override
    public int getCount() {

        // There are four entries, matching cases 0 to 3 in getView.
        return 4;
    }

    @Override
    public Object getItem(int position) {

        // The item is the position itself, so callers choose the action by index: 0 invite, 1
        // leave, 2 topic and 3 avatar.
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

        if (retVal == null) {

            retVal = _activity.getLayoutInflater().inflate(R.layout.menu_item_w_icon, parent, false);
            viewHolder.icon = (ImageView) retVal.findViewById(R.id.menu_item_icon);
            viewHolder.label = (TextView) retVal.findViewById(R.id.menu_item_label);
            retVal.setTag(viewHolder);
        }
        else {

            viewHolder = (MenuItemViewHolder) retVal.getTag();
        }

        // With a null conversation the row is still returned inflated, but with no label or icon
        // set.
        if (viewHolder != null && _conversation != null) {

            switch (position) {
                case 0: {

                    viewHolder.setLabel(_activity.getResources().getString(R.string.invite_friends));
                    viewHolder.setIcon(R.drawable.addfriend);
                    break;
                }
                case 1: {

                    viewHolder.setLabel(_activity.getResources().getString(R.string.leave));
                    viewHolder.setIcon(R.drawable.exit);
                    break;
                }
                case 2: {

                    viewHolder.setLabel(_activity.getResources().getString(R.string.topic));
                    viewHolder.setIcon(R.drawable.topic);
                    break;
                }
                case 3: {

                    viewHolder.setLabel(_activity.getResources().getString(R.string.avatar));
                    // This entry's icon comes from the conversation's avatar, while the other
                    // entries use fixed drawables.
                    viewHolder.setIconAsAvatar(_conversation.Avatar);
                    break;
                }
                // Any position beyond 3 gets null instead of a view.
                default: {

                    retVal = null;
                    break;
                }
            }
        }

        return retVal;
    }
}
