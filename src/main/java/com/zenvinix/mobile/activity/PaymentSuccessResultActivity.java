/*
 * Shows the outcome screen after a payment or transfer, picking its headline, extra buttons and
 * follow-up steps from the productType string in the launching intent, and offers saving the
 * recipient as a favourite. onCreate reads the intent extras, parses the favoritesData JSON into
 * transferData for types 120, 60 and 164, and then calls checkFavouriteStatus, which queues one
 * background check job for types 120, 60, 164 and 152. Results come back as EventBus events to the
 * subscriber methods, which are registered from onStart to onStop; they either reveal the
 * favourite form or leave through goToNextScreen. A local broadcast receiver, live from onCreate
 * to onDestroy, turns push payloads into in-app banners, and type 120 also gets a receipt download
 * button.
 */
package com.zenvinix.mobile.activity;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.dialog.RememberNumberDialog;
import app.events.AffiliationCodeWebJobCompletedEvent;
import app.events.CountedName;
import app.events.GetAllBankAccountsWebJobCompletedEvent;
import app.events.NameCarrier;
import app.events.NameHolder;
import app.events.NamedToken;
import app.jobs.CheckBillFavoritesJob;
import app.jobs.CheckMoneyTransferFavoritesJob;
import app.jobs.FetchProfileJob2;
import app.jobs.GetPaidFavouritesJob;
import app.jobs.PaidFavouritesJob;
import app.jobs.SaveFavoriteForMoneyTransferJob;
import app.jobs.SaveFavoriteJob;
import app.jobs.SaveFavouritesJob;
import app.jobs.ValidateFavoriteJob;
import app.model.AccountInfo;
import app.model.Beneficiary;
import app.model.ProfileUpdate;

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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;
import com.zenvinix.mobile.custom.ReceiptPdfDownloader;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.io.File;

import notification.NotificationHelper;

import io.branch.indexing.BranchUniversalObject;

import io.branch.referral.util.LinkProperties;
import io.branch.referral.util.ContentMetadata;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import listeners.DialogCallback;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Also acts as the listener for RememberNumberDialog: onSubmitted queues a save job and
 * onCancelled leaves the screen.
 */
public class PaymentSuccessResultActivity extends BaseActivity implements RememberNumberDialog.RememberNumberListener {

    private static final String TAG = PaymentSuccessResultActivity.class
            .getSimpleName();
    private String amount;
    private boolean success;
    private TextView resultText;
    private LinearLayout successLayout;
    private LinearLayout buttonsLayout;
    private LinearLayout fundTransferDetailsLayout;

    private CustomFontTextView accountNumberText;
    private CustomFontTextView accountNameText;
    private CustomFontTextView dateText;
    private CustomFontTextView referenceText;
    private CustomFontTextView feeText;
    private CustomFontTextView amountText;
    private LinearLayout userReferenceLayout;
    private CustomFontTextView userReferenceText;
    private CustomFontTextView bankNameText;
    /**
     * Stays null unless onCreate parses favoritesData for type 120, 60 or 164. saveFavourite and
     * onSubmitted change it in place (alias added, per-payment keys removed) before sending it to
     * a job as a JSON string.
     */
    private JSONObject transferData = null;
    private CustomFontButton historyButton;
    private LinearLayout favoritesLayout;
    private CustomFontButton saveFavouriteButton;
    private TextInputLayout nameInputLayout;

    private final boolean hasPendingRequest = false;
    /**
     * Starts as an empty string, so when the extra is absent no type branch matches: no favourite
     * check runs and both exits go to DashboardActivity.
     */
    private String productType = "";
    /**
     * Sent to CheckBillFavoritesJob and, as a string, to SaveFavoriteJob, only on the type 152
     * path.
     */
    private int favoritesProductType = 0;
    /**
     * The identifier sent to the type 152 bill-favourite check and save jobs in place of
     * transferData.
     */
    private String accountOrMobileNumber = "";
    private int productId = 0;
    private double cashbackAmountInPoints = 0.0;
    /**
     * Saved to preferences by goToNextScreen, and only when greater than zero.
     */
    private double surpriseAmountInPoints = 0.0;
    /**
     * When true, goToNextScreen goes straight to DashboardActivity and ignores productType.
     */
    private boolean goToDashboard = false;
    /**
     * Stays 0 when the extra is missing, and that 0 then goes into the receipt download URL.
     */
    private long walletItemIdForReceipt = 0;
    /**
     * Holds the last downloaded receipt so the success callback can open it.
     */
    private File receiptFile = null;

    /**
     * Enables the save button only when the name field holds at least one character, so a single
     * space also counts. It runs on every text change and once at the end of onCreate, which sets
     * the starting state before the user types.
     */
    private void updateSaveButtonState() {
        if (nameInputLayout.getEditText().getText().toString().length() > 0) {
            saveFavouriteButton.setEnabled(true);
            saveFavouriteButton.setAlpha(1.0f); // full opacity
        } else {
            saveFavouriteButton.setEnabled(false);
            saveFavouriteButton.setAlpha(0.5f); // faded
        }
    }

    /**
     * Uses the affiliation code as both the canonical identifier and a custom metadata entry, so
     * the generated link carries the code.
     */
    private BranchUniversalObject buildShareObject(String code) {

        BranchUniversalObject object = new BranchUniversalObject()
                .setCanonicalIdentifier(code)
                .setTitle(getString(R.string.app_name)) // This is the default title used for sharing
                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                .setContentMetadata(new ContentMetadata()
                        .addCustomMetadata("affiliationCode", code)
                );

        return object;
    }

    /**
     * Tags the generated link with the channel and feature given by shareAffiliationLink, which
     * passes "fb" and "invite".
     */
    private LinkProperties buildLinkProperties(String channel, String feature) {

        LinkProperties linkProperties = new LinkProperties()
                .setChannel(channel) // The medium by which the link will be shared
                .setFeature(feature); // The feature of the app that is sharing the link

        return linkProperties;
    }

    /**
     * Called when the affiliation code is empty. With a network, it shows the spinner and queues a
     * profile fetch with a null argument; without one, it shows the no-connection dialog and
     * queues nothing.
     */
    private void fetchProfile() {
        if (requiresNetwork() == true) {
            showLoading();
            jobManager.addJobInBackground(new FetchProfileJob2(null));
        } else {
            showErrorDialog(this, "",
                    getString(R.string.no_internet_connetion), "Ok",
                    null, null, false, 0, false, 0,
                    false);
        }
    }

    /**
     * Runs when the save button is tapped. It sends the typed name as the alias and picks a save
     * job by productType: types 120, 60 and 164 send the edited transferData JSON, and type 152
     * sends the account or mobile number with favoritesProductType and productId.
     */
    private void saveFavourite() {
        String name = nameInputLayout.getEditText().getText().toString();
        try {
            // Type 152 never parses transferData and skips these reads. For the other types they
            // throw JSONException when a key is absent, or NullPointerException when transferData
            // was never parsed. Either one lands in the empty catch before showLoading, so nothing
            // is queued and no spinner is shown.
            if (!productType.equalsIgnoreCase("152")) {
                int paymentMethod = transferData.getInt("transferType");
                String accountNumber = transferData.getString("accountNumber");
                // put replaces any alias already in the favourite data with the name the user
                // typed.
                transferData.put("alias", name);
                // These three removals keep the timestamp, reference and amount of this one
                // payment out of the saved favourite JSON.
                transferData.remove("timestamp");
                transferData.remove("reference");
                transferData.remove("amount");
            }
            showLoading();
            if (productType.equalsIgnoreCase("120")) {
                jobManager.addJobInBackground(new SaveFavoriteForMoneyTransferJob(transferData.toString()));
            } else if (productType.equalsIgnoreCase("60")) {
                jobManager.addJobInBackground(new SaveFavouritesJob(transferData.toString()));
            } else if (productType.equalsIgnoreCase("164")) {
                jobManager.addJobInBackground(new GetPaidFavouritesJob(transferData.toString()));
            } else if (productType.equalsIgnoreCase("152")) {
                // The third argument is fixed to false here, while onSubmitted passes the dialog's
                // isFavour value in that position.
                jobManager.addJobInBackground(new
                        SaveFavoriteJob(accountOrMobileNumber, favoritesProductType + "", false, name, productId + "", ""));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Called once at the end of onCreate, after transferData is parsed, since three of the
     * branches read it. Each matching type shows the spinner and queues one check job. Any other
     * type queues nothing, so the favourite form stays hidden.
     */
    private void checkFavouriteStatus() {
        if (productType.equalsIgnoreCase("120")) {
            showLoading();
            Log.d(TAG, "PRODUCT_TYPE_MONEY_TRANSFER exception0: " + transferData);
            // A missing transferType or accountNumber stops the job here, and the spinner shown
            // just above is hidden again.
            try {
                int paymentMethod = transferData.getInt("transferType");
                String accountNumber = transferData.getString("accountNumber");
                // For example, data with transferType 2 and accountNumber "0011" queues
                // CheckMoneyTransferFavoritesJob("0011", 2).
                jobManager.addJobInBackground(new CheckMoneyTransferFavoritesJob(accountNumber, paymentMethod));
            } catch (Exception e) {
                hideLoading();
            }
        } else if (productType.equalsIgnoreCase("60")) {
            showLoading();
            try {
                String accountNumber = transferData.getString("accountNumber");
                jobManager.addJobInBackground(new ValidateFavoriteJob(accountNumber));
            } catch (Exception e) {
                hideLoading();
            }

        } else if (productType.equalsIgnoreCase("164")) {
            showLoading();
            try {
                String accountNumber = transferData.getString("accountNumber");
                jobManager.addJobInBackground(new PaidFavouritesJob(accountNumber));
            } catch (Exception e) {
                hideLoading();
            }

        } else if (productType.equalsIgnoreCase("152")) {
            showLoading();
            // Type 152 needs no transferData: the check uses the number and favourite product type
            // taken from the intent extras.
            jobManager.addJobInBackground(new CheckBillFavoritesJob(accountOrMobileNumber, favoritesProductType));
        }
    }

    /**
     * Plays the animation on the view and sets it VISIBLE only in onAnimationEnd, so the view's
     * final visibility is set after the animation ends.
     */
    private void slideInView(final View v) {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_down);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation anim) {
            }

            @Override
            public void onAnimationRepeat(Animation anim) {
            }

            @Override
            public void onAnimationEnd(Animation anim) {
                v.setVisibility(View.VISIBLE);
            }
        });
        v.startAnimation(animation);
    }

    /**
     * Common exit for the favourite flow. It stores positive surprise points first, then picks a
     * target. The goToDashboard flag wins; otherwise type 120 opens FundTransferOptionsActivity
     * and every other type opens DashboardActivity.
     */
    private void goToNextScreen() {
        if (surpriseAmountInPoints > 0) {
            // A value of 0 or below is skipped, so a missing extra never overwrites stored points.
            CryptoUtils.saveSurprisePoints(surpriseAmountInPoints, preferences);
        }
        if (goToDashboard) {
            Intent goToDashboard = new Intent(this,
                    DashboardActivity.class);
            // CLEAR_TOP removes the activities above the target when it is already in the task,
            // and finish drops this screen as well.
            goToDashboard.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(goToDashboard);
            finish();
            return;
        }

        Intent goToDashboard;
        if (productType.equalsIgnoreCase("120")) {
            goToDashboard = new Intent(this, FundTransferOptionsActivity.class);
        } else if (productType.equalsIgnoreCase("60")) {
            goToDashboard = new Intent(this, DashboardActivity.class);
        } else {
            goToDashboard = new Intent(this, DashboardActivity.class);
        }
        goToDashboard.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(goToDashboard);
        finish();
    }

    /**
     * Handles the affiliation-code result on the main thread. Each branch hides the spinner.
     * Statuses are compared without regard to case, and a null status falls to the final generic
     * error branch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAffiliationCodeWebJobCompletedEvent(
            AffiliationCodeWebJobCompletedEvent event) {
        // On success a non-empty code is shared as a link, while an empty code triggers a profile
        // fetch instead.
        if (event.getStatus() != null
                && event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            hideLoading();
            String affiliationCode = event.getAffiliationCode();
            handleAffiliationCode(affiliationCode);
        } else if (event.getStatus() != null
                && event.getStatus().equalsIgnoreCase(AppConstants.LIMIT_EXCEEDED)) {
            hideLoading();
            showErrorDialog(PaymentSuccessResultActivity.this, null,
                    getString(R.string.sorry_limit_exceeded), "Ok", null,
                    null, false, 0, false, 0, false);
        } else if (event.getStatus() != null
                && event.getStatus().equalsIgnoreCase(
                AppConstants.TEMPORARILY_UNAVAILABLE)) {
            hideLoading();
            // A temporarily-unavailable status sends the user to the maintenance screen with an
            // empty message.
            openMaintenance("");

        } else if (event.getStatus() != null
                && event.getStatus().equalsIgnoreCase(
                "invalid_mobile_number_format")) {
            hideLoading();
            showErrorDialog(PaymentSuccessResultActivity.this, null,
                    getString(R.string.invalid_mobile_number), "Ok", null,
                    null, false, 0, false, 0, false);
        } else if (event.getStatus() != null
                && event.getStatus()
                .equalsIgnoreCase(
                        "mobile_number_or_device_id_blacklisted")) {
            // A blacklisted status closes the keyboard, opens the blocked-user screen and finishes
            // this one, so the user cannot return here with back.
            hideLoading();
            hideKeyboardFromFocus(this);
            Intent intent = new Intent(this, UserBlockedActivity.class);
            startActivity(intent);
            finish();
        } else {
            hideLoading();
            showErrorDialog(PaymentSuccessResultActivity.this, null,
                    getString(R.string.sorry_please_try_again), "Ok", null,
                    null, false, 0, false, 0, false);
        }
    }

    /**
     * Builds the link asynchronously; the listener runs once the short URL is created or fails.
     */
    private void shareAffiliationLink(String code) {

        LinkProperties linkProperties = buildLinkProperties("fb", "invite");
        BranchUniversalObject shareObject = buildShareObject(code);
        shareObject.generateShortUrl(this, linkProperties, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String sharedLink, BranchError error) {
                if (error == null && code != null) {
                    // Build Share Help link
                    String completeLink = "https://www.invite-links.example/invite/"
                            + sharedLink.split("/")[3];

                    // Share links
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    // Plain-text type lets any app that accepts shared text appear in the chooser.
                    sharingIntent.setType("text/plain");

                    // Add data to the intent, the receiving app will decide what
                    // to do with it.
                    sharingIntent
                            .putExtra(android.content.Intent.EXTRA_TEXT,
                                    completeLink);
                    // The chooser forces the app picker to show each time instead of reusing a
                    // default app.
                    startActivity(Intent.createChooser(sharingIntent,
                            "Share affiliation link using"));

                } else {
                    // A link error or a null code hides the spinner and shows the default error
                    // dialog.
                    hideLoading();
                    showErrorDialog(PaymentSuccessResultActivity.this, "",
                            getString(R.string.default_error_message), "Ok",
                            null, null, false, 0, false, 0, false);
                }
            }
        });
    }

    /**
     * Branches on the code's length: a non-empty code is shared, an empty one triggers a profile
     * fetch.
     */
    private void handleAffiliationCode(String code) {
        if (code.length() > 0) {
            shareAffiliationLink(code);
        } else {
            fetchProfile();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back only hides the keyboard. Because super is not called, the screen stays open, and the
     * user leaves through Done or the favourite flow.
     */
    @Override
    public void onBackPressed() {
        hideKeyboardFromFocus(this);
    }

    /**
     * Binds the views, reads the intent extras, fills the result text and transfer details by
     * productType, wires the buttons and the name watcher, and then starts the favourite check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_success_result);

        nameInputLayout = findViewById(R.id.tilEtName);
        saveFavouriteButton = findViewById(R.id.btnSaveAsFavourite);
        favoritesLayout = findViewById(R.id.llSaveFavourites);
        // The favourite form is hidden until a check-result event with a success status reveals
        // it.
        favoritesLayout.setVisibility(View.GONE);

        historyButton = findViewById(R.id.btnTransactionHistory);

        successLayout = findViewById(R.id.llSuccess);
        buttonsLayout = findViewById(R.id.llButtons);
        fundTransferDetailsLayout = findViewById(R.id.llFundTransferDetails);
        accountNumberText = findViewById(R.id.tvAccountNumber);
        accountNameText = findViewById(R.id.tvAccountName);
        dateText = findViewById(R.id.tvDate);
        referenceText = findViewById(R.id.tvReference);
        feeText = findViewById(R.id.tvFee);
        amountText = findViewById(R.id.tvAmount);
        userReferenceLayout = findViewById(R.id.rlUserRef);
        userReferenceText = findViewById(R.id.tvUserReference);
        bankNameText = findViewById(R.id.tvBankName);

        userReferenceLayout.setVisibility(View.GONE);
        // productType is replaced only when the extra exists and is non-null, so it keeps its
        // empty default otherwise.
        if (getIntent().getExtras() != null
                && getIntent().getExtras().getString("productType") != null) {
            productType = getIntent().getExtras().getString("productType");
        }

        walletItemIdForReceipt = getIntent().hasExtra("walletItemIdForReceipt") ? getIntent().getLongExtra("walletItemIdForReceipt", 0) : 0;

        // Only money transfers (type 120) reuse the history button as a receipt download, using
        // the wallet item id read above.
        if (productType.equalsIgnoreCase("120")) {
            historyButton.setVisibility(View.VISIBLE);
            historyButton.setText(getString(R.string.download_receipt));
            historyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    downloadReceipt(walletItemIdForReceipt);
                }
            });
        } else if (productType.equalsIgnoreCase("60")) {
            historyButton.setVisibility(View.GONE);
        } else {
            historyButton.setVisibility(View.GONE);
        }

        Button pointsButton = findViewById(R.id.continueBtn);

        final Intent intent = getIntent();
        if (intent != null) {
            success = getIntent().getBooleanExtra("SUCCESS", false);
            amount = getIntent().getStringExtra("AMOUNT");
            // Each extra is read only when present, so a missing key leaves the field default (0,
            // empty string or false).
            if (intent.hasExtra("favoritesProductType")) {
                favoritesProductType = intent.getIntExtra("favoritesProductType", 0);
            }
            if (intent.hasExtra("accountOrMobileNumber")) {
                accountOrMobileNumber = intent.getStringExtra("accountOrMobileNumber");
            }
            if (intent.hasExtra("productId")) {
                productId = intent.getIntExtra("productId", 0);
            }

            if (intent.hasExtra("cashbackAmountInPoints")) {
                cashbackAmountInPoints = intent.getDoubleExtra("cashbackAmountInPoints", 0);
            }

            if (intent.hasExtra("surpriseAmountInPoints")) {
                surpriseAmountInPoints = intent.getDoubleExtra("surpriseAmountInPoints", 0);
            }

            if (intent.hasExtra("goToDashboard")) {
                goToDashboard = intent.getBooleanExtra("goToDashboard", false);
            }

        }
        resultText = findViewById(R.id.resultText);
        fundTransferDetailsLayout.setVisibility(View.GONE);

        if (productType.equalsIgnoreCase("120")) {
            resultText.setText(getResources().getString(
                    R.string.fund_transfer_successful));
            // Parses the favourite data, then fills the detail views only when accountName,
            // accountNumber, timestamp and reference are all present. fee and amount are read
            // without a has check, so if either is missing the empty catch is reached after
            // transferData is already set, and the later views stay unfilled.
            if (getIntent().hasExtra("favoritesData")) {
                try {
                    transferData = new JSONObject(getIntent().getStringExtra("favoritesData"));
                    if (transferData.has("accountName") && transferData.has("accountNumber") &&
                            transferData.has("timestamp") && transferData.has("reference")) {
                        fundTransferDetailsLayout.setVisibility(View.GONE);
                        String accountName = transferData.getString("accountName");
                        String accountNumber = transferData.getString("accountNumber");
                        long timestamp = transferData.getLong("timestamp");
                        String reference = transferData.getString("reference");
                        String fee = transferData.getString("fee");
                        String transferAmount = transferData.getString("amount");
                        String userReference = "";
                        if (transferData.has("userReference")) {
                            userReference = transferData.getString("userReference");
                        }
                        String bankName = "";
                        if (transferData.has("bankName")) {
                            bankName = transferData.getString("bankName");
                        }
                        accountNumberText.setText(accountNumber);
                        accountNameText.setText(accountName);
                        // The pattern gives a day-month-year date with a 12-hour clock,
                        // milliseconds and an AM/PM marker.
                        dateText.setText(CryptoUtils.formatDate(timestamp,
                                "dd-MM-yyyy hh:mm:ss.SSS a"));
                        referenceText.setText(reference);
                        feeText.setText(fee);
                        amountText.setText(transferAmount);
                        // The user-reference row and bank name are shown only for non-empty
                        // values; an empty value hides the row and clears its text.
                        if (userReference != null && userReference.equalsIgnoreCase("") == false) {
                            userReferenceLayout.setVisibility(View.VISIBLE);
                            userReferenceText.setText(userReference);
                        } else {
                            userReferenceLayout.setVisibility(View.GONE);
                            userReferenceText.setText("");
                        }
                        if (bankName != null && bankName.equalsIgnoreCase("") == false) {
                            bankNameText.setVisibility(View.VISIBLE);
                            bankNameText.setText(bankName);
                        } else {
                            bankNameText.setVisibility(View.GONE);
                            bankNameText.setText("");
                        }
                    }
                } catch (Exception e) {
                }
            }
        } else if (productType.equalsIgnoreCase("60")) {

            // Types 60 and 164 only parse the data for the favourite check and save; no detail
            // views are filled for them.
            if (getIntent().hasExtra("favoritesData")) {
                try {
                    transferData = new JSONObject(getIntent().getStringExtra("favoritesData"));
                } catch (Exception e) {
                }
            }

            resultText.setText(getResources().getString(R.string.transfer_money_success));
        } else if (productType.equalsIgnoreCase("164")) {
            if (getIntent().hasExtra("favoritesData")) {
                try {
                    transferData = new JSONObject(getIntent().getStringExtra("favoritesData"));
                } catch (Exception e) {
                }
            }

            resultText.setText(getResources().getString(R.string.payment_successful));
        } else if (productType.equalsIgnoreCase("152")) {
            resultText.setText(getResources().getString(R.string.credit_card_settlement_successful));
        } else if (productType.equalsIgnoreCase("153")) {
            resultText.setText(getResources().getString(R.string.payment_successful));
        } else if (productType.equalsIgnoreCase("154")) {
            resultText.setText(getResources().getString(R.string.payment_successful));
        }

        // Done goes through openNextScreen, which chooses the bills screen or the dashboard and
        // never runs goToNextScreen's points saving.
        pointsButton.setText(getString(R.string.done));
        pointsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openNextScreen();
            }
        });

        getString(R.string.success_screen_get_free_points);

        slideInView(successLayout);
        slideInView(buttonsLayout);
        // Paired with the unregister in onDestroy so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver,
                new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

        saveFavouriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveFavourite();
            }
        });


        nameInputLayout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSaveButtonState();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Must follow the transferData parsing above, because the checks for types 120, 60 and 164
        // read it.
        checkFavouriteStatus();
        // Sets the starting button state, disabled for an empty field, since the watcher only
        // fires on later edits.
        updateSaveButtonState();
    }


    /**
     * Downloads the receipt PDF with the stored auth token and opens it on success. For
     * walletItemID 42 the URL is BASE_URL followed by "/download/receipt?id=42".
     */
    private void downloadReceipt(long walletItemID) {
        String url = AppConstants.BASE_URL + "/download/receipt?id=" + walletItemID;
        Log.d(TAG, "downloadFile1: " + url);
        new ReceiptPdfDownloader(this, url, CryptoUtils.getAuthToken(this), new ReceiptPdfDownloader.DownloadCallback() {
            @Override
            public void onSuccess(File file, String fileName) {
                receiptFile = file;
                Log.d(TAG, "downloadFile2: " + file.length());
                Log.d(TAG, "downloadFile3: " + fileName);
                CryptoUtils.openPdfFile(PaymentSuccessResultActivity.this, receiptFile);
            }

            @Override
            public void onFailure() {
                // A failed download shows an error dialog with a single OK button and leaves the
                // screen as it is.
                showErrorDialog(PaymentSuccessResultActivity.this, "",
                        getString(R.string.error_saving_pdf),
                        getString(R.string.ok), "", null, false, 0, false,
                        0, false);
            }
        });
    }

    /**
     * Shows a banner anchored to the buttons layout for push broadcasts. A ProfileUpdate payload
     * shows its address and an AccountInfo payload shows its account name; a null or other
     * payload, or an intent with no extras, shows nothing.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int message = intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            if (intent.getExtras() != null) {
                if (intent.getSerializableExtra("push_intent_data") == null) {
                    return;
                }
                if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                    ProfileUpdate profileUpdate = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance().make(buttonsLayout, PaymentSuccessResultActivity.this, NotificationHelper.TYPE_DEFAULT, profileUpdate.getAddress(), NotificationHelper.DURATION_DEFAULT);

                } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                    AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance().make(buttonsLayout, PaymentSuccessResultActivity.this, NotificationHelper.TYPE_DEFAULT, accountInfo.getAccountName(), NotificationHelper.DURATION_DEFAULT);
                } else {
                    return;
                }
                // The background colour is applied after make() builds the view and before
                // show().
                NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                NotificationHelper.getInstance().show();
            }
        }
    };

    /**
     * Unregisters the receiver registered in onCreate before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                notificationReceiver);
        super.onDestroy();

    }

    /**
     * On success the screen leaves through goToNextScreen. Any other status, including null, sets
     * RESULT_CANCELED, hides the keyboard and finishes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetAllBankAccountsWebJobCompletedEvent(
            GetAllBankAccountsWebJobCompletedEvent event) {

        hideLoading();
        if (event.getStatus() != null
                && event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            goToNextScreen();
        } else {
            // The temporarily-unavailable status is checked but handled like any other failure
            if (event.getStatus() != null) {
                event.getStatus().equalsIgnoreCase(
                        AppConstants.TEMPORARILY_UNAVAILABLE);
            }
            hideLoading();
            setResult(RESULT_CANCELED);
            hideKeyboardFromFocus(this);
            finish();

        }
    }

    /**
     * Exit for the Done button. Bill types 152, 153 and 154 return to BillsActivity and every
     * other type to DashboardActivity. Unlike goToNextScreen, it ignores the goToDashboard flag
     * and does not save surprise points.
     */
    void openNextScreen() {
        Intent intent;
        if (productType.equalsIgnoreCase("152")) {
            intent = new Intent(this, BillsActivity.class);
        } else if (productType.equalsIgnoreCase("153")) {
            intent = new Intent(this, BillsActivity.class);
        } else if (productType.equalsIgnoreCase("154")) {
            intent = new Intent(this, BillsActivity.class);
        } else {
            intent = new Intent(this, DashboardActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Dialog callback that mirrors saveFavourite, except that the transferData reads and edits run
     * for every type. A missing key or unparsed data ends in the empty catch with no spinner and
     * no job. For type 152, the dialog's list count and isFavour are sent instead of
     * favoritesProductType and false.
     */
    @Override
    public void onSubmitted(String name, boolean isFavour, int
            favouritesListCount, Beneficiary selectedBeneficiary,
                            int selectedPosition) {
        try {
            int paymentMethod = transferData.getInt("transferType");
            String accountNumber = transferData.getString("accountNumber");
            transferData.put("alias", name);
            transferData.remove("timestamp");
            transferData.remove("reference");
            transferData.remove("amount");
            showLoading();
            if (productType.equalsIgnoreCase("120")) {
                jobManager.addJobInBackground(new SaveFavoriteForMoneyTransferJob(transferData.toString()));
            } else if (productType.equalsIgnoreCase("60")) {
                jobManager.addJobInBackground(new SaveFavouritesJob(transferData.toString()));
            } else if (productType.equalsIgnoreCase("164")) {
                jobManager.addJobInBackground(new GetPaidFavouritesJob(transferData.toString()));
            } else if (productType.equalsIgnoreCase("152")) {
                jobManager.addJobInBackground(new
                        SaveFavoriteJob(accountOrMobileNumber, favouritesListCount + "", isFavour, name, productId + "", ""));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Dismissing the dialog leaves the screen the same way a successful save does.
     */
    @Override
    public void onCancelled() {
        goToNextScreen();
    }

    /**
     * On success, opens the keyboard on the name field and reveals the favourite form. When
     * transferData exists, a missing transferType or accountNumber throws first and keeps the form
     * hidden. A non-success status leaves the screen as it is.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostCheckBillFavoritesWebJobCompletedEvent(
            NameHolder event) {
        hideLoading();
        if (event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            try {
                showSoftKeyboard(this, nameInputLayout.getEditText());
                if (transferData != null) {
                    int paymentMethod = transferData.getInt("transferType");
                    String accountNumber = transferData.getString("accountNumber");
                }
                favoritesLayout.setVisibility(View.VISIBLE);
            } catch (Exception e) {
            }
        }
    }

    /**
     * On success, reveals the form only if transferData has transferType and accountNumber; null
     * data or a missing key ends in the empty catch, so the form stays hidden and the screen
     * stays. Any other status leaves the screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostCheckGetPaidFavoritesWebJobCompletedEvent(
            NamedToken event) {
        hideLoading();
        if (event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            try {
                int paymentMethod = transferData.getInt("transferType");
                String accountNumber = transferData.getString("accountNumber");
                favoritesLayout.setVisibility(View.VISIBLE);
            } catch (Exception e) {
            }
        } else {
            goToNextScreen();
        }
    }

    /**
     * Same pattern as the NamedToken handler: success reveals the form when both keys are
     * readable, and any other status leaves the screen through goToNextScreen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostCheckSendMoneyFavoritesWebJobCompletedEvent(
            NameCarrier event) {
        hideLoading();
        if (event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            try {
                int paymentMethod = transferData.getInt("transferType");
                String accountNumber = transferData.getString("accountNumber");
                favoritesLayout.setVisibility(View.VISIBLE);
            } catch (Exception e) {
            }
        } else {
            goToNextScreen();
        }
    }

    /**
     * After a save, success leaves the screen. A failure shows an error dialog whose positive
     * button also leaves the screen, while its negative button does nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostSaveFavoriteForBillWebJobCompletedEvent(
            CountedName event) {
        hideLoading();
        if (event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            goToNextScreen();
        } else {
            showErrorDialog(this, "",
                    getString(R.string.default_error_message),
                    getString(R.string.ok), "", new DialogCallback() {
                        @Override
                        public void onPositiveClick() {
                            goToNextScreen();
                        }

                        @Override
                        public void onNegativeClick() {
                        }
                    }, false, 0, false, 0, false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Any Throwable from registering is swallowed, so the screen keeps running but gets no
            // job-result events.
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
        }
    }

    @Override
    protected void onStop() {
        // Events posted while the activity is stopped are not delivered here, so a job finishing
        // in the background leaves its spinner and navigation unhandled.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
