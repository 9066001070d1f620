/*
 * Shows the success screen after a points purchase: a played animation, the success text, and two
 * layouts animated into view, with a Done button that moves to ManagePaymentMethodsActivity. It
 * also contains an affiliation-link flow. A successful AffiliationCodeWebJobCompletedEvent passes
 * its code to handleAffiliationCode, which either builds a Branch short link and opens a share
 * chooser or queues FetchProfileJob2 to fetch the profile. A JsonLabel event sets RESULT_OK or
 * RESULT_CANCELED and finishes. EventBus subscriptions live only between onStart and onStop, while
 * the push receiver lives from onCreate to onDestroy.
 */
package com.zenvinix.mobile.activity;

import app.jobs.FetchProfileJob2;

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

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airbnb.lottie.LottieAnimationView;
import com.zenvinix.mobile.R;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.ContentMetadata;
import io.branch.referral.util.LinkProperties;

import app.events.AffiliationCodeWebJobCompletedEvent;
import app.events.JsonLabel;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.model.AccountInfo;
import app.model.ProfileUpdate;

import notification.NotificationHelper;
import app.config.AppConstants;

public class BuyPayMasterPointsResultActivity extends BaseActivity {
    private static final String TAG = "BuyPayMasterPointsResultActivity";

    private LinearLayout successLayout, buttonsLayout;

    /**
     * Only isReady has the explicit initializer. success is written from the intent in onCreate.
     */
    private boolean success, isReady = false;

    /**
     * Only productType starts as the empty string. amount starts null and stays null when the
     * AMOUNT extra is absent.
     */
    private String amount, productType = "";

    private LottieAnimationView resultAnimation;
    private TextView resultText;

    private void handleAffiliationCode(String affiliationCode) {
        String finalAffiliationCode = affiliationCode;
        // A non-empty code is shared straight away. An empty code triggers a profile fetch
        // instead, whose result arrives as a JsonLabel event.
        if (finalAffiliationCode.length() > 0) {
            shareAffiliationLink(finalAffiliationCode);
        } else {
            requestAffiliationCode();
        }
    }

    private void shareAffiliationLink(String affiliationCode) {
        // The helper assigns its first argument as the channel and its second as the feature, so
        // this link gets channel "fb" and feature "invite".
        LinkProperties lp = buildBranchLinkProperties("fb", "invite");

        BranchUniversalObject linkBuilder = buildShareLinkBuilder(affiliationCode);

        linkBuilder.generateShortUrl(BuyPayMasterPointsResultActivity.this, lp,
                new Branch.BranchLinkCreateListener() {
                    @Override
                    public void onLinkCreate(String url, BranchError error) {
                        // On a link error, or a null code, loading is hidden and a generic error
                        // dialog is shown, and nothing is shared.
                        if (error != null || affiliationCode == null) {
                            hideLoading();
                            showErrorDialog(BuyPayMasterPointsResultActivity.this, "",
                                    getString(R.string.default_error_message), "Ok", null, null, false, 0, false, 0, false);
                        } else {
                            String[] splitted = url.split("/");
                            String branchLink = "https://www.invite-links.example/invite/" + splitted[3];

                            // A plain-text SEND intent through a chooser lets the user pick any
                            // app that accepts shared text.
                            Intent i = new Intent("android.intent.action.SEND");
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, branchLink);
                            startActivity(Intent.createChooser(i, "Share affiliation link using"));
                        }
                    }
                });

    }

    private BranchUniversalObject buildShareLinkBuilder(String affiliationCode) {
        // The code is stored both as the canonical identifier and as custom metadata under
        // "affiliationCode", and the content is marked for public indexing.
        return new BranchUniversalObject()
                .setCanonicalIdentifier(affiliationCode)
                .setTitle(getString(R.string.app_name))
                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                .setContentMetadata(new ContentMetadata()
                        .addCustomMetadata("affiliationCode", affiliationCode));
    }

    private LinkProperties buildBranchLinkProperties(String feature, String channel) {
        return new LinkProperties()
                .setChannel(feature)
                .setFeature(channel);
    }

    private void requestAffiliationCode() {
        // When requiresNetwork() returns true, loading is shown until an event handler hides it.
        // Otherwise the no-connection dialog is shown and no job is queued.
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new FetchProfileJob2(null));
        } else {
            showErrorDialog(BuyPayMasterPointsResultActivity.this, "", getString(R.string.no_internet_connetion), "Ok", null, null, false, 0, false, 0, false);
        }
    }

    private void fadeInView(final View view) {
        // Uses the slide_out_down animation and sets VISIBLE only when it ends, so a view that
        // starts hidden stays hidden while the animation runs.
        Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_out_down);
        slideDown.setAnimationListener(new Animation.AnimationListener() {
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
        view.startAnimation(slideDown);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_installment_payment_result);

        successLayout = findViewById(R.id.llSuccess);
        buttonsLayout = (LinearLayout) findViewById(R.id.llButtons);

        if (getIntent().getExtras() != null) {
            // productType is replaced only when the extra is present and non-null, so otherwise it
            // keeps its empty default.
            if (getIntent().getExtras().getString("PRODUCT_TYPE") != null) {
                productType = getIntent().getExtras().getString("PRODUCT_TYPE");
            }
        }

        Button btnDone = findViewById(R.id.continueBtn);

        String freeButtonDeepLink = "";
        if (getIntent() != null) {
            // SUCCESS defaults to false when absent. The text set below is the success string in
            // every case.
            success = getIntent().getBooleanExtra("SUCCESS", false);
            amount = getIntent().getStringExtra("AMOUNT");
        }

        resultText = findViewById(R.id.resultText);

        resultAnimation = findViewById(R.id.resultIcon);
        resultAnimation.playAnimation();
        resultText.setText(getResources().getString(R.string.buy_paymaster_points_successful));
        freeButtonDeepLink = getString(R.string.success_screen_get_free_points);

        btnDone.setText(getString(R.string.done));
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openManagePaymentMethods();
            }
        });


        // Both layouts are animated independently and at the same time.
        fadeInView(successLayout);
        fadeInView(buttonsLayout);

        // Unregistered in onDestroy, so banners can appear even while the activity is stopped and
        // no longer receiving EventBus events.
        LocalBroadcastManager.getInstance(BuyPayMasterPointsResultActivity.this).registerReceiver(notificationReceiver,
                new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));
    }

    void openManagePaymentMethods() {
        Intent managePaymentSourceIntent = new Intent(this, ManagePaymentMethodsActivity.class);
        // CLEAR_TOP removes any activities above an existing ManagePaymentMethodsActivity in the
        // task. This screen is then finished either way.
        managePaymentSourceIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(managePaymentSourceIntent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAffiliationCodeWebJobCompletedEvent(AffiliationCodeWebJobCompletedEvent event) {
        // A null status is routed to the generic "please try again" dialog in the final else. Each
        // branch hides the loading shown by requestAffiliationCode.
        if (event.getStatus() == null || !event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.LIMIT_EXCEEDED)) {
                hideLoading();
                showErrorDialog(this, null, getString(R.string.sorry_limit_exceeded),
                        "Ok", null, null, false, 0, false, 0, false);
            } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                hideLoading();
                openMaintenance("");
            } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase("invalid_mobile_number_format")) {
                hideLoading();
                showErrorDialog(this, null, getString(R.string.invalid_mobile_number),
                        "Ok", null, null, false, 0, false, 0, false);
            }
             else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
                // A blacklisted number or device leaves this screen for UserBlockedActivity, and
                // finish() keeps Back from returning here.
                hideLoading();
                hideKeyboardFromFocus(this);
                startActivity(new Intent(this, UserBlockedActivity.class));
                finish();
            } else {
                hideLoading();
                showErrorDialog(this, null, getString(R.string.sorry_please_try_again),
                        "Ok", null, null, false, 0, false, 0, false);
            }
        } else {
            hideLoading();
            // Only a SUCCESS status reaches the sharing path.
            handleAffiliationCode(event.getAffiliationCode());
        }
    }

    @Override
    public void onBackPressed() {
        // Does not call super, so Back only hides the keyboard and leaves the screen open. Done is
        // the way out.
        hideKeyboardFromFocus(this);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(BuyPayMasterPointsResultActivity.this).unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }

    /**
     * Same banner logic as the purchase list screen, but anchored to the result animation view.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra(AppConstants.PUSH_TYPE, 0);

            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                    ProfileUpdate profileUpdate = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance().make(resultAnimation, BuyPayMasterPointsResultActivity.this, NotificationHelper.TYPE_DEFAULT, profileUpdate.getMessage(), NotificationHelper.DURATION_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(BuyPayMasterPointsResultActivity.this.getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                    AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance().make(resultAnimation, BuyPayMasterPointsResultActivity.this, NotificationHelper.TYPE_DEFAULT, accountInfo.getMessage(), NotificationHelper.DURATION_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(BuyPayMasterPointsResultActivity.this.getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                }
            }
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRetrieveProfileDataWebJobCompletedEvent(JsonLabel event) {
        // Every JsonLabel event received while the activity is started finishes it. The label only
        // chooses between RESULT_OK for SUCCESS and RESULT_CANCELED for anything else, including
        // null.
        hideLoading();
        if (event.getLabel() == null || !event.getLabel().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (event.getLabel() != null) {
                event.getLabel().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE);
            }
            hideLoading();
            setResult(Activity.RESULT_CANCELED);
            hideKeyboardFromFocus(this);
        } else {
            hideLoading();
            hideKeyboardFromFocus(this);
            setResult(Activity.RESULT_OK);
        }
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Any Throwable from register is swallowed. Registration pairs with the unregister in
            // onStop, so events posted while the screen is stopped do not reach these subscribers.
            EventBus.getDefault().register(BuyPayMasterPointsResultActivity.this);
        } catch (Throwable ignored) {
        }
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(BuyPayMasterPointsResultActivity.this);
        super.onStop();
    }
}
