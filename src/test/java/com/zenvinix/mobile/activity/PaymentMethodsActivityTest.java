package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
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
import org.robolectric.shadows.ShadowDialog;

import app.config.AppConstants;
import app.jobs.CardListJob;
import app.model.ItemInfo;
import backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The reload checkout: a mobile reload paid with in-app credit behind the payment password. */
@RunWith(RobolectricTestRunner.class)
public class PaymentMethodsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStub.User user;

    @Test
    public void aReloadPaidWithInAppCreditIsRecordedAndShownAsPaid() throws Exception {
        BackendStub backend = AppStart.backend();
        user = backend.signIn(app, "0771110004");
        user.transactions.clear();
        user.cards.clear();
        user.bankAccounts.clear();
        user.paymasterPoints = 0;
        user.inAppCredits = 50000;
        AppStart.usePassword(user, "1234");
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
        java.util.List<String> words = AppStart.visibleTexts(password.getDialog().getWindow().getDecorView());
        assertEquals(words.toString(), 1, words.stream().filter(w -> w.startsWith("Forgot")).count());
        AppStart.enterCode(password.getDialog(), "1234");
        password.getDialog().findViewById(R.id.proceedBtn).performClick();
        Activity shown = AppStart.settle(reload);

        assertEquals(PaymentResultActivity.class, shown.getClass());
        assertTrue(AppStart.visibleTexts(shown).contains(String.format(java.util.Locale.ENGLISH,
                app.getString(R.string.reload_successful_message), app.getString(R.string.lkr) + " 200", "0712345678")));
        assertEquals(30000, user.inAppCredits, 0.001);
        JSONObject paid = user.transactions.get(0);
        assertEquals(AppConstants.RELOAD_CODE, paid.getInt("transactionType"));
        assertEquals("0712345678", paid.getString("mobileOrAccountNumber"));
    }

    /** A reload of 200 to be paid with the saved card card, opened once the dashboard fetched the cards. */
    private FragmentActivity cardReload(JSONObject card) throws Exception {
        BackendStub backend = AppStart.backend();
        user = backend.signIn(app, "0771110040");
        user.transactions.clear();
        user.cards.clear();
        user.bankAccounts.clear();
        user.paymasterPoints = 0;
        user.inAppCredits = 0;
        user.cards.add(card);
        AppStart.usePassword(user, "1234");
        Activity dashboard = AppStart.settle(AppStart.start(new Intent(app, DashboardActivity.class)));
        PayMasterApplication.getInstance().getJobManager().addJobInBackground(new CardListJob());
        AppStart.settle(dashboard);
        ItemInfo product = new ItemInfo();
        product.setOrder(3);
        product.setKey("20000");
        return (FragmentActivity) AppStart.settle(AppStart.start(new Intent(app, PaymentMethodsActivity.class).putExtra("amount", "200")
                .putExtra(AppConstants.ACCOUNT_OR_MOBILE_NUMBER, "0712345678").putExtra("PRODUCT", product)));
    }

    /** Presses pay and types the password into the dialog the screen opens. */
    private static Activity pay(FragmentActivity reload) {
        reload.findViewById(R.id.payBtn).performClick();
        AppStart.settle(reload);
        DialogFragment password = (DialogFragment) reload.getSupportFragmentManager()
                .findFragmentByTag("enter_acount_password_dialog_fragment");
        AppStart.enterCode(password.getDialog(), "1234");
        password.getDialog().findViewById(R.id.proceedBtn).performClick();
        return AppStart.settle(reload);
    }

    @Test
    public void aReloadPaidWithTheSavedCardPassesTheCardCheck() throws Exception {
        FragmentActivity reload = cardReload(new JSONObject().put("id", "78").put("cardNumber", "411111******1111")
                .put("cardType", 1).put("tokenType", 2).put("defaultStatus", 1));
        assertTrue(!AppStart.visibleTexts(reload).contains(app.getString(R.string.control_add_new_account)));

        Activity shown = pay(reload);

        assertEquals(PaymentResultActivity.class, shown.getClass());
        JSONObject paid = user.transactions.get(0);
        assertEquals(2, paid.getInt("paymentMethod"));
        assertEquals(20000, paid.getDouble("reloadOrUtilityPaymentAmountInPoints"), 0.001);
    }

    @Test
    public void aCardEnrolledIn3dSecureIsSentThroughTheGatewaysSessionAndCheck() throws Exception {
        JSONObject card = new JSONObject().put("id", "79").put("cardNumber", "522222******2222").put("cardType", 2)
                .put("tokenType", 2).put("defaultStatus", 1).put("threeDs", true);
        FragmentActivity reload = cardReload(card);

        Activity shown = pay(reload);
        assertEquals(reload, shown);
        assertTrue(user.transactions.isEmpty());
        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppStart.visibleTexts(retry.getWindow().getDecorView()).contains(app.getString(R.string.please_try_the_payment_again)));
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle(reload);

        assertTrue(card.optBoolean("threeDsPassed"));
    }
}
