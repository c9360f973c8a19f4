/*
 * A started service, launched by LookAroundApp at process start. Each time it is started it
 * registers for GPS and network location updates, and it stores every update in preferences and
 * posts it on EventBus. It returns START_STICKY, so the system restarts it after killing the
 * process. Activities receive updates through BaseActivity.onEvent(LocationChangedEvent).
 */
package com.valvatia.lookaround.gps;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;

import com.valvatia.lookaround.helpers.PrefHelper;

import de.greenrobot.event.EventBus;

/**
 * Listens for location fixes while it runs, stores them as "lat" / "lng" and posts
 * LocationChangedEvent.
 */
public class LocationService extends Service implements LocationListener {

    /**
     * Hints passed to the location manager: about 60000 ms between updates, and 50 metres of
     * movement before a new one.
     */
    private static final long MIN_TIME_MS = 60 * 1000;
    private static final float MIN_DISTANCE_M = 50;

    private LocationManager mLocationManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Looked up on every start, because onDestroy needs it to remove the listener.
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Without fine location permission nothing is registered. The service keeps running, and
        // only a later start, after the permission is granted, registers.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Clears any earlier registration so that repeated starts never add the same listener
            // twice.
            mLocationManager.removeUpdates(this);
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                // Skips providers the device lacks, because requesting updates from an unknown
                // provider throws.
                if (mLocationManager.getAllProviders().contains(provider)) {
                    mLocationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this);
                }
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Null when onStartCommand never ran.
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Stored as floats through setDoublePreference, so readers must use getFloatPreference,
        // and the coordinates keep only float precision.
        PrefHelper.setDoublePreference("lat", location.getLatitude());
        PrefHelper.setDoublePreference("lng", location.getLongitude());
        // Posted after both values are stored, so subscribers read the new position.
        EventBus.getDefault().post(new LocationChangedEvent());
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null: the service can be started but not bound.
        return null;
    }
}
