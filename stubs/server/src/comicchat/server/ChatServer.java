/*
 * Stand-in for the comic chat server, which can't be had here: a small working replacement that
 * keeps its state in memory and answers every path ServiceClients/ChatClient.java calls (under
 * /comicchat.svc, /a/attach.svc and /share/share.svc), the avatar icons, the verification links it
 * prints, and the hub at /signalr/host that the SignalR stand-in in stubs/src connects to.
 * Frames are drawn by a plain renderer (Renderer). It can't send mail or pushes: it prints the
 * verification links and logs the pushes.
 *
 * Start: ChatServer <port> (0 = a free one); it prints its address.
 */
package comicchat.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

public class ChatServer {
    static final String[] AVATAR_NAMES = {"Bruce", "Shelley", "Morris", "Poke", "Redy", "Kit"};
    static final int PROVIDER_FACEBOOK = 1;

    static class User {
        UUID key;
        String email;
        String username;
        long defaultAvatar = 1;
        boolean mysteryEnabled;
        final Map<Integer, String> providers = new HashMap<Integer, String>();
        JsonObject inviteFrame;
    }

    static class Device {
        UUID key;
        UUID userKey;
        boolean verified;
        String verifyToken;
        String endpoint = "";
        double appVersion;
        final Set<Long> delivered = new java.util.HashSet<Long>();
    }

    static class Conversation {
        UUID id;
        String topic = "";
        long lastUpdated = System.currentTimeMillis();
        final Set<UUID> participants = new LinkedHashSet<UUID>();
        final Map<UUID, Long> avatars = new HashMap<UUID, Long>();
        final List<Long> frames = new ArrayList<Long>();
    }

    static class Message {
        long id;
        UUID uid;
        UUID userKey;
        UUID conversationId;
        String text;
        int emote;
        int type;
        long frameId;
        long frameAvatarId;
        int mediaType;
        String mediaName;
        byte[] attachment;
    }

    static class Frame {
        long id;
        UUID conversationId;
        int version = 1;
        Message message;
        long avatar;
        byte[] image;
    }

    private final Map<UUID, User> users = new LinkedHashMap<UUID, User>();
    private final Map<UUID, Device> devices = new HashMap<UUID, Device>();
    private final Map<String, Device> verifyLinks = new HashMap<String, Device>();
    private final Map<UUID, Conversation> conversations = new LinkedHashMap<UUID, Conversation>();
    private final Map<Long, Frame> frames = new HashMap<Long, Frame>();
    private final Map<Long, Message> messages = new HashMap<Long, Message>();
    private final Map<UUID, Long> messagesByUid = new HashMap<UUID, Long>();
    /** The feedback users sent: text, then the screenshot's size. */
    public final List<String> feedback = Collections.synchronizedList(new ArrayList<String>());
    private long nextMessageId = 1000;
    private long nextFrameId = 1;
    private long nextFrameAvatarId = 1;

    private final Gson gson = new Gson();
    private final Random random = new Random();
    private final HttpServer http;
    private final Hub hub;
    private final String address;

    public ChatServer(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        address = "http://127.0.0.1:" + http.getAddress().getPort();
        hub = new Hub(this);
        http.createContext("/comicchat.svc/", new Handler());
        http.createContext("/a/attach.svc/", new Handler());
        http.createContext("/share/share.svc/", new Handler());
        http.createContext("/avatars/", new Handler());
        http.createContext("/verify/", new Handler());
        http.createContext("/signalr/host/", hub);
        http.start();
    }

    public String getAddress() {
        return address;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        ChatServer server = new ChatServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Chat server listening at " + server.getAddress());
    }

    // region HTTP plumbing

    private class Handler implements com.sun.net.httpserver.HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String path = exchange.getRequestURI().getPath();
            try {
                if (path.startsWith("/avatars/")) {
                    long id = Long.parseLong(path.substring("/avatars/".length()).replace(".png", ""));
                    respond(exchange, 200, "image/png", Renderer.avatarIcon(id));
                } else if (path.startsWith("/verify/")) {
                    boolean ok = verify(path.substring("/verify/".length()));
                    respond(exchange, ok ? 200 : 404, "text/plain; charset=utf-8",
                            (ok ? "This phone is verified." : "Unknown link.").getBytes(StandardCharsets.UTF_8));
                } else {
                    JsonObject body = JsonParser.parseString(readBody(exchange)).getAsJsonObject();
                    JsonObject answer;
                    synchronized (ChatServer.this) {
                        answer = route(path, body);
                    }
                    if (answer == null) {
                        respond(exchange, 400, "application/json; charset=utf-8", "{}".getBytes(StandardCharsets.UTF_8));
                    } else {
                        respond(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                respond(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        String body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        return body.isEmpty() ? "{}" : body;
    }

    static void respond(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("Code", code);
        error.addProperty("Message", message);
        JsonObject answer = new JsonObject();
        answer.add("Error", error);
        return answer;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static UUID uuid(JsonObject o, String key) {
        String s = str(o, key);
        return s == null ? null : UUID.fromString(s);
    }

    // endregion

    // region Routing

    /** Answers one chat, attachment or share call; null means a malformed request. */
    JsonObject route(String path, JsonObject b) {
        if (path.endsWith("/User/Create")) return createUser(b);
        if (path.endsWith("/Avatars/Read")) return avatars();
        if (path.startsWith("/a/attach.svc/")) {
            User user = caller(uuid(b, "UserKey"), uuid(b, "DeviceKey"));
            if (user == null) return error(401, "Unknown user or device");
            if (path.endsWith("/Attachment/Create")) return createAttachment(user, b);
            if (path.endsWith("/Attachment/Read")) return readAttachment(user, b);
            return null;
        }
        UUID userKey = uuid(b, "userKey");
        UUID deviceKey = uuid(b, "deviceKey");
        if (deviceKey == null && b.has("device")) deviceKey = uuid(b.getAsJsonObject("device"), "UID");
        User user = caller(userKey, deviceKey);
        if (user == null) return error(401, "Unknown user or device");
        Device device = devices.get(deviceKey);

        if (path.endsWith("/Device/Status")) {
            return device.verified ? new JsonObject() : error(403, "The device is not verified yet");
        }
        if (path.endsWith("/Provider/Create")) {
            JsonObject provider = b.getAsJsonObject("provider");
            user.providers.put(provider.get("Type").getAsInt(), str(provider, "ProviderId"));
            return new JsonObject();
        }
        if (path.endsWith("/User/Search")) return search(user, b);
        if (path.endsWith("/User/Detail")) {
            User friend = users.get(uuid(b, "friendKey"));
            JsonArray result = new JsonArray();
            if (friend != null) result.add(contact(friend));
            return result("Result", result);
        }
        if (path.endsWith("/User/Username")) {
            user.username = str(b, "username");
            return new JsonObject();
        }
        if (path.endsWith("/User/Avatar")) {
            user.defaultAvatar = b.get("avatar").getAsLong();
            return new JsonObject();
        }
        if (path.endsWith("/User/Prefs")) {
            user.mysteryEnabled = b.getAsJsonObject("prefs").get("MysteryEnabled").getAsBoolean();
            return new JsonObject();
        }
        if (path.endsWith("/Device/Update")) {
            JsonObject d = b.getAsJsonObject("device");
            device.endpoint = str(d, "Endpoint") == null ? "" : str(d, "Endpoint");
            device.appVersion = d.has("AppVersion") ? d.get("AppVersion").getAsDouble() : 0;
            JsonObject answer = new JsonObject();
            if (path.contains("/v2/")) answer.add("Licenses", new JsonArray());
            return answer;
        }
        if (path.endsWith("/Config/Avatars")) return avatars();
        if (path.endsWith("/Conversation/Create")) return createConversation(user, device, b);
        if (path.endsWith("/Conversation/Mystery")) return mystery(user, device);
        if (path.endsWith("/Conversation/List")) {
            JsonArray list = new JsonArray();
            for (Conversation c : conversations.values()) {
                if (c.participants.contains(user.key)) list.add(conversationJson(c, user, device));
            }
            return result("Response", list);
        }
        if (path.endsWith("/Invite/New")) return newInvite(user, b);
        if (path.endsWith("/Invite/Get")) {
            return user.inviteFrame != null ? user.inviteFrame : error(404, "No invite frame yet");
        }
        if (path.endsWith("/Invite/Url")) {
            JsonObject answer = new JsonObject();
            answer.addProperty("Url", "cxc://invite?fk=" + user.key);
            return answer;
        }
        if (path.endsWith("/Feedback")) {
            feedback.add(str(b, "text") + " [image: " + (str(b, "base64imagedata") == null ? 0 : str(b, "base64imagedata").length()) + " chars]");
            return new JsonObject();
        }
        if (path.endsWith("/Message/Send")) return sendMessage(user, b.getAsJsonObject("message"));

        // The rest act on one conversation of the caller's.
        Conversation c = conversations.get(uuid(b, "conversationId"));
        if (c == null || !c.participants.contains(user.key)) return error(404, "Unknown conversation");
        if (path.endsWith("/Conversation/Read")) {
            JsonArray list = new JsonArray();
            list.add(conversationJson(c, user, device));
            return result("Response", list);
        }
        if (path.endsWith("/Conversation/Frame")) {
            Frame f = frames.get(b.get("frameId").getAsLong());
            if (f == null || !f.conversationId.equals(c.id)) return error(404, "Unknown frame");
            device.delivered.add(f.id);
            return frameJson(f, user);
        }
        if (path.endsWith("/Conversation/SetTopic")) {
            c.topic = str(b, "topic") == null ? "" : str(b, "topic");
            c.lastUpdated = System.currentTimeMillis();
            notifyOthers(c, user.key);
            JsonArray list = new JsonArray();
            list.add(conversationJson(c, user, device));
            return result("Response", list);
        }
        if (path.endsWith("/Conversation/Avatar")) {
            c.avatars.put(user.key, b.get("avatar").getAsLong());
            return new JsonObject();
        }
        if (path.endsWith("/Conversation/RemoveParticipant")) {
            c.participants.remove(user.key);
            notifyOthers(c, user.key);
            return new JsonObject();
        }
        if (path.endsWith("/Conversation/AddParticipant")) {
            User friend = users.get(uuid(b, "friend"));
            if (friend == null) return error(404, "Unknown user");
            if (c.participants.add(friend.key)) {
                hub.call(friend.key, "ConversationCreate", conversationJson(c, friend, null));
                notifyOthers(c, friend.key);
            }
            return new JsonObject();
        }
        if (path.endsWith("/Conversation/Frames")) return share(c, user, b);
        return null;
    }

    private static JsonObject result(String name, JsonElement value) {
        JsonObject answer = new JsonObject();
        answer.add(name, value);
        return answer;
    }

    private User caller(UUID userKey, UUID deviceKey) {
        Device device = deviceKey == null ? null : devices.get(deviceKey);
        if (device == null || userKey == null || !userKey.equals(device.userKey)) return null;
        return users.get(userKey);
    }

    // endregion

    // region Users, devices and verification

    private JsonObject createUser(JsonObject b) {
        String email = str(b, "emailAddress");
        JsonObject provider = b.has("provider") ? b.getAsJsonObject("provider") : null;
        User user = null;
        for (User u : users.values()) {
            if (email != null && email.equalsIgnoreCase(u.email)) user = u;
            if (provider != null && str(provider, "ProviderId") != null
                    && str(provider, "ProviderId").equals(u.providers.get(provider.get("Type").getAsInt()))) user = u;
        }
        if (user == null) {
            if (email == null && provider == null) return error(400, "An email address or a provider is needed");
            user = new User();
            user.key = UUID.randomUUID();
            user.email = email;
            user.username = email;
            user.defaultAvatar = 1 + random.nextInt(AVATAR_NAMES.length);
            users.put(user.key, user);
        }
        if (provider != null) user.providers.put(provider.get("Type").getAsInt(), str(provider, "ProviderId"));

        JsonObject d = b.getAsJsonObject("device");
        UUID deviceKey = d != null && str(d, "UID") != null ? UUID.fromString(str(d, "UID")) : UUID.randomUUID();
        Device device = devices.get(deviceKey);
        if (device == null || !user.key.equals(device.userKey)) {
            device = new Device();
            device.key = deviceKey;
            device.userKey = user.key;
            devices.put(deviceKey, device);
        }
        if (d != null) device.endpoint = str(d, "Endpoint") == null ? "" : str(d, "Endpoint");
        // A provider vouches for the user; an email address needs the link opened first.
        if (provider != null) device.verified = true;
        if (!device.verified) {
            if (device.verifyToken != null) verifyLinks.remove(device.verifyToken);
            device.verifyToken = UUID.randomUUID().toString().replace("-", "");
            verifyLinks.put(device.verifyToken, device);
            System.out.println("Verification link for " + user.email + ": " + verifyLink(device));
        }

        JsonObject prefs = new JsonObject();
        prefs.addProperty("IsPrivate", false);
        prefs.addProperty("MysteryEnabled", user.mysteryEnabled);
        JsonObject nu = new JsonObject();
        nu.addProperty("deviceKey", device.key.toString());
        nu.addProperty("userKey", user.key.toString());
        nu.add("preferences", prefs);
        nu.addProperty("username", user.username);
        nu.addProperty("defaultAvatar", user.defaultAvatar);
        nu.addProperty("isVerified", device.verified);
        return result("Response", nu);
    }

    /** Whether a hub connection of the user is open. */
    public boolean hasHubConnection(UUID userKey) {
        return !hub.connectionIds(userKey).isEmpty();
    }

    /** The ids of the user's open hub connections. */
    public List<String> hubConnectionIds(UUID userKey) {
        return hub.connectionIds(userKey);
    }

    /** Asks the user's apps to connect to the hub again. */
    public void askToReconnect(UUID userKey) {
        hub.call(userKey, "Disconnect");
    }

    /** Drops the user's hub connections, as a restart of the server would. */
    public void dropHubConnections(UUID userKey) {
        hub.drop(userKey);
    }

    /** The link printed for a device that waits for verification, or null. */
    public synchronized String verifyLink(UUID deviceKey) {
        Device device = devices.get(deviceKey);
        return device == null || device.verifyToken == null ? null : verifyLink(device);
    }

    /** The app version the device last reported. */
    public synchronized double appVersion(UUID deviceKey) {
        return devices.get(deviceKey).appVersion;
    }

    private String verifyLink(Device device) {
        return address + "/verify/" + device.verifyToken;
    }

    private synchronized boolean verify(String token) {
        Device device = verifyLinks.remove(token);
        if (device == null) return false;
        device.verified = true;
        device.verifyToken = null;
        push(device, 0, null);
        return true;
    }

    private void push(Device device, int type, JsonObject payload) {
        System.out.println("Push (not sent, GCM can't be reached) to device " + device.key
                + " endpoint '" + device.endpoint + "': type " + type + (payload == null ? "" : " " + payload));
    }

    private JsonObject avatars() {
        JsonArray list = new JsonArray();
        for (int i = 1; i <= AVATAR_NAMES.length; i++) {
            JsonObject a = new JsonObject();
            a.addProperty("Id", i);
            a.addProperty("Version", 1);
            a.addProperty("Name", AVATAR_NAMES[i - 1]);
            a.addProperty("IconUri", address + "/avatars/" + i + ".png");
            a.addProperty("IsLocked", false);
            a.addProperty("Price", 0);
            list.add(a);
        }
        return result("Response", list);
    }

    // endregion

    // region Contacts

    private JsonObject contact(User u) {
        JsonObject c = new JsonObject();
        c.addProperty("FriendKey", u.key.toString());
        c.addProperty("Username", u.username);
        c.addProperty("Avatar", u.defaultAvatar);
        return c;
    }

    /**
     * The registered users among the contacts the app sends (Facebook ids, or email addresses),
     * plus, when asked, everyone who shares a conversation with the caller.
     */
    private JsonObject search(User user, JsonObject b) {
        Set<User> found = new LinkedHashSet<User>();
        JsonArray friends = b.has("friends") ? b.getAsJsonArray("friends") : new JsonArray();
        for (JsonElement e : friends) {
            JsonObject f = e.getAsJsonObject();
            int type = f.has("ProviderType") ? f.get("ProviderType").getAsInt() : 0;
            String id = str(f, "Id") != null ? str(f, "Id") : str(f, "ContactId");
            if (id == null) continue;
            for (User u : users.values()) {
                if (type == PROVIDER_FACEBOOK ? id.equals(u.providers.get(PROVIDER_FACEBOOK)) : id.equalsIgnoreCase(u.email)) {
                    found.add(u);
                }
            }
        }
        if (b.has("includeConversationContacts") && b.get("includeConversationContacts").getAsBoolean()) {
            for (Conversation c : conversations.values()) {
                if (c.participants.contains(user.key)) {
                    for (UUID p : c.participants) found.add(users.get(p));
                }
            }
        }
        found.remove(user);
        JsonArray result = new JsonArray();
        for (User u : found) result.add(contact(u));
        return result("Result", result);
    }

    // endregion

    // region Conversations and frames

    private JsonObject conversationJson(Conversation c, User viewer, Device device) {
        JsonObject o = new JsonObject();
        o.addProperty("UID", c.id.toString());
        o.addProperty("Topic", c.topic);
        o.addProperty("LastUpdated", c.lastUpdated);
        o.addProperty("TotalFrames", c.frames.size());
        o.addProperty("Avatar", avatarIn(c, viewer));
        o.addProperty("LastFrame", c.frames.isEmpty() ? 0 : c.frames.get(c.frames.size() - 1));
        JsonArray participants = new JsonArray();
        for (UUID key : c.participants) {
            User u = users.get(key);
            JsonObject p = new JsonObject();
            p.addProperty("avatar", avatarIn(c, u));
            p.addProperty("userKey", u.key.toString());
            p.addProperty("conversationId", c.id.toString());
            p.addProperty("username", u.username);
            participants.add(p);
        }
        o.add("Participants", participants);
        // Frames this device has not had yet come whole; the others by id.
        JsonArray newFrames = new JsonArray();
        JsonArray oldFrames = new JsonArray();
        for (Long id : c.frames) {
            if (device != null && !device.delivered.contains(id)) {
                newFrames.add(frameJson(frames.get(id), viewer));
                device.delivered.add(id);
            } else {
                oldFrames.add(id);
            }
        }
        o.add("NewFrames", newFrames);
        o.add("OldFrames", oldFrames);
        return o;
    }

    private long avatarIn(Conversation c, User u) {
        Long a = c.avatars.get(u.key);
        return a != null ? a : u.defaultAvatar;
    }

    JsonObject frameJson(Frame f, User viewer) {
        Message m = f.message;
        User sender = users.get(m.userKey);
        JsonObject message = new JsonObject();
        message.addProperty("Id", m.id);
        message.addProperty("UID", m.uid.toString());
        message.addProperty("Text", m.text);
        message.addProperty("Emote", m.emote);
        message.addProperty("Type", m.type);
        message.addProperty("UserUID", m.userKey.toString());
        message.addProperty("ConversationUID", m.conversationId.toString());
        JsonArray messageList = new JsonArray();
        messageList.add(message);
        JsonObject avatar = new JsonObject();
        avatar.addProperty("Id", m.frameAvatarId);
        avatar.addProperty("X", 0.05);
        avatar.addProperty("Y", 0.08);
        avatar.addProperty("Username", sender.username);
        avatar.addProperty("FriendKey", sender.key.toString());
        avatar.add("Messages", messageList);
        if (m.mediaName != null) {
            JsonObject attachment = new JsonObject();
            attachment.addProperty("Filename", m.mediaName + ".jpg");
            attachment.addProperty("MessageId", m.id);
            attachment.addProperty("Type", m.mediaType);
            attachment.addProperty("IsReady", m.attachment != null);
            avatar.add("Attachment", attachment);
        }
        JsonArray avatars = new JsonArray();
        avatars.add(avatar);
        JsonObject metadata = new JsonObject();
        metadata.add("Avatars", avatars);

        JsonObject o = new JsonObject();
        o.addProperty("FrameId", f.id);
        o.addProperty("ConversationId", f.conversationId.toString());
        o.addProperty("Version", f.version);
        o.addProperty("Base64ImageData", Base64.getEncoder().encodeToString(f.image));
        o.add("Metadata", metadata);
        o.addProperty("Viewed", viewer != null && viewer.key.equals(m.userKey));
        return o;
    }

    private Conversation newConversation(User owner, Set<UUID> others, String topic) {
        Conversation c = new Conversation();
        c.id = UUID.randomUUID();
        c.topic = topic == null ? "" : topic;
        c.participants.add(owner.key);
        c.participants.addAll(others);
        conversations.put(c.id, c);
        return c;
    }

    private JsonObject createConversation(User user, Device device, JsonObject b) {
        Set<UUID> others = new LinkedHashSet<UUID>();
        if (b.has("participants")) {
            for (JsonElement e : b.getAsJsonArray("participants")) {
                if (!e.isJsonNull() && users.containsKey(UUID.fromString(e.getAsString()))) others.add(UUID.fromString(e.getAsString()));
            }
        }
        others.remove(user.key);
        Conversation c = newConversation(user, others, str(b, "topic"));
        JsonObject first = b.has("message") ? b.getAsJsonObject("message") : null;
        if (first != null && str(first, "Text") != null) {
            first.addProperty("ConversationUID", c.id.toString());
            addMessage(user, first, false);
        }
        for (UUID other : others) {
            hub.call(other, "ConversationCreate", conversationJson(c, users.get(other), null));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("ConversationId", c.id.toString());
        return answer;
    }

    /** Pairs the caller with a random other user who is open to mystery chats. */
    private JsonObject mystery(User user, Device device) {
        List<User> pool = new ArrayList<User>();
        for (User u : users.values()) {
            if (u.mysteryEnabled && !u.key.equals(user.key)) pool.add(u);
        }
        JsonArray list = new JsonArray();
        if (!pool.isEmpty()) {
            User partner = pool.get(random.nextInt(pool.size()));
            Conversation c = newConversation(user, Collections.singleton(partner.key), "");
            hub.call(partner.key, "ConversationCreate", conversationJson(c, partner, null));
            list.add(conversationJson(c, user, device));
        }
        return result("Response", list);
    }

    private void notifyOthers(Conversation c, UUID except) {
        for (UUID p : c.participants) {
            if (!p.equals(except)) hub.call(p, "ConversationUpdate", c.id.toString());
        }
    }

    private JsonObject sendMessage(User user, JsonObject m) {
        Conversation c = conversations.get(uuid(m, "ConversationUID"));
        if (c == null || !c.participants.contains(user.key)) return error(404, "Unknown conversation");
        // A retried or resent message keeps its id; its frame is sent again.
        Long known = messagesByUid.get(uuid(m, "UID"));
        Message message;
        if (known != null) {
            message = messages.get(known);
            if (frames.containsKey(message.frameId)) deliverFrame(c, frames.get(message.frameId));
        } else {
            message = addMessage(user, m, true);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("Id", message.id);
        answer.addProperty("ReceiveTime", new java.util.Date().toString());
        return answer;
    }

    /**
     * Stores a message; "/title X" sets the topic, anything else becomes a new frame that every
     * participant is sent.
     */
    private Message addMessage(User user, JsonObject m, boolean deliver) {
        Conversation c = conversations.get(uuid(m, "ConversationUID"));
        Message message = new Message();
        message.id = nextMessageId++;
        message.uid = uuid(m, "UID") != null ? uuid(m, "UID") : UUID.randomUUID();
        message.userKey = user.key;
        message.conversationId = c.id;
        message.text = str(m, "Text") == null ? "" : str(m, "Text");
        message.emote = m.has("Emote") ? m.get("Emote").getAsInt() : 1;
        message.type = m.has("Type") ? m.get("Type").getAsInt() : 0;
        messages.put(message.id, message);
        messagesByUid.put(message.uid, message.id);
        c.lastUpdated = System.currentTimeMillis();
        if (message.text.startsWith("/title ")) {
            c.topic = message.text.substring("/title ".length()).trim();
            return message;
        }
        JsonObject content = m.has("Content") && m.get("Content").isJsonObject() ? m.getAsJsonObject("Content") : null;
        if (content != null) {
            message.mediaName = str(content, "MediaName") != null ? str(content, "MediaName") : message.uid.toString();
            message.mediaType = content.has("MediaType") ? content.get("MediaType").getAsInt() : 1;
        }
        Frame f = new Frame();
        f.id = nextFrameId++;
        f.conversationId = c.id;
        f.message = message;
        f.avatar = avatarIn(c, user);
        message.frameId = f.id;
        message.frameAvatarId = nextFrameAvatarId++;
        f.image = Renderer.frame(user.username, f.avatar, message.text, message.emote, message.mediaName != null);
        frames.put(f.id, f);
        c.frames.add(f.id);
        if (deliver) deliverFrame(c, f);
        return message;
    }

    private void deliverFrame(Conversation c, Frame f) {
        for (UUID p : c.participants) {
            hub.call(p, "NewFrame", frameJson(f, users.get(p)));
            for (Device d : devices.values()) {
                if (d.userKey.equals(p) && !p.equals(f.message.userKey)) {
                    JsonObject payload = new JsonObject();
                    payload.addProperty("ConversationId", c.id.toString());
                    payload.addProperty("FrameId", f.id);
                    payload.addProperty("MessageId", f.message.id);
                    payload.addProperty("Count", 1);
                    payload.addProperty("Description", f.message.text);
                    push(d, 1, payload);
                }
            }
        }
    }

    /** The hub's AcknowledgeFrame: the device has the frame. */
    synchronized void acknowledge(UUID deviceKey, long frameId) {
        Device d = devices.get(deviceKey);
        if (d != null) d.delivered.add(frameId);
    }

    /** The hub's connections are only for known user and device pairs. */
    synchronized boolean knows(UUID userKey, UUID deviceKey) {
        return caller(userKey, deviceKey) != null;
    }

    // endregion

    // region Attachments, invites and shares

    private Message attachedMessage(User user, JsonObject b) {
        Message m = b.has("MessageId") ? messages.get(b.get("MessageId").getAsLong()) : null;
        Conversation c = m == null ? null : conversations.get(m.conversationId);
        return c != null && c.participants.contains(user.key) ? m : null;
    }

    private JsonObject createAttachment(User user, JsonObject b) {
        Message m = attachedMessage(user, b);
        if (m == null || !m.userKey.equals(user.key)) return error(404, "Unknown message");
        m.attachment = Base64.getMimeDecoder().decode(str(b, "Base64Data"));
        Frame f = frames.get(m.frameId);
        f.version++;
        JsonObject apm = new JsonObject();
        apm.addProperty("ConversationId", m.conversationId.toString());
        apm.addProperty("FrameId", m.frameId);
        apm.addProperty("MessageId", m.id);
        apm.addProperty("Count", 0);
        apm.addProperty("Description", m.mediaName);
        for (UUID p : conversations.get(m.conversationId).participants) {
            hub.call(p, "AttachmentReady", apm);
        }
        return new JsonObject();
    }

    private JsonObject readAttachment(User user, JsonObject b) {
        Message m = attachedMessage(user, b);
        JsonObject answer = new JsonObject();
        if (m != null && m.attachment != null) {
            answer.addProperty("Base64File", Base64.getEncoder().encodeToString(m.attachment));
            answer.addProperty("ConversationId", m.conversationId.toString());
            answer.addProperty("Name", m.mediaName + ".jpg");
        }
        return answer;
    }

    private JsonObject newInvite(User user, JsonObject b) {
        String text = str(b, "text") == null ? "" : str(b, "text");
        int emote = b.has("emote") ? b.get("emote").getAsInt() : 1;
        JsonObject frame = new JsonObject();
        frame.addProperty("FrameId", 0);
        frame.addProperty("ConversationId", new UUID(0, 0).toString());
        frame.addProperty("Version", 1);
        frame.addProperty("Base64ImageData", Base64.getEncoder().encodeToString(
                Renderer.frame(user.username, user.defaultAvatar, text, emote, false)));
        JsonObject metadata = new JsonObject();
        metadata.add("Avatars", new JsonArray());
        frame.add("Metadata", metadata);
        user.inviteFrame = frame;
        hub.call(user.key, "NewInvite", frame);
        for (Device d : devices.values()) {
            if (d.userKey.equals(user.key)) push(d, 2, null);
        }
        return new JsonObject();
    }

    private JsonObject share(Conversation c, User user, JsonObject b) {
        List<byte[]> images = new ArrayList<byte[]>();
        if (b.has("frames")) {
            for (JsonElement e : b.getAsJsonArray("frames")) {
                Frame f = frames.get(e.getAsLong());
                if (f != null && f.conversationId.equals(c.id)) images.add(f.image);
            }
        }
        if (images.isEmpty()) return error(400, "No frames to share");
        JsonObject answer = new JsonObject();
        answer.addProperty("Base64File", Base64.getEncoder().encodeToString(Renderer.strip(str(b, "customTitle"), images)));
        answer.addProperty("ConversationId", c.id.toString());
        return answer;
    }

    // endregion
}
