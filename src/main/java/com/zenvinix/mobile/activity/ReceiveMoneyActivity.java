/*
 * Shows the user's receive-money bank accounts and a short receive history, and lets the user
 * share, delete or add an account and send reminders on transfers. Network actions enqueue
 * background jobs on jobManager, and their results come back as EventBus events handled on the
 * main thread, which hide the loader and update the two adapters. The account list is requested in
 * onCreate, and its result event starts the first history page. Popup answers come back through
 * onPositive by action type: 1 confirms a delete, and 2 reloads history after a successful
 * reminder. The activity is registered on the bus from onStart to onStop.
 */
package com.zenvinix.mobile.activity;

import app.jobs.DeleteAccountJob2;
import app.jobs.MoneyReceivedReminderJob;
import app.jobs.ReceiveAccountsJob;
import app.jobs.ReceiveMoneyHistoryJob2;
import app.jobs.SendMoneyReminderJob;

import android.view.Gravity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.adapters.BankAccountAdapter2;
import app.adapters.MoneyReceiveHistoryAdapter;

import java.util.ArrayList;

import app.events.ActiveItems;
import app.events.DeleteAccountEvent;
import app.events.KeyValuePair2;
import app.events.KeyValue2;
import app.events.NamedSectionList;

import app.dialog.CheckBoxDialog;
import app.dialog.DrawerMenuFragment;

import org.greenrobot.eventbus.ThreadMode;

import app.model.PaymentCard;
import app.model.TransferRequest;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.config.AppConstants;

import app.callback.DrawerNotificationItem;

public class ReceiveMoneyActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, CheckBoxDialog.CheckBoxDialogListener {

    private static final String TAG = ReceiveMoneyActivity.class.getSimpleName();

    private DrawerLayout drawerLayout;
    private PlaceHolderView drawerView;
    private DrawerMenuFragment drawerMenuFragment;

    private RecyclerView bankAccountsRecycler;
    private BankAccountAdapter2 bankAccountAdapter;
    /**
     * Account whose delete button was last tapped; it is read when the delete popup is confirmed
     * with action 1.
     */
    private PaymentCard selectedBankAccount;

    private RecyclerView historyRecycler;
    private MoneyReceiveHistoryAdapter historyAdapter;
    /**
     * Page number passed to the history job; in this code it is reset to 0 only by onPositive
     * action 2.
     */
    private int pageIndex = 0;
    private final String emptyText = "";
    /**
     * Set once a history response has fewer than 10 rows, has no rows or fails.
     */
    private boolean lastPageReached = false;
    /**
     * Chooses between appending and replacing history rows, and is cleared after each history
     * response.
     */
    private boolean loadingMore = false;

    private CustomFontButton addBankAccountButton;
    private CustomFontTextView mobileNumberText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receive_money);

        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        bankAccountsRecycler = findViewById(R.id.rvBankAccount);
        historyRecycler = findViewById(R.id.rvHistory);
        addBankAccountButton = findViewById(R.id.btnAddBankAccount);
        mobileNumberText = findViewById(R.id.tvMobileNumber);

        // Falls back to the empty string when no mobile number is stored.
        mobileNumberText.setText(preferences.getString(AppConstants.USER_MOBILE_NUMBER, emptyText));

        // hidden until the account list has loaded; shown again when no account exists
        addBankAccountButton.setVisibility(View.GONE);

        bankAccountsRecycler.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false));
        bankAccountAdapter = new BankAccountAdapter2(this, new ArrayList<PaymentCard>());
        bankAccountsRecycler.setAdapter(bankAccountAdapter);
        bankAccountAdapter.setActionListener(new BankAccountAdapter2.BankAccountActionListener() {
            @Override
            public void onShareClick(final PaymentCard bankAccount) {
                // The share text is built from the stored mobile number and share link, each
                // defaulting to empty.
                String inviteMSG;
                inviteMSG = getString(R.string.you_can_now_make_payments_via_the_app,
                        preferences.getString(AppConstants.USER_MOBILE_NUMBER, emptyText),
                        preferences.getString("user_share_link", emptyText));

                doShare(inviteMSG);
            }

            @Override
            public void onDeleteClick(PaymentCard bankAccount) {
                // Kept here because the popup's answer comes back later through onPositive, which
                // receives only the action type 1.
                selectedBankAccount = bankAccount;
                showAppPopup("", getString(R.string.are_you_sure_to_delete_account), getString(R.string.yes),
                        getString(R.string.no), false, 1, false);
            }
        });

        historyRecycler.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false));
        historyAdapter = new MoneyReceiveHistoryAdapter(this, new ArrayList<TransferRequest>());
        historyRecycler.setAdapter(historyAdapter);
        historyAdapter.setListener(new MoneyReceiveHistoryAdapter.MoneyReceiveListener() {
            @Override
            public void onSetReminder(TransferRequest transferRecord) {
                // Reminder and notify both pass only the record id; their success events show a
                // popup with action type 2.
                sendMoneyReminder(transferRecord.getId());
            }

            @Override
            public void onNotify(TransferRequest transferRecord) {
                notifyReceiver(transferRecord.getId());
            }

            @Override
            public void onDetails(TransferRequest transferRecord) {
                // Opens the full history screen with no extras.
                Intent intent = new Intent(ReceiveMoneyActivity.this, ReceiveMoneyHistoryActivity.class);
                startActivity(intent);
            }
        });

        // The drawer fragment is attached without a back stack entry, so the navigation drawer can
        // be set up against it right after.
        replaceFragment(drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false), R.id.container_view, false, "drawer_menu_fragment");
        setupNavigationDrawer(drawerView, drawerLayout);
        setTabSelectionListener(new TabSelectionListener() {
            @Override
            public void setTabSelected(boolean isSelected) {
                drawerLayout.closeDrawer(5, isSelected);
            }
        });

        addBankAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add screen opens only when isScreenLockSet() returns true, and request code
                // 301 ties its result to onActivityResult.
                if (isScreenLockSet()) {
                    Intent intent = new Intent(ReceiveMoneyActivity.this, AddBankAccountCargillsActivity.class);
                    intent.putExtra("TO_RECEIVE_MONEY", true);
                    startActivityForResult(intent, 301);
                }
            }
        });

        // The accounts response also starts the first history page, so history is not requested
        // here.
        loadBankAccounts(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result other than RESULT_OK, such as a cancelled add, leaves the list as it is.
        if (requestCode == 301 && resultCode == RESULT_OK) {
            loadBankAccounts(false);
        }
    }

    private void doShare(String message) {
        Intent shareIntent;
        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, message); // message
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_using)));
    }

    private void loadHistoryPage(boolean isRefreshing, int pageIndex) {
        // When refreshing, the loader is not shown; when offline, any loader is hidden and a
        // snackbar appears over the history list.
        if (requiresNetwork()) {
            if (!isRefreshing) {
                showLoading();
            }

            jobManager.addJobInBackground(new ReceiveMoneyHistoryJob2(pageIndex));
        } else {
            hideLoading();
            showSnackbar(historyRecycler, getString(R.string.no_internet_connetion));
        }
    }

    private void loadBankAccounts(boolean isRefreshing) {
        // Unlike loadHistoryPage, the loader shows even when refreshing; the flag is only passed
        // on to the job.
        if (requiresNetwork()) {
            showLoading();

            jobManager.addJobInBackground(new ReceiveAccountsJob(isRefreshing));
        } else {
            hideLoading();
            showSnackbar(historyRecycler, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Enqueues DeleteAccountJob2 for accountId, and the result arrives in
     * onDeleteAccountWebjobCompletedEvent; when offline, only the snackbar is shown.
     */
    private void loadRecentHistory(Long accountId) {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new DeleteAccountJob2(accountId));
        } else {
            showSnackbar(historyRecycler, getString(R.string.no_internet_connetion));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteAccountWebjobCompletedEvent(DeleteAccountEvent deleteAccountEvent) {
        hideLoading();

        // A null or non-success status leaves the list unchanged; success reloads the accounts
        // with the refreshing flag set.
        if (deleteAccountEvent.getStatus() != null && deleteAccountEvent.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            loadBankAccounts(true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetReceiveMoneyAccountWebJobCompletedEvent(ActiveItems activeItems) {
        hideLoading();

        // Success with at least one account replaces the list and hides the add button; an empty
        // or failed result clears the list and shows the button, so the user can add one.
        if (activeItems.getName().equalsIgnoreCase(AppConstants.SUCCESS) && activeItems.getItems().size() > 0) {
            addBankAccountButton.setVisibility(View.GONE);
            bankAccountAdapter.clearItems();
            bankAccountAdapter.addItems(activeItems.getItems());
        } else {
            bankAccountAdapter.clearItems();
            addBankAccountButton.setVisibility(View.VISIBLE);
        }

        bankAccountAdapter.notifyDataSetChanged();

        // History loads only when the event's active flag is false, using the current pageIndex.
        if (!activeItems.isActive()) {
            loadHistoryPage(false, pageIndex);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void GetReceiveMoneyRecentHistoryWebJobCompletedEvent(final NamedSectionList namedSectionList) {
        hideLoading();

        if (namedSectionList.getName() != null && namedSectionList.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (namedSectionList.getSections() != null && namedSectionList.getSections().size() > 0) {

                // Fewer than 10 rows, for example 7, marks this as the last page.
                if (namedSectionList.getSections().size() < 10) {
                    lastPageReached = true;
                }

                // With loadingMore set, the page is appended to the rows already shown; otherwise
                // the rows are replaced.
                if (loadingMore) {
                    historyAdapter.addItems(namedSectionList.getSections());
                } else {
                    historyAdapter.setItems(namedSectionList.getSections());
                }
                historyAdapter.notifyDataSetChanged();
            } else {

                // An empty success keeps any rows already shown.
                if (historyAdapter.getItemCount() == 0) {
                    historyAdapter.setItems(new ArrayList<TransferRequest>());
                }

                historyAdapter.notifyDataSetChanged();
                lastPageReached = true;
            }
        } else if (namedSectionList.getName() != null && namedSectionList.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {

            // A maintenance status opens the maintenance screen and leaves the rows as they are.
            openMaintenance(emptyText);
        } else {
            // Any other status clears the rows.
            historyAdapter.setItems(new ArrayList<TransferRequest>());
            historyAdapter.notifyDataSetChanged();

            lastPageReached = true;
        }

        loadingMore = false;

        // trailing "more" row, which opens the full history; a list that kept its rows already
        // ends with one
        int shownCount = historyAdapter.getItemCount();
        // The zero check comes first, so get(shownCount - 1) is never called on an empty list; for
        // example, with 0 rows a single sentinel row with id -99 is added.
        if (shownCount == 0 || historyAdapter.getItems().get(shownCount - 1).getId() != -99L) {
            ArrayList<TransferRequest> items = new ArrayList<TransferRequest>();
            TransferRequest model = new TransferRequest();
            model.setId(-99L);
            items.add(model);

            historyAdapter.addItems(items);
            historyAdapter.notifyDataSetChanged();
        }
    }

    private void replaceFragment(Fragment fragment, int container, boolean addToBackStack, String tag) {
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

            // Replaces whatever is in the container; an exception from the transaction is printed
            // and onCreate continues.
            fragmentTransaction.replace(container, fragment);
            if (addToBackStack) {
                fragmentTransaction.addToBackStack(tag);
            }
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes directly instead of closing the drawer or popping fragments.
        finish();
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
        int notificationCount = 0;
        // Stored notifications are separated by newline, space, newline, so "a\n \nb" counts 2; an
        // empty string is skipped because split on it would still return one element.
        String inboxText = preferences.getString("in_app_notifications", emptyText);

        if (inboxText.length() > 0) {
            String[] inboxNotifications = inboxText.split("\n \n");
            notificationCount = inboxNotifications.length;
        }

        if (drawerView != null) {
            // The drawer item at the notification position is removed and re-added so it shows the
            // new count; this is skipped when there is no drawer view.
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notificationCount));
        }
    }

    private void notifyReceiver(final long transactionId) {
        showLoading();
        // The loader stays until a result event hides it.
        jobManager.addJobInBackground(new MoneyReceivedReminderJob(transactionId));
    }

    private void sendMoneyReminder(final long transactionId) {
        showLoading();
        jobManager.addJobInBackground(new SendMoneyReminderJob(transactionId));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostMoneyReceivedNotificationWebJobCompletedEvent(KeyValuePair2 keyValuePair) {
        hideLoading();

        // On success the popup uses action type 2, so its OK reloads history from page 0 in
        // onPositive; an error value that is null, empty or the literal "null" falls back to the
        // default message.
        if (keyValuePair.getKey().equalsIgnoreCase(AppConstants.SUCCESS)) {
            showAppPopup("", getString(R.string.user_has_been_notified), getString(R.string.ok),
                    "", true, 2, false);
        } else {
            showErrorDialog(this, "", (keyValuePair.getValue() == null ||
                            keyValuePair.getValue().equalsIgnoreCase(emptyText) || keyValuePair.getValue().equalsIgnoreCase("null") ? getString(R.string.default_error_message) : keyValuePair.getValue()), getString(R.string.ok),
                    "", null, Boolean.FALSE, 0, false, 0L, false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostSendMoneyReminderWebJobCompletedEvent(KeyValue2 keyValue) {
        hideLoading();

        // Handled the same way as the notification result, for the reminder event type.
        if (keyValue.getKey().equalsIgnoreCase(AppConstants.SUCCESS)) {
            showAppPopup("", getString(R.string.user_has_been_notified), getString(R.string.ok),
                    "", true, 2, false);
        } else {
            showErrorDialog(this, "", (keyValue.getValue() == null ||
                            keyValue.getValue().equalsIgnoreCase(emptyText) || keyValue.getValue().equalsIgnoreCase("null") ? getString(R.string.default_error_message) : keyValue.getValue()), getString(R.string.ok),
                    "", null, Boolean.FALSE, 0, false, 0L, false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Pairs with the unregister in onStop, so the subscribers above receive events only
            // while the activity is started; they run on the main thread and update views
            // directly.
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
            // registration errors are ignored
        }
    }

    @Override
    public void onPositive(int actionType, boolean fromDialog) {
        if (actionType == 1) {
            // Action 1 deletes the account whose delete button was clicked.
            loadRecentHistory(selectedBankAccount.getAccountDetails().getId());
        } else if (actionType == 2) {
            // Action 2 comes from the success popups: paging state is reset and history is
            // reloaded from page 0.
            pageIndex = 0;
            lastPageReached = false;

            historyAdapter.clear();
            historyAdapter.notifyDataSetChanged();

            loadHistoryPage(false, pageIndex);
        }
    }

    @Override
    public void onNegative(int actionType, boolean fromDialog) {

    }

    @Override
    protected void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
    }
}
