/*
 * Confirms and submits one payment whose details arrive as intent extras, charging a saved card, a
 * bank account or a balance-backed option. onCreate reads the extras and calls loadPaymentOptions,
 * which rebuilds the options from JSON in preferences, picks a default and lets
 * updatePaymentSummary set the fee, payableAmount and the Next button. Next passes through
 * checkDeviceSecurity, and only a confirmed password or device credential reaches submitPayment,
 * which picks a job from productType and the flags of selectedPaymentOption. Outcomes reach the
 * @Subscribe handlers, registered between onStart and onStop, which open a result screen, show an
 * error dialog or send a follow-up card payment.
 */
package com.zenvinix.mobile.activity;

import analytics.AnalyticsEvent;
import listeners.DialogCallback;
import app.callback.DrawerNotificationItem;
import app.events.Article;
import app.events.ConfigRecord;
import app.events.ConnectionSettings;
import app.events.LoanInstalmentCardPaymentEvent;
import app.dialog.DrawerMenuFragment;
import app.dialog.EnterPasswordDialogFragment;
import app.dialog.ImageCaptureMethodDialog;
import app.dialog.PaymentMethodsFragment;
import app.jobs.AccountValidationJob2;
import app.jobs.CardPaymentJob2;
import app.jobs.ChallengeDefaultJob;
import app.jobs.ChallengeJob;
import app.jobs.DeleteAllPaymentMethodsJob;
import app.jobs.InAppPayQrJob;
import app.jobs.InsurancePayJob;
import app.jobs.InsurancePaymentJob;
import app.jobs.InsurancePaymentJob2;
import app.jobs.InsurancePaymentJob3;
import app.jobs.JustPayPayJob;
import app.jobs.LoanPaymentJob;
import app.jobs.LpgPayJob;
import app.jobs.PayLoanInstallmentJob;
import app.jobs.PayMoneyJob;
import app.jobs.PaymentJob;
import app.jobs.PostExceptionLogJob;
import app.jobs.PostPaymentJob;
import app.jobs.QrPaymentJob;
import app.jobs.QrPaymentJob2;
import app.jobs.RefundedInsurancePayJob;
import app.jobs.RefundedMoneyPayJob;
import app.model.ApiError;
import app.model.Bank;
import app.model.Installment;
import app.model.PaymentCard;
import app.model.PaymentConfig;
import app.model.Product;
import app.config.AppConstants;
import app.config.CryptoUtils;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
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

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the state of one payment. onCreate fills most fields once from the launching intent; only
 * selectedPaymentOption, promoCode, refundAmount, payableAmount, challengeEvent and the dialog and
 * timer change while the screen is open. The listener interfaces let the drawer, password dialog,
 * keyboard watcher and picker call back into it.
 */
public class TopUpAndBillPaymentActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, ImageCaptureMethodDialog.ImageSourceListener, EnterPasswordDialogFragment.OnEnterPasswordInteractionListener, BaseActivity.KeyboardVisibilityListener, PaymentMethodsFragment.Listener {
    private static final String TAG = "TopUpAndBillPaymentActivity";
    /**
     * The payment-method row launches it, and its result goes to onPaymentMethodSelected rather
     * than to onActivityResult.
     */
    ActivityResultLauncher<Intent> paymentMethodLauncher;
    private DrawerMenuFragment drawerMenuFragment;
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private AppCompatImageView billImage;
    private CustomFontTextView paymentMethodTitle;
    private AppCompatImageView paymentSourceImage;
    private RelativeLayout selectedPaymentMethodLayout;
    private CustomFontTextView bankAccountDetails;
    private CustomFontTextView amountView;
    private CustomFontTextView paymentMethodView;
    private CustomFontTextView serviceFeeView;
    private CustomFontTextView subTotalView;
    private CustomFontTextView totalView;
    private AppCompatImageView paymentMethodArrow;
    private TextInputLayout promoCodeLayout;
    private LinearLayout errorLayout;
    private CustomFontButton nextButton;
    private int pendingCount = 0;
    /**
     * The option the payment will be charged to, null until loadPaymentOptions picks a default or
     * the picker returns one. updateNextButton enables Next only while it is non-null, and
     * submitPayment, the Next click listener and most pay methods read its flags and ids directly.
     */
    private PaymentCard selectedPaymentOption = null;
    /**
     * Set in loadPaymentOptions to the last stored payment-option config whose payment type equals
     * productType as an int; when set, it decides which card, account, in-app credit and voucher
     * options are offered. Nothing clears it, so a later reload with no match keeps the earlier
     * config.
     */
    private PaymentConfig matchedPaymentOption = null;
    /**
     * Compared as text against numeric codes such as "113", "118", "140" and "152" and also passed
     * through Integer.parseInt for the fee helpers, so it must hold a decimal integer. onCreate
     * overwrites the empty default from the PRODUCT_TYPE extra before anything reads it.
     */
    private String productType = "";
    /**
     * When equal to "1", fees switch from calculatePaymentFee or calculatePaymentFees to the card
     * or account reload-fee helpers, and several option types get no fee at all in
     * updatePaymentSummary.
     */
    private String paymentType = "";
    /**
     * From the showNewRefundedMoney extra; loadPaymentOptions adds the account refunded-money
     * option only when this is true and the stored account refunded-money balance is positive.
     */
    private boolean showNewRefundedMoney = false;
    private boolean unusedFlag = false;
    /**
     * From the BANK extra and used only as an argument to the fee helpers, so it can be null when
     * the extra is absent.
     */
    private Bank bank = null;
    /**
     * Parsed once from the AMOUNT extra. The bill paths in submitPayment send it as a plain number
     * without trailing zeros (1250.6 stays "1250.6", and 1500 becomes "1500"), while other paths
     * send amount + "" (1250.6 stays "1250.6", and 1500 becomes "1500.0").
     */
    private double amount = 0;
    private String accountNumber = "";
    private int productId = 0;
    private String promoCode = "";
    private String accountName = "";
    private String note = "";
    /**
     * Holds the fee that updatePaymentSummary computes for the selected option; it is reset to 0
     * at the start of every summary update and added to amount for the displayed total and for
     * payableAmount.
     */
    private double refundAmount = 0.00;
    /**
     * amount plus the fee from the last summary update, or 0 while no option is selected. Most
     * payment jobs receive it as the total to charge, and the Next click listener compares it with
     * a stored maximum.
     */
    private double payableAmount = 0;
    /**
     * From the favoritesProductType extra; it is only forwarded to the payment result screen.
     */
    private int favoritesProductType = 0;
    /**
     * The four QR fields come from intent extras and are used only on the productType "140" branch
     * of submitPayment; getStringExtra yields null for any extra that is absent, replacing
     * qrReference's empty default.
     */
    private String qrMerchantId;
    private String qrCode;
    private String qrFullCode;
    private String qrReference = "";
    /**
     * From the IN_APP_INSTALMENT extra. payInstalment and startChallengePayment read its id, so it
     * must be present whenever productType is "118".
     */
    private Installment inAppInstalment;
    /**
     * From the SELECTED_BILL_TYPE extra. When non-null, its type chooses the header icon and the
     * label after the account number, taking precedence over the productType-based icon.
     */
    private Product billType = null;
    /**
     * The insurance fields keep their empty defaults unless productType is "113", when onCreate
     * reads them from the INSURANCE_* extras. Every insurance job receives all of them together
     * with the stored mobile number.
     */
    String insuranceName = "";
    String insuranceNic = "";
    String insuranceAddress = "";
    String insuranceEmail = "";
    String insuranceDob = "";
    String insuranceOccupation = "";
    private boolean voucherAvailable;
    /**
     * The last ConnectionSettings event seen by the challenge handler; payWithDefaultOption clears
     * it before sending a new challenge request.
     */
    private ConnectionSettings challengeEvent;

    /**
     * The countdown dialog created by showCountdownWarning. Each call replaces it, and the button
     * and timer callbacks dismiss it through this field.
     */
    private Dialog promoDialog;

    /**
     * Shared by showCountdownWarning and cancelCountDownTimer. Every way of closing the dialog
     * cancels it, so onFinish cannot call onPositive after a button has already done so.
     */
    private CountDownTimer countDownTimer;

    /**
     * Registering here meets the AndroidX rule that registerForActivityResult be called before the
     * activity reaches STARTED; the lambda forwards every result to onPaymentMethodSelected.
     */
    public TopUpAndBillPaymentActivity() {
        paymentMethodLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onPaymentMethodSelected(result));
    }
    /**
     * The gate in front of Next-button payments. Security option 1 opens the app password dialog,
     * whose onPasswordEntered calls submitPayment. Otherwise a secure lock screen is asked to
     * confirm the device credential, and onActivityResult submits on RESULT_OK. With neither, no
     * payment is made and only the mandatory-security dialog appears.
     */
    private void checkDeviceSecurity() {
        int securityOption = preferences.getInt(AppConstants.USER_SECURITY_OPTION, 0);
        if (securityOption == 1) {
            FragmentManager fm = getSupportFragmentManager();
            EnterPasswordDialogFragment.newInstance("", "", false).show(fm, "enter_acount_password_dialog_fragment");
        } else {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (keyguardManager.isKeyguardSecure()) {
                startActivityForResult(keyguardManager.createConfirmDeviceCredentialIntent(getString(R.string.password_confirmation), getString(R.string.password_pin_confirmation)), AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE);
            } else {
                // Before that dialog, a stored flag can request removal of all saved payment
                // methods through DeleteAllPaymentMethodsJob.
                if (preferences.getBoolean("delete_all_payment_options_for_user", false)) {
                    jobManager.addJobInBackground(new DeleteAllPaymentMethodsJob());
                }
                showErrorDialog(TopUpAndBillPaymentActivity.this, "", getResources().getString(R.string.device_security_is_mandatory), getResources().getString(R.string.ok), "", null, false,0 , false, 0,false);
            }
        }
    }
    /**
     * Picks the default in a fixed priority, taking the first enabled match at each step: account
     * refunded money, card refunded money, loyalty-points entries in the third list, wallet
     * entries, in-app credits, then refunded-points accounts. Example: with accounts [plain
     * account], cards [enabled card refunded money] and the third list [enabled wallet], the
     * second step returns the card refunded money. The third list is the one loadPaymentOptions
     * fills with balance-backed options.
     */
    private void selectDefaultPaymentOption(List<PaymentCard> accounts, List<PaymentCard> cards, List<PaymentCard> wallets) {
        PaymentCard option = null;

        for (int i = 0; i < accounts.size(); i++) {
            if (accounts.get(i).isAccountRefundedMoney() && !accounts.get(i).isDisabled()) {
                option = accounts.get(i);
                break;
            }
        }

        if (option == null) {
            for (int i = 0; i < cards.size(); i++) {
                if (cards.get(i).isCardRefundedMoney() && !cards.get(i).isDisabled()) {
                    option = cards.get(i);
                    break;
                }
            }
        }

        if (option == null) {
            for (int i = 0; i < wallets.size(); i++) {
                if (wallets.get(i).isLoyaltyPoints() && !wallets.get(i).isDisabled()) {
                    option = wallets.get(i);
                    break;
                }
            }
        }

        if (option == null) {
            for (int i = 0; i < wallets.size(); i++) {
                if (wallets.get(i).isWallet() && !wallets.get(i).isDisabled()) {
                    option = wallets.get(i);
                    break;
                }
            }
        }

        if (option == null) {
            for (int i = 0; i < wallets.size(); i++) {
                if (wallets.get(i).isInAppCredits() && !wallets.get(i).isDisabled()) {
                    option = wallets.get(i);
                    break;
                }
            }
        }

        if (option == null) {
            for (int i = 0; i < accounts.size(); i++) {
                if (accounts.get(i).isRefundedPoints() && !accounts.get(i).isDisabled()) {
                    option = accounts.get(i);
                    break;
                }
            }
        }

        // Last resort when nothing above matched: the first account regardless of its disabled
        // flag, or, with no accounts, the first enabled card refunded money and then the first
        // card marked default regardless of its disabled flag.
        if (option == null) {
            if (accounts.size() > 0) {
                option = accounts.get(0);
            } else if (cards.size() > 0) {
                for (int i = 0; i < cards.size(); i++) {
                    if (cards.get(i).isCardRefundedMoney() && !cards.get(i).isDisabled()) {
                        option = cards.get(i);
                        break;
                    }
                }
                if (option == null) {
                    for (int i = 0; i < cards.size(); i++) {
                        if (cards.get(i).isDefault()) {
                            option = cards.get(i);
                            break;
                        }
                    }
                }
            }
        }

        // Without a matching option the current selection is kept
        if (option == null) {
            updateNextButton();
            return;
        }

        // The button is not refreshed here; loadPaymentOptions calls updatePaymentSummary right
        // after this returns, which recomputes the fee and calls updateNextButton.
        selectedPaymentOption = option;
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void showAddAccount() {
        // Opens the add-bank-account screen only when isScreenLockSet() allows it, with request
        // code 101.
        if (isScreenLockSet()) {
            Intent addBankAccount = new Intent(TopUpAndBillPaymentActivity.this, AddBankAccountCargillsActivity.class);
            addBankAccount.putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
            startActivityForResult(addBankAccount, 101);
        }
    }

    @Override
    public void applyPromo() {
    }

    @Override
    public void showAddCard() {
        // Uses the same screen-lock gate as adding an account before opening the add-card screen
        // with request code 101.
        if (isScreenLockSet()) {
            Intent addCard = new Intent(TopUpAndBillPaymentActivity.this, AddCargillsCardActivity.class);
            addCard.putExtra("AMOUNT", "1");
            startActivityForResult(addCard, 101);
        }
    }

    @Override
    public void onNotificationsUpdated() {
        // Counts stored notifications as the blocks separated by "\n \n". The length check is
        // needed because splitting an empty string still yields one element: "a\n \nb" gives 2,
        // while "" gives 0. The count goes into a new DrawerNotificationItem given to drawerView,
        // and this step is skipped while drawerView is null.
        String notificationMessages = preferences.getString("in_app_notifications", "");
        int notificationCount = 0;
        if (notificationMessages.length() > 0) {
            notificationCount = notificationMessages.split("\n \n").length;
        }
        if (drawerView != null) {
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notificationCount));
        }
    }

    @Override
    public void setTabSelected(boolean selected) {

    }

    /**
     * Null-safe, so the buttons, the timer and the dismiss listener can all call it whether or not
     * a timer was created.
     */
    private void cancelCountDownTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Reached from the productType "113" branch when the option has none of the
     * insurance-specific flags, and from the "118" branch for any option but an account. Sends a
     * ChallengeDefaultJob with amount as amount + "" (1500 becomes "1500.0") and the option's card
     * id. Loading is shown only after the job is handed over; without a network only a snackbar
     * appears.
     */
    private void payWithPaymentOption() {
        if (requiresNetwork()) {
            jobManager.addJobInBackground(new ChallengeDefaultJob(amount + "", selectedPaymentOption.getCardId()));
            showLoading();
        } else {
            showSnackbar(nextButton, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Insurance path for an account refunded-money option. It builds a RefundedInsurancePayJob
     * from amount, the selected option, the insurance fields, the stored mobile number, promoCode
     * and payableAmount, with the product type fixed to "113".
     */
    public void payInsuranceWithMobile() {
        showLoading();
        String mobileNumber = preferences.getString(AppConstants.USER_MOBILE_NUMBER, "");
        jobManager.addJobInBackground(new RefundedInsurancePayJob(amount + "", selectedPaymentOption, "2", "", "", "", insuranceName, insuranceNic , insuranceAddress, "" , "" , "", mobileNumber, insuranceEmail, insuranceDob, insuranceOccupation, promoCode, "113", payableAmount));
    }

    /**
     * Bill path for an account refunded-money option: sends a PayMoneyJob with the ids passed in
     * plus payableAmount from the last summary update. The parameters shadow the fields of the
     * same names, so amount here is the formatted string, not the double field.
     */
    public void payWithCashOption(String amount, String productId, String paymentType, String accountNumber, String accountName, String productTypeName, String promoCode) {
        if (requiresNetwork()) {
            jobManager.addJobInBackground(new PayMoneyJob(amount, productId, paymentType, accountNumber.replaceAll("[^0-9]", ""), accountName, productTypeName, promoCode, payableAmount, 0));
            showLoading();
        } else {
            hideLoading();
            showSnackbar(nextButton, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Bill path for a refunded-money option: sends an AccountValidationJob2 with the same
     * argument layout as the other bill jobs; without a network it hides loading and shows a
     * snackbar instead.
     */
    public void payWithCardOption(String amount, String productId, String paymentType, String accountNumber, String accountName, String productTypeName, String promoCode) {
        if (requiresNetwork()) {
            jobManager.addJobInBackground(new AccountValidationJob2(amount, productId, paymentType, accountNumber.replaceAll("[^0-9]", ""), accountName, productTypeName, promoCode, payableAmount, 0));
            showLoading();
        } else {
            hideLoading();
            showSnackbar(nextButton, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Enabled state and background depend only on whether an option is selected; the option's own
     * disabled flag is not consulted. Called at the end of every summary update, on keyboard
     * visibility changes and on the promo field's done action.
     */
    private void updateNextButton() {
        if (selectedPaymentOption != null) {
            nextButton.setEnabled(true);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        } else {
            nextButton.setEnabled(false);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }
    }

    /**
     * Compares the stored fund-transfer points balance, divided by 100, with amount plus a fee
     * that is computed only for product type "152". Example: a stored "250000" gives 2500.0; with
     * amount 2400 and a fee of 50 the need is 2450, so the result is true. A non-numeric stored
     * value makes parseDouble throw.
     */
    private boolean hasEnoughLoyaltyPoints() {
        double fundTransferLoyaltyPoints = Double.parseDouble(preferences.getString("FUND_TRANSFER_LOYALTY_POINTS_BALANCE", "0")) / 100;
        double fee = 0.00;
        if (productType.equalsIgnoreCase("152")) {
            fee = CryptoUtils.getTransferFee(bank, amount, 1, preferences);
        }

        return (fundTransferLoyaltyPoints >= (amount + fee));
    }

    /**
     * Unlike the points check above, scales the bill up by 100 instead of scaling the balance
     * down, so the stored balance is compared in hundredths. Example: balance "150000" against
     * amount "1499.5" gives 149950, so it returns true; an equal value also counts as enough.
     */
    private boolean hasEnoughWalletBalance(String amount) {
        double walletAmount = Double.parseDouble(preferences.getString("wallet_balance", "0"));
        double billAmount = Double.parseDouble(amount) * 100;

        return !(walletAmount < billAmount);
    }

    /**
     * Same hundredths comparison against the stored in-app credit balance; amount is a decimal
     * string such as "1520.0" built from amount plus fee.
     */
    private boolean hasEnoughInAppCredit(String amount) {
        double inAppCreditAmount = Double.parseDouble(preferences.getString("in_app_credit_balance", "0"));
        double billAmount = Double.parseDouble(amount) * 100;

        return !(inAppCreditAmount < billAmount);
    }

    /**
     * Same hundredths comparison against a stored points balance; loadPaymentOptions uses it for
     * the wallet-flagged option it adds when vouchers are allowed.
     */
    private boolean hasEnoughPaymasterPoints(String amount) {
        double inAppCreditAmount = Double.parseDouble(preferences.getString("paymaster_points_balance", "0"));
        double billAmount = Double.parseDouble(amount) * 100;

        return !(inAppCreditAmount < billAmount);
    }

    /**
     * Posts to the UI thread because it touches the loading view and snackbar; when already on
     * that thread, runOnUiThread runs the block at once. The job receives the instalment id as
     * text and the double field amount, not a formatted string.
     */
    private void payInstalmentRequest(final String cardId, final String cvv, final String deviceId, final int payID) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (requiresNetwork()) {
                    showLoading();
                    jobManager.addJobInBackground(new LoanPaymentJob(cardId, cvv, deviceId, payID + "", amount));
                } else {
                    hideLoading();
                    showSnackbar(nextButton, getString(R.string.no_internet_connetion));
                }
            }
        });
    }

    /**
     * Rebuilds the payable options from JSON stored in preferences on every call. The three lists
     * are local, so only the default picked from them (when setDefault is true) survives, in
     * selectedPaymentOption. Each option's disabled flag comes from a balance or limit check on
     * amount plus the fee that option would incur, and the method always ends with
     * updatePaymentSummary.
     */
    public void loadPaymentOptions(boolean setDefault) {
        ArrayList<PaymentConfig> paymentOptions = new ArrayList<>();

        // A missing or malformed USER_PAYMENT_OPTIONS value, or a productType that
        // Integer.parseInt rejects, throws inside this try. The exception is only logged, entries
        // after the failing one are not examined, and matchedPaymentOption may stay null.
        try {
            JSONArray paymentOptionsJSON = new JSONArray(preferences.getString("USER_PAYMENT_OPTIONS", ""));
            for (int i = 0; i < paymentOptionsJSON.length(); i++) {
                JSONObject option = (JSONObject) paymentOptionsJSON.get(i);
                PaymentConfig paymentOption = new PaymentConfig().fromJson(option);
                paymentOptions.add(paymentOption);
                if (paymentOption.getPaymentType() == Integer.parseInt(productType)) {
                    matchedPaymentOption = paymentOption;
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "paymentOptionsJSON Array Loop:" + e.getMessage());
        }

        // Everything is allowed by default. A matched config narrows card, account, in-app credit
        // and voucher options but never loyalty points; without a config, only product type "120"
        // gets a fixed restriction.
        boolean allowCardOption = true;
        boolean allowAccountOption = true;
        boolean allowInAppCreditsOption = true;
        boolean allowLoyaltyPoints = true;
        boolean allowVoucher = true;

        if (matchedPaymentOption != null) {
            allowCardOption = matchedPaymentOption.isCargillsPaymentsEnabled();
            allowAccountOption = matchedPaymentOption.isJustPayPaymentsEnabled();
            allowInAppCreditsOption = matchedPaymentOption.isInAppPaymentsEnabled();
            allowVoucher = matchedPaymentOption.isPaymasterPointsPaymentsEnabled();
        } else if (productType.equalsIgnoreCase("120")) {
            voucherAvailable = false;
            allowVoucher = false;
            allowCardOption = false;
            allowLoyaltyPoints = false;
        }

        if (allowVoucher) {
            double voucherMinAmount = Double.parseDouble(preferences.getString("voucher_min_amount_for_bills", "0"));
            if (amount < voucherMinAmount) {
                allowVoucher = false;
            }
        }

        // For every type except "135" this overwrites allowLoyaltyPoints, including the false set
        // for "120" above; that value is never read for "120" because the block at the
        // balance-backed options skips "120".
        if (!productType.equalsIgnoreCase("135")) {
            if (productType.equalsIgnoreCase("140") || productType.equalsIgnoreCase("113") || productType.equalsIgnoreCase("115") || productType.equalsIgnoreCase("129") || productType.equalsIgnoreCase("158") || productType.equalsIgnoreCase("152")) {
                allowLoyaltyPoints = false;
            } else {
                allowLoyaltyPoints = true;
            }
        }

        // Gson needs a Type to deserialize each JSON object into a PaymentCard; the same token
        // serves both the stored cards and the stored bank accounts.
        Type userCreadentials = new TypeToken<PaymentCard>() {
        }.getType();
        List<PaymentCard> cardOptions = new ArrayList<>();

        // A missing card list makes the JSONArray constructor throw; the empty catch keeps
        // whatever cards were added before the failure, and the rest of the method still runs.
        try {
            String userCards = preferences.getString(AppConstants.USER_CARD_DETAILS, null);
            JSONArray cardList = new JSONArray(userCards);

            // Type "135" lists cards even when the matched config disallows them. Only token types
            // 2 and 3 are offered, and for type "118" only cards whose card type equals
            // DEFAULT_PAGE_INDEX.
            if (productType.equalsIgnoreCase("135") || allowCardOption) {
                for (int i = 0; i < cardList.length(); i++) {
                    JSONObject cardItem = cardList.getJSONObject(i);
                    PaymentCard card = new Gson().fromJson(cardItem.toString(), userCreadentials);
                    if (card.getTokenType() == 2 || card.getTokenType() == 3) {
                        if (!productType.equalsIgnoreCase("118") || card.getCardType() == AppConstants.DEFAULT_PAGE_INDEX) {
                            cardOptions.add(card);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        // The card refunded-money entry is synthetic and is added whenever its stored balance is
        // positive, independent of allowCardOption. Its fee is the card reload fee when
        // paymentType is "1", otherwise the first element of calculatePaymentFees, and it is
        // disabled when the balance cannot cover amount plus that fee.
        if (CryptoUtils.getCardRefundedBalance(preferences) > 0) {
            PaymentCard cardRefundedMoney = new PaymentCard();
            cardRefundedMoney.setCardRefundedMoney(true);
            double fee = 0;
            if (paymentType.equalsIgnoreCase("1")) {
                fee = CryptoUtils.getCardReloadFee(accountNumber, preferences);
            } else {
                fee = CryptoUtils.calculateFees(amount, productId, preferences, cardRefundedMoney, Integer.parseInt(productType), accountNumber, bank)[0];
            }
            Log.d(TAG, "cardRefundedMoneyCheck1: " + amount);
            Log.d(TAG, "cardRefundedMoneyCheck2: " + fee);
            cardRefundedMoney.setDisabled(!CryptoUtils.hasEnoughCardRefundedMoney((amount + fee) + "", TopUpAndBillPaymentActivity.this));
            cardOptions.add(cardRefundedMoney);
        }

        List<PaymentCard> accountOptions = new ArrayList<>();
        // Each stored bank account is marked as an account and, except for type "152", disabled
        // once amount plus its fee exceeds 49980. Example: amount 49900 with a fee of 100 gives
        // 50000 and disables it; with a fee of 80 the sum is exactly 49980 and it stays enabled,
        // because the test is strictly greater.
        if (allowAccountOption) {
            try {
                String userBankAccounts = preferences.getString(AppConstants.USER_BANK_ACCOUNTS, null);
                JSONArray accountList = new JSONArray(userBankAccounts);

                for (int i = 0; i < accountList.length(); i++) {
                    JSONObject card = accountList.getJSONObject(i);
                    PaymentCard cardOption = new Gson().fromJson(card.toString(), userCreadentials);
                    cardOption.setAccount(true);
                    accountOptions.add(cardOption);
                    double fee = 0;

                    if (!productType.equalsIgnoreCase("152")) {
                        fee = CryptoUtils.calculateFees(amount, productId, preferences, cardOption, Integer.parseInt(productType), accountNumber, bank)[0];
                        cardOption.setDisabled(amount + fee > 49980);
                    }

                }
            } catch (Exception e) {
            }

            // The account refunded-money entry needs both the showNewRefundedMoney extra and a
            // positive stored balance; its fee follows the same reload-fee versus payment-fee
            // split as the card variant.
            if (showNewRefundedMoney && CryptoUtils.getAccountRefundedBalance(preferences) > 0) {
                PaymentCard accountRefundedMoney = new PaymentCard();
                accountRefundedMoney.setAccountRefundedMoney(true);
                double fee = 0;

                if (paymentType.equalsIgnoreCase("1")) {
                    fee = CryptoUtils.getReloadJustPayFee(accountNumber, preferences);
                } else {
                    fee = CryptoUtils.calculateFees(amount, productId, preferences, accountRefundedMoney, Integer.parseInt(productType), accountNumber, bank)[0];
                }
                accountRefundedMoney.setDisabled(!CryptoUtils.hasEnoughAccountRefundedMoney((amount + fee) + "", TopUpAndBillPaymentActivity.this));
                accountOptions.add(accountRefundedMoney);
            }
        }

        List<PaymentCard> paymentOptionList = new ArrayList<>();

        // The balance-backed options are not offered for types "-9", "118", "135", "152" and
        // "120". Inside, they are appended in a fixed order (wallet-flagged points option, in-app
        // credits, loyalty points), and selectDefaultPaymentOption scans that order.
        if (!(productType.equalsIgnoreCase("-9") || productType.equalsIgnoreCase("118") ||  productType.equalsIgnoreCase("135") || productType.equalsIgnoreCase("152") || productType.equalsIgnoreCase("120"))) {

            if (allowVoucher) {

                // Although labelled with a points string, this entry is flagged as a wallet, so
                // selectDefaultPaymentOption and submitPayment treat it as the wallet option and
                // pay through payWithPrepaidOption; its enabled state comes from the points
                // balance check.
                PaymentCard lPOption = new PaymentCard();
                lPOption.setCardId("");
                lPOption.setCardNumber(getString(R.string.paymaster_points));
                lPOption.setDefault(false);
                double fee = CryptoUtils.calculateFees(amount, productId, preferences, lPOption, Integer.parseInt(productType), accountNumber, bank)[0];
                boolean showLPOption = hasEnoughPaymasterPoints(amount + fee + "");
                lPOption.setDisabled(!showLPOption);
                lPOption.setLoyaltyPoints(false);
                lPOption.setInAppCredits(false);
                lPOption.setWallet(true);

                paymentOptionList.add(paymentOptionList.size(), lPOption);
            }

            if (allowInAppCreditsOption) {

                PaymentCard inAppCreditOption = new PaymentCard();
                inAppCreditOption.setCardId("");
                inAppCreditOption.setCardNumber(getString(R.string.in_app_credits));
                inAppCreditOption.setDefault(false);
                inAppCreditOption.setLoyaltyPoints(false);
                inAppCreditOption.setInAppCredits(true);
                inAppCreditOption.setWallet(false);
                double fee = CryptoUtils.calculateFees(amount, productId, preferences, inAppCreditOption, Integer.parseInt(productType), accountNumber, bank)[0];
                boolean showInAppCreditOption = hasEnoughInAppCredit(amount + fee + "");
                inAppCreditOption.setDisabled(!showInAppCreditOption);
                paymentOptionList.add(paymentOptionList.size(), inAppCreditOption);

            }

            // True when at least one card or account exists. The loyalty option below stays
            // disabled without one, unless its type uses the fund-transfer points check.
            boolean hasAccountOptions = (!(accountOptions.size() == 0 && cardOptions.size() == 0));

            if (allowLoyaltyPoints) {

                PaymentCard lPOption = new PaymentCard();
                lPOption.setCardId("");
                lPOption.setCardNumber(getString(R.string.pay_by_loyalty_points));
                lPOption.setDefault(false);
                lPOption.setLoyaltyPoints(true);
                lPOption.setInAppCredits(false);
                lPOption.setWallet(false);
                double fee = CryptoUtils.calculateFees(amount, productId, preferences, lPOption, Integer.parseInt(productType), accountNumber, bank)[0];
                // Types "152" and "158" use the fund-transfer points balance, but "152" never
                // reaches this block, so in practice only "158" does. Other types need wallet
                // balance for amount plus fee and at least one card or account.
                boolean showLPOption = productType.equalsIgnoreCase("152") || productType.equalsIgnoreCase("158") ? hasEnoughLoyaltyPoints() : hasEnoughWalletBalance(amount + fee + "") && hasAccountOptions;
                lPOption.setDisabled(!showLPOption);
                paymentOptionList.add(paymentOptionList.size(), lPOption);
            }
        }

        // For types "158", "152" and "120" a bulk-posting entry is appended to the accounts list,
        // enabled only when the fund-transfer points balance covers the amount; the first-account
        // fallback in selectDefaultPaymentOption can pick it when it is the only account.
        if (productType.equalsIgnoreCase("158") || productType.equalsIgnoreCase("152") || productType.equalsIgnoreCase("120")) {
            PaymentCard bulkPointsOption = new PaymentCard();
            bulkPointsOption.setCardId("");
            bulkPointsOption.setCardNumber(getString(R.string.refunded_money_transfer_points));
            bulkPointsOption.setDefault(false);
            boolean showBulkPointsOption = hasEnoughLoyaltyPoints();
            bulkPointsOption.setDisabled(!showBulkPointsOption);
            bulkPointsOption.setLoyaltyPoints(false);
            bulkPointsOption.setInAppCredits(false);
            bulkPointsOption.setBulkPostingChosen(true);
            bulkPointsOption.setWallet(false);
            accountOptions.add(accountOptions.size(), bulkPointsOption);
        }

        // With setDefault false the options are still evaluated, but the current selection is
        // kept; the summary is refreshed either way.
        if (setDefault) {
            selectDefaultPaymentOption(accountOptions, cardOptions, paymentOptionList);
        }

        Log.d(TAG, "productIdCheck: " + productId);
        updatePaymentSummary();
    }

    /**
     * Only RESULT_OK changes the selection, so a cancelled picker keeps the previous option and
     * summary. The picker returns the chosen option as the serializable "DATA" extra, and the
     * summary is recomputed because the fee depends on the option type.
     */
    private void onPaymentMethodSelected(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            Intent data = result.getData();
            selectedPaymentOption = (PaymentCard) data.getSerializableExtra("DATA");
            updatePaymentSummary();
        }
    }

    /**
     * Dispatches on productType first and then on the first matching flag of
     * selectedPaymentOption, so the order of checks decides the job when an option carries several
     * flags. It reads selectedPaymentOption without a null check; the Next button is disabled
     * while nothing is selected.
     */
    private void submitPayment() {
        final String promoCodeValue = promoCodeLayout.getEditText().getText().toString();

        // Type "118" pays from a bank account through payInstalment; any other option, such as
        // the cards loadPaymentOptions offers for it, goes through the card challenge, whose reply
        // pays the instalment in startChallengePayment.
        if (productType.equalsIgnoreCase("118")) {
            if (selectedPaymentOption.isAccount()) {
                payInstalment();
            } else {
                Log.d(TAG, "selectedPaymentMethod is not an account");
                payWithPaymentOption();
            }
        } else if (productType.equalsIgnoreCase("113")) {

            // For type "113" each option kind maps to its own insurance job: in-app credits to
            // InsurancePaymentJob2, accounts to InsurancePayJob, card refunded money to
            // InsurancePaymentJob3, account refunded money to RefundedInsurancePayJob, and
            // anything else to a ChallengeDefaultJob first.
            if (selectedPaymentOption.isInAppCredits()) {
                payWithCreditOption();
            } else if (selectedPaymentOption.isAccount()) {
                payWithLoyaltyOption();
            } else if (selectedPaymentOption.isCardRefundedMoney()) {
                payInsuranceWithAccount();
            } else if (selectedPaymentOption.isAccountRefundedMoney()) {
                payInsuranceWithMobile();
            } else {
                payWithPaymentOption();
            }

        } else if (productType.equalsIgnoreCase("140")) {
            // QR payments for type "140" start a job for accounts (QrPaymentJob2 with the account
            // id), in-app credits (InAppPayQrJob) and account refunded money (QrPaymentJob); each
            // receives the QR fields, promoCode and payableAmount. No QR job takes a card, card
            // refunded money or the wallet-flagged points, so those get the default error message.
            if (selectedPaymentOption.isAccount()) {
                showLoading();
                jobManager.addJobInBackground(new QrPaymentJob2(amount + "", selectedPaymentOption.getAccountDetails().getId() + "", promoCode, qrMerchantId, qrCode, qrFullCode, payableAmount, qrReference));
            } else if (selectedPaymentOption.isInAppCredits()) {
                showLoading();
                jobManager.addJobInBackground(new InAppPayQrJob(amount + "", "", promoCode, qrMerchantId, qrCode, qrFullCode, payableAmount, qrReference));
            } else if (selectedPaymentOption.isAccountRefundedMoney()) {
                showLoading();
                jobManager.addJobInBackground(new QrPaymentJob(amount + "", "", promoCode, qrMerchantId, qrCode, qrFullCode, payableAmount, qrReference));
            } else if (selectedPaymentOption.isAccount()) {
                showLoading();
                jobManager.addJobInBackground(new QrPaymentJob2(amount + "", selectedPaymentOption.getAccountDetails().getId() + "", promoCode, qrMerchantId, qrCode, qrFullCode, payableAmount, qrReference));
            } else if (selectedPaymentOption.isInAppCredits()) {
                showLoading();
                jobManager.addJobInBackground(new InAppPayQrJob(amount + "", "", promoCode, qrMerchantId, qrCode, qrFullCode, payableAmount, qrReference));
            } else if (selectedPaymentOption.isAccountRefundedMoney()) {
                showLoading();
                jobManager.addJobInBackground(new QrPaymentJob(amount + "", "", promoCode, qrMerchantId, qrCode, qrFullCode, payableAmount, qrReference));
            } else {
                showErrorDialog(this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
            }
        } else {
            // Removes every "/" and trims the ends before the number is sent, e.g. "1234/5678 "
            // becomes "12345678".
            String accountNumberText = accountNumber.replace("/", "").trim();

            // Each bill path receives amount without trailing zeros (1500.0 as "1500") and productId as
            // text. The order of these checks sets precedence when an option has several flags,
            // and the final else covers ordinary cards, which go through the challenge flow.
            if (selectedPaymentOption.isLoyaltyPoints()) {
                payWithPointsOption(BigDecimal.valueOf(amount).stripTrailingZeros().toPlainString(), productId + "", paymentType, accountNumberText, promoCodeValue, productType, promoCode);
            } else if (selectedPaymentOption.isInAppCredits()) {
                payWithVoucherOption(BigDecimal.valueOf(amount).stripTrailingZeros().toPlainString(), productId + "", paymentType, accountNumberText, promoCodeValue, productType, promoCode);
            } else if (selectedPaymentOption.isAccount()) {
                payWithBillAccount(BigDecimal.valueOf(amount).stripTrailingZeros().toPlainString(), productId + "", paymentType, accountNumberText, promoCodeValue, productType, promoCode);
            } else if (selectedPaymentOption.isWallet()) {
                payWithPrepaidOption(BigDecimal.valueOf(amount).stripTrailingZeros().toPlainString(), productId + "", paymentType, accountNumberText, promoCodeValue, productType, promoCode);
            } else if (selectedPaymentOption.isRefundedMoney()) {
                payWithCardOption(BigDecimal.valueOf(amount).stripTrailingZeros().toPlainString(), productId + "", paymentType, accountNumberText, promoCodeValue, productType, promoCode);
            } else if (selectedPaymentOption.isCardRefundedMoney()) {
                payWithDirectOption(BigDecimal.valueOf(amount).stripTrailingZeros().toPlainString(), productId + "", paymentType, accountNumberText, promoCodeValue, productType, promoCode);
            } else if (selectedPaymentOption.isAccountRefundedMoney()) {
                payWithCashOption(BigDecimal.valueOf(amount).stripTrailingZeros().toPlainString(), productId + "", paymentType, accountNumberText, promoCodeValue, productType, promoCode);
            } else {
                payWithDefaultOption(BigDecimal.valueOf(amount).stripTrailingZeros().toPlainString(), selectedPaymentOption.getCardId(), productId + "", paymentType, accountNumberText, promoCodeValue, productType, promoCode);
            }
        }
    }

    /**
     * Sends the selected account's id, promoCode and an empty string together with the
     * instalment's id; inAppInstalment must be non-null here.
     */
    private void payInstalment() {
        showLoading();
        payInstalmentRequest(selectedPaymentOption.getAccountDetails().getId() + "", promoCode, "", inAppInstalment.getId());
    }

    /**
     * Insurance job for a bank-account option: builds an InsurancePayJob from the insurance
     * fields, the stored mobile number, promoCode and payableAmount.
     */
    public void payWithLoyaltyOption() {
        showLoading();
        String mobileNumber = preferences.getString(AppConstants.USER_MOBILE_NUMBER, "");
        jobManager.addJobInBackground(new InsurancePayJob(amount + "", selectedPaymentOption, "2", "", "", "", insuranceName, insuranceNic , insuranceAddress, "" , "" , "" , mobileNumber, insuranceEmail, insuranceDob, insuranceOccupation, promoCode, "113", payableAmount));
    }


    /**
     * Insurance job for in-app credits, built from the same fields as the other insurance methods
     * but as an InsurancePaymentJob2.
     */
    public void payWithCreditOption() {
        showLoading();
        String mobileNumber = preferences.getString(AppConstants.USER_MOBILE_NUMBER, "");
        jobManager.addJobInBackground(new InsurancePaymentJob2(amount + "", selectedPaymentOption, "2", "", "", "", insuranceName, insuranceNic , insuranceAddress, "" , "" , "" , mobileNumber, insuranceEmail, insuranceDob, insuranceOccupation, promoCode, "113", payableAmount));
    }

    /**
     * Reached only from startChallengePayment when productType is "113", so
     * this insurance payment is sent only after a challenge reply; it builds an
     * InsurancePaymentJob from the same fields.
     */
    public void payWithWalletOption() {
        showLoading();
        String mobileNumber = preferences.getString(AppConstants.USER_MOBILE_NUMBER, "");
        jobManager.addJobInBackground(new InsurancePaymentJob(amount + "", selectedPaymentOption, "2", "", "", "", insuranceName, insuranceNic , insuranceAddress, "" , "" , "" , mobileNumber, insuranceEmail, insuranceDob, insuranceOccupation, promoCode, "113", payableAmount));
    }

    /**
     * Insurance job for card refunded money, built as an InsurancePaymentJob3 with the same
     * arguments as the other insurance jobs.
     */
    public void payInsuranceWithAccount() {
        showLoading();
        String mobileNumber = preferences.getString(AppConstants.USER_MOBILE_NUMBER, "");
        jobManager.addJobInBackground(new InsurancePaymentJob3(amount + "", selectedPaymentOption, "2", "", "", "", insuranceName, insuranceNic , insuranceAddress, "" , "" , "" , mobileNumber, insuranceEmail, insuranceDob, insuranceOccupation, promoCode, "113", payableAmount));
    }

    /**
     * Starts the card challenge: clears any stored challenge reply, falls back to the selected
     * card's id when cardID is empty, and sends a ChallengeJob. It uses the double field
     * this.amount, so the job sees "1500.0" where the other bill paths send "1500". A
     * ConnectionSettings event with host CHALLENGE_PAYMENT or PROCEED then leads on to
     * payWithFullOptions.
     */
    public void payWithDefaultOption(String amount, String cardID, String productId, String paymentType, String accountNumber, String accountName, String productTypeName, String promoCode) {
        challengeEvent = null;
        final String cardIDValue = cardID.equalsIgnoreCase("") ? selectedPaymentOption.getCardId() : cardID;

        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new ChallengeJob(String.valueOf(this.amount), cardIDValue, productId, paymentType, accountNumber, accountName, productTypeName, promoCode));
        } else {
            hideLoading();
            showSnackbar(nextButton, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Loyalty-points bill payment through an LpgPayJob, with payableAmount, 0 and an empty string
     * as trailing arguments; without a network it hides loading and shows a snackbar.
     */
    public void payWithPointsOption(String amount, String productId, String paymentType, String accountNumber, String accountName, String productTypeName, String promoCode) {
        if (requiresNetwork()) {
            jobManager.addJobInBackground(new LpgPayJob(amount, productId, paymentType, accountNumber.replaceAll("[^0-9]", ""), accountName, productTypeName, promoCode, payableAmount, 0, ""));
            showLoading();
        } else {
            hideLoading();
            showSnackbar(nextButton, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Card refunded-money bill payment through RefundedMoneyPayJob, with the same argument layout
     * and network handling as the other bill methods.
     */
    public void payWithDirectOption(String amount, String productId, String paymentType, String accountNumber, String accountName, String productTypeName, String promoCode) {
        if (requiresNetwork()) {
            jobManager.addJobInBackground(new RefundedMoneyPayJob(amount, productId, paymentType, accountNumber.replaceAll("[^0-9]", ""), accountName, productTypeName, promoCode, payableAmount, 0));
            showLoading();
        } else {
            hideLoading();
            showSnackbar(nextButton, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * In-app credits bill payment through PaymentJob, with the same layout and network handling.
     */
    public void payWithVoucherOption(String amount, String productId, String paymentType, String accountNumber, String accountName, String productTypeName, String promoCode) {
        if (requiresNetwork()) {
            jobManager.addJobInBackground(new PaymentJob(amount, productId, paymentType, accountNumber.replaceAll("[^0-9]", ""), accountName, productTypeName, promoCode, payableAmount, 0));
            showLoading();
        } else {
            hideLoading();
            showSnackbar(nextButton, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Wallet-flagged bill payment through PostPaymentJob. Unlike the methods above, it shows
     * loading before checking the network and hides it again when offline; it runs on the UI
     * thread because it touches views.
     */
    public void payWithPrepaidOption(String amount, String productId, String paymentType, String accountNumber, String accountName, String productTypeName, String promoCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading();
                if (requiresNetwork()) {
                    jobManager.addJobInBackground(new PostPaymentJob(amount, "", productId, paymentType, accountNumber.replaceAll("[^0-9]", ""), accountName, productTypeName, promoCode,"", payableAmount, 0));
                } else {
                    hideLoading();
                    showSnackbar(nextButton, getString(R.string.no_internet_connetion));
                }
            }
        });

    }

    /**
     * Bank-account bill payment: reads the account id from the selected option's account details
     * on the UI thread and sends it with the bill details, with the same network handling as the
     * wallet path.
     */
    public void payWithBillAccount(String amount, String productId, String paymentType, String accountNumber, String accountName, String productTypeName, String promoCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading();
                String accountID = selectedPaymentOption.getAccountDetails().getId() + "";
                if (requiresNetwork()) {
                    jobManager.addJobInBackground(new JustPayPayJob(amount, accountID, productId, paymentType, accountNumber.replaceAll("[^0-9]", ""), accountName, productTypeName, promoCode, "", payableAmount, 0));
                } else {
                    hideLoading();
                    showSnackbar(nextButton, getString(R.string.no_internet_connetion));
                }
            }
        });
    }

    /**
     * Only the promo layout is checked; any other layout returns true. Non-empty text clears the
     * error and returns true; empty text also clears the error but returns false, so an empty code
     * is never shown as an error. The focus listener ignores the result.
     */
    private boolean validatePromoCode(TextInputLayout promoCodeText) {
        if (promoCodeText == promoCodeLayout) {
            if (promoCodeText.getEditText().getText().length() > 0) {
                CryptoUtils.showFieldError(promoCodeText, null, errorLayout, this);
            } else {
                if (promoCodeText.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(promoCodeText, null, errorLayout, this);
                    return false;
                } else {
                    CryptoUtils.showFieldError(promoCodeText, getString(R.string.invalid_promo_code), errorLayout, this);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Any exception from the transaction is printed and swallowed, so a failure leaves the drawer
     * without its menu fragment instead of ending onCreate.
     */
    private void replaceFragment(Fragment fragment, int groupId, boolean addToBackStack, String tagName) {
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(groupId, fragment);
            if (addToBackStack) ft.addToBackStack(tagName);
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupPromoListeners() {
        // Runs on both gaining and losing focus, clearing any inline promo error, such as the one
        // the ConfigRecord handler sets.
        promoCodeLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validatePromoCode(promoCodeLayout);
            }
        });

        promoCodeLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Returning false lets the keyboard's default handling of the action still run
                // after the button refresh.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateNextButton();
                }
                return false;
            }
        });
    }

    /**
     * Builds the result-screen intent from the reported narration, account number, product type
     * and save-contact flag. The productType parameter shadows the field, so "1", "118", "140" and
     * "113" are checked against the reported value, while the saved last top-up uses the fields
     * productId, amount and this.accountNumber.
     */
    private void openPaymentResult(boolean isSuccess, String narration, String accountNumber, String productType, boolean shouldSaveBeneficiary, Object payload) {
        if (productType.equalsIgnoreCase("1")) {
            CryptoUtils.saveLastTopUp(productId, amount, this.accountNumber, preferencesEditor);
        }
        Intent paymentResult = new Intent(TopUpAndBillPaymentActivity.this, PaymentResultActivity.class);
        paymentResult.putExtra("SUCCESS", isSuccess);
        paymentResult.putExtra("action", narration);
        paymentResult.putExtra("transactionId", "");
        paymentResult.putExtra("accountOrMobileNumber", accountNumber);
        paymentResult.putExtra("productType", productType);
        paymentResult.putExtra("shouldSaveContact", shouldSaveBeneficiary);
        paymentResult.putExtra("productId", productId + "");
        paymentResult.putExtra("trialEnabled", false);
        // Top-ups get doAnotherTopup, types "118", "140" and "113" get neither flag, and every
        // other type gets doAnotherBillPayment.
        if (productType.equalsIgnoreCase("1")) {
            paymentResult.putExtra("doAnotherTopup", true);
        } else if (productType.equalsIgnoreCase("118") || productType.equalsIgnoreCase("140") || productType.equalsIgnoreCase("113")) {
            // Nothing.
        } else {
            paymentResult.putExtra("doAnotherBillPayment", true);
        }
        paymentResult.putExtra("favoritesProductType", favoritesProductType);
        paymentResult.putExtra("amount", amount);
        // The payload must be an ApiError, or the cast throws; it supplies the cashback and
        // surprise point amounts for the result screen.
        if (payload != null) {
            ApiError error = (ApiError) payload;
            paymentResult.putExtra("cashbackAmountInPoints", error.getCashbackAmountInPoints());
            paymentResult.putExtra("surpriseAmountInPoints", error.getSurpriseAmountInPoints());
            error.getCashbackAmountInPoints();
        }
        startActivityForResult(paymentResult, AppConstants.REQUEST_CODE_PAYMENT_RESULT_ACTIVITY);
    }

    /**
     * Derives the fee for the selected option, stores it in refundAmount and payableAmount, and
     * updates the summary rows and the button. Branches are tested in order and the first matching
     * flag wins. With paymentType "1", only the account, card, account refunded-money and card
     * refunded-money branches use reload fees; the rest keep 0. Example: amount 1000, an account
     * option, paymentType "2" and a fee of 25 give payableAmount 1025.
     */
    private void updatePaymentSummary() {
        refundAmount = 0.00;
        payableAmount = 0;

        // With nothing selected, the fee and payableAmount stay 0, the method row asks the user to
        // add a method, and the icon helper receives null.
        if (selectedPaymentOption == null) {
            paymentMethodView.setVisibility(View.GONE);
            paymentMethodTitle.setText(getString(R.string.please_add_a_payment_method));
            paymentSourceImage.setImageDrawable(CryptoUtils.getPaymentMethodIcon(selectedPaymentOption, this));
        } else {
            paymentMethodView.setVisibility(View.VISIBLE);
            paymentMethodTitle.setText(getString(R.string.pay_with));
            paymentMethodView.setText(CryptoUtils.getPaymentMethodName(selectedPaymentOption, this));

            if (selectedPaymentOption.isAccountRefundedMoney()) {
                paymentMethodView.setText(getString(R.string.refunded_money_transfer_points));
                if (!paymentType.equalsIgnoreCase("1")) {
                    refundAmount = CryptoUtils.calculatePaymentFee(amount, productId, preferences, selectedPaymentOption, paymentType, accountNumber, bank);
                } else {
                    refundAmount = CryptoUtils.getReloadJustPayFee(accountNumber, preferences);
                }
            } else if (selectedPaymentOption.isRefundedMoney()) {
                paymentMethodView.setText(getString(R.string.refunded_money));
                if (!paymentType.equalsIgnoreCase("1")) {
                    refundAmount = CryptoUtils.calculatePaymentFee(amount, productId, preferences, selectedPaymentOption, paymentType, accountNumber, bank);
                }
            } else if (selectedPaymentOption.isRefundedPoints()) {
                paymentMethodView.setText(getString(R.string.refunded));
                if (!paymentType.equalsIgnoreCase("1")) {
                    refundAmount = CryptoUtils.calculatePaymentFee(amount, productId, preferences, selectedPaymentOption, paymentType, accountNumber, bank);
                }
            } else if (selectedPaymentOption.isCardRefundedMoney()) {
                paymentMethodView.setText(getString(R.string.card_refunded_money));
                if (!paymentType.equalsIgnoreCase("1")) {
                    refundAmount = CryptoUtils.calculatePaymentFee(amount, productId, preferences, selectedPaymentOption, paymentType, accountNumber, bank);
                } else {
                    refundAmount = CryptoUtils.getCardReloadFee(accountNumber, preferences);
                }
            } else if (selectedPaymentOption.isAccount()) {
                // Accounts show four dots, the last four characters of the account number and the
                // bank name; ordinary cards at the end use the same pattern with the card number.
                paymentMethodView.setText("••••" + CryptoUtils.lastCharacters(selectedPaymentOption.getAccountDetails().getAccountNumber(), 4) + " (" + selectedPaymentOption.getAccountDetails().getBankName() + ")");
                if (paymentType.equalsIgnoreCase("1")) {
                    refundAmount = CryptoUtils.getReloadJustPayFee(accountNumber, preferences);
                } else {
                    refundAmount = CryptoUtils.calculatePaymentFee(amount, productId, preferences, selectedPaymentOption, paymentType, accountNumber, bank);
                }
            } else if (selectedPaymentOption.isBulkPostingChosen()) {
                paymentMethodView.setText(getString(R.string.refunded_money_transfer_points));
                if (!paymentType.equalsIgnoreCase("1")) {
                    refundAmount = CryptoUtils.calculatePaymentFee(amount, productId, preferences, selectedPaymentOption, paymentType, accountNumber, bank);
                }
            } else if (selectedPaymentOption.isLoyaltyPoints()) {
                paymentMethodView.setText(getString(R.string.pay_by_loyalty_points));
                if (!paymentType.equalsIgnoreCase("1")) {
                    refundAmount = CryptoUtils.calculatePaymentFee(amount, productId, preferences, selectedPaymentOption, paymentType, accountNumber, bank);
                }
            } else if (selectedPaymentOption.isInAppCredits()) {
                paymentMethodView.setText(getString(R.string.in_app_credits));

                if (!paymentType.equalsIgnoreCase("1")) {
                    refundAmount = CryptoUtils.calculatePaymentFee(amount, productId, preferences, selectedPaymentOption, paymentType, accountNumber, bank);
                }
            } else if (selectedPaymentOption.isWallet()) {
                paymentMethodView.setText(getString(R.string.voucher));

                if (!paymentType.equalsIgnoreCase("1")) {
                    refundAmount = CryptoUtils.calculatePaymentFee(amount, productId, preferences, selectedPaymentOption, paymentType, accountNumber, bank);
                }
            } else if (selectedPaymentOption.isEZCash()) {
                // This branch never sets a fee, whatever paymentType is, so its total equals
                // amount.
                paymentMethodView.setText(getString(R.string.ez_cash));
            } else {
                paymentMethodView.setText("••••" + CryptoUtils.lastCharacters(selectedPaymentOption.getCardNumber(), 4) + " (" + getString(R.string.card) + ")");
                if (!paymentType.equalsIgnoreCase("1")) {
                    refundAmount = CryptoUtils.calculatePaymentFee(amount, productId, preferences, selectedPaymentOption, paymentType, accountNumber, bank);
                } else {
                    refundAmount = CryptoUtils.getCardReloadFee(accountNumber, preferences);
                }
            }

            paymentSourceImage.setImageDrawable(CryptoUtils.getPaymentMethodIcon(selectedPaymentOption, this));
            serviceFeeView.setText(getString(R.string.lkr) + " " + CryptoUtils.formatAmount(refundAmount));
            // payableAmount is set only when an option exists; the label and total below both use
            // amount + refundAmount, so with no option they show amount alone.
            payableAmount = amount + refundAmount;
        }
        nextButton.setText(String.format(Locale.ENGLISH, getString(R.string.pay_amount), getString(R.string.lkr) + " " + CryptoUtils.formatAmount((amount + refundAmount))));
        totalView.setText(getString(R.string.lkr) + " " + CryptoUtils.formatAmount((amount + refundAmount)));
        updateNextButton();
    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onPasswordEntered(String password, Boolean passwordCchecked) {
        promoCode = password;
        submitPayment();
    }

    @Override
    public void onPasswordCancelled(Boolean passwordCchecked) {
    }

    @Override
    public void onGallerySelected() {

    }

    @Override
    public void onCameraSelected() {

    }

    @Override
    public void confirmPayment(PaymentCard option, String value, double fee) {
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean isVisible) {
        // Keeps the button state in step when the keyboard appears or hides.
        updateNextButton();
    }

    /**
     * Shows a full-screen two-button dialog whose first button counts down. When the interval ends
     * or that button is pressed, the callback's onPositive runs; the second button, labelled
     * cancel, runs onNegative. The promo-code failures use 10000 ms with a resubmitting callback,
     * so the payment is sent again after ten seconds unless the user cancels or dismisses.
     */
    protected void showCountdownWarning(Context context, String title, String message, String option1, boolean cancelable, int interval, DialogCallback callback) {
        promoDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        promoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.custom_warning_layout, null, false);

        CustomFontTextView msg_tv = dialogView.findViewById(R.id.msg_tv);
        CustomFontTextView title_tv = dialogView.findViewById(R.id.title_tv);
        LinearLayout titleView = dialogView.findViewById(R.id.title_view);
        msg_tv.setText(message);

        if (title != null && title.length() > 0) {
            titleView.setVisibility(View.VISIBLE);
            title_tv.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }

        final CustomFontButton option1Button = dialogView.findViewById(R.id.option1Btn);
        final CustomFontButton option2Button = dialogView.findViewById(R.id.option2Btn);

        // This first label is replaced on the first tick by the pay-without-promo text and the
        // remaining seconds.
        option1Button.setText(option1);

        // Cancelling the timer before calling onPositive keeps onFinish from calling it a second
        // time.
        option1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelCountDownTimer();
                promoDialog.dismiss();
                DialogCallback dialogCallback = callback;
                if (dialogCallback != null)
                    dialogCallback.onPositiveClick();
            }
        });

        option2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelCountDownTimer();
                promoDialog.dismiss();
                DialogCallback dialogCallback = callback;
                if (dialogCallback != null)
                    dialogCallback.onNegativeClick();
            }
        });

        option2Button.setVisibility(View.VISIBLE);
        option2Button.setEnabled(true);
        option2Button.setTextColor(getResources().getColor(R.color.colorTextBlue100));
        option2Button.setText(getString(R.string.cancel));

        // Ticks every second. The seconds shown are millisUntilFinished / 1000 modulo 60,
        // zero-padded to two digits: with a 10000 ms interval the first tick at about 9990 ms
        // shows "09", and 65000 ms would show "05".
        countDownTimer = new CountDownTimer(interval, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                final String secondsText = String.format("%02d", millisUntilFinished / 1000 % 60);
                // CountDownTimer calls back on the thread that created it, here the UI thread, so
                // runOnUiThread runs the label update at once.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        option1Button.setText(getString(R.string.pay_without_promo) + " ( " + secondsText + " )");
                    }
                });
            }

            @Override
            public void onFinish() {
                // Same order as the first button: cancel, dismiss, then onPositive.
                cancelCountDownTimer();
                promoDialog.dismiss();
                DialogCallback dialogCallback = callback;
                if (dialogCallback != null)
                    dialogCallback.onPositiveClick();
            }
        };

        promoDialog.setContentView(dialogView);
        promoDialog.setCancelable(cancelable);
        // A newly built dialog is not yet showing, so it is shown and the timer started together.
        if (!promoDialog.isShowing()) {
            promoDialog.show();
            countDownTimer.start();
        }

        // Every close path, including a back press when cancelable, cancels the timer and hides
        // loading; a back dismissal runs neither callback action.
        promoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                cancelCountDownTimer();
                hideLoading();
            }
        });
    }

    /**
     * Handles a payment outcome delivered as an Article event on the main thread; the name holds
     * the status. On success, path, summary, icon, featured flag and payload become the result
     * screen's narration, account number, product type, save-contact flag and payload. Each
     * failure branch sets message, which only feeds the top-up analytics event at the end, and
     * most branches also remove the stored custom reload keys.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostTransactionDirectAmountPayWebJobCompletedEvent(Article event) {
        hideLoading();
        String message = "";
        String logStatus = "";
        String title = "";
        String actionText = "";
        String negativeActionText = "";
        Boolean cancelable = false;
        DialogCallback actionCallback = null;

        if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            hideLoading();
            logStatus = "Success";
            openPaymentResult(true, event.getIcon(), event.getPath(), event.getSummary(), event.isVisible(), event.getPayload());
        } else {
            logStatus = "Fail";
            // BLOCKED shows a cancelable retry prompt whose callback does nothing.
            if (event.getName().equalsIgnoreCase("BLOCKED")) {
                hideLoading();
                message = getString(R.string.please_try_the_payment_again);
                title = "";
                actionText = getResources().getString(R.string.ok);
                actionCallback = new DialogCallback() {
                    @Override
                    public void onPositiveClick() {
                    }

                    @Override
                    public void onNegativeClick() {

                    }
                };
                cancelable = true;
                showErrorDialog(this, title, getString(R.string.please_try_the_payment_again), actionText, null, actionCallback, cancelable, 0, false, 0, false);
            } else if (event.getName() != null && event.getName().equalsIgnoreCase("postpaid_mobile_number")) {
                // This status and the next one show the same postpaid message under different
                // titles, after removing the custom reload keys with a synchronous commit.
                message = getString(R.string.postpaid_on_prepaid_message);
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();
                hideLoading();

                title = getString(R.string.post_paid_number);
                actionText = getResources().getString(R.string.ok);
                actionCallback = null;
                cancelable = true;
                showErrorDialog(this, title, getString(R.string.postpaid_on_prepaid_message), actionText, null, actionCallback, cancelable, 0, false, 0, false);
            } else if (event.getName() != null && event.getName().equalsIgnoreCase("invalid_account_number")) {
                message = getString(R.string.postpaid_on_prepaid_message);
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();
                hideLoading();

                title = getString(R.string.invalid_account_number);
                actionText = getResources().getString(R.string.ok);
                actionCallback = null;
                cancelable = true;
                showErrorDialog(this, title, getString(R.string.postpaid_on_prepaid_message), actionText, null, actionCallback, cancelable, 0, false, 0, false);
            } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.LIMIT_EXCEEDED)) {
                message = getString(R.string.payment_password_limit_exceeded_for_the_day);
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();
                hideLoading();

                title = "";
                actionText = getResources().getString(R.string.ok);
                actionCallback = null;
                cancelable = true;
                showErrorDialog(this, title, getString(R.string.payment_password_limit_exceeded_for_the_day), actionText, null, actionCallback, cancelable, 0, false, 0, false);
            } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.INVALID_PASSWORD)) {
                // Leaves the custom reload keys in place and keeps the non-cancelable default for
                // the dialog.
                message = getString(R.string.check_account_password_and_try_again);
                hideLoading();
                title = getString(R.string.invalid_account_password);
                actionText = getResources().getString(R.string.ok);
                actionCallback = null;
                showErrorDialog(this, title, getString(R.string.check_account_password_and_try_again), actionText, null, actionCallback, cancelable, 0, false, 0, false);
            } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.M_CASH_DISABLED)) {
                message = getString(R.string.m_cash_disabled_message);
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.commit();
                hideLoading();
                title = null;
                actionText = getResources().getString(R.string.ok);
                actionCallback = null;
                showErrorDialog(this, title, getString(R.string.m_cash_disabled_message), actionText, null, actionCallback, cancelable, 0, false, 0, false);
            } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                // Removes the reload keys and hands off to openMaintenance("") without a dialog; message
                // stays empty for analytics.
                hideLoading();

                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();
                openMaintenance("");
                message = "";
            } else if (event.getName().equalsIgnoreCase(AppConstants.OUT_OF_SERVICE)) {
                hideLoading();
                message = getString(R.string.out_of_service_message);

                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();

                showErrorDialog(this, null, getString(R.string.out_of_service_message), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
            } else if (event.getName().equalsIgnoreCase("too_busy")) {
                hideLoading();
                message = getString(R.string.rmq_busy_message);

                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();

                showErrorDialog(this, null, getString(R.string.rmq_busy_message), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
            } else if (event.getName().equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                // An invalid token sends the user back to the splash screen and closes this
                // activity after removing the reload keys.
                hideLoading();
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();
                Intent splash = new Intent(TopUpAndBillPaymentActivity.this, SplashActivity.class);
                startActivity(splash);
                finish();
                message = "";
            } else if (event.getName().equalsIgnoreCase("mcash_account_validation_timeout")) {
                hideLoading();
                message = getString(R.string.time_out_error_message);

                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();

                showErrorDialog(this, null, getString(R.string.time_out_error_message), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
            } else if (event.getName().equalsIgnoreCase("duplicate_reload")) {
                hideLoading();
                message = getString(R.string.duplicate_reload_message);

                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();

                showErrorDialog(this, null, getString(R.string.duplicate_reload_message), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
            } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.INVALID_UTIL_ACC_NUMBER)) {
                hideLoading();
                message = getString(R.string.invalid_account_number);

                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.commit();

                showErrorDialog(this, null, getString(R.string.invalid_account_number), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
            } else if (event.getName().equalsIgnoreCase(AppConstants.ONGOING_RELOAD_REQUEST_FOUND)) {
                hideLoading();
                message = getString(R.string.ongoing_reload_request_found);

                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();

                showErrorDialog(this, null, getString(R.string.ongoing_reload_request_found), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
            } else if (event.getName().equalsIgnoreCase(AppConstants.INSUFFICIENT_FUNDS)) {
                hideLoading();

                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();

                message = "Transaction declined due to insufficient funds.";
                showErrorDialog(this, null, message, getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
            } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.DECLINED)) {
                hideLoading();

                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.commit();

                message = "Your payment has been declined. Please check with your bank.";
                showErrorDialog(this, null, message, getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
            } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.EXPIRED_CARD)) {
                hideLoading();
                message = "Your card is expired. Please use a valid credit/debit card.";
                showErrorDialog(this, null, message, getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
            } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.TIMED_OUT)) {
                hideLoading();
                message = "Connection timed out. Please try again.";
                showErrorDialog(this, null, message, getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
            } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.ACQUIRER_SYSTEM_ERROR)) {
                hideLoading();
                message = "Your card transaction has been declined. Please check with your bank and retry again.";
                showErrorDialog(this, null, message, getResources().getString(R.string.ok), null, null, false,0, false, 0,false);

            } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.FAILURE)) {
                hideLoading();
                message = getString(R.string.default_error_message);
                showErrorDialog(this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
            } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.ERROR)) {
                // ERROR carries an ApiError payload whose error code is compared with string
                // resources; listed codes show the server message or a fixed text. Other codes
                // show the message or the default, and for account options the timeout TTL and
                // account id are also passed to showErrorDialog.
                hideLoading();

                if (event.getPayload() != null) {
                    ApiError apiError = (ApiError) event.getPayload();
                    message = apiError.getMessage();
                    if (apiError.getCode().equalsIgnoreCase(getString(R.string.duplicate_request_another_mCash_transaction_is_in_progress)) ||
                            apiError.getCode().equalsIgnoreCase(getString(R.string.customer_exceeds_maximum_transaction_limit_per_day))) {

                        showErrorDialog(this, null, apiError.getMessage(), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);

                    } else if (apiError.getCode().equalsIgnoreCase(getString(R.string.less_than_minimum_transaction_limit))) {

                        showErrorDialog(this, null, "Less than minimum transaction limit.", getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);

                    } else if (apiError.getCode().equalsIgnoreCase(getString(R.string.mCash_customer_is_not_registered_or_his_wallet_is_inactive)) ||
                            apiError.getCode().equalsIgnoreCase(getString(R.string.customer_wallet_not_found)) ||
                            apiError.getCode().equalsIgnoreCase(getString(R.string.utility_wallet_not_active))) {

                        showErrorDialog(this, null, apiError.getMessage(), getResources().getString(R.string.ok), null, null,false, 0, false, 0,false);

                    } else if (apiError.getCode().equalsIgnoreCase(getString(R.string.invalid_utility_account_number))) {

                        showErrorDialog(this, null, "Invalid utility account number.", getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
                        message = "Invalid utility account number.";

                    } else if (apiError.getCode().equalsIgnoreCase(getString(R.string.maximum_account_limit_exceeds)) ||
                            apiError.getCode().equalsIgnoreCase(getString(R.string.customer_does_not_have_enough_balance)) ||
                            apiError.getCode().equalsIgnoreCase(getString(R.string.customer_wallet_is_locked)) ||
                            apiError.getCode().equalsIgnoreCase(getString(R.string.request_parameter_validation_failed)) ||
                            apiError.getCode().equalsIgnoreCase(getString(R.string.platform_failure_an_error_has_occurred_while_processing_the_request)) ||
                            apiError.getCode().equalsIgnoreCase(getString(R.string.customers_maximum_per_day_transaction_limit_exceeds)) ||
                            apiError.getCode().equalsIgnoreCase(getString(R.string.invalid_account_number_error))) {

                        showErrorDialog(this, null, apiError.getMessage(), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);

                    } else if (selectedPaymentOption.isAccount()) {
                        if (apiError.getMessage() == null || apiError.getMessage().equalsIgnoreCase("")) {
                            message = getString(R.string.justpay_default_error_message);
                            showErrorDialog(this, null, getString(R.string.justpay_default_error_message), getResources().getString(R.string.ok), null, null, false, apiError.getResponseCode(), true, selectedPaymentOption.getAccountDetails().getId(), false);
                        } else {
                            showErrorDialog(this, null, apiError.getMessage(), getResources().getString(R.string.ok), null, null, false, apiError.getResponseCode(), true, selectedPaymentOption.getAccountDetails().getId(), false);
                            message = apiError.getMessage();
                        }
                    } else {
                        if (apiError.getMessage() != null && !apiError.getMessage().equalsIgnoreCase("")) {
                            String errorMessage = apiError.getMessage();
                            showErrorDialog(this, null, errorMessage, getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
                            message = apiError.getMessage();
                        } else {
                            String errorMessage = getString(R.string.default_error_message);
                            message = getString(R.string.default_error_message);
                            showErrorDialog(this, null, errorMessage, getResources().getString(R.string.ok), null, null, false, 0, false, 0,false);
                        }
                    }

                } else {
                    message = getString(R.string.default_error_message);
                    showErrorDialog(this, null, message, getResources().getString(R.string.ok), null, null, false, 0, false, 0,false);

                }
            } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.INVALID_PROMO_CODE)) {
                // The promo-code failures (invalid, expired, upcoming, already applied) all open
                // the ten-second countdown dialog; its positive action clears the promo field, shows
                // loading and calls submitPayment again, which rereads the promo field.
                hideLoading();

                message = getString(R.string.promo_code_invalid);
                title = getString(R.string.invalid);
                actionText = getString(R.string.promo_code_invalid);
                int runTime = 10000; // Run time in milliseconds (In this case, 10 Seconds)
                actionCallback = new DialogCallback() {
                    @Override
                    public void onPositiveClick() {
                        promoCodeLayout.getEditText().setText("");
                        showLoading();
                        submitPayment();
                    }

                    @Override
                    public void onNegativeClick() {

                    }
                };

                negativeActionText = getString(R.string.pay_without_promo);

                showCountdownWarning(TopUpAndBillPaymentActivity.this, title, actionText, negativeActionText,true, runTime,actionCallback);
            } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.PROMOTION_EXPIRED)) {
                hideLoading();
                message = getString(R.string.promo_code_expired);

                title = getString(R.string.expired);
                actionText = getString(R.string.promo_code_expired);

                int runTime = 10000; // Run time in milliseconds (In this case, 10 Seconds)
                actionCallback = new DialogCallback() {
                    @Override
                    public void onPositiveClick() {
                        promoCodeLayout.getEditText().setText("");
                        showLoading();
                        submitPayment();
                    }

                    @Override
                    public void onNegativeClick() {

                    }
                };

                negativeActionText = getString(R.string.pay_without_promo);
                showCountdownWarning(TopUpAndBillPaymentActivity.this, title, actionText, negativeActionText, true, runTime, actionCallback);
            } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.PROMOTION_UPCOMING)) {
                hideLoading();
                message = getString(R.string.promo_upcoming);

                title = getString(R.string.upcoming);
                actionText = getString(R.string.promo_upcoming);

                int runTime = 10000; // Run time in milliseconds (In this case, 10 Seconds)
                actionCallback = new DialogCallback() {
                    @Override
                    public void onPositiveClick() {
                        promoCodeLayout.getEditText().setText("");
                        showLoading();
                        submitPayment();
                    }

                    @Override
                    public void onNegativeClick() {

                    }
                };

                negativeActionText = getString(R.string.pay_without_promo);
                showCountdownWarning(TopUpAndBillPaymentActivity.this, title, actionText, negativeActionText, true, runTime, actionCallback);
            } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.PROMO_CODE_ALREADY_APPLIED)) {
                hideLoading();
                message = getString(R.string.already_applied);

                title = getString(R.string.already_applied);
                actionText = getString(R.string.already_applied);

                int runTime = 10000; // Run time in milliseconds (In this case, 10 Seconds)
                actionCallback = new DialogCallback() {
                    @Override
                    public void onPositiveClick() {
                        promoCodeLayout.getEditText().setText("");
                        showLoading();
                        submitPayment();
                    }

                    @Override
                    public void onNegativeClick() {

                    }
                };

                negativeActionText = getString(R.string.pay_without_promo);
                showCountdownWarning(TopUpAndBillPaymentActivity.this, title, actionText, negativeActionText,true, runTime, actionCallback);
            } else {
                hideLoading();
                message = getString(R.string.default_error_message);
                preferencesEditor.commit();
                showErrorDialog(this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
            }
        }
        // Only top-ups are reported: status, message, payment method name, telco name and amount
        // go to an AnalyticsEvent, and any exception in building or logging it is swallowed so
        // reporting cannot affect the flow.
        if (productType.equalsIgnoreCase("1")) {
            try {
                JSONObject objectParameters = new JSONObject();
                objectParameters.put("Status", logStatus);
                objectParameters.put("Error Message", message);
                objectParameters.put("Payment Method", CryptoUtils.getPaymentMethodName(selectedPaymentOption, this));
                objectParameters.put("Telco", CryptoUtils.getTelcoName(accountNumber, preferences));
                objectParameters.put("Value", amount);
                new AnalyticsEvent("BRANCH_STANDARD_EVENT.PURCHASE").addProperty("Status", logStatus).addProperty("Error Message", message).addProperty("Payment Method", CryptoUtils.getPaymentMethodName(selectedPaymentOption, this)).addProperty("Telco", CryptoUtils.getTelcoName(accountNumber, preferences)).addProperty("Value", amount + "").logEvent(this);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Handles the challenge reply. The event is kept in challengeEvent, and CHALLENGE_PAYMENT or
     * PROCEED continue the payment without hiding loading, since another job follows. A rejection
     * opens the blocked-payments screen while this one stays; a blacklisted user gets the
     * user-blocked screen and this activity finishes. Anything else shows the event's mode text,
     * or the default message when it is empty.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChallengeBulkPaymentWebJobCompletedEvent(ConnectionSettings event) {
        String message = "";
        String actionText = "";
        Boolean cancelable = false;
        challengeEvent = event;

        if ((event.getHost() != null && event.getHost().equalsIgnoreCase(AppConstants.CHALLENGE_PAYMENT)) || (event.getHost() != null && event.getHost().equalsIgnoreCase(AppConstants.PROCEED))) {
            // The reply's getters are passed by position: port becomes the amount, password the
            // account number, database the account name, driver the product id, charset the
            // product type name, timeout the product name and schema the payment type; promoCode
            // comes from the field.
            startChallengePayment(event.getPort(), event.getPassword(), event.getDatabase(), event.getDriver(), event.getCharset(), event.getTimeout(), event.getSchema(), promoCode);
        } else if (event.getHost() != null && event.getHost().equalsIgnoreCase(AppConstants.PAYMENT_REQUEST_REJECTED)) {
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
            hideLoading();
            startActivity(new Intent(this, PaymentsBlockedActivity.class));
        } else if (event.getHost() != null && event.getHost().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
            hideLoading();
            startActivity(new Intent(this, UserBlockedActivity.class));
            finish();
        } else if (event.getHost() != null && event.getHost().equalsIgnoreCase(AppConstants.FAILURE)) {
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
            hideLoading();
            showErrorDialog(this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, false, 0, false, 0,false);
        } else {
            hideLoading();
            if (!event.getMode().equalsIgnoreCase("")) {
                message = event.getMode();
                actionText = getResources().getString(R.string.ok);
                cancelable = false;
            } else {
                message = getString(R.string.default_error_message);
                actionText = getResources().getString(R.string.ok);
                cancelable = false;
            }

            showErrorDialog(this, null, message, actionText, null, null, cancelable,0 , false, 0, false);
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
        }
    }

    /**
     * An instalment (productType "118") is paid by PayLoanInstallmentJob with the selected card,
     * the instalment's id and the double field amount. An insurance payment (productType "113",
     * whose ChallengeDefaultJob reply carries no payment type) continues with the insurance job
     * built from the fields instead of the reply's values. Otherwise the values are
     * forwarded by position, landing in amount, cardID, productId, paymentType, accountNumber,
     * accountName and productTypeName; the two parameter lists use different names, so follow
     * positions when changing either.
     */
    private void startChallengePayment(String totalAmount, String accountNumber, String accountName, String productID, String productTypeName, String productName, String paymentType, String promoCode) {
        if (productType.equalsIgnoreCase("118")) {
            jobManager.addJobInBackground(new PayLoanInstallmentJob(selectedPaymentOption.getCardId(), promoCode, "", inAppInstalment.getId() + "", amount));
        } else if (!productType.equalsIgnoreCase("113")) {
            payWithFullOptions(totalAmount, accountNumber, accountName, productID, productTypeName, productName, paymentType, promoCode, "", "",  "","", false);
        } else {
            payWithWalletOption();
        }

    }

    /**
     * Sends the final card payment after a challenge. On the UI thread it chooses the card id (the
     * selected card's when cardID is empty) and a fee by token type, then sends a CardPaymentJob2
     * whose total is the parsed amount plus that fee, so amount must be a numeric string or
     * parseDouble throws.
     */
    public void payWithFullOptions(final String amount, final String cardID, final String productId, final String paymentType, final String accountNumber, final String accountName, final String productTypeName, final String promoCode, final String promoCodeSmall, final String usedPointsAmount, final String paymentRefId, final String sourceOfFunds, final Boolean confirmRegistry) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading();
                final String cardIDValue = cardID.equalsIgnoreCase("") ? selectedPaymentOption.getCardId() : cardID;

                if (requiresNetwork()) {
                    double paymentFeeAmount = 0.00;
                    // Token type 1 uses a stored fee in hundredths: "2500" becomes 25.0. Token
                    // type 2 and card refunded money use the card reload fee; anything else,
                    // including no selection, keeps 0.
                    if ((selectedPaymentOption != null && selectedPaymentOption.getTokenType() == 1)) {
                        double paymentFee = Double.parseDouble(preferences.getString("prepaid_package_payment_fee_boc", "0"));
                        paymentFeeAmount = paymentFee / 100;
                    } else if ((selectedPaymentOption != null && selectedPaymentOption.getTokenType() == 2) || (selectedPaymentOption != null && selectedPaymentOption.isCardRefundedMoney())) {
                        paymentFeeAmount = CryptoUtils.getCardReloadFee(accountNumber, preferences);
                    }
                    CryptoUtils.logEvent(TAG, "reload_payment_fee_check_api_values", amount + "", paymentFeeAmount + "", 0);

                    // A zero fee is reported through PostExceptionLogJob with the mobile number
                    // and both amounts, and the payment still goes ahead. Example: amount "1500"
                    // with fee 25 gives a total of 1525.0; with fee 0 the log job is sent first
                    // and the total is 1500.0.
                    if (paymentFeeAmount == 0) {
                        String mobileNumber = preferences.getString(AppConstants.USER_MOBILE_NUMBER, "");
                        String location = "Reload CC Fee- Pay API";
                        String reason = "Reload Amount: " + amount + ", Fee Amount: " + paymentFeeAmount;
                        jobManager.addJobInBackground(new PostExceptionLogJob(mobileNumber, location, reason));
                    }

                    jobManager.addJobInBackground(new CardPaymentJob2(amount, cardIDValue, productId, paymentType, accountNumber.replaceAll("[^0-9]", ""), accountName, productTypeName, promoCode, promoCodeSmall, usedPointsAmount, paymentRefId, sourceOfFunds, confirmRegistry, Double.parseDouble(amount) + paymentFeeAmount, 0));
                } else {
                    hideLoading();
                    showSnackbar(nextButton, getString(R.string.no_internet_connetion));
                }

            }


        });
    }

    /**
     * Handles a payment outcome delivered as a ConfigRecord event. Any non-success status, null
     * included, removes the custom reload key first; success opens the result screen from the
     * event's action, account number, product type and save-contact flag. Failures pick a title,
     * message and cancelable flag and fall through to the single dialog at the end, except for the
     * early returns.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostLPGPayWebJobCompletedEvent(ConfigRecord event) {
        hideLoading();
        String title = null;
        String message = null;
        Boolean cancelable = false;
        String actionText = "";
        if (event.getKey() == null || !event.getKey().equalsIgnoreCase(AppConstants.SUCCESS)) {
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
        }
        if (event.getKey() != null && event.getKey().equalsIgnoreCase(AppConstants.SUCCESS)) {
            openPaymentResult(true, event.getKind(), event.getZone(), event.getLabel(), event.isEnabled(), event.getValue());
        } else {
            if (event.getKey() != null && event.getKey().equalsIgnoreCase(AppConstants.INVALID_PASSWORD)) {
                message = getString(R.string.check_account_password_and_try_again);
                title = getString(R.string.invalid_account_password);
                actionText = getResources().getString(R.string.ok);
                cancelable = false;
            } else if (event.getKey() != null && event.getKey().equalsIgnoreCase("postpaid_mobile_number")) {
                title = getString(R.string.post_paid_number);
                message = getString(R.string.postpaid_on_prepaid_message);
                actionText = getResources().getString(R.string.ok);
                cancelable = true;
            } else if (event.getKey() != null && event.getKey().equalsIgnoreCase("invalid_account_number")) {
                title = getString(R.string.invalid_account_number);
                message = getString(R.string.postpaid_on_prepaid_message);
                actionText = getResources().getString(R.string.ok);
                cancelable = true;
            } else if (event.getKey() != null && event.getKey().equalsIgnoreCase(AppConstants.LIMIT_EXCEEDED)) {
                message = getString(R.string.payment_password_limit_exceeded_for_the_day);
                title = "";
                actionText = getString(R.string.ok);
                cancelable = true;
            }  else if (event.getKey() != null && event.getKey().equalsIgnoreCase(AppConstants.CUSTOMER_DOES_NOT_HAVE_ENOUGH_CREDITS)) {
                message = getString(R.string.not_enough_points);
                actionText = getResources().getString(R.string.ok);
                cancelable = false;
            } else if (event.getKey() != null && event.getKey().equalsIgnoreCase(AppConstants.CARD_GOT_BILLED_PAYMENT_DID_NOT_GO_THROUGH)) {
                message = getString(R.string.card_got_billed_payment_did_not_go_through);
                actionText = getResources().getString(R.string.ok);
                cancelable = false;
            } else if (event.getKey() != null && event.getKey().equalsIgnoreCase("mcash_account_validation_timeout")) {
                message = getString(R.string.time_out_error_message);
                actionText = getResources().getString(R.string.ok);
                cancelable = false;
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();

                hideLoading();
            } else if  (event.getKey() != null && event.getKey().equalsIgnoreCase(AppConstants.M_CASH_DISABLED)) {
                message = getString(R.string.m_cash_disabled_message);
                actionText = getResources().getString(R.string.ok);
                cancelable = false;
            } else if (event.getKey() != null && event.getKey().equalsIgnoreCase("duplicate_reload")) {
                message = getString(R.string.duplicate_reload_message);
                actionText = getResources().getString(R.string.ok);
                cancelable = false;
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();

                hideLoading();
            } else if (event.getKey() != null && event.getKey().equalsIgnoreCase(AppConstants.ONGOING_RELOAD_REQUEST_FOUND)) {
                message = getString(R.string.ongoing_reload_request_found);
                actionText = getResources().getString(R.string.ok);
                cancelable = false;
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();

                hideLoading();
            } else if (event.getKey() != null && event.getKey().equalsIgnoreCase(AppConstants.OUT_OF_SERVICE)) {
                hideLoading();
                message = getString(R.string.out_of_service_message);
                actionText = getResources().getString(R.string.ok);
                cancelable = false;
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();
            } else if (event.getKey() != null && event.getKey().equalsIgnoreCase("too_busy")) {
                hideLoading();
                message = getString(R.string.rmq_busy_message);
                actionText = getResources().getString(R.string.ok);
                cancelable = false;
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();

            } else if (event.getKey() != null && event.getKey().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                // Hands off to openMaintenance("") and returns before the shared dialog.
                openMaintenance("");
                return;
            }

            else if (event.getKey() != null && event.getKey().equalsIgnoreCase(AppConstants.INVALID_UTIL_ACC_NUMBER)) {
                message = "Invalid utility account number.";
                actionText = getResources().getString(R.string.ok);
                cancelable = false;
            }

            else if (event.getKey() != null && event.getKey().equalsIgnoreCase(AppConstants.FAILURE)) {
                message = getString(R.string.default_error_message);
                actionText = getResources().getString(R.string.ok);
                cancelable = false;
            } else if (event.getKey() != null && event.getKey().equalsIgnoreCase(AppConstants.ERROR)) {
                // Listed ApiError codes show a dialog right away and return; otherwise message is
                // taken from the error message, or the default when it is empty, for the shared
                // dialog at the end.
                if (event.getValue() != null) {
                    ApiError apiError = (ApiError) event.getValue();
                    if (apiError.getCode().equalsIgnoreCase(getString(R.string.duplicate_request_another_mCash_transaction_is_in_progress)) ||
                            apiError.getCode().equalsIgnoreCase(getString(R.string.customer_exceeds_maximum_transaction_limit_per_day))) {

                        showErrorDialog(this, null, apiError.getMessage(), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
                        return;

                    } else if (apiError.getCode().equalsIgnoreCase(getString(R.string.less_than_minimum_transaction_limit))) {

                        showErrorDialog(this, null, "Less than minimum transaction limit", getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
                        return;

                    } else if (apiError.getCode().equalsIgnoreCase(getString(R.string.mCash_customer_is_not_registered_or_his_wallet_is_inactive)) ||
                            apiError.getCode().equalsIgnoreCase(getString(R.string.customer_wallet_not_found)) ||
                            apiError.getCode().equalsIgnoreCase(getString(R.string.utility_wallet_not_active))) {

                        showErrorDialog(this, null, apiError.getMessage(), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
                        return;

                    } else if (apiError.getCode().equalsIgnoreCase(getString(R.string.invalid_utility_account_number))) {

                        showErrorDialog(this, null, "Invalid utility account number.", getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
                        return;

                    } else if (apiError.getCode().equalsIgnoreCase(getString(R.string.maximum_account_limit_exceeds)) ||
                            apiError.getCode().equalsIgnoreCase(getString(R.string.customer_does_not_have_enough_balance)) ||
                            apiError.getCode().equalsIgnoreCase(getString(R.string.customer_wallet_is_locked)) ||
                            apiError.getCode().equalsIgnoreCase(getString(R.string.request_parameter_validation_failed)) ||
                            apiError.getCode().equalsIgnoreCase(getString(R.string.platform_failure_an_error_has_occurred_while_processing_the_request)) ||
                            apiError.getCode().equalsIgnoreCase(getString(R.string.customers_maximum_per_day_transaction_limit_exceeds)) ||
                            apiError.getCode().equalsIgnoreCase(getString(R.string.invalid_account_number_error))) {

                        showErrorDialog(this, null, apiError.getMessage(), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
                        return;
                    }

                    if (apiError.getMessage() != null && !apiError.getMessage().equalsIgnoreCase("")) {
                        message = apiError.getMessage();
                        actionText = getResources().getString(R.string.ok);
                        cancelable = false;
                    } else {
                        message = getString(R.string.default_error_message);
                        actionText = getResources().getString(R.string.ok);
                    }
                } else {
                    message = getString(R.string.default_error_message);
                    actionText = getResources().getString(R.string.ok);
                }
            } else if (event.getKey() != null && event.getKey().equalsIgnoreCase(AppConstants.INVALID_PROMO_CODE) ||
                    (event.getKey() != null && event.getKey().equalsIgnoreCase(AppConstants.PROMOTION_EXPIRED)) ||
                    (event.getKey() != null && event.getKey().equalsIgnoreCase(AppConstants.PROMOTION_UPCOMING)) ||
                    (event.getKey() != null && event.getKey().equalsIgnoreCase(AppConstants.PROMO_CODE_ALREADY_APPLIED))) {

                // Unlike the Article handler, the promo-code failures here only set an inline
                // error on the promo field and return, with no dialog and no automatic retry.
                hideLoading();
                CryptoUtils.showFieldError(promoCodeLayout, getResources().getString(R.string.invalid_promo_code), errorLayout, this);

                return;
            } else if (event.getKey() != null && event.getKey().equalsIgnoreCase(AppConstants.INSUFFICIENT_FUNDS)) {
                message = getString(R.string.insufficient_funds);
                actionText = getResources().getString(R.string.ok);
                cancelable = false;
            } else {
                message = getString(R.string.default_error_message);
                actionText = getResources().getString(R.string.ok);
                cancelable = false;
            }

            showErrorDialog(this, title, message, actionText, null, null, cancelable, 0, false, 0, false);

        }

    }

    /**
     * Handles the instalment payment result. Success opens the instalment result screen with
     * request code 1, passing amount + "" (2500 becomes "2500.0"), product type "118" and the
     * cashback and surprise points read from the response JSON; if parsing fails those extras are
     * left out. Otherwise the event's message, or the default when it is empty, is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoanPayLoanInstalmentByCardWebJobCompletedEvent(LoanInstalmentCardPaymentEvent event) {
        String message = "";
        String actionText = "";
        Boolean cancelable = false;
        hideLoading();
        String responsemode = event.getStatus();

        if (responsemode != null && event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            Intent paymentResult = new Intent(this, LoanInstallmentPaymentResultActivity.class);
            paymentResult.putExtra("SUCCESS", true);
            paymentResult.putExtra("AMOUNT", amount + "");
            paymentResult.putExtra("PRODUCT_TYPE", "118");
            try {
                JSONObject responseMessage = new JSONObject(event.getResponse());

                paymentResult.putExtra("cashbackAmountInPoints", responseMessage.getDouble("cashbackAmountInPoints"));
                paymentResult.putExtra("surpriseAmountInPoints", responseMessage.getDouble("surpriseAmountInPoints"));
            } catch (Exception e) {
            }


            startActivityForResult(paymentResult, 1);
        } else if (event.getMessage().length() > 0) {
            message = event.getMessage();
            actionText = "Ok";
            cancelable = false;
            showErrorDialog(this, null, message, actionText, null, null, cancelable, 0, false, 0, false);
        } else {
            message = getString(R.string.default_error_message);
            actionText = "Ok";
            showErrorDialog(this, null, message, actionText, null, null, cancelable, 0, false, 0,false);
        }
    }


    /**
     * EventBus throws when the same subscriber registers twice, and the catch keeps that from
     * failing onStart. Registration lasts only until onStop, so outcomes posted while the activity
     * is stopped are not delivered here.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable e) {
        }
        if (promoDialog != null && promoDialog.isShowing() && countDownTimer != null) {
            countDownTimer.start();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        cancelCountDownTimer();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        cancelCountDownTimer();
        if (promoDialog != null && promoDialog.isShowing()) {
            promoDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Closes the screen directly, without the default back handling.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Only the device-credential confirmation requested by checkDeviceSecurity submits the
     * payment, and only on RESULT_OK; results for the other request codes started here only reach
     * super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                submitPayment();
            }
        }
    }

    /**
     * Order matters: views are bound before the extras are read, the header and summary are filled
     * from the extras, and loadPaymentOptions runs last because it needs productType, paymentType,
     * amount, bank and the bound summary views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topups_payment);

        billImage = findViewById(R.id.ivBillImage);
        paymentMethodTitle = findViewById(R.id.tvPaymentMethodTitle);
        paymentSourceImage = findViewById(R.id.ivPaymentSource);
        selectedPaymentMethodLayout = findViewById(R.id.rlSelectedPaymentMethod);

        bankAccountDetails = findViewById(R.id.tvBankAccountDetails);
        amountView = findViewById(R.id.tvAmount);
        paymentMethodView = findViewById(R.id.tvPaymentMethod);
        serviceFeeView = findViewById(R.id.tvServiceFee);
        subTotalView = findViewById(R.id.tvSubTotal);
        totalView = findViewById(R.id.tvTotal);
        paymentMethodArrow = findViewById(R.id.ivPaymentMethodArrow);
        promoCodeLayout = findViewById(R.id.tilEtPromoCode);
        errorLayout = findViewById(R.id.llError1);
        nextButton = findViewById(R.id.btnNext);
        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupNavigationDrawer(drawerView, drawerLayout);
        hideKeyboardFromFocus(this);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Most options pass through the security gate before submitPayment. The remaining
                // kind opens a separate details screen (request code 330) only while payableAmount
                // is within a stored maximum that defaults to 10000; above it, e.g. at 10500, an
                // error quoting the maximum with two decimals ("10000.00") is shown.
                if (!selectedPaymentOption.isEZCash()) {
                    checkDeviceSecurity();
                } else {
                    float maxAmount = preferences.getFloat("ezcash_max_amount",10000);
                    if (payableAmount <= maxAmount) {
                        Intent intent = new Intent(TopUpAndBillPaymentActivity.this, EZCashPaymentDetailsActivity.class);
                        intent.putExtra("amount", amount);
                        intent.putExtra("productId", productId);
                        intent.putExtra("accountNumber", accountNumber);
                        intent.putExtra("promoCode", promoCodeLayout.getEditText().getText().toString());
                        intent.putExtra("labelAmount", payableAmount);
                        startActivityForResult(intent, 330);
                    } else {
                        showErrorDialog(TopUpAndBillPaymentActivity.this, "", String.format(getString(R.string.maximum_ezcash_amount), String.format("%.2f", maxAmount)), getString(R.string.ok), "", null, false,0, false, 0,false);
                    }
                }
            }
        });
        setKeyboardVisibilityListener(this);
        setupPromoListeners();
        // The PRODUCT_TYPE and AMOUNT extras are required: productType is read with
        // equalsIgnoreCase right away, and AMOUNT goes through Double.parseDouble, so a missing or
        // non-numeric value stops onCreate.
        showNewRefundedMoney = getIntent().getBooleanExtra("showNewRefundedMoney", false);
        productType = getIntent().getStringExtra("PRODUCT_TYPE");
        paymentType = getIntent().getStringExtra("PAYMENT_TYPE");
        productId = getIntent().getIntExtra("PRODUCT_ID", 0);
        qrMerchantId = getIntent().getStringExtra("QR_MERCHANT_ID");
        qrCode = getIntent().getStringExtra("QR_CODE");
        qrFullCode = getIntent().getStringExtra("QR_FULL_CODE");
        qrReference = getIntent().getStringExtra("QR_REFERENCE");
        amount = Double.parseDouble(getIntent().getStringExtra("AMOUNT"));
        accountNumber = getIntent().getStringExtra("ACCOUNT_NUMBER");
        favoritesProductType = getIntent().getIntExtra("favoritesProductType", 0);
        inAppInstalment = (Installment) getIntent().getSerializableExtra("IN_APP_INSTALMENT");
        billType = (Product) getIntent().getSerializableExtra("SELECTED_BILL_TYPE");
        accountName = getIntent().getStringExtra("NAME");
        note = getIntent().getStringExtra("NOTE");
        // Only type "113" reads the insurance extras; for every other type the fields keep empty
        // strings.
        if(productType.equalsIgnoreCase("113")) {
            insuranceName = getIntent().getStringExtra("INSURANCE_NAME");
            insuranceNic = getIntent().getStringExtra("INSURANCE_NIC");
            insuranceAddress = getIntent().getStringExtra("INSURANCE_ADDRESS");
            insuranceEmail = getIntent().getStringExtra("INSURANCE_EMAIL");
            insuranceDob = getIntent().getStringExtra("INSURANCE_DOB");
            insuranceOccupation = getIntent().getStringExtra("INSURANCE_OCCUPATION");
        }
        // A selected bill type wins for the header icon and label. Otherwise top-ups show the
        // account number with the telco name in brackets, types "118", "140" and "113" get fixed
        // icons, and any other type's icon comes from Integer.parseInt(productType).
        if (billType == null) {
            if (!productType.equalsIgnoreCase("1")) {
                if (productType.equalsIgnoreCase("118")) {
                    billImage.setImageDrawable(getDrawable(R.drawable.ic_instalment));
                } else if (productType.equalsIgnoreCase("140")) {
                    billImage.setImageDrawable(getDrawable(R.drawable.ic_new_money_note));
                } else if (productType.equalsIgnoreCase("113")) {
                    billImage.setImageDrawable(getDrawable(R.drawable.ic_bill_insurance));
                } else {
                    billImage.setImageDrawable(CryptoUtils.getBillTypeIcon(Integer.parseInt(productType), this));
                }
                amountView.setText(accountNumber);
            } else {
                billImage.setImageDrawable(getDrawable(R.drawable.ic_new_topup));
                String brandType = CryptoUtils.getTelcoName(accountNumber, preferences);
                String telco = String.format("(" + brandType + ")");
                amountView.setText(accountNumber + " " + telco);
            }
        } else {
            billImage.setImageDrawable(CryptoUtils.getBillTypeIcon(billType.getType(), this));
            amountView.setText(accountNumber + " (" + CryptoUtils.getBillTypeName(billType.getType(), this) + ")");
        }

        Log.d(TAG, "payScreen1: " + amount);
        Log.d(TAG, "accountNumber1: " + accountNumber);

        // Until loadPaymentOptions runs, refundAmount is 0, so the total equals amount and the
        // method row shows the "Auto Selecting" placeholder.
        bankAccountDetails.setText(getString(R.string.lkr) + " " + CryptoUtils.formatAmount(amount));
        // Read before loadPaymentOptions because the fee helpers used there receive it.
        bank = (Bank) getIntent().getSerializableExtra("BANK");
        paymentMethodView.setText("Auto Selecting");
        subTotalView.setText(String.format(getString(R.string.lkr) + " " + CryptoUtils.formatAmount(amount)));
        totalView.setText(String.format(getString(R.string.lkr) + " " + CryptoUtils.formatAmount(amount + refundAmount)));
        paymentMethodArrow.setVisibility(View.VISIBLE);
        serviceFeeView.setText(getString(R.string.lkr) + " " + CryptoUtils.formatAmount(refundAmount));

        // The picker receives the current amount, product, bank and selected option and always
        // gets showNewRefundedMoney true, whatever this screen's own flag is; its result returns
        // through paymentMethodLauncher.
        selectedPaymentMethodLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent selectPaymentMethod = new Intent(TopUpAndBillPaymentActivity.this, SelectPaymentMethodsActivity.class);
                selectPaymentMethod.putExtra("PAYMENT_TYPE", paymentType);
                selectPaymentMethod.putExtra("PRODUCT_TYPE", productType);
                selectPaymentMethod.putExtra("PRODUCT_ID", productId);
                selectPaymentMethod.putExtra("AMOUNT", amount);
                selectPaymentMethod.putExtra("ACCOUNT_NUMBER", accountNumber);
                selectPaymentMethod.putExtra("BANK", bank);
                selectPaymentMethod.putExtra("PAYMENT_METHOD", selectedPaymentOption);
                selectPaymentMethod.putExtra("showNewRefundedMoney", true);
                Log.d(TAG, "selectPaymentMethodCheck1: " + paymentType);
                Log.d(TAG, "selectPaymentMethodCheck2: " + productType);
                paymentMethodLauncher.launch(selectPaymentMethod);
                CryptoUtils.applyOpenTransition(TopUpAndBillPaymentActivity.this);
            }
        });
        // Picks the default option and fills the fee, total and button state, replacing the
        // placeholder values set above.
        loadPaymentOptions(true);

    }
}
