/*
 * Plain holder for one map pin: its position as a Maps LatLng, the nickname that labels it and a
 * Bitmap to draw. Each field stays null until its setter is called, and nothing is checked.
 */
package com.valvatia.lookaround.model;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;

public class MapMarker {

    private LatLng mLatLng;
    private String mNickname;
    private Bitmap mBitmap;

    public String getNickname() {
        return mNickname;
    }

    public void setNickname(String nickname) {
        this.mNickname = nickname;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.mBitmap = bitmap;
    }

    public LatLng getLatLng() {
        return mLatLng;
    }

    public void setLatLng(LatLng latLng) {
        this.mLatLng = latLng;
    }
}
