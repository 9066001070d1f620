/*
 * Shows the outcome screen after a payment, top-up, card validation or one of several non-payment
 * submissions, using the Intent extras that onCreate reads into fields. onCreate sets the message
 * text, the button labels and which layouts are visible, and maps productType to a remember
 * category. That category later decides how a favourite is saved and whether Continue routes by
 * action code or refreshes the profile. Work runs as background jobs on jobManager. Their results
 * arrive as EventBus events, which reach this screen only between onStart and onStop, and the
 * handlers then store preferences, set the activity result and start the next screen.
 */
package com.zenvinix.mobile.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import analytics.AnalyticsEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import listeners.DialogCallback;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.google.android.material.textfield.TextInputLayout;
import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.config.AppConstants;
import app.config.CryptoUtils;

import app.dialog.RememberNumberDialog;

import app.model3.DonationCampaign;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.events.AffiliationCodeWebJobCompletedEvent;
import app.events.CountedName;
import app.events.IndexedName;
import app.events.NameHolder;
import app.events.ObjectWithLabel;
import app.events.PayloadLabel;
import app.events.SerialMarker;

import java.util.Locale;

import app.jobs.CardListJob;
import app.jobs.CheckBillFavoritesJob;
import app.jobs.FavouritesCountJob;
import app.jobs.FetchProfileJob2;
import app.jobs.ProfileJob;
import app.jobs.SaveFavoriteJob;
import app.jobs.SavePrepaidNumbersJob;
import app.jobs.WalletBalanceJob;

import app.model.AccountInfo;
import app.model.Beneficiary;
import app.model.ProfileUpdate;

import notification.NotificationHelper;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements RememberNumberDialog.RememberNumberListener, so onSubmitted and onCancelled are
 * callbacks from that dialog and reuse the same save and refresh paths as the on-screen favourite
 * form.
 */
public class PaymentResultActivity extends BaseActivity implements RememberNumberDialog.RememberNumberListener {

    private static final String TAG = "PaymentResultActivity";

    private LottieAnimationView resultAnimation;
    private TextView resultText;
    private TextInputLayout nameInputLayout;
    private CustomFontButton saveFavouriteButton;
    private LinearLayout favouritesLayout;
    private CustomFontButton addRecurringButton;
    private LinearLayout successLayout;
    private CustomFontButton manageMethodsButton;
    private LinearLayout cashbackLayout;
    private CustomFontTextView pointsAmountText;
    private RelativeLayout addCardMessageLayout;
    /**
     * Stays empty for card validation and for the negative product codes. Empty makes
     * goToNextScreen route by action code; non-empty makes it queue a profile refresh.
     */
    private String rememberCategory;
    /**
     * isCardValidated is set true only in the card-validation branches of onCreate and selects
     * setResult(8) instead of RESULT_OK after the profile refresh.
     */
    private boolean isSuccess, shouldSaveContact, trialEnabled, isCardValidated, firstTimeInAppLoan;
    /**
     * action is a numeric code held as a string. onCreate compares it with literal codes, and in
     * the generic branch it is passed through Integer.parseInt, so a non-numeric value there
     * throws NumberFormatException.
     */
    private String action, productType, productId;
    private String accountOrMobileNumber;
    private double amount;
    private boolean isFromQRPay = false;
    /**
     * Values 19 and 20 take the bill-favourite path in saving and in updateFavouritesSection,
     * ahead of any rememberCategory check.
     */
    private int favoritesProductType = 0;
    private boolean isFromAddCard = false;
    private String transactionId;
    /**
     * Both datasets stay null when their extra is missing or the JSON fails to parse.
     */
    private JSONObject mixpanelDataset = null;
    private JSONObject reloadMixpanelDataset = null;
    private String companyName = "";
    private boolean isFromDashboardAddCard = false, isAddingForeignCard = false, fromManagePaymentMethods = false;
    /**
     * A cashbackPoints of exactly 0 hides the cashback row. surprisePoints is stored only when
     * greater than 0, after a successful profile refresh.
     */
    private double cashbackPoints = 0, surprisePoints = 0;
    /**
     * Set from the extra or forced true by Continue in the another-payment mode. After the profile
     * refresh it sends the user to the dashboard.
     */
    private boolean goBackToDashboard = false;
    private boolean doAnotherBillPayment = false;
    private boolean doAnotherTopup = false;
    /**
     * Substituted for the {order_id} placeholder with a leading "#".
     */
    private String marketplaceOrderId = "";
    /**
     * Shown as the whole result text for action -2010, so it stays empty if the extra is absent.
     */
    private String bulkPackageAmount = "";
    private boolean fromSelectPaymentMethods = false, fromFMTPaymentScreen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payment_result);

        // The views must be looked up before the extras block, because that block changes
        // manageMethodsButton's visibility and text.
        nameInputLayout = findViewById(R.id.tilEtName);
        saveFavouriteButton = findViewById(R.id.btnSaveAsFavourite);
        favouritesLayout = findViewById(R.id.llSaveFavourites);
        // Hidden by default. updateFavouritesSection or a successful NameHolder event is what
        // reveals it.
        favouritesLayout.setVisibility(View.GONE);
        addRecurringButton = findViewById(R.id.btnAddRecurringPayment);
        addRecurringButton.setVisibility(View.GONE);
        resultAnimation = findViewById(R.id.resultIcon);
        resultText = findViewById(R.id.resultText);
        cashbackLayout = findViewById(R.id.llCashback);
        pointsAmountText = findViewById(R.id.tvPointsAmount);
        addCardMessageLayout = findViewById(R.id.rlAddCardMessage);
        successLayout = findViewById(R.id.llSuccess);
        manageMethodsButton = findViewById(R.id.btnManagePaymentMethods);

        // Read with a default of false when the key has never been stored.
        firstTimeInAppLoan = preferences.getBoolean(AppConstants.FIRST_TIME_INAPP_LOAN, false);
        isCardValidated = false;

        Button continueButton = findViewById(R.id.continueBtn);

        // Only the non-card branch below assigns a category, so card validation keeps this empty
        // value.
        rememberCategory = "";

        // Defaults to empty so the equalsIgnoreCase checks below work when no IS_FROM extra is
        // present.
        String from = "";


        if (getIntent() != null) {

            // Each hasExtra guard keeps the field's declared default when the caller omits that
            // extra.
            if (getIntent().hasExtra("fromSelectPaymentMethods"))
                fromSelectPaymentMethods = getIntent().getBooleanExtra("fromSelectPaymentMethods", false);

            if (getIntent().hasExtra("fromFMTPaymentScreen"))
                fromFMTPaymentScreen = getIntent().getBooleanExtra("fromFMTPaymentScreen", false);

            if (getIntent().hasExtra("classifiedsBulkPackageAmount"))
                bulkPackageAmount = getIntent().getStringExtra("classifiedsBulkPackageAmount");

            if (getIntent().hasExtra("marketplaceOrderId"))
                marketplaceOrderId = getIntent().getStringExtra("marketplaceOrderId");


            // Defaults to false, so a missing SUCCESS extra shows the error text wherever
            // isSuccess chooses the message.
            isSuccess = getIntent().getBooleanExtra("SUCCESS", false);

            transactionId = getIntent().getStringExtra("transactionId");
            action = getIntent().getStringExtra("action");
            productType = getIntent().getStringExtra("productType");
            accountOrMobileNumber = getIntent().getStringExtra("accountOrMobileNumber");
            // Defaults to 0, which the success messages would show as a zero amount.
            amount = getIntent().getDoubleExtra("amount", 0);
            shouldSaveContact = getIntent().getBooleanExtra("shouldSaveContact", false);
            productId = getIntent().getStringExtra("productId");

            if (getIntent().hasExtra("favoritesProductType"))
                favoritesProductType = getIntent().getIntExtra("favoritesProductType", 0);

            if (getIntent().hasExtra("companyName"))
                companyName = getIntent().getStringExtra("companyName");

            // trialEnabled is assigned only when the extra is true, so the field is either left
            // false or set to true.
            if (getIntent().getExtras().getBoolean("trialEnabled", false))
                trialEnabled = getIntent().getBooleanExtra("trialEnabled", false);

            if (getIntent().hasExtra("isFromQRPay"))
                isFromQRPay = getIntent().getBooleanExtra("isFromQRPay", false);

            if (getIntent().getStringExtra(AppConstants.IS_FROM) != null)
                from = getIntent().getStringExtra(AppConstants.IS_FROM);

            if (getIntent().hasExtra("IS_FROM_ADD_CARD"))
                isFromAddCard = getIntent().getBooleanExtra("IS_FROM_ADD_CARD", false);

            // Shows the manage button for the dashboard add-card flow. The checks below may still
            // hide it or relabel it, so their order matters.
            if (getIntent().hasExtra("isFromDashboardAddCard") && getIntent().getBooleanExtra("isFromDashboardAddCard", false)) {
                manageMethodsButton.setVisibility(View.VISIBLE);
                isFromDashboardAddCard = getIntent().getBooleanExtra("isFromDashboardAddCard", false);
            }

            if (getIntent().hasExtra("isAddingForeignCard") && getIntent().getBooleanExtra("isAddingForeignCard", false)) {
                isAddingForeignCard = getIntent().getBooleanExtra("isAddingForeignCard", false);
            }

            // Hides the button again when the caller is the manage screen itself, even if the
            // dashboard flag also showed it.
            if (getIntent().hasExtra("fromManagePaymentMethods") && getIntent().getBooleanExtra("fromManagePaymentMethods", false)) {
                fromManagePaymentMethods = getIntent().getBooleanExtra("fromManagePaymentMethods", false);
                manageMethodsButton.setVisibility(View.GONE);
            }

            if (getIntent().hasExtra("cashbackAmountInPoints"))
                cashbackPoints = getIntent().getDoubleExtra("cashbackAmountInPoints", 0);

            if (getIntent().hasExtra("surpriseAmountInPoints"))
                surprisePoints = getIntent().getDoubleExtra("surpriseAmountInPoints", 0);

            if (getIntent().hasExtra("goBackToDashboard"))
                goBackToDashboard = getIntent().getBooleanExtra("goBackToDashboard", false);

            // Only the presence of the extra is tested, so the button is shown and relabelled even
            // when the value is false. If both extras are present, bill payment wins.
            if (getIntent().hasExtra("doAnotherBillPayment")) {
                doAnotherBillPayment = getIntent().getBooleanExtra("doAnotherBillPayment", false);
                manageMethodsButton.setVisibility(View.VISIBLE);
                manageMethodsButton.setText(getResources().getString(R.string.another_bill_payment));
                continueButton.setText(getResources().getString(R.string.done));
            } else if (getIntent().hasExtra("doAnotherTopup")) {
                doAnotherTopup = getIntent().getBooleanExtra("doAnotherTopup", false);
                manageMethodsButton.setVisibility(View.VISIBLE);
                manageMethodsButton.setText(getResources().getString(R.string.another_topup));
                continueButton.setText(getResources().getString(R.string.done));
            }

            // Restyles Continue as the primary button when it is the only action visible at this
            // point. The later hide in the non-another-payment setup is not reflected here, so a
            // button shown by the dashboard flag leaves Continue unstyled.
            if (manageMethodsButton.getVisibility() != View.VISIBLE) {
                continueButton.setBackground(getResources().getDrawable(R.drawable.round_button_blue));
                continueButton.setTextColor(getResources().getColor(R.color.colorWhite));
                continueButton.setTextSize(15);
                continueButton.setTypeface(ResourcesCompat.getFont(this, R.font.jakartasans_bold));
            }

            // A malformed string is only printed, and the field stays null.
            if (getIntent().hasExtra("mixpanelDataset")) {
                try {
                    mixpanelDataset = new JSONObject(getIntent().getStringExtra("mixpanelDataset"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (getIntent().hasExtra("ReloadMixPanelDataSet")) {
                try {
                    reloadMixpanelDataset = new JSONObject(getIntent().getStringExtra("ReloadMixPanelDataSet"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }


        // Card-validation mode. rememberCategory stays empty, so Continue goes through
        // goToNextScreen's action routing, which for most codes fetches the user's cards.
        if (from.equalsIgnoreCase(AppConstants.PROFILE_FRAGMENT) ||
                from.equalsIgnoreCase(AppConstants.PAYMENT_RESULT_ACTIVITY)) {

            isCardValidated = true;

            resultText.setText(getString(isSuccess ? R.string.your_card_is_validated : R.string.result_error_processing_your_payment));

            addCardMessageLayout.setVisibility(View.VISIBLE);

            continueButton.setText(getString(R.string.done));

            favouritesLayout.setVisibility(View.GONE);

        } else {

            addCardMessageLayout.setVisibility(View.GONE);

            // Maps productType to a remember category. For example, "152" selects the credit-card
            // category, which later makes saving pass productId and companyName.
            if (productType.equals("6")) {
                rememberCategory = AppConstants.REMEMBER_LECO_NUMBERS;
            } else if (productType.equals("7")) {
                rememberCategory = AppConstants.REMEMBER_CEB_NUMBERS;
            } else if (productType.equals("4")) {
                rememberCategory = AppConstants.REMEMBER_POSTPAID_NUMBERS;
            } else if (productType.equals("5")) {
                rememberCategory = AppConstants.REMEMBER_WATER_BILL_NUMBERS;
            } else if (productType.equals("11")) {
                rememberCategory = AppConstants.REMEMBER_SLT_BILL_NUMBERS;
            } else if (productType.equals("12")) {
                rememberCategory = AppConstants.REMEMBER_CDMA_BILL_NUMBERS;
            } else if (productType.equals("13")) {
                rememberCategory = AppConstants.REMEMBER_LANKA_BELL_BILL_NUMBERS;
            } else if (productType.equals(String.valueOf(AppConstants.PRODUCT_ID_DTV))) {
                rememberCategory = AppConstants.REMEMBER_DTV_BILL_NUMBERS;
            } else if (productType.equals(String.valueOf(AppConstants.PRODUCT_ID_DISHTV))) {
                rememberCategory = AppConstants.REMEMBER_DISHTV_NUMBERS;
            } else if (productType.equals(String.valueOf(AppConstants.PRODUCT_ID_DIALOG_4G))) {
                rememberCategory = AppConstants.REMEMBER_DIALOG_4G_NUMBERS;
            } else if (productType.equals(String.valueOf(AppConstants.PRODUCT_ID_DIALOG_BROADBAND))) {
                rememberCategory = AppConstants.REMEMBER_DIALOG_BROADBAND_NUMBERS;
            } else if (productType.equals(String.valueOf(AppConstants.PRODUCT_ID_DIALOG_CDMA))) {
                rememberCategory = AppConstants.REMEMBER_DIALOG_CDMA_NUMBERS;
            } else if (productType.equals("152")) {
                rememberCategory = AppConstants.REMEMBER_CREDIT_CARD_NUMBERS;
            } else if (productType.equals("-2001") || productType.equals("-2002") || productType.equals("-2003") || productType.equals("-2004")
                    || productType.equals("-2008") || productType.equals("-2009") || productType.equals("-2011") || productType.equals("-2012")
                    || productType.equals("-2013") || productType.equals("-2014") || productType.equals("-2010") || productType.equals("-2005")
                    || productType.equals("-2006") || productType.equals("-2007")) {
                rememberCategory = "";
            } else {
                // Any unlisted productType, including unknown ones, is treated as a prepaid
                // number.
                rememberCategory = AppConstants.REMEMBER_PREPAID_NUMBERS;
            }

            // Codes with a fixed message. Continue reads ok_pay on success and ok otherwise.
            if (action.equalsIgnoreCase("-9") || action.equalsIgnoreCase("113") || action.equalsIgnoreCase("118") || action.equalsIgnoreCase("60") || action.equalsIgnoreCase("163") ||
                    action.equalsIgnoreCase("164") || action.equalsIgnoreCase("152") || action.equalsIgnoreCase("179")) {

                int prefLang = preferences.getInt("SELECTED_LANGUAGE", 15);

                String buildSuccess;

                // Only 113 and 118 get their own success text. 60, 163, 164, 152, 179 and -9 all
                // show payment_successful.
                if (action.equalsIgnoreCase("113")) {
                    buildSuccess = getResources().getString(R.string.insurance_payment_success);
                } else if (action.equalsIgnoreCase("118")) {
                    buildSuccess = getResources().getString(R.string.in_app_loan_application_success);
                } else if (action.equalsIgnoreCase("60") || action.equalsIgnoreCase("163")
                        || action.equalsIgnoreCase("164") || action.equalsIgnoreCase("152")) {
                    buildSuccess = getResources().getString(R.string.payment_successful);
                } else if (action.equalsIgnoreCase("179")) {
                    buildSuccess = getResources().getString(R.string.payment_successful);
                } else buildSuccess = getResources().getString(R.string.payment_successful);

                // The chosen text appears only on success; a failure shows the generic processing
                // error for every code in this group.
                if (isSuccess) {
                    resultText.setText(buildSuccess);
                } else resultText.setText(R.string.result_error_processing_your_payment);

                continueButton.setText(getString(isSuccess ? R.string.ok_pay : R.string.ok));
            }

            else if (action.equalsIgnoreCase("-2001")) {

                resultText.setText(getResources().getString(R.string.donation_successful));

                // The recurring option is offered only when charity details were passed and the
                // campaign has no subscription. Request code 301 makes onActivityResult send the
                // user to the dashboard whatever the result.
                if (getIntent().hasExtra("charityDetails")) {

                    DonationCampaign charity = (DonationCampaign) getIntent().getSerializableExtra("charityDetails");

                    if (charity.getDonationSubscription() == null) {

                        addRecurringButton.setVisibility(View.VISIBLE);
                        addRecurringButton.setOnClickListener(view -> {
                            final Intent intent = new Intent(PaymentResultActivity.this, CharityDetailsRecurringPaymentActivity.class);
                            intent.putExtra("DATA", charity);
                            startActivityForResult(intent, 301);
                        });

                    } else addRecurringButton.setVisibility(View.GONE);
                }

            }

            else if (action.equalsIgnoreCase("-2002")) {

                resultText.setText(getResources().getString(R.string.donation_successful));
                addRecurringButton.setVisibility(View.GONE);

            }

            else if (action.equalsIgnoreCase("-2003")) {

                resultText.setText(getResources().getString(R.string.donation_campaign_submitted_successfully));
                addRecurringButton.setVisibility(View.GONE);

            }

            else if (action.equalsIgnoreCase("-2004")) {

                resultText.setText(getResources().getString(R.string.shop_details_submitted_successfully));
                addRecurringButton.setVisibility(View.GONE);

            }

            else if (action.equalsIgnoreCase("-2008")) {

                // The free-post flag is cleared here, so only the first classified after it was
                // set shows the free wording. commit writes it synchronously before the text is
                // chosen.
                if (preferences.getBoolean("freePostAvailable", false)) {

                    preferencesEditor.putBoolean("freePostAvailable", false);
                    preferencesEditor.commit();

                    resultText.setText(getResources().getString(R.string.free_classified_submitted_for_verification));
                } else {
                    resultText.setText(getResources().getString(R.string.classified_submitted_for_verification));
                }
                addRecurringButton.setVisibility(View.GONE);

            }

            else if (action.equalsIgnoreCase("-2009")) {

                resultText.setText(getResources().getString(R.string.classified_extended_successfully));
                addRecurringButton.setVisibility(View.GONE);

            }

            else if (action.equalsIgnoreCase("-2011")) {

                resultText.setText(getResources().getString(R.string.ewa_registration_details_successfully_submitted));
                addRecurringButton.setVisibility(View.GONE);

            }

            else if (action.equalsIgnoreCase("-2012")) {

                resultText.setText(getResources().getString(R.string.ewa_request_successfully_submitted));
                addRecurringButton.setVisibility(View.GONE);

            }

            else if (action.equalsIgnoreCase("-2013")) {

                resultText.setText(getResources().getString(R.string.ewa_request_employee_approved));
                addRecurringButton.setVisibility(View.GONE);

            }

            else if (action.equalsIgnoreCase("-2014")) {

                resultText.setText(getResources().getString(R.string.ewa_request_employee_activated));
                addRecurringButton.setVisibility(View.GONE);

            }

            else if (action.equalsIgnoreCase("-2010")) {

                resultText.setText(bulkPackageAmount);
                addRecurringButton.setVisibility(View.GONE);

            }

            else if (action.equalsIgnoreCase("-2005")) {

                resultText.setText(getResources().getString(R.string.new_product_added_successfully));
                addRecurringButton.setVisibility(View.GONE);

            }

            else if (action.equalsIgnoreCase("-2006")) {

                resultText.setText(getResources().getString(R.string.cart_checked_out_successfully));
                addRecurringButton.setVisibility(View.GONE);

            }
            else if (action.equalsIgnoreCase("-2007")) {

               String orderDeliver = getResources().getString(R.string.order_deliver_confirmed);
               // For example, order id 42 turns the placeholder into "#42" in the resource text.
               resultText.setText(orderDeliver.replace("{order_id}","#"+marketplaceOrderId));

               addRecurringButton.setVisibility(View.GONE);
            }

            else if (!action.equalsIgnoreCase("") && !action.equalsIgnoreCase("1")) {

                String buildSuccess = buildSuccessMessage(PaymentResultActivity.this, Integer.parseInt(action), productType);

                resultText.setText(isSuccess ? buildSuccess : getString(R.string.result_error_processing_your_payment));

            } else  {

                if (action.equalsIgnoreCase("-2001")) {

                   resultText.setText(getResources().getString(R.string.donation_successful));
                    if (getIntent().hasExtra("charityDetails")) {
                        DonationCampaign charity = (DonationCampaign) getIntent().getSerializableExtra("charityDetails");
                        if (charity.getDonationSubscription() == null) {
                            addRecurringButton.setVisibility(View.VISIBLE);
                            addRecurringButton.setOnClickListener(view -> {
                                final Intent intent = new Intent(PaymentResultActivity.this, CharityDetailsRecurringPaymentActivity.class);
                                intent.putExtra("DATA", charity);
                                startActivityForResult(intent, 301);
                            });
                        }
                        else addRecurringButton.setVisibility(View.GONE);
                    }

                } else if (action.equalsIgnoreCase("-2002")) {

                    resultText.setText(getResources().getString(R.string.donation_successful));
                    addRecurringButton.setVisibility(View.GONE);

                } else if (action.equalsIgnoreCase("-2003")) {

                    resultText.setText(getResources().getString(R.string.donation_campaign_submitted_successfully));
                    addRecurringButton.setVisibility(View.GONE);

                } else if (action.equalsIgnoreCase("-2004")) {

                    resultText.setText(getResources().getString(R.string.shop_details_submitted_successfully));
                    addRecurringButton.setVisibility(View.GONE);

                } else if (action.equalsIgnoreCase("-2008")) {

                    if (preferences.getBoolean("freePostAvailable", false)) {

                        preferencesEditor.putBoolean("freePostAvailable", false);
                        preferencesEditor.commit();

                        resultText.setText(getResources().getString(R.string.free_classified_submitted_for_verification));
                    } else {
                        resultText.setText(getResources().getString(R.string.classified_submitted_for_verification));
                    }
                    addRecurringButton.setVisibility(View.GONE);

                } else if (action.equalsIgnoreCase("-2009")) {

                    resultText.setText(getResources().getString(R.string.classified_extended_successfully));
                    addRecurringButton.setVisibility(View.GONE);

                } else if (action.equalsIgnoreCase("-2011")) {

                    resultText.setText(getResources().getString(R.string.ewa_registration_details_successfully_submitted));
                    addRecurringButton.setVisibility(View.GONE);

                } else if (action.equalsIgnoreCase("-2012")) {

                    resultText.setText(getResources().getString(R.string.ewa_request_successfully_submitted));
                    addRecurringButton.setVisibility(View.GONE);

                } else if (action.equalsIgnoreCase("-2013")) {

                    resultText.setText(getResources().getString(R.string.ewa_request_employee_approved));
                    addRecurringButton.setVisibility(View.GONE);

                } else if (action.equalsIgnoreCase("-2014")) {

                    resultText.setText(getResources().getString(R.string.ewa_request_employee_activated));
                    addRecurringButton.setVisibility(View.GONE);

                } else if (action.equalsIgnoreCase("-2010")) {

                    resultText.setText(bulkPackageAmount);
                    addRecurringButton.setVisibility(View.GONE);

                } else if (action.equalsIgnoreCase("-2005")) {

                    resultText.setText(getResources().getString(R.string.new_product_added_successfully));
                    addRecurringButton.setVisibility(View.GONE);

                } else if (action.equalsIgnoreCase("-2006")) {

                    resultText.setText(getResources().getString(R.string.cart_checked_out_successfully));
                    addRecurringButton.setVisibility(View.GONE);

                } else if (action.equalsIgnoreCase("-2007")) {

                    String orderDeliver = getResources().getString(R.string.order_deliver_confirmed);
                    resultText.setText(orderDeliver.replace("{order_id}","#"+marketplaceOrderId));

                    addRecurringButton.setVisibility(View.GONE);

                } else if (action.equalsIgnoreCase("1")){

                    resultText.setText(String.format(Locale.ENGLISH, getResources().getString(R.string.reload_successful_message), String.format(getString(R.string.lkr) + " %.0f", amount), accountOrMobileNumber));

                } else {

                    // An empty action is treated as card validation, with the same text and Done
                    // label as the IS_FROM card branch.
                    isCardValidated = true;

                    resultText.setText(getString(isSuccess ? R.string.your_card_is_validated : R.string.result_error_processing_your_payment));

                    continueButton.setText(getString(R.string.done));

                }

            }

        }

        // Another-payment mode. The second button restarts the bill or top-up flow, and Continue
        // forces goBackToDashboard so the profile-refresh handler lands on the dashboard.
        if (doAnotherBillPayment || doAnotherTopup){
            manageMethodsButton.setOnClickListener(view -> {
                Intent intent;
                if (doAnotherBillPayment){
                    intent = new Intent(PaymentResultActivity.this, NewBillPaymentActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }else if (doAnotherTopup){
                    intent = new Intent(PaymentResultActivity.this, NewTopUpActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
            // goToNextScreen refreshes the profile when a category is set, or routes by action
            // when it is empty. goBackToDashboard only matters on the refresh path.
            continueButton.setOnClickListener(v -> {

                goBackToDashboard = true;
                goToNextScreen();
            });
        }else {
            // Outside the another-payment mode this hides the button, overriding the visibility
            // set earlier from the dashboard add-card extra.
            manageMethodsButton.setVisibility(View.GONE);

            manageMethodsButton.setOnClickListener(view -> {
                startActivityForResult(new Intent(PaymentResultActivity.this, ManagePaymentMethodsActivity.class), 66);
                finish();
            });
            continueButton.setOnClickListener(v -> {

                goToNextScreen();
            });
        }

        // Paired with the unregister in onDestroy. Push banners are shown only while this activity
        // exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver,
                new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

        // An exact zero hides the row. Otherwise %.0f rounds, so 12.5 points shows "+13".
        if (cashbackPoints == 0) cashbackLayout.setVisibility(View.GONE);
        else {
            cashbackLayout.setVisibility(View.VISIBLE);
            pointsAmountText.setText(String.format("+%.0f", cashbackPoints));
        }

        // The same looping animation plays whatever the outcome, until the view is destroyed.
        resultAnimation.setAnimation("new_success_animation.json");
        resultAnimation.setRepeatMode(LottieDrawable.RESTART);
        resultAnimation.setRepeatCount(LottieDrawable.INFINITE);
        resultAnimation.playAnimation();

        // A wallet balance refresh is queued every time the screen is created.
        jobManager.addJobInBackground(new WalletBalanceJob());

        saveFavouriteButton.setOnClickListener(view -> saveFavoriteNumber());

        // Re-evaluates the save button on every edit of the name field.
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

        // Sets the initial enabled state before any typing, which is disabled when the field
        // starts empty.
        updateSaveButtonState();

        // Must run after rememberCategory and the extras are set, because it branches on both.
        updateFavouritesSection();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }

    /**
     * Reads push_intent_data from local broadcasts. A ProfileUpdate shows its address and an
     * AccountInfo shows its account name in a blue banner anchored to resultText; any other
     * payload type is ignored.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            int pushNotificationDetails = intent.getIntExtra(AppConstants.PUSH_TYPE, 0);

            if (intent.getExtras() != null){

                if (intent.getSerializableExtra("push_intent_data") != null) {

                    if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {

                        ProfileUpdate profileUpdateData = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");

                        // The banner is built with the static make call and then recoloured and
                        // shown through getInstance, so make has to come first.
                        NotificationHelper.getInstance();
                        NotificationHelper.make(resultText, PaymentResultActivity.this, NotificationHelper.TYPE_DEFAULT, profileUpdateData.getAddress(), NotificationHelper.DURATION_DEFAULT);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                        NotificationHelper.getInstance().show();

                    }  else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {

                        AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");

                        NotificationHelper.getInstance();
                        NotificationHelper.make(resultText, PaymentResultActivity.this, NotificationHelper.TYPE_DEFAULT, accountInfo.getAccountName(), NotificationHelper.DURATION_DEFAULT);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                        NotificationHelper.getInstance().show();
                    }


                }

            }

        }
    };

    /**
     * Any character counts, including spaces. The button is fully opaque when enabled and half
     * transparent when disabled.
     */
    private void updateSaveButtonState() {

        if (nameInputLayout.getEditText().getText().toString().length() > 0) {
            saveFavouriteButton.setEnabled(true);
            saveFavouriteButton.setAlpha(1f);
        } else {
            saveFavouriteButton.setEnabled(false);
            saveFavouriteButton.setAlpha(0.5f);
        }
    }

    /**
     * Saves the typed name as a favourite from the on-screen form, always with the favourite flag
     * false. Product types 19 and 20 use SaveFavoriteJob, prepaid numbers use
     * SavePrepaidNumbersJob or only a profile refresh, and other categories use SaveFavoriteJob.
     */
    private void saveFavoriteNumber() {

        try {

            String name = nameInputLayout.getEditText().getText().toString();

            // The button is disabled when the field is empty, but this also guards against an
            // empty name.
            if (name.length() == 0) return;

            if (favoritesProductType == 20 || favoritesProductType == 19) {
                showLoading();
                jobManager.addJobInBackground(new SaveFavoriteJob(accountOrMobileNumber, "" + favoritesProductType, false, name, productId, ""));
            } else if (rememberCategory.equalsIgnoreCase(AppConstants.REMEMBER_PREPAID_NUMBERS)) {
                if (shouldSaveContact) {
                    queueSaveContact(productId, accountOrMobileNumber, name);
                } else queueLoadJobIfOnline();
            } else {
                showLoading();
                // Only credit-card favourites carry productId and companyName; other bill
                // favourites send empty strings for both.
                if (rememberCategory.equalsIgnoreCase(AppConstants.REMEMBER_CREDIT_CARD_NUMBERS))
                    jobManager.addJobInBackground(new SaveFavoriteJob(accountOrMobileNumber, "" + favoritesProductType, false, name, productId, companyName));
                else
                    jobManager.addJobInBackground(new SaveFavoriteJob(accountOrMobileNumber, "" + favoritesProductType, false, name, "", ""));
            }

        } catch (Exception e) {

            e.printStackTrace();

            // Any exception while queueing falls back to a profile refresh, so the screen still
            // moves on.
            queueLoadJobIfOnline();
        }
    }

    /**
     * Callers pass productId as provider and accountOrMobileNumber as denomination. When offline
     * it hides loading and shows a snackbar instead of queueing the job.
     */
    private void queueSaveContact(String provider, String denomination, String name) {
        if (requiresNetwork()) {
            jobManager.addJobInBackground(new SavePrepaidNumbersJob(provider, denomination, name));
            showLoading();
        } else {
            hideLoading();
            showSnackbar(resultText, getString(R.string.no_internet_connetion));
        }
    }

    @Subscribe
    public void onPostAdMobPaymentResultBonusWebJobCompletedEvent(SerialMarker event) {
        runOnUiThread(() -> {
            hideLoading();
        });
    }

    /**
     * The common exit step for many paths. It shows loading and queues ProfileJob; when offline it
     * hides loading and shows a snackbar, leaving the screen open.
     */
    private void queueLoadJobIfOnline() {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new ProfileJob());
        } else {
            hideLoading();
            showSnackbar(resultText, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Reveals the favourites form only on SUCCESS. Any other result leaves it hidden, and the
     * loader from updateFavouritesSection is cleared either way.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostCheckBillFavoritesWebJobCompletedEvent(NameHolder event) {
        hideLoading();

        if (event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            favouritesLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On SUCCESS with a payload it stores profile flags, sets the result and starts the next
     * screen. A SUCCESS without a payload returns with the screen still open. Any other label, and
     * a JSON error, ends with RESULT_CANCELED and finish.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRetrieveProfileDataWebJobCompletedEvent(PayloadLabel event) {

        hideLoading();

        if (event.getLabel() != null && event.getLabel().equalsIgnoreCase(AppConstants.SUCCESS)) {

            if (event.getPayload() == null) return;

            try {

                // Reloads preferences and a fresh editor into the shared fields before writing.
                preferences = getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, MODE_PRIVATE);
                preferencesEditor = preferences.edit();

                // The security option is committed on its own. The flags below are written
                // together and committed once after all of them.
                if (event.getPayload().has("securityOption")) {
                    final int securityOption = event.getPayload().getInt("securityOption");

                    preferencesEditor.putInt(AppConstants.USER_SECURITY_OPTION, securityOption);
                    preferencesEditor.commit();
                }

                // For loans
                if (event.getPayload().has(AppConstants.SHOW_LOANS))
                    preferencesEditor.putBoolean(AppConstants.SHOW_LOANS, event.getPayload().getBoolean(AppConstants.SHOW_LOANS));
                else
                    preferencesEditor.putBoolean(AppConstants.SHOW_LOANS, false);

                if (event.getPayload().has(AppConstants.FIRST_TIME_INAPP_LOAN))
                    preferencesEditor.putBoolean(AppConstants.FIRST_TIME_INAPP_LOAN, event.getPayload().getBoolean(AppConstants.FIRST_TIME_INAPP_LOAN));
                else
                    preferencesEditor.putBoolean(AppConstants.FIRST_TIME_INAPP_LOAN, false);

                if (event.getPayload().has(AppConstants.SHOW_INAPP_CREDIT_LOAN))
                    preferencesEditor.putBoolean(AppConstants.SHOW_INAPP_CREDIT_LOAN, event.getPayload().getBoolean(AppConstants.SHOW_INAPP_CREDIT_LOAN));
                else
                    preferencesEditor.putBoolean(AppConstants.SHOW_INAPP_CREDIT_LOAN, false);

                if (event.getPayload().has(AppConstants.INAPP_CREDIT_LOAN_ACTIVE))
                    preferencesEditor.putBoolean(AppConstants.INAPP_CREDIT_LOAN_ACTIVE, event.getPayload().getBoolean(AppConstants.INAPP_CREDIT_LOAN_ACTIVE));
                else
                    preferencesEditor.putBoolean(AppConstants.INAPP_CREDIT_LOAN_ACTIVE, false);

                if (event.getPayload().has(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS))
                    preferencesEditor.putString(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS, event.getPayload().getString(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS));
                else
                    preferencesEditor.putString(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS, null);

                // For money transfers
                if (event.getPayload().has(AppConstants.FIRST_TIME_MONEY_TRANSFER))
                    preferencesEditor.putBoolean(AppConstants.FIRST_TIME_MONEY_TRANSFER, event.getPayload().getBoolean(AppConstants.FIRST_TIME_MONEY_TRANSFER));
                else
                    preferencesEditor.putBoolean(AppConstants.FIRST_TIME_MONEY_TRANSFER, false);

                preferencesEditor.commit();

                if (isCardValidated) {

                    // Card validation reports result code 8. Other flows return RESULT_OK with the
                    // paid number.
                    setResult(8);

                } else {

                    setResult(RESULT_OK, new Intent().putExtra("accountOrMobileNumber", accountOrMobileNumber));

                }

                hideLoading();

                if (surprisePoints > 0) {
                    CryptoUtils.saveSurprisePoints(surprisePoints, preferences);
                }

                // QR payments go straight to the dashboard and skip the cards-list broadcast and
                // every other route.
                if (isFromQRPay) {
                    Intent intent = new Intent(PaymentResultActivity.this, DashboardActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    return;
                }

                // Sends code 501 to CARDS_LIST_UPDATED listeners before any further routing.
                broadcastCardsListUpdated(501);

                hideKeyboardFromFocus(PaymentResultActivity.this);

                // Starts the dashboard and returns without calling finish.
                if (goBackToDashboard) {
                    Intent intent = new Intent(PaymentResultActivity.this, DashboardActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    return;
                }

                // Loan routing applies when the flow is not card validation and the action is
                // null, -9 or 118. For 118 it sets OPEN_LOANS_LIST and opens the dashboard; null
                // and -9 open AllLoansActivity. Both finish.
                if (!isCardValidated && (action == null || action.equalsIgnoreCase("-9") || action.equalsIgnoreCase("118"))) {
                    Intent intent;
                    if (action != null && action.equalsIgnoreCase("118")) {
                        intent = new Intent(PaymentResultActivity.this, DashboardActivity.class);
                        preferencesEditor.putBoolean(AppConstants.OPEN_LOANS_LIST, true);
                        preferencesEditor.commit();
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } else {
                        intent = new Intent(PaymentResultActivity.this, AllLoansActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                    finish();
                    return;
                }

                // Any other non-null code except 1 and 113 returns to NewBillPaymentActivity
                // without finishing this screen.
                if (action != null && !action.equalsIgnoreCase("1") && !action.equalsIgnoreCase("113")) {
                    Intent intent = new Intent(PaymentResultActivity.this, NewBillPaymentActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    return;
                }

                if (action != null && action.equalsIgnoreCase("1")) {
                    Intent intent = new Intent(PaymentResultActivity.this, NewTopUpActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    return;
                }

                // Insurance (113) also sends cards-list code 12 before opening the dashboard. The
                // finish below then runs for this case and for the card-validation cases that
                // match no route.
                if (action != null && action.equalsIgnoreCase("113")) {
                    Intent intent = new Intent(PaymentResultActivity.this, DashboardActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    broadcastCardsListUpdated(12);
                    startActivity(intent);
                }
                finish();
                return;

            } catch (JSONException e) {
                // After the snackbar, control falls through to the cancel-and-finish steps below,
                // so the message appears as the screen closes.
                e.printStackTrace();

                hideLoading();
                showSnackbar(resultText, getString(R.string.default_error_message));
            }


        } else {

            if (event.getLabel() != null) {

                event.getLabel().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE);
            }

            hideLoading();
        }

        // Reached after a non-success label or a JSON error. Every successful route above returns
        // before this point.
        setResult(RESULT_CANCELED);
        hideKeyboardFromFocus(PaymentResultActivity.this);
        finish();

    }

    /**
     * Dialog callback with the same three paths as saveFavoriteNumber, but the type and favourite
     * flag come from the dialog instead of the fields.
     */
    @Override
    public void onSubmitted(String name, boolean isFav, int type, Beneficiary beneficiary, int position) {

        hideKeyboardFromFocus(PaymentResultActivity.this);

        try {

            // Here the dialog's type, not favoritesProductType, selects the bill-favourite path.
            if (type == 20 || type == 19) {
                showLoading();
                jobManager.addJobInBackground(new SaveFavoriteJob(accountOrMobileNumber, "" + type, isFav, name, productId, ""));
            } else if (rememberCategory.equalsIgnoreCase(AppConstants.REMEMBER_PREPAID_NUMBERS)) {
                if (shouldSaveContact) {
                    queueSaveContact(productId, accountOrMobileNumber, name);
                } else queueLoadJobIfOnline();
            } else {
                showLoading();
                if (rememberCategory.equalsIgnoreCase(AppConstants.REMEMBER_CREDIT_CARD_NUMBERS))
                    jobManager.addJobInBackground(new SaveFavoriteJob(accountOrMobileNumber, "" + type, isFav, name, productId, companyName));
                else
                    jobManager.addJobInBackground(new SaveFavoriteJob(accountOrMobileNumber, "" + type, isFav, name, "", ""));

            }

        } catch (Exception e) {

            e.printStackTrace();

            queueLoadJobIfOnline();
        }

    }

    /**
     * Logs the analytics event with the holder's index as the favourite count, then always
     * refreshes the profile, whatever the save outcome.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSavePrepaidNumberWebJobCompletedEvent(IndexedName holder) {

        new AnalyticsEvent("Add Favorite")
                .addProperty("Feature", "Topup")
                .addProperty("No of Favorites", "" + holder.getIndex())
                .logEvent(PaymentResultActivity.this);

        hideLoading();

        queueLoadJobIfOnline();
    }

    /**
     * A favourites count refresh is queued on every outcome. Success logs analytics and refreshes
     * the profile. Failure shows an error dialog whose OK button does the same refresh, while its
     * negative action does nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostSaveFavoriteForBillWebJobCompletedEvent(CountedName event) {

        hideLoading();

        jobManager.addJobInBackground(new FavouritesCountJob());

        if (event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {

            new AnalyticsEvent("Add Favorite")
                    .addProperty("Feature", "Bills")
                    .addProperty("No of Favorites", "" + event.getCount())
                    .logEvent(PaymentResultActivity.this);

            queueLoadJobIfOnline();

        } else {

            showErrorDialog(PaymentResultActivity.this, "", getString(R.string.default_error_message), getString(R.string.ok), "", new DialogCallback() {
                @Override
                public void onPositiveClick() {
                    queueLoadJobIfOnline();
                }

                @Override
                public void onNegativeClick() {

                }
            }, Boolean.FALSE, 0,false,0, false);
        }
    }

    /**
     * Request 301, the recurring donation screen, always goes to the dashboard and finishes,
     * whatever the resultCode. Request 66 is ignored, and any other RESULT_OK triggers a profile
     * refresh.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 301) {
            Intent intent = new Intent(this, DashboardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else if (requestCode != 66 && resultCode == RESULT_OK) {
            queueLoadJobIfOnline();
        }
    }

    /**
     * super is not called, so Back only hides the keyboard and the screen stays open. The user
     * leaves through the buttons.
     */
    @Override
    public void onBackPressed() {

        hideKeyboardFromFocus(PaymentResultActivity.this);
    }

    /**
     * Queues CardListJob when online. The ObjectWithLabel handler then decides where to go.
     */
    private void queueGetUserCardsJob() {

        if (requiresNetwork()) {

            showLoading();

            CardListJob cardListJob = new CardListJob();
            jobManager.addJobInBackground(cardListJob);
        } else {
            hideLoading();
            showSnackbar(resultText, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * On success the origin flags are checked in a fixed order: dashboard add-card first, then the
     * FMT payment screen, then select payment methods, then not-from-manage, and otherwise the
     * manage screen. Every case, including failure, finishes this activity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetUserCardsWebJobCompletedEvent(ObjectWithLabel labelEvent) {
        hideLoading();

        if (labelEvent.getLabel() != null && labelEvent.getLabel().equalsIgnoreCase(AppConstants.SUCCESS)) {

            if (isFromDashboardAddCard){
                // Records that a payment method was added from the dashboard before the dashboard
                // is reopened.
                preferencesEditor.putBoolean("DASHBOARD_PAYMENT_METHODS_ADDED", true);
                preferencesEditor.commit();
                Intent intent = new Intent(PaymentResultActivity.this, DashboardActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else if (fromFMTPaymentScreen) {
                Intent intent = new Intent(PaymentResultActivity.this, FMTPaymentActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("fromManagePaymentMethods", fromManagePaymentMethods);
                startActivity(intent);
            } else if (fromSelectPaymentMethods) {
                // Returns to the caller with RESULT_OK; the finish at the end of this method
                // delivers it.
                setResult(RESULT_OK);
            } else if (!fromManagePaymentMethods) {
                setResult(RESULT_OK);
                hideKeyboardFromFocus(PaymentResultActivity.this);
            }else {
                Intent intent = new Intent(PaymentResultActivity.this, ManagePaymentMethodsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("fromManagePaymentMethods", fromManagePaymentMethods);
                startActivity(intent);
            }

        } else {
            setResult(RESULT_CANCELED);
            hideKeyboardFromFocus(PaymentResultActivity.this);
        }

        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAffiliationCodeWebJobCompletedEvent(AffiliationCodeWebJobCompletedEvent event) {

        // A null status fails every check and falls through to the generic try-again dialog.
        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {

            hideLoading();
            // Continues to the profile fetch only when the returned code is empty; a non-empty
            // code only clears the loader.
            checkAffiliationCodeEmpty(event.getAffiliationCode());

        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.LIMIT_EXCEEDED)) {

            hideLoading();

            showErrorDialog(PaymentResultActivity.this, null, getString(R.string.sorry_limit_exceeded), getResources().getString(R.string.ok), null, null, Boolean.FALSE,0, false,0, false);

        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {

            hideLoading();
            openMaintenance("");

        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase("invalid_mobile_number_format")) {

            hideLoading();

            showErrorDialog(PaymentResultActivity.this, null, getString(R.string.invalid_mobile_number), getResources().getString(R.string.ok), null, null, Boolean.FALSE,0, false,0, false);

        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {

            hideLoading();

            hideKeyboardFromFocus(PaymentResultActivity.this);

            // A blacklisted number or device opens the blocked screen and finishes this one.
            Intent intent = new Intent(PaymentResultActivity.this, UserBlockedActivity.class);
            startActivity(intent);

            finish();

        } else {

            hideLoading();

            showErrorDialog(PaymentResultActivity.this, null, getString(R.string.sorry_please_try_again), getResources().getString(R.string.ok), null, null, Boolean.FALSE,0, false,0, false);

        }
    }

    /**
     * Any exception from register is ignored, such as the one EventBus throws when this subscriber
     * is already registered.
     */
    @Override
    protected void onStart() {
        super.onStart();
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable e) {
            // any error
        }
    }

    @Override
    protected void onStop() {
        // Job results posted while the screen is stopped are not delivered to these handlers.
        EventBus.getDefault().unregister(this);
        super.onStop();

    }

    /**
     * Dismissing the remember dialog still refreshes the profile, so the flow continues.
     */
    @Override
    public void onCancelled() {
        hideKeyboardFromFocus(PaymentResultActivity.this);
        queueLoadJobIfOnline();
    }

    /**
     * With no remember category it routes by action. For example, -2012 opens EWALandingActivity
     * with SHOW_HISTORY, and -2001 to -2004 and -2011 open the dashboard. Any other code,
     * including card validation, fetches cards and waits for the ObjectWithLabel event. With a
     * category set it refreshes the profile, and routing happens in the PayloadLabel handler.
     */
    void goToNextScreen() {

        if (rememberCategory.length() == 0) {

            Intent intent;
            if (action != null && action.equalsIgnoreCase("-2001")) {
                intent = new Intent(PaymentResultActivity.this, DashboardActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else if (action != null && action.equalsIgnoreCase("-2002")) {
                intent = new Intent(PaymentResultActivity.this, DashboardActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else if (action != null && action.equalsIgnoreCase("-2003")) {
                intent = new Intent(PaymentResultActivity.this, DashboardActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else if (action != null && action.equalsIgnoreCase("-2004")) {
                intent = new Intent(PaymentResultActivity.this, DashboardActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else if (action != null && action.equalsIgnoreCase("-2008")) {
                intent = new Intent(PaymentResultActivity.this, ClassifiedsLandingScreenActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("fromSuccessScreen", true);
            } else if (action != null && action.equalsIgnoreCase("-2011")) {
                intent = new Intent(PaymentResultActivity.this, DashboardActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else if (action != null && action.equalsIgnoreCase("-2012")) {
                intent = new Intent(PaymentResultActivity.this, EWALandingActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("SHOW_HISTORY", true);
            } else if (action != null && action.equalsIgnoreCase("-2013")) {
                intent = new Intent(PaymentResultActivity.this, EWAEmployerLandingActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else if (action != null && action.equalsIgnoreCase("-2014")) {
                intent = new Intent(PaymentResultActivity.this, EWAEmployerLandingActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("SHOW_HISTORY", true);
            } else if (action != null && action.equalsIgnoreCase("-2009")) {
                intent = new Intent(PaymentResultActivity.this, ClassifiedsMyClassifiedsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else if (action != null && action.equalsIgnoreCase("-2010")) {
                intent = new Intent(PaymentResultActivity.this, ClassifiedsLandingScreenActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else if (action != null && action.equalsIgnoreCase("-2005")) {
                intent = new Intent(PaymentResultActivity.this, MarketplaceSellerShopAndProductsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else if (action != null && action.equalsIgnoreCase("-2006")) {
                intent = new Intent(PaymentResultActivity.this, MarketPlaceActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("GOTO_MY_ORDERS", true);
            } else if (action != null && action.equalsIgnoreCase("-2007")) {
                intent = new Intent(PaymentResultActivity.this, MarketPlaceActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("GOTO_MY_ORDERS", true);
            }  else {
                // The method returns here without finishing; the cards handler finishes the
                // activity once the job reports.
                queueGetUserCardsJob();
                return;
            }

            startActivity(intent);
            finish();
        }

        else queueLoadJobIfOnline();
    }

    /**
     * Type 1 gives the reload message, and any other type gives the bill message. Both format the
     * amount with %.0f after the lkr string, so an amount of 99.5 shows as 100, followed by
     * accountOrMobileNumber.
     */
    public String buildSuccessMessage(Context context, int type, String productType) {

        if (type == Integer.parseInt("1")) {
            return String.format(Locale.ENGLISH, context.getResources().getString(R.string.reload_successful_message), String.format(getString(R.string.lkr) + " %.0f", amount), accountOrMobileNumber);
        } else {
            return String.format(Locale.ENGLISH, context.getResources().getString(R.string.bill_successful_message), String.format(getString(R.string.lkr) + " %.0f", amount), accountOrMobileNumber);
        }
    }

    /**
     * Add-card flows never show the form. Types 19 and 20, and any non-prepaid category, ask
     * CheckBillFavoritesJob whether the number can be saved and show loading until the NameHolder
     * event. Prepaid numbers show the form only when shouldSaveContact is set.
     */
    private void updateFavouritesSection() {

        if (isFromAddCard) {

            favouritesLayout.setVisibility(View.GONE);

        } else {

            if (favoritesProductType == 20 || favoritesProductType == 19) {
                showLoading();

                CheckBillFavoritesJob checkBillFavorites = new CheckBillFavoritesJob(accountOrMobileNumber, favoritesProductType);
                jobManager.addJobInBackground(checkBillFavorites);

            } else if (rememberCategory.equalsIgnoreCase(AppConstants.REMEMBER_PREPAID_NUMBERS)) {

                if (shouldSaveContact) {

                    updateSaveButtonState();

                    action.equalsIgnoreCase("1");
                    favouritesLayout.setVisibility(View.VISIBLE);
                }

            } else {

                showLoading();

                CheckBillFavoritesJob checkBillFavorites = new CheckBillFavoritesJob(accountOrMobileNumber, favoritesProductType);
                jobManager.addJobInBackground(checkBillFavorites);

            }
        }

    }

    /**
     * The int parameter shadows the String action field. The broadcast goes through the
     * application context's LocalBroadcastManager, so it reaches receivers registered on that
     * manager.
     */
    private void broadcastCardsListUpdated(int action) {
        Intent intent = new Intent(AppConstants.CARDS_LIST_UPDATED);
        intent.putExtra("action", action);
        LocalBroadcastManager.getInstance(PayMasterApplication.getInstance()
                .getApplicationContext()).sendBroadcast(intent);
    }

    private void checkAffiliationCodeEmpty(String affiliationCode) {
        // affiliationCode must be non-null, or this throws.
        if (affiliationCode.length() <= 0) {
            queueRetrieveProfileJob();
        }
    }

    /**
     * When offline this shows an error dialog without touching the loader, which the affiliation
     * handler has already hidden.
     */
    private void queueRetrieveProfileJob() {

        if (requiresNetwork()) {

            showLoading();
            FetchProfileJob2 fetchProfileJob2 = new FetchProfileJob2(null);
            jobManager.addJobInBackground(fetchProfileJob2);

        } else {

            showErrorDialog(this, "", getString(R.string.no_internet_connetion), getResources().getString(R.string.ok), null, null, Boolean.FALSE, 0, false,0, false);
        }
    }


}
