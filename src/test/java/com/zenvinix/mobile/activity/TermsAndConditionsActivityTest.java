package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The login screen's terms link shows the terms the stand-in serves; Accept closes them. */
@RunWith(RobolectricTestRunner.class)
public class TermsAndConditionsActivityTest {

    @Test
    public void theTermsFromTheStandInAreShownAndAccepted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub backend = AppStart.backend();
        backend.terms.clear();
        backend.terms.add(new JSONObject().put("title", "Fees").put("description", "Fees are shown before each payment."));
        Activity login = AppStart.start(new Intent(app, LoginActivity.class));

        login.findViewById(R.id.tvNewTerms).performClick();
        Activity terms = AppStart.settle(login);

        assertEquals(TermsAndConditionsActivity.class, terms.getClass());
        assertTrue(AppStart.visibleTexts(terms).toString(), AppStart.visibleTexts(terms).contains("Fees are shown before each payment."));
        terms.findViewById(R.id.btnAccept).performClick();
        assertTrue(terms.isFinishing());
    }
}
