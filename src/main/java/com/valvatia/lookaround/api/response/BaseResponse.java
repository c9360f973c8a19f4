/*
 * The status fields every JSON reply shares, filled in by Gson. A key missing from the reply
 * leaves its field at false or 0.
 */
package com.valvatia.lookaround.api.response;

import com.google.gson.annotations.SerializedName;

public class BaseResponse {

    @SerializedName("success")
    private boolean mSuccess;

    @SerializedName("error")
    private int mError;

    public boolean isSuccess() {
        return mSuccess;
    }

    public int getError() {
        return mError;
    }
}
