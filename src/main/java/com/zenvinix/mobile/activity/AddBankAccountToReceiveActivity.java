/*
 * Lists the user's bank accounts so one can be picked to receive money, and runs the authorization
 * that links an account through the JustPay jobs. Work goes to background jobs through jobManager,
 * and results come back as EventBus events to the @Subscribe methods, which reload the list or
 * move the flow forward. In the link flow, the CodedTally subscriber enrolls a returned label on
 * sessionManager and starts verification. A verified result queues the device signature check, and
 * the CodeLabel subscriber opens a result screen with request 301. Request codes 66, 300 and 301
 * are mapped back into this flow by onActivityResult, and the account selection and the agreement
 * check box together gate the confirm button.
 */
package com.zenvinix.mobile.activity;

import app.adapters.ManageAccountAdapter2;
import callbacks.VerifyCallback;
import callbacks.EnrollCallback;
import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.dialog.DrawerMenuFragment;
import app.events.AccountStatusEvent;
import app.events.BankAccountsEvent;
import app.events.CodeLabel;
import app.events.CodedTally;
import app.events.DeleteAccountEvent;
import app.events.KeyValueEntry;
import app.events.UpdateIsDefaultEvent;
import app.jobs.CheckDeviceSignatureJob;
import app.jobs.DeleteJustPayDataJob;
import app.jobs.GetBankAccountsJob;
import app.jobs.JustPayChallengeJob;
import app.jobs.MandateValidationJob;
import app.jobs.ValidateMandateFailedJob;
import app.model.AccountInfo;
import app.model.BankAccount;
import app.model.PaymentCard;
import app.model.ProfileUpdate;
import notification.NotificationHelper;
import app.trust.TrustManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Event subscribers receive events only between onStart and onStop, while the push receiver stays
 * registered from onCreate to onDestroy.
 */
public class AddBankAccountToReceiveActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener {


    private static final String TAG = AddBankAccountToReceiveActivity.class.getSimpleName();

    private RecyclerView paymentMethodsRecycler;
    private ManageAccountAdapter2 accountsAdapter;
    private CustomFontButton confirmButton;
    private CustomFontButton cancelButton;
    /**
     * Device-bound identity store that supplies userId and performs the enroll and verify steps of
     * the link flow.
     */
    private TrustManager sessionManager;

    private PlaceHolderView drawerPlaceHolder;
    /**
     * Set to the device id from sessionManager in onCreate, then sent with the challenge and
     * device signature jobs.
     */
    private String userId = "";
    private String clientId = "";
    /**
     * Account and client ids passed to the challenge, signature, mandate and cleanup jobs queued
     * by this screen.
     */
    private String accountId = "";
    private DrawerLayout mDrawerLayout;
    private boolean resetOnFailure = true;
    /**
     * Replaced with a new list on each load, so it holds only the latest server response; the
     * adapter is handed this same list.
     */
    private ArrayList<BankAccount> accountList = new ArrayList<>();
    private DrawerMenuFragment drawerMenuFragment;
    /**
     * Row currently highlighted. It is null until a load returns at least one account or the user
     * taps a row, and while it is null the confirm button stays disabled.
     */
    private BankAccount selectedAccount;
    private AppCompatCheckBox agreeCheckBox;
    /**
     * Shows an in-app banner for local broadcasts whose "push_intent_data" extra is a
     * ProfileUpdate or an AccountInfo, using that object's message; any other payload, or no
     * extras, is ignored.
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            int pushType = intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            if (intent.getExtras() != null) {
                if (intent.getSerializableExtra("push_intent_data") != null) {
                    if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                        ProfileUpdate update = (ProfileUpdate)
                                intent.getSerializableExtra("push_intent_data");
                        NotificationHelper notificationHelper = NotificationHelper.getInstance();
                        // The banner is anchored to the account list, and its view is recoloured
                        // after make() and before show(), so the colour applies to the banner
                        // being shown.
                        notificationHelper.make(paymentMethodsRecycler, AddBankAccountToReceiveActivity.this, NotificationHelper.TYPE_DEFAULT, update.getMessage(), NotificationHelper.TYPE_DEFAULT);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                        NotificationHelper.getInstance().show();
                    } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                        AccountInfo accountInfo = (AccountInfo)
                                intent.getSerializableExtra("push_intent_data");

                        NotificationHelper notificationHelper = NotificationHelper.getInstance();
                        notificationHelper.make(paymentMethodsRecycler, AddBankAccountToReceiveActivity.this, NotificationHelper.TYPE_DEFAULT, accountInfo.getMessage(), NotificationHelper.TYPE_DEFAULT);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                        NotificationHelper.getInstance().show();
                    }

                }
            }

        }
    };

    /**
     * Enables confirm only when an account is selected and the agreement box is ticked, and swaps
     * the drawable so the look matches the state. Called on each tick change, after each
     * successful load, and once at the end of onCreate, when nothing is selected yet, so the
     * button starts disabled.
     */
    private void updateConfirmButton() {
        if (selectedAccount != null && agreeCheckBox.isChecked()) {
            confirmButton.setEnabled(true);
            confirmButton.setBackground(ContextCompat.getDrawable(AddBankAccountToReceiveActivity.this, R.drawable.round_button_blue));
        } else {
            confirmButton.setEnabled(false);
            confirmButton.setBackground(
                    ContextCompat.getDrawable(AddBankAccountToReceiveActivity.this, R.drawable.inactive_round_button_blue));
        }

    }


    /**
     * Starts a fresh fetch of the accounts; the list and the first-row selection are rebuilt in
     * the BankAccountsEvent subscriber. When offline, the spinner is hidden and a snackbar is
     * shown, and the current list stays on screen.
     */
    private void loadAccounts() {
        if (requiresNetwork()) {
            showLoading();
            accountList = new ArrayList<>();
            jobManager.addJobInBackground(new GetBankAccountsJob());
        } else {
            hideLoading();
            showSnackbar(paymentMethodsRecycler, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Queues the device signature check for the account once verification has passed. It is posted
     * to the UI thread so that the loading view and snackbar are touched there, whichever thread
     * the verify callback runs on.
     */
    private void submitAccountVerification() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (requiresNetwork()) {
                    showLoading();
                    jobManager.addJobInBackground(new CheckDeviceSignatureJob(clientId, userId, accountId, false));

                } else {
                    showSnackbar(paymentMethodsRecycler, AddBankAccountToReceiveActivity.this.getResources().getString(R.string.no_internet_connetion));
                }
            }
        });

    }

    /**
     * Queues a new JustPay challenge for the account from this device, with the spinner shown, or
     * shows the offline snackbar instead.
     */
    private void submitDeviceSignature(String accountId) {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new JustPayChallengeJob(accountId, userId, "ANDROID"));

        } else {
            showSnackbar(paymentMethodsRecycler, AddBankAccountToReceiveActivity.this.getResources().getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Any exception from the transaction, such as the IllegalStateException that commit throws
     * after the activity state is saved, is printed and swallowed, so the drawer menu may simply
     * not appear.
     */
    private void replaceFragment(Fragment fragment, int containerId, boolean shouldAddToBackStack, String tag) {
        try {
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.replace(containerId, fragment);
            if (shouldAddToBackStack)
                trans.addToBackStack(tag);

            trans.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the verification prompt on the UI thread. The flag says whether a failed verification
     * should request a new challenge instead of ending the flow.
     */
    private void startAuthorization(boolean shouldResendRequestSignature) {
        runOnUiThread(new AuthorizeAccountTask(this, shouldResendRequestSignature));
    }

    /**
     * Queues DeleteJustPayDataJob for the account after an authorization fails, with the spinner
     * shown.
     */
    private void sendAccountCheck() {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new DeleteJustPayDataJob(accountId));
        } else {
            showSnackbar(paymentMethodsRecycler, getString(R.string.no_internet_connetion));
        }
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onDrawerClicked() {
        // The drawer slides in from the right edge.
        mDrawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Counts stored in-app notifications by splitting the saved text on the "\n \n" separator,
     * then rebuilds the drawer's notification row with that count. For example, "a\n \nb" splits
     * into 2 entries, so the row gets 2; an empty preference gives 0.
     */
    @Override
    public void onNotificationsUpdated() {

        String prefNotifications = preferences.getString("in_app_notifications", "");
        int notifications = 0;
        if (prefNotifications.length() > 0) {
            String[] splitNotifications = prefNotifications.split("\n \n");
            notifications = splitNotifications.length;

        }

        if (drawerPlaceHolder != null) {
            // The row at the fixed drawer position is removed before the new one is added, so the
            // count is replaced rather than duplicated.
            drawerPlaceHolder.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerPlaceHolder.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this,
                    8, this, notifications));
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 66 comes from the add-account screen. Its result code is not checked, so the
        // list reloads however that screen closes.
        if (requestCode == 66) {
            loadAccounts();

        } else if (requestCode == 300
                && resultCode == RESULT_OK) {
            // For request 300 with RESULT_OK, a DATA extra equal to "true" in any case goes
            // straight to verification with one retry allowed; any other value, or no extra, first
            // requests a new challenge. For example, DATA "TRUE" calls startAuthorization(true),
            // and DATA "false" calls submitDeviceSignature.
            if (data != null && data.hasExtra("DATA")) {
                String extra = data.getStringExtra("DATA");
                if (extra.equalsIgnoreCase("true")) {
                    startAuthorization(true);
                } else {
                    submitDeviceSignature(accountId);
                }
            } else {
                submitDeviceSignature(accountId);
            }
        } else if (requestCode == 301
                && resultCode == RESULT_OK) {
            // Request 301 is the result screen opened after a successful device signature;
            // returning with OK reloads the list.
            loadAccounts();
        }
    }

    @Override
    public void onBackPressed() {

        // Finishes without setting a result, so the caller gets RESULT_CANCELED, unlike the cancel
        // button, which reports RESULT_OK.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_bank_account_to_receive);

        drawerPlaceHolder = findViewById(R.id.drawerView);
        mDrawerLayout = findViewById(R.id.drawerLayout);
        paymentMethodsRecycler = findViewById(R.id.myPaymentMethodRv);
        confirmButton = findViewById(R.id.btnConfirm);
        cancelButton = findViewById(R.id.btnCancel);
        agreeCheckBox = findViewById(R.id.checkbox);
        // Any change to the tick re-evaluates the confirm button.
        agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateConfirmButton();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel reports RESULT_OK to the caller before closing.
                setResult(RESULT_OK);
                finish();
            }
        });

        sessionManager = TrustManager.getInstance(getBaseContext());
        userId = sessionManager.getDeviceId();


        findViewById(R.id.llAddNewBankAccount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding needs the ADD_ACCOUNTS_ENABLED preference to be true (it is false when
                // unset) and isScreenLockSet() to return true. With the preference off an error
                // dialog is shown; without a screen lock nothing further happens here.
                if (preferences.getBoolean(AppConstants.ADD_ACCOUNTS_ENABLED, false)) {
                    if (isScreenLockSet()) {
                        Intent intent = new Intent(AddBankAccountToReceiveActivity.this, AddBankAccountCargillsActivity.class);
                        intent.putExtra(AppConstants.IS_FROM,
                                AppConstants.PROFILE_FRAGMENT);
                        intent.putExtra("fromReceiveMoneyAccountMethods",true);
                        // Request code 66 makes onActivityResult reload the list when the add
                        // screen returns.
                        startActivityForResult(intent, 66);
                    }
                } else {
                    showErrorDialog(AddBankAccountToReceiveActivity.this, "", getResources().getString(R.string.account_adding_disabled), getResources().getString(R.string.ok),
                            "", null, false, 0, false, 0, false);

                }
            }
        });

        drawerMenuFragment = DrawerMenuFragment.newInstance(true,
                false,
                false);
        replaceFragment(drawerMenuFragment,
                R.id.container_view,
                false,
                "drawer_menu_fragment");

        setupNavigationDrawer(drawerPlaceHolder, mDrawerLayout);


        // A grid with one span in the vertical direction lays the rows out as a single column.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false);
        paymentMethodsRecycler.setLayoutManager(layoutManager);

        accountsAdapter = new ManageAccountAdapter2(this);
        paymentMethodsRecycler.setAdapter(accountsAdapter);
        // Rows cannot be swiped, and each row shows its account status.
        accountsAdapter.setSwipeEnabled(false);
        accountsAdapter.setShowStatus(true);
        accountsAdapter.setListener(new ManageAccountAdapter2.ManageAccountClickListener() {
            @Override
            public void onAccountClicked(BankAccount account) {
                // Tapping a row moves the highlight, and the whole list is redrawn so that the
                // previous highlight clears.
                selectedAccount = account;
                accountsAdapter.setSelectedAccount(selectedAccount);
                accountsAdapter.notifyDataSetChanged();

            }
        });
        loadAccounts();
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver,
                new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

        updateConfirmButton();

    }

    /**
     * EventBus picks a subscriber by parameter type, so the two methods with this name handle
     * different events. A successful delete reloads the list, and a failure only stops the
     * spinner.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteAccountWebjobCompletedEvent(DeleteAccountEvent event) {
        hideLoading();
        if (event.getStatus() != null &&
                event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            loadAccounts();
        }
    }

    /**
     * Same name as the method above but for AccountStatusEvent; here a failure also shows the
     * JustPay add-account error.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteAccountWebjobCompletedEvent(AccountStatusEvent event) {
        hideLoading();
        if (event.getStatus() != null &&
                event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            loadAccounts();
        } else {
            showErrorDialog(AddBankAccountToReceiveActivity.this, null, getString(R.string.justpay_add_account_error), "Ok", null, null, true, 0, false, 0, false);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered here to pair with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        super.onDestroy();
    }

    /**
     * Rebuilds the account list from the event's JSON array and highlights the first account. For
     * example, if three accounts arrive, accountList gets their three BankAccount details in
     * server order and the first becomes selectedAccount, so confirm then waits only on the check
     * box. TEMPORARILY_UNAVAILABLE opens the maintenance screen, and any other status shows the
     * default error.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetAllBankAccountsForManageAccountsWebJobCompletedEvent(BankAccountsEvent event) {
        if (event.getStatus() != null &&
                event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {

            // A type token for a single PaymentCard, since each array element is parsed on its
            // own.
            Type responseType = new com.google.gson.reflect.TypeToken<PaymentCard>() {
            }.getType();
            List<PaymentCard> bankAccountsList = new ArrayList<>();
            accountList = new ArrayList<>();
            try {
                JSONArray accountsJsonArray = new JSONArray(event.getAccountsJson());
                for (int i = 0; i < accountsJsonArray.length(); i++) {
                    PaymentCard bankAccount = new Gson().fromJson(accountsJsonArray.getJSONObject(i).toString(), responseType);
                    // Each parsed card is marked as an account before its details are added to the
                    // list.
                    bankAccount.setAccount(true);
                    bankAccountsList.add(bankAccount);
                    accountList.add(bankAccount.getAccountDetails());
                }

                ArrayList<PaymentCard> justPayQueueList = new ArrayList<>();
                for (int i = 0; i < accountsJsonArray.length(); i++) {
                    JSONObject jsonObject = accountsJsonArray.getJSONObject(i);
                    PaymentCard card = new PaymentCard();
                    BankAccount bankAccount = new BankAccount().fromJson(jsonObject);
                    card.setCardId("" + bankAccount.getId());
                    card.setDefault(bankAccount.isDefaultStatus());
                    card.setAccountDetails(bankAccount);
                    if (card.getAccountDetails().getRecordStatus() == 2) {
                        justPayQueueList.add(card);
                    }
                }
            } catch (Exception e) {
                // A parse failure stops the loops, but the code below still runs, so the adapter
                // gets whatever accounts were added before the failing element. For example, a
                // failure on the second of three elements leaves one account, which is then
                // selected.
                hideLoading();
                showSnackbar(paymentMethodsRecycler, getString(R.string.default_error_message));
            }

            accountsAdapter.setAccounts(accountList);

            // Only a non-empty list sets a selection; an empty one leaves selectedAccount as it
            // was.
            if (accountList.size() >0) {
                accountsAdapter.setSelectedAccount(accountList.get(0));
                selectedAccount = accountList.get(0);
            }
            accountsAdapter.notifyDataSetChanged();
            updateConfirmButton();
            hideLoading();
        } else if (event.getStatus() != null &&
                event.getStatus().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            hideLoading();
            openMaintenance("");
        } else {
            hideLoading();
            showSnackbar(paymentMethodsRecycler, getString(R.string.default_error_message));
        }
    }

    /**
     * Handles the device signature reply. With no thread mode set, EventBus calls it on the
     * posting thread, so the body is moved to the UI thread. Success opens the result screen with
     * request 301. Failure shows the event label when it is neither empty nor the text "null" (in
     * any case), and otherwise the generic add-account error.
     */
    @Subscribe
    public void onPostJustPayAccountDeviceSignatureWebJobCompletedEvent(CodeLabel event) {


        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                if (event.getCode().equalsIgnoreCase(AppConstants.SUCCESS)) {

                    Intent intent = new Intent(AddBankAccountToReceiveActivity.this, JustPayAddAccountResultActivity.class);
                    startActivityForResult(intent, 301);

                } else {
                    if (event.getLabel() != null && !event.getLabel().equalsIgnoreCase("") && !event.getLabel().equalsIgnoreCase("null")) {

                        showErrorDialog(AddBankAccountToReceiveActivity.this, null, event.getLabel(), "Ok", null, null, true, 0, false, 0, false);
                    } else {
                        showErrorDialog(AddBankAccountToReceiveActivity.this, null, getString(R.string.justpay_add_account_error), "Ok", null, null, true, 0, false, 0, false);

                    }

                }
            }
        });


    }

    /**
     * On success with a usable label, the label is enrolled on sessionManager, and once enrollment
     * succeeds authorization starts with no retry. A missing label or a failed enrollment ends
     * with an error dialog, and a failed code shows the event label or the generic error.
     */
    @Subscribe
    public void onPostJustPayChallengeWebJobCompletedEvent(CodedTally event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (event.getCode().equalsIgnoreCase(AppConstants.SUCCESS)) {
                    if (event.getLabel() != null && !event.getLabel().equalsIgnoreCase("") && !event.getLabel().equalsIgnoreCase("null")) {
                        sessionManager.enroll(event.getLabel(), new EnrollCallback() {
                            @Override
                            public void onError(int status, String msg) {
                                // on code 101 the stored authorization is cleared and the request is tried once more
                                if (status == 101) {
                                    sessionManager.removeAllIdentities();
                                    // This second attempt has no 101 branch, so a further failure
                                    // with any status ends with the mandate error.
                                    sessionManager.enroll(event.getLabel(), new EnrollCallback() {
                                        @Override
                                        public void onError(int status, String msg) {
                                            hideLoading();
                                            // The dialog is posted to the UI thread, so it is
                                            // shown correctly whichever thread calls the enroll
                                            // callback.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    showErrorDialog(AddBankAccountToReceiveActivity.this, null, getResources().getString(R.string.mandate_failed_error), "Ok", null, null, true, 0, false, 0, false);
                                                }
                                            });
                                        }

                                        @Override
                                        public void onSuccess() {
                                            // Passing false means a failed verification after
                                            // re-enrollment goes to cleanup rather than another
                                            // challenge, which limits the loop to one round.
                                            startAuthorization(false);
                                        }
                                    });
                                } else {
                                    hideLoading();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            showErrorDialog(AddBankAccountToReceiveActivity.this, null, getResources().getString(R.string.mandate_failed_error), "Ok", null, null, true, 0, false, 0, false);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onSuccess() {
                                startAuthorization(false);
                            }
                        });
                    } else {
                        hideLoading();
                        showErrorDialog(AddBankAccountToReceiveActivity.this, null, getString(R.string.justpay_add_account_error), "Ok", null, null, true, 0, false, 0, false);
                    }

                } else {
                    hideLoading();
                    if (event.getLabel() != null && !event.getLabel().equalsIgnoreCase("") && !event.getLabel().equalsIgnoreCase("null")) {
                        showErrorDialog(AddBankAccountToReceiveActivity.this, null, event.getLabel(), "Ok", null, null, true, 0, false, 0, false);
                    } else {
                        showErrorDialog(AddBankAccountToReceiveActivity.this, null, getString(R.string.justpay_add_account_error), "Ok", null, null, true, 0, false, 0, false);
                    }
                }

            }
        });

    }

    /**
     * A success key reloads the list; anything else only hides the spinner.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostUpdateMandateWebJobCompletedEvent(KeyValueEntry event) {

        hideLoading();
        if (event.getKey() != null &&
                event.getKey().equalsIgnoreCase(AppConstants.SUCCESS)) {

            loadAccounts();
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws when this object is already registered, and that error, like any other
        // from registration, is ignored.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable e) {

        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Events posted while the activity is stopped do not reach these subscribers.
        EventBus.getDefault().unregister(this);
    }


    /**
     * A successful default-account change reloads the list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateIsDefaultWebjobCompletedEvent(UpdateIsDefaultEvent event) {
        hideLoading();
        if (event.getStatus() != null &&
                event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            loadAccounts();
        }
    }

    /**
     * Runnable that opens the verification prompt for the current account. It carries the activity
     * and whether one retry through a new challenge is still allowed.
     */
    class AuthorizeAccountTask implements Runnable {

        final AddBankAccountToReceiveActivity activity;
        final boolean retrySignature;

        AuthorizeAccountTask(AddBankAccountToReceiveActivity activity, boolean retrySignature) {
            this.activity = activity;
            this.retrySignature = retrySignature;
        }


        @Override
        public void run() {
            // The spinner stays up until the callback below reports either a result or an error.
            activity.showLoading();
            activity.sessionManager.verify(
                    activity.getResources().getString(R.string.i_authorize_add_account) + "/n" + activity.getResources().getString(R.string.authorize_just_pay),
                    new AuthorizeAccountCallback(this)
            );
        }

        /**
         * Turns the verify result into the next step. Both failure cases queue
         * MandateValidationJob with an empty status. With retrySignature true they then request a
         * new challenge; otherwise they queue DeleteJustPayDataJob and ValidateMandateFailedJob
         * and show the mandate error.
         */
        class AuthorizeAccountCallback implements VerifyCallback {

            final AuthorizeAccountTask task;

            AuthorizeAccountCallback(AuthorizeAccountTask task) {
                this.task = task;
            }

            @Override
            public void onError(int status, String msg) {

                task.activity.hideLoading();

                // The empty status is sent whatever the error code was.
                task.activity.jobManager.addJobInBackground(new MandateValidationJob("", task.activity.accountId, task.activity.clientId));
                if (task.retrySignature) {
                    // Trace: startAuthorization(true) fails, a new challenge is requested, enroll
                    // succeeds and startAuthorization(false) runs. If that verification also fails
                    // it lands in the else branch, so the flow ends after one retry.
                    task.activity.submitDeviceSignature(task.activity.accountId);

                } else {
                    task.activity.resetOnFailure = true;
                    task.activity.sendAccountCheck();

                    task.activity.jobManager.addJobInBackground(new ValidateMandateFailedJob(task.activity.clientId, 1));

                    task.activity.showErrorDialog(task.activity, null, getResources().getString(R.string.mandate_failed_error), "Ok", null, null, true, 0, false, 0, false);
                }
            }

            @Override
            public void onVerified(String reference, String status) {
                task.activity.hideLoading();

                // VERIFIED and UNKNOWN, compared ignoring case, both count as passed. That status
                // is sent with MandateValidationJob before the device signature check is queued.
                if (status.equalsIgnoreCase("VERIFIED") || status.equalsIgnoreCase("UNKNOWN")) {
                    task.activity.jobManager.addJobInBackground(new MandateValidationJob(status, task.activity.accountId, task.activity.clientId));
                    task.activity.submitAccountVerification();

                } else {
                    // Any other status takes the same path as onError.
                    task.activity.jobManager.addJobInBackground(new MandateValidationJob("", task.activity.accountId, task.activity.clientId));

                    if (task.retrySignature) {
                        task.activity.submitDeviceSignature(task.activity.accountId);
                    } else {
                        task.activity.resetOnFailure = true;
                        task.activity.sendAccountCheck();
                        task.activity.jobManager.addJobInBackground(new ValidateMandateFailedJob(task.activity.clientId, 1));
                        task.activity.showErrorDialog(task.activity, null, getResources().getString(R.string.mandate_failed_error), "Ok", null, null, true, 0, false, 0, false);
                    }
                }
            }
        }

    }
}
