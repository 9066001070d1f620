package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;

import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.config.AppConstants;
import backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.zenvinix.mobile.AppStart.prefs;

/**
 * Sign-in behind the splash screen's checks: the login screen registers the number (sent
 * encrypted, read by the stand-in), the code screen verifies the code the stand-in issued.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private static final String MOBILE = "0771234567";

    private BackendStub backend;
    private Activity verify;

    @Before
    public void registerFromTheLoginScreen() throws Exception {
        backend = AppStart.backend();
        // The splash screen stores this list from the settings before it opens the login screen.
        prefs().edit().putString(AppConstants.ALLOWED_TELCOS, "070,071,077").commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtMobile)).setText("771234567");
        login.findViewById(R.id.btnOk).performClick();
        verify = AppStart.settle(login);
    }

    @After
    public void stopTheJobQueue() {
        // The dashboard's jobs would otherwise keep calling the stand-in during the next test.
        PayMasterApplication.getInstance().getJobManager().stop();
    }

    private Activity enterCode(String code) {
        AppStart.enterCode(verify, code);
        verify.findViewById(R.id.btnOk).performClick();
        return AppStart.settle(verify);
    }

    @Test
    public void theNumberReachesTheBackendAndTheCodeScreenOpens() {
        assertEquals(VerifyActivity.class, verify.getClass());
        assertTrue(backend.users.containsKey(MOBILE));
    }

    @Test
    public void theCodeTheBackendSentSignsInToTheDashboard() {
        Activity shown = enterCode(backend.users.get(MOBILE).otp);

        assertEquals(DashboardActivity.class, shown.getClass());
        assertEquals("Bearer " + backend.users.get(MOBILE).accessToken, prefs().getString(AppConstants.ACCESS_TOKEN, ""));
    }

    @Test
    public void aWrongCodeIsRefusedOnTheCodeScreen() {
        String otp = backend.users.get(MOBILE).otp;
        String wrong = otp.equals("1111") ? "2222" : "1111";

        Activity shown = enterCode(wrong);

        assertEquals(VerifyActivity.class, shown.getClass());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(AppStart.visibleTexts(dialog.getWindow().getDecorView())
                .contains(verify.getString(R.string.entered_invalid_code)));
        assertTrue(AppStart.visibleTexts(dialog.getWindow().getDecorView()).contains("Invalid OTP"));
        assertEquals("", prefs().getString(AppConstants.ACCESS_TOKEN, ""));
    }

    /**
     * A sign-in from a fresh start: the splash screen (on a device where an earlier launch passed
     * its checks) opens the login screen, the number and the code are entered. Returns the
     * screens still open afterwards (not finishing), the one shown last.
     */
    private List<Class<?>> signInFromSplash(Uri link) throws Exception {
        AppStart.backend(); // a new start: the screens of registerFromTheLoginScreen are left behind
        prefs().edit().putInt(AppConstants.ROOT_CHECK_STATUS, 0).commit();
        final List<Activity> opened = new ArrayList<>();
        Application app = RuntimeEnvironment.getApplication();
        Application.ActivityLifecycleCallbacks record = new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle state) { opened.add(a); }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle state) { }
            public void onActivityDestroyed(Activity a) { }
        };
        app.registerActivityLifecycleCallbacks(record);
        Activity login = AppStart.settle(AppStart.start(new Intent(app, SplashActivity.class).setData(link)));
        assertEquals(LoginActivity.class, login.getClass());
        ((EditText) login.findViewById(R.id.txtMobile)).setText("771234567");
        login.findViewById(R.id.btnOk).performClick();
        verify = AppStart.settle(login);
        Activity shown = enterCode(backend.users.get(MOBILE).otp);
        app.unregisterActivityLifecycleCallbacks(record);

        List<Class<?>> open = new ArrayList<>();
        for (Activity screen : opened) {
            if (!screen.isFinishing() && screen != shown) open.add(screen.getClass());
        }
        open.add(shown.getClass());
        return open;
    }

    @Test
    public void aSignInFromTheSplashScreenLeavesOneDashboardAndBackFromItLeavesTheApp() throws Exception {
        // One dashboard, and no splash, login, code screen or other dashboard under it for back
        // to return to.
        assertEquals(Collections.singletonList(DashboardActivity.class), signInFromSplash(null));
    }

    @Test
    public void anInvitedUserSigningInFromTheSplashScreenLandsOnRedeem() throws Exception {
        backend.addUser("0778000012").extra.put("personalizedCode", "NIMAL50");
        // As the splash screen's link session reads the inviter's code from an invite link.
        assertEquals(Collections.singletonList(RedeemActivity.class),
                signInFromSplash(Uri.parse("https://pay.app.link/invite/NIMAL50")));
    }

    @Test
    public void aNewUsersFirstSignInOpensTheDashboardAsAFreshUser() {
        backend.users.get(MOBILE).verified = false; // an earlier test of the run may have signed this number in
        Activity shown = enterCode(backend.users.get(MOBILE).otp);

        assertEquals(DashboardActivity.class, shown.getClass());
        assertTrue(shown.getIntent().getBooleanExtra("is_fresh_user", false));
    }
}
