/*
 * Shows one marketplace product passed in the launching intent and lets the user pick a quantity
 * and put it in the cart through background jobs. onCreate binds the views, reads the extras,
 * queues a details request and registers a local broadcast receiver, then calls populateViews to
 * fill the texts and wire the quantity buttons. The product's position field serves as the
 * selected quantity and is shared by the buttons, the EventBus handlers and updateAddToCartButton.
 * Job results come back as EventBus events on the main thread: a quantity event sets the starting
 * amount, an add result finishes the screen or offers to clear a conflicting cart, and a cart-item
 * result retries the add. Events are only received between onStart and onStop, when the activity
 * is registered on the bus.
 */
package com.zenvinix.mobile.activity;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.callback.DrawerNotificationItem;
import app.dialog.CheckBoxDialog;
import app.dialog.DrawerMenuFragment;
import app.events.AddToCartResult;
import app.events.CartItemResultEvent;
import app.events.ProductQuantityEvent;
import app.jobs.AddToCartJob;
import app.jobs.ClearCartJob;
import app.jobs.ProductDetailsJob;
import listeners.DialogCallback;
import app.cart.CountrySection;
import app.cart.MarketplaceProduct;
import app.model.AccountInfo;
import app.model.ProfileUpdate;
import notification.NotificationHelper;

import android.view.Gravity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.Locale;

import org.greenrobot.eventbus.ThreadMode;

/**
 * Besides its own screen, it answers BaseActivity and drawer callbacks such as back, drawer
 * opening and notification count updates.
 */
public class MarketplaceConsumerProductDetailsActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, BaseActivity.KeyboardVisibilityListener, CheckBoxDialog.CheckBoxDialogListener {

    public static final String TAG = MarketplaceConsumerProductDetailsActivity.class.getSimpleName();
    private PlaceHolderView notificationsView;
    private DrawerLayout drawerLayout;
    private LinearLayout backButton, shareButton;
    /**
     * Holds the product being shown; its position value is reused as the quantity the user has
     * selected, not as a list index.
     */
    private MarketplaceProduct product;
    /**
     * Set only when the DATA2 extra is present; while null, the share link uses the id of the
     * product's own marketplace shop instead.
     */
    private CountrySection shop;
    private CustomFontTextView titleText, descriptionText, selectedQtyText, availableQtyText, amountText, shopNameText, deliveryTimeText;
    private AppCompatImageView productImage;
    private RelativeLayout backgroundLayout, cartLayout, shopDetailsLayout;
    private LinearLayout removeButton, addButton;
    private CustomFontButton addToCartButton;
    /**
     * When true, the top back button starts DashboardActivity before finishing; the system back
     * key finishes without this step.
     */
    private boolean fromDeepLink = false;
    /**
     * Read from the launching intent and false when that extra is absent.
     */
    private boolean goBackAfterAddingToCart = false;
    /**
     * Shows an in-app banner, anchored to backButton with a blue background, for local broadcasts
     * whose push_intent_data extra is a ProfileUpdate or an AccountInfo; other payload types show
     * nothing.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int notification_push_type = intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            // Checking that extras exist before reading the serializable payload means a bare
            // broadcast with no bundle is ignored.
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                    ProfileUpdate data = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance().make(backButton, MarketplaceConsumerProductDetailsActivity.this, NotificationHelper.TYPE_DEFAULT, data.getMessage(), NotificationHelper.DURATION_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                    AccountInfo data = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance().make(backButton, MarketplaceConsumerProductDetailsActivity.this, NotificationHelper.TYPE_DEFAULT, data.getMessage(), NotificationHelper.DURATION_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                }
            }
        }
    };

    @Override
    public void setTabSelected(boolean selected) {
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean visible) {
    }

    @Override
    public void onPositive(int resultCode, boolean checked) {

    }

    @Override
    public void onNegative(int resultCode, boolean checked) {

    }


    /**
     * Passes shop, which may be null when no DATA2 came, as DATA and the product's marketplace
     * shop as DATA3.
     */
    private void openShopAndProducts() {
        Intent intent = new Intent(this, MarketplaceConsumerShopAndProductsActivity.class);
        intent.putExtra("DATA", shop);
        intent.putExtra("DATA3", product.getMarketplaceShop());
        startActivity(intent);
    }


    /**
     * Fills the screen from product and wires the controls; product must already be set from the
     * DATA extra, because every step reads it.
     */
    private void populateViews() {
        cartLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MarketplaceConsumerProductDetailsActivity.this, MarketplaceConsumerCartActivity.class);
                // Opens the cart with request code 401; onActivityResult only forwards to super,
                // so any result leaves this screen unchanged.
                startActivityForResult(intent, 401);
            }
        });
        // Starts the selection at 1; a later quantity event can replace this with the amount
        // already in the cart.
        product.setPosition(1);
        shopNameText.setText(product.getMarketplaceShop().getName());
        availableQtyText.setText(getString(R.string.available_colon) + " " + product.getQty());
        selectedQtyText.setText("" + product.getPosition());
        // Locale.ENGLISH keeps a dot as the decimal separator on any device, and two decimals are
        // always shown, so a price of 1234.5 appears as 1234.50 after the currency label.
        amountText.setText(String.format(Locale.ENGLISH, getString(R.string.lkr) + " %.2f", product.getPrice()));
        deliveryTimeText.setText(CryptoUtils.formatDeliveryTime(product.getEstimatedDeliveryTimeInHours()));
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The quantity stops at the available stock.
                if (product.getPosition() < product.getQty()) {
                    product.setPosition(product.getPosition() + 1);
                    selectedQtyText.setText("" + product.getPosition());
                    updateAddToCartButton();
                }
            }
        });
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Lowers the quantity no further than 0; going from 1 to 0 makes
                // updateAddToCartButton disable the add button.
                if (product.getPosition() != 0) {
                    product.setPosition(product.getPosition() - 1);
                    selectedQtyText.setText("" + product.getPosition());
                    updateAddToCartButton();
                }
            }
        });
        addToCartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addProductToCart();
            }
        });
        // Language codes 16 and 17 pick the localized title and description; anything else uses the default one
        int lang = preferences.getInt("SELECTED_LANGUAGE", 15);
        // When no language is stored, the default 15 matches neither code and the else branch is
        // used.
        if (lang == 16) {
            titleText.setText(product.getProduct().getNameSi());
            descriptionText.setText(product.getProduct().getDescriptionSi());
        } else if (lang == 17) {
            titleText.setText(product.getProduct().getNameTa());
            descriptionText.setText(product.getProduct().getDescriptionTa());
        } else {
            titleText.setText(product.getProduct().getNameEn());
            descriptionText.setText(product.getProduct().getDescriptionEn());
        }

        // The image is only requested when a non-null, non-empty file name exists; otherwise the
        // bundled default product image is shown.
        if (product.getProduct().getImage() != null && !product.getProduct().getImage().equalsIgnoreCase("")) {
            // The image URL is the base URL, the image path and the product image prefix followed
            // by the file name, and the stored access token goes in the Authorization header, as
            // an empty string if none is saved.
            com.bumptech.glide.load.model.GlideUrl imageUrl = new com.bumptech.glide.load.model.GlideUrl(AppConstants.BASE_URL + AppConstants.GET_PROFILE_IMAGE + AppConstants.MARKETPLACE_PRODUCT_IMAGE_PREFIX + product.getProduct().getImage(), new com.bumptech.glide.load.model.LazyHeaders.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, preferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .build());

            // A spinning progress drawable acts as Glide's placeholder until the image loads.
            CircularProgressDrawable mProgressDrawable = new CircularProgressDrawable(this);
            mProgressDrawable.setStrokeWidth(8f);
            mProgressDrawable.setCenterRadius(10f);
            mProgressDrawable.start();

            Glide.with(this)
                    .load(imageUrl)
                    .apply(new com.bumptech.glide.request.RequestOptions().placeholder(mProgressDrawable))
                    .into(productImage);
        } else {
            productImage.setVisibility(View.VISIBLE);
            productImage.setImageDrawable(getResources().getDrawable(R.drawable.default_product_image));
        }
        // Sets the button state for the starting quantity of 1, which enables it.
        updateAddToCartButton();
    }

    /**
     * Sends the product id with the current position as the quantity; the loading indicator stays
     * up until a result handler calls hideLoading.
     */
    private void addProductToCart() {
        showLoading();

        jobManager.addJobInBackground(new AddToCartJob(product.getId(), product.getPosition()));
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
        // Counts stored notifications by splitting on a blank-line separator, so "a\n \nb" gives
        // 2; the length check keeps an empty string at 0, since splitting "" would give one
        // element.
        String strInAppNotifications = preferences.getString("in_app_notifications", "");
        int size = 0;
        if (strInAppNotifications.length() > 0) {
            String[] arrInAppNotifications = strInAppNotifications.split("\n \n");
            size = arrInAppNotifications.length;
        }
        if (notificationsView != null) {
            // Replaces the drawer item at its fixed position with one carrying the new count;
            // skipped while the drawer view is not yet bound.
            notificationsView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            notificationsView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, size));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.marketplace_consumer_product_details_activity);

        // Every view has to be bound here before populateViews and the click listeners use them.
        shareButton = (LinearLayout) findViewById(R.id.btnShare);
        shopDetailsLayout = (RelativeLayout) findViewById(R.id.rlShopDetails);
        titleText = findViewById(R.id.tvTitle);
        descriptionText = (CustomFontTextView) findViewById(R.id.tvDescription);
        productImage = findViewById(R.id.ivIcon);
        backgroundLayout = findViewById(R.id.llBackground);
        removeButton = findViewById(R.id.llRemove);
        addButton = (LinearLayout) findViewById(R.id.llAdd);
        selectedQtyText = (CustomFontTextView) findViewById(R.id.tvSelectedQty);
        availableQtyText = (CustomFontTextView) findViewById(R.id.tvAvailableQty);
        addToCartButton = findViewById(R.id.btnAddToCart);
        amountText = (CustomFontTextView) findViewById(R.id.tvAmount);
        shopNameText = (CustomFontTextView) findViewById(R.id.tvShopName);
        cartLayout = (RelativeLayout) findViewById(R.id.rlCart);
        deliveryTimeText = (CustomFontTextView) findViewById(R.id.tvDeliveryTime);

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The shared text is the stored deep-link message, followed by the marketplace
                // base URL, the shop id (the product's own shop when no DATA2 came) and the
                // product code as the q parameter.
                String shareBody = preferences.getString("classifieds_deeplink_message", "") + " " + AppConstants.BRANCH_MARKETPLACE_BASE_URL + (shop != null ? shop.getId() : product.getMarketplaceShop().getId()) + "?q=" + product.getUniqueId();
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);

                startActivity(Intent.createChooser(shareIntent, shareBody));
            }
        });


        // DATA carries the product; DATA2, GO_BACK_AFTER_ADDING_TO_CART and fromDeepLink are
        // optional and keep their defaults when absent.
        if (getIntent().hasExtra("DATA")) {
            product = (MarketplaceProduct) getIntent().getSerializableExtra("DATA");
            if (getIntent().hasExtra("DATA2")) {
                shop = (CountrySection) getIntent().getSerializableExtra("DATA2");
            }

            if (getIntent().hasExtra("GO_BACK_AFTER_ADDING_TO_CART")) {
                goBackAfterAddingToCart = getIntent().getBooleanExtra("GO_BACK_AFTER_ADDING_TO_CART", false);
            }

            if (getIntent().hasExtra("fromDeepLink")) {
                fromDeepLink = getIntent().getBooleanExtra("fromDeepLink", false);
            }

            // Loading is shown before the request is queued and hidden by the quantity event
            // handler when the result arrives.
            showLoading();

            // Requests the product's details by id in the background so the quantity already in
            // the cart can be shown.
            jobManager.addJobInBackground(new ProductDetailsJob(product.getId()));
            shopDetailsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openShopAndProducts();
                }
            });
        }

        notificationsView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        backButton = findViewById(R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fromDeepLink) {
                    Intent intent = new Intent(MarketplaceConsumerProductDetailsActivity.this, DashboardActivity.class);
                    startActivity(intent);
                }
                finish();
            }
        });
        // Sets up the navigation drawer once its views are bound.
        setupNavigationDrawer(notificationsView, drawerLayout);
        setKeyboardVisibilityListener(this);
        // Registered for the whole life of the activity and unregistered in onDestroy, so banners
        // can appear even while the screen is stopped.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver,
                new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

        // Runs last because it needs both the bound views and the product read from the intent.
        populateViews();
    }

    @Override
    protected void onDestroy() {
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(MarketplaceConsumerProductDetailsActivity.this).unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMarketplaceConsumerProductDetailsFromIdWebJobCompletedEvent(ProductQuantityEvent event) {
        hideLoading();

        if (event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (event.getQuantity() > 0) {
                product.setPosition(event.getQuantity());
                selectedQtyText.setText("" + product.getPosition());
                addToCartButton.setText(R.string.update_cart);
            } else {
                product.setPosition(1);
                selectedQtyText.setText("" + product.getPosition());
                addToCartButton.setText(R.string.add_to_cart);
            }
        } else {
            addToCartButton.setText(R.string.add_to_cart);
        }
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostMarketplaceAddProductToCartWebJobCompletedEvent(AddToCartResult event) {
        hideLoading();

        if (event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (goBackAfterAddingToCart) {
                finish();
            } else {
                finish();
            }
        } else if (event.getStatus().equalsIgnoreCase(AppConstants.MARKETPLACE_CART_MISMATCHED_PRODUCT)) {
            String msg = event.getMessage();
            String proceed = getResources().getString(R.string.delete_existing_cart);
            String cancel = getResources().getString(R.string.cancel);
            DialogCallback dialogCallback = new DialogCallback() {
                @Override
                public void onPositiveClick() {
                    // Choosing to delete the existing cart shows loading and queues ClearCartJob;
                    // cancelling leaves the cart and this screen as they are.
                    showLoading();
                    jobManager.addJobInBackground(new ClearCartJob());
                }

                @Override
                public void onNegativeClick() {

                }
            };
            showErrorDialog(this, null, msg, proceed, cancel, dialogCallback, true, 0, false, 0, false);
        } else {
            // A null message, an empty one or the literal text null, in any case, is replaced by
            // the default error message.
            String msg = event.getMessage() == null ? getString(R.string.default_error_message) : event.getMessage().equalsIgnoreCase("") ? getString(R.string.default_error_message) : event.getMessage().equalsIgnoreCase("null") ? getString(R.string.default_error_message) : event.getMessage();
            String ok = getResources().getString(R.string.ok);
            showErrorDialog(this, null, msg, ok, null, null, true, 0, false, 0, false);
        }
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostMarketplaceRemoveProductFromCartWebJobCompletedEvent(CartItemResultEvent event) {
        hideLoading();

        if (event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            preferencesEditor.remove("MARKETPLACE_CART_ITEMS");
            // commit writes the removal at once, before the add is queued again.
            preferencesEditor.commit();

            addProductToCart();
        } else {
            String msg = event.getMessage() == null ? getString(R.string.default_error_message) :
                    event.getMessage().equalsIgnoreCase("") ? getString(R.string.default_error_message) :
                            event.getMessage().equalsIgnoreCase("null") ? getString(R.string.default_error_message) : event.getMessage();
            String ok = getResources().getString(R.string.ok);
            showErrorDialog(this, null, msg, ok, null, null, true, 0, false, 0, false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            // Registers for job results while the screen is started; a failure here, such as
            // registering twice, is caught so the screen still opens.
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        } catch (Throwable t) {
            // registration failures are ignored
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // After this, events that arrive while the screen is stopped are not delivered to these
        // handlers.
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    /**
     * The button is enabled only for a quantity above 0, and its background switches between the
     * active and inactive blue drawables to match.
     */
    public void updateAddToCartButton() {
        if (product.getPosition() > 0) {
            addToCartButton.setEnabled(true);
            addToCartButton.setBackground(ContextCompat.getDrawable(MarketplaceConsumerProductDetailsActivity.this, R.drawable.round_button_blue));
        } else {
            addToCartButton.setEnabled(false);
            addToCartButton.setBackground(ContextCompat.getDrawable(MarketplaceConsumerProductDetailsActivity.this, R.drawable.inactive_round_button_blue));
        }
    }
}
