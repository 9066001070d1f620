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

import java.util.List;

import backend.BackendStub;

import static org.junit.Assert.assertTrue;

/** The dashboard of a signed-in user: the balances come from the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    @Test
    public void theDashboardShowsTheBalancesTheBackendHolds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub backend = AppStart.backend();
        BackendStub.User user = backend.signIn(app, "0771234567");
        user.refundedMoney = 1250.5;
        user.paymasterPoints = 300;

        Activity shown = AppStart.settle(AppStart.start(new Intent(app, DashboardActivity.class)));

        List<String> texts = AppStart.visibleTexts(shown);
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.home_balance_value, "1250.5")));
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.home_points_value, "300.0")));
    }
}
