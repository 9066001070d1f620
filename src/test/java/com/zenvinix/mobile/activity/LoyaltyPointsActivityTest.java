package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.config.AppConstants;
import backend.BackendStub;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The loyalty points screen: the balance last fetched and the rewarded points the backend lists. */
@RunWith(RobolectricTestRunner.class)
public class LoyaltyPointsActivityTest {

    @Test
    public void rewardedPointsAreListedUnderTheBalance() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub.User user = AppStart.backend().signIn(app, "0771234593");
        long now = System.currentTimeMillis();
        user.transactions.add(new JSONObject().put("id", 1).put("transactionType", AppConstants.TRANSACTION_TYPE_DAILY_REWARD)
                .put("amountInPoints", 75).put("createdDate", now));
        user.transactions.add(new JSONObject().put("id", 2).put("transactionType", AppConstants.RELOAD_CODE)
                .put("amountInPoints", 40000).put("createdDate", now));
        // the balance the wallet balance fetch stored
        app.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE).edit()
                .putString("wallet_balance", "1575.0").commit();

        Activity screen = AppStart.settle(AppStart.start(new Intent(app, LoyaltyPointsActivity.class)));
        List<String> texts = AppStart.visibleTexts(screen);
        assertTrue(texts.toString(), texts.contains("75 Pts") && texts.contains("Rewarded points"));
        assertFalse(texts.toString(), texts.contains("40000 Pts"));
        String balance = ((TextView) screen.findViewById(R.id.etAmount)).getText().toString();
        assertTrue(balance, balance.contains("1,575") || balance.contains("1575"));
    }
}
