/*
 * Event posted on the EventBus carrying one flag: whether the network check found a usable
 * internet connection.
 */
package com.valvatia.lookaround.internet;

public class InternetConnectionEvent {

    boolean mInternetAvailable;

    public InternetConnectionEvent(boolean inetAvailable) {
        this.mInternetAvailable = inetAvailable;
    }

    public boolean isInetAvailable() {
        return mInternetAvailable;
    }
}
