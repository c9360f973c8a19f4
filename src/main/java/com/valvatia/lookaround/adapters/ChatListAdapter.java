package com.valvatia.lookaround.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvatia.lookaround.R;
import com.valvatia.lookaround.activities.ChatListActivity;
import com.valvatia.lookaround.db.ChatMembersTable;
import com.valvatia.lookaround.db.ChatsTable;
import com.valvatia.lookaround.db.UsersAroundTable;
import com.valvatia.lookaround.model.Chat;
import com.valvatia.lookaround.model.User;
import com.valvatia.lookaround.widgets.AvatarView;

import java.util.ArrayList;

/**
 * Shows chats from a cursor. getView is overridden and binds rows itself, so newView and bindView
 * are never reached by the base class.
 */
public class ChatListAdapter extends CursorAdapter {
    private LayoutInflater mInflater;
    ArrayList<Long> mCheckedItems;

    private View.OnClickListener mOnClickListener;

    public ChatListAdapter(ChatListActivity context, LayoutInflater inflater) {
        // Starts with no cursor. The flag makes the adapter observe content changes on whatever
        // cursor is set later.
        super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);
        mContext = context;
        if (context != null) {
            // The activity becomes the click listener for every block button.
            mOnClickListener = context;
        }
        mInflater = inflater;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        // Returns null for a position the cursor cannot move to.
        if (mCursor.moveToPosition(position)) {
            Chat chat = ChatsTable.cursorToObject(mCursor);
            // The holder is built only when a view is inflated, then reused through the view's
            // tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.chat_list_item, parent, false);
                BaseViewHolder viewHolder = getBaseUserHolder(convertView);
                convertView.setTag(viewHolder);
            }
            v = convertView;
            BaseViewHolder baseViewHolder = (BaseViewHolder) convertView.getTag();
            setupBaseViewHolder(chat, baseViewHolder);
        }
        return v;
    }

    private void setupBaseViewHolder(Chat chat, BaseViewHolder baseViewHolder) {
        baseViewHolder.name.setText(chat.getName());
        if (chat.getUnreadMessages() > 0) {
            baseViewHolder.unread.setVisibility(View.VISIBLE);
        } else {
            baseViewHolder.unread.setVisibility(View.INVISIBLE);
        }
        // Reset on every bind because a recycled row may still show the arrow from another chat.
        // It is shown again below only when it applies.
        baseViewHolder.locationArrow.setVisibility(View.INVISIBLE);
        // Stored as an int, so code reading the R.id.chat_id tag gets an Integer, not a Long.
        baseViewHolder.name.setTag(R.id.chat_id, (int) chat.getId());
        baseViewHolder.avatar.load(String.valueOf(chat.getAvatar()));
        // A chat with id 0 gets no avatar and no block button.
        if (chat.getId() == 0) {
            baseViewHolder.avatar.setVisibility(View.INVISIBLE);
            baseViewHolder.blockChat.setVisibility(View.GONE);
        } else {
            // A recycled row may come from the chat with id 0, which hid both.
            baseViewHolder.avatar.setVisibility(View.VISIBLE);
            baseViewHolder.blockChat.setVisibility(View.VISIBLE);
            String memberId = ChatMembersTable.getChatMemberUuid(chat.getId());
            // The arrow shows only when the chat has a member uuid and that user's open-location
            // flag is 1.
            if (memberId != null) {
                User user = UsersAroundTable.getUserByUuid(ChatMembersTable.getChatMemberUuid(chat.getId()));
                if (user.getOpenLocation() == 1) {
                    baseViewHolder.locationArrow.setVisibility(View.VISIBLE);
                }
            }
            baseViewHolder.avatar.load(String.valueOf(chat.getAvatar()));
            baseViewHolder.blockChat.setTag(chat.getUuid());
            baseViewHolder.blockChat.setOnClickListener(mOnClickListener);
        }
        // A null list means nothing is selected. Both branches set a colour, so a recycled row
        // never keeps a selected background.
        if (mCheckedItems != null && mCheckedItems.contains(chat.getId())) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                ((View) baseViewHolder.name.getParent()).setBackgroundColor(ContextCompat.getColor(mContext, R.color.look_orange_dark));
            } else {
                ((View) baseViewHolder.name.getParent()).setBackgroundColor(mContext.getResources().getColor(R.color.select_chat));
            }
        } else {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                ((View) baseViewHolder.name.getParent()).setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.white));
            } else {
                ((View) baseViewHolder.name.getParent()).setBackgroundColor(mContext.getResources().getColor(android.R.color.white));
            }
        }
    }

    /**
     * Not used, because getView inflates and binds directly.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return null;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

    }

    private static BaseViewHolder getBaseUserHolder(View v) {
        BaseViewHolder viewHolder = new BaseViewHolder();
        viewHolder.avatar = (AvatarView) v.findViewById(R.id.avatarImage);
        viewHolder.name = (TextView) v.findViewById(R.id.tvTitle);
        viewHolder.blockChat = (Button) v.findViewById(R.id.btnLockUser);
        viewHolder.unread = (ImageView) v.findViewById(R.id.ivUnread);
        viewHolder.locationArrow = (ImageView) v.findViewById(R.id.locationArrow);

        return viewHolder;
    }

    public ArrayList<Long> getCheckedItems() {
        return mCheckedItems;
    }

    /**
     * Keeps the caller's list by reference, so later changes to it affect the next bind.
     */
    public void setCheckedItems(ArrayList<Long> checkedItems) {
        mCheckedItems = checkedItems;
    }

    static class BaseViewHolder {
        AvatarView avatar;
        TextView name;
        Button blockChat;
        ImageView unread;
        ImageView locationArrow;
    }
}
