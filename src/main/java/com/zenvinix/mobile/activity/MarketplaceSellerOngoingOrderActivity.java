/*
 * Shows a seller one ongoing marketplace order and lets them accept, reject, dispatch or
 * reschedule its items. The order comes from the DATA extra and is bound at once. loadOrder then
 * fetches it again through a background job, and the result comes back as an EventBus event that
 * replaces the order field and rebinds the screen. Item actions start jobs whose success events
 * trigger another loadOrder. The order field and selectedItemIds are the shared state read by the
 * deliver button, the adapter listener and the event handlers. Events arrive only between onStart
 * and onStop, while push broadcasts are received from onCreate to onDestroy.
 */
package com.zenvinix.mobile.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.adapters.SellerOrderAdapter;
import app.callback.DrawerNotificationItem;
import app.events.ApiResult;
import app.events.ConsumerUpdateCartItemStatusCompletedEvent;
import app.events.NamedLinkRef;
import app.events.ResourcePair;
import app.dialog.CheckBoxDialog;
import app.dialog.DrawerMenuFragment;
import app.jobs.DispatchItemJob;
import app.jobs.DispatchItemsJob;
import app.jobs.OngoingOrderJob;
import app.jobs.UpdateShopItemStatusJob;
import app.cart.Order;
import app.cart.OrderItem;
import notification.NotificationHelper;
import app.model.AccountInfo;
import app.model.ProfileUpdate;
import app.config.AppConstants;
import app.config.CryptoUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Implements the drawer, tab, keyboard and checkbox-dialog callbacks; of these, only the back,
 * drawer and notification callbacks do anything here.
 */
public class MarketplaceSellerOngoingOrderActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, BaseActivity.KeyboardVisibilityListener, CheckBoxDialog.CheckBoxDialogListener {

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Any Throwable from registering is swallowed, so the screen still opens even if
            // registration fails, though the subscriber methods below would then never run.
            EventBus.getDefault().register(this);
        } catch (Throwable e) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Events posted while the activity is stopped are not delivered, so onRestart fetches the
        // order again, which hides the loader and rebinds it.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        loadOrder();
    }

    public static final String TAG = MarketplaceSellerOngoingOrderActivity.class.getSimpleName();

    private RecyclerView productsRecyclerView;
    private RelativeLayout emptyLayout;

    /**
     * isAtBottom is true when the list cannot scroll further down. Request code 301 in
     * onActivityResult resets isAtBottom and isLastPageReached.
     */
    private boolean isLoadingMore, isAtBottom = false, isLastPageReached;
    private int selectedCount;

    private PlaceHolderView drawerPlaceHolder;
    private DrawerLayout drawerLayout;
    private CustomFontTextView orderIdText, deliveryTimeText, orderStatusText, totalAmountText;
    private LinearLayout backButton, updateTimeLayout;
    private RelativeLayout cartLayout;

    @Override
    public void setTabSelected(boolean isSelected) {

    }

    @Override
    public void onKeyboardVisibilityChanged(boolean isOpen) {

    }

    @Override
    public void onPositive(int requestCode, boolean negative) {

    }

    @Override
    public void onNegative(int requestCode, boolean negative) {

    }


    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onNotificationsUpdated() {
        // Recomputes the drawer's notification badge from the stored in-app notifications string.
        String inAppNotifications;
        int notificationsCount = 0;
        inAppNotifications = preferences.getString("in_app_notifications", "");
        // Without the length check, splitting an empty string would yield one element and show a
        // count of 1. With the check, a stored value of "a\n \nb" gives 2 and an empty one gives
        // 0.
        if (inAppNotifications.length() > 0) {
            notificationsCount = inAppNotifications.split("\n \n").length;
        }
        if (drawerPlaceHolder != null) {
            // The drawer item at this position is removed and a new one is inserted with the fresh
            // count, because the count is passed in at construction.
            drawerPlaceHolder.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerPlaceHolder.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notificationsCount));
        }
    }

    private CustomFontTextView shopNameText, shopDescriptionText, openingHoursText, conditionText, mobileNumberText;
    private SellerOrderAdapter productAdapter;
    private Order order;
    private CustomFontButton deliverButton;
    /**
     * Holds the ids, as strings, of the items the deliver button will dispatch. It is always
     * replaced with a new list, never edited in place, by updateSelectedItems, onSelectionChanged
     * and a successful dispatch.
     */
    private ArrayList<String> selectedItemIds = new ArrayList<String>();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 301 clears the list and the scroll state without fetching. Code 401 is the
        // one used when opening the product details screen from this activity, so returning from
        // it refetches the order.
        if (requestCode == 301) {
            isAtBottom = false;
            isLastPageReached = false;
            selectedCount = 0;
            emptyLayout.setVisibility(View.GONE);
            productAdapter.setItems(new ArrayList<>());
            productAdapter.notifyDataSetChanged();
        } else if (requestCode == 401) {
            loadOrder();
        }
    }

    private void setupScrollListener() {
        productsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // canScrollVertically(1) returns false once the last row is fully shown, which is
                // when isAtBottom becomes true.
                isAtBottom = !productsRecyclerView.canScrollVertically(1);

                if (isAtBottom && !isLastPageReached && !isLoadingMore) {
                    if (productAdapter.getItemCount() > 0) {
                        isLoadingMore = true;
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.marketplace_seller_ongoing_order_activity);
        // Must be read before the adapter is built, since the adapter receives languageId in its
        // constructor; 15 is the fallback when nothing is stored.
        languageId = preferences.getInt("SELECTED_LANGUAGE", 15);
        updateTimeLayout = (LinearLayout) findViewById(R.id.llUpdateTime);
        deliveryTimeText = (CustomFontTextView) findViewById(R.id.tvDeliveryTime);
        orderIdText = findViewById(R.id.tvOrderId);
        deliverButton = findViewById(R.id.btnDeliver);
        orderStatusText = (CustomFontTextView) findViewById(R.id.tvOrderStatus);
        productsRecyclerView = findViewById(R.id.rvPrivateCampaigns);
        productsRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // The adapter starts with an empty list and is filled only by bindOrderData.
        productAdapter = new SellerOrderAdapter(this, new ArrayList<OrderItem>(), languageId, preferences.getString(AppConstants.ACCESS_TOKEN, ""));
        productsRecyclerView.setAdapter(productAdapter);
        totalAmountText = (CustomFontTextView) findViewById(R.id.tvTotalAmount);
        shopNameText = findViewById(R.id.tvShopName);
        shopDescriptionText = (CustomFontTextView) findViewById(R.id.tvShopDescription);
        openingHoursText = (CustomFontTextView) findViewById(R.id.tvOpeningHours);
        conditionText = (CustomFontTextView) findViewById(R.id.tvCondition);
        mobileNumberText = (CustomFontTextView) findViewById(R.id.tvMobileNumber);
        // Binds the order passed in by the caller right away, so the screen shows data before the
        // network fetch returns.
        if (getIntent().hasExtra("DATA")) {
            order = (Order) getIntent().getSerializableExtra("DATA");
            bindOrderData();
        }
        cartLayout = findViewById(R.id.rlCart);
        cartLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MarketplaceSellerOngoingOrderActivity.this, MarketplaceConsumerCartActivity.class));
            }
        });
        emptyLayout = findViewById(R.id.rlEmpty);
        emptyLayout.setVisibility(View.GONE);
        drawerPlaceHolder = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        backButton = findViewById(R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setupNavigationDrawer(drawerPlaceHolder, drawerLayout);
        setKeyboardVisibilityListener(this);
        // The receiver lives from here until onDestroy, so unlike EventBus events, push broadcasts
        // are handled even while the activity is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));
        setupScrollListener();
        // loadOrder reads the cart id from the order field, so it needs the order set from the
        // DATA extra above.
        loadOrder();
        updateDeliverButton(false);
        deliverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loader stays up until a completion event calls hideLoading.
                showLoading();
                JSONArray jsonArray = new JSONArray();
                for (String itemId : selectedItemIds) {
                    jsonArray.put(itemId);
                }
                // Sends the current selectedItemIds list together with the order's cart id.
                jobManager.addJobInBackground(new DispatchItemsJob(order.getCart().getId(), selectedItemIds));
            }
        });
    }

    /**
     * Overwritten in onCreate from preferences before any use.
     */
    int languageId = 0;

    /**
     * Hides the button when the cart's record status is 4, which bindOrderData labels completed,
     * or when the shop status is not 3 or the buyer status is not 2. Otherwise it is shown,
     * enabled and given the blue background. The decision rests only on the cart's statuses.
     */
    private void updateDeliverButton(boolean allItems) {
        if (order.getCart().getRecordStatus() == 4 || order.getCart().getShopStatus() != 3 || order.getCart().getBuyerStatus() != 2) {
            deliverButton.setVisibility(View.GONE);
        } else {
            deliverButton.setVisibility(View.VISIBLE);
            deliverButton.setEnabled(true);
            deliverButton.setBackground(getResources().getDrawable(R.drawable.round_button_blue));
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        super.onDestroy();
    }

    /**
     * Without network this only hides the loader and shows a snackbar, leaving the current data in
     * place. With network it starts OngoingOrderJob for the cart id and waits for the NamedLinkRef
     * event.
     */
    private void loadOrder() {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new OngoingOrderJob(order.getCart().getId()));
        } else {
            hideLoading();
            showSnackbar(emptyLayout, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Fills every view from the order field. It runs on first open and again after each successful
     * fetch, replacing the click listeners, the adapter items and the adapter listener each time.
     */
    private void bindOrderData() {
        if (order != null) {
            updateTimeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the details screen for the whole order with request code 401, so the
                    // order is fetched again on return.
                    startActivityForResult(new Intent(MarketplaceSellerOngoingOrderActivity.this, MarketplaceSellerOrderProductDetailsActivity.class).putExtra("DATA", order), 401);
                }
            });
            deliveryTimeText.setText(getString(R.string.delivering_in) + " " + CryptoUtils.formatDeliveryTime(order.getCart().getDeliveryTimeInHours()));
            orderIdText.setText("#" + order.getCart().getOrderId());
            // Maps the cart record status to a label; a status outside 1 to 6 leaves the previous
            // text unchanged.
            if (order.getCart().getRecordStatus() == 1) {
                orderStatusText.setText("Active");
            } else if (order.getCart().getRecordStatus() == 2) {
                orderStatusText.setText(getString(R.string.order_received));
            } else if (order.getCart().getRecordStatus() == 3) {
                orderStatusText.setText(getString(R.string.order_dispatched));
            } else if (order.getCart().getRecordStatus() == 4) {
                orderStatusText.setText(getString(R.string.order_completed));
                updateTimeLayout.setVisibility(View.GONE);
                deliveryTimeText.setVisibility(View.GONE);
            } else if (order.getCart().getRecordStatus() == 5) {
                orderStatusText.setText("Cart Deleted");
            } else if (order.getCart().getRecordStatus() == 6) {
                orderStatusText.setText(getString(R.string.updated));
            }
            // Adds the total amount and the delivery fee and formats the sum to two decimals with
            // Locale.ENGLISH, so the separator is a dot whatever the device locale; a sum of
            // 1400.5 shows as 1400.50.
            totalAmountText.setText(getString(R.string.lkr) + " " + String.format(Locale.ENGLISH, "%.2f", Double.valueOf((order.getCart().getTotalAmount() + order.getCart().getDeliveryFee()))));
            // Runs before setItems so the selected flags and selectedItemIds already match the new
            // items when the adapter refreshes.
            updateSelectedItems();
            productAdapter.setItems(order.getItems());
            productAdapter.notifyDataSetChanged();
            // The listener reads the activity's order field at the moment of each tap, so after a
            // refetch it uses the latest cart id.
            productAdapter.setListener(new SellerOrderAdapter.OrderActionListener() {
                @Override
                public void onAccept(OrderItem orderItem) {
                    showLoading();
                    // Accept and reject send the same job and differ only in the boolean flag. The
                    // item's id is sent along with both the order's cart id and the item's own
                    // cart id.
                    jobManager.addJobInBackground(new UpdateShopItemStatusJob(orderItem.getId(), order.getCart().getId(), true, orderItem.getCart().getId()));
                }

                @Override
                public void onReject(OrderItem orderItem) {
                    showLoading();
                    jobManager.addJobInBackground(new UpdateShopItemStatusJob(orderItem.getId(), order.getCart().getId(), false, orderItem.getCart().getId()));
                }

                @Override
                public void onDeliver(OrderItem orderItem) {
                    showLoading();
                    // Dispatches a single item; the success event is handled by the ResourcePair
                    // subscriber, which reloads the order.
                    jobManager.addJobInBackground(new DispatchItemJob(order.getCart().getId(), orderItem.getId()));
                }

                @Override
                public void onUpdateTime(OrderItem orderItem) {
                    // Passes the single item rather than the whole order, under the same request
                    // code 401, so the order is still refetched on return.
                    startActivityForResult(new Intent(MarketplaceSellerOngoingOrderActivity.this, MarketplaceSellerOrderProductDetailsActivity.class).putExtra("DATA", orderItem), 401);
                }

                @Override
                public void onSelectionChanged(OrderItem orderItem) {
                    productAdapter.notifyDataSetChanged();
                    boolean allItems = false;
                    ArrayList<String> selectedOrder = new ArrayList<String>();
                    // Rebuilds selectedItemIds from every adapter item whose selected flag is set.
                    // Appending "" turns each id into its string form.
                    for (OrderItem orderItemm : productAdapter.getItems()) {
                        if (orderItemm.isSelected()) {
                            allItems = true;
                            selectedOrder.add(orderItemm.getId() + "");
                        }
                    }
                    selectedItemIds = selectedOrder;
                    updateDeliverButton(allItems);
                }
            });
            // The shop name and description are set before the try. If the customer JSON fails to
            // parse, the phone number is cleared.
            shopNameText.setText(order.getShopDetails().getName());
            conditionText.setText(order.getShopDetails().getDescription());
            try {
                // The cart's user field is parsed as JSON, and its username is shown and dialed as
                // the phone number. If the key is missing or null, the text and listener keep
                // whatever they held before.
                JSONObject customerJson = new JSONObject(order.getCart().getUser());
                if (customerJson.has("username") && !customerJson.isNull("username")) {
                    String username = customerJson.getString("username");
                    mobileNumberText.setText(username);
                    mobileNumberText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // ACTION_CALL dials directly and needs the CALL_PHONE permission at
                            // runtime. Without it, the dialer is opened instead.
                            final Intent intent = new Intent(Intent.ACTION_CALL);
                            intent.setData(Uri.parse("tel:" + username));
                            try {
                                startActivity(intent);
                            } catch (SecurityException se) {
                                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + username)));
                            }
                        }
                    });
                }
            } catch (Exception e) {
                mobileNumberText.setText("");
                mobileNumberText.setOnClickListener(null);
            }
        }
    }

    /**
     * Shows an in-app banner for two push payload types. The ProfileUpdate payload shows its
     * address and AccountInfo shows its account name.
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                    ProfileUpdate profilePush = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    NotificationHelper.make(productsRecyclerView, MarketplaceSellerOngoingOrderActivity.this, NotificationHelper.TYPE_DEFAULT, profilePush.getAddress(), NotificationHelper.TYPE_DEFAULT);
                } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                    AccountInfo accountPush = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    NotificationHelper.make(productsRecyclerView, MarketplaceSellerOngoingOrderActivity.this, NotificationHelper.TYPE_DEFAULT, accountPush.getAccountName(), NotificationHelper.TYPE_DEFAULT);
                } else {
                    // Any other payload type returns here, before the shared styling and show
                    // calls below run.
                    return;
                }
                // The banner's background is set after make() and before show(), so each banner
                // appears in the app's blue.
                NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                NotificationHelper.getInstance().show();
            }
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMarketplaceSellerOngoingOrderByIdWebJobCompletedEvent(NamedLinkRef result) {
        hideLoading();
        if (result.getName() != null && result.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            order = result.getLink();
            bindOrderData();
        } else if (result.getName() != null && result.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            openMaintenance("");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostMarketplaceConsumerUpdateCartItemStatusWebJobCompletedEvent(ConsumerUpdateCartItemStatusCompletedEvent result) {
        hideLoading();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostMarketplaceSellerUpdateCartItemStatusWebJobCompletedEvent(ApiResult result) {
        hideLoading();
        // On success the order is refetched so item statuses and the deliver button reflect the
        // server's state.
        if (result.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            Toast.makeText(this, getString(R.string.item_status_updated), Toast.LENGTH_LONG).show();
            loadOrder();
        } else {
            // Falls back to the default message when the server message is null, empty or the
            // literal text "null", compared case-insensitively.
            showErrorDialog(this, null, result.getMessage() != null && !result.getMessage().equalsIgnoreCase("") && !result.getMessage().equalsIgnoreCase("null") ? result.getMessage() : getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, Boolean.TRUE, 0, false,
                    0L, false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostMarketplaceSellerDispatchItemWebJobCompletedEvent(ResourcePair result) {
        hideLoading();
        // A successful dispatch reloads the order, then clears the selection and updates the
        // button. The next bindOrderData recomputes both from the fetched items.
        if (result.getKey().equalsIgnoreCase(AppConstants.SUCCESS)) {
            Toast.makeText(this, getString(R.string.item_status_updated), Toast.LENGTH_LONG).show();
            loadOrder();
            selectedItemIds = new ArrayList<String>();
            updateDeliverButton(false);
        } else {
            showErrorDialog(this, null, result.getValue() != null && !result.getValue().equalsIgnoreCase("") && !result.getValue().equalsIgnoreCase("null") ? result.getValue() : getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, Boolean.TRUE, 0, false,
                    0L, false);
        }
    }

    /**
     * Preselects the items that are ready to dispatch and stores their ids in selectedItemIds.
     * Items that match neither rule keep whatever selected flag they already had.
     */
    public void updateSelectedItems() {
        int count = 0;
        // position of the current item in the order's item list
        int index = 0;
        ArrayList<String> selectedOrder = new ArrayList<String>();
        for (OrderItem orderItemm : order.getItems()) {
            // An item qualifies if its shop record status is 3, or if its shop status is 4 and its
            // buyer status is 2. With three items having shop statuses 3, 4 and 1, and buyer
            // status 2 on the second, count becomes 2 and two ids are stored.
            if (orderItemm.getShopRecordStatus() == 3) {
                order.getItems().get(index).setSelected(true);
                count++;
                selectedOrder.add(orderItemm.getId() + "");
            } else if (orderItemm.getShopRecordStatus() == 4 && orderItemm.getBuyerRecordStatus() == 2) {
                order.getItems().get(index).setSelected(true);
                count++;
                selectedOrder.add(orderItemm.getId() + "");
            }
            index++;
        }
        selectedItemIds = selectedOrder;
        // Compares the number of qualifying items with the total; in the three-item example 2 is
        // not equal to 3, so updateDeliverButton receives false.
        if (count == order.getItems().size()) {
            updateDeliverButton(true);
        } else {
            updateDeliverButton(false);
        }
    }
}
