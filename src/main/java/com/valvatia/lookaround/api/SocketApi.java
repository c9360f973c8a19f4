/*
 * Keeps one Socket.IO connection to the chat server and mirrors its events into the app's
 * content-provider tables. connect first checks the token with a RoboSpice AuthRequest on a worker
 * thread. Only when that succeeds does it open the socket and register handlers that insert,
 * update or delete message and nearby-user rows. A watchdog thread then posts an
 * InternetConnectionEvent once mAuthComplete shows whether the worker finished. mCurrentChatId,
 * set from the UI, decides whether incoming messages are stored as read, and a Pinger thread emits
 * a ping every minute while the socket is connected. Send methods quietly do nothing until connect
 * has created a socket, and disconnect clears it again.
 */
package com.valvatia.lookaround.api;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;

import com.google.gson.Gson;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.valvatia.lookaround.LookAroundApp;
import com.valvatia.lookaround.activities.LoginActivity;
import com.valvatia.lookaround.api.gson.SendMessageGson;
import com.valvatia.lookaround.api.gson.SendPrivateMessageGson;
import com.valvatia.lookaround.api.gson.SetDeliveredJson;
import com.valvatia.lookaround.api.interfaces.SpiceContext;
import com.valvatia.lookaround.api.listeners.SimpleRequestListener;
import com.valvatia.lookaround.api.requests.AuthRequest;
import com.valvatia.lookaround.api.requests.GetUndeliveredMessagesRequest;
import com.valvatia.lookaround.api.requests.SetDeliveredRequest;
import com.valvatia.lookaround.api.response.AuthResponse;
import com.valvatia.lookaround.api.response.GetUndeliveredMessagesResponse;
import com.valvatia.lookaround.api.response.SetDeliveredMessageResponse;
import com.valvatia.lookaround.api.response.SocketMessage;
import com.valvatia.lookaround.db.ChatsTable;
import com.valvatia.lookaround.db.DbController;
import com.valvatia.lookaround.db.MessagesTable;
import com.valvatia.lookaround.db.UsersAroundTable;
import com.valvatia.lookaround.events.CurrentUserBlockedEvent;
import com.valvatia.lookaround.events.SocketApiExceptionListener;
import com.valvatia.lookaround.helpers.PrefHelper;
import com.valvatia.lookaround.internet.InternetConnectionEvent;
import com.valvatia.lookaround.model.MessageStatus;
import com.valvatia.lookaround.model.User;
import com.valvatia.lookaround.service.AppService;

import de.greenrobot.event.EventBus;

import io.socket.client.IO;
import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.Transport;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

public class SocketApi implements SpiceContext {
    /**
     * Bound to AppService; getSpiceManager starts it lazily with the application context, so every
     * request path goes through that method.
     */
    private SpiceManager mSpiceManager = new SpiceManager(AppService.class);
    private Context mContext;
    private Socket mSocket;
    /**
     * Reset to false just before the worker starts. It is set to true either after every socket
     * handler is registered or when the server answers auth with an error code. The watchdog reads
     * it after three seconds.
     */
    private boolean mAuthComplete;
    private SocketApiExceptionListener mSocketApiExceptionListener;
    /**
     * 0 stands for the public chat, because public messages are stored with CHAT_ID 0. Any other
     * value is the id of the open private chat.
     */
    private int mCurrentChatId;
    /**
     * Written by the auth callback on the spice thread and read by the worker only after the latch
     * has been released.
     */
    private AuthResponse mAuthResponse;
    private Pinger mPinger;


    @Override
    public SpiceManager getSpiceManager() {
        // Starting here rather than in the constructor means a manager stopped by disconnect is
        // started again on its next use.
        if (!mSpiceManager.isStarted()) {
            mSpiceManager.start(LookAroundApp.getApplication().getApplicationContext());
        }
        return mSpiceManager;
    }

    public SocketApi(SocketApiExceptionListener socketApiExceptionListener) {
        mSocketApiExceptionListener = socketApiExceptionListener;
    }

    /**
     * False before the worker has created the socket, after disconnect has nulled it, and while
     * the client is between reconnects.
     */
    public boolean isConnected() {
        return mSocket != null && mSocket.connected();
    }

    /**
     * Returns at once, and all the work happens on two new threads. It throws if a live socket
     * already exists or if the token is null. The same token is used for the auth request and for
     * the socket cookie.
     */
    public void connect(final Context context, final String token) {
        if (isConnected()) {
            throw new RuntimeException("Зачем нам еще одно соеденение, при живом то сокете?!");
        }
        if (token == null) {
            throw new NullPointerException("token is null");
        }
        mContext = context;
        // This must run off the caller's thread because it blocks on a latch until the auth
        // request answers.
        final Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // An earlier connect's answer must not stand in for this one's.
                    mAuthResponse = null;
                    // One count that either callback releases, so await returns on both success
                    // and failure.
                    final CountDownLatch latch = new CountDownLatch(1);

                    getSpiceManager().execute(new AuthRequest(token), new SimpleRequestListener<AuthResponse>() {
                        @Override
                        public void onRequestFailure(SpiceException spiceException) {
                            latch.countDown();
                        }

                        @Override
                        public void onRequestSuccess(AuthResponse authResponse) {
                            mAuthResponse = authResponse;
                            latch.countDown();
                        }
                    });
                    // If the watchdog interrupts while the thread waits here, await throws
                    // InterruptedException. The catch below then ends the thread and no socket is
                    // created.
                    latch.await();

                    // A null response means the auth request failed. In that case mAuthComplete
                    // stays false and the watchdog reports no connection.
                    if (mAuthResponse != null) {
                        // A positive error code still marks auth as complete, so the watchdog
                        // reports the connection as up because the server did answer. Code 9904
                        // hands the whole response to the listener, and any other code hands over
                        // only the number.
                        if (mAuthResponse.getError() > 0) {
                            mAuthComplete = true;
                            if (mAuthResponse.getError() == 9904) {
                                mSocketApiExceptionListener.onExceptionEvent(mAuthResponse);
                            } else {
                                mSocketApiExceptionListener.onExceptionEvent(mAuthResponse.getError());
                            }
                        } else {
                            // A successful auth empties the stored blocked_till value and posts a
                            // CurrentUserBlockedEvent carrying null.
                            PrefHelper.setStringPreference("blocked_till", "");
                            EventBus.getDefault().post(new CurrentUserBlockedEvent(null));

                            // forceNew gives this socket its own Manager instead of reusing a
                            // cached one for the same URL. With reconnection on, the client
                            // retries after drops, and each retry that succeeds fires
                            // EVENT_CONNECT again.
                            IO.Options opts = new IO.Options();
                            opts.forceNew = true;
                            opts.reconnection = true;
                            mSocket = IO.socket(ServerApi.BASE_SOCKET_URL, opts);

                            // Each transport the Manager creates, whether polling or websocket,
                            // gets a listener that puts the token into the Cookie request header
                            // as look-auth-token. This is how the socket connection carries the
                            // user's session.
                            mSocket.io().on(Manager.EVENT_TRANSPORT, new Emitter.Listener() {
                                @Override
                                public void call(Object... args) {
                                    Transport transport = (Transport) args[0];
                                    transport.on(Transport.EVENT_REQUEST_HEADERS, new Emitter.Listener() {
                                        @Override
                                        public void call(Object... args) {
                                            Map<String, List<String>> headers = (Map<String, List<String>>) args[0];
                                            headers.put("Cookie", Arrays.asList(new String[]{"look-auth-token=" + token + ";"}));
                                        }
                                    });
                                }
                            });

                            mSocket.connect();

                            mSocket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {

                                @Override
                                public void call(Object... args) {
                                }
                            });

                            // This runs on the first connect and on every reconnect. It starts a
                            // Pinger only when none is running, then fetches the messages still
                            // undelivered for mCurrentChatId and acknowledges their ids with
                            // SetDeliveredRequest, ignoring the reply.
                            mSocket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {

                                @Override
                                public void call(Object... args) {
                                    // A reconnect keeps the pinger that is still running.
                                    if (mPinger == null || !mPinger.isAlive()) {
                                        mPinger = new Pinger();
                                        mPinger.start();
                                    }
                                    getSpiceManager().execute(new GetUndeliveredMessagesRequest(PrefHelper.getUser().getToken(), mCurrentChatId), new SimpleRequestListener<GetUndeliveredMessagesResponse>() {
                                        @Override
                                        public void onRequestSuccess(GetUndeliveredMessagesResponse getUndeliveredMessagesResponse) {
                                            SetDeliveredJson setDeliveredJson = new SetDeliveredJson();
                                            setDeliveredJson.setIds(getUndeliveredMessagesResponse.getMessagesIds());
                                            getSpiceManager().execute(new SetDeliveredRequest(PrefHelper.getUser().getToken(), setDeliveredJson), new SimpleRequestListener<>());
                                        }
                                    });
                                }

                            });

                            // Handles public-chat messages, which are always stored with CHAT_ID
                            // 0. They are marked read only while the public chat is open. For
                            // example, with private chat 5 open, the row gets IS_READ 0. Messages
                            // from a blocked sender are dropped, and notifying ChatsTable lets
                            // chat lists reload.
                            mSocket.on("chat-new-message", new Emitter.Listener() {

                                @Override
                                public void call(Object... args) {
                                    JSONObject data = (JSONObject) args[0];
                                    if (data != null) {
                                        String messageString = args[0].toString();
                                        SocketMessage message = new Gson().fromJson(messageString, SocketMessage.class);
                                        if (!DbController.isUserBlocked(message.getUuid())) {
                                            ContentValues contentValues = message.toContentValues();
                                            if (mCurrentChatId == 0) {
                                                contentValues.put(MessagesTable.Columns.IS_READ.getName(), 1);
                                            } else {
                                                contentValues.put(MessagesTable.Columns.IS_READ.getName(), 0);
                                            }
                                            contentValues.put(MessagesTable.Columns.CHAT_ID.getName(), 0);
                                            ContentResolver contentResolver = mContext.getContentResolver();
                                            contentResolver.insert(MessagesTable.URI, contentValues);
                                            contentResolver.notifyChange(ChatsTable.URI, null);
                                        }
                                    }
                                }
                            });

                            // Handles private messages. The chat id comes from
                            // DbController.getChatId(sender uuid, 1). If the open chat is 12 and
                            // the lookup also returns 12, the row is stored as read; any other
                            // lookup result stores it as unread. Blocked senders are dropped in
                            // the same way as public messages.
                            mSocket.on("private-new-message", new Emitter.Listener() {

                                @Override
                                public void call(Object... args) {
                                    ContentResolver contentResolver = mContext.getContentResolver();
                                    String messageString = args[0].toString();
                                    SocketMessage message = new Gson().fromJson(messageString, SocketMessage.class);
                                    if (!DbController.isUserBlocked(message.getUuid())) {
                                        int chatId = DbController.getChatId(message.getUuid(), 1);
                                        ContentValues contentValues = message.toContentValues();
                                        if (mCurrentChatId == chatId) {
                                            contentValues.put(MessagesTable.Columns.IS_READ.getName(), 1);
                                        } else {
                                            contentValues.put(MessagesTable.Columns.IS_READ.getName(), 0);
                                        }
                                        contentValues.put(MessagesTable.Columns.CHAT_ID.getName(), chatId);
                                        contentResolver.insert(MessagesTable.URI, contentValues);
                                        contentResolver.notifyChange(ChatsTable.URI, null);
                                    }
                                }
                            });

                            // The server confirms a public message. The row is found by the client
                            // timestamp it was created with, gets the DELIVERED ordinal, and has
                            // its CREATED value replaced by the server's messageDate. From then on
                            // that row matches the server time, not the local one.
                            mSocket.on("chat-deliver-message", new Emitter.Listener() {

                                @Override
                                public void call(Object... args) {
                                    JSONObject data = (JSONObject) args[0];
                                    SetDeliveredMessageResponse message = new Gson().fromJson(data.toString(), SetDeliveredMessageResponse.class);
                                    ContentValues values = new ContentValues();
                                    values.put(MessagesTable.Columns.CREATED.getName(), message.getMessageDate());
                                    values.put(MessagesTable.Columns.DELIVERED.getName(), MessageStatus.DELIVERED.ordinal());
                                    ContentResolver contentResolver = mContext.getContentResolver();
                                    contentResolver.update(MessagesTable.URI, values, MessagesTable.Columns.CREATED + "=" + message.getCreated(), null);
                                }
                            });

                            mSocket.on("private-deliver-message", new Emitter.Listener() {

                                @Override
                                public void call(Object... args) {
                                    JSONObject data = (JSONObject) args[0];
                                    SetDeliveredMessageResponse message = new Gson().fromJson(data.toString(), SetDeliveredMessageResponse.class);
                                    // Error 10001 is passed to the listener, the pending message
                                    // row is deleted, and the recipient is marked offline. Any
                                    // other reply is treated as a delivery and updated the same
                                    // way as a public message.
                                    if (message.getError() == 10001) {
                                        mSocketApiExceptionListener.onExceptionEvent(10001);
                                        ContentResolver contentResolver = mContext.getContentResolver();
                                        contentResolver.delete(MessagesTable.URI, MessagesTable.Columns.CREATED + "=" + message.getCreated(), null);
                                        ContentValues contentValues = new ContentValues();
                                        contentValues.put(UsersAroundTable.Columns.ONLINE.getName(), 0);
                                        // The uuid is quoted with sqlEscapeString. Because
                                        // String.valueOf is applied first, a null uuid becomes the
                                        // text null.
                                        String where = UsersAroundTable.Columns.UUID + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(message.getToUuid()));
                                        contentResolver.update(UsersAroundTable.URI, contentValues, where, null);
                                    } else {
                                        ContentValues values = new ContentValues();
                                        values.put(MessagesTable.Columns.CREATED.getName(), message.getMessageDate());
                                        values.put(MessagesTable.Columns.DELIVERED.getName(), MessageStatus.DELIVERED.ordinal());

                                        ContentResolver contentResolver = mContext.getContentResolver();
                                        contentResolver.update(MessagesTable.URI, values, MessagesTable.Columns.CREATED + "=" + message.getCreated(), null);
                                    }
                                }
                            });

                            // A joining user is inserted as a new UsersAroundTable row built by
                            // toContentValues with false as its second argument.
                            mSocket.on("chat-new-member", new Emitter.Listener() {

                                @Override
                                public void call(Object... args) {
                                    JSONObject data = (JSONObject) args[0];
                                    // The shared ServerApi.GSON is used so that its Sex adapter
                                    // applies; the update handler needs that to call
                                    // getSex().toInt().
                                    User user = ServerApi.GSON.fromJson(data.toString(), User.class);
                                    ContentResolver contentResolver = mContext.getContentResolver();
                                    contentResolver.insert(UsersAroundTable.URI, UsersAroundTable.toContentValues(user, false));
                                }
                            });

                            mSocket.on("chat-update-member", new Emitter.Listener() {

                                @Override
                                public void call(Object... args) {
                                    JSONObject data = (JSONObject) args[0];
                                    User user = ServerApi.GSON.fromJson(data.toString(), User.class);
                                    ContentResolver contentResolver = mContext.getContentResolver();
                                    ContentValues values = new ContentValues();
                                    // Only these five profile columns change, so the row's other
                                    // columns, such as ONLINE, keep their values.
                                    values.put("sex", user.getSex().toInt());
                                    values.put("avatar", user.getAvatar());
                                    values.put("age", user.getAge());
                                    values.put("nickname", user.getNickname());
                                    values.put("open_location", user.getOpenLocation());

                                    String where = UsersAroundTable.Columns.UUID + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(user.getUuid()));
                                    contentResolver.update(UsersAroundTable.URI, values, where, null);
                                }
                            });

                            // A leaving user keeps their row but is marked offline. A plain Gson
                            // is enough here because only the uuid is read.
                            mSocket.on("chat-leave-member", new Emitter.Listener() {

                                @Override
                                public void call(Object... args) {
                                    JSONObject data = (JSONObject) args[0];
                                    User user = new Gson().fromJson(data.toString(), User.class);
                                    String uuid = user.getUuid();
                                    ContentResolver contentResolver = mContext.getContentResolver();
                                    ContentValues contentValues = new ContentValues();
                                    contentValues.put(UsersAroundTable.Columns.ONLINE.getName(), 0);
                                    String where = String.format("%s=%s", UsersAroundTable.Columns.UUID.getName(), DatabaseUtils.sqlEscapeString(String.valueOf(uuid)));
                                    contentResolver.update(UsersAroundTable.URI, contentValues, where, null);
                                }
                            });
                            
                            // Opens LoginActivity as a new task with the back stack cleared.
                            // FLAG_ACTIVITY_NEW_TASK is required because mContext may not be an
                            // Activity.
                            mSocket.on("chat-user-killed", new Emitter.Listener() {
								
								@Override
								public void call(Object... args) {
									Intent intent = new Intent(mContext, LoginActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
									mContext.startActivity(intent);
								}
							});

                            mSocket.on("error", new Emitter.Listener() {

                                @Override
                                public void call(Object... args) {
                                }

                            });
                            // Set only after every handler is registered, so a true value means
                            // the socket is fully wired.
                            mAuthComplete = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
        // Cleared before the threads start so the watchdog cannot see a true value left over from
        // an earlier connect.
        mAuthComplete = false;
        thread.start();

        // A fixed three-second check. If auth has not completed, it interrupts the worker, which
        // wakes latch.await, and posts false; otherwise it posts true. A server auth error also
        // counts as completed and posts true.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                    if (!mAuthComplete) {
                        //соеденение не произошло, таймаут
                        thread.interrupt();
                        EventBus.getDefault().post(new InternetConnectionEvent(false));
                    } else {
                        EventBus.getDefault().post(new InternetConnectionEvent(true));
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }).start();
    }

    /**
     * The message is serialized to a JSON string and emitted as a string payload. created is the
     * client timestamp that the later deliver event matches against the CREATED column. With no
     * socket the message is dropped, not queued.
     */
    public void sendMessageViaSocket(long created, String message) {
        SendMessageGson sendMessageGson = new SendMessageGson(message, created);
        String json = new Gson().toJson(sendMessageGson);
        if (mSocket != null) {
            mSocket.emit("chat-send-message", json);
        }
    }

    /**
     * Works like sendMessageViaSocket, with the recipient's uuid added to the payload and sent
     * under the private event name.
     */
    public void sendPrivateMessageViaSocket(long created, String message, String toUuid) {
        SendPrivateMessageGson privateMessageGson = new SendPrivateMessageGson(toUuid, message, created);
        String json = new Gson().toJson(privateMessageGson);
        if (mSocket != null) {
            mSocket.emit("private-send-message", json);
        }
    }

    private void sendPing() {
        if (mSocket != null) {
            mSocket.emit("ping");
        }
    }

    /**
     * Emits the named event with no payload, and does nothing when no socket exists.
     */
    public void emit(String query) {
        if (mSocket != null) {
            mSocket.emit(query);
        }
    }

    /**
     * Nulling the socket makes isConnected false, so the Pinger leaves its loop after its current
     * sleep. The mPinger field is kept, and the next EVENT_CONNECT checks whether it is still
     * alive.
     */
    public void disconnect() {
        if (mSocket != null) {
            mSocket.disconnect();
            mSocket = null;
        }
        if (getSpiceManager().isStarted()) {
            getSpiceManager().shouldStop();
        }
    }

    /**
     * Read by the message handlers on the socket's event thread. Pass 0 while the public chat is
     * shown and the private chat's id while one is open.
     */
    public void setCurrentChatId(int chatId) {
        mCurrentChatId = chatId;
    }

    /**
     * Emits a ping, then sleeps 60 seconds, and checks isConnected before each round. It stops
     * when the socket drops or is nulled, or when it is interrupted.
     */
    private class Pinger extends Thread {

        public Pinger() {
            super();
            setName("SocketPinger");
        }

        @Override
        public void run() {
            while (isConnected()) {
                sendPing();
                try {
                    Thread.sleep(1000 * 60);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }

    }


}
