// Stand-in for Google Play services' GoogleMap (not served here): it draws nothing and keeps the
// markers it is given.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    private final List<MarkerOptions> mMarkers = new ArrayList<>();

    /**
     * Returns no Marker, unlike the real addMarker.
     */
    public void addMarker(MarkerOptions options) {
        mMarkers.add(options);
    }

    public void clear() {
        mMarkers.clear();
    }

    public List<MarkerOptions> getMarkers() {
        return mMarkers;
    }
}
