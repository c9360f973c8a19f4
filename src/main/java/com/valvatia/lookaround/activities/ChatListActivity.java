/*
 * Shows the stored chats in a list fed by a CursorLoader on ChatsTable.URI, opens a chat on a
 * click, and lets the user select and delete chats through a contextual action mode. A long click
 * on a row with a non-zero id switches the list to modal multiple choice. From then on, the list's
 * check callback, the click handlers and select-all all put row ids into mCheckedList, which is
 * handed to the adapter after each change. A non-null checked list in the adapter is the sign that
 * selection is active. onDestroyActionMode sets it back to null and empties mCheckedList, and the
 * delete action turns the ids into a parenthesised list for DbController.
 */
package com.valvatia.lookaround.activities;

import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvatia.lookaround.R;
import com.valvatia.lookaround.adapters.ChatListAdapter;
import com.valvatia.lookaround.db.ChatsTable;
import com.valvatia.lookaround.db.DbController;

import java.util.ArrayList;

public class ChatListActivity extends BaseSocketActivity
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        AbsListView.MultiChoiceModeListener, View.OnClickListener {

    /**
     * Loader id this activity handles itself; onCreateLoader hands any other id to the base
     * activity.
     */
    private static final int LOADER_CHATS = 10003;
    private ListView mChatsList;
    private ChatListAdapter mChatListAdapter;
    /**
     * Ids of the selected rows. Every change is followed by setCheckedItems and
     * notifyDataSetChanged so the adapter redraws its marks.
     */
    private ArrayList<Long> mCheckedList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_list);

        mChatListAdapter = new ChatListAdapter(this, getLayoutInflater());
        mChatsList = (ListView) findViewById(R.id.lvChatList);
        mChatsList.setAdapter(mChatListAdapter);
        mChatsList.setOnItemClickListener(this);
        mChatsList.setOnItemLongClickListener(this);
        mChatsList.setMultiChoiceModeListener(this);
        // This activity is the loader callback, so the cursor arrives in onLoadFinished.
        getLoaderManager().initLoader(LOADER_CHATS, null, this);
    }

    @Override
    protected void validateActionBar(ActionBar actionBar) {
        View view = findViewById(R.id.vChatList);
        view.setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        TextView textView = (TextView) view.findViewById(R.id.tvTitle);
        // The chat id comes from an Integer tag on the title view, not from the row id l.
        int chatId = (Integer) textView.getTag(R.id.chat_id);
        // While selection is active, a click adds the row to the selection instead of opening the
        // chat; it only ever checks a row and never unchecks one.
        if (mChatListAdapter.getCheckedItems() != null) {
            mChatsList.setItemChecked(i, true);
            // The check above has already listed the id through onItemCheckedStateChanged.
            if (!mCheckedList.contains(l)) {
                mCheckedList.add(l);
            }
            mChatListAdapter.setCheckedItems(mCheckedList);
            mChatListAdapter.notifyDataSetChanged();
        } else {
            mChatsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtra("chat_id", chatId);
            // Chat id 0 gets FLAG_ACTIVITY_CLEAR_TOP: if a ChatActivity is already in the task,
            // the activities above it are closed instead of a new copy being stacked on top.
            if (chatId == 0) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            startActivity(intent);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        boolean result = true;
        // Rows with id 0 cannot start a selection, and returning false leaves their long click
        // unconsumed.
        if (l != 0) {
            // In modal mode, the setItemChecked call that follows starts the action mode, which
            // runs onCreateActionMode and onItemCheckedStateChanged.
            mChatsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            mChatsList.setItemChecked(i, true);
            // The check above has already listed the id through onItemCheckedStateChanged.
            if (!mCheckedList.contains(l)) {
                mCheckedList.add(l);
            }
            mChatListAdapter.setCheckedItems(mCheckedList);
            mChatListAdapter.notifyDataSetChanged();
        } else {
            result = false;
        }
        return result;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Restarting here reloads the chats each time the screen comes back to the foreground, for
        // example after returning from a chat; initLoader in onCreate only covers the first load.
        getLoaderManager().restartLoader(LOADER_CHATS, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader;
        switch (id) {
            case LOADER_CHATS:
                loader = new CursorLoader(this, ChatsTable.URI, null, null, null, null);
                break;
            default:
                loader = super.onCreateLoader(id, args);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The base activity sees every finished loader first, and only the chat loader's cursor
        // goes to the adapter.
        super.onLoadFinished(loader, data);
        switch (loader.getId()) {
            case LOADER_CHATS:
                mChatListAdapter.changeCursor(data);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case LOADER_CHATS:
                // Dropping the cursor keeps the adapter from reading a cursor that the loader no
                // longer provides.
                mChatListAdapter.changeCursor(null);
                break;
        }
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // Rows with id 0 are never recorded.
        if (id != 0 && mCheckedList != null) {
            if (checked) {
                // The click handlers add this id too; the checks keep it listed once.
                if (!mCheckedList.contains(id)) {
                    mCheckedList.add(id);
                }
            } else {
                // id is a long, so it is boxed and remove(Object) runs, deleting the value rather
                // than the element at index id.
                mCheckedList.remove(id);
            }
            mChatListAdapter.setCheckedItems(mCheckedList);
            mChatListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater mi = mode.getMenuInflater();
        mi.inflate(R.menu.context_action_bar, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // onDestroyActionMode leaves the adapter's list null, so a new action mode reattaches
        // mCheckedList here.
        if (mChatListAdapter.getCheckedItems() == null) {
            mChatListAdapter.setCheckedItems(mCheckedList);
        }
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.selectAll:
                mChatListAdapter.setCheckedItems(mCheckedList);
                // Select-all acts only when at least one row is already checked. It starts at
                // position 1, so the first row is left out: with 4 rows, positions 1, 2 and 3 are
                // checked, each recorded through onItemCheckedStateChanged.
                if (mChatListAdapter.getCheckedItems().size() != 0) {
                    for (int i = 1; i < mChatListAdapter.getCount(); i++) {
                        mChatsList.setItemChecked(i, true);
                    }
                }
                mChatListAdapter.setCheckedItems(mCheckedList);
                mChatListAdapter.notifyDataSetChanged();
                break;
            case R.id.delete:
                if (mCheckedList != null) {
                    // "[1, 2, 3]" -> "(1, 2, 3)"
                    String ids = mCheckedList.toString();
                    // With no ids, "[]" becomes "" and the delete call receives "()".
                    ids = ids.substring(1, ids.length() - 1);
                    DbController.deletePrivateChat(String.format("(%s)", ids));
                }
                // The deleted chats are no longer selected: the selection bar closes.
                mode.finish();
                break;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // null marks selection as ended for onItemClick and onPrepareActionMode. mCheckedList is
        // emptied so the next selection starts with no ids.
        mCheckedList.clear();
        mChatListAdapter.setCheckedItems(null);
        mChatListAdapter.notifyDataSetChanged();
    }


}
