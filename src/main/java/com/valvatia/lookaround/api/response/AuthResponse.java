/*
 * Gson-mapped authentication reply that adds a Noties payload and a block expiry to what
 * BaseResponse carries.
 */
package com.valvatia.lookaround.api.response;

import com.google.gson.annotations.SerializedName;
import com.valvatia.lookaround.model.Noties;

public class AuthResponse extends BaseResponse{

    Noties noties;

    /**
     * Read from the JSON key "until"; it stays 0 when the key is absent.
     */
    @SerializedName("until")
    long blockedUntil;

    public AuthResponse() {
    }

    public Noties getNoties() {
        return noties;
    }

    public void setNoties(Noties noties) {
        this.noties = noties;
    }

    public long getBlockedUntil() {
        return this.blockedUntil;
    }

    public void setBlockedUntil(long blockedUntil) {
        this.blockedUntil = blockedUntil;
    }
}
