/*
 * Shows one seller order by its cart id and lets the seller choose a new delivery time and send
 * it. onCreate binds the views, fills the delivery-time spinner, reads the Order from the "DATA"
 * extra, sets up the drawer and a local notification receiver, then calls populateDetails to show
 * the order and wire the buttons. The add-to-cart button queues an UpdateDeliveryTimeJob with the
 * cart id and selectedDeliveryHours. An ApiResult posted to the EventBus while the screen is
 * started closes it with RESULT_OK on success or shows an error dialog otherwise.
 */
package com.zenvinix.mobile.activity;

import app.jobs.UpdateDeliveryTimeJob;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.dialog.CheckBoxDialog;
import app.dialog.DrawerMenuFragment;
import app.events.ApiResult;
import app.model.AccountInfo;
import app.model.ProfileUpdate;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import notification.NotificationHelper;

import java.util.ArrayList;
import java.util.List;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.cart.Order;

public class MarketplaceSellerOrderProductDetailsActivity extends BaseActivity
    implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, BaseActivity.KeyboardVisibilityListener, CheckBoxDialog.CheckBoxDialogListener {
    public static final String TAG = MarketplaceSellerOrderProductDetailsActivity.class.getSimpleName();

    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private LinearLayout backButton;

    /**
     * Comes from the "DATA" extra; the title, the shop-name text, the current delivery time and
     * the job's cart id are all read from order.getCart().
     */
    private Order order;
    private CustomFontTextView titleText;
    private CustomFontTextView descriptionText;

    private CustomFontTextView selectedQtyText;
    private CustomFontTextView availableQtyText;
    private CustomFontTextView amountText;
    private CustomFontTextView shopNameText;
    private CustomFontTextView deliveryTimeText;

    private AppCompatImageView productImage;

    private RelativeLayout backgroundLayout;

    private LinearLayout removeButton;
    private LinearLayout addButton;

    private CustomFontButton addToCartButton;

    private RelativeLayout cartLayout;

    private LinearLayout changerLayout;

    private boolean goBackAfterAddingToCart = false;

    private Spinner deliveryTimeSpinner;
    /**
     * The spinner's ArrayAdapter is built on this list, so index i here is spinner position i; it
     * is filled once and never cleared.
     */
    private List<String> deliveryTimeTitles = new ArrayList<>();

    /**
     * Hours sent with UpdateDeliveryTimeJob; set from the "hours" field of the selected option and
     * 0 until a selection succeeds.
     */
    private int selectedDeliveryHours;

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
    public void onNotificationsUpdated() {
        // Notifications are kept as one string with entries separated by "\n \n", so "a\n \nb"
        // counts 2, an empty string counts 0, and a trailing separator adds nothing because split
        // drops trailing empty strings.
        String notifications = preferences.getString("in_app_notifications", "");

        int size = 0;
        if (notifications.length() > 0) {
            String[] array = notifications.split("\n \n");
            size = array.length;
        }
        // The drawer item is removed and added again at the same position so it is rebuilt with
        // the new count; drawerView is null until onCreate has run.
        if (drawerView != null) {
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, size));
        }
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean visible) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Listens for AppConstants.NOTIFICATED_RECIEVED local broadcasts and shows a banner anchored
     * to backButton with the payload's message; payloads that are neither ProfileUpdate nor
     * AccountInfo are ignored.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int i = intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                    ProfileUpdate profileUpdate = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance().make(backButton, MarketplaceSellerOrderProductDetailsActivity.this, NotificationHelper.TYPE_DEFAULT, profileUpdate.getMessage(), NotificationHelper.DURATION_DEFAULT);
                    // The colour is set after make() and before show(), so the banner already has
                    // it when it first appears.
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                    AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance().make(backButton, MarketplaceSellerOrderProductDetailsActivity.this, NotificationHelper.TYPE_DEFAULT, accountInfo.getMessage(), NotificationHelper.DURATION_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.marketplace_seller_product_details_activity);

        changerLayout = findViewById(R.id.llChanger);

        titleText = findViewById(R.id.tvTitle);
        descriptionText = findViewById(R.id.tvDescription);

        productImage = findViewById(R.id.ivIcon);

        backgroundLayout = findViewById(R.id.llBackground);

        removeButton = findViewById(R.id.llRemove);
        addButton = findViewById(R.id.llAdd);

        selectedQtyText = findViewById(R.id.tvSelectedQty);
        availableQtyText = findViewById(R.id.tvAvailableQty);

        addToCartButton = findViewById(R.id.btnAddToCart);

        amountText = findViewById(R.id.tvAmount);
        shopNameText = findViewById(R.id.tvShopName);

        cartLayout = findViewById(R.id.rlCart);

        deliveryTimeText = findViewById(R.id.tvDeliveryTime);

        // Runs before order is read, so its first selection may call enableAddToCartButton() before
        // populateDetails() sets the click listeners.
        setupDeliveryTimeSpinner();

        changerLayout.setVisibility(View.GONE);

        // Without the "DATA" extra order stays null and populateDetails() throws when it reads
        // order.getCart().
        if (getIntent().hasExtra("DATA")) {
            order = (Order) getIntent().getSerializableExtra("DATA");

            // goBackAfterAddingToCart is only set when "DATA" is present, and it is not read by the code that follows.
            if (getIntent().hasExtra("GO_BACK_AFTER_ADDING_TO_CART")) {
                goBackAfterAddingToCart = getIntent().getBooleanExtra("GO_BACK_AFTER_ADDING_TO_CART", false);
            }

            // The shop-name view is hidden even though populateDetails still writes the cart id
            // into it.
            shopNameText.setVisibility(View.GONE);
        }

        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        backButton = findViewById(R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setupNavigationDrawer(drawerView, drawerLayout);
        setKeyboardVisibilityListener(MarketplaceSellerOrderProductDetailsActivity.this);

        // Registered here and unregistered in onDestroy, so banners can still be triggered while
        // the activity is stopped but not yet destroyed.
        LocalBroadcastManager.getInstance(MarketplaceSellerOrderProductDetailsActivity.this).registerReceiver(notificationReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

        populateDetails();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(MarketplaceSellerOrderProductDetailsActivity.this).unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }

    /**
     * Runs on the main thread because it touches views; hideLoading closes the indicator that the
     * button click opened with showLoading.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostMarketplaceSellerUpdateCartItemStatusWebJobCompletedEvent(ApiResult apiResult) {
        hideLoading();
        if (apiResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            Toast.makeText(this, getString(R.string.item_status_updated), Toast.LENGTH_LONG).show();

            // The result is set before finish so the calling activity receives RESULT_OK.
            setResult(RESULT_OK);
            finish();
        } else {
            String strMsg = getString(R.string.default_error_message);
            // A null, empty or literal "null" message (compared ignoring case) falls back to the
            // default text, so "NULL" also shows default_error_message.
            if (apiResult.getMessage() != null && !apiResult.getMessage().equalsIgnoreCase("") &&
                !apiResult.getMessage().equalsIgnoreCase("null")) {
                strMsg = apiResult.getMessage();
            }

            showErrorDialog(this, null, strMsg, getResources().getString(R.string.ok),
                null, null, true, 0, false, 0L, false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events reach this activity only between this register and the unregister in onStop, so
        // an ApiResult posted while the activity is stopped is not handled here.
        try {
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
     * Fills the screen from order: the cart id prefixed with "#" goes into the title and the
     * shop-name text, and the amount, description, available quantity and image views are hidden.
     */
    private void populateDetails() {
        enableAddToCartButton();

        cartLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 401 goes to onActivityResult, which only passes it to super, so
                // returning from the cart changes nothing on this screen.
                startActivityForResult(new Intent(MarketplaceSellerOrderProductDetailsActivity.this, MarketplaceConsumerCartActivity.class), 401);
            }
        });

        shopNameText.setText("#" + order.getCart().getId());

        amountText.setVisibility(View.GONE);
        descriptionText.setVisibility(View.GONE);

        availableQtyText.setVisibility(View.GONE);

        // Shows the delivery time the order already has, formatted by
        // CryptoUtils.formatDeliveryTime, while the spinner holds the new value to send.
        deliveryTimeText.setText(getString(R.string.delivering_in) + ": " + CryptoUtils.formatDeliveryTime(order.getCart().getDeliveryTimeInHours()));

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        addToCartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                // selectedDeliveryHours is read when the button is clicked, so the job carries
                // whatever option is selected at that moment; the loading state stays until the
                // EventBus handler hides it.
                jobManager.addJobInBackground(new UpdateDeliveryTimeJob(order.getCart().getId(), selectedDeliveryHours));
            }
        });

        int languageId = preferences.getInt("SELECTED_LANGUAGE", 15);

        titleText.setText("#" + order.getCart().getId());
        productImage.setVisibility(View.GONE);
    }

    /**
     * Called from populateDetails and after every spinner selection; nothing in this activity
     * disables the button again.
     */
    public void enableAddToCartButton() {
        addToCartButton.setEnabled(true);
        addToCartButton.setBackground(ContextCompat.getDrawable(MarketplaceSellerOrderProductDetailsActivity.this, (R.drawable.round_button_blue)));
    }

    @Override
    public void onPositive(int requestCode, boolean isDataNotChanged) {

    }

    @Override
    public void onNegative(int requestCode, boolean isDataNotChanged) {

    }

    /**
     * Builds the spinner from CryptoUtils.getDeliveringTimes(), showing each entry's "title" and
     * sending its "hours" on selection; it is called once from onCreate, and a second call would
     * add every title again because deliveryTimeTitles is not cleared.
     */
    public void setupDeliveryTimeSpinner() {
        deliveryTimeSpinner = findViewById(R.id.spinnerDeliveringTime);

        try {
            // Titles are added in the order returned so that a spinner position maps to the same
            // index in CryptoUtils.getDeliveringTimes(); if any entry fails, the titles added before it
            // stay and the rest are dropped.
            for (JSONObject obj : CryptoUtils.getDeliveringTimes()) {
                deliveryTimeTitles.add(obj.getString("title"));
            }
        } catch (Exception ex) {

        }

        // The same item layout is used for the closed spinner and its drop-down rows.
        final ArrayAdapter adapter = new ArrayAdapter(this, R.layout.item_custom_spinner_layout, deliveryTimeTitles);
        adapter.setDropDownViewResource(R.layout.item_custom_spinner_layout);

        deliveryTimeSpinner.setAdapter(adapter);
        deliveryTimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Looks up the option at the same position the spinner shows, so the adapter
                    // list and this list must stay in the same order; if the lookup throws, selectedDeliveryHours
                    // keeps the previous selection's hours.
                    selectedDeliveryHours = CryptoUtils.getDeliveringTimes().get(position).getInt("hours");
                } catch (Exception ex) {

                }
                // Runs even when the hours lookup failed, so the button is enabled after any
                // selection.
                enableAddToCartButton();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Selecting position 0 fires onItemSelected on layout, which sets selectedDeliveryHours to the first option's
        // hours before the user touches the spinner; with an empty list selectedDeliveryHours stays 0.
        deliveryTimeSpinner.setSelection(0);
    }
}
