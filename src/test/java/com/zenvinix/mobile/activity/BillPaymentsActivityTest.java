package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import app.config.AppConstants;
import backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A water bill from the bills screen's tile, paid through the pay button's method sheet; its account saved and listed. */
@RunWith(RobolectricTestRunner.class)
public class BillPaymentsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private FragmentActivity openWater(Application app) {
        Activity home = AppStart.settle(AppStart.start(new Intent(app, BillsActivity.class)));
        home.findViewById(R.id.water_view).performClick();
        return (FragmentActivity) AppStart.settle(AppStart.start(shadowOf(home).getNextStartedActivityForResult().intent));
    }

    /** A water bill of 1500 for 1234567890, from the dashboard through the method sheet's pay button to the password. */
    private FragmentActivity waterBillAtThePassword(BackendStub backend, BackendStub.User user) throws Exception {
        user.transactions.clear();
        user.paymasterPoints = 300000;
        AppStart.usePassword(user, "1234");
        backend.billCategories.put(2, Arrays.asList(
                new JSONObject().put("id", 6).put("nameEn", "City Water").put("nameSi", "City Water")
                        .put("nameTa", "City Water").put("type", 2).put("productId", 6)
                        .put("transactionType", AppConstants.TRANSACTION_TYPE_WATER).put("recordStatus", 1)));
        AppStart.settle(AppStart.start(new Intent(app, DashboardActivity.class)));
        FragmentActivity bills = openWater(app);
        assertFalse(AppStart.visibleTexts(bills).contains(app.getString(R.string.remove)));
        ((TextInputLayout) bills.findViewById(R.id.tilEtAccountNumber)).getEditText().setText("1234567890");
        ((TextInputLayout) bills.findViewById(R.id.tilEtAmount)).getEditText().setText("1500");

        bills.findViewById(R.id.proceedBtn).performClick();
        AppStart.settle(bills);
        DialogFragment methods = (DialogFragment) bills.getSupportFragmentManager().findFragmentByTag("show_payment_methods_fragment");
        methods.getDialog().findViewById(R.id.payBtn).performClick();
        AppStart.settle(bills);
        return bills;
    }

    @Test
    public void aWaterBillIsPaidFromTheMethodSheetAndItsAccountSaved() throws Exception {
        BackendStub backend = AppStart.backend();
        BackendStub.User user = backend.signIn(app, "0771234567");
        FragmentActivity bills = waterBillAtThePassword(backend, user);
        Activity shown = VoucherReloadActivityTest.enterPassword(bills, "1234");

        assertEquals(PaymentResultActivity.class, shown.getClass());
        JSONObject paid = user.transactions.get(0);
        assertEquals(AppConstants.TRANSACTION_TYPE_WATER, paid.getInt("transactionType"));
        assertEquals("1234567890", paid.getString("mobileOrAccountNumber"));
        assertEquals(150000, user.paymasterPoints, 0.001);

        ((TextInputLayout) shown.findViewById(R.id.tilEtName)).getEditText().setText("Home water");
        shown.findViewById(R.id.btnSaveAsFavourite).performClick();
        AppStart.settle(shown);
        assertEquals("1234567890", user.favourites.get(0).getString("accountNumber"));
        assertTrue(AppStart.visibleTexts(openWater(app)).contains("Home water"));
        backend.billCategories.remove(2);
    }

    /** The pay button's error dialog (PayButtonFragment): message, title, close and help, no language choice, no dead OK or Cancel. */
    @Test
    public void aWrongPasswordAtThePayButtonShowsTheErrorDialogWithoutALanguageChoice() throws Exception {
        BackendStub backend = AppStart.backend();
        BackendStub.User user = backend.signIn(app, "0771234581");
        FragmentActivity bills = waterBillAtThePassword(backend, user);

        VoucherReloadActivityTest.enterPassword(bills, "9999");

        assertTrue(user.transactions.isEmpty());
        android.app.Dialog error = ShadowDialog.getLatestDialog();
        java.util.List<String> texts = AppStart.visibleTexts(error.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.check_account_password_and_try_again)));
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.invalid_account_password)));
        assertTrue(error.findViewById(R.id.rlClose).isShown());
        assertTrue(error.findViewById(R.id.rlCallHelp).isShown());
        assertFalse(texts.toString(), texts.contains(app.getString(R.string.label_option1)) || texts.contains(app.getString(R.string.label_option2)));
        assertFalse(error.findViewById(R.id.languageSelector).isShown());
        assertFalse(error.findViewById(R.id.language2_view).isShown());
        assertFalse(error.findViewById(R.id.language3_view).isShown());
        error.findViewById(R.id.rlClose).performClick();
        assertFalse(error.isShowing());
        backend.billCategories.remove(2);
    }

    /** The method sheet's own error dialog: over the PayMaster points limit it shows the limit and an OK that closes it, no close or help. */
    @Test
    public void aWaterBillOverThePointsLimitShowsTheSheetsErrorWithOnlyItsOk() throws Exception {
        BackendStub backend = AppStart.backend();
        BackendStub.User user = backend.signIn(app, "0771234582");
        user.extra.put("paymentOptions", new JSONArray().put(new JSONObject().put("paymentType", AppConstants.TRANSACTION_TYPE_WATER)
                .put("paymasterPointsPaymentsEnabled", true).put("ppMaxPaymentAmount", 1000)));
        waterBillAtThePassword(backend, user);

        android.app.Dialog error = ShadowDialog.getLatestDialog();
        java.util.List<String> texts = AppStart.visibleTexts(error.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(String.format(app.getString(R.string.max_allowed_amount_is), app.getString(R.string.paymaster_points), "1000.00")));
        assertFalse(texts.toString(), texts.contains(app.getString(R.string.control_close)) || texts.contains(app.getString(R.string.control_call_for_help)));
        AppStart.find(error.getWindow().getDecorView(), app.getString(R.string.ok)).performClick();
        assertFalse(error.isShowing());
        assertTrue(user.transactions.isEmpty());
        backend.billCategories.remove(2);
    }

    /** PayMaster points of 1000 do not cover a water bill of 1500: the method sheet does not offer them, so its pay button stays off. */
    @Test
    public void pointsShortOfTheBillAreNotOfferedOnTheMethodSheet() throws Exception {
        BackendStub backend = AppStart.backend();
        BackendStub.User user = backend.signIn(app, "0771234583");
        user.transactions.clear();
        user.paymasterPoints = 100000;
        backend.billCategories.put(2, Arrays.asList(
                new JSONObject().put("id", 6).put("nameEn", "City Water").put("nameSi", "City Water")
                        .put("nameTa", "City Water").put("type", 2).put("productId", 6)
                        .put("transactionType", AppConstants.TRANSACTION_TYPE_WATER).put("recordStatus", 1)));
        AppStart.settle(AppStart.start(new Intent(app, DashboardActivity.class)));
        FragmentActivity bills = openWater(app);
        ((TextInputLayout) bills.findViewById(R.id.tilEtAccountNumber)).getEditText().setText("1234567890");
        ((TextInputLayout) bills.findViewById(R.id.tilEtAmount)).getEditText().setText("1500");

        bills.findViewById(R.id.proceedBtn).performClick();
        AppStart.settle(bills);
        DialogFragment methods = (DialogFragment) bills.getSupportFragmentManager().findFragmentByTag("show_payment_methods_fragment");
        assertFalse(methods.getDialog().findViewById(R.id.payBtn).isEnabled());
        assertTrue(user.transactions.isEmpty());
        backend.billCategories.remove(2);
    }

    @Test
    public void theUtilityScreensElectricityTileOpensTheBillWithItsGuide() throws Exception {
        BackendStub backend = AppStart.backend();
        backend.signIn(app, "0771234591");
        backend.billCategories.put(1, Arrays.asList(
                new JSONObject().put("id", 7).put("nameEn", "City Power").put("nameSi", "City Power")
                        .put("nameTa", "City Power").put("type", 1).put("productId", 7).put("imageUrl", "power-bill.png")
                        .put("transactionType", AppConstants.TRANSACTION_TYPE_ELECTRICITY).put("recordStatus", 1)));
        Activity utility = AppStart.settle(AppStart.start(new Intent(app, UtilityPaymentActivity.class)));
        utility.findViewById(R.id.elect_view).performClick();
        Activity bills = AppStart.settle(AppStart.start(shadowOf(utility).getNextStartedActivityForResult().intent));
        assertTrue(AppStart.visibleTexts(bills).contains("City Power"));

        bills.findViewById(R.id.llGuide).performClick();
        AppStart.settle(bills);

        android.app.Fragment guide = bills.getFragmentManager().findFragmentByTag("BillGuideImageFragment");
        assertEquals("power-bill.png", guide.getArguments().getString("imageUrl"));
        backend.billCategories.remove(1);
    }

    @Test
    public void aSettledCardLeavesTheUtilityScreenOpen() throws Exception {
        AppStart.backend().signIn(app, "0771234592");
        Activity utility = AppStart.settle(AppStart.start(new Intent(app, UtilityPaymentActivity.class)));
        utility.findViewById(R.id.llCreditCards).performClick(); // the card screen reports OK once paid
        shadowOf(utility).receiveResult(shadowOf(utility).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertFalse(AppStart.settle(utility).isFinishing());
    }
}
