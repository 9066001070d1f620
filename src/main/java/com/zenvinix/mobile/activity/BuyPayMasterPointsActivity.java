/*
 * Presents a set of point amounts the user can buy, capped by a maximum taken from the launching
 * intent, together with terms to accept, and returns the chosen amount to the caller. Amounts come
 * from the DATA extra, shown as a two-column grid, or from a ListingGroup event received over
 * EventBus, which rebuilds the list as a single column. Both paths and the tile listener write
 * selectedAmount, and the Next button is usable only when the terms box is checked and that amount
 * is positive. onCreate also queues FetchPpFeesJob behind a loading indicator and wires up the
 * side drawer, its notification badge and push banners.
 */
package com.zenvinix.mobile.activity;

import app.jobs.FetchPpFeesJob;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.adapters.TermsConditionAdapter;
import app.adapters.PointsAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.events.ListingGroup;
import app.events.LabelValue;

import app.dialog.DrawerMenuFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.model.PointsSummary;
import app.model.TermItem;
import app.model.AccountInfo;
import app.model.ProfileUpdate;

import notification.NotificationHelper;
import app.config.AppConstants;
import app.callback.DrawerNotificationItem;

public class BuyPayMasterPointsActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener,
        BaseActivity.TabSelectionListener {

    private CustomFontButton nextButton;
    private PlaceHolderView placeHolderView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;
    private CustomFontTextView titleTextView;
    private LinearLayout searchLayout;
    private SwipeRefreshLayout swipeRefreshLayout;

    private PointsAdapter pointsAdapter;
    /**
     * Package-private and shared by both loading paths. The event handler appends to it without
     * clearing, so amounts already loaded from the intent stay at the front.
     */
    ArrayList<PointsSummary> pointsList = new ArrayList<>();
    private RecyclerView pointsRecyclerView;

    private TermsConditionAdapter termsAdapter;
    private RecyclerView termsRecyclerView;

    private AppCompatCheckBox termsCheckBox;

    /**
     * Stays 0 when the launching intent has no maxPurchasableAmount extra. The event filter
     * compares raw point amounts against it, and the title divides it by 100.
     */
    double maxPurchasableAmount = 0.00;

    /**
     * Held in points divided by 100, so a 500-point tile gives 5.0. This value is returned as the
     * VALUE extra and gates the Next button.
     */
    private double selectedAmount = 0;

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void setTabSelected(boolean selected) {

    }

    @Override
    public void onNotificationsUpdated() {
        // Entries in the stored notification text are separated by a newline, space, newline
        // sequence, so "a\n \nb" counts as 2. The length check keeps an empty preference at zero.
        int notificationCount = 0;
        String inAppNotification = preferences.getString("in_app_notifications", "");
        if (inAppNotification.length() > 0) {
            notificationCount = inAppNotification.split("\n \n").length;
        }
        if (placeHolderView != null) {
            // Swaps the badge item at the fixed drawer position for a new one that carries the
            // current count.
            placeHolderView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            placeHolderView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notificationCount));
        }
    }

    @Override
    public void onBackClicked() {
        // Finishes without calling setResult, so the caller receives RESULT_CANCELED and no VALUE.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the maximum before any view is built, because both the title and the event filter
        // depend on it.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().get("maxPurchasableAmount") != null) {
                maxPurchasableAmount = getIntent().getDoubleExtra("maxPurchasableAmount", 0.00);
            }
        }

        setContentView(R.layout.activity_buy_points_list);

        // Registered here and unregistered in onDestroy, so push banners can appear for the whole
        // life of the activity, even while it is stopped.
        LocalBroadcastManager.getInstance(BuyPayMasterPointsActivity.this).registerReceiver(notificationReceiver,
                new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));
        pointsRecyclerView = findViewById(R.id.rvPolicies);
        termsRecyclerView = findViewById(R.id.rvTC);
        nextButton = findViewById(R.id.btnNext);
        placeHolderView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        titleTextView = findViewById(R.id.title_tv);
        searchLayout = findViewById(R.id.llSearch);
        termsCheckBox = findViewById(R.id.checkBox);

        searchLayout.setVisibility(View.GONE);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);

        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        // addToBackStack is false, so the drawer fragment is not put on the back stack and Back
        // goes to onBackPressed, which finishes the activity.
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupNavigationDrawer(placeHolderView, drawerLayout);

        loadPointsFromIntent();

        // The indicator is cleared by hideLoading in either the ListingGroup handler or the
        // LabelValue handler, whichever event arrives.
        showLoading();
        jobManager.addJobInBackground(new FetchPpFeesJob());

        termsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                updateNextButton();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reuses the launching intent as the result, so its original extras go back to the
                // caller along with VALUE.
                Intent resultIntent = getIntent();
                resultIntent.putExtra("VALUE", selectedAmount);
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        });
        // Sets the initial state once the listeners are in place. With a DATA list the first
        // amount is already selected, but the box starts unchecked.
        updateNextButton();

        // The maximum is divided by 100, floored and printed without decimals. For example, 12345
        // becomes 123.45, then 123, then "123", which is placed inside the parentheses after the
        // title string.
        titleTextView.setText(getResources().getString(R.string.select_amount_to_purchase) + " (" + String.format(getResources().getString(R.string.paymaster_points_max_is), String.format("%.0f", Math.floor(maxPurchasableAmount / 100))) + ")");

        String terms = "";
        // Picks one of three preference keys by the stored language value. Any value other than 16
        // or 17, including the default 15, uses the last key, and "n/a" is used when the key is
        // absent.
        int selectedLanguage = preferences.getInt("SELECTED_LANGUAGE", 15);
        if (selectedLanguage == 16) {
            terms = preferences.getString("reload_voucher_purchase_terms_si", "n/a");
        } else if (selectedLanguage == 17) {
            terms = preferences.getString("reload_voucher_purchase_terms_ta", "n/a");
        } else {
            terms = preferences.getString("reload_voucher_purchase_terms_en", "n/a");
        }

        // Terms entries are separated by backslashes
        ArrayList<TermItem> tcItems = new ArrayList<>();
        // The regex "\\\\" matches one literal backslash. Empty pieces are skipped but i still
        // advances, so "A", "", "B" gives items with ids 0 and 2.
        List<String> items = Arrays.asList(terms.split("\\\\"));
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).equalsIgnoreCase(""))
                tcItems.add(new TermItem(i, items.get(i)));
        }
        termsRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // The adapter starts with an empty list and receives the parsed items through setTerms.
        // The same pattern is used for the points adapter.
        termsAdapter = new TermsConditionAdapter(this, new ArrayList<TermItem>());
        termsRecyclerView.setAdapter(termsAdapter);
        termsAdapter.setTerms(tcItems);
        termsAdapter.notifyDataSetChanged();
    }

    private void loadPointsFromIntent() {
        if (getIntent().hasExtra("DATA")) {
            // The cast assumes the DATA extra holds an ArrayList of PointsSummary. This list
            // object replaces the field's initial empty list.
            pointsList = (ArrayList<PointsSummary>) getIntent().getSerializableExtra("DATA");

            // Preselects the first amount. An empty list leaves selectedAmount at 0, which keeps
            // Next disabled.
            if (pointsList.size() > 0)
                selectedAmount = pointsList.get(0).getAmountInPoints() / 100.0;

            pointsRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
            pointsAdapter = new PointsAdapter(this, new ArrayList<PointsSummary>());
            pointsRecyclerView.setAdapter(pointsAdapter);
            pointsAdapter.setListener(new PointsAdapter.PointsClickListener() {
                @Override
                public void onPointsSelected(PointsSummary item, int position) {
                    pointsAdapter.setSelectedIndex(position);
                    selectedAmount = item.getAmountInPoints() / 100.0;
                    pointsAdapter.notifyDataSetChanged();
                }
            });
            pointsAdapter.setPoints(pointsList);
            pointsAdapter.notifyDataSetChanged();
        }
    }

    private void updateNextButton() {
        // Both conditions must hold. The background is swapped along with the enabled flag, so the
        // button also looks inactive.
        if (termsCheckBox.isChecked() && selectedAmount > 0) {
            nextButton.setEnabled(true);
            nextButton.setBackground(getDrawable(R.drawable.round_button_blue));
        } else {
            nextButton.setEnabled(false);
            nextButton.setBackground(getDrawable(R.drawable.inactive_round_button_blue));
        }
    }

    /**
     * The fragment is pushed to the back stack, under the tag, only when addToBackStack is true.
     * Any exception is printed and the transaction is dropped.
     */
    private void replaceFragment(Fragment fragment, int container, boolean addToBackStack, String tag) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(container, fragment);

            if (addToBackStack)
                transaction.addToBackStack(tag);

            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe
    public void onGetBuyPointsListWebJobCompletedEvent(final ListingGroup event) {
        // A bare @Subscribe uses EventBus's default posting thread, so the UI work is moved to the
        // main thread here.
        runOnUiThread(new Runnable() {
            public void run() {
                hideLoading();


                if (event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
                    if (event.getItems() != null) {

                        List<PointsSummary> allPointsList = event.getItems();
                        for (PointsSummary item : allPointsList) {
                            // Keeps amounts at or below the maximum. For example, with a maximum
                            // of 1000, items of 500, 1000 and 1500 keep 500 and 1000.
                            if (item.getAmountInPoints() <= maxPurchasableAmount) {
                                pointsList.add(item);
                            }
                        }

                        // Reselects the first list entry after appending. If the intent already
                        // supplied amounts, that entry is an intent amount, not a fetched one.
                        if (pointsList.size() > 0)
                            selectedAmount = pointsList.get(0).getAmountInPoints() / 100.0;
                        updateNextButton();

                        // Replaces any earlier grid layout and adapter with a vertical list and a
                        // fresh adapter, so a selection made before the event is no longer marked.
                        pointsRecyclerView.setLayoutManager(new LinearLayoutManager(BuyPayMasterPointsActivity.this, LinearLayoutManager.VERTICAL, false));
                        pointsAdapter = new PointsAdapter(BuyPayMasterPointsActivity.this, new ArrayList<PointsSummary>());
                        pointsRecyclerView.setAdapter(pointsAdapter);
                        pointsAdapter.setListener(new PointsAdapter.PointsClickListener() {
                            @Override
                            public void onPointsSelected(PointsSummary item, int position) {
                                pointsAdapter.setSelectedIndex(position);
                                selectedAmount = item.getAmountInPoints() / 100.0;
                                pointsAdapter.notifyDataSetChanged();
                            }
                        });

                        pointsAdapter.setPoints(pointsList);

                        pointsAdapter.notifyDataSetChanged();
                    } else {
                        // Reached when the event name is SUCCESS but it carries no items. Other
                        // names take the identical path below.
                        showSnackbar(pointsRecyclerView, getString(R.string.default_error_message));
                    }
                } else {
                    showSnackbar(pointsRecyclerView, getString(R.string.default_error_message));
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetVoucherFeesWebJobCompletedEvent(LabelValue event) {
        // Only clears the indicator shown in onCreate. The event's contents are not read.
        hideLoading();
    }

    @Override
    public void onBackPressed() {
        // Like onBackClicked, finishes without a result, so the caller sees RESULT_CANCELED.
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // A Throwable from register, such as when already registered, is swallowed. onDestroy
            // unregisters, so the subscription stays active from the first onStart until onDestroy.
            EventBus.getDefault().register(BuyPayMasterPointsActivity.this);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(BuyPayMasterPointsActivity.this);
        LocalBroadcastManager.getInstance(BuyPayMasterPointsActivity.this).unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }

    /**
     * Shows a blue banner, anchored to the points list, with the message of a ProfileUpdate or
     * AccountInfo payload. Any other payload type, or an intent with no extras, shows nothing.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra(AppConstants.PUSH_TYPE, 0);

            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                    ProfileUpdate profileUpdate = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance().make(pointsRecyclerView, BuyPayMasterPointsActivity.this, NotificationHelper.TYPE_DEFAULT, profileUpdate.getMessage(), NotificationHelper.DURATION_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(BuyPayMasterPointsActivity.this.getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                    AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance().make(pointsRecyclerView, BuyPayMasterPointsActivity.this, NotificationHelper.TYPE_DEFAULT, accountInfo.getMessage(), NotificationHelper.DURATION_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(BuyPayMasterPointsActivity.this.getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                }
            }
        }
    };
}
