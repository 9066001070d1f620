package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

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
import org.robolectric.shadows.ShadowActivity;

import app.config.AppConstants;
import app.jobs.BankAccountsJob;
import backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A credit card bill settled from a linked bank account, from the transfer options' bank to card form. */
@RunWith(RobolectricTestRunner.class)
public class BankToCardActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStub.User user;
    private Activity form;

    @Before
    public void signIn() throws Exception {
        BackendStub backend = AppStart.backend();
        user = backend.signIn(app, "0773170034");
        user.transactions.clear();
        backend.settings.put(AppConstants.mt_user_max_amount, "50000");
        backend.transferFees.clear();
        backend.transferFees.add(new JSONObject().put("id", 1).put("minAmountInPoints", 0).put("maxAmountInPoints", 5000000)
                .put("convenienceFeeInPoints", 3000).put("recordStatus", 1));
        backend.transferBanks.clear();
        backend.transferBanks.add(new JSONObject().put("id", 7).put("bankName", "Commercial Bank").put("bankCode", "7056")
                .put("ceftCode", "7056").put("recordStatus", 1));
        user.bankAccounts.clear();
        user.bankAccounts.add(new JSONObject().put("id", 3401).put("state", "ACTIVE").put("accountNumber", "001234563401").put("bankName", "Test Bank")
                .put("bankCode", "7010").put("defaultStatus", 1).put("recordStatus", 2).put("justPayType", 2).put("nicVerifcationStatus", 2));
        AppStart.usePassword(user, "1234");
        app.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE).edit()
                .putString(AppConstants.mt_user_max_amount, "50000").commit();
        Activity dashboard = AppStart.settle(AppStart.start(new Intent(app, DashboardActivity.class)));
        PayMasterApplication.getInstance().getJobManager().addJobInBackground(new BankAccountsJob());
        AppStart.settle(dashboard);
        Activity options = AppStart.settle(AppStart.start(new Intent(app, FundTransferOptionsActivity.class)));
        options.findViewById(R.id.rlBankToCard).performClick();
        form = AppStart.settle(AppStart.start(shadowOf(options).getNextStartedActivityForResult().intent));
    }

    private void type(int field, String text) {
        AppStart.type(form, field, text);
    }

    /** Picks the bank by name in the bank picker the form opens, and hands the pick back. */
    private void pickBank(String name) {
        NewFundTransferActivityTest.pickBank(form, name);
    }

    @Test
    public void aCardBillIsSettledFromTheLinkedAccountAfterThePassword() throws Exception {
        pickBank("Commercial Bank");
        type(R.id.tilEtAmount, "2500");
        type(R.id.tilEtNote, "Card bill");
        type(R.id.tilEtName, "Nimal Perera");
        type(R.id.tilEtCardNumber, "4111111111111111");
        assertTrue(form.findViewById(R.id.btnNext).isEnabled());
        assertFalse(AppStart.visibleTexts(form).contains(app.getString(R.string.remove)));

        form.findViewById(R.id.btnNext).performClick();
        ShadowActivity.IntentForResult toPay = shadowOf(form).getNextStartedActivityForResult();
        FragmentActivity pay = (FragmentActivity) AppStart.settle(AppStart.start(toPay.intent));
        pay.findViewById(R.id.btnNext).performClick();
        AppStart.settle(pay);
        DialogFragment password = (DialogFragment) pay.getSupportFragmentManager().findFragmentByTag("enter_acount_password_dialog_fragment");
        AppStart.enterCode(password.getDialog(), "1234");
        password.getDialog().findViewById(R.id.proceedBtn).performClick();
        Activity shown = AppStart.settle(pay);

        assertEquals(PaymentResultActivity.class, shown.getClass());
        JSONObject paid = user.transactions.get(0);
        assertEquals(152, paid.getInt("transactionType"));
        assertEquals("4111111111111111", paid.getString("mobileOrAccountNumber"));
        assertEquals(250000, paid.getDouble("reloadOrUtilityPaymentAmountInPoints"), 0.001);
        assertEquals(3000, paid.getDouble("convenienceFeeAmountInPoints"), 0.001);
    }

    @Test
    public void aWrongCardNumberIsRefusedWithTheCodesMessage() throws Exception {
        pickBank("Commercial Bank");
        type(R.id.tilEtName, "Nimal Perera");
        type(R.id.tilEtCardNumber, "4111111111111112");

        assertTrue(AppStart.visibleTexts(form).contains(app.getString(R.string.invalid_creadit_card_number)));
        assertFalse(form.findViewById(R.id.btnNext).isEnabled());
    }

    @Test
    public void aFavouriteWithoutAnAccountNumberIsListedUnderItsNameAndRemoved() throws Exception {
        user.favourites.clear();
        user.favourites.add(new JSONObject().put("id", 3501).put("type", 5).put("accountName", "Kamal Silva"));
        form = AppStart.settle(AppStart.start(new Intent(form.getIntent())));
        AppStart.assertShows(form, "Kamal Silva");

        AppStart.row(form, R.id.favRv).findViewById(R.id.llBackground).performLongClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        form.findViewById(R.id.btnAccountAlertConfirm).performClick();
        AppStart.settle(form);
        assertTrue(user.favourites.toString(), user.favourites.isEmpty());
    }

    @Test
    public void theBankPickerOpensWithTheBankPickedBefore() throws Exception {
        pickBank("Commercial Bank");
        form.findViewById(R.id.rlBackAccount).performClick();
        Activity picker = AppStart.settle(AppStart.start(shadowOf(form).getNextStartedActivityForResult().intent));

        assertTrue(picker.findViewById(R.id.btnOk).isEnabled());
    }
}
