/*
 * Shows one nearby user's profile. The user is found in UsersAroundTable by the uuid extra and
 * shown as avatar, sex letter, age and nickname. The private chat button opens ChatActivity for
 * that user, or is styled as blocked and made unclickable. On each start the row is read again,
 * and the button is restyled if the blocked flag has changed.
 */
package com.valvatia.lookaround.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valvatia.lookaround.R;
import com.valvatia.lookaround.db.DbController;
import com.valvatia.lookaround.db.UsersAroundTable;
import com.valvatia.lookaround.model.Sex;
import com.valvatia.lookaround.model.User;
import com.valvatia.lookaround.widgets.AvatarView;

public class UserInfoActivity extends BaseSocketActivity implements View.OnClickListener {

    /**
     * Intent extra key holding the uuid of the user to show; starters must put it, since onCreate
     * reads the row by it at once.
     */
    public static final String UUID = "uuid";

    private User mUser;
    private Button mBtnPrivateChat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);

        String uuid = getIntent().getStringExtra(UUID);
        // Later steps use this row directly, so the uuid must match a row in the table.
        mUser = UsersAroundTable.getUserByUuid(uuid);

        AvatarView avatarView = (AvatarView) findViewById(R.id.avatarImage);
        avatarView.load(mUser.getAvatar());

        TextView tvSex = (TextView) findViewById(R.id.tvSex);

        // Any value other than Sex.MALE is shown as "F".
        if (mUser.getSex().equals(Sex.MALE)) {
            tvSex.setText("M");
        } else {
            tvSex.setText("F");
        }

        TextView tvAge = (TextView) findViewById(R.id.tvAge);
        tvAge.setText(String.valueOf(mUser.getAge()));

        TextView tvUserName = (TextView) findViewById(R.id.tvUserName);
        tvUserName.setText(mUser.getNickname());

        mBtnPrivateChat = (Button) findViewById(R.id.btnPrivateChat);
        // A blocked user gets an orange, centred button with no icons. setClickable(false) and no
        // listener mean taps do nothing.
        if (mUser.getBlocked()) {
            mBtnPrivateChat.setText(getResources().getString(R.string.blocked));
            mBtnPrivateChat.setGravity(Gravity.CENTER);
            // From API 23 the color comes through ContextCompat, and older versions use
            // Resources.getColor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mBtnPrivateChat.setBackgroundColor(ContextCompat.getColor(this, R.color.look_orange_dark));
            } else {
                mBtnPrivateChat.setBackgroundColor(getResources().getColor(R.color.look_orange_dark));
            }
            mBtnPrivateChat.setCompoundDrawables(null, null, null, null);
            mBtnPrivateChat.setClickable(false);

        } else {
            mBtnPrivateChat.setOnClickListener(this);
        }

        findViewById(R.id.btnBack).setOnClickListener(this);
    }

    /**
     * Left empty, so this screen keeps the action bar unchanged.
     */
    @Override
    protected void validateActionBar(ActionBar actionBar) {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.btnBack:
                onBackPressed();
                break;

            case R.id.btnPrivateChat:
                // The chat id comes from the user's uuid and the constant 1. It is passed to
                // ChatActivity under the "chat_id" key.
                int chatId = DbController.getChatId(mUser.getUuid(), 1);

                Intent chatIntent = new Intent(this, ChatActivity.class);
                chatIntent.putExtra("chat_id", chatId);

                startActivity(chatIntent);

                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Also runs right after onCreate. The flag matches then, so nothing is restyled; it
        // matters on return from another screen.
        User user = UsersAroundTable.getUserByUuid(mUser.getUuid());

        // Only a change in the blocked flag triggers restyling, and mUser is replaced so later
        // clicks use the fresh row.
        if (user.getBlocked() != mUser.getBlocked()) {
            mUser = user;

            if (mUser.getBlocked()) {
                mBtnPrivateChat.setText(getResources().getString(R.string.blocked));
                mBtnPrivateChat.setGravity(Gravity.CENTER);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mBtnPrivateChat.setBackgroundColor(ContextCompat.getColor(this, R.color.look_orange_dark));
                } else {
                    mBtnPrivateChat.setBackgroundColor(getResources().getColor(R.color.look_orange_dark));
                }
                mBtnPrivateChat.setCompoundDrawables(null, null, null, null);
                mBtnPrivateChat.setClickable(false);

            } else {

                mBtnPrivateChat.setText(getResources().getString(R.string.private_chat_text));
                // The unblocked state is rebuilt in full: text, end-aligned gravity, blue
                // selector, arrow icon, clickability and listener. This undoes each change the
                // blocked branch made.
                mBtnPrivateChat.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

                // setBackground exists only from API 16; earlier versions need
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    mBtnPrivateChat.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_blue_selector));
                } else {
                    mBtnPrivateChat.setBackground(getResources().getDrawable(R.drawable.button_blue_selector));
                }

                // The intrinsic-bounds variant sets the drawable's bounds, so the arrow shows
                // without sizing it by hand.
                mBtnPrivateChat.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_arrow), null);
                mBtnPrivateChat.setClickable(true);
                mBtnPrivateChat.setOnClickListener(this);
            }
        }
    }
}
