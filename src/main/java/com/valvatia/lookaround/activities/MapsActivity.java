/*
 * Shows nearby users as markers on a Google map, beside a marker for the device's own stored
 * position. The map arrives through getMapAsync into onMapReady. Loads started before then draw
 * nothing, because each drawing step checks mMap first. Each LOADER_USERS load builds a selection
 * from the chosen sex, the age range and the online and opened flags, clears the map, and starts
 * one GetUserOnMap task per user to fetch the avatar off the UI thread and add the marker when it
 * finishes. The location service runs from onStart to onStop.
 */
package com.valvatia.lookaround.activities;

import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.valvatia.lookaround.LookAroundApp;
import com.valvatia.lookaround.R;
import com.valvatia.lookaround.db.UsersAroundTable;
import com.valvatia.lookaround.gps.LocationChangedEvent;
import com.valvatia.lookaround.gps.LocationService;
import com.valvatia.lookaround.helpers.PrefHelper;
import com.valvatia.lookaround.model.AppUser;
import com.valvatia.lookaround.model.MapMarker;
import com.valvatia.lookaround.model.Sex;
import com.valvatia.lookaround.model.User;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Map screen of nearby users. It shares the LOADER_USERS loader id with the list screen, but this
 * screen draws the rows as markers.
 */
public class MapsActivity extends BaseMapsAndUserListActivity implements OnMapReadyCallback, View.OnTouchListener {

    /**
     * Set only in onMapReady and null until then; every method that draws checks it.
     */
    private GoogleMap mMap;

    /**
     * The stored user, read again on each finished load; its nickname is used to leave the own row
     * off the map.
     */
    private AppUser mAppUser;
    private Sex mSelectedSex = Sex.ALL;
    /**
     * Avatar tasks started by the latest load, kept so the next load can cancel them.
     */
    private final List<GetUserOnMap> mMarkerTasks = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCurrentUser = PrefHelper.getUser();

        SwipeRefreshLayout swipeRefreshUsers = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshUsers);
        // This screen has no pull-to-refresh, so the shared layout's refresh view is hidden.
        swipeRefreshUsers.setVisibility(View.GONE);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        mAppUser = PrefHelper.getUser();

        // This can run before onMapReady, and a load that finishes first clears and draws nothing;
        // onStart's restart gives a later chance.
        startLoader(this);

        setupMapOrListSwitch();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Started on every start, since onStop stops it.
        getApplicationContext().startService(new Intent(this, LocationService.class));

        restartLoader(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Loader<Cursor> loader = null;
        switch (id) {
            case LOADER_USERS:

                List<String> criteria = new ArrayList<>();

                // Sex.ALL adds no sex condition.
                if (!mSelectedSex.equals(Sex.ALL)) {
                    criteria.add(String.format("%s=%d", UsersAroundTable.Columns.SEX.getName(), mSelectedSex.toInt()));
                }

                int from = getAgeFrom();
                // Bounds are made inclusive with strict comparisons: ages 18 to 30 give AGE > 17
                // and AGE < 31.
                criteria.add(String.format("%s>%d", UsersAroundTable.Columns.AGE.getName(), from - 1));

                int to = getAgeTo();
                criteria.add(String.format("%s<%d", UsersAroundTable.Columns.AGE.getName(), to + 1));

                criteria.add(String.format("%s=%d", UsersAroundTable.Columns.ONLINE.getName(), 1));
                // Unlike the list screen, the map also requires the OPENED column to be 1.
                criteria.add(String.format("%s=%d", UsersAroundTable.Columns.OPENED.getName(), 1));
                // The current user's uuid is written into the selection text inside single quotes,
                // and rows with that uuid are left out.
                criteria.add(String.format("%s <> '%s'", UsersAroundTable.Columns.UUID.getName(), mCurrentUser.getUuid()));

                // All conditions are joined with AND, and no selection arguments or sort order are
                // passed.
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

                if (mMap != null) {
                    mMap.clear();
                    // Avatar tasks of the earlier load must not add their markers after the clear.
                    for (GetUserOnMap task : mMarkerTasks) {
                        // cancel(false) lets a running download finish but stops AsyncTask from
                        // calling onPostExecute, so no stale marker is added.
                        task.cancel(false);
                    }
                    // Tasks are only ever added while mMap is set, so this list is empty whenever
                    // the block is skipped.
                    mMarkerTasks.clear();
                }

                mAppUser = PrefHelper.getUser();

                // The own marker is added before the others, right after the clear.
                addMeOnMap();

                data.moveToFirst();

                // On an empty cursor moveToFirst leaves it after the last row, so the loop is
                // skipped.
                if (!data.isAfterLast()) {
                    do {
                        User user = UsersAroundTable.cursorToObject(data);

                        // Rows with the app user's nickname are skipped too, on top of the uuid
                        // filter in the selection.
                        if (!user.getNickname().equals(mAppUser.getNickname())) {
                            putUserOnMap(user);
                        }
                        data.moveToNext();
                    } while (!data.isAfterLast());
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case LOADER_USERS:
                    // Nothing to release, because the markers do not keep the cursor.
                    break;
        }
    }

    @Override
    public void onEvent(LocationChangedEvent event) {
        super.onEvent(event);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the event to the view's own handling.
        return false;
    }

    @Override
    protected void validateActionBar(ActionBar actionBar) {
        findViewById(R.id.ivLookaround).setVisibility(View.GONE);
    }

    private void setupMapOrListSwitch() {

        Switch mapOrListSwitch = (Switch) findViewById(R.id.swMapOrList);
        // Checked here means map; this is set before the listener exists, so it does not open the
        // list screen.
        mapOrListSwitch.setChecked(true);

        mapOrListSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Any change of the switch opens the list screen. The application context needs
                // FLAG_ACTIVITY_NEW_TASK to start an activity.
                Intent intent = new Intent(LookAroundApp.getApplication(), UserListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                LookAroundApp.getApplication().startActivity(intent);
            }
        });
    }

    private void putUserOnMap(User user) {

        // A user is skipped only when both coordinates are exactly 0, for example (0, 0). A point
        // such as (0, 12.5) is still placed.
        if (mMap != null && (user.getLatitude() != 0 || user.getLongitude() != 0)) {
            GetUserOnMap getUserOnMap = new GetUserOnMap();
            mMarkerTasks.add(getUserOnMap);
            getUserOnMap.execute(user);
        }
    }

    /**
     * Runs on the task's worker thread. It returns null if the connection or read throws an
     * IOException, or if the stream does not decode as an image.
     */
    private Bitmap getBitmapFromURL(String src) {
        Bitmap myBitmap = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(src);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            myBitmap = BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes the stream and the connection, whether the download worked or not.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return myBitmap;
    }

    private void addMeOnMap() {
        if (mMap != null) {
            // Uses the "lat" and "lng" float preferences for the own marker.
            LatLng coords = new LatLng(PrefHelper.getFloatPreference("lat"), PrefHelper.getFloatPreference("lng"));
            mMap.addMarker(new MarkerOptions()
                    .position(coords).title("It's me"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stops the service started in onStart, so location updates run only while the screen is
        // visible.
        getApplicationContext().stopService(new Intent(this, LocationService.class));
    }

    // Loads the user's avatar in the background and adds the user's marker to the map.
    private class GetUserOnMap extends AsyncTask<User, Void, MapMarker> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected MapMarker doInBackground(User... params) {
            // The download and the building of the marker happen here, off the UI thread.
            MapMarker mapMarker = new MapMarker();

            User user = params[0];

            mapMarker.setBitmap(getBitmapFromURL(user.getAvatar()));
            mapMarker.setLatLng(new LatLng(user.getLatitude(), user.getLongitude()));
            // The title joins nickname and age, e.g. "nick, 25".
            mapMarker.setNickname(user.getNickname() + ", " + user.getAge());

            return mapMarker;
        }

        @Override
        protected void onPostExecute(MapMarker mapMarker) {
            super.onPostExecute(mapMarker);

            // Without an avatar bitmap the marker keeps the map's default icon.
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(mapMarker.getLatLng())
                    .title(mapMarker.getNickname());
            if (mapMarker.getBitmap() != null) {
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(mapMarker.getBitmap()));
            }
            // mMap is not null here, since tasks are only created after the map is ready.
            mMap.addMarker(markerOptions);
        }
    }


    @Override
    public void onSexChanged(Sex selectedSex) {
        super.onSexChanged(selectedSex);

        // The new sex is read by onCreateLoader when restartLoader runs it again.
        mSelectedSex = selectedSex;
        mCurrentUser = PrefHelper.getUser();

        restartLoader(this);
    }
}
