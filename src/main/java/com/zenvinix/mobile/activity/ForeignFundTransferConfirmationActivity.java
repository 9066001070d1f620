/*
 * Shows a confirmation screen for one or more foreign transfers paid by card. It works out the
 * fee, the saving and the totals from the intent extras, then drives the payment through
 * background jobs and EventBus results. Pressing Next asks for the app password or the device
 * credential, then starts a session job for totalPayable. A successful PaySessionResult opens
 * ThreeDSWebViewActivity, and a "success" result from it triggers submitTransferJob, whose
 * GroupedResult opens the result screen or an error dialog. Separate handlers react to
 * CreatePaymentGatewaySessionEvent by starting CardSessionUpdateJob, and to a successful
 * SingleText or TargetHolder by starting Mpg3dsJob; they share sessionId, orderId and
 * transactionId with the first chain.
 */
package com.zenvinix.mobile.activity;

import app.adapters.ForeignTransferAdapter;
import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.dialog.DrawerMenuFragment;
import app.dialog.EnterPasswordDialogFragment;
import app.events.CreatePaymentGatewaySessionEvent;
import app.events.GroupedResult;
import app.events.PaySessionResult;
import app.events.SingleText;
import app.events.TargetHolder;
import app.jobs.CardSessionUpdateJob;
import app.jobs.CreateUpdateSessionJob;
import app.jobs.DeleteAllPaymentMethodsJob;
import app.jobs.ForeignMtTransferJob;
import app.jobs.Mpg3dsJob;
import app.jobs.PaymentSubmitJob;
import app.model.Beneficiary;
import app.model.ExchangeRate;
import app.model.PaymentCard;
import app.model.TransferAccount;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Of the drawer, tab, keyboard and password-dialog callbacks it implements, only drawer opening,
 * notification refresh, back and password entry have bodies; the others are empty.
 */
public class ForeignFundTransferConfirmationActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener,
        BaseActivity.TabSelectionListener, BaseActivity.KeyboardVisibilityListener,
        EnterPasswordDialogFragment.OnEnterPasswordInteractionListener {
    private static final String TAG = "ForeignFundTransferConfirmationActivity";
    private PlaceHolderView navigationDrawerView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;
    private CustomFontButton nextButton;
    private CustomFontButton cancelButton;
    private RecyclerView accountsRecyclerView;
    private ForeignTransferAdapter accountsAdapter;
    private CustomFontTextView savedAmountText;
    private AppCompatCheckBox termsCheckBox;
    private PaymentCard selectedCard;
    private CustomFontTextView amountText;
    private CustomFontTextView totalAmountText;
    private ExchangeRate exchangeRate;
    private CustomFontTextView checkboxText;
    private CustomFontTextView totalAmountNewText;
    private CustomFontTextView totalLkrAmountText;
    private LinearLayout recipientGetsLayout;
    private final JSONObject pendingJson = null;
    /**
     * Replaced by the DATA extra in onCreate; it drives the fee and total calculation, the adapter
     * rows and the JSON array built in submitTransferJob.
     */
    ArrayList<TransferAccount> transferAccounts = new ArrayList<>();
    /**
     * Holds the password typed into EnterPasswordDialogFragment and is sent as the first argument
     * of the transfer job; it stays empty when the user confirms with the device credential
     * instead.
     */
    private String transferReference = "";
    /**
     * Set by whichever of PaySessionResult or CreatePaymentGatewaySessionEvent succeeds last, and
     * passed on to ThreeDSWebViewActivity or to CardSessionUpdateJob and Mpg3dsJob.
     */
    private String sessionId = "";
    /**
     * Filled from the PaySessionResult, but createPaymentSession overwrites it with a random
     * 8-character value; submitTransferJob sends whichever value was set last, and the same holds
     * for transactionId.
     */
    private String orderId = "";
    private String transactionId = "";
    private String generatedId = "";
    /**
     * Defaults to "LKR", but onCreate replaces it with the card's currency code, or "USD" without
     * a card, whenever DATA is supplied.
     */
    String currency = "LKR";
    private String transferNote = "";
    /**
     * Sum of the account amounts plus the payable fee, computed once in onCreate; this is the
     * amount the session and gateway jobs receive.
     */
    private double totalPayable = 0.0d;
    /**
     * Accumulated with += in onCreate, so it relies on starting at zero for each new activity
     * instance.
     */
    private double totalAmount = 0.0d;
    private boolean fromResend = false;
    /**
     * Used only when it is positive and below the full fee; otherwise the full fee applies.
     */
    private double discountedFee = 0.0d;
    /**
     * Subtracted from totalAmount before the conversion shown on the LKR total line.
     */
    private double totalFee = 0.0d;
    /**
     * A non-empty value switches the screen to pay mode: the recipient section is hidden, the
     * button reads pay, and PaymentSubmitJob is used instead of ForeignMtTransferJob.
     */
    private String payRequestId = "";

    @Override
    public void setTabSelected(boolean isSelected) {
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean isVisible) {
    }

    @Override
    public void onBackClicked() {
        // -1 is Activity.RESULT_OK, so the caller sees OK for this back action just as for the
        // hardware back; Cancel finishes without setting any result.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Cancelling the dialog leaves all state untouched, so the user can press Next again.
     */
    @Override
    public void onPasswordCancelled(Boolean isOtp) {
    }

    @Override
    public void onDrawerClicked() {
        this.drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onPasswordEntered(String password, Boolean isOtp) {
        // The typed password becomes the transfer reference for the transfer job; the isOtp flag
        // is ignored.
        this.transferReference = password;
        onSecurityConfirmed();
    }

    @Override
    public void onNotificationsUpdated() {
        String notificationsRaw = this.preferences.getString("in_app_notifications", "");
        // Notifications are stored as one string separated by "\n \n", so "a\n \nb" counts 2; the
        // length check matters because splitting an empty string yields one element, not zero.
        int notificationCount = notificationsRaw.length() > 0 ? notificationsRaw.split("\n \n").length : 0;
        if (this.navigationDrawerView != null) {
            this.navigationDrawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            this.navigationDrawerView
                    .addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notificationCount));
        }
    }

    private void confirmSecurityCredentials() {
        // When USER_SECURITY_OPTION is 1 the app's own password dialog is shown and
        // onPasswordEntered continues the flow; any other value, including the default 0, goes to
        // the device lock check.
        if (this.preferences.getInt(AppConstants.USER_SECURITY_OPTION, 0) == 1) {
            EnterPasswordDialogFragment.newInstance("", "", false)
                    .show(getSupportFragmentManager(), "enter_acount_password_dialog_fragment");
            return;
        }
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // With a secure keyguard the system screen confirms the PIN, pattern or password; a
        // RESULT_OK for DEVICE_CREDENTIALS_REQUEST_CODE in onActivityResult then calls
        // onSecurityConfirmed.
        if (km.isKeyguardSecure()) {
            startActivityForResult(km.createConfirmDeviceCredentialIntent(getString(R.string.password_confirmation),
                    getString(R.string.password_pin_confirmation)), AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE);
        } else {
            // Without any device lock the transfer is refused: stored payment methods are deleted
            // when the preference flag is set, and a dialog states that device security is
            // mandatory.
            if (this.preferences.getBoolean("delete_all_payment_options_for_user", false)) {
                this.jobManager.addJobInBackground(new DeleteAllPaymentMethodsJob());
            }
            showErrorDialog(this, "",
                    getResources().getString(R.string.device_security_is_mandatory),
                    getResources().getString(R.string.ok),
                    "", null, Boolean.FALSE, 0, false, 0L, false);
        }
    }

    private void onSecurityConfirmed() {
        // Both confirmation paths, app password and device credential, meet here before the
        // payment starts.
        submitForeignTransfer();
    }

    private void submitForeignTransfer() {
        // Requires selectedCard to be non-null. The amount is sent as "" plus a double, so 153.0
        // becomes "153.0"; the loading indicator stays up until the PaySessionResult handler hides
        // it.
        showLoading();
        this.jobManager.addJobInBackground(new CreateUpdateSessionJob("" + this.totalPayable,
                this.currency,
                this.selectedCard.getCardId(),
                AppConstants.THREE_DS_TYPE_SMH));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 8101 is the request code used for ThreeDSWebViewActivity; only RESULT_OK with a "result"
        // extra equal to SUCCESS, ignoring case, submits the transfer, and an OK result without
        // that extra does nothing.
        if (requestCode == 8101 && resultCode == RESULT_OK) {
            if (data.hasExtra("result")) {
                if (data.getStringExtra("result").equalsIgnoreCase(AppConstants.SUCCESS)) {
                    submitTransferJob();
                    return;
                } else {
                    showErrorDialog(this, null, getString(R.string.default_error_message),
                            getResources().getString(R.string.ok),
                            null, null, Boolean.TRUE, 0, false, 0L, false);
                    return;
                }
            }
            return;
        }
        // A cancelled credential screen returns a non-OK code, so nothing further happens.
        if (requestCode == AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE && resultCode == RESULT_OK) {
            onSecurityConfirmed();
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreateAndUpdateSessionFMTWebJobCompletedEvent(PaySessionResult paySessionResultCallback) {
        hideLoading();
        // On success the ids are stored and forwarded to ThreeDSWebViewActivity, whose outcome
        // returns to onActivityResult under request code 8101.
        if (paySessionResultCallback.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            this.sessionId = paySessionResultCallback.getSessionId();
            this.orderId = paySessionResultCallback.getOrderId();
            this.transactionId = paySessionResultCallback.getTransactionId();
            Intent intent = new Intent(this, ThreeDSWebViewActivity.class);
            intent.putExtra("sessionId", this.sessionId);
            intent.putExtra("transactionId", this.transactionId);
            intent.putExtra("orderId", this.orderId);
            intent.putExtra("type", AppConstants.THREE_DS_TYPE_SMH);
            startActivityForResult(intent, 8101);
            return;
        }
        // On failure the result's orderId field is shown as the message when it holds text; null,
        // empty or the literal "null" fall back to the default error message.
        showErrorDialog(this,
                null,
                (paySessionResultCallback.getOrderId() == null || paySessionResultCallback.getOrderId().equalsIgnoreCase("") || paySessionResultCallback.getOrderId().equalsIgnoreCase("null"))
                        ? getString(R.string.default_error_message) : paySessionResultCallback.getOrderId(),
                getResources().getString(R.string.ok),
                null, null, Boolean.TRUE, 0, false, 0L, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_foreign_fund_transfer_confirmation);
        this.recipientGetsLayout = findViewById(R.id.llRecipientGets);
        this.checkboxText = findViewById(R.id.tvCheckboxText);
        this.accountsRecyclerView = findViewById(R.id.rvTransferAccounts);
        this.nextButton = findViewById(R.id.btnNext);
        this.cancelButton = findViewById(R.id.btnCancel);
        this.savedAmountText = findViewById(R.id.tvYouSaved);
        this.termsCheckBox = findViewById(R.id.checkbox1);
        this.amountText = findViewById(R.id.tvAmount);
        this.totalAmountText = findViewById(R.id.tvTotalAmount);
        this.totalAmountNewText = findViewById(R.id.tvTotalAmountNew);
        this.totalLkrAmountText = findViewById(R.id.tvTotalLKRAmount);
        this.cancelButton.setOnClickListener(new CancelClickListener());
        this.checkboxText.setOnClickListener(new TermsClickListener());
        this.termsCheckBox.setOnCheckedChangeListener(new TermsCheckedChangeListener());
        // The button starts disabled and only TermsCheckedChangeListener enables it, so the terms
        // box must be ticked before Next does anything.
        updateNextButtonState(false);

        // Setup navigation drawer
        this.navigationDrawerView = findViewById(R.id.drawerView);
        this.drawerLayout = findViewById(R.id.drawerLayout);
        this.drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        replaceFragment(this.drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupNavigationDrawer(this.navigationDrawerView, this.drawerLayout);

        // Setup RecyclerView with Adapter
        this.accountsRecyclerView.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false));
        this.accountsAdapter = new ForeignTransferAdapter(this);
        this.accountsRecyclerView.setAdapter(this.accountsAdapter);
        this.accountsAdapter.setListener(
                new ForeignTransferAdapter.ForeignTransferListener() {
                });

        hideKeyboardFromFocus(this);


        // Everything below reads the launching intent; without DATA the totals, currency and
        // adapter keep their defaults.
        if (getIntent().getExtras() != null) {
            if (getIntent().hasExtra("payRequestId")) {
                this.payRequestId = getIntent().getStringExtra("payRequestId");
                // An empty payRequestId keeps the normal transfer layout and button text.
                if (!this.payRequestId.equalsIgnoreCase("")) {
                    this.recipientGetsLayout.setVisibility(View.GONE);
                    this.nextButton.setText(getString(R.string.pay));
                }
            }
            if (getIntent().hasExtra("TOTAL_FEE")) {
                this.totalFee = getIntent().getDoubleExtra("TOTAL_FEE", 0.0d);
            }
            if (getIntent().hasExtra("DISCOUNTED_FEE")) {
                this.discountedFee = getIntent().getDoubleExtra("DISCOUNTED_FEE", 0.0d);
            }
            if (getIntent().hasExtra("isFromResend")) {
                this.fromResend = getIntent().getBooleanExtra("isFromResend", false);
            }
            if (getIntent().hasExtra("DATA")) {
                if (getIntent().hasExtra("SELECTED_CARD")) {
                    this.selectedCard = (PaymentCard) getIntent().getSerializableExtra("SELECTED_CARD");
                }
                this.transferAccounts = (ArrayList) getIntent().getSerializableExtra("DATA");
                // Computed without a target view, this value acts as the full fee that the
                // discounted fee is compared against.
                double totalFXTransfer = CryptoUtils.calculateTransferTotal(this.transferAccounts, null, this.selectedCard);
                // The discounted fee is shown only when it is positive and smaller than the full
                // fee; otherwise the full fee is written into amountText.
                if (this.discountedFee > 0.0d && totalFXTransfer > this.discountedFee) {
                    this.amountText.setText(String.format(Locale.ENGLISH, (this.selectedCard != null ? this.selectedCard.getCurrencyCode() : "USD") + " %.2f", this.discountedFee));
                } else {
                    // Also writes the total into amountText
                    CryptoUtils.calculateTransferTotal(this.transferAccounts, this.amountText, this.selectedCard);
                }
                totalFXTransfer = CryptoUtils.calculateTransferTotal(this.transferAccounts, null, this.selectedCard);
                // Sums every account amount, e.g. accounts of 100 and 50 give totalAmount 150.
                Iterator it = this.transferAccounts.iterator();
                while (it.hasNext()) {
                    this.totalAmount += ((TransferAccount) it.next()).getAmount();
                }
                double payableFee = this.discountedFee;
                // Same rule as above: a discount of 3.00 against a full fee of 5.00 gives
                // payableFee 3.00, while a discount of 0, or of 5.00 or more, leaves payableFee at
                // 5.00.
                if (!(payableFee > 0.0d) || !(payableFee < totalFXTransfer)) {
                    payableFee = totalFXTransfer;
                }
                // With those numbers the saving is 2.00, shown in the card currency or USD; a zero
                // saving hides the line.
                double savedAmount = totalFXTransfer - payableFee;
                if (savedAmount != 0.0d) {
                    this.savedAmountText.setVisibility(View.VISIBLE);
                    this.savedAmountText.setText(String.format(Locale.ENGLISH, getString(R.string.you_saved_usd), new Object[]{this.selectedCard != null ? this.selectedCard.getCurrencyCode() : "USD", String.format(Locale.ENGLISH, "%.2f", savedAmount)}));
                } else {
                    this.savedAmountText.setVisibility(View.GONE);
                }
                // Example: 150 in transfers plus a payable fee of 3.00 gives totalPayable 153.
                this.totalPayable = this.totalAmount + payableFee;
                this.totalAmountText.setText(String.format(Locale.ENGLISH, (this.selectedCard != null ? this.selectedCard.getCurrencyCode() : "USD") + " %.2f", new Object[]{Double.valueOf(this.totalAmount)}));
                this.currency = this.selectedCard != null ? this.selectedCard.getCurrencyCode() : "USD";
                if (getIntent().hasExtra("EXCHANGE_RATE")) {
                    this.exchangeRate = (ExchangeRate) getIntent().getSerializableExtra("EXCHANGE_RATE");
                }
                Locale locale = Locale.ENGLISH;
                Object[] objArr = new Object[1];
                objArr[0] = Double.valueOf(this.totalAmount);
                this.totalAmountNewText.setText(String.format(locale, (this.selectedCard != null ? this.selectedCard.getCurrencyCode() : "USD") + " %.2f", objArr));
                // The rate is read unconditionally, so EXCHANGE_RATE must accompany DATA; e.g. a
                // rate of 300 with totalAmount 150 and totalFee 0 shows LKR 45000, formatted by
                // CryptoUtils.formatAmount.
                this.totalLkrAmountText.setText(getString(R.string.lkr) + " "
                        + CryptoUtils.formatAmount(this.exchangeRate.getLkrAmount() * (this.totalAmount - this.totalFee)));
                this.accountsAdapter.currency = this.selectedCard;
                this.accountsAdapter.setExchangeRate(this.exchangeRate);
                this.accountsAdapter.setTransfers(this.transferAccounts);
                this.accountsAdapter.setRequesterNote(this.payRequestId);
                this.accountsAdapter.notifyDataSetChanged();
            }
        }
        this.nextButton.setOnClickListener(new NextClickListener());
        setKeyboardVisibilityListener(this);
        // Called again after the data is loaded, so the button is always disabled when the screen
        // first appears, whatever the extras.
        updateNextButtonState(false);
    }

    /**
     * Finishes without setResult, unlike the two back actions.
     */
    class CancelClickListener implements View.OnClickListener {
        CancelClickListener() {
        }

        @Override
        public void onClick(View view) {
            ForeignFundTransferConfirmationActivity.this.finish();
        }
    }

    /**
     * Opens the terms screen only; it does not tick the box.
     */
    class TermsClickListener implements View.OnClickListener {
        TermsClickListener() {
        }

        @Override
        public void onClick(View view) {
            ForeignFundTransferConfirmationActivity.this.startActivity(new Intent(ForeignFundTransferConfirmationActivity.this, MoneyTransferCommonTermsActivity.class));
        }
    }

    /**
     * Ticking enables Next and unticking disables it again.
     */
    class TermsCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        TermsCheckedChangeListener() {
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            ForeignFundTransferConfirmationActivity.this.updateNextButtonState(isChecked);
        }
    }

    /**
     * Next starts the security confirmation, never the payment directly.
     */
    class NextClickListener implements View.OnClickListener {
        NextClickListener() {
        }

        @Override
        public void onClick(View view) {
            ForeignFundTransferConfirmationActivity.this.confirmSecurityCredentials();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreatePaymentGatewaySessionWebJobCompletedEvent(CreatePaymentGatewaySessionEvent CreatePaymentGatewaySessionEventCallback) {
        // Success stores the new sessionId and starts CardSessionUpdateJob with the card id and
        // prefix; loading stays visible for the next step.
        if (CreatePaymentGatewaySessionEventCallback.getStatus() != null && CreatePaymentGatewaySessionEventCallback.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            this.sessionId = CreatePaymentGatewaySessionEventCallback.getSessionId();
            this.jobManager.addJobInBackground(new CardSessionUpdateJob(this.sessionId, this.selectedCard.getCardId(), this.selectedCard.getPrefix(), AppConstants.THREE_DS_TYPE_SMH));
        } else if (CreatePaymentGatewaySessionEventCallback.getStatus() != null && CreatePaymentGatewaySessionEventCallback.getStatus().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            hideLoading();
            startActivity(new Intent(this, UserBlockedActivity.class));
            finish();
        } else if (CreatePaymentGatewaySessionEventCallback.getStatus() != null && CreatePaymentGatewaySessionEventCallback.getStatus().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            hideLoading();
            openMaintenance("");
        } else {
            // Any other outcome, including a null status, shows the event's message, or the
            // default message when that message is empty.
            hideLoading();
            showErrorDialog(this,
                    null,
                    !CreatePaymentGatewaySessionEventCallback.getMessage().equalsIgnoreCase("") ? CreatePaymentGatewaySessionEventCallback.getMessage() : getString(R.string.default_error_message),
                    getResources().getString(R.string.ok),
                    null, null, Boolean.TRUE, 0, false, 0, false);
        }
    }

    /**
     * Only when enableBack is true is the transaction put on the back stack, under the tag; any
     * exception is printed and swallowed, so onCreate carries on.
     */
    private void replaceFragment(Fragment fragment, int containerId, boolean enableBack, String tag) {
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(containerId, fragment);
            if (enableBack) {
                fragmentTransaction.addToBackStack(tag);
            }
            fragmentTransaction.commit();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void createPaymentSession() {
        // Both ids are the first group of a random UUID, the text before the first '-', which is 8
        // hex characters such as "3f2a9c1b".
        this.orderId = UUID.randomUUID().toString();
        this.orderId = this.orderId.substring(0, this.orderId.indexOf('-'));
        this.transactionId = UUID.randomUUID().toString();
        this.transactionId = this.transactionId.substring(0, this.transactionId.indexOf('-'));
        this.generatedId = CryptoUtils.generateTimestamp();
        DecimalFormat df = new DecimalFormat("#.##");
        // "#.##" with CEILING rounds up to two decimals and drops trailing zeros: 153.001 becomes
        // "153.01" and 153.0 becomes "153".
        df.setRoundingMode(RoundingMode.CEILING);
        // DecimalFormat uses the default locale, so the replace turns a comma decimal separator
        // into a dot; the card prefix is passed as the userId parameter.
        requestPaymentGatewaySession(this.sessionId, df.format(this.totalPayable).replace(",", "."), this.currency, this.generatedId, this.selectedCard.getPrefix());
    }

    private void openTransferResult(boolean SUCCESS,
                                    String accountType,
                                    String accountOrMobileNumber,
                                    String productType,
                                    boolean requestMoneyContact,
                                    JSONObject transferAccountJson,
                                    String rewardsJson,
                                    ArrayList<Beneficiary> beneficiaries,
                                    ArrayList<Beneficiary> failedBeneficaries) {
        // The transactionId extra is always sent empty, and trialEnabled and
        // hideCheckTransactionsBtn are always false.
        Intent intent = new Intent(this, MoneyTransferSuccessResultActivity.class);
        intent.putExtra("SUCCESS", SUCCESS);
        intent.putExtra("action", accountType);
        intent.putExtra("transactionId", "");
        intent.putExtra("accountOrMobileNumber", accountOrMobileNumber);
        intent.putExtra("productType", productType);
        intent.putExtra("shouldSaveContact", requestMoneyContact);
        intent.putExtra("trialEnabled", false);
        intent.putExtra("hideCheckTransactionsBtn", false);
        intent.putExtra("DATA", beneficiaries);
        intent.putExtra("FAILED_DATA", failedBeneficaries);
        // Reward points are copied only when rewardsJson is non-null and the keys exist; a parse
        // error is ignored and the screen opens without them.
        if (rewardsJson != null) {
            try {
                JSONObject jsonObject = new JSONObject(rewardsJson);
                if (jsonObject.has("cashbackAmountInPoints")) {
                    intent.putExtra("cashbackAmountInPoints", jsonObject.getDouble("cashbackAmountInPoints"));
                }
                if (jsonObject.has("surpriseAmountInPoints")) {
                    intent.putExtra("surpriseAmountInPoints", jsonObject.getDouble("surpriseAmountInPoints"));
                }
            } catch (Exception e) {
            }
        }
        // Started for result with request code 65, which onActivityResult here does not handle.
        startActivityForResult(intent, 65);
    }

    private void requestPaymentGatewaySession(String sessionId, String amount, String currency, String generatedId, String userId) {
        // Without a network the chain stops here: loading is hidden and a snackbar reports the
        // missing connection.
        if (requiresNetwork()) {
            this.jobManager.addJobInBackground(new Mpg3dsJob(sessionId, amount, currency, generatedId, userId, Boolean.FALSE, AppConstants.THREE_DS_TYPE_SMH));
        } else {
            hideLoading();
            showSnackbar(this.nextButton, getString(R.string.no_internet_connetion));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostForeignMoneyTransferWebJobCompletedEvent(GroupedResult groupedResultCallback) {
        hideLoading();
        // Success opens the result screen with the primary list as beneficiaries and the secondary
        // list as failed ones; a failure shows the note, or the default message when the note is
        // null or empty.
        if (groupedResultCallback.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            openTransferResult(true, "0", "", "150", false, new JSONObject(), null, groupedResultCallback.getPrimary(), groupedResultCallback.getSecondary());
        } else if (groupedResultCallback.getNote() == null || groupedResultCallback.getNote().equalsIgnoreCase("")) {
            showErrorDialog(this,
                    null,
                    getString(R.string.default_error_message),
                    getResources().getString(R.string.ok),
                    null, null, Boolean.FALSE, 0, false, 0, false);
        } else {
            showErrorDialog(this,
                    null,
                    groupedResultCallback.getNote(),
                    getResources().getString(R.string.ok),
                    null, null, Boolean.FALSE, 0, false, 0, false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws when a subscriber registers twice; the catch ignores that and any other
        // error.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable th) {

        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // After unregistering, non-sticky events posted while the screen is stopped never reach
        // these handlers.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onUpdateMPGSessionWebJobCompletedEvent(SingleText singleTextCallback) {
        // A plain @Subscribe runs on the posting thread, so the body moves to the UI thread before
        // touching dialogs or starting the next job.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (singleTextCallback.getText().equalsIgnoreCase(AppConstants.SUCCESS)) {
                    createPaymentSession();
                } else {
                    hideLoading();
                    showErrorDialog(ForeignFundTransferConfirmationActivity.this,
                            null,
                            getString(R.string.default_error_message),
                            getResources().getString(R.string.ok),
                            null, null, Boolean.FALSE, 0, false, 0L, false);
                }
            }
        });
    }

    @Subscribe
    public void onCargillsUpdateMPGSessionWebJobCompletedEvent(TargetHolder targetHolderCallback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (targetHolderCallback.getTarget().equalsIgnoreCase(AppConstants.SUCCESS)) {
                    createPaymentSession();
                } else {
                    hideLoading();
                    showErrorDialog(ForeignFundTransferConfirmationActivity.this,
                            null,
                            getString(R.string.default_error_message),
                            getResources().getString(R.string.ok),
                            null, null, Boolean.FALSE, 0, false, 0L, false);
                }
            }
        });
    }

    /**
     * The enabled state and the drawable always change together, so the button looks inactive
     * whenever it is disabled.
     */
    public void updateNextButtonState(boolean isEnabled) {
        if (isEnabled) {
            this.nextButton.setEnabled(true);
            this.nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
            return;
        }
        this.nextButton.setEnabled(false);
        this.nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
    }

    public void submitTransferJob() {
        showLoading();
        JSONArray transfers = new JSONArray();
        // This local total shadows the field and is rebuilt from the same accounts, so it excludes
        // the fee.
        double totalAmount = 0.0d;
        try {
            Iterator it = this.transferAccounts.iterator();
            while (it.hasNext()) {
                TransferAccount account = (TransferAccount) it.next();
                // Each account becomes one JSON object; e.g. amount 100 at a rate of 300 gives
                // lkr_amount 30000, and spaces are stripped from the mobile number taken from
                // getStatus.
                JSONObject transfer = new JSONObject();
                transfer.put("beneficiary_name", account.getTitle());
                transfer.put("account_number", account.getSubtitle());
                transfer.put("bank_code", account.getType().getBankCode());
                transfer.put("bank_name", account.getType().getBankName());
                transfer.put("amount", account.getAmount());
                transfer.put("lkr_amount", account.getAmount() * this.exchangeRate.getLkrAmount());
                transfer.put("mobile_number", account.getStatus().replace(" ", ""));
                transfer.put("note", account.getDate());
                transfer.put("requestersNote", account.getReference());

                totalAmount += account.getAmount();
                transfers.put(transfer);
            }
        } catch (Exception e) {
            hideLoading();
            showErrorDialog(this,
                    null,
                    getString(R.string.default_error_message),
                    getResources().getString(R.string.ok),
                    null, null, Boolean.FALSE, 0, false, 0L, false);
            return;
        }
        // An empty payRequestId sends ForeignMtTransferJob, otherwise PaymentSubmitJob with two
        // fixed extra arguments; both parse the card id with Integer.parseInt, which throws
        // NumberFormatException for a non-numeric id.
        if (this.payRequestId.equalsIgnoreCase("")) {
            this.jobManager.addJobInBackground(new ForeignMtTransferJob(this.transferReference, this.transactionId, Integer.parseInt(this.selectedCard.getCardId()), totalAmount, this.transferNote, transfers.toString(), this.exchangeRate.getId(), this.orderId));
        } else {
            this.jobManager.addJobInBackground(new PaymentSubmitJob(this.transferReference, this.transactionId, Integer.parseInt(this.selectedCard.getCardId()), totalAmount, this.transferNote, transfers.toString(), this.exchangeRate.getId(), this.orderId, 0, 1));
        }
    }
}
