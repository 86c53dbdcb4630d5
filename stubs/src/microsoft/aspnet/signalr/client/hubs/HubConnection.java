/*
 * Stand-in for the SignalR Java client (no registry serves it): a small working replacement,
 * written from the calls in ServiceClients/SignalR.java. It speaks the stub chat server's own
 * protocol over HTTP (stubs/server): POST connect, then a long-polling GET poll that brings the
 * server's hub calls, POST invoke for calls to the server, POST disconnect.
 */
package microsoft.aspnet.signalr.client.hubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import microsoft.aspnet.signalr.client.ConnectionState;
import microsoft.aspnet.signalr.client.ErrorCallback;
import microsoft.aspnet.signalr.client.SignalRFuture;
import microsoft.aspnet.signalr.client.StateChangedCallback;

public class HubConnection {
    /** Failed polls in a row after which the connection counts as lost. */
    private static final int MAX_RECONNECT_ATTEMPTS = 5;
    private static final int POLL_READ_TIMEOUT_MS = 40000;

    private final String url;
    private final Map<String, String> headers = new ConcurrentHashMap<String, String>();
    private final Map<String, HubProxy> proxies = new ConcurrentHashMap<String, HubProxy>();
    private final Gson gson = new Gson();
    private volatile ConnectionState state = ConnectionState.Disconnected;
    private volatile String connectionId;

    private Runnable onReconnecting, onClosed, onConnected, onConnectionSlow, onReconnected;
    private ErrorCallback onError;
    private StateChangedCallback onStateChanged;

    public HubConnection(String url, boolean useDefaultUrl) {
        this.url = useDefaultUrl ? url + "/signalr" : url;
    }

    public void reconnecting(Runnable handler) { onReconnecting = handler; }

    public void closed(Runnable handler) { onClosed = handler; }

    public void connected(Runnable handler) { onConnected = handler; }

    public void connectionSlow(Runnable handler) { onConnectionSlow = handler; }

    public void reconnected(Runnable handler) { onReconnected = handler; }

    public void error(ErrorCallback handler) { onError = handler; }

    public void stateChanged(StateChangedCallback handler) { onStateChanged = handler; }

    public HubProxy createHubProxy(String hubName) {
        HubProxy proxy = new HubProxy(this, hubName);
        proxies.put(hubName, proxy);
        return proxy;
    }

    public ConnectionState getState() {
        return state;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Connects on a thread of its own, which then keeps polling for the server's calls until the
     * connection stops or is lost.
     */
    public SignalRFuture<Void> start() {
        final SignalRFuture<Void> future = new SignalRFuture<Void>();
        setState(ConnectionState.Connecting);
        Thread poller = new Thread(new Runnable() {
            @Override
            public void run() {
                String id;
                try {
                    // Connecting here is a single POST carrying the headers, with no negotiate
                    // request or transport choice, unlike the SignalR client, which negotiates
                    // before it opens a transport.
                    JsonObject answer = post("connect", new JsonObject()).getAsJsonObject();
                    id = answer.get("ConnectionId").getAsString();
                    connectionId = id;
                } catch (Exception e) {
                    fail(e);
                    setState(ConnectionState.Disconnected);
                    future.completeExceptionally(e);
                    return;
                }
                setState(ConnectionState.Connected);
                fire(onConnected);
                future.complete(null);
                poll(id);
            }
        }, "HubConnection poll");
        poller.setDaemon(true);
        poller.start();
        return future;
    }

    public void stop() {
        String id = connectionId;
        connectionId = null;
        if (state == ConnectionState.Disconnected) return;
        setState(ConnectionState.Disconnected);
        if (id != null) {
            try {
                send("POST", "disconnect", id, "{}", 5000);
            } catch (IOException e) {
                // the server may already be gone; the connection is closed either way
            }
        }
        fire(onClosed);
    }

    private void poll(String id) {
        int failures = 0;
        while (id.equals(connectionId)) {
            try {
                long started = System.currentTimeMillis();
                JsonArray calls = JsonParser.parseString(send("GET", "poll", id, null, POLL_READ_TIMEOUT_MS)).getAsJsonArray();
                if (failures > 0) {
                    failures = 0;
                    setState(ConnectionState.Connected);
                    fire(onReconnected);
                }
                // Here connectionSlow fires when one poll takes more than 20 seconds, half the
                // read timeout, whereas the SignalR client fires it when keep-alives are missed.
                if (System.currentTimeMillis() - started > POLL_READ_TIMEOUT_MS / 2) fire(onConnectionSlow);
                for (JsonElement call : calls) {
                    JsonObject c = call.getAsJsonObject();
                    HubProxy proxy = proxies.get(c.get("Hub").getAsString());
                    try {
                        if (proxy != null) proxy.dispatch(c.get("Method").getAsString(), c.getAsJsonArray("Args"));
                    } catch (Exception handlerError) {
                        fail(handlerError);
                    }
                }
            } catch (Exception e) {
                if (!id.equals(connectionId)) return;
                fail(e);
                if (++failures > MAX_RECONNECT_ATTEMPTS || e instanceof UnknownConnectionException) {
                    connectionId = null;
                    setState(ConnectionState.Disconnected);
                    fire(onClosed);
                    return;
                }
                setState(ConnectionState.Reconnecting);
                fire(onReconnecting);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    return;
                }
            }
        }
    }

    <E> SignalRFuture<E> invoke(final String hubName, final String method, final Object[] args, final Class<E> resultClass) {
        final SignalRFuture<E> future = new SignalRFuture<E>();
        final String id = connectionId;
        Thread call = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (id == null) throw new IllegalStateException("The connection is not started");
                    JsonObject body = new JsonObject();
                    body.addProperty("Hub", hubName);
                    body.addProperty("Method", method);
                    body.add("Args", gson.toJsonTree(args));
                    JsonObject answer = JsonParser.parseString(send("POST", "invoke", id, body.toString(), 15000)).getAsJsonObject();
                    if (answer.has("Error")) throw new IllegalStateException(answer.get("Error").getAsString());
                    JsonElement result = answer.get("Result");
                    future.complete(resultClass == Void.class || result == null ? null : gson.fromJson(result, resultClass));
                } catch (Exception e) {
                    fail(e);
                    future.completeExceptionally(e);
                }
            }
        }, "HubConnection invoke");
        call.setDaemon(true);
        call.start();
        return future;
    }

    private JsonElement post(String action, JsonObject body) throws IOException {
        return JsonParser.parseString(send("POST", action, null, body.toString(), 15000));
    }

    private String send(String method, String action, String id, String body, int readTimeout) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(url + "/" + action + (id == null ? "" : "?id=" + id)).openConnection();
        try {
            http.setRequestMethod(method);
            http.setConnectTimeout(10000);
            http.setReadTimeout(readTimeout);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                http.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/json");
                OutputStream out = http.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int code = http.getResponseCode();
            if (code == 404) throw new UnknownConnectionException();
            if (code != 200) throw new IOException("HTTP " + code + " from " + action);
            InputStream in = http.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            in.close();
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            http.disconnect();
        }
    }

    private void setState(ConnectionState newState) {
        ConnectionState old = state;
        state = newState;
        if (old != newState && onStateChanged != null) onStateChanged.stateChanged(old, newState);
    }

    private void fire(Runnable handler) {
        if (handler != null) handler.run();
    }

    private void fail(Throwable error) {
        if (onError != null) onError.onError(error);
    }

    /** The server does not know the connection (it was dropped there): reconnecting is pointless. */
    private static class UnknownConnectionException extends IOException {
        UnknownConnectionException() {
            super("Unknown connection");
        }
    }
}
