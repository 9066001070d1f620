/*
 * Shows a confirmation screen for a withdrawal request built from intent extras (amount, fee,
 * account number and bank name) and submits it only after the terms box is ticked and the user
 * passes a security check. Next calls confirmSecurity, which either shows the in-app password
 * dialog or launches the device credential screen. onPasswordEntered or onActivityResult then
 * calls submitRequest, which queues EwaWithdrawJob with the stored amount and secret. A ConfigPair
 * event, received only while registered between onStart and onStop, opens the result screen or an
 * error dialog. The activity also hosts the drawer menu and refreshes its notification count.
 */
package com.zenvinix.mobile.activity;

import app.config.AppConstants;
import app.dialog.DrawerMenuFragment;
import app.dialog.EnterPasswordDialogFragment;
import app.events.ConfigPair;
import app.callback.DrawerNotificationItem;
import app.jobs.DeleteAllPaymentMethodsJob;
import app.jobs.EwaWithdrawJob;
import app.model.TransferAccount;

import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EWARequestConfirmationActivity extends BaseActivity
        implements
        DrawerMenuFragment.DrawerListener,
        BaseActivity.TabSelectionListener,
        BaseActivity.KeyboardVisibilityListener,
        EnterPasswordDialogFragment.OnEnterPasswordInteractionListener {

    private static final String TAG = EWARequestConfirmationActivity.class.getSimpleName();

    //UI
    private PlaceHolderView placeHolderView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment menuFragment;
    private CustomFontButton nextButton;
    private CustomFontButton cancelButton;
    private AppCompatCheckBox termsCheckBox;
    private CustomFontTextView termsText;
    private CustomFontTextView totalAmountText;
    private CustomFontTextView accountNumberText;
    private CustomFontTextView bankNameText;
    private CustomFontTextView feeText;
    // Request data

    ArrayList<TransferAccount> items = new ArrayList<>();
    /**
     * Stays "0" unless the AMOUNT extra is present, and is then passed to EwaWithdrawJob unchanged
     * as a string.
     */
    private String amount = "0";
    /**
     * Filled only by onPasswordEntered; on the device credential path it keeps its initial value
     * when the job is created.
     */
    private String secret = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Inflate layout
        setContentView(R.layout.activity_ewa_request_confirmation);
        //Views
        totalAmountText = (CustomFontTextView) findViewById(R.id.tvTotalAmount);
        accountNumberText = findViewById(R.id.tvAccountNumber);
        bankNameText = findViewById(R.id.tvBankName);
        feeText = findViewById(R.id.tvFee);
        termsText = findViewById(R.id.tvCheckboxText);
        nextButton = findViewById(R.id.btnNext);
        cancelButton = findViewById(R.id.btnCancel);
        termsCheckBox = findViewById(R.id.checkbox1);
        //Read intents
        if (getIntent() != null) {
            if (getIntent().hasExtra("AMOUNT")) {
                amount = getIntent().getStringExtra("AMOUNT");
                // The amount is shown exactly as the string extra after the currency label, unlike
                // the fee, which is formatted as a number.
                totalAmountText.setText(String.format(Locale.ENGLISH, getString(R.string.lkr) + " " + getIntent().getStringExtra("AMOUNT")));
            }

            if (getIntent().hasExtra("FEE")) {
                // The fee is read as a double and rounded to whole units by %.0f, so 25.6 is shown
                // as 26 after the currency label.
                feeText.setText(String.format(Locale.ENGLISH, getString(R.string.lkr) + " %.0f", getIntent().getDoubleExtra("FEE", 0)));
            }

            if (getIntent().hasExtra("ACCOUNT_NUMBER")) {
                accountNumberText.setText(getIntent().getStringExtra("ACCOUNT_NUMBER"));
            }

            if (getIntent().hasExtra("BANK_NAME")) {
                bankNameText.setText(getIntent().getStringExtra("BANK_NAME"));
            }
        }

        //Button listeners
        //Back button

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel finishes without setting a result, while both back paths report
                // RESULT_OK.
                finish();
            }
        });

        termsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the terms screen does not tick the box; the user must still check it
                // here.
                startActivity(new Intent(EWARequestConfirmationActivity.this, MoneyTransferCommonTermsActivity.class));
            }
        });

        //Disable next button
        termsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Next is enabled exactly while the terms box is checked.
                setNextEnabled ( isChecked );
            }
        });
        // Next starts disabled and waits for the first check event to enable it.
        setNextEnabled(false);

        placeHolderView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        menuFragment = DrawerMenuFragment.newInstance(true, false, false);
        // No back stack entry is added, so back closes the activity instead of popping the drawer
        // fragment.
        addFragment(menuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupNavigationDrawer(placeHolderView, drawerLayout);
        hideKeyboardFromFocus(this);

        //Next button
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSecurity();
            }
        });
        setKeyboardVisibilityListener(this);

        setNextEnabled(false);
    }

    /**
     * Security option 1 shows the app's password dialog, whose onPasswordEntered callback submits.
     * Any other value, including the default 0, uses the device lock screen if one is set, with
     * the outcome handled in onActivityResult. With no secure lock nothing is submitted: if the
     * flag preference is set, all payment methods are queued for deletion, and an error dialog
     * says device security is required.
     */
    private void confirmSecurity() {
        if (preferences.getInt(AppConstants.USER_SECURITY_OPTION, 0) == 1) {
            FragmentManager manager = getSupportFragmentManager();
            EnterPasswordDialogFragment passwordDialogFragment = EnterPasswordDialogFragment.newInstance("", "", false);
            passwordDialogFragment.show(manager, "enter_acount_password_dialog_fragment");
        } else {
            KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (mKeyguardManager.isKeyguardSecure()) {
                Intent intent = mKeyguardManager.createConfirmDeviceCredentialIntent(
                        getString(R.string.password_confirmation),
                        getString(R.string.password_pin_confirmation));
                startActivityForResult(intent, AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE);
            } else {
                //Delete the payment methods

                if (preferences.getBoolean("delete_all_payment_options_for_user", false)) {
                    jobManager.addJobInBackground(new DeleteAllPaymentMethodsJob());
                }
                showErrorDialog(EWARequestConfirmationActivity.this, "", getResources().getString(R.string.device_security_is_mandatory), getResources().getString(R.string.ok), "", null, false, 0, false, 0, false);
            }
        }
    }

    /**
     * The loading indicator stays up until onPostEWARequestWebJobCompletedEvent hides it, and the
     * job runs off the main thread with the current amount and secret.
     */
    private void submitRequest() {
        showLoading();
        jobManager.addJobInBackground(new EwaWithdrawJob(amount, secret));
    }


    /**
     * Replaces whatever is in frameRes. Any exception from the transaction, such as committing
     * after state is saved, is printed and swallowed, so the drawer menu then simply does not
     * appear.
     */
    private void addFragment(Fragment fragment, int frameRes, boolean backStack, String name) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(frameRes, fragment);
            if (backStack) {
                transaction.addToBackStack(name);
            }
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only isSuccess, message and back reach the result screen: message is sent as the account or
     * mobile number and back as the save-contact flag. title, button1 and data are not read. The
     * extras always carry an empty transaction id and ask to return to the dashboard, and
     * onActivityResult only logs request code 65.
     */
    private void openResultScreen(boolean isSuccess, String title, String message, String button1, boolean back, Object data) {
        Intent resultActivity = new Intent(EWARequestConfirmationActivity.this, PaymentResultActivity.class);
        resultActivity.putExtra("SUCCESS", isSuccess);
        resultActivity.putExtra("action", "-2012");
        resultActivity.putExtra("transactionId", "");
        resultActivity.putExtra("accountOrMobileNumber", message);
        resultActivity.putExtra("productType", "-2012");
        resultActivity.putExtra("shouldSaveContact", back);
        resultActivity.putExtra("goBackToDashboard", true);
        startActivityForResult(resultActivity, 65);
    }

    @Override
    public void setTabSelected(boolean b) {

    }

    @Override
    public void onKeyboardVisibilityChanged(boolean visible) {

    }

    @Override
    public void onBackClicked() {
        // Reports RESULT_OK to the caller before closing, the same as the hardware back button.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onPasswordCancelled(Boolean isSecurePassword) {

    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer ( Gravity.RIGHT );
    }

    @Override
    public void onPasswordEntered(String password, Boolean isSecurePassword) {
        // Kept in a field because submitRequest reads it when it builds the withdraw job.
        this.secret = password;
        submitRequest();
    }

    /**
     * Changes both the enabled state and the background drawable, so the button's look matches
     * whether it accepts clicks.
     */
    public void setNextEnabled(boolean value) {
        if (value) {
            nextButton.setEnabled(true);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        } else {
            nextButton.setEnabled(false);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }
    }

    @Override
    public void onNotificationsUpdated() {
        // Notifications are stored in one preference string separated by "\n \n", so "a\n \nb\n
        // \nc" counts 3. An empty string counts 0 because split is skipped. The drawer item at the
        // notification position is rebuilt with the new count only once the drawer view has been
        // found.
        int count = 0;
        String serializedIds = preferences.getString("in_app_notifications", "");
        if (serializedIds.length() > 0)
            count = serializedIds.split("\n \n").length;
        if (placeHolderView != null) {
            placeHolderView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            placeHolderView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, EWARequestConfirmationActivity.this, count));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult1: " + requestCode);
        Log.d(TAG, "onActivityResult2: " + resultCode);
        // Only the device credential request can submit, and only when the user confirmed.
        // Cancelling the lock screen sends nothing and leaves Next enabled.
        if (requestCode == AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                submitRequest();
            }
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Delivered on the main thread, so views and dialogs can be used directly. Any key other than
     * SUCCESS (case ignored) counts as failure. The server message is shown unless it is null,
     * empty or the text "null", in which case the default error message is used.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostEWARequestWebJobCompletedEvent(ConfigPair pair) {
        hideLoading();
        if (pair.getKey().equalsIgnoreCase(AppConstants.SUCCESS)) {
            openResultScreen(true,  "", "", "", false, null);
        } else {
            if (pair.getValue() != null && !pair.getValue().equalsIgnoreCase("") && !pair.getValue().equalsIgnoreCase("null"))
                showErrorDialog(EWARequestConfirmationActivity.this, null, pair.getValue(), getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
            else {
                showErrorDialog(EWARequestConfirmationActivity.this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {

            // EventBus throws if this subscriber is already registered; that error, like any other
            // here, is ignored.
            EventBus.getDefault().register(this);
        } catch (Throwable e) {

        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Because of this unregister, an event posted while the activity is stopped is not
        // delivered to it.
        EventBus.getDefault().unregister(this);
    }
}
