/*
 * Shows the user's linked bank accounts in a single-column list and lets them add, delete, set a
 * default, and finish verifying an account, with a navigation drawer alongside. Each user action
 * checks connectivity, shows a loading indicator and queues a background job on jobManager.
 * Results come back as EventBus events to the @Subscribe methods, which hide loading and usually
 * reload the list through loadBankAccounts. Verification is a chain: the random-amount screen
 * returns through onActivityResult, then either TrustManager authorization or a challenge job
 * runs, the CodedTally handler enrolls the session and calls showAuthorization, and that sends
 * mandate validation plus a device signature. The fields mandateId and jpUserId are set when a
 * verify row is tapped, and every later step of that chain reads them, so the chain assumes that
 * tap happened first.
 */
package com.zenvinix.mobile.activity;

import app.jobs.CardStatusUpdateJob;
import app.jobs.CheckDeviceSignatureJob;
import app.jobs.DeleteAccountJob2;
import app.jobs.DeleteJustPayDataJob;
import app.jobs.DeletedAccountsJob;
import app.jobs.GetBankAccountsJob;
import app.jobs.JustPayChallengeJob;
import app.jobs.MandateValidationJob;
import app.jobs.ValidateMandateFailedJob;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.ManageAccountAdapter;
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
import app.model.AccountInfo;
import app.model.BankAccount;
import app.model.FavoriteAction;
import app.model.PaymentCard;
import app.model.ProfileUpdate;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;

import app.trust.TrustManager;
import callbacks.VerifyCallback;
import callbacks.EnrollCallback;
import notification.NotificationHelper;
import app.listeners.AccountListener;
import listeners.ConfirmListener;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class ManageAccountsActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener {
    private static final String TAG = "ManageAccountsActivity";

    private RecyclerView paymentMethodRv;
    private PlaceHolderView placeHolderView;

    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;
    private ManageAccountAdapter accountAdapter;
    private AlertDialog.Builder alertBuilder;
    private AlertDialog alertDialog;
    /**
     * Session singleton obtained in onCreate. Its device id becomes customerId, and its enroll,
     * verify and removeAllIdentities calls drive the verification chain.
     */
    private TrustManager paymentSession;
    /**
     * Filled from the session's device id in onCreate and sent with both the challenge job and the
     * signature job.
     */
    private String customerId = "";
    /**
     * Set only when a verify row is tapped. Read later by showAuthorization and
     * submitAccountSignature, after the user returns from the random-amount screen.
     */
    private String mandateId = "";
    /**
     * Set alongside mandateId on a verify-row tap, and passed to the challenge, validation,
     * signature and data-deletion jobs.
     */
    private String jpUserId = "";
    private boolean refreshRequired = true;
    /**
     * Replaced with an empty list each time loadBankAccounts queues a fetch, then appended to by
     * the accounts event handler and handed to the adapter.
     */
    private ArrayList<BankAccount> bankAccounts = new ArrayList<BankAccount>();


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // Code 66 reloads for any result code, cancellation included, while 301 reloads only on
        // RESULT_OK.
        if(requestCode == 66 || (requestCode == 301 && resultCode == RESULT_OK)){
            loadBankAccounts();
        } else if ((requestCode == 300 && resultCode == RESULT_OK)) {
            // A "DATA" extra equal to "true" (any case) goes straight to authorization with
            // sendSignAfterAuth set. Anything else, including a missing extra or null data, starts
            // the challenge job with the stored jpUserId. A 300 result that is not RESULT_OK does
            // nothing.
            if(data != null && data.hasExtra("DATA") && data.getStringExtra("DATA").equalsIgnoreCase("true")) {
                showAuthorization(true);
            } else {
                sendDeviceSignature(jpUserId);

            }
        }
    }

    @Override
    public void onBackPressed() {
        // Ends the activity directly; the superclass back handling is not called.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_accounts);
        placeHolderView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        paymentMethodRv = findViewById(R.id.myPaymentMethodRv);

        // The session has to exist before the click listeners below run, since the verify and
        // delete flows call into it.
        paymentSession = TrustManager.getInstance(getBaseContext());
        customerId = paymentSession.getDeviceId();

        findViewById(R.id.add_card_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The preference defaults to false, so when it has never been stored the user sees
                // the adding-disabled dialog. When adding is enabled but isScreenLockSet returns
                // false, this listener does nothing further.
                if(preferences.getBoolean(AppConstants.ADD_ACCOUNTS_ENABLED, false)){
                    if(isScreenLockSet()) {
                        Intent intent = new Intent(ManageAccountsActivity.this, AddBankAccountCargillsActivity.class);
                        intent.putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
                        intent.putExtra("REQUEST_CODE", 73);
                        // Launched with request code 66, which onActivityResult answers with a
                        // reload whatever the result.
                        startActivityForResult(intent, 66);
                    }
                } else {
                    showErrorDialog(ManageAccountsActivity.this, "", getResources().getString(R.string.account_adding_disabled), getResources().getString(R.string.ok), "", null, false, 0, false, 0, false);
                }
            }
        });

        drawerMenuFragment = DrawerMenuFragment.newInstance(false, false, false);
        // Placed without a back-stack entry, so Back never pops the drawer fragment on its own.
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupNavigationDrawer(placeHolderView, drawerLayout);

        // A grid with a span count of 1 in vertical orientation lays the rows out as a plain
        // single column.
        paymentMethodRv.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false));
        accountAdapter = new ManageAccountAdapter(this);
        paymentMethodRv.setAdapter(accountAdapter);

        // Each row callback carries the id of the tapped view and the row's object. The branches
        // below cast that object according to the view id.
        accountAdapter.setListener(new AccountListener() {
            @Override
            public void onItemClicked(FavoriteAction clickAction) {
                if(clickAction.getView() == R.id.paymentCardTv) {
                    final BankAccount bankAccount = (BankAccount) clickAction.getObject();
                    // Deletion is blocked while the stored credit-loan details are non-empty and
                    // not the literal text "null". For example, a stored "null" or an absent key
                    // lets the delete confirmation appear.
                    if(preferences.getString(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS, "") != null && !preferences.getString(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS, "").equalsIgnoreCase("") && !preferences.getString(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS, "").equalsIgnoreCase("null")) {
                        showErrorDialog(ManageAccountsActivity.this, "", getString(R.string.cannot_remove_bank_account_because_of_credit), getString(R.string.ok), "", null, false, 0, false, 0, false);
                    } else {
                        showConfirmDialog(ManageAccountsActivity.this, getString(R.string.confirm),
                                getString(R.string.are_you_sure_to_delete_account_new), getString(R.string.yes), new ConfirmListener() {
                                    @Override
                                    public void onConfirm() {
                                        // Accounts whose type is 2 queue DeletedAccountsJob and
                                        // then the delete job, which shows loading itself. Every
                                        // other type shows loading and queues
                                        // ValidateMandateFailedJob with the account id as text and
                                        // the value 2.
                                        if (bankAccount.getJustPayType() == 2) {
                                            jobManager.addJobInBackground(new DeletedAccountsJob());
                                            deleteBankAccount(bankAccount.getId());
                                        } else {
                                            showLoading();
                                            jobManager.addJobInBackground(new ValidateMandateFailedJob(bankAccount.getId() + "", 2));
                                        }
                                    }

                                    @Override
                                    public void onCancel() {
                                        // Redraws the list so the tapped row is rendered again
                                        // from the adapter's data after the user declines.
                                        accountAdapter.notifyDataSetChanged();
                                    }
                                });
                    }

                } else if(clickAction.getView() == R.id.isDefaultLl) {
                  final PaymentCard card = (PaymentCard) clickAction.getObject();
                    // Tapping a row that is already the default does nothing; only a non-default
                    // row asks for confirmation.
                    if(!card.isDefault()) {
                        showConfirmDialog(ManageAccountsActivity.this, getString(R.string.confirm), getString(R.string.switch_account_as_default), getString(R.string.set_as_default_uppercase), new ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                // The card id is stored as text and parsed here with Long.valueOf,
                                // so a non-numeric id throws NumberFormatException.
                                setDefaultAccount(Long.valueOf(card.getCardId()));
                            }

                            @Override
                            public void onCancel() {
                                accountAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                } else if(clickAction.getView() == R.id.llVerified) {
                    BankAccount bankAccount = (BankAccount)clickAction.getObject();
                    Intent randomAmountIntent = new Intent(ManageAccountsActivity.this, AddAccountRandomAmountActivity.class);
                    // Both ids are kept in fields before the screen opens, because
                    // onActivityResult and the later authorization steps read them rather than
                    // anything returned in the result.
                    mandateId = bankAccount.getMandateId();
                    jpUserId = bankAccount.getJpUserId();
                    randomAmountIntent.putExtra("ID", mandateId);
                    randomAmountIntent.putExtra("jpUserId", jpUserId);
                    startActivityForResult(randomAmountIntent, 300);
                }
            }

            @Override
            public void onItemLongClicked(FavoriteAction clickAction) {

            }
        });

        // First fetch. Its result arrives only after onStart has registered this activity with
        // EventBus.
        loadBankAccounts();

        // Paired with the unregister call in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));
    }

    /**
     * Shows an in-app banner over the list for push payloads passed under "push_intent_data". A
     * ProfileUpdate shows its address and an AccountInfo shows its account name. Payloads of any
     * other type, or a missing payload, are ignored.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            if(intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null){
                if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                    ProfileUpdate profileUpdate = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance().make(paymentMethodRv, ManageAccountsActivity.this, NotificationHelper.DURATION_DEFAULT, profileUpdate.getAddress(), NotificationHelper.TYPE_DEFAULT);
                    // The banner background is recoloured after make and before show, so this has
                    // to stay between those two calls.
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                    AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance().make(paymentMethodRv, ManageAccountsActivity.this, NotificationHelper.DURATION_DEFAULT, accountInfo.getAccountName(), NotificationHelper.TYPE_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                }
            }
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteAccountWebjobCompletedEvent(DeleteAccountEvent deleteAccountEvent) {
        hideLoading();
        if (deleteAccountEvent.getStatus() != null && deleteAccountEvent.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            loadBankAccounts();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteAccountWebjobCompletedEvent(AccountStatusEvent accountStatusEvent) {
        hideLoading();
        if (accountStatusEvent.getStatus() != null && accountStatusEvent.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                loadBankAccounts();
        } else {
            showErrorDialog(ManageAccountsActivity.this, null, getString(R.string.justpay_add_account_error), "Ok", null, null, true, 0, false, 0, false);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so the receiver is not left attached to the local
        // broadcast manager.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetAllBankAccountsForManageAccountsWebJobCompletedEvent(BankAccountsEvent getAllBankAccountsWebJobCompletedEvent) {
        if (getAllBankAccountsWebJobCompletedEvent.getStatus() != null && getAllBankAccountsWebJobCompletedEvent.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                Type type = new TypeToken<PaymentCard>() {
                }.getType();
                List<PaymentCard> panCards = new ArrayList<>();
            try {
                JSONArray jsonArray = new JSONArray(getAllBankAccountsWebJobCompletedEvent.getAccountsJson());
                // Each element is read through Gson as a PaymentCard and marked as an account.
                // Only its account details go into bankAccounts, which is the list the adapter
                // displays.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject card = jsonArray.getJSONObject(i);
                    PaymentCard aPanCard = new Gson().fromJson(card.toString(), type);
                    aPanCard.setAccount(true);
                    panCards.add(aPanCard);
                    bankAccounts.add(aPanCard.getAccountDetails());
                }

                List<PaymentCard> bankAccountDDsList = new ArrayList<PaymentCard>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject bankAccountJson = jsonArray.getJSONObject(i);
                    PaymentCard paymentCard = new PaymentCard();
                    BankAccount bankAccount = new BankAccount().fromJson(bankAccountJson);

                    paymentCard.setCardId(bankAccount.getId()+"");
                    paymentCard.setCardNumber(bankAccount.getAccountNumber());
                    paymentCard.setAccountDetails(bankAccount);

                    if(paymentCard.getAccountDetails().getJustPayType() == 2){
                        bankAccountDDsList.add(paymentCard);
                    }
                }
            } catch (Exception e) {
                hideLoading();
            }
            accountAdapter.setAccounts(bankAccounts);
            accountAdapter.notifyDataSetChanged();
            hideLoading();
        } else if (getAllBankAccountsWebJobCompletedEvent.getStatus() != null && getAllBankAccountsWebJobCompletedEvent.getStatus().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            hideLoading();
            openMaintenance("");
        } else {
            hideLoading();
            showSnackbar(paymentMethodRv, "" + getString(R.string.default_error_message));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any exception thrown by register is swallowed, including EventBus's complaint when the
        // subscriber is already registered.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable th) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // While this activity is stopped, for example while a screen started for result is in
        // front, events posted by the jobs are not delivered here.
        EventBus.getDefault().unregister(this);
    }


    @Subscribe
    public void onPostJustPayChallengeWebJobCompletedEvent(final CodedTally justPayChallengeWebJobCompletedEvent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (justPayChallengeWebJobCompletedEvent.getCode().equalsIgnoreCase(AppConstants.SUCCESS)) {
                    // A label counts as usable only when it is non-null, non-empty and not the
                    // text "null". The same test is reused in the failure branch and in the
                    // signature handler.
                    if (justPayChallengeWebJobCompletedEvent.getLabel() != null && !justPayChallengeWebJobCompletedEvent.getLabel().equalsIgnoreCase("") && !justPayChallengeWebJobCompletedEvent.getLabel().equalsIgnoreCase("null")) {
                        // On success, the label returned by the challenge job is used to enroll
                        // the session, and authorization is then requested without sending a
                        // signature afterwards.
                        paymentSession.enroll(justPayChallengeWebJobCompletedEvent.getLabel(), new EnrollCallback() {
                            @Override
                            public void onSuccess() {
                                showAuthorization(false);
                            }

                            @Override
                            public void onError(int errorCode, String error) {
                                // error 101: reset the session and try once more
                                if (errorCode == 101) {
                                    // Error code 101 triggers exactly one retry after clearing
                                    // every identity from the session. A second failure, or any
                                    // other error code, ends with the mandate-failed dialog.
                                    paymentSession.removeAllIdentities();
                                    paymentSession.enroll(justPayChallengeWebJobCompletedEvent.getLabel(), new EnrollCallback() {
                                        @Override
                                        public void onSuccess() {
                                            showAuthorization(false);
                                        }

                                        @Override
                                        public void onError(int errorCode, String error) {
                                            hideLoading();
                                            // The enroll callback's thread is not fixed by this
                                            // code, so the dialog is posted to the UI thread.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    showErrorDialog(ManageAccountsActivity.this, null, getResources().getString(R.string.mandate_failed_error), "Ok", null, null, true, 0, false, 0, false);
                                                }
                                            });
                                        }
                                    });

                                } else {
                                    hideLoading();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showErrorDialog(ManageAccountsActivity.this, null, getResources().getString(R.string.mandate_failed_error), "Ok", null, null, true, 0, false, 0, false);
                                        }
                                    });
                                }
                            }
                        });
                    } else {
                        hideLoading();
                        showErrorDialog(ManageAccountsActivity.this, null, getString(R.string.justpay_add_account_error), "Ok", null, null, true, 0, false, 0, false);
                    }
                } else {
                    // On failure, the server's label is shown when it is usable; otherwise the
                    // generic add-account error is shown.
                    hideLoading();
                    if (justPayChallengeWebJobCompletedEvent.getLabel() != null && !justPayChallengeWebJobCompletedEvent.getLabel().equalsIgnoreCase("") && !justPayChallengeWebJobCompletedEvent.getLabel().equalsIgnoreCase("null")) {
                        showErrorDialog(ManageAccountsActivity.this, null,  justPayChallengeWebJobCompletedEvent.getLabel(), "Ok", null, null, true, 0, false, 0, false);
                    } else {
                        showErrorDialog(ManageAccountsActivity.this, null, getString(R.string.justpay_add_account_error), "Ok", null, null, true, 0, false, 0, false);
                    }
                }
            }
        });
    }

    /**
     * Despite its name, this method queues the data-deletion job for the current jpUserId, and it
     * is called on the authorization failure paths.
     */
    private void checkMandateStatus(){
        if(requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new DeleteJustPayDataJob(jpUserId));
        } else {
            showSnackbar(paymentMethodRv, getString(R.string.no_internet_connetion));
        }
    }

    private void deleteBankAccount(Long userBankAccountId){
        if(requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new DeleteAccountJob2(userBankAccountId));
        } else {
            showSnackbar(paymentMethodRv, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * The list is replaced before the fetch so the accounts handler appends into an empty list. In
     * the offline branch loading is hidden, because callers such as the event handlers may reach
     * here while it is still shown.
     */
    private void loadBankAccounts(){
        if(requiresNetwork()){
            showLoading();
            bankAccounts = new ArrayList<>();
            jobManager.addJobInBackground(new GetBankAccountsJob());
        } else {
            hideLoading();
            showSnackbar(paymentMethodRv, getString(R.string.no_internet_connetion));
        }
    }

    @Subscribe
    public void onPostJustPayAccountDeviceSignatureWebJobCompletedEvent(final CodeLabel justPayAccountDeviceSignatureWebJobCompletedEvent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                if (justPayAccountDeviceSignatureWebJobCompletedEvent.getCode().equalsIgnoreCase(AppConstants.SUCCESS)) {
                    Intent signatureResultIntent = new Intent(ManageAccountsActivity.this, JustPayAddAccountResultActivity.class);
                    startActivityForResult(signatureResultIntent, 301);
                } else {
                    if (justPayAccountDeviceSignatureWebJobCompletedEvent.getLabel() != null && !justPayAccountDeviceSignatureWebJobCompletedEvent.getLabel().equalsIgnoreCase("") && !justPayAccountDeviceSignatureWebJobCompletedEvent.getLabel().equalsIgnoreCase("null")) {
                    showErrorDialog(ManageAccountsActivity.this, null, justPayAccountDeviceSignatureWebJobCompletedEvent.getLabel(), "Ok", null, null, true, 0, false, 0, false);
                } else {
                    showErrorDialog(ManageAccountsActivity.this, null, getString(R.string.justpay_add_account_error), "Ok", null, null, true, 0, false, 0, false);
                }
                    }
            }
        });
    }

    /**
     * Posted to the UI thread because it is called from the verify callback. It sends the stored
     * mandateId, customerId and jpUserId with false as the last argument.
     */
    private void submitAccountSignature() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(requiresNetwork()) {
                    showLoading();
                    jobManager.addJobInBackground(new CheckDeviceSignatureJob(mandateId, customerId, jpUserId, false));
                } else {
                    showSnackbar(paymentMethodRv, getResources().getString(R.string.no_internet_connetion));
                }
            }
        });
    }

    /**
     * Every call in this class passes jpUserId as the mandateId parameter. That value is what the
     * challenge job receives, together with customerId and "ANDROID".
     */
    private void sendDeviceSignature(String mandateId){
        if(requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new JustPayChallengeJob(mandateId, customerId, "ANDROID"));
        } else {
            showSnackbar(paymentMethodRv, getResources().getString(R.string.no_internet_connetion));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostUpdateMandateWebJobCompletedEvent(KeyValueEntry updateMandateEvent) {
        hideLoading();
        if (updateMandateEvent.getKey() != null && updateMandateEvent.getKey().equalsIgnoreCase(AppConstants.SUCCESS)) {
            loadBankAccounts();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateIsDefaultWebjobCompletedEvent(UpdateIsDefaultEvent updateIsDefaultEvent) {
        hideLoading();
        if (updateIsDefaultEvent.getStatus() != null && updateIsDefaultEvent.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            loadBankAccounts();
        }
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onDrawerClicked() {
        // The drawer opens from the right edge, matching the gravity it is given in the layout.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onNotificationsUpdated() {
        // The badge count is the number of entries in the stored notification text, separated by
        // "\n \n". For example, "a\n \nb" gives 2. An empty string is checked first because
        // splitting it would give one entry instead of 0.
        String savedNotificationsString = preferences.getString("in_app_notifications", "");
        String[] notificationList;
        int notificationListSize = 0;
        if (savedNotificationsString.length() > 0) {
            notificationList = savedNotificationsString.split("\n \n");

            notificationListSize = notificationList.length;
        }
        if (placeHolderView != null) {
            // The drawer item at the fixed notification position is removed and re-added, so the
            // new count replaces the old item rather than sitting beside it.
            placeHolderView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            placeHolderView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notificationListSize));
        }
    }

    private void setDefaultAccount(Long cardId) {
        if(requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new CardStatusUpdateJob(cardId));
        } else {
            showSnackbar(paymentMethodRv, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * The dialog cannot be cancelled from outside, so only its two buttons close it. Yes calls
     * onConfirm before dismissing, and No dismisses before calling onCancel. A null title leaves
     * the dialog without a title.
     */
    protected void showConfirmDialog(Context context, String title, String message, String yesButtonTitle, final ConfirmListener confirmListener) {
        alertBuilder = new AlertDialog.Builder(context);

        if (title != null) {
            alertBuilder.setTitle(title);
        }
        alertBuilder.setMessage(message).setCancelable(false).setPositiveButton(yesButtonTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                confirmListener.onConfirm();
                dialog.cancel();
            }
        }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                confirmListener.onCancel();
            }
        });

        // The builder and dialog fields are overwritten on every call, so they refer only to the
        // most recent dialog.
        alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    /**
     * Exceptions from the transaction, such as the IllegalStateException thrown when committing
     * after the state has been saved, are printed and do not propagate.
     */
    private void replaceFragment(final Fragment fragment, int containerViewId, boolean shouldAddToBackStack, String tag) {
        try {
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(containerViewId, fragment);

            if (shouldAddToBackStack) {
                transaction.addToBackStack(tag);
            }
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the session to verify the user against the authorization prompt. sendSignAfterAuth
     * decides whether a failed verification retries through the challenge job (true) or ends the
     * flow with cleanup and an error (false).
     */
    private void showAuthorization(final boolean sendSignAfterAuth){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading();

                paymentSession.verify(getResources().getString(R.string.i_authorize_add_account) + "/n" + getResources().getString(R.string.authorize_just_pay), new VerifyCallback() {
                    @Override
                    public void onVerified(String mandateId, String requestStatus) {
                        hideLoading();
                        // "VERIFIED" and "UNKNOWN" are handled the same way: the status is sent
                        // for validation, then the device signature is submitted.
                        if (requestStatus.equalsIgnoreCase("VERIFIED")) {
                            jobManager.addJobInBackground(new MandateValidationJob(requestStatus, jpUserId, ManageAccountsActivity.this.mandateId));
                            submitAccountSignature();
                        } else if(requestStatus.equalsIgnoreCase("UNKNOWN")) {
                            jobManager.addJobInBackground(new MandateValidationJob(requestStatus, jpUserId, ManageAccountsActivity.this.mandateId));
                            submitAccountSignature();
                        } else {
                            // Any other status is recorded as an empty validation status before
                            // either retrying the challenge or running the failure cleanup.
                            jobManager.addJobInBackground(new MandateValidationJob("", jpUserId, ManageAccountsActivity.this.mandateId));
                            if(sendSignAfterAuth) {
                                sendDeviceSignature(jpUserId);
                            } else {
                                refreshRequired = true;
                                // On the failure path, the data-deletion job,
                                // ValidateMandateFailedJob with the value 1 and the error dialog
                                // all follow one another without waiting for each other.
                                checkMandateStatus();
                                jobManager.addJobInBackground(new ValidateMandateFailedJob(ManageAccountsActivity.this.mandateId, 1));
                                showErrorDialog(ManageAccountsActivity.this, null, getResources().getString(R.string.mandate_failed_error), "Ok", null, null, true, 0, false, 0, false);
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode, String error) {
                        hideLoading();
                        // No parameter shadows the field here, so mandateId is the stored field.
                        // An error takes the same path as an unrecognised status.
                        jobManager.addJobInBackground(new MandateValidationJob("", jpUserId, mandateId));
                        if(sendSignAfterAuth) {
                            sendDeviceSignature(jpUserId);
                        } else {
                            refreshRequired = true;
                            checkMandateStatus();
                            jobManager.addJobInBackground(new ValidateMandateFailedJob(mandateId, 1));
                            showErrorDialog(ManageAccountsActivity.this, null, getResources().getString(R.string.mandate_failed_error), "Ok", null, null, true, 0, false, 0, false);
                        }
                    }
                });
            }
        });
    }

}
