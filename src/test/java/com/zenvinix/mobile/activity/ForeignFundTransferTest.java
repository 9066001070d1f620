package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.config.AppConstants;
import app.jobs.BankAccountsJob;
import backend.BackendStub;
import backend.ForeignTransferEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Money sent from a card abroad to a bank account here: from the foreign transfer screen's rate
 * and fee, through the beneficiary form and the card's 3-D Secure page, to the summary; and a USD
 * pay link opened from its deep link, paid the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class ForeignFundTransferTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStub backend;
    private BackendStub.User user;

    @Before
    public void signIn() throws Exception {
        backend = AppStart.backend();
        user = backend.signIn(app, "0771231801");
        user.transactions.clear();
        backend.transferBanks.clear();
        backend.transferBanks.add(new JSONObject().put("id", 7).put("bankName", "Commercial Bank").put("bankCode", "7056")
                .put("ceftCode", "7056").put("recordStatus", 1));
        user.bankAccounts.add(new JSONObject().put("id", 81).put("state", "ACTIVE").put("accountNumber", "001122334455")
                .put("bankName", "Commercial Bank").put("bankCode", "7056").put("defaultStatus", 1).put("recordStatus", 2)
                .put("nicVerifcationStatus", 2));
        user.cards.add(new JSONObject().put("id", "7701").put("cardNumber", "411111xxxxxx1111").put("cardType", 2)
                .put("tokenType", 1).put("defaultStatus", 1));
        // the foreign transfer settings, as the settings job stores them
        AppStart.usePassword(user, "2468");
        app.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE).edit()
                .putString("fmt_country_codes", "USD,GBP")
                .putInt(AppConstants.fmt_min_amount, 50).putInt(AppConstants.fmt_max_amount, 500)
                .putInt(AppConstants.foreign_mt_total_limit, 1000).commit();
        Activity dashboard = AppStart.settle(AppStart.start(new Intent(app, DashboardActivity.class)));
        PayMasterApplication.getInstance().getJobManager().addJobInBackground(new BankAccountsJob());
        AppStart.settle(dashboard);
    }

    /** The backend stand-in outlives the test: the account and card added here go with it. */
    @After
    public void unlink() {
        user.bankAccounts.clear();
        user.cards.clear();
    }

    private static void type(Activity form, int field, String text) {
        EditText edit = ((TextInputLayout) form.findViewById(field)).getEditText();
        edit.setText(text);
        if (edit.getOnFocusChangeListener() != null) edit.getOnFocusChangeListener().onFocusChange(edit, false);
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The first view under root whose text ends in digits. */
    private static View endingIn(View root, String digits) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(digits)) return root;
        for (int i = 0; root instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            View found = endingIn(((android.view.ViewGroup) root).getChildAt(i), digits);
            if (found != null) return found;
        }
        return null;
    }

    /** Picks the saved card in the method picker, confirms with the password, and passes the card's 3-D Secure page. */
    private Activity payByCard(Activity pay) throws Exception {
        pay.findViewById(R.id.rlSelectedPaymentMethod).performClick();
        Activity picker = AppStart.settle(pay);
        View card = endingIn(picker.findViewById(R.id.rvPaymentMethods), "1111");
        while (!card.hasOnClickListeners()) card = (View) card.getParent();
        card.performClick();
        AppStart.back(pay, picker);
        assertTrue(text(pay, R.id.tvPaymentMethod), text(pay, R.id.tvPaymentMethod).contains("1111"));

        pay.findViewById(R.id.btnNext).performClick();
        AppStart.settle(pay);
        Activity threeDs = VoucherReloadActivityTest.enterPassword(pay, "2468");
        assertEquals(ThreeDSWebViewActivity.class, threeDs.getClass());
        return AppStart.back(pay, passThreeDSecure(threeDs));
    }

    /** What the web view's browser does on the card's 3-D Secure page: the CVV sent, the callback handed on. */
    private static Activity passThreeDSecure(Activity threeDs) throws Exception {
        WebView web = threeDs.findViewById(R.id.webView);
        String page = ManagePaymentMethodsActivityTest.http(shadowOf(web).getLastLoadedUrl(), null);
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(page);
        Matcher order = Pattern.compile("name=\"orderId\" value=\"([^\"]+)\"").matcher(page);
        assertTrue(page, action.find() && order.find());
        String done = ManagePaymentMethodsActivityTest.http(action.group(1), "orderId=" + order.group(1) + "&cvv=123");
        Matcher next = Pattern.compile("url=([^\"]+)\"").matcher(done);
        assertTrue(done, next.find());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next.group(1));
        AppStart.settle(threeDs);
        return threeDs;
    }

    @Test
    public void moneySentFromACardAbroadReachesTheBankAccountAtTheServedRate() throws Exception {
        Activity landing = AppStart.settle(AppStart.start(new Intent(app, ForeignFundTransferLandingActivity.class)));
        assertEquals("USD 1 = " + app.getString(R.string.lkr) + " 300.00", text(landing, R.id.tvExchangeRate));
        type(landing, R.id.tilEtAmount, "100");
        AppStart.settle(landing);
        assertEquals("USD 5.00", text(landing, R.id.tvServiceFee));
        assertEquals("28,500.00", ((TextInputLayout) landing.findViewById(R.id.tilEtReceivingAmount)).getEditText().getText().toString());
        type(landing, R.id.tilEtAmount, "100");
        assertTrue(landing.findViewById(R.id.btnGetPaid).isEnabled());

        landing.findViewById(R.id.btnGetPaid).performClick();
        Activity form = AppStart.settle(landing);
        form.findViewById(R.id.rlBackAccount).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(form).getNextStartedActivityForResult();
        Activity banks = AppStart.settle(AppStart.start(opened.intent));
        View row = AppStart.find(banks.findViewById(R.id.rvCountries), "Commercial Bank");
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        banks.findViewById(R.id.btnOk).performClick();
        shadowOf(form).receiveResult(opened.intent, shadowOf(banks).getResultCode(), shadowOf(banks).getResultIntent());
        AppStart.settle(form);
        type(form, R.id.tilEtName, "Nimal Perera");
        type(form, R.id.tilEtAccountNumber, "8001234567");
        type(form, R.id.tilEtMobileNumber, "0719876543");
        type(form, R.id.tilEtNote, "For the family");
        form.findViewById(R.id.btnNext).performClick();
        Activity pay = AppStart.settle(form);
        assertEquals(FMTPaymentActivity.class, pay.getClass());
        assertEquals(app.getString(R.string.usd) + " 100.00", text(pay, R.id.tvTotal));

        Activity shown = payByCard(pay);

        assertEquals(MoneyTransferSuccessResultActivity.class, shown.getClass());
        assertTrue(AppStart.visibleTexts(shown).toString(), AppStart.visibleTexts(shown).contains("8001234567"));
        // the single-transfer details the code hides here show no bare labels
        assertFalse(AppStart.visibleTexts(shown).contains(app.getString(R.string.reference)));
        JSONObject paid = user.transactions.get(0);
        assertEquals(150, paid.getInt("transactionType"));
        assertEquals("8001234567", paid.getString("mobileOrAccountNumber"));
        assertEquals(2850000, paid.getDouble("reloadOrUtilityPaymentAmountInPoints"), 0.001);
        assertEquals(150000, paid.getDouble("convenienceFeeAmountInPoints"), 0.001);

        // the beneficiary saved as a favourite fills the next transfer's form
        ((TextInputLayout) shown.findViewById(R.id.tilEtName)).getEditText().setText("Nimal");
        shown.findViewById(R.id.btnSaveAsFavourite).performClick();
        assertEquals(FundTransferOptionsActivity.class, AppStart.settle(shown).getClass());
        Activity again = AppStart.settle(AppStart.start(new Intent(app, NewForeignFundTransferActivity.class)
                .putExtra("EXCHANGE_RATE", new app.model.ExchangeRate().fromJson(ForeignTransferEndpoints.RATES.get(0))).putExtra("AMOUNT", "100")));
        View favourite = AppStart.find(again.findViewById(R.id.favRv), "Nimal");
        assertTrue(user.favourites.toString() + AppStart.visibleTexts(again), favourite != null);
        while (!favourite.hasOnClickListeners()) favourite = (View) favourite.getParent();
        favourite.performClick();
        assertEquals("8001234567", ((TextInputLayout) again.findViewById(R.id.tilEtAccountNumber)).getEditText().getText().toString());
        assertEquals("Commercial Bank", text(again, R.id.tvBankAccountDetails));
    }

    @Test
    public void anAmountBelowTheMinimumShowsTheCodesMessage() throws Exception {
        Activity landing = AppStart.settle(AppStart.start(new Intent(app, ForeignFundTransferLandingActivity.class)));
        type(landing, R.id.tilEtAmount, "20");

        LinearLayout error = landing.findViewById(R.id.llError1);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertTrue(AppStart.visibleTexts(error).toString(), AppStart.visibleTexts(error)
                .contains(String.format(app.getString(R.string.fmt_min_total_amount_is), "USD", "50")));
        assertFalse(landing.findViewById(R.id.btnGetPaid).isEnabled());
    }

    @Test
    public void aUsdPayLinkIsPaidByCardOnce() throws Exception {
        BackendStub.User requester = backend.signIn(app, "0771231802");
        requester.name = "Kamala Silva";
        backend.signIn(app, "0771231801");
        ForeignTransferEndpoints.REQUESTS.put("9181", new JSONObject().put("requester", requester.mobile)
                .put("account", new JSONObject().put("accountNumber", "009988776655").put("bankCode", "7056"))
                .put("amount", 150.0).put("description", "Tuition").put("paid", false));
        // what the splash screen stores for a sm2_sl/pay link, then the screen it opens after sign-in
        app.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE).edit()
                .putString(AppConstants.PAYME_USD_DEEPLINK_DATA, new JSONObject().put("requestId", "9181").toString()).commit();
        Activity link = AppStart.settle(AppStart.start(new Intent(app, ForeignFundTransferPayLinkActivity.class)
                .putExtra(AppConstants.PAYME_USD_DEEPLINK_DATA, true)));
        assertEquals("Kamala Silva is requesting 150.00", text(link, R.id.tvTitle));
        assertTrue(link.findViewById(R.id.btnNext).isEnabled());

        link.findViewById(R.id.btnNext).performClick();
        Activity pay = AppStart.settle(link);
        assertEquals("USD 0.00", text(pay, R.id.tvServiceFee));
        Activity shown = payByCard(pay);

        assertEquals(MoneyTransferSuccessResultActivity.class, shown.getClass());
        JSONObject paid = user.transactions.get(0);
        assertEquals(150, paid.getInt("transactionType"));
        assertEquals("009988776655", paid.getString("mobileOrAccountNumber"));
        assertEquals(4500000, paid.getDouble("reloadOrUtilityPaymentAmountInPoints"), 0.001);
        assertEquals(0, paid.getDouble("convenienceFeeAmountInPoints"), 0.001);
        assertTrue(ForeignTransferEndpoints.REQUESTS.get("9181").getBoolean("paid"));
    }

    @Test
    public void theRecipientsScreenPaysFromTheForeignCardAfterTheConfirmation() throws Exception {
        user.foreignCards.add(new JSONObject().put("id", "8801").put("cardNumber", "545454xxxxxx5454").put("cardType", 2)
                .put("tokenType", 1).put("defaultStatus", 1).put("currencyCode", "USD"));
        try {
            // what the transfer summary opens for its failed rows
            Activity screen = AppStart.settle(AppStart.start(new Intent(app, ForeignFundTransferActivity.class)
                    .putExtra("fromFailedSuccessScreen", true)));
            type(screen, R.id.tilEtMobileNumber, "0719876543");
            type(screen, R.id.tilEtNote, "Books");
            EditText bank = ((TextInputLayout) screen.findViewById(R.id.tilEtBank)).getEditText();
            bank.setText("Commercial Bank");
            type(screen, R.id.tilEtName, "Sunil Fernando");
            type(screen, R.id.tilEtAmount, "300");
            AppStart.settle(screen);
            type(screen, R.id.tilEtAccountNumber, "7001234567");
            assertTrue(screen.findViewById(R.id.btnNext).isEnabled());

            screen.findViewById(R.id.btnNext).performClick();
            Activity confirm = AppStart.settle(screen);
            assertEquals(ForeignFundTransferConfirmationActivity.class, confirm.getClass());
            assertEquals("USD 300.00", text(confirm, R.id.tvTotalAmount));
            android.view.ViewGroup rows = confirm.findViewById(R.id.rvTransferAccounts);
            assertEquals("USD 300.00", ((TextView) rows.getChildAt(0).findViewById(R.id.tvAmount)).getText().toString());
            ((android.widget.CheckBox) confirm.findViewById(R.id.checkbox1)).setChecked(true);
            confirm.findViewById(R.id.btnNext).performClick();
            AppStart.settle(confirm);
            Activity threeDs = VoucherReloadActivityTest.enterPassword(confirm, "2468");
            assertEquals(ThreeDSWebViewActivity.class, threeDs.getClass());
            Activity shown = AppStart.back(confirm, passThreeDSecure(threeDs));

            assertEquals(MoneyTransferSuccessResultActivity.class, shown.getClass());
            JSONObject paid = user.transactions.get(0);
            assertEquals("7001234567", paid.getString("mobileOrAccountNumber"));
            assertEquals(8700000, paid.getDouble("reloadOrUtilityPaymentAmountInPoints"), 0.001);
        } finally {
            user.foreignCards.clear();
        }
    }

    /** A transfer to an account whose bank the stand-in no longer serves, kept as refunded. */
    private void refunded(long id) throws Exception {
        user.extra.put("foreignRefunds", new org.json.JSONArray().put(new JSONObject().put("id", id).put("parentId", id)
                .put("beneficiaryAccountName", "Ruwan Dias").put("beneficiaryAccountNumber", "6001234567")
                .put("beneficiaryBankCode", "7999").put("beneficiaryBankName", "Old Bank").put("amount", 100.0)
                .put("lkrAmount", 28500.0).put("rateOfferred", 300.0).put("currencyCode", "USD").put("note", "Gift")
                .put("mobileNumber", "0719876543").put("refundable", true).put("serviceFeeToRefund", 5.0)
                .put("foreignCashTransferPull", new JSONObject().put("serviceFee", 5.0).put("totalAmount", 100.0))));
    }

    /** The button (redo or refund) of the landing's refunded transfer. */
    private static View refundedRow(Activity landing, int button) {
        View title = AppStart.find(landing.findViewById(R.id.rvRefundedTransfers), "6001234567 (Old Bank)");
        while (title.findViewById(button) == null) title = (View) title.getParent();
        return title.findViewById(button);
    }

    @Test
    public void aRefundedTransferIsRefundedToTheCard() throws Exception {
        refunded(91001);
        Activity landing = AppStart.settle(AppStart.start(new Intent(app, ForeignFundTransferLandingActivity.class)));
        assertFalse(AppStart.visibleTexts(landing).contains(app.getString(R.string.alert)));
        refundedRow(landing, R.id.rlRefund).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        assertEquals(View.VISIBLE, landing.findViewById(R.id.rlRefundToCard).getVisibility());
        assertEquals("Refund", ((TextView) landing.findViewById(R.id.btnAlertConfirm)).getText().toString());
        landing.findViewById(R.id.btnAlertConfirm).performClick();
        Activity shown = AppStart.settle(landing);

        assertEquals(MoneyTransferSuccessResultActivity.class, shown.getClass());
        assertTrue(AppStart.visibleTexts(shown).contains("The amount of your transfer has been refunded to your card."));
        assertEquals(0, user.extra.getJSONArray("foreignRefunds").length());
    }

    @Test
    public void aRefundedTransferIsSentAgainToAnotherBank() throws Exception {
        refunded(91002);
        Activity landing = AppStart.settle(AppStart.start(new Intent(app, ForeignFundTransferLandingActivity.class)));
        refundedRow(landing, R.id.rlRedo).performClick();
        Activity form = AppStart.settle(landing);
        assertEquals("6001234567", ((TextInputLayout) form.findViewById(R.id.tilEtAccountNumber)).getEditText().getText().toString());
        form.findViewById(R.id.rlBackAccount).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(form).getNextStartedActivityForResult();
        Activity banks = AppStart.settle(AppStart.start(opened.intent));
        View row = AppStart.find(banks.findViewById(R.id.rvCountries), "Commercial Bank");
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        banks.findViewById(R.id.btnOk).performClick();
        shadowOf(form).receiveResult(opened.intent, shadowOf(banks).getResultCode(), shadowOf(banks).getResultIntent());
        AppStart.settle(form);
        form.findViewById(R.id.btnNext).performClick();
        Activity pay = AppStart.settle(form);
        pay.findViewById(R.id.btnNext).performClick();
        AppStart.settle(pay);
        Activity shown = VoucherReloadActivityTest.enterPassword(pay, "2468");

        assertEquals(MoneyTransferSuccessResultActivity.class, shown.getClass());
        JSONObject paid = user.transactions.get(0);
        assertEquals("6001234567", paid.getString("mobileOrAccountNumber"));
        assertEquals("Commercial Bank", paid.getString("bankName"));
        assertEquals(2850000, paid.getDouble("reloadOrUtilityPaymentAmountInPoints"), 0.001);
        assertEquals(0, user.extra.getJSONArray("foreignRefunds").length());
    }

    @Test
    public void theSummarysFailedRowSendsTheRefundedTransferToACorrectedBank() throws Exception {
        refunded(91003);
        // what the transfer summary opens for its failed rows: the refunded transfers to send again
        Activity screen = AppStart.settle(AppStart.start(new Intent(app, ForeignFundTransferActivity.class)
                .putExtra("fromFailedSuccessScreen", true)));
        View redo = AppStart.find(screen.findViewById(R.id.rvTransferAccounts), "6001234567 (Old Bank)");
        while (redo.findViewById(R.id.rlRedo) == null) redo = (View) redo.getParent();
        redo.findViewById(R.id.rlRedo).performClick();
        Activity form = AppStart.settle(screen);
        assertEquals(AddNewForeignFundTransferAccountActivity.class, form.getClass());
        ((TextInputLayout) form.findViewById(R.id.tilEtBank)).getEditText().setText("Commercial Bank");
        type(form, R.id.tilEtAccountNumber, "6001234567");
        assertTrue(form.findViewById(R.id.btnNext).isEnabled());

        form.findViewById(R.id.btnNext).performClick();
        Activity shown = AppStart.settle(form);

        assertEquals(MoneyTransferSuccessResultActivity.class, shown.getClass());
        JSONObject paid = user.transactions.get(0);
        assertEquals("Commercial Bank", paid.getString("bankName"));
        assertEquals(0, user.extra.getJSONArray("foreignRefunds").length());
    }
}
