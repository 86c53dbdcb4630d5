/*
 * Checks the screen a fresh install opens on: a newly built MainActivity shows the email and
 * Facebook sign-in choices and the connect help text.
 */
package com.galviren.comicchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends ChatTestBase {

    @Test
    public void aNewInstallStartsOnTheSignInPage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The page is awaited before anything is read, and the email choice is what marks it as
        // shown.
        waitFor("the sign-in page", shows(activity, R.id.ll_email));
        assertNotNull(activity.findViewById(R.id.ll_facebook));
        TextView greeting = (TextView) activity.findViewById(R.id.txt_avatar);
        assertEquals(activity.getString(R.string.connect_help), greeting.getText().toString());
    }
}
