package com.zenvinix.mobile.activity;

import app.jobs.CardFeeReminderJob;
import app.jobs.CardPaymentJob2;
import app.jobs.AccountValidationJob2;
import app.jobs.CardSessionUpdateJob;
import app.jobs.ChallengeJob;
import app.jobs.DeleteAllPaymentMethodsJob;
import app.jobs.JustPayPayJob;
import app.jobs.LpgPayJob;
import app.jobs.Mpg3dsJob;
import app.jobs.MpgSessionJob;
import app.jobs.MpgSessionJob2;
import app.jobs.PayMoneyJob;
import app.jobs.PaymentJob;
import app.jobs.PostExceptionLogJob;
import app.jobs.PostPaymentJob;
import app.jobs.RefundedMoneyPayJob;
import app.jobs.ThreeDsAuthJob;
import app.jobs.UpdateSessionJob;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.adapters.AccountAdapter;
import app.adapters.PaymentMethodAdapter;
import app.adapters.PaymentMethodAdapter2;
import app.adapters.PaymentMethodAdapter4;
import app.adapters.PaymentMethodAdapter7;

import app.events.Article;
import app.events.ConfigRecord;
import app.events.ConnectionSettings;
import app.events.CreatePaymentGatewaySessionEvent;
import app.events.SingleText;
import app.events.TargetHolder;

import app.dialog.CheckBoxDialog;
import app.dialog.EnterPasswordDialogFragment;

import app.model.ApiError;
import app.model.CardInfo;
import app.model.FavoriteAction;
import app.model.ItemInfo;
import app.model.PaymentCard;
import app.model.PaymentConfig;

import app.config.AppConstants;
import app.config.CryptoUtils;

import app.listeners.AccountListener;
import listeners.DialogCallback;

import java.lang.reflect.Type;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentMethodsActivity extends BaseActivity implements AccountListener,EnterPasswordDialogFragment.OnEnterPasswordInteractionListener, CheckBoxDialog.CheckBoxDialogListener {

    /**
     * Used as the tag for every CryptoUtils.logEvent call in this class, so the fee and amount
     * traces can be filtered together.
     */
    private static final String TAG = "PaymentMethodsActivity" ;

    /**
     * Shows the reload items through reloadItemsAdapter, not the payment accounts; the payment
     * accounts are shown in payAccountsRecyclerView.
     */
    RecyclerView accountsRecyclerView ;
    /**
     * Lists the reload items. Every selection change also copies selectedPaymentMethod into its
     * account field and refreshes it, so each row can reflect the method that will be charged.
     */
    AccountAdapter reloadItemsAdapter ;
    /**
     * The single payment method that pay, authentication results and gateway events all act on. It
     * is null until selectDefaultPaymentMethod or a row tap sets it, and updatePayButtonState
     * keeps the pay button disabled while it is null.
     */
    private PaymentCard selectedPaymentMethod ;
    /**
     * Read from the "PRODUCT" extra. initViews builds the first reload item from it, and its
     * getOrder value is sent as the product id on every submit path.
     */
    private ItemInfo product ;
    /**
     * Reset to zero and recounted on each pay click for items whose telco name matches the string
     * the click handler checks; the result is passed to checkMinimumAmountAndAuthenticate.
     */
    private int dialogItemCount = 0;
    private LinearLayout backButtonLayout ;
    private RecyclerView paymentMethodsRecyclerView ;
    private RecyclerView cardsRecyclerView ;
    private RecyclerView payAccountsRecyclerView ;
    private RecyclerView mobileCashRecyclerView ;
    private LinearLayout cardsLayout ;
    private RelativeLayout accountsLayout ;
    /**
     * Shown by initViews only when the card fee (first layout) or the account fee (second layout)
     * read from CryptoUtils is above zero.
     */
    private RelativeLayout cardFeeNotificationLayout,jpFeeNotificationLayout ;
    private LinearLayout mobileCashLayout ;
    /**
     * Written only by updateCardFeeView, and only while the cards list is empty.
     */
    private CustomFontTextView cardsFeeAmountView ;
    private CustomFontTextView messageTwoView ;
    private CustomFontTextView messageThreeView ;
    private RelativeLayout addCardLayout, addAccountLayout ;
    /**
     * Holds the loyalty points, in-app credits and wallet entries. Across this adapter and the
     * three that follow, at most one row is selected: each selection handler sets its own position
     * and sets the other three to -1.
     */
    private PaymentMethodAdapter4 pointsAdapter ;
    /**
     * Holds saved cards plus an optional refunded card balance entry.
     */
    private PaymentMethodAdapter cardsAdapter ;
    /**
     * Holds saved bank accounts plus an optional refunded account balance entry.
     */
    private PaymentMethodAdapter7 accountsAdapter ;
    /**
     * Holds the single mobile cash entry when that method is enabled.
     */
    private PaymentMethodAdapter2 mobileCashAdapter ;
    /**
     * Gateway session id. It is set from CreatePaymentGatewaySessionEvent and read by
     * startOrderSession. When empty, submitReloadPayment sends the card id in its place.
     */
    private String sessionId = "" ;
    /**
     * orderId and transactionId are regenerated by startOrderSession on each order attempt, while
     * restorePendingPayment overwrites all three ids with values saved in preferences.
     */
    private String orderId = "" ;
    private String transactionId = "" ;
    private String requestId = "" ;
    /**
     * Total of the reload items as text. updatePayButtonText and the pay click rewrite it from a
     * double, so values look like "150.0"; several methods parse it back with Double.parseDouble.
     */
    private String reloadAmount ;
    /**
     * Sent with a restored card payment. restorePendingPayment replaces the default with the saved
     * value, which becomes "" when nothing was saved.
     */
    String currency = "LKR" ;
    /**
     * Taken from the intent; used as the number for the first reload item and as the key for the
     * card and account fee lookups.
     */
    private String accountOrMobileNumber ;
    private Button payButton;
    private TextInputLayout promoInputLayout ;
    private LinearLayout errorLayout ;
    /**
     * Field copy of the item total. Inside updatePayButtonText a local variable of the same name
     * shadows it, so only the this.-qualified assignment writes the field.
     */
    private double totalReloadAmount;
    final private String zeroText = "0" ;
    final private String oneText = "1" ;
    /**
     * Passed to the mobile cash adapter's constructor in initViews.
     */
    final private double zeroAmount = 0.00 ;
    /**
     * Reload items being paid for. The submit methods read only the first element for amount,
     * product and number. initViews adds one item; removing the last item in onRemove replaces the
     * list with a new empty one before the activity finishes.
     */
    private ArrayList<CardInfo> reloadItems = new ArrayList<>();
    /**
     * Filled from the promo field only by checkMinimumAndAuthenticate, and only when the field is
     * non-empty; clearing the field later does not reset a value already taken.
     */
    private String promoCode = "";
    /**
     * Set by onPasswordEntered. On the device-credential path it keeps whatever it held before, ""
     * when no password was entered in this activity.
     */
    private String paymentPassword = "";
    /**
     * Sent as both the product type and the product type text on every submit path, and as the
     * "productType" result extra.
     */
    final private String defaultProductTypeText = "1" ;
    /**
     * Last ConnectionSettings event received. submitStandardPayment clears it before a new
     * challenge, and the promo warning callback reads its port and password as the retry amount
     * and session id.
     */
    private ConnectionSettings challengeResult ;
    private double extraFeeTotal;
    /**
     * Fee-inclusive total rounded up to two decimals by updatePayButtonText; startOrderSession
     * formats it as the 3DS order amount.
     */
    private double payableAmount = 0.0;
    private final ArrayList<Object> extraItems = new ArrayList<>();
    /**
     * Amount sent with the non-card payment jobs and compared with the mobile cash maximum.
     * calculateDiscountedAmount sets the unrounded total, and updatePayButtonText then overwrites
     * it with the rounded payableAmount.
     */
    private double labelAmount = 0;
    /**
     * Promo warning dialog and its auto-confirm timer. onStop cancels the timer, onStart restarts
     * it while the dialog is still showing, and onDestroy dismisses the dialog.
     */
    private Dialog warningDialog;
    private CountDownTimer countDownTimer;
    /**
     * An item count equal to this marks a single reload: onRemove then empties the list and
     * finishes, and openPaymentResult tags the payment "Single" instead of "Bulk".
     */
    private final int defaultCount =1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_methods);
        // Without extras initViews is never called, so the views, adapters and reload list stay
        // unset for the life of the activity.
        if(getIntent().getExtras() != null){
            Bundle bundle = getIntent().getExtras() ;
            reloadAmount = bundle.getString("amount");
            accountOrMobileNumber = bundle.getString(AppConstants.ACCOUNT_OR_MOBILE_NUMBER);
            // The product is only deserialized when the key is present; initViews reads product
            // without a check, so callers must supply it.
            if(bundle.get("PRODUCT") != null){
                product = (ItemInfo) bundle.getSerializable("PRODUCT") ;
            }
            // Runs after the extras are read because initViews builds the first reload item from
            // reloadAmount, accountOrMobileNumber and product.
            initViews();
        }

    }

    /**
     * Picks the first selection in a fixed priority and also marks that row in its adapter: an
     * enabled account refunded entry, then an enabled card refunded entry, then enabled loyalty
     * points, wallet and in-app credits from the points list in that order. Next comes the default
     * account, or, when there are no accounts, the default card or else the first card; last, the
     * mobile cash list's default row. Each match returns at once; when no rule matches nothing is
     * selected and the pay button stays disabled.
     */
    private void selectDefaultPaymentMethod(List<PaymentCard> accounts,
                                            List<PaymentCard> cards,
                                            List<PaymentCard> points,
                                            List<PaymentCard> ezCashPaymentMethods) {
        for (int i = 0 ; i < accounts.size() ; i++){
            if (accounts.get(i).isAccountRefundedMoney() && !accounts.get(i).isDisabled()) {
                selectedPaymentMethod = accounts.get(i) ;
                accountsAdapter.setSelectedPosition(i);
                return ;
            }
        }

        for (int i = 0 ; i < cards.size() ; i++){
            if (cards.get(i).isCardRefundedMoney() && !cards.get(i).isDisabled()) {
                selectedPaymentMethod = cards.get(i) ;
                cardsAdapter.setSelectedPosition(i);
                return ;
            }
        }

        for (int i = 0 ; i < points.size() ; i++){
            if (points.get(i).isLoyaltyPoints() && !points.get(i).isDisabled()) {
                selectedPaymentMethod = points.get(i) ;
                pointsAdapter.setSelectedPosition(i);
                return ;
            }
        }

        for (int i = 0 ; i < points.size() ; i++){
            if (points.get(i).isWallet() && !points.get(i).isDisabled()) {
                selectedPaymentMethod = points.get(i) ;
                pointsAdapter.setSelectedPosition(i);
                return ;
            }
        }

        for (int i = 0 ; i < points.size() ; i++){
            if (points.get(i).isInAppCredits() && !points.get(i).isDisabled()) {
                selectedPaymentMethod = points.get(i) ;
                pointsAdapter.setSelectedPosition(i);
                return ;
            }
        }

        // Accounts and cards are alternatives here: when any account exists but none is default,
        // cards are not looked at and only the mobile cash list is tried. Example: accounts [A],
        // cards [C marked default] selects nothing in this block.
        if (accounts.size() > 0) {
            for (int i = 0 ; i < accounts.size() ; i++){
                if (accounts.get(i).isDefault()) {
                    selectedPaymentMethod = accounts.get(i) ;
                    accountsAdapter.setSelectedPosition(i);
                    return ;
                }
            }
        } else if (cards.size() > 0) {
            for (int i = 0 ; i < cards.size() ; i++){
                if (cards.get(i).isDefault()) {
                    selectedPaymentMethod = cards.get(i) ;
                    cardsAdapter.setSelectedPosition(i);
                    return ;
                }
            }

            // Falls back to the first card only when no selection existed before this call. Cards
            // is non-empty in this branch, so cards.get(0) is present.
            if (selectedPaymentMethod == null) {
                selectedPaymentMethod = cards.get(0) ;
                cardsAdapter.setSelectedPosition(0);
                return ;
            }
        }

        if (ezCashPaymentMethods.size() > 0) {
            for (int i = 0 ; i < ezCashPaymentMethods.size() ; i++){
                if (ezCashPaymentMethods.get(i).isDefault()) {
                    selectedPaymentMethod = accounts.get(i) ;
                    mobileCashAdapter.setSelectedPosition(i);
                    return ;
                }
            }
        }
    }

    /**
     * Shows the disabled-method message in the user's language: id 16 reads the _SI key, 17 the
     * _TA key, and any other id, including the default 15, reads the _EN key. A missing key gives
     * an empty message.
     */
    @Override
    public void onItemLongClicked(FavoriteAction action) {

        String message = "";

        int selectedLanguageId = preferences.getInt("SELECTED_LANGUAGE", 15);

        if (selectedLanguageId == 16) {
            message = preferences.getString(AppConstants.IN_APP_DISABLED_MESSAGE_SI, "") ;
        } else if (selectedLanguageId == 17) {
            message = preferences.getString(AppConstants.IN_APP_DISABLED_MESSAGE_TA, "") ;
        } else {
            message = preferences.getString(AppConstants.IN_APP_DISABLED_MESSAGE_EN, "") ;
        }

        showErrorDialog(this, "", message, getResources().getString(R.string.ok), "", null, false, 0, false, 0,false);
    }

    /**
     * Registered as the points adapter's listener in initViews. Only taps on the
     * defaultCardSelectedIv view change the selection; every other view id is ignored.
     */
    @Override
    public void onItemClicked(FavoriteAction action) {
        if (action.getView() == R.id.defaultCardSelectedIv) {
            selectedPaymentMethod = (PaymentCard) action.getObject() ;
            pointsAdapter.setSelectedPosition(action.getPosition());
            pointsAdapter.notifyDataSetChanged();

            mobileCashAdapter.setSelectedPosition(-1);
            mobileCashAdapter.notifyDataSetChanged();

            cardsAdapter.setSelectedPosition(-1);
            cardsAdapter.notifyDataSetChanged();

            accountsAdapter.setSelectedPosition(-1);
            accountsAdapter.notifyDataSetChanged();

            reloadItemsAdapter.account = selectedPaymentMethod;
            reloadItemsAdapter.notifyDataSetChanged();

            // Recomputes the fee for the newly selected method and refreshes the lists without
            // resetting the selection.
            updatePayButtonText();
        }
    }

    //Subscribers
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChallengeBulkPaymentWebJobCompletedEvent(final ConnectionSettings event) {
        // Kept so the promo warning callback can later reuse its port and password for a retry.
        challengeResult = event ;
        // The host field carries the status. CHALLENGE_PAYMENT and PROCEED retry the payment,
        // reading the other fields by position: port as amount, password as session id, database
        // as product id, driver as product type, charset as number, timeout as promo code and
        // schema as product text.
        if((event.getHost() != null) && event.getHost().equalsIgnoreCase(AppConstants.CHALLENGE_PAYMENT) || (event.getHost() != null) && event.getHost().equalsIgnoreCase(AppConstants.PROCEED)){
            retryPayment(event.getPort(), event.getPassword(), event.getDatabase(), event.getDriver(), event.getCharset(), event.getTimeout(),event.getSchema(),paymentPassword);
        } else if ((event.getHost() != null) && event.getHost().equalsIgnoreCase(AppConstants.PAYMENT_REQUEST_REJECTED)) {
            // Every outcome except a retry removes IS_CUSTOM_VALUE_RELOAD and commits at once, so
            // the flag does not survive a failed payment.
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit() ;
            hideLoading();
            // The payments-blocked screen keeps this activity on the back stack, whereas the
            // blacklisted branch below also finishes it.
            startActivity(new Intent(PaymentMethodsActivity.this, PaymentsBlockedActivity.class));
        } else if ((event.getHost() != null) && event.getHost().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit() ;
            hideLoading();
            startActivity(new Intent(PaymentMethodsActivity.this, UserBlockedActivity.class));
            finish();
        } else if ((event.getHost() != null) && event.getHost().equalsIgnoreCase(AppConstants.FAILURE)) {
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit() ;
            hideLoading();
            showErrorDialog(this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, false, 0, false, 0,false);
        } else {
            hideLoading();
            String message = getString(R.string.default_error_message) ;

            // A non-empty mode string from the server replaces the default error text. A null mode
            // keeps the default text.
            if (event.getMode() != null && !event.getMode().equalsIgnoreCase("")) {
                message = event.getMode() ;
            }

            showErrorDialog(this, null, message, getResources().getString(R.string.ok), null, null, false, 0, false, 0,false);

            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit() ;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreatePaymentGatewaySessionWebJobCompletedEvent(final CreatePaymentGatewaySessionEvent event) {
        // On success the loading indicator stays up and a session update job is queued. Token type
        // 1 uses UpdateSessionJob; any other type uses CardSessionUpdateJob with the gateway type.
        // Every other status hides loading first.
        if(event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)){

            sessionId = event.getSessionId() ;
            if (selectedPaymentMethod.getTokenType() == 1) {
                jobManager.addJobInBackground(new UpdateSessionJob(sessionId, selectedPaymentMethod.getCardId(), selectedPaymentMethod.getPrefix()));
            } else {
                jobManager.addJobInBackground(new CardSessionUpdateJob(sessionId, selectedPaymentMethod.getCardId(), selectedPaymentMethod.getPrefix(),AppConstants.PAYMENT_GATEWAY_TYPE));
            }
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            hideLoading();
            startActivity(new Intent(PaymentMethodsActivity.this, UserBlockedActivity.class));

            finish();
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            hideLoading();
            openMaintenance("");
        } else {
            hideLoading();
            String message = getString(R.string.default_error_message) ;

            // The server message is shown only when it is non-empty. In this branch the dialog is
            // the only one made cancellable (true).
            if (!event.getMessage().equalsIgnoreCase("")) {
                message = event.getMessage() ;
            }

            showErrorDialog(this, null, message, getResources().getString(R.string.ok), null, null, true, 0, false, 0,false);
        }
    }

    /**
     * This subscriber has no thread mode, so it runs on the posting thread; runOnUiThread moves
     * the dialog and the next gateway step onto the main thread.
     */
    @Subscribe
    public void onUpdateMPGSessionWebJobCompletedEvent(final SingleText event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A case-insensitive SUCCESS continues with startOrderSession, which creates new
                // order ids and sends the 3DS request; any other text ends the flow with the
                // default error dialog.
                if (event.getText().equalsIgnoreCase(AppConstants.SUCCESS)) {
                    startOrderSession();
                } else {
                    hideLoading();
                    showErrorDialog(PaymentMethodsActivity.this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, false, 0, false, 0,false);
                }
            }
        });
    }

    @Subscribe
    public void onCargillsUpdateMPGSessionWebJobCompletedEvent(final TargetHolder event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (event.getTarget().equalsIgnoreCase(AppConstants.SUCCESS)) {
                    startOrderSession();
                } else {
                    hideLoading();
                    showErrorDialog(PaymentMethodsActivity.this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, false, 0, false, 0,false);
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostLPGPayWebJobCompletedEvent(final ConfigRecord event) {

        hideLoading();
        // Any non-success key, including null, clears the custom-value flag before the specific
        // error is chosen.
        if(event.getKey() == null || !event.getKey().equalsIgnoreCase(AppConstants.SUCCESS)) {
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit() ;
        }
        if(event.getKey() != null && event.getKey().equalsIgnoreCase(AppConstants.SUCCESS)){
            openPaymentResult(true, event.getKind(), event.getZone(), event.getLabel(), event.isEnabled(), event.getValue());
        } else {
            String title = null ;
            String message = getString(R.string.default_error_message);
            String buttonText = getResources().getString(R.string.ok);
            // A Boolean wrapper; it is unboxed when passed to showErrorDialog, so it must keep a
            // non-null value.
            Boolean cancellable = false;
            if(event.getKey() != null && event.getKey().equalsIgnoreCase(AppConstants.INVALID_PASSWORD)){
                title = getString(R.string.invalid_account_password) ;
                message = getString(R.string.check_account_password_and_try_again) ;
                buttonText = getResources().getString(R.string.ok);
                cancellable = false;
            } else if(event.getKey() != null && event.getKey().equalsIgnoreCase("postpaid_mobile_number")){
                title = getString(R.string.post_paid_number) ;
                message = getString(R.string.postpaid_on_prepaid_message) ;
                buttonText = getResources().getString(R.string.ok);
                cancellable = true;
            } else if(event.getKey() != null && event.getKey().equalsIgnoreCase("invalid_account_number")){
                title = getString(R.string.invalid_account_number) ;
                message = getString(R.string.postpaid_on_prepaid_message) ;
                buttonText = getResources().getString(R.string.ok);
                cancellable = true;
            } else if(event.getKey() != null && event.getKey().equalsIgnoreCase(AppConstants.LIMIT_EXCEEDED)){
                title = "" ;
                message = getString(R.string.payment_password_limit_exceeded_for_the_day) ;
                buttonText = getString(R.string.ok);
                cancellable = true;
            } else if(event.getKey() != null && event.getKey().equalsIgnoreCase(AppConstants.CUSTOMER_DOES_NOT_HAVE_ENOUGH_CREDITS)){
                message = getString(R.string.not_enough_points) ;
            } else if(event.getKey() != null && event.getKey().equalsIgnoreCase(AppConstants.CARD_GOT_BILLED_PAYMENT_DID_NOT_GO_THROUGH)){
                message = getString(R.string.card_got_billed_payment_did_not_go_through) ;
            } else if (event.getKey() != null && event.getKey().equalsIgnoreCase("mcash_account_validation_timeout")) {
                // The timeout, duplicate, ongoing, out-of-service and too-busy branches also
                // remove reload_amount_in_points; the other branches leave it saved.
                message = getString(R.string.time_out_error_message) ;

                hideLoading();
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();
            } else if(event.getKey() != null && event.getKey().equalsIgnoreCase(AppConstants.M_CASH_DISABLED)){
                message = getString(R.string.m_cash_disabled_message) ;
            } else if (event.getKey() != null && event.getKey().equalsIgnoreCase("duplicate_reload")) {
                message = getString(R.string.duplicate_reload_message) ;
                hideLoading();
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();
            } else if (event.getKey() != null && event.getKey().equalsIgnoreCase(AppConstants.ONGOING_RELOAD_REQUEST_FOUND)) {
                message = getString(R.string.ongoing_reload_request_found) ;
                hideLoading();
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();
            } else if (event.getKey() != null && event.getKey().equalsIgnoreCase(AppConstants.OUT_OF_SERVICE)) {
                message = getString(R.string.out_of_service_message) ;
                hideLoading();
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();
            } else if (event.getKey() != null && event.getKey().equalsIgnoreCase("too_busy")) {
                message = getString(R.string.rmq_busy_message) ;
                hideLoading();
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();
            } else if(event.getKey() != null && event.getKey().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)){
                // Maintenance replaces the error dialog, so this branch returns before the shared
                // dialog.
                openMaintenance("");
                return;
            } else if(event.getKey() != null && event.getKey().equalsIgnoreCase(AppConstants.INVALID_UTIL_ACC_NUMBER)){
                message = "Invalid utility account number." ;
                buttonText = getResources().getString(R.string.ok);
                cancellable = false;
            } else if(event.getKey() != null && event.getKey().equalsIgnoreCase(AppConstants.FAILURE)){
                message = getString(R.string.default_error_message);
                buttonText = getResources().getString(R.string.ok);
                cancellable = false;
            } else if (event.getKey() != null && event.getKey().equalsIgnoreCase(AppConstants.ERROR)) {
                // An error with an ApiError payload can show a dialog for known error codes, and
                // then returns. Otherwise it replaces the common message whenever the payload has
                // text.
                if (event.getValue() != null) {
                    // Error codes are compared with the values of string resources rather than
                    // constants. A matched code shows its own dialog and returns; for an unmatched
                    // code the payload message, when non-empty, goes to the shared dialog.
                    ApiError error = (ApiError) event.getValue();

                    if(error.getCode().equalsIgnoreCase(getString(R.string.duplicate_request_another_mCash_transaction_is_in_progress)) ||
                            error.getCode().equalsIgnoreCase(getString(R.string.customer_exceeds_maximum_transaction_limit_per_day))) {
                        showErrorDialog(this, null, error.getMessage(), getResources().getString(R.string.ok), null, null, false, 0, false, 0,false);
                        return;
                    } else if (error.getCode().equalsIgnoreCase(getString(R.string.less_than_minimum_transaction_limit))) {
                        showErrorDialog(this, null, "Less than minimum transaction limit", getResources().getString(R.string.ok), null, null, false, 0, false, 0,false);
                        return;
                    } else if(error.getCode().equalsIgnoreCase(getString(R.string.mCash_customer_is_not_registered_or_his_wallet_is_inactive)) ||
                            error.getCode().equalsIgnoreCase(getString(R.string.customer_wallet_not_found)) || error.getCode().equalsIgnoreCase(getString(R.string.utility_wallet_not_active))) {
                        showErrorDialog(this, null, error.getMessage(), getResources().getString(R.string.ok), null, null, false, 0, false, 0,false);
                        return;
                    } else if (error.getCode().equalsIgnoreCase(getString(R.string.invalid_utility_account_number))) {
                        showErrorDialog(this, null, "Invalid utility account number.", getResources().getString(R.string.ok), null, null, false, 0, false, 0,false);
                        return;
                    } else if (error.getCode().equalsIgnoreCase(getString(R.string.maximum_account_limit_exceeds))) {
                        showErrorDialog(this, null, error.getMessage(), getString(R.string.ok), null, null, false, 0, false, 0,false);
                        return;
                    }else if (error.getCode().equalsIgnoreCase(getString(R.string.customer_does_not_have_enough_balance)) ||
                            error.getCode().equalsIgnoreCase(getString(R.string.customer_wallet_is_locked)) ||
                            error.getCode().equalsIgnoreCase(getString(R.string.request_parameter_validation_failed)) ||
                            error.getCode().equalsIgnoreCase(getString(R.string.platform_failure_an_error_has_occurred_while_processing_the_request)) ||
                            error.getCode().equalsIgnoreCase(getString(R.string.customers_maximum_per_day_transaction_limit_exceeds)) ||
                            error.getCode().equalsIgnoreCase(getString(R.string.invalid_account_number_error))) {
                        showErrorDialog(this, null, error.getMessage(), getResources().getString(R.string.ok), null, null, false, 0, false, 0,false);
                        return;
                    }

                    if (error.getMessage() != null && !error.getMessage().equalsIgnoreCase("")) {
                        message = error.getMessage();
                        buttonText = getResources().getString(R.string.ok);
                        cancellable = false;
                    }
                }
            } else if (event.getKey() != null && event.getKey().equalsIgnoreCase(AppConstants.INVALID_PROMO_CODE) ||
                    event.getKey() != null && event.getKey().equalsIgnoreCase(AppConstants.PROMOTION_EXPIRED) ||
                    event.getKey() != null && event.getKey().equalsIgnoreCase(AppConstants.PROMOTION_UPCOMING) ||
                    (event.getKey() != null && event.getKey().equalsIgnoreCase(AppConstants.PROMO_CODE_ALREADY_APPLIED))) {
                // Promo errors appear as an inline error on the promo field instead of a dialog,
                // so the user can edit the code and pay again.
                hideLoading();
                CryptoUtils.showFieldError(promoInputLayout, getResources().getString(R.string.invalid_promo_code), errorLayout, PaymentMethodsActivity.this);
                return;
            } else if(event.getKey() != null && event.getKey().equalsIgnoreCase(AppConstants.INSUFFICIENT_FUNDS)){
                message = getString(R.string.insufficient_funds) ;
            }
            // Title stays null unless a branch set it; the limit-exceeded branch sets an empty
            // title.
            showErrorDialog(this, title, message, buttonText, null, null, cancellable, 0, false, 0,false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostTransactionDirectAmountPayWebJobCompletedEvent(final Article article) {

        hideLoading();
        // status and message feed only the analytics event; the text the user sees is
        // dialogMessage, so a branch can report one text and show another.
        String status = "Fail" ;
        String message = "" ;

        if(article.getName() != null && article.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            hideLoading();
            openPaymentResult(true, article.getIcon(), article.getPath(), article.getSummary(), article.isFeatured(), article.getPayload());
            status = "Success" ;
        }
        else {
            String title = null ;
            String dialogMessage = getString(R.string.default_error_message);
            String buttonText = getResources().getString(R.string.ok);
            Boolean cancellable = false;
            // Only the BLOCKED and promo branches give the dialog a callback; every other dialog
            // just closes.
            DialogCallback callback = null ;
            // Branches that show their own dialog, or none at all, clear this flag
            boolean showCommonDialog = true;

            // A null name matches no branch and falls through to the default error.
            if(article.getName() != null && article.getName().equalsIgnoreCase("BLOCKED")){
                hideLoading();
                message = getString(R.string.please_try_the_payment_again) ;
                title = "";
                dialogMessage = getString(R.string.please_try_the_payment_again);
                buttonText = getResources().getString(R.string.ok);
                cancellable = true;

                // For BLOCKED, pressing OK starts a fresh gateway session through
                // enqueuePaymentJobInternal instead of resending the old request.
                callback = new DialogCallback() {
                    @Override
                    public void onPositiveClick() {
                        enqueuePaymentJobInternal();
                    }

                    @Override
                    public void onNegativeClick() {
                    }
                };
            }

            else if (article.getName() != null && article.getName().equalsIgnoreCase("postpaid_mobile_number")) {
                message = getString(R.string.postpaid_on_prepaid_message) ;
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();
                hideLoading();
                title = getString(R.string.post_paid_number);
                dialogMessage = getString(R.string.postpaid_on_prepaid_message);
                buttonText = getResources().getString(R.string.ok);
                cancellable = true;
            }

            else if(article.getName() != null && article.getName().equalsIgnoreCase("invalid_account_number")){
                message = getString(R.string.postpaid_on_prepaid_message) ;
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();
                hideLoading();
                title = getString(R.string.invalid_account_number);
                dialogMessage = getString(R.string.postpaid_on_prepaid_message);
                buttonText = getResources().getString(R.string.ok);
                cancellable = true;
            } else if(article.getName() != null && article.getName().equalsIgnoreCase(AppConstants.LIMIT_EXCEEDED)){
                message = getString(R.string.payment_password_limit_exceeded_for_the_day) ;
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();
                hideLoading();
                title = "";
                dialogMessage = getString(R.string.payment_password_limit_exceeded_for_the_day);
                buttonText = getResources().getString(R.string.ok);
                cancellable = true;
            }else if(article.getName() != null && article.getName().equalsIgnoreCase(AppConstants.INVALID_PASSWORD)){
                message = getString(R.string.check_account_password_and_try_again) ;
                hideLoading();
                title = getString(R.string.invalid_account_password);
                dialogMessage = getString(R.string.check_account_password_and_try_again);
                buttonText = getResources().getString(R.string.ok);
                cancellable = false;
            }else if (article.getName() != null && article.getName().equalsIgnoreCase(AppConstants.M_CASH_DISABLED)) {
                message = getString(R.string.m_cash_disabled_message) ;
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.commit();
                hideLoading();
                dialogMessage = getString(R.string.m_cash_disabled_message);
            }else if(article.getName() != null && article.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)){
                hideLoading();
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();
                openMaintenance("");
                // Maintenance, invalid token, the fixed-text card failures, ERROR with a payload
                // and the promo prompt all clear showCommonDialog, so no second dialog follows
                // their own handling.
                showCommonDialog = false;
            } else if(article.getName() != null && article.getName().equalsIgnoreCase(AppConstants.OUT_OF_SERVICE)){
                hideLoading();
                message = getString(R.string.out_of_service_message) ;
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();
                dialogMessage = getString(R.string.out_of_service_message);
            }else if(article.getName() != null && article.getName().equalsIgnoreCase("too_busy")){
                hideLoading();
                message = getString(R.string.rmq_busy_message) ;
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();
                dialogMessage = getString(R.string.rmq_busy_message);
            }else if(article.getName() != null && article.getName().equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                hideLoading();
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();
                // An invalid token sends the user back to the splash screen and finishes this
                // activity after clearing both saved reload keys.
                startActivity(new Intent(this, SplashActivity.class));
                finish();
                showCommonDialog = false;
            } else if (article.getName() != null && article.getName().equalsIgnoreCase("mcash_account_validation_timeout")) {
                hideLoading();
                message = getString(R.string.time_out_error_message) ;
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();
                dialogMessage = getString(R.string.time_out_error_message);
            }else if (article.getName() != null && article.getName().equalsIgnoreCase("duplicate_reload")) {
                hideLoading();
                message = getString(R.string.duplicate_reload_message) ;
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();
                dialogMessage = getString(R.string.duplicate_reload_message);
            } else if (article.getName() != null && article.getName().equalsIgnoreCase(AppConstants.INVALID_UTIL_ACC_NUMBER)) {
                hideLoading();
                message = getString(R.string.invalid_account_number) ;
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.commit();
                dialogMessage = getString(R.string.invalid_account_number);
            } else if (article.getName() != null && article.getName().equalsIgnoreCase(AppConstants.ONGOING_RELOAD_REQUEST_FOUND)) {
                hideLoading();
                message = getString(R.string.ongoing_reload_request_found) ;
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();
                dialogMessage = getString(R.string.ongoing_reload_request_found);
            }else if(article.getName() != null && article.getName().equalsIgnoreCase(AppConstants.INSUFFICIENT_FUNDS)) {
                hideLoading();
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();
                // The insufficient-funds, declined, expired, timed-out and acquirer branches show
                // fixed English text in their own dialog and copy the same text into the analytics
                // message.
                showErrorDialog(this, null, "Transaction declined due to insufficient funds.",  getResources().getString(R.string.ok), null, null, false, 0, false, 0,false);
                message = "Transaction declined due to insufficient funds." ;
                showCommonDialog = false;
            }else if(article.getName() != null && article.getName().equalsIgnoreCase(AppConstants.DECLINED)) {
                hideLoading();
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.commit();
                showErrorDialog(this, null, "Your payment has been declined. Please check with your bank.",  getResources().getString(R.string.ok), null, null, false, 0, false, 0,false);
                message = "Your payment has been declined. Please check with your bank." ;
                showCommonDialog = false;
            }else if(article.getName() != null && article.getName().equalsIgnoreCase(AppConstants.EXPIRED_CARD)) {
                hideLoading();
                showErrorDialog(this, null, "Your card is expired. Please use a valid credit/debit card.",  getResources().getString(R.string.ok), null, null, false, 0, false, 0,false);
                message = "Your card is expired. Please use a valid credit/debit card." ;
                showCommonDialog = false;
            }else if(article.getName() != null && article.getName().equalsIgnoreCase(AppConstants.TIMED_OUT)) {
                hideLoading();
                showErrorDialog(this, null, "Connection timed out. Please try again.",  getResources().getString(R.string.ok), null, null, false, 0, false, 0,false);
                message = "Connection timed out. Please try again." ;
                showCommonDialog = false;
            }else if(article.getName() != null && article.getName().equalsIgnoreCase(AppConstants.ACQUIRER_SYSTEM_ERROR)) {
                hideLoading();
                showErrorDialog(this, null, "Your card transaction has been declined. Please check with your bank and retry again.",  getResources().getString(R.string.ok), null, null, false, 0, false, 0,false);
                message = "Your card transaction has been declined. Please check with your bank and retry again." ;
                showCommonDialog = false;
            }else if (article.getName() != null && article.getName().equalsIgnoreCase(AppConstants.FAILURE)) {
                hideLoading();
                message = getString(R.string.default_error_message);
            } else if (article.getName() != null && article.getName().equalsIgnoreCase(AppConstants.ERROR)) {
                hideLoading();
                // Without a payload the shared dialog shows the default error. With a payload, the
                // ApiError's code picks the dialog and the analytics message starts as the payload
                // text.
                if (article.getPayload() != null) {
                    ApiError error = (ApiError) article.getPayload();

                    message = error.getMessage() ;
                    showCommonDialog = false;
                    if(error.getCode().equalsIgnoreCase(getString(R.string.duplicate_request_another_mCash_transaction_is_in_progress)) ||
                            error.getCode().equalsIgnoreCase(getString(R.string.customer_exceeds_maximum_transaction_limit_per_day))) {
                        showErrorDialog(this, null, error.getMessage(), getResources().getString(R.string.ok), null, null, false, 0, false, 0,false);
                    } else if (error.getCode().equalsIgnoreCase(getString(R.string.less_than_minimum_transaction_limit))) {
                        showErrorDialog(this, null, "Less than minimum transaction limit.", getResources().getString(R.string.ok), null, null, false, 0, false, 0,false);
                    } else if(error.getCode().equalsIgnoreCase(getString(R.string.mCash_customer_is_not_registered_or_his_wallet_is_inactive)) ||
                            error.getCode().equalsIgnoreCase(getString(R.string.customer_wallet_not_found)) ||
                            error.getCode().equalsIgnoreCase(getString(R.string.utility_wallet_not_active))) {
                        showErrorDialog(this, null, error.getMessage(), getResources().getString(R.string.ok), null, null, false, 0, false, 0,false);
                    } else if (error.getCode().equalsIgnoreCase(getString(R.string.invalid_utility_account_number))) {
                        showErrorDialog(this, null, "Invalid utility account number.", getResources().getString(R.string.ok), null, null, false, 0, false, 0,false);
                        message = "Invalid utility account number." ;
                    } else if (error.getCode().equalsIgnoreCase(getString(R.string.maximum_account_limit_exceeds)) ||
                            error.getCode().equalsIgnoreCase(getString(R.string.customer_does_not_have_enough_balance)) ||
                            error.getCode().equalsIgnoreCase(getString(R.string.customer_wallet_is_locked)) ||
                            error.getCode().equalsIgnoreCase(getString(R.string.request_parameter_validation_failed)) ||
                            error.getCode().equalsIgnoreCase(getString(R.string.platform_failure_an_error_has_occurred_while_processing_the_request)) ||
                            error.getCode().equalsIgnoreCase(getString(R.string.customers_maximum_per_day_transaction_limit_exceeds)) ||
                            error.getCode().equalsIgnoreCase(getString(R.string.invalid_account_number_error))) {
                        showErrorDialog(this, null, error.getMessage(), getResources().getString(R.string.ok), null, null, false, 0, false, 0,false);
                    } else if (selectedPaymentMethod.isAccount()) {
                        if (error.getMessage() == null || error.getMessage().equalsIgnoreCase("")) {
                            message = getString(R.string.justpay_default_error_message) ;
                            showErrorDialog(this, null, getString(R.string.justpay_default_error_message), getResources().getString(R.string.ok), null, null, false, error.getErrorType(), true, selectedPaymentMethod.getAccountDetails().getId(),false);
                        } else {
                            showErrorDialog(this, null, error.getMessage(), getResources().getString(R.string.ok), null, null, false, error.getErrorType(), true, selectedPaymentMethod.getAccountDetails().getId(),false);
                            message = error.getMessage() ;
                        }
                    } else {
                        if (error.getMessage() == null || error.getMessage().equalsIgnoreCase("")) {
                            message = getString(R.string.default_error_message) ;
                            showErrorDialog(this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, false, 0, false, 0,false);
                        } else {
                            showErrorDialog(this, null, error.getMessage(), getResources().getString(R.string.ok), null, null, false, 0, false, 0,false);
                            message = error.getMessage() ;
                        }
                    }
                } else {
                    message = getString(R.string.default_error_message);
                }
            } else if (article.getName() != null && article.getName().equalsIgnoreCase(AppConstants.INVALID_PROMO_CODE) ||
                    article.getName() != null && article.getName().equalsIgnoreCase(AppConstants.PROMOTION_EXPIRED) ||
                    article.getName() != null && article.getName().equalsIgnoreCase(AppConstants.PROMOTION_UPCOMING) ||
                    (article.getName() != null && article.getName().equalsIgnoreCase(AppConstants.PROMO_CODE_ALREADY_APPLIED))) {
                hideLoading();
                String prompt;
                String buttonName = getString(R.string.pay_without_promo);

                if (article.getName().equalsIgnoreCase(AppConstants.INVALID_PROMO_CODE)) {
                    message = getString(R.string.promo_code_invalid);
                    title = getString(R.string.invalid);
                    prompt = getString(R.string.promo_code_invalid);
                } else if (article.getName().equalsIgnoreCase(AppConstants.PROMOTION_EXPIRED)) {
                    message = getString(R.string.promo_code_expired);
                    title = getString(R.string.expired);
                    prompt = getString(R.string.promo_code_expired);
                } else if (article.getName().equalsIgnoreCase(AppConstants.PROMOTION_UPCOMING)) {
                    message = getString(R.string.promo_upcoming);
                    title = getString(R.string.upcoming);
                    prompt = getString(R.string.promo_upcoming);
                } else {
                    message = getString(R.string.already_applied);
                    title = getString(R.string.already_applied);
                    prompt = getString(R.string.already_applied);
                }

                callback = new DialogCallback() {
                    @Override
                    public void onPositiveClick() {
                        showLoading();
                        // Retries with an empty promo code. Amount and session id come from
                        // challengeResult saved by the last ConnectionSettings event, and the
                        // article's url, icon, path and summary are used as product id, product
                        // type, number and product.
                        retryPayment(challengeResult.getPort(), challengeResult.getPassword(), article.getUrl(), article.getIcon(), article.getPath(), "", article.getSummary(),paymentPassword);
                    }

                    @Override
                    public void onNegativeClick() {
                    }
                };

                showWarningDialog(this, title, prompt, buttonName, true, 10000, callback);
                showCommonDialog = false;
            } else {
                hideLoading();
                message = getString(R.string.default_error_message);
                preferencesEditor.commit();
            }

            if (showCommonDialog) {
                showErrorDialog(this, title, dialogMessage, buttonText, null, callback, cancellable, 0, false,0,false);
            }
        }

        // Any exception here, such as an empty reloadItems list, is swallowed so that analytics
        // never interrupts the payment result handling.
        try {
            JSONObject paymentResultObject = new JSONObject();
            paymentResultObject.put("Status", status);
            paymentResultObject.put("Error Message", message);
            paymentResultObject.put("Payment Method", CryptoUtils.getPaymentMethodName(selectedPaymentMethod,this));
            paymentResultObject.put("Telco", CryptoUtils.getTelcoName(reloadItems.get(0).getMobileNumber(),preferences));
            paymentResultObject.put("Value", reloadItems.get(0).getAmount());

            // Sends a Branch PURCHASE event carrying the same five fields as the JSON object
            // above.
            new io.branch.referral.util.BranchEvent(io.branch.referral.util.BRANCH_STANDARD_EVENT.PURCHASE)
                    .addCustomDataProperty("Status", status)
                    .addCustomDataProperty("Error Message", message)
                    .addCustomDataProperty("Payment Method", CryptoUtils.getPaymentMethodName(selectedPaymentMethod,this))
                    .addCustomDataProperty("Telco", CryptoUtils.getTelcoName(reloadItems.get(0).getMobileNumber(),preferences))
                    .addCustomDataProperty("Value", reloadItems.get(0).getAmount())
                    .logEvent(this);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onStart() {

        super.onStart();
        try {
            // Registering from onStart pairs with unregistering in onStop; any failure to register
            // is ignored.
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
        }
        // onStop cancelled the countdown, so it is started again while the promo dialog is still
        // showing; CountDownTimer.start runs the full timeout again from the beginning.
        if (warningDialog != null && warningDialog.isShowing() && countDownTimer != null) {
            countDownTimer.start();
        }
    }

    @Override
    protected void onStop() {

        super.onStop();
        cancelCountDownTimer();
        // After this, events posted while the activity is stopped are not delivered to these
        // subscribers.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        cancelCountDownTimer();
        // The promo dialog is dismissed before the activity is destroyed so it does not outlive
        // its window; its dismiss listener also cancels the timer and hides loading.
        if (warningDialog != null && warningDialog.isShowing()) {
            warningDialog.dismiss();
        }
        super.onDestroy();
    }

    private void checkMinimumAmountAndAuthenticate(int count) {
        // The minimum comes from preferences, with "0" as the default. Example: a minimum of "100"
        // and a reloadAmount of "50.0" shows "minimum amount is" followed by the currency text and
        // 100, and stops.
        double minimumAmount = Double.parseDouble(preferences.getString(AppConstants.BULK_RELOAD_MIN_AMOUNT, "0"));

        // Loyalty points skip the minimum check; every other method must reach the minimum.
        if (selectedPaymentMethod.isLoyaltyPoints()
                || Double.parseDouble(reloadAmount) >= minimumAmount) {

            // The promo code is captured here, before authentication, because the submit methods
            // read the promoCode field afterwards.
            if (promoInputLayout.getEditText().getText() != null && promoInputLayout.getEditText().getText().length() > 0) {
                promoCode = promoInputLayout.getEditText().getText().toString();
            }
            authenticateUser();
        } else {
            // %.0f rounds half up, so a minimum of 99.5 is displayed as 100.
            showErrorDialog(this, "", getString(R.string.minimum_amount_is) + " " + getResources().getString(R.string.lkr) + " " + String.format("%.0f", minimumAmount), getResources().getString(R.string.ok), null, null, false, 0, false, 0,false);
        }
    }

    /**
     * Starts a card payment from a new gateway session: token type 1 uses MpgSessionJob2 and other
     * types MpgSessionJob with the gateway type. The session result arrives as
     * CreatePaymentGatewaySessionEvent.
     */
    private void enqueuePaymentJobInternal() {
        if (requiresNetwork()) {
            if (selectedPaymentMethod.getTokenType() == 1) {
                jobManager.addJobInBackground(new MpgSessionJob2(selectedPaymentMethod.getPrefix()));
            } else {
                jobManager.addJobInBackground(new MpgSessionJob(selectedPaymentMethod.getPrefix(),AppConstants.PAYMENT_GATEWAY_TYPE));
            }

            showLoading();
        } else {
            showSnackbar(payButton, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Resumes a card payment whose gateway ids were saved in preferences. The saved values are
     * removed right after they are read, so a second call would send empty ids. The saved ids and
     * currency are passed on to submitReloadPayment.
     */
    public void restorePendingPayment() {
        showLoading();

        sessionId = preferences.getString(AppConstants.SESSION_ID, "");
        orderId = preferences.getString(AppConstants.ORDER_ID, "");
        transactionId = preferences.getString(AppConstants.TRANSACTION_ID, "");
        reloadAmount = preferences.getString(AppConstants.AMOUNT, "");
        currency = preferences.getString(AppConstants.CURRENCY, "");

        preferencesEditor.remove(AppConstants.SESSION_ID);
        preferencesEditor.remove(AppConstants.ORDER_ID);
        preferencesEditor.remove(AppConstants.TRANSACTION_ID);
        preferencesEditor.remove(AppConstants.AMOUNT);
        preferencesEditor.remove(AppConstants.CURRENCY);
        preferencesEditor.commit();

        // Unlike retryPayment, this passes challengeByPass true together with the restored order
        // id, transaction id and currency, with an empty request id.
        submitReloadPayment(reloadAmount, sessionId, product.getOrder() + "", defaultProductTypeText, accountOrMobileNumber, promoCode,defaultProductTypeText,paymentPassword,"",orderId,transactionId, currency,true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Result of the device credential prompt that authenticateUser starts. On RESULT_OK the
        // method flags are checked in the same order as in onPasswordEntered; the first true flag
        // decides which submit method runs.
        if (requestCode == AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {

                String cardId = preferences.getString(AppConstants.SELECTED_CARD_ID, "");

                if (selectedPaymentMethod.isLoyaltyPoints()) {
                    submitLoyaltyPayment(reloadAmount, product.getOrder() + "", defaultProductTypeText, accountOrMobileNumber, promoCode, defaultProductTypeText, paymentPassword);
                } else if (selectedPaymentMethod.isInAppCredits()) {
                    submitInAppCreditPayment(reloadAmount, product.getOrder() + "", defaultProductTypeText, accountOrMobileNumber, promoCode, defaultProductTypeText, paymentPassword);
                } else if (selectedPaymentMethod.isAccount()) {
                    submitJustPayPayment(reloadAmount, product.getOrder() + "", defaultProductTypeText, accountOrMobileNumber, promoCode, defaultProductTypeText, paymentPassword);
                } else if (selectedPaymentMethod.isWallet()) {
                    submitMobileCashPayment(reloadAmount, product.getOrder() + "", defaultProductTypeText, accountOrMobileNumber, promoCode, defaultProductTypeText, paymentPassword);
                } else if (selectedPaymentMethod.isRefundedMoney()) {
                    submitCardPayment(reloadAmount, product.getOrder() + "", defaultProductTypeText, accountOrMobileNumber, promoCode, defaultProductTypeText, paymentPassword);
                } else if (selectedPaymentMethod.isCardRefundedMoney()) {
                    submitAccountPayment(reloadAmount, product.getOrder() + "", defaultProductTypeText, accountOrMobileNumber, promoCode, defaultProductTypeText, paymentPassword);
                } else if (selectedPaymentMethod.isAccountRefundedMoney()) {
                    submitBankAccountPayment(reloadAmount, product.getOrder() + "", defaultProductTypeText, accountOrMobileNumber, promoCode, defaultProductTypeText, paymentPassword);
                } else {
                    // Plain cards use the card id saved before the prompt; an empty saved id falls
                    // back to the selection's card id inside submitStandardPayment.
                    submitStandardPayment(reloadAmount, cardId, product.getOrder() + "", defaultProductTypeText, accountOrMobileNumber, promoCode, defaultProductTypeText, paymentPassword);
                }

            }
            // The saved card id and loyalty flag are removed whether or not the user confirmed, so
            // a cancelled prompt leaves nothing behind.
            preferencesEditor.remove(AppConstants.SELECTED_CARD_ID);
            preferencesEditor.remove(AppConstants.IS_LOYALTY);
            preferencesEditor.commit();
        } else if (requestCode == 69
                || requestCode == 70) {
            refreshPaymentOptions(false);
        }

        // A separate check from the chain above: returning from the payment result screen closes
        // this activity with RESULT_OK.
        if (requestCode == AppConstants.REQUEST_CODE_PAYMENT_RESULT_ACTIVITY) {
            setResult(RESULT_OK);
            finish();
        }
    }

    private void updatePayButtonState(){
        // The pay button is enabled exactly when a method is selected, which protects the pay
        // click, whose handler reads selectedPaymentMethod without a check.
        if (selectedPaymentMethod != null) {
            payButton.setEnabled(true);
            payButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        } else {
            payButton.setEnabled(false);
            payButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }
    }

    private void submitStandardPayment(final String cardAmount, final String cardId, final String productId, final String productType, final String accountOrMobileNumber, final String promoCode, final String productTypeText,final String password) {

        // Clearing the last challenge result means a later promo retry only finds values from a
        // new ConnectionSettings event.
        challengeResult = null ;
        String cId = cardId;
        if (cardId.equalsIgnoreCase("")) {
            cId = selectedPaymentMethod.getCardId();
        }

        if (requiresNetwork()) {
            showLoading();
            // The challenge amount is the sum of all reload item amounts, not the amount argument.
            // Example: items "100" and "50" send "150.0".
            double amount = 0.0;
            for (CardInfo cardInfo : reloadItems) {
                amount += Double.parseDouble(cardInfo.getAmount());
            }
            // The job receives the paymentPassword field rather than the password argument; both
            // call paths pass that same field.
            jobManager.addJobInBackground(new ChallengeJob(String.valueOf(amount), cId, productId, productType, accountOrMobileNumber, promoCode, productTypeText, paymentPassword));
        } else {
            hideLoading();
            showSnackbar(payButton, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Sends a payment with empty request, order and transaction ids, an empty currency and
     * challengeByPass false.
     */
    private void retryPayment(final String amount, final String sessionId, final String productId, final String productType, final String accountOrMobileNumber, final String promocode, final String product,final String password) {

        submitReloadPayment(amount, sessionId, productId, productType, accountOrMobileNumber, promocode, product,password,"","","", "",false);
    }

    private void submitReloadPayment(final String amount, final String sessionId, final String productId, final String productType, final String accountOrMobileNumber, final String promoCode, final String productTypeText,final String password,final String requestId,final String orderId,final String transactionId, final String currency, final Boolean challengeByPass) {

        // Wrapped in runOnUiThread so the loading indicator and snackbar are touched on the main
        // thread whatever thread calls in.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading();

                String sId = sessionId;
                // With no gateway session id, the selected card id is sent in its place.
                if (sessionId.equalsIgnoreCase("")) {
                    sId = selectedPaymentMethod.getCardId();
                }

                if (requiresNetwork()) {
                    // The fee depends on the selection. Token type 1 reads a preference in cents
                    // and divides by 100, for example "250" gives 2.5; token type 2 and the card
                    // refunded entry use CryptoUtils.getCardReloadFee; every other method adds no
                    // fee.
                    double cardRefundFee = 0.0;
                    if (selectedPaymentMethod != null && selectedPaymentMethod.getTokenType() == 1) {
                        cardRefundFee = Double.parseDouble(preferences.getString("prepaid_package_payment_fee_boc", "0")) / 100;
                    } else if ((selectedPaymentMethod != null && selectedPaymentMethod.getTokenType() == 2) ||
                                selectedPaymentMethod != null && selectedPaymentMethod.isCardRefundedMoney()) {
                        cardRefundFee = CryptoUtils.getCardReloadFee(accountOrMobileNumber, preferences);
                    }

                    final CardInfo cardInfo = reloadItems.get(0);
                    final ItemInfo itemInfo = cardInfo.getProduct();
                    // Only the first reload item is charged. Its product key holds cents, for
                    // example "10000" gives 100.0, and the job receives both that amount and the
                    // amount plus fee, 102.5 with the fee above.
                    final double amount_ = Double.parseDouble(itemInfo.getKey()) / 100;

                    CryptoUtils.logEvent(TAG, "reload_payment_fee_check_api_values", amount_ + "", cardRefundFee + "",0);

                    // A zero fee is reported to the server through PostExceptionLogJob with the
                    // amount and fee, but the payment still goes ahead.
                    if (cardRefundFee == 0.0) {
                        final String mobileNumber = preferences.getString(AppConstants.USER_MOBILE_NUMBER, "");
                        jobManager.addJobInBackground(new PostExceptionLogJob(mobileNumber, "Reload CC Fee- Pay API","Reload Amount: " + amount_ + ", Fee Amount: " + cardRefundFee));
                    }

                    // The number is reduced to its digits before sending, so "12-34 56" becomes
                    // "123456".
                    jobManager.addJobInBackground(new CardPaymentJob2(String.valueOf(amount_), sId, String.valueOf(itemInfo.getOrder()), productType, cardInfo.getMobileNumber().replaceAll("[^0-9]", ""), promoCode, String.valueOf(cardInfo.getProductId()), password, requestId, orderId, transactionId, currency, challengeByPass, amount_ + cardRefundFee,0));
                } else {
                    hideLoading();
                    showSnackbar(payButton, getString(R.string.no_internet_connetion));
                }
            }
        });
    }

    /**
     * Pays the first reload item with loyalty points through LpgPayJob. The product key is
     * converted from cents as in submitReloadPayment, and labelAmount is sent as the displayed
     * total.
     */
    public void submitLoyaltyPayment(final String amount, final String productId, final String productType, final String accountOrMobileNumber, final String promoCode, final String productTypeText,final String password) {

        if (requiresNetwork()) {

            final CardInfo cardInfo = reloadItems.get(0);
            final ItemInfo pointsItemInfo = cardInfo.getProduct();

            double amount_ = Double.parseDouble(pointsItemInfo.getKey()) / 100;
            jobManager.addJobInBackground(new LpgPayJob(String.valueOf(amount_), String.valueOf(pointsItemInfo.getOrder()), productType, cardInfo.getMobileNumber().replaceAll("[^0-9]", ""), promoCode, productTypeText, password, labelAmount,0,""));
            showLoading();

        } else {
            hideLoading();
            showSnackbar(payButton, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Same shape as submitLoyaltyPayment, but for in-app credits through PaymentJob.
     */
    public void submitInAppCreditPayment(final String amount, final String productId, final String productType, final String accountOrMobileNumber, final String promoCode, final String productTypeText,final String password) {

        if (requiresNetwork()) {

            final CardInfo cardInfo = reloadItems.get(0);
            final ItemInfo pointsItemInfo = cardInfo.getProduct();

            double amount_ = Double.parseDouble(pointsItemInfo.getKey()) / 100;
            jobManager.addJobInBackground(new PaymentJob(String.valueOf(amount_), String.valueOf(pointsItemInfo.getOrder()), productType, cardInfo.getMobileNumber().replaceAll("[^0-9]", ""), promoCode, productTypeText, password, labelAmount,0));
            showLoading();

        } else {
            hideLoading();
            showSnackbar(payButton, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Rebuilds every payment list from preferences and the payment config, then updates adapters,
     * fee text and the pay button. Only a true argument re-runs the default selection; otherwise
     * the current selection is kept.
     */
    private void refreshPaymentOptions(boolean shouldResetSelection) {

        // The add rows are hidden unless their preference is true.
        if (preferences.getBoolean(AppConstants.ADD_ACCOUNTS_ENABLED, false)){
            addAccountLayout.setVisibility(View.VISIBLE);
        } else {
            addAccountLayout.setVisibility(View.GONE);
        }

        if (preferences.getBoolean(AppConstants.ADD_CARD_ENABLED, false)){
            addCardLayout.setVisibility(View.VISIBLE);
        } else {
            addCardLayout.setVisibility(View.GONE);
        }

        boolean isAccountsEnabled = true;
        boolean isCardsEnabled = true;
        boolean isAppCreditsEnabled = true;
        boolean isPointsEnabled = true;
        boolean isEzCashEnabled = true;

        // A null config leaves every method enabled. A disabled accounts or cards section is only
        // hidden here; nothing in this method shows it again.
        final PaymentConfig paymentConfig = CryptoUtils.getPaymentConfig(1, this);

        if (paymentConfig != null) {
            isCardsEnabled = paymentConfig.isBocPaymentsEnabled();
            isAccountsEnabled = paymentConfig.isJustPayPaymentsEnabled();
            isAppCreditsEnabled = paymentConfig.isInAppPaymentsEnabled();
            isPointsEnabled = paymentConfig.isPaymasterPointsPaymentsEnabled();
            isEzCashEnabled = paymentConfig.isEzcashPaymentsEnabled();
        }

        if (isEzCashEnabled) {
            mobileCashLayout.setVisibility(View.VISIBLE);
        } else {
            mobileCashLayout.setVisibility(View.GONE);
        }

        if (!isAccountsEnabled) {
            accountsLayout.setVisibility(View.GONE);
        }

        if (!isCardsEnabled) {
            cardsLayout.setVisibility(View.GONE);
        }

        double totalAmount = 0;

        // Sum of item amounts, used for every balance check below. Fees are added only for the
        // refunded entries.
        for (CardInfo cardInfo : reloadItems) {
            totalAmount += Double.parseDouble(cardInfo.getAmount());
        }

        // Cards and accounts are both parsed into PaymentCard with Gson from the JSON arrays saved
        // in preferences.
        Type type_ = new TypeToken<PaymentCard>() {
        }.getType();
        List<PaymentCard> cardsList = new ArrayList<>();
        if (isCardsEnabled) {
            try {
                String savedCardInfo = preferences.getString(AppConstants.USER_CARD_DETAILS, null);
                // A missing or malformed saved value throws and is caught, leaving the list with
                // whatever entries were parsed before the failure.
                JSONArray array_ = new JSONArray(savedCardInfo);

                for (int i = 0; i < array_.length(); i++) {
                    JSONObject jsonObject_ = array_.getJSONObject(i);
                    PaymentCard paymentCard = new Gson().fromJson(jsonObject_.toString(), type_);

                    if (isCardsEnabled) {
                        cardsList.add(paymentCard);
                    }
                }
            } catch (Exception e) {
            }

            // A refunded card entry appears only when its balance is positive. It is disabled
            // unless the balance covers the card fee plus the total; example: total 100 and fee
            // 2.5 check "102.5".
            if (CryptoUtils.getCardRefundedBalance(preferences) > 0) {
                PaymentCard refundedMoneyCard = new PaymentCard();
                refundedMoneyCard.setCardRefundedMoney(true);
                refundedMoneyCard.setDisabled(!CryptoUtils.hasEnoughCardRefundedMoney(String.valueOf(CryptoUtils.getCardReloadFee(accountOrMobileNumber, preferences) + totalAmount), this));
                cardsList.add(refundedMoneyCard);
            }
        }

        List<PaymentCard> accountList = new ArrayList<>();
        if (isAccountsEnabled) {
            try {
                String savedAccountInfo = preferences.getString(AppConstants.USER_BANK_ACCOUNTS, "");
                JSONArray accountArray = new JSONArray(savedAccountInfo);

                for (int i = 0; i < accountArray.length(); i++) {
                    JSONObject jsonObject_ = accountArray.getJSONObject(i);

                    PaymentCard paymentCard = new Gson().fromJson(jsonObject_.toString(), type_);
                    // Marked as accounts so the isAccount branches pick the account fee and the
                    // account submit path.
                    paymentCard.setAccount(true);

                    accountList.add(paymentCard);
                }
            } catch (Exception e) {
            }

            // Same rule as the refunded card entry, but using the account fee and the account
            // refunded balance.
            if (CryptoUtils.getAccountRefundedBalance(preferences) > 0) {
                PaymentCard refundedMoneyAccount = new PaymentCard();
                refundedMoneyAccount.setAccountRefundedMoney(true);
                refundedMoneyAccount.setDisabled(!CryptoUtils.hasEnoughAccountRefundedMoney(String.valueOf(CryptoUtils.getReloadJustPayFee(accountOrMobileNumber, preferences) + totalAmount), this));
                accountList.add(refundedMoneyAccount);
            }
        }

        List<PaymentCard> loyaltyList = new ArrayList<>();
        List<PaymentCard> ezCashList = new ArrayList<>();
        if (isPointsEnabled) {
            PaymentCard paymentCard = new PaymentCard();
            paymentCard.setCardId("");
            paymentCard.setCardName(getString(R.string.paymaster_points));
            paymentCard.setDefault(false);
            // Disabled when the points balance is below the total times 100; example: a total of
            // 150 needs a balance of at least 15000.
            paymentCard.setDisabled(!hasEnoughPoints(String.valueOf(totalAmount)));
            paymentCard.setWallet(false);
            paymentCard.setInAppCredits(false);
            paymentCard.setLoyaltyPoints(true);
            loyaltyList.add(loyaltyList.size(), paymentCard);
        }

        if (isAppCreditsEnabled) {
            PaymentCard paymentCard = new PaymentCard();
            paymentCard.setCardId("");
            paymentCard.setCardName(getString(R.string.in_app_credits));
            paymentCard.setDefault(false);
            paymentCard.setDisabled(!hasEnoughInAppCredit(String.valueOf(totalAmount)));
            paymentCard.setWallet(false);
            paymentCard.setInAppCredits(true);
            paymentCard.setLoyaltyPoints(false);
            loyaltyList.add(loyaltyList.size(), paymentCard);
        }

        // True when at least one account or card entry exists, counting the refunded entries.
        boolean isBulkCreditAvailable = true ;
        if (accountList.size() > 0 || cardsList.size() > 0) {
           isBulkCreditAvailable = true ;
        } else {
            isBulkCreditAvailable = false ;
        }

        // The wallet entry is added whatever the config says, and is disabled when its balance is
        // short or there is no card or account entry.
        PaymentCard walletCard = new PaymentCard();
        walletCard.setCardId("");
        walletCard.setCardName(getString(R.string.pay_by_loyalty_points));
        walletCard.setDefault(false);
        walletCard.setDisabled(!hasEnoughWalletBalance(String.valueOf(totalAmount)) || !isBulkCreditAvailable);
        walletCard.setWallet(true);
        walletCard.setInAppCredits(false);
        walletCard.setLoyaltyPoints(false);

        loyaltyList.add(loyaltyList.size(), walletCard);

        // The mobile cash entry is never disabled here; its limit is checked on the pay click
        // instead.
        if (isEzCashEnabled) {
            PaymentCard paymentCard = new PaymentCard();
            paymentCard.setCardId("");
            paymentCard.setCardName(getString(R.string.ez_cash));
            paymentCard.setDefault(false);
            paymentCard.setDisabled(false);
            paymentCard.setEZCash(true);
            ezCashList.add(ezCashList.size(), paymentCard);
        }

        if (shouldResetSelection) {
            selectDefaultPaymentMethod(accountList, cardsList, loyaltyList, ezCashList);
        }

        // The adapters receive the same reloadItems list object that this activity holds.
        mobileCashAdapter.cards = reloadItems;
        mobileCashAdapter.setPaymentMethods(ezCashList);
        mobileCashAdapter.notifyDataSetChanged();

        accountsAdapter.cards = reloadItems;
        accountsAdapter.setItems(accountList);
        accountsAdapter.notifyDataSetChanged();

        cardsAdapter.cards = reloadItems;
        cardsAdapter.setItems(cardsList);
        cardsAdapter.notifyDataSetChanged();

        pointsAdapter.savedCards = reloadItems;
        pointsAdapter.setItems(loyaltyList);
        pointsAdapter.notifyDataSetChanged();

        reloadItemsAdapter.account = selectedPaymentMethod;
        reloadItemsAdapter.notifyDataSetChanged();

        // The fee text is refreshed before the pay button state so both reflect the lists just
        // built.
        updateCardFeeView();
        updatePayButtonState();
    }

    /**
     * Recomputes the fee-inclusive total for the current selection, writes it to the pay button
     * and then rebuilds the lists. This method runs after every selection change and item edit.
     */
    private void updatePayButtonText() {

        double totalReloadAmount = 0;

        for (CardInfo cardInfo : reloadItems) {
            totalReloadAmount += Double.parseDouble(cardInfo.getAmount());
        }

        extraFeeTotal += Double.parseDouble("0");
        this.totalReloadAmount = Double.parseDouble("0") + totalReloadAmount;
        // reloadAmount becomes the plain item total without fees, as text such as "150.0".
        reloadAmount = totalReloadAmount + "" ;

        if (product != null && product.getOrder() != 0) {
            DecimalFormat df = new DecimalFormat("#.##");
            df.setRoundingMode(RoundingMode.CEILING);
            // The fee-inclusive total is rounded up to at most two decimals, for example 102.501
            // becomes 102.51. The comma is replaced because DecimalFormat uses the default
            // locale's decimal separator, and parseDouble expects a point.
            payableAmount = Double.parseDouble(df.format(getDiscountedAmount()).replace(",", "."));
            labelAmount = payableAmount;
            // The button shows two decimals in an English locale, so 152.5 displays as 152.50.
            payButton.setText(String.format(getString(R.string.payment_methods_pay_text),String.format(Locale.ENGLISH, "%.2f",payableAmount)));
        } else {
            DecimalFormat df = new DecimalFormat("#.##");
            df.setRoundingMode(RoundingMode.CEILING);
            payableAmount = Double.parseDouble(df.format(getDiscountedAmount()).replace(",", "."));
            labelAmount = payableAmount;
            payButton.setText(String.format(getString(R.string.payment_methods_pay_text),String.format(Locale.ENGLISH, "%.2f",payableAmount)));
        }

        CryptoUtils.logEvent(TAG, "reload_payment_fee_check_pay_button_text", this.payButton.getText().toString(), "",0);

        // Rebuilding here re-checks each entry's disabled state against the new totals, without
        // touching the selection.
        refreshPaymentOptions(false);
    }

    /**
     * Returns the fee-inclusive total for the current selection with logging enabled.
     */
    private Double getDiscountedAmount()  {
        return calculateDiscountedAmount(selectedPaymentMethod, true);
    }

    /**
     * Adds the fee for the given method to the item total and stores the result in labelAmount.
     * The refreshViews flag only switches the step logs; the labelAmount log and the fee view
     * update always run.
     */
    private Double calculateDiscountedAmount(PaymentCard selectedCard, boolean refreshViews) {

        if (refreshViews)
            CryptoUtils.logEvent(TAG, "get_discounted_amount_method_start", "", "",0);

        double discount_ = 0.0;
        double reloadAmountWithDiscount = 0.0;

        for (CardInfo cardInfo : reloadItems) {
            reloadAmountWithDiscount += Double.parseDouble(cardInfo.getAmount());
        }

        if (refreshViews)
            CryptoUtils.logEvent(TAG, "get_discounted_amount_method_total_amount", reloadAmountWithDiscount + "", "",0);

        try {
            if (selectedCard != null) {
                if (refreshViews)
                    CryptoUtils.logEvent(TAG, "get_discounted_amount_method_token_type", selectedCard.getTokenType() + "", "",0);

                // Token type is checked first, so any card with a type of 1 or 2 takes a card fee
                // before the refunded and account flags are looked at. Example: items 100 and 50
                // with type 1 and a fee preference of "250" give 152.5.
                if (selectedCard.getTokenType() == 1) {
                    discount_ = Double.parseDouble(preferences.getString("prepaid_package_payment_fee_boc","0")) / 100;
                } else if (selectedCard.getTokenType() == 2) {
                    discount_ = CryptoUtils.getCardReloadFee(accountOrMobileNumber, preferences);
                    // Each zero fee found here is reported through PostExceptionLogJob, so every
                    // recomputation with a zero fee sends one report.
                    if (discount_ == 0.0) {
                        final String mobileNumber = preferences.getString(AppConstants.USER_MOBILE_NUMBER, "");
                        jobManager.addJobInBackground(new PostExceptionLogJob(mobileNumber, "Reload CC Fee- Button Value Calculation", "Reload Amount: " + reloadAmountWithDiscount + ", Fee Amount: " + discount_));
                    }
                } else if (selectedCard.isCardRefundedMoney()) {
                    discount_ = CryptoUtils.getCardReloadFee(accountOrMobileNumber, preferences);
                    if (discount_ == 0.0) {
                        final String mobileNumber = preferences.getString(AppConstants.USER_MOBILE_NUMBER, "");
                        jobManager.addJobInBackground(new PostExceptionLogJob(mobileNumber, "Reload Card Refunded Fee- Button Value Calculation", "Reload Amount: " + reloadAmountWithDiscount + ", Fee Amount: " + discount_));
                    }
                } else if (selectedCard.isAccount()) {
                    discount_ = CryptoUtils.getReloadJustPayFee(accountOrMobileNumber, preferences);
                    if (discount_ == 0.0) {
                        final String mobileNumber = preferences.getString(AppConstants.USER_MOBILE_NUMBER, "");
                        jobManager.addJobInBackground(new PostExceptionLogJob(mobileNumber, "Reload JP Fee- Button Value Calculation", "Reload Amount: " + reloadAmountWithDiscount + ", Fee Amount: " + discount_));
                    }
                } else if (selectedCard.isAccountRefundedMoney()) {
                    discount_ = CryptoUtils.getReloadJustPayFee(accountOrMobileNumber, preferences);
                    if (discount_ == 0.0) {
                        final String mobileNumber = preferences.getString(AppConstants.USER_MOBILE_NUMBER, "");
                        jobManager.addJobInBackground(new PostExceptionLogJob(mobileNumber, "Reload JP Refunded Fee- Button Value Calculation", "Reload Amount: " + reloadAmountWithDiscount + ", Fee Amount: " + discount_));
                    }
                }
            } else {
                if (refreshViews)
                    CryptoUtils.logEvent(TAG, "get_discounted_amount_method_selected_card_null", "", "",0);
            }

            // The fee is added only after every lookup succeeds; if a lookup throws, the catch
            // returns the plain item total.
            reloadAmountWithDiscount += discount_;

            if (refreshViews)
                CryptoUtils.logEvent(TAG, "get_discounted_amount_method_total_amount_with_fees", reloadAmountWithDiscount + "", "",0);
        } catch (Exception exception) {
            if (refreshViews)
                CryptoUtils.logEvent(TAG, "get_discounted_amount_method_exception", exception.getLocalizedMessage(), "",0);
        }

        labelAmount = reloadAmountWithDiscount;
        CryptoUtils.logEvent(TAG, "get_discounted_amount_method_label_amount", labelAmount + "", "",0);

        updateCardFeeView();
        return reloadAmountWithDiscount;
    }

    /**
     * Balances are read from a separate preferences file and compared in units 100 times the
     * total. An equal balance passes; example: a total of "150.0" needs at least 15000.
     */
    private boolean hasEnoughWalletBalance(String totalPrice) {
        boolean enoughBalance = true;
        SharedPreferences prefs = getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        double balance = Double.parseDouble(prefs.getString("wallet_balance", "0"));

        if (balance < Double.parseDouble(totalPrice) * 100) {
            enoughBalance = false;
        }

        return enoughBalance;
    }

    /**
     * Same rule as the wallet check, but using the in-app credit balance.
     */
    private boolean hasEnoughInAppCredit(String totalPrice) {
        boolean enoughBalance = true;
        SharedPreferences prefs = getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        double balance = Double.parseDouble(prefs.getString("in_app_credit_balance", "0"));

        if (balance < Double.parseDouble(totalPrice) * 100) {
            enoughBalance = false;
        }

        return enoughBalance;
    }

    /**
     * Same rule as the wallet check, but using the points balance.
     */
    private boolean hasEnoughPoints(String totalPrice) {
        boolean enoughBalance = true;
        SharedPreferences prefs = getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        double balance = Double.parseDouble(prefs.getString("paymaster_points_balance", "0"));

        if (balance < Double.parseDouble(totalPrice) * 100) {
            enoughBalance = false;
        }

        return enoughBalance;
    }

    /**
     * Does nothing without a selection. Security option 1 asks for the account password, which
     * returns through onPasswordEntered. Any other option uses the device credential screen, which
     * returns through onActivityResult.
     */
    private void authenticateUser() {

        if (selectedPaymentMethod != null) {
            int securityOption = preferences.getInt(AppConstants.USER_SECURITY_OPTION, 0);

            if (securityOption == 1) {
                EnterPasswordDialogFragment.newInstance("","",false).show(getSupportFragmentManager(), "enter_acount_password_dialog_fragment");
            } else {
                KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                if (keyguardManager.isKeyguardSecure()) {
                    // The card id and loyalty flag are saved before the prompt so onActivityResult
                    // can read them back; it removes them afterwards.
                    preferencesEditor.putString(AppConstants.SELECTED_CARD_ID, selectedPaymentMethod.getCardId());
                    preferencesEditor.putBoolean(AppConstants.IS_LOYALTY, selectedPaymentMethod.isLoyaltyPoints());
                    preferencesEditor.commit();

                    Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(getString(R.string.password_confirmation), getString(R.string.password_pin_confirmation));
                    startActivityForResult(intent, AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE);
                } else {
                    // Without a secure lock screen, payment is refused; when the preference flag
                    // is set, a job to delete all saved payment methods is also queued.
                    if (preferences.getBoolean("delete_all_payment_options_for_user", false)) {
                        jobManager.addJobInBackground(new DeleteAllPaymentMethodsJob());
                    }

                    showErrorDialog(this, "", getResources().getString(R.string.device_security_is_mandatory), getResources().getString(R.string.ok), "", null, false, 0, false, 0,false);
                }
            }
        }
    }

    private void startOrderSession() {

        // Order and transaction ids are the first block of a random UUID, the 8 characters before
        // the first '-'.
        orderId = UUID.randomUUID().toString();
        orderId = orderId.substring(0, orderId.indexOf('-'));

        transactionId = UUID.randomUUID().toString();
        transactionId = transactionId.substring(0, transactionId.indexOf('-'));
        requestId = CryptoUtils.generateTimestamp();

        DecimalFormat df = new DecimalFormat("#.##");
        df.setRoundingMode(RoundingMode.CEILING);
        // "#.##" drops trailing zeros and rounds up, so a payableAmount of 150.0 is sent as "150"
        // and 152.5 as "152.5".
        String formattedPrice = df.format(payableAmount).replace(",", ".");

        submitOrderRequest(sessionId, formattedPrice, currency, requestId, selectedPaymentMethod.getPrefix());
    }

    /**
     * Sends the 3DS request for the order: token type 1 uses ThreeDsAuthJob and other types
     * Mpg3dsJob with the gateway type. Both are given false, and loading is expected to be showing
     * already.
     */
    private void submitOrderRequest(final String sessionId, final String amount, final String currency, final String requestId, final String prefix) {

        if (requiresNetwork()) {
            if (selectedPaymentMethod.getTokenType() == 1) {
                jobManager.addJobInBackground(new ThreeDsAuthJob(sessionId, amount, currency, requestId, prefix,false));
            } else {
                jobManager.addJobInBackground(new Mpg3dsJob(sessionId, amount, currency, requestId, prefix,false,AppConstants.PAYMENT_GATEWAY_TYPE));
            }
        } else {
            hideLoading();
            showSnackbar(payButton, getString(R.string.no_internet_connetion));
        }
    }

    private void submitJustPayPayment(final String amount, final String productId, final String productType, final String accountOrMobileNumber, final String promoCode, final String productTypeText,final String password) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading();

                // The account id comes from the selection's account details, so this path expects
                // the selected entry to carry account details.
                String accountId = selectedPaymentMethod.getAccountDetails().getId() + "";

                if (requiresNetwork()) {
                    final CardInfo accountInfo = reloadItems.get(0);
                    final ItemInfo itemInfo = accountInfo.getProduct();

                    double amount_ = Double.parseDouble(itemInfo.getKey()) / 100;

                    // Like the other submit methods, it charges only the first reload item, with
                    // the amount converted from cents and labelAmount sent as the displayed total.
                    jobManager.addJobInBackground(new JustPayPayJob(String.valueOf(amount_), accountId, String.valueOf(itemInfo.getOrder()), productType, accountInfo.getMobileNumber().replaceAll("[^0-9]", ""), promoCode, String.valueOf(accountInfo.getProductId()), password,"", labelAmount,0));
                } else {
                    hideLoading();
                    showSnackbar(payButton, getString(R.string.no_internet_connetion));
                }
            }
        });
    }

    /**
     * Runs for the isRefundedMoney flag and sends RefundedMoneyPayJob for the first reload item.
     */
    public void submitCardPayment(final String amount, final String productId, final String productType, final String accountOrMobileNumber, final String promoCode, final String productTypeText, final String password) {

        if (requiresNetwork()) {
            final CardInfo accountInfo = reloadItems.get(0);
            final ItemInfo itemInfo = accountInfo.getProduct();

            double amount_ = Double.parseDouble(itemInfo.getKey()) / 100;

            jobManager.addJobInBackground(new RefundedMoneyPayJob(String.valueOf(amount_), String.valueOf(itemInfo.getOrder()), productType, accountInfo.getMobileNumber().replaceAll("[^0-9]", ""), promoCode, productTypeText, password, labelAmount,0));
            showLoading();
        } else {
            hideLoading();
            showSnackbar(payButton, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Runs for the card refunded entry and sends AccountValidationJob2 for the first reload item.
     */
    public void submitAccountPayment(final String amount, final String productId, final String productType, final String accountOrMobileNumber, final String promoCode, final String productTypeText, final String password) {

        if (requiresNetwork()) {
            final CardInfo accountInfo = reloadItems.get(0);
            final ItemInfo itemInfo = accountInfo.getProduct();

            double amount_ = Double.parseDouble(itemInfo.getKey()) / 100;

            jobManager.addJobInBackground(new AccountValidationJob2(String.valueOf(amount_), String.valueOf(itemInfo.getOrder()), productType, accountInfo.getMobileNumber().replaceAll("[^0-9]", ""), promoCode, productTypeText, password, labelAmount, 0));
            showLoading();
        } else {
            hideLoading();
            showSnackbar(payButton, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Runs for the account refunded entry and sends PayMoneyJob for the first reload item.
     */
    public void submitBankAccountPayment(final String amount, final String productId, final String productType, final String accountOrMobileNumber, final String promoCode, final String productTypeText, final String password) {

        if (requiresNetwork()) {
            final CardInfo accountInfo = reloadItems.get(0);
            final ItemInfo itemInfo = accountInfo.getProduct();

            double amount_ = Double.parseDouble(itemInfo.getKey()) / 100;

            jobManager.addJobInBackground(new PayMoneyJob(String.valueOf(amount_), String.valueOf(itemInfo.getOrder()), productType, accountInfo.getMobileNumber().replaceAll("[^0-9]", ""), promoCode, productTypeText, password, labelAmount, 0));
            showLoading();
        } else {
            hideLoading();
            showSnackbar(payButton, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Runs for the wallet entry and sends PostPaymentJob with an empty second argument.
     */
    private void submitMobileCashPayment(final String amount, final String productId, final String productType, final String accountOrMobileNumber, final String promoCode, final String productTypeText, final String password) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading();

                if (requiresNetwork()) {
                    final CardInfo accountInfo = reloadItems.get(0);
                    final ItemInfo itemInfo = accountInfo.getProduct();

                    double amount_ = Double.parseDouble(itemInfo.getKey()) / 100;

                    jobManager.addJobInBackground(new PostPaymentJob(String.valueOf(amount_), "", String.valueOf(itemInfo.getOrder()), productType, accountInfo.getMobileNumber().replaceAll("[^0-9]", ""), promoCode, productTypeText, password,"", labelAmount, 0));
                } else {
                    hideLoading();
                    showSnackbar(payButton, getString(R.string.no_internet_connetion));
                }
            }
        });
    }

    @Override
    public void onPasswordEntered(final String password,final Boolean challengeByPass) {

        // Stored first because every submit path below reads the field rather than the parameter.
        paymentPassword = password;

        // A false flag starts a new payment for the selected method type; a true flag resumes the
        // saved card payment through restorePendingPayment.
        if (!challengeByPass) {
            showLoading();

            if (selectedPaymentMethod.isLoyaltyPoints()) {
                submitLoyaltyPayment(reloadAmount, product.getOrder() + "", defaultProductTypeText, accountOrMobileNumber, promoCode, defaultProductTypeText, paymentPassword);
            } else if (selectedPaymentMethod.isInAppCredits()) {
                submitInAppCreditPayment(reloadAmount, product.getOrder() + "", defaultProductTypeText, accountOrMobileNumber, promoCode, defaultProductTypeText, paymentPassword);
            } else if (selectedPaymentMethod.isAccount()) {
                submitJustPayPayment(reloadAmount, product.getOrder() + "", defaultProductTypeText, accountOrMobileNumber, promoCode, defaultProductTypeText, paymentPassword);
            } else if (selectedPaymentMethod.isWallet()) {
                submitMobileCashPayment(reloadAmount, product.getOrder() + "", defaultProductTypeText, accountOrMobileNumber, promoCode, defaultProductTypeText, paymentPassword);
            } else if (selectedPaymentMethod.isRefundedMoney()) {
                submitCardPayment(reloadAmount, product.getOrder() + "", defaultProductTypeText, accountOrMobileNumber, promoCode, defaultProductTypeText, paymentPassword);
            } else if (selectedPaymentMethod.isCardRefundedMoney()) {
                submitAccountPayment(reloadAmount, product.getOrder() + "", defaultProductTypeText, accountOrMobileNumber, promoCode, defaultProductTypeText, paymentPassword);
            } else if (selectedPaymentMethod.isAccountRefundedMoney()) {
                submitBankAccountPayment(reloadAmount, product.getOrder() + "", defaultProductTypeText, accountOrMobileNumber, promoCode, defaultProductTypeText, paymentPassword);
            } else {
                submitStandardPayment(reloadAmount, selectedPaymentMethod.getCardId(), product.getOrder() + "", defaultProductTypeText, accountOrMobileNumber, promoCode, defaultProductTypeText, paymentPassword);
            }
        } else {
            restorePendingPayment();
        }
    }

    @Override
    public void onPasswordCancelled(Boolean challengeByPass) {
    }

    @Override
    public void onPositive(int button, boolean challengeByPass) {

        // Button 1 of the checkbox dialog runs the minimum-amount check and authentication. When
        // the flag passed as challengeByPass is true, a CardFeeReminderJob is also queued.
        if (button == 1) {
            checkMinimumAmountAndAuthenticate(0);

            if (challengeByPass) {
                jobManager.addJobInBackground(new CardFeeReminderJob());
            }
        }
    }

    @Override
    public void onNegative(int button, boolean challengeByPass) {
    }

    /**
     * Binds the views, fee notices, promo field, add rows and pay button, then creates the first
     * reload item and all five adapters. The adapters must exist before the final
     * refreshPaymentOptions(true) and updatePayButtonText calls, since both use every adapter.
     */
    public void initViews() {

        messageTwoView = findViewById(R.id.tvMessage2);
        cardsLayout = findViewById(R.id.llCards);
        accountsLayout = findViewById(R.id.llAccounts);
        cardFeeNotificationLayout = findViewById(R.id.rlCardFeeNotification);
        jpFeeNotificationLayout = (RelativeLayout) findViewById(R.id.rlJPFeeNotification);
        messageThreeView = findViewById(R.id.tvMessage3);

        double reloadCardFeeAmount = CryptoUtils.getCardReloadFee(accountOrMobileNumber, preferences);
        double reloadJPFeeAmount = CryptoUtils.getReloadJustPayFee(accountOrMobileNumber, preferences);
        int language = preferences.getInt("SELECTED_LANGUAGE",15);

        // Shows a card fee notice when the fee is above zero. The <amount> placeholder is replaced
        // with the fee rounded half up to a whole number, so 2.5 shows as 3, and a missing key
        // shows the "empty" default text.
        if (reloadCardFeeAmount > 0) {
            if (language == 16) {
                messageTwoView.setText(preferences.getString("reload_jp_fee_description_si", "empty si").replace("<amount>", String.format("%.0f",reloadCardFeeAmount)));
            } else if (language == 17) {
                messageTwoView.setText(preferences.getString("reload_jp_fee_description_ta", "empty ta").replace("<amount>", String.format("%.0f",reloadCardFeeAmount)));
            } else {
                messageTwoView.setText(preferences.getString("reload_jp_fee_description_en", "empty en").replace("<amount>", String.format("%.0f",reloadCardFeeAmount)));
            }

            cardFeeNotificationLayout.setVisibility(View.VISIBLE);
        } else {
            cardFeeNotificationLayout.setVisibility(View.GONE);
        }

        // The account fee notice follows the same language and formatting rules as the card
        // notice.
        if (reloadJPFeeAmount > 0) {
            if (language == 16) {
                messageThreeView.setText(preferences.getString("reload_jp_fee_description_si", "empty si").replace("<amount>", String.format("%.0f",reloadJPFeeAmount)));
            } else if (language == 17) {
                messageThreeView.setText(preferences.getString("reload_jp_fee_description_ta", "empty ta").replace("<amount>", String.format("%.0f",reloadJPFeeAmount)));
            } else {
                messageThreeView.setText(preferences.getString("reload_jp_fee_description_en", "empty en").replace("<amount>", String.format("%.0f",reloadJPFeeAmount)));
            }

            jpFeeNotificationLayout.setVisibility(View.VISIBLE);
        } else {
            jpFeeNotificationLayout.setVisibility(View.GONE);
        }

        cardsFeeAmountView = findViewById(R.id.cardsFeeAmountTv);
        mobileCashLayout = findViewById(R.id.llMobileCash);
        mobileCashRecyclerView = findViewById(R.id.rvMobileCash);
        promoInputLayout = findViewById(R.id.tilEtPromo);
        errorLayout = findViewById(R.id.llError1);

        promoInputLayout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears the promo error as soon as the user edits the field, but only when an
                // error is currently shown.
                if (promoInputLayout.isErrorEnabled()) {
                    CryptoUtils.showFieldError(promoInputLayout, null, errorLayout, PaymentMethodsActivity.this);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        backButtonLayout = findViewById(R.id.backBtn) ;
        backButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        addCardLayout = findViewById(R.id.rlAddCardAccount) ;
        addCardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click checks the flag again, with true as its default here, while
                // refreshPaymentOptions hides the row unless the stored value is true.
                if (preferences.getBoolean(AppConstants.ADD_CARD_ENABLED, true)) {
                    if (isScreenLockSet()) {
                        Intent intent = new Intent(PaymentMethodsActivity.this, AddCargillsCardActivity.class);
                        intent.putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
                        intent.putExtra("AMOUNT", "1");
                        // Request code 69 makes onActivityResult rebuild the lists when the
                        // add-card screen returns.
                        startActivityForResult(intent, 69);
                    }
                } else {
                    showErrorDialog(PaymentMethodsActivity.this, "", getResources().getString(R.string.card_adding_disabled), getResources().getString(R.string.ok), "", null, false, 0, false, 0,false);
                }
            }
        }) ;

        addAccountLayout = (RelativeLayout)findViewById(R.id.rlAddNewAccount) ;
        addAccountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isScreenLockSet()) {
                    Intent intent = new Intent(PaymentMethodsActivity.this, AddBankAccountCargillsActivity.class);
                    intent.putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
                    // Request code 70 makes onActivityResult rebuild the lists when the
                    // add-account screen returns.
                    startActivityForResult(intent, 70);
                }
            }
        }) ;

        accountsRecyclerView = findViewById(R.id.rvAccounts);
        paymentMethodsRecyclerView = findViewById(R.id.showPaymentMethodRv);

        payButton = findViewById(R.id.payBtn);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The total and the matching telco count are recomputed from the items on every
                // click; reloadAmount ends as the full sum, such as "150.0".
                dialogItemCount=0;
                double totalAmount = 0;
                for (CardInfo reloadItem : reloadItems) {
                    totalAmount += Double.parseDouble(reloadItem.getAmount());

                    if (CryptoUtils.getTelcoName(reloadItem.getMobileNumber(),preferences).equalsIgnoreCase("Dialog"))
                        dialogItemCount++;

                    reloadAmount = String.valueOf(totalAmount);
                }
                // Mobile cash goes to a details screen, but only while labelAmount is at most the
                // saved maximum, 10000 by default. Above it, an error shows the maximum with two
                // decimals.
                if (selectedPaymentMethod.isEZCash()) {
                    float mMax = preferences.getFloat("ezcash_max_amount", 10000.0f);

                    if (labelAmount <= mMax) {
                        Intent i = new Intent(PaymentMethodsActivity.this, EZCashPaymentDetailsActivity.class);
                        i.putExtra("amount", Double.parseDouble(reloadAmount));
                        i.putExtra("array", reloadItems);
                        i.putExtra("promoCode", promoCode);
                        i.putExtra("labelAmount", labelAmount);
                        startActivityForResult(i, 330);
                    } else {
                        String message = String.format(getString(R.string.maximum_ezcash_amount), String.format("%.2f", mMax));
                        showErrorDialog(PaymentMethodsActivity.this, "",
                                message,
                                getString(R.string.ok),
                                "",
                                null, false, 0, false, 0, false);
                    }
                } else {
                    // Every other method goes through the minimum-amount check and then
                    // authentication.
                    checkMinimumAmountAndAuthenticate(dialogItemCount);
                }
            }
        });

        // The single item built from the intent extras; it is the item the submit methods charge
        // through reloadItems.get(0).
        CardInfo reloadItem = new CardInfo(accountOrMobileNumber, reloadAmount, product.getOrder(), product);
        reloadItems.add(reloadItem);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false) ;
        accountsRecyclerView.setLayoutManager(linearLayoutManager);

        reloadItemsAdapter = new AccountAdapter(this);
        reloadItemsAdapter.setListener(new AccountAdapter.AccountListener() {
            @Override
            public void onEdit(CardInfo cardInfo,int position) {
                // Editing an item changes the total, so the fee and button text are recomputed.
                updatePayButtonText();
            }

            @Override
            public void onRemove(CardInfo cardInfo, int position) {
                // Removing the only item empties the list and closes the screen. Otherwise the
                // item at that position is removed, the adapter is refilled, and the lists and
                // totals are recomputed.
                if (reloadItems.size() == defaultCount) {
                    reloadItems = new ArrayList<>();
                    reloadItemsAdapter.clear();
                    reloadItemsAdapter.notifyDataSetChanged();

                    updatePayButtonText();
                    finish();
                } else {
                    reloadItems.remove(position);
                    reloadItemsAdapter.clear();

                    reloadItemsAdapter.addAccounts(reloadItems);
                    reloadItemsAdapter.notifyDataSetChanged();

                    refreshPaymentOptions(false);
                    updatePayButtonText();
                }
            }
        });

        accountsRecyclerView.setAdapter(reloadItemsAdapter);
        reloadItemsAdapter.addAccounts(reloadItems);
        reloadItemsAdapter.notifyDataSetChanged();

        paymentMethodsRecyclerView.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false));
        pointsAdapter = new PaymentMethodAdapter4(this,false);
        paymentMethodsRecyclerView.setAdapter(pointsAdapter);
        // This activity itself receives the points adapter's clicks through onItemClicked and
        // onItemLongClicked.
        pointsAdapter.setListener(this);

        cardsRecyclerView = findViewById(R.id.rvCards);
        cardsRecyclerView.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false));
        cardsAdapter = new PaymentMethodAdapter(this,false);
        cardsRecyclerView.setAdapter(cardsAdapter);
        cardsAdapter.setListener(new PaymentMethodAdapter.PaymentMethodListener() {
            @Override
            public void onCardSelected(PaymentCard paymentCard, int adapterPosition) {
                // Selecting a card makes it the single selection: its row is marked, the other
                // three adapters are set to -1, the reload items learn the method, and the totals
                // are recomputed.
                selectedPaymentMethod = paymentCard ;
                cardsAdapter.setSelectedPosition(adapterPosition);
                cardsAdapter.notifyDataSetChanged();

                mobileCashAdapter.setSelectedPosition(-1);
                mobileCashAdapter.notifyDataSetChanged();

                accountsAdapter.setSelectedPosition(-1);
                accountsAdapter.notifyDataSetChanged();

                pointsAdapter.setSelectedPosition(-1);
                pointsAdapter.notifyDataSetChanged();

                reloadItemsAdapter.account = selectedPaymentMethod;
                reloadItemsAdapter.notifyDataSetChanged();

                updatePayButtonText();
            }
        });

        payAccountsRecyclerView = findViewById(R.id.rvPayAccounts);
        payAccountsRecyclerView.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false));
        accountsAdapter = new PaymentMethodAdapter7(this,false);
        payAccountsRecyclerView.setAdapter(accountsAdapter);
        accountsAdapter.setListener(new PaymentMethodAdapter7.PaymentMethodListener() {
            @Override
            public void onPaymentSelected(PaymentCard paymentCard, int adapterPosition) {
                // Same selection pattern as the card handler, but for a bank account row.
                selectedPaymentMethod = paymentCard ;
                accountsAdapter.setSelectedPosition(adapterPosition);
                accountsAdapter.notifyDataSetChanged();

                mobileCashAdapter.setSelectedPosition(-1);
                mobileCashAdapter.notifyDataSetChanged();

                cardsAdapter.setSelectedPosition(-1);
                cardsAdapter.notifyDataSetChanged();

                pointsAdapter.setSelectedPosition(-1);
                pointsAdapter.notifyDataSetChanged();

                reloadItemsAdapter.account = selectedPaymentMethod;
                reloadItemsAdapter.notifyDataSetChanged();

                updatePayButtonText();
            }

            @Override
            public void onPaymentAction(PaymentCard paymentCard, int adapterPosition) {

            }
        });

        mobileCashRecyclerView = findViewById(R.id.rvMobileCash);
        mobileCashRecyclerView.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false));
        mobileCashAdapter = new PaymentMethodAdapter2(this,zeroAmount,product,false,false, 0);
        mobileCashRecyclerView.setAdapter(mobileCashAdapter);
        mobileCashAdapter.setListener(new PaymentMethodAdapter2.OnPaymentMethodClickListener() {
            @Override
            public void onPaymentMethodClick(PaymentCard paymentMethod, int adapterPosition) {
                // Same selection pattern as the card handler, but for the mobile cash row.
                selectedPaymentMethod = paymentMethod ;
                mobileCashAdapter.setSelectedPosition(adapterPosition);
                mobileCashAdapter.notifyDataSetChanged();

                accountsAdapter.setSelectedPosition(-1);
                accountsAdapter.notifyDataSetChanged();

                cardsAdapter.setSelectedPosition(-1);
                cardsAdapter.notifyDataSetChanged();

                pointsAdapter.setSelectedPosition(-1);
                pointsAdapter.notifyDataSetChanged();

                reloadItemsAdapter.account = selectedPaymentMethod;
                reloadItemsAdapter.notifyDataSetChanged();

                updatePayButtonText();
            }
        });

        // Picks the default method first, so updatePayButtonText can compute the fee for it and
        // show the total on the button.
        refreshPaymentOptions(true);
        updatePayButtonText();
    }

    /**
     * Shows a full-screen prompt in which the first button confirms and the second cancels. A
     * countdown of timeOut milliseconds updates the first button every second and, when it ends,
     * acts as a confirm. Both buttons and the countdown end cancel the timer and dismiss the
     * dialog before calling the callback.
     */
    protected void showWarningDialog(Context context, String title, String msg, String btnMsg, boolean showCancel, int timeOut, DialogCallback callback) {

        warningDialog = new Dialog(PaymentMethodsActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        warningDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.custom_warning_layout, null, false);
        final TextView msg_tv = (CustomFontTextView) rootView.findViewById(R.id.msg_tv);
        final CustomFontTextView title_tv = rootView.findViewById(R.id.title_tv);
        final LinearLayout titleLayout = rootView.findViewById(R.id.title_view);

        msg_tv.setText(msg);

        // The title row is hidden for a null or empty title.
        if (title != null && title.length() > 0) {
            titleLayout.setVisibility(View.VISIBLE);
            title_tv.setText(title);
        } else {
            titleLayout.setVisibility(View.GONE);
        }

        final CustomFontButton option1Button = rootView.findViewById(R.id.option1Btn);
        final CustomFontButton option2Button = rootView.findViewById(R.id.option2Btn);

        option1Button.setText(btnMsg);
        option1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelCountDownTimer();
                warningDialog.dismiss();

                if (callback != null) {
                    callback.onPositiveClick();
                }
            }
        });

        option2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelCountDownTimer();
                warningDialog.dismiss();

                if (callback != null) {
                    callback.onNegativeClick();
                }
            }
        });

        option2Button.setVisibility(View.VISIBLE);
        option2Button.setEnabled(true);
        option2Button.setTextColor(getResources().getColor(R.color.colorTextBlue100));
        option2Button.setText(getString(R.string.cancel));

        // Ticks every second. Each tick replaces btnMsg with the pay-without-promo text plus the
        // remaining seconds as two digits, so a 10000 ms timeout counts down from about 10 to 00.
        countDownTimer = new CountDownTimer(timeOut, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                final String timeLbl = String.format("%02d", (millisUntilFinished / 1000) % 60);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        option1Button.setText(getString(R.string.pay_without_promo) + " ( " + timeLbl + " )");
                    }
                });
            }

            @Override
            public void onFinish() {
                // Running out of time behaves exactly like pressing the first button.
                cancelCountDownTimer();
                warningDialog.dismiss();

                if (callback != null) {
                    callback.onPositiveClick();
                }
            }
        };

        warningDialog.setContentView(rootView);
        // With showCancel true, back also dismisses the dialog, and the dismiss listener then
        // stops the timer and hides loading without calling the callback.
        warningDialog.setCancelable(showCancel);

        if (!warningDialog.isShowing()) {
            warningDialog.show();
            countDownTimer.start();
        }

        // The listener runs for every kind of dismissal, including button clicks and onDestroy, so
        // loading is always hidden once the dialog closes.
        warningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                cancelCountDownTimer();
                hideLoading();
            }
        });
    }

    private void cancelCountDownTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Writes the card fee text only while the cards list is empty and the fee is above zero; in
     * every other case the text is left as it was.
     */
    private void updateCardFeeView() {
        if (cardsAdapter.getItemCount() == 0) {
            double reloadCardFeeAmount = CryptoUtils.getCardReloadFee(accountOrMobileNumber, preferences);

            CryptoUtils.logEvent(TAG, "reload_payment_fee_check_card_fees_view_fee", reloadCardFeeAmount + "", "",0);

            if (reloadCardFeeAmount > 0) {
                DecimalFormat df = new DecimalFormat("#.##");
                // "#.##" rounds the fee to at most two decimals and %.2f pads it again, so 2.5
                // shows as "+", then the currency text, then "2.50".
                double formattedAmount_ = Double.parseDouble(df.format(reloadCardFeeAmount).replace(",", "."));
                cardsFeeAmountView.setText(String.format(Locale.ENGLISH,"+" + getString(R.string.lkr) + " %.2f", formattedAmount_));
            }
        }
    }

    /**
     * Opens the result screen for request code REQUEST_CODE_PAYMENT_RESULT_ACTIVITY, which makes
     * onActivityResult finish this activity when that screen returns. The extras carry the status,
     * the result fields, the item total parsed from reloadAmount and an analytics summary.
     */
    private void openPaymentResult(boolean isSuccess, String action, String accountOrMobileNumber, String successMessage, boolean shouldSaveContact, Object reloadResult) {
        Intent paymentResultIntent = new Intent(PaymentMethodsActivity.this, PaymentResultActivity.class);
        paymentResultIntent.putExtra("SUCCESS", isSuccess);
        paymentResultIntent.putExtra("action", action);
        paymentResultIntent.putExtra("transactionId", "");
        paymentResultIntent.putExtra("accountOrMobileNumber", accountOrMobileNumber);
        paymentResultIntent.putExtra("productType", defaultProductTypeText);
        paymentResultIntent.putExtra("shouldSaveContact", shouldSaveContact);
        paymentResultIntent.putExtra("productId", product.getOrder() + "");
        paymentResultIntent.putExtra("amount", Double.parseDouble(reloadAmount));
        paymentResultIntent.putExtra("trialEnabled", false);
        paymentResultIntent.putExtra("doAnotherTopup", true);

        // A non-null result is cast to ApiError, so callers must pass that type; its cashback and
        // surprise point amounts are forwarded as extras.
        if (reloadResult != null) {
            ApiError error = (ApiError) reloadResult;

            paymentResultIntent.putExtra("cashbackAmountInPoints", error.getCashbackAmountInPoints());
            paymentResultIntent.putExtra("surpriseAmountInPoints", error.getSurpriseAmountInPoints());

            error.getCashbackAmountInPoints();
        }

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("Payment Type", CryptoUtils.getPaymentMethodName(selectedPaymentMethod));
            jsonObject.put("Reload Amount", reloadAmount);
            jsonObject.put("Reload Count", reloadItems.size());

            // Exactly one item is reported as "Single" with its telco name; any other count is
            // reported as "Bulk" without a telco.
            if (reloadItems.size() == defaultCount) {
                CardInfo item = reloadItems.get(0);
                jsonObject.put("Type", "Single");
                jsonObject.put("Telco", CryptoUtils.getTelcoName(item.getMobileNumber(),preferences));
            } else {
                jsonObject.put("Type", "Bulk");
            }

            // The analytics fields travel as one JSON string extra; any exception while building
            // it is ignored and the extra is left out.
            paymentResultIntent.putExtra("ReloadMixPanelDataSet", jsonObject.toString());
        } catch (Exception e) {
        }

        startActivityForResult(paymentResultIntent, AppConstants.REQUEST_CODE_PAYMENT_RESULT_ACTIVITY);
    }
}
