/*
 * Runs the payment step of a foreign money transfer. It reads the transfer list, fee, exchange
 * rate and optional resend data from the launching intent, shows the amounts, and lets the user
 * pick a payment method. When the next button is tapped, the transfer is held behind an app
 * password or the device credential. A new transfer runs CreateUpdateSessionJob; a successful
 * PaySessionResult opens ThreeDSWebViewActivity, whose success result leads to submitTransfers,
 * and a GroupedResult opens the success screen. sessionId, orderId, transactionId and
 * verificationCode are filled along this path and read by submitTransfers, so these steps must run
 * in that order.
 */
package com.zenvinix.mobile.activity;

import android.app.KeyguardManager;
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

import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.dialog.DrawerMenuFragment;
import app.dialog.EnterPasswordDialogFragment;
import app.dialog.ImageCaptureMethodDialog;
import app.dialog.PaymentMethodsFragment;
import app.events.GroupedResult;
import app.events.PaySessionResult;
import app.jobs.BeneficiaryValidationJob;
import app.jobs.CreateUpdateSessionJob;
import app.jobs.DeleteAllPaymentMethodsJob;
import app.jobs.ForeignMtTransferJob;
import app.jobs.PaymentSubmitJob;
import app.jobs.ResendAccountJob;
import app.model.Bank;
import app.model.Beneficiary;
import app.model.ExchangeRate;
import app.model.ForeignCashTransfer;
import app.model.PaymentCard;
import app.model.PaymentConfig;
import app.model.TransferAccount;

import com.google.android.material.textfield.TextInputLayout;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Several of the implemented listener callbacks below have empty bodies. They exist only so this
 * activity can be handed to the drawer, dialog and fragment code that expects them.
 */
public class FMTPaymentActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, ImageCaptureMethodDialog.ImageSourceListener, EnterPasswordDialogFragment.OnEnterPasswordInteractionListener, BaseActivity.KeyboardVisibilityListener , PaymentMethodsFragment.Listener{
    private static final String TAG = "FMTPaymentActivity";
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;
    private CustomFontButton nextButton;
    private RelativeLayout selectedPaymentMethodLayout;
    private CustomFontTextView bankAccountDetailsText;
    private int retryCount = 0;
    private CustomFontTextView amountText;
    private CustomFontTextView paymentMethodText;
    private CustomFontTextView serviceFeeText;
    private CustomFontTextView subTotalText;
    private CustomFontTextView totalText;
    /**
     * Null until a saved method is loaded or one is picked. For a new transfer, null keeps the
     * next button disabled, which is what lets requestConversionRate and submitTransfers read its
     * card id.
     */
    private PaymentCard selectedPaymentMethod = null;
    private PaymentConfig selectedAccount = null;
    private CustomFontTextView paymentMethodTitleText;
    private AppCompatImageView paymentSourceImage;
    private ExchangeRate exchangeRate;
    private Bank bank = null;
    /**
     * Filled only by onPasswordEntered. On the device-credential path it keeps its initial value
     * when submitTransfers sends it.
     */
    private String verificationCode = "";
    private RelativeLayout subTotalLayout;
    /**
     * Fee from the TOTAL_FEE extra, 0 if absent. It is subtracted from the first transfer's amount
     * for the displayed subtotal and LKR figure.
     */
    private double totalFee = 0 ;
    private ArrayList<TransferAccount> transfers = new ArrayList<>();
    /**
     * For a new transfer this is the sum of all transfer amounts; for a resend it is the resend's
     * own amount. It feeds the total label, the button text and the session job.
     */
    private double totalAmount = 0.0;
    private double subtotal = 0.0;
    private double discountedFee = 0.0;
    private TextInputLayout promoCodeLayout;
    private LinearLayout errorLayout;
    /**
     * sessionId, orderId and transactionId are set only by a successful PaySessionResult. They are
     * passed to 3-D Secure and then into the transfer jobs.
     */
    private String sessionId = "";
    private String orderId = "";
    private String transactionId = "";

    private AppCompatImageView paymentMethodArrow;
    /**
     * Taken straight from the intent and read with isEmpty in onCreate, so the extra must be
     * present. An empty value selects ForeignMtTransferJob; any other value selects
     * PaymentSubmitJob and hides the beneficiary account row.
     */
    private String payRequestId = "";
    private String requesterNote = "";

    /**
     * Non-null only when RESEND_DATA was supplied. It switches the screen into resend mode: fixed
     * payment text, no method picker, and no session or 3-D Secure step.
     */
    private ForeignCashTransfer resendData;

    /**
     * The first entry of the DATA list; its amount, account and bank drive the labels and the
     * resend comparison.
     */
    private TransferAccount transferItem;
    /**
     * Receives the method chosen in SelectPaymentMethodsActivity, handled by
     * onPaymentMethodResult.
     */
    ActivityResultLauncher<Intent> paymentMethodLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> onPaymentMethodResult(result)
    );

    /**
     * Receives the outcome of the ThreeDSWebViewActivity started after a successful session,
     * handled by onTransferResult.
     */
    ActivityResultLauncher<Intent> threeDsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> onTransferResult(result)
    );

    /**
     * Resend path when the beneficiary is unchanged: shows loading and hands jobManager a
     * BeneficiaryValidationJob for the original transfer's parent id.
     */
    private void requestTransferWithId(int id){
        showLoading();
        jobManager.addJobInBackground(new BeneficiaryValidationJob(id));
    }

    /**
     * Resend path for edited beneficiaries. Despite its name, lkrAmount receives the JSON text
     * built in proceedWithTransfer, which holds the new details and the original LKR amount.
     */
    private void submitTransferRequest(int id, String lkrAmount){
        showLoading();
        jobManager.addJobInBackground(new ResendAccountJob(id, lkrAmount));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mt_payment);

        subTotalLayout  = findViewById(R.id.rlSubTotal);
        // The subtotal row is always hidden on this screen, although its text is still set below.
        subTotalLayout.setVisibility(View.GONE);
        paymentMethodTitleText = findViewById(R.id.tvPaymentMethodTitle);
        paymentSourceImage = findViewById(R.id.ivPaymentSource);
        selectedPaymentMethodLayout = findViewById(R.id.rlSelectedPaymentMethod);
        bankAccountDetailsText =  findViewById(R.id.tvBankAccountDetails);
        amountText  = findViewById(R.id.tvAmount);
        paymentMethodText =  findViewById(R.id.tvPaymentMethod);
        serviceFeeText = findViewById(R.id.tvServiceFee);
        subTotalText = findViewById(R.id.tvSubTotal);
        totalText =  findViewById(R.id.tvTotal);
        paymentMethodArrow =  findViewById(R.id.ivPaymentMethodArrow);
        promoCodeLayout =  findViewById(R.id.tilEtPromoCode);

        errorLayout = findViewById(R.id.llError1);
        nextButton = findViewById(R.id.btnNext);
        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        // The drawer menu fragment is placed without a back-stack tag because addToBackStack is
        // false.
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupNavigationDrawer(drawerView, drawerLayout);

        hideKeyboardFromFocus(this);

        // The button never transfers directly; it first goes through checkDeviceSecurity, which
        // calls back into proceedWithTransfer only after authentication.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkDeviceSecurity();
            }
        });


        setKeyboardVisibilityListener(this);

        setupPromoCodeListeners();

        // DATA must be a non-empty ArrayList of TransferAccount; only its first element is shown
        // in the labels, while submitTransfers sends all of them.
        transferItem = ((ArrayList<TransferAccount>) getIntent().getSerializableExtra("DATA")).get(0);
        Log.d(TAG, "foreignFundTransferAccount1: "+transferItem.getAmount());
        Log.d(TAG, "foreignFundTransferAccount1: "+transferItem.getSubtitle());

        totalFee = getIntent().getDoubleExtra("TOTAL_FEE",0);
        transfers = (ArrayList<TransferAccount>) getIntent().getSerializableExtra("DATA");
        exchangeRate = (ExchangeRate) getIntent().getSerializableExtra("EXCHANGE_RATE");
        discountedFee = getIntent().getDoubleExtra("DISCOUNTED_FEE", 0.0);
        payRequestId = getIntent().getStringExtra("payRequestId");


        resendData = (ForeignCashTransfer) getIntent().getSerializableExtra("RESEND_DATA");

        // New transfer: amounts are summed, so entries of 100 and 50 give subtotal and totalAmount
        // 150. subtotal starts at 0 and is added to only here, so this relies on onCreate running
        // once per instance.
        if (resendData == null) {
            for (TransferAccount account : transfers) {
                subtotal += account.getAmount();
            }

            totalAmount = subtotal ;
        }else{
            // A resend takes its total from the original transfer rather than from the DATA list.
            totalAmount = resendData.getAmount();
        }

        
        Log.d(TAG, "foreignFundTransferAccount3: "+totalFee);
        RelativeLayout backAccount = findViewById(R.id.rlBackAccount);

        // payRequestId must be non-null here, because isEmpty is called on it directly.
        if(payRequestId.isEmpty()) {
            backAccount.setVisibility(View.VISIBLE);
            // The LKR figure is (first amount − totalFee) × rate; with amount 105, fee 5 and rate
            // 300 that gives 30000. This line needs exchangeRate to be non-null.
            amountText.setText(getString(R.string.lkr) + " " + CryptoUtils.formatAmount((transferItem.getAmount()-totalFee) * exchangeRate.getLkrAmount()) + " (" + transferItem.getSubtitle() + ")");

        }else{
            backAccount.setVisibility(View.GONE);
        }

        bank = transferItem.getType();
        bankAccountDetailsText.setText(bank.getBankName());
        paymentMethodText.setText("-");
        // Like the LKR line, this subtracts the fee from the first transfer only, so it matches
        // the total only when there is a single transfer.
        subTotalText.setText(getString(R.string.usd) + " " + CryptoUtils.formatAmount((transferItem.getAmount()-totalFee)));
        totalText.setText(getString(R.string.usd) + " " + CryptoUtils.formatAmount(totalAmount));

        // New transfer: the button label shows the total, the fee is shown with normal formatting,
        // and tapping the method row opens the selector with product type "150" plus the current
        // amount, account, bank and method.
        if (resendData == null) {
            nextButton.setText(String.format(Locale.ENGLISH, getString(R.string.transfer_amount), getString(R.string.usd) + " " + CryptoUtils.formatAmount(totalAmount)));
            paymentMethodArrow.setVisibility(View.VISIBLE);
            serviceFeeText.setText(getString(R.string.usd) + " " + CryptoUtils.formatAmount(totalFee));
            selectedPaymentMethodLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(FMTPaymentActivity.this, SelectPaymentMethodsActivity.class);
                    i.putExtra("PRODUCT_TYPE", "150");
                    i.putExtra("AMOUNT", getTransferItem().getAmount());
                    i.putExtra("ACCOUNT_NUMBER", getTransferItem().getSubtitle());
                    i.putExtra("BANK", getSelectedBank());
                    i.putExtra("PAYMENT_METHOD", getSelectedPaymentMethod());
                    paymentMethodLauncher.launch(i);
                    CryptoUtils.hideKeyboard(FMTPaymentActivity.this);
                }
            });

            // The call at 224 can replace the click listener just set, because
            // updatePaymentMethodUi attaches its own listener depending on whether a saved method
            // exists.
            loadSavedPaymentMethod();
        }
        else{
            // Resend mode sets no click listener on the method row, so the payment method cannot
            // be changed and stays null.
            nextButton.setText(String.format(Locale.ENGLISH,getString(R.string.resend_amount), getString(R.string.usd) + " " + CryptoUtils.formatAmount(totalAmount)));
            paymentMethodArrow.setVisibility(View.GONE);
            // %.0f rounds the fee to a whole number, so a service fee of 4.6 is shown as USD 5.
            serviceFeeText.setText(String.format(Locale.ENGLISH,getString(R.string.usd)+" %.0f", resendData.getServiceFee()));
            paymentMethodText.setText( getString(R.string.refunded_money_transfer_points));
        }
    }

    private void setupPromoCodeListeners(){
        // The Done key only re-checks the button state. Returning false lets the editor's default
        // Done handling still run.
        getPromoCodeLayout().getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    refreshNextButtonState();
                }
                return false;
            }
        });

        // Validation runs on every focus change, both on gaining and on losing focus.
        getPromoCodeLayout().getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validatePromoCode(getPromoCodeLayout());
            }
        });
    }

    /**
     * Any exception while building or committing the transaction is printed and swallowed, so a
     * failed fragment setup does not stop onCreate. The transaction is added to the back stack
     * with the tag only when addToBackStack is true.
     */
    private void replaceFragment(Fragment fragment, int containerId, boolean addToBackStack, String tag) {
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

    /**
     * Redraws the payment method row from selectedPaymentMethod and, outside resend mode, rebinds
     * its tap target. With no method, tapping opens AddCargillsCardActivity for a foreign card
     * with request code 66; with a method, tapping reopens the selector.
     */
    private void updatePaymentMethodUi() {
        if (selectedPaymentMethod == null) {
            paymentMethodText.setText(getString(R.string.please_add_a_payment_method));
            paymentMethodText.setVisibility(View.GONE);

            paymentMethodTitleText.setText(getString(R.string.please_add_a_payment_method));
            paymentSourceImage.setImageDrawable(CryptoUtils.getPaymentMethodIcon(selectedPaymentMethod, FMTPaymentActivity.this));

            if(resendData == null) {
                selectedPaymentMethodLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(FMTPaymentActivity.this, AddCargillsCardActivity.class);
                        i.putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
                        i.putExtra("AMOUNT", "1");
                        i.putExtra("fromManagePaymentMethods", false);
                        i.putExtra("isAddingForeignCard", true);
                        i.putExtra("isFromDashboardAddCard", false);
                        i.putExtra("fromFMTPaymentScreen", true);
                        startActivityForResult(i, 66);
                    }
                });
            }
        } else {

            // The selector intent here must stay identical to the one built in onCreate, since
            // either listener may be the active one.
            if(resendData == null) {
                selectedPaymentMethodLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(FMTPaymentActivity.this, SelectPaymentMethodsActivity.class);
                        i.putExtra("PRODUCT_TYPE", "150");
                        i.putExtra("AMOUNT", getTransferItem().getAmount());
                        i.putExtra("ACCOUNT_NUMBER", getTransferItem().getSubtitle());
                        i.putExtra("BANK", getSelectedBank());
                        i.putExtra("PAYMENT_METHOD", getSelectedPaymentMethod());
                        paymentMethodLauncher.launch(i);
                        CryptoUtils.hideKeyboard(FMTPaymentActivity.this);
                    }
                });
            }

            paymentMethodText.setVisibility(View.VISIBLE);
            paymentMethodTitleText.setText(getString(R.string.pay_with));
            paymentMethodText.setText(CryptoUtils.getPaymentMethodName(selectedPaymentMethod, FMTPaymentActivity.this));
            paymentSourceImage.setImageDrawable(getDrawable(R.drawable.ic_new_credit_card));
            // The label comes from the first flag that matches, in this order. An account shows as
            // ••••1234 plus the account name; a non-wallet card shows its last four digits and
            // card type; a wallet falls through to the points text.
            paymentMethodText.setText(selectedPaymentMethod.isAccountRefundedMoney() ? getString(R.string.refunded_money_transfer_points) :
                                    selectedPaymentMethod.isRefundedMoney()? getString(R.string.refunded_money) :
                                    selectedPaymentMethod.isRefundedPoints()? getString(R.string.refunded_money_transfer_points)
                                    : selectedPaymentMethod.isCardRefundedMoney()? getString(R.string.card_refunded_money) :
                                    selectedPaymentMethod.isAccount() ? "••••" + CryptoUtils.lastCharacters(selectedPaymentMethod.getAccountDetails().getAccountNumber(), 4) + " (" + selectedPaymentMethod.getAccountDetails().getBankName() + ")" :
                                    selectedPaymentMethod.isBulkPostingChosen()? getString(R.string.refunded_money_transfer_points) :
                                    selectedPaymentMethod.isLoyaltyPoints() ? getString(R.string.loyalty_points) :
                                    selectedPaymentMethod.isInAppCredits() ? getString(R.string.in_app_credits) :
                                    !selectedPaymentMethod.isWallet() ? "••••" + CryptoUtils.lastCharacters(selectedPaymentMethod.getCardNumber(), 4) + " (" + CryptoUtils.getCardType(selectedPaymentMethod.getCardNumber()) + ")" :
                                    getString(R.string.paymaster_points));
        }

        // Every redraw ends here, so the button's enabled state always follows the current
        // selection.
        updateNextButtonState();
    }

    /**
     * Enabled when a method is selected or in resend mode. A resend needs no method because its
     * path never reads selectedPaymentMethod.
     */
    private void updateNextButtonState() {
        if (selectedPaymentMethod == null && resendData == null) {
            nextButton.setEnabled(false);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        } else {
            nextButton.setEnabled(true);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        }
    }



    /**
     * Only RESULT_OK replaces the selection. Backing out of the selector keeps the previous method
     * and leaves the UI unchanged.
     */
    private void onPaymentMethodResult(ActivityResult result) {

        if (result.getResultCode() == RESULT_OK) {
            selectedPaymentMethod = (PaymentCard) result.getData().getSerializableExtra("DATA");
            updatePaymentMethodUi();
        }
    }

    /**
     * Acts only when the result carries a "result" extra. A case-insensitive SUCCESS submits the
     * transfers and any other value shows the default error; a result without data, such as the
     * user closing the page, does nothing.
     */
    private void onTransferResult(ActivityResult result) {
        if (result.getData() != null && result.getData().hasExtra("result")) {
            if (result.getData().getStringExtra("result").equalsIgnoreCase(AppConstants.SUCCESS)) {
                submitTransfers();
            }else{
                showErrorDialog(FMTPaymentActivity.this,
                        null,
                        getString(R.string.default_error_message),
                        getResources().getString(R.string.ok),
                        null,
                        null,
                        Boolean.TRUE, 0, false, 0, false);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any Throwable from this EventBus call is caught and ignored, so onStart always
        // completes.
        try{
            EventBus.getDefault().register(this);
        }catch(Throwable t){

        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Handles the outcome of CreateUpdateSessionJob. On success, the three ids are stored for
     * submitTransfers and 3-D Secure is launched with the FMT session type.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreateAndUpdateSessionFMTWebJobCompletedEvent(PaySessionResult event) {
        hideLoading();

        if (event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            sessionId = event.getSessionId();
            orderId = event.getOrderId();
            transactionId = event.getTransactionId();

            Intent intent = new Intent(this, ThreeDSWebViewActivity.class);
            intent.putExtra("sessionId", sessionId);
            intent.putExtra("transactionId", transactionId);
            intent.putExtra("orderId", orderId);
            intent.putExtra("type", AppConstants.THREE_DS_TYPE_SMH);
            threeDsLauncher.launch(intent);

        } else {
            // On failure, orderId is used as the message text unless it is null, empty or the
            // literal "null"; an orderId of "null" therefore shows the default error message.
            showErrorDialog(FMTPaymentActivity.this,
                    null,
                    (event.getOrderId() != null && !event.getOrderId().equalsIgnoreCase("") && !event.getOrderId().equalsIgnoreCase("null")) ? event.getOrderId() : getString(R.string.default_error_message),
                    getResources().getString(R.string.ok),
                    null,
                    null,
                    Boolean.TRUE, 0, false, 0, false);
        }
    }

    /**
     * Handles the outcome of the transfer jobs. Success is signalled by the event name rather than
     * a status field.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostForeignMoneyTransferWebJobCompletedEvent(GroupedResult event) {
        hideLoading();
        if (event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            // Product type "150" matches the selector extra. Passing null data means no cashback
            // or surprise extras are added; primary becomes DATA and secondary becomes FAILED_DATA
            // on the success screen.
            openSuccessScreen(true, "0", "",  "150", false, new JSONObject(), null, event.getPrimary(), event.getSecondary());
        } else {
            // The server note is shown when present and not empty; otherwise the default message
            // is shown.
            if (event.getNote() != null && !event.getNote().equalsIgnoreCase("")) {
                showErrorDialog(this, null, event.getNote(), getResources().getString(R.string.ok), null, null, Boolean.FALSE, 0, false, 0, false);
            } else {
                showErrorDialog(this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, Boolean.FALSE, 0, false, 0, false);
            }
        }

    }

    @Override
    public void showAddCard() {
        // Both add actions run only when isScreenLockSet returns true, and both use request code
        // 101, which onActivityResult does not branch on.
        if (isScreenLockSet()) {
            Intent i = new Intent(FMTPaymentActivity.this, AddCargillsCardActivity.class);
            i.putExtra("AMOUNT", "1");
            startActivityForResult(i, 101);
        }
    }

    @Override
    public void showAddAccount() {
        if (isScreenLockSet()) {
            Intent i = new Intent(FMTPaymentActivity.this, AddBankAccountCargillsActivity.class);
            i.putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
            startActivityForResult(i, 101);
        }
    }

    /**
     * Request 8101 repeats the threeDsLauncher handling for results that arrive through the older
     * callback. Its data must be non-null, because hasExtra is called on it directly.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 8101 && resultCode == RESULT_OK) {
            if (data.hasExtra("result")) {
                if (data.getStringExtra("result").equalsIgnoreCase(AppConstants.SUCCESS)) {


                    submitTransfers();
                }else{
                    showErrorDialog(FMTPaymentActivity.this,
                            null,
                            getString(R.string.default_error_message),
                            getResources().getString(R.string.ok),
                            null,
                            null,
                            Boolean.TRUE, 0, false, 0, false);

                }
            }
        } else if (requestCode == AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE && resultCode == RESULT_OK) {

            // Only a confirmed device credential continues the transfer; cancelling the system
            // prompt leaves the screen as it was.
            proceedWithTransfer();

        } else if (requestCode == 66) {
            loadSavedPaymentMethod();
        }
    }

    /**
     * Builds one JSON object per transfer and sums the amounts. Entries of 100 and 50 at rate 300
     * give lkr_amount values 30000 and 15000 and totalAmountForApi 150; with no rate, lkr_amount
     * is 0.
     */
    public void submitTransfers() {
        showLoading();

        JSONArray jArray = new JSONArray();
        JSONObject object = null;
        double totalAmountForApi = 0.0;
        try {
            for (TransferAccount model : transfers) {
                object = new JSONObject();
                object.put("beneficiary_name", model.getTitle());
                object.put("account_number", model.getSubtitle());
                object.put("bank_code", model.getType().getBankCode());
                object.put("bank_name", model.getType().getBankName());
                object.put("amount", model.getAmount());


                object.put("lkr_amount", model.getAmount() * (exchangeRate != null ? exchangeRate.getLkrAmount() : 0));
                // TransferAccount fields are reused: status carries the mobile number, with spaces
                // removed here; date carries the note; reference carries the requester's note.
                object.put("mobile_number", model.getStatus().replace(" ", ""));
                object.put("note", model.getDate());
                object.put("requestersNote", model.getReference());
                totalAmountForApi += model.getAmount();
                jArray.put(object);
                Log.d(TAG, "CheckTotalAmount payRequestId: "+model.getAmount());
            }
        } catch (Exception ex) {
            // If an entry fails, the loop stops there, no job is sent and the default error is
            // shown.
            Log.d(TAG, "postTransferMoney Exception: "+ex.getMessage());
            hideLoading();
            showErrorDialog(FMTPaymentActivity.this,
                    null,
                    getString(R.string.default_error_message),
                    getResources().getString(R.string.ok),
                    null,
                    null,
                    Boolean.TRUE, 0, false, 0, false);
            return;
        }

        Log.d(TAG, "CheckTotalAmount payRequestId: "+payRequestId);
        Log.d(TAG, "CheckTotalAmount totalAmountForApi: "+totalAmountForApi);
        // The card id must parse as an int, or parseInt throws. The ForeignMtTransferJob branch
        // also needs a non-null exchangeRate, while PaymentSubmitJob falls back to rate id 0.
        if (payRequestId.equalsIgnoreCase("")) {
            jobManager.addJobInBackground(new ForeignMtTransferJob(verificationCode, transactionId, Integer.parseInt(selectedPaymentMethod.getCardId()), totalAmountForApi, requesterNote, jArray.toString(), exchangeRate.getId(), orderId));
        } else {
            jobManager.addJobInBackground(new PaymentSubmitJob(verificationCode, transactionId, Integer.parseInt(selectedPaymentMethod.getCardId()), totalAmountForApi, requesterNote, jArray.toString(), exchangeRate != null ? exchangeRate.getId() : 0, orderId, 0, 1));
        }
    }

    /**
     * Opens the result screen with request code 65. transactionId is always sent empty, and the
     * optional data JSON adds cashback or surprise points only for keys present; a parse error
     * skips both extras.
     */
    private void openSuccessScreen(boolean SUCCESS, String action, String serviceNumber, String productType, boolean shouldSaveContact, JSONObject param, String data, ArrayList<Beneficiary> dataArrayList, ArrayList<Beneficiary> failedDataArrayList) {
        Intent intent = new Intent(FMTPaymentActivity.this, MoneyTransferSuccessResultActivity.class);

        intent.putExtra("SUCCESS", SUCCESS);
        intent.putExtra("action", action);
        intent.putExtra("transactionId", "");
        intent.putExtra("accountOrMobileNumber", serviceNumber);
        intent.putExtra("productType", productType);
        intent.putExtra("shouldSaveContact", shouldSaveContact);
        intent.putExtra("trialEnabled", false);
        intent.putExtra("hideCheckTransactionsBtn", false);
        intent.putExtra("payRequestId", payRequestId);
        intent.putExtra("DATA", dataArrayList);
        intent.putExtra("FAILED_DATA", failedDataArrayList);

        try {
            if (data != null) {
                JSONObject object = new JSONObject(data);
                if (object.has("cashbackAmountInPoints")) {
                    intent.putExtra("cashbackAmountInPoints", object.getDouble("cashbackAmountInPoints"));
                }

                if (object.has("surpriseAmountInPoints")) {
                    intent.putExtra("surpriseAmountInPoints", object.getDouble("surpriseAmountInPoints"));
                }
            }
        } catch (Exception e) {

        }

        startActivityForResult(intent, 65);
    }
    /**
     * Preselects the first saved method. An empty list leaves the selection null, so the UI shows
     * the add-method prompt and the button stays disabled.
     */
    private void loadSavedPaymentMethod() {

            List<PaymentCard> paymentCards = CryptoUtils.getSavedAccounts(preferences);
            if (paymentCards.size() > 0) {
                selectedPaymentMethod = paymentCards.get(0);
            }

            updatePaymentMethodUi();
    }

    @Override
    public void setTabSelected(boolean enabled) {

    }

    @Override
    public void onCameraSelected() {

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
    public void onGallerySelected() {

    }

    @Override
    public void confirmPayment(PaymentCard paymentMethod, String promoCode, double totalAmount) {

    }

    @Override
    public void applyPromo() {

    }

    private PaymentCard getSelectedPaymentMethod() {
        return selectedPaymentMethod;
    }

    private TransferAccount getTransferItem() {
        return transferItem;
    }

    private Bank getSelectedBank() {
        return bank;
    }

    private TextInputLayout getPromoCodeLayout() {
        return promoCodeLayout;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Only promoCodeLayout is checked; any other layout returns true. Non-empty text clears the
     * error and returns true, while empty text also clears the error but returns false.
     */
    private boolean validatePromoCode(TextInputLayout targetView) {
        if (targetView == promoCodeLayout) {

            if (targetView.getEditText().getText().length() > 0) {
                CryptoUtils.showFieldError(targetView, null, errorLayout, FMTPaymentActivity.this);
            } else {
                if (targetView.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(targetView, null, errorLayout, FMTPaymentActivity.this);
                    return false;
                } else {
                    CryptoUtils.showFieldError(targetView, getString(R.string.invalid_promo_code), errorLayout, FMTPaymentActivity.this);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Showing or hiding the keyboard re-evaluates the button, since the promo field's focus may
     * have changed.
     */
    @Override
    public void onKeyboardVisibilityChanged(boolean visible) {
        refreshNextButtonState();
    }

    private void refreshNextButtonState() {
        updateNextButtonState();
    }


    /**
     * Counts stored notifications by splitting on "\n \n", so "a\n \nb" counts as 2 and an empty
     * string counts as 0. The count is passed into a new DrawerNotificationItem at
     * NOTIFICATION_ITEM_POSITION, only when the drawer view exists.
     */
    @Override
    public void onNotificationsUpdated() {


        String notificationsJson = preferences.getString("in_app_notifications", "");
        int size = 0;
        if (notificationsJson.length() > 0) {
            
            String[] notifications = notificationsJson.split("\n \n");
            size = notifications.length;
        }

        if (drawerView != null) {
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);

            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, FMTPaymentActivity.this, size));
        }
    }

    /**
     * The passcode is kept as verificationCode, which both transfer jobs send later. fromFragment
     * is ignored.
     */
    @Override
    public void onPasswordEntered(String passCode, Boolean fromFragment) {
            verificationCode = passCode;
            proceedWithTransfer();

    }

    /**
     * Cancelling leaves verificationCode and the button unchanged; the user can tap next again.
     */
    @Override
    public void onPasswordCancelled(Boolean fromFragment) {

    }

    /**
     * Security option 1 asks for the app password. Otherwise the device credential is required;
     * with no secure lock, the transfer never starts.
     */
    private void checkDeviceSecurity() {
        if (preferences.getInt(AppConstants.USER_SECURITY_OPTION, 0) == 1) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            EnterPasswordDialogFragment.newInstance("", "", false).show(fragmentManager, "enter_acount_password_dialog_fragment");
        } else {
            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

            if (km.isKeyguardSecure()) {
                Intent authIntent = km.createConfirmDeviceCredentialIntent(getString(R.string.password_confirmation), getString(R.string.password_pin_confirmation));
                startActivityForResult(authIntent, AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE);
            } else {
                // When this preference flag is set and the device has no secure lock, a
                // DeleteAllPaymentMethodsJob is also passed to jobManager before the error is
                // shown.
                if(preferences.getBoolean("delete_all_payment_options_for_user", false)) {
                    jobManager.addJobInBackground(new DeleteAllPaymentMethodsJob());
                }
                showErrorDialog(this, "", getResources().getString(R.string.device_security_is_mandatory), getResources().getString(R.string.ok), "", null, Boolean.FALSE, 0, false, 0, false);

            }
        }
    }

    private void proceedWithTransfer() {
        // A new transfer goes to the session step. A resend compares each resendData field with
        // equalsIgnoreCase, so those fields must be non-null.
        if(resendData == null) {
            requestConversionRate();
        }else{

            // An unchanged beneficiary is resent by id; edited details are sent along with the resend
            if(

                    resendData.getBeneficiaryAccountName().equalsIgnoreCase(transferItem.getTitle()) &&
                    resendData.getBeneficiaryAccountNumber().equalsIgnoreCase(transferItem.getSubtitle()) &&
                    resendData.getBeneficiaryBankCode().equalsIgnoreCase(transferItem.getType().getBankCode()) &&
                    resendData.getMobileNumber().equalsIgnoreCase(transferItem.getStatus()) &&
                    resendData.getNote().equalsIgnoreCase(transferItem.getDate())

            ){

                requestTransferWithId(resendData.getParentId());
            }else {
                // Edited resends keep the original LKR amount. The mobile number is sent as-is
                // here, unlike submitTransfers, which removes spaces. A JSON error is swallowed,
                // so nothing is sent and loading is not shown.
                try {
                    JSONObject object = new JSONObject();
                    object.put("beneficiary_name", transferItem.getTitle());
                    object.put("account_number", transferItem.getSubtitle());
                    object.put("bank_code", transferItem.getType().getBankCode());
                    object.put("bank_name", transferItem.getType().getBankName());
                    object.put("lkr_amount", resendData.getLkrAmount());
                    object.put("mobile_number", transferItem.getStatus());
                    object.put("note", transferItem.getDate());

                    submitTransferRequest(resendData.getParentId(), object.toString());

                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Despite its name, this starts CreateUpdateSessionJob, whose PaySessionResult leads into 3-D
     * Secure.
     */
    private void requestConversionRate() {
        showLoading();

        // The amount is sent as a string, so 150.0 becomes "150.0". The currency falls back to
        // "USD" when there is no rate, and selectedPaymentMethod is non-null here because the
        // button is disabled without it outside resend mode.
        jobManager.addJobInBackground(new CreateUpdateSessionJob(totalAmount+"", exchangeRate!=null?exchangeRate.getCurrencyCode():"USD", selectedPaymentMethod.getCardId(), AppConstants.THREE_DS_TYPE_SMH));

    }


}
