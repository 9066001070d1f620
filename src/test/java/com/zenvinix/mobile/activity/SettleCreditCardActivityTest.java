package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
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
import backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A credit card bill settled from the dashboard's settle screen: the bank typed from the served list, paid from the linked account. */
@RunWith(RobolectricTestRunner.class)
public class SettleCreditCardActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStub.User user;

    @Before
    public void signIn() throws Exception {
        BackendStub backend = AppStart.backend();
        user = backend.signIn(app, "0773170055");
        user.transactions.clear();
        backend.settings.put(AppConstants.mt_user_max_amount, "50000");
        backend.transferFees.clear();
        backend.transferFees.add(new JSONObject().put("id", 1).put("minAmountInPoints", 0).put("maxAmountInPoints", 5000000)
                .put("convenienceFeeInPoints", 3000).put("recordStatus", 1));
        backend.transferBanks.clear();
        backend.transferBanks.add(new JSONObject().put("id", 7).put("bankName", "Commercial Bank").put("bankCode", "7056")
                .put("ceftCode", "7056").put("recordStatus", 1));
        user.bankAccounts.clear();
        user.bankAccounts.add(new JSONObject().put("id", 5501).put("state", "ACTIVE").put("accountNumber", "001234565501").put("bankName", "Test Bank")
                .put("bankCode", "7010").put("defaultStatus", 1).put("recordStatus", 2).put("justPayType", 2));
        AppStart.usePassword(user, "1234");
        Activity dashboard = AppStart.settle(AppStart.start(new Intent(app, DashboardActivity.class)));
        PayMasterApplication.getInstance().getJobManager().addJobInBackground(new BankAccountsJob());
        AppStart.settle(dashboard);
    }

    /** The backend stand-in outlives the test: the linked account added here goes with it. */
    @After
    public void unlinkAccount() {
        user.bankAccounts.clear();
    }

    @Test
    public void aBankFromTheServedListIsAcceptedAndTheBillIsSettledFromTheLinkedAccount() throws Exception {
        FragmentActivity form = (FragmentActivity) AppStart.settle(AppStart.start(new Intent(app, SettleCreditCardActivity.class)));
        AppStart.type(form, R.id.tilEtAmount, "2500");
        AppStart.type(form, R.id.tilEtBank, "commercial bank");
        AppStart.type(form, R.id.tilEtNote, "Card bill");
        AppStart.type(form, R.id.tilEtCardNumber, "4111111111111111");
        AppStart.type(form, R.id.tilEtName, "Nimal Perera");
        assertFalse(AppStart.visibleTexts(form).contains(app.getString(R.string.invalid_bank_name)));
        assertTrue(AppStart.visibleTexts(form).contains("Commercial Bank"));
        assertFalse(AppStart.visibleTexts(form).contains(app.getString(R.string.remove)));
        assertFalse(AppStart.visibleTexts(form).contains(app.getString(R.string.control_search)));
        assertFalse(AppStart.visibleTexts(form).contains(app.getString(R.string.control_bank_account)));
        assertTrue(form.findViewById(R.id.btnNext).isEnabled());
        assertEquals("LKR 30.00", ((TextView) form.findViewById(R.id.etFee)).getText().toString()); // the served transfer tier

        form.findViewById(R.id.btnNext).performClick();
        AppStart.settle(form);
        DialogFragment methods = (DialogFragment) form.getSupportFragmentManager().findFragmentByTag("show_payment_methods_fragment");
        View account = AppStart.find(methods.getDialog().findViewById(R.id.rvAccounts), "....5501");
        ((View) account.getParent()).findViewById(R.id.main_ll).performClick();
        assertEquals("Pay LKR 2530.00", ((TextView) methods.getDialog().findViewById(R.id.payBtn)).getText().toString());
        ((CheckBox) methods.getDialog().findViewById(R.id.feeCheckBox)).setChecked(true);
        methods.getDialog().findViewById(R.id.payBtn).performClick();
        AppStart.settle(form);
        DialogFragment password = (DialogFragment) form.getSupportFragmentManager().findFragmentByTag("enter_acount_password_dialog_fragment");
        AppStart.enterCode(password.getDialog(), "1234");
        password.getDialog().findViewById(R.id.proceedBtn).performClick();
        Activity shown = AppStart.settle(form);

        assertEquals(PaymentResultActivity.class, shown.getClass());
        JSONObject paid = user.transactions.get(0);
        assertEquals(152, paid.getInt("transactionType"));
        assertEquals("4111111111111111", paid.getString("mobileOrAccountNumber"));
        assertEquals(250000, paid.getDouble("reloadOrUtilityPaymentAmountInPoints"), 0.001);
        assertEquals(3000, paid.getDouble("convenienceFeeAmountInPoints"), 0.001);
    }
}
