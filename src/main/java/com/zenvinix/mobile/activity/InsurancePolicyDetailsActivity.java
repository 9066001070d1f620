/*
 * Collects an insurance applicant's details, validates them, and drives payment of the stored
 * annual premium through background jobs and EventBus result handlers. validateLayout checks each
 * of six form fields, and updateSubmitButton enables submit only when all six pass, the terms box
 * is ticked and the premium is above zero. A payment starts in confirmPayment and passes through
 * either the app password dialog or the device credential screen. The selected option's flags then
 * route it to one of several payment jobs. Job outcomes arrive as events only while the activity
 * is started; the handlers show dialogs, open result or block screens, or enqueue the next job,
 * sharing gatewaySessionId, orderReference and selectedPaymentOption between steps.
 */
package com.zenvinix.mobile.activity;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.InsurancePolicyScopeAdapter;
import listeners.DialogCallback;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.callback.DrawerNotificationItem;
import app.events.Article;
import app.events.ConnectionSettings;
import app.events.CreatePaymentGatewaySessionEvent;
import app.events.TargetHolder;
import app.dialog.DrawerMenuFragment;
import app.dialog.EnterPasswordDialogFragment;
import app.dialog.PaymentMethodsFragment;
import app.jobs.CardSessionUpdateJob;
import app.jobs.ChallengeDefaultJob;
import app.jobs.DeleteAllPaymentMethodsJob;
import app.jobs.InsurancePayJob;
import app.jobs.InsurancePaymentJob;
import app.jobs.InsurancePaymentJob2;
import app.jobs.InsurancePaymentJob3;
import app.jobs.Mpg3dsJob;
import app.jobs.MpgSessionJob;
import app.jobs.RefundedInsurancePayJob;
import app.model.ApiError;
import app.model.PaymentCard;

import com.google.android.material.textfield.TextInputLayout;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the listener for the drawer menu, tab selection, date picker, payment methods sheet and
 * password dialog. Every one of these callbacks writes into the same shared fields, so the order
 * in which they fire decides what the payment jobs finally send.
 */
public class InsurancePolicyDetailsActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, DatePickerDialog.OnDateSetListener, PaymentMethodsFragment.Listener, EnterPasswordDialogFragment.OnEnterPasswordInteractionListener {
    /**
     * Set only by the gateway session handler on success, and read by startPaymentSession. It must
     * therefore be assigned before a session update succeeds; until then it is null.
     */
    private String gatewaySessionId;
    /**
     * Both references hold the first eight hex digits of a fresh random UUID, created in
     * startPaymentSession.
     */
    private String sessionRef;
    private String transactionRef;
    /**
     * Holds the latest dialog built by showWarningDialog, so that its buttons and timer can
     * dismiss it. Building another dialog replaces this reference.
     */
    private Dialog warningDialog;
    /**
     * Each error layout pairs with one TextInputLayout below and is passed with it to
     * CryptoUtils.showFieldError. termsLayout also serves as the anchor view for the no-network
     * snackbars.
     */
    private LinearLayout nameErrorLayout, nicErrorLayout, occupationErrorLayout, dobErrorLayout, addressErrorLayout, emailErrorLayout, termsLayout;
    private CustomFontButton submitButton;
    private AppCompatCheckBox termsCheckBox;
    private DrawerMenuFragment drawerFragment;
    private DrawerLayout drawerLayout;
    private PlaceHolderView drawerView;
    private PaymentMethodsFragment optionsFragment;
    private RelativeLayout dobContainer;
    private TextInputLayout nameLayout, nicLayout, occupationLayout, addressLayout, dobLayout, emailLayout;
    private String dateOfBirth = "";
    /**
     * Keeps the most recent verification event delivered to
     * onCheckVerifyTransactionWebJobCompletedEvent.
     */
    private ConnectionSettings transactionEvent;
    /**
     * The amounts are kept as strings read from preferences and parsed with Double.parseDouble
     * wherever they are used. A non-numeric stored value throws NumberFormatException in
     * updateSubmitButton, in the submit click and in startPaymentSession.
     */
    private String premiumPerAnnum = "0", totalAmount = "0", commissionPerAnnum = "0";
    private static final String TAG = InsurancePolicyDetailsActivity.class.getSimpleName();
    private final ArrayList<Object> pendingItems = new ArrayList<Object>();
    /**
     * Filled once in onCreate from the split terms text, then handed to termsAdapter.
     */
    ArrayList<TermItem> termsItems = new ArrayList<TermItem>();
    /**
     * Empty until startPaymentSession generates a reference or retryWithOrderReference sets one.
     * Every payment job receives the current value, so a retry reuses the same reference.
     */
    private String orderReference = "";
    /**
     * Set by confirmPayment. All submit paths and several event handlers dereference it, so they
     * assume a payment option was confirmed first.
     */
    private PaymentCard selectedPaymentOption;
    /**
     * Passed as the currency argument to Mpg3dsJob through requestMpgSession.
     */
    private final String currency = "LKR";
    private RecyclerView termsRecyclerView;
    private InsurancePolicyScopeAdapter termsAdapter;
    /**
     * Only the most recently created timer is referenced, so cancelCountDownTimer stops that timer
     * alone.
     */
    private CountDownTimer countDownTimer;
    /**
     * The four address lines come only from the address picker result (request code 3). The
     * address field displays them joined, and the payment jobs enqueued here receive these lines,
     * while the submit button sends the field's text. selectedCardToken holds the last value
     * returned by the password dialog.
     */
    private String addressLine1 = "", addressLine2 = "", addressLine3 = "", addressLine4 = "", selectedCardToken = "";
    /**
     * Amount from the payment methods sheet, passed as the last argument of every payment job.
     */
    private double selectedAmount = 0.0;
    /**
     * AndroidX requires result launchers to be registered before the activity reaches STARTED,
     * which is why this is done in a field initializer. The submit button launches it, and its
     * results are delivered to onPaymentResult.
     */
    ActivityResultLauncher<Intent> topUpLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            InsurancePolicyDetailsActivity::onPaymentResult
    );
    private static void onPaymentResult(ActivityResult result) {
    }
    /**
     * Chooses how the user confirms a payment. Security option 1 shows the app password dialog,
     * whose result arrives in onPasswordEntered. Otherwise, if the device has a secure lock, the
     * system credential screen is launched and its result is handled in onActivityResult. With
     * neither, the flow stops at an error dialog.
     */
    private void proceedWithDeviceAuth() {
        if (preferences.getInt(AppConstants.USER_SECURITY_OPTION, 0) == 1) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            EnterPasswordDialogFragment dialogFragment = EnterPasswordDialogFragment.newInstance("", "", false);
            dialogFragment.show(fragmentManager, "enter_acount_password_dialog_fragment");
        } else {
            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (km.isKeyguardSecure()) {

                // The card id and loyalty flag are written with commit, which is synchronous, so
                // they are stored before the credential screen takes over.
                preferencesEditor.putString(AppConstants.SELECTED_CARD_ID, selectedPaymentOption.getCardId());
                preferencesEditor.putBoolean(AppConstants.IS_LOYALTY, selectedPaymentOption.isLoyaltyPoints());
                preferencesEditor.commit();

                Intent authIntent = km.createConfirmDeviceCredentialIntent(getString(R.string.password_confirmation), getString(R.string.password_pin_confirmation));
                startActivityForResult(authIntent, AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE);
            } else {
                // DeleteAllPaymentMethodsJob is enqueued only when this preference flag is true;
                // the flag defaults to false. The error dialog is shown in both cases.
                if (preferences.getBoolean("delete_all_payment_options_for_user", false)) {
                    jobManager.addJobInBackground(new DeleteAllPaymentMethodsJob());
                }
                showErrorDialog(this, "", getResources().getString(R.string.device_security_is_mandatory), getResources().getString(R.string.ok), "", null, false, 0, false, 0L, false);
            }
        }
    }
    /**
     * Sends a local broadcast on UPDATE_DASHBOARD_BALANCES carrying the given action code. It is
     * called with 12 just before the activity finishes after the result screen returns.
     */
    private void broadcastDashboardUpdate(int action) {
        Intent intent = new Intent(AppConstants.UPDATE_DASHBOARD_BALANCES);
        intent.putExtra("action", action);
        LocalBroadcastManager.getInstance(PayMasterApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
    }
    /**
     * Null-checked because the dialog buttons, onFinish and the dismiss listener can all call
     * this, possibly before any timer exists.
     */
    private void cancelCountDownTimer() {
        if (countDownTimer != null)
            countDownTimer.cancel();
    }
    /**
     * Fallback for an option with none of the wallet, isJustPay, top-up or loyalty flags. It sends
     * the premium and the option id, and shows loading only when a job was actually enqueued.
     */
    private void submitDefaultPayment() {
        if (requiresNetwork()) {
            jobManager.addJobInBackground(new ChallengeDefaultJob(premiumPerAnnum, selectedPaymentOption.getCardId()));
            showLoading();
        } else {
            showSnackbar(termsLayout, getString(R.string.no_internet_connetion));
        }
    }
    /**
     * Starts the card session flow with the selected option's token. It is reached from the
     * CHALLENGE_PAYMENT result and from the positive action of the BLOCKED dialog. Without a
     * network only the snackbar appears, and no loading state starts.
     */
    private void submitChallengePayment() {
        if (requiresNetwork()) {
            jobManager.addJobInBackground(new MpgSessionJob(selectedPaymentOption.getCardToken(), AppConstants.PAYMENT_GATEWAY_TYPE));
            showLoading();
        } else {
            showSnackbar(termsLayout, getString(R.string.no_internet_connetion));
        }
    }
    /**
     * Checks one field, updates its error view and returns whether the field may be submitted. An
     * empty field clears the error but still returns false, so untouched fields show no message
     * yet keep submit disabled. Name and occupation need 4 to 49 characters, and address needs 4
     * to 99. For example, "Ann" (3 characters) fails with the invalid-name message, while "Anne"
     * (4) passes.
     */
    private boolean validateLayout(TextInputLayout field) {
        if (field == nameLayout) {
            // The bounds are exclusive: length 3 or less, or 50 or more, is rejected.
            if (field.getEditText().getText().length() <= 3 || field.getEditText().getText().length() >= 50) {
                if (field.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(field, null, nameErrorLayout, InsurancePolicyDetailsActivity.this);
                    return false;
                } else {
                    CryptoUtils.showFieldError(field, getString(R.string.invalid_name), nameErrorLayout, InsurancePolicyDetailsActivity.this);
                    return false;
                }
            } else
                CryptoUtils.showFieldError(field, null, nameErrorLayout, InsurancePolicyDetailsActivity.this);
        }
        if (field == addressLayout) {
            // Address allows a longer range than name, up to 99 characters.
            if (field.getEditText().getText().length() <= 3 || field.getEditText().getText().length() >= 100) {
                if (field.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(field, null, addressErrorLayout, InsurancePolicyDetailsActivity.this);
                    return false;
                } else {
                    CryptoUtils.showFieldError(field, getString(R.string.invalid_address), addressErrorLayout, InsurancePolicyDetailsActivity.this);
                    return false;
                }
            } else
                CryptoUtils.showFieldError(field, null, addressErrorLayout, InsurancePolicyDetailsActivity.this);

        } else if (field == dobLayout) {
            // Date of birth only needs to be non-empty. Its format is fixed by onDateSet, because
            // the text field itself is disabled.
            if (field.getEditText().getText().length() == 0) {
                CryptoUtils.showFieldError(field, null, dobErrorLayout, InsurancePolicyDetailsActivity.this);
                return false;
            } else
                CryptoUtils.showFieldError(field, null, dobErrorLayout, InsurancePolicyDetailsActivity.this);
        } else if (field == nicLayout) {
            // A non-empty NIC must satisfy CryptoUtils.isValidNic. The length filter set in
            // setupFieldListeners already caps the input at 12 characters.
            if (field.getEditText().getText().length() > 0 && !CryptoUtils.isValidNic(field.getEditText().getText().toString())) {
                CryptoUtils.showFieldError(field, getString(R.string.invalid_nic), nicErrorLayout, InsurancePolicyDetailsActivity.this);
                return false;
            } else {
                if (field.getEditText().getText().length() == 0) {
                    // An empty NIC is neither valid nor flagged, matching the empty-field rule
                    // above.
                    CryptoUtils.showFieldError(field, null, nicErrorLayout, InsurancePolicyDetailsActivity.this);
                    return false;
                } else
                    CryptoUtils.showFieldError(field, null, nicErrorLayout, InsurancePolicyDetailsActivity.this);
            }
        } else if (field == emailLayout) {
            // A non-empty email must pass CryptoUtils.isValidEmail; an empty email is handled
            // below like the other empty fields.
            if (field.getEditText().getText().length() > 0 && !CryptoUtils.isValidEmail(field.getEditText().getText().toString())) {
                CryptoUtils.showFieldError(field, getString(R.string.invalid_email), emailErrorLayout, InsurancePolicyDetailsActivity.this);
                return false;
            } else {
                if (field.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(field, null, emailErrorLayout, InsurancePolicyDetailsActivity.this);
                    return false;
                } else
                    CryptoUtils.showFieldError(field, null, emailErrorLayout, InsurancePolicyDetailsActivity.this);
            }
        }
        // Occupation uses the same 4-to-49 character rule as name, with its own message.
        if (field == occupationLayout) {
            if (field.getEditText().getText().length() <= 3 || field.getEditText().getText().length() >= 50) {
                if (field.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(field, null, occupationErrorLayout, InsurancePolicyDetailsActivity.this);
                    return false;
                } else {
                    CryptoUtils.showFieldError(field, getString(R.string.invalid_occupation), occupationErrorLayout, InsurancePolicyDetailsActivity.this);
                    return false;
                }
            } else
                CryptoUtils.showFieldError(field, null, occupationErrorLayout, InsurancePolicyDetailsActivity.this);
        }
        // Reached for a valid field, or for a layout that matches none of the six checks.
        return true;
    }



    /**
     * Called by the payment methods sheet. It records the amount and option that the later submit
     * methods read, then starts authentication.
     */
    @Override
    public void confirmPayment(PaymentCard paymentCard, String promoCode, double amount) {
        selectedAmount = amount;
        selectedPaymentOption = paymentCard;
        proceedWithDeviceAuth();
    }
    @Override
    public void onPasswordCancelled(Boolean loginPwd) {

    }
    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }
    @Override
    public void setTabSelected(boolean isSelected) {

    }
    @Override
    public void onBackClicked() {
        finish();
    }
    /**
     * Back always finishes the activity directly, without calling super, so no fragment back
     * stack entry is popped first.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
    /**
     * The dialog result is stored as selectedCardToken and sent with every payment job. The flags
     * are checked in a fixed order, so an option with several flags set goes to the first match:
     * wallet, then account, then card refunded money, then loyalty, otherwise the default job.
     * onActivityResult repeats this same dispatch after device credentials are confirmed.
     */
    @Override
    public void onPasswordEntered(String result, Boolean isLoginPwd) {
        selectedCardToken = result;
        if (selectedPaymentOption.isWallet()) {
            submitWalletPayment();
        } else if (selectedPaymentOption.isAccount()) {
            submitCardPayment();
        } else if (selectedPaymentOption.isCardRefundedMoney()) {
            submitTopUpPayment();
        } else if (selectedPaymentOption.isLoyaltyPoints()) {
            submitLoyaltyPayment();
        } else {
            submitDefaultPayment();
        }
    }
    /**
     * Every submit method builds the same argument list and differs only in the job class it
     * enqueues. The text fields are read at call time, so their current contents are sent. The
     * address is passed as the four picker lines, and the mobile number comes from preferences,
     * falling back to an empty string.
     */
    public void submitWalletPayment() {
        showLoading();
        String userMobileNumber = preferences.getString(AppConstants.USER_MOBILE_NUMBER, "");
        jobManager.addJobInBackground(new InsurancePaymentJob(premiumPerAnnum, selectedPaymentOption, "2", orderReference, "", "", nameLayout.getEditText().getText().toString(), nicLayout.getEditText().getText().toString(), addressLine1, addressLine2, addressLine3, addressLine4, userMobileNumber, emailLayout.getEditText().getText().toString(), dobLayout.getEditText().getText().toString(), occupationLayout.getEditText().getText().toString(), selectedCardToken, "113", selectedAmount));


    }
    /**
     * Same argument list as submitWalletPayment, enqueued as InsurancePaymentJob2 for options
     * whose isJustPay flag is set.
     */
    public void submitCardPayment() {
        showLoading();
        String userMobileNumber = preferences.getString(AppConstants.USER_MOBILE_NUMBER, "");

        jobManager.addJobInBackground(new InsurancePaymentJob2(premiumPerAnnum, selectedPaymentOption, "2", orderReference, "", "", nameLayout.getEditText().getText().toString(), nicLayout.getEditText().getText().toString(), addressLine1, addressLine2, addressLine3, addressLine4, userMobileNumber, emailLayout.getEditText().getText().toString(), dobLayout.getEditText().getText().toString(), occupationLayout.getEditText().getText().toString(), selectedCardToken, "113", selectedAmount));


    }
    /**
     * Same argument list, enqueued as InsurancePaymentJob3 for top-up options.
     */
    public void submitTopUpPayment() {
        showLoading();
        String userMobileNumber = preferences.getString(AppConstants.USER_MOBILE_NUMBER, "");


        jobManager.addJobInBackground(new InsurancePaymentJob3(premiumPerAnnum, selectedPaymentOption, "2", orderReference, "", "", nameLayout.getEditText().getText().toString(), nicLayout.getEditText().getText().toString(), addressLine1, addressLine2, addressLine3, addressLine4, userMobileNumber, emailLayout.getEditText().getText().toString(), dobLayout.getEditText().getText().toString(), occupationLayout.getEditText().getText().toString(), selectedCardToken, "113", selectedAmount));


    }
    /**
     * Same argument list, enqueued as RefundedInsurancePayJob for options flagged as loyalty
     * points.
     */
    public void submitLoyaltyPayment() {
        showLoading();
        String userMobileNumber = preferences.getString(AppConstants.USER_MOBILE_NUMBER, "");


        jobManager.addJobInBackground(new RefundedInsurancePayJob(premiumPerAnnum, selectedPaymentOption, "2", orderReference, "", "", nameLayout.getEditText().getText().toString(), nicLayout.getEditText().getText().toString(), addressLine1, addressLine2, addressLine3, addressLine4, userMobileNumber, emailLayout.getEditText().getText().toString(), dobLayout.getEditText().getText().toString(), occupationLayout.getEditText().getText().toString(), selectedCardToken, "113", selectedAmount));


    }
    /**
     * Enqueued as InsurancePayJob. It is reached from the PROCEED verification result and from
     * retryWithOrderReference. Unlike submitDefaultPayment and submitChallengePayment, it does not
     * check requiresNetwork before enqueuing.
     */
    public void submitBankPayment() {
        showLoading();
        String userMobileNumber = preferences.getString(AppConstants.USER_MOBILE_NUMBER, "");


        jobManager.addJobInBackground(new InsurancePayJob(premiumPerAnnum, selectedPaymentOption, "2", orderReference, "", "", nameLayout.getEditText().getText().toString(), nicLayout.getEditText().getText().toString(), addressLine1, addressLine2, addressLine3, addressLine4, userMobileNumber, emailLayout.getEditText().getText().toString(), dobLayout.getEditText().getText().toString(), occupationLayout.getEditText().getText().toString(), selectedCardToken, "113", selectedAmount));


    }
    /**
     * Shows a full-screen dialog with a countdown lasting timer milliseconds. The first button
     * shows cancelButtonMsg and then a live seconds label. Pressing it, or letting the timer run
     * out, calls onPositiveClick, so waiting out the countdown acts like pressing that button. The
     * second button is labelled cancel and calls onNegativeClick. isWarningDialog decides whether
     * the back key can cancel the dialog.
     */
    protected void showWarningDialog(Context context, String title, String msg, String cancelButtonMsg, boolean isWarningDialog, int timer, DialogCallback dialogCallback) {
        warningDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        warningDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View warningDialogLayout = factory.inflate(R.layout.custom_warning_layout, null, false);
        TextView msgTV = (CustomFontTextView) warningDialogLayout.findViewById(R.id.msg_tv);
        TextView titleTV = (CustomFontTextView) warningDialogLayout.findViewById(R.id.title_tv);
        LinearLayout titleLayout = warningDialogLayout.findViewById(R.id.title_view);

        msgTV.setText(msg);
        // The title row is hidden when the title is null or empty, so callers may pass either.
        if (title != null && title.length() > 0) {
            titleLayout.setVisibility(View.VISIBLE);
            titleTV.setText(title);
        } else {
            titleLayout.setVisibility(View.GONE);
        }

        CustomFontButton cancelButton = warningDialogLayout.findViewById(R.id.option1Btn);
        CustomFontButton proceedButton = warningDialogLayout.findViewById(R.id.option2Btn);

        cancelButton.setText(cancelButtonMsg);
        //initialize listeners

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The timer is stopped here as well as in the dismiss listener, so that onFinish
                // cannot call onPositiveClick after a button has already made the choice.
                cancelCountDownTimer();
                warningDialog.dismiss();
                if (dialogCallback != null) {
                    dialogCallback.onPositiveClick();
                }

            }
        });

        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelCountDownTimer();
                warningDialog.dismiss();
                if (dialogCallback != null) {
                    dialogCallback.onNegativeClick();
                }

            }
        });

        // The second button is forced visible and enabled, with its own colour and the cancel
        // label, regardless of the layout's defaults.
        proceedButton.setVisibility(View.VISIBLE);
        proceedButton.setEnabled(true);
        proceedButton.setTextColor(getResources().getColor(R.color.colorTextBlue100));
        proceedButton.setText(getString(R.string.cancel));
        // Ticks once a second. The label shows the remaining whole seconds modulo 60, padded to
        // two digits, so 9,400 ms remaining shows as "( 09 )".
        countDownTimer = new CountDownTimer(timer, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                final String secondsString = String.format("%02d", (millisUntilFinished / 1000) % 60);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelButton.setText(getString(R.string.pay_without_promo) + " ( " + secondsString + " )");

                    }
                });
            }

            @Override
            public void onFinish() {
                cancelCountDownTimer();
                // When the countdown ends the dialog closes and the positive callback runs,
                // exactly as if the first button had been pressed.
                warningDialog.dismiss();
                if (dialogCallback != null) {
                    dialogCallback.onPositiveClick();
                }

            }
        };
        warningDialog.setContentView(warningDialogLayout);
        // For the promo cases in the Article handler, isWarningDialog is true, so back is allowed
        // there.
        warningDialog.setCancelable(isWarningDialog);
        if (!warningDialog.isShowing()) {
            warningDialog.show();
            countDownTimer.start();
        }
        // Any dismissal, including a back-key cancel, stops the countdown and clears loading. A
        // back cancel does not call either callback, so no retry happens in that case.
        warningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                cancelCountDownTimer();
                hideLoading();
            }
        });
    }
    /**
     * Opens AllLoansActivity with isFromQRPay set, using request code 71. On return,
     * onActivityResult reloads the payment options for code 71 when optionsFragment is set.
     */
    @Override
    public void applyPromo() {
        Intent i = new Intent(InsurancePolicyDetailsActivity.this, AllLoansActivity.class);
        i.putExtra("isFromQRPay", true);
        startActivityForResult(i, 71);
    }
    /**
     * Opens the add-account screen only when a screen lock is set; otherwise nothing happens.
     * Request code 71 returns through the same payment options reload as applyPromo.
     */
    @Override
    public void showAddAccount() {
        boolean isScreenLockSet = isScreenLockSet();
        if (isScreenLockSet) {
            Intent i = new Intent(InsurancePolicyDetailsActivity.this, AddBankAccountCargillsActivity.class);
            i.putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
            startActivityForResult(i, 71);
        }
    }
    /**
     * Uses the same screen-lock check and passes AMOUNT "1" with request code 68, which also
     * triggers the payment options reload on return.
     */
    @Override
    public void showAddCard() {
        boolean isScreenLockSet = isScreenLockSet();
        if (isScreenLockSet) {
            Intent i = new Intent(InsurancePolicyDetailsActivity.this, AddCargillsCardActivity.class);
            i.putExtra("AMOUNT", "1");
            startActivityForResult(i, 68);
        }
    }
    /**
     * monthOfYear is zero-based, hence the +1. Month and day are padded to two digits, so month
     * index 0 and day 5 become "01" and "05", giving year/01/05. updateSubmitButton is called
     * afterwards, so the submit state reflects the chosen date at once.
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        String monthVal = (monthOfYear + 1) + "";
        String dayVal = dayOfMonth + "";

        if ((monthOfYear + 1) < 10) {
            monthVal = "0" + (monthOfYear + 1);
        }

        if (dayOfMonth < 10) {
            dayVal = "0" + dayOfMonth;
        }

        String date = year + "/" + monthVal + "/" + dayVal;
        dateOfBirth = date;
        dobLayout.getEditText().setText(dateOfBirth);
        updateSubmitButton();
    }
    /**
     * Inner class for one line of terms. index is the line's position in the split list before
     * empty pieces were skipped, so indexes can have gaps. Only the text is exposed, through
     * getText.
     */
    public class TermItem {
        private int index;
        private boolean selected;
        private String text;

        public TermItem(int index, boolean selected, String text) {
            this.index = index;
            this.selected = selected;
            this.text = text;
        }
        public String getText() {
            return text;
        }
    }
    /**
     * Replaces the fragment in the container. Only when addToBackStack is true is the transaction
     * added to the back stack, named with backStackTag. Exceptions
     * from building or committing the transaction, such as committing after state has been saved,
     * are printed instead of crashing the activity.
     */
    private void replaceFragment(Fragment fragment, int fragmentContainer, boolean addToBackStack, String backStackTag) {
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(fragmentContainer, fragment);
            if (addToBackStack) {
                ft.addToBackStack(backStackTag);
            }
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Attaches input filters, focus-change validation and Done handling to the fields. It must run
     * after onCreate has looked up every layout. setFilters replaces any filters the layout
     * already had, so NIC keeps only NIC_FILTER and the 12-character limit.
     */
    private void setupFieldListeners() {
        nameLayout.getEditText()
                .setFilters
                        (new InputFilter[]{CryptoUtils.NAME_FILTER});
        // Validation runs on both gaining and losing focus, because hasFocus is ignored. It only
        // refreshes this field's error view, not the submit button.
        nameLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateLayout(nameLayout);
            }
        });
        // Done re-checks every field and the submit button. Returning false lets the keyboard
        // still perform its default Done behaviour.
        nameLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButton();
                    return false;
                }
                return false;
            }
        });

        addressLayout.getEditText()
                .setFilters
                        (new InputFilter[]{CryptoUtils.ADDRESS_FILTER});
        addressLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateLayout(addressLayout);
            }
        });
        addressLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButton();
                    return false;
                }
                return false;
            }
        });

        // The DOB edit text is disabled in onCreate, so these listeners would only fire if it were
        // enabled again. Its value normally arrives through onDateSet.
        dobLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateLayout(dobLayout);
            }
        });
        dobLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButton();
                    return false;
                }
                return false;
            }
        });

        nicLayout.getEditText()
                .setFilters
                        (new InputFilter[]{CryptoUtils.NIC_FILTER, new InputFilter.LengthFilter(12)});
        nicLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateLayout(nicLayout);
            }
        });
        nicLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButton();
                    return false;
                }
                return false;
            }
        });

        // Email has no input filter; its format is checked only by CryptoUtils.isValidEmail inside
        // validateLayout.
        emailLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateLayout(emailLayout);
            }
        });
        emailLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButton();
                    return false;
                }
                return false;
            }
        });

        // Occupation uses the same NAME_FILTER as the name field.
        occupationLayout.getEditText()
                .setFilters
                        (new InputFilter[]{CryptoUtils.NAME_FILTER});
        occupationLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateLayout(occupationLayout);
            }
        });
        occupationLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButton();
                    return false;
                }
                return false;
            }
        });
    }
    /**
     * Counts stored notifications as entries separated by newline, space, newline, so two entries
     * joined that way give 2.
     */
    @Override
    public void onNotificationsUpdated() {
        int count = 0;
        String storedNotifications = preferences.getString("in_app_notifications", "");
        // The length check matters because splitting an empty string yields one element, which
        // would otherwise count as 1.
        if (storedNotifications.length() > 0) {
            count = storedNotifications.split("\n \n").length;
        }

        // The drawer's notification slot receives a new DrawerNotificationItem carrying the count,
        // but only once drawerView has been looked up in onCreate.
        if (drawerView != null) {
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(InsurancePolicyDetailsActivity.this, 8, this, count));
        }
    }
    /**
     * Runs after the card session update succeeds. It creates fresh references, computes the
     * total, and requests Mpg3dsJob using the gatewaySessionId stored by the gateway session
     * handler.
     */
    private void startPaymentSession() {
        transactionRef = UUID.randomUUID().toString();
        // A UUID string begins with eight hex digits before its first hyphen, so each reference is
        // exactly those eight characters.
        transactionRef = transactionRef.substring(0, transactionRef.indexOf('-'));

        sessionRef = UUID.randomUUID().toString();
        sessionRef = sessionRef.substring(0, sessionRef.indexOf('-'));

        orderReference = CryptoUtils.generateTimestamp();
        // Concatenating a double with "" uses Java's default formatting. A premium of "1500" and a
        // commission of "250" give "1750.0", which is the amount string sent on.
        totalAmount = Double.parseDouble(premiumPerAnnum) + Double.parseDouble(commissionPerAnnum) + "";

        requestMpgSession(gatewaySessionId, totalAmount, currency, orderReference, selectedPaymentOption.getCardToken());
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insurance_policy_details);

        termsLayout = findViewById(R.id.llTermsAndConditions);
        submitButton = findViewById(R.id.btnSubmit);
        termsCheckBox = findViewById(R.id.checkbox);
        nameLayout = findViewById(R.id.tilEtName);
        nameErrorLayout = findViewById(R.id.llError1);
        addressLayout = findViewById(R.id.tilEtPermanentAddress);
        addressErrorLayout = findViewById(R.id.llError2);
        dobLayout = findViewById(R.id.tilEtDOB);
        // The DOB edit text is disabled, so its value can only come from the date picker opened
        // through dobContainer.
        dobLayout.getEditText().setEnabled(false);
        dobContainer = findViewById(R.id.rlDOB);
        dobErrorLayout = findViewById(R.id.llError3);
        nicLayout = findViewById(R.id.tilEtNIC);
        nicErrorLayout = findViewById(R.id.llError4);
        emailLayout = findViewById(R.id.tilEtEmail);
        emailErrorLayout = findViewById(R.id.llError5);
        occupationLayout = findViewById(R.id.tilEtOccupation);
        occupationErrorLayout = findViewById(R.id.llError6);

        //--------------------terms and conditions---------------------//
        termsRecyclerView = findViewById(R.id.rvTermsAndConditions);
        //set data and list adapter
        termsRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // The adapter starts empty; the terms are supplied after the language preference is read
        // below.
        termsAdapter = new InsurancePolicyScopeAdapter(InsurancePolicyDetailsActivity.this, new ArrayList<>());

        termsRecyclerView.setNestedScrollingEnabled(false);
        termsRecyclerView.setAdapter(termsAdapter);
        termsAdapter.setClickListener(new InsurancePolicyScopeAdapter.OnScopeClickListener() {
            @Override
            public void onScopeClick(TermItem policyScope) {
            }
        });
        //-------------------end---------------------//

        String savedEmail = CryptoUtils.getUserEmail(getApplicationContext());
        // Skips both an empty saved email and the literal text "null", which is what a null turned
        // into a string would give.
        if (!savedEmail.equalsIgnoreCase("") && !savedEmail.equalsIgnoreCase("null"))
            emailLayout.getEditText().setText(savedEmail);

        // Ticking or unticking the terms box re-runs full validation, because the box is one of
        // the submit conditions.
        termsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateSubmitButton();
            }
        });

        // Both values must be read before updateSubmitButton runs below, because it parses
        // premiumPerAnnum. A missing key falls back to "0", which keeps submit disabled.
        commissionPerAnnum = preferences.getString(AppConstants.INSURANCE_COMMISSION_PA, "0");
        premiumPerAnnum = preferences.getString(AppConstants.INSURANCE_PREMIUIM_PA, "0");

        // Language 16 selects the _SI terms key and 17 the _TA key. The default 15, and any other
        // value, use the _EN key.
        int language = preferences.getInt("SELECTED_LANGUAGE", 15);

        List<String> terms;
        if (language == 16) {
            // between_age is joined with a separator of two backslashes, while the regex "\\\\"
            // splits on a single backslash, so an empty piece appears between them. For example,
            // "A" joined with stored text "x\y" splits into [A, empty, x, y].
            terms = Arrays.asList((getResources().getString(R.string.between_age) + "\\\\" + preferences.getString(AppConstants.INSURANCE_PA_TERMS_SI, "empty")).split("\\\\"));

        } else if (language == 17) {
            terms = Arrays.asList((getResources().getString(R.string.between_age) + "\\\\" + preferences.getString(AppConstants.INSURANCE_PA_TERMS_TA, "empty")).split("\\\\"));

        } else {
            terms = Arrays.asList((getResources().getString(R.string.between_age) + "\\\\" + preferences.getString(AppConstants.INSURANCE_PA_TERMS_EN, "empty")).split("\\\\"));
        }
        // Empty pieces are skipped while each item keeps its original position. In the example
        // above this yields items with indexes 0, 2 and 3.
        for (int i = 0; i < terms.size(); i++) {
            if (!terms.get(i).equalsIgnoreCase("")) {
                TermItem content = new TermItem(i, false, terms.get(i));
                termsItems.add(content);
            }
        }
        termsAdapter.setScopes(termsItems);
        termsAdapter.notifyDataSetChanged();

        dobLayout.setEnabled(false);

        // Opens the date picker set to today, in English locale with the dark theme. The chosen
        // date returns through onDateSet because this activity is the picker's listener.
        dobContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "dobsetOnClickListener1");
                Calendar now = Calendar.getInstance();
                DatePickerDialog dpd = DatePickerDialog.newInstance(
                        InsurancePolicyDetailsActivity.this,
                        now.get(Calendar.YEAR),
                        now.get(Calendar.MONTH),
                        now.get(Calendar.DAY_OF_MONTH)
                );
                dpd.setLocale(Locale.ENGLISH);
                dpd.setCancelText("Cancel");
                dpd.setAccentColor(getResources().getColor(R.color.app_color_blue));
                dpd.setThemeDark(true);
                dpd.show(getSupportFragmentManager(), "Datepickerdialog");
            }
        });
        // Sets the initial submit state. It also shows error messages for any prefilled field,
        // such as a saved email that fails validation.
        updateSubmitButton();

        // init drawer views
        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        //setup drawer fragments
        drawerFragment = DrawerMenuFragment.newInstance(true, false, false);
        // The drawer menu fragment fills container_view and is not added to the back stack,
        // since the flag is false.
        replaceFragment(drawerFragment, R.id.container_view, false, "drawer_menu_fragment");

        //initialize the Drawer
        setupNavigationDrawer(drawerView, drawerLayout);
        hideKeyboardFromFocus(InsurancePolicyDetailsActivity.this);

        // Recomputes totalAmount, then hands the applicant data to TopUpAndBillPaymentActivity
        // through topUpLauncher rather than enqueuing a job here.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferences.getString(AppConstants.USER_CARD_DETAILS, null);
                totalAmount = Double.parseDouble(premiumPerAnnum) + Double.parseDouble(commissionPerAnnum) + "";

                Intent i = new Intent(InsurancePolicyDetailsActivity.this, TopUpAndBillPaymentActivity.class);

                // "%.0f" rounds to whole units with half-up rounding, so a premium of "1500.5" is
                // sent as "1501". Locale.ENGLISH keeps the digits ASCII whatever the device
                // language.
                i.putExtra("AMOUNT", String.format(Locale.ENGLISH, "%.0f", Double.parseDouble(premiumPerAnnum)));
                i.putExtra("ACCOUNT_NUMBER", preferences.getString(AppConstants.USER_MOBILE_NUMBER, ""));
                i.putExtra("PRODUCT_TYPE", "113");
                i.putExtra("PRODUCT_ID", Integer.parseInt("113"));
                i.putExtra("PAYMENT_TYPE", "113");
                i.putExtra("INSURANCE_NAME", nameLayout.getEditText().getText().toString());
                i.putExtra("INSURANCE_NIC", nicLayout.getEditText().getText().toString());
                i.putExtra("INSURANCE_NIC", nicLayout.getEditText().getText().toString());
                // The address is sent as the field shows it, typed or joined from the picker lines.
                i.putExtra("INSURANCE_ADDRESS", addressLayout.getEditText().getText().toString());
                i.putExtra("INSURANCE_EMAIL", emailLayout.getEditText().getText().toString());
                i.putExtra("INSURANCE_DOB", dobLayout.getEditText().getText().toString());
                i.putExtra("INSURANCE_OCCUPATION", occupationLayout.getEditText().getText().toString());

                topUpLauncher.launch(i);

            }
        });

        // Listeners are attached last, after all layouts are looked up and the initial state has
        // been computed.
        setupFieldListeners();

    }
    /**
     * Used by the promo dialogs' positive action. It keeps the given order reference, so the
     * retried bank payment job carries the same reference as the failed attempt.
     */
    public void retryWithOrderReference(String orderRef, String accountDetails, String accountNumber) {
        showLoading();
        orderReference = orderRef;
        submitBankPayment();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A confirmed device credential continues the payment with the same flag dispatch used by
        // onPasswordEntered.
        if (requestCode == AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE && resultCode == RESULT_OK) {
            // The user successfully confirmed their credentials
            if (selectedPaymentOption.isWallet()) {
                submitWalletPayment();
            } else if (selectedPaymentOption.isAccount()) {
                submitCardPayment();
            } else if (selectedPaymentOption.isCardRefundedMoney()) {
                submitTopUpPayment();
            } else if (selectedPaymentOption.isLoyaltyPoints()) {
                submitLoyaltyPayment();
            } else {
                submitDefaultPayment();
            }
        }
        // Codes 1, 2, 18 and 23 copy the VALUE extra into name, NIC, occupation and email without
        // checking resultCode. A missing extra leaves the field unchanged.
        if (requestCode == 1) {
            if (data != null && data.hasExtra("VALUE")) {
                nameLayout.getEditText().setText(data.getStringExtra("VALUE"));
            }
        } else if (requestCode == 2) {
            if (data != null && data.hasExtra("VALUE")) {
                nicLayout.getEditText().setText(data.getStringExtra("VALUE"));
            }
        } else if (requestCode == 18) {
            if (data != null && data.hasExtra("VALUE")) {
                occupationLayout.getEditText().setText(data.getStringExtra("VALUE"));
            }
        } else if (requestCode == 23) {
            if (data != null && data.hasExtra("VALUE")) {
                emailLayout.getEditText().setText(data.getStringExtra("VALUE"));
            }
        } else if (requestCode == 3 && resultCode == RESULT_OK) {
            if (data != null && data.hasExtra("VALUE1")) {
                addressLine1 = data.getStringExtra("VALUE1");
            }
            if (data != null && data.hasExtra("VALUE2")) {
                addressLine2 = data.getStringExtra("VALUE2");
            }
            if (data != null && data.hasExtra("VALUE3")) {
                addressLine3 = data.getStringExtra("VALUE3");
            }
            if (data != null && data.hasExtra("VALUE4")) {
                addressLine4 = data.getStringExtra("VALUE4");
            }
            String address;
            if (addressLine2.length() > 0) {
                address = addressLine1 + ", " + addressLine2 + ", " + addressLine3 + ", " + addressLine4;
            } else {
                address = addressLine1 + ", " + addressLine3 + ", " + addressLine4;
            }
            addressLayout.getEditText().setText(address);
        } else {
            // All other codes, including code 3 without RESULT_OK, end in this branch and skip
            // updateSubmitButton. Code 65 is the request used by openPaymentResult, so returning
            // from the result screen refreshes the dashboard balances and closes this activity.
            if (requestCode == 65) {
                broadcastDashboardUpdate(12);
                finish();
            } else if (requestCode == 68 || requestCode == 71) {
                // Codes 68 and 71 come from the add-card, add-account and promo screens. The
                // payment options reload only if optionsFragment has been set.
                if (optionsFragment != null)
                    optionsFragment.loadPaymentOptions(true);
            }
            return;
        }
        // Re-checks every field after one of them was filled from a result.
        updateSubmitButton();
    }
    /**
     * All six checks are stored in locals first, so every field's error view refreshes even when
     * an earlier field fails; a direct && chain would stop at the first failure. The button is
     * enabled only when the premium parses above zero, the terms box is ticked and all six checks
     * pass. The background drawable is swapped to match the state.
     */
    private void updateSubmitButton() {
        boolean isValidName = validateLayout(nameLayout);
        boolean isValidAddress = validateLayout(addressLayout);
        boolean isValidDOB = validateLayout(dobLayout);
        boolean isValidNIC = validateLayout(nicLayout);
        boolean isValidEmail = validateLayout(emailLayout);
        boolean isValidOccupaction = validateLayout(occupationLayout);
        if ((Double.parseDouble(premiumPerAnnum) > 0.0) && termsCheckBox.isChecked() && isValidName && isValidAddress && isValidDOB && isValidNIC && isValidEmail && isValidOccupaction) {
            submitButton.setEnabled(true);
            submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        } else {
            submitButton.setEnabled(false);
            submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }
    }
    /**
     * Opens the result screen with request code 65, which onActivityResult answers by broadcasting
     * a dashboard update and finishing. The trialEnabled argument is sent as shouldSaveContact,
     * while the trialEnabled extra itself is always false.
     */
    private void openPaymentResult(boolean SUCCESS, String amount, String accountNumber, String actionType, boolean trialEnabled) {
        Intent i = new Intent(InsurancePolicyDetailsActivity.this, PaymentResultActivity.class);
        i.putExtra("SUCCESS", SUCCESS);
        i.putExtra("action", "113");
        i.putExtra("transactionId", "");
        i.putExtra("accountOrMobileNumber", accountNumber);
        i.putExtra("productType", actionType);
        i.putExtra("shouldSaveContact", trialEnabled);
        i.putExtra("productId", "");
        i.putExtra("trialEnabled", false);

        startActivityForResult(i, 65);
    }
    /**
     * Handles the verification outcome according to its host value. CHALLENGE_PAYMENT starts the
     * card session flow and PROCEED enqueues the bank payment. The rejected, blacklisted and
     * failure values stop the flow with a screen or a dialog. MAIN thread mode delivers on the UI
     * thread, which the dialogs and activity starts require.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckVerifyTransactionWebJobCompletedEvent(ConnectionSettings event) {
        transactionEvent = event;
        // Each branch checks getHost for null first, so a null host falls through to the final
        // branch.
        if (event.getHost() != null && event.getHost().equalsIgnoreCase(AppConstants.CHALLENGE_PAYMENT)) {
            submitChallengePayment();
        } else if (event.getHost() != null && event.getHost().equalsIgnoreCase(AppConstants.PROCEED)) {
            // Loading stays visible on this path, because the bank payment job's outcome arrives
            // later in the Article handler.
            submitBankPayment();
        } else if (event.getHost() != null && event.getHost().equalsIgnoreCase(AppConstants.PAYMENT_REQUEST_REJECTED)) {
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();

            hideLoading();
            // The payments-blocked screen opens without finishing this activity, so back returns
            // here. The blacklisted branch below finishes instead.
            Intent i = new Intent(this, PaymentsBlockedActivity.class);
            startActivity(i);
        } else if (event.getHost() != null && event.getHost().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();

            hideLoading();
            Intent i = new Intent(this, UserBlockedActivity.class);
            startActivity(i);
            finish();
        } else if (event.getHost() != null && event.getHost().equalsIgnoreCase(AppConstants.FAILURE)) {
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
            hideLoading();
            showErrorDialog(this, null,
                    getString(R.string.default_error_message),
                    "Ok",
                    null, null, false, 0, false, 0L, false);
        } else {
            // Any other host shows the event's mode text when it is non-empty, otherwise the
            // default error message.
            hideLoading();
            String message = "";
            if (!event.getMode().equalsIgnoreCase("")) {
                message = event.getMode();
            } else {
                message = getString(R.string.default_error_message);
            }
            showErrorDialog(this, null, message, "Ok", null, null, false, 0, false, 0L, false);
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
        }
    }

    /**
     * On success it stores the session id and enqueues CardSessionUpdateJob with the option's id
     * and token. Loading stays visible, because the flow continues in
     * onUpdateMPGSessionWebJobCompletedEvent. A blacklisted status finishes the activity,
     * temporary unavailability opens maintenance, and anything else shows a dismissable failure
     * dialog with empty callbacks.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreatePaymentGatewaySessionWebJobCompletedEvent(CreatePaymentGatewaySessionEvent event) {
        //Check user is blocked or not

        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            gatewaySessionId = event.getSessionId();

            jobManager.addJobInBackground(new CardSessionUpdateJob(gatewaySessionId, selectedPaymentOption.getCardId(), selectedPaymentOption.getCardToken(), AppConstants.PAYMENT_GATEWAY_TYPE));
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            hideLoading();
            startActivity(new Intent(this, UserBlockedActivity.class));
            finish();
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            hideLoading();
            openMaintenance("");
        } else {
            hideLoading();
            showErrorDialog(this, null,
                    getString(R.string.transaction_failed_error),
                    "Ok",
                    null, new DialogCallback() {
                        @Override
                        public void onPositiveClick() {

                        }

                        @Override
                        public void onNegativeClick() {

                        }
                    }, true, 0, false, 0L, false);
        }
    }

    /**
     * Handles the final payment outcome. On success the result screen opens, except for icon "24",
     * which only hides loading. A failure picks dialog text and options according to its name,
     * then shows either the countdown dialog or the error dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostTransactionDirectAmountPayWebJobCompletedEvent(Article event) {
        //Check user is blocked or not

        if (event.getName() == null || !event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            // This runs for every non-success, so the IS_CUSTOM_VALUE_RELOAD removals in the
            // branches below repeat it. Only reload_amount_in_points is removed branch by branch.
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
        }

        if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            hideLoading();
            if (event.getIcon().equals("24")) {
                hideLoading();
            } else {
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.commit();

                hideLoading();
                // Passes the icon as the amount, the path as the account or mobile number, the
                // summary as the product type and isFeatured as trialEnabled.
                openPaymentResult(true, event.getIcon(), event.getPath(), event.getSummary(), event.isFeatured());
            }
        } else {
            // Defaults for branches that do not override them. runCounter decides, at the end,
            // between showWarningDialog and showErrorDialog.
            String message = "";
            String title = "";
            Boolean dismissable = false;
            String posActionTxt = "Ok";

            DialogCallback dlgCallBack = null;

            boolean runCounter = false;
            boolean showCounter = false;
            int counter = 0;
            long timeoutInMillis = 0L;

            // The dialog's positive action restarts the card session flow through
            // submitChallengePayment, and the dialog can be dismissed.
            if (event.getName() != null && event.getName().equalsIgnoreCase("BLOCKED")) {
                hideLoading();
                title = "";
                message = getString(R.string.please_try_the_payment_again);
                dismissable = true;
                dlgCallBack = new DialogCallback() {
                    @Override
                    public void onPositiveClick() {
                        submitChallengePayment();
                    }

                    @Override
                    public void onNegativeClick() {

                    }
                };
            } else if (event.getName() != null && event.getName().equalsIgnoreCase("postpaid_mobile_number")) {
                // The postpaid and invalid-account branches also clear reload_amount_in_points
                // before showing their titled dialog.
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();

                hideLoading();
                title = getString(R.string.post_paid_number);
                message = getString(R.string.postpaid_on_prepaid_message);
                dismissable = true;
                posActionTxt = "Ok";

                runCounter = false;
                counter = 0;
                timeoutInMillis = 0L;

            } else if (event.getName() != null && event.getName().equalsIgnoreCase("invalid_account_number")) {
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();

                hideLoading();
                title = getString(R.string.invalid_account_number);
                // The invalid-account case reuses the postpaid message under its own title.
                message = getString(R.string.postpaid_on_prepaid_message);
                dismissable = true;
                posActionTxt = "Ok";

                runCounter = false;
                counter = 0;
                timeoutInMillis = 0L;

            } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.LIMIT_EXCEEDED)) {
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();

                hideLoading();
                title = "";
                message = getString(R.string.sorry_limit_exceeded);
                dismissable = true;
                posActionTxt = "Ok";

                runCounter = false;
                counter = 0;
                timeoutInMillis = 0L;
            } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.INVALID_PASSWORD)) {
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();

                hideLoading();
                title = getString(R.string.invalid_account_password);
                message = getString(R.string.check_account_password_and_try_again);
                // An invalid password produces a non-dismissable dialog, unlike the titled cases
                // above.
                dismissable = false;
                posActionTxt = "Ok";

                runCounter = false;
                counter = 0;
                timeoutInMillis = 0L;

            } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.M_CASH_DISABLED)) {
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.commit();

                hideLoading();
                title = null;
                message = getString(R.string.m_cash_disabled_message);
                dismissable = false;
                posActionTxt = "Ok";

                runCounter = false;
                counter = 0;
                timeoutInMillis = 0L;
            } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                hideLoading();
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();

                // Returns before the shared dialog step, because the maintenance screen takes its
                // place.
                openMaintenance("");
                return;
            } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.OUT_OF_SERVICE)) {
                hideLoading();
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();

                title = null;
                message = getString(R.string.out_of_service_message);
                dismissable = false;
                posActionTxt = "Ok";

                runCounter = false;
                counter = 0;
                timeoutInMillis = 0L;
            } else if (event.getName() != null && event.getName().equalsIgnoreCase("too_busy")) {
                hideLoading();
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();

                title = null;
                message = getString(R.string.rmq_busy_message);
                dismissable = false;
                posActionTxt = "Ok";

                runCounter = false;
                counter = 0;
                timeoutInMillis = 0L;
            } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                hideLoading();
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();

                // An invalid token sends the user to SplashActivity and finishes this activity,
                // skipping any dialog.
                Intent i = new Intent(this, SplashActivity.class);
                startActivity(i);
                finish();
                return;
            } else if (event.getName() != null && event.getName().equalsIgnoreCase("mcash_account_validation_timeout")) {
                hideLoading();
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();

                title = null;
                message = getString(R.string.time_out_error_message);
                dismissable = false;
                posActionTxt = "Ok";

                runCounter = false;
                counter = 0;
                timeoutInMillis = 0L;
            } else if (event.getName() != null && event.getName().equalsIgnoreCase("duplicate_reload")) {
                hideLoading();
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();

                title = null;
                message = getString(R.string.duplicate_reload_message);
                dismissable = false;
                posActionTxt = "Ok";

                runCounter = false;
                counter = 0;
                timeoutInMillis = 0L;
            } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.INVALID_UTIL_ACC_NUMBER)) {
                hideLoading();
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.commit();

                title = null;
                message = "Invalid utility account number.";
                dismissable = false;
                posActionTxt = "Ok";

                runCounter = false;
                counter = 0;
                timeoutInMillis = 0L;
            } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.ONGOING_RELOAD_REQUEST_FOUND)) {
                hideLoading();
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();

                title = null;
                message = getString(R.string.ongoing_reload_request_found);
                dismissable = false;
                posActionTxt = "Ok";

                runCounter = false;
                counter = 0;
                timeoutInMillis = 0L;
            } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.INSUFFICIENT_FUNDS)) {
                hideLoading();
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();

                title = null;
                message = "Transaction declined due to insufficient funds.";
                dismissable = false;
                posActionTxt = "Ok";

                runCounter = false;
                counter = 0;
                timeoutInMillis = 0L;
            } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.DECLINED)) {
                hideLoading();
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.commit();

                title = null;
                message = "Your payment has been declined. Please check with your bank.";
                dismissable = false;
                posActionTxt = "Ok";

                runCounter = false;
                counter = 0;
                timeoutInMillis = 0L;
            } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.EXPIRED_CARD)) {
                // The expired-card, timeout, acquirer-error, failure and error branches change no
                // preferences beyond the removal made at the top.
                hideLoading();

                title = null;
                message = "Your card is expired. Please use a valid credit/debit card.";
                dismissable = false;
                posActionTxt = "Ok";

                runCounter = false;
                counter = 0;
                timeoutInMillis = 0L;
            } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.TIMED_OUT)) {
                hideLoading();

                title = null;
                message = "Connection timed out. Please try again.";
                dismissable = false;
                posActionTxt = "Ok";

                runCounter = false;
                counter = 0;
                timeoutInMillis = 0L;
            } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.ACQUIRER_SYSTEM_ERROR)) {
                hideLoading();

                title = null;
                message = "Your card transaction has been declined. Please check with your bank and retry again.";
                dismissable = false;
                posActionTxt = "Ok";

                runCounter = false;
                counter = 0;
                timeoutInMillis = 0L;
            } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.FAILURE)) {
                hideLoading();

                title = null;
                message = getString(R.string.default_error_message);
                dismissable = false;
                posActionTxt = "Ok";

                runCounter = false;
                counter = 0;
                timeoutInMillis = 0L;
            } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.ERROR)) {
                hideLoading();

                title = null;
                // The payload is cast to ApiError, and its code is compared with string resources,
                // so the expected codes are defined in resources rather than here.
                if (event.getPayload() != null) {
                    ApiError e = (ApiError) event.getPayload();
                    if (e.getCode().equalsIgnoreCase(getString(R.string.duplicate_request_another_mCash_transaction_is_in_progress)) ||
                            e.getCode().equalsIgnoreCase(getString(R.string.customer_exceeds_maximum_transaction_limit_per_day))
                    ) {
                        // These codes show the server's own description, not fixed text.
                        message = e.getDescription();
                        dismissable = false;
                        posActionTxt = "Ok";

                        runCounter = false;
                        counter = 0;
                        timeoutInMillis = 0L;
                    } else if (e.getCode().equalsIgnoreCase(getString(R.string.less_than_minimum_transaction_limit))) {
                        message = "Less than minimum transaction limit.";
                        dismissable = false;
                        posActionTxt = "Ok";

                        runCounter = false;
                        counter = 0;
                        timeoutInMillis = 0L;
                    } else if (e.getCode().equalsIgnoreCase(getString(R.string.mCash_customer_is_not_registered_or_his_wallet_is_inactive))
                            || e.getCode().equalsIgnoreCase(getString(R.string.customer_wallet_not_found))
                            || e.getCode().equalsIgnoreCase(getString(R.string.utility_wallet_not_active))) {
                        message = e.getDescription();
                        dismissable = false;
                        posActionTxt = "Ok";

                        runCounter = false;
                        counter = 0;
                        timeoutInMillis = 0L;
                    } else if (e.getCode().equalsIgnoreCase(getString(R.string.invalid_utility_account_number))) {
                        message = "Invalid utility account number.";
                        dismissable = false;
                        posActionTxt = "Ok";

                        runCounter = false;
                        counter = 0;
                        timeoutInMillis = 0L;
                    } else if (e.getCode().equalsIgnoreCase(getString(R.string.maximum_account_limit_exceeds))
                            || e.getCode().equalsIgnoreCase(getString(R.string.customer_does_not_have_enough_balance))
                            || e.getCode().equalsIgnoreCase(getString(R.string.customer_wallet_is_locked))
                            || e.getCode().equalsIgnoreCase(getString(R.string.request_parameter_validation_failed))
                            || e.getCode().equalsIgnoreCase(getString(R.string.platform_failure_an_error_has_occurred_while_processing_the_request))
                            || e.getCode().equalsIgnoreCase(getString(R.string.customers_maximum_per_day_transaction_limit_exceeds))
                            || e.getCode().equalsIgnoreCase(getString(R.string.invalid_account_number_error))) {
                        message = e.getDescription();
                        dismissable = false;
                        posActionTxt = "Ok";

                        runCounter = false;
                        counter = 0;
                        timeoutInMillis = 0L;
                    } else if (selectedPaymentOption.isAccount()) {

                        if (e.getDescription() != null && !e.getDescription().equalsIgnoreCase("")) {
                            message = e.getDescription();
                            dismissable = false;
                            posActionTxt = getResources().getString(R.string.ok);

                            runCounter = false;
                            showCounter = true;
                            counter = e.getCount();
                            timeoutInMillis = selectedPaymentOption.getAccountDetails().getId();
                        } else {
                            message = getString(R.string.justpay_default_error_message);
                            dismissable = false;
                            posActionTxt = getResources().getString(R.string.ok);

                            runCounter = false;
                            showCounter = true;
                            counter = e.getCount();
                            timeoutInMillis = selectedPaymentOption.getAccountDetails().getId();
                        }
                    } else if (e.getDescription() != null && !e.getDescription().equalsIgnoreCase("")) {
                        message = e.getDescription();
                        dismissable = false;
                        posActionTxt = "Ok";

                        runCounter = false;
                        counter = 0;
                        timeoutInMillis = 0L;
                    } else {
                        message = getString(R.string.default_error_message);
                        dismissable = false;
                        posActionTxt = "Ok";

                        runCounter = false;
                        counter = 0;
                        timeoutInMillis = 0L;
                    }
                } else {
                    message = getString(R.string.default_error_message);
                    dismissable = false;
                    posActionTxt = "Ok";

                    runCounter = false;
                    counter = 0;
                    timeoutInMillis = 0L;
                }
            } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.INVALID_PROMO_CODE)) {
                hideLoading();

                title = getString(R.string.invalid);
                message = getString(R.string.promo_code_invalid);
                dismissable = true;
                posActionTxt = getString(R.string.pay_without_promo);
                runCounter = true;
                counter = 0;
                timeoutInMillis = 10000;

                dlgCallBack = new DialogCallback() {
                    @Override
                    public void onPositiveClick() {
                        showLoading();
                        retryWithOrderReference(orderReference, "", "");
                    }

                    @Override
                    public void onNegativeClick() {

                    }
                };

            } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.PROMOTION_EXPIRED)) {
                hideLoading();

                title = getString(R.string.expired);
                message = getString(R.string.promo_code_expired);
                dismissable = true;
                posActionTxt = getString(R.string.pay_without_promo);
                runCounter = true;
                counter = 0;
                timeoutInMillis = 10000;

                dlgCallBack = new DialogCallback() {
                    @Override
                    public void onPositiveClick() {
                        showLoading();
                        retryWithOrderReference(orderReference, "", "");
                    }

                    @Override
                    public void onNegativeClick() {

                    }
                };
            } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.PROMOTION_UPCOMING)) {
                hideLoading();

                title = getString(R.string.upcoming);
                message = getString(R.string.promo_upcoming);
                dismissable = true;
                posActionTxt = getString(R.string.pay_without_promo);
                runCounter = true;
                counter = 0;
                timeoutInMillis = 10000;

                dlgCallBack = new DialogCallback() {
                    @Override
                    public void onPositiveClick() {
                        showLoading();
                        retryWithOrderReference(orderReference, "", "");
                    }

                    @Override
                    public void onNegativeClick() {

                    }
                };
            } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.PROMO_CODE_ALREADY_APPLIED)) {
                hideLoading();

                title = getString(R.string.already_applied);
                message = getString(R.string.already_applied);
                dismissable = true;
                posActionTxt = getString(R.string.pay_without_promo);
                runCounter = true;
                counter = 0;
                timeoutInMillis = 10000;

                dlgCallBack = new DialogCallback() {
                    @Override
                    public void onPositiveClick() {
                        showLoading();
                        retryWithOrderReference(orderReference, "", "");
                    }

                    @Override
                    public void onNegativeClick() {

                    }
                };
            } else {
                // Any unrecognised failure name gets the default message after
                // reload_amount_in_points is cleared.
                hideLoading();
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();

                title = null;
                message = getString(R.string.default_error_message);
                dismissable = false;
                posActionTxt = "Ok";

                runCounter = false;
                counter = 0;
                timeoutInMillis = 0L;
            }
            // runCounter is true only in the promo branches, and those always get a 10,000 ms
            // countdown. All other branches pass counter, showCounter and timeoutInMillis to
            // showErrorDialog.
            if (runCounter) {
                showWarningDialog(this, title, message, posActionTxt, dismissable, 10000, dlgCallBack);
            } else {
                showErrorDialog(this,
                        title, message,
                        posActionTxt,
                        null, dlgCallBack, dismissable, counter, showCounter, timeoutInMillis, false);
            }
        }
    }
    /**
     * Registers with EventBus only while the activity is started, so results posted while it is
     * stopped are not delivered here. The catch swallows any failure from register, such as
     * EventBus throwing because the subscriber is already registered.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            EventBus.getDefault().register(this);

        } catch (Throwable e) {

        }
    }

    /**
     * Unregisters in step with the registration in onStart, so no handler runs while the activity
     * is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);

    }
    /**
     * Like the other handlers, this one uses MAIN thread mode, so it runs on the UI thread
     * whichever thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateMPGSessionWebJobCompletedEvent(TargetHolder event) {
        // On success the flow continues with startPaymentSession, which relies on gatewaySessionId
        // stored by the gateway session handler. Otherwise the flow stops with the default error.
        if (event.getTarget().equalsIgnoreCase(AppConstants.SUCCESS)) {
            startPaymentSession();
        } else {
            hideLoading();
            showErrorDialog(this, null,
                    getString(R.string.default_error_message),
                    "Ok",
                    null, null,
                    false,
                    0, false, 0L, false);

        }
    }
    /**
     * Enqueues Mpg3dsJob with the gateway session, amount, currency, order reference and card
     * token. Without a network it clears loading, because earlier steps of this flow already
     * showed it.
     */
    private void requestMpgSession(String sessionId, String amount, String currency, String reference, String cardToken) {
        if (requiresNetwork()) {
            jobManager.addJobInBackground(new Mpg3dsJob(sessionId, amount, currency, reference, cardToken, false, AppConstants.PAYMENT_GATEWAY_TYPE));
        } else {
            hideLoading();
            showSnackbar(termsLayout, getString(R.string.no_internet_connetion));
        }
    }
}
