/*
 * Abstract chat row: subclasses inflate a layout and fill the shared bubble, message, date and
 * avatar fields, then render a Message through setMessage.
 */
package com.valvatia.lookaround.widgets.chatViews;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvatia.lookaround.model.Message;
import com.valvatia.lookaround.widgets.AvatarView;
import com.valvatia.lookaround.widgets.BubbleLayout;

public abstract class BaseChatMessage extends RelativeLayout {

    BubbleLayout bubble;
    TextView message;
    TextView date;
    AvatarView avatar;

    public BaseChatMessage(Context context) {
        super(context);
    }

    public abstract void setMessage(Message data);

    /**
     * Relies on a subclass constructor having assigned avatar before this is called.
     */
    public void clearImage() {
        avatar.setImageDrawable(null);
    }
}
