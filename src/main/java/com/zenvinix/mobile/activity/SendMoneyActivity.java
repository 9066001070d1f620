/*
 * Runs a money-transfer screen. The user sets a receiver account number, an amount and a
 * description, each edited in MoneyTransferUpdateTextActivity and returned through
 * onActivityResult. A receiver lookup fills the display name, and together with the other three
 * fields that enables the next button. The next button opens PaymentMethodsFragment. Its
 * confirmPayment callback stores the chosen PaymentCard, asks for the app password or the device
 * credential, and then submitPayment queues a SendMoneyJob. Card payments are a chain of
 * background jobs: a gateway session, a session update and a 3-D Secure step, each queued from the
 * @Subscribe handler of the previous reply. The fields selectedCard, sessionId, amount and note
 * carry one payment across those handlers, and a horizontally paged favorites list can prefill the
 * account number.
 */
package com.zenvinix.mobile.activity;

import app.jobs.CardPaymentJob2;
import app.jobs.CardSessionUpdateJob;
import app.jobs.DeleteAllPaymentMethodsJob;
import app.jobs.FetchFavoritesJob;
import app.jobs.Mpg3dsJob;
import app.jobs.MpgSessionJob;
import app.jobs.MpgSessionJob2;
import app.jobs.PointsBalanceJob;
import app.jobs.ReceiveMoneyUserJob;
import app.jobs.SendMoneyJob;
import app.jobs.ThreeDsAuthJob;
import app.jobs.UpdateSessionJob;
import app.jobs.UtilFeesJob;

import android.view.Gravity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.BillsFavoriteAdapter;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.config.AppConstants;
import app.config.CryptoUtils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.UUID;

import app.events.ConfigRecord;
import app.events.ConnectionSettings;
import app.events.CreatePaymentGatewaySessionEvent;
import app.events.JsonArrayItem2;
import app.events.SingleText;
import app.events.NamedValue2;
import app.events.PriceEntry;
import app.events.TargetHolder;
import app.events.TypedRef;
import app.events.ApiResponse;
import app.events.Article;

import app.dialog.DrawerMenuFragment;
import app.dialog.ImageCaptureMethodDialog;
import app.dialog.EnterPasswordDialogFragment;
import app.dialog.MessageDialog;
import app.dialog.PaymentMethodsFragment;

import app.callback.DrawerNotificationItem;

import app.listeners.AccountListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import listeners.DialogCallback;

import app.model.ApiError;
import app.model.Bank;
import app.model.FavoriteAction;
import app.model.ItemInfo;
import app.model.LoanLimit;
import app.model.PaymentCard;

/**
 * Implements the listener interfaces of the drawer menu, tab selection, image source dialog,
 * password dialog, payment methods sheet and message dialog. Several of those callbacks are left
 * empty because this screen does not act on them.
 */
public class SendMoneyActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener,
        BaseActivity.TabSelectionListener, ImageCaptureMethodDialog.ImageSourceListener,
        EnterPasswordDialogFragment.OnEnterPasswordInteractionListener,
        PaymentMethodsFragment.Listener,
        MessageDialog.MessageDialogListener {

    private static final String TAG = SendMoneyActivity.class.getSimpleName();
    /**
     * Holds the password typed into EnterPasswordDialogFragment; onPasswordEntered sets it before
     * submitPayment runs. It is passed as the note to SendMoneyJob and to the card payment calls.
     * On the device-credential path it keeps whatever value it already had, which is empty at
     * first.
     */
    private String note = "";

    private CustomFontButton nextButton;
    private LinearLayout amountLayout;
    private LinearLayout accountNumberLayout;
    private RelativeLayout mobileNumberArrowLayout;
    private LinearLayout descriptionLayout;
    private LinearLayout favoritesLayout;

    private CustomFontTextView displayNameText;
    private CustomFontTextView descriptionText;

    private PlaceHolderView drawerView;
    private DrawerMenuFragment drawerMenuFragment;
    private DrawerLayout drawerLayout;

    private CustomFontTextView amountText;
    private CustomFontTextView accountNumberText;

    private RecyclerView favoritesRecycler;
    private LinearLayoutManager layoutManager;
    private BillsFavoriteAdapter favoritesAdapter;

    private PaymentCard selectedCard = null;
    /**
     * Amount as entered text, replaced by the request code 19 reply. updateNextButtonState parses
     * it with Double.parseDouble, so a non-numeric value throws there. It starts as "0" so the
     * first parse succeeds and the button stays disabled.
     */
    private String amount = "0";
    private final double serviceFee = 0;
    /**
     * Card number handed over by confirmPayment with the chosen payment method.
     */
    private String cardNumber = "";
    /**
     * Amount from confirmPayment's loanAmount. generateRequestIdsAndSend formats it for the 3-D
     * Secure step, and CardPaymentJob2 receives it next to the string amount.
     */
    private Double amountValue = 0.0;
    /**
     * Card gateway state. sessionId is set from a successful CreatePaymentGatewaySessionEvent and
     * passed to the session update and 3-D Secure jobs. The request id parts and dateTime are
     * regenerated by generateRequestIdsAndSend on every attempt, so one attempt never reuses
     * another's values.
     */
    private String sessionId = "", requestIdPrefix = "", requestIdSuffix = "", dateTime = "";
    private final int initialPage = 1;
    /**
     * Currency code passed to the 3-D Secure job in sendTransferJob.
     */
    String currency = "LKR";

    /**
     * Favorites paging state. favoritesPage is the page last requested, starting at 0.
     * favoritesPartial becomes true once a reply has fewer than 10 items, and from then on no
     * further page is requested. favoritesLoading blocks a new request until the current reply has
     * been handled.
     */
    private int favoritesPage = 0;
    private boolean favoritesPartial;
    private boolean favoritesLoading = true;


    /**
     * Last ConnectionSettings event received; it is overwritten on each one.
     */
    private ConnectionSettings bulkPaymentEvent = null;

    /**
     * JSON of a favorite, taken from a tapped list item or from the DATA intent extra.
     * fillAccountFromFavoriteData reads its accountNumber key.
     */
    private JSONObject favoriteData = null;
    private final ArrayList<LoanLimit> favoriteList = new ArrayList<>();
    private final int initialOffset = 0;
    private CustomFontTextView maxAmountHintView;

    /**
     * First step of the card chain, keyed by the card prefix. A tokenType of 1 queues
     * MpgSessionJob2; any other type queues MpgSessionJob with the configured gateway type. It
     * needs selectedCard, which confirmPayment sets. It is started by a CHALLENGE_PAYMENT
     * ConnectionSettings event and by the retry button after a BLOCKED reply.
     */
    private void startCardPayment() {
        if (requiresNetwork()) {
            if (selectedCard.getTokenType() == 1) {
                jobManager.addJobInBackground(new MpgSessionJob2(selectedCard.getPrefix()));
            } else {
                jobManager.addJobInBackground(new MpgSessionJob(selectedCard.getPrefix(), AppConstants.PAYMENT_GATEWAY_TYPE));
            }
            // Loading is shown only after the job is queued and stays up until a result handler
            // hides it.
            showLoading();
        } else {
            // Offline, no loading is shown, so nothing has to be hidden.
            showSnackbar(accountNumberLayout, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Enables the button only when the account number, description and display name are non-empty
     * and the amount parses above zero. For example, amount "0" keeps it disabled even with every
     * text field filled. In the code shown, the display name is set only by a successful receiver
     * lookup, so typing an account number alone never enables the button. It is called after each
     * field change and once more at the end of onActivityResult.
     */
    private void updateNextButtonState() {
            if (accountNumberText.getText().toString().length() > 0 && Double.parseDouble(amount) > 0 &&
                    descriptionText.getText().toString().length() > 0 && displayNameText.getText().toString().length() > 0) {
                nextButton.setEnabled(true);
                nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
            } else {
                nextButton.setEnabled(false);
                nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
            }
    }

    /**
     * Queues UtilFeesJob behind a loading indicator. onRetrieveUtilFeesWebJobCompletedEvent hides
     * the indicator and, on failure, offers a dialog whose OK closes the screen. It runs from
     * onCreate and again from the OK button after a failed send.
     */
    private void fetchUserDetails() {
        showLoading();
        jobManager.addJobInBackground(new UtilFeesJob());
    }

    /**
     * Invite text built in onCreate from the stored share link. It is shared when the user accepts
     * the type 1 popup.
     */
    private String inviteMessage = "";

    /**
     * Sends the text as a plain-text ACTION_SEND through a chooser, so the user picks the app that
     * shares it.
     */
    private void shareInvite(String message) {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_using)));
    }

    private CustomFontTextView mobileNumberTitle;

    @Override
    public void onGallerySelected() {

    }

    @Override
    public void setTabSelected(boolean tabSelected) {

    }

    /**
     * Receiver details from the last successful lookup. They are passed to PaymentMethodsFragment
     * when the next button opens it.
     */
    private Bank receiverDetails = null;

    // Sends the transfer as an account payment
    private void submitPaymentToServer(final String amount, final String sessionId, final String productId, final String accountNumber,
                                     final String cardNumber, final String productType, final String note) {
        // Wrapped in runOnUiThread so it can be called from any thread. Loading is shown before
        // the network check, and the offline branch hides it again.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading();
                if(requiresNetwork()) {
                        // The account id comes from selectedCard.getAccountDetails().
                        // submitPayment routes here only when the card is an account. Type flag 1
                        // is used here, and submitDirectPayment uses 2. Description and receiver
                        // are read from the text views at send time.
                        jobManager.addJobInBackground(new SendMoneyJob(note, selectedCard.getAccountDetails().getId(), amount, descriptionText.getText().toString(),
                                accountNumberText.getText().toString(), 1));
                    } else {
                        hideLoading();
                        showSnackbar(accountNumberLayout, getString(R.string.no_internet_connetion));
                    }

            }
        });
    }

    // Sends the card payment, falling back to the selected card's id when none is given
    private void submitPaymentRequest(final String amount, final String cardId,
                                     final String sessionId, final String productId,
                                     final String accountNumber, final String cardNumber,
                                     final String productType, final String requestId,
                                     final String requestIdPrefix, final String requestIdSuffix,
                                     final String dateTime, final String sessionId1, final Boolean threeDsAuthEnabled) {
        // Runs on the UI thread because it reads the text views and toggles the loading indicator.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading();

                String paymentCardId = cardId;
                // An empty cardId, compared case-insensitively, falls back to the card chosen in
                // confirmPayment.
                if (cardId.equalsIgnoreCase("")) {
                    paymentCardId = selectedCard.getCardId();
                }

                if (requiresNetwork()) {
                        // The receiver account comes from the text view at send time, and
                        // amountValue is sent next to the string amount.
                        jobManager.addJobInBackground(new CardPaymentJob2(amount, paymentCardId, sessionId, productId,
                                accountNumberText.getText().toString(), cardNumber, "153", requestId,
                                requestIdPrefix, requestIdSuffix, dateTime, sessionId1,
                                threeDsAuthEnabled, amountValue, 0));
                    } else {
                        hideLoading();
                        showSnackbar(accountNumberLayout, getString(R.string.no_internet_connetion));
                    }
            }
        });
    }

    /**
     * Forwards its eight arguments in order as the first eight of submitPaymentRequest. It fills
     * the request id prefix, suffix, date time and second session id with empty strings and the
     * 3-D Secure flag with Boolean.FALSE.
     */
    private void submitPaymentRequestSimple(final String realAmount, final String cardId,
                                            final String cardNumber, final String productId,
                                            final String accountNumber, final String realMobileNumber,
                                            final String productType, final String note) {
        submitPaymentRequest(realAmount, cardId, cardNumber, productId, accountNumber,
                realMobileNumber, productType, note, "", "", "", "", Boolean.FALSE);
    }


    /**
     * Only when addToBackStack is true is the transaction added to the back stack, under the
     * tag. Errors are printed and the fragment is not shown.
     */
    private void replaceFragment(Fragment fragment, @IdRes int containerViewId, boolean addToBackStack, String fragmentTag) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(containerViewId, fragment);
            if(addToBackStack)
                transaction.addToBackStack(fragmentTag);
            // commit schedules the transaction rather than running it at once. An
            // IllegalStateException, such as one from committing after the state has been saved,
            // ends in the catch below.
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues PointsBalanceJob behind a loading indicator. Offline it only shows a snackbar
     * anchored on the water_view layout.
     */
    private void fetchLoyaltyBalance() {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new PointsBalanceJob());
        } else {
            showSnackbar(findViewById(R.id.water_view), getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Requests one page of favorites. Offline, nothing is queued and no message is shown.
     */
    private void fetchFavoritesAt(int page) {
        if (requiresNetwork()) {
            jobManager.addJobInBackground(new FetchFavoritesJob(page, "", false));
        }
    }

    /**
     * Shows loading and queues the lookup of the receiver for the given number. The PriceEntry
     * handler hides the loading and fills the display name and receiverDetails.
     */
    private void lookupReceiver(String mobile) {
        showLoading();
        jobManager.addJobInBackground(new ReceiveMoneyUserJob(mobile));
    }

    /**
     * Dispatches on the kind of payment method chosen in confirmPayment. Refunded points go
     * through submitDirectPayment as type 2, and accounts through submitPaymentToServer as type 1.
     * In-app credits, wallets, cards and points start no job from here.
     */
    private void submitPayment() {
        showLoading();
        // selectedCard is set by confirmPayment before either path that reaches here, the password
        // dialog or the device-credential result.
        if (selectedCard.isRefundedPoints()) {
            submitDirectPayment(amount, "0", "153", accountNumberText.getText().toString(), cardNumber,
                    "153", note);
        } else if (selectedCard.isInAppCredits()) {
            // in-app credits are not paid from this screen
            hideLoading();
        }  else if (selectedCard.isAccount()) {
            submitPaymentToServer(amount, "0", "153", accountNumberText.getText().toString(), cardNumber,
                    "153", note);
        } else {
            // Balances the showLoading at the top of the method when no job is queued.
            hideLoading();
        }
    }

    /**
     * Builds the horizontal favorites strip. It stays hidden until a reply brings items, paging
     * restarts from page 0, and the first page is requested at the end. favoritesLayout and
     * favoritesRecycler must be bound here before setFavoritesVisible uses them.
     */
    private void setupFavorites() {
        favoritesLayout = findViewById(R.id.favView);
        favoritesRecycler = findViewById(R.id.favRv);

        setFavoritesVisible(false);

        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        favoritesPage = 0;
        favoritesLoading = true;
        favoritesRecycler.setLayoutManager(layoutManager);
        favoritesRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollHorizontally(1) is false once the list cannot move further right, that
                // is, when its end is visible.
                if (!favoritesRecycler.canScrollHorizontally(1)) {
                    // Skips the request while one is in flight, and after a short page has shown
                    // there is nothing more to fetch.
                    if (!favoritesPartial && !favoritesLoading) {
                        favoritesLoading = true;
                        favoritesPage++;
                        fetchFavoritesAt(favoritesPage);
                    }
                }
            }
        });

        favoritesAdapter = new BillsFavoriteAdapter(this);
        favoritesAdapter.setListener(new AccountListener() {
            @Override
            public void onItemClicked(FavoriteAction favoriteAction) {
                // Only items that carry an object are used, and that object is cast to JSONObject.
                if (favoriteAction.getObject() != null) {
                    favoriteData = (JSONObject) favoriteAction.getObject();
                    fillAccountFromFavoriteData();
                }
            }

            @Override
            public void onItemLongClicked(FavoriteAction favoriteAction) {
            }
        });

        favoritesRecycler.setAdapter(favoritesAdapter);

        // The first request is page 0. The scroll listener raises the page number by one before
        // each later request.
        fetchFavoritesAt(favoritesPage);
    }

    /**
     * Copies accountNumber from favoriteData into the field and starts a receiver lookup for it. A
     * missing key makes getString throw a JSONException, which is swallowed and leaves the fields
     * as they were. The button usually stays disabled until the lookup reply fills the display
     * name.
     */
    private void fillAccountFromFavoriteData() {
        try {
            if (favoriteData != null) {
                String accountNumber = favoriteData.getString("accountNumber");
                accountNumberText.setText(accountNumber);
                lookupReceiver(accountNumber);
                updateNextButtonState();
            }
        } catch (Exception ignored) {
        }
    }

    PaymentMethodsFragment paymentMethodsFragment;


    /**
     * Last preparation before 3-D Secure. Two fresh random UUIDs are each cut to the text before
     * their first hyphen; for example "4f1c2a9e-7b3d-..." gives "4f1c2a9e", always eight hex
     * characters given the UUID string layout. A new timestamp is also taken. All three are stored
     * in fields and overwritten on each call.
     */
    private void generateRequestIdsAndSend() {
        String requestId = UUID.randomUUID().toString();
        requestIdPrefix = requestId;
        requestIdPrefix = requestIdPrefix.substring(0, requestIdPrefix.indexOf('-'));

        requestId = UUID.randomUUID().toString();
        requestIdSuffix = requestId;
        requestIdSuffix = requestIdSuffix.substring(0, requestIdSuffix.indexOf('-'));

        dateTime = CryptoUtils.generateTimestamp();

        DecimalFormat decimalFormat = new DecimalFormat("#.##");
        // CEILING always rounds up at two decimals. For example, 12.341 becomes "12.35", 12.5
        // stays "12.5" and 12.0 becomes "12", because the # digits drop trailing zeros.
        decimalFormat.setRoundingMode(RoundingMode.CEILING);

        // The pattern has no grouping, so a comma can only be the decimal separator of a locale
        // that uses one. Replacing it gives the dot form, so "12,35" becomes "12.35".
        String realAmount = decimalFormat.format(amountValue).replace(",", ".");

        // The card prefix is passed as the cardId argument of the final step.
        sendTransferJob(sessionId, realAmount, currency, dateTime, selectedCard.getPrefix());
    }

    private void setFavoritesVisible(boolean visible) {
        // GONE also frees the space the strip would take.
        favoritesLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens the payment method sheet with the stored user card details JSON from preferences, or
     * null when none are stored, plus the receiver details. The user's choice comes back through
     * confirmPayment.
     */
    private void showPaymentMethods(String amount, String productId, String productType, String accountNumber, double loanValue, ItemInfo itemInfo,
                                    String surcharge, String amountYouWillPay, Bank receiverBank) {
        paymentMethodsFragment = PaymentMethodsFragment.newInstance(amount,
                preferences.getString(AppConstants.USER_CARD_DETAILS, null),
                productId, productType, accountNumber, false, loanValue, itemInfo, true, true, true,
                true, surcharge, amountYouWillPay, receiverBank, false);

        // The reference is kept so that showAddAccount and the request code 101 result can reload
        // the sheet's payment options.
        paymentMethodsFragment.show(getSupportFragmentManager(), "show_payment_methods_fragment");
    }

    /**
     * Opens the result screen under request code 65. It passes a favoritesData JSON built from the
     * current fields and from the reply's timestamp and reference. onActivityResult has no branch
     * for 65, so on return only the final button refresh runs.
     */
    private void openSuccessScreen(boolean success, String action, String accountOrMobileNumber,
                                   String productType, boolean shouldSaveContact, JSONObject resp) {
        Intent resultIntent = new Intent(this, PaymentSuccessResultActivity.class);
        resultIntent.putExtra("SUCCESS", success);
        resultIntent.putExtra("action", action);
        resultIntent.putExtra("transactionId", "");
        resultIntent.putExtra("accountOrMobileNumber", accountOrMobileNumber);
        resultIntent.putExtra("productType", productType);
        resultIntent.putExtra("shouldSaveContact", shouldSaveContact);
        resultIntent.putExtra("trialEnabled", false);

        JSONObject data = new JSONObject();
        try {
            data.put("accountNumber", accountNumberText.getText().toString());
            data.put("accountName", displayNameText.getText().toString());
            data.put("bankId", 0);
            data.put("branchId", 0);
            data.put("transferType", 0);

            // If resp has no timestamp, getLong throws here. The reference and amount are then
            // left out, while the keys already put stay in the JSON.
            data.put("timestamp", resp.getLong("timestamp"));
            data.put("reference", resp.getString("reference"));
            // This is the displayed amount text, which carries the lkr string prefix and a space
            // whenever this screen set it.
            data.put("amount", amountText.getText().toString());
        } catch (Exception ignored) {
        }

        resultIntent.putExtra("favoritesData", data.toString());

        startActivityForResult(resultIntent, 65);
    }

    /**
     * Final step of the card chain. A tokenType of 1 queues ThreeDsAuthJob; other types queue
     * Mpg3dsJob with the configured gateway type. The offline branch hides the loading that
     * earlier steps left showing.
     */
    private void sendTransferJob(final String sessionId, final String realAmount, final String currency,
                                 final String dateTime, final String cardId) {
        if (requiresNetwork()) {
            if (selectedCard.getTokenType() == 1) {
                jobManager.addJobInBackground(new ThreeDsAuthJob(sessionId, realAmount, currency, dateTime, cardId, false));
            } else {
                jobManager.addJobInBackground(new Mpg3dsJob(sessionId, realAmount, currency, dateTime, cardId, false, AppConstants.PAYMENT_GATEWAY_TYPE));
            }
        } else {
            hideLoading();
            showSnackbar(accountNumberLayout, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Sends the payment with type flag 2. The account id is taken from selectedCard only when it
     * is an account and is 0 otherwise. It shows loading again, which submitPayment has already
     * done.
     */
    public void submitDirectPayment(String amount, String sessionId, String productId, String accountNumber,
                                    String cardNumber, String productType, String note) {
        if (requiresNetwork()) {
            showLoading();
            long accountId = selectedCard.isAccount() ? selectedCard.getAccountDetails().getId() : 0L;
            jobManager.addJobInBackground(new SendMoneyJob(note, accountId, amount, descriptionText.getText().toString(),
                    accountNumberText.getText().toString(), 2));
        } else {
            hideLoading();
            showSnackbar(accountNumberLayout, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Declared without a thread mode, so EventBus's default POSTING mode may deliver it off the
     * main thread; runOnUiThread moves the UI work over. A success target goes on to the 3-D
     * Secure step, and anything else ends the chain with the default error.
     */
    @Subscribe
    public void onCargillsUpdateMPGSessionWebJobCompletedEvent(final TargetHolder cargillsResponse) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (cargillsResponse.getTarget().equalsIgnoreCase(AppConstants.SUCCESS)) {

                    generateRequestIdsAndSend();

                } else {
                    hideLoading();

                    showErrorDialog(SendMoneyActivity.this, null,
                            getString(R.string.default_error_message), getResources().
                                    getString(R.string.ok), null, null, Boolean.FALSE, 0, false, 0, false);
                }
            }
        });
    }

    /**
     * Same handling as the TargetHolder handler, but keyed on a SingleText reply: success
     * continues to generateRequestIdsAndSend, and anything else shows the default error.
     */
    @Subscribe
    public void onUpdateMPGSessionWebJobCompletedEvent(final SingleText sessionResponse) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sessionResponse.getText().equalsIgnoreCase(AppConstants.SUCCESS)) {

                    generateRequestIdsAndSend();

                } else {
                    hideLoading();

                    showErrorDialog(SendMoneyActivity.this, null,
                            getString(R.string.default_error_message), getResources().
                                    getString(R.string.ok), null, null, Boolean.FALSE, 0, false, 0, false);
                }
            }
        });
    }

    /**
     * Dispatches on the event's host value. CHALLENGE_PAYMENT starts the card session chain,
     * PROCEED sends the card payment directly, a rejected request opens the payments-blocked
     * screen, and a blacklisted device opens the user-blocked screen and closes this one. Any
     * other value shows an error dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChallengeBulkPaymentWebJobCompletedEvent(final ConnectionSettings event) {
        bulkPaymentEvent = event;

        if (event.getHost() != null && event.getHost().equalsIgnoreCase(AppConstants.CHALLENGE_PAYMENT)) {
            startCardPayment();
        } else if (event.getHost() != null && event.getHost().equalsIgnoreCase(AppConstants.PROCEED)) {
            // Maps the event's port, password, database, driver, charset, timeout and schema
            // fields, in that order, onto the amount, cardId, cardNumber, productId,
            // accountNumber, realMobileNumber and productType arguments.
            submitPaymentRequestSimple(event.getPort(), event.getPassword(), event.getDatabase(),
                    event.getDriver(), event.getCharset(), event.getTimeout(), event.getSchema(), note);
        } else if (event.getHost() != null && event.getHost().equalsIgnoreCase(AppConstants.PAYMENT_REQUEST_REJECTED)) {
            hideLoading();

            // Unlike the blacklist branch, this screen stays open under the blocked screen.
            Intent i = new Intent(this, PaymentsBlockedActivity.class);
            startActivity(i);
        } else if (event.getHost() != null && event.getHost().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            hideLoading();

            Intent i = new Intent(this, UserBlockedActivity.class);
            startActivity(i);
            // Finishing keeps the user from returning here with the back button.
            finish();
        } else if (event.getHost() != null && event.getHost().equalsIgnoreCase(AppConstants.FAILURE)) {
            hideLoading();

            showErrorDialog(SendMoneyActivity.this, null, getString(R.string.default_error_message),
                    getResources().getString(R.string.ok), null, null, Boolean.FALSE, 0, false, 0, false);
        } else {
            hideLoading();
            // An empty mode text falls back to the default error message.
            showErrorDialog(SendMoneyActivity.this, null, !event.getMode().equalsIgnoreCase("") ?
                        event.getMode() : getString(R.string.default_error_message),
                    getResources().getString(R.string.ok), null, null, Boolean.FALSE, 0, false, 0, false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views are bound below before setupFavorites and updateNextButtonState, which both
        // dereference them.
        setContentView(R.layout.activity_send_money);

        inviteMessage = String.format(getString(R.string.invite_uregistered_users_to_send_money),
                preferences.getString("user_share_link", ""));

        maxAmountHintView = findViewById(R.id.tvMaxAmountHint);
        maxAmountHintView.setText(String.format(getString(R.string.max_money_transfer_amount_hint), "49950"));

        accountNumberLayout = findViewById(R.id.llAccountNumber);
        amountLayout = findViewById(R.id.llAmount);
        mobileNumberArrowLayout = findViewById(R.id.rlMobileNumberArrow);
        amountText = findViewById(R.id.etAmount);
        accountNumberText = findViewById(R.id.etAccountNumber);
        displayNameText = findViewById(R.id.tvDisplayName);
        nextButton = findViewById(R.id.btnNext);
        mobileNumberTitle = findViewById(R.id.tvMobileNumberTitle);
        descriptionLayout = findViewById(R.id.llDescription);
        descriptionText = findViewById(R.id.tvDescription);

        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        // The drawer menu is placed in container_view without a back stack entry. The drawer is
        // then wired to drawerView and drawerLayout.
        replaceFragment(drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false),
                R.id.container_view, false, "drawer_menu_fragment");

        setupNavigationDrawer(drawerView, drawerLayout);
        hideKeyboardFromFocus(this);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides any leftover loading before opening the sheet, with the current amount,
                // account number, description, display name and receiver.
                hideLoading();
                showPaymentMethods(amount, "60", "158", accountNumberText.getText().toString(), 0.0, new ItemInfo(), descriptionText.getText().toString(), displayNameText.getText().toString(), receiverDetails);
            }
        });

        // Each of the three rows opens the same editor with the current value under VALUE and its
        // request code also under REQUEST_CODE. onActivityResult reads the reply from VALUE and
        // routes it by code: 43 sets the account number and starts a lookup, 51 sets the
        // description and 19 sets the amount.
        accountNumberLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SendMoneyActivity.this, MoneyTransferUpdateTextActivity.class);
                intent.putExtra("VALUE", accountNumberText.getText().toString());
                intent.putExtra("REQUEST_CODE", 43);
                startActivityForResult(intent, 43);
            }
        });

        descriptionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SendMoneyActivity.this, MoneyTransferUpdateTextActivity.class);
                intent.putExtra("VALUE", descriptionText.getText().toString());
                intent.putExtra("REQUEST_CODE", 51);
                startActivityForResult(intent, 51);
            }
        });

        amountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SendMoneyActivity.this, MoneyTransferUpdateTextActivity.class);
                intent.putExtra("VALUE", amount);
                intent.putExtra("REQUEST_CODE", 19);
                startActivityForResult(intent, 19);
            }

        });

        setupFavorites();

        // A non-empty DATA extra holding JSON takes precedence. Invalid JSON is swallowed and
        // leaves favoriteData null. Without DATA, both MOBILE_NUMBER and AMOUNT must be present to
        // prefill, and AMOUNT must be numeric for the button check below.
        if (getIntent().getExtras() != null) {
            if (!(getIntent().getExtras().getString("DATA", "")).equalsIgnoreCase("")) {
                try {
                    favoriteData = (JSONObject) (new JSONObject(getIntent().getExtras().getString("DATA", "")));
                } catch (Exception ignored) {

                }
            } else {
              if (getIntent().hasExtra("MOBILE_NUMBER") && getIntent().hasExtra("AMOUNT")) {
                  accountNumberText.setText(getIntent().getStringExtra("MOBILE_NUMBER"));
                  amount = getIntent().getStringExtra("AMOUNT");
                  amountText.setText(getString(R.string.lkr) + " " + amount);
              }
            }
        }

        // The button is checked after any prefill, so a prefilled amount and account still need a
        // display name before it enables.
        updateNextButtonState();
        // Shows loading and queues the fee job, which runs alongside any lookup started below.
        fetchUserDetails();

        if (getIntent().getExtras() != null) {
            if (!(getIntent().getExtras().getString("DATA", "")).equalsIgnoreCase("")) {
                try {
                    favoriteData = (JSONObject) (new JSONObject(getIntent().getExtras().getString("DATA", "")));
                } catch (Exception ignored) {

                }
            }
        }

        // Acts only when DATA held JSON with an accountNumber key, and starts the receiver lookup
        // for it. Otherwise favoriteData is null and nothing happens.
        fillAccountFromFavoriteData();
    }

    // EVENT CALLS //
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreatePaymentGatewaySessionWebJobCompletedEvent(CreatePaymentGatewaySessionEvent mpgSession) {
        // On success the session id is stored for the later steps. The update job is chosen by the
        // card's token type in the same way as in startCardPayment, and it needs selectedCard set.
        if (mpgSession.getStatus() != null && mpgSession.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            sessionId = mpgSession.getSessionId();

            if (selectedCard.getTokenType() == 1) {
                jobManager.addJobInBackground(new UpdateSessionJob(sessionId, selectedCard.getCardId(), selectedCard.getPrefix()));
            } else {
                jobManager.addJobInBackground(new CardSessionUpdateJob(sessionId, selectedCard.getCardId(), selectedCard.getPrefix(), AppConstants.PAYMENT_GATEWAY_TYPE));
            }
        } else if (mpgSession.getStatus() != null && mpgSession.getStatus().equalsIgnoreCase
                ("mobile_number_or_device_id_blacklisted")) {

            hideLoading();

            Intent i = new Intent(this, UserBlockedActivity.class);
            startActivity(i);
            // Finishing keeps the blocked user from coming back to this screen.
            finish();
        } else if (mpgSession.getStatus() != null && mpgSession.getStatus().equalsIgnoreCase
                (AppConstants.TEMPORARILY_UNAVAILABLE)) {

            hideLoading();

            // Maintenance replaces the error dialog for this status.
            openMaintenance("");
        } else {
            hideLoading();
            // The server message is used when it is non-empty; otherwise the default error message
            // is shown.
            showErrorDialog(SendMoneyActivity.this, null, !mpgSession.getMessage().equalsIgnoreCase("") ?
                            mpgSession.getMessage() : getString(R.string.default_error_message),
                    getResources().getString(R.string.ok), null, null, Boolean.TRUE, 0, false, 0, false);
        }
    }

    /**
     * Maps the reply key to a dialog. TEMPORARILY_UNAVAILABLE opens maintenance and returns
     * without a dialog. Every branch checks getKey for null before comparing it, so a null key
     * shows the default error.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostLPGPayWebJobCompletedEvent(final ConfigRecord orderResponse) {
        // Loading is hidden first, so a success key ends here with no dialog.
        hideLoading();

        if (orderResponse.getKey() == null || !orderResponse.getKey().equalsIgnoreCase(AppConstants.SUCCESS)) {
            String title = null;
            String message;
            String okButtonText = getResources().getString(R.string.ok);
            // Defaults for the dialog. The branches below set the message and change the title or
            // button only where a key needs it.
            Boolean showOkButton = Boolean.FALSE;

            if (orderResponse.getKey() != null && orderResponse.getKey().equalsIgnoreCase(AppConstants.INVALID_PASSWORD)) {
                title = getString(R.string.invalid_account_password);

                message = getString(R.string.check_account_password_and_try_again);
            } else if (orderResponse.getKey() != null && orderResponse.getKey().equalsIgnoreCase("postpaid_mobile_number")) {
                title = getString(R.string.post_paid_number);

                message = getString(R.string.postpaid_on_prepaid_message);

                okButtonText = getResources().getString(R.string.ok);
                showOkButton = Boolean.TRUE;
            } else if (orderResponse.getKey() != null && orderResponse.getKey().equalsIgnoreCase("invalid_account_number")) {
                title = getString(R.string.invalid_account_number);

                message = getString(R.string.postpaid_on_prepaid_message);

                okButtonText = getResources().getString(R.string.ok);
                showOkButton = Boolean.TRUE;
            } else if (orderResponse.getKey() != null && orderResponse.getKey().equalsIgnoreCase(AppConstants.LIMIT_EXCEEDED)) {
                title = "";

                message = getString(R.string.payment_password_limit_exceeded_for_the_day);
                showOkButton = Boolean.TRUE;
            } else if (orderResponse.getKey() != null && orderResponse.getKey().equalsIgnoreCase(AppConstants.CUSTOMER_DOES_NOT_HAVE_ENOUGH_CREDITS)) {
                message = getString(R.string.not_enough_points);
            } else if (orderResponse.getKey() != null && orderResponse.getKey().equalsIgnoreCase(AppConstants.CARD_GOT_BILLED_PAYMENT_DID_NOT_GO_THROUGH)) {
                message = getString(R.string.card_got_billed_payment_did_not_go_through);
            } else if (orderResponse.getKey() != null && orderResponse.getKey().equalsIgnoreCase("mcash_account_validation_timeout")) {
                hideLoading();
                // This branch and several below drop the stored reload amount in points. commit
                // writes it synchronously before the dialog appears.
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();

                message = getString(R.string.time_out_error_message);
            } else if (orderResponse.getKey() != null && orderResponse.getKey().equalsIgnoreCase(AppConstants.M_CASH_DISABLED)) {
                message = getString(R.string.m_cash_disabled_message);
            } else if (orderResponse.getKey() != null && orderResponse.getKey().equalsIgnoreCase("duplicate_reload")) {
                hideLoading();
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();

                message = getString(R.string.duplicate_reload_message);
            } else if (orderResponse.getKey() != null && orderResponse.getKey().equalsIgnoreCase(AppConstants.ONGOING_RELOAD_REQUEST_FOUND)) {
                hideLoading();

                message = getString(R.string.ongoing_reload_request_found);
            } else if (orderResponse.getKey() != null && orderResponse.getKey().equalsIgnoreCase(AppConstants.OUT_OF_SERVICE)) {
                hideLoading();
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();

                message = getString(R.string.out_of_service_message);
            } else if (orderResponse.getKey() != null && orderResponse.getKey().equalsIgnoreCase("too_busy")) {
                hideLoading();
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();

                message = getString(R.string.rmq_busy_message);
            } else if (orderResponse.getKey() != null && orderResponse.getKey().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                // Maintenance opens instead of a dialog, so the method returns before the
                // showErrorDialog call at its end.
                openMaintenance("");
                return;
            } else if (orderResponse.getKey() != null && orderResponse.getKey().equalsIgnoreCase(AppConstants.INVALID_UTIL_ACC_NUMBER)) {
                message = "Invalid utility account number.";

                okButtonText = getResources().getString(R.string.ok);
                showOkButton = Boolean.FALSE;
            } else if (orderResponse.getKey() != null && orderResponse.getKey().equalsIgnoreCase(AppConstants.FAILURE)) {
                message = getString(R.string.default_error_message);
            } else if (orderResponse.getKey() != null && orderResponse.getKey().equalsIgnoreCase(AppConstants.ERROR)) {
                if (orderResponse.getValue() != null) {
                    // The value is assumed to be an ApiError whenever the key is ERROR.
                    ApiError apiError = (ApiError) orderResponse.getValue();

                    // a recognised error is shown in its own dialog before the general one
                    boolean knownError = true;
                    String errorMessage = null;

                    // The server message is compared case-insensitively with localized strings, so
                    // matching depends on the device language resources.
                    if (apiError.getMessage().equalsIgnoreCase(getString
                            (R.string.duplicate_request_another_mCash_transaction_is_in_progress))) {
                        errorMessage = apiError.getDescription();
                    } else if (apiError.getMessage().equalsIgnoreCase
                            (getString(R.string.customer_exceeds_maximum_transaction_limit_per_day))) {
                        errorMessage = apiError.getDescription();
                    } else if (apiError.getMessage().equalsIgnoreCase
                            (getString(R.string.less_than_minimum_transaction_limit))) {
                        errorMessage = "Less than minimum transaction limit";
                    } else if (apiError.getMessage().equalsIgnoreCase
                            (getString(R.string.mCash_customer_is_not_registered_or_his_wallet_is_inactive)) ||
                            apiError.getMessage().equalsIgnoreCase
                                    (getString(R.string.customer_wallet_not_found)) ||
                            apiError.getMessage().equalsIgnoreCase
                                    (getString(R.string.utility_wallet_not_active))) {
                        errorMessage = apiError.getDescription();
                    } else if (apiError.getMessage().equalsIgnoreCase
                            (getString(R.string.invalid_utility_account_number))) {
                        errorMessage = "Invalid utility account number.";
                    } else if (apiError.getMessage().equalsIgnoreCase
                            (getString(R.string.maximum_account_limit_exceeds)) ||
                            apiError.getMessage().equalsIgnoreCase
                                    (getString(R.string.customer_does_not_have_enough_balance)) ||
                            apiError.getMessage().equalsIgnoreCase
                                    (getString(R.string.customer_wallet_is_locked)) ||
                            apiError.getMessage().equalsIgnoreCase
                                    (getString(R.string.request_parameter_validation_failed)) ||
                            apiError.getMessage().equalsIgnoreCase
                                    (getString(R.string.platform_failure_an_error_has_occurred_while_processing_the_request)) ||
                            apiError.getMessage().equalsIgnoreCase
                                    (getString(R.string.customers_maximum_per_day_transaction_limit_exceeds)) ||
                            apiError.getMessage().equalsIgnoreCase
                                    (getString(R.string.invalid_account_number_error))) {
                        errorMessage = apiError.getDescription();
                    } else {
                        knownError = false;
                    }

                    // For a recognised message this shows a first dialog and then falls through to
                    // the general one below, so two dialogs appear. For example, a
                    // less-than-minimum error shows "Less than minimum transaction limit" and then
                    // the description or the default message.
                    if (knownError) {
                        showErrorDialog(SendMoneyActivity.this, null, errorMessage,
                                getResources().getString(R.string.ok), null, null, Boolean.FALSE, 0, false, 0, false);
                    }

                    // The general dialog prefers a non-empty server description and falls back to
                    // the default error message.
                    if (apiError.getDescription() != null && !apiError.getDescription().equalsIgnoreCase("")) {
                        message = apiError.getDescription();

                        okButtonText = getResources().getString(R.string.ok);
                        showOkButton = Boolean.FALSE;
                    } else {
                        message = getString(R.string.default_error_message);
                    }
                } else {
                    message = getString(R.string.default_error_message);
                }
            } else {
                if (orderResponse.getKey() != null && orderResponse.getKey().equalsIgnoreCase(AppConstants.INSUFFICIENT_FUNDS)) {
                    message = getString(R.string.insufficient_funds);
                } else {
                    message = getString(R.string.default_error_message);
                }
            }

            showErrorDialog(SendMoneyActivity.this, title, message, okButtonText,
                    null, null, showOkButton, 0, false, 0, false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostSearchReceiveMoneyUserWebJobCompletedEvent(PriceEntry event) {
        // Hides the loading shown by lookupReceiver before reading the reply.
        hideLoading();
        if (event.getCode().equalsIgnoreCase(AppConstants.SUCCESS)) {
            // A success with a label fills the name and receiver details and re-checks the button.
            // A success without a label means the number cannot receive money, and popup type 1
            // offers to share an invite.
            if (event.getLabel() != null) {
                displayNameText.setText(event.getLabel());
                receiverDetails = event.getPrice();
                updateNextButtonState();
            } else {
                // Type 1 comes back as the requestCode of onPositive and onNegative, which clear
                // the account number either way.
                showSendMoneyUserSearchPopup("", getString(R.string.do_you_want_to_inform_about_this_feature),
                        getString(R.string.yes),
                        "", true, 1, getString(R.string.not_registered_to_receive_enter_a_registered_number));
            }
        } else {
            // Non-success codes leave the display name and receiver details as they were.
            showErrorDialog(SendMoneyActivity.this, "", getString(R.string.default_error_message),
                    getString(R.string.ok), "", null, Boolean.FALSE, 0, false, 0, false);
        }
    }

    /**
     * Shows a MessageDialog; its buttons reach onPositive and onNegative with type as the request
     * code.
     */
    private void showSendMoneyUserSearchPopup(String title, String message, String positiveText, String negativeText, boolean buttonsVertical, int type, String extraMessage) {
        MessageDialog.newInstance(title, message, positiveText, negativeText, buttonsVertical, type, extraMessage)
                .show(getSupportFragmentManager(), "send_money_user_search_popup");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostSendMoneyWebJobCompletedEvent(ApiResponse response) {
        hideLoading();
        // Defaults for non-account cards: no error code or account id reach the dialog.
        int errorCode = 0;
        long accountId = 0;
        Boolean hasAccountId = false;
        if (response.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            // Starts as an empty object so a reply whose data is not JSON still opens the success
            // screen, though then without timestamp, reference or amount in favoritesData.
            JSONObject resp = new JSONObject();
            try {
                resp = new JSONObject(response.getData());
            } catch (Exception ignored) {
            }
            openSuccessScreen(true, "0", "", "60", false, resp);

        } else {

            String message;
            String okButtonText = "Ok";

            Boolean showOkButton = Boolean.FALSE;
            DialogCallback dialogCallback = null;

            // Empty data, or the literal text "null", gives a generic message; account cards get
            // the justpay variant. Otherwise the reply data itself is the message.
            if (response.getData() == null || response.getData().equalsIgnoreCase("") || response.getData().equalsIgnoreCase("null")) {
                if (selectedCard.isAccount()) {
                    message = getString(R.string.justpay_default_error_message);
                } else {
                    message = getString(R.string.default_error_message);
                }

                okButtonText = getString(R.string.ok);
            } else {
                message = response.getData();
                okButtonText = getString(R.string.ok);
            }

            // Account cards pass the reply's error code and the account id on to showErrorDialog.
            if (selectedCard.isAccount()) {
                errorCode = response.getErrorCode();
                accountId = selectedCard.getAccountDetails().getId();
                hasAccountId = true;
            }


            // OK re-runs fetchUserDetails, which shows loading and queues the fee job again.
            dialogCallback = new DialogCallback() {
                @Override
                public void onPositiveClick() {
                    fetchUserDetails();
                }

                @Override
                public void onNegativeClick() {

                }
            };

            showErrorDialog(SendMoneyActivity.this, "", message, okButtonText,
                    "", dialogCallback, showOkButton, errorCode, hasAccountId, accountId, false);

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostTransactionDirectAmountPayWebJobCompletedEvent(Article update) {
        hideLoading();

        // Defaults for the final dialog. Each branch below replaces only the values its status
        // needs.
        String title = null;
        String message = getString(R.string.default_error_message);
        String okButtonText = getResources().getString(R.string.ok);
        Boolean showOkButton = Boolean.FALSE;
        DialogCallback dialogCallback = null;
        int errorCode = 0;
        long accountId = 0;
        Boolean hasAccountId = false;

        // Success only hides the loading; the dialog call sits in the other branch, so nothing
        // else happens here.
        if (update.getName() != null && update.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            hideLoading();
        } else {
            // A null name shows the default error message.
            if (update.getName() == null) {
                hideLoading();
            } else if (update.getName().equalsIgnoreCase("BLOCKED")) {
                hideLoading();

                title = "";
                message = getString(R.string.please_try_the_payment_again);
                okButtonText = getResources().getString(R.string.ok);
                showOkButton = Boolean.TRUE;
                // OK restarts the whole card chain from the session step, using the same
                // selectedCard.
                dialogCallback = new DialogCallback() {
                    @Override
                    public void onPositiveClick() {
                        startCardPayment();
                    }

                    @Override
                    public void onNegativeClick() {

                    }
                };

            } else if (update.getName() != null && update.getName().equalsIgnoreCase("postpaid_mobile_number")) {
                hideLoading();

                title = getString(R.string.post_paid_number);

                message = getString(R.string.postpaid_on_prepaid_message);

                okButtonText = getResources().getString(R.string.ok);
                showOkButton = Boolean.TRUE;
            } else if (update.getName() != null && update.getName().equalsIgnoreCase("invalid_account_number")) {
                hideLoading();

                title = getString(R.string.invalid_account_number);

                message = getString(R.string.postpaid_on_prepaid_message);

                okButtonText = getResources().getString(R.string.ok);
                showOkButton = Boolean.TRUE;
            } else if (update.getName() != null && update.getName().equalsIgnoreCase(AppConstants.LIMIT_EXCEEDED)) {
                hideLoading();

                title = "";

                message = getString(R.string.payment_password_limit_exceeded_for_the_day);

                okButtonText = getResources().getString(R.string.ok);
                showOkButton = Boolean.TRUE;
            } else if (update.getName() != null && update.getName().equalsIgnoreCase(AppConstants.INVALID_PASSWORD)) {
                hideLoading();

                title = getString(R.string.invalid_account_password);
                message = getString(R.string.check_account_password_and_try_again);
            } else if (update.getName() != null && update.getName().equalsIgnoreCase(AppConstants.M_CASH_DISABLED)) {
                hideLoading();

                message = getString(R.string.m_cash_disabled_message);
            } else if (update.getName() != null && update.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                hideLoading();

                openMaintenance("");
                // Maintenance replaces the dialog, so the method returns before the
                // showErrorDialog call at the end.
                return;
            } else if (update.getName().equalsIgnoreCase(AppConstants.OUT_OF_SERVICE)) {
                hideLoading();
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();

                message = getString(R.string.out_of_service_message);
            } else if (update.getName().equalsIgnoreCase("too_busy")) {
                hideLoading();
                message = getString(R.string.rmq_busy_message);
            } else if (update.getName().equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                hideLoading();

                // An invalid token sends the user to SplashActivity and closes this screen without
                // a dialog.
                Intent intent = new Intent(this, SplashActivity.class);
                startActivity(intent);
                finish();

                return;
            } else if (update.getName().equalsIgnoreCase("mcash_account_validation_timeout")) {
                hideLoading();

                message = getString(R.string.time_out_error_message);
            } else if (update.getName().equalsIgnoreCase("duplicate_reload")) {
                hideLoading();

                message = getString(R.string.duplicate_reload_message);
            } else if (update.getName() != null && update.getName().equalsIgnoreCase(AppConstants.INVALID_UTIL_ACC_NUMBER)) {
                hideLoading();
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.commit();

                message = "Invalid utility account number.";
                okButtonText = getResources().getString(R.string.ok);
                showOkButton = Boolean.FALSE;
            } else if (update.getName().equalsIgnoreCase(AppConstants.ONGOING_RELOAD_REQUEST_FOUND)) {
                hideLoading();
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();

                message = getString(R.string.ongoing_reload_request_found);
            } else if (update.getName().equalsIgnoreCase(AppConstants.INSUFFICIENT_FUNDS)) {
                hideLoading();
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();

                message = "Transaction declined due to insufficient funds.";
            }  else if (update.getName() != null && update.getName().equalsIgnoreCase(AppConstants.DECLINED)) {
                hideLoading();
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.commit();

                message = "Your payment has been declined. Please check with your bank.";
            } else if (update.getName() != null && update.getName().equalsIgnoreCase(AppConstants.EXPIRED_CARD)) {
                hideLoading();

                message = "Your card is expired. Please use a valid credit/debit card.";
            } else if (update.getName() != null && update.getName().equalsIgnoreCase(AppConstants.TIMED_OUT)) {
                hideLoading();

                message = "Connection timed out. Please try again.";
            } else if (update.getName() != null && update.getName().equalsIgnoreCase(AppConstants.ACQUIRER_SYSTEM_ERROR)) {
                hideLoading();

                message = "Your card transaction has been declined. Please check with your bank and retry again.";
            } else if (update.getName() != null && update.getName().equalsIgnoreCase(AppConstants.FAILURE)) {
                hideLoading();

                message = getString(R.string.default_error_message);
            } else if (update.getName() != null && update.getName().equalsIgnoreCase(AppConstants.ERROR)) {
                hideLoading();

                if (update.getPayload() != null) {
                    // The payload is assumed to be an ApiError. A null payload keeps the default
                    // message.
                    ApiError apiError = (ApiError) update.getPayload();

                    if (apiError.getMessage().equalsIgnoreCase(getString
                            (R.string.duplicate_request_another_mCash_transaction_is_in_progress))) {
                        message = apiError.getDescription();
                    } else if (apiError.getMessage().equalsIgnoreCase
                            (getString(R.string.customer_exceeds_maximum_transaction_limit_per_day))) {
                        message = apiError.getDescription();
                    } else if (apiError.getMessage().equalsIgnoreCase
                            (getString(R.string.less_than_minimum_transaction_limit))) {
                        message = "Less than minimum transaction limit.";
                    } else if (apiError.getMessage().equalsIgnoreCase
                            (getString(R.string.mCash_customer_is_not_registered_or_his_wallet_is_inactive)) ||
                            apiError.getMessage().equalsIgnoreCase
                                    (getString(R.string.customer_wallet_not_found)) ||
                            apiError.getMessage().equalsIgnoreCase
                                    (getString(R.string.utility_wallet_not_active))) {
                        message = apiError.getDescription();
                    } else if (apiError.getMessage().equalsIgnoreCase
                            (getString(R.string.invalid_utility_account_number))) {
                        message = "Invalid utility account number.";
                    } else if (apiError.getMessage().equalsIgnoreCase
                            (getString(R.string.maximum_account_limit_exceeds)) ||
                            apiError.getMessage().equalsIgnoreCase
                                    (getString(R.string.customer_does_not_have_enough_balance)) ||
                            apiError.getMessage().equalsIgnoreCase
                                    (getString(R.string.customer_wallet_is_locked)) ||
                            apiError.getMessage().equalsIgnoreCase
                                    (getString(R.string.request_parameter_validation_failed)) ||
                            apiError.getMessage().equalsIgnoreCase
                                    (getString(R.string.platform_failure_an_error_has_occurred_while_processing_the_request)) ||
                            apiError.getMessage().equalsIgnoreCase
                                    (getString(R.string.customers_maximum_per_day_transaction_limit_exceeds)) ||
                            apiError.getMessage().equalsIgnoreCase
                                    (getString(R.string.invalid_account_number_error))) {
                        message = apiError.getDescription();
                    } else {
                        // For unrecognised errors, account cards carry the response code and
                        // account id into the dialog and fall back to the justpay message. Other
                        // cards fall back to the default message. Both prefer a non-empty
                        // description.
                        if (selectedCard.isAccount()) {
                            okButtonText = getResources().getString(R.string.ok);
                            dialogCallback = null;
                            errorCode = apiError.getResponseCode();
                            accountId = selectedCard.getAccountDetails().getId();
                            hasAccountId = true;
                            if (apiError.getDescription() != null && !apiError.getDescription().equalsIgnoreCase("")) {
                                message = apiError.getDescription();
                            } else {
                                message = getString(R.string.justpay_default_error_message);
                            }
                        } else {
                            okButtonText = "Ok";
                            if (apiError.getDescription() != null && !apiError.getDescription().equalsIgnoreCase("")) {
                                message = apiError.getDescription();
                            } else {
                                message = getString(R.string.default_error_message);
                            }
                        }
                    }
                }
            } else {
                hideLoading();
                preferencesEditor.commit();
            }

            showErrorDialog(SendMoneyActivity.this, title, message, okButtonText,
                    null, dialogCallback, showOkButton, errorCode, hasAccountId, accountId, false);

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetAllFavoritesForSendMoneyWebJobCompletedEvent(JsonArrayItem2 jsonArray) {
        // Cleared first so the scroll listener may request the next page after this reply.
        favoritesLoading = false;
        if (jsonArray.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (jsonArray.getArray() != null) {
                // Exactly 10 items counts as a full page, so more may follow. A shorter reply
                // marks the list as complete. For example, replies of 10, 10 and 4 items stop
                // after page 2, and no page 3 is requested. An empty short page adds nothing.
                if (jsonArray.getArray().length() == 10) {
                    favoritesPartial = false;
                    favoritesAdapter.addItems(jsonArray.getArray());
                    favoritesAdapter.notifyDataSetChanged();
                } else {
                    int count = jsonArray.getArray().length();
                    favoritesPartial = true;
                    if (count > 0) {
                        favoritesAdapter.addItems(jsonArray.getArray());
                        favoritesAdapter.notifyDataSetChanged();
                    }
                }

                // Visibility follows the adapter's total count, so an empty later page does not
                // hide items already shown.
                if (favoritesAdapter.getItemCount() > 0) {
                    setFavoritesVisible(true);
                    favoritesLayout.setVisibility(View.VISIBLE);
                } else {
                    setFavoritesVisible(false);
                }

                return;
            }
        }

        // A failed status or a missing array hides the strip.
        favoritesLayout.setVisibility(View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetFundTransferPointsBalanceWebJobCompletedEvent(NamedValue2 namedValue) {
        hideLoading();

        if (namedValue.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            // The balance is stored as its string form.
            preferencesEditor.putString("FUND_TRANSFER_LOYALTY_POINTS_BALANCE",
                    "" + namedValue.getValue());
            preferencesEditor.commit();

            // When the field already holds a valid account number, the receiver is looked up again
            // so the name and receiver details are refreshed.
            if (CryptoUtils.isValidAccountNumber(accountNumberText.getText().toString())) {
                lookupReceiver(accountNumberText.getText().toString());
            }
        }

        // Runs whatever the reply status was.
        fetchLoyaltyBalance();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRetrieveUtilFeesWebJobCompletedEvent(TypedRef typedRef) {

        hideLoading();

        // Only failure reacts. Its dialog's OK closes the screen, and success only hides the
        // loading.
        if (!typedRef.getLabel().equalsIgnoreCase(AppConstants.SUCCESS)) {
            showErrorDialog(SendMoneyActivity.this, null, getString(R.string.default_error_message),
                    "Ok", null, new DialogCallback() {
                        @Override
                        public void onPositiveClick() {
                            SendMoneyActivity.this.finish();
                        }

                        @Override
                        public void onNegativeClick() {
                        }
                    }, Boolean.FALSE, 0, false, 0, false);
        }
    }

    @Override
    public void showAddAccount() {
        // Reloads the sheet's options. It relies on the sheet having been opened, because
        // paymentMethodsFragment is set in showPaymentMethods.
        paymentMethodsFragment.loadPaymentOptions(true);
    }

    @Override
    public void showAddCard() {
        // Adding a card is offered only when isScreenLockSet allows it. Its result, under request
        // code 101, reloads the sheet's options.
        if (isScreenLockSet()) {
            Intent intent = new Intent(this, AddCargillsCardActivity.class);
            intent.putExtra("AMOUNT", "1");
            startActivityForResult(intent, 101);
        }
    }

    @Override
    public void confirmPayment(PaymentCard paymentCard, String cardNumber,
                               double loanAmount) {
        // Stores the choice that every later payment step reads: selectedCard for routing,
        // cardNumber, and amountValue for the card chain.
        selectedCard = paymentCard;
        this.cardNumber = cardNumber;
        amountValue = loanAmount;

        // Security option 1 asks for the app password, and onPasswordEntered then stores it as
        // note and calls submitPayment. Any other option uses the device lock screen.
        if (preferences.getInt(AppConstants.USER_SECURITY_OPTION, 0) == 1) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            EnterPasswordDialogFragment enterPasswordDialogFragment =
                    EnterPasswordDialogFragment.newInstance("", "", false);
            enterPasswordDialogFragment.show(fragmentManager, "enter_acount_password_dialog_fragment");
        } else {

            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

            if (km.isKeyguardSecure()) {

                // The card id and loyalty flag are saved to preferences before the credential
                // screen opens. Its result arrives in onActivityResult under
                // DEVICE_CREDENTIAL_REQUEST_CODE, and submitPayment runs there only on RESULT_OK.
                preferencesEditor.putString(AppConstants.SELECTED_CARD_ID, paymentCard.getCardId());
                preferencesEditor.putBoolean(AppConstants.IS_LOYALTY, paymentCard.isLoyaltyPoints());
                preferencesEditor.commit();

                Intent i = km.createConfirmDeviceCredentialIntent(getString(R.string.password_confirmation),
                        getString(R.string.password_pin_confirmation));
                startActivityForResult(i, AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE);
            } else {
                // Without a secure lock no payment is made. When the preference flag is set, every
                // stored payment method is also deleted through DeleteAllPaymentMethodsJob before
                // the dialog is shown.
                if (preferences.getBoolean("delete_all_payment_options_for_user", false)) {
                    jobManager.addJobInBackground(new DeleteAllPaymentMethodsJob());
                }

                showErrorDialog(SendMoneyActivity.this, "", getResources().getString(R.string.device_security_is_mandatory),
                        getResources().getString(R.string.ok), "", null, false, 0, false, 0, false);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // EventBus throws when the same subscriber registers twice, and the catch keeps such a
            // failure from closing the screen.
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
            // registration errors are ignored
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with the register call in onStart, so events posted while the screen is stopped
        // are not delivered here.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onPasswordCancelled(Boolean cancelled) {

    }

    @Override
    public void onDrawerClicked() {
        // The drawer opens from the right edge.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void applyPromo() {

    }

    @Override
    public void onCameraSelected() {

    }

    @Override
    public void onPasswordEntered(String password, Boolean cancelled) {
        note = password;
        submitPayment();
    }

    @Override
    public void onNotificationsUpdated() {
        String notificationsString = preferences.getString("in_app_notifications", "");
        // Counts notifications by splitting the stored text on a newline, a space and another
        // newline. For example, "a\n \nb" counts 2 and an empty string counts 0.
        int notifications = notificationsString.length() > 0 ?
                notificationsString.split("\n \n").length : 0;
        if (drawerView != null) {
            // The drawer entry at the fixed notification position is removed and re-added with the
            // new count.
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION,
                    new DrawerNotificationItem(this, 8, this, notifications));
        }
    }

    @Override
    public void onPositive(int requestCode, boolean cancelled) {
        // Request code 1 is the invite popup from the lookup handler. Accepting clears the
        // unregistered number, refreshes the button and opens the share chooser.
        if (requestCode == 1) {
            accountNumberText.setText("");
            updateNextButtonState();
            shareInvite(inviteMessage);
        }
    }

    @Override
    public void onNegative(int requestCode, boolean cancelled) {
        // Declining also clears the number, but shares nothing.
        if (requestCode == 1) {
            accountNumberText.setText("");
            updateNextButtonState();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each RESULT_OK branch reads data without a null check, so the editor must always return
        // an intent with VALUE.
        if (requestCode == AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                submitPayment();
            }
        } else if (requestCode == 19 && resultCode == RESULT_OK) {
            amount = data.getStringExtra("VALUE");
            amountText.setText(getString(R.string.lkr) + " " + amount);
            updateNextButtonState();
        } else if (requestCode == 51 && resultCode == RESULT_OK) {
            String value = data.getStringExtra("VALUE");
            descriptionText.setText(value);
            updateNextButtonState();
        } else if ((requestCode == 43 || requestCode == 50) && resultCode == RESULT_OK) {
            String value = data.getStringExtra("VALUE");
            accountNumberText.setText(value);
            // Codes 43 and 50 both set the number and look up the receiver. The button refresh at
            // the end runs before the lookup reply arrives.
            lookupReceiver(value);
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                String value = data.getStringExtra("VALUE");
                updateNextButtonState();
            }
        } else if (requestCode == 300 && resultCode == RESULT_OK) {
            if (data != null && data.hasExtra("DATA")) {
                String value = data.getStringExtra("DATA");
                value.equalsIgnoreCase("true");
            }
        } else if (requestCode == 301 && resultCode == RESULT_OK) {
            // Passes success back to the caller and closes this screen.
            setResult(RESULT_OK);
            finish();
        } else if (requestCode == 101 && resultCode == RESULT_OK) {
            if (paymentMethodsFragment != null)
                paymentMethodsFragment.loadPaymentOptions(true);
        }

        // Runs after every result, including unmatched codes such as 65.
        updateNextButtonState();
    }


    @Override
    public void onBackPressed() {
        // Back always closes the screen, even while the drawer is open.
        finish();
    }
}
