/*
 * Account reply that carries a single User on top of the BaseResponse content, exposed through a
 * plain getter and setter.
 */
package com.valvatia.lookaround.api.response;

import com.valvatia.lookaround.model.User;

public class GetAccountResponse extends BaseResponse {

    User mUser;

    public GetAccountResponse() {
    }

    public User getUser() {
        return mUser;
    }

    public void setUser(User user) {
        mUser = user;
    }
}
