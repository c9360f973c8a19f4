/*
 * API user reply that adds nothing to AppUser and gives it its own response type.
 */
package com.valvatia.lookaround.api.response;

import com.valvatia.lookaround.model.AppUser;

public class UserResponse extends AppUser {

    public UserResponse() { }

}
