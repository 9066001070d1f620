/*
 * Builds a transfer from the user's bank account to a card number: the user picks a bank and
 * enters card number, name, amount and note, and the screen validates them, shows the fee and
 * hands off to a payment screen. Network work is queued on jobManager, and the results come back
 * as EventBus events while the activity is between onStart and onStop. Startup chains three
 * requests: points balance, then the bank list, then transfer fees, with a spinner shown at the
 * first and hidden at the last. Favourites are paged into a list and can either prefill the form
 * or be deleted. Once a payment method is confirmed, a password or device credential gates
 * submitSettleCreditCard, whose event opens the result screen or an error dialog.
 */
package com.zenvinix.mobile.activity;

import app.jobs.DeleteAllPaymentMethodsJob;
import app.jobs.DeleteFavoritesJob;
import app.jobs.FetchBanksJob;
import app.jobs.FundTransferFeesJob;
import app.jobs.GetAllFavouritesJob;
import app.jobs.PointsBalanceJob;
import app.jobs.SettleCreditCardJob;
import app.jobs.WalletBalanceJob3;

import android.view.Gravity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.util.Log;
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.adapters.FavouriteTransferAdapter;

import java.util.ArrayList;

import app.events.GroupList;
import app.events.LabeledText;
import app.events.NamedJsonArray;
import app.events.NamedValue2;
import app.events.NamePairE;
import app.events.TextValue;

import app.dialog.DrawerMenuFragment;
import app.dialog.EnterPasswordDialogFragment;
import app.dialog.ImageCaptureMethodDialog;
import app.dialog.PaymentMethodsFragment;

import app.callback.DrawerNotificationItem;

import app.model.Bank;
import app.model.BankAccount;
import app.model.FavouriteSelection;
import app.model.PaymentCard;

import app.config.AppConstants;
import app.config.CryptoUtils;

import analytics.AnalyticsEvent;
import listeners.DialogCallback;
import app.text.SpacingTextWatcher;
import app.listeners.FavoriteActionListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several of the implemented callbacks (tab selection, gallery, camera, password cancel, promo)
 * are deliberately empty, so those events have no effect on this screen.
 */
public class BankToCardActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, ImageCaptureMethodDialog.ImageSourceListener,
        EnterPasswordDialogFragment.OnEnterPasswordInteractionListener, PaymentMethodsFragment.Listener, BaseActivity.KeyboardVisibilityListener {

    private static final String TAG = BankToCardActivity.class.getSimpleName();

    private LinearLayout searchClicker;

    private PlaceHolderView drawerView;

    private DrawerLayout drawerLayout;

    private DrawerMenuFragment drawerMenuFragment;

    private CustomFontButton nextButton;

    private CustomFontTextView feeText;

    private Bank selectedBank;

    PaymentMethodsFragment paymentMethodsFragment;


    private RecyclerView favRecycler;

    private LinearLayoutManager layoutManager;

    private FavouriteTransferAdapter favouriteAdapter;

    private TextInputLayout nameLayout;

    private TextInputLayout cardNumberLayout;

    private TextInputLayout amountLayout;

    private TextInputLayout noteLayout;


    private LinearLayout nameErrorLayout;

    private LinearLayout cardErrorLayout;

    private LinearLayout amountErrorLayout;

    private LinearLayout noteErrorLayout;

    /**
     * PIN from the password dialog. It stays empty on the device-credential path and is sent as is
     * by submitSettleCreditCard.
     */
    private String transactionPin = "";

    private PaymentCard selectedPaymentMethod = null;

    /**
     * Parsed amount. validateField and the amount picker result rewrite it, and confirmPayment
     * overwrites it with tipAmount.
     */
    private double selectedAmount = 0d;

    /**
     * Raw amount string. An empty field is stored as "0" so that Double.parseDouble in
     * validateField and updateFee always has a number to read.
     */
    private String amountText = "0";

    /**
     * Last value computed by updateFee. It is passed as the FEE extra when Next is pressed.
     */
    private double fee = 0d;

    /**
     * Favourite JSON used to prefill the form. fillFromIntent needs its productType, accountNumber
     * and companyName keys, and restoreFavouriteSelection needs productId.
     */
    private JSONObject favourite = null;

    /**
     * Zero-based page index of the favourites list. It is reset to 0 on setup and after a
     * successful delete.
     */
    private int currentPage = 0;

    /**
     * True until the first favourites event arrives, so scrolling cannot request page 1 before
     * page 0 has loaded.
     */
    private boolean initialPage = true;

    /**
     * Set when the last favourites page came back short, which stops further paging.
     */
    private boolean favNotFull = false;

    /**
     * Empty until the bank list event arrives, so restoreFavouriteSelection finds no match before
     * then.
     */
    private ArrayList<Bank> banks = new ArrayList<>();

    /**
     * Favourite marked for removal. The confirm button deletes the favourite with its id key.
     */
    private JSONObject bankResponse = null;

    /**
     * Only reported as the isFavorite property of the Next analytics event.
     */
    private boolean hasFavourite = false;

    private final JSONObject analyticsData = new JSONObject();

    private String promoCode = "";

    private ShimmerFrameLayout shimmerLayout;

    private RelativeLayout removeFavouritesLayout;

    private CustomFontButton cancelButton;

    private CustomFontButton confirmButton;

    private CustomFontTextView emptyMsgTextView;

    private RelativeLayout bankAccountLayout;

    private LinearLayout accountStatusLayout;

    private CustomFontTextView bankAccountDetailsText;

    private CustomFontTextView maxAmountHint;

    /**
     * Upper limit for the amount field, read once in onCreate. With the default of 0, every
     * positive amount fails validation.
     */
    private double maxAmount = 0d;

    private CustomFontTextView accountStatusMessage;

    private CustomFontTextView accountStatusAction;

    private ProgressBar progressBar;

    private AppCompatImageView arrowImage;

    /**
     * Becomes true once any stored bank account reaches NIC status 2 in updateAccountStatus.
     * validateForm keeps Next disabled while it is false.
     */
    private boolean accountValid = false;

    /**
     * Matches the favourite's productId against the loaded banks and selects the matching bank.
     * The loop does not stop at the first match, so if ids repeat, the last one wins. A missing
     * key or a null bank name is swallowed.
     */
    private void restoreFavouriteSelection() {
        try {
            if (favourite != null) {
                for (Bank bank : banks) {
                    if (bank.getId() == favourite.getInt("productId")) {
                        selectedBank = bank;
                        bankAccountDetailsText.setText(bank.getBankName());
                        refreshNextButton();
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sets accountValid and the status banner from the bank accounts stored in preferences. Each
     * account rewrites the banner text in turn, so the message shown comes from the last account
     * whose branch sets one. It runs only at the end of onCreate.
     */
    private void updateAccountStatus() {
        ArrayList<PaymentCard> banks = CryptoUtils.getSavedAccounts(preferences);
        accountValid = false;
        if (banks.size() > 0) {
            for (PaymentCard bank : banks) {
                BankAccount bankAccount = bank.getAccountDetails();
                // NIC status 0 or 3 asks for an upload unless the record status is 1
                if (bankAccount.getRecordStatus() != 1 && (bankAccount.getNicVerificationStatus() == 3 || bankAccount.getNicVerificationStatus() == 0)) {
                    accountStatusLayout.setVisibility(View.VISIBLE);
                    accountStatusMessage.setText(getString(R.string.please_upload_and_verify_your_nic_bank_to_bank));
                    accountStatusAction.setText(getString(R.string.click_here_to_upload));
                    accountStatusAction.setVisibility(View.VISIBLE);
                    accountStatusAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(BankToCardActivity.this, ManagePaymentMethodsActivity.class);
                            startActivity(intent);
                        }
                    });
                } else if (bankAccount.getNicVerificationStatus() == 1) {
                    accountStatusLayout.setVisibility(View.VISIBLE);
                    accountStatusMessage.setText(getString(R.string.nic_approval_pending));
                    accountStatusAction.setVisibility(View.GONE);
                } else if (bankAccount.getNicVerificationStatus() == 2) {
                    accountStatusLayout.setVisibility(View.GONE);
                    accountValid = true;
                }
                else {
                    accountStatusLayout.setVisibility(View.GONE);
                }
            }
            // The banner's final visibility is decided here from accountValid alone, overriding
            // whatever the last account's branch chose.
            if (accountValid) {
                accountStatusLayout.setVisibility(View.GONE);
            } else {
                accountStatusLayout.setVisibility(View.VISIBLE);
            }
        } else {
            // With no stored accounts, the banner asks the user to add one and links to
            // ManagePaymentMethodsActivity.
            accountStatusLayout.setVisibility(View.VISIBLE);
            accountStatusMessage.setText(getString(R.string.please_add_a_bank_account_and_verify_your_nic_to_do_money_transfers_bank_to_bank));
            accountStatusAction.setText(getString(R.string.click_here_to_add));
            accountStatusAction.setVisibility(View.VISIBLE);
            accountStatusAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(BankToCardActivity.this, ManagePaymentMethodsActivity.class);
                    startActivity(intent);
                }
            });
        }

    }

    /**
     * Ends the startup spinner. It is called when the fees event arrives, or when the bank fetch
     * is skipped offline.
     */
    private void showArrow() {
        arrowImage.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Because validateForm shows or clears field errors as a side effect, every refresh of Next
     * also updates the inline error views.
     */
    private void refreshNextButton() {
        if (validateForm()) {
            nextButton.setEnabled(true);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        } else {
            nextButton.setEnabled(false);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }
    }

    /**
     * Second step of the startup chain, run after the points balance event. Its GroupList event
     * starts the fee request.
     */
    private void fetchBanks() {
        Log.d(TAG, "spinnerCheck2");
        if (requiresNetwork()) {
            jobManager.addJobInBackground(new FetchBanksJob(0, "", true, false));
        } else {
            showArrow();
            showSnackbar(favRecycler, getString(R.string.no_internet_connetion));

        }
    }


    /**
     * Requests one page of favourites of type 5, three records a page, and starts the shimmer. Offline it
     * does nothing, and the shimmer stays hidden.
     */
    private void loadFavourites(int page) {
        if (requiresNetwork()) {
            initialPage = true;
            shimmerLayout.setVisibility(View.VISIBLE);
            shimmerLayout.startShimmer();
            jobManager.addJobInBackground(new GetAllFavouritesJob(page, 5, "", false, 3));
        }
    }

    /**
     * Last step of the startup chain. Its NamePairE event hides the spinner.
     */
    private void fetchFundTransferFees() {
        jobManager.addJobInBackground(new FundTransferFeesJob());
    }

    /**
     * First step of the startup chain. It is also rerun when the error dialog after a failed
     * payment is acknowledged.
     */
    private void loadPointsBalance() {
        Log.d(TAG, "spinnerCheck1");
        showProgressIndicator();
        jobManager.addJobInBackground(new PointsBalanceJob());
    }

    /**
     * A bank picked in SelectBankActivity replaces selectedBank and re-evaluates Next. A cancelled
     * result keeps the previous choice.
     */
    private void onSelectBankResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            selectedBank = (Bank) result.getData().getSerializableExtra("DATA");
            Log.d(TAG, "selectCountryActivityResultLauncher: " + selectedBank.getBankName());
            bankAccountDetailsText.setText(selectedBank.getBankName());
            refreshNextButton();
        }
    }

    /**
     * Loading is hidden whether or not a method was chosen. promoCode becomes null if the
     * PROMO_CODE extra is absent.
     */
    private void onPaymentMethodResult(ActivityResult result) {
        hideLoading();
        if (result.getResultCode() == RESULT_OK) {
            selectedPaymentMethod = (PaymentCard) result.getData().getSerializableExtra("PAYMENT_METHOD");
            promoCode = result.getData().getStringExtra("PROMO_CODE");
        }
    }

    /**
     * A favourite picked in SelectFavouriteActivity goes through the same path as a tap in the
     * inline list.
     */
    private void onFavouriteResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            FavouriteSelection data = (FavouriteSelection) result.getData().getSerializableExtra("DATA");
            handleFavouriteSelection(data);
        }
    }

    /**
     * Tag 1 treats the object as a favourite to prefill the form. Any other tag treats it as one
     * to delete. A null object or malformed JSON is silently ignored.
     */
    private void handleFavouriteSelection(FavouriteSelection selection) {
        try {
            if (selection.getTag() == 1) {
                if (selection.getObject() != null) {
                    favourite = new JSONObject(selection.getObject());
                    fillFromIntent();
                    hasFavourite = true;
                }
            } else {
                // The favourite is only stored here and the confirm panel shown; nothing is
                // deleted until confirmButton is pressed.
                bankResponse = new JSONObject(selection.getObject());
                toggleFavouritesView(true);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Swaps the drawer menu fragment into the given container. Any exception during the
     * transaction is printed and otherwise ignored.
     */
    private void replaceFragment(Fragment frag, int containerId, boolean addToBackStack, String tag) {
        try {
            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            transaction.replace(containerId, frag);
            if (addToBackStack) {
                transaction.addToBackStack(tag);
            }
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows loading before queuing the delete. onRemoveBillFavouriteWebJobCompletedEvent hides it
     * again.
     */
    private void deleteFavourite(int favouriteId) {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new DeleteFavoritesJob(favouriteId));
        } else
            showSnackbar(favRecycler, getString(R.string.no_internet_connetion));
    }

    /**
     * Tag 1 sends the selected payment method's account id as bankId, and tag 2 sends 0. The PIN,
     * the form fields and selectedBank are read at call time, so they must still hold the values
     * the user confirmed.
     */
    private void submitSettleCreditCard(int tag) {
        showLoading();
        long bankId = 0;
        if (tag == 1) {
            bankId = selectedPaymentMethod.getAccountDetails().getId();
        }
        // The card number is reduced to digits only, e.g. 1234-5678-9012-3456 becomes
        // 1234567890123456.
        jobManager.addJobInBackground(new SettleCreditCardJob(transactionPin, nameLayout.getEditText().getText().toString(), cardNumberLayout.getEditText().getText().toString().replaceAll("[^\\d]", ""),
               amountText, selectedBank.getId(), bankId, tag, noteLayout.getEditText().getText().toString()));
    }

    /**
     * The launchers are created as fields because registerForActivityResult must be called before
     * the activity reaches the started state.
     */
    ActivityResultLauncher<Intent> selectBankLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onSelectBankResult);

    ActivityResultLauncher<Intent> paymentMethodLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onPaymentMethodResult);

    ActivityResultLauncher<Intent> favouriteLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onFavouriteResult);

    private void setupFieldFilters() {
        // 19 characters fit 16 digits plus the three dashes the watcher inserts after the 4th, 8th
        // and 12th digit.
        cardNumberLayout.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(19)});
        cardNumberLayout.getEditText().addTextChangedListener(new SpacingTextWatcher(cardNumberLayout.getEditText(), "-", 4, 8, 12));

        // Validation runs on both gaining and losing focus, so an empty field shows its error
        // styling as soon as it is focused.
        nameLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(nameLayout);
            }
        });
        cardNumberLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(cardNumberLayout);
            }
        });


        // Returning false leaves the Done action unconsumed, so the keyboard's default handling
        // still runs after Next is refreshed.
        nameLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    refreshNextButton();
                }
                return false;
            }
        });
        cardNumberLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    refreshNextButton();
                }
                return false;
            }
        });

    }

    /**
     * Sets up the favourites list, wires item taps to handleFavouriteSelection and requests page
     * 0. Later pages are requested from the scroll listener.
     */
    private void setupFavouriteList() {
        favRecycler = findViewById(R.id.favRv);
        layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        currentPage = 0;
        initialPage = true;
        favRecycler.setLayoutManager(layoutManager);
        favRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Loads the next page once the end of the list is reached
                if (!favRecycler.canScrollVertically(1)) {
                    // Paging waits for the pending page's event (initialPage) and stops once a page
                    // comes back short (favNotFull).
                    if (!favNotFull && !initialPage) {
                        currentPage++;
                        loadFavourites(currentPage);
                    }
                }
            }
        });
        favouriteAdapter = new FavouriteTransferAdapter(this);
        favouriteAdapter.setListener(new FavoriteActionListener() {
            @Override
            public void onFavouriteAction(FavouriteSelection selection) {
                Log.d(TAG, "onItemClick: " + selection.getObject());
                handleFavouriteSelection(selection);
            }
        });
        favRecycler.setAdapter(favouriteAdapter);
        loadFavourites(currentPage);
    }

    /**
     * Takes a favourite from the DATA intent extra if one is present, then fills the card number
     * and name from the favourite and reselects its bank. It is called again after the bank list
     * loads and after each favourite selection.
     */
    private void fillFromIntent() {
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras() != null && !getIntent().getExtras().getString("DATA", "").equalsIgnoreCase("")) {
                try {
                    favourite = new JSONObject(getIntent().getExtras().getString("DATA", ""));
                } catch (Exception e) {
                }
            }
        }

        // The extra is removed after the first read. Otherwise a later call would replace a
        // favourite the user has just picked with the one the screen was opened with.
        getIntent().removeExtra("DATA");

        try {
            if (favourite != null) {
                // All three keys are read before any field is set. If one is missing, both fields
                // stay unchanged and the exception is swallowed.
                int productType = favourite.getInt("productType");
                String accountNumber = favourite.getString("accountNumber");
                String companyName = favourite.getString("companyName");
                cardNumberLayout.getEditText().setText(accountNumber);
                nameLayout.getEditText().setText(companyName);
                restoreFavouriteSelection();
                refreshNextButton();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Showing the delete panel is delayed by 170 ms, while hiding is immediate. A hide within that
     * window is therefore undone when the delayed show runs.
     */
    private void toggleFavouritesView(boolean showFavourites) {
        if (showFavourites) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    favRecycler.setVisibility(View.GONE);
                    removeFavouritesLayout.setVisibility(View.VISIBLE);
                }
            }, 170);
        } else {
            favRecycler.setVisibility(View.VISIBLE);
            removeFavouritesLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Counterpart of showArrow. It swaps the arrow for the progress bar while the startup chain
     * runs.
     */
    private void showProgressIndicator() {
        arrowImage.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the result screen with request code 65. transactionId is always empty, and productId
     * comes from selectedBank, which must be set. Cashback and surprise points are copied only
     * when the response has them, and a non-numeric value is dropped silently.
     */
    private void openPaymentResult(boolean success, String action, String accountOrMobileNumber, String productType, boolean shouldSaveContact, JSONObject response) {
        Intent intent = new Intent(this, PaymentResultActivity.class);
        intent.putExtra("SUCCESS", success);
        intent.putExtra("action", action);
        intent.putExtra("transactionId", "");
        intent.putExtra("accountOrMobileNumber", accountOrMobileNumber);
        intent.putExtra("productType", productType);
        intent.putExtra("shouldSaveContact", shouldSaveContact);
        intent.putExtra("productId", "" + selectedBank.getId());
        intent.putExtra("trialEnabled", false);
        intent.putExtra("favoritesProductType", 22);
        intent.putExtra("companyName", nameLayout.getEditText().getText().toString());
        intent.putExtra("doAnotherBillPayment", true);
        if (response != null) {
            try {
                if (response.has("cashbackAmountInPoints")) {
                    intent.putExtra("cashbackAmountInPoints", response.getDouble("cashbackAmountInPoints"));
                }
                if (response.has("surpriseAmountInPoints")) {
                    intent.putExtra("surpriseAmountInPoints", response.getDouble("surpriseAmountInPoints"));
                }
            } catch (Exception e) {
            }
        }
        // onActivityResult has no branch for code 65, so returning from the result screen only
        // triggers the final refreshNextButton there.
        startActivityForResult(intent, AppConstants.REQUEST_CODE_PAYMENT_RESULT_ACTIVITY);
    }

    /**
     * Computes the fee from selectedBank and amountText through CryptoUtils.getTransferFee and shows
     * it with the lkr string prefix. amountText must parse as a double.
     */
    private void updateFee() {
        new PaymentCard().setSelected(true);
        fee = CryptoUtils.getTransferFee(selectedBank, Double.parseDouble(amountText), 1, preferences);
        feeText.setText(getString(R.string.lkr) + " " + CryptoUtils.formatAmount(fee));
    }

    @Override
    public void setTabSelected(boolean selected) {

    }

    @Override
    public void onGallerySelected() {

    }

    @Override
    public void onCameraSelected() {

    }

    /**
     * Opening or closing the keyboard revalidates the whole form.
     */
    @Override
    public void onKeyboardVisibilityChanged(boolean opened) {
        refreshNextButton();
    }

    /**
     * Opens the add-account screen only when isScreenLockSet allows it. Result code 101 makes
     * onActivityResult reload the payment methods.
     */
    @Override
    public void showAddAccount() {
        if (isScreenLockSet()) {
            Intent addBankAccountIntent = new Intent(BankToCardActivity.this, AddBankAccountCargillsActivity.class);
            addBankAccountIntent.putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
            startActivityForResult(addBankAccountIntent, 101);
        }
    }

    /**
     * Same gate and request code as showAddAccount, with AMOUNT fixed to "1".
     */
    @Override
    public void showAddCard() {
        if (isScreenLockSet()) {
            Intent addCardIntent = new Intent(BankToCardActivity.this, AddCargillsCardActivity.class);
            addCardIntent.putExtra("AMOUNT", "1");
            startActivityForResult(addCardIntent, 101);
        }
    }

    /**
     * Chooses how the payment is authorised. Security option 1 shows the password dialog, which
     * leads to onPasswordEntered. Otherwise a secure keyguard opens the device credential prompt,
     * which leads to onActivityResult. Without either, the payment is refused.
     */
    @Override
    public void confirmPayment(PaymentCard selectedPayment, String promoCode, double tipAmount) {
        selectedAmount = tipAmount;
        selectedPaymentMethod = selectedPayment;
        try {
            analyticsData.put("Main Category", "Credit Cards");
            analyticsData.put("Value", amountText);
            analyticsData.put("Payment Method", CryptoUtils.getPaymentMethodName(selectedPayment));
            analyticsData.put("isFavorite", hasFavourite);
        } catch (Exception ignored) {
        }
        if (preferences.getInt(AppConstants.USER_SECURITY_OPTION, 0) == 1) {
            FragmentManager fm = getSupportFragmentManager();

            EnterPasswordDialogFragment passwordDialogFragment = EnterPasswordDialogFragment.newInstance("", "", false);
            passwordDialogFragment.show(fm, "enter_acount_password_dialog_fragment");
        } else {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager.isKeyguardSecure()) {
                // The chosen card id and loyalty flag are committed to preferences before the
                // credential prompt opens.
                preferencesEditor.putString(AppConstants.SELECTED_CARD_ID, selectedPayment.getCardId());
                preferencesEditor.putBoolean(AppConstants.IS_LOYALTY, selectedPayment.isLoyaltyPoints());
                preferencesEditor.commit();
                Intent authIntent = keyguardManager.createConfirmDeviceCredentialIntent(getString(R.string.password_confirmation), getString(R.string.password_pin_confirmation));
                startActivityForResult(authIntent, AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE);
            } else {
                // On a device without a secure lock screen, the stored flag also triggers deletion
                // of all payment methods before the error dialog appears.
                if (preferences.getBoolean("delete_all_payment_options_for_user", false)) {
                    jobManager.addJobInBackground(new DeleteAllPaymentMethodsJob());
                }
                showErrorDialog(this, "", getResources().getString(R.string.device_security_is_mandatory), getResources().getString(R.string.ok), "", null, false, 0, false, 0, false);
            }
        }
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onPasswordCancelled(Boolean isForSetup) {

    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Stores the PIN and submits with tag 1 for an account or tag 2 for refunded points. A method
     * that is neither submits nothing.
     */
    @Override
    public void onPasswordEntered(String password, Boolean isForSetup) {
        transactionPin = password;
        if (selectedPaymentMethod.isAccount()) {
            submitSettleCreditCard(1);
        } else if (selectedPaymentMethod.isRefundedPoints()) {
            submitSettleCreditCard(2);
        }
    }

    /**
     * Counts notifications stored as one string separated by "\n \n", e.g. "a\n \nb" gives 2, and
     * re-adds the drawer item with that count.
     */
    @Override
    public void onNotificationsUpdated() {
        String notificationsRaw = preferences.getString("in_app_notifications", "");
        int count = 0;
        // The length check is needed because splitting an empty string yields one element, which
        // would report 1 instead of 0.
        if (notificationsRaw.length() > 0) {
            String[] notificationsTmp = notificationsRaw.split("\n \n");
            count = notificationsTmp.length;
        }

        if (drawerView != null) {
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION,
                    new DrawerNotificationItem(BankToCardActivity.this, 8, BankToCardActivity.this, count));
        }
    }


    /**
     * Valid only when all fields pass, a bank is selected and accountValid is true.
     */
    private boolean validateForm() {
        boolean validated = true;
        // validateField is called before the && so that every field is checked and shows its
        // error, even after an earlier one has failed.
        validated = validateField(cardNumberLayout) && validated;
        validated = validateField(nameLayout) && validated;
        validated = validateField(amountLayout) && validated;

        boolean validBank = true;
        if (selectedBank == null) {
            validBank = false;
        }

        validated = validateField(noteLayout) && validated;
        return validated && validBank && selectedBank != null && accountValid;
    }

    /**
     * Checks one field and shows or clears its error through CryptoUtils.showFieldError. An empty
     * field gets the error styling with a null message. The note field, or any other layout,
     * always passes.
     */
    private boolean validateField(TextInputLayout layout) {
        // The name must be 4 to 49 characters long. "Ann" (3) fails with the invalid name message,
        // and an empty name fails without a message.
        if (layout == nameLayout) {
            if (!(3 < layout.getEditText().getText().length())
                    || !(layout.getEditText().getText().length() < 50)) {
                if (layout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(layout, null, (LinearLayout) nameErrorLayout, BankToCardActivity.this);
                } else {
                    CryptoUtils.showFieldError(layout, getString(R.string.invalid_name), (LinearLayout) nameErrorLayout, BankToCardActivity.this);
                }
                return false;
            }
        } else if (layout == cardNumberLayout) {
            if (!CryptoUtils.isValidCardNumber(layout.getEditText().getText().toString())) {
                if (layout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(layout, null, (LinearLayout) cardErrorLayout, BankToCardActivity.this);
                } else {
                    CryptoUtils.showFieldError(layout, getString(R.string.invalid_creadit_card_number), (LinearLayout) cardErrorLayout, BankToCardActivity.this);
                }
                return false;
            }
        } else if (layout == amountLayout) {
            // Validating the amount also updates amountText, selectedAmount and the fee display,
            // so the fee follows every revalidation.
            amountText = !amountLayout.getEditText().getText().toString().equalsIgnoreCase("") ? amountLayout.getEditText().getText().toString() : "0";
            selectedAmount = Double.parseDouble(amountText);
            updateFee();
            if (amountLayout.getEditText().getText().length() == 0) {
                CryptoUtils.showFieldError(layout, null, (LinearLayout) amountErrorLayout, BankToCardActivity.this);
                return false;
            } else if (Double.parseDouble(amountText) <= 0 || Double.parseDouble(amountText) > maxAmount) {
                CryptoUtils.showFieldError(layout, getResources().getString(R.string.invalid_amount), (LinearLayout) amountErrorLayout, BankToCardActivity.this);
                return false;
            }
        } else {
            return true;
        }
        // Reaching here means the field passed, so its error view is cleared.
        CryptoUtils.showFieldError(layout, null, (LinearLayout) ((layout == nameLayout) ? nameErrorLayout : ((layout == cardNumberLayout) ? cardErrorLayout : amountErrorLayout)), BankToCardActivity.this);
        return true;
    }


    /**
     * Handles the credential prompt, the amount picker, completion (301) and payment method reload
     * (101), then always revalidates Next.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult 1: " + requestCode);
        Log.d(TAG, "onActivityResult 2: " + resultCode);
        if (requestCode == AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // The device credential path submits with the empty transactionPin, because no PIN
                // dialog ran.
                if (selectedPaymentMethod.isAccount()) {
                    submitSettleCreditCard(1);
                } else if (selectedPaymentMethod.isRefundedPoints()) {
                    submitSettleCreditCard(2);
                }
            }
        } else if (requestCode == 19) {
            if (resultCode == RESULT_OK) {
                // The picked value becomes amountText and is shown bare, so the field parses again.
                amountText = data.getStringExtra("VALUE");
                selectedAmount = Double.parseDouble(amountText);
                amountLayout.getEditText().setText(amountText);
                updateFee();
                refreshNextButton();
            }
        } else if (requestCode == 300) {
            // Code 300 is read but has no effect.
            if (resultCode == RESULT_OK
                    && data != null && data.hasExtra("DATA")) {
                if (data.getStringExtra("DATA").equalsIgnoreCase("true")) {
                }
            }
        } else if (requestCode == 301) {
            if (resultCode == RESULT_OK) {
                // Passes success up to the caller and closes this screen.
                setResult(RESULT_OK);
                finish();
            }
        } else if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                if (paymentMethodsFragment != null) {
                    paymentMethodsFragment.loadPaymentOptions(true);
                }
            }
        }
        refreshNextButton();
    }

    /**
     * Closes the screen directly without the default back handling.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Finds the views, reads the amount limit, installs the drawer and click handlers, then starts
     * the startup chain, favourites loading and account status.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settle_credit_card);
        jobManager.addJobInBackground(new WalletBalanceJob3());

        searchClicker = findViewById(R.id.llSearchClicker);
        searchClicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BankToCardActivity.this, SelectFavouriteActivity.class);
                // TYPE 5 is passed to SelectFavouriteActivity as is, and the result is handled by
                // onFavouriteResult.
                intent.putExtra("TYPE", 5);
                favouriteLauncher.launch(intent);
                CryptoUtils.applyOpenTransition(BankToCardActivity.this);
            }
        });

        shimmerLayout = findViewById(R.id.shimmerFavourites);
        progressBar = findViewById(R.id.progressBar);
        arrowImage = findViewById(R.id.ivArrow);
        accountStatusMessage = findViewById(R.id.tvAccountStatusMessage);
        accountStatusAction = findViewById(R.id.tvAccountStatusAction);
        accountStatusLayout = findViewById(R.id.llBankAccountStatus);
        Log.d(TAG, "spinnerCheck4");
        maxAmountHint = findViewById(R.id.tvMaxAmountHint);
        // The stored limit must parse as a number, or onCreate throws.
        maxAmount = Double.parseDouble(preferences.getString("mt_user_max_amount", "0"));
        // The limit is shown without decimals, e.g. 50000.0 appears as 50000.
        maxAmountHint.setText(String.format(getString(R.string.max_money_transfer_amount_hint), String.format("%.0f", maxAmount)));

        bankAccountDetailsText = findViewById(R.id.tvBankAccountDetails);
        bankAccountLayout = findViewById(R.id.rlBackAccount);
        feeText = findViewById(R.id.etFee);
        nameLayout = findViewById(R.id.tilEtName);
        nameErrorLayout = findViewById(R.id.llError1);

        cardNumberLayout = findViewById(R.id.tilEtCardNumber);
        cardErrorLayout = findViewById(R.id.llError2);

        amountLayout = findViewById(R.id.tilEtAmount);
        amountErrorLayout = findViewById(R.id.llError4);

        noteLayout = findViewById(R.id.tilEtNote);
        noteErrorLayout = findViewById(R.id.llError5);

        removeFavouritesLayout = findViewById(R.id.rlRemoveFavorites);
        cancelButton = findViewById(R.id.btnAccountAlertCancel);
        confirmButton = findViewById(R.id.btnAccountAlertConfirm);
        emptyMsgTextView = findViewById(R.id.tvEmptyFavMessage);

        nextButton = findViewById(R.id.btnNext);
        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);


        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        // The drawer fragment is placed before setupNavigationDrawer wires drawerView and
        // drawerLayout.
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupNavigationDrawer(drawerView, drawerLayout);

        hideKeyboardFromFocus(this);

        getIntent().getExtras();

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A failure in the analytics call is ignored so that it never blocks the hand-off
                // below.
                hideLoading();
                try {
                    new AnalyticsEvent("Bills Next Button Clicked").addProperty("Main Category", "Credit Cards").addProperty("Amount", amountLayout.getEditText().getText().toString()).addProperty("isFavorite", CryptoUtils.toYesNo(hasFavourite)).logEvent(BankToCardActivity.this);
                } catch (Exception e) {
                }
                Intent intent = new Intent(BankToCardActivity.this, BankToCardPaymentActivity.class);
                intent.putExtra("PRODUCT_ID", Integer.parseInt("38"));
                intent.putExtra("PRODUCT_TYPE", "152");
                intent.putExtra("AMOUNT", amountLayout.getEditText().getText().toString());
                // Unlike submitSettleCreditCard, only dashes and outer spaces are removed here.
                intent.putExtra("ACCOUNT_NUMBER", cardNumberLayout.getEditText().getText().toString().replace("-", "").trim());
                intent.putExtra("NAME", nameLayout.getEditText().getText().toString());
                intent.putExtra("NOTE", noteLayout.getEditText().getText().toString());
                // An empty string stands for "no favourite", so the receiving screen always gets a
                // FAVOURITE extra.
                intent.putExtra("FAVOURITE", (favourite != null) ? favourite.toString() : "");
                intent.putExtra("BANK", selectedBank);
                intent.putExtra("FEE", fee);
                Log.d(TAG, "fee: " + fee);
                paymentMethodLauncher.launch(intent);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling only hides the panel; bankResponse keeps the last marked favourite.
                toggleFavouritesView(false);
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFavouritesView(false);
                try {
                    // bankResponse is set only when a favourite is marked for removal. A missing
                    // id key is printed and nothing is deleted.
                    deleteFavourite(bankResponse.getInt("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // Runs before updateAccountStatus, so accountValid is still false and Next starts
        // disabled.
        refreshNextButton();

        // The bank selector and favourite bank matching stay inactive until this chain delivers
        // the bank list.
        loadPointsBalance();
        setupFavouriteList();
        setKeyboardVisibilityListener(this);
        setupFieldFilters();
        toggleFavouritesView(false);
        updateAccountStatus();
    }

    /**
     * Appends a favourites page and updates the empty state. A full page keeps paging enabled, and
     * a short page ends it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetAllFavouritesToLandingActivityWebJobCompletedEvent(NamedJsonArray result) {
        // Cleared on any result, including failure, so scrolling can request further pages
        // afterwards.
        initialPage = false;
        if (result.getName().equalsIgnoreCase(AppConstants.SUCCESS) && result.getArray() != null) {
            // A full page holds 10 items; anything less means there are no more pages
            if (result.getArray().length() == 10) {
                favNotFull = false;
                favouriteAdapter.addItems(result.getArray());
                favouriteAdapter.notifyDataSetChanged();
            } else {
                favNotFull = true;
                if (result.getArray().length() > 0) {
                    favouriteAdapter.addItems(result.getArray());
                    favouriteAdapter.notifyDataSetChanged();
                }
            }
            // The empty message depends on the adapter's total count, not on this page alone.
            if (favouriteAdapter.getItemCount() > 0) {
                favRecycler.setVisibility(View.VISIBLE);
                emptyMsgTextView.setVisibility(View.GONE);
            } else {
                emptyMsgTextView.setVisibility(View.VISIBLE);
                favRecycler.setVisibility(View.GONE);
            }
        } else {
            emptyMsgTextView.setVisibility(View.VISIBLE);
            favRecycler.setVisibility(View.GONE);
        }

        // The shimmer stops on every outcome, including failure.
        shimmerLayout.setVisibility(View.GONE);
        shimmerLayout.stopShimmer();
    }

    /**
     * The result is not read; the event only ends the startup spinner.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetFundTransferFeesWebJobCompletedEvent(NamePairE result) {
        showArrow();
    }

    /**
     * The balance is saved only on success, but the bank fetch runs either way so the chain
     * continues.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetFundTransferPointsBalanceWebJobCompletedEvent(NamedValue2 result) {
        if (result.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            preferencesEditor.putString("FUND_TRANSFER_LOYALTY_POINTS_BALANCE", "" + result.getValue());
            preferencesEditor.commit();
        }
        fetchBanks();
    }

    /**
     * Stores the bank list, enables the bank selector, reselects a favourite's bank and requests
     * fees.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMoneyTransferBanksAutoFillWebJobCompletedEvent(GroupList result) {
        banks = result.getGroups();
        // The selector opens only after the list has arrived. SelectBankActivity receives the
        // current selection under DATA.
        bankAccountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(BankToCardActivity.this, SelectBankActivity.class).putExtra("DATA", selectedBank);
                selectBankLauncher.launch(intent);
            }
        });
        // restoreFavouriteSelection must run after banks is assigned, because before that the list
        // is empty and nothing can match.
        restoreFavouriteSelection();
        fillFromIntent();
        fetchFundTransferFees();
        Log.d(TAG, "spinnerCheck3");
    }

    /**
     * On success, opens the result screen with the response parsed as JSON; a null or malformed
     * response becomes an empty object. On failure, shows the server's message or a default one,
     * and then logs an analytics event with the outcome.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostSettleCreditCardWebJobCompletedEvent(LabeledText result) {
        hideLoading();
        String status = "";
        String errorMsg = "";
        if (result.getLabel().equalsIgnoreCase(AppConstants.SUCCESS)) {
            status = "Success";
            JSONObject jsonObject = new JSONObject();
            try {
                if (result.getText() != null) {
                    jsonObject = new JSONObject(result.getText());
                }
            } catch (Exception e) {

            }
            openPaymentResult(true, "152", cardNumberLayout.getEditText().getText().toString().replaceAll("[^\\d]", ""),
                    "152", false, jsonObject);
        } else {
            status = "Fail";
            // A literal "null" text is treated like an empty message and replaced by the default
            // error.
            if (result.getText() != null && !result.getText().equalsIgnoreCase("") && !result.getText().equalsIgnoreCase("null")) {
                errorMsg = result.getText();
                showErrorDialog(this, "", result.getText(), getString(R.string.ok), "", new DialogCallback() {
                    @Override
                    public void onPositiveClick() {
                        loadPointsBalance();
                    }

                    @Override
                    public void onNegativeClick() {

                    }
                }, false, 0, false, 0, false);
            } else {
                errorMsg = getString(R.string.default_error_message);
                showErrorDialog(this, "", getString(R.string.default_error_message), getString(R.string.ok), "", new DialogCallback() {
                    @Override
                    public void onPositiveClick() {
                        loadPointsBalance();
                    }

                    @Override
                    public void onNegativeClick() {

                    }
                }, false, 0, false, 0, false);
            }
        }

        // A key missing from analyticsData makes the getString calls throw, which the catch
        // swallows, so the event is not logged.
        if (analyticsData != null) {
            try {
                new AnalyticsEvent("BRANCH_STANDARD_EVENT.PURCHASE")
                        .addProperty("Main Category", analyticsData.getString("Main Category"))
                        .addProperty("Value", analyticsData.getString("Value"))
                        .addProperty("Payment Method", analyticsData.getString("Payment Method"))
                        .addProperty("isFavorite", CryptoUtils.toYesNo(analyticsData.getBoolean("isFavorite")))
                        .addProperty("Status", status)
                        .addProperty("Error Message", errorMsg)
                        .logEvent(this);
            } catch (Exception e) {

            }
        }


    }

    /**
     * After a successful delete, the list is cleared and reloaded from page 0 with paging
     * re-enabled. A failure only shows a snackbar.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoveBillFavouriteWebJobCompletedEvent(TextValue result) {
        hideLoading();

        if (result.getText().equalsIgnoreCase(AppConstants.SUCCESS)) {
            favouriteAdapter.clear();
            currentPage = 0;
            favNotFull = false;
            loadFavourites(0);
        } else {
            showSnackbar(favRecycler, getString(R.string.default_error_message));
        }
    }

    /**
     * Any exception from register, for example for an already registered subscriber, is swallowed
     * so that onStart completes.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable e) {
        }

    }

    /**
     * Events posted while the activity is stopped are not delivered here.
     */
    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void applyPromo() {

    }
}
