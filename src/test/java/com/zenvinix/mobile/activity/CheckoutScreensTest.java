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

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.AppConstants;
import app.jobs.BankAccountsJob;
import app.jobs.FundTransferFeesJob;
import app.jobs.SettingsFetchJob;
import backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The checkout's side screens: each method's fee and the money transfer terms, with the texts the settings give. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStub backend;
    private BackendStub.User user;

    @Before
    public void signIn() throws Exception {
        backend = AppStart.backend();
        user = backend.signIn(app, "0771010101");
        user.bankAccounts.clear();
        backend.settings.put("fees_menu_description_en", "Fees differ by payment method.");
        backend.settings.put("money_transfer_common_terms_en", "Transfers are final once sent.");
        Activity dashboard = AppStart.settle(AppStart.start(new Intent(app, DashboardActivity.class)));
        PayMasterApplication.getInstance().getJobManager().addJobInBackground(new SettingsFetchJob("0771010101", "push-1", "429"));
        AppStart.settle(dashboard);
    }

    @After
    public void unlinkAccount() {
        user.bankAccounts.clear();
    }

    @Test
    public void theMethodSheetsFeeLinkListsTheFeeOfEachMethod() throws Exception {
        backend.transferFees.clear();
        backend.transferFees.add(new JSONObject().put("id", 1).put("minAmountInPoints", 0).put("maxAmountInPoints", 5000000)
                .put("convenienceFeeInPoints", 3000).put("recordStatus", 1));
        user.bankAccounts.add(new JSONObject().put("id", 56).put("state", "ACTIVE").put("accountNumber", "009876543210").put("bankName", "Test Bank")
                .put("bankCode", "7010").put("defaultStatus", 1).put("recordStatus", 2));
        BackendStub.User receiver = backend.addUser("0719876501");
        receiver.extra.put("receiveMoneyAccount", new JSONObject().put("accountNumber", "556677889900")
                .put("fundTransferBank", new JSONObject().put("id", 7).put("bankName", "Commercial Bank").put("bankCode", "7056")));
        Activity dashboard = AppStart.settle(AppStart.start(new Intent(app, DashboardActivity.class)));
        PayMasterApplication.getInstance().getJobManager().addJobInBackground(new BankAccountsJob());
        PayMasterApplication.getInstance().getJobManager().addJobInBackground(new FundTransferFeesJob());
        AppStart.settle(dashboard);
        Activity main = AppStart.settle(AppStart.start(new Intent(app, SendMoneyMainActivity.class)));
        main.findViewById(R.id.btnNewFundTransfer).performClick();
        FragmentActivity form = (FragmentActivity) AppStart.settle(AppStart.start(shadowOf(main).getNextStartedActivityForResult().intent));
        SendMoneyActivityTest.enter(form, R.id.llAccountNumber, "0719876501");
        SendMoneyActivityTest.enter(form, R.id.llAmount, "2000");
        form.findViewById(R.id.btnNext).performClick();
        AppStart.settle(form);
        DialogFragment methods = (DialogFragment) form.getSupportFragmentManager().findFragmentByTag("show_payment_methods_fragment");
        View account = AppStart.find(methods.getDialog().findViewById(R.id.rvAccounts), "....3210");
        ((View) account.getParent()).findViewById(R.id.main_ll).performClick();

        View feeLink = methods.getDialog().findViewById(R.id.tvServiceFeeForEachPaymentMethod);
        assertEquals(View.VISIBLE, feeLink.getVisibility());
        feeLink.performClick();
        Activity fees = AppStart.settle(form);

        assertEquals(ServiceFeeMenuActivity.class, fees.getClass());
        String lkr = app.getString(R.string.lkr);
        assertEquals(lkr + " 0.00", ((TextView) fees.findViewById(R.id.tvPointsFee)).getText().toString());
        assertEquals(lkr + " 30.00", ((TextView) fees.findViewById(R.id.tvBankFee)).getText().toString());
        assertEquals(lkr + " 30.00", ((TextView) fees.findViewById(R.id.tvCardFee)).getText().toString());
        assertEquals("Fees differ by payment method.", ((TextView) fees.findViewById(R.id.tvDate)).getText().toString());
    }

    @Test
    public void theTransferConfirmationsTermsLinkShowsTheTermsOfTheChosenLanguage() {
        Activity confirm = AppStart.settle(AppStart.start(new Intent(app, EWARequestConfirmationActivity.class)
                .putExtra("AMOUNT", "5000").putExtra("ACCOUNT_NUMBER", "001234567890")));

        confirm.findViewById(R.id.tvCheckboxText).performClick();
        Activity terms = AppStart.settle(confirm);

        assertEquals(MoneyTransferCommonTermsActivity.class, terms.getClass());
        assertEquals("Transfers are final once sent.", ((TextView) terms.findViewById(R.id.tvTermsAndConditions)).getText().toString());
    }

    /** The verify screen as the host starts it, for a bill of 1500 to be paid with the saved card. */
    private Activity verify() throws Exception {
        user.cards.clear();
        user.transactions.clear();
        user.cards.add(new JSONObject().put("id", "91").put("cardNumber", "411111******1111").put("cardType", 1)
                .put("tokenType", 2).put("defaultStatus", 1));
        return AppStart.settle(AppStart.start(new Intent(app, VerifyTransactionActivity.class).putExtra(AppConstants.AMOUNT, "1500")
                .putExtra(AppConstants.SELECTED_CARD_ID, "91").putExtra(AppConstants.PRODUCT_ID, "5")
                .putExtra(AppConstants.PAYMENT_TYPE, "" + AppConstants.TRANSACTION_TYPE_ELECTRICITY)
                .putExtra(AppConstants.ACCOUNT_OR_MOBILE_NUMBER, "4455667788").putExtra(AppConstants.PROMO_CODE, "")));
    }

    @Test
    public void theVerifiedAmountIsPaidWithTheSavedCard() throws Exception {
        Activity verify = verify();
        ((TextView) verify.findViewById(R.id.amountEt)).setText("1250");

        verify.findViewById(R.id.proceedBtn).performClick();
        Activity shown = AppStart.settle(verify);

        assertEquals(PaymentResultActivity.class, shown.getClass());
        assertTrue(AppStart.visibleTexts(shown).contains(String.format(java.util.Locale.ENGLISH,
                app.getString(R.string.bill_successful_message), app.getString(R.string.lkr) + " 1250", "4455667788")));
        JSONObject paid = user.transactions.get(0);
        assertEquals(AppConstants.TRANSACTION_TYPE_ELECTRICITY, paid.getInt("transactionType"));
        assertEquals(2, paid.getInt("paymentMethod"));
        assertEquals("4455667788", paid.getString("mobileOrAccountNumber"));
        assertEquals(125000, paid.getDouble("reloadOrUtilityPaymentAmountInPoints"), 0.001);
    }

    @Test
    public void anEmptyVerifiedAmountIsRefusedWithTheCodesMessage() throws Exception {
        Activity verify = verify();
        backend.calls.clear();

        verify.findViewById(R.id.proceedBtn).performClick();
        AppStart.settle(verify);

        assertEquals("Please enter the acutalAmount", String.valueOf(((TextView) verify.findViewById(R.id.amountEt)).getError()));
        assertTrue(backend.calls.isEmpty());
        assertTrue(user.transactions.isEmpty());
    }
}
