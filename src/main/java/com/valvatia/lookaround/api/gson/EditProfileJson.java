/*
 * Carries the editable profile fields (sex, avatar, age, nickname and an open-location flag) as a
 * Gson body keyed by the names in the annotations. The accessors only read and write these fields
 * and do no checking.
 */
package com.valvatia.lookaround.api.gson;

import com.google.gson.annotations.SerializedName;

public class EditProfileJson {

    public void setSex(int sex) {
        this.mSex = sex;
    }

    public void setAvatar(String avatar) {
        this.mAvatar = avatar;
    }

    public void setAge(int age) {
        this.mAge = age;
    }

    public int getSex() {
        return mSex;
    }

    public String getAvatar() {
        return mAvatar;
    }

    public int getAge() {
        return mAge;
    }

    public String getNickname() {
        return mNickname;
    }

    public void setNickname(String nickname) {
        this.mNickname = nickname;
    }

    public void setOpenLocation(int openLocation) {
        this.mOpenLocation = openLocation;
    }

    /**
     * Returns the int stored by setOpenLocation, which is sent under the "open_location" key.
     */
    public int getIsOpenLocation() {
        return mOpenLocation;
    }

    @SerializedName("sex")
    private int mSex;
    @SerializedName("avatar")
    private String mAvatar;
    @SerializedName("age")
    private int mAge;
    @SerializedName("nickname")
    private String mNickname;
    @SerializedName("open_location")
    private int mOpenLocation;
}
