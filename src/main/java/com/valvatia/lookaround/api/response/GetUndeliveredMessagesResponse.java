/*
 * Wraps the undelivered messages read from the JSON key "messages" and can flatten them into an
 * array of their message ids.
 */
package com.valvatia.lookaround.api.response;

import com.google.gson.annotations.SerializedName;
import com.valvatia.lookaround.model.UndeliveredMessage;

import java.util.ArrayList;
import java.util.List;

public class GetUndeliveredMessagesResponse {

    @SerializedName("messages")
    private UndeliveredMessage[] undeliveredMessages;

    public GetUndeliveredMessagesResponse() {
    }

    public UndeliveredMessage[] getUndeliveredMessages() {
        return undeliveredMessages;
    }

    public void setUndeliveredMessages(UndeliveredMessage[] undeliveredMessages) {
        this.undeliveredMessages = undeliveredMessages;
    }

    /**
     * The loop walks the array directly, so the array must be non-null. Ids keep the array's
     * order, so index i of the result belongs to message i. An empty array yields an empty String
     * array.
     */
    public String[] getMessagesIds() {
        List<String> messageIds = new ArrayList<>();
        for (UndeliveredMessage undeliveredMessage : undeliveredMessages) {
            messageIds.add(undeliveredMessage.getMessageId());
        }

        return messageIds.toArray(new String[0]);
    }
}
