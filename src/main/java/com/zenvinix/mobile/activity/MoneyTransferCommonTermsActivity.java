/*
 * Shows the money transfer terms text chosen by the saved language, inside a screen with a
 * right-side navigation drawer and a drawer menu fragment. onCreate fills the text, installs the
 * drawer menu, makes tab selection close the drawer and registers a local broadcast receiver for
 * pushes. Each broadcast first goes through showPushMediaDialog, and then a ProfileUpdate or
 * AccountInfo payload becomes a blue banner anchored on the terms text. The receiver stays
 * registered from onCreate until onDestroy, while EventBus registration starts in onStart and ends
 * in onDestroy.
 */
package com.zenvinix.mobile.activity;

import android.view.Gravity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.io.Serializable;

import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.dialog.DrawerMenuFragment;
import app.dialog.InAppNotificationDialog;
import app.model.AccountInfo;
import app.model.ProfileUpdate;
import notification.NotificationHelper;

import org.greenrobot.eventbus.EventBus;

public class MoneyTransferCommonTermsActivity extends BaseActivity implements
        DrawerMenuFragment.DrawerListener {

    private static final String TAG = "MoneyTransferCommonTermsActivity";
    private PlaceHolderView placeholderView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;
    private CustomFontTextView termsText;


    /**
     * Runs for each local broadcast that matches the filter set in onCreate. showPushMediaDialog
     * is called before any payload check, so an action 8 broadcast with an AccountInfo payload
     * shows both the dialog and the banner. Intents with no extras, with no push_intent_data, or
     * with any other payload type show no banner.
     */
    private final BroadcastReceiver mNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra(AppConstants.PUSH_TYPE,0);

            showPushMediaDialog(intent);
            if(intent.getExtras() != null) {

                Serializable serializable = intent.getSerializableExtra("push_intent_data");

                if(serializable != null) {

                    if(intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                        ProfileUpdate mProfileUpdate = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                        // The banner is anchored on termsText, so it needs the content view set in
                        // onCreate. make, getView and show all go through the same getInstance
                        // object, so the colour is set on the banner just made, and show comes
                        // last.
                        NotificationHelper.getInstance().make(termsText, MoneyTransferCommonTermsActivity.this, NotificationHelper.TYPE_DEFAULT, mProfileUpdate.getMessage(), NotificationHelper.DURATION_DEFAULT);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                        NotificationHelper.getInstance().show();


                    } else if(intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                        AccountInfo mAccountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                        NotificationHelper.getInstance().make(termsText, MoneyTransferCommonTermsActivity.this, NotificationHelper.TYPE_DEFAULT, mAccountInfo.getMessage(), NotificationHelper.DURATION_DEFAULT);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                        NotificationHelper.getInstance().show();


                    } else {
                        return;
                    }

                }
            }
        }
    };

    /**
     * The action extra defaults to 0 when it is absent, so such intents reach the default branch
     * and return without a dialog.
     */
    private void showPushMediaDialog(Intent intent) {
        int actionType = 0;
        if(intent.hasExtra("action")) {
            actionType = intent.getIntExtra("action", 0);
        }
        // only action 8 opens the in-app media dialog; action 7 is shown as the receiver's banner
        switch (actionType) {
            case 7:
                preferences.getString("in_app_notifications", "");
                return;
            case 8:
                break;
            default:
                return;
        }
        // Showing a dialog after the activity state is saved throws IllegalStateException; it is
        // printed and dropped, so the receiver still goes on to its banner logic.
        try {
            FragmentManager manager = getSupportFragmentManager();
            // The payload of action 8 is an AccountInfo.
            InAppNotificationDialog.newInstance((AccountInfo)intent.getSerializableExtra("push_intent_data")).show(manager,"fragment_in_app_media");

        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money_transfer_common_terms);
        placeholderView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        termsText = findViewById(R.id.tvTermsAndConditions);

        // 15 is the fallback when no language was saved; it matches neither 16 nor 17, so English
        // is shown. When no terms are stored for the chosen language, the placeholder default for
        // that language is shown instead.
        int languageCode =  preferences.getInt("SELECTED_LANGUAGE", 15);

        // 16 selects the Sinhala terms, 17 the Tamil terms, anything else English
        if(languageCode == 16) {
            termsText.setText(preferences.getString("money_transfer_common_terms_si", "empty si"));
        } else if(languageCode == 17) {
            termsText.setText(preferences.getString("money_transfer_common_terms_ta", "empty ta"));
        } else {
            termsText.setText(preferences.getString("money_transfer_common_terms_en", "empty en"));
        }

        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);

        // With addToBackStack false no back-stack entry is pushed.
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");

        setupNavigationDrawer(placeholderView, drawerLayout);

        // Tab selection closes the drawer on edge 5, which is the value of Gravity.RIGHT, the edge
        // onDrawerClicked opens. The flag passed through chooses whether the close is animated.
        setTabSelectionListener(new TabSelectionListener() {
            @Override
            public void setTabSelected(boolean isTabSelected) {
                drawerLayout.closeDrawer(5, isTabSelected);
            }
        });

        // Paired with the unregister in onDestroy, so banners keep arriving while the screen is
        // stopped but not yet destroyed.
        LocalBroadcastManager.getInstance(this).registerReceiver(mNotificationReceiver,
                new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));
    }

    /**
     * Replaces whatever is in layoutId and commits asynchronously. Any exception, such as a commit
     * after state save, is printed, and the container keeps its old content.
     */
    private void replaceFragment(Fragment fragment, int layoutId, boolean addToBackStack, String tag) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(layoutId, fragment);

            if (addToBackStack)
                transaction.addToBackStack(tag);
            transaction.commit();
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
        drawerLayout.openDrawer(Gravity.RIGHT);
    }


    /**
     * Counts stored notes by splitting on a blank-line separator. For example, "a\n \nb" gives 2,
     * and a trailing separator adds nothing because split drops trailing empty strings. The length
     * check keeps an empty string at 0, since splitting "" would return one element.
     */
    @Override
    public void onNotificationsUpdated() {
        String inAppNotes = preferences.getString("in_app_notifications","");
        int inAppNotesCnt=0;
        if(inAppNotes.length()>0) {
            String[] inAppNotesArr = inAppNotes.split("\n \n");
            inAppNotesCnt = inAppNotesArr.length;
        }
        if(null == placeholderView) return;
        // Removing and then adding at the same index replaces the drawer's notification item
        // rather than adding a second one.
        placeholderView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
        placeholderView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem
                (this, 8,this,inAppNotesCnt));
    }

    @Override
    public void onBackPressed() {
        // Back always finishes this screen directly instead of going through the fragment back
        // stack.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Both unregistrations happen here, because the receiver was added in onCreate and
        // EventBus in onStart.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNotificationReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The isRegistered guard keeps a restart after onStop from registering a second time,
        // since onStop does not unregister.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

}
