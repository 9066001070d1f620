package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile's occupations: listed with their status, and one removed after the confirmation. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    private static JSONObject job(int id, String name, int status) throws Exception {
        return new JSONObject().put("id", id).put("recordStatus", status)
                .put("profileJob", new JSONObject().put("id", id * 10).put("name", name));
    }

    @Test
    public void aConfirmedRemovalDeletesTheJobAndReloadsTheList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub.User user = AppStart.backend().signIn(app, "0777000001");
        user.profileJobs.clear();
        user.profileJobs.add(job(1, "Pharmacist", 2));
        user.profileJobs.add(job(2, "Driver", 1));
        Activity profile = AppStart.settle(AppStart.start(new Intent(app, ProfileActivity.class)));
        RecyclerView list = profile.findViewById(R.id.rvJobsRecyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        List<String> texts = AppStart.visibleTexts(profile);
        assertTrue(texts.toString(), texts.contains("Pharmacist") && texts.contains(app.getString(R.string.verified)));

        list.getChildAt(0).findViewById(R.id.llRemoveItem).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        profile.findViewById(R.id.btnJobDeleteAlertConfirm).performClick();
        AppStart.settle(profile);

        assertEquals(1, user.profileJobs.size());
        assertEquals(2, user.profileJobs.get(0).getInt("id"));
        list = profile.findViewById(R.id.rvJobsRecyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
        texts = AppStart.visibleTexts(profile);
        assertTrue(texts.toString(), texts.contains("Driver") && !texts.contains("Pharmacist"));
    }
}
