/*
 * A form for redeeming a voucher against a 10-digit mobile number. Two text watchers enable the
 * pay button only when the number has exactly 10 characters, its first three characters appear in
 * the allowed-prefix list in preferences, and the voucher has at least four characters. Pressing
 * pay asks for confirmation in one of two ways: a password dialog fragment, whose
 * onPasswordEntered callback submits, or the device credential screen, whose RESULT_OK in
 * onActivityResult submits. submitReload queues a RedeemVoucherJob, and the outcome arrives as an
 * Article on EventBus, which either opens PaymentResultActivity or shows an error dialog. A local
 * broadcast receiver shows incoming profile and account push messages as a blue notification.
 */
package com.zenvinix.mobile.activity;

import app.config.AppConstants;
import app.callback.DrawerNotificationItem;
import app.dialog.DrawerMenuFragment;
import app.dialog.EnterPasswordDialogFragment;
import app.events.Article;
import app.jobs.DeleteAllPaymentMethodsJob;
import app.jobs.RedeemVoucherJob;
import app.model.ApiError;
import app.model.AccountInfo;
import app.model.ProfileUpdate;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;
import android.widget.EditText;

import notification.NotificationHelper;

import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Screen for reloading a mobile number with a voucher code.
 */
public class VoucherReloadActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, EnterPasswordDialogFragment.OnEnterPasswordInteractionListener {
    private static final String TAG = VoucherReloadActivity.class.getSimpleName();
    private final int reloadMode = 1;
    private PlaceHolderView placeholderView;
    private DrawerMenuFragment drawerMenuFragment;
    private DrawerLayout drawerLayout;
    private CustomFontTextView messageView;
    private EditText mobileNumberField, voucherCodeField;
    private RelativeLayout contactLayout;
    private CustomFontButton payButton;
    /**
     * Holds the value entered in the password dialog and is passed as the third RedeemVoucherJob
     * argument; it stays empty when the device credential path submits.
     */
    private String customValue = "";
    /**
     * Registered on the local broadcast manager in onCreate and unregistered in onDestroy, so it
     * handles NOTIFICATED_RECIEVED broadcasts sent between those two calls.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int pushType = intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            // Only a push_intent_data extra of type ProfileUpdate or AccountInfo produces a
            // notification; any other payload, or a missing one, is ignored.
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {

                    final ProfileUpdate pu =
                            (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    // The notification is anchored to the mobile number field, then the same
                    // singleton is fetched again so its view can be tinted blue before show.
                    NotificationHelper.make(mobileNumberField, VoucherReloadActivity.this,
                            NotificationHelper.TYPE_DEFAULT, pu.getMessage(),
                            NotificationHelper.DURATION_DEFAULT);
                    NotificationHelper.getInstance().getView()
                            .setBackgroundColor(VoucherReloadActivity.this.getResources()
                                    .getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();

                } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {

                    final AccountInfo ai =
                            (AccountInfo) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    // Same display as the ProfileUpdate branch, using the account message instead.
                    NotificationHelper.make(mobileNumberField, VoucherReloadActivity.this,
                            NotificationHelper.TYPE_DEFAULT, ai.getMessage(),
                            NotificationHelper.DURATION_DEFAULT);
                    NotificationHelper.getInstance().getView()
                            .setBackgroundColor(VoucherReloadActivity.this.getResources()
                                    .getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();

                }
            }
        }

    };

    @Override
    public void onBackPressed() {
        // Finishes without setting a result, unlike onBackClicked, which sets RESULT_CANCELED
        // first.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voucher_reload);
        placeholderView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        messageView = findViewById(R.id.tvMessage);
        payButton = findViewById(R.id.btnPay);
        contactLayout = findViewById(R.id.rl_contact);

        mobileNumberField = findViewById(R.id.etMobileNumber);
        voucherCodeField = (EditText) findViewById(R.id.etVoucherCode);

        // The button starts disabled with the inactive drawable, and only the two text watchers
        // below change that.
        payButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        payButton.setEnabled(false);

        mobileNumberField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: typing the tenth digit of a number whose first three digits are
                // allowed, with a voucher of four or more characters already entered, hides the
                // keyboard and enables pay; with a shorter voucher, focus moves to the voucher
                // field and the button is left as it was.
                if (mobileNumberField.length() == 10) {
                    // substring(0, 3) cannot overflow here because the length was just checked to
                    // be 10.
                    if (isTelcoAllowed(mobileNumberField.getText().toString().substring(0, 3))) {
                        if (voucherCodeField.getText().toString().length() >= 4) {
                            hideKeyboardFromFocus(VoucherReloadActivity.this);
                            payButton.setBackground(ContextCompat.getDrawable(VoucherReloadActivity.this,
                                    R.drawable.round_button_blue));
                            payButton.setEnabled(true);
                        } else {
                            voucherCodeField.requestFocus();
                        }

                    } else {
                        payButton.setBackground(ContextCompat.getDrawable(VoucherReloadActivity.this,
                                R.drawable.inactive_round_button_blue));
                        payButton.setEnabled(false);
                    }
                } else {
                    payButton.setBackground(ContextCompat.getDrawable(VoucherReloadActivity.this,
                            R.drawable.inactive_round_button_blue));
                    payButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        voucherCodeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-checks all three conditions on every voucher edit, so deleting voucher
                // characters until fewer than four remain disables the button again.
                if (mobileNumberField.length() == 10) {
                    if (isTelcoAllowed(mobileNumberField.getText().toString().substring(0, 3))
                            && voucherCodeField.getText().toString().length() >= 4) {
                        payButton.setBackground(ContextCompat.getDrawable(VoucherReloadActivity.this,
                                R.drawable.round_button_blue));
                        payButton.setEnabled(true);
                    } else {
                        payButton.setBackground(ContextCompat.getDrawable(VoucherReloadActivity.this,
                                R.drawable.inactive_round_button_blue));
                        payButton.setEnabled(false);
                    }
                } else {
                    payButton.setBackground(ContextCompat.getDrawable(VoucherReloadActivity.this,
                            R.drawable.inactive_round_button_blue));
                    payButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        contactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ACTION_DIAL opens the dialer with the number stored under
                // ADD_CARD_CONTACT_NUMBER already filled in; it does not place the call.
                String phoneNumberOnBack = preferences
                        .getString("ADD_CARD_CONTACT_NUMBER", "");
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:" + phoneNumberOnBack));
                startActivity(callIntent);
            }
        });

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmPayment();
            }
        });

        // The drawer menu fragment is placed without a back stack entry, then the navigation
        // drawer is wired to the placeholder and drawer views.
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupNavigationDrawer(placeholderView, drawerLayout);

        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver,
                new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        // The EventBus registration made in onStart is only undone here, so job results are still
        // delivered while the activity is stopped.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Return point for the device credential screen started by confirmPayment; only RESULT_OK
        // submits, and a cancel leaves the form and customValue unchanged.
        if (requestCode == AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                submitReload(mobileNumberField.getText().toString(), voucherCodeField.getText()
                        .toString());
            }
        }
    }

    private void confirmPayment() {
        // Option 1 uses the password dialog, whose result arrives in onPasswordEntered; any other
        // value, including the default 0, goes through the device keyguard.
        int securityOption = preferences.getInt(AppConstants.USER_SECURITY_OPTION, 0);

        if (securityOption == 1) {
            FragmentManager manager = getSupportFragmentManager();
            EnterPasswordDialogFragment enterPasswordDialog =
                    EnterPasswordDialogFragment.newInstance("", "", false);
            enterPasswordDialog
                    .show(manager,
                            "enter_acount_password_dialog_fragment");
        } else {
            KeyguardManager manager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            // Without a secure lock screen the reload cannot go ahead: if the
            // delete_all_payment_options_for_user flag is set, a job deleting all payment methods
            // is queued, and in every case a dialog states that device security is mandatory.
            if (manager.isKeyguardSecure()) {
                Intent confirmationIntent =
                        manager.createConfirmDeviceCredentialIntent(
                                getString(R.string.password_confirmation),
                                getString(R.string.password_pin_confirmation));
                startActivityForResult(confirmationIntent, AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE);
            } else {

                if (preferences.getBoolean("delete_all_payment_options_for_user", false)) {
                    jobManager.addJobInBackground(new DeleteAllPaymentMethodsJob());
                }

                showErrorDialog(this, "",
                        getResources().getString(R.string.device_security_is_mandatory),
                        getResources().getString(R.string.ok), "", null, false, 0, false, 0L, false);
            }
        }
    }

    // The prefix must be one of the comma separated operator prefixes stored in the preferences.
    private Boolean isTelcoAllowed(String mobileIndex) {
        // Splits on commas with the surrounding whitespace dropped; for example a stored "071,
        // 072" yields "071" and "072", so the prefix "072" matches and "07" does not.
        String allowedTelcos =
                preferences.getString(AppConstants.ALLOWED_TELCOS, "");
        if (allowedTelcos != null && Arrays.asList(allowedTelcos.split("\\s*,\\s*"))
                .contains(mobileIndex)) {
            return true;
        }

        return false;
    }

    private void replaceFragment(Fragment fragment, int containerId, boolean backStack, String tag) {
        try {
            // Only when backStack is true is the transaction added to the back stack, under the
            // tag. Back navigation is handled by the onBackPressed override, which calls finish().
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(containerId, fragment);
            if (backStack) {
                fragmentTransaction.addToBackStack(tag);
            }
            fragmentTransaction.commit();
        } catch (Exception e) {
            // Any failure while building or committing the transaction is only printed, so the
            // drawer may simply be absent.
            e.printStackTrace();
        }
    }

    /**
     * The job's outcome is delivered to the EventBus subscriber below, which hides the loading
     * indicator shown here.
     */
    private void submitReload(String mobileNumber, String voucherCode) {
        if (requiresNetwork()) {
            showLoading();
            // The voucher is upper-cased before queuing, so "ab12" is sent as "AB12".
            jobManager.addJobInBackground(new RedeemVoucherJob(mobileNumber,
                    voucherCode.toUpperCase(), customValue));
        } else {
            // Without a network only a snackbar is shown and no job is queued.
            showSnackbar(mobileNumberField,
                    getString(R.string.no_internet_connetion));
        }
    }

    private void openResultScreen(boolean success, String action,
                                  String accountName, String productType, boolean saveContact) {
        // Packs the outcome into extras for PaymentResultActivity; transactionId is always empty
        // and productId is "-1", and this screen finishes right after starting it.
        Intent i =
                new Intent(VoucherReloadActivity.this, PaymentResultActivity.class);
        i.putExtra("SUCCESS", success);
        i.putExtra("action", action);
        i.putExtra("transactionId", "");

        i.putExtra("accountOrMobileNumber",
                accountName);
        i.putExtra("productType", productType);
        i.putExtra("shouldSaveContact", saveContact);
        i.putExtra("productId", "-1");
        i.putExtra("trialEnabled", false);

        startActivityForResult(i, AppConstants.REQUEST_CODE_PAYMENT_RESULT_ACTIVITY);
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Guarded because onStart runs again after every stop, and this class does not unregister
        // in onStop.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Handles each Article posted on the default bus while registered: a name equal to SUCCESS,
     * ignoring case, clears IS_CUSTOM_VALUE_RELOAD and opens the result screen with the event path
     * as the account or mobile number; ERROR shows the ApiError message when it is non-empty;
     * everything else, including a null name, shows the default error.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostTransactionDirectAmountPayWebJobCompletedEvent(Article event) {
        hideLoading();

        if (event.getName() != null
                && event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
            hideLoading();

            openResultScreen(true, "1", event.getPath(), "-1", false);

        } else {
            String errorMessage = getString(R.string.default_error_message);
            if (event.getName() != null
                    && event.getName().equalsIgnoreCase(AppConstants.ERROR)) {
                hideLoading();
                if (event.getPayload() != null) {
                    // The payload of an ERROR event is taken to be an ApiError.
                    ApiError error = (ApiError) event.getPayload();
                    errorMessage =
                            error.getMessage() != null
                                    && !error.getMessage()
                                    .equalsIgnoreCase("") ?
                                    error.getMessage() :
                                    getString(R.string.default_error_message);
                }
            } else {
                hideLoading();
                errorMessage = getString(R.string.default_error_message);
            }

            showErrorDialog(this, null, errorMessage,
                    getResources().getString(R.string.ok), null, null, false, 0, false, 0L, false);
        }
    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onNotificationsUpdated() {
        int notifications = 0;
        String existingNotifications =
                preferences.getString("in_app_notifications", "");
        // Entries are separated by "\n \n", so "a\n \nb" counts as 2; an empty preference gives 0.
        if (existingNotifications.length() > 0) {
            String[] temp = existingNotifications.split("\n \n");
            notifications = temp.length;
        }
        if (placeholderView != null) {
            // The drawer item at DRAWER_NOTIFICATION_POSITION is removed and re-added so that it
            // shows the new count.
            placeholderView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            placeholderView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(VoucherReloadActivity.this, 8, VoucherReloadActivity.this, notifications));
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackClicked() {
        // The drawer's back action reports RESULT_CANCELED to the caller before finishing.
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Cancelling the dialog leaves the form, the button and customValue as they are.
     */
    @Override
    public void onPasswordCancelled(Boolean isFingerPrint) {

    }

    @Override
    public void onPasswordEntered(String password, Boolean isFingerPrint) {
        // customValue is set before submitReload so that the entered value travels with the
        // RedeemVoucherJob.
        customValue = password;
        submitReload(mobileNumberField.getText().toString(), voucherCodeField.getText()
                .toString());
    }

}
