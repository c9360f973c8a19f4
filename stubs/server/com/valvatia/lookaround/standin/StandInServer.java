// Stand-in for the app's backend, which can't be had here: the REST API (ApiSet), the Socket.IO chat
// (SocketApi) and the S3 bucket for uploaded avatars, all in memory on this machine. Run it alone with
// main(httpPort, socketPort), or start it in-process from a test.
package com.valvatia.lookaround.standin;

import com.corundumstudio.socketio.AuthorizationResult;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServer {

    /**
     * Answered by signup and saveAccount when another account already holds the nickname, compared
     * ignoring case.
     */
    public static final int ERROR_NICKNAME_TAKEN = 102;
    /**
     * Answer to every token-gated API path when x-auth-token is missing or names no account.
     */
    public static final int ERROR_UNKNOWN_TOKEN = 9901;
    public static final int ERROR_BLOCKED = 9904;
    /**
     * Sent in private-deliver-message when the recipient uuid has no socket.
     */
    public static final int ERROR_NOT_CONNECTED = 10001;
    /** Users nearer than this, or on the same BSSID, are "nearby". */
    public static final double NEARBY_KM = 10;

    private static final Gson GSON = new Gson();

    /**
     * One registered user; the same instance sits in mByUuid and mByToken, so a change made
     * through either map shows in both.
     */
    static class Account {
        int id;
        String uuid;
        String token;
        String nickname;
        int age;
        int sex;
        String avatar;
        /**
         * Kept as float, so coordinates from JSON keep only about seven significant digits.
         */
        float lat;
        float lng;
        /**
         * Starts at 1 and only saveAccount changes it; signup does not read it.
         */
        int openLocation = 1;
        /**
         * Replaced on every getNearbyUsers call; null when the query has none, and a null never
         * counts as the same network.
         */
        String bssid;
        /**
         * Epoch milliseconds; the default 0 never blocks, since auth compares it with the current
         * time.
         */
        long bannedUntil;
        /**
         * UUIDs this account blocked; a sender in this set reaches it with neither live nor queued
         * chat and private messages.
         */
        final Set<String> blocked = new HashSet<>();
        /**
         * Messages queued while this account had no socket; only setDelivered removes them.
         */
        final List<Map<String, Object>> undelivered = new ArrayList<>();
    }

    /**
     * Insertion-ordered, so nearby lists and chat fan-out visit accounts in signup order.
     */
    private final Map<String, Account> mByUuid = new LinkedHashMap<>();
    /**
     * Token to account; logout removes the entry but leaves the account in mByUuid.
     */
    private final Map<String, Account> mByToken = new HashMap<>();
    /**
     * UUID to the account's current socket, at most one per account; concurrent because
     * isConnected reads it without the server lock.
     */
    private final Map<String, SocketIOClient> mOnline = new ConcurrentHashMap<>();
    /**
     * Uploaded bodies keyed by request path; the HTTP handler reads and writes them without the
     * server lock.
     */
    private final Map<String, byte[]> mObjects = new ConcurrentHashMap<>();
    private int mNextId = 1;
    private long mNextMessageId = 1;

    private EventLoopGroup mGroup;
    private Channel mHttpChannel;
    private SocketIOServer mSocketServer;

    public static void main(String[] args) throws Exception {
        int http = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        int socket = args.length > 1 ? Integer.parseInt(args[1]) : 18081;
        new StandInServer().start(http, socket);
        System.out.println("stand-in server: REST and S3 on http://127.0.0.1:" + http + "/, socket.io on http://127.0.0.1:" + socket);
    }

    public void start(int httpPort, int socketPort) throws InterruptedException {
        // group(mGroup) uses these two threads both to accept and to serve connections.
        mGroup = new NioEventLoopGroup(2);
        mHttpChannel = new ServerBootstrap().group(mGroup).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // The aggregator joins each request into one FullHttpRequest of at most 16
                        // * 1024 * 1024 = 16,777,216 bytes; a larger request never reaches
                        // HttpHandler.
                        ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(16 * 1024 * 1024), new HttpHandler());
                    }
                }).bind("127.0.0.1", httpPort).sync().channel();

        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(socketPort);
        // Lets a restarted server bind the port again while old connections still linger in
        // TIME_WAIT.
        config.getSocketConfig().setReuseAddress(true);
        // a long poll must end within the client's 10 s read timeout
        config.setPingInterval(5000);
        // A handshake is admitted only when its Cookie header carries a look-auth-token that maps
        // to an account; onConnect relies on this and does not null-check the account.
        config.setAuthorizationListener(data -> accountOf(tokenOf(data.getHttpHeaders().get("Cookie"))) != null
                ? AuthorizationResult.SUCCESSFUL_AUTHORIZATION : AuthorizationResult.FAILED_AUTHORIZATION);
        mSocketServer = new SocketIOServer(config);
        mSocketServer.addConnectListener(this::onConnect);
        mSocketServer.addDisconnectListener(this::onDisconnect);
        // Payloads arrive as JSON strings that the handlers parse; acks are never answered, and
        // update-profile ignores its data.
        mSocketServer.addEventListener("chat-send-message", String.class, (client, data, ack) -> onChatMessage(client, data));
        mSocketServer.addEventListener("private-send-message", String.class, (client, data, ack) -> onPrivateMessage(client, data));
        mSocketServer.addEventListener("update-profile", Object.class, (client, data, ack) -> onUpdateProfile(client));
        mSocketServer.start();
    }

    /**
     * Call only after start; the socket server stops first, then the HTTP channel is closed and
     * waited for before the event loops are released.
     */
    public void stop() {
        mSocketServer.stop();
        mHttpChannel.close().syncUninterruptibly();
        mGroup.shutdownGracefully();
    }

    // ---------------------------------------------------------------- admin calls

    /** Blocks the account until the given time (ms); its next auth answers 9904. */
    public synchronized void ban(String uuid, long until) {
        // An unknown uuid throws NullPointerException; an open socket stays connected, as only the
        // auth answer changes.
        mByUuid.get(uuid).bannedUntil = until;
    }

    /** Removes the account; a connected client gets chat-user-killed. */
    public synchronized void remove(String uuid) {
        // The uuid must be registered: for an unknown one account is null and the next line
        // throws.
        Account account = mByUuid.remove(uuid);
        mByToken.remove(account.token);
        // The token is already gone, so when that socket later disconnects onDisconnect finds no
        // account and sends no chat-leave-member; the server does not close the socket itself.
        SocketIOClient client = mOnline.remove(uuid);
        if (client != null) {
            client.sendEvent("chat-user-killed", userJson(account));
        }
    }

    /** Forgets every account and upload and drops every connection: a fresh backend. */
    public synchronized void reset() {
        // The maps are cleared before the clients are disconnected, so each onDisconnect finds no
        // account and announces nothing; mNextId and mNextMessageId keep counting across a reset.
        mByUuid.clear();
        mByToken.clear();
        mObjects.clear();
        mOnline.clear();
        mSocketServer.getAllClients().forEach(SocketIOClient::disconnect);
    }

    public synchronized boolean hasBlocked(String uuid, String blocked) {
        // An unknown uuid throws; blocked is compared with the raw string that blockUser stored.
        return mByUuid.get(uuid).blocked.contains(blocked);
    }

    /**
     * Connected and upgraded to websocket: before the upgrade, packets that the long poll hands over
     * together can reach socket.io-client 1.0.0 garbled.
     */
    public boolean isConnected(String uuid) {
        SocketIOClient client = mOnline.get(uuid);
        return client != null && client.getTransport() == Transport.WEBSOCKET;
    }

    // ---------------------------------------------------------------- REST

    private class HttpHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
        /**
         * Routes by path: /api/ goes to answer, any other PUT stores an object, and any other
         * request reads a stored object or gets 404.
         */
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
            // The raw URI is matched, query string included, so /api/auth?x reaches no case and
            // answers 404 in the JSON.
            String path = request.uri();
            byte[] body = ByteBufUtil.getBytes(request.content());
            FullHttpResponse response;
            // API calls always answer HTTP 200; the outcome is in the success and error fields of
            // the JSON.
            if (path.startsWith("/api/")) {
                // Trailing slashes are stripped, so /api/auth/ and /api/auth reach the same case.
                Object answer = answer(path.replaceAll("/+$", ""), request.headers().get("x-auth-token"),
                        new String(body, StandardCharsets.UTF_8));
                response = response(HttpResponseStatus.OK, GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
                response.headers().set("Content-Type", "application/json");
            } else if (request.method().equals(HttpMethod.PUT)) {
                mObjects.put(path, body);
                response = response(HttpResponseStatus.OK, new byte[0]);
                response.headers().set("ETag", "\"" + md5(body) + "\"");
            } else if (mObjects.containsKey(path)) {
                response = response(HttpResponseStatus.OK, mObjects.get(path));
            } else {
                response = response(HttpResponseStatus.NOT_FOUND, new byte[0]);
            }
            ctx.writeAndFlush(response);
        }
    }

    private static FullHttpResponse response(HttpResponseStatus status, byte[] body) {
        // wrappedBuffer wraps the array without copying it, so a stored object is written straight
        // from mObjects.
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, Unpooled.wrappedBuffer(body));
        // Content-Length lets the client find the end of the body on a kept-alive connection.
        response.headers().set("Content-Length", body.length);
        return response;
    }

    /**
     * Runs under the server lock, so REST calls and socket events change accounts one at a time.
     * Cases in the first switch need no token; every other path answers 9901 when the token names
     * no account. An empty body leaves json null, which only getCount, auth, getUndelivered and
     * logout do without.
     */
    private synchronized Object answer(String path, String token, String body) {
        JsonElement json = body.isEmpty() ? null : new JsonParser().parse(body);
        Account me = accountOf(token);
        switch (path) {
            case "/api/signup":
                return signup(json.getAsJsonObject());
            case "/api/getCount":
                // Counts sockets, not accounts, so an account that signed up but never connected
                // is not counted.
                return Map.of("count", mOnline.size());
            case "/api/getAccount": {
                // The body is a bare JSON string holding the uuid; an unknown one gives error 404
                // inside a 200 response.
                Account account = mByUuid.get(json.getAsString());
                return account == null ? error(404) : Map.of("success", true, "mUser", userJson(account));
            }
            default:
                break;
        }
        if (me == null) {
            return error(ERROR_UNKNOWN_TOKEN);
        }
        switch (path) {
            case "/api/auth":
                // The ban shows only here: other API paths and the socket keep working for a
                // banned token.
                if (me.bannedUntil > System.currentTimeMillis()) {
                    return Map.of("success", false, "error", ERROR_BLOCKED, "until", me.bannedUntil);
                }
                // hasU is 1 while any undelivered message waits for this account, 0 otherwise.
                return Map.of("success", true, "error", 0, "noties", Map.of("hasU", me.undelivered.isEmpty() ? 0 : 1));
            case "/api/saveAccount": {
                JsonObject profile = json.getAsJsonObject();
                String nickname = profile.get("nickname").getAsString();
                Account owner = byNickname(nickname);
                // Ignoring case, so an account may change the case of its own nickname, while
                // taking another account's nickname answers 102.
                if (owner != null && owner != me) {
                    return error(ERROR_NICKNAME_TAKEN);
                }
                me.nickname = nickname;
                // nickname, age, sex, avatar and open_location must all be present; a missing one
                // makes get return null and the call throw.
                me.age = profile.get("age").getAsInt();
                me.sex = profile.get("sex").getAsInt();
                me.avatar = profile.get("avatar").getAsString();
                me.openLocation = profile.get("open_location").getAsInt();
                return ok();
            }
            case "/api/getNearbyUsers": {
                JsonObject query = json.getAsJsonObject();
                JsonArray location = query.getAsJsonArray("location");
                // The caller's position is saved from the query, so this call is how an account's
                // location changes after signup.
                me.lat = location.get(0).getAsFloat();
                me.lng = location.get(1).getAsFloat();
                me.bssid = query.has("bssid") ? query.get("bssid").getAsString() : null;
                List<Object> nearby = new ArrayList<>();
                for (Account other : mByUuid.values()) {
                    // Equal BSSIDs match at any distance; otherwise the other account must be
                    // online and under NEARBY_KM away. Example: from (0, 0), an account at (0.05,
                    // 0) is about 5.56 km off and listed, one at (0.1, 0) about 11.12 km off and
                    // not.
                    boolean sameWifi = me.bssid != null && me.bssid.equals(other.bssid);
                    if (other != me && mOnline.containsKey(other.uuid)
                            && (sameWifi || distanceKm(me.lat, me.lng, other.lat, other.lng) < NEARBY_KM)) {
                        nearby.add(userJson(other));
                    }
                }
                return Map.of("success", true, "nearbyUsers", nearby);
            }
            case "/api/getUndelivered":
                // Returns a copy; messages stay queued until setDelivered names their ids, so
                // repeated calls return the same ones.
                return Map.of("success", true, "messages", new ArrayList<>(me.undelivered));
            case "/api/setDelivered": {
                Set<String> ids = new HashSet<>();
                json.getAsJsonObject().getAsJsonArray("ids").forEach(id -> ids.add(id.getAsString()));
                // Ids are compared as strings; a numeric id 3 in the body still matches the stored
                // "3", since getAsString turns it into "3".
                me.undelivered.removeIf(message -> ids.contains(message.get("id")));
                return ok();
            }
            case "/api/logout":
                // Only the token entry goes; the account stays in mByUuid and any socket stays in
                // mOnline.
                mByToken.remove(token);
                return ok();
            case "/api/blockUser":
                // The body is the bare uuid to block; it is not checked against registered
                // accounts.
                me.blocked.add(json.getAsString());
                return ok();
            case "/api/unblockUser":
                me.blocked.remove(json.getAsString());
                return ok();
            default:
                return error(404);
        }
    }

    /**
     * Registers and logs in one account; the returned token is what later calls send as
     * x-auth-token and as the look-auth-token cookie. nickname, age, sex and location are
     * required, avatar may be absent.
     */
    private Object signup(JsonObject data) {
        String nickname = data.get("nickname").getAsString();
        if (byNickname(nickname) != null) {
            return error(ERROR_NICKNAME_TAKEN);
        }
        Account account = new Account();
        account.id = mNextId++;
        account.uuid = UUID.randomUUID().toString();
        // A random UUID with its dashes removed: 32 hex characters.
        account.token = UUID.randomUUID().toString().replace("-", "");
        account.nickname = nickname;
        account.age = data.get("age").getAsInt();
        account.sex = data.get("sex").getAsInt();
        account.avatar = data.has("avatar") ? data.get("avatar").getAsString() : null;
        JsonArray location = data.getAsJsonArray("location");
        account.lat = location.get(0).getAsFloat();
        account.lng = location.get(1).getAsFloat();
        mByUuid.put(account.uuid, account);
        mByToken.put(account.token, account);
        return Map.of("success", true, "error", 0, "user", userJson(account), "token", account.token);
    }

    /**
     * Linear scan over all accounts, ignoring case: "Ann" finds an account named "ann".
     */
    private Account byNickname(String nickname) {
        for (Account account : mByUuid.values()) {
            if (account.nickname.equalsIgnoreCase(nickname)) {
                return account;
            }
        }
        return null;
    }

    /**
     * Synchronized itself because the socket authorization listener calls it without holding the
     * server lock.
     */
    private synchronized Account accountOf(String token) {
        return token == null ? null : mByToken.get(token);
    }

    private static Map<String, Object> ok() {
        return Map.of("success", true, "error", 0);
    }

    private static Map<String, Object> error(int code) {
        return Map.of("success", false, "error", code);
    }

    private Map<String, Object> userJson(Account account) {
        // A HashMap rather than Map.of, since avatar may be null and Map.of refuses null values.
        Map<String, Object> user = new HashMap<>();
        user.put("_id", account.id);
        user.put("id", account.uuid);
        user.put("nickname", account.nickname);
        user.put("age", account.age);
        user.put("sex", account.sex);
        user.put("avatar", account.avatar);
        user.put("location", new float[]{account.lat, account.lng});
        user.put("open_location", account.openLocation);
        // Read at call time, so the same account shows 1 or 0 depending on whether it has a socket
        // right now.
        user.put("online", mOnline.containsKey(account.uuid) ? 1 : 0);
        return user;
    }

    /**
     * Haversine distance on a sphere of radius 6371 km. Example: (0, 0) to (0, 1) gives dLng
     * 0.017453 rad, a = sin²(0.0087266) ≈ 7.615e-5, and 6371 × 2 × atan2(0.0087266, 0.99996) ≈
     * 111.2 km.
     */
    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---------------------------------------------------------------- Socket.IO

    private static String tokenOf(String cookie) {
        // From a header such as "a=1; look-auth-token=abc" returns "abc"; the split limit of 2
        // keeps any "=" inside the value, and a missing header or name gives null.
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("look-auth-token")) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    private Account accountOf(SocketIOClient client) {
        return accountOf(tokenOf(client.getHandshakeData().getHttpHeaders().get("Cookie")));
    }

    private synchronized void onConnect(SocketIOClient client) {
        Account me = accountOf(client);
        mOnline.put(me.uuid, client);
        sendToOthers(me, "chat-new-member", userJson(me));
    }

    private synchronized void onDisconnect(SocketIOClient client) {
        Account me = accountOf(client);
        // me is null after logout, remove or reset; the two-argument remove drops the entry only
        // while it still holds this client, so an older socket closing never takes a newer one
        // offline.
        if (me != null && mOnline.remove(me.uuid, client)) {
            sendToOthers(me, "chat-leave-member", userJson(me));
        }
    }

    /**
     * The event carries no profile; others get the account as saveAccount last stored it.
     */
    private synchronized void onUpdateProfile(SocketIOClient client) {
        Account me = accountOf(client);
        sendToOthers(me, "chat-update-member", userJson(me));
    }

    /**
     * Skips by uuid only; blocks do not apply to membership events.
     */
    private void sendToOthers(Account me, String event, Object data) {
        for (Map.Entry<String, SocketIOClient> entry : mOnline.entrySet()) {
            if (!entry.getKey().equals(me.uuid)) {
                entry.getValue().sendEvent(event, data);
            }
        }
    }

    /**
     * Every other account that has not blocked the sender gets the message live, or queued as type
     * 0 when it has no socket. Blocks are one-way: the sender's own blocked set is not consulted.
     */
    private synchronized void onChatMessage(SocketIOClient client, String data) {
        Account me = accountOf(client);
        JsonObject message = new JsonParser().parse(data).getAsJsonObject();
        long created = message.get("created").getAsLong();
        Map<String, Object> out = Map.of("user_id", me.uuid, "created", created, "message", message.get("message").getAsString());
        for (Account other : mByUuid.values()) {
            if (other == me || other.blocked.contains(me.uuid)) {
                continue;
            }
            SocketIOClient recipient = mOnline.get(other.uuid);
            if (recipient != null) {
                recipient.sendEvent("chat-new-message", out);
            } else {
                other.undelivered.add(undelivered(0, out));
            }
        }
        // The sender always gets a success receipt, even when no one else is registered; created
        // echoes the client's value so it can match the receipt to its message.
        client.sendEvent("chat-deliver-message", Map.of("created", created, "messageDate", System.currentTimeMillis(), "success", true));
    }

    private synchronized void onPrivateMessage(SocketIOClient client, String data) {
        Account me = accountOf(client);
        JsonObject message = new JsonParser().parse(data).getAsJsonObject();
        String to = message.get("to_uid").getAsString();
        long created = message.get("created").getAsLong();
        Map<String, Object> out = Map.of("user_id", me.uuid, "created", created, "message", message.get("message").getAsString());
        Account other = mByUuid.get(to);
        SocketIOClient recipient = mOnline.get(to);
        if (recipient != null) {
            // A recipient who blocked the sender gets nothing, yet the sender still receives a
            // success receipt.
            if (!other.blocked.contains(me.uuid)) {
                recipient.sendEvent("private-new-message", out);
            }
            client.sendEvent("private-deliver-message",
                    Map.of("created", created, "messageDate", System.currentTimeMillis(), "success", true, "to_uid", to));
        } else {
            // other is null for an unknown uuid: nothing is queued, but the sender still gets the
            // 10001 failure.
            if (other != null && !other.blocked.contains(me.uuid)) {
                other.undelivered.add(undelivered(1, out));
            }
            client.sendEvent("private-deliver-message",
                    Map.of("created", created, "success", false, "error", ERROR_NOT_CONNECTED, "to_uid", to));
        }
    }

    /**
     * Copies the message and adds a string id that rises from "1" across all queues, plus the
     * type: 0 for chat, 1 for private.
     */
    private Map<String, Object> undelivered(int type, Map<String, Object> message) {
        Map<String, Object> stored = new HashMap<>(message);
        stored.put("id", String.valueOf(mNextMessageId++));
        stored.put("type", type);
        return stored;
    }

    // ---------------------------------------------------------------- S3 (unsigned PUTs: the app uploads anonymously)

    private static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                // Each digest byte gives two lower-case hex digits, 32 in all; Formatter prints a
                // Byte with %x as unsigned, so -1 gives "ff", and %02x keeps the leading zero of
                // 0x0a as "0a".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }
}
