package com.zenvinix.mobile.activity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.config.AppConstants;
import backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The profile screen's name: shown from the backend, changed through the inline editor. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    /** Opens the name editor by tapping the name, types the name and presses Done. */
    private static void enterName(ProfileActivity profile, String name) {
        profile.findViewById(R.id.tvUserName).performClick();
        EditText field = ((TextInputLayout) profile.findViewById(R.id.tilEtName)).getEditText();
        field.setText(name);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private static ProfileActivity open(Application app) {
        return (ProfileActivity) AppStart.settle(AppStart.start(new Intent(app, ProfileActivity.class)));
    }

    @Test
    public void aChangedNameIsStoredAndShown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub.User user = AppStart.backend().signIn(app, "0771234567");
        user.name = "Nimal Perera";
        ProfileActivity profile = open(app);
        assertTrue(AppStart.visibleTexts(profile).toString(), AppStart.visibleTexts(profile).contains("Nimal Perera"));

        enterName(profile, "Nimal Silva");
        AppStart.settle(profile);

        assertEquals("Nimal Silva", user.name);
        List<String> texts = AppStart.visibleTexts(profile);
        assertTrue(texts.toString(), texts.contains("Nimal Silva"));
        assertTrue(texts.toString(), !texts.contains("Nimal Perera"));
    }

    @Test
    public void aNameOfFiftyCharactersIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub.User user = AppStart.backend().signIn(app, "0771234568");
        user.name = "Kamal";
        ProfileActivity profile = open(app);

        enterName(profile, new String(new char[50]).replace('\0', 'a'));
        AppStart.settle(profile);

        assertEquals("Kamal", user.name);
        assertTrue(AppStart.visibleTexts(profile).contains(app.getString(R.string.invalid_name)));
    }

    @Test
    public void aProfileWithNullEmailAndCostReminderIsShownAndStored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub.User user = AppStart.backend().signIn(app, "0771234569");
        user.name = "Sunil Perera";
        user.extra.put("email", JSONObject.NULL).put("cardPaymentAddtionalCostReminder", JSONObject.NULL);
        ProfileActivity profile = open(app);

        assertTrue(AppStart.visibleTexts(profile).toString(), AppStart.visibleTexts(profile).contains("Sunil Perera"));
        assertEquals("", app.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE)
                .getString(AppConstants.USER_EMAIL, "unset"));
    }

    @Test
    public void aProfileWithoutACountryCodeShowsTheNumberWithPlus94() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub.User user = AppStart.backend().signIn(app, "0771234570");
        user.extra.put("countryCode", JSONObject.NULL);
        ProfileActivity profile = open(app);

        assertTrue(AppStart.visibleTexts(profile).toString(), AppStart.visibleTexts(profile).contains("+94 771234570"));
    }
}
