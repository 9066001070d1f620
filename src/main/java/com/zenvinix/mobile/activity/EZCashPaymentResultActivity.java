/*
 * Shows the outcome of a payment and, on OK, reloads the user's bank accounts before leaving.
 * onCreate reads the SUCCESS, AMOUNT and PRODUCT_TYPE extras, shows the result and slides in the
 * content. The OK button queues a BankAccountsJob, and its completion arrives as an EventBus event
 * that opens the dashboard or sets a result, then finishes. A second path fetches the profile
 * through FetchProfileJob2; its affiliation code event either shares a Branch invite link or shows
 * an error for the returned status. A local broadcast receiver, registered from onCreate to
 * onDestroy, shows in-app banners for pushed profile and account messages.
 */
package com.zenvinix.mobile.activity;

import app.jobs.BankAccountsJob;
import app.jobs.FetchProfileJob2;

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

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airbnb.lottie.LottieAnimationView;
import com.zenvinix.mobile.R;

import app.config.AppConstants;

import notification.NotificationHelper;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.ContentMetadata;
import io.branch.referral.util.LinkProperties;

import app.events.AffiliationCodeWebJobCompletedEvent;
import app.events.GetAllBankAccountsWebJobCompletedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.model.AccountInfo;
import app.model.ProfileUpdate;

public class EZCashPaymentResultActivity extends BaseActivity {

    private static final String TAG = "EZCashPaymentResultActivity";
    private final boolean hasCompleted = false;
    private TextView resultText;
    private LottieAnimationView resultIcon;
    /**
     * Defaults to false when the SUCCESS extra is missing, so the failure text is shown.
     */
    private boolean success;
    private LinearLayout successLayout;
    private LinearLayout buttonsLayout;
    private String amount;
    /**
     * Starts empty and stays empty when the PRODUCT_TYPE extra is absent.
     */
    private String productType = "";

    public EZCashPaymentResultActivity() {
    }

    /**
     * An empty code starts another profile fetch, whose completion event comes back through
     * onAffiliationCodeWebJobCompletedEvent to this method.
     */
    private void handleAffiliationCode(String affiliationCode) {
        if (affiliationCode.length() > 0) {
            shareInviteLink(affiliationCode);
        } else {
            requestAffiliationCode();
        }
    }

    private void shareInviteLink(final String affiliationCode) {

        LinkProperties linkProperties = createLinkProperties("fb", "invite");

        final BranchUniversalObject buo = createUniversalObject(affiliationCode);

        // Link creation is asynchronous; the share chooser or the error dialog appears only from
        // the callback.
        buo.generateShortUrl(this, linkProperties, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {

                if (error == null && affiliationCode != null) {

                    String[] split = url.split("/");

                    // split[3] is the first path segment after the host of the generated link
                    String textShared = "https://links.example/invite/" + split[3];

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, textShared);
                    startActivity(Intent.createChooser(shareIntent, "Share affiliation link using"));
                } else {
                    // Only the failure branch clears the loading indicator before showing the
                    // generic error dialog.
                    hideLoading();

                    showErrorDialog(EZCashPaymentResultActivity.this, "",
                            getString(R.string.default_error_message), "Ok", null, null, false, 0, false, 0, false);
                }
            }
        });

    }

    /**
     * The affiliation code is both the canonical identifier and a custom metadata entry, so the
     * generated link carries it.
     */
    private BranchUniversalObject createUniversalObject(String affiliationCode) {

        BranchUniversalObject buo = new BranchUniversalObject()
                .setCanonicalIdentifier(affiliationCode)
                .setTitle(getString(R.string.app_name))
                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                .setContentMetadata(new ContentMetadata().addCustomMetadata("affiliationCode", affiliationCode));

        return buo;
    }

    private LinkProperties createLinkProperties(String channel, String feature) {

        return new LinkProperties()
                .setChannel(channel)
                .setFeature(feature);
    }

    /**
     * Reached from the continue button set up in onCreate.
     */
    void onOkClicked() {
        requestBankAccounts();
    }

    /**
     * Without a network the job is not queued and only the no-connection dialog is shown.
     */
    private void requestAffiliationCode() {

        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new FetchProfileJob2(null));
        } else {
            showErrorDialog(this, "", getString(R.string.no_internet_connetion), "Ok", null, null, false, 0, false, 0, false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAffiliationCodeWebJobCompletedEvent(AffiliationCodeWebJobCompletedEvent event) {

        // Statuses are compared without regard to case; a null status matches no named case and
        // falls to the final try-again dialog.
        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            hideLoading();
            handleAffiliationCode(event.getAffiliationCode());

        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.LIMIT_EXCEEDED)) {
            hideLoading();

            showErrorDialog(this, null, getString(R.string.sorry_limit_exceeded), "Ok", null, null, false, 0, false, 0, false);

        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            hideLoading();

            openMaintenance("");

        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase("invalid_mobile_number_format")) {
            hideLoading();

            showErrorDialog(this, null, getString(R.string.invalid_mobile_number), "Ok", null, null, false, 0, false, 0, false);
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            hideLoading();
            hideKeyboardFromFocus(this);

            // A blacklisted number or device leaves this screen for the blocked screen, and finish
            // removes it from the stack.
            Intent blockedIntent = new Intent(EZCashPaymentResultActivity.this, UserBlockedActivity.class);
            startActivity(blockedIntent);
            finish();
        } else {
            hideLoading();

            showErrorDialog(this, null, getString(R.string.sorry_please_try_again), "Ok", null, null, false, 0, false, 0, false);
        }
    }

    /**
     * super is not called, so Back only hides the keyboard and the screen stays open; leaving goes
     * through the OK button flow.
     */
    @Override
    public void onBackPressed() {
        hideKeyboardFromFocus(EZCashPaymentResultActivity.this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_installment_payment_result);

        successLayout = findViewById(R.id.llSuccess);
        buttonsLayout = findViewById(R.id.llButtons);

        // The extras bundle is checked first, because getIntent().getExtras() can be null when the
        // screen is started without extras.
        if (getIntent().getExtras() != null && getIntent().getExtras().getString("PRODUCT_TYPE") != null) {
            productType = getIntent().getExtras().getString("PRODUCT_TYPE");
        }

        Button mButton = findViewById(R.id.continueBtn);

        if (getIntent() != null) {
            success = getIntent().getBooleanExtra("SUCCESS", false);
            amount = getIntent().getStringExtra("AMOUNT");
        }

        resultText = findViewById(R.id.resultText);
        resultIcon = findViewById(R.id.resultIcon);

        if (success) {
            // The success animation and text are shown only when the SUCCESS extra is true.
            resultIcon.playAnimation();

            resultText.setText(getResources().getString(R.string.payment_successful));
        } else {
            resultText.setText(getString(R.string.sorry_please_try_again));
        }
            // The button reads OK whatever the payment result was.
            mButton.setText(getString(R.string.ok));

        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOkClicked();
            }
        });

        String points = getString(R.string.success_screen_get_free_points);
        // The view becomes visible only when its slide animation ends, through the listener set in
        // slideInView.
        slideInView(successLayout);
        slideInView(buttonsLayout);

        // Registered here and unregistered in onDestroy, so banners can be shown for the whole
        // life of the screen.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver,
                new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));
    }

    private void slideInView(final View view) {
        Animation slideIn = AnimationUtils.loadAnimation(this, R.anim.slide_out_down);

        slideIn.setAnimationListener(new Animation.AnimationListener() {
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

        view.startAnimation(slideIn);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Only push_intent_data of type ProfileUpdate or AccountInfo shows a banner; other payloads
     * are ignored.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            int pushType = intent.getIntExtra(AppConstants.PUSH_TYPE, 0);

            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null &&
                    (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate)) {

                ProfileUpdate profileUpdate = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");

                // The banner is anchored to resultIcon; make, getView and show are called in that
                // order on the same shared NotificationHelper instance.
                NotificationHelper.getInstance().make(resultIcon, EZCashPaymentResultActivity.this, NotificationHelper.TYPE_DEFAULT, profileUpdate.getMessage(), NotificationHelper.DURATION_DEFAULT);

                NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));

                NotificationHelper.getInstance().show();

            } else if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null &&
                    (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo)) {

                AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");

                NotificationHelper.getInstance().make(resultIcon, EZCashPaymentResultActivity.this, NotificationHelper.TYPE_DEFAULT, accountInfo.getMessage(), NotificationHelper.DURATION_DEFAULT);

                NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));

                NotificationHelper.getInstance().show();
            }
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetAllBankAccountsWebJobCompletedEvent(GetAllBankAccountsWebJobCompletedEvent event) {
        // Loading is hidden before any branch, so every outcome clears the indicator.
        hideLoading();

        // A successful reload with accounts opens the dashboard with FLAG_ACTIVITY_CLEAR_TOP; a
        // success without accounts only sets RESULT_OK.
        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (event.getBankAccounts() != null) {
                hideLoading();
                hideKeyboardFromFocus(EZCashPaymentResultActivity.this);

                Intent mIntent = new Intent(EZCashPaymentResultActivity.this, DashboardActivity.class);
                mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mIntent);
            } else {
                setResult(RESULT_OK);
            }

        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            hideLoading();
            setResult(RESULT_CANCELED);
            hideKeyboardFromFocus(EZCashPaymentResultActivity.this);

        } else {
            hideLoading();
            setResult(RESULT_CANCELED);
            hideKeyboardFromFocus(EZCashPaymentResultActivity.this);
        }

        // Every branch ends here, so the screen closes whatever the reload returned.
        finish();
    }

    private void requestBankAccounts() {
        if (requiresNetwork()) {
            showLoading();

            jobManager.addJobInBackground(new BankAccountsJob());
        } else {
            hideLoading();
            showSnackbar(resultIcon, getString(R.string.no_internet_connetion));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration errors are swallowed, for example a repeated register when onStart runs
        // again, as the registration lasts until onDestroy.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable mThrowable) {

        }
    }

    @Override
    protected void onStop() {
        // The EventBus registration is kept until onDestroy, so a bank account reload that
        // finishes while the screen is stopped still closes it.
        super.onStop();
    }
}
