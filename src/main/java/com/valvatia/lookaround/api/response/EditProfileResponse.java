/*
 * Reply to a profile edit that carries nothing beyond what BaseResponse declares.
 */
package com.valvatia.lookaround.api.response;

public class EditProfileResponse extends BaseResponse {

    public EditProfileResponse() {
    }

}
