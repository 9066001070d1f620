/*
 * Lists FAQ entries and searches them as the user types. Each search queues a FaqSearchJob, and
 * its result arrives as an EntryGroup event whose name carries the status: success fills the
 * adapter, a temporary outage opens maintenance, and anything else reveals an empty message.
 * EventBus delivery is registered only between onStart and onStop, so results finishing while the
 * screen is stopped are not delivered here. A drawer menu fragment and navigation drawer are set
 * up in onCreate, and a local broadcast receiver shows banners for pushed profile and account
 * messages. Choosing an entry opens FAQCategoryActivity with that entry.
 */
package com.zenvinix.mobile.activity;

import app.jobs.FaqSearchJob;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.google.android.material.textfield.MaterialAutoCompleteTextView;

import app.adapters.FaqAdapter;

import app.config.AppConstants;

import app.callback.DrawerNotificationItem;

import notification.NotificationHelper;

import java.util.ArrayList;

import app.events.EntryGroup;

import app.dialog.DrawerMenuFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.model.EntryRef;
import app.model.AccountInfo;
import app.model.ProfileUpdate;

public class FAQActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener {

    public static final String TAG = FAQActivity.class.getSimpleName();
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private LinearLayout emptyLayout;
    private TextView emptyMessageText;
    private RecyclerView earningsRecyclerView;
    private FaqAdapter faqAdapter;

    private DrawerLayout drawerLayout;
    private PlaceHolderView drawerPlaceHolder;
    private DrawerMenuFragment menuFragment;

    private int searchOffset;
    private boolean isLoading;
    private boolean isEmpty;
    private MaterialAutoCompleteTextView searchField;

    /**
     * Static accessors used by the text watcher in onCreate to reach the list, the search field
     * and the search call.
     */
    static RecyclerView getEarningsRecyclerView(FAQActivity activity) {
        return activity.earningsRecyclerView;
    }

    static MaterialAutoCompleteTextView getSearchField(FAQActivity activity) {
        return activity.searchField;
    }

    static void searchFaqs(FAQActivity activity, String searchText, boolean hasDialog) {
        activity.fetchFaqs(searchText, hasDialog);
    }

    /**
     * Intentionally has no effect on this screen.
     */
    @Override
    public void setTabSelected(boolean visible) {

    }

    /**
     * Resets the search flags and offset, hides the empty message, and reruns the search with the
     * current field text while showing the loading indicator.
     */
    private void resetSearch() {
        isEmpty = false;
        searchOffset = 0;
        emptyLayout.setVisibility(View.GONE);
        fetchFaqs(searchField.getText().toString(), true);
    }

    /**
     * Results do not come back from this call; they arrive later through
     * onGetFAQWebJobCompletedEvent. Without a network no job is queued and a snackbar is anchored
     * to the empty layout.
     */
    private void fetchFaqs(String keyWord, boolean showLoading) {
        if (requiresNetwork()) {
            if (showLoading)
                showLoading();
            jobManager.addJobInBackground(new FaqSearchJob(keyWord));
        } else {
            hideLoading();
            showSnackbar(emptyLayout, getString(R.string.no_internet_connetion));
        }
    }

    @Override
    public void onDrawerClicked() {
        this.drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onBackClicked() {
        this.finish();
    }

    /**
     * Counts stored notifications separated by "\n \n": "a\n \nb" gives 2. The empty-string check
     * matters because splitting "" returns one element, which would count 1 instead of 0.
     */
    @Override
    public void onNotificationsUpdated() {
        String notificationsData = this.preferences.getString("in_app_notifications", "");
        int notificationsLength = 0;
        if (notificationsData.length() > 0) {
            String[] notifications = notificationsData.split("\n \n");
            notificationsLength = notifications.length;
        }

        if (this.drawerPlaceHolder != null) {
            // The drawer item at the notification position is removed and rebuilt so it shows the
            // new count.
            this.drawerPlaceHolder.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            this.drawerPlaceHolder.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 4 + 4, this, notificationsLength));
        }
    }

    @Override
    public void onBackPressed() {
        this.finish();
    }


    /**
     * Only when addToBackStack is true is the transaction added to the back stack, under the tag.
     * Failures are only logged.
     */
    private void replaceFragment(Fragment fragment, int layoutId, boolean addToBackStack, String tag) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(layoutId, fragment);
            if (addToBackStack) {
                transaction.addToBackStack(tag);
            }
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);

        // Read once and handed to the adapter; a missing preference gives 15.
        int selectedLanguage = this.preferences.getInt("SELECTED_LANGUAGE", 15);

        this.emptyMessageText = findViewById(R.id.emptyMsgTv);
        this.emptyLayout = findViewById(R.id.emptyLl);
        this.earningsRecyclerView = findViewById(R.id.earningsRv);
        this.searchField = findViewById(R.id.search);


        this.drawerPlaceHolder = findViewById(R.id.drawerView);
        this.drawerLayout = findViewById(R.id.drawerLayout);

        this.menuFragment = DrawerMenuFragment.newInstance(true, false, false);
        // Passing false keeps the drawer menu transaction off the back stack.
        replaceFragment(this.menuFragment, R.id.container_view, false, "drawer_menu_fragment");

        setupNavigationDrawer(this.drawerPlaceHolder, this.drawerLayout);

        this.earningsRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        this.faqAdapter = new FaqAdapter(this, new ArrayList<>(), selectedLanguage);
        this.searchOffset = 0;
        this.earningsRecyclerView.setAdapter(this.faqAdapter);

        // Runs after the adapter is attached, so the first results have a list to fill.
        resetSearch();

        this.searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Every text change starts a new search without the loading dialog, so typing is
                // not interrupted by it.
                FAQActivity.searchFaqs(FAQActivity.this, FAQActivity.this.getSearchField(FAQActivity.this).getText().toString(), false);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        this.faqAdapter.setListener(new FaqAdapter.OnFaqSelectedListener() {
            @Override
            public void onFaqSelected(EntryRef entryRef) {
                Intent FAQCategoryIntent = new Intent(FAQActivity.this, FAQCategoryActivity.class);
                // The chosen entry travels to the category screen under the DATA extra.
                FAQCategoryIntent.putExtra("DATA", entryRef);
                startActivity(FAQCategoryIntent);
            }
        });

        LocalBroadcastManager.getInstance(this).registerReceiver(this.notificationReceiver,
                new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.notificationReceiver);
        super.onDestroy();
    }

    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            int pushType = intent.getIntExtra(AppConstants.PUSH_TYPE, 0);

            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null &&
                    (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate)) {

                ProfileUpdate profileUpdate = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");

                NotificationHelper.getInstance().make(earningsRecyclerView,
                        FAQActivity.this, NotificationHelper.TYPE_DEFAULT, profileUpdate.getMessage(), NotificationHelper.DURATION_DEFAULT);

                NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));

                NotificationHelper.getInstance().show();

            } else if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null &&
                    (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo)) {

                AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");

                NotificationHelper.getInstance().make(earningsRecyclerView, FAQActivity.this, NotificationHelper.TYPE_DEFAULT, accountInfo.getMessage(), NotificationHelper.DURATION_DEFAULT);

                NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));

                NotificationHelper.getInstance().show();
            }
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetFAQWebJobCompletedEvent(EntryGroup event) {

        hideLoading();

        // The status is carried in the event's name and compared without regard to case; a null
        // name takes the empty-message branch.
        if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {

            this.emptyLayout.setVisibility(View.GONE);
            // The adapter's items are replaced, not appended, so each search shows only its own
            // results.
            this.faqAdapter.replaceItems(event.getEntries());
            this.faqAdapter.notifyDataSetChanged();

        } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {

            openMaintenance("");

        } else {
            this.isEmpty = true;
            this.emptyMessageText.setText(R.string.no_earnings);
            revealView(this.emptyLayout);
        }

        // Cleared after every outcome, including maintenance and empty results.
        this.isLoading = false;
    }

    /**
     * Posting the work defers it until the view has been laid out, so getWidth and getHeight are
     * set. For a 400 by 300 view, cx is 200, cy 150 and the radius hypot(200, 150) is 250, which
     * reaches the corners from the centre.
     */
    private void revealView(final View view) {
        view.post(new Runnable() {
            @Override
            @TargetApi(21)
            public void run() {
                int cx = view.getWidth() / 2;
                int cy = view.getHeight() / 2;

                float finalRadius = (float) Math.hypot(cx, cy);

                Animator anim =
                        ViewAnimationUtils.createCircularReveal(view, cx, cy, 0, finalRadius);

                anim.setDuration(300);
                // The view is made visible before the 300 ms reveal starts, so the animation has
                // something to draw.
                view.setVisibility(View.VISIBLE);

                anim.start();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable mThrowable) {
        }
    }

    @Override
    public void onStop() {
        // Unregistering here pairs with onStart; a repeated register in onStart is caught and
        // ignored.
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
