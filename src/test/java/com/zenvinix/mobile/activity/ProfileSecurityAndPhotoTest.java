package com.zenvinix.mobile.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.RadioButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import app.config.AppConstants;
import backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile's phone-default level behind the account password, and its photo upload. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSecurityAndPhotoTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Picks phone default and enters the code in the account password dialog it opens. */
    private static void lowerWith(Activity profile, String code) {
        profile.findViewById(R.id.rbPhoneDef).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) profile).getSupportFragmentManager()
                .findFragmentByTag("enter_acount_password_dialog_fragment");
        AppStart.enterCode(dialog.getDialog(), code);
        dialog.getDialog().findViewById(R.id.proceedBtn).performClick();
        AppStart.settle(profile);
    }

    @Test
    public void phoneDefaultNeedsTheAccountPasswordAndLowersTheLevel() throws Exception {
        BackendStub.User user = AppStart.backend().signIn(app, "0779110101");
        user.email = "nimal@mail.example";
        user.password = "2468";
        user.securityOption = 1;
        Activity profile = AppStart.settle(AppStart.start(new Intent(app, ProfileActivity.class)));
        assertTrue(((RadioButton) profile.findViewById(R.id.rbPassword)).isChecked());

        lowerWith(profile, "1111");
        List<String> texts = AppStart.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.invalid_account_password)));
        assertEquals(1, user.securityOption);
        assertTrue(((RadioButton) profile.findViewById(R.id.rbPassword)).isChecked());
        ShadowDialog.getLatestDialog().dismiss();

        lowerWith(profile, "2468");
        assertEquals(0, user.securityOption);
        assertEquals(0, app.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE)
                .getInt(AppConstants.USER_SECURITY_OPTION, -1));
        assertTrue(((RadioButton) profile.findViewById(R.id.rbPhoneDef)).isChecked());
    }

    @Test
    public void aPhotoTakenForTheProfileIsUploadedAndAnEmptyOneIsRefused() throws Exception {
        BackendStub.User user = AppStart.backend().signIn(app, "0779110102");
        Activity profile = AppStart.settle(AppStart.start(new Intent(app, ProfileActivity.class)));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        // the camera gives back nothing: the upload fails with the code's message
        profile.findViewById(R.id.profile_image_view).performClick();
        Intent camera = shadowOf(profile).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, new Intent());
        AppStart.settle(profile);
        List<String> texts = AppStart.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.picture_upload_failed)));
        assertFalse(user.extra.has("imageUrl"));
        ShadowDialog.getLatestDialog().dismiss();

        profile.findViewById(R.id.profile_image_view).performClick();
        camera = shadowOf(profile).getNextStartedActivity();
        try (FileOutputStream out = new FileOutputStream(((BaseActivity) profile).currentPhotoPath)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, new Intent());
        AppStart.settle(profile);
        // the profile reloads two seconds after the upload
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppStart.settle(profile);

        String name = user.extra.getString("imageUrl");
        assertTrue(AppStart.backend().pharmacy.images.get(name).length > 0);
        assertEquals(name, app.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE)
                .getString(AppConstants.USER_IMAGE_URL, ""));
    }
}
