/*
 * Reply, extending BaseResponse, that holds the nearby users as a User array.
 */
package com.valvatia.lookaround.api.response;

import com.google.gson.annotations.SerializedName;
import com.valvatia.lookaround.model.User;

public class GetNearbyUsersResponse extends BaseResponse {

    /**
     * Read from the JSON key "nearbyUsers"; the array is null, not empty, when the key is missing.
     */
    @SerializedName("nearbyUsers")
    private User[] mNearbyUsers;

    public GetNearbyUsersResponse() {
    }

    public User[] getNearbyUsers() {
        return mNearbyUsers;
    }

    public void setNearbyUsers(User[] nearbyUsers) {
        mNearbyUsers = nearbyUsers;
    }
}
