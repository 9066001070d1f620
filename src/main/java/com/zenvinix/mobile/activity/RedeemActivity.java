/*
 * Shows the result of redeeming a referral code and, when the user continues, sends them on. The
 * title is filled from the REFERRER_CODE extra when extras exist. Continuing sets RESULT_OK and
 * then checks stored preferences in order: a pending deep link opens the fund transfer options,
 * otherwise a stored opened notification is routed through NotificationOpener, and otherwise the
 * dashboard opens with a flag telling whether the user was just created.
 */
package com.zenvinix.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvinix.mobile.R;

import org.json.JSONObject;

import push.notify.NotificationOpener;

import app.model.Notification;

import org.greenrobot.eventbus.EventBus;

import app.config.AppConstants;

public class RedeemActivity extends BaseActivity {

    private static final String TAG = RedeemActivity.class.getSimpleName();

    private LinearLayout successLayout;
    private LinearLayout buttonsLayout;
    private TextView resultText;
    private TextView resultTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_redeem);

        successLayout = findViewById(R.id.llSuccess);
        buttonsLayout = findViewById(R.id.llButtons);

        resultText = findViewById(R.id.resultText);
        resultTitle = findViewById(R.id.resultTitleTv);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // REFERRER_CODE fills the title's format placeholder; with no extras the layout's own
            // title stays.
            resultTitle.setText(String.format(getString(R.string.redeem_activity_title), extras.getString("REFERRER_CODE")));
        }

        Button doneButton = findViewById(R.id.continueBtn);

        preferences.getInt("DASHBOARD_USER_STATE", 0);

        doneButton.setText(getString(R.string.pay_continue));

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                proceedAfterRedeem();
            }
        });
    }

    void proceedAfterRedeem() {
        // Becomes true only when "is_fresh_user" equals USER_CREATED, ignoring case; a missing
        // value defaults to empty and gives false.
        boolean isFreshUser = true;

        String fresh = preferences.getString("is_fresh_user", "");

        if (fresh.equalsIgnoreCase(AppConstants.USER_CREATED)) {
            isFreshUser = true;
        } else {
            isFreshUser = false;
        }

        // Set before routing so a caller waiting on this screen sees success whichever branch
        // runs.
        setResult(RESULT_OK);

        // The deep link takes priority over a stored notification, and each branch finishes this
        // screen after starting the next.
        if (!preferences.getString("PAYME_DEEPLINK_DATA", "").equalsIgnoreCase("")) {
            Intent intent = new Intent(RedeemActivity.this, FundTransferOptionsActivity.class);
            intent.putExtra("PAYME_DEEPLINK_DATA", preferences.getString("PAYME_DEEPLINK_DATA", ""));
            startActivity(intent);
            finish();
        } else if (!preferences.getString("OPENED_NOTIFICATION", "").equalsIgnoreCase("")) {
            try {
                // The notification is rebuilt from the JSON string stored under
                // OPENED_NOTIFICATION.
                JSONObject jsonObject = new JSONObject(preferences.getString("OPENED_NOTIFICATION", ""));
                Notification notification = new Notification().fromJson(jsonObject);
                // If the stored notification fails to parse or open, the user is sent to the
                // dashboard.
                NotificationOpener.route(RedeemActivity.this, notification, preferences, false);
                finish();
            } catch (Exception e) {
                Intent intent = new Intent(RedeemActivity.this, DashboardActivity.class);
                intent.putExtra("is_fresh_user", isFreshUser);
                startActivity(intent);
                finish();
            }
        } else {
            Intent intent = new Intent(RedeemActivity.this, DashboardActivity.class);
            intent.putExtra("is_fresh_user", isFreshUser);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int i, int j, Intent intent) {
        super.onActivityResult(i, j, intent);
    }

    @Override
    public void onBackPressed() {
        // Back only hides the keyboard, so the user leaves through the continue button.
        hideKeyboardFromFocus(RedeemActivity.this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Registered here and unregistered in onStop before the superclass call.
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
            // registration errors are ignored
        }
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
