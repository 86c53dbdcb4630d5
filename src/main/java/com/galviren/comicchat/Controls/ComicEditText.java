/*
 * Text input widget that has the app-wide typeface applied when it is built. Each constructor
 * passes its arguments to the matching EditText constructor, then runs the shared init.
 */
package com.galviren.comicchat.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.galviren.comicchat.State.AppController;

public class ComicEditText extends EditText {

    public ComicEditText(Context context) {
        super(context);
        init();
    }

    public ComicEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ComicEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The layout editor preview reports edit mode, so the typeface lookup is skipped there.
        if (!isInEditMode()) {
            AppController instance = AppController.getInstance();

            // If no controller instance exists yet, the widget keeps its default typeface.
            if (instance != null) {
                instance.setTypeface(this);
            }
        }
    }
}
