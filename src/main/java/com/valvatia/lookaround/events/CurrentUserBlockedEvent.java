/*
 * An EventBus message that carries an auth reply. SocketService posts it after storing
 * blocked_till, and getAuthResponse returns exactly what the poster passed in, null included.
 */
package com.valvatia.lookaround.events;

import com.valvatia.lookaround.api.response.AuthResponse;

/**
 * Posted after auth: with the response of a blocked account, or with null when it is not blocked.
 */
public class CurrentUserBlockedEvent {

    private final AuthResponse mAuthResponse;

    public CurrentUserBlockedEvent(AuthResponse authResponse) {
        mAuthResponse = authResponse;
    }

    public AuthResponse getAuthResponse() {
        return mAuthResponse;
    }
}
