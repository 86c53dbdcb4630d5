/*
 * Builds the action menu for a pending chat message: CANCEL always, plus RETRY or RESEND depending
 * on the message. getView maps each action to a label string and an icon on a menu_item_w_icon
 * row, and reuses recycled rows through a MenuItemViewHolder stored in the tag. The action list is
 * fixed at construction, so later changes to the message do not change the menu.
 */
package com.galviren.comicchat.Adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galviren.comicchat.Model.ChatService.ChatMessage;
import com.galviren.comicchat.Model.MenuItemViewHolder;
import com.galviren.comicchat.Model.PendingMessageAction;
import com.galviren.comicchat.R;

import java.util.ArrayList;

public class PendingMessageAdapter extends BaseAdapter {

    private ArrayList<PendingMessageAction> allowedActions;

    private final Activity _activity;
    private final ChatMessage message;

    public PendingMessageAdapter(Activity activity, ChatMessage chatMessage) {
        _activity = activity;
        message = chatMessage;
        initAllowedActions();
    }

    /**
     * CANCEL is always first. A message with a nonzero Id adds RETRY when it has Content and
     * RESEND otherwise. A null message, or an Id of 0, gives a menu with CANCEL alone. For
     * example, Id 5 with Content gives [CANCEL, RETRY].
     */
    private void initAllowedActions() {
        allowedActions = new ArrayList<PendingMessageAction>();
        allowedActions.add(PendingMessageAction.CANCEL);

        if (message != null && message.Id != 0) {
            if (message.Content != null) {
                allowedActions.add(PendingMessageAction.RETRY);
            } else {
                allowedActions.add(PendingMessageAction.RESEND);
            }
        }
    }

    @Override
    public int getCount() {
        return allowedActions.size();
    }

    @Override
    public Object getItem(int i) {
        return allowedActions.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so callers have to identify the chosen action through getItem
        // rather than the id.
        return 0;
    }

    @Override
    public View getView(int i, View v, ViewGroup viewGroup) {

        MenuItemViewHolder mivh = new MenuItemViewHolder();
        View view = v;
        if (view == null) {
            // Inflated against the parent with attachToRoot false, so the row's XML layout params
            // apply without the row being added to the list here.
            view = _activity.getLayoutInflater().inflate(R.layout.menu_item_w_icon, viewGroup, false);

            mivh.icon = (ImageView) view.findViewById(R.id.menu_item_icon);
            mivh.label = (TextView) view.findViewById(R.id.menu_item_label);

            view.setTag(mivh);
        } else {
            mivh = (MenuItemViewHolder) view.getTag();
        }

        // The position indexes allowedActions directly, so its order (CANCEL first) is the order
        // shown in the menu.
        PendingMessageAction pma = (PendingMessageAction) getItem(i);

        switch (pma){
            case RESEND:
                mivh.setLabel(_activity.getResources().getString(R.string.resend));
                mivh.setIcon(R.drawable.resend);
                break;
            case RETRY:
                mivh.setLabel(_activity.getResources().getString(R.string.retry));
                mivh.setIcon(R.drawable.upload);
                break;
            case CANCEL:
                mivh.setLabel(_activity.getResources().getString(R.string.cancel));
                mivh.setIcon(R.drawable.cancel);
                break;
            default:
                view =null;
        }

        return view;
    }
}
