package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Dialog;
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
import org.robolectric.shadows.ShadowDialog;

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
        assertEquals("", prefs().getString(AppConstants.ACCESS_TOKEN, ""));
    }
}
