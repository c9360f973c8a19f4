// Stand-in for the emojicon library's EmojiconsFragment (not served here): a grid of a few emoji and
// a backspace key that call the activity's listeners.
package com.rockerhieu.emojicon;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;

import com.rockerhieu.emojicon.emoji.Emojicon;

public class EmojiconsFragment extends Fragment {

    private static final String[] EMOJI = {"\uD83D\uDE00", "\uD83D\uDE09", "\uD83D\uDE0D", "\uD83D\uDC4D", "\u2764"};
    private static final String BACKSPACE = "\u232B";

    public interface OnEmojiconBackspaceClickedListener {
        void onEmojiconBackspaceClicked(View v);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GridLayout grid = new GridLayout(inflater.getContext());
        grid.setColumnCount(3);
        for (final String emoji : EMOJI) {
            Button key = new Button(inflater.getContext());
            key.setText(emoji);
            // The listener cast happens only on a click, so an activity without the listener fails
            // then with ClassCastException, where the library checks it when the fragment is
            // attached.
            key.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((EmojiconGridFragment.OnEmojiconClickedListener) getActivity()).onEmojiconClicked(new Emojicon(emoji));
                }
            });
            grid.addView(key);
        }
        Button backspace = new Button(inflater.getContext());
        backspace.setText(BACKSPACE);
        backspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OnEmojiconBackspaceClickedListener) getActivity()).onEmojiconBackspaceClicked(v);
            }
        });
        grid.addView(backspace);
        return grid;
    }
}
