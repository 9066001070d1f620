/*
 * Presents classified-ad categories as tappable tiles, each launching a posting screen with
 * request code 66; returned results are only passed to the base class. The activity hosts the
 * shared drawer menu fragment and links tab selection to the right-hand drawer through a listener.
 * It also refreshes the drawer's notification count from preferences. While the activity exists, a
 * local broadcast receiver turns incoming push data into an in-app banner.
 */
package com.zenvinix.mobile.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;

import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.dialog.DrawerMenuFragment;
import app.model.AccountInfo;
import app.model.ProfileUpdate;
import notification.NotificationHelper;

public class ClassifiedsPostOptionsActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener {
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;

    private DrawerMenuFragment drawerMenuFragment;
    private int selectionIndex = 0;
    private boolean isActive = true;
    private boolean isPending = false;

    /**
     * The transaction goes on the back stack, under the tag, only when addToBackStack is true.
     * Exceptions are printed and swallowed, so the screen still shows its tiles if the fragment
     * cannot be placed.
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
        // The length guard keeps an empty preference at a count of 0, because splitting "" returns
        // one element. Two messages joined by "\n \n" count as 2.
        if (pushMessageExtras.length() > 0) {
            pushCount = pushMessageExtras.split("\n \n").length;
        }
        // The null check skips the drawer refresh if this runs before onCreate has assigned
        // drawerView.
        if (drawerView != null) {
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, pushCount));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classifieds_post_options);

        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);


        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");

        View electronicTypeView = findViewById(R.id.elect_view);
        electronicTypeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ClassifiedsPostOptionsActivity.this, ClassifiedsPostNewClassifiedMobilePhoneActivity.class);
                // Both tiles use the same request code 66, so the code alone cannot tell which
                // tile started the returned screen.
                startActivityForResult(intent, 66);
            }
        });

        View waterTypeView = findViewById(R.id.water_view);
        waterTypeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ClassifiedsPostOptionsActivity.this, MarketplaceSellerShopAndProductsActivity.class);
                startActivityForResult(intent, 66);
            }
        });


        setupNavigationDrawer(drawerView, drawerLayout);
        // Each tab selection flag is passed straight to the drawer layout together with the
        // right-hand gravity.
        setTabSelectionListener(new TabSelectionListener() {
            @Override
            public void setTabSelected(boolean isSelected) {
                ClassifiedsPostOptionsActivity.this.drawerLayout.closeDrawer(Gravity.RIGHT, isSelected);
            }
        });
        IntentFilter broadcastIntentFilter = new IntentFilter(AppConstants.NOTIFICATED_RECIEVED);
        // Registered here and unregistered in onDestroy. The pair must stay matched, because
        // LocalBroadcastManager keeps a reference to the receiver and, through it, to this
        // activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, broadcastIntentFilter);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // A Throwable from this call is discarded so the activity still starts; the call in
            // onStop is not guarded.
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        } catch (Throwable th) {
            // Do nothing
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }


    /**
     * As a field initializer, the receiver is created with the activity, so it already exists when
     * onCreate registers it.
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            // Only data serialized under "push_intent_data" is acted on. A ProfileUpdate shows its
            // address and an AccountInfo shows its account name; missing extras or any other type
            // are ignored.
            if (intent.getExtras() != null) {
                // Check if we have any extras in the push message
                if (intent.getSerializableExtra("push_intent_data") != null) {
                    if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                        ProfileUpdate profileUpdate = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");

                        // The banner is anchored to the electronics tile, then its view is tinted
                        // blue before show is called, so it appears already coloured.
                        NotificationHelper.getInstance().make(findViewById(R.id.elect_view), ClassifiedsPostOptionsActivity.this, NotificationHelper.TYPE_DEFAULT, profileUpdate.getAddress(), NotificationHelper.DURATION_DEFAULT);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                        NotificationHelper.getInstance().show();
                    } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                        AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");

                        NotificationHelper.getInstance().make(findViewById(R.id.elect_view), ClassifiedsPostOptionsActivity.this, NotificationHelper.TYPE_DEFAULT, accountInfo.getAccountName(), NotificationHelper.DURATION_DEFAULT);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                        NotificationHelper.getInstance().show();
                    }
                }
            }
        }
    };
}
