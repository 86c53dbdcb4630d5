package com.galviren.comicchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ConversationsTest extends ChatTestBase {

    /** The texts of the list's rows (titles and contact names), footer left out. */
    static List<String> rows(ConversationsActivity a) {
        ListView list = (ListView) a.findViewById(R.id.conversation_list);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.txt_title);
            if (t != null) titles.add(t.getText().toString());
        }
        return titles;
    }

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
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    static void longPress(ConversationsActivity a, String title) {
        ListView list = (ListView) a.findViewById(R.id.conversation_list);
        View row = row(a, title);
        int position = list.getPositionForView(row);
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, 0);
    }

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
        waitFor(type.getSimpleName(), () -> {
            Intent i = shadowOf(a).peekNextStartedActivity();
            return i != null && type.getName().equals(i.getComponent().getClassName());
        });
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
        startConversation(carol, "", me);
        final ConversationsActivity a = conversationsScreen().get();

        waitFor("both conversations and both contacts", () -> rows(a).containsAll(java.util.Arrays.asList("Lunch", "Carol", "Bob")) && rows(a).size() == 4);
        waitFor("the badge and the thumbnail", () -> {
            View lunchRow = row(a, "Lunch");
            ImageView thumb = (ImageView) lunchRow.findViewById(R.id.img_frame_1);
            return lunchRow.findViewById(R.id.splat_control).getVisibility() == View.VISIBLE
                    && thumb.getDrawable() instanceof BitmapDrawable;
        });
        assertEquals("1", ((TextView) row(a, "Lunch").findViewById(R.id.txt_splat)).getText().toString());
        ListView list = (ListView) a.findViewById(R.id.conversation_list);
        assertNotNull(list.findViewById(R.id.invite_friend_ll));
        assertNotNull(list.findViewById(R.id.contacts_help_ll));
        assertNotNull(list.findViewById(R.id.mystery_chat_ll));
    }

    @Test
    public void aHundredUnreadFramesShow99Plus() throws Exception {
        JsonObject bob = otherUser("Bob");
        signUp("ann@example.com");
        UUID talk = startConversation(bob, "Talk", AppState.getUser().UID);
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

        android.support.v7.widget.SearchView search = find(a.getWindow().getDecorView(), android.support.v7.widget.SearchView.class);
        search.setQuery("Lun", false);
        waitFor("only Lunch", () -> rows(a).equals(java.util.Collections.singletonList("Lunch")));
        search.setQuery("", false);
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
        waitFor("the contact's menu", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent open = startedActivity(a, ComicActivity.class);
        UUID created = new com.google.gson.Gson().fromJson(open.getStringExtra("conversation"),
                com.galviren.comicchat.Model.ChatService.Conversation.class).UID;
        assertNotNull(AppState.getConversation(created));
        assertTrue(post("/comicchat.svc/Conversation/List", "{" + keys(bob) + "}").toString().contains(created.toString()));
    }

    @Test
    public void mysteryChatPairsMeWithSomeoneWhoIsAvailable() throws Exception {
        JsonObject bob = otherUser("Bob");
        signUp("ann@example.com");
        final ConversationsActivity a = conversationsScreen().get();
        ListView list = (ListView) a.findViewById(R.id.conversation_list);

        list.findViewById(R.id.mystery_chat_ll).performClick();
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(a).peekNextStartedActivity());

        post("/comicchat.svc/User/Prefs", "{" + keys(bob) + ",\"prefs\":{\"MysteryEnabled\":true}}");
        list.findViewById(R.id.mystery_chat_ll).performClick();
        Intent open = startedActivity(a, ComicActivity.class);
        assertTrue(open.getStringExtra("conversation").contains(bob.get("userKey").getAsString()));
    }
}
