package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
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
import org.robolectric.shadows.ShadowActivity;

import app.config.AppConstants;
import app.jobs.BankAccountsJob;
import backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.zenvinix.mobile.AppStart.type;
import static com.zenvinix.mobile.AppStart.find;

/** A transfer to a local bank account, from the form through the code check to the success screen. */
@RunWith(RobolectricTestRunner.class)
public class NewFundTransferActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStub backend;
    private BackendStub.User user;

    @Before
    public void signIn() throws Exception {
        backend = AppStart.backend();
        user = backend.signIn(app, "0771234567");
        user.transactions.clear();
        user.bankAccounts.clear();
        user.favourites.removeIf(f -> "8001234567".equals(f.optString("accountNumber")));
        backend.settings.put(AppConstants.mt_user_max_amount, "50000");
        backend.transferFees.clear();
        backend.transferFees.add(new JSONObject().put("id", 1).put("minAmountInPoints", 0).put("maxAmountInPoints", 5000000)
                .put("convenienceFeeInPoints", 3000).put("recordStatus", 1));
        backend.transferBanks.clear();
        backend.transferBanks.add(new JSONObject().put("id", 7).put("bankName", "Commercial Bank").put("bankCode", "7056")
                .put("ceftCode", "7056").put("recordStatus", 1));
        user.bankAccounts.add(new JSONObject().put("id", 55).put("state", "ACTIVE").put("accountNumber", "001234567890").put("bankName", "Test Bank")
                .put("bankCode", "7010").put("defaultStatus", 1).put("recordStatus", 2));
        AppStart.usePassword(user, "1234");
        app.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE).edit()
                .putString(AppConstants.mt_user_max_amount, "50000").commit();
        Activity dashboard = AppStart.settle(AppStart.start(new Intent(app, DashboardActivity.class)));
        PayMasterApplication.getInstance().getJobManager().addJobInBackground(new BankAccountsJob());
        AppStart.settle(dashboard);
    }

    /** The backend stand-in outlives the test: the linked account added here goes with it. */
    @After
    public void unlinkAccount() {
        user.bankAccounts.clear();
    }

    /** Picks the bank by name in the bank picker the form opens, and hands the pick back. */
    static void pickBank(Activity form, String name) {
        form.findViewById(R.id.rlBackAccount).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(form).getNextStartedActivityForResult();
        Activity picker = AppStart.settle(AppStart.start(opened.intent));
        View row = find(picker.findViewById(R.id.rvCountries), name);
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        picker.findViewById(R.id.btnOk).performClick();
        shadowOf(form).receiveResult(opened.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        AppStart.settle(form);
    }

    @Test
    public void aTransferToABankAccountIsPaidFromTheLinkedAccountAfterTheCode() throws Exception {
        Activity form = AppStart.settle(AppStart.start(new Intent(app, NewFundTransferActivity.class)));
        pickBank(form, "Commercial Bank");
        type(form, R.id.tilEtName, "Nimal Perera");
        type(form, R.id.tilEtAccountNumber, "8001234567");
        type(form, R.id.tilEtMobileNumber, "0719876543");
        type(form, R.id.tilEtNote, "Rent");
        type(form, R.id.tilEtAmount, "1500");
        assertEquals(app.getString(R.string.lkr) + " 30.00", ((TextView) form.findViewById(R.id.etFee)).getText().toString());

        form.findViewById(R.id.btnNext).performClick();
        ShadowActivity.IntentForResult toPay = shadowOf(form).getNextStartedActivityForResult();
        FragmentActivity pay = (FragmentActivity) AppStart.settle(AppStart.start(toPay.intent));
        assertEquals(app.getString(R.string.lkr) + " " + "1,530.00", ((TextView) pay.findViewById(R.id.tvTotal)).getText().toString());
        pay.findViewById(R.id.btnNext).performClick();
        AppStart.settle(pay);
        DialogFragment password = (DialogFragment) pay.getSupportFragmentManager().findFragmentByTag("enter_acount_password_dialog_fragment");
        AppStart.enterCode(password.getDialog(), "1234");
        password.getDialog().findViewById(R.id.proceedBtn).performClick();
        ShadowActivity.IntentForResult toCode = shadowOf(pay).getNextStartedActivityForResult();
        Activity code = AppStart.settle(AppStart.start(toCode.intent));
        AppStart.enterCode(code, user.otp);
        assertEquals(app.getString(R.string.submit), ((TextView) code.findViewById(R.id.btnInvite)).getText().toString());
        code.findViewById(R.id.btnInvite).performClick();
        AppStart.settle(code);
        assertTrue(code.isFinishing());
        shadowOf(pay).receiveResult(toCode.intent, shadowOf(code).getResultCode(), shadowOf(code).getResultIntent());
        Activity shown = AppStart.settle(pay);

        assertEquals(PaymentSuccessResultActivity.class, shown.getClass());
        JSONObject paid = user.transactions.get(0);
        assertEquals(120, paid.getInt("transactionType"));
        assertEquals(3, paid.getInt("paymentMethod"));
        assertEquals("8001234567", paid.getString("mobileOrAccountNumber"));
        assertEquals(150000, paid.getDouble("reloadOrUtilityPaymentAmountInPoints"), 0.001);
        assertEquals(3000, paid.getDouble("convenienceFeeAmountInPoints"), 0.001);

        assertEquals(View.VISIBLE, shown.findViewById(R.id.llSaveFavourites).getVisibility());
        ((TextInputLayout) shown.findViewById(R.id.tilEtName)).getEditText().setText("Nimal rent");
        shown.findViewById(R.id.btnSaveAsFavourite).performClick();
        AppStart.settle(shown);
        JSONObject saved = user.favourites.get(0);
        assertEquals("Nimal rent", saved.getString("alias"));
        assertEquals("8001234567", saved.getString("accountNumber"));
        assertEquals("Commercial Bank", saved.getJSONObject("fundTransferBank").getString("bankName"));
    }

    @Test
    public void aSearchOnTheTransfersListReloadsItFromTheFirstPage() throws Exception {
        // 13 transfers: a page of 10, then the last page of 3
        backend.on("GET", AppConstants.GET_MONEY_TRANSFER_HISTORY, r -> {
            int page = Integer.parseInt(r.query("pageNo"));
            JSONArray data = new JSONArray();
            for (int i = page * 10; i < Math.min(page * 10 + 10, 13); i++) {
                data.put(new JSONObject().put("name", "Payee " + i).put("toAccountNumber", "80012345" + i).put("amount", 100)
                        .put("date", "1700000000000").put("recordStatus", 2).put("toType", 4));
            }
            return BackendStub.Res.enc(new JSONObject().put("status", AppConstants.SUCCESS).put("data", data));
        });
        try {
            Activity transfers = AppStart.settle(AppStart.start(new Intent(app, FundTransfersActivity.class)));
            RecyclerView list = transfers.findViewById(R.id.rvFundTransfers);
            list.scrollBy(0, 100000);
            AppStart.settle(transfers);
            assertEquals(13, list.getAdapter().getItemCount());

            ((EditText) transfers.findViewById(R.id.etSearch)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            AppStart.settle(transfers);
            list.scrollBy(0, -100000); // back to the top, then to the end again
            list.scrollBy(0, 100000);
            AppStart.settle(transfers);
            assertEquals(13, list.getAdapter().getItemCount());
        } finally { // the stand-in serves no transfer history of its own
            backend.on("GET", AppConstants.GET_MONEY_TRANSFER_HISTORY, r -> BackendStub.Res.json(404, new JSONObject().put("status", AppConstants.ERROR)));
        }
    }

    @Test
    public void aShortNameIsRefusedWithTheCodesMessage() throws Exception {
        Activity form = AppStart.settle(AppStart.start(new Intent(app, NewFundTransferActivity.class)));
        pickBank(form, "Commercial Bank");
        type(form, R.id.tilEtName, "Ann");

        LinearLayout error = form.findViewById(R.id.llError1);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertTrue(AppStart.visibleTexts(error).contains(app.getString(R.string.invalid_name)));
        assertFalse(form.findViewById(R.id.btnNext).isEnabled());
    }
}
