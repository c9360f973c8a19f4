/*
 * A ListView used only as a distinct type; its constructor lets XML layouts inflate it with
 * attributes.
 */
package com.valvatia.lookaround.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of chat messages.
 */
public class ChatListView extends ListView {

    public ChatListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
