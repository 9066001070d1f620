/*
 * Shows one marketplace shop's details and a paged, searchable list of its products, with controls
 * to add a product, open the cart and call the shop. The shop arrives as a serialized DATA extra.
 * requestProducts queues a ShopProductsJob for a page and the current search text. The job's
 * RouteSet result comes back on the main thread through EventBus, and the subscriber fills the
 * adapter and updates the end-of-list and empty states. The fields pageNumber, isLoading,
 * isEndReached and isAtBottom are shared by the scroll listener, the search controls,
 * onActivityResult and the result handler, and each reset path zeroes the page and empties the
 * adapter before requesting page 0. Push messages received through a local broadcast appear as
 * blue banners over the list.
 */
package com.zenvinix.mobile.activity;

import app.adapters.ShopCategoryAdapter2;
import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.dialog.CheckBoxDialog;
import app.dialog.DrawerMenuFragment;
import app.events.RouteSet;
import app.jobs.ShopProductsJob;
import app.model.AccountInfo;
import app.model.ProfileUpdate;
import notification.NotificationHelper;
import app.cart.MarketplaceProduct;
import app.cart.MarketplaceShop;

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

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MarketplaceSellerAddedProductsActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener,
        BaseActivity.TabSelectionListener, BaseActivity.KeyboardVisibilityListener, CheckBoxDialog.CheckBoxDialogListener{

    public static final String TAG = "MarketplaceSellerAddedProductsActivity";

    /**
     * Set while a scroll-triggered page request is pending, so the scroll listener starts only one
     * at a time; it is cleared by the result handler or when no request can be sent.
     */
    private boolean isLoading;
    /**
     * Becomes true when a response holds fewer than 10 items, holds none or fails, which stops
     * further scroll loads until a reset clears it.
     */
    private boolean isEndReached;
    private ShopCategoryAdapter2 productAdapter;
    private MarketplaceShop shop;
    private RelativeLayout cartLayout;
    private RecyclerView productsList;
    /**
     * Zero-based index of the last page requested; the scroll listener increments it and every
     * reset sets it back to 0.
     */
    private int pageNumber;
    private PlaceHolderView placeHolderView;
    private DrawerLayout drawerLayout;

    private LinearLayout backButton;

    private RelativeLayout searchBar;
    private LinearLayout searchClose;
    private LinearLayout searchUnderline;
    private LinearLayout searchIcon;
    private AutoCompleteTextView searchInput;
    private RelativeLayout emptyView;

    private CustomFontTextView shopNameText;
    private CustomFontTextView shopDescriptionText;
    private CustomFontTextView openingHoursText;
    private CustomFontTextView conditionText;
    private CustomFontTextView mobileNumberText;
    /**
     * Whether the list can no longer scroll down, recomputed on each scroll event.
     */
    private boolean isAtBottom = false;
    private CustomFontButton addProductButton;

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.marketplace_seller_added_products_activity);
        addProductButton = findViewById(R.id.btnProducts);
        addProductButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MarketplaceSellerAddedProductsActivity.this, MarketplaceAddNewProductActivity.class);
                // Request code 401 makes onActivityResult reload the list from page 0 when the add
                // screen returns.
                intent.putExtra("DATA", shop);
                startActivityForResult(intent, 401);
            }
        });
        shopNameText = findViewById(R.id.tvShopName);
        shopDescriptionText = findViewById(R.id.tvShopDescription);
        openingHoursText = findViewById(R.id.tvOpeningHours);
        conditionText = findViewById(R.id.tvCondition);
        mobileNumberText = findViewById(R.id.tvMobileNumber);

        // check if data is added from the previous screen
        if(getIntent().hasExtra("DATA")){
            // Only this branch sets shop, and requestProducts reads shop.getId(), so every request
            // depends on this extra being present.
            shop = (MarketplaceShop) getIntent().getSerializableExtra("DATA");
            shopNameText.setText(shop.getName());
            shopDescriptionText.setText(shop.getDescription());
            openingHoursText.setText(getString(R.string.shop_opened_colon) + " " + shop.getOpeningHours());
            conditionText.setText(shop.getAddress());
            mobileNumberText.setText(shop.getPhoneNumber());
            mobileNumberText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    // ACTION_DIAL opens the dialer with the number and needs no run-time
                    // permission. The number is taken from the shop at click time.
                    callIntent.setData(Uri.parse("tel:" + shop.getPhoneNumber()));
                    startActivity(callIntent);
                }
            });
        }

        cartLayout = findViewById(R.id.rlCart);
        cartLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MarketplaceSellerAddedProductsActivity.this, MarketplaceConsumerCartActivity.class);
                // Uses the same request code as the add screen, so coming back from the cart also
                // reloads the products.
                startActivityForResult(intent,401);
            }
        });
        productsList = findViewById(R.id.rvPrivateCampaigns);
        searchBar = findViewById(R.id.rlSearchBar);
        searchClose = findViewById(R.id.llSearchClose);
        searchUnderline = findViewById(R.id.llSearchUnderline);
        searchIcon = findViewById(R.id.llSearchIcon);
        searchInput = findViewById(R.id.actvSearch);
        emptyView = findViewById(R.id.rlEmpty);
        emptyView.setVisibility(View.GONE);
        placeHolderView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        backButton = findViewById(R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // setSearchVisible(false) also empties the search field, which matters because
        // requestProducts sends that text with every request.
        setupNavigationDrawer(placeHolderView, drawerLayout);
        setKeyboardVisibilityListener(this);
        setSearchVisible(false);

        // The watcher does nothing, so typing alone never starts a search; only the keyboard's
        // search action does.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A search restarts paging: the flags and page return to zero and the adapter is
                // emptied so old results vanish before page 0 of the new query arrives.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    isAtBottom = false;
                    isEndReached = false;
                    pageNumber = 0;
                    emptyView.setVisibility(View.GONE);
                    productAdapter.setCategories(new ArrayList<>());
                    productAdapter.notifyDataSetChanged();
                    requestProducts(false, pageNumber);
                }

                // Returning false does not consume the editor action.
                return false;
            }
        });
        searchClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing search clears the query first, so the reload that follows fetches page 0
                // of the unfiltered list.
                setSearchVisible(false);
                isEndReached = false;
                pageNumber = 0;
                emptyView.setVisibility(View.GONE);
                productAdapter.setCategories(new ArrayList<>());
                productAdapter.notifyDataSetChanged();
                requestProducts(false, pageNumber);
            }
        });
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearchVisible(true);
            }
        });

        // Register to receive Push message
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver,
                new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));
        // Called last because it sends the first request, which reads searchInput and shop set up
        // above.
        setupAdapter(2);
        setupScrollListener();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 401 covers the add-product, cart and product-details screens started here. The reload
        // runs for any result code, including a cancel.
        if(requestCode == 301 || requestCode == 401){
            isAtBottom = false;
            isEndReached = false;
            pageNumber = 0;
            emptyView.setVisibility(View.GONE);
            productAdapter.setCategories(new ArrayList<>());
            productAdapter.notifyDataSetChanged();
            requestProducts(false, pageNumber);
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so the push receiver stays active for the
        // activity's whole lifetime rather than only while it is visible.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        super.onDestroy();
    }

    @Override
    public void onDrawerClicked() {
        // The drawer slides in from the right edge.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    private void setupAdapter(int from) {
        // Paging state is reset before the first request for page 0.
        isEndReached = false;
        pageNumber = 0;
        isLoading = false;
        // Language index read from preferences with a fixed default when none is stored; the
        // adapter also receives the stored access token, or an empty string when none is stored.
        int lang = preferences.getInt("SELECTED_LANGUAGE", 15);
        // A grid with a single span, so products appear in one vertical column.
        productsList.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false));
        productAdapter = new ShopCategoryAdapter2(this, new ArrayList<>(), lang, preferences.getString(AppConstants.ACCESS_TOKEN, ""));
        pageNumber = 0;
        productAdapter.setListener(new ShopCategoryAdapter2.ShopProductListener() {
            @Override
            public void onProductClick(MarketplaceProduct product) {
                Intent intent = new Intent(MarketplaceSellerAddedProductsActivity.this, MarketplaceConsumerProductDetailsActivity.class);
                intent.putExtra("DATA", product);
                // Opens details with GO_BACK_AFTER_ADDING_TO_CART set and request code 401, so
                // returning from it reloads the list.
                intent.putExtra("GO_BACK_AFTER_ADDING_TO_CART", true);
                startActivityForResult(intent,401);
            }
        });
        productsList.setAdapter(productAdapter);
        requestProducts(false, pageNumber);
    }

    private void setupScrollListener() {
        productsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(1) is false once the list cannot move further down, which
                // marks the bottom.
                isAtBottom = !productsList.canScrollVertically(1);
                // Loads the next page only when the list sits at the bottom, no request is in
                // flight, the last page has not been seen and at least one item exists. Without
                // the isLoading guard, repeated scroll callbacks would each start a request for a
                // higher page. isLoading is cleared when a result event arrives or no request is sent.
                if (isAtBottom && !isEndReached && !isLoading && productAdapter.getItemCount() > 0) {
                    isLoading = true;
                    pageNumber++;
                    // Passing isLoading, now true, as refresh keeps the full-screen loader hidden
                    // while paging. Example: with pages 0 and 1 loaded, reaching the bottom raises
                    // pageNumber to 2 and asks for page 2.
                    requestProducts(isLoading, pageNumber);
                }
            }
        });
    }

    private void setSearchVisible(boolean visible) {
        searchClose.setVisibility(visible ? View.VISIBLE : View.GONE);
        searchClose.setVisibility(visible ? View.VISIBLE : View.GONE);
        searchBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        searchUnderline.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Hiding search also clears the input and the keyboard.
        if (!visible) {
            searchInput.setText("");
            hideKeyboardFromFocus(this);
        }
    }

    private void requestProducts(boolean refresh, int pageNumber) {
        // When requiresNetwork returns false, no job is queued and the no-connection snackbar is
        // shown instead.
        if (requiresNetwork()) {
            // The job carries the page, the current search text and the shop id; its outcome
            // arrives later as a RouteSet event, not as a return value.
            jobManager.addJobInBackground(new ShopProductsJob(pageNumber, searchInput.getText().toString(), shop.getId()));
            // refresh is true only for a scroll load, which keeps the loading indicator off.
            if(!refresh) {
                showLoading();
            }
        } else {
            isLoading = false;
            // The parameter shadows the field, so this.pageNumber is what gets rolled back.
            // Example: a scroll load raised the page to 3 while offline; it drops to 2, so the
            // next scroll asks for page 3 again. A request for page 0 leaves it at 0.
            this.pageNumber = Math.max(0, pageNumber - 1);
            hideLoading();
            showSnackbar(emptyView, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Runs on the main thread because it updates views; being non-sticky and registered only
     * between onStart and onStop, it misses results posted while the screen is stopped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMarketplaceConsumerGetShopProductsWebJobCompletedEvent(RouteSet routeSet) {
        // Every branch ends the wait, so the loader is hidden first.
        hideLoading();
        if (routeSet.getName() != null && routeSet.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (routeSet.getSteps() != null && routeSet.getSteps().size() > 0) {
                // A page of fewer than 10 items counts as the last one. Exactly 10 leaves paging
                // open, so the next bottom reach asks for one more page, which may come back
                // empty.
                if(routeSet.getSteps().size() < 10) {
                    isEndReached = true;
                }
                productAdapter.setCategories(routeSet.getSteps());
                productAdapter.notifyDataSetChanged();
            } else {
                // An empty page 0 clears the adapter; an empty later page keeps what is shown and
                // only ends paging.
                if (pageNumber == 0) {
                    productAdapter.setCategories(new ArrayList<>());
                    productAdapter.notifyDataSetChanged();
                }
                isEndReached = true;
            }
        } else if ((routeSet.getName() != null && routeSet.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE))) {
            // The maintenance status opens the maintenance screen and leaves isEndReached as it
            // was.
            openMaintenance("");
        } else {
            // Any other status, including a null name, ends paging.
            isEndReached = true;
            emptyView.setVisibility(View.VISIBLE);
        }
        // The item count sets the final empty-view state and overrides the branches above, so a
        // failed later page still shows the items already loaded.
        if(productAdapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        // Cleared last so the scroll listener can start the next page only after this result has
        // been applied.
        isLoading = false;
    }

    /**
     * This callback and the keyboard and dialog callbacks below are required by the implemented
     * interfaces and do nothing here.
     */
    @Override
    public void setTabSelected(boolean tabSelected) {

    }

    @Override
    public void onKeyboardVisibilityChanged(boolean open) {
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Any error thrown by registration is swallowed.
            EventBus.getDefault().register(this);
        } catch(Throwable t) {

        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // After this call, results posted while the screen is stopped are not delivered here.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onNotificationsUpdated() {
        // Notifications are stored as one string whose entries are separated by newline, space,
        // newline; an empty string counts as zero. Example: "a\n \nb" splits into 2 entries.
        String notificationString = preferences.getString("in_app_notifications", "");
        int notifications = 0;
        if(notificationString.length() > 0) {
            String[] inAppNotifications = notificationString.split("\n \n");
            notifications = inAppNotifications.length;
        }
        if (placeHolderView != null) {
            // The drawer entry at the notification position is swapped for a new item with the
            // fresh count, so the count updates without rebuilding the drawer.
            placeHolderView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            placeHolderView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this,8,this,notifications));
        }
    }

    @Override
    public void onPositive(int targetId, boolean values) {

    }

    @Override
    public void onNegative(int targetId, boolean values) {
    }

    @Override
    public void onBackClicked() {
        // The on-screen back control finishes the screen just as the system back key does.
        finish();
    }

    /**
     * Receives push broadcasts with the NOTIFICATED_RECIEVED action through LocalBroadcastManager;
     * it is registered in onCreate.
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            // The payload's class picks the banner text: a ProfileUpdate shows its address and an
            // AccountInfo shows its account name. Any other payload, or no extras, shows nothing.
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                    ProfileUpdate profileUpdate = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                    // The banner is anchored to the product list. Its colour is set between make
                    // and show so it appears blue.
                    NotificationHelper.getInstance().make(productsList, MarketplaceSellerAddedProductsActivity.this, NotificationHelper.TYPE_DEFAULT,
                            profileUpdate.getAddress(), NotificationHelper.DURATION_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                    AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance().make(productsList, MarketplaceSellerAddedProductsActivity.this, NotificationHelper.TYPE_DEFAULT,
                            accountInfo.getAccountName(), NotificationHelper.DURATION_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                } else {
                    return;
                }
            }
        }
    };
}
