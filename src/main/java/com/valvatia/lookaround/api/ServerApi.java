/*
 * Holds the server endpoints and one shared Gson instance for the API layer. The REST base URL and
 * the socket URL default to production values but can be overridden by system properties.
 * SocketApi reads BASE_SOCKET_URL to open its socket and GSON to parse member events that carry a
 * Sex field.
 */
package com.valvatia.lookaround.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valvatia.lookaround.adapters.ToSexTypeAdapter;
import com.valvatia.lookaround.model.Sex;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerApi {

    // The system properties lookaround.api and lookaround.socket point the app at another server.
    public static final String BASE_URL = System.getProperty("lookaround.api", "https://api.chat-service.example/");
    private static final String BASE_URL_DEV = "http://apidev.chat-service.example/";
    private static final String BASE_URL_PRODUCTION = "https://api.chat-service.example/";

    public static final String BASE_SOCKET_URL = System.getProperty("lookaround.socket", "https://api.chat-service.example:17130");
    private static final String BASE_SOCKET_URL_PRODUCTION = "https://api.chat-service.example:17130";

    private static final String NAME = "ServerApi";
    /**
     * Registering ToSexTypeAdapter lets Sex fields be converted; code that uses a plain new Gson()
     * gets no such conversion.
     */
    public static final Gson GSON = new GsonBuilder().registerTypeAdapter(Sex.class, new ToSexTypeAdapter()).create();

    /**
     * Returns false when org.json rejects the string as an object, so a JSON array or a bare value
     * also counts as not JSON.
     */
    private static boolean isJson(String str) {
        boolean result = true;
        try {
            new JSONObject(str);
        } catch (JSONException ex) {
            ex.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Milliseconds since the epoch, read from the device clock.
     */
    public static long createTimestamp() {
        return new Date().getTime();
    }
}
