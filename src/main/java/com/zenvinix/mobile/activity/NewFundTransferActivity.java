/*
 * Screen for entering a bank-to-bank money transfer. The user fills in a recipient name, account
 * number, bank, amount, mobile number and note, and the values are then passed to
 * MTPaymentActivity. onCreate wires the views and queues background jobs for banks, favourites and
 * refunded transfers. Their results arrive in the @Subscribe handlers, which fill lists and the
 * form. The form can be pre-filled from a saved favourite, a refunded transfer or deep-link
 * request data, and these paths share selectedBank, cashTransfer, favouriteData and amountText.
 * The Next button is enabled only while validateForm passes, and validateForm also needs the
 * accountVerified flag set by updateBankAccountStatus.
 */
package com.zenvinix.mobile.activity;

import app.jobs.FetchBanksJob;
import app.jobs.FundTransferFeesJob;
import app.jobs.DeleteFavoriteJob;
import app.jobs.GetAllFavouritesJob;
import app.jobs.MtRefundsJob;
import app.jobs.PointsBalanceJob;
import app.jobs.RtpRequestJob2;
import app.jobs.WalletBalanceJob3;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.adapters.AccountFavouriteAdapter;
import app.adapters.RefundedTransferAdapter;

import java.util.ArrayList;
import java.util.Locale;

import app.events.GroupList;
import app.events.ItemsHolder;
import app.events.NamedJsonArray;
import app.events.NamedPayload;
import app.events.NamePairE;
import app.events.NamedValue2;
import app.events.TextValue;

import app.dialog.ImageCaptureMethodDialog;
import app.dialog.DrawerMenuFragment;
import app.dialog.PaymentMethodsFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.FavouriteSelection;
import app.model.BankAccount;
import app.model.PaymentCard;
import app.model.Bank;
import app.model.CashTransfer;

import app.config.AppConstants;
import app.config.CryptoUtils;

import app.callback.DrawerNotificationItem;
import app.listeners.FavoriteActionListener;
import analytics.AnalyticsEvent;
import app.text.SpacingTextWatcher;

public class NewFundTransferActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, ImageCaptureMethodDialog.ImageSourceListener, BaseActivity.KeyboardVisibilityListener, PaymentMethodsFragment.Listener {
    private static final String TAG = "NewFundTransferActivity";
    /**
     * Request codes for startActivityForResult. onActivityResult never reads the request code, so
     * both only lead to a refresh of the Next button. REQUEST_ADD_ACCOUNT is used by both
     * showAddCard and showAddAccount.
     */
    private static final int REQUEST_ADD_NEW_CARD = 301;
    private static final int REQUEST_ADD_ACCOUNT = 101;
    private LinearLayout mobileNumberError;
    private TextInputLayout nameInput;
    private LinearLayout nameError;
    private TextInputLayout accountNumberInput;
    private LinearLayout accountNumberError;
    private RelativeLayout bankAccountContainer;
    private LinearLayout accountNumberContainer;
    private TextInputLayout amountInput;
    private TextInputLayout mobileNumberInput;
    private LinearLayout amountError;
    private TextInputLayout noteInput;
    private LinearLayout noteError;
    private CustomFontButton nextButton;
    private String searchText = "";
    private double loyaltyPoints = 0;
    private DrawerLayout drawerLayout;
    private PlaceHolderView drawerPlaceHolder;
    private DrawerMenuFragment drawerMenuFragment;
    private RecyclerView favouritesRecycler;
    private AccountFavouriteAdapter favouritesAdapter;
    private CustomFontTextView emptyFavouritesText;
    private RelativeLayout removeFavouritesContainer;
    private CustomFontButton cancelButton, confirmButton;
    private CustomFontTextView bankDetailsText, maxTransferText;
    private PaymentCard selectedPaymentMethod;
    /**
     * Holds the amount last read by validateAmount, or "0" when the field is empty, so the fee
     * formulas that parse it do not receive an empty string.
     */
    private String amountText = "0";
    /**
     * JSON of the applied favourite, taken from the "DATA" intent extra or a tag-1 selection.
     * While it is non-null, fillFavouriteDetails and applyFavouriteBank fill the form from it, and
     * it is sent on as the "FAVOURITE" extra.
     */
    private JSONObject favouriteData = null;
    private ShimmerFrameLayout favouritesShimmer;
    private LinearLayout bankStatusContainer;
    private CustomFontTextView accountStatusMessage, accountStatusAction;
    private RecyclerView refundRecycler;
    private RefundedTransferAdapter refundAdapter;
    private LinearLayout refundedTransfersContainer;
    private ArrayList<CashTransfer> refunds = new ArrayList<>();
    private int transferPage;
    private LinearLayout searchClicker;
    private CustomFontTextView feeText;
    private ArrayList<PaymentCard> paymentMethods = new ArrayList<>();
    /**
     * Reported as "isFavourite" in the Next-button analytics event. resetForm does not clear it.
     */
    private boolean favouriteApplied = false;
    private String promoCode = "";
    private CustomFontTextView clearText;
    /**
     * Favourites paging state: the page last requested and whether a request is still outstanding.
     * pageLend becomes true once a response is not a full page of 10, and that stops further loads
     * on scroll.
     */
    private int pageIndex = 0;
    private boolean loading = true;
    private boolean pageLend = false;

    /**
     * Set only from the "PAYME_LKR_DEEPLINK_DATA" extra. While it is non-null, the bank and
     * account rows are hidden, the request status is fetched after the banks arrive, and back
     * navigation opens DashboardActivity.
     */
    private JSONObject deepLinkData = null;
    private int pageCount = 0;
    /**
     * The initial value is always replaced in onCreate by the "mt_user_max_amount" preference.
     */
    double maxAmount = 49940;
    private boolean fromSplash = false;
    private LinearLayoutManager favouritesLayoutManager;

    private ArrayList<Bank> banks = new ArrayList<>();
    private Bank selectedBank;
    private double serviceFee = 0;
    /**
     * Set by updateBankAccountStatus. validateForm needs it to be true, so without a verified bank
     * account the Next button stays disabled.
     */
    private boolean accountVerified;
    private ProgressBar banksProgress;
    private AppCompatImageView bankArrow;
    /**
     * Favourite chosen for deletion (tag 2). The confirm button reads its "id".
     */
    private JSONObject pendingFavourite = null;
    String accountFilter = "";
    String nameFilter = "";
    /**
     * Refunded transfer being sent again. While it is non-null, its own service fee replaces the
     * calculated fee in both the fee label and the "FEE" extra.
     */
    private CashTransfer cashTransfer;

    //Launchers
    ActivityResultLauncher<Intent> selectCountryActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> onBankSelected(result));

    /**
     * These launchers are created as field initializers, so they are registered before the
     * activity is started, as registerForActivityResult requires. This one is launched by the Next
     * button, and its result keeps the chosen payment method and promo code.
     */
    ActivityResultLauncher<Intent> paymentMethodChanged = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> onPaymentMethodResult(result));

    /**
     * The result of this launcher is only read and then dropped.
     */
    ActivityResultLauncher<Intent> confirmCardActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> onIgnoredResult(result));

    ActivityResultLauncher<Intent> addAccountMandateResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> onAddAccountResult(result));

    /**
     * Launched from the search row. Its result goes through the same handleFavouriteSelection path
     * as a tap in the favourites list.
     */
    ActivityResultLauncher<Intent> favouriteActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> onFavouriteResult(result));

    /**
     * Turns the saved payment methods into the bank-status banner and the accountVerified flag.
     * The flag is reset first, so a run with no status-2 account always leaves it false. An empty
     * list shows the add-account prompt.
     */
    private void updateBankAccountStatus() {
        ArrayList<PaymentCard> list = CryptoUtils.getSavedAccounts(preferences);
        accountVerified = false;
        if (list.size() > 0) {
            for (PaymentCard item : list) {
                BankAccount account = item.getAccountDetails();
                Log.d(TAG, "checkBankAccountStatus item: " + account.getRecordStatus());
                Log.d(TAG, "getRecordStatus item: " + account.getRecordStatus());
                // Statuses 0 and 3 show the upload prompt, and tapping it opens
                // ManagePaymentMethodsActivity. Each loop pass can overwrite the message, so the
                // text comes from the last non-verified item.
                if (account.getRecordStatus() == 3 || account.getRecordStatus() == 0) {
                    bankStatusContainer.setVisibility(View.VISIBLE);
                    accountStatusMessage.setText(getString(R.string.please_upload_and_verify_your_nic_bank_to_bank));
                    accountStatusAction.setText(getString(R.string.click_here_to_upload));
                    accountStatusAction.setVisibility(View.VISIBLE);
                    accountStatusAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent showPaymentMethodsScreen = new Intent(NewFundTransferActivity.this, ManagePaymentMethodsActivity.class);
                            startActivity(showPaymentMethodsScreen);
                        }
                    });
                } else if (account.getRecordStatus() == 1) {
                    bankStatusContainer.setVisibility(View.VISIBLE);
                    accountStatusMessage.setText(getString(R.string.nic_approval_pending));
                    accountStatusAction.setVisibility(View.GONE);
                } else if (account.getRecordStatus() == 2) {
                    bankStatusContainer.setVisibility(View.GONE);
                    accountVerified = true;
                } else {
                    bankStatusContainer.setVisibility(View.GONE);
                }
            }
            // Final visibility, overriding whatever the loop set: one status-2 account anywhere
            // hides the banner. Example: statuses [2, 1] first hide it, then the status-1 pass
            // shows it, and this line hides it again.
            if (accountVerified)
                bankStatusContainer.setVisibility(View.GONE);
            else
                bankStatusContainer.setVisibility(View.VISIBLE);
        } else {
            bankStatusContainer.setVisibility(View.VISIBLE);
            accountStatusMessage.setText(getString(R.string.please_add_a_bank_account_and_verify_your_nic_to_do_money_transfers_bank_to_bank));
            accountStatusAction.setText(getString(R.string.click_here_to_add));
            accountStatusAction.setVisibility(View.VISIBLE);
            accountStatusAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent showPaymentMethodsScreen = new Intent(NewFundTransferActivity.this, ManagePaymentMethodsActivity.class);
                    startActivity(showPaymentMethodsScreen);
                }
            });
        }
    }
    /**
     * Copies the field into amountText and refreshes the fee label before any check, so the fee
     * updates even for an invalid amount. An empty field clears the error but returns false.
     * Otherwise the amount must satisfy 0 < amount <= maxAmount. With maxAmount 50000, "0" and
     * "60000" show invalid_amount, while "50000" passes.
     */
    private boolean validateAmount(TextInputLayout inputLayout) {
        if (!amountInput.getEditText().getText().toString().equalsIgnoreCase(""))
            amountText = amountInput.getEditText().getText().toString();
        else amountText = "0";
        // While a refunded transfer is applied, its stored fee is shown; otherwise the fee comes
        // from CryptoUtils.getTransferFee with selectedBank and the amount.
        feeText.setText(getString(R.string.lkr) + " " + String.format(Locale.ENGLISH, "%.2f", cashTransfer == null ? CryptoUtils.getTransferFee(selectedBank, Double.parseDouble(amountText), 1, preferences) : cashTransfer.getServiceFee()));
        if (amountInput.getEditText().getText().length() == 0) {
            CryptoUtils.showFieldError(inputLayout, null, amountError, this);
            return false;
        }
        if (Double.parseDouble(amountText) <= 0.0 || Double.parseDouble(amountText) > maxAmount) {
            CryptoUtils.showFieldError(inputLayout, getResources().getString(R.string.invalid_amount), amountError, this);
            return false;
        }
        CryptoUtils.showFieldError(inputLayout, null, amountError, this);
        return true;
    }
    /**
     * Clears the refund, the bank and every field, and re-enables the amount field that a refund
     * selection locked. favouriteData is left as it is. The closing updateNextButton also runs
     * validateAmount, which sets amountText back to "0".
     */
    private void resetForm() {
        cashTransfer = null;
        selectedBank = null;
        nameInput.getEditText().setText("");
        accountNumberInput.getEditText().setText("");
        amountInput.getEditText().setText("");
        mobileNumberInput.getEditText().setText("");
        noteInput.getEditText().setText("");
        bankDetailsText.setText(getString(R.string.select_bank_name));
        amountInput.getEditText().setAlpha(1.0f);
        amountInput.getEditText().setEnabled(true);
        updateNextButton();
    }

    /**
     * validateForm shows or clears each field's error as a side effect, so each call also
     * refreshes the error views.
     */
    private void updateNextButton() {
        if (validateForm()) {
            nextButton.setEnabled(true);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        } else {
            nextButton.setEnabled(false);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }
    }

    private void fetchTransferFees() {
        // The offline branch puts the bank arrow back in place of the progress spinner, the same
        // way the banks response does.
        if (requiresNetwork()) jobManager.addJobInBackground(new FetchBanksJob(0, "", true, false));
        else {
            banksProgress.setVisibility(View.GONE);
            bankArrow.setVisibility(View.VISIBLE);
            showSnackbar(favouritesRecycler, getString(R.string.no_internet_connetion));
        }
    }

    private void fetchPointsBalance() {
        jobManager.addJobInBackground(new PointsBalanceJob());
    }

    /**
     * Offline calls do nothing, so the shimmer stays hidden and the paging state is left
     * unchanged. Otherwise the shimmer is shown until
     * onGetAllFavouritesToLandingActivityWebJobCompletedEvent hides it.
     */
    private void loadFavourites(int index) {
        if (requiresNetwork()) {
            loading = true;
            favouritesShimmer.setVisibility(View.VISIBLE);
            favouritesShimmer.startShimmer();
            jobManager.addJobInBackground(new GetAllFavouritesJob(index, 4, "", false, 3));
        }
    }

    /**
     * Shows the spinner in place of the bank arrow until the GroupList handler swaps them back.
     */
    private void fetchBanks() {
        banksProgress.setVisibility(View.VISIBLE);
        bankArrow.setVisibility(View.GONE);
        jobManager.addJobInBackground(new FundTransferFeesJob());
    }

    /**
     * The result arrives in onGetRTPDataWebJobCompletedEvent, which calls hideLoading to match the
     * showLoading here.
     */
    private void fetchRequestStatus() {
        showLoading();
        try {
            String requestId = deepLinkData.getString("requestId");
            jobManager.addJobInBackground(new RtpRequestJob2(requestId));
        } catch (Exception e) {
            hideLoading();
        }
    }

    private void fetchRefunds() {
        jobManager.addJobInBackground(new MtRefundsJob(transferPage));
    }

    /**
     * The number is given a leading zero first, so "712345678" is checked as "0712345678".
     */
    private boolean isValidMobileNumber(String mobileNumber) {
        return CryptoUtils.isValidMobileNumber(getNumberWithZeroPrefix(mobileNumber));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoveBillFavouriteWebJobCompletedEvent(TextValue textValue) {
        // After a delete, a success result empties the list and reloads from page 0. pageLend is
        // reset so that scroll paging can start again.
        hideLoading();
        if (textValue.getText().equalsIgnoreCase(AppConstants.SUCCESS)) {
            favouritesAdapter.clear();
            pageIndex = 0;
            pageLend = false;
            loadFavourites(0);
        } else showSnackbar(favouritesRecycler, getString(R.string.default_error_message));
    }

    private static void onIgnoredResult(ActivityResult result) {
        result.getResultCode();
    }

    /**
     * Null, empty or zero-led input is returned as given. Anything else gets a leading "0".
     */
    private String getNumberWithZeroPrefix(String mobileNumber) {
        if (mobileNumber == null || mobileNumber.length() == 0 || mobileNumber.startsWith("0"))
            return mobileNumber;
        return "0" + mobileNumber;
    }

    /**
     * The picked Bank comes back in the "DATA" extra. updateNextButton also runs validateAmount,
     * which recomputes the fee label for the new bank.
     */
    private void onBankSelected(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            Intent data = result.getData();
            selectedBank = (Bank) data.getSerializableExtra("DATA");
            Log.d(TAG, "selectCountryActivityResultLauncher: " + selectedBank.getBankName());
            bankDetailsText.setText(selectedBank.getBankName());
            updateNextButton();
        }
    }

    /**
     * Only stores the chosen card and promo code. The Next button clears promoCode before each new
     * launch.
     */
    private void onPaymentMethodResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            Intent data = result.getData();
            selectedPaymentMethod = (PaymentCard) data.getSerializableExtra("PAYMENT_METHOD");
            promoCode = data.getStringExtra("PROMO_CODE");
        }
    }

    private void onAddAccountResult(ActivityResult result) {
        // On success the flow moves on to JustPayAddAccountResultActivity, with a flag telling it
        // that it was opened from this screen.
        if (result.getResultCode() == RESULT_OK) {
            if (result.getResultCode() == RESULT_OK) {
                Intent showPaymentMethodsScreen = new Intent(this, JustPayAddAccountResultActivity.class);
                showPaymentMethodsScreen.putExtra("fromNewFundTransferActivity", true);
                this.startActivityForResult(showPaymentMethodsScreen, REQUEST_ADD_NEW_CARD);
            } else if (result.getResultCode() == 11) {
                showErrorDialog(this, null, getString(R.string.mandate_failed_error), "Ok", null, null, true, 0, false, 0, false);
            }
        }
    }

    /**
     * The selection comes back as a Serializable FavouriteSelection under "DATA".
     */
    private void onFavouriteResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            Intent data = result.getData();
            FavouriteSelection selectedFavourite = (FavouriteSelection) data.getSerializableExtra("DATA");
            handleFavouriteSelection(selectedFavourite);
        }
    }

    /**
     * The transaction is added to the back stack, under tag, only when addToBackStack is
     * true. Any exception is printed and ignored.
     */
    private void showFragment(Fragment fragment, int containerId, boolean addToBackStack, String tag) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(containerId, fragment);
            if (addToBackStack) {
                transaction.addToBackStack(tag);
            }
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetFundTransferFeesWebJobCompletedEvent(NamePairE param) {
        fetchTransferFees();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetFundTransferPointsBalanceWebJobCompletedEvent(NamedValue2 param) {
        // On success the balance is saved as a string preference and also kept in loyaltyPoints.
        if (param.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            preferencesEditor.putString("FUND_TRANSFER_LOYALTY_POINTS_BALANCE", "" + param.getValue());
            preferencesEditor.commit();
            loyaltyPoints = param.getValue();
        }
    }

    /**
     * This handler has no MAIN thread mode, so it switches to the UI thread itself before touching
     * views. The order matters: banks must be in place before applyFavouriteBank matches productId
     * and before fetchRequestStatus, whose result matches bankCode against this list.
     */
    @Subscribe
    public void onGetMoneyTransferBanksAutoFillWebJobCompletedEvent(GroupList event) {
        NewFundTransferActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                banksProgress.setVisibility(View.GONE);
                bankArrow.setVisibility(View.VISIBLE);
                banks = event.getGroups();
                applyFavouriteBank();
                // fillFavouriteDetails starts with resetForm, so the bank chosen by
                // applyFavouriteBank is replaced by one built from the favourite's
                // "fundTransferBank" JSON. With no favourite, the form is only cleared.
                fillFavouriteDetails();
                if (deepLinkData != null) {
                    fetchRequestStatus();
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMTRefundsWebJobCompletedEvent(ItemsHolder event) {
        // The adapter receives the current cashTransfer so that an already chosen refund stays
        // marked after a reload.
        if (event.getItems().size() > 0) {
            refunds = event.getItems();
            PaymentCard refunds = new PaymentCard();
            refunds.setRefundedMoney(true);
            paymentMethods.add(refunds);
            // The "this." prefix is needed because the local PaymentCard named refunds shadows the
            // field here.
            refundAdapter.replaceItems(this.refunds);
            refundAdapter.setSelectedItem(cashTransfer);
            refundAdapter.notifyDataSetChanged();
            refundedTransfersContainer.setVisibility(View.VISIBLE);
        } else refundedTransfersContainer.setVisibility(View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetAllFavouritesToLandingActivityWebJobCompletedEvent(NamedJsonArray event) {
        // Clearing loading lets the scroll listener request the next page.
        loading = false;
        if (!event.getName().equalsIgnoreCase(AppConstants.SUCCESS) || event.getArray() == null) {
            favouritesRecycler.setVisibility(View.GONE);
            emptyFavouritesText.setVisibility(View.VISIBLE);
        } else {
            // A full page of 10 leaves paging open. A shorter page ends it, for example 10 items
            // followed by 3 stops further requests.
            if (event.getArray().length() == 10) {
                pageLend = false;
                favouritesAdapter.appendItems(event.getArray());
                favouritesAdapter.notifyDataSetChanged();
            } else {
                pageLend = true;
                if (event.getArray().length() > 0) {
                    favouritesAdapter.appendItems(event.getArray());
                    favouritesAdapter.notifyDataSetChanged();
                }
            }

            // The empty message depends on the adapter's total count, not on this page, so an
            // empty later page keeps earlier items visible.
            if (favouritesAdapter.getItemCount() > 0) {
                favouritesRecycler.setVisibility(View.VISIBLE);
                emptyFavouritesText.setVisibility(View.GONE);
            } else {
                favouritesRecycler.setVisibility(View.GONE);
                emptyFavouritesText.setVisibility(View.VISIBLE);
            }
        }
        // The shimmer is hidden on success and on failure alike.
        favouritesShimmer.setVisibility(View.GONE);
        favouritesShimmer.stopShimmer();
    }

    /**
     * Fills the form from deep-link request data. Fields are set in order, so a missing key throws
     * and stops the rest, including updateNextButton, and the exception is swallowed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetRTPDataWebJobCompletedEvent(NamedPayload event) {
        hideLoading();
        JSONObject data = event.getPayload();
        try {
            nameInput.getEditText().setText(data.getString("name"));
            accountNumberInput.getEditText().setText(data.getString("accountNumber"));
            // "%.0f" rounds half up, so an amount of 1500.5 is shown as "1501".
            amountInput.getEditText().setText(String.format("%.0f", data.getDouble("amount")));
            noteInput.getEditText().setText(data.getString("description"));
            mobileNumberInput.getEditText().setText(data.getString("mobileNumber"));
            // The bank is matched by code without regard to case. If several match, the last one
            // wins.
            for (Bank bank : banks) {
                if (bank.getBankCode().equalsIgnoreCase(data.getString("bankCode"))) {
                    selectedBank = bank;
                    bankDetailsText.setText(bank.getBankName());
                    maxTransferText.setText(String.format(getString(R.string.max_money_transfer_amount_hint), String.format("%.0f", maxAmount)));
                }
            }
            updateNextButton();
        } catch (Exception e) {
        }
    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void setTabSelected(boolean isSelected) {

    }

    @Override
    public void onGallerySelected() {

    }

    @Override
    public void onCameraSelected() {

    }

    /**
     * Counts stored notifications by splitting on "\n \n". For example "a\n \nb" gives 2. The
     * length check keeps an empty string at 0, because splitting "" would give one element.
     */
    @Override
    public void onNotificationsUpdated() {
        String notifications = preferences.getString("in_app_notifications", "");
        int unreadNoti = 0;
        if (notifications.length() > 0) {
            String[] entries = notifications.split("\n \n");
            unreadNoti = entries.length;
        }
        if (drawerPlaceHolder != null) {
            drawerPlaceHolder.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            // A new DrawerNotificationItem is built at the fixed drawer position, carrying the
            // unread count.
            drawerPlaceHolder.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(NewFundTransferActivity.this, 8, this, unreadNoti));
        }
    }

    @Override
    public void onBackClicked() {
        // When the screen was opened normally, RESULT_OK is returned to the caller. When it came
        // from a deep link or the splash screen, DashboardActivity is started before this activity
        // finishes.
        if (deepLinkData == null && !fromSplash) {
            setResult(RESULT_OK);
        } else {
            startActivity(new Intent(this, DashboardActivity.class));
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Same rules as onBackClicked, so the system back key and the toolbar back button behave
        // the same way.
        if (deepLinkData == null && !fromSplash) {
            setResult(RESULT_OK);
        } else {
            startActivity(new Intent(this, DashboardActivity.class));
        }
        finish();
    }

    @Override
    public void showAddCard() {
        // Nothing happens unless a screen lock is set. The result only triggers updateNextButton
        // in onActivityResult.
        if (isScreenLockSet()) {
            Intent showPaymentMethodsScreen = new Intent(this, AddCargillsCardActivity.class);
            showPaymentMethodsScreen.putExtra("AMOUNT", "1");
            this.startActivityForResult(showPaymentMethodsScreen, REQUEST_ADD_ACCOUNT);
        }
    }

    @Override
    public void showAddAccount() {
        if (isScreenLockSet()) {
            Intent showPaymentMethodsScreen = new Intent(this, AddBankAccountCargillsActivity.class);
            showPaymentMethodsScreen.putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
            this.startActivityForResult(showPaymentMethodsScreen, REQUEST_ADD_ACCOUNT);
        }
    }

    @Override
    public void confirmPayment(PaymentCard card, String allowedPaymentMethods, double loyaltyPointsBalance) {
        serviceFee = loyaltyPointsBalance;
        selectedPaymentMethod = card;
    }

    /**
     * The request and result codes are ignored. Any returning screen just triggers a re-check of
     * the form.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        updateNextButton();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_fund_transfer);
        // Queued before setContentView's views are looked up.
        jobManager.addJobInBackground(new WalletBalanceJob3());
        // fromSplash changes only when the extra is present, otherwise it stays false.
        if (getIntent().hasExtra("fromSplash"))
            fromSplash = getIntent().getBooleanExtra("fromSplash", false);

        searchClicker = findViewById(R.id.llSearchClicker);
        searchClicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewFundTransferActivity.this, SelectFavouriteActivity.class);
                intent.putExtra("TYPE", 4);
                // The result is handled by onFavouriteResult.
                favouriteActivityResultLauncher.launch(intent);
                CryptoUtils.applyCloseTransition(NewFundTransferActivity.this);
            }
        });
        bankArrow = findViewById(R.id.ivBankArrow);
        banksProgress = findViewById(R.id.pbBanks);
        favouritesShimmer = findViewById(R.id.shimmerFavourites);
        accountStatusMessage = findViewById(R.id.tvAccountStatusMessage);
        accountStatusAction = findViewById(R.id.tvAccountStatusAction);
        bankStatusContainer = findViewById(R.id.llBankAccountStatus);
        refundedTransfersContainer = findViewById(R.id.llRefundedTransfers);
        refundedTransfersContainer.setVisibility(View.GONE);
        clearText = findViewById(R.id.tvClear);
        clearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetForm();
            }
        });
        refundRecycler = findViewById(R.id.rvRefundedTransfers);
        refundRecycler.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false));
        refundAdapter = new RefundedTransferAdapter(this);
        refundRecycler.setAdapter(refundAdapter);
        // Choosing a refund fills the form from it and locks the amount field, shown at half
        // opacity, so the refunded amount cannot be edited. resetForm unlocks the field.
        refundAdapter.setListener(new RefundedTransferAdapter.SelectionListener() {
            @Override
            public void onItemSelected(CashTransfer item, int position) {
                Log.d(TAG, "onItemClickListener1: " + item.getFromFirstName());
                applyCashTransfer(item);
                refundAdapter.setSelectedItem(cashTransfer);
                refundAdapter.notifyDataSetChanged();
                amountInput.getEditText().setEnabled(false);
                amountInput.getEditText().setAlpha(0.5f);
                updateNextButton();
            }
        });
        bankDetailsText = findViewById(R.id.tvBankAccountDetails);
        accountNumberContainer = findViewById(R.id.llAccountNumber);
        bankAccountContainer = findViewById(R.id.rlBackAccount);
        bankAccountContainer.setOnClickListener(view -> {
            Intent selectCountryActivityIntent = new Intent(NewFundTransferActivity.this, SelectBankActivity.class);
            // The current bank, which may be null, is passed so the picker knows it. The result
            // goes to onBankSelected.
            selectCountryActivityIntent.putExtra("DATA", selectedBank);
            selectCountryActivityResultLauncher.launch(selectCountryActivityIntent);
            CryptoUtils.applyCloseTransition(NewFundTransferActivity.this);
        });
        // A missing preference gives a limit of 0, and validateAmount then rejects every amount. A
        // non-numeric value would throw NumberFormatException here.
        maxAmount = Double.parseDouble(preferences.getString("mt_user_max_amount", "0"));
        nameInput = findViewById(R.id.tilEtName);
        nameError = findViewById(R.id.llError1);
        accountNumberInput = findViewById(R.id.tilEtAccountNumber);
        accountNumberError = findViewById(R.id.llError2);
        amountInput = findViewById(R.id.tilEtAmount);
        amountError = findViewById(R.id.llError4);
        noteInput = findViewById(R.id.tilEtNote);
        noteError = findViewById(R.id.llError5);
        mobileNumberInput = findViewById(R.id.tilEtMobileNumber);
        mobileNumberError = findViewById(R.id.llError6);
        favouritesRecycler = findViewById(R.id.favRv);
        maxTransferText = findViewById(R.id.tvMaxTransferAmount);
        removeFavouritesContainer = findViewById(R.id.rlRemoveFavorites);
        cancelButton = findViewById(R.id.btnAccountAlertCancel);
        confirmButton = findViewById(R.id.btnAccountAlertConfirm);
        emptyFavouritesText = findViewById(R.id.tvEmptyFavMessage);
        emptyFavouritesText.setVisibility(View.GONE);
        feeText = findViewById(R.id.etFee);
        feeText.setText("");
        feeText.setHint("");
        // Built after maxAmount is loaded so the hint shows the user's own limit with no decimals.
        // For example, 49940.0 appears as "49940".
        maxTransferText.setText(String.format(getString(R.string.max_money_transfer_amount_hint), String.format("%.0f", maxAmount)));
        nextButton = findViewById(R.id.btnNext);

        drawerPlaceHolder = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        showFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupNavigationDrawer(drawerPlaceHolder, drawerLayout);
        hideKeyboardFromFocus(this);
        // The button is enabled only when validateForm passed, which needs a non-null
        // selectedBank, so the getName call for analytics has a bank. The mobile number is sent
        // without the formatting spaces and with a leading zero, and the favourite JSON is sent
        // as "" when none is applied.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideLoading();
                promoCode = "";
                Intent paymentIntent = new Intent(NewFundTransferActivity.this, MTPaymentActivity.class);
                paymentIntent.putExtra("PRODUCT_TYPE", "120");
                paymentIntent.putExtra("AMOUNT", amountInput.getEditText().getText().toString());
                paymentIntent.putExtra("ACCOUNT_NUMBER", accountNumberInput.getEditText().getText().toString());
                paymentIntent.putExtra("NAME", nameInput.getEditText().getText().toString());
                paymentIntent.putExtra("MOBILE_NUMBER", getNumberWithZeroPrefix(mobileNumberInput.getEditText().getText().toString().replace(" ", "")));
                Log.d(TAG, "getNumberWithZeroPrefix(tilEtMobileNumber.getEditText().getText().toString()): " + getNumberWithZeroPrefix(mobileNumberInput.getEditText().getText().toString()));
                paymentIntent.putExtra("NOTE", noteInput.getEditText().getText().toString());
                paymentIntent.putExtra("FAVOURITE", favouriteData != null ? favouriteData.toString() : "");
                paymentIntent.putExtra("BANK", selectedBank);
                paymentIntent.putExtra("CASH_TRANSFER", cashTransfer);
                // The fee follows the same rule as the fee label and uses amountText from the last
                // validateAmount run.
                paymentIntent.putExtra("FEE", cashTransfer == null ? CryptoUtils.getTransferFee(selectedBank, Double.parseDouble(amountText), 1, preferences) : cashTransfer.getServiceFee());
                paymentMethodChanged.launch(paymentIntent);
                new AnalyticsEvent("B2B Details Transfer Button")
                        .addProperty("Bank", selectedBank.getBankName())
                        .addProperty("Amount", amountText)
                        .addProperty("isFavourite", CryptoUtils.toYesNo(favouriteApplied))
                        .logEvent(NewFundTransferActivity.this);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFavouritesVisibility(false);
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation view is hidden before the delete is queued. A JSONException
                // from a missing "id" is only printed.
                toggleFavouritesVisibility(false);
                try {
                    deleteFavourite(pendingFavourite.getInt("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        setKeyboardVisibilityListener(this);
        toggleFavouritesVisibility(false);
        fetchBanks();
        setupFavourites();
        if (getIntent().getExtras() != null) {
            Log.d(TAG, "MT favoritesData: " + favouriteData);
            // The "DATA" favourite takes precedence over deep-link data. It is removed from the
            // intent after reading, and a parse failure leaves favouriteData null.
            if (!getIntent().getExtras().getString("DATA", "").equalsIgnoreCase("")) {
                try {
                    favouriteData = new JSONObject(getIntent().getExtras().getString("DATA", ""));
                    Log.d(TAG, "MT favoritesData2: " + favouriteData);
                } catch (Exception e) {
                }
                getIntent().removeExtra("DATA");
            }
            else if (!getIntent().getExtras().getString("PAYME_LKR_DEEPLINK_DATA", "").equalsIgnoreCase("")) {
                try {
                    // The same key is also removed from the stored preferences. The bank and
                    // account rows are hidden because the request data supplies those values.
                    deepLinkData = new JSONObject(getIntent().getExtras().getString("PAYME_LKR_DEEPLINK_DATA"));
                    preferencesEditor.remove("PAYME_LKR_DEEPLINK_DATA");
                    preferencesEditor.commit();
                    accountNumberContainer.setVisibility(View.GONE);
                    bankAccountContainer.setVisibility(View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // The order matters: input filters and listeners are set up before the form is filled, and
        // updateBankAccountStatus sets accountVerified before the last updateNextButton reads it.
        setupInputs();
        feeText.setText("-");
        fillFavouriteDetails();
        fetchRefunds();
        updateBankAccountStatus();
        updateNextButton();
    }

    /**
     * Picks the bank whose productId equals the favourite's "productId" and refreshes the fee
     * label. Any exception, such as a missing key, is swallowed and skips updateNextButton.
     */
    private void applyFavouriteBank() {
        try {
            if (favouriteData != null) {
                for (Bank bank : banks) {
                    if (bank.getId() == favouriteData.getInt("productId")) {
                        selectedBank = bank;
                        bankDetailsText.setText(bank.getBankName());
                        maxTransferText.setText(String.format(getString(R.string.max_money_transfer_amount_hint), String.format("%.0f", maxAmount)));
                    }
                }
            }
            feeText.setText(getString(R.string.lkr) + " " + String.format(Locale.ENGLISH, "%.2f", CryptoUtils.getTransferFee(selectedBank, Double.parseDouble(amountText), 1, preferences)));
            updateNextButton();
        } catch (Exception ex) {
        }
    }

    private void setupInputs() {
        // Note text goes through CryptoUtils.TEXT_INPUT_FILTER.
        noteInput.getEditText().setFilters(new InputFilter[]{CryptoUtils.TEXT_INPUT_FILTER});
        mobileNumberInput.getEditText().addTextChangedListener(new SpacingTextWatcher(mobileNumberInput.getEditText(), " ", 3, 6));
        mobileNumberInput.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
        // The 12-character limit counts the spaces SpacingTextWatcher inserts, and validateField
        // removes them before checking the number.
        mobileNumberInput.getEditText().setFilters(new InputFilter[]{CryptoUtils.DIGITS_FILTER, new InputFilter.LengthFilter(12)});
        nameInput.getEditText().setFilters(new InputFilter[]{CryptoUtils.NAME_FILTER, CryptoUtils.TEXT_INPUT_FILTER});
        // Focus changes in either direction run validation, so errors appear as soon as the user
        // leaves a field.
        nameInput.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                validateField(nameInput);
            }
        });
        accountNumberInput.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                validateField(accountNumberInput);
            }
        });
        amountInput.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                validateField(amountInput);
            }
        });
        // Returning false leaves the IME action unconsumed, so the keyboard's default handling
        // still runs after the re-check.
        nameInput.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateNextButton();
                }
                return false;
            }
        });
        amountInput.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateNextButton();
                }
                return false;
            }
        });
        accountNumberInput.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateNextButton();
                }
                return false;
            }
        });
    }

    /**
     * The list is re-found and set up here, and the scroll listener only loads another page when
     * pageLend and loading are both false.
     */
    private void setupFavourites() {
        favouritesRecycler = findViewById(R.id.favRv);
        favouritesLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        pageIndex = 0;
        loading = true;
        favouritesRecycler.setLayoutManager(favouritesLayoutManager);
        favouritesRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Loads the next page once the list can't scroll further
                if (!favouritesRecycler.canScrollVertically(1)) {
                    if (!pageLend && !loading) {
                        pageIndex += 1;
                        loadFavourites(pageIndex);
                    }
                }

            }
        });
        favouritesAdapter = new AccountFavouriteAdapter(NewFundTransferActivity.this);
        // List taps use the same handleFavouriteSelection path as the search screen result.
        favouritesAdapter.setActionListener(new FavoriteActionListener() {
            @Override
            public void onFavouriteAction(FavouriteSelection item) {
                handleFavouriteSelection(item);
            }
        });
        favouritesRecycler.setAdapter(favouritesAdapter);
        loadFavourites(pageIndex);
    }

    /**
     * Tag 1 applies the favourite to the form. Tag 2 keeps it for deletion and shows the
     * confirmation after a short delay. Other tags are ignored, and JSON errors are swallowed.
     */
    private void handleFavouriteSelection(FavouriteSelection item) {
        try {
            if (item.getTag() == 1) {
                if (item.getObject() != null) {
                    favouriteData = new JSONObject(item.getObject().toString());
                    fillFavouriteDetails();
                    favouriteApplied = true;
                }
            } else if (item.getTag() == 2) {
                pendingFavourite = new JSONObject(item.getObject().toString());
                toggleFavouritesVisibility(true);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Each field is validated into its own variable before the && so that every field shows its
     * error state, not only the first one that fails.
     */
    private boolean validateForm() {
        boolean accountNumberField = validateField(accountNumberInput);
        boolean nameField = validateField(nameInput);
        boolean amountField = validateField(amountInput);
        boolean bankCheck = selectedBank != null;
        boolean noteField = validateField(noteInput);
        boolean mobileNumberField = validateField(mobileNumberInput);
        boolean result = nameField && accountNumberField
                && amountField && noteField && selectedBank != null
                && bankCheck && mobileNumberField && accountVerified;
        return result;
    }

    /**
     * An empty field clears its error but still fails. A name needs 4 to 49 characters, so "Ann"
     * shows invalid_name and "Anne" passes. The note input matches no branch and always passes.
     */
    private boolean validateField(TextInputLayout inputLayout) {
        if (inputLayout == nameInput) {
            if (inputLayout.getEditText().getText().length() > 3 && inputLayout.getEditText().getText().length() < 50) {
                CryptoUtils.showFieldError(inputLayout, null, nameError, this);
            } else {
                if (inputLayout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(inputLayout, null, nameError, this);
                    return false;
                } else {
                    CryptoUtils.showFieldError(inputLayout, getString(R.string.invalid_name), nameError, this);
                    return false;
                }
            }
        } else if (inputLayout == accountNumberInput) {
            if (CryptoUtils.isInvalidAccountNumber(inputLayout.getEditText().getText().toString())) {
                if (inputLayout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(inputLayout, null, accountNumberError, this);
                    return false;
                } else {
                    CryptoUtils.showFieldError(inputLayout, getString(R.string.invalid_creadit_card_number), accountNumberError, this);
                    return false;
                }
            } else CryptoUtils.showFieldError(inputLayout, null, accountNumberError, this);
        } else if (inputLayout == amountInput) {
            return validateAmount(inputLayout);
        }
        if (inputLayout == mobileNumberInput) {
            // Spaces inserted by the formatting watcher are stripped before the number is checked.
            String number = inputLayout.getEditText().getText().toString().replace(" ", "");
            if (!isValidMobileNumber(number)) {
                if (inputLayout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(inputLayout, null, mobileNumberError, this);
                    return false;
                } else {
                    CryptoUtils.showFieldError(inputLayout, getString(R.string.invalid_mobile_number), mobileNumberError, this);
                    return false;
                }
            } else CryptoUtils.showFieldError(inputLayout, null, mobileNumberError, this);
        }
        return true;
    }

    /**
     * Always clears the form first. With favouriteData null nothing else happens, which is what
     * the calls in onCreate and the banks handler do when there is no favourite. The fee is
     * computed with amountText "0", since resetForm just emptied the amount.
     */
    private void fillFavouriteDetails() {
        resetForm();
        try {
            if (favouriteData != null) {
                String accountName = favouriteData.getString("accountName");
                String accountNumber = favouriteData.getString("accountNumber");
                // The bank is built from the favourite's own JSON, not looked up in the fetched
                // banks list.
                selectedBank = new Bank().parseJson(favouriteData.getJSONObject("fundTransferBank"));
                nameInput.getEditText().setText(accountName);
                accountNumberInput.getEditText().setText(accountNumber);
                bankDetailsText.setText(selectedBank.getBankName());
                maxTransferText.setText(String.format(getString(R.string.max_money_transfer_amount_hint), String.format("%.0f", maxAmount)));
                feeText.setText(getString(R.string.lkr) + " " + String.format(Locale.ENGLISH, "%.2f", CryptoUtils.getTransferFee(selectedBank, Double.parseDouble(amountText), 1, preferences)));
                favouriteApplied = true;
                Log.d(TAG, "MT favoritesData2: " + favouriteData);
            }
        } catch (Exception ex) {
            Log.d(TAG, "MT favoritesData2 exception: " + ex.getMessage());
        }
    }

    /**
     * Showing the delete confirmation waits 170 ms before hiding the list; hiding it happens at
     * once.
     */
    private void toggleFavouritesVisibility(boolean showToDeleteFavourites) {
        if (showToDeleteFavourites) {
            new Handler(Looper.getMainLooper())
                    .postDelayed(new Runnable() {
                                     @Override
                                     public void run() {
                                         favouritesRecycler.setVisibility(View.GONE);
                                         removeFavouritesContainer.setVisibility(View.VISIBLE);
                                     }
                                 }
                            , 170);
        } else {
            favouritesRecycler.setVisibility(View.VISIBLE);
            removeFavouritesContainer.setVisibility(View.GONE);
        }
    }
    /**
     * The result arrives in onRemoveBillFavouriteWebJobCompletedEvent, which calls hideLoading to
     * match this showLoading.
     */
    private void deleteFavourite(int id) {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new DeleteFavoriteJob(id));
        } else {
            showSnackbar(favouritesRecycler, getString(R.string.no_internet_connetion));
        }
    }
    /**
     * Fills every field from a refunded transfer. If no fetched bank matches its code,
     * selectedBank keeps its earlier value. The fee label shows the stored fee with no decimals.
     */
    private void applyCashTransfer(CashTransfer transfer) {
        cashTransfer = transfer;
        nameInput.getEditText().setText(transfer.getFromFirstName());
        accountNumberInput.getEditText().setText(transfer.getToAccountNumber());
        amountInput.getEditText().setText(String.format("%.0f", transfer.getAmount()));
        mobileNumberInput.getEditText().setText(transfer.getRecipientMobileNumber());
        noteInput.getEditText().setText(transfer.getUserReference());
        for (Bank bank : banks) {
            if (bank.getBankCode().equalsIgnoreCase(transfer.getBankCode())) {
                selectedBank = bank;
                bankDetailsText.setText(bank.getBankName());
            }
        }
        Log.d(TAG, "cashTransfer.getServiceFee(): " + transfer.getServiceFee());
        feeText.setText(String.format("%.0f", transfer.getServiceFee()));
    }
    @Override
    public void onKeyboardVisibilityChanged(boolean isVisible) {
        // Keyboard show and hide both re-check the form, which catches edits finished without
        // pressing the IME done key.
        updateNextButton();
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Any Throwable from this call is ignored.
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
            //ignore
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void applyPromo() {

    }

}
