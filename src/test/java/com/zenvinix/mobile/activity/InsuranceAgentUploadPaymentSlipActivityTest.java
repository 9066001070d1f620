package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.dhaval2404.imagepicker.ImagePickerActivity;
import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendStub;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.zenvinix.mobile.AppStart.type;

/** An insurance agent's wallet top-up: the payment slip picked and uploaded, then the request filed. */
@RunWith(RobolectricTestRunner.class)
public class InsuranceAgentUploadPaymentSlipActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStub backend;
    private BackendStub.User user;

    @Before
    public void signIn() throws Exception {
        backend = AppStart.backend();
        user = backend.signIn(app, "0771110039");
        backend.agentTopupRequests.clear();
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Picks a slip, types the number and the amount, and files the top-up. */
    private void fileTopUp(String amount) {
        Activity screen = AppStart.settle(AppStart.start(new Intent(app, InsuranceAgentUploadPaymentSlipActivity.class)));
        screen.findViewById(R.id.rlUploadImage).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        Activity picker = Robolectric.buildActivity(ImagePickerActivity.class, pick).setup().get();
        shadowOf(screen).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        type(screen, R.id.tilEtNIC, "0771110039");
        type(screen, R.id.tilEtAmount, amount);
        assertTrue(screen.findViewById(R.id.btnNext).isEnabled());

        screen.findViewById(R.id.btnNext).performClick();
        AppStart.settle(screen);
    }

    @Test
    public void aTopUpWithItsSlipIsFiledAndConfirmed() throws Exception {
        fileTopUp("15000");

        assertEquals(1, backend.agentTopupRequests.size());
        JSONObject request = backend.agentTopupRequests.get(0);
        assertEquals(user.id, request.getLong("userId"));
        assertEquals("0771110039", request.getString("username"));
        assertEquals(15000, request.getDouble("amount"), 0.001);
        assertTrue(backend.pharmacy.images.get(request.getString("imageName")).length > 0);
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                app.getString(R.string.insurance_agent_successfully_requested_the_topup)));
    }

    @Test
    public void aTopUpFiledInALanguageWithACommaDecimalSendsADotAmount() throws Exception {
        Locale locale = Locale.getDefault();
        AppStart.prefs().edit().putInt("SELECTED_LANGUAGE", 16).commit();
        try {
            fileTopUp("150.5");

            assertEquals(1, backend.agentTopupRequests.size());
            assertEquals(150.5, backend.agentTopupRequests.get(0).getDouble("amount"), 0.001);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void anInvalidMobileNumberShowsTheCodesMessageAndKeepsSubmitOff() throws Exception {
        Activity screen = AppStart.settle(AppStart.start(new Intent(app, InsuranceAgentUploadPaymentSlipActivity.class)));
        type(screen, R.id.tilEtAmount, "15000");
        type(screen, R.id.tilEtNIC, "0123");

        assertFalse(screen.findViewById(R.id.btnNext).isEnabled());
        assertTrue(AppStart.visibleTexts(screen).contains(app.getString(R.string.invalid_mobile_number)));
    }
}
