/*
 * Shows a paged transaction history list on a screen that also hosts a right-side navigation
 * drawer. onCreate builds the views and an empty adapter, then setupList asks for page 0 through
 * requestEarnings, which queues a TransactionHistoryJob in the background. The result comes back
 * as an OfferList event on the main thread, and only while the activity is registered on the
 * EventBus, between onStart and onStop. The fields reachedEnd, isLoadingMore and page are shared
 * by the scroll listener, requestEarnings and the event handler, and together they decide whether
 * another page may be requested. A local broadcast receiver, registered in onCreate and removed in
 * onDestroy, shows incoming push messages over the list.
 */
package com.zenvinix.mobile.activity;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;

import app.adapters.EarningsAdapter;
import app.config.AppConstants;
import app.callback.DrawerNotificationItem;
import app.events.OfferList;
import app.dialog.DrawerMenuFragment;
import notification.NotificationHelper;
import app.jobs.TransactionHistoryJob;
import app.model.AccountInfo;
import app.model.ProfileUpdate;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HistoryActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener,
        BaseActivity.TabSelectionListener {
    public static final String TAG = HistoryActivity.class.getSimpleName();

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private TextView emptyMessageView;
    private LinearLayout emptyLayout;
    private RecyclerView earningsRecyclerView;
    /**
     * Set when a page comes back with fewer than 10 items, with no items, or with a
     * non-maintenance failure. While it is true, reaching the bottom of the list requests nothing
     * more.
     */
    private boolean reachedEnd;
    /**
     * True from the moment a next page is requested until its result is handled, or until the
     * request is dropped for lack of network. It blocks duplicate page requests, and it makes the
     * result handler append rows instead of replacing them.
     */
    private boolean isLoadingMore;
    /**
     * Index of the last page requested, starting at 0. It is incremented before a load-more
     * request and decremented again if that request cannot be sent.
     */
    private int page;
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;
    private EarningsAdapter adapter;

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
        // Counts the stored in-app notifications by splitting the saved text on a blank-line
        // separator. The length check comes first because splitting an empty string would give one
        // item instead of 0.
        String data = preferences.getString("in_app_notifications", "");
        int dataLenght = 0;
        if (data.length() > 0) {
            String[] items = data.split("\n \n");
            dataLenght = items.length;
        }
        if (drawerView != null) {
            // The drawer row at the notification position is removed and rebuilt so that it shows
            // the new count.
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION,
                    new DrawerNotificationItem(HistoryActivity.this,
                            8, HistoryActivity.this, dataLenght));
        }
    }

    @Override
    public void setTabSelected(boolean isSelected) {

    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        // Falls back to 15 when no language is stored; the value only goes to the adapter.
        int appLanguage = preferences.getInt("SELECTED_LANGUAGE", 15);
        emptyMessageView = findViewById(R.id.emptyMsgTv);
        emptyLayout = findViewById(R.id.emptyLl);
        earningsRecyclerView = findViewById(R.id.earningsRv);

        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        drawerMenuFragment = DrawerMenuFragment.newInstance(false, false,
                false);
        // The drawer menu fragment is not put on the back stack, so it is never popped by back
        // navigation.
        replaceFragment(this.drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupNavigationDrawer(this.drawerView, this.drawerLayout);


        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        earningsRecyclerView.setLayoutManager(layoutManager);

        // The adapter starts empty; the first successful result fills it through setItems.
        adapter = new EarningsAdapter(this, new ArrayList<>(), appLanguage);
        page = 0;
        earningsRecyclerView.setAdapter(adapter);

        // setupList sends the first request, so the adapter has to be attached before this call.
        setupList();
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));
    }

    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context c, Intent i) {

            int pushType = i.getIntExtra(AppConstants.PUSH_TYPE, 0);
            // Intents without extras or without a push_intent_data payload are ignored.
            if (i.getExtras() == null || i.getSerializableExtra("push_intent_data") == null)
                return;
            // Both payload types are shown the same way: a default-type notification anchored to
            // the list, carrying the payload message, on a blue background. Any other payload type
            // shows nothing.
            if (i.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                ProfileUpdate pushData = (ProfileUpdate) (i.getSerializableExtra("push_intent_data"));
                NotificationHelper.getInstance();
                NotificationHelper.make(HistoryActivity.this.earningsRecyclerView,
                        HistoryActivity.this,
                        NotificationHelper.TYPE_DEFAULT, pushData.getMessage(), NotificationHelper.TYPE_DEFAULT);
                NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                NotificationHelper.getInstance().show();
            } else if (i.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                AccountInfo pushData = (AccountInfo) i.getSerializableExtra("push_intent_data");
                NotificationHelper.getInstance();
                NotificationHelper.make(HistoryActivity.this.earningsRecyclerView,
                        HistoryActivity.this,
                        NotificationHelper.TYPE_DEFAULT, pushData.getMessage(), NotificationHelper.TYPE_DEFAULT);
                NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                NotificationHelper.getInstance().show();
            }
        }
    };


    /**
     * Replace fragment container layout with specified fragment
     *
     * @param fragment              : replace fragment
     * @param containerViewId       : containerview id
     * @param isAddedBackStack
     * @param backStackFragmentName
     */
    private void replaceFragment(Fragment fragment, int containerViewId, boolean isAddedBackStack, String backStackFragmentName) {
        // Any failure while building or committing the transaction is printed and swallowed, so
        // onCreate carries on without the drawer fragment.
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(containerViewId, fragment);
            if (isAddedBackStack) {
                // Only this branch gives the transaction a back stack entry.
                fragmentTransaction.addToBackStack(backStackFragmentName);
            } else {
                // no back stack entry
            }
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A first-page request shows the loading indicator, while a load-more request does not.
     * Offline, a load-more undoes its page increment and clears isLoadingMore so the next scroll
     * to the bottom retries the same page; for example, a failed request for page 2 puts page back
     * to 1.
     */
    private void requestEarnings(boolean isLoadMore, int pageCount) {

        if (requiresNetwork()) {
            jobManager.addJobInBackground(new TransactionHistoryJob(pageCount));
            if (!isLoadMore) {
                showLoading();
            }
        } else {
            hideLoading();
            showSnackbar(emptyLayout, getString(R.string.no_internet_connetion));
            if (isLoadMore) {
                isLoadingMore = false;
                page = page - 1;
            }
        }
    }

    /**
     * Shows the view with a circular reveal animation
     *
     * @param view the view to reveal
     */
    private void revealView(final View view) {
        // Posted so that it runs after layout, when the width and height are known. The radius
        // from the centre to a corner, for example hypot(200, 150) = 250 for a 400x300 view, makes
        // the circle cover the whole view.
        view.post(new Runnable() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void run() {
                int cx = (view.getWidth() / 2);
                int cy = (view.getHeight() / 2);

                float finalRadius = (float) Math.hypot(cx, cy);

                // create the animator for this view (the start radius is zero)
                Animator anim =
                        ViewAnimationUtils.createCircularReveal(view, cx, cy, 0, finalRadius);
                anim.setDuration(300);
                // make the view visible and start the animation
                view.setVisibility(View.VISIBLE);
                anim.start();
            }
        });

    }

    private void setupList() {
        // canScrollVertically(1) is false once the bottom of the list is reached. The two flag
        // checks allow only one page request at a time and none after the last page.
        earningsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (!earningsRecyclerView.canScrollVertically(1)) {
                    if (!reachedEnd) {
                        if (!isLoadingMore) {
                            isLoadingMore = true;
                            page = page + 1;
                            requestEarnings(true, page);
                        }
                    }
                }
            }
        });
        // Paging state is reset and the empty layout hidden before the first request; only a
        // result can show the empty message again.
        reachedEnd = false;
        page = 0;
        emptyLayout.setVisibility(View.GONE);
        requestEarnings(false, 0);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }

    /**
     * Runs on the main thread. A successful result of 10 items keeps paging open, while 7 items
     * marks the last page. Load-more results are appended and first-page results replace the list.
     * An empty success ends paging and shows the empty message only on the first page. A
     * maintenance status opens the maintenance screen, and any other failure shows the empty
     * message. isLoadingMore is cleared at the end in every case.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMyEarningsWebJobCompletedEvent(OfferList event) {
        hideLoading();
        if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (event.getOffers() != null && event.getOffers().size() > 0) {
                if (event.getOffers().size() < 10) {
                    reachedEnd = true;
                }
                if (isLoadingMore) {
                    adapter.addItems(event.getOffers());
                } else {
                    adapter.setItems(event.getOffers());
                }
                adapter.notifyDataSetChanged();
            } else {
                reachedEnd = true;
                if (!isLoadingMore) {
                    emptyMessageView.setText(R.string.no_earnings);
                    revealView(emptyLayout);
                }
            }
        } else {
            if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                openMaintenance("");
            } else {
                reachedEnd = true;
                emptyMessageView.setText(R.string.no_earnings);
                revealView(emptyLayout);
            }
        }
        isLoadingMore = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
            // registration failures are ignored
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // From here until the next onStart, OfferList results are not delivered to this activity.
        EventBus.getDefault().unregister(this);
    }
}
