package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.R;

import org.json.JSONObject;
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

/** The daily rewards grid: today's gift is claimed from its tile and moves the points balance. */
@RunWith(RobolectricTestRunner.class)
public class DailyRewardsActivityTest {

    /** Opens the grid, taps the first day's tile and waits for its claim screen to show the amount. */
    private static Activity claimFirstDay(Application app) {
        Activity rewards = AppStart.settle(AppStart.start(new Intent(app, DailyRewardsActivity.class)));
        RecyclerView grid = rewards.findViewById(R.id.recycler_view);
        grid.getChildAt(0).findViewById(R.id.item_bg).performClick();
        Activity claim = AppStart.settle(rewards);
        // the claim is sent 400 ms after the screen opens, and the amount fades in
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AppStart.settle(claim);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return claim;
    }

    @Test
    public void todaysGiftIsClaimedOnceAndShownInThePoints() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub backend = AppStart.backend();
        backend.dailyGifts.clear();
        backend.dailyGifts.add(new JSONObject().put("id", 1).put("giftType", AppConstants.REWARD_TYPE_REGULAR).put("minValue", 50));
        backend.dailyGifts.add(new JSONObject().put("id", 2).put("giftType", AppConstants.REWARD_TYPE_GIFT).put("minValue", 100));
        BackendStub.User user = backend.signIn(app, "0771234590");

        Activity claim = claimFirstDay(app);
        assertTrue(claim instanceof ClaimRegularRewardActivity);
        assertEquals("50", ((TextView) claim.findViewById(R.id.amountTv)).getText().toString());
        assertEquals(50.0, user.loyaltyPoints, 0.001);
        assertEquals(AppConstants.TRANSACTION_TYPE_DAILY_REWARD, user.transactions.get(0).getInt("transactionType"));

        Activity rewards = AppStart.settle(AppStart.start(new Intent(app, DailyRewardsActivity.class)));
        assertEquals("50", ((TextView) rewards.findViewById(R.id.pointsTv)).getText().toString());

        // the next day's gift is not yet claimable today: the claim screen shows the error
        Intent again = new Intent(app, ClaimGiftRewardActivity.class).putExtra("id", 2);
        Activity refused = AppStart.start(again);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AppStart.settle(refused);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(AppStart.visibleTexts(dialog.getWindow().getDecorView()).toString(),
                AppStart.visibleTexts(dialog.getWindow().getDecorView()).contains(app.getString(R.string.default_error_message)));
        assertEquals(50.0, user.loyaltyPoints, 0.001);
    }

    @Test
    public void giftAndScratchCardTilesOpenTheirOwnClaimScreens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub backend = AppStart.backend();
        int[] types = {AppConstants.REWARD_TYPE_GIFT, AppConstants.REWARD_TYPE_SCRATCH_CARD};
        Class<?>[] screens = {ClaimGiftRewardActivity.class, ClaimScratchRewardActivity.class};
        for (int i = 0; i < types.length; i++) {
            backend.dailyGifts.clear();
            backend.dailyGifts.add(new JSONObject().put("id", 1).put("giftType", types[i]).put("minValue", 70));
            BackendStub.User user = backend.signIn(app, "077123460" + i);

            Activity claim = claimFirstDay(app);
            assertEquals(screens[i], claim.getClass());
            assertEquals("70", ((TextView) claim.findViewById(R.id.amountTv)).getText().toString());
            assertEquals(70.0, user.loyaltyPoints, 0.001);
        }
    }
}
