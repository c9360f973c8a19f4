// Stand-in for the emojicon library's Emojicon (not served here).
package com.rockerhieu.emojicon.emoji;

public class Emojicon {
    private final String mEmoji;

    public Emojicon(String emoji) {
        mEmoji = emoji;
    }

    public String getEmoji() {
        return mEmoji;
    }
}
