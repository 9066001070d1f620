/*
 * Shows a leaderboard in a RecyclerView, split over four tabs, beside a navigation drawer that
 * opens from the right. onCreate binds the views and, when requiresNetwork() passes, queues a
 * LeaderboardJob in the background and shows a blocking spinner. The result comes back as a
 * JsonEntry event on the main thread. It is stored in leaderboardJson, and populateLeaderboard
 * renders the section chosen by selectedTab. Tab clicks change selectedTab and the tab styling,
 * then render again from the stored JSON without fetching. While the activity lives, a local
 * broadcast receiver shows banners for profile and account pushes.
 */
package com.zenvinix.mobile.activity;

import app.jobs.LeaderboardJob;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;

import app.adapters.LeaderboardAdapter;
import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.dialog.DrawerMenuFragment;
import app.events.JsonEntry;
import app.model.AccountInfo;
import app.model.ProfileUpdate;
import notification.NotificationHelper;
import data.LeaderboardItem;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the drawer fragment's listener for back, drawer and notification callbacks, and as the
 * base class's tab-selection listener.
 */
public class LeaderboardActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener {
    private static final String TAG = "LeaderboardActivity";

    private PlaceHolderView drawerView;
    private DrawerMenuFragment drawerMenuFragment;
    private DrawerLayout drawerLayout;

    private LeaderboardAdapter adapter;
    private RecyclerView recyclerView;
    private List<LeaderboardItem> leaderboardItems;
    private ProgressDialog progressDialog;
    /**
     * Holds the last successful job result. It stays null until then, and it is kept unchanged
     * when a later event reports failure.
     */
    private JSONObject leaderboardJson;
    private TextView dataTv, elecTv, waterTv, teleTv;
    private RelativeLayout elecRl, waterRl, teleRl;
    private LinearLayout reloadBtn, elecBtn, waterBtn, teleBtn, reloadUnderline, reloadDeselectedView, elecDeselectedView;
    private LinearLayout waterDeselectedView, teleDeselectedView;
    /**
     * Picks the JSON section: 0 is "Mobile", 1 "Electricity", 2 "Water" and 3 "Landline". Only the
     * click listeners and onCreate assign it.
     */
    private int selectedTab;

    /**
     * Registered in onCreate for AppConstants.NOTIFICATED_RECIEVED and unregistered in onDestroy.
     * A ProfileUpdate or AccountInfo payload gets the same blue banner anchored to recyclerView.
     * Any other payload, or no payload at all, shows nothing.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int pushType = intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                    ProfileUpdate profileUpdate = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance().make(recyclerView, LeaderboardActivity.this,
                            NotificationHelper.TYPE_DEFAULT,  profileUpdate.getMessage(), NotificationHelper.DURATION_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                    AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance().make(recyclerView, LeaderboardActivity.this,
                            NotificationHelper.TYPE_DEFAULT,  accountInfo.getMessage(), NotificationHelper.DURATION_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                }
            }
        }
    };

    /**
     * Guards against null because it is called both from the event handler and from onDestroy.
     */
    private void dismissProgress() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    private void populateLeaderboard() {
        // The list is made visible first so each later branch only has to hide it. A JSONException
        // skips those branches, and the catch below hides the list.
        recyclerView.setVisibility(View.VISIBLE);
        // nothing to show until the leaderboard has been loaded
        if (leaderboardJson == null) {
            recyclerView.setVisibility(View.GONE);
            return;
        }
        try {
            // Starts as an empty object rather than null. A selectedTab outside 0–3 then finds no
            // "thisWeek", and the list is hidden without a NullPointerException.
            JSONObject monthlyObject = new JSONObject();
            JSONArray weeklyArray = null;
            if (selectedTab == 0) {
                // getJSONObject throws when the key is absent or not an object. The catch below
                // then logs it and hides the list.
                monthlyObject = leaderboardJson.getJSONObject("Mobile");
            } else if (selectedTab == 1) {
                monthlyObject = leaderboardJson.getJSONObject("Electricity");
            } else if (selectedTab == 2) {
                monthlyObject = leaderboardJson.getJSONObject("Water");
            } else if (selectedTab == 3) {
                monthlyObject = leaderboardJson.getJSONObject("Landline");
            }
            // A fresh list on each render keeps the previous tab's rows from carrying over.
            leaderboardItems = new ArrayList<LeaderboardItem>();
            // isNull is true both for a missing key and for JSON null, so only a present, non-null
            // "thisWeek" passes. For example, {"thisWeek": null} skips this block and the list is
            // hidden. getJSONArray still throws if the value is not an array, which the catch
            // handles.
            if (!monthlyObject.isNull("thisWeek") && monthlyObject.has("thisWeek")) {
                if (monthlyObject.has("thisWeek")) {
                    weeklyArray = monthlyObject.getJSONArray("thisWeek");
                }
                // At most one item is added here, so get(0) below reads exactly this parsed
                // result.
                leaderboardItems.add(CryptoUtils.parseLeaderboard("", weeklyArray, 0));
            }

            if (leaderboardItems != null && leaderboardItems.size() > 0) {
                // The adapter is rebuilt on every render, once per tab switch or event, from the
                // first item's entries.
                adapter = new LeaderboardAdapter(this, leaderboardItems.get(0).getEntries());
                recyclerView.setAdapter(adapter);
            } else {
                recyclerView.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            recyclerView.setVisibility(View.GONE);
        }

    }

    /**
     * Tab notifications from the base class are not acted on. Tab state lives only in selectedTab,
     * set by the click listeners.
     */
    @Override
    public void setTabSelected(boolean isTabSelected) {

    }

    @Override
    public void onBackClicked() {
        // Closes the activity directly instead of popping a back stack. The drawer fragment was
        // added without a back-stack entry.
        finish();
    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onNotificationsUpdated() {
        // Notifications are stored as one string with entries joined by "\n \n". For example, "a\n
        // \nb" counts 2. An empty string counts 0 without splitting, because splitting "" would
        // still give one element.
        String notificationLog = preferences.getString("in_app_notifications", "");
        int count = 0;
        if (notificationLog.length() > 0) {
            String[] logs = notificationLog.split("\n \n");
            count = logs.length;
        }
        if (drawerView != null) {
            // Replaces the item at the fixed drawer position, so the drawer keeps a single
            // notification entry carrying the new count. Nothing happens before drawerView is
            // bound.
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this,
                    8, this, count));
        }
    }

    @Override
    public void onBackPressed() {
        // Same as onBackClicked: the hardware back key finishes the activity without closing an
        // open drawer first.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leaderboard);

        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        // The spinner cannot be cancelled, so it stays up until dismissProgress runs from the
        // event handler or from onDestroy.
        progressDialog = new ProgressDialog(this, R.style.ProgreesTheme);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgress(0);

        drawerMenuFragment = DrawerMenuFragment.newInstance(false, false, false);
        // Added without a back-stack entry, under the tag "drawer_menu_fragment", replacing
        // whatever is in container_view.
        addFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        // Tab 0 is the default. Its underline and label colours come from the layout, because no
        // click listener runs at start.
        selectedTab = 0;
        bindViews();
        setupNavigationDrawer(drawerView, drawerLayout);

        // Must follow bindViews, because the offline path passes recyclerView to showSnackbar.
        loadLeaderboard();
        // Registered after the views are bound, since the receiver anchors its banner to
        // recyclerView.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

    }

    /**
     * Only when needsBackStack is true is the transaction added to the back stack, under BStag.
     * Otherwise no back-stack entry is added.
     */
    private void addFragment(Fragment fragment, int location, boolean needsBackStack, String BStag) {
        // Any failure while building or committing the transaction is printed and swallowed.
        // onCreate then continues without the drawer menu.
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(location, fragment);
            if (needsBackStack)
                transaction.addToBackStack(BStag);
            transaction.commit();

        } catch(Exception e) {
            e.printStackTrace();
        }
    }


    private void loadLeaderboard() {
        // When offline, no job is queued and no spinner is shown, so leaderboardJson stays null
        // and tab clicks hide the list.
        if (requiresNetwork()) {
            jobManager.addJobInBackground(new LeaderboardJob());
            // Shown after the job is queued. The JsonEntry handler closes it whether the job
            // succeeded or failed.
            showProgress();
        } else {
            showSnackbar(recyclerView, getString(R.string.no_internet_connetion));
        }
    }


    private void bindViews() {
        dataTv = findViewById(R.id.data_tv);
        reloadBtn = findViewById(R.id.reload_btn);
        reloadUnderline = (LinearLayout) findViewById(R.id.reloadUnderline);
        reloadDeselectedView = (LinearLayout) findViewById(R.id.reload_deselected_view);
        elecTv = (TextView) findViewById(R.id.elec_tv);
        elecBtn = (LinearLayout) findViewById(R.id.elec_btn);
        elecRl = findViewById(R.id.elec_Rl);
        elecDeselectedView = (LinearLayout) findViewById(R.id.elec_deselected_view);
        waterTv = (TextView) findViewById(R.id.water_tv);
        waterBtn = (LinearLayout) findViewById(R.id.water_btn);
        waterRl = (RelativeLayout) findViewById(R.id.water_Rl);
        waterDeselectedView = findViewById(R.id.water_deselected_view);
        teleTv = (TextView) findViewById(R.id.tele_tv);
        teleBtn = (LinearLayout) findViewById(R.id.tele_btn);
        teleRl = (RelativeLayout) findViewById(R.id.tele_Rl);
        teleDeselectedView = (LinearLayout) findViewById(R.id.tele_deselected_view);
        // Each of the four listeners follows one pattern. It sets selectedTab, shows only its own
        // indicator, colours its label colorTextBlue100 and dims the other three to
        // colorTextBlue70, then renders from the stored JSON without any network call.
        reloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTab = 0;
                reloadUnderline.setVisibility(View.VISIBLE);
                elecRl.setVisibility(View.GONE);
                waterRl.setVisibility(View.GONE);
                teleRl.setVisibility(View.GONE);
                dataTv.setTextColor(getResources().getColor(R.color.colorTextBlue100));
                elecTv.setTextColor(getResources().getColor(R.color.colorTextBlue70));
                waterTv.setTextColor(getResources().getColor(R.color.colorTextBlue70));
                teleTv.setTextColor(getResources().getColor(R.color.colorTextBlue70));
                populateLeaderboard();
            }
        });
        elecBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTab = 1;
                reloadUnderline.setVisibility(View.GONE);
                elecRl.setVisibility(View.VISIBLE);
                waterRl.setVisibility(View.GONE);
                teleRl.setVisibility(View.GONE);
                dataTv.setTextColor(getResources().getColor(R.color.colorTextBlue70));
                elecTv.setTextColor(getResources().getColor(R.color.colorTextBlue100));
                waterTv.setTextColor(getResources().getColor(R.color.colorTextBlue70));
                teleTv.setTextColor(getResources().getColor(R.color.colorTextBlue70));
                populateLeaderboard();
            }
        });
        waterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTab = 2;
                reloadUnderline.setVisibility(View.GONE);
                elecRl.setVisibility(View.GONE);
                waterRl.setVisibility(View.VISIBLE);
                teleRl.setVisibility(View.GONE);
                dataTv.setTextColor(getResources().getColor(R.color.colorTextBlue70));
                elecTv.setTextColor(getResources().getColor(R.color.colorTextBlue70));
                waterTv.setTextColor(getResources().getColor(R.color.colorTextBlue100));
                teleTv.setTextColor(getResources().getColor(R.color.colorTextBlue70));
                populateLeaderboard();
            }
        });
        teleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTab = 3;
                reloadUnderline.setVisibility(View.GONE);
                elecRl.setVisibility(View.GONE);
                waterRl.setVisibility(View.GONE);
                teleRl.setVisibility(View.VISIBLE);
                dataTv.setTextColor(getResources().getColor(R.color.colorTextBlue70));
                elecTv.setTextColor(getResources().getColor(R.color.colorTextBlue70));
                waterTv.setTextColor(getResources().getColor(R.color.colorTextBlue70));
                teleTv.setTextColor(getResources().getColor(R.color.colorTextBlue100));
                populateLeaderboard();
            }
        });

        // Bound after the listeners are attached. This is fine, because they only run on clicks
        // once onCreate has finished.
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    private void showProgress() {
        // A failure to show the dialog is printed rather than thrown, so loading continues without
        // the spinner.
        try {
            if (progressDialog != null)
                progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        dismissProgress();
        // Pairs with the registration in onStart. Until this point, events are still delivered
        // while the activity is stopped.
        EventBus.getDefault().unregister(this);
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRetrieveLeaderboardWebJobCompletedEvent(JsonEntry event) {
        dismissProgress();
        // The null check comes first, so a nameless event takes the failure path instead of
        // throwing.
        if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            leaderboardJson = event.getJson();
            populateLeaderboard();
        } else {
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override public void onStart() {
        // isRegistered guards against registering twice, because onStart runs again after each
        // stop while onDestroy unregisters only once.
        super.onStart();
        try {
            // This registration pairs with the call in onDestroy, so events posted while the
            // activity is stopped are still delivered here.
            if (!EventBus.getDefault().isRegistered(this))
                EventBus.getDefault().register(this);
        } catch (Throwable t) {
            // registration failures are ignored
        }
    }

    @Override protected void onStop() {
        // Leaves the EventBus registration in place, so a result that arrives while the activity
        // is in the background still updates leaderboardJson.
        super.onStop();
    }
}
