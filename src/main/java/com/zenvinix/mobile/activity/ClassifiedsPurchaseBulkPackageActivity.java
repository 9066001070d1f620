/*
 * Lets the user buy a bulk classified-posting package: it shows a paged, searchable package list
 * and the saved bank accounts and cards, and pays for one package with one payment method. Package
 * pages come from ClassifiedPackagesJob and return through EventBus as NamedAccountList events,
 * with pageNumber, appending and lastPageReached coordinating the paging. Checkout runs
 * confirmDeviceSecurity, then submitPayment. For a card, submitPayment starts a pay session whose
 * PaySessionResult opens a 3-D Secure web view with request code 8101; a successful result
 * enqueues ClassifiedPurchaseJob with the stored orderId and transactionId, and its
 * AccountResponse either finishes with RESULT_OK or opens a result screen. EventBus is registered
 * only between onStart and onStop, so job results that arrive while the screen is stopped are not
 * delivered here.
 */
package com.zenvinix.mobile.activity;

import app.jobs.ClassifiedPackagesJob;
import app.jobs.ValidateAccountJob;
import app.jobs.ClassifiedPurchaseJob;
import app.jobs.DeleteAllPaymentMethodsJob;
import app.jobs.CreateMpgPaySessionJob;

import android.app.Activity;
import android.app.KeyguardManager;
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

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;

import app.adapters.PaymentMethodAdapter;
import app.adapters.BulkPackageAdapter;
import app.adapters.PaymentMethodAdapter7;

import java.util.ArrayList;
import java.util.Locale;

import app.events.AccountResponse;

import app.dialog.CheckBoxDialog;
import app.dialog.DrawerMenuFragment;
import app.dialog.EnterPasswordDialogFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.model.PaymentCard;
import app.model.AccountInfo;
import app.model.ProfileUpdate;

import app.cart.CountrySection;
import app.model2.CategoryStats;
import app.events.PaySessionResult;
import app.events.NamedAccountList;
import app.config.AppConstants;
import app.config.CryptoUtils;
import notification.NotificationHelper;
import app.callback.DrawerNotificationItem;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The screen is the listener for the drawer, tab, keyboard, checkbox-dialog and password-dialog
 * callbacks; several of these callbacks are left empty because the screen does not react to them.
 */
public class ClassifiedsPurchaseBulkPackageActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener,
        BaseActivity.TabSelectionListener, BaseActivity.KeyboardVisibilityListener,
        CheckBoxDialog.CheckBoxDialogListener, EnterPasswordDialogFragment.OnEnterPasswordInteractionListener {

    public static final String TAG = ClassifiedsPurchaseBulkPackageActivity.class.getSimpleName();
    /**
     * Zero-based index of the last package page requested; it is incremented before a next-page
     * request and rolled back if that request cannot be sent.
     */
    private int pageNumber;
    /**
     * Set once a page returns fewer than 10 items, an empty page or a failure, and it stops the
     * scroll listener from asking for more pages.
     */
    private boolean lastPageReached;
    private BulkPackageAdapter packagesAdapter;
    private PlaceHolderView drawerPlaceHolder;
    private DrawerLayout drawerLayout;
    private LinearLayout backButton;
    private RelativeLayout searchBarLayout;
    private LinearLayout searchCloseLayout;
    private LinearLayout searchUnderlineLayout;
    private LinearLayout searchIconLayout;
    private AutoCompleteTextView searchInput;
    private CountrySection intentData;
    private RelativeLayout privateCampaignsLayout;
    private RecyclerView packagesRecycler;
    /**
     * Recomputed on every scroll as "cannot scroll further down"; it is reset whenever the list is
     * reloaded from page 0.
     */
    private boolean atBottom = false;
    /**
     * True from the moment a next-page request is sent until its response is handled, so that a
     * single scroll burst cannot queue the same page twice and so that the response is appended
     * instead of replacing the list.
     */
    private boolean appending;


    private boolean hasPendingRequest = false;
    private boolean hasPendingPurchase = false;
    private boolean isProcessing = false;
    private int retryCount = 0;
    private boolean isSearching = false;
    private RelativeLayout emptyLayout;
    private int selectedLanguage = 0;
    /**
     * Package that checkout will pay for; it is set automatically from the first item of a fresh
     * page and can be changed by tapping a package.
     */
    private CategoryStats selectedPackage;
    private CustomFontButton checkoutButton;
    private PaymentMethodAdapter cardsAdapter;
    private PaymentMethodAdapter7 accountsAdapter;
    private RecyclerView cardsRecycler;
    private RecyclerView accountsRecycler;
    private RelativeLayout addCardLayout;
    private RelativeLayout addAccountLayout;
    private ArrayList<PaymentCard> cardList = new ArrayList<>();
    private ArrayList<PaymentCard> accountList = new ArrayList<>();
    /**
     * Holds either a bank account or a card, never both; the two selection listeners clear the
     * other list's highlight when they set this.
     */
    private PaymentCard selectedPayment;
    private String sessionId = "";
    /**
     * Together with transactionId, this is filled from a successful pay session and reused when
     * the purchase job runs after the 3-D Secure screen returns.
     */
    private String orderId = "";
    private String transactionId = "";
    private String pendingToken = "";
    private boolean fromClassifiedsDashboard = false;

    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onPasswordCancelled(Boolean passwordCancelled) {

    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void setTabSelected(boolean selected) {

    }

    @Override
    public void onKeyboardVisibilityChanged(boolean open) {

    }

    @Override
    public void onPositive(int id, boolean flag) {

    }

    @Override
    public void onNegative(int id, boolean flag) {

    }

    /**
     * Called by the in-app password dialog; the entered value is stored, and payment goes ahead
     * straight away without checking it here. Cancelling the dialog does nothing.
     */
    @Override
    public void onPasswordEntered(String userNo, Boolean passwordCancelled) {
        pendingToken = userNo;
        submitPayment();
    }



    /**
     * Shows an in-app banner anchored to the package list for pushes whose payload is a
     * ProfileUpdate or an AccountInfo; any other payload type is ignored.
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                    ProfileUpdate _profileUpdate = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    NotificationHelper.make(packagesRecycler, ClassifiedsPurchaseBulkPackageActivity.this, NotificationHelper.TYPE_DEFAULT,
                            _profileUpdate.getMessage(), NotificationHelper.DURATION_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                    AccountInfo _profileUpdate = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    NotificationHelper.make(packagesRecycler, ClassifiedsPurchaseBulkPackageActivity.this, NotificationHelper.TYPE_DEFAULT,
                            _profileUpdate.getMessage(), NotificationHelper.DURATION_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                }
            }
        }
    };

    @Override
    public void onNotificationsUpdated() {
        String inAppNotifications = preferences.getString("in_app_notifications", "");
        int count = 0;
        if (inAppNotifications.length() > 0) {
            String[] items = inAppNotifications.split("\n \n");
            count = items.length;
        }
        if (drawerPlaceHolder != null) {
            // The drawer item is removed and added back at the same position so that it is rebuilt
            // with the new count.
            drawerPlaceHolder.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerPlaceHolder.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, count));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 301 reloads the package list from page 0, clearing the current items and the
        // empty view first.
        if (requestCode == 301) {
            atBottom = false;
            lastPageReached = false;
            pageNumber = 0;
            emptyLayout.setVisibility(View.GONE);
            packagesAdapter.setPackages(new ArrayList<>());
            packagesAdapter.notifyDataSetChanged();
            requestBulkPackages(false, pageNumber);
        } else if (requestCode == AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE) {
            // Payment is submitted only when the system credential screen reports success; if the
            // user backs out, nothing is sent.
            if (resultCode == (Activity.RESULT_OK)) {
                submitPayment();
            }
        } else if (requestCode == 8101 && resultCode == (Activity.RESULT_OK)) {
            if (data.hasExtra("result")) {
                if (data.getStringExtra("result").equalsIgnoreCase(AppConstants.SUCCESS)) {
                    showLoading();
                    jobManager.addJobInBackground(new ClassifiedPurchaseJob(selectedPackage.getId() + "", selectedPayment.getCardId(), orderId, transactionId));
                } else {
                    showErrorDialog(ClassifiedsPurchaseBulkPackageActivity.this, null,
                            getString(R.string.default_error_message),
                            getResources().getString(R.string.ok), null,
                            null, true, 0, false,
                            0L, false);
                }
            }
        } else if (requestCode == 8101 && resultCode == (Activity.RESULT_OK) && data.hasExtra("result")) {
            if (data.getStringExtra("result").equalsIgnoreCase(AppConstants.SUCCESS)) {
                showLoading();
                try {
                    jobManager.addJobInBackground(new ClassifiedPurchaseJob(selectedPackage.getId() + "", selectedPayment.getCardId(), orderId, transactionId));
                } catch (Exception ex) {
                }
            } else {
                showErrorDialog(this, null,
                        getString(R.string.default_error_message),
                        getResources().getString(R.string.ok), null,
                        null, true, 0, false,
                        0L, false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.classifieds_purchase_bulk_posting_activity);

        // This flag later decides whether a successful purchase simply finishes with RESULT_OK or
        // opens the payment result screen.
        if (getIntent().hasExtra("FROM_CLASSIFIEDS_DASHBOARD")) {
            fromClassifiedsDashboard = getIntent().getBooleanExtra("FROM_CLASSIFIEDS_DASHBOARD", false);
        }

        addAccountLayout = findViewById(R.id.rlAddNewAccount);
        cardsRecycler = findViewById(R.id.rvCards);
        accountsRecycler = findViewById(R.id.rvPayAccounts);
        checkoutButton = findViewById(R.id.btnCheckout);
        addCardLayout = findViewById(R.id.rlAddNewCard);
        if (preferences.getBoolean(AppConstants.ADD_CARD_ENABLED, false)) {
            addCardLayout.setVisibility(View.VISIBLE);
            addCardLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The preference is read again at click time, with true as its default, so a
                    // flag that changes after the screen opens is still respected. Adding a card
                    // also requires a screen lock.
                    if (preferences.getBoolean(AppConstants.ADD_CARD_ENABLED, true)) {
                        if (isScreenLockSet()) {
                            Intent intent = new Intent(ClassifiedsPurchaseBulkPackageActivity.this, AddCargillsCardActivity.class);
                            intent.putExtra("AMOUNT", "1");
                            startActivityForResult(intent, 76);
                        }
                    } else {
                        showErrorDialog(ClassifiedsPurchaseBulkPackageActivity.this, "",
                                getResources().getString(R.string.card_adding_disabled),
                                getResources().getString(R.string.ok), "",
                                null, false, 0, false, 0, false);
                    }
                }
            });
        } else {
            addCardLayout.setVisibility(View.GONE);
        }

        if (preferences.getBoolean(AppConstants.ADD_ACCOUNTS_ENABLED, false)) {
            addAccountLayout.setVisibility(View.VISIBLE);
            addAccountLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isScreenLockSet()) {
                        Intent intent = new Intent(ClassifiedsPurchaseBulkPackageActivity.this,
                                AddBankAccountCargillsActivity.class);
                        intent.putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
                        startActivityForResult(intent, 77);
                    }
                }
            });

        } else {
            addAccountLayout.setVisibility(View.GONE);
        }

        // Selecting a card clears the account highlight (position -1) and selects the card, so
        // only one payment method is ever highlighted.
        cardsRecycler.setLayoutManager(new GridLayoutManager(this, 1, RecyclerView.VERTICAL, false));
        cardsAdapter = new PaymentMethodAdapter(this, false);
        cardsRecycler.setAdapter(cardsAdapter);
        cardsAdapter.setListener(new PaymentMethodAdapter.PaymentMethodListener() {
            @Override
            public void onCardSelected(PaymentCard paymentCard, int position) {
                selectedPayment = paymentCard;
                accountsAdapter.setSelectedPosition(-1);
                accountsAdapter.notifyDataSetChanged();
                cardsAdapter.setSelectedPosition(position);
                cardsAdapter.notifyDataSetChanged();
                refreshCheckoutButton();
            }
        });

        accountsRecycler.setLayoutManager(new GridLayoutManager(this, 1, RecyclerView.VERTICAL, false));
        accountsAdapter = new PaymentMethodAdapter7(this, false);
        accountsRecycler.setAdapter(accountsAdapter);
        accountsAdapter.setListener(new PaymentMethodAdapter7.PaymentMethodListener() {
            @Override
            public void onPaymentAction(PaymentCard paymentCard, int position) {

            }

            @Override
            public void onPaymentSelected(PaymentCard paymentCard, int position) {
                selectedPayment = paymentCard;
                accountsAdapter.setSelectedPosition(position);
                accountsAdapter.notifyDataSetChanged();
                cardsAdapter.setSelectedPosition(-1);
                cardsAdapter.notifyDataSetChanged();
                refreshCheckoutButton();
            }
        });
        // The stored language index is handed to the package adapter; 15 is used when no value has
        // been saved.
        selectedLanguage = preferences.getInt("SELECTED_LANGUAGE", 15);
        // The section data is read only when both DATA and DATA2 extras are present.
        if (getIntent().hasExtra("DATA") && getIntent().hasExtra("DATA2")) {
            intentData = (CountrySection) getIntent().getSerializableExtra("DATA");
        }
        privateCampaignsLayout = findViewById(R.id.rlPrivateCampaigns);
        packagesRecycler = findViewById(R.id.rvPrivateCampaigns);
        searchBarLayout = findViewById(R.id.rlSearchBar);
        searchCloseLayout = findViewById(R.id.llSearchClose);
        searchUnderlineLayout = findViewById(R.id.llSearchUnderline);
        searchIconLayout = findViewById(R.id.llSearchIcon);
        searchInput = findViewById(R.id.actvSearch);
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
        showSearchBar(false);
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
                // A search action restarts paging at page 0 with the current search text.
                // Returning false leaves the keyboard's default handling in place.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    atBottom = false;
                    lastPageReached = false;
                    pageNumber = 0;
                    emptyLayout.setVisibility(View.GONE);
                    packagesAdapter.setPackages(new ArrayList<>());
                    packagesAdapter.notifyDataSetChanged();
                    requestBulkPackages(false, pageNumber);
                }
                return false;
            }
        });
        searchCloseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showSearchBar(false) empties the search text before the reload, so the list
                // comes back unfiltered.
                showSearchBar(false);
                lastPageReached = false;
                pageNumber = 0;
                emptyLayout.setVisibility(View.GONE);
                packagesAdapter.setPackages(new ArrayList<>());
                packagesAdapter.notifyDataSetChanged();
                requestBulkPackages(false, pageNumber);
            }
        });
        searchIconLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSearchBar(true);
            }
        });

        // The receiver registered here is unregistered in onDestroy, so it stays active while the
        // activity is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));
        // The scroll listener is attached before the adapter exists; it only touches the adapter
        // once scroll events arrive, which happens after loadPackages has set the adapter.
        setupScrollPaging();
        if (getIntent().hasExtra("GOTO_MY_ORDERS")) {
            loadPackages(2);
        } else {
            loadPackages(1);
        }
        // Saved methods are loaded after both payment adapters and their listeners exist, because
        // preselection writes to both adapters.
        loadSavedPaymentOptions();
        checkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every checkout tap asks for authentication before any payment job is queued.
                confirmDeviceSecurity();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreateAndUpdateSessionFMTWebJobCompletedEvent(PaySessionResult response) {
        hideLoading();
        // On success the three session values are kept in fields because the purchase job needs
        // them after the 3-D Secure activity returns through onActivityResult.
        if (response.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            sessionId = response.getSessionId();
            orderId = response.getOrderId();
            transactionId = response.getTransactionId();

            Intent intent = new Intent(ClassifiedsPurchaseBulkPackageActivity.this, ThreeDSWebViewActivity.class);
            intent.putExtra("sessionId", sessionId);
            intent.putExtra("transactionId", transactionId);
            intent.putExtra("orderId", orderId);
            intent.putExtra("type", AppConstants.THREE_DS_TYPE_NORMAL);
            startActivityForResult(intent, 8101);
        } else {
            // On failure, the response's order id field is shown as the message when it is
            // non-empty and not the literal text "null"; otherwise the generic error is shown.
            showErrorDialog(ClassifiedsPurchaseBulkPackageActivity.this, null,
                    (response.getOrderId() != null && !response.getOrderId().equalsIgnoreCase("") && !response.getOrderId().equalsIgnoreCase("null")) ? response.getOrderId() : getString(R.string.default_error_message),
                    getResources().getString(R.string.ok), null,
                    null, true, 0, false,
                    0L, false);
        }
    }

    private void confirmDeviceSecurity() {
        // Security option 1 uses the app's own password dialog; any other value uses the device
        // lock screen credential.
        int securityMethod = preferences.getInt(AppConstants.USER_SECURITY_OPTION, 0);
        if (securityMethod == 1) {
            FragmentManager fm = getSupportFragmentManager();
            EnterPasswordDialogFragment.newInstance("", "", false).show(fm, "enter_acount_password_dialog_fragment");

        } else {
            final KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            // Without a secure keyguard, payment is refused. If the stored flag is set, all saved
            // payment methods are also deleted in the background.
            if (keyguardManager.isKeyguardSecure()) {
                final String biometricPrompt = getString(R.string.password_confirmation);
                final String pinPrompt = getString(R.string.password_pin_confirmation);
                Intent authIntent = keyguardManager.createConfirmDeviceCredentialIntent(biometricPrompt, pinPrompt);
                startActivityForResult(authIntent, AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE);
            } else {
                if (preferences.getBoolean("delete_all_payment_options_for_user", false)) {
                    jobManager.addJobInBackground(new DeleteAllPaymentMethodsJob());
                }
                showErrorDialog(ClassifiedsPurchaseBulkPackageActivity.this, "",
                        getResources().getString(R.string.device_security_is_mandatory),
                        getResources().getString(R.string.ok), "",
                        null, false, 0, false, 0, false);
            }
        }

    }

    /**
     * Bank accounts are validated first, cards go straight to a pay session. Assumes a payment
     * method is selected; does nothing while no package is selected.
     */
    private void submitPayment() {
        if (selectedPackage == null) {
            return;
        }
        // Bank accounts go through ValidateAccountJob with the package id and account id; all
        // other methods are treated as cards. selectedPayment must not be null here, which the
        // checkout button enforces by staying disabled until a method is chosen.
        if (selectedPayment.isAccount()) {
            showLoading();
            jobManager.addJobInBackground(new ValidateAccountJob(selectedPackage.getId() + "", selectedPayment.getAccountDetails().getId() + ""));
        } else {
            submitAccountPayment();
        }
    }


    private void submitAccountPayment() {
        showLoading();
        // The amount is sent as its plain string form (for example, 1500.0 becomes "1500.0") in
        // the fixed currency LKR, together with the card id. The response arrives as a
        // PaySessionResult.
        jobManager.addJobInBackground(new CreateMpgPaySessionJob(selectedPackage.getAmount() + "", "LKR", selectedPayment.getCardId(), AppConstants.THREE_DS_TYPE_NORMAL));
    }

    private void refreshCheckoutButton() {
        updateCheckoutLabel();
        // The button is enabled as soon as a payment method exists, even with no package selected;
        // in that case submitPayment returns without doing anything.
        if (selectedPayment != null) {
            checkoutButton.setEnabled(true);
            checkoutButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        } else {
            checkoutButton.setEnabled(false);
            checkoutButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }
    }


    private void requestBulkPackages(boolean isAppending, int page) {
        // When the device is offline, the page increment made by the scroll listener is undone.
        // For example, a failed request for page 2 sets pageNumber back to 1 and clears appending,
        // so the next scroll to the bottom asks for page 2 again.
        if (requiresNetwork()) {
            ClassifiedPackagesJob job = new ClassifiedPackagesJob(page, searchInput.getText().toString());
            jobManager.addJobInBackground(job);
            // The blocking loader is shown only for fresh loads; appended pages load without it.
            if (!isAppending)
                showLoading();
        } else {
            if (appending) {
                appending = false;
                pageNumber--;
            }
            hideLoading();
            showSnackbar(emptyLayout, getString(R.string.no_internet_connetion));
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Errors from registering are swallowed, for example when this subscriber is already
        // registered.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering here pairs with the registration in onStart, so job results are handled
        // only while the screen is visible.
        EventBus.getDefault().unregister(this);
    }

    private void loadPackages(int position) {
        // This makes the package section visible and builds a fresh list, which immediately
        // requests page 0.
        privateCampaignsLayout.setVisibility(View.VISIBLE);
        setupPackagesList(2);
    }

    private void setupPackagesList(int position) {
        // Paging state is reset together with the new adapter so that the first response replaces
        // the list instead of being appended.
        lastPageReached = false;
        pageNumber = 0;
        appending = false;

        packagesRecycler.setLayoutManager(new LinearLayoutManager(ClassifiedsPurchaseBulkPackageActivity.this, RecyclerView.VERTICAL, false));
        packagesAdapter = new BulkPackageAdapter(this, new ArrayList<>(), selectedLanguage,
                preferences.getString(AppConstants.ACCESS_TOKEN, ""));
        pageNumber = 0;
        packagesAdapter.setListener(new BulkPackageAdapter.OnPackageSelectListener() {
            @Override
            public void onPackageSelected(CategoryStats categoryStats) {
                // Tapping a package updates the highlight and the price on the checkout button,
                // but it does not change whether the button is enabled.
                selectedPackage = categoryStats;
                packagesAdapter.setSelectedPackage(selectedPackage);
                packagesAdapter.notifyDataSetChanged();
                updateCheckoutLabel();
            }
        });
        packagesRecycler.setAdapter(packagesAdapter);
        requestBulkPackages(false, pageNumber);
    }

    private void setupScrollPaging() {
        packagesRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(1) returns false only when the list cannot move further
                // down, that is, when it is at the bottom.
                atBottom = !packagesRecycler.canScrollVertically(1);

                // The list must be non-empty, so an empty first page never triggers a request for
                // page 1. The appending guard blocks repeated requests while one is in flight.
                if (atBottom && !lastPageReached && !appending && packagesAdapter.getItemCount() > 0) {
                    appending = true;
                    pageNumber++;
                    requestBulkPackages(appending, pageNumber);
                }
            }
        });
    }

    private void loadSavedPaymentOptions() {
        cardList = CryptoUtils.getSavedCards(preferences);
        accountList = CryptoUtils.getSavedAccounts(preferences);
        // A saved account marked as default is preferred over any card; position tracks its index
        // in the list for the highlight. If accounts exist but none is default, cards are not
        // considered and nothing is preselected.
        if (accountList.size() > 0) {
            int position = 0;
            for (PaymentCard payment : accountList) {
                if (payment.isDefault()) {
                    selectedPayment = payment;
                    accountsAdapter.setSelectedPosition(position);
                    accountsAdapter.notifyDataSetChanged();
                    cardsAdapter.setSelectedPosition(-1);
                    cardsAdapter.notifyDataSetChanged();
                    break;
                }
                position++;
            }
        } else if (cardList.size() > 0) {
            // With no saved accounts, the first saved card is selected at position 0.
            for (PaymentCard payment : cardList) {
                selectedPayment = payment;
                cardsAdapter.setSelectedPosition(0);
                cardsAdapter.notifyDataSetChanged();
                break;
            }
        }
        // Items are set after the selected positions, and the button is refreshed last so that its
        // state matches selectedPayment.
        accountsAdapter.setItems(accountList);
        accountsAdapter.notifyDataSetChanged();

        cardsAdapter.setItems(cardList);
        cardsAdapter.notifyDataSetChanged();
        refreshCheckoutButton();
    }

    private void showSearchBar(boolean show) {
        // All the search views are made visible whatever the argument is. Passing false
        // additionally clears the text and hides the keyboard.
        searchCloseLayout.setVisibility(View.VISIBLE);
        searchCloseLayout.setVisibility(View.VISIBLE);
        searchBarLayout.setVisibility(View.VISIBLE);
        searchUnderlineLayout.setVisibility(View.VISIBLE);
        if (!show) {
            searchInput.setText("");
            hideKeyboardFromFocus(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetClassifiedsGetBulkPostingPackagesWebJobCompletedEvent(NamedAccountList event) {
        hideLoading();
        if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (event.getAccounts() != null && event.getAccounts().size() > 0) {
                // A page with fewer than 10 items is treated as the last one; for example, 7 items
                // stops further paging.
                if (event.getAccounts().size() < 10) {
                    lastPageReached = true;
                }
                if (appending)
                    packagesAdapter.appendPackages(event.getAccounts());
                else
                    packagesAdapter.setPackages(event.getAccounts());
                // A fresh list selects its first item; an appended page keeps the current
                // selection unless none exists yet.
                if (!appending || selectedPackage == null)
                    selectedPackage = (CategoryStats) event.getAccounts().get(0);
                // The adapter is given the selection again after every page so that the highlight
                // stays correct when items are replaced or appended.
                packagesAdapter.setSelectedPackage(selectedPackage);
                packagesAdapter.notifyDataSetChanged();
                updateCheckoutLabel();
                packagesAdapter.notifyDataSetChanged();
            } else {
                // An empty success response clears the list unless it was an appended page, and
                // the check below then shows the empty layout if nothing is loaded.
                if (!appending)
                    packagesAdapter.setPackages(new ArrayList<>());
                packagesAdapter.notifyDataSetChanged();
                lastPageReached = true;
            }
        } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            // A temporarily-unavailable status sends the user to the maintenance screen instead of
            // showing a list.
            openMaintenance("");
        } else {
            // Any other failure stops paging. The empty view shown here is then shown or hidden
            // again by the item-count check below.
            lastPageReached = true;
            emptyLayout.setVisibility(View.VISIBLE);
        }

        // The empty view follows the adapter's item count, so a failed next-page request still
        // leaves the already loaded items visible.
        if (packagesAdapter.getItemCount() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
        }
        // Cleared last so that the branches above can still tell an appended page from a fresh
        // load.
        appending = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostClassifiedsPurchaceBulkPostingsWebJobCompletedEvent(AccountResponse response) {
        hideLoading();
        if (response.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            // Opened from elsewhere, the screen returns RESULT_OK to its caller and closes. Opened
            // from the classifieds dashboard, it shows the result screen instead.
            if (!fromClassifiedsDashboard) {
                setResult(RESULT_OK);
                finish();
            } else {
                openPaymentResult(true, "", "", "", false, null);
            }
        } else {
            // The server message is used only when it is non-empty and not the literal text
            // "null"; otherwise the generic error text is shown.
            showErrorDialog(ClassifiedsPurchaseBulkPackageActivity.this, null,
                    (response.getMessage() != null && !response.getMessage().equalsIgnoreCase("") && !response.getMessage().equalsIgnoreCase("null")) ? response.getMessage() : getString(R.string.default_error_message),
                    getResources().getString(R.string.ok), null,
                    null, true, 0, false,
                    0L, false);
        }
    }

    private void openPaymentResult(boolean isSuccess, String message, String mobile, String amount, boolean shouldAddToBeneficiaryListAsWell, Object extra) {
        Intent intent = new Intent(this, PaymentResultActivity.class);
        intent.putExtra("SUCCESS", isSuccess);
        intent.putExtra("action", "-2010");
        intent.putExtra("transactionId", "");
        intent.putExtra("accountOrMobileNumber", mobile);
        intent.putExtra("productType", "-2010");
        intent.putExtra("shouldSaveContact", shouldAddToBeneficiaryListAsWell);
        intent.putExtra("goBackToDashboard", true);
        // The summary replaces {count} with the package's classified count and {amount} with the
        // price rounded to whole rupees. For example, 5 and 1500.0 give "5" and the LKR label
        // followed by "1500". The resulting text then passes through String.format once more.
        intent.putExtra("classifiedsBulkPackageAmount",
                String.format(Locale.ENGLISH, getString(R.string.classified_bulk_package_purchased)
                        .replace("{count}", "" + selectedPackage.getClassifiedCount())
                        .replace("{amount}",
                                String.format(Locale.ENGLISH, getString(R.string.lkr) + " %.0f",
                                        selectedPackage.getAmount()))));

        startActivityForResult(intent, AppConstants.REQUEST_CODE_PAYMENT_RESULT_ACTIVITY);
    }

    private void updateCheckoutLabel() {
        // "%.0f" rounds half up to a whole number, so 1499.6 is shown as 1500. With no package
        // selected, the label shows 0.
        if (selectedPackage != null)
            checkoutButton.setText(getString(R.string.pay) + " " + getString(R.string.lkr) + " " + String.format(Locale.ENGLISH, "%.0f", selectedPackage.getAmount()));
        else
            checkoutButton.setText(getString(R.string.pay) + " " + getString(R.string.lkr) + " " + String.format(Locale.ENGLISH, "%.0f", 0.00));
    }

}
