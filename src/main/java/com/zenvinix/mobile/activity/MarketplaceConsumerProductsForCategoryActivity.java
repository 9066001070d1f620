/*
 * Shows one product list for a sub-category, chosen by the TYPE intent extra: 1 fills a deals
 * list, 2 a trending list, 3 a favourites list and 4 a searchable product list. onCreate binds the
 * views, wires the back, tab and search controls and registers a local push receiver. It then
 * calls setupCategoryTab, which builds the adapter for the chosen type and queues a background job
 * for the first page. Results come back as EventBus events handled on the main thread, and they
 * reach this screen only between onStart and onStop. Each list keeps its own page counter, end
 * flag and load-more flag, and a page with fewer than 10 items marks the end of that list.
 */
package com.zenvinix.mobile.activity;

import android.view.Gravity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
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

import app.adapters.MarketplaceProductAdapter;
import app.adapters.ProductSelectAdapter;

import app.callback.DrawerNotificationItem;

import app.config.AppConstants;
import app.config.CryptoUtils;

import app.dialog.CheckBoxDialog;
import app.dialog.DrawerMenuFragment;

import app.events.FeatureList;
import app.events.FeatureSet;
import app.events.NamedCategoryList;
import app.events.NamedFeatureList;

import app.jobs.FavouriteProductsJob;
import app.jobs.MarketplaceDealsJob;
import app.jobs.MarketplaceProductsJob;
import app.jobs.TrendingJob;

import app.cart.CartItem2;
import app.cart.CountrySection;
import app.cart.MarketplaceProduct;

import app.model.AccountInfo;
import app.model.ProfileUpdate;

import notification.NotificationHelper;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the drawer, tab, keyboard and check-box dialog callbacks from its base and dialogs.
 * The tab, keyboard and dialog callbacks have empty bodies here, so those events change nothing on
 * this screen.
 */
public class MarketplaceConsumerProductsForCategoryActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, BaseActivity.KeyboardVisibilityListener, CheckBoxDialog.CheckBoxDialogListener {
    public static final String TAG = MarketplaceConsumerProductsForCategoryActivity.class.getSimpleName();

    /**
     * Shared by all four list types: whichever adapter setupCategoryTab installs decides what it
     * shows. The push receiver also uses it as the anchor view for its banners.
     */
    private RecyclerView productsRecyclerView;

    private PlaceHolderView drawerPlaceHolder;
    private DrawerLayout drawerLayout;

    private LinearLayout backButton;

    private RelativeLayout myOrdersContainer;
    private RelativeLayout marketplaceContainer;
    private RelativeLayout campaignLayout;
    private RelativeLayout searchBarLayout;
    private LinearLayout searchCloseLayout;
    private LinearLayout searchIconLayout;
    private LinearLayout searchUnderlineLayout;

    /**
     * Its current text is sent as the query string by every request method, not just the product
     * search. After toggleSearchBar(false) in onCreate it is empty, so the first request of any
     * type carries an empty query.
     */
    private AutoCompleteTextView searchEditText;
    /**
     * Shown when the product list ends up with no items. It is also the anchor for the offline
     * snackbar shown by each request method.
     */
    private RelativeLayout emptyLayout;

    private LinearLayout marketplaceTabLayout;
    private CustomFontTextView marketplaceTab;
    private LinearLayout myOrdersLayout;
    private CustomFontTextView myOrdersTab;
    private CustomFontTextView subCategoryNameText;

    /**
     * Created only when listType is 3. It takes CartItem2 entries rather than MarketplaceProduct,
     * so it needs its own listener type.
     */
    private MarketplaceProductAdapter favouritesAdapter;

    private boolean isSearching = false;
    private boolean isInitialLoadDone = false;
    private boolean isRefreshing = false;
    private boolean isSearchPending = false;

    /**
     * Page numbers passed to the request methods. setupCategoryTab sets the matching one to 0, and
     * the product counter is also reset to 0 before each search reload.
     */
    private int productsPage;
    private int trendingPage;
    private int featuredPage;
    private int favouritesPage = 0;

    /**
     * Set to true when a response is empty, shorter than 10 items, or not a success. Only
     * productsEnded is set back to false, by the search, close and 301-result paths.
     */
    private boolean productsEnded;
    private boolean trendingEnded;
    private boolean featuredEnded;
    private boolean favouritesEnded = false;

    /**
     * When a flag is true, its response handler appends the new page with addItems or addProducts;
     * when false, the page replaces the list. Each handler clears its own flag once it has
     * processed a response.
     */
    private boolean isFavouritesLoadMore;
    private boolean isProductsLoadMore;
    private boolean isTrendingLoadMore;
    private boolean isFeaturedLoadMore;

    /**
     * Only the adapter matching listType is created in setupCategoryTab; the other two stay null
     * for the life of the screen.
     */
    private ProductSelectAdapter productsAdapter;
    private ProductSelectAdapter trendingAdapter;
    private ProductSelectAdapter featuredAdapter;

    /**
     * languageId falls back to 15 when no language has been saved, and it is handed to whichever
     * adapter is built. listType stays 0 when the TYPE extra is absent, and setupCategoryTab then
     * builds no adapter and sends no request.
     */
    private int languageId = 0;
    private int listType = 0;

    /**
     * Read from the SUB_CAT extra. Its id is passed to every job, so every list on this screen is
     * scoped to this sub-category.
     */
    private CountrySection subCategory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.marketplace_consumer_products_for_category_activity);

        if (getIntent().hasExtra("TYPE")) {
            listType = getIntent().getIntExtra("TYPE", 0);
        }

        if (getIntent().hasExtra("SUB_CAT")) {
            subCategory = (CountrySection) getIntent().getSerializableExtra("SUB_CAT");
        }

        languageId = this.preferences.getInt("SELECTED_LANGUAGE", 15);

        this.marketplaceContainer = findViewById(R.id.rlPrivateCampaigns);
        this.myOrdersContainer = findViewById(R.id.rlMyOrders);

        this.marketplaceTabLayout = findViewById(R.id.llMarketplace);
        this.marketplaceTab = findViewById(R.id.tvMarketplace);
        this.myOrdersTab = findViewById(R.id.tvMyOrders);
        this.myOrdersLayout = findViewById(R.id.llMyOrders);
        this.subCategoryNameText = findViewById(R.id.tvSubCategoryName);

        // Both tab areas call the same method. It always highlights the marketplace tab and
        // rebuilds the list, so a tap on either one resets the page to 0 and requests the first
        // page again.
        this.marketplaceTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupCategoryTab();
            }
        });

        this.myOrdersLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupCategoryTab();
            }
        });
        this.productsRecyclerView = findViewById(R.id.rvPrivateCampaigns);
        this.campaignLayout = findViewById(R.id.rlCampaign);
        this.searchBarLayout = findViewById(R.id.rlSearchBar);
        this.searchCloseLayout = findViewById(R.id.llSearchClose);
        this.searchUnderlineLayout = findViewById(R.id.llSearchUnderline);
        this.searchIconLayout = findViewById(R.id.llSearchIcon);
        this.searchEditText = findViewById(R.id.actvSearch);
        this.emptyLayout = findViewById(R.id.rlEmpty);
        // Hidden until a response arrives, so an empty-state view does not flash before data is
        // loaded.
        this.emptyLayout.setVisibility(View.GONE);
        this.drawerPlaceHolder = findViewById(R.id.drawerView);
        this.drawerLayout = findViewById(R.id.drawerLayout);
        this.backButton = findViewById(R.id.btnBack);

        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setupNavigationDrawer(this.drawerPlaceHolder, this.drawerLayout);
        setKeyboardVisibilityListener(this);
        // Starts with the close button hidden and the text cleared. This keeps the initial request
        // from carrying leftover text.
        toggleSearchBar(false);

        // The callbacks are empty, so typing alone sends nothing. A search is sent only from the
        // editor action and the close button.
        this.searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The search runs only when productsAdapter exists, which is the listType 4 case. It
        // resets the page to 0, clears the end flag, empties the list and requests with isLoadMore
        // false, so the loading indicator is shown. Returning false leaves the action unconsumed,
        // so the keyboard's default handling still runs.
        this.searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // 3 is the IME search action
                if (actionId == 3 && productsAdapter != null) {
                    isSearching = false;
                    productsEnded = false;
                    productsPage = 0;
                    emptyLayout.setVisibility(View.GONE);
                    // The list is emptied before the request so old results are not shown under
                    // the new query. Because isProductsLoadMore is false, the response then
                    // replaces the list rather than appending to it.
                    productsAdapter.setItems(new ArrayList());
                    productsAdapter.notifyDataSetChanged();
                    requestProducts(false, productsPage);
                }
                return false;
            }
        });

        // toggleSearchBar(false) runs first, which clears the text field. requestProducts then
        // reads an empty query and reloads the unfiltered first page. Without a product adapter,
        // only the bar is closed.
        this.searchCloseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSearchBar(false);
                if (productsAdapter == null) {
                    return;
                }
                productsEnded = false;
                productsPage = 0;
                emptyLayout.setVisibility(View.GONE);
                productsAdapter.setItems(new ArrayList());
                productsAdapter.notifyDataSetChanged();
                requestProducts(false, productsPage);
            }
        });
        // Only reveals the close button; no request is sent until the search action fires.
        this.searchIconLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSearchBar(true);
            }
        });

        // Registered here and unregistered in onDestroy, so push banners can appear whenever the
        // activity exists, even while it is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.pushReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

        setupPlaceholders();
        // Builds the list for listType and queues its first page. This must run after all the
        // views above are bound, because it changes their colours and visibility.
        setupCategoryTab();
        refreshNotificationCount();
    }


    @Override
    protected void onDestroy() {
        // Unregisters the receiver registered in onCreate, so the destroyed activity is no longer
        // held by the broadcast manager.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.pushReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    private void setupPlaceholders() {
    }

    @Override
    public void onDrawerClicked() {
        // 5 is Gravity.RIGHT
        this.drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Highlights the marketplace tab, shows the marketplace container and hides the orders
     * container. It then builds the list for listType. Each branch sets a vertical layout manager
     * and creates a fresh adapter with an empty list, the language id and the stored access token
     * (empty string if none). It resets that list's page to 0, sets a listener and sends the first
     * request with isLoadMore true. For type 4, that true value means requestProducts skips
     * showLoading on the first load, while search reloads pass false and do show it.
     */
    private void setupCategoryTab() {
        this.marketplaceTabLayout.setBackgroundColor(getResources().getColor(R.color.app_color_blue));
        this.marketplaceTab.setTextColor(getResources().getColor(R.color.colorWhite));

        this.myOrdersLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
        this.myOrdersTab.setTextColor(getResources().getColor(R.color.colorPrimaryTextPurple));

        this.marketplaceContainer.setVisibility(View.VISIBLE);
        this.myOrdersContainer.setVisibility(View.GONE);

        if(this.listType == 1) {
            this.productsRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            this.featuredAdapter = new ProductSelectAdapter(this, new ArrayList(), this.languageId, this.preferences.getString(AppConstants.ACCESS_TOKEN, ""));
            this.featuredPage = 0;
            // Both the product tap and the add-to-cart tap open the details screen. The product is
            // not added to a cart from the list itself.
            this.featuredAdapter.setListener(new ProductSelectAdapter.ProductSelectListener() {
                @Override
                public void onProductClick(MarketplaceProduct product) {
                    Intent intent = new Intent(MarketplaceConsumerProductsForCategoryActivity.this, MarketplaceConsumerProductDetailsActivity.class);
                    intent.putExtra("DATA", product);
                    // Request code 401 makes onActivityResult refresh the notification count when
                    // the details screen returns.
                    startActivityForResult(intent, 401);
                }

                @Override
                public void onAddToCart(MarketplaceProduct product) {
                    Intent intent = new Intent(MarketplaceConsumerProductsForCategoryActivity.this, MarketplaceConsumerProductDetailsActivity.class);
                    intent.putExtra("DATA", product);
                    startActivityForResult(intent, 401);
                }
            });
            this.productsRecyclerView.setAdapter(this.featuredAdapter);
            // requestFeaturedProducts ignores its isLoadMore argument, so this first load never
            // shows the loading indicator.
            requestFeaturedProducts(true, this.featuredPage);
        }

       else if(this.listType == 2) {
            this.productsRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            this.trendingAdapter = new ProductSelectAdapter(this, new ArrayList(), this.languageId, this.preferences.getString(AppConstants.ACCESS_TOKEN, ""));
            this.trendingPage = 0;
            this.trendingAdapter.setListener(new ProductSelectAdapter.ProductSelectListener() {
                @Override
                public void onProductClick(MarketplaceProduct product) {
                    Intent intent = new Intent(MarketplaceConsumerProductsForCategoryActivity.this, MarketplaceConsumerProductDetailsActivity.class);
                    intent.putExtra("DATA", product);
                    startActivityForResult(intent, 401);
                }

                @Override
                public void onAddToCart(MarketplaceProduct product) {
                    Intent intent = new Intent(MarketplaceConsumerProductsForCategoryActivity.this, MarketplaceConsumerProductDetailsActivity.class);
                    intent.putExtra("DATA", product);
                    startActivityForResult(intent, 401);
                }
            });
            this.productsRecyclerView.setAdapter(this.trendingAdapter);
            requestTrendingProducts(true, this.trendingPage);
        }

        else if(this.listType == 3) {
            this.productsRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            // Favourites use a different adapter type whose callbacks receive a CartItem2, so the
            // product is taken out with getShopProduct() before it is passed on.
            this.favouritesAdapter = new MarketplaceProductAdapter(this, new ArrayList(), this.languageId, this.preferences.getString(AppConstants.ACCESS_TOKEN, ""));
            this.favouritesPage = 0;
            this.favouritesAdapter.setListener(new MarketplaceProductAdapter.ProductListener() {
                @Override
                public void onProductClick(CartItem2 cartItem) {
                    Intent intent = new Intent(MarketplaceConsumerProductsForCategoryActivity.this, MarketplaceConsumerProductDetailsActivity.class);
                    intent.putExtra("DATA", cartItem.getShopProduct());
                    startActivityForResult(intent, 401);
                }
                @Override
                public void onAddToCart(CartItem2 cartItem) {
                    Intent intent = new Intent(MarketplaceConsumerProductsForCategoryActivity.this, MarketplaceConsumerProductDetailsActivity.class);
                    intent.putExtra("DATA", cartItem.getShopProduct());
                    startActivityForResult(intent, 401);
                }
            });
            this.productsRecyclerView.setAdapter(this.favouritesAdapter);
            requestFavourites(true, this.favouritesPage);
        }

        else if(this.listType == 4) {
            this.productsRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            this.productsAdapter = new ProductSelectAdapter(this, new ArrayList(), this.languageId, this.preferences.getString(AppConstants.ACCESS_TOKEN, ""));
            this.productsPage = 0;
            this.productsAdapter.setListener(new ProductSelectAdapter.ProductSelectListener() {
                @Override
                public void onProductClick(MarketplaceProduct product) {
                    Intent intent = new Intent(MarketplaceConsumerProductsForCategoryActivity.this, MarketplaceConsumerProductDetailsActivity.class);
                    intent.putExtra("DATA", product);
                    startActivityForResult(intent, 401);
                }

                @Override
                public void onAddToCart(MarketplaceProduct product) {
                    Intent intent = new Intent(MarketplaceConsumerProductsForCategoryActivity.this, MarketplaceConsumerProductDetailsActivity.class);
                    intent.putExtra("DATA", product);
                    startActivityForResult(intent, 401);
                }
            });
            this.productsRecyclerView.setAdapter(this.productsAdapter);
            requestProducts(true, this.productsPage);
        }
    }

    /**
     * Fills productsAdapter. EventBus picks a handler by the event's class, so this method and the
     * NamedFeatureList one can share a name. Names are compared ignoring case, and a null name
     * counts as a failure, not maintenance. For example, a first page of 10 items leaves
     * productsEnded false, and a following page of 7 items is appended when the load-more flag is
     * set and marks the end.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMarketplaceConsumerProductsWebJobCompletedEvent(FeatureList featureList) {
        hideLoading();
        if (featureList.getName() != null && featureList.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (featureList.getFeatures() == null || featureList.getFeatures().size() <= 0) {
                this.productsAdapter.setItems(new ArrayList());
                this.productsAdapter.notifyDataSetChanged();
                this.productsEnded = true;
            } else {
                // a page shorter than 10 items is the last one
                if (featureList.getFeatures().size() < 10) {
                    this.productsEnded = true;
                }
                if (this.isProductsLoadMore) {
                    this.productsAdapter.addItems(featureList.getFeatures());
                } else {
                    this.productsAdapter.setItems(featureList.getFeatures());
                }
                this.productsAdapter.notifyDataSetChanged();
            }
        } else if (featureList.getName() == null || !featureList.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            this.productsEnded = true;
            this.emptyLayout.setVisibility(View.VISIBLE);
        } else {
            openMaintenance("");
        }

        // This final count check decides the empty state. A failed request over a list that still
        // holds items therefore leaves the empty layout hidden.
        if (this.productsAdapter.getItemCount() == 0) {
            this.emptyLayout.setVisibility(View.VISIBLE);
        } else {
            this.emptyLayout.setVisibility(View.GONE);
        }
        this.isProductsLoadMore = false;
    }

    /**
     * Fills favouritesAdapter through setProducts and addProducts. The failure checks come first
     * here, but the result matches the other handlers: a failed call ends the list, maintenance
     * opens only for the temporarily-unavailable name, and a page under 10 ends paging. This
     * handler never changes the empty layout.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMarketplaceConsumerFavouritesWebJobCompletedEvent(NamedCategoryList categoryList) {
        hideLoading();
        if (categoryList.getName() == null || !categoryList.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (categoryList.getName() == null || !categoryList.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                this.favouritesEnded = true;
            } else {
                openMaintenance("");
            }
        } else if (categoryList.getCategories() == null || categoryList.getCategories().size() <= 0) {
            this.favouritesAdapter.setProducts(new ArrayList());
            this.favouritesAdapter.notifyDataSetChanged();
            this.favouritesEnded = true;
        } else {
            if (categoryList.getCategories().size() < 10) {
                this.favouritesEnded = true;
            }
            if (this.isFavouritesLoadMore) {
                this.favouritesAdapter.addProducts(categoryList.getCategories());
            } else {
                this.favouritesAdapter.setProducts(categoryList.getCategories());
            }
            this.favouritesAdapter.notifyDataSetChanged();
        }
        this.isFavouritesLoadMore = false;
    }

    /**
     * Fills featuredAdapter using the same success, empty, short-page and maintenance rules as the
     * product handler. It does not touch the empty layout.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMarketplaceConsumerProductsWebJobCompletedEvent(NamedFeatureList featureList) {
        hideLoading();
        if (featureList.getName() != null && featureList.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (featureList.getFeatures() == null || featureList.getFeatures().size() <= 0) {
                this.featuredAdapter.setItems(new ArrayList());
                this.featuredAdapter.notifyDataSetChanged();
                this.featuredEnded = true;
            } else {
                if (featureList.getFeatures().size() < 10) {
                    this.featuredEnded = true;
                }
                if (this.isFeaturedLoadMore) {
                    this.featuredAdapter.addItems(featureList.getFeatures());
                } else {
                    this.featuredAdapter.setItems(featureList.getFeatures());
                }
                this.featuredAdapter.notifyDataSetChanged();
            }
        } else if (featureList.getName() == null || !featureList.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            this.featuredEnded = true;
        } else {
            openMaintenance("");
        }
        this.isFeaturedLoadMore = false;
    }

    /**
     * Fills trendingAdapter using the same rules as the featured handler, keyed on the FeatureSet
     * event class.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMarketplaceConsumerTrendingWebJobCompletedEvent(FeatureSet featureSet) {
        hideLoading();
        if (featureSet.getName() != null && featureSet.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (featureSet.getFeatures() == null || featureSet.getFeatures().size() <= 0) {
                this.trendingAdapter.setItems(new ArrayList());
                this.trendingAdapter.notifyDataSetChanged();
                this.trendingEnded = true;
            } else {
                if (featureSet.getFeatures().size() < 10) {
                    this.trendingEnded = true;
                }
                if (this.isTrendingLoadMore) {
                    this.trendingAdapter.addItems(featureSet.getFeatures());
                } else {
                    this.trendingAdapter.setItems(featureSet.getFeatures());
                }
                this.trendingAdapter.notifyDataSetChanged();
            }
        } else if (featureSet.getName() == null || !featureSet.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            this.trendingEnded = true;
        } else {
            openMaintenance("");
        }
        this.isTrendingLoadMore = false;
    }

    @Override
    public void setTabSelected(boolean isSelected) {
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean visible) {
    }

    /**
     * Delegates to CryptoUtils.refreshNotifications with this activity. It is called once at
     * creation and again each time the details screen returns with code 401.
     */
    private void refreshNotificationCount() {
        CryptoUtils.refreshNotifications(this);
    }

    /**
     * Counts the stored in-app notifications by splitting on "\n \n". An empty preference gives 0
     * rather than 1, because splitting "" would yield one element. For example, "a\n \nb" gives 2.
     * The drawer entry at DRAWER_NOTIFICATION_POSITION is replaced with a new item that carries this count.
     */
    @Override
    public void onNotificationsUpdated() {
        String notifications = this.preferences.getString("in_app_notifications", "");
        int menuCount = notifications.length() > 0 ? notifications.split("\n \n").length : 0;

        // The drawer holder is checked because this callback can in principle run before onCreate
        // has bound it. Removing and adding at the same position keeps the item where it was in
        // the drawer.
        if (this.drawerPlaceHolder != null) {
            this.drawerPlaceHolder.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            this.drawerPlaceHolder.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, menuCount));
        }
    }

    /**
     * Both paths leave the bar and underline visible; the close button shows only while search is
     * open, and closing clears the text and hides the keyboard.
     */
    private void toggleSearchBar(boolean visible) {
        this.searchCloseLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        this.searchBarLayout.setVisibility(View.VISIBLE);
        this.searchUnderlineLayout.setVisibility(View.VISIBLE);
        if (!visible) {
            this.searchEditText.setText("");
            hideKeyboardFromFocus(this);
        }
    }

    /**
     * Shows an in-app banner for two payload types in the push_intent_data extra. For
     * ProfileUpdate the banner text comes from getAddress; for AccountInfo it comes from
     * getAccountName. Any other payload, or a missing one, shows nothing.
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra(AppConstants.PUSH_TYPE, 0);

            // getExtras is checked first so an intent with no extras is skipped before the
            // serializable payload is read.
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                    ProfileUpdate profileUpdate = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");

                    // The banner is built with make, anchored to the product list, then coloured
                    // blue through getInstance().getView(), and finally shown.
                    NotificationHelper.getInstance();
                    NotificationHelper.make(productsRecyclerView, MarketplaceConsumerProductsForCategoryActivity.this, NotificationHelper.TYPE_DEFAULT, profileUpdate.getAddress(), NotificationHelper.TYPE_DEFAULT);

                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                    AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");

                    NotificationHelper.getInstance();
                    NotificationHelper.make(productsRecyclerView, MarketplaceConsumerProductsForCategoryActivity.this, NotificationHelper.TYPE_DEFAULT, accountInfo.getAccountName(), NotificationHelper.TYPE_DEFAULT);

                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                }
            }
        }
    };

    /**
     * Finishes the activity directly without calling the base method. Back therefore leaves the
     * screen even while the drawer is open.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onPositive(int type, boolean autoSend) {

    }

    @Override
    public void onNegative(int type, boolean autoSend) {

    }

    /**
     * Both branches key only on requestCode, so the details screen's result code does not matter.
     * Code 301 reloads the first product page the same way the search action does, and 401
     * refreshes the notification count.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 301) {
            this.isSearching = false;
            this.productsEnded = false;
            this.productsPage = 0;
            this.emptyLayout.setVisibility(View.GONE);
            this.productsAdapter.setItems(new ArrayList());
            this.productsAdapter.notifyDataSetChanged();
            requestProducts(false, this.productsPage);
        } else if (requestCode == 401) {
            refreshNotificationCount();
        }
    }

    /**
     * Online, it queues MarketplaceProductsJob with the page, the current search text, 0L and the
     * sub-category id, and shows loading only for a fresh load (isLoadMore false). Offline, it
     * hides any loading indicator and shows the no-connection snackbar on the empty layout, so
     * nothing is queued and the flags are left as they are.
     */
    private void requestProducts(boolean isLoadMore, int page) {
        if (requiresNetwork()) {
            this.jobManager.addJobInBackground(new MarketplaceProductsJob(page, this.searchEditText.getText().toString(), 0L, subCategory.getId()));
            if (!isLoadMore) {
                showLoading();
            }
        } else {
            hideLoading();
            showSnackbar(this.emptyLayout, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Queues TrendingJob with the same arguments as requestProducts. isLoadMore is ignored, so no
     * loading indicator is shown from here. The response is handled by the method that fills
     * trendingAdapter.
     */
    private void requestTrendingProducts(boolean isLoadMore, int page) {
        if (requiresNetwork()) {
            this.jobManager.addJobInBackground(new TrendingJob(page, this.searchEditText.getText().toString(), 0L, subCategory.getId()));
        } else {
            hideLoading();
            showSnackbar(this.emptyLayout, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Queues MarketplaceDealsJob for the featured list with the same arguments. Its response is
     * handled by the method that fills featuredAdapter.
     */
    private void requestFeaturedProducts(boolean isLoadMore, int page) {
        if (requiresNetwork()) {
            this.jobManager.addJobInBackground(new MarketplaceDealsJob(page, this.searchEditText.getText().toString(), 0L, subCategory.getId()));
        } else {
            hideLoading();
            showSnackbar(this.emptyLayout, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Queues FavouriteProductsJob with the same arguments. Its response is handled by the method
     * that fills favouritesAdapter.
     */
    private void requestFavourites(boolean isLoadMore, int page) {
        if (requiresNetwork()) {
            this.jobManager.addJobInBackground(new FavouriteProductsJob(page, this.searchEditText.getText().toString(), 0L, subCategory.getId()));
        } else {
            hideLoading();
            showSnackbar(this.emptyLayout, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Registers for job result events while the screen is visible. Any exception from register is
     * swallowed, including EventBus refusing to register the same subscriber twice, so the screen
     * still opens if registration fails.
     */
    @Override
    public void onStart() {
        super.onStart();

        try {
            EventBus.getDefault().register(this);
        } catch (Throwable ignore) {
        }
    }

    /**
     * After unregistering, result events posted while the screen is stopped are not delivered
     * here. The list then keeps whatever it showed before the screen stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
