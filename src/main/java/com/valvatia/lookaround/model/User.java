/*
 * User profile model that moves through Gson JSON, using the keys in the string constants, through
 * Android Parcel and Java Serializable, and becomes a ContentValues row for the users-around
 * table. Location is a two-float array with latitude at index 0 and longitude at index 1. The
 * coordinate getters and setters recreate the array when it is null. Age -1 and coordinate 0 act
 * as "unset" markers that toContentValues skips. writeToParcel and readFromParcel must list the
 * fields in the same order.
 */
package com.valvatia.lookaround.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.valvatia.lookaround.db.UsersAroundTable;

import java.io.Serializable;

public class User implements Parcelable, Serializable {

    private static final String AVATAR = "avatar";
    private static final String AGE = "age";
    private static final String SEX = "sex";
    private static final String NICKNAME = "nickname";
    private static final String OPEN_LOCATION = "open_location";
    private static final String LOCATION = "location";
    private static final String ONLINE = "online";
    /**
     * JSON "_id" fills the integer id and "id" fills the string uuid. Swapping these constants
     * would cross the two fields.
     */
    private static final String ID = "_id";
    private static final String UUID = "id";

    @SerializedName(AVATAR)
    private String mAvatar;
    /**
     * -1 marks an unknown age, and toContentValues omits the age column for it.
     */
    @SerializedName(AGE)
    private int mAge = -1;
    /**
     * Default when the source gives no sex. writeToParcel writes a null sex as ALL.
     */
    @SerializedName(SEX)
    private Sex mSex = Sex.MALE;
    @SerializedName(NICKNAME)
    private String mNickname;
    @SerializedName(OPEN_LOCATION)
    private int mOpenLocation;
    /**
     * Allocated up front so readFromParcel can write into it directly.
     */
    @SerializedName(LOCATION)
    private float[] mLocation = new float[2];
    @SerializedName(ONLINE)
    private int mOnline;
    @SerializedName(ID)
    private int mId;
    @SerializedName(UUID)
    private String mUuid;
    @SerializedName("blocked")
    private boolean mBlocked;

    public User() {

    }

    public float getLatitude() {
        if (mLocation == null) {
            mLocation = new float[2];
        }
        return mLocation[0];
    }

    public void setLatitude(float latitude) {
        if (mLocation == null) {
            mLocation = new float[2];
        }
        this.mLocation[0] = latitude;
    }

    public float getLongitude() {
        if (mLocation == null) {
            mLocation = new float[2];
        }
        return mLocation[1];
    }

    public void setLongitude(float longitude) {
        if (mLocation == null) {
            mLocation = new float[2];
        }
        this.mLocation[1] = longitude;
    }

    public float[] getLocation() {
        return mLocation;
    }

    /**
     * Stores the array itself, not a copy. Callers should pass two slots, since the coordinate
     * accessors index 0 and 1 and replace only a null array.
     */
    public void setLocation(float[] location) {
        this.mLocation = location;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public String getUuid() {
        return mUuid;
    }

    public void setUuid(String uuid) {
        this.mUuid = uuid;
    }

    /**
     * Field initializers run first, so mLocation exists before readFromParcel writes into it.
     */
    public User(Parcel in) {
        readFromParcel(in);
    }

    public String getNickname() {
        return mNickname;
    }

    public void setNickname(String nickname) {
        this.mNickname = nickname;
    }

    public String getAvatar() {
        return mAvatar;
    }

    public void setAvatar(String avatar) {
        this.mAvatar = avatar;
    }

    public Sex getSex() {
        return mSex;
    }

    public void setSex(Sex sex) {
        this.mSex = sex;
    }

    public int getAge() {
        return mAge;
    }

    public void setAge(int age) {
        this.mAge = age;
    }

    public int getOnline() {
        return mOnline;
    }

    public void setOnline(int online) {
        this.mOnline = online;
    }

    public int getOpenLocation() {
        return mOpenLocation;
    }

    public void setOpenLocation(int openLocation) {
        this.mOpenLocation = openLocation;
    }

    public boolean getBlocked() {
        return mBlocked;
    }

    public void setBlocked(boolean blocked) {
        mBlocked = blocked;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private void readFromParcel(Parcel parcel) {
        // Each read must mirror writeToParcel field for field; one extra or missing read shifts
        // every later value.
        mNickname = parcel.readString();
        mId = parcel.readInt();
        mUuid = parcel.readString();
        mAvatar = parcel.readString();
        // Sex makes a round trip through toInt and valueOf(int). ALL, and a missing sex, are
        // written as -1 and read back as ALL.
        mSex = Sex.valueOf(parcel.readInt());
        mAge = parcel.readInt();
        // Longitude is read first because writeToParcel writes it first.
        mLocation[1] = parcel.readFloat();
        mLocation[0] = parcel.readFloat();
        mOnline = parcel.readInt();
        mOpenLocation = parcel.readInt();
        // Blocked travels as an int: 1 is true and anything else is false.
        mBlocked = parcel.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(mNickname);
        parcel.writeInt(mId);
        parcel.writeString(mUuid);
        parcel.writeString(mAvatar);
        parcel.writeInt(mSex == null ? Sex.ALL.toInt() : mSex.toInt());
        parcel.writeInt(this.mAge);
        // The getters recreate a location that was set to null.
        parcel.writeFloat(getLongitude());
        parcel.writeFloat(getLatitude());
        parcel.writeInt(mOnline);
        parcel.writeInt(mOpenLocation);
        parcel.writeInt(mBlocked ? 1 : 0);
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User[] newArray(int size) {
            return new User[size];
        }

        @Override
        public User createFromParcel(final Parcel source) {
            return new User(source);
        }
    };

    /**
     * Builds a users-around row. Id is written only when positive, age only when not -1, each
     * coordinate only when not 0, and the string fields only when non-null. Online, opened and
     * blocked are always written.
     */
    public static ContentValues toContentValues(final User user) {
        final ContentValues values = new ContentValues();

        if (user.getId() > 0) {
            values.put(UsersAroundTable.Columns.ID.getName(), user.getId());
        }
        if (user.getUuid() != null) {
            values.put(UsersAroundTable.Columns.UUID.getName(), user.getUuid());
        }
        if (user.getAvatar() != null) {
            values.put(UsersAroundTable.Columns.AVATAR.getName(), user.getAvatar());
        }
        if (user.getSex() != null) {
            // Sex goes in as its code, so ALL stores -1, MALE 1 and FEMALE 0.
            values.put(UsersAroundTable.Columns.SEX.getName(), user.getSex().toInt());
        }
        if (user.getAge() != -1) {
            values.put(UsersAroundTable.Columns.AGE.getName(), user.getAge());
        }
        if (user.getNickname() != null) {
            values.put(UsersAroundTable.Columns.NICKNAME.getName(), user.getNickname());
        }
        // The check goes through the getter, which recreates a null array, and the value is then
        // read from the array. A coordinate of exactly 0.0 counts as unset and gets no column.
        // Example: latitude 52.5 with longitude 0 writes LATITUDE only.
        if (user.getLatitude() != 0) {
            values.put(UsersAroundTable.Columns.LATITUDE.getName(), user.getLocation()[0]);
        }
        if (user.getLongitude() != 0) {
            values.put(UsersAroundTable.Columns.LONGITUDE.getName(), user.getLocation()[1]);
        }
        values.put(UsersAroundTable.Columns.ONLINE.getName(), user.getOnline());
        values.put(UsersAroundTable.Columns.OPENED.getName(), user.getOpenLocation());
        // Blocked is put as a boolean value here, unlike the int 1/0 used in the parcel.
        values.put(UsersAroundTable.Columns.BLOCKED.getName(), user.getBlocked());

        return values;
    }
}
