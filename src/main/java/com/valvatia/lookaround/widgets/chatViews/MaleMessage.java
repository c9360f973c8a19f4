/*
 * Renders a message from another user: the constructor inflates the row layout and binds its
 * views, and setMessage fills date, text, nickname, age and avatar. When the sender has no
 * nickname, setMessage fetches the account through a lazily started SpiceManager, keeps it in
 * mUser and inserts it into the users-around table. Avatar clicks go to the hosting ChatActivity,
 * so the view must be created with that activity as its context.
 */
package com.valvatia.lookaround.widgets.chatViews;

import android.content.Context;
import android.widget.TextView;

import com.octo.android.robospice.SpiceManager;
import com.valvatia.lookaround.Const;
import com.valvatia.lookaround.LookAroundApp;
import com.valvatia.lookaround.R;
import com.valvatia.lookaround.activities.ChatActivity;
import com.valvatia.lookaround.api.interfaces.SpiceContext;
import com.valvatia.lookaround.api.listeners.SimpleRequestListener;
import com.valvatia.lookaround.api.requests.GetAccountRequest;
import com.valvatia.lookaround.api.response.GetAccountResponse;
import com.valvatia.lookaround.db.UsersAroundTable;
import com.valvatia.lookaround.model.Message;
import com.valvatia.lookaround.model.User;
import com.valvatia.lookaround.service.AppService;
import com.valvatia.lookaround.widgets.AvatarView;
import com.valvatia.lookaround.widgets.BubbleLayout;

public class MaleMessage extends BaseChatMessage implements SpiceContext {

    /**
     * Each row gets its own manager for AppService, started only on the first call to
     * getSpiceManager.
     */
    SpiceManager mSpiceManager = new SpiceManager(AppService.class);
    TextView age;
    TextView nick;
    User mUser;

    public MaleMessage(Context context) {
        super(context);
        inflate(context, R.layout.wigdet_chat_message_item, this);
        bubble = (BubbleLayout) findViewById(R.id.messageLayout);
        date = (TextView) findViewById(R.id.tvDate);
        message = (TextView) findViewById(R.id.tvMessage);
        avatar = (AvatarView) findViewById(R.id.avatarImage);
        age = (TextView) findViewById(R.id.tvAge);
        nick = (TextView) findViewById(R.id.tvNickname);
    }

    @Override
    public SpiceManager getSpiceManager() {
        // Starts against the application context rather than the view's own context, and only once
        // per manager.
        if (!mSpiceManager.isStarted()) {
            mSpiceManager.start(LookAroundApp.getApplication().getApplicationContext());
        }
        return mSpiceManager;
    }

    @Override
    public void setMessage(Message data) {
        date.setText(Const.CHAT_MESSAGE_DATE_FORMAT.format(data.getCreated()));
        message.setText(data.getMessage());
        if (data.getUser() != null) {
            // An unknown sender's nickname is left empty until the account arrives.
            String nickname = data.getUser().getNickname() == null ? "" : data.getUser().getNickname() + ", ";
            nick.setText(nickname);
            age.setText(String.valueOf(data.getUser().getAge()));
            if (data.getUser().getNickname() != null) {
                avatar.setTag(data.getUser().getUuid());
                // The cast throws ClassCastException unless the view's context is a ChatActivity;
                // the tag set above gives the listener the sender's uuid.
                avatar.setOnClickListener((ChatActivity) getContext());
            } else {
                // Sender is not known locally yet: fetch the account and store it
                getSpiceManager().execute(new GetAccountRequest(data.getUser().getUuid()), new SimpleRequestListener<GetAccountResponse>() {
                    @Override
                    public void onRequestSuccess(GetAccountResponse getAccountResponse) {
                        // mUser holds the most recently fetched account for this row.
                        mUser = getAccountResponse.getUser();
                        LookAroundApp.getApplication().getContentResolver().insert(UsersAroundTable.URI, UsersAroundTable.toContentValues(mUser, false));
                    }
                });
            }
            avatar.load(data.getUser().getAvatar());
        }
    }

}
