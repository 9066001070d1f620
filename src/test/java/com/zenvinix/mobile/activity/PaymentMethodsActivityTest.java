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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.AppConstants;
import app.model.ItemInfo;
import backend.BackendStub;

import static org.junit.Assert.assertEquals;

/** The reload checkout: a mobile reload paid with in-app credit behind the payment password. */
@RunWith(RobolectricTestRunner.class)
public class PaymentMethodsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aReloadPaidWithInAppCreditIsRecordedAndShownAsPaid() throws Exception {
        BackendStub backend = AppStart.backend();
        BackendStub.User user = backend.signIn(app, "0771234567");
        user.transactions.clear();
        user.securityOption = 1;
        user.password = "1234";
        user.paymasterPoints = 0;
        user.inAppCredits = 50000;
        app.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE).edit()
                .putInt(AppConstants.USER_SECURITY_OPTION, 1).commit();
        AppStart.settle(AppStart.start(new Intent(app, DashboardActivity.class)));
        ItemInfo product = new ItemInfo();
        product.setOrder(3);
        product.setKey("20000");
        Intent intent = new Intent(app, PaymentMethodsActivity.class).putExtra("amount", "200")
                .putExtra(AppConstants.ACCOUNT_OR_MOBILE_NUMBER, "0712345678").putExtra("PRODUCT", product);
        FragmentActivity reload = (FragmentActivity) AppStart.settle(AppStart.start(intent));

        reload.findViewById(R.id.payBtn).performClick();
        AppStart.settle(reload);
        DialogFragment password = (DialogFragment) reload.getSupportFragmentManager()
                .findFragmentByTag("enter_acount_password_dialog_fragment");
        int[] fields = {R.id.txtCode, R.id.txtCode2, R.id.txtCode3, R.id.txtCode4};
        for (int i = 0; i < 4; i++) {
            ((EditText) password.getDialog().findViewById(fields[i])).setText("1234".substring(i, i + 1));
        }
        password.getDialog().findViewById(R.id.proceedBtn).performClick();
        Activity shown = AppStart.settle(reload);

        assertEquals(PaymentResultActivity.class, shown.getClass());
        assertEquals(30000, user.inAppCredits, 0.001);
        JSONObject paid = user.transactions.get(0);
        assertEquals(AppConstants.RELOAD_CODE, paid.getInt("transactionType"));
        assertEquals("0712345678", paid.getString("mobileOrAccountNumber"));
    }
}
