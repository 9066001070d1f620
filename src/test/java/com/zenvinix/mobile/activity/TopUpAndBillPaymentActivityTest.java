package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.config.AppConstants;
import app.jobs.BankAccountsJob;
import app.jobs.CardListJob;
import app.jobs.UtilFeesJob;
import app.model.Installment;
import backend.BackendStub;
import backend.LoanEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shared checkout: a bill paid from the balance the dashboard fetched, behind the payment password. */
@RunWith(RobolectricTestRunner.class)
public class TopUpAndBillPaymentActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStub backend;
    private BackendStub.User user;

    @Before
    public void signIn() throws Exception {
        backend = AppStart.backend();
        user = backend.signIn(app, "0771110001");
        user.transactions.clear();
        user.paymasterPoints = 0;
        user.inAppCredits = 0;
        user.loyaltyPoints = 0;
        user.refundedMoney = 0;
        user.cards.clear();
        user.bankAccounts.clear();
        AppStart.usePassword(user, "1234");
    }

    /** The balances as the dashboard fetches them before the user goes on to pay. */
    private void fetchBalances() {
        AppStart.settle(AppStart.start(new Intent(app, DashboardActivity.class)));
    }

    private static Intent bill(Context context, String amount) {
        return new Intent(context, TopUpAndBillPaymentActivity.class).putExtra("PRODUCT_TYPE", "201")
                .putExtra("PAYMENT_TYPE", "" + AppConstants.TRANSACTION_TYPE_ELECTRICITY).putExtra("PRODUCT_ID", 5)
                .putExtra("AMOUNT", amount).putExtra("ACCOUNT_NUMBER", "4455667788").putExtra("NAME", "Home");
    }

    /** Presses pay and types the password into the dialog the screen opens. */
    private static Activity payWithPassword(Activity checkout, String password) {
        checkout.findViewById(R.id.btnNext).performClick();
        AppStart.settle(checkout);
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) checkout).getSupportFragmentManager()
                .findFragmentByTag("enter_acount_password_dialog_fragment");
        AppStart.enterCode(dialog.getDialog(), password);
        dialog.getDialog().findViewById(R.id.proceedBtn).performClick();
        return AppStart.settle(checkout);
    }

    @Test
    public void aBillPaidWithPointsIsRecordedAndShownAsPaid() throws Exception {
        user.paymasterPoints = 200000;
        user.rewards.put("cashbackPercentage", 1).put("surprisePoints", 250); // the stand-in holds a surprise for this user
        fetchBalances();
        Activity checkout = AppStart.settle(AppStart.start(bill(app, "1500")));

        Activity shown = payWithPassword(checkout, "1234");

        assertEquals(PaymentResultActivity.class, shown.getClass());
        assertTrue(AppStart.visibleTexts(shown).contains(String.format(java.util.Locale.ENGLISH,
                app.getString(R.string.bill_successful_message), app.getString(R.string.lkr) + " 1500", "4455667788")));
        assertEquals(50000, user.paymasterPoints, 0.001);
        JSONObject paid = user.transactions.get(0);
        assertEquals(AppConstants.TRANSACTION_TYPE_ELECTRICITY, paid.getInt("transactionType"));
        assertEquals("4455667788", paid.getString("mobileOrAccountNumber"));
        NewHistoryActivityTest.assertPaidWith(AppConstants.TRANSACTION_TYPE_ELECTRICITY, app.getString(R.string.paymaster_points));

        // The points payment's answer shows no reward, so the surprise is kept for the next payment, by card, which shows it.
        assertEquals(250, user.rewards.getDouble("surprisePoints"), 0.001);
        user.paymasterPoints = 0;
        user.cards.add(new JSONObject().put("id", "77").put("cardNumber", "411111******1111").put("cardType", 1)
                .put("tokenType", 2).put("defaultStatus", 1));
        Activity dashboard = AppStart.settle(AppStart.start(new Intent(app, DashboardActivity.class)));
        PayMasterApplication.getInstance().getJobManager().addJobInBackground(new CardListJob());
        AppStart.settle(dashboard);
        shown = payWithPassword(AppStart.settle(AppStart.start(bill(app, "1500"))), "1234");
        assertEquals(PaymentResultActivity.class, shown.getClass());
        assertEquals(2, user.transactions.get(0).getInt("paymentMethod"));
        assertFalse(user.rewards.has("surprisePoints"));
        user.rewards.remove("cashbackPercentage");
        AppStart.assertShows(shown, "+1500");
        shown.findViewById(R.id.continueBtn).performClick();
        dashboard = AppStart.settle(shown);
        assertEquals(DashboardActivity.class, dashboard.getClass());
        DialogFragment surprise = (DialogFragment) ((FragmentActivity) dashboard).getSupportFragmentManager().findFragmentByTag("fragment_surprise_cashback");
        assertEquals("+250", ((TextView) surprise.getView().findViewById(R.id.tvPointsAmount)).getText().toString());
    }

    @Test
    public void aBillPaidByCardCarriesTheFeeOfTheServedTier() throws Exception {
        backend.utilFees.clear();
        backend.utilFees.add(new JSONObject().put("id", 1).put("minAmountInPoints", 0).put("maxAmountInPoints", 1000000)
                .put("convenienceFeeInPoints", 2500).put("recordStatus", 1));
        user.cards.add(new JSONObject().put("id", "77").put("cardNumber", "411111******1111").put("cardType", 1)
                .put("tokenType", 2).put("defaultStatus", 1));
        Activity dashboard = AppStart.settle(AppStart.start(new Intent(app, DashboardActivity.class)));
        PayMasterApplication.getInstance().getJobManager().addJobInBackground(new CardListJob());
        PayMasterApplication.getInstance().getJobManager().addJobInBackground(new UtilFeesJob());
        AppStart.settle(dashboard);
        Activity checkout = AppStart.settle(AppStart.start(bill(app, "1500")));
        assertEquals(app.getString(R.string.lkr) + " 25.00", ((TextView) checkout.findViewById(R.id.tvServiceFee)).getText().toString());

        Activity shown = payWithPassword(checkout, "1234");

        assertEquals(PaymentResultActivity.class, shown.getClass());
        JSONObject paid = user.transactions.get(0);
        assertEquals(150000, paid.getDouble("reloadOrUtilityPaymentAmountInPoints"), 0.001);
        assertEquals(2500, paid.getDouble("convenienceFeeAmountInPoints"), 0.001);

        backend.historyCategories.add(new JSONObject().put("id", 2).put("nameEn", "Electricity bills")
                .put("transactionType", AppConstants.TRANSACTION_TYPE_ELECTRICITY));
        Activity history = AppStart.settle(AppStart.start(new Intent(app, NewHistoryActivity.class)
                .putExtra("TYPE", AppConstants.TRANSACTION_TYPE_ELECTRICITY)));
        backend.historyCategories.clear();
        View row = AppStart.row(history, R.id.earningsRv);
        assertEquals("", ((TextView) row.findViewById(R.id.tvRecordStatus)).getText().toString());
        assertEquals(app.getString(R.string.label_card), ((TextView) row.findViewById(R.id.tvPaymentOption)).getText().toString());
        row.findViewById(R.id.llClickableArea).performClick();
        Activity receipt = AppStart.settle(AppStart.start(shadowOf(history).getNextStartedActivity()));
        AppStart.assertShows(receipt, app.getString(R.string.lkr) + " 1,525.00");
        AppStart.assertShows(receipt, app.getString(R.string.label_card));
    }

    @Test
    public void aBillPaidWithInAppCreditDrawsOnTheCredit() throws Exception {
        user.inAppCredits = 300000;
        fetchBalances();
        Activity checkout = AppStart.settle(AppStart.start(bill(app, "1500")));

        Activity shown = payWithPassword(checkout, "1234");

        assertEquals(PaymentResultActivity.class, shown.getClass());
        assertEquals(150000, user.inAppCredits, 0.001);
    }

    @Test
    public void aBillPaidFromTheLinkedBankAccountIsRecordedAgainstIt() throws Exception {
        user.bankAccounts.add(new JSONObject().put("id", 55).put("state", "ACTIVE").put("accountNumber", "001234567890").put("bankName", "Test Bank")
                .put("bankCode", "7010").put("defaultStatus", 1).put("recordStatus", 1));
        Activity dashboard = AppStart.settle(AppStart.start(new Intent(app, DashboardActivity.class)));
        PayMasterApplication.getInstance().getJobManager().addJobInBackground(new BankAccountsJob());
        AppStart.settle(dashboard);
        Activity checkout = AppStart.settle(AppStart.start(bill(app, "1500")));

        Activity shown = payWithPassword(checkout, "1234");

        assertEquals(PaymentResultActivity.class, shown.getClass());
        assertEquals(3, user.transactions.get(0).getInt("paymentMethod"));
    }

    @Test
    public void aWrongPasswordIsRefusedWithTheCodesMessage() throws Exception {
        user.paymasterPoints = 200000;
        fetchBalances();
        Activity checkout = AppStart.settle(AppStart.start(bill(app, "1500")));

        Activity shown = payWithPassword(checkout, "9999");

        assertEquals(checkout, shown);
        assertTrue(user.transactions.isEmpty());
        assertEquals(200000, user.paymasterPoints, 0.001);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.check_account_password_and_try_again), message.getText().toString());
    }

    @Test
    public void aTopUpPaidFromTheLinkedBankAccountOffersAnotherTopUp() throws Exception {
        user.bankAccounts.add(new JSONObject().put("id", 55).put("state", "ACTIVE").put("accountNumber", "001234567890").put("bankName", "Test Bank")
                .put("bankCode", "7010").put("defaultStatus", 1).put("recordStatus", 1));
        Activity dashboard = AppStart.settle(AppStart.start(new Intent(app, DashboardActivity.class)));
        PayMasterApplication.getInstance().getJobManager().addJobInBackground(new BankAccountsJob());
        AppStart.settle(dashboard);
        Activity checkout = AppStart.settle(AppStart.start(new Intent(app, TopUpAndBillPaymentActivity.class).putExtra("PRODUCT_TYPE", "1")
                .putExtra("PAYMENT_TYPE", "1").putExtra("PRODUCT_ID", 32).putExtra("AMOUNT", "500").putExtra("ACCOUNT_NUMBER", "0779876543")));

        Activity shown = payWithPassword(checkout, "1234");

        assertEquals(PaymentResultActivity.class, shown.getClass());
        shown.findViewById(R.id.btnManagePaymentMethods).performClick();
        assertEquals(NewTopUpActivity.class.getName(), shadowOf(shown).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aQrPaymentWithCardRefundedMoneyTellsTheUserItWasNotSent() throws Exception {
        user.refundedMoney = 100000;
        fetchBalances();
        Activity checkout = AppStart.settle(AppStart.start(new Intent(app, TopUpAndBillPaymentActivity.class).putExtra("PRODUCT_TYPE", "140")
                .putExtra("PAYMENT_TYPE", "140").putExtra("PRODUCT_ID", 37).putExtra("AMOUNT", "250").putExtra("ACCOUNT_NUMBER", "Tea House")
                .putExtra("QR_MERCHANT_ID", "MERCHANT0042").putExtra("QR_CODE", "0012MERCHANT0042").putExtra("QR_FULL_CODE", "000201").putExtra("QR_REFERENCE", "INV-7731")));
        assertEquals(app.getString(R.string.card_refunded_money), ((TextView) checkout.findViewById(R.id.tvPaymentMethod)).getText().toString());

        Activity shown = payWithPassword(checkout, "1234");

        assertEquals(checkout, shown);
        assertTrue(user.transactions.isEmpty());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(AppStart.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(app.getString(R.string.default_error_message)));
    }

    @Test
    public void anInstalmentPaidByTheSavedDebitCardIsSentAfterTheCardCheck() throws Exception {
        JSONObject due = new JSONObject().put("id", 41).put("month", 1).put("recordStatus", LoanEndpoints.DUE).put("monthlyInstallment", 2200);
        backend.loans.applications.add(new JSONObject().put("id", 7300 + user.id).put("userId", user.id).put("loanStatus", LoanEndpoints.ONGOING)
                .put("installments", new JSONArray().put(due)));
        user.cards.add(new JSONObject().put("id", "77").put("cardNumber", "411111******1111").put("cardType", 1)
                .put("tokenType", 2).put("defaultStatus", 1));
        Activity dashboard = AppStart.settle(AppStart.start(new Intent(app, DashboardActivity.class)));
        PayMasterApplication.getInstance().getJobManager().addJobInBackground(new CardListJob());
        AppStart.settle(dashboard);
        Activity checkout = AppStart.settle(AppStart.start(new Intent(app, TopUpAndBillPaymentActivity.class).putExtra("PRODUCT_TYPE", "118")
                .putExtra("PAYMENT_TYPE", "118").putExtra("AMOUNT", "2200.00").putExtra("ACCOUNT_NUMBER", "IAC" + (7300 + user.id))
                .putExtra("IN_APP_INSTALMENT", new Installment().fromJson(due))));

        Activity shown = payWithPassword(checkout, "1234");

        assertEquals(LoanInstallmentPaymentResultActivity.class, shown.getClass());
        assertEquals(LoanEndpoints.PAID, due.getInt("recordStatus"));
        assertEquals("77", user.transactions.get(0).getString("mobileOrAccountNumber"));
    }
}
