package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.AppConstants;
import app.jobs.CardListJob;
import backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Fund-raising campaigns: the list, asking to join one, and the organiser's members and donors. */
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
        assertFalse(AppStart.visibleTexts(list).contains(app.getString(R.string.control_charities)));
        RecyclerView rows = list.findViewById(R.id.rvPrivateCampaigns);
        rows.getChildAt(0).findViewById(R.id.llBackground).performClick();
        Activity details = AppStart.settle(list);
        assertEquals(CampaignDetailsActivity.class, details.getClass());
        assertFalse(AppStart.visibleTexts(details).contains(app.getString(R.string.show_more)));

        ((TextInputLayout) details.findViewById(R.id.tilEtYourName)).getEditText().setText("Kamal");
        details.findViewById(R.id.btnAddShop).performClick();
        AppStart.settle(details);

        assertEquals(app.getString(R.string.pending_approval), ((TextView) details.findViewById(R.id.btnAddShop)).getText().toString());
        JSONObject member = backend.campaigns.get(0).getJSONObject("members").getJSONObject(user.mobile);
        assertEquals("Kamal", member.getString("displayName"));
        assertEquals(1, member.getInt("joinRequestStatus"));
    }

    @Test
    public void aCampaignIsFoundBySearchOnTheCampaignsOnlyList() throws Exception {
        Activity list = AppStart.settle(AppStart.start(new Intent(app, CharitiesActivity.class)));
        list.findViewById(R.id.llSearchIcon).performClick();
        EditText search = list.findViewById(R.id.actvSearch);
        search.setText("Roof");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppStart.settle(list);

        assertTrue(AppStart.visibleTexts(list).contains("School Roof Fund (" + app.getString(R.string.private_default) + ")"));
    }

    /** Opens the campaigns list and the first campaign's details. */
    private Activity openFirstCampaign() {
        Activity list = AppStart.settle(AppStart.start(new Intent(app, CharitiesActivity.class)));
        ((RecyclerView) list.findViewById(R.id.rvPrivateCampaigns)).getChildAt(0).findViewById(R.id.llBackground).performClick();
        Activity details = AppStart.settle(list);
        assertEquals(CampaignDetailsActivity.class, details.getClass());
        return details;
    }

    /** The row of the list whose title reads text. */
    private static View row(Activity a, int list, String text) {
        RecyclerView rows = a.findViewById(list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i).findViewById(R.id.tvTitle)).getText().toString().equals(text)) return rows.getChildAt(i);
        }
        throw new AssertionError(text + " is not listed");
    }

    /** Taps the row's control and confirms in the dialog it opens. */
    private static void confirm(Activity a, View control) {
        control.performClick();
        AppStart.settle(a);
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag("app_confirmation_popup");
        dialog.getDialog().findViewById(R.id.btnConfirm).performClick();
        AppStart.settle(a);
    }

    @Test
    public void theOrganiserAnswersJoinRequestsMakesAMemberAnAdminAndRemovesThem() throws Exception {
        JSONObject campaign = backend.campaigns.get(0).put("organizerMobile", user.mobile);
        campaign.put("members", new JSONObject()
                .put("0779990001", new JSONObject().put("id", 501).put("displayName", "Sunil").put("joinRequestStatus", 1))
                .put("0779990002", new JSONObject().put("id", 502).put("displayName", "Ruwan").put("joinRequestStatus", 1)));
        Activity details = openFirstCampaign();
        assertEquals(View.VISIBLE, details.findViewById(R.id.btnInvitations).getVisibility());
        details.findViewById(R.id.btnInvitations).performClick();
        Activity requests = AppStart.settle(details);
        assertEquals(CampaignJoinRequestsActivity.class, requests.getClass());

        confirm(requests, row(requests, R.id.earningsRv, "0779990001").findViewById(R.id.llAccept));
        confirm(requests, row(requests, R.id.earningsRv, "0779990002").findViewById(R.id.llReject));
        JSONObject members = campaign.getJSONObject("members");
        assertEquals(2, members.getJSONObject("0779990001").getInt("joinRequestStatus"));
        assertFalse(members.has("0779990002"));
        assertEquals(View.VISIBLE, requests.findViewById(R.id.rlEmpty).getVisibility());

        requests.findViewById(R.id.llCampaignsBackground).performClick();
        AppStart.settle(requests);
        View member = row(requests, R.id.rvPrivateCampaigns, "0779990001");
        assertEquals(app.getString(R.string.make_admin), ((TextView) member.findViewById(R.id.tvAction)).getText().toString());
        confirm(requests, member.findViewById(R.id.llCharitiesBackground));
        assertTrue(members.getJSONObject("0779990001").getBoolean("admin"));
        member = row(requests, R.id.rvPrivateCampaigns, "0779990001");
        assertEquals(app.getString(R.string.remove_admin), ((TextView) member.findViewById(R.id.tvAction)).getText().toString());

        member.findViewById(R.id.llReject).performClick();
        AppStart.settle(requests);
        assertFalse(members.has("0779990001"));
        assertEquals(View.VISIBLE, requests.findViewById(R.id.rlEmpty).getVisibility());
    }

    @Test
    public void aCampaignLinkOpensItsCampaignOnceSignedIn() throws Exception {
        // As the splash screen's link session stores https://pay.app.link/campaign/?q=CP9.
        SharedPreferences prefs = app.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        prefs.edit().putString(AppConstants.CAMPAIGN_DEEPLINK_DATA, new JSONObject().put("requestId", "CP9").toString()).commit();
        Activity shown = CharitiesActivityTest.signInFromLogin(backend, "771110223");

        assertEquals(CampaignDetailsActivity.class, shown.getClass());
        assertTrue(AppStart.visibleTexts(shown).contains("School Roof Fund (" + app.getString(R.string.private_default) + ")"));
        assertEquals("", prefs.getString(AppConstants.CAMPAIGN_DEEPLINK_DATA, ""));
    }

    @Test
    public void aMembersDonationRanksThemAmongTheCampaignsDonors() throws Exception {
        JSONObject campaign = backend.campaigns.get(0);
        campaign.put("donors", new JSONObject()
                .put("0779990001", new JSONObject().put("username", "0779990001").put("displayName", "Sunil").put("amount", 1000)));
        campaign.put("members", new JSONObject()
                .put(user.mobile, new JSONObject().put("id", 503).put("displayName", "Kamal").put("joinRequestStatus", 2)));
        user.bankAccounts.clear();
        user.bankAccounts.add(new JSONObject().put("id", 57).put("state", "ACTIVE").put("accountNumber", "001234567892")
                .put("bankName", "Test Bank").put("bankCode", "7010").put("defaultStatus", 1).put("recordStatus", 1));
        AppStart.usePassword(user, "1234");

        Activity details = openFirstCampaign();
        ((TextInputLayout) details.findViewById(R.id.tilEtAmount)).getEditText().setText("1500");
        ((TextInputLayout) details.findViewById(R.id.tilEtDescription)).getEditText().setText("For the roof");
        details.findViewById(R.id.btnAddShop).performClick();
        AppStart.settle(details);
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) details).getSupportFragmentManager()
                .findFragmentByTag("enter_acount_password_dialog_fragment");
        AppStart.enterCode(dialog.getDialog(), "1234");
        dialog.getDialog().findViewById(R.id.proceedBtn).performClick();
        assertEquals(PaymentResultActivity.class, AppStart.settle(details).getClass());
        assertEquals(1500, campaign.getDouble("currentAmount"), 0.001);

        details = openFirstCampaign();
        assertEquals(2, ((RecyclerView) details.findViewById(R.id.rvTopDonors)).getAdapter().getItemCount());
        AppStart.assertShows(details, app.getString(R.string.show_more));
        details.findViewById(R.id.tvShowMore).performClick();
        Activity donors = AppStart.settle(details);
        assertEquals(CampaignAllDonorsActivity.class, donors.getClass());
        View first = ((RecyclerView) donors.findViewById(R.id.earningsRv)).getChildAt(0);
        assertEquals("Kamal", ((TextView) first.findViewById(R.id.tvDisplayName)).getText().toString());
        assertEquals(app.getString(R.string.lkr) + " 1500", ((TextView) first.findViewById(R.id.tvAmount)).getText().toString());
    }

    @Test
    public void anyoneDonatesToAPublicCampaignWithoutJoiningIt() throws Exception {
        JSONObject campaign = backend.campaigns.get(0).put("type", 2);
        user.bankAccounts.clear();
        user.bankAccounts.add(new JSONObject().put("id", 57).put("state", "ACTIVE").put("accountNumber", "001234567892")
                .put("bankName", "Test Bank").put("bankCode", "7010").put("defaultStatus", 1).put("recordStatus", 1));
        AppStart.usePassword(user, "1234");

        Activity details = openFirstCampaign();
        assertEquals(app.getString(R.string.donate), ((TextView) details.findViewById(R.id.btnAddShop)).getText().toString());
        AppStart.type(details, R.id.tilEtAmount, "1500");
        AppStart.type(details, R.id.tilEtDescription, "For the roof");
        assertTrue(details.findViewById(R.id.btnAddShop).isEnabled());
        assertEquals(PaymentResultActivity.class, CharitiesActivityTest.confirmWithPassword(details, R.id.btnAddShop, "1234").getClass());
        assertEquals(1500, campaign.getDouble("currentAmount"), 0.001);
        assertEquals(0, campaign.getJSONObject("members").length());
    }

    @Test
    public void aMembersDonationByCardInDollarsPassesItsThreeDSecurePageAndCountsInRupees() throws Exception {
        JSONObject campaign = backend.campaigns.get(0).put("minUsd", 5).put("maxUsd", 500);
        campaign.put("members", new JSONObject()
                .put(user.mobile, new JSONObject().put("id", 504).put("displayName", "Kamal").put("joinRequestStatus", 2)));
        user.bankAccounts.clear();
        user.cards.clear();
        user.cards.add(new JSONObject().put("id", "8803").put("cardNumber", "545454xxxxxx5454").put("cardType", 2)
                .put("tokenType", 1).put("defaultStatus", 1));
        AppStart.usePassword(user, "1234");
        PayMasterApplication.getInstance().getJobManager().addJobInBackground(new CardListJob()); // as the payment screens do

        Activity details = openFirstCampaign();
        ((TextInputLayout) details.findViewById(R.id.tilEtAmount)).getEditText().setText("20");
        ((TextInputLayout) details.findViewById(R.id.tilEtDescription)).getEditText().setText("For the roof");
        Activity threeDs = CharitiesActivityTest.confirmWithPassword(details, R.id.btnAddShop, "1234");
        Activity shown = CharitiesActivityTest.passThreeDSecure(details, threeDs);

        assertEquals(PaymentResultActivity.class, shown.getClass());
        assertEquals(20 * 300, campaign.getDouble("currentAmount"), 0.001);
        assertEquals(-2002, user.transactions.get(0).getInt("transactionType"));
    }
}
