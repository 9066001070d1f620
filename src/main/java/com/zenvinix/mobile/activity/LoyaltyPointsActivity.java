/*
 * Shows the stored point balance and a paged history list loaded through background jobs, together
 * with a navigation drawer and push notification banners. onCreate builds the views, registers a
 * local broadcast receiver and queues page 0. Scrolling to the bottom queues the next page.
 * Results arrive as NamedTermList events on the main thread; the subscription starts in onStart
 * and ends in onDestroy. The fields page, loadingMore and lastPageReached are shared by the scroll
 * listener, requestEarnings and the event handler, which appends or replaces items depending on
 * loadingMore.
 */
package com.zenvinix.mobile.activity;

import app.jobs.GetHistoryForTypeJob;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.adapters.LoyaltyHistoryAdapter;

import java.util.ArrayList;
import java.util.Locale;

import app.events.NamedTermList;

import app.dialog.DrawerMenuFragment;
import app.dialog.InAppNotificationDialog;

import org.greenrobot.eventbus.ThreadMode;

import app.model.AccountInfo;
import app.model.ProfileUpdate;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.config.AppConstants;
import app.config.CryptoUtils;

import notification.NotificationHelper;

import app.callback.DrawerNotificationItem;

public class LoyaltyPointsActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener {

    private static final String TAG = "LoyaltyPointsActivity";
    private DrawerLayout drawerLayout;
    private CustomFontTextView amountText;
    private RecyclerView historyRecyclerView;
    private LinearLayout emptyLayout;

    private PlaceHolderView drawerView;
    private DrawerMenuFragment menuFragment;
    private ShimmerFrameLayout shimmerLayout;

    /**
     * Currently loaded history page.
     */
    private int page = 0;
    /**
     * loadingMore is true while a later page is pending and blocks further scroll requests.
     * lastPageReached stops all page requests, and nothing in this class sets it back to false.
     */
    private boolean loadingMore = false, lastPageReached = false;

    private LoyaltyHistoryAdapter adapter;

    /**
     * Shows received push notifications inside the drawer view.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            // The media dialog check runs before the payload check, so action 8 opens the dialog
            // even when no banner follows.
            showPushMediaDialog(intent);
            // Only ProfileUpdate and AccountInfo payloads build a banner on drawerView with their
            // message. Any other payload type returns before the banner is coloured blue and
            // shown.
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                    ProfileUpdate mProfileUpdate = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    NotificationHelper.make(drawerView, LoyaltyPointsActivity.this, NotificationHelper.TYPE_DEFAULT,
                            mProfileUpdate.getMessage(), NotificationHelper.TYPE_DEFAULT);
                } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                    AccountInfo mAccountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    NotificationHelper.make(drawerView, LoyaltyPointsActivity.this, NotificationHelper.TYPE_DEFAULT,
                            mAccountInfo.getMessage(), NotificationHelper.TYPE_DEFAULT);
                } else {
                    return;
                }
                NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                NotificationHelper.getInstance().show();
            }
        }
    };

    /**
     * Shows the in-app media dialog for push action 8.
     *
     * @param intent {@link Intent}
     */
    private void showPushMediaDialog(Intent intent) {
        // A missing action extra leaves 0, so only an explicit action 8 gets past the checks
        // below.
        int action = 0;
        if (intent.hasExtra("action")) {
            action = intent.getIntExtra("action", 0);
        }
        if (action == 7) {
            // Action 7 carries a ProfileUpdate, which the receiver shows as its banner, not the
            // dialog.
            return;
        } else if (action != 8) {
            return;
        }
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            InAppNotificationDialog.newInstance((AccountInfo) intent.getSerializableExtra("push_intent_data"))
                    .show(fragmentManager, "fragment_in_app_media");
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loyalty_points);

        shimmerLayout = findViewById(R.id.shimmerFavourites);
        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        amountText = findViewById(R.id.etAmount);

        historyRecyclerView = findViewById(R.id.rvHistory);
        emptyLayout = findViewById(R.id.llEmpty);

        // The list stays hidden until a successful response with at least one item makes it
        // visible.
        historyRecyclerView.setVisibility(View.GONE);
        int lId = preferences.getInt("SELECTED_LANGUAGE", 15);
        historyRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // The adapter starts empty and is filled by the event handler.
        adapter = new LoyaltyHistoryAdapter(LoyaltyPointsActivity.this, new ArrayList<>(), lId);
        page = 0;
        adapter.setListener(new LoyaltyHistoryAdapter.HistoryListener() {
        });
        historyRecyclerView.setAdapter(adapter);

        historyRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(1) is false once the list is at its bottom. The loadingMore
                // guard lets only one request go out: after page 0, the first bottom scroll sets
                // page to 1 and queues it, and later scroll events are ignored until the event
                // handler clears loadingMore.
                if (!historyRecyclerView.canScrollVertically(1)) {
                    if (!lastPageReached && !loadingMore) {
                        loadingMore = true;
                        page = page + 1;
                        requestEarnings(true, page);
                    }
                }
            }
        });
        // The balance is stored as a string that defaults to "0", and it is parsed before
        // formatting.
        String balanceStr = CryptoUtils.formatAmount(Double.parseDouble(preferences.getString("wallet_balance", "0")));

        amountText.setText(String.format(Locale.ENGLISH, getString(R.string.you_have_number_of_points),
                balanceStr));

        // The same sentence is built again with the balance inside <b> tags, so Html.fromHtml
        // renders only the number in bold.
        String html = String.format(Locale.ENGLISH, getString(R.string.you_have_number_of_points),
                "<b>" + balanceStr + "</b>");
        amountText.setText(Html.fromHtml(html));

        // The drawer menu goes into container_view without a back stack entry, so the back key
        // does not remove it.
        menuFragment = DrawerMenuFragment.newInstance(true, false, false);
        replaceFragment(menuFragment, R.id.container_view, false, "drawer_menu_fragment");

        setupNavigationDrawer(drawerView, drawerLayout);
        setTabSelectionListener(new TabSelectionListener() {
            @Override
            public void setTabSelected(boolean drawerOpen) {
                // The drawer on the right closes on tab selection, and drawerOpen is passed as the
                // animate flag.
                drawerLayout.closeDrawer(Gravity.RIGHT, drawerOpen);
            }
        });
        //Register notification broadcast receiver
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver,
                new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));
        // The first request uses loadMore false, so the shimmer shows while page 0 loads.
        requestEarnings(false, page);
    }

    /**
     * Queues a history request for the given page. The shimmer appears only for the initial load,
     * and later pages load with no placeholder. When offline, a snackbar is shown, and a later
     * page's loadingMore is cleared with its page stepped back.
     */
    private void requestEarnings(boolean loadMore, int page) {
        if (requiresNetwork()) {
            // The shimmer starts only for the first load; later pages append below the items
            // already shown.
            jobManager.addJobInBackground(new GetHistoryForTypeJob(page, 51, "", ""));
            if (!loadMore) {
                shimmerLayout.setVisibility(View.VISIBLE);
                shimmerLayout.startShimmer();
            }
        } else {
            showSnackbar(historyRecyclerView, getString(R.string.no_internet_connetion));
            if (loadMore) {
                loadingMore = false;
                // The parameter shadows the field, so this.page is the one stepped back. Example:
                // page 2 becomes 3 on scroll; offline, it goes back to 2, so the next bottom
                // scroll asks for 3 again.
                this.page = this.page - 1;
            }
        }
    }

    /**
     * Replace fragment
     *
     * @param fragment  {@link Fragment} fragment
     * @param layoutId  {@link Integer} layout res id
     * @param addToBack {@link Boolean} add to back
     * @param tag       {@link String} tag
     */
    private void replaceFragment(Fragment fragment, int layoutId, boolean addToBack, String tag) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(layoutId, fragment);
            if (addToBack) {
                transaction.addToBackStack(tag);
            }

            // Any exception from the transaction, such as a commit after the state is saved, is
            // caught and logged, and the fragment is not placed.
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

    @Override
    public void onNotificationsUpdated() {
        // The stored notifications are one string whose entries are separated by "\n \n".
        String notifications = preferences.getString("in_app_notifications", "");
        int nCount = 0;
        if (notifications.length() > 0) {
            // The count is the number of split pieces: "a\n \nb" gives 2. An empty string is
            // skipped and keeps 0.
            nCount = notifications.split("\n \n").length;
        }
        if (drawerView != null) {
            // The drawer item at the fixed notification position is removed and rebuilt so it
            // shows the new count.
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, nCount));
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        // The EventBus registration from onStart lasts until here, because onStop does not
        // unregister, so results still arrive while the activity is stopped.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMyEarningsWebJobCompletedEvent(NamedTermList event) {
        // The shimmer is hidden whatever the result.
        shimmerLayout.setVisibility(View.GONE);
        shimmerLayout.stopShimmer();
        if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {

            if (event.getTerms() != null && event.getTerms().size() > 0) {
                // A page with fewer than 10 items is taken as the last. Example: 7 items stop all
                // further scroll requests.
                if (event.getTerms().size() < 10)
                    lastPageReached = true;
                // A later page is appended, while the first load replaces the list contents.
                if (loadingMore) {
                    adapter.addItems(event.getTerms());
                } else {
                    adapter.replaceItems(event.getTerms());
                }
                emptyLayout.setVisibility(View.GONE);
                historyRecyclerView.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
            } else {
                // an empty further page keeps the items already shown
                if (!loadingMore) {
                    adapter.replaceItems(new ArrayList<>());
                    adapter.notifyDataSetChanged();
                }
                lastPageReached = true;
            }
        } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            // loadingMore is still cleared below after the maintenance screen opens.
            openMaintenance("");
        } else {
            // Any other result, including a null name, clears the list, shows the empty layout and
            // ends paging.
            adapter.replaceItems(new ArrayList<>());
            adapter.notifyDataSetChanged();
            lastPageReached = true;
            emptyLayout.setVisibility(View.VISIBLE);
            historyRecyclerView.setVisibility(View.GONE);
        }
        // Cleared for every outcome, so the scroll listener can ask again unless lastPageReached
        // is set.
        loadingMore = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs again after each restart while the registration is still active, and
        // EventBus throws if the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
