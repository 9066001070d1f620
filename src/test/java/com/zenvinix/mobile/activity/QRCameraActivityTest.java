package com.zenvinix.mobile.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.budiyev.android.codescanner.CodeScanner;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import app.config.AppConstants;
import app.jobs.BankAccountsJob;
import backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** QR pay: the home tile opens the camera; a merchant's code shown to it, the amount typed, paid at the checkout. */
@RunWith(RobolectricTestRunner.class)
public class QRCameraActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStub.User user;

    @Before
    public void signIn() throws Exception {
        user = AppStart.backend().signIn(app, "0771110016");
        user.transactions.clear();
        user.inAppCredits = 0;
        user.paymasterPoints = 0;
        user.loyaltyPoints = 0;
        user.refundedMoney = 0;
        user.cards.clear();
        user.bankAccounts.clear();
        AppStart.usePassword(user, "1234");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    private static String tlv(String tag, String value) {
        return tag + String.format("%02d", value.length()) + value;
    }

    /** Opens the camera and shows it a QR code of text; returns the screen that follows. */
    private static Activity scan(Activity camera, String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap frame = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) {
                frame.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        Field field = QRCameraActivity.class.getDeclaredField("codeScanner");
        field.setAccessible(true);
        assertTrue(((CodeScanner) field.get(camera)).decodeFrame(frame));
        return AppStart.settle(camera);
    }

    /** Pays at the checkout with the method it picked, behind the payment password. */
    private static Activity pay(Activity checkout) {
        checkout.findViewById(R.id.btnNext).performClick();
        AppStart.settle(checkout);
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) checkout).getSupportFragmentManager()
                .findFragmentByTag("enter_acount_password_dialog_fragment");
        AppStart.enterCode(dialog.getDialog(), "1234");
        dialog.getDialog().findViewById(R.id.proceedBtn).performClick();
        return AppStart.settle(checkout);
    }

    @Test
    public void aScannedMerchantIsPaidFromInAppCreditAndRecorded() throws Exception {
        user.inAppCredits = 100000;
        user.extra.put("dashboardMenuItemList", new JSONArray().put(new JSONObject().put("id", AppConstants.MENU_ITEM_QR)
                .put("enabled", true)).toString());
        Activity dashboard = AppStart.settle(AppStart.start(new Intent(app, DashboardActivity.class)));
        RecyclerView tiles = dashboard.findViewById(R.id.home_menu_list);
        tiles.scrollToPosition(0);
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        tiles.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.llItemClickArea).performClick();
        String merchantQr = tlv("00", "01") + tlv("26", "0012MERCHANT0042") + tlv("59", "Tea House")
                + tlv("60", "Colombo") + tlv("62", tlv("05", "INV-7731"));
        Activity camera = AppStart.settle(dashboard);
        assertEquals(QRCameraActivity.class, camera.getClass());

        Activity details = scan(camera, merchantQr);

        assertEquals(QRDetailsActivity.class, details.getClass());
        assertTrue(AppStart.visibleTexts(details).contains("MERCHANT0042"));
        assertEquals("INV-7731", ((TextInputLayout) details.findViewById(R.id.tilEtReference)).getEditText().getText().toString());
        ((TextInputLayout) details.findViewById(R.id.tilEtAmount)).getEditText().setText("250");
        details.findViewById(R.id.btnSubmit).performClick();
        Activity checkout = AppStart.settle(details);
        assertEquals(TopUpAndBillPaymentActivity.class, checkout.getClass());

        Activity shown = pay(checkout);

        assertEquals(PaymentResultActivity.class, shown.getClass());
        assertEquals(75000, user.inAppCredits, 0.001);
        JSONObject paid = user.transactions.get(0);
        assertEquals(140, paid.getInt("transactionType"));
        assertEquals("MERCHANT0042", paid.getString("mobileOrAccountNumber"));
    }

    @Test
    public void aCodeWithoutAMerchantAccountIsRefusedOnTheCamera() throws Exception {
        Activity camera = AppStart.settle(AppStart.start(new Intent(app, QRCameraActivity.class)));

        Activity shown = scan(camera, tlv("00", "01") + tlv("59", "Tea House"));

        assertEquals(QRCameraActivity.class, shown.getClass());
        assertTrue(AppStart.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(app.getString(R.string.invalid_qr_code)));
    }

    @Test
    public void aCodeWithoutAReferenceWaitsForOneOfTwoCharactersOrMore() throws Exception {
        String merchantQr = tlv("00", "01") + tlv("27", "0012MERCHANT0077") + tlv("59", "Bakery");
        Activity details = scan(AppStart.settle(AppStart.start(new Intent(app, QRCameraActivity.class))), merchantQr);
        EditText reference = ((TextInputLayout) details.findViewById(R.id.tilEtReference)).getEditText();
        ((TextInputLayout) details.findViewById(R.id.tilEtAmount)).getEditText().setText("100");

        reference.setText("A");
        assertFalse(details.findViewById(R.id.btnSubmit).isEnabled());
        reference.setText("A1");
        assertTrue(details.findViewById(R.id.btnSubmit).isEnabled());
    }

    @Test
    public void aScannedMerchantIsPaidFromTheLinkedBankAccount() throws Exception {
        user.bankAccounts.add(new JSONObject().put("id", 57).put("state", "ACTIVE").put("accountNumber", "001234567016").put("bankName", "Test Bank")
                .put("bankCode", "7010").put("defaultStatus", 1).put("recordStatus", 1));
        Activity dashboard = AppStart.settle(AppStart.start(new Intent(app, DashboardActivity.class)));
        PayMasterApplication.getInstance().getJobManager().addJobInBackground(new BankAccountsJob());
        AppStart.settle(dashboard);
        String merchantQr = tlv("00", "01") + tlv("26", "0012MERCHANT0091") + tlv("59", "Book Shop") + tlv("62", tlv("05", "INV-88"));
        Activity details = scan(AppStart.settle(AppStart.start(new Intent(app, QRCameraActivity.class))), merchantQr);
        ((TextInputLayout) details.findViewById(R.id.tilEtAmount)).getEditText().setText("400");
        details.findViewById(R.id.btnSubmit).performClick();

        Activity shown = pay(AppStart.settle(details));

        assertEquals(PaymentResultActivity.class, shown.getClass());
        JSONObject paid = user.transactions.get(0);
        assertEquals(140, paid.getInt("transactionType"));
        assertEquals(3, paid.getInt("paymentMethod"));
        assertEquals("MERCHANT0091", paid.getString("mobileOrAccountNumber"));
        assertEquals(40000, paid.getDouble("reloadOrUtilityPaymentAmountInPoints"), 0.001);
        user.bankAccounts.clear();
    }

    @Test
    public void theQrResultScreenShowsThePaymentAndHandsBackOk() {
        Activity result = AppStart.settle(AppStart.start(new Intent(app, QRPayResultActivity.class).putExtra("SUCCESS", true)
                .putExtra("accountOrMobileNumber", "MERCHANT0042").putExtra("productType", "140").putExtra("shouldSaveContact", true)));
        assertEquals(app.getString(R.string.qr_payment_successful), ((TextView) result.findViewById(R.id.resultText)).getText().toString());

        result.findViewById(R.id.continueBtn).performClick();

        assertTrue(result.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(result).getResultCode());
    }

    @Test
    public void theCameraStartsOnReturnAfterItIsAllowedInSettings() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        ActivityController<QRCameraActivity> camera = Robolectric.buildActivity(QRCameraActivity.class).setup();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        camera.pause().stop().restart().resume();

        Activity details = scan(camera.get(), tlv("00", "01") + tlv("26", "0012MERCHANT0042") + tlv("59", "Tea House"));

        assertEquals(QRDetailsActivity.class, details.getClass());
    }

    @Test
    public void aSecondDecimalPointIsNotTakenIntoTheAmount() throws Exception {
        Activity details = scan(AppStart.settle(AppStart.start(new Intent(app, QRCameraActivity.class))),
                tlv("00", "01") + tlv("26", "0012MERCHANT0042") + tlv("59", "Tea House"));
        EditText amount = ((TextInputLayout) details.findViewById(R.id.tilEtAmount)).getEditText();
        amount.setText("12.5");

        amount.append(".");
        amount.append("5");

        assertEquals("12.55", amount.getText().toString());
    }
}
