/*
 * A plain data holder for one chat-list row, filled in by whatever code reads the chats table; it
 * has no behaviour beyond its getters and setters.
 */
package com.valvatia.lookaround.model;

/**
 * One row of the chat list: the general chat (id 0) or a private chat with the user uuid.
 */
public class Chat {

    private long mId;
    private String mName;
    /**
     * 0 for the general chat, as DbHelper seeds it; any other value comes from the chats table.
     */
    private int mType;
    private String mUuid;
    private String mAvatar;
    /**
     * Kept exactly as it is set; nothing here derives the count from the stored messages.
     */
    private int mUnreadMessages;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public String getUuid() {
        return mUuid;
    }

    public void setUuid(String uuid) {
        mUuid = uuid;
    }

    public String getAvatar() {
        return mAvatar;
    }

    public void setAvatar(String avatar) {
        mAvatar = avatar;
    }

    public int getUnreadMessages() {
        return mUnreadMessages;
    }

    public void setUnreadMessages(int unreadMessages) {
        mUnreadMessages = unreadMessages;
    }
}
