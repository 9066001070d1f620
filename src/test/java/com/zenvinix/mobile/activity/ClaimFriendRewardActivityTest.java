package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.config.AppConstants;
import backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A reward for an introduced friend, claimed from the gift the profile level screen opens. */
@RunWith(RobolectricTestRunner.class)
public class ClaimFriendRewardActivityTest {

    private static Activity claim(Application app, long friendUserId) {
        Intent intent = new Intent(app, ClaimFriendRewardActivity.class)
                .putExtra("friendUserId", String.valueOf(friendUserId)).putExtra("amount", "10000");
        Activity screen = AppStart.start(intent);
        // the claim is sent once the gift has been shown
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return AppStart.settle(screen);
    }

    @Test
    public void anIntroducedFriendsRewardIsClaimedOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub backend = AppStart.backend();
        backend.settings.put("friend_reward_points", 10000);
        BackendStub.User user = backend.signIn(app, "0771234598");
        BackendStub.User friend = backend.addUser("0771234599");
        friend.introducedBy = user.mobile;

        Activity screen = claim(app, friend.id);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnDoublePoints).getVisibility());
        assertEquals(10000.0, user.loyaltyPoints, 0.001);
        assertEquals(AppConstants.TRANSACTION_TYPE_INVITE_FRIEND, user.transactions.get(0).getInt("transactionType"));

        claim(app, friend.id);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(AppStart.visibleTexts(dialog.getWindow().getDecorView()).contains(app.getString(R.string.default_error_message)));
        assertEquals(10000.0, user.loyaltyPoints, 0.001);
    }
}
