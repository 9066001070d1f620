/*
 * Shows the signed-in seller's shop summary and a paged list of the seller's orders, with results
 * coming back from background jobs as EventBus events on the main thread. onCreate binds the
 * views, wires the buttons and search, registers a local receiver for push banners, calls
 * setupAdapter (which queues orders page 0 at once) and queues the shop-details job. A successful
 * ShopDetailsEvent fills the shop fields, loads the image with an authorization header, rebuilds
 * the orders list from page 0 again, and enables the add-product and cart areas; a failure dims
 * them and shows the add-shop button. Paging state (currentPage, loadingMore, endReached) is
 * shared by the scroll listener, the search handlers, onActivityResult and the orders result
 * handler, and each reset path zeroes the page and empties the adapter before calling loadOrders.
 * EventBus registration happens in onStart and is undone only in onDestroy.
 */
package com.zenvinix.mobile.activity;

import app.jobs.GetSellerOrdersJob;
import app.jobs.MarketplaceShopRegistrationJob;
import app.jobs.ShopDetailsJob;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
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

import androidx.appcompat.widget.AppCompatImageView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import app.adapters.MarketplaceCategoryAdapter2;
import app.adapters.MarketplaceSellerOrdersAdapter;
import app.callback.DrawerNotificationItem;
import app.dialog.CheckBoxDialog;
import app.dialog.DrawerMenuFragment;
import app.events.AddToCartResult;
import app.events.NamedEntryList;
import app.events.NamedNodeList;
import app.events.ShopDetailsEvent;
import app.cart.MarketplaceShop;
import app.cart.Order;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import notification.NotificationHelper;
import app.config.AppConstants;
import app.model.AccountInfo;
import app.model.ProfileUpdate;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MarketplaceSellerShopAndProductsActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener,
        BaseActivity.TabSelectionListener,
        BaseActivity.KeyboardVisibilityListener,
        CheckBoxDialog.CheckBoxDialogListener {
    public final static String TAG = MarketplaceSellerShopAndProductsActivity.class.getSimpleName();

    /**
     * True while a scroll-triggered page request is outstanding. It decides whether the orders
     * result is appended or replaces the list, and it is cleared when that result is handled or
     * when loadOrders finds no network.
     */
    private boolean loadingMore;
    /**
     * Set once a page returns fewer than 10 orders, no orders or a failure; while true, the scroll
     * listener requests no further pages.
     */
    private boolean endReached;
    /**
     * Zero-based index of the last requested orders page, raised by one per scroll load and set
     * back to 0 whenever the list is rebuilt.
     */
    private int currentPage;

    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;

    private LinearLayout backButton;

    private RelativeLayout searchBar;
    private LinearLayout searchClose;
    private LinearLayout searchUnderline;
    private LinearLayout searchIcon;
    private AutoCompleteTextView searchInput;

    private RelativeLayout emptyView;

    private RelativeLayout cartLayout;
    private RecyclerView categoriesRecyclerView;
    private MarketplaceCategoryAdapter2 categoriesAdapter;

    /**
     * Set only by a successful ShopDetailsEvent, so it stays null until then and the products
     * button passes whatever is held at click time.
     */
    private MarketplaceShop shop;
    private CustomFontTextView shopNameText;
    private CustomFontTextView shopDescriptionText;
    private CustomFontTextView openingHoursText;
    private CustomFontTextView conditionText;
    private CustomFontTextView mobileNumberText;

    private RelativeLayout addProductLayout;
    private CustomFontButton addShopButton;
    private CustomFontButton productsButton;

    private CustomFontButton pastOrdersButton;

    private RecyclerView ordersRecyclerView;
    private MarketplaceSellerOrdersAdapter ordersAdapter;

    private AppCompatImageView shopImageView;

    private LinearLayout shopDetailsLayout;

    /**
     * Recomputed on every scroll as whether the orders list can no longer scroll down.
     */
    private boolean atBottom = false;
    private boolean categoriesEndReached = false;
    /**
     * Chooses append or replace in the NamedNodeList handler, which clears it after each result.
     */
    private boolean loadingCategories = false;

    @Override
    public void onBackPressed() {
        // Back closes this screen directly, the same as the back button and onBackClicked.
        finish();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.marketplace_seller_shop_and_products_activity);

        shopImageView = findViewById(R.id.ivShopImage);
        productsButton  = findViewById(R.id.btnProducts);

        shopDetailsLayout = findViewById(R.id.llShopDetailsMain);
        // Stays hidden until a successful ShopDetailsEvent shows it.
        shopDetailsLayout.setVisibility(View.GONE);

        addShopButton = findViewById(R.id.btnAddShop);
        // Shown only by the shop-details handler when no shop is loaded.
        addShopButton.setVisibility(View.GONE);
        addShopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The registration job is queued and the add-shop screen opened at once; this
                // screen does not wait for the job's result.
                jobManager.addJobInBackground(new MarketplaceShopRegistrationJob());
                startActivity(new Intent(MarketplaceSellerShopAndProductsActivity.this, MarketplaceAddNewShopActivity.class));
            }
        });

        addProductLayout = findViewById(R.id.rlAddProduct);
        cartLayout = findViewById(R.id.rlCart);

        productsButton = findViewById(R.id.btnProducts);
        productsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the current shop to the products screen as DATA; before shop details
                // arrive this value is null.
                startActivity(new Intent(MarketplaceSellerShopAndProductsActivity.this, MarketplaceSellerAddedProductsActivity.class).putExtra("DATA", shop));
            }
        });

        shopNameText = findViewById(R.id.tvShopName);
        shopDescriptionText = findViewById(R.id.tvShopDescription);
        openingHoursText = findViewById(R.id.tvOpeningHours);
        conditionText = findViewById(R.id.tvCondition);
        mobileNumberText = findViewById(R.id.tvMobileNumber);

        setupShopView();

        categoriesRecyclerView = findViewById(R.id.rvCategories);

        pastOrdersButton = findViewById(R.id.btnPastOrders);
        pastOrdersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 401 makes onActivityResult call setupShopView when the past-orders
                // screen returns.
                startActivityForResult(new Intent(MarketplaceSellerShopAndProductsActivity.this, MarketplaceSellerPastOrdersActivity.class), 401);
            }
        });

        ordersRecyclerView = findViewById(R.id.rvPrivateCampaigns);

        searchBar = findViewById(R.id.rlSearchBar);
        searchClose = findViewById(R.id.llSearchClose);
        searchUnderline = findViewById(R.id.llSearchUnderline);
        searchIcon = findViewById(R.id.llSearchIcon);
        searchInput = findViewById(R.id.actvSearch);

        emptyView = findViewById(R.id.rlEmpty);
        // Hidden at start; the result handlers set it from the adapter's item count.
        emptyView.setVisibility(View.GONE);

        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        backButton = findViewById(R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Needs drawerView and drawerLayout bound first; onNotificationsUpdated later replaces the
        // notification row inside drawerView.
        setupNavigationDrawer(drawerView, drawerLayout);
        setKeyboardVisibilityListener(this);

        // Starting hidden also empties the input and hides the keyboard.
        toggleSearchBar(false);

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
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a new query; loadOrders reads the input
                // text itself as the search term.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    atBottom = false;
                    endReached = false;
                    currentPage = 0;

                    emptyView.setVisibility(View.GONE);

                    // Emptying the adapter first means the replace result lands on a blank list
                    // even if the new query returns nothing.
                    ordersAdapter.setOrders(new ArrayList<>());
                    ordersAdapter.notifyDataSetChanged();

                    loadOrders(false, currentPage);
                }

                // Returning false lets the default editor action handling run too.
                return false;
            }
        });

        searchClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the bar empties the input, so the reload below asks for orders with an
                // empty search string.
                toggleSearchBar(false);

                endReached = false;
                currentPage = 0;

                emptyView.setVisibility(View.GONE);

                ordersAdapter.setOrders(new ArrayList<>());
                ordersAdapter.notifyDataSetChanged();

                loadOrders(false, currentPage);
            }
        });

        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the bar only shows it; no query runs until the search action.
                toggleSearchBar(true);
            }
        });

        // Matched by the unregister call in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

        categoriesRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        categoriesAdapter = new MarketplaceCategoryAdapter2(this);

        categoriesRecyclerView.setAdapter(categoriesAdapter);

        // Attached before setupAdapter installs the adapter; the listener reads the ordersAdapter
        // field at scroll time, so later replacement adapters are used.
        setupScrollListener();

        // Builds the orders adapter and queues page 0 right away, before shop details arrive; the
        // shop-details handler calls it again on success.
        setupAdapter(2);

        loadShopDetails();
    }

    @Override
    protected void onDestroy() {
        // Drops the push receiver registered in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    private void loadShopDetails() {
        // The indicator is hidden in the ShopDetailsEvent handler, on success or failure.
        showLoading();

        // Its result arrives as a ShopDetailsEvent in
        // onGetMarketplaceShopDetailsWebJobCompletedEvent.
        jobManager.addJobInBackground(new ShopDetailsJob());
    }

    /**
     * page is passed to the job as is, starting at 0. The loading indicator is shown only when
     * flag is false. Without network, nothing is queued and a snackbar is shown instead; a scroll
     * load is cleared with its page stepped back.
     */
    private void loadOrders(final boolean flag, final int page) {
        if (requiresNetwork()) {
            // The search term is read when each page is queued, so every page of a search uses the
            // input text present at that moment.
            jobManager.addJobInBackground(new GetSellerOrdersJob(page, searchInput.getText().toString()));

            if (!flag) {
                showLoading();
            }
        } else {
            hideLoading();

            showSnackbar(emptyView, getString(R.string.no_internet_connetion));
            // Example: a scroll load of page 3 while offline sets currentPage back to 2, so the
            // next scroll asks for page 3 again.
            if (loadingMore) {
                loadingMore = false;
                currentPage--;
            }
        }
    }

    /**
     * Resets paging, installs a fresh single-column orders adapter and queues page 0.
     */
    private void setupAdapter(final int type) {
        endReached = false;
        currentPage = 0;
        loadingMore = false;

        // The language id defaults to 15 when none is stored; the adapter also receives the stored
        // access token, empty if absent.
        int languageId = preferences.getInt("SELECTED_LANGUAGE", 15);

        // A grid with one span gives a single vertical column of orders.
        ordersRecyclerView.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false));
        ordersAdapter = new MarketplaceSellerOrdersAdapter(this, new ArrayList<>(), languageId, preferences.getString(AppConstants.ACCESS_TOKEN, ""));
        currentPage = 0;

        // Tapping an order opens the ongoing-order screen with that order as DATA.
        ordersAdapter.setListener(new MarketplaceSellerOrdersAdapter.OnOrderClickListener() {
            @Override
            public void onOrderClick(Order order) {
                Intent intent = new Intent(MarketplaceSellerShopAndProductsActivity.this, MarketplaceSellerOngoingOrderActivity.class);
                intent.putExtra("DATA", order);

                startActivity(intent);
            }
        });

        ordersRecyclerView.setAdapter(ordersAdapter);

        loadOrders(false, currentPage);
    }

    private void setupScrollListener() {

        ordersRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            // loads the next page once the list is scrolled to its end
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // canScrollVertically(1) turns false once nothing is left below, so atBottom is
                // true at the end of the list.
                atBottom = !ordersRecyclerView.canScrollVertically(1);

                // Blocks duplicate requests: while loadingMore is true further scroll events do
                // nothing until the result clears it, and an empty list never pages.
                if (!atBottom || endReached || loadingMore || ordersAdapter.getItemCount() <= 0) {
                    return;
                }

                loadingMore = true;

                // Example: after page 0 brought 10 orders, reaching the bottom sets currentPage to
                // 1 and requests page 1 with no loading indicator.
                currentPage++;

                loadOrders(loadingMore, currentPage);
            }
        });
    }

    private void setupShopView() {
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onDrawerClicked() {
        // Opens the drawer from the right edge.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onNotificationsUpdated() {
        String items = preferences.getString("in_app_notifications", "");
        int num = 0;
        // Notifications are kept as one string split by newline, space, newline; "a\n \nb" counts
        // 2. The length check makes an empty string count 0, since splitting it would yield one
        // element.
        if (items.length() > 0) {
            num = items.split("\n \n").length;
        }

        if (drawerView != null) {
            // Replaces the row at the fixed notification position so the drawer shows the new
            // count.
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, num));
        }
    }

    @Override
    public void setTabSelected(final boolean flag) {
    }

    @Override
    public void onKeyboardVisibilityChanged(final boolean flag) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 301 rebuilds the orders list from page 0, the same way a new search does.
        if (requestCode == 301) {
            atBottom = false;
            endReached = false;
            currentPage = 0;

            emptyView.setVisibility(View.GONE);

            ordersAdapter.setOrders(new ArrayList<>());
            ordersAdapter.notifyDataSetChanged();

            loadOrders(false, currentPage);
        } else if (requestCode == 401) {
            // 401 is the past-orders screen returning.
            setupShopView();
        }
    }

    @Override
    public void onPositive(int id, boolean status) {

    }

    @Override
    public void onNegative(int id, boolean status) {

    }

    @Override
    public void onStart() {
        super.onStart();

        // EventBus throws if this subscriber is already registered, and that case is swallowed
        // here. onDestroy unregisters, so job results are still delivered while the screen is stopped.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            // Only ProfileUpdate or AccountInfo payloads build a banner; any other payload returns
            // before the banner is colored or shown.
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                    ProfileUpdate profileUpdate = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    // Builds the banner on the orders list, passing the update's address.
                    NotificationHelper.make(ordersRecyclerView, MarketplaceSellerShopAndProductsActivity.this, NotificationHelper.TYPE_DEFAULT, profileUpdate.getAddress(), NotificationHelper.TYPE_DEFAULT);
                } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                    AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    // Same banner, passing the account name instead.
                    NotificationHelper.make(ordersRecyclerView, MarketplaceSellerShopAndProductsActivity.this, NotificationHelper.TYPE_DEFAULT, accountInfo.getAccountName(), NotificationHelper.TYPE_DEFAULT);
                } else {
                    return;
                }

                // Runs after either NotificationHelper.make call above, coloring and then showing the banner just
                // built.
                NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                NotificationHelper.getInstance().show();
            }
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMarketplaceSellerOrdersWebJobCompletedEvent(NamedEntryList event) {
        // Every orders result hides the indicator, even for scroll loads that never showed it.
        hideLoading();

        if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (event.getEntries() != null && event.getEntries().size() > 0) {
                // A page shorter than 10 is taken as the last; 7 orders set endReached, while
                // exactly 10 leave paging open, so a list of exactly 10 costs one more request
                // that comes back empty.
                if (event.getEntries().size() < 10) {
                    endReached = true;
                }

                // loadingMore tells a scroll page, which is appended, from a fresh load, which
                // replaces the list.
                if (loadingMore) {
                    ordersAdapter.addOrders(event.getEntries());
                } else {
                    ordersAdapter.setOrders(event.getEntries());
                }

                ordersAdapter.notifyDataSetChanged();
            } else {
                // An empty scroll page keeps the orders already shown; an empty fresh load clears
                // them.
                if (!loadingMore) {
                    ordersAdapter.setOrders(new ArrayList<>());
                }
                ordersAdapter.notifyDataSetChanged();

                endReached = true;
            }
        } else {
            if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                // A temporarily-unavailable status opens the maintenance screen instead of showing
                // the empty view.
                openMaintenance("");
            } else {
                endReached = true;

                emptyView.setVisibility(View.VISIBLE);
            }
        }

        // Final visibility follows the adapter count, so after a failed scroll load the earlier
        // orders stay visible and the empty view set just above is hidden again.
        if (ordersAdapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

        // Cleared last so the next scroll to the bottom can request again.
        loadingMore = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMarketplaceShopDetailsWebJobCompletedEvent(ShopDetailsEvent event) {
        hideLoading();

        // A shop is taken only when the status matches SUCCESS, ignoring case, and a shop object
        // is present; otherwise the add-shop state below is shown.
        if (event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS) && event.getShop() != null) {
            shop = event.getShop();

            shopNameText.setText(shop.getName());
            shopDescriptionText.setText(shop.getDescription());
            // The opening hours get a localized prefix and a space before them.
            openingHoursText.setText(getString(R.string.shop_opened_colon) + " " + shop.getOpeningHours());
            conditionText.setText(shop.getAddress());
            mobileNumberText.setText(shop.getPhoneNumber());

            mobileNumberText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_DIAL opens the dialer with the number and needs no run-time permission.
                    Intent intent = new Intent (Intent.ACTION_DIAL);
                    // Reads the shop field at click time, so a later reload changes the dialed
                    // number.
                    intent.setData (Uri.parse ("tel:" + shop.getPhoneNumber()));
                    startActivity(intent);
                }
            });

            // A null or empty image name falls back to the bundled marketplace drawable.
            if (shop.getImageName() != null && !shop.getImageName().equalsIgnoreCase("")) {
                // The image URL is the base URL, the profile-image path and the image name joined
                // with no separator added.
                String imgUrl = AppConstants.BASE_URL + AppConstants.GET_PROFILE_IMAGE + shop.getImageName();

                GlideUrl request = new GlideUrl(imgUrl,
                        new LazyHeaders.Builder()
                                .addHeader(AppConstants.AUTHORIZATION, preferences.getString(AppConstants.ACCESS_TOKEN, ""))
                                .build());

                // A small spinning drawable serves as the placeholder while Glide fetches the
                // image.
                CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(this);
                circularProgressDrawable.setStrokeWidth(8f);
                circularProgressDrawable.setCenterRadius(10f);
                circularProgressDrawable.start();

                Glide.with(this)
                        .load(request)
                        .apply(new RequestOptions().placeholder(circularProgressDrawable))
                        .into(shopImageView);
            } else {
                shopImageView.setVisibility(View.VISIBLE);
                shopImageView.setImageDrawable(getResources().getDrawable(R.drawable.marketplace));
            }

            // Rebuilds the orders list now that the shop is known, queuing page 0 again.
            setupAdapter(2);

            if (shop != null) {
                shopDetailsLayout.setVisibility(View.VISIBLE);
                addShopButton.setVisibility(View.GONE);

                // Full opacity and enabled state mark the add-product and cart areas usable; the
                // failure path disables them at half opacity.
                addProductLayout.setEnabled(true);
                addProductLayout.setAlpha(1f);
                cartLayout.setEnabled(true);
                cartLayout.setAlpha(1f);
            } else {
                shopDetailsLayout.setVisibility(View.GONE);
                addShopButton.setVisibility(View.VISIBLE);

                addProductLayout.setEnabled(false);
                addProductLayout.setAlpha(0.5f);
                cartLayout.setEnabled(false);
                cartLayout.setAlpha(0.5f);
            }
        } else {
            shopDetailsLayout.setVisibility(View.GONE);
            addShopButton.setVisibility(View.VISIBLE);

            addProductLayout.setEnabled(false);
            addProductLayout.setAlpha(0.5f);
            cartLayout.setEnabled(false);
            cartLayout.setAlpha(0.5f);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMarketplaceSubCategoriesWebJobCompletedEvent(NamedNodeList event) {
        hideLoading();

        if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (event.getNodes() != null && event.getNodes().size() > 0) {
                // Categories use the same rule as orders: fewer than 10 in a page ends paging.
                if (event.getNodes().size() < 10) {
                    categoriesEndReached = true;
                }

                if (loadingCategories) {
                    categoriesAdapter.addCategories(event.getNodes());
                } else {
                    categoriesAdapter.setCategories(event.getNodes());
                }

                categoriesAdapter.notifyDataSetChanged();
            } else {
                // An empty categories result clears the list even while loadingCategories is true.
                categoriesAdapter.setCategories(new ArrayList<>());
                categoriesAdapter.notifyDataSetChanged();

                categoriesEndReached = true;
            }
        } else {
            if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                openMaintenance("");
            } else {
                categoriesEndReached = true;

                emptyView.setVisibility(View.VISIBLE);
            }
        }

        // The empty view is shared with the orders list, so the category count also sets its
        // visibility.
        if (categoriesAdapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

        loadingCategories = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostMarketplaceAddProductToCartWebJobCompletedEvent(AddToCartResult event) {
        // An add-to-cart result only hides the indicator.
        hideLoading();
    }

    private void toggleSearchBar(final boolean flag) {
        searchClose.setVisibility(flag ? View.VISIBLE : View.GONE);
        searchClose.setVisibility(flag ? View.VISIBLE : View.GONE);
        searchBar.setVisibility(flag ? View.VISIBLE : View.GONE);
        searchUnderline.setVisibility(flag ? View.VISIBLE : View.GONE);

        // Closing clears the input and hides the keyboard, so later order loads search with an
        // empty term.
        if (!flag) {
            searchInput.setText("");
            hideKeyboardFromFocus(this);
        }
    }
}
