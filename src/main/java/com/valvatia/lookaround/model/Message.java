/*
 * Chat message model with three forms: Gson JSON through the SerializedName keys, an Android
 * Parcel through writeToParcel and readFromParcel, and a ContentValues row for the messages table.
 * The Parcel form carries every field, including the nested User, which is parcelled by its own
 * CREATOR. The row form leaves out the user and user id and writes only fields that look set. The
 * status is stored as its enum ordinal in both the parcel and the row, so reordering MessageStatus
 * constants changes how stored values read back.
 */
package com.valvatia.lookaround.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.valvatia.lookaround.db.MessagesTable;

public class Message implements Parcelable {

    @SerializedName("created")
    private long mCreated;
    @SerializedName("message")
    private String mMessage;
    @SerializedName("id")
    private int mId;
    @SerializedName("messageStatus")
    private MessageStatus mMessageStatus;
    @SerializedName("chatId")
    private long mChatId;
    @SerializedName("user")
    private User mUser;
    @SerializedName("user_id")
    private String mUserId;
    @SerializedName("isRead")
    private boolean mIsRead;

    public Message() {
    }

    public Message(Parcel in) {
        readFromParcel(in);
    }

    public long getChatId() {
        return mChatId;
    }

    public void setChatId(long chatId) {
        this.mChatId = chatId;
    }

    public boolean isRead() {
        return mIsRead;
    }

    public void setRead(boolean isRead) {
        this.mIsRead = isRead;
    }

    /**
     * Integer overload for 0/1 flags: only exactly 1 gives true, and 0, 2 or -1 all give false.
     */
    public void setRead(int isRead) {
        if (isRead == 1) {
            mIsRead = true;
        } else {
            mIsRead = false;
        }
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public User getUser() {
        return mUser;
    }

    public void setUser(User user) {
        this.mUser = user;
    }

    public MessageStatus getMessageStatus() {
        return mMessageStatus;
    }

    public void setMessageStatus(MessageStatus messageStatus) {
        this.mMessageStatus = messageStatus;
    }

    public long getCreated() {
        return mCreated;
    }

    public void setCreated(long created) {
        this.mCreated = created;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        this.mMessage = message;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        this.mUserId = userId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here must match readFromParcel exactly. Status travels as its ordinal in one
     * byte, -1 for none.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mCreated);
        dest.writeString(mMessage);
        dest.writeInt(mId);
        dest.writeByte((byte) (mMessageStatus == null ? -1 : mMessageStatus.ordinal()));
        dest.writeBooleanArray(new boolean[]{mIsRead});
        dest.writeLong(mChatId);
        dest.writeParcelable(mUser, flags);
        dest.writeString(mUserId);
    }

    private void readFromParcel(Parcel in) {
        mCreated = in.readLong();
        mMessage = in.readString();
        mId = in.readInt();
        // readByte returns the signed byte, so the -1 written for a null status comes back as -1
        // and maps to null. Codes 0 to 2 index MessageStatus.values().
        int statusCode = in.readByte();
        mMessageStatus = statusCode < 0 ? null : MessageStatus.values()[statusCode];

        // readBooleanArray fills an array of the length that was written, which is one.
        boolean[] array = new boolean[1];
        in.readBooleanArray(array);
        mIsRead = array[0];
        mChatId = in.readLong();
        // User's class loader is passed so the Parcel can locate User's CREATOR.
        mUser = in.readParcelable(User.class.getClassLoader());
        mUserId = in.readString();
    }

    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }

        @Override
        public Message createFromParcel(final Parcel source) {
            return new Message(source);
        }
    };

    /**
     * A null uuid, a created time of 0, null text and a null status are left out of the row.
     * Is-read and chat id are always put, the chat id even when it is 0. For example, a new
     * message with only text and chat id 5 yields MESSAGE, IS_READ false and CHAT_ID 5.
     */
    public static ContentValues toContentValues(final String uuid, final Message message) {
        final ContentValues values = new ContentValues();

        if (uuid != null) {
            values.put(MessagesTable.Columns.UUID.getName(), uuid);
        }
        if (message.getCreated() != 0) {
            values.put(MessagesTable.Columns.CREATED.getName(), message.getCreated());
        }
        if (message.getMessage() != null) {
            values.put(MessagesTable.Columns.MESSAGE.getName(), message.getMessage());
        }
        if (message.getMessageStatus() != null) {
            values.put(MessagesTable.Columns.DELIVERED.getName(), message.getMessageStatus().ordinal());
        }
        values.put(MessagesTable.Columns.IS_READ.getName(), message.isRead());
        values.put(MessagesTable.Columns.CHAT_ID.getName(), message.getChatId());

        return values;
    }
}
