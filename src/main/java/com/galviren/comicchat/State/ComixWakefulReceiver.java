/*
 * Handles push broadcasts. It reads the PushMessageType extra as an integer, parses the Payload
 * JSON into an AndroidPushMessage and dispatches by type to AppController or PubSubBus. Any
 * exception is caught and printed. completeWakefulIntent runs in the finally block, so the wake
 * hold is released on every path, including the early returns.
 */
package com.galviren.comicchat.State;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.google.gson.Gson;
import com.galviren.comicchat.Model.Push.AndroidPushMessage;
import com.galviren.comicchat.PubSub.ChatEvent;
import com.galviren.comicchat.PubSub.PubSubBus;

public class ComixWakefulReceiver extends WakefulBroadcastReceiver {
    public ComixWakefulReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            if (!intent.hasExtra("PushMessageType")) return;
            // A non-numeric type throws here and lands in the catch below.
            int pushType = Integer.parseInt(intent.getStringExtra("PushMessageType"));

            // Type -1 is ignored; the finally block still completes the intent.
            if (pushType == -1) return;
            String payload = intent.getStringExtra("Payload");
            if (payload != null) {
                Log.d("PUSH_RECEIVED: ", payload);
            }

            // parse payload and call AppController with it.

            AndroidPushMessage apm = new Gson().fromJson(payload, AndroidPushMessage.class);
            AppController ac = AppController.getInstance();

            // Every push other than device verification first runs checkSignalR, but only while
            // the app is in the foreground.
            if (pushType != 0 && ac.isAppForeGround()) ac.checkSignalR();

            // Types outside 0 to 3 fall through and do nothing.
            switch (pushType) {
                case 0: // device verified push notification received.
                    ac.checkVerifyState();
                    break;
                case 1: // frame/message created push received
                    ac.getConversationUpdate(apm.ConversationId);
                    ac.messageCount = apm.Count;

                    break;
                case 2: // invite push notification received.
                    PubSubBus.RaiseEvent(ChatEvent.INVITE_FRAME_NOTIFICATION, null);
                    break;
                case 3:
                    ac.processAttachmentReady(apm);
                    break;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            completeWakefulIntent(intent);
        }

    }
}
