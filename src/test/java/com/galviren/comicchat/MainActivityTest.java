package com.galviren.comicchat;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Idles the main looper until the view shows up, with a time limit. */
    static View waitForView(android.app.Activity activity, int id) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        View v;
        while ((v = activity.findViewById(id)) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return v;
    }

    @Test
    public void aNewInstallStartsOnTheSignInPage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNotNull(waitForView(activity, R.id.ll_email));
        assertNotNull(activity.findViewById(R.id.ll_facebook));
        TextView greeting = (TextView) activity.findViewById(R.id.txt_avatar);
        assertTrue(greeting.getText().toString().equals(activity.getString(R.string.connect_help)));
    }
}
