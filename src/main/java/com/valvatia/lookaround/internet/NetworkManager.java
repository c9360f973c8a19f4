/*
 * Watches connectivity broadcasts and reports two things: a callback when the Wi-Fi access point
 * BSSID changes, and an EventBus InternetConnectionEvent with the current internet state.
 * registerContext stores the callback, registers the receiver and seeds the last-seen BSSID at
 * once. Each broadcast then compares the new BSSID with the static last-seen value, which every
 * instance shares, and posts the event. unregisterContext drops the callback before removing the
 * receiver.
 */
package com.valvatia.lookaround.internet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import de.greenrobot.event.EventBus;

public class NetworkManager {

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The callback runs before the event is posted, so a BSSID change is reported first.
            updateStatus(context);
            EventBus.getDefault().post(new InternetConnectionEvent(checkInternet(context)));
        }
    };

    private NetworkCallback callback;
    private static String sPreviousBssid;

    /**
     * Notifies when a BSSID appears (null to A), disappears (A to null) or switches (A to B). Null
     * to null and A to A stay silent. The new value is stored in every case.
     */
    private void updateStatus(Context context) {
        String bssid = getBssid(context);
        if (sPreviousBssid == null && bssid != null) {
            notifyOnChange();
        } else if (sPreviousBssid != null && bssid == null) {
            notifyOnChange();
        } else if (sPreviousBssid != null && !sPreviousBssid.equals(bssid)) {
            notifyOnChange();
        }
        sPreviousBssid = bssid;
    }

    public void notifyOnChange() {
        if (callback != null) {
            callback.onConnectionChanged();
        }
    }

    public void registerContext(Context applicationContext, NetworkCallback callback) {
        this.callback = callback;
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        applicationContext.registerReceiver(receiver, filter);
        // Seeds the static BSSID. If none was seen before and Wi-Fi is connected, this call
        // already fires the callback.
        updateStatus(applicationContext);
    }

    public static String getBssid(Context context) {
        final WifiManager mainWifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        final WifiInfo currentWifi = mainWifi.getConnectionInfo();

        if (currentWifi != null) {
            if (currentWifi.getBSSID() != null) return currentWifi.getBSSID();
        }

        return null;
    }

    public void unregisterContext(Context applicationContext) {
        callback = null;
        applicationContext.unregisterReceiver(receiver);
    }

    public static boolean checkInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null, otherwise check if we are connected
        return networkInfo != null &&
                networkInfo.isConnected() &&
                networkInfo.isAvailable() &&
                networkInfo.isConnectedOrConnecting();
    }

    public interface NetworkCallback {
        void onConnectionChanged();
    }
}
