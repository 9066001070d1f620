/*
 * Shows a paged leaderboard list loaded by a background job, with a favorites strip and a side
 * drawer. onCreate wires the views, installs the drawer fragment and calls resetLeaderboard, which
 * queues LeaderboardJob2 for page 0. The job's result comes back as a NamedLevelList event on the
 * main thread, and it is only received while the activity is registered with EventBus between
 * onStart and onStop. The fields pageIndex, allLoaded and refreshPending decide whether a result
 * replaces or extends the adapter's list. A local broadcast receiver, registered in onCreate and
 * unregistered in onDestroy, shows pushed profile or account updates as an in-app banner.
 */
package com.zenvinix.mobile.activity;

import app.adapters.BillsFavoriteAdapter;
import app.adapters.LeaderboardAdapter3;
import app.config.AppConstants;
import app.callback.DrawerNotificationItem;
import app.events.JsonArrayGroup;
import app.events.NamedLevelList;
import app.dialog.DrawerMenuFragment;
import app.jobs.LeaderboardJob2;
import app.model.AccountInfo;
import app.model.ProfileUpdate;
import notification.NotificationHelper;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.inputmethod.EditorInfo;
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
import com.zenvinix.mobile.custom.NoCopyPaseEditText;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Receives drawer callbacks (back, open drawer, notification count) and tab selection from
 * BaseActivity, which this screen treats as a no-op.
 */
public class GetPaidLeaderboardActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private DrawerLayout drawerLayout;
    private PlaceHolderView drawerPlaceHolderView;
    private DrawerMenuFragment drawerMenuFragment;
    private RecyclerView recyclerView;
    private LinearLayout emptyLayout;
    private JSONObject lastResponse = null;
    private TextView emptyMessageView;
    private BillsFavoriteAdapter favoritesAdapter;
    private LeaderboardAdapter3 leaderboardAdapter;
    private NoCopyPaseEditText searchEditText;
    /**
     * Page number handed to LeaderboardJob2; resetLeaderboard and onActivityResult set it back to
     * 0.
     */
    private int pageIndex;
    /**
     * When true, the next successful result is appended with addEntries instead of replacing the
     * list; every leaderboard event clears it.
     */
    private boolean refreshPending;
    /**
     * Set once a page returns fewer than 10 entries, returns none, or the request fails; reset to
     * false whenever loading restarts from page 0.
     */
    private boolean allLoaded;

    public static final String TAG = GetPaidLeaderboardActivity.class.getSimpleName();

    private LinearLayout favoritesLayout;
    private RecyclerView favoritesRecyclerView;
    private int pendingCount = 0;
    /**
     * Cleared as soon as any favorites event arrives, whatever its outcome.
     */
    private boolean favoritesLoading = true;
    /**
     * True whenever a favorites response does not hold exactly 10 items.
     */
    private boolean favoritesOverLimit = false;


    @Override
    public void setTabSelected(boolean selected) {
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
     * Counts stored notifications by splitting on a blank-line separator, so "a\n \nb" gives 2.
     * The length check keeps an empty string at 0, because splitting "" would yield one element.
     */
    @Override
    public void onNotificationsUpdated() {
        String notificationData = preferences.getString("in_app_notifications", "");

        int count = 0;
        if (notificationData.length() > 0) {
            count = notificationData.split("\n \n").length;
        }


        // Swaps the drawer's notification row for a new one so its badge shows the fresh count.
        if (drawerPlaceHolderView != null) {
            drawerPlaceHolderView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerPlaceHolderView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(GetPaidLeaderboardActivity.this, 8, GetPaidLeaderboardActivity.this, count));

        }

    }

    /**
     * Any returning activity, whatever its request or result code, reloads from page 0 silently,
     * without the loading indicator.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        allLoaded = false;
        pageIndex = 0;

        fetchLeaderboard(true, pageIndex);


    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle s) {

        super.onCreate(s);

        setContentView(R.layout.get_paid_leaderboard_activity);
        preferences.getInt("SELECTED_LANGUAGE", 15);
        emptyMessageView = findViewById(R.id.emptyMsgTv);

        emptyLayout = findViewById(R.id.emptyLl);
        recyclerView = findViewById(R.id.rvFundTransfers);
        searchEditText = findViewById(R.id.etSearch);

        favoritesLayout = findViewById(R.id.favView);
        favoritesRecyclerView = findViewById(R.id.favRv);

        drawerPlaceHolderView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        // The search key reruns the fetch for the current page with the loading indicator; the job
        // receives only the page index.
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    fetchLeaderboard(false, pageIndex);

                    return true;
                }
                return false;
            }
        });

        // The drawer fragment is added without a back-stack entry, so Back does not pop it.
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupNavigationDrawer(drawerPlaceHolderView, drawerLayout);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        leaderboardAdapter = new LeaderboardAdapter3(this, new ArrayList<>());

        pageIndex = 0;
        leaderboardAdapter.setListener(new LeaderboardAdapter3.LeaderboardListener() {});

        recyclerView.setAdapter(leaderboardAdapter);

        // Starts the first load; the adapter has to be attached before this because the result
        // handler calls its methods.
        resetLeaderboard();
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

        // The favorites strip stays hidden until a favorites event reports items.
        setFavoritesVisible(false);

    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);

        super.onDestroy();
    }

    /**
     * Items are added only when the name is SUCCESS, the array is non-null and the adapter exists.
     * Exactly 10 items are added with favoritesOverLimit false. Fewer than 10 are added with it
     * true. More than 10 set it true but add nothing. The strip stays visible only if the adapter
     * then holds items; every other path falls through to hiding it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetAllFavoritesForSendMoneyMainWebJobCompletedEvent(JsonArrayGroup event) {
        favoritesLoading = false;

        if (event.getName().equalsIgnoreCase(AppConstants.SUCCESS) && event.getArray() != null && favoritesAdapter != null) {
            if (event.getArray() != null) {
                if (event.getArray().length() == 10) {
                    favoritesOverLimit = false;
                    favoritesAdapter.addItems(event.getArray());
                    favoritesAdapter.notifyDataSetChanged();
                } else {

                    int length = event.getArray().length();
                    favoritesOverLimit = true;
                    if (length < 10) {

                        favoritesAdapter.addItems(event.getArray());
                        favoritesAdapter.notifyDataSetChanged();

                    }
                }

                if (favoritesAdapter.getItemCount() > 0) {
                    setFavoritesVisible(true);
                    favoritesLayout.setVisibility(View.VISIBLE);
                    return;
                } else {
                    setFavoritesVisible(false);
                }
            }
        }
        favoritesLayout.setVisibility(View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetGetPaidLeaderboardWebJobCompletedEvent(NamedLevelList event) {
        hideLoading();


        if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {

            if (event.getLevels() != null && event.getLevels().size() > 0) {
                if (event.getLevels().size() < 10) {
                    allLoaded = true;
                }
                if (refreshPending) {
                    leaderboardAdapter.addEntries(event.getLevels());
                } else {
                    leaderboardAdapter.setEntries(event.getLevels());
                }
                emptyLayout.setVisibility(View.GONE);
                leaderboardAdapter.notifyDataSetChanged();

            } else {// we have no more elements or no result
                // Only an already empty adapter is reset, so earlier pages stay visible when a
                // later page comes back empty.
                if (leaderboardAdapter.getItemCount() == 0) {
                    leaderboardAdapter.setEntries(new ArrayList<>());
                }
                leaderboardAdapter.notifyDataSetChanged();
                allLoaded = true;
            }

            if (leaderboardAdapter.getItemCount() > 0) {
                emptyLayout.setVisibility(View.GONE);
            } else {
                emptyLayout.setVisibility(View.VISIBLE);
            }
        } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            openMaintenance("");
        } else {

            leaderboardAdapter.setEntries(new ArrayList<>());
            leaderboardAdapter.notifyDataSetChanged();
            allLoaded = true;

            emptyMessageView.setText(R.string.no_data);
            revealView(emptyLayout);
        }

        // Cleared after every outcome, so one append request affects at most one response.
        refreshPending = false;

    }

    @Override
    public void onStart() {
        super.onStart();
        // Errors are swallowed here; EventBus throws, for example, if this object is already
        // registered.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
            // registration failures are ignored
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }


    /**
     * Commit failures, such as an IllegalStateException after the state has been saved, are
     * printed and ignored.
     */
    private void replaceFragment(Fragment fragment, int viewId, boolean back, String tag) {
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(viewId, fragment);
            if (back) {
                ft.addToBackStack(tag);
            }
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * The result arrives later through onGetGetPaidLeaderboardWebJobCompletedEvent. The silent
     * flag only suppresses the loading indicator. Without a network the job is not queued, and a
     * snackbar anchored on emptyLayout is shown instead.
     */
    private void fetchLeaderboard(boolean silent, int pageIndex) {
        if (requiresNetwork()) {
            jobManager.addJobInBackground(new LeaderboardJob2(pageIndex));
            if (!silent) {
                showLoading();
            }
        } else {
            hideLoading();
            showSnackbar(emptyLayout, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Posting defers the work until the view has been laid out, so its width and height are real.
     * The final radius reaches from the centre to a corner: a 400x300 view gives cx 200, cy 150
     * and radius 250.
     */
    private void revealView(final View view) {
        view.post(new Runnable() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void run() {
                int cx = view.getWidth() / 2;
                int cy = view.getHeight() / 2;
                float finalRadius = (float) Math.hypot(cx, cy);
                Animator anim =
                        ViewAnimationUtils.createCircularReveal(view, cx, cy, 0, finalRadius);
                anim.setDuration(300);
                // The view is made visible before the animation starts; otherwise the reveal would
                // play on a hidden view.
                view.setVisibility(View.VISIBLE);

                anim.start();

            }
        });
    }


    private void setFavoritesVisible(boolean yes) {

        if (yes) {
            favoritesLayout.setVisibility(View.VISIBLE);
        } else {
            favoritesLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Clears the paging state, hides the empty view and loads page 0 with the loading indicator.
     */
    private void resetLeaderboard() {
        allLoaded = false;
        pageIndex = 0;

        emptyLayout.setVisibility(View.GONE);

        fetchLeaderboard(false, pageIndex);
    }

    /**
     * Reads the push_intent_data extra and shows a blue banner anchored to the list. A
     * ProfileUpdate shows its address and an AccountInfo shows its account name. Other payloads,
     * or intents without extras, are ignored.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            int type = intent.getIntExtra(AppConstants.PUSH_TYPE, 0);

            if (intent.getExtras() != null) {
                if (intent.getSerializableExtra("push_intent_data") != null && intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                    ProfileUpdate profileUpdate = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    NotificationHelper.make(recyclerView, GetPaidLeaderboardActivity.this, NotificationHelper.TYPE_DEFAULT, profileUpdate.getAddress(), NotificationHelper.DURATION_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                } else if (intent.getSerializableExtra("push_intent_data") != null && intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                    AccountInfo profileUpdate = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    NotificationHelper.make(recyclerView, GetPaidLeaderboardActivity.this, NotificationHelper.TYPE_DEFAULT, profileUpdate.getAccountName(), NotificationHelper.DURATION_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                } else {
                    return;
                }


            }

        }
    };

}
