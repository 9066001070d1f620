package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.AppConstants;
import app.jobs.BankAccountsJob;
import backend.BackendStub;

import static org.junit.Assert.assertEquals;

/** The top-up screen's fee (the tier the backend sent that holds the typed amount) and its payment. */
@RunWith(RobolectricTestRunner.class)
public class PBTopupActivityTest {

    static JSONObject tier(int min, int max, int fee) throws Exception {
        return new JSONObject().put("id", min).put("minAmountInPoints", min).put("maxAmountInPoints", max)
                .put("convenienceFeeInPoints", fee).put("recordStatus", 1);
    }

    /** Types the amount and leaves the field, as the screen recomputes the fee on focus change. */
    static String feeFor(PBTopupActivity topUp, String amount) {
        EditText field = ((TextInputLayout) topUp.findViewById(R.id.tilEtAmount)).getEditText();
        field.setText(amount);
        field.getOnFocusChangeListener().onFocusChange(field, false);
        return ((TextView) topUp.findViewById(R.id.etFee)).getText().toString();
    }

    @Test
    public void theFeeIsTheBackendsTierForTheAmount() throws Exception {
        BackendStub backend = AppStart.backend();
        backend.signIn(RuntimeEnvironment.getApplication(), "0771234567");
        backend.pbTopupFees.clear();
        backend.pbTopupFees.add(tier(0, 100000, 2500));
        backend.pbTopupFees.add(tier(100001, 10000000, 5000));
        PBTopupActivity topUp = (PBTopupActivity) AppStart.settle(AppStart.start(
                new Intent(RuntimeEnvironment.getApplication(), PBTopupActivity.class)));

        assertEquals(topUp.getString(R.string.lkr) + " 25.00", feeFor(topUp, "1000"));
        assertEquals(topUp.getString(R.string.lkr) + " 50.00", feeFor(topUp, "1500"));
    }

    @Test
    public void aTopUpIsPaidFromTheBankAccountWithItsFee() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        BackendStub backend = AppStart.backend();
        BackendStub.User user = backend.signIn(app, "0771234599");
        user.bankAccounts.add(new JSONObject().put("id", 77).put("state", "ACTIVE").put("accountNumber", "1002003004").put("bankName", "City Bank")
                .put("defaultStatus", 1).put("recordStatus", 1));
        AppStart.usePassword(user, "4321");
        app.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE).edit()
                .remove(AppConstants.USER_BANK_ACCOUNTS).commit();
        backend.pbTopupFees.clear();
        backend.pbTopupFees.add(tier(0, 10000000, 2500));
        // the linked accounts, as the app's accounts job stores them
        com.zenvinix.mobile.PayMasterApplication.getInstance().getJobManager().addJobInBackground(new BankAccountsJob());
        for (int i = 0; i < 200 && !app.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE)
                .contains(AppConstants.USER_BANK_ACCOUNTS); i++) {
            Thread.sleep(50);
        }
        PBTopupActivity topUp = (PBTopupActivity) AppStart.settle(AppStart.start(
                new Intent(app, PBTopupActivity.class)));
        // the linked account's list offers to add another, on its first row only
        assertEquals(1, java.util.Collections.frequency(AppStart.visibleTexts(topUp), topUp.getString(R.string.control_add_new_account)));
        feeFor(topUp, "2000");
        ((CheckBox) topUp.findViewById(R.id.checkbox1)).setChecked(true);
        topUp.findViewById(R.id.btnNext).performClick();
        AppStart.settle(topUp);

        Activity shown = VoucherReloadActivityTest.enterPassword(topUp, "4321");

        assertEquals(PaymentResultActivity.class, shown.getClass());
        JSONObject paid = user.transactions.get(0);
        assertEquals("0771234599", paid.getString("mobileOrAccountNumber"));
        assertEquals(200000, paid.getDouble("reloadOrUtilityPaymentAmountInPoints"), 0.001);
        assertEquals(2500, paid.getDouble("convenienceFeeAmountInPoints"), 0.001);
    }
}
