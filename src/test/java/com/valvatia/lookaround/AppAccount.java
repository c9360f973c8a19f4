/*
 * A test helper that signs the app's own user up through the app's real SignupRequest, then
 * returns the user the app stored.
 */
package com.valvatia.lookaround;

import static org.junit.Assert.assertTrue;

import com.valvatia.lookaround.api.gson.SignupJson;
import com.valvatia.lookaround.api.requests.SignupRequest;
import com.valvatia.lookaround.helpers.PrefHelper;
import com.valvatia.lookaround.model.AppUser;

import org.robolectric.RuntimeEnvironment;

/** Signs the app's own user up through the app's SignupRequest, at a place. */
public final class AppAccount {

    /**
     * No instances; only the static method is used.
     */
    private AppAccount() {
    }

    public static AppUser signUp(String nickname, int sex, int age, double lat, double lng) {
        // These are the keys LocationService writes, so the app takes this place as its current
        // position.
        PrefHelper.setDoublePreference("lat", lat);
        PrefHelper.setDoublePreference("lng", lng);
        SignupJson json = new SignupJson((float) lat, (float) lng);
        json.setNickname(nickname);
        json.setSex(sex);
        json.setAge(age);
        json.setAvatar("5");
        json.setDeviceId("a1b2c3d4e5f60718");
        assertTrue(Host.execute(new SignupRequest(json, RuntimeEnvironment.getApplication())).isSuccess());
        // Read back from preferences, so it is null unless SignupRequest stored the user there.
        return PrefHelper.getUser();
    }
}
