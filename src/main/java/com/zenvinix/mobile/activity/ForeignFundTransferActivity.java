/*
 * Runs a screen for sending money abroad from a chosen foreign card to one or more recipients, or
 * for refunding failed transfers back to a card. Data loads through a chain of background jobs
 * whose results arrive as EventBus events on the main thread, and each success handler starts the
 * next step: cards, then refunds and populateCards, then the exchange rate, then the bank list
 * that attaches the form fragment, then an optional pay request that prefills the form. The click
 * listeners, adapter callbacks and onActivityResult all share transferAccounts, selectedCard,
 * feeList and exchangeRate. In the shown handlers every change to transferAccounts goes through
 * CryptoUtils.applyFees before the adapter gets it back. Recipient screens return their edits
 * under request code 1991, and the next button sends the accounts, card and rate on to a
 * confirmation screen.
 */
package com.zenvinix.mobile.activity;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import app.adapters.PaymentMethodAdapter;
import app.adapters.RefundedTransferAdapter2;
import app.adapters.TransferAccountsAdapter;
import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.dialog.DrawerMenuFragment;
import app.dialog.EnterPasswordDialogFragment;
import app.dialog.ForeignTransferFormFragment;
import app.dialog.ImageCaptureMethodDialog;
import app.dialog.PaymentMethodsFragment;
import app.events.DetailRecordB;
import app.events.DetailSection;
import app.events.GroupList;
import app.events.GroupedResult;
import app.events.JsonEntryD;
import app.events.JsonText;
import app.jobs.DeleteAllPaymentMethodsJob;
import app.jobs.DiscountedFeeJob;
import app.jobs.FetchBanksJob;
import app.jobs.ForeignCardsJob;
import app.jobs.ForeignExchangeRateJob;
import app.jobs.ForeignRefundsJob;
import app.jobs.PostRefundJob;
import app.jobs.Sm2slRequestJob;
import app.model.Bank;
import app.model.Beneficiary;
import app.model.ExchangeRate;
import app.model.ForeignCashTransfer;
import app.model.PaymentCard;
import app.model.TransferAccount;
import app.model.TransferFee;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Implements callbacks from BaseActivity, the drawer, the image-source dialog, the password dialog
 * and the payment-methods fragment. setTabSelected, onCameraSelected, onGallerySelected,
 * onPasswordCancelled and applyPromo have empty bodies here, so those events change nothing on
 * this screen.
 */
public class ForeignFundTransferActivity extends BaseActivity implements
        DrawerMenuFragment.DrawerListener,
        BaseActivity.TabSelectionListener,
        ImageCaptureMethodDialog.ImageSourceListener,
        EnterPasswordDialogFragment.OnEnterPasswordInteractionListener,
        BaseActivity.KeyboardVisibilityListener, PaymentMethodsFragment.Listener {

    private static final String TAG = "ForeignFundTransferActivity";

    /**
     * Set by the exchange-rate event handler. It is forwarded to the accounts adapter, the form
     * fragment, the recipient screens and the confirmation screen, and it stays null until that
     * event succeeds.
     */
    private ExchangeRate exchangeRate;
    private RecyclerView cardsRecyclerView;
    private RecyclerView accountsRecyclerView;
    private RelativeLayout addCardAccountLayout;
    RelativeLayout refundToCardLayout;
    private FrameLayout contentContainer;
    private LinearLayout mainContentLayout, cardsTableLayout, paymentRequestFromLayout, feeLayout,
            wholeScreenLayout, nextButtonLayout, noCardsAddLayout, addRecipientLayout, addNewRecipientMainLayout;
    CustomFontTextView alertTextView;
    private CustomFontTextView noCardsTextView, discountedFeeView, feeTextView,
            transferFromTitleView,displayNameView;
    private CustomFontButton nextButton;
    CustomFontButton alertConfirmButton, alertCancelButton;
    private CircleImageView profileImageView;
    private RelativeLayout discountedFeeLayout;
    private PlaceHolderView placeHolderView;
    private DrawerLayout drawerLayout;

    private PaymentCard selectedCard;
    private final boolean allowsSelection = false;
    private PaymentMethodAdapter cardsAdapter;
    private RefundedTransferAdapter2 refundsAdapter;
    private TransferAccountsAdapter accountsAdapter;
    private DrawerMenuFragment drawerMenuFragment;
    private ForeignTransferFormFragment transferDetailsFragment;

    /**
     * Recipients for the current transfer. Each update replaces this reference with the list
     * returned by CryptoUtils.applyFees, so the adapter must receive the new list through
     * setTransfers after every change.
     */
    private ArrayList<TransferAccount> transferAccounts = new ArrayList<>();
    /**
     * Failed transfers that can be resent or refunded. The refunds event replaces this list, and a
     * resend that returns FAILED_EDIT_DATA edits it in place by index. A non-empty list makes
     * populateCards append the refund pseudo-card.
     */
    private ArrayList<ForeignCashTransfer> refundAccounts = new ArrayList<>();
    /**
     * Fee table passed to applyFees and to the recipient screens. The reference is final, so only
     * its contents can change.
     */
    private final ArrayList<TransferFee> feeList = new ArrayList<>();
    private final int initialIndex = 0;
    /**
     * Upper bound on the transfer total. The 500 set here is overwritten in onCreate from
     * preferences, where the default is 1000.
     */
    private double totalLimit = 500;

    private final double baseFee = 0;

    /**
     * Becomes true once the bank list arrives and the form fragment is attached. It changes which
     * card populateCards selects and gates refreshAddRecipientVisibility.
     */
    private boolean isDetailsLoaded = false;

    private final int maxAccountCount = 2;

    private String action = "";

    /**
     * Non-empty only when onCreate read a pay request id. It puts the screen into pay-request
     * mode: the title and button are relabelled, the first card is selected, and a pay-request
     * fetch follows the bank list. It is also passed on to the confirmation screen.
     */
    private String payRequestId = "";
    /**
     * Amount from a loaded pay request. While there are no recipients, updateNextButton uses it as
     * the total; otherwise it stays 0.
     */
    private double amountFromPayRequest = 0;
    private List<String> labels = new ArrayList<>();
    private final String initialFee = "0";
    private final double initialAmount = 0.00;
    /**
     * Prefill JSON taken from the DATA extra. When it is non-null, populateCards selects the first
     * card instead of the last.
     */
    private JSONObject requestData = null;
    private final JSONObject deeplinkData = null;
    /**
     * Refund chosen in onRefund and waiting for confirmation. The confirm button reads its id, and
     * the posted-transfer handler resets it to null.
     */
    private ForeignCashTransfer pendingRefund;
    /**
     * Read from the fromSplash extra. When true, back navigation opens the dashboard instead of
     * returning a result.
     */
    private boolean fromSplash = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_foreign_fund_transfer);

        if(getIntent().hasExtra("fromSplash")){
            fromSplash = getIntent().getBooleanExtra("fromSplash",false);
        }


        //region initialize variables
        totalLimit = preferences.getInt(AppConstants.foreign_mt_total_limit, 1000);
        // The intent extra only signals that data is waiting; the JSON itself is read from
        // preferences, and its requestId becomes payRequestId. The stored entry is removed with
        // commit so it is used once. Any parse error or missing key is swallowed and leaves
        // payRequestId empty.
        if (getIntent().hasExtra("PAYME_USD_DEEPLINK_DATA")) {
            try {
                JSONObject jsonObject = new JSONObject(preferences.getString("PAYME_USD_DEEPLINK_DATA", ""));
                payRequestId = jsonObject.getString("requestId");
                preferencesEditor.remove("PAYME_USD_DEEPLINK_DATA");
                preferencesEditor.commit();
            } catch (Exception e) {

            }
        }
        transferFromTitleView = (CustomFontTextView) findViewById(R.id.tvTransferFromTitle);
        this.nextButtonLayout = (LinearLayout) findViewById(R.id.llBtnNext);
        this.nextButton = findViewById(R.id.btnNext);
        // In pay-request mode the title is relabelled and the next button becomes a pay action.
        if(!payRequestId.equalsIgnoreCase("")) {
            this.transferFromTitleView.setText(getString(R.string.dashboard_add_card));
            this.nextButton.setText(getString(R.string.pay));
        }

        paymentRequestFromLayout = (LinearLayout) findViewById(R.id.llPaymentRequestFrom);
        displayNameView = (CustomFontTextView) findViewById(R.id.tvDisplayName);
        profileImageView = findViewById(R.id.ivImage);
        // The pay-request sender panel stays hidden until a pay request loads successfully.
        paymentRequestFromLayout.setVisibility(View.GONE);

        discountedFeeLayout = findViewById(R.id.rlDiscountedFeeMain);
        discountedFeeView = (CustomFontTextView) findViewById(R.id.etDiscountedFee);
        discountedFeeLayout.setVisibility(View.GONE);

        wholeScreenLayout = (LinearLayout) findViewById(R.id.llWholeScreen);
        wholeScreenLayout.setVisibility(View.GONE);

        addNewRecipientMainLayout = (LinearLayout) findViewById(R.id.llAddNewRecipientMain);

        refundToCardLayout = findViewById(R.id.rlRefundToCard);
        alertCancelButton = (CustomFontButton)findViewById(R.id.btnAlertCancel);
        alertConfirmButton = findViewById(R.id.btnAlertConfirm);
        alertTextView = findViewById(R.id.tvAlertText);

        // Must run after addNewRecipientMainLayout is looked up above, because it sets that view's
        // visibility.
        hideAddRecipient();
        this.noCardsAddLayout = (LinearLayout) findViewById(R.id.rlAddNewCardWhenNoCardsAvailable);

        contentContainer = findViewById(R.id.content_container_view);
        mainContentLayout = findViewById(R.id.llMainContent);
        noCardsTextView = findViewById(R.id.tvNoCardsText);
        cardsTableLayout = (LinearLayout) findViewById(R.id.llCardsTableContainer);

        placeHolderView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        cardsRecyclerView = findViewById(R.id.rvCards);
        accountsRecyclerView = findViewById(R.id.rvTransferAccounts);
        addCardAccountLayout = findViewById(R.id.rlAddCardAccount);
        addRecipientLayout = (LinearLayout) findViewById(R.id.llAddNewRecipient);

        feeLayout = (LinearLayout) findViewById(R.id.llFee);
        feeTextView = (CustomFontTextView) findViewById(R.id.etFee);
        feeLayout.setVisibility(View.GONE);
        // The fee line starts at zero: the usd string resource followed by 0.00.
        feeTextView.setText(String.format(Locale.ENGLISH, getString(R.string.usd)+" %.2f", 0.00));

        addRecipientLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no recipients yet, the form content first becomes recipient 0 with its flag
                // set to true, so the form entry is kept when the add screen opens. feeLayout is
                // shown because the list is now non-empty.
                if(transferAccounts.size()==0){
                    String displayName = transferDetailsFragment.nameLayoutInput.getEditText().getText().toString();
                    String accountNumber = transferDetailsFragment.accountNumberLayout.getEditText().getText().toString();
                    Bank selectedBank = transferDetailsFragment.selectedBank;
                    // Double.parseDouble needs the amount field to hold a numeric string at this
                    // point.
                    double amount = Double.parseDouble(transferDetailsFragment.amountLayout.getEditText().getText().toString());
                    String userName = transferDetailsFragment.mobileNumberLayout.getEditText().getText().toString();
                    String desc = transferDetailsFragment.noteLayout.getEditText().getText().toString();
                    String ref = transferDetailsFragment.requestersNoteInput.getEditText().getText().toString();

                    ArrayList<TransferAccount> sTransferAccounts = new ArrayList<>();
                    TransferAccount transferAccount = new TransferAccount(transferAccounts.size(), displayName, accountNumber, userName, selectedBank, amount, desc, ref);
                    transferAccount.setFlag(true);
                    sTransferAccounts.add(transferAccount);

                    // Needs selectedCard to be non-null. The list returned with fees applied
                    // replaces transferAccounts.
                    transferAccounts = CryptoUtils.applyFees(selectedCard.getCurrencyCode(), feeList, sTransferAccounts);
                    accountsAdapter.setTransfers(transferAccounts);
                    accountsAdapter.notifyDataSetChanged();

                    refreshAddRecipientVisibility();
                    feeLayout.setVisibility(View.VISIBLE);
                }

                // CURRENT_INDEX is the next free slot; for example, it is 1 right after the form
                // was saved as recipient 0. Results come back under 1991 and onActivityResult
                // appends them.
                Intent addNewRecipientIntent = new Intent(new Intent(ForeignFundTransferActivity.this, AddNewForeignFundTransferAccountActivity.class));
                addNewRecipientIntent.putExtra("CURRENT_INDEX", transferAccounts.size());
                addNewRecipientIntent.putExtra("ACCOUNTS_ARRAY", transferAccounts);
                addNewRecipientIntent.putExtra("FEES", feeList);
                addNewRecipientIntent.putExtra("SELECTED_CARD", selectedCard);
                addNewRecipientIntent.putExtra("EXCHANGE_RATE", exchangeRate);
                startActivityForResult(addNewRecipientIntent, 1991);
            }
        });

        addCardAccountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A preference can switch card adding off (it defaults to enabled), and
                // isScreenLockSet from BaseActivity must also pass. Returning with request code 66
                // reloads the card list.
                if (preferences.getBoolean(AppConstants.ADD_CARD_ENABLED, true)) {
                    if (isScreenLockSet()) {
                        Intent addCardAccountsIntent = new Intent(ForeignFundTransferActivity.this, AddCargillsCardActivity.class);
                        addCardAccountsIntent.putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
                        addCardAccountsIntent.putExtra("AMOUNT", "1");
                        addCardAccountsIntent.putExtra("isAddingForeignCard", true);
                        startActivityForResult(addCardAccountsIntent, 66);
                    }
                } else {
                    showErrorDialog(ForeignFundTransferActivity.this, "", getResources().getString(R.string.card_adding_disabled), getResources()
                            .getString(R.string.ok), "", null, false, 0, false, 0L, false);
                }
            }
        });

        // Same add-card flow as the row above, used by the layout shown when there are no cards.
        this.noCardsAddLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (preferences.getBoolean(AppConstants.ADD_CARD_ENABLED, true)) {
                    if (isScreenLockSet()) {
                        Intent addCardAccountsIntent = new Intent(ForeignFundTransferActivity.this, AddCargillsCardActivity.class);
                        addCardAccountsIntent.putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
                        addCardAccountsIntent.putExtra("AMOUNT", "1");
                        addCardAccountsIntent.putExtra("isAddingForeignCard", true);
                        startActivityForResult(addCardAccountsIntent, 66);
                    }
                } else {
                    showErrorDialog(ForeignFundTransferActivity.this, "", getResources().getString(R.string.card_adding_disabled), getResources()
                            .getString(R.string.ok), "", null, false, 0, false, 0L, false);
                }
            }
        });

        drawerMenuFragment = DrawerMenuFragment.newInstance(true,false,false);

        // Created before any card has loaded, so it starts with a null card; populateCards and
        // onCardSelected supply the card later. It is attached to the layout only when the bank
        // list arrives.
        transferDetailsFragment = ForeignTransferFormFragment.newInstance(transferAccounts.size(), "", "", null, 0.0, "", "", null,this.selectedCard,0.00);
        transferDetailsFragment.setAddNewAccountMode(false);

        accountsRecyclerView.setLayoutManager(new GridLayoutManager(this, 1, RecyclerView.VERTICAL, false));
        accountsAdapter = new TransferAccountsAdapter(this);
        refundsAdapter = new RefundedTransferAdapter2(this);
        accountsRecyclerView.setAdapter(this.accountsAdapter);
        accountsAdapter.setListener(new TransferAccountsAdapter.TransferAccountListener() {
            @Override
            public void onEdit(TransferAccount userItem, int index) {
                // Edits use the same recipient screen and request code as adds. The result comes
                // back as EDIT_DATA and is matched by id.
                Intent editNewRecipientIntent = new Intent(ForeignFundTransferActivity.this, AddNewForeignFundTransferAccountActivity.class);
                editNewRecipientIntent.putExtra("EDIT_DATA", userItem);
                editNewRecipientIntent.putExtra("CURRENT_INDEX", index);
                editNewRecipientIntent.putExtra("FEES", feeList);
                editNewRecipientIntent.putExtra("SELECTED_CARD", selectedCard);
                editNewRecipientIntent.putExtra("EXCHANGE_RATE", exchangeRate);
                startActivityForResult(editNewRecipientIntent, 1991);
            }

            @Override
            public void onRemove(TransferAccount userItem, int index) {
                // Removes the recipient at the adapter position, re-applies fees to the rest, then
                // requests a fresh discounted fee for the new total. For amounts 100 and 50,
                // removing index 0 leaves a total of 50 over 1 transfer.
                transferAccounts.remove(index);
                transferAccounts = CryptoUtils.applyFees(selectedCard.getCurrencyCode(), feeList, transferAccounts);
                accountsAdapter.setTransfers(transferAccounts);
                accountsAdapter.notifyDataSetChanged();
                CryptoUtils.calculateTransferTotal(transferAccounts, feeTextView, selectedCard);

                discountedFeeLayout.setVisibility(View.GONE);
                double totalAmount = 0.00;
                for(int counter=0; counter<transferAccounts.size(); counter++){
                    totalAmount = totalAmount + transferAccounts.get(counter).getAmount();
                }
                enqueueTransferJob(totalAmount, transferAccounts.size());

                refreshAddRecipientVisibility();

                // When the last recipient is removed, updateContentContainer clears the form and
                // shows it again.
                updateContentContainer();
            }

            @Override
            public void onDataChanged() {
                // Runs the same total and discounted-fee refresh as a removal, but leaves the list
                // unchanged.
                CryptoUtils.calculateTransferTotal(transferAccounts, feeTextView, selectedCard);
                discountedFeeLayout.setVisibility(View.GONE);
                double totalAmount = 0.00;
                for(int counter=0; counter<transferAccounts.size(); counter++){
                    totalAmount = totalAmount + transferAccounts.get(counter).getAmount();
                }
                enqueueTransferJob(totalAmount, transferAccounts.size());
            }
        });

        refundsAdapter.setListener(new RefundedTransferAdapter2.RefundedTransferListener() {
            @Override
            public void onRedo(ForeignCashTransfer foreignCashTransfer, int index) {
                // Resending a failed transfer opens the recipient screen with the failed record.
                // That screen returns FAILED_EDIT_DATA, which replaces refundAccounts at
                // CURRENT_INDEX.
                Intent addNewRecipientIntent = new Intent(ForeignFundTransferActivity.this, AddNewForeignFundTransferAccountActivity.class);
                addNewRecipientIntent.putExtra("FAILED_EDIT_DATA", foreignCashTransfer);
                addNewRecipientIntent.putExtra("isFromResend", true);
                addNewRecipientIntent.putExtra("CURRENT_INDEX", index);
                startActivityForResult(addNewRecipientIntent, 1991);
            }

            @Override
            public void onRefund(ForeignCashTransfer foreignCashTransfer, int index) {
                pendingRefund = foreignCashTransfer;
                String currency = pendingRefund.getCurrencyCode();

                // The amount is shown as the currency code, a space and the total with two
                // decimals, inserted into the refund_amount string; for example, code USD and
                // total 25 give USD 25.00.
                alertTextView.setText(String.format(getString(R.string.refund_amount), String.format(Locale.ENGLISH, pendingRefund.getCurrencyCode() + " %.2f", pendingRefund.getTotalAmount())));
                setRefundPanelVisible(true);
            }
        });

        cardsRecyclerView.setLayoutManager(new GridLayoutManager(this, 1, RecyclerView.VERTICAL, false));
        cardsAdapter = new PaymentMethodAdapter(this, allowsSelection);
        cardsRecyclerView.setAdapter(this.cardsAdapter);
        cardsAdapter.setListener(new PaymentMethodAdapter.PaymentMethodListener() {
            @Override
            public void onCardSelected(PaymentCard paymentCard, int index) {
                // Selecting a card updates the adapter highlight and the form's card.
                // refreshSelectedCard then switches between the form or recipient view and the
                // refund list, and reloads the exchange rate.
                selectedCard = paymentCard;
                cardsAdapter.setSelectedPosition(index);
                cardsAdapter.notifyDataSetChanged();
                transferDetailsFragment.setSelectedCard(selectedCard);
                refreshSelectedCard();
            }
        });

        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupNavigationDrawer(this.placeHolderView, this.drawerLayout);

        hideKeyboardFromFocus(ForeignFundTransferActivity.this);

        // A DATA extra prefills the form, and it is removed afterwards so the intent no longer
        // carries it. If the JSON fails to parse, requestData stays null and populateCards falls
        // back to its default card choice.
        if(getIntent().getExtras() != null) {
            String data = getIntent().getExtras().getString("DATA", "");
            if(!data.equalsIgnoreCase("")) {
                try {
                    requestData = new JSONObject(getIntent().getExtras().getString("DATA", ""));
                    transferDetailsFragment.setPrefillJson(requestData);
                } catch (Exception e) {

                }
                getIntent().removeExtra("DATA");
            }
        }
        //endregion

        //region next button clicked
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideLoading();

                double totalFees = 0.00;

                // With zero or one recipient, the form is the source of the data: with none, a
                // one-item list is built; with one, entry 0 is overwritten by the form. With two
                // or more, the form is not read and TOTAL_FEE is sent as 0.00.
                if(transferAccounts.size()==0 || transferAccounts.size()==1){
                    String displayName = transferDetailsFragment.nameLayoutInput.getEditText().getText().toString();
                    String accountNumber = transferDetailsFragment.accountNumberLayout.getEditText().getText().toString();
                    Bank selectedBank = transferDetailsFragment.selectedBank;
                    double amount = Double.parseDouble(transferDetailsFragment.amountLayout.getEditText().getText().toString());
                    String userName = transferDetailsFragment.mobileNumberLayout.getEditText().getText().toString();
                    String desc = transferDetailsFragment.noteLayout.getEditText().getText().toString();
                    String ref = transferDetailsFragment.requestersNoteInput.getEditText().getText().toString();
                    // The fee flag comes from the fragment's prefilled field.
                    boolean isFeePayable = transferDetailsFragment.prefilled;

                    // Only this branch sets totalFees, from the fragment's fee amount.
                    totalFees = transferDetailsFragment.getFeeAmount();

                    ArrayList<TransferAccount> sTransferAccounts = new ArrayList<>();
                    TransferAccount transferAccount = new TransferAccount(transferAccounts.size(), displayName, accountNumber, userName, selectedBank, amount, desc, ref);
                    transferAccount.setFlag(isFeePayable);

                    ArrayList<TransferAccount> finalAccounts = new ArrayList<>();
                    if(transferAccounts.size()==0){
                        sTransferAccounts.add(transferAccount);
                        finalAccounts = sTransferAccounts;
                    }else{
                        transferAccounts.set(0, transferAccount);
                        finalAccounts = transferAccounts;
                    }

                    transferAccounts = CryptoUtils.applyFees(selectedCard.getCurrencyCode(), feeList, finalAccounts);
                }

                // DISCOUNTED_FEE is always 0.00 here. payRequestId is empty unless the screen is
                // in pay-request mode.
                Intent nextIntent = new Intent(ForeignFundTransferActivity.this, ForeignFundTransferConfirmationActivity.class);
                nextIntent.putExtra("DATA", transferAccounts);
                nextIntent.putExtra("SELECTED_CARD", selectedCard);
                nextIntent.putExtra("EXCHANGE_RATE", exchangeRate);
                nextIntent.putExtra("DISCOUNTED_FEE", 0.00);
                nextIntent.putExtra("TOTAL_FEE", totalFees);
                nextIntent.putExtra("payRequestId", payRequestId);
                startActivity(nextIntent);
            }
        });
        //endregion

        setKeyboardVisibilityListener(this);

        // Content stays hidden and the next button disabled until cards load; populateCards and
        // updateNextButton change both.
        mainContentLayout.setVisibility(View.GONE);
        cardsTableLayout.setVisibility(View.GONE);

        nextButton.setEnabled(false);
        nextButton.setBackground(ContextCompat.getDrawable(ForeignFundTransferActivity.this, R.drawable.inactive_round_button_blue));
        transferDetailsFragment.setPageIndex(transferAccounts.size());

        //region load necessary data and populate
        loadForeignCards(true);
        // The panel is hidden synchronously, so only the recipient list area can show while the
        // load chain runs.
        setRefundPanelVisible(false);
        //endregion

        alertCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setRefundPanelVisible(false);
            }
        });

        alertConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setRefundPanelVisible(false);
                // Relies on pendingRefund having been set by onRefund. The panel is hidden before
                // the refund job is queued.
                enqueueRefundJob(pendingRefund.getId());
            }
        });
    }

    /**
     * Does nothing unless a pay request id exists. It is called from the bank-list handler, so the
     * pay request is the last thing fetched.
     */
    private void loadPayRequest() {
        if (!"".equals(this.payRequestId)) {
            jobManager.addJobInBackground(new Sm2slRequestJob(this.payRequestId));
        }
    }

    /**
     * First step of the load chain. On success, the card-list event handler continues with
     * loadRefunds.
     */
    private void loadForeignCards(boolean isLoading) {
        if (isLoading) {
            showLoading();
        }

        jobManager.addJobInBackground(new ForeignCardsJob());
    }

    /**
     * Queues ForeignRefundsJob with argument 0. On success, the refunds handler stores the
     * refunds, builds the card list and loads the exchange rate.
     */
    private void loadRefunds(boolean isLoading) {
        if (isLoading) {
            showLoading();
        }

        jobManager.addJobInBackground(new ForeignRefundsJob(0));
    }

    /**
     * A null selection or the refund pseudo-card uses USD; any other card uses its own currency
     * code.
     */
    private void loadTransferFee(boolean isLoading) {
        if (isLoading) {
            showLoading();
        }

        if(selectedCard!= null && !selectedCard.isCardRefundedMoney()) {
            jobManager.addJobInBackground(new ForeignExchangeRateJob(selectedCard.getCurrencyCode()));
        } else {
            jobManager.addJobInBackground(new ForeignExchangeRateJob("USD"));
        }
    }

    /**
     * Shows loading and queues DiscountedFeeJob. selectedCard must be non-null because its
     * currency is read.
     */
    private void enqueueTransferJob(double totalAmount, int numTransfer) {
        showLoading();
        jobManager.addJobInBackground(new DiscountedFeeJob(totalAmount, numTransfer, selectedCard.getCurrencyCode()));
    }

    /**
     * Queues FetchBanksJob, and only when requiresNetwork() returns true. Offline, the loading
     * indicator is cleared and a snackbar is shown, and nothing here continues the load chain.
     */
    private void loadExchangeRates(boolean isLoading) {
        if (requiresNetwork()) {
            if (isLoading) {
                showLoading();
            }

            jobManager.addJobInBackground(new FetchBanksJob(0, "", true, false));
        } else {
            hideLoading();
            showSnackbar(cardsRecyclerView, getString(R.string.no_internet_connetion));
        }
    }

    private void hideAddRecipient() {
        addNewRecipientMainLayout.setVisibility(View.GONE);
    }

    /**
     * Builds the card list from the stored foreign cards and adds the refund pseudo-card when
     * refunds exist outside pay-request mode. It then chooses the selection, switches between the
     * card and no-card layouts, and refreshes the view for the chosen card.
     */
    private void populateCards() {
        List<PaymentCard> cards = CryptoUtils.getForeignCards(preferences);
        // Outside pay-request mode the screen is shown now. In pay-request mode it is shown only
        // when the pay request loads.
        if(payRequestId.equalsIgnoreCase(""))
            wholeScreenLayout.setVisibility(View.VISIBLE);
        // The pseudo-card is marked as refunded money with its balance hidden, and
        // refreshSelectedCard recognises it through isCardRefundedMoney.
        if("".equals(payRequestId) && refundAccounts.size()>0){
            PaymentCard refundCard = new PaymentCard();
            refundCard.setCardRefundedMoney(true);
            refundCard.setHideBalance(true);
            refundCard.setDisabled(false);
            cards.add(refundCard);
        }
        cardsAdapter.setItems(cards);

        if (cards.size() > 0) {
            // Before the form details have loaded, and with no DATA extra, the last card is
            // selected. That is the refund pseudo-card whenever one was added. After details load,
            // or when request data or a pay request exists, the first card is selected.
            if (isDetailsLoaded || requestData != null || !payRequestId.equalsIgnoreCase("")) {
                selectedCard = cards.get(0);
                cardsAdapter.setSelectedPosition(0);
            } else {
                selectedCard = cards.get(cards.size() - 1);
                cardsAdapter.setSelectedPosition(cards.size() - 1);
            }
            noCardsTextView.setVisibility(View.GONE);
            mainContentLayout.setVisibility(View.VISIBLE);
            cardsTableLayout.setVisibility(View.VISIBLE);

            transferDetailsFragment.setSelectedCard(selectedCard);
            addCardAccountLayout.setVisibility(View.VISIBLE);
            noCardsAddLayout.setVisibility(View.GONE);
        } else {
            noCardsTextView.setVisibility(View.VISIBLE);
            mainContentLayout.setVisibility(View.GONE);
            cardsTableLayout.setVisibility(View.GONE);
            addCardAccountLayout.setVisibility(View.GONE);
            noCardsAddLayout.setVisibility(View.VISIBLE);
        }

        // A return from the failed-transfer screen always selects the last card, even if the
        // branch above chose another. An empty card list is left with no selection.
        if(getIntent().hasExtra("fromFailedSuccessScreen")) {
            if (getIntent().getBooleanExtra("fromFailedSuccessScreen", false) && cards.size() > 0) {
                selectedCard = cards.get(cards.size() - 1);
                cardsAdapter.setSelectedPosition(cards.size() - 1);
            }
        }

        cardsAdapter.notifyDataSetChanged();

        // With no cards and no earlier selection, selectedCard is null and refreshSelectedCard
        // takes its refund-list branch.
        refreshSelectedCard();
    }

    /**
     * Enables the next button and the add-recipient row only when the caller reports valid
     * details, a card is selected and the total is within totalLimit, inclusive. With no
     * recipients, the pay-request amount stands in for the total: a limit of 1000 allows 1000.00
     * but not 1000.01.
     */
    public void updateNextButton(boolean isDetailsValid) {
        double totalAmount = CryptoUtils.getTotalAmount(transferAccounts, selectedCard);
        if(transferAccounts.size()==0)
            totalAmount = amountFromPayRequest;

        if (isDetailsValid && selectedCard != null && totalAmount<=totalLimit) {
            addRecipientLayout.setAlpha(1.0f);
            addRecipientLayout.setEnabled(true);

            nextButton.setEnabled(true);
            nextButton.setBackground(ContextCompat.getDrawable(ForeignFundTransferActivity.this, R.drawable.round_button_blue));
        } else {
            addRecipientLayout.setAlpha(0.5f);
            addRecipientLayout.setEnabled(false);

            nextButton.setEnabled(false);
            nextButton.setBackground(ContextCompat.getDrawable(ForeignFundTransferActivity.this, R.drawable.inactive_round_button_blue));
        }
    }

    /**
     * Showing is delayed by 170 ms on the main looper, while hiding takes effect at once. The
     * refund panel and the recipient list share the same area and are always toggled together.
     */
    private void setRefundPanelVisible(boolean visibility){
        if (visibility) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    accountsRecyclerView.setVisibility(View.GONE);
                    refundToCardLayout.setVisibility(View.VISIBLE);
                }
            }, 170);
        } else {
            accountsRecyclerView.setVisibility(View.VISIBLE);
            refundToCardLayout.setVisibility(View.GONE);
        }
    }

    private void proceedWithOption(int option) {
        showLoading();
    }

    /**
     * Exceptions from the transaction are printed and the fragment is left unreplaced. One such
     * case is IllegalStateException from committing after the state is saved.
     */
    private void replaceFragment(Fragment fragment, int resourceId, boolean addToBackStack, String tag) {
        try {
            androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(resourceId, fragment);
            if (addToBackStack)
                transaction.addToBackStack(tag);
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the result screen under request code 65, which onActivityResult does not act on.
     * Parameters go to extras with other names: transferAmount under action, transactionId under
     * accountOrMobileNumber and isTrial under shouldSaveContact. The transactionId key always gets
     * an empty string.
     */
    private void openSuccessScreen(boolean isSuccessful, String transferAmount, String transactionId, String transferType, boolean isTrial, JSONObject completedTransactionObject, String transactionReference, ArrayList<Beneficiary> transferAccounts, boolean isRefundToCard) {
        Intent nextIntent = new Intent(ForeignFundTransferActivity.this, MoneyTransferSuccessResultActivity.class);
        nextIntent.putExtra("SUCCESS", isSuccessful);
        nextIntent.putExtra("action", transferAmount);
        nextIntent.putExtra("transactionId", "");
        nextIntent.putExtra("accountOrMobileNumber", transactionId);
        nextIntent.putExtra("productType", transferType);
        nextIntent.putExtra("shouldSaveContact", isTrial);
        nextIntent.putExtra("trialEnabled", false);
        nextIntent.putExtra("hideCheckTransactionsBtn", false);
        nextIntent.putExtra("isRefundToCard", isRefundToCard);
        nextIntent.putExtra("DATA", transferAccounts);
        // A null reference skips the points extras, and a string that is not JSON is ignored by
        // the catch. Each points value is added only when its key is present.
        if (transactionReference != null) {
            try {
                JSONObject referenceObject = new JSONObject(transactionReference);
                if (referenceObject.has("cashbackAmountInPoints"))
                    nextIntent.putExtra("cashbackAmountInPoints", referenceObject.getDouble("cashbackAmountInPoints"));

                if (referenceObject.has("surpriseAmountInPoints"))
                    nextIntent.putExtra("surpriseAmountInPoints", referenceObject.getDouble("surpriseAmountInPoints"));
            } catch (Exception e) {

            }
        }
        startActivityForResult(nextIntent, 65);
    }

    /**
     * Queues PostRefundJob for the given transfer id, with the loading indicator shown.
     */
    private void enqueueRefundJob(int id) {
        showLoading();
        jobManager.addJobInBackground(new PostRefundJob(id));
    }

    /**
     * For a real card, the form shows while there are no recipients; otherwise the recipient list
     * and fee line show. The accounts adapter is then rebound and the exchange rate reloaded with
     * loading shown. For the refund pseudo-card or no card, the refund adapter takes over the same
     * RecyclerView and the next button is hidden.
     */
    private void refreshSelectedCard() {
        if(selectedCard!=null && !selectedCard.isCardRefundedMoney()) {
            if(transferAccounts.size()==0){
                contentContainer.setVisibility(View.VISIBLE);
                accountsRecyclerView.setVisibility(View.GONE);
                feeLayout.setVisibility(View.GONE);
            }else {
                contentContainer.setVisibility(View.GONE);
                accountsRecyclerView.setVisibility(View.VISIBLE);
                feeLayout.setVisibility(View.VISIBLE);
            }
            if(isDetailsLoaded) {
                refreshAddRecipientVisibility();
            }
            nextButtonLayout.setVisibility(View.VISIBLE);
            // Both adapters share one RecyclerView, so the accounts adapter must be rebound here
            // after the refund branch swapped it out.
            accountsRecyclerView.setAdapter(this.accountsAdapter);
            accountsAdapter.setCurrency(selectedCard);
            transferDetailsFragment.setCurrencyCode(selectedCard.getCurrencyCode());
            accountsAdapter.notifyDataSetChanged();
            refreshAddRecipientVisibility();

            // Every refresh for a real card fetches the exchange rate for that card's currency.
            loadTransferFee(true);
        } else {
            contentContainer.setVisibility(View.GONE);
            accountsRecyclerView.setVisibility(View.VISIBLE);
            accountsRecyclerView.setAdapter(this.refundsAdapter);
            accountsAdapter.setCurrency(selectedCard);
            refundsAdapter.notifyDataSetChanged();
            feeLayout.setVisibility(View.GONE);
            refreshAddRecipientVisibility();
            nextButtonLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Gathers the add-recipient conditions: fewer than 2 recipients, a total strictly under
     * totalLimit, details loaded and a real card selected.
     */
    private void refreshAddRecipientVisibility() {
        double totalAmount = CryptoUtils.getTotalAmount(transferAccounts, selectedCard);
        // Both paths currently keep the add-recipient section hidden
        if (transferAccounts.size()<2 &&
                totalAmount < totalLimit &&
                isDetailsLoaded &&
                selectedCard != null &&
                !selectedCard.isCardRefundedMoney()) {
            hideAddRecipientSection();
            return;
        }
        hideAddRecipient();
    }

    private void hideAddRecipientSection() {
        addNewRecipientMainLayout.setVisibility(View.GONE);
    }

    /**
     * When the security option in preferences is 1, the in-app password dialog is used, and it
     * answers through onPasswordEntered. Otherwise a secure keyguard is required and the system
     * credential screen starts. Without one, an error is shown, after DeleteAllPaymentMethodsJob
     * is queued if the preference flag asks for it.
     */
    private void verifyDeviceSecurity() {
        //region password/pin
        if (preferences.getInt(AppConstants.USER_SECURITY_OPTION, 0) == 1) {
            androidx.fragment.app.FragmentManager supportFragmentManager = getSupportFragmentManager();
            EnterPasswordDialogFragment enterAcountPasswordDialogFragment = EnterPasswordDialogFragment.newInstance("", "", false);
            enterAcountPasswordDialogFragment.show(supportFragmentManager, "enter_acount_password_dialog_fragment");
        } else {
            KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (mKeyguardManager.isKeyguardSecure()) {
                final Intent i = mKeyguardManager.createConfirmDeviceCredentialIntent(getString(R.string.password_confirmation), getString(R.string.password_pin_confirmation));
                // onActivityResult skips this request code, so nothing on this screen reacts to
                // the credential result.
                startActivityForResult(i, AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE);

            } else {
                if (preferences.getBoolean("delete_all_payment_options_for_user", false)) {
                    jobManager.addJobInBackground(new DeleteAllPaymentMethodsJob());
                }
                showErrorDialog(this, "", getResources().getString(R.string.device_security_is_mandatory), getResources()
                        .getString(R.string.ok), "", null, false, 0, false, 0L, false);
            }
        }
        //endregion
    }

    @Override
    public void setTabSelected(boolean isSelected) {

    }

    @Override
    public void onKeyboardVisibilityChanged(boolean visible) {
        // Forwards keyboard show and hide changes to the form fragment so it can adjust its layout
        // mode.
        transferDetailsFragment.onModeChanged(visible);
    }

    /**
     * Adding a card or an account from the payment-methods callbacks uses request code 101, which
     * onActivityResult does not act on.
     */
    @Override
    public void showAddCard() {
        if (isScreenLockSet()) {
            Intent addCardAccountsIntent = new Intent(this, AddCargillsCardActivity.class);
            addCardAccountsIntent.putExtra("AMOUNT", "1");
            addCardAccountsIntent.putExtra("isAddingForeignCard", true);
            startActivityForResult(addCardAccountsIntent, 101);
        }
    }

    @Override
    public void showAddAccount() {
        if (isScreenLockSet()) {
            Intent addCargillsCardIntent = new Intent(this, AddBankAccountCargillsActivity.class);
            addCargillsCardIntent.putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
            startActivityForResult(addCargillsCardIntent, 101);
        }
    }

    /**
     * Stores the chosen card before verifying device security, because onPasswordEntered reads it.
     */
    @Override
    public void confirmPayment(PaymentCard selectedCard, String promoCode, double amount) {
        this.selectedCard = selectedCard;
        verifyDeviceSecurity();
    }

    @Override
    public void onCameraSelected() {

    }

    @Override
    public void onGallerySelected() {

    }

    @Override
    public void onPasswordCancelled(Boolean shouldModifyBalance) {

    }

    /**
     * The entered password is kept in action. An account maps to option 1 and a refunded-points
     * card to option 2; any other card returns without showing loading.
     */
    @Override
    public void onPasswordEntered(String password, Boolean shouldModifyBalance) {
        action = password;

        int id;
        if (selectedCard.isAccount()) {
            id = 1;
        } else if (selectedCard.isRefundedPoints()) {
            id = 2;
        } else {
            return;
        }

        proceedWithOption(id);
    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Counts notifications as the segments separated by newline, space, newline: two entries
     * joined that way give 2, and an empty preference gives 0. The drawer row at the notification
     * position is rebuilt with that count.
     */
    @Override
    public void onNotificationsUpdated() {
        String[] notificationsArray;
        int notificationCount = 0;

        String notificationsString = preferences.getString("in_app_notifications", "");
        if (notificationsString.length() > 0) {
            notificationsArray = notificationsString.split("\n \n");
            notificationCount = notificationsArray.length;
        }

        if (placeHolderView != null) {
            placeHolderView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            placeHolderView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(ForeignFundTransferActivity.this, 8, ForeignFundTransferActivity.this, notificationCount));
        }
    }

    /**
     * resultCode is not checked; each branch reacts only to the extras present in data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode != AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE) {
            // 66 is the add-card request code, so the whole load chain restarts from the card
            // list.
            if (requestCode == 66) {
                loadForeignCards(true);
            } else if (requestCode == 1991) {
                // A new recipient is appended and fees re-applied. The refreshes that follow show
                // the list again and reload the exchange rate.
                if (data != null && data.hasExtra("DATA")) {
                    transferAccounts.add((TransferAccount) data.getSerializableExtra("DATA"));
                    transferAccounts = CryptoUtils.applyFees(selectedCard.getCurrencyCode(), feeList, transferAccounts);
                    accountsAdapter.setTransfers(transferAccounts);
                    accountsAdapter.notifyDataSetChanged();
                    updateContentContainer();
                    refreshAddRecipientVisibility();
                    refreshSelectedCard();
                } else if (data != null && data.hasExtra("FAILED_EDIT_DATA")) {
                    // CURRENT_INDEX defaults to 0. The index must lie within refundAccounts,
                    // otherwise set throws.
                    int index = data.getIntExtra("CURRENT_INDEX", 0);
                    refundAccounts.set(index, (ForeignCashTransfer) data.getSerializableExtra("FAILED_EDIT_DATA"));
                    refundsAdapter.setItems(refundAccounts);
                    refundsAdapter.notifyDataSetChanged();
                    updateContentContainer();
                    refreshAddRecipientVisibility();
                    refreshSelectedCard();
                } else if (data != null && data.hasExtra("EDIT_DATA")) {
                    TransferAccount transferAccount = (TransferAccount) data.getSerializableExtra("EDIT_DATA");

                    // Edits are matched by recipient id and replace the first match. With no match
                    // the list stays as it was, but fees are still re-applied. Nothing changes
                    // while the refund pseudo-card is selected.
                    if (!selectedCard.isCardRefundedMoney()) {
                        int index = 0;
                        for (TransferAccount account : transferAccounts) {
                            if (transferAccount.getId() == account.getId()) {
                                transferAccounts.set(index, transferAccount);
                                break;
                            }
                            index++;
                        }

                        transferAccounts = CryptoUtils.applyFees(selectedCard.getCurrencyCode(), feeList, transferAccounts);
                        accountsAdapter.setTransfers(transferAccounts);
                        accountsAdapter.notifyDataSetChanged();
                        refreshAddRecipientVisibility();
                    }

                } else {
                    // A result without any of these extras returns here and skips
                    // updateNextButton.
                    return;
                }
                // Each handled result treats the details as valid, so only the card and the total
                // limit decide the button state.
                updateNextButton(true);
            }
        }
    }

    @Override
    public void onBackClicked() {
        // == compares references, so this branch runs only while payRequestId still refers to its
        // initial literal and the screen was not opened from splash; the caller then gets
        // RESULT_OK. Every other case opens the dashboard before finishing.
        if(payRequestId == "" && !fromSplash){
            setResult(RESULT_OK);
        } else {
            Intent accIntent = new Intent(this, DashboardActivity.class);
            startActivity(accIntent);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Same navigation as onBackClicked, for the system back button.
        if(payRequestId == "" && !fromSplash){
            setResult(RESULT_OK);
        } else {
            Intent accIntent = new Intent(this, DashboardActivity.class);
            startActivity(accIntent);
        }
        finish();
    }

    @Override
    public void applyPromo() {

    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration errors, such as registering twice, are swallowed. The handlers receive
        // events only between onStart and onStop.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetForeignCardsWebJobCompletedEvent(JsonText event) {
        // On success the chain moves on to refunds without a new loading indicator. On failure it
        // stops with an error dialog.
        if (event.getText().equalsIgnoreCase(AppConstants.SUCCESS)) {
            loadRefunds(false);
        } else {
            hideLoading();
            showErrorDialog(ForeignFundTransferActivity.this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, false, 0, false, 0L, false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMoneyTransferBanksAutoFillWebJobCompletedEvent(GroupList event) {
        // When the bank list arrives, the form fragment is attached to the content container and
        // the details are marked as loaded. The chain ends with the optional pay-request fetch.
        hideLoading();
        transferDetailsFragment.setBankList(event.getGroups());
        replaceFragment(transferDetailsFragment, R.id.content_container_view, false, "foreignTransferDetailsFragment");
        if(selectedCard!=null)
            transferDetailsFragment.setCurrencyCode(selectedCard.getCurrencyCode());
        isDetailsLoaded = true;

        refreshAddRecipientVisibility();

        loadPayRequest();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetSM2SLPayRequestWebJobCompletedEvent(JsonEntryD event) {
        // Only a success result is handled; any other result leaves the screen unchanged.
        if (event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            try {
                JSONObject response = event.getJson();

                // The sender panel and the whole screen become visible, and the fragment hides its
                // detail fields.
                paymentRequestFromLayout.setVisibility(View.VISIBLE);
                wholeScreenLayout.setVisibility(View.VISIBLE);
                transferDetailsFragment.setDetailsHidden(true);

                if (response.has("amount") && !response.isNull("amount")) {
                    amountFromPayRequest = response.getDouble("amount");
                    // The field shows the amount with two decimals, and amountFromPayRequest
                    // keeps the same value for the limit check in updateNextButton. For example,
                    // 12.50 is displayed as "12.50", and 12.50 is compared to the limit.
                    transferDetailsFragment.amountLayout.getEditText().setText(String.format(Locale.ENGLISH, "%.2f", response.getDouble("amount")));
                }

                if (response.has("accountNumber") && !response.isNull("accountNumber"))
                    transferDetailsFragment.accountNumberLayout.getEditText().setText(response.getString("accountNumber"));

                if (response.has("displayName") && !response.isNull("displayName")) {
                    String displayName = response.getString("displayName");
                    displayNameView.setText(displayName);
                    transferDetailsFragment.nameLayoutInput.getEditText().setText(displayName);
                }

                if (response.has("description") && !response.isNull("description")) {
                    transferDetailsFragment.requestersNoteInput.getEditText().setHint("");
                    transferDetailsFragment.requestersNoteInput.getEditText().setText(response.getString("description"));
                    transferDetailsFragment.requestersNoteInput.getEditText().setEnabled(false);
                    transferDetailsFragment.requestersNoteInput.getEditText().setAlpha(0.5f);
                    transferDetailsFragment.noteLayout.getEditText().setText(response.getString("description"));
                } else {
                    transferDetailsFragment.requestersNoteInput.getEditText().setHint("");
                }

                transferDetailsFragment.requestersNoteLayout.setVisibility(View.VISIBLE);

                // The user object is read twice: here for the username, and below for the profile
                // image.
                if (response.has("user") && !response.isNull("user")) {
                    JSONObject user = response.getJSONObject("user");
                    if (user.has("username") && !user.isNull("username"))
                        transferDetailsFragment.mobileNumberLayout.getEditText().setText(user.getString("username"));
                }

                if (response.has("bankCode") && !response.isNull("bankCode")) {
                    int bankCode = response.getInt("bankCode");
                    transferDetailsFragment.selectBankById(bankCode);
                }

                if (response.has("user") && !response.isNull("user")) {
                    JSONObject user = response.getJSONObject("user");
                    if (user.has("imageUrl") && !user.isNull("imageUrl")) {
                        // The image is requested with the stored access token as the authorization
                        // header, and a small spinning placeholder shows while it loads.
                        String imageUrl = AppConstants.BASE_URL + AppConstants.GET_PROFILE_IMAGE + user.getString("imageUrl");

                        GlideUrl request = new GlideUrl(imageUrl, new LazyHeaders.Builder().addHeader(AppConstants.AUTHORIZATION, preferences.getString(AppConstants.ACCESS_TOKEN, "")).build());
                        CircularProgressDrawable cpd = new CircularProgressDrawable(this);
                        cpd.setStrokeWidth(8);
                        cpd.setCenterRadius(10);
                        cpd.start();
                        Glide.with(this).load(request).apply(new RequestOptions().placeholder(cpd)).into(profileImageView);

                    } else {
                        // A user without imageUrl gets the default profile drawable. With no user
                        // object, the image is left as it is.
                        profileImageView.setImageDrawable(getDrawable(R.drawable.profile));
                    }
                }

                accountsAdapter.notifyDataSetChanged();
                List<PaymentCard> cards = CryptoUtils.getForeignCards(preferences);
                // Pay-request mode always uses the first stored foreign card. An empty list throws
                // here and lands in the catch, which shows the generic error.
                selectedCard = cards.get(0);
                cardsAdapter.setSelectedPosition(0);
                cardsAdapter.notifyDataSetChanged();

                contentContainer.setVisibility(View.VISIBLE);
                accountsRecyclerView.setVisibility(View.GONE);
                feeLayout.setVisibility(View.GONE);
                nextButtonLayout.setVisibility(View.VISIBLE);

                // Passes true, so only the card and the limit decide the button state, with
                // amountFromPayRequest as the total while the list is empty.
                updateNextButton(true);
            } catch (Exception e) {
                showErrorDialog(ForeignFundTransferActivity.this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, false, 0, false, 0L, false);
            }
        }
    }

    /**
     * An empty list clears the form and shows it; otherwise the form container is hidden.
     */
    private void updateContentContainer() {
        if(transferAccounts.size()==0) {
            transferDetailsFragment.clearForm();
            contentContainer.setVisibility(View.VISIBLE);
        } else {
            contentContainer.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetForeignMTRefundsWebJobCompletedEvent(DetailSection event) {
        // Refunds must be stored before populateCards runs, so it can decide whether to add the
        // refund pseudo-card.
        if (event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            refundAccounts = event.getItems();
            refundsAdapter.setItems(refundAccounts);
            populateCards();
            loadTransferFee(false);
        } else {
            hideLoading();

            showErrorDialog(ForeignFundTransferActivity.this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, false, 0, false, 0L, false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetForeignMTExchangeRatesWebJobCompletedEvent(DetailRecordB event) {
        // On success the rate goes to the adapter and, when it is non-null, its getLkrAmount value
        // goes to the form; the chain then continues to the bank list. On failure only the loading
        // indicator is hidden, and this path does not attach the form.
        if (event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            exchangeRate = event.getDetail();
            accountsAdapter.setExchangeRate(exchangeRate);
            if(exchangeRate!=null)
                transferDetailsFragment.setExchangeRate(exchangeRate.getLkrAmount());
            loadExchangeRates(false);
        } else {
            hideLoading();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostForeignMoneyTransferWebJobCompletedEvent(GroupedResult event) {
        hideLoading();

        if (event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            // On success, the result screen opens with the event's primary list, and the event's
            // flag is passed as the refund-to-card marker. On failure, the event's note is shown
            // when non-empty, otherwise a generic message.
            openSuccessScreen(true, "0", "", "150", false, new JSONObject(), null, event.getPrimary(), event.isFlag());

        } else {
            if (event.getNote() != null && !event.getNote().equalsIgnoreCase(""))
                showErrorDialog(ForeignFundTransferActivity.this, null, event.getNote(), getResources().getString(R.string.ok), null, null, false, 0, false, 0L, false);
            else
                showErrorDialog(ForeignFundTransferActivity.this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, false, 0, false, 0L, false);
        }

        // Cleared after either outcome, so a new refund must be chosen through onRefund before the
        // confirm button is used again.
        pendingRefund = null;
    }
}
