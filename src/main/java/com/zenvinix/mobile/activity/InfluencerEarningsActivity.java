/*
 * Shows a list of influencer earnings entries in a RecyclerView, with the shared navigation
 * drawer. onCreate builds the drawer and an empty adapter, then queues one earnings job. The job's
 * EventBus result fills or extends the adapter and updates the isLoadingMore and isEndReached
 * flags. The subscription lasts only from onStart to onStop, so a result posted while the screen
 * is stopped is not delivered here.
 */
package com.zenvinix.mobile.activity;

import app.jobs.InfluencerEarningsJob;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;

import app.adapters.FriendAdapter;

import java.util.ArrayList;

import app.events.TaggedListing;

import app.dialog.DrawerMenuFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.config.AppConstants;

import app.callback.DrawerNotificationItem;

public class InfluencerEarningsActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener {

    private static final String TAG = "InfluencerEarningsActivity";

    private ProgressDialog progressDialog;

    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;

    private RecyclerView recyclerView;
    private FriendAdapter friendAdapter;

    /**
     * Paging state: a page of fewer than 10 items, an empty page or a failed load marks the end,
     * and isLoadingMore chooses between appending and replacing.
     */
    private int currentPage;
    private boolean isLoadingMore;
    private boolean isEndReached;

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
        // Entries are separated by newline, space, newline; the length check keeps an empty string
        // at 0 rather than the 1 element that split would return.
        String notificationsStr = preferences.getString("in_app_notifications", "");

        String[] pushNotifications = new String[0];
        if (notificationsStr.length() > 0) {
            pushNotifications = notificationsStr.split("\n \n");
        }
        int notificationsCount = pushNotifications.length;

        if (drawerView != null) {
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notificationsCount));
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_influencer_earning);

        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        progressDialog = new ProgressDialog(this, R.style.ProgreesTheme);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgress(0);

        // ----------------------------------------------------------- Navigation Drawer

        drawerMenuFragment = DrawerMenuFragment.newInstance(false
                , false, false);
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");

        currentPage = 0;

        setupRecyclerView();
        setupNavigationDrawer(drawerView, drawerLayout);
        // Selecting a tab closes the drawer, animated only when selected is true.
        setTabSelectionListener(new TabSelectionListener() {
            @Override
            public void setTabSelected(boolean selected) {
                drawerLayout.closeDrawer(Gravity.RIGHT, selected);
            }
        });
        queueEarningsJob();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInfluencerEarningsWebJobCompletedEvent(TaggedListing event) {
        hideLoading();
        if (event.getName() != null && event.getName().equalsIgnoreCase(
                AppConstants.SUCCESS)) {
            if (event.getItems() != null && event.getItems().size() > 0) {
                // Fewer than 10 items means this is the last page, so 7 items set isEndReached and
                // are still shown.
                if (event.getItems().size() < 10) {
                    isEndReached = true;
                }
                // Appends when more items were requested, otherwise replaces the whole list.
                if (isLoadingMore) {
                    friendAdapter.addFriends(event.getItems());
                } else {
                    friendAdapter.setFriends(event.getItems());
                }
                friendAdapter.notifyDataSetChanged();
            } else {
                isEndReached = true; // No more items available
            }
        } else if (event.getName() != null && event.getName().equalsIgnoreCase(
                AppConstants.TEMPORARILY_UNAVAILABLE)) {
            // When the service is unavailable, the maintenance screen opens with an empty
            // argument.
            hideLoading();
            openMaintenance("");
        } else {
            isEndReached = true;
        }
        // Cleared after every outcome, so the next result replaces the list unless another
        // load-more starts.
        isLoadingMore = false;
    }

    /***************************************************************************************************************
     ******************* Job Manager
     ***************************************************************************************************************/

    private void queueEarningsJob() {
        if (requiresNetwork()) {
            // The job always asks for page 0 here, whatever currentPage holds.
            jobManager.addJobInBackground(new InfluencerEarningsJob(0));
            showLoading();
        } else {
            // Without a network the indicator is hidden and a snackbar anchored on the drawer view
            // explains why.
            hideLoading();
            showSnackbar(drawerView, getString(R.string.no_internet_connetion));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable ex) {

        }
    }

    @Override
    protected void onStop() {
        // Unregistering here pairs with registering in onStart, so each start registers exactly
        // once.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    private void setupRecyclerView() {
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        friendAdapter = new FriendAdapter(this, new ArrayList<>());
        recyclerView.setAdapter(friendAdapter);
    }


    /**
     * Replaces the container's content; a commit failure is printed and otherwise ignored.
     */
    private void replaceFragment(Fragment fragment, int fragment_view, boolean addToBackStack, String tag) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(fragment_view, fragment);
            if (addToBackStack)
                transaction.addToBackStack(tag);
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
