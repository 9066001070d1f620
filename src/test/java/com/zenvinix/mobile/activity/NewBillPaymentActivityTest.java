package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;

import com.google.android.material.textfield.TextInputLayout;
import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import app.config.AppConstants;
import backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A bill, from the bills screen's electricity tile: the biller picked from the categories served, the account and amount typed, paid at the checkout. */
@RunWith(RobolectricTestRunner.class)
public class NewBillPaymentActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStub backend;
    private BackendStub.User user;

    @Before
    public void signIn() throws Exception {
        backend = AppStart.backend();
        user = backend.signIn(app, "0771234567");
        user.transactions.clear();
        AppStart.usePassword(user, "1234");
        backend.utilFees.clear();
        backend.utilFees.add(new JSONObject().put("id", 1).put("minAmountInPoints", 0).put("maxAmountInPoints", 10000000)
                .put("convenienceFeeInPoints", 3000).put("recordStatus", 1));
        backend.billCategories.put(0, Arrays.asList(
                new JSONObject().put("id", 5).put("nameEn", "City Electricity").put("nameSi", "City Electricity")
                        .put("nameTa", "City Electricity").put("type", 1).put("productId", 5)
                        .put("transactionType", AppConstants.TRANSACTION_TYPE_ELECTRICITY).put("recordStatus", 1),
                new JSONObject().put("id", 6).put("nameEn", "City Water").put("nameSi", "City Water")
                        .put("nameTa", "City Water").put("type", 2).put("productId", 6)
                        .put("transactionType", AppConstants.TRANSACTION_TYPE_WATER).put("recordStatus", 1)));
    }

    /** The stand-in lives on across test classes: the fee tier and billers set here go with this test. */
    @After
    public void forgetBillers() {
        backend.utilFees.clear();
        backend.billCategories.remove(0);
    }

    private Activity openWithBiller(String biller) {
        Activity home = AppStart.settle(AppStart.start(new Intent(app, BillsActivity.class)));
        home.findViewById(R.id.elect_view).performClick();
        Activity bills = AppStart.settle(AppStart.start(shadowOf(home).getNextStartedActivityForResult().intent));
        bills.findViewById(R.id.rlPackages).performClick();
        Activity picker = AppStart.start(shadowOf(bills).peekNextStartedActivityForResult().intent);
        NewTopUpActivityTest.tap(picker.getWindow().getDecorView(), biller);
        picker.findViewById(R.id.btnOk).performClick();
        NewTopUpActivityTest.returnResult(bills, picker);
        return bills;
    }

    private static void type(Activity screen, int field, String text) {
        ((TextInputLayout) screen.findViewById(field)).getEditText().setText(text);
    }

    /** Pays the biller's bill for the amount from the PayMaster points, behind the password; gives the screen shown. */
    private Activity payBill(String biller, String amount) throws Exception {
        user.paymasterPoints = 300000;
        AppStart.settle(AppStart.start(new Intent(app, DashboardActivity.class)));
        Activity bills = openWithBiller(biller);
        type(bills, R.id.tilEtAccountNumber, "0123456789");
        type(bills, R.id.tilEtAmount, amount);

        bills.findViewById(R.id.btnPay).performClick();
        Activity checkout = AppStart.settle(AppStart.start(shadowOf(bills).getNextStartedActivityForResult().intent));
        checkout.findViewById(R.id.btnNext).performClick();
        AppStart.settle(checkout);
        return VoucherReloadActivityTest.enterPassword(checkout, "1234");
    }

    @Test
    public void aBillIsPaidWithItsFeeAndRecorded() throws Exception {
        Activity shown = payBill("City Electricity", "1500");

        assertEquals(PaymentResultActivity.class, shown.getClass());
        JSONObject paid = user.transactions.get(0);
        assertEquals(AppConstants.TRANSACTION_TYPE_ELECTRICITY, paid.getInt("transactionType"));
        assertEquals("0123456789", paid.getString("mobileOrAccountNumber"));
        assertEquals(150000, paid.getDouble("reloadOrUtilityPaymentAmountInPoints"), 0.001);
    }

    @Test
    public void aWaterBillIsPaidWithItsCents() throws Exception {
        payBill("City Water", "1250.75");

        assertEquals(AppConstants.TRANSACTION_TYPE_WATER, user.transactions.get(0).getInt("transactionType"));
        assertEquals(125075, user.transactions.get(0).getDouble("reloadOrUtilityPaymentAmountInPoints"), 0.001);
    }

    @Test
    public void goingBackFromABillLeavesTheBillsScreenOpen() {
        Activity home = AppStart.settle(AppStart.start(new Intent(app, BillsActivity.class)));
        home.findViewById(R.id.elect_view).performClick();
        Activity bills = AppStart.settle(AppStart.start(shadowOf(home).getNextStartedActivityForResult().intent));
        bills.onBackPressed();
        assertEquals(home, AppStart.back(home, bills));
        assertFalse(home.isFinishing());
    }

    @Test
    public void anAmountBelowTheMinimumShowsTheCodesMessage() {
        Activity bills = openWithBiller("City Water");
        type(bills, R.id.tilEtAccountNumber, "0123456789");
        type(bills, R.id.tilEtAmount, "40");
        ((TextInputLayout) bills.findViewById(R.id.tilEtAmount)).getEditText().onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(bills.findViewById(R.id.btnPay).isEnabled());
        assertTrue(AppStart.visibleTexts(bills).contains(app.getString(R.string.min_allowed_is_100)));
    }

    @Test
    public void clearingTheAmountAfterItWasAcceptedKeepsPayFromGoingOn() {
        Activity bills = openWithBiller("City Electricity");
        type(bills, R.id.tilEtAccountNumber, "0123456789");
        type(bills, R.id.tilEtAmount, "1500");
        ((TextInputLayout) bills.findViewById(R.id.tilEtAmount)).getEditText().onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(bills.findViewById(R.id.btnPay).isEnabled());
        type(bills, R.id.tilEtAmount, "");
        shadowOf(bills).getNextStartedActivityForResult(); // the biller picker's

        bills.findViewById(R.id.btnPay).performClick();

        assertFalse(bills.findViewById(R.id.btnPay).isEnabled());
        assertEquals(null, shadowOf(bills).getNextStartedActivityForResult());
    }
}
