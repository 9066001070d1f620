/*
 * Shows a searchable, paged list of marketplace categories and routes taps to sub-category, cart,
 * shop and product screens. Background jobs fetch each page using the current search text, and
 * their results come back as EventBus events handled on the main thread. The fields page,
 * loadingMore, endReached and atBottom are shared by the scroll listener, loadPage, the search
 * handlers and the event handlers, and each reset path sets them back to page 0 before reloading.
 * EventBus registration follows onStart/onStop, and the push receiver follows onCreate/onDestroy.
 */
package com.zenvinix.mobile.activity;

import app.adapters.CampaignAdapter;
import app.adapters.MarketplaceCategoryAdapter;
import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.cart.IndexItem;
import app.dialog.CheckBoxDialog;
import app.dialog.DrawerMenuFragment;
import app.events.FlagLabel;
import app.events.IndexedItems;
import app.events.ShopDetailsEvent;
import app.events.NamedTagList;
import notification.NotificationHelper;
import app.jobs.MarketplaceCategoriesJob;
import app.jobs.MarketplaceShopRegistrationJob;
import app.jobs.ShopDetailsJob;
import app.model.AccountInfo;
import app.model.ProfileUpdate;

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
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * This class is used to access marketplace category function.
 */

public class MarketPlaceActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, BaseActivity.KeyboardVisibilityListener, CheckBoxDialog.CheckBoxDialogListener {
    public static final String TAG = MarketPlaceActivity.class.getSimpleName();
    /**
     * Handles local push broadcasts whose "push_intent_data" extra is a ProfileUpdate or an
     * AccountInfo, and shows a blue banner tied to the earnings list; any other payload type is
     * ignored.
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            // Without extras there is no payload to show, so nothing else runs.
            if (intent.getExtras() != null) {
                if (intent.getSerializableExtra("push_intent_data") != null) {
                    if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                        ProfileUpdate notification = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                        NotificationHelper.getInstance();
                        // A ProfileUpdate banner shows the update's address, while the AccountInfo
                        // branch below shows the account name; both use the same styling and show
                        // sequence.
                        NotificationHelper.make(getEarningsRecyclerView(), MarketPlaceActivity.this, NotificationHelper.TYPE_DEFAULT, notification.getAddress(), NotificationHelper.TYPE_DEFAULT);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                        NotificationHelper.getInstance().show();
                    } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                        AccountInfo notification = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                        NotificationHelper.getInstance();
                        NotificationHelper.make(getEarningsRecyclerView(), MarketPlaceActivity.this, NotificationHelper.TYPE_DEFAULT, notification.getAccountName(), NotificationHelper.TYPE_DEFAULT);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                        NotificationHelper.getInstance().show();
                    }
                }
            }
        }
    };
    private PlaceHolderView drawerHolderView;
    private DrawerLayout drawerLayout;
    private LinearLayout backButton;
    private RelativeLayout searchBar;
    private LinearLayout searchClose;
    private LinearLayout searchUnderline;
    private LinearLayout searchIcon;
    private AutoCompleteTextView searchInput;

    private LinearLayout charitiesTab;
    private LinearLayout campaignsTab;

    private LinearLayout pendingUnderline;
    private LinearLayout registeredUnderline;

    private CustomFontTextView charitiesLabel;
    private CustomFontTextView campaignsLabel;

    private RelativeLayout campaignContainer;

    /**
     * Set when a page comes back short, empty or failed; while true, the scroll listener requests
     * no further pages.
     */
    private boolean endReached;
    /**
     * Recomputed on every scroll event from whether the list can still scroll down.
     */
    private boolean atBottom = false;
    /**
     * True while a next-page request is in flight; it stops duplicate requests and tells the
     * result handler to append rather than replace.
     */
    private boolean loadingMore;
    /**
     * Zero-based page index passed to MarketplaceCategoriesJob; only the scroll listener
     * increments it, and every reset path sets it back to 0.
     */
    private int page;
    private RecyclerView earningsRecyclerView;
    private RecyclerView campaignsRecyclerView;
    private MarketplaceCategoryAdapter categoriesAdapter;
    private CampaignAdapter campaignsAdapter;
    private RelativeLayout emptyView;

    private LinearLayout segmentLayout;

    private CustomFontButton addShopButton;

    private CustomFontButton viewCartButton;

    @Override
    public void setTabSelected(boolean tabSelected) {

    }

    /**
     * Stores the last value passed to selectTab; the views selectTab sets up are the same whatever
     * value it gets.
     */
    private int selectedTab = 0;



    /**
     * Filled in from the FlagLabel event.
     */
    private boolean campaignCreationEligible = false;


    /**
     * Queues a category fetch for oldPage filtered by the current search text. oldLoadingMore only
     * decides whether the full-screen loader appears, so next-page loads keep the list visible.
     * When offline, a pending next-page step is undone: for example, page 2 scrolled to 3 with no
     * network goes back to 2 with loadingMore false, so the next scroll retries page 3.
     */
    private void loadPage(boolean oldLoadingMore, int oldPage) {
        if (requiresNetwork()) {
            // There is network connection..
            jobManager.addJobInBackground(new MarketplaceCategoriesJob(oldPage, searchInput.getText().toString()));
            if (!oldLoadingMore) {
                showLoading();
            }
        } else {
            // There is no network connection.
            hideLoading();
            showSnackbar(emptyView, getString(R.string.no_internet_connetion));
            if (loadingMore) {
                loadingMore = false;
                page--;
            }
        }
    }

    /**
     * Resets paging, shows the category container, colours the underlines, and installs a fresh
     * empty categories adapter built with the saved language (15 if unset) and access token. It
     * then loads page 0. It must run after onCreate has found every view it touches.
     */
    private void selectTab(int tab) {
        selectedTab = tab;
        endReached = false;
        page = 0;
        loadingMore = false;
        earningsRecyclerView.setVisibility(View.GONE);
        campaignContainer.setVisibility(View.VISIBLE);
        pendingUnderline.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        registeredUnderline.setBackgroundColor(getResources().getColor(R.color.app_color_blue));
        charitiesLabel.setTextColor(getResources().getColor(R.color.colorPrimaryTextPurple));
        campaignsLabel.setTextColor(getResources().getColor(R.color.colorPrimaryTextPurple));
        // Each call creates a new vertical layout manager for the list.
        campaignsRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        categoriesAdapter = new MarketplaceCategoryAdapter(this, new ArrayList<>(), preferences.getInt("SELECTED_LANGUAGE", 15), preferences.getString(AppConstants.ACCESS_TOKEN, ""));
        page = 0;
        categoriesAdapter.setListener(new MarketplaceCategoryAdapter.OnMarketplaceCategorySelectedListener() {
            @Override
            public void onCategorySelected(IndexItem item) {
                // Request code 301 makes onActivityResult clear and reload the categories when the
                // sub-category screen returns.
                startActivityForResult(new Intent(MarketPlaceActivity.this, MarketplaceSubCategoriesActivity.class).putExtra("DATA", item), 301);
            }
        });
        campaignsRecyclerView.setAdapter(categoriesAdapter);
        addShopButton.setVisibility(View.VISIBLE);

        loadPage(false, this.page);
    }

    /**
     * Requests the next page once the list can no longer scroll down (direction 1). It does so
     * only when the end isn't reached, no load is in flight and the list isn't empty.
     */
    private void setupScrollListener() {
        campaignsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                atBottom = !recyclerView.canScrollVertically(1);

                if (isAtBottom() && !isEndReached() && !isLoadingMore() && getCategoriesAdapter().getItemCount() > 0) {
                    // Load the next page.
                    loadingMore = true;
                    page++;

                    loadPage(loadingMore, page);
                }
            }

        });
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onDrawerClicked() {
        // The drawer opens from the right edge.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Showing the search bar focuses the input and raises the keyboard. Hiding it clears the
     * query, so the next loadPage fetches unfiltered results.
     */
    private void setSearchVisible(boolean visible) {
        if (visible) {
            searchClose.setVisibility(View.VISIBLE);
            searchBar.setVisibility(View.VISIBLE);
            searchUnderline.setVisibility(View.VISIBLE);
            searchInput.requestFocus();
            showSoftKeyboard(this, searchInput);
        } else {
            // Clearing the text also fires the TextWatcher, which hides the close button.
            searchInput.setText("");
            searchClose.setVisibility(View.GONE);
            searchBar.setVisibility(View.GONE);
            searchUnderline.setVisibility(View.GONE);
            hideKeyboardFromFocus(this);
        }
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean visible) {

    }


    @Override
    public void onNotificationsUpdated() {
        // Notifications are kept in one preference string with entries separated by "\n \n". For
        // example, "a\n \nb" counts as 2. The length check is needed because splitting an empty
        // string yields one element, which would count as 1.
        String accountNotifications = preferences.getString("in_app_notifications", "");
        int notificationCount = 0;
        if (accountNotifications.length() > 0) {
            notificationCount = accountNotifications.split("\n \n").length;
        }

        if (drawerHolderView != null) {
            // Replaces the drawer's notification row with a new one that carries the updated
            // count.
            drawerHolderView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerHolderView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(MarketPlaceActivity.this, 8, this, notificationCount));
        }
    }

    @Override
    public void onPositive(int id, boolean checked) {

    }

    @Override
    public void onNegative(int id, boolean checked) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.marketplace_activity);

        viewCartButton = findViewById(R.id.btnViewCart);
        viewCartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MarketPlaceActivity.this, MarketplaceConsumerCartActivity.class);
                // Request code 66 is not acted on in onActivityResult; only 301 triggers a reload.
                startActivityForResult(intent, 66);
            }
        });

        pendingUnderline = findViewById(R.id.llPendingUnderline);
        registeredUnderline = findViewById(R.id.llRegisteredUnderline);

        addShopButton = findViewById(R.id.btnAddShop);
        // Starts hidden; selectTab makes it visible later in onCreate, and the shop-details event
        // sets its label and action.
        addShopButton.setVisibility(View.GONE);
        campaignsRecyclerView = findViewById(R.id.rvPrivateCampaigns);
        addShopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Queues the shop registration job and opens the add-shop screen.
                // onGetMarketplaceUserShopsWebJobCompletedEvent may later replace this listener.
                jobManager.addJobInBackground(new MarketplaceShopRegistrationJob());
                Intent intent = new Intent(MarketPlaceActivity.this, MarketplaceAddNewShopActivity.class);
                startActivityForResult(intent, 66);
            }
        });

        charitiesLabel = findViewById(R.id.tvCharities);
        campaignsLabel = findViewById(R.id.tvCampaigns);

        charitiesTab = findViewById(R.id.llCharitiesBackground);
        campaignsTab = findViewById(R.id.llCampaignsBackground);
        campaignContainer = findViewById(R.id.rlCampaign);

        charitiesTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both tab clicks go through switchTab to selectTab, which resets paging and
                // reloads page 0.
                switchTab(1);
            }
        });

        campaignsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchTab(2);
            }
        });

        searchBar = findViewById(R.id.rlSearchBar);
        searchClose = findViewById(R.id.llSearchClose);
        searchUnderline = findViewById(R.id.llSearchUnderline);
        searchIcon = findViewById(R.id.llSearchIcon);
        searchInput = findViewById(R.id.actvSearch);
        emptyView = findViewById(R.id.rlEmpty);
        emptyView.setVisibility(View.GONE);
        earningsRecyclerView = findViewById(R.id.earningsRv);
        drawerHolderView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        backButton = findViewById(R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        setupNavigationDrawer(drawerHolderView, drawerLayout);
        setKeyboardVisibilityListener(this);
        // Starts with the search bar hidden and an empty query, so the first load is unfiltered.
        setSearchVisible(false);
        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The close button is shown only while the query has text.
                if (getSearchInput().getText().toString().length() > 0) {
                    if (getSearchCloseLayout().getVisibility() != View.VISIBLE) {
                        getSearchCloseLayout().setVisibility(View.VISIBLE);
                    }
                } else {
                    if (getSearchCloseLayout().getVisibility() == View.VISIBLE) {
                        getSearchCloseLayout().setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Submitting a search drops the loaded pages and reloads from page 0 with the
                // typed text. Returning false leaves the action to the editor's default handling
                // as well.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    atBottom = false;
                    endReached = false;
                    page = 0;
                    getEmptyView().setVisibility(View.GONE);
                    getCategoriesAdapter().setCategories(new ArrayList<>());
                    getCategoriesAdapter().notifyDataSetChanged();
                    loadPage(false, page);
                }
                return false;
            }
        });
        // Closing search clears the query through setSearchVisible(false), so the reload from page
        // 0 is unfiltered.
        searchClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSearchBarVisible(false);
                endReached = false;
                page = 0;
                getEmptyView().setVisibility(View.GONE);
                getCategoriesAdapter().setCategories(new ArrayList<>());
                getCategoriesAdapter().notifyDataSetChanged();
                loadPage(false, page);
            }
        });
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSearchBarVisible(true);
            }
        });

        // Paired with the unregister call in onDestroy, so banners can appear for the activity's
        // whole lifetime, not just while it is started.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

        segmentLayout = findViewById(R.id.llSegment);
        preferences.getBoolean("charities_enabled", false);
        preferences.getBoolean("campaigns_enabled", false);
        // The tab strip is hidden, so the screen opens directly on the category list set up by
        // selectTab(2).
        segmentLayout.setVisibility(View.GONE);

        // Order matters here: selectTab creates the categories adapter that the scroll listener
        // reads through getCategoriesAdapter. The ShopDetailsJob result arrives as a
        // ShopDetailsEvent and configures the add-shop button.
        selectTab(2);
        setupScrollListener();
        jobManager.addJobInBackground(new ShopDetailsJob());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any exception from registration is swallowed, and the activity then continues without
        // event delivery.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable e) {

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from the sub-category screen drops the loaded pages and reloads from page 0
        // with the current query.
        if (requestCode == 301) {
            atBottom = false;
            endReached = false;
            page = 0;
            emptyView.setVisibility(View.GONE);
            categoriesAdapter.setCategories(new ArrayList<>());
            categoriesAdapter.notifyDataSetChanged();
            loadPage(false, this.page);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy so no further push broadcasts reach this activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Job results posted while the activity is stopped are not delivered to it.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Records the eligibility flag and shows the add-shop button.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetCampaignCreationEligibilityWebJobCompletedEvent(FlagLabel event) {
        campaignCreationEligible = event.isEnabled();
        addShopButton.setVisibility(View.VISIBLE);
    }

    /**
     * Same paging rules as the categories handler below, but applied to the campaigns adapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetCampaignsWebJobCompletedEvent(NamedTagList event) {
        hideLoading();
        if (event.getName() == null || !event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                openMaintenance("");
            } else {
                endReached = true;
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            if (event.getItems() == null || event.getItems().size() <= 0) {
                campaignsAdapter.setCampaigns(new ArrayList<>());
                campaignsAdapter.notifyDataSetChanged();
                endReached = true;
            } else {
                if (event.getItems().size() < 10) {
                    endReached = true;
                }
                if (loadingMore) {
                    campaignsAdapter.addCampaigns(event.getItems());
                } else {
                    campaignsAdapter.setCampaigns(event.getItems());
                }

                campaignsAdapter.notifyDataSetChanged();
            }
        }
        if (campaignsAdapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        loadingMore = false;
    }

    /**
     * Applies a categories page. A TEMPORARILY_UNAVAILABLE result opens the maintenance screen,
     * and any other non-success result marks the end and shows the empty view. A successful empty
     * page clears the adapter and marks the end. A page of fewer than 10 items is taken as the
     * last one: for example, 10 items on page 0 allow more scrolling, and 4 on page 1 are appended
     * and set endReached.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMarketplaceCategoriesWebJobCompletedEvent(IndexedItems event) {
        hideLoading();
        if (event.getName() == null || !event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                openMaintenance("");
            } else {
                endReached = true;
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            if (event.getItems() == null || event.getItems().size() <= 0) {
                categoriesAdapter.setCategories(new ArrayList<>());
                categoriesAdapter.notifyDataSetChanged();
                endReached = true;
            } else {
                if (event.getItems().size() < 10) {
                    endReached = true;
                }

                // loadingMore is still true for scroll-triggered loads, so their items are
                // appended. Reset and first loads replace the list.
                if (loadingMore) {
                    categoriesAdapter.addCategories(event.getItems());
                } else {
                    categoriesAdapter.setCategories(event.getItems());
                }

                categoriesAdapter.notifyDataSetChanged();
            }
        }
        // The empty view follows the adapter's final count, not just this page.
        if (categoriesAdapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        // Cleared last so that the scroll listener can request another page.
        loadingMore = false;
    }

    /**
     * Takes no action for the ShopDetailsEvent it subscribes to.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    private void onGetMarketplaceUserShopDetailsWebJobCompletedEvent(ShopDetailsEvent event) {
    }

    /**
     * With no shop, the button offers shop creation and runs the same flow as onCreate. With a
     * shop, it opens the add-product screen and passes that shop as "DATA". Each event replaces
     * the click listener, so the latest result decides the action.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMarketplaceUserShopsWebJobCompletedEvent(final ShopDetailsEvent event) {
        hideLoading();
        addShopButton.setVisibility(View.VISIBLE);
        if (event.getShop() == null) {
            addShopButton.setText(getString(R.string.create_new_shop));
            addShopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    jobManager.addJobInBackground(new MarketplaceShopRegistrationJob());
                    Intent intent = new Intent(MarketPlaceActivity.this, MarketplaceAddNewShopActivity.class);
                    startActivityForResult(intent, 66);
                }
            });
        } else {
            addShopButton.setText(getString(R.string.add_new_product));
            addShopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(MarketPlaceActivity.this, MarketplaceAddNewProductActivity.class);
                    intent.putExtra("DATA", event.getShop());
                    startActivityForResult(intent, 66);
                }
            });
        }
    }


    /**
     * Returns the view the push banner is attached to.
     */
    private RecyclerView getEarningsRecyclerView() {
        return earningsRecyclerView;
    }

    /**
     * This and the accessors below give the anonymous listeners access to the activity's fields.
     */
    private boolean isLoadingMore() {
        return loadingMore;
    }

    private AutoCompleteTextView getSearchInput() {
        return searchInput;
    }

    private LinearLayout getSearchCloseLayout() {
        return searchClose;
    }

    private boolean isEndReached() {
        return endReached;
    }

    private boolean isAtBottom() {
        return atBottom;
    }

    /**
     * Kept as a wrapper so the search listeners can toggle the bar.
     */
    private void setSearchBarVisible(boolean visible) {
        setSearchVisible(visible);
    }

    private MarketplaceCategoryAdapter getCategoriesAdapter() {
        return categoriesAdapter;
    }

    private RelativeLayout getEmptyView() {
        return emptyView;
    }

    /**
     * Goes straight to selectTab, so a tab switch has the same reset-and-reload effect.
     */
    private void switchTab(int tab) {
        selectTab(tab);
    }
}
