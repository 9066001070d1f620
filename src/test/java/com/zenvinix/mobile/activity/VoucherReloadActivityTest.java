package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.AppConstants;
import backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The voucher reload: a voucher redeemed for a number of an allowed operator, behind the payment password. */
@RunWith(RobolectricTestRunner.class)
public class VoucherReloadActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStub backend;
    private BackendStub.User user;

    @Before
    public void signIn() throws Exception {
        backend = AppStart.backend();
        user = backend.signIn(app, "0771234567");
        user.transactions.clear();
        AppStart.usePassword(user, "1234");
        app.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE).edit()
                .putString(AppConstants.ALLOWED_TELCOS, "071, 077").commit();
    }

    /** Types the password into the dialog the screen opened and proceeds. */
    static Activity enterPassword(Activity screen, String password) {
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) screen).getSupportFragmentManager()
                .findFragmentByTag("enter_acount_password_dialog_fragment");
        AppStart.enterCode(dialog.getDialog(), password);
        dialog.getDialog().findViewById(R.id.proceedBtn).performClick();
        return AppStart.settle(screen);
    }

    private Activity open(String number, String voucher) {
        Activity screen = AppStart.settle(AppStart.start(new Intent(app, VoucherReloadActivity.class)));
        ((EditText) screen.findViewById(R.id.etVoucherCode)).setText(voucher);
        ((EditText) screen.findViewById(R.id.etMobileNumber)).setText(number);
        return screen;
    }

    @Test
    public void aVoucherReloadsTheNumberOnce() throws Exception {
        backend.vouchers.put("AB12CD34", 50000.0);
        Activity screen = open("0712345678", "ab12cd34");
        screen.findViewById(R.id.btnPay).performClick();
        AppStart.settle(screen);

        Activity shown = enterPassword(screen, "1234");

        assertEquals(PaymentResultActivity.class, shown.getClass());
        java.util.List<String> texts = AppStart.visibleTexts(shown);
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.endsWith(" 0712345678 was successful.")));
        // no number to save, no cashback, no card message: none of their rows shows
        assertFalse(texts.toString(), texts.contains(app.getString(R.string.label_save_as_favourite)));
        assertFalse(shown.findViewById(R.id.tilEtName).isShown());
        assertFalse(shown.findViewById(R.id.tvPointsAmount).isShown());
        assertFalse(shown.findViewById(R.id.rlAddCardMessage).isShown());
        JSONObject reload = user.transactions.get(0);
        assertEquals(AppConstants.RELOAD_CODE, reload.getInt("transactionType"));
        assertEquals("0712345678", reload.getString("mobileOrAccountNumber"));
        assertEquals(-50000, reload.getDouble("amountInPoints"), 0.001);
        assertTrue(backend.vouchers.isEmpty());
        NewHistoryActivityTest.assertPaidWith(AppConstants.RELOAD_CODE, app.getString(R.string.label_voucher));
    }

    @Test
    public void aNumberOfAnotherOperatorCannotBePaid() {
        Activity screen = open("0751234567", "AB12CD34");
        assertFalse(screen.findViewById(R.id.btnPay).isEnabled());
        ((EditText) screen.findViewById(R.id.etMobileNumber)).setText("0771234567");
        assertTrue(screen.findViewById(R.id.btnPay).isEnabled());
    }
}
