/*
 * Lets the user pick English, Sinhala or Tamil and apply it to the app. onCreate reads the stored
 * language number, then checks and colours the matching radio button. It also wires taps that
 * recolour the buttons and set the code to send. The update button shows a loading indicator and
 * queues a background job. When the job's completion event arrives over EventBus, the handler
 * stores the checked button as a number, applies that locale and restarts the app from the splash
 * screen. The activity also hosts the drawer menu fragment and refreshes the drawer's notification
 * count.
 */
package com.zenvinix.mobile.activity;

import app.jobs.LanguageUpdateJob;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;

import app.callback.DrawerNotificationItem;

import app.events.JsonObjectLabel;

import app.dialog.DrawerMenuFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.config.AppConstants;

/**
 * Acts as its own DrawerListener, so the drawer fragment's back, open and notification callbacks
 * land in the methods below.
 */
public class UpdateLanguageActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener {

    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;

    /**
     * Gates RESULT_OK in both back paths; onCreate resets it to false.
     */
    private boolean languageUpdated;
    private RadioButton englishRb, sinhalaRb, tamilRb;
    /**
     * Holds the stored number. The completion handler writes 17 for Tamil, which falls into the
     * final else branches here.
     */
    private int selectedLanguage;
    /**
     * Set from the stored preference in onCreate, so pressing update without tapping a
     * button sends the saved language.
     */
    private String language = "EN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_language);

        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        languageUpdated = false;
        englishRb = findViewById(R.id.englishRb);
        sinhalaRb = findViewById(R.id.sinhalaRb);
        tamilRb = findViewById(R.id.tamilRb);

        // 15 = English, 16 = Sinhala, anything else = Tamil
        selectedLanguage = preferences.getInt("SELECTED_LANGUAGE", 15);
        // Maps the stored number to the code passed to the update job; for example, a stored 17
        // gives "TA" and a missing preference gives "EN".
        language = selectedLanguage == 15 ? "EN" : selectedLanguage == 16 ? "SI" : "TA";
        // Checked state and colour are set together: Blue100 marks the current choice and Blue50
        // the other two.
        if (selectedLanguage == 15) {
            englishRb.setChecked(true);
            sinhalaRb.setChecked(false);
            tamilRb.setChecked(false);
            englishRb.setTextColor(getResources().getColor(R.color.colorTextBlue100));
            sinhalaRb.setTextColor(getResources().getColor(R.color.colorTextBlue50));
            tamilRb.setTextColor(getResources().getColor(R.color.colorTextBlue50));
        } else if (selectedLanguage == 16) {
            englishRb.setChecked(false);
            sinhalaRb.setChecked(true);
            tamilRb.setChecked(false);
            englishRb.setTextColor(getResources().getColor(R.color.colorTextBlue50));
            sinhalaRb.setTextColor(getResources().getColor(R.color.colorTextBlue100));
            tamilRb.setTextColor(getResources().getColor(R.color.colorTextBlue50));
        } else {
            englishRb.setChecked(false);
            sinhalaRb.setChecked(false);
            tamilRb.setChecked(true);
            englishRb.setTextColor(getResources().getColor(R.color.colorTextBlue50));
            sinhalaRb.setTextColor(getResources().getColor(R.color.colorTextBlue50));
            tamilRb.setTextColor(getResources().getColor(R.color.colorTextBlue100));
        }

        // The tap handlers only recolour and set language. The checked state that the completion
        // handler later reads comes from the radio buttons themselves.
        findViewById(R.id.englishRb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                englishRb.setTextColor(getResources().getColor(R.color.colorTextBlue100));
                sinhalaRb.setTextColor(getResources().getColor(R.color.colorTextBlue50));
                tamilRb.setTextColor(getResources().getColor(R.color.colorTextBlue50));
                language = "EN";
            }
        });

        findViewById(R.id.sinhalaRb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                englishRb.setTextColor(getResources().getColor(R.color.colorTextBlue50));
                sinhalaRb.setTextColor(getResources().getColor(R.color.colorTextBlue100));
                tamilRb.setTextColor(getResources().getColor(R.color.colorTextBlue50));
                language = "SI";
            }
        });

        findViewById(R.id.tamilRb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                englishRb.setTextColor(getResources().getColor(R.color.colorTextBlue50));
                sinhalaRb.setTextColor(getResources().getColor(R.color.colorTextBlue50));
                tamilRb.setTextColor(getResources().getColor(R.color.colorTextBlue100));
                language = "TA";
            }
        });

        findViewById(R.id.updateBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code sent is the last button tapped here, else the stored language.
                sendLanguageUpdate(language);
            }
        });

        drawerMenuFragment = DrawerMenuFragment.newInstance(false, false, false);
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupNavigationDrawer(drawerView, drawerLayout);
    }

    /**
     * Registering in onStart and unregistering in onStop means completion events reach this
     * activity only while it is started. EventBus throws if the object is already registered, and
     * the catch absorbs that.
     */
    @Override
    public void onStart() {
        super.onStart();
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

    /**
     * showLoading here is paired with hideLoading in the completion handler. addJobInBackground
     * returns at once, and the outcome comes back only as an event.
     */
    private void sendLanguageUpdate(String language) {
        showLoading();
        jobManager.addJobInBackground(new LanguageUpdateJob(language));
    }

    /**
     * With addToBackStack false, the fragment replaces the container without a back stack entry. A
     * failing commit is only printed, so the drawer menu may be absent without the activity
     * crashing.
     */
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
     * Stores the checked radio button rather than the language field: English as 15, Sinhala as
     * 16, anything else as 17. commit() writes synchronously, so the value is persisted before the
     * process exits in applyLanguageAndRestart.
     */
    @Subscribe
    public void onUpdateLanguageWebJobCompletedEvent(JsonObjectLabel event) {
        if (englishRb.isChecked()) {
            preferencesEditor.putInt("SELECTED_LANGUAGE", 15);
        } else if (sinhalaRb.isChecked()) {
            preferencesEditor.putInt("SELECTED_LANGUAGE", 16);
        } else {
            preferencesEditor.putInt("SELECTED_LANGUAGE", 17);
        }
        preferencesEditor.commit();
        hideLoading();
        applyLanguageAndRestart(true);
    }

    /**
     * Reads back the number just stored and hands it to the application's locale wrapper. With
     * doRestart, it starts SplashActivity in a new task, finishes this activity and exits the
     * process. The return statement is therefore reached only when doRestart is false.
     */
    private boolean applyLanguageAndRestart(boolean doRestart) {
        int languageToLoad = preferences.getInt("SELECTED_LANGUAGE", 15);
        PayMasterApplication.localeWrapper.changeLanguage(this, languageToLoad);
        if (doRestart) {
            Intent i = new Intent(this, SplashActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            finish();
            Runtime.getRuntime().exit(0);
        }
        return true;
    }

    //region DrawerListener
    @Override
    public void onBackClicked() {
        hideKeyboardFromFocus(this);
        // The caller receives RESULT_OK only when languageUpdated is true; otherwise the activity
        // just finishes.
        if (languageUpdated) {
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    public void onDrawerClicked() {
        hideKeyboardFromFocus(this);
        // Gravity.RIGHT opens the drawer from the right edge of the layout.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onNotificationsUpdated() {
        String inAppNotifications = preferences.getString("in_app_notifications", "");
        int notifCount = 0;
        // Entries are separated by "\n \n"; for example, "a\n \nb" counts 2. The length check
        // keeps an empty string at 0, since splitting "" would yield one element.
        if (inAppNotifications.length() > 0) {
            String[] notifs = inAppNotifications.split("\n \n");
            notifCount = notifs.length;
        }
        if (drawerView != null) {
            // Removing and re-adding at the same index swaps in a new item carrying the fresh
            // count. The null check skips this if the drawer view was not found.
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION,
                    new DrawerNotificationItem(this, 8, this, notifCount));
        }
    }
    //endregion DrawerListener

    @Override
    public void onBackPressed() {
        hideKeyboardFromFocus(this);
        if (languageUpdated) {
            setResult(RESULT_OK);
        }
        finish();
    }
}
