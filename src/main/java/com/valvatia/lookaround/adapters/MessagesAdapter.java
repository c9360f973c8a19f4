package com.valvatia.lookaround.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valvatia.lookaround.db.MessagesTable;
import com.valvatia.lookaround.model.Message;
import com.valvatia.lookaround.model.Sex;
import com.valvatia.lookaround.widgets.ChatListView;
import com.valvatia.lookaround.widgets.chatViews.BaseChatMessage;
import com.valvatia.lookaround.widgets.chatViews.FemaleMessage;
import com.valvatia.lookaround.widgets.chatViews.MaleMessage;
import com.valvatia.lookaround.widgets.chatViews.MyChatMessage;

public class MessagesAdapter extends CursorAdapter {
    private LayoutInflater mInflater;
    private String mCurrentUser;
    private String mCurrentUserId;
    private Context mContext;
    private ChatListView mListView;

    public MessagesAdapter(Context context, LayoutInflater inflater, ChatListView listView) {
        super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);
        mContext = context;
        mInflater = inflater;
        mListView = listView;
    }

    /**
     * Must match getItemViewType: 0 is the current user, 1 is male, 2 is any other sex. ListView
     * then recycles only views of the same class.
     */
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    public void setCurrentUserId(String userId) {
        mCurrentUserId = userId;
    }

    @Override
    public int getItemViewType(int position) {
        // Leaves mCursor at this position, and getView reads the cursor without moving it.
        mCursor.moveToPosition(position);
        Message message = MessagesTable.cursorToObject(mCursor);
        // If the current user id was never set, no uuid matches and every message is drawn as
        // someone else's.
        if (message.getUser().getUuid().equals(mCurrentUserId)) {
            return 0;
        } else {
            return message.getUser().getSex().equals(Sex.MALE) ? 1 : 2;
        }
    }

    public void setCurrentUser(String currentUser) {
        mCurrentUser = currentUser;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The type is checked only for a new view; a recycled view is assumed to already be the
        // right class.
        if (convertView == null) {
            int type = getItemViewType(position);
            switch (type) {
                case 0:
                    convertView = new MyChatMessage(mContext);
                    break;
                case 1:
                    convertView = new MaleMessage(mContext);
                    break;
                default:
                    convertView = new FemaleMessage(mContext);
                    break;
            }
        }
        // Reads the row mCursor is on now. That is the position last set by getItemViewType.
        Message message = MessagesTable.cursorToObject(mCursor);
        ((BaseChatMessage) convertView).setMessage(message);
        return convertView;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return null;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

    }
}
