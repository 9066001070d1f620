package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.AppConstants;
import backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** An invited user's sign-in ends on the referral welcome, whose Continue opens the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class RedeemActivityTest {

    @Test
    public void anInvitedUserIsWelcomedAndContinuesToTheDashboard() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub backend = AppStart.backend();
        BackendStub.User u = backend.addUser("0778000001");
        u.otp = "2468";
        u.key = "key-0778000001";
        u.verified = false; // registered from the invite, not yet verified
        BackendStub.User inviter = backend.addUser("0778000002");
        inviter.extra.put("personalizedCode", "NIMAL50");
        Activity verify = AppStart.start(new Intent(app, VerifyActivity.class)
                .putExtra(AppConstants.PHONE_NUMBER, u.mobile).putExtra(AppConstants.COUNTRY_CODE, "+94")
                .putExtra(AppConstants.VERIFICATION_SECRET, u.key).putExtra("referrerCode", "NIMAL50"));
        AppStart.enterCode(verify, u.otp);
        verify.findViewById(R.id.btnOk).performClick();

        Activity redeem = AppStart.settle(verify);
        assertEquals(RedeemActivity.class, redeem.getClass());
        assertTrue(AppStart.visibleTexts(redeem).toString(),
                AppStart.visibleTexts(redeem).contains(app.getString(R.string.redeem_activity_title, "NIMAL50")));
        // answered as invited, and counted among the friends of the user whose code it is
        String answered = null;
        for (android.util.Pair<String, android.os.Bundle> e : com.google.firebase.analytics.FirebaseAnalytics.getInstance(app).getLoggedEvents()) {
            if (e.first.equals("Verify OTP")) answered = e.second.getString("Status");
        }
        assertEquals(AppConstants.INVITED_USER_CREATED, answered);
        assertEquals(inviter.mobile, u.introducedBy);

        assertEquals("Continue", ((android.widget.TextView) redeem.findViewById(R.id.continueBtn)).getText().toString());
        redeem.findViewById(R.id.continueBtn).performClick();
        assertEquals(DashboardActivity.class, AppStart.settle(redeem).getClass());
    }
}
