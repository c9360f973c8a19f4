/*
 * Robolectric tests of chat behaviour from end to end. Each test signs up the app's own user and
 * drives real activities. Peer accounts talk to the same server over their own sockets to send
 * messages and to record or await the events they receive. Checks read the app's database through
 * its content provider or DbHelper, the rendered list rows, and the server's state through
 * Host.server(). Socket traffic arrives on other threads, so checks wait with Host.waitFor on a
 * condition instead of asserting at once.
 */
package com.valvatia.lookaround;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Parcel;
import android.support.v7.app.AlertDialog;
import android.view.ActionMode;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valvatia.lookaround.activities.ChatActivity;
import com.valvatia.lookaround.activities.ChatListActivity;
import com.valvatia.lookaround.activities.LoginActivity;
import com.valvatia.lookaround.api.SocketApi;
import com.valvatia.lookaround.api.response.AuthResponse;
import com.valvatia.lookaround.dialogs.BlockUserDialog;
import com.valvatia.lookaround.events.CurrentUserBlockedEvent;
import com.valvatia.lookaround.events.SocketApiExceptionListener;
import com.valvatia.lookaround.internet.InternetConnectionEvent;
import com.valvatia.lookaround.standin.StandInServer;
import com.valvatia.lookaround.activities.UserInfoActivity;
import com.valvatia.lookaround.db.ChatsTable;
import com.valvatia.lookaround.db.DbController;
import com.valvatia.lookaround.db.DbHelper;
import com.valvatia.lookaround.db.UsersAroundTable;
import com.valvatia.lookaround.helpers.PrefHelper;
import com.valvatia.lookaround.db.MessagesTable;
import com.valvatia.lookaround.model.AppUser;
import com.valvatia.lookaround.model.Message;
import com.valvatia.lookaround.model.User;
import com.valvatia.lookaround.widgets.chatViews.FemaleMessage;
import com.valvatia.lookaround.widgets.chatViews.MaleMessage;
import com.valvatia.lookaround.widgets.chatViews.MyChatMessage;

import de.greenrobot.event.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import java.util.Map;

/**
 * General and private chat, missed messages, the chat list, socket member events and auth errors
 * against the stand-in, with a second account on a Peer.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * The app's own account, signed up afresh for every test; its uuid and token identify the
     * app's socket on the server.
     */
    private AppUser mMe;

    @Before
    public void setUp() {
        // The host is reset before signup, because signup is sent through Host too.
        Host.setUp();
        mMe = AppAccount.signUp(Peer.nick("me"), 1, 30, 42.6977, 23.3219);
    }

    private ChatActivity openChat(Intent intent) {
        // setup takes the activity through create, start, resume and visible. Binding
        // SocketService during that starts the connection, which completes on its own thread.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        // Returns only once the server reports the app's socket as connected, so later emits and
        // member events reach an open socket.
        Host.waitFor("socket connected", () -> Host.server().isConnected(mMe.getUuid()));
        return chat;
    }

    private static int delivered(String text) {
        // Reads chat 0, the general chat, passing the column and its value as selection args, as
        // every message query in these tests does.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MessagesTable.URI, null, null,
                new String[]{"chat_id", "0"}, null)) {
            while (c.moveToNext()) {
                // Column 1 holds the text and column 3 the delivered flag. A result of -1 means no
                // row has that text yet, so a wait for 1 keeps polling.
                if (text.equals(c.getString(1))) {
                    return c.getInt(3);
                }
            }
            return -1;
        }
    }

    private static View row(ChatActivity chat, String text) {
        ListView list = chat.findViewById(R.id.lvMessages);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh view for each position, so the
            // class of the returned view shows which bubble type the adapter chose.
            View view = list.getAdapter().getView(i, null, list);
            if (text.equals(((TextView) view.findViewById(R.id.tvMessage)).getText().toString())) {
                return view;
            }
        }
        return null;
    }

    @Test
    public void generalChatSendsDeliversAndReceives() throws Exception {
        // bob connects before the chat opens and ann after it, so only ann is announced to the
        // open chat screen.
        Peer bob = Peer.signUp(Peer.nick("bob"), 1, 33, 42.69, 23.32).connect();
        ChatActivity chat = openChat(null);
        Peer ann = Peer.signUp(Peer.nick("ann"), 0, 25, 42.69, 23.32).connect();

        TextView input = chat.findViewById(R.id.etMessage);
        input.setText("hello all");
        // Sends through the real button, so the app's own send path and socket are exercised.
        chat.findViewById(R.id.btnSendMessage).performClick();

        assertTrue(ann.await("chat-new-message").contains("hello all"));
        // The app's stored copy must be marked delivered as well, not just received by the peer.
        Host.waitFor("delivered", () -> delivered("hello all") == 1);
        // The app's own messages render as MyChatMessage.
        Host.waitFor("own bubble", () -> row(chat, "hello all") instanceof MyChatMessage);
        ListView messages = chat.findViewById(R.id.lvMessages);
        // The emoji panel starts hidden.
        assertEquals(View.GONE, chat.findViewById(R.id.emojicons).getVisibility());
        // Waits for a real layout pass, so the list has measured and attached rows and not only
        // adapter data.
        Host.waitFor("the list shows its messages", () -> messages.getHeight() > 0 && messages.getChildCount() > 0);

        // ann signed up with sex 0, so her bubble must be a FemaleMessage. The row shows her
        // nickname followed by a comma and a space, and her age 25 as text.
        ann.emit("chat-send-message", Map.of("message", "hi there", "created", System.currentTimeMillis()));
        Host.waitFor("female bubble", () -> row(chat, "hi there") instanceof FemaleMessage);
        View bubble = row(chat, "hi there");
        assertEquals(ann.nickname + ", ", ((TextView) bubble.findViewById(R.id.tvNickname)).getText().toString());
        assertEquals("25", ((TextView) bubble.findViewById(R.id.tvAge)).getText().toString());

        // a sender the users table does not know yet: the bubble fetches the account
        bob.emit("chat-send-message", Map.of("message", "new here", "created", System.currentTimeMillis()));
        // Keeps the nickname seen on every poll, so a brief wrong rendering is caught even after
        // it is corrected.
        List<String> shown = new ArrayList<>();
        Host.waitFor("male bubble with the fetched nickname", () -> {
            View fromBob = row(chat, "new here");
            if (fromBob != null) {
                shown.add(((TextView) fromBob.findViewById(R.id.tvNickname)).getText().toString());
            }
            // Compares classes exactly rather than with instanceof, so a subclass of MaleMessage
            // would not pass.
            return fromBob != null && fromBob.getClass() == MaleMessage.class && shown.contains(bob.nickname + ", ");
        });
        // Fails if any poll showed bob's bubble with a null nickname before his account arrived.
        assertFalse(shown.toString(), shown.contains("null, "));
    }

    @Test
    public void blankMessageIsNotSentAndEmojiPanelEdits() throws Exception {
        ChatActivity chat = openChat(null);
        Peer ann = Peer.signUp(Peer.nick("ann"), 0, 25, 42.69, 23.32).connect();
        EditText input = chat.findViewById(R.id.etMessage);
        // Whitespace only. Had it been sent, the count below would be two.
        input.setText("   ");
        chat.findViewById(R.id.btnSendMessage).performClick();
        input.setText("second");
        chat.findViewById(R.id.btnSendMessage).performClick();
        assertTrue(ann.await("chat-new-message").contains("second"));
        // Exactly one chat-new-message reached ann: the one carrying second.
        assertEquals(1, ann.events.stream().filter(e -> e.startsWith("chat-new-message")).count());

        View panel = chat.findViewById(R.id.emojicons);
        // The smiles button shows the panel. Its last two children are one emoji key and then the
        // delete key.
        chat.findViewById(R.id.btnSmiles).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        ViewGroup keys = (ViewGroup) panel;
        keys.getChildAt(keys.getChildCount() - 2).performClick();
        // The emoji key appends its character to the input; the delete key then removes it,
        // leaving the field empty.
        assertEquals("\u2764", input.getText().toString());
        keys.getChildAt(keys.getChildCount() - 1).performClick();
        assertEquals("", input.getText().toString());
        // Back closes the open panel first instead of leaving the screen.
        chat.onBackPressed();
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void firstLaunchPopupShowsUntilOk() {
        // A first ChatActivity shows the popup because launched_before is not set yet.
        Robolectric.buildActivity(ChatActivity.class).setup();
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets queued main-thread work run, so the click is fully handled before the preference is
        // read.
        Host.idle();
        assertTrue(PrefHelper.getBooleanPreference("launched_before"));

        // Clears the recorded dialog, so null below means the second launch showed no dialog.
        ShadowDialog.reset();
        Robolectric.buildActivity(ChatActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** The private chat with the user, read without making one. */
    private static int chatWith(String uuid) {
        // Returns -1 when the uuid has no chat. Id 0 belongs to the general chat, so any private
        // chat has an id above 0.
        try (Cursor c = DbHelper.query(ChatsTable.NAME, new String[]{"_id"}, "uuid = ?", new String[]{uuid}, null, null, null)) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    private static String chatName(String uuid) {
        // Returns null when the uuid has no chat row.
        try (Cursor c = DbHelper.query(ChatsTable.NAME, new String[]{"name"}, "uuid = ?", new String[]{uuid}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static List<String> messages(int chatId, boolean unreadOnly) {
        List<String> texts = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MessagesTable.URI, null, null,
                new String[]{"chat_id", String.valueOf(chatId)}, null)) {
            while (c.moveToNext()) {
                // Column 4 equal to 0 counts as unread; column 1 is the text.
                if (!unreadOnly || c.getInt(4) == 0) {
                    texts.add(c.getString(1));
                }
            }
        }
        return texts;
    }

    @Test
    public void privateChatReachesOnlyTheOtherAccount() throws Exception {
        openChat(null);
        Peer ann = Peer.signUp(Peer.nick("ann"), 0, 25, 42.69, 23.32).connect();
        Peer bea = Peer.signUp(Peer.nick("bea"), 0, 27, 42.69, 23.32).connect();
        // The users table must hold ann's nickname before her info screen opens.
        Host.waitFor("ann in users", () -> UsersAroundTable.getUserByUuid(ann.uuid).getNickname() != null);

        Intent info = new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class).putExtra("uuid", ann.uuid);
        UserInfoActivity user = Robolectric.buildActivity(UserInfoActivity.class, info).setup().get();
        user.findViewById(R.id.btnPrivateChat).performClick();
        // The private chat button starts ChatActivity for a new chat, and its chat_id must equal
        // the chats row for ann's uuid.
        Intent open = shadowOf(user).getNextStartedActivity();
        int chatId = open.getIntExtra("chat_id", 0);
        // 0 would mean either the general chat or a missing extra, so a value above 0 proves that
        // a private chat was made.
        assertTrue(chatId > 0);
        assertEquals(chatId, chatWith(ann.uuid));

        ChatActivity chat = openChat(open);
        ((TextView) chat.findViewById(R.id.etMessage)).setText("just for you");
        chat.findViewById(R.id.btnSendMessage).performClick();
        assertTrue(ann.await("private-new-message").contains("just for you"));
        // An absence cannot be waited for, so a short pause gives a wrongly routed copy time to
        // reach bea.
        Thread.sleep(300);
        assertTrue(bea.events.stream().noneMatch(e -> e.contains("just for you")));

        // bea writes with no chat open for her, so the app must create a second private chat,
        // unread and separate from ann's.
        bea.emit("private-send-message", Map.of("to_uid", mMe.getUuid(), "message", "psst", "created", System.currentTimeMillis()));
        Host.waitFor("bea's private chat", () -> messages(chatWith(bea.uuid), true).contains("psst"));
        assertNotEquals(chatId, chatWith(bea.uuid));
    }

    @Test
    public void privateMessageToAccountNotConnectedIsRemoved() throws Exception {
        openChat(null);
        Peer ann = Peer.signUp(Peer.nick("ann"), 0, 25, 42.69, 23.32).connect();
        Host.waitFor("ann in users", () -> UsersAroundTable.getUserByUuid(ann.uuid).getNickname() != null);
        // getChatId with 1 creates ann's private chat while she is still online, so the chat
        // exists after she leaves.
        int chatId = DbController.getChatId(ann.uuid, 1);
        ann.disconnect();
        // ann's row must show offline first, so the send below happens while she has no socket.
        Host.waitFor("ann offline", () -> UsersAroundTable.getUserByUuid(ann.uuid).getOnline() == 0);

        ChatActivity chat = openChat(new Intent().putExtra("chat_id", chatId));
        ((TextView) chat.findViewById(R.id.etMessage)).setText("are you there");
        chat.findViewById(R.id.btnSendMessage).performClick();
        // The server keeps the message for ann, readable through her getUndelivered, and then the
        // app must drop its local copy from the chat.
        Host.waitFor("kept for ann", () -> Peer.post("/api/getUndelivered", ann.token, "").toString().contains("are you there"));
        Host.waitFor("removed", () -> !messages(chatId, false).contains("are you there"));
    }

    @Test
    public void missedMessagesAreFetchedOnConnectAndMarkedDelivered() throws Exception {
        Peer ann = Peer.signUp(Peer.nick("ann"), 0, 25, 42.6977, 23.3219).connect();
        // Both messages are sent before the app has any socket; created 1000 and 2000 are fixed
        // early time stamps.
        ann.emit("chat-send-message", Map.of("message", "missed general", "created", 1000L));
        ann.emit("private-send-message", Map.of("to_uid", mMe.getUuid(), "message", "missed private", "created", 2000L));
        // Waits for the server's reply to ann's private send before the app starts.
        ann.await("private-deliver-message");

        // The first connect must fetch both missed messages: the general one into chat 0 and the
        // private one into a new unread chat for ann.
        Robolectric.buildActivity(ChatActivity.class).setup();
        Host.waitFor("general", () -> messages(0, false).contains("missed general"));
        Host.waitFor("private", () -> messages(chatWith(ann.uuid), true).contains("missed private"));
        // The server's undelivered list for the app's token must become empty, which shows the app
        // marked what it fetched.
        Host.waitFor("marked delivered", () ->
                Peer.post("/api/getUndelivered", mMe.getToken(), "").getAsJsonArray("messages").size() == 0);

        // ann was not in the users table: her account is fetched and names her chat
        Host.waitFor("ann's chat named", () -> ann.nickname.equals(chatName(ann.uuid)));
        // The fetched account is also written to the users table.
        assertEquals(ann.nickname, UsersAroundTable.getUserByUuid(ann.uuid).getNickname());
        // and a reply from her chat still reaches her
        ChatActivity chat = openChat(new Intent().putExtra("chat_id", chatWith(ann.uuid)));
        ((TextView) chat.findViewById(R.id.etMessage)).setText("got it");
        chat.findViewById(R.id.btnSendMessage).performClick();
        assertTrue(ann.await("private-new-message").contains("got it"));
    }

    @Test
    public void chatListMarksUnreadOpensBlocksAndDeletes() throws Exception {
        openChat(null);
        Peer ann = Peer.signUp(Peer.nick("ann"), 0, 25, 42.69, 23.32).connect();
        Peer bea = Peer.signUp(Peer.nick("bea"), 0, 26, 42.69, 23.32).connect();
        Host.waitFor("both in users", () -> UsersAroundTable.getUserByUuid(bea.uuid).getNickname() != null
                && UsersAroundTable.getUserByUuid(ann.uuid).getNickname() != null);
        // created 1 and 2 give the two knocks a fixed order.
        ann.emit("private-send-message", Map.of("to_uid", mMe.getUuid(), "message", "knock", "created", 1L));
        Host.waitFor("ann's chat", () -> chatWith(ann.uuid) > 0);
        bea.emit("private-send-message", Map.of("to_uid", mMe.getUuid(), "message", "knock knock", "created", 2L));
        Host.waitFor("bea's chat", () -> chatWith(bea.uuid) > 0);

        ChatListActivity chats = Robolectric.buildActivity(ChatListActivity.class).setup().get();
        ListView list = chats.findViewById(R.id.lvChatList);
        // The general chat plus one private chat per peer.
        Host.waitFor("three chats", () -> list.getAdapter().getCount() == 3);
        View general = list.getAdapter().getView(0, null, list);
        assertEquals(chats.getString(R.string.general_chat), ((TextView) general.findViewById(R.id.tvTitle)).getText().toString());
        // The general chat has no user to block, so its lock button is hidden.
        assertEquals(View.GONE, general.findViewById(R.id.btnLockUser).getVisibility());
        // the general chat's row recycled for ann's chat shows its avatar and lock button again
        View annRow = list.getAdapter().getView(1, general, list);
        assertEquals(View.VISIBLE, annRow.findViewById(R.id.avatarImage).getVisibility());
        assertEquals(View.VISIBLE, annRow.findViewById(R.id.btnLockUser).getVisibility());
        assertEquals(ann.nickname, ((TextView) annRow.findViewById(R.id.tvTitle)).getText().toString());
        // The unread marker shows because the knock was never read.
        assertEquals(View.VISIBLE, annRow.findViewById(R.id.ivUnread).getVisibility());

        // Clicking a row opens ChatActivity with that row's chat id.
        list.performItemClick(annRow, 1, list.getAdapter().getItemId(1));
        assertEquals(chatWith(ann.uuid), shadowOf(chats).getNextStartedActivity().getIntExtra("chat_id", -1));

        annRow.findViewById(R.id.btnLockUser).performClick();
        // Lets the fragment transaction commit before the dialog is looked up by its tag.
        Host.idle();
        assertTrue(chats.getFragmentManager().findFragmentByTag(BlockUserDialog.class.getSimpleName()) instanceof BlockUserDialog);

        // a selection closed unused leaves nothing picked for the next one
        list.getOnItemLongClickListener().onItemLongClick(list, annRow, 1, list.getAdapter().getItemId(1));
        // Reads the action mode that AbsListView keeps privately in multi-choice mode; the test
        // has no other handle with which to finish it or pass it to the activity.
        Field selectionBar = AbsListView.class.getDeclaredField("mChoiceActionMode");
        selectionBar.setAccessible(true);
        ((ActionMode) selectionBar.get(list)).finish();
        // ann picked by a long press, bea added, ann unpicked again: only bea's chat goes
        list.getOnItemLongClickListener().onItemLongClick(list, annRow, 1, list.getAdapter().getItemId(1));
        // Positions 1 and 2 are ann's and bea's rows. After these two calls only position 2 is
        // checked.
        list.setItemChecked(2, true);
        list.setItemChecked(1, false);
        ActionMode mode = (ActionMode) selectionBar.get(list);
        // Delete acts on the checked rows only, so bea's chat goes and ann's stays.
        chats.onActionItemClicked(mode, new RoboMenuItem(R.id.delete));
        assertEquals(-1, chatWith(bea.uuid));
        assertTrue(chatWith(ann.uuid) > 0);
        Host.waitFor("two chats", () -> list.getAdapter().getCount() == 2);

        list.getOnItemLongClickListener().onItemLongClick(list, annRow, 1, list.getAdapter().getItemId(1));
        mode = (ActionMode) selectionBar.get(list);
        // Select all followed by delete removes every private chat and its messages, while the
        // general chat is kept.
        chats.onActionItemClicked(mode, new RoboMenuItem(R.id.selectAll));
        chats.onActionItemClicked(mode, new RoboMenuItem(R.id.delete));
        assertEquals(-1, chatWith(ann.uuid));
        // LIKE 'knock%' matches both knock texts, and neither may remain.
        try (Cursor left = DbHelper.query("SELECT _id FROM messages_table WHERE message LIKE 'knock%'")) {
            assertEquals(0, left.getCount());
        }
        Host.waitFor("only the general chat", () -> list.getAdapter().getCount() == 1);
    }

    @Test
    public void memberEventsUpdateUsersAndKilledUserGoesToLogin() throws Exception {
        openChat(null);
        Peer ann = Peer.signUp(Peer.nick("ann"), 0, 25, 42.69, 23.32).connect();
        // ann's connect reaches the app as a member event that marks her online.
        Host.waitFor("ann online", () -> UsersAroundTable.getUserByUuid(ann.uuid).getOnline() == 1);

        // Changes ann's account on the server first. Her update-profile then makes the server tell
        // the app, which must refresh her row with age 44 and the new nickname.
        Peer.post("/api/saveAccount/", ann.token, new Gson().toJson(Map.of("nickname", ann.nickname + "x", "age", 44,
                "sex", 0, "avatar", "7", "open_location", 0)));
        ann.emit("update-profile", null);
        Host.waitFor("ann updated", () -> UsersAroundTable.getUserByUuid(ann.uuid).getAge() == 44);
        assertEquals(ann.nickname + "x", UsersAroundTable.getUserByUuid(ann.uuid).getNickname());

        ann.disconnect();
        // Her disconnect marks her row offline instead of removing it.
        Host.waitFor("ann left", () -> UsersAroundTable.getUserByUuid(ann.uuid).getOnline() == 0);

        // Removing the app's own account on the server must make the app open LoginActivity.
        Host.server().remove(mMe.getUuid());
        Host.waitFor("login opened", () -> {
            // Read from the application's shadow, since the start may come from a context that is
            // not an activity.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(LoginActivity.class.getName());
        });
    }

    /** Keeps what the app posts on its EventBus. */
    public static class Posted {
        /**
         * A copy-on-write list, because EventBus calls onEvent on the posting thread, possibly a
         * socket thread, while the test thread streams the list.
         */
        public final List<Object> events = new CopyOnWriteArrayList<>();

        public void onEvent(CurrentUserBlockedEvent event) {
            events.add(event);
        }

        public void onEvent(InternetConnectionEvent event) {
            events.add(event);
        }
    }

    @Test
    public void authErrorsReachTheListener() {
        Posted posted = new Posted();
        EventBus.getDefault().register(posted);
        // The ban ends one hour ahead: 3600000 ms after now, in epoch milliseconds.
        long until = System.currentTimeMillis() + 3600000;
        Host.server().ban(mMe.getUuid(), until);
        Robolectric.buildActivity(ChatActivity.class).setup();
        // SocketService stores the end as String.valueOf(until), so the text must match exactly.
        Host.waitFor("blocked", () -> String.valueOf(until).equals(PrefHelper.getStringPreference("blocked_till")));
        Host.waitFor("blocked event", () -> posted.events.stream().anyMatch(e -> e instanceof CurrentUserBlockedEvent
                && ((CurrentUserBlockedEvent) e).getAuthResponse().getBlockedUntil() == until));

        // A one-element array, so the anonymous listener can write the code that the wait below
        // reads.
        int[] code = new int[1];
        SocketApiExceptionListener listener = new SocketApiExceptionListener() {
            @Override
            public void onExceptionEvent(AuthResponse authResponse) {
                code[0] = authResponse.getError();
            }

            @Override
            public void onExceptionEvent(int errorCode) {
                code[0] = errorCode;
            }
        };
        // A fresh SocketApi with an unknown token must report ERROR_UNKNOWN_TOKEN through either
        // overload.
        new SocketApi(listener).connect(RuntimeEnvironment.getApplication(), "no-such-token");
        Host.waitFor("unknown token", () -> code[0] == StandInServer.ERROR_UNKNOWN_TOKEN);

        // connected once, then the network goes: the next connect's auth fails and opens no socket
        Host.server().ban(mMe.getUuid(), 0);
        // After the ban call with 0, this connect succeeds and the server sees the socket.
        SocketApi api = new SocketApi(listener);
        api.connect(RuntimeEnvironment.getApplication(), mMe.getToken());
        Host.waitFor("socket connected", () -> Host.server().isConnected(mMe.getUuid()));
        api.disconnect();
        Host.waitFor("socket closed", () -> !Host.server().isConnected(mMe.getUuid()));
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Leaves no active network for the next connect.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Cleared so that only events from the next connect count.
        posted.events.clear();
        api.connect(RuntimeEnvironment.getApplication(), mMe.getToken());
        Host.waitFor("no connection", () -> posted.events.stream().anyMatch(e -> e instanceof InternetConnectionEvent
                && !((InternetConnectionEvent) e).isInetAvailable()));
        // Auth fails without a network, so no socket is opened.
        assertFalse(api.isConnected());
    }

    @Test
    public void messageAndUserKeepTheirFieldsThroughAParcel() {
        User user = new User();
        user.setUuid("u-1");
        user.setNickname("ann");
        user.setLatitude(38.72f);
        user.setLongitude(-9.14f);
        Message message = new Message();
        message.setMessage("hi");
        message.setChatId(7);
        message.setUser(user);
        message.setUserId("u-1");
        Parcel parcel = Parcel.obtain();
        // Writes the message, nested user included, into the parcel.
        message.writeToParcel(parcel, 0);
        // Rewinds to the start, because writing leaves the position at the end.
        parcel.setDataPosition(0);
        Message back = Message.CREATOR.createFromParcel(parcel);
        // A null status stays null through the parcel.
        assertNull(back.getMessageStatus());
        assertEquals(7, back.getChatId());
        assertEquals("u-1", back.getUserId());
        assertEquals("ann", back.getUser().getNickname());
        // The float coordinates are compared with a 1e-4 tolerance.
        assertEquals(38.72f, back.getUser().getLatitude(), 1e-4);
        assertEquals(-9.14f, back.getUser().getLongitude(), 1e-4);

        // a user without sex or location, as a parse may leave it
        user.setSex(null);
        // A null sex and a null location must not break writing or reading.
        user.setLocation(null);
        parcel = Parcel.obtain();
        user.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        User userBack = User.CREATOR.createFromParcel(parcel);
        assertEquals("ann", userBack.getNickname());
        // With no location, the latitude reads back as 0.
        assertEquals(0f, userBack.getLatitude(), 0);
    }
}
