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

/** The name screen stores a typed name at the stand-in; an empty one gets the code's message. */
@RunWith(RobolectricTestRunner.class)
public class UpdateNameActivityTest {

    @Test
    public void aTypedNameIsStoredAndAnEmptyOneRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub.User user = AppStart.backend().signIn(app, "0779000001");
        user.name = "Kamal";
        Activity screen = AppStart.start(new Intent(app, UpdateNameActivity.class));
        EditText name = screen.findViewById(R.id.nameEt);

        name.setText("");
        screen.findViewById(R.id.updateBtn).performClick();
        assertEquals(app.getString(R.string.enter_valid_name), String.valueOf(name.getError()));

        name.setText("Kamal Perera");
        screen.findViewById(R.id.updateBtn).performClick();
        AppStart.settle(screen);
        assertEquals("Kamal Perera", user.name);
        assertTrue(AppStart.visibleTexts(screen).toString(), AppStart.visibleTexts(screen).contains("Profile name updated successfully"));
    }
}
