package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowActivity;

import app.config.AppConstants;
import app.jobs.BankAccountsJob;
import backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Money sent to another user's receiving account, from the send money screens to the success screen. */
@RunWith(RobolectricTestRunner.class)
public class SendMoneyActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStub backend;
    private BackendStub.User user, receiver;

    @Before
    public void signIn() throws Exception {
        backend = AppStart.backend();
        user = backend.signIn(app, "0771234567");
        user.transactions.clear();
        user.bankAccounts.clear();
        backend.settings.put(AppConstants.mt_user_max_amount, "50000");
        backend.transferFees.clear();
        backend.transferFees.add(new JSONObject().put("id", 1).put("minAmountInPoints", 0).put("maxAmountInPoints", 5000000)
                .put("convenienceFeeInPoints", 3000).put("recordStatus", 1));
        user.bankAccounts.add(new JSONObject().put("id", 55).put("state", "ACTIVE").put("accountNumber", "001234567890").put("bankName", "Test Bank")
                .put("bankCode", "7010").put("defaultStatus", 1).put("recordStatus", 2));
        receiver = backend.addUser("0719876543");
        receiver.name = "Kamal Silva";
        receiver.extra.put("receiveMoneyAccount", new JSONObject().put("accountNumber", "112233445566")
                .put("fundTransferBank", new JSONObject().put("id", 7).put("bankName", "Commercial Bank").put("bankCode", "7056")));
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

    /** Opens the send money form from the send money screen's new transfer button. */
    private Activity openForm() {
        Activity main = AppStart.settle(AppStart.start(new Intent(app, SendMoneyMainActivity.class)));
        main.findViewById(R.id.btnNewFundTransfer).performClick();
        return AppStart.settle(AppStart.start(shadowOf(main).getNextStartedActivityForResult().intent));
    }

    /** Taps the row, types the value into the edit screen it opens and hands the value back. */
    static void enter(Activity form, int row, String value) {
        form.findViewById(row).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(form).getNextStartedActivityForResult();
        Activity edit = AppStart.settle(AppStart.start(opened.intent));
        ((EditText) edit.findViewById(R.id.nameEt)).setText(value);
        edit.findViewById(R.id.updateName).performClick();
        shadowOf(form).receiveResult(opened.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        AppStart.settle(form);
    }

    @Test
    public void moneySentToAUserIsPaidFromTheLinkedAccount() throws Exception {
        FragmentActivity form = (FragmentActivity) openForm();
        enter(form, R.id.llAccountNumber, "0719876543");
        assertEquals("Kamal Silva", ((TextView) form.findViewById(R.id.tvDisplayName)).getText().toString());
        enter(form, R.id.llDescription, "Lunch");
        enter(form, R.id.llAmount, "2000");

        form.findViewById(R.id.btnNext).performClick();
        AppStart.settle(form);
        DialogFragment methods = (DialogFragment) form.getSupportFragmentManager().findFragmentByTag("show_payment_methods_fragment");
        View account = AppStart.find(methods.getDialog().findViewById(R.id.rvAccounts), "....7890");
        ((View) account.getParent()).findViewById(R.id.main_ll).performClick();
        methods.getDialog().findViewById(R.id.payBtn).performClick();
        AppStart.settle(form);
        DialogFragment password = (DialogFragment) form.getSupportFragmentManager().findFragmentByTag("enter_acount_password_dialog_fragment");
        AppStart.enterCode(password.getDialog(), "1234");
        password.getDialog().findViewById(R.id.proceedBtn).performClick();
        Activity shown = AppStart.settle(form);
        assertEquals(PaymentSuccessResultActivity.class, shown.getClass());
        assertEquals(View.VISIBLE, shown.findViewById(R.id.llSaveFavourites).getVisibility());
        assertFalse(AppStart.visibleTexts(shown).contains(app.getString(R.string.reference)));
        assertFalse(AppStart.visibleTexts(shown).contains(app.getString(R.string.fee)));
        JSONObject paid = user.transactions.get(0);
        assertEquals(60, paid.getInt("transactionType"));
        assertEquals(3, paid.getInt("paymentMethod"));
        assertEquals("0719876543", paid.getString("mobileOrAccountNumber"));
        assertEquals(200000, paid.getDouble("reloadOrUtilityPaymentAmountInPoints"), 0.001);
        assertEquals(3000, paid.getDouble("convenienceFeeAmountInPoints"), 0.001);
        JSONObject received = receiver.extra.getJSONArray("receivedMoney").getJSONObject(0);
        assertEquals("0771234567", received.getString("mobileNumber"));
        assertEquals(2000, received.getDouble("amount"), 0.001);
    }

    @Test
    public void aNumberThatReceivesNoMoneyIsRefusedWithTheCodesMessage() throws Exception {
        FragmentActivity form = (FragmentActivity) openForm();
        enter(form, R.id.llAccountNumber, "0711111111");

        DialogFragment popup = (DialogFragment) form.getSupportFragmentManager().findFragmentByTag("send_money_user_search_popup");
        assertTrue(AppStart.visibleTexts(popup.getDialog().getWindow().getDecorView())
                .contains(app.getString(R.string.not_registered_to_receive_enter_a_registered_number)));
        assertFalse(form.findViewById(R.id.btnNext).isEnabled());
    }
}
