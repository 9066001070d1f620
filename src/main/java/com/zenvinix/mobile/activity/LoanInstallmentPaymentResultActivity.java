/*
 * Shows the result screen after a payment. It reads the outcome, amount, product type and point
 * values from the launching intent, fills in the message and the cashback row, and slides the
 * content in. The done button queues a profile fetch job, and the JsonLabel event handler then
 * either returns to NewBillPaymentActivity or cancels and finishes. A local broadcast receiver,
 * registered in onCreate and unregistered in onDestroy, shows in-app banners for pushed profile or
 * account payloads. A separate event path fetches an affiliation code and shares a generated short
 * link through the system chooser.
 */
package com.zenvinix.mobile.activity;

import android.animation.ValueAnimator;
import android.app.Activity;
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

import app.events.AffiliationCodeWebJobCompletedEvent;
import app.events.JsonLabel;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.jobs.FetchProfileJob;
import app.jobs.FetchProfileJob2;
import app.model.AccountInfo;
import app.model.ProfileUpdate;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.Locale;

import io.branch.indexing.BranchUniversalObject;

import io.branch.referral.util.ContentMetadata;
import io.branch.referral.util.LinkProperties;

import notification.NotificationHelper;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Relies on BaseActivity for jobManager, preferences, the loading and dialog helpers, and the
 * network check used before queuing jobs.
 */
public class LoanInstallmentPaymentResultActivity extends BaseActivity {
    private static final String TAG = LoanInstallmentPaymentResultActivity.class.getSimpleName();
    private final boolean reserved = false;
    private LottieAnimationView resultIcon;
    private TextView resultText;
    private LinearLayout successLayout;
    private LinearLayout buttonsLayout;
    private LinearLayout cashbackLayout;
    private CustomFontTextView pointsAmountText;
    private boolean success;
    private String amount;
    private String productType = "";
    /**
     * Stays 0 unless the intent carries the extra, and 0 hides the cashback row in onCreate.
     */
    private double cashbackAmountInPoints = 0;
    /**
     * Saved to preferences only after a successful profile fetch, and only when it is greater than
     * zero.
     */
    private double surpriseAmountInPoints = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_installment_payment_result);

        successLayout = findViewById(R.id.llSuccess);
        buttonsLayout = findViewById(R.id.llButtons);
        cashbackLayout = findViewById(R.id.llCashback);
        pointsAmountText = findViewById(R.id.tvPointsAmount);

        // A missing PRODUCT_TYPE leaves productType as an empty string, so the equalsIgnoreCase
        // checks below never run on null and fall through to the default message.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().getString("PRODUCT_TYPE") != null) {
                productType = getIntent().getExtras().getString("PRODUCT_TYPE");
            }
        }

        Button continueButton = findViewById(R.id.continueBtn);

        if (getIntent() != null) {
            success = getIntent().getBooleanExtra("SUCCESS", false);
            amount = getIntent().getStringExtra("AMOUNT");
            if (getIntent().hasExtra("cashbackAmountInPoints")) {
                cashbackAmountInPoints = getIntent().getDoubleExtra("cashbackAmountInPoints", 0);
            }
            if (getIntent().hasExtra("surpriseAmountInPoints")) {
                surpriseAmountInPoints = getIntent().getDoubleExtra("surpriseAmountInPoints", 0);
            }
        }

        // Only an exact zero hides the row. Any other value is shown rounded to a whole number
        // with a plus sign, so 150.0 becomes "+150" and 12.6 becomes "+13".
        if (cashbackAmountInPoints == 0) {
            cashbackLayout.setVisibility(View.GONE);
        } else {
            cashbackLayout.setVisibility(View.VISIBLE);
            pointsAmountText.setText(String.format("+%.0f", cashbackAmountInPoints));
        }

        resultText = findViewById(R.id.resultText);
        resultIcon = findViewById(R.id.resultIcon);
        // The result animation restarts from the beginning on every loop and never stops on its
        // own.
        resultIcon.setRepeatMode(LottieDrawable.RESTART);
        resultIcon.setRepeatCount(ValueAnimator.INFINITE);
        resultIcon.playAnimation();

        // Type "118" formats the amount with the English locale after the R.string.lkr prefix, so
        // "2500" becomes that prefix followed by " 2500.00". Type "129" ignores the amount. Every
        // other type uses two decimals in the default locale. Outside "129", AMOUNT must parse as
        // a number or Double.parseDouble throws.
        if (productType.equalsIgnoreCase("118")) {
            resultText.setText(String.format(getString(R.string.in_app_loan_installment_successful), String.format(Locale.ENGLISH, getResources().getString(R.string.lkr) + " %.2f", Double.parseDouble(amount))));
        } else if (productType.equalsIgnoreCase("129")) {
            resultText.setText(getString(R.string.e_channelling_successful));
        } else {
            resultText.setText(String.format(getString(R.string.loan_installment_slip_uploaded_successfully), String.format("%.2f", Double.parseDouble(amount))));
        }

        continueButton.setText(getString(R.string.done));
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContinueClick();
            }
        });

        // Each layout is set VISIBLE only when its animation ends, in animateIn.
        animateIn(successLayout);
        animateIn(buttonsLayout);

        // Pairs with the unregister in onDestroy, so banners can arrive at any time while the
        // activity exists, even when it is not in the foreground.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));
    }

    @Override
    protected void onDestroy() {
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * A non-empty code goes straight to link generation. An empty code starts a new fetch whose
     * completion event calls back into this method.
     */
    private void shareAffiliationCode(String affiliationCode) {
        if (affiliationCode.length() > 0) {
            shareAffiliationLink(affiliationCode);
        } else {
            fetchAffiliationCode();
        }
    }

    private void shareAffiliationLink(String affiliationCode) {
        LinkProperties linkProperties = buildLinkProperties("fb", "invite");
        BranchUniversalObject branchUniversalObject = buildBranchUniversalObject(affiliationCode);
        branchUniversalObject.generateShortUrl(this, linkProperties, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {
                if (error == null && affiliationCode != null) {
                    String[] urlParts = url.split("/");
                    String affCode = urlParts[3];
                    String affiliationUrl = "https://www.invite-links.example/invite/" + affCode;
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, affiliationUrl);
                    sendIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent, "Share affiliation link using"));
                } else {
                    // The loading indicator is hidden only on this failure branch. The success
                    // branch leaves it as it is and opens the share chooser.
                    hideLoading();
                    showErrorDialog(LoanInstallmentPaymentResultActivity.this, "",
                            getString(R.string.default_error_message), "Ok", null, null, Boolean.FALSE, 0, false, 0, false);
                }
            }
        });
    }

    private BranchUniversalObject buildBranchUniversalObject(String affiliationCode) {
        BranchUniversalObject branchUniversalObj = new BranchUniversalObject().setCanonicalIdentifier(affiliationCode).setTitle(getString(R.string.app_name)).setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC).setContentMetadata(new ContentMetadata().addCustomMetadata("affiliationCode", affiliationCode));

        return branchUniversalObj;
    }

    private LinkProperties buildLinkProperties(String feature, String channel) {
        LinkProperties br = new LinkProperties()
                .setChannel(feature)
                .setFeature(channel);
        return br;
    }

    /**
     * The loading indicator stays up until an event handler hides it. Without a connection, only
     * the no-internet dialog is shown.
     */
    private void fetchAffiliationCode() {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new FetchProfileJob2(null));
        } else {
            showErrorDialog(this, "", getString(R.string.no_internet_connetion), "Ok", null, null, Boolean.FALSE, 0, false, 0, false);
        }
    }

    /**
     * Runs from the done button. The JsonLabel handler hides the loading indicator and decides
     * where to go next.
     */
    private void fetchProfile() {

        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new FetchProfileJob());
        } else {
            hideLoading();
            showSnackbar(resultIcon, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * The view's visibility is changed only in onAnimationEnd, so the view is set VISIBLE once the
     * loaded animation finishes.
     */
    private void animateIn(final View view) {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_down);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(animation);
    }

    void onContinueClick() {
        fetchProfile();
    }

    /**
     * Only a serializable "push_intent_data" extra that is a ProfileUpdate or an AccountInfo
     * produces a banner. Other payloads and intents without extras are ignored. The banner is
     * anchored to resultIcon and uses the app's blue background colour.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            int typeValue = intent.getIntExtra(AppConstants.PUSH_TYPE, 0);

            if (intent.getExtras() != null) {
                if (intent.getSerializableExtra("push_intent_data") != null) {
                    if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                        ProfileUpdate mProfileUpdate = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                        NotificationHelper.getInstance().make(resultIcon, LoanInstallmentPaymentResultActivity.this,
                                NotificationHelper.TYPE_DEFAULT, mProfileUpdate.getAddress(), NotificationHelper.DURATION_DEFAULT);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                        NotificationHelper.getInstance().show();
                    } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                        AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                        NotificationHelper.getInstance().make(resultIcon, LoanInstallmentPaymentResultActivity.this,
                                NotificationHelper.TYPE_DEFAULT, accountInfo.getAccountName(), NotificationHelper.DURATION_DEFAULT);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                        NotificationHelper.getInstance().show();
                    }
                }

            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();

        // A registration failure is swallowed, for example EventBus rejecting a second
        // registration of the same subscriber, so onStart never crashes here.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
            // registration failures are ignored
        }
    }

    @Override
    protected void onStop() {
        // Unregistering in onStop means job completion events posted while the screen is stopped
        // are not delivered to this activity.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Runs on the main thread. A label equal to SUCCESS, ignoring case, leads forward. Any other
     * label, including null, cancels the screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRetrieveProfileDataWebJobCompletedEvent(JsonLabel event) {
        hideLoading();
        if (event.getLabel() != null && event.getLabel().equalsIgnoreCase(AppConstants.SUCCESS)) {

            if (surpriseAmountInPoints > 0) {
                CryptoUtils.saveSurprisePoints(surpriseAmountInPoints, preferences);
            }

            hideLoading();
            hideKeyboardFromFocus(this);
            Intent i = new Intent(LoanInstallmentPaymentResultActivity.this, NewBillPaymentActivity.class);
            // If NewBillPaymentActivity is already in the task, the activities above it, this one
            // included, are cleared and that instance is brought to the front.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        } else {
            if (event.getLabel() != null && event.getLabel().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                // handled the same way as any other failure
            }
            hideLoading();
            // The caller gets RESULT_CANCELED before this screen closes, so it can tell this case
            // from a normal return.
            setResult(Activity.RESULT_CANCELED);
            hideKeyboardFromFocus(this);
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAffiliationCodeWebJobCompletedEvent(AffiliationCodeWebJobCompletedEvent event) {
        // Each status is compared ignoring case. A null status skips every named branch and ends
        // in the generic "try again" dialog.
        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            hideLoading();
            String affiliationCode = event.getAffiliationCode();
            shareAffiliationCode(affiliationCode);
        } else {
            if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.LIMIT_EXCEEDED)) {
                hideLoading();
                showErrorDialog(this, null, getString(R.string.sorry_limit_exceeded), "Ok", null, null, Boolean.FALSE, 0, false, 0, false);
            } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                hideLoading();
                // The maintenance screen is opened with an empty string argument.
                openMaintenance("");
            } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase("invalid_mobile_number_format")) {
                hideLoading();
                showErrorDialog(this, null, getString(R.string.invalid_mobile_number), "Ok", null, null, Boolean.FALSE, 0, false, 0, false);
            } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
                hideLoading();
                hideKeyboardFromFocus(this);
                // The blocked-user screen replaces this one, so Back does not return here.
                startActivity(new Intent(LoanInstallmentPaymentResultActivity.this, UserBlockedActivity.class));
                finish();
            } else {
                hideLoading();
                showErrorDialog(this, null, getString(R.string.sorry_please_try_again), "Ok", null, null, Boolean.FALSE, 0, false, 0, false);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The superclass is not called, so Back only hides the keyboard and the screen stays open. It
     * is left through the done button flow or an event handler.
     */
    @Override
    public void onBackPressed() {
        hideKeyboardFromFocus(this);
    }
}
