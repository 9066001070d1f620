/*
 * Shows the user's in-app credit summary and instalments, and runs the payment of a due
 * instalment. On creation the views are wired and setupInstalmentLists queues
 * FetchInAppSummaryJob. Its ValueRef result fills in the amounts and passes the latest credit to
 * showLoanDetails, which splits paid from open instalments and may turn the apply button into a
 * pay button. Paying goes through PaymentMethodsFragment, then an app password or device
 * credential check, then processPayment: account payments queue LoanPaymentJob directly, while
 * card payments are verified first and may pass through gateway session and 3DS jobs before
 * PayLoanInstallmentJob. Job results arrive as EventBus events only between onStart and onStop,
 * and the steps share state through fields such as selectedCard, selectedInstalment and amount.
 */
package com.zenvinix.mobile.activity;

import app.jobs.CardSessionUpdateJob;
import app.jobs.ChallengeDefaultJob;
import app.jobs.DeleteAllPaymentMethodsJob;
import app.jobs.FetchInAppSummaryJob;
import app.jobs.LoanPaymentJob;
import app.jobs.MpgSessionJob;
import app.jobs.Mpg3dsJob;
import app.jobs.PayLoanInstallmentJob;

import android.view.Gravity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.InstalmentAdapter;
import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.dialog.DrawerMenuFragment;
import app.dialog.EnterPasswordDialogFragment;
import app.dialog.PaymentMethodsFragment;
import app.events.BlankRecord;
import app.events.ConnectionSettings;
import app.events.CreatePaymentGatewaySessionEvent;
import app.events.LoanInstalmentCardPaymentEvent;
import app.events.TargetHolder;
import app.events.ValueRef;
import listeners.DialogCallback;
import app.model.AccountInfo;
import app.model.InAppCreditSummary;
import app.model.Installment;
import app.model.ItemInfo;
import app.model.HospitalListAdapter;
import app.model.PaymentCard;
import app.model.ProfileUpdate;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import notification.NotificationHelper;

import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import analytics.AnalyticsEvent;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Also acts as the listener for the drawer, the payment method sheet and the password dialog, so
 * their callbacks land in the methods below.
 */
public class AllLoansActivity extends BaseActivity
        implements DrawerMenuFragment.DrawerListener,
        BaseActivity.TabSelectionListener, PaymentMethodsFragment.Listener,
        EnterPasswordDialogFragment.OnEnterPasswordInteractionListener {

    private static final String TAG = "AllLoansActivity";
    private PlaceHolderView drawerView;
    private CustomFontTextView titleText, availableAmountText, totalAmountText, loanIdText, amountText, inAppLoanTitleText;
    private RecyclerView loansRecycler;
    private InstalmentAdapter instalmentAdapter;
    private LinearLayout inAppSummaryLayout, recentCreditLayout, creditHistoryLayout;
    private InAppCreditSummary loanSummary;
    /**
     * Read from the "isFromQRPay" extra in onCreate, forwarded to ApplyForInAppLoanActivity, and
     * used to pick the drawer menu variant.
     */
    private boolean isFromQrPay = false;
    private PaymentMethodsFragment paymentMethodsFragment;
    /**
     * Set when the user taps pay on a list row or on the pay button; processPayment, the card
     * payment step and the result analytics all read its month and due date.
     */
    private Installment selectedInstalment = null;
    /**
     * Amount to pay as a decimal string, later parsed with Double.parseDouble for the payment
     * jobs; it keeps "0" until an instalment is chosen.
     */
    private String amount = "0";
    /**
     * Card or account picked in the payment method sheet; confirmPayment sets it and every later
     * payment step reads it, so it has to be set before processPayment runs.
     */
    private PaymentCard selectedCard = null;
    /**
     * Holds the password from EnterPasswordDialogFragment and is passed to both payment jobs.
     */
    private String securityCode = "";
    private String otpCode = "";
    /**
     * Gateway session id from a successful CreatePaymentGatewaySessionEvent; it is reused by the
     * card session update job and by the 3DS session.
     */
    private String gatewaySessionId = "";
    private String requestId = "";
    private String referenceId = "";
    private String transactionCode = "";
    private String uniqueKey = "";
    private ConnectionSettings verifyEvent = null;
    private CustomFontButton applyForLoanButton;
    /**
     * Counts taps on the apply button during this activity's life and is reported as an analytics
     * property.
     */
    private int clickCount = 0;
    /**
     * Latest credit from the summary response; the purchase analytics event reads its amount,
     * terms, id and instalment count.
     */
    private HospitalListAdapter loanData = null;
    /**
     * One-based position of the first payable instalment, computed in showLoanDetails. For
     * example, if the third instalment is the first payable one, the value is 3 and the button
     * reads "pay instalment 3".
     */
    private int repaymentInstalmentNumber = 0;
    private DrawerMenuFragment drawerMenuFragment;
    private DrawerLayout drawerLayout;
    private RecyclerView paidInstalmentsRecycler;
    private InstalmentAdapter paidInstalmentAdapter;
    private LinearLayout paidInstalmentsLayout;
    /**
     * Defaults to true and can be switched off by the "SHOW_BACK_BTN" extra; when it is false,
     * both back handlers do nothing.
     */
    private boolean showBackButton = true;

    /**
     * Launches TopUpAndBillPaymentActivity for a tapped list instalment; the result goes to
     * handleActivityResult.
     */
    ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                handleActivityResult(result);
            });

    private static void handleActivityResult(ActivityResult result) {

    }

    @Override
    public void setTabSelected(boolean isBackClicked) {

    }

    @Override
    public void showAddAccount() {
        // Adding an account only proceeds when isScreenLockSet returns true; the result comes back
        // with request code 71.
        if (isScreenLockSet()) {
            Intent addFinancialAccount = new Intent(this, AddBankAccountCargillsActivity.class);
            addFinancialAccount.putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
            startActivityForResult(addFinancialAccount, 71);
        }
    }

    @Override
    public void showAddCard() {
        if (isScreenLockSet()) {
            // Request code 101 is one of the codes onActivityResult answers by refetching the
            // summary.
            Intent addCardIntent = new Intent(this, AddCargillsCardActivity.class);
            addCardIntent.putExtra("AMOUNT", "1");
            startActivityForResult(addCardIntent, 101);
        }
    }

    @Override
    public void confirmPayment(PaymentCard paymentCard, String accountNo, double fee) {
        // Stored before any authentication step, because processPayment reads it after the
        // password dialog or device credential screen returns.
        selectedCard = paymentCard;

        // A security option of 1 means the app's own password dialog is used, and its answer
        // arrives in onPasswordEntered; any other value falls back to the device lock screen.
        if (preferences.getInt(AppConstants.USER_SECURITY_OPTION, 0) == 1) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            EnterPasswordDialogFragment.newInstance("", "", false).show(fragmentManager, "enter_acount_password_dialog_fragment");
        } else {
            final KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            // Device credentials can only be confirmed when a secure lock screen exists. The card
            // id and loyalty flag are committed synchronously first, so they are in preferences
            // when the confirmation returns to onActivityResult.
            if (keyguardManager.isKeyguardSecure()) {
                preferencesEditor.putString(AppConstants.SELECTED_CARD_ID, paymentCard.getCardId());
                preferencesEditor.putBoolean(AppConstants.IS_LOYALTY, paymentCard.isLoyaltyPoints());
                preferencesEditor.commit();
                Intent authIntent = keyguardManager.createConfirmDeviceCredentialIntent(getString(R.string.password_confirmation), getString(R.string.password_pin_confirmation));
                startActivityForResult(authIntent, AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE);
            } else {
                // Without a secure lock screen, payment is refused; if the
                // "delete_all_payment_options_for_user" flag is set, the stored payment methods
                // are also queued for deletion before the error dialog is shown.
                if (preferences.getBoolean("delete_all_payment_options_for_user", false)) {
                    jobManager
                            .addJobInBackground(new DeleteAllPaymentMethodsJob());
                }
                showErrorDialog(this, "", getResources().getString(R.string.device_security_is_mandatory), getResources().getString(R.string.ok), "", null,
                        false, 0, false, 0, false);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A confirmed device credential continues the same payment as a password entry does.
        // Results for request codes 101, 102 and 103 refresh the summary, so a newly added card or
        // a finished flow shows current data.
        super.onActivityResult(requestCode, resultCode, data);
        // Device credential confirmed
        if (requestCode == AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE && resultCode == RESULT_OK) {
            processPayment();
        }
        if ((requestCode == 101 || requestCode == 102 || requestCode == 103)
                && resultCode == RESULT_OK) {
            fetchInAppSummary();
        }
    }

    @Override
    public void applyPromo() {

    }

    @Override
    public void onBackClicked() {
        // The back arrow and the system back key follow the same rule. When the screen was opened
        // from the splash screen, the dashboard is started with CLEAR_TOP; otherwise the caller
        // receives RESULT_OK. In both cases this activity finishes.
        if (showBackButton) {
            if (getIntent().hasExtra("fromSplash") && getIntent().getBooleanExtra("fromSplash", false)) {
                Intent intent = new Intent(AllLoansActivity.this, DashboardActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                setResult(RESULT_OK);
            }
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Mirrors onBackClicked; while showBackButton is false, the system back key is swallowed
        // and the activity stays open.
        if (showBackButton) {
            if (getIntent().hasExtra("fromSplash") && getIntent().getBooleanExtra("fromSplash", false)) {
                Intent intent = new Intent(AllLoansActivity.this, DashboardActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                setResult(RESULT_OK);
            }
            finish();
        }
    }

    @Override
    public void onPasswordCancelled(Boolean isCancelled) {

    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onPasswordEntered(String password, Boolean isCancelled) {
        // Only the card path's jobs read securityCode, but processPayment reuses it for account
        // payments too, so it must be set before that call.
        securityCode = password;
        processPayment();
    }

    @Override
    public void onNotificationsUpdated() {
        // Notifications are stored as one string separated by "\n \n". For example, "a\n \nb"
        // counts as 2, and an empty string counts as 0 without splitting. The drawer item at the
        // notification position is then replaced with one that carries the new count.
        String inAppNotificationsString =
                preferences.getString("in_app_notifications", "");
        int notificationCount = 0;
        if (inAppNotificationsString.length() > 0) {
            notificationCount = inAppNotificationsString.split("\n \n").length;
        }
        if (drawerView != null) {
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this,
                    8, this, notificationCount));
        }
    }

    /**
     * Result of the ChallengeDefaultJob queued by verifyTransaction; the host field carries the
     * outcome code. CHALLENGE_PAYMENT starts the gateway session and 3DS route, and PROCEED pays
     * the instalment by card directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckVerifyTransactionWebJobCompletedEvent(
            final ConnectionSettings event) {
        verifyEvent = event;
        if (event.getHost() != null && event.getHost().equalsIgnoreCase(AppConstants.CHALLENGE_PAYMENT)) {
            createPaymentGatewaySession();
        } else if (event.getHost() != null && event.getHost().equalsIgnoreCase(AppConstants.PROCEED)) {
            payInstalmentByCard(selectedCard.getCardId(), securityCode, otpCode, selectedInstalment.getMonth());
        } else if (event.getHost() != null && event.getHost().equalsIgnoreCase(AppConstants.PAYMENT_REQUEST_REJECTED)) {
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
            hideLoading();
            Intent intent = new Intent(AllLoansActivity.this, PaymentsBlockedActivity.class);
            startActivity(intent);
        } else if (event.getHost() != null && event.getHost().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
            hideLoading();
            Intent intent = new Intent(AllLoansActivity.this, UserBlockedActivity.class);
            startActivity(intent);
            finish();
        } else if (event.getHost() != null && event.getHost().equalsIgnoreCase(AppConstants.FAILURE)) {
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
            hideLoading();
            showErrorDialog(this, null,
                    getString(R.string.default_error_message), "Ok", null, null, false, 0, false, 0, false);
        } else {
            // Any other or null host shows the event's mode text as the message, and uses the
            // default error text when that mode is empty.
            hideLoading();
            showErrorDialog(this, null,
                    !event.getMode().equalsIgnoreCase("")
                            ? event.getMode()
                            : getString(R.string.default_error_message), "Ok", null, null, false, 0, false, 0, false);
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loans_all);

        // Registered here and removed in onDestroy, so push updates reach this screen for its
        // whole life and not just while it is visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver,
                new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

        // Clears the OPEN_LOANS_LIST preference and commits at once, so the flag is spent as soon
        // as this screen opens.
        preferencesEditor.remove(AppConstants.OPEN_LOANS_LIST);
        preferencesEditor.commit();

        totalAmountText = findViewById(R.id.tvLoanTotalAmount);

        paidInstalmentsLayout = findViewById(R.id.llPaidInstalments);
        paidInstalmentsLayout.setVisibility(View.GONE);
        paidInstalmentsRecycler = findViewById(R.id.rvPaidInstalments);

        availableAmountText = findViewById(R.id.tvAvailableAmount);

        titleText = findViewById(R.id.title_tv);
        inAppSummaryLayout = findViewById(R.id.llInAppSummery);
        recentCreditLayout = findViewById(R.id.llRecentCreditDetails);
        creditHistoryLayout = findViewById(R.id.llInAppCreditHistory);
        recentCreditLayout.setVisibility(View.GONE);
        creditHistoryLayout.setVisibility(View.GONE);

        creditHistoryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent historyIntent = new Intent(AllLoansActivity.this, NewHistoryActivity.class);
                // TYPE 5 selects the history listing that NewHistoryActivity opens.
                historyIntent.putExtra("TYPE", 5);
                startActivity(historyIntent);
            }
        });

        loanIdText = findViewById(R.id.tvLoanId);
        amountText = findViewById(R.id.tvAmount);
        inAppLoanTitleText = findViewById(R.id.tvInAppLoanTitle);

        if (getIntent().hasExtra("isFromQRPay")) {
            isFromQrPay = getIntent().getBooleanExtra("isFromQRPay", false);
        }

        if (getIntent().hasExtra("SHOW_BACK_BTN")) {
            showBackButton = getIntent().getBooleanExtra("SHOW_BACK_BTN", false);
        }

        loansRecycler = findViewById(R.id.loansRV);
        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        // Screens opened from QR pay, or with a back button, get the drawer menu built with its
        // second flag false; other entry points get it built with true.
        if (isFromQrPay || showBackButton) {
            drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        } else {
            drawerMenuFragment = DrawerMenuFragment.newInstance(true, true, false);
        }

        // Places the drawer menu into R.id.container_view without adding a back-stack entry, so
        // back does not pop the menu.
        showFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupNavigationDrawer(drawerView, drawerLayout);

        applyForLoanButton = findViewById(R.id.btnApplyForLoan);
        // Starts disabled and grey until the summary result decides the button's state.
        applyForLoanButton.setEnabled(false);
        applyForLoanButton.setBackground(getDrawable(R.drawable.inactive_round_button_blue));
        // This listener only starts a loan application when the feature flag is on and no in-app
        // loan is active; otherwise a tap only raises the click count. showLoanDetails may later
        // replace this listener with a pay-instalment one.
        applyForLoanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickCount++;
                boolean isInAppLoanFeatureActive = preferences.getBoolean(AppConstants.SHOW_INAPP_CREDIT_LOAN, false);
                boolean isExistingInAppLoanActive = preferences.getBoolean(AppConstants.INAPP_CREDIT_LOAN_ACTIVE, false);

                if (isInAppLoanFeatureActive && !isExistingInAppLoanActive) {
                    new AnalyticsEvent("Apply In-App Credit Button Clicked")
                            .addProperty("No Of Times Clicked", "" + clickCount)
                            .logEvent(AllLoansActivity.this);

                    Intent intent = new Intent(AllLoansActivity.this, ApplyForInAppLoanActivity.class);
                    intent.putExtra("isFromQRPay", isFromQrPay);
                    startActivityForResult(intent, 2);
                }
            }
        });
        boolean isInAppLoanFeatureActive = preferences.getBoolean(AppConstants.SHOW_INAPP_CREDIT_LOAN, false);
        // Builds both instalment lists and queues the first summary fetch; its argument is not
        // read.
        showInAppSummary(false);
        if (isInAppLoanFeatureActive) {
            titleText.setText(getResources().getString(R.string.in_app_credit));
        } else {
            titleText.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreatePaymentGatewaySessionWebJobCompletedEvent(
            CreatePaymentGatewaySessionEvent event) {

        // On success the gateway session id is saved and the card is attached to that session; the
        // matching TargetHolder event then continues in onUpdateMPGSessionWebJobCompletedEvent.
        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            gatewaySessionId = event.getSessionId();
            jobManager
                    .addJobInBackground(new CardSessionUpdateJob(gatewaySessionId, selectedCard.getCardId(),
                            selectedCard.getPrefix(), AppConstants.PAYMENT_GATEWAY_TYPE));
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            hideLoading();
            Intent intent = new Intent(AllLoansActivity.this, UserBlockedActivity.class);
            startActivity(intent);
            finish();
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            hideLoading();
            openMaintenance("");
        } else {
            hideLoading();
            // The failure dialog's callbacks are empty, so both buttons only close it.
            showErrorDialog(this, null, getString(R.string.transaction_failed_error), "Ok", null, new DialogCallback() {
                @Override
                public void onPositiveClick() {

                }

                @Override
                public void onNegativeClick() {

                }
            }, true, 0, false, 0, false);
        }

    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; unregistering before super.onDestroy stops
        // notifications from reaching a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }

    /**
     * This subscriber has no thread mode and so is called on the posting thread, which is why
     * hiding the loader is wrapped in runOnUiThread.
     */
    @Subscribe
    public void onGetInAppLoansWebJobCompletedEvent(
            final BlankRecord event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetInAppSummeryWebJobCompletedEvent(
            final ValueRef event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();

                // The summary is only used when the event name equals SUCCESS and a summary object
                // is present; otherwise the recent credit layout is hidden, an error is shown and
                // the button falls back to the feature flags.
                if (event.getName().equalsIgnoreCase(AppConstants.SUCCESS) &&
                        event.getRef() != null) {
                    loanData = event.getRef().getLatestCredit();
                    if (event.getRef() != null) {
                        loanSummary = event.getRef();
                        // The remaining amount is shown as the total credit amount. A latest
                        // credit fills the amount and id labels and goes to showLoanDetails;
                        // without one, only the feature flags decide the button.
                        availableAmountText.setText(getString(R.string.total_credit_amount) + ": " + getString(R.string.lkr) + " " + CryptoUtils.formatAmount(event.getRef().getRemainingAmount()));
                        if (event.getRef().getLatestCredit() != null) {
                            totalAmountText.setText(getString(R.string.amount) + ": " + getString(R.string.lkr) + " " + CryptoUtils.formatAmount(event.getRef().getLatestCredit().getAmount()));
                            amountText.setText(getString(R.string.lkr) + " " + CryptoUtils.formatAmount(event.getRef().getLatestCredit().getAmount()));
                            loanIdText.setText("#" + event.getRef().getLatestCredit().getLoanId());
                            showLoanDetails(event.getRef().getLatestCredit());
                        } else {
                            updateApplyButtonState();
                        }
                    } else {
                        recentCreditLayout.setVisibility(View.GONE);
                        applyForLoanButton.setEnabled(true);
                        applyForLoanButton.setBackground(getResources().getDrawable(R.drawable.round_button_blue));
                        updateApplyButtonState();
                    }
                } else {
                    recentCreditLayout.setVisibility(View.GONE);
                    showErrorDialog(AllLoansActivity.this, null,
                            getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
                    updateApplyButtonState();
                }
                // 16 dp converted to pixels and rounded: at density 2.0 this is 16 × 2.0 + 0.5 =
                // 32.5, which truncates to 32 px of side padding.
                int margin80dps = (int) (16 * getResources().getDisplayMetrics().density + 0.5f);
                applyForLoanButton.setPadding(margin80dps, 0, margin80dps, 0);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoanPayLoanInstalmentByCardWebJobCompletedEvent(
            final LoanInstalmentCardPaymentEvent event) {
        // status and failStatus are only used for the analytics event at the end, which is logged
        // on success and on failure alike.
        String status = "";
        String failStatus = "";
        hideLoading();
        if (event.getStatus() != null &&
                event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            status = "Success";
            failStatus = "";
            // Product type "118" is the same code this screen uses for the instalment payment
            // sheet and the TopUpAndBillPaymentActivity extras.
            Intent intent = new Intent(AllLoansActivity.this, LoanInstallmentPaymentResultActivity.class);
            intent.putExtra("SUCCESS", true);
            intent.putExtra("AMOUNT", amount);
            intent.putExtra("PRODUCT_TYPE", "118");
            // Cashback and surprise points are read in order. If the response is not JSON or the
            // first key is missing, neither extra is added; if only the second key is missing,
            // only the cashback extra is added. In every case the result screen still opens.
            try {
                JSONObject jsonObject = new JSONObject(event.getResponse());
                double cashbackAmountInPoints = jsonObject.getDouble("cashbackAmountInPoints");
                intent.putExtra("cashbackAmountInPoints", cashbackAmountInPoints);
                double surpriseAmountInPoints = jsonObject.getDouble("surpriseAmountInPoints");
                intent.putExtra("surpriseAmountInPoints", surpriseAmountInPoints);
            } catch (Exception exception) {
            }
            startActivityForResult(intent, 1);
        } else {
            status = "Fail";
            // A non-empty server message is shown and recorded as the failure reason; an empty one
            // is replaced by the default error text.
            if (event.getMessage().length() > 0) {
                failStatus = event.getMessage();
                showErrorDialog(this, null,
                        event.getMessage(), "Ok", null, null, false, 0, false, 0, false);
            } else {
                failStatus = getString(R.string.default_error_message);
                showErrorDialog(this, null,
                        getString(R.string.default_error_message), "Ok", null, null, false, 0, false, 0, false);
            }
        }

        // Reads loanData and selectedInstalment, so both are expected to be set by the summary
        // load and the pay tap before any payment completes.
        new AnalyticsEvent("BRANCH_STANDARD_EVENT.PURCHASE")
                .addProperty("Status", status)
                .addProperty("Fail Status", failStatus)
                .addProperty("Amount", "" + loanData.getAmount())
                .addProperty("Tenure", "" + loanData.getTerms())
                .addProperty("In-App Loan ID", loanData.getLoanId())
                .addProperty("Instalments", "" + loanData.getNoOfInstalments())
                .addProperty("Repayment Instalment", "" + repaymentInstalmentNumber)
                .addProperty("Due Date", CryptoUtils.formatDate(selectedInstalment.getDueDate(), "yyyy-MM-dd'T'hh:mm:ss"))
                .logEvent(AllLoansActivity.this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration errors from EventBus, such as registering twice, are swallowed here, so
        // onStart never fails because of the bus.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Events posted while the activity is stopped are not delivered here, so a job that
        // finishes in the background does not update this screen.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateMPGSessionWebJobCompletedEvent(final TargetHolder event) {
        hideLoading();
        // A card session update with target SUCCESS moves on to the 3DS step; any other target
        // ends the card payment with the default error.
        if (event.getTarget().equalsIgnoreCase(
                AppConstants.SUCCESS)) {
            preparePaymentGateway();
        } else {
            showErrorDialog(this, null,
                    getString(R.string.default_error_message), "Ok", null, null, false, 0, false, 0, false);
        }
    }

    private void verifyTransaction() {
        if (requiresNetwork()) {
            // Asks the server whether the card payment needs a challenge; the answer returns as a
            // ConnectionSettings event. Without network only a snackbar is shown and no job is
            // queued.
            jobManager
                    .addJobInBackground(new ChallengeDefaultJob(amount,
                            selectedCard.getCardId()));
            showLoading();
        } else {
            showSnackbar(loansRecycler,
                    getString(R.string.no_internet_connetion));
        }
    }

    private void createPaymentGatewaySession() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Queues MpgSessionJob for the card's prefix; its result is the
                // CreatePaymentGatewaySessionEvent handled above.
                if (requiresNetwork()) {
                    showLoading();
                    jobManager
                            .addJobInBackground(new MpgSessionJob(
                                    selectedCard.getPrefix(),
                                    AppConstants.PAYMENT_GATEWAY_TYPE));
                } else {
                    showSnackbar(loansRecycler,
                            getString(R.string.no_internet_connetion));
                }
            }
        });
    }

    private void updateApplyButtonState() {
        // The apply button is active only when the in-app credit feature is on and no in-app loan
        // is already active; the padding is reset afterwards, the same as in the other places that
        // restyle the button.
        boolean isInAppLoanFeatureActive = preferences.getBoolean(AppConstants.SHOW_INAPP_CREDIT_LOAN, false);
        boolean isExistingInAppLoanActive = preferences.getBoolean(AppConstants.INAPP_CREDIT_LOAN_ACTIVE, false);
        if (isInAppLoanFeatureActive && !isExistingInAppLoanActive) {
            applyForLoanButton.setEnabled(true);
            applyForLoanButton.setBackground(getResources().getDrawable(R.drawable.round_button_blue));
        } else {
            applyForLoanButton.setEnabled(false);
            applyForLoanButton.setBackground(getResources().getDrawable(R.drawable.inactive_round_button_blue));
        }
        int margin80dps = (int) (16 * getResources().getDisplayMetrics().density + 0.5f);
        applyForLoanButton.setPadding(margin80dps, 0, margin80dps, 0);
    }

    private void fetchInAppSummary() {
        // Shows the loader before queuing the job; the matching ValueRef handler hides it.
        showLoading();
        jobManager.addJobInBackground(new FetchInAppSummaryJob());
    }

    /**
     * The first argument is the account id taken from the selected method's account details, not a
     * card number. Double.parseDouble throws if amount is not a number.
     */
    private void payInstalmentFromAccount(final String cardNumber, final String securityCode, final String otpCode, final int instalmentNumber) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (requiresNetwork()) {
                    showLoading();
                    jobManager
                            .addJobInBackground(new LoanPaymentJob(
                                    cardNumber,
                                    securityCode,
                                    otpCode,
                                    "" + instalmentNumber,
                                    Double.parseDouble(amount)
                                    ));
                } else {
                    hideLoading();
                    showSnackbar(loansRecycler, getString(R.string.no_internet_connetion));
                }
            }
        });
    }

    /**
     * Sends the card id, password, OTP, instalment month and parsed amount; the outcome arrives as
     * a LoanInstalmentCardPaymentEvent.
     */
    private void payInstalmentByCard(final String cardId, final String securityCode, final String otpCode, final int instalmentNumber) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (requiresNetwork()) {
                    showLoading();
                    jobManager
                            .addJobInBackground(new PayLoanInstallmentJob(
                                    cardId,
                                    securityCode,
                                    otpCode,
                                    "" + instalmentNumber,
                                    Double.parseDouble(amount)
                                    ));
                } else {
                    hideLoading();
                    showSnackbar(loansRecycler, getString(R.string.no_internet_connetion));
                }
            }
        });
    }

    private void processPayment() {
        // An account method skips the verification step and pays straight away, using the selected
        // instalment's month. A card method first goes through verifyTransaction and its event
        // chain.
        boolean isAccount = selectedCard.isAccount();

        showLoading();
        if (!isAccount) {
            verifyTransaction();
        } else {
            payInstalmentFromAccount(selectedCard.getAccountDetails().getId() + "",
                    securityCode,
                    otpCode,
                    selectedInstalment.getMonth());
        }
    }

    /**
     * Replaces whatever is in the container. Failures such as committing after the state is saved
     * are only printed, so the screen carries on without the fragment.
     */
    private void showFragment(Fragment fragment, int containerId, boolean addToBackStack,
                    String backStackTag) {
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                    .beginTransaction();

            fragmentTransaction.replace(containerId, fragment);

            if (addToBackStack) {
                fragmentTransaction.addToBackStack(backStackTag);
            }

            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showInAppSummary(boolean show) {
        // Always shows the summary layout, whatever the argument, and then builds the lists and
        // starts the fetch.
        inAppSummaryLayout.setVisibility(View.VISIBLE);
        setupInstalmentLists();
    }

    private void setupInstalmentLists() {
        loansRecycler.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL,
                false));

        instalmentAdapter = new InstalmentAdapter(this, new ArrayList<Installment>());
        instalmentAdapter.setPayListener(new InstalmentAdapter.PayClickListener() {
            @Override
            public void onPayClick(Installment i) {
                Log.d(TAG, "onItemClick");
                selectedInstalment = i;

                // The amount to pay is the monthly instalment plus delayed interest, for example
                // 5000.0 + 250.0 giving "5250.0". The AMOUNT extra instead carries only the
                // monthly part, formatted to two decimals as "5000.00".
                amount = "" + (selectedInstalment.getMonthlyInstallment() + selectedInstalment.getDelayedInterest());
                Intent txnDetails = new Intent(AllLoansActivity.this, TopUpAndBillPaymentActivity.class);
                txnDetails.putExtra("AMOUNT", String.format(Locale.ENGLISH, "%.2f", selectedInstalment.getMonthlyInstallment()));
                // Reads the loan id from loanSummary, so this tap works only after a summary with
                // a latest credit has loaded.
                txnDetails.putExtra("ACCOUNT_NUMBER", loanSummary.getLatestCredit().getLoanId());
                txnDetails.putExtra("PRODUCT_ID", "118");
                txnDetails.putExtra("PRODUCT_TYPE", "118");
                txnDetails.putExtra("PAYMENT_TYPE", "118");
                txnDetails.putExtra("IN_APP_INSTALMENT", selectedInstalment);
                activityResultLauncher.launch(txnDetails);
            }
        });

        loansRecycler.setAdapter(instalmentAdapter);

        paidInstalmentsRecycler.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL,
                false));

        // The paid list has its own adapter, and taps on it are only logged.
        paidInstalmentAdapter = new InstalmentAdapter(this, new ArrayList<Installment>());
        paidInstalmentAdapter.setPayListener(new InstalmentAdapter.PayClickListener() {
            @Override
            public void onPayClick(Installment i) {
                Log.d(TAG, "onItemClickPaidInstalment");
            }
        });

        paidInstalmentsRecycler.setAdapter(paidInstalmentAdapter);

        // Both adapters start empty and are filled when the summary event reaches showLoanDetails.
        fetchInAppSummary();
    }

    /**
     * Only loan statuses 1 and 4 list real instalments. Instalment status 1 counts as paid. Any
     * other loan status shows one placeholder row of id -99.
     */
    private void showLoanDetails(HospitalListAdapter loanApplication) {
        // A null application hides both sections and enables the apply button.
        if (loanApplication != null) {
            instalmentAdapter.setLoanSummary(loanApplication);
            recentCreditLayout.setVisibility(View.GONE);
            creditHistoryLayout.setVisibility(View.GONE);

            int status = loanApplication.getLoanStatus();
            if (status == 1 || status == 4) {
                ArrayList<Installment> loanInstalments = new ArrayList<>();
                ArrayList<Installment> paidInstalments = new ArrayList<>();
                Log.d(TAG, "Paid Instalments0: " + loanApplication.getInstallments().size());
                for (Installment installment : loanApplication.getInstallments()) {
                    if (installment.getRecordStatus() == 1) {
                        Log.d(TAG, "Paid Instalments1");
                        paidInstalments.add(installment);
                    } else {
                        Log.d(TAG, "Paid Instalments2");
                        loanInstalments.add(installment);
                    }
                }
                if (paidInstalments.size() > 0) {
                    paidInstalmentAdapter.setInstalments(paidInstalments);
                    paidInstalmentsLayout.setVisibility(View.VISIBLE);
                } else {
                    paidInstalmentsLayout.setVisibility(View.GONE);
                }
                // If every instalment is paid, the open list adapter keeps its earlier items,
                // because the list is only replaced when it is non-empty.
                if (loanInstalments.size() > 0) {
                    instalmentAdapter.setInstalments(loanInstalments);
                }
            } else {
                // Single placeholder row for loans without an instalment list
                ArrayList<Installment> loanInstalments = new ArrayList<>();
                Installment loanInstalment = new Installment();
                loanInstalment.setId(-99);
                loanInstalments.add(loanInstalment);
                instalmentAdapter.setInstalments(loanInstalments);
            }

            instalmentAdapter.notifyDataSetChanged();

            // Status 1 gets the current-credit title and status 4 gets the last-credit title;
            // every other status gets the application-status title.
            if (status == 1) {
                inAppLoanTitleText.setText(getResources().getString(R.string.current_in_app_credit));
            } else if (status == 2 || status == 3 || status == 6 || status != 4) {
                inAppLoanTitleText.setText(getResources().getString(R.string.in_app_credit_application_status));
            } else {
                inAppLoanTitleText.setText(getResources().getString(R.string.last_in_app_credit));
            }

            // Loan statuses 1, 3, 5 and 7 disable the apply button and all others enable it; the
            // payable instalment search below can still re-enable it.
            if (loanApplication.getLoanStatus() == 1 ||
                    loanApplication.getLoanStatus() == 3 ||
                    loanApplication.getLoanStatus() == 5
                    || loanApplication.getLoanStatus() == 7) {
                applyForLoanButton.setEnabled(false);
                applyForLoanButton.setBackground(getResources().getDrawable(R.drawable.inactive_round_button_blue));
            } else {
                applyForLoanButton.setEnabled(true);
                applyForLoanButton.setBackground(getResources().getDrawable(R.drawable.round_button_blue));
            }

            // Walks the instalments in order and stops at the first with record status 3 that can
            // be paid by card or by account. For example, if the third instalment matches, the
            // counter stops at 3. That instalment becomes the target of a new button label and
            // click listener, which replaces the apply-for-loan listener set in onCreate. When
            // nothing matches, the counter ends at the list size.
            repaymentInstalmentNumber = 0;
            for (Installment i : loanApplication.getInstallments()) {
                repaymentInstalmentNumber += 1;
                if (i.getRecordStatus() == 3 && (i.canPayByCard() || i.canPayByAccount())) {
                    applyForLoanButton.setText(String.format(getResources().getString(R.string.pay_instalment_number), "" + repaymentInstalmentNumber));
                    applyForLoanButton.setEnabled(true);
                    applyForLoanButton.setBackground(getResources().getDrawable(R.drawable.round_button_blue));
                    applyForLoanButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            selectedInstalment = i;

                            // Same amount rule as a list tap: monthly instalment plus delayed
                            // interest. The choice made in the sheet returns through
                            // confirmPayment.
                            amount = "" + (selectedInstalment.getMonthlyInstallment() + selectedInstalment.getDelayedInterest());
                            selectedInstalment.getMonth();
                            String cardDetails = preferences.getString(AppConstants.USER_CARD_DETAILS, null);
                            showPaymentMethods(amount, cardDetails, "118", "118", "0000", 0.0, new ItemInfo());
                        }
                    });
                    creditHistoryLayout.setVisibility(View.GONE);
                    break;
                }
            }
        } else {
            recentCreditLayout.setVisibility(View.GONE);
            creditHistoryLayout.setVisibility(View.GONE);
            applyForLoanButton.setEnabled(true);
            applyForLoanButton.setBackground(getResources().getDrawable(R.drawable.round_button_blue));
        }
        // Same 16 dp side padding as elsewhere, applied after every button restyle.
        int margin80dps = (int) (16 * getResources().getDisplayMetrics().density + 0.5f);
        applyForLoanButton.setPadding(margin80dps, 0, margin80dps, 0);
    }

    private void preparePaymentGateway() {
        // Keeps the part of a random UUID before its first hyphen, which in the standard UUID text
        // form is the first 8 hex characters.
        requestId = UUID.randomUUID().toString();
        requestId = requestId.substring(0, requestId.indexOf('-'));

        referenceId = UUID.randomUUID().toString();
        referenceId = referenceId.substring(0, referenceId.indexOf('-'));

        // Only the gateway session id, amount, transaction code, timestamp key and card prefix are
        // passed on to the 3DS job.
        uniqueKey = CryptoUtils.generateTimestamp();
        startMpg3dsSession(gatewaySessionId, amount, transactionCode, uniqueKey, selectedCard.getPrefix());
    }

    private void showPaymentMethods(String amount, String cardNoAndExpDate, String productId, String productType,
                    String accountNumber, double fee, ItemInfo itemInfo) {
        // Opens the payment method sheet as a dialog; a confirmed choice comes back through
        // confirmPayment, and add-card or add-account requests come back through showAddCard and
        // showAddAccount.
        paymentMethodsFragment = PaymentMethodsFragment
                .newInstance(
                        amount,
                        cardNoAndExpDate,
                        productId,
                        productType,
                        accountNumber,
                        false,
                        fee,
                        itemInfo,
                        true, true, true, true, "", "",
                        null,
                        false);

        paymentMethodsFragment
                .show(getSupportFragmentManager(),
                        "show_payment_methods_fragment");
    }

    private void startMpg3dsSession(String gatewaySessionId, String amount, String transactionCode, String uniqueKey, String prefix) {
        if (requiresNetwork()) {
            // Without network the loader shown earlier in the card flow is hidden here, because no
            // job will report back.
            jobManager.addJobInBackground(new Mpg3dsJob(gatewaySessionId, amount, transactionCode, uniqueKey, prefix, false, AppConstants.PAYMENT_GATEWAY_TYPE));
        } else {
            hideLoading();
            showSnackbar(loansRecycler, getString(R.string.no_internet_connetion));
        }
    }

    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A push payload of ProfileUpdate or AccountInfo is shown as a blue banner with its
            // message. Separately, push type 9 refreshes the credit summary, whether or not a
            // payload is attached.
            int notificationType = intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                    ProfileUpdate profileUpdate = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance().make(loansRecycler,
                            AllLoansActivity.this,
                            NotificationHelper.TYPE_DEFAULT,
                            profileUpdate.getMessage(),
                            NotificationHelper.TYPE_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                    AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance().make(loansRecycler,
                            AllLoansActivity.this,
                            NotificationHelper.TYPE_DEFAULT,
                            accountInfo.getMessage(),
                            NotificationHelper.TYPE_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                }
            }

            if (notificationType == 9) {
                fetchInAppSummary();
            }
        }
    };
}
