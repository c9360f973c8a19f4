/*
 * Shows one chat's messages, loaded from MessagesTable through a CursorLoader into ChatView's
 * adapter, and sends typed messages through the bound SocketService. The chat id comes from the
 * "chat_id" intent extra (0 if absent). Each start checks the stored user: with a user the
 * messages loader starts, without one LoginActivity opens and this activity finishes. While
 * connected it tells the service which chat is open and clears that on stop. Each resume marks the
 * chat read and deletes messages still in SENDING state on a background thread.
 */
package com.valvatia.lookaround.activities;

import android.app.Activity;
import android.app.LoaderManager;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import com.crashlytics.android.Crashlytics;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.valvatia.lookaround.LookAroundApp;
import com.valvatia.lookaround.R;
import com.valvatia.lookaround.api.gson.GetNearbyUsersJson;
import com.valvatia.lookaround.api.listeners.SimpleRequestListener;
import com.valvatia.lookaround.api.requests.GetNearbyUsersRequest;
import com.valvatia.lookaround.db.MessagesTable;
import com.valvatia.lookaround.helpers.PrefHelper;
import com.valvatia.lookaround.internet.InternetConnectionEvent;
import com.valvatia.lookaround.internet.NetworkManager;
import com.valvatia.lookaround.model.AppUser;
import com.valvatia.lookaround.model.MessageStatus;
import com.valvatia.lookaround.widgets.ChatView;

public class ChatActivity extends BaseSocketActivity implements
        LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, AdapterView.OnItemClickListener,
        EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener,
        ChatView.ISendMessage {

    public static final int LOGIN_INTENT_CODE = 101;
    /**
     * Same value as BaseSocketActivity's private code, so edits launched by its avatar click are
     * handled below.
     */
    private static final int EDIT_PROFILE_INTENT_CODE = 102;
    /**
     * Differs from LOADER_USERS (10001), so both loaders can exist together.
     */
    public static final int LOADER_MESSAGES = 10000;

    protected ChatView mChatView;
    private int mChatId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // Falls back to 0 when the intent has no "chat_id" extra.
        mChatId = getIntent().getIntExtra("chat_id", 0);

        mCurrentUser = PrefHelper.getUser();
        setupAndCheckEmulator(mCurrentUser);

        setupChatView();
    }

    /**
     * Activity callback
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Re-read on each start so that the loader created below and the id sent to the service
        // use the intent's current value.
        mChatId = getIntent().getIntExtra("chat_id", 0);

        mCurrentUser = PrefHelper.getUser();
        setupAndCheckEmulator(mCurrentUser);

        setupChatView();
        // The first-launch popup is checked on every start.
        checkAndLaunchPopup();
    }

    /**
     * Activity callback
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so messages that arrived while this screen was hidden are marked
        // read.
        updateChatValues();
    }

    /**
     * Callback when activity connects to socket
     */
    @Override
    public void onConnectedToSocket() {
        super.onConnectedToSocket();
        // Safe from null here because this is only called from onServiceConnected after
        // mSocketService is assigned.
        mSocketService.setChatId(mChatId);
    }

    /**
     * Activity callback
     */
    @Override
    protected void onStop() {
        // The service may not be connected yet. removeChatId must run before super.onStop, which
        // unbinds and nulls mSocketService.
        if (mSocketService != null) {
            mSocketService.removeChatId();
        }
        super.onStop();
        mChatView.hideKeyboard(mChatView.mMessageEditText);
        // Destroying the loader makes the next start's initLoader build a new query with the
        // current mChatId, instead of reusing the old loader.
        getLoaderManager().destroyLoader(LOADER_MESSAGES);
    }

    /**
     * Callback for activity result
     * @param requestCode calling code intent
     * @param resultCode result
     * @param data data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case LOGIN_INTENT_CODE:
                    // The login result must carry a parcelable "user" extra.
                    mCurrentUser = data.getParcelableExtra("user");
                    setUp();
                    break;
                case EDIT_PROFILE_INTENT_CODE:
                    // After editing a profile, the user is re-read from preferences and the loader
                    // is set up again.
                    mCurrentUser = PrefHelper.getUser();
                    setUp();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Overriding parent method
     * @param actionBar action bar object
     */
    @Override
    protected void validateActionBar(ActionBar actionBar) {
        // Hides the arrow inside the ActionBarView installed by the base class.
        findViewById(R.id.ivArrow).setVisibility(View.GONE);
    }

    /**
     * Method for displaying list of messages
     */
    private void setupChatView() {
        mChatView = (ChatView) findViewById(R.id.chatView);
        mChatView.setOnSendMessageListener(this);
        mChatView.setChatId(mChatId);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notification of the app whenever a chat is shown.
        notificationManager.cancelAll();
    }

    private void setupAndCheckEmulator(AppUser currentUser) {
        if (currentUser != null) {
            setUp();

            // Only on an emulator, an extra nearby-users request is sent using the given user's
            // token.
            if (LookAroundApp.isAndroidEmulator()) {
                GetNearbyUsersJson getNearbyUsers = new GetNearbyUsersJson(
                        PrefHelper.getFloatPreference("lat"),
                        PrefHelper.getFloatPreference("lng"));
                String bssid = NetworkManager.getBssid(this);
                if (bssid != null) {
                    getNearbyUsers.setBssid(bssid);
                }
                getSpiceManager().execute(new GetNearbyUsersRequest(getNearbyUsers,
                        currentUser.getToken()), new SimpleRequestListener());
            }

            Crashlytics.setUserName(currentUser.getNickname());
        } else {
            redirectToLogin();
        }
    }

    /**
     * Method for launching login activity
     */
    public void redirectToLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivityForResult(intent, LOGIN_INTENT_CODE);
        // Finishing right after starting login keeps this screen off the back stack.
        finish();
    }

    /**
     * Method for launching messages loader
     */
    private void setUp() {
        // Reuses a live loader with this id; because onStop destroys it, each start normally
        // creates a new one.
        getLoaderManager().initLoader(LOADER_MESSAGES, null, this);
    }

    /**
     * Callback for person click on emoji backspace
     * @param v view
     */
    @Override
    public void onEmojiconBackspaceClicked(View v) {
        mChatView.deleteEmoji();
    }

    /**
     * Callback for person click on emoji
     * @param emojicon emoji object
     */
    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        mChatView.addEmojiIcon(emojicon);
    }

    /**
     * Overriden back press callback to properly process smiles panel open state
     */
    @Override
    public void onBackPressed() {
        // The first back press closes the smiles panel, and only a later one leaves the screen.
        if (mChatView.isSmilesVisible()) {
            mChatView.toggleSmilesLayout();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onEventMainThread(InternetConnectionEvent event) {
        super.onEventMainThread(event);
        if (getSupportActionBar() != null) {
            // Binds again when the internet returns and a user is logged in; the action bar is
            // shown either way.
            if (event.isInetAvailable() && mCurrentUser != null) {
                bindToSocket();
            }
            getSupportActionBar().show();
        }
    }

    /**
     * Callback for loader creation
     * @param id loader id
     * @param args additional args for loader
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader;
        switch (id) {
            case LOADER_MESSAGES:
                // Oldest messages come first.
                String sortOrder = MessagesTable.Columns.CREATED + " ASC";
                // The selection is null while selectionArgs holds a column name and the chat id,
                // so filtering by chat depends on how the provider behind MessagesTable.URI reads
                // these arguments.
                String[] selectionArgs = { "chat_id", String.valueOf(mChatId) };
                loader = new CursorLoader(this, MessagesTable.URI, null,
                        null, selectionArgs, sortOrder);
                break;
            default:
                // Other ids, such as the users loader, go to the base implementation.
                loader = super.onCreateLoader(id, args);
        }
        return loader;
    }

    /**
     * Callback for loader finished
     * @param loader loader that finished
     * @param data resultant cursor
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);
        switch (loader.getId()) {
            case LOADER_MESSAGES:
                // The current user's uuid is given to the adapter before the new cursor, so rows
                // are bound with it.
                mChatView.getMessagesAdapter().setCurrentUser(mCurrentUser.getUuid());
                mChatView.getMessagesAdapter().changeCursor(data);
                break;
            default:
                break;
        }
    }

    /**
     * Callback for loader reset
     * @param loader loader instance
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case LOADER_MESSAGES:
                // Drops the adapter's reference to the cursor the loader is releasing.
                mChatView.getMessagesAdapter().changeCursor(null);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {}

    /**
     * Callback from chat view about sending public messages
     * @param created message timestamp
     * @param message message string itself
     */
    @Override
    public void onPublicSend(long created, String message) {
        // Requires a connected service; mSocketService is null before connection and after onStop.
        mSocketService.sendPublicMessage(created, message);
    }

    /**
     * Callback from chat view about sending private messages
     * @param created message timestamp
     * @param message message string itself
     */
    @Override
    public void onPrivateSend(long created, String message, String uuid) {
        mSocketService.sendPrivateMessage(created, message, uuid);
    }

    /**
     * Method for marking chat messages as read and removing messages still in sending state
     */
    public void updateChatValues() {
        // Database writes run off the main thread; nothing waits for them to finish.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MessagesTable.setMessageRead(mChatId);
                ContentResolver contentResolver = getContentResolver();
                // Delivery status is stored as the enum's ordinal, so reordering MessageStatus
                // constants would change which rows this deletes.
                contentResolver.delete(MessagesTable.URI, MessagesTable.Columns.DELIVERED.getName() +
                        " = " + MessageStatus.SENDING.ordinal(), null);
            }
        }).start();
    }

    private void launchPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be dismissed with back; only OK sets "launched_before", so until then
        // the popup reappears on every start.
        builder.setMessage(getResources().getString(R.string.popup_text))
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        PrefHelper.setBooleanPreference("launched_before", true);
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void checkAndLaunchPopup() {
        // When the preference is unset or false, the popup is shown.
        if (!PrefHelper.getBooleanPreference("launched_before")) {
            launchPopup();
        }
    }
}
