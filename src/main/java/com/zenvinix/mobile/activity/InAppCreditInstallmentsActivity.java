/*
 * Shows one in-app credit loan with its installment list and lets the user pay a chosen
 * installment from a wallet account or a card. The loan comes from the launching intent and is
 * fetched again on create, on every resume and after a payment. Paying runs in a fixed order: a
 * pay tap sets the amount and installment number, a payment-methods dialog picks the card, and the
 * user confirms with an app password or the device lock. Background jobs then run in a chain, each
 * reporting back through EventBus; the subscriber methods choose the next job from the status
 * string they receive. The selected card, amount, payment code and session id are kept in fields
 * and read by each later step.
 */
package com.zenvinix.mobile.activity;

import app.jobs.LoanPaymentJob;
import app.jobs.ChallengeDefaultJob;
import app.jobs.CardSessionUpdateJob;
import app.jobs.DeleteAllPaymentMethodsJob;
import app.jobs.InAppLoanJob;
import app.jobs.MpgSessionJob;
import app.jobs.Mpg3dsJob;
import app.jobs.PayLoanInstallmentJob;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;
import com.zenvinix.mobile.custom.NoCopyPaseEditText;

import app.adapters.InstallmentsAdapter;

import notification.NotificationHelper;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import app.callback.DrawerNotificationItem;

import app.events.ConnectionSettings;
import app.events.CreatePaymentGatewaySessionEvent;
import app.events.LoanInstalmentCardPaymentEvent;
import app.events.TargetHolder;

import app.dialog.DrawerMenuFragment;
import app.dialog.EnterPasswordDialogFragment;
import app.dialog.PaymentMethodsFragment;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import listeners.DialogCallback;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.model.AccountInfo;
import app.model.Installment;
import app.model.ItemInfo;
import app.model.KeyedValue;
import app.model.HospitalListAdapter;
import app.model.PaymentCard;
import app.model.ProfileUpdate;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.config.AppConstants;
import app.config.CryptoUtils;

/**
 * Acts as the listener for the drawer, the payment-methods dialog and the password dialog, so the
 * payment steps arrive here as callbacks as well as EventBus events.
 */
public class InAppCreditInstallmentsActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, PaymentMethodsFragment.Listener, EnterPasswordDialogFragment.OnEnterPasswordInteractionListener {

    private static final String TAG = InAppCreditInstallmentsActivity.class.getSimpleName();

    private PlaceHolderView placeHolderView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;

    private RecyclerView installmentsRecyclerView;
    private InstallmentsAdapter installmentsAdapter;
    private CustomFontTextView accountNumberText;
    private CustomFontTextView openedDateText;
    private CustomFontTextView maturedOnText;
    private NoCopyPaseEditText amountEditText;
    /**
     * Taken from the DATA loan or the ID extra; stays 0 when neither is given, and each reload
     * requests that id.
     */
    private int loanId;
    /**
     * Month of the tapped installment, set in onPayClick and sent as a string to both payment
     * jobs.
     */
    private int installmentNo;
    /**
     * Set to the fetched loan on each successful reload.
     */
    private HospitalListAdapter selectedLoan;
    /**
     * Null until confirmPayment runs; every later payment step reads it, so those steps only work
     * after a card was confirmed.
     */
    private PaymentCard selectedCard;
    /**
     * Filled from a successful gateway-session event and then used for the card-session update and
     * the session request.
     */
    private String gatewaySessionId = "";
    private String transactionRefPart1 = "";
    private String transactionRefPart2 = "";
    private String transactionTimestamp = "";
    /**
     * Fixed currency sent with every payment session request.
     */
    private String currencyCode = "LKR";
    private String paymentReference = "";
    /**
     * Installment due as text, built in onPayClick and parsed with Double.parseDouble by both
     * payment jobs.
     */
    private String amount = "";
    /**
     * Loan from the DATA extra, replaced by each successful fetch; it feeds the header views and
     * the challenge amount.
     */
    private HospitalListAdapter loanDetails;
    /**
     * Password typed in the password dialog, passed as the pin to the payment jobs.
     */
    private String paymentCode = "";
    private ConnectionSettings verifyTransactionEvent;
    /**
     * Set from the SHOW_BACK_BTN extra; when false the back button and the drawer back action do
     * nothing.
     */
    private boolean showBackButton = false;
    /**
     * Only switches the title text to the credit-details string.
     */
    private boolean viewLoan = false;
    private CustomFontTextView titleText;
    private Installment selectedInstallment = null;

    /**
     * Starts the gateway session job for the selected card's prefix; the success handler for that
     * session continues the card flow.
     */
    private void runVerifyTransaction() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Without a connection only a snackbar is shown; the loading state is not turned
                // on, so nothing needs hiding.
                if (requiresNetwork()) {
                    showLoading();
                    jobManager.addJobInBackground(new MpgSessionJob(selectedCard.getPrefix(), AppConstants.PAYMENT_GATEWAY_TYPE));
                } else {
                    showSnackbar(amountEditText, getString(R.string.no_internet_connetion));
                }
            }
        });
    }

    /**
     * The amount must already be set by onPayClick, or parsing the empty default throws.
     */
    private void payInstallmentFromWallet(String cardId, String pin, String reference, int installmentNo) {
        // Posted to the UI thread so showLoading and the snackbar can be used from any caller.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (requiresNetwork()) {
                    showLoading();
                    jobManager.addJobInBackground(new LoanPaymentJob(cardId, pin, reference, installmentNo+"", Double.parseDouble(amount)));
                } else {
                    // Callers have usually already shown loading, so it is hidden here when the
                    // job cannot start.
                    hideLoading();
                    showSnackbar(accountNumberText, getString(R.string.no_internet_connetion));
                }
            }
        });
    }

    /**
     * Pays the installment by card after the server returned PROCEED; works like the wallet path
     * but with PayLoanInstallmentJob.
     */
    private void payInstallmentByCard(String cardId, String pin, String reference, int installmentNo) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (requiresNetwork()) {
                    showLoading();
                    jobManager.addJobInBackground(new PayLoanInstallmentJob(cardId, pin, reference, installmentNo+"", Double.parseDouble(amount)));
                } else {
                    hideLoading();
                    showSnackbar(accountNumberText, getString(R.string.no_internet_connetion));
                }
            }
        });
    }

    /**
     * Fetches the loan by id; paymentComplete marks the activity result as OK so the caller learns
     * a payment changed the loan.
     */
    private void loadLoanDetails(int id, boolean paymentComplete) {
        if (requiresNetwork()) {
            showLoading();
            if(paymentComplete) {
                // Set before the fetch, so RESULT_OK is kept even if the fetch later fails.
                this.setResult(RESULT_OK);
            }
            jobManager.addJobInBackground(new InAppLoanJob(id));
        } else {
            showSnackbar(accountNumberText, getString(R.string.no_internet_connetion));
        }
    }

    @Override
    public void setTabSelected(boolean isHome) {
    }

    /**
     * Opens the add-account screen only when a screen lock is set; result code 71 makes
     * onActivityResult reload the payment options.
     */
    @Override
    public void showAddAccount() {
        if(isScreenLockSet()) {
            Intent addBankAccountActivityIntent = new Intent(this, AddBankAccountCargillsActivity.class);
            addBankAccountActivityIntent.putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
            startActivityForResult(addBankAccountActivityIntent, 71);
        }
    }

    /**
     * Entry point once the user has picked a payment method; the promo code and amount arguments
     * are not used here.
     */
    @Override
    public void confirmPayment(PaymentCard card, String promoCode, double amount) {
        selectedCard = card;

        // Security option 1 uses the app's own password dialog, any other value uses the device
        // lock screen.
        if (preferences.getInt(AppConstants.USER_SECURITY_OPTION, 0) == 1) {
            FragmentManager fm = getSupportFragmentManager();
            EnterPasswordDialogFragment enterPasswordDialogFragment = EnterPasswordDialogFragment.newInstance("", "", false);
            enterPasswordDialogFragment.show(fm, "enter_acount_password_dialog_fragment");
        } else {
            KeyguardManager km = (KeyguardManager) InAppCreditInstallmentsActivity.this.getSystemService(Context.KEYGUARD_SERVICE);
            if (km.isKeyguardSecure()) {
                // The card id and loyalty flag are saved and committed before the lock screen
                // opens.
                preferencesEditor.putString(AppConstants.SELECTED_CARD_ID, card.getCardId());
                preferencesEditor.putBoolean(AppConstants.IS_LOYALTY, card.isLoyaltyPoints());
                preferencesEditor.commit();

                // The result returns to onActivityResult under DEVICE_CREDENTIAL_REQUEST_CODE.
                Intent i = km.createConfirmDeviceCredentialIntent(getString(R.string.password_confirmation), getString(R.string.password_pin_confirmation));
                startActivityForResult(i, AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE);
            } else {
                // With no secure device lock, payment is refused; if the stored flag is set, all
                // saved payment methods are deleted first.
                if(preferences.getBoolean("delete_all_payment_options_for_user", false)) {
                    jobManager.addJobInBackground(new DeleteAllPaymentMethodsJob());
                }
                showErrorDialog(this, "", getResources().getString(R.string.device_security_is_mandatory), getResources().getString(R.string.ok), "", null, false, 0, false, 0, false);
            }
        }
    }

    /**
     * First step of a card payment: asks the server whether the payment needs a challenge.
     */
    private void sendLoanPaymentRequest() {
        if (requiresNetwork()) {

            // The challenge amount is the loan amount plus its interest; for amount 10000 and rate
            // 0.05 it is 10000 + 0.05 * 10000, sent as "10500.0".
            jobManager.addJobInBackground(new ChallengeDefaultJob("" + (loanDetails.getAmount() + loanDetails.getInterestRate() * loanDetails.getAmount()), selectedCard.getCardId()));
            showLoading();
        } else {
            showSnackbar(accountNumberText, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Replaces the container's content; any exception from the transaction, for example a commit
     * after the state was saved, is printed and dropped.
     */
    private void showFragment(Fragment fragment, int containerViewId, boolean addToBackStack, String tag) {
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(containerViewId, fragment);
            if (addToBackStack) {
                fragmentTransaction.addToBackStack(tag);
            }
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Local broadcasts for in-app pushes; it is registered in onCreate and unregistered in
     * onDestroy.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Read before the extras check, so a push with no extras still reaches the type check
            // with the default 0.
            int type = intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {

                // ProfileUpdate and AccountInfo payloads show their message as a blue banner
                // anchored on the amount field; other payload types show nothing.
                if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                    ProfileUpdate profileUpdate = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance().make(amountEditText, InAppCreditInstallmentsActivity.this, NotificationHelper.TYPE_DEFAULT, profileUpdate.getMessage(), NotificationHelper.DURATION_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                    AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance().make(amountEditText, InAppCreditInstallmentsActivity.this,  NotificationHelper.TYPE_DEFAULT, accountInfo.getMessage(), NotificationHelper.DURATION_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                }
            }
            // push type 9: an installment of this loan was updated
            if (type == 9) {
                loadLoanDetails(loanId, true);
            }

        }
    };

    /**
     * Builds a new payment session for the selected card.
     */
    private void createPaymentSession() {
        transactionRefPart1 = UUID.randomUUID().toString();
        // Cuts the random UUID at its first dash, leaving its first eight hex characters.
        transactionRefPart1 = transactionRefPart1.substring(0, transactionRefPart1.indexOf('-'));
        transactionRefPart2 = UUID.randomUUID().toString();
        transactionRefPart2 = transactionRefPart2.substring(0, transactionRefPart2.indexOf('-'));
        // A new timestamp is made for each session request.
        transactionTimestamp = CryptoUtils.generateTimestamp();
        // The gateway session id is passed as the first argument, which the request method
        // forwards to Mpg3dsJob as its card id.
        sendPaymentSessionRequest(gatewaySessionId, amount, currencyCode, transactionTimestamp, selectedCard.getPrefix());
    }

    /**
     * Keeps the dialog in a field so onActivityResult can ask it to reload payment options after a
     * card or account is added.
     */
    private void openPaymentMethodsDialog(String amount, String tax, String productType, String billCategory, String providerId, double convenienceFee, ItemInfo tmpItemInfo) {
        paymentMethodsFragment = PaymentMethodsFragment.newInstance(amount, tax, productType, billCategory, providerId, false, convenienceFee, tmpItemInfo, true, true, true, true, "", "", null, false);
        paymentMethodsFragment.show(getSupportFragmentManager(), "show_payment_methods_fragment");
    }

    /**
     * Drawer back action; it only closes the screen, with RESULT_OK, when the back button is
     * enabled.
     */
    @Override
    public void onBackClicked() {
        if(showBackButton) {
            this.setResult(RESULT_OK);
            this.finish();
        }
    }

    PaymentMethodsFragment paymentMethodsFragment;

    @Override
    public void onPasswordCancelled(Boolean isFromFirstPage) {

    }

    @Override
    public void onDrawerClicked() {
        // The drawer opens from the right edge.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Final card step; no loading is shown here, so the caller's loading state, if any, stays
     * until the result event.
     */
    private void sendPaymentSessionRequest(String cardId, String amount, String currency, String transactionTimestamp, String prefix) {
        if (requiresNetwork()) {
            jobManager.addJobInBackground(new Mpg3dsJob(cardId, amount, currency, transactionTimestamp, prefix, false, AppConstants.PAYMENT_GATEWAY_TYPE));
        } else {
            hideLoading();
            showSnackbar(amountEditText, getString(R.string.no_internet_connetion));
        }
    }

    @Override
    public void applyPromo() {

    }

    /**
     * Stores the password, then routes by card type: whichever value isFromFirstPage has, an
     * account-backed selection goes to the wallet payment and a card goes to the challenge
     * request.
     */
    @Override
    public void onPasswordEntered(String password, Boolean isFromFirstPage) {
        paymentCode = password;
        if (!isFromFirstPage) {
            if (!selectedCard.isAccount()) {
                showLoading();
                sendLoanPaymentRequest();
            } else {
                showLoading();
                payInstallmentFromWallet(selectedCard.getAccountDetails().getId() + "", paymentCode, paymentReference, installmentNo);
            }
        } else {
            if (selectedCard.isAccount()) {
                showLoading();
                payInstallmentFromWallet(selectedCard.getAccountDetails().getId() + "", paymentCode, paymentReference, installmentNo);
            } else {
                showLoading();
                sendLoanPaymentRequest();
            }
        }
    }

    /**
     * Redraws the drawer's notification entry with the stored count.
     */
    @Override
    public void onNotificationsUpdated() {
        String notificationsString = preferences.getString("in_app_notifications", "");
        int notiNum = 0;
        // The length check keeps an empty string at 0, since splitting it would give one element.
        if(notificationsString.length() > 0) {
            // Notifications are stored joined by a newline, space and newline, so "a\n \nb" counts
            // as 2.
            String[] notificationsSeparated = notificationsString.split("\n \n");
            notiNum = notificationsSeparated.length;
        }
        // The view is only present after onCreate; the entry is removed and added again at the
        // same position to refresh its count.
        if(placeHolderView != null) {
            placeHolderView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            placeHolderView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notiNum));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A confirmed device lock follows the same routing as the password path; a cancelled lock
        // screen does nothing.
        if (requestCode == AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                if (!selectedCard.isAccount()) {
                    sendLoanPaymentRequest();
                } else {
                    payInstallmentFromWallet(selectedCard.getAccountDetails().getId() + "", paymentCode, paymentReference, installmentNo);
                }

            }
        }
        // 71 comes from showAddAccount; reloading lets a newly added option show up in the open
        // dialog.
        if (requestCode == 71) {
            if (paymentMethodsFragment != null) {
                paymentMethodsFragment.loadPaymentOptions(true);
            }
        }
        if (requestCode == 68) {
            if (paymentMethodsFragment != null) {
                paymentMethodsFragment.loadPaymentOptions(true);
            }
        }
        // 101 comes from showAddCard and reloads only when a card was actually added.
        if (requestCode == 101 && resultCode == RESULT_OK) {
            if (paymentMethodsFragment != null) {
                paymentMethodsFragment.loadPaymentOptions(true);
            }
        }
        // Request 1 is the payment result screen; the stored ongoing-loan details are cleared and
        // the loan is fetched again with RESULT_OK set.
        if(requestCode == 1 && resultCode == RESULT_OK){
            preferencesEditor.putString(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS, null);
            preferencesEditor.commit();
            this.setResult(RESULT_OK);
            loadLoanDetails(loanId, false);
        }

        if(requestCode == 1 && resultCode == RESULT_OK){
            loadLoanDetails(loanId, false);
        }
    }

    /**
     * When the back button is disabled, back presses are consumed and the screen stays open.
     */
    @Override
    public void onBackPressed() {
        if(showBackButton) {
            this.setResult(RESULT_OK);
            this.finish();
        }
    }

    /**
     * Handles the server's answer about a payment request; the host string picks the next step.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckVerifyTransactionWebJobCompletedEvent(ConnectionSettings event) {

        this.verifyTransactionEvent = event;

        // CHALLENGE_PAYMENT sends the card through the gateway session; PROCEED pays directly by
        // card.
        if (event.getHost() != null && event.getHost().equalsIgnoreCase(AppConstants.CHALLENGE_PAYMENT)) {
            runVerifyTransaction();
        } else if (event.getHost() != null && event.getHost().equalsIgnoreCase(AppConstants.PROCEED)) {
            payInstallmentByCard(selectedCard.getCardId(), paymentCode, paymentReference, installmentNo);
        } else if (event.getHost() != null && event.getHost().equalsIgnoreCase(AppConstants.PAYMENT_REQUEST_REJECTED)) {
            // Every failure branch removes the custom-value reload flag before leaving or showing
            // an error.
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
            hideLoading();
            Intent paymentsBlockedActivity = new Intent(this, PaymentsBlockedActivity.class);
            startActivity(paymentsBlockedActivity);

        } else if (event.getHost() != null && event.getHost().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
            hideLoading();
            Intent userBlockedActivity = new Intent(this, UserBlockedActivity.class);
            startActivity(userBlockedActivity);
            // A blacklisted user is sent to the blocked screen and this activity is closed.
            finish();
        } else if (event.getHost() != null && event.getHost().equalsIgnoreCase(AppConstants.FAILURE)) {
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
            hideLoading();
            showErrorDialog(this, null, getString(R.string.default_error_message), "Ok", null, null, false, 0, false, 0, false);
        } else {
            hideLoading();
            // Any other or null host shows the event's mode text, or the default message when that
            // text is empty.
            showErrorDialog(this, null, event.getMode().equalsIgnoreCase("") ? getString(R.string.default_error_message) : event.getMode(), "Ok", null, null, false, 0, false, 0, false);
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_credit_installments);
        // Registered before the views are looked up, so a push arriving during setup reaches the
        // receiver; it is undone in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

        accountNumberText = findViewById(R.id.tvAccountNumber);
        openedDateText = findViewById(R.id.tvOpenedDate);
        maturedOnText = findViewById(R.id.tvMaturedOn);
        amountEditText = findViewById(R.id.etAmount);
        titleText = findViewById(R.id.title_tv);
        installmentsRecyclerView = findViewById(R.id.installmentsRV);
        placeHolderView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        hideKeyboardFromFocus(this);

        LinearLayoutManager recyclerViewLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        installmentsRecyclerView.setLayoutManager(recyclerViewLayoutManager);
        // Starts empty; rows appear when the intent loan or a fetch sets the installments.
        installmentsAdapter = new InstallmentsAdapter(this, new ArrayList<>());
        installmentsRecyclerView.setAdapter(installmentsAdapter);
        installmentsAdapter.setListener(new InstallmentsAdapter.InstallmentListener() {
            @Override
            public void onPayClick(Installment installment) {
                selectedInstallment = installment;
                // When both getters return numbers they are added before the text conversion, so
                // 1000.0 and 50.0 give "1050.0".
                amount = installment.getMonthlyInstallment() + installment.getDelayedInterest() + "";
                installmentNo = installment.getMonth();
                String userCardDetails = preferences.getString(AppConstants.USER_CARD_DETAILS, null);

                // Opens the payment-methods dialog for the installment amount; the stored card
                // details go in the tax argument.
                openPaymentMethodsDialog(amount, userCardDetails, "118", "118", "0000", 0, new ItemInfo());
            }

            @Override
            public void onViewSlipsClick(Installment installment) {
                // The installment's slips go to the slips screen under IMAGES_LIST.
                Intent intent = new Intent(InAppCreditInstallmentsActivity.this, PaymentSlipsActivity.class);
                intent.putExtra("IMAGES_LIST", installment.getSlips());
                startActivity(intent);
            }
        });

        // Without any extras none of the setup below runs, no drawer is set up, and only onResume
        // fetches, with loan id 0.
        if (getIntent().getExtras() != null) {
            if(getIntent().hasExtra("VIEW_LOAN")) {
                viewLoan = getIntent().getBooleanExtra("VIEW_LOAN", false);
            }
            if(viewLoan) {
                titleText.setText(getResources().getString(R.string.in_app_credit_details));
            }
            // DATA carries a full loan, so the header and list fill before the fetch; ID carries
            // only the id.
            if (getIntent().hasExtra("DATA")) {
                loanDetails = (HospitalListAdapter) getIntent().getExtras().getSerializable("DATA");

                loanId = loanDetails.getId();
            } else if (getIntent().hasExtra("ID")) {
                loanId = getIntent().getIntExtra("ID", 0);
            }

            // SHOW_BACK_BTN decides both the drawer fragment's second flag and whether back closes
            // the screen.
            if (getIntent().getBooleanExtra("SHOW_BACK_BTN", false)) {
                this.showBackButton = true;
                this.drawerMenuFragment = DrawerMenuFragment.newInstance(true,false, false);
            } else {
                this.showBackButton = false;
                this.drawerMenuFragment = DrawerMenuFragment.newInstance(true,true, false);
            }

            showFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");

            setupNavigationDrawer(placeHolderView, drawerLayout);

            // Shows the passed loan at once; the fetch below replaces it when it succeeds.
            if (loanDetails != null) {
                ArrayList<Installment> installments = loanDetails.getInstallments();
                installmentsAdapter.setInstallments(installments);
                installmentsAdapter.notifyDataSetChanged();

                // The amount is formatted with an English locale to two decimals, so 10000 shows
                // as "10000.00".
                amountEditText.setText(String.format(Locale.ENGLISH,"%.2f", loanDetails.getAmount()));
                accountNumberText.setText("#" + loanDetails.getLoanId());
                openedDateText.setText(getResources().getString(R.string.opened) + CryptoUtils.formatDate((long) loanDetails.getAppliedDate()));
                if(loanDetails.getLoanStatus() == 4) {
                    maturedOnText.setText(getResources().getString(R.string.due_date_colon) + CryptoUtils.formatDate((long) loanDetails.getDetails().getDueDate()));
                } else {
                    maturedOnText.setText(getResources().getString(R.string.due_date_colon) + CryptoUtils.formatDate((long) loanDetails.getDetails().getDueDate()));
                }
            }

            // onResume fetches again right after, so a fresh start sends two loan requests.
            loadLoanDetails(loanId, false);
        }

    }

    /**
     * Result of the gateway session request from runVerifyTransaction.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreatePaymentGatewaySessionWebJobCompletedEvent(CreatePaymentGatewaySessionEvent event) {
        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            gatewaySessionId = event.getSessionId();
            // On success the session is tied to the selected card before the payment session is
            // created.
            jobManager.addJobInBackground(new CardSessionUpdateJob(gatewaySessionId, selectedCard.getCardId(), selectedCard.getPrefix(), AppConstants.PAYMENT_GATEWAY_TYPE));
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            hideLoading();
            Intent userBlockedActivity = new Intent(InAppCreditInstallmentsActivity.this, UserBlockedActivity.class);
            startActivity(userBlockedActivity);
            finish();
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            hideLoading();
            // A temporarily unavailable gateway opens the maintenance screen.
            openMaintenance("");
        } else {
            hideLoading();
            // The callbacks do nothing, so the dialog only informs the user.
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
        // Unregistered here to pair with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }

    /**
     * Result of a loan fetch; a success key carries the loan as the event value.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetLoanForIdWebJobCompletedEvent(KeyedValue event) {
        // The subscriber already runs on the main thread, so runOnUiThread runs the block at once.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                hideLoading();
                if (event.getKey().equalsIgnoreCase(AppConstants.SUCCESS)) {
                    // The fresh loan is kept in selectedLoan and in loanDetails, which is used for
                    // the challenge amount.
                    loanDetails = event.getValue();
                    selectedLoan = loanDetails;
                    ArrayList<Installment> installments = loanDetails.getInstallments();
                    // The adapter's rows are replaced by the fetched list and redrawn.
                    installmentsAdapter.setInstallments(installments);
                    installmentsAdapter.notifyDataSetChanged();

                    amountEditText.setText(String.format(Locale.ENGLISH,"%.2f", loanDetails.getAmount()));
                    accountNumberText.setText("#" + loanDetails.getLoanId());
                    openedDateText.setText(InAppCreditInstallmentsActivity.this.getResources().getString(R.string.opened) + CryptoUtils.formatDate((long) loanDetails.getAppliedDate()));
                    if(loanDetails.getLoanStatus() == 4) {
                        maturedOnText.setText(InAppCreditInstallmentsActivity.this.getResources().getString(R.string.due_date_colon) + " " + CryptoUtils.formatDate((long) loanDetails.getDetails().getDueDate()));
                    } else {
                        maturedOnText.setText(InAppCreditInstallmentsActivity.this.getResources().getString(R.string.due_date_colon) + " " + CryptoUtils.formatDate((long) loanDetails.getDetails().getDueDate()));
                    }

                } else {
                    showErrorDialog(InAppCreditInstallmentsActivity.this, null, InAppCreditInstallmentsActivity.this.getString(R.string.default_error_message), InAppCreditInstallmentsActivity.this.getResources().getString(R.string.ok), null, new DialogCallback() {
                        @Override
                        public void onPositiveClick() {

                        }

                        @Override
                        public void onNegativeClick() {

                        }
                    }, false, 0, false, 0, false);
                }
            }
        });

    }

    /**
     * Result of a card installment payment; it is shown only after a delay.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoanPayLoanInstalmentByCardWebJobCompletedEvent(LoanInstalmentCardPaymentEvent event) {
        // Handled through the main looper so the result screen opens two seconds after the event.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                hideLoading();
                if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {

                    Intent paymentResultIntent = new Intent(InAppCreditInstallmentsActivity.this, LoanInstallmentPaymentResultActivity.class);
                    paymentResultIntent.putExtra("SUCCESS", true);
                    paymentResultIntent.putExtra("AMOUNT", InAppCreditInstallmentsActivity.this.amount);
                    paymentResultIntent.putExtra("PRODUCT_TYPE", "118");
                    try {
                        // Reward points are read from the JSON response; if the surprise key is
                        // missing, the cashback value is still added and only the surprise value
                        // is left out.
                        JSONObject resultJsonObject = new JSONObject(event.getResponse());
                        double cashbackAmountInPoints = resultJsonObject.getDouble("cashbackAmountInPoints");
                        paymentResultIntent.putExtra("cashbackAmountInPoints", cashbackAmountInPoints);

                        double surpriseAmountInPoints = resultJsonObject.getDouble("surpriseAmountInPoints");
                        paymentResultIntent.putExtra("surpriseAmountInPoints", surpriseAmountInPoints);
                    } catch (Exception e) {
                        // reward amounts are left out when the response can't be parsed
                    }
                    // Request code 1 makes onActivityResult clear the ongoing loan details and
                    // reload the loan.
                    InAppCreditInstallmentsActivity.this.startActivityForResult(paymentResultIntent,1);

                } else {
                    // A non-empty server message is shown as is; an empty one falls back to the
                    // default message.
                    if (event.getMessage().length() > 0) {
                        showErrorDialog(InAppCreditInstallmentsActivity.this, null, event.getMessage(), "Ok", null, null, false, 0, false, 0, false);
                    } else {
                        showErrorDialog(InAppCreditInstallmentsActivity.this, null, InAppCreditInstallmentsActivity.this.getString(R.string.default_error_message), "Ok", null, null, false, 0, false, 0, false);
                    }
                }
            }
        };
        // Loading stays visible for the two seconds before the runnable hides it.
        mainHandler.postDelayed(myRunnable, 2000);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to the screen, so the list reflects payments made elsewhere.
        loadLoanDetails(loanId, false);
    }

    @Override
    public void onStart(){
        super.onStart();
        // EventBus throws if this object is already registered; that error is ignored here.
        try {
            EventBus.getDefault().register(this);
        }
        catch (Throwable ignored) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Events posted while the activity is stopped are not delivered, since the subscriber is
        // unregistered.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread; on success the loading state is
     * hidden before the session request, which does not show it again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateMPGSessionWebJobCompletedEvent(TargetHolder event) {
        hideLoading();

        // A successful card-session update leads straight to creating the payment session.
        if (event.getTarget().equalsIgnoreCase(AppConstants.SUCCESS)) {
            createPaymentSession();
        } else {
            showErrorDialog(this, null, getString(R.string.default_error_message), "Ok", null, null, false, 0, false, 0, false);
        }
    }

    @Override
    public void showAddCard() {
        // Opening the add-card screen requires a set screen lock, as for adding an account.
        if(isScreenLockSet()) {
            Intent intent = new Intent(this, AddCargillsCardActivity.class);
            // The add-card screen is given an amount of "1".
            intent.putExtra("AMOUNT", "1");
            // Result code 101 is handled in onActivityResult, which reloads the payment options on
            // success.
            startActivityForResult(intent, 101);
        }
    }
}
