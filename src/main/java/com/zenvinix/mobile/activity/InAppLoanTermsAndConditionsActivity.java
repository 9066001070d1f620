/*
 * Shows the in-app loan terms fetched from the server in a web view and, once the user ticks the
 * agreement box, runs a card check and then the loan application as a chain of background jobs
 * whose results come back as EventBus events. Each step posts a job through jobManager, and a
 * handler for the matching event type starts the next step. Control moves from submit to card
 * selection, an optional challenge with a gateway session and authentication, three image uploads
 * in order, and finally the application itself. State that the steps share lives in fields:
 * selectedCard, gatewaySessionId and the three uploaded image URLs. Handlers only receive events
 * between onStart and onStop, while the activity is registered on the default bus.
 */
package com.zenvinix.mobile.activity;

import app.jobs.ApplyInAppLoanJob;
import app.jobs.CardSessionUpdateJob;
import app.jobs.ChallengeDefaultJob;
import app.jobs.InAppTermsJob;
import app.jobs.LoanImageUploadJob;
import app.jobs.Mpg3dsJob;
import app.jobs.MpgSessionJob;
import app.jobs.MpgSessionJob2;
import app.jobs.ThreeDsAuthJob;
import app.jobs.UpdateSessionJob;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.UUID;

import app.events.ConnectionSettings;
import app.events.CreatePaymentGatewaySessionEvent;
import app.events.DescribedPair;
import app.events.LocalePair;
import app.events.LoanImageUploadEvent;
import app.events.SingleText;
import app.events.TargetHolder;

import app.dialog.DrawerMenuFragment;
import app.dialog.LoanRejectReasonsDialog;

import app.callback.DrawerNotificationItem;

import app.config.AppConstants;
import app.config.CryptoUtils;

import app.model.PaymentCard;

import analytics.AnalyticsEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;

import listeners.DialogCallback;

public class InAppLoanTermsAndConditionsActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, LoanRejectReasonsDialog.RejectReasonListener {


    private static final String TAG = InAppLoanTermsAndConditionsActivity.class.getSimpleName();
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;
    private CustomFontButton submitButton,rejectButton;
    private WebView webView;
    /**
     * Amount, tenure and instalments come from the intent and are sent both to the terms request
     * and to the final application.
     */
    private double amount;
    private String fullName, nicNumber, email;
    private int tenure;
    private int instalments;
    private AppCompatCheckBox agreeCheckBox;
    /**
     * Each URL is filled from one upload event in turn; submitLoanApplication reads all three
     * after the third upload.
     */
    private String frontNicUrl, backNicUrl, selfieUrl;
    /**
     * These paths stay "" only when the intent has no extras bundle; a missing key inside the
     * bundle replaces them with null.
     */
    private String frontNicImagePath = "", backNicImagePath = "", selfieImagePath = "";

    private String orderIdPrefix;
    private String referenceIdPrefix;
    private String deviceInfo = "";
    /**
     * amountText uses zeroRate only when it is above zero; at 0.0 the expression always yields
     * unitRate, so the amount sent is "1.0".
     */
    private final double unitRate = 1.0;
    private final double zeroRate = 0.0;
    /**
     * currency is fixed and passed unchanged to the authentication jobs; gatewaySessionId is set
     * by the session-creation event.
     */
    private String amountText, currency = "LKR", gatewaySessionId;
    /**
     * Chosen by prepareCardPayment and read by every later gateway step, which dereference it
     * without a null check, so those steps must only run after a card was chosen.
     */
    private PaymentCard selectedCard;
    private ConnectionSettings verifyTransaction;
    /**
     * Forwarded unchanged to the result screen.
     */
    private boolean fromQrPay = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inapp_loan_tc);
        // Every job in this activity is posted through this jobManager.
        jobManager = PayMasterApplication.getInstance().getJobManager();
        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        submitButton = findViewById(R.id.btnSubmit);
        rejectButton = findViewById(R.id.btnReject);
        agreeCheckBox = findViewById(R.id.cbAgree);
        webView = findViewById(R.id.webView);

        // The drawer menu fragment is placed in container_view before the drawer is wired to
        // drawerView and drawerLayout.
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        showFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");

        setupNavigationDrawer(drawerView, drawerLayout);

        // The listener hands the selected flag, together with Gravity.RIGHT, to the drawer layout.
        setTabSelectionListener(new TabSelectionListener() {
            @Override
            public void setTabSelected(boolean selected) {
                drawerLayout.closeDrawer(Gravity.RIGHT, selected);
            }
        });

        // Without an extras bundle every value keeps its default: amount 0.0, tenure and
        // instalments 0, text fields null, image paths "". The terms are still requested with
        // those values.
        if(getIntent().getExtras() != null){
            amount = getIntent().getExtras().getDouble("amount");
            fullName = getIntent().getExtras().getString("etName");
            nicNumber = getIntent().getExtras().getString("etNIC");
            frontNicImagePath = getIntent().getExtras().getString("selectedFrontNICImage");
            backNicImagePath = getIntent().getExtras().getString("selectedBackNICImage");
            selfieImagePath = getIntent().getExtras().getString("selectedSelfieImage");
            tenure = getIntent().getExtras().getInt("term");
            email = getIntent().getExtras().getString("etEmail");
            instalments = getIntent().getExtras().getInt("INSTALMENTS");
            fromQrPay = getIntent().getExtras().getBoolean("isFromQRPay");
        }

        // Reject only closes the screen; nothing is sent.
        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With at least one verified card the flow continues at once; otherwise the user
                // must first confirm the card check, and cancel does nothing.
                if(CryptoUtils.getSavedCards(preferences).size() > 0) {
                    prepareCardPayment();
                }else{
                    showWarningDialog(InAppLoanTermsAndConditionsActivity.this, null, getString(R.string.confirm_verifying_card), getString(R.string.ok), getString(R.string.cancel), true, new DialogCallback() {
                       @Override
                       public void onPositiveClick() {
                           prepareCardPayment();
                       }

                       @Override
                       public void onNegativeClick() {

                       }
                   }, false, false, false);
                }
            }
        });
        // Submit starts disabled with the inactive style; only the agreement checkbox enables it.
        submitButton.setEnabled(false);
        submitButton.setBackground(ContextCompat.getDrawable(this,R.drawable.inactive_round_button_blue));
        agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    submitButton.setEnabled(true);
                    submitButton.setBackground(ContextCompat.getDrawable(InAppLoanTermsAndConditionsActivity.this,R.drawable.round_button_blue));
                }else{
                    submitButton.setEnabled(false);
                    submitButton.setBackground(ContextCompat.getDrawable(InAppLoanTermsAndConditionsActivity.this,R.drawable.inactive_round_button_blue));
                }
            }
        });
        // Terms are requested on every onCreate, including recreation; the answer arrives as a
        // LocalePair event.
        requestLoanTerms();
    }

    /**
     * The last step, reached only after the selfie upload succeeds. Numbers are sent as
     * concatenated strings, for example amount 25000.0 becomes "25000.0" and tenure 6 becomes "6".
     * The result arrives as a DescribedPair event.
     */
    private void submitLoanApplication() {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new ApplyInAppLoanJob(fullName, nicNumber, frontNicUrl, backNicUrl, selfieUrl, "" + amount, ""+tenure, email, instalments));
        } else {
            showSnackbar(webView, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Chooses the card for the check and decides whether a check is needed at all. Only stored
     * cards of DEBIT_CARD_TYPE are candidates.
     */
    private void prepareCardPayment() {
        PaymentCard defaultCard = null;
        ArrayList<PaymentCard> cards = new ArrayList<>();
        String json = this.preferences.getString(AppConstants.USER_CARD_DETAILS,null);
        Type objType = new TypeToken<PaymentCard>(){}.getType();

        // A parse error ends the loop and keeps the cards added so far; a missing or malformed
        // stored value leaves none. Without verified cards, that leads to the add-card error
        // below.
        try
        {
            JSONArray array = new JSONArray(json);

            for(int i = 0; i < array.length(); i++)
            {
                Gson gson = new Gson();
                PaymentCard card = gson.fromJson(array.getJSONObject(i).toString(),objType);

                if (card.getCardType() == AppConstants.DEBIT_CARD_TYPE) {
                    cards.add(card);
                }
            }
        } catch (Exception ignored) {}

        // The first card marked default wins.
        for(int i = 0; i < cards.size(); i++){
            PaymentCard card = cards.get(i);
            if(card.isDefault()){
                defaultCard = card;
                break;
            }
        }

        // Prefer the default card when it supports internet payments, otherwise the first card that does
        if(defaultCard == null || !defaultCard.getPaymentSource().equalsIgnoreCase("INTERNET")){
            // Example: if the default card's source is not INTERNET and a second card's source is
            // INTERNET, the second card is chosen. If no card is INTERNET, the default card is
            // kept, and it may be null.
            for(int i = 0; i < cards.size(); i++){
                PaymentCard card = cards.get(i);
                if(card.getPaymentSource().equalsIgnoreCase("INTERNET")){
                    selectedCard = card;
                    break;
                }
            }
            if(selectedCard == null){
                selectedCard = defaultCard;
            }
        } else {
            selectedCard = defaultCard;
        }

        // A verified card skips the challenge, and the uploads start with the front NIC image as
        // type 1.
        if(CryptoUtils.getSavedCards(preferences).size() > 0){
            uploadLoanImage(frontNicImagePath,1);
        }else {
            if (selectedCard != null) {
                if (requiresNetwork()) {
                    // Challenges the chosen card with the amount "1.0". The answer arrives as
                    // ConnectionSettings, and its host picks the next step.
                    jobManager.addJobInBackground(new ChallengeDefaultJob("1.0",selectedCard.getCardId()));
                    showLoading();
                } else {
                    showSnackbar(webView, getString(R.string.no_internet_connetion));
                }
            } else {
                showErrorDialog(InAppLoanTermsAndConditionsActivity.this, null, getString(R.string.add_a_debit_card_to_apply_for_in_app_credit), getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
            }
        }

    }

    /**
     * Called when the challenge host is CHALLENGE_PAYMENT. Token type 2 uses the secondary-gateway
     * session job and any other value uses MpgSessionJob2. The same split repeats for the session
     * update and in submitPaymentSession, so a card stays on one gateway throughout the flow.
     */
    private void verifyCardPayment(){

        if(requiresNetwork()) {
            if(selectedCard.getTokenType() == 2){
                jobManager.addJobInBackground(new MpgSessionJob(selectedCard.getPrefix(), AppConstants.PAYMENT_GATEWAY_TYPE));
            }else{
                jobManager.addJobInBackground(new MpgSessionJob2(selectedCard.getPrefix()));
            }
            showLoading();
        } else {
            showSnackbar(webView,getString(R.string.no_internet_connetion));
        }

    }


    private void requestLoanTerms() {
        if (requiresNetwork()) {
            jobManager.addJobInBackground(new InAppTermsJob(""+amount,""+tenure, fullName, email, nicNumber,instalments));
            showLoading();
        } else {
            showSnackbar(webView, getString(R.string.no_internet_connetion));
        }
    }


    /**
     * imageType 1 is the front NIC, 2 the back NIC and 3 the selfie; the upload handler reads the
     * type back to pick the next image.
     */
    private void uploadLoanImage(String imagePath, int imageType) {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new LoanImageUploadJob(imagePath, imageType));
        } else {
            showSnackbar(webView, getString(R.string.no_internet_connetion));
        }
    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onNotificationsUpdated() {
        // Notifications are stored as one string separated by "\n \n". For example "a\n \nb"
        // counts 2, and an empty string counts 0. The drawer entry at DRAWER_NOTIFICATION_POSITION
        // then gets a new DrawerNotificationItem carrying that count.
        String inAppNotificationsJson = preferences.getString("in_app_notifications", "");
        int notificationsCount = 0;
        if(inAppNotificationsJson.length() > 0){
            notificationsCount = inAppNotificationsJson.split("\n \n").length;
        }
        if(drawerView != null ) {
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notificationsCount));
        }
    }

    /**
     * System back and the drawer's back action both close the screen without confirming.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    /**
     * Exceptions from the transaction are printed but not rethrown, so onCreate carries on.
     */
    private void showFragment(Fragment fragment, int viewIdToReplace, boolean addToBackstack, String tag) {
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(viewIdToReplace, fragment);
            if (addToBackstack) {
                fragmentTransaction.addToBackStack(tag);
            }
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after the gateway session was updated with the card. Each prefix keeps the part of a
     * random UUID before its first '-', for example "3f2a9c1e-..." becomes "3f2a9c1e".
     */
    private void startPaymentGateway() {
        orderIdPrefix = UUID.randomUUID().toString();
        orderIdPrefix = orderIdPrefix.substring(0, orderIdPrefix.indexOf('-'));

        referenceIdPrefix = UUID.randomUUID().toString();
        referenceIdPrefix = referenceIdPrefix.substring(0, referenceIdPrefix.indexOf('-'));

        deviceInfo = CryptoUtils.getDeviceName();

        amountText = (zeroRate > 0.0 ? zeroRate : unitRate) + "";
        // The session id stored by the session-creation event is passed on with the "1.0" amount
        // and the card prefix.
        submitPaymentSession(gatewaySessionId, amountText, currency, deviceInfo, selectedCard.getPrefix());
    }

    /**
     * Opens the result screen with request code 65. transactionId and productId are empty and
     * trialEnabled is false, and the openDashboard argument is stored under "shouldSaveContact".
     */
    private void openPaymentResult(boolean success, String action, String accountOrMobileNumber, String productType, boolean openDashboard) {
        Intent intent = new Intent(this, PaymentResultActivity.class);
        intent.putExtra("SUCCESS", success);
        intent.putExtra("action", action);
        intent.putExtra("transactionId", "");
        intent.putExtra("accountOrMobileNumber", accountOrMobileNumber);
        intent.putExtra("productType", productType);
        intent.putExtra("shouldSaveContact", openDashboard);
        intent.putExtra("productId", "");
        intent.putExtra("trialEnabled", false);
        intent.putExtra("isFromQRPay",fromQrPay);
        startActivityForResult(intent, 65);
    }

    /**
     * On the network path the loading indicator from earlier steps stays visible; only the offline
     * branch hides it here.
     */
    private void submitPaymentSession(final String gatewaySessionId, final String amount, String currency, final String deviceInfo, String tokenPrefix) {
        if (requiresNetwork()) {
            if(selectedCard.getTokenType() == 2){
                jobManager.addJobInBackground(new Mpg3dsJob(gatewaySessionId, amount, currency, deviceInfo, tokenPrefix,false, AppConstants.PAYMENT_GATEWAY_TYPE));
            }else{
                jobManager.addJobInBackground(new ThreeDsAuthJob(gatewaySessionId, amount, currency, deviceInfo, tokenPrefix, false));
            }
        } else {
            hideLoading();
            showSnackbar(webView, getString(R.string.no_internet_connetion));
        }
    }

    @Override
    public void onReasonSelected(int position){

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Routes on the host text, and a null host falls through to the last branch. Every outcome
     * except CHALLENGE_PAYMENT and PROCEED removes "IS_CUSTOM_VALUE_RELOAD" and commits the
     * change.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckVerifyTransactionWebJobCompletedEvent(ConnectionSettings event) {
        verifyTransaction = event;

        if (event.getHost() != null && event.getHost().equalsIgnoreCase(AppConstants.CHALLENGE_PAYMENT)) {
            verifyCardPayment();
        }else if(event.getHost() != null && event.getHost().equalsIgnoreCase(AppConstants.PROCEED)){
            hideLoading();
            uploadLoanImage(frontNicImagePath,1);
        }else if(event.getHost() != null && event.getHost().equalsIgnoreCase(AppConstants.PAYMENT_REQUEST_REJECTED)){
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
            hideLoading();
            // The blocked-payments screen opens without finishing this activity, so back returns
            // here.
            startActivity(new Intent(InAppLoanTermsAndConditionsActivity.this, PaymentsBlockedActivity.class));

        }else if(event.getHost() != null && event.getHost().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")){
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
            hideLoading();
            // For a blacklisted number or device this activity is finished after the blocked
            // screen opens.
            startActivity(new Intent(InAppLoanTermsAndConditionsActivity.this, UserBlockedActivity.class));
            finish();
        }else if(event.getHost() != null && event.getHost().equalsIgnoreCase(AppConstants.FAILURE)){
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
            hideLoading();
            showErrorDialog(InAppLoanTermsAndConditionsActivity.this, null, getString(R.string.default_error_message), "Ok", null, null, false, 0, false, 0, false);

        } else {
            hideLoading();
            // The server's mode text is shown as the message unless it is empty, in which case the
            // default error is shown.
            showErrorDialog(InAppLoanTermsAndConditionsActivity.this, null, event.getMode().equalsIgnoreCase("") ? getString(R.string.default_error_message): event.getMode(), "Ok", null, null, false, 0, false, 0, false);
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
        }
    }

    /**
     * On success, stores the session id and updates the session with the card id and prefix, using
     * the same token-type split. The loading indicator stays up until the update result arrives.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreatePaymentGatewaySessionWebJobCompletedEvent(CreatePaymentGatewaySessionEvent event) {
        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            gatewaySessionId = event.getSessionId();
            if(selectedCard.getTokenType() == 2){
                jobManager.addJobInBackground(new CardSessionUpdateJob(gatewaySessionId,selectedCard.getCardId(),selectedCard.getPrefix(), AppConstants.PAYMENT_GATEWAY_TYPE));
            }else{
                jobManager.addJobInBackground(new UpdateSessionJob(gatewaySessionId, selectedCard.getCardId(), selectedCard.getPrefix()));
            }
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            hideLoading();
            startActivity(new Intent(InAppLoanTermsAndConditionsActivity.this, UserBlockedActivity.class));
            finish();
        }else if(event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            hideLoading();
            // Shows the maintenance screen with an empty message.
            openMaintenance("");
        } else {
            hideLoading();
            // Any other status shows the transaction-failed dialog, whose callbacks do nothing.
            showErrorDialog(InAppLoanTermsAndConditionsActivity.this, null, getString(R.string.transaction_failed_error), "Ok", null, new DialogCallback() {
                @Override
                public void onPositiveClick() {

                }

                @Override
                public void onNegativeClick() {

                }
            }, true, 0, false, 0, false);
        }
    }

    @Subscribe
    public void onGetLoanTermsAndConditionsWebJobCompletedWebJob(final LocalePair event) {
        // Registered without a thread mode, so EventBus delivers on the posting thread;
        // runOnUiThread moves the web view and dialog work to the main thread. A success with a
        // null value leaves the web view blank.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                if(event.getKey().equalsIgnoreCase(AppConstants.SUCCESS)){
                    if(event.getValue() != null) {
                        webView.loadDataWithBaseURL(null, event.getValue(), "text/html", "UTF-8", null);
                    }
                }else{
                    showErrorDialog(InAppLoanTermsAndConditionsActivity.this, null, getString(R.string.default_error_message), "Ok", null, null, false, 0, false, 0, false);
                }
            }
        });

    }

    // Images are uploaded one after another: front NIC, back NIC, then selfie
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoanImageUploadWebJobCompletedEvent(final LoanImageUploadEvent event) {
        // Each success waits 2000 ms on the main looper before starting the next step. For
        // example, a type 1 success stores frontNicUrl and uploads the back image as type 2, and a
        // type 3 success stores selfieUrl and submits the application. A failure stops the chain;
        // tapping submit again restarts it from prepareCardPayment.
        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideLoading();
                    if (event.getImageType() == 1) {
                        frontNicUrl = event.getImageName();
                        uploadLoanImage(backNicImagePath, 2);
                    } else if (event.getImageType() == 2) {
                        backNicUrl = event.getImageName();
                        uploadLoanImage(selfieImagePath, 3);
                    } else if (event.getImageType() == 3) {
                        selfieUrl = event.getImageName();
                        submitLoanApplication();
                    }
                }
            }, 2000);
        } else {
            hideLoading();
            showSnackbar(webView, getResources().getString(R.string.image_upload_failed));
        }
    }

    @Subscribe
    public void onPostApplyForLoanWebJobCompletedEvent(final DescribedPair event) {
        // Delivered on the posting thread, so the whole handling is moved to the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                if(event.getKey().equalsIgnoreCase(AppConstants.SUCCESS)) {
                    // A success opens the result screen with these fixed action, number and
                    // product values.
                    openPaymentResult(true,"118", "0000", "118",false );
                } else if(event.getKey().equalsIgnoreCase(AppConstants.ERROR) && event.getValue() != null && event.getValue().length() > 0) {
                    showErrorDialog(InAppLoanTermsAndConditionsActivity.this, null, event.getValue(), "Ok", null, null, false, 0, false, 0, false);
                }  else {
                    showErrorDialog(InAppLoanTermsAndConditionsActivity.this, null, getString(R.string.default_error_message), "Ok", null, null, false, 0, false, 0, false);
                }
                try {
                    // Analytics is sent whatever the outcome, with amount, tenure, instalments and
                    // a fixed loan ID; any exception from sending is swallowed.
                    new AnalyticsEvent("In-App Credit Submit Completed").addProperty("Amount", ""+amount).addProperty("Tenure", ""+tenure).addProperty("Instalments", ""+instalments).addProperty("In-App Loan ID", "1234").logEvent(InAppLoanTermsAndConditionsActivity.this);
                } catch (Exception ignored) {
                }
            }
        });

    }

    /**
     * This handler and the SingleText one below take the session-update result as two different
     * event types; on success both go on to startPaymentGateway.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateMPGSessionWebJobCompletedEvent(final TargetHolder event){
        if(event.getTarget().equalsIgnoreCase(AppConstants.SUCCESS)){
            startPaymentGateway();
        }else{
            hideLoading();
            showErrorDialog(InAppLoanTermsAndConditionsActivity.this, null, getString(R.string.default_error_message), "Ok", null, null, false, 0, false, 0, false);
        }
    }

    /**
     * On failure both this handler and the one above hide loading and show the default error.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateMPGSessionWebJobCompletedEvent(final SingleText event){
        if(event.getText().equalsIgnoreCase(AppConstants.SUCCESS)){
            startPaymentGateway();
        }else{
            hideLoading();
            showErrorDialog(InAppLoanTermsAndConditionsActivity.this, null, getString(R.string.default_error_message), "Ok", null, null, false, 0, false, 0, false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // An error from registering, such as registering twice, is swallowed so onStart always
        // completes.
        try {
            EventBus.getDefault().register(this);
        }catch (Throwable ignored){
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here, not in onStop, lets the uploads and the loan application that were
        // started go on while the activity is stopped.
        EventBus.getDefault().unregister(this);
    }


}
