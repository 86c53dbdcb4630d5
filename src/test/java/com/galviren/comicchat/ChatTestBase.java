package com.galviren.comicchat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galviren.comicchat.PubSub.PubSubBus;
import com.galviren.comicchat.State.AppState;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import comicchat.server.ChatServer;

import java.lang.reflect.Field;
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
        server.stop();
        System.clearProperty("comicchat.server");
        setStatic(AppState.class, "ourInstance", null);
        setStatic(AppState.class, "_db", null);
        Field actions = PubSubBus.class.getDeclaredField("eventActions");
        actions.setAccessible(true);
        ((Map<?, ?>) actions.get(null)).clear();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Idles the main looper until the condition holds, failing after a time limit. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
