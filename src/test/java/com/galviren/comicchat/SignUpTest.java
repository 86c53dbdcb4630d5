package com.galviren.comicchat;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.galviren.comicchat.State.AppState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

public class SignUpTest extends ChatTestBase {

    static Callable<Boolean> shows(final Activity a, final int id) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View v = a.findViewById(id);
                return v != null && v.isShown();
            }
        };
    }

    @Test
    public void signUpWithATypedEmailAndVerify() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        waitFor("sign-in page", shows(activity, R.id.ll_email));
        activity.findViewById(R.id.ll_email).performClick();
        waitFor("email page", shows(activity, R.id.ll_email_send));
        ((TextView) activity.findViewById(R.id.text_email)).setText("ann@example.com");
        activity.findViewById(R.id.ll_email_send).performClick();
        waitFor("verify page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
                    if (f instanceof com.galviren.comicchat.Fragments.VerifyFragment && f.getView() != null) {
                        TextView t = (TextView) f.getView().findViewById(R.id.text_email);
                        return "ann@example.com".equals(t.getText().toString());
                    }
                }
                return false;
            }
        });

        HttpURLConnection link = (HttpURLConnection) new URL(server.verifyLink(AppState.getDevice().UID)).openConnection();
        assertEquals(200, link.getResponseCode());
        controller.pause().resume();
        waitFor("profile page", shows(activity, R.id.txt_username));
    }
}
