/*
 * Collects a four-digit code typed one character per field, sends it for verification through a
 * background job, and reacts to job results that arrive as EventBus events on the main thread.
 * onCreate reads the account ids and the Bank from the launching intent, then wires text watchers
 * and key listeners that move focus between the fields, enable the submit button, and send the
 * code as soon as the fourth field completes a full set. A successful verification returns
 * RESULT_OK with the response body under "DATA". A failure shows a dialog, and the third
 * acknowledged failure with a message starts an account delete job whose completion finishes with
 * RESULT_CANCELED. EventBus is registered in onStart and released in onDestroy, and a local
 * broadcast receiver registered in onCreate shows in-app banners for pushed profile or account
 * objects.
 */
package com.zenvinix.mobile.activity;

import app.jobs.DeleteAccountJob;
import app.jobs.JustPayVerifyJob;
import app.jobs.PostExceptionLogJob;
import app.jobs.ResendOtpJob;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.callback.DrawerNotificationItem;
import app.dialog.DrawerMenuFragment;
import app.events.PlaceholderModel;
import app.events.TextHolder3;
import app.events.TextPairB;
import app.events.TextPairE;
import app.model.AccountInfo;
import app.model.Bank;
import app.model.ProfileUpdate;

import app.trust.TrustManager;

import java.util.Locale;

import notification.NotificationHelper;

import listeners.DialogCallback;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;

public class AddAccountRandomAmountActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener {

    private static final String TAG = "AddAccountRandomAmountActivity";

    private PlaceHolderView drawerPlaceHolder;
    private DrawerLayout drawerLayout;
    private RelativeLayout contactLayout;
    private DrawerMenuFragment drawerMenuFragment;
    private EditText code1Input, code2Input, code3Input, code4Input;
    private CustomFontTextView messageText;
    private CustomFontButton submitButton;
    private LinearLayout resendOtpLayout;
    private String accountId, referenceId, jpUserId;
    /**
     * Read from the "jpId" extra with a default of 0 and passed to the resend job.
     */
    private long jpId;
    /**
     * Both start as empty strings and are replaced only when the intent carries a "sessionId"
     * extra; threeDsId is read from the key "threeD3sId".
     */
    private String sessionId = "", threeDsId = "";
    private Bank bank;
    /**
     * Counts acknowledged verification failures that came with a message; starting at 1 means the
     * third acknowledgment reaches the delete branch.
     */
    private int attemptCount = 1;
    /**
     * Mirrors the checkbox state; onCreate resets it to false before attaching the listener, so
     * the initial true is never observed.
     */
    private boolean checkBoxChecked = true;
    private AppCompatCheckBox showCodeCheckBox;

    private TrustManager appDatabase;

    /**
     * Handles local broadcasts for AppConstants.NOTIFICATED_RECIEVED. A ProfileUpdate payload
     * under "push_intent_data" shows its address and an AccountInfo payload shows its account
     * name, each as a blue banner anchored to the first code field; any other payload type is
     * ignored.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            intent.getIntExtra(AppConstants.PUSH_TYPE, 0);

            // getExtras is checked first so that a broadcast sent without extras skips the payload
            // lookup.
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {

                if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                    ProfileUpdate profileUpdate = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance().make(code1Input, AddAccountRandomAmountActivity.this, NotificationHelper.TYPE_DEFAULT, profileUpdate.getAddress(), NotificationHelper.TYPE_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                    AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance().make(code1Input, AddAccountRandomAmountActivity.this, NotificationHelper.TYPE_DEFAULT, accountInfo.getAccountName(), NotificationHelper.TYPE_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                }

            }
        }
    };

    // Submits the entered code for verification
    private void sendVerifyRequest(String code) {
        if (requiresNetwork()) {
            showLoading();
            // The job receives the account id from the "ID" extra, the joined four-character code
            // and the user id from the "jpUserId" extra.
            jobManager.addJobInBackground(new JustPayVerifyJob(accountId, code, jpUserId));
        } else {
            showSnackbar(code1Input, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Enables submit only when every field holds exactly one character; for example "1", "2", ""
     * and "4" leaves the button disabled with the inactive drawable, and the drawable is swapped
     * together with the enabled flag so the look always matches the state.
     */
    private void updateSubmitState() {
        if (code1Input.getText().toString().length() == 1 && code2Input.getText().toString().length() == 1 &&
                code3Input.getText().toString().length() == 1 && code4Input.getText().toString().length() == 1) {
            submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
            submitButton.setEnabled(true);
        } else {
            submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
            submitButton.setEnabled(false);
        }
    }

    /**
     * Replaces whatever is in layoutId with the fragment and commits; any exception from the
     * transaction is caught and printed, so the activity carries on without the fragment rather
     * than crashing.
     */
    private void showFragment(Fragment fragment, int layoutId, boolean addToBackStack, String tag) {
        try {
            FragmentTransaction transactionHelper = getSupportFragmentManager().beginTransaction();
            transactionHelper.replace(layoutId, fragment);
            if (addToBackStack)
                transactionHelper.addToBackStack(tag);
            transactionHelper.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Drawer-menu back action: sets RESULT_CANCELED explicitly before closing, so the caller
     * always sees a cancel from this path.
     */
    @Override
    public void onBackClicked() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onDrawerClicked() {
        // The drawer is opened from the right edge.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onNotificationsUpdated() {
        // Stored notifications form one string whose entries are separated by "\n \n"; for example
        // "a\n \nb" splits into 2 entries. The length check keeps an empty string at a count of 0,
        // since splitting it would yield one empty entry.
        String mNotifications = preferences.getString("in_app_notifications", "");
        int notificationsCount = 0;
        if (mNotifications.length() > 0) {
            String[] mNotificationsArray = mNotifications.split("\n \n");
            notificationsCount = mNotificationsArray.length;
        }

        // The notification row at AppConstants.DRAWER_NOTIFICATION_POSITION is rebuilt with the new count.
        if (drawerPlaceHolder != null) {
            // The row is removed and re-added at the same index so the drawer shows the new count
            // without rebuilding the other rows.
            int position = AppConstants.DRAWER_NOTIFICATION_POSITION;
            drawerPlaceHolder.removeView(position);
            drawerPlaceHolder.addView(position, new DrawerNotificationItem(this, 8, this, notificationsCount));
        }
    }

    @Override
    public void onBackPressed() {
        // Hardware back finishes without setting a result; the caller gets RESULT_CANCELED unless
        // a result was set earlier.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or those lookups return null.
        setContentView(R.layout.activity_add_account_random_amount);
        appDatabase = TrustManager.getInstance(this.getBaseContext());

        showCodeCheckBox = findViewById(R.id.checkBox);
        checkBoxChecked = false;
        showCodeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                checkBoxChecked = isChecked;
            }
        });

        // The box is already unchecked, so this call does not invoke the listener; checkBoxChecked
        // stays false from the assignment above.
        showCodeCheckBox.setChecked(false);

        drawerPlaceHolder = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        messageText = findViewById(R.id.tvMessage);
        submitButton = findViewById(R.id.btnInvite);
        contactLayout = findViewById(R.id.rlContact);

        code1Input = findViewById(R.id.txtCode);
        code2Input = (EditText) findViewById(R.id.txtCode2);
        code3Input = (EditText) findViewById(R.id.txtCode3);
        code4Input = (EditText) findViewById(R.id.txtCode4);
        // The keyboard is opened on the first field so the user can start typing at once.
        showSoftKeyboard(this, code1Input);
        resendOtpLayout = findViewById(R.id.llResendOTP);

        code1Input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Done action on the first field hides the keyboard and re-evaluates the
                // submit button; other actions are left to the default handling by returning
                // false.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboardFromFocus(AddAccountRandomAmountActivity.this);
                    updateSubmitState();
                    return true;
                }
                return false;
            }
        });

        resendOtpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Loading is shown without a connectivity check;
                // onPostResendOTPWebJobCompletedEvent hides it again.
                showLoading();
                jobManager.addJobInBackground(new ResendOtpJob(jpId, jpUserId));
            }
        });

        // The ids are read only when an "ID" extra is present; otherwise accountId, jpUserId and
        // referenceId stay null, jpId stays 0 and the resend row keeps its layout visibility.
        if (getIntent().getExtras() != null && getIntent().getExtras().getString("ID") != null) {

            accountId = getIntent().getStringExtra("ID");
            jpId = getIntent().getLongExtra("jpId", 0);
            jpUserId = getIntent().getStringExtra("jpUserId");
            referenceId = getIntent().getStringExtra("referenceId");

            // Only the presence of "showResendOTP" matters, not its value.
            if (getIntent().hasExtra("showResendOTP")) {
                resendOtpLayout.setVisibility(View.VISIBLE);
            } else {
                resendOtpLayout.setVisibility(View.GONE);
            }
        }

        // Submit starts disabled; the text watchers enable it through updateSubmitState once all
        // four fields hold one character.
        submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        submitButton.setEnabled(false);

        // Tapping a field restores focus and the cursor, which the text watchers hide after a full
        // code has been entered.
        code1Input.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                code1Input.requestFocus();
                code1Input.setCursorVisible(true);
            }
        });

        code2Input.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                code2Input.requestFocus();
                code2Input.setCursorVisible(true);
            }
        });

        code3Input.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                code3Input.requestFocus();
                code3Input.setCursorVisible(true);
            }
        });

        code4Input.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                code4Input.requestFocus();
                code4Input.setCursorVisible(true);
            }
        });

        code1Input.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                /* When copying 4 digits from other view, get each number and paste it to a EditText */
                if (s.length() == 4) {
                    String mOTP = s.toString();
                    for (int i = 0; i < mOTP.length(); i++) {
                        char c = mOTP.charAt(i);
                        if (i == 0) {
                            code1Input.setText(String.valueOf(c));
                        }
                        if (i == 1) {
                            code2Input.setText(String.valueOf(c));
                        }
                        if (i == 2) {
                            code3Input.setText(String.valueOf(c));
                        }
                        if (i == 3) {
                            code4Input.setText(String.valueOf(c));
                        }
                    }
                }

                // After the split, or after a normal single keystroke, the first field closes the
                // keyboard when all four fields are full and otherwise just refreshes the submit
                // button.
                if (null != code1Input.getText() && null != code2Input.getText() && null != code3Input.getText() && null != code4Input.getText()) {
                    if (code1Input.getText().length() == 1 && code2Input.getText().length() == 1 &&
                            code3Input.getText().length() == 1 && code4Input.getText().length() == 1) {
                        code1Input.clearFocus();
                        code1Input.setCursorVisible(false);
                        hideKeyboardFromFocus(AddAccountRandomAmountActivity.this);
                        updateSubmitState();
                    } else
                        updateSubmitState();

                    // One character in the first field moves focus to the second, so typing flows
                    // forward field by field.
                    if (code1Input.getText().length() == 1) {
                        code2Input.requestFocus();
                    }
                }

            }
        });

        code2Input.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Emptying the second field sends focus back to the first, so deleting walks
                // backwards through the fields.
                if (code2Input.getText().length() < 1) {
                    code1Input.requestFocus();
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (null != code1Input.getText() && null != code2Input.getText() && null != code3Input.getText() && null != code4Input.getText()) {
                    if (code1Input.getText().length() == 1 && code2Input.getText().length() == 1 &&
                            code3Input.getText().length() == 1 && code4Input.getText().length() == 1) {
                        code2Input.clearFocus();
                        code2Input.setCursorVisible(false);
                        hideKeyboardFromFocus(AddAccountRandomAmountActivity.this);
                        updateSubmitState();
                    } else
                        updateSubmitState();

                    // A character in the second field moves focus on to the third.
                    if (code2Input.getText().length() == 1) {
                        code3Input.requestFocus();
                    }
                }
            }
        });

        code3Input.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Emptying the third field sends focus back to the second.
                if (code3Input.getText().length() < 1) {
                    code2Input.requestFocus();
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (null != code1Input.getText() && null != code2Input.getText() && null != code3Input.getText() && null != code4Input.getText()) {
                    if (code1Input.getText().length() == 1 && code2Input.getText().length() == 1 &&
                            code3Input.getText().length() == 1 && code4Input.getText().length() == 1) {
                        code3Input.clearFocus();
                        code3Input.setCursorVisible(false);
                        hideKeyboardFromFocus(AddAccountRandomAmountActivity.this);
                        updateSubmitState();
                    } else
                        updateSubmitState();

                    // A character in the third field moves focus on to the fourth.
                    if (code3Input.getText().length() == 1) {
                        code4Input.requestFocus();
                    }
                }
            }
        });

        code4Input.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Emptying the fourth field sends focus back to the third.
                if (code4Input.getText().length() < 1) {
                    code3Input.requestFocus();
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // The fourth field is the only one that sends the code automatically. Text
                // watchers run on the UI thread, so runOnUiThread runs the block at once, and
                // every time the fourth field completes a full set a new verify request is queued.
                if (null != code1Input.getText() && null != code2Input.getText() && null != code3Input.getText() && null != code4Input.getText()) {
                    if (code1Input.getText().length() == 1 && code2Input.getText().length() == 1 &&
                            code3Input.getText().length() == 1 && code4Input.getText().length() == 1) {

                        AddAccountRandomAmountActivity.this.runOnUiThread(new Runnable() {
                            public void run() {

                                code4Input.clearFocus();
                                code4Input.setCursorVisible(false);
                                hideKeyboardFromFocus(AddAccountRandomAmountActivity.this);
                                updateSubmitState();
                                String code = code1Input.getText().toString() + code2Input.getText().toString() + code3Input.getText().toString() + code4Input.getText().toString();
                                sendVerifyRequest(code);
                            }
                        });
                    } else {
                        AddAccountRandomAmountActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                updateSubmitState();
                            }
                        });
                    }

                    // Closing the keyboard here also covers a fourth character typed while an
                    // earlier field is still empty.
                    if (code4Input.getText().length() == 1) {
                        hideKeyboardFromFocus(AddAccountRandomAmountActivity.this);
                    }
                }
            }
        });

        code4Input.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // A delete key on an already empty field changes no text, so the text watchers
                // never fire; this listener moves focus back in that case. Returning false lets
                // the field still handle the key itself.
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (code4Input.getText().length() < 1) {
                        code3Input.requestFocus();
                    }
                }
                return false;
            }
        });

        code3Input.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (code3Input.getText().length() < 1) {
                        code2Input.requestFocus();
                    }
                }
                return false;
            }
        });

        code2Input.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (code2Input.getText().length() < 1) {
                        code1Input.requestFocus();
                    }
                }
                return false;
            }
        }); /* Total of the above : Allows the user to delete all input and return focus to previous view */

        code1Input.setLongClickable(false); /* Prevents the user from using [Copy] or [Paste] options */

        // sessionId and threeDsId are read only when a "sessionId" extra is present, so both keep
        // their empty defaults otherwise.
        if (getIntent().getExtras() != null && getIntent().getExtras().getString("sessionId") != null) {
            sessionId = getIntent().getExtras().getString("sessionId");
            threeDsId = getIntent().getExtras().getString("threeD3sId");
        }

        if (getIntent().hasExtra("BANK")) {
            // The Bank supplies the name shown in the message text at the end of onCreate.
            bank = (Bank) getIntent().getSerializableExtra("BANK");
        }

        contactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An ACTION_VIEW intent is opened for a URI built by appending the stored contact
                // number, which defaults to an empty string.
                String mContactNo = preferences.getString("ADD_CARD_CONTACT_NUMBER", "");
                Intent mSupport = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + mContactNo));
                startActivity(mSupport);
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Manual submit joins the four fields in order, the same way the fourth field's
                // watcher does before sending.
                String code = code1Input.getText().toString() + code2Input.getText().toString() + code3Input.getText().toString() + code4Input.getText().toString();
                sendVerifyRequest(code);
            }
        });

        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        // The drawer menu is placed without a back-stack entry, so pressing back closes the
        // activity rather than removing the menu.
        showFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");

        setupNavigationDrawer(drawerPlaceHolder, drawerLayout);

        // Registered here and released in onDestroy, so banners can appear for as long as the
        // activity exists, including while it is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

        preferences.getInt("SELECTED_LANGUAGE", 15);

        // Locale.ENGLISH fixes the formatting locale of the template, whatever the device language
        // is.
        messageText.setText(String.format(Locale.ENGLISH, getString(R.string.add_bank_account_otp_screen_text), bank.getBankName()));

    }

    @Override
    protected void onDestroy() {
        // Both registrations are released here; onStop leaves them active, so events and
        // broadcasts are still delivered while the activity is in the background.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostDeleteJPAccountWebJobCompletedEvent(TextHolder3 response) {
        hideLoading();
        response.getTitle().equalsIgnoreCase(AppConstants.SUCCESS);
        setResult(RESULT_CANCELED);
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostJustPayVerifyRandomAmountWebJobCompletedEvent(TextPairB response) {
        hideLoading();

        // The title is compared with AppConstants.SUCCESS ignoring case. Both branches queue a log
        // job carrying the username, the status and the body.
        if (response.getTitle().equalsIgnoreCase(AppConstants.SUCCESS)) {
            jobManager.addJobInBackground(new PostExceptionLogJob(CryptoUtils.getUsername(AddAccountRandomAmountActivity.this), "Add Account Random Amount Success", "status: " + response.getTitle() + ", data: " + response.getBody()));
            Intent mIntent = new Intent();
            // On success the response body goes back to the caller under "DATA" together with
            // RESULT_OK.
            mIntent.putExtra("DATA", response.getBody());
            setResult(Activity.RESULT_OK, mIntent);
            finish();
        } else {
            jobManager.addJobInBackground(new PostExceptionLogJob(CryptoUtils.getUsername(AddAccountRandomAmountActivity.this), "Add Account Random Amount Failed", "status: " + response.getTitle() + ", data: " + response.getBody()));
            // A failure with a non-empty message keeps the screen open for another try; a null or
            // empty message shows a generic error whose OK button ends the flow with
            // RESULT_CANCELED.
            if (null != response.getBody() && !response.getBody().equalsIgnoreCase("")) {
                showErrorDialog(AddAccountRandomAmountActivity.this, null, response.getBody(), getResources().getString(R.string.ok), null, new DialogCallback() {
                    @Override
                    public void onPositiveClick() {
                        // Trace: the first acknowledged failure moves attemptCount from 1 to 2,
                        // the second from 2 to 3, and the third finds 3 and starts the delete job
                        // instead of counting further.
                        if (attemptCount == 3) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showLoading();
                                    // The delete job is queued with the account id, the value 2
                                    // and the user id; its completion event finishes the activity.
                                    jobManager.addJobInBackground(new DeleteAccountJob(accountId, 2, jpUserId));
                                }
                            });
                        } else attemptCount++;
                    }
                    @Override
                    public void onNegativeClick() {
                        /* Do nothing */
                    }
                }, true, 0, false, 0, false);
            } else {
                showErrorDialog(AddAccountRandomAmountActivity.this, null, getResources().getString(R.string.justpay_add_account_error), getResources().getString(R.string.ok), null, new DialogCallback() {
                    @Override
                    public void onPositiveClick() {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                    @Override
                    public void onNegativeClick() {
                        /* Do nothing */
                    }
                }, true, 0, false, 0, false);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostResendOTPWebJobCompletedEvent(TextPairE response) {
        hideLoading();

        if (response.getTitle().equalsIgnoreCase(AppConstants.SUCCESS)) {
            showWarningDialog(AddAccountRandomAmountActivity.this, "", getString(R.string.otp_resent_message),
                    getString(R.string.ok), "", false, null, false, false, false);
        } else {
            if (null != response.getBody() && !response.getBody().equalsIgnoreCase("") && !response.getBody().equalsIgnoreCase("null")) {
                showErrorDialog(AddAccountRandomAmountActivity.this, "",
                        response.getBody(), getString(R.string.ok), "", null, false, 0, false, 0, false);
            } else {
                showErrorDialog(AddAccountRandomAmountActivity.this, "",
                        getString(R.string.default_error_message), getString(R.string.ok), "", null, false, 0, false, 0, false);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostSampathJustPayVerifyRandomAmountWebJobCompletedEvent(PlaceholderModel response) {
        hideLoading();
    }

    @Override
    protected void onStop() {
        // Only delegates; EventBus deliberately stays registered until onDestroy.
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs every time the activity comes back to the foreground, and EventBus rejects
        // a second registration of the same subscriber, so registration is done only once.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

}
