/*
 * Shows the success screen after a money transfer and then decides, when the user confirms,
 * whether to offer saving the recipient as a favorite or to refresh the stored profile and close.
 * onCreate reads the amount and recipient from the intent extras, plays an endless success
 * animation and slides the result and button panels into view. Background jobs are queued on
 * jobManager, and their results come back as EventBus events handled on the main thread while the
 * activity is started. A local broadcast receiver, live from onCreate to onDestroy, shows in-app
 * banners for profile or account pushes. A separate path fetches an affiliation code and shares it
 * as a short link.
 */
package com.zenvinix.mobile.activity;

import static app.config.AppConstants.*;

import app.jobs.CheckBillFavoritesJob;
import app.jobs.FetchProfileJob;
import app.jobs.FetchProfileJob2;
import app.jobs.SaveFavoriteJob;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.google.gson.Gson;
import com.zenvinix.mobile.R;

import notification.NotificationHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.events.AffiliationCodeWebJobCompletedEvent;
import app.events.JsonLabel;
import app.events.NameHolder;

import io.branch.referral.util.ContentMetadata;
import io.branch.referral.util.LinkProperties;

import app.dialog.RememberNumberDialog;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.AccountInfo;
import app.model.Beneficiary;
import app.model.PaymentCard;
import app.model.ProfileUpdate;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.config.AppConstants;
import app.config.CryptoUtils;

/**
 * Receives the outcome of RememberNumberDialog through onSubmitted and onCancelled, and relies on
 * BaseActivity for jobManager, preferences, loading indicators and dialogs.
 */
public class MoneyTransferPaymentResultActivity extends BaseActivity implements RememberNumberDialog.RememberNumberListener {

    private static final String TAG = "MoneyTransferPaymentResultActivity";
    /**
     * Stays 0 unless the intent carries a favoritesProductType extra; it is passed both to
     * CheckBillFavoritesJob and to RememberNumberDialog.
     */
    private int favoritesProductType = 0;
    private String productType = "";
    private TextView resultText;
    private LottieAnimationView resultAnimation;
    private String amount;
    private String accountOrMobileNumber;
    private LinearLayout successLayout;
    private LinearLayout buttonsLayout;
    private final String defaultText = "";
    private final boolean defaultFlag = false;

    /**
     * Registered in onCreate for NOTIFICATED_RECIEVED local broadcasts and removed in onDestroy,
     * so banners can appear even while the activity is stopped but not after it is destroyed.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override

        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra(AppConstants.PUSH_TYPE, 0);

            // Only ProfileUpdate and AccountInfo payloads produce a banner; any other serializable
            // payload is ignored. Both build the same blue default banner anchored to
            // resultAnimation, differing only in where the message text comes from.
            if (intent.getExtras()!=null && intent.getSerializableExtra("push_intent_data")!=null) {

                    if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                        ProfileUpdate profileUpdate = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                                NotificationHelper.getInstance().make(resultAnimation, MoneyTransferPaymentResultActivity.this,
                                        NotificationHelper.TYPE_DEFAULT, profileUpdate.getMessage(),NotificationHelper.DURATION_DEFAULT);
                                NotificationHelper.getInstance().getView().setBackgroundColor(MoneyTransferPaymentResultActivity.this.
                                        getResources().getColor(R.color.app_color_blue));
                                NotificationHelper.getInstance().show();


                    } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                        AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                                NotificationHelper.getInstance().make(resultAnimation, MoneyTransferPaymentResultActivity.this,
                                        NotificationHelper.TYPE_DEFAULT, accountInfo.getMessage(),NotificationHelper.DURATION_DEFAULT);
                                NotificationHelper.getInstance().getView().setBackgroundColor(MoneyTransferPaymentResultActivity.this.
                                        getResources().getColor(R.color.app_color_blue));
                                NotificationHelper.getInstance().show();

                    }


            }

        }
    };

    /**
     * A non-empty code is shared straight away; an empty one triggers another fetch, whose result
     * returns through onAffiliationCodeWebJobCompletedEvent and lands back here.
     */
    private void handleAffiliationCode(final String affiliationCode) {
        if (affiliationCode.length()>0) {
            shareAffiliationLink(affiliationCode);
        }else{
            requestAffiliationCode();
        }
    }

    /**
     * The link is generated asynchronously and the chooser is opened from the callback, so nothing
     * after generateShortUrl may depend on the share having happened.
     */
    private void shareAffiliationLink(final String affiliationCode){
        io.branch.indexing.BranchUniversalObject buo = buildUniversalObject(affiliationCode);
        LinkProperties lp = buildContentMetadata("fb","invite");
        buo.generateShortUrl(this, lp, (str, branchError) -> {
            if (branchError == null && affiliationCode != null) {
                String[] urlSplit = str.split("/");
                String affiliationUrl = "https://www.share.example/invite/" + urlSplit[3];
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, affiliationUrl);
                startActivity(Intent.createChooser(sharingIntent, "Share affiliation link using"));
            } else {
                hideLoading();
                showErrorDialog(MoneyTransferPaymentResultActivity.this, "",
                        MoneyTransferPaymentResultActivity.this.getString(R.string.default_error_message),
                        "Ok", null, null,
                        false, 0, false, 0, false);
            }
        });
    }

    /**
     * The code serves both as the canonical identifier and as custom metadata, so it can be read
     * back from the link data.
     */
    private io.branch.indexing.BranchUniversalObject buildUniversalObject(String affiliationCode){
        return new io.branch.indexing.BranchUniversalObject()
                .setCanonicalIdentifier(affiliationCode)
                .setTitle(getString(R.string.app_name))
                .setContentIndexingMode(io.branch.indexing.BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                .setContentMetadata(new ContentMetadata()
                        .addCustomMetadata("affiliationCode", affiliationCode));
    }

    /**
     * Only channel and feature are set here; the names are passed in by the caller.
     */
    private LinkProperties buildContentMetadata(String channel, String feature){
        return  new LinkProperties()
                .setChannel(channel)
                .setFeature(feature);
    }

    /**
     * Each branch hides the loading indicator first, because it was shown by
     * requestAffiliationCode before the job was queued. Status strings are compared
     * case-insensitively, and a null status falls through to the generic retry message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAffiliationCodeWebJobCompletedEvent(final AffiliationCodeWebJobCompletedEvent event) {
        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(SUCCESS)) {
            hideLoading();
            this.handleAffiliationCode(event.getAffiliationCode());
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(LIMIT_EXCEEDED)) {
            hideLoading();
            showErrorDialog(this, null,
                    this.getString(R.string.sorry_limit_exceeded),
                    "Ok", null, null,
                    false, 0, false, 0, false);
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(TEMPORARILY_UNAVAILABLE)) {
            hideLoading();
            this.openMaintenance("");
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase("invalid_mobile_number_format")) {
            hideLoading();
            showErrorDialog(this, null,
                    this.getString(R.string.invalid_mobile_number),
                    "Ok", null, null,
                    false, 0, false, 0, false);
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            hideLoading();
            this.hideKeyboardFromFocus(this);

            // Blacklisted users are sent to UserBlockedActivity and this screen is finished, so
            // there is no way to return to the result.
            Intent intent = new Intent(this, UserBlockedActivity.class);
            this.startActivity(intent);
            this.finish();
        } else {
            hideLoading();
            showErrorDialog(this, null,
                    this.getString(R.string.sorry_please_try_again),
                    "Ok", null, null,
                    false, 0, false, 0, false);
        }

    }

    /**
     * The loading indicator is shown only when the job is actually queued; without a network the
     * error dialog appears and no indicator is left spinning.
     */
    private void requestAffiliationCode(){
        if(requiresNetwork()) {
            this.showLoading();
            this.jobManager.addJobInBackground(new FetchProfileJob2(null));

        } else {
            showErrorDialog(this, "",
                    getString(R.string.no_internet_connetion),
                    "Ok", null, null,
                    false, 0, false, 0, false);
        }
    }

    /**
     * super is not called, so the back key only hides the keyboard and leaves the screen open; the
     * user has to go through the continue button to leave.
     */
    @Override
    public void onBackPressed() {
        hideKeyboardFromFocus(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_installment_payment_result);

        successLayout = findViewById(R.id.llSuccess);
        buttonsLayout = findViewById(R.id.llButtons);


        // Committed at once so the flag is stored even if the user leaves before any job
        // completes.
        preferencesEditor.putBoolean(OPEN_MONEY_TRANSFER_LIST, true);
        this.preferencesEditor.commit();

        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().getString("PRODUCT_TYPE") != null)
                productType = getIntent().getExtras().getString("PRODUCT_TYPE");
            if (getIntent().getExtras().getString("amount") != null)
                amount = getIntent().getExtras().getString("amount");
            if (getIntent().getExtras().getString("accountOrMobileNumber") != null)
                accountOrMobileNumber = getIntent().getExtras().getString("accountOrMobileNumber");

            // get() is used as the presence check because getInt would return 0 for a missing key,
            // which matches the default anyway.
            if (getIntent().getExtras().get("favoritesProductType") != null)
                favoritesProductType = getIntent().getExtras().getInt("favoritesProductType");
        }

        Button continueBtn = findViewById(R.id.continueBtn);
        Intent intent = getIntent();

        resultText = findViewById(R.id.resultText);
        resultAnimation = findViewById(R.id.resultIcon);

        resultAnimation.setAnimation("new_success_animation.json");
        resultAnimation.setRepeatMode(LottieDrawable.RESTART);
        resultAnimation.setRepeatCount(LottieDrawable.INFINITE);
        resultAnimation.playAnimation();


        // The amount extra is parsed as a double and printed with two decimals in the English
        // locale, so the separator is always a dot; for example "1500" is shown as the currency
        // label followed by 1500.00.
        resultText.setText(getString(R.string.transfer_money_success)+" " + String.format(Locale.ENGLISH, this.getResources().getString(R.string.lkr)
                + " %.2f", Double.parseDouble(amount)));
        continueBtn.setText(this.getString(R.string.ok));
        // The continue button starts the favorites check instead of closing the screen; closing
        // happens later in onRetrieveProfileDataWebJobCompletedEvent.
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestFavoriteProduct();
            }
        });

        String freePoints = MoneyTransferPaymentResultActivity.this.getString(R.string.success_screen_get_free_points);


        showWithSlideAnimation(successLayout);
        showWithSlideAnimation(buttonsLayout);

        // The receiver is registered once per creation, matching the single unregister call in
        // onDestroy.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver,
                new IntentFilter(NOTIFICATED_RECIEVED));

    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so no banner is attempted on views that are being
        // torn down.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);

        super.onDestroy();
    }

    /**
     * The view becomes visible only when the animation ends, so it stays in its layout-declared
     * state while sliding.
     */
    private void showWithSlideAnimation(final View view) {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_down);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Setting visibility here, not before starting, keeps the panel from showing in
                // its final position before the slide finishes.
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(animation);
    }

    /**
     * Called by RememberNumberDialog when the user confirms; the loading indicator stays up until
     * the save job's result is handled elsewhere.
     */
    @Override
    public void onSubmitted(String favoriteNumber, boolean makeFavorite, int selectedProductType, Beneficiary beneficiary, int revenueCode) {

        hideKeyboardFromFocus(MoneyTransferPaymentResultActivity.this);

        MoneyTransferPaymentResultActivity.this.showLoading();

        // The recipient saved is the one from the intent extras, with the selected product type
        // turned into a string and the two trailing fields left empty.
        this.jobManager.addJobInBackground(new SaveFavoriteJob(accountOrMobileNumber, selectedProductType+"", makeFavorite, favoriteNumber, "", ""));
    }

    @Override
    public void onCancelled() {
    }

    /**
     * Shows loading before queuing the check; the NameHolder result comes back in
     * onPostCheckBillFavoritesWebJobCompletedEvent.
     */
    void requestFavoriteProduct(){
        MoneyTransferPaymentResultActivity.this.showLoading();
        this.jobManager.addJobInBackground(new CheckBillFavoritesJob(accountOrMobileNumber, favoritesProductType));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Loading is hidden first so the dialog or the next request starts from a clean state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostCheckBillFavoritesWebJobCompletedEvent(final NameHolder event) {
        MoneyTransferPaymentResultActivity.this.hideLoading();
        // A SUCCESS name opens the remember-number dialog with the flag fixed to false and no
        // beneficiary; any other name moves on to refreshing the profile, after which the screen
        // closes.
        if (event.getName().equalsIgnoreCase(SUCCESS)) {
            FragmentManager fragmentManager = getSupportFragmentManager();

            RememberNumberDialog.newInstance(accountOrMobileNumber, defaultFlag, favoritesProductType, null, 0).show(fragmentManager, "fragment_remember_name");
        }else{

            // This is the path by which the screen closes when no favorite is offered.
            requestCheckBillFavorites();
        }
    }

    /**
     * Without a network, the snackbar is shown and the flow stops here, leaving the screen open so
     * the user can press continue again.
     */
    private void requestCheckBillFavorites(){
        if (requiresNetwork()) {
            this.showLoading();
            this.jobManager.addJobInBackground(new FetchProfileJob());
        }else{
            this.hideLoading();

            showSnackbar(resultAnimation, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Handles the profile fetched by FetchProfileJob. On success it copies feature flags and saved
     * cards into shared preferences before finishing with RESULT_OK.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRetrieveProfileDataWebJobCompletedEvent(final JsonLabel event) {
        hideLoading();
        if (event.getLabel() != null && event.getLabel().equalsIgnoreCase(SUCCESS)) {

            // A success label with no payload returns without finishing, so the screen stays open.
            if (event.getObject() == null) {
                return;
            }

            try {
                // Each flag absent from the response is written as false, so a stale true from an
                // earlier profile is not kept.
                if (event.getObject().has(SHOW_LOANS)) {
                    preferencesEditor.putBoolean(SHOW_LOANS, event.getObject().getBoolean("showLoans"));
                }else {
                    preferencesEditor.putBoolean(SHOW_LOANS, false);
                }

                if(event.getObject().has(FIRST_TIME_INAPP_LOAN)) {
                    preferencesEditor.putBoolean(FIRST_TIME_INAPP_LOAN, event.getObject().getBoolean(FIRST_TIME_INAPP_LOAN));
                }else {
                    preferencesEditor.putBoolean(FIRST_TIME_INAPP_LOAN, false);
                }

                if(event.getObject().has(SHOW_INAPP_CREDIT_LOAN)) {
                    preferencesEditor.putBoolean(SHOW_INAPP_CREDIT_LOAN, event.getObject().getBoolean(SHOW_INAPP_CREDIT_LOAN));
                }else {
                    preferencesEditor.putBoolean(SHOW_INAPP_CREDIT_LOAN, false);
                }

                if(event.getObject().has(INAPP_CREDIT_LOAN_ACTIVE)) {
                    preferencesEditor.putBoolean(INAPP_CREDIT_LOAN_ACTIVE, event.getObject().getBoolean(INAPP_CREDIT_LOAN_ACTIVE));
                }else {
                    preferencesEditor.putBoolean(INAPP_CREDIT_LOAN_ACTIVE, false);
                }

                if(event.getObject().has(INAPP_CREDIT_LOAN_ONGOING_DETAILS)) {
                    preferencesEditor.putString(INAPP_CREDIT_LOAN_ONGOING_DETAILS, event.getObject().getString(INAPP_CREDIT_LOAN_ONGOING_DETAILS));
                }else {
                    // Writing null for a missing details string clears any previous value.
                    preferencesEditor.putString(INAPP_CREDIT_LOAN_ONGOING_DETAILS, null);
                }



                if (event.getObject().has(FIRST_TIME_MONEY_TRANSFER)) {
                    preferencesEditor.putBoolean(FIRST_TIME_MONEY_TRANSFER, event.getObject().getBoolean(FIRST_TIME_MONEY_TRANSFER));
                }else {
                    preferencesEditor.putBoolean(FIRST_TIME_MONEY_TRANSFER, false);
                }

                // getJSONArray throws when cardTokenPojo is missing, which skips all card storage
                // and falls into the catch below.
                JSONArray cardsJSONArray = event.getObject().getJSONArray("cardTokenPojo");

                List<PaymentCard> paymentCards = new ArrayList<>();
                for (int index = 0; index < cardsJSONArray.length(); index++) {
                    JSONObject cardDetailJO = cardsJSONArray.getJSONObject(index);

                    // The card id arrives encrypted and is stored decrypted; a missing id,
                    // cardNumber, defaultStatus, cardType or tokenType aborts the whole loop
                    // through JSONException.
                    String cardId = CryptoUtils.decrypt(cardDetailJO.getString("id"));
                    String cardNumber = cardDetailJO.getString("cardNumber");
                    int defaultStatus = cardDetailJO.getInt("defaultStatus");
                    int cardType = cardDetailJO.getInt("cardType");
                    int tokenType = cardDetailJO.getInt("tokenType");


                    PaymentCard paymentCard = new PaymentCard();
                    paymentCard.setCardId(cardId);
                    paymentCard.setCardNumber(cardNumber);
                    paymentCard.setCardType(cardType);
                    paymentCard.setTokenType(tokenType);

					if (cardDetailJO.has("version"))
						paymentCard.setPrefix(cardDetailJO.getString("version"));

                    // Only a defaultStatus of exactly 1 marks the card as default; 0 or any other
                    // number does not.
                    paymentCard.setDefault(defaultStatus == 1);

                    paymentCards.add(paymentCard);
                }

                // The flags written to the older editor above are committed before the editor is
                // fetched again.
                preferencesEditor.commit();
                // The editor is replaced by one from PAYMASTER_SHARED_PREF, so the card list below
                // goes to that file rather than through the earlier editor.
                preferences = getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
                preferencesEditor = preferences.edit();

                // An empty card array removes USER_CARD_DETAILS instead of storing an empty JSON
                // list.
                if (paymentCards.size() > 0) {
                    Gson gson = new Gson();
                    String json = gson.toJson(paymentCards);
                    preferencesEditor.putString(USER_CARD_DETAILS, json);
                } else {
                    preferencesEditor.remove(USER_CARD_DETAILS);
                }
                preferencesEditor.commit();


                hideLoading();
                hideKeyboardFromFocus(MoneyTransferPaymentResultActivity.this);


                setResult(RESULT_OK);
                finish();
                return;
            } catch ( JSONException e) {
                e.printStackTrace();
                hideLoading();
                // Show error message
                showSnackbar(resultAnimation, getString(R.string.default_error_message));
            }
        } else {
            if (event.getLabel() != null && event.getLabel().equalsIgnoreCase(TEMPORARILY_UNAVAILABLE)) {

            }
            hideLoading();
        }



        // Reached on a failed label, on a parse error and on the TEMPORARILY_UNAVAILABLE label,
        // which takes no action of its own; in each case the screen closes with RESULT_OK.
        setResult(RESULT_OK);
        hideKeyboardFromFocus(MoneyTransferPaymentResultActivity.this);
        finish();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Any Throwable from register is swallowed, so a repeated registration does not crash the
        // start.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable e) {
        }
    }

    @Override
    protected void onStop() {
        // Unregistering here means job results that arrive while the activity is stopped are not
        // delivered to it.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
