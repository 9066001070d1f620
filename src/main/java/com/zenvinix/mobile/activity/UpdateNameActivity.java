/*
 * Edits the user's display name. onCreate pre-fills the field from stored preferences. The update
 * button checks that the field is not empty and that the network is available before queueing a
 * profile update job. The job's result returns as an EventBus event on the main thread, which
 * shows a message. On success it also rebuilds the drawer header with the new name and marks the
 * name as updated, so leaving the screen returns RESULT_OK. Like the language screen, it hosts the
 * drawer menu and refreshes its notification count.
 */
package com.zenvinix.mobile.activity;

import app.jobs.UpdateProfileJob;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;

import app.callback.DrawerHeaderView;
import app.callback.DrawerNotificationItem;

import app.events.JsonTitle;

import app.dialog.DrawerMenuFragment;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.config.AppConstants;

public class UpdateNameActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener {

    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;

    private EditText nameEt;
    /**
     * Set only by a successful update event; both back paths turn it into RESULT_OK for the
     * caller.
     */
    private boolean nameUpdated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_name);

        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        nameUpdated = false;
        nameEt = findViewById(R.id.nameEt);
        String userName = preferences.getString(AppConstants.USER_NAME, "");
        // A stored literal "null" string is treated like no name. The cursor is placed after any
        // pre-filled text.
        if (userName.length() > 0 && !userName.equalsIgnoreCase("null")) {
            nameEt.setText(userName);
            nameEt.setSelection(nameEt.getText().length());
        }
        findViewById(R.id.updateBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboardFromFocus(UpdateNameActivity.this);
                // An empty field shows an inline error instead of sending. With no network, a
                // snackbar is shown and no job is queued.
                if (nameEt.getText() != null & nameEt.getText().toString().length() > 0) {
                    if (requiresNetwork()) {
                        // The name is read from the field at the moment of the tap; the second job
                        // argument is passed as an empty string.
                        jobManager.addJobInBackground(new UpdateProfileJob(nameEt.getText().toString(), ""));
                    } else {
                        hideLoading();
                        showSnackbar(nameEt, getString(R.string.no_internet_connetion));
                    }
                } else {
                    nameEt.setError(getString(R.string.enter_valid_name));
                }
            }
        });

        drawerMenuFragment = DrawerMenuFragment.newInstance(false, false, false);
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupNavigationDrawer(drawerView, drawerLayout);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are received only between onStart and onStop; a second registration throws inside
        // EventBus and is swallowed here.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
            //ignore exception
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    private void replaceFragment(Fragment fragment, int containerViewId, boolean addToBackStack, String tag) {
        try {
            FragmentTransaction fragmentTransactionHelper = getSupportFragmentManager()
                    .beginTransaction();
            fragmentTransactionHelper.replace(containerViewId, fragment);
            if (addToBackStack) {
                fragmentTransactionHelper.addToBackStack(tag);
            }
            fragmentTransactionHelper.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * MAIN delivery lets this method update views directly. Success needs a non-null title that
     * matches AppConstants.SUCCESS ignoring case; any other title, including null, shows the
     * default error.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateProfileNameCompletedEvent(JsonTitle event) {
        hideLoading();
        if (event.getTitle() != null && event.getTitle().equalsIgnoreCase(AppConstants.SUCCESS)) {
            showSnackbar(nameEt, "Profile name updated successfully");
            nameUpdated = true;
            String userImage = preferences.getString(AppConstants.USER_IMAGE_URL, "");
            // The header sits at position 0. It is rebuilt from the field's current text and the
            // stored image URL, with a literal "null" URL replaced by an empty string.
            drawerView.removeView(0);
            drawerView.addView(0,
                    new DrawerHeaderView(this, nameEt.getText().toString(),
                            !userImage.equalsIgnoreCase("null") ? userImage : "", this));

        } else {
            showSnackbar(nameEt, getString(R.string.default_error_message));
        }
    }

    @Override
    public void onBackPressed() {
        hideKeyboardFromFocus(this);
        if (nameUpdated) {
            setResult(RESULT_OK);
        }
        finish();
    }

    //region DrawerListener
    @Override
    public void onBackClicked() {
        hideKeyboardFromFocus(this);
        if (nameUpdated) {
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    public void onDrawerClicked() {
        hideKeyboardFromFocus(this);
        // Clearing focus first keeps the name field from holding focus behind the opened drawer.
        nameEt.clearFocus();
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onNotificationsUpdated() {
        String inAppNotifications = preferences.getString("in_app_notifications", "");
        int notifCount = 0;
        if (inAppNotifications.length() > 0) {
            // Entries are counted by the "\n \n" separator; for example, "a\n \nb\n \nc" gives 3,
            // and an empty preference stays at 0.
            String[] notifs = inAppNotifications.split("\n \n");
            notifCount = notifs.length;
        }
        if (drawerView != null) {
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION,
                    new DrawerNotificationItem(this, 8, this, notifCount));
        }
    }
    //endregion DrawerListener
}
