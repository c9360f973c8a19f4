/*
 * Extends the location body with a "bssid" field that starts as null and holds a value only after
 * setBssid supplies one.
 */
package com.valvatia.lookaround.api.gson;

import com.google.gson.annotations.SerializedName;

public class GetNearbyUsersJson extends BaseGson{

	@SerializedName("bssid")
	private String mBssid;
	
	public GetNearbyUsersJson(float latitude, float longitude){
		super(latitude, longitude);
		mBssid = null;
	}
	
	public String getBssid() {
		return mBssid;
	}

	public void setBssid(String bssid) {
		this.mBssid = bssid;
	}
}
