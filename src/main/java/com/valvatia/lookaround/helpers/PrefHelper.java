/*
 * Static access to one private SharedPreferences file named lookaround. It is reached through
 * LookAroundApp.getApplication(), so it works only after the application's onCreate. Writes use
 * apply, which updates memory at once and saves to disk in the background. Reading a missing key
 * returns null, false or 0, depending on its type.
 */
package com.valvatia.lookaround.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.valvatia.lookaround.LookAroundApp;
import com.valvatia.lookaround.api.ServerApi;
import com.valvatia.lookaround.model.AppUser;

/**
 * The app's preferences; the signed-up user (with its token) is kept as JSON under "user".
 */
public class PrefHelper {

    private static final String NAME = "lookaround";
    private static final String USER = "user";

    /**
     * Looked up on every call; the platform caches the instance per file name.
     */
    private static SharedPreferences prefs() {
        return LookAroundApp.getApplication().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static AppUser getUser() {
        String json = prefs().getString(USER, null);
        // Returns null when no user was ever stored, and ServiceBinder then connects nothing.
        return json == null ? null : ServerApi.GSON.fromJson(json, AppUser.class);
    }

    public static void setUser(AppUser user) {
        // The whole user, token included, is serialized with the same Gson the network code uses,
        // so getUser reads back exactly the fields written here.
        prefs().edit().putString(USER, ServerApi.GSON.toJson(user)).apply();
    }

    public static String getStringPreference(String key) {
        return prefs().getString(key, null);
    }

    public static void setStringPreference(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static boolean getBooleanPreference(String key) {
        return prefs().getBoolean(key, false);
    }

    public static void setBooleanPreference(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static float getFloatPreference(String key) {
        return prefs().getFloat(key, 0f);
    }

    /**
     * Stored as a float, so getFloatPreference reads it under the same key.
     */
    public static void setDoublePreference(String key, double value) {
        // The cast to float keeps about seven significant digits, so 42.6977 reads back close to
        // the given double but not exactly equal to it.
        prefs().edit().putFloat(key, (float) value).apply();
    }
}
