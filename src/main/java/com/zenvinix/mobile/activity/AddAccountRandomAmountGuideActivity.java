/*
 * Shows a guide message read from preferences in the user's chosen language, hosts a drawer menu
 * fragment, and closes with a result that tells the caller whether the guide was accepted. While
 * it lives, local push broadcasts carrying a profile update or account info appear as a blue
 * banner anchored on the invite button. The push receiver is registered in onCreate and EventBus
 * in onStart, and onDestroy unregisters both.
 */
package com.zenvinix.mobile.activity;

import android.view.Gravity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.config.AppConstants;
import app.callback.DrawerNotificationItem;
import app.dialog.DrawerMenuFragment;
import app.model.AccountInfo;
import app.model.ProfileUpdate;
import notification.NotificationHelper;

import org.greenrobot.eventbus.EventBus;

/**
 * Guide screen for adding an account. RESULT_OK is set when the invite button is used, and
 * RESULT_CANCELED from the drawer's back action.
 */
public class AddAccountRandomAmountGuideActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener {
    private static final String TAG = "AddAccountRandomAmountGuideActivity";

    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;
    private CustomFontTextView messageText;
    private CustomFontButton inviteButton;

    /**
     * Handles only broadcasts with the NOTIFICATED_RECIEVED action, and only when the
     * "push_intent_data" extra is a ProfileUpdate or an AccountInfo; missing extras or any other
     * payload type are ignored.
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                    ProfileUpdate update = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    // Both payload branches build, colour and show the banner in the same way;
                    // only the object the message text is read from differs.
                    NotificationHelper.make(inviteButton, AddAccountRandomAmountGuideActivity.this, NotificationHelper.TYPE_DEFAULT, update.getMessage(), NotificationHelper.DURATION_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                    AccountInfo data = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    NotificationHelper.make(inviteButton, AddAccountRandomAmountGuideActivity.this, NotificationHelper.TYPE_DEFAULT, data.getMessage(), NotificationHelper.DURATION_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                } else {
                    return;
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Finishes directly rather than calling the superclass handler, so no result is set here.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_account_random_amount_guide);

        this.drawerView = findViewById(R.id.drawerView);
        this.drawerLayout = findViewById(R.id.drawerLayout);
        this.messageText = findViewById(R.id.tvMessage);
        this.inviteButton = findViewById(R.id.btnInvite);
        this.inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // RESULT_OK tells the caller the guide was accepted.
                setResult(RESULT_OK);
                finish();
            }
        });

        this.drawerMenuFragment = DrawerMenuFragment.newInstance(true, true, false);
        // Because isAdd is false, the drawer menu is not put on the back stack and the tag
        // argument goes unused inside replaceFragment.
        replaceFragment(this.drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupNavigationDrawer(this.drawerView, this.drawerLayout);

        // This registration pairs with the unregister in onDestroy. Pushes that arrive after
        // onStop but before onDestroy still reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.pushReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

        // 16 selects the Sinhala text, 17 the Tamil text, anything else the English text
        int selectedLanguage = this.preferences.getInt("SELECTED_LANGUAGE", 15);
        if (selectedLanguage == 16) {
            this.messageText.setText(this.preferences.getString(AppConstants.ADD_ACCOUNT_RANDOM_AMOUNT_TEXT_SI, ""));
        } else if (selectedLanguage == 17) {
            this.messageText.setText(this.preferences.getString(AppConstants.ADD_ACCOUNT_RANDOM_AMOUNT_TEXT_TA, ""));
        } else {
            this.messageText.setText(this.preferences.getString(AppConstants.ADD_ACCOUNT_RANDOM_AMOUNT_TEXT_EN, ""));
        }
    }

    @Override
    protected void onDestroy() {
        // EventBus was registered in onStart but is only released here, so the registration lasts
        // across stop and restart cycles until destruction.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.pushReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Only when isAdd is true is the transaction put on the back stack, with the title as its
     * name. Any exception, such as committing after state save, is logged and swallowed.
     */
    private void replaceFragment(Fragment fragment, int viewIdToBeReplaced, boolean isAdd, String title) {
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(viewIdToBeReplaced, fragment);
            if (isAdd) {
                fragmentTransaction.addToBackStack(title);
            }
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackClicked() {
        // The hardware back button instead finishes without setting a result, which also yields
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onDrawerClicked() {
        // The drawer opens from the right edge, so the layout's drawer must be attached with right
        // gravity for this call to find it.
        this.drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onNotificationsUpdated() {
        // Stored notifications are joined with "\n \n", so "a\n \nb" counts as 2. The length check
        // makes an absent preference count 0, because splitting an empty string would give a
        // one-element array and count 1.
        String notificationsString = this.preferences.getString("in_app_notifications", "");
        int notificationCount = 0;
        if (notificationsString.length() > 0) {
            notificationCount = notificationsString.split("\n \n").length;
        }
        if (this.drawerView != null) {
            // Removing and re-adding at the same position swaps the existing notification entry
            // for a fresh one that carries the new count. The null check skips this if the drawer
            // view was never bound.
            this.drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            this.drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(AddAccountRandomAmountGuideActivity.this, 8, this, notificationCount));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs again after each onStop, and nothing unregisters before then, so without
        // this check EventBus would be asked to register the same subscriber twice and would
        // reject it.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }
}
