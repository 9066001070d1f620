/*
 * Shows the confirmation screen for a bank transfer paid from a card, bank account, wallet or
 * points source, and submits it as a background job. onCreate reads the transfer details from the
 * launching Intent, fills the summary views and calls loadPaymentOptions, which builds the
 * candidate sources from stored preferences and auto-selects one. The next button runs
 * verifyUserSecurity; a confirmed password or device credential leads to startTransfer and
 * submitTransfer, which queue a SettleCreditCardJob. The outcome arrives as a LabeledText EventBus
 * event while the activity is registered between onStart and onStop, and opens
 * PaymentResultActivity on success or an error dialog on failure.
 */
package com.zenvinix.mobile.activity;

import app.jobs.DeleteAllPaymentMethodsJob;
import app.jobs.SettleCreditCardJob;

import android.view.Gravity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.events.LabeledText;

import app.dialog.DrawerMenuFragment;
import app.dialog.EnterPasswordDialogFragment;
import app.dialog.ImageCaptureMethodDialog;
import app.dialog.PaymentMethodsFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import listeners.DialogCallback;
import app.callback.DrawerNotificationItem;

import app.model.PaymentCard;
import app.model.Bank;
import app.model.PaymentConfig;

import app.config.AppConstants;
import app.config.CryptoUtils;

import analytics.AnalyticsEvent;

public class BankToCardPaymentActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener,
        ImageCaptureMethodDialog.ImageSourceListener, EnterPasswordDialogFragment.OnEnterPasswordInteractionListener, BaseActivity.KeyboardVisibilityListener,
        PaymentMethodsFragment.Listener {

    private static final String TAG = "BankToCardPaymentActivity";
    private AppCompatImageView ivPaymentSource, ivPaymentMethodArrow;
    private CustomFontTextView tvPaymentMethodTitle, tvBankAccountDetails, tvAmount, tvPaymentMethod, tvServiceFee, tvSubTotal, tvTotal;
    private RelativeLayout rlSelectedPaymentMethod;
    private TextInputLayout tilEtPromoCode;
    private LinearLayout promoCodeErrorLayout;
    private CustomFontButton btnNext;
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;

    /**
     * selectedPaymentMethod is the single source of truth for the chosen source: updateNextButton
     * enables the button only when it is non-null, and startTransfer and submitTransfer read it
     * directly.
     */
    private int selectedIndex = 0;
    private PaymentCard selectedPaymentMethod = null;
    private PaymentConfig selectedPaymentOption = null;
    private String productType = "";
    /**
     * productType holds the PRODUCT_TYPE extra as a string and is compared as text throughout
     * loadPaymentOptions; it is also passed through Integer.parseInt there, so it must be numeric
     * for fees and option matching to work.
     */
    private boolean hasPendingRequest = false;
    private boolean showNewRefundedMoney = false;
    private Bank selectedBank = null;
    /**
     * amount is in display currency units; the balance checks below multiply it by 100 before
     * comparing it with the stored balances.
     */
    private double amount = 0;
    private String accountNumber = "";
    private int productId = 0;
    /**
     * transactionPin is only filled by the in-app password dialog; on the device-credential path
     * it stays empty when the job is created.
     */
    private String transactionPin = "";
    private String recipientName = "";
    private String note = "";
    private double fee = 0;
    private boolean isDefaultOptionAvailable;

    /**
     * Registered at field initialisation because the Activity Result API requires registration
     * before the activity reaches STARTED; the result is delivered to onPaymentMethodResult.
     */
    ActivityResultLauncher<Intent> paymentMethodLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            this::onPaymentMethodResult);

    @Override
    public void setTabSelected(boolean selected) {
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onGallerySelected() {
    }

    @Override
    public void onCameraSelected() {
    }

    /**
     * The next button state depends only on the selection, so this simply re-applies it after the
     * keyboard opens or closes.
     */
    @Override
    public void onKeyboardVisibilityChanged(boolean keyboardVisible) {
        updateNextButton();
    }

    @Override
    public void confirmPayment(PaymentCard paymentMethod, String note, double promoValue) {
    }

    /**
     * Adding a card is allowed only when the device has a screen lock; the card screen is opened
     * with a fixed amount of "1" and request code 101.
     */
    @Override
    public void showAddCard() {
        if (isScreenLockSet()) {
            Intent intent = new Intent(this, AddCargillsCardActivity.class);
            intent.putExtra("AMOUNT", "1");
            startActivityForResult(intent, 101);
        }
    }

    /**
     * Receives the source chosen in SelectPaymentMethodsActivity; cancelled results keep the
     * current selection. A RESULT_OK result is expected to carry the PaymentCard under "DATA".
     */
    private void onPaymentMethodResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK){
            Intent data = result.getData();
            this.selectedPaymentMethod = (PaymentCard) data.getSerializableExtra("DATA");

            updatePaymentMethodView();
        }
    }

    @Override
    public void applyPromo() {
    }

    /**
     * Same screen-lock gate and request code 101 as showAddCard, but opens the bank account screen
     * marked as coming from the profile fragment.
     */
    @Override
    public void showAddAccount() {
        // show bank
        if (isScreenLockSet()) {
            Intent intent = new Intent(this, AddBankAccountCargillsActivity.class);
            intent.putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
            startActivityForResult(intent, 101);
        }
    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Counts stored notifications by splitting on a blank-line separator, e.g. "a\n \nb" gives 2;
     * the length check keeps an empty preference at 0 instead of the 1 that splitting an empty
     * string would give.
     */
    @Override
    public void onNotificationsUpdated() {
        String in_app_notifications_raw = preferences.getString("in_app_notifications", "");

        int notificationCount = 0;
        if(in_app_notifications_raw.length() > 0) {
            notificationCount = in_app_notifications_raw.split("\n \n").length;
        }

        // The drawer entry is removed and re-added with the new count so it always shows the
        // current value.
        if(drawerView != null) {
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notificationCount));
        }
    }


    /**
     * Only the device-credential confirmation started by verifyUserSecurity triggers the transfer
     * here; other request codes, such as 101 and 65, are passed to the superclass and otherwise
     * ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE && resultCode == RESULT_OK) {
            startTransfer();
        }
    }

    /**
     * Path taken when the in-app password option is active: the encrypted password becomes the
     * transaction PIN sent with the job.
     */
    @Override
    public void onPasswordEntered(String encryptedPassword, Boolean resetPassword) {
        transactionPin = encryptedPassword;
        startTransfer();
    }

    @Override
    public void onPasswordCancelled(Boolean topUpFlow) {

    }

    /**
     * Stored balances are kept in hundredths, so the amount is scaled by 100 first; e.g. amount
     * "250.5" becomes 25050.0, and a stored balance of "20000" returns false. A missing preference
     * counts as 0.
     */
    private boolean hasWalletBalance(String amount) {
        //walletBalance
        double walletAmount = Double.parseDouble(amount) * 100;
        double walletBalanceLocal = Double.parseDouble(preferences.getString("wallet_balance", "0"));

        if (walletBalanceLocal < walletAmount) {
            return false;
        }

        return true;
    }

    /**
     * Same scaling and comparison as hasWalletBalance, applied to the in-app credit balance.
     */
    private boolean hasInAppCreditBalance(String amount) {
        double walletAmount = Double.parseDouble(amount) * 100;
        double walletBalanceLocal = Double.parseDouble(preferences.getString("in_app_credit_balance", "0"));

        if (walletBalanceLocal < walletAmount) {
            return false;
        }

        return true;
    }

    /**
     * Same scaling and comparison as hasWalletBalance, applied to the points balance.
     */
    private boolean hasPointsBalance(String amount) {
        double walletAmount = Double.parseDouble(amount) * 100;
        double walletBalanceLocal = Double.parseDouble(preferences.getString("paymaster_points_balance", "0"));

        if (walletBalanceLocal < walletAmount) {
            return false;
        }

        return true;
    }

    /**
     * Works the other way round from the checks above: the stored loyalty balance is divided by
     * 100 and compared with amount plus fee. E.g. "50000" becomes 500.0; with amount 450 and fee
     * 25 the total is 475, so it returns true.
     */
    private boolean hasLoyaltyPointsBalance() {
        double loyaltyBalance = Double.parseDouble(preferences.getString("FUND_TRANSFER_LOYALTY_POINTS_BALANCE", "0"));

        loyaltyBalance /= 100;

        double fee = 0;
        // A fee is added only for product type 152; for every other type the check uses the bare
        // amount.
        if (productType.equalsIgnoreCase("152")) {
            fee = CryptoUtils.getTransferFee(selectedBank, amount, 1, preferences);
        }

        if (loyaltyBalance >= (amount + fee))
            return true;
        else
            return false;
    }

    /**
     * Chooses how the user confirms the transfer: option 1 shows the in-app password dialog, which
     * answers through onPasswordEntered. Otherwise the device lock screen is used, and its result
     * comes back through onActivityResult.
     */
    private void verifyUserSecurity() {
        //Verify user for security
        if (preferences.getInt(AppConstants.USER_SECURITY_OPTION, 0) == 1) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            EnterPasswordDialogFragment enterPasswordDialog = EnterPasswordDialogFragment.newInstance("", "", false);
            enterPasswordDialog.show(fragmentManager, "enter_acount_password_dialog_fragment");
        } else {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            // Without a secure lock screen the transfer cannot continue. The user only sees an
            // error dialog, and stored payment methods are queued for deletion when the
            // delete_all_payment_options_for_user flag is set.
            if (keyguardManager.isKeyguardSecure()) {

                Intent i = keyguardManager.createConfirmDeviceCredentialIntent(getString(R.string.password_confirmation),
                        getString(R.string.password_pin_confirmation));
                startActivityForResult(i, AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE);
            } else {
                String title = "";
                String message = getResources().getString(R.string.device_security_is_mandatory);
                String positiveButtonText = getResources().getString(R.string.ok);
                String negativeButtonText = "";
                if (preferences.getBoolean("delete_all_payment_options_for_user", false)) {
                    jobManager.addJobInBackground(new DeleteAllPaymentMethodsJob());
                }
                showErrorDialog(this, title, message, positiveButtonText, negativeButtonText, null, false, 0, false, 0, false);
            }
        }
    }


    /**
     * Only when the flag is true is the transaction put on the back stack, named by tag. Any
     * exception from the transaction is printed and swallowed, so the screen
     * keeps working without the fragment.
     */
    private void replaceFragment(Fragment fragment, int containerId, boolean replace, String tag) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(containerId, fragment);

            if (replace)
                transaction.addToBackStack(tag);

            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Maps the selection to the source code sent to the job, as the bank to card form does: 1 for
     * a bank account, 2 for the account refunded money. Any other source, such as a card, wallet
     * or points entry, returns before submitTransfer, so no job is queued.
     */
    private void startTransfer() {
        showLoading();
        int paymentSourceType = 0;
        if (selectedPaymentMethod.isAccount()) {
            paymentSourceType = 1;
        } else if (selectedPaymentMethod.isRefundedMoney()) {
            paymentSourceType = 2;
        } else {
            hideLoading();
            return;
        }

        submitTransfer(paymentSourceType);
    }

    /**
     * No result is returned here; the activity waits for the LabeledText event handled by
     * onPostSettleCreditCardWebJobCompletedEvent.
     */
    private void submitTransfer(int paymentMethod) {
        showLoading();
        long cardId = 0;

        // cardId is the bank account's id, and stays 0 for the refunded money.
        if (paymentMethod == 1) {
            cardId = selectedPaymentMethod.getAccountDetails().getId();
        }

        // Non-digits are stripped from the account number, e.g. "1234-5678 90" becomes
        // "1234567890". The amount is sent with no decimals, so 1500.75 is formatted as "1501" by
        // the half-up rounding of String.format.
        jobManager.addJobInBackground(new SettleCreditCardJob(transactionPin, recipientName, accountNumber.replaceAll("[^\\d]", ""),
                String.format("%.0f", amount), selectedBank.getId(), cardId, paymentMethod, note));
    }

    /**
     * Losing or gaining focus re-runs the promo validation, and the keyboard's Done action
     * refreshes the next button. Returning false lets the default Done handling, such as closing
     * the keyboard, still run.
     */
    private void setPromoCodeListeners() {
        tilEtPromoCode.getEditText().setOnFocusChangeListener((v, hasFocus) -> validatePromoCode(tilEtPromoCode));
        tilEtPromoCode.getEditText().setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE)
                updateNextButton();
            return false;
        });
    }

    /**
     * Opens the result screen with request code 65. The product and favourites fields are fixed
     * values, and the transaction id is always empty.
     */
    private void openPaymentResult(boolean isSuccess, String category, String value, String categoryDesc, boolean isFavorite, JSONObject transactionDetails) {
        Intent intent = new Intent(this, PaymentResultActivity.class);

        intent.putExtra("SUCCESS", isSuccess);
        intent.putExtra("action", category);
        intent.putExtra("transactionId", "");
        intent.putExtra("accountOrMobileNumber", value);
        intent.putExtra("productType", categoryDesc);


        intent.putExtra("shouldSaveContact", isFavorite);


        intent.putExtra("productId", selectedBank.getId() + "");
        intent.putExtra("trialEnabled", false);
        intent.putExtra("favoritesProductType", 22);
        intent.putExtra("companyName", "");
        intent.putExtra("doAnotherBillPayment", true);

        // Reward amounts are forwarded only when present in the job response; a malformed value is
        // ignored, so the result screen still opens.
        if (transactionDetails != null) {
            try {
                if (transactionDetails.has("cashbackAmountInPoints"))
                    intent.putExtra("cashbackAmountInPoints", transactionDetails.getDouble("cashbackAmountInPoints"));

                if (transactionDetails.has("surpriseAmountInPoints"))
                    intent.putExtra("surpriseAmountInPoints", transactionDetails.getDouble("surpriseAmountInPoints"));
            } catch (Exception e) {

            }
        }

        startActivityForResult(intent, AppConstants.REQUEST_CODE_PAYMENT_RESULT_ACTIVITY);
    }

    /**
     * With no selection the label is hidden and the title prompts the user to add a method. The
     * image comes from CryptoUtils given a null source.
     */
    private void updatePaymentMethodView() {
        if (selectedPaymentMethod == null) {
            tvPaymentMethod.setText(getString(R.string.please_add_a_payment_method));
            tvPaymentMethod.setVisibility(View.GONE);

            tvPaymentMethodTitle.setText(getString(R.string.please_add_a_payment_method));
            ivPaymentSource.setImageDrawable(CryptoUtils.getPaymentMethodIcon(selectedPaymentMethod, this));
        } else {
            // The label set here is a default that the type checks below replace, and the order of
            // those checks matters. A source flagged both as transfer points and as a bank account
            // shows the transfer-points text. Bank accounts themselves also show that same text.
            tvPaymentMethod.setVisibility(View.VISIBLE);
            tvPaymentMethodTitle.setText(getString(R.string.pay_with));
            tvPaymentMethod.setText(CryptoUtils.getPaymentMethodName(selectedPaymentMethod, this));

            ivPaymentSource.setImageDrawable(getDrawable(R.drawable.ic_new_credit_card));

            if (selectedPaymentMethod.isAccountRefundedMoney()) {
                tvPaymentMethod.setText(getString(R.string.refunded_money_transfer_points));
            } else if (selectedPaymentMethod.isRefundedMoney()) {
                tvPaymentMethod.setText(getString(R.string.refunded_money));
            } else if (selectedPaymentMethod.isAccount()) {
                tvPaymentMethod.setText(getString(R.string.refunded_money_transfer_points));
            } else if (selectedPaymentMethod.isCardRefundedMoney()) {
                tvPaymentMethod.setText(getString(R.string.card_refunded_money));
            } else if (selectedPaymentMethod.isCard()) {
                // Cards show a masked number from the last four digits and the brand, e.g. a card
                // ending 4242 shows "••••4242" followed by the brand in brackets.
                tvPaymentMethod.setText("••••" +
                        CryptoUtils.lastCharacters(selectedPaymentMethod.getCardNumber(), 4) + " (" + selectedPaymentMethod.getCardBrand() + ")");
            } else if (selectedPaymentMethod.isRefundedPoints()) {
                tvPaymentMethod.setText(getString(R.string.refunded_money_transfer_points));
            } else if (selectedPaymentMethod.isLoyaltyPoints()) {
                tvPaymentMethod.setText(getString(R.string.loyalty_points));
            } else if (selectedPaymentMethod.isInAppCredits()) {
                tvPaymentMethod.setText(getString(R.string.in_app_credits));
            } else if (selectedPaymentMethod.isWallet()) {
                tvPaymentMethod.setText(getString(R.string.paymaster_points));
            } else {
                tvPaymentMethod.setText(selectedPaymentMethod.getCardNumber() + " (" + getString(R.string.card) + ")");
            }
        }

        // Always run last so the button reflects the selection just shown.
        updateNextButton();
    }

    /**
     * Only the promo field is checked. A non-empty code clears any error and returns true, and an
     * empty code also clears the error but returns false. Any other layout passed in returns true
     * without changes.
     */
    private boolean validatePromoCode(TextInputLayout _tilEtPromoCode) {
        if (_tilEtPromoCode == tilEtPromoCode) {
            if (_tilEtPromoCode.getEditText().getText().length() > 0) {

                CryptoUtils.showFieldError(_tilEtPromoCode, null, promoCodeErrorLayout, this);
            } else if (_tilEtPromoCode.getEditText().getText().length() == 0) {
                CryptoUtils.showFieldError(_tilEtPromoCode, null, promoCodeErrorLayout, this);
                return false;
            } else {
                CryptoUtils.showFieldError(_tilEtPromoCode, getString(R.string.invalid_promo_code), promoCodeErrorLayout, this);
                return false;
            }
        }

        return true;
    }

    /**
     * Picks the first enabled source in a fixed priority: transfer points among the bank entries,
     * then refunded card money, then loyalty points, points, in-app credits, and then an enabled
     * bank account. Each match returns at once.
     */
    private void selectDefaultPaymentMethod(List<PaymentCard> bankAccounts, List<PaymentCard> cards, List<PaymentCard> wallet) {
        for (int k = 0; k < bankAccounts.size(); k++) {

            if (bankAccounts.get(k).isAccountRefundedMoney() && !bankAccounts.get(k).isDisabled()) {

                selectedPaymentMethod = bankAccounts.get(k);
                return;
            }
        }

        for (int k = 0; k < cards.size(); k++) {
            if (cards.get(k).isCardRefundedMoney() && !cards.get(k).isDisabled()) {
                selectedPaymentMethod = cards.get(k);
                return;
            }
        }

        for (int i = 0; i < wallet.size(); i++) {
            if (wallet.get(i).isLoyaltyPoints() && !wallet.get(i).isDisabled()) {
                selectedPaymentMethod = wallet.get(i);
                return;
            }
        }

        for (int i = 0; i < wallet.size(); i++) {
            if (wallet.get(i).isWallet() && !wallet.get(i).isDisabled()) {
                selectedPaymentMethod = wallet.get(i);
                return;
            }
        }

        for (int i = 0; i < wallet.size(); i++) {
            if (wallet.get(i).isInAppCredits() && !wallet.get(i).isDisabled()) {
                selectedPaymentMethod = wallet.get(i);
                return;
            }
        }

        for (int k = 0; k < bankAccounts.size(); k++) {
            if (bankAccounts.get(k).isAccount() && !bankAccounts.get(k).isDisabled()) {
                selectedPaymentMethod = bankAccounts.get(k);
                return;
            }
        }

        // Fallback when nothing enabled matched. If any bank entries exist, the first one marked
        // default is taken even if disabled. Only when there are no bank entries are cards
        // considered: the default card, else the first card if nothing is selected yet.
        if (bankAccounts.size() > 0) {
            for (int i = 0; i < bankAccounts.size(); i++) {
                if (bankAccounts.get(i).isDefault()) {
                    selectedPaymentMethod = bankAccounts.get(i);
                    return;
                }
            }
        } else if (cards.size() > 0) {
            for (int i = 0; i < cards.size(); i++) {
                if (cards.get(i).isDefault()) {
                    selectedPaymentMethod = cards.get(i);
                    return;
                }
            }

            if (selectedPaymentMethod == null) {
                selectedPaymentMethod = cards.get(0);
                return;
            }
        }


        // Reached only when no branch above selected a source; loadPaymentOptions also refreshes
        // the button afterwards through updatePaymentMethodView.
        updateNextButton();
    }

    private void updateNextButton() {
        if (selectedPaymentMethod != null) {
            btnNext.setEnabled(true);
            btnNext.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        } else {
            btnNext.setEnabled(false);
            btnNext.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }
    }

    /**
     * Rebuilds three lists of sources (cards, bank accounts, wallet) from preferences, marks each
     * as enabled or disabled, and optionally auto-selects one. It then always refreshes the
     * payment method view.
     */
    public void loadPaymentOptions(boolean showDefault) {
        List<PaymentConfig> paymentOptions = new ArrayList<PaymentConfig>();
        try {
            // If the stored options are missing, malformed or productType is not numeric, the
            // exception ends the loop and is only logged; the selection keeps whatever config it
            // had. When several configs match the product type, the last one wins.
            JSONArray paymentOptionsJSON = new JSONArray(preferences.getString("USER_PAYMENT_OPTIONS", ""));
            for (int v = 0; v < paymentOptionsJSON.length(); v++) {
                JSONObject childObject = (JSONObject) paymentOptionsJSON.get(v);
                PaymentConfig p = new PaymentConfig().fromJson(childObject);
                paymentOptions.add(p);
                if (p.getPaymentType() == Integer.parseInt(productType)) {
                    selectedPaymentOption = p;
                }
            }


        } catch (Exception e) {
            Log.d(TAG, "paymentOptionsJSON Array Loop:" + e.getMessage());
        }


        // Every source is allowed by default; a matching config overrides four of the flags.
        // Without a config, product type 120 turns off cards and points and clears the
        // default-option flag.
        boolean isBankAccountAllowed = true;
        boolean isPointsAllowed = true;
        boolean isInAppCreditAllowed = true;
        boolean isCardAllowed = true;
        boolean isLoyaltyDefault = true;
        if (selectedPaymentOption != null) {
            isCardAllowed = selectedPaymentOption.isCargillsPaymentsEnabled();
            isBankAccountAllowed = selectedPaymentOption.isJustPayPaymentsEnabled();
            isInAppCreditAllowed = selectedPaymentOption.isInAppPaymentsEnabled();
            isPointsAllowed = selectedPaymentOption.isPaymasterPointsPaymentsEnabled();
        } else {
            if(productType.equalsIgnoreCase("120")) {
                isCardAllowed = false;
                isInAppCreditAllowed = true;
                isPointsAllowed = false;
                isDefaultOptionAvailable = false;
                isLoyaltyDefault = false;
            }
        }

        //filter using allowed amounts
        if (isPointsAllowed) {
            double minAmount = Double.parseDouble(preferences.getString("voucher_min_amount_for_bills", "0"));
            if (amount < minAmount) {
                isPointsAllowed = false;
            }
        }

        // For product type 135 the loyalty flag follows isLoyaltyDefault. Types 140, 113, 115,
        // 129, 158 and 152 disable it, and every other type enables it; e.g. "152" gives false.
        boolean isLoyaltyPointsAllowed = !productType.equalsIgnoreCase("135") ? (!productType.equalsIgnoreCase("140") && !productType.equalsIgnoreCase("113")
                && !productType.equalsIgnoreCase("115") && !productType.equalsIgnoreCase("129") && !productType.equalsIgnoreCase("158")
                && !productType.equalsIgnoreCase("152") ? true : false) : isLoyaltyDefault;

        Type paymentCardType = new TypeToken<PaymentCard>() {
        }.getType();

        List<PaymentCard> cardsFiltered = new ArrayList<PaymentCard>();

        //Load cards
        int cardType = !productType.equalsIgnoreCase("135") ? ((productType.equalsIgnoreCase("113") || productType.equalsIgnoreCase("115")
                || productType.equalsIgnoreCase("129") || productType.equalsIgnoreCase("118")) ? 2 : 1) : 2;

        try {
            String cardDetailsResponse = preferences.getString(AppConstants.USER_CARD_DETAILS, null);
            JSONArray allCards = new JSONArray(cardDetailsResponse);

            // Mode 1 keeps every stored card when cards are allowed. Mode 2 keeps only cards whose
            // own card type is 2, and for type 118 only cards whose issuer id equals
            // DEFAULT_PAGE_INDEX. A missing or unparsable card list leaves the cards found so far
            // and is otherwise ignored.
            if (cardType == 1 || (cardType == 2 && isCardAllowed)
                    || (cardType == 2 && productType.equalsIgnoreCase("135"))) {
                if (cardType == 1) {
                    for (int k = 0; k < allCards.length(); k++) {
                        JSONObject allCardsObject = allCards.getJSONObject(k);
                        PaymentCard cardObj = new Gson().fromJson(allCardsObject.toString(), paymentCardType);
                        if (isCardAllowed) {

                            cardsFiltered.add(cardObj);
                        }
                    }

                } else {
                    for (int k = 0; k < allCards.length(); k++) {
                        JSONObject allCardsObject = allCards.getJSONObject(k);
                        PaymentCard cardObj = new Gson().fromJson(allCardsObject.toString(), paymentCardType);
                        if (cardType == cardObj.getCardType()) {
                            if (productType.equalsIgnoreCase("118")) {
                                if (cardObj.getIssuerId() == AppConstants.DEFAULT_PAGE_INDEX) {

                                    cardsFiltered.add(cardObj);
                                }
                            } else {
                                cardsFiltered.add(cardObj);
                            }
                        }
                    }
                }
            }

        } catch (Exception bankException) {

        }

        // A synthetic refunded-card entry is offered only when the caller asked for it and the
        // refunded balance is positive. It is disabled when amount plus fee exceeds the card
        // limit; fees[0] is the fee part of the calculated array.
        if (showNewRefundedMoney) {
            if (CryptoUtils.getCardRefundedBalance(preferences) > 0) {
                PaymentCard p = new PaymentCard();
                p.setCardRefundedMoney(true);
                double fees[] = CryptoUtils.calculateFees(amount, productId, preferences, p, Integer.parseInt(productType), accountNumber, selectedBank);

                double totalFee = fees[0] + amount;
                p.setDisabled(!CryptoUtils.hasEnoughCardRefundedMoney(totalFee + "", BankToCardPaymentActivity.this));
                cardsFiltered.add(p);
            }
        }
        //Load banks
        List<PaymentCard> banksFiltered = new ArrayList<PaymentCard>();

        if (isBankAccountAllowed) {

            try {
                String bankDetailsResponse = preferences.getString(AppConstants.USER_BANK_ACCOUNTS, null);
                JSONArray allAccounts = new JSONArray(bankDetailsResponse);
                // Each stored account is flagged as a bank account before it is added. For types
                // other than 152 it is disabled when amount plus fee exceeds 49980; e.g. amount
                // 49900 with fee 100 totals 50000 and is disabled.
                for (int k = 0; k < allAccounts.length(); k++) {
                    JSONObject allCardsObject = allAccounts.getJSONObject(k);
                    PaymentCard cardObj = new Gson().fromJson(allCardsObject.toString(), paymentCardType);
                    cardObj.setAccount(true);
                    banksFiltered.add(cardObj);

                    if (!(productType.equalsIgnoreCase("152"))) {
                        double fees[] = CryptoUtils.calculateFees(amount, productId, preferences, cardObj, Integer.parseInt(productType), accountNumber, selectedBank);
                        double totalFee = fees[0] + amount;
                        cardObj.setDisabled(totalFee > 49980);
                    }
                }

            } catch (Exception bankException) {

            }


            // The refunded-money entry mirrors the refunded-card entry above, but uses the account
            // refunded balance and the account limit check.
            if (showNewRefundedMoney) {
                if (CryptoUtils.getAccountRefundedBalance(preferences) > 0) {
                    PaymentCard p = new PaymentCard();
                    p.setRefundedMoney(true);
                    double fees[] = CryptoUtils.calculateFees(amount, productId, preferences, p, Integer.parseInt(productType), accountNumber, selectedBank);
                    double totalFee = fees[0] + amount;
                    p.setDisabled(!CryptoUtils.hasEnoughAccountRefundedMoney("" + totalFee, BankToCardPaymentActivity.this));
                    banksFiltered.add(p);
                }
            }
        }

        //Load wallet
        List<PaymentCard> walletFiltered = new ArrayList<PaymentCard>();

        // Wallet sources are never offered for product types -9, 118, 135, 152 and 120, so the
        // wallet list stays empty for them.
        if (!productType.equalsIgnoreCase("-9") && !productType.equalsIgnoreCase("118") && !productType.equalsIgnoreCase("135")
                && !productType.equalsIgnoreCase("152") && !productType.equalsIgnoreCase("120")) {

            PaymentCard wallet;

            if (!(productType.equalsIgnoreCase("113") || productType.equalsIgnoreCase("115") || productType.equalsIgnoreCase("129")) || isInAppCreditAllowed) {
                productType.equalsIgnoreCase("158");
            }

            if (isPointsAllowed) {
                wallet = new PaymentCard();
                wallet.setCardId("");
                wallet.setCardNumber(getString(R.string.paymaster_points));
                wallet.setDefault(false);

                // The fee is calculated for this specific source and added to the amount before
                // the balance check.
                double transactionFee = CryptoUtils.calculateFees(amount, productId, preferences, wallet, Integer.parseInt(productType), accountNumber, selectedBank)[0];

                wallet.setDisabled(!hasPointsBalance("" + (amount + transactionFee)));
                wallet.setLoyaltyPoints(false);
                wallet.setInAppCredits(false);
                wallet.setWallet(true);

                walletFiltered.add(walletFiltered.size(), wallet);
            }

            if (isInAppCreditAllowed) {
                wallet = new PaymentCard();
                wallet.setCardId("");
                wallet.setCardNumber(getString(R.string.in_app_credits));
                wallet.setDefault(false);

                wallet.setLoyaltyPoints(false);
                wallet.setInAppCredits(true);
                wallet.setWallet(false);

                double transactionFee = CryptoUtils.calculateFees(amount, productId, preferences, wallet, Integer.parseInt(productType), accountNumber, selectedBank)[0];

                wallet.setDisabled(!hasInAppCreditBalance("" + (amount + transactionFee)));
                walletFiltered.add(walletFiltered.size(), wallet);

            }

            // Computed after the card and bank lists are complete; on this path loyalty points are
            // disabled when the user has no bank account or card entries at all.
            boolean hasPaymentOptions = banksFiltered.size() != 0 || cardsFiltered.size() != 0;

            if (isLoyaltyPointsAllowed) {
                wallet = new PaymentCard();
                wallet.setCardId("");
                wallet.setCardNumber(getString(R.string.pay_by_loyalty_points));
                wallet.setDefault(false);

                wallet.setLoyaltyPoints(true);
                wallet.setInAppCredits(false);
                wallet.setWallet(false);

                double transactionFee = CryptoUtils.calculateFees(amount, productId, preferences, wallet, Integer.parseInt(productType), accountNumber, selectedBank)[0];

                // Type 152 is excluded by the outer condition, so within this block only type 158
                // takes the loyalty balance check; other types use the hundredths-scaled wallet
                // balance.
                if (productType.equalsIgnoreCase("152") || productType.equalsIgnoreCase("158")) {
                    wallet.setDisabled(!hasLoyaltyPointsBalance());
                } else {
                    wallet.setDisabled(!hasWalletBalance("" + (amount + transactionFee)) || !hasPaymentOptions);
                }


                walletFiltered.add(walletFiltered.size(), wallet);
            }
        }

        // Types 158, 152 and 120 get a transfer-points entry at the end of the bank list. It is
        // disabled unless the loyalty balance covers the amount, and selectDefaultPaymentMethod
        // checks it first.
        if (productType.equalsIgnoreCase("158") || productType.equalsIgnoreCase("152") || productType.equalsIgnoreCase("120")) {
            PaymentCard p = new PaymentCard();
            p.setCardId("");
            p.setCardNumber(getString(R.string.refunded_money_transfer_points));
            p.setDefault(false);
            p.setDisabled(!hasLoyaltyPointsBalance());
            p.setLoyaltyPoints(false);
            p.setInAppCredits(false);
            p.setAccountRefundedMoney(true);
            p.setWallet(false);
            banksFiltered.add(banksFiltered.size(), p);
        }

        // Auto-selection is optional so that callers can rebuild the lists without overriding the
        // user's choice.
        if (showDefault) {

            selectDefaultPaymentMethod(banksFiltered, cardsFiltered, walletFiltered);
        }


        Log.d(TAG, "productIdCheck: " + productId);

        updatePaymentMethodView();
    }

    /**
     * Registration is paired with unregister in onStop, so job results are received only while the
     * activity is visible. Any registration error, such as registering twice, is swallowed.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable e) {
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Views are bound and listeners set before the Intent extras are read. AMOUNT must be a
     * parseable string, and BANK and PRODUCT_TYPE must be present, or later calls here fail.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mt_payment);

        ivPaymentSource = findViewById(R.id.ivPaymentSource);
        tvPaymentMethodTitle = findViewById(R.id.tvPaymentMethodTitle);
        rlSelectedPaymentMethod = findViewById(R.id.rlSelectedPaymentMethod);
        tvBankAccountDetails = findViewById(R.id.tvBankAccountDetails);
        tvAmount = findViewById(R.id.tvAmount);
        tvPaymentMethod = findViewById(R.id.tvPaymentMethod);
        tvServiceFee = findViewById(R.id.tvServiceFee);
        tvSubTotal = findViewById(R.id.tvSubTotal);
        tvTotal = findViewById(R.id.tvTotal);
        ivPaymentMethodArrow = findViewById(R.id.ivPaymentMethodArrow);
        tilEtPromoCode = findViewById(R.id.tilEtPromoCode);
        promoCodeErrorLayout = findViewById(R.id.llError1);
        btnNext = findViewById(R.id.btnNext);
        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        // The drawer menu fragment is placed without a back stack entry.
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");

        setupNavigationDrawer(drawerView, drawerLayout);

        hideKeyboardFromFocus(this);

        // Transfers start only through the security check, never directly from the button.
        btnNext.setOnClickListener(view -> {
            verifyUserSecurity();
        });

        setKeyboardVisibilityListener(this);
        setPromoCodeListeners();

        showNewRefundedMoney = getIntent().getBooleanExtra("showNewRefundedMoney", false);
        productType = getIntent().getStringExtra("PRODUCT_TYPE");
        productId = getIntent().getIntExtra("PRODUCT_ID", 0);
        fee = getIntent().getDoubleExtra("FEE", 0);
        amount = Double.parseDouble(getIntent().getStringExtra("AMOUNT"));
        accountNumber = getIntent().getStringExtra("ACCOUNT_NUMBER");
        recipientName = getIntent().getStringExtra("NAME");
        note = getIntent().getStringExtra("NOTE");

        Log.d(TAG, "payScreen1: " + amount);
        Log.d(TAG, "accountNumber1: " + accountNumber);

        // The summary uses the Intent FEE for display only; e.g. amount 1000 and fee 30 show a
        // subtotal of 1000, a service fee of 30 and a total of 1030.
        tvAmount.setText(String.format(getString(R.string.lkr) + " " + CryptoUtils.formatAmount(amount) + " (" + accountNumber + ")"));
        selectedBank = (Bank) getIntent().getSerializableExtra("BANK");
        tvBankAccountDetails.setText(selectedBank.getBankName());

        tvPaymentMethod.setText("Auto Selecting");
        tvSubTotal.setText(getString(R.string.lkr) + " " + CryptoUtils.formatAmount(amount));

        tvTotal.setText(getString(R.string.lkr) + " " + CryptoUtils.formatAmount(amount + fee));
        btnNext.setText((String.format(Locale.ENGLISH, getString(R.string.transfer_amount), getString(R.string.lkr) + " " + CryptoUtils.formatAmount(amount + fee))));
        ivPaymentMethodArrow.setVisibility(View.VISIBLE);

        tvServiceFee.setText(getString(R.string.lkr) + " " + CryptoUtils.formatAmount(fee));

        // The selector screen receives the current selection and transfer details, and answers
        // through paymentMethodLauncher.
        rlSelectedPaymentMethod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BankToCardPaymentActivity.this, SelectPaymentMethodsActivity.class);
                intent.putExtra("PRODUCT_TYPE", productType);
                intent.putExtra("PRODUCT_ID", productId);
                intent.putExtra("AMOUNT", amount);
                intent.putExtra("ACCOUNT_NUMBER", accountNumber);
                intent.putExtra("BANK", selectedBank);
                intent.putExtra("PAYMENT_METHOD", selectedPaymentMethod);

                paymentMethodLauncher.launch(intent);
                CryptoUtils.hideKeyboard(BankToCardPaymentActivity.this);
            }
        });

        // Must run after productType, amount, productId, accountNumber and selectedBank are set,
        // because fee and balance checks read them.
        loadPaymentOptions(true);
    }

    /**
     * Delivered on the main thread so views and dialogs can be updated directly; loading is hidden
     * first on both outcomes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostSettleCreditCardWebJobCompletedEvent(LabeledText e) {
        hideLoading();
        String status = "Fail";
        String errorMessage = "";

        if (e.getLabel().equalsIgnoreCase(AppConstants.SUCCESS)) {
            // A missing or non-JSON response leaves an empty details object, so the result screen
            // still opens without reward extras.
            JSONObject transactionDetails = new JSONObject();
            try {
                if (e.getText() != null)
                    transactionDetails = new JSONObject(e.getText());
            } catch (Exception exp) {
            }

            openPaymentResult(true, "152", accountNumber.replaceAll("[^\\d]", ""), "152",
                    false, transactionDetails);
            status = "Success";
        } else {
            String title = "";
            String message;
            // The server text is shown only when it is non-empty and not the literal "null";
            // otherwise the default error message is used. The dialog callbacks do nothing, so
            // dismissing it leaves the user on this screen.
            if (e.getText() != null && !e.getText().equalsIgnoreCase("") && !e.getText().equalsIgnoreCase("null")) {
                message = e.getText();
            } else {
                message = getString(R.string.default_error_message);
            }
            errorMessage = message;

            String positiveButtonText = getString(R.string.ok);
            String negativeButtonText = "";
            showErrorDialog(this, title, message, positiveButtonText, negativeButtonText, new DialogCallback() {
                @Override
                public void onPositiveClick() {

                }

                @Override
                public void onNegativeClick() {

                }
            }, false, 0, false, 0, false);
        }

        // Any exception while building or tracking the event is caught, so the payment result flow
        // above is unaffected.
        try {
            JSONObject analyticObject = new JSONObject();
            analyticObject.put("Main Category", "152");
            analyticObject.put("Value", accountNumber.replaceAll("[^\\d]", ""));
            analyticObject.put("Payment Method", CryptoUtils.getPaymentMethodName(selectedPaymentMethod, this));
            analyticObject.put("isFavorite", false);
            new AnalyticsEvent("BRANCH_STANDARD_EVENT.PURCHASE")
                    .addProperty("Main Category", analyticObject.getString("Main Category"))
                    .addProperty("Value", analyticObject.getString("Value"))
                    .addProperty("Payment Method", analyticObject.getString("Payment Method"))
                    .addProperty("isFavorite", CryptoUtils.toYesNo(analyticObject.getBoolean("isFavorite")))
                    .addProperty("Status", status)
                    .addProperty("Error Message", errorMessage)
                    .logEvent(this);
        } catch (Exception analyticsException) {

        }
    }

    /**
     * Unregisters from EventBus, so no job results are received while the activity is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
