/*
 * Tests how the app handles pushes, hub events, notifications, uncaught exceptions and the in-app
 * event bus. The push helper broadcasts a receive intent with an optional type and payload, then
 * runs the main looper so that the receivers do their work. Most tests drop Ann's hub connection
 * or send her away from the app so that a push or a notification is the only path left. The state
 * reached is then read from AppState, AppController, the notification manager or the server.
 */
package com.galviren.comicchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.galviren.comicchat.Model.ChatService.FrameResponse;
import com.galviren.comicchat.PubSub.ChatCallback;
import com.galviren.comicchat.PubSub.ChatEvent;
import com.galviren.comicchat.PubSub.PubSubBus;
import com.galviren.comicchat.State.AppController;
import com.galviren.comicchat.State.AppState;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public class LiveTest extends ChatTestBase {

    /**
     * A null type or payload leaves that extra out, which lets tests send pushes that are missing
     * parts.
     */
    private static void push(String type, String payload) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        if (type != null) push.putExtra("PushMessageType", type);
        if (payload != null) push.putExtra("Payload", payload);
        RuntimeEnvironment.getApplication().sendBroadcast(push);
        // Idling the main looper runs the broadcast's receivers before the helper returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Ann signed up, went through to her list, then left the app: no screen of it is in front. */
    private void annAway() throws Exception {
        ActivityController<MainActivity> main = signUp("ann@example.com");
        ActivityController<ConversationsActivity> list = conversationsScreen();
        // Both activities are paused and stopped so that no screen of the app is in front, and the
        // assertion checks that the app sees it that way.
        main.pause().stop();
        list.pause().stop();
        assertFalse(AppController.getInstance().isAppForeGround());
    }

    // J41

    @Test
    public void pushesOfEachTypeDoTheirWork() throws Exception {
        JsonObject bob = otherUser("Bob");
        // This test signs in step by step instead of with signUp, because it needs the
        // verification to come from a push.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("sign-in page", shows(main.get(), R.id.ll_email));
        main.get().onEmailInteraction("ann@example.com");
        waitFor("the user", () -> AppState.getUser() != null && AppState.getUser().UID != null && server.verifyLink(AppState.getDevice().UID) != null);
        // Opening the verify link marks the device as verified on the server. The type "0" push
        // below is then expected to make the app learn this.
        new java.net.URL(server.verifyLink(AppState.getDevice().UID)).openConnection().getInputStream().close();
        push("0", null);
        waitFor("the device verified", AppState::IsVerified);

        UUID me = AppState.getUser().UID;
        // With the hub dropped, the pushes are the only way Ann hears about the new conversation.
        server.dropHubConnections(me);
        UUID lunch = startConversation(bob, "Lunch", me);
        push("1", "{\"ConversationId\":\"" + lunch + "\",\"Count\":3}");
        waitFor("the conversation fetched", () -> AppState.getConversation(lunch) != null);
        // The Count in the push payload becomes the app's message count.
        assertEquals(3, AppController.getInstance().messageCount);

        final AtomicReference<FrameResponse> invite = new AtomicReference<FrameResponse>();
        // The invite frame is only seen through this bus event, so the handler keeps whatever
        // FrameResponse the event carries.
        PubSubBus.RegisterEventHandler(ChatEvent.INVITE_FRAME_UPDATED, "test", new ChatCallback() {
            @Override
            public void run() {
                invite.set((FrameResponse) getData());
            }
        });
        post("/comicchat.svc/Invite/New", "{\"userKey\":\"" + me + "\",\"deviceKey\":\"" + AppState.getDevice().UID + "\",\"text\":\"Hi\",\"emote\":1}");
        push("2", null);
        waitFor("the invite frame fetched", () -> invite.get() != null && invite.get().getBitmap() != null);

        long id = post("/comicchat.svc/Message/Send", "{" + keys(bob) + ",\"message\":{\"UID\":\"" + UUID.randomUUID()
                + "\",\"Text\":\"Photo\",\"ConversationUID\":\"" + lunch + "\",\"Content\":{\"MediaName\":\"p\",\"MediaType\":1}}}").get("Id").getAsLong();
        push("1", "{\"ConversationId\":\"" + lunch + "\",\"Count\":1}");
        waitFor("the photo's frame", () -> AppState.getLastFrame(lunch) != null && AppState.getFrameAttachment(AppState.getLastFrame(lunch).FrameId) != null);
        final long photoFrame = AppState.getLastFrame(lunch).FrameId;
        // The frame's attachment exists but is not ready until the server has the data and a type
        // "3" push names the frame and the message.
        assertFalse(AppState.getFrameAttachment(photoFrame).IsReady);
        // Bob uploads a short Base64 payload for that message.
        post("/a/attach.svc/Attachment/Create", "{\"UserKey\":\"" + bob.get("userKey").getAsString() + "\",\"DeviceKey\":\""
                + bob.get("deviceKey").getAsString() + "\",\"ConversationId\":\"" + lunch + "\",\"MessageId\":" + id + ",\"Base64Data\":\"aGVsbG8=\"}");
        push("3", "{\"ConversationId\":\"" + lunch + "\",\"FrameId\":" + photoFrame + ",\"MessageId\":" + id + "}");
        waitFor("the attachment ready", () -> AppState.getFrameAttachment(photoFrame).IsReady);
    }

    @Test
    public void aPushWhileTheAppIsInFrontPingsTheHub() throws Exception {
        signUp("ann@example.com");
        waitFor("the hub", () -> server.hasHubConnection(AppState.getUser().UID));
        push("2", null);
        // With the app in front, the push is expected to ping the hub, and the test looks for
        // "Polo" among the SignalR log lines.
        waitFor("Polo", () -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SignalR")) {
                if ("Polo".equals(item.msg)) return true;
            }
            return false;
        });
    }

    @Test
    public void pushesThatAreNotForTheAppChangeNothing() throws Exception {
        signUp("ann@example.com");
        int count = AppController.getInstance().messageCount;
        UUID unknown = UUID.randomUUID();
        // The out-of-range, missing and non-numeric types and the non-JSON payload must all be
        // ignored, without crashing and without changing state.
        push("-1", "{\"ConversationId\":\"" + unknown + "\",\"Count\":5}");
        push("4", "{\"ConversationId\":\"" + unknown + "\",\"Count\":5}");
        push(null, "{\"ConversationId\":\"" + unknown + "\",\"Count\":5}");
        push("one", "{\"ConversationId\":\"" + unknown + "\",\"Count\":5}");
        push("1", "not json");
        // Nothing is polled for, so the test sleeps and idles to give any wrongly started work
        // time to finish before the checks.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, AppController.getInstance().messageCount);
        assertTrue(AppState.getAllConversationIds().isEmpty());
    }

    // J42

    @Test
    public void aFrameWhileAwayIsNotifiedAndItsNotificationOpensTheConversation() throws Exception {
        JsonObject bob = otherUser("Bob");
        annAway();
        UUID lunch = startConversation(bob, "Lunch", AppState.getUser().UID);
        waitFor("the conversation", () -> AppState.getConversation(lunch) != null);
        say(bob, lunch, "Are you there?");
        // The frame arrives while Ann is away, so it is expected to post exactly one notification
        // that carries the frame's text.
        waitFor("a notification", () -> shadowOf(notifications()).getAllNotifications().size() == 1);
        Notification n = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Are you there?", shadowOf(n).getContentText().toString());

        // The notification's PendingIntent is unwrapped to the saved intent it would start.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ComicActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(lunch.toString(), open.getStringExtra("conversationId"));
        assertTrue(open.hasExtra("notifyId"));
        Robolectric.buildActivity(ComicActivity.class, open).setup();
        // Opening the conversation with notifyId clears the notification.
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void theNotificationSettingTurnsThemOff() throws Exception {
        JsonObject bob = otherUser("Bob");
        annAway();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(AppController.PREF_NOTIFICATIONS, false).commit();
        UUID lunch = startConversation(bob, "Lunch", AppState.getUser().UID);
        say(bob, lunch, "Are you there?");
        // Waiting for the frame shows that it arrived, and the extra sleep and idle give a
        // notification time to be posted if it were going to be.
        waitFor("the frame", () -> AppState.getLastFrame(lunch) != null);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void aConversationNotStoredYetIsLoadedFirstThenShown() throws Exception {
        JsonObject bob = otherUser("Bob");
        annAway();
        // Dropping the hub keeps the conversation out of local storage, so the screen must load it
        // itself from the id in the intent.
        server.dropHubConnections(AppState.getUser().UID);
        UUID lunch = startConversation(bob, "Lunch", AppState.getUser().UID);
        say(bob, lunch, "Hello?");
        push("1", "{\"ConversationId\":\"" + lunch + "\",\"Count\":1}");
        ComicActivity a = Robolectric.buildActivity(ComicActivity.class,
                new Intent().putExtra("conversationId", lunch.toString()).putExtra("notifyId", 1)).setup().get();
        // The action bar's custom view shows the conversation's topic once it has been loaded.
        waitFor("the conversation shown", () -> a.getSupportActionBar().getCustomView() != null
                && "Lunch".equals(((TextView) a.getSupportActionBar().getCustomView()).getText().toString()));
    }

    // J43

    @Test
    public void aMessageFromTheOtherAppearsOnMyOpenScreenAndIsAcknowledged() throws Exception {
        JsonObject bob = otherUser("Bob");
        signUp("ann@example.com");
        UUID lunch = startConversation(bob, "Lunch", AppState.getUser().UID);
        conversationsScreen();
        waitFor("the conversation", () -> AppState.getConversation(lunch) != null);
        ComicActivity a = Robolectric.buildActivity(ComicActivity.class, new Intent().putExtra("conversationId", lunch.toString())).setup().get();
        long message = say(bob, lunch, "Live!");
        // The frame reaches the open screen live, and the list then holds exactly one item.
        waitFor("the frame on my screen", () -> ((android.widget.ListView) a.findViewById(R.id.frame_grid_list)).getCount() == 1);
        JsonObject mine = post("/comicchat.svc/Conversation/Read", "{\"userKey\":\"" + AppState.getUser().UID + "\",\"deviceKey\":\""
                + AppState.getDevice().UID + "\",\"conversationId\":\"" + lunch + "\"}").getAsJsonArray("Response").get(0).getAsJsonObject();
        // Read as Ann, the server counts the frame as old and none as new, which shows that the
        // app acknowledged it.
        assertEquals(0, mine.getAsJsonArray("NewFrames").size());
        assertEquals(1, mine.getAsJsonArray("OldFrames").size());
    }

    @Test
    public void aNewTopicAndANewConversationReachMyList() throws Exception {
        JsonObject bob = otherUser("Bob");
        signUp("ann@example.com");
        UUID lunch = startConversation(bob, "Lunch", AppState.getUser().UID);
        final ConversationsActivity a = conversationsScreen().get();
        waitFor("the conversation", () -> ConversationsTest.row(a, "Lunch") != null);
        // Bob changes the topic and then starts a conversation, each on the server, and both must
        // reach the open list over the hub.
        post("/comicchat.svc/Conversation/SetTopic", "{" + keys(bob) + ",\"conversationId\":\"" + lunch + "\",\"topic\":\"Dinner\"}");
        waitFor("the new topic", () -> ConversationsTest.row(a, "Dinner") != null);
        startConversation(bob, "Movies", AppState.getUser().UID);
        waitFor("the new conversation", () -> ConversationsTest.row(a, "Movies") != null);
    }

    @Test
    public void disconnectMakesTheAppConnectAgain() throws Exception {
        signUp("ann@example.com");
        final UUID me = AppState.getUser().UID;
        waitFor("the hub", () -> server.hasHubConnection(me));
        // The first connection id is kept, so a reconnect can be told apart from the old
        // connection that stays.
        final String first = server.hubConnectionIds(me).get(0);
        server.askToReconnect(me);
        waitFor("a new connection", () -> !server.hubConnectionIds(me).isEmpty() && !server.hubConnectionIds(me).contains(first));
    }

    // J47

    @Test
    public void anUncaughtExceptionIsLoggedAndHandedOnToTheHandlerThatWasThere() throws Exception {
        final AtomicReference<Throwable> handedOn = new AtomicReference<Throwable>();
        Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
        // The capturing handler is installed before MainActivity is set up, so the app's handler
        // finds it as the one that was already there and is expected to pass exceptions on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.set(e));
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    throw new IllegalStateException("worker failed");
                }
            });
            worker.start();
            worker.join();
        } finally {
            // The system handler is restored even when the test fails, so later tests are not
            // affected.
            Thread.setDefaultUncaughtExceptionHandler(system);
        }
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ComixChat - UNCAUGHT")) {
            // The logged message only has to start with the exception's text.
            logged |= item.msg.startsWith("worker failed");
        }
        assertTrue(logged);
        assertEquals("worker failed", handedOn.get().getMessage());
    }

    @Test
    public void handlersThatRemoveThemselvesLeaveTheOthersToRun() {
        final int[] runs = new int[1];
        for (final String source : new String[] {"first", "second", "third"}) {
            // Each handler deregisters itself while the event is being raised, so removing a
            // handler must not stop the rest of them from running.
            PubSubBus.RegisterEventHandler(ChatEvent.SHARE_FRAME, source, new ChatCallback() {
                @Override
                public void run() {
                    runs[0]++;
                    PubSubBus.DeregisterEventHandler(ChatEvent.SHARE_FRAME, source);
                }
            });
        }
        PubSubBus.RaiseEvent(ChatEvent.SHARE_FRAME, null);
        // All three handlers ran once each.
        assertEquals(3, runs[0]);
    }
}
