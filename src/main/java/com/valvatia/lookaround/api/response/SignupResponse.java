/*
 * The signup reply carries the BaseResponse status plus the new user and its session token. Gson
 * fills them from the "user" and "token" keys.
 */
package com.valvatia.lookaround.api.response;

import com.google.gson.annotations.SerializedName;
import com.valvatia.lookaround.model.AppUser;

public class SignupResponse extends BaseResponse {

    @SerializedName("user")
    private AppUser mUser;

    @SerializedName("token")
    private String mToken;

    public AppUser getUser() {
        return mUser;
    }

    public String getToken() {
        return mToken;
    }
}
