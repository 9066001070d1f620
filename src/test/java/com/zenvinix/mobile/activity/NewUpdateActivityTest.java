package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.AppConstants;
import backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/** The update prompt: skipping renews a stored session and goes on to the dashboard; a mandatory update only offers the store. */
@RunWith(RobolectricTestRunner.class)
public class NewUpdateActivityTest {

    @Test
    public void skippingRenewsTheSessionAndOpensTheDashboard() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub backend = AppStart.backend();
        BackendStub.User user = backend.signIn(app, "0775000001");
        String refresh = user.refreshToken;
        Activity prompt = AppStart.start(new Intent(app, NewUpdateActivity.class).putExtra(AppConstants.SHOULD_UPDATE, false));

        prompt.findViewById(R.id.skipBtn).performClick();

        assertEquals(DashboardActivity.class, AppStart.settle(prompt).getClass());
        assertNotEquals(refresh, user.refreshToken);
    }

    @Test
    public void aMandatoryUpdateHidesSkipAndOpensTheStore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppStart.backend();
        Activity prompt = AppStart.start(new Intent(app, NewUpdateActivity.class).putExtra(AppConstants.SHOULD_UPDATE, true));

        assertEquals(View.INVISIBLE, prompt.findViewById(R.id.skipBtn).getVisibility());
        prompt.findViewById(R.id.okBtn).performClick();
        assertEquals("market://details?id=com.zenvinix.mobile", shadowOf(prompt).getNextStartedActivity().getDataString());
    }
}
