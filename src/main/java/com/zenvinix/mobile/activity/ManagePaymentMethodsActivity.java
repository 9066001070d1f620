/*
 * Runs the screen where a user views and manages linked bank accounts, local cards and foreign
 * cards, and buys stored-value vouchers. onCreate wires the views and click listeners, then starts
 * loading every list. Each user action queues a background job on jobManager, and the outcome
 * comes back as an EventBus event to one of the @Subscribe handlers, which refreshes a list, opens
 * another screen or queues the next job. Those handlers receive events only between onStart and
 * onStop, while the activity is registered. Fields such as selectedCard, selectedAccount,
 * purchaseAmount, password and the verification ids carry state from a tap to the later callbacks
 * that finish the flow.
 */
package com.zenvinix.mobile.activity;

import android.view.Gravity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.ManageAccountAdapter;
import app.adapters.PaymentMethodAdapter5;
import analytics.AnalyticsEvent;
import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.dialog.DrawerMenuFragment;
import app.dialog.EnterPasswordDialogFragment;
import app.dialog.PaymentMethodsFragment;
import app.events.AccountStatusEvent;
import app.events.BankAccountsEvent;
import app.events.ListingGroup;
import app.events.CardDeleteEvent;
import app.events.CodeLabel;
import app.events.CodedLabelCount;
import app.events.CodedTally;
import app.events.ConnectionSettings;
import app.events.CountedLabel2;
import app.events.CouponEntry;
import app.events.CreatePaymentGatewaySessionEvent;
import app.events.DeleteAccountEvent;
import app.events.JsonText;
import app.events.KeyValueEntry;
import app.events.ObjectWithLabel;
import app.events.TargetHolder;
import app.events.UpdateIsDefaultEvent;
import listeners.ConfirmListener;
import app.jobs.BuyPointsJob;
import app.jobs.BuyPointsJob2;
import app.jobs.CardDeleteJob;
import app.jobs.CardListJob;
import app.jobs.CardSessionUpdateJob;
import app.jobs.CardStatusUpdateJob;
import app.jobs.ChallengeDefaultJob;
import app.jobs.CheckDeviceSignatureJob;
import app.jobs.DeleteAccountJob2;
import app.jobs.DeleteAllPaymentMethodsJob;
import app.jobs.DeleteForeignCardJob;
import app.jobs.DeleteJustPayDataJob;
import app.jobs.DeletedAccountsJob;
import app.jobs.DeletedCardsJob;
import app.jobs.FetchPpListJob;
import app.jobs.ForeignCardsJob;
import app.jobs.GetBankAccountsJob;
import app.jobs.JustPayChallengeJob;
import app.jobs.Mpg3dsJob;
import app.jobs.MpgSessionJob;
import app.jobs.ValidateMandateFailedJob;
import app.jobs.WalletBalanceJob2;
import app.listeners.AccountListener;
import app.trust.TrustManager;
import callbacks.EnrollCallback;
import app.model.AccountInfo;
import app.model.BankAccount;
import app.model.FavoriteAction;
import app.model.ItemInfo;
import app.model.PaymentCard;
import app.model.PointsSummary;
import app.model.ProfileUpdate;
import notification.NotificationHelper;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.gson.Gson;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import org.greenrobot.eventbus.Subscribe;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for the drawer menu, the payment-method picker dialog and the password
 * dialog, so those fragments call back into onDrawerClicked, confirmPayment, onPasswordEntered and
 * the other interface methods below.
 */
public class ManagePaymentMethodsActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, PaymentMethodsFragment.Listener, EnterPasswordDialogFragment.OnEnterPasswordInteractionListener {
    private final static String TAG = "ManagePaymentMethodsActivity";


    private PlaceHolderView drawerView;
    private RecyclerView paymentMethodRecycler;
    private ManageAccountAdapter paymentCardsAdapter;
    private AlertDialog alertDialog;
    private AlertDialog.Builder dialogBuilder;
    /**
     * Obtained once in onCreate from TrustManager.getInstance. It supplies the device id kept in
     * sessionToken, and it performs enroll and removeAllIdentities during account verification.
     */
    private TrustManager paymentConfigHelper;
    /**
     * Holds the device id from paymentConfigHelper, not a server session. It is sent with the
     * verification challenge job and the device-signature job.
     */
    private String sessionToken = "";
    /**
     * accountId, jpUserId and jpUserAccountId are filled when a bank-account row's verify control
     * is tapped. The verification callbacks and the static accessors at the end of the class read
     * them later, so they describe the last account the user chose to verify.
     */
    private String accountId = "";
    private String jpUserId = "";
    private boolean isFirstVerification = true;
    private String jpUserAccountId = "";
    /**
     * fetchBankAccounts replaces this with a new list before each request, and the accounts
     * handler appends into it before handing it to the adapter. Without that reset, every account
     * would appear once per fetch.
     */
    private ArrayList<BankAccount> accountList = new ArrayList<>();
    private RecyclerView cardsRecycler;
    private RecyclerView intCardsRecycler;
    private PaymentMethodAdapter5 cardsAdapter;
    private PaymentMethodAdapter5 intCardsAdapter;
    /**
     * Written both by the remove taps on card rows and by confirmPayment. The later steps of the
     * delete, charge and result flows read whatever it holds last, so a flow must finish before
     * another tap replaces it.
     */
    private PaymentCard selectedCard;
    /**
     * Last password typed into the password dialog. It is kept so the PROCEED branch of the
     * transaction check can pass it to payWithSavedCard.
     */
    private String password = "";
    private String paymentSource;
    private LinearLayout addNewCardLayout;
    private LinearLayout addNewIntCardLayout;
    private RelativeLayout deleteAccountLayout;
    private LinearLayout mainAccountsLayout;
    private CustomFontButton accountAlertConfirmButton;
    private CustomFontButton accountAlertCancelButton;
    /**
     * Set when a bank-account row asks to be removed. The confirm button of the account delete
     * panel then reads its record status and id.
     */
    private BankAccount selectedAccount;
    private RelativeLayout deleteCardLayout;
    private RelativeLayout deleteIntCardLayout;
    private LinearLayout mainCardsLayout;
    private LinearLayout intCardsMainLayout;
    private CustomFontButton cardAlertConfirmButton;
    private CustomFontButton intCardAlertConfirmButton;
    private CustomFontButton cardAlertCancelButton;
    private CustomFontButton intCardAlertCancelButton;
    private LinearLayout addNewVoucherLayout;
    private LinearLayout currentVoucherLayout;
    private CustomFontTextView voucherTotalText;
    private PaymentMethodsFragment paymentMethodsFragment;

    /**
     * Taken from the VALUE extra of the purchase screen result (request 100). It is sent as text
     * to the payment jobs and logged with the purchase analytics event, and startPaymentSession
     * adds the gateway fee to it.
     */
    private double purchaseAmount;
    /**
     * Voucher balance in hundredths of the displayed currency, because the display divides it by
     * 100. The sticky balance event sets it, and package filtering subtracts it from
     * maxPurchasableAmount. It stays 0 until that event arrives.
     */
    double pointsBalance = 0;

    /**
     * Copied from confirmPayment and passed to BuyPointsJob2 when paying from a bank account.
     */
    private double finalAmount = 0;
    /**
     * Upper purchase limit in the same hundredths scale as pointsBalance, computed in onCreate as
     * the stored limit times 100.
     */
    private double maxPurchasableAmount = 0;

    /**
     * sessionId comes from a successful gateway session event. startPaymentSession produces
     * orderId and requestId, and orderId is also sent with BuyPointsJob; until a session has
     * started it is null.
     */
    private String orderId, sessionId, requestId;
    /**
     * Eight-character id made in startPaymentSession and forwarded to the result screen after a
     * successful 3-D Secure add. It stays empty if no payment session has started.
     */
    private String transactionId = "";


    /**
     * Last transaction-check response. chargeSelectedCard clears it before queueing a new check,
     * and the ConnectionSettings handler stores the next one.
     */
    private ConnectionSettings verifyTransactionResponse = null;


    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;
    /**
     * Forwarded unchanged as isFromDashboardAddCard in the foreign-card add intent and in the
     * payment-result intent.
     */
    private boolean fromDashboardAddCard = false;

    /**
     * Count taken from the deleted-cards event just before the card delete job is queued.
     */
    private int deletedCardCount = 0;
    private LinearLayout bankAccountsLayout;
    private LinearLayout vouchersLayout;
    private CustomFontTextView localCardsDescriptionText;
    private CustomFontTextView alertText;
    private ShimmerFrameLayout bankAccountShimmer;
    private ShimmerFrameLayout localCardsShimmer;
    private ShimmerFrameLayout foreignCardsShimmer;
    /**
     * Registered in a field initializer because the Activity Result API requires registration
     * before the activity reaches STARTED. Results from the add-card web view launched through it
     * arrive in onThreeDsResult, not in onActivityResult.
     */
    ActivityResultLauncher<Intent> threeDsResultLauncher = registerForActivityResult(
            new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
            this::onThreeDsResult
    );


    /**
     * Read from the launching intent. When true, leaving this screen opens the dashboard instead
     * of returning RESULT_OK to a caller.
     */
    private boolean fromSplash = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_payment_methods);

        // The limit is stored as text and scaled by 100 into hundredths. A stored "1500" gives
        // 150000, and a missing preference gives 1000 × 100 = 100000.
        maxPurchasableAmount = Double.parseDouble(preferences.getString(AppConstants.PP_MAX_AMOUNT, "1000")) * 100;

        fromSplash = getIntent().getBooleanExtra("fromSplash", false);

        foreignCardsShimmer = findViewById(R.id.shimmerForeignCards);
        localCardsShimmer = findViewById(R.id.shimmerLocalCards);
        bankAccountShimmer = findViewById(R.id.shimmerBankAccount);

        alertText = findViewById(R.id.tvAlertText);

        // A value of 16 selects the _si delete-warning text and 17 selects the _ta text. Any other
        // value, including the default 15, selects the _en text. A missing message key leaves the
        // alert empty.
        int language = preferences.getInt("SELECTED_LANGUAGE", 15);

        if (language == 16) {
            alertText.setText(preferences.getString("jp_account_delete_message_si", ""));
        } else if (language == 17) {
            alertText.setText(preferences.getString("jp_account_delete_message_ta", ""));
        } else {
            alertText.setText(preferences.getString("jp_account_delete_message_en", ""));
        }


        bankAccountsLayout = findViewById(R.id.llBankAccounts);
        vouchersLayout = findViewById(R.id.llVouchers);

        // The vouchers section starts hidden and appears only when the sticky balance event
        // reports a positive balance.
        vouchersLayout.setVisibility(View.GONE);

        localCardsDescriptionText = findViewById(R.id.tvLocalCardsDescription);

        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        paymentMethodRecycler = findViewById(R.id.myPaymentMethodRv);

        cardsRecycler = findViewById(R.id.rvManageCards);
        addNewCardLayout = findViewById(R.id.llAddNewCardMain);

        addNewVoucherLayout = findViewById(R.id.llAddNewVoucher);
        currentVoucherLayout = findViewById(R.id.llCurrentVoucher);
        voucherTotalText = findViewById(R.id.tvVoucherTotal);

        addNewIntCardLayout = findViewById(R.id.llAddNewIntCardMain);
        intCardsRecycler = findViewById(R.id.rvManageIntCards);


        // The cached balance is in hundredths: a stored "12345" is shown as 123.45 after the
        // currency label. A value of 0 or less hides the current-voucher row.
        double voucherAmount = Double.parseDouble(preferences.getString("paymaster_points_balance", "0"));
        voucherTotalText.setText(String.format(Locale.ENGLISH, getString(R.string.lkr) + " %.2f", (voucherAmount / 100)));

        if (voucherAmount > 0) {
            currentVoucherLayout.setVisibility(View.VISIBLE);
        } else {
            currentVoucherLayout.setVisibility(View.GONE);
        }

        // Tapping add-voucher loads the purchasable packages through fetchAddCardOptions. The
        // ListingGroup handler then filters them and opens the purchase screen.
        addNewVoucherLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchAddCardOptions();
            }
        });


        accountAlertConfirmButton = findViewById(R.id.btnAccountAlertConfirm);
        accountAlertCancelButton = findViewById(R.id.btnAccountAlertCancel);

        deleteAccountLayout = findViewById(R.id.rlDeleteAccountMain);
        mainAccountsLayout = findViewById(R.id.llMainAccounts);

        deleteAccountLayout.setVisibility(View.GONE);
        mainAccountsLayout.setVisibility(View.VISIBLE);

        accountAlertCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v2) {

                deleteAccountLayout.setVisibility(View.GONE);
                mainAccountsLayout.setVisibility(View.VISIBLE);
            }
        });


        // Uses the selectedAccount set by the row tap that opened this panel. Record status 1 or 2
        // queues DeletedAccountsJob followed by the account delete job. Any other status instead
        // queues ValidateMandateFailedJob for the account id with the value 2 and shows the
        // loading indicator.
        accountAlertConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v2) {
                deleteAccountLayout.setVisibility(View.GONE);
                mainAccountsLayout.setVisibility(View.VISIBLE);

                if (selectedAccount.getRecordStatus() == 2 || selectedAccount.getRecordStatus() == 1) {


                    jobManager.addJobInBackground(new DeletedAccountsJob());

                    deleteBankAccount(selectedAccount.getId());

                } else {
                    showLoading();

                    jobManager.addJobInBackground(new ValidateMandateFailedJob(selectedAccount.getId() + "", 2));
                }
            }
        });


        cardAlertConfirmButton = findViewById(R.id.btnCardAlertConfirm);
        cardAlertCancelButton = findViewById(R.id.btnCardAlertCancel);

        deleteCardLayout = findViewById(R.id.rlDeleteCardMain);
        mainCardsLayout = findViewById(R.id.llMainCards);


        intCardAlertConfirmButton = findViewById(R.id.btnIntCardAlertConfirm);
        intCardAlertCancelButton = findViewById(R.id.btnIntCardAlertCancel);

        deleteIntCardLayout = findViewById(R.id.rlDeleteIntCardMain);
        intCardsMainLayout = findViewById(R.id.llMainIntCards);

        intCardAlertCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v2) {

                deleteIntCardLayout.setVisibility(View.GONE);
                intCardsMainLayout.setVisibility(View.VISIBLE);
            }
        });

        // Removes the foreign card stored in selectedCard by the row tap that opened this panel.
        // Its id is parsed with Long.valueOf before DeleteForeignCardJob is queued.
        intCardAlertConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v2) {
                deleteIntCardLayout.setVisibility(View.GONE);
                intCardsMainLayout.setVisibility(View.VISIBLE);

                deleteForeignCard(Long.valueOf(selectedCard.getCardId()));

            }
        });


        deleteCardLayout.setVisibility(View.GONE);
        mainCardsLayout.setVisibility(View.VISIBLE);


        deleteIntCardLayout.setVisibility(View.GONE);
        intCardsMainLayout.setVisibility(View.VISIBLE);

        cardAlertCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v2) {

                deleteCardLayout.setVisibility(View.GONE);
                mainCardsLayout.setVisibility(View.VISIBLE);
            }
        });

        // Starts a two-step delete. DeletedCardsJob runs first; then the CountedLabel2 handler
        // queues CardDeleteJob for selectedCard, and the CardDeleteEvent handler reloads the local
        // cards on success.
        cardAlertConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v2) {
                deleteCardLayout.setVisibility(View.GONE);
                mainCardsLayout.setVisibility(View.VISIBLE);
                jobManager.addJobInBackground(new DeletedCardsJob());

            }
        });


        paymentConfigHelper = TrustManager.getInstance(getBaseContext());

        sessionToken = paymentConfigHelper.getDeviceId();

        // Adding an account needs ADD_ACCOUNTS_ENABLED (default false) and a true result from
        // isScreenLockSet(). Request code 66 makes onActivityResult reload accounts and foreign
        // cards whatever result code comes back.
        findViewById(R.id.llAddNewBankAccount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (preferences.getBoolean(AppConstants.ADD_ACCOUNTS_ENABLED, false)) {
                    if (isScreenLockSet()) {
                        Intent intent = new Intent(ManagePaymentMethodsActivity.this, AddBankAccountCargillsActivity.class);
                        intent.putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
                        intent.putExtra("fromManagePaymentMethods", true);
                        startActivityForResult(intent, 66);
                    }
                } else {
                    showErrorDialog(ManagePaymentMethodsActivity.this, "", getResources().getString(R.string.account_adding_disabled), getResources().getString(R.string.ok), "", null, false, 0, false, 0, false);
                }
            }
        });

        // Local cards are added through the 3-D Secure web view via threeDsResultLauncher, so the
        // outcome goes to onThreeDsResult. ADD_CARD_ENABLED defaults to true here, unlike the
        // account flag.
        addNewCardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (preferences.getBoolean(AppConstants.ADD_CARD_ENABLED, true)) {
                    if (isScreenLockSet()) {
                        Intent intent = new Intent(ManagePaymentMethodsActivity.this, ThreeDSWebViewActivity.class);
                        intent.putExtra("fromManageScreen", true);
                        intent.putExtra("fromManagePaymentMethods", true);
                        threeDsResultLauncher.launch(intent);
                    }
                } else {
                    showErrorDialog(ManagePaymentMethodsActivity.this, "", getResources().getString(R.string.card_adding_disabled), getResources().getString(R.string.ok), "", null, false, 0, false, 0, false);
                }
            }
        });

        // Foreign cards use the card add screen with isAddingForeignCard set and AMOUNT "1". On
        // return, request code 66 reloads both the account and foreign card lists.
        addNewIntCardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (preferences.getBoolean(AppConstants.ADD_CARD_ENABLED, true)) {
                    if (isScreenLockSet()) {
                        Intent intent = new Intent(ManagePaymentMethodsActivity.this, AddCargillsCardActivity.class);
                        intent.putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
                        intent.putExtra("AMOUNT", "1");
                        intent.putExtra("fromManagePaymentMethods", true);
                        intent.putExtra("isAddingForeignCard", true);
                        intent.putExtra("isFromDashboardAddCard", fromDashboardAddCard);
                        startActivityForResult(intent, 66);
                    }
                } else {
                    showErrorDialog(ManagePaymentMethodsActivity.this, "", getResources().getString(R.string.card_adding_disabled), getResources().getString(R.string.ok), "", null, false, 0, false, 0, false);
                }
            }
        });

        // Puts the drawer menu into container_view. The fragment reports taps back through the
        // DrawerListener methods of this activity.
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        showFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");

        paymentMethodRecycler.setLayoutManager(new GridLayoutManager(ManagePaymentMethodsActivity.this, 1, GridLayoutManager.VERTICAL, false));
        paymentCardsAdapter = new ManageAccountAdapter(this);
        paymentMethodRecycler.setAdapter(paymentCardsAdapter);

        // Row callbacks from the accounts adapter are told apart by the id of the tapped view:
        // paymentCardTv asks to remove, isDefaultLl to make default and llVerified to verify.
        paymentCardsAdapter.setListener(new AccountListener() {
            @Override
            public void onItemClicked(FavoriteAction favoriteAction) {
                if (favoriteAction.getView() == R.id.paymentCardTv) {
                    BankAccount account = (BankAccount) favoriteAction.getObject();

                    // An ongoing credit record is any stored value other than empty or the text
                    // "null", compared ignoring case. While it exists, no bank account can be
                    // removed.
                    if (preferences.getString(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS, "") != null && !preferences.getString(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS,
                            "").equalsIgnoreCase("") && !preferences.getString(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS, "").equalsIgnoreCase("null")) {
                        showErrorDialog(ManagePaymentMethodsActivity.this, "", getString(R.string.cannot_remove_bank_account_because_of_credit), getString(R.string.ok), "", null, false, 0, false, 0, false);

                    } else {
                        selectedAccount = account;
                        toggleDeleteAccountPanel(true);
                    }
                } else if (favoriteAction.getView() == R.id.isDefaultLl) {
                    // In this branch the row object is cast to PaymentCard, while the other two
                    // branches cast it to BankAccount. The adapter decides which type it sends.
                    final PaymentCard defaultCard = (PaymentCard) favoriteAction.getObject();
                    if (!defaultCard.isDefault()) {
                        showConfirmDialog(ManagePaymentMethodsActivity.this, getString(R.string.confirm), getString(R.string.switch_account_as_default), getString(R.string.set_as_default_uppercase), new ConfirmListener() {
                            @Override
                            public void onCancel() {
                                // Declining rebinds every row, so the default control is drawn
                                // again from the unchanged data.
                                paymentCardsAdapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onConfirm() {
                                setDefaultPaymentMethod(Long.valueOf(defaultCard.getCardId()));
                            }
                        });
                    }
                } else if (favoriteAction.getView() == R.id.llVerified) {
                    BankAccount cardSelected = (BankAccount) favoriteAction.getObject();

                    // An account whose record status is not 1 and whose NIC verification status is
                    // 3 or 0 goes straight to selfie upload (request 1). Every other case opens
                    // the random-amount check (request 300) and first saves the account ids in
                    // fields for the result callbacks.
                    if (cardSelected.getRecordStatus() != 1 && (cardSelected.getNicVerificationStatus() == 3 || cardSelected.getNicVerificationStatus() == 0)) {
                        jpUserAccountId = cardSelected.getId() + "";
                        openSelfieUpload(cardSelected.getId() + "", false, null);
                    } else {
                        Intent intent = new Intent(ManagePaymentMethodsActivity.this, AddAccountRandomAmountActivity.class);
                        accountId = cardSelected.getJpUserAccountId();
                        jpUserId = cardSelected.getJpUserId();
                        jpUserAccountId = cardSelected.getId() + "";
                        intent.putExtra("ID", accountId);
                        intent.putExtra("jpUserId", jpUserId);
                        intent.putExtra("jpId", cardSelected.getId());
                        intent.putExtra("showResendOTP", true);
                        startActivityForResult(intent, 300);
                    }
                }
            }

            @Override
            public void onItemLongClicked(FavoriteAction favoriteAction) {
            }
        });


        setupIntCardsList();
        fetchBankAccounts();
        setupCardsList();
        fetchForeignCards();
        fetchPaymentOptions();

        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

    }

    /**
     * Only one delete panel shows at a time. Showing one hides the other two at once, then swaps
     * this panel in after 170 ms on the main looper. The hide branch touches no other panel, so
     * the mutual calls never recurse. A hide that runs inside those 170 ms does not cancel the
     * pending show.
     */
    private void toggleIntCardsPanel(boolean shouldShow) {
        if (shouldShow) {
            toggleDeleteAccountPanel(false);
            toggleDeleteCardPanel(false);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    deleteIntCardLayout.setVisibility(View.VISIBLE);
                    intCardsMainLayout.setVisibility(View.GONE);
                }
            }, 170);

        } else {
            deleteIntCardLayout.setVisibility(View.GONE);
            intCardsMainLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same pattern for the account panel, called from the account row's remove tap. The panel's
     * own confirm and cancel buttons restore the list directly rather than calling this method.
     */
    private void toggleDeleteAccountPanel(boolean shouldShow) {
        if (shouldShow) {
            toggleDeleteCardPanel(false);
            toggleIntCardsPanel(false);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    deleteAccountLayout.setVisibility(View.VISIBLE);
                    mainAccountsLayout.setVisibility(View.GONE);
                }
            }, 170);

        } else {
            deleteAccountLayout.setVisibility(View.GONE);
            mainAccountsLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same pattern for the local-card panel. It is reached from the local card row tap only after
     * the credit and loan checks pass.
     */
    private void toggleDeleteCardPanel(boolean shouldShow) {
        if (shouldShow) {
            toggleDeleteAccountPanel(false);
            toggleIntCardsPanel(false);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    deleteCardLayout.setVisibility(View.VISIBLE);
                    mainCardsLayout.setVisibility(View.GONE);
                }
            }, 170);

        } else {
            deleteCardLayout.setVisibility(View.GONE);
            mainCardsLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the payment picker over this screen with the amount as text. Whether it lists cards
     * comes from the show_buy_points_cards_list preference (default false). The picker reports the
     * user's choice back through confirmPayment.
     */
    private void showPaymentMethodsDialog(String amount, String floatTransferFee, String productId, String paymentType, String accountNumber, double merchantCategoryId, ItemInfo itemInfo) {
        this.paymentMethodsFragment = PaymentMethodsFragment.newInstance(amount, floatTransferFee, productId, paymentType, accountNumber, false, merchantCategoryId, itemInfo, true, true, this.preferences.getBoolean("show_buy_points_cards_list", false), true, "", "", null, false);

        this.paymentMethodsFragment.show(getSupportFragmentManager(), "show_payment_methods_fragment");
    }

    /**
     * Required by the picker's Listener interface; this screen takes no action on it.
     */
    @Override
    public void applyPromo() {

    }

    /**
     * The foreign card list uses the adapter's second mode (true). Verify taps arrive through
     * onCardSelected and open selfie upload for that card, while remove and default taps arrive
     * through the presenter below.
     */
    private void setupIntCardsList() {
        intCardsRecycler.setLayoutManager(new GridLayoutManager(ManagePaymentMethodsActivity.this, 1, GridLayoutManager.VERTICAL, false));
        intCardsAdapter = new PaymentMethodAdapter5(this, true);
        intCardsRecycler.setAdapter(intCardsAdapter);
        intCardsAdapter.setListener(new PaymentMethodAdapter5.PaymentMethodListener() {
            @Override
            public void onCardSelected(PaymentCard cardSelected) {
                Log.d(TAG, "onVerifyClicked: " + cardSelected.getCardId());
                openSelfieUpload("", true, cardSelected);
            }
        });


        intCardsAdapter.setPresenter(new AccountListener() {
            @Override
            public void onItemClicked(FavoriteAction favoriteAction) {
                if (favoriteAction.getView() == R.id.paymentCardTv) {
                    PaymentCard card = (PaymentCard) favoriteAction.getObject();
                    selectedCard = card;
                    toggleIntCardsPanel(true);

                } else if (favoriteAction.getView() == R.id.isDefaultLl) {
                    final PaymentCard defaultCard = (PaymentCard) favoriteAction.getObject();
                    if (!defaultCard.isDefault()) {
                        // Only a card with token type 1 is offered as the default. A tap on any
                        // other type does nothing.
                        if (defaultCard.getTokenType() == 1) {
                            showConfirmDialog(ManagePaymentMethodsActivity.this, getString(R.string.confirm), getString(R.string.switch_card_as_default), getString(R.string.set_as_default_uppercase), new ConfirmListener() {
                                @Override
                                public void onCancel() {
                                    intCardsAdapter.notifyDataSetChanged();
                                }

                                @Override
                                public void onConfirm() {
                                    setDefaultPaymentMethod(Long.valueOf(defaultCard.getCardId()));
                                }
                            });
                        }

                    }
                }
            }

            @Override
            public void onItemLongClicked(FavoriteAction favoriteAction) {
            }
        });
    }

    /**
     * Registered in onCreate for NOTIFICATED_RECIEVED on the local broadcast manager and
     * unregistered in onDestroy. Every broadcast reloads the foreign cards and bank accounts,
     * whatever the push type.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int pushType = intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            Log.d(TAG, "notificationRecieved1: " + pushType);

            fetchForeignCards();

            fetchBankAccounts();

            // A banner is shown only when push_intent_data is a ProfileUpdate, which shows its
            // address text, or an AccountInfo, which shows the account name. The banner is
            // anchored on the accounts list.
            if (intent.getExtras() != null) {

                if (intent.getSerializableExtra("push_intent_data") != null) {
                    if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {

                        ProfileUpdate userUpadate = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                        NotificationHelper.getInstance();
                        NotificationHelper.make(paymentMethodRecycler, ManagePaymentMethodsActivity.this, NotificationHelper.TYPE_DEFAULT, userUpadate.getAddress(), NotificationHelper.TYPE_DEFAULT);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                        NotificationHelper.getInstance().show();

                    } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {

                        AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                        NotificationHelper.getInstance();
                        NotificationHelper.make(paymentMethodRecycler, ManagePaymentMethodsActivity.this, NotificationHelper.TYPE_DEFAULT, accountInfo.getAccountName(), NotificationHelper.TYPE_DEFAULT);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                        NotificationHelper.getInstance().show();
                    }
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate, so the receiver lives for the whole activity
        // lifetime, not just while it is visible.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws when this object is already registered. The catch lets a repeated
        // onStart continue without crashing.
        try {
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        } catch (Throwable e) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Events posted while the screen is stopped do not reach it. The exception is sticky
        // events, which are delivered again at the next register.
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    /**
     * Builds the local card list in the adapter's first mode and ends by requesting the cards, so
     * the single call in onCreate both wires and loads the list.
     */
    private void setupCardsList() {
        cardsRecycler.setLayoutManager(new GridLayoutManager(ManagePaymentMethodsActivity.this, 1, GridLayoutManager.VERTICAL, false));
        cardsAdapter = new PaymentMethodAdapter5(this, false);
        cardsRecycler.setAdapter(cardsAdapter);

        cardsAdapter.setPresenter(new AccountListener() {
            @Override
            public void onItemClicked(FavoriteAction favoriteAction) {
                if (favoriteAction.getView() == R.id.paymentCardTv) {

                    PaymentCard card = (PaymentCard) favoriteAction.getObject();


                    // isCreditActive is 1 when the credit-details preference holds anything other
                    // than empty or "null".
                    int isCreditActive;
                    if (preferences.getString(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS, "") != null
                            && !preferences.getString(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS, "").equalsIgnoreCase("")
                            && !preferences.getString(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS, "").equalsIgnoreCase("null")) {
                        isCreditActive = 1;
                    } else {
                        isCreditActive = 0;
                    }


                    // Removal is refused when credit is active or LOAN_ACTIVE is set, and the card
                    // type equals AppConstants.DEFAULT_PAGE_INDEX or 0. The credit message wins
                    // when both conditions apply. Cards of any other type can still be removed
                    // during a loan.
                    if ((isCreditActive != 0 || preferences.getBoolean(AppConstants.LOAN_ACTIVE, false)) &&
                            (card.getCardType() == AppConstants.DEFAULT_PAGE_INDEX || card.getCardType() == 0)) {

                        if (isCreditActive != 0) {
                            showErrorDialog(ManagePaymentMethodsActivity.this, "", getString(R.string.cannot_remove_card_because_of_credit), getString(R.string.ok), "", null, false, 0, false, 0, false);
                        } else {
                            showErrorDialog(ManagePaymentMethodsActivity.this, "", getString(R.string.cannot_remove_card_because_of_loan), getString(R.string.ok), "", null, false, 0, false, 0, false);


                        }
                    } else {
                        selectedCard = card;
                        toggleDeleteCardPanel(true);
                    }

                } else if (favoriteAction.getView() == R.id.isDefaultLl) {
                    final PaymentCard defaultCard = (PaymentCard) favoriteAction.getObject();
                    // Local cards also need token type 1 to become the default. A row that is
                    // already the default ignores the tap.
                    if (!defaultCard.isDefault() && defaultCard.getTokenType() == 1) {
                        showConfirmDialog(ManagePaymentMethodsActivity.this, getString(R.string.confirm), getString(R.string.switch_card_as_default), getString(R.string.set_as_default_uppercase), new ConfirmListener() {
                            @Override
                            public void onCancel() {
                                cardsAdapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onConfirm() {
                                setDefaultPaymentMethod(Long.valueOf(defaultCard.getCardId()));
                            }
                        });
                    }
                }
            }

            @Override
            public void onItemLongClicked(FavoriteAction favoriteAction) {
            }
        });

        fetchLocalCards();

    }
    /**
     * Queues CardStatusUpdateJob with the id of the chosen account or card. The
     * UpdateIsDefaultEvent handler reloads the bank accounts on success.
     */
    private void setDefaultPaymentMethod(Long str) {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new CardStatusUpdateJob(str));
        } else {
            showSnackbar(paymentMethodRecycler, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Pays from a bank account. The job gets the purchase amount and the account id as strings,
     * the password, and finalAmount. The password is empty when the device credential screen was
     * used instead.
     */
    private void payWithPoints(PaymentCard card, String paymentSource, String password) {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new BuyPointsJob2("" + purchaseAmount, "" + card.getAccountDetails().getId(), password, finalAmount));
        } else {
            hideLoading();
            showSnackbar(paymentMethodRecycler, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * The parameters map to differently named extras: mobileAcc becomes "action", buyNow becomes
     * "accountOrMobileNumber", productId becomes "productType" and isTrialEnable becomes
     * "shouldSaveContact". transactionId, productId and trialEnabled are always sent empty or
     * false.
     */
    private void openPaymentResult(boolean success, String mobileAcc, String buyNow, String productId, boolean isTrialEnable) {
        Intent intent = new Intent(ManagePaymentMethodsActivity.this, BuyPayMasterPointsResultActivity.class);
        intent.putExtra("SUCCESS", success);
        intent.putExtra("action", mobileAcc);
        intent.putExtra("transactionId", "");
        intent.putExtra("accountOrMobileNumber", buyNow);
        intent.putExtra("productType", productId);
        intent.putExtra("shouldSaveContact", isTrialEnable);
        intent.putExtra("productId", "");
        intent.putExtra("trialEnabled", false);
        startActivityForResult(intent, 80);
    }

    /**
     * Pays with a saved card by card id, sending the orderId left by the last startPaymentSession
     * together with the stored password.
     */
    private void payWithSavedCard(PaymentCard card, String password) {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new BuyPointsJob("" + purchaseAmount, "" + card.getCardId(), password, orderId));
        } else {
            hideLoading();
            showSnackbar(paymentMethodRecycler, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Reached only through callRequestPaymentCardStatus. It posts to the UI thread, then queues
     * CheckDeviceSignatureJob with the saved account id, device id and jpUserId. The CodeLabel
     * handler below opens selfie upload on success.
     */
    private void requestPaymentCardStatus() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (requiresNetwork()) {
                    showLoading();
                    jobManager.addJobInBackground(new CheckDeviceSignatureJob(accountId, sessionToken, jpUserId, false));
                } else {
                    showSnackbar(paymentMethodRecycler, getResources().getString(R.string.no_internet_connetion));
                }
            }
        });
    }

    /**
     * Posts to the UI thread so requiresNetwork and showSnackbar run there. It queues the wallet
     * balance job without a loading indicator.
     */
    private void fetchPaymentOptions() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (requiresNetwork()) {
                    jobManager.addJobInBackground(new WalletBalanceJob2());
                } else {
                    showSnackbar(paymentMethodRecycler, getString(R.string.no_internet_connetion));
                }
            }
        });
    }

    /**
     * ChallengeDefaultJob receives voucherURI, which callers here fill with the purchase amount
     * text, and the card id; an empty card id falls back to selectedCard. Loading is hidden before
     * queueing, so the check runs without a spinner.
     */
    private void chargeSelectedCard(String voucherURI, String cardId, String headersAsJson, String postParams, String source, String brand, String last4Digits, String password) {
        this.verifyTransactionResponse = null;
        if (cardId.equalsIgnoreCase("")) {
            cardId = this.selectedCard.getCardId();
        }
        boolean requiresNetwork = requiresNetwork();
        hideLoading();
        if (requiresNetwork) {
            jobManager.addJobInBackground(new ChallengeDefaultJob(voucherURI, cardId));
            return;
        }
        showSnackbar(paymentMethodRecycler, getString(R.string.no_internet_connetion));
    }

    /**
     * Replaces whatever is in the container. A back-stack entry is added in both branches; it is
     * named with the tag only when addBackStack is true. Commit failures are printed and ignored.
     */
    private void showFragment(Fragment fragment, int id, boolean addBackStack, String tag) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(id, fragment);
            if (addBackStack) {
                transaction.addToBackStack(tag);
            } else {
                transaction.addToBackStack(null);
            }
            transaction.commit();
        }catch (Exception e){
            e.printStackTrace();
        }
    }



    /**
     * Queues the challenge job with the given user id, the device id and the platform label
     * "ANDROID". The CodedTally handler finishes enrollment. It is called when the random-amount
     * check returns without DATA "true", and through callRequestCardVerification.
     */
    private void requestCardVerification(String trim) {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new JustPayChallengeJob(trim, sessionToken, "ANDROID"));
            return;
        }
        showSnackbar(paymentMethodRecycler, getResources().getString(R.string.no_internet_connetion));
    }

    @Override
    public void onNotificationsUpdated() {
        String notifications = preferences.getString("in_app_notifications", "");
        // Entries are separated by "\n \n". For example, "a\n \nb" counts 2, and an empty string
        // counts 0, not 1.
        int notificationCount = notifications.length() > 0 ? notifications.split("\n \n").length : 0;
        PlaceHolderView placeHolderView = drawerView;
        if (placeHolderView != null) {
            // The drawer item is removed and re-added at the same position so it shows the new
            // count.
            placeHolderView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notificationCount));
        }
    }

    /**
     * Builds a dialog that cannot be cancelled. Confirm runs onConfirm before dismissing; No
     * dismisses first and then runs onCancel. The builder and dialog are kept in fields, so each
     * call replaces the previous reference.
     */
    protected void showConfirmDialog(Context context, String title, String message, String positive, final ConfirmListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        this.dialogBuilder = builder;
        if (title != null) {
            builder.setTitle(title);
        }
        this.dialogBuilder.setMessage(message).setCancelable(false).setPositiveButton(positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onConfirm();
                dialog.cancel();
            }
        }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                listener.onCancel();
            }
        });
        AlertDialog alert = this.dialogBuilder.create();
        this.alertDialog = alert;
        alert.show();
    }

    @Override
    public void onDrawerClicked() {
        // Opens the drawer from the right edge, matching where the layout places it.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Picker callback for adding a card. It needs a screen lock and uses request code 101 with
     * AMOUNT "1".
     */
    @Override
    public void showAddCard() {
        if (isScreenLockSet()) {
            Intent intent = new Intent(ManagePaymentMethodsActivity.this, AddCargillsCardActivity.class);
            intent.putExtra("AMOUNT", "1");
            startActivityForResult(intent, 101);
        }
    }

    /**
     * Picker callback for adding an account, gated by the screen lock and started with request
     * code 71.
     */
    @Override
    public void showAddAccount() {
        if (isScreenLockSet()) {
            Intent intent = new Intent(ManagePaymentMethodsActivity.this, AddBankAccountCargillsActivity.class);
            intent.putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
            startActivityForResult(intent, 71);
        }
    }

    @Override
    public void onBackPressed() {
        // A screen opened from the splash has no caller to return to, so the dashboard is started
        // instead. Otherwise RESULT_OK tells the caller to refresh.
        if (fromSplash) {
            startActivity(new Intent(this, DashboardActivity.class));
        }else {
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    public void onBackClicked() {
        if (fromSplash) {
            startActivity(new Intent(this, DashboardActivity.class));
        }else {
            setResult(RESULT_OK);
        }
        finish();
    }


    /**
     * Picker callback that starts a payment. It stores the amount, card and source, then asks for
     * authorization. With security option 1 the app password dialog answers through
     * onPasswordEntered. Otherwise the device credential screen answers through onActivityResult
     * with DEVICE_CREDENTIAL_REQUEST_CODE. Both answers then branch on card.isAccount().
     */
    @Override
    public void confirmPayment(PaymentCard card, String source, double finalAmount) {

        this.finalAmount = finalAmount;

        selectedCard = card;
        paymentSource = source;


        if (card.isAccount()) {
            if (preferences.getInt(AppConstants.USER_SECURITY_OPTION, 0) == 1) {
                EnterPasswordDialogFragment.newInstance("", "", false).show(getSupportFragmentManager(), "enter_acount_password_dialog_fragment");
            } else {
                KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                // Without a secure lock screen the payment stops with an error. For accounts, the
                // delete_all_payment_options_for_user preference (default false) also queues
                // DeleteAllPaymentMethodsJob before the error is shown.
                if (!km.isKeyguardSecure()) {
                    if (preferences.getBoolean("delete_all_payment_options_for_user", false)) {
                        jobManager.addJobInBackground(new DeleteAllPaymentMethodsJob());
                    }

                    showErrorDialog(ManagePaymentMethodsActivity.this, "", getResources().getString(R.string.device_security_is_mandatory), getResources().getString(R.string.ok), "", null, false, 0, false, 0, false);
                    return;
                }

                // The card id and loyalty flag are saved with commit, which writes synchronously,
                // before the credential screen opens.
                preferencesEditor.putString(AppConstants.SELECTED_CARD_ID, card.getCardId());
                preferencesEditor.putBoolean(AppConstants.IS_LOYALTY, card.isLoyaltyPoints());
                preferencesEditor.commit();

                Intent i = km.createConfirmDeviceCredentialIntent(getString(R.string.password_confirmation), getString(R.string.password_pin_confirmation));
                startActivityForResult(i, AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE);
            }
        } else {
            if (preferences.getInt(AppConstants.USER_SECURITY_OPTION, 0) == 1) {
                EnterPasswordDialogFragment.newInstance("", "", false).show(getSupportFragmentManager(),
                        "enter_acount_password_dialog_fragment");
            } else {
                KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                // The card branch shows the same error without a secure lock screen, but never
                // queues the delete-all job.
                if (!km.isKeyguardSecure()) {
                    showErrorDialog(ManagePaymentMethodsActivity.this, "", getResources().getString(R.string.device_security_is_mandatory), getResources().getString(R.string.ok), "", null, false, 0, false, 0, false);
                    return;
                }
                preferencesEditor.putString(AppConstants.SELECTED_CARD_ID, card.getCardId());
                preferencesEditor.putBoolean(AppConstants.IS_LOYALTY, card.isLoyaltyPoints());
                preferencesEditor.commit();

                Intent i = km.createConfirmDeviceCredentialIntent(getString(R.string.password_confirmation), getString(R.string.password_pin_confirmation));
                startActivityForResult(i, AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE);
            }
        }
    }

    /**
     * Sticky, so the latest balance event is delivered again each time the screen registers in
     * onStart. Names SUCCESS, INVALID_TOKEN and TEMPORARILY_UNAVAILABLE are handled; a null name
     * or any other name shows the retry message.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onLoyaltyPointsBalanceWebJobCompletedEvent(CouponEntry loyaltyPoints) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loyaltyPoints.getName() != null) {
                    if (loyaltyPoints.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
                        if (loyaltyPoints.getCoupon() != null) {
                            try {
                                // Example: a coupon balance of "25000" shows 250.00. It is cached
                                // as "25000.0" because the parsed double is turned back into text.
                                // A value that is not a number is logged and leaves the screen
                                // unchanged.
                                pointsBalance = Double.parseDouble(loyaltyPoints.getCoupon().getBalance());

                                if (pointsBalance > 0) {
                                    vouchersLayout.setVisibility(View.VISIBLE);
                                    preferencesEditor.putString("paymaster_points_balance", "" + Double.parseDouble(loyaltyPoints.getCoupon().getBalance()));
                                    preferencesEditor.commit();
                                    voucherTotalText.setText(getString(R.string.lkr) + " " + String.format(Locale.ENGLISH, "%.2f", pointsBalance / 100));

                                    if (pointsBalance > 0) currentVoucherLayout.setVisibility(View.VISIBLE);
                                    else currentVoucherLayout.setVisibility(View.GONE);

                                } else {
                                    vouchersLayout.setVisibility(View.GONE);
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // A success name without a coupon is treated like an error.
                            showErrorDialog(ManagePaymentMethodsActivity.this, null, getString(R.string.sorry_please_try_again), "Ok", null, null, false, 0, false, 0l, false);
                        }
                    } else if (loyaltyPoints.getName().equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                        // An invalid token restarts from the splash screen and closes this one.
                        startActivity(new Intent(ManagePaymentMethodsActivity.this, SplashActivity.class));
                        finish();
                    } else if ((loyaltyPoints.getName() != null) && (loyaltyPoints.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE))) {
                        openMaintenance("");
                    } else {
                        showErrorDialog(ManagePaymentMethodsActivity.this, null, getString(R.string.sorry_please_try_again), "Ok", null, null, false, 0, false, 0l, false);
                    }
                } else {
                    showErrorDialog(ManagePaymentMethodsActivity.this, null, getString(R.string.sorry_please_try_again), "Ok", null, null, false, 0, false, 0l, false);
                }

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 1 is selfie upload. RESULT_OK opens the add-account result screen (request 301),
        // and result code 11 shows the mandate failure message.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Intent i = new Intent(this, JustPayAddAccountResultActivity.class);
                i.putExtra("fromManagePaymentMethods", true);
                startActivityForResult(i, 301);
            } else if (resultCode == 11) {
                showErrorDialog(ManagePaymentMethodsActivity.this, null, getString(R.string.mandate_failed_error), "Ok", null, null, true, 0, false, 0l, false);
            }
        } else if (requestCode == AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // Same split as onPasswordEntered, but with an empty password, because the device
                // credential replaced it.
                if (selectedCard.isAccount()) {
                    payWithPoints(selectedCard, paymentSource, "");
                } else {
                    chargeSelectedCard("" + purchaseAmount, selectedCard.getCardId(), "", "", "", "", "", "");
                }
            }
        } else if (requestCode == 66) {
            // Request 66 reloads accounts and foreign cards for any result code, cancel included.
            fetchBankAccounts();
            fetchForeignCards();
        } else if (requestCode == 300) {
            if (resultCode == RESULT_OK) {
                // DATA equal to "true" refreshes the account through AuthorizeRunnable with an
                // alert. Anything else restarts verification with the saved jpUserId.
                if (data != null && data.hasExtra("DATA") && data.getStringExtra("DATA").equalsIgnoreCase("true")) {
                    refreshVerificationStatus(true);
                } else {
                    requestCardVerification(jpUserId);
                }
            }
        } else if (requestCode == 301) {
            if (resultCode == RESULT_OK) {
                fetchBankAccounts();
            }
        } else if (requestCode == 100) {
            if (resultCode == RESULT_OK) {

                Bundle bundle = data.getExtras();


                // The amount comes from the VALUE double extra. The picker is then opened with the
                // fixed "135" strings as product id and payment type and a blank ItemInfo.
                purchaseAmount = bundle.getDouble("VALUE");

                showPaymentMethodsDialog("" + purchaseAmount, "", "135", "135", "", 0d, new ItemInfo());

            }
        }

    }

    private void refreshVerificationStatus(boolean shouldAlert) {
        // Runs AuthorizeRunnable on the UI thread with this activity and the alert flag. The
        // static accessors at the end of the class give code in this package access to the fields
        // it needs.
        runOnUiThread(new AuthorizeRunnable(ManagePaymentMethodsActivity.this, shouldAlert));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCargillsUpdateMPGSessionWebJobCompletedEvent(TargetHolder targetHolder) {
        // A successful card-session update moves on to the payment request. Any other target hides
        // loading and shows the default error.
        if (targetHolder.getTarget().equalsIgnoreCase(AppConstants.SUCCESS)) {
            startPaymentSession();
        } else {
            hideLoading();
            showErrorDialog(ManagePaymentMethodsActivity.this, null, getString(R.string.default_error_message), "Ok", null, null, false, 0, false, 0, false);
        }
    }

    @Subscribe
    public void onPostJustPayChallengeWebJobCompletedEvent(CodedTally justPayChallengeWebjobCompletedEvent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (justPayChallengeWebjobCompletedEvent.getCode().equalsIgnoreCase(AppConstants.SUCCESS)) {

                    if (justPayChallengeWebjobCompletedEvent.getLabel() != null && !justPayChallengeWebjobCompletedEvent.getLabel().equalsIgnoreCase("") && !justPayChallengeWebjobCompletedEvent.getLabel().equalsIgnoreCase("null")) {
                        paymentConfigHelper.enroll(justPayChallengeWebjobCompletedEvent.getLabel(), new EnrollCallback() {
                            @Override
                            public void onError(int errorCode, String description) {
                                // Error 101 gets exactly one retry after all identities are
                                // cleared. A failure of the retry, or any other error code, shows
                                // the mandate failure message. Both success paths refresh
                                // verification without an alert.
                                if (errorCode == 101) {
                                    // Reset the mandate state and retry once
                                    paymentConfigHelper.removeAllIdentities();
                                    paymentConfigHelper.enroll(justPayChallengeWebjobCompletedEvent.getLabel(), new EnrollCallback() {
                                        @Override
                                        public void onError(int errorCode, String description) {
                                            hideLoading();
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    showErrorDialog(ManagePaymentMethodsActivity.this, null, getResources().getString(R.string.mandate_failed_error), "Ok", null, null, true, 0, false, 0l, false);

                                                }
                                            });
                                        }

                                        @Override
                                        public void onSuccess() {
                                            refreshVerificationStatus(false);
                                        }
                                    });
                                } else {
                                    hideLoading();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showErrorDialog(ManagePaymentMethodsActivity.this, null, getResources().getString(R.string.mandate_failed_error), "Ok", null, null, true, 0, false, 0l, false);

                                        }
                                    });
                                }
                            }

                            @Override
                            public void onSuccess() {
                                refreshVerificationStatus(false);
                            }
                        });
                    } else {
                        hideLoading();

                        showErrorDialog(ManagePaymentMethodsActivity.this, null, getString(R.string.justpay_add_account_error), "Ok", null, null, true, 0, false, 0l, false);
                    }

                } else {
                    hideLoading();

                    if (justPayChallengeWebjobCompletedEvent.getLabel() != null && !justPayChallengeWebjobCompletedEvent.getLabel().equalsIgnoreCase("") && !justPayChallengeWebjobCompletedEvent.getLabel().equalsIgnoreCase("null")) {
                        showErrorDialog(ManagePaymentMethodsActivity.this, null, justPayChallengeWebjobCompletedEvent.getLabel(), "Ok", null, null, true, 0, false, 0l, false);
                    } else {
                        showErrorDialog(ManagePaymentMethodsActivity.this, null, getString(R.string.justpay_add_account_error), "Ok", null, null, true, 0, false, 0l, false);
                    }
                }
            }
        });
    }


    @Subscribe
    public void onPostJustPayAccountDeviceSignatureWebJobCompletedEvent(CodeLabel justPayAccountDeviceSignatureWebJobCompletedEvent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                if (justPayAccountDeviceSignatureWebJobCompletedEvent.getCode().equalsIgnoreCase(AppConstants.SUCCESS)) {
                    openSelfieUpload(jpUserAccountId, false, null);
                } else {
                    if (justPayAccountDeviceSignatureWebJobCompletedEvent.getLabel() != null && !justPayAccountDeviceSignatureWebJobCompletedEvent.getLabel().equalsIgnoreCase("") && !justPayAccountDeviceSignatureWebJobCompletedEvent.getLabel().equalsIgnoreCase("null")) {
                        showErrorDialog(ManagePaymentMethodsActivity.this, null, justPayAccountDeviceSignatureWebJobCompletedEvent.getLabel(), "Ok", null, null, true, 0, false, 0l, false);
                    } else {
                        showErrorDialog(ManagePaymentMethodsActivity.this, null, getString(R.string.justpay_add_account_error), "Ok", null, null, true, 0, false, 0l, false);
                    }
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreatePaymentGatewaySessionWebJobCompletedEvent(CreatePaymentGatewaySessionEvent createPaymentgatewaySessionEvent) {
        if (createPaymentgatewaySessionEvent.getStatus() != null && createPaymentgatewaySessionEvent.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            sessionId = createPaymentgatewaySessionEvent.getSessionId();
            // Binds the new session to the selected card id and its prefix, which holds the card's
            // version field. The TargetHolder handler then starts the payment.
            jobManager.addJobInBackground(new CardSessionUpdateJob(sessionId, selectedCard.getCardId(), selectedCard.getPrefix(), AppConstants.PAYMENT_GATEWAY_TYPE));

        } else {
            if (createPaymentgatewaySessionEvent.getStatus() != null && createPaymentgatewaySessionEvent.getStatus().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
                hideLoading();
                startActivity(new Intent(this, UserBlockedActivity.class));
                finish();
            } else if (createPaymentgatewaySessionEvent.getStatus() != null && createPaymentgatewaySessionEvent.getStatus().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                hideLoading();
                openMaintenance("");
            } else {
                hideLoading();
                showErrorDialog(ManagePaymentMethodsActivity.this, null, !createPaymentgatewaySessionEvent.getMessage().equalsIgnoreCase("") ? createPaymentgatewaySessionEvent.getMessage() : getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, true, 0, false, 0l, false);

            }
        }
    }

    private void startPaymentSession() {
        // Keeps only the first dash-separated segment of a random UUID, so both ids are eight hex
        // characters, for example "3f2a9c1b".
        requestId = UUID.randomUUID().toString();
        requestId = requestId.substring(0, requestId.indexOf('-'));

        transactionId = UUID.randomUUID().toString();
        transactionId = transactionId.substring(0, transactionId.indexOf('-'));


        orderId = CryptoUtils.generateTimestamp();
        double voucherTotal = purchaseAmount;
        // Adds the first element returned by CryptoUtils.calculateFees to the purchase amount.
        // With 5000 and a fee of 100 the amount sent is "5100.0", since a double concatenated to a
        // string keeps its decimal part.
        voucherTotal = voucherTotal + CryptoUtils.calculateFees(preferences, selectedCard, purchaseAmount)[0];

        sendPaymentRequest(sessionId, "" + voucherTotal,
                "LKR", orderId, selectedCard.getPrefix());
    }

    /**
     * Queues Mpg3dsJob with the session, amount text, currency, order id and the card prefix as
     * authRef. Without a network it hides loading so the spinner from earlier steps does not stay.
     */
    private void sendPaymentRequest(String sessionId, String amount, String currency, String orderId, String authRef) {

        if (requiresNetwork()) {
            jobManager.addJobInBackground(new Mpg3dsJob(sessionId, amount, currency, orderId, authRef, false, AppConstants.PAYMENT_GATEWAY_TYPE));

        } else {
            hideLoading();
            showSnackbar(paymentMethodRecycler, getString(R.string.no_internet_connetion));
        }
    }


    private void onThreeDsResult(ActivityResult result) {
        // Acts only on RESULT_OK with a "result" extra. A SUCCESS value opens the payment result
        // screen (request 233) marked as an add-card result. Any other value shows the 3-D Secure
        // failure message.
        if (result.getResultCode() == RESULT_OK) {
            if (result.getData().hasExtra("result")) {
                if (result.getData().getStringExtra("result").equalsIgnoreCase(AppConstants.SUCCESS)) {
                    Intent paymentsIntent = new Intent(this, PaymentResultActivity.class);

                    paymentsIntent.putExtra("SUCCESS", true);
                    paymentsIntent.putExtra("transactionId", transactionId);
                    paymentsIntent.putExtra("IS_FROM_ADD_CARD", true);
                    paymentsIntent.putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
                    paymentsIntent.putExtra("isFromDashboardAddCard", fromDashboardAddCard);
                    paymentsIntent.putExtra("isAddingForeignCard", false);
                    paymentsIntent.putExtra("fromManagePaymentMethods", true);
                    startActivityForResult(paymentsIntent, 233);
                } else {
                    showErrorDialog(ManagePaymentMethodsActivity.this, null, getString(R.string.add_card_3ds_failed_error), getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);

                }
            }
        }
    }

    /**
     * The parameter is an account id despite its name. Accounts send jpUserAccountId and the saved
     * jpUserId; foreign cards send the card id with isForeignCard. Both use request 1, so
     * onActivityResult handles the result the same way for either.
     */
    private void openSelfieUpload(String sessionId, boolean isForeignCard, PaymentCard foreignCard) {
        Intent accountVerifyIntent = new Intent(ManagePaymentMethodsActivity.this, AddAccountUploadSelfieActivity.class);
        if (!isForeignCard) {
            accountVerifyIntent.putExtra("jpUserAccountId", sessionId);
            accountVerifyIntent.putExtra("jpUserId", jpUserId);
        } else {
            accountVerifyIntent.putExtra("cardId", foreignCard.getCardId());
            accountVerifyIntent.putExtra("isForeignCard", true);
        }
        startActivityForResult(accountVerifyIntent, 1);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckVerifyTransactionWebJobCompletedEvent(ConnectionSettings response) {
        verifyTransactionResponse = response;
        hideLoading();

        if (response.getHost() != null && response.getHost().equalsIgnoreCase(AppConstants.CHALLENGE_PAYMENT)) {
            // Cards with an empty or INTERNET payment source continue directly. Any other source
            // first asks for the password with the dialog flag set to true, and the entered
            // password restarts the charge through onPasswordEntered.
            if (selectedCard.getPaymentSource().equalsIgnoreCase("") || selectedCard.getPaymentSource().equalsIgnoreCase("INTERNET")) {
                requestChallengeVerification();
            } else {

                hideLoading();
                EnterPasswordDialogFragment.newInstance("", "", true).show(getSupportFragmentManager(), "enter_acount_password_dialog_fragment");
            }
        } else if (response.getHost() != null && response.getHost().equalsIgnoreCase(AppConstants.PROCEED)) {
            if (selectedCard.getPaymentSource().equalsIgnoreCase("") || selectedCard.getPaymentSource().equalsIgnoreCase("INTERNET")) {
                payWithSavedCard(selectedCard, password);
            } else {
                hideLoading();
                EnterPasswordDialogFragment.newInstance("", "", true).show(getSupportFragmentManager(), "enter_acount_password_dialog_fragment");
                return;
            }
        } else if (response.getHost() != null && response.getHost().equalsIgnoreCase(AppConstants.PAYMENT_REQUEST_REJECTED)) {
            // A rejected request clears IS_CUSTOM_VALUE_RELOAD and opens the blocked-payments
            // screen, but leaves this screen in the back stack.
            this.preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            this.preferencesEditor.commit();
            hideLoading();
            startActivity(new Intent(ManagePaymentMethodsActivity.this, PaymentsBlockedActivity.class));
        } else if (response.getHost() != null && response.getHost().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            this.preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
            hideLoading();

            startActivity(new Intent(this, UserBlockedActivity.class));
            finish();
        } else {
            String message;

            // FAILURE clears IS_CUSTOM_VALUE_RELOAD and shows the default message. Other hosts
            // show the mode text, or the default message when that text is empty.
            if (response.getHost() != null && response.getHost().equalsIgnoreCase(AppConstants.FAILURE)) {
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.commit();
                hideLoading();
                message = getString(R.string.default_error_message);
            } else {
                hideLoading();
                message = response.getMode().equalsIgnoreCase("") ? getString(R.string.default_error_message) : response.getMode();

            }

            showErrorDialog(ManagePaymentMethodsActivity.this, null, message, "Ok", null, null, false, 0, false, 0, false);

        }

    }

    private void requestChallengeVerification() {
        // Queues MpgSessionJob with the fixed value "55" and the gateway type. The
        // CreatePaymentGatewaySessionEvent handler then binds the resulting session to the card.
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new MpgSessionJob("55", AppConstants.PAYMENT_GATEWAY_TYPE));
        } else {
            showSnackbar(paymentMethodRecycler, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Shows the shimmer, clears the adapter and starts a fresh accountList before queueing
     * GetBankAccountsJob. Offline, it stops the shimmer and shows a snackbar instead.
     */
    private void fetchBankAccounts() {
        if (requiresNetwork()) {
            bankAccountShimmer.setVisibility(View.VISIBLE);
            bankAccountShimmer.startShimmer();

            accountList = new ArrayList<>();
            paymentCardsAdapter.setAccounts(new ArrayList<>());
            jobManager.addJobInBackground(new GetBankAccountsJob());
        } else {
            bankAccountShimmer.setVisibility(View.GONE);
            bankAccountShimmer.stopShimmer();
            showSnackbar(paymentMethodRecycler, getString(R.string.no_internet_connetion));
        }
    }

    private void deleteBankAccount(Long id) {
        // Queues DeleteAccountJob2 behind the loading indicator. The delete-account handlers
        // reload the list on success.
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new DeleteAccountJob2(id));
        } else {
            showSnackbar(paymentMethodRecycler, getString(R.string.no_internet_connetion));
        }
    }


    /**
     * Clears the foreign list and shows the shimmer before queueing ForeignCardsJob. This method
     * does not check the network first.
     */
    private void fetchForeignCards() {
        foreignCardsShimmer.setVisibility(View.VISIBLE);
        foreignCardsShimmer.startShimmer();
        intCardsAdapter.setCards(new ArrayList<PaymentCard>());
        jobManager.addJobInBackground(new ForeignCardsJob());
    }

    /**
     * Queues CardListJob behind the local-card shimmer. The ObjectWithLabel handler below fills
     * the list and stops the shimmer.
     */
    private void fetchLocalCards() {
        if (requiresNetwork()) {
            localCardsShimmer.setVisibility(View.VISIBLE);
            localCardsShimmer.startShimmer();
            jobManager.addJobInBackground(new CardListJob());
        } else {
            localCardsShimmer.setVisibility(View.GONE);
            localCardsShimmer.stopShimmer();
            showSnackbar(cardsRecycler, getString(R.string.no_internet_connetion));
        }
    }

    private void fetchDeletedCards(Long str) {
        // Despite its name, it queues CardDeleteJob for the given card id. It is called from the
        // deleted-cards handler as the second step of a local card removal.
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new CardDeleteJob(str));
        } else {
            showSnackbar(cardsRecycler, getString(R.string.no_internet_connetion));
        }
    }

    private void fetchAddCardOptions() {
        // Queues FetchPpListJob behind the loading indicator. The ListingGroup handler hides it
        // again.
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new FetchPpListJob());
        } else {
            hideLoading();
            showSnackbar(paymentMethodRecycler, getString(R.string.no_internet_connetion));
        }
    }

    private void deleteForeignCard(Long id) {
        // Queues DeleteForeignCardJob for the id taken from selectedCard by the foreign delete
        // panel.
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new DeleteForeignCardJob(id));
        } else {
            showSnackbar(cardsRecycler, getString(R.string.no_internet_connetion));
        }
    }

    private void fetchJustPayAccounts() {
        // Reached only through callFetchJustPayAccounts. It queues DeleteJustPayDataJob for the
        // saved jpUserId.
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new DeleteJustPayDataJob(jpUserId));
        } else {
            showSnackbar(paymentMethodRecycler, getString(R.string.no_internet_connetion));
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostUpdateMandateWebJobCompletedEvent(KeyValueEntry updateMandateEvent) {
        hideLoading();
        if (updateMandateEvent.getKey() != null && updateMandateEvent.getKey().equalsIgnoreCase(AppConstants.SUCCESS)) {
            fetchBankAccounts();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetAllDeletedCardsWebJobCompletedEvent(CountedLabel2 objectWithLabelEvent) {
        hideLoading();

        if (objectWithLabelEvent != null) {
            deletedCardCount = objectWithLabelEvent.getCount();

        }

        fetchDeletedCards(Long.valueOf(selectedCard.getCardId()));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetBuyPointsListWebJobCompletedEvent(ListingGroup buyPointsListEvent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                if (buyPointsListEvent.getName().equalsIgnoreCase(AppConstants.SUCCESS) && buyPointsListEvent.getItems() != null) {
                    ArrayList<PointsSummary> packages = buyPointsListEvent.getItems();
                    ArrayList<PointsSummary> purchasablePackages = new ArrayList<>();
                    double maxAmount = maxPurchasableAmount - pointsBalance;
                    for (PointsSummary pointsPackage : packages) {
                        if (pointsPackage.getAmountInPoints() <= maxAmount) {
                            purchasablePackages.add(pointsPackage);
                        }
                    }
                    if (purchasablePackages.size() > 0) {
                        Intent intent = new Intent(ManagePaymentMethodsActivity.this, BuyPayMasterPointsActivity.class);
                        intent.putExtra("maxPurchasableAmount", maxAmount);
                        intent.putExtra("DATA", purchasablePackages);
                        startActivityForResult(intent, 100);
                    } else {
                        // The message quotes the full limit rather than the remaining amount:
                        // 100000 / 100.0 formatted with %.0f gives "1000".
                        String message = String.format(getString(R.string.utilize_existing_vouchers_message), String.format("%.0f", maxPurchasableAmount / 100.0));
                        showErrorDialog(ManagePaymentMethodsActivity.this, null, message, getResources().getString(R.string.ok), null, null, false, 0, false, 0l, false);
                    }
                } else {
                    showSnackbar(paymentMethodRecycler, getString(R.string.default_error_message));
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetForeignCardsWebJobCompletedEvent(JsonText v2CardSessionWebJobCompletedEvent) {
        ArrayList<PaymentCard> cards = new ArrayList<>();


        try {
            JSONArray data = v2CardSessionWebJobCompletedEvent.getJson().getJSONArray("cardTokenPojo");

            for (int i = 0; i < data.length(); i++) {
                JSONObject jsonObject = data.getJSONObject(i);

                String cardId = CryptoUtils.decrypt(jsonObject.getString("id"));
                String cardNumber = jsonObject.getString("cardNumber");
                int defaultStatus = jsonObject.getInt("defaultStatus");
                int cardType = jsonObject.getInt("cardType");
                int tokenType = jsonObject.getInt("tokenType");
                // Cards without a NIC verification field are treated as status 0.
                int nicVerificationStatus = 0;

                if (jsonObject.has("nicVerificationStatus")) {

                    nicVerificationStatus = jsonObject.getInt("nicVerificationStatus");
                }


                Log.d(TAG, "foreign cardId: " + cardId);
                PaymentCard paymentCard = new PaymentCard();
                paymentCard.setCardId(cardId);
                paymentCard.setCardNumber(cardNumber);
                paymentCard.setCardType(cardType);
                paymentCard.setTokenType(tokenType);
                paymentCard.setNicVerificationStatus(nicVerificationStatus);
                if (jsonObject.has("version")) {
                    paymentCard.setPrefix(jsonObject.getString("version"));
                }
                if (jsonObject.has("paymentSource")) {
                    paymentCard.setPaymentSource(jsonObject.getString("paymentSource"));
                }
                paymentCard.setDefault(defaultStatus == 1);

                cards.add(paymentCard);
                // The flag is true when any saved account, saved card or foreign card list read
                // through CryptoUtils from preferences is non-empty.
                this.preferencesEditor.putBoolean("DASHBOARD_PAYMENT_METHODS_ADDED", CryptoUtils.getSavedAccounts(preferences).size() > 0 || CryptoUtils.getSavedCards(preferences).size() > 0 || CryptoUtils.getForeignCards(preferences).size() > 0);
            }
        } catch (Exception e) {
            Log.d(TAG, "foreignCardsException: " + e.getMessage());
            showSnackbar(intCardsRecycler, getString(R.string.default_error_message));
        }

        intCardsAdapter.setCards(cards);
        foreignCardsShimmer.setVisibility(View.GONE);
        foreignCardsShimmer.stopShimmer();



    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onJustPayBuyPointsWebJobCompletedEvent(CodedLabelCount buyPointsWebJobCompletedEvent) {
        hideLoading();
        String status = "", errorMessage = "";

        if (buyPointsWebJobCompletedEvent != null) {
            if (buyPointsWebJobCompletedEvent.getCode().equalsIgnoreCase(AppConstants.SUCCESS)) {
                openPaymentResult(true, "", "", "", false);
                status = "Success";
            } else if (buyPointsWebJobCompletedEvent.getCode().equalsIgnoreCase(AppConstants.INVALID_PASSWORD)) {
                errorMessage = getString(R.string.invalid_account_password);
                showErrorDialog(ManagePaymentMethodsActivity.this, null, getString(R.string.invalid_account_password), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);

                status = "Fail";
            } else if (buyPointsWebJobCompletedEvent.getCode().equalsIgnoreCase("paymaster_points_limit_reached")) {
                errorMessage = getString(R.string.pp_buy_max_limit_reached);
                showErrorDialog(ManagePaymentMethodsActivity.this, null, getString(R.string.pp_buy_max_limit_reached), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);

                status = "Fail";
            } else {
                // For bank accounts the error dialog also gets the event count, the flag true and
                // the account id. For cards it gets zeros. In both cases a blank or "null" label
                // falls back to a generic message.
                if (buyPointsWebJobCompletedEvent.getLabel() != null) {
                    if (selectedCard.isAccount()) {
                        if (!(buyPointsWebJobCompletedEvent.getLabel() == null || buyPointsWebJobCompletedEvent.getLabel().equalsIgnoreCase("") || buyPointsWebJobCompletedEvent.getLabel().equalsIgnoreCase("null"))) {
                            showErrorDialog(ManagePaymentMethodsActivity.this, null, buyPointsWebJobCompletedEvent.getLabel(), getResources().getString(R.string.ok), null, null, false, buyPointsWebJobCompletedEvent.getCount(), true, selectedCard.getAccountDetails().getId(), false);
                            errorMessage = buyPointsWebJobCompletedEvent.getLabel();
                            status = "Fail";
                        } else {
                            errorMessage = getString(R.string.justpay_default_error_message);
                            showErrorDialog(ManagePaymentMethodsActivity.this, null, getString(R.string.justpay_default_error_message), getResources().getString(R.string.ok), null, null, false, buyPointsWebJobCompletedEvent.getCount(), true, selectedCard.getAccountDetails().getId(), false);
                            status = "Fail";
                        }
                    } else {
                        if (!(buyPointsWebJobCompletedEvent.getLabel().equalsIgnoreCase("") || buyPointsWebJobCompletedEvent.getLabel().equalsIgnoreCase("null"))) {
                            showErrorDialog(ManagePaymentMethodsActivity.this, null, buyPointsWebJobCompletedEvent.getLabel(), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
                            errorMessage = buyPointsWebJobCompletedEvent.getLabel();
                            status = "Fail";
                        } else {
                            errorMessage = getString(R.string.default_error_message);
                            showErrorDialog(ManagePaymentMethodsActivity.this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
                            status = "Fail";
                        }
                    }
                } else {
                    errorMessage = getString(R.string.default_error_message);
                    showErrorDialog(ManagePaymentMethodsActivity.this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
                    status = "Fail";
                }
            }
        } else {
            errorMessage = getString(R.string.default_error_message);
            showErrorDialog(ManagePaymentMethodsActivity.this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
            status = "";
        }

        // The status is "Success", "Fail", or empty for a null event. The event also records the
        // error text, the purchase amount and the method name from
        // CryptoUtils.getPaymentMethodName.
        new AnalyticsEvent("Voucher Purchase Complete").addProperty("Status", status).addProperty("Error Message", errorMessage).addProperty("Voucher Amount", "" + purchaseAmount).addProperty("Payment Method", CryptoUtils.getPaymentMethodName(selectedCard)).logEvent(this);

    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetAllBankAccountsForManageAccountsWebJobCompletedEvent(BankAccountsEvent response) {
        Log.d(TAG, "onGetAllBankAccountsForManageAccountsWebJobCompletedEvent: " + response.getAccountsJson());
        if (response.getStatus() != null && response.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {

            if (response.getAccountsJson().isEmpty()) {
                bankAccountShimmer.setVisibility(View.GONE);
                bankAccountShimmer.stopShimmer();
            } else {

                // The TypeToken describes a single PaymentCard, because each array element is
                // deserialized on its own.
                Type getAccountsType = new com.google.gson.reflect.TypeToken<PaymentCard>() {
                }.getType();

                List<PaymentCard> getAccounts = new ArrayList<PaymentCard>();


                try {
                    JSONArray array = new JSONArray(response.getAccountsJson());
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject accountInfo = array.getJSONObject(i);


                        PaymentCard pAccount = new Gson().fromJson(accountInfo.toString(), getAccountsType);
                        pAccount.setAccount(true);


                        getAccounts.add(pAccount);
                        accountList.add(pAccount.getAccountDetails());

                    }

                    List<PaymentCard> accountList2 = new ArrayList<PaymentCard>();
                    for (int j = 0; j < array.length(); j++) {

                        JSONObject accountInfo = array.getJSONObject(j);
                        PaymentCard paymentCard = new PaymentCard();
                        BankAccount account = new BankAccount().fromJson(accountInfo);

                        paymentCard.setCardId(account.getId() + "");
                        paymentCard.setDefault(account.isDefaultStatus());
                        paymentCard.setAccountDetails(account);

                        if (paymentCard.getAccountDetails().getRecordStatus() == 2) {
                            accountList2.add(paymentCard);
                        }
                    }

                } catch (Exception e) {
                    // A parse error keeps the accounts added before it, and they are still handed
                    // to the adapter below.
                    hideLoading();
                    Log.d(TAG, "getAccountsException: " + e.getMessage());

                }
                paymentCardsAdapter.setAccounts(accountList);
                paymentCardsAdapter.notifyDataSetChanged();

                bankAccountShimmer.setVisibility(View.GONE);
                bankAccountShimmer.stopShimmer();
            }


        } else if (response.getStatus() != null && response.getStatus().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            bankAccountShimmer.setVisibility(View.GONE);
            bankAccountShimmer.stopShimmer();
            openMaintenance("");
        } else {
            bankAccountShimmer.setVisibility(View.GONE);
            bankAccountShimmer.stopShimmer();
            showSnackbar(paymentMethodRecycler, getString(R.string.default_error_message));

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteAccountWebjobCompletedEvent(AccountStatusEvent accountsWebjobCompletedEvent) {
        hideLoading();

        if (accountsWebjobCompletedEvent.getStatus() != null && accountsWebjobCompletedEvent.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            fetchBankAccounts();
        } else {
            showErrorDialog(ManagePaymentMethodsActivity.this, null, getString(R.string.justpay_add_account_error), "Ok", null, null, true, 0, false, 0, false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteAccountWebjobCompletedEvent(DeleteAccountEvent accountsWebjobCompletedEvent) {
        hideLoading();

        if (accountsWebjobCompletedEvent.getStatus() != null && accountsWebjobCompletedEvent.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            fetchBankAccounts();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeletePaymentCardWebjobCompletedEvent(CardDeleteEvent cardDeleteEvent) {
        hideLoading();

        if (cardDeleteEvent.getStatus() != null && cardDeleteEvent.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {

            fetchLocalCards();

        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateIsDefaultWebjobCompletedEvent(UpdateIsDefaultEvent cardWebJobCompletedEvent) {
        hideLoading();

        if (cardWebJobCompletedEvent.getStatus() != null && cardWebJobCompletedEvent.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            fetchBankAccounts();

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetUserCardsWebJobCompletedEvent(ObjectWithLabel jsonWebJobCompletedEvent) {
        if (jsonWebJobCompletedEvent.getLabel() != null && jsonWebJobCompletedEvent.getLabel().equalsIgnoreCase(AppConstants.SUCCESS)) {
            // A success without an object means the user has no cards. The list and the cached
            // card details are cleared.
            if (jsonWebJobCompletedEvent.getObject() == null) {

                localCardsShimmer.setVisibility(View.GONE);
                localCardsShimmer.stopShimmer();

                cardsAdapter.setCards(new ArrayList<>());
                cardsAdapter.notifyDataSetChanged();
                this.preferencesEditor.remove(AppConstants.USER_CARD_DETAILS);
                this.preferencesEditor.commit();

            } else {
                try {
                    JSONArray data = jsonWebJobCompletedEvent.getObject().getJSONArray("cardTokenPojo");
                    List<PaymentCard> cards = new ArrayList<>();
                    List<PaymentCard> cachedCards = new ArrayList<>();

                    for (int i = 0; i < data.length(); i++) {
                        JSONObject jsonObject = data.getJSONObject(i);

                        // Card ids arrive encrypted and are decrypted through CryptoUtils before
                        // being stored on the card.
                        String cardId = CryptoUtils.decrypt(jsonObject.getString("id"));
                        String cardNumber = jsonObject.getString("cardNumber");
                        int defaultStatus = jsonObject.getInt("defaultStatus");
                        int cardType = jsonObject.getInt("cardType");
                        int tokenType = jsonObject.getInt("tokenType");

                        PaymentCard paymentCard = new PaymentCard();
                        paymentCard.setCardId(cardId);
                        paymentCard.setCardNumber(cardNumber);
                        paymentCard.setCardType(cardType);
                        paymentCard.setTokenType(tokenType);
                        if (jsonObject.has("version")) {
                            paymentCard.setPrefix(jsonObject.getString("version"));
                        }
                        if (jsonObject.has("paymentSource")) {
                            paymentCard.setPaymentSource(jsonObject.getString("paymentSource"));
                        }
                        paymentCard.setDefault(defaultStatus == 1);

                        cards.add(paymentCard);
                        cachedCards.add(paymentCard);
                    }

                    // A fresh editor is taken so that removing the old cache and writing the new
                    // one are committed together after the list is built.
                    preferencesEditor = preferences.edit();
                    preferencesEditor.remove(AppConstants.USER_CARD_DETAILS);
                    if (cards.size() > 0) {
                        // The cached JSON holds every token, not the deduplicated uniqueCards list.
                        // cachedCards holds the same objects as cards.
                        String customerCardDetails = new Gson().toJson(cachedCards);
                        preferencesEditor.putString(AppConstants.USER_CARD_DETAILS, customerCardDetails);
                        cardsRecycler.setVisibility(View.VISIBLE);
                    } else {
                        cardsRecycler.setVisibility(View.GONE);
                    }


                    // One entry per card number: the primary token (type 1) first, otherwise a secondary token (types 2-4)
                    List<PaymentCard> uniqueCards = new ArrayList<>();

                    // Dedup pass over the card list. The first element of uniqueCards is always the
                    // first type-1 token found anywhere in the list, or else the first card. After
                    // that, a card is appended only when no entry in uniqueCards has the same card
                    // number (compared ignoring case), so each number appears once.
                    boolean isPrimarySet = false;
                    // Trace for [A: type 2, number X; B: type 1, number X; C: type 3, number Y].
                    // On the first pass B is added as the primary. A and B then match X and are
                    // skipped, and C adds itself because Y is new. The result is [B, C].
                    for (PaymentCard card : cards) {
                        if (!isPrimarySet) {
                            boolean isPrimaryAdded = false;
                            for (PaymentCard cardItem : cards) {
                                if (cardItem.getTokenType() == 1) {

                                    uniqueCards.add(cardItem);

                                    isPrimaryAdded = true;
                                    break;
                                }

                            }

                            if (!isPrimaryAdded) {
                                uniqueCards.add(card);
                            }
                            isPrimarySet = true;
                        }
                        // uniqueCards is never empty here, because the block above always adds one
                        // element on the first pass.
                        if (uniqueCards.size() > 0) {
                            // The card's own token type decides which variable it is held in: type
                            // 1 goes in primaryCardItem, and types 2 to 4 go in secondaryCardItem.
                            PaymentCard primaryCardItem = null;
                            PaymentCard secondaryCardItem = null;
                            if (card.getTokenType() == 1) {
                                primaryCardItem = card;
                            } else if (card.getTokenType() == 2 || card.getTokenType() == 3 || card.getTokenType() == 4) {
                                secondaryCardItem = card;
                            }

                            boolean isSameCardAdded = false;
                            boolean isPrimaryAdded = false;
                            boolean isSecondaryAdded = false;

                            for (PaymentCard item : uniqueCards) {
                                if (item.getCardNumber().equalsIgnoreCase(card.getCardNumber())) {

                                    if (item.getTokenType() == 1) {

                                        isPrimaryAdded = true;
                                    } else {
                                        isSecondaryAdded = true;
                                    }

                                    isSameCardAdded = true;

                                }
                            }


                            // A card whose number is not yet listed is appended when its token
                            // type is 1 to 4. A card with any other type and a new number is left
                            // out.
                            if (!isSameCardAdded) {
                                if (isSecondaryAdded && isPrimaryAdded) {
                                    uniqueCards.add(primaryCardItem);
                                } else if (isSecondaryAdded && !isPrimaryAdded) {
                                    uniqueCards.add(secondaryCardItem);
                                } else if (!isSecondaryAdded && isPrimaryAdded) {
                                    uniqueCards.add(primaryCardItem);
                                } else {
                                    if (primaryCardItem != null) {
                                        uniqueCards.add(primaryCardItem);
                                    } else if (secondaryCardItem != null) {
                                        uniqueCards.add(secondaryCardItem);
                                    }

                                }

                            }
                        }

                    }


                    cardsAdapter.setCards(uniqueCards);
                    cardsAdapter.notifyDataSetChanged();
                    preferencesEditor.commit();

                    localCardsShimmer.setVisibility(View.GONE);
                    localCardsShimmer.stopShimmer();
                    // This flag ignores foreign cards, unlike the one set by the foreign-card
                    // handler.
                    this.preferencesEditor.putBoolean("DASHBOARD_PAYMENT_METHODS_ADDED", CryptoUtils.getSavedAccounts(preferences).size() > 0 || CryptoUtils.getSavedCards(preferences).size() > 0);

                    this.preferencesEditor.commit();


                    // Broadcasts the change and rebuilds the drawer after the cache is committed,
                    // so listeners reading preferences see the new cards.
                    sendCardsListUpdated(501);

                } catch (JSONException e) {
                    e.printStackTrace();
                    localCardsShimmer.setVisibility(View.GONE);
                    localCardsShimmer.stopShimmer();

                    showSnackbar(cardsRecycler, getString(R.string.default_error_message));
                }
            }
        } else if (jsonWebJobCompletedEvent.getLabel() != null && jsonWebJobCompletedEvent.getLabel().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            localCardsShimmer.setVisibility(View.GONE);
            localCardsShimmer.stopShimmer();
            openMaintenance("");
        } else {
            localCardsShimmer.setVisibility(View.GONE);
            localCardsShimmer.stopShimmer();

            showSnackbar(cardsRecycler, getString(R.string.default_error_message));
        }
    }

    private void sendCardsListUpdated(int action) {
        // Sent through the application context's local broadcast manager with the action code in
        // the "action" extra. The drawer is then rebuilt with setupNavigationDrawer.
        Intent intent = new Intent(AppConstants.CARDS_LIST_UPDATED);
        intent.putExtra("action", action);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(PayMasterApplication.getInstance().getApplicationContext()).sendBroadcast(intent);

        setupNavigationDrawer(drawerView, drawerLayout);
    }



    @Override
    public void onPasswordEntered(String password, Boolean isForBillPay) {
        this.password = password;
        if (selectedCard.isAccount()) {

            payWithPoints(selectedCard, paymentSource, password);

        } else {
            chargeSelectedCard("" + purchaseAmount, selectedCard.getCardId(), "", "", "", "", "", password);
        }
    }


    @Override
    public void onPasswordCancelled(Boolean isForBillPay) {
    }

    /**
     * Package-private static accessors that let other code in this package, given the activity,
     * read the verification fields and trusted-device helper and start the verification,
     * account-data and device-signature requests.
     */
    static TrustManager getPaymentConfigHelper(ManagePaymentMethodsActivity a) { return a.paymentConfigHelper; }
    static String getAccountId(ManagePaymentMethodsActivity a) { return a.accountId; }
    static void callRequestCardVerification(ManagePaymentMethodsActivity a, String jpUserId) { a.requestCardVerification(jpUserId); }
    static void callFetchJustPayAccounts(ManagePaymentMethodsActivity a) { a.fetchJustPayAccounts(); }
    static void callRequestPaymentCardStatus(ManagePaymentMethodsActivity a) { a.requestPaymentCardStatus(); }
    private boolean showBankAccounts; static void setShowBankAccounts(ManagePaymentMethodsActivity a, boolean show) { a.showBankAccounts = show; }
    static String getJpUserId(ManagePaymentMethodsActivity a) { return a.jpUserId; }
}
