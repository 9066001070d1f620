/*
 * Runs a screen where the user types a two-character code, one character per box, and submits it
 * for verification as a background job. Text watchers, key listeners and focus listeners keep the
 * two boxes in step: they move focus between boxes, repaint each box's frame, and enable the
 * submit button only while both boxes hold a character. Submitting queues a VerifyRandomJob behind
 * a loading indicator. The job's outcome arrives on EventBus as a SourceTarget, which either
 * finishes with RESULT_OK or shows an error dialog, finishing with RESULT_CANCELED after the third
 * dismissed server error. A drawer menu fragment, a notification drawer and a local broadcast
 * receiver for push payloads run alongside.
 */
package com.zenvinix.mobile.activity;

import app.jobs.VerifyRandomJob;

import android.view.Gravity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.dialog.DrawerMenuFragment;
import app.events.SerializableMarker;
import app.events.SourceTarget;
import app.model.AccountInfo;
import app.model.ProfileUpdate;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;

import notification.NotificationHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import listeners.DialogCallback;

/**
 * Serves as the DrawerListener for its own DrawerMenuFragment, receiving drawer-open,
 * notification-count and back requests from it.
 */
public class RandomAmountActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener {
    private static final String TAG = "RandomAmountActivity";
    private PlaceHolderView notificationView;
    private CustomFontButton inviteButton;


    private final String emptyStringOne = "";
    private final String emptyStringTwo = "";
    private DrawerLayout drawerLayout;
    private LinearLayout containerLayout;
    private RelativeLayout contactLayout;
    private EditText firstCodeField;
    private EditText secondCodeField;
    private LinearLayout firstCodeBackground;
    private LinearLayout secondCodeBackground;
    private String sessionId = "";
    private String threeDsId = "";
    private DrawerMenuFragment menuFragment;
    /**
     * Starts at 1 and rises by one on each dismissed server error message. Trace: the first
     * dismissal raises it to 2 and the second to 3, so the third dismissal cancels the screen.
     */
    private int attemptCount = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_random_amount);
        notificationView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        inviteButton = findViewById(R.id.btnInvite);
        contactLayout = findViewById(R.id.rl_contact);
        firstCodeField = findViewById(R.id.txtCode);
        secondCodeField = findViewById(R.id.txtCode2);
        firstCodeBackground = findViewById(R.id.backgroundCodeEt);
        secondCodeBackground = findViewById(R.id.backgroundCodeEt2);

        // With a one-character cap, a length of 1 means the box is filled. Typed or pasted text
        // beyond the first character is cut off.
        firstCodeField.setFilters(new InputFilter[]
                {new InputFilter.LengthFilter(1)});
        secondCodeField.setFilters(new InputFilter[]
                {new InputFilter.LengthFilter(1)});
        // The button starts disabled and greyed until a watcher sees both boxes filled.
        inviteButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        inviteButton.setEnabled(false);


        firstCodeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit of the first box and re-checks both boxes, because deleting
                // from either box must disable the button again.
                if (firstCodeField.getText() != null && secondCodeField.getText() != null) {
                    if (firstCodeField.getText().length() == 1 && secondCodeField.getText().length() == 1) {
                        firstCodeField.clearFocus();
                        firstCodeField.setCursorVisible(false);
                        hideKeyboardFromFocus(RandomAmountActivity.this);
                        inviteButton.setBackground(ContextCompat.getDrawable(RandomAmountActivity.this, R.drawable.round_button_blue));
                        inviteButton.setEnabled(true);
                    } else {
                        inviteButton.setBackground(ContextCompat.getDrawable(RandomAmountActivity.this, R.drawable.inactive_round_button_blue));
                        inviteButton.setEnabled(false);
                    }
                    // Filling the first box advances focus to the second. This also runs when both
                    // are filled, so the second box takes focus after the first was cleared above.
                    if (firstCodeField.getText().length() == 1) {
                        secondCodeField.requestFocus();
                    }

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        secondCodeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (firstCodeField.getText() != null && secondCodeField.getText() != null) {
                    if (firstCodeField.getText().length() == 1 && secondCodeField.getText().length() == 1) {
                        secondCodeField.clearFocus();
                        secondCodeField.setCursorVisible(false);
                        hideKeyboardFromFocus(RandomAmountActivity.this);
                        inviteButton.setBackground(ContextCompat.getDrawable(RandomAmountActivity.this, R.drawable.round_button_blue));
                        inviteButton.setEnabled(true);
                    } else {
                        inviteButton.setBackground(ContextCompat.getDrawable(RandomAmountActivity.this, R.drawable.inactive_round_button_blue));
                        inviteButton.setEnabled(false);
                    }
                    // Hides the keyboard whenever the second box holds a character, even if the
                    // first is still empty.
                    if (secondCodeField.getText().length() == 1)
                        hideKeyboardFromFocus(RandomAmountActivity.this);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the second box with an edit sends focus back to the first box.
                if (secondCodeField.getText().length() < 1)
                    firstCodeField.requestFocus();
            }
        });

        // Each box's frame has three looks: focused, filled and empty. Gaining focus also repaints
        // the other box, so both frames stay current.
        firstCodeField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    firstCodeBackground.setBackground(getResources().getDrawable(R.drawable.background_otp_focused));
                    if (secondCodeField.getText().toString().length() != 0) {
                        secondCodeBackground.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        secondCodeBackground.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                } else {
                    if (firstCodeField.getText().length() != 0) {
                        firstCodeBackground.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        firstCodeBackground.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                }
            }
        });

        secondCodeField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    secondCodeBackground.setBackground(getResources().getDrawable(R.drawable.background_otp_focused));
                    if (firstCodeField.getText().toString().length() != 0) {
                        firstCodeBackground.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        firstCodeBackground.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                } else {
                    if (secondCodeField.getText().length() != 0) {
                        secondCodeBackground.setBackground(getResources().getDrawable(R.drawable.background_otp_has_text));
                    } else {
                        secondCodeBackground.setBackground(getResources().getDrawable(R.drawable.background_otp_empty_text));
                    }
                }
            }
        });

        // Covers delete pressed on an already empty second box. There the text does not change and
        // the watcher above never fires, so focus returns to the first box here. Returning false
        // lets normal delete handling continue.
        secondCodeField.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if (keyCode == KeyEvent.KEYCODE_DEL)
                {
                    if (secondCodeField.getText().length() < 1)
                        firstCodeField.requestFocus();
                }
                return false;
            }
        });

        // Both ids are read only when the intent carries a sessionId extra; otherwise both stay
        // empty strings.
        if (getIntent().getExtras() != null && getIntent().getExtras().getString("sessionId") != null) {
            sessionId = getIntent().getExtras().getString("sessionId");
            threeDsId = getIntent().getExtras().getString("threeD3sId");
        }

        contactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_DIAL only opens the dialer with the stored number filled in; it does not
                // place the call.
                String phoneNumber = preferences.getString("ADD_CARD_CONTACT_NUMBER", emptyStringOne);
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + phoneNumber));
                startActivity(intent);
            }
        });

        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The submitted code joins the two boxes in order; for example "4" and "7" give
                // "47".
                String code = firstCodeField.getText().toString() + secondCodeField.getText().toString();
                verifyRandomAmount(code);
            }
        });


        menuFragment = DrawerMenuFragment.newInstance(false, false, false);
        // Passing false keeps the transaction off the back stack; onBackPressed finishes the
        // activity directly.
        replaceFragment(menuFragment, R.id.container_view, false, "drawer_menu_fragment");
        // The receiver registered next is paired with the unregister call in onDestroy.
        setupNavigationDrawer(notificationView, drawerLayout);
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver,
                new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));
    }


    /**
     * Any exception while building or committing the transaction is printed and swallowed, so the
     * screen still opens without the drawer menu.
     */
    private void replaceFragment(Fragment fragment, int id, boolean addToBackStack, String tag) {
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(id, fragment);
            if (addToBackStack)
                fragmentTransaction.addToBackStack(tag);
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes the registrations from onCreate and onStart. EventBus stays registered while the
        // screen is stopped, so job results still arrive in the background until it is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Uses the default posting thread mode, so this runs on whichever thread posts the event.
     * Wrapping the work in runOnUiThread is what makes the dialog, setResult and finish calls
     * legal.
     */
    @Subscribe
    public void onVerifyRandomAmountWebJobCompletedEvent(final SourceTarget event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                // A source equal to AppConstants.SUCCESS, ignoring case, hands RESULT_OK back to
                // the caller and closes the screen.
                if (event.getSource().equalsIgnoreCase(AppConstants.SUCCESS)) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // A non-empty target is the server's message and allows retries, tracked by
                    // attemptCount.
                    if (event.getTarget() != null && !event.getTarget().equalsIgnoreCase("")) {
                        showErrorDialog(RandomAmountActivity.this, null, event.getTarget(), getResources().getString(R.string.ok), null, new DialogCallback() {
                            @Override
                            public void onPositiveClick() {

                                // Only the dismissal made when the count has reached 3 ends the
                                // screen. Earlier dismissals leave the boxes in place for another
                                // try.
                                if (attemptCount == 3) {
                                    setResult(RESULT_CANCELED);
                                    finish();
                                    } else
                                        attemptCount = attemptCount + 1;
                            }

                            @Override
                            public void onNegativeClick() {
                            }
                        }, Boolean.FALSE, 0, false, 0, false);

                    } else {
                        // Without a server message the generic error is shown, and its first
                        // dismissal cancels the screen whatever the attempt count.
                        showErrorDialog(RandomAmountActivity.this, null, getResources().getString(R.string.default_error_message), getResources().getString(R.string.ok), null, new DialogCallback() {
                            @Override
                            public void onPositiveClick() {
                                setResult(RESULT_CANCELED);
                                finish();
                            }

                            @Override
                            public void onNegativeClick() {
                            }
                        }, Boolean.FALSE, 0, false, 0, false);
                    }
                }
            }
        });
    }


    /**
     * Already delivered on the main thread; runOnUiThread then runs the block immediately. The
     * only effect is clearing the loading indicator.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetAffiliationCodeWebJobCompletedEvent(final SerializableMarker event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
            }
        });
    }

    /**
     * With no connection, the job is not queued and only a snackbar appears. Otherwise the loading
     * indicator stays up until a completion event hides it.
     */
    private void verifyRandomAmount(String code) {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new VerifyRandomJob(code));
        } else {
            showSnackbar(containerLayout, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Finishes without setting a result, so the caller receives whatever was last set, which is
     * RESULT_CANCELED if nothing was.
     */
    @Override
    public void onBackPressed() {
        finish();
    }


    @Override
    public void onDrawerClicked() {
        // 5 is Gravity.RIGHT
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onNotificationsUpdated() {
        // Counts stored notifications by splitting on the separator, for example "a\n \nb" gives
        // 2. The length check keeps an empty store at 0, because splitting an empty string yields
        // one element.
        int count = 0;
        String notificationsString = preferences.getString("in_app_notifications", "");
        if (notificationsString.length() > 0) {
            String[] notificationArray = notificationsString.split("\n \n");
            count = notificationArray.length;
        }
        if (notificationView != null) {
            // Removing and re-adding the item at the same drawer position redraws it with the new
            // count.
            notificationView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            notificationView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(RandomAmountActivity.this, 8, this, count));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs on every return to the foreground, and EventBus rejects a second register
        // call for the same subscriber, so registration is guarded.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The drawer menu's back action, unlike the system back button, sets RESULT_CANCELED
     * explicitly before closing.
     */
    @Override
    public void onBackClicked() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Shows an in-app banner for push broadcasts whose push_intent_data is a ProfileUpdate
     * (showing its address) or an AccountInfo (showing its account name).
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                    ProfileUpdate profileUpdate = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    NotificationHelper.make(containerLayout, RandomAmountActivity.this,
                            NotificationHelper.TYPE_DEFAULT, profileUpdate.getAddress(),
                            NotificationHelper.TYPE_DEFAULT);

                } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                    AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    NotificationHelper.make(containerLayout, RandomAmountActivity.this,
                            NotificationHelper.TYPE_DEFAULT, accountInfo.getAccountName(),
                            NotificationHelper.TYPE_DEFAULT);

                } else {
                    // Any other payload type ends here, so no banner is coloured or shown.
                    return;
                }
                // Both payload branches build the banner through make() first, so this colours and
                // shows the banner that was just built.
                NotificationHelper.getInstance().getView()
                        .setBackgroundColor(getResources()
                                .getColor(R.color.app_color_blue));
                NotificationHelper
                        .getInstance()
                        .show();
            }
        }
    };

}
