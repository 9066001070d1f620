/*
 * Collects a four-digit one-time code in four single-character fields, asks for the code when the
 * screen is created, and sends the code for verification. onCreate reads the amount, accountNumber
 * and bank extras and passes a RequestOtpJob to jobManager. The JsonEntryC handler then stores the
 * returned "key" in otpKey. The enabled button joins the four digits, and verifyOtp passes a
 * VerifyOtpJob carrying that code and otpKey. The TypedValue2 handler finishes with RESULT_OK or
 * counts the failure in attemptCount. The text watchers and key listeners move focus between the
 * fields and enable the button only when every field holds one character.
 */
package com.zenvinix.mobile.activity;

import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.dialog.DrawerMenuFragment;
import app.events.JsonEntryC;
import app.events.TextPairE;
import app.events.TypedValue2;
import app.jobs.RequestOtpJob;
import app.jobs.VerifyOtpJob;
import app.model.AccountInfo;
import app.model.ProfileUpdate;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import notification.NotificationHelper;

import listeners.DialogCallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the DrawerMenuFragment.DrawerListener for the drawer menu it hosts, so the menu's
 * back, drawer and notification callbacks land in the overrides below.
 */
public class MTOTPActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener{
  private static final String TAG = MTOTPActivity.class.getSimpleName();


  private EditText otpDigit1;
  private EditText otpDigit2;
  private EditText otpDigit3;
  private EditText otpDigit4;
  private CustomFontButton inviteButton;
  private CustomFontTextView messageText;
  private DrawerMenuFragment menuFragment;
  private PlaceHolderView drawerView;
  private DrawerLayout drawerLayout;



  /**
   * Filled from the intent extras in onCreate only when each extra is present, so a missing extra
   * stays null; the same three values are reused unchanged for the first request and for every
   * resend.
   */
  private String amount, accountNumber, bank;
  private RelativeLayout whatsAppLayout;

  private CustomFontTextView resendOtpText;
  private RelativeLayout callHelpLayout;

  private final int initialState = 1;
  /**
   * Starts empty and is overwritten only when a successful JsonEntryC response carries a non-null
   * "key". verifyOtp sends whatever this holds at tap time, so a tap before that response arrives
   * sends the empty string.
   */
  private String otpKey = "";
  /**
   * Counts failed verification results for this activity instance and is never reset, so failures
   * accumulate across every retry made on the screen.
   */
  private int attemptCount = 0;

  public MTOTPActivity() {
    super();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_mt_otp);

    resendOtpText = findViewById(R.id.tvDidntGetOTP);
    callHelpLayout = findViewById(R.id.rlCallHelp);
    whatsAppLayout = findViewById(R.id.rlRequestViaWhatsApp);
    drawerView = findViewById(R.id.drawerView);
    drawerLayout = findViewById(R.id.drawerLayout);

    messageText = findViewById(R.id.tvMessage);
    inviteButton = findViewById(R.id.btnInvite);
    otpDigit1 = findViewById(R.id.txtCode);
    otpDigit2 = findViewById(R.id.txtCode2);
    otpDigit3 = findViewById(R.id.txtCode3);
    otpDigit4 = findViewById(R.id.txtCode4);


    // A LengthFilter of 1 caps the first field at one character; this array is applied only to
    // otpDigit1 here.
    InputFilter[] FilterArray = new InputFilter[1];
    FilterArray[0] = new InputFilter.LengthFilter(1);
    otpDigit1.setFilters(FilterArray);

        otpDigit1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length() == 4) {
                    String val = s.toString();
                    for (int i = 0; i < val.length(); i++) {
                        char x = val.charAt(start);
                        if (i == 0) {
                            otpDigit1.setText(x);
                        }
                        if (i == 1) {
                            otpDigit1.setText(x);
                        }
                        if (i == 2) {
                            otpDigit1.setText(x);
                        }
                        if (i == 3) {
                            otpDigit1.setText(x);
                        }
                    }
                }
                // Recomputes the button state on every edit: it is enabled only when all four
                // fields hold exactly one character. For example "1","2","","4" gives the inactive
                // drawable and a disabled button, and typing the missing 3 switches it to
                // round_button_blue and enabled.
                if ((otpDigit1.getText() != null) && (otpDigit2.getText() != null) && (otpDigit3.getText() != null) && (otpDigit4.getText() != null)){
                    if ((otpDigit1.getText().length() == 1)&&(otpDigit2.getText().length() == 1)&&(otpDigit3.getText().length() == 1)&&(otpDigit4.getText().length() == 1)){
                        otpDigit1.clearFocus();
                        otpDigit1.setCursorVisible(false);
                        hideKeyboardFromFocus(MTOTPActivity.this);
                        inviteButton.setBackground(ContextCompat.getDrawable(MTOTPActivity.this, R.drawable.round_button_blue));
                        inviteButton.setEnabled(true);
                    } else {
                        inviteButton.setBackground(ContextCompat.getDrawable(MTOTPActivity.this, R.drawable.inactive_round_button_blue));
                        inviteButton.setEnabled(false);
                    }
                    // Auto-advance: once the first field holds its character, focus moves to the
                    // second; the watchers on fields two and three repeat this to the next field.
                    if (otpDigit1.getText().length() == 1) {
                        otpDigit2.requestFocus();
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        otpDigit2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same all-four check as the first watcher; each field's watcher repeats it
                // because any one of them can be the last to be filled or emptied.
                if ((otpDigit1.getText() != null) && (otpDigit2.getText() != null) && (otpDigit3.getText() != null) && (otpDigit4.getText() != null)){
                    if ((otpDigit1.getText().length() == 1)&&(otpDigit2.getText().length() == 1)&&(otpDigit3.getText().length() == 1)&&(otpDigit4.getText().length() == 1)){
                        otpDigit2.clearFocus();
                        otpDigit2.setCursorVisible(false);
                        hideKeyboardFromFocus(MTOTPActivity.this);
                        inviteButton.setBackground(ContextCompat.getDrawable(MTOTPActivity.this, R.drawable.round_button_blue));
                        inviteButton.setEnabled(true);
                    } else {
                        inviteButton.setBackground(ContextCompat.getDrawable(MTOTPActivity.this, R.drawable.inactive_round_button_blue));
                        inviteButton.setEnabled(false);
                    }
                    if (otpDigit2.getText().length() == 1) {
                        otpDigit3.requestFocus();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // When a deletion leaves the second field empty, focus steps back to the first
                // field, so clearing digits walks backward through the row.
                if (otpDigit2.getText().length() < 1) {
                    otpDigit1.requestFocus();
                }
            }
        });
        otpDigit3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if ((otpDigit1.getText() != null) && (otpDigit2.getText() != null) && (otpDigit3.getText() != null) && (otpDigit4.getText() != null)){
                    if ((otpDigit1.getText().length() == 1)&&(otpDigit2.getText().length() == 1)&&(otpDigit3.getText().length() == 1)&&(otpDigit4.getText().length() == 1)){
                        otpDigit3.clearFocus();
                        otpDigit3.setCursorVisible(false);
                        hideKeyboardFromFocus(MTOTPActivity.this);
                        inviteButton.setBackground(ContextCompat.getDrawable(MTOTPActivity.this, R.drawable.round_button_blue));
                        inviteButton.setEnabled(true);
                    } else {
                        inviteButton.setBackground(ContextCompat.getDrawable(MTOTPActivity.this, R.drawable.inactive_round_button_blue));
                        inviteButton.setEnabled(false);
                    }
                    if (otpDigit3.getText().length() == 1) {
                        otpDigit4.requestFocus();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Mirrors the second field's rule: emptying the third field sends focus back to
                // the second.
                if (otpDigit3.getText().length() < 1) {
                    otpDigit2.requestFocus();
                }
            }
        });
        otpDigit4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if ((otpDigit1.getText() != null) && (otpDigit2.getText() != null) && (otpDigit3.getText() != null) && (otpDigit4.getText() != null)){
                    if ((otpDigit1.getText().length() == 1)&&(otpDigit2.getText().length() == 1)&&(otpDigit3.getText().length() == 1)&&(otpDigit4.getText().length() == 1)){
                        // The button update is wrapped in runOnUiThread, which on the UI thread
                        // (where text watchers are called) runs the Runnable at once.
                        MTOTPActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                otpDigit4.clearFocus();
                                otpDigit4.setCursorVisible(false);
                                hideKeyboardFromFocus(MTOTPActivity.this);
                                inviteButton.setBackground(ContextCompat.getDrawable(MTOTPActivity.this, R.drawable.round_button_blue));
                                inviteButton.setEnabled(true);
                            }
                        });
                    } else {
                        MTOTPActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                inviteButton.setBackground(ContextCompat.getDrawable(MTOTPActivity.this, R.drawable.inactive_round_button_blue));
                                inviteButton.setEnabled(false);
                            }
                        });
                    }
                    // The fourth field has no next field to advance to, so filling it only hides
                    // the keyboard.
                    if (otpDigit4.getText().length() == 1) {
                        hideKeyboardFromFocus(MTOTPActivity.this);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });
        // A delete key on an already empty field changes no text, so no TextWatcher fires; this
        // listener covers that case by moving focus back one field. Returning false lets the
        // normal key handling still run.
        otpDigit4.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (otpDigit4.getText().length() < 1) {
                        otpDigit3.requestFocus();
                    }
                }
                return false;
            }
        });
        otpDigit3.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (otpDigit3.getText().length() < 1) {
                        otpDigit2.requestFocus();
                    }

                }
                return false;
            }
        });

        otpDigit2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (otpDigit2.getText().length() < 1) {
                        otpDigit1.requestFocus();
                    }
                }
                return false;
            }
        });


        whatsAppLayout = findViewById(R.id.rlRequestViaWhatsApp);
        whatsAppLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              // The contact number comes from preferences under ADD_CARD_CONTACT_NUMBER, with an
              // empty default, and is appended to the wa.me URL opened with ACTION_VIEW.
              String contact = preferences.getString("ADD_CARD_CONTACT_NUMBER","");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/"+ contact));
                startActivity(intent);
            }
        });
        // Resending shows the loading indicator and builds a new RequestOtpJob from the same
        // amount, accountNumber and bank as the first request; a later response stores its key in
        // otpKey over the earlier one.
        resendOtpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MTOTPActivity.this.showLoading();
                MTOTPActivity.this.jobManager.addJobInBackground(new RequestOtpJob(amount, accountNumber, bank));
            }
        });
        whatsAppLayout.setVisibility(View.VISIBLE);
        // The button starts inactive and disabled; only the text watchers enable it, once all four
        // fields are filled.
        inviteButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        inviteButton.setEnabled(false);
        callHelpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String contact = preferences.getString("ADD_CARD_CONTACT_NUMBER","");
                // ACTION_DIAL with a tel: URI opens the dialer with the stored contact number
                // filled in but does not place the call.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + contact));
                startActivity(intent);
            }
        });

        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Joins the fields in order, so 1, 2, 3, 4 becomes "1234". Because the button is
                // enabled only when each field holds one character, the string normally has four
                // characters.
                String otp = otpDigit1.getText().toString() + otpDigit2.getText().toString() + otpDigit3.getText().toString() + otpDigit4.getText().toString();
                verifyOtp(otp);
            }
        });

        // Register Drawer Fragment
        menuFragment = DrawerMenuFragment.newInstance(true, false, false);

        // Places the drawer menu fragment in container_view with addToBackStack false, so
        // showFragment adds no back-stack entry.
        showFragment(menuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupNavigationDrawer(drawerView, drawerLayout);

        // Registered here and unregistered in onDestroy, so push banners can appear for the whole
        // life of the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

        // Fills the message with the stored mobile number; if none is stored, the empty default
        // goes into the format string.
        messageText.setText(String.format(getString(R.string.mt_otp_message), preferences.getString(AppConstants.USER_MOBILE_NUMBER, "")));
        if (getIntent().hasExtra("amount"))
            amount = getIntent().getStringExtra("amount");
        if (getIntent().hasExtra("accountNumber"))
            accountNumber = getIntent().getStringExtra("accountNumber");
        if (getIntent().hasExtra("bank"))
            bank = getIntent().getStringExtra("bank");
        // The first code request is sent on every onCreate, including when the activity is
        // recreated, and the loading indicator stays until a job-result handler calls hideLoading.
        showLoading();
        jobManager.addJobInBackground(new RequestOtpJob(amount, accountNumber, bank));
    }

    /**
     * Builds and commits a fragment transaction through the support fragment manager. Any
     * exception is caught and printed, so a failed transaction leaves the screen running without
     * the fragment rather than stopping onCreate.
     */
    private void showFragment(Fragment fragment, int containerId, boolean addToBackStack, String tag) {
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(containerId, fragment);
            if (addToBackStack)
                fragmentTransaction.addToBackStack(tag);
            fragmentTransaction.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Checks requiresNetwork() first. If it is true, loading is shown and a VerifyOtpJob with the
     * code and the current otpKey is passed to jobManager. Otherwise a snackbar anchored on the
     * first digit field reports the missing connection and nothing is sent.
     */
    private void verifyOtp(String otp) {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new VerifyOtpJob(otp, otpKey));
        } else {
            showSnackbar(otpDigit1, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Sets RESULT_CANCELED explicitly before finishing, so the caller sees a cancel from the
     * menu's back action.
     */
    @Override
    public void onBackClicked() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onNotificationsUpdated() {
        // Counts stored notifications by splitting on a newline, space, newline separator. An
        // empty string gives 0; for example "a\n \nb" splits into two entries and gives 2.
        String notificationResult = preferences.getString("in_app_notifications", "");
        int notificationCount = 0;
        if (notificationResult.length() > 0) {
            String notificationString = notificationResult;
            String[] notificationArray = notificationString.split("\n \n");
            notificationCount = notificationArray.length;
        }

        // Skipped when drawerView is null. Otherwise the count goes into a new
        // DrawerNotificationItem placed at DRAWER_NOTIFICATION_POSITION.
        if (drawerView != null) {
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8,
                this, notificationCount));
        }
    }

    /**
     * Finishes without calling setResult, so the caller receives the activity's default result,
     * RESULT_CANCELED, unless a result was set earlier.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Handles local broadcasts sent with NOTIFICATED_RECIEVED. If the "push_intent_data" extra is
     * a ProfileUpdate or an AccountInfo, its message is shown in a NotificationHelper banner
     * anchored on the first digit field with the app's blue background; any other payload type is
     * ignored.
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra(AppConstants.PUSH_TYPE, 0);

            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {

                if(intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                    ProfileUpdate profileUpdate = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance().make(otpDigit1, MTOTPActivity.this, NotificationHelper.DURATION_DEFAULT, profileUpdate.getMessage(), NotificationHelper.TYPE_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                }else if(intent.getSerializableExtra("push_intent_data") instanceof AccountInfo){
                    AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance().make(otpDigit1, MTOTPActivity.this, NotificationHelper.DURATION_DEFAULT, accountInfo.getMessage(), NotificationHelper.TYPE_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                }

            }
        }
    };

    /**
     * The receiver is unregistered before super.onDestroy so no broadcast reaches a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs each time the screen becomes visible, so this check keeps the call below
        // from repeating when the object has already been handled by an earlier onStart.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMTRequestOTPWebJobCompletedEvent(JsonEntryC event) {
        hideLoading();
        try {
            // A success result is usable only if the JSON is non-null and has a non-null "key".
            // Without it verification cannot carry a key, so both failure paths show the default
            // error, and its OK button closes the screen.
            if (event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
                String message;
                if(event.getJson() != null) {
                    if (!event.getJson().has("key") || event.getJson().isNull("key")) {
                        message = getString(R.string.default_error_message);
                        showErrorDialog(this, "", message, getString(R.string.ok), "", new DialogCallback() {
                            @Override
                            public void onPositiveClick() {
                                MTOTPActivity.this.finish();
                            }

                            @Override
                            public void onNegativeClick() {

                            }
                        }, false, 0, false, 0, false);
                    } else {
                        otpKey = event.getJson().getString("key");
                    }
                }else{
                    message = getString(R.string.default_error_message);
                    showErrorDialog(this, "", message, getString(R.string.ok), "", new DialogCallback() {
                        @Override
                        public void onPositiveClick() {
                            MTOTPActivity.this.finish();
                        }

                        @Override
                        public void onNegativeClick() {

                        }
                    }, false, 0, false, 0, false);
                }
            }
            else {
                // Non-success result: a server "message" is shown and OK closes the screen.
                // Without one, the default message is shown and OK leaves the user on the screen.
                // A null JSON here, or a JSON error while reading, falls into the catch below.
                String message = getString(R.string.default_error_message);
                final String title;
                String buttonText;
                if (event.getJson().has("message") && !event.getJson().isNull("message")) {
                    message = event.getJson().getString("message");
                    buttonText = getString(R.string.ok);
                    title = "";
                    showErrorDialog(this, title, message, buttonText, "", new DialogCallback() {
                        @Override
                        public void onPositiveClick() {
                            MTOTPActivity.this.finish();
                        }

                        @Override
                        public void onNegativeClick() {

                        }
                    }, false, 0, false, 0, false);
                } else {
                    buttonText = getString(R.string.ok);
                    title = "";
                    showErrorDialog(this, title, message, buttonText, "", new DialogCallback() {
                        @Override
                        public void onPositiveClick() {
                        }

                        @Override
                        public void onNegativeClick() {

                        }
                    }, false, 0, false, 0, false);
                }
            }
        } catch (Exception e) {
            // Any exception while reading the response ends in a generic error dialog whose OK
            // button does nothing, so the user stays on the screen and can resend.
            String message = getString(R.string.default_error_message);
            showErrorDialog(this, "", message, getString(R.string.ok), "", new DialogCallback() {
                @Override
                public void onPositiveClick() {
                }

                @Override
                public void onNegativeClick() {

                }
            }, false, 0, false, 0, false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostResendOTPWebJobCompletedEvent(TextPairE event) {
        hideLoading();
        String message;
        // On success a warning-style dialog confirms the resend. On failure the body is shown
        // unless it is null, empty or the literal text "null", in which case the default error
        // message is used.
        if (event.getTitle().equalsIgnoreCase(AppConstants.SUCCESS)) {
            // valid
            message = getString(R.string.otp_resent_message);
            showWarningDialog(this, "", message, getString(R.string.ok), "", false, null, false, false, false);
        } else {
            message = event.getBody() != null && !event.getBody().equalsIgnoreCase("") && !event.getBody().equalsIgnoreCase("null") ? event.getBody() : getString(R.string.default_error_message);
            showErrorDialog(this, "", message, getString(R.string.ok), "", null, false, 0, false, 0, false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostVerifyMTOTPWebJobCompletedEvent(TypedValue2 event) {
        // All handling runs inside the Runnable, so loading is hidden, the dialog is shown and the
        // result is set together on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                // The event's value becomes the dialog text whatever the outcome; a null or empty
                // value falls back to the default error message.
                String message = event.getValue() != null && !event.getValue().equalsIgnoreCase("") ?  event.getValue() : getResources().getString(R.string.default_error_message);
                // Success returns RESULT_OK to the caller and closes the screen at once, with no
                // dialog.
                if (event.getType().equalsIgnoreCase(AppConstants.SUCCESS)) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                else {
                    // The count is raised before the dialog is built, so its OK callback sees the
                    // updated value. For example the first and second failures leave the screen
                    // open after OK, and the third sets RESULT_CANCELED and finishes.
                    attemptCount++;
                    String title = null;
                    Log.d(TAG, "event.getStatus(): " + event.getType());
                    // The title is chosen from the result type: invalid_otp, expired_otp and
                    // limit_exceeded each map to their own string, and any other type leaves the
                    // title null.
                    if (event.getType().equalsIgnoreCase("invalid_otp")) {
                        title = getString(R.string.invalid_otp);
                    }else if (event.getType().equalsIgnoreCase("expired_otp")) {
                            title = getString(R.string.otp_expired);
                        } else if (event.getType().equalsIgnoreCase("limit_exceeded")) {
                    title = getString(R.string.limit_exceeded);
                }
                    showErrorDialog(MTOTPActivity.this, title, message, getResources().getString(R.string.ok), null, new DialogCallback() {
                    @Override
                    public void onPositiveClick() {
                        // Leave the screen after the third failed attempt
                        if (attemptCount >= 3) {
                            setResult(Activity.RESULT_CANCELED);
                            finish();
                        }
                    }

                    @Override
                    public void onNegativeClick() {

                    }
                }, true, 0, false, 0, false);
                }
            }
        });
    }


}
