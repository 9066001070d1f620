package com.zenvinix.mobile.activity;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

    @Test
    public void withoutANetworkTheContinueButtonIsFreedAgain() throws Exception {
        AppStart.backend();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        ((EditText) login.findViewById(R.id.txtMobile)).setText("771234567");
        login.findViewById(R.id.btnOk).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(View.GONE, login.findViewById(R.id.spinner).getVisibility());
        assertTrue(login.findViewById(R.id.btnOk).isEnabled());
    }
}
