/*
 * An ImageView that loads its picture from a URL through the shared ImageLoader, which
 * LookAroundApp initialises when the process starts.
 */
package com.valvatia.lookaround.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class AvatarView extends ImageView {

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void load(String url) {
        ImageLoader.getInstance().displayImage(url, this);
    }
}
