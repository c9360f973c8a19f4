/*
 * Gson-mapped message with a sender uuid, a creation time and text. It can turn itself into a
 * ContentValues row for MessagesTable that is already marked as delivered.
 */
package com.valvatia.lookaround.api.response;

import android.content.ContentValues;

import com.google.gson.annotations.SerializedName;
import com.valvatia.lookaround.db.MessagesTable;
import com.valvatia.lookaround.model.MessageStatus;

public class SocketMessage {

    /**
     * Sender uuid, read from the JSON key "user_id".
     */
    @SerializedName("user_id")
    protected String uuid;

    protected long created;

    protected String message;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();

        // The id is the String hashCode of the text followed by the creation time. For example,
        // "hi" created at 5 hashes "hi5", so the same text and time always give the same id. A
        // null message formats as "null".
        String hashString = "%s%s";
        hashString = String.format(hashString, message, String.valueOf(created));

        contentValues.put(MessagesTable.Columns.ID.getName(), hashString.hashCode());
        contentValues.put(MessagesTable.Columns.UUID.getName(), uuid);
        contentValues.put(MessagesTable.Columns.CREATED.getName(), created);
        contentValues.put(MessagesTable.Columns.MESSAGE.getName(), message);
        // Stored as the enum ordinal, so reordering the MessageStatus constants changes what
        // existing rows mean.
        contentValues.put(MessagesTable.Columns.DELIVERED.getName(), MessageStatus.DELIVERED.ordinal());

        return contentValues;
    }
}
