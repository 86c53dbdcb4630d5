/*
 * Captures the activity window as a bitmap from the decor view's drawing cache. It crops off the
 * status bar and the action bar, and for transmission it stamps a watermark in the bottom-right
 * corner.
 */
package com.galviren.comicchat.State;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.galviren.comicchat.R;

public class ScreenCapture {

    private final Activity ac;

    public ScreenCapture(Activity _ac){
        ac = _ac;
    }


    /**
     * Returns null when no activity was given. The action bar height stays 0 when the theme does
     * not resolve actionBarSize or the lookup throws. Example: with a 1080×1920 display, a 63 px
     * status bar and a 147 px action bar, the crop starts at y=210 and is 1080×1710.
     */
    public Bitmap ScreenShot(boolean forTransmit) {
        Bitmap bm = null;
        if (ac == null) return null;

        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        try {
            if (ac.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, ac.getResources().getDisplayMetrics());
        } catch (Exception e) {
            e.printStackTrace();
        }

        View scrView = ac.getWindow().getDecorView();

        scrView.setDrawingCacheEnabled(true);
        scrView.buildDrawingCache();
        bm = scrView.getDrawingCache();
        Rect frame = new Rect();
        DisplayMetrics dm = new DisplayMetrics();

        ac.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        ac.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        bm = Bitmap.createBitmap(bm, 0, actionBarHeight + statusBarHeight, width, height - statusBarHeight
                - actionBarHeight);
        // The cache is released only after the crop has been taken from it.
        scrView.destroyDrawingCache();
        // The crop is immutable, so the watermark is drawn on a mutable copy.
        if (forTransmit) bm = waterMark(bm.copy(Bitmap.Config.ARGB_8888, true), ac.getResources());
        return bm;


    }

    /**
     * Draws on img in place and returns that same object, so img must be mutable. The mark's
     * bottom-right corner is placed at img's bottom-right corner.
     */
    Bitmap waterMark(Bitmap img, Resources res) {
        Canvas canvas = new Canvas();
        canvas.setBitmap(img);

        Bitmap mark = BitmapFactory.decodeResource(res, R.drawable.share_watermark);
        canvas.drawBitmap(mark, img.getWidth() - mark.getWidth(), img.getHeight() - mark.getHeight(), null);

        return img;

    }
}
