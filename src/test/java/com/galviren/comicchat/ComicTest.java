package com.galviren.comicchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galviren.comicchat.Controls.ComicTextView;
import com.galviren.comicchat.State.AppState;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.UUID;

/** A tall screen, so that all the frames of a test are laid out at once. */
@Config(qualifiers = "h1600dp")
public class ComicTest extends ChatTestBase {
    protected JsonObject bob;
    protected UUID lunch;

    /** Bob starts "Lunch" with Ann and says two things; Ann opens it from her list. */
    protected ActivityController<ComicActivity> lunchWithBob() throws Exception {
        bob = otherUser("Bob");
        signUp("ann@example.com");
        lunch = startConversation(bob, "Lunch", AppState.getUser().UID);
        say(bob, lunch, "Hi Ann");
        say(bob, lunch, "Lunch at noon?");
        conversationsScreen();
        waitFor("the conversation", () -> AppState.getConversation(lunch) != null);
        ActivityController<ComicActivity> c = Robolectric.buildActivity(ComicActivity.class,
                new Intent().putExtra("conversationId", lunch.toString())).setup();
        waitFor("the hub", () -> server.hasHubConnection(AppState.getUser().UID));
        return c;
    }

    static ListView frames(ComicActivity a) {
        return (ListView) a.findViewById(R.id.frame_grid_list);
    }

    /** Frame rows with their image, counted in the list's visible rows. */
    static int framesShown(ComicActivity a) {
        ListView list = frames(a);
        int n = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            ImageView img = (ImageView) row.findViewById(R.id.img_frame);
            if (row.findViewById(R.id.frame_layout).getVisibility() == View.VISIBLE && img.getDrawable() instanceof BitmapDrawable) n++;
        }
        return n;
    }

    static View messageRow(ComicActivity a, String text) {
        ListView list = frames(a);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.message_layout).getVisibility() == View.VISIBLE
                    && text.equals(((TextView) row.findViewById(R.id.message_text)).getText().toString())) return row;
        }
        return null;
    }

    /** The last frame of the conversation as Bob's app gets it from the server. */
    protected JsonObject lastFrameForBob() throws Exception {
        JsonObject c = post("/comicchat.svc/Conversation/Read", "{" + keys(bob) + ",\"conversationId\":\"" + lunch + "\"}")
                .getAsJsonArray("Response").get(0).getAsJsonObject();
        return post("/comicchat.svc/Conversation/Frame", "{" + keys(bob) + ",\"conversationId\":\"" + lunch
                + "\",\"frameId\":" + c.get("LastFrame").getAsLong() + "}");
    }

    static int drawableRes(ImageButton b) {
        return shadowOf(b.getDrawable()).getCreatedFromResId();
    }

    // J21

    @Test
    public void framesComeInOrderWithImagesATapShowsTheSpeakerAndScrollingMarksThemViewed() throws Exception {
        final ComicActivity a = lunchWithBob().get();
        waitFor("both frames with their images", () -> framesShown(a) == 2);
        ListView list = frames(a);
        assertTrue(((android.database.Cursor) list.getItemAtPosition(0)).getLong(1) < ((android.database.Cursor) list.getItemAtPosition(1)).getLong(1));
        assertEquals(0, list.getFirstVisiblePosition());

        View row = list.getChildAt(0);
        list.performItemClick(row, 0, 0);
        View overlay = row.findViewById(R.id.frame_overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("Bob", ((ComicTextView) overlay.findViewWithTag(UUID.fromString(bob.get("userKey").getAsString()))).getText().toString());

        assertEquals(2, AppState.getConversationUnreadCount(lunch));
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        waitFor("the frames marked viewed", () -> AppState.getConversationUnreadCount(lunch) == 0);
    }

    // J22, J23

    @Test
    public void aMessageShowsAtOnceAndTheServersFrameReplacesIt() throws Exception {
        final ComicActivity a = lunchWithBob().get();
        waitFor("the frames", () -> framesShown(a) == 2);
        // The list refreshes at most every five seconds; this send comes after that wait.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        ((TextView) a.findViewById(R.id.comicEditText)).setText("See you there");
        a.findViewById(R.id.img_button_submit).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(messageRow(a, "See you there"));
        waitFor("the server's frame in its place", () -> framesShown(a) == 3 && messageRow(a, "See you there") == null);
        assertEquals("See you there", lastFrameForBob().getAsJsonObject("Metadata").getAsJsonArray("Avatars").get(0).getAsJsonObject()
                .getAsJsonArray("Messages").get(0).getAsJsonObject().get("Text").getAsString());

        TextView box = (TextView) a.findViewById(R.id.comicEditText);
        box.setText("Bye");
        box.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEND);
        waitFor("the keyboard's Send too", () -> framesShown(a) == 4);
    }

    @Test
    public void theChosenEmoteShowsGoesWithTheNextMessageAndThenResets() throws Exception {
        final ComicActivity a = lunchWithBob().get();
        ImageButton emote = (ImageButton) a.findViewById(R.id.img_button_emote);
        a.findViewById(R.id.img_button_emote_happy).performClick();
        assertEquals(R.drawable.emohappy, drawableRes(emote));

        ((TextView) a.findViewById(R.id.comicEditText)).setText("Great!");
        a.findViewById(R.id.img_button_submit).performClick();
        assertEquals(R.drawable.emoneutral, drawableRes(emote));
        waitFor("the frame", () -> lastFrameForBob().toString().contains("Great!"));
        assertEquals(2, lastFrameForBob().getAsJsonObject("Metadata").getAsJsonArray("Avatars").get(0).getAsJsonObject()
                .getAsJsonArray("Messages").get(0).getAsJsonObject().get("Emote").getAsInt());
    }
}
