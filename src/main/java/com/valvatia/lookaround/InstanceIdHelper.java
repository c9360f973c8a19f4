/*
 * Fetches the GCM token on a new background thread, because the InstanceID call blocks on the
 * network. The token is then written to preferences for later readers.
 */
package com.valvatia.lookaround;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.valvatia.lookaround.helpers.PrefHelper;

import java.io.IOException;

/**
 * Gets the GCM token off the main thread and stores it as the "gcm_token" preference.
 */
public class InstanceIdHelper {

    /**
     * The worker thread keeps this reference until the fetch ends.
     */
    private final Context mContext;

    public InstanceIdHelper(Context context) {
        mContext = context;
    }

    /**
     * Returns at once. Each call starts its own thread, so two calls may finish in either order,
     * and the later write wins.
     */
    public void getGcmToken(final String senderId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String token = InstanceID.getInstance(mContext).getToken(senderId, "GCM");
                    PrefHelper.setStringPreference("gcm_token", token);
                } catch (IOException e) {
                    // On failure the stored token stays as it was, and nothing retries.
                    Log.w("InstanceIdHelper", "no GCM token", e);
                }
            }
        }).start();
    }
}
