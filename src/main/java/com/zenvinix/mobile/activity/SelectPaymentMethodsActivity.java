/*
 * Builds the list of ways to pay for one purchase and hands the chosen entry back to the calling
 * screen. onCreate reads the purchase details from its intent, sets up the adapter and calls
 * loadPaymentMethods. That method assembles entries from preferences (options config, saved cards,
 * bank accounts, balances) and uses product type, amount and fees to decide which entries appear
 * and which are disabled. Tapping an entry or the close button returns the current selection under
 * "DATA" with RESULT_OK. A card added via the 3DS screen comes back through both result launchers
 * and a background job whose EventBus reply rebuilds the list.
 */
package com.zenvinix.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.PaymentMethodAdapter3;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.dialog.DrawerMenuFragment;
import app.dialog.ImageCaptureMethodDialog;
import app.dialog.PaymentMethodsFragment;
import app.events.JsonText;
import app.events.ObjectWithLabel;
import app.jobs.CardListJob;
import app.jobs.ForeignCardsJob;
import app.model.Bank;
import app.model.PaymentCard;
import app.model.PaymentConfig;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenvinix.mobile.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements several listener interfaces, but most of their callbacks are empty bodies. Only
 * showAddCard and showAddAccount from the payment-methods listener, and onBackClicked, act.
 */
public class SelectPaymentMethodsActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, ImageCaptureMethodDialog.ImageSourceListener, BaseActivity.KeyboardVisibilityListener, PaymentMethodsFragment.Listener{

    // View Variables
    private static final String TAG = "SelectPaymentMethodsActivity";
    private RecyclerView paymentMethodsList;
    /**
     * Built once in onCreate. Its items are replaced on every rebuild through clearPaymentMethods,
     * setSelectedMethod and addPaymentMethods, so the adapter object itself never changes.
     */
    private PaymentMethodAdapter3 paymentMethodsAdapter;
    private RelativeLayout addCardButton;
    private RelativeLayout addBankAccountButton;
    private RelativeLayout closeButton;

    // Passed in
    private String productType = "0";
    /**
     * Only "1" matters here: it switches the refunded-money entries to the reload fee helpers
     * instead of calculateFees.
     */
    private String paymentType = "0";
    /**
     * Purchase amount in whole units. The balance checks compare it against preference balances
     * that are stored in hundredths, multiplying it by 100 or dividing the balance by 100.
     */
    private double amount = 0;
    private int productId = 0;
    private String accountNumber = "";
    private boolean showNewRefundedMoney = false;
    /**
     * Backing list passed to the adapter. It is cleared and refilled in place on each rebuild
     * rather than replaced.
     */
    private List<PaymentCard> paymentMethods = new ArrayList<>();
    /**
     * Current choice. It starts from the PAYMENT_METHOD extra and is overwritten by the first
     * saved card for product type "150", by a tap, or by a restored state. The close button
     * returns it as is, so it can be null if none was passed and none picked.
     */
    private PaymentCard selectedPaymentMethod;
    private double fee = 0.0;
    /**
     * Passed to every fee calculation and forwarded to the add-card screen. It may be null when
     * the intent has no BANK extra.
     */
    private Bank bankAccount;

    //Payment methods
    private PaymentConfig selectedPaymentOption;

    /**
     * Both launchers are registered in the constructor, before the activity reaches STARTED, which
     * the Activity Result API requires. Registering them later in the lifecycle would throw.
     */
    public SelectPaymentMethodsActivity() {
        addCardLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onAddCardResult);

        threeDsLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onThreeDsResult);
    }

    //region LIFECYCLE

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_payment_methods);

        // All four views must exist in activity_select_payment_methods, because each is
        // dereferenced right below.
        addBankAccountButton = findViewById(R.id.rlAddAccount);
        paymentMethodsList = findViewById(R.id.rvPaymentMethods);
        closeButton = findViewById(R.id.rlClose);
        addCardButton = findViewById(R.id.rlAddCard);

        // Opens the bank account screen with request code 71. Its result only reaches
        // onActivityResult, which passes it to the base class, so the list is not rebuilt
        // afterwards.
        addBankAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SelectPaymentMethodsActivity.this, AddBankAccountCargillsActivity.class);
                intent.putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
                startActivityForResult(intent, 71);
            }
        });

        // Closing returns whatever is currently selected with RESULT_OK, even when the user tapped
        // nothing. The back actions, by contrast, finish without setting a result.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("DATA", SelectPaymentMethodsActivity.this.selectedPaymentMethod);
                SelectPaymentMethodsActivity.this.setResult(RESULT_OK, intent);
                finish();
                CryptoUtils.applyCloseTransition(SelectPaymentMethodsActivity.this);
            }
        });

        // getStringExtra returns null for an absent key. PRODUCT_TYPE must therefore be present,
        // since productType is dereferenced a few lines down. The numeric extras fall back to 0.
        showNewRefundedMoney = getIntent().getBooleanExtra("showNewRefundedMoney", false);
        productType = getIntent().getStringExtra("PRODUCT_TYPE");
        amount = getIntent().getDoubleExtra("AMOUNT", 0);
        accountNumber = getIntent().getStringExtra("ACCOUNT_NUMBER");
        paymentType = getIntent().getStringExtra("PAYMENT_TYPE");
        productId = getIntent().getIntExtra("PRODUCT_ID", 0);
        fee = getIntent().getDoubleExtra("FEE", 0);

        LinearLayoutManager layoutManager =
                new LinearLayoutManager(SelectPaymentMethodsActivity.this, LinearLayoutManager.VERTICAL, false);
        paymentMethodsList.setLayoutManager(layoutManager);
        Log.d(TAG, "productTypeCheck1: "+productType);
        Log.d(TAG, "paymentTypeCheck2: "+paymentType);
        // Read before the adapter is built because the non-"1" constructor takes the bank as an
        // argument.
        bankAccount = (Bank) getIntent().getSerializableExtra("BANK");
        // Product type "1" gets the shorter adapter constructor, without amount, product id or
        // bank.
        if(productType.equalsIgnoreCase("1")) {
            paymentMethodsAdapter = new PaymentMethodAdapter3(this, productType, accountNumber);
        } else {
            paymentMethodsAdapter = new PaymentMethodAdapter3(this, productType, accountNumber, amount, productId, bankAccount);
            Log.d(TAG, "paymentTypeCheck3: "+paymentType);
        }


        paymentMethodsList.setAdapter(paymentMethodsAdapter);
        // A tap ends the screen immediately through finishWithPaymentMethod. There is no separate
        // confirm step.
        paymentMethodsAdapter.setListener(new PaymentMethodAdapter3.OnPaymentMethodSelectedListener() {
            @Override
            public void onPaymentMethodSelected(PaymentCard paymentMethod) {
                finishWithPaymentMethod(paymentMethod);
            }
        });

        Log.d(TAG, "showNewRefundedMoney: "+showNewRefundedMoney);
        Log.d(TAG, "productType: "+productType);
        Log.d(TAG, "amount: "+amount);
        Log.d(TAG, "accountNumber: "+accountNumber);
        // The bank is read before the adapter is built. The preselected method is read after
        // it, but before loadPaymentMethods uses it for selection.
        selectedPaymentMethod = (PaymentCard) getIntent().getSerializableExtra("PAYMENT_METHOD");

        // Passes true so the adapter is filled on first show.
        loadPaymentMethods(true);
    }

    /**
     * Second step of the add-card flow. It launches PaymentResultActivity, and a RESULT_OK from
     * that screen triggers a card refresh.
     */
    ActivityResultLauncher<Intent> addCardLauncher;


    /**
     * First step of the add-card flow. It launches ThreeDSWebViewActivity and is handled in
     * onThreeDsResult.
     */
    ActivityResultLauncher<Intent> threeDsLauncher;

    /**
     * Any result other than RESULT_OK leaves the list as it is; only RESULT_OK refetches the
     * cards.
     */
    private void onAddCardResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            fetchForeignCards();
        }
    }

    /**
     * Chains into PaymentResultActivity only when the 3DS screen returns RESULT_OK with a "result"
     * extra equal to SUCCESS. A non-OK code or a missing extra does nothing, and any other value
     * shows an error dialog.
     */
    private void onThreeDsResult(ActivityResult result) {
        Log.d(TAG, "result for adding card0: "+result);
        if(result.getResultCode()==RESULT_OK) {
            Log.d(TAG, "result for adding card1: "+result);
            if(result.getData().hasExtra("result")){
                String addCardResult = result.getData().getStringExtra("result");
                Log.d(TAG, "result for adding card2: "+result);
                if(addCardResult.equalsIgnoreCase(AppConstants.SUCCESS)) {
                    // Launching through addCardLauncher rather than startActivity ensures that
                    // onAddCardResult sees this screen's result and can refresh the card list.
                    Intent intent = new Intent(SelectPaymentMethodsActivity.this, PaymentResultActivity.class);
                    intent.putExtra("SUCCESS", true);
                    intent.putExtra("IS_FROM_ADD_CARD", true);
                    intent.putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
                    intent.putExtra("isFromDashboardAddCard", false);
                    intent.putExtra("isAddingForeignCard", false);
                    intent.putExtra("fromManagePaymentMethods", false);
                    intent.putExtra("fromSelectPaymentMethods", true);
                    addCardLauncher.launch(intent);
                } else {
                    String message = getString(R.string.add_card_3ds_failed_error);

                    showErrorDialog(
                            this,
                            null,
                            message,
                            getResources().getString(R.string.ok),
                            null,
                            null,
                            true, 0, false, 0L, false
                    );
                }
            }

        }
    }

    //endregion

    //region PAYMENT METHODS

    private boolean hasInAppCreditBalance(String amount) {
        // The stored credit balance is in hundredths, so the amount is scaled by 100 first. For
        // example, a balance "150000" and amount "1500.0" give 150000 < 150000, which is false, so
        // the balance counts as enough. Equal values pass.
        return !(Double.parseDouble(preferences.getString("in_app_credit_balance", "0")) < (Double.parseDouble(amount) * 100));
    }

    /**
     * Converts the wallet balance from hundredths to units and adds a transfer fee only for
     * product type "152". For example, a wallet of 500000 gives 5000.0; an amount of 4990 plus a
     * fee of 15 is 5005, so the result is false.
     */
    private boolean isTransferAmountCovered(){
        double amountAvailable = CryptoUtils.getWalletBalance(preferences)/100.0;
        double transferFee = 0;

        if(productType.equalsIgnoreCase("152")){
            transferFee = CryptoUtils.getTransferFee(bankAccount, amount, 1, preferences);
        }

        return amountAvailable>=amount+transferFee;
    }

    /**
     * Same hundredths comparison as hasInAppCreditBalance, but against the stored points balance.
     */
    private boolean hasPaymasterPointsBalance(String amount) {
        return !(Double.parseDouble(preferences.getString("paymaster_points_balance", "0")) < (Double.parseDouble(amount) * 100));
    }

    /**
     * When rebuildList is true, the adapter list is rebuilt and the selection reapplied. When it is
     * false, only the option flags and the add-card and add-account buttons are refreshed; the
     * shown list is left untouched.
     */
    private void loadPaymentMethods(boolean rebuildList) {
        // Product type "150" shows only the saved cards. It always selects the first one,
        // replacing any preselected method, and returns before the options config is read. The
        // add-card button here uses startActivityForResult with code 66, whose result is not
        // handled in this class.
        if(productType.equalsIgnoreCase("150")){
            addCardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(SelectPaymentMethodsActivity.this, AddCargillsCardActivity.class);
                    intent.putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
                    intent.putExtra("AMOUNT", "1");
                    intent.putExtra("fromManagePaymentMethods", true);
                    intent.putExtra("isAddingForeignCard", true);
                    intent.putExtra("isFromDashboardAddCard", false);
                    intent.putExtra("fromSelectPaymentMethods", true);
                    startActivityForResult(intent, 66);
                }
            });

            addBankAccountButton.setVisibility(View.GONE);
            addCardButton.setVisibility(View.VISIBLE);

            if(rebuildList) {
                List<PaymentCard> paymentCards = CryptoUtils.getSavedCards(preferences);
                // With an empty card list the selection keeps its earlier value rather than being
                // cleared.
                if (paymentCards.size() > 0) {
                    selectedPaymentMethod = paymentCards.get(0);
                }

                paymentMethods.clear();
                paymentMethods.addAll(paymentCards);

                paymentMethodsAdapter.clearPaymentMethods();
                paymentMethodsAdapter.setSelectedMethod(selectedPaymentMethod);
                paymentMethodsAdapter.addPaymentMethods(paymentMethods);
                paymentMethodsAdapter.notifyDataSetChanged();
            }

            return;
        }

        //region GET PAYMENT OPTIONS
        List<PaymentConfig> jpPaymentOptions = new ArrayList<>();

        // An empty or invalid stored string makes the JSONArray constructor throw, and the catch
        // just logs it. No config is then matched and the defaults below apply.
        try {
            JSONArray paymentOptionsJSON = new JSONArray(preferences.getString("USER_PAYMENT_OPTIONS",""));

            for(int i=0; i<paymentOptionsJSON.length();i++){
                JSONObject jsonPaymentOption = (JSONObject) paymentOptionsJSON.get(i);
                PaymentConfig paymentOption = new PaymentConfig().fromJson(jsonPaymentOption);

                jpPaymentOptions.add(paymentOption);
                // Integer.parseInt throws for a non-numeric productType, which also ends the loop
                // inside the try. If several options match, the last one wins. The field is never
                // reset, so a match from an earlier call survives a later call that finds none.
                if(paymentOption.getPaymentType()==Integer.parseInt(productType)) {
                    selectedPaymentOption = paymentOption;
                    Log.d(TAG, "paymentOptionsJP3: "+jsonPaymentOption);
                }
            }
        } catch (Exception e){
            Log.d(TAG, "paymentOptionsJSON Array Loop:"+e.getMessage());
        }
        //endregion

        boolean cardsEnabled = true;
        boolean inAppCreditsEnabled = true;
        boolean bankAccountsEnabled = true;
        boolean pointsEnabled = true;
        boolean loyaltyPointsEnabled = true;

        // A matched config decides all four flags. Without one, every option stays enabled except
        // for product type "120", which keeps only in-app credits and bank accounts.
        if(selectedPaymentOption!=null) {
            cardsEnabled = selectedPaymentOption.isCargillsPaymentsEnabled();
            bankAccountsEnabled = selectedPaymentOption.isJustPayPaymentsEnabled();
            inAppCreditsEnabled = selectedPaymentOption.isInAppPaymentsEnabled();
            pointsEnabled = selectedPaymentOption.isPaymasterPointsPaymentsEnabled();
            // This value is always replaced by the product-type rules further down.
            loyaltyPointsEnabled = true;
        } else {
            if(productType.equalsIgnoreCase("120")){ //if buy vouchers
                cardsEnabled = false;
                inAppCreditsEnabled = true;
                bankAccountsEnabled = true;
                pointsEnabled = false;
                loyaltyPointsEnabled = false;
            }
        }

        // Points can be switched off here but never on. For example, a limit "500" and an amount
        // of 300 disable points; a missing key gives a limit of 0, which never disables them.
        if(pointsEnabled) {
            double vouchBillLimit = Double.parseDouble(preferences.getString("voucher_min_amount_for_bills", "0"));
            if(amount<vouchBillLimit) {
                pointsEnabled = false;
            }
        }

        // Product type decides loyaltyPointsEnabled here whatever the config said: 135 always gets it,
        // the listed transfer and bill types never do, and everything else always does.
        if(productType.equalsIgnoreCase("135")){
            loyaltyPointsEnabled = true;
        } else if(productType.equalsIgnoreCase("140") ||
            productType.equalsIgnoreCase("113") ||
            productType.equalsIgnoreCase("115") ||
            productType.equalsIgnoreCase("129") ||
            productType.equalsIgnoreCase("158") ||
            productType.equalsIgnoreCase("152")){
            loyaltyPointsEnabled = false;
            Log.d(TAG, "paymentOption1: "+cardsEnabled);
            Log.d(TAG, "paymentOption2: "+cardsEnabled);
        } else {
            loyaltyPointsEnabled = true;
        }

        // One TypeToken serves both the card and the bank account loops, since both are parsed
        // into PaymentCard.
        Type paymentCardType = new TypeToken<PaymentCard>() {}.getType();
        List<PaymentCard> paymentCards = new ArrayList<>();
        try{
            // If no card details are stored, or the value is not a JSON array, parsing throws
            // before the "135" override. The card list then stays empty and cardsEnabled keeps its
            // earlier value.
            JSONArray array = new JSONArray(preferences.getString(AppConstants.USER_CARD_DETAILS, null));
            // Loans ("135") force cards on whatever the config said. This also decides whether the
            // add-card button is shown further down.
            if(productType.equalsIgnoreCase("135")){ //CIDB loans
                cardsEnabled = true;
            }
            if(cardsEnabled) {
                for (int i = 0; i < array.length(); i++) {
                    PaymentCard paymentCard = new Gson().fromJson(array.getJSONObject(i).toString(), paymentCardType);

                    // Only token types 2, 3 and 4 are listed. For product type "118" a card must
                    // also be of the debit type.
                    if (paymentCard.getTokenType() == 2 || paymentCard.getTokenType() == 3 || paymentCard.getTokenType() == 4) {
                        if(!productType.equalsIgnoreCase("118") || (paymentCard.getCardType() == AppConstants.DEBIT_CARD_TYPE)){
                            paymentCards.add(paymentCard);
                        }
                    }
                }
            }
        }catch (Exception e){
            Log.d(TAG, "Cards Exceptions: "+e.getMessage());
        }

        // The in-app refunded-money entry is added to the card list, so it counts toward
        // methodAvailable. It is skipped for "140" and when that balance is zero or below.
        if(showNewRefundedMoney){
            if(CryptoUtils.getInAppCredit(preferences)>0.0) {
                if (!productType.equalsIgnoreCase("140")) {
                    PaymentCard inCard = new PaymentCard();
                    inCard.setCardRefundedMoney(true);

                    double convenienceFee = 0;

                    // With paymentType "1" the card reload fee applies. Otherwise the first
                    // element of calculateFees is used, as for every other entry.
                    if (paymentType.equalsIgnoreCase("1")) {
                        convenienceFee = CryptoUtils.getCardReloadFee(accountNumber, preferences);
                    } else {
                        convenienceFee = CryptoUtils.calculateFees(amount, productId, preferences, inCard, Integer.parseInt(productType), accountNumber, bankAccount)[0];
                    }

                    // The entry is shown disabled rather than hidden when the refunded balance
                    // cannot cover amount plus fee.
                    boolean disabled = !CryptoUtils.hasEnoughCardRefundedMoney("" + (amount + convenienceFee), SelectPaymentMethodsActivity.this);

                    inCard.setDisabled(disabled);

                    paymentCards.add(inCard);
                }
            }
        }
        List<PaymentCard> bankAccounts = new ArrayList<>();
        // Any exception in this loop is swallowed. Accounts parsed before it stay in the list, and
        // the remaining ones are dropped.
        if(bankAccountsEnabled) {
            try {
                JSONArray accArray = new JSONArray(preferences.getString(AppConstants.USER_BANK_ACCOUNTS, null));

                for (int i = 0; i < accArray.length(); i++) {
                    PaymentCard account = new Gson().fromJson(accArray.getJSONObject(i).toString(), paymentCardType);
                    account.setAccount(true);
                    bankAccounts.add(account);

                    // Outside "152", an account is disabled when amount plus fee exceeds the fixed
                    // 49980 limit. For example, 49950 + 40 = 49990 is disabled, while 49900 + 40 =
                    // 49940 is not. For "152" the disabled flag is left as parsed.
                    if(!productType.equalsIgnoreCase("152")){
                        double convenienceFee = CryptoUtils.calculateFees(amount, productId, preferences, account, Integer.parseInt(productType), accountNumber, bankAccount)[0];
                        double total = amount+convenienceFee;
                        double preferences_max_limit_just_pay = 49980;
                        if(total>preferences_max_limit_just_pay) {
                            account.setDisabled(true);
                        } else {
                            account.setDisabled(false);
                        }
                    }

                }
            } catch (Exception e) {
            }

            Log.d(TAG, "productType1: "+productType);
            Log.d(TAG, "productType2: "+CryptoUtils.getAccountRefundedBalance(preferences));
            Log.d(TAG, "productType2: "+CryptoUtils.getWalletBalance(preferences));
            // The account refunded-money entry is offered except for "158", "152" and "120", which
            // get the separate transfer entry appended further down.
            if(!productType.equalsIgnoreCase("158") && !productType.equalsIgnoreCase("152") && !productType.equalsIgnoreCase("120")) {
                if (showNewRefundedMoney && CryptoUtils.getAccountRefundedBalance(preferences) > 0.0) {
                    PaymentCard refundedCard = new PaymentCard();
                    refundedCard.setAccountRefundedMoney(true);

                    double convenienceFee = 0;

                    // Same fee choice as the in-app refunded entry, but using the account reload
                    // fee when paymentType is "1".
                    if (paymentType.equalsIgnoreCase("1")) {
                        convenienceFee = CryptoUtils.getReloadJustPayFee(accountNumber, preferences);
                    } else {
                        convenienceFee = CryptoUtils.calculateFees(amount, productId, preferences, refundedCard, Integer.parseInt(productType), accountNumber, bankAccount)[0];
                    }

                    boolean disabled = !CryptoUtils.hasEnoughAccountRefundedMoney("" + (amount + convenienceFee), SelectPaymentMethodsActivity.this);

                    refundedCard.setDisabled(disabled);
                    Log.d(TAG, "amount + convFees: " + amount + convenienceFee);

                    bankAccounts.add(refundedCard);
                }
            }
        }

        List<PaymentCard> inAppEntries = new ArrayList<>();
        // None of the balance-based entries (points, in-app credits, loyalty) are offered for
        // "-9", "118", "135", "152" or "120".
        if(!productType.equalsIgnoreCase("-9") && !productType.equalsIgnoreCase("118") && !productType.equalsIgnoreCase("135") && !productType.equalsIgnoreCase("152") && !productType.equalsIgnoreCase("120")) {

            // The points entry needs a positive point balance and pointsEnabled. It is disabled, not
            // hidden, when the balance in hundredths is below amount plus fee.
            if (CryptoUtils.getPaymasterPoints(preferences) > 0.0 && pointsEnabled) {
                PaymentCard pointsEntry = new PaymentCard();
                pointsEntry.setCardId("");
                pointsEntry.setCardNumber(getString(R.string.paymaster_points));
                pointsEntry.setDefault(false);
                double convenienceFee = CryptoUtils.calculateFees(amount, productId, preferences, pointsEntry, Integer.parseInt(productType), accountNumber, bankAccount)[0];
                double total = amount+convenienceFee;
                pointsEntry.setDisabled(!hasPaymasterPointsBalance("" + total));
                pointsEntry.setLoyaltyPoints(false);
                pointsEntry.setInAppCredits(false);
                pointsEntry.setWallet(true);
                inAppEntries.add(inAppEntries.size(), pointsEntry);
            }

            // In-app credits appear whenever the flag is on, even with a zero balance. In that
            // case the entry is simply disabled by hasInAppCreditBalance.
            if (inAppCreditsEnabled) {
                PaymentCard paymasterCard = new PaymentCard();
                paymasterCard.setCardId("");
                paymasterCard.setCardNumber(getString(R.string.in_app_credits));
                paymasterCard.setDefault(false);
                paymasterCard.setLoyaltyPoints(false);
                paymasterCard.setInAppCredits(true);
                paymasterCard.setWallet(false);
                double convenienceFee = CryptoUtils.calculateFees(amount, productId, preferences, paymasterCard, Integer.parseInt(productType), accountNumber, bankAccount)[0];
                double total = amount+convenienceFee;
                paymasterCard.setDisabled(!hasInAppCreditBalance("" + total));

                inAppEntries.add(inAppEntries.size(), paymasterCard);
            }

            // False only when there is neither a bank account nor a card entry. It counts the
            // refunded-money entries added above, but not the transfer entry appended further
            // down.
            boolean methodAvailable = true;

            if(bankAccounts.size() == 0 && paymentCards.size() == 0){
                methodAvailable = false;
            }

            if (loyaltyPointsEnabled) {
                PaymentCard loyaltyEntry = new PaymentCard();
                loyaltyEntry.setCardId("");
                loyaltyEntry.setCardNumber(getString(R.string.pay_by_loyalty_points));
                loyaltyEntry.setDefault(false);
                loyaltyEntry.setLoyaltyPoints(true);
                loyaltyEntry.setInAppCredits(false);
                loyaltyEntry.setWallet(false);
                double convenienceFee = CryptoUtils.calculateFees(amount, productId, preferences, loyaltyEntry, Integer.parseInt(productType), accountNumber, bankAccount)[0];
                double total = amount+convenienceFee;

                // Transfer types check the wallet against amount plus transfer fee. Every other
                // type needs both enough wallet balance in hundredths and at least one other
                // method available.
                if(productType.equalsIgnoreCase("152") || productType.equalsIgnoreCase("158")){
                    loyaltyEntry.setDisabled(!isTransferAmountCovered());
                } else{
                    loyaltyEntry.setDisabled(!hasWalletBalance("" + total)||!methodAvailable);
                }

                inAppEntries.add(inAppEntries.size(), loyaltyEntry);
            }
        }
        // Transfer and voucher types always get this refunded-transfer entry appended after the
        // bank accounts, even when bankAccountsEnabled was off.
        if(productType.equalsIgnoreCase("158")||productType.equalsIgnoreCase("152")||productType.equalsIgnoreCase("120")) {
            Log.d(TAG, "productType3: ");
            PaymentCard refundEntry = new PaymentCard();
            refundEntry.setCardId("");
            refundEntry.setCardNumber(getString(R.string.refunded_money_transfer_points));
            refundEntry.setDefault(false);
            refundEntry.setDisabled(!isTransferAmountCovered());

            refundEntry.setLoyaltyPoints(false);
            refundEntry.setInAppCredits(false);
            refundEntry.setAccountRefundedMoney(true);

            refundEntry.setWallet(false);

            bankAccounts.add(bankAccounts.size(), refundEntry);
        }

        // The list order is balance entries first, then bank accounts with their refunded entries,
        // then cards, and finally the eZ Cash entry for product type "1".
        if(rebuildList) {
            paymentMethods.clear();
            paymentMethods.addAll(inAppEntries);
            paymentMethods.addAll(bankAccounts);
            paymentMethods.addAll(paymentCards);
            Log.d(TAG, "initial payment methods1: "+productType);
            if(productType!=null&&productType.equalsIgnoreCase("1")){
                PaymentCard ezCashEntry = new PaymentCard();
                ezCashEntry.setCardId("");
                ezCashEntry.setCardNumber(getString(R.string.ez_cash));
                ezCashEntry.setDefault(false);
                ezCashEntry.setDisabled(false);
                ezCashEntry.setEZCash(true);
                paymentMethods.add(ezCashEntry);
            }

            // The selection is set before the items are added, so the adapter can mark the
            // selected entry while the new list is bound. notifyDataSetChanged then redraws the
            // whole list.
            paymentMethodsAdapter.clearPaymentMethods();
            paymentMethodsAdapter.setSelectedMethod(selectedPaymentMethod);
            paymentMethodsAdapter.addPaymentMethods(paymentMethods);
            paymentMethodsAdapter.notifyDataSetChanged();

        }

        // The click handler is replaced on every call, so it always forwards the latest field
        // values. The extras mirror the keys this activity reads from its own intent.
        if (cardsEnabled) {
            addCardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(SelectPaymentMethodsActivity.this, ThreeDSWebViewActivity.class);
                    intent.putExtra("showNewRefundedMoney", showNewRefundedMoney);
                    intent.putExtra("PRODUCT_TYPE", productType);
                    intent.putExtra("AMOUNT", amount);
                    intent.putExtra("ACCOUNT_NUMBER", accountNumber);
                    intent.putExtra("PAYMENT_TYPE", paymentType);
                    intent.putExtra("PRODUCT_ID", productId);
                    intent.putExtra("FEE", fee);
                    intent.putExtra("BANK", bankAccount);
                    intent.putExtra("PAYMENT_METHOD", selectedPaymentMethod);

                    intent.putExtra("fromManageScreen", false);
                    threeDsLauncher.launch(intent);
                }
            });
            addCardButton.setVisibility(View.VISIBLE);
        } else {
            addCardButton.setVisibility(View.GONE);
        }

        // The add-account button follows bankAccountsEnabled only. Its click handler is set once in onCreate.
        if(bankAccountsEnabled) {
            addBankAccountButton.setVisibility(View.VISIBLE);
        } else{
            addBankAccountButton.setVisibility(View.GONE);
        }
    }

    /**
     * Compares the wallet balance, stored in hundredths, with the amount scaled by 100. A missing
     * key counts as 0.
     */
    private boolean hasWalletBalance(String amount) {
        return !(Double.parseDouble(preferences.getString("wallet_balance", "0")) < (Double.parseDouble(amount) * 100));
    }

    //endregion

    //region ACTIVITY RESULT

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for request codes 71, 66 and 101 arrive here and are only passed to the base
        // class. None of them rebuilds the list.
        super.onActivityResult(requestCode, resultCode, data);
    }

    //endregion

    //region WEB JOBS

    private void fetchForeignCards() {
        // Without a network the loader is hidden and a snackbar is shown. Otherwise CardListJob
        // runs in the background, and its reply arrives through the JsonText subscriber.
        if (this.requiresNetwork()) {
            showLoading();

            jobManager.addJobInBackground(new CardListJob());
        } else {
            hideLoading();
            showSnackbar(paymentMethodsList, this.getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Delivered on the main thread through EventBus, so it can touch views directly. Parsing
     * errors are swallowed, and the list is rebuilt from preferences in either case, not from the
     * cards parsed here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetForeignCardsWebJobCompletedEvent(JsonText message) {
        hideLoading();

        List<PaymentCard> paymentCards = new ArrayList<>();
        try {
            JSONArray cardTokenPojo = message.getJson().getJSONArray("cardTokenPojo");

            for (int i = 0; i < cardTokenPojo.length(); i++) {
                JSONObject cardJson = cardTokenPojo.getJSONObject(i);

                // Each card's "id" is decrypted before use, while the other fields are taken as
                // they are. "version" and "paymentSource" are optional.
                String id = CryptoUtils.decrypt(cardJson.getString("id"));
                String cardNumber = cardJson.getString("cardNumber");
                int defaultStatus = cardJson.getInt("defaultStatus");
                int cardType = cardJson.getInt("cardType");
                int tokenType = cardJson.getInt("tokenType");

                PaymentCard card = new PaymentCard();
                card.setCardId(id);
                card.setCardNumber(cardNumber);
                card.setCardType(cardType);
                card.setTokenType(tokenType);
                if(cardJson.has("version"))
                    card.setPrefix(cardJson.getString("version"));
                if(cardJson.has("paymentSource")){
                    card.setPaymentSource(cardJson.getString("paymentSource"));
                }

                if (defaultStatus == 1) {
                    card.setDefault(true);
                } else {
                    card.setDefault(false);
                }

                paymentCards.add(card);
                // The flag is true when any of foreign cards, saved accounts or saved cards is
                // non-empty. It is written through preferencesEditor, but this handler never
                // commits that editor.
                preferencesEditor.putBoolean("DASHBOARD_PAYMENT_METHODS_ADDED", ((CryptoUtils.getForeignCards(preferences).size() > 0)?true: (CryptoUtils.getSavedAccounts(preferences).size() > 0)?true: (CryptoUtils.getSavedCards(preferences).size() > 0)?true:false));
            }
        } catch (Exception ignored) {
        }

        loadPaymentMethods(true);
    }

    /**
     * Shows the loader and queues ForeignCardsJob. Its reply is handled by a subscriber, not
     * awaited here.
     */
    private void fetchUserCards() {
        showLoading();

        jobManager.addJobInBackground(new ForeignCardsJob());
    }

    /**
     * On SUCCESS with a payload, the stored card details are replaced by the parsed cards. A null
     * payload or a JSON error shows a generic error, and TEMPORARILY_UNAVAILABLE opens the
     * maintenance screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetUserCardsWebJobCompletedEvent(ObjectWithLabel message) {
        if (message.getLabel() != null && message.getLabel().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (message.getObject() == null) {
                showSnackbar(paymentMethodsList, getString(R.string.default_error_message));
            } else {
                try {
                    JSONArray cardTokenPojo = message.getObject().getJSONArray("cardTokenPojo");

                    List<PaymentCard> paymentCards = new ArrayList<>();
                    List<PaymentCard> cards = new ArrayList<>();
                    for (int i = 0; i < cardTokenPojo.length(); i++) {
                        JSONObject cardJson = cardTokenPojo.getJSONObject(i);

                        String id = CryptoUtils.decrypt(cardJson.getString("id"));
                        String cardNumber = cardJson.getString("cardNumber");
                        int defaultStatus = cardJson.getInt("defaultStatus");
                        int cardType = cardJson.getInt("cardType");
                        int tokenType = cardJson.getInt("tokenType");

                        PaymentCard card = new PaymentCard();
                        card.setCardId(id);
                        card.setCardNumber(cardNumber);
                        card.setCardType(cardType);
                        card.setTokenType(tokenType);
                        if (cardJson.has("version"))
                            card.setPrefix(cardJson.getString("version"));
                        if(cardJson.has("paymentSource")){
                            card.setPaymentSource(cardJson.getString("paymentSource"));
                        }

                        if (defaultStatus == 1) {
                            card.setDefault(true);
                        } else {
                            card.setDefault(false);
                        }
                        paymentCards.add(card);
                        cards.add(card);
                    }

                    // The old card details are removed first, so an empty reply leaves no stored
                    // cards instead of stale ones.
                    preferencesEditor = preferences.edit();
                    preferencesEditor.remove(AppConstants.USER_CARD_DETAILS);

                    if (paymentCards.size() > 0) {
                        preferencesEditor.putString(AppConstants.USER_CARD_DETAILS, new Gson().toJson(cards));
                    }

                    List<PaymentCard> sortedCards = new ArrayList<>();
                    boolean isDefaultSorted = false;

                    for (PaymentCard card : paymentCards) {
                        // First Get Default Type
                        if (!isDefaultSorted) {
                            boolean hasDefault = false;
                            for (PaymentCard candidate : paymentCards) {
                                if (candidate.getTokenType() == 1) {
                                    hasDefault = true;
                                    sortedCards.add(candidate);
                                    break;
                                }
                            }

                            if (!hasDefault) {
                                sortedCards.add(card);
                            }

                            isDefaultSorted = true;
                        }

                        if (sortedCards.size() > 0) {
                            PaymentCard hasNew = null;
                            PaymentCard hasOld = null;
                            if (card.getTokenType() == 1) {
                                hasOld = card;
                            } else if (card.getTokenType() == 2) {
                                hasNew = card;
                            }

                            boolean containsCard = false;
                            boolean containsNew = false;
                            boolean containsOld = false;

                            // Now Check if the card exists and check if the token type matches both old and new
                            for (PaymentCard sortedCard : sortedCards) {
                                if (sortedCard.getCardNumber().equalsIgnoreCase(card.getCardNumber())) {
                                    if (sortedCard.getTokenType() == 1) {
                                        containsOld = true;
                                    } else {
                                        containsNew = true;
                                    }

                                    containsCard = true;
                                }
                            }

                            if (!containsCard) {
                                if (containsNew && containsOld) {
                                    sortedCards.add(hasOld);
                                } else if (containsNew || !containsOld) {
                                    // Prefer the old token, otherwise the new one
                                    if (hasOld != null) {
                                        sortedCards.add(hasOld);
                                    } else if (hasNew != null) {
                                        sortedCards.add(hasNew);
                                    }
                                } else if (containsOld) {
                                    if (hasNew != null) {
                                        sortedCards.add(hasNew);
                                    } else if (hasOld != null) {
                                        sortedCards.add(hasOld);
                                    }
                                }
                            }
                        }
                    }

                    // commit writes synchronously, so the stored cards are in place before the
                    // next fetch is queued.
                    preferencesEditor.commit();

                    fetchUserCards();

                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                hideLoading();
                showSnackbar(paymentMethodsList, getString(R.string.default_error_message));
            }
        } else {
            if (message.getLabel() != null && message.getLabel().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                hideLoading();
                openMaintenance("");
            } else {
                hideLoading();
                showSnackbar(paymentMethodsList, getString(R.string.default_error_message));
            }
        }
    }

    //endregion

    //region OVERRIDES

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate and onStart, so the list built in onCreate used the intent's values.
        // The restored fields only affect later rebuilds, clicks and results.
        Log.d(TAG, "onRestoreInstanceState");
        showNewRefundedMoney = savedInstanceState.getBoolean("showNewRefundedMoney", false);
        productType = savedInstanceState.getString("PRODUCT_TYPE");
        amount = savedInstanceState.getDouble("AMOUNT", 0);
        accountNumber = savedInstanceState.getString("ACCOUNT_NUMBER");
        paymentType = savedInstanceState.getString("PAYMENT_TYPE");
        productId = savedInstanceState.getInt("PRODUCT_ID", 0);
        fee = savedInstanceState.getDouble("FEE", 0);
        bankAccount = (Bank) savedInstanceState.getSerializable("BANK");
        selectedPaymentMethod = (PaymentCard) savedInstanceState.getSerializable("PAYMENT_METHOD");

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the same keys that onCreate reads from the intent, plus the current selection, which
     * may differ from the one passed in.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
        outState.putBoolean("showNewRefundedMoney", showNewRefundedMoney);
        outState.putString("PRODUCT_TYPE", productType);
        outState.putDouble("AMOUNT", amount);
        outState.putString("ACCOUNT_NUMBER", accountNumber);
        outState.putString("PAYMENT_TYPE", paymentType);
        outState.putInt("PRODUCT_ID", productId);
        outState.putDouble("FEE", fee);
        outState.putSerializable("BANK", bankAccount);
        outState.putSerializable("PAYMENT_METHOD", selectedPaymentMethod);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The catch absorbs the exception EventBus throws when this object is already registered.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable e) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // After this point job replies are not delivered, so a card fetch that finishes while the
        // screen is stopped does not rebuild the list.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackClicked() {
        // Finishes without setResult, so the caller receives RESULT_CANCELED and no "DATA".
        finish();
        CryptoUtils.applyCloseTransition(this);
    }

    @Override
    public void onBackPressed() {
        finish();
        CryptoUtils.applyCloseTransition(this);
    }

    @Override
    public void onDrawerClicked() {

    }

    @Override
    public void onNotificationsUpdated() {

    }

    @Override
    public void confirmPayment(PaymentCard card, String reference, double amount) {

    }

    /**
     * Opens the 3DS screen only when isScreenLockSet is true. Unlike the add-card button, it
     * passes none of the purchase extras. Its result still goes through onThreeDsResult.
     */
    @Override
    public void showAddCard() {
        if(isScreenLockSet()) {
            Intent intent = new Intent(SelectPaymentMethodsActivity.this, ThreeDSWebViewActivity.class);
            intent.putExtra("fromManageScreen", false);
            threeDsLauncher.launch(intent);
        }
    }

    @Override
    public void showAddAccount() {
        // Uses request code 101, which is, like 71, only passed on to the base class in
        // onActivityResult.
        if(isScreenLockSet()) {
            Intent intent = new Intent(SelectPaymentMethodsActivity.this, AddBankAccountCargillsActivity.class);
            intent.putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
            startActivityForResult(intent, 101);
        }
    }

    @Override
    public void applyPromo() {

    }

    @Override
    public void onKeyboardVisibilityChanged(boolean isVisible) {

    }

    @Override
    public void setTabSelected(boolean isSelected) {

    }

    @Override
    public void onCameraSelected() {

    }

    @Override
    public void onGallerySelected() {

    }

    /**
     * The adapter is updated before finishing, so the chosen row is marked during the close
     * transition. The caller reads the result under "DATA".
     */
    private void finishWithPaymentMethod(PaymentCard paymentMethod) {
        selectedPaymentMethod = paymentMethod;
        paymentMethodsAdapter.setSelectedMethod(selectedPaymentMethod);
        paymentMethodsAdapter.notifyDataSetChanged();

        Intent intent = new Intent();
        intent.putExtra("DATA", selectedPaymentMethod);
        setResult(RESULT_OK, intent);
        finish();
        CryptoUtils.applyCloseTransition(this);
    }

    //endregion

}
