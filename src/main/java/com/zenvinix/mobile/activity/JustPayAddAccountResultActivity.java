/*
 * Shows the success result after a bank account is added, with a looping success animation and
 * message texts chosen from string resources or language-specific preferences. Done stores two
 * dashboard flags, then starts a background bank-accounts job. Its completion event, delivered
 * through EventBus on the main thread, picks the next screen from the launch flags and closes this
 * one. A second event handler maps affiliation-code job results to a Branch share link, a
 * maintenance screen, a blocked-user screen or an error dialog. A local-broadcast receiver shows a
 * blue banner for push payloads, and both it and the EventBus registration last from start-up
 * until onDestroy.
 */
package com.zenvinix.mobile.activity;

import jobs.AffiliationCodeWebJob;
import app.jobs.BankAccountsJob;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.config.AppConstants;
import app.events.AffiliationCodeWebJobCompletedEvent;
import app.events.GetAllBankAccountsWebJobCompletedEvent;
import notification.NotificationHelper;
import app.model.AccountInfo;
import app.model.ProfileUpdate;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.ContentMetadata;
import io.branch.referral.util.LinkProperties;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class JustPayAddAccountResultActivity extends BaseActivity {

    private static final String TAG = "JustPayAddAccountResultActivity";

    private LinearLayout successLayout, buttonsLayout, cashbackLayout;

    private CustomFontButton managePaymentMethodsButton;
    private boolean isSuccess;
    private LottieAnimationView resultIcon;
    private TextView resultText;
    private String amount;
    private String productType = "";
    private RelativeLayout addCardMessageLayout;
    private CustomFontTextView notificationTitleView;

    private int requestCode = 0;

    /**
     * Of these launch flags, only fromManagePaymentMethods, fromNewFundTransferActivity and
     * toAddBankAccount are read later, in the result routing and the message choice.
     */
    private boolean fromDashboardAddAccount = false;
    private boolean fromManagePaymentMethods = false;
    private final boolean reservedFlag = false;
    private boolean fromReceiveMoneyAccountMethods = false;
    private boolean fromPayMeActivity = false;
    private boolean fromNewFundTransferActivity = false;
    private boolean toAddBankAccount = false;

    @Override
    public void onBackPressed() {
        // Back does not leave this screen; it only hides the keyboard, so the user moves on
        // through Done or the manage button.
        hideKeyboardFromFocus(this);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_loan_installment_payment_result);

        successLayout = findViewById(R.id.llSuccess);
        buttonsLayout = findViewById(R.id.llButtons);
        managePaymentMethodsButton = findViewById(R.id.btnManagePaymentMethods);
        cashbackLayout = findViewById(R.id.llCashback);
        addCardMessageLayout = findViewById(R.id.rlAddCardMessage);
        notificationTitleView = findViewById(R.id.tvNotificationTitle);
        cashbackLayout.setVisibility(View.GONE);

        // PRODUCT_TYPE replaces the empty default only when present and non-null, and REQUEST_CODE
        // falls back to 0.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().getString("PRODUCT_TYPE")!= null) {
                productType = getIntent().getExtras().getString("PRODUCT_TYPE");
            }

            if (getIntent().hasExtra("REQUEST_CODE")) {
                requestCode = getIntent().getIntExtra("REQUEST_CODE", 0);
            }
        }

        Button continueBtn = findViewById(R.id.continueBtn);

        if(getIntent()!=null){
            isSuccess = getIntent().getBooleanExtra("SUCCESS", false);
            amount = getIntent().getStringExtra("AMOUNT");

            // The button's visibility is decided by these checks in order, so a later true flag
            // wins. For example, with both isFromDashboardAddAccount and fromManagePaymentMethods
            // true, the button ends up hidden; with no flags set, it keeps its layout visibility.
            if (getIntent().hasExtra("isFromDashboardAddAccount") && getIntent().getBooleanExtra("isFromDashboardAddAccount",false)) {
                fromDashboardAddAccount = getIntent().getBooleanExtra("isFromDashboardAddAccount",false);
                managePaymentMethodsButton.setVisibility(View.VISIBLE);
            }
            if (getIntent().hasExtra("fromManagePaymentMethods") && getIntent().getBooleanExtra("fromManagePaymentMethods",false)) {
                managePaymentMethodsButton.setVisibility(View.GONE);
                fromManagePaymentMethods = getIntent().getBooleanExtra("fromManagePaymentMethods",false);
            }
            if (getIntent().hasExtra("fromReceiveMoneyAccountMethods") && getIntent().getBooleanExtra("fromReceiveMoneyAccountMethods",false)) {
                managePaymentMethodsButton.setVisibility(View.GONE);
                fromReceiveMoneyAccountMethods = getIntent().getBooleanExtra("fromReceiveMoneyAccountMethods",false);
            }
            if (getIntent().hasExtra("fromPayMeActivity") && getIntent().getBooleanExtra("fromPayMeActivity",false)) {
                fromPayMeActivity = getIntent().getBooleanExtra("fromPayMeActivity",false);
            }
            // These two are read with a false default, with no hasExtra check, since the default
            // already covers a missing extra.
            toAddBankAccount = getIntent().getBooleanExtra("toAddBankAccount",false);
            fromNewFundTransferActivity = getIntent().getBooleanExtra("fromNewFundTransferActivity",false);

            managePaymentMethodsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the manage screen with request code 66 and closes this one right away.
                    startActivityForResult(new Intent(JustPayAddAccountResultActivity.this, ManagePaymentMethodsActivity.class), 66);
                    finish();
                }
            });
        }

        resultText = findViewById(R.id.resultText);
        resultIcon = findViewById(R.id.resultIcon);
        resultIcon.setAnimation("new_success_animation.json");
        resultIcon.setRepeatMode(LottieDrawable.RESTART);
        resultIcon.setRepeatCount(LottieDrawable.INFINITE);
        resultIcon.playAnimation();

        // toAddBankAccount chooses fixed string resources. Otherwise the texts come from
        // preferences keyed by the SELECTED_LANGUAGE value: 16 reads the "_si" keys, 17 the "_ta"
        // keys, and any other value, including the default 15, the "_en" keys. A missing key shows
        // an empty text.
        if (toAddBankAccount) {
            notificationTitleView.setText(getString(R.string.add_bank_account_success_description));
            resultText.setText(getString(R.string.add_bank_account_success_title));
        } else {
            int selectedLanguage = preferences.getInt("SELECTED_LANGUAGE", 15);

            if (selectedLanguage == 16) {
                notificationTitleView.setText(preferences.getString("add_bank_account_upload_nic_success_description_si", ""));
                resultText.setText(preferences.getString("add_account_nic_upload_success_text_si", ""));

            } else if (selectedLanguage == 17) {
                notificationTitleView.setText(preferences.getString("add_bank_account_upload_nic_success_description_ta", ""));
                resultText.setText(preferences.getString("add_account_nic_upload_success_text_ta", ""));

            } else {
                notificationTitleView.setText(preferences.getString("add_bank_account_upload_nic_success_description_en", ""));
                resultText.setText(preferences.getString("add_account_nic_upload_success_text_en", ""));

            }
        }

        addCardMessageLayout.setVisibility(View.VISIBLE);

        continueBtn.setText(getString(R.string.done));
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Done does not close the screen directly; the screen closes when the
                // bank-accounts event arrives, or stays open with a snackbar when offline.
                markPaymentMethodsAdded();
            }
        });

        getString(R.string.success_screen_get_free_points);

        // Both layouts become visible only when their slide animation ends.
        showWithSlideAnimation(successLayout);

        showWithSlideAnimation(buttonsLayout);

        // Unregistered in onDestroy; the EventBus registration is released in the same place.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Matches the receiver in InviteAndEarnQRActivity without the dialog step: the banner is
     * attached to addCardMessageLayout, and its text is the ProfileUpdate address or the
     * AccountInfo account name. Any other payload type returns before the banner is coloured or
     * shown.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                    ProfileUpdate profileUpdate = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    NotificationHelper.make(addCardMessageLayout, JustPayAddAccountResultActivity.this, NotificationHelper.TYPE_DEFAULT, profileUpdate.getAddress(), NotificationHelper.TYPE_DEFAULT);
                } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                    AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    NotificationHelper.make(addCardMessageLayout, JustPayAddAccountResultActivity.this, NotificationHelper.TYPE_DEFAULT, accountInfo.getAccountName(), NotificationHelper.TYPE_DEFAULT);
                } else {
                    return;
                }
                NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                NotificationHelper.getInstance().show();
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // register throws if this object is already registered or has no @Subscribe methods. That
        // is ignored here so that onStart can run again safely while the registration from the
        // first onStart lasts until onDestroy.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable th) {
            //Ignore
        }
    }

    @Override
    protected void onStop() {
        // The EventBus registration is kept until onDestroy, so a bank account reload that
        // finishes while the screen is stopped still redirects.
        super.onStop();
    }

    void markPaymentMethodsAdded() {
        // commit writes synchronously, so both flags are stored before the reload starts and
        // before any later screen reads them.
        preferencesEditor.putBoolean("DASHBOARD_PAYMENT_METHODS_ADDED", true);
        preferencesEditor.putBoolean("showDashboardOverlay", false);
        preferencesEditor.commit();
        requestBankAccounts();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetAllBankAccountsWebJobCompletedEvent(GetAllBankAccountsWebJobCompletedEvent event) {

        hideLoading();

        // A success status with a non-null account list leads to a new screen. Success with a null
        // list only sets RESULT_OK. Any other status, including null, sets RESULT_CANCELED. Every
        // branch ends in the finish() at the bottom.
        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (event.getBankAccounts() != null) {
                hideLoading();
                hideKeyboardFromFocus(this);

                final Intent goIntent;

                // Destinations are checked in priority order: the manage screen first, then the
                // fund transfer screen, and the dashboard otherwise. Only the dashboard route sets
                // RESULT_OK. CLEAR_TOP brings an existing instance of the target to the front and
                // removes the activities above it.
                if (fromManagePaymentMethods) {
                    goIntent = new Intent(this, ManagePaymentMethodsActivity.class);
                } else if (fromNewFundTransferActivity){
                    goIntent = new Intent(this, NewFundTransferActivity.class);
                } else {
                    setResult(Activity.RESULT_OK);
                    goIntent = new Intent(this, DashboardActivity.class);
                }
                goIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(goIntent);

            } else {
                setResult(Activity.RESULT_OK);
            }

        } else {
            if(event.getStatus()!=null){
                event.getStatus().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE);
            }
            hideLoading();
            setResult(Activity.RESULT_CANCELED);
            hideKeyboardFromFocus(this);
        }
        finish();
    }

    private void showWithSlideAnimation(final View view) {
        // The animation is slide_out_down, and the view is set visible only in onAnimationEnd, so
        // during the slide it keeps whatever visibility the layout gave it.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_down);
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
        view.startAnimation(animation);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAffiliationCodeWebJobCompletedEvent(AffiliationCodeWebJobCompletedEvent event) {
        // Only the limit-exceeded, invalid-number and unmatched statuses reach the error dialog at
        // the end; each uses the message id set in its branch, or the generic retry text. Success,
        // maintenance and blacklisted return early.
        int messageId = R.string.sorry_please_try_again;
        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            hideLoading();
            handleAffiliationCode(event.getAffiliationCode());
            return;
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.LIMIT_EXCEEDED)) {
            hideLoading();
            messageId = R.string.sorry_limit_exceeded;
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            hideLoading();
            openMaintenance("");
            return;
        } else if (event.getStatus() != null && event.getStatus()
                .equalsIgnoreCase("invalid_mobile_number_format")) {
            hideLoading();
            messageId = R.string.invalid_mobile_number;
        } else if (event.getStatus() != null && event.getStatus()
                .equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            hideLoading();
            hideKeyboardFromFocus(this);
            // A blacklisted number or device sends the user to the blocked screen and closes this
            // one, with no dialog.
            startActivity(new Intent(this, UserBlockedActivity.class));
            finish();
            return;
        } else {
            hideLoading();
        }
        showErrorDialog(this, null, getString(messageId), "Ok", null, null, false, 0,false,0,false);
    }

    private void handleAffiliationCode(String affiliationCode) {
        // An empty code starts another affiliation-code request, whose result comes back to
        // onAffiliationCodeWebJobCompletedEvent. Repeated empty codes therefore keep requesting.
        if (affiliationCode.length() > 0) {
            shareAffiliationLink(affiliationCode);
        } else {
            requestAffiliationCode();
        }
    }

    private void shareAffiliationLink(final String affiliationCode) {
        // Tracking channel "fb" and feature "invite" are attached to the generated short link.
        LinkProperties linkProperties = buildTrackingParams("fb", "invite");
        BranchUniversalObject buo = buildAffiliationLink(affiliationCode);

        // generate link and share
        buo.generateShortUrl(this, linkProperties, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {
                if (error == null && affiliationCode != null) {
                    String[] slices = url.split("/");
                    String branchId = slices[3];
                    String shortenedUrl = "https://www.sample-wallet.example/invite/" + branchId;

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shortenedUrl);
                    startActivity(Intent.createChooser(sendIntent, "Share affiliation link using"));
                } else {
                    // A link error or a null code hides the spinner and shows the default error
                    // dialog instead of sharing.
                    hideLoading();
                    showErrorDialog(JustPayAddAccountResultActivity.this, "", getString(R.string.default_error_message), "Ok", null, null, false, 0,false,0,false);
                }
            }
        });

    }

    private BranchUniversalObject buildAffiliationLink(String affiliationCode) {
        // The affiliation code serves both as the canonical identifier and as the
        // "affiliationCode" custom metadata, and the content is indexed as public.
        return new BranchUniversalObject()
                .setCanonicalIdentifier(affiliationCode)
                .setTitle(getString(R.string.app_name))
                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                .setContentMetadata(new ContentMetadata().addCustomMetadata("affiliationCode", affiliationCode));
    }

    private LinkProperties buildTrackingParams(String channel, String feature) {
        return new LinkProperties().setChannel(channel).setFeature(feature);
    }

    private void requestAffiliationCode() {
        // The spinner shown here is hidden by the event handler once the job reports back;
        // offline, only the no-internet dialog appears and no job starts.
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new AffiliationCodeWebJob(null));
        } else {
            showErrorDialog(this, "", getString(R.string.no_internet_connetion), "Ok", null, null, false, 0,false,0,false);
        }
    }

    private void requestBankAccounts() {
        // With no network, the spinner is hidden and a snackbar appears on addCardMessageLayout.
        // No event will follow, so the screen stays open and Done can be tapped again.
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new BankAccountsJob());
        } else {
            hideLoading();
            showSnackbar(addCardMessageLayout, getString(R.string.no_internet_connetion));
        }
    }
}
