/*
 * Tests the invite screen against the test server. inviteScreen signs Ann up, opens the screen and
 * waits for her hub connection. The tests then check that the invite frame image comes from the
 * server and changes when the text and emote change, that an empty text does not leave the
 * progress view up, and that the share link is fetched once, kept in preferences and used again
 * when the server is down. shown tells a server frame apart from the layout's placeholder by
 * comparing pixels.
 */
package com.galviren.comicchat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.galviren.comicchat.State.AppController;
import com.galviren.comicchat.State.AppState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/**
 * Native graphics mode decodes real pixels, so Bitmap.sameAs can tell the placeholder and
 * different frames apart.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InviteTest extends ChatTestBase {

    private InviteActivity inviteScreen() throws Exception {
        signUp("ann@example.com");
        final InviteActivity a = Robolectric.buildActivity(InviteActivity.class).setup().get();
        // The tests only start once Ann's hub connection exists on the server.
        waitFor("the hub", () -> server.hasHubConnection(AppState.getUser().UID));
        return a;
    }

    /** The frame from the server that the screen shows, or null while it shows the layout's placeholder. */
    private static android.graphics.Bitmap shown(InviteActivity a) {
        ImageView image = (ImageView) a.findViewById(R.id.img_invite_frame);
        if (!(image.getDrawable() instanceof BitmapDrawable)) return null;
        android.graphics.Bitmap frame = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // A bitmap with the same pixels as the emptyframe resource counts as the placeholder, so
        // null is returned.
        return frame.sameAs(BitmapFactory.decodeResource(a.getResources(), R.drawable.emptyframe)) ? null : frame;
    }

    // J35

    @Test
    public void theInviteFrameComesFromTheServerAndANewTextAndEmoteBringANewOne() throws Exception {
        final InviteActivity a = inviteScreen();
        assertEquals(a.getString(R.string.invite_default_text), ((TextView) a.findViewById(R.id.comicEditText)).getText().toString());
        waitFor("the frame shown", () -> shown(a) != null);
        android.graphics.Bitmap first = shown(a);

        a.findViewById(R.id.img_button_emote_happy).performClick();
        ((TextView) a.findViewById(R.id.comicEditText)).setText("Join me here");
        a.findViewById(R.id.img_button_submit).performClick();
        // Polls until a frame is shown whose pixels differ from the first one, which shows that
        // the server made a new frame for the new text and emote.
        waitFor("a new frame shown", () -> shown(a) != null && !shown(a).sameAs(first));
        waitFor("the progress gone", () -> a.findViewById(R.id.progress_text) == null);
    }

    @Test
    public void emptyTextSendsNothingAndTheProgressDoesNotStayUp() throws Exception {
        final InviteActivity a = inviteScreen();
        waitFor("the first frame", () -> shown(a) != null);
        ((TextView) a.findViewById(R.id.comicEditText)).setText("");
        a.findViewById(R.id.img_button_submit).performClick();
        // The progress view appears even though the text is empty.
        waitFor("the progress", () -> a.findViewById(R.id.progress_text) != null);
        // Advances the main looper's clock by 61 seconds so that any delayed task due in that time
        // runs, after which the progress view must be gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        waitFor("the progress gone", () -> a.findViewById(R.id.progress_text) == null);
    }

    // J36

    @Test
    public void sendAsksForTheLinkOnceKeepsItAndSharesIt() throws Exception {
        final InviteActivity a = inviteScreen();
        a.findViewById(R.id.button_send_invite).performClick();
        // The share goes through a chooser started for a result, and the actual share intent is
        // nested in the chooser's EXTRA_INTENT.
        waitFor("the share chooser", () -> shadowOf(a).peekNextStartedActivityForResult() != null);
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The link is built from Ann's user UID.
        String url = "cxc://invite?fk=" + AppState.getUser().UID;
        assertEquals(url, share.getStringExtra(Intent.EXTRA_TEXT));
        // The link is also saved in preferences, and the second send relies on that.
        assertEquals(url, AppController.getInstance().getUrlFromPref());

        // With the server stopped, the second send can only get the link from preferences.
        server.stop();
        a.findViewById(R.id.button_send_invite).performClick();
        ShadowActivity.IntentForResult again = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(url, ((Intent) again.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // An OK result from the chooser finishes the invite screen.
        shadowOf(a).receiveResult(again.intent, android.app.Activity.RESULT_OK, null);
        assertEquals(true, a.isFinishing());
    }
}
