/*
 * Confirms a payment amount before charging: onCreate reads product, card, type, account and promo
 * values from the intent extras, mounts the drawer menu and a PayButtonFragment, and filters the
 * amount field to digits and a point. Without a point the field holds at most 30 characters, and
 * with one it allows at most 2 digits after it. When the fragment reports a confirmed card through
 * onCardConfirmed, the typed amount is checked for emptiness and, if present, sent with the extras
 * through payFragment.submitPayment. Both back paths set RESULT_CANCELED for the caller.
 */
package com.zenvinix.mobile.activity;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.widget.Button;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;

import app.model.PaymentCard;

import org.greenrobot.eventbus.EventBus;

import app.dialog.DrawerMenuFragment;
import app.dialog.PayButtonFragment;

import app.callback.DrawerNotificationItem;

import app.config.AppConstants;

/**
 * Second step of a payment: the amount and the payment details arrive in the intent extras and are
 * sent through PayButtonFragment once the amount has been entered.
 */
public class VerifyTransactionActivity extends BaseActivity implements PayButtonFragment.PaymentFragmentListener, DrawerMenuFragment.DrawerListener {

    private static final String TAG = "VerifyTransactionActivity";
    private PayButtonFragment payFragment;
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;
    private Button submitButton;
    private TextView amountField;
    /**
     * Filled from intent extras in onCreate; any missing extra stays null and is passed on as
     * null.
     */
    private String amount, selectedCardId, productId, paymentType, accountOrMobileNumber, promoCode, productType;

    /**
     * Only emptiness is checked, so "0" or "0." pass; on failure the field shows an error and the
     * caller goes no further.
     */
    private boolean validateAmount() {
        boolean valid = true;
        if (amountField.getText() == null || amountField.getText().toString().length() <= 0) {
            valid = false;
            amountField.setError("Please enter the acutalAmount");
        }
        return valid;
    }


    private void replaceFragment(Fragment fragment, int container, boolean isBack, String frgName) {
        try {
            FragmentTransaction ft;
            ft = getSupportFragmentManager().beginTransaction();
            ft.replace(container, fragment);
            if (isBack) {
                ft.addToBackStack(frgName);
            }

            ft.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onBackClicked() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onCardConfirmed(PaymentCard card, String message, boolean general) {
        boolean validTransfer = validateAmount();
        if (validTransfer) {
            if (payFragment != null) {
                // The text typed into the field is sent alongside the amount that came in the
                // extras.
                payFragment.submitPayment(amount, amountField.getText().toString(), selectedCardId, productId, paymentType, accountOrMobileNumber, promoCode, productType);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_transaction);
        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        if (getIntent() != null){
            amount = getIntent().getStringExtra(AppConstants.AMOUNT);
            selectedCardId = getIntent().getStringExtra(AppConstants.SELECTED_CARD_ID);
            productId = getIntent().getStringExtra(AppConstants.PRODUCT_ID);
            paymentType = getIntent().getStringExtra(AppConstants.PAYMENT_TYPE);
            accountOrMobileNumber = getIntent().getStringExtra(AppConstants.ACCOUNT_OR_MOBILE_NUMBER);
            promoCode = getIntent().getStringExtra(AppConstants.PROMO_CODE);
            productType = getIntent().getStringExtra("productType");
        }
        setupNavigationDrawer(drawerView, drawerLayout);

        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");


        amountField = findViewById(R.id.amountEt);
        submitButton = findViewById(R.id.submitButton);
        // DigitsKeyListener(false, true) accepts digits and a decimal point but no sign; the
        // override adds length rules before deferring to it.
        amountField.setFilters(new InputFilter[]{new DigitsKeyListener(false, true) {
            int maxLength = 30;
            int maxDecimals = 2;

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                // The check builds the text as it would be after the edit, with the new text
                // placed at the cursor or in place of the selection.
                String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());

                //check if the fields valid
                if (result.equals(".")) {
                    //if the first character . set result = 0.
                    return "0.";
                } else {
                    // Returning "" rejects the edit and keeps the old text. Without a point, a
                    // 31st character is refused, so 30 digits is the longest whole number.
                    if (result.indexOf(".") == -1) {
                        if (result.length() > maxLength) {
                            //if original does not contain decimal check the length against the max length.
                            return "";
                        }
                    } else {
                        //check decimal places.
                        result = result.substring(result.indexOf(".") + 1);
                        // Only the text after the first point is counted: with "12.34", typing 5
                        // at the end gives "12.345", whose tail "345" exceeds 2 and is refused;
                        // the 30-character limit is not checked once a point is present.
                        if (result.length() > maxDecimals) {
                            return "";
                        }
                    }
                }

                // Edits that pass the length checks still go through the digit filter, which can
                // strip characters the listener does not accept.
                return super.filter(source, start, end, dest, dstart, dend);
            }
        }});


        // The argument 2 is passed straight to PayButtonFragment.newInstance.
        payFragment = PayButtonFragment.newInstance(getString(R.string.verify_pay), 2);
        // Kept in payFragment so onCardConfirmed can call submitPayment on it; no back-stack entry
        // is added.
        replaceFragment(payFragment, R.id.pay_fragment_container, false, "pay_fragment_container");
    }


    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Registration lasts from onStart to onStop, and any error thrown by register is
            // ignored.
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onNotificationsUpdated() {
        // Entries are split on "\n \n" and an empty store counts 0; the drawer item at the
        // notification position is then rebuilt with that count.
        String dataArrayString = preferences.getString("in_app_notifications", "");
        int notificationCount = 0;
        if (dataArrayString.length() > 0) {
            String[] notifications = dataArrayString.split("\n \n");
            notificationCount = notifications.length;
        }

        if (drawerView != null) {
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notificationCount));
        }
    }

    /**
     * Does nothing when the fragment reports a payment result.
     */
    @Override
    public void onPaymentResultReturned() {

    }
}
