/*
 * Message body with text and a creation time, serialized as "message" and "created". The
 * constructor sets both, and the setters can replace them afterwards.
 */
package com.valvatia.lookaround.api.gson;

import com.google.gson.annotations.SerializedName;

public class SendMessageGson {
	@SerializedName("message")
	private String mMessage;
	@SerializedName("created")
	long mCreated;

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

	public SendMessageGson(String message, long created) {
		this.mMessage = message;
		this.mCreated = created;
	}

}
