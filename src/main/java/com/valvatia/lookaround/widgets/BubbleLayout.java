/*
 * A LinearLayout used only as a distinct type; its two-argument constructor lets layouts inflate
 * it from XML.
 */
package com.valvatia.lookaround.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The speech bubble around a chat message.
 */
public class BubbleLayout extends LinearLayout {

    public BubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
