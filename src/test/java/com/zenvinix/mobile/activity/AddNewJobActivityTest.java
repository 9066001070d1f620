package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.github.dhaval2404.imagepicker.ImagePickerActivity;
import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.zenvinix.mobile.AppStart.type;

/** An occupation added from the profile: its type picked, NIC, address and selfie given, then listed. */
@RunWith(RobolectricTestRunner.class)
public class AddNewJobActivityTest {

    @Test
    public void aJobWithItsNicAndSelfieIsAddedAndListedPendingItsCheck() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub backend = AppStart.backend();
        BackendStub.User user = backend.signIn(app, "0779110104");
        user.profileJobs.clear();
        backend.profileJobTypes.clear();
        backend.profileJobTypes.add(new JSONObject().put("id", 31).put("name", "Nurse").put("nicRequired", true)
                .put("nicImageVerificationRequired", true).put("addressEnabled", true)
                .put("imageDescriptionEn", "A selfie holding your NIC"));
        backend.profileJobTypes.add(new JSONObject().put("id", 32).put("name", "Driver").put("imageVerificationRequired", true));
        Activity profile = AppStart.settle(AppStart.start(new Intent(app, ProfileActivity.class)));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.rlAddNewJob).getVisibility());

        profile.findViewById(R.id.rlAddNewJob).performClick();
        Activity add = AppStart.settle(profile);
        assertEquals(AddNewJobActivity.class, add.getClass());
        RecyclerView types = add.findViewById(R.id.rvPolicies);
        assertEquals(2, types.getAdapter().getItemCount());
        types.getChildAt(0).findViewById(R.id.title).performClick();
        assertTrue(AppStart.visibleTexts(add).contains("A selfie holding your NIC"));

        type(add, R.id.tilEtNIC, "90123");
        assertTrue(AppStart.visibleTexts(add).contains(app.getString(R.string.invalid_nic)));
        assertFalse(add.findViewById(R.id.btnNext).isEnabled());

        type(add, R.id.tilEtNIC, "901234567V");
        type(add, R.id.tilEtCondition, "12 Lake Road, Kandy");
        add.findViewById(R.id.rlUploadNIC).performClick();
        Intent pick = shadowOf(add).getNextStartedActivity();
        Activity picker = Robolectric.buildActivity(ImagePickerActivity.class, pick).setup().get();
        shadowOf(add).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertTrue(add.findViewById(R.id.btnNext).isEnabled());
        add.findViewById(R.id.btnNext).performClick();
        AppStart.settle(add);
        assertTrue(add.isFinishing());

        AppStart.back(profile, add);
        assertEquals(1, user.profileJobs.size());
        JSONObject added = user.profileJobs.get(0);
        assertEquals(31, added.getJSONObject("profileJob").getInt("id"));
        assertEquals("901234567V", added.getString("nic"));
        assertEquals("12 Lake Road, Kandy", added.getString("address"));
        assertTrue(backend.pharmacy.images.get(added.getString("nicImageName")).length > 0);
        assertEquals(1, ((RecyclerView) profile.findViewById(R.id.rvJobsRecyclerView)).getAdapter().getItemCount());
        List<String> texts = AppStart.visibleTexts(profile);
        assertTrue(texts.toString(), texts.contains("Nurse") && texts.contains(app.getString(R.string.pending)));
    }

    @Test
    public void aJobWithItsNicAndAPictureIsAdded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub backend = AppStart.backend();
        BackendStub.User user = backend.signIn(app, "0779110105");
        user.profileJobs.clear();
        backend.profileJobTypes.clear();
        backend.profileJobTypes.add(new JSONObject().put("id", 33).put("name", "Electrician").put("nicRequired", true)
                .put("imageVerificationRequired", true));
        Activity profile = AppStart.settle(AppStart.start(new Intent(app, ProfileActivity.class)));
        profile.findViewById(R.id.rlAddNewJob).performClick();
        Activity add = AppStart.settle(profile);
        ((RecyclerView) add.findViewById(R.id.rvPolicies)).getChildAt(0).findViewById(R.id.title).performClick();

        type(add, R.id.tilEtNIC, "901234567V");
        add.findViewById(R.id.rlUploadImage).performClick();
        Intent pick = shadowOf(add).getNextStartedActivity();
        Activity picker = Robolectric.buildActivity(ImagePickerActivity.class, pick).setup().get();
        shadowOf(add).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertTrue(add.findViewById(R.id.btnNext).isEnabled());
        add.findViewById(R.id.btnNext).performClick();
        AppStart.settle(add);
        assertTrue(add.isFinishing());

        assertEquals(1, user.profileJobs.size());
        JSONObject added = user.profileJobs.get(0);
        assertEquals(33, added.getJSONObject("profileJob").getInt("id"));
        assertEquals("901234567V", added.getString("nic"));
        assertTrue(backend.pharmacy.images.get(added.getString("imageName")).length > 0);
    }
}
