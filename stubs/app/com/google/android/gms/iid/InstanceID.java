// Stand-in for the GCM instance-id client of Google Play services (not served here, and no push
// service can be reached): one random token per app install and sender, kept in its preferences.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private final SharedPreferences mPrefs;

    private InstanceID(Context context) {
        mPrefs = context.getSharedPreferences("instance_id", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    /**
     * Never reaches a network or throws, unlike the real getToken, which fetches its token
     * remotely.
     */
    public synchronized String getToken(String senderId, String scope) throws IOException {
        String key = senderId + "|" + scope;
        String token = mPrefs.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            mPrefs.edit().putString(key, token).apply();
        }
        return token;
    }
}
