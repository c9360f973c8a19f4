/*
 * Drives LoginActivity and its neighbours on a fresh device from Host.setUp. The tests cover the
 * people-around count and its formatting, avatar and age controls, nick checks, the license dialog
 * and sign-up, photo upload, location permission and fix, GCM token, a missing Play services
 * package, action-bar navigation and network-change handling. Work that finishes asynchronously is
 * awaited with Host.waitFor. Work posted to the main looper is flushed with Host.idle. Started
 * services are run explicitly with Host.runStartedServices.
 */
package com.valvatia.lookaround;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valvatia.lookaround.activities.ChatActivity;
import com.valvatia.lookaround.activities.ChatListActivity;
import com.valvatia.lookaround.activities.EditProfileActivity;
import com.valvatia.lookaround.activities.LoginActivity;
import com.valvatia.lookaround.activities.UserListActivity;
import com.valvatia.lookaround.api.response.GetPeopleAroundResponse;
import com.valvatia.lookaround.db.UsersAroundTable;
import com.valvatia.lookaround.dialogs.LicenseDialog;
import com.valvatia.lookaround.gps.LocationService;
import com.valvatia.lookaround.helpers.PrefHelper;
import com.valvatia.lookaround.internet.NetworkManager;
import com.valvatia.lookaround.model.AppUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

/**
 * The login screen (sign up, photo avatar), the action bar, and the device around the app:
 * network, location, GCM token, Play services.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * The application returned by Host.setUp. Tests use it to reach its shadow, package manager,
     * content resolver and system services.
     */
    private Application mApp;

    @Before
    public void setUp() {
        mApp = Host.setUp();
    }

    /**
     * Runs the full lifecycle, so anything the screen starts in create, start or resume is already
     * underway when it returns.
     */
    private static LoginActivity login() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void peopleAroundCountIsTheStandInsAndFormatted() throws Exception {
        // Two users sign up and connect before the screen opens. The count then arrives
        // asynchronously, hence the wait for "2".
        Peer.signUp(Peer.nick("ann"), 0, 25, 42.70, 23.33).connect();
        Peer.signUp(Peer.nick("bob"), 1, 40, 42.69, 23.31).connect();
        LoginActivity login = login();
        Host.waitFor("count", () -> text(login, R.id.tvPeopleAround).equals("2"));

        // The method is private, so it is called by reflection. Values below 1000 are shown
        // unchanged; larger ones get three significant digits and a K: 1234 gives "1.23K" and
        // 12345 gives "12.3K".
        Method show = LoginActivity.class.getDeclaredMethod("setPeopleAroundCount", GetPeopleAroundResponse.class);
        show.setAccessible(true);
        String[][] cases = {{"999", "999"}, {"1234", "1.23K"}, {"12345", "12.3K"}};
        for (String[] c : cases) {
            GetPeopleAroundResponse response = new GetPeopleAroundResponse();
            response.setPeopleAround(Integer.parseInt(c[0]));
            show.invoke(login, response);
            assertEquals(c[0], c[1], text(login, R.id.tvPeopleAround));
        }
        // The cast makes invoke pass one null argument rather than a null argument array. A null
        // response must show the number_of_users_if_null_response string.
        show.invoke(login, (Object) null);
        assertEquals(login.getString(R.string.number_of_users_if_null_response), text(login, R.id.tvPeopleAround));
    }

    @Test
    public void avatarChangesWithTapAndSexAndAgeStaysIn18To80() {
        LoginActivity login = login();
        ImageView avatar = login.findViewById(R.id.avatarImage);
        // A tap must load an avatar from the m path. Toggling swSex must switch the load to the f
        // path.
        avatar.performClick();
        assertTrue(ImageLoader.getInstance().getLoadingUriForView(avatar).contains("/public/avatar/m/"));
        login.findViewById(R.id.swSex).performClick();
        assertTrue(ImageLoader.getInstance().getLoadingUriForView(avatar).contains("/public/avatar/f/"));

        // The range 18 to 80 holds 63 values, so 70 presses in either direction exceed it from any
        // start, and the value must stop at the bound.
        for (int i = 0; i < 70; i++) {
            login.findViewById(R.id.nextValue).performClick();
        }
        assertEquals("80", text(login, R.id.npValue));
        for (int i = 0; i < 70; i++) {
            login.findViewById(R.id.prevValue).performClick();
        }
        assertEquals("18", text(login, R.id.npValue));
    }

    private static void acceptLicense(LoginActivity login) {
        // The first idle commits the dialog fragment shown by the login click so it can be found
        // by its tag. The second idle runs the work the positive button posts.
        Host.idle();
        LicenseDialog license = (LicenseDialog) login.getSupportFragmentManager().findFragmentByTag("license_dialog");
        ((AlertDialog) license.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    @Test
    public void signUpChecksNickAsksLicenseAndStoresTheUser() {
        LoginActivity login = login();
        EditText nick = login.findViewById(R.id.etLoginName);
        // A nick with a space must be rejected with a toast, and the license dialog must never be
        // shown.
        nick.setText("a b");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(login.getString(R.string.login_invalid_nick), ShadowToast.getTextOfLatestToast());
        Host.idle();
        assertNull(login.getSupportFragmentManager().findFragmentByTag("license_dialog"));

        String name = Peer.nick("neo");
        nick.setText(name);
        login.findViewById(R.id.btnLogin).performClick();
        acceptLicense(login);
        Host.waitFor("signed up", login::isFinishing);
        assertEquals(ChatActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        AppUser user = PrefHelper.getUser();
        assertEquals(name, user.getNickname());
        assertNotNull(user.getToken());
        // Looks up the signed-up user in UsersAroundTable by uuid; its first column must hold 0.
        try (Cursor me = mApp.getContentResolver().query(UsersAroundTable.URI, null, "uuid = ?", new String[]{user.getUuid()}, null)) {
            assertTrue(me.moveToFirst());
            assertEquals(0, me.getInt(0));
        }

        // Signing up again with the same nick must end in the nickname-exists toast, and the
        // screen must stay open.
        LoginActivity again = login();
        ((EditText) again.findViewById(R.id.etLoginName)).setText(name);
        again.findViewById(R.id.btnLogin).performClick();
        acceptLicense(again);
        Host.waitFor("taken", () -> again.getString(R.string.error_code_nickname_exists).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isFinishing());
    }

    @Test
    public void photoIsUploadedBeforeSignUpAndItsLinkSent() throws Exception {
        LoginActivity login = login();
        login.findViewById(R.id.tvUploadPhoto).performClick();
        // The photo tap must open a chooser, and its result is later delivered back to that same
        // intent.
        Intent chooser = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File file = new File(login.getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 4x4 PNG is written to the cache directory so that the second result points at a
            // real file.
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // a camera that answers OK with no photo leaves the avatar as it was
        shadowOf(login).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        shadowOf(login).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        ((EditText) login.findViewById(R.id.etLoginName)).setText(Peer.nick("pic"));
        login.findViewById(R.id.btnLogin).performClick();
        acceptLicense(login);
        Host.waitFor("signed up", login::isFinishing);
        String avatar = PrefHelper.getUser().getAvatar();
        // The stored avatar must be a link into the S3 bucket named by aws_bucket_name, showing
        // that the upload finished before sign-up sent the link.
        assertTrue(avatar, avatar.startsWith("https://s3.amazonaws.com/" + login.getString(R.string.aws_bucket_name) + "/"));
    }

    @Test
    public void locationFixClosesTheSearchingDialog() {
        // Fine location is revoked after setUp granted it. The screen must then request it first
        // and show the searching progress dialog.
        shadowOf(mApp).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LoginActivity login = login();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);
        ProgressDialog searching = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(searching.isShowing());

        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The grant is delivered by hand with request code 103 and result 0, which is
        // PERMISSION_GRANTED. The services the screen then starts are run, and only after that
        // does the fix arrive.
        login.onRequestPermissionsResult(103, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        Host.runStartedServices(mApp);
        Host.locationFix(48.8566, 2.3522);
        assertFalse(searching.isShowing());
        // The fix must close the dialog and be stored as float preferences, compared within 1e-4.
        assertEquals(48.8566f, PrefHelper.getFloatPreference("lat"), 1e-4);
        assertEquals(2.3522f, PrefHelper.getFloatPreference("lng"), 1e-4);
    }

    @Test
    public void gcmTokenIsStoredAndEmulatorGetsFixedOne() {
        login();
        // The first login must store a GCM token, which arrives asynchronously.
        Host.waitFor("gcm token", () -> PrefHelper.getStringPreference("gcm_token") != null);

        // After the token is cleared and the build fingerprint changed, a second login must store
        // a non-empty token at once, with no wait, and set lat and lng to these exact values.
        PrefHelper.setStringPreference("gcm_token", null);
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:9/PSR1.180720.012/4923214:user/release-keys");
        login();
        assertTrue(PrefHelper.getStringPreference("gcm_token").length() > 0);
        assertEquals(42.6799269f, PrefHelper.getFloatPreference("lat"), 1e-5);
        assertEquals(26.2899617f, PrefHelper.getFloatPreference("lng"), 1e-5);
    }

    @Test
    public void withoutPlayServicesTheStorePageIsOffered() {
        // With the Play services package removed, the screen shows a framework-fragment dialog
        // tagged playServicesNotFound. Its positive button must open a VIEW intent for that
        // package id.
        shadowOf(mApp.getPackageManager()).deletePackage("com.google.android.gms");
        LoginActivity login = login();
        Host.idle();
        DialogFragment missing = (DialogFragment) login.getFragmentManager().findFragmentByTag("playServicesNotFound");
        ((android.app.AlertDialog) missing.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent store = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getData().toString().contains("id=com.google.android.gms"));
    }

    private Intent next() {
        // Each call takes the next recorded activity start off the queue.
        return shadowOf(mApp).getNextStartedActivity();
    }

    @Test
    public void actionBarOpensTheScreensAndEachHidesItsOwn() {
        // A signed-up account keeps ChatActivity open instead of handing off to login. Each
        // action-bar tap must start one activity, checked in order.
        AppAccount.signUp(Peer.nick("me"), 1, 30, 42.6977, 23.3219);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        assertEquals(View.GONE, chat.findViewById(R.id.ivArrow).getVisibility());
        chat.findViewById(R.id.ivUserAvatar).performClick();
        assertEquals(EditProfileActivity.class.getName(), next().getComponent().getClassName());
        chat.findViewById(R.id.ivChatList).performClick();
        assertEquals(ChatListActivity.class.getName(), next().getComponent().getClassName());
        chat.findViewById(R.id.ivLookaround).performClick();
        assertEquals(UserListActivity.class.getName(), next().getComponent().getClassName());
        chat.findViewById(R.id.ivFaq).performClick();
        Intent faq = next();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertTrue(faq.getData().toString().endsWith("/faq/"));

        // Each screen hides its own action-bar entry: ChatListActivity hides vChatList and
        // UserListActivity hides ivLookaround. The arrow must finish the chat list.
        ChatListActivity chats = Robolectric.buildActivity(ChatListActivity.class).setup().get();
        assertEquals(View.GONE, chats.findViewById(R.id.vChatList).getVisibility());
        chats.findViewById(R.id.ivArrow).performClick();
        assertTrue(chats.isFinishing());
        UserListActivity users = Robolectric.buildActivity(UserListActivity.class).setup().get();
        assertEquals(View.GONE, users.findViewById(R.id.ivLookaround).getVisibility());
    }

    @Test
    public void bssidChangeIsReportedAndConnectivityBroadcastRebindsTheChat() {
        WifiManager wifi = (WifiManager) mApp.getSystemService(android.content.Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("aa:bb:cc:00:00:01");
        shadowOf(wifi).setConnectionInfo(info);
        // The array lets the lambda count calls. It is zeroed after registerContext so that
        // anything registration itself triggers is not counted.
        int[] changes = new int[1];
        NetworkManager manager = new NetworkManager();
        manager.registerContext(mApp, () -> changes[0]++);
        changes[0] = 0;
        // A connectivity broadcast with an unchanged BSSID must not report a change; after the
        // BSSID changes, one broadcast must report exactly one.
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
        assertEquals(0, changes[0]);
        shadowOf(info).setBSSID("aa:bb:cc:00:00:02");
        shadowOf(wifi).setConnectionInfo(info);
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
        assertEquals(1, changes[0]);
        // Unregistering keeps the later broadcast from reaching this manager.
        manager.unregisterContext(mApp);

        AppAccount.signUp(Peer.nick("me"), 1, 30, 42.6977, 23.3219);
        Robolectric.buildActivity(ChatActivity.class).setup();
        // The number of bound connections is noted before the broadcast. It must grow once the
        // broadcast has been handled with the chat screen open.
        int bound = shadowOf(mApp).getBoundServiceConnections().size();
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
        assertTrue(shadowOf(mApp).getBoundServiceConnections().size() > bound);
    }
}
