package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendStub;

import static org.junit.Assert.assertEquals;

/** The in-app checkout: a bill paid with PayMaster points behind the payment password. */
@RunWith(RobolectricTestRunner.class)
public class InAppPaymentActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aBillPaidWithPointsIsRecordedAndShownAsPaid() throws Exception {
        BackendStub backend = AppStart.backend();
        BackendStub.User user = backend.signIn(app, "0771110003");
        user.transactions.clear();
        user.cards.clear();
        user.bankAccounts.clear();
        user.paymasterPoints = 100000;
        user.inAppCredits = 0;
        AppStart.usePassword(user, "1234");
        AppStart.settle(AppStart.start(new Intent(app, DashboardActivity.class)));
        FragmentActivity checkout = (FragmentActivity) AppStart.settle(AppStart.start(new Intent(app, InAppPaymentActivity.class)
                .putExtra("PRODUCT_TYPE", "201").putExtra("PAYMENT_TYPE", "201").putExtra("PRODUCT_ID", 5)
                .putExtra("AMOUNT", "400").putExtra("ACCOUNT_NUMBER", "4455667788")));

        checkout.findViewById(R.id.btnNext).performClick();
        AppStart.settle(checkout);
        DialogFragment password = (DialogFragment) checkout.getSupportFragmentManager()
                .findFragmentByTag("enter_acount_password_dialog_fragment");
        AppStart.enterCode(password.getDialog(), "1234");
        password.getDialog().findViewById(R.id.proceedBtn).performClick();
        Activity shown = AppStart.settle(checkout);

        assertEquals(PaymentResultActivity.class, shown.getClass());
        AppStart.assertShows(shown, String.format(java.util.Locale.ENGLISH, app.getString(R.string.bill_successful_message),
                app.getString(R.string.lkr) + " 400", "4455667788"));
        assertEquals(60000, user.paymasterPoints, 0.001);
        assertEquals("4455667788", user.transactions.get(0).getString("mobileOrAccountNumber"));
    }

    @Test
    public void anAccountNumberTypedWithDashesAndSpacesIsPaidAsItsDigits() throws Exception {
        BackendStub backend = AppStart.backend();
        BackendStub.User user = backend.signIn(app, "0771110913");
        user.transactions.clear();
        user.cards.clear();
        user.bankAccounts.clear();
        user.paymasterPoints = 100000;
        user.inAppCredits = 0;
        AppStart.usePassword(user, "1234");
        AppStart.settle(AppStart.start(new Intent(app, DashboardActivity.class)));
        FragmentActivity checkout = (FragmentActivity) AppStart.settle(AppStart.start(new Intent(app, InAppPaymentActivity.class)
                .putExtra("PRODUCT_TYPE", "201").putExtra("PAYMENT_TYPE", "201").putExtra("PRODUCT_ID", 5)
                .putExtra("AMOUNT", "400").putExtra("ACCOUNT_NUMBER", "44-556 67788")));

        checkout.findViewById(R.id.btnNext).performClick();
        AppStart.settle(checkout);
        DialogFragment password = (DialogFragment) checkout.getSupportFragmentManager()
                .findFragmentByTag("enter_acount_password_dialog_fragment");
        AppStart.enterCode(password.getDialog(), "1234");
        password.getDialog().findViewById(R.id.proceedBtn).performClick();
        AppStart.settle(checkout);

        assertEquals("4455667788", user.transactions.get(0).getString("mobileOrAccountNumber"));
    }
}
