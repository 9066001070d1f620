/*
 * Runs one payment from a single proceed button. startPayment stores the payment target in fields,
 * works out the charged total, and then either opens a payment-method picker or asks the user to
 * confirm with an account-password dialog or the device lock screen. After confirmation
 * (onActivityResult or submitWithPassword), the flags on the stored card pick one of several
 * submit methods, and each of those queues a background job on jobManager. Job results come back
 * as EventBus events on the main thread, and only while the fragment is between onStart and
 * onStop. Those handlers dismiss the spinner, continue the session and transaction chain, show
 * status-specific dialogs, or open the result screen. Later steps read the fields that
 * startPayment or submitPayment filled.
 */
package app.dialog;

import app.jobs.CardSessionUpdateJob;
import app.jobs.CardPaymentJob2;
import app.jobs.ChallengeJob;
import app.jobs.DeleteAllPaymentMethodsJob;
import app.jobs.AccountValidationJob2;
import app.jobs.JustPayPayJob;
import app.jobs.LpgPayJob;
import app.jobs.Mpg3dsJob;
import app.jobs.PayMoneyJob;
import app.jobs.PaymentJob;
import app.jobs.PostPaymentJob;
import app.jobs.RefundedMoneyPayJob;
import app.jobs.ThreeDsAuthJob;
import app.jobs.UpdateSessionJob;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.activity.PaymentResultActivity;
import com.zenvinix.mobile.activity.PaymentsBlockedActivity;
import com.zenvinix.mobile.activity.SplashActivity;
import com.zenvinix.mobile.activity.UserBlockedActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.events.Article;
import app.events.ConnectionSettings;
import app.events.CreatePaymentGatewaySessionEvent;
import app.events.EmptyMarker;
import app.events.TargetHolder;
import app.events.SingleText;
import app.events.ConfigRecord;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import app.model.ApiError;
import app.model.ItemInfo;
import app.model.PaymentCard;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.config.ViewUtils;

import com.google.gson.reflect.TypeToken;

import analytics.AnalyticsEvent;
import listeners.DialogCallback;

public class PayButtonFragment extends AppBaseFragment {
    /**
     * Created in onViewCreated, so it is null until the view exists; showProgressDialog and
     * dismissProgressDialog both check for null. It is set non-cancelable, so it stays on screen
     * until a submit method's offline path or a job-result handler dismisses it.
     */
    private ProgressDialog progressDialog;
    private String buttonTitle;
    /**
     * Public so the host can reach it. It starts disabled with the inactive background, and the
     * submit methods also use it as the anchor view for their offline snackbar.
     */
    public Button proceedButton;
    /**
     * Reassigned each time a picker is shown, so it refers to the most recent
     * PaymentMethodsFragment instance, or null before any picker has opened.
     */
    public PaymentMethodsFragment paymentMethodsFragment;
    /**
     * The host activity, assigned in onAttach and cleared in onDetach. The click handler and the
     * payment-result branch check it for null, so callbacks that arrive while detached are
     * dropped.
     */
    private PaymentFragmentListener listener;
    /**
     * When non-null, this holds purchase properties: both result handlers add Status and Error
     * Message to it and log a purchase event from it, and openPaymentResult adds Payment Type and
     * passes it to the result screen as a JSON string.
     */
    private JSONObject analyticsData = null;
    /**
     * Empty until submitWithPassword stores the entered password. The device-credential path and
     * the promo-retry callbacks reuse whatever value it holds at that moment, so after a
     * lock-screen confirmation it is still the empty string.
     */
    private String accountPassword = "";
    private boolean trialEnabled = false;
    /**
     * Read from the arguments in onCreate. Values 1, 2 and 4 make the button notify the listener,
     * but startPayment only branches for 1 and 4; for any other value it computes the total and
     * then does nothing more.
     */
    private int action;
    /**
     * Set from a successful gateway-session event, then passed to the session-update job and again
     * to the transaction request built by startTransactionSession.
     */
    private String transactionId = "";
    /**
     * Together with shortRequestId and sessionId, regenerated on every call to
     * startTransactionSession. The first two hold the leading group of a random UUID.
     */
    private String shortTransactionId = "";
    private String shortRequestId = "";
    private String sessionId = "";
    private static final String TAG = "PayButtonFragment";
    /**
     * A decimal string. It is parsed with Double.parseDouble in startPayment and
     * openPaymentResult, so a non-numeric value throws NumberFormatException there.
     */
    private String totalAmount;
    /**
     * mobileNumber through categoryId are captured by startPayment or submitPayment and passed
     * unchanged to each job. startPayment parses providerId and categoryId with Integer.parseInt,
     * so both must be whole-number strings on that path.
     */
    private String mobileNumber;
    private String providerId;
    private String billAccountNumber;
    private String referenceNumber;
    private String categoryId;
    private double amount;
    /**
     * Forwarded only to the two picker factories; nothing else in this class reads it.
     */
    private ItemInfo selectedCard;
    /**
     * The chosen payment method. Its type flags pick the submit method, and many handlers
     * dereference it, so a payment must have been started before any of those events or results
     * arrive.
     */
    private PaymentCard cardDetails;
    /**
     * Sent with the transaction request built in startTransactionSession.
     */
    String currencyCode = "LKR";
    private int favoritesProductType = 0;
    /**
     * Public and 0.00 by default. Each job constructor that accepts a surcharge gets this value at
     * the moment the job is queued.
     */
    public double surchargeAmount = 0.00;
    /**
     * The charged total worked out in startPayment as the base amount plus fee plus any negative
     * cashback, stored as a string and sent in the transaction request.
     */
    private String totalAmountText = "";
    /**
     * Passed as the last numeric argument to every payment job that accepts it; the setter must
     * run before the submit call for the value to take effect.
     */
    private int paymentTypeCode = 0;
    private boolean goBackToDashboard = false;
    /**
     * Passed to the picker through setBillCategory only by showPaymentMethodsWithCard;
     * showPaymentMethods ignores it.
     */
    private int initialTab = 0;
    private boolean doAnotherBillPayment = false;
    /**
     * The last verification event. startPayment and submitSelectedCardPayment reset it to null,
     * and the promo-retry callbacks in the direct-amount handler read its port and password, so
     * those callbacks rely on a verification event having arrived after the latest reset.
     */
    private ConnectionSettings verifyTransactionResult;
    /**
     * Passed as the final argument to both picker factories.
     */
    private boolean showSavedCards = false;

    /**
     * Puts the title and action into the fragment arguments so they survive recreation; onCreate
     * reads them back under the same keys.
     */
    public static PayButtonFragment newInstance(String title, int action) {
        PayButtonFragment fragment = new PayButtonFragment();
        Bundle args = new Bundle();
        args.putString(AppConstants.BTN_TITLE, title);
        args.putInt("action", action);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without arguments, buttonTitle stays null and action stays 0, so the button shows no
        // text and its click does nothing.
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            buttonTitle = getArguments().getString(AppConstants.BTN_TITLE);
            action = getArguments().getInt("action");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_pay_btn, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        proceedButton = view.findViewById(R.id.proceedBtn);
        proceedButton.setText(buttonTitle);
        // The button starts disabled with the inactive background. Nothing in this class enables
        // it, so the host must enable it before a click can reach the listener.
        proceedButton.setEnabled(false);
        proceedButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.inactive_round_button_blue));
        // Built here rather than in onCreate because it needs the activity; the custom style and
        // spinner mode give an indeterminate busy indicator.
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgreesTheme);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgress(0);
        loadUserCardDetails();
        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only action 1, 2 or 4 with an attached host forwards the click. It passes a null
                // card, an empty CVV and true as isWallet, so the host decides what happens next,
                // usually by calling startPayment.
                if (listener != null) {
                    if (action == 1 || action == 2 || action == 4) {
                        listener.onCardConfirmed(null, "", true);
                    }
                }
            }
        });
        ViewUtils.applyTypeface(proceedButton);
    }

    /**
     * These setters only store values. Each value is read later when a job is queued, a picker is
     * built or the result screen opens, so the setters must be called before those steps.
     */
    public void setDoAnotherBillPayment(boolean doAnotherBillPayment) {
        this.doAnotherBillPayment = doAnotherBillPayment;
    }

    public void setFavoritesProductType(int favoritesProductType) {
        this.favoritesProductType = favoritesProductType;
    }

    public void setGoBackToDashboard(boolean goBackToDashboard) {
        this.goBackToDashboard = goBackToDashboard;
    }

    public void setInitialTab(int initialTab) {
        this.initialTab = initialTab;
    }

    public void setShowSavedCards(boolean showSavedCards) {
        this.showSavedCards = showSavedCards;
    }

    public void setPaymentTypeCode(int paymentTypeCode) {
        this.paymentTypeCode = paymentTypeCode;
    }

    public void loadUserCardDetails() {
        List<PaymentCard> cardDetails = new ArrayList<>();
        String cardData = preferences.getString(AppConstants.USER_CARD_DETAILS, null);
        if (cardData != null && cardData.length() > 0) {
            Type type = new TypeToken<List<PaymentCard>>() {
            }.getType();
            Gson gson = new Gson();
            cardDetails = gson.fromJson(cardData, type);
        }
    }

    /**
     * Handles three request codes: the device-credential screen launched by startPayment, the
     * card-selection flow, and the payment result screen. Any other code is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a confirmed lock screen, the card's flags are checked in the same order as in
        // submitWithPassword, and the first matching flag picks the job. The password passed on is
        // the accountPassword field, which is empty unless a password was entered earlier.
        if (requestCode == AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The card id that startPayment saved before launching the lock screen; only the
                // fallback card branch below uses it.
                String cardId = preferences.getString(AppConstants.SELECTED_CARD_ID, "");
                if (cardDetails.isLoyaltyPoints()) {
                    submitCreditPayment(totalAmount, mobileNumber, providerId, billAccountNumber,
                            referenceNumber, categoryId, accountPassword);
                } else if (cardDetails.isInAppCredits()) {
                    submitDebitCardPayment(totalAmount, mobileNumber, providerId, billAccountNumber,
                            referenceNumber, categoryId, accountPassword);
                } else if (cardDetails.isAccount()) {
                    submitBankPayment(totalAmount, mobileNumber, providerId, billAccountNumber,
                            referenceNumber, categoryId, accountPassword);
                } else if (cardDetails.isRefundedMoney()) {
                    submitWalletPayment(totalAmount, mobileNumber, providerId, billAccountNumber,
                            referenceNumber, categoryId, accountPassword);
                } else if (cardDetails.isWallet()) {
                    submitOtpPayment(totalAmount, mobileNumber, providerId, billAccountNumber,
                            referenceNumber, categoryId, accountPassword);
                } else if (cardDetails.isCardRefundedMoney()) {
                    submitVoucherPayment(totalAmount, mobileNumber, providerId, billAccountNumber,
                            referenceNumber, categoryId, accountPassword);
                } else if (cardDetails.isAccountRefundedMoney()) {
                    submitCashPayment(totalAmount, mobileNumber, providerId, billAccountNumber,
                            referenceNumber, categoryId, accountPassword);
                } else {
                    submitSelectedCardPayment(totalAmount, cardId, mobileNumber, providerId,
                            billAccountNumber, referenceNumber, categoryId, accountPassword);
                }
            }
            // These keys are removed whether the user confirmed or cancelled, so a stale selection
            // cannot carry into the next confirmation. Here commit writes synchronously rather
            // than asynchronously as apply would.
            preferencesEditor.remove(AppConstants.SELECTED_CARD_ID);
            preferencesEditor.remove(AppConstants.IS_LOYALTY);
            preferencesEditor.commit();
        } else if (requestCode == AppConstants.CARD_SELECTION_REQUEST_CODE) {
            // On success the saved-card JSON is parsed again and the first card is charged. Gson
            // yields a List, so an empty stored array reaches the error dialog below.
            if (resultCode == Activity.RESULT_OK) {
                List<PaymentCard> cardDetails = new ArrayList<>();
                String cardData = preferences.getString(AppConstants.USER_CARD_DETAILS, null);
                if (cardData != null && cardData.length() > 0) {
                    Type type = new TypeToken<List<PaymentCard>>() {
                    }.getType();
                    Gson gson = new Gson();
                    cardDetails = gson.fromJson(cardData, type);
                }
                if (cardDetails != null && cardDetails.size() > 0) {
                    // The local cardDetails here hides the field; only the first saved card's id
                    // is used, and the remaining payment fields come from the earlier startPayment
                    // call.
                    submitSelectedCardPayment(totalAmount, cardDetails.get(0).getCardId(), mobileNumber,
                            providerId, billAccountNumber, referenceNumber, categoryId, accountPassword);
                } else {
                    showErrorDialog(getActivity(), null, "Could not find your card data.", "Ok", null,
                            null, false, "", 0, false, 0);
                }
            } else if (resultCode == 5) {

            } else if (resultCode == 8) {
                // Result code 8 reopens the picker with the raw stored JSON rather than charging a
                // card, provided at least one card is stored.
                List<PaymentCard> cardDetails = new ArrayList<>();
                String cardData = preferences.getString(AppConstants.USER_CARD_DETAILS, null);
                if (cardData != null && cardData.length() > 0) {
                    Type type = new TypeToken<List<PaymentCard>>() {
                    }.getType();
                    Gson gson = new Gson();
                    cardDetails = gson.fromJson(cardData, type);
                }
                if (cardDetails != null && cardDetails.size() > 0) {
                    showPaymentMethodsWithCard(totalAmount, cardData, mobileNumber, providerId, billAccountNumber,
                            amount, selectedCard);
                } else {
                    showErrorDialog(getActivity(), null, "Could not find your card data.", "Ok", null,
                            null, false, "", 0, false, 0);
                }
            } else {
                // Any result code other than OK, 5 or 8 gets the generic error dialog.
                showErrorDialog(getActivity(), null, getString(R.string.default_error_message), "Ok", null,
                        null, false, "", 0, false, 0);
            }
        } else if (requestCode == AppConstants.REQUEST_CODE_PAYMENT_RESULT_ACTIVITY) {
            // When the result screen returns, the host is told so it can reset or close the flow;
            // if the fragment is detached, nothing happens.
            if (listener != null) {
                listener.onPaymentResultReturned();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        // The host activity must implement PaymentFragmentListener, or attaching throws a
        // RuntimeException, which surfaces as soon as the fragment is added.
        super.onAttach(context);
        if (context instanceof PaymentFragmentListener) {
            listener = (PaymentFragmentListener) context;
        } else {
            throw new RuntimeException(context + " must implement " +
                    "OnEnterPasswordFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener keeps the click handler and the result callback from reaching an
        // activity that is gone.
        listener = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVerifyTransactionWebJobCompletedEvent(final EmptyMarker message) {
        dismissProgressDialog();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckVerifyTransactionWebJobCompletedEvent(ConnectionSettings message) {
        this.verifyTransactionResult = message;
        // CHALLENGE_PAYMENT and PROCEED get identical handling. A payment source of "" or
        // "INTERNET" submits at once; any other source first opens the password dialog, with true
        // as the third argument. getPaymentSource must not be null here.
        if (message.getHost() != null && message.getHost().equalsIgnoreCase(AppConstants.CHALLENGE_PAYMENT)) {
            if (cardDetails.getPaymentSource().equalsIgnoreCase("") || cardDetails.getPaymentSource().equalsIgnoreCase("INTERNET")) {
                // The event's port, password, database, driver, charset, timeout and schema fill
                // submitPaymentWithDefaults' prefix, card id, mobile number, provider id, bill
                // account number, reference number and category id, in that order; isVisible is
                // false.
                submitPaymentWithDefaults(message.getPort(), message.getPassword(), message.getDatabase(),
                        message.getDriver(), message.getCharset(), message.getTimeout(),
                        message.getSchema(), accountPassword, false);
            } else {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                EnterPasswordDialogFragment.newInstance("", "", true).show(
                        fragmentManager, "enter_acount_password_dialog_fragment");
            }
        } else if (message.getHost() != null && message.getHost().equalsIgnoreCase(AppConstants.PROCEED)) {
            if (cardDetails.getPaymentSource().equalsIgnoreCase("") || cardDetails.getPaymentSource().equalsIgnoreCase("INTERNET")) {
                submitPaymentWithDefaults(message.getPort(), message.getPassword(), message.getDatabase(),
                        message.getDriver(), message.getCharset(), message.getTimeout(),
                        message.getSchema(), accountPassword, false);
            } else {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                EnterPasswordDialogFragment.newInstance("", "", true).show(
                        fragmentManager, "enter_acount_password_dialog_fragment");
            }
        } else if (message.getHost() != null && message.getHost().equalsIgnoreCase(AppConstants.PAYMENT_REQUEST_REJECTED)) {
            // The rejected and blacklisted branches clear the custom-reload flag before leaving.
            // The blacklisted branch also finishes the host, so the user cannot go back into the
            // flow.
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
            dismissProgressDialog();
            Intent intent = new Intent(getActivity(), PaymentsBlockedActivity.class);
            startActivity(intent);
        } else if (message.getHost() != null && message.getHost().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
            dismissProgressDialog();
            Intent intent = new Intent(getActivity(), UserBlockedActivity.class);
            startActivity(intent);
            requireActivity().finish();
        } else if (message.getHost() != null && message.getHost().equalsIgnoreCase(AppConstants.FAILURE)) {
            // On FAILURE the generic message is shown, with the event's comment passed as the
            // extra detail argument.
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
            dismissProgressDialog();
            showErrorDialog(getActivity(), null, getString(R.string.default_error_message), "Ok", null,
                    null, false, message.getComment(), 0, false, 0);
        } else {
            dismissProgressDialog();
            // For any other host value, including a null host, a non-empty mode string is shown as
            // the message, and an empty mode falls back to the generic text. getMode must not be
            // null.
            if (!message.getMode().equalsIgnoreCase("")) {
                showErrorDialog(getActivity(), null, message.getMode(), "Ok", null,
                        null, false, message.getComment(), 0, false, 0);
            } else {
                showErrorDialog(getActivity(), null, getString(R.string.default_error_message), "Ok", null,
                        null, false, message.getComment(), 0, false, 0);
            }
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
        }
    }

    /**
     * Runs on the main thread, since it dismisses a dialog and shows error dialogs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateMPGSessionWebJobCompletedEvent(SingleText message) {
        dismissProgressDialog();
        // On success the transaction session starts. The text must not be null, or
        // equalsIgnoreCase throws before the comparison.
        if (message.getText().equalsIgnoreCase(AppConstants.SUCCESS)) {
            startTransactionSession();
        } else {
            showErrorDialog(getActivity(), null, getString(R.string.default_error_message), "Ok", null,
                    null, false, "", 0, false, 0);
        }
    }

    /**
     * This also runs on the main thread, like the handler above.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCargillsUpdateMPGSessionWebJobCompletedEvent(TargetHolder message) {
        dismissProgressDialog();
        // Same outcome handling as the handler above, except that the status is read from
        // getTarget.
        if (message.getTarget().equalsIgnoreCase(AppConstants.SUCCESS)) {
            startTransactionSession();
        } else {
            showErrorDialog(getActivity(), null, getString(R.string.default_error_message), "Ok", null,
                    null, false, "", 0, false, 0);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreatePaymentGatewaySessionWebJobCompletedEvent(CreatePaymentGatewaySessionEvent message) {
        hideProgress();
        if (message.getStatus() != null && message.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            transactionId = message.getTransactionId();
            // The card's token type chooses the job: type 1 uses UpdateSessionJob, and any other
            // type uses CardSessionUpdateJob with the gateway-type constant. Both jobs get the
            // same transaction id, card id and prefix.
            if (cardDetails.getTokenType() == 1) {
                jobManager.addJobInBackground(new UpdateSessionJob(transactionId,
                        cardDetails.getCardId(), cardDetails.getPrefix()));
            } else {
                jobManager.addJobInBackground(new CardSessionUpdateJob(transactionId,
                        cardDetails.getCardId(), cardDetails.getPrefix(), AppConstants.PAYMENT_GATEWAY_TYPE));
            }
        } else if (message.getStatus() != null && message.getStatus().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            // A blacklisted device or number leaves the flow for the blocked screen and finishes
            // the host activity.
            hideProgress();
            Intent intent = new Intent(getActivity(), UserBlockedActivity.class);
            startActivity(intent);
            getActivity().finish();
        } else if (message.getStatus() != null && message.getStatus().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            hideProgress();
            // TEMPORARILY_UNAVAILABLE switches to the maintenance screen instead of showing an
            // error dialog.
            openUnderMaintenance();
        } else {
            hideProgress();
            showErrorDialog(getActivity(), null, getString(R.string.transaction_failed_error), "Ok", null,
                    new DialogCallback() {
                        @Override
                        public void onPositiveClick() {

                        }

                        @Override
                        public void onNegativeClick() {

                        }
                    }, true, "", 0, false, 0);
        }
    }

    /**
     * Builds fresh identifiers and sends the transaction request. The UUID text has the form
     * 8-4-4-4-12, so cutting at the first hyphen keeps the leading group: for
     * 3f2a9c1e-77b0-4c1d-9e2a-0b5c6d7e8f90 it keeps 3f2a9c1e.
     */
    private void startTransactionSession() {
        UUID uuid = UUID.randomUUID();
        shortTransactionId = uuid.toString();
        shortTransactionId = shortTransactionId.substring(0, shortTransactionId.indexOf('-'));
        UUID randomUUID = UUID.randomUUID();
        shortRequestId = randomUUID.toString();
        shortRequestId = shortRequestId.substring(0, shortRequestId.indexOf('-'));
        sessionId = CryptoUtils.generateTimestamp();
        // This uses transactionId from the gateway event and totalAmountText from startPayment, so
        // both steps must have run first or empty or stale values are sent.
        submitTransactionRequest(transactionId, totalAmountText, currencyCode, sessionId, cardDetails.getPrefix());
    }

    /**
     * With no connection the spinner is hidden and the snackbar shown, and no job is queued. The
     * token type picks the job exactly as in the session-update step, and false is passed as the
     * sixth argument to both jobs.
     */
    private void submitTransactionRequest(String transactionId, String totalAmountText, String currencyCode, String sessionId, String prefix) {
        if (isLoadingEnabled()) {
            if (cardDetails.getTokenType() == 1) {
                jobManager.addJobInBackground(new ThreeDsAuthJob(transactionId, totalAmountText,
                        currencyCode, sessionId, prefix, false));
            } else {
                jobManager.addJobInBackground(new Mpg3dsJob(transactionId, totalAmountText,
                        currencyCode, sessionId, prefix, false,
                        AppConstants.PAYMENT_GATEWAY_TYPE));
            }
        } else {
            hideProgress();
            showSnackbar(proceedButton, getString(R.string.no_internet_connetion));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostLPGPayWebJobCompletedEvent(final ConfigRecord message) {
        dismissProgressDialog();
        // These two values feed the analytics block at the end. They stay empty for the
        // maintenance branch, and mixpanelStatus is only ever Success or Fail.
        String mixpanelStatus = "", errorMessage = "";
        if (message.getKey() != null && message.getKey().equalsIgnoreCase(AppConstants.SUCCESS)) {
            mixpanelStatus = "Success";
            // On success, the kind, zone, label, enabled flag and value fields go to the result
            // screen as action, account or mobile number, product type, save-contact flag and
            // reward data.
            openPaymentResult(true, message.getKind(), message.getZone(),
                    message.getLabel(), message.isEnabled(), message.getValue());
        } else {
            mixpanelStatus = "Fail";
            dismissProgressDialog();
            // Each failure branch records an errorMessage for analytics and shows a dialog; the
            // maintenance branch opens the maintenance screen instead.
            if (message.getKey() != null && message.getKey().equalsIgnoreCase(AppConstants.INVALID_PASSWORD)) {
                errorMessage = getString(R.string.check_account_password_and_try_again);
                showErrorDialog(getActivity(), getString(R.string.invalid_account_password),
                        getString(R.string.check_account_password_and_try_again),
                        "Ok", null, null, false, "", 0, false, 0);
            } else if (message.getKey() != null && message.getKey().equalsIgnoreCase("postpaid_mobile_number")) {
                // postpaid_mobile_number and invalid_account_number show the same body text and
                // differ only in their titles.
                errorMessage = getString(R.string.postpaid_on_prepaid_message);
                showErrorDialog(getActivity(), getString(R.string.post_paid_number),
                        getString(R.string.postpaid_on_prepaid_message),
                        "Ok", null, null, true, "", 0, false, 0);
            } else if (message.getKey() != null && message.getKey().equalsIgnoreCase("invalid_account_number")) {
                errorMessage = getString(R.string.postpaid_on_prepaid_message);
                showErrorDialog(getActivity(), getString(R.string.invalid_account_number),
                        getString(R.string.postpaid_on_prepaid_message),
                        "Ok", null, null, true, "", 0, false, 0);
            } else if (message.getKey() != null && message.getKey().equalsIgnoreCase(AppConstants.LIMIT_EXCEEDED)) {
                errorMessage = getString(R.string.sorry_limit_exceeded);
                // LIMIT_EXCEEDED, the postpaid and the invalid-account branches pass true in the
                // seventh dialog argument, while most other branches pass false.
                showErrorDialog(getActivity(), "", getString(R.string.sorry_limit_exceeded),
                        getString(R.string.ok), null, null, true, "", 0, false, 0);
            } else if (message.getKey() != null && message.getKey().equalsIgnoreCase(AppConstants.CUSTOMER_DOES_NOT_HAVE_ENOUGH_CREDITS)) {
                errorMessage = getString(R.string.not_enough_points);
                showErrorDialog(getActivity(), null, getString(R.string.not_enough_points), "Ok", null, null, false, "", 0, false, 0);
            } else if (message.getKey() != null && message.getKey().equalsIgnoreCase(AppConstants.CARD_GOT_BILLED_PAYMENT_DID_NOT_GO_THROUGH)) {
                errorMessage = getString(R.string.default_error_message);
                showErrorDialog(getActivity(), null, getString(R.string.default_error_message), "Ok", null, null, false, "", 0, false, 0);
            } else if (message.getKey() != null && message.getKey().equalsIgnoreCase("mcash_account_validation_timeout")) {
                errorMessage = getString(R.string.time_out_error_message);
                dismissProgressDialog();
                // The timeout, duplicate, ongoing-request, out-of-service and too-busy branches
                // also clear reload_amount_in_points before showing their dialog; the other
                // branches here leave it in place.
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();
                showErrorDialog(getActivity(), null,
                        getString(R.string.time_out_error_message), "Ok", null, null, false, "", 0, false, 0);
            } else if (message.getKey() != null && message.getKey().equalsIgnoreCase(AppConstants.M_CASH_DISABLED)) {
                errorMessage = getString(R.string.m_cash_disabled_message);
                showErrorDialog(getActivity(), null, getString(R.string.m_cash_disabled_message), "Ok", null, null, false, "", 0, false, 0);
            } else if (message.getKey() != null && message.getKey().equalsIgnoreCase("duplicate_reload")) {
                errorMessage = getString(R.string.duplicate_reload_message);
                dismissProgressDialog();
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();
                showErrorDialog(getActivity(), null, getString(R.string.duplicate_reload_message), "Ok", null, null, false, "", 0, false, 0);
            } else if (message.getKey() != null && message.getKey().equalsIgnoreCase(AppConstants.ONGOING_RELOAD_REQUEST_FOUND)) {
                dismissProgressDialog();
                errorMessage = getString(R.string.ongoing_reload_request_found);
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();
                showErrorDialog(getActivity(), null,
                        getString(R.string.ongoing_reload_request_found), "Ok", null, null, false, "", 0, false, 0);
            } else if (message.getKey() != null && message.getKey().equalsIgnoreCase(AppConstants.OUT_OF_SERVICE)) {
                errorMessage = getString(R.string.out_of_service_message);
                dismissProgressDialog();
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();
                showErrorDialog(getActivity(), null,
                        getString(R.string.out_of_service_message), "Ok", null, null, false, "", 0, false, 0);
            } else if (message.getKey() != null && message.getKey().equalsIgnoreCase("too_busy")) {
                errorMessage = getString(R.string.rmq_busy_message);
                dismissProgressDialog();
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();
                showErrorDialog(getActivity(), null,
                        getString(R.string.rmq_busy_message), "Ok", null, null, false, "", 0, false, 0);
            } else if (message.getKey() != null && message.getKey().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                // Only this branch leaves errorMessage empty for analytics, because the
                // maintenance screen replaces the dialog.
                openUnderMaintenance();
                errorMessage = "";
            } else if (message.getKey() != null && message.getKey().equalsIgnoreCase(AppConstants.INVALID_UTIL_ACC_NUMBER)) {
                errorMessage = "Invalid utility account number.";
                showErrorDialog(getActivity(), null, "Invalid utility account number.", "Ok", null, null, false, "", 0, false, 0);
            } else if (message.getKey() != null && message.getKey().equalsIgnoreCase(AppConstants.FAILURE)) {
                errorMessage = getString(R.string.default_error_message);
                showErrorDialog(getActivity(), null, getString(R.string.default_error_message), "Ok", null, null, false, "", 0, false, 0);
            } else if (message.getKey() != null && message.getKey().equalsIgnoreCase(AppConstants.ERROR)) {
                // A null value skips the code table and shows the generic message.
                if (message.getValue() != null) {
                    // For ERROR, the value field is cast to ApiError. The error code is compared
                    // against string resources, so those resources must hold the exact codes the
                    // server returns.
                    ApiError error = (ApiError) message.getValue();
                    // errorMessage takes the server message before the code table runs, so
                    // analytics records it even where the dialog shows fixed text, as for the
                    // minimum-limit code. getCode must not be null.
                    errorMessage = error.getMessage();
                    if (error.getCode().equalsIgnoreCase(getString(R.string.duplicate_request_another_mCash_transaction_is_in_progress))) {
                        showErrorDialog(getActivity(), null, error.getMessage(), "Ok", null, null, false, "", 0, false, 0);
                    } else if (error.getCode().equalsIgnoreCase(getString(R.string.customer_exceeds_maximum_transaction_limit_per_day))) {
                        showErrorDialog(getActivity(), null, error.getMessage(), "Ok", null, null, false, "", 0, false, 0);
                    } else if (error.getCode().equalsIgnoreCase(getString(R.string.less_than_minimum_transaction_limit))) {
                        // Only this code shows fixed text instead of the server's message.
                        showErrorDialog(getActivity(), null, "Less than minimum transaction limit", "Ok", null, null, false, "", 0, false, 0);
                    } else if (error.getCode().equalsIgnoreCase(getString(R.string.mCash_customer_is_not_registered_or_his_wallet_is_inactive))) {
                        showErrorDialog(getActivity(), null, error.getMessage(), "Ok", null, null, false, "", 0, false, 0);
                    } else if (error.getCode().equalsIgnoreCase(getString(R.string.customer_wallet_not_found))) {
                        showErrorDialog(getActivity(), null, error.getMessage(), "Ok", null, null, false, "", 0, false, 0);
                    } else if (error.getCode().equalsIgnoreCase(getString(R.string.utility_wallet_not_active))) {
                        showErrorDialog(getActivity(), null, error.getMessage(), "Ok", null, null, false, "", 0, false, 0);
                    } else if (error.getCode().equalsIgnoreCase(getString(R.string.invalid_utility_account_number))) {
                        showErrorDialog(getActivity(), null, "Invalid utility account number.", "Ok", null, null, false, "", 0, false, 0);
                    } else if (error.getCode().equalsIgnoreCase(getString(R.string.maximum_account_limit_exceeds))) {
                        showErrorDialog(getActivity(), null, error.getMessage(), getString(R.string.ok), null, null, false, "", 0, false, 0);
                    } else if (error.getCode().equalsIgnoreCase(getString(R.string.customer_does_not_have_enough_balance))) {
                        showErrorDialog(getActivity(), null, error.getMessage(), "Ok", null, null, false, "", 0, false, 0);
                    } else if (error.getCode().equalsIgnoreCase(getString(R.string.customer_wallet_is_locked))) {
                        showErrorDialog(getActivity(), null, error.getMessage(), "Ok", null, null, false, "", 0, false, 0);
                    } else if (error.getCode().equalsIgnoreCase(getString(R.string.request_parameter_validation_failed))) {
                        showErrorDialog(getActivity(), null, error.getMessage(), "Ok", null, null, false, "", 0, false, 0);
                    } else if (error.getCode().equalsIgnoreCase(getString(R.string.platform_failure_an_error_has_occurred_while_processing_the_request))) {
                        showErrorDialog(getActivity(), null, error.getMessage(), "Ok", null, null, false, "", 0, false, 0);
                    } else if (error.getCode().equalsIgnoreCase(getString(R.string.customers_maximum_per_day_transaction_limit_exceeds))) {
                        showErrorDialog(getActivity(), null, error.getMessage(), "Ok", null, null, false, "", 0, false, 0);
                    } else if (error.getCode().equalsIgnoreCase(getString(R.string.invalid_account_number_error))) {
                        showErrorDialog(getActivity(), null, error.getMessage(), "Ok", null, null, false, "", 0, false, 0);
                    } else {
                    // When no code matched above, a non-empty error message is shown here.
                    // An empty or null message falls back to the default text.
                    if (error.getMessage() != null && !error.getMessage().equalsIgnoreCase("")) {
                        showErrorDialog(getActivity(), null, error.getMessage(), "Ok", null, null, false, "", 0, false, 0);
                    } else {
                        errorMessage = getString(R.string.default_error_message);
                        showErrorDialog(getActivity(), null, getString(R.string.default_error_message), "Ok", null, null, false, "", 0, false, 0);
                    }
                    }
                } else {
                    errorMessage = getString(R.string.default_error_message);
                    showErrorDialog(getActivity(), null, getString(R.string.default_error_message), "Ok", null, null, false, "", 0, false, 0);
                }
            } else if (message.getKey() != null && message.getKey().equalsIgnoreCase(AppConstants.INVALID_PROMO_CODE)) {
                // For the four promo statuses, a warning dialog offers to pay without the promo;
                // true and 10000 are passed unchanged to showWarningDialog.
                dismissProgressDialog();
                errorMessage = getString(R.string.promo_code_invalid);
                showWarningDialog(getActivity(), getString(R.string.invalid), getString(R.string.promo_code_invalid),
                        getString(R.string.pay_without_promo), true, 10000, new DialogCallback() {
                            @Override
                            public void onPositiveClick() {
                                // The retry maps the event's format, locale, kind and zone onto
                                // amount, mobile number, provider and bill account, and label onto
                                // category. An empty reference number drops the promo. A loyalty
                                // card resubmits as a loyalty payment, and every other card type
                                // goes through the debit-card job.
                                if (cardDetails.isLoyaltyPoints()) {
                                    submitCreditPayment(message.getFormat(), message.getLocale(),
                                            message.getKind(), message.getZone(), "", message.getLabel(),
                                            accountPassword);
                                } else {
                                    submitDebitCardPayment(message.getFormat(), message.getLocale(),
                                            message.getKind(), message.getZone(), "", message.getLabel(),
                                            accountPassword);
                                }
                            }

                            @Override
                            public void onNegativeClick() {

                            }
                        });
            } else if (message.getKey() != null && message.getKey().equalsIgnoreCase(AppConstants.PROMOTION_EXPIRED)) {
                // Same retry as the invalid-promo branch, with the expired title and message.
                dismissProgressDialog();
                errorMessage = getString(R.string.promo_code_expired);
                showWarningDialog(getActivity(), getString(R.string.expired), getString(R.string.promo_code_expired),
                        getString(R.string.pay_without_promo), true, 10000, new DialogCallback() {
                            @Override
                            public void onPositiveClick() {
                                if (cardDetails.isLoyaltyPoints()) {
                                    submitCreditPayment(message.getFormat(), message.getLocale(),
                                            message.getKind(), message.getZone(), "", message.getLabel(),
                                            accountPassword);
                                } else {
                                    submitDebitCardPayment(message.getFormat(), message.getLocale(),
                                            message.getKind(), message.getZone(), "", message.getLabel(),
                                            accountPassword);
                                }
                            }

                            @Override
                            public void onNegativeClick() {

                            }
                        });
            } else if (message.getKey() != null && message.getKey().equalsIgnoreCase(AppConstants.PROMOTION_UPCOMING)) {
                // Same retry for a promotion that has not started yet.
                dismissProgressDialog();
                errorMessage = getString(R.string.promo_upcoming);
                showWarningDialog(getActivity(), getString(R.string.upcoming), getString(R.string.promo_upcoming),
                        getString(R.string.pay_without_promo), true, 10000, new DialogCallback() {
                            @Override
                            public void onPositiveClick() {
                                if (cardDetails.isLoyaltyPoints()) {
                                    submitCreditPayment(message.getFormat(), message.getLocale(),
                                            message.getKind(), message.getZone(), "", message.getLabel(),
                                            accountPassword);
                                } else {
                                    submitDebitCardPayment(message.getFormat(), message.getLocale(),
                                            message.getKind(), message.getZone(), "", message.getLabel(),
                                            accountPassword);
                                }
                            }

                            @Override
                            public void onNegativeClick() {

                            }
                        });
            } else if (message.getKey() != null && message.getKey().equalsIgnoreCase(AppConstants.PROMO_CODE_ALREADY_APPLIED)) {
                // Same retry when the promo was already applied; the title and the message are
                // both the already-applied text.
                dismissProgressDialog();
                errorMessage = getString(R.string.already_applied);
                showWarningDialog(getActivity(), getString(R.string.already_applied), getString(R.string.already_applied),
                        getString(R.string.pay_without_promo), true, 10000, new DialogCallback() {
                            @Override
                            public void onPositiveClick() {
                                if (cardDetails.isLoyaltyPoints()) {
                                    submitCreditPayment(message.getFormat(), message.getLocale(),
                                            message.getKind(), message.getZone(), "", message.getLabel(),
                                            accountPassword);
                                } else {
                                    submitDebitCardPayment(message.getFormat(), message.getLocale(),
                                            message.getKind(), message.getZone(), "", message.getLabel(),
                                            accountPassword);
                                }
                            }

                            @Override
                            public void onNegativeClick() {

                            }
                        });
            } else if (message.getKey() != null && message.getKey().equalsIgnoreCase(AppConstants.INSUFFICIENT_FUNDS)) {
                // INSUFFICIENT_FUNDS uses the string resource here, while the direct-amount
                // handler uses a literal sentence.
                errorMessage = getString(R.string.insufficient_funds);
                showErrorDialog(getActivity(), null, getString(R.string.insufficient_funds), "Ok", null, null,
                        false, "", 0, false, 0);
            } else {
                errorMessage = getString(R.string.default_error_message);
                showErrorDialog(getActivity(), null, getString(R.string.default_error_message), "Ok", null,
                        null, false, "", 0, false, 0);
            }
        }
        // Main Category, Value, Payment Method and isFavorite must be present, or getString or
        // getBoolean throws a JSONException and the catch skips the whole event; Sub Category is
        // optional and defaults to empty.
        if (analyticsData != null) {
            try {
                analyticsData.put("Status", mixpanelStatus);
                analyticsData.put("Error Message", errorMessage);
                // The event name and property keys are fixed strings that the analytics side
                // matches exactly, so renaming one changes what gets reported.
                AnalyticsEvent e = new AnalyticsEvent("BRANCH_STANDARD_EVENT.PURCHASE");
                e.addProperty("Main Category", analyticsData.getString("Main Category"))
                        .addProperty("Sub Category", analyticsData.has("Sub Category") ? analyticsData.getString("Sub Category") : "")
                        .addProperty("Value", analyticsData.getString("Value"))
                        .addProperty("Payment Method", analyticsData.getString("Payment Method"))
                        .addProperty("isFavorite", CryptoUtils.toYesNo(analyticsData.getBoolean("isFavorite")))
                        .addProperty("Status", mixpanelStatus)
                        .addProperty("Error Message", errorMessage)
                        .logEvent(getActivity());
            } catch (Exception e) {

            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostTransactionDirectAmountPayWebJobCompletedEvent(final Article message) {
        dismissProgressDialog();
        String mixpanelStatus = "", errorMessage = "";
        if (message.getName() != null && message.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            mixpanelStatus = "Success";
            // getIcon must not be null on success, because equals is called on it.
            if (message.getIcon().equals("24")) {
                dismissProgressDialog();
                submitPendingPayment(totalAmount, message.getSubtitle(),
                        message.getDescription(), message.getPath(), mobileNumber, providerId,
                        referenceNumber, categoryId);
            } else {
                // On the result-screen path the custom-reload flag is cleared first. The icon,
                // path, summary, featured flag and payload then become action, account or mobile
                // number, product type, save-contact flag and reward data.
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.commit();
                dismissProgressDialog();
                openPaymentResult(true, message.getIcon(), message.getPath(),
                        message.getSummary(), message.isFeatured(), message.getPayload());
            }
        } else {
            mixpanelStatus = "Fail";
            // Most failures clear both IS_CUSTOM_VALUE_RELOAD and reload_amount_in_points.
            // M_CASH_DISABLED, INVALID_UTIL_ACC_NUMBER and DECLINED clear only the first;
            // EXPIRED_CARD, TIMED_OUT, ACQUIRER_SYSTEM_ERROR, FAILURE, ERROR and the promo
            // branches clear neither; the final default clears only the second.
            if (message.getName() != null && message.getName().equalsIgnoreCase("postpaid_mobile_number")) {
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();
                dismissProgressDialog();
                errorMessage = getString(R.string.postpaid_on_prepaid_message);
                showErrorDialog(getActivity(), getString(R.string.post_paid_number),
                        getString(R.string.postpaid_on_prepaid_message), "Ok", null, null, true, "",
                        0, false, 0);
            } else if (message.getName() != null && message.getName().equalsIgnoreCase("invalid_account_number")) {
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();
                dismissProgressDialog();
                errorMessage = getString(R.string.postpaid_on_prepaid_message);
                showErrorDialog(getActivity(), getString(R.string.invalid_account_number),
                        getString(R.string.postpaid_on_prepaid_message), "Ok", null, null, true, "",
                        0, false, 0);
            } else if (message.getName() != null && message.getName().equalsIgnoreCase(AppConstants.LIMIT_EXCEEDED)) {
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();
                dismissProgressDialog();
                errorMessage = getString(R.string.sorry_limit_exceeded);
                showErrorDialog(getActivity(), "", getString(R.string.sorry_limit_exceeded), "Ok", null,
                        null, true, "", 0, false, 0);
            } else if (message.getName() != null && message.getName().equalsIgnoreCase(AppConstants.CARD_GOT_BILLED_PAYMENT_DID_NOT_GO_THROUGH)) {
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();
                dismissProgressDialog();
                errorMessage = getString(R.string.default_error_message);
                showErrorDialog(getActivity(), null, getString(R.string.default_error_message),
                        "Ok", null, null, false, "", 0, false, 0);
            } else if (message.getName() != null && message.getName().equalsIgnoreCase(AppConstants.INVALID_PASSWORD)) {
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();
                dismissProgressDialog();
                errorMessage = getString(R.string.check_account_password_and_try_again);
                showErrorDialog(getActivity(), getString(R.string.invalid_account_password),
                        getString(R.string.check_account_password_and_try_again),
                        "Ok", null, null, false, "", 0, false, 0);
            } else if (message.getName() != null && message.getName().equalsIgnoreCase(AppConstants.M_CASH_DISABLED)) {
                errorMessage = getString(R.string.m_cash_disabled_message);
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.commit();
                dismissProgressDialog();
                showErrorDialog(getActivity(), null, getString(R.string.m_cash_disabled_message), "Ok", null, null, false, "", 0, false, 0);
            } else if (message.getName() != null && message.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                // Maintenance leaves errorMessage empty, as in the other handler.
                dismissProgressDialog();
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();
                openUnderMaintenance();
            } else if (message.getName() != null && message.getName().equalsIgnoreCase(AppConstants.OUT_OF_SERVICE)) {
                dismissProgressDialog();
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();
                errorMessage = getString(R.string.out_of_service_message);
                showErrorDialog(getActivity(), null,
                        getString(R.string.out_of_service_message), "Ok", null, null, false, "", 0, false, 0);
            } else if (message.getName() != null && message.getName().equalsIgnoreCase("too_busy")) {
                dismissProgressDialog();
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();
                errorMessage = getString(R.string.rmq_busy_message);
                showErrorDialog(getActivity(), null,
                        getString(R.string.rmq_busy_message), "Ok", null, null, false, "", 0, false, 0);
            } else if (message.getName() != null && message.getName().equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                // An invalid token sends the user back to the splash screen and finishes the host.
                // No dialog is shown, so errorMessage stays empty.
                dismissProgressDialog();
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();
                startActivity(new Intent(getActivity(), SplashActivity.class));
                getActivity().finish();
            } else if (message.getName() != null && message.getName().equalsIgnoreCase("mcash_account_validation_timeout")) {
                dismissProgressDialog();
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();
                errorMessage = getString(R.string.time_out_error_message);
                showErrorDialog(getActivity(), null,
                        getString(R.string.time_out_error_message), "Ok", null, null, false, "", 0, false, 0);
            } else if (message.getName() != null && message.getName().equalsIgnoreCase("duplicate_reload")) {
                dismissProgressDialog();
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();
                errorMessage = getString(R.string.duplicate_reload_message);
                showErrorDialog(getActivity(), null,
                        getString(R.string.duplicate_reload_message), "Ok", null, null, false, "", 0, false, 0);
            } else if (message.getName() != null && message.getName().equalsIgnoreCase(AppConstants.INVALID_UTIL_ACC_NUMBER)) {
                dismissProgressDialog();
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.commit();
                errorMessage = "Invalid utility account number.";
                showErrorDialog(getActivity(), null, "Invalid utility account number.", "Ok", null, null, false, "", 0, false, 0);
            } else if (message.getName() != null && message.getName().equalsIgnoreCase(AppConstants.ONGOING_RELOAD_REQUEST_FOUND)) {
                dismissProgressDialog();
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();
                errorMessage = getString(R.string.ongoing_reload_request_found);
                showErrorDialog(getActivity(), null,
                        getString(R.string.ongoing_reload_request_found), "Ok", null, null, false, "", 0, false, 0);
            } else if (message.getName() != null && message.getName().equalsIgnoreCase(AppConstants.INSUFFICIENT_FUNDS)) {
                dismissProgressDialog();
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();
                errorMessage = "Transaction declined due to insufficient funds.";
                showErrorDialog(getActivity(), null, "Transaction declined due to insufficient funds.", "Ok", null, null,
                        false, "", 0, false, 0);
            } else if (message.getName() != null && message.getName().equalsIgnoreCase(AppConstants.DECLINED)) {
                // DECLINED, EXPIRED_CARD, TIMED_OUT and ACQUIRER_SYSTEM_ERROR show literal
                // sentences rather than string resources, and the same text goes to analytics.
                dismissProgressDialog();
                preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
                preferencesEditor.commit();
                errorMessage = "Your card transaction has been declined. Please check with your bank and retry again.";
                showErrorDialog(getActivity(), null, "Your card transaction has been declined. Please check with your bank and retry again.", "Ok", null, null,
                        false, "", 0, false, 0);
            } else if (message.getName() != null && message.getName().equalsIgnoreCase(AppConstants.EXPIRED_CARD)) {
                dismissProgressDialog();
                errorMessage = "Your card is expired. Please use a valid credit/debit card.";
                showErrorDialog(getActivity(), null, "Your card is expired. Please use a valid credit/debit card.", "Ok", null, null,
                        false, "", 0, false, 0);
            } else if (message.getName() != null && message.getName().equalsIgnoreCase(AppConstants.TIMED_OUT)) {
                dismissProgressDialog();
                errorMessage = "Connection timed out. Please try again.";
                showErrorDialog(getActivity(), null, "Connection timed out. Please try again.", "Ok", null, null,
                        false, "", 0, false, 0);
            } else if (message.getName() != null && message.getName().equalsIgnoreCase(AppConstants.ACQUIRER_SYSTEM_ERROR)) {
                dismissProgressDialog();
                errorMessage = "Your card transaction has been declined from the bank. Please check with your bank and retry again.";
                showErrorDialog(getActivity(), null, "Your card transaction has been declined from the bank. Please check with your bank and retry again.", "Ok", null, null,
                        false, "", 0, false, 0);
            } else if (message.getName() != null && message.getName().equalsIgnoreCase(AppConstants.FAILURE)) {
                dismissProgressDialog();
                errorMessage = getString(R.string.default_error_message);
                showErrorDialog(getActivity(), null, getString(R.string.default_error_message), "Ok", null, null, false, "", 0, false, 0);
            } else if (message.getName() != null && message.getName().equalsIgnoreCase(AppConstants.ERROR)) {
                dismissProgressDialog();
                // The payload is cast to ApiError and matched against the same code table as the
                // other handler; a null payload shows the generic message.
                if (message.getPayload() != null) {
                    ApiError error = (ApiError) message.getPayload();
                    errorMessage = error.getMessage();
                    if (error.getCode().equalsIgnoreCase(getString(R.string.duplicate_request_another_mCash_transaction_is_in_progress))) {
                        showErrorDialog(getActivity(), null, error.getMessage(), "Ok", null, null, false, "", 0, false, 0);
                    } else if (error.getCode().equalsIgnoreCase(getString(R.string.customer_exceeds_maximum_transaction_limit_per_day))) {
                        showErrorDialog(getActivity(), null, error.getMessage(), "Ok", null, null, false, "", 0, false, 0);
                    } else if (error.getCode().equalsIgnoreCase(getString(R.string.less_than_minimum_transaction_limit))) {
                        showErrorDialog(getActivity(), null, "Less than minimum transaction limit.", "Ok", null, null, false, "", 0, false, 0);
                    } else if (error.getCode().equalsIgnoreCase(getString(R.string.mCash_customer_is_not_registered_or_his_wallet_is_inactive))) {
                        showErrorDialog(getActivity(), null, error.getMessage(), "Ok", null, null, false, "", 0, false, 0);
                    } else if (error.getCode().equalsIgnoreCase(getString(R.string.customer_wallet_not_found))) {
                        showErrorDialog(getActivity(), null, error.getMessage(), "Ok", null, null, false, "", 0, false, 0);
                    } else if (error.getCode().equalsIgnoreCase(getString(R.string.utility_wallet_not_active))) {
                        showErrorDialog(getActivity(), null, error.getMessage(), "Ok", null, null, false, "", 0, false, 0);
                    } else if (error.getCode().equalsIgnoreCase(getString(R.string.invalid_utility_account_number))) {
                        showErrorDialog(getActivity(), null, "Invalid utility account number.", "Ok", null, null, false, "", 0, false, 0);
                    } else if (error.getCode().equalsIgnoreCase(getString(R.string.maximum_account_limit_exceeds))) {
                        showErrorDialog(getActivity(), null, error.getMessage(), "Ok", null, null, false, "", 0, false, 0);
                    } else if (error.getCode().equalsIgnoreCase(getString(R.string.customer_does_not_have_enough_balance))) {
                        showErrorDialog(getActivity(), null, error.getMessage(), "Ok", null, null, false, "", 0, false, 0);
                    } else if (error.getCode().equalsIgnoreCase(getString(R.string.customer_wallet_is_locked))) {
                        showErrorDialog(getActivity(), null, error.getMessage(), "Ok", null, null, false, "", 0, false, 0);
                    } else if (error.getCode().equalsIgnoreCase(getString(R.string.request_parameter_validation_failed))) {
                        showErrorDialog(getActivity(), null, error.getMessage(), "Ok", null, null, false, "", 0, false, 0);
                    } else if (error.getCode().equalsIgnoreCase(getString(R.string.platform_failure_an_error_has_occurred_while_processing_the_request))) {
                        showErrorDialog(getActivity(), null, error.getMessage(), "Ok", null, null, false, "", 0, false, 0);
                    } else if (error.getCode().equalsIgnoreCase(getString(R.string.customers_maximum_per_day_transaction_limit_exceeds))) {
                        showErrorDialog(getActivity(), null, error.getMessage(), "Ok", null, null, false, "", 0, false, 0);
                    } else if (error.getCode().equalsIgnoreCase(getString(R.string.invalid_account_number_error))) {
                        showErrorDialog(getActivity(), null, error.getMessage(), "Ok", null, null, false, "", 0, false, 0);
                    } else {
                        // For an unmatched code on an account card, the dialog also receives the
                        // error's response code, a true flag and the account id. getAccountDetails
                        // must not be null here. Other cards get the message, or the generic text
                        // when it is empty.
                        if (cardDetails.isAccount()) {
                            if (error.getMessage() != null && !error.getMessage().equalsIgnoreCase("")) {
                                showErrorDialog(getActivity(), null, error.getMessage(), getResources()
                                        .getString(R.string.ok), null, null, false, "", error.getResponseCode(), true, cardDetails.getAccountDetails().getId());
                            } else {
                                // An empty message on an account card falls back to a separate
                                // default text, not the generic one used for cards.
                                errorMessage = getString(R.string.justpay_default_error_message);
                                showErrorDialog(getActivity(), null, getString(R.string.justpay_default_error_message), getResources()
                                        .getString(R.string.ok), null, null, false, "", error.getResponseCode(), true, cardDetails.getAccountDetails().getId());
                            }
                        } else {
                            if (error.getMessage() != null && !error.getMessage().equalsIgnoreCase("")) {
                                showErrorDialog(getActivity(), null, error.getMessage(), "Ok", null, null, false, "", 0, false, 0);
                            } else {
                                errorMessage = getString(R.string.default_error_message);
                                showErrorDialog(getActivity(), null, getString(R.string.default_error_message), "Ok", null, null, false, "", 0, false, 0);
                            }
                        }
                    }
                } else {
                    errorMessage = getString(R.string.default_error_message);
                    showErrorDialog(getActivity(), null, getString(R.string.default_error_message), "Ok", null, null, false, "", 0, false, 0);
                }
            } else if (message.getName() != null && message.getName().equalsIgnoreCase(AppConstants.INVALID_PROMO_CODE)) {
                // These four promo branches retry through submitPaymentWithDefaults instead of the
                // loyalty or debit jobs, and the spinner is shown again before resubmitting.
                dismissProgressDialog();
                errorMessage = getString(R.string.promo_code_invalid);
                showWarningDialog(getActivity(), getString(R.string.invalid), getString(R.string.promo_code_invalid),
                        getString(R.string.pay_without_promo), true, 10000, new DialogCallback() {
                            @Override
                            public void onPositiveClick() {
                                showProgressDialog();
                                // The stored verification event supplies prefix and card id. The
                                // event's url, icon and path become mobile number, provider and
                                // bill account, the reference is emptied to drop the promo,
                                // summary becomes category, and isVisible is passed through.
                                submitPaymentWithDefaults(verifyTransactionResult.getPort(), verifyTransactionResult.getPassword(),
                                        message.getUrl(), message.getIcon(), message.getPath(), "",
                                        message.getSummary(), accountPassword, message.isVisible());
                            }

                            @Override
                            public void onNegativeClick() {

                            }
                        });
            } else if (message.getName() != null && message.getName().equalsIgnoreCase(AppConstants.PROMOTION_EXPIRED)) {
                dismissProgressDialog();
                errorMessage = getString(R.string.promo_code_expired);
                showWarningDialog(getActivity(), getString(R.string.expired), getString(R.string.promo_code_expired),
                        getString(R.string.pay_without_promo), true, 10000, new DialogCallback() {
                            @Override
                            public void onPositiveClick() {
                                showProgressDialog();
                                submitPaymentWithDefaults(verifyTransactionResult.getPort(), verifyTransactionResult.getPassword(),
                                        message.getUrl(), message.getIcon(), message.getPath(), "",
                                        message.getSummary(), accountPassword, message.isVisible());
                            }

                            @Override
                            public void onNegativeClick() {

                            }
                        });
            } else if (message.getName() != null && message.getName().equalsIgnoreCase(AppConstants.PROMOTION_UPCOMING)) {
                dismissProgressDialog();
                errorMessage = getString(R.string.promo_upcoming);
                showWarningDialog(getActivity(), getString(R.string.upcoming), getString(R.string.promo_upcoming),
                        getString(R.string.pay_without_promo), true, 10000, new DialogCallback() {
                            @Override
                            public void onPositiveClick() {
                                showProgressDialog();
                                submitPaymentWithDefaults(verifyTransactionResult.getPort(), verifyTransactionResult.getPassword(),
                                        message.getUrl(), message.getIcon(), message.getPath(), "",
                                        message.getSummary(), accountPassword, message.isVisible());
                            }

                            @Override
                            public void onNegativeClick() {

                            }
                        });
            } else if (message.getName() != null && message.getName().equalsIgnoreCase(AppConstants.PROMO_CODE_ALREADY_APPLIED)) {
                dismissProgressDialog();
                errorMessage = getString(R.string.already_applied);
                showWarningDialog(getActivity(), getString(R.string.already_applied), getString(R.string.already_applied),
                        getString(R.string.pay_without_promo), true, 10000, new DialogCallback() {
                            @Override
                            public void onPositiveClick() {
                                showProgressDialog();
                                submitPaymentWithDefaults(verifyTransactionResult.getPort(), verifyTransactionResult.getPassword(),
                                        message.getUrl(), message.getIcon(), message.getPath(), "",
                                        message.getSummary(), accountPassword, message.isVisible());
                            }

                            @Override
                            public void onNegativeClick() {

                            }
                        });
            } else {
                // An unknown status clears only reload_amount_in_points and shows the generic
                // error.
                dismissProgressDialog();
                preferencesEditor.remove("reload_amount_in_points");
                preferencesEditor.commit();
                errorMessage = getString(R.string.default_error_message);
                showErrorDialog(getActivity(), null, getString(R.string.default_error_message), "Ok", null,
                        null, false, "", 0, false, 0);
            }
        }
        // Same analytics rule as the other handler: the four required keys must exist, or the
        // whole event is skipped by the catch.
        if (analyticsData != null) {
            try {
                analyticsData.put("Status", mixpanelStatus);
                analyticsData.put("Error Message", errorMessage);
                AnalyticsEvent e = new AnalyticsEvent("BRANCH_STANDARD_EVENT.PURCHASE");
                e.addProperty("Main Category", analyticsData.getString("Main Category"))
                        .addProperty("Sub Category", analyticsData.has("Sub Category") ? analyticsData.getString("Sub Category") : "")
                        .addProperty("Value", analyticsData.getString("Value"))
                        .addProperty("Payment Method", analyticsData.getString("Payment Method"))
                        .addProperty("isFavorite", CryptoUtils.toYesNo(analyticsData.getBoolean("isFavorite")))
                        .addProperty("Status", mixpanelStatus)
                        .addProperty("Error Message", errorMessage)
                        .logEvent(getActivity());
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering subscribes the @Subscribe methods. The catch absorbs the exception EventBus
        // throws when the same object is registered twice.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable e) {
        }
    }

    @Override
    public void onStop() {
        // After this, events posted while the fragment is stopped are not delivered to it, because
        // none of its subscriptions are sticky.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public void startPayment(String totalAmount, String mobileNumber, String providerId,
                             String billAccountNumber, PaymentCard cardDetails,
                             String referenceNumber, boolean selectCard, String categoryId, double amount,
                             ItemInfo selectedCard, String paymentSource) {
        // Cleared so the promo-retry callbacks cannot reuse a verification result from an earlier
        // payment.
        verifyTransactionResult = null;
        this.totalAmount = totalAmount;
        this.mobileNumber = mobileNumber;
        this.providerId = providerId;
        this.billAccountNumber = billAccountNumber;
        this.referenceNumber = referenceNumber;
        this.categoryId = categoryId;
        this.amount = amount;
        this.selectedCard = selectedCard;
        this.cardDetails = cardDetails;
        // calculateFees returns a pair: index 0 is the fee and index 1 the cashback. It is called
        // twice with the same arguments, and totalAmount, categoryId and providerId must parse or
        // a NumberFormatException is thrown.
        double fees = CryptoUtils.calculateFees(Double.parseDouble(totalAmount),
                Integer.parseInt(categoryId), preferences, cardDetails,
                Integer.parseInt(providerId), billAccountNumber, null)[0];
        double cashBack = CryptoUtils.calculateFees(Double.parseDouble(totalAmount),
                Integer.parseInt(categoryId), preferences, cardDetails,
                Integer.parseInt(providerId), billAccountNumber, null)[1];
        // For example, a total of "1000" with fee 25 and cashback -10 gives 1015.0. A positive
        // cashback is ignored, so fee 25 and cashback 10 gives 1025.0. The stored text is then
        // "1015.0" or "1025.0".
        double totalFees = Double.parseDouble(totalAmount) + fees;
        if (cashBack < 0) {
            totalFees += cashBack;
        }
        this.totalAmountText = String.valueOf(totalFees);
        if (isLoadingEnabled()) {
            // Saved cards are parsed from preferences; with nothing stored, the list stays empty.
            List<PaymentCard> cardDetails2 = new ArrayList<>();
            String cardData2 = preferences.getString(AppConstants.USER_CARD_DETAILS, null);
            if (cardData2 != null && cardData2.length() > 0) {
                Type type = new TypeToken<List<PaymentCard>>() {
                }.getType();
                Gson gson = new Gson();
                cardDetails2 = gson.fromJson(cardData2, type);
            }
            // For action 1: when selectCard is set, the picker opens. Otherwise a given card is
            // authorized directly. With no card, exactly one saved card and an amount within the
            // limit, that card is used; any other case opens the picker.
            if (action == 1) {
                if (selectCard) {
                    showPaymentMethodsWithCard(totalAmount, cardData2, mobileNumber, providerId,
                            billAccountNumber, amount, selectedCard);
                } else {
                    if (cardDetails != null) {
                        // Security option 1 means in-app password confirmation; any other value
                        // uses the device lock screen.
                        if (preferences.getInt(AppConstants.USER_SECURITY_OPTION, 0) == 1) {
                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            EnterPasswordDialogFragment.newInstance("", "", false).show(
                                    fragmentManager, "enter_acount_password_dialog_fragment");
                        } else {
                            KeyguardManager keyguardManager = (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);
                            // The card id and loyalty flag are saved first because
                            // onActivityResult reads them back after the lock screen returns.
                            if (keyguardManager.isKeyguardSecure()) {
                                preferencesEditor.putString(AppConstants.SELECTED_CARD_ID, cardDetails.getCardId());
                                preferencesEditor.putBoolean(AppConstants.IS_LOYALTY, cardDetails.isLoyaltyPoints());
                                preferencesEditor.commit();
                                Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(getString(R.string.password_confirmation),
                                        getString(R.string.password_pin_confirmation));
                                startActivityForResult(intent, AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE);
                            } else {
                                // Without a secure lock screen the payment cannot proceed. If the
                                // delete_all_payment_options_for_user preference is set, a job
                                // deleting all saved payment methods is queued before the error
                                // appears.
                                if (preferences.getBoolean("delete_all_payment_options_for_user", false)) {
                                    jobManager.addJobInBackground(new DeleteAllPaymentMethodsJob());
                                }
                                showErrorDialog(getActivity(), "", getResources().getString(R.string.device_security_is_mandatory),
                                        getResources().getString(R.string.ok), "", null, false, "", 0, false, 0);
                            }
                        }
                    } else {
                        // When auto-picking a single saved card, it becomes the stored card so the
                        // later submit steps read its flags.
                        if (cardDetails2.size() == 1 && !CryptoUtils.isAmountOverLimit(getActivity(), Double.parseDouble(totalAmount))) {
                            this.cardDetails = cardDetails2.get(0);
                            if (preferences.getInt(AppConstants.USER_SECURITY_OPTION, 0) == 1) {
                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                EnterPasswordDialogFragment.newInstance("", "", false).show(
                                        fragmentManager, "enter_acount_password_dialog_fragment");
                            } else {
                                KeyguardManager keyguardManager = (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);
                                if (keyguardManager.isKeyguardSecure()) {
                                    preferencesEditor.putString(AppConstants.SELECTED_CARD_ID, cardDetails2.get(0).getCardId());
                                    preferencesEditor.putBoolean(AppConstants.IS_LOYALTY, cardDetails2.get(0).isLoyaltyPoints());
                                    preferencesEditor.commit();
                                    Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(getString(R.string.password_confirmation),
                                            getString(R.string.password_pin_confirmation));
                                    startActivityForResult(intent, AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE);
                                } else {
                                    if (preferences.getBoolean("delete_all_payment_options_for_user", false)) {
                                        jobManager.addJobInBackground(new DeleteAllPaymentMethodsJob());
                                    }
                                    showErrorDialog(getActivity(), "", getResources().getString(R.string.device_security_is_mandatory),
                                            getResources().getString(R.string.ok), "", null, false, "", 0, false, 0);
                                }
                            }
                        } else {
                            showPaymentMethodsWithCard(totalAmount, cardData2, mobileNumber, providerId,
                                    billAccountNumber, amount, selectedCard);
                        }
                    }
                }
            } else if (action == 4) {
                // For action 4 the logic matches action 1 without selectCard, except that a single
                // saved card is used without the amount-limit check. Zero or several saved cards
                // open showPaymentMethods instead.
                if (cardDetails != null) {
                    if (preferences.getInt(AppConstants.USER_SECURITY_OPTION, 0) == 1) {
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        EnterPasswordDialogFragment.newInstance("", "", false).show(
                                fragmentManager, "enter_acount_password_dialog_fragment");
                    } else {
                        KeyguardManager keyguardManager = (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);
                        if (keyguardManager.isKeyguardSecure()) {
                            preferencesEditor.putString(AppConstants.SELECTED_CARD_ID, cardDetails.getCardId());
                            preferencesEditor.putBoolean(AppConstants.IS_LOYALTY, cardDetails.isLoyaltyPoints());
                            preferencesEditor.commit();
                            Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(getString(R.string.password_confirmation),
                                    getString(R.string.password_pin_confirmation));
                            // Here the lock screen is started from the activity, not the fragment,
                            // so its result arrives at the host activity's onActivityResult.
                            getActivity().startActivityForResult(intent, AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE);
                        } else {
                            if (preferences.getBoolean("delete_all_payment_options_for_user", false)) {
                                jobManager.addJobInBackground(new DeleteAllPaymentMethodsJob());
                            }
                            showErrorDialog(getActivity(), "", getResources().getString(R.string.device_security_is_mandatory),
                                    getResources().getString(R.string.ok), "", null, false, "", 0, false, 0);
                        }
                    }
                } else {
                    if (cardDetails2.size() != 1) {
                        showPaymentMethods(totalAmount, cardData2, mobileNumber, providerId,
                                billAccountNumber, amount);
                    } else {
                        this.cardDetails = cardDetails2.get(0);
                        if (preferences.getInt(AppConstants.USER_SECURITY_OPTION, 0) == 1) {
                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            EnterPasswordDialogFragment.newInstance("", "", false).show(
                                    fragmentManager, "enter_acount_password_dialog_fragment");
                        } else {
                            KeyguardManager keyguardManager = (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);
                            if (keyguardManager.isKeyguardSecure()) {
                                preferencesEditor.putString(AppConstants.SELECTED_CARD_ID, cardDetails2.get(0).getCardId());
                                preferencesEditor.putBoolean(AppConstants.IS_LOYALTY, cardDetails2.get(0).isLoyaltyPoints());
                                preferencesEditor.commit();
                                Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(getString(R.string.password_confirmation),
                                        getString(R.string.password_pin_confirmation));
                                startActivityForResult(intent, AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE);
                            } else {
                                if (preferences.getBoolean("delete_all_payment_options_for_user", false)) {
                                    jobManager.addJobInBackground(new DeleteAllPaymentMethodsJob());
                                }
                                showErrorDialog(getActivity(), "", getResources().getString(R.string.device_security_is_mandatory),
                                        getResources().getString(R.string.ok), "", null, false, "", 0, false, 0);
                            }
                        }
                    }
                }
            }
        } else {
            showSnackbar(proceedButton, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Shows the picker as a dialog. Compared with showPaymentMethods, it passes false as the sixth
     * flag and true as the ninth, and it sets the bill category from initialTab.
     */
    private void showPaymentMethodsWithCard(String totalAmount, String cardData, String mobileNumber, String providerId,
                                            String billAccountNumber, double amount, ItemInfo selectedCard) {
        paymentMethodsFragment = PaymentMethodsFragment.newInstance(totalAmount, cardData,
                mobileNumber, providerId, billAccountNumber, false, amount, selectedCard,
                true, true, true, true, "", "", null, showSavedCards);
        paymentMethodsFragment.setBillCategory(initialTab);
        paymentMethodsFragment.show(getActivity().getSupportFragmentManager(),
                "show_payment_methods_fragment");
    }

    private void showProgressDialog() {
        // Exceptions from show are printed rather than rethrown, so a failed spinner does not stop
        // the job that was queued.
        try {
            if (progressDialog != null) {
                progressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the result screen on the main looper. The transactionId parameter is sent as
     * accountOrMobileNumber, the transactionId extra is always empty, and productId carries the
     * mobileNumber field.
     */
    private void openPaymentResult(boolean success, final String action, final String transactionId,
                                   final String productType, final boolean shouldSaveContact, final Object format) {

        // getContext must not be null here, so the fragment must still be attached; the posted
        // runnable reads getActivity when it runs.
        Handler handler = new Handler(getContext().getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(getActivity(), PaymentResultActivity.class);
                i.putExtra("SUCCESS", success);
                i.putExtra("action", action);
                i.putExtra("transactionId", "");
                i.putExtra("accountOrMobileNumber", transactionId);
                i.putExtra("productType", productType);
                i.putExtra("shouldSaveContact", shouldSaveContact);
                i.putExtra("productId", mobileNumber);
                // The amount comes from the totalAmount field, not from the fee-inclusive
                // totalAmountText.
                i.putExtra("amount", Double.parseDouble(totalAmount));
                i.putExtra("trialEnabled", trialEnabled);
                i.putExtra("favoritesProductType", favoritesProductType);
                i.putExtra("doAnotherBillPayment", doAnotherBillPayment);
                // A non-null format must be an ApiError; its cashback and surprise point amounts
                // are passed on as extras.
                if (format != null) {
                    ApiError error = (ApiError) format;
                    i.putExtra("cashbackAmountInPoints", error.getCashbackAmountInPoints());
                    i.putExtra("surpriseAmountInPoints", error.getSurpriseAmountInPoints());
                    error.getCashbackAmountInPoints();
                }
                i.putExtra("goBackToDashboard", goBackToDashboard);
                if (analyticsData != null) {
                    try {
                        // The payment method name of the stored card is added before the analytics
                        // data is serialized for the result screen.
                        analyticsData.put("Payment Type",
                                CryptoUtils.getPaymentMethodName(cardDetails));
                        i.putExtra("mixpanelDataset", analyticsData.toString());
                    } catch (Exception e) {

                    }
                }
                // The result screen is started from the activity under
                // REQUEST_CODE_PAYMENT_RESULT_ACTIVITY, the code the onActivityResult branch above
                // checks.
                getActivity().startActivityForResult(i, AppConstants.REQUEST_CODE_PAYMENT_RESULT_ACTIVITY);
            }
        });
    }

    private void dismissProgressDialog() {
        // Dismissing a dialog that is not showing does nothing, so handlers may call this more
        // than once.
        Dialog dialog = progressDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
    }


    /**
     * Contract the host activity must implement: onCardConfirmed is called from the proceed
     * button, and onPaymentResultReturned when the result screen comes back.
     */
    public interface PaymentFragmentListener {
        void onCardConfirmed(PaymentCard card, String cvv, boolean isWallet);

        void onPaymentResultReturned();
    }

    /**
     * Called with the entered account password. errorOccurred must not be null, because it is
     * unboxed. When it is true, the flag dispatch is skipped and the generic card payment request
     * is sent with totalAmount as its prefix and isVisible set to true.
     */
    public void submitWithPassword(String password, Boolean errorOccurred) {
        this.accountPassword = password;
        if (!errorOccurred) {
            // The order matters because a card could match more than one flag. Loyalty goes to
            // LpgPayJob, in-app credits to PaymentJob, account to JustPayPayJob, refunded money to
            // RefundedMoneyPayJob, wallet to PostPaymentJob, card refunds to PayMoneyJob, account
            // refunds to AccountValidationJob2, and anything else to ChallengeJob.
            if (cardDetails.isLoyaltyPoints()) {
                submitCreditPayment(totalAmount, mobileNumber, providerId, billAccountNumber,
                        referenceNumber, categoryId, password);
            } else if (cardDetails.isInAppCredits()) {
                submitDebitCardPayment(totalAmount, mobileNumber, providerId, billAccountNumber,
                        referenceNumber, categoryId, password);
            } else if (cardDetails.isAccount()) {
                submitBankPayment(totalAmount, mobileNumber, providerId, billAccountNumber,
                        referenceNumber, categoryId, password);
            } else if (cardDetails.isRefundedMoney()) {
                submitWalletPayment(totalAmount, mobileNumber, providerId, billAccountNumber,
                        referenceNumber, categoryId, password);
            } else if (cardDetails.isWallet()) {
                submitOtpPayment(totalAmount, mobileNumber, providerId, billAccountNumber,
                        referenceNumber, categoryId, password);
            } else if (cardDetails.isCardRefundedMoney()) {
                submitVoucherPayment(totalAmount, mobileNumber, providerId, billAccountNumber,
                        referenceNumber, categoryId, password);
            } else if (cardDetails.isAccountRefundedMoney()) {
                submitCashPayment(totalAmount, mobileNumber, providerId, billAccountNumber,
                        referenceNumber, categoryId, password);
            } else {
                submitSelectedCardPayment(totalAmount, cardDetails.getCardId(),
                        mobileNumber, providerId, billAccountNumber, referenceNumber, categoryId,
                        password);
            }
        } else {
            submitPaymentRequest(totalAmount, cardDetails.getCardId(), mobileNumber, providerId,
                    billAccountNumber, referenceNumber, categoryId, password, "", "",
                    "", "", true);
        }
    }

    /**
     * Starts the card path by queuing ChallengeJob, whose outcome is expected as the verification
     * event handled above.
     */
    private void submitSelectedCardPayment(String totalAmount, String cardId, String mobileNumber,
                                           String providerId, String billAccountNumber, String referenceNumber, String categoryId,
                                           String password) {
        // Reset so that only a verification event from this submission feeds the promo retry.
        verifyTransactionResult = null;
        // An empty card id falls back to the stored card's id, so cardDetails must be set when an
        // empty id is passed.
        if (cardId.equalsIgnoreCase("")) {
            cardId = cardDetails.getCardId();
        }
        if (isLoadingEnabled()) {
            jobManager.addJobInBackground(new ChallengeJob(totalAmount, cardId, mobileNumber, providerId,
                    billAccountNumber, referenceNumber, categoryId, accountPassword));
            showProgressDialog();
        } else {
            dismissProgressDialog();
            showSnackbar(proceedButton, getString(R.string.no_internet_connetion));
        }
    }

    private void submitPendingPayment(String totalAmount, String cardId, String mobileNumber,
                                      String providerId, String billAccountNumber, String referenceNumber, String categoryId,
                                      String password) {

    }

    /**
     * Fills the city and merchant fields with empty strings and forwards the rest unchanged to
     * submitPaymentRequest.
     */
    private void submitPaymentWithDefaults(String prefix, String cardId, String mobileNumber,
                                           String providerId, String billAccountNumber, String referenceNumber, String categoryId,
                                           String password, Boolean isVisible) {
        submitPaymentRequest(prefix, cardId, mobileNumber, providerId, billAccountNumber,
                referenceNumber, categoryId, password, "", "",
                "", "", isVisible);
    }


    /**
     * Queues CardPaymentJob2 with the current surcharge and payment type code. It does not show
     * the spinner itself, so the promo-retry callbacks call showProgressDialog before reaching it.
     */
    private void submitPaymentRequest(String prefix, String cardId, String mobileNumber,
                                      String providerId, String billAccountNumber, String referenceNumber, String categoryId,
                                      String password, String selectedCityName, String selectedCityId,
                                      String selectedMerchantName, String selectedMerchantId, Boolean isVisible) {
        if (cardId.equalsIgnoreCase("")) {
            cardId = cardDetails.getCardId();
        }
        if (isLoadingEnabled()) {
            jobManager.addJobInBackground(new CardPaymentJob2(prefix, cardId, mobileNumber, providerId,
                    billAccountNumber, referenceNumber, categoryId, password, selectedCityName,
                    selectedCityId, selectedMerchantName, selectedMerchantId, isVisible, surchargeAmount, paymentTypeCode));
        } else {
            dismissProgressDialog();
            showSnackbar(proceedButton, getString(R.string.no_internet_connetion));
        }
    }

    public void submitCashPayment(String totalAmount, String mobileNumber, String providerId, String billAccountNumber,
                                  String referenceNumber, String categoryId, String password) {
        // Each submit method below follows one pattern: when online, show the spinner and queue
        // its job; when offline, dismiss the spinner and show the snackbar. Only the order of
        // those two online steps varies.
        if (isLoadingEnabled()) {
            showProgressDialog();
            jobManager.addJobInBackground(new AccountValidationJob2(totalAmount, mobileNumber, providerId, billAccountNumber,
                    referenceNumber, categoryId, password, surchargeAmount, paymentTypeCode));
        } else {
            dismissProgressDialog();
            showSnackbar(proceedButton, getString(R.string.no_internet_connetion));
        }
    }

    public void submitVoucherPayment(String totalAmount, String mobileNumber, String providerId, String billAccountNumber,
                                     String referenceNumber, String categoryId, String password) {
        if (isLoadingEnabled()) {
            showProgressDialog();
            // Queues PayMoneyJob, the job used for cards flagged as card refunds.
            jobManager.addJobInBackground(new PayMoneyJob(totalAmount, mobileNumber, providerId, billAccountNumber,
                    referenceNumber, categoryId, password, surchargeAmount, paymentTypeCode));
        } else {
            dismissProgressDialog();
            showSnackbar(proceedButton, getString(R.string.no_internet_connetion));
        }
    }

    public void submitDebitCardPayment(String totalAmount, String mobileNumber, String providerId,
                                       String billAccountNumber, String referenceNumber, String categoryId, String password) {
        if (isLoadingEnabled()) {
            showProgressDialog();
            // Queues PaymentJob. It is also the retry target for non-loyalty cards in the
            // loyalty-path promo dialogs.
            jobManager.addJobInBackground(new PaymentJob(totalAmount, mobileNumber, providerId, billAccountNumber,
                    referenceNumber, categoryId, password, surchargeAmount, paymentTypeCode));
        } else {
            dismissProgressDialog();
            showSnackbar(proceedButton, getString(R.string.no_internet_connetion));
        }
    }

    public void submitCreditPayment(String totalAmount, String mobileNumber, String providerId, String billAccountNumber,
                                    String referenceNumber, String categoryId, String password) {
        if (isLoadingEnabled()) {
            // Queues LpgPayJob with an empty trailing argument; its result is handled by the
            // ConfigRecord handler.
            jobManager.addJobInBackground(new LpgPayJob(totalAmount, mobileNumber, providerId, billAccountNumber,
                    referenceNumber, categoryId, password, surchargeAmount, paymentTypeCode, ""));
            showProgressDialog();
        } else {
            dismissProgressDialog();
            showSnackbar(proceedButton, getString(R.string.no_internet_connetion));
        }
    }


    private void submitOtpPayment(String totalAmount, String mobileNumber, String providerId, String billAccountNumber,
                                  String referenceNumber, String categoryId, String password) {
        if (isLoadingEnabled()) {
            showProgressDialog();
            // The second argument is always empty here. Offline, this path uses hideProgress
            // instead of dismissProgressDialog.
            jobManager.addJobInBackground(new PostPaymentJob(totalAmount, "", mobileNumber, providerId, billAccountNumber,
                    referenceNumber, categoryId, password, "", surchargeAmount, paymentTypeCode));
        } else {
            hideProgress();
            showSnackbar(proceedButton, getString(R.string.no_internet_connetion));
        }
    }

    private void submitBankPayment(String totalAmount, String mobileNumber, String providerId, String billAccountNumber,
                                   String referenceNumber, String categoryId, String password) {
        // The spinner appears before the connection check. getAccountDetails must not be null, and
        // its id is turned into a string by concatenation, for example 42 becomes "42".
        showProgress();
        String accountId = "" + cardDetails.getAccountDetails().getId();
        if (isLoadingEnabled()) {
            jobManager.addJobInBackground(new JustPayPayJob(totalAmount, accountId, mobileNumber, providerId, billAccountNumber,
                    referenceNumber, categoryId, password, "", surchargeAmount, paymentTypeCode));
        } else {
            dismissProgressDialog();
            showSnackbar(proceedButton, getString(R.string.no_internet_connetion));
        }
    }

    public void submitWalletPayment(String totalAmount, String mobileNumber, String providerId, String billAccountNumber,
                                    String referenceNumber, String categoryId, String password) {
        if (isLoadingEnabled()) {
            // Queues RefundedMoneyPayJob for cards flagged as refunded money.
            jobManager.addJobInBackground(new RefundedMoneyPayJob(totalAmount, mobileNumber, providerId, billAccountNumber,
                    referenceNumber, categoryId, password, surchargeAmount, paymentTypeCode));
            showProgressDialog();
        } else {
            dismissProgressDialog();
            showSnackbar(proceedButton, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Shows the picker as a dialog with true as the sixth flag and false as the ninth. Unlike the
     * with-card variant, it sets no bill category.
     */
    private void showPaymentMethods(String totalAmount, String cardData, String mobileNumber,
                                    String productId, String accountNumber, double amount) {
        paymentMethodsFragment = PaymentMethodsFragment.newInstance(totalAmount, cardData, mobileNumber,
                productId, accountNumber, true, amount, selectedCard,
                false, true, true, true, "", "", null, showSavedCards);
        paymentMethodsFragment.show(getActivity().getSupportFragmentManager(),
                "show_payment_methods_fragment");
    }

    /**
     * Lets a picker submit a card directly. The target fields are overwritten from the arguments,
     * with productId as mobile number, paymentType as provider, promoCode as reference and
     * productType as category. The stored card is replaced by a new PaymentCard that carries only
     * the card id.
     */
    public void submitPayment(String amount, String actualAmount, String cardId, String productId, String paymentType,
                              String accountOrMobileNumber, String promoCode, String productType) {
        this.totalAmount = actualAmount;
        this.mobileNumber = productId;
        this.providerId = paymentType;
        this.billAccountNumber = accountOrMobileNumber;
        this.referenceNumber = promoCode;
        this.categoryId = productType;
        cardDetails = new PaymentCard();
        cardDetails.setCardId(cardId);
        // This goes straight to the card path with ChallengeJob, skipping the password dialog and
        // the lock screen.
        submitSelectedCardPayment(actualAmount, cardId, productId, paymentType, accountOrMobileNumber,
                promoCode, productType, accountPassword);
    }
}
