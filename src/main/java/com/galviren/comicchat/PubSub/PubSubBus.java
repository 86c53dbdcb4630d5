/*
 * Process-wide publish/subscribe registry: a static map from each ChatEvent to its handlers, keyed
 * by a source string. Register and deregister edit that map, and RaiseEvent hands the event value
 * to each registered handler and runs it at once on the raising thread.
 */
package com.galviren.comicchat.PubSub;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class PubSubBus
{
    /**
     * An event's entry is dropped when DeregisterEventHandler removes its last handler, so
     * containsKey in RaiseEvent means handlers were registered.
     */
    private static final HashMap<ChatEvent, HashMap<String, ChatCallback>> eventActions = new HashMap<ChatEvent, HashMap<String,ChatCallback>>();

    public static Boolean RegisterEventHandler(ChatEvent eventName, String source, ChatCallback task)
    {
        try
        {
            HashMap<String, ChatCallback> actions;

            if (eventActions.containsKey(eventName)) {
                actions = eventActions.get(eventName);

            }
            else {
                actions = new HashMap<String, ChatCallback>();
            }

            // Registering again under the same source replaces the earlier handler, so each source
            // holds at most one handler per event.
            if (actions.containsKey(source)) {
                actions.remove(source);
            }

            actions.put(source, task);

            // Needed to store a new event's map; for an existing event it just puts the same map
            // back.
            eventActions.put(eventName, actions);

            return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return false;

    }

    /**
     * Returns true even when nothing was registered under that event or source; false only if an
     * exception was caught.
     */
    public static Boolean DeregisterEventHandler(ChatEvent eventName, String source)
    {
        try
        {
            if (eventActions.containsKey(eventName)) {
                HashMap<String, ChatCallback> actions = eventActions.get(eventName);

                if (actions.containsKey(source)) {
                    actions.remove(source);
                    if (actions.isEmpty()) {
                        eventActions.remove(eventName);
                    }
                    else {
                        eventActions.put(eventName, actions);
                    }
                }
            }

            return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Removes every source's handler for the event at once and reports true whether or not any
     * existed.
     */
    public static Boolean ClearAllEventActions(ChatEvent eventName) {
        Boolean result = false;

        try
        {
            if (eventActions.containsKey(eventName))
            {
                eventActions.remove(eventName);
            }

            result = true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Handlers run in HashMap order, not registration order, each after setData overwrites its
     * stored value; an exception in one is printed and the rest still run. Events with no handlers
     * do nothing and are not logged.
     */
    public static void RaiseEvent(ChatEvent eventName, Object eventValue)
    {
        if (eventActions.containsKey(eventName))
        {
            Log.i("RaiseEvent: ", eventName.toString());

            HashMap<String, ChatCallback> actions = eventActions.get(eventName);

            // A copy, so a handler may register or deregister handlers for this event while it runs.
            for (ChatCallback action : new ArrayList<ChatCallback>(actions.values()))
            {
                try
                {
                    //noinspection unchecked
                    action.setData(eventValue);
                    action.run();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
    }
}
