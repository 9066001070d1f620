package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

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
import static org.junit.Assert.assertTrue;

/** The account password: log in with it, reset a forgotten one, change it from the profile. */
@RunWith(RobolectricTestRunner.class)
public class AccountPasswordTest {

    private static BackendStub.User user(BackendStub backend, String mobile) {
        BackendStub.User u = backend.addUser(mobile);
        u.password = "1234";
        u.email = "nimal@mail.example";
        u.securityOption = 1;
        u.otp = "9876";
        u.key = "key-" + mobile;
        return u;
    }

    private static Activity passwordScreen(Application app, BackendStub.User u) {
        Intent intent = new Intent(app, LoginWithAccountPasswordActivity.class)
                .putExtra(AppConstants.PHONE_NUMBER, u.mobile).putExtra(AppConstants.COUNTRY_CODE, "+94")
                .putExtra(AppConstants.VERIFICATION_SECRET, u.key).putExtra(AppConstants.USER_PIN, u.otp);
        return AppStart.settle(AppStart.start(intent));
    }

    private static void typeCode(Activity screen, String code) {
        AppStart.enterCode(screen, code);
    }

    /** Fills the three fields of ResetPasswordActivity, presses Done and, when enabled, OK. */
    private static void enterPasswords(Activity reset, String old, String next, String confirm) {
        ((TextInputLayout) reset.findViewById(R.id.tilEtOldPassword)).getEditText().setText(old);
        ((TextInputLayout) reset.findViewById(R.id.tilEtNewPassword)).getEditText().setText(next);
        EditText confirmField = ((TextInputLayout) reset.findViewById(R.id.tilEtConfirmPassword)).getEditText();
        confirmField.setText(confirm);
        confirmField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        if (reset.findViewById(R.id.btnOk).isEnabled()) reset.findViewById(R.id.btnOk).performClick();
    }

    @Test
    public void theAccountPasswordSignsInToTheDashboard() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub backend = AppStart.backend();
        BackendStub.User u = user(backend, "0772000001");
        Activity screen = passwordScreen(app, u);

        typeCode(screen, "1234");
        screen.findViewById(R.id.btnOk).performClick();

        Activity shown = AppStart.settle(screen);
        assertEquals(backend.calls + " " + AppStart.visibleTexts(shown), DashboardActivity.class, shown.getClass());
        assertEquals(null, u.otp);
    }

    @Test
    public void aForgottenPasswordIsResetWithTheTemporaryOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub backend = AppStart.backend();
        BackendStub.User u = user(backend, "0772000002");
        Activity screen = passwordScreen(app, u);
        assertTrue(AppStart.visibleTexts(screen).contains(app.getString(R.string.forgot_password)));

        screen.findViewById(R.id.llForgotPassword).performClick();
        Activity reset = AppStart.settle(screen);
        assertEquals(ResetPasswordActivity.class, reset.getClass());
        assertTrue(AppStart.visibleTexts(reset).contains(
                app.getString(R.string.we_have_sent_temporary_password, u.email)));

        enterPasswords(reset, u.tempPassword, "4321", "4321");
        AppStart.settle(reset);

        assertEquals("4321", u.password);
        assertTrue(reset.isFinishing());
    }

    @Test
    public void theProfileChangesThePasswordOnlyWhenTheNewOnesMatch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub backend = AppStart.backend();
        BackendStub.User u = user(backend, "0772000003");
        backend.signIn(app, u.mobile);
        Activity profile = AppStart.settle(AppStart.start(new Intent(app, ProfileActivity.class)));

        profile.findViewById(R.id.llChangePassword).performClick();
        Activity reset = AppStart.settle(profile);
        assertEquals(ResetPasswordActivity.class, reset.getClass());

        enterPasswords(reset, "1234", "5678", "5679");
        assertTrue(AppStart.visibleTexts(reset).contains(app.getString(R.string.passwords_dont_match)));
        assertFalse(reset.findViewById(R.id.btnOk).isEnabled());

        enterPasswords(reset, "1234", "5678", "5678");
        AppStart.settle(reset);
        assertEquals(backend.calls.toString(), "5678", u.password);
        assertTrue(reset.isFinishing());
    }
}
