/*
 * Holds only a count of people around, read from the JSON key "count". Unlike several replies
 * here, it does not extend BaseResponse.
 */
package com.valvatia.lookaround.api.response;

import com.google.gson.annotations.SerializedName;

public class GetPeopleAroundResponse{

    @SerializedName("count")
    private int peopleAround;

    public GetPeopleAroundResponse() {
    }

    public int getPeopleAround() {
        return peopleAround;
    }

    public void setPeopleAround(int peopleAround) {
        this.peopleAround = peopleAround;
    }
}
