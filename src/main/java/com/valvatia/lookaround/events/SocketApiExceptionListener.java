/*
 * The callback from SocketApi to its owner, implemented by SocketService. Which overload is called
 * separates a blocked account from every other error code.
 */
package com.valvatia.lookaround.events;

import com.valvatia.lookaround.api.response.AuthResponse;

public interface SocketApiExceptionListener {
    /**
     * The account is blocked (error 9904).
     */
    void onExceptionEvent(AuthResponse authResponse);

    /**
     * Any other error code, such as 10001 for a recipient that is not connected.
     */
    void onExceptionEvent(int errorCode);
}
