/*
 * Runs the code-entry screen that completes phone-number sign-in: four single-character boxes
 * collect the code, and once the fourth is filled, the code is sent with the phone number, email,
 * secret and other launch extras as a background verify job. Results arrive as EventBus events,
 * handled on the main thread only while the activity is started. A successful verify result queues
 * a login job. A successful auth result stores tokens and queues a push-token update, whose
 * success stores the profile and queues a fee reload, and the fee-reload result routes onward.
 * Each failure hides the spinner, re-enables OK and shows a snackbar, a dialog or another screen.
 */
package com.zenvinix.mobile.activity;

import app.jobs.LoginJob;
import app.jobs.PushTokenJob;
import app.jobs.ReloadFeesJob;
import app.jobs.VerifyUserJob;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.onesignal.OneSignal;
import com.zenvinix.mobile.R;

import app.events.AuthWebJobCompletedEvent;
import app.events.KeyJsonPair;
import app.events.NamePairB;
import app.events.PlainEmptyHolder;
import app.events.TitleUrlPair;

import app.config.AppConstants;
import app.config.CryptoUtils;

import analytics.AnalyticsEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import listeners.DialogCallback;

/**
 * Implements the click interface so onClick can handle taps on the code boxes and on the
 * request-via-WhatsApp layout, which initViews wires to this activity.
 */
public class VerifyActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Appended with a three-digit code to the generic error text in the push-token handler, e.g.
     * default message + " -VERF " + "003", so the snackbar shows which failure branch was taken.
     */
    private static final String EXCEPTION_TAG = " -VERF ";
    private LinearLayout backLayout;
    /**
     * Filled from the launch intent in onCreate and passed unchanged to the verify job.
     * pushTokenId is sent only after a successful auth result.
     */
    private String verificationSecret, phoneNumber, emailAddress, pushTokenId;
    /**
     * Handler and runnable form the inactivity countdown; every text change cancels the pending
     * post and schedules it again, so it only runs after countDownTime ms with no typing.
     */
    private Handler handler;
    private Runnable countdownRunnable;
    private String affiliationCode;
    private static final String TAG = VerifyActivity.class.getSimpleName();
    private EditText firstCodeInput, secondCodeInput, thirdCodeInput, fourthCodeInput;
    private Animation halfBlinkAnimation;
    InputMethodManager inputMethodManager;
    private Animation blinkAnimation;
    private RelativeLayout whatsAppRequestLayout;
    private TextView otpSentToText;
    private String countryCode;
    /**
     * Starts as an empty string, but onCreate overwrites it with the intent extra, which can be
     * null when absent; hence the null and literal "null" checks in the fee-reload handler.
     */
    private String referrerCode = "";
    private RelativeLayout okButtonLayout;
    private ProgressBar progressSpinner;
    /**
     * Milliseconds; 20000 is 20 seconds. onCreate replaces it with the stored COUNT_DOWN_TIME,
     * which a successful verify removes, so the next launch falls back to 20000.
     */
    private int countDownTime = 20000;
    /**
     * Expected total code length, read from preferences with a default of 4; isCodeComplete
     * compares the joined text of all four boxes against it.
     */
    private int codeLength;
    /**
     * Both counters live only as long as this activity instance and feed analytics properties;
     * recreating the activity resets them to zero.
     */
    private int resendCount = 0;
    private int verifyAttemptCount = 0;
    private static final String ScreenName = "MobileNumberVerification";

    /**
     * Must run before initViews, because every text watcher calls startCountdown and
     * stopCountdown, which use handler and countdownRunnable. The no-argument Handler binds to the
     * calling thread's looper, the main thread in onCreate.
     */
    private void initHandler() {
        handler = new Handler();
        countdownRunnable = new Runnable() {
            @Override
            public void run() {
                isErrorDialogShowing();
            }
        };
    }

    private boolean isErrorDialogShowing() {
        // A dialog over this screen takes the window focus.
        return !hasWindowFocus();
    }

    /**
     * Needs setContentView to have run, since it looks up every view by id. It wires the four
     * boxes so typing moves focus forward and deleting moves it back, with the fourth box
     * submitting automatically once all are filled.
     */
    private void initViews() {
        okButtonLayout = findViewById(R.id.btnOk);
        progressSpinner = findViewById(R.id.spinner);
        // Called before any request, so the screen opens with the spinner hidden and the OK layout
        // enabled.
        hideRequestProgress();
        AnimationUtils animationUtils = new AnimationUtils();
        halfBlinkAnimation = AnimationUtils.loadAnimation(VerifyActivity.this, R.anim.half_blink_once);
        animationUtils = new AnimationUtils();
        blinkAnimation = AnimationUtils.loadAnimation(VerifyActivity.this, R.anim.blink_once);
        whatsAppRequestLayout = findViewById(R.id.rlRequestViaWhatsApp);
        whatsAppRequestLayout.setOnClickListener(this);
        firstCodeInput = findViewById(R.id.txtCode);
        secondCodeInput = findViewById(R.id.txtCode2);
        thirdCodeInput = findViewById(R.id.txtCode3);
        fourthCodeInput = findViewById(R.id.txtCode4);
        // Limits the first box to one character, so each box holds one digit of the code.
        firstCodeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
        firstCodeInput.setOnClickListener(this);
        firstCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 4) {
                    String finalResult = s.toString();
                    for (int i = 0; i < finalResult.length(); i++) {
                        char digit = finalResult.charAt(start);

                        if (i == 0) {

                            firstCodeInput.setText(digit);
                        }
                        if (i == 1) {
                            firstCodeInput.setText(digit);
                        }
                        if (i == 2) {
                            firstCodeInput.setText(digit);
                        }
                        if (i == 3) {
                            firstCodeInput.setText(digit);
                        }
                    }
                }
                // Each change restarts the countdown and recolours OK: blue when all four boxes
                // hold exactly one character, inactive otherwise. For example "1","2","","" gives
                // the inactive look.
                if (firstCodeInput.getText() != null && secondCodeInput.getText() != null && thirdCodeInput.getText() != null && fourthCodeInput.getText() != null) {
                    stopCountdown();
                    startCountdown();
                    if (firstCodeInput.getText().length() == 1 && secondCodeInput.getText().length() == 1 && thirdCodeInput.getText().length() == 1 && fourthCodeInput.getText().length() == 1) {
                        firstCodeInput.clearFocus();
                        firstCodeInput.setCursorVisible(false);
                        VerifyActivity.this.hideKeyboardFromFocus(VerifyActivity.this);
                        okButtonLayout.setBackground(ContextCompat.getDrawable(VerifyActivity.this, R.drawable.round_button_blue));

                    } else {
                        okButtonLayout.setBackground(ContextCompat.getDrawable(VerifyActivity.this, R.drawable.inactive_round_button_blue));
                    }

                    // Moves focus forward as soon as this box holds a character, so the user can
                    // type the whole code without tapping each box.
                    if (firstCodeInput.getText().length() == 1) {
                        secondCodeInput.requestFocus();

                    }

                }
            }

            @Override
            public void afterTextChanged(Editable s) {


            }


        });
        // Same restart and recolour logic as the first box, plus moving focus to the third box
        // when filled and back to the first when emptied.
        secondCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (firstCodeInput.getText() != null && secondCodeInput.getText() != null && thirdCodeInput.getText() != null && fourthCodeInput.getText() != null) {
                    stopCountdown();
                    startCountdown();
                    if (firstCodeInput.getText().length() == 1 && secondCodeInput.getText().length() == 1 && thirdCodeInput.getText().length() == 1 && fourthCodeInput.getText().length() == 1) {
                        secondCodeInput.clearFocus();
                        secondCodeInput.setCursorVisible(false);
                        VerifyActivity.this.hideKeyboardFromFocus(VerifyActivity.this);
                        okButtonLayout.setBackground(ContextCompat.getDrawable(VerifyActivity.this, R.drawable.round_button_blue));

                    } else {
                        okButtonLayout.setBackground(ContextCompat.getDrawable(VerifyActivity.this, R.drawable.inactive_round_button_blue));
                    }

                    if (secondCodeInput.getText().length() == 1) {
                        thirdCodeInput.requestFocus();

                    }

                }

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after the edit is applied, so a deletion that empties this box sends focus
                // back to the previous one.
                if (secondCodeInput.getText().length() < 1)
                    firstCodeInput.requestFocus();

            }
        });
        // Third box: forward to the fourth when filled, back to the second when emptied.
        thirdCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (firstCodeInput.getText() != null && secondCodeInput.getText() != null && thirdCodeInput.getText() != null && fourthCodeInput.getText() != null) {
                    stopCountdown();
                    startCountdown();
                    if (firstCodeInput.getText().length() == 1 && secondCodeInput.getText().length() == 1 && thirdCodeInput.getText().length() == 1 && fourthCodeInput.getText().length() == 1) {
                        thirdCodeInput.clearFocus();
                        thirdCodeInput.setCursorVisible(false);
                        VerifyActivity.this.hideKeyboardFromFocus(VerifyActivity.this);
                        okButtonLayout.setBackground(ContextCompat.getDrawable(VerifyActivity.this, R.drawable.round_button_blue));

                    } else {
                        okButtonLayout.setBackground(ContextCompat.getDrawable(VerifyActivity.this, R.drawable.inactive_round_button_blue));
                    }

                    if (thirdCodeInput.getText().length() == 1) {
                        fourthCodeInput.requestFocus();

                    }
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (thirdCodeInput.getText().length() < 1)
                    secondCodeInput.requestFocus();


            }
        });

        // Unlike the other watchers, filling this box while the other three are full submits the
        // code without a tap on OK.
        fourthCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (firstCodeInput.getText() != null && secondCodeInput.getText() != null && thirdCodeInput.getText() != null && fourthCodeInput.getText() != null) {
                    stopCountdown();
                    startCountdown();
                    if (firstCodeInput.getText().length() == 1 && secondCodeInput.getText().length() == 1 && thirdCodeInput.getText().length() == 1 && fourthCodeInput.getText().length() == 1) {
                        // Text watchers already run on the UI thread, so runOnUiThread runs this
                        // block immediately. Progress is shown before the job is queued, so OK is
                        // disabled while the request is in flight.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fourthCodeInput.clearFocus();
                                fourthCodeInput.setCursorVisible(false);
                                VerifyActivity.this.hideKeyboardFromFocus(VerifyActivity.this);
                                okButtonLayout.setBackground(ContextCompat.getDrawable(VerifyActivity.this, R.drawable.round_button_blue));
                                showLoadingIndicator(VerifyActivity.this);
                                // Joins the boxes in screen order; entering 4, 7, 0, 2 gives
                                // "4702".
                                String finalVerificationCode = firstCodeInput.getText().toString() + secondCodeInput.getText().toString() + thirdCodeInput.getText().toString() + fourthCodeInput.getText().toString();
                                requestMobileVerification(VerifyActivity.this, getPhoneNumber(VerifyActivity.this), getEmailAddress(VerifyActivity.this), getVerificationSecret(VerifyActivity.this), finalVerificationCode);

                            }
                        });


                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                okButtonLayout.setBackground(ContextCompat.getDrawable(VerifyActivity.this, R.drawable.inactive_round_button_blue));

                            }
                        });

                    }

                    if (fourthCodeInput.getText().length() == 1) {
                        VerifyActivity.this.hideKeyboardFromFocus(VerifyActivity.this);

                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Emptying the fourth box hands focus back to the third.
                if (fourthCodeInput.getText().length() < 1)
                    thirdCodeInput.requestFocus();


            }
        });
        // Delete on an already empty box changes no text, so no watcher fires; these key listeners
        // catch that case and move focus back one box. Returning false lets the EditText still
        // handle the key normally. The first box has none because nothing precedes it.
        fourthCodeInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (fourthCodeInput.getText().length() < 1)
                        thirdCodeInput.requestFocus();

                }

                return false;
            }
        });
        thirdCodeInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (thirdCodeInput.getText().length() < 1)
                        secondCodeInput.requestFocus();

                }

                return false;
            }
        });
        secondCodeInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (secondCodeInput.getText().length() < 1)
                        firstCodeInput.requestFocus();

                }

                return false;
            }
        });
        // Manual submit: if the joined code reaches codeLength it shows progress and queues the
        // verify job, otherwise it hides progress and shows the invalid-code snackbar.
        okButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasCompleteCode(VerifyActivity.this)) {
                    String finalVerificationCode = firstCodeInput.getText().toString() + secondCodeInput.getText().toString() + thirdCodeInput.getText().toString() + fourthCodeInput.getText().toString();
                    showLoadingIndicator(VerifyActivity.this);
                    requestMobileVerification(VerifyActivity.this, getPhoneNumber(VerifyActivity.this), getEmailAddress(VerifyActivity.this), getVerificationSecret(VerifyActivity.this), finalVerificationCode);

                } else {
                    hideLoadingIndicator(VerifyActivity.this);
                    showSnackbar(getOkButton(VerifyActivity.this), getResources().getString(R.string.entered_invalid_code));
                }


            }
        });

        // Called from onCreate on the main thread, so this runs at once: the first box takes focus
        // and the soft keyboard is requested with SHOW_IMPLICIT.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                firstCodeInput.requestFocus();
                inputMethodManager = (InputMethodManager) getFirstCodeInput(VerifyActivity.this).getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(getFirstCodeInput(VerifyActivity.this), InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });


    }

    /**
     * True when the four boxes together hold exactly codeLength characters; with codeLength 4 and
     * boxes "1","2","3","4" the joined "1234" has length 4, so the result is true.
     */
    private boolean isCodeComplete() {
        return firstCodeInput.getText() != null && secondCodeInput.getText() != null && thirdCodeInput.getText() != null && fourthCodeInput.getText() != null
                && (firstCodeInput.getText().toString() + secondCodeInput.getText().toString() + thirdCodeInput.getText().toString() + fourthCodeInput.getText().toString()).length() == codeLength;
    }

    /**
     * Queues the login job with the phone number and the code still in the boxes. It runs after a
     * successful verify result, so the boxes must keep their text until then.
     */
    private void submitVerificationRequest() {
        String finalVerificationCode = firstCodeInput.getText().toString() + secondCodeInput.getText().toString() + thirdCodeInput.getText().toString() + fourthCodeInput.getText().toString();
        jobManager.addJobInBackground(new LoginJob(phoneNumber,
                finalVerificationCode, false, "", ""));
    }

    /**
     * removeCallbacks drops every pending post of the runnable, so calling stopCountdown before
     * this leaves exactly one pending countdown.
     */
    private void startCountdown() {
        handler.postDelayed(countdownRunnable, countDownTime);
    }

    private void showRequestProgress() {
        progressSpinner.setVisibility(View.VISIBLE);
        // The OK button stays disabled while a request is in flight. Every failure path calls
        // hideRequestProgress to enable it again.
        okButtonLayout.setEnabled(false);
        showLoading();
    }

    private void stopCountdown() {
        handler.removeCallbacks(countdownRunnable);
    }

    /**
     * Reverse of showRequestProgress: hides the spinner, re-enables OK and clears the base-class
     * loading state.
     */
    private void hideRequestProgress() {
        progressSpinner.setVisibility(View.GONE);
        okButtonLayout.setEnabled(true);
        hideLoading();
    }

    /**
     * Queues the push-token job only when requiresNetwork allows it; otherwise it ends the request
     * flow here by hiding progress and showing the no-connection snackbar.
     */
    private void updatePushToken(String pushToken) {
        if (requiresNetwork()) {
            jobManager.addJobInBackground(new PushTokenJob(pushToken));
        } else {
            hideRequestProgress();
            showSnackbar(firstCodeInput, getString(R.string.no_internet_connetion));
        }

    }

    /**
     * Reads the OneSignal device user id at call time and sends it, with the affiliation code,
     * country code, referrer code and stored "branchData" (empty string when absent), in the
     * verify job. Progress is not shown here; callers do that first.
     */
    private void verifyMobileNumber(String phoneNumber, String emailAddress, String verificationSecret, String verificationCode) {
        if (requiresNetwork()) {
            // Queried on each submit, so each verify request carries the id current at that
            // moment.
            String oneSignalID = OneSignal.getDeviceState().getUserId();
            Log.d(TAG, "verifyMobileNumber");
            jobManager.addJobInBackground(new VerifyUserJob(phoneNumber, emailAddress, verificationCode, verificationSecret, affiliationCode, oneSignalID, countryCode, referrerCode,preferences.getString("branchData","")));
        } else
        {
            hideRequestProgress();
            showSnackbar(firstCodeInput, getString(R.string.no_internet_connetion));
        }

    }

    /**
     * Static accessors take the activity as a parameter and forward to its fields or private
     * methods; the anonymous listeners reach those members through them.
     */
    static RelativeLayout getOkButton(VerifyActivity verifyActivity) {

        return verifyActivity.okButtonLayout;
    }

    static EditText getFirstCodeInput(VerifyActivity verifyActivity) {

        return verifyActivity.firstCodeInput;
    }

    static EditText getSecondCodeInput(VerifyActivity verifyActivity) {

        return verifyActivity.secondCodeInput;
    }

    static EditText getThirdCodeInput(VerifyActivity verifyActivity) {

        return verifyActivity.thirdCodeInput;
    }

    static EditText getFourthCodeInput(VerifyActivity verifyActivity) {

        return verifyActivity.fourthCodeInput;
    }

    static String getEmailAddress(VerifyActivity verifyActivity) {

        return verifyActivity.emailAddress;
    }

    static String getPhoneNumber(VerifyActivity verifyActivity) {

        return verifyActivity.phoneNumber;
    }

    static String getVerificationSecret(VerifyActivity verifyActivity) {

        return verifyActivity.verificationSecret;
    }

    static boolean hasCompleteCode(VerifyActivity verifyActivity) {

        return verifyActivity.isCodeComplete();
    }

    static void startCountdownTimer(VerifyActivity verifyActivity) {

        verifyActivity.startCountdown();
    }

    static void showLoadingIndicator(VerifyActivity verifyActivity) {

        verifyActivity.showRequestProgress();
    }

    static void stopCountdownTimer(VerifyActivity verifyActivity) {

        verifyActivity.stopCountdown();
    }

    static void hideLoadingIndicator(VerifyActivity verifyActivity) {

        verifyActivity.hideRequestProgress();
    }

    static void requestMobileVerification(VerifyActivity verifyActivity, String phoneNumber, String emailAddress, String verificationSecret, String verificationCode) {

        verifyActivity.verifyMobileNumber(phoneNumber, emailAddress, verificationSecret, verificationCode);
    }
    static String getTag() {

        return TAG;
    }

    /**
     * Handles the auth result after a successful verify. A null status counts as failure, like any
     * status other than SUCCESS; TEMPORARILY_UNAVAILABLE gets an offline snackbar and every other
     * failure a dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAuthWebJobCompletedEvent(AuthWebJobCompletedEvent event) {
        if (event.getStatus() == null || !event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                hideRequestProgress();
                showSnackbar(firstCodeInput, getString(R.string.currently_offline));
            } else {
                hideRequestProgress();
                // The dialog's positive button restarts sign-in at LoginActivity and closes this
                // screen; the negative callback does nothing.
                showErrorDialog(VerifyActivity.this, null, getString(R.string.login_failed), getResources().getString(R.string.ok), null, new DialogCallback() {
                    @Override
                    public void onPositiveClick() {

                        Intent intent = new Intent(VerifyActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onNegativeClick() {

                    }

                }, false, 0, false, 0, false);

            }

        } else {
            event.getUserId();
            String accessDetailsStr = event.getAccessToken();
            String refreshDetailsStr = event.getRefreshToken();
            // Success path: tokens and the number are staged on the editor and committed together
            // before the push-token update is queued.
            new AnalyticsEvent("BRANCH_STANDARD_EVENT.LOGIN").logEvent(this);
            preferencesEditor.remove(AppConstants.LEADERBOARD_POSITION);
            preferencesEditor.putString(AppConstants.USER_MOBILE_NUMBER, phoneNumber);
            // Stored with the Bearer scheme prefix, so an access token "abc" is saved as "Bearer
            // abc".
            preferencesEditor.putString(AppConstants.ACCESS_TOKEN, "Bearer " + accessDetailsStr);
            preferencesEditor.putString(AppConstants.REFRESH_TOKEN, refreshDetailsStr);
            // Drops the affiliation code that onCreate staged, so it is not kept after a completed
            // login.
            preferencesEditor.remove(AppConstants.AFFILIATION_CODE);
            preferencesEditor.putString(AppConstants.COUNTRY_CODE, countryCode);
            // commit writes synchronously, so the tokens are stored before the push-token job is
            // queued on the next line.
            preferencesEditor.commit();
            updatePushToken(pushTokenId);


        }
    }

    /**
     * Returns to LoginActivity, pre-filling the number saved under USER_MOBILE_NUMBER_TEMP (empty
     * string if none) and passing the affiliation code, then closes this screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(VerifyActivity.this, LoginActivity.class);
        intent.putExtra(AppConstants.USER_MOBILE_NUMBER, preferences.getString(AppConstants.USER_MOBILE_NUMBER_TEMP, ""));
        intent.putExtra(AppConstants.AFFILIATION_CODE, affiliationCode);
        startActivity(intent);
        finish();
    }

    /**
     * Tapping a box focuses it and shows its cursor again, undoing the cursor hiding done when all
     * four boxes filled.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txtCode:
                firstCodeInput.requestFocus();
                firstCodeInput.setCursorVisible(true);
                break;
            case R.id.txtCode2:
                secondCodeInput.requestFocus();
                secondCodeInput.setCursorVisible(true);
                break;
            case R.id.txtCode3:
                thirdCodeInput.requestFocus();
                thirdCodeInput.setCursorVisible(true);
                break;
            case R.id.txtCode4:
                fourthCodeInput.requestFocus();
                fourthCodeInput.setCursorVisible(true);
                break;
            // Both ids share one branch. resendCount grows by one per tap, so a third tap logs "No
            // Of Times" as "3".
            case R.id.resendCodeBtn:
            case R.id.rlRequestViaWhatsApp:
                resendCount++;
                new AnalyticsEvent("Did Not Receive Pin").addProperty("No Of Times", resendCount + "").logEvent(this);
                shareViaWhatsApp("");
                break;
            case R.id.btnOk:
                if (isCodeComplete()) {
                    hideKeyboardFromFocus(VerifyActivity.this);
                    String finalVerificationCode = firstCodeInput.getText().toString() + secondCodeInput.getText().toString() + thirdCodeInput.getText().toString() + fourthCodeInput.getText().toString();
                    // Submits without calling showRequestProgress, unlike the OK listener and the
                    // auto-submit path.
                    verifyMobileNumber(phoneNumber, emailAddress, verificationSecret, finalVerificationCode);
                } else {
                    showSnackbar(okButtonLayout, getResources().getString(R.string.entered_invalid_code));
                }
                break;
        }
    }

    /**
     * Order matters: the layout is set first, initHandler runs before initViews (whose watchers
     * need the handler), and extras are read before the prompt text is built from them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify);
        initHandler();
        // Set to an empty string first; the intent read below replaces it, with null if the extra
        // is absent.
        affiliationCode = "";

        backLayout = findViewById(R.id.backLl);
        backLayout.setEnabled(true);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                VerifyActivity.this.onBackPressed();
            }
        });
        if (getIntent() != null) {
            verificationSecret = getIntent().getStringExtra(AppConstants.VERIFICATION_SECRET);
            phoneNumber = getIntent().getStringExtra(AppConstants.PHONE_NUMBER);
            emailAddress = getIntent().getStringExtra(AppConstants.EMAIL_ADDRESS);
            pushTokenId = getIntent().getStringExtra(AppConstants.PUSH_TOKEN_ID);
            affiliationCode = getIntent().getStringExtra(AppConstants.AFFILIATION_CODE);
            referrerCode = getIntent().getStringExtra("referrerCode");
            countryCode = getIntent().getStringExtra(AppConstants.COUNTRY_CODE);

        }
        // Only staged on the shared editor; it reaches storage when a later commit on that editor
        // runs, and a successful auth result removes it before committing.
        preferencesEditor.putString(AppConstants.AFFILIATION_CODE, affiliationCode);
        // Both values fall back to defaults (20000 ms, 4 characters) when nothing was stored
        // before this screen opened.
        countDownTime = preferences.getInt(AppConstants.COUNT_DOWN_TIME, 20000);
        codeLength = preferences.getInt(AppConstants.VERIFICATION_CODE_LENGTH, 4);
        otpSentToText = findViewById(R.id.otpSentToTv);
        String text = "";
        // For a local number with country code +94 the leading 0 is dropped: "0712345678" is shown
        // as "+94 712345678". Any other number is shown whole with the WhatsApp wording.
        if (phoneNumber != null && phoneNumber.startsWith("07") && countryCode.equalsIgnoreCase("+94")) {
            text = String.format(getResources().getString(R.string.enter_the_4_digit_code_sent_to_you_on), countryCode + " " + (phoneNumber.substring(1)));
            otpSentToText.setText(text);
        }else {
            text = String.format(getResources().getString(R.string.enter_the_4_digit_code_sent_to_you_on_whatsapp), countryCode + " " + (phoneNumber));
            otpSentToText.setText(text);
        }

        initViews();
        backLayout.setVisibility(View.VISIBLE);

    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    /**
     * Removes the pending countdown so it cannot run after the activity is gone. The null check
     * covers destruction before initHandler ran.
     */
    @Override
    protected void onDestroy() {
        if (handler != null) {
            stopCountdown();
        }

        super.onDestroy();

    }

    /**
     * Last step of the chain: the fee-reload result ends progress and routes the user onward.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetReloadFeesWebJobCompletedEvent(NamePairB event) {
        hideRequestProgress();
        // True only when the verify result stored USER_CREATED under "is_fresh_user", i.e. a newly
        // created account.
        boolean isFreshUser = preferences.getString("is_fresh_user", "").equalsIgnoreCase(AppConstants.USER_CREATED);
        // A referral code that is non-null, non-empty and not the literal "null" sends the user to
        // RedeemActivity with the welcome flag and fresh-user status.
        if (referrerCode != null && !referrerCode.equalsIgnoreCase("") && !referrerCode.equalsIgnoreCase("null")) {
            Intent intent = new Intent(this, RedeemActivity.class);
            intent.putExtra("showWelcomeText", true);
            intent.putExtra("is_fresh_user",isFreshUser);
            intent.putExtra("REFERRER_CODE", referrerCode);
            startActivity(intent);
            finish();
        } else {
            CryptoUtils.continueAfterLogin(this,preferences,2,null,false);
            // RESULT_OK lets an activity that started this one for a result see that login
            // completed.
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Handles the push-token result. Error suffix 005 is a non-success key, 004 a missing body and
     * 003 a JSON read failure; each hides progress and stops the chain.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPushTokenUpdateWebJobCompletedEvent(KeyJsonPair event) {
        if (event.getKey().equals(AppConstants.SUCCESS)) {
            if (event.getBody() != null) {
                try {
                    // The phone number and user id arrive encrypted and are decrypted with
                    // CryptoUtils before storage; the name is stored as received.
                    String requestCode = CryptoUtils.decrypt(event.getBody().getString("phoneNumber"));
                    String fullName = event.getBody().getString("name");
                    String userID = CryptoUtils.decrypt(event.getBody().getString("id"));
                    // A fresh editor is taken here, so only the writes below are committed by this
                    // handler.
                    preferencesEditor = preferences.edit();
                    preferencesEditor.putString(AppConstants.USER_MOBILE_NUMBER, requestCode);
                    preferencesEditor.putString("USER_ID", userID);
                    String emailAddress = "";
                    if (event.getBody().has("email") && !event.getBody().isNull("email")) {
                        emailAddress = event.getBody().getString("email");
                    }
                    // These reads throw JSONException when a key is missing, which lands in the
                    // catch and shows error 003; optional keys are tested with has first.
                    Boolean isEmailVerified = event.getBody().getBoolean("emailVerifed");
                    Boolean userEnteredPassword = event.getBody().getBoolean("userEnteredPassword");
                    int securityOption = event.getBody().getInt("securityOption");
                    String imageUrl = event.getBody().getString("imageUrl");
                    String userRole = event.getBody().getString("role");
                    // Missing or null country code falls back to "+94".
                    if (event.getBody().has("countryCode")&&!event.getBody().isNull("countryCode")) {
                        preferencesEditor.putString(AppConstants.COUNTRY_CODE, event.getBody().getString("countryCode"));
                    } else {
                        preferencesEditor.putString(AppConstants.COUNTRY_CODE, "+94");
                    }
                    // Each optional feature flag is stored as given, or as false when the body
                    // lacks the key, so values from an earlier session are overwritten.
                    if (event.getBody().has("showLoans")){
                        preferencesEditor.putBoolean(AppConstants.SHOW_LOANS, event.getBody().getBoolean("showLoans"));
                    }else {
                        preferencesEditor.putBoolean(AppConstants.SHOW_LOANS, false);
                    }
                    if (event.getBody().has(AppConstants.FIRST_TIME_INAPP_LOAN)){
                        preferencesEditor.putBoolean(AppConstants.FIRST_TIME_INAPP_LOAN, event.getBody().getBoolean(AppConstants.FIRST_TIME_INAPP_LOAN));
                    }else {
                        preferencesEditor.putBoolean(AppConstants.FIRST_TIME_INAPP_LOAN, false);
                    }

                    if (event.getBody().has(AppConstants.SHOW_INAPP_CREDIT_LOAN)){
                        preferencesEditor.putBoolean(AppConstants.SHOW_INAPP_CREDIT_LOAN, event.getBody().getBoolean(AppConstants.SHOW_INAPP_CREDIT_LOAN));
                    }else {
                        preferencesEditor.putBoolean(AppConstants.SHOW_INAPP_CREDIT_LOAN, false);
                    }

                    if (event.getBody().has(AppConstants.INAPP_CREDIT_LOAN_ACTIVE)){
                        preferencesEditor.putBoolean(AppConstants.INAPP_CREDIT_LOAN_ACTIVE, event.getBody().getBoolean(AppConstants.INAPP_CREDIT_LOAN_ACTIVE));
                    }else {
                        preferencesEditor.putBoolean(AppConstants.INAPP_CREDIT_LOAN_ACTIVE, false);
                    }

                    if (event.getBody().has(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS)){
                        preferencesEditor.putString(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS, event.getBody().getString(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS));
                    }else {
                        // Storing null for a string key removes it from shared preferences, so
                        // missing loan details clear any earlier value.
                        preferencesEditor.putString(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS, null);
                    }

                    if (event.getBody().has(AppConstants.FIRST_TIME_MONEY_TRANSFER)){
                        preferencesEditor.putBoolean(AppConstants.FIRST_TIME_MONEY_TRANSFER, event.getBody().getBoolean(AppConstants.FIRST_TIME_MONEY_TRANSFER));
                    }else {
                        preferencesEditor.putBoolean(AppConstants.FIRST_TIME_MONEY_TRANSFER, false);
                    }

                    preferencesEditor.putString(AppConstants.USER_IMAGE_URL, imageUrl);
                    preferencesEditor.putString(AppConstants.USER_ROLE, userRole);

                    preferencesEditor.putString(AppConstants.USER_EMAIL, emailAddress);
                    preferencesEditor.putBoolean(AppConstants.USER_EMAIL_VERIFIED, isEmailVerified);
                    preferencesEditor.putBoolean(AppConstants.USER_ENTERED_PASSWORD, userEnteredPassword);
                    preferencesEditor.putInt(AppConstants.USER_SECURITY_OPTION, securityOption);
                    if (fullName != null)
                        preferencesEditor.putString(AppConstants.USER_NAME, fullName);
                    // Profile data is committed before the fee-reload job is queued, so the next
                    // screen reads it from preferences.
                    preferencesEditor.commit();
                    jobManager.addJobInBackground(new ReloadFeesJob(0));

                } catch (JSONException e) {
                    e.printStackTrace();
                    hideRequestProgress();
                    showSnackbar(firstCodeInput, getString(R.string.default_error_message) + EXCEPTION_TAG + "003");
                }
            } else {
                hideRequestProgress();
                showSnackbar(firstCodeInput, getString(R.string.default_error_message) + EXCEPTION_TAG + "004");
            }
        } else {
            hideRequestProgress();
            showSnackbar(firstCodeInput, getString(R.string.default_error_message) + EXCEPTION_TAG + "005");
        }
    }

    /**
     * Uses the default thread mode and ignores the event.
     */
    @Subscribe
    public void onSmsReceivedEvent(PlainEmptyHolder
                                           event) {
    }

    /**
     * Handlers run only between onStart and onStop; the isRegistered check stops a second register
     * call when the activity restarts.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStop
            () {
        // After this no events reach this instance until onStart registers it again.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }


    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
    }


    /**
     * Handles the verify result. verifyAttemptCount grows on every result, success or not, and is
     * reported as the attempt number.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVerifyCompletedEvent(TitleUrlPair event) {
        verifyAttemptCount++;
        // USER_CREATED, RETURNING_USER and INVITED_USER_CREATED all count as success and lead on
        // to the login job.
        if (event.getTitle().equalsIgnoreCase(AppConstants.USER_CREATED)
                || event.getTitle().equalsIgnoreCase(AppConstants.RETURNING_USER) || event.getTitle().equalsIgnoreCase(AppConstants.INVITED_USER_CREATED)) {
            try {
                // The event's url field carries the response JSON. A parse failure is swallowed,
                // so login continues without the dashboard flags.
                JSONObject verifyResponse = new JSONObject(event.getUrl());
                if (verifyResponse.has("hasPaymentMethods") && !verifyResponse.isNull("hasPaymentMethods"))
                    preferencesEditor.putBoolean("DASHBOARD_PAYMENT_METHODS_ADDED", verifyResponse.getBoolean("hasPaymentMethods"));
                if (verifyResponse.has("hasRecentActivities") && !verifyResponse.isNull("hasRecentActivities"))
                    preferencesEditor.putBoolean("DASHBOARD_HAS_RECENT_ACTIVITIES", verifyResponse.getBoolean("hasRecentActivities"));
                if (verifyResponse.has("userState") && !verifyResponse.isNull("userState"))
                    preferencesEditor.putInt("DASHBOARD_USER_STATE", verifyResponse.getInt("userState"));


            } catch (Exception e) {

            }
            preferencesEditor.putString(AppConstants.USER_MOBILE_NUMBER, phoneNumber);
            preferencesEditor.putString("is_fresh_user", event.getTitle());
            preferencesEditor.putString(AppConstants.COUNTRY_CODE, countryCode);
            // Clears the temporary sign-in keys; removing code length and countdown time makes the
            // next launch use the defaults 4 and 20000.
            preferencesEditor.remove(AppConstants.VERIFICATION_SECRET_TEMP);
            preferencesEditor.remove(AppConstants.USER_MOBILE_NUMBER_TEMP);
            preferencesEditor.remove(AppConstants.VERIFICATION_CODE_LENGTH);
            preferencesEditor.remove(AppConstants.COUNT_DOWN_TIME);
            preferencesEditor.commit();
            // Sends the same code on as the login job; progress stays shown because the chain
            // continues.
            submitVerificationRequest();
        } else if (event.getTitle().equalsIgnoreCase(AppConstants.INVALID_PIN)) {
            hideRequestProgress();
            String title = getString(R.string.invalid_otp_title);
            String description = getString(R.string.entered_invalid_code);
            String primaryButtonText = getResources().getString(R.string.ok);
            String secondaryButtonText = getResources().getString(R.string.request_via_whatsapp);
            DialogCallback callback = new DialogCallback() {
                @Override
                public void onPositiveClick() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing boxes fires their watchers, which move focus backward;
                            // requesting focus on the first box last makes it the final focus.
                            firstCodeInput.setText("");
                            secondCodeInput.setText("");
                            thirdCodeInput.setText("");
                            fourthCodeInput.setText("");

                            firstCodeInput.requestFocus();
                            inputMethodManager = (InputMethodManager) getFirstCodeInput(VerifyActivity.this).getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (inputMethodManager != null) {
                                inputMethodManager.showSoftInput(getFirstCodeInput(VerifyActivity.this), InputMethodManager.SHOW_IMPLICIT);
                            }
                        }
                    });
                    Log.d(getTag(), "option1Click");

                }

                @Override
                public void onNegativeClick() {
                    Log.d(getTag(), "option2Click");

                }
            };
            showErrorDialog(VerifyActivity.this, title, description, primaryButtonText, secondaryButtonText, callback, true, 0, false, 0, false);

        } else if (event.getTitle() != null && event.getTitle().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            hideRequestProgress();
            Intent intent = new Intent(VerifyActivity.this, UserBlockedActivity.class);
            startActivity(intent);
            finish();

        } else if (event.getTitle() != null && event.getTitle().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            hideRequestProgress();
            showSnackbar(firstCodeInput, getString(R.string.currently_offline));
        } else if (event.getTitle() != null && event.getTitle().equalsIgnoreCase(AppConstants.MAX_ATTEMPT_EXCEEDED)) {
            hideRequestProgress();
            showErrorDialog(VerifyActivity.this, null, getString(R.string.sorry_limit_exceeded), getResources().getString(R.string.ok), null, new DialogCallback() {
                @Override
                public void onPositiveClick() {

                    finish();
                }

                @Override
                public void onNegativeClick() {

                }

            }, true, 0, false, 0, false);
            new AnalyticsEvent("User Account Temp Blocked").logEvent(this);
            return;
        } else if (event.getTitle() != null && event.getTitle().equalsIgnoreCase("invalid_friend")) {
            hideRequestProgress();
            showErrorDialog(VerifyActivity.this, null, getString(R.string.invalid_friend_message), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
        } else {
            hideRequestProgress();
            showErrorDialog(VerifyActivity.this, null, getString(R.string.sorry_please_try_again), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
        }
        // Every branch except the early return logs "Verify OTP" with the status, the attempt
        // number and a yes/no returning-user flag; exceptions here are ignored.
        JSONObject properties = new JSONObject();
        try {
            properties.put("Status", event.getTitle());
            properties.put("Attempt", verifyAttemptCount + "");
            properties.put("isReturning", event.getTitle().equalsIgnoreCase(AppConstants.RETURNING_USER));
            new AnalyticsEvent("Verify OTP").addProperty("Status", event.getTitle()).addProperty("Attempt", verifyAttemptCount + "").addProperty("isReturning", CryptoUtils.toYesNo(event.getTitle().equalsIgnoreCase(AppConstants.RETURNING_USER))).logEvent(this);
        } catch (Exception ex) {

        }

    }
}
