/*
 * Shows the consumer's marketplace cart with its totals, a reservation countdown, delivery
 * addresses and saved payment cards, and drives checkout from that screen. Work goes out as
 * background jobs on jobManager, and the results come back as EventBus events to the @Subscribe
 * handlers, which update the adapters, the totals and a cached product-to-quantity map in
 * preferences. Checkout runs in a fixed order: a password or device-credential check, then pay
 * session creation, then a 3-D Secure web view started for result, then the checkout job, then the
 * result screen. Fields such as cartSummary, selectedCard, selectedAddress, orderReference,
 * transactionId and orderId carry state from one step to the next. The subscribers only receive
 * events between onStart and onStop.
 */
package com.zenvinix.mobile.activity;

import app.jobs.AddToCartJob;
import app.jobs.CardListJob;
import app.jobs.CartFetchJob;
import app.jobs.ClearCartJob;
import app.jobs.CreateMpgPaySessionJob;
import app.jobs.DeleteAllPaymentMethodsJob;
import app.jobs.GetMarketplaceDeliveryDetailsJob;
import app.jobs.MarketplaceCheckoutJob;
import app.jobs.RemoveCartItemJob;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.adapters.CartItemAdapter;
import app.adapters.PaymentMethodAdapter;
import app.adapters.ShippingAddressAdapter;

import app.callback.DrawerNotificationItem;

import app.config.AppConstants;
import app.config.CryptoUtils;

import app.dialog.CheckBoxDialog;
import app.dialog.DrawerMenuFragment;
import app.dialog.EnterPasswordDialogFragment;

import app.events.AddToCartResult;
import app.events.CartItemResultEvent;
import app.events.ItemBundle;
import app.events.LabelValue2;
import app.events.NamedRuleList;
import app.events.ObjectWithLabel;
import app.events.PaySessionResult;

import app.model.AccountInfo;
import app.model.PaymentCard;
import app.model.ProfileUpdate;

import notification.NotificationHelper;

import app.cart.Address;
import app.cart.CartItem;
import app.cart.CartSummary;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Implements several listener interfaces for the drawer, tabs, keyboard, checkbox dialog and
 * password dialog. Only the drawer, back, notification-count and password-entered callbacks do any
 * work here.
 */
public class MarketplaceConsumerCartActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, BaseActivity.KeyboardVisibilityListener, CheckBoxDialog.CheckBoxDialogListener, EnterPasswordDialogFragment.OnEnterPasswordInteractionListener {
    public static final String TAG = MarketplaceConsumerCartActivity.class.getSimpleName();
    private LinearLayout paymentInfoLayout;
    private RelativeLayout emptyCartLayout, campaignLayout, addCardLayout;
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private LinearLayout countdownLayout, backButtonLayout;
    private CustomFontTextView countdownText, amountText, feeText, clearAllText;
    private RecyclerView cartRecycler, addressRecycler, cardRecycler;
    private CartItemAdapter cartAdapter;
    private CustomFontButton addShopButton, addMoreItemsButton, cancelDeleteButton, confirmDeleteButton;
    private ShippingAddressAdapter addressAdapter;
    private PaymentMethodAdapter cardAdapter;
    private RelativeLayout deleteAccountLayout, addAddressLayout;
    /**
     * Replaced wholesale each time loadSavedCards reads the saved cards through preferences.
     */
    private ArrayList<PaymentCard> cards = new ArrayList<>();
    /**
     * Set to the first address of each successful address response, or to the address the user
     * taps. placeOrder sends its id.
     */
    private Address selectedAddress;
    /**
     * Set to the first saved card. updateCheckoutButton keeps the checkout button disabled while
     * this is null.
     */
    private PaymentCard selectedCard;
    /**
     * Holds the last successful cart response's summary. submitCheckout reads its totals from it,
     * and placeOrder reads its id.
     */
    private CartSummary cartSummary;
    /**
     * Each new countdown cancels the previous one, so only one timer ticks at a time. onDestroy
     * also cancels it.
     */
    private CountDownTimer countDownTimer;
    /**
     * Filled only by onPasswordEntered. On the device-credential path this class leaves it as it
     * was.
     */
    private String orderReference;
    /**
     * Holds the item between the remove tap and the confirm button, which sends its id to
     * RemoveCartItemJob.
     */
    private CartItem selectedCartItem;
    private boolean refreshNeeded = false;
    private int selectedTab = 0;
    private boolean cardListVisible = false;
    /**
     * When true, the next cart response is appended to the adapter instead of replacing its
     * contents. Every cart response resets it to false.
     */
    private boolean refreshPending;
    /**
     * Becomes true when a cart response has fewer than 10 items, no items, or fails. Resets and
     * reloads set it back to false.
     */
    private boolean listComplete;
    private int pageIndex;
    /**
     * Filled from a successful pay session result. orderId and transactionId are later passed to
     * MarketplaceCheckoutJob by placeOrder.
     */
    private String sessionId = "", orderId = "", transactionId = "", unusedToken = "";

    /**
     * This receiver handles logic related to notifications
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int pushType = intent.getIntExtra(AppConstants.PUSH_TYPE, 0);

            /* Push data*/
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                    ProfileUpdate profileUpdatedPushData = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.make(cartRecycler, MarketplaceConsumerCartActivity.this, NotificationHelper.getInstance().TYPE_DEFAULT, profileUpdatedPushData.getAddress(), NotificationHelper.getInstance().TYPE_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                    AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.make(cartRecycler, MarketplaceConsumerCartActivity.this, NotificationHelper.getInstance().TYPE_DEFAULT, accountInfo.getAccountName(), NotificationHelper.getInstance().TYPE_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                }
            }
        }
    };

    /**
     * Rebuilds the cart list from scratch: it stores the tab, resets the paging flags, installs a
     * new empty CartItemAdapter wired to the cart jobs, and starts a cart load. campaignLayout,
     * cartRecycler and addShopButton must already be bound, which is why onCreate calls this only
     * after finding them.
     */
    private void setupCartList(int Selectedtab) {
        selectedTab = Selectedtab;
        listComplete = false;
        pageIndex = 0;
        refreshPending = false;
        int selectedLang = preferences.getInt("SELECTED_LANGUAGE", 15);
        campaignLayout.setVisibility(View.VISIBLE);

        cartRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // The adapter receives the chosen language and the stored access token, and starts empty
        // until the first cart response fills it.
        cartAdapter = new CartItemAdapter(this, new ArrayList<>(), selectedLang, preferences.getString(AppConstants.ACCESS_TOKEN, ""));

        pageIndex = 0;
        cartAdapter.setListener(new CartItemAdapter.OnCartActionListener() {
            @Override
            public void onAddToCart(CartItem item) {
                showLoading();
                jobManager.addJobInBackground(new AddToCartJob(item.getShopProduct().getId(), item.getQty()));
            }

            @Override
            public void onRemoveFromCart(CartItem item) {
                selectedCartItem = item;
                setDeleteAccountVisible(true);

            }

            @Override
            public void onQuantityChanged(CartItem item) {
                showLoading();
                jobManager.addJobInBackground(new AddToCartJob(item.getShopProduct().getId(), item.getQty()));
            }
        });
        cartRecycler.setAdapter(cartAdapter);
        addShopButton.setVisibility(View.VISIBLE);

        // refresh is false here, so loadCart also shows the loading overlay.
        loadCart(false, pageIndex);
    }

    /**
     * Reads the saved cards through CryptoUtils, preselects the first one, and refreshes the
     * checkout button. cardAdapter and cartAdapter must both exist before this runs, because it
     * touches both.
     */
    private void loadSavedCards() {
        //noinspection unchecked
        cards = CryptoUtils.getSavedCards(preferences);
        // The loop body runs only once because of the break, so the card at index 0 becomes
        // selectedCard and adapter position 0 is marked. With an empty list, selectedCard keeps
        // its earlier value.
        if (cards.size() > 0) {
            for (PaymentCard card : cards) {
                selectedCard = card;
                cardAdapter.setSelectedPosition(0);
                cardAdapter.notifyDataSetChanged();
                break;
            }
        }

        cardAdapter.setItems(cards);
        cardAdapter.notifyDataSetChanged();
        // Runs last so the button reflects the newly chosen card.
        updateCheckoutButton();
    }

    /**
     * The confirmation panel and the cart list are mutually exclusive: showing one hides the
     * other.
     */
    private void setDeleteAccountVisible(boolean visible) {
        if (visible) {
            deleteAccountLayout.setVisibility(View.VISIBLE);
            cartRecycler.setVisibility(View.GONE);
        } else {
            deleteAccountLayout.setVisibility(View.GONE);
            cartRecycler.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This method creates payment result intent in order to send to PaymentResultActivity.java
     *
     * @param success            Result of operation
     * @param message            Message
     * @param description        Description
     * @param amount             Amount
     * @param shouldSaveContact  Should save contact or not
     * @param transactionDetails Transaction details Object
     */

    private void openPaymentResult(boolean success, String message, String description, String amount, boolean shouldSaveContact, Object transactionDetails) {
        // Puts the fixed code -2006 in both action and productType, an empty transactionId, and
        // goBackToDashboard true. The result activity is started with request code 65, which
        // onActivityResult does not handle.
        Intent paymentResult = new Intent(this, PaymentResultActivity.class);
        paymentResult.putExtra("SUCCESS", success);
        paymentResult.putExtra("action", "-2006");
        paymentResult.putExtra("transactionId", "");
        paymentResult.putExtra("accountOrMobileNumber", description);
        paymentResult.putExtra("productType", "-2006");
        paymentResult.putExtra("shouldSaveContact", shouldSaveContact);
        paymentResult.putExtra("goBackToDashboard", true);
        startActivityForResult(paymentResult, 65);
    }

    /**
     * Gates payment on authentication. Security option 1 shows the in-app password dialog, which
     * continues via onPasswordEntered. Any other value uses the device credential screen, which
     * continues via onActivityResult. If the device has no secure lock, payment does not proceed.
     */
    private void verifyDeviceSecurity() {
        int securityType = preferences.getInt(AppConstants.USER_SECURITY_OPTION, 0);
        if (securityType == 1) {
            FragmentManager fm = getSupportFragmentManager();
            EnterPasswordDialogFragment accountPasswordEntryDialog = EnterPasswordDialogFragment.newInstance("", "", false);
            accountPasswordEntryDialog.show(fm, "enter_acount_password_dialog_fragment");
        } else {
            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (km.isKeyguardSecure()) {
                Intent authIntent = km.createConfirmDeviceCredentialIntent(getString(R.string.password_confirmation), getString(R.string.password_pin_confirmation));
                startActivityForResult(authIntent, AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE);
            } else {
                // Without a secure lock screen, and only when this preference flag is set, all
                // payment methods are deleted in the background before the mandatory-security
                // error is shown.
                if (preferences.getBoolean("delete_all_payment_options_for_user", false)) {
                    jobManager.addJobInBackground(new DeleteAllPaymentMethodsJob());
                }
                showErrorDialog(MarketplaceConsumerCartActivity.this, "", getResources().getString(R.string.device_security_is_mandatory),
                        getResources().getString(R.string.ok), "", null, Boolean.FALSE, 0, false, 0, false);
            }
        }
    }

    private void proceedToPayment() {
        // Both authentication paths converge here before the pay session is created.
        submitCheckout();
    }

    private void submitCheckout() {
        showLoading();
        // The charged amount is items plus delivery, formatted with two decimals in the English
        // locale so the separator is always a dot. For example, 1250.5 + 150.0 gives "1400.50".
        // This needs a cartSummary from a successful cart response and a non-null selectedCard.
        String totalAmount = String.format(Locale.ENGLISH, "%.2f", cartSummary.getTotalAmount() + cartSummary.getDeliveryFee());
        // The PaySessionResult event that answers this job is handled by
        // onCreateAndUpdateSessionFMTWebJobCompletedEvent.
        jobManager.addJobInBackground(new CreateMpgPaySessionJob(totalAmount, "LKR", selectedCard.getCardId(), AppConstants.THREE_DS_TYPE_NORMAL));
    }

    private void updateCheckoutButton() {
        // The button is enabled only when the adapter holds at least one item and a card is
        // selected. An empty cart or a missing card both give the inactive drawable.
        int count = cartAdapter.getItemCount();
        if (count > 0 && selectedCard != null) {
            addShopButton.setEnabled(true);
            addShopButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        } else {
            addShopButton.setEnabled(false);
            addShopButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }
    }

    /**
     * Queues one fetch of the whole cart. refresh only decides whether the loading overlay is
     * shown, and page is not used in the body. Without a network connection, the overlay is hidden
     * and a snackbar is shown instead.
     */
    private void loadCart(boolean refresh, int page) {
        if (requiresNetwork()) {
            jobManager.addJobInBackground(new CartFetchJob());
            if (!refresh) {
                showLoading();
            }
        } else {
            hideLoading();
            showSnackbar(emptyCartLayout, getString(R.string.no_internet_connetion));
        }
    }

    private void fetchAddresses() {
        // The answer arrives as a NamedRuleList event handled by
        // onGetMarketplaceConsumerDeliveryAddressesWebJobCompletedEvent.
        jobManager.addJobInBackground(new GetMarketplaceDeliveryDetailsJob());
    }

    /**
     * Counts down the cart reservation, ticking once per second. Each tick rewrites the text with
     * a bold mm:ss value, and the finish handler marks the order cancelled and reloads the cart.
     */
    public void startCountdown(int totalRemainingSeconds, CustomFontTextView textView, Context context, CustomFontButton addMoreItemsButton) {

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // The seconds are converted back to milliseconds. For example, 90 seconds gives a 90000 ms
        // timer with 1000 ms ticks.
        countDownTimer = new CountDownTimer(totalRemainingSeconds * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                NumberFormat f = new DecimalFormat("00");
                long hour = (millisUntilFinished / 3600000) % 24;
                // Only minutes and seconds reach the text. For example, 125000 ms left gives min 2
                // and sec 5, which shows as "02:05".
                long min = (millisUntilFinished / 60000) % 60;
                long sec = (millisUntilFinished / 1000) % 60;
                StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
                String strMessageText = String.format(Locale.ENGLISH, context.getString(R.string.order_will_be_cancelled_in_text), f.format(min) + ":" + f.format(sec));
                // The same mm:ss string is passed as the part to embolden, so only the time inside
                // the message is bold.
                CryptoUtils.setSpannedText(textView, strMessageText, f.format(min) + ":" + f.format(sec), boldSpan);

            }

            @Override
            public void onFinish() {
                // Hides the add-more button and reloads the cart without the loading overlay, so
                // the screen reflects the expired reservation.
                textView.setText(context.getString(R.string.order_cancelled));
                addMoreItemsButton.setVisibility(View.GONE);
                loadCart(true, 0);
            }
        }.start();
    }

    @Override
    public void setTabSelected(boolean isSelected) {
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean visible) {
    }

    @Override
    public void onPositive(int viewid, boolean selection) {
    }

    @Override
    public void onNegative(int viewid, boolean selection) {
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onPasswordCancelled(Boolean restartActivity) {

    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onPasswordEntered(String orderref, Boolean cancelled) {
        // The reference returned by the dialog is kept for placeOrder. The cancelled flag is not
        // checked before proceeding.
        orderReference = orderref;
        proceedToPayment();
    }

    @Override
    public void onNotificationsUpdated() {
        String strNotifications = preferences.getString("in_app_notifications", "");
        int notificationCount = 0;
        // Entries in the stored string are separated by a newline, a space and a newline. For
        // example, "a\n \nb" counts 2, and an empty string counts 0.
        if (strNotifications.length() > 0) {
            String notifications[] = strNotifications.split("\n \n");
            notificationCount = notifications.length;
        }

        if (drawerView != null) {
            // The drawer item at the notification position is replaced rather than updated, so it
            // is redrawn with the new count.
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notificationCount));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Clears the adapter and all paging state, then reloads the cart with the loading overlay.
        if (requestCode == 301) {
            refreshNeeded = false;
            listComplete = false;
            pageIndex = 0;
            emptyCartLayout.setVisibility(View.GONE);
            cartAdapter.replaceCartItems(new ArrayList<>());
            cartAdapter.notifyDataSetChanged();
            loadCart(false, pageIndex);
        } else if (requestCode == 3001) {
            fetchAddresses();
        } else if (requestCode == AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                proceedToPayment();
            }
        } else if (requestCode == 8101) {
            if (resultCode == RESULT_OK) {
                if (data.hasExtra("result")) {
                    String result = data.getStringExtra("result");
                    if (result.equalsIgnoreCase(AppConstants.SUCCESS)) {
                        placeOrder();
                    } else {
                        showErrorDialog(MarketplaceConsumerCartActivity.this, null, getString(R.string.default_error_message),
                                getResources().getString(R.string.ok), null, null, Boolean.TRUE, 0, false, 0, false);
                    }
                }
            }
        } else if (requestCode == 76) {
            showLoading();
            jobManager.addJobInBackground(new CardListJob());
        }
    }

    public void placeOrder() {
        showLoading();
        // Uses the password-dialog reference, the summary, card and address ids, and the
        // transaction and order ids from the pay session. All of these must be set before this
        // call.
        jobManager.addJobInBackground(new MarketplaceCheckoutJob(orderReference, "" + cartSummary.getId(), "" + selectedCard.getCardId(), "" + selectedAddress.getId(), transactionId, orderId));
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.marketplace_consumer_cart_activity);
        // Read with a default of 15 when no language is stored, and passed to the address adapter.
        int selectedLang = preferences.getInt("SELECTED_LANGUAGE", 15);

        addMoreItemsButton = findViewById(R.id.btnAddMoreItems);
        addMoreItemsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MarketplaceConsumerCartActivity.this, MarketPlaceActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        countdownLayout = findViewById(R.id.llCountdownTimer);
        countdownText = findViewById(R.id.tvCountdownTimer);
        countdownLayout.setVisibility(View.GONE);
        paymentInfoLayout = findViewById(R.id.llPaymentInfo);
        cancelDeleteButton = findViewById(R.id.btnAccountAlertCancel);
        deleteAccountLayout = findViewById(R.id.rlDeleteAccountMain);
        confirmDeleteButton = findViewById(R.id.btnAccountAlertConfirm);

        addShopButton = findViewById(R.id.btnAddShop);
        cartRecycler = findViewById(R.id.rvPrivateCampaigns);
        // Starts with the confirmation panel hidden and the cart list visible.
        setDeleteAccountVisible(false);
        cancelDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDeleteAccountVisible(false);
            }
        });

        confirmDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDeleteAccountVisible(false);
                showLoading();
                // Uses the item remembered by onRemoveFromCart. The CartItemResultEvent handler
                // reloads the cart afterwards.
                jobManager.addJobInBackground(new RemoveCartItemJob(selectedCartItem.getId()));
            }
        });

        addCardLayout = findViewById(R.id.rlAddNewCard);
        // The add-card row is shown only when this flag is true. The click handler reads the flag
        // again, with a default of true, in case it changed after the screen was built.
        if (preferences.getBoolean(AppConstants.ADD_CARD_ENABLED, false)) {
            addCardLayout.setVisibility(View.VISIBLE);
            addCardLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (preferences.getBoolean(AppConstants.ADD_CARD_ENABLED, true)) {
                        // Opens the add-card screen only when isScreenLockSet allows it, sending
                        // an amount of "1" and request code 76.
                        if (isScreenLockSet()) {
                            Intent cargillsCardIntent = new Intent(MarketplaceConsumerCartActivity.this, AddCargillsCardActivity.class);
                            cargillsCardIntent.putExtra("AMOUNT", "1");
                            startActivityForResult(cargillsCardIntent, 76);
                        }
                    } else {
                        showErrorDialog(MarketplaceConsumerCartActivity.this, "", getResources().getString(R.string.card_adding_disabled),
                                getResources().getString(R.string.ok), "", null, Boolean.FALSE, 0, false, 0, false);
                    }
                }
            });
        } else {
            addCardLayout.setVisibility(View.GONE);
        }

        addAddressLayout = findViewById(R.id.rlAddNewAddress);
        cardRecycler = findViewById(R.id.rvCards);
        addAddressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent addDeliveryAddressIntent = new Intent(MarketplaceConsumerCartActivity.this, MarketplaceAddShippingDetailsActivity.class);
                startActivityForResult(addDeliveryAddressIntent, 3001);
            }
        });

        addressRecycler = findViewById(R.id.rvAddresses);
        addressRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        addressAdapter = new ShippingAddressAdapter(this, new ArrayList(), selectedLang, preferences.getString(AppConstants.ACCESS_TOKEN, ""));
        // A tap replaces the selection and redraws the list so the highlight moves to the tapped
        // address.
        addressAdapter.setListener(new ShippingAddressAdapter.ShippingAddressClickListener() {
            @Override
            public void onAddressClicked(Address address) {
                selectedAddress = address;
                addressAdapter.setSelectedAddress(selectedAddress);
                addressAdapter.notifyDataSetChanged();
            }
        });
        addressRecycler.setAdapter(addressAdapter);

        amountText = findViewById(R.id.tvAmount);
        feeText = findViewById(R.id.tvFee);

        clearAllText = findViewById(R.id.tvClearAll);
        clearAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLoading();
                // The cart reload after clearing depends on a result event; no handler for this
                // job's result appears in this class.
                jobManager.addJobInBackground(new ClearCartJob());
            }
        });

        // Stays hidden until a cart response leaves the adapter with items.
        clearAllText.setVisibility(View.GONE);
        addShopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifyDeviceSecurity();
            }
        });
        campaignLayout = findViewById(R.id.rlCampaign);
        emptyCartLayout = findViewById(R.id.rlEmpty);
        emptyCartLayout.setVisibility(View.GONE);
        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        backButtonLayout = findViewById(R.id.btnBack);
        backButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        setupNavigationDrawer(drawerView, drawerLayout);
        setKeyboardVisibilityListener(this);
        // Shares the receiver's lifetime with the activity; it is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

        boolean charitiesEnabled = preferences.getBoolean("charities_enabled", false);
        boolean campaignsEnabled = preferences.getBoolean("campaigns_enabled", false);

        // A one-column grid, so the cards are laid out as a vertical list.
        cardRecycler.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false));
        cardAdapter = new PaymentMethodAdapter(this, false);
        cardRecycler.setAdapter(cardAdapter);

        // The order matters: setupCartList creates cartAdapter, and the card adapter was built
        // just above, so loadSavedCards can safely use both when it calls updateCheckoutButton.
        setupCartList(2);
        fetchAddresses();
        loadSavedCards();
    }

    /**
     * SessionIdWebJob data
     *
     * @param mpgSessionResult Result of operation
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreateAndUpdateSessionFMTWebJobCompletedEvent(PaySessionResult mpgSessionResult) {
        hideLoading();
        // On success, the session, order and transaction ids are kept in fields and handed to the
        // 3-D Secure web view. Its result returns to onActivityResult under request code 8101.
        if (mpgSessionResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            sessionId = mpgSessionResult.getSessionId();
            orderId = mpgSessionResult.getOrderId();
            transactionId = mpgSessionResult.getTransactionId();//MPG Transaction ID
            Intent card3DSWebviewIntent = new Intent(this, ThreeDSWebViewActivity.class);
            card3DSWebviewIntent.putExtra("sessionId", sessionId);
            card3DSWebviewIntent.putExtra("transactionId", transactionId);
            card3DSWebviewIntent.putExtra("orderId", orderId);
            card3DSWebviewIntent.putExtra("type", AppConstants.THREE_DS_TYPE_NORMAL);
            startActivityForResult(card3DSWebviewIntent, 8101);

        } else {
            // On failure, the order id field is shown as the message. The default text is used
            // when that field is null, empty or the literal "null".
            showErrorDialog(MarketplaceConsumerCartActivity.this, null, (mpgSessionResult.getOrderId() == null || mpgSessionResult.getOrderId().equalsIgnoreCase("") || mpgSessionResult.getOrderId().equalsIgnoreCase("null")) ? getString(R.string.default_error_message) : mpgSessionResult.getOrderId(),
                    getResources().getString(R.string.ok), null, null, Boolean.TRUE, 0, false, 0, false);
        }
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled so no tick or finish callback touches views after destruction.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMarketplaceConsumerCartWebJobCompletedEvent(ItemBundle cartItemBundle) {
        hideLoading();
        if (cartItemBundle.getName() != null && cartItemBundle.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            // Both amounts are shown with two decimals and the currency label, while the countdown
            // is shown only when a summary is present.
            if (cartItemBundle.getLocation() != null) {
                cartSummary = cartItemBundle.getLocation();
                feeText.setText(getString(R.string.lkr) + " " + String.format(Locale.ENGLISH, "%.2f", cartSummary.getDeliveryFee()));
                amountText.setText(getString(R.string.lkr) + " " + String.format(Locale.ENGLISH, "%.2f", cartSummary.getTotalAmount()));
                countdownLayout.setVisibility(View.VISIBLE);
                if (cartItemBundle.getTimestamp() > 0) {
                    countdownText.setVisibility(View.VISIBLE);
                    // The timestamp is treated as milliseconds left and turned into seconds. For
                    // example, 90000 gives 90, which is the countdown length in seconds.
                    startCountdown((int) cartItemBundle.getTimestamp() / 1000, countdownText, MarketplaceConsumerCartActivity.this, addMoreItemsButton);
                } else {
                    countdownText.setVisibility(View.GONE);
                }
            } else {
                feeText.setText(getString(R.string.lkr) + " " + String.format(Locale.ENGLISH, "%.2f", 0.0));
                amountText.setText(getString(R.string.lkr) + " " + String.format(Locale.ENGLISH, "%.2f", 0.0));
                countdownText.setVisibility(View.GONE);
                countdownLayout.setVisibility(View.GONE);
            }

            if (cartItemBundle.getRoutes() != null) {
                if (cartItemBundle.getRoutes().size() > 0) {
                    // A batch of fewer than 10 items marks the list complete.
                    if (cartItemBundle.getRoutes().size() < 10) {
                        listComplete = true;
                    }
                    // Caches product id to quantity as JSON text, for example {"12":3}, under
                    // MARKETPLACE_CART_ITEMS. Any exception while building it is swallowed and
                    // nothing is written.
                    try {
                        JSONObject objMarketCartItems = new JSONObject();
                        for (CartItem cartItem : cartItemBundle.getRoutes()) {
                            objMarketCartItems.put("" + cartItem.getShopProduct().getId(), cartItem.getQty());
                        }
                        preferencesEditor.putString("MARKETPLACE_CART_ITEMS", objMarketCartItems.toString());
                        preferencesEditor.commit();
                    } catch (Exception ex) {
                    }

                    // Appends when a further batch was pending; otherwise the adapter's contents
                    // are replaced by this response.
                    if (refreshPending) {
                        cartAdapter.addCartItems(cartItemBundle.getRoutes());
                    } else {
                        cartAdapter.replaceCartItems(cartItemBundle.getRoutes());
                    }

                    cartAdapter.notifyDataSetChanged();
                } else {
                    // An empty or missing item list empties the adapter and removes the cached
                    // quantities.
                    cartAdapter.replaceCartItems(new ArrayList());
                    cartAdapter.notifyDataSetChanged();
                    listComplete = true;
                    preferencesEditor.remove("MARKETPLACE_CART_ITEMS");
                    preferencesEditor.commit();
                }
            } else {
                cartAdapter.replaceCartItems(new ArrayList());
                cartAdapter.notifyDataSetChanged();
                listComplete = true;
                preferencesEditor.remove("MARKETPLACE_CART_ITEMS");
                preferencesEditor.commit();
            }
        } else {
            // On a failed response, the cache is removed and the totals are zeroed. The
            // maintenance screen opens only for the temporarily-unavailable status.
            clearAllText.setVisibility(View.GONE);
            preferencesEditor.remove("MARKETPLACE_CART_ITEMS");
            preferencesEditor.commit();
            feeText.setText(getString(R.string.lkr) + " " + String.format(Locale.ENGLISH, "%.2f", 0.0));
            amountText.setText(getString(R.string.lkr) + " " + String.format(Locale.ENGLISH, "%.2f", 0.0));
            if (cartItemBundle.getName() != null && cartItemBundle.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                openMaintenance("");
            } else {
                listComplete = true;
                emptyCartLayout.setVisibility(View.VISIBLE);
            }
        }
        // This runs after every branch and follows the adapter's item count, so it overrides the
        // empty-view state set above. For example, a failed response while old items remain still
        // hides the empty view.
        if (cartAdapter.getItemCount() == 0) {
            emptyCartLayout.setVisibility(View.VISIBLE);
            clearAllText.setVisibility(View.GONE);
            paymentInfoLayout.setVisibility(View.GONE);
        } else {
            emptyCartLayout.setVisibility(View.GONE);
            clearAllText.setVisibility(View.VISIBLE);
            paymentInfoLayout.setVisibility(View.VISIBLE);
        }
        // Reset here so only the response that follows a pending flag is appended.
        refreshPending = false;
        // The item count may have changed, so the checkout button is re-evaluated.
        updateCheckoutButton();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMarketplaceConsumerDeliveryAddressesWebJobCompletedEvent(NamedRuleList namedRuleList) {
        hideLoading();
        if (namedRuleList.getName() != null && namedRuleList.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            // The first address of a non-empty list is selected automatically. An empty list
            // clears the adapter but keeps the earlier selectedAddress.
            if (namedRuleList.getRules() != null && namedRuleList.getRules().size() > 0) {
                addressAdapter.setAddresses(namedRuleList.getRules());
                selectedAddress = (Address) namedRuleList.getRules().get(0);
                addressAdapter.setSelectedAddress(selectedAddress);
            } else {
                addressAdapter.setAddresses(new ArrayList());
            }
            addressAdapter.notifyDataSetChanged();
        } else if (namedRuleList.getName() != null && namedRuleList.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            openMaintenance("");
        }
        updateCheckoutButton();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetUserCardsWebJob(ObjectWithLabel CardsResponseEvent) {
        // The event's contents are not read. The cards are reloaded through preferences by
        // loadSavedCards.
        hideLoading();
        loadSavedCards();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostMarketplaceAddProductToCartWebJobCompletedEvent(AddToCartResult addToCartResult) {
        hideLoading();
        // Any add or quantity result, successful or not, resets paging and reloads the full cart
        // without the overlay.
        listComplete = false;
        pageIndex = 0;
        refreshPending = false;
        emptyCartLayout.setVisibility(View.GONE);
        loadCart(true, pageIndex);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostMarketplaceCheckoutCartWebJobCompletedEvent(LabelValue2 checkoutStatusResponseEvent) {
        hideLoading();
        // On success, the cached cart quantities are removed before the result screen opens.
        if (checkoutStatusResponseEvent.getLabel().equalsIgnoreCase(AppConstants.SUCCESS)) {
            preferencesEditor.remove("MARKETPLACE_CART_ITEMS");
            preferencesEditor.commit();
            openPaymentResult(true, "", "", "", false, null);
        } else {
            // The error text comes from the response value unless it is null, empty or the literal
            // "null".
            showErrorDialog(MarketplaceConsumerCartActivity.this, null, (checkoutStatusResponseEvent.getValue() != null && !checkoutStatusResponseEvent.getValue().equalsIgnoreCase("") && !checkoutStatusResponseEvent.getValue().equalsIgnoreCase("null")) ? checkoutStatusResponseEvent.getValue() : getString(R.string.default_error_message),
                    getResources().getString(R.string.ok), null, null, Boolean.TRUE, 0, false, 0, false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostMarketplaceRemoveProductFromCartWebJobCompletedEvent(CartItemResultEvent removeFromCartResult) {
        hideLoading();
        listComplete = false;
        pageIndex = 0;
        emptyCartLayout.setVisibility(View.GONE);
        // The adapter is emptied before the reload, so removed items do not linger while the fetch
        // runs.
        cartAdapter.replaceCartItems(new ArrayList());
        cartAdapter.notifyDataSetChanged();
        loadCart(true, pageIndex);
        // The cached quantities are dropped. The next successful cart response writes them again.
        preferencesEditor.remove("MARKETPLACE_CART_ITEMS");
        preferencesEditor.commit();
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws if this object is already registered; any such throwable is swallowed
        // here.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable e) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // After this, events no longer reach the handlers above until onStart registers again.
        EventBus.getDefault().unregister(this);
    }
}
