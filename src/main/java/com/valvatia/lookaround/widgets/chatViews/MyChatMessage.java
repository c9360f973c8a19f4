/*
 * Renders the current user's own message from the mine layout, showing date, text, avatar and a
 * delivery status: a spinner and a sending label while in flight, an empty label once delivered,
 * and a not-delivered label on failure.
 */
package com.valvatia.lookaround.widgets.chatViews;

import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valvatia.lookaround.Const;
import com.valvatia.lookaround.R;
import com.valvatia.lookaround.model.Message;
import com.valvatia.lookaround.widgets.AvatarView;
import com.valvatia.lookaround.widgets.BubbleLayout;

public class MyChatMessage extends BaseChatMessage {

    TextView status;
    ProgressBar loader;

    public MyChatMessage(Context context) {
        super(context);
        inflate(context, R.layout.wigdet_chat_message_item_mine, this);
        bubble = (BubbleLayout) findViewById(R.id.messageLayout);
        date = (TextView) findViewById(R.id.tvDate);
        message = (TextView) findViewById(R.id.tvMessage);
        status = (TextView) findViewById(R.id.tvMessageStatus);
        loader = (ProgressBar) findViewById(R.id.pbMessageLoader);
        avatar = (AvatarView) findViewById(R.id.avatarImage);
    }

    @Override
    public void setMessage(Message data) {
        date.setText(Const.CHAT_MESSAGE_DATE_FORMAT.format(data.getCreated()));
        message.setText(data.getMessage());
        avatar.load(data.getUser().getAvatar());
        // Any status other than these three leaves the loader and label as the previous call set
        // them.
        switch (data.getMessageStatus()) {
            case SENDING:
                loader.setVisibility(VISIBLE);
                status.setText(getContext().getString(R.string.chat_message_status_sending));
                break;
            case DELIVERED:
                // INVISIBLE rather than GONE keeps the spinner's space, so the row does not shift
                // when sending finishes.
                loader.setVisibility(INVISIBLE);
                status.setText("");
                break;
            case NOT_DELIVERED:
                loader.setVisibility(INVISIBLE);
                status.setText(getContext().getString(R.string.chat_message_status_not_delivered));
                break;
        }
    }
}
