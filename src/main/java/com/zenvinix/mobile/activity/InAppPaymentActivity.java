/*
 * Shows a checkout summary for one product payment described by the launching Intent, builds the
 * usable payment sources from JSON and balances held in shared preferences, auto-selects one and
 * works out the service fee and total. The next button leads through password or device-credential
 * confirmation, or a separate details screen for the isEZCash method, into dispatchPayment, which
 * picks one job type from the selected method's flags and submits it. Outcomes arrive as EventBus
 * events on the main thread and either open the result screen or turn status strings into dialogs.
 * selectedPaymentMethod, serviceFee and totalAmount are shared by all of these, so
 * updatePaymentSummary must run after every selection change.
 */
package com.zenvinix.mobile.activity;

import analytics.AnalyticsEvent;
import listeners.DialogCallback;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.callback.DrawerNotificationItem;
import app.events.Article;
import app.events.ConfigRecord;
import app.events.ConnectionSettings;
import app.dialog.DrawerMenuFragment;
import app.dialog.EnterPasswordDialogFragment;
import app.dialog.ImageCaptureMethodDialog;
import app.dialog.PaymentMethodsFragment;
import app.jobs.AccountValidationJob2;
import app.jobs.CardPaymentJob2;
import app.jobs.ChallengeJob;
import app.jobs.DeleteAllPaymentMethodsJob;
import app.jobs.JustPayPayJob;
import app.jobs.LpgPayJob;
import app.jobs.PayMoneyJob;
import app.jobs.PaymentJob;
import app.jobs.PostExceptionLogJob;
import app.jobs.PostPaymentJob;
import app.jobs.RefundedMoneyPayJob;
import app.jobs.PaymentJob;
import app.model.ApiError;
import app.model.Bank;
import app.model.PaymentCard;
import app.model.PaymentConfig;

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
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the listener for the drawer, tab, image source, password dialog, keyboard and
 * payment-methods callbacks; only the password, keyboard, add-card, add-account and back callbacks
 * below change anything.
 */
public class InAppPaymentActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener,
        BaseActivity.TabSelectionListener, ImageCaptureMethodDialog.ImageSourceListener, EnterPasswordDialogFragment.OnEnterPasswordInteractionListener, BaseActivity.KeyboardVisibilityListener, PaymentMethodsFragment.Listener {

    private static final String TAG = InAppPaymentActivity.class.getSimpleName();
    private int selectedOptionIndex = 0;
    /**
     * The current payment choice. It is set by selectDefaultPaymentMethod or by the picker result.
     * Null means nothing usable, which keeps the next button disabled; dispatchPayment and the
     * click handler read it without a null check and rely on that.
     */
    private PaymentCard selectedPaymentMethod = null;
    /**
     * The PaymentConfig from USER_PAYMENT_OPTIONS whose product type equals productType. If
     * several match, the last one wins. It stays null when nothing matches, and loadPaymentOptions
     * then uses its hard-coded fallback flags.
     */
    private PaymentConfig selectedPaymentOption = null;
    /**
     * Read from the PRODUCT_TYPE extra. It is compared as a string in many places and passed to
     * Integer.parseInt in others, so it must hold a numeric string.
     */
    private String productType = "";
    /**
     * A value of "1" switches the fee rules in updatePaymentSummary and sets doAnotherTopup on the
     * result screen; every other value takes the default path.
     */
    private String paymentType = "";
    private boolean hasPendingRefund = false;
    private Bank bank = null;
    /**
     * Parsed from the AMOUNT string extra. It is sent to the jobs formatted with %.0f, so any
     * fraction is rounded to a whole number before submission.
     */
    private double amount = 0;
    private String accountNumber = "";
    private int productId = 0;
    private String name="";
    private String productNote="";
    /**
     * Both are reset to 0 and rebuilt by updatePaymentSummary. totalAmount (amount plus fee) is
     * the figure most jobs receive and the one the isEZCash limit check compares.
     */
    private double serviceFee = 0;
    private double totalAmount = 0;
    private int favoritesProductType = 0;
    /**
     * The timer belonging to the current warning dialog. It is replaced on each showWarningDialog
     * call, and cancelCountDown stops whichever one is current.
     */
    private CountDownTimer countDownTimer;

    private AppCompatImageView billImage, paymentSourceImage;
    private RelativeLayout selectedPaymentMethodLayout;
    private CustomFontTextView bankAccountDetailsText, amountText, paymentMethodText, serviceFeeText, subTotalText, totalText;
    private AppCompatImageView paymentMethodArrow;
    private TextInputLayout promoCodeLayout;
    private LinearLayout errorLayout;
    private CustomFontButton nextButton;

    private boolean walletEnabled;
    /**
     * Taken from the Intent. It decides whether loadPaymentOptions adds the account-refunded entry
     * to paymentMethods.
     */
    private boolean showNewRefundedMoney = false;

    private PlaceHolderView drawerView;
    private DrawerMenuFragment drawerMenuFragment;
    private DrawerLayout drawerLayout;
    /**
     * Holds the text passed to onPasswordEntered. dispatchPayment forwards it as the last argument
     * of every submit call, and the ConnectionSettings handler passes it on to submitReload.
     */
    private String promoCode = "";
    /**
     * The last ConnectionSettings event received; submitDefaultPayment clears it before sending a
     * new request.
     */
    private ConnectionSettings bulkPaymentResult;
    private Dialog warningDialog;

    @Override
    public void confirmPayment(PaymentCard paymentCard, String promoCode, double amount) {

    }

    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onGallerySelected() {

    }

    /**
     * Both add screens are opened under request code 101 only when the base class's
     * isScreenLockSet allows it. Apart from the super call, this class's onActivityResult has
     * no branch for 101.
     */
    @Override
    public void showAddCard() {
        if (isScreenLockSet()) {
            Intent intent = new Intent(this, AddCargillsCardActivity.class);
            intent.putExtra("AMOUNT", "1");
            startActivityForResult(intent, 101);
        }
    }

    @Override
    public void showAddAccount() {
        if (isScreenLockSet()) {
            Intent intent = new Intent(this, AddBankAccountCargillsActivity.class);
            intent.putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
            startActivityForResult(intent, 101);
        }
    }

    @Override
    public void onCameraSelected() {

    }

    @Override
    public void applyPromo() {

    }

    @Override
    public void setTabSelected(boolean isSelected) {

    }

    /**
     * Reapplies the enabled state whenever the soft keyboard shows or hides. The state depends
     * only on whether a method is selected.
     */
    @Override
    public void onKeyboardVisibilityChanged(boolean visible) {
        updateNextButtonState();
    }

    /**
     * Chooses how the user confirms a payment. Each path that succeeds ends in dispatchPayment:
     * the password dialog through onPasswordEntered, and the device credential screen through
     * onActivityResult with RESULT_OK. When the device has no secure lock, no payment is sent and
     * an error dialog is shown.
     */
    private void requestSecurityVerification() {
        // A missing key reads as 0, so by default the device-credential path is used and the
        // in-app password dialog is skipped.
        int userSecurityOption = preferences.getInt(AppConstants.USER_SECURITY_OPTION, 0);
        if (userSecurityOption == 1) {
            FragmentManager fm = getSupportFragmentManager();
            EnterPasswordDialogFragment.newInstance("", "", false)
                    .show(fm, "enter_acount_password_dialog_fragment");
        } else {
            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (km.isKeyguardSecure()) {
                Intent authIntent = km.createConfirmDeviceCredentialIntent(
                        getString(R.string.password_confirmation),
                        getString(R.string.password_pin_confirmation));
                startActivityForResult(authIntent, AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE);
            } else {
                // On an unsecured device this stored flag decides whether a
                // DeleteAllPaymentMethodsJob is also submitted before the blocking error dialog
                // appears.
                if (preferences.getBoolean("delete_all_payment_options_for_user", false)) {
                    jobManager.addJobInBackground(new DeleteAllPaymentMethodsJob());
                }
                showErrorDialog(this, "", getResources().getString(R.string.device_security_is_mandatory), getResources().getString(R.string.ok), "", null, false, 0, false, 0, false);
            }
        }
    }

    // Picks the first usable method in priority order, then falls back to a default entry.
    private void selectDefaultPaymentMethod(List<PaymentCard> paymentMethods, List<PaymentCard> cardList, List<PaymentCard> voucherList) {
        // Checks six tiers in this order and stops at the first hit that is not marked
        // unavailable: a refunded-money-transfer entry in paymentMethods, a card-refunded entry in
        // cardList, loyalty points, a voucher, in-app credit (all three from voucherList), then a
        // refunded entry in paymentMethods.
        PaymentCard paymentCard = null;
        for (int i = 0; i < paymentMethods.size(); i++) {
            if (paymentMethods.get(i).isAccountRefundedMoney() && !paymentMethods.get(i).isDisabled()) {
                paymentCard = paymentMethods.get(i);
                break;
            }
        }

        if (paymentCard == null) {
            for (int i = 0; i < cardList.size(); i++) {
                if (cardList.get(i).isCardRefundedMoney() && !cardList.get(i).isDisabled()) {
                    paymentCard = cardList.get(i);
                    break;
                }
            }
        }

        if (paymentCard == null) {
            for (int i = 0; i < voucherList.size(); i++) {
                if (voucherList.get(i).isLoyaltyPoints() && !voucherList.get(i).isDisabled()) {
                    paymentCard = voucherList.get(i);
                    break;
                }
            }
        }

        if (paymentCard == null) {
            for (int i = 0; i < voucherList.size(); i++) {
                if (voucherList.get(i).isWallet() && !voucherList.get(i).isDisabled()) {
                    paymentCard = voucherList.get(i);
                    break;
                }
            }
        }

        if (paymentCard == null) {
            for (int i = 0; i < voucherList.size(); i++) {
                if (voucherList.get(i).isInAppCredits() && !voucherList.get(i).isDisabled()) {
                    paymentCard = voucherList.get(i);
                    break;
                }
            }
        }

        if (paymentCard == null) {
            for (int i = 0; i < paymentMethods.size(); i++) {
                if (paymentMethods.get(i).isAccount() && !paymentMethods.get(i).isDisabled()) {
                    paymentCard = paymentMethods.get(i);
                    break;
                }
            }
        }

        // The last-resort tier ignores the unavailable flag. If any bank-side methods exist, only
        // their isDefault entry is considered and cards are never looked at. Cards are used only
        // when paymentMethods is empty: first the default card, otherwise the first card. For
        // example, with no bank accounts and cards [A, B], neither default, A is chosen.
        if (paymentCard == null) {
            if (paymentMethods.size() > 0) {
                for (int i = 0; i < paymentMethods.size(); i++) {
                    if (paymentMethods.get(i).isDefault()) {
                        paymentCard = paymentMethods.get(i);
                        break;
                    }
                }
            } else if (cardList.size() > 0) {
                for (int i = 0; i < cardList.size(); i++) {
                    if (cardList.get(i).isDefault()) {
                        paymentCard = cardList.get(i);
                        break;
                    }
                }

                // The first card is taken only when nothing was selected before, so a selection
                // made earlier survives a reload of the options.
                if (paymentCard == null && this.selectedPaymentMethod == null) {
                    paymentCard = cardList.get(0);
                }
            }
        }

        // Finding nothing leaves selectedPaymentMethod as it was, possibly null. In that case only
        // the button state is refreshed here, and the caller's updatePaymentSummary refreshes it
        // again.
        if (paymentCard == null) {
            updateNextButtonState();
        } else {
            selectedPaymentMethod = paymentCard;
        }
    }

    /**
     * Safe to call when no timer exists. It runs from both dialog buttons, from onFinish and from
     * the dismiss listener, so a single dismissal can call it more than once.
     */
    private void cancelCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * dispatchPayment uses this for any method that has none of the special flags. It starts a
     * ChallengeJob whose outcome comes back through one of the event handlers.
     */
    private void submitDefaultPayment(String amount, String paymentMethodId, String productId,
                                      String paymentType, String accountNumber,
                                      String promoCode,
                                      String productType, String voucherCode) {

        bulkPaymentResult = null;

        // An empty id falls back to the selected method's id; that id only comes from the
        // selection when it is non-null.
        if (paymentMethodId.equalsIgnoreCase("")) {
            paymentMethodId = selectedPaymentMethod.getCardId();
        }

        // Without a connection no job is created, and the snackbar is anchored to the next button.
        // The same guard appears in every submit method below.
        if (requiresNetwork()) {
            showLoading();
            ChallengeJob paymentJob = new ChallengeJob(amount, paymentMethodId, productId, paymentType,
                    accountNumber, promoCode, productType, voucherCode);
            jobManager.addJobInBackground(paymentJob);
        } else {
            hideLoading();
            showSnackbar(nextButton, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * The button's state depends only on whether a method is selected. Promo text and balances
     * have no effect here; unavailable entries are filtered when the selection is made.
     */
    private void updateNextButtonState() {
        if (selectedPaymentMethod != null) {
            nextButton.setEnabled(true);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        } else {
            nextButton.setEnabled(false);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }
    }

    /**
     * The stored balance is kept in hundredths, so it is divided by 100 before it is compared with
     * amount in whole units. For example, "25000" becomes 250.0; an amount of 240 passes and 260
     * fails. The extra loyalty fee is added only for product type "152". A stored value that is
     * not numeric throws NumberFormatException.
     */
    private boolean hasEnoughLoyaltyPoints() {
        double pointsBalance = Double.parseDouble(preferences.getString("FUND_TRANSFER_LOYALTY_POINTS_BALANCE", "0")) / 100;
        double otherBankLoyaltyFee = 0;
        if (productType.equalsIgnoreCase("152")) {
            otherBankLoyaltyFee = CryptoUtils.getTransferFee(bank, amount, 1, preferences);
        }
        return pointsBalance >= amount + otherBankLoyaltyFee;
    }

    /**
     * The price arrives in whole units as a string such as "155.0" and is scaled by 100 to match
     * the stored balance. 155.0 becomes 15500.0, so a balance of "15000" is not enough, while an
     * exactly equal balance is enough. A missing key counts as zero.
     */
    private boolean hasEnoughWalletBalance(String price) {
        double walletBalance = Double.parseDouble(preferences.getString("wallet_balance", "0"));
        price = Double.parseDouble(price) * 100 + "";
        return !(walletBalance < Double.parseDouble(price));
    }

    /**
     * Same scaled comparison as hasEnoughWalletBalance, using the in_app_credit_balance key.
     */
    private boolean hasEnoughInAppCredit(String price) {
        double walletBalance = Double.parseDouble(preferences.getString("in_app_credit_balance", "0"));
        price = Double.parseDouble(price) * 100 + "";
        return !(walletBalance < Double.parseDouble(price));
    }

    /**
     * Same scaled comparison, using the paymaster_points_balance key. Callers pass amount plus the
     * computed fee.
     */
    private boolean hasEnoughPaymasterPoints(String price) {
        double walletBalance = Double.parseDouble(preferences.getString("paymaster_points_balance", "0"));
        price = Double.parseDouble(price) * 100 + "";
        return !(walletBalance < Double.parseDouble(price));
    }

    /**
     * Registered in a field initializer so it exists before the activity starts, which the
     * activity result API requires. Results are routed to onPaymentMethodSelected.
     */
    ActivityResultLauncher<Intent> paymentMethodLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onPaymentMethodSelected);

    /**
     * Only RESULT_OK changes anything. The returned PaymentCard comes from the Serializable "DATA"
     * extra, and the summary is recomputed so totalAmount and the button label follow the new
     * choice. Cancelling keeps the previous selection.
     */
    private void onPaymentMethodSelected(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            selectedPaymentMethod = (PaymentCard) result.getData().getSerializableExtra("DATA");
            updatePaymentSummary();
        }
    }

    /**
     * The first matching flag decides the route, so a method with several flags takes the earliest
     * branch. %.0f rounds the amount half-up, so 149.5 is sent as "150". Text from the promo field
     * fills each callee's promoCode parameter, and the promoCode field fills voucherCode.
     */
    private void dispatchPayment() {
        String voucherCode = promoCodeLayout.getEditText().getText().toString();
        // Routes by flag: loyalty points to an LpgPayJob, in-app credit to a PaymentJob, bank
        // account to a JustPayPayJob, voucher to a PostPaymentJob, account-refunded to a
        // RefundedMoneyPayJob, card-refunded to an AccountValidationJob2, refunded money
        // transfer to a PayMoneyJob, and anything else to a ChallengeJob.
        if (selectedPaymentMethod.isLoyaltyPoints()) {
            submitPostpaidPayment(String.format("%.0f", amount), productId + "", paymentType,
                    accountNumber, voucherCode, productType, promoCode);
        } else if (selectedPaymentMethod.isInAppCredits()) {
            submitWalletPayment(String.format("%.0f", amount), productId + "", paymentType,
                    accountNumber, voucherCode, productType, promoCode);
        } else if (selectedPaymentMethod.isAccount()) {
            submitCardBasedPayment(String.format("%.0f", amount), productId + "", paymentType,
                    accountNumber, voucherCode, productType, promoCode);

        } else if (selectedPaymentMethod.isWallet()) {
            submitAccountPayment(String.format("%.0f", amount), productId + "", paymentType,
                    accountNumber, voucherCode, productType, promoCode);

        } else if (selectedPaymentMethod.isRefundedMoney()) {
            submitBillPayment(String.format("%.0f", amount), productId + "", paymentType,
                    accountNumber, voucherCode, productType, promoCode);

        } else if (selectedPaymentMethod.isCardRefundedMoney()) {
            submitMobilePayment(String.format("%.0f", amount), productId + "", paymentType,
                    accountNumber, voucherCode, productType, promoCode);
        } else if (selectedPaymentMethod.isAccountRefundedMoney()) {
            submitPointsPayment(String.format("%.0f", amount), productId + "", paymentType,
                    accountNumber, voucherCode, productType, promoCode);
        } else {
            submitDefaultPayment(String.format("%.0f", amount), selectedPaymentMethod.getCardId(), productId + "", paymentType,
                    accountNumber, voucherCode, productType, promoCode);
        }
    }

    /**
     * Sends a PaymentJob with the summary's totalAmount. This runs on the caller's thread and
     * creates the job before the loading view appears.
     */
    public void submitWalletPayment(final String amount, final String productId, final String paymentType,
                                    final String accountNumber,
                                    final String promoCode,
                                    final String productType, final String voucherCode) {

        if (requiresNetwork()) {
            jobManager.addJobInBackground(new PaymentJob(amount, productId, paymentType, accountNumber.replaceAll("[^0-9]", ""), promoCode, productType, voucherCode, totalAmount, 0));
            showLoading();
        } else {
            hideLoading();
            showSnackbar(nextButton, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Posted through runOnUiThread. When called from the UI thread, as dispatchPayment is, it runs
     * immediately. It is reached only for bank-account methods, which is why the method id can be
     * read from getAccountDetails().
     */
    private void submitCardBasedPayment(final String amount, final String productId, final String paymentType,
                                        final String accountNumber,
                                        final String promoCode,
                                        final String productType, final String voucherCode) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading();
                String paymentMethodId = "" + selectedPaymentMethod.getAccountDetails().getId();
                String product_id = productId;
                // productId fills both the product id and the refundable card id slots of the job,
                // and the productType argument is not forwarded.
                String refundable_pay_money_cardId = productId + "";
                if (requiresNetwork()) {
                    JustPayPayJob refundedMoneyPayJob = new JustPayPayJob(amount,
                            paymentMethodId,
                            product_id,
                            paymentType,
                            accountNumber.replaceAll("[^0-9]", ""), promoCode,
                            refundable_pay_money_cardId,
                            voucherCode, "", totalAmount, 0);
                    jobManager.addJobInBackground(refundedMoneyPayJob);
                } else {
                    hideLoading();
                    showSnackbar(nextButton, getString(R.string.no_internet_connetion));
                }
            }
        });
    }

    /**
     * Unlike the other jobs, the PostPaymentJob gets an empty payment method id, so only the
     * product, account and code fields identify what is paid.
     */
    private void submitAccountPayment(final String amount, String productId, String paymentType, final String accountNumber,
                                      final String promoCode,
                                      final String productType, final String voucherCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                showLoading();
                if (requiresNetwork()) {
                    PostPaymentJob postPaymentJob = new PostPaymentJob(amount, "",
                            productId, paymentType,
                            accountNumber.replaceAll("[^0-9]", ""), promoCode, productType, voucherCode, "", totalAmount, 0);
                    jobManager.addJobInBackground(postPaymentJob);
                } else {
                    hideLoading();
                    showSnackbar(nextButton, getString(R.string.no_internet_connetion));
                }
            }
        });
    }

    /**
     * Sends an AccountValidationJob2 for the card-refunded method, again with totalAmount from the
     * summary.
     */
    public void submitMobilePayment(final String amount, final String productId, final String paymentType,
                                    final String accountNumber,
                                    final String promoCode,
                                    final String productType, final String voucherCode) {

        if (requiresNetwork()) {
            jobManager.addJobInBackground(new AccountValidationJob2(amount, productId, paymentType, accountNumber.replaceAll("[^0-9]", ""), promoCode, productType, voucherCode, totalAmount, 0));
            showLoading();
        } else {
            hideLoading();
            showSnackbar(nextButton, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Recomputes the fee here instead of using serviceFee. Bank code 1 reads a stored fee in
     * hundredths, bank code 2 or a card-refunded method uses getCardReloadFee, and anything else
     * uses 0. The job's total is amount plus that fee; for example, amount "500" with a stored
     * "1500" gives 15.0 and a total of 515.0.
     */
    private void submitReloadRequest(String amount, String paymentMethodId, String productId, String paymentType, final String accountNumber,
                                     String promoCode, String sessionId, String cvvToken, String securityCodeJwt, String amountLabel,
                                     String denomination, String network, Boolean shouldSupressSelectNetwork) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading();
                // An empty id falls back to the selected method's id, so a ConnectionSettings
                // event carrying no payment method id still names one.
                String selectedPaymentMethodId = paymentMethodId.equalsIgnoreCase("") ? selectedPaymentMethod.getCardId() : paymentMethodId;
                if (requiresNetwork()) {
                    double fee;
                    if (selectedPaymentMethod != null && selectedPaymentMethod.getCardType() == 1) {
                        String prepaid_package_payment_fee_boc = preferences.getString("prepaid_package_payment_fee_boc", "0");
                        fee = Double.parseDouble(prepaid_package_payment_fee_boc) / 100.0;
                    } else if (selectedPaymentMethod != null && selectedPaymentMethod.getCardType() == 2
                            || (selectedPaymentMethod != null && selectedPaymentMethod.isCardRefundedMoney())) {
                        fee = CryptoUtils.getCardReloadFee(accountNumber, preferences);
                    } else {
                        fee = 0;
                    }
                    CryptoUtils.logEvent(TAG, "reload_payment_fee_check_api_values", "" + amount, "" + fee, 0);

                    // Every zero fee, including the plain fallthrough case above, also sends a
                    // PostExceptionLogJob carrying the user's stored mobile number and both
                    // amounts.
                    if (fee == 0) {
                        String mobileNumber = preferences.getString(AppConstants.USER_MOBILE_NUMBER, "");
                        PostExceptionLogJob postExceptionLogJob = new PostExceptionLogJob(mobileNumber, "Reload CC Fee- Pay API", "Reload Amount: " + amount + ", Fee Amount: " + fee);
                        jobManager.addJobInBackground(postExceptionLogJob);
                    }

                    CardPaymentJob2 cardPaymentJob = new CardPaymentJob2(amount, selectedPaymentMethodId, productId, paymentType,
                            accountNumber.replaceAll("[^0-9]", ""), promoCode, productId, cvvToken, securityCodeJwt, amountLabel, denomination, network, shouldSupressSelectNetwork, Double.parseDouble(amount) + fee, 0);
                    jobManager.addJobInBackground(cardPaymentJob);
                } else {
                    hideLoading();
                    showSnackbar(nextButton, getString(R.string.no_internet_connetion));
                }
            }
        });
    }

    /**
     * Fills the last five parameters of submitReloadRequest with empty strings and false. Its last
     * two arguments land in the sessionId and cvvToken positions.
     */
    private void submitReload(String amount, String paymentMethodId, String productId, String paymentType, final String accountNumber,
                              String promoCode, String senderJson, String id) {

        submitReloadRequest(amount, paymentMethodId, productId, paymentType, accountNumber, promoCode, senderJson, id, "", "", "", "", false);
    }

    /**
     * Sends a RefundedMoneyPayJob for the account-refunded method, with totalAmount from the summary.
     */
    public void submitBillPayment(final String amount, final String productId, final String paymentType,
                                  final String accountNumber,
                                  final String promoCode,
                                  final String productType, final String voucherCode) {
        if (requiresNetwork()) {
            jobManager.addJobInBackground(new RefundedMoneyPayJob(amount, productId, paymentType, accountNumber.replaceAll("[^0-9]", ""), promoCode, productType, voucherCode, totalAmount, 0));
            showLoading();
        } else {
            hideLoading();
            showSnackbar(nextButton, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Sends a PayMoneyJob for the refunded-money-transfer method, with totalAmount from the
     * summary.
     */
    public void submitPointsPayment(final String amount, String productId, String paymentType, final String accountNumber,
                                    final String promoCode,
                                    final String productType, final String voucherCode) {

        if (requiresNetwork()) {
            jobManager.addJobInBackground(new PayMoneyJob(amount, productId, paymentType, accountNumber.replaceAll("[^0-9]", ""), promoCode, productType, voucherCode, totalAmount, 0));
            showLoading();
        } else {
            hideLoading();
            showSnackbar(nextButton, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Sends an LpgPayJob for loyalty points. It takes one more trailing argument than the other
     * jobs, passed as an empty string.
     */
    public void submitPostpaidPayment(final String amount, final String productId, final String paymentType,
                                      final String accountNumber,
                                      final String promoCode,
                                      final String productType, final String voucherCode) {
        if (requiresNetwork()) {
            jobManager.addJobInBackground(new LpgPayJob(amount, productId, paymentType, accountNumber.replaceAll("[^0-9]", ""), promoCode, productType, voucherCode, totalAmount, 0, ""));
            showLoading();
        } else {
            hideLoading();
            showSnackbar(nextButton, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * The transaction is added to the back stack only when addToBackStack is true, under
     * tagFragment. Any exception is printed and swallowed, so a failed
     * transaction leaves the container unchanged and does not crash the screen.
     */
    private void replaceFragment(Fragment fragment, int containerViewId, boolean addToBackStack, String tagFragment) {
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.replace(containerViewId, fragment);
            if (addToBackStack) {
                fragmentTransaction.addToBackStack(tagFragment);
            }
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupPromoListeners() {
        // Runs on both gaining and losing focus. The boolean that validatePromoCode returns is
        // ignored here, so this only updates the error display.
        promoCodeLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validatePromoCode(promoCodeLayout);
            }
        });

        promoCodeLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves the IME action unconsumed, so the keyboard's normal Done
                // handling still runs after the button state is refreshed.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateNextButtonState();
                }
                return false;
            }
        });
    }

    /**
     * The transactionId argument is stored under "action" and correlationId under
     * "accountOrMobileNumber", while the "transactionId" extra is always empty. Callers pass a
     * status result's getKind() and getZone(), or getIcon() and getPath(), into these two slots.
     */
    private void openPaymentResult(boolean isSuccess, String transactionId, String correlationId,
                                   String productType, boolean shouldSaveContact, Object object) {

        Intent intent = new Intent(this, PaymentResultActivity.class);
        intent.putExtra("SUCCESS", isSuccess);
        intent.putExtra("action", transactionId);
        intent.putExtra("transactionId", "");
        intent.putExtra("accountOrMobileNumber", correlationId);
        intent.putExtra("amount", amount);
        intent.putExtra("productType", productType);
        intent.putExtra("shouldSaveContact", shouldSaveContact);
        intent.putExtra("productId", productId);
        intent.putExtra("trialEnabled", false);
        // doAnotherTopup is true only for payment type "1"; any other value, including a different
        // case of the same text, gives false.
        if(paymentType.equalsIgnoreCase("1")){
            intent.putExtra("doAnotherTopup", true);
        } else {
            intent.putExtra("doAnotherTopup", false);
        }
        intent.putExtra("favoritesProductType", favoritesProductType);
        // A non-null object must be an ApiError, otherwise the cast throws ClassCastException. Its
        // cashback and surprise point amounts are copied into extras.
        if (object != null) {
            ApiError apiError = (ApiError) object;
            intent.putExtra("cashbackAmountInPoints", apiError.getCashbackAmountInPoints());
            intent.putExtra("surpriseAmountInPoints", apiError.getSurpriseAmountInPoints());
            apiError.getCashbackAmountInPoints();
        }
        startActivityForResult(intent, 65);
    }

    /**
     * Resets serviceFee and totalAmount first, so with no selection both stay 0 and the button is
     * disabled. Otherwise the first matching flag picks the label and the fee rule. For payment
     * type "1", most branches leave the fee at 0; a few use getReloadJustPayFee or getCardReloadFee
     * instead.
     */
    private void updatePaymentSummary() {
        serviceFee = 0;
        totalAmount = 0;
        if (selectedPaymentMethod == null) {
            paymentMethodText.setText(getString(R.string.please_add_a_payment_method));
        } else {

            // Sets a generic name first; every branch below that matches overwrites it with its
            // own label.
            paymentMethodText.setText(CryptoUtils.getPaymentMethodName(selectedPaymentMethod, this));
            if (selectedPaymentMethod.isAccountRefundedMoney()) {
                paymentMethodText.setText(getString(R.string.refunded_money_transfer_points));
                if (!paymentType.equalsIgnoreCase("1")) {
                    serviceFee = CryptoUtils.calculatePaymentFee(amount, productId, preferences, selectedPaymentMethod, paymentType, accountNumber, bank);
                } else {
                    serviceFee = CryptoUtils.getReloadJustPayFee(accountNumber, preferences);
                }
            } else if (selectedPaymentMethod.isRefundedMoney()) {
                paymentMethodText.setText(getString(R.string.refunded_money));
                if (!paymentType.equalsIgnoreCase("1")) {
                    serviceFee = CryptoUtils.calculatePaymentFee(amount, productId, preferences, selectedPaymentMethod, paymentType, accountNumber, bank);
                }
            } else if (selectedPaymentMethod.isRefundedPoints()) {
                paymentMethodText.setText(getString(R.string.refunded));
                if (!paymentType.equalsIgnoreCase("1")) {
                    serviceFee = CryptoUtils.calculatePaymentFee(amount, productId, preferences, selectedPaymentMethod, paymentType, accountNumber, bank);
                }
            } else if (selectedPaymentMethod.isCardRefundedMoney()) {
                paymentMethodText.setText(getString(R.string.card_refunded_money));
                if (!paymentType.equalsIgnoreCase("1")) {
                    serviceFee = CryptoUtils.calculatePaymentFee(amount, productId, preferences, selectedPaymentMethod, paymentType, accountNumber, bank);
                } else {
                    serviceFee = CryptoUtils.getCardReloadFee(accountNumber, preferences);
                }
            } else if (selectedPaymentMethod.isAccount()) {
                // The label is four dots, then whatever lastCharacters returns for the account number
                // and 4, then the bank name in parentheses.
                String name = CryptoUtils.lastCharacters(selectedPaymentMethod.getAccountDetails().getAccountNumber(), 4);
                paymentMethodText.setText("••••" + name + " (" + selectedPaymentMethod.getAccountDetails().getBankName() + ")");
                // The test here is the reverse of the other branches: payment type "1" takes
                // getReloadJustPayFee, and every other type takes calculatePaymentFee.
                if (paymentType.equalsIgnoreCase("1")) {
                    serviceFee = CryptoUtils.getReloadJustPayFee(accountNumber, preferences);
                } else {
                    serviceFee = CryptoUtils.calculatePaymentFee(amount, productId, preferences, selectedPaymentMethod, paymentType, accountNumber, bank);
                }
            } else if (selectedPaymentMethod.isRefundedPoints()) {
                paymentMethodText.setText(getString(R.string.refunded_money_transfer_points));
                if (!paymentType.equalsIgnoreCase("1")) {
                    serviceFee = CryptoUtils.calculatePaymentFee(amount, productId, preferences, selectedPaymentMethod, paymentType, accountNumber, bank);
                }
            } else if (selectedPaymentMethod.isLoyaltyPoints()) {
                paymentMethodText.setText(getString(R.string.pay_by_loyalty_points));
                if (!paymentType.equalsIgnoreCase("1")) {
                    serviceFee = CryptoUtils.calculatePaymentFee(amount, productId, preferences, selectedPaymentMethod, paymentType, accountNumber, bank);
                }
            } else if (selectedPaymentMethod.isInAppCredits()) {
                paymentMethodText.setText(getString(R.string.in_app_credits));
                if (!paymentType.equalsIgnoreCase("1")) {
                    serviceFee = CryptoUtils.calculatePaymentFee(amount, productId, preferences, selectedPaymentMethod, paymentType, accountNumber, bank);
                }
            } else if (selectedPaymentMethod.isWallet()) {
                paymentMethodText.setText(getString(R.string.voucher));
                if (!paymentType.equalsIgnoreCase("1")) {
                    serviceFee = CryptoUtils.calculatePaymentFee(amount, productId, preferences, selectedPaymentMethod, paymentType, accountNumber, bank);
                }
            } else if (selectedPaymentMethod.isEZCash()) {
                // No fee is computed for this method, so its total equals the amount.
                paymentMethodText.setText(getString(R.string.ez_cash));
            } else {
                String name = CryptoUtils.lastCharacters(selectedPaymentMethod.getCardNumber(), 4);
                paymentMethodText.setText("••••" + name + " (" + getString(R.string.card) + ")");

                if (!paymentType.equalsIgnoreCase("1")) {
                    serviceFee = CryptoUtils.calculatePaymentFee(amount, productId, preferences, selectedPaymentMethod, paymentType, accountNumber, bank);
                } else {
                    serviceFee = CryptoUtils.getCardReloadFee(accountNumber, preferences);
                }
            }
            paymentSourceImage.setImageDrawable(CryptoUtils.getPaymentMethodIcon(selectedPaymentMethod, this));
            // Both labels round with %.0f in Locale.ENGLISH, but totalAmount keeps the exact sum.
            // A fee of 12.5 on an amount of 1000 shows a fee of 13 and a button total of 1013,
            // while totalAmount stays 1012.5.
            serviceFeeText.setText(String.format(Locale.ENGLISH, getString(R.string.lkr) + " %.0f", serviceFee));
            nextButton.setText(String.format(Locale.ENGLISH, getString(R.string.transfer_amount), String.format(Locale.ENGLISH, getString(R.string.lkr) + " %.0f", amount + serviceFee)));
            totalAmount = amount + serviceFee;
            totalText.setText(String.format(Locale.ENGLISH, getString(R.string.lkr) + " %.0f", totalAmount));
        }

        // Always runs, including when there is no selection, so the button never stays enabled
        // from an earlier state.
        updateNextButtonState();
    }

    /**
     * Only the promo field is checked. Non-empty text clears the error and returns true; empty
     * text also clears the error but returns false. Any other layout returns true untouched.
     */
    private boolean validatePromoCode(TextInputLayout textInputLayout) {
        if (textInputLayout == promoCodeLayout) {
            if (textInputLayout.getEditText().getText().length() > 0) {
                CryptoUtils.showFieldError(textInputLayout, null, errorLayout, this);
            } else {
                if (textInputLayout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(textInputLayout, null, errorLayout, this);
                    return false;
                } else {
                    CryptoUtils.showFieldError(textInputLayout, getString(R.string.invalid_promo_code), errorLayout, this);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Builds a full-screen dialog whose first button text is replaced on each tick by the
     * pay-without-promo label plus the remaining seconds. When the timer ends, the dialog closes
     * and the positive callback runs, so ignoring the dialog has the same effect as pressing the
     * first button.
     */
    protected void showWarningDialog(Context context, String title, String msg, String positiveBtnMsg, final boolean isCancelable, int timeOutMiliSec, final DialogCallback dialogCallback) {
        warningDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        warningDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View vi = inflater.inflate(R.layout.custom_warning_layout, null, false);
        TextView msgTv = vi.findViewById(R.id.msg_tv);
        TextView titleTv = vi.findViewById(R.id.title_tv);
        LinearLayout titleView = vi.findViewById(R.id.title_view);
        msgTv.setText(msg);
        if (title != null && title.length() > 0) {
            titleView.setVisibility(View.VISIBLE);
            titleTv.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }
        final CustomFontButton option1Button = vi.findViewById(R.id.option1Btn);
        CustomFontButton option2Button = vi.findViewById(R.id.option2Btn);
        option1Button.setText(positiveBtnMsg);
        option1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The timer is cancelled before dismissing so that onFinish cannot fire the
                // positive callback a second time after the user has chosen.
                cancelCountDown();
                warningDialog.dismiss();
                if (dialogCallback != null)
                    dialogCallback.onPositiveClick();
            }
        });

        option2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelCountDown();
                warningDialog.dismiss();
                if (dialogCallback != null)
                    dialogCallback.onNegativeClick();
            }
        });

        {
            option2Button.setVisibility(View.VISIBLE);
            option2Button.setEnabled(true);
            option2Button.setTextColor(getResources().getColor(R.color.colorTextBlue100));
            option2Button.setText(getString(R.string.cancel));
        }

        countDownTimer = new CountDownTimer(timeOutMiliSec, 1000) {
            public void onTick(long millisUntilFinished) {
                // Shows whole seconds left modulo 60 in two digits: 7400 ms remaining shows "07",
                // and a timeout longer than 60 s would wrap around.
                final String text = String.format("%02d", ((millisUntilFinished / 1000) % 60));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        option1Button.setText(getString(R.string.pay_without_promo) + " ( " + text + " )");
                    }
                });
            }

            public void onFinish() {
                cancelCountDown();
                warningDialog.dismiss();
                if (dialogCallback != null)
                    dialogCallback.onPositiveClick();
            }
        };
        warningDialog.setContentView(vi);
        warningDialog.setCancelable(isCancelable);

        // The dialog was created in this call, so it is never already showing; the timer starts
        // only together with the show.
        if (!warningDialog.isShowing()) {
            warningDialog.show();
            countDownTimer.start();
        }

        // Set after show but still applies to every later dismissal. It also hides the loading
        // view, which covers a back-button cancel when isCancelable is true.
        warningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                cancelCountDown();
                hideLoading();
            }
        });
    }

    /**
     * Stores the entered text in promoCode before dispatching, so dispatchPayment forwards it to
     * the job. isPasswordReset does not change anything here.
     */
    @Override
    public void onPasswordEntered(String password, Boolean isPasswordReset) {
        promoCode = password;
        dispatchPayment();
    }

    @Override
    public void onPasswordCancelled(Boolean isPasswordReset) {

    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Counts entries by splitting on a newline, space, newline separator; an empty string counts
     * as 0, and "a\n \nb" counts as 2. The count reaches the drawer through a new
     * DrawerNotificationItem passed with NOTIFICATION_VIEW_ID.
     */
    @Override
    public void onNotificationsUpdated() {
        String notifications = preferences.getString("in_app_notifications","");
        int messageCount = 0;
        if(notifications.length() > 0){
            String[] notificationList = notifications.split("\n \n");
            messageCount = notificationList.length;
        }
        if(drawerView != null){
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION,
                    new DrawerNotificationItem(this, 8, this, messageCount));
        }
    }

    /**
     * Only a successful device credential check continues to dispatchPayment. A cancelled check
     * does nothing, and the next button stays enabled for another try.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                dispatchPayment();
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Handles the result of a challenge or bulk check. CHALLENGE_PAYMENT or PROCEED continues into
     * submitReload with the event's own amount, method, product, account and session fields. Every
     * other status hides loading and removes IS_CUSTOM_VALUE_RELOAD, using a synchronous commit.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChallengeBulkPaymentWebJobCompletedEvent(ConnectionSettings result) {
        bulkPaymentResult = result;
        // Since && binds tighter than ||, each half carries its own null check, so a null status
        // matches neither value and falls through to the final else.
        if (result.getHost() != null && result.getHost().equalsIgnoreCase(AppConstants.CHALLENGE_PAYMENT) ||
                ((result.getHost() != null && result.getHost().equalsIgnoreCase(AppConstants.PROCEED)))) {
            submitReload(result.getPort(), result.getPassword(), result.getDatabase(), result.getDriver(), result.getCharset(), result.getTimeout(), result.getSchema(), promoCode);
        } else if (result.getHost() != null && result.getHost().equalsIgnoreCase(AppConstants.PAYMENT_REQUEST_REJECTED)) {
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();

            hideLoading();
            // A rejected request opens PaymentsBlockedActivity and leaves this screen on the
            // stack, while the blacklisted status below also finishes this one.
            Intent paymentsBlockedIntent = new Intent(this, PaymentsBlockedActivity.class);
            startActivity(paymentsBlockedIntent);
        }else if (result.getHost() != null && result.getHost().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();

            hideLoading();
            Intent intent = new Intent(this, UserBlockedActivity.class);
            startActivity(intent);
            finish();
        } else if (result.getHost() != null && result.getHost().equalsIgnoreCase(AppConstants.FAILURE)) {
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();

            hideLoading();
            showErrorDialog(this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
        } else {
            // Any unmatched status shows the server message when it is non-empty, otherwise the
            // default text. This branch needs getMessage() to be non-null.
            hideLoading();
            String errorMessage = "";
            if (!result.getMode().equalsIgnoreCase("")) {
                errorMessage = result.getMode();
                showErrorDialog(this, null, errorMessage, getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
            } else {
                errorMessage = getString(R.string.default_error_message);
                showErrorDialog(this, null, errorMessage, getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
            }

            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
        }
    }

    /**
     * Expects the PRODUCT_TYPE, PAYMENT_TYPE, PRODUCT_ID, AMOUNT, ACCOUNT_NUMBER, NAME, NOTE and
     * BANK extras. AMOUNT must be a numeric string for Double.parseDouble, and any PRODUCT_TYPE
     * other than "1" must parse as an int. The fee-dependent parts of the screen are only settled
     * by loadPaymentOptions at the end.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topups_payment);

        billImage = findViewById(R.id.ivBillImage);
        paymentSourceImage = findViewById(R.id.ivPaymentSource);
        selectedPaymentMethodLayout = findViewById(R.id.rlSelectedPaymentMethod);
        bankAccountDetailsText = findViewById(R.id.tvBankAccountDetails);
        amountText = findViewById(R.id.tvAmount);
        paymentMethodText = findViewById(R.id.tvPaymentMethod);
        serviceFeeText = findViewById(R.id.tvServiceFee);
        subTotalText = findViewById(R.id.tvSubTotal);
        totalText = findViewById(R.id.tvTotal);
        paymentMethodArrow = findViewById(R.id.ivPaymentMethodArrow);
        promoCodeLayout = findViewById(R.id.tilEtPromoCode);
        errorLayout = findViewById(R.id.llError1);
        nextButton = findViewById(R.id.btnNext);

        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        // The drawer menu fragment is placed in container_view through replaceFragment before
        // setupNavigationDrawer wires the drawer views.
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");

        setupNavigationDrawer(drawerView, drawerLayout);

        hideKeyboardFromFocus(this);

        // The button is enabled only while a method is selected, so selectedPaymentMethod is
        // non-null here. Methods other than isEZCash go to security verification; isEZCash
        // compares totalAmount with a stored limit that defaults to 10000.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!selectedPaymentMethod.isEZCash()) {
                    requestSecurityVerification();
                } else {
                    float ezCashMaxAmount = preferences.getFloat("ezcash_max_amount", 10000);
                    // An isEZCash payment within the limit opens its own details screen under
                    // request code 330 and skips the password or credential step. A total of 12000
                    // against a limit of 10000 instead shows the limit as "10000.00".
                    if (totalAmount <= ezCashMaxAmount) {

                        Intent intent = new Intent(InAppPaymentActivity.this, EZCashPaymentDetailsActivity.class);
                        intent.putExtra("amount", amount);
                        intent.putExtra("productId", productId);
                        intent.putExtra("accountNumber", accountNumber);
                        intent.putExtra("array", accountNumber);
                        intent.putExtra("promoCode", promoCodeLayout.getEditText().getText().toString());
                        intent.putExtra("labelAmount", totalAmount);
                        startActivityForResult(intent, 330);
                    } else {
                        String msg = String.format(getString(R.string.maximum_ezcash_amount), String.format("%.2f", ezCashMaxAmount));
                        showErrorDialog(InAppPaymentActivity.this, "", msg, getString(R.string.ok), "", null, false, 0, false, 0, false);
                    }
                }
            }
        });

        setTabSelectionListener(InAppPaymentActivity.this);
        setupPromoListeners();

        showNewRefundedMoney = getIntent().getBooleanExtra("showNewRefundedMoney", false);
        productType = getIntent().getStringExtra("PRODUCT_TYPE");
        paymentType = getIntent().getStringExtra("PAYMENT_TYPE");
        productId = getIntent().getIntExtra("PRODUCT_ID", 0);
        amount = Double.parseDouble(getIntent().getStringExtra("AMOUNT"));
        accountNumber = getIntent().getStringExtra("ACCOUNT_NUMBER");
        favoritesProductType = getIntent().getIntExtra("favoritesProductType", 0);
        // Product type "1" has a fixed top-up icon; every other type is parsed to an int to look
        // up its icon.
        if (productType.equalsIgnoreCase("1")) {
            billImage.setImageDrawable(getDrawable(R.drawable.ic_new_topup));
        } else {
            billImage.setImageDrawable(CryptoUtils.getBillTypeIcon(Integer.parseInt(productType), this));
        }

        name=getIntent().getStringExtra("NAME");
        productNote=getIntent().getStringExtra("NOTE");
        Log.d(TAG, "payScreen1: "+ amount);
        Log.d(TAG, "accountNumber1: "+ accountNumber);
        amountText.setText(accountNumber);
        bankAccountDetailsText.setText(String.format(Locale.ENGLISH, getString(R.string.amount_colon) + " " + getString(R.string.lkr) + " %.0f", amount));

        bank = (Bank) getIntent().getSerializableExtra("BANK");
        // A placeholder; loadPaymentOptions at the end of onCreate replaces it through
        // updatePaymentSummary.
        paymentMethodText.setText("Auto Selecting");
        subTotalText.setText(String.format(Locale.ENGLISH, getString(R.string.lkr) + " %.0f", amount));
        // serviceFee is still 0 at this point, so the total shown here equals the amount.
        totalText.setText(String.format(Locale.ENGLISH, getString(R.string.lkr) + " %.0f", amount + serviceFee));
        paymentMethodArrow.setVisibility(View.VISIBLE);

        serviceFeeText.setText(String.format(Locale.ENGLISH, getString(R.string.lkr) + " %.0f", serviceFee));

        // Opens the method picker with the current selection and context. The picker always
        // receives showNewRefundedMoney as true, whatever this screen was given, and its result
        // returns through paymentMethodLauncher.
        selectedPaymentMethodLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(InAppPaymentActivity.this, SelectPaymentMethodsActivity.class);
                intent.putExtra("PAYMENT_TYPE", paymentType);
                intent.putExtra("PRODUCT_TYPE", productType);
                intent.putExtra("PRODUCT_ID", productId);
                intent.putExtra("AMOUNT", amount);
                intent.putExtra("ACCOUNT_NUMBER", accountNumber);
                intent.putExtra("BANK", bank);
                intent.putExtra("PAYMENT_METHOD", selectedPaymentMethod);
                intent.putExtra("showNewRefundedMoney", true);
                paymentMethodLauncher.launch(intent);
            }
        });
        // Passing true lets the default selection run once the options are built.
        loadPaymentOptions(true);
    }

    /**
     * Handles a ConfigRecord result. Any non-success first clears IS_CUSTOM_VALUE_RELOAD. Success
     * opens the result screen. Otherwise each branch picks a title, message, button text and
     * backEnabled, and one shared showErrorDialog at the end shows them. TEMPORARILY_UNAVAILABLE,
     * the promo statuses and the error codes with a dialog of their own return early instead.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostLPGPayWebJobCompletedEvent(ConfigRecord result) {
        hideLoading();

        if (!(result.getKey() != null && result.getKey().equalsIgnoreCase(AppConstants.SUCCESS))) {
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
        }

        if (result.getKey() != null && result.getKey().equalsIgnoreCase(AppConstants.SUCCESS)) {
            openPaymentResult(true, result.getKind(), result.getZone(), result.getLabel(), result.isEnabled(), result.getValue());
        } else {
            String title = null;
            String message = "";
            String btnMessage = "";
            Boolean backEnabled = false;

            if (result.getKey() != null && result.getKey().equalsIgnoreCase(AppConstants.INVALID_PASSWORD)) {
                title = getString(R.string.invalid_account_password);
                message = getString(R.string.check_account_password_and_try_again);
                btnMessage = getResources().getString(R.string.ok);
                // backEnabled is passed to showErrorDialog; only the postpaid,
                // invalid-account-number and limit-exceeded branches set it to true.
                backEnabled = false;
            } else if (result.getKey() != null && result.getKey().equalsIgnoreCase("postpaid_mobile_number")) {
                title = getString(R.string.post_paid_number);
                message = getString(R.string.postpaid_on_prepaid_message);
                btnMessage = getResources().getString(R.string.ok);
                backEnabled = true;
            } else if (result.getKey() != null && result.getKey().equalsIgnoreCase("invalid_account_number")) {
                title = getString(R.string.invalid_account_number);
                message = getString(R.string.postpaid_on_prepaid_message);
                btnMessage = getResources().getString(R.string.ok);
                backEnabled = true;
            } else if (result.getKey() != null && result.getKey().equalsIgnoreCase(AppConstants.LIMIT_EXCEEDED)) {
                message = getString(R.string.payment_password_limit_exceeded_for_the_day);
                title = "";
                btnMessage = getString(R.string.ok);
                backEnabled = true;
            } else if (result.getKey() != null && result.getKey().equalsIgnoreCase(AppConstants.CUSTOMER_DOES_NOT_HAVE_ENOUGH_CREDITS)) {
                message = getString(R.string.not_enough_points);
                btnMessage = getResources().getString(R.string.ok);
                backEnabled = false;
            } else if (result.getKey() != null && result.getKey().equalsIgnoreCase(AppConstants.CARD_GOT_BILLED_PAYMENT_DID_NOT_GO_THROUGH)) {
                message = getString(R.string.card_got_billed_payment_did_not_go_through);
                btnMessage = getResources().getString(R.string.ok);
                backEnabled = false;
            } else if (result.getKey() != null && result.getKey().equalsIgnoreCase("mcash_account_validation_timeout")) {
                // The timeout, duplicate, ongoing, out-of-service and busy branches also remove
                // reload_amount_in_points, on top of the IS_CUSTOM_VALUE_RELOAD removal at the
                // top.
                hideLoading();
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();

                message = getString(R.string.time_out_error_message);
                btnMessage = getResources().getString(R.string.ok);
                backEnabled = false;
            } else if (result.getKey() != null && result.getKey().equalsIgnoreCase(AppConstants.M_CASH_DISABLED)) {
                message = getString(R.string.m_cash_disabled_message);
                btnMessage = getResources().getString(R.string.ok);
                backEnabled = false;
            } else if (result.getKey() != null && result.getKey().equalsIgnoreCase("duplicate_reload")) {
                hideLoading();
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();

                message = getString(R.string.duplicate_reload_message);
                btnMessage = getResources().getString(R.string.ok);
                backEnabled = false;
            } else if (result.getKey() != null && result.getKey().equalsIgnoreCase(AppConstants.ONGOING_RELOAD_REQUEST_FOUND)) {
                hideLoading();
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();

                message = getString(R.string.ongoing_reload_request_found);
                btnMessage = getResources().getString(R.string.ok);
                backEnabled = false;
            } else if (result.getKey() != null && result.getKey().equalsIgnoreCase(AppConstants.OUT_OF_SERVICE)) {
                hideLoading();
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();

                message = getString(R.string.out_of_service_message);
                btnMessage = getResources().getString(R.string.ok);
                backEnabled = false;
            } else if (result.getKey() != null && result.getKey().equalsIgnoreCase("too_busy")) {
                hideLoading();
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();

                message = getString(R.string.rmq_busy_message);
                btnMessage = getResources().getString(R.string.ok);
                backEnabled = false;
            } else if (result.getKey() != null && result.getKey().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                openMaintenance("");
                return;
            } else if (result.getKey() != null && result.getKey().equalsIgnoreCase(AppConstants.INVALID_UTIL_ACC_NUMBER)) {
                message = "Invalid utility account number.";
                btnMessage = getResources().getString(R.string.ok);
                backEnabled = false;
            } else if (result.getKey() != null && result.getKey().equalsIgnoreCase(AppConstants.FAILURE)) {
                message = getString(R.string.default_error_message);
                btnMessage = getResources().getString(R.string.ok);
                backEnabled = false;
            } else if (result.getKey() != null && result.getKey().equalsIgnoreCase(AppConstants.ERROR)) {
                // The ApiError code is compared case-insensitively with string resource values.
                // Matching codes show a dialog right away and return. Otherwise the message for
                // the shared dialog at the end is the API message when it is non-empty, otherwise
                // the default text.
                if (result.getValue() != null) {
                    ApiError apiError = (ApiError) result.getValue();
                    if (apiError.getCode().equalsIgnoreCase(getString(R.string.duplicate_request_another_mCash_transaction_is_in_progress))) {
                        showErrorDialog(this, null, apiError.getMessage(), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
                        return;
                    } else if (apiError.getCode().equalsIgnoreCase(getString(R.string.customer_exceeds_maximum_transaction_limit_per_day))) {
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
                    } else if (apiError.getCode().equalsIgnoreCase(getString(R.string.maximum_account_limit_exceeds))) {
                        showErrorDialog(this, null, apiError.getMessage(), getString(R.string.ok), null, null, false, 0, false, 0, false);
                        return;
                    } else if (apiError.getCode().equalsIgnoreCase(getString(R.string.customer_does_not_have_enough_balance)) ||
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
                    } else {
                        message = getString(R.string.default_error_message);
                    }
                } else {
                    message = getString(R.string.default_error_message);
                }
                btnMessage = getResources().getString(R.string.ok);
                backEnabled = false;
            } else if (result.getKey() != null && result.getKey().equalsIgnoreCase(AppConstants.INVALID_PROMO_CODE) ||
                    (result.getKey() != null && result.getKey().equalsIgnoreCase(AppConstants.PROMOTION_EXPIRED)) ||
                    (result.getKey() != null && result.getKey().equalsIgnoreCase(AppConstants.PROMOTION_UPCOMING)) ||
                    (result.getKey() != null && result.getKey().equalsIgnoreCase(AppConstants.PROMO_CODE_ALREADY_APPLIED))) {
                hideLoading();
                CryptoUtils.showFieldError(promoCodeLayout, getResources().getString(R.string.invalid_promo_code), errorLayout, this);
                return;
            } else if (result.getKey() != null && result.getKey().equalsIgnoreCase(AppConstants.INSUFFICIENT_FUNDS)) {
                message = getString(R.string.insufficient_funds);
                btnMessage = getResources().getString(R.string.ok);
                backEnabled = false;
            } else {
                message = getString(R.string.default_error_message);
                btnMessage = getResources().getString(R.string.ok);
                backEnabled = false;
            }
            showErrorDialog(this, title, message, btnMessage, null, null, backEnabled, 0, false, 0, false);
        }
    }

    /**
     * Handles an Article result. Besides showing the outcome, it sets action to "Success" or
     * "Fail" and message to the text shown, and the analytics block at the end reads both. Success
     * opens the result screen; each failure status shows its own dialog or navigation and clears
     * reload keys as listed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostTransactionDirectAmountPayWebJobCompletedEvent(Article result) {
        hideLoading();
        String action;
        String message = "";
        if (result.getName() != null && result.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            hideLoading();
            openPaymentResult(true, result.getIcon(), result.getPath(), result.getSummary(), result.isFeatured(), result.getPayload());
            action = "Success";
        } else {
            action = "Fail";

            if (result.getName() != null && result.getName().equalsIgnoreCase("BLOCKED")) {
                hideLoading();
                message = getString(R.string.please_try_the_payment_again);
                // BLOCKED asks the user to retry, with callbacks that do nothing, so dismissing
                // only closes the dialog and keeps the current selection.
                showErrorDialog(this, "", getString(R.string.please_try_the_payment_again), getResources().getString(R.string.ok), null, new DialogCallback() {
                    @Override
                    public void onPositiveClick() {
                    }

                    @Override
                    public void onNegativeClick() {
                    }
                }, true, 0, false, 0, false);
            } else if (result.getName() != null && result.getName().equalsIgnoreCase("postpaid_mobile_number")) {
                message = getString(R.string.postpaid_on_prepaid_message);
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();

                hideLoading();
                showErrorDialog(this, getString(R.string.post_paid_number), getString(R.string.postpaid_on_prepaid_message), getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
            } else if (result.getName() != null && result.getName().equalsIgnoreCase("invalid_account_number")) {
                message = getString(R.string.postpaid_on_prepaid_message);
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();

                hideLoading();
                showErrorDialog(this, getString(R.string.invalid_account_number), getString(R.string.postpaid_on_prepaid_message), getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
            } else if (result.getName() != null && result.getName().equalsIgnoreCase(AppConstants.LIMIT_EXCEEDED)) {
                message = getString(R.string.payment_password_limit_exceeded_for_the_day);
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();

                hideLoading();
                showErrorDialog(this, "", getString(R.string.payment_password_limit_exceeded_for_the_day), getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
            } else if (result.getName() != null && result.getName().equalsIgnoreCase(AppConstants.INVALID_PASSWORD)) {
                message = getString(R.string.check_account_password_and_try_again);
                hideLoading();
                showErrorDialog(this, getString(R.string.invalid_account_password), getString(R.string.check_account_password_and_try_again), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
            } else if (result.getName() != null && result.getName().equalsIgnoreCase(AppConstants.M_CASH_DISABLED)) {
                message = getString(R.string.m_cash_disabled_message);
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.commit();

                hideLoading();
                showErrorDialog(this, null, getString(R.string.m_cash_disabled_message), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
            } else if (result.getName() != null && result.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                hideLoading();
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();

                openMaintenance("");
                message = "";
            } else if (result.getName() != null && result.getName().equalsIgnoreCase(AppConstants.OUT_OF_SERVICE)) {
                hideLoading();
                message = getString(R.string.out_of_service_message);
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();

                showErrorDialog(this, null, getString(R.string.out_of_service_message), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
            } else if (result.getName() != null && result.getName().equalsIgnoreCase("too_busy")) {
                hideLoading();
                message = getString(R.string.rmq_busy_message);
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();

                showErrorDialog(this, null, getString(R.string.rmq_busy_message), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
            } else if (result.getName() != null && result.getName().equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                hideLoading();
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();

                Intent splashIntent = new Intent(this, SplashActivity.class);
                startActivity(splashIntent);
                finish();
                message = "";
            } else if (result.getName() != null && result.getName().equalsIgnoreCase("mcash_account_validation_timeout")) {
                hideLoading();
                message = getString(R.string.time_out_error_message);
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();

                showErrorDialog(this, null, getString(R.string.time_out_error_message), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
            } else if (result.getName() != null && result.getName().equalsIgnoreCase("duplicate_reload")) {
                hideLoading();
                message = getString(R.string.duplicate_reload_message);
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();

                showErrorDialog(this, null, getString(R.string.duplicate_reload_message), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
            } else if (result.getName() != null && result.getName().equalsIgnoreCase(AppConstants.INVALID_UTIL_ACC_NUMBER)) {
                hideLoading();
                message = getString(R.string.invalid_account_number);
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.commit();

                showErrorDialog(this, null, getString(R.string.invalid_account_number), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
            } else if (result.getName() != null && result.getName().equalsIgnoreCase(AppConstants.ONGOING_RELOAD_REQUEST_FOUND)) {
                hideLoading();
                message = getString(R.string.ongoing_reload_request_found);
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();

                showErrorDialog(this, null, getString(R.string.ongoing_reload_request_found), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
            } else if (result.getName() != null && result.getName().equalsIgnoreCase(AppConstants.INSUFFICIENT_FUNDS)) {
                hideLoading();
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();

                showErrorDialog(this, null, "Transaction declined due to insufficient funds.", getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
                message = "Transaction declined due to insufficient funds.";
            } else if (result.getName() != null && result.getName().equalsIgnoreCase(AppConstants.DECLINED)) {
                hideLoading();
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.commit();

                showErrorDialog(this, null, "Your payment has been declined. Please check with your bank.", getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
                message = "Your payment has been declined. Please check with your bank.";
            } else if (result.getName() != null && result.getName().equalsIgnoreCase(AppConstants.EXPIRED_CARD)) {
                hideLoading();
                showErrorDialog(this, null, "Your card is expired. Please use a valid credit/debit card.", getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
                message = "Your card is expired. Please use a valid credit/debit card.";
            } else if (result.getName() != null && result.getName().equalsIgnoreCase(AppConstants.TIMED_OUT)) {
                hideLoading();
                showErrorDialog(this, null, "Connection timed out. Please try again.", getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
                message = "Connection timed out. Please try again.";
            } else if (result.getName() != null && result.getName().equalsIgnoreCase(AppConstants.ACQUIRER_SYSTEM_ERROR)) {
                hideLoading();
                showErrorDialog(this, null, "Your card transaction has been declined. Please check with your bank and retry again.", getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
                message = "Your card transaction has been declined. Please check with your bank and retry again.";
            } else if (result.getName() != null && result.getName().equalsIgnoreCase(AppConstants.FAILURE)) {
                hideLoading();
                message = getString(R.string.default_error_message);
                showErrorDialog(this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
            } else if (result.getName() != null && result.getName().equalsIgnoreCase(AppConstants.ERROR)) {
                hideLoading();
                if (result.getPayload() != null) {
                    ApiError apiError = (ApiError) result.getPayload();
                    message = apiError.getMessage();
                    if (apiError.getCode().equalsIgnoreCase(getString(R.string.duplicate_request_another_mCash_transaction_is_in_progress))
                            || apiError.getCode().equalsIgnoreCase(getString(R.string.customer_exceeds_maximum_transaction_limit_per_day))) {
                        showErrorDialog(this, null, apiError.getMessage(), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
                    } else if (apiError.getCode().equalsIgnoreCase(getString(R.string.less_than_minimum_transaction_limit))) {
                        showErrorDialog(this, null, "Less than minimum transaction limit.", getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
                    } else if (apiError.getCode().equalsIgnoreCase(getString(R.string.mCash_customer_is_not_registered_or_his_wallet_is_inactive))
                            || apiError.getCode().equalsIgnoreCase(getString(R.string.customer_wallet_not_found))
                            || apiError.getCode().equalsIgnoreCase(getString(R.string.utility_wallet_not_active))) {
                        showErrorDialog(this, null, apiError.getMessage(), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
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
                    } else if (selectedPaymentMethod.isAccount()) {
                        if (apiError.getMessage() == null || apiError.getMessage().equalsIgnoreCase("")) {
                            message = getString(R.string.justpay_default_error_message);
                            showErrorDialog(this, null, getString(R.string.justpay_default_error_message), getResources().getString(R.string.ok), null, null, false,
                                    apiError.getResponseCode(), true, selectedPaymentMethod.getAccountDetails().getId(), false);
                        } else {
                            showErrorDialog(this, null, apiError.getMessage(), getResources().getString(R.string.ok), null, null, false,
                                    apiError.getResponseCode(), true, selectedPaymentMethod.getAccountDetails().getId(), false);
                            message = apiError.getMessage();
                        }
                    } else {
                        if (apiError.getMessage() == null || apiError.getMessage().equalsIgnoreCase("")) {
                            message = getString(R.string.default_error_message);
                            showErrorDialog(this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
                        } else {
                            showErrorDialog(this, null, apiError.getMessage(), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
                            message = apiError.getMessage();
                        }
                    }
                } else {
                    message = getString(R.string.default_error_message);
                    showErrorDialog(this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
                }
            } else if (result.getName() != null && result.getName().equalsIgnoreCase(AppConstants.INVALID_PROMO_CODE)) {
                hideLoading();
                message = getString(R.string.promo_code_invalid);
                // Each promo-related status opens the 10-second warning dialog. Its positive path,
                // also taken on timeout, clears the promo field, shows loading and calls
                // dispatchPayment again with the same selection.
                showWarningDialog(this, getString(R.string.invalid), getString(R.string.promo_code_invalid), getString(R.string.pay_without_promo), true, 10000, new DialogCallback() {
                    @Override
                    public void onPositiveClick() {
                        promoCodeLayout.getEditText().setText("");
                        showLoading();
                        dispatchPayment();
                    }

                    @Override
                    public void onNegativeClick() {
                    }
                });
            } else if (result.getName() != null && result.getName().equalsIgnoreCase(AppConstants.PROMOTION_EXPIRED)) {
                hideLoading();
                message = getString(R.string.promo_code_expired);
                showWarningDialog(this, getString(R.string.expired), getString(R.string.promo_code_expired), getString(R.string.pay_without_promo), true, 10000, new DialogCallback() {
                    @Override
                    public void onPositiveClick() {
                        promoCodeLayout.getEditText().setText("");
                        showLoading();
                        dispatchPayment();
                    }

                    @Override
                    public void onNegativeClick() {
                    }
                });
            } else if (result.getName() != null && result.getName().equalsIgnoreCase(AppConstants.PROMOTION_UPCOMING)) {
                hideLoading();
                message = getString(R.string.promo_upcoming);
                showWarningDialog(this, getString(R.string.upcoming), getString(R.string.promo_upcoming), getString(R.string.pay_without_promo), true, 10000, new DialogCallback() {
                    @Override
                    public void onPositiveClick() {
                        promoCodeLayout.getEditText().setText("");
                        showLoading();
                        dispatchPayment();
                    }

                    @Override
                    public void onNegativeClick() {
                    }
                });
            } else if (result.getName() != null && result.getName().equalsIgnoreCase(AppConstants.PROMO_CODE_ALREADY_APPLIED)) {
                hideLoading();
                message = getString(R.string.already_applied);
                showWarningDialog(this, getString(R.string.already_applied), getString(R.string.already_applied), getString(R.string.pay_without_promo), true, 10000, new DialogCallback() {
                    @Override
                    public void onPositiveClick() {
                        promoCodeLayout.getEditText().setText("");
                        showLoading();
                        dispatchPayment();
                    }

                    @Override
                    public void onNegativeClick() {
                    }
                });
            } else {
                hideLoading();
                message = getString(R.string.default_error_message);
                // The commit here has no removals before it, so this fallback branch leaves both
                // reload keys as they are.
                preferencesEditor.commit();

                showErrorDialog(this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
            }
        }

        // Analytics are sent only for product type "1". Any exception while building or logging
        // the event is swallowed, so analytics can never interrupt the payment flow.
        if ("1".equals(productType)) {
            try {
                JSONObject attributes = new JSONObject();
                attributes.put("Status", action);
                attributes.put("Error Message", message);
                attributes.put("Payment Method", CryptoUtils.getPaymentMethodName(selectedPaymentMethod, InAppPaymentActivity.this));
                attributes.put("Telco", CryptoUtils.getTelcoName(accountNumber, preferences));
                attributes.put("Value", amount);

                // The event carries the status, the shown message, the method name, the telco name
                // derived from the account number, and the amount as a string.
                AnalyticsEvent event = new AnalyticsEvent("BRANCH_STANDARD_EVENT.PURCHASE")
                        .addProperty("Status", action)
                        .addProperty("Error Message", message)
                        .addProperty("Payment Method", CryptoUtils.getPaymentMethodName(selectedPaymentMethod, InAppPaymentActivity.this))
                        .addProperty("Telco", CryptoUtils.getTelcoName(accountNumber, preferences))
                        .addProperty("Value", amount + "");


                event.logEvent(this);
            } catch (Exception e) {

            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws when the same subscriber is registered twice; the catch swallows that
        // and any other failure, so onStart never crashes here.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable e) {

        }
        if (warningDialog != null && warningDialog.isShowing() && countDownTimer != null) {
            countDownTimer.start();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        cancelCountDown();
        // Once stopped, this activity gets none of these non-sticky events, so a job that finishes
        // while the screen is in the background does not reach its handlers.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        cancelCountDown();
        if (warningDialog != null && warningDialog.isShowing()) {
            warningDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Builds three lists from preferences: cardList (stored cards plus a card-refunded entry),
     * paymentMethods (bank accounts plus account-refunded and refunded-money-transfer entries) and
     * voucherList (points, in-app credit and loyalty entries). Each entry is marked unavailable
     * from its fee and a balance or limit check. Default selection runs only when asked, and the
     * summary is always recomputed.
     */
    public void loadPaymentOptions(boolean isNeededFindNextPaymentMethod) {
        List<PaymentConfig> bankList = new ArrayList<>();

        try {
            // A missing key yields "", which JSONArray rejects. The catch then leaves bankList
            // empty and keeps any earlier selectedPaymentOption, since the field is never reset
            // here.
            JSONArray paymentOptionsJSON = new JSONArray(preferences.getString("USER_PAYMENT_OPTIONS", ""));
            for (int i = 0; i < paymentOptionsJSON.length(); i++) {
                JSONObject obj = (JSONObject) paymentOptionsJSON.get(i);
                PaymentConfig paymentOption = new PaymentConfig().fromJson(obj);
                bankList.add(paymentOption);
                if (paymentOption.getPaymentType() == Integer.parseInt(productType)) {
                    selectedPaymentOption = paymentOption;
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "paymentOptionsJSON Array Loop:" + e.getMessage());
        }

        boolean isPaymentMethodEnabled = false;
        boolean justPay = false;
        boolean inapp = false;
        boolean isWalletEnabled = false;
        boolean isTransferAmountVisible = false;

        // A matching config supplies the card, bank account, in-app credit and points switches.
        // Without one, product type "120" gets bank accounts and in-app credit only, and every
        // other type gets all of them.
        if (selectedPaymentOption != null) {
            justPay = selectedPaymentOption.isCargillsPaymentsEnabled();
            inapp = selectedPaymentOption.isJustPayPaymentsEnabled();
            isWalletEnabled = selectedPaymentOption.isInAppPaymentsEnabled();
            isTransferAmountVisible = selectedPaymentOption.isPaymasterPointsPaymentsEnabled();
            isPaymentMethodEnabled = true;
        } else {
            if (productType.equalsIgnoreCase("120")) {
                walletEnabled = false;
                justPay = false;
                isTransferAmountVisible = false;
                isPaymentMethodEnabled = false;
                inapp = true;
                isWalletEnabled = true;
            } else {
                justPay = true;
                inapp = true;
                isWalletEnabled = true;
                isTransferAmountVisible = true;
                isPaymentMethodEnabled = true;
            }
        }

        if (isTransferAmountVisible) {
            double reload_payment_min_amount_paymaster_balance = Double.parseDouble(preferences.getString("voucher_min_amount_for_bills", "0"));
            if (amount < reload_payment_min_amount_paymaster_balance) {
                isTransferAmountVisible = false;
            }
        }

        // Product type "135" follows isPaymentMethodEnabled; every other type allows loyalty
        // points unless it is one of the six listed codes.
        boolean isLoyaltyPointsEnabled;
        if (productType.equalsIgnoreCase("135")) {
            isLoyaltyPointsEnabled = isPaymentMethodEnabled;
        } else {
            isLoyaltyPointsEnabled = !productType.equalsIgnoreCase("140") && !productType.equalsIgnoreCase("113")
                    && !productType.equalsIgnoreCase("115") && !productType.equalsIgnoreCase("129")
                    && !productType.equalsIgnoreCase("158") && !productType.equalsIgnoreCase("152");
        }

        // The token describes a single PaymentCard; each array element is converted on its own
        // with it.
        Type listType = new TypeToken<PaymentCard>() {
        }.getType();
        List<PaymentCard> cardList = new ArrayList<>();

        // Most product types use value 1, which takes every stored card when cards are enabled.
        // The listed types use value 2, which keeps only cards whose bank code equals 2, and for
        // "118" only those whose card type equals DEFAULT_PAGE_INDEX.
        int whichJustPay;
        if (!productType.equalsIgnoreCase("135") && !productType.equalsIgnoreCase("113")
                && !productType.equalsIgnoreCase("115") && !productType.equalsIgnoreCase("129")
                && !productType.equalsIgnoreCase("118")) {
            whichJustPay = 1;
        } else {
            whichJustPay = 2;
        }

        try {
            String cardDetailsString = preferences.getString(AppConstants.USER_CARD_DETAILS, null);
            JSONArray newCardDetailsString = new JSONArray(cardDetailsString);
            // With value 2, cards load only when cards are enabled or the type is "135"; with
            // value 1, the loop runs but adds cards only when justPay is true.
            if (whichJustPay == 1 || (whichJustPay == 2 && justPay) ||
                    (whichJustPay == 2 && productType.equalsIgnoreCase("135"))) {
                if (whichJustPay == 1) {
                    for (int i = 0; i < newCardDetailsString.length(); i++) {
                        PaymentCard paymentCard = new Gson().fromJson(newCardDetailsString.getJSONObject(i).toString(), listType);
                        if (justPay) {
                            cardList.add(paymentCard);
                        }
                    }

                } else {
                    for (int i = 0; i < newCardDetailsString.length(); i++) {
                        PaymentCard paymentCard = new Gson().fromJson(newCardDetailsString.getJSONObject(i).toString(), listType);
                        if (whichJustPay == paymentCard.getCardType()) {
                            if (productType.equalsIgnoreCase("118")) {
                                if (paymentCard.getCardType() == AppConstants.DEFAULT_PAGE_INDEX) {
                                    cardList.add(paymentCard);
                                }
                            } else {
                                cardList.add(paymentCard);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        // A positive card-refunded balance adds a synthetic entry whatever the card switches say.
        // It is unavailable when amount plus its fee fails hasEnoughCardRefundedMoney.
        double balanceInficlic = CryptoUtils.getCardRefundedBalance(preferences);
        if (balanceInficlic > 0) {
            PaymentCard paymentCard = new PaymentCard();
            paymentCard.setCardRefundedMoney(true);
            double[] fees = CryptoUtils.calculateFees(amount, productId, preferences, paymentCard, Integer.parseInt(productType), accountNumber, bank);
            double refundedMoneyFee = fees[0];
            paymentCard.setDisabled(!CryptoUtils.hasEnoughCardRefundedMoney((amount + refundedMoneyFee) + "", InAppPaymentActivity.this));
            cardList.add(paymentCard);
        }


        List<PaymentCard> paymentMethods = new ArrayList<>();
        // Bank accounts are loaded only when that source is enabled. Each one is added before its
        // flag is set, which still works because the list holds the same object.
        if (inapp) {
            try {
                String cardDetailsString = preferences.getString(AppConstants.USER_BANK_ACCOUNTS, null);
                JSONArray newCardDetailsString = new JSONArray(cardDetailsString);
                for (int i = 0; i < newCardDetailsString.length(); i++) {
                    PaymentCard paymentCard = new Gson().fromJson(newCardDetailsString.getJSONObject(i).toString(), listType);
                    paymentCard.setAccount(true);
                    paymentMethods.add(paymentCard);
                    // Except for product type "152", an account is unavailable when amount plus
                    // fee exceeds 49980.0; for example, 49900 plus a fee of 100 gives 50000, which
                    // is unavailable.
                    if (!productType.equalsIgnoreCase("152")) {
                        double[] fees = CryptoUtils.calculateFees(amount, productId, preferences, paymentCard, Integer.parseInt(productType), accountNumber, bank);
                        double fee = fees[0];
                        paymentCard.setDisabled(amount + fee > 49980.0);
                    }
                }
            } catch (Exception e) {
            }

            // The account-refunded entry needs both the Intent flag and a positive balance, and it
            // is unavailable when amount plus fee fails hasEnoughAccountRefundedMoney.
            if (showNewRefundedMoney) {
                if (CryptoUtils.getAccountRefundedBalance(preferences) > 0) {
                    PaymentCard paymentCard = new PaymentCard();
                    paymentCard.setRefundedMoney(true);
                    double[] fees = CryptoUtils.calculateFees(amount, productId, preferences, paymentCard, Integer.parseInt(productType), accountNumber, bank);
                    double refundedMoneyAccountFee = fees[0];
                    paymentCard.setDisabled(!CryptoUtils.hasEnoughAccountRefundedMoney((amount + refundedMoneyAccountFee) + "", InAppPaymentActivity.this));
                    paymentMethods.add(paymentMethods.size(), paymentCard);
                }
            }
        }

        List<PaymentCard> voucherList = new ArrayList<>();

        // The five listed product types get no voucher-side entries at all.
        if (!productType.equalsIgnoreCase("-9") && !productType.equalsIgnoreCase("118") && !productType.equalsIgnoreCase("135")
                && !productType.equalsIgnoreCase("152") && !productType.equalsIgnoreCase("120")) {

            if (!productType.equalsIgnoreCase("113") && !productType.equalsIgnoreCase("115") && !productType.equalsIgnoreCase("129") || isWalletEnabled) {
                productType.equalsIgnoreCase("158");
            }
            // The points entry gets no special flag, so it is reachable only through the picker
            // and never through any tier of selectDefaultPaymentMethod.
            if (isTransferAmountVisible) {
                PaymentCard paymentCard = new PaymentCard();
                paymentCard.setCardNumber("");
                paymentCard.setCardName(getString(R.string.paymaster_points));
                paymentCard.setSelected(false);
                double[] fees = CryptoUtils.calculateFees(amount, productId, preferences, paymentCard, Integer.parseInt(productType), accountNumber, bank);
                double inAppFee = fees[0];
                paymentCard.setDisabled(!hasEnoughPaymasterPoints((amount + inAppFee) + ""));
                paymentCard.setLoyaltyPoints(false);
                paymentCard.setInAppCredits(false);
                paymentCard.setWallet(true);
                voucherList.add(voucherList.size(), paymentCard);
            }

            // The in-app credit entry is unavailable when its scaled balance is below amount plus
            // its fee.
            if (isWalletEnabled) {
                PaymentCard paymentCard = new PaymentCard();
                paymentCard.setCardNumber("");
                paymentCard.setCardName(getString(R.string.in_app_credits));
                paymentCard.setSelected(false);
                paymentCard.setLoyaltyPoints(false);
                paymentCard.setInAppCredits(true);
                paymentCard.setWallet(false);
                double[] fees = CryptoUtils.calculateFees(amount, productId, preferences, paymentCard, Integer.parseInt(productType), accountNumber, bank);
                double walletFee = fees[0];
                paymentCard.setDisabled(!hasEnoughInAppCredit((amount + walletFee) + ""));
                voucherList.add(voucherList.size(), paymentCard);
            }

            // False only when there are no bank-side methods and no cards at all; a card-refunded
            // entry counts as a card here.
            boolean isPointsAccountNoValid = paymentMethods.size() == 0 && cardList.size() == 0 ? false : true;
            if (isLoyaltyPointsEnabled) {
                PaymentCard paymentCard = new PaymentCard();
                paymentCard.setCardNumber("");
                paymentCard.setCardName(getString(R.string.pay_by_loyalty_points));
                paymentCard.setSelected(false);
                paymentCard.setLoyaltyPoints(true);
                paymentCard.setInAppCredits(false);
                paymentCard.setWallet(false);
                double[] fees = CryptoUtils.calculateFees(amount, productId, preferences, paymentCard, Integer.parseInt(productType), accountNumber, bank);
                double pointsFee = fees[0];
                // For "152" or "158", availability uses the loyalty balance check. Other types
                // need wallet_balance to cover amount plus fee and at least one bank-side method
                // or card.
                paymentCard.setDisabled(productType.equalsIgnoreCase("152") || productType.equalsIgnoreCase("158") ? !hasEnoughLoyaltyPoints() : (!hasEnoughWalletBalance((amount + pointsFee) + "") || !isPointsAccountNoValid));
                voucherList.add(voucherList.size(), paymentCard);
            }
        }

        // These three product types get a refunded-money-transfer entry in paymentMethods, which
        // is the first tier selectDefaultPaymentMethod tries. It is unavailable unless the loyalty
        // balance covers the amount.
        if (productType.equalsIgnoreCase("158") || productType.equalsIgnoreCase("152") ||
                productType.equalsIgnoreCase("120")) {
            PaymentCard paymentCard = new PaymentCard();
            paymentCard.setCardNumber("");
            paymentCard.setCardName(getString(R.string.refunded_money_transfer_points));
            paymentCard.setSelected(false);
            paymentCard.setDisabled(!hasEnoughLoyaltyPoints());
            paymentCard.setLoyaltyPoints(false);
            paymentCard.setInAppCredits(false);
            paymentCard.setAccountRefundedMoney(true);
            paymentCard.setWallet(false);
            paymentMethods.add(paymentMethods.size(), paymentCard);
        }

        // With false, the current selection is kept as it is, but the summary below still
        // recomputes fee, total and button state.
        if (isNeededFindNextPaymentMethod) {
            selectDefaultPaymentMethod(paymentMethods, cardList, voucherList);
        }
        Log.d(TAG, "productIdCheck: " + productId);
        updatePaymentSummary();
    }
}
