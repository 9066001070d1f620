/*
 * Lets the user pick a marketplace product from a paged, searchable list and returns the tapped
 * product to the caller as the DATA extra with RESULT_OK. fetchProducts queues a
 * MarketplaceProductsJob2 with the page number and current search text, and the result comes back
 * on the main thread as a NamedKeyList2 event handled by
 * onGetMarketplaceProductsWebJobCompletedEvent. The fields page, isLoading and isLastPage are
 * shared by the scroll listener, fetchProducts and that handler: isLoading marks a
 * scroll-triggered page, which is appended, while other fetches replace the list. Searching,
 * closing the search and request code 301 reset paging to page 0 and refetch.
 */
package com.zenvinix.mobile.activity;

import app.jobs.MarketplaceProductsJob2;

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
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;

import app.adapters.MarketplaceProductAdapter3;

import java.util.ArrayList;

import app.events.NamedKeyList2;

import app.dialog.CheckBoxDialog;
import app.dialog.DrawerMenuFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.model.AccountInfo;
import app.model.ProfileUpdate;

import app.config.AppConstants;

import app.callback.DrawerNotificationItem;

import notification.NotificationHelper;

import app.cart.MarketplaceProduct2;

public class MarketplaceSelectAProductActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, BaseActivity.KeyboardVisibilityListener, CheckBoxDialog.CheckBoxDialogListener {

    public static final String TAG = MarketplaceSelectAProductActivity.class.getSimpleName();
    private RecyclerView resultsRecyclerView;
    private RelativeLayout emptyView;

    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private LinearLayout backButton;

    private RecyclerView productsRecyclerView;
    private MarketplaceProductAdapter3 productAdapter;

    private RelativeLayout searchBar;
    private LinearLayout searchCloseButton;
    private LinearLayout searchUnderline;
    private LinearLayout searchIconButton;
    private AutoCompleteTextView searchInput;

    private int filterType = 0;
    /**
     * Set by the scroll listener to whether the list can no longer scroll down; the reset paths
     * set it back to false.
     */
    private boolean reachedEnd = false;

    /**
     * True only while a scroll-triggered page is in flight; the completion handler reads it to
     * choose append over replace and clears it at the end.
     */
    private boolean isLoading;
    /**
     * Becomes true once a response has fewer than 10 items, is empty or fails, and then blocks
     * further scroll paging until a reset.
     */
    private boolean isLastPage;
    /**
     * Zero-based page number; the scroll listener pre-increments it and fetchProducts rolls it
     * back when offline.
     */
    private int page;


    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void setTabSelected(boolean selected) {
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean opened) {

    }

    @Override
    public void onPositive(int dialogType, boolean homeScreenAttempted) {

    }

    @Override
    public void onNegative(int dialogType, boolean homeScreenAttempted) {

    }

    @Override
    public void onNotificationsUpdated() {

        String pushNotifications = preferences.getString("in_app_notifications", "");
        int unreadMessages = 0;

        if (pushNotifications.length() > 0) {
            String[] msgArray = pushNotifications.split("\n \n");
            unreadMessages = msgArray.length;
        }

        if (drawerView != null) {
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, unreadMessages));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 301 reloads from page 0 whatever the resultCode, clearing the list first so
        // stale rows never mix with the new first page.
        switch (requestCode) {
            case 301:
                reachedEnd = false;
                isLastPage = false;
                page = 0;
                emptyView.setVisibility(View.GONE);
                productAdapter.setItems(new ArrayList<>());
                productAdapter.notifyDataSetChanged();
                fetchProducts(false, page);

                break;
        }

    }



    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.marketplace_add_new_product_activity);

        resultsRecyclerView = findViewById(R.id.rvPrivateCampaigns);
        searchBar = findViewById(R.id.rlSearchBar);
        searchCloseButton = findViewById(R.id.llSearchClose);
        searchUnderline = findViewById(R.id.llSearchUnderline);
        searchIconButton = findViewById(R.id.llSearchIcon);
        searchInput = findViewById(R.id.actvSearch);

        emptyView = findViewById(R.id.rlEmpty);
        emptyView.setVisibility(View.GONE);

        productsRecyclerView = findViewById(R.id.earningsRv);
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

        setSearchVisible(false);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the close button while the field has text and hides it when empty; the
                // early returns skip setting a visibility that is already in place.
                if (searchInput.getText().toString().length() > 0) {

                    if (searchCloseButton.getVisibility() == View.VISIBLE) {
                        return;
                    }

                    searchCloseButton.setVisibility(View.VISIBLE);
                } else {
                    if (searchCloseButton.getVisibility() != View.VISIBLE) {
                        return;
                    }

                    searchCloseButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the IME search action starts a new search from page 0 with the current
                // text; returning false leaves the action unconsumed.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    reachedEnd = false;
                    isLastPage = false;
                    page = 0;
                    emptyView.setVisibility(View.GONE);
                    productAdapter.setItems(new ArrayList<>());
                    productAdapter.notifyDataSetChanged();
                    fetchProducts(false, page);

                }

                return false;
            }
        });
        searchCloseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Hiding the search clears the input first, so the refetch below runs with an
                // empty search string.
                setSearchVisible(false);

                isLastPage = false;
                page = 0;
                emptyView.setVisibility(View.GONE);
                productAdapter.setItems(new ArrayList<>());
                productAdapter.notifyDataSetChanged();
                fetchProducts(false, page);

            }
        });
        searchIconButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                setSearchVisible(true);


            }
        });


        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));


        boolean charities_enabled = preferences.getBoolean("charities_enabled", false);
        boolean campaigns_enabled = preferences.getBoolean("campaigns_enabled", false);


        // The first page is fetched inside initAdapter; the scroll listener added afterwards
        // drives only the later pages.
        initAdapter(2);
        addScrollListener();
    }

    /**
     * Resets paging, builds a fresh adapter with an empty list, the stored language and the access
     * token, attaches the product click handler, and fetches page 0 at once.
     */
    private void initAdapter(int filterType) {
        this.filterType = filterType;

        isLastPage = false;
        page = 0;
        isLoading = false;

        int selectedLanguage = preferences.getInt("SELECTED_LANGUAGE", 15);

        productsRecyclerView.setVisibility(View.GONE);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, OrientationHelper.VERTICAL, false);
        // The adapter and the scroll listener are attached to resultsRecyclerView, while
        // productsRecyclerView is hidden here.
        resultsRecyclerView.setLayoutManager(linearLayoutManager);

        productAdapter = new MarketplaceProductAdapter3(this, new ArrayList<>(), selectedLanguage, preferences.getString(AppConstants.ACCESS_TOKEN, ""));
        page = 0;
        productAdapter.setClickListener(new MarketplaceProductAdapter3.ProductClickListener() {
            @Override
            public void onProductClick(MarketplaceProduct2 product) {

                Intent i = new Intent();
                i.putExtra("DATA", product);
                setResult(RESULT_OK, i);
                finish();
            }
        });
        resultsRecyclerView.setAdapter(productAdapter);


        fetchProducts(false, page);
    }

    private void addScrollListener() {
        resultsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // canScrollVertically(1) is false once the list sits at its bottom edge, which is
                // when the next page is wanted.
                reachedEnd = !resultsRecyclerView.canScrollVertically(1);

                // A page is requested only at the bottom, before the last page, with no fetch in
                // flight and a non-empty list. Example: page 0 returned 10 items; scrolling to the
                // end sets isLoading, moves page to 1 and calls fetchProducts(true, 1), which
                // skips the full loading indicator.
                if (reachedEnd && !isLastPage && !isLoading && productAdapter.getItemCount() > 0) {
                    isLoading = true;
                    // The local name shadows the field; the prefix increment updates the field
                    // before its new value is passed on.
                    int page = ++MarketplaceSelectAProductActivity.this.page;
                    fetchProducts(isLoading, page);
                }
            }
        });

    }

    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            int pushType = intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            if (intent.getExtras() == null || intent.getSerializableExtra("push_intent_data") == null) {
                return;
            }

            if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                ProfileUpdate addressUpdate = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                NotificationHelper.getInstance();
                NotificationHelper.make(productsRecyclerView, MarketplaceSelectAProductActivity.this, NotificationHelper.TYPE_DEFAULT, addressUpdate.getAddress(), NotificationHelper.DURATION_DEFAULT);
            } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                NotificationHelper.getInstance();
                NotificationHelper.make(productsRecyclerView, MarketplaceSelectAProductActivity.this, NotificationHelper.TYPE_DEFAULT, accountInfo.getAccountName(), NotificationHelper.DURATION_DEFAULT);
            } else {
                return;
            }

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
            // This registration lets the completion handler receive product events; because it is
            // undone in onStop, results posted while the activity is stopped do not reach the
            // handler.
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * isRefreshing is true only for scroll paging, and then showLoading is skipped so the list
     * stays visible while the next page loads.
     */
    private void fetchProducts(boolean isRefreshing, int page) {

        if (requiresNetwork()) {


            // The search text is read when the job is queued, so later edits do not change that
            // request.
            jobManager.addJobInBackground(new MarketplaceProductsJob2(page, searchInput.getText().toString()));

            if (!isRefreshing) {
                showLoading();
            }
        } else {

            // Offline, no job is queued and the spinner is hidden; a scroll-triggered load is
            // undone so the same page can be requested again.
            if (isLoading) {
                isLoading = false;
                this.page--;
            }
            hideLoading();
            showSnackbar(emptyView, getString(R.string.no_internet_connetion));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMarketplaceProductsWebJobCompletedEvent(NamedKeyList2 event) {


        hideLoading();
        // Only a SUCCESS name fills the list; TEMPORARILY_UNAVAILABLE opens the maintenance
        // screen, and any other name, or null, stops paging.
        if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {

            if (event.getKeys() != null && event.getKeys().size() > 0) {

                // A page shorter than 10 items is taken as the last one. Example: 7 items sets
                // isLastPage; exactly 10 leaves paging on, and if the next page comes back empty
                // the else branch below ends it.
                if (event.getKeys().size() < 10) {
                    isLastPage = true;
                }

                if (isLoading) {
                    productAdapter.addItems(event.getKeys());
                } else {
                    productAdapter.setItems(event.getKeys());
                }

                productAdapter.notifyDataSetChanged();
            } else {
                // An empty successful response clears the list, unless it was a scroll-triggered
                // page, and stops paging.
                if (!isLoading)
                    productAdapter.setItems(new ArrayList<>());
                productAdapter.notifyDataSetChanged();
                isLastPage = true;
            }
        } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {

            openMaintenance("");
        } else {
            // The empty view set here is reconsidered by the item-count check below.
            isLastPage = true;
            emptyView.setVisibility(View.VISIBLE);
        }

        // Final empty-view visibility depends only on the adapter's item count, overriding the
        // branches above. Example: a failed page 2 with 20 rows already shown leaves the empty
        // view hidden.
        if (productAdapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);

        }

        // isLoading is cleared last because the branches above read it to choose append or
        // replace.
        isLoading = false;
    }

    /**
     * Showing focuses the input and opens the soft keyboard. Hiding clears the text, which through
     * the text watcher also hides the close button, then hides the keyboard.
     */
    private void setSearchVisible(boolean visible) {


        if (visible) {

            searchCloseButton.setVisibility(View.VISIBLE);
            searchBar.setVisibility(View.VISIBLE);
            searchUnderline.setVisibility(View.VISIBLE);


            searchInput.requestFocus();
            showSoftKeyboard(this,searchInput);

        } else {

            searchInput.setText("");
            searchCloseButton.setVisibility(View.GONE);
            searchBar.setVisibility(View.GONE);
            searchUnderline.setVisibility(View.GONE);

            hideKeyboardFromFocus(this);
        }


    }


}
