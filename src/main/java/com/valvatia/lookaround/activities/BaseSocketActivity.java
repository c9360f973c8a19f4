/*
 * Binds activities to SocketService for the span between onStart and onStop, and registers them
 * for network callbacks over the same span. When the ServiceConnection connects, it stores the
 * service and calls the onConnectedToSocket hook; mSocketService is null before that and after
 * onStop, so subclasses must check it. onCreate and onStart install a custom ActionBarView and
 * then call the abstract validateActionBar so each screen can adjust it. onClick handles clicks
 * shared across screens, and updateUserList asks the server for nearby users using the stored
 * coordinates and the current user's token.
 */
package com.valvatia.lookaround.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.valvatia.lookaround.LookAroundApp;
import com.valvatia.lookaround.R;
import com.valvatia.lookaround.SocketService;
import com.valvatia.lookaround.api.gson.GetNearbyUsersJson;
import com.valvatia.lookaround.api.listeners.SimpleRequestListener;
import com.valvatia.lookaround.api.requests.GetNearbyUsersRequest;
import com.valvatia.lookaround.db.UsersAroundTable;
import com.valvatia.lookaround.dialogs.BlockUserDialog;
import com.valvatia.lookaround.gps.LocationChangedEvent;
import com.valvatia.lookaround.helpers.PrefHelper;
import com.valvatia.lookaround.internet.NetworkManager;
import com.valvatia.lookaround.model.User;
import com.valvatia.lookaround.widgets.ActionBarView;

/**
 * Base class for activities that require access to {@link com.valvatia.lookaround.SocketService}
 */
public abstract class BaseSocketActivity extends BaseActivity implements
        NetworkManager.NetworkCallback, View.OnClickListener {
    /**
     * Id of the users loader. It differs from ChatActivity's LOADER_MESSAGES (10000), so both
     * loaders can live in one LoaderManager.
     */
    protected static final int LOADER_USERS = 10001;

    /**
     * ChatActivity declares the same value 102, so an edit started from the avatar click here
     * reaches its EDIT_PROFILE_INTENT_CODE branch.
     */
    private static final int EDIT_PROFILE_INTENT_CODE = 102;

    protected SocketService mSocketService;
    protected ServiceConnection mServerConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Assumes SocketService returns its ServiceBinder. The field is set before the hook
            // runs so that overrides can use mSocketService.
            mSocketService = ((SocketService.ServiceBinder) binder).getService();
            onConnectedToSocket();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called only when the service connection is lost unexpectedly; onStop nulls the field
            // itself for a normal unbind.
            mSocketService = null;
        }
    };

    private NetworkManager mNetworkManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onStart, which registers it.
        mNetworkManager = new NetworkManager();
        setupActionBar();
    }

    /**
     * Callback for registering listeners
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Runs again on every start, so a new ActionBarView is installed each time.
        setupActionBar();
        // Reloads the user from preferences before binding, so updateUserList and subclasses use
        // the current token.
        mCurrentUser = PrefHelper.getUser();
        // BIND_AUTO_CREATE starts the service if it is not already running.
        bindToSocket();
        mNetworkManager.registerContext(this, this);
    }

    /**
     * Method for binding to socket service
     */
    protected void bindToSocket() {
        Intent intent = new Intent(this, SocketService.class);
        bindService(intent, mServerConn, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with bindService in onStart. The field is cleared by hand because a normal unbind
        // does not call onServiceDisconnected.
        unbindService(mServerConn);
        mSocketService = null;
        mNetworkManager.unregisterContext(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Location updates are ignored at this level.
     */
    @Override
    public void onEvent(LocationChangedEvent event) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivUserAvatar:
                Intent intent = new Intent(this, EditProfileActivity.class);
                startActivityForResult(intent, EDIT_PROFILE_INTENT_CODE);
                break;
            case R.id.btnCreatePrivateChat:
                // The activity is started from the application context, which requires
                // FLAG_ACTIVITY_NEW_TASK.
                Intent intentUserList = new Intent(LookAroundApp
                        .getApplication(), UserListActivity.class);
                intentUserList.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                LookAroundApp.getApplication().startActivity(intentUserList);
                break;
            case R.id.avatarImage:
                Intent avatarIntent = new Intent(this, UserInfoActivity.class);
                String uuid = (String) v.getTag();
                avatarIntent.putExtra("uuid", uuid);
                startActivity(avatarIntent);
                break;
            case R.id.btnLockUser:
                String lockUuid = (String) v.getTag();
                // Here the tag is a uuid String, and the User is read from the local table.
                User user = UsersAroundTable.getUserByUuid(lockUuid);

                BlockUserDialog dialog = new BlockUserDialog();
                Bundle bundle = new Bundle();
                bundle.putSerializable("user", user);
                dialog.setArguments(bundle);
                dialog.show(getFragmentManager(), dialog.getClass().getSimpleName());
                break;
            case R.id.userInfoView:
                Intent userInfoIntent = new Intent(this, UserInfoActivity.class);
                String userInfoUuid = (String) v.getTag();
                userInfoIntent.putExtra("uuid", userInfoUuid);
                startActivity(userInfoIntent);
                break;
        }
    }

    /**
     * Method for requesting new users list
     */
    public void updateUserList() {
        GetNearbyUsersJson getNearbyUsers = new GetNearbyUsersJson(
                PrefHelper.getFloatPreference("lat"),
                PrefHelper.getFloatPreference("lng"));
        String bssid = NetworkManager.getBssid(this);
        // The BSSID is sent only when one is available.
        if (bssid != null) {
            getNearbyUsers.setBssid(bssid);
        }
        // Needs mCurrentUser to be non-null, which normally means onStart has already loaded it
        // from preferences.
        getSpiceManager().execute(new GetNearbyUsersRequest(getNearbyUsers, mCurrentUser.getToken()),
                new SimpleRequestListener());
    }

    /**
     * Callback when activity connect to socket
     */
    public void onConnectedToSocket() {
    }

    /**
     * Method that is used to setup action bar
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, and the custom view
        // is then skipped.
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            ActionBarView actionBarView = new ActionBarView(this);
            actionBar.setCustomView(actionBarView);
            Toolbar parent = (Toolbar) actionBarView.getParent();
            // Assumes the custom view's parent is a Toolbar; zero insets let the view span the
            // full width.
            parent.setContentInsetsAbsolute(0, 0);
            // Called after the custom view is installed so subclasses can find its child views.
            validateActionBar(actionBar);
        }
    }

    /**
     * Abtract method to handle custom action bar
     *
     * @param actionBar action bar object
     */
    protected abstract void validateActionBar(ActionBar actionBar);

    /**
     * Callback for network change
     */
    @Override
    public void onConnectionChanged() {

    }
}
