package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.google.android.material.textfield.TextInputLayout;
import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.AppConstants;
import backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.zenvinix.mobile.AppStart.prefs;

/** Signing out revokes the session at the stand-in; an expired access token is refreshed by the job. */
@RunWith(RobolectricTestRunner.class)
public class SignOutActivityTest {

    @Test
    public void signingOutRevokesTheTokensClearsThemAndOpensTheSplashScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub backend = AppStart.backend();
        BackendStub.User user = backend.signIn(app, "0771234567");
        String access = user.accessToken, refresh = user.refreshToken;
        Activity signOut = AppStart.start(new Intent(app, SignOutActivity.class));
        assertTrue(AppStart.visibleTexts(signOut).containsAll(java.util.Arrays.asList(
                app.getString(R.string.account_sign_out), app.getString(R.string.account_cancel))));

        signOut.findViewById(R.id.rlSignOut).performClick();
        Intent next = shadowOf(signOut).peekNextStartedActivity();
        AppStart.settle(signOut);

        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(backend.accessTokens.containsKey(access));
        assertFalse(backend.refreshTokens.containsKey(refresh));
        assertEquals("", prefs().getString(AppConstants.ACCESS_TOKEN, ""));
    }

    @Test
    public void aJobWithAnExpiredAccessTokenRefreshesItAndSucceeds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub backend = AppStart.backend();
        BackendStub.User user = backend.signIn(app, "0771234567");
        String expired = user.accessToken;
        backend.accessTokens.remove(expired);

        Activity topUp = AppStart.settle(AppStart.start(new Intent(app, PBTopupActivity.class)));

        assertNotEquals(expired, user.accessToken);
        assertEquals("Bearer " + user.accessToken, prefs().getString(AppConstants.ACCESS_TOKEN, ""));
        assertEquals(user.mobile, ((TextInputLayout) topUp.findViewById(R.id.tilEtMerchantAccountNumber))
                .getEditText().getText().toString().replace(" ", ""));
    }
}
