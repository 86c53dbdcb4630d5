/*
 * Keeps one SignalR hub connection to the chat server and handles what the server pushes over it.
 * init builds the connection, wires logging callbacks, creates the hub proxy and subscribes this
 * object so the server can call its public methods by name, then calls reConnect to start it.
 * reConnect starts a disconnected connection with user and device keys as headers and blocks up to
 * ten seconds. Incoming frames, invites, conversation changes and attachment notices go to the
 * AppController singleton, and a timed-out call stops the connection and rebuilds it through init.
 */
package com.galviren.comicchat.ServiceClients;

import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.galviren.comicchat.Model.ChatService.Conversation;
import com.galviren.comicchat.Model.ChatService.FrameResponse;
import com.galviren.comicchat.Model.Push.AndroidPushMessage;
import com.galviren.comicchat.State.AppController;
import com.galviren.comicchat.State.AppState;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import microsoft.aspnet.signalr.client.ConnectionState;
import microsoft.aspnet.signalr.client.ErrorCallback;
import microsoft.aspnet.signalr.client.Platform;
import microsoft.aspnet.signalr.client.SignalRFuture;
import microsoft.aspnet.signalr.client.StateChangedCallback;
import microsoft.aspnet.signalr.client.http.android.AndroidPlatformComponent;
import microsoft.aspnet.signalr.client.hubs.HubConnection;
import microsoft.aspnet.signalr.client.hubs.HubProxy;

public class SignalR {
    private final String TAG = "SignalR";
    private final String PATH = "/signalr/host";
    /**
     * Built once per instance from Config.getServerAddress, so the server setting is read when a
     * SignalR object is created, not on each connect.
     */
    private final String HOST_URI = Config.getServerAddress() + PATH;

    private HubConnection hubConnection;
    private HubProxy hubProxy;

    /**
     * Seconds to wait for the connection start in reConnect and for each frame acknowledgement in
     * NewFrame.
     */
    private final long DEFAULT_TIMEOUT = 10;

    /**
     * Future from the last hubConnection.start; reConnect reads it while connected to see whether
     * that start reported an error.
     */
    private SignalRFuture<Void> awaitConnection;

    void init() {
        Log.d(TAG, "Initializing...");

        Platform.loadPlatformComponent(new AndroidPlatformComponent());

        // Each init replaces the previous connection and proxy; the rebuild paths call stop first
        // so the old connection is shut down before being dropped.
        hubConnection = new HubConnection(HOST_URI, false);

        // These callbacks only log; none of them changes state or reconnects.
        hubConnection.reconnecting(new Runnable()
        {
            @Override
            public void run()
            {
                Log.d(TAG, "Reconnecting");
            }
        });

        hubConnection.closed(new Runnable()
        {
            @Override
            public void run()
            {
                Log.d(TAG, "Closed");
            }
        });

        hubConnection.connected(new Runnable()
        {
            @Override
            public void run()
            {
                Log.d(TAG, "Connected");
            }
        });

        hubConnection.connectionSlow(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Connection is SLOW!");
            }
        });

        hubConnection.reconnected(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Reconnected!");
            }
        });

        hubConnection.error(new ErrorCallback()
        {
            @Override
            public void onError(Throwable error)
            {
                Log.e(TAG, "ERROR");
                error.printStackTrace();
            }
        });

        hubConnection.stateChanged(new StateChangedCallback()
        {
            @Override
            public void stateChanged(ConnectionState oldState, ConnectionState newState)
            {
                Log.d(TAG, "State Changed - " + oldState.toString() + " - " + newState.toString());
            }
        });

        final String HUB_PROXY = "ComixChatClientHub";

        hubProxy = hubConnection.createHubProxy(HUB_PROXY);
        // Maps this class's public methods, such as NewFrame and ConversationCreate, to hub
        // methods of the same name, so renaming them changes what the server can call.
        hubProxy.subscribe(this);

        // hubConnection is set by now, so reConnect takes the state switch, and a new connection
        // is Disconnected and gets started.
        reConnect();
    }

    public void reConnect()
    {
        // With no connection yet, init builds one and itself calls back into reConnect, which then
        // starts it.
        if (hubConnection == null) {
            init();
        }
        else {
            Log.d(TAG, "Connection State - " + hubConnection.getState().toString());

            switch (hubConnection.getState())
            {
                case Connecting:
                case Connected:
                case Reconnecting:
                    // A failed earlier start is only logged here; the connection is left as it is.
                    if (awaitConnection.errorWasTriggered())
                    {
                        Log.e(TAG, "Error was triggered");
                    }
                    break;
                case Disconnected:
                    // Headers must be in place before start so the server receives the keys with
                    // the connection.
                    checkHeaders();
                    awaitConnection = hubConnection.start();
                    try {
                        // Blocks the calling thread up to DEFAULT_TIMEOUT seconds; each failure is
                        // logged and the method returns without retrying, and a timeout is also
                        // sent as an analytics event.
                        awaitConnection.get(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
                    } catch (InterruptedException ie) {
                        Log.d(TAG, "Interrupted Exception");
                        ie.printStackTrace();
                    } catch (ExecutionException ee) {
                        Log.d(TAG, "Excecution Exception");
                        ee.printStackTrace();
                    } catch (TimeoutException to) {
                        Log.d(TAG, "Timeout Exception");
                        to.printStackTrace();
                        FlurryAgent.logEvent("SignalR : SignalR Timeout Exception");
                    }
                    break;
            }
        }
    }

    /**
     * If either key is missing, both are written from AppState's current user and device, whose
     * UIDs must be set by then. Once both exist they are not rewritten, so a later user or device
     * change keeps the old values.
     */
    private void checkHeaders() {
        Map<String, String> headers = hubConnection.getHeaders();

        final String userKey = "userKey";
        final String deviceKey = "deviceKey";

        if (!headers.containsKey(userKey) || !headers.containsKey(deviceKey))
        {
            headers.put("userKey", AppState.getUser().UID.toString());
            headers.put("deviceKey", AppState.getDevice().UID.toString());
        }
    }

    /**
     * Exceptions from stopping are printed and swallowed, and hubConnection is kept, so a later
     * reConnect reuses the same object.
     */
    public void stop()
    {
        try
        {
            if (hubConnection != null) {
                hubConnection.stop();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Ping with a 5-second wait. A timeout stops the connection and builds a new one through init,
     * and other failures are only printed.
     */
    public void Marco()
    {
        if (hubProxy != null)
        {
            Log.d(TAG, "Marco!");

            try {
                final String MARCO = "Marco";
                final long SHORT_TIMEOUT = 5;
                String result = hubProxy.invoke(String.class, MARCO).get(SHORT_TIMEOUT, TimeUnit.SECONDS);

                // A null or empty reply is only logged; it does not trigger a reconnect, only a
                // timeout does.
                if (result != null && !result.isEmpty())
                {
                    Log.w(TAG, result);
                }
                else
                {
                    Log.w(TAG, "No polo!");
                }

            } catch (InterruptedException ie) {
                ie.printStackTrace();
            } catch (ExecutionException ee) {
                ee.printStackTrace();
            } catch (TimeoutException to) {
                to.printStackTrace();
                this.stop();
                this.init();
            }
        }
    }

    /**
     * Called by the server: drops the connection and builds a new one, which init starts at once.
     */
    public void Disconnect() {
        Log.d(TAG, "Disconnect command received");
        this.stop();
        this.init();
    }

    public void NewFrame(FrameResponse fr) {
        Log.d(TAG, "NewFrame received over SignalR");
        if (fr != null) {
            // The frame is handed to AppController before the acknowledgement is sent, so the
            // server is told only after processFrame has returned.
            AppController.getInstance().processFrame(fr);

            // acknowledge the frame
            try {
                final String ACK_FRAME = "AcknowledgeFrame";
                // Acknowledges with conversation, frame id and version. A timeout stops the
                // connection and builds a new one.
                hubProxy.invoke(ACK_FRAME, fr.ConversationId, fr.FrameId, fr.Version).get(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            } catch (ExecutionException ee) {
                ee.printStackTrace();
            } catch (TimeoutException to) {
                to.printStackTrace();
                this.stop();
                this.init();
            }
        }
    }

    public void NewInvite(FrameResponse fr) {
        Log.d(TAG, "NewInvite received over SignalR");

        if (fr != null) {
            // Invite frames are passed on without any acknowledgement, unlike NewFrame.
            AppController.getInstance().processInviteFrame(fr);
        }
    }

    public void ConversationUpdate(UUID conversationId)
    {
        Log.d(TAG, "ConversationUpdate received over SignalR");

        if (conversationId != null)
        {
            // Only the conversation id arrives; the update itself is left to
            // AppController.getConversationUpdate.
            AppController.getInstance().getConversationUpdate(conversationId);
        }
    }

    public void AttachmentReady(AndroidPushMessage apm) {
        Log.d(TAG, "NewInviteFrame received over SignalR");

        if (apm != null)
        {
            // Null payloads are ignored; otherwise the whole message goes to
            // AppController.processAttachmentReady.
            AppController.getInstance().processAttachmentReady(apm);
        }
    }

    public void ConversationCreate(Conversation conversation)
    {
        Log.d(TAG, "ConversationCreate received over SignalR");

        if (conversation != null)
        {
            // Null conversations are ignored; non-null ones go to processConversation with its
            // flag argument set to true.
            AppController.getInstance().processConversation(conversation, true);
        }
    }
}
