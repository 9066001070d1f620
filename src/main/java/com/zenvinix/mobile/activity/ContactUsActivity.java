/*
 * Shows the support phone number and email address read from preferences. It turns three rows into
 * actions: a chat link built from the number, a phone URI, and an email chooser. The activity
 * hosts the shared drawer menu, refreshes the drawer's notification count, and, while alive,
 * listens for local push broadcasts to show an in-app banner. The number and email are read once
 * in onCreate, and the click listeners reuse those fields.
 */
package com.zenvinix.mobile.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.dialog.DrawerMenuFragment;
import app.model.AccountInfo;
import app.model.ProfileUpdate;
import notification.NotificationHelper;

public class ContactUsActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener {
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;

    private DrawerMenuFragment drawerMenuFragment;

    private LinearLayout whatsappLayout, smsLayout, emailLayout;

    private CustomFontTextView phoneNumberText, callNumberText, emailText;

    /**
     * Assigned only in onCreate, so a preference change made while this screen is open is not seen
     * until the activity is created again.
     */
    private String contactNumber, contactEmail;

    /**
     * The transaction goes on the back stack, under the tag, only when addToBackStack is true. Any
     * failure is printed and swallowed, so the contact rows still appear without the drawer
     * fragment.
     */
    private void replaceFragment(Fragment fragment, int container, boolean addToBackStack, String tag) {
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(container, fragment);
            if (addToBackStack) {
                fragmentTransaction.addToBackStack(tag);
            }
            fragmentTransaction.commit();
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

    @Override
    public void onNotificationsUpdated() {
        // Check for any push notifications we may have stored in the preferences
        String pushMessageExtras = preferences.getString("in_app_notifications", "");
        int pushCount = 0;
        // Without this guard an empty preference would count as 1, since splitting "" returns a
        // single element. "a\n \nb" counts as 2.
        if (pushMessageExtras.length() > 0) {
            pushCount = pushMessageExtras.split("\n \n").length;
        }
        if (drawerView != null) {
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, pushCount));
        }
    }


    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);

        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        whatsappLayout = findViewById(R.id.ll_contact_whatsapp);
        smsLayout = findViewById(R.id.ll_contact_sms);
        emailLayout = findViewById(R.id.ll_contact_email);

        phoneNumberText = findViewById(R.id.tvPhoneNumber);
        callNumberText = findViewById(R.id.tvCallNumber);
        emailText = findViewById(R.id.tvEmail);


        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");

        setupNavigationDrawer(drawerView, drawerLayout);


        // The number defaults to an empty string, so with nothing stored the text views stay blank
        // and the URIs below hold only their prefix.
        contactNumber = preferences.getString("ADD_CARD_CONTACT_NUMBER", "");
        contactEmail = preferences.getString("contact_us_email", "info@support.example");

        phoneNumberText.setText(contactNumber);
        callNumberText.setText(contactNumber);
        emailText.setText(contactEmail);

        whatsappLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored number is appended as it is, with no removal of spaces or symbols.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://wa.me/" + contactNumber));
                startActivity(intent);
            }
        });

        smsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW on a tel: URI shows the number in a dialer rather than placing the
                // call directly.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("tel:" + contactNumber));
                startActivity(intent);
            }
        });

        emailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(android.content.Intent.ACTION_SEND);
                // EXTRA_EMAIL expects a String array, hence the one-element wrapper. The subject
                // is the user's stored mobile number followed by a colon, or just ":" when none is
                // stored.
                intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{contactEmail});
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, preferences.getString(AppConstants.USER_MOBILE_NUMBER, "") + ":");
                // The "message/rfc822" type limits the chooser to apps that handle email messages.
                intent.setType("message/rfc822");
                startActivity(Intent.createChooser(intent, "Contact Via Email"));
            }
        });

        IntentFilter broadcastIntentFilter = new IntentFilter(AppConstants.NOTIFICATED_RECIEVED);
        // Paired with the unregister call in onDestroy. LocalBroadcastManager would otherwise keep
        // this receiver, and through it the activity, after the screen is gone.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, broadcastIntentFilter);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        super.onDestroy();
    }

    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            if (intent.getExtras() != null) {
                // Check if we have any extras in the push message
                if (intent.getSerializableExtra("push_intent_data") != null) {
                    if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                        ProfileUpdate profileUpdate = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                        // The banner is anchored to the SMS row, and its view is tinted blue
                        // before show is called.
                        NotificationHelper.getInstance().make(smsLayout, ContactUsActivity.this, NotificationHelper.TYPE_DEFAULT, profileUpdate.getAddress(), NotificationHelper.DURATION_DEFAULT);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                        NotificationHelper.getInstance().show();
                    } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                        AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                        NotificationHelper.getInstance().make(smsLayout, ContactUsActivity.this, NotificationHelper.TYPE_DEFAULT, accountInfo.getAccountName(), NotificationHelper.DURATION_DEFAULT);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                        NotificationHelper.getInstance().show();
                    }
                }
            }
        }
    };
}
