package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Choosing the password security level on the profile sets the account password first. */
@RunWith(RobolectricTestRunner.class)
public class SetAccountPasswordAndEmailActivityTest {

    @Test
    public void thePasswordLevelAsksForAMatchingPasswordAndStoresIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub.User user = AppStart.backend().signIn(app, "0779100001");
        user.email = "kamal@mail.example";
        user.password = null;
        user.securityOption = 0;
        Activity profile = AppStart.settle(AppStart.start(new Intent(app, ProfileActivity.class)));

        profile.findViewById(R.id.rbPassword).performClick();
        Activity set = AppStart.settle(profile);
        assertEquals(SetAccountPasswordAndEmailActivity.class, set.getClass());

        ((EditText) set.findViewById(R.id.etPassword)).setText("1357");
        ((EditText) set.findViewById(R.id.etConfirmPassword)).setText("1358");
        set.findViewById(R.id.btnSave).performClick();
        assertEquals(app.getString(R.string.passwords_do_not_match),
                String.valueOf(((EditText) set.findViewById(R.id.etPassword)).getError()));

        ((EditText) set.findViewById(R.id.etConfirmPassword)).setText("1357");
        set.findViewById(R.id.btnSave).performClick();
        AppStart.settle(set);
        assertEquals("1357", user.password);
        assertTrue(set.isFinishing());
    }
}
