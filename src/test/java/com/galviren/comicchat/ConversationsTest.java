/*
 * Drives the conversations screen end to end against the test server from ChatTestBase, checking
 * the list rows, the search, the contact and conversation menus, the settings page, resume-time
 * syncing and feedback. Each test signs Ann up, creates other users and conversations on the
 * server, opens the screen and polls with waitFor until views or server answers reach the expected
 * state. The static helpers rows, row, tap and longPress read and act on the ListView's laid-out
 * children. Those helpers only see children that are laid out, so they rely on the tall screen set
 * on the class. LiveTest reuses row for the same purpose.
 */
package com.galviren.comicchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galviren.comicchat.State.AppState;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** A tall screen, so that the whole list is laid out at once. */
@Config(qualifiers = "h1200dp")
public class ConversationsTest extends ChatTestBase {

    /** The texts of the list's rows (titles and contact names), footer left out. */
    static List<String> rows(ConversationsActivity a) {
        // Only children laid out at this moment are read, so rows scrolled off screen are not
        // counted.
        ListView list = (ListView) a.findViewById(R.id.conversation_list);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.txt_title);
            // The footer and other rows without a txt_title view are skipped rather than failing
            // the cast.
            if (t != null) titles.add(t.getText().toString());
        }
        return titles;
    }

    /**
     * Returns the first laid-out row whose title equals the text exactly, or null. Tests poll for
     * null to wait for a row to appear or to disappear.
     */
    static View row(ConversationsActivity a, String title) {
        ListView list = (ListView) a.findViewById(R.id.conversation_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.txt_title);
            if (t != null && title.equals(t.getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    static void tap(ConversationsActivity a, String title) {
        ListView list = (ListView) a.findViewById(R.id.conversation_list);
        View row = row(a, title);
        // The adapter position is taken from the view, so the click reaches the listener with the
        // same position a real tap on that row would give.
        int position = list.getPositionForView(row);
        // performItemClick runs the list's OnItemClickListener the way a user's tap does.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    static void longPress(ConversationsActivity a, String title) {
        ListView list = (ListView) a.findViewById(R.id.conversation_list);
        View row = row(a, title);
        int position = list.getPositionForView(row);
        // The long-click listener is called directly with an id of 0. This needs the screen to
        // have set such a listener before the call.
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, 0);
    }

    /**
     * Depth-first search in pre-order that returns the view itself if it matches, else the first
     * match among its descendants, else null.
     */
    static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private Intent startedActivity(ConversationsActivity a, final Class<?> type) throws Exception {
        // peekNextStartedActivity leaves the intent queued, so the condition can be checked again
        // and again until the matching activity has been started.
        waitFor(type.getSimpleName(), () -> {
            Intent i = shadowOf(a).peekNextStartedActivity();
            return i != null && type.getName().equals(i.getComponent().getClassName());
        });
        // getNextStartedActivity then removes the intent, so a later call in the same test sees
        // only activities started after this one.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void theListShowsConversationsWithBadgeAndThumbnailAndTheContacts() throws Exception {
        JsonObject bob = otherUser("Bob");
        JsonObject carol = otherUser("Carol");
        signUp("ann@example.com");
        UUID me = AppState.getUser().UID;
        UUID lunch = startConversation(bob, "Lunch", me);
        say(bob, lunch, "Noon?");
        // An empty topic gives this conversation no topic text, so the test looks for Carol's name
        // in the list instead.
        startConversation(carol, "", me);
        final ConversationsActivity a = conversationsScreen().get();

        // Three titled rows are named here, and the count of four requires exactly one more titled
        // row besides them.
        waitFor("both conversations and both contacts", () -> rows(a).containsAll(java.util.Arrays.asList("Lunch", "Carol", "Bob")) && rows(a).size() == 4);
        waitFor("the badge and the thumbnail", () -> {
            View lunchRow = row(a, "Lunch");
            ImageView thumb = (ImageView) lunchRow.findViewById(R.id.img_frame_1);
            // The badge shows only when the conversation has unread frames, and the thumbnail
            // becomes a BitmapDrawable once the frame image has loaded.
            return lunchRow.findViewById(R.id.splat_control).getVisibility() == View.VISIBLE
                    && thumb.getDrawable() instanceof BitmapDrawable;
        });
        // Bob sent a single frame, so the unread count on the badge is 1.
        assertEquals("1", ((TextView) row(a, "Lunch").findViewById(R.id.txt_splat)).getText().toString());
        ListView list = (ListView) a.findViewById(R.id.conversation_list);
        // These footer views sit inside the list, so they are looked up through the list and not
        // through txt_title rows.
        assertNotNull(list.findViewById(R.id.invite_friend_ll));
        assertNotNull(list.findViewById(R.id.contacts_help_ll));
        assertNotNull(list.findViewById(R.id.mystery_chat_ll));
    }

    @Test
    public void aHundredUnreadFramesShow99Plus() throws Exception {
        JsonObject bob = otherUser("Bob");
        signUp("ann@example.com");
        UUID talk = startConversation(bob, "Talk", AppState.getUser().UID);
        // A hundred frames exceed the badge's two-digit display, so the badge is expected to read
        // "99+" rather than "100".
        for (int i = 0; i < 100; i++) say(bob, talk, "line " + i);
        final ConversationsActivity a = conversationsScreen().get();
        waitFor("99+", () -> row(a, "Talk") != null
                && "99+".equals(((TextView) row(a, "Talk").findViewById(R.id.txt_splat)).getText().toString()));
    }

    @Test
    public void searchNarrowsTheListAndClearingShowsAllAgain() throws Exception {
        JsonObject bob = otherUser("Bob");
        signUp("ann@example.com");
        startConversation(bob, "Lunch", AppState.getUser().UID);
        startConversation(bob, "Movies", AppState.getUser().UID);
        final ConversationsActivity a = conversationsScreen().get();
        waitFor("the list", () -> rows(a).containsAll(java.util.Arrays.asList("Lunch", "Movies", "Bob")));

        // The SearchView is found by type anywhere in the window, because it is searched for from
        // the decor view and not through a fixed id.
        android.support.v7.widget.SearchView search = find(a.getWindow().getDecorView(), android.support.v7.widget.SearchView.class);
        // "Lun" matches only the Lunch topic, so the Movies row and Bob's contact row must both
        // drop out.
        search.setQuery("Lun", false);
        waitFor("only Lunch", () -> rows(a).equals(java.util.Collections.singletonList("Lunch")));
        search.setQuery("", false);
        // An empty query brings back both conversations and the single contact, which makes three
        // titled rows.
        waitFor("all again", () -> rows(a).size() == 3);
    }

    @Test
    public void aTapOnAConversationOpensIt() throws Exception {
        JsonObject bob = otherUser("Bob");
        signUp("ann@example.com");
        UUID lunch = startConversation(bob, "Lunch", AppState.getUser().UID);
        final ConversationsActivity a = conversationsScreen().get();
        waitFor("the conversation", () -> row(a, "Lunch") != null);
        tap(a, "Lunch");
        Intent open = startedActivity(a, ComicActivity.class);
        // The conversation is handed to ComicActivity by its id as a string extra.
        assertEquals(lunch.toString(), open.getStringExtra("conversationId"));
    }

    @Test
    public void aContactsNewConversationIsMadeOnTheServerAndOpens() throws Exception {
        JsonObject bob = otherUser("Bob");
        signUp("ann@example.com");
        startConversation(bob, "Lunch", AppState.getUser().UID);
        final ConversationsActivity a = conversationsScreen().get();
        waitFor("the contact", () -> row(a, "Bob") != null);
        tap(a, "Bob");
        waitFor("the contact's menu", ChatTestBase::menuShown);
        // Item 0 of the contact's menu starts a new conversation with that contact.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent open = startedActivity(a, ComicActivity.class);
        // Here the intent carries the whole conversation as JSON, so the new UID is read by
        // parsing it back into the Conversation model with Gson.
        UUID created = new com.google.gson.Gson().fromJson(open.getStringExtra("conversation"),
                com.galviren.comicchat.Model.ChatService.Conversation.class).UID;
        assertNotNull(AppState.getConversation(created));
        // Asking the server as Bob shows that the conversation was created on the server, not only
        // stored locally.
        assertTrue(post("/comicchat.svc/Conversation/List", "{" + keys(bob) + "}").toString().contains(created.toString()));
    }

    @Test
    public void mysteryChatPairsMeWithSomeoneWhoIsAvailable() throws Exception {
        JsonObject bob = otherUser("Bob");
        signUp("ann@example.com");
        final ConversationsActivity a = conversationsScreen().get();
        ListView list = (ListView) a.findViewById(R.id.conversation_list);

        list.findViewById(R.id.mystery_chat_ll).performClick();
        // Nothing is polled for here, so the test sleeps and then runs the queued main-thread work
        // before it checks that no screen was opened.
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Nobody has enabled mystery chat yet, so the first click must not open a conversation.
        assertNull(shadowOf(a).peekNextStartedActivity());

        // Bob turns on MysteryEnabled, which makes him available for pairing on the second click.
        post("/comicchat.svc/User/Prefs", "{" + keys(bob) + ",\"prefs\":{\"MysteryEnabled\":true}}");
        list.findViewById(R.id.mystery_chat_ll).performClick();
        Intent open = startedActivity(a, ComicActivity.class);
        // The opened conversation's JSON must contain Bob's userKey, which shows that he is the
        // one Ann was paired with.
        assertTrue(open.getStringExtra("conversation").contains(bob.get("userKey").getAsString()));
    }

    private JsonObject serverUser(JsonObject asker, UUID who) throws Exception {
        // The details come from the first entry of the server's Result array, as seen by the
        // asking user.
        return post("/comicchat.svc/User/Detail", "{" + keys(asker) + ",\"friendKey\":\"" + who + "\"}")
                .getAsJsonArray("Result").get(0).getAsJsonObject();
    }

    private static void done(TextView field, String text) {
        field.setText(text);
        // Sending IME_ACTION_DONE runs the field's editor-action listener, as pressing Done on the
        // keyboard would. Setting the text alone does not trigger a save.
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
    }

    // J17, J20

    @Test
    public void settingsChangesMyUsernameAndShowsTheVersion() throws Exception {
        JsonObject bob = otherUser("Bob");
        signUp("ann@example.com");
        final ConversationsActivity a = conversationsScreen().get();
        final TextView username = (TextView) a.findViewById(R.id.text_username);
        assertEquals("Version 1.0", ((TextView) a.findViewById(R.id.tv_version)).getText().toString());

        // An empty name is rejected with the invalid_email toast, and nothing is expected to be
        // sent.
        done(username, "");
        assertEquals(a.getString(R.string.invalid_email), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        done(username, "Annie");
        UUID me = AppState.getUser().UID;
        // The new name is read back as Bob, so the check goes through the server's user details.
        waitFor("the new name on the server", () -> "Annie".equals(serverUser(bob, me).get("Username").getAsString()));
        waitFor("the new name on the page", () -> "Annie".equals(username.getText().toString()));
    }

    // J18

    @Test
    public void theMysteryRowTogglesWhetherOthersCanPairWithMe() throws Exception {
        JsonObject bob = otherUser("Bob");
        signUp("ann@example.com");
        final ConversationsActivity a = conversationsScreen().get();
        android.widget.CheckBox box = (android.widget.CheckBox) a.findViewById(R.id.mystery_checkBox);
        assertFalse(box.isChecked());

        a.findViewById(R.id.ll_mystery).performClick();
        // A click anywhere on the row toggles the checkbox, not only a click on the box itself.
        assertTrue(box.isChecked());
        // With Ann available, Bob's mystery request is expected to find exactly one pairing.
        waitFor("a pairing with me", () -> post("/comicchat.svc/Conversation/Mystery", "{" + keys(bob) + "}")
                .getAsJsonArray("Response").size() == 1);

        // Clicking the box itself turns the option off again, after which Bob's request must
        // return no pairing.
        box.performClick();
        assertFalse(box.isChecked());
        waitFor("no pairing", () -> post("/comicchat.svc/Conversation/Mystery", "{" + keys(bob) + "}")
                .getAsJsonArray("Response").size() == 0);
    }

    // J19

    @Test
    public void theNotificationsRowOpensTheNotificationSettings() throws Exception {
        signUp("ann@example.com");
        final ConversationsActivity a = conversationsScreen().get();
        a.findViewById(R.id.ll_notifications).performClick();
        // No assertion follows, because startedActivity already fails the test by timing out if
        // SettingsActivity is never started.
        startedActivity(a, SettingsActivity.class);
    }

    // J8 from Settings

    @Test
    public void anAvatarChosenInSettingsGoesToTheServerAndShows() throws Exception {
        JsonObject bob = otherUser("Bob");
        signUp("ann@example.com");
        final ConversationsActivity a = conversationsScreen().get();
        // The screen can only show avatar 4 once its image bytes are stored, so the test waits for
        // them before picking.
        waitFor("avatar images", () -> AppState.getAvatar(4L) != null && AppState.getAvatar(4L).ImageData != null);
        a.findViewById(R.id.ll_avatar_container).performClick();
        // Picking index 3 is expected to store Avatar 4 on the server, as the next assertion
        // checks.
        pickAvatar(a, 3);

        UUID me = AppState.getUser().UID;
        waitFor("the avatar on the server", () -> serverUser(bob, me).get("Avatar").getAsLong() == 4);
        final ImageView icon = (ImageView) a.findViewById(R.id.avatar_icon);
        // Comparing the bytes the bitmap was decoded from with the stored ImageData shows that the
        // icon really is avatar 4's image.
        waitFor("the avatar on the page", () -> icon.getDrawable() instanceof BitmapDrawable && java.util.Arrays.equals(
                AppState.getAvatar(4L).ImageData, shadowOf(((BitmapDrawable) icon.getDrawable()).getBitmap()).getCreatedFromBytes()));
    }

    // J29 to J32, from the list

    private ConversationsActivity withLunch(JsonObject bob) throws Exception {
        // Signs Ann up, gives her a Lunch conversation with Bob and leaves its long-press menu
        // open. Callers then pick an item by index: 1 to leave, 2 to change the topic, 3 to change
        // the avatar.
        signUp("ann@example.com");
        startConversation(bob, "Lunch", AppState.getUser().UID);
        final ConversationsActivity a = conversationsScreen().get();
        waitFor("the conversation", () -> row(a, "Lunch") != null);
        longPress(a, "Lunch");
        waitFor("its menu", ChatTestBase::menuShown);
        return a;
    }

    @Test
    public void theMenuInvitesAContactIntoTheConversation() throws Exception {
        JsonObject bob = otherUser("Bob");
        JsonObject carol = otherUser("Carol");
        signUp("ann@example.com");
        // The Hello conversation makes Carol one of Ann's contacts, so she can be invited into
        // Lunch.
        startConversation(carol, "Hello", AppState.getUser().UID);
        final UUID lunch = startConversation(bob, "Lunch", AppState.getUser().UID);
        final ConversationsActivity a = conversationsScreen().get();
        waitFor("the conversation", () -> row(a, "Lunch") != null && row(a, "Carol") != null);
        longPress(a, "Lunch");
        waitFor("its menu", ChatTestBase::menuShown);
        // Item 0 of the conversation menu is the invite entry.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        inviteTheOnlyOtherContact(a, "Carol", carol, lunch);
    }

    @Test
    public void theMenuLeavesTheConversation() throws Exception {
        JsonObject bob = otherUser("Bob");
        final ConversationsActivity a = withLunch(bob);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor("the row gone", () -> row(a, "Lunch") == null);
        assertEquals(a.getString(R.string.conversation_removed), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Bob's first conversation has only Bob left as a participant, so the count minus one is 0
        // after Ann leaves.
        assertEquals(0, post("/comicchat.svc/Conversation/List", "{" + keys(bob) + "}").getAsJsonArray("Response")
                .get(0).getAsJsonObject().getAsJsonArray("Participants").size() - 1);
    }

    @Test
    public void theMenuChangesTheTopic() throws Exception {
        JsonObject bob = otherUser("Bob");
        final ConversationsActivity a = withLunch(bob);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // The topic page reuses the text_contact_email field for the topic, so the test waits for
        // that field and types into it.
        waitFor("the topic page", () -> a.findViewById(R.id.text_contact_email) != null);
        done((TextView) a.findViewById(R.id.text_contact_email), "Dinner");
        waitFor("the new topic in the list", () -> row(a, "Dinner") != null);
        assertTrue(post("/comicchat.svc/Conversation/List", "{" + keys(bob) + "}").toString().contains("\"Topic\":\"Dinner\""));
    }

    @Test
    public void theMenuChangesMyAvatarInTheConversation() throws Exception {
        JsonObject bob = otherUser("Bob");
        final ConversationsActivity a = withLunch(bob);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        // Picking index 4 is expected to store avatar 5 for Ann in this conversation's participant
        // entry on Bob's list.
        pickAvatar(a, 4);
        final UUID me = AppState.getUser().UID;
        waitFor("my avatar there, on the server", () -> post("/comicchat.svc/Conversation/List", "{" + keys(bob) + "}").toString()
                .contains("{\"avatar\":5,\"userKey\":\"" + me + "\""));
    }

    // J44

    @Test
    public void aResumeAfterTheWaitsFetchesWhatCameWhileIWasAway() throws Exception {
        JsonObject carol = otherUser("Carol");
        signUp("ann@example.com");
        ActivityController<ConversationsActivity> c = conversationsScreen();
        final ConversationsActivity a = c.get();
        // Pausing first and dropping Ann's hub connection means the new conversation cannot arrive
        // live over the hub.
        c.pause();
        server.dropHubConnections(AppState.getUser().UID);
        startConversation(carol, "Away", AppState.getUser().UID);
        // After the sleep and the idle, the row must still be missing, which shows that nothing
        // fetched it while the screen was paused.
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(row(a, "Away"));

        com.galviren.comicchat.State.AppController ac = com.galviren.comicchat.State.AppController.getInstance();
        // All three sync timestamps are set to more than an hour before now, so the sync that runs
        // on resume is expected to fetch everything again.
        ac.lastConversationSync = ac.lastContactSync = ac.lastAvatarSync = System.currentTimeMillis() - 3600001;
        c.resume();
        // Carol was not a contact before, so her row shows that contacts were synced as well as
        // conversations.
        waitFor("the conversation and its new contact", () -> row(a, "Away") != null && row(a, "Carol") != null);
    }

    // J38

    @Test
    public void feedbackSendsTextMetricsAndScreenshotAndGivesTheMenuBack() throws Exception {
        signUp("ann@example.com");
        final ConversationsActivity a = conversationsScreen().get();
        a.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.feedback));
        waitFor("the feedback form", () -> a.findViewById(R.id.feedback_send) != null);
        // The form opens with a screenshot already attached as a bitmap.
        assertTrue(((ImageView) a.findViewById(R.id.feedback_image)).getDrawable() instanceof BitmapDrawable);
        ((TextView) a.findViewById(R.id.feedback_text)).setText("Love the frames");
        a.findViewById(R.id.feedback_send).performClick();
        waitFor("the feedback on the server", () -> server.feedback.size() == 1);
        // The server stores the text followed by the app version.
        assertTrue(server.feedback.get(0).startsWith("Love the frames - version 1.0"));
        // Not ending with the zero-length image marker shows that the screenshot was actually
        // sent.
        assertFalse(server.feedback.get(0).endsWith("[image: 0 chars]"));
        waitFor("the form closed", () -> a.findViewById(R.id.feedback_send) == null);

        a.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.feedback));
        waitFor("the form again", () -> a.findViewById(R.id.feedback_send) != null);
        a.onBackPressed();
        waitFor("the form closed by Back", () -> a.findViewById(R.id.feedback_send) == null);
        a.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_settings));
        // The settings menu item moves the ViewPager to page 1.
        waitFor("the settings page", () -> ((android.support.v4.view.ViewPager) a.findViewById(R.id.pager)).getCurrentItem() == 1);
        // Back goes from the settings page to the list, and one more Back leaves the screen.
        a.onBackPressed();
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
