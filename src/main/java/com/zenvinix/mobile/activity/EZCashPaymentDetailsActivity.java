/*
 * Collects an eZ Cash mobile number and pays an amount, product and account handed in by the
 * launching intent, then polls until the payment settles. The pay button resets the poll counter
 * and asks for either the app password or the device credential. Either success opens a
 * confirmation dialog with request code 1990, and its OK calls makePayment, which queues
 * EzCashPayJob. The ParsedMessage reply arrives over EventBus in
 * onPostEZCashPayWebJobCompletedEvent. A success reply stores requestId and starts
 * checkPaymentStatus, whose TokenPair replies open the result screen, poll again after a delay,
 * or stop; any other reply shows an error, retry or promo dialog. EventBus is registered in
 * onStart and the local push receiver in onCreate, and both are released in onDestroy.
 */
package com.zenvinix.mobile.activity;

import app.jobs.AccountValidationJob;
import app.jobs.DeleteAllPaymentMethodsJob;
import app.jobs.EzCashPayJob;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.dialog.CheckBoxDialog;
import app.dialog.DrawerMenuFragment;
import app.dialog.EnterPasswordDialogFragment;
import app.events.ParsedMessage;
import app.events.TokenPair;
import app.model.AccountInfo;
import app.model.ApiError;
import app.model.ProfileUpdate;

import com.google.android.material.textfield.TextInputLayout;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import notification.NotificationHelper;

import app.text.SpacingTextWatcher;

import listeners.DialogCallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the drawer, checkbox-dialog and password-dialog listeners so those components call
 * straight back into this screen. preferences, preferencesEditor, jobManager and the loading and
 * dialog helpers are not declared here, so they come from the superclass.
 */
public class EZCashPaymentDetailsActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener,
        CheckBoxDialog.CheckBoxDialogListener, EnterPasswordDialogFragment.OnEnterPasswordInteractionListener {

    private static final String TAG = "EZCashPaymentDetailsActivity";
    /**
     * Raw amount sent to EzCashPayJob as String.valueOf(amount), for example 1500.0 becomes
     * "1500.0"; Bundle.getDouble leaves it 0.0 when the extra is absent.
     */
    private double amount = 0.00;
    /**
     * Amount shown in the read-only amount field and also passed unchanged to EzCashPayJob.
     */
    private double labelAmount = 0.00;
    private int productId = 0;
    private String accountNumber = "";
    /**
     * Shared with cancelCountDownTimer and the dialog's own listeners, so only the most recently
     * shown warning dialog is reachable through it.
     */
    private Dialog warningDialog;
    /**
     * Drives the auto-confirm countdown of the warning dialog; every dismissal path cancels it so
     * onFinish cannot call the callback a second time.
     */
    private CountDownTimer countDownTimer;
    private final int initialStatus = 1;
    /**
     * Despite its name, this holds the password typed into EnterPasswordDialogFragment and is
     * passed to makePayment as magicCard. It stays empty when the user confirms with the device
     * credential instead.
     */
    private String mobileNumber = "";
    private String promoCode = "";
    private final String emptyText = "";
    /**
     * Request id parsed from a successful pay reply and handed to AccountValidationJob; each pay
     * reply first resets it to 0.
     */
    private int requestId = 0;
    /**
     * Number of status checks already queued; compared with the frontend_ezcash_status_check_times
     * preference in checkPaymentStatus.
     */
    private int statusCheckCount = 0;
    /**
     * Last pay reply. The completed-status handler reads action, account or mobile number, product
     * type and save-contact flag from it, so a pay reply must have arrived before a completed
     * check.
     */
    private ParsedMessage webJobResponse = null;
    /**
     * Status message from the most recent pending check reply.
     */
    private String pendingStatus = "";
    private PlaceHolderView placeHolderView;
    private DrawerMenuFragment drawerMenuFragment;
    private DrawerLayout drawerLayout;
    private CustomFontButton payButton;
    private TextInputLayout amountLayout;
    private TextInputLayout mobileNumberLayout;
    private RelativeLayout contactLayout;
    private LinearLayout errorLayout;

    @Override
    public void onPositive(int requestCode, boolean shouldShowCheckbox) {
        // 1990 is the request code of the EZ Cash PIN confirmation dialog
        if (requestCode == 1990) {
            // Every payment path passes "1" as the payment option and the stored password as the
            // last argument, so retries from the error dialog resend the same values.
            makePayment("1", this.promoCode, this.mobileNumber);
        }
    }

    /**
     * Cancelling the confirmation dialog queues nothing; the user can press pay again.
     */
    @Override
    public void onNegative(int requestCode, boolean shouldShowCheckbox) {

    }

    /**
     * Sets RESULT_CANCELED explicitly before finishing, so the caller of startActivityForResult
     * sees a cancelled result.
     */
    @Override
    public void onBackClicked() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onPasswordCancelled(Boolean shouldDelete) {
    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Password path of authentication. The entered text is kept for makePayment, and the
     * confirmation dialog shows the number currently in the mobile field. Its request code 1990
     * routes the OK press to onPositive.
     */
    @Override
    public void onPasswordEntered(String password, Boolean shouldDelete) {
        this.mobileNumber = password;
        String message = String.format(getString(R.string.enter_your_ezcash_pin), mobileNumberLayout.getEditText().getText());
        showAppPopup("", message, getString(R.string.ok), "", true, 1990, false);
    }

    @Override
    public void onNotificationsUpdated() {
        // Notifications are stored as one string with entries separated by "\n \n"; for example
        // "a\n \nb" counts as 2.
        String notifications = this.preferences.getString("in_app_notifications", emptyText);
        // The length guard is needed because splitting an empty string still yields one element,
        // which would report 1 instead of 0.
        int not = notifications.length() > 0 ? notifications.split("\n \n").length : 0;
        // The drawer item at NOTIFICATION_ITEM_POSITION is rebuilt with the new count through the
        // placeholder view. The call is skipped while the view is unset.
        if (placeHolderView != null) {
            placeHolderView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            placeHolderView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(EZCashPaymentDetailsActivity.this,
                    8, EZCashPaymentDetailsActivity.this, not));
        }
    }

    /**
     * Only a successful device-credential check continues to the same confirmation dialog the
     * password path shows. A cancelled check, and the result screen's request code 65, fall
     * through without action.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE && resultCode == RESULT_OK) {
            String message = String.format(getString(R.string.enter_your_ezcash_pin), mobileNumberLayout.getEditText().getText());
            showAppPopup("", message, getString(R.string.ok), "", true, 1990, false);
        }
    }

    /**
     * Chooses how the user proves identity before paying. Option 1 uses the app password dialog,
     * which answers through onPasswordEntered. Any other value uses the lock-screen credential,
     * which answers through onActivityResult. Without a secure lock screen, no payment can start.
     */
    private void requestUserAuthentication() {
        int option = this.preferences.getInt(AppConstants.USER_SECURITY_OPTION, 0);

        String.format(getString(R.string.enter_your_ezcash_pin), mobileNumberLayout.getEditText().getText());
        if (option == 1) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            EnterPasswordDialogFragment dialog = EnterPasswordDialogFragment.newInstance("", "", false);
            dialog.show(fragmentManager, "enter_acount_password_dialog_fragment");
        } else {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager.isKeyguardSecure()) {
                Intent i = keyguardManager.createConfirmDeviceCredentialIntent(
                        getString(R.string.password_confirmation),
                        getString(R.string.password_pin_confirmation));
                startActivityForResult(i, AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE);
            } else {
                // When the preference asks for it, all saved payment methods are deleted before
                // the error is shown.
                boolean shouldDelete = this.preferences.getBoolean("delete_all_payment_options_for_user", false);
                if (shouldDelete) {
                    this.jobManager.addJobInBackground(new DeleteAllPaymentMethodsJob());
                }
                // The error dialog gets no callback, so authentication ends here and nothing is
                // queued.
                showErrorDialog(EZCashPaymentDetailsActivity.this
                        , ""
                        , getResources().getString(R.string.device_security_is_mandatory)
                        , getResources().getString(R.string.ok)
                        , ""
                        , null
                        , Boolean.FALSE
                        , 0
                        , false
                        , 0L
                        , false);
            }
        }
    }

    /**
     * Null-guarded because the timer exists only after a warning dialog has been shown.
     */
    private void cancelCountDownTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    // Polls the payment status until the configured number of checks is exceeded
    private void checkPaymentStatus() {
        // The test uses <=, so with the default limit of 6 and a count reset to 0 by the pay
        // button, checks run at counts 0 to 6, seven in all. The eighth call shows the failure
        // dialog.
        if (this.statusCheckCount <= this.preferences.getInt("frontend_ezcash_status_check_times", 6)) {
            // The count is incremented before the job is queued, so a job that never answers still
            // uses up one attempt.
            this.statusCheckCount++;
            showLoading();

            this.jobManager.addJobInBackground(new AccountValidationJob(this.requestId));
        } else {
            showErrorDialog(EZCashPaymentDetailsActivity.this
                    , ""
                    , getString(R.string.ezcash_payment_failed_message)
                    , getString(R.string.ok)
                    , ""
                    , null
                    , Boolean.FALSE
                    , 0
                    , false
                    , 0L
                    , false);
        }
    }

    /**
     * The pay button is enabled only when the field passes validateField and
     * CryptoUtils.getTelcoName returns "Dialog" in any letter case. Every other outcome
     * leaves it inactive.
     */
    private void enableDisablePayButton() {
        Log.d(TAG, "enableDisablePayButton1");
        if (validateField(mobileNumberLayout)) {
            Log.d(TAG, "enableDisablePayButton2");

            String input = CryptoUtils.getTelcoName(mobileNumberLayout.getEditText().getText().toString(), preferences);
            Log.d(TAG, "enableDisablePayButton3: " + input);
            if (input.equalsIgnoreCase("Dialog")) {
                payButton.setBackground(ContextCompat.getDrawable(EZCashPaymentDetailsActivity.this, R.drawable.round_button_blue));
                payButton.setEnabled(true);
                // Once a number is accepted, the field stops taking focus and the keyboard is
                // hidden. The touch listener set in onCreate makes it focusable again when the
                // user taps it.
                mobileNumberLayout.getEditText().setFocusable(false);
                hideKeyboardFromFocus(EZCashPaymentDetailsActivity.this);
            } else {
                payButton.setBackground(ContextCompat.getDrawable(EZCashPaymentDetailsActivity.this, R.drawable.inactive_round_button_blue));
                payButton.setEnabled(false);
            }
        } else {
            Log.d(TAG, "enableDisablePayButton4");
            payButton.setBackground(ContextCompat.getDrawable(EZCashPaymentDetailsActivity.this, R.drawable.inactive_round_button_blue));
            payButton.setEnabled(false);
        }
    }

    /**
     * Wrapped in runOnUiThread because it is reached from dialog and countdown callbacks. The
     * mobile number is read from the field when the job is built, not when the method is called.
     */
    private void makePayment(String paymentOption, String promoCode, String magicCard) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading();
                // requiresNetwork comes from the superclass. When it returns false, the loading
                // indicator shown just above is hidden again and a snackbar is anchored to the pay
                // button.
                if (requiresNetwork()) {
                    jobManager.addJobInBackground(new
                            EzCashPayJob(String.valueOf(amount)
                            , "" + productId
                            , paymentOption
                            , accountNumber
                            , promoCode
                            , paymentOption
                            , magicCard
                            , labelAmount
                            , mobileNumberLayout.getEditText().getText().toString()));
                } else {
                    hideLoading();
                    showSnackbar(payButton, getString(R.string.no_internet_connetion));
                }
            }
        });
    }

    /**
     * Puts the fragment into frameId and adds a back-stack entry, named by tag, only when
     * backstack is true. Any exception is printed and swallowed, so the screen still opens
     * without the drawer menu.
     */
    private void loadFragment(Fragment fragment, int frameId, boolean backstack, String tag) {
        try {
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = supportFragmentManager.beginTransaction();
            transaction.replace(frameId, fragment);
            if (backstack)
                transaction.addToBackStack(tag);
            transaction.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void setupMobileNumberField() {
        mobileNumberLayout.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
        mobileNumberLayout.getEditText().setHint("077 123 4567");
        // The 12-character cap fits the hint format: ten digits plus two separators, as in "077
        // 123 4567".
        mobileNumberLayout.getEditText().setFilters(new InputFilter[]{CryptoUtils.DIGITS_FILTER, new InputFilter.LengthFilter(12)});
        int spaceEvery3Digits = 3;
        int spacePostion3Digits = 6;
        // The watcher is attached before any text is set, so the prefilled numbers below pass
        // through it too.
        mobileNumberLayout.getEditText().addTextChangedListener(new SpacingTextWatcher(mobileNumberLayout.getEditText(), " ", spaceEvery3Digits, spacePostion3Digits));
        String mobile = this.preferences.getString(AppConstants.USER_MOBILE_NUMBER, "");
        String cCode = this.preferences.getString(AppConstants.COUNTRY_CODE, "");
        // An ACCOUNT_NUMBER extra takes priority over the user's own number. The own number is
        // used only when the stored country code equals +94.
        if (!getIntent().hasExtra("ACCOUNT_NUMBER")) {
            if (cCode.equalsIgnoreCase("+94")) {
                mobileNumberLayout.getEditText().setText(CryptoUtils.formatMobileNumber(mobile));
            }
        } else {
            // The extra is removed once applied. onCreate then leaves it in place of the saved
            // ezcashNumber.
            mobileNumberLayout.getEditText().setText(CryptoUtils.formatMobileNumber(getIntent().getStringExtra("ACCOUNT_NUMBER")));
            getIntent().removeExtra("ACCOUNT_NUMBER");
        }
        mobileNumberLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus changes only refresh the error display; the pay button state is left
                // unchanged.
                validateField(mobileNumberLayout);
            }
        });
        mobileNumberLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's Done action re-evaluates the pay button. Returning false
                // lets the default editor action run as well.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    enableDisablePayButton();
                }
                return false;
            }
        });
    }

    /**
     * Opens the result screen with request code 65. The transaction id is always empty and trial
     * is always off; the other values come from the pay reply.
     */
    private void openPaymentResult(boolean success, String action, String accountORmobileNumber, String productType, boolean shouldSaveContact) {
        Intent intent = new Intent(EZCashPaymentDetailsActivity.this, EZCashPaymentResultActivity.class);
        intent.putExtra("SUCCESS", success);
        intent.putExtra("action", action);
        intent.putExtra("transactionId", "");
        intent.putExtra("accountOrMobileNumber", accountORmobileNumber);
        intent.putExtra("productType", productType);
        intent.putExtra("shouldSaveContact", shouldSaveContact);
        intent.putExtra("trialEnabled", false);
        startActivityForResult(intent, 65);
    }

    /**
     * Only the mobile number field is checked; any other layout returns true. An empty field fails
     * with a null message, a non-empty invalid number fails with the invalid-number message, and a
     * valid number clears the error through the same call.
     */
    private boolean validateField(TextInputLayout field) {
        boolean validation = true;
        if (field == mobileNumberLayout) {
            if (!CryptoUtils.isValidMobileNumber(field.getEditText().getText().toString())) {
                if (field.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(field, null, errorLayout, EZCashPaymentDetailsActivity.this);
                    validation = false;
                } else {
                    CryptoUtils.showFieldError(field, getString(R.string.invalid_mobile_number), errorLayout, EZCashPaymentDetailsActivity.this);
                    validation = false;
                }
            } else
                CryptoUtils.showFieldError(field, null, errorLayout, EZCashPaymentDetailsActivity.this);
        }
        return validation;
    }

    /**
     * Shows a full-screen, two-button dialog whose first button counts down and then confirms by
     * itself. Both buttons and the timer cancel the timer, dismiss the dialog and then call the
     * callback.
     */
    protected void showWarningDialog(Context _context, String title, String message, String okButton, boolean cancean, int countDown, final DialogCallback callback) {
        warningDialog = new Dialog(EZCashPaymentDetailsActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        warningDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.custom_warning_layout, null, false);
        final TextView messageView = (CustomFontTextView) dialogView.findViewById(R.id.msg_tv);
        TextView titleView = (CustomFontTextView) dialogView.findViewById(R.id.title_tv);
        LinearLayout titleLayout = dialogView.findViewById(R.id.title_view);
        messageView.setText(message);
        if (title != null && title.length() > 0) {
            titleLayout.setVisibility(View.VISIBLE);
            titleView.setText(title);
        } else {
            titleLayout.setVisibility(View.GONE);
        }
        final CustomFontButton option1Button = dialogView.findViewById(R.id.option1Btn);
        CustomFontButton option2Button = dialogView.findViewById(R.id.option2Btn);

        option1Button.setText(okButton);
        option1Button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                cancelCountDownTimer();
                warningDialog.dismiss();
                if (callback != null)
                    callback.onPositiveClick();
            }
        });

        option2Button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                cancelCountDownTimer();
                warningDialog.dismiss();
                if (callback != null)
                    callback.onNegativeClick();
            }
        });


        option2Button.setVisibility(View.VISIBLE);
        option2Button.setEnabled(true);
        option2Button.setTextColor(getResources().getColor(R.color.colorTextBlue100));
        option2Button.setText(getString(R.string.cancel));


        // With the 10000 ms countDown used by every caller, the button text shows the remaining
        // seconds, two digits, modulo 60. For example, 9980 ms left gives "09".
        countDownTimer = new CountDownTimer(countDown, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                final String text = String.format("%02d", (millisUntilFinished / 1000) % 60);
                EZCashPaymentDetailsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        option1Button.setText(getString(R.string.pay_without_promo) + " ( " + text + " )");
                    }
                });
            }

            @Override
            public void onFinish() {
                cancelCountDownTimer();
                warningDialog.dismiss();
                if (callback != null)
                    callback.onPositiveClick();
            }
        };


        warningDialog.setContentView(dialogView);
        warningDialog.setCancelable(cancean);
        // The timer starts only when the dialog is actually shown, so the countdown matches what
        // the user sees.
        if (!warningDialog.isShowing()) {
            warningDialog.show();
            countDownTimer.start();
        }
        // Also covers dismissals by back press when the dialog is cancelable. The timer is
        // cancelled and the loading indicator cleared whichever way the dialog closes.
        warningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                cancelCountDownTimer();
                hideLoading();
            }
        });
    }

    /**
     * Finishes without setResult, so the caller receives Android's default cancelled result.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ezcash_details);

        this.placeHolderView = this.findViewById(R.id.drawerView);
        this.drawerLayout = this.findViewById(R.id.drawerLayout);
        payButton = this.findViewById(R.id.btnInvite);
        contactLayout = this.findViewById(R.id.rl_contact);
        amountLayout = this.findViewById(R.id.tilEtAmount);
        mobileNumberLayout = this.findViewById(R.id.tilEtMobileNumber);
        errorLayout = this.findViewById(R.id.llError1);

        // Restores touch focus that enableDisablePayButton removes. Returning false lets the
        // normal touch handling still place the cursor.
        mobileNumberLayout.getEditText().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mobileNumberLayout.getEditText().setFocusableInTouchMode(true);
                return false;
            }
        });

        // ACTION_DIAL only opens the dialer with the stored contact number filled in; no call is
        // placed.
        contactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneNumber = preferences.getString("ADD_CARD_CONTACT_NUMBER", "");
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + phoneNumber));
                startActivity(intent);
            }
        });

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each new payment attempt starts the poll budget from zero; onCreate and finished
                // checks leave the counter at the limit.
                statusCheckCount = 0;
                requestUserAuthentication();
            }
        });

        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        loadFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupNavigationDrawer(placeHolderView, drawerLayout);

        // Must stay paired with the unregister call in onDestroy, since the receiver is a field
        // bound to this instance.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

        // Runs before the extras are read. A saved ezcashNumber below replaces the own number this
        // method placed in the field, but not a passed ACCOUNT_NUMBER.
        boolean accountNumberPassed = getIntent().hasExtra("ACCOUNT_NUMBER");
        setupMobileNumberField();
        if (getIntent().getExtras() != null) {
            this.amount = getIntent().getExtras().getDouble("amount");
            this.labelAmount = getIntent().getExtras().getDouble("labelAmount");
            this.productId = getIntent().getExtras().getInt("productId");
            // Bundle.getString returns null for a missing key, so accountNumber and promoCode can
            // be null here even though they start as empty strings.
            this.accountNumber = getIntent().getExtras().getString("accountNumber");
            this.promoCode = getIntent().getExtras().getString("promoCode");
            // Shows the label amount with two decimals after the currency string. For example,
            // 250.5 is shown as the currency text followed by " 250.50".
            amountLayout.getEditText().setText(String.format(getString(R.string.lkr) + " %.2f", labelAmount));
            amountLayout.getEditText().setAlpha(0.75f);
            statusCheckCount = this.preferences.getInt("frontend_ezcash_status_check_times", 6);
            String ezcashNumber = this.preferences.getString("ezcashNumber", "");
            if (ezcashNumber.length() > 0 && !accountNumberPassed) {
                mobileNumberLayout.getEditText().setText(CryptoUtils.formatMobileNumber(ezcashNumber));
            }
            // Runs once after prefill, so a saved valid number enables the pay button without the
            // user touching the field.
            enableDisablePayButton();
        }
    }

    @Override
    protected void onDestroy() {
        // EventBus is registered in onStart but released only here, so pay and status events are
        // still delivered while the screen is stopped.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        EventBus.getDefault().unregister(this);
        if (warningDialog != null && warningDialog.isShowing()) {
            warningDialog.dismiss();
        }
        super.onDestroy();
    }

    // Shows in-app push notifications received while this screen is open
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            // Pushes without extras are ignored. Only ProfileUpdate and AccountInfo payloads
            // produce a banner, and every other payload type returns early.
            if (intent.getExtras() == null) return;
            if (intent.getSerializableExtra("push_intent_data") != null) {
                String message;
                int pushCode;
                TextInputLayout container;
                if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                    ProfileUpdate update = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                    pushCode = NotificationHelper.TYPE_DEFAULT;
                    message = update.getMessage();
                    container = amountLayout;
                } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                    AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                    pushCode = NotificationHelper.TYPE_DEFAULT;
                    message = accountInfo.getMessage();
                    container = amountLayout;
                } else return;
                // Both payload types show an info banner anchored on the amount field, with long
                // duration and the app's blue background.
                NotificationHelper.getInstance().make(container, EZCashPaymentDetailsActivity.this, pushCode, message,
                        NotificationHelper.DURATION_DEFAULT);
                NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                NotificationHelper.getInstance().show();
            }
        }
    };

    /**
     * Handles the reply to EzCashPayJob on the main thread. A success status moves on to polling.
     * Every other status ends the attempt with a dialog, a maintenance screen or a restart from
     * the splash screen, and most of them clear the reload flags.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostEZCashPayWebJobCompletedEvent(ParsedMessage tokenPair) {

        // Saved before any branching so the completed-status handler can read it later.
        webJobResponse = tokenPair;

        hideLoading();

        // Any status other than success drops the custom-reload flag before the specific branch
        // runs.
        if ((tokenPair.getCode() == null || !tokenPair.getCode().equalsIgnoreCase(AppConstants.SUCCESS))) {
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
        }
        requestId = 0;
        String title = null;
        String msgText = "";
        String okBtnSting = "";
        Boolean canCancel = Boolean.FALSE;
        DialogCallback callback = null;
        if (tokenPair.getCode() != null && tokenPair.getCode().equalsIgnoreCase(AppConstants.SUCCESS)) {
            // getRequestId must be a decimal integer string; Integer.parseInt throws on anything
            // else, including null.
            requestId = Integer.parseInt(tokenPair.getDetail());
            checkPaymentStatus();
            return;
        } else if (tokenPair.getCode() != null && tokenPair.getCode().equalsIgnoreCase("BLOCKED")) {
            hideLoading();
            title = "";
            msgText = getString(R.string.please_try_the_payment_again);
            okBtnSting = getResources().getString(R.string.ok);
            // The only branch of the shared error dialog with a callback: OK resends the same
            // payment.
            callback = new DialogCallback() {
                @Override
                public void onPositiveClick() {
                    makePayment("1", promoCode, mobileNumber);
                }

                @Override
                public void onNegativeClick() {

                }
            };
            canCancel = Boolean.TRUE;
        } else if (tokenPair.getCode() != null && tokenPair.getCode().equalsIgnoreCase("postpaid_mobile_number")) {
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.remove("reload_amount_in_points");
            preferencesEditor.commit();
            hideLoading();
            title = getString(R.string.post_paid_number);
            msgText = getString(R.string.postpaid_on_prepaid_message);
            okBtnSting = getResources().getString(R.string.ok);
            canCancel = Boolean.TRUE;
        } else if (tokenPair.getCode() != null && tokenPair.getCode().equalsIgnoreCase("invalid_account_number")) {
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.remove("reload_amount_in_points");
            preferencesEditor.commit();
            hideLoading();
            title = getString(R.string.invalid_account_number);
            msgText = getString(R.string.postpaid_on_prepaid_message);
            okBtnSting = getResources().getString(R.string.ok);
            canCancel = Boolean.TRUE;
        } else if (tokenPair.getCode() != null && tokenPair.getCode().equalsIgnoreCase(AppConstants.LIMIT_EXCEEDED)) {
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.remove("reload_amount_in_points");
            preferencesEditor.commit();
            hideLoading();
            title = "";
            msgText = getString(R.string.payment_password_limit_exceeded_for_the_day);
            okBtnSting = getResources().getString(R.string.ok);
            canCancel = Boolean.TRUE;
        } else if (tokenPair.getCode() != null && tokenPair.getCode().equalsIgnoreCase(AppConstants.INVALID_PASSWORD)) {
            hideLoading();
            title = getString(R.string.invalid_account_password);
            msgText = getString(R.string.check_account_password_and_try_again);
            okBtnSting = getResources().getString(R.string.ok);
            canCancel = Boolean.FALSE;
        } else if (tokenPair.getCode() != null && tokenPair.getCode().equalsIgnoreCase(AppConstants.M_CASH_DISABLED)) {
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
            hideLoading();
            msgText = getString(R.string.m_cash_disabled_message);
            okBtnSting = getResources().getString(R.string.ok);
            canCancel = Boolean.FALSE;
        } else if (tokenPair.getCode() != null && tokenPair.getCode().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            hideLoading();
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.remove("reload_amount_in_points");
            preferencesEditor.commit();
            // The maintenance screen replaces the error dialog entirely, so the method returns
            // before showErrorDialog.
            openMaintenance("");
            return;
        } else if (tokenPair.getCode() != null && tokenPair.getCode().equalsIgnoreCase(AppConstants.OUT_OF_SERVICE)) {
            hideLoading();
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.remove("reload_amount_in_points");
            preferencesEditor.commit();
            msgText = getString(R.string.out_of_service_message);
            okBtnSting = getResources().getString(R.string.ok);
            canCancel = false;
        } else if (tokenPair.getCode() != null && tokenPair.getCode().equalsIgnoreCase("too_busy")) {
            hideLoading();
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.remove("reload_amount_in_points");
            preferencesEditor.commit();
            msgText = getString(R.string.rmq_busy_message);
            okBtnSting = getResources().getString(R.string.ok);
            canCancel = false;
        } else if (tokenPair.getCode() != null && tokenPair.getCode().equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
            hideLoading();
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.remove("reload_amount_in_points");
            preferencesEditor.commit();
            // The splash screen is opened and this screen finished, so the user restarts from the
            // splash screen.
            startActivity(new Intent(EZCashPaymentDetailsActivity.this, SplashActivity.class));
            finish();
            return;
        } else if (tokenPair.getCode() != null && tokenPair.getCode().equalsIgnoreCase("mcash_account_validation_timeout")) {
            hideLoading();
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.remove("reload_amount_in_points");
            preferencesEditor.commit();
            msgText = getString(R.string.time_out_error_message);
            okBtnSting = getResources().getString(R.string.ok);
            canCancel = false;
        } else if (tokenPair.getCode() != null && tokenPair.getCode().equalsIgnoreCase("duplicate_reload")) {
            hideLoading();
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.remove("reload_amount_in_points");
            preferencesEditor.commit();
            msgText = getString(R.string.duplicate_reload_message);
            okBtnSting = getResources().getString(R.string.ok);
            canCancel = false;
        } else if (tokenPair.getCode() != null && tokenPair.getCode().equalsIgnoreCase(AppConstants.INVALID_UTIL_ACC_NUMBER)) {
            hideLoading();
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
            msgText = "Invalid utility account number.";
            okBtnSting = getResources().getString(R.string.ok);
            canCancel = false;
        } else if (tokenPair.getCode() != null && tokenPair.getCode().equalsIgnoreCase(AppConstants.invalid_recipient)) {
            hideLoading();
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
            msgText = "Invalid Recipient";
            okBtnSting = getResources().getString(R.string.ok);
            canCancel = false;
        } else if (tokenPair.getCode() != null && tokenPair.getCode().equalsIgnoreCase(AppConstants.ONGOING_RELOAD_REQUEST_FOUND)) {
            hideLoading();
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.remove("reload_amount_in_points");
            preferencesEditor.commit();
            msgText = getString(R.string.ongoing_reload_request_found);
            okBtnSting = getResources().getString(R.string.ok);
            canCancel = false;
        } else if (tokenPair.getCode() != null && tokenPair.getCode().equalsIgnoreCase(AppConstants.INSUFFICIENT_FUNDS)) {
            hideLoading();
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.remove("reload_amount_in_points");
            preferencesEditor.commit();
            msgText = "Transaction declined due to insufficient funds.";
            okBtnSting = getResources().getString(R.string.ok);
            canCancel = false;
        } else if (tokenPair.getCode() != null && tokenPair.getCode().equalsIgnoreCase(AppConstants.DECLINED)) {
            hideLoading();
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
            msgText = "Your payment has been declined. Please check with your bank.";
            okBtnSting = getResources().getString(R.string.ok);
            canCancel = false;
        } else if (tokenPair.getCode() != null && tokenPair.getCode().equalsIgnoreCase(AppConstants.EXPIRED_CARD)) {
            hideLoading();
            msgText = "Your card is expired. Please use a valid credit/debit card.";
            okBtnSting = getResources().getString(R.string.ok);
            canCancel = false;
        } else if (tokenPair.getCode() != null && tokenPair.getCode().equalsIgnoreCase(AppConstants.TIMED_OUT)) {
            hideLoading();
            msgText = "Connection timed out. Please try again.";
            okBtnSting = getResources().getString(R.string.ok);
            canCancel = false;
        } else if (tokenPair.getCode() != null && tokenPair.getCode().equalsIgnoreCase(AppConstants.ACQUIRER_SYSTEM_ERROR)) {
            hideLoading();
            msgText = "Your card transaction has been declined. Please check with your bank and retry again.";
            okBtnSting = getResources().getString(R.string.ok);
            canCancel = false;
        } else if (tokenPair.getCode() != null && tokenPair.getCode().equalsIgnoreCase(AppConstants.FAILURE)) {
            hideLoading();
            msgText = getString(R.string.default_error_message);
            okBtnSting = getResources().getString(R.string.ok);
            canCancel = false;
        } else if (tokenPair.getCode() != null && tokenPair.getCode().equalsIgnoreCase(AppConstants.ERROR)) {
            hideLoading();
            msgText = getString(R.string.default_error_message);
            // When an ApiError is attached, its description is compared case-insensitively with
            // known string resources. Matches either show the server message or a fixed text. An
            // unknown description shows the server message, unless that message is empty or null
            // or the description equals ERROR, which fall back to the default text.
            if (tokenPair.getPayload() != null) {
                ApiError apiError = (ApiError) tokenPair.getPayload();
                if (apiError.getDescription().equalsIgnoreCase(getString(R.string.duplicate_request_another_mCash_transaction_is_in_progress)) ||
                        apiError.getDescription().equalsIgnoreCase(getString(R.string.customer_exceeds_maximum_transaction_limit_per_day))) {
                    msgText = apiError.getMessage();
                } else if (apiError.getDescription().equalsIgnoreCase(getString(R.string.less_than_minimum_transaction_limit))) {
                    msgText = "Less than minimum transaction limit.";
                } else if (apiError.getDescription().equalsIgnoreCase(getString(R.string.mCash_customer_is_not_registered_or_his_wallet_is_inactive)) ||
                        apiError.getDescription().equalsIgnoreCase(getString(R.string.customer_wallet_not_found)) ||
                        apiError.getDescription().equalsIgnoreCase(getString(R.string.utility_wallet_not_active))) {
                    msgText = apiError.getMessage();
                } else if (apiError.getDescription().equalsIgnoreCase(getString(R.string.invalid_utility_account_number))) {
                    msgText = "Invalid utility account number.";
                } else if (apiError.getDescription().equalsIgnoreCase(getString(R.string.maximum_account_limit_exceeds)) ||
                        apiError.getDescription().equalsIgnoreCase(getString(R.string.customer_does_not_have_enough_balance)) ||
                        apiError.getDescription().equalsIgnoreCase(getString(R.string.customer_wallet_is_locked)) ||
                        apiError.getDescription().equalsIgnoreCase(getString(R.string.request_parameter_validation_failed)) ||
                        apiError.getDescription().equalsIgnoreCase(getString(R.string.platform_failure_an_error_has_occurred_while_processing_the_request)) ||
                        apiError.getDescription().equalsIgnoreCase(getString(R.string.customers_maximum_per_day_transaction_limit_exceeds)) ||
                        apiError.getDescription().equalsIgnoreCase(getString(R.string.invalid_account_number_error))) {
                    msgText = apiError.getMessage();
                } else if (apiError.getDescription().equalsIgnoreCase(AppConstants.ERROR) ||
                        apiError.getMessage() == null ||
                        apiError.getMessage().equalsIgnoreCase("")) {
                    msgText = getString(R.string.default_error_message);
                } else {
                    msgText = apiError.getMessage();
                }
            }
            okBtnSting = getResources().getString(R.string.ok);
            canCancel = false;
        } else if (tokenPair.getCode() != null && tokenPair.getCode().equalsIgnoreCase(AppConstants.INVALID_PROMO_CODE)) {
            hideLoading();
            title = getString(R.string.invalid);
            msgText = getString(R.string.promo_code_invalid);
            okBtnSting = getString(R.string.pay_without_promo);
            callback = new DialogCallback() {
                @Override
                public void onPositiveClick() {
                    showLoading();
                    promoCode = "";
                    makePayment("1", promoCode, mobileNumber);
                }

                @Override
                public void onNegativeClick() {
                }
            };
            // Promo problems use the countdown dialog instead of showErrorDialog. After 10000 ms,
            // or on its first button, the promo code is cleared and the payment is resent.
            showWarningDialog(EZCashPaymentDetailsActivity.this, title, msgText, okBtnSting, true, 10000, callback);
            return;
        } else if (tokenPair.getCode() != null && tokenPair.getCode().equalsIgnoreCase(AppConstants.PROMOTION_EXPIRED)) {
            hideLoading();
            title = getString(R.string.expired);
            msgText = getString(R.string.promo_code_expired);
            okBtnSting = getString(R.string.pay_without_promo);
            callback = new DialogCallback() {
                @Override
                public void onPositiveClick() {
                    showLoading();
                    promoCode = "";
                    makePayment("1", promoCode, mobileNumber);
                }

                @Override
                public void onNegativeClick() {
                }
            };
            showWarningDialog(EZCashPaymentDetailsActivity.this, title, msgText, okBtnSting, true, 10000, callback);
            return;
        } else if (tokenPair.getCode() != null && tokenPair.getCode().equalsIgnoreCase(AppConstants.PROMOTION_UPCOMING)) {
            hideLoading();
            title = getString(R.string.upcoming);
            msgText = getString(R.string.promo_upcoming);
            okBtnSting = getString(R.string.pay_without_promo);
            callback = new DialogCallback() {
                @Override
                public void onPositiveClick() {
                    showLoading();
                    promoCode = "";
                    makePayment("1", promoCode, mobileNumber);
                }

                @Override
                public void onNegativeClick() {
                }
            };
            showWarningDialog(EZCashPaymentDetailsActivity.this, title, msgText, okBtnSting, true, 10000, callback);
            return;
        } else if (tokenPair.getCode() != null && tokenPair.getCode().equalsIgnoreCase(AppConstants.PROMO_CODE_ALREADY_APPLIED)) {
            hideLoading();
            title = getString(R.string.already_applied);
            msgText = getString(R.string.already_applied);
            okBtnSting = getString(R.string.pay_without_promo);
            callback = new DialogCallback() {
                @Override
                public void onPositiveClick() {
                    showLoading();
                    promoCode = "";
                    makePayment("1", promoCode, mobileNumber);
                }

                @Override
                public void onNegativeClick() {
                }
            };
            showWarningDialog(EZCashPaymentDetailsActivity.this, title, msgText, okBtnSting, true, 10000, callback);
            return;
        } else {
            hideLoading();
            preferencesEditor.commit();
            msgText = getString(R.string.default_error_message);
            okBtnSting = getResources().getString(R.string.ok);
            canCancel = Boolean.FALSE;
        }
        // Shared exit for the branches that did not return. The title is null unless a branch set
        // it, and the callback is non-null only for BLOCKED.
        showErrorDialog(EZCashPaymentDetailsActivity.this, title, msgText, okBtnSting, null, callback, canCancel, 0, false, 0L, false);
    }

    /**
     * Handles each AccountValidationJob reply on the main thread. It expects a non-null status
     * and, on completion, a stored webJobResponse.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPutEZCashPaymentCheckWebJobCompletedEvent(final TokenPair tokenPair) {

        if (tokenPair.getKey().equalsIgnoreCase("ez_cash_payment_request_completed")) {
            hideLoading();
            // The number is saved only after a confirmed payment. onCreate reads it back to
            // prefill the field on the next launch.
            preferencesEditor.putString("ezcashNumber", mobileNumberLayout.getEditText().getText().toString());
            preferencesEditor.commit();
            // Setting the counter to the limit ends this polling run; the next pay press resets it
            // to 0.
            statusCheckCount = this.preferences.getInt("frontend_ezcash_status_check_times", 6);
            openPaymentResult(true, webJobResponse.getDescription(), webJobResponse.getLabel(), webJobResponse.getSubtitle(), webJobResponse.getFlag());
        } else if (tokenPair.getKey().equalsIgnoreCase("ez_cash_payment_request_pending")) {
            // Pending replies wait frontend_ezcash_status_check_delay seconds, 5 by default,
            // giving 5 × 1000 = 5000 ms. With the default limit, seven checks span roughly thirty
            // seconds of delays before failure is reported.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideLoading();
                    pendingStatus = tokenPair.getValue();
                    checkPaymentStatus();
                }
            }, preferences.getInt("frontend_ezcash_status_check_delay", 5) * 1000);
        } else {
            hideLoading();
            statusCheckCount = this.preferences.getInt("frontend_ezcash_status_check_times", 6);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Guarded because onStart runs on every return to the foreground, while unregistering
        // happens only in onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        if (warningDialog != null && warningDialog.isShowing() && countDownTimer != null) {
            countDownTimer.start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        cancelCountDownTimer();
    }
}
