/*
 * Robolectric tests run the app's activities against a live server. setUp resets Host and signs up
 * the device's own user at LAT/LNG, and each test signs up Peers nearby or far away. Tests then
 * assert on list rows, map markers, dialogs, the local database, preferences and what peers
 * receive. Helpers read list rows by building adapter views, and they drive the sex selector and
 * the age pickers. Server replies and socket events arrive asynchronously, so checks run through
 * Host.waitFor or after Host.idle.
 */
package com.valvatia.lookaround;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.valvatia.lookaround.activities.ChatActivity;
import com.valvatia.lookaround.activities.EditProfileActivity;
import com.valvatia.lookaround.activities.MapsActivity;
import com.valvatia.lookaround.activities.UserInfoActivity;
import com.valvatia.lookaround.activities.UserListActivity;
import com.valvatia.lookaround.api.gson.GetNearbyUsersJson;
import com.valvatia.lookaround.api.requests.GetNearbyUsersRequest;
import com.valvatia.lookaround.db.BlockedUsersTable;
import com.valvatia.lookaround.db.DbController;
import com.valvatia.lookaround.db.UsersAroundTable;
import com.valvatia.lookaround.dialogs.BlockUserDialog;
import com.valvatia.lookaround.gps.LocationService;
import com.valvatia.lookaround.helpers.PrefHelper;
import com.valvatia.lookaround.model.AppUser;
import com.valvatia.lookaround.model.Sex;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** People around, map, user info, blocking, the profile and its photo. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

    /**
     * The own user's position; peers at 42.70/23.33 and 42.69/23.31 count as nearby, while
     * 48.8566/2.3522 does not.
     */
    private static final double LAT = 42.6977;
    private static final double LNG = 23.3219;

    private AppUser mMe;

    @Before
    public void setUp() {
        Host.setUp();
        // Own user is sex 1, age 30; editProfile expects 31 after one nextValue click.
        mMe = AppAccount.signUp(Peer.nick("me"), 1, 30, LAT, LNG);
    }

    /**
     * Builds each row afresh with a null convertView and reads its nickname text, which carries a
     * suffix such as "," or the blocked label. Sorting makes the result independent of adapter
     * order.
     */
    private static List<String> rows(Activity activity) {
        ListView list = activity.findViewById(R.id.users_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) row(activity, i).findViewById(R.id.tvNickname)).getText().toString());
        }
        names.sort(null);
        return names;
    }

    /**
     * Returns a new view for the position; clicks on its children reach the adapter's listeners
     * for that row.
     */
    private static View row(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.users_list);
        return list.getAdapter().getView(position, null, list);
    }

    private static void waitForRows(Activity activity, String... names) {
        // Copied because List.of is immutable and sort needs a mutable list; no names means
        // waiting for an empty list.
        List<String> expected = new ArrayList<>(List.of(names));
        expected.sort(null);
        Host.waitFor("rows " + expected, () -> rows(activity).equals(expected));
    }

    /**
     * The range the tests expect is whatever the pickers hold when numericDown is clicked, so both
     * values are set between the two clicks.
     */
    private static void ageRange(Activity activity, int from, int to) {
        activity.findViewById(R.id.numericUp).performClick();
        ((NumberPicker) activity.findViewById(R.id.npAgeFrom)).setValue(from);
        ((NumberPicker) activity.findViewById(R.id.npAgeTo)).setValue(to);
        activity.findViewById(R.id.numericDown).performClick();
    }

    /**
     * Relies on the selector's children being in Sex enum order, with child index equal to
     * ordinal.
     */
    private static void sex(Activity activity, Sex sex) {
        ((ViewGroup) activity.findViewById(R.id.sexSelector)).getChildAt(sex.ordinal()).performClick();
    }

    @Test
    public void userListShowsNearbyOnlineUsersFilteredAndRefreshed() throws Exception {
        Peer ann = Peer.signUp(Peer.nick("ann"), 0, 25, 42.70, 23.33).connect();
        Peer bob = Peer.signUp(Peer.nick("bob"), 1, 40, 42.69, 23.31).connect();
        Peer far = Peer.signUp(Peer.nick("far"), 0, 30, 48.8566, 2.3522).connect();

        UserListActivity list = Robolectric.buildActivity(UserListActivity.class).setup().get();
        // Unblocked rows read as nickname plus ","; far is absent at the start.
        waitForRows(list, ann.nickname + ",", bob.nickname + ",");

        // FEMALE leaves only ann, who signed up with sex 0.
        sex(list, Sex.FEMALE);
        waitForRows(list, ann.nickname + ",");
        sex(list, Sex.ALL);
        // 26–40 drops ann (25) but keeps bob (40), so the upper bound is inclusive; 25–25 then
        // keeps ann, so the lower bound is too.
        ageRange(list, 26, 40);
        waitForRows(list, bob.nickname + ",");
        ageRange(list, 25, 25);
        waitForRows(list, ann.nickname + ",");
        // MALE within 25–25 matches nobody, so an empty list is expected.
        sex(list, Sex.MALE);
        waitForRows(list);
        sex(list, Sex.ALL);
        // Filters are reset so the refresh below is not narrowed.
        ageRange(list, 18, 117);

        // Moving the stored location onto far's coordinates makes the refresh return far alone.
        PrefHelper.setDoublePreference("lat", 48.8566);
        PrefHelper.setDoublePreference("lng", 2.3522);
        // setRefreshing does not call the listener, so the private mListener is read by reflection
        // and onRefresh is called to stand for the pull gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.findViewById(R.id.swipeRefreshUsers))).onRefresh();
        waitForRows(list, far.nickname + ",");

        // far is the only row, at position 0.
        View farRow = row(list, 0);
        farRow.findViewById(R.id.userInfoView).performClick();
        assertEquals(far.uuid, shadowOf(list).getNextStartedActivity().getStringExtra("uuid"));
        farRow.findViewById(R.id.btnPrivateChat).performClick();
        Intent chat = shadowOf(list).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(DbController.getChatId(far.uuid, 1), chat.getIntExtra("chat_id", -1));
    }

    @Test
    public void blockAndUnblockFromTheList() throws Exception {
        Peer ann = Peer.signUp(Peer.nick("ann"), 0, 25, 42.70, 23.33).connect();
        UserListActivity list = Robolectric.buildActivity(UserListActivity.class).setup().get();
        waitForRows(list, ann.nickname + ",");
        // Waits for the own socket to be registered on the server, or ann's message could be sent
        // before it can arrive.
        Host.waitFor("socket connected", () -> Host.server().isConnected(mMe.getUuid()));
        // ann has written only in the general chat: blocking her clears it of her messages too
        ann.emit("chat-send-message", Map.of("message", "hi", "created", 5L));
        // Waits until exactly one stored message belongs to ann while she is not blocked.
        Host.waitFor("ann's message", () -> !DbController.isUserBlocked(ann.uuid) && chatMessages(ann.uuid) == 1);

        row(list, 0).findViewById(R.id.btnLockUser).performClick();
        // Runs pending UI work so the confirm dialog exists before it is fetched.
        Host.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(DbController.isUserBlocked(ann.uuid));
        // Blocking removes ann's one message, so zero rows remain.
        assertEquals(0, chatMessages(ann.uuid));
        Host.waitFor("server told of the block", () -> Host.server().hasBlocked(mMe.getUuid(), ann.uuid));
        // A blocked row shows the nickname, a space and the blocked label, and hides the
        // private-chat button.
        waitForRows(list, ann.nickname + " " + list.getString(R.string.blocked));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.btnPrivateChat).getVisibility());

        row(list, 0).findViewById(R.id.btnLockUser).performClick();
        Host.idle();
        AlertDialog unblock = (AlertDialog) ShadowDialog.getLatestDialog();
        // A second click on the lock button offers to unblock, with the nickname formatted into
        // the message.
        assertEquals(list.getString(R.string.unblock_dialog_text, ann.nickname), shadowOf(unblock).getMessage().toString());
        unblock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(DbController.isUserBlocked(ann.uuid));
        Host.waitFor("server told of the unblock", () -> !Host.server().hasBlocked(mMe.getUuid(), ann.uuid));
        waitForRows(list, ann.nickname + ",");
    }

    /**
     * Counts rows in messages_table for the uuid; try-with-resources closes the cursor.
     */
    private static int chatMessages(String uuid) {
        try (android.database.Cursor c = com.valvatia.lookaround.db.DbHelper.query(
                "messages_table", null, "uuid = ?", new String[]{uuid}, null, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Collects the markers that the getMapAsync callback hands over.
     */
    private static List<MarkerOptions> markers(MapsActivity maps) {
        List<MarkerOptions> markers = new ArrayList<>();
        ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(map -> markers.addAll(map.getMarkers()));
        return markers;
    }

    /**
     * Sorted so marker order does not affect the comparison.
     */
    private static List<String> titles(MapsActivity maps) {
        List<String> titles = new ArrayList<>();
        for (MarkerOptions marker : markers(maps)) {
            titles.add(marker.getTitle());
        }
        titles.sort(null);
        return titles;
    }

    @Test
    public void mapMarksOpenLocationsWhereTheUsersAre() throws Exception {
        // near Lisbon, west of Greenwich: a negative longitude is a real one
        double lat = 38.7160;
        // Passed as a float later; the 1e-4 tolerances below absorb that rounding.
        double lng = -9.1354;
        PrefHelper.setDoublePreference("lat", lat);
        PrefHelper.setDoublePreference("lng", lng);
        Peer ann = Peer.signUp(Peer.nick("ann"), 0, 25, 38.72, -9.14).connect();
        Peer bob = Peer.signUp(Peer.nick("bob"), 1, 40, 38.71, -9.13).connect();
        // bob saves open_location 0, so the expected marker titles leave him out.
        Peer.post("/api/saveAccount/", bob.token, new Gson().toJson(Map.of("nickname", bob.nickname, "age", 40,
                "sex", 1, "avatar", "2", "open_location", 0)));
        Peer cid = Peer.signUp(Peer.nick("cid"), 1, 33, 38.73, -9.12).connect();
        // Sends the own location through the app's nearby request before the map screen opens.
        Host.execute(new GetNearbyUsersRequest(new GetNearbyUsersJson((float) lat, (float) lng), mMe.getToken()));

        ActivityController<MapsActivity> controller = Robolectric.buildActivity(MapsActivity.class).setup();
        MapsActivity maps = controller.get();
        // Own marker is titled "It's me", others "nickname, age".
        List<String> all = new ArrayList<>(List.of("It's me", ann.nickname + ", 25", cid.nickname + ", 33"));
        all.sort(null);
        Host.waitFor("markers " + all, () -> titles(maps).equals(all));
        for (MarkerOptions marker : markers(maps)) {
            if (marker.getTitle().startsWith(ann.nickname)) {
                assertEquals(38.72, marker.getPosition().latitude, 1e-4);
                assertEquals(-9.14, marker.getPosition().longitude, 1e-4);
            } else if (marker.getTitle().equals("It's me")) {
                assertEquals(lat, marker.getPosition().latitude, 1e-4);
                assertEquals(lng, marker.getPosition().longitude, 1e-4);
            }
        }

        // back on the screen after leaving it, the location service runs again
        controller.pause().stop();
        // Cleared so that only services started by the restart and resume below are counted.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        controller.restart().resume();
        List<String> started = new ArrayList<>();
        // Drains the queue of started services.
        for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            started.add(service.getComponent().getClassName());
        }
        assertTrue(started.toString(), started.contains(LocationService.class.getName()));

        // MALE keeps cid (sex 1, age 33); bob stays hidden and the own marker always stays.
        sex(maps, Sex.MALE);
        Host.waitFor("male markers", () -> titles(maps).equals(List.of("It's me", cid.nickname + ", 33")));
        // 18–30 drops cid at 33, leaving only the own marker.
        ageRange(maps, 18, 30);
        Host.waitFor("no one that young", () -> titles(maps).equals(List.of("It's me")));

        ((CompoundButton) maps.findViewById(R.id.swMapOrList)).setChecked(false);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UserListActivity.class.getName(), next.getComponent().getClassName());
        UserListActivity list = Robolectric.buildActivity(UserListActivity.class).setup().get();
        ((CompoundButton) list.findViewById(R.id.swMapOrList)).setChecked(true);
        next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void userInfoShowsTheUserAndRestylesWhenBlockedWhileAway() throws Exception {
        Peer ann = Peer.signUp(Peer.nick("ann"), 0, 25, 42.70, 23.33).connect();
        // Refreshes nearby users before the screen opens with ann's uuid.
        Host.execute(new GetNearbyUsersRequest(new GetNearbyUsersJson((float) LAT, (float) LNG), mMe.getToken()));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class).putExtra("uuid", ann.uuid);
        ActivityController<UserInfoActivity> controller = Robolectric.buildActivity(UserInfoActivity.class, intent).setup();
        UserInfoActivity info = controller.get();
        // ann signed up with sex 0, shown as "F".
        assertEquals("F", ((TextView) info.findViewById(R.id.tvSex)).getText().toString());
        assertEquals("25", ((TextView) info.findViewById(R.id.tvAge)).getText().toString());
        assertEquals(ann.nickname, ((TextView) info.findViewById(R.id.tvUserName)).getText().toString());
        Button chat = info.findViewById(R.id.btnPrivateChat);
        assertEquals(info.getString(R.string.private_chat_text), chat.getText().toString());

        // The block is written while the screen is stopped, so the assertions show that resume
        // alone restyles the same Button.
        controller.pause().stop();
        ContentValues blocked = new ContentValues();
        blocked.put(BlockedUsersTable.Columns.UUID.getName(), ann.uuid);
        blocked.put(BlockedUsersTable.Columns.BLOCKED.getName(), 1);
        info.getContentResolver().insert(BlockedUsersTable.URI, blocked);
        controller.restart().resume();
        assertEquals(info.getString(R.string.blocked), chat.getText().toString());
        // A blocked user's chat button is relabelled and stops being clickable.
        assertFalse(chat.isClickable());

        controller.pause().stop();
        // Deleting the row by uuid restores the private-chat label and clickability on the next
        // resume.
        info.getContentResolver().delete(BlockedUsersTable.URI, "uuid = ?", new String[]{ann.uuid});
        controller.restart().resume();
        assertEquals(info.getString(R.string.private_chat_text), chat.getText().toString());
        assertTrue(chat.isClickable());
    }

    @Test
    public void editProfileChecksNickSavesAndTellsTheOthers() throws Exception {
        ActivityController<EditProfileActivity> controller = Robolectric.buildActivity(EditProfileActivity.class).setup();
        EditProfileActivity edit = controller.get();
        // The own socket must be connected, or ann cannot get the update.
        Host.waitFor("socket connected", () -> Host.server().isConnected(mMe.getUuid()));
        Peer ann = Peer.signUp(Peer.nick("ann"), 0, 25, 42.70, 23.33).connect();

        EditText nick = edit.findViewById(R.id.etLoginName);
        // "no" fails the nickname check: a toast appears and nothing is saved.
        nick.setText("no");
        edit.findViewById(R.id.btnSave).performClick();
        assertEquals(edit.getString(R.string.login_invalid_nick), ShadowToast.getTextOfLatestToast());

        // only the nickname and the age: the stored avatar is kept as it is
        String newNick = Peer.nick("neo");
        nick.setText(newNick);
        // One nextValue click raises the age from 30 to 31.
        edit.findViewById(R.id.nextValue).performClick();
        edit.findViewById(R.id.btnSave).performClick();

        // Saving finishes the activity with RESULT_OK.
        Host.waitFor("saved", edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        AppUser saved = PrefHelper.getUser();
        assertEquals(newNick, saved.getNickname());
        assertEquals(31, saved.getAge());
        assertEquals(mMe.getAvatar(), saved.getAvatar());
        // ann's socket gets chat-update-member carrying the new nickname.
        assertTrue(ann.await("chat-update-member").contains(newNick));
        assertEquals(newNick, UsersAroundTable.getUserByUuid(mMe.getUuid()).getNickname());

        EditProfileActivity again = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        // The swSex click turns sex 1 into FEMALE; turning swOnMap off saves open_location 0.
        again.findViewById(R.id.swSex).performClick();
        ((CompoundButton) again.findViewById(R.id.swOnMap)).setChecked(false);
        again.findViewById(R.id.btnSave).performClick();
        Host.waitFor("saved again", again::isFinishing);
        assertEquals(Sex.FEMALE, PrefHelper.getUser().getSex());
        assertEquals(0, PrefHelper.getUser().getOpenLocation());
    }

    @Test
    public void profilePhotoIsUploadedAndItsLinkSaved() throws Exception {
        // With the camera denied, the click requests the permission, and the started activity is
        // not a chooser.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        edit.findViewById(R.id.tvChangePhoto).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(edit).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(Intent.ACTION_CHOOSER.equals(shadowOf(edit).getNextStartedActivityForResult().intent.getAction()));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A result of 0 is PERMISSION_GRANTED, after which the chooser starts.
        edit.onRequestPermissionsResult(102, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        Intent chooser = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x8 PNG is saved under a .jpg name; the exact byte comparison below requires it to be
        // uploaded unchanged.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        byte[] photo = png.toByteArray();
        File file = new File(edit.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(photo);
        }
        // Delivers the file as the chooser's result before saving.
        shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        edit.findViewById(R.id.btnSave).performClick();

        Host.waitFor("saved", edit::isFinishing);
        String link = PrefHelper.getUser().getAvatar();
        // The saved link must start with the bucket's public prefix and end in ".jpg".
        String prefix = "https://s3.amazonaws.com/" + edit.getString(R.string.aws_bucket_name) + "/";
        assertTrue(link, link.startsWith(prefix) && link.endsWith(".jpg"));
        // Reads the object back through the lookaround.s3 base, using bucket plus key, and
        // compares its bytes with the photo.
        try (InputStream in = new URL(System.getProperty("lookaround.s3") + "/"
                + edit.getString(R.string.aws_bucket_name) + "/" + link.substring(prefix.length())).openStream()) {
            assertArrayEquals(photo, in.readAllBytes());
        }
    }
}
