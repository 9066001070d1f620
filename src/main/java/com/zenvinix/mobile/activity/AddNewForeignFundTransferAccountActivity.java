/*
 * Hosts a form for entering a foreign transfer beneficiary, set up from intent extras in one of
 * three modes: editing an existing transfer account, resending a failed foreign cash transfer, or
 * adding a new entry. onCreate builds the ForeignTransferFormFragment from those extras and then
 * requests the bank list. The form is attached only when the GroupList event arrives on the main
 * thread and passes the banks to the fragment. The action button either returns a TransferAccount
 * to the caller in the result intent, or, for a failed transfer, starts a background job and stays
 * open; a GroupedResult event then opens the result screen or an error dialog.
 */
package com.zenvinix.mobile.activity;

import app.jobs.BeneficiaryValidationJob;
import app.jobs.FetchBanksJob;
import app.jobs.ResendAccountJob;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.config.AppConstants;
import app.dialog.DrawerMenuFragment;
import app.dialog.ForeignTransferFormFragment;
import app.callback.DrawerNotificationItem;
import app.events.GroupList;
import app.events.GroupedResult;
import app.model.Bank;
import app.model.Beneficiary;
import app.model.ExchangeRate;
import app.model.ForeignCashTransfer;
import app.model.PaymentCard;
import app.model.TransferAccount;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;

import java.util.ArrayList;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AddNewForeignFundTransferAccountActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, BaseActivity.KeyboardVisibilityListener {
    private static final String TAG = "AddNewForeignFundTransferAccountActivity";
    private DrawerLayout drawerLayout;
    private PlaceHolderView drawerPlaceHolderView;
    private DrawerMenuFragment drawerMenuFragment;
    private CustomFontButton nextButton;
    private ForeignTransferFormFragment formFragment;
    /**
     * Set only in the FAILED_EDIT_DATA mode. The click handler compares the form's current values
     * with it to choose between a retry by parent id and a resend with new beneficiary details.
     */
    ForeignCashTransfer failedEditData;
    private boolean isFromResend = false;

    /**
     * Stays null when DATA is absent, empty or not valid JSON, because the parse error is
     * swallowed.
     */
    private JSONObject jsonData = null;


    @Override
    public void setTabSelected(boolean tabSelected) {
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean opened) {
        // formFragment is assigned in every branch of onCreate before the activity registers
        // itself as keyboard listener near the end of onCreate, so it is non-null here.
        this.formFragment.onModeChanged(opened);
    }

    @Override
    public void onBackClicked() {
        // Returns RESULT_OK with no result intent, so the caller receives neither a DATA nor an
        // EDIT_DATA extra; system back does the same.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onNotificationsUpdated() {
        // Notifications are stored as one preference string, with entries separated by a newline,
        // a space and a newline. For example "a\n \nb" splits into 2 entries. An empty string is
        // counted as 0 without splitting, because splitting it would give one element.
        String notifications = preferences.getString("in_app_notifications", "");
        int count = 0;
        if (notifications.length() > 0) {
            String[] messages = notifications.split("\n \n");
            count = messages.length;
        }

        if (drawerPlaceHolderView != null) {
            // The drawer item at the fixed notification slot is removed and inserted again so that
            // its badge shows the new count.
            drawerPlaceHolderView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerPlaceHolderView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION,
                    new DrawerNotificationItem(this, 8, this, count));
        }
    }

    /**
     * The enabled state and the background drawable change together, so a disabled button also
     * looks inactive. onCreate starts the button disabled.
     */
    public void setNextButtonEnabled(boolean enabled) {
        if (enabled) {
            nextButton.setEnabled(true);
            nextButton.setBackground(ContextCompat.getDrawable(AddNewForeignFundTransferAccountActivity.this, R.drawable.round_button_blue));
        } else {
            nextButton.setEnabled(false);
            nextButton.setBackground(ContextCompat.getDrawable(AddNewForeignFundTransferAccountActivity.this, R.drawable.inactive_round_button_blue));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String responseResolve = AppConstants.RESPONSE_RESOLVE_STR;
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_foreign_fund_transfer_account);

        nextButton = findViewById(R.id.btnNext);
        drawerPlaceHolderView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);

        // This is the label for the add mode; the edit and resend branches below replace it with
        // update and resend.
        nextButton.setText(getString(R.string.add));

        PaymentCard selectedCard = null;
        // selectedCard stays null when SELECTED_CARD is absent. The EDIT_DATA branch and the plain
        // add branch with extras both call getCurrencyCode on it, so callers using those modes
        // pass SELECTED_CARD.
        if (getIntent().hasExtra("SELECTED_CARD")) {
            selectedCard = (PaymentCard) getIntent().getSerializableExtra("SELECTED_CARD");
        }

        if (getIntent().getExtras() != null) {
            if (getIntent().hasExtra("isFromResend"))
                isFromResend = getIntent().getBooleanExtra("isFromResend", false);
            // The mode is chosen from extras in priority order: EDIT_DATA, then FAILED_EDIT_DATA,
            // then a plain add. The click handler tests the same extras in the same order, so
            // submit always follows the mode chosen here.
            if (getIntent().hasExtra("EDIT_DATA")) {
                TransferAccount currentAccount = (TransferAccount) getIntent().getSerializableExtra("EDIT_DATA");
                // The existing account is loaded into the form, and its currency comes from the
                // selected card rather than from the account.
                formFragment = ForeignTransferFormFragment.newInstance(currentAccount.getId(), currentAccount.getTitle(), currentAccount.getSubtitle(), currentAccount.getType(), currentAccount.getAmount(), currentAccount.getStatus(), currentAccount.getDate(), selectedCard.getCurrencyCode(), selectedCard, 0);
                formFragment.setSelectedCard(selectedCard);
                nextButton.setText(getString(R.string.update));
            } else if (getIntent().hasExtra("FAILED_EDIT_DATA")) {
                failedEditData = (ForeignCashTransfer) getIntent().getSerializableExtra("FAILED_EDIT_DATA");
                // A failed transfer keeps its id, currency, service fee and offered rate. The rate
                // is marked present and the amount locked, so the beneficiary details are left as
                // the fields that can change.
                formFragment = ForeignTransferFormFragment.newInstance(failedEditData.getId(), failedEditData.getBeneficiaryAccountName(), failedEditData.getBeneficiaryAccountNumber(), null, failedEditData.getAmount(), failedEditData.getMobileNumber(), failedEditData.getNote(), failedEditData.getCurrencyCode(), selectedCard, failedEditData.getServiceFee());
                formFragment.setHasRate(true);
                formFragment.setAmountLocked(true);
                formFragment.setBankCode(failedEditData.getBeneficiaryBankCode());
                formFragment.setExchangeRate(failedEditData.getRateOffered());
                nextButton.setText(getString(R.string.resend));
            } else {
                // A new entry passes CURRENT_INDEX, defaulting to 0, as its first argument and
                // empty text for the other fields.
                formFragment = ForeignTransferFormFragment.newInstance(getIntent().getIntExtra("CURRENT_INDEX", 0), "", "", null, 0, "", "", selectedCard.getCurrencyCode(), selectedCard, 0);
            }
        } else {
            // With no extras at all, hasExtra above was false and selectedCard is null, so no
            // currency code is passed.
            formFragment = ForeignTransferFormFragment.newInstance(getIntent().getIntExtra("CURRENT_INDEX", 0), "", "", null, 0, "", "", selectedCard != null ? selectedCard.getCurrencyCode() : null, selectedCard, 0);
            formFragment.setSelectedCard(selectedCard);
        }
        // Add-new-account mode is set in every mode, after the fragment is created.
        formFragment.setAddNewAccountMode(true);
        // These optional extras are applied before the fragment is shown. The raw ArrayList casts
        // are unchecked, so the element types are whatever the caller serialized.
        if (getIntent().hasExtra("ACCOUNTS_ARRAY"))
            formFragment.setPendingTransfers((ArrayList) getIntent().getSerializableExtra("ACCOUNTS_ARRAY"));

        if (getIntent().hasExtra("CURRENT_INDEX"))
            formFragment.setPageIndex(getIntent().getIntExtra("CURRENT_INDEX", 0));

        if (getIntent().hasExtra("FEES"))
            formFragment.setFeeList((ArrayList) getIntent().getSerializableExtra("FEES"));

        // This runs after the mode branches, so an EXCHANGE_RATE extra replaces the rate taken
        // from a failed transfer. Only its LKR amount is passed to the form.
        if (getIntent().hasExtra("EXCHANGE_RATE")) {
            ExchangeRate exchangeRate = (ExchangeRate) getIntent().getSerializableExtra("EXCHANGE_RATE");
            formFragment.setExchangeRate(exchangeRate.getLkrAmount());
        }

        // Both containers are replaced through showFragment with addToBackStack false, so neither
        // goes on the back stack. onBackPressed finishes the activity directly.
        showFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupNavigationDrawer(drawerPlaceHolderView, drawerLayout);
        hideKeyboardFromFocus(this);

        // DATA is parsed and then removed from the intent, so any later read of that extra on this
        // intent finds it gone.
        if (getIntent().getExtras() != null) {
            if (!getIntent().getExtras().getString("DATA", "").equalsIgnoreCase("")) {
                try {
                    jsonData = new JSONObject(getIntent().getExtras().getString("DATA", ""));
                } catch (Exception e) {
                }
                getIntent().removeExtra("DATA");
            }
        }

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideLoading();
                Intent resultIntent = new Intent();
                String beneficiaryName = formFragment.nameLayoutInput.getEditText().getText().toString();
                String accountNumber = formFragment.accountNumberLayout.getEditText().getText().toString();
                Bank branchName = formFragment.selectedBank;

                // Double.parseDouble throws on an empty or non-numeric field, so this click
                // depends on the amount field holding a number whenever the button is enabled.
                double amount = Double.parseDouble(formFragment.amountLayout.getEditText().getText().toString());
                String mobileNumber = formFragment.mobileNumberLayout.getEditText().getText().toString();
                String note = formFragment.noteLayout.getEditText().getText().toString();
                String currency = formFragment.requestersNoteInput.getEditText().getText().toString();

                // The prefilled flag is stored only on the edited account; entries built in the
                // add branch do not carry it.
                boolean isFav = formFragment.prefilled;

                if (getIntent().hasExtra("EDIT_DATA")) {
                    // The edited account reuses the fragment's transferId rather than a
                    // position-based id.
                    TransferAccount transferAccount = new TransferAccount(formFragment.transferId, beneficiaryName, accountNumber, mobileNumber, branchName, amount, note, currency);
                    transferAccount.setFlag(isFav);
                    resultIntent.putExtra("EDIT_DATA", transferAccount);
                } else if (getIntent().hasExtra("FAILED_EDIT_DATA")) {
                    // Unchanged details are retried as they are, edited ones are sent again
                    if (failedEditData.getBeneficiaryAccountName().equalsIgnoreCase(beneficiaryName) &&
                            failedEditData.getBeneficiaryAccountNumber().equalsIgnoreCase(accountNumber) &&
                            failedEditData.getBeneficiaryBankCode().equalsIgnoreCase(formFragment.selectedBank.getBankCode()) &&
                            failedEditData.getMobileNumber().equalsIgnoreCase(mobileNumber) &&
                            failedEditData.getNote().equalsIgnoreCase(note)
                    ) {
                        // With unchanged details the transfer is re-validated by its parent id.
                        // The method returns without setResult or finish, so the screen stays
                        // open, showing loading, until a result event arrives.
                        requestAccountIndex(failedEditData.getParentId());
                        return;
                    }

                    try {
                        JSONObject beneficiary = new JSONObject();
                        beneficiary.put("beneficiary_name", beneficiaryName);
                        beneficiary.put("account_number", accountNumber);
                        beneficiary.put("bank_code", branchName.getBankCode());
                        beneficiary.put("bank_name", branchName.getBankName());
                        // lkr_amount is taken from the failed transfer, not from the form, which
                        // matches the locked amount field.
                        beneficiary.put("lkr_amount", failedEditData.getLkrAmount());
                        beneficiary.put("mobile_number", mobileNumber);
                        beneficiary.put("note", note);

                        // The edited beneficiary is sent as a JSON string under the failed
                        // transfer's parent id. Any exception while building it is swallowed, and
                        // then no job is started.
                        requestAccountSave(failedEditData.getParentId(), beneficiary.toString());
                    } catch (Exception e) {

                    }
                    // Both resend paths return before setResult and finish, so this click gives
                    // the caller no result.
                    return;
                } else {
                    // A new entry gets id position + 1 and is returned under DATA. For example,
                    // CURRENT_INDEX 2 gives id 3.
                    int position = getIntent().getIntExtra("CURRENT_INDEX", 0);
                    resultIntent.putExtra("DATA", new TransferAccount(position + 1, beneficiaryName, accountNumber, mobileNumber, branchName, amount, note, currency));
                }
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });

        setKeyboardVisibilityListener(this);

        setNextButtonEnabled(false);

        if (getIntent().getExtras() != null) {
            if (!getIntent().getExtras().getString("DATA", "").equalsIgnoreCase("")) {
                try {
                    jsonData = new JSONObject(getIntent().getExtras().getString("DATA", ""));
                } catch (Exception e) {
                }
                getIntent().removeExtra("DATA");
            }
        }

        // The form fragment is attached only in the bank list event handler, so without network
        // the content container stays empty and only the snackbar is shown.
        requestBankList();
    }

    private void requestBankList() {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new FetchBanksJob(0, "", true, false));
        } else {
            hideLoading();
            showSnackbar(nextButton, getString(R.string.no_internet_connetion));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMoneyTransferBanksAutoFillWebJobCompletedEvent(GroupList groupList) {
        hideLoading();
        // The banks are handed to the fragment before the replace transaction attaches it. Each
        // GroupList event replaces the content container again.
        formFragment.setBankList(groupList.getGroups());
        showFragment(formFragment, R.id.content_container_view, false, "foreignTransferDetailsFragment");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostForeignMoneyTransferWebJobCompletedEvent(GroupedResult groupedResult) {
        hideLoading();
        // On success the job's primary and secondary beneficiary lists are passed as the saved and
        // failed lists. Otherwise the result's note is shown, or the default message when the note
        // is null or empty.
        if (groupedResult.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            showTransferResult(true, "0", "", "150",
                    false, new JSONObject(), null,
                    groupedResult.getPrimary(), groupedResult.getSecondary());
        } else {
            if (groupedResult.getNote() != null && !groupedResult.getNote().equalsIgnoreCase("")) {
                showErrorDialog(AddNewForeignFundTransferAccountActivity.this, null,
                        groupedResult.getNote(), getResources().getString(R.string.ok), null,
                        null,
                        false, 0, false, 0, false);
            } else {
                showErrorDialog(AddNewForeignFundTransferAccountActivity.this, null,
                        getString(R.string.default_error_message), getResources().getString(R.string.ok), null,
                        null,
                        false, 0, false, 0, false);
            }
        }
    }

    private void requestAccountIndex(int accountIndex) {
        showLoading();
        jobManager.addJobInBackground(new BeneficiaryValidationJob(accountIndex));
    }

    private void requestAccountSave(int position, String data) {
        showLoading();
        jobManager.addJobInBackground(new ResendAccountJob(position, data));
    }

    private void showFragment(Fragment fragment, int containerId, boolean addToBackStack, String backTag) {
        try {
            FragmentTransaction transactionHelper = getSupportFragmentManager().beginTransaction();
            transactionHelper.replace(containerId, fragment);
            if (addToBackStack) {
                transactionHelper.addToBackStack(backTag);
            }
            // commitAllowingStateLoss does not throw when it runs from an event callback after the
            // activity state has been saved. A plain commit would throw IllegalStateException
            // there; this transaction may instead be lost if the state is restored.
            transactionHelper.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showTransferResult(boolean success, String action, String accountOrMobileNumber, String productType,
                                    boolean saveContact, JSONObject successFallBack, String type,
                                    ArrayList<Beneficiary> saved, ArrayList<Beneficiary> failed) {
        Intent intent = new Intent(AddNewForeignFundTransferAccountActivity.this, MoneyTransferSuccessResultActivity.class);
        intent.putExtra("SUCCESS", success);
        intent.putExtra("action", action);
        intent.putExtra("transactionId", "");
        intent.putExtra("accountOrMobileNumber", accountOrMobileNumber);
        intent.putExtra("productType", productType);
        intent.putExtra("shouldSaveContact", saveContact);

        intent.putExtra("trialEnabled", false);
        intent.putExtra("hideCheckTransactionsBtn", false);

        intent.putExtra("DATA", saved);
        intent.putExtra("FAILED_DATA", failed);

        // type is parsed only when non-null, and any parse error is swallowed. Either way the
        // result screen still opens, only without the cashback and surprise point extras.
        try {
            if (type != null) {
                JSONObject jsonObject = new JSONObject(type);

                if (jsonObject.has("cashbackAmountInPoints")) {
                    intent.putExtra("cashbackAmountInPoints", jsonObject.getDouble("cashbackAmountInPoints"));
                }
                if (jsonObject.has("surpriseAmountInPoints")) {
                    intent.putExtra("surpriseAmountInPoints", jsonObject.getDouble("surpriseAmountInPoints"));
                }
            }
        } catch (Exception e) {

        }

        // The result screen is started for a result, so this activity stays open beneath it.
        startActivityForResult(intent, 65);
    }

    /**
     * register is wrapped because registering an already-registered subscriber throws. onDestroy
     * unregisters, so events are also delivered while the screen is in the background.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable th) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
