/*
 * Robolectric tests that send the app's REST requests through Host to the server it runs. They
 * check both the replies and what the app stored in its users table. Each test starts with a
 * freshly reset host and the app's own account signed up at one place.
 */
package com.valvatia.lookaround;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.valvatia.lookaround.api.gson.GetNearbyUsersJson;
import com.valvatia.lookaround.api.requests.AuthRequest;
import com.valvatia.lookaround.api.requests.GetNearbyUsersRequest;
import com.valvatia.lookaround.api.requests.LogoutRequest;
import com.valvatia.lookaround.db.UsersAroundTable;
import com.valvatia.lookaround.model.AppUser;
import com.valvatia.lookaround.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** REST requests through the app's AppService against the stand-in: nearby users and logout. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    private AppUser mMe;

    @Before
    public void setUp() {
        // Reset comes before signup, because signup itself goes through Host.
        Host.setUp();
        mMe = AppAccount.signUp(Peer.nick("me"), 1, 30, 42.6977, 23.3219);
    }

    /**
     * Maps each stored user that has a uuid to its online flag, reading columns at their Columns
     * ordinals. If a nickname repeats, the last row wins.
     */
    private static Map<String, Integer> onlineByNick() {
        Map<String, Integer> online = new HashMap<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(UsersAroundTable.URI, null,
                "uuid IS NOT NULL", null, null)) {
            while (c.moveToNext()) {
                online.put(c.getString(UsersAroundTable.Columns.NICKNAME.ordinal()), c.getInt(UsersAroundTable.Columns.ONLINE.ordinal()));
            }
        }
        return online;
    }

    @Test
    public void nearbyUsersAreTheCloseOnesOrOnTheSameWifiAndTheRestGoOffline() throws Exception {
        // near is under a kilometre from the app's position. far is over a thousand kilometres
        // away. wifi is also far away, but it reports a BSSID.
        Peer near = Peer.signUp(Peer.nick("near"), 0, 25, 42.70, 23.33).connect();
        Peer far = Peer.signUp(Peer.nick("far"), 0, 30, 48.8566, 2.3522).connect();
        Peer wifi = Peer.signUp(Peer.nick("wifi"), 1, 33, 40.4168, -3.7038).at(40.4168, -3.7038, "aa:bb:cc:00:00:09").connect();

        // From the app's own position only near is stored, marked online; far and wifi are not
        // stored at all.
        Host.execute(new GetNearbyUsersRequest(new GetNearbyUsersJson(42.6977f, 23.3219f), mMe.getToken()));
        Map<String, Integer> online = onlineByNick();
        assertEquals(Integer.valueOf(1), online.get(near.nickname));
        assertTrue(!online.containsKey(far.nickname) && !online.containsKey(wifi.nickname));

        GetNearbyUsersJson onWifi = new GetNearbyUsersJson(42.6977f, 23.3219f);
        onWifi.setBssid("aa:bb:cc:00:00:09");
        GetNearbyUsersRequest request = new GetNearbyUsersRequest(onWifi, mMe.getToken());
        // Sending the same BSSID that wifi reported adds wifi to the result, so two users come
        // back: near and wifi.
        assertEquals(2, Host.execute(request).getNearbyUsers().length);

        // From far's position, far becomes online. The users stored earlier stay in the table,
        // marked 0, rather than being removed.
        Host.execute(new GetNearbyUsersRequest(new GetNearbyUsersJson(48.8566f, 2.3522f), mMe.getToken()));
        online = onlineByNick();
        assertEquals(Integer.valueOf(0), online.get(near.nickname));
        assertEquals(Integer.valueOf(0), online.get(wifi.nickname));
        assertEquals(Integer.valueOf(1), online.get(far.nickname));
    }

    @Test
    public void logoutMakesTheStandInForgetTheToken() {
        // Auth succeeds first, so the later failure can only be caused by the logout.
        assertTrue(Host.execute(new AuthRequest(mMe.getToken())).isSuccess());
        assertTrue(Host.execute(new LogoutRequest(mMe.getToken())).isSuccess());
        assertEquals(StandInServer.ERROR_UNKNOWN_TOKEN, Host.execute(new AuthRequest(mMe.getToken())).getError());
    }
}
