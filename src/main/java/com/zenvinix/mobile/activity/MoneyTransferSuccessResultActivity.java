/*
 * Shows the outcome of a completed money transfer or payment and lets the user leave the screen or
 * save the recipient as a favourite. onCreate reads the intent extras into fields, and the product
 * type code in productType decides which layouts appear; type "150" gets two lists, one of
 * succeeded and one of failed beneficiaries. The Done button queues a background favourite-check
 * job that depends on the product type. EventBus handlers for the job results then open
 * RememberNumberDialog or go home, and a submitted dialog queues a save job through retryTransfer.
 * The handlers only receive events between onStart and onStop, and they read productType,
 * favoritesData and the other fields that onCreate must set first.
 */
package com.zenvinix.mobile.activity;

import app.adapters.FavouriteAccountAdapter;
import app.dialog.RememberNumberDialog;
import app.events.AffiliationCodeWebJobCompletedEvent;
import app.events.CountedName;
import app.events.GetAllBankAccountsWebJobCompletedEvent;
import app.events.NameCarrier;
import app.events.NameHolder;
import app.events.NamedToken;
import app.events.OptionRecord;
import jobs.AffiliationCodeWebJob;
import app.jobs.CheckBillFavoritesJob;
import app.jobs.CheckMoneyTransferFavoritesJob;
import app.jobs.PaidFavouritesJob;
import app.jobs.SaveForeignFavouriteJob;
import app.jobs.ValidateFavoriteJob;
import listeners.DialogCallback;
import app.model.AccountInfo;
import app.model.Beneficiary;
import app.model.ProfileUpdate;
import notification.NotificationHelper;
import app.config.AppConstants;
import app.config.CryptoUtils;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.textfield.TextInputLayout;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class MoneyTransferSuccessResultActivity extends BaseActivity  implements RememberNumberDialog.RememberNumberListener {
    private static final String TAG = MoneyTransferSuccessResultActivity.class.getSimpleName();
    // favorites data
    private JSONObject favoritesData = null;
    private final boolean isFlagSet = false;
    /**
     * Compared case-insensitively against fixed codes such as "120", "60", "150" and "152" all
     * through the class. It keeps "" when the extra is missing, so every comparison fails and the
     * default branches run: navigateToHome opens BillsActivity and the Done button does nothing.
     */
    private String productType = "";
    /**
     * Read only by the "152" branch of onContinueClicked, which passes it to
     * CheckBillFavoritesJob; it stays 0 when the extra is absent.
     */
    private int favoritesProductType = 0;
    /**
     * Used twice: as the number checked by CheckBillFavoritesJob for product "152", and as the
     * number shown in the remember dialog when a NameHolder success arrives without favoritesData.
     */
    private String accountOrMobileNumber = "";
    /**
     * Read only in the NameHolder handler, where it becomes the dialog's transfer type when
     * favoritesData is null.
     */
    private int productId = 0;
    // reward points
    private double cashbackAmountInPoints = 0;
    /**
     * Saved through CryptoUtils.saveSurprisePoints in navigateToHome only when it is greater than
     * zero. For example, 25.0 is saved, while 0 or a negative value is skipped.
     */
    private double surpriseAmountInPoints = 0;
    /**
     * Only decides the visibility of the history button, and only when the extra is present;
     * otherwise the layout's own visibility stays.
     */
    private boolean hideCheckTransactionsButton = false;

    /**
     * Starts empty and is replaced by the "DATA" extra for product "150". Its first element drives
     * the save-as-favourite form, and the whole list feeds the success adapter.
     */
    ArrayList<Beneficiary> successBeneficiaries = new ArrayList<>();


    private LinearLayout successLayout, buttonsLayout, cashbackLayout, fundTransferDetailsLayout;
    private CustomFontTextView resultTitle;

    private CustomFontTextView accountNumberText, accountNameText, dateText, referenceText, feeText, bankNameText;
    private CustomFontTextView amountText, userReferenceText, pointsAmountText;
    private CustomFontButton continueButton, transactionHistoryButton;
    private LinearLayout userReferenceLayout;
    /**
     * Assigned only when the intent carries extras, and set to "" when the payRequestId extra is
     * absent; bindSaveFavourite treats an empty value as no pay request.
     */
    private String payRequestId;
    private CustomFontButton redoFailedTransactionButton;
    private boolean isSuccess;
    private String transferAmount;
    private TextView resultTextView;
    private LottieAnimationView resultAnimationView;
    private LinearLayout foreignTransfersLayout, failedTransactionsLayout, saveFavouritesLayout;
    private RelativeLayout certainTransferNotPassedLayout;
    private RecyclerView transferAccountsRecycler, failedTransfersRecycler;
    /**
     * For product "150" this selects the refund text branch instead of the two beneficiary lists.
     */
    private boolean isRefundToCard = false;

    private FavouriteAccountAdapter transferAccountsAdapter, failedTransfersAdapter;
    private CustomFontButton saveAsFavouriteButton;
    private TextInputLayout nameInputLayout;

    /**
     * Shows the loading state and queues a SaveForeignFavouriteJob with the beneficiary's foreign
     * push id, the entered name, the transfer type and the beneficiary itself. Only the event
     * handlers further down call hideLoading, so the indicator stays up until one of them runs.
     */
    private void retryTransfer(int transferType, Beneficiary successBeneficiary, String beneficiaryName) {
        showLoading();
        SaveForeignFavouriteJob saveForeignFavouriteJob =
                new SaveForeignFavouriteJob(successBeneficiary.getForeignCashTransferPushId(), beneficiaryName,
                        transferType, successBeneficiary);
        jobManager.addJobInBackground(saveForeignFavouriteJob);
    }

    /**
     * Called by RememberNumberDialog when the user submits a name. isFavourite and adapterPosition
     * are ignored; the name, type and beneficiary go straight to the save job.
     */
    @Override
    public void onSubmitted(String beneficiaryName, boolean isFavourite, int transferType,
                            Beneficiary successBeneficiary, int adapterPosition) {
        retryTransfer(transferType, successBeneficiary, beneficiaryName);
    }

    /**
     * Cancelling the dialog leaves the screen through navigateToHome, so any surprise points are
     * still saved and the product-specific home opens.
     */
    @Override
    public void onCancelled() {
        navigateToHome();
    }

    /**
     * Shows the save form only for a beneficiary whose record status is "SENT" in any case, and
     * only if there is no pay request (payRequestId empty) or the beneficiary is not yet a
     * favourite. For example, status "sent" with a non-empty payRequestId and isFavourite true
     * hides the form, while the same beneficiary with an empty payRequestId shows it.
     */
    private void bindSaveFavourite(final Beneficiary beneficiary) {
        if (beneficiary.getRecordStatus().equalsIgnoreCase("SENT") && (payRequestId.isEmpty() || !beneficiary.isFavourite())) {
            saveFavouritesLayout.setVisibility(View.VISIBLE);
            saveAsFavouriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The name is read at click time, so later edits are picked up.
                    // updateSaveButtonState disables the button while the field is empty, so a
                    // click only comes through with at least one character.
                    String tilEtName = nameInputLayout.getEditText().getText()
                            .toString();
                    Log.d(TAG, "tilEtName: " + tilEtName);
                    // Passes transfer type 0, whereas the favourite action in the success list
                    // opens the dialog with type 1201 and reaches retryTransfer through
                    // onSubmitted.
                    retryTransfer(0, beneficiary, tilEtName);
                }
            });
        } else {
            saveFavouritesLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts the slide_out_down animation on the view and sets the view VISIBLE only in
     * onAnimationEnd, once the animation finishes. onCreate calls it for successLayout and
     * buttonsLayout.
     */
    private void animateViewIn(final View view) {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_out_down);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }
        });
        view.startAnimation(anim);
    }

    /**
     * Saves any positive surprise points first. It then opens DashboardActivity for products "120"
     * and "60" and BillsActivity for every other type, including "150" and an empty type, and
     * finishes this screen.
     */
    private void navigateToHome() {
        if (surpriseAmountInPoints > 0) {
            CryptoUtils.saveSurprisePoints(surpriseAmountInPoints, preferences);
        }
        Intent intent = null;
        if (productType.equalsIgnoreCase("120")) {
            intent = new Intent(this, DashboardActivity.class);
        } else if (productType.equalsIgnoreCase("60")) {
            intent = new Intent(this, DashboardActivity.class);
        } else {
            intent = new Intent(this, BillsActivity.class);
        }
        // With CLEAR_TOP, if the target activity is already in the task, the activities above it
        // are removed, so going back does not return to this result screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    // Back only dismisses the keyboard; leaving the screen goes through the buttons.
    @Override
    public void onBackPressed() {
        hideKeyboardFromFocus(this);
    }

    /**
     * Binds the views, copies the extras into fields, chooses the layout for the product type,
     * wires the buttons, starts the animations and registers the push receiver. Click handlers,
     * dialog callbacks and EventBus handlers all read the fields set here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money_transfer_success_result);

        nameInputLayout = findViewById(R.id.tilEtName);
        saveAsFavouriteButton = findViewById(R.id.btnSaveAsFavourite);
        saveFavouritesLayout = findViewById(R.id.llSaveFavourites);
        // Hidden from the start; only bindSaveFavourite can show it, and only on the "150" path.
        saveFavouritesLayout.setVisibility(View.GONE);
        failedTransactionsLayout = findViewById(R.id.llFailedTransactions);
        failedTransfersRecycler = findViewById(R.id.rvFailedTransfers);
        certainTransferNotPassedLayout = findViewById(R.id.llCertainTransferNotPassed);
        resultTitle = findViewById(R.id.resultTitleTv);
        redoFailedTransactionButton = findViewById(R.id.btnRedoFailedTransaction);
        successLayout = findViewById(R.id.llSuccess);
        buttonsLayout = findViewById(R.id.llButtons);
        cashbackLayout = findViewById(R.id.llCashback);
        pointsAmountText = findViewById(R.id.tvPointsAmount);
        fundTransferDetailsLayout = findViewById(R.id.llFundTransferDetails);

        transactionHistoryButton = findViewById(R.id.btnTransactionHistory);

        accountNumberText = findViewById(R.id.tvAccountNumber);
        accountNameText = findViewById(R.id.tvAccountName);
        dateText = findViewById(R.id.tvDate);
        referenceText = findViewById(R.id.tvReference);
        feeText = findViewById(R.id.tvFee);
        amountText = findViewById(R.id.tvAmount);
        userReferenceLayout = findViewById(R.id.rlUserRef);
        userReferenceText = findViewById(R.id.tvUserReference);
        bankNameText = findViewById(R.id.tvBankName);
        // The user reference row stays hidden unless a "120" payload with a non-empty
        // userReference shows it.
        userReferenceLayout.setVisibility(View.GONE);

        // Without extras, productType stays "" and payRequestId is not assigned here, and the
        // other extras are still read in the block below.
        if (getIntent().getExtras() != null) {
            // The null check keeps the "" default, so later equalsIgnoreCase calls on productType
            // never get null from this extra.
            if (getIntent().getExtras().getString("productType") != null) {
                productType = getIntent().getExtras().getString("productType");
            }
            if (getIntent().hasExtra("isRefundToCard")) {
                isRefundToCard = getIntent().getExtras().getBoolean("isRefundToCard");
            }
            payRequestId = getIntent().hasExtra("payRequestId") ?
                    getIntent().getStringExtra("payRequestId") : "";
        }
        // For product "150", opens the history with TYPE 6 and keeps this screen on the stack.
        // Every other type passes GOTO_MONEY_TRANSFER_HOME and finishes this screen.
        transactionHistoryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MoneyTransferSuccessResultActivity.this, NewHistoryActivity.class);
                if (productType.equalsIgnoreCase("150")) {
                    intent.putExtra("TYPE", 6);
                    startActivity(intent);
                } else {
                    intent.putExtra("GOTO_MONEY_TRANSFER_HOME", true);
                    startActivity(intent);
                    finish();
                }
            }
        });

        continueButton = findViewById(R.id.continueBtn);
        if (getIntent() != null) {
            // Defaults to false when the "SUCCESS" extra is missing.
            isSuccess = getIntent().getBooleanExtra("SUCCESS", false);
            transferAmount = getIntent().getStringExtra("AMOUNT");
            // Each hasExtra guard keeps the field's default (0, "" or 0.0) when the key is
            // missing, instead of overwriting it with the getter's fallback.
            if (getIntent().hasExtra("favoritesProductType")) {
                favoritesProductType = getIntent().getIntExtra("favoritesProductType", 0);
            }
            if (getIntent().hasExtra("accountOrMobileNumber")) {
                accountOrMobileNumber = getIntent().getStringExtra("accountOrMobileNumber");
            }

            if (getIntent().hasExtra("productId")) {
                productId = getIntent().getIntExtra("productId", 0);
            }

            if (getIntent().hasExtra("cashbackAmountInPoints")) {
                cashbackAmountInPoints = getIntent().getDoubleExtra("cashbackAmountInPoints", 0);
            }

            if (getIntent().hasExtra("surpriseAmountInPoints")) {
                surpriseAmountInPoints = getIntent().getDoubleExtra("surpriseAmountInPoints", 0);
            }

            // Visibility changes only when the extra is present; without it the history button
            // keeps the visibility set in the layout or by later branches.
            if (getIntent().hasExtra("hideCheckTransactionsBtn")) {
                hideCheckTransactionsButton = getIntent().getBooleanExtra("hideCheckTransactionsBtn", false);
                if (hideCheckTransactionsButton) {
                    transactionHistoryButton.setVisibility(View.GONE);
                } else {
                    transactionHistoryButton.setVisibility(View.VISIBLE);
                }
            }
        }

        // Uses an exact comparison with 0. Any other value is shown rounded to a whole number with
        // a plus sign, e.g. 12.6 shows as "+13" through the %.0f format.
        if (cashbackAmountInPoints == 0) {
            cashbackLayout.setVisibility(View.GONE);
        } else {
            cashbackLayout.setVisibility(View.VISIBLE);
            pointsAmountText.setText(String.format("+%.0f", cashbackAmountInPoints));
        }

        resultTextView = findViewById(R.id.resultText);
        resultAnimationView = findViewById(R.id.resultIcon);

        foreignTransfersLayout = findViewById(R.id.llForeignTransfers);
        transferAccountsRecycler = findViewById(R.id.rvTransferAccounts);

        // The same Lottie animation from the assets loads for every product type and loops
        // indefinitely, restarting from the first frame.
        resultAnimationView.setAnimation("new_success_animation.json");
        resultAnimationView.setRepeatMode(ValueAnimator.RESTART);
        resultAnimationView.setRepeatCount(Animation.INFINITE);
        resultAnimationView.playAnimation();
        // Both sections start hidden, and only the "120" payload branch below reveals the details
        // again.
        fundTransferDetailsLayout.setVisibility(View.GONE);
        foreignTransfersLayout.setVisibility(View.GONE);

        // Product "120" shows the success text and, when the JSON payload has the needed keys, the
        // full transfer details.
        if (productType.equalsIgnoreCase("120")) {
            resultTextView.setVisibility(View.VISIBLE);
            resultTextView.setText(getResources().getString(R.string.transfer_money_success));
            // favoritesData is filled here for "120", and below for "60" and "164", when the extra
            // parses as JSON. For every other product type it stays null.
            if (getIntent().hasExtra("favoritesData")) {
                try {
                    favoritesData = new JSONObject(getIntent().getStringExtra("favoritesData"));

                    // Details are shown only when all four keys exist. "fee" and "amount" are read
                    // without a check, so if either is missing getString throws, and the catch
                    // hides the details again.
                    if (favoritesData.has("accountName") && favoritesData.has("accountNumber") && favoritesData.has("timestamp") && favoritesData.has("reference")) {
                        fundTransferDetailsLayout.setVisibility(View.VISIBLE);

                        String eAccountName = favoritesData.getString("accountName");
                        String eAccountNumber = favoritesData.getString("accountNumber");
                        // The timestamp is formatted by CryptoUtils.formatDate with a 12-hour
                        // pattern that includes an AM/PM marker.
                        long eTimestamp = favoritesData.getLong("timestamp");
                        String eReference = favoritesData.getString("reference");
                        String eFee = favoritesData.getString("fee");
                        String eAmount = favoritesData.getString("amount");
                        String userRef = "";
                        String bankName = "";

                        if (favoritesData.has("userReference")) {
                            userRef = favoritesData.getString("userReference");
                        }

                        if (favoritesData.has("bankName")) {
                            bankName = favoritesData.getString("bankName");
                        }

                        accountNumberText.setText(eAccountNumber);
                        accountNameText.setText(eAccountName);
                        dateText.setText(CryptoUtils.formatDate(eTimestamp, "dd-MM-yyyy hh:mm a"));
                        referenceText.setText(eReference);
                        // Builds the fee line from the service_fee_default string and the raw fee,
                        // e.g. fee "5.00" gives "(" + label + " 5.00)".
                        feeText.setText("(" + getResources().getString(R.string.service_fee_default)
                                + " " + eFee + ")");
                        amountText.setText(eAmount);

                        // An empty reference hides the row and clears the text, so no stale value
                        // from an earlier bind is left behind.
                        if (userRef == null || userRef.equalsIgnoreCase("")) {
                            userReferenceLayout.setVisibility(View.GONE);
                            userReferenceText.setText("");
                        } else {
                            userReferenceLayout.setVisibility(View.VISIBLE);
                            userReferenceText.setText(userRef);
                        }

                        // The bank name is optional in the payload; when it is empty, its view is
                        // hidden.
                        if (bankName == null || bankName.equalsIgnoreCase("")) {
                            bankNameText.setVisibility(View.GONE);
                            bankNameText.setText("");
                        } else {
                            bankNameText.setVisibility(View.VISIBLE);
                            bankNameText.setText(bankName);
                        }
                    }
                } catch (Exception e) {
                    fundTransferDetailsLayout.setVisibility(View.GONE);
                }
            }
        } else if (productType.equalsIgnoreCase("60") || productType.equalsIgnoreCase("164")) {
            if (getIntent().hasExtra("favoritesData")) {
                try {
                    favoritesData = new JSONObject(getIntent().getStringExtra("favoritesData"));
                } catch (Exception e) {
                }
            }
        } else if (productType.equalsIgnoreCase("150")) {
            // A normal foreign transfer shows the beneficiary lists; the refund-to-card case in
            // the else branch shows only a description.
            if (!isRefundToCard) {
                redoFailedTransactionButton.setVisibility(View.GONE);
                fundTransferDetailsLayout.setVisibility(View.GONE);
                foreignTransfersLayout.setVisibility(View.GONE);
                // A GridLayoutManager with span count 1 and vertical orientation lays the rows out
                // as a single-column list.
                transferAccountsRecycler.setLayoutManager(new GridLayoutManager(this, 1,
                        GridLayoutManager.VERTICAL, false));
                transferAccountsAdapter = new FavouriteAccountAdapter(this);
                transferAccountsRecycler.setAdapter(transferAccountsAdapter);

                failedTransfersRecycler.setLayoutManager(new GridLayoutManager(this, 1,
                        GridLayoutManager.VERTICAL, false));
                failedTransfersAdapter = new FavouriteAccountAdapter(this);
                failedTransfersRecycler.setAdapter(failedTransfersAdapter);

                // Tapping the favourite action on a succeeded row opens RememberNumberDialog with
                // the account number, transfer type 1201, the beneficiary and its position. A
                // submit comes back through onSubmitted to retryTransfer.
                transferAccountsAdapter.setListener(new FavouriteAccountAdapter.AccountActionListener() {
                    @Override
                    public void onFavouriteAction(Beneficiary success, int adapterPosition) {
                        FragmentManager fm = getSupportFragmentManager();
                        DialogFragment rememberNumberDialog
                                = RememberNumberDialog.newInstance(success.getBeneficiaryAccountNumber(), true,
                                1201, success, adapterPosition);
                        rememberNumberDialog.show(fm, "fragment_remember_name");
                    }
                });
                // Any action on a failed row reopens ForeignFundTransferActivity with
                // fromFailedSuccessScreen set and finishes this screen; the tapped beneficiary is
                // not passed on.
                failedTransfersAdapter.setListener(new FavouriteAccountAdapter.AccountActionListener() {
                    @Override
                    public void onFavouriteAction(Beneficiary empty, int adapterPosition) {
                        Intent intent = new Intent(MoneyTransferSuccessResultActivity.this,
                                ForeignFundTransferActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("fromFailedSuccessScreen", true);
                        startActivity(intent);
                        finish();
                    }
                });

                // Starts as an empty list, so the failed adapter and the size check below still
                // get a list when "FAILED_DATA" is absent.
                ArrayList<Beneficiary> failedBeneficiaries = new ArrayList<>();
                if (getIntent().hasExtra("DATA")) {
                    // The serializable extra is cast without a check, so "DATA" has to hold an
                    // ArrayList of Beneficiary.
                    successBeneficiaries = (ArrayList<Beneficiary>) getIntent().getSerializableExtra("DATA");
                    Log.d(TAG, "successBeneficiaries: " + successBeneficiaries.size());
                    if (!successBeneficiaries.isEmpty()) {
                        // Only the first succeeded beneficiary decides whether the save form
                        // appears and which beneficiary it saves.
                        bindSaveFavourite(successBeneficiaries.get(0));
                    }
                }
                if (getIntent().hasExtra("FAILED_DATA")) {
                    failedBeneficiaries = (ArrayList<Beneficiary>) getIntent().getSerializableExtra("FAILED_DATA");
                }

                // Without "DATA", the adapter receives the empty list created with the field.
                transferAccountsAdapter.setFavourites(successBeneficiaries);
                transferAccountsAdapter.notifyDataSetChanged();
                failedTransfersAdapter.setFavourites(failedBeneficiaries);
                failedTransfersAdapter.notifyDataSetChanged();

                // With no failures, the title reads success and every failure-related view is
                // hidden.
                if (failedBeneficiaries.size() == 0) {
                    resultTitle.setText(getString(R.string.success));
                    certainTransferNotPassedLayout.setVisibility(View.GONE);
                    redoFailedTransactionButton.setVisibility(View.GONE);
                    failedTransactionsLayout.setVisibility(View.GONE);
                } else {
                    // When every transfer failed, the success list, the save form and the history
                    // button are hidden, leaving only the failed list and its summary title.
                    if (successBeneficiaries.size() == 0) {
                        foreignTransfersLayout.setVisibility(View.GONE);
                        saveFavouritesLayout.setVisibility(View.GONE);
                        transactionHistoryButton.setVisibility(View.GONE);
                    }
                    resultTitle.setText(getString(R.string.summary));
                    certainTransferNotPassedLayout.setVisibility(View.GONE);
                    redoFailedTransactionButton.setVisibility(View.GONE);
                    failedTransactionsLayout.setVisibility(View.VISIBLE);
                    // The redo handler does the same as the failed-row action: it reopens the
                    // foreign transfer flow with fromFailedSuccessScreen and finishes this screen.
                    redoFailedTransactionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(MoneyTransferSuccessResultActivity.this, ForeignFundTransferActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("fromFailedSuccessScreen", true);
                            startActivity(intent);
                            finish();
                        }
                    });
                }
            } else {
                // The refund path hides every list and form and shows only the refund description
                // text.
                failedTransactionsLayout.setVisibility(View.GONE);
                redoFailedTransactionButton.setVisibility(View.GONE);
                fundTransferDetailsLayout.setVisibility(View.GONE);
                foreignTransfersLayout.setVisibility(View.GONE);
                saveFavouritesLayout.setVisibility(View.GONE);
                resultTextView.setVisibility(View.VISIBLE);
                resultTextView.setText(getString(R.string.refund_to_card_success_description));
            }
        }

        // Every product type gets the same "done" label; what the click does depends on
        // productType inside onContinueClicked.
        continueButton.setText(getString(R.string.done));
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContinueClicked();
            }
        });

        // Both containers are made visible at the end of their animations.
        animateViewIn(successLayout);
        animateViewIn(buttonsLayout);

        // Registered here and unregistered in onDestroy, so push broadcasts are handled for the
        // whole life of the activity, including while it is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

        // Re-evaluates the save button on every text change, so the button follows the field as
        // the user types.
        nameInputLayout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                updateSaveButtonState();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // The initial call disables and dims the button while the name field starts empty.
        updateSaveButtonState();
    }

    /**
     * Shows an in-app notification anchored to buttonsLayout, but only when the broadcast's
     * "push_intent_data" extra is a ProfileUpdate or an AccountInfo. A missing payload or any
     * other type is ignored.
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            intent.getIntExtra(AppConstants.PUSH_TYPE, 0);

            if (intent.getExtras() == null || intent.getSerializableExtra("push_intent_data") == null) {
                return;
            } else if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                ProfileUpdate profileUpdate = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                NotificationHelper.getInstance();
                // The notification is built with the default type and duration and the payload's
                // message, then given the blue app colour before it is shown.
                NotificationHelper.make(buttonsLayout, MoneyTransferSuccessResultActivity.this, NotificationHelper.TYPE_DEFAULT, profileUpdate.getMessage(), NotificationHelper.DURATION_DEFAULT);
                NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                NotificationHelper.getInstance().show();
            } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                NotificationHelper.getInstance();
                NotificationHelper.make(buttonsLayout, MoneyTransferSuccessResultActivity.this, NotificationHelper.TYPE_DEFAULT, accountInfo.getMessage(), NotificationHelper.DURATION_DEFAULT);
                NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                NotificationHelper.getInstance().show();
            } else {
                return;
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; the receiver is removed before the base class
        // tears the activity down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        super.onDestroy();
    }

    /**
     * A SUCCESS status goes home. Any other status, or a null one, sets RESULT_CANCELED and
     * finishes this screen without opening another activity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetAllBankAccountsWebJobCompletedEvent(GetAllBankAccountsWebJobCompletedEvent event) {
        hideLoading();
        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            navigateToHome();
        } else {
            if (event.getStatus() != null) {
                event.getStatus().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE);
            }
            hideLoading();
            setResult(RESULT_CANCELED);
            hideKeyboardFromFocus(this);
            finish();
        }
    }

    /**
     * On SUCCESS, opens the remember-number dialog. Any other name goes home; loading is hidden
     * first in both cases.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostCheckBillFavoritesWebJobCompletedEvent(NameHolder event) {
        hideLoading();
        if (event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            try {
                FragmentManager fm = getSupportFragmentManager();
                DialogFragment rememberNumberDialog;
                // With a payload, the transfer type and account number come from the JSON, and a
                // missing key throws into the empty catch, so no dialog opens. Without a payload,
                // the extras accountOrMobileNumber and productId are used instead.
                if (favoritesData != null) {
                    int transferType = favoritesData.getInt("transferType");
                    rememberNumberDialog = RememberNumberDialog.newInstance(
                            favoritesData.getString("accountNumber"), true, transferType, null, 0);
                } else {
                    rememberNumberDialog = RememberNumberDialog.newInstance(
                            accountOrMobileNumber, true, productId, null, 0);
                }
                rememberNumberDialog.show(fm, "fragment_remember_name");
            } catch (Exception e) {
            }
        } else {
            navigateToHome();
        }
    }

    /**
     * On success, hides loading and builds a share link from the code. Failures map as follows:
     * LIMIT_EXCEEDED and invalid_mobile_number_format show specific messages,
     * TEMPORARILY_UNAVAILABLE opens maintenance, a blacklisted status opens UserBlockedActivity
     * and finishes, and anything else, including a null status, asks the user to try again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAffiliationCodeWebJobCompletedEvent(AffiliationCodeWebJobCompletedEvent event) {
        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            hideLoading();
            handleAffiliationCode(event.getAffiliationCode());
        } else {
            int errorMSG;
            if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.LIMIT_EXCEEDED)) {
                hideLoading();
                errorMSG = R.string.sorry_limit_exceeded;
            } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                hideLoading();
                openMaintenance("");
                return;
            } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase("invalid_mobile_number_format")) {
                hideLoading();
                errorMSG = R.string.invalid_mobile_number;
            } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
                hideLoading();
                hideKeyboardFromFocus(this);
                startActivity(new Intent(MoneyTransferSuccessResultActivity.this, UserBlockedActivity.class));
                finish();
                return;
            } else {
                hideLoading();
                errorMSG = R.string.sorry_please_try_again;
            }
            showErrorDialog(this, null, getString(errorMSG),
                    "Ok", null, null, false, 0, false, 0, false);
        }
    }

    /**
     * A non-empty code becomes a Branch short link that is shared through a chooser. An empty code
     * triggers a new fetch, whose result comes back through onAffiliationCodeWebJobCompletedEvent.
     */
    private void handleAffiliationCode(String code) {
        final String affiliationCode = code;

        if (code.length() > 0) {
            io.branch.indexing.BranchUniversalObject linkProperties = buildAffiliationRequest(code);

            Branch.BranchLinkCreateListener linkCreateListener = new Branch.BranchLinkCreateListener() {

                @Override
                public void onLinkCreate(String url, BranchError error) {
                    if (error == null && affiliationCode != null) {
                        // Splitting the returned url on "/" gives the scheme with its colon, an
                        // empty string, the host, and then the path segments, so index 3 is the
                        // first path segment; that segment is appended to the fixed invite prefix.
                        String[] split = url.split("/");
                        String ts = "https://www.wallet.example/invite/"
                                + split[3];

                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, ts);
                        // The chooser lets the user pick any app that accepts plain-text
                        // ACTION_SEND.
                        startActivity(Intent.createChooser(shareIntent, "Share affiliation link using"));
                    } else {
                        hideLoading();
                        showErrorDialog(MoneyTransferSuccessResultActivity.this, "",
                                getString(R.string.default_error_message),
                                "Ok", null, null, false, 0, false, 0, false);
                    }
                }
            };
            // generateShortUrl is asynchronous: the listener runs later with either the url or a
            // BranchError. The link properties carry channel "fb" and feature "invite".
            linkProperties.generateShortUrl(this, buildFavoriteRequest("fb", "invite"), linkCreateListener);
        } else {
            fetchAffiliationCode();
        }
    }

    /**
     * Builds the Branch content object with the code as its canonical identifier, the app name as
     * its title, public indexing, and the code again as the custom metadata key affiliationCode.
     */
    private io.branch.indexing.BranchUniversalObject buildAffiliationRequest(String code) {
        return new io.branch.indexing.BranchUniversalObject().setCanonicalIdentifier(code).setTitle(getString(R.string.app_name)).setContentIndexingMode(io.branch.indexing.BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                .setContentMetadata(new io.branch.referral.util.ContentMetadata().addCustomMetadata("affiliationCode", code));
    }

    /**
     * Returns link properties that carry only the given channel and feature.
     */
    private io.branch.referral.util.LinkProperties buildFavoriteRequest(String channel, String feature) {
        return new io.branch.referral.util.LinkProperties().setChannel(channel).setFeature(feature);
    }

    /**
     * When requiresNetwork returns true, shows loading and queues an AffiliationCodeWebJob with a
     * null argument; otherwise a no-internet dialog appears and nothing is queued.
     */
    private void fetchAffiliationCode() {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new AffiliationCodeWebJob(null));
        } else {
            showErrorDialog(this, "", getString(R.string.no_internet_connetion),
                    "Ok", null, null, false, 0, false, 0, false);
        }
    }

    /**
     * Any non-empty text, even a single space, enables the button at full opacity; an empty field
     * disables it and dims it to half opacity.
     */
    private void updateSaveButtonState() {
        if (nameInputLayout.getEditText().getText().toString().length() > 0) {
            saveAsFavouriteButton.setEnabled(true);
            saveAsFavouriteButton.setAlpha(1.0f);
        } else {
            saveAsFavouriteButton.setEnabled(false);
            saveAsFavouriteButton.setAlpha(0.5f);

        }
    }

    /**
     * This and the next handler expect favoritesData to be set, which happens only for "120", "60"
     * and "164" when the extra is given. With
     * null data the empty catch swallows the error and no dialog opens.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostCheckGetPaidFavoritesWebJobCompletedEvent(NamedToken event) {
        hideLoading();
        // Any name other than SUCCESS skips the dialog and goes home.
        if (event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            try {
                int transferType = favoritesData.getInt("transferType");
                String accountNumber = favoritesData.getString("accountNumber");

                FragmentManager fm = getSupportFragmentManager();
                DialogFragment rememberNumberDialog = RememberNumberDialog.newInstance(
                        accountNumber, true, transferType, null, 0);
                rememberNumberDialog.show(fm, "fragment_remember_name");
            } catch (Exception e) {
            }
        } else {
            navigateToHome();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostCheckSendMoneyFavoritesWebJobCompletedEvent(NameCarrier event) {
        hideLoading();
        // Same flow as the previous handler, but for NameCarrier events: SUCCESS opens the dialog
        // from favoritesData, anything else goes home.
        if (event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            try {
                int transferType = favoritesData.getInt("transferType");
                String accountNumber = favoritesData.getString("accountNumber");
                FragmentManager fm = getSupportFragmentManager();
                DialogFragment rememberNumberDialog = RememberNumberDialog.newInstance(
                        accountNumber, true, transferType, null, 0);
                rememberNumberDialog.show(fm, "fragment_remember_name");
            } catch (Exception e) {
            }
        } else {
            navigateToHome();
        }
    }

    /**
     * Logs a Branch "Add Favorite" event with the feature and favourite count for products "120"
     * and "60" before checking the result, so a failed save is logged too. Then SUCCESS goes home,
     * and failure shows an error whose OK also goes home.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostSaveFavoriteForBillWebJobCompletedEvent(CountedName event) {
        hideLoading();
        if (productType.equalsIgnoreCase("120")) {
            new io.branch.referral.util.BranchEvent("Add Favorite")
                    .addCustomDataProperty("Feature", "MT-B2B")
                    .addCustomDataProperty("No of Favorites", event.getCount() + "").logEvent(this);
        } else if (productType.equalsIgnoreCase("60")) {
            new io.branch.referral.util.BranchEvent("Add Favorite")
                    .addCustomDataProperty("Feature", "MT-P2P")
                    .addCustomDataProperty("No of Favorites", event.getCount() + "").logEvent(this);
        }
        if (event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            navigateToHome();
        } else {
            showErrorDialog(MoneyTransferSuccessResultActivity.this, "",
                    getString(R.string.default_error_message),
                    getString(R.string.ok), "", new DialogCallback() {
                        @Override
                        public void onPositiveClick() {
                            navigateToHome();
                        }

                        // The negative button does nothing, so the user stays on this screen.
                        @Override
                        public void onNegativeClick() {

                        }
                    }, false, 0, false, 0, false);
        }
    }

    /**
     * On SUCCESS, marks the event's options object as a favourite and opens
     * FundTransferOptionsActivity, clearing the activities above it and finishing this one. On
     * failure, an error dialog shows and the screen stays.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPutForeignMTSaveFavouriteWebJobCompletedEvent(OptionRecord event) {
        hideLoading();
        if (event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            event.getOptions().setFavourite(true);
            Intent intent = new Intent(MoneyTransferSuccessResultActivity.this,
                    FundTransferOptionsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            showErrorDialog(this, null, getString(R.string.default_error_message),
                    getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable e) {
        }
    }

    /**
     * Pairs with onStart, so the handlers above receive nothing while the activity is stopped.
     */
    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Dispatches on productType. "120", "60" and "164" check the account from favoritesData
     * through three different jobs and go home when there is no payload; "152" checks bill
     * favourites from the extras; "153" and "154" open BillsActivity; "150" opens
     * FundTransferOptionsActivity; any other type does nothing.
     */
    void onContinueClicked() {
        if (productType.equalsIgnoreCase("120")) {
            // The result of has() is not used. Without favoritesData there is no account to check,
            // so the screen goes home.
            if (favoritesData == null) {
                navigateToHome();
                return;
            }
            favoritesData.has("mixPanelData");
            int transferType;
            String accountNumber;
            // Loading is shown before the JSON is read; the EventBus handlers above are the ones
            // that call hideLoading.
            showLoading();
            try {
                transferType = favoritesData.getInt("transferType");
                accountNumber = favoritesData.getString("accountNumber");
                jobManager.addJobInBackground(new CheckMoneyTransferFavoritesJob(
                        accountNumber, transferType));
            } catch (Exception e) {
            }
        } else if (productType.equalsIgnoreCase("60")) {
            String accountNumber;
            if (favoritesData == null) {
                navigateToHome();
                return;
            }
            showLoading();
            try {
                accountNumber = favoritesData.getString("accountNumber");
                jobManager.addJobInBackground(new PaidFavouritesJob(
                        accountNumber));
            } catch (Exception e) {
            }
        } else if (productType.equalsIgnoreCase("164")) {
            String accountNumber;
            if (favoritesData == null) {
                navigateToHome();
                return;
            }
            showLoading();
            try {
                accountNumber = favoritesData.getString("accountNumber");
                jobManager.addJobInBackground(new ValidateFavoriteJob(accountNumber));
            } catch (Exception e) {
            }
        } else if (productType.equalsIgnoreCase("152")) {
            showLoading();
            jobManager.addJobInBackground(new CheckBillFavoritesJob(accountOrMobileNumber,
                    favoritesProductType));
        } else {
            Intent intent = null;
            if (productType.equalsIgnoreCase("152")) {
                intent = new Intent(MoneyTransferSuccessResultActivity.this, BillsActivity.class);
            } else if (productType.equalsIgnoreCase("153")) {
                intent = new Intent(MoneyTransferSuccessResultActivity.this, BillsActivity.class);
            } else if (productType.equalsIgnoreCase("154")) {
                intent = new Intent(MoneyTransferSuccessResultActivity.this, BillsActivity.class);
            } else if (productType.equalsIgnoreCase("150")) {
                intent = new Intent(MoneyTransferSuccessResultActivity.this, FundTransferOptionsActivity.class);
            } else {
                // For an unknown or empty type the click returns without navigating, and since
                // back only hides the keyboard, the user stays on this screen.
                return;
            }
            // CLEAR_TOP together with finish removes this result screen, so going back from the
            // destination does not return to it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

}
