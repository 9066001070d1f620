package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The checkout's method picker: the method picked there is the one the checkout pays with. */
@RunWith(RobolectricTestRunner.class)
public class SelectPaymentMethodsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The row of the picker's list whose name is name. */
    private static View row(View root, String name) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(name)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = row(((ViewGroup) root).getChildAt(i), name);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void theMethodPickedPaysTheBill() throws Exception {
        BackendStub backend = AppStart.backend();
        BackendStub.User user = backend.signIn(app, "0771110002");
        user.transactions.clear();
        user.cards.clear();
        user.bankAccounts.clear();
        user.paymasterPoints = 200000;
        user.inAppCredits = 200000;
        AppStart.usePassword(user, "1234");
        AppStart.settle(AppStart.start(new Intent(app, DashboardActivity.class)));
        FragmentActivity checkout = (FragmentActivity) AppStart.settle(AppStart.start(new Intent(app, TopUpAndBillPaymentActivity.class)
                .putExtra("PRODUCT_TYPE", "201").putExtra("PAYMENT_TYPE", "201").putExtra("PRODUCT_ID", 5)
                .putExtra("AMOUNT", "1000").putExtra("ACCOUNT_NUMBER", "4455667788")));

        checkout.findViewById(R.id.rlSelectedPaymentMethod).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(checkout).getNextStartedActivityForResult();
        Activity picker = AppStart.settle(AppStart.start(opened.intent));
        View credit = row(picker.findViewById(R.id.rvPaymentMethods), app.getString(R.string.in_app_credits));
        while (!credit.hasOnClickListeners()) credit = (View) credit.getParent();
        credit.performClick();
        shadowOf(checkout).receiveResult(opened.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        AppStart.settle(checkout);
        assertEquals(app.getString(R.string.in_app_credits), ((TextView) checkout.findViewById(R.id.tvPaymentMethod)).getText().toString());

        checkout.findViewById(R.id.btnNext).performClick();
        AppStart.settle(checkout);
        DialogFragment password = (DialogFragment) checkout.getSupportFragmentManager()
                .findFragmentByTag("enter_acount_password_dialog_fragment");
        AppStart.enterCode(password.getDialog(), "1234");
        password.getDialog().findViewById(R.id.proceedBtn).performClick();
        AppStart.settle(checkout);

        assertEquals(100000, user.inAppCredits, 0.001);
        assertEquals(200000, user.paymasterPoints, 0.001);
    }
}
