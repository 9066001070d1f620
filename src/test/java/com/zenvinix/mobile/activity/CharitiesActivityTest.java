package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.config.AppConstants;
import app.jobs.CardListJob;
import backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.zenvinix.mobile.AppStart.type;

/** Donating to a charity picked from the charities list, from the linked bank account. */
@RunWith(RobolectricTestRunner.class)
public class CharitiesActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStub backend;
    private BackendStub.User user;

    @Before
    public void signIn() throws Exception {
        backend = AppStart.backend();
        user = backend.signIn(app, "0771110022");
        user.transactions.clear();
        user.extra.remove("charitySubscriptions");
        user.bankAccounts.clear();
        user.bankAccounts.add(new JSONObject().put("id", 56).put("state", "ACTIVE").put("accountNumber", "001234567891")
                .put("bankName", "Test Bank").put("bankCode", "7010").put("defaultStatus", 1).put("recordStatus", 1));
        backend.charities.clear();
        backend.charities.add(new JSONObject().put("id", 7).put("uniqueId", "CH7").put("nameEn", "Lanka Child Care")
                .put("textDescriptionEn", "Meals for children").put("minLkr", 100).put("maxLkr", 5000)
                .put("lkrServiceFee", 0).put("minUsd", 5).put("maxUsd", 500).put("recordStatus", 1));
        AppStart.usePassword(user, "1234");
        app.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE).edit()
                .putBoolean("charities_enabled", true).commit();
    }

    /** Opens the charities list and taps the first charity. */
    private Activity openFirstCharity() {
        Activity list = AppStart.settle(AppStart.start(new Intent(app, CharitiesActivity.class)));
        assertTrue(AppStart.visibleTexts(list).contains("Lanka Child Care"));
        RecyclerView rows = list.findViewById(R.id.earningsRv);
        rows.getChildAt(0).findViewById(R.id.llBackground).performClick();
        Activity details = AppStart.settle(list);
        assertEquals(CharityDetailsActivity.class, details.getClass());
        return details;
    }

    /** Presses the screen's button and types the password into the dialog it opens. */
    static Activity confirmWithPassword(Activity screen, int button, String password) {
        screen.findViewById(button).performClick();
        AppStart.settle(screen);
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) screen).getSupportFragmentManager()
                .findFragmentByTag("enter_acount_password_dialog_fragment");
        AppStart.enterCode(dialog.getDialog(), password);
        dialog.getDialog().findViewById(R.id.proceedBtn).performClick();
        return AppStart.settle(screen);
    }

    /** Donates amount rupees to the first charity of the list and returns the screen shown then. */
    private Activity donate(String amount) {
        Activity details = openFirstCharity();
        type(details, R.id.tilEtAmount, amount);
        type(details, R.id.tilEtDescription, "Birthday gift");
        assertTrue(details.findViewById(R.id.btnAddShop).isEnabled());
        assertEquals(app.getString(R.string.donate), ((TextView) details.findViewById(R.id.btnAddShop)).getText().toString());
        details.findViewById(R.id.btnAddShop).performClick();
        Activity confirm = AppStart.settle(details);
        assertEquals(DonateToCharityConfirmation.class, confirm.getClass());
        assertTrue(AppStart.visibleTexts(confirm).contains(app.getString(R.string.lkr) + " " + amount + ".00"));
        assertEquals(app.getString(R.string.donate), ((TextView) confirm.findViewById(R.id.btnAddShop)).getText().toString());
        return confirmWithPassword(confirm, R.id.btnAddShop, "1234");
    }

    /** The web view's browser on the card's 3-D Secure page: the CVV sent, the callback handed on; back on the caller. */
    static Activity passThreeDSecure(Activity caller, Activity threeDs) throws Exception {
        assertEquals(ThreeDSWebViewActivity.class, threeDs.getClass());
        WebView web = threeDs.findViewById(R.id.webView);
        String page = ManagePaymentMethodsActivityTest.http(shadowOf(web).getLastLoadedUrl(), null);
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(page);
        Matcher order = Pattern.compile("name=\"orderId\" value=\"([^\"]+)\"").matcher(page);
        assertTrue(page, action.find() && order.find());
        Matcher next = Pattern.compile("url=([^\"]+)\"").matcher(
                ManagePaymentMethodsActivityTest.http(action.group(1), "orderId=" + order.group(1) + "&cvv=123"));
        assertTrue(next.find());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next.group(1));
        AppStart.settle(threeDs);
        return AppStart.back(caller, threeDs);
    }

    @Test
    public void aDonationFromTheLinkedAccountIsRecordedAndShownAsDone() throws Exception {
        Activity shown = donate("1500");

        assertEquals(PaymentResultActivity.class, shown.getClass());
        assertTrue(AppStart.visibleTexts(shown).contains(app.getString(R.string.donation_successful)));
        JSONObject paid = user.transactions.get(0);
        assertEquals(-2001, paid.getInt("transactionType"));
        assertEquals("CH7", paid.getString("mobileOrAccountNumber"));
        assertEquals(150000, paid.getDouble("reloadOrUtilityPaymentAmountInPoints"), 0.001);
    }

    @Test
    public void aDonationByCardInDollarsPassesItsThreeDSecurePageIsRecordedInRupeesAndMayGoOnMonthly() throws Exception {
        user.bankAccounts.clear();
        user.cards.clear();
        user.cards.add(new JSONObject().put("id", "8802").put("cardNumber", "545454xxxxxx5454").put("cardType", 2)
                .put("tokenType", 1).put("defaultStatus", 1).put("currencyCode", "USD"));
        PayMasterApplication.getInstance().getJobManager().addJobInBackground(new CardListJob()); // as the payment screens do
        Activity details = openFirstCharity();
        type(details, R.id.tilEtAmount, "20");
        type(details, R.id.tilEtDescription, "Birthday gift");
        details.findViewById(R.id.btnAddShop).performClick();
        Activity confirm = AppStart.settle(details);
        assertTrue(AppStart.visibleTexts(confirm).contains(app.getString(R.string.usd) + " 20.00"));
        Activity threeDs = confirmWithPassword(confirm, R.id.btnAddShop, "1234");
        Activity shown = passThreeDSecure(confirm, threeDs);

        assertEquals(PaymentResultActivity.class, shown.getClass());
        JSONObject paid = user.transactions.get(0);
        assertEquals(-2001, paid.getInt("transactionType"));
        assertEquals("CH7", paid.getString("charityId"));
        assertEquals(20 * 300 * 100, paid.getDouble("reloadOrUtilityPaymentAmountInPoints"), 0.001);

        shown.findViewById(R.id.btnAddRecurringPayment).performClick();
        Activity monthly = AppStart.settle(shown);
        assertEquals(app.getString(R.string.usd), ((TextView) monthly.findViewById(R.id.tvAmountCurrency)).getText().toString());
        type(monthly, R.id.tilEtAmount, "25");
        confirmWithPassword(monthly, R.id.btnSave, "1234");
        assertTrue(monthly.isFinishing());
        JSONObject subscription = user.extra.getJSONObject("charitySubscriptions").getJSONObject("CH7");
        assertEquals(25, subscription.getDouble("amount"), 0.001);
        assertEquals(2, subscription.getInt("paymentSource"));
        assertEquals(8802, subscription.getInt("paymentSourceId"));
    }

    @Test
    public void aMonthlyDonationOfferedAfterADonationIsListedAndCanBeCancelled() throws Exception {
        Activity result = donate("1500");
        result.findViewById(R.id.btnAddRecurringPayment).performClick();
        Activity monthly = AppStart.settle(result);
        assertEquals(CharityDetailsRecurringPaymentActivity.class, monthly.getClass());
        type(monthly, R.id.tilEtAmount, "2000");
        confirmWithPassword(monthly, R.id.btnSave, "1234");
        assertTrue(monthly.isFinishing());
        JSONObject subscription = user.extra.getJSONObject("charitySubscriptions").getJSONObject("CH7");
        assertEquals(2000, subscription.getDouble("amount"), 0.001);
        assertEquals(56, subscription.getInt("paymentSourceId"));

        Activity details = openFirstCharity();
        assertEquals(View.VISIBLE, details.findViewById(R.id.btnEditRecurringPayment).getVisibility());
        details.findViewById(R.id.btnEditRecurringPayment).performClick();
        monthly = AppStart.settle(details);
        assertEquals("2000", ((TextInputLayout) monthly.findViewById(R.id.tilEtAmount)).getEditText().getText().toString());
        assertFalse(AppStart.visibleTexts(monthly).contains("Unsubscribe"));
        monthly.findViewById(R.id.btnCancel).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        AppStart.assertShows(monthly, "Unsubscribe");
        monthly.findViewById(R.id.btnAccountAlertConfirm).performClick();
        AppStart.settle(monthly);
        assertTrue(monthly.isFinishing());
        assertFalse(user.extra.getJSONObject("charitySubscriptions").has("CH7"));
    }

    @Test
    public void anAmountBelowTheCharitysMinimumIsRefusedWithItsMessage() {
        Activity details = openFirstCharity();
        type(details, R.id.tilEtDescription, "Birthday gift");
        type(details, R.id.tilEtAmount, "50");

        assertTrue(AppStart.visibleTexts(details).contains(String.format(app.getString(R.string.fmt_min_total_amount_is),
                app.getString(R.string.lkr), String.format(Locale.ENGLISH, "%.0f", 100.0))));
        assertFalse(details.findViewById(R.id.btnAddShop).isEnabled());
    }

    /** Signs in signed out, from the login screen, as the mobile number (without its 0); returns the screen shown then. */
    static Activity signInFromLogin(BackendStub backend, String mobile) {
        RuntimeEnvironment.getApplication().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE).edit()
                .putString(AppConstants.ACCESS_TOKEN, "").putString(AppConstants.ALLOWED_TELCOS, "070,071,077").commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtMobile)).setText(mobile);
        login.findViewById(R.id.btnOk).performClick();
        Activity verify = AppStart.settle(login);
        String otp = backend.users.get("0" + mobile).otp;
        AppStart.enterCode(verify, otp);
        verify.findViewById(R.id.btnOk).performClick();
        return AppStart.settle(verify);
    }

    @Test
    public void aDonateLinkOpensItsCharityOnceSignedIn() throws Exception {
        // As the splash screen's link session stores https://pay.app.link/donate/?q=CH7.
        SharedPreferences prefs = app.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        prefs.edit().putString(AppConstants.DONATIONS_DEEPLINK_DATA, new JSONObject().put("requestId", "CH7").toString()).commit();
        Activity shown = signInFromLogin(backend, "771110222");

        assertEquals(CharityDetailsActivity.class, shown.getClass());
        assertTrue(AppStart.visibleTexts(shown).contains("Lanka Child Care"));
        assertEquals("", prefs.getString(AppConstants.DONATIONS_DEEPLINK_DATA, ""));
    }
}
