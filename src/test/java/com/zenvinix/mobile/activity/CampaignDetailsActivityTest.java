package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.AppConstants;
import backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Fund-raising campaigns: the list and asking to join one. */
@RunWith(RobolectricTestRunner.class)
public class CampaignDetailsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStub backend;
    private BackendStub.User user;

    @Before
    public void signIn() throws Exception {
        backend = AppStart.backend();
        user = backend.signIn(app, "0771110023");
        backend.campaigns.clear();
        backend.campaigns.add(new JSONObject().put("id", 9).put("uniqueId", "CP9").put("nameEn", "School Roof Fund")
                .put("descriptionEn", "A new roof").put("type", 1).put("organizerMobile", "0779990000")
                .put("targetAmount", 500000).put("currentAmount", 0).put("minLkr", 100).put("maxLkr", 50000)
                .put("endDate", "31/12/2026").put("organizerName", "Nimal"));
        app.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE).edit()
                .putBoolean("charities_enabled", false).putBoolean("campaigns_enabled", true).commit();
    }

    @Test
    public void aJoinRequestSentFromTheCampaignWaitsForApproval() throws Exception {
        Activity list = AppStart.settle(AppStart.start(new Intent(app, CharitiesActivity.class)));
        assertTrue(AppStart.visibleTexts(list).contains("School Roof Fund (" + app.getString(R.string.private_default) + ")"));
        RecyclerView rows = list.findViewById(R.id.rvPrivateCampaigns);
        rows.getChildAt(0).findViewById(R.id.llBackground).performClick();
        Activity details = AppStart.settle(list);
        assertEquals(CampaignDetailsActivity.class, details.getClass());

        ((TextInputLayout) details.findViewById(R.id.tilEtYourName)).getEditText().setText("Kamal");
        details.findViewById(R.id.btnAddShop).performClick();
        AppStart.settle(details);

        assertEquals(app.getString(R.string.pending_approval), ((TextView) details.findViewById(R.id.btnAddShop)).getText().toString());
        JSONObject member = backend.campaigns.get(0).getJSONObject("members").getJSONObject(user.mobile);
        assertEquals("Kamal", member.getString("displayName"));
        assertEquals(1, member.getInt("joinRequestStatus"));
    }
}
