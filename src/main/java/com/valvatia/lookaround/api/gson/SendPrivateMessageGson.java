/*
 * Private-message body carrying the recipient id under "to_uid", the text under "message" and a
 * creation time under "created". The constructor sets all three, and the accessors read or replace
 * them.
 */
package com.valvatia.lookaround.api.gson;

import com.google.gson.annotations.SerializedName;

public class SendPrivateMessageGson {
	/**
	 * The JSON key the server receives is "to_uid", whatever the field name suggests.
	 */
	@SerializedName("to_uid")
	private String mToUuid;
	@SerializedName("message")
	private String mMessage;
	@SerializedName("created")
	private long mCreated;

	public SendPrivateMessageGson(String toUuid, String message, long created) {
		mToUuid = toUuid;
		mMessage = message;
		mCreated = created;
	}

	public String getToUuid() {
		return mToUuid;
	}

	public void setToUuid(String toUuid) {
		this.mToUuid = toUuid;
	}

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String message) {
		this.mMessage = message;
	}

	public long getCreated() {
		return mCreated;
	}

	public void setCreated(long created) {
		this.mCreated = created;
	}

	
}
