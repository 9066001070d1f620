/*
 * Drives the screen for sending money abroad. It loads an exchange rate for the chosen currency
 * and checks the typed amount against limits from preferences. It then fetches a service fee and
 * shows the converted and receiving amounts. The Get Paid button is enabled only when the amount
 * is valid and a stored card has an approved NIC status. Work is handed to jobManager as job
 * objects, and results return through EventBus subscriber methods that update the shared fields
 * exchangeRate, serviceFee and refunds. Refunded transfers are listed with resend and refund
 * options, and a local broadcast receiver reacts to push messages.
 */
package com.zenvinix.mobile.activity;

import app.callback.DrawerNotificationItem;
import app.adapters.RefundedTransferAdapter2;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.dialog.DrawerMenuFragment;
import app.dialog.ImageCaptureMethodDialog;
import app.dialog.LoanImageGuideDialog;
import app.events.DetailRecordB;
import app.events.DetailSection;
import app.events.GroupedResult;
import app.events.JsonMessage;
import app.events.ValueAmountB;
import app.jobs.FeeJob;
import app.jobs.ForeignExchangeRateJob;
import app.jobs.ForeignRefundsJob;
import app.jobs.GetUserForeignCardsJob;
import app.jobs.PostRefundJob;
import app.model.AccountInfo;
import app.model.Beneficiary;
import app.model.ExchangeRate;
import app.model.ForeignCashTransfer;
import app.model.PaymentCard;
import app.model.ProfileUpdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import notification.NotificationHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * The tab, gallery and accept callbacks have empty bodies, so only the drawer, back, cancel,
 * keyboard and notification callbacks change anything here.
 */
public class ForeignFundTransferLandingActivity extends BaseActivity
        implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, ImageCaptureMethodDialog.ImageSourceListener, LoanImageGuideDialog.LoanImageGuideListener, BaseActivity.KeyboardVisibilityListener {

    private static final String TAG = "ForeignFundTransferLandingActivity";
    /**
     * Read from the fromSplash intent extra; decides whether leaving the screen opens
     * DashboardActivity or just returns RESULT_OK.
     */
    private boolean fromSplash = false;
    private CustomFontTextView accountStatusMessage;
    private LinearLayout bankAccountStatusLayout;
    private CustomFontTextView accountStatusAction;
    private PlaceHolderView placeHolderView;
    private int currentPage = 0;

    private DrawerMenuFragment drawerMenuFragment;

    private boolean accountApproved = false;
    private boolean bankAccountApproved = false;
    private DrawerLayout drawerLayout;
    /**
     * Fee from the last fee event, set to 0.0 when that event reports failure, and subtracted from
     * the typed amount in updateAmounts.
     */
    private double serviceFee = 0.00;
    /**
     * Last text read from the amount field by validateAmount, with a blank field stored as "0" so
     * the later Double.parseDouble calls get a number.
     */
    private String amountText = "0";
    /**
     * Amount that last triggered a fee request or a clear; validateAmount acts again only when the
     * parsed amount differs, so repeated validation of one value sends no duplicate fee jobs.
     */
    private double lastAmount = 0.00;
    /**
     * Inclusive limits, overwritten in onCreate by preference values that default to 50 and 500,
     * so these initial values only hold before onCreate.
     */
    private int minAmount = 10;
    private int maxAmount = 500;
    private CustomFontTextView amountConvertedText;
    private CustomFontTextView serviceFeeText;
    private CustomFontTextView exchangeRateText;
    private TextInputLayout amountLayout;
    private LinearLayout amountErrorLayout;
    private TextInputLayout receivingAmountLayout;
    private LinearLayout receivingAmountErrorLayout;
    private CustomFontButton getPaidButton;
    /**
     * Replaced as a whole by each successful refunds event and handed to refundsAdapter.
     */
    private ArrayList<ForeignCashTransfer> refunds = new ArrayList<>();
    private LinearLayout refundedTransfersLayout;
    /**
     * Null until the first successful exchange rate event; requestServiceFee, updateAmounts and
     * the min and max error messages all read its currency code.
     */
    private ExchangeRate exchangeRate;
    private RefundedTransferAdapter2 refundsAdapter;
    private RecyclerView refundsRecyclerView;
    private RelativeLayout refundToCardLayout;
    private CustomFontButton alertCancelButton;
    private CustomFontButton alertConfirmButton;
    private CustomFontTextView alertText;
    /**
     * Refund picked through onRefund and awaiting confirmation; cleared by the cancel button and
     * after the post-refund result arrives.
     */
    private ForeignCashTransfer selectedRefund;
    private ProgressBar exchangeRateProgress;
    /**
     * Currency codes parsed from the fmt_country_codes preference in onCreate; spinner positions
     * index straight into this list.
     */
    private List<String> countryCodes = new ArrayList<>();
    /**
     * Currency for the next exchange rate request; starts as USD and follows the spinner
     * selection.
     */
    private String currencyCode = "USD";
    private AppCompatSpinner currencySpinner;

    /**
     * Recomputes bankAccountApproved from the stored cards. Status 0 or 3 asks for a NIC upload, 1
     * shows approval pending, and any other value marks approval and stops the scan. The message
     * left showing is that of the last card examined, so statuses [1, 0] show the upload prompt
     * while [0, 2] hide the banner.
     */
    private void loadBankAccountStatus() {
        ArrayList<PaymentCard> cards = CryptoUtils.getSavedAccounts(preferences);
        bankAccountApproved = false;
        if (cards.size() > 0) {
            for (PaymentCard item : cards) {
                Log.d(TAG, "checkBankAccountStatus item: " + item.getNicVerificationStatus());
                Log.d(TAG, "getRecordStatus item: " + item.getNicVerificationStatus());
                if (item.getNicVerificationStatus() == 0 || item.getNicVerificationStatus() == 3) {
                    accountStatusMessage.setText(getString(R.string.please_upload_and_verify_your_nic_fmt));
                    accountStatusAction.setText(getString(R.string.click_here_to_upload));
                    accountStatusAction.setVisibility(View.VISIBLE);
                } else if (item.getNicVerificationStatus() == 1) {
                    accountStatusMessage.setText(getString(R.string.nic_approval_pending));
                    accountStatusAction.setVisibility(View.GONE);
                } else {
                    //found one approved record
                    bankAccountApproved = true;
                    break;
                }
            }
            if (bankAccountApproved) {
                bankAccountStatusLayout.setVisibility(View.GONE);
            } else {
                bankAccountStatusLayout.setVisibility(View.VISIBLE);
            }

        } else {
            // With no stored cards the banner asks the user to add an account. Its action opens
            // ManagePaymentMethodsActivity through paymentMethodsLauncher, and that result reruns
            // this method.
            bankAccountStatusLayout.setVisibility(View.VISIBLE);
            accountStatusMessage.setText(getString(R.string.please_add_a_bank_account_and_verify_your_nic_to_do_money_transfers_fmt));
            accountStatusAction.setText(getString(R.string.click_here_to_add));
            accountStatusAction.setVisibility(View.VISIBLE);
            accountStatusAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ForeignFundTransferLandingActivity.this, ManagePaymentMethodsActivity.class);
                    paymentMethodsLauncher.launch(intent);
                }
            });
        }
        Log.d(TAG, "checkedForValidCards");
        // Runs last because canGetPaid reads the bankAccountApproved value just computed.
        updateGetPaidButton();
    }

    // Set get paid button state
    private void updateGetPaidButton() {
        // canGetPaid also runs validateAmount, so refreshing the button can start a fee request
        // when the amount has changed.
        if (this.canGetPaid()) {
            getPaidButton.setEnabled(true);
            getPaidButton.setBackground(getDrawable(R.drawable.round_button_blue));
        } else {
            getPaidButton.setEnabled(false);
            getPaidButton.setBackground(getDrawable(R.drawable.inactive_round_button_blue));
        }
    }

    /**
     * Shows the progress bar and blanks the rate text until
     * onGetForeignMTExchangeRatesWebJobCompletedEvent hides the bar; the job takes the current
     * currencyCode.
     */
    private void requestExchangeRate(boolean loader) {
        exchangeRateProgress.setVisibility(View.VISIBLE);
        exchangeRateText.setText("");
        jobManager.addJobInBackground(new ForeignExchangeRateJob(currencyCode));
    }

    /**
     * Asks for the refunds page at currentPage, which this class leaves at 0; results arrive in
     * onGetForeignMTRefundsWebJobCompletedEvent.
     */
    private void requestRefunds(boolean loader) {
        jobManager.addJobInBackground(new ForeignRefundsJob(currentPage));
    }

    /**
     * Shows loading, which onGetFMTFeeWebJobCompletedEvent hides. Needs exchangeRate already
     * loaded, because its currency code goes into the FeeJob.
     */
    private void requestServiceFee(double amount) {
        showLoading();
        jobManager.addJobInBackground(new FeeJob(amount, exchangeRate.getCurrencyCode()));
    }

    /**
     * Shows loading, then builds a PostRefundJob for the given refund id.
     */
    private void requestRefund(int id) {
        showLoading();
        jobManager.addJobInBackground(new PostRefundJob(id));
    }

    /**
     * Result of NewForeignFundTransferActivity started from the Get Paid button; the button state
     * is refreshed only when result.getResultCode() equals RESULT_OK.
     */
    ActivityResultLauncher<Intent> fundTransferLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        onFundTransferResult(result);
    });

    private void onFundTransferResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            updateGetPaidButton();
        }
    }

    /**
     * Any result from the payment methods screen, whatever its code, reloads the bank account
     * status from the stored cards.
     */
    ActivityResultLauncher<Intent> paymentMethodsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            (ActivityResult result) -> {
                onPaymentMethodsResult(result);
            });

    private void onPaymentMethodsResult(ActivityResult result) {
        loadBankAccountStatus();
    }

    ActivityResultLauncher<Intent> genericResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            (ActivityResult result) -> {
                onGenericResult(result);
            });

    private static void onGenericResult(ActivityResult result) {
        result.getResultCode();
    }


    /**
     * Puts the given fragment into containerId and commits it; any exception is printed and
     * swallowed, so a failure never escapes onCreate.
     */
    private void replaceFragment(Fragment fragment, int containerId, boolean addToBackStack,
                                 String tag) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(containerId, fragment);
            if (addToBackStack) {
                transaction.addToBackStack(tag);
            }
            transaction.commit();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

    }


    /**
     * Reruns the button check whenever the keyboard shows or hides, which also revalidates the
     * amount.
     */
    @Override
    public void onKeyboardVisibilityChanged(boolean isShow) {
        updateGetPaidButton();
    }

    /**
     * Same exit rule as onBackPressed: from splash it opens DashboardActivity, otherwise it
     * returns RESULT_OK, and finish runs in both cases.
     */
    @Override
    public void onBackClicked() {
        if (fromSplash) {
            startActivity(new Intent(this, DashboardActivity.class));
        } else {
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    public void onCancel() {
        hideKeyboardFromFocus(this);
    }

    @Override
    public void onProceed() {

    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }


    /**
     * Counts stored notifications as blocks separated by a newline, a space and a newline, so "a\n
     * \nb" gives 2 and an empty preference gives 0. The drawer item is rebuilt with that count
     * only when placeHolderView is not null.
     */
    @Override
    public void onNotificationsUpdated() {
        String ret = preferences.getString("in_app_notifications", "");
        int count = ret.length() > 0 ? ret.split("\n \n").length : 0;
        if (placeHolderView != null) {
            placeHolderView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            placeHolderView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, count));
        }
    }

    /**
     * true hides the list and shows the refund confirmation panel after a 170 ms delay on the main
     * looper, while false swaps back at once. Because of the delay, a false call made within 170
     * ms of a true call is undone when the delayed swap runs.
     */
    private void showRefundsList(boolean isShow) {
        if (isShow) {
            new android.os.Handler(Looper.getMainLooper()).postDelayed(
                    new Runnable() {
                        public void run() {
                            refundsRecyclerView.setVisibility(View.GONE);
                            refundToCardLayout.setVisibility(View.VISIBLE);
                        }
                    },
                    170);
        } else {
            refundsRecyclerView.setVisibility(View.VISIBLE);
            refundToCardLayout.setVisibility(View.GONE);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Binds views and listeners, then starts the first work in order: amount input setup, list and
     * button state, exchange rate, refunds, and bank account status.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_foreign_fund_transfer_landing);
        Log.d(TAG, "fmt_country_codes: " + preferences.getString("fmt_country_codes", ""));
        // Registers pushReceiver for the NOTIFICATED_RECIEVED local broadcast.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));
        accountStatusMessage = findViewById(R.id.tvAccountStatusMessage);
        accountStatusAction = findViewById(R.id.tvAccountStatusAction);
        bankAccountStatusLayout = findViewById(R.id.llBankAccountStatus);
        // Transfer limits come from preferences, defaulting to 50 and 500.
        minAmount = preferences.getInt(AppConstants.fmt_min_amount, 50);
        maxAmount = preferences.getInt(AppConstants.fmt_max_amount, 500);
        if (getIntent().hasExtra("fromSplash"))
            fromSplash = getIntent().getBooleanExtra("fromSplash", false);

        currencySpinner = findViewById(R.id.spinner);
        // Each selection stores the currency, puts it into the amount hint and requests a fresh
        // rate; positions map one to one onto countryCodes.
        currencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "onItemSelected: " + position);
                currencyCode = countryCodes.get(position);
                Objects.requireNonNull(amountLayout.getEditText()).setHint(String.format(getString(R.string.enter_custom_currency_amount), currencyCode));
                requestExchangeRate(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Splits the comma list, ignoring spaces around commas, so "USD , GBP,EUR" becomes [USD,
        // GBP, EUR]. Arrays.asList gives a fixed-size list backed by the array.
        countryCodes = Arrays.asList(preferences.getString("fmt_country_codes","").split("\\s*,\\s*"));
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, countryCodes);
        currencySpinner.setAdapter(arrayAdapter);
        exchangeRateProgress = findViewById(R.id.pbExchangeRate);
        refundedTransfersLayout = findViewById(R.id.llRefundedTransfers);
        refundedTransfersLayout.setVisibility(View.GONE);
        refundToCardLayout = findViewById(R.id.rlRefundToCard);
        alertCancelButton = findViewById(R.id.btnAlertCancel);
        alertConfirmButton = findViewById(R.id.btnAlertConfirm);
        alertText = findViewById(R.id.tvAlertText);
        refundsRecyclerView = findViewById(R.id.rvRefundedTransfers);
        amountLayout = findViewById(R.id.tilEtAmount);
        amountErrorLayout = findViewById(R.id.llError1);
        // Resets the currency to USD, so the hint and the rate request at the end of onCreate use
        // it.
        currencyCode = "USD";
        Objects.requireNonNull(amountLayout.getEditText()).setHint(String.format(getString(R.string.enter_custom_currency_amount), currencyCode));
        receivingAmountLayout = findViewById(R.id.tilEtReceivingAmount);
        receivingAmountErrorLayout = findViewById(R.id.llError2);
        getPaidButton = findViewById(R.id.btnGetPaid);


        // Cancel drops the pending refund and shows the list again.
        alertCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedRefund = null;
                showRefundsList(false);
            }
        });
        // Confirm shows the list again and posts the refund for selectedRefund, which onRefund set
        // before showing this panel.
        alertConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRefundsList(false);
                if (selectedRefund != null) {
                    requestRefund(selectedRefund.getId());
                }
            }
        });

        // Passes the current rate, the raw amount text, the fetched fee and this screen's DATA
        // extra (or an empty string) to NewForeignFundTransferActivity; the button is enabled only
        // while canGetPaid holds.
        getPaidButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ForeignFundTransferLandingActivity.this, NewForeignFundTransferActivity.class);
                intent.putExtra("EXCHANGE_RATE", exchangeRate);
                intent.putExtra("AMOUNT", amountLayout.getEditText().getText().toString());
                intent.putExtra("FEE", serviceFee);
                intent.putExtra("DATA", getIntent().hasExtra("DATA")?getIntent().getStringExtra("DATA"):"");
                fundTransferLauncher.launch(intent);
            }
        });

        amountConvertedText = findViewById(R.id.tvAmountConverted);
        serviceFeeText = findViewById(R.id.tvServiceFee);
        exchangeRateText = findViewById(R.id.tvExchangeRate);
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        // The drawer menu fragment fills container_view.
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");

        // A single-column vertical grid; nested scrolling is off, so the list moves with its
        // scrolling parent.
        refundsRecyclerView.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false));
        refundsRecyclerView.setNestedScrollingEnabled(false);
        refundsAdapter = new RefundedTransferAdapter2(this);
        refundsRecyclerView.setAdapter(refundsAdapter);
        refundsAdapter.setListener(new RefundedTransferAdapter2.RefundedTransferListener() {
            // Resending builds an ExchangeRate from the transfer's offered rate and currency with
            // id 0, so the next screen reuses the old rate rather than a fresh one. It is started
            // with startActivity, so no result comes back to refresh this screen.
            @Override
            public void onRedo(ForeignCashTransfer item, int position) {
                Log.d(TAG, "onItemResendListener");
                Intent intent = new Intent(ForeignFundTransferLandingActivity.this, NewForeignFundTransferActivity.class);
                intent.putExtra("RESEND_DATA",item);
                ExchangeRate temp = new ExchangeRate();
                temp.setLkrAmount(item.getRateOffered());
                temp.setId(0);
                temp.setCurrencyCode(item.getCurrencyCode());
                intent.putExtra("EXCHANGE_RATE",temp);
                intent.putExtra("AMOUNT",""+item.getAmount());
                startActivity(intent);
            }

            // Stores the item and fills the alert with its currency and its total to two decimals.
            // For example, GBP and 12.5 give "GBP 12.50" inside the refund_amount text.
            @Override
            public void onRefund(ForeignCashTransfer item, int position) {
                Log.d(TAG, "onItemRefundListener: "+item.getServiceFeeToRefund());
                selectedRefund = item;
                String currency = selectedRefund.getCurrencyCode();
                alertText.setText(String.format(ForeignFundTransferLandingActivity.this.getString(R.string.refund_amount), String.format(Locale.ENGLISH, currency+" %.2f", selectedRefund.getTotalAmount())));
                showRefundsList(true);
            }
        });

        hideKeyboardFromFocus(this);
        setKeyboardVisibilityListener(this);
        setupAmountInput();
        showRefundsList(false);
        // Runs before any rate or card data arrive, so bankAccountApproved is still false and the
        // button starts disabled. With an empty field the parsed 0 equals lastAmount 0, so no fee
        // request is made and the blank check fails.
        updateGetPaidButton();
        requestExchangeRate(true);
        requestRefunds(false);
        loadBankAccountStatus();
    }

    /**
     * Opens MoneyTransferSuccessResultActivity with fixed values for transactionId, trialEnabled
     * and hideCheckTransactionsBtn. Cashback and surprise points are copied from extraDetail only
     * when it parses as JSON and has those keys; parse errors are ignored.
     */
    private void openTransferSuccessScreen(boolean success, String action, String accountOrMobileNumber, String productType, boolean shouldSaveContact, JSONObject details, String extraDetail, ArrayList<Beneficiary> beneficiaries, boolean refundedToCard) {
        Intent intent = new Intent(ForeignFundTransferLandingActivity.this, MoneyTransferSuccessResultActivity.class);
        intent.putExtra("SUCCESS", success);
        intent.putExtra("action", action);
        intent.putExtra("transactionId", "");
        intent.putExtra("accountOrMobileNumber", accountOrMobileNumber);
        intent.putExtra("productType", productType);
        intent.putExtra("shouldSaveContact", shouldSaveContact);
        intent.putExtra("trialEnabled", false);
        intent.putExtra("hideCheckTransactionsBtn", false);
        intent.putExtra("isRefundToCard", refundedToCard);
        intent.putExtra("DATA", beneficiaries);
        if (extraDetail != null) {
            try {
                JSONObject extraDetailM = new JSONObject(extraDetail);
                if (extraDetailM.has("cashbackAmountInPoints"))
                    intent.putExtra("cashbackAmountInPoints", extraDetailM.getDouble("cashbackAmountInPoints"));
                if (extraDetailM.has("surpriseAmountInPoints"))
                    intent.putExtra("surpriseAmountInPoints", extraDetailM.getDouble("surpriseAmountInPoints"));
            } catch (Exception ignored) {
            }
        }
        // Request code 65; onActivityResult only passes the result to super.
        startActivityForResult(intent, 65);
    }

    /**
     * Needs amountText and serviceFee current and exchangeRate set. With amount 100, fee 2.5 and a
     * rate of 300, the converted amount is 97.5 and the receiving field shows 29250 formatted. An
     * amount of zero or less clears the fields.
     */
    private void updateAmounts() {
        if (Double.parseDouble(amountText) > 0) {
            serviceFeeText.setText(exchangeRate.getCurrencyCode() + " " + CryptoUtils.formatAmount(serviceFee));
            amountConvertedText.setText(exchangeRate.getCurrencyCode() + " " + CryptoUtils.formatAmount(Double.parseDouble(amountText) - serviceFee));
            receivingAmountLayout.getEditText().setText(CryptoUtils.formatAmount(exchangeRate.getLkrAmount() * (Double.parseDouble(amountText) - serviceFee)));
        } else {
            clearAmounts();
        }
    }

    private void clearAmounts() {
        serviceFeeText.setText("-");
        amountConvertedText.setText("-");
        receivingAmountLayout.getEditText().setText("");
    }

    /**
     * validateAmount is the left operand, so it always runs, with its side effects, even when no
     * card is approved.
     */
    private boolean canGetPaid() {
        return validateAmount(amountLayout) && bankAccountApproved;
    }

    /**
     * Checks only the amount field; any other layout passes. It reads the field into amountText,
     * and when the value differs from lastAmount it requests a fee if the value is within the
     * inclusive limits and a rate is loaded, or clears the amounts otherwise. It then reports blank, below-minimum and
     * above-maximum errors. With limits 50 to 500, 75 starts a fee request and returns true, while
     * 20 clears the amounts and shows the minimum error.
     */
    private boolean validateAmount(TextInputLayout view) {
        if (view == amountLayout) {
            amountText = !amountLayout.getEditText().getText().toString().equalsIgnoreCase("") ? amountLayout.getEditText().getText().toString() : "0";
            double tempAmount = Double.parseDouble(amountText);
            if (tempAmount != lastAmount) {
                if (tempAmount >= minAmount && tempAmount <= maxAmount && exchangeRate != null) {
                    requestServiceFee(tempAmount);
                } else {
                    clearAmounts();
                }
                // Recorded even when the value is out of range, so entering the same out-of-range
                // value again does not clear a second time.
                lastAmount = tempAmount;
            }
            // Amount can't be blank

            if (amountLayout.getEditText().getText().length() == 0) {
                CryptoUtils.showFieldError(view, null, amountErrorLayout, this);
                return false;
            }

            else if (tempAmount < minAmount) {
                // The limits are printed as whole numbers with English digits, next to the selected
                // currency code.
                CryptoUtils.showFieldError(view, String.format(getResources().getString(R.string.fmt_min_total_amount_is), currencyCode, String.format(Locale.ENGLISH, "%d", minAmount)), amountErrorLayout, this);
                return false;
            } else if (tempAmount > maxAmount) {
                CryptoUtils.showFieldError(view, String.format(getResources().getString(R.string.max_total_amount_is_thousand_one_ben), currencyCode, String.format(Locale.ENGLISH, "%d", maxAmount)), amountErrorLayout, this);
                return false;
            } else {
                CryptoUtils.showFieldError(view, null, amountErrorLayout, this);
                return true;
            }
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        if (fromSplash)
            startActivity(new Intent(this, DashboardActivity.class));
        else
            setResult(RESULT_OK);
        finish();
    }

    /**
     * A failed fee event sets the fee to 0.0, so the amounts then show no deduction.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetFMTFeeWebJobCompletedEvent(ValueAmountB feeEmittedData) {
        hideLoading();
        serviceFee = feeEmittedData.getLabel().equalsIgnoreCase(AppConstants.SUCCESS) ? feeEmittedData.getAmount() : 0.0;
        updateAmounts();
    }

    /**
     * Any foreign cards event reloads the banner from the stored cards; the payload is not read
     * here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetForeignCardsForLandingScreenWebJobCompletedEvent(JsonMessage data) {
        loadBankAccountStatus();
    }


    /**
     * Hides the progress bar even on failure. Only success replaces exchangeRate and the rate
     * text, so a failed request leaves the previous rate in use.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetForeignMTExchangeRatesWebJobCompletedEvent(DetailRecordB emittedData) {
        exchangeRateProgress.setVisibility(View.GONE);
        if (emittedData.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            exchangeRate = emittedData.getDetail();
            showExchangeRate(exchangeRate);
            lastAmount = 0.00;
            updateGetPaidButton();
        }
    }


    /**
     * Success replaces the list and shows the section only when it has items; failure shows the
     * default error message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetForeignMTRefundsWebJobCompletedEvent(DetailSection emittedData) {
        if (emittedData.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            refunds = emittedData.getItems();
            refundsAdapter.setItems(refunds);
            refundedTransfersLayout.setVisibility(refunds.size() > 0 ? View.VISIBLE : View.GONE);
        } else {
            showErrorDialog(ForeignFundTransferLandingActivity.this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
        }
    }

    /**
     * Hides loading. On success it opens the success screen with the primary beneficiaries and the
     * flag as the refund-to-card value. On failure it shows the note, or the default message when
     * the note is null or blank. selectedRefund is cleared in both cases.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostForeignMoneyTransferWebJobCompletedEvent(GroupedResult emittedData) {
        hideLoading();
        if (emittedData.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            openTransferSuccessScreen(true, "0", "", "150", false, new JSONObject(), null, emittedData.getPrimary(), emittedData.isFlag());
        } else {
            showErrorDialog(ForeignFundTransferLandingActivity.this, null, emittedData.getNote() != null && !emittedData.getNote().equalsIgnoreCase("") ? emittedData.getNote() : getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
        }
        selectedRefund = null;
    }


    @Override
    public void setTabSelected(boolean isVissible) {

    }

    public void onTabReselected() {

    }

    @Override
    public void onGallerySelected() {

    }

    @Override
    public void onCameraSelected() {

    }

    /**
     * Any Throwable from the EventBus call is swallowed so onStart always completes; the call in
     * onStop pairs with this one.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
            // Registration failures are ignored
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        super.onDestroy();
    }

    /**
     * Every broadcast hands a GetUserForeignCardsJob to jobManager, whatever its push type. A
     * ProfileUpdate payload shows a blue banner with its address and an AccountInfo payload one
     * with its account name; other payloads show no banner.
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int pushType = intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            Log.d(TAG, "notificationRecieved1: " + pushType);
            jobManager.addJobInBackground(new GetUserForeignCardsJob());
            if (intent.getExtras() != null && null!=intent.getSerializableExtra("push_intent_data")) {
                if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                    ProfileUpdate profile = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    NotificationHelper.make(accountStatusMessage, ForeignFundTransferLandingActivity.this, NotificationHelper.TYPE_DEFAULT, profile.getAddress(), NotificationHelper.TYPE_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                    AccountInfo profile = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    NotificationHelper.make(accountStatusMessage, ForeignFundTransferLandingActivity.this, NotificationHelper.TYPE_DEFAULT, profile.getAccountName(), NotificationHelper.TYPE_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                }
            }
        }
    };


    /**
     * Formats the rate as "<code> 1 = <LKR label> <amount>", one unit of the foreign currency
     * against its formatted LKR value.
     */
    private void showExchangeRate(ExchangeRate exchangeRate) {
        exchangeRateText.setText(exchangeRate.getCurrencyCode() + " 1" + " = " + getString(R.string.lkr) + " " + CryptoUtils.formatAmount(exchangeRate.getLkrAmount()));
    }

    /**
     * The receiving field is display only. Gaining or losing focus validates the amount, which may
     * request a fee, but only the Done action refreshes the button. Returning false keeps the
     * default editor action handling.
     */
    private void setupAmountInput() {
        receivingAmountLayout.getEditText().setEnabled(false);
        amountLayout.getEditText().setFilters(new InputFilter[]{CryptoUtils.AMOUNT_FILTER});
        amountLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                ForeignFundTransferLandingActivity.this.validateAmount(amountLayout);
            }
        });

        amountLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateGetPaidButton();
                }
                return false;
            }
        });
    }

}
