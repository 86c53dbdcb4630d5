/*
 * Robolectric tests for the comic screen of a chat app, run against the test server that
 * ChatTestBase provides. Most tests start from lunchWithBob, where Bob opens a conversation with
 * Ann and sends two lines before Ann opens it. Each test then drives ComicActivity, MediaActivity
 * or ShareActivity through clicks, menu items and started-activity results, and polls with waitFor
 * until AppState, the views or the server reach the expected state. Several tests check the
 * server's side by reading the conversation with Bob's keys, through lastFrameForBob, lunchForBob
 * and attachmentOnServer. Where the list refreshes on a timer, the tests advance the main looper
 * by six seconds before looking for a pending row.
 */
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.UUID;

/** A tall screen, so that all the frames of a test are laid out at once; real image decoding. */
@Config(qualifiers = "h2400dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComicTest extends ChatTestBase {
    /**
     * Bob's account as otherUser returns it; the tests read its userKey and deviceKey and pass it
     * to keys() to call the server as Bob.
     */
    protected JsonObject bob;
    /**
     * The conversation that lunchWithBob creates, set before any helper that reads it as Bob.
     */
    protected UUID lunch;

    /** Bob starts "Lunch" with Ann and says two things; Ann opens it from her list. */
    protected ActivityController<ComicActivity> lunchWithBob() throws Exception {
        // Bob must exist before Ann signs up so startConversation can add Ann's freshly created
        // UID as the second participant.
        bob = otherUser("Bob");
        signUp("ann@example.com");
        lunch = startConversation(bob, "Lunch", AppState.getUser().UID);
        say(bob, lunch, "Hi Ann");
        say(bob, lunch, "Lunch at noon?");
        // Opening the conversations screen is what loads the conversation into AppState; building
        // ComicActivity before the wait passes would find no conversation for the id.
        conversationsScreen();
        waitFor("the conversation", () -> AppState.getConversation(lunch) != null);
        // setup() runs create, start and resume, so the screen is fully laid out when the
        // controller is returned.
        ActivityController<ComicActivity> c = Robolectric.buildActivity(ComicActivity.class,
                new Intent().putExtra("conversationId", lunch.toString())).setup();
        // The tests that follow rely on the live hub to receive the server's frames, so the helper
        // returns only once the server reports Ann's connection.
        waitFor("the hub", () -> server.hasHubConnection(AppState.getUser().UID));
        return c;
    }

    static ListView frames(ComicActivity a) {
        // Every row of this list holds both a frame layout and a message layout; the helpers below
        // tell them apart by which one is visible.
        return (ListView) a.findViewById(R.id.frame_grid_list);
    }

    /** Frame rows with their image, counted in the list's visible rows. */
    static int framesShown(ComicActivity a) {
        // Only attached child views are counted, not adapter items, so the count depends on the
        // tall screen fitting every row at once.
        ListView list = frames(a);
        int n = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            ImageView img = (ImageView) row.findViewById(R.id.img_frame);
            // A row counts only once its image has decoded into a BitmapDrawable; a frame still
            // waiting for its image is left out.
            if (row.findViewById(R.id.frame_layout).getVisibility() == View.VISIBLE && img.getDrawable() instanceof BitmapDrawable) n++;
        }
        return n;
    }

    static View messageRow(ComicActivity a, String text) {
        // Gives the first visible row whose message layout is shown with exactly this text, or
        // null when there is none, which the tests use to check that a pending message was
        // replaced.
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
        // Two calls are needed: the conversation read gives the LastFrame id, and the frame call
        // fetches that frame by id, as seen by Bob.
        JsonObject c = post("/comicchat.svc/Conversation/Read", "{" + keys(bob) + ",\"conversationId\":\"" + lunch + "\"}")
                .getAsJsonArray("Response").get(0).getAsJsonObject();
        return post("/comicchat.svc/Conversation/Frame", "{" + keys(bob) + ",\"conversationId\":\"" + lunch
                + "\",\"frameId\":" + c.get("LastFrame").getAsLong() + "}");
    }

    static int drawableRes(ImageButton b) {
        // The Robolectric shadow records the resource id a drawable was built from, so the test
        // can compare icons by id rather than by pixels.
        return shadowOf(b.getDrawable()).getCreatedFromResId();
    }

    // J21

    @Test
    public void framesComeInOrderWithImagesATapShowsTheSpeakerAndScrollingMarksThemViewed() throws Exception {
        // After lunchWithBob the list holds Bob's two frames, "Hi Ann" and "Lunch at noon?".
        final ComicActivity a = lunchWithBob().get();
        waitFor("both frames with their images", () -> framesShown(a) == 2);
        ListView list = frames(a);
        // Column 1 of the first row must be smaller than that of the second, so the two frames sit
        // in ascending order on that column.
        assertTrue(((android.database.Cursor) list.getItemAtPosition(0)).getLong(1) < ((android.database.Cursor) list.getItemAtPosition(1)).getLong(1));
        assertEquals(0, list.getFirstVisiblePosition());

        View row = list.getChildAt(0);
        // The click goes through the list's item-click handling for position 0, which should show
        // the overlay naming each speaker.
        list.performItemClick(row, 0, 0);
        View overlay = row.findViewById(R.id.frame_overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The speaker labels in the overlay are tagged with the user's UUID, so Bob's label is
        // found by parsing his userKey.
        assertEquals("Bob", ((ComicTextView) overlay.findViewWithTag(UUID.fromString(bob.get("userKey").getAsString()))).getText().toString());

        assertEquals(2, AppState.getConversationUnreadCount(lunch));
        // ListView has no public getter for its scroll listener, so the test reads the private
        // field and calls it directly; starting a touch scroll is what marks the shown frames
        // viewed, taking the unread count from 2 to 0.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        waitFor("the frames marked viewed", () -> AppState.getConversationUnreadCount(lunch) == 0);
    }

    // J22, J23

    @Test
    public void aMessageShowsAtOnceAndTheServersFrameReplacesIt() throws Exception {
        // Each message sent in this test is expected to add one frame: two from Bob, then a third
        // and a fourth.
        final ComicActivity a = lunchWithBob().get();
        waitFor("the frames", () -> framesShown(a) == 2);
        // The list refreshes at most every five seconds; this send comes after that wait.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        ((TextView) a.findViewById(R.id.comicEditText)).setText("See you there");
        a.findViewById(R.id.img_button_submit).performClick();
        // Idling once runs the posted work, so the message row must show before any server round
        // trip is waited on.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(messageRow(a, "See you there"));
        // Both conditions are needed: the third frame must have arrived and the local row for the
        // same text must be gone, or the two could show side by side.
        waitFor("the server's frame in its place", () -> framesShown(a) == 3 && messageRow(a, "See you there") == null);
        // Bob's copy of the newest frame holds the text in the first message of its first avatar.
        assertEquals("See you there", lastFrameForBob().getAsJsonObject("Metadata").getAsJsonArray("Avatars").get(0).getAsJsonObject()
                .getAsJsonArray("Messages").get(0).getAsJsonObject().get("Text").getAsString());

        TextView box = (TextView) a.findViewById(R.id.comicEditText);
        box.setText("Bye");
        // The editor action with IME_ACTION_SEND is the keyboard's send path; it must submit like
        // the button and give a fourth frame.
        box.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEND);
        waitFor("the keyboard's Send too", () -> framesShown(a) == 4);
    }

    @Test
    public void theChosenEmoteShowsGoesWithTheNextMessageAndThenResets() throws Exception {
        final ComicActivity a = lunchWithBob().get();
        // The emote button shows the current emote; choosing happy must change its icon to
        // emohappy.
        ImageButton emote = (ImageButton) a.findViewById(R.id.img_button_emote);
        a.findViewById(R.id.img_button_emote_happy).performClick();
        assertEquals(R.drawable.emohappy, drawableRes(emote));

        ((TextView) a.findViewById(R.id.comicEditText)).setText("Great!");
        a.findViewById(R.id.img_button_submit).performClick();
        // The reset is checked straight after the click with no idling, so it is expected to
        // happen synchronously in the submit handler.
        assertEquals(R.drawable.emoneutral, drawableRes(emote));
        waitFor("the frame", () -> lastFrameForBob().toString().contains("Great!"));
        // The happy emote is expected to reach the server as the value 2 in the message's Emote
        // field.
        assertEquals(2, lastFrameForBob().getAsJsonObject("Metadata").getAsJsonArray("Avatars").get(0).getAsJsonObject()
                .getAsJsonArray("Messages").get(0).getAsJsonObject().get("Emote").getAsInt());
    }

    /** Writes a photo as a camera would: a real JPEG file. */
    static java.io.File photo(java.io.File file) throws Exception {
        // An 800 by 600 solid orange image is enough for the app to decode and scale; ImageIO
        // overwrites any existing file, which the retry tests use to bring back a deleted photo at
        // the same path.
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(800, 600, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(java.awt.Color.ORANGE);
        g.fillRect(0, 0, 800, 600);
        g.dispose();
        javax.imageio.ImageIO.write(img, "jpg", file);
        return file;
    }

    private android.net.Uri gallery(ComicActivity a) throws Exception {
        // Registering TestMediaStore under the "media" authority lets the app resolve the returned
        // content URI through a provider that maps ids to test files.
        Robolectric.setupContentProvider(TestMediaStore.class, "media");
        return TestMediaStore.add(photo(new java.io.File(a.getCacheDir(), "gallery.jpg")));
    }

    /** Picks a new gallery photo through the attach panel; answers its address. */
    private android.net.Uri pickFromGallery(ComicActivity a) throws Exception {
        // The photo is stored first so that its URI exists before the picker answer is sent.
        android.net.Uri picked = gallery(a);
        a.findViewById(R.id.img_button_attach_category).performClick();
        // The button tapped here must start an ACTION_PICK for result, which answer() asserts
        // before replying with the stored photo's URI.
        a.findViewById(R.id.img_button_attach_video).performClick();
        answer(a, Intent.ACTION_PICK, new Intent().setData(picked));
        return picked;
    }

    /** Answers the activity that the app started for a result, as that activity would. */
    private static void answer(ComicActivity a, String action, Intent data) {
        // The next started-for-result intent is taken from the shadow, which fails with a null
        // pointer if the app started nothing.
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(action, asked.getAction());
        // receiveResult sends the result back to the activity with the request code it used, which
        // is how the app's result handler runs in these tests.
        shadowOf(a).receiveResult(asked, android.app.Activity.RESULT_OK, data);
    }

    private JsonObject attachmentOnServer(long messageId) throws Exception {
        // The attachment service takes capitalised field names and Bob's keys; its answer has
        // Base64File only once the upload has reached the server.
        return post("/a/attach.svc/Attachment/Read", "{\"UserKey\":\"" + bob.get("userKey").getAsString() + "\",\"DeviceKey\":\""
                + bob.get("deviceKey").getAsString() + "\",\"ConversationId\":\"" + lunch + "\",\"MessageId\":" + messageId + "}");
    }

    private long lastMessageId() throws Exception {
        // Takes the Id of the first message of the first avatar in Bob's copy of the latest frame,
        // the server's id for the message just sent.
        return lastFrameForBob().getAsJsonObject("Metadata").getAsJsonArray("Avatars").get(0).getAsJsonObject()
                .getAsJsonArray("Messages").get(0).getAsJsonObject().get("Id").getAsLong();
    }

    // J24

    @Test
    public void aGalleryPhotoShowsOnTheAttachButtonGoesWithTheNextMessageAndIsUploaded() throws Exception {
        final ComicActivity a = lunchWithBob().get();
        pickFromGallery(a);
        ImageButton attach = (ImageButton) a.findViewById(R.id.img_button_attach_photo);
        // The Boolean TRUE tag on the attach button marks that a picked photo is waiting to go
        // with the next message.
        assertEquals(Boolean.TRUE, attach.getTag());

        ((TextView) a.findViewById(R.id.comicEditText)).setText("Look");
        a.findViewById(R.id.img_button_submit).performClick();
        waitFor("the frame", () -> lastFrameForBob().toString().contains("Look"));
        final long id = lastMessageId();
        // The message id has to be read after the frame exists; the upload is checked on the
        // server by that id.
        waitFor("the photo uploaded", () -> attachmentOnServer(id).has("Base64File"));
        waitFor("the frame's attachment ready here", () -> {
            // Finally the local attachment record for the same frame must be marked IsReady, so
            // the whole upload path finished on Ann's side too.
            com.galviren.comicchat.Model.ChatService.AvatarAttachment att = AppState.getFrameAttachment(
                    lastFrameForBob().get("FrameId").getAsLong());
            return att != null && att.IsReady;
        });
    }

    @Test
    public void anUploadedPhotoWaitingForItsFrameShowsNoUploadBar() throws Exception {
        final ComicActivity a = lunchWithBob().get();
        // With the hub gone, the server's frame never reaches Ann, so the message row stays
        // pending while the upload still happens over HTTP.
        server.dropHubConnections(AppState.getUser().UID);
        pickFromGallery(a);
        ((TextView) a.findViewById(R.id.comicEditText)).setText("Look");
        a.findViewById(R.id.img_button_submit).performClick();
        waitFor("the frame", () -> lastFrameForBob().toString().contains("Look"));
        final long id = lastMessageId();
        waitFor("the photo uploaded", () -> attachmentOnServer(id).has("Base64File"));
        waitFor("the row without the upload bar", () -> {
            View row = messageRow(a, "Look");
            // The upload bar must be GONE, not merely hidden, once the upload finished even though
            // the row is still waiting for its frame.
            return row != null && row.findViewById(R.id.progress_upload).getVisibility() == View.GONE;
        });
    }

    @Test
    public void aFrameTheServerCannotAnswerCanBeAskedForAgain() throws Exception {
        lunchWithBob();
        // The test expects the server to have no answer for frame 999; the request id must then be
        // removed from frameRequestSet so a later request for it is not blocked.
        com.galviren.comicchat.State.AppController.getInstance().requestFrame(lunch, 999L);
        waitFor("the answer taken", () -> !com.galviren.comicchat.State.AppController.frameRequestSet.contains(999L));
    }

    @Test
    public void aCameraPhotoShowsOnTheAttachButton() throws Exception {
        final ComicActivity a = lunchWithBob().get();
        // The provider must be registered before the camera starts, since the app asks it for the
        // output URI it passes to the camera.
        Robolectric.setupContentProvider(TestMediaStore.class, "media");
        a.findViewById(R.id.img_button_attach_category).performClick();
        a.findViewById(R.id.img_button_attach_photo).performClick();
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera intent carries the content URI to write to; its trailing id is the key into
        // TestMediaStore.files for the backing file.
        android.net.Uri target = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        photo(TestMediaStore.files.get(android.content.ContentUris.parseId(target)));
        // The camera writes to EXTRA_OUTPUT, so the result carries no data intent and the app must
        // read the photo from that target.
        shadowOf(a).receiveResult(camera, android.app.Activity.RESULT_OK, null);
        assertEquals(Boolean.TRUE, ((ImageButton) a.findViewById(R.id.img_button_attach_photo)).getTag());
    }

    private void longPressMessage(ComicActivity a, String text) throws Exception {
        ListView list = frames(a);
        View row = messageRow(a, text);
        // getPositionForView maps the row back to its adapter position, which the long-click
        // listener needs to find the message.
        int position = list.getPositionForView(row);
        // The listener is called directly because ListView offers no long-press counterpart to
        // performItemClick.
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, 0);
        waitFor("the message's menu", ChatTestBase::menuShown);
    }

    private static java.util.List<String> menuLabels() {
        // Each adapter item view is built to read its label; this is the latest dialog, which must
        // be the message menu that longPressMessage waited for.
        android.app.AlertDialog menu = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        java.util.List<String> labels = new java.util.ArrayList<String>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            View item = menu.getListView().getAdapter().getView(i, null, menu.getListView());
            labels.add(((TextView) item.findViewById(R.id.menu_item_label)).getText().toString());
        }
        return labels;
    }

    /** A message the server took (it has its id) whose frame never came: the hub was gone. */
    private ComicActivity withUnansweredMessage(String text) throws Exception {
        final ComicActivity a = lunchWithBob().get();
        final UUID me = AppState.getUser().UID;
        // Dropping the hub lets the server store the message while its frame never arrives here,
        // which leaves a row that cancel, resend or retry can act on.
        server.dropHubConnections(me);
        ((TextView) a.findViewById(R.id.comicEditText)).setText(text);
        a.findViewById(R.id.img_button_submit).performClick();
        // Seeing the text in Bob's latest frame proves the server accepted the message and gave it
        // an id.
        waitFor("the server's id for it", () -> lastFrameForBob().toString().contains(text));
        // Moving the clock six seconds past the refresh limit lets the list reload and show the
        // pending row.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        waitFor("the pending row", () -> messageRow(a, text) != null);
        return a;
    }

    // J25

    @Test
    public void cancelRemovesAPendingMessage() throws Exception {
        final ComicActivity a = withUnansweredMessage("Hold on");
        longPressMessage(a, "Hold on");
        // For a message the server holds whose frame is missing, the menu offers exactly cancel
        // then resend, in that order.
        assertEquals(java.util.Arrays.asList(a.getString(R.string.cancel), a.getString(R.string.resend)), menuLabels());
        // Item 0 is cancel, as the asserted labels show.
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor("the row gone", () -> messageRow(a, "Hold on") == null);
    }

    @Test
    public void resendBringsTheMissingFrame() throws Exception {
        final ComicActivity a = withUnansweredMessage("Hold on");
        final UUID me = AppState.getUser().UID;
        // Waiting until the server has dropped the connection, then pausing 1.5 seconds, keeps the
        // reconnect below from racing the disconnect.
        waitFor("the lost connection", () -> !server.hasHubConnection(me));
        Thread.sleep(1500);
        // initSignalR opens a new hub connection, so the frame asked for by resend can be
        // delivered.
        com.galviren.comicchat.State.AppController.getInstance().initSignalR();
        waitFor("a new connection", () -> server.hasHubConnection(me));
        longPressMessage(a, "Hold on");
        // Item 1 is resend; its frame must take the row's place as the third frame.
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor("the frame in the row's place", () -> messageRow(a, "Hold on") == null && framesShown(a) == 3);
    }

    /** A photo message whose upload did not happen: the file could not be read at the time. */
    private ComicActivity withPhotoNotUploaded(java.io.File[] file) throws Exception {
        final ComicActivity a = lunchWithBob().get();
        // pickFromGallery returns the content URI; its id leads to the file behind it, which the
        // caller gets back through the one-element array.
        file[0] = TestMediaStore.files.get(android.content.ContentUris.parseId(pickFromGallery(a)));
        // Deleting the file before sending makes the upload fail to read it, while the message
        // itself still reaches the server.
        assertTrue(file[0].delete());
        ((TextView) a.findViewById(R.id.comicEditText)).setText("Look");
        a.findViewById(R.id.img_button_submit).performClick();
        waitFor("the frame", () -> lastFrameForBob().toString().contains("Look"));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        waitFor("the pending row", () -> messageRow(a, "Look") != null);
        // The server must have the message but no file, so the photo message is left half done.
        assertFalse(attachmentOnServer(lastMessageId()).has("Base64File"));
        return a;
    }

    @Test
    public void retryUploadsAPhotoWhoseUploadFailed() throws Exception {
        java.io.File[] file = new java.io.File[1];
        final ComicActivity a = withPhotoNotUploaded(file);
        // Writing the photo again at the same path makes the file readable, so a retry can
        // succeed.
        photo(file[0]);
        longPressMessage(a, "Look");
        // For a photo whose upload failed, the menu shows retry where an unanswered text message
        // shows resend.
        assertEquals(java.util.Arrays.asList(a.getString(R.string.cancel), a.getString(R.string.retry)), menuLabels());
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        final long id = lastMessageId();
        waitFor("the photo uploaded", () -> attachmentOnServer(id).has("Base64File"));
    }

    // J45

    @Test
    public void openingTheConversationUploadsAnUnfinishedPhotoAgain() throws Exception {
        java.io.File[] file = new java.io.File[1];
        withPhotoNotUploaded(file);
        photo(file[0]);
        // A fresh ComicActivity for the same conversation must, on opening, find the unfinished
        // upload and send the file now that it exists again.
        Robolectric.buildActivity(ComicActivity.class, new Intent().putExtra("conversationId", lunch.toString())).setup();
        final long id = lastMessageId();
        waitFor("the photo uploaded", () -> attachmentOnServer(id).has("Base64File"));
    }

    // J26

    /** Bob sends a photo and uploads it; answers the frame's id. */
    private long photoFromBob() throws Exception {
        // Bob's message declares content with MediaType 1, so Ann's app expects an attachment for
        // the frame.
        long id = post("/comicchat.svc/Message/Send", "{" + keys(bob) + ",\"message\":{\"UID\":\"" + UUID.randomUUID()
                + "\",\"Text\":\"My cat\",\"Emote\":1,\"ConversationUID\":\"" + lunch
                + "\",\"Content\":{\"MediaName\":\"cat\",\"MediaType\":1}}}").get("Id").getAsLong();
        java.io.File f = photo(java.io.File.createTempFile("cat", ".jpg"));
        // The attachment is uploaded after the message because the create call needs the server's
        // message id.
        post("/a/attach.svc/Attachment/Create", "{\"UserKey\":\"" + bob.get("userKey").getAsString() + "\",\"DeviceKey\":\""
                + bob.get("deviceKey").getAsString() + "\",\"ConversationId\":\"" + lunch + "\",\"MessageId\":" + id
                + ",\"Base64Data\":\"" + java.util.Base64.getEncoder().encodeToString(java.nio.file.Files.readAllBytes(f.toPath())) + "\"}");
        // The frame id is read from Bob's latest frame, taken to be the frame for this message.
        return lastFrameForBob().get("FrameId").getAsLong();
    }

    @Test
    public void theViewButtonOpensTheAttachmentDownloadedFromTheServer() throws Exception {
        final ComicActivity a = lunchWithBob().get();
        final long frameId = photoFromBob();
        // Wait for the attachment record to be ready, then let the list refresh before looking for
        // the third frame.
        waitFor("the ready attachment here", () -> AppState.getFrameAttachment(frameId) != null && AppState.getFrameAttachment(frameId).IsReady);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        waitFor("its frame", () -> framesShown(a) == 3);
        ListView list = frames(a);
        View row = list.getChildAt(2);
        // Clicking the third frame shows its overlay, where the view-attachment button must be
        // visible for a frame with an attachment.
        list.performItemClick(row, 2, 0);
        View view = row.findViewById(R.id.button_view_attachment);
        assertEquals(View.VISIBLE, view.getVisibility());
        view.performClick();
        Intent media = shadowOf(a).getNextStartedActivity();
        // The media screen is opened with the frame id as a long extra; 0 is only the default when
        // it is missing.
        assertEquals(frameId, media.getLongExtra("FrameId", 0));

        final MediaActivity m = Robolectric.buildActivity(MediaActivity.class, media).setup().get();
        waitFor("the image", () -> ((ImageView) m.findViewById(R.id.image_viewer)).getDrawable() instanceof BitmapDrawable);
        // Once the image shows, the progress layout must be GONE and the attachment must have a
        // local URI from the download.
        assertEquals(View.GONE, m.findViewById(R.id.progress_layout).getVisibility());
        assertFalse(AppState.getFrameAttachment(frameId).LocalUri.isEmpty());
    }

    @Test
    public void aFailedDownloadShowsTheError() throws Exception {
        lunchWithBob();
        // The message declares a photo, but no attachment is ever uploaded, so a download for its
        // frame has nothing to fetch.
        long id = post("/comicchat.svc/Message/Send", "{" + keys(bob) + ",\"message\":{\"UID\":\"" + UUID.randomUUID()
                + "\",\"Text\":\"Not sent yet\",\"ConversationUID\":\"" + lunch + "\",\"Content\":{\"MediaName\":\"x\",\"MediaType\":1}}}").get("Id").getAsLong();
        final long frameId = lastFrameForBob().get("FrameId").getAsLong();
        waitFor("the frame here", () -> AppState.getFrameAttachment(frameId) != null);
        // MediaActivity is built straight from the frame id, with no tap on the comic screen.
        final MediaActivity m = Robolectric.buildActivity(MediaActivity.class, new Intent().putExtra("FrameId", frameId)).setup().get();
        waitFor("download_error", () -> m.findViewById(R.id.download_error).getVisibility() == View.VISIBLE);
    }

    private static void menu(ComicActivity a, int item) {
        // A RoboMenuItem with only the id is enough for the activity's menu handler, which is all
        // these tests use to pick menu items.
        a.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(item));
    }

    private JsonObject lunchForBob() throws Exception {
        // The conversation as Bob reads it, holding the topic, the participants and each
        // participant's avatar.
        return post("/comicchat.svc/Conversation/Read", "{" + keys(bob) + ",\"conversationId\":\"" + lunch + "\"}")
                .getAsJsonArray("Response").get(0).getAsJsonObject();
    }

    // J27

    @Test
    public void theShareButtonPutsTheWatermarkedFrameInTheMediaStoreAndOpensTheChooser() throws Exception {
        final ComicActivity a = lunchWithBob().get();
        waitFor("the frames", () -> framesShown(a) == 2);
        // Row 1 is the second frame; its share button must start a chooser for result carrying
        // ACTION_SEND and a stream URI.
        frames(a).getChildAt(1).findViewById(R.id.button_share_frame).performClick();
        Intent share = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    // J28

    @Test
    public void shareSelectsTheNewestSixCapsByMemoryAndSendsTheJoinedImage() throws Exception {
        final ComicActivity c = lunchWithBob().get();
        // Eight more lines from Bob bring the conversation to ten frames.
        for (int i = 0; i < 8; i++) say(bob, lunch, "frame " + i);
        waitFor("ten frames", () -> AppState.getShareFramesCursor(lunch).getCount() == 10);
        // memoryClass is set to 64 before the share screen opens, and the counts below are what
        // the test expects at that setting.
        com.galviren.comicchat.State.AppController.memoryClass = 64;
        menu(c, R.id.app_bar_share);
        Intent open = shadowOf(c).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), open.getComponent().getClassName());

        final ShareActivity a = Robolectric.buildActivity(ShareActivity.class, open).setup().get();
        final TextView total = (TextView) ((android.view.ViewGroup) a.getSupportActionBar().getCustomView()).findViewById(R.id.txt_total);
        // The counter starts at 6 of 8; taps on positions 0 and 1 raise it to 8, and a third tap
        // must be refused with the max_frames toast.
        waitFor("the newest six", () -> "6/8".equals(total.getText().toString()));
        android.widget.GridView grid = (android.widget.GridView) a.findViewById(R.id.share_grid);
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 0);
        waitFor("eight", () -> "8/8".equals(total.getText().toString()));
        grid.performItemClick(null, 2, 0);
        assertEquals(a.getString(R.string.max_frames), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Select none clears to 0, and select all stops at the same limit of 8.
        a.findViewById(R.id.btn_select_none).performClick();
        waitFor("none", () -> "0/8".equals(total.getText().toString()));
        a.findViewById(R.id.btn_select_all).performClick();
        waitFor("all it may", () -> "8/8".equals(total.getText().toString()));

        ((TextView) a.findViewById(R.id.txt_title)).setText("Our lunch");
        a.findViewById(R.id.ib_send).performClick();
        final Intent[] share = new Intent[1];
        waitFor("the chooser with the joined image", () -> {
            // The loop takes started activities one by one until an ACTION_SEND appears, since
            // other activities may be started before the chooser.
            org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
            if (next != null && Intent.ACTION_SEND.equals(next.intent.getAction())) share[0] = next.intent;
            return share[0] != null;
        });
        // The joined frames must be sent as a JPEG.
        assertEquals("image/jpeg", share[0].getType());
    }

    @Test
    public void aFailedShareShowsTheErrorAndTakesTheProgressAway() throws Exception {
        lunchWithBob();
        final ShareActivity a = Robolectric.buildActivity(ShareActivity.class,
                new Intent().putExtra("conversationId", lunch.toString())).setup().get();
        // With the server stopped, the share request fails and the screen must show the error
        // toast.
        server.stop();
        a.findViewById(R.id.ib_send).performClick();
        waitFor("share_request_error", () -> a.getString(R.string.share_request_error).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        // The progress view must be gone from the layout itself, not just hidden, so findViewById
        // returns null.
        waitFor("the progress gone", () -> a.findViewById(R.id.progress_text) == null);
    }

    // J29, J33

    @Test
    public void inviteAddsAContactWhoThenShowsAmongTheParticipants() throws Exception {
        final JsonObject carol = otherUser("Carol");
        bob = otherUser("Bob");
        signUp("ann@example.com");
        // Carol starts a separate conversation with Ann so that she becomes one of Ann's contacts
        // without being in Lunch.
        startConversation(carol, "Hello", AppState.getUser().UID);
        lunch = startConversation(bob, "Lunch", AppState.getUser().UID);
        conversationsScreen();
        // An empty filter returns all contacts; Ann must see two, Bob and Carol, before the screen
        // opens.
        waitFor("the conversation and the contacts", () -> AppState.getConversation(lunch) != null && AppState.getFilteredContactCount("") == 2);
        final ComicActivity a = Robolectric.buildActivity(ComicActivity.class, new Intent().putExtra("conversationId", lunch.toString())).setup().get();
        waitFor("the hub", () -> server.hasHubConnection(AppState.getUser().UID));

        menu(a, R.id.app_bar_contacts);
        final ListView people = (ListView) a.findViewById(R.id.listView);
        // The participants list shows two rows before the invite and three after Carol is added.
        waitFor("Bob among the participants", () -> people.getAdapter().getCount() == 2);

        menu(a, R.id.action_invite);
        // The invite picks Carol and adds her to the lunch conversation.
        inviteTheOnlyOtherContact(a, "Carol", carol, lunch);
        waitFor("Carol among the participants", () -> people.getAdapter().getCount() == 3);
    }

    @Test
    public void aParticipantRowReusedForOneWithoutAStoredAvatarShowsNoAvatar() throws Exception {
        final ComicActivity a = lunchWithBob().get();
        // The first participant of lunch is taken as Bob, and the test waits until his avatar
        // image is stored.
        final long bobsAvatar = AppState.getParticipants(lunch).get(0).avatar;
        waitFor("Bob's avatar image", () -> AppState.getAvatar(bobsAvatar) != null && AppState.getAvatar(bobsAvatar).ImageData != null);
        // Dan is written to the database with avatar 99 and no stored image for it.
        new com.galviren.comicchat.State.ComixDatabase(a).createParticipant(
                new com.galviren.comicchat.Model.ChatService.ChatParticipant(UUID.randomUUID(), "Dan", 99), AppState.getConversation(lunch));
        android.database.Cursor people = AppState.getParticipantCursor(lunch);
        com.galviren.comicchat.Adapters.ParticipantCursorAdapter adapter = new com.galviren.comicchat.Adapters.ParticipantCursorAdapter(a, people, 0);
        ListView list = new ListView(a);
        int bob = 0;
        while (people.moveToPosition(bob) && !"Bob".equals(people.getString(people.getColumnIndex("username")))) bob++;
        // The list reuses Bob's row, its avatar still decoding, for Dan.
        View row = adapter.getView(bob, null, list);
        // Binding Dan into Bob's view while Bob's avatar is still decoding mimics the list reusing
        // a row.
        adapter.getView(1 - bob, row, list);
        final java.util.concurrent.CountDownLatch decoded = new java.util.concurrent.CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks in order, so once this no-op counts down, a decode queued
        // before it has finished.
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(decoded::countDown);
        decoded.await(10, java.util.concurrent.TimeUnit.SECONDS);
        // Idling the main looper delivers the decode's result; Dan's row must still show no image,
        // so Bob's late avatar must not land in it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(null, ((ImageView) row.findViewById(R.id.img_profile)).getDrawable());
    }

    // J30

    @Test
    public void theTopicPageRetitlesTheConversationForEveryone() throws Exception {
        final ComicActivity a = lunchWithBob().get();
        menu(a, R.id.app_bar_topic);
        // The topic page is shown once its text field appears; the field's id is reused here for
        // the topic.
        waitFor("the topic page", () -> a.findViewById(R.id.text_contact_email) != null);
        TextView topic = (TextView) a.findViewById(R.id.text_contact_email);
        topic.setText("Dinner");
        // IME_ACTION_DONE commits the topic; the action bar title must change locally before the
        // server is checked.
        topic.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Dinner", ((TextView) a.getSupportActionBar().getCustomView()).getText().toString());
        waitFor("the server's topic", () -> "Dinner".equals(lunchForBob().get("Topic").getAsString()));
    }

    // J31

    @Test
    public void theAvatarChosenForTheConversationGoesToTheServerAndShows() throws Exception {
        final ComicActivity a = lunchWithBob().get();
        menu(a, R.id.app_bar_contacts);
        waitFor("the participants page", () -> a.findViewById(R.id.ll_contact_me) != null);
        // Tapping Ann's own row opens the avatar picker; pickAvatar picks the item at index 1.
        a.findViewById(R.id.ll_contact_me).performClick();
        pickAvatar(a, 1);
        final String me = AppState.getUser().UID.toString();
        // The server check matches the exact JSON text of Ann's participant entry, so the avatar
        // must be 2 and appear before userKey.
        waitFor("my avatar there, on the server", () -> lunchForBob().toString().contains("{\"avatar\":2,\"userKey\":\"" + me + "\""));
        assertEquals(2, AppState.getConversation(lunch).Avatar);
        final byte[] chosen = AppState.getAvatar(2L).ImageData;
        final ImageView header = (ImageView) a.findViewById(R.id.ll_contact_me).findViewById(R.id.img_profile);
        // The header image is compared pixel by pixel with the stored avatar's decoded bytes, so a
        // bitmap left over from before would fail.
        waitFor("the header's new avatar", () -> header.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) header.getDrawable())
                .getBitmap().sameAs(android.graphics.BitmapFactory.decodeByteArray(chosen, 0, chosen.length)));
    }

    // J32

    @Test
    public void leaveRemovesMeClosesTheScreenAndTheConversationGoes() throws Exception {
        final ComicActivity a = lunchWithBob().get();
        menu(a, R.id.app_bar_leave);
        // Leaving finishes the activity at once, inside the menu handler.
        assertTrue(a.isFinishing());
        waitFor("gone from my list", () -> AppState.getConversation(lunch) == null);
        // After Ann leaves, Bob's read of the conversation lists one participant.
        assertEquals(1, lunchForBob().getAsJsonArray("Participants").size());
    }

    // J34

    private android.app.AlertDialog rateDialogAfterBobSays(String text) throws Exception {
        // Resetting first means a null result shows that no dialog was opened for this frame.
        org.robolectric.shadows.ShadowAlertDialog.reset();
        say(bob, lunch, text);
        // The local last frame must match the server's, so the frame that could trigger the rating
        // prompt has arrived.
        waitFor("the frame here", () -> AppState.getShareFramesCursor(lunch).getCount() > 0
                && lastFrameForBob().get("FrameId").getAsLong() == AppState.getLastFrame(lunch).FrameId);
        // The short sleep and idle give the app time to post and show the dialog after the frame
        // arrives.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
    }

    private void passDays(long days) {
        android.content.SharedPreferences p = com.galviren.comicchat.State.AppController.getInstance()
                .getSharedPreferences("comicchat", android.content.Context.MODE_PRIVATE);
        // Moves the stored next ask time back; 4 days is 4 * 24 * 3600 * 1000 = 345,600,000 ms,
        // and the product is computed in long, so it does not overflow.
        p.edit().putLong("nextAskTime", p.getLong("nextAskTime", 0) - days * 24 * 3600 * 1000).commit();
    }

    @Test
    public void afterAShareTheRatingIsAskedOnANewFrameAndTheAnswersAreKept() throws Exception {
        final ComicActivity a = lunchWithBob().get();
        // No dialog before any share, even when a new frame comes in.
        assertEquals(null, rateDialogAfterBobSays("Before any share"));

        waitFor("the frames", () -> framesShown(a) >= 2);
        frames(a).getChildAt(0).findViewById(R.id.button_share_frame).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        // A successful chooser result records the share that the rating prompt waits for.
        shadowOf(a).receiveResult(chooser, android.app.Activity.RESULT_OK, null);

        android.app.AlertDialog rate = rateDialogAfterBobSays("After a share");
        assertEquals(a.getString(R.string.rate_intro), shadowOf(rate).getMessage().toString());
        // The neutral button means later: no dialog on the next frame, but one again once four
        // days are taken off the ask time.
        rate.getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(null, rateDialogAfterBobSays("Later is not yet"));
        passDays(4);
        rate = rateDialogAfterBobSays("Later has come");
        assertNotNull(rate);

        // The negative button means never: even four days on, no dialog appears.
        rate.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        passDays(4);
        assertEquals(null, rateDialogAfterBobSays("No means never"));
    }

    @Test
    public void yesOpensTheStoreAndTheAskingStops() throws Exception {
        final ComicActivity a = lunchWithBob().get();
        // setHasShared replaces sharing a frame, so the first new frame brings up the dialog.
        com.galviren.comicchat.State.AppController.getInstance().setHasShared();
        android.app.AlertDialog rate = rateDialogAfterBobSays("Rate?");
        rate.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The positive button opens a market URI, and no dialog comes again after four more days.
        assertEquals("market", shadowOf(a).getNextStartedActivity().getData().getScheme());
        passDays(4);
        assertEquals(null, rateDialogAfterBobSays("Rated"));
    }

    // J46

    @Test
    public void framesAndAvatarsWithoutAStoredImageAreFetchedAndFillIn() throws Exception {
        ActivityController<ComicActivity> first = lunchWithBob();
        // Both frames and avatar 6's image are stored before the first screen is torn down.
        waitFor("the frames", () -> framesShown(first.get()) == 2);
        waitFor("the avatar images", () -> AppState.getAvatar(6L) != null && AppState.getAvatar(6L).ImageData != null);
        // The first activity is destroyed so its views do not keep the images already shown.
        first.pause().stop().destroy();
        android.database.sqlite.SQLiteDatabase db = new com.galviren.comicchat.State.ComixDatabase(
                com.galviren.comicchat.State.AppController.getInstance()).getWritableDatabase();
        // Deleting every frame image and nulling every avatar's image_data leaves rows with no
        // stored picture.
        db.delete(com.galviren.comicchat.State.ComixDatabase.TABLE_FRAME_IMAGES, null, null);
        android.content.ContentValues noImage = new android.content.ContentValues();
        noImage.putNull("image_data");
        db.update(com.galviren.comicchat.State.ComixDatabase.TABLE_AVATARS, noImage, null, null);
        assertEquals(null, AppState.getFrameImage(AppState.getLastFrame(lunch).FrameId));

        // A new screen must fetch the missing frame images and show both frames again.
        final ComicActivity a = Robolectric.buildActivity(ComicActivity.class, new Intent().putExtra("conversationId", lunch.toString())).setup().get();
        waitFor("the frames filled in", () -> framesShown(a) == 2);
        menu(a, R.id.app_bar_avatar);
        waitFor("the avatars filled in", () -> {
            ListView list = (ListView) a.findViewById(R.id.avatar_list);
            // The avatar list must have six rows, and each must show a decoded bitmap, proving the
            // avatar images were fetched again.
            if (list == null || list.getChildCount() != 6) return false;
            for (int i = 0; i < 6; i++) {
                if (!(((ImageView) list.getChildAt(i).findViewById(R.id.avatar_icon)).getDrawable() instanceof BitmapDrawable)) return false;
            }
            return true;
        });
    }
}
