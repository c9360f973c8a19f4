/*
 * Shows nearby users in a list with pull-to-refresh. The rows come from the shared LOADER_USERS
 * loader, filtered by the chosen sex, the age range, the online flag and the current user's uuid.
 * Each finished load swaps the cursor into UsersAdapter. The map/list switch opens MapsActivity
 * when checked, and onStart unchecks it again. Pulling to refresh calls updateUserList, and the
 * spinner stops when any loader finishes or resets.
 */
package com.valvatia.lookaround.activities;

import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;

import com.valvatia.lookaround.LookAroundApp;
import com.valvatia.lookaround.R;
import com.valvatia.lookaround.adapters.UsersAdapter;
import com.valvatia.lookaround.db.UsersAroundTable;
import com.valvatia.lookaround.helpers.PrefHelper;
import com.valvatia.lookaround.model.Sex;

import java.util.ArrayList;
import java.util.List;

/**
 * List screen of nearby users with pull-to-refresh. It uses the same loader id, LOADER_USERS, as the
 * map screen.
 */
public class UserListActivity extends BaseMapsAndUserListActivity {

    /**
     * Created only when a stored user exists, yet the loader callbacks use it without a null
     * check.
     */
    private UsersAdapter mUsersAdapter;
    private SwipeRefreshLayout mSwipeRefreshUsers;
    private Switch mMapOrListSwitch;
    /**
     * Sex.ALL until onSexChanged sets it; onCreateLoader reads it on every restart.
     */
    private Sex mSelectedSex = Sex.ALL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layoutMapOrList = (LinearLayout) findViewById(R.id.layoutMapOrList);
        // Hides the layoutMapOrList container on this screen.
        layoutMapOrList.setVisibility(View.GONE);

        ListView listView = (ListView) findViewById(R.id.users_list);

        setupSwipeRefreshUsers();

        mCurrentUser = PrefHelper.getUser();
        if (mCurrentUser != null) {
            // The adapter gets the current user's uuid along with the context.
            mUsersAdapter = new UsersAdapter(this, mCurrentUser.getUuid());
            mUsersAdapter.setOnClickListener(this);
            listView.setAdapter(mUsersAdapter);
        }

        setupMapOrListSwitch();

        // The loader starts before updateUserList, which is the same call a pull-to-refresh makes.
        startLoader(this);

        updateUserList();
    }

    private void setupMapOrListSwitch() {

        mMapOrListSwitch = (Switch) findViewById(R.id.swMapOrList);
        // Unchecked means list. It is set before the listener is attached, so it does not trigger
        // navigation.
        mMapOrListSwitch.setChecked(false);

        mMapOrListSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Checking opens the map screen from the application context, which needs
                // FLAG_ACTIVITY_NEW_TASK; unchecking sets it to false again.
                if (isChecked) {
                    Intent intent = new Intent(LookAroundApp.getApplication(), MapsActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    LookAroundApp.getApplication().startActivity(intent);
                } else {
                    mMapOrListSwitch.setChecked(false);
                }
            }
        });
    }

    private void setupSwipeRefreshUsers() {
        mSwipeRefreshUsers = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshUsers);
        // From API 23 colors come through ContextCompat, and older versions use
        // Resources.getColor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mSwipeRefreshUsers.setColorSchemeColors(ContextCompat.getColor(this, R.color.look_text_blue),
                    ContextCompat.getColor(this, R.color.look_orange_dark));
        } else {
            mSwipeRefreshUsers.setColorSchemeColors(getResources().getColor(R.color.look_text_blue),
                    getResources().getColor(R.color.look_orange_dark));
        }

        mSwipeRefreshUsers.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner started by the pull is stopped in onLoadFinished or onLoaderReset.
                updateUserList();
            }
        });
    }

    @Override
    protected void validateActionBar(ActionBar actionBar) {

        findViewById(R.id.ivLookaround).setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();

        restartLoader(this);
        // Returning from the map leaves the switch checked, so it is reset here. The listener then
        // gets false, and setting false again changes nothing and starts no loop.
        mMapOrListSwitch.setChecked(false);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Loader<Cursor> loader = null;
        switch (id) {
            case LOADER_USERS:

                List<String> criteria = new ArrayList<>();

                if (!mSelectedSex.equals(Sex.ALL)) {
                    criteria.add(String.format("%s=%d", UsersAroundTable.Columns.SEX.getName(), mSelectedSex.toInt()));
                }

                int from = getAgeFrom();
                // Strict comparisons with shifted bounds make the range inclusive: ages 20 to 35
                // give AGE > 19 and AGE < 36.
                criteria.add(String.format("%s>%d", UsersAroundTable.Columns.AGE.getName(), from - 1));

                int to = getAgeTo();
                criteria.add(String.format("%s<%d", UsersAroundTable.Columns.AGE.getName(), to + 1));

                criteria.add(String.format("%s=%d", UsersAroundTable.Columns.ONLINE.getName(), 1));
                // Unlike the map screen there is no OPENED condition, so the list can show users
                // the map leaves out.
                criteria.add(String.format("%s <> '%s'", UsersAroundTable.Columns.UUID.getName(), mCurrentUser.getUuid()));

                // The conditions are joined with AND into one selection string, with no selection
                // arguments or sort order.
                loader = new CursorLoader(this, UsersAroundTable.URI, null, TextUtils.join(" AND ", criteria), null, null);
                break;

            default:
                loader = super.onCreateLoader(id, args);
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);

        switch (loader.getId()) {
            case LOADER_USERS:
                // The adapter takes the new cursor and the refresh indicator is turned off.
                mUsersAdapter.changeCursor(data);
                mSwipeRefreshUsers.setRefreshing(false);
                break;

            // Any loader finishing stops the refresh spinner, not only the users loader.
            default:
                mSwipeRefreshUsers.setRefreshing(false);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {

            case LOADER_USERS:
                // Passing null drops the adapter's hold on the cursor the loader is about to
                // release.
                mUsersAdapter.changeCursor(null);
                mSwipeRefreshUsers.setRefreshing(false);
                break;

            default:
                mSwipeRefreshUsers.setRefreshing(false);
                break;
        }
    }

    @Override
    public void onSexChanged(Sex selectedSex) {

        mSelectedSex = selectedSex;
        // The stored user is read again so the uuid exclusion uses the current value when the
        // loader restarts.
        mCurrentUser = PrefHelper.getUser();
        restartLoader(this);
    }

    @Override
    protected void onResume() {
        // Only calls the superclass, adding nothing of its own.
        super.onResume();
    }


}
