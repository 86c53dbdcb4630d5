/*
 * Part of the stand-in chat server (see ChatServer): the hub at /signalr/host, speaking the small
 * long-polling protocol of the SignalR stand-in in stubs/src (connect, poll, invoke, disconnect).
 */
package comicchat.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

class Hub implements HttpHandler {
    static final String HUB_NAME = "ComixChatClientHub";
    private static final long POLL_WAIT_SECONDS = 20;

    private static class Connection {
        UUID userKey;
        UUID deviceKey;
        final LinkedBlockingQueue<JsonObject> calls = new LinkedBlockingQueue<JsonObject>();
    }

    private static final JsonObject DROPPED = new JsonObject();
    private final ChatServer server;
    private final Map<String, Connection> connections = new ConcurrentHashMap<String, Connection>();

    Hub(ChatServer server) {
        this.server = server;
    }

    /** Queues a call of the client's method on every connection of the user. */
    void call(UUID userKey, String method, Object... args) {
        JsonObject call = new JsonObject();
        call.addProperty("Hub", HUB_NAME);
        call.addProperty("Method", method);
        JsonArray list = new JsonArray();
        for (Object arg : args) list.add(arg instanceof JsonElement ? (JsonElement) arg : new JsonPrimitive(String.valueOf(arg)));
        call.add("Args", list);
        for (Connection c : connections.values()) {
            if (c.userKey.equals(userKey)) c.calls.add(call);
        }
    }

    /** Forgets the user's connections; a poll waiting on one ends as for an unknown connection. */
    void drop(UUID userKey) {
        for (Map.Entry<String, Connection> e : connections.entrySet()) {
            if (e.getValue().userKey.equals(userKey)) {
                connections.remove(e.getKey());
                e.getValue().calls.add(DROPPED);
            }
        }
    }

    List<String> connectionIds(UUID userKey) {
        List<String> ids = new ArrayList<String>();
        for (Map.Entry<String, Connection> e : connections.entrySet()) {
            if (e.getValue().userKey.equals(userKey)) ids.add(e.getKey());
        }
        return ids;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String action = exchange.getRequestURI().getPath().substring("/signalr/host/".length());
        String query = exchange.getRequestURI().getQuery();
        String id = query != null && query.startsWith("id=") ? query.substring(3) : null;
        try {
            if (action.equals("connect")) {
                Connection c = new Connection();
                c.userKey = UUID.fromString(exchange.getRequestHeaders().getFirst("userKey"));
                c.deviceKey = UUID.fromString(exchange.getRequestHeaders().getFirst("deviceKey"));
                if (!server.knows(c.userKey, c.deviceKey)) {
                    ChatServer.respond(exchange, 403, "text/plain", "Unknown user or device".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String connectionId = UUID.randomUUID().toString();
                connections.put(connectionId, c);
                JsonObject answer = new JsonObject();
                answer.addProperty("ConnectionId", connectionId);
                json(exchange, answer);
                return;
            }
            Connection c = id == null ? null : connections.get(id);
            if (c == null) {
                ChatServer.respond(exchange, 404, "text/plain", "Unknown connection".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (action.equals("poll")) {
                JsonArray calls = new JsonArray();
                JsonObject first = c.calls.poll(POLL_WAIT_SECONDS, TimeUnit.SECONDS);
                if (first == DROPPED) {
                    ChatServer.respond(exchange, 404, "text/plain", "Unknown connection".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                if (first != null) {
                    calls.add(first);
                    List<JsonObject> rest = new ArrayList<JsonObject>();
                    c.calls.drainTo(rest);
                    for (JsonObject call : rest) calls.add(call);
                }
                json(exchange, calls);
            } else if (action.equals("invoke")) {
                JsonObject body = JsonParser.parseString(ChatServer.readBody(exchange)).getAsJsonObject();
                String method = body.get("Method").getAsString();
                JsonArray args = body.getAsJsonArray("Args");
                JsonObject answer = new JsonObject();
                if (method.equals("Marco")) {
                    answer.addProperty("Result", "Polo");
                } else if (method.equals("AcknowledgeFrame")) {
                    server.acknowledge(c.deviceKey, args.get(1).getAsLong());
                } else {
                    answer.addProperty("Error", "Unknown hub method " + method);
                }
                json(exchange, answer);
            } else if (action.equals("disconnect")) {
                connections.remove(id);
                json(exchange, new JsonObject());
            } else {
                ChatServer.respond(exchange, 404, "text/plain", "Unknown action".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            ChatServer.respond(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void json(HttpExchange exchange, JsonElement body) throws IOException {
        ChatServer.respond(exchange, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }
}
