/*
 * Collects the user's name, email, NIC, mobile number, bank and account number, checks them as
 * they change to enable the Next button, and then drives a chain of jobs that register the
 * account. Each step passes a job to jobManager and shows the loading state, and the handlers
 * marked with ThreadMode.MAIN read the returned status to start the next step or show an error
 * dialog. Identifiers returned along the way (jpUserId, accountId, referenceId, authToken) are
 * kept in fields and reused by later jobs, so the steps depend on the order in which the handlers
 * chain them. The random-amount screen sits in the middle: its OK result starts identity
 * enrollment and message signing through TrustManager, and the signed output is submitted before
 * the result screen opens.
 */
package com.zenvinix.mobile.activity;

import android.view.Gravity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import callbacks.EnrollCallback;
import callbacks.VerifyCallback;

import com.google.android.material.textfield.TextInputLayout;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.config.AppConstants;
import app.config.CryptoUtils;

import app.dialog.DrawerMenuFragment;
import app.dialog.ImageCaptureMethodDialog;

import app.events.AccountStatusEvent;
import app.events.CodeLabel;
import app.events.CodedCountRecord;
import app.events.CodedTally;
import app.events.CountedLabel;
import app.events.PayloadLabel;
import app.events.RegistrationEvent;
import app.events.TallyRecord;
import app.events.TextPairK;
import app.events.TextTriple;

import java.util.UUID;

import app.jobs.CheckDeviceSignatureJob;
import app.jobs.CreateAccountJob;
import app.jobs.DeleteAccountJob;
import app.jobs.DeleteJustPayDataJob;
import app.jobs.DeviceSignatureJob;
import app.jobs.JustPayChallengeJob;
import app.jobs.JustPayRegisterJob;
import app.jobs.MandateValidationJob;
import app.jobs.PostExceptionLogJob;
import app.jobs.SampathSignatureJob;
import app.jobs.SyncUserDetailsJob;

import listeners.DialogCallback;

import app.model.Bank;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import org.greenrobot.eventbus.Subscribe;

import app.trust.TrustManager;

/**
 * Acts as the listener for the drawer menu, tab selection, image source and keyboard visibility;
 * only the drawer, back and keyboard callbacks do any work here, and the tab, gallery and camera
 * callbacks are empty.
 */
public class AddBankAccountSampathActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, ImageCaptureMethodDialog.ImageSourceListener, BaseActivity.KeyboardVisibilityListener {

    /**
     * agreeCheckBox must always be checked for Next to be enabled; receiveMoneyCheckBox is
     * required as well, but only while toReceiveMoney is true, because that is the only case in
     * which onCreate shows it.
     */
    private AppCompatCheckBox agreeCheckBox, receiveMoneyCheckBox;
    private LinearLayout displayNameMainLayout;
    private RelativeLayout bankAccountLayout;
    /**
     * Each TextInputLayout is paired with the error LinearLayout on the next line of the same
     * position (name with nameErrorLayout, and so on), and validateInputLayout always passes the
     * pair together to CryptoUtils.showFieldError.
     */
    private TextInputLayout nameLayout, emailLayout, nicLayout, accountNumberLayout, displayNameLayout;
    private LinearLayout nameErrorLayout, emailErrorLayout, nicErrorLayout, accountNumberErrorLayout, displayNameErrorLayout;
    private CustomFontButton nextButton;
    private CustomFontTextView mobileNumberText, checkBox3Text, bankDetailsText;
    private DrawerMenuFragment drawerMenuFragment;
    private DrawerLayout drawerLayout;
    /**
     * Flow state shared by the job steps: jpUserId, accountId, referenceId and authToken are
     * filled in by the result handlers and read by later jobs. deviceId comes from TrustManager in
     * onCreate, and pendingAccountId is copied into accountId when request 820 returns OK. All of
     * them start as empty strings, so a job sent before its handler has run carries "" for that
     * id.
     */
    private String pendingAccountId = "", firstName = "", lastName = "", jpUserId = "", accountId = "", referenceId = "", authToken = "", deviceId = "";
    /**
     * Decides what a successful profile result does: while true, the next success fills the form
     * and flips this to false; after that, a success calls sendCreateAccount instead. onCreate
     * sets it to true, and so does the non-retry mandate failure path, so the following profile
     * result fills the form again.
     */
    private boolean isFirstProfileLoad = true;
    /**
     * Set only from the bank picker result. It stays null until the user picks a bank, and
     * updateNextButtonState keeps Next disabled while it is null, so submitAddAccountDetails can
     * read getBankCode without a null check.
     */
    private Bank selectedBank;
    private TrustManager trustedSdk;
    /**
     * Becomes true in onCreate when the launching intent passes TO_RECEIVE_MONEY as true. It controls
     * whether the receive-money checkbox is shown and required, adds a consent line to the signed
     * message, and is forwarded to the device-signature, create-account and result-screen steps.
     */
    private boolean toReceiveMoney = false;
    /**
     * Entry-point flags read from the launching intent and forwarded unchanged as extras to the
     * result screen. openedFromDashboard also makes openResultScreen finish this activity right
     * away.
     */
    private boolean openedFromDashboard = false, openedFromManagePayment = false, openedFromReceiveMoney = false, openedFromPayMe = false, openedFromFundTransfer = false;
    private CustomFontTextView nicHintText;
    private LinearLayout contactLayout;
    private static final String TAG = "AddBankAccountSampathActivity";
    /**
     * Screen name taken from the "fromScreen" extra and used only as the "From Screen" property of
     * the failure analytics event; it stays "" when the extra is absent.
     */
    private String fromScreen = "";
    /**
     * Built in the constructor, each with its own result callback: selectBankLauncher reports to
     * onSelectBankResult, randomAmountLauncher to onRandomAmountResult and resultLauncher to
     * onAddAccountResult.
     */
    ActivityResultLauncher<Intent> selectBankLauncher;
    ActivityResultLauncher<Intent> randomAmountLauncher;
    ActivityResultLauncher<Intent> resultLauncher;

    /**
     * The three launchers are created in field-initialisation order, before onCreate runs. Each
     * lambda only forwards the ActivityResult to a private handler, so any change to the result
     * logic belongs in those handlers and not here.
     */
    public AddBankAccountSampathActivity() {
        this.selectBankLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), result -> onSelectBankResult(result));
        this.randomAmountLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), result -> onRandomAmountResult(result));
        this.resultLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), result -> onAddAccountResult(result));
    }

    /**
     * Both checkbox listeners call this before recomputing the button. Clearing focus fires the
     * focus-change listeners from setupInputListeners on whichever field had focus, so that
     * field's error state is refreshed as well.
     */
    private void clearAllInputFocus() {
        accountNumberLayout.clearFocus();
        emailLayout.clearFocus();
        nameLayout.clearFocus();
        nicLayout.clearFocus();
    }

    /**
     * Starts again after a conflict or a failed mandate by passing DeleteJustPayDataJob for the
     * current jpUserId to jobManager. Without a network it only shows a snackbar anchored on
     * nameLayout and changes no state.
     */
    private void sendProceedRegistration() {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new DeleteJustPayDataJob(jpUserId));
        } else {
            showSnackbar(nameLayout, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Recomputes the enabled state and background of Next from the whole form. Because isFormValid
     * runs every field validator, each call also refreshes every field's error display.
     */
    private void updateNextButtonState() {
        // Next is disabled when any field check fails, no bank is picked, the agreement box is
        // unchecked, or toReceiveMoney is true while the receive-money box is unchecked. For
        // example, with toReceiveMoney false, the receive-money box is never consulted.
        if (!isFormValid() || selectedBank == null || !agreeCheckBox.isChecked() || (toReceiveMoney && (!toReceiveMoney || !receiveMoneyCheckBox.isChecked()))) {
            nextButton.setEnabled(false);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        } else {
            nextButton.setEnabled(true);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        }
    }

    /**
     * Wraps the work in runOnUiThread because it is reached from the sign-mandate success
     * callback. It sends CheckDeviceSignatureJob with the stored accountId, deviceId, jpUserId and
     * toReceiveMoney, so those fields must already hold the values from the earlier steps.
     */
    private void sendSampathAccountSignatureOnUi() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (requiresNetwork()) {
                    showLoading();
                    CheckDeviceSignatureJob job = new CheckDeviceSignatureJob(accountId, deviceId, jpUserId, toReceiveMoney);
                    jobManager.addJobInBackground(job);
                } else {
                    showSnackbar(nameLayout, getResources().getString(R.string.no_internet_connetion));
                }
            }
        });
    }

    /**
     * Starts the challenge step with a fixed platform string. The challenge handler later enrolls
     * the returned label with TrustManager, and the retry branch of a failed mandate comes back
     * here with the same jpUserId.
     */
    private void registerSampathAccount(String jpUserId) {
        if (requiresNetwork()) {
            showLoading();
            JustPayChallengeJob job = new JustPayChallengeJob(jpUserId, deviceId, "ANDROID");
            jobManager.addJobInBackground(job);
        } else {
            showSnackbar(nameLayout, getResources().getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Sends the typed account number together with the selected bank's code, the constant 1,
     * deviceId and toReceiveMoney. A success result stores the returned label as accountId and
     * opens the random-amount screen.
     */
    private void sendCreateAccount() {
        if (requiresNetwork()) {
            showLoading();
            // Read once and passed in two argument positions of CreateAccountJob, so both carry
            // the same text.
            String accountRef = accountNumberLayout.getEditText().getText().toString();
            CreateAccountJob job = new CreateAccountJob(jpUserId, accountRef, selectedBank.getBankCode(), 1, deviceId, toReceiveMoney, accountRef);
            jobManager.addJobInBackground(job);
        } else {
            showSnackbar(nameLayout, getResources().getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Reached after jpUserId has been stored from a successful user-create result. A fresh nonce
     * is generated on each call, so a repeated attempt never reuses the previous one.
     */
    private void sendDeviceSignature() {
        if (requiresNetwork()) {
            showLoading();
            // A random UUID is 36 characters including four hyphens; stripping them leaves a
            // 32-character hex string such as "3f2a...9c", which is the form sent as the nonce.
            String nonce = UUID.randomUUID().toString().replace("-", "");
            DeviceSignatureJob deviceSignatureJob = new DeviceSignatureJob(jpUserId, deviceId, "Android", nonce);
            jobManager.addJobInBackground(deviceSignatureJob);
        } else {
            showSnackbar(nameLayout, getResources().getString(R.string.no_internet_connetion));
        }
    }

    /**
     * The picked bank comes back as a Serializable under "DATA", the same key used when the picker
     * is opened with the current selection.
     */
    private void onSelectBankResult(ActivityResult result) {
        // Acts only when result.getResultCode() equals RESULT_OK; any other
        // value keeps the previous selection and label.
        if (result.getResultCode() == RESULT_OK) {
            // The cast assumes the picker always returns a Bank under "DATA" together with an OK
            // result; the following getBankName call reads it at once.
            selectedBank = (Bank) result.getData().getSerializableExtra("DATA");
            Log.d(TAG, "selectCountryActivityResultLauncher: " + selectedBank.getBankName());
            bankDetailsText.setText(selectedBank.getBankName());
            updateNextButtonState();
        }
    }

    /**
     * An OK result from the random-amount screen is the only path into createIdentity, which then
     * relies on authToken having been stored by the registration handler.
     */
    private void onRandomAmountResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            createIdentity();
        }
    }

    /**
     * Three outcomes: OK opens the result screen, 11 shows the mandate-failed dialog whose
     * positive button closes this screen, and any other value, including a cancel, closes this
     * screen at once.
     */
    private void onAddAccountResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            openResultScreen();
        } else if (result.getResultCode() == 11) {
            // The dialog callback finishes the activity on the positive button, so the user has to
            // acknowledge the error before the screen closes; the negative button does nothing.
            this.showErrorDialog(this, null, this.getString(R.string.mandate_failed_error), this.getString(R.string.ok), null, new DialogCallback() {
                @Override
                public void onPositiveClick() {
                    finish();
                }

                @Override
                public void onNegativeClick() {
                }
            }, Boolean.TRUE, 0, false, 0, false);
        } else {
            // Covers every result other than OK and 11.
            finish();
        }
    }

    /**
     * Runs only from the Next button, which is enabled only when selectedBank is set and the form
     * is valid. The second argument is always an empty string; the rest are the form values, the
     * selected bank's code and deviceId.
     */
    private void submitAddAccountDetails() {
        showLoading();
        JustPayRegisterJob job = new JustPayRegisterJob(nameLayout.getEditText().getText().toString(),
                "", nicLayout.getEditText().getText().toString(),
                emailLayout.getEditText().getText().toString(), mobileNumberText.getText().toString(),
                accountNumberLayout.getEditText().getText().toString(),
                selectedBank.getBankCode(), deviceId);
        jobManager.addJobInBackground(job);
    }

    /**
     * Final step of the random-amount path: sends the signature produced by TrustManager.verify
     * together with the jpUserId, accountId, referenceId and deviceId stored by the registration
     * handler.
     */
    private void submitSignedMessage(String signed_message) {
        showLoading();
        SampathSignatureJob job = new SampathSignatureJob(jpUserId, accountId, signed_message, referenceId, deviceId);
        jobManager.addJobInBackground(job);
    }

    /**
     * Places the fragment in the container given by resId. addToStack decides whether the
     * transaction goes on the back stack under tag; the only caller in onCreate passes false.
     */
    private void addFragment(Fragment fragment, int resId, boolean addToStack, String tag) {
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(resId, fragment);
            if (addToStack)
                ft.addToBackStack(tag);
            ft.commit();
        } catch (Exception e) {
            // Any exception during the transaction is printed and otherwise ignored, so onCreate
            // carries on to the remaining setup.
            e.printStackTrace();
        }
    }

    /**
     * Sends SyncUserDetailsJob after a delete has succeeded. Unlike the other senders, the offline
     * branch also hides the loading state, since the delete handler has just hidden it.
     */
    private void refreshAccountList() {
        if (requiresNetwork()) {
            showLoading();
            SyncUserDetailsJob job = new SyncUserDetailsJob();
            jobManager.addJobInBackground(job);
        } else {
            // Keeps the loading indicator from staying on when no job is sent.
            hideLoading();
            showSnackbar(nameLayout, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Enrolls with the authToken saved from a successful registration. Both outcomes, including
     * status 101, go on to signAuthorizationMessage; every other failure hides the loading state
     * and shows the mandate-failed dialog.
     */
    private void createIdentity() {
        runOnUiThread(new Runnable() {
            public void run() {
                showLoading();
                trustedSdk.enroll(authToken, new EnrollCallback() {
                    @Override
                    public void onError(int statusCode, String errorMessage) {
                        Log.d(TAG, "createIdentity onFailed i: " + statusCode);
                        Log.d(TAG, "createIdentity onFailed s: " + errorMessage);
                        // 101 is not treated as an error here; it continues to signing exactly as
                        // a successful enrollment does.
                        if (statusCode == 101) {
                            signAuthorizationMessage();
                        } else {
                            hideLoading();
                            showErrorDialog(AddBankAccountSampathActivity.this, null, getString(R.string.mandate_failed_error), "Ok", null, null, Boolean.TRUE, 0, true, 0, false);
                        }
                    }

                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "createIdentity onSuccess");
                        signAuthorizationMessage();
                    }
                });
            }
        });
    }

    /**
     * The text to sign is the authorize_just_pay string, and when toReceiveMoney is true the
     * i_agree_to_receive_money string follows after a newline, so the signed text records which
     * consent the user gave.
     */
    private void signAuthorizationMessage() {
        runOnUiThread(new Runnable() {
            public void run() {
                // For example, with toReceiveMoney false, only the authorize_just_pay text is
                // signed, matching what SignMandateRunnable signs.
                String message = toReceiveMoney ? getString(R.string.authorize_just_pay) + "\n" + getString(R.string.i_agree_to_receive_money) : getString(R.string.authorize_just_pay);
                trustedSdk.verify(message, new VerifyCallback() {
                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        hideLoading();
                        Log.d(TAG, "lctsignMessage onFailed s: " + errorCode);
                        Log.d(TAG, "lctsignMessage onFailed s1: " + errorMessage);
                        showErrorDialog(AddBankAccountSampathActivity.this, null, getString(R.string.mandate_failed_error), "Ok", null, null, Boolean.TRUE, 0, true, 0, false);
                    }

                    @Override
                    public void onVerified(String signedMessage, String verificationCode) {
                        // The second callback value decides the outcome: VERIFIED or UNKNOWN
                        // (either case) submits the first value as the signed message, and
                        // anything else shows the mandate-failed dialog.
                        if (verificationCode.equalsIgnoreCase("VERIFIED") || verificationCode.equalsIgnoreCase("UNKNOWN")) {
                            submitSignedMessage(signedMessage);
                        } else {
                            showErrorDialog(AddBankAccountSampathActivity.this, null, getString(R.string.mandate_failed_error), "Ok", null, null, Boolean.TRUE, 0, true, 0, false);
                        }
                        Log.d(TAG, "lctsignMessage onSuccess s: " + signedMessage);
                        Log.d(TAG, "lctsignMessage onSuccess s1: " + verificationCode);
                    }
                });
            }
        });
    }

    /**
     * Wires every field so that focus changes re-run its validator and the keyboard Done action
     * recomputes Next. The field checks therefore update on both focus gain and loss, while button
     * state changes only on Done, on checkbox changes and on keyboard visibility changes.
     */
    private void setupInputListeners() {
        // Only the name field gets CryptoUtils.NAME_FILTER, so the characters it allows are
        // limited at entry time as well as by the length check in validateInputLayout.
        nameLayout.getEditText().setFilters(new InputFilter[]{CryptoUtils.NAME_FILTER});
        // The validator runs whether focus is gained or lost, so a field shows its error state as
        // soon as it is touched.
        nameLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                validateInputLayout(nameLayout);
            }
        });
        displayNameLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                validateInputLayout(displayNameLayout);
            }
        });
        emailLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                validateInputLayout(emailLayout);
            }
        });
        nicLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                validateInputLayout(nicLayout);
            }
        });
        accountNumberLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                validateInputLayout(accountNumberLayout);
            }
        });
        // IME_ACTION_DONE is the only action that recomputes Next; other editor actions fall
        // through untouched.
        nameLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateNextButtonState();
                }
                // Returning false leaves the default IME handling in place, so Done still closes
                // the keyboard after the recompute.
                return false;
            }
        });

        displayNameLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateNextButtonState();
                }
                return false;
            }
        });

        emailLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateNextButtonState();
                }
                return false;
            }
        });

        nicLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateNextButtonState();
                }
                return false;
            }
        });

        accountNumberLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateNextButtonState();
                }
                return false;
            }
        });
    }

    /**
     * Fills the form from profile JSON, decrypting each present, non-null field with
     * CryptoUtils.decrypt. Fields that end up with text are locked against editing, and empty ones
     * stay editable so the user can type them. Any exception ends the method silently at that
     * point, leaving the fields set so far as they are.
     */
    private void populateProfile(JSONObject details) {
        try {
            String email = "", nic = "", first_name = "", last_name = "";
            // has() together with isNull() skips both a missing key and an explicit JSON null,
            // leaving the default "" for that field.
            if (details.has("jpUserEmail") && !details.isNull("jpUserEmail")) {
                email = CryptoUtils.decrypt(details.getString("jpUserEmail"));
            }
            emailLayout.getEditText().setText(email);
            // An empty decrypted email keeps the field editable; any value locks it, so the user
            // cannot change an email the profile already holds.
            if (emailLayout.getEditText().getText().toString().equalsIgnoreCase("")) {
                emailLayout.getEditText().setEnabled(true);
            } else {
                emailLayout.getEditText().setEnabled(false);
            }
            if (details.has("jpUserNic") && !details.isNull("jpUserNic")) {
                nic = CryptoUtils.decrypt(details.getString("jpUserNic"));
            }
            nicLayout.getEditText().setText(nic);
            // The NIC hint is shown only while the NIC field is empty and editable; a stored NIC
            // hides it and locks the field.
            if (nicLayout.getEditText().getText().toString().equalsIgnoreCase("")) {
                nicHintText.setVisibility(View.VISIBLE);
                nicLayout.getEditText().setEnabled(true);
            } else {
                nicHintText.setVisibility(View.GONE);
                nicLayout.getEditText().setEnabled(false);
            }
            if (details.has("jpFirstName") && !details.isNull("jpFirstName")) {
                first_name = CryptoUtils.decrypt(details.getString("jpFirstName"));
            }
            if (details.has("jpLastName") && !details.isNull("jpLastName")) {
                last_name = CryptoUtils.decrypt(details.getString("jpLastName"));
            }
            if (first_name != null && !first_name.equals("") && last_name != null && !last_name.equals("")) {
                // Dots in the stored names become spaces, so a first name "A.B" and last name
                // "Cole" are shown as "A B Cole".
                firstName = first_name.replace(".", " ");
                lastName = last_name.replace(".", " ");
                // Both halves being empty after the replacement leaves the name field blank and
                // editable; otherwise the joined name is shown and locked.
                if (firstName.equalsIgnoreCase("") && lastName.equalsIgnoreCase("")) {
                    nameLayout.getEditText().setText("");
                    nameLayout.getEditText().setEnabled(true);
                } else {
                    nameLayout.getEditText().setText(firstName + " " + lastName);
                    nameLayout.getEditText().setEnabled(false);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Signs the authorize_just_pay text with TrustManager on the UI thread and routes the outcome
     * through SignMandateCallback. retry chooses the failure path: true starts the challenge again
     * for the same jpUserId, while false resets and deletes the attempt.
     */
    class SignMandateRunnable implements Runnable {
        final AddBankAccountSampathActivity activity;
        /**
         * Carried into the callback through the runnable reference; every shown caller of
         * signMandate passes false.
         */
        final boolean retry;

        SignMandateRunnable(AddBankAccountSampathActivity activity, boolean retry) {
            this.activity = activity;
            this.retry = retry;
        }

        @Override
        public void run() {
            activity.showLoading();
            CryptoUtils.logEvent(TAG, "jp_add_card_sdk_sign_mandate", "", "", 0);
            // The signed text here never includes the receive-money line, unlike
            // signAuthorizationMessage on the random-amount path.
            activity.trustedSdk.verify(activity.getString(R.string.authorize_just_pay), new SignMandateCallback(this));
        }

        /**
         * Holds the runnable so that both callbacks can reach the activity and the retry flag
         * after verify returns.
         */
        class SignMandateCallback implements VerifyCallback {
            final SignMandateRunnable runnable;

            SignMandateCallback(SignMandateRunnable runnable) {
                this.runnable = runnable;
            }

            @Override
            public void onError(int resultCode, String errorMessage) {
                // A failed signing hides the loading state, records the failure in an event and an
                // exception log, and sends MandateValidationJob with an empty code for the current
                // jpUserId and accountId before deciding between retry and reset.
                CryptoUtils.logEvent(TAG, "jp_add_card_sdk_sign_mandate_failed", errorMessage, "", resultCode);
                runnable.activity.hideLoading();
                runnable.activity.jobManager.addJobInBackground(new MandateValidationJob("", runnable.activity.jpUserId, runnable.activity.accountId));
                runnable.activity.jobManager.addJobInBackground(new PostExceptionLogJob(CryptoUtils.getUsername(runnable.activity), "Add Account Mandate Failed", resultCode + ", " + errorMessage));
                AddBankAccountSampathActivity activity = runnable.activity;
                boolean retry = runnable.retry;
                // With retry true, the challenge job is sent again; with false, the next profile
                // result refills the form, DeleteJustPayDataJob and DeleteAccountJob are sent for
                // the current ids, and the mandate-failed dialog is shown.
                if (retry) {
                    activity.registerSampathAccount(activity.jpUserId);
                } else {
                    // Set before sendProceedRegistration so that the next profile success fills
                    // the form rather than calling sendCreateAccount.
                    activity.isFirstProfileLoad = true;
                    activity.sendProceedRegistration();
                    activity.jobManager.addJobInBackground(new DeleteAccountJob(activity.accountId, 1, activity.jpUserId));
                    activity.showErrorDialog(activity, null, activity.getResources().getString(R.string.mandate_failed_error), "Ok", null, null, Boolean.TRUE, 0, false, 0, false);
                }
            }

            @Override
            public void onVerified(String signedNonce, String verificationCode) {
                // The returned code decides the path: VERIFIED and UNKNOWN both log success, send
                // MandateValidationJob with that code and move on to the device-signature check,
                // while any other value follows the same retry or reset steps as onSignFailed.
                CryptoUtils.logEvent(TAG, "jp_add_card_sdk_sign_mandate_success", signedNonce, verificationCode, 0);
                runnable.activity.hideLoading();
                // The nested checks route a code such as "REJECTED" into the failure block,
                // "UNKNOWN" into the inner success block, and "VERIFIED" past both to the final
                // success lines; both success blocks do the same three things.
                if (!verificationCode.equalsIgnoreCase("VERIFIED")) {
                    if (!verificationCode.equalsIgnoreCase("UNKNOWN")) {
                        runnable.activity.jobManager.addJobInBackground(new PostExceptionLogJob(CryptoUtils.getUsername(runnable.activity), "Add Account Mandate Failed", signedNonce + ", " + verificationCode));
                        runnable.activity.jobManager.addJobInBackground(new MandateValidationJob("", runnable.activity.jpUserId, runnable.activity.accountId));
                        AddBankAccountSampathActivity activity = runnable.activity;
                        boolean retry = runnable.retry;
                        if (retry) {
                            activity.registerSampathAccount(activity.jpUserId);
                        } else {
                            activity.isFirstProfileLoad = true;
                            activity.sendProceedRegistration();
                            activity.jobManager.addJobInBackground(new DeleteAccountJob(activity.accountId, 1, activity.jpUserId));
                            activity.showErrorDialog(activity, null, activity.getResources().getString(R.string.mandate_failed_error), "Ok", null, null, Boolean.TRUE, 0, false, 0, false);
                        }
                        return;
                    }
                    // Unlike the failure branches, the real verification code is forwarded to
                    // MandateValidationJob here, and the account-signature step follows.
                    runnable.activity.jobManager.addJobInBackground(new PostExceptionLogJob(CryptoUtils.getUsername(runnable.activity), "Add Account Mandate Success", signedNonce + ", " + verificationCode));
                    runnable.activity.jobManager.addJobInBackground(new MandateValidationJob(verificationCode, runnable.activity.jpUserId, runnable.activity.accountId));
                    runnable.activity.sendSampathAccountSignatureOnUi();
                    return;
                }
                runnable.activity.jobManager.addJobInBackground(new PostExceptionLogJob(CryptoUtils.getUsername(runnable.activity), "Add Account Mandate Success", signedNonce + ", " + verificationCode));
                runnable.activity.jobManager.addJobInBackground(new MandateValidationJob(verificationCode, runnable.activity.jpUserId, runnable.activity.accountId));
                runnable.activity.sendSampathAccountSignatureOnUi();
            }
        }
    }


    /**
     * Runs the signing on the UI thread because it is called from TrustManager enrollment
     * callbacks, which may not run on that thread.
     */
    private void signMandate(boolean retry) {
        this.runOnUiThread(new SignMandateRunnable(this, retry));
    }

    /**
     * Opens the result screen with request code 301 and forwards the caller's REQUEST_CODE (when
     * present), the saved account count, toReceiveMoney and every entry-point flag.
     * onActivityResult answers an OK for 301 by returning OK to this screen's caller.
     */
    private void openResultScreen() {
        Intent resultActivity = new Intent(this, JustPayAddAccountResultActivity.class);
        if (getIntent().hasExtra("REQUEST_CODE")) {
            resultActivity.putExtra("REQUEST_CODE", getIntent().getIntExtra("REQUEST_CODE", 0));
        }
        // The count is read from preferences at the moment the screen opens, so it reflects
        // whatever CryptoUtils.getSavedAccounts holds then.
        resultActivity.putExtra("NoOfAccounts", CryptoUtils.getSavedAccounts(preferences).size());
        resultActivity.putExtra("toReceiveMoney", toReceiveMoney);
        resultActivity.putExtra("isFromDashboardAddAccount", openedFromDashboard);
        resultActivity.putExtra("fromManagePaymentMethods", openedFromManagePayment);
        resultActivity.putExtra("fromReceiveMoneyAccountMethods", openedFromReceiveMoney);
        resultActivity.putExtra("fromPayMeActivity", openedFromPayMe);
        resultActivity.putExtra("fromNewFundTransferActivity", openedFromFundTransfer);
        startActivityForResult(resultActivity, 301);
        // When opened from the dashboard, this screen finishes right after starting the result
        // screen instead of waiting for its result.
        if (openedFromDashboard) {
            finish();
        }
    }

    /**
     * Deliberately leaves displayNameLayout out; that section is hidden in onCreate, so only the
     * four visible fields and the bank choice count.
     */
    private boolean isFormValid() {
        // every field is validated so each one updates its own error state
        boolean accountNumberValid = validateInputLayout(accountNumberLayout);
        boolean emailValid = validateInputLayout(emailLayout);
        boolean nameValid = validateInputLayout(nameLayout);
        boolean nicValid = validateInputLayout(nicLayout);
        return accountNumberValid && emailValid && nameValid && nicValid && selectedBank != null;
    }

    /**
     * Returns whether a field passes its rule, and shows or clears its error through
     * CryptoUtils.showFieldError with the matching error layout. An empty field always returns
     * false but shows no message, so an untouched form stays disabled without red text. Any layout
     * not listed here returns true.
     */
    private boolean validateInputLayout(TextInputLayout textInputLayout) {
        if (textInputLayout == nameLayout) {
            // Name, account number and display name all accept 4 to 49 characters: "Ann" (3) shows
            // invalid_name, "Anna" (4) passes, and 50 characters shows the error again.
            if (textInputLayout.getEditText().getText().length() > 3 && textInputLayout.getEditText().getText().length() < 50) {
                CryptoUtils.showFieldError(textInputLayout, null, nameErrorLayout, this);
            } else {
                if (textInputLayout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(textInputLayout, null, nameErrorLayout, this);
                } else {
                    CryptoUtils.showFieldError(textInputLayout, getString(R.string.invalid_name), nameErrorLayout, this);
                }
                return false;
            }
        } else if (textInputLayout == accountNumberLayout) {
            if (textInputLayout.getEditText().getText().length() > 3 && textInputLayout.getEditText().getText().length() < 50) {
                CryptoUtils.showFieldError(textInputLayout, null, accountNumberErrorLayout, this);
            } else {
                if (textInputLayout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(textInputLayout, null, accountNumberErrorLayout, this);
                } else {
                    CryptoUtils.showFieldError(textInputLayout, getString(R.string.invalid_account_number), accountNumberErrorLayout, this);
                }
                return false;
            }
        } else if (textInputLayout == displayNameLayout) {
            if (textInputLayout.getEditText().getText().length() > 3 && textInputLayout.getEditText().getText().length() < 50) {
                CryptoUtils.showFieldError(textInputLayout, null, displayNameErrorLayout, this);
            } else {
                if (textInputLayout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(textInputLayout, null, displayNameErrorLayout, this);
                } else {
                    CryptoUtils.showFieldError(textInputLayout, getString(R.string.invalid_name), displayNameErrorLayout, this);
                }
                return false;
            }
        } else if (textInputLayout == emailLayout) {
            // Email and NIC use format checks instead of length: a non-empty value failing
            // CryptoUtils.isValidEmail shows invalid_email, an empty one fails quietly, and a
            // valid one clears the error.
            if (textInputLayout.getEditText().getText().length() > 0 && !CryptoUtils.isValidEmail(textInputLayout.getEditText().getText().toString())) {
                CryptoUtils.showFieldError(textInputLayout, getString(R.string.invalid_email), emailErrorLayout, this);
                return false;
            } else if (textInputLayout.getEditText().getText().length() == 0) {
                CryptoUtils.showFieldError(textInputLayout, null, emailErrorLayout, this);
                return false;
            } else {
                CryptoUtils.showFieldError(textInputLayout, null, emailErrorLayout, this);
            }
        } else if (textInputLayout == nicLayout) {
            // Same three-way check as email, using CryptoUtils.isValidNic and the invalid_nic
            // message.
            if (textInputLayout.getEditText().getText().length() > 0 && !CryptoUtils.isValidNic(textInputLayout.getEditText().getText().toString())) {
                CryptoUtils.showFieldError(textInputLayout, getString(R.string.invalid_nic), nicErrorLayout, this);
                return false;
            } else if (textInputLayout.getEditText().getText().length() == 0) {
                CryptoUtils.showFieldError(textInputLayout, null, nicErrorLayout, this);
                return false;
            } else {
                CryptoUtils.showFieldError(textInputLayout, null, nicErrorLayout, this);
            }

        }
        // Reached by every layout that passed its check, and by any layout that none of the
        // branches match.
        return true;
    }

    @Override
    public void setTabSelected(boolean isSelected) {
    }

    @Override
    public void onGallerySelected() {
    }

    @Override
    public void onCameraSelected() {
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean isOpen) {
        // Keyboard open and close both recompute Next, which covers edits that end without
        // pressing Done.
        updateNextButtonState();
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onDrawerClicked() {
        this.drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onNotificationsUpdated() {
        String notifs = preferences.getString("in_app_notifications", "");
        int unreadNotifs = 0;
        if (notifs.length() > 0) {
            String[] notifsList = notifs.split("\n \n");
            unreadNotifs = notifsList.length;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request 820 continues verification with pendingAccountId, copying it into accountId
        // first so that later jobs use the same id that is passed as "ID" to the random-amount
        // screen.
        if (requestCode == 820 && resultCode == RESULT_OK) {
            Intent addCardIntent = new Intent(this, AddAccountRandomAmountActivity.class);
            // pendingAccountId is cleared to "" by a failed create-account result, so an OK
            // arriving after that would pass an empty id.
            accountId = pendingAccountId;
            addCardIntent.putExtra("ID", accountId);
            addCardIntent.putExtra("jpUserId", jpUserId);
            addCardIntent.putExtra("NoOfAccounts", CryptoUtils.getSavedAccounts(preferences).size());
            addCardIntent.putExtra("BANK", selectedBank);
            addCardIntent.putExtra("showResendOTP", true);
            randomAmountLauncher.launch(addCardIntent);
        } else if (requestCode == 301 && resultCode == RESULT_OK) {
            // 301 is the result screen opened by openResultScreen; its OK is returned as
            // RESULT_OK to this screen's caller and this screen closes.
            setResult(RESULT_OK);
            finish();
        }
        // Runs for every request code, so returning from any started activity refreshes Next and
        // the field errors.
        updateNextButtonState();
    }


    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Sets up the views and TrustManager, reads the entry-point extras, and wires the listeners.
     * The first Next-button state is computed before the input listeners are attached, so the
     * untouched form starts disabled with no error messages.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_account);

        if (getIntent().hasExtra("fromScreen")) {
            fromScreen = getIntent().getStringExtra("fromScreen");
        }

        // TrustManager must be obtained before anything uses deviceId, because every job sender
        // and the registration request read that field.
        trustedSdk = TrustManager.getInstance(getBaseContext());
        deviceId = trustedSdk.getDeviceId();
        Log.d(TAG, "lpTrustedSDK deviceId: " + deviceId);

        checkBox3Text = findViewById(R.id.tvCheckBox3);
        bankDetailsText = findViewById(R.id.tvBankAccountDetails);
        bankAccountLayout = findViewById(R.id.rlBackAccount);
        // The picker is opened with the current selection under "DATA", so it can show the choice
        // already made.
        bankAccountLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectBankLauncher.launch(new Intent(AddBankAccountSampathActivity.this, SelectBankActivity.class).putExtra("DATA", selectedBank));
                CryptoUtils.applyOpenTransition(AddBankAccountSampathActivity.this);
            }
        });
        agreeCheckBox = findViewById(R.id.checkbox2);
        receiveMoneyCheckBox = findViewById(R.id.checkbox3);
        displayNameMainLayout = findViewById(R.id.llDisplayNameMain);
        nameLayout = findViewById(R.id.tilEtName);
        nameErrorLayout = findViewById(R.id.llError1);
        emailLayout = findViewById(R.id.tilEtEmail);
        emailErrorLayout = findViewById(R.id.llError2);
        nicLayout = findViewById(R.id.tilEtNIC);
        nicErrorLayout = findViewById(R.id.llError3);
        accountNumberLayout = findViewById(R.id.tilEtAccountNumber);
        accountNumberErrorLayout = findViewById(R.id.llError4);
        displayNameLayout = findViewById(R.id.tilEtDisplayName);
        displayNameErrorLayout = findViewById(R.id.llError5);
        nicHintText = findViewById(R.id.tvNicHint);
        contactLayout = findViewById(R.id.llContact);
        // Both checkbox listeners clear focus and then recompute Next, so toggling a box also
        // refreshes the errors of the field that was being edited.
        agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                clearAllInputFocus();
                updateNextButtonState();
            }
        });

        receiveMoneyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                clearAllInputFocus();
                updateNextButtonState();
            }
        });
        // Opens a VIEW intent built from the contact number stored under ADD_CARD_CONTACT_NUMBER;
        // an empty preference still builds and starts the intent.
        contactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String contactNumber = preferences.getString("ADD_CARD_CONTACT_NUMBER", "");
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + contactNumber));
                startActivity(browserIntent);
            }
        });
        mobileNumberText = findViewById(R.id.etMobileNumber);
        mobileNumberText.setText(preferences.getString(AppConstants.USER_MOBILE_NUMBER, ""));
        // The mobile number from preferences is the default; a non-null MOBILE_NUMBER extra
        // replaces it with its spaces removed, for example "077 123 4567" becomes "0771234567".
        if (getIntent().getExtras() != null) {
            Intent intent = getIntent();
            if (intent.hasExtra("MOBILE_NUMBER") && intent.getStringExtra("MOBILE_NUMBER") != null) {
                mobileNumberText.setText(intent.getStringExtra("MOBILE_NUMBER").replace(" ", ""));
            }
            // Only a caller that passes TO_RECEIVE_MONEY turns on the receive-money mode; without
            // it the second checkbox stays hidden.
            toReceiveMoney = intent.getBooleanExtra("TO_RECEIVE_MONEY", false);
            if (intent.hasExtra("isFromDashboardAddAccount") && intent.getBooleanExtra("isFromDashboardAddAccount", false)) {
                openedFromDashboard = intent.getBooleanExtra("isFromDashboardAddAccount", false);
            }
            if (intent.hasExtra("fromManagePaymentMethods") && intent.getBooleanExtra("fromManagePaymentMethods", false)) {
                openedFromManagePayment = intent.getBooleanExtra("fromManagePaymentMethods", false);
            }
            if (intent.hasExtra("fromReceiveMoneyAccountMethods") && intent.getBooleanExtra("fromReceiveMoneyAccountMethods", false)) {
                openedFromReceiveMoney = intent.getBooleanExtra("fromReceiveMoneyAccountMethods", false);
            }
            if (intent.hasExtra("fromPayMeActivity") && intent.getBooleanExtra("fromPayMeActivity", false)) {
                openedFromPayMe = intent.getBooleanExtra("fromPayMeActivity", false);
            }
            // Read without a hasExtra check; a missing extra gives the default false, the same
            // result the guarded reads above produce.
            openedFromFundTransfer = intent.getBooleanExtra("fromNewFundTransferActivity", false);
        }

        if (toReceiveMoney) {
            receiveMoneyCheckBox.setVisibility(View.VISIBLE);
            checkBox3Text.setVisibility(View.VISIBLE);
        } else {
            receiveMoneyCheckBox.setVisibility(View.GONE);
            checkBox3Text.setVisibility(View.GONE);
        }
        // The display-name section is always hidden, which is why isFormValid does not check
        // displayNameLayout.
        displayNameMainLayout.setVisibility(View.GONE);
        nextButton = findViewById(R.id.btnNext);
        drawerLayout = findViewById(R.id.drawerLayout);
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        // The drawer menu is attached without a back-stack entry, so pressing back does not just
        // remove it; onBackPressed closes the screen instead.
        addFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        hideKeyboardFromFocus(this);
        // hideLoading runs first, then submitAddAccountDetails shows it again and sends the
        // registration job. Next can be clicked only while updateNextButtonState has enabled it.
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideLoading();
                submitAddAccountDetails();
            }
        });
        updateNextButtonState();
        // Ensures the first successful profile result fills the form rather than starting account
        // creation.
        isFirstProfileLoad = true;
        setupInputListeners();
        setKeyboardVisibilityListener(this);
    }

    /**
     * Handles the result of a delete. SUCCESS (either case) refreshes the account list, and a null
     * or other status shows the generic justpay error dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteAccountWebjobCompletedEvent(AccountStatusEvent event) {
        hideLoading();
        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            refreshAccountList();
        } else {
            showErrorDialog(this, null, getString(R.string.justpay_default_error_message), "Ok", null, null, Boolean.TRUE, 0, false, 0, false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostDeleteJPAccountWebJobCompletedEvent(TextPairK textPair) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostJustPayAccountDeviceSignatureWebJobCompletedEvent(CodeLabel baseModel) {
        hideLoading();
        // The count and bank name are read before the status is checked; the bank name is read
        // from selectedBank, so this handler expects a bank to have been picked.
        int size = baseModel.getRank();
        // Captured here for the failure analytics event below.
        String selectedBankName = selectedBank.getBankName();
        if (baseModel.getCode().equalsIgnoreCase(AppConstants.SUCCESS)) {
            jobManager.addJobInBackground(new PostExceptionLogJob(CryptoUtils.getUsername(this), "Add Account Account Device Signature Success", "status: " + baseModel.getCode() + ", message: " + baseModel.getLabel()));
            openResultScreen();
        } else {
            jobManager.addJobInBackground(new PostExceptionLogJob(CryptoUtils.getUsername(this), "Add Account Account Device Signature Failed", "status: " + baseModel.getCode() + ", message: " + baseModel.getLabel()));
            String message;
            // A null label, an empty one or the literal text "null" counts as no message, so the
            // default mandate-failed text is shown; any other label is shown as the server gave
            // it.
            if (baseModel.getLabel() == null || baseModel.getLabel().equalsIgnoreCase("") || baseModel.getLabel().equalsIgnoreCase("null")) {
                message = getString(R.string.mandate_failed_error);
                showErrorDialog(this, null, message, "Ok", null, null, Boolean.TRUE, baseModel.getSize(), true, 0, false);
            } else {
                message = baseModel.getLabel();
                showErrorDialog(this, null, baseModel.getLabel(), "Ok", null, null, Boolean.TRUE, baseModel.getSize(), true, 0, false);
            }
            // Any exception while building or logging the analytics event is ignored, so the error
            // dialog shown above is not affected.
            try {
                new analytics.AnalyticsEvent("BranchStandardEventAddPaymentInfo")
                        .addProperty("Add Status", "Fail")
                        .addProperty("Error Message", message)
                        .addProperty("No of Accounts", "" + size)
                        .addProperty("Bank", selectedBankName)
                        .addProperty("isReceivingMoney", CryptoUtils.toYesNo(toReceiveMoney))
                        .addProperty("From Screen", fromScreen)
                        .logEvent(this);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Handles the challenge result. A SUCCESS with a usable label enrolls that label with
     * TrustManager and then signs the mandate; a SUCCESS without a label, or any failure, falls
     * through to one error dialog built from message, success and size.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostJustPayChallengeWebJobCompletedEvent(CodedTally baseModel) {
        String message;
        Boolean success;
        int size;
        if (baseModel.getCode().equalsIgnoreCase(AppConstants.SUCCESS)) {
            jobManager.addJobInBackground(new PostExceptionLogJob(CryptoUtils.getUsername(this), "Add Account JustPay Challenge Success", "status: " + baseModel.getCode() + ", data: " + baseModel.getLabel()));
            // A success whose label is null, empty or the text "null" is treated as a failure,
            // since there is no challenge to enroll.
            if (baseModel.getLabel() == null || baseModel.getLabel().equalsIgnoreCase("") || baseModel.getLabel().equalsIgnoreCase("null")) {
                jobManager.addJobInBackground(new PostExceptionLogJob(CryptoUtils.getUsername(this), "Add Account JustPay Challenge Failed", "status: " + baseModel.getCode() + ", data: " + baseModel.getLabel()));
                hideLoading();
                message = getString(R.string.mandate_failed_error);
                success = Boolean.TRUE;
                size = baseModel.getCount();
            } else {
                // Effectively final, so both enrollment callbacks, including the retry, enroll the
                // same challenge.
                String challenge = baseModel.getLabel();
                CryptoUtils.logEvent(TAG, "jp_add_card_create_identity", "", "", 0);
                trustedSdk.enroll(challenge, new EnrollCallback() {
                    @Override
                    public void onError(int statusCode, String errorMessage) {
                        // Status 101 leads to clearing every identity held by TrustManager and
                        // enrolling once more with the same challenge; any other status shows the
                        // error at once.
                        if (statusCode == 101) {
                            jobManager.addJobInBackground(new PostExceptionLogJob(CryptoUtils.getUsername(AddBankAccountSampathActivity.this), "Add Account Create Identity Failed- Identity already exists", statusCode + ", " + errorMessage + ", nic: " + nicLayout.getEditText().getText().toString() + ", accountNumber: " + accountNumberLayout.getEditText().getText().toString()));
                            // Removing the identities first lets the second enroll call start
                            // fresh rather than failing the same way again.
                            trustedSdk.removeAllIdentities();
                            // The second attempt does not retry further: a failure shows the error
                            // dialog and a success goes on to signMandate(false), the same as a
                            // first-time success.
                            trustedSdk.enroll(challenge, new EnrollCallback() {
                                @Override
                                public void onError(int retryStatusCode, String retryErrorMessage) {
                                    // reports the result of the second enrollment attempt
                                    jobManager.addJobInBackground(new PostExceptionLogJob(CryptoUtils.getUsername(AddBankAccountSampathActivity.this), "Add Account Create Identity Failed", retryStatusCode + ", " + retryErrorMessage + ", nic: " + nicLayout.getEditText().getText().toString() + ", accountNumber: " + accountNumberLayout.getEditText().getText().toString()));
                                    CryptoUtils.logEvent(TAG, "jp_add_card_sdk_create_identity_failed", retryErrorMessage, "", retryStatusCode);
                                    hideLoading();
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            showErrorDialog(AddBankAccountSampathActivity.this, null, getResources().getString(R.string.mandate_failed_error), "Ok", null, null, Boolean.TRUE, 0, false, 0, false);
                                        }
                                    });
                                }

                                @Override
                                public void onSuccess() {
                                    jobManager.addJobInBackground(new PostExceptionLogJob(CryptoUtils.getUsername(AddBankAccountSampathActivity.this), "Add Account Create Identity Success", "nic: " + nicLayout.getEditText().getText().toString() + ", accountNumber: " + accountNumberLayout.getEditText().getText().toString()));
                                    CryptoUtils.logEvent(TAG, "jp_add_card_sdk_create_identity_success", baseModel.getLabel(), "", 0);
                                    signMandate(false);
                                }
                            });
                        } else {
                            jobManager.addJobInBackground(new PostExceptionLogJob(CryptoUtils.getUsername(AddBankAccountSampathActivity.this), "Add Account Create Identity Failed", statusCode + ", " + errorMessage + ", nic: " + nicLayout.getEditText().getText().toString() + ", accountNumber: " + accountNumberLayout.getEditText().getText().toString()));
                            CryptoUtils.logEvent(TAG, "jp_add_card_sdk_create_identity_failed", errorMessage, "", statusCode);
                            hideLoading();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    showErrorDialog(AddBankAccountSampathActivity.this, null, getResources().getString(R.string.mandate_failed_error), "Ok", null, null, Boolean.TRUE, 0, false, 0, false);
                                }
                            });
                        }
                    }

                    @Override
                    public void onSuccess() {
                        jobManager.addJobInBackground(new PostExceptionLogJob(CryptoUtils.getUsername(AddBankAccountSampathActivity.this), "Add Account Create Identity Success", "nic: " + nicLayout.getEditText().getText().toString() + ", accountNumber: " + accountNumberLayout.getEditText().getText().toString()));
                        CryptoUtils.logEvent(TAG, "jp_add_card_sdk_create_identity_success", baseModel.getLabel(), "", 0);
                        signMandate(false);
                    }
                });
                return;
            }
        } else {
            jobManager.addJobInBackground(new PostExceptionLogJob(CryptoUtils.getUsername(this), "Add Account JustPay Challenge Failed", "status: " + baseModel.getCode() + ", data: " + baseModel.getLabel()));
            hideLoading();
            // On failure the server label is shown when usable, otherwise the mandate-failed text;
            // success is TRUE and size is the count on both branches.
            if (baseModel.getLabel() == null || baseModel.getLabel().equalsIgnoreCase("") || baseModel.getLabel().equalsIgnoreCase("null")) {
                message = getString(R.string.mandate_failed_error);
                success = Boolean.TRUE;
                size = baseModel.getCount();
            } else {
                message = baseModel.getLabel();
                success = Boolean.TRUE;
                size = baseModel.getCount();
            }
        }
        // Shared exit for the failure cases; the successful enrollment path has already returned
        // before this line.
        showErrorDialog(this, null, message, "Ok", null, null, success, size, true, 0, false);
    }

    /**
     * Handles the create-account result. SUCCESS stores the label as accountId and opens the
     * random-amount screen; other codes take the conflict, code-25 or error-dialog route below.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostJustPayCreateAccountWebJobCompletedEvent(CountedLabel baseModel) {
        hideLoading();
        // Compared case-insensitively against AppConstants.SUCCESS, as every result handler here
        // does.
        if (baseModel.getCode().equalsIgnoreCase(AppConstants.SUCCESS)) {
            jobManager.addJobInBackground(new PostExceptionLogJob(CryptoUtils.getUsername(this), "Add Account Create Account Success", "status: " + baseModel.getCode() + ", message: " + baseModel.getLabel()));
            Intent addCardIntent = new Intent(this, AddAccountRandomAmountActivity.class);
            // The label becomes the accountId that later mandate, signature and delete jobs use.
            accountId = baseModel.getLabel();
            addCardIntent.putExtra("ID", baseModel.getLabel());
            addCardIntent.putExtra("jpUserId", jpUserId);
            addCardIntent.putExtra("NoOfAccounts", CryptoUtils.getSavedAccounts(preferences).size());
            addCardIntent.putExtra("BANK", selectedBank);
            addCardIntent.putExtra("showResendOTP", true);
            randomAmountLauncher.launch(addCardIntent);
        } else {
            // Any non-success result clears the pending id before the specific handling below.
            pendingAccountId = "";
            jobManager.addJobInBackground(new PostExceptionLogJob(CryptoUtils.getUsername(this), "Add Account Create Account Different Device", "status: " + baseModel.getCode() + ", message: " + baseModel.getLabel()));
            // A device conflict asks the user whether to proceed; proceeding sends
            // DeleteJustPayDataJob through sendProceedRegistration, and cancelling does nothing.
            if (baseModel.getCode().equalsIgnoreCase("already_registered_from_different_device")) {
                showWarningDialog(this, null, baseModel.getLabel(), getResources().getString(R.string.proceed), getResources().getString(R.string.cancel), false, new DialogCallback() {
                    @Override
                    public void onPositiveClick() {
                        sendProceedRegistration();
                    }

                    @Override
                    public void onNegativeClick() {
                    }
                }, false, false, false);
                return;
            }
            // error code 25 continues verification with the current account id
            if (baseModel.getCount() == 25) {
                Intent addCardIntent = new Intent(this, AddAccountRandomAmountActivity.class);
                addCardIntent.putExtra("ID", accountId);
                addCardIntent.putExtra("jpUserId", jpUserId);
                addCardIntent.putExtra("NoOfAccounts", CryptoUtils.getSavedAccounts(preferences).size());
                addCardIntent.putExtra("BANK", selectedBank);
                addCardIntent.putExtra("showResendOTP", true);
                randomAmountLauncher.launch(addCardIntent);
                return;
            }
            jobManager.addJobInBackground(new PostExceptionLogJob(CryptoUtils.getUsername(this), "Add Account Create Account Failed", "status: " + baseModel.getCode() + ", message: " + baseModel.getLabel()));
            String message;
            String positiveAction;
            // A usable label is shown with the localized ok button; otherwise the mandate-failed
            // text is shown with a fixed "Ok", and the count is passed along on both branches.
            if (baseModel.getLabel() != null && !baseModel.getLabel().equalsIgnoreCase("") && !baseModel.getLabel().equalsIgnoreCase("null")) {
                message = baseModel.getLabel();
                positiveAction = getResources().getString(R.string.ok);
            } else {
                message = getString(R.string.mandate_failed_error);
                positiveAction = "Ok";
            }
            showErrorDialog(this, null, message, positiveAction, null, null, Boolean.TRUE, baseModel.getCount(), true, 0, false);
        }
    }

    /**
     * A successful device-signature result leads straight to sendCreateAccount; a failure shows
     * the label, or the mandate-failed text when the label is null, empty or "null", passing the
     * count to the dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostJustPayDeviceSignatureWebJobCompletedEvent(TallyRecord event) {
        hideLoading();
        if (event.getCode().equalsIgnoreCase(AppConstants.SUCCESS)) {
            jobManager.addJobInBackground(new PostExceptionLogJob(CryptoUtils.getUsername(this), "Add Account Device Signature Success", "status: " + event.getCode() + ", message: " + event.getLabel()));
            sendCreateAccount();
        } else {
            jobManager.addJobInBackground(new PostExceptionLogJob(CryptoUtils.getUsername(this), "Add Account Device Signature Failed", "status: " + event.getCode() + ", message: " + event.getLabel()));
            showErrorDialog(this, null, event.getLabel() != null && !event.getLabel().equalsIgnoreCase("") && !event.getLabel().equalsIgnoreCase("null") ? event.getLabel() : getString(R.string.mandate_failed_error), "Ok", null, null, Boolean.TRUE, event.getCount(), true, 0, false);
        }
    }

    /**
     * Handles the user-create result: on success the label becomes jpUserId before the
     * device-signature step, which needs it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostJustPayUserCreateWebJobCompletedEvent(CodedCountRecord event) {
        hideLoading();
        if (event.getCode().equalsIgnoreCase(AppConstants.SUCCESS)) {
            jobManager.addJobInBackground(new PostExceptionLogJob(CryptoUtils.getUsername(this), "Add Account User Create Success", "status: " + event.getCode() + ", message: " + event.getLabel()));
            // Must be stored before sendDeviceSignature, because that method reads jpUserId when
            // it builds its job.
            jpUserId = event.getLabel();
            sendDeviceSignature();
        } else {
            jobManager.addJobInBackground(new PostExceptionLogJob(CryptoUtils.getUsername(this), "Add Account User Create Failed", "status: " + event.getCode() + ", message: " + event.getLabel()));
            showErrorDialog(this, null, event.getLabel() != null && !event.getLabel().equalsIgnoreCase("") && !event.getLabel().equalsIgnoreCase("null") ? event.getLabel() : getString(R.string.mandate_failed_error), "Ok", null, null, Boolean.TRUE, event.getCount(), true, 0, false);
        }
    }

    /**
     * Final step of the random-amount path. The third value carries the status and the second the
     * message; SUCCESS opens the result screen, and any other status shows the message or the
     * mandate-failed text.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostSampathJustPayAccountSignatureWebJobCompletedEvent(TextTriple event) {
        hideLoading();
        // getThird is compared directly, so this handler expects a non-null status.
        if (event.getThird().equalsIgnoreCase(AppConstants.SUCCESS)) {
            openResultScreen();
        } else {
            String message;
            if (event.getSecond() != null && !event.getSecond().equalsIgnoreCase("") && !event.getSecond().equalsIgnoreCase("null")) {
                message = event.getSecond();
            } else {
                message = getString(R.string.mandate_failed_error);
            }
            showErrorDialog(this, null, message, "Ok", null, null, Boolean.TRUE, 0, true, 0, false);
        }
    }


    /**
     * Handles the registration started by Next. Success stores the four ids the later steps need
     * and opens the random-amount screen with referenceId included; a device conflict offers to
     * proceed; anything else shows an error dialog with the error code.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostSampathJustPayRegisterWebJobCompletedEvent(RegistrationEvent baseModel) {
        hideLoading();
        if (baseModel.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            // All four fields are overwritten together, so ids from an earlier attempt are never
            // mixed with new ones.
            jpUserId = baseModel.getJpUserId();
            accountId = baseModel.getAccountId();
            referenceId = baseModel.getReferenceId();
            authToken = baseModel.getAuthToken();
            Intent addCardIntent = new Intent(this, AddAccountRandomAmountActivity.class);
            addCardIntent.putExtra("ID", accountId);
            addCardIntent.putExtra("jpUserId", jpUserId);
            addCardIntent.putExtra("referenceId", referenceId);
            addCardIntent.putExtra("NoOfAccounts", CryptoUtils.getSavedAccounts(preferences).size());
            addCardIntent.putExtra("BANK", selectedBank);
            addCardIntent.putExtra("showResendOTP", true);
            randomAmountLauncher.launch(addCardIntent);
        } else {
            // Unlike the create-account conflict, this asks with an alert title and proceed and
            // cancel buttons; proceed sends DeleteJustPayDataJob through sendProceedRegistration.
            if (baseModel.getStatus().equalsIgnoreCase("already_registered_from_different_device")) {
                // Passes Boolean.FALSE and a final true, unlike the other error dialogs in this
                // class.
                showErrorDialog(this, getString(R.string.alert), baseModel.getMessage(), getString(R.string.proceed), getString(R.string.cancel), new DialogCallback() {
                    @Override
                    public void onPositiveClick() {
                        Log.d(TAG, "showCustomError: 1");
                        sendProceedRegistration();
                    }

                    @Override
                    public void onNegativeClick() {

                    }
                }, Boolean.FALSE, 0, false, 0, true);
                return;
            }
            String message;
            String positiveAction;
            if (baseModel.getMessage() != null && !baseModel.getMessage().equalsIgnoreCase("") && !baseModel.getMessage().equalsIgnoreCase("null")) {
                message = baseModel.getMessage();
                positiveAction = getResources().getString(R.string.ok);
            } else {
                message = getString(R.string.mandate_failed_error);
                positiveAction = "Ok";
            }
            showErrorDialog(this, null, message, positiveAction, null, null, Boolean.TRUE, baseModel.getErrorCode(), true, 0, false);
        }
    }

    /**
     * Handles a profile result: SUCCESS either fills the form (first time) or starts account
     * creation (later), TEMPORARILY_UNAVAILABLE opens the maintenance screen, and anything else,
     * including a null label, shows a snackbar.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRetrieveProfileDataWebJobCompletedEvent(PayloadLabel baseModel) {
        hideLoading();
        if (baseModel.getLabel() != null && baseModel.getLabel().equalsIgnoreCase(AppConstants.SUCCESS)) {
            // For example, a success right after onCreate fills the form; a success after
            // isFirstProfileLoad has been cleared calls sendCreateAccount.
            if (isFirstProfileLoad) {
                isFirstProfileLoad = false;
                populateProfile(baseModel.getPayload());
            } else {
                sendCreateAccount();
            }
        } else if (baseModel.getLabel() != null && baseModel.getLabel().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            // Both the SUCCESS and the TEMPORARILY_UNAVAILABLE checks guard against a null label
            // first; a null label reaches the snackbar branch.
            openMaintenance("");
        } else {
            showSnackbar(nameLayout, getString(R.string.justpay_default_error_message));
        }
    }

    /**
     * The call on EventBus here is paired with the one in onStop, so the handlers above are tied to
     * the visible part of the activity's lifecycle.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Any Throwable from this call is ignored, while the matching call in onStop is not
        // wrapped.
        try {
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        } catch (Throwable t) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }
}
