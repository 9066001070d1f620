package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.AppConstants;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static com.zenvinix.mobile.AppStart.prefs;

/** Auto sign-out: the profile's choice is stored; an idle dashboard goes back to the splash screen when it runs out. */
@RunWith(RobolectricTestRunner.class)
public class AutoSignOutTest {

    @After
    public void stopTheTimer() {
        prefs().edit().putLong(AppConstants.AUTO_SIGNOUT_TIMER_VALUE, -99).commit();
        PayMasterApplication.getInstance().startSignOutTimer();
    }

    @Test
    public void theProfilesChoiceIsStored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppStart.backend().signIn(app, "0776000001");
        Activity profile = AppStart.settle(AppStart.start(new Intent(app, ProfileActivity.class)));

        profile.findViewById(R.id.rbTen).performClick();

        assertEquals(600000, prefs().getLong(AppConstants.AUTO_SIGNOUT_TIMER_VALUE, -99));
    }

    @Test
    public void anIdleDashboardOpensTheSplashScreenWhenTheTimeRunsOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppStart.backend().signIn(app, "0776000002");
        // A short time in place of the profile's minutes.
        prefs().edit().putLong(AppConstants.AUTO_SIGNOUT_TIMER_VALUE, 300).commit();
        Activity dashboard = AppStart.start(new Intent(app, DashboardActivity.class));

        dashboard.onUserInteraction();
        Thread.sleep(600);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();

        assertEquals(SplashActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }
}
