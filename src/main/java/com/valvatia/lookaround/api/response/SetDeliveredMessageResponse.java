/*
 * Gson-mapped delivery reply holding a creation time, a message time, a success flag, an error
 * code and the recipient uid, each read under the JSON key named in its SerializedName.
 */
package com.valvatia.lookaround.api.response;

import com.google.gson.annotations.SerializedName;

public class SetDeliveredMessageResponse {

    @SerializedName("created")
    private long mCreated;

    @SerializedName("success")
    private boolean mSuccess;

    @SerializedName("messageDate")
    private long mMessageDate;

    /**
     * Stays 0 when the reply has no "error" key.
     */
    @SerializedName("error")
    private int mError;

    @SerializedName("to_uid")
    private String mToUuid;

    public SetDeliveredMessageResponse() {
    }

    public long getCreated() {
        return mCreated;
    }

    public void setCreated(long created) {
        mCreated = created;
    }

    /**
     * This getter reads the same field as isSuccess, and setDelivered writes the same field as
     * setSuccess, so the two pairs always agree and each setter overwrites the other.
     */
    public boolean isDelivered() {
        return mSuccess;
    }

    public void setDelivered(boolean success) {
        mSuccess = success;
    }

    public long getMessageDate() {
        return mMessageDate;
    }

    public void setMessageDate(long messageDate) {
        mMessageDate = messageDate;
    }

    public int getError() {
        return mError;
    }

    public void setError(int error) {
        mError = error;
    }

    public String getToUuid() {
        return mToUuid;
    }

    public void setToUuid(String toUuid) {
        mToUuid = toUuid;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public void setSuccess(boolean success) {
        mSuccess = success;
    }
}
