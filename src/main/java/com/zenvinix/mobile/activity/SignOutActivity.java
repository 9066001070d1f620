/*
 * Sign-out confirmation screen with a drawer menu: cancel just finishes, while sign out queues a
 * SignOutJob carrying the stored access token, wipes every preference and restarts the app at
 * SplashActivity in a fresh task. A local broadcast receiver, registered at the end of onCreate
 * and removed in onDestroy, turns pushed ProfileUpdate and AccountInfo payloads into a blue top
 * banner anchored on the cancel view. The DrawerListener callbacks finish the screen or open the
 * right-hand drawer.
 */
package com.zenvinix.mobile.activity;

import app.jobs.SignOutJob;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;

import app.config.AppConstants;
import app.dialog.DrawerMenuFragment;
import app.model.AccountInfo;
import app.model.ProfileUpdate;
import notification.NotificationHelper;

public class SignOutActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener {

    private PlaceHolderView drawerView;

    private DrawerLayout drawerLayout;

    private DrawerMenuFragment drawerMenuFragment;

    private RelativeLayout cancelLayout;

    private RelativeLayout signOutLayout;


    /**
     * Only payloads that are ProfileUpdate or AccountInfo produce a banner; other payloads, a null
     * payload and a broadcast with no extras are ignored.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            int type = intent.getIntExtra(AppConstants.PUSH_TYPE, 0);

            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {

                if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {

                    // our notification intent was received
                    ProfileUpdate profileUpdate = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");

                    NotificationHelper.getInstance();
                    // Builds the banner on cancelLayout with the update's address as its text,
                    // tints it app_color_blue and shows it through the same helper instance.
                    NotificationHelper.make(cancelLayout, SignOutActivity.this, NotificationHelper.TYPE_DEFAULT, profileUpdate.getAddress(), NotificationHelper.TYPE_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(SignOutActivity.this.getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {

                    // our notification intent was received
                    AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");

                    NotificationHelper.getInstance();
                    // Same banner steps as the ProfileUpdate branch, showing the account name
                    // instead.
                    NotificationHelper.make(cancelLayout, SignOutActivity.this, NotificationHelper.TYPE_DEFAULT, accountInfo.getAccountName(), NotificationHelper.TYPE_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(SignOutActivity.this.getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                }

            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signout);

        signOutLayout = findViewById(R.id.rlSignOut);

        cancelLayout = findViewById(R.id.rlCancel);

        // Cancel leaves the user signed in and returns to the previous screen.
        cancelLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();
            }
        });

        signOutLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The token is read into the job before the preferences are cleared; reversed, the
                // job would get the empty default "". The job runs in the background, so the
                // sign-out request does not hold up this click.
                jobManager.addJobInBackground(
                        new SignOutJob(
                                preferences.getString(AppConstants.ACCESS_TOKEN, "")));

                // clear removes every key, not only the session ones, and commit writes it
                // synchronously, so the splash screen starts with empty preferences.
                preferencesEditor.clear();
                preferencesEditor.commit();

                Intent intent = new Intent(SignOutActivity.this, SplashActivity.class);
                // NEW_TASK with CLEAR_TASK empties the task, so no signed-in screen stays behind
                // the splash screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                startActivity(intent);

            }
        });


        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);


        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        // Puts the drawer menu into container_view; no back stack entry is added because
        // movetoCurrent is false.
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");

        // Registration comes after cancelLayout is set because the banners are anchored on it.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

    }

    /**
     * Swaps in the fragment and adds a back stack entry named fragName only when movetoCurrent is
     * true; any exception, such as committing after state save, is printed and the swap is
     * skipped.
     */
    private void replaceFragment(final Fragment fragment, int viewId, boolean movetoCurrent, String fragName) {
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(viewId, fragment);
            if (movetoCurrent)
                ft.addToBackStack(fragName);
            ft.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onDrawerClicked() {
        // Opens the drawer from the right edge.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onNotificationsUpdated() {

        String notificationCount = preferences.getString("in_app_notifications", "");

        int inAppNotifications = 0;

        if (notificationCount.length() > 0) {
            inAppNotifications = notificationCount.split("\n \n").length;
        }

    }

    @Override
    public void onBackPressed() {
        // Back behaves like cancel and never signs out.
        finish();
    }

    @Override
    protected void onDestroy() {

        // Pairs with the registration in onCreate so no broadcast reaches a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

        super.onDestroy();
    }

}
