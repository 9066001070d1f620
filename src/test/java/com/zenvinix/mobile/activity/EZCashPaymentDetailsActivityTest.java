package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.AppConstants;
import backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** An eZ Cash wallet payment: the wallet number, the password, the USSD PIN prompt, the status check. */
@RunWith(RobolectricTestRunner.class)
public class EZCashPaymentDetailsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void anInvalidWalletNumberIsRefusedWithTheCodesMessage() throws Exception {
        AppStart.backend().signIn(app, "0771110005");
        Activity screen = AppStart.settle(AppStart.start(new Intent(app, EZCashPaymentDetailsActivity.class)
                .putExtra("amount", 750.0).putExtra("labelAmount", 750.0)));
        EditText wallet = ((TextInputLayout) screen.findViewById(R.id.tilEtMobileNumber)).getEditText();
        wallet.setText("07765");
        wallet.onEditorAction(EditorInfo.IME_ACTION_DONE);

        assertFalse(screen.findViewById(R.id.btnInvite).isEnabled());
        assertTrue(AppStart.visibleTexts(screen).toString(),
                AppStart.visibleTexts(screen).contains(app.getString(R.string.invalid_mobile_number)));
    }

    @Test
    public void theOwnNumberIsOfferedWhenNoWalletNumberIsSaved() throws Exception {
        AppStart.backend().signIn(app, "0771110006");
        Activity screen = AppStart.settle(AppStart.start(new Intent(app, EZCashPaymentDetailsActivity.class)
                .putExtra("amount", 750.0).putExtra("labelAmount", 750.0)));
        EditText wallet = ((TextInputLayout) screen.findViewById(R.id.tilEtMobileNumber)).getEditText();

        assertEquals("077 111 0006", wallet.getText().toString());
    }

    @Test
    public void aWalletPaymentIsCheckedAndOpensTheResult() throws Exception {
        BackendStub backend = AppStart.backend();
        BackendStub.User user = backend.signIn(app, "0771110005");
        user.transactions.clear();
        AppStart.usePassword(user, "4321");
        app.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE).edit()
                .putInt("frontend_ezcash_status_check_delay", 0).commit();
        Intent intent = new Intent(app, EZCashPaymentDetailsActivity.class).putExtra("amount", 750.0)
                .putExtra("labelAmount", 750.0).putExtra("productId", 3).putExtra("accountNumber", "0712345678")
                .putExtra("promoCode", "");
        FragmentActivity screen = (FragmentActivity) AppStart.settle(AppStart.start(intent));
        EditText wallet = ((TextInputLayout) screen.findViewById(R.id.tilEtMobileNumber)).getEditText();
        wallet.setText("0777654321");
        wallet.onEditorAction(EditorInfo.IME_ACTION_DONE);

        assertEquals(app.getString(R.string.pay), ((android.widget.TextView) screen.findViewById(R.id.btnInvite)).getText().toString());
        screen.findViewById(R.id.btnInvite).performClick();
        AppStart.settle(screen);
        DialogFragment password = (DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("enter_acount_password_dialog_fragment");
        AppStart.enterCode(password.getDialog(), "4321");
        password.getDialog().findViewById(R.id.proceedBtn).performClick();
        AppStart.settle(screen);
        DialogFragment pinPrompt = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("app_popup");
        java.util.List<String> prompt = AppStart.visibleTexts(pinPrompt.getDialog().getWindow().getDecorView());
        assertTrue(prompt.toString(), prompt.contains(app.getString(R.string.ok)));
        for (int unused : new int[]{R.id.btn2, R.id.btn3, R.id.btn4}) {
            assertFalse(pinPrompt.getDialog().findViewById(unused).isShown());
        }
        pinPrompt.getDialog().findViewById(R.id.btn1).performClick();
        Activity shown = AppStart.settle(screen);

        assertEquals(EZCashPaymentResultActivity.class, shown.getClass());
        JSONObject paid = user.transactions.get(0);
        assertEquals("0712345678", paid.getString("mobileOrAccountNumber"));
        assertEquals(-75000, paid.getDouble("amountInPoints"), 0.001);
        assertTrue(AppStart.visibleTexts(shown).contains(app.getString(R.string.payment_successful)));

        shown.findViewById(R.id.continueBtn).performClick();
        assertEquals(DashboardActivity.class, AppStart.settle(shown).getClass());
        NewHistoryActivityTest.assertPaidWith(paid.getInt("transactionType"), app.getString(R.string.label_ez_cash));
    }

    /** The wallet's own page: the screen has the backend make an invoice for the amount, then hands it to the wallet's page. */
    @Test
    public void theWalletPageIsOpenedWithTheInvoiceTheBackendMade() throws Exception {
        BackendStub backend = AppStart.backend();
        backend.signIn(app, "0771110010");
        backend.calls.clear();

        Activity pay = AppStart.settle(AppStart.start(new Intent(app, EZCashPayActivity.class).putExtra("AMOUNT", "750")));

        assertTrue(backend.calls.contains("POST /ezcash/invoice"));
        android.app.Dialog shown = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertFalse(shown != null && shown.isShowing()
                && AppStart.visibleTexts(shown.getWindow().getDecorView()).contains(app.getString(R.string.default_error_message)));
        assertFalse(pay.isFinishing());
    }
}
