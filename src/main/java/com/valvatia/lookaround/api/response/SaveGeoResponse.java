/*
 * Reply, extending BaseResponse, that carries an array of nearby User objects with a plain getter
 * and setter.
 */
package com.valvatia.lookaround.api.response;

import com.valvatia.lookaround.model.User;

public class SaveGeoResponse extends BaseResponse {

    User[] nearbyUsers;

    public SaveGeoResponse() {
    }

    public User[] getNearbyUsers() {
        return nearbyUsers;
    }

    public void setNearbyUsers(User[] nearbyUsers) {
        this.nearbyUsers = nearbyUsers;
    }
}
