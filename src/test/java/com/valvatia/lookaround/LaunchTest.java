/*
 * Checks ChatActivity's launch decision. With no user stored it starts LoginActivity and finishes;
 * with a user stored through PrefHelper it stays open and shows the lvMessages list. Each test
 * starts from Host.setUp.
 */
package com.valvatia.lookaround;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.valvatia.lookaround.activities.ChatActivity;
import com.valvatia.lookaround.activities.LoginActivity;
import com.valvatia.lookaround.helpers.PrefHelper;
import com.valvatia.lookaround.model.AppUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() {
        Host.setUp();
    }

    @Test
    public void withoutStoredUserLauncherHandsOffToLogin() {
        // setup() drives the activity through create, start and resume, so the hand-off must
        // already have happened when it returns.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();

        Intent next = shadowOf(chat).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(chat.isFinishing());
    }

    @Test
    public void withStoredUserChatScreenStaysAndShowsMessages() {
        // The user is stored before the activity is built because the decision is made during
        // setup().
        AppUser user = new AppUser();
        user.setUuid("u-1");
        user.setNickname("stored");
        user.setToken("t-1");
        PrefHelper.setUser(user);

        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();

        assertFalse(chat.isFinishing());
        assertTrue(chat.findViewById(R.id.lvMessages).getVisibility() == View.VISIBLE);
    }
}
