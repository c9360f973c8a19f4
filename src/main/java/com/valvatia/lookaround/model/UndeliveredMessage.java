/*
 * Socket message subtype that Gson fills with a string message id from the "id" key and an integer
 * chat type from the "type" key. It inherits everything else from SocketMessage.
 */
package com.valvatia.lookaround.model;

import com.google.gson.annotations.SerializedName;
import com.valvatia.lookaround.api.response.SocketMessage;

public class UndeliveredMessage extends SocketMessage {

    @SerializedName("id")
    private String mMessageId;
    @SerializedName("type")
    private int mChatType;

    public int getChatType() {
        return mChatType;
    }

    public void setChatType(int chatType) {
        this.mChatType = chatType;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public void setMessageId(String messageId) {
        this.mMessageId = messageId;
    }
}
