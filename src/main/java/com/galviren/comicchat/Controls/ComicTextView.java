/*
 * Read-only text widget that has the app-wide typeface applied when it is built. Each constructor
 * passes its arguments to the matching TextView constructor, then runs the shared init.
 */
package com.galviren.comicchat.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galviren.comicchat.State.AppController;

public class ComicTextView extends TextView {

    public ComicTextView(Context context, AttributeSet attrs,
                         int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ComicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ComicTextView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // Edit mode is true in the layout editor preview, where the controller lookup is skipped.
        if(!isInEditMode()){
            AppController instance = AppController.getInstance();

            // A null controller leaves the view with its default typeface.
            if(instance != null){
                instance.setTypeface(this);
            }
        }
    }
}
