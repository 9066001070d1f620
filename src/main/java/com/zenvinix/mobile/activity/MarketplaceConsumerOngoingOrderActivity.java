/*
 * Shows a buyer one ongoing marketplace order and lets them act on it. The order arrives as the
 * serialized "DATA" extra in onCreate, and bindOrderData copies it into the shop header, status
 * line, countdown, total and item list. Each user action (accept or reject an item, toggle a
 * favourite, continue or cancel the cart, confirm delivery) calls showLoading and hands a job to
 * jobManager. The @Subscribe handlers below run on the main thread, hide the loading state and, on
 * a successful status, either re-fetch the order through loadOrderDetails, finish the screen or
 * open PaymentResultActivity. A successful NamedTarget event replaces the order field and calls
 * bindOrderData again, so every view is rebuilt from the latest order.
 */
package com.zenvinix.mobile.activity;

import app.adapters.OngoingOrderAdapter;
import app.cart.MarketplaceShop;
import app.cart.OngoingOrder;
import app.cart.OrderItem;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.callback.DrawerNotificationItem;
import app.dialog.CheckBoxDialog;
import app.dialog.DrawerMenuFragment;
import app.events.ConsumerUpdateCartItemStatusCompletedEvent;
import app.events.NamedTarget;
import app.events.NamedValue;
import app.events.TextPair;
import app.events.TextPair2;
import notification.NotificationHelper;
import app.jobs.CancelCartJob;
import app.jobs.ContinueCartJob;
import app.jobs.OngoingOrderJob2;
import app.jobs.OrderDeliveredJob;
import app.jobs.RemoveFavouriteJob;
import app.jobs.UpdateFavouriteJob;
import app.jobs.UpdateOrderItemStatusJob;
import app.model.AccountInfo;
import app.model.ProfileUpdate;

import android.view.Gravity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Screen for a single ongoing order; it implements the drawer, tab, keyboard and checkbox-dialog
 * callbacks, but only the drawer ones (back, drawer open, notification count) do anything here.
 */
public class MarketplaceConsumerOngoingOrderActivity extends BaseActivity
        implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, BaseActivity.KeyboardVisibilityListener, CheckBoxDialog.CheckBoxDialogListener {

    public static final String TAG = MarketplaceConsumerOngoingOrderActivity.class.getSimpleName();

    /**
     * Paging flags: the scroll listener updates isAtListEnd and isRefreshing, and onActivityResult
     * clears them together with pageIndex.
     */
    private boolean isAtListEnd = false;
    private boolean isLoadingPage;
    private boolean isRefreshing;
    private int pageIndex;
    private int languageId = 0;
    private RecyclerView ordersRecyclerView;
    private RelativeLayout emptyLayout;
    private PlaceHolderView placeHolderView;
    private DrawerLayout drawerLayout;
    private LinearLayout backButton;
    private OngoingOrderAdapter adapter;
    private CustomFontTextView shopNameText;
    private CustomFontTextView shopDescriptionText;
    private CustomFontTextView openingHoursText;
    private CustomFontTextView conditionText;
    private CustomFontTextView mobileNumberText;
    private CustomFontTextView totalAmountText;
    private CustomFontTextView orderStatusText;
    private AppCompatImageView shopImage;
    private RelativeLayout cartLayout;
    /**
     * The order being shown; it is set from the intent extra and replaced whenever a successful
     * NamedTarget event arrives.
     */
    private OngoingOrder order;
    /**
     * Derived in bindOrderData from the first item; the call link and the shop-name click read it
     * later.
     */
    private MarketplaceShop shopInfo;
    private CustomFontTextView orderIdText;
    private LinearLayout orderDeliveredLayout;
    private AppCompatCheckBox deliveredCheckBox;

    private CustomFontButton deliveredButton;
    private CustomFontButton addMoreItemsButton;
    private CountDownTimer countDownTimer;
    private CustomFontTextView deliveryTimeText;
    private CustomFontTextView countdownTimerText;
    private LinearLayout countdownLayout;
    private CustomFontButton continueButton;
    private CustomFontButton cancelButton;

    /**
     * Requests a fresh copy of the current order by its id; the index argument plays no part in
     * the request.
     */
    private void loadOrderDetails(boolean isRefreshLoading, int index) {

        if (requiresNetwork()) {
            jobManager.addJobInBackground(new OngoingOrderJob2(order.getOrder().getId()));
            // Refresh-style reloads skip the spinner, because their callers either already show it
            // or did not need one.
            if (!isRefreshLoading)
                showLoading();
        } else {
            // Offline, any visible loading state is cleared and a snackbar is shown on emptyLayout
            // instead of sending the job.
            hideLoading();
            showSnackbar(emptyLayout, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Rebuilds every order view from the order field; it does nothing while order is null, so it
     * can be called again after each refresh.
     */
    private void bindOrderData() {
        if (order != null) {


            // The shop comes from the first item's product, so the items list must hold at least
            // one entry.
            shopInfo = order.getItems().get(0).getShopProduct().getMarketplaceShop();
            deliveryTimeText.setText(
                    CryptoUtils.formatDeliveryTime(order.getOrder().getDeliveryTimeInHours())
            );


            // A null or empty image name falls back to the bundled marketplace drawable instead of
            // a network load.
            if (shopInfo.getImageName() != null && !shopInfo.getImageName().equalsIgnoreCase("")) {

                String imageUrl = AppConstants.BASE_URL + AppConstants.GET_PROFILE_IMAGE + shopInfo.getImageName();

                // The image request carries an authorization header with the stored access token,
                // read fresh on each bind; an empty string is sent if none is stored.
                GlideUrl glideUrl = new GlideUrl(imageUrl, new LazyHeaders.Builder()
                        .addHeader(AppConstants.AUTHORIZATION, preferences.getString(AppConstants.ACCESS_TOKEN, ""))
                        .build()
                );

                // A spinning CircularProgressDrawable is built and handed to the request options
                // for the time the image is loading.
                CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(MarketplaceConsumerOngoingOrderActivity.this);
                circularProgressDrawable.setStrokeWidth(8f);
                circularProgressDrawable.setCenterRadius(10f);
                circularProgressDrawable.start();
                Glide.with(MarketplaceConsumerOngoingOrderActivity.this)
                        .load(glideUrl)
                        .apply(new RequestOptions().placeholder(circularProgressDrawable))
                        .into(shopImage);

            } else {
                shopImage.setVisibility(View.VISIBLE);
                shopImage.setImageDrawable(getResources().getDrawable(R.drawable.marketplace));
            }

            orderIdText.setText("#" + order.getOrder().getOrderId());

            // Hidden first so that a rebind after the status has moved on removes a countdown
            // shown earlier; only the branch below makes it visible again.
            countdownLayout.setVisibility(View.GONE);

            if (order.getOrder().getRecordStatus() == 1) {
                orderStatusText.setText("Active");

            } else if (order.getOrder().getRecordStatus() == 2) {
                // Within orderStatus 2, only sub-status 6 shows the countdown; sub-status 3 and
                // any other value choose between the two waiting texts below.
                if (order.getOrder().getShopStatus() == 6) {
                    orderStatusText.setText(getString(R.string.item_status_updated));
                    countdownLayout.setVisibility(View.VISIBLE);

                    // The time is cast to int and then divided by 1000, so a value of 90000 gives
                    // 90 seconds, and startCountdown runs a 90000 ms timer that ticks every
                    // second.
                    startCountdown((int) order.getTime() / 1000,
                            countdownTimerText,
                            MarketplaceConsumerOngoingOrderActivity.this,
                            addMoreItemsButton);
                } else {
                    orderStatusText.setText(
                            order.getOrder().getShopStatus() == 3 ?
                                    getString(R.string.awaiting_dispatch) : getString(R.string.waiting_for_shop_to_accept));
                }

            } else if (order.getOrder().getRecordStatus() == 3) {

                orderStatusText.setText(getString(R.string.order_dispatched));
                // The delivered checkbox and button become reachable only in this branch; onCreate
                // starts the layout hidden.
                orderDeliveredLayout.setVisibility(View.VISIBLE);

            } else if (order.getOrder().getRecordStatus() == 4) {
                orderStatusText.setText(getString(R.string.order_completed));

            } else if (order.getOrder().getRecordStatus() == 5) {
                orderStatusText.setText("Cart Deleted");
            } else if (order.getOrder().getRecordStatus() == 6) {
                orderStatusText.setText(getString(R.string.order_cancelled));
            }

            // Subtotal plus delivery fee, printed with two decimals under Locale.ENGLISH so the
            // separator is always a dot; for example 1250.5 + 150 shows as the currency label
            // followed by "1400.50".
            totalAmountText.setText(getString(R.string.lkr) + " " + String.format(Locale.ENGLISH, "%.2f", order.getOrder().getTotalAmount() + order.getOrder().getDeliveryFee()));

            // The adapter receives the full item list each time, and notifyDataSetChanged redraws
            // every row.
            adapter.setOrders(order.getItems());
            adapter.notifyDataSetChanged();

            // A new listener is installed on every bind; it reads the order field when clicked, so
            // it always uses the latest order id.
            adapter.setListener(new OngoingOrderAdapter.OrderActionListener() {
                @Override
                public void onAccept(OrderItem item) {
                    showLoading();

                    // Accept sends status 1 for the item, together with the parent order id.
                    jobManager.addJobInBackground(
                            new UpdateOrderItemStatusJob(item.getId(), 1,
                                    order.getOrder().getId()));
                }

                @Override
                public void onReject(OrderItem item) {
                    showLoading();
                    // Reject sends status 0 for the same item and order pair.
                    jobManager.addJobInBackground(
                            new UpdateOrderItemStatusJob(item.getId(), 0,
                                    order.getOrder().getId()));
                }

                @Override
                public void onHeartClick(OrderItem item) {

                    showLoading();

                    // The item's current favourite flag chooses between adding and removing, so a
                    // single heart click toggles it.
                    if (!item.isFavourite())
                        jobManager.addJobInBackground(
                                new UpdateFavouriteJob(item.getShopProduct().getId()));
                    else
                        jobManager.addJobInBackground(
                                new RemoveFavouriteJob(item.getShopProduct().getId()));
                }
            });


            shopNameText.setText(shopInfo.getName());
            shopDescriptionText.setText(shopInfo.getDescription());

            openingHoursText.setText(getString(R.string.shop_opened_colon) + " " +
                    shopInfo.getOpeningHours());

            conditionText.setText(shopInfo.getAddress());
            mobileNumberText.setText(shopInfo.getPhoneNumber());


            // The click handler reads shopInfo when tapped, so after a refresh it dials the
            // current shop's number.
            mobileNumberText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ACTION_DIAL opens the dialer with the number and needs no run-time
                    // permission.
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setData(Uri.parse("tel:" + shopInfo.getPhoneNumber()));
                    startActivity(callIntent);
                }
            });

        }
    }

    private void setupScrollListener() {

        // The list counts as at its end when it can no longer scroll down (canScrollVertically(1)
        // is false).
        ordersRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                isAtListEnd = !recyclerView.canScrollVertically(1);
                // isRefreshing is set only when the end is reached, no page is loading, no refresh
                // is pending and the list is not empty.
                if (isAtListEnd && !isLoadingPage && !isRefreshing && adapter.getItemCount() > 0) {
                    isRefreshing = true;
                }
            }
        });
    }

    /**
     * Opens the payment result screen for this order with request code 65; action and productType
     * get constant values, and the order id is sent as a string.
     */
    private void openPaymentResult(boolean isSuccess, String action, String transactionId, String accountOrMobileNumber, boolean shouldSaveAccount, Object orderItem) {

        Intent intent = new Intent(this, PaymentResultActivity.class);
        intent.putExtra("SUCCESS", isSuccess);
        intent.putExtra("action", "-2007");
        intent.putExtra("transactionId", "");
        intent.putExtra("accountOrMobileNumber", accountOrMobileNumber);
        intent.putExtra("productType", "-2007");
        intent.putExtra("shouldSaveContact", shouldSaveAccount);
        // goBackToDashboard is always true here, so the result screen is told to return to the
        // dashboard.
        intent.putExtra("goBackToDashboard", true);
        intent.putExtra("marketplaceOrderId", order.getOrder().getId() + "");
        startActivityForResult(intent, 65);
    }

    @Override
    public void setTabSelected(boolean isSelected) {

    }

    @Override
    public void onKeyboardVisibilityChanged(boolean isVisible) {

    }

    @Override
    public void onPositive(int id, boolean isChecked) {

    }

    @Override
    public void onNegative(int id, boolean isChecked) {

    }

    @Override
    public void onBackClicked() {
        // Back from the drawer and the hardware back button both just finish, without setting a
        // result.
        finish();
    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onNotificationsUpdated() {


        // Notifications are kept in preferences as one string whose entries are separated by "\n
        // \n"; "a\n \nb" counts as 2.
        String previousNotifications = preferences.getString("in_app_notifications", "");
        int count = 0;
        // The length check keeps an empty string at 0, since splitting "" would give one element.
        if (previousNotifications.length() > 0)
            count = previousNotifications.split("\n \n").length;

        // Guards against calls that arrive before onCreate has found the drawer view; the count
        // goes into a new DrawerNotificationItem handed to placeHolderView.
        if (placeHolderView != null) {
            placeHolderView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            placeHolderView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION,
                    new DrawerNotificationItem(this, 8, this,
                            count));
        }
    }


    /**
     * Keeps the delivered button in step with the checkbox: it is enabled with the active blue
     * background only while the box is ticked, and disabled with the inactive background
     * otherwise.
     */
    private void updateDeliveredButtonState() {
        if (deliveredCheckBox.isChecked()) {
            deliveredButton.setEnabled(true);
            deliveredButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        } else {
            deliveredButton.setEnabled(false);
            deliveredButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 301 resets paging state, hides the empty view and empties the list. 401
        // returns from the cart opened by add-more and fetches the order again.
        if (requestCode == 301) {
            isAtListEnd = false;
            isLoadingPage = false;
            pageIndex = 0;

            emptyLayout.setVisibility(View.GONE);
            adapter.setOrders(new ArrayList<>());
            adapter.notifyDataSetChanged();
        } else if (requestCode == 401) {
            loadOrderDetails(false, 0);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.marketplace_consumer_ongoing_order_activity);

        // Language id is read before the adapter is built, because the adapter receives it; 15 is
        // used when nothing is stored.
        languageId = preferences.getInt("SELECTED_LANGUAGE", 15);

        countdownLayout = findViewById(R.id.llCountdownTimer);
        continueButton = findViewById(R.id.btnContinue);
        cancelButton = findViewById(R.id.btnCancel);

        // Continue and cancel act on the whole order by id; each shows loading until its result
        // event hides it.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLoading();

                jobManager.addJobInBackground(
                        new ContinueCartJob(order.getOrder().getId()));
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLoading();

                jobManager.addJobInBackground(
                        new CancelCartJob(order.getOrder().getId()));
            }
        });

        addMoreItemsButton = findViewById(R.id.btnAddMoreItems);
        // Opens the cart with request code 401 so that its result comes back to this activity.
        addMoreItemsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MarketplaceConsumerOngoingOrderActivity.this, MarketplaceConsumerCartActivity.class);
                startActivityForResult(intent, 401);
            }
        });
        countdownTimerText = findViewById(R.id.tvCountdownTimer);
        deliveryTimeText = findViewById(R.id.tvDeliveryTime);
        shopImage = findViewById(R.id.ivShopImage);
        orderIdText = findViewById(R.id.tvOrderId);
        orderDeliveredLayout = findViewById(R.id.llOrderDelivered);
        deliveredCheckBox = findViewById(R.id.checkBox);
        deliveredButton = findViewById(R.id.btnDelivered);
        // Hidden until bindOrderData reaches the dispatched branch.
        orderDeliveredLayout.setVisibility(View.GONE);

        // Every tick or untick re-applies the enabled state and background of the delivered
        // button.
        deliveredCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> updateDeliveredButtonState());

        updateDeliveredButtonState(); // Set initial state

        deliveredButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();

                // A disabled view gets no clicks, so the checkbox flag sent with the order id is
                // true whenever this runs.
                jobManager.addJobInBackground(new OrderDeliveredJob(order.getOrder().getId(), deliveredCheckBox.isChecked()));
            }
        });

        orderStatusText = findViewById(R.id.tvOrderStatus);
        totalAmountText = findViewById(R.id.tvTotalAmount);

        shopNameText = findViewById(R.id.tvShopName);
        shopNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MarketplaceConsumerOngoingOrderActivity.this, MarketplaceConsumerShopAndProductsActivity.class);
                // The shop is passed as the "DATA3" extra to the shop-and-products screen.
                intent.putExtra("DATA3", shopInfo);
                startActivity(intent);
            }
        });
        shopDescriptionText = findViewById(R.id.tvShopDescription);
        openingHoursText = findViewById(R.id.tvOpeningHours);
        conditionText = findViewById(R.id.tvCondition);
        mobileNumberText = findViewById(R.id.tvMobileNumber);

        // All views that bindOrderData writes to are looked up above, before this branch, so
        // binding here finds them in place; without a DATA extra the adapter is never created.
        if (getIntent().hasExtra("DATA")) {
            order = (OngoingOrder) getIntent().getSerializableExtra("DATA");

            ordersRecyclerView = findViewById(R.id.rvPrivateCampaigns);
            ordersRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            // The adapter starts with an empty list and also receives the order and the access
            // token; bindOrderData fills in the items.
            adapter = new OngoingOrderAdapter(this, new ArrayList<>(), languageId, preferences.getString(AppConstants.ACCESS_TOKEN, ""), order);
            ordersRecyclerView.setAdapter(adapter);

            bindOrderData();
        }

        cartLayout = findViewById(R.id.rlCart);
        cartLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MarketplaceConsumerOngoingOrderActivity.this, MarketplaceConsumerCartActivity.class);
                startActivity(intent);
            }
        });

        emptyLayout = findViewById(R.id.rlEmpty);
        emptyLayout.setVisibility(View.GONE);

        placeHolderView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        backButton = findViewById(R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        setupNavigationDrawer(placeHolderView, drawerLayout);

        setKeyboardVisibilityListener(this);

        // The push receiver is registered here and unregistered in onDestroy, so it is active for
        // the activity's whole lifetime.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver,
                new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));


        setupScrollListener();
    }

    /**
     * Shows a countdown in textView and, once it finishes, reloads the order and hides the
     * add-more, continue and cancel buttons.
     */
    public void startCountdown(int seconds, CustomFontTextView textView, Context context, CustomFontButton button) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = new CountDownTimer(seconds * 1000, 1000) {

            @Override
            public void onFinish() {
                // After the timer ends, two more seconds pass on the main thread before the reload
                // and the button hiding.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showLoading();
                        loadOrderDetails(true, 0);
                        textView.setText("");
                        button.setVisibility(View.GONE);
                        cancelButton.setVisibility(View.GONE);
                        continueButton.setVisibility(View.GONE);
                    }
                }, 2000);
            }

            @Override
            public void onTick(long l) {
                // The text shows only minutes and seconds, each padded to two digits: 75000 ms
                // left gives min 1 and sec 15, shown as "01:15".
                NumberFormat f = new DecimalFormat("00");
                long hour = (l / 3600000) % 24;
                long min = (l / 60000) % 60;
                long sec = (l / 1000) % 60;

                StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);

                String minutesAndSeconds = f.format(min) + ":" + f.format(sec);

                // The time is put into the localized sentence, and setSpannedText is given the
                // same substring to apply the bold span to.
                String description = String.format(Locale.ENGLISH,
                        context.getString(R.string.order_will_be_cancelled_in_text), minutesAndSeconds);

                CryptoUtils.setSpannedText(textView, description, minutesAndSeconds,
                        boldSpan);

            }
        }.start();
    }

    /**
     * Listens for local broadcasts of AppConstants.NOTIFICATED_RECIEVED and shows an in-app banner
     * over the order list.
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int pushType = intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            // Only a serializable "push_intent_data" extra is handled; its runtime type selects
            // the banner text.
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                    ProfileUpdate profileUpdate = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");

                    NotificationHelper.getInstance();
                    NotificationHelper.make(ordersRecyclerView,
                            MarketplaceConsumerOngoingOrderActivity.this,
                            NotificationHelper.TYPE_DEFAULT,
                            profileUpdate.getAddress(),
                            NotificationHelper.TYPE_DEFAULT);
                    // The banner's background is set to the app's blue after NotificationHelper.make and before
                    // show().
                    NotificationHelper.getInstance().getView().setBackgroundColor(MarketplaceConsumerOngoingOrderActivity.this.getResources().getColor(R.color.app_color_blue));

                    NotificationHelper.getInstance().show();
                } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                    AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");

                    NotificationHelper.getInstance();
                    NotificationHelper.make(ordersRecyclerView,
                            MarketplaceConsumerOngoingOrderActivity.this,
                            NotificationHelper.TYPE_DEFAULT,
                            accountInfo.getAccountName(),
                            NotificationHelper.TYPE_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(MarketplaceConsumerOngoingOrderActivity.this.getResources().getColor(R.color.app_color_blue));

                    NotificationHelper.getInstance().show();
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Unregisters the receiver before super.onDestroy(), mirroring the registration in
        // onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }


    /**
     * Handles the refreshed order: loading is always hidden, and the status is null-checked before
     * it is compared.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMarketplaceBuyerOngoingOrderByIdWebJobCompletedEvent(NamedTarget event) {

        hideLoading();
        // On success the new order replaces the old one and every view is rebound from it.
        if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            order = event.getTarget();
            bindOrderData();
        } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            openMaintenance("");
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostMarketplaceConsumerContinueWithUpdatedCartWebJobCompletedEvent(TextPair2 event) {

        hideLoading();
        if (event.getKey().equalsIgnoreCase(AppConstants.SUCCESS)) {
            // On success RESULT_OK is returned to the caller and this screen closes.
            setResult(RESULT_OK);
            finish();
        } else {
            // An empty message or the literal text "null" is replaced with the default error
            // message.
            showErrorDialog(MarketplaceConsumerOngoingOrderActivity.this, null, event.getValue().equalsIgnoreCase("") || event.getValue().equalsIgnoreCase("null") ? getString(R.string.default_error_message) : event.getValue(), getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostMarketplaceConsumerUpdateCartItemStatusWebJobCompletedEvent(ConsumerUpdateCartItemStatusCompletedEvent event) {
        hideLoading();

        if (event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            // A successful item update re-fetches the whole order without a spinner, so the
            // statuses and total shown are redrawn from fresh data.
            loadOrderDetails(true, 0);
        } else {
            showErrorDialog(
                    MarketplaceConsumerOngoingOrderActivity.this, null,
                    event.getMessage() == null || event.getMessage().equalsIgnoreCase("") || event.getMessage().equalsIgnoreCase("null") ? getString(R.string.default_error_message) : event.getMessage(),
                    getResources().getString(R.string.ok),
                    null,
                    null,
                    true, 0, false, 0, false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostMarketplaceUpdateItemAsFavouriteWebJobCompletedEvent(NamedValue event) {

        hideLoading();
        if (event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            // After a favourite change the order is reloaded, so the heart state comes back from
            // the refreshed items.
            loadOrderDetails(true, 0);
        } else {
            showErrorDialog(MarketplaceConsumerOngoingOrderActivity.this, null, event.getValue() == null || event.getValue().equalsIgnoreCase("") || event.getValue().equalsIgnoreCase("null") ? getString(R.string.default_error_message) : event.getValue(), getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostMarketplaceUpdateItemsDeliveredStatusWebJobCompletedEvent(TextPair event) {
        hideLoading();
        if (event.getKey().equalsIgnoreCase(AppConstants.SUCCESS)) {
            // The stored cart items are removed with commit, which writes synchronously, before
            // the result screen opens.
            preferencesEditor.remove("MARKETPLACE_CART_ITEMS");
            preferencesEditor.commit();

            // Only the success flag and the request-specific extras in openPaymentResult matter;
            // the other arguments are placeholders here.
            openPaymentResult(true, "", "", "", false, null);
        } else {
            showErrorDialog(MarketplaceConsumerOngoingOrderActivity.this, null, event.getValue() == null || event.getValue().equalsIgnoreCase("") || event.getValue().equalsIgnoreCase("null") ? getString(R.string.default_error_message) : event.getValue(), getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any Throwable from this call is swallowed, so onStart always completes.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable e) {
            // registration failures are ignored
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs after super.onStop(), the counterpart of the call made in onStart.
        EventBus.getDefault().unregister(this);
    }
}
