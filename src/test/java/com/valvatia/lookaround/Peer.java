/*
 * Plays a second device in the app tests. signUp posts a signup body through post and builds a
 * Peer from the user id, nickname and token in the reply, and at reports a location through the
 * same helper. connect opens a socket.io client that sends the token as a cookie and records the
 * listed events as "name payload" strings, which await then polls through Host.waitFor. emit and
 * disconnect need connect to have run first. A static registry of connected peers lets
 * disconnectAll close every socket at once.
 */
package com.valvatia.lookaround;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.socket.client.IO;
import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.engineio.client.Transport;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Another user's device: signs up on the stand-in over plain HTTP and talks socket.io with its own
 * client, keeping every event it gets.
 */
public class Peer {

    /**
     * Shared by every Peer in the JVM, so each nick call gets a higher counter than the one
     * before.
     */
    private static final AtomicInteger COUNT = new AtomicInteger();
    /**
     * Holds every peer whose connect ran and whose disconnect has not, so disconnectAll can reach
     * them.
     */
    private static final List<Peer> CONNECTED = new ArrayList<>();

    public final String uuid;
    public final String token;
    public final String nickname;
    /**
     * Socket callbacks add to this list from the client's threads while await iterates it under
     * the list's own lock, as the synchronized wrapper requires.
     */
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Stays null until connect, so emit and disconnect before connect fail with a
     * NullPointerException.
     */
    private Socket mSocket;

    /**
     * Reads user.id, user.nickname and token from the signup reply; a missing member makes the get
     * return null and the getAsString call throw.
     */
    private Peer(JsonObject signup) {
        uuid = signup.getAsJsonObject("user").get("id").getAsString();
        nickname = signup.getAsJsonObject("user").get("nickname").getAsString();
        token = signup.get("token").getAsString();
    }

    /** A nickname no earlier run of this JVM used. */
    public static String nick(String base) {
        // The counter alone keeps names distinct within one JVM. For example, the first call with
        // nanoTime 9876543210 gives "ann1_43210", because 9876543210 % 100000 is 43210.
        return base + COUNT.incrementAndGet() + "_" + (System.nanoTime() % 100000);
    }

    public static Peer signUp(String nickname, int sex, int age, double lat, double lng) {
        // Gson writes the double[] as a JSON array [lat, lng]; Map.of rejects nulls, so nickname
        // must not be null.
        Map<String, Object> body = Map.of("nickname", nickname, "sex", sex, "age", age, "avatar", "3",
                "location", new double[]{lat, lng}, "device-id", "peer", "device-token", "peer", "gcm-token", "peer");
        // Signup has no token yet, so no auth header is sent.
        return new Peer(post("/api/signup/", null, new Gson().toJson(body)));
    }

    public static JsonObject post(String path, String token, String json) {
        try {
            // substring(1) drops the path's leading slash, so the lookaround.api property must end
            // in "/". For example, a base ending in "/" plus "api/signup/".
            HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("lookaround.api") + path.substring(1)).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            if (token != null) {
                connection.setRequestProperty("x-auth-token", token);
            }
            // The body is written and its stream closed before the response is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // The "\A" delimiter makes next() return the whole body as one token; an empty body
            // throws NoSuchElementException, and a 4xx or 5xx status makes getInputStream throw.
            try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                return new JsonParser().parse(scanner.useDelimiter("\\A").next()).getAsJsonObject();
            }
        } catch (Exception e) {
            // Every failure, whether network, error status or a non-object reply, becomes
            // unchecked, so callers declare nothing.
            throw new IllegalStateException(e);
        }
    }

    /** Tells the stand-in where this peer is (as the app's getNearbyUsers does). */
    public Peer at(double lat, double lng, String bssid) {
        // The reply is ignored; only the server-side effect of the call matters.
        post("/api/getNearbyUsers", token, new Gson().toJson(Map.of("location", new double[]{lat, lng}, "bssid", bssid)));
        return this;
    }

    public Peer connect() throws Exception {
        IO.Options options = new IO.Options();
        // Without forceNew, peers on the same URL could share one Manager and thus one connection.
        options.forceNew = true;
        options.transports = new String[]{"websocket"};
        mSocket = IO.socket(System.getProperty("lookaround.socket"), options);
        // Each new transport fires EVENT_TRANSPORT, so every handshake request, including after a
        // reconnect, carries the token as the look-auth-token cookie.
        mSocket.io().on(Manager.EVENT_TRANSPORT, args -> ((Transport) args[0]).on(Transport.EVENT_REQUEST_HEADERS,
                headers -> ((Map<String, List<String>>) headers[0]).put("Cookie", Arrays.asList("look-auth-token=" + token + ";"))));
        // Handlers are registered before connect, so no early event is missed; each event is
        // stored as "name firstArg", the form await matches by prefix.
        for (String event : new String[]{"chat-new-message", "private-new-message", "chat-deliver-message",
                "private-deliver-message", "chat-new-member", "chat-update-member", "chat-leave-member", "chat-user-killed"}) {
            mSocket.on(event, args -> events.add(event + " " + args[0]));
        }
        mSocket.connect();
        // Registered even if the connection never completes.
        CONNECTED.add(this);
        // Polls every 20 ms for up to 10 s and returns without error on timeout, leaving later
        // waits to fail.
        long end = System.currentTimeMillis() + 10000;
        while (!mSocket.connected() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return this;
    }

    /** Emits the data as a JSON string, as the app does; no data: the bare event. */
    public void emit(String event, Map<String, Object> data) {
        if (data == null) {
            mSocket.emit(event);
        } else {
            mSocket.emit(event, new Gson().toJson(data));
        }
    }

    public void disconnect() {
        mSocket.disconnect();
        CONNECTED.remove(this);
    }

    public static void disconnectAll() {
        // Iterates a copy, because disconnect removes from CONNECTED and would otherwise break the
        // loop with ConcurrentModificationException.
        for (Peer peer : new ArrayList<>(CONNECTED)) {
            peer.disconnect();
        }
    }

    /** Waits until an event starting with the given text arrived. */
    public String await(String prefix) {
        // A one-element array lets the lambda hand back the match, since captured locals must be
        // effectively final.
        String[] found = new String[1];
        // The description embeds the events as they are at the call, not at timeout; the first
        // match in arrival order wins.
        Host.waitFor(nickname + " to get " + prefix + " (got " + events + ")", () -> {
            synchronized (events) {
                for (String event : events) {
                    if (event.startsWith(prefix)) {
                        found[0] = event;
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }
}
