package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.onesignal.OneSignal;
import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.config.AppConstants;
import backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dashboard of a signed-in user: balances, drawer, tiles, recent payments, their rating and the dialogs it shows. */
@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    private Application app;
    private BackendStub backend;
    private BackendStub.User user;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = AppStart.backend();
        user = backend.signIn(app, "0771234567");
        user.transactions.clear();
    }

    @After
    public void stopTheJobQueue() {
        PayMasterApplication.getInstance().getJobManager().stop();
    }

    private Activity dashboard() {
        return AppStart.settle(AppStart.start(new Intent(app, DashboardActivity.class)));
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
    }

    private static JSONObject payment(long id, String description) throws Exception {
        return new JSONObject().put("id", id).put("description", description).put("reference", "0771234567")
                .put("amountInPoints", 10000).put("transactionType", 1).put("createdDate", System.currentTimeMillis());
    }

    private static DialogFragment dialog(Activity activity, String tag) {
        return (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
    }

    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void theBalancesTheBackendHoldsAreShownInRupeesUnderTheirNames() {
        user.refundedMoney = 125050;
        user.paymasterPoints = 30000;

        List<String> texts = AppStart.visibleTexts(dashboard());

        int refunded = texts.indexOf(app.getString(R.string.refunded_money));
        int points = texts.indexOf(app.getString(R.string.paymaster_points));
        assertTrue(texts.toString(), refunded >= 0 && points >= 0);
        assertEquals("LKR 1250.50", texts.get(refunded + 1));
        assertEquals("LKR 300.00", texts.get(points + 1));
    }

    @Test
    public void eachDrawerRowOpensTheScreenItsLabelNames() {
        Map<String, Class<?>> screens = new LinkedHashMap<>();
        screens.put(app.getString(R.string.utility_payments), UtilityPaymentActivity.class);
        screens.put(app.getString(R.string.daily_rewards), DailyRewardsActivity.class);
        screens.put(app.getString(R.string.manage_cards), ManageCardsActivity.class);
        screens.put(app.getString(R.string.invite_menu), InviteAndEarnActivity.class);
        screens.put(app.getString(R.string.leaderboard), LeaderboardActivity.class);
        screens.put(app.getString(R.string.notifications), NotificationsActivity.class);
        screens.put(app.getString(R.string.contact_us), ContactUsActivity.class);
        screens.put(app.getString(R.string.history), NewHistoryActivity.class);
        screens.put(app.getString(R.string.earnings), InfluencerEarningsActivity.class);
        screens.put(app.getString(R.string.loan), AllLoansActivity.class);
        screens.put(app.getString(R.string.FAQ), FAQActivity.class);
        screens.put(app.getString(R.string.invite_and_earn), InviteAndEarnActivity.class);
        screens.put(app.getString(R.string.manage_payment_methods), ManagePaymentMethodsActivity.class);
        screens.put(app.getString(R.string.buy_points), ManagePaymentMethodsActivity.class);
        screens.put(app.getString(R.string.voucher), VoucherReloadActivity.class);
        screens.put(app.getString(R.string.pb_topup), PBTopupActivity.class);
        screens.put(app.getString(R.string.change_language), UpdateLanguageActivity.class);
        Activity shown = dashboard(); // a user of no EWA company: no EWA row (EwaTest opens an employee's)
        RecyclerView drawer = shown.findViewById(R.id.home_drawer_view);
        shadowOf(shown).clearNextStartedActivities();

        row(drawer, 0).findViewById(R.id.ll_header_user_details).performClick();
        assertEquals(ProfileActivity.class.getName(), shadowOf(shown).getNextStartedActivity().getComponent().getClassName());
        for (int i = 1; i <= screens.size(); i++) {
            View row = row(drawer, i);
            String label = ((TextView) row.findViewById(R.id.itemNameTxt)).getText().toString();
            row.findViewById(R.id.content).performClick();
            Intent next = shadowOf(shown).getNextStartedActivity();
            assertNotNull(label, screens.get(label));
            assertEquals(label, screens.get(label).getName(), next.getComponent().getClassName());
        }
        row(drawer, screens.size() + 1).findViewById(R.id.btn1).performClick();
        assertEquals(SignOutActivity.class.getName(), shadowOf(shown).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theTilesTheProfileListsOpenTheirScreens() throws Exception {
        user.extra.put("dashboardMenuItemList", new JSONArray().put(new JSONObject().put("id", 0).put("enabled", true))
                .put(new JSONObject().put("id", 1).put("enabled", true)).put(new JSONObject().put("id", 7).put("enabled", true)).put(new JSONObject().put("id", 12).put("enabled", true)).toString());

        Activity shown = dashboard();

        RecyclerView tiles = shown.findViewById(R.id.home_menu_list);
        assertEquals(3, tiles.getAdapter().getItemCount()); // no EWA tile 12 for a user of no EWA company
        View bills = row(tiles, 1);
        assertEquals(app.getString(R.string.label_menu_bills), ((TextView) bills.findViewById(R.id.tvItemName)).getText().toString());
        shadowOf(shown).clearNextStartedActivities();
        bills.findViewById(R.id.llItemClickArea).performClick();
        assertEquals(BillsActivity.class.getName(), shadowOf(shown).getNextStartedActivity().getComponent().getClassName());
        // Get Paid's settlement screen needs its caller's data, which no screen here gives: the tile opens nothing.
        row(tiles, 2).findViewById(R.id.llItemClickArea).performClick();
        assertNull(shadowOf(shown).getNextStartedActivity());
        assertFalse(shown.isFinishing());
    }

    @Test
    public void theRecentPaymentsAreListedAndClearedFromTheDashboardOnly() throws Exception {
        user.transactions.add(payment(501, "Dialog top-up"));
        user.transactions.add(payment(502, "Water bill"));
        for (JSONObject t : user.transactions) t.put("rating", 5);

        Activity shown = dashboard();
        RecyclerView recent = shown.findViewById(R.id.home_recent_list);
        assertEquals(2, recent.getAdapter().getItemCount());

        shown.findViewById(R.id.home_clear_recent).performClick();
        AppStart.settle(shown);

        assertEquals(0, recent.getAdapter().getItemCount());
        assertEquals(View.GONE, shown.findViewById(R.id.home_clear_recent).getVisibility());
        assertEquals(2, user.transactions.size());
    }

    @Test
    public void theLastPaymentIsRatedAndTheRatingReachesTheBackend() throws Exception {
        user.transactions.add(payment(601, "Electricity bill"));

        Activity shown = dashboard();
        DialogFragment rate = dialog(shown, "fragment_rate_payment");
        assertNotNull(rate);
        View view = rate.getView();
        assertEquals("Electricity bill", ((TextView) view.findViewById(R.id.tvTitle)).getText().toString());

        // No stars: the dialog does not let the rating go.
        ((RatingBar) view.findViewById(R.id.ratingBar)).setRating(0);
        assertFalse(view.findViewById(R.id.btnSubmit).isEnabled());

        ((RatingBar) view.findViewById(R.id.ratingBar)).setRating(4);
        view.findViewById(R.id.btnSubmit).performClick();
        AppStart.settle(shown);

        assertEquals(4, user.transactions.get(0).getInt("rating"));
        DialogFragment next = dialog(shown, "fragment_rate_payment");
        assertTrue(next == null || !next.isAdded());
    }

    @Test
    public void theSurpriseCashbacksOfThePaymentsAreShownAndClaimed() throws Exception {
        prefs().edit().putString(AppConstants.SAVED_SURPRISE_CASHBACKS, new JSONArray().put(20.0).put(30.0).toString()).commit();

        Activity shown = dashboard();
        DialogFragment cashback = dialog(shown, "fragment_surprise_cashback");
        assertEquals("+50", ((TextView) cashback.getView().findViewById(R.id.tvPointsAmount)).getText().toString());
        assertNull(prefs().getString(AppConstants.SAVED_SURPRISE_CASHBACKS, null));

        user.paymasterPoints = 5000;
        cashback.getView().findViewById(R.id.btnOk).performClick();
        AppStart.settle(shown);

        assertTrue(AppStart.visibleTexts(shown).contains("LKR 50.00"));
    }

    @Test
    public void aCampaignPushShowsItsDialogAndABlacklistPushBlocksTheUser() throws Exception {
        user = backend.signIn(app, "0771234580");
        Activity shown = dashboard();

        OneSignal.receiveNotification("Top up now", new JSONObject().put("type", 10).put("category", "campaign")
                .put("campaign_id", "c7").put("marketing_material_action", AppConstants.TOP_UP)
                .put("marketing_material_btn_text", "Reload"));
        ShadowLooper.idleMainLooper();
        DialogFragment campaign = dialog(shown, "fragment_marketing_material");
        Button reload = campaign.getView().findViewById(R.id.action_btn);
        assertEquals("Reload", reload.getText().toString());
        shadowOf(shown).clearNextStartedActivities();
        reload.performClick();
        assertEquals(NewTopUpActivity.class.getName(), shadowOf(shown).getNextStartedActivity().getComponent().getClassName());

        OneSignal.receiveNotification("", new JSONObject().put("type", 10).put("category", "blacklisted"));
        assertEquals(UserBlockedActivity.class, AppStart.settle(shown).getClass());
    }
}
