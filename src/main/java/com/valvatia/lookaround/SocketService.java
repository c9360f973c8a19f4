/*
 * A bound service that owns one SocketApi for the whole app. A client binds and asks the binder
 * for the service, which connects the socket when a user is stored. Clients then pass the open
 * chat id and outgoing messages through it. SocketApi reports failures back through the two
 * listener methods, which store the block end time and post an event. The socket is closed only
 * when the service is destroyed.
 */
package com.valvatia.lookaround;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.valvatia.lookaround.api.SocketApi;
import com.valvatia.lookaround.api.response.AuthResponse;
import com.valvatia.lookaround.events.CurrentUserBlockedEvent;
import com.valvatia.lookaround.events.SocketApiExceptionListener;
import com.valvatia.lookaround.helpers.PrefHelper;
import com.valvatia.lookaround.model.AppUser;

import de.greenrobot.event.EventBus;

/**
 * Holds the one socket connection of the app; activities bind to it (BaseSocketActivity).
 */
public class SocketService extends Service implements SocketApiExceptionListener {

    /**
     * Chat id that matches no chat: no chat is on screen.
     */
    private static final int NO_CHAT = -1;

    /**
     * Built with this service as its exception listener, so socket errors come back to
     * onExceptionEvent.
     */
    private final SocketApi mSocketApi = new SocketApi(this);
    private final ServiceBinder mBinder = new ServiceBinder();

    public class ServiceBinder extends Binder {
        /**
         * Called by every client that binds; connects the socket for the stored user if it is not
         * connected.
         */
        public SocketService getService() {
            AppUser user = PrefHelper.getUser();
            if (user != null && !mSocketApi.isConnected()) {
                // The stored user's token authenticates the socket. With no stored user nothing
                // connects, and the service is still returned.
                mSocketApi.connect(SocketService.this, user.getToken());
            }
            return SocketService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Closes the socket before the framework tears the service down.
        mSocketApi.disconnect();
        super.onDestroy();
    }

    public void setChatId(int chatId) {
        // Passed straight to SocketApi, which holds the id of the chat on screen; removeChatId
        // puts NO_CHAT there instead.
        mSocketApi.setCurrentChatId(chatId);
    }

    public void removeChatId() {
        mSocketApi.setCurrentChatId(NO_CHAT);
    }

    public void sendPublicMessage(long created, String message) {
        // The created time stamp travels with the text unchanged; the tests send
        // System.currentTimeMillis().
        mSocketApi.sendMessageViaSocket(created, message);
    }

    public void sendPrivateMessage(long created, String message, String uuid) {
        mSocketApi.sendPrivateMessageViaSocket(created, message, uuid);
    }

    /**
     * Tells the server that the stored profile changed, so the others get chat-update-member.
     */
    public void updateProfile() {
        mSocketApi.emit("update-profile");
    }

    /**
     * The account is blocked (error 9904) until the time in the response.
     */
    @Override
    public void onExceptionEvent(AuthResponse authResponse) {
        // Stored as the decimal text of the end time, so readers must parse it back; ChatTest
        // compares it with String.valueOf of the ban time. It is stored before the event is
        // posted, so a subscriber that reads the preference sees the new value.
        PrefHelper.setStringPreference("blocked_till", String.valueOf(authResponse.getBlockedUntil()));
        EventBus.getDefault().post(new CurrentUserBlockedEvent(authResponse));
    }

    @Override
    public void onExceptionEvent(int errorCode) {
        // Every other code is only logged here.
        Log.w("SocketService", "socket error " + errorCode);
    }
}
