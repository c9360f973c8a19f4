/*
 * Wraps an array of ids serialized under "ids"; the array stays null until setIds is called.
 */
package com.valvatia.lookaround.api.gson;

import com.google.gson.annotations.SerializedName;

public class SetDeliveredJson {
	@SerializedName("ids")
	private String[] mIds;

	public String[] getIds() {
		return mIds;
	}

	public void setIds(String[] ids) {
		this.mIds = ids;
	}
	
	

}
