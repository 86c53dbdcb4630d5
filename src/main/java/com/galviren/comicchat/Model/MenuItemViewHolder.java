/*
 * Holds a menu row's icon and label views and sets them, skipping any view that is null.
 */
package com.galviren.comicchat.Model;

import android.widget.ImageView;
import android.widget.TextView;

import com.galviren.comicchat.R;
import com.galviren.comicchat.State.AppState;

public class MenuItemViewHolder {
    public ImageView icon;
    public TextView label;

    public void setIcon(int imageId) {
        if (icon != null) {
            icon.setImageResource(imageId);
        }
    }

    /**
     * Positive ids show the avatar's bitmap from AppState; zero or negative ids show the
     * empty-frame drawable. An avatar with no image bytes gives a null bitmap, which leaves the
     * icon blank.
     */
    public void setIconAsAvatar(long id) {
        if (icon != null) {
            if(id > 0) {
                icon.setImageBitmap(AppState.getAvatar(id).getBitmap());
            }
            else {
                icon.setImageResource(R.drawable.emptyframe);
            }

        }
    }

    public void setLabel(String text) {
        if (label != null) {
            label.setText(text);
        }
    }
}
