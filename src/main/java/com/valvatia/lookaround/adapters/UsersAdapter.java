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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valvatia.lookaround.R;
import com.valvatia.lookaround.db.DbController;
import com.valvatia.lookaround.db.UsersAroundTable;
import com.valvatia.lookaround.model.Sex;
import com.valvatia.lookaround.model.User;

public class UsersAdapter extends CursorAdapter {
    private LayoutInflater mLayoutInflater;
    private View.OnClickListener mOnClickListener;

    public UsersAdapter(Context context, String currentUserUuid) {
        // Queries the users table once here, with auto-requery enabled.
        super(context, UsersAroundTable.getCursor(), true);
        mLayoutInflater = LayoutInflater.from(context);
        mCurrentUserUuid = currentUserUuid;
    }

    private String mCurrentUserUuid;

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        User user = UsersAroundTable.cursorToObject(cursor);
        Holder holder = (Holder) view.getTag();

        // The holder is created on the first bind of a view, because newView only inflates.
        if (holder == null) {
            holder = new Holder();
            view.setTag(holder);
            holder.userInfoView = (LinearLayout) view.findViewById(R.id.userInfoView);
            holder.locationArrow = (ImageView) view.findViewById(R.id.locationArrow);

            holder.avatar = (ImageView) view.findViewById(R.id.avatarImage);
            holder.nickname = (TextView) view.findViewById(R.id.tvNickname);
            holder.age = (TextView) view.findViewById(R.id.tvAge);
            holder.privateChat = (Button) view.findViewById(R.id.btnPrivateChat);
            holder.lockUser = (Button) view.findViewById(R.id.btnLockUser);
        }
        ImageLoader.getInstance().displayImage(user.getAvatar(), holder.avatar);

        // The trailing comma separates the name from the age. The blocked branch replaces this
        // text and clears the age.
        String nickname = user.getNickname() + ",";
        holder.nickname.setText(nickname);
        holder.age.setText(String.valueOf(user.getAge()));
        // The info view and chat button carry the uuid, while the lock button carries the whole
        // User, so one listener can tell them apart by tag.
        holder.userInfoView.setTag(user.getUuid());
        holder.privateChat.setTag(user.getUuid());
        holder.lockUser.setTag(user);

        holder.userInfoView.setOnClickListener(mOnClickListener);
        holder.privateChat.setOnClickListener(mOnClickListener);
        holder.lockUser.setOnClickListener(mOnClickListener);

        int color;
        // Only MALE gets the male colour; every other value uses the female colour.
        if (user.getSex().equals(Sex.MALE)) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                color = ContextCompat.getColor(mContext, R.color.male_message);
            } else {
                color = view.getContext().getResources().getColor(R.color.male_message);
            }
        } else {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                color = ContextCompat.getColor(mContext, R.color.female_message);
            } else {
                color = view.getContext().getResources().getColor(R.color.female_message);
            }
        }

        holder.nickname.setTextColor(color);
        holder.age.setTextColor(color);
        // Visibility is reset on every bind because rows are recycled; the blocked branch below
        // then overrides it.
        holder.locationArrow.setVisibility(View.INVISIBLE);
        holder.userInfoView.setVisibility(View.VISIBLE);
        holder.userInfoView.setOnClickListener(mOnClickListener);
        holder.privateChat.setVisibility(View.VISIBLE);
        holder.lockUser.setVisibility(View.VISIBLE);

        if (user.getOpenLocation() == 1) {
            holder.locationArrow.setVisibility(View.VISIBLE);
        }

        // A blocked user gets an orange background, a white lock icon, the "blocked" suffix, an
        // empty age and no private-chat button. The else branch restores each of these for
        // recycled rows.
        if (DbController.isUserBlocked(user.getUuid())) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                view.setBackgroundColor(ContextCompat.getColor(mContext, R.color.look_orange_dark));
            } else {
                view.setBackgroundColor(mContext.getResources().getColor(R.color.look_orange_dark));
            }
            holder.privateChat.setVisibility(View.GONE);
            // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                holder.lockUser.setBackground(mContext.getResources().getDrawable(R.drawable.chat_user_lock_white));
            } else {
                holder.lockUser.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.chat_user_lock_white));
            }

            nickname = user.getNickname() + " " + mContext.getResources().getString(R.string.blocked);

            holder.nickname.setText(nickname);
            holder.age.setText("");
        } else {
            // A transparent background clears the orange that a recycled blocked row would
            // otherwise keep.
            view.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
            holder.privateChat.setVisibility(View.VISIBLE);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                holder.lockUser.setBackground(mContext.getResources().getDrawable(R.drawable.chat_user_lock));
            } else {
                holder.lockUser.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.chat_user_lock));
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        return mLayoutInflater.inflate(R.layout.row_user, viewGroup, false);
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    public static class Holder {
        public LinearLayout userInfoView;
        public ImageView locationArrow;

        public ImageView avatar;
        public TextView nickname;
        public TextView age;
        public Button privateChat;
        public Button lockUser;
    }
}
