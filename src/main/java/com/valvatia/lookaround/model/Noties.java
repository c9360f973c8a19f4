/*
 * Gson target holding one integer read from the "hasU" key, exposed under a name about undelivered
 * messages.
 */
package com.valvatia.lookaround.model;

import com.google.gson.annotations.SerializedName;

public class Noties {

    @SerializedName("hasU")
    private int mHasUndeliveredMessages;

    public int getHasUndeliveredMessages() {
        return mHasUndeliveredMessages;
    }

    public void setHasUndeliveredMessages(int hasUndeliveredMessages) {
        mHasUndeliveredMessages = hasUndeliveredMessages;
    }
}
