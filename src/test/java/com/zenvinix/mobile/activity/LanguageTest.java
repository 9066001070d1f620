package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Permission;

import app.config.AppConstants;
import backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The language chosen on the language screens is stored, sent to the stand-in and shown after the restart. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    /** The screens end the process to restart in the new language; the test's JVM must stay. */
    @SuppressWarnings("removal")
    private static void refuseExit() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("process exit " + status);
            }
        });
    }

    @After
    @SuppressWarnings("removal")
    public void allowExit() {
        System.setSecurityManager(null);
    }

    private static int selectedLanguage(Application app) {
        return app.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE).getInt("SELECTED_LANGUAGE", 15);
    }

    @Test
    public void sinhalaChosenFromTheProfileIsSentStoredAndShownAfterTheRestart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub backend = AppStart.backend();
        BackendStub.User user = backend.signIn(app, "0773000001");
        Activity profile = AppStart.settle(AppStart.start(new Intent(app, ProfileActivity.class)));
        profile.findViewById(R.id.language_view).performClick();
        Activity update = AppStart.settle(profile);
        assertEquals(UpdateLanguageActivity.class, update.getClass());

        refuseExit();
        update.findViewById(R.id.sinhalaRb).performClick();
        update.findViewById(R.id.updateBtn).performClick();
        Activity restarted = AppStart.settle(update);
        allowExit();

        assertEquals("SI", user.language);
        assertEquals(16, selectedLanguage(app));
        assertTrue(restarted.getClass().getName(), restarted != update);
        Activity signOut = AppStart.start(new Intent(app, SignOutActivity.class));
        assertTrue(AppStart.visibleTexts(signOut).toString(), AppStart.visibleTexts(signOut).contains("ඉවත් වන්න"));
    }

    @Test
    public void tamilChosenAtLoginIsStoredAndTheSameChoiceOnlyCloses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppStart.backend();
        Activity language = AppStart.start(new Intent(app, ChangeLanguageActivity.class));

        refuseExit();
        language.findViewById(R.id.btnTamil).performClick();
        try {
            language.findViewById(R.id.updateBtn).performClick();
        } catch (SecurityException restart) {
            // the process exit that restarts the app in the new language
        }
        allowExit();

        assertEquals(17, selectedLanguage(app));
        assertEquals(SplashActivity.class.getName(), shadowOf(language).getNextStartedActivity().getComponent().getClassName());

        Activity again = AppStart.start(new Intent(app, ChangeLanguageActivity.class));
        again.findViewById(R.id.btnTamil).performClick();
        again.findViewById(R.id.updateBtn).performClick();
        assertTrue(again.isFinishing());
        assertEquals(null, shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void updatingWithoutATapSendsTheStoredLanguage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub.User user = AppStart.backend().signIn(app, "0773000002");
        app.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE).edit().putInt("SELECTED_LANGUAGE", 16).commit();
        Activity update = AppStart.start(new Intent(app, UpdateLanguageActivity.class));

        refuseExit();
        update.findViewById(R.id.updateBtn).performClick();
        AppStart.settle(update);
        allowExit();

        assertEquals("SI", user.language);
    }
}
