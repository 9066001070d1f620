package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.jobs.BankAccountsJob;
import backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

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

    @Test
    public void theSelectedAccountIsNamedAndItsFeeCounted() throws Exception {
        BackendStub backend = AppStart.backend();
        BackendStub.User user = backend.signIn(app, "0771110914");
        user.cards.clear();
        user.paymasterPoints = 0;
        user.inAppCredits = 0;
        user.bankAccounts.clear();
        user.bankAccounts.add(new JSONObject().put("id", 57).put("state", "ACTIVE").put("accountNumber", "009876543211").put("bankName", "Test Bank")
                .put("bankCode", "7010").put("defaultStatus", 1).put("recordStatus", 2));
        backend.utilFees.add(new JSONObject().put("id", 1).put("minAmountInPoints", 0).put("maxAmountInPoints", 1000000)
                .put("convenienceFeeInPoints", 6000).put("recordStatus", 1));
        try {
            AppStart.settle(AppStart.start(new Intent(app, DashboardActivity.class)));
            PayMasterApplication.getInstance().getJobManager().addJobInBackground(new BankAccountsJob());
            Activity checkout = AppStart.settle(AppStart.start(new Intent(app, InAppPaymentActivity.class)
                    .putExtra("PRODUCT_TYPE", "201").putExtra("PAYMENT_TYPE", "201").putExtra("PRODUCT_ID", 5)
                    .putExtra("AMOUNT", "400").putExtra("ACCOUNT_NUMBER", "4455667788")));
            checkout.findViewById(R.id.rlSelectedPaymentMethod).performClick();
            ShadowActivity.IntentForResult opened = shadowOf(checkout).getNextStartedActivityForResult();
            Activity picker = AppStart.settle(AppStart.start(opened.intent));
            View account = AppStart.find(picker.findViewById(R.id.rvPaymentMethods), "Test Bank");
            while (!account.hasOnClickListeners()) account = (View) account.getParent();
            account.performClick();
            shadowOf(checkout).receiveResult(opened.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
            AppStart.settle(checkout);

            assertEquals(app.getString(R.string.lkr) + " 60", ((TextView) checkout.findViewById(R.id.tvServiceFee)).getText().toString());
            assertEquals(app.getString(R.string.lkr) + " 460", ((TextView) checkout.findViewById(R.id.tvTotal)).getText().toString());
            assertEquals("••••3211 (Test Bank)", ((TextView) checkout.findViewById(R.id.tvPaymentMethod)).getText().toString());
        } finally {
            backend.utilFees.clear();
        }
    }
}
