/*
 * Extends User with a token that Gson fills from the "token" JSON key. It has its own parcel
 * creator, so unparceling through it yields an AppUser instance rather than a plain User.
 */
package com.valvatia.lookaround.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class AppUser extends User {
    public static final Parcelable.Creator<AppUser> CREATOR = new Parcelable.Creator<AppUser>() {
        @Override
        public AppUser[] newArray(int size) {
            return new AppUser[size];
        }

        @Override
        public AppUser createFromParcel(Parcel in) {
            return new AppUser();
        }
    };
    @SerializedName("token")
    private String mToken;

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        this.mToken = token;
    }
}
