package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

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

/** The blocked screen for a number the stand-in blacklists; the maintenance screen while it is unavailable. */
@RunWith(RobolectricTestRunner.class)
public class BlockedAndMaintenanceTest {

    @Test
    public void aBlockedNumberEndsOnTheBlockedScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub backend = AppStart.backend();
        backend.blocked.add("0774000001");
        app.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE).edit()
                .putString(AppConstants.ALLOWED_TELCOS, "077").commit();
        Activity login = AppStart.start(new Intent(app, LoginActivity.class));
        ((EditText) login.findViewById(R.id.txtMobile)).setText("774000001");
        login.findViewById(R.id.btnOk).performClick();

        Activity blocked = AppStart.settle(login);
        assertEquals(UserBlockedActivity.class, blocked.getClass());
        assertTrue(AppStart.visibleTexts(blocked).contains(app.getString(R.string.account_blocked_message)));
        blocked.findViewById(R.id.option1Btn).performClick();
        assertTrue(blocked.isFinishing());
    }

    @Test
    public void anUnavailableBackendOpensTheMaintenanceScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub backend = AppStart.backend();
        backend.signIn(app, "0774000002");
        backend.unavailable = true;
        try {
            Activity shown = AppStart.settle(AppStart.start(new Intent(app, FAQActivity.class)));
            assertEquals(UnderMaintainaceActivity.class, shown.getClass());
            assertTrue(AppStart.visibleTexts(shown).contains(app.getString(R.string.account_got_it)));
            assertTrue(AppStart.visibleTexts(shown).contains(app.getString(R.string.account_under_maintenance)));
        } finally {
            backend.unavailable = false;
        }
    }
}
