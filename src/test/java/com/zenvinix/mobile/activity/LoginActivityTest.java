package com.zenvinix.mobile.activity;

import android.app.Dialog;
import android.widget.EditText;

import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertTrue;

/** The login screen, started behind the splash screen's checks, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void aMalformedMobileNumberShowsTheCodesMessage() throws Exception {
        AppStart.backend();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        ((EditText) login.findViewById(R.id.txtMobile)).setText("12");
        login.findViewById(R.id.btnOk).performClick();
        ShadowLooper.idleMainLooper();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(AppStart.visibleTexts(dialog.getWindow().getDecorView())
                .contains(login.getString(R.string.please_enter_valid_mobile_number)));
    }
}
