/*
 * Holds a two-element location array that Gson serializes under "location", with latitude at index
 * 0 and longitude at index 1; subclasses add request fields.
 */
package com.valvatia.lookaround.api.gson;

import com.google.gson.annotations.SerializedName;

public class BaseGson {
	@SerializedName("location")
	float[] mLocation;

	public BaseGson(float latitude, float longitude) {
		mLocation = new float[2];
		mLocation[0] = latitude;
		mLocation[1] = longitude;
	}

	public float[] getLocation() {
		return mLocation;
	}

	public void setLocation(float[] location) {
		this.mLocation = location;
	}
	
}
