/*
 * Shows the user's marketplace orders in two paged lists: a horizontal ongoing list and a vertical
 * past list. Each list is filled by a background web job whose completion arrives as an EventBus
 * event on the main thread. A page-0 ongoing result always starts a fresh page-0 past load, so
 * selecting a tab, searching, closing search or returning with request 301 refreshes both lists.
 * Scroll listeners request the next page when a list reaches its end, and the paging flags block
 * duplicate requests. A local broadcast receiver shows a banner for pushed ProfileUpdate or
 * AccountInfo payloads.
 */
package com.zenvinix.mobile.activity;

import app.jobs.GetMarketplaceOngoingOrdersWebJob;
import app.jobs.GetMarketplacePastOrdersWebJob;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.adapters.OrderAdapter;
import app.adapters.SearchResultAdapter;

import notification.NotificationHelper;

import java.util.ArrayList;

import app.callback.DrawerNotificationItem;

import app.events.GetMarketplaceOngoingOrdersWebJobCompletedEvent;
import app.events.GetMarketplacePastOrdersWebJobCompletedEvent;

import app.dialog.CheckBoxDialog;

import app.dialog.DrawerMenuFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.model.AccountInfo;
import app.model.ProfileUpdate;

import app.cart.OngoingOrder;

import app.config.AppConstants;
import app.config.CryptoUtils;

public class MarketplaceConsumerMyOrdersActivity extends BaseActivity implements CheckBoxDialog.CheckBoxDialogListener, BaseActivity.TabSelectionListener, BaseActivity.KeyboardVisibilityListener, DrawerMenuFragment.DrawerListener {

    private boolean loadingMore;
    public static final String TAG = "MarketplaceFragment";
    /**
     * True when the ongoing list cannot scroll further right; recomputed on every scroll and
     * cleared by a search or a 301 result.
     */
    private boolean endReached = false;
    private boolean refreshing ;
    /**
     * Recomputed on every past-list scroll: true once the list cannot scroll further down.
     */
    private boolean pastAtListEnd = false;
    /**
     * Stops past paging once a page has fewer than 10 orders, is empty, or fails; cleared only
     * when a page-0 ongoing result restarts past orders.
     */
    private boolean pastEndReached = false;
    /**
     * True while a scroll-requested past page is pending; the past result handler uses it to
     * choose between appending and replacing rows.
     */
    private boolean pastLoadingMore = false;
    private RelativeLayout emptyView;
    private boolean loaded = false;
    private RecyclerView privateCampaignsRecyclerView;
    private RecyclerView dealsList;
    private RecyclerView trendingList;
    private RecyclerView favouritesList;
    private SearchResultAdapter searchAdapter;
    private PlaceHolderView drawerPlaceholderView;
    private DrawerLayout drawerLayout;
    private LinearLayout backButton;
    private RelativeLayout searchBarLayout;
    private LinearLayout searchCloseLayout;
    private LinearLayout searchUnderlineLayout;
    private LinearLayout searchIconLayout;
    private AutoCompleteTextView searchInput;
    private RelativeLayout campaignLayout;
    private LinearLayout marketplaceLayout;
    private LinearLayout myOrdersTab;
    private CustomFontTextView marketplaceTextView;
    private CustomFontTextView myOrdersTextView;
    private CustomFontTextView subCategoryNameText;
    private RelativeLayout privateCampaignsLayout;
    private RelativeLayout myOrdersLayout;
    private RecyclerView ongoingRecyclerView;
    private RecyclerView pastOrdersRecyclerView;
    private OrderAdapter ongoingAdapter;

    private OrderAdapter pastOrdersAdapter;
    /**
     * Read from preferences with a default of 15 and passed to both adapters.
     */
    private int selectedLanguage = 0;
    private int initialPage = 0;
    /**
     * Last past page requested; the scroll listener increments it and offline loading rolls it
     * back.
     */
    private int pastPage = 0;
    /**
     * Set by a failed ongoing result and checked by the ongoing scroll listener; only the search
     * action and the search close button clear it.
     */
    private boolean ongoingFailed;
    /**
     * True from queuing an ongoing job until its completion event arrives.
     */
    private boolean ongoingRequesting = false;
    /**
     * Current ongoing page; 0 makes the result replace the list and restart past orders, higher
     * values make it append.
     */
    private int ongoingPage = 0;

    // Intent receiver
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {

        // Reads the payload from the push_intent_data extra and shows a default-duration banner
        // anchored on the private campaigns list, with the address for ProfileUpdate or the
        // account name for AccountInfo.
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            // Only ProfileUpdate or AccountInfo payloads produce a banner; any other payload, or one
            // without extras, is ignored.
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                    ProfileUpdate personalDeal = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance().make(privateCampaignsRecyclerView, MarketplaceConsumerMyOrdersActivity.this,
                            NotificationHelper.TYPE_DEFAULT, personalDeal.getAddress(), NotificationHelper.DURATION_DEFAULT);
                    // The tint is applied between make and show, so the banner is already blue
                    // when it appears.
                    NotificationHelper.getInstance().getView().setBackgroundColor(MarketplaceConsumerMyOrdersActivity.this.getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                    AccountInfo campaign = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance().make(privateCampaignsRecyclerView, MarketplaceConsumerMyOrdersActivity.this,
                            NotificationHelper.TYPE_DEFAULT, campaign.getAccountName(), NotificationHelper.DURATION_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(MarketplaceConsumerMyOrdersActivity.this.getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                }
            }
        }
    };

    /**
     * Runs at the end of onCreate and again when request 401 returns, passing this activity to
     * CryptoUtils.refreshNotifications.
     */
    private void initCryptoUtils() {
        CryptoUtils.refreshNotifications(this);
    }

    /**
     * Required by the implemented listener interfaces; this and the next three callbacks do
     * nothing here.
     */
    @Override
    public void setTabSelected(boolean selected) {

    }

    @Override
    public void onKeyboardVisibilityChanged(boolean visible) {

    }

    @Override
    public void onPositive(int task, boolean transactionPinEnabled) {

    }

    @Override
    public void onNegative(int task, boolean transactionPinEnabled) {

    }

    /**
     * Drawer back callback; it closes the activity the same way the back button does.
     */
    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Counts stored in-app notifications by splitting the preference on a blank-line separator, so
     * "a\n \nb" counts 2. It then replaces the drawer's notification row with a new item showing
     * that count, skipped when the drawer view is null.
     */
    @Override
    public void onNotificationsUpdated() {
        String notificationsList = preferences.getString("in_app_notifications", "");
        int totalNotifications = 0;
        // String.split on an empty string returns one element, so this check keeps the count at 0
        // when nothing is stored.
        if(notificationsList.length() > 0) {
            String[] notificationArray = notificationsList.split("\n \n");
            totalNotifications = notificationArray.length;
        }

        if(drawerPlaceholderView != null) {
            // The old row is removed first so the position holds exactly one notification item.
            drawerPlaceholderView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);

            DrawerNotificationItem notificationItem = new DrawerNotificationItem(this, 8, this, totalNotifications);
            drawerPlaceholderView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, notificationItem);
        }
    }

    /**
     * Queues the ongoing job for the given page with the current search text and shows the loader;
     * the result arrives in the ongoing completion handler. When offline it only hides the loader
     * and shows a snackbar.
     */
    private void loadOngoingOrders(boolean loadPast, int page) {
        if(requiresNetwork()) {
            showLoading();
            String searchQuery = searchInput.getText().toString();

            jobManager.addJobInBackground(new GetMarketplaceOngoingOrdersWebJob(page, searchQuery));
            // Set after queuing so the scroll listener queues no further page until the result
            // handler clears it.
            ongoingRequesting = true;
        } else {
            hideLoading();
            showSnackbar(emptyView, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Queues the past job for the given page with the current search text. When offline, a pending
     * scroll page is undone so the next scroll retries it; for example, pastPage moved from 2 to 3
     * by scrolling goes back to 2.
     */
    private void loadPastOrders(boolean loadPast, int page) {
        if(requiresNetwork()) {
            String searchQuery = searchInput.getText().toString();
            jobManager.addJobInBackground(new GetMarketplacePastOrdersWebJob(page, searchQuery));
            showLoading();
        } else {
            hideLoading();
            showSnackbar(emptyView, getString(R.string.no_internet_connetion));
            if (pastLoadingMore) {
                pastLoadingMore = false;
                pastPage--;
            }
        }
    }

    /**
     * Each listener checks on every scroll whether its list is at its end; if no guard blocks, it
     * increments that list's page and requests it. For example, with 10 past rows shown and
     * pastPage 0, reaching the bottom sets pastLoadingMore and requests page 1.
     */
    private void setupScrollListeners() {
        ongoingRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The list is horizontal, so the end is reached when it cannot scroll further to
                // the right; the guards below decide whether a request is actually sent.
                endReached = !ongoingRecyclerView.canScrollHorizontally(1);

                // ongoingRequesting is set while a page is in flight, so together with
                // ongoingFailed and an empty adapter it stops repeated page requests here.
                if(endReached && !ongoingFailed && !ongoingRequesting && ongoingAdapter.getItemCount() > 0) {

                    loadingMore = true;
                    // The page is advanced before the request, so the result handler sees
                    // ongoingPage above 0 and appends.
                    int page = ongoingPage + 1;
                    ongoingPage = page;

                    loadOngoingOrders(false, page);
                }
            }
        });

        pastOrdersRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                pastAtListEnd = !pastOrdersRecyclerView.canScrollVertically(1);

                // pastEndReached stops paging after a short, empty or failed page, pastLoadingMore
                // blocks while a page is pending, and the item-count check keeps an empty list
                // from paging.
                if(pastAtListEnd && !pastEndReached && !pastLoadingMore && pastOrdersAdapter.getItemCount() > 0) {

                    // Set before the request so the result is appended rather than replacing the
                    // list.
                    pastLoadingMore = true;
                    int page = pastPage + 1;
                    pastPage = page;

                    loadPastOrders(false, page);
                }
            }
        });
    }

    /**
     * The close button shows only when open, while the bar and underline stay visible in both
     * states. Closing clears the text, so later requests send an empty query, and hides the
     * keyboard.
     */
    private void toggleSearch(boolean open) {

        searchCloseLayout.setVisibility(open ? View.VISIBLE : View.GONE);

        searchBarLayout.setVisibility(View.VISIBLE);
        searchUnderlineLayout.setVisibility(View.VISIBLE);

        if(!open) {
            searchInput.setText("");
            hideKeyboardFromFocus(this);
        }
    }


    /**
     * Highlights the orders tab, dims the marketplace tab, swaps the visible layout and requests
     * ongoing page initialPage (0); that result then reloads past orders too.
     */
    private void selectMyOrdersTab() {
        marketplaceLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
        marketplaceTextView.setTextColor(getResources().getColor(R.color.colorPrimaryTextPurple));

        myOrdersTab.setBackgroundColor(getResources().getColor(R.color.app_color_blue));
        myOrdersTextView.setTextColor(getResources().getColor(R.color.colorWhite));

        privateCampaignsLayout.setVisibility(View.GONE);
        myOrdersLayout.setVisibility(View.VISIBLE);

        loadOngoingOrders(true, initialPage);
    }

    /**
     * Request 301 resets ongoing paging and reloads from page 0, which also reloads past orders;
     * request 401 reruns initCryptoUtils; any other code only reaches super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if(requestCode == 301) {
            endReached = false;
            refreshing = false;
            ongoingPage = 0;
            emptyView.setVisibility(View.GONE);
            // The ongoing list is emptied before the first page is requested again.
            ongoingAdapter.setOrders(new ArrayList<>());
            ongoingAdapter.notifyDataSetChanged();
            loadOngoingOrders(false, ongoingPage);
        } else if(requestCode == 401) {
            initCryptoUtils();
        }
    }

    /**
     * Finishes directly without calling super.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Finds the views, builds both adapters and wires the listeners before selectMyOrdersTab sends
     * the first request, because loadOngoingOrders reads searchInput and emptyView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.marketplace_consumer_my_orders_activity);

        favouritesList = findViewById(R.id.rvFavourites);

        trendingList = findViewById(R.id.rvTrending);

        dealsList = findViewById(R.id.rvDeals);

        selectedLanguage = preferences.getInt("SELECTED_LANGUAGE", 15);

        ongoingRecyclerView = findViewById(R.id.rvOngoing);
        // Horizontal orientation matches the canScrollHorizontally check in the ongoing scroll
        // listener.
        ongoingRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Both adapters start empty and get the language and the stored access token, or an empty
        // string when none is stored.
        ongoingAdapter = new OrderAdapter(this, new ArrayList<>(), selectedLanguage, preferences.getString(AppConstants.ACCESS_TOKEN, ""));
        // Tapping an order in either list opens the ongoing order screen with the order under
        // "DATA"; it uses startActivity, so returning does not reach onActivityResult.
        ongoingAdapter.setListener(new OrderAdapter.OrderClickListener() {
            @Override
            public void onOrderClick(OngoingOrder ongoingOrder) {
                Intent intent = new Intent(MarketplaceConsumerMyOrdersActivity.this, MarketplaceConsumerOngoingOrderActivity.class);
                intent.putExtra("DATA", ongoingOrder);
                MarketplaceConsumerMyOrdersActivity.this.startActivity(intent);
            }
        });
        ongoingRecyclerView.setAdapter(ongoingAdapter);

        pastOrdersRecyclerView = findViewById(R.id.rvPastOrders);
        pastOrdersRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        pastOrdersAdapter = new OrderAdapter(this, new ArrayList<>(), selectedLanguage, preferences.getString(AppConstants.ACCESS_TOKEN, ""));
        pastOrdersAdapter.setListener(new OrderAdapter.OrderClickListener() {
            @Override
            public void onOrderClick(OngoingOrder ongoingOrder) {
                Intent intent = new Intent(MarketplaceConsumerMyOrdersActivity.this, MarketplaceConsumerOngoingOrderActivity.class);
                intent.putExtra("DATA", ongoingOrder);
                MarketplaceConsumerMyOrdersActivity.this.startActivity(intent);
            }
        });
        pastOrdersRecyclerView.setAdapter(pastOrdersAdapter);

        privateCampaignsLayout = findViewById(R.id.rlPrivateCampaigns);

        myOrdersLayout = findViewById(R.id.rlMyOrders);

        marketplaceLayout = findViewById(R.id.llMarketplace);
        marketplaceTextView = findViewById(R.id.tvMarketplace);

        myOrdersTextView = findViewById(R.id.tvMyOrders);
        myOrdersTab = findViewById(R.id.llMyOrders);

        subCategoryNameText = findViewById(R.id.tvSubCategoryName);

        // The marketplace tab also calls selectMyOrdersTab, so either tab shows the orders and
        // reloads them.
        marketplaceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMyOrdersTab();
            }
        });

        myOrdersTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMyOrdersTab();
            }
        });

        privateCampaignsRecyclerView = findViewById(R.id.rvPrivateCampaigns);

        campaignLayout = findViewById(R.id.rlCampaign);

        searchBarLayout = findViewById(R.id.rlSearchBar);
        searchCloseLayout = findViewById(R.id.llSearchClose);
        searchUnderlineLayout = findViewById(R.id.llSearchUnderline);
        searchIconLayout = findViewById(R.id.llSearchIcon);
        searchInput = findViewById(R.id.actvSearch);
        emptyView = findViewById(R.id.rlEmpty);
        emptyView.setVisibility(View.GONE);

        drawerPlaceholderView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        backButton = findViewById(R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setupNavigationDrawer(drawerPlaceholderView, drawerLayout);

        setKeyboardVisibilityListener(this);

        // Starts with search closed: the close button is hidden and the text is empty.
        toggleSearch(false);

        // The watcher does nothing; searching happens only through the keyboard search action.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The search key resets ongoing paging and the failure flag, empties the list and
                // requests page 0 with the typed text; returning false lets the default editor
                // handling continue.
                if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                    endReached = false;
                    ongoingFailed = false;
                    ongoingPage = 0;
                    emptyView.setVisibility(View.GONE);
                    ongoingAdapter.setOrders(new ArrayList<>());
                    ongoingAdapter.notifyDataSetChanged();
                    loadOngoingOrders(false, ongoingPage);
                }
                return false;
            }
        });

        searchCloseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing first clears the text, so the reload below requests all orders rather
                // than the old query.
                toggleSearch(false);

                ongoingFailed = false;
                ongoingPage = 0;
                emptyView.setVisibility(View.GONE);
                ongoingAdapter.setOrders(new ArrayList<>());
                ongoingAdapter.notifyDataSetChanged();
                loadOngoingOrders(false, ongoingPage);
            }
        });

        searchIconLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening search only shows the close button; no request is made until the search
                // key is pressed.
                toggleSearch(true);
            }
        });

        /**
         * Register the push intent
         */
        LocalBroadcastManager.getInstance(this).registerReceiver(
                pushReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

        // Attached after both adapters are set, since the listeners read their item counts.
        setupScrollListeners();

        // Makes the first request for this screen.
        selectMyOrdersTab();

        initCryptoUtils();

    }
    /**
     * Unregisters the receiver registered in onCreate.
     */
    @Override
    protected void onDestroy() {
        /**
         * Release receiver when activity destroyed
         */
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        super.onDestroy();
    }
    /**
     * Runs on the main thread for each finished ongoing job. A status other than success or
     * temporarily unavailable marks ongoing paging as failed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMarketplaceOngoingOrdersWebJobCompletedEvent(GetMarketplaceOngoingOrdersWebJobCompletedEvent result) {
        hideLoading();
        if(result.getStatus() != null && result.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            // Ongoing results replace the adapter contents for page 0 and are appended for the
            // higher pages the scroll listener asks for.
            if(ongoingPage > 0) {
                ongoingAdapter.addOrders(result.getOrders());
            } else {
                ongoingAdapter.setOrders(result.getOrders());
            }
            ongoingAdapter.notifyDataSetChanged();
        } else if(result.getStatus() != null && result.getStatus().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            // The temporarily-unavailable status opens the maintenance screen with an empty
            // argument.
            openMaintenance("");
        } else {
            ongoingFailed = true;
            emptyView.setVisibility(View.VISIBLE);
        }
        // Visibility is recomputed from the row count, so a failure with rows already shown hides
        // the empty view again.
        if(ongoingAdapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        // Cleared after the result so the scroll listener may request the next page.
        ongoingRequesting = false;

        // A first-page ongoing result, whether success, maintenance or failure, restarts past
        // orders from page 0, so every fresh ongoing load is followed by a past load and one
        // spinner cycle covers both lists.
        if(ongoingPage == 0) {
            pastPage = 0;
            pastEndReached = false;
            loadPastOrders(true, pastPage);
        }
    }

    /**
     * Runs on the main thread for each finished past job. A page of fewer than 10 orders ends
     * paging: 7 orders are shown and no further page is requested, while exactly 10 lets the next
     * scroll request the following page.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMarketplacePastOrdersWebJobCompletedEvent(GetMarketplacePastOrdersWebJobCompletedEvent result) {
        hideLoading();
        if(result.getStatus() != null && result.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if(result.getOrders() != null && result.getOrders().size() > 0) {
                if(result.getOrders().size() < 10) {
                    pastEndReached = true;
                }

                // A scroll-requested page is appended; a page-0 load from the ongoing handler
                // replaces the rows.
                if(pastLoadingMore) {
                    pastOrdersAdapter.addOrders(result.getOrders());
                } else {
                    pastOrdersAdapter.setOrders(result.getOrders());
                }

                pastOrdersAdapter.notifyDataSetChanged();
            } else {
                // An empty or null first page empties the list and stops paging, so a search with
                // no past matches shows no stale rows; an empty next page keeps the rows shown.
                if(!pastLoadingMore) {
                    pastOrdersAdapter.setOrders(new ArrayList<>());
                }
                pastOrdersAdapter.notifyDataSetChanged();
                pastEndReached = true;
            }
        } else if(result.getStatus() != null && result.getStatus().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            openMaintenance("");
        } else {
            // Any other failure stops past paging until the next page-0 ongoing result restarts
            // it.
            pastEndReached = true;
        }

        // Cleared in every branch so scrolling can request again.
        pastLoadingMore = false;
    }
    /**
     * Registers for job completion events while started; any throwable from register, such as one
     * from a repeated registration, is ignored.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable t) {

        }
    }

    /**
     * Unregisters so completion events are not delivered to this activity while it is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

}
