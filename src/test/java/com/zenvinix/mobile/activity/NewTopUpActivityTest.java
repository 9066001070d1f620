package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.R;

import java.util.List;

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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.zenvinix.mobile.AppStart.find;

/** The mobile top-up: a package of the number's operator picked and paid at the checkout. */
@RunWith(RobolectricTestRunner.class)
public class NewTopUpActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStub backend;
    private BackendStub.User user;

    @Before
    public void signIn() throws Exception {
        backend = AppStart.backend();
        user = backend.signIn(app, "0771234567");
        user.transactions.clear();
        AppStart.usePassword(user, "1234");
        backend.packages.clear();
        backend.packages.add(product(31, "Data 1GB", 29900, 1, "Dialog"));
        backend.packages.add(product(32, "Talk 500", 50000, 2, "Dialog"));
        backend.packages.add(product(33, "Mobitel Data", 19900, 1, "Mobitel"));
    }

    private static JSONObject product(int id, String name, int points, int type, String company) throws Exception {
        return new JSONObject().put("id", id).put("productName", name).put("amountInPoints", points)
                .put("productType", type).put("company", new JSONObject().put("companyName", company));
    }

    /** Taps the row that shows text, as a user would. */
    static void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull(text + " not shown", view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    /** Hands the result the picker finished with back to the screen that started it. */
    static void returnResult(Activity caller, Activity picker) {
        Intent started = shadowOf(caller).peekNextStartedActivityForResult().intent;
        shadowOf(caller).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        AppStart.settle(caller);
    }

    private Activity openTopUp(String number) {
        Activity topUp = AppStart.settle(AppStart.start(new Intent(app, NewTopUpActivity.class)));
        ((TextInputLayout) topUp.findViewById(R.id.tilEtMobileNumber)).getEditText().setText(number);
        return topUp;
    }

    /** Pays the package through the checkout; the result screen shown. */
    private Activity pay(Activity topUp) {
        topUp.findViewById(R.id.btnPay).performClick();
        Activity checkout = AppStart.settle(AppStart.start(shadowOf(topUp).getNextStartedActivityForResult().intent));
        checkout.findViewById(R.id.btnNext).performClick();
        AppStart.settle(checkout);
        return VoucherReloadActivityTest.enterPassword(checkout, "1234");
    }

    @Test
    public void aPackageOfTheOperatorIsPaidRecordedAndSavedAsAFavourite() throws Exception {
        user.paymasterPoints = 100000;
        AppStart.settle(AppStart.start(new Intent(app, DashboardActivity.class)));
        Activity topUp = openTopUp("0779876543");

        topUp.findViewById(R.id.rlPackages).performClick();
        Activity picker = AppStart.start(shadowOf(topUp).peekNextStartedActivityForResult().intent);
        List<String> offered = AppStart.visibleTexts(picker);
        assertTrue(offered.toString(), offered.contains("Talk 500") && !offered.contains("Mobitel Data"));
        tap(picker.getWindow().getDecorView(), "Talk 500");
        picker.findViewById(R.id.btnOk).performClick();
        returnResult(topUp, picker);
        assertEquals(topUp.getString(R.string.lkr) + " 500", ((TextView) topUp.findViewById(R.id.tvAmount)).getText().toString());

        Activity shown = pay(topUp);

        assertEquals(PaymentResultActivity.class, shown.getClass());
        JSONObject reload = user.transactions.get(0);
        assertEquals(AppConstants.RELOAD_CODE, reload.getInt("transactionType"));
        assertEquals("0779876543", reload.getString("mobileOrAccountNumber"));
        assertEquals(50000, user.paymasterPoints, 0.001);
        // the number can be saved; no cashback and no card message shown
        assertTrue(shown.findViewById(R.id.tilEtName).isShown());
        assertTrue(AppStart.visibleTexts(shown).contains(app.getString(R.string.label_save_as_favourite)));
        assertFalse(shown.findViewById(R.id.tvPointsAmount).isShown());
        assertFalse(shown.findViewById(R.id.rlAddCardMessage).isShown());

        ((TextInputLayout) shown.findViewById(R.id.tilEtName)).getEditText().setText("Amma");
        shown.findViewById(R.id.btnSaveAsFavourite).performClick();
        AppStart.settle(shown);
        assertEquals("0779876543", user.favourites.get(0).getString("mobileNumber"));

        Activity again = openTopUp("");
        tap(again.getWindow().getDecorView(), "Amma");
        assertEquals("077 987 6543", ((TextInputLayout) again.findViewById(R.id.tilEtMobileNumber)).getEditText().getText().toString());
        assertEquals(again.getString(R.string.lkr) + " 500", ((TextView) again.findViewById(R.id.tvAmount)).getText().toString());
    }

    @Test
    public void aFavouriteFoundFromTheSearchRowFillsTheNumber() throws Exception {
        user.favourites.add(0, new JSONObject().put("id", 901).put("type", 1).put("name", "Office phone")
                .put("mobileNumber", "0771112223").put("lastReloadedPackageId", 31));
        Activity topUp = openTopUp("");
        topUp.findViewById(R.id.llSearchClicker).performClick();
        Activity picker = AppStart.settle(AppStart.start(shadowOf(topUp).peekNextStartedActivityForResult().intent));
        EditText search = picker.findViewById(R.id.etSearch);
        search.setText("office");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppStart.settle(picker);

        View row = find(picker.getWindow().getDecorView(), "Office phone");
        while (row.getId() != R.id.llBackground) row = (View) row.getParent();
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        returnResult(topUp, picker);

        assertEquals("077 111 2223", ((TextInputLayout) topUp.findViewById(R.id.tilEtMobileNumber)).getEditText().getText().toString());
    }

    @Test
    public void anInvalidNumberShowsTheCodesMessage() {
        Activity topUp = openTopUp("12345");
        assertFalse(topUp.findViewById(R.id.btnPay).isEnabled());
        assertTrue(AppStart.visibleTexts(topUp).contains(app.getString(R.string.invalid_mobile_number)));
    }
}
