/*
 * Reuses the MaleMessage layout and binding, then swaps the bubble background and message text
 * colour.
 */
package com.valvatia.lookaround.widgets.chatViews;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.valvatia.lookaround.R;

public class FemaleMessage extends MaleMessage {

    public FemaleMessage(Context context) {
        super(context);
        bubble.setBackgroundResource(R.drawable.bubble_female);
        // ContextCompat.getColor is used from API 23 up; older versions go through
        // Resources.getColor instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            message.setTextColor(ContextCompat.getColor(context, R.color.female_message));
        } else {
            message.setTextColor(context.getResources().getColor(R.color.female_message));
        }
    }
}
