/*
 * Drives a money-transfer payment screen: it reads the transfer details from the launching intent,
 * builds the list of payment sources allowed for the product type from stored preferences,
 * auto-picks one, and walks the user through device authentication, an OTP screen and a background
 * job before showing success or an error. Control runs Next button → requestDeviceAuth →
 * onPasswordEntered or onActivityResult(device credential) → openOtpScreen, which stores otpType →
 * onActivityResult(401) → postMoneyTransfer → job. The job's outcome comes back as a DetailedEntry
 * to onPostNewMoneyTransferWebJobCompletedEvent. selectedPaymentMethod and cashTransfer are shared
 * by all these steps, and one of them must be non-null before Next is enabled.
 */
package com.zenvinix.mobile.activity;

import app.jobs.DeleteAllPaymentMethodsJob;
import app.jobs.ConfirmAndPayJob;
import app.jobs.ConfirmAndPayJob2;
import app.jobs.TransferToAccountJob;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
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

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.callback.DrawerNotificationItem;
import app.dialog.DrawerMenuFragment;
import app.dialog.EnterPasswordDialogFragment;
import app.dialog.ImageCaptureMethodDialog;
import app.dialog.PaymentMethodsFragment;
import app.events.DetailedEntry;
import app.model.Bank;
import app.model.CashTransfer;
import app.model.PaymentCard;
import app.model.PaymentConfig;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import analytics.AnalyticsEvent;
import listeners.DialogCallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class MTPaymentActivity extends BaseActivity
        implements DrawerMenuFragment.DrawerListener,
        BaseActivity.TabSelectionListener, ImageCaptureMethodDialog.ImageSourceListener,
        EnterPasswordDialogFragment.OnEnterPasswordInteractionListener,
        BaseActivity.KeyboardVisibilityListener, PaymentMethodsFragment.Listener {

    /**
     * Log tag taken from the class's simple name, used by every Log.d call here.
     */
    private static final String TAG = MTPaymentActivity.class.getSimpleName();
    private DrawerLayout drawerLayout;
    private CustomFontButton nextButton;
    private TextInputLayout promoCodeLayout;
    private PlaceHolderView drawerView;
    private DrawerMenuFragment drawerMenuFragment;
    /**
     * Transfer route chosen in openOtpScreen and read back by postMoneyTransfer once the OTP
     * screen returns: 1 account, 2 account refunded money, 3 cash transfer, 0 before any choice.
     */
    private int otpType = 0;
    /**
     * The payment source the transfer will use; set by selectDefaultPaymentMethod or by the
     * selector screen's result, and left null while a cashTransfer drives the flow.
     */
    private PaymentCard selectedPaymentMethod = null;
    /**
     * Last stored PaymentConfig whose payment type matched productType; it is never reset, so a
     * match from an earlier loadPaymentOptions call stays in force.
     */
    private PaymentConfig defaultPaymentOption = null;
    private String productType = "";
    private LinearLayout errorLayout;
    private RelativeLayout selectedPaymentMethodLayout;
    private AppCompatImageView paymentMethodArrow;
    private CustomFontTextView bankAccountDetailsText,amountText,paymentMethodText,serviceFeeText,subTotalText,totalText;
    private CustomFontTextView paymentMethodTitle;
    private AppCompatImageView paymentSourceIcon;
    private boolean pendingFlag = false;
    private boolean pointsDisabled;
    /**
     * Comes from the "showNewRefundedMoney" extra; when true, loadPaymentOptions adds synthetic
     * card and account refunded-money entries.
     */
    private boolean showRefundedMoney = false;
    private Bank bank = null;
    private double amount = 0;
    private String accountNumber = "";
    private int productId = 0;
    /**
     * Present only for cash transfers; when non-null it overrides the payment-method label, keeps
     * Next enabled and sends the flow to otpType 3.
     */
    private CashTransfer cashTransfer;
    /**
     * Filled only by onPasswordEntered; on the device-credential path it keeps its empty default
     * when passed to the jobs.
     */
    private String accountPassword = "";
    private String recipientName = "";
    private String mobileNumber = "";
    private String note = "";
    /**
     * Fee passed in as the "FEE" extra; it is added to amount for the totals, the button text and
     * the refunded-money balance check.
     */
    private double fee = 0;

    /**
     * Checks the stored loyalty balance against the amount plus, for product 152 only, a loyalty
     * service fee. The stored value is divided by 100 before comparing: "150000" becomes 1500, and
     * with amount 1000 and fee 25 the check 1500 < 1025 fails, so the result is true. Other
     * product types compare against the bare amount. A non-numeric stored string makes parseDouble
     * throw.
     */
    private boolean hasEnoughLoyaltyPoints() {
        String pointsBalance = preferences.getString("FUND_TRANSFER_LOYALTY_POINTS_BALANCE", "0");
        double userPoints = Double.parseDouble(pointsBalance) / 100;

        // Stays zero unless the product-type branch below fills it.
        double serviceFee=0;

        if (productType.equalsIgnoreCase("152")) {
            serviceFee = CryptoUtils.getTransferFee(bank, amount, 1, preferences);
        }

        // Equal values count as enough, because only a strictly smaller balance returns false.
        if(userPoints< amount+ serviceFee)
        {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Compares the stored "wallet_balance" with total scaled by 100. For balance "5000" and total
     * "45.5", 45.5 * 100 = 4550 and 5000 >= 4550, so it returns true. The caller passes total as a
     * concatenated double string such as "1025.0". Note that loadPaymentOptions uses this for the
     * loyalty-points entry, not for the wallet entry.
     */
    private boolean hasEnoughWalletBalance(String total) {
        String pointsBalance = preferences.getString("wallet_balance", "0");
        //To check points
        if (Double.parseDouble(pointsBalance) < (Double.parseDouble(total) * 100)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Same ×100 comparison as the wallet check, against "in_app_credit_balance"; for example,
     * credits "900" and total "10.0" give 900 < 1000, so it returns false.
     */
    private boolean hasEnoughInAppCredits(String total) {
        String inAppCredits = preferences.getString("in_app_credit_balance", "0");
        //To check in app credits
        if (Double.parseDouble(inAppCredits) < (Double.parseDouble(total) * 100)) {
            return false;
        } else {
            return true;
        }
    }
    /**
     * Same ×100 comparison against "paymaster_points_balance"; loadPaymentOptions uses it to
     * enable or disable the entry flagged as wallet.
     */
    private boolean hasEnoughPaymasterPoints(String total) {
        String paymasterPoints = preferences.getString("paymaster_points_balance", "0");
        //To check paymaster points
        if (Double.parseDouble(paymasterPoints) < (Double.parseDouble(total) * 100)) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * Registered in a field initializer so the launcher exists before the activity starts, as
     * AndroidX requires; the selector screen opened from onCreate reports back through it.
     */
    ActivityResultLauncher<Intent> paymentMethodLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result ->
            {
                onPaymentMethodResult(result);
            });

    /**
     * Takes the PaymentCard returned by the selector screen under "DATA" as the new selection,
     * then refreshes the label, which also refreshes the Next button.
     */
    private void onPaymentMethodResult(ActivityResult result) {

        if (result.getResultCode() == RESULT_OK) {

            Intent data=result.getData();
            selectedPaymentMethod = (PaymentCard) data.getSerializableExtra("DATA");
            updatePaymentMethodLabel();

        }

    }

    /**
     * Runs only after the OTP screen (request 401) returns OK, and chooses the job from otpType.
     * Types 1 and 2 send the amount formatted with no decimals (1500.0 becomes "1500") and strip
     * spaces from the mobile number ("12 34" becomes "1234"). Type 1 also sends the selected
     * account's id. Any other otpType shows the loader but posts nothing.
     */
    private void postMoneyTransfer(){
        showLoading();
        if(otpType==1){
            Log.d(TAG, "postMoneyTransfer: " + 1);
            jobManager.addJobInBackground(new TransferToAccountJob(accountPassword, recipientName, accountNumber, String.format("%.0f", amount), 1, bank.getId(), selectedPaymentMethod.getAccountDetails().getId(), note, mobileNumber.replace(" ", "")));
        }else if(otpType==2){
            Log.d(TAG, "postMoneyTransfer: " + 2);
            jobManager.addJobInBackground(new ConfirmAndPayJob(accountPassword, recipientName, accountNumber, String.format("%.0f", amount), 1, bank.getId(), note, mobileNumber.replace(" ", "")));
        }else if(otpType==3){
            Log.d(TAG, "postMoneyTransfer: " + 3);
            // Type 3 hands off to postCashTransfer, which calls showLoading a second time and
            // sends the mobile number without stripping spaces.
            postCashTransfer();
        }
    }

    private void postCashTransfer(){
        showLoading();
        // Needs a non-null cashTransfer, since its id goes into the job; openOtpScreen only gets
        // type 3 when cashTransfer is set.
        jobManager.addJobInBackground(new ConfirmAndPayJob2(accountPassword, recipientName, accountNumber, String.format("%.0f", amount), 1, bank.getId(), note, mobileNumber, cashTransfer.getId()));
    }

    /**
     * Puts the fragment into frameId and adds the transaction to the back stack, named by
     * backStackName, only when addToBackStack is true. Any exception is printed and swallowed, so a failed swap
     * leaves the screen without the drawer menu fragment. onCreate passes false, so no entry is
     * added.
     */
    private void replaceFragment(Fragment fragment, int frameId, boolean addToBackStack, String backStackName) {
        try {

            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();

            trans.replace(frameId, fragment);

            if (addToBackStack) {

                trans.addToBackStack(backStackName);
            }

            trans.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the route in otpType before leaving, because postMoneyTransfer reads it when request
     * 401 comes back. The OTP screen gets the type, amount, account number and the beneficiary
     * bank's name; bank must be non-null here.
     */
    private void openOtpScreen(int type){
        otpType = type;
        Intent intent = new Intent(MTPaymentActivity.this, MTOTPActivity.class);
        intent.putExtra("TYPE",type);
        intent.putExtra("amount",amount);
        intent.putExtra("accountNumber",accountNumber);
        intent.putExtra("bank",bank.getBankName());
        startActivityForResult(intent,401);
    }

    /**
     * Losing or gaining focus on the promo field re-runs validatePromo, and the keyboard Done
     * action refreshes the Next button. Returning false lets the default IME handling go on.
     */
    private void setPromoListeners() {
        promoCodeLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                validatePromo(promoCodeLayout);
            }
        });

        promoCodeLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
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
     * Starts the success screen under request code 65, which this class's onActivityResult has no
     * branch for. Cashback and surprise point amounts are copied only when kind parses as JSON and
     * holds those keys; bad JSON is ignored. The "favoritesData" JSON is filled in order, so if
     * object lacks "timestamp" or "reference" the exception stops the later keys (reference,
     * userReference, bankName, fee, amount) from being written.
     */
    private void openPaymentSuccess(boolean status, String StatusCode, String Message, String productType,
                                    boolean isFromActivateTmCard, JSONObject object, String kind, long stamp) {
        Intent successIntent = new Intent(MTPaymentActivity.this, PaymentSuccessResultActivity.class);
        successIntent.putExtra("SUCCESS", status);
        successIntent.putExtra("action", StatusCode);
        successIntent.putExtra("transactionId", "");
        successIntent.putExtra("accountOrMobileNumber", Message);
        successIntent.putExtra("productType", productType);
        successIntent.putExtra("shouldSaveContact", isFromActivateTmCard);
        successIntent.putExtra("trialEnabled", false);
        successIntent.putExtra("hideCheckTransactionsBtn", true);
        if (kind != null) {
            try {
                JSONObject kindObj = new JSONObject(kind);
                if (kindObj.has("cashbackAmountInPoints")) {
                    successIntent.putExtra("cashbackAmountInPoints", kindObj.getDouble("cashbackAmountInPoints"));
                }
                if (kindObj.has("surpriseAmountInPoints")) {
                    successIntent.putExtra("surpriseAmountInPoints", kindObj.getDouble("surpriseAmountInPoints"));
                }
            } catch (Exception e) {
            }
        }

        successIntent.putExtra("walletItemIdForReceipt", stamp);

        // The accountName saved for favourites is the promo field's current text.
        JSONObject json = new JSONObject();
        try {

            json.put("accountNumber", accountNumber);
            json.put("accountName", promoCodeLayout.getEditText().getText().toString());
            json.put("bankId", bank.getId());
            json.put("branchId", 1);
            json.put("transferType", 1);
            json.put("timestamp", object.getLong("timestamp"));
            json.put("reference", object.getString("reference"));
            json.put("userReference", note);
            json.put("bankName", bank.getBankName());
            // Fee and amount are written with two decimals in English locale after the currency
            // string: a fee of 25 becomes "<lkr> 25.00".
            json.put("fee", getString(R.string.lkr) + " " + String.format(Locale.ENGLISH, "%.2f", fee));
            json.put("amount", getString(R.string.lkr) + " " + String.format(Locale.ENGLISH, "%.2f", amount));

        } catch (Exception e) {

        }
        successIntent.putExtra("favoritesData", json.toString());
        startActivityForResult(successIntent, 65);
    }

    /**
     * Sets the title, subtitle and icon from the current source, then refreshes Next. A
     * cashTransfer wins over any card. With no selection, the icon still comes from
     * getPaymentMethodIcon, which is passed null. The flag checks run in a fixed order and the
     * first true one sets the text, so a card with several flags shows the earlier label. An
     * account shows "••••" plus its last four digits and bank name, as in "••••6789 (bank name)".
     */
    private void updatePaymentMethodLabel(){

        if (cashTransfer != null) {

            // Even though its text is set, the subtitle stays hidden for cash transfers; only the
            // title and the cash icon show.
            paymentMethodText.setText(getString(R.string.refunded_money));
            paymentMethodText.setVisibility(View.GONE);
            paymentMethodTitle.setText(getString(R.string.refunded_money));
            paymentSourceIcon.setImageDrawable(getDrawable(R.drawable.ic_new_money_note));
            updateNextButton();
            return;
        }

        if (selectedPaymentMethod == null) {

            paymentMethodText.setText(getString(R.string.please_add_a_payment_method));
            paymentMethodText.setVisibility(View.GONE);
            paymentMethodTitle.setText(getString(R.string.please_add_a_payment_method));
            paymentSourceIcon.setImageDrawable(CryptoUtils.getPaymentMethodIcon(selectedPaymentMethod, this));
        } else {

            paymentMethodText.setVisibility(View.VISIBLE);
            paymentMethodTitle.setText(getString(R.string.pay_with));
            paymentMethodText.setText(CryptoUtils.getPaymentMethodName(selectedPaymentMethod, this));
            paymentSourceIcon.setImageDrawable(getDrawable(R.drawable.ic_new_credit_card));

            if (selectedPaymentMethod.isAccountRefundedMoney()) {
                paymentMethodText.setText(getString(R.string.refunded_money_transfer_points));
            } else if (selectedPaymentMethod.isRefundedMoney()) {
                paymentMethodText.setText(getString(R.string.refunded_money));
            } else if (selectedPaymentMethod.isRefundedPoints()) {
                paymentMethodText.setText(getString(R.string.refunded_money_transfer_points));
            } else if (selectedPaymentMethod.isCardRefundedMoney()) {
                paymentMethodText.setText(getString(R.string.card_refunded_money));
            } else if (selectedPaymentMethod.isAccount()) {
                paymentMethodText.setText("••••" + CryptoUtils.lastCharacters(selectedPaymentMethod.getAccountDetails().getAccountNumber(), 4) + " (" + selectedPaymentMethod.getAccountDetails().getBankName() + ")");
            } else if (selectedPaymentMethod.isBulkPostingChosen()) {
                paymentMethodText.setText(getString(R.string.refunded_money_transfer_points));
            } else if (selectedPaymentMethod.isLoyaltyPoints()) {
                paymentMethodText.setText(getString(R.string.loyalty_points));
            } else if (selectedPaymentMethod.isInAppCredits()) {
                paymentMethodText.setText(getString(R.string.in_app_credits));
            } else if (selectedPaymentMethod.isWallet()) {
                paymentMethodText.setText(getString(R.string.paymaster_points));
            } else {
                paymentMethodText.setText(selectedPaymentMethod.getCardNumber() + " (" + getString(R.string.card) + ")");
            }
        }
        updateNextButton();
    }

    /**
     * Only acts on the promo field; any other layout returns true untouched. A non-empty promo
     * clears the error and returns true. An empty one also clears the error but returns false.
     */
    private boolean validatePromo(TextInputLayout editText) {

        if (editText == promoCodeLayout) {

            int length = editText.getEditText().getText().length();

            if (length > 0) {

                CryptoUtils.showFieldError(editText, null, errorLayout, this);
            } else {

                if (editText.getEditText().getText().length() == 0) {

                    CryptoUtils.showFieldError(editText, null, errorLayout, this);
                } else {

                    CryptoUtils.showFieldError(editText, getString(R.string.invalid_promo_code), errorLayout, this);
                }
                return false;
            }
        }

        return true;
    }

    /**
     * With USER_SECURITY_OPTION 1, the in-app password dialog opens and the flow continues in
     * onPasswordEntered. Otherwise a secure keyguard is asked to confirm the device credential,
     * and onActivityResult continues the flow. With no secure lock, all payment methods may be
     * deleted when the stored flag says so, and an error dialog ends the attempt without any
     * transfer.
     */
    private void requestDeviceAuth() {

        int userSecurity = preferences.getInt(AppConstants.USER_SECURITY_OPTION, 0);

        if (userSecurity == 1) {

            FragmentManager fm = getSupportFragmentManager();
            EnterPasswordDialogFragment alertDialog = EnterPasswordDialogFragment.newInstance("", "", false);

            alertDialog.show(fm, "enter_acount_password_dialog_fragment");
        } else {


            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager.isKeyguardSecure()) {


                Intent authIntent = keyguardManager.createConfirmDeviceCredentialIntent(getString(R.string.password_confirmation), getString(R.string.password_pin_confirmation));
                // The result comes back to onActivityResult under DEVICE_CREDENTIAL_REQUEST_CODE.
                startActivityForResult(authIntent, AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE);
            } else {


                boolean disablePaymentOptions = preferences.getBoolean("delete_all_payment_options_for_user", false);
                if (disablePaymentOptions) {

                    jobManager.addJobInBackground(new DeleteAllPaymentMethodsJob());
                }
                showErrorDialog(MTPaymentActivity.this,"",getResources().getString(R.string.device_security_is_mandatory),getResources().getString(R.string.ok),"",null,false,0, false, 0, false);
            }
        }
    }

    /**
     * Picks a source by strict priority, taking the first non-disabled match at each step: account
     * refunded money in bankAccounts, card refunded money in cardDetails, loyalty points, wallet,
     * then in-app credits in userPaymentMethods, then refunded points in bankAccounts. After that
     * it falls back to the default bank account, or, only when there are no bank accounts at all,
     * the default card. If that fails and nothing was selected before, it takes the first card.
     * isDisabled is not consulted in these fallback steps. It does not refresh the label;
     * loadPaymentOptions does that right after.
     */
    private void selectDefaultPaymentMethod(List<PaymentCard> bankAccounts, List<PaymentCard> cardDetails, List<PaymentCard> userPaymentMethods) {

        PaymentCard selectedPaymentMethod_ = null;

        for (int i = 0; i < bankAccounts.size(); i++) {

            if (bankAccounts.get(i).isAccountRefundedMoney() && !bankAccounts.get(i).isDisabled()) {

                selectedPaymentMethod_ = bankAccounts.get(i);
                break;
            }
        }

        if (selectedPaymentMethod_ == null) {

            for (int k = 0; k < cardDetails.size(); k++) {

                if (cardDetails.get(k).isCardRefundedMoney() && !cardDetails.get(k).isDisabled()) {

                    selectedPaymentMethod_ = cardDetails.get(k);
                    break;
                }
            }
            if (selectedPaymentMethod_ == null) {

                for (int j = 0; j < userPaymentMethods.size(); j++) {

                    if (userPaymentMethods.get(j).isLoyaltyPoints() && !userPaymentMethods.get(j).isDisabled()) {

                        selectedPaymentMethod_ = userPaymentMethods.get(j);
                        break;
                    }
                }
                if (selectedPaymentMethod_ == null) {

                    for (int j = 0; j < userPaymentMethods.size(); j++) {

                        if (userPaymentMethods.get(j).isWallet() && !userPaymentMethods.get(j).isDisabled()) {

                            selectedPaymentMethod_ = userPaymentMethods.get(j);
                            break;
                        }
                    }
                    if (selectedPaymentMethod_ == null) {

                        for (int j = 0; j < userPaymentMethods.size(); j++) {

                            if (userPaymentMethods.get(j).isInAppCredits() && !userPaymentMethods.get(j).isDisabled()) {

                                selectedPaymentMethod_ = userPaymentMethods.get(j);
                                break;
                            }
                        }
                        if (selectedPaymentMethod_ == null) {

                            for (int j = 0; j < bankAccounts.size(); j++) {

                                if (bankAccounts.get(j).isRefundedPoints() && !bankAccounts.get(j).isDisabled()) {

                                    selectedPaymentMethod_ = bankAccounts.get(j);
                                    break;
                                }
                            }
                            if (selectedPaymentMethod_ == null) {

                                // Because of the else-if, a non-empty account list with no default
                                // entry never falls through to the cards.
                                if (bankAccounts.size() > 0) {

                                    for (int j = 0; j < bankAccounts.size(); j++) {

                                        if (bankAccounts.get(j).isDefault()) {

                                            selectedPaymentMethod_ = bankAccounts.get(j);
                                            break;
                                        }
                                    }
                                } else if (cardDetails.size() > 0) {

                                    for (int j = 0; j < cardDetails.size(); j++) {

                                        if (cardDetails.get(j).isDefault()) {

                                            selectedPaymentMethod_ = cardDetails.get(j);
                                            break;
                                        }
                                    }
                                    // Taking the first card only when both the local match and the
                                    // field are null keeps an earlier selection from being
                                    // replaced by an arbitrary card.
                                    if (selectedPaymentMethod_ == null && selectedPaymentMethod == null) {

                                        selectedPaymentMethod_ = cardDetails.get(0);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Nothing matched: keep the current selection
        if (selectedPaymentMethod_ == null) {
            updateNextButton();
            return;
        }

        // On a match the previous selection is overwritten; the caller's updatePaymentMethodLabel
        // then shows it and enables Next.
        selectedPaymentMethod = selectedPaymentMethod_;

    }

    /**
     * Posts to the UI thread so it can be called from listeners or from any thread. Next is
     * enabled exactly when either a payment source or a cashTransfer exists, which is what lets
     * onPasswordEntered and onActivityResult read selectedPaymentMethod whenever cashTransfer is
     * null.
     */
    private void updateNextButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (selectedPaymentMethod == null && cashTransfer == null) {
                    nextButton.setEnabled(false);
                    nextButton.setBackground(ContextCompat.getDrawable(MTPaymentActivity.this, R.drawable.inactive_round_button_blue));
                } else {
                    nextButton.setEnabled(true);
                    nextButton.setBackground(ContextCompat.getDrawable(MTPaymentActivity.this, R.drawable.round_button_blue));
                }
            }
        });
    }


    /**
     * Rebuilds three lists from preferences each call (cards, accounts, and points-style entries),
     * marks each entry disabled when the balance for amount plus its service fee is short, and
     * with init true auto-selects from them. Needs productType, amount, bank, productId and fee
     * set first, which is why onCreate calls it last. Several Integer.parseInt(productType) calls
     * sit outside any try, so productType must be a numeric string whenever those branches run.
     */
    public void loadPaymentOptions(boolean init) {

        List<PaymentConfig> userPaymentPreferences = new ArrayList<>();
        // An empty or malformed stored string makes the JSONArray constructor throw; the catch
        // only logs, so no config matches and the defaults below apply.
        String paymentOptions = preferences.getString("USER_PAYMENT_OPTIONS", "");

        try {

            JSONArray jsonArray = new JSONArray(paymentOptions);

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                PaymentConfig paymentConfig = new PaymentConfig().fromJson(jsonObject);
                userPaymentPreferences.add(paymentConfig);

                // Every matching entry is assigned in turn, so the last config whose type equals
                // productType wins.
                if (paymentConfig.getPaymentType() == Integer.parseInt(productType)) {

                    defaultPaymentOption = paymentConfig;
                }
            }
        } catch (Exception e) {

            Log.d(TAG, "paymentOptionsJSON Array Loop:" + e.getMessage());
        }

        //Set payment options permissions
        boolean cargillPayCardsEnabled = true;
        // All sources start enabled; only a matching config or the product-type 120 branch narrows
        // them.
        boolean justPayAccountsEnabled = true;
        boolean walletEnabled = true;
        boolean inAppCreditsEnabled = true;
        boolean loyaltyPointsEnabled = true;

        if (defaultPaymentOption != null) {

            cargillPayCardsEnabled = defaultPaymentOption.isCargillsPaymentsEnabled();
            justPayAccountsEnabled = defaultPaymentOption.isJustPayPaymentsEnabled();
            inAppCreditsEnabled = defaultPaymentOption.isInAppPaymentsEnabled();
            walletEnabled = defaultPaymentOption.isPaymasterPointsPaymentsEnabled();
            // With a matching config, loyalty points are always allowed regardless of the config.
            loyaltyPointsEnabled = true;
        } else {

            if (productType.equalsIgnoreCase("120")) {

                cargillPayCardsEnabled = false;
                justPayAccountsEnabled = true;
                walletEnabled = false;
                inAppCreditsEnabled = true;
                loyaltyPointsEnabled = false;

                pendingFlag = false;
            }
        }

        if (walletEnabled) {

            // A missing key gives "0"; a non-numeric stored value makes parseDouble throw out of
            // this method.
            double loyaltyPointsProductMin = Double.parseDouble(preferences.getString("voucher_min_amount_for_bills", "0"));
            // The option is not offered when the amount is below the configured minimum.
            if (amount < loyaltyPointsProductMin) {

                walletEnabled = false;
            }
        }

        //Check product permissions
        boolean supportedProductForLoyalty = true;
        // Only product 135 follows the loyalty permission; 140, 113, 115, 129, 158 and 152 always
        // turn loyalty off, and every other type keeps it on.
        if (productType.equalsIgnoreCase("135")) {

            supportedProductForLoyalty = loyaltyPointsEnabled;
        } else {

            if (productType.equalsIgnoreCase("140")) {

                supportedProductForLoyalty = false;
            } else {

                if (productType.equalsIgnoreCase("113")) {

                    supportedProductForLoyalty = false;
                } else {

                    if (productType.equalsIgnoreCase("115")) {

                        supportedProductForLoyalty = false;
                    } else {

                        if (productType.equalsIgnoreCase("129")) {

                            supportedProductForLoyalty = false;
                        } else {

                            if (productType.equalsIgnoreCase("158")) {

                                supportedProductForLoyalty = false;
                            } else {

                                if (productType.equalsIgnoreCase("152")) {

                                    supportedProductForLoyalty = false;
                                }
                            }
                        }
                    }
                }
            }
        }


        List<PaymentCard> userCardPaymentOptions = new ArrayList<>();
        // Token type 2 is used for products 135, 113, 115, 129 and 118, and 1 for all others; it
        // decides how stored cards are filtered below.
        int tokenType = 1;
        // Type of a single PaymentCard, reused by every Gson parse in this method.
        Type roleType = new TypeToken<PaymentCard>() {
        }.getType();
        if (productType.equalsIgnoreCase("135") || productType.equalsIgnoreCase("113") ||
                productType.equalsIgnoreCase("115") || productType.equalsIgnoreCase("129") ||
                productType.equalsIgnoreCase("118")) {
            tokenType = 2;
        }
        try {

            // A null or malformed card list throws inside this try and is swallowed, so the card
            // list may stay empty or partial.
            String userCardDetails = preferences.getString(AppConstants.USER_CARD_DETAILS, null);
            JSONArray jsonArray = new JSONArray(userCardDetails);

            // Cards are read for token type 1, or for token type 2 when the config enables cards
            // or the product is 135, so 135 lists cards even with that permission off.
            if (tokenType == 1 || (tokenType == 2 && cargillPayCardsEnabled) || (tokenType == 2 && productType.equalsIgnoreCase("135"))) {

                if (tokenType == 1) {

                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        PaymentCard card = new Gson().fromJson(jsonObject.toString(), roleType);

                        // For token type 1, every card is added only when cards are enabled;
                        // otherwise the loop parses and drops them all.
                        if (cargillPayCardsEnabled) {

                            userCardPaymentOptions.add(card);
                        }
                    }
                } else {

                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        PaymentCard card = new Gson().fromJson(jsonObject.toString(), roleType);

                        // For token type 2, only cards with a matching token type are kept, and
                        // product 118 further keeps only AppConstants.DEBIT_CARD_TYPE.
                        if (tokenType == card.getTokenType()) {

                            if (productType.equalsIgnoreCase("118")) {

                                if (card.getCardType() == AppConstants.DEBIT_CARD_TYPE) {

                                    userCardPaymentOptions.add(card);
                                }
                            } else {

                                userCardPaymentOptions.add(card);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {


        }

        // Adds a synthetic card refunded-money entry only when the extra asked for it and the
        // stored refunded balance is above zero. It is disabled when that balance cannot cover
        // amount plus its service fee, where the fee is the first element of CryptoUtils.calculateFees's
        // array.
        if (showRefundedMoney) {

            double refundMoney = CryptoUtils.getCardRefundedBalance(preferences);
            if (refundMoney > 0) {

                PaymentCard paymentCard = new PaymentCard();
                paymentCard.setCardRefundedMoney(true);
                int itemPosition = Integer.parseInt(productType);
                double serviceFee = CryptoUtils.calculateFees(amount, productId, preferences, paymentCard, itemPosition, accountNumber, bank)[0];
                double totalAmountPayable = amount + serviceFee;

                boolean invalid = CryptoUtils.hasEnoughCardRefundedMoney(totalAmountPayable + "", this);
                paymentCard.setDisabled(!invalid);
                userCardPaymentOptions.add(paymentCard);
            }
        }

        List<PaymentCard> justPayAccounts = new ArrayList<>();
        if (justPayAccountsEnabled) {

            try {
                // Same swallowing as the card list: a missing or malformed account list leaves
                // justPayAccounts with whatever was parsed before the failure.
                String userBankAccountDetails = preferences.getString(AppConstants.USER_BANK_ACCOUNTS, null);
                JSONArray jsonArray = new JSONArray(userBankAccountDetails);
                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    PaymentCard card = new Gson().fromJson(jsonObject.toString(), roleType);
                    // Marks each parsed entry as an account so the label, the OTP type (1) and the
                    // job choice treat it as a bank account.
                    card.setAccount(true);
                    justPayAccounts.add(card);

                    if(!productType.equalsIgnoreCase("152")){
                        int itemPosition = Integer.parseInt(productType);
                        double serviceFee = CryptoUtils.calculateFees(amount, productId, preferences, card, itemPosition, accountNumber, bank)[0];
                        double totalAmountPayable = amount + serviceFee;
                        // Outside product 152, an account is disabled when amount plus its fee
                        // passes 49980: amount 49970 with fee 20 gives 49990, which disables it,
                        // while 49960 plus 20 gives 49980, which does not.
                        boolean exceeded = totalAmountPayable > 49980;
                        card.setDisabled(exceeded);
                    }
                }
            } catch (Exception e) {


            }

            // Adds a synthetic account refunded-money entry under the same rules as the card one;
            // the amount and fee are logged for checking.
            if (showRefundedMoney) {

                double refundMoney = CryptoUtils.getAccountRefundedBalance(preferences);
                if (refundMoney > 0) {

                    PaymentCard paymentCard = new PaymentCard();
                    paymentCard.setAccountRefundedMoney(true);
                    int itemPosition = Integer.parseInt(productType);
                    double serviceFee = CryptoUtils.calculateFees(amount, productId, preferences, paymentCard, itemPosition, accountNumber, bank)[0];
                    double totalAmountPayable = amount + serviceFee;


                    Log.d(TAG, "refundedMoneyCheck1: " + amount);
                    Log.d(TAG, "refundedMoneyCheck2: " + serviceFee);

                    boolean invalid = CryptoUtils.hasEnoughAccountRefundedMoney(totalAmountPayable + "", this);
                    paymentCard.setDisabled(!invalid);
                    justPayAccounts.add(paymentCard);
                }
            }
        }

        List<PaymentCard> userPaymentPreferences1 = new ArrayList<>();

        // Products -9, 118, 135, 152 and 120 get no wallet, in-app credits or loyalty entries in
        // this list.
        if (!(productType.equalsIgnoreCase("-9") || productType.equalsIgnoreCase("118") || productType.equalsIgnoreCase("135") || productType.equalsIgnoreCase("152")||productType.equalsIgnoreCase("120"))) {

            if (productType.equalsIgnoreCase("113") ||
                    productType.equalsIgnoreCase("115") ||
                    productType.equalsIgnoreCase("129")) {

                if (inAppCreditsEnabled) {
                    inAppCreditsEnabled = inAppCreditsEnabled;
                }
            } else {

                if (productType.equalsIgnoreCase("158")) {
                    inAppCreditsEnabled = inAppCreditsEnabled;
                }
            }

            if (walletEnabled) {

                // Synthetic wallet entry with an empty card id, labelled with the paymaster-points
                // string and disabled when hasEnoughPaymasterPoints fails for amount plus fee.
                PaymentCard paymentCard = new PaymentCard();
                paymentCard.setCardId("");
                paymentCard.setCardNumber(getString(R.string.paymaster_points));
                paymentCard.setDefault(false);
                int itemPosition = Integer.parseInt(productType);
                double serviceFee = CryptoUtils.calculateFees(amount, productId, preferences, paymentCard, itemPosition, accountNumber, bank)[0];
                double totalAmountPayable = amount + serviceFee;

                boolean invalid = hasEnoughPaymasterPoints(totalAmountPayable + "");
                paymentCard.setDisabled(!invalid);
                paymentCard.setLoyaltyPoints(false);
                paymentCard.setInAppCredits(false);
                paymentCard.setWallet(true);
                // Adding at size() appends, so the list order (wallet, in-app credits, loyalty)
                // follows the order of these blocks.
                userPaymentPreferences1.add(userPaymentPreferences1.size(), paymentCard);
            }

            if (inAppCreditsEnabled) {

                // Synthetic in-app credits entry, disabled when stored credits ×-check fails for
                // amount plus its fee.
                PaymentCard inAppCredits = new PaymentCard();
                inAppCredits.setCardId("");
                inAppCredits.setCardNumber(getString(R.string.in_app_credits));
                inAppCredits.setDefault(false);
                inAppCredits.setLoyaltyPoints(false);
                inAppCredits.setInAppCredits(true);
                inAppCredits.setWallet(false);
                int itemPosition = Integer.parseInt(productType);
                double serviceFee = CryptoUtils.calculateFees(amount, productId, preferences, inAppCredits, itemPosition, accountNumber, bank)[0];
                double totalAmountPayable = amount + serviceFee;


                boolean invalid = hasEnoughInAppCredits(totalAmountPayable + "");
                inAppCredits.setDisabled(!invalid);

                userPaymentPreferences1.add(userPaymentPreferences1.size(), inAppCredits);
            }

            boolean walletOptionsAvailable = true;
            // Loyalty for most products also requires at least one account or card entry to exist,
            // including synthetic refunded-money ones.
            if (justPayAccounts.size() == 0 && userCardPaymentOptions.size() == 0) {

                walletOptionsAvailable = false;
            }

            if (supportedProductForLoyalty) {

                PaymentCard loyaltyPoints = new PaymentCard();
                loyaltyPoints.setCardId("");
                loyaltyPoints.setCardNumber(getString(R.string.pay_by_loyalty_points));
                loyaltyPoints.setDefault(false);
                loyaltyPoints.setLoyaltyPoints(true);
                loyaltyPoints.setInAppCredits(false);
                loyaltyPoints.setWallet(false);
                int itemPosition = Integer.parseInt(productType);
                double serviceFee = CryptoUtils.calculateFees(amount, productId, preferences, loyaltyPoints, itemPosition, accountNumber, bank)[0];
                double totalAmountPayable = amount + serviceFee;

                boolean invalid;
                // Products 152 and 158 use the loyalty-balance check, which ignores this computed
                // total and uses its own 152-only fee; others use the wallet balance against
                // totalAmountPayable.
                if (productType.equalsIgnoreCase("152")||productType.equalsIgnoreCase("158")) {
                    invalid = hasEnoughLoyaltyPoints();
                } else {
                    invalid = hasEnoughWalletBalance(totalAmountPayable + "") && walletOptionsAvailable;
                }
                loyaltyPoints.setDisabled(!invalid);
                userPaymentPreferences1.add(userPaymentPreferences1.size(), loyaltyPoints);
            }
        }

        // Products 158, 152 and 120 always get an account refunded-money entry appended to the
        // accounts list, so selectDefaultPaymentMethod finds it first when enabled. Its balance
        // check uses amount plus the intent fee rounded to a whole number: 1000.0 + 25.0 gives
        // "1025".
        if(productType.equalsIgnoreCase("158")||productType.equalsIgnoreCase("152")||productType.equalsIgnoreCase("120")){
            PaymentCard inAppCredits = new PaymentCard();
            inAppCredits.setCardId("");
            inAppCredits.setCardNumber(getString(R.string.refunded_money_transfer_points));
            inAppCredits.setDefault(false);
            inAppCredits.setLoyaltyPoints(false);
            inAppCredits.setInAppCredits(false);
            inAppCredits.setAccountRefundedMoney(true);
            inAppCredits.setWallet(false);
            boolean invalid = CryptoUtils.hasEnoughAccountRefundedMoney(String.format("%.0f",(amount+fee)), this);
            inAppCredits.setDisabled(!invalid);

            justPayAccounts.add(justPayAccounts.size(), inAppCredits);
        }

        // Only the initial load auto-selects; later calls just rebuild the lists and relabel the
        // current choice.
        if(init)
            selectDefaultPaymentMethod(justPayAccounts, userCardPaymentOptions, userPaymentPreferences1);

        Log.d(TAG, "productIdCheck: " + productId);

        // Always refreshes the label and Next button, even when no source was found, so the "add a
        // payment method" state shows.
        updatePaymentMethodLabel();
    }

    /**
     * Image source, tab and card confirmation callbacks are required by the implemented interfaces
     * and do nothing on this screen.
     */
    @Override
    public void onCameraSelected() {

    }

    @Override
    public void setTabSelected(boolean isTabSelected) {

    }

    @Override
    public void onGallerySelected() {

    }

    /**
     * Re-checks the Next button whenever the keyboard opens or closes.
     */
    @Override
    public void onKeyboardVisibilityChanged(boolean opened) {
        updateNextButton();
    }

    @Override
    public void showAddAccount() {
        // Only opens the add-account screen when isScreenLockSet allows it; request code 101 has
        // no branch in this class's onActivityResult.
        if (isScreenLockSet()) {
            Intent addAccount = new Intent(MTPaymentActivity.this, AddBankAccountCargillsActivity.class);
            addAccount.putExtra( AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
            startActivityForResult(addAccount, 101);
        }
    }

    @Override
    public void confirmPayment(PaymentCard newMethod, String justPaySpecialMessage, double surcharge) {

    }

    /**
     * Both back paths close the activity directly instead of going through the back stack.
     */
    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void showAddCard() {
        // Opens the add-card screen with a fixed "AMOUNT" of "1", under the same screen-lock guard
        // and request code 101.
        if (isScreenLockSet()) {
            Intent i = new Intent(MTPaymentActivity.this, AddCargillsCardActivity.class);
            i.putExtra("AMOUNT", "1");
            startActivityForResult(i, 101);
        }
    }

    @Override
    public void onPasswordCancelled(Boolean shouldOpenPayment) {

    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Stores the typed password for the job, then maps the source to an OTP type: an account gives
     * 1, account refunded money gives 2, and a cashTransfer gives 3 regardless of the card. Any
     * other source returns without opening the OTP screen. selectedPaymentMethod is non-null here
     * because Next is enabled only with a source or a cashTransfer.
     */
    @Override
    public void onPasswordEntered(String enteredPassword, Boolean remember) {
        accountPassword = enteredPassword;

        int type = 0;
        if(cashTransfer==null) {
            if (selectedPaymentMethod.isAccount()) {
                type = 1;
            }
            else if(selectedPaymentMethod.isAccountRefundedMoney()){
                type = 2;
            } else {
                return;
            }
        } else {
            type = 3;
        }
        openOtpScreen(type);
    }

    @Override
    public void onNotificationsUpdated() {
        // Counts entries by splitting the stored feed on "\n \n": "a\n \nb" counts 2, and an empty
        // string stays 0 because split is skipped.
        String savedNotifications = preferences.getString("in_app_notifications", "");
        int unreadCount = 0;
        if (savedNotifications.length() > 0) {
            String[] activityFeed = savedNotifications.split("\n \n");
            unreadCount = activityFeed.length;
        }
        if (drawerView != null) {
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(MTPaymentActivity.this, 8, this, unreadCount));
        }
    }

    /**
     * Handles two results. The device-credential result repeats onPasswordEntered's type mapping
     * without setting a password, and only on RESULT_OK. The OTP result (401) posts the
     * transfer only on OK, so a cancelled OTP leaves the screen as it was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                int type = 0;
                if(cashTransfer==null) {
                    if (selectedPaymentMethod.isAccount()) {
                        type = 1;
                    }
                    else if(selectedPaymentMethod.isAccountRefundedMoney()){
                        type = 2;
                    } else {
                        return;
                    }
                } else {
                    type = 3;
                }
                openOtpScreen(type);
            }
        } else if(requestCode == 401){
            if (resultCode == RESULT_OK) {
                postMoneyTransfer();
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Views and listeners are wired before the intent extras are read, and loadPaymentOptions runs
     * last because it needs productType, amount, bank and fee. "AMOUNT" must be a numeric string
     * and "BANK" must be present, or parseDouble or getBankName throws.
     */
    @Override
    protected void onCreate(final Bundle savedBundle) {

        super.onCreate(savedBundle);
        setContentView(R.layout.activity_mt_payment);

        paymentSourceIcon = findViewById(R.id.ivPaymentSource);
        paymentMethodTitle = findViewById(R.id.tvPaymentMethodTitle);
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
        drawerMenuFragment = DrawerMenuFragment.newInstance(true,false,false);
        // Passing false keeps the drawer menu's transaction off the back stack.
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupNavigationDrawer(drawerView, drawerLayout);
        hideKeyboardFromFocus(this);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each Next tap starts authentication; the Next button is only enabled once a
                // source or cash transfer exists.
                requestDeviceAuth();
            }
        });

        setKeyboardVisibilityListener(this);
        setPromoListeners();

        showRefundedMoney = getIntent().getBooleanExtra("showNewRefundedMoney", false);
        productType = getIntent().getStringExtra("PRODUCT_TYPE");
        amount = Double.parseDouble(getIntent().getStringExtra("AMOUNT"));
        accountNumber = getIntent().getStringExtra("ACCOUNT_NUMBER");
        cashTransfer = (CashTransfer) getIntent().getSerializableExtra("CASH_TRANSFER");
        recipientName = getIntent().getStringExtra("NAME");
        mobileNumber = getIntent().getStringExtra("MOBILE_NUMBER");
        note = getIntent().getStringExtra("NOTE");
        fee = getIntent().getDoubleExtra("FEE", 0);

        Log.d(TAG, "payScreen1: "+ amount);
        Log.d(TAG, "accountNumber1: "+ accountNumber);
        amountText.setText(getString(R.string.lkr)+" "+CryptoUtils.formatAmount(amount)+" ("+accountNumber+")");
        bank = (Bank) getIntent().getSerializableExtra("BANK");
        bankAccountDetailsText.setText(bank.getBankName());
        paymentMethodText.setText("Auto Selecting");
        subTotalText.setText(getString(R.string.lkr)+" "+CryptoUtils.formatAmount(amount));
        // Totals add the intent fee to the amount: 1000 plus 25 shows 1025 on the total and the
        // button text.
        totalText.setText(getString(R.string.lkr)+" "+CryptoUtils.formatAmount(amount+fee));
        nextButton.setText(String.format(Locale.ENGLISH, getString(R.string.transfer_amount), getString(R.string.lkr)+" "+CryptoUtils.formatAmount(amount+fee)));

        // For cash transfers, the source cannot be changed (no arrow, no click listener), and the
        // fee line shows the cash transfer's own service fee.
        if(cashTransfer!=null) {
            paymentMethodArrow.setVisibility(View.GONE);
            serviceFeeText.setText(getString(R.string.lkr)+" "+CryptoUtils.formatAmount(cashTransfer.getServiceFee()));
        } else {
            paymentMethodArrow.setVisibility(View.VISIBLE);
            serviceFeeText.setText(getString(R.string.lkr)+" "+CryptoUtils.formatAmount(fee));

            selectedPaymentMethodLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MTPaymentActivity.this, SelectPaymentMethodsActivity.class);
                    // The selector is always opened as product type "120" with the current choice
                    // and fee; its result comes back through paymentMethodLauncher.
                    intent.putExtra("PRODUCT_TYPE", "120");
                    intent.putExtra("AMOUNT", amount);
                    intent.putExtra("ACCOUNT_NUMBER", accountNumber);
                    intent.putExtra("BANK", bank);
                    intent.putExtra("PAYMENT_METHOD", selectedPaymentMethod);
                    intent.putExtra("FEE", fee);
                    paymentMethodLauncher.launch(intent);
                    CryptoUtils.applyOpenTransition( MTPaymentActivity.this);
                }
            });
        }

        loadPaymentOptions(true);
    }

    /**
     * Runs on the main thread for each DetailedEntry posted on the default EventBus while this
     * screen is subscribed. On success, getUrl carries JSON with the P2P flags and the timestamp
     * and reference that openPaymentSuccess needs; non-JSON leaves details empty and both flags
     * false. On failure, a non-empty getUrl other than "null" is shown as the error text instead.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostNewMoneyTransferWebJobCompletedEvent(DetailedEntry entry) {
        // Hides the loader first so that every outcome, success or error, clears it.
        hideLoading();

        JSONObject details = new JSONObject();
        boolean isReceiver = false;
        boolean isSender = false;

        try {
            details = new JSONObject(entry.getUrl());
            if (details.has("mixpanel_data_beneficiary_registered_p2p")) {
                isReceiver = details.getBoolean("mixpanel_data_beneficiary_registered_p2p");
            }
            if (details.has("mixpanel_data_sender_registered_p2p")) {
                isSender = details.getBoolean("mixpanel_data_sender_registered_p2p");
            }
        } catch (Exception ignored) {

        }

        boolean beneficiaryInPMA = isReceiver;
        boolean isSenderInPMA = isSender;

        // Only an AppConstants.SUCCESS title logs a success event and opens the success screen
        // with product type "120" and the entry's kind and timestamp.
        if (entry.getTitle().equalsIgnoreCase(AppConstants.SUCCESS)) {
            String senderBank = selectedPaymentMethod!=null && selectedPaymentMethod.getAccountDetails()!=null?selectedPaymentMethod.getAccountDetails().getBankName():"";

            new AnalyticsEvent("BRANCH_STANDARD_EVENT.PURCHASE")
                    .addProperty("Status","Success")
                    .addProperty("Status Code",0+"")
                    .addProperty("Error Message","")
                    .addProperty("Payment Method",CryptoUtils.getPaymentMethodName(selectedPaymentMethod))
                    .addProperty("Sender Bank",senderBank)
                    .addProperty("Amount",amount+"")
                    .addProperty("Beneficiary Bank",bank.getBankName())
                    .logEvent(this);

            openPaymentSuccess(true,"0","","120",false,details,entry.getKind(),entry.getTimestamp());
        } else {

            // An "invalid_password" title shows only the invalid-password dialog and logs no
            // analytics.
            if (entry.getTitle().equalsIgnoreCase("invalid_password")) {

                String message = getString(R.string.invalid_account_password);

                showErrorDialog(MTPaymentActivity.this, null, getString(R.string.invalid_account_password), "Ok", null, null, false, 0, false, 0, false);
            } else {
                int errorCode = entry.getLevel();
                String errorMessage = getString(R.string.default_error_message);
                String errorTitle = getString(R.string.default_error_message);
                String buttonText = getString(R.string.ok);
                DialogCallback dialogCallback = new DialogCallback() {
                    @Override
                    public void onPositiveClick() {

                    }

                    @Override
                    public void onNegativeClick() {

                    }
                };
                boolean isCancelable = false;
                int creditCardNumber = 0;
                boolean isCustomMessage = false;
                long itemID = 0;

                if (entry.getUrl() != null && !entry.getUrl().equalsIgnoreCase("") && !entry.getUrl().equalsIgnoreCase("null")) {

                    errorTitle = entry.getUrl();
                    errorMessage = entry.getUrl();
                    // When the source is a bank account, the dialog gets the entry level, the
                    // custom-message flag and the account id; other sources keep the zero and
                    // false defaults.
                    if (selectedPaymentMethod != null && selectedPaymentMethod.isAccount()) {
                        creditCardNumber = entry.getLevel();
                        isCustomMessage = true;
                        itemID = selectedPaymentMethod.getAccountDetails().getId();
                    }
                } else {

                    if (selectedPaymentMethod != null && selectedPaymentMethod.isAccount()) {

                        errorMessage = getString(R.string.justpay_default_error_message);
                        errorTitle = getString(R.string.justpay_default_error_message);
                        creditCardNumber = entry.getLevel();
                        isCustomMessage = true;
                        itemID = selectedPaymentMethod.getAccountDetails().getId();
                    }
                }

                showErrorDialog(MTPaymentActivity.this,
                        "",
                        errorTitle,
                        buttonText,
                        "",
                        dialogCallback,
                        isCancelable,
                        creditCardNumber,
                        isCustomMessage,
                        itemID,
                        false);

                // The sender bank is empty unless the selected source carries account details.
                String senderBank = selectedPaymentMethod!=null && selectedPaymentMethod.getAccountDetails()!=null?selectedPaymentMethod.getAccountDetails().getBankName():"";

                new AnalyticsEvent("BRANCH_STANDARD_EVENT.PURCHASE")
                        .addProperty("Status","Fail")
                        .addProperty("Status Code",errorCode+"")
                        .addProperty("Error Message",errorMessage)
                        .addProperty("Payment Method",CryptoUtils.getPaymentMethodName(selectedPaymentMethod,this))
                        .addProperty("Sender Bank",senderBank)
                        .addProperty("Amount",amount+"")
                        .addProperty("Beneficiary Bank",bank.getBankName())
                        .addProperty("isFavorite", CryptoUtils.toYesNo(getIntent().hasExtra("FAVOURITE")))
                        .addProperty("isSenderInP2P", CryptoUtils.toYesNo(isSenderInPMA))
                        .addProperty("isBeneficiaryInP2P", CryptoUtils.toYesNo(isReceiver))
                        .logEvent(this);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any Throwable from the bus call in onStart is ignored, while the matching call in onStop
        // is not guarded.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable ignored) {

        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Promo codes are only validated locally; applying one does nothing on this screen.
     */
    @Override
    public void applyPromo() {
    }
}
