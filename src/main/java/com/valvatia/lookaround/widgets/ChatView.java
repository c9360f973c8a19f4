/*
 * Hosts a chat screen made of a message list fed by MessagesAdapter, an emoji-capable text field,
 * a send button and an emoji panel. Sending trims the text and clears the field. A new thread then
 * stores the message through the messages content provider and hands it to the ISendMessage
 * listener, choosing a public or private send by the chat id. Touch handling keeps the soft
 * keyboard and the emoji panel from being up together, with mKeyboardUp tracking the keyboard as
 * this view last set it. setChatId and setOnSendMessageListener must be called before a send.
 */
package com.valvatia.lookaround.widgets;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.valvatia.lookaround.R;
import com.valvatia.lookaround.adapters.MessagesAdapter;
import com.valvatia.lookaround.db.ChatMembersTable;
import com.valvatia.lookaround.db.MessagesTable;
import com.valvatia.lookaround.helpers.PrefHelper;
import com.valvatia.lookaround.model.Message;
import com.valvatia.lookaround.model.MessageStatus;
import com.valvatia.lookaround.model.User;

public class ChatView extends RelativeLayout implements View.OnClickListener, View.OnTouchListener {
    public EmojiconEditText mMessageEditText;
    /**
     * Receives each sent message on a background thread, so an implementation that touches views
     * has to post back to the UI thread.
     */
    private ISendMessage mSendListener;
    private MessagesAdapter mAdapter;
    private int mChatId;
    /**
     * Reflects only the showKeyboard and hideKeyboard calls made here, not keyboard changes made
     * by the system or the user.
     */
    private boolean mKeyboardUp;
    private View mSmilesLayout;

    public ChatView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public ChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ChatView(Context context) {
        super(context);
        initView();
    }

    public void setOnSendMessageListener(ISendMessage listener) {
        mSendListener = listener;
    }

    private void initView() {
        inflate(getContext(), R.layout.widget_chat, this);
        ChatListView chatList = (ChatListView) findViewById(R.id.lvMessages);
        mAdapter = new MessagesAdapter(getContext(), LayoutInflater.from(getContext()), chatList);
        User user = PrefHelper.getUser();
        if (user != null) {
            mAdapter.setCurrentUserId(user.getUuid());
        } else {
            mAdapter.setCurrentUserId("");
        }
        chatList.setAdapter(mAdapter);
        // Touching the list closes the emoji panel or the keyboard; see onTouch.
        chatList.setOnTouchListener(this);

        mMessageEditText = (EmojiconEditText) findViewById(R.id.etMessage);
        findViewById(R.id.btnSendMessage).setOnClickListener(this);
        mMessageEditText.setOnTouchListener(this);

        findViewById(R.id.btnSmiles).setOnClickListener(this);

        mSmilesLayout = findViewById(R.id.emojicons);
        mSmilesLayout.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSmiles:
                toggleSmilesLayout();
                break;

            case R.id.btnSendMessage:
                // The text is read and the field cleared on the UI thread before the worker
                // starts, so the field is free for the next message at once. An entry of only
                // spaces trims to empty and is dropped inside the thread.
                final String messageText = mMessageEditText.getText().toString().trim();
                mMessageEditText.setText("");
                // The database insert and the chat member lookup run off the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(messageText)) {
                            Message message = createMessage(messageText);
                            // Outgoing messages are stored already marked as read.
                            message.setChatId(mChatId);
                            message.setRead(true);
                            User user = PrefHelper.getUser();
                            // Without a stored user the message is not inserted, but it is still
                            // passed to the listener.
                            if (user != null) {
                                ContentValues cv = Message.toContentValues(user.getUuid(), message);
                                ContentResolver cr = getContext().getContentResolver();
                                cr.insert(MessagesTable.URI, cv);
                            }

                            // chat id 0 is the public chat
                            if (mChatId == 0) {
                                mSendListener.onPublicSend(message.getCreated(), messageText);
                            } else {
                                // For a private chat, the recipient's uuid comes from the chat
                                // members table, looked up by chat id.
                                final String uuid = ChatMembersTable.getChatMemberUuid(mChatId);
                                mSendListener.onPrivateSend(message.getCreated(), messageText, uuid);
                            }
                        }
                    }
                }).start();
                break;
        }
    }

    public void toggleSmilesLayout() {
        // isShown also requires every parent to be visible, not only this view.
        if (mSmilesLayout.isShown()) {
            mSmilesLayout.setVisibility(View.GONE);
        } else {
            // If the keyboard is up, this tap only hides it and the panel appears on the next tap.
            // For example, with the keyboard up the first tap hides it and clears mKeyboardUp, and
            // the second tap shows the panel.
            if (!mKeyboardUp) {
                mSmilesLayout.setVisibility(View.VISIBLE);
            }
            hideKeyboard(mMessageEditText);
        }
    }

    public void addEmojiIcon(Emojicon emojicon) {
        String oldText = mMessageEditText.getText().toString();
        // The emoji is always appended at the end regardless of the cursor position, and the
        // cursor is then moved after it.
        String newText = oldText + emojicon.getEmoji();

        mMessageEditText.setText(newText);
        mMessageEditText.setSelection(newText.length());
    }

    public void deleteEmoji() {
        mMessageEditText.requestFocus();
        // Sends a delete key-down event, so the field removes text before the cursor as a
        // backspace would; focus is requested first so the event reaches the field.
        mMessageEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
    }

    private void showKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
        mKeyboardUp = true;
    }

    public void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        mKeyboardUp = false;
    }

    public boolean isSmilesVisible() {
        return mSmilesLayout.isShown();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Same view as mSmilesLayout.
        View smiles = findViewById(R.id.emojicons);
        switch(v.getId()) {
            case R.id.lvMessages:
                // A tap on the list closes the panel if it is open, otherwise it closes the
                // keyboard.
                if (smiles.isShown()) {
                    toggleSmilesLayout();
                } else {
                    hideKeyboard(mMessageEditText);
                }
                break;

            case R.id.etMessage:
                // A tap on the text field swaps the panel for the keyboard.
                if (smiles.isShown()) {
                    toggleSmilesLayout();
                }
                showKeyboard((EditText) v);
                break;
        }
        // Returning false leaves the event unconsumed, so the list still scrolls and the field
        // still takes focus and places the cursor.
        return false;
    }

    public MessagesAdapter getMessagesAdapter() {
        return mAdapter;
    }

    /**
     * New messages get the current time as their created value, which is also the value the
     * listener receives, and they start in the SENDING status.
     */
    private static Message createMessage(String messageString) {
        long created = System.currentTimeMillis();

        Message message = new Message();
        message.setCreated(created);
        message.setMessage(messageString);
        message.setMessageStatus(MessageStatus.SENDING);

        return message;
    }

    public long getChatId() {
        return mChatId;
    }

    public void setChatId(int chatId) {
        mChatId = chatId;
    }

    public interface ISendMessage {
        void onPublicSend(long created, String message);

        void onPrivateSend(long created, String message, String uuid);
    }
}
