package com.galviren.comicchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.galviren.comicchat.Fragments.VerifyFragment;

import com.galviren.comicchat.PubSub.PubSubBus;
import com.galviren.comicchat.State.AppController;
import com.galviren.comicchat.State.AppState;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import comicchat.server.ChatServer;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Starts the stub chat server in this JVM and points the app at it; the app's static state is
 * cleared after each test so the next starts as a new install.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ChatTestBase {
    protected ChatServer server;

    @Before
    public void startServer() throws Exception {
        server = new ChatServer(0);
        System.setProperty("comicchat.server", server.getAddress());
    }

    /** The next test's application is created before its @Before, so the statics go here. */
    @After
    public void stopServer() throws Exception {
        // What this test's app still has under way must not reach the next test's app.
        AppController ac = AppController.getInstance();
        com.android.volley.RequestQueue queue = ReflectionHelpers.getField(ac, "requestQueue");
        if (queue != null) {
            queue.cancelAll(new com.android.volley.RequestQueue.RequestFilter() {
                @Override
                public boolean apply(com.android.volley.Request<?> request) {
                    return true;
                }
            });
            queue.stop();
        }
        com.galviren.comicchat.ServiceClients.SignalR hub = ReflectionHelpers.getField(ac, "signalR");
        if (hub != null) hub.stop();
        final java.util.concurrent.CountDownLatch drained = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        drained.await(10, java.util.concurrent.TimeUnit.SECONDS);
        server.stop();
        System.clearProperty("comicchat.server");
        setStatic(AppState.class, "ourInstance", null);
        setStatic(AppState.class, "_db", null);
        Field actions = PubSubBus.class.getDeclaredField("eventActions");
        actions.setAccessible(true);
        ((Map<?, ?>) actions.get(null)).clear();
        AppController.frameRequestSet.clear();
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper until the condition holds, failing after a time limit. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < end);
            // The main looper's clock goes on with real time, so the app's timers run too.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Calls the chat server directly, as another user's app would. */
    protected JsonObject post(String path, String json) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(server.getAddress() + path).openConnection();
        http.setDoOutput(true);
        OutputStream out = http.getOutputStream();
        out.write(json.getBytes(StandardCharsets.UTF_8));
        out.close();
        return JsonParser.parseReader(new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /**
     * Makes another user on the server with that name (a Facebook sign-up, so already verified);
     * answers {userKey, deviceKey, ...}.
     */
    protected JsonObject otherUser(String name) throws Exception {
        JsonObject user = post("/comicchat.svc/User/Create", "{\"device\":{\"UID\":\"" + UUID.randomUUID()
                + "\"},\"provider\":{\"ProviderId\":\"" + name + "\",\"Type\":1}}").getAsJsonObject("Response");
        post("/comicchat.svc/User/Username", "{" + keys(user) + ",\"username\":\"" + name + "\"}");
        return user;
    }

    static Callable<Boolean> shows(final Activity a, final int id) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View v = a.findViewById(id);
                return v != null && v.isShown();
            }
        };
    }

    /**
     * Whether the newest dialog is one of the app's menus. Play services count as missing here, so
     * each start of MainActivity also shows their recovery dialog, which lists nothing.
     */
    static boolean menuShown() {
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.getListView() != null;
    }

    static <T extends Fragment> T fragment(FragmentActivity a, Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) return type.cast(f);
        }
        return null;
    }

    /**
     * Signs up through the app's pages with a typed address, opens the printed verification link
     * and resumes: the app then shows the profile page.
     */
    protected ActivityController<MainActivity> signUp(final String email) throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        waitFor("sign-in page", shows(activity, R.id.ll_email));
        activity.findViewById(R.id.ll_email).performClick();
        waitFor("email page", shows(activity, R.id.ll_email_send));
        ((TextView) activity.findViewById(R.id.text_email)).setText(email);
        activity.findViewById(R.id.ll_email_send).performClick();
        waitFor("verify page with the address", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                VerifyFragment f = fragment(activity, VerifyFragment.class);
                return f != null && email.equals(((TextView) f.getView().findViewById(R.id.text_email)).getText().toString());
            }
        });

        HttpURLConnection link = (HttpURLConnection) new URL(server.verifyLink(AppState.getDevice().UID)).openConnection();
        assertEquals(200, link.getResponseCode());
        controller.pause().resume();
        waitFor("profile page", shows(activity, R.id.txt_username));
        return controller;
    }

    protected static String keys(JsonObject user) {
        return "\"userKey\":\"" + user.get("userKey").getAsString() + "\",\"deviceKey\":\"" + user.get("deviceKey").getAsString() + "\"";
    }

    /** Another user starts a conversation with the given users (a "/title" first message sets the topic). */
    protected UUID startConversation(JsonObject by, String topic, UUID... with) throws Exception {
        StringBuilder people = new StringBuilder();
        for (UUID u : with) people.append(people.length() == 0 ? "" : ",").append('"').append(u).append('"');
        return UUID.fromString(post("/comicchat.svc/Conversation/Create", "{" + keys(by) + ",\"participants\":[" + people
                + "],\"topic\":\"\",\"message\":{\"Text\":\"/title " + topic + "\"}}").get("ConversationId").getAsString());
    }

    /** Another user sends a message; answers the server's message id. */
    protected long say(JsonObject by, UUID conversation, String text) throws Exception {
        return post("/comicchat.svc/Message/Send", "{" + keys(by) + ",\"message\":{\"UID\":\"" + UUID.randomUUID()
                + "\",\"Text\":\"" + text + "\",\"Emote\":1,\"ConversationUID\":\"" + conversation + "\"}}").get("Id").getAsLong();
    }

    /** Completes onboarding and opens the conversations screen, as the launcher would next time. */
    protected ActivityController<ConversationsActivity> conversationsScreen() throws Exception {
        AppController.getInstance().setOnboardCompleted();
        final java.util.concurrent.atomic.AtomicBoolean loaded = new java.util.concurrent.atomic.AtomicBoolean();
        PubSubBus.RegisterEventHandler(com.galviren.comicchat.PubSub.ChatEvent.LOAD_STATE_COMPLETE, "test", new com.galviren.comicchat.PubSub.ChatCallback() {
            @Override
            public void run() {
                loaded.set(true);
            }
        });
        ActivityController<ConversationsActivity> c = Robolectric.buildActivity(ConversationsActivity.class).setup();
        waitFor("the first sync", loaded::get);
        PubSubBus.DeregisterEventHandler(com.galviren.comicchat.PubSub.ChatEvent.LOAD_STATE_COMPLETE, "test");
        return c;
    }

    /** Waits for the avatar picker to list the server's six avatars, then taps the one at index. */
    protected static void pickAvatar(final Activity a, int index) throws Exception {
        waitFor("the picker with the server's avatars", () -> {
            android.widget.ListView list = (android.widget.ListView) a.findViewById(R.id.avatar_list);
            return list != null && list.getChildCount() == 6;
        });
        android.widget.ListView list = (android.widget.ListView) a.findViewById(R.id.avatar_list);
        list.performItemClick(list.getChildAt(index), index, index);
    }

    /**
     * The contact picker of an invite lists only the one contact not in the conversation (and its
     * footer); a tap has the server add them, and they then get the conversation.
     */
    protected void inviteTheOnlyOtherContact(final Activity a, String name, final JsonObject who, final UUID conversation) throws Exception {
        waitFor("the contacts not in it", () -> {
            android.widget.ListView contacts = (android.widget.ListView) a.findViewById(R.id.list_view_contacts);
            return contacts != null && contacts.getAdapter().getCount() == 2;
        });
        android.widget.ListView contacts = (android.widget.ListView) a.findViewById(R.id.list_view_contacts);
        assertEquals(name, ((TextView) contacts.getChildAt(0).findViewById(R.id.txt_contact_name)).getText().toString());
        contacts.performItemClick(contacts.getChildAt(0), 0, 0);
        waitFor(name + " in the conversation", () -> post("/comicchat.svc/Conversation/List", "{" + keys(who) + "}").toString()
                .contains(conversation.toString()));
    }
}
