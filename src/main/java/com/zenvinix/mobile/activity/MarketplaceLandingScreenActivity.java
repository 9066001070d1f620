/*
 * Shows the marketplace landing screen: two tiles open the marketplace and seller shop screens, a
 * drawer menu fragment fills container_view, and a right-side drawer holds navigation items
 * including a notification counter. The counter is rebuilt from a string kept in preferences each
 * time onNotificationsUpdated is called. A local broadcast receiver, registered in onCreate and
 * unregistered in onDestroy, turns ProfileUpdate or AccountInfo payloads into a blue banner.
 * EventBus registration spans the visible lifecycle, from onStart to onStop.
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
import notification.NotificationHelper;
import app.model.AccountInfo;
import app.model.ProfileUpdate;

import org.greenrobot.eventbus.EventBus;

public class MarketplaceLandingScreenActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener {

    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;
    private int pageIndex = 0;
    private boolean drawerEnabled = true;
    private boolean menuVisible = false;
    private PlaceHolderView drawerView;


    /**
     * Replaces whatever fragment is in containerId with the given one and commits. Any exception
     * while building or committing is printed and swallowed, so the caller gets no signal when the
     * fragment was not shown.
     */
    private void showFragment(Fragment fragment, int containerId, boolean addToBackStack, String tag) {

        try {
            FragmentTransaction transactionHelper = getSupportFragmentManager().beginTransaction();
            transactionHelper.replace(containerId, fragment);


            // Only when addToBackStack is true is the transaction put on the back stack, under the
            // tag; with addToBackStack false no entry is added.
            if (addToBackStack) {
                transactionHelper.addToBackStack(tag);
            }
            transactionHelper.commit();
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

        // Stored notifications form one string whose entries are separated by "\n \n", and the
        // count is the number of pieces; for example "A\n \nB" gives 2. The length check matters
        // because splitting an empty string yields one empty element, which would count as 1.
        String pushNotifications = preferences.getString("in_app_notifications", "");
        int unreadMessages = 0;

        if (pushNotifications.length() > 0) {
            String[] msgArray = pushNotifications.split("\n \n");
            unreadMessages = msgArray.length;
        }

        if (drawerView != null) {
            // The item at the fixed drawer position is removed and a new DrawerNotificationItem is
            // added in its place, because the fresh count is only given through the item's
            // constructor.
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, unreadMessages));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both tiles start their screens with request code 66, and nothing here acts on their
        // results beyond the superclass call.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // System back finishes the activity without calling super, so back-stack entries added by
        // showFragment are never popped first.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_marketplace_landing_screen);

        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        // The drawer menu goes into container_view at creation without a back-stack entry.
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        showFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");


        View elect_view = findViewById(R.id.elect_view);
        elect_view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent(MarketplaceLandingScreenActivity.this, MarketPlaceActivity.class);
                startActivityForResult(myIntent, 66);
            }
        });


        View  water_view = findViewById(R.id.water_view);
        water_view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent(MarketplaceLandingScreenActivity.this, MarketplaceSellerShopAndProductsActivity.class);
                startActivityForResult(myIntent, 66);
            }
        });


        setupNavigationDrawer(drawerView, drawerLayout);

        setTabSelectionListener(new TabSelectionListener() {
            @Override
            public void setTabSelected(boolean selected) {
                // The second argument is DrawerLayout's animate flag, so the selected value
                // decides whether the right drawer slides shut or closes at once.
                drawerLayout.closeDrawer(Gravity.RIGHT, selected);
            }

        });


        // Paired with the unregister call in onDestroy, so the receiver stays active while the
        // activity is stopped in the background.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));
    }

    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            int pushType = intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            if (intent.getExtras() == null || intent.getSerializableExtra("push_intent_data") == null) {
                return;
            }

            // The payload type picks the banner text: the address of a ProfileUpdate or the
            // account name of an AccountInfo, anchored to the elect_view tile. Any other type
            // returns without showing anything.
            if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                ProfileUpdate addressUpdate = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                NotificationHelper.getInstance();
                NotificationHelper.make(findViewById(R.id.elect_view), MarketplaceLandingScreenActivity.this, NotificationHelper.TYPE_DEFAULT, addressUpdate.getAddress(), NotificationHelper.DURATION_DEFAULT);
            } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                NotificationHelper.getInstance();
                NotificationHelper.make(findViewById(R.id.elect_view), MarketplaceLandingScreenActivity.this, NotificationHelper.TYPE_DEFAULT, accountInfo.getAccountName(), NotificationHelper.DURATION_DEFAULT);
            } else {
                return;
            }

            // The blue background is applied after NotificationHelper.make and before show, so it depends
            // on that call having set up the helper's view.
            NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
            NotificationHelper.getInstance().show();
        }
    };

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Any Throwable from registration is swallowed so onStart always completes, and onStop
            // still calls unregister.
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }


}
