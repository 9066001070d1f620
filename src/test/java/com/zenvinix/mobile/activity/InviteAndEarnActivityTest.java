package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.material.textfield.TextInputLayout;
import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.AppConstants;
import backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Invite and earn: the user picks a personal invite code, then shares the link made from it. */
@RunWith(RobolectricTestRunner.class)
public class InviteAndEarnActivityTest {

    private static void enterCodeAndInvite(Activity screen, String code) {
        EditText field = ((TextInputLayout) screen.findViewById(R.id.tilEtName)).getEditText();
        field.requestFocus();
        field.setText(code);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        screen.findViewById(R.id.btnInvite).performClick();
        AppStart.settle(screen);
    }

    @Test
    public void aPersonalCodeMakesTheSharedLinkAndATakenOneIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub backend = AppStart.backend();
        backend.addUser("0771234597").extra.put("personalizedCode", "kamal_pay");
        BackendStub.User user = backend.signIn(app, "0771234596");

        Activity screen = AppStart.settle(AppStart.start(new Intent(app, InviteAndEarnActivity.class)));
        enterCodeAndInvite(screen, "kamal_pay");
        assertTrue(AppStart.visibleTexts(screen).toString(), AppStart.visibleTexts(screen).contains(app.getString(R.string.invalid_name)));
        assertFalse(user.extra.has("personalizedCode"));

        enterCodeAndInvite(screen, "nimal_pay");
        assertEquals("nimal_pay", user.extra.getString("personalizedCode"));
        TextInputLayout name = screen.findViewById(R.id.tilEtName);
        assertFalse(name.isEnabled());

        screen.findViewById(R.id.btnInvite).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("https://invite-links.example/invite/nimal_pay"));

        screen.findViewById(R.id.ivQR).performClick();
        Intent qr = shadowOf(screen).getNextStartedActivity();
        assertEquals("https://invite-links.example/invite/nimal_pay", qr.getStringExtra("QR_LINK"));
        Activity qrScreen = AppStart.start(qr);
        assertTrue(((ImageView) qrScreen.findViewById(R.id.ivQRCode)).getDrawable() != null);
    }

    @Test
    public void theQrOfAnExistingCodeCarriesTheShareText() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub.User user = AppStart.backend().signIn(app, "0771234579");
        user.extra.put("personalizedCode", "sunil_pay").put("personalizedInviteLink", "https://invite-links.example/invite/sunil_pay");

        Activity screen = AppStart.settle(AppStart.start(new Intent(app, InviteAndEarnActivity.class)));
        screen.findViewById(R.id.ivQR).performClick();
        Intent qr = shadowOf(screen).getNextStartedActivity();
        assertTrue(qr.getStringExtra("QR_TEXT"), qr.getStringExtra("QR_TEXT").endsWith("\n\nhttps://invite-links.example/invite/sunil_pay"));
    }

    @Test
    public void aFailedProfileReplyHidesTheSpinner() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub backend = AppStart.backend();
        backend.signIn(app, "0771234598");
        BackendStub.Handler profile = backend.route("GET", AppConstants.PROFILE_API);
        backend.on("GET", AppConstants.PROFILE_API, r -> BackendStub.Res.enc(new JSONObject().put("status", AppConstants.FAILED)));
        try {
            Activity screen = AppStart.settle(AppStart.start(new Intent(app, InviteAndEarnActivity.class)));
            assertFalse(screen.findViewById(R.id.progressBar).isShown());
        } finally {
            backend.on("GET", AppConstants.PROFILE_API, profile);
        }
    }
}
