/*
 * Lists the user's bank accounts and drives their verification and payment flows. Network work is
 * queued as background jobs on jobManager, and replies reach the @Subscribe handlers, which only
 * receive events while registered between onStart and onStop; child screens answer through
 * onActivityResult by request code. Tapping an account's verification area opens the selfie upload
 * or the random-amount screen, and a successful random-amount result starts authorization through
 * MTAuthorizeRunnable and MTAuthorizeCallback, then sendVerifyAccountRequest, and a successful
 * CodeLabel reply opens the selfie upload, after which the list reloads. Payments go from
 * confirmPayment through a password dialog or the device credential screen to one of three submit
 * methods, with the choice and amount kept in fields between steps.
 */
package com.zenvinix.mobile.activity;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.ManageAccountAdapter;
import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.dialog.DrawerMenuFragment;
import app.dialog.EnterPasswordDialogFragment;
import app.dialog.PaymentMethodsFragment;
import app.events.AccountStatusEvent;
import app.events.BankAccountsEvent;
import app.events.CodeLabel;
import app.events.CodedLabelCount;
import app.events.CodedTally;
import app.events.ConnectionSettings;
import app.events.CreatePaymentGatewaySessionEvent;
import app.events.DeleteAccountEvent;
import app.events.KeyValueEntry;
import app.events.ListingGroup;
import app.events.TargetHolder;
import app.events.UpdateIsDefaultEvent;
import app.jobs.BuyPointsJob;
import app.jobs.BuyPointsJob2;
import app.jobs.CardSessionUpdateJob;
import app.jobs.CardStatusUpdateJob;
import app.jobs.ChallengeDefaultJob;
import app.jobs.CheckDeviceSignatureJob;
import app.jobs.DeleteAllPaymentMethodsJob;
import app.jobs.DeleteJustPayDataJob;
import app.jobs.GetBankAccountsJob;
import app.jobs.JustPayChallengeJob;
import app.jobs.Mpg3dsJob;
import app.jobs.MpgSessionJob;
import app.model.AccountInfo;
import app.model.BankAccount;
import app.model.FavoriteAction;
import app.model.ItemInfo;
import app.model.PaymentCard;
import app.model.PointsSummary;
import app.model.ProfileUpdate;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;

import notification.NotificationHelper;
import app.listeners.AccountListener;
import listeners.ConfirmListener;
import app.trust.TrustManager;
import callbacks.EnrollCallback;
import analytics.AnalyticsEvent;

import android.view.Gravity;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class MTVerifyAccountIntermediateActivity extends BaseActivity
        implements DrawerMenuFragment.DrawerListener,
        PaymentMethodsFragment.Listener,
        EnterPasswordDialogFragment.OnEnterPasswordInteractionListener {

    private static final String TAG = "MTVerifyAccountIntermediateActivity";

    private RecyclerView paymentMethodList;

    private ProgressBar progressBar;

    private DrawerMenuFragment drawerMenuFragment;
    private PlaceHolderView placeHolderView;
    private ManageAccountAdapter paymentMethodAdapter;

    /**
     * Shared session from TrustManager.getInstance in onCreate; package-private because
     * MTAuthorizeRunnable calls its verify, and the challenge handler uses it to enrol.
     */
    TrustManager userSession;
    private String userId = "";
    /**
     * accountId and jpUserId are package-private for MTAuthorizeCallback; both start empty and are
     * set only when the user takes the random-amount branch of the verification tap.
     */
    String accountId = "";
    String jpUserId = "";
    /**
     * Option chosen in confirmPayment; the submit methods, event handlers and analytics
     * dereference it, so they rely on confirmPayment having run first.
     */
    private PaymentCard selectedAccount;
    private BankAccount selectedBankAccount;
    private PaymentMethodsFragment paymentMethodsFragment;
    private String accountRef;
    private String sessionId;
    private String gatewaySessionId;
    private String referenceId;

    private DrawerLayout drawerLayout;
    private LinearLayout bankAccountsLayout;

    private AlertDialog.Builder alertBuilder;
    private AlertDialog alertDialog;
    boolean needsRetry = true;
    /**
     * Server id of the last tapped account as text; the CodeLabel handler opens the selfie upload
     * for this value.
     */
    private String jpId = "";
    /**
     * Voucher amount read from request 100's VALUE extra; jobs get it as text, so 500 is sent as
     * "500.0".
     */
    private double amount;

    /**
     * loadBankAccounts replaces this with an empty list and the BankAccountsEvent handler appends
     * to it, so each reply should follow a reload or entries repeat.
     */
    private ArrayList<BankAccount> bankAccountList = new ArrayList<>();
    /**
     * Last password from onPasswordEntered; the device-credential path sends an empty code instead
     * of reading this.
     */
    private String verificationCode = "";

    /**
     * Package-private; the buy-points handler subtracts it from maxAmount to get the purchasable
     * ceiling.
     */
    double reservedAmount = 0;

    /**
     * Set by confirmPayment and passed as BuyPointsJob2's last argument.
     */
    private double payAmount = 0d;
    /**
     * Set in onCreate as the PP_MAX_AMOUNT preference times 100, e.g. "1000" gives 100000.0;
     * messages divide by 100 to show it again.
     */
    private double maxAmount = 0d;
    /**
     * Empty until startPaymentTransaction sets it to the first group of a random UUID; forwarded
     * to the payment result screen.
     */
    private String transactionId = "";

    /**
     * Latest ConnectionSettings reply, cleared whenever submitTransaction starts.
     */
    private ConnectionSettings verifyTransaction = null;

    private boolean isFromDashboardAddCard = false;

    /**
     * From the fromSplash extra; when true, both back paths open DashboardActivity instead of
     * returning RESULT_OK.
     */
    private boolean isFromSplash = false;

    /**
     * Queues BuyPointsJob2 with the amount as text, the server id of the card's BankAccount, the
     * security code and payAmount, so paymentCard must have account details. Offline, the loader
     * is hidden and the no-connection snackbar shown.
     */
    private void submitCardPayment(PaymentCard paymentCard, String paidCurrency, String securityCode) {
        if(requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new BuyPointsJob2("" + amount, "" + paymentCard.getAccountDetails().getId(), securityCode, payAmount));
        } else {
            hideLoading();
            showSnackbar(paymentMethodList, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Like submitCardPayment but queues BuyPointsJob with the card id and sessionId, which stays
     * null until startPaymentTransaction runs.
     */
    private void submitAccountPayment(PaymentCard paymentCard, String securityCode) {
        if(requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new BuyPointsJob("" + amount, "" + paymentCard.getCardId(), securityCode, sessionId));
        } else {
            hideLoading();
            showSnackbar(paymentMethodList, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * ChallengeDefaultJob receives just the amount and card id; an empty cardId is replaced by
     * selectedAccount's, so selectedAccount must be set. The loader is hidden before the network
     * check, so no spinner shows while the job runs.
     */
    private void submitTransaction(String amount, String cardId, String cardNo, String expiryMonth, String expiryYear, String paymentId, String securityCode, String payerId) {
        verifyTransaction = null;
        if(cardId.equalsIgnoreCase("")) {
            cardId = selectedAccount.getCardId();
        }
        boolean isNetwork = requiresNetwork();

        hideLoading();
        if(isNetwork) {
            jobManager.addJobInBackground(new ChallengeDefaultJob(amount, cardId));
        } else {
            showSnackbar(paymentMethodList, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Shows the loader and queues MpgSessionJob with the gateway type; the ConnectionSettings
     * handler calls this when a reply asks for a challenge and the payment source is empty or
     * INTERNET.
     */
    private void requestOtp() {
        boolean isNetwork = requiresNetwork();
        if(isNetwork) {
            showLoading();
            jobManager.addJobInBackground(new MpgSessionJob("55", AppConstants.PAYMENT_GATEWAY_TYPE));
        } else {
            showSnackbar(paymentMethodList, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Called by MTAuthorizeCallback when authorization fails with no retry left; queues a job for
     * the current jpUserId behind the loader.
     */
    void requestAccountVerification() {
        boolean isNetwork = requiresNetwork();
        if(isNetwork) {
            showLoading();
            jobManager.addJobInBackground(new DeleteJustPayDataJob(jpUserId));
        } else {
            showSnackbar(paymentMethodList, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Starts a full reload, run from onCreate, after successful delete, status, mandate and
     * default-switch replies, and after requests 66 and 301.
     */
    private void loadBankAccounts() {
        boolean isNetwork = requiresNetwork();
        if(isNetwork) {
            progressBar.setVisibility(View.VISIBLE);

            // Clear all bank accounts
            bankAccountList = new ArrayList<>();

            jobManager.addJobInBackground(new GetBankAccountsJob());
        } else {
            progressBar.setVisibility(View.GONE);
            showSnackbar(paymentMethodList, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Posted to the UI thread because MTAuthorizeCallback can call this from a non-UI callback
     * thread.
     */
    void sendVerifyAccountRequest() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean isNetwork = requiresNetwork();
                if(isNetwork) {
                    showLoading();
                    // Reached after authorization returns VERIFIED or UNKNOWN; uses the accountId
                    // and jpUserId stored when the account was tapped, plus the device id as
                    // userId.
                    jobManager.addJobInBackground(new CheckDeviceSignatureJob(accountId, userId, jpUserId, false));
                } else {
                    showSnackbar(paymentMethodList, getResources().getString(R.string.no_internet_connetion));
                }
            }
        });
    }

    /**
     * The parameter hides the field of the same name, though each caller passes that field. Queues
     * the challenge job with the device id and the fixed platform ANDROID; the CodedTally handler
     * then enrols and restarts authorization.
     */
    void requestAccountStatus(String jpUserId) {
        boolean isNetwork = requiresNetwork();
        if(isNetwork) {
            showLoading();
            jobManager.addJobInBackground(new JustPayChallengeJob(jpUserId, userId, "ANDROID"));
        } else {
            showSnackbar(paymentMethodList, getResources().getString(R.string.no_internet_connetion));
        }
    }


    /**
     * Created in a field initializer because registerForActivityResult must run before the
     * activity reaches STARTED; results go to handleAddCardResult.
     */
    ActivityResultLauncher<Intent> addCardLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        handleAddCardResult(result);
    });

    /**
     * Acts only on RESULT_OK whose data carries a result extra, so data must be non-null then;
     * SUCCESS opens PaymentResultActivity with request 233, any other value shows the add-card
     * failure dialog.
     */
    private void handleAddCardResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            Intent data = result.getData();
            if(data.hasExtra("result")) {
                String resultData = data.getStringExtra("result");
                if (resultData.equalsIgnoreCase(AppConstants.SUCCESS)) {
                    Intent intent = new Intent(this, PaymentResultActivity.class);
                    intent.putExtra("SUCCESS", true);
                    intent.putExtra("transactionId", transactionId);
                    intent.putExtra("IS_FROM_ADD_CARD", true);
                    intent.putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
                    intent.putExtra("isFromDashboardAddCard", isFromDashboardAddCard);
                    intent.putExtra("isAddingForeignCard", false);
                    intent.putExtra("fromManagePaymentMethods", true);
                    startActivityForResult(intent, 233);
                } else {
                    showErrorDialog(MTVerifyAccountIntermediateActivity.this, null, getString(R.string.add_card_3ds_failed_error),
                            getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
                }
            }
        }
    }

    /**
     * Request 1 comes back in onActivityResult: RESULT_OK moves on to the add-account result
     * screen with request 301, result code 11 shows the failed-mandate dialog.
     */
    private void openUploadSelfie(String jpAccountId) {
        Intent intent = new Intent(this, AddAccountUploadSelfieActivity.class);
        intent.putExtra("jpUserAccountId", jpAccountId);
        intent.putExtra("jpUserId", jpUserId);
        startActivityForResult(intent, 1);
    }

    /**
     * Exceptions, such as the IllegalStateException that commit throws once state is saved, are
     * printed and swallowed.
     */
    private void replaceFragment(Fragment fragment, int id, boolean isWithAnimation, String tag) {
        try {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction ft = manager.beginTransaction();
            ft.replace(id, fragment);
            if (isWithAnimation) {
                // Only when the flag is true is the transaction added to the back stack, with
                // the tag as the entry's name.
                ft.addToBackStack(tag);
            }
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Not cancelable, so the user can leave only through the two buttons, and listener must be
     * non-null. The positive button calls onConfirm before closing; the negative closes before
     * onCancel. Each call replaces alertBuilder and alertDialog.
     */
    protected void showConfirmDialog(Context context, String title, String content, String okText, ConfirmListener listener) {
        alertBuilder = new AlertDialog.Builder(context);
        if (title != null) {
            alertBuilder.setTitle(title);
        }
        alertBuilder.setMessage(content).setCancelable(false).setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onConfirm();

                        dialog.cancel();
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                        listener.onCancel();
                    }
                });
        // create alert dialog
        alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    @Override
    public void showAddAccount() {
        // Nothing happens unless isScreenLockSet returns true; the add-account screen is started
        // with request 71 and the profile origin.
        if(isScreenLockSet()) {
            Intent intent;
            intent = new Intent(this, AddBankAccountCargillsActivity.class);
            intent.putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
            startActivityForResult(intent, 71);
        }
    }

    private void startPaymentTransaction() {
        // Keeps only the first dash-separated group of a fresh UUID, e.g. "3f2a9c1e-7b..." becomes
        // "3f2a9c1e"; the same is done for transactionId.
        referenceId = UUID.randomUUID().toString();
        referenceId = referenceId.substring(0, referenceId.indexOf('-'));
        transactionId = UUID.randomUUID().toString();
        transactionId = transactionId.substring(0, transactionId.indexOf('-'));
        sessionId = CryptoUtils.generateTimestamp();
        // Adds the first element of calculateFees to the amount, e.g. 1000 with a first fee of 25
        // sends "1025.0" in LKR; gatewaySessionId and selectedAccount come from the earlier
        // session step.
        double cardLoadTax = amount + (CryptoUtils.calculateFees(preferences, selectedAccount, amount)[0]);
        createPaymentSession(gatewaySessionId, "" + cardLoadTax, "LKR", sessionId, selectedAccount.getPrefix());
    }

    /**
     * Stores the choice, then chooses how the user confirms: security option 1 shows the password
     * dialog, answered in onPasswordEntered; otherwise the device credential screen opens,
     * answered in onActivityResult. Without a secure lock screen, bank accounts are refused with
     * the device-security dialog, while other options go straight to submitTransaction with the
     * last verificationCode.
     */
    @Override
    public void confirmPayment(PaymentCard paymentOption, String paidCurrency, double payAmount) {
        this.payAmount =  payAmount;
        selectedAccount = paymentOption;
        accountRef = paidCurrency;

        Intent confirmIntent = null;
        if (paymentOption.isAccount()) {
            if (preferences.getInt(AppConstants.USER_SECURITY_OPTION, 0) == 1) {
                FragmentManager fm = getSupportFragmentManager();
                EnterPasswordDialogFragment enterPasswordDialogFragment = EnterPasswordDialogFragment.newInstance("", "", false);
                enterPasswordDialogFragment.show(fm, "enter_acount_password_dialog_fragment");
                return;
            } else {
                KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                if (!mKeyguardManager.isKeyguardSecure()) {
                    // Show a message that the user hasn't set up a lock screen.
                    if(preferences.getBoolean("delete_all_payment_options_for_user", false)) {
                        // The delete-all job runs only when the
                        // delete_all_payment_options_for_user preference is true.
                        jobManager.addJobInBackground(new DeleteAllPaymentMethodsJob());
                    }
                    showErrorDialog(this, "", getResources().getString(R.string.device_security_is_mandatory),
                            getResources().getString(R.string.ok),"", null, false, 0, false, 0, false);
                    return;
                }
                // commit writes the card id and loyalty flag synchronously before the credential
                // screen starts.
                preferencesEditor.putString(AppConstants.SELECTED_CARD_ID, paymentOption.getCardId());
                preferencesEditor.putBoolean(AppConstants.IS_LOYALTY, paymentOption.isLoyaltyPoints());
                preferencesEditor.commit();
                confirmIntent = mKeyguardManager.createConfirmDeviceCredentialIntent(
                        getString(R.string.password_confirmation),
                        getString(R.string.password_pin_confirmation));
            }
        } else {
            if (preferences.getInt(AppConstants.USER_SECURITY_OPTION, 0) == 1) {
                FragmentManager fm = getSupportFragmentManager();
                EnterPasswordDialogFragment enterPasswordDialogFragment = EnterPasswordDialogFragment.newInstance("", "", false);
                enterPasswordDialogFragment.show(fm, "enter_acount_password_dialog_fragment");
                return;
            } else {
                KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                if(!mKeyguardManager.isKeyguardSecure()) {
                    if(paymentOption.isAccount()) {
                        submitCardPayment(selectedAccount, accountRef, verificationCode);
                    } else {
                        submitTransaction("" + amount, paymentOption.getCardId(), "", "", "", "", "", verificationCode);
                    }
                    return;
                }
                preferencesEditor.putString(AppConstants.SELECTED_CARD_ID, paymentOption.getCardId());
                preferencesEditor.putBoolean(AppConstants.IS_LOYALTY, paymentOption.isLoyaltyPoints());
                preferencesEditor.commit();
                confirmIntent = mKeyguardManager.createConfirmDeviceCredentialIntent(
                        getString(R.string.password_confirmation),
                        getString(R.string.password_pin_confirmation));
            }
        }
        // confirmIntent is non-null here, since every branch that leaves it unset returns first.
        startActivityForResult(confirmIntent, AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE);
    }

    @Override
    public void showAddCard() {
        if(isScreenLockSet()) {
            Intent intent = new Intent(this, AddCargillsCardActivity.class);
            // Starts the card screen with request 101 and a fixed AMOUNT extra of "1", only when a
            // screen lock is set.
            intent.putExtra("AMOUNT", "1");
            startActivityForResult(intent, 101);
        }
    }

    /**
     * Same as onBackPressed: from the splash path the dashboard opens, otherwise RESULT_OK goes
     * back to the caller; either way the screen finishes.
     */
    @Override
    public void onBackClicked() {
        if(isFromSplash) {
            startActivity(new Intent(this, DashboardActivity.class));
        } else {
            setResult(Activity.RESULT_OK);
        }
        finish();
    }

    @Override
    public void onPasswordCancelled(Boolean addCard) {
        //do nothing
    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Bank accounts go to submitCardPayment; for other options addCard true goes to
     * submitAccountPayment and false or null to submitTransaction. selectedAccount must already be
     * set.
     */
    @Override
    public void onPasswordEntered(String password, Boolean addCard) {
        verificationCode = password;
        if(selectedAccount.isAccount()) {
            submitCardPayment(selectedAccount, accountRef, verificationCode);
        } else if(Boolean.TRUE.equals(addCard)) {
            submitAccountPayment(selectedAccount, verificationCode);
        } else {
            submitTransaction("" + amount, selectedAccount.getCardId(), "", "", "", "", "", verificationCode);
        }
    }

    /**
     * Posts MTAuthorizeRunnable to the UI thread because the enrolment callbacks call this as well
     * as onActivityResult.
     */
    private void startAuthorization(boolean needsRetry) {
        runOnUiThread(new MTAuthorizeRunnable(this, needsRetry));
    }

    @Override
    public void onNotificationsUpdated() {
        // Counts notifications kept in one preference string split on "\n \n", e.g. "a\n \nb"
        // gives 2 and text without the separator gives 1; empty gives 0. The drawer row at
        // DRAWER_NOTIFICATION_POSITION is then replaced by one showing the count.
        String notifications = preferences.getString("in_app_notifications", "");
        int notificationCount = 0;
        if(notifications.length() > 0) {
            String[] notificationSplit = notifications.split("\n \n");
            notificationCount = notificationSplit.length;
        } else {
            notificationCount = 0;
        }
        if(placeHolderView != null) {
            int itemCount = AppConstants.DRAWER_NOTIFICATION_POSITION;
            placeHolderView.removeView(itemCount);
            placeHolderView.addView(itemCount, new DrawerNotificationItem(this, 8, this, notificationCount));
        }
    }


    /**
     * Dispatches by request code: 1 selfie upload, DEVICE_CREDENTIAL_REQUEST_CODE payment
     * confirmation, 100 voucher choice, 66 or 301 reload, 300 random-amount verification; other
     * codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent(this, JustPayAddAccountResultActivity.class);
                intent.putExtra("fromManagePaymentMethods", true);
                startActivityForResult(intent, 301);
            } else if(resultCode == 11) {
                showErrorDialog(MTVerifyAccountIntermediateActivity.this, null, getString(R.string.mandate_failed_error), "Ok", null, null, true, 0, false, 0, false);
            }
        } else if(requestCode == AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE) {
            if(resultCode == Activity.RESULT_OK) {
                // The credential screen replaces the password, so an empty code is sent.
                if(selectedAccount.isAccount()) {
                    submitCardPayment(selectedAccount, accountRef, "");
                } else {
                    submitTransaction("" + amount, selectedAccount.getCardId(), "", "", "", "", "", "");
                }
            }
        } else if(requestCode == 100) {
            if(resultCode == RESULT_OK) {
                // data must be non-null with a VALUE extra; the amount then opens the payment
                // sheet with fixed action values.
                amount = data.getExtras().getDouble("VALUE");
                showPaymentMethods("" +  amount, "", "135", "135", "", 0, new ItemInfo());
            }
        } else if(requestCode == 66 || (requestCode == 301 && resultCode == RESULT_OK)) {
            // 66 reloads whatever the result code; 301 only on RESULT_OK.
            loadBankAccounts();
        } else if(requestCode == 300 && resultCode == Activity.RESULT_OK) {
            // DATA "true", in any case, starts authorization allowing one retry; no data or any
            // other value goes straight to the account-status challenge.
            if(data != null && data.hasExtra("DATA") && data.getStringExtra("DATA").equalsIgnoreCase("true")) {
                startAuthorization(true);
            } else {
                requestAccountStatus(jpUserId);
            }
        }
    }

    private void showPaymentMethods(String amount, String currency, String actionTitle, String actionTextColor, String actionColor, double discountPrice, ItemInfo itemInfo) {
        // The show_buy_points_cards_list preference is passed through with fixed flags; the sheet
        // is shown by tag.
        paymentMethodsFragment = PaymentMethodsFragment.newInstance(amount, currency, actionTitle, actionTextColor, actionColor, false, discountPrice, itemInfo, true, true, preferences.getBoolean("show_buy_points_cards_list", false), true, "", "", null, false);

        paymentMethodsFragment.show(getSupportFragmentManager(), "show_payment_methods_fragment");
    }

    @Override
    public void onBackPressed() {
        if(isFromSplash) {
            startActivity(new Intent(this, DashboardActivity.class));
        } else {
            setResult(Activity.RESULT_OK);
        }
        finish();
    }

    /**
     * A SUCCESS target moves on to startPaymentTransaction, keeping the loader up; any other
     * target hides it and shows the default error. getTarget must be non-null.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCargillsUpdateMPGSessionWebJobCompletedEvent(TargetHolder event) {
        if(event.getTarget().equalsIgnoreCase(AppConstants.SUCCESS)) {
            startPaymentTransaction();
        } else {
            hideLoading();
            showErrorDialog(MTVerifyAccountIntermediateActivity.this, null, getString(R.string.default_error_message), "Ok", null, null, false, 0, false, 0, false);
        }
    }

    /**
     * Routes on the reply's host, compared ignoring case with null matching nothing.
     * CHALLENGE_PAYMENT requests an OTP session and PROCEED submits the account payment, each only
     * for an empty or INTERNET payment source; rejected or blacklisted replies open block screens,
     * and FAILURE or other values show errors. A challenge or proceed reply with another payment
     * source falls through to the password dialog at the end.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckVerifyTransactionWebJobCompletedEvent(ConnectionSettings settings) {
        verifyTransaction = settings;
        hideLoading();
        if (settings.getHost() != null && settings.getHost().equalsIgnoreCase(AppConstants.CHALLENGE_PAYMENT)) {
            if(selectedAccount.getPaymentSource().equalsIgnoreCase("") || selectedAccount.getPaymentSource().equalsIgnoreCase("INTERNET")) {
                requestOtp();
                return;
            }
        } else {
            if (settings.getHost() != null && settings.getHost().equalsIgnoreCase(AppConstants.PROCEED)) {
                if(selectedAccount.getPaymentSource().equalsIgnoreCase("") || selectedAccount.getPaymentSource().equalsIgnoreCase("INTERNET")) {
                    submitAccountPayment(selectedAccount, verificationCode);
                    return;
                }
            } else if(settings.getHost() != null && settings.getHost().equalsIgnoreCase(AppConstants.PAYMENT_REQUEST_REJECTED)) {
                // The IS_CUSTOM_VALUE_RELOAD flag is dropped on rejection, blacklisting and
                // FAILURE, but kept for other error replies.
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.commit();

                hideLoading();
                Intent intent = new Intent(MTVerifyAccountIntermediateActivity.this, PaymentsBlockedActivity.class);
                startActivity(intent);
                return;
            } else if(settings.getHost() != null && settings.getHost().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.commit();

                hideLoading();
                startActivity(new Intent(this, UserBlockedActivity.class));
                // Blacklisting also finishes this screen, while a rejection leaves it under
                // PaymentsBlockedActivity.
                finish();
                return;
            } else {
                if(settings.getHost() != null && settings.getHost().equalsIgnoreCase(AppConstants.FAILURE)) {
                    preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                    preferencesEditor.commit();

                    hideLoading();
                    showErrorDialog(MTVerifyAccountIntermediateActivity.this, null, getString(R.string.default_error_message), "Ok", null, null, false, 0, false, 0, false);
                } else {
                    hideLoading();
                    // getMode must be non-null; non-empty text is shown in place of the default
                    // message.
                    String message = !settings.getMode().equalsIgnoreCase("") ? settings.getMode() : getString(R.string.default_error_message);
                    showErrorDialog(MTVerifyAccountIntermediateActivity.this, null, message, "Ok", null, null, false, 0, false, 0, false);
                }
                return;
            }
        }

        hideLoading();
        FragmentManager fm = getSupportFragmentManager();
        // This dialog is created with true, while confirmPayment creates it with false.
        EnterPasswordDialogFragment enterPasswordDialogFragment = EnterPasswordDialogFragment.newInstance("", "", true);
        enterPasswordDialogFragment.show(fm, "enter_acount_password_dialog_fragment");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mt_verify_account_intermediate);
        // Double.parseDouble throws NumberFormatException if the stored limit is not a number.
        maxAmount =  Double.parseDouble(preferences.getString(AppConstants.PP_MAX_AMOUNT, "1000")) * 100;
        isFromSplash = getIntent().getBooleanExtra("fromSplash", false);

        progressBar = findViewById(R.id.pbBankAccount);
        progressBar.setVisibility(View.VISIBLE);

        bankAccountsLayout = findViewById(R.id.llBankAccounts);
        drawerLayout = findViewById(R.id.drawerLayout);
        paymentMethodList =  findViewById(R.id.myPaymentMethodRv);

        // userId holds the session's device id and is later sent in the signature and challenge
        // jobs.
        userSession = TrustManager.getInstance(getBaseContext());
        userId = userSession.getDeviceId();

        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        // false keeps the drawer menu out of the back stack.
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");

        placeHolderView = findViewById(R.id.drawerView);

        // A one-column vertical grid, laid out like a plain list.
        paymentMethodList.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false));
        paymentMethodAdapter = new ManageAccountAdapter(this);
        paymentMethodList.setAdapter(paymentMethodAdapter);

        paymentMethodAdapter.setListener(new AccountListener() {
            @Override
            public void onItemLongClicked(FavoriteAction action) {

            }

            @Override
            public void onItemClicked(FavoriteAction action) {
                // Tapping the account name stores selectedBankAccount, unless
                // INAPP_CREDIT_LOAN_ONGOING_DETAILS holds anything but empty or "null", in which
                // case removal is refused with a dialog.
                if (action.getView() == R.id.paymentCardTv) {
                    BankAccount account = (BankAccount) action.getObject();
                    if (preferences.getString(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS, "") != null && !preferences.getString(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS, "").equalsIgnoreCase("") && !preferences.getString(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS, "").equalsIgnoreCase("null")) {

                        showErrorDialog(MTVerifyAccountIntermediateActivity.this, "", getString(R.string.cannot_remove_bank_account_because_of_credit), getString(R.string.ok), "", null, false, 0, false, 0, false);

                    } else {
                        selectedBankAccount = account;
                    }

                } else if (action.getView() == R.id.isDefaultLl) {
                    PaymentCard paymentCard = (PaymentCard) action.getObject();
                    // Only a non-default account asks for confirmation; confirming parses the card
                    // id with Long.valueOf, which throws on non-numeric ids, and cancelling
                    // redraws the rows.
                    if(!paymentCard.isDefault()) {
                        showConfirmDialog(MTVerifyAccountIntermediateActivity.this, getString(R.string.confirm), getString(R.string.switch_account_as_default), getString(R.string.set_as_default_uppercase), new ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                setDefaultAccount(Long.valueOf(paymentCard.getCardId()));
                            }

                            @Override
                            public void onCancel() {
                                paymentMethodAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                } else if(action.getView() == R.id.llVerified) {
                    BankAccount bankAccount = (BankAccount) action.getObject();
                    // recordStatus other than 1 with NIC status 0 or 3 opens the selfie upload,
                    // e.g. 2 and 3; every other account, including any with recordStatus 1, opens
                    // the random-amount screen with request 300 and fills accountId and jpUserId
                    // for the later steps.
                    if((bankAccount.getRecordStatus() != 1) && (bankAccount.getNicVerificationStatus() == 3 || bankAccount.getNicVerificationStatus() == 0)) {
                        jpId = bankAccount.getId() + "";
                        openUploadSelfie(bankAccount.getId() + "");
                    } else {
                        Intent intent = new Intent(MTVerifyAccountIntermediateActivity.this, AddAccountRandomAmountActivity.class);
                        accountId = bankAccount.getJpUserAccountId();
                        jpUserId = bankAccount.getJpUserId();
                        jpId = bankAccount.getId() + "";
                        intent.putExtra("ID", accountId);
                        intent.putExtra("jpUserId", jpUserId);
                        intent.putExtra("jpId", bankAccount.getId());
                        intent.putExtra("showResendOTP", true);
                        startActivityForResult(intent, 300);
                    }
                }
            }
        });

        // The push receiver registered here is unregistered in onDestroy, so the two calls must
        // stay paired in those lifecycle methods.
        loadBankAccounts();
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));
    }

    /**
     * SUCCESS stores the gateway session id and queues CardSessionUpdateJob with the loader still
     * up; blacklisting finishes to UserBlockedActivity, TEMPORARILY_UNAVAILABLE opens maintenance,
     * and other statuses show getMessage, which must be non-null, or the default error.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreatePaymentGatewaySessionWebJobCompletedEvent(CreatePaymentGatewaySessionEvent event) {
        if(event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            gatewaySessionId = event.getSessionId();
            jobManager.addJobInBackground(new CardSessionUpdateJob(gatewaySessionId, selectedAccount.getCardId(), selectedAccount.getPrefix(), AppConstants.PAYMENT_GATEWAY_TYPE));
        } else if(event.getStatus() != null && event.getStatus().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            hideLoading();
            startActivity(new Intent(this, UserBlockedActivity.class));
            finish();
        } else if(event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            hideLoading();
            openMaintenance("");
        } else {
            hideLoading();
            String message = !event.getMessage().equalsIgnoreCase("") ? event.getMessage() : getString(R.string.default_error_message);
            showErrorDialog(MTVerifyAccountIntermediateActivity.this, null, message, getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
        }
    }


    /**
     * Both handlers share a name; EventBus picks by parameter type, so DeleteAccountEvent and
     * AccountStatusEvent arrive separately. Only success reloads here; failure just hides the
     * loader.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteAccountWebjobCompletedEvent(DeleteAccountEvent event) {
        hideLoading();
        if(event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            loadBankAccounts();
        }
    }

    /**
     * Unlike the delete reply, a failed status shows the add-account error.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteAccountWebjobCompletedEvent(AccountStatusEvent event) {
        hideLoading();
        if(event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            loadBankAccounts();
        } else {
            showErrorDialog(MTVerifyAccountIntermediateActivity.this, null, getString(R.string.justpay_add_account_error), "Ok", null, null, true, 0, false, 0, false);
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetAllBankAccountsForManageAccountsWebJobCompletedEvent(BankAccountsEvent event) {
        if(event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            Type type = new TypeToken<PaymentCard>(){}.getType();
            ArrayList<PaymentCard> paymentMethod = new ArrayList<>();
            try {
                JSONArray array = new JSONArray(event.getAccountsJson());
                // Each array element is parsed by Gson into a PaymentCard flagged as an account,
                // and its BankAccount is appended to bankAccountList before the adapter receives
                // that list.
                for(int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    Gson gson = new Gson();
                    PaymentCard cardObj = gson.fromJson(object.toString(), type);
                    cardObj.setAccount(true);
                    paymentMethod.add(cardObj);
                    bankAccountList.add(cardObj.getAccountDetails());
                }
                {
                    ArrayList<PaymentCard> paymentMethods = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject accountObj = array.getJSONObject(i);

                        PaymentCard paymentCard = new PaymentCard();
                        BankAccount bankAccount = new BankAccount().fromJson(accountObj);

                        paymentCard.setCardId("" + bankAccount.getId());
                        paymentCard.setCardName(bankAccount.getBankName());
                        paymentCard.setAccountDetails(bankAccount);

                        if (paymentCard.getAccountDetails().getRecordStatus() == 2) {
                            paymentMethods.add(paymentCard);
                        }
                    }
                }
            } catch (Exception ex) {
                // A parse error hides the loader; entries read before it are still shown below.
                hideLoading();
            }

            // Runs after the try, so the progress bar clears on SUCCESS even after a parse error.
            paymentMethodAdapter.setAccounts(bankAccountList);
            paymentMethodAdapter.notifyDataSetChanged();

            progressBar.setVisibility(View.GONE);
        } else if(event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            progressBar.setVisibility(View.GONE);
            openMaintenance("");
        } else {
            progressBar.setVisibility(View.GONE);
            showSnackbar(paymentMethodList, getString(R.string.default_error_message));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetBuyPointsListWebJobCompletedEvent(ListingGroup response) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                if(response.getName().equalsIgnoreCase(AppConstants.SUCCESS) && response.getItems() != null) {
                    ArrayList<PointsSummary> points = response.getItems();
                    ArrayList<PointsSummary> filteredPoints = new ArrayList<>();
                    // Keeps packages whose getAmountInPoints is at most maxAmount minus
                    // reservedAmount, e.g. 100000 - 20000 leaves 80000, dropping a 90000 package.
                    // The screen opened with request 100 returns the chosen VALUE.
                    double maxPurchasableAmount = maxAmount - reservedAmount;
                    for(PointsSummary model : points) {
                        if(model.getAmountInPoints() <= maxPurchasableAmount) {
                            filteredPoints.add(model);
                        }
                    }
                    if(filteredPoints.size() > 0) {
                        Intent intent = new Intent(MTVerifyAccountIntermediateActivity.this, BuyPayMasterPointsActivity.class);
                        intent.putExtra("maxPurchasableAmount", maxPurchasableAmount);
                        intent.putExtra("DATA", filteredPoints);
                        startActivityForResult(intent, 100);
                    } else {
                        // An empty selection reports the limit as maxAmount / 100 without
                        // decimals, e.g. 100000 as "1000".
                        String message = String.format(getString(R.string.utilize_existing_vouchers_message), String.format("%.0f", (maxAmount / 100)));
                        showErrorDialog(MTVerifyAccountIntermediateActivity.this, null, message, getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
                    }
                } else {
                    showSnackbar(paymentMethodList, getString(R.string.default_error_message));
                }
            }
        });
    }

    /**
     * Shows the outcome and then always logs the Voucher Purchase Complete event, with status
     * Success, Fail, or empty for a null event; the analytics call needs selectedAccount set.
     */
    @Subscribe(threadMode = ThreadMode.MAIN) // ThreadMode.MAIN
    public void onJustPayBuyPointsWebJobCompletedEvent(CodedLabelCount event) {
        hideLoading();
        String status = "";
        String msg = getString(R.string.default_error_message);
        if (event != null) {
            if (event.getCode().equalsIgnoreCase(AppConstants.SUCCESS)) {
                status = "Success";
                msg = "";
                // Success opens the result screen with request 80 and empty identifiers.
                openBuyPointsResult(true, "", "", "", false);
            } else if (event.getCode().equalsIgnoreCase(AppConstants.INVALID_PASSWORD)) {
                status = "Fail";
                msg = getString(R.string.invalid_account_password);
                showErrorDialog(MTVerifyAccountIntermediateActivity.this, null, getString(R.string.invalid_account_password), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
            } else if (event.getCode().equalsIgnoreCase("paymaster_points_limit_reached")) {
                status = "Fail";
                msg = getString(R.string.pp_buy_max_limit_reached);
                showErrorDialog(MTVerifyAccountIntermediateActivity.this, null, getString(R.string.pp_buy_max_limit_reached), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
            } else {
                status = "Fail";
                if (event.getLabel() != null) {
                    // For bank accounts the dialog also gets the event's count and the account's
                    // server id; other options pass zeros.
                    if(selectedAccount.isAccount()) {
                        if(event.getLabel() == null || event.getLabel().equalsIgnoreCase("") || event.getLabel().equalsIgnoreCase("null")) {
                            msg = getString(R.string.justpay_default_error_message);
                            showErrorDialog(MTVerifyAccountIntermediateActivity.this, null, getString(R.string.justpay_default_error_message), getResources().getString(R.string.ok), null, null, false, event.getCount(), true, selectedAccount.getAccountDetails().getId(), false);
                        } else {
                            msg = event.getLabel();
                            showErrorDialog(MTVerifyAccountIntermediateActivity.this, null, event.getLabel(), getResources().getString(R.string.ok), null, null, false, event.getCount(), true, selectedAccount.getAccountDetails().getId(), false);
                        }
                    } else {
                        if (event.getLabel().equalsIgnoreCase("") || event.getLabel().equalsIgnoreCase("null")) {
                            msg = getString(R.string.default_error_message);
                            showErrorDialog(MTVerifyAccountIntermediateActivity.this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
                        } else {
                            msg = event.getLabel();
                            showErrorDialog(MTVerifyAccountIntermediateActivity.this, null, event.getLabel(), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
                        }
                    }
                } else {
                    msg = getString(R.string.default_error_message);
                    showErrorDialog(MTVerifyAccountIntermediateActivity.this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
                }
            }
        } else {
            showErrorDialog(MTVerifyAccountIntermediateActivity.this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
        }
        new AnalyticsEvent("Voucher Purchase Complete")
                .addProperty("Status", status)
                .addProperty("Error Message", msg)
                .addProperty("Voucher Amount", "" + amount)
                .addProperty("Payment Method", CryptoUtils.getPaymentMethodName(selectedAccount))
                .logEvent(this);
    }

    /**
     * Uses the default posting thread, so the work is posted with runOnUiThread. SUCCESS opens the
     * selfie upload for jpId; otherwise a non-empty label other than "null" is shown, else the
     * add-account error.
     */
    @Subscribe
    public void onPostJustPayAccountDeviceSignatureWebJobCompletedEvent(CodeLabel event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                if (event.getCode().equalsIgnoreCase(AppConstants.SUCCESS)) {
                    openUploadSelfie(jpId);
                } else {
                    if(event.getLabel() != null && !event.getLabel().equalsIgnoreCase("") && !event.getLabel().equalsIgnoreCase("null")) {
                        showErrorDialog(MTVerifyAccountIntermediateActivity.this, null, event.getLabel(), "Ok", null, null, true, 0, false, 0, false);
                        return;
                    }
                    showErrorDialog(MTVerifyAccountIntermediateActivity.this, null, getString(R.string.justpay_add_account_error), "Ok", null, null, true, 0, false, 0, false);
                }
            }
        });
    }

    /**
     * On SUCCESS with a usable label, the session enrols with that label and each enrolment
     * success restarts authorization with no retry left, so a further failure ends with the
     * failed-mandate dialog. An empty label or a failed reply shows an error instead.
     */
    @Subscribe
    public void onPostJustPayChallengeWebJobCompletedEvent(CodedTally event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (event.getCode().equalsIgnoreCase(AppConstants.SUCCESS)) {
                    if(event.getLabel() != null && !event.getLabel().equalsIgnoreCase("") && !event.getLabel().equalsIgnoreCase("null")) {
                        userSession.enroll(event.getLabel(), new EnrollCallback() {
                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                // Error 101 clears all identities and enrols once more; any error
                                // on that second try, or any other first error, ends with the
                                // failed-mandate dialog.
                                if (errorCode == 101) {
                                    userSession.removeAllIdentities();
                                    userSession.enroll(event.getLabel(), new EnrollCallback() {
                                        @Override
                                        public void onError(int errorCode, String errorMessage) {
                                            hideLoading();
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    showErrorDialog(MTVerifyAccountIntermediateActivity.this, null, getResources().getString(R.string.mandate_failed_error), "Ok", null, null, true, 0, false, 0, false);
                                                }
                                            });
                                        }

                                        @Override
                                        public void onSuccess() {
                                            startAuthorization(false);
                                        }
                                    });
                                } else {
                                    hideLoading();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showErrorDialog(MTVerifyAccountIntermediateActivity.this, null, getResources().getString(R.string.mandate_failed_error), "Ok", null, null, true, 0, false, 0, false);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onSuccess() {
                                startAuthorization(false);
                            }
                        });
                        // The loader stays up while enrolment runs; the error paths hide it, and
                        // on success the authorization callback does.
                        return;
                    }
                    hideLoading();
                    showErrorDialog(MTVerifyAccountIntermediateActivity.this, null, getString(R.string.justpay_add_account_error), "Ok", null, null, true, 0, false, 0, false);
                } else {
                    hideLoading();
                    if(event.getLabel() != null && !event.getLabel().equalsIgnoreCase("") && !event.getLabel().equalsIgnoreCase("null")) {
                        showErrorDialog(MTVerifyAccountIntermediateActivity.this, null, event.getLabel(), "Ok", null, null, true, 0, false, 0, false);
                        return;
                    }
                    showErrorDialog(MTVerifyAccountIntermediateActivity.this, null, getString(R.string.justpay_add_account_error), "Ok", null, null, true, 0, false, 0, false);
                }
            }
        });
    }

    /**
     * Only success reloads; a failed mandate update just hides the loader.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostUpdateMandateWebJobCompletedEvent(KeyValueEntry event) {
        hideLoading();
        if(event.getKey() != null && event.getKey().equalsIgnoreCase(AppConstants.SUCCESS)) {
            loadBankAccounts();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration errors are swallowed, e.g. EventBus throws when the same object registers
        // twice; onStop unregisters on every stop.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable e) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Success reloads the list so the new default appears.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateIsDefaultWebjobCompletedEvent(UpdateIsDefaultEvent event) {
        hideLoading();
        if(event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            loadBankAccounts();
        }
    }

    /**
     * Called once the user confirms the default-switch dialog; queues CardStatusUpdateJob behind
     * the loader.
     */
    private void setDefaultAccount(Long cardId) {
        boolean isNetwork = requiresNetwork();
        if(isNetwork) {
            showLoading();
            jobManager.addJobInBackground(new CardStatusUpdateJob(cardId));
        } else {
            showSnackbar(paymentMethodList, getString(R.string.no_internet_connetion));
        }
    }


    private void createPaymentSession(String paymentSessionId, String amount, String currency, String refId, String paymentDetails) {
        boolean isNetwork = requiresNetwork();

        // Online, the loader stays up for the reply; it is hidden only on the offline path.
        if(isNetwork) {
            jobManager.addJobInBackground(new Mpg3dsJob(paymentSessionId, amount, currency, refId, paymentDetails, false, AppConstants.PAYMENT_GATEWAY_TYPE));
        } else {
            hideLoading();
            showSnackbar(paymentMethodList, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Parameters map to differently named extras: transactionId to action, text to
     * accountOrMobileNumber, uuid to productType, isGiftSaved to shouldSaveContact; the
     * transactionId and productId extras are always empty.
     */
    private void openBuyPointsResult(boolean isSuccess, String transactionId, String text, String uuid, boolean isGiftSaved) {
        Intent intent = new Intent(MTVerifyAccountIntermediateActivity.this, BuyPayMasterPointsResultActivity.class);
        intent.putExtra("SUCCESS", isSuccess);
        intent.putExtra("action", transactionId);
        intent.putExtra("transactionId", "");
        intent.putExtra("accountOrMobileNumber", text);
        intent.putExtra("productType", uuid);
        intent.putExtra("shouldSaveContact", isGiftSaved);
        intent.putExtra("productId", "");
        intent.putExtra("trialEnabled", false);
        startActivityForResult(intent, 80);
    }

    @Override
    public void applyPromo() {

    }

    /**
     * Shows a blue in-app banner when a push's push_intent_data is a ProfileUpdate or AccountInfo;
     * intents without extras or data are ignored, and other payload types return before anything
     * is shown.
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            if(intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                if(intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                    ProfileUpdate profileUpdateMessage = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    NotificationHelper.make(paymentMethodList, MTVerifyAccountIntermediateActivity.this, NotificationHelper.TYPE_DEFAULT, profileUpdateMessage.getMessage(), NotificationHelper.TYPE_DEFAULT);
                } else if(intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                    AccountInfo accountMessage = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    NotificationHelper.make(paymentMethodList, MTVerifyAccountIntermediateActivity.this, NotificationHelper.TYPE_DEFAULT, accountMessage.getMessage(), NotificationHelper.TYPE_DEFAULT);
                } else {
                    return;
                }
                NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                NotificationHelper.getInstance().show();
            }
        }
    };

}
