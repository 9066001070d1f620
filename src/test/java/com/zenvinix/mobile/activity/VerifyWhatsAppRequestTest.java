package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.config.AppConstants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The code screen's request for the code through WhatsApp, to the support number the settings gave. */
@RunWith(RobolectricTestRunner.class)
public class VerifyWhatsAppRequestTest {

    @Test
    public void theRequestOpensWhatsAppToTheSupportNumberOrSaysItIsMissing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppStart.backend();
        app.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE).edit()
                .putString(AppConstants.ADD_CARD_CONTACT_NUMBER, "94117000111").commit();
        Intent intent = new Intent(app, VerifyActivity.class)
                .putExtra(AppConstants.PHONE_NUMBER, "0779110103").putExtra(AppConstants.COUNTRY_CODE, "+94");
        Activity verify = AppStart.settle(AppStart.start(intent));

        verify.findViewById(R.id.rlRequestViaWhatsApp).performClick();
        assertNull(shadowOf(verify).getNextStartedActivity());
        assertEquals("WhatsApp Error", ShadowToast.getTextOfLatestToast());

        ComponentName whatsApp = new ComponentName("com.whatsapp", "com.whatsapp.Conversation");
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(whatsApp);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(whatsApp, links);
        verify.findViewById(R.id.rlRequestViaWhatsApp).performClick();
        Intent opened = shadowOf(verify).getNextStartedActivity();
        assertEquals("com.whatsapp", opened.getPackage());
        assertEquals("https://api.whatsapp.com/send?phone=94117000111&text=", opened.getDataString());
    }
}
