/*
 * Shows one shop's details, a horizontal strip of categories and a paged vertical list of the
 * shop's products. The shop header is filled from intent extras in onCreate, which also queues a
 * MarketplaceSubCategoriesJob. Its NamedNodeList result fills the category strip, selects the
 * first entry and then calls setupProductsList, which queues the first ShopProductsJob; the page
 * comes back as a RouteSet event. The fields pageIndex, endReached and loading are shared by the
 * scroll listener, loadProducts and the products handler. Search, category taps and results for
 * request code 301 reset them and reload page zero.
 */
package com.zenvinix.mobile.activity;

import app.jobs.MarketplaceSubCategoriesJob;
import app.jobs.ShopProductsJob;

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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.adapters.MarketplaceCategoryAdapter2;
import app.adapters.ShopCategoryAdapter;

import java.util.ArrayList;

import app.events.NamedNodeList;
import app.events.RouteSet;

import app.dialog.CheckBoxDialog;
import app.dialog.DrawerMenuFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.model.AccountInfo;
import app.model.ProfileUpdate;

import app.cart.CountrySection;
import app.cart.MarketplaceProduct;
import app.cart.MarketplaceShop;

import app.config.AppConstants;
import app.config.CryptoUtils;

import app.callback.DrawerNotificationItem;

import notification.NotificationHelper;

/**
 * Acts as drawer, tab, keyboard and checkbox-dialog listener, although several of those callbacks
 * have empty bodies here.
 */
public class MarketplaceConsumerShopAndProductsActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, BaseActivity.KeyboardVisibilityListener, CheckBoxDialog.CheckBoxDialogListener {

    public static final String TAG = "MarketplaceConsumerShopAndProductsActivity";

    // region VIEWS
    private AppCompatImageView shopImage;
    /**
     * Shown only while the cart count from updateCartBadge is above zero.
     */
    private RelativeLayout cartBadge;
    private CustomFontTextView cartItemsNumberText;
    private CustomFontTextView shopNameText;
    private CustomFontTextView shopDescriptionText;
    private CustomFontTextView openingHoursText;
    private CustomFontTextView conditionText;
    private CustomFontTextView mobileNumberText;
    private RecyclerView categoriesList;
    private RelativeLayout cartLayout;
    private RecyclerView productsList;
    private LinearLayout backButton;
    private RelativeLayout searchBar;
    private LinearLayout searchCloseButton;
    private LinearLayout searchUnderline;
    private LinearLayout searchIcon;
    private AutoCompleteTextView searchInput;
    private RelativeLayout emptyView;
    private PlaceHolderView drawerContainer;
    private DrawerLayout drawerLayout;
    // endregion VIEWS
    // region VARIABLES
    private boolean atBottom = false;
    /**
     * Set to true when a category response has fewer than 10 nodes, has none, or fails without
     * maintenance.
     */
    private boolean categoriesEndReached = false;
    /**
     * When true, the next category response is appended through addCategories instead of replacing
     * the list; it is reset to false after every category response.
     */
    private boolean replaceCategories = false;

    /**
     * Zero-based page passed to ShopProductsJob; the scroll listener increments it, and
     * loadProducts rolls it back when a scroll load fails offline.
     */
    private int pageIndex;
    /**
     * Once true, the scroll listener stops requesting pages until a search, a category tap or a
     * list rebuild sets it back to false.
     */
    private boolean endReached;
    /**
     * True only while a scroll-triggered page is pending, so repeated onScrolled calls at the
     * bottom don't request the same page twice.
     */
    private boolean loading;

    /**
     * Replaced with a new instance on every setupProductsList call, so listeners and contents from
     * the previous adapter are dropped.
     */
    private ShopCategoryAdapter productsAdapter;
    /**
     * Read from the DATA3 extra; loadProducts sends its id with every products request, so product
     * loading expects this extra.
     */
    private MarketplaceShop shopDetails;
    /**
     * Starts from the optional DATA extra and is overwritten by the first category of each
     * category response or by a tapped category.
     */
    private CountrySection selectedShop;
    private MarketplaceCategoryAdapter2 categoriesAdapter;

    // endregion VARIABLES

    // region ACTIVITY EVENTS

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Clears the product list and reloads page zero with the current search text, as if a new
        // search had been made.
        if (requestCode == 301) {
            atBottom = false;
            endReached = false;
            pageIndex = 0;
            emptyView.setVisibility(View.GONE);
            productsAdapter.setCategories(new ArrayList<>());
            productsAdapter.notifyDataSetChanged();
            loadProducts(false, pageIndex);
        } else if (requestCode == 401) {
            updateCartBadge();
        }
    }

    @Override
    public void onBackPressed() {
        // Ends this screen directly instead of using the default back handling.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.marketplace_consumer_get_shop_and_products_activity);
        // region INITIALISE VIEWS
        shopImage = (AppCompatImageView) findViewById(R.id.ivShopImage);
        cartBadge = findViewById(R.id.rlCartItemsNumber);
        cartItemsNumberText = findViewById(R.id.tvCartItemsNumber);
        shopNameText = findViewById(R.id.tvShopName);
        shopDescriptionText = findViewById(R.id.tvShopDescription);
        openingHoursText = findViewById(R.id.tvOpeningHours);
        conditionText = findViewById(R.id.tvCondition);
        mobileNumberText = findViewById(R.id.tvMobileNumber);

        // Must come after the cartBadge and cartItemsNumberText lookups above, because
        // updateCartBadge writes to both views.
        updateCartBadge();

        if (getIntent().hasExtra("DATA")) {
            selectedShop = (CountrySection) getIntent().getSerializableExtra("DATA");
        }

        // Without this extra, the header texts keep their layout defaults and no click listener is
        // set on the phone number.
        if (getIntent().hasExtra("DATA3")) {

            shopDetails = (MarketplaceShop) getIntent().getSerializableExtra("DATA3");
            shopNameText.setText(shopDetails.getName());
            shopDescriptionText.setText(shopDetails.getDescription());
            // The localized label, a single space and the hours value, joined into one string.
            openingHoursText.setText(getString(R.string.shop_opened_colon) + " " + shopDetails.getOpeningHours());
            conditionText.setText(shopDetails.getAddress());
            mobileNumberText.setText(shopDetails.getPhoneNumber());

            mobileNumberText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);

                    // ACTION_DIAL with a tel: URI opens the dialer with the number filled in and
                    // does not place the call itself.
                    intent.setData(Uri.parse("tel:" + shopDetails.getPhoneNumber()));
                    startActivity(intent);
                }
            });

            // Loads from the server only for a non-empty image name; otherwise the bundled
            // marketplace drawable is shown.
            if (shopDetails.getImageName() != null && !shopDetails.getImageName().equalsIgnoreCase("")) {
                // Prepare url and headers
                String url = AppConstants.BASE_URL + AppConstants.GET_PROFILE_IMAGE + shopDetails.getImageName();
                // The image endpoint is called with the stored access token as the authorization
                // header, or with an empty string when none is stored; GlideUrl carries these
                // headers with the request.
                LazyHeaders headers = new LazyHeaders.Builder().addHeader(AppConstants.AUTHORIZATION, preferences.getString(AppConstants.ACCESS_TOKEN, "")).build();

                // Create image request
                GlideUrl request = new GlideUrl(url, headers);

                // Prepare indeterminate circular progress bar
                CircularProgressDrawable progress = new CircularProgressDrawable(this);
                // The spinning drawable serves as the placeholder until Glide delivers the image.
                progress.setStrokeWidth(8f);
                progress.setCenterRadius(10f);
                progress.start();

                // Glide.with(this) ties the request to this activity's lifecycle.
                Glide.with(this)
                        .load(request)
                        .apply(new RequestOptions().placeholder(progress))
                        .into(shopImage);
            } else {
                shopImage.setVisibility(View.VISIBLE);
                shopImage.setImageDrawable(getResources().getDrawable(R.drawable.marketplace));
            }
        }
        categoriesList = findViewById(R.id.rvCategories);
        cartLayout = findViewById(R.id.rlCart);
        // Started with request code 401 so that the badge is refreshed when the cart screen
        // returns.
        cartLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(MarketplaceConsumerShopAndProductsActivity.this, MarketplaceConsumerCartActivity.class);
                startActivityForResult(myIntent, 401);
            }
        });
        productsList = findViewById(R.id.rvPrivateCampaigns);
        searchBar = findViewById(R.id.rlSearchBar);
        searchCloseButton = findViewById(R.id.llSearchClose);
        searchUnderline = findViewById(R.id.llSearchUnderline);
        searchIcon = findViewById(R.id.llSearchIcon);
        searchInput = findViewById(R.id.actvSearch);
        emptyView = findViewById(R.id.rlEmpty);
        emptyView.setVisibility(View.GONE);
        drawerContainer = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        backButton = findViewById(R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // endregion INITIALISE VIEWS
        setupNavigationDrawer(drawerContainer, drawerLayout);
        // With false, setSearchMode starts the screen with an empty search field, so the first
        // category and product requests carry no search term.
        setKeyboardVisibilityListener(this);
        setSearchMode(false);
        // region SEARCH INPUT LISTENER
        searchInput.addTextChangedListener(new TextWatcher() {

            // The watcher takes no action; a search runs only on the keyboard's search action
            // below.
            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }
        });

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                // Only the IME search action triggers a reload, which resets paging so that page
                // zero is fetched with the new text.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    atBottom = false;
                    endReached = false;
                    pageIndex = 0;
                    emptyView.setVisibility(View.GONE);
                    // Before the first category response there is no products list yet; it is
                    // built here, and it asks for the first page itself.
                    if (productsAdapter == null) {
                        setupProductsList(2);
                    } else {
                        productsAdapter.setCategories(new ArrayList<>());
                        productsAdapter.notifyDataSetChanged();

                        loadProducts(false, pageIndex);
                    }

                }

                // Returning false reports the action as not consumed, so the system's default
                // handling of the key still runs.
                return handled;
            }
        });
        // endregion SEARCH INPUT LISTENER
        searchCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setSearchMode(false) empties the input first, so the reload below fetches page
                // zero without a search term.
                setSearchMode(false);

                endReached = false;
                pageIndex = 0;
                emptyView.setVisibility(View.GONE);
                productsAdapter.setCategories(new ArrayList<>());
                productsAdapter.notifyDataSetChanged();

                loadProducts(false, pageIndex);
            }
        });
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSearchMode(true);
            }
        });

        // Registered here and unregistered in onDestroy, so notification banners can appear while
        // this activity exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

        // region INITIALISE CATEGORIES ADAPTER
        categoriesList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        categoriesAdapter = new MarketplaceCategoryAdapter2(this);
        categoriesAdapter.setListener(new MarketplaceCategoryAdapter2.OnCategorySelectedListener() {
            @Override
            public void onCategorySelected(CountrySection categorySection) {

                // The category is stored and highlighted, but the products request is still built
                // from the shop id and search text only.
                selectedShop = categorySection;
                categoriesAdapter.setSelectedCategory(selectedShop);
                categoriesAdapter.notifyDataSetChanged();
                endReached = false;
                pageIndex = 0;
                productsAdapter.setCategories(new ArrayList<>());
                productsAdapter.notifyDataSetChanged();
                emptyView.setVisibility(View.GONE);
                // Builds a fresh adapter and requests page zero; the reset lines above run on the
                // adapter that is about to be replaced.
                setupProductsList(2);
            }
        });
        categoriesList.setAdapter(categoriesAdapter);
        // endregion INITIALISE CATEGORIES ADAPTER
        loadSubCategories(true, 0);

        // Added only once, in onCreate; later calls to setupProductsList replace the adapter but
        // not this listener.
        setupInfiniteScroll();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        super.onDestroy();
    }
    // endregion ACTIVITY EVENTS
    // region HELPER METHODS

    private void updateCartBadge() {
        // For example, a count of 3 shows the badge with "3", while 0 or a negative value hides it
        // and clears the text.
        int cartSize = CryptoUtils.getCartCount(this);
        if (cartSize > 0) {
            cartBadge.setVisibility(View.VISIBLE);
            cartItemsNumberText.setText(cartSize + "");
        } else {
            cartBadge.setVisibility(View.GONE);
            cartItemsNumberText.setText("");
        }
    }

    /**
     * Queues the job with the page, the current search text and 0L; the result arrives later as a
     * NamedNodeList event on the main thread. When silently is true, the loading indicator is not
     * shown.
     */
    private void loadSubCategories(boolean silently, int pageIndex) {

        if (requiresNetwork()) {
            jobManager.addJobInBackground(new MarketplaceSubCategoriesJob(pageIndex, searchInput.getText().toString(), 0L));
            if (!silently)
                showLoading();
        } else {
            hideLoading();
            showSnackbar(emptyView, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Works like loadSubCategories but sends the shop id, and the result arrives as a RouteSet
     * event.
     */
    private void loadProducts(boolean silently, int pageIndex) {

        if (requiresNetwork()) {
            jobManager.addJobInBackground(new ShopProductsJob(pageIndex, searchInput.getText().toString(), shopDetails.getId()));
            if (!silently)
                showLoading();
        } else {
            hideLoading();
            showSnackbar(emptyView, getString(R.string.no_internet_connetion));
            // Undoes an offline scroll load so that the same page is tried again at the next
            // bottom hit; for example, a scroll from page 2 to 3 goes back to 2 and clears
            // loading.
            if (loading) {
                loading = false;
                this.pageIndex--;
            }
        }
    }

    /**
     * Resets paging, installs a new one-column vertical adapter and requests page zero with the
     * loading indicator.
     */
    private void setupProductsList(int pageIndexPosition) {

        endReached = false;
        pageIndex = 0;
        loading = false;

        // Read as an int under that preference key, with 15 when nothing is stored, and passed to
        // the adapter.
        int limit = preferences.getInt("SELECTED_LANGUAGE", 15);

        productsList.setLayoutManager(new GridLayoutManager(this, 1, RecyclerView.VERTICAL, false));
        productsAdapter = new ShopCategoryAdapter(this, new ArrayList<>(), limit, preferences.getString(AppConstants.ACCESS_TOKEN, ""));

        pageIndex = 0;
        productsAdapter.setListener(new ShopCategoryAdapter.ShopProductListener() {
            @Override
            public void onProductSelected(MarketplaceProduct marketplaceProduct) {
                Intent myIntent = new Intent(MarketplaceConsumerShopAndProductsActivity.this, MarketplaceConsumerProductDetailsActivity.class);
                myIntent.putExtra("DATA", marketplaceProduct);
                myIntent.putExtra("GO_BACK_AFTER_ADDING_TO_CART", true);
                // Started with request code 401 so that adding to the cart in details updates the
                // badge on return.
                startActivityForResult(myIntent, 401);
            }
        });

        productsList.setAdapter(productsAdapter);


        loadProducts(false, pageIndex);
    }

    private void setupInfiniteScroll() {

        productsList.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                super.onScrolled(recyclerView, dx, dy);

                // canScrollVertically(1) is false once no more content lies below, which marks the
                // bottom.
                atBottom = !productsList.canScrollVertically(1);
                if (atBottom) {

                    // Loads the next page only when more may exist, none is pending and the list
                    // isn't empty; loading is passed as silently, so later pages show no
                    // indicator.
                    if (!endReached && !loading && productsAdapter.getItemCount() > 0) {

                        loading = true;
                        pageIndex += 1;
                        loadProducts(loading, pageIndex);

                    }
                }
            }
        });
    }

    /**
     * The close button is hidden and the bar and underline are shown on every call; only false
     * also clears the text and hides the keyboard.
     */
    private void setSearchMode(boolean searchDisabled) {

        searchCloseButton.setVisibility(View.GONE);
        searchBar.setVisibility(View.VISIBLE);
        searchUnderline.setVisibility(View.VISIBLE);

        if (!searchDisabled) {

            searchInput.setText("");
            hideKeyboardFromFocus(MarketplaceConsumerShopAndProductsActivity.this);
        }
    }

    // endregion HELPER METHODS
    // region CALLBACK HANDLERS

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMarketplaceSubCategoriesWebJobCompletedEvent(NamedNodeList response) {

        // Handles the result of MarketplaceSubCategoriesJob on the main thread.
        hideLoading();
        if (response.getName() != null && response.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {

            if (response.getNodes() != null && response.getNodes().size() > 0) {
                // A page of fewer than 10 is treated as the last one: 7 nodes sets the flag, while
                // exactly 10 leaves more possible.
                if (response.getNodes().size() < 10) {
                    categoriesEndReached = true;
                }

                if (replaceCategories) {
                    categoriesAdapter.addCategories(response.getNodes());
                } else {
                    categoriesAdapter.setCategories(response.getNodes());
                }
                categoriesAdapter.notifyDataSetChanged();
            } else {

                categoriesAdapter.setCategories(new ArrayList<>());
                categoriesAdapter.notifyDataSetChanged();

                categoriesEndReached = true;
            }

        } else {
            // A TEMPORARILY_UNAVAILABLE status opens the maintenance screen instead of showing the
            // empty view.
            if (response.getName() != null && response.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {

                openMaintenance("");
            } else {

                categoriesEndReached = true;
                emptyView.setVisibility(View.VISIBLE);
            }
        }
        // This final count check overrides any empty-view visibility set in the branches above.
        if (categoriesAdapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

        replaceCategories = false;

        // If the response has no nodes, selectedShop keeps its previous value.
        if (response.getNodes() != null && response.getNodes().size() > 0) {

            selectedShop = response.getNodes().get(0);
            categoriesAdapter.setSelectedCategory(selectedShop);
        }

        // Runs after every category response, including failures and maintenance, so a products
        // request always follows.
        setupProductsList(2);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMarketplaceConsumerGetShopProductsWebJobCompletedEvent(RouteSet response) {

        // Handles the result of ShopProductsJob on the main thread.
        hideLoading();
        if (response.getName() != null && response.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {

            if (response.getSteps() != null && response.getSteps().size() > 0) {

                // Same rule as for categories: fewer than 10 steps means no further page is
                // requested.
                if (response.getSteps().size() < 10) {
                    endReached = true;
                }

                // The returned page replaces the adapter's contents rather than being appended to
                // them.
                productsAdapter.setCategories(response.getSteps());
                productsAdapter.notifyDataSetChanged();

            } else {
                productsAdapter.setCategories(new ArrayList<>());
                productsAdapter.notifyDataSetChanged();

                endReached = true;
            }
        } else {
            if (response.getName() != null && response.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {

                openMaintenance("");
            } else {

                endReached = true;
                emptyView.setVisibility(View.VISIBLE);
            }
        }
        // Decides the empty view from the adapter count after the update, overriding the branches
        // above.
        if (productsAdapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        // Cleared last so that the scroll listener can request the next page only after this
        // response is applied.
        loading = false;
    }

    // endregion CALLBACK HANDLERS

    // region PUSH HANDLERS
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Get extra data included in the Intent
            int pushType = intent.getIntExtra(AppConstants.PUSH_TYPE, 0);

            // Only ProfileUpdate and AccountInfo payloads produce a banner; other payloads and
            // missing extras are ignored.
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {

                if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {

                    ProfileUpdate profileUpdate = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");

                    // The banner is anchored to the products list and given the app's blue
                    // background before it is shown.
                    NotificationHelper.getInstance();
                    NotificationHelper.make(productsList, MarketplaceConsumerShopAndProductsActivity.this, NotificationHelper.TYPE_DEFAULT, profileUpdate.getMessage(), NotificationHelper.DURATION_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {

                    AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");

                    NotificationHelper.getInstance();
                    NotificationHelper.make(productsList, MarketplaceConsumerShopAndProductsActivity.this, NotificationHelper.TYPE_DEFAULT, accountInfo.getMessage(), NotificationHelper.DURATION_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                }
            }
        }
    };
    // endregion PUSH HANDLERS


    // region INTERFACE METHODS

    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void setTabSelected(boolean isSelected) {
    }

    @Override
    public void onDrawerClicked() {
        // Opens the drawer from the right edge.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean keyboardVisible) {
    }

    @Override
    public void onPositive(int code, boolean checkBoxState) {

    }

    @Override
    public void onNegative(int code, boolean checkBoxState) {

    }

    @Override
    public void onNotificationsUpdated() {

        // Notifications are stored as one string separated by "\n \n"; for example "a\n \nb"
        // counts as 2.
        String myNotifications = preferences.getString("in_app_notifications", "");

        int totalNotifications = 0;
        // The length check keeps an empty string at 0, because splitting "" would return one
        // element.
        if (myNotifications.length() > 0) {
            String[] myNotificationsArray = myNotifications.split("\n \n");
            totalNotifications = myNotificationsArray.length;
        }
        if (drawerContainer != null) {
            // Rebuild the notifications entry with the current count
            drawerContainer.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerContainer.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, totalNotifications));
        }
    }

    // endregion INTERFACE METHODS
    @Override
    public void onStart() {
        super.onStart();
        // Any Throwable from registration, such as EventBus rejecting a second registration of the
        // same subscriber, is caught and ignored.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable th) {

        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with onStart, so job results posted while the activity is stopped are not
        // delivered to it.
        EventBus.getDefault().unregister(this);

    }
}
