/*
 * Shows a seller's past orders as a paged list. onCreate binds the views and listeners,
 * setupAdapter resets the paging state and builds a fresh adapter, and requestOrders queues a
 * FetchPastOrdersJob for one page. The job's result comes back as an EntryListRecord through
 * EventBus on the main thread, where rows are replaced or appended depending on isAppending and
 * the empty view is toggled. A scroll listener asks for the next page once the list can't scroll
 * further down, and the search, close and 301-result paths reset to page zero and reload.
 */
package com.zenvinix.mobile.activity;

import app.jobs.FetchPastOrdersJob;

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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;

import app.adapters.MarketplaceSellerOrdersAdapter;

import java.util.ArrayList;

import app.events.EntryListRecord;
import app.events.AddToCartResult;

import app.dialog.CheckBoxDialog;
import app.dialog.DrawerMenuFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.model.AccountInfo;
import app.model.ProfileUpdate;

import app.cart.Order;

import app.callback.DrawerNotificationItem;
import app.config.AppConstants;

import notification.NotificationHelper;

/**
 * Implements the drawer, tab, keyboard and dialog callbacks, but only the back, drawer-open and
 * notification callbacks do any work here.
 */
public class MarketplaceSellerPastOrdersActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, BaseActivity.KeyboardVisibilityListener, CheckBoxDialog.CheckBoxDialogListener {

    /**
     * The tag.
     */
    public static final String TAG = MarketplaceSellerPastOrdersActivity.class.getSimpleName();
    private RecyclerView ordersRecyclerView;
    private RelativeLayout searchBar;
    private LinearLayout searchCloseButton;
    private LinearLayout searchUnderline;
    private LinearLayout searchIconButton;
    private AutoCompleteTextView searchInput;
    private MarketplaceSellerOrdersAdapter ordersAdapter;
    private RelativeLayout emptyView;
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private LinearLayout backButton;
    /**
     * Written by the scroll listener on every scroll event; it is true when the list can't scroll
     * further down.
     */
    private boolean isAtBottom = false;
    /**
     * Set when a result brings fewer than ten entries, no entries, or a non-success name, and it
     * blocks further page requests until a reset clears it.
     */
    private boolean isLastPage;
    /**
     * Stays true from the moment a next-page fetch is queued until its result arrives, so the
     * result is appended rather than replacing the list, and repeated scroll events can't queue
     * the same page twice.
     */
    private boolean isAppending;
    private boolean isSearchOpen = false;
    private boolean isPageLoaded = false;
    /**
     * Zero-based page index handed to FetchPastOrdersJob; setupAdapter, search, close and the 301
     * result all put it back to 0.
     */
    private int currentPage;
    /**
     * The payload stored under push_intent_data picks the banner text: a ProfileUpdate shows its
     * address and an AccountInfo shows its account name, while any other type or a missing payload
     * shows nothing.
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            intent.getIntExtra(AppConstants.PUSH_TYPE, 0);

            if (intent.getExtras() != null) {
                if (intent.getSerializableExtra("push_intent_data") != null) {
                    if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                        ProfileUpdate profileUpdate = ((ProfileUpdate) intent.getSerializableExtra("push_intent_data"));

                        // The banner is attached to the orders list, then given the blue
                        // background before show is called.
                        NotificationHelper.getInstance().make(getOrdersRecyclerView(), MarketplaceSellerPastOrdersActivity.this, NotificationHelper.TYPE_DEFAULT, profileUpdate.getAddress(), NotificationHelper.TYPE_DEFAULT);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                        NotificationHelper.getInstance().show();
                    } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {

                        AccountInfo accountInfo = ((AccountInfo) intent.getSerializableExtra("push_intent_data"));

                        NotificationHelper.getInstance().make(getOrdersRecyclerView(), MarketplaceSellerPastOrdersActivity.this, NotificationHelper.TYPE_DEFAULT, accountInfo.getAccountName(), NotificationHelper.TYPE_DEFAULT);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                        NotificationHelper.getInstance().show();

                    }
                }
            }
        }
    };

    /**
     * Needs ordersRecyclerView already bound. For example, with ten rows of page 0 loaded,
     * reaching the bottom sets isAppending, moves currentPage to 1 and queues page 1; loadOrders
     * gets true, so no loading indicator covers the list for that page.
     */
    private void setupPagination() {
        getOrdersRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // canScrollVertically(1) is false once the last row is reached, so this flag
                // follows the bottom on every scroll event.
                setAtBottom(!getOrdersRecyclerView().canScrollVertically(1));

                // The item-count check stops paging from an empty list, and isAppending stays true
                // until the result handler clears it.
                if (isAtBottom() && !isLastPage() && !isAppending() && getOrdersAdapter().getItemCount() > 0) {
                    setAppending(true);
                    currentPage++;
                    setCurrentPage(currentPage);
                    loadOrders(isAppending, currentPage);
                }
            }
        });
    }

    /**
     * The bar and its controls follow toShow; passing false also clears the query and hides the
     * keyboard.
     */
    private void showSearchBar(boolean toShow) {
        searchCloseButton.setVisibility(toShow ? View.VISIBLE : View.GONE);
        searchCloseButton.setVisibility(toShow ? View.VISIBLE : View.GONE);
        searchBar.setVisibility(toShow ? View.VISIBLE : View.GONE);

        searchUnderline.setVisibility(toShow ? View.VISIBLE : View.GONE);

        if (!toShow) {
            searchInput.setText("");
            hideKeyboardFromFocus(MarketplaceSellerPastOrdersActivity.this);
        }
    }

    private int getCurrentPage() {
        return currentPage;
    }

    private boolean isAtBottom() {
        return isAtBottom;
    }

    private boolean isLastPage() {
        return isLastPage;
    }

    private boolean isAppending() {
        return isAppending;
    }

    private MarketplaceSellerOrdersAdapter getOrdersAdapter() {
        return ordersAdapter;
    }

    private RelativeLayout getEmptyView() {
        return emptyView;
    }

    private RecyclerView getOrdersRecyclerView() {
        return ordersRecyclerView;
    }

    private void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    private void setAtBottom(boolean atBottom) {
        isAtBottom = atBottom;
    }

    private void setLastPage(boolean lastPage) {
        isLastPage = lastPage;
    }

    private void setAppending(boolean appending) {
        isAppending = appending;
    }

    private void loadOrders(boolean isPagination, int currentPage) {
        requestOrders(isPagination, currentPage);
    }

    /**
     * isPagination only decides whether the loading indicator is shown, while the page number goes
     * to the job. Without a network, nothing is queued, the indicator is hidden, a snackbar is
     * anchored to the empty view, and a scroll load is cleared with its page stepped back.
     */
    private void requestOrders(boolean isPagination, int currentPage) {

        if (requiresNetwork()) {
            // The rows are not updated here; they arrive later through the EntryListRecord
            // handler.
            jobManager.addJobInBackground(new FetchPastOrdersJob(currentPage, searchInput.getText().toString()));

            if (!isPagination)
                showLoading();

        } else {
            hideLoading();
            showSnackbar(emptyView, getString(R.string.no_internet_connetion));
            if (isAppending) {
                isAppending = false;
                this.currentPage--;
            }
        }
    }

    /**
     * Resets paging, reads the language preference and access token, and builds an adapter over an
     * empty list. Tapping an order opens MarketplaceSellerOngoingOrderActivity with the order
     * under DATA. It ends by requesting page 0.
     */
    private void setupAdapter(int tabIndex) {

        isLastPage = false;
        currentPage = 0;
        isAppending = false;
        int selectedLanguage = preferences.getInt("SELECTED_LANGUAGE", 15);
        // A one-column vertical grid, so rows stack as in a plain list.
        ordersRecyclerView.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false));
        ordersAdapter = new MarketplaceSellerOrdersAdapter(this, new ArrayList<>(), selectedLanguage, preferences.getString(AppConstants.ACCESS_TOKEN, ""));
        currentPage = 0;
        ordersAdapter.setListener(new MarketplaceSellerOrdersAdapter.OnOrderClickListener() {
            @Override
            public void onOrderClick(Order order) {
                Intent intent = new Intent(MarketplaceSellerPastOrdersActivity.this, MarketplaceSellerOngoingOrderActivity.class);
                intent.putExtra("DATA", order);
                startActivity(intent);
            }
        });
        ordersRecyclerView.setAdapter(ordersAdapter);
        requestOrders(false, currentPage);
    }

    @Override
    public void setTabSelected(boolean isSelected) {

    }

    @Override
    public void onKeyboardVisibilityChanged(boolean opened) {

    }

    @Override
    public void onPositive(int requestCode, boolean isChecked) {

    }

    @Override
    public void onNegative(int requestCode, boolean isChecked) {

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
     * The unread count is the number of pieces after splitting on a blank-line separator, so "a\n
     * \nb" counts 2 and an empty string counts 0.
     */
    @Override
    public void onNotificationsUpdated() {

        String notifications = preferences.getString("in_app_notifications", "");
        int unreadCount = 0;
        if (notifications.length() > 0)
            unreadCount = notifications.split("\n \n").length;

        // Replace the notification entry at its fixed place in the drawer
        int position = AppConstants.DRAWER_NOTIFICATION_POSITION;

        if (drawerView != null) {
            // Removing before adding at the same position swaps the item in place and leaves the
            // other drawer items in order.
            drawerView.removeView(position);
            drawerView.addView(position, new DrawerNotificationItem(this, 8, this, unreadCount));
        }

    }

    /**
     * Request code 301 empties the list and reloads from page 0; all other codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 301) {
            isAtBottom = false;
            isLastPage = false;
            currentPage = 0;
            getEmptyView().setVisibility(View.GONE);
            ordersAdapter.setOrders(new ArrayList<>());
            ordersAdapter.notifyDataSetChanged();
            loadOrders(false, currentPage);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.marketplace_seller_past_orders_activity);

        ordersRecyclerView = findViewById(R.id.rvPrivateCampaigns);
        searchBar = findViewById(R.id.rlSearchBar);
        searchCloseButton = findViewById(R.id.llSearchClose);
        searchUnderline = findViewById(R.id.llSearchUnderline);
        searchIconButton = findViewById(R.id.llSearchIcon);
        searchInput = findViewById(R.id.actvSearch);
        emptyView = findViewById(R.id.rlEmpty);
        // Stays hidden until a result leaves the adapter with no rows.
        emptyView.setVisibility(View.GONE);
        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        backButton = findViewById(R.id.btnBack);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        setupNavigationDrawer(drawerView, drawerLayout);
        setKeyboardVisibilityListener(this);
        // Starts with the search field cleared and the keyboard hidden.
        showSearchBar(false);

        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the search action resets and reloads, and returning false leaves the
                // editor's default handling in place.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    isAtBottom = false;
                    isLastPage = false;
                    currentPage = 0;

                    getEmptyView().setVisibility(View.GONE);
                    // With the rows cleared, the scroll listener's item-count check blocks paging
                    // until page 0 arrives, and the result handler fills the list from empty.
                    getOrdersAdapter().setOrders(new ArrayList<>());
                    getOrdersAdapter().notifyDataSetChanged();

                    loadOrders(false, getCurrentPage());
                }
                return false;
            }
        });

        searchCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Clears the query and hides the keyboard, then reloads page 0 the same way a
                // search does.
                showSearchBar(false);

                setLastPage(false);
                setCurrentPage(0);

                getEmptyView().setVisibility(View.GONE);
                getOrdersAdapter().setOrders(new ArrayList<>());
                getOrdersAdapter().notifyDataSetChanged();

                loadOrders(false, getCurrentPage());
            }
        });

        searchIconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSearchBar(true);
            }
        });

        // Registered here and unregistered in onDestroy, so banners can still appear while the
        // activity is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

        // The listener reads the adapter through the getter at scroll time, so attaching it before
        // setupAdapter assigns the adapter is fine.
        setupPagination();
        setupAdapter(2);
        // Queues a fetch for currentPage, which setupAdapter has just set to 0, without showing
        // the loading indicator.
        requestOrders(true, currentPage);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Runs on the main thread for every fetch result. On success, a batch of fewer than ten
     * entries ends paging, so ten rows keep paging open and seven rows stop it.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMarketplaceSellerPastOrdersWebJobCompletedEvent(EntryListRecord event) {

        hideLoading();

        if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (event.getEntries() != null && event.getEntries().size() > 0) {
                if (event.getEntries().size() < 10)
                    isLastPage = true;

                // isAppending is set only by the scroll listener, so a next page is added after
                // the existing rows while any reset path replaces them.
                if (isAppending)
                    ordersAdapter.addOrders(event.getEntries());
                else
                    ordersAdapter.setOrders(event.getEntries());

                ordersAdapter.notifyDataSetChanged();
            } else {
                if (!isAppending)
                    ordersAdapter.setOrders(new ArrayList<>());
                ordersAdapter.notifyDataSetChanged();
                isLastPage = true;
            }
        } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            openMaintenance("");
        } else {
            isLastPage = true;
            getEmptyView().setVisibility(View.VISIBLE);
        }

        // The final empty-view state follows the adapter's row count, whichever branch ran above.
        if (ordersAdapter.getItemCount() == 0)
            getEmptyView().setVisibility(View.VISIBLE);
        else
            getEmptyView().setVisibility(View.GONE);

        // Cleared last, so the next bottom-of-list scroll can request another page.
        isAppending = false;
    }

    /**
     * Only hides the loading indicator and leaves the list unchanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostMarketplaceAddProductToCartWebJobCompletedEvent(AddToCartResult event) {
        hideLoading();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers the event handlers once the activity starts; they stay registered until
        // onDestroy, and any error from registering, such as a repeated registration, is swallowed.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable t) {

        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
