/*
 * Shows a summary of an in-app credit request and drives its submission. The selected amount,
 * tenure and instalment plan arrive as intent extras and fill the summary rows; tapping a row
 * opens a selection screen, and its result re-renders the rows and fetches the terms again. The
 * terms job runs at creation, and its EventBus result makes the description text open the terms in
 * a web view. Next is enabled only while the terms box is checked. Pressing it uploads three
 * images one after another and then queues the loan application, whose successful result opens the
 * payment result screen.
 */
package com.zenvinix.mobile.activity;

import app.jobs.ApplyInAppLoanJob;
import app.jobs.InAppTermsJob;
import app.jobs.LoanImageUploadJob;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.ArrayList;
import java.util.Calendar;

import app.events.DescribedPair;
import app.events.LocalePair;
import app.events.LoanImageUploadEvent;

import app.dialog.DrawerMenuFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.model.AccountInfo;
import app.model.DisplayItem;
import app.model.LoanPlan;
import app.model.ProfileUpdate;
import app.model.TierRate;

import app.config.AppConstants;
import app.config.CryptoUtils;

import app.callback.DrawerNotificationItem;

import notification.NotificationHelper;
import analytics.AnalyticsEvent;

/**
 * Implements the drawer, tab-selection and keyboard callbacks of BaseActivity; onCreate registers
 * the activity itself as the keyboard listener, and the tab callback does nothing.
 */
public class InAppRequestSummaryActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener,
        BaseActivity.TabSelectionListener, BaseActivity.KeyboardVisibilityListener {

    /**
     * Next is enabled only while this box is checked; see refreshTermsButton.
     */
    private AppCompatCheckBox termsCheckBox;
    /**
     * Gets a click listener that opens the terms page only after the terms job succeeds with a
     * non-null value.
     */
    private CustomFontTextView checkBoxDescriptionView;
    private CustomFontTextView amountValueView, tenureValueView, instalmentValueView, totalPaymentValueView;
    private RelativeLayout amountLayout, tenureLayout, instalmentLayout;
    private CustomFontButton nextButton;

    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;

    /**
     * Passed unchanged to the selection screen as the AMOUNTS, TENURES and INSTALMENTS extras.
     */
    ArrayList<TierRate> amounts = new ArrayList<>();
    ArrayList<DisplayItem> tenures = new ArrayList<>();
    ArrayList<LoanPlan> instalments = new ArrayList<>();

    /**
     * Current selection: read from the SELECTED_* extras in onCreate, replaced by a successful
     * selection result, and the source of every value shown in the summary rows.
     */
    private TierRate selectedAmount;
    private DisplayItem selectedTenure;
    private LoanPlan selectedInstalment;

    private Calendar calendar = Calendar.getInstance();
    private double pendingAmount = 0;
    private String pendingMessage = "";
    /**
     * Forwarded to the payment result screen as the isFromQRPay extra.
     */
    private boolean isFromQRPay = false;

    /**
     * Sent with both the terms job and the loan application job. They start from the amount, term
     * and INSTALMENTS extras. After a successful pick they are overwritten: amount from the tier
     * rate, term from the tenure's sort order and the count from the plan.
     */
    private double amount = 0;
    private String fullName = "";
    private String nic = "";
    private String email = "";
    private int term = 0;
    private int instalments_count = 0;



    @Override
    public void setTabSelected(boolean selected) {
    }

    /**
     * Re-applies the Next button state whenever the soft keyboard opens or closes.
     */
    @Override
    public void onKeyboardVisibilityChanged(boolean visible) {
        refreshTermsButton();
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    /**
     * Only delegates to the superclass, so the result of the payment result screen, started with
     * request code 65, is not acted on here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onNotificationsUpdated() {
        // Notifications are stored as one string with entries separated by newline, space,
        // newline, so "a\n \nb" counts 2. The length check keeps an empty string at 0, because
        // splitting an empty string in Java yields one empty element and the count would otherwise
        // be 1.
        String notificationsStr = preferences.getString("in_app_notifications", "");

        String[] pushNotifications = new String[0];
        if (notificationsStr.length() > 0) {
            pushNotifications = notificationsStr.split("\n \n");
        }
        int notificationsCount = pushNotifications.length;

        if (drawerView != null) {
            // The drawer item at the notification position is removed and added again so that it
            // is rebuilt with the new count.
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notificationsCount));
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_summary_activity);

        // Extras are read without null checks, so the caller must supply an extras bundle; a
        // missing key gives null from getString and 0 from getDouble and getInt.
        this.amount = getIntent().getExtras().getDouble("amount");
        this.fullName = getIntent().getExtras().getString("etName");
        this.nic = getIntent().getExtras().getString("etNIC");
        // Image paths used by the upload chain that starts from Next; types 1, 2 and 3 pair with
        // the front, back and selfie paths.
        this.frontNicImagePath = getIntent().getExtras().getString("selectedFrontNICImage");
        this.backNicImagePath = getIntent().getExtras().getString("selectedBackNICImage");
        this.selfieImagePath = getIntent().getExtras().getString("selectedSelfieImage");
        this.term = getIntent().getExtras().getInt("term");
        this.email = getIntent().getExtras().getString("etEmail");
        this.instalments_count = getIntent().getExtras().getInt("INSTALMENTS");

        this.isFromQRPay = getIntent().getExtras().getBoolean("isFromQRPay");

        // All three selections must be present, because the summary rows below use them straight
        // away.
        selectedAmount = (TierRate) getIntent().getSerializableExtra("SELECTED_AMOUNT");
        selectedTenure = (DisplayItem) getIntent().getSerializableExtra("SELECTED_TENURE");
        selectedInstalment = (LoanPlan) getIntent().getSerializableExtra("SELECTED_INSTALMENT");

        // Registered here and unregistered in onDestroy, so push broadcasts produce banners for
        // the whole life of the activity, even while it is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver,
                new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

        termsCheckBox = findViewById(R.id.checkbox1);
        checkBoxDescriptionView = findViewById(R.id.tvCheckBoxDescription);

        instalmentValueView = (CustomFontTextView) findViewById(R.id.tvInstalmentValue);
        tenureValueView = (CustomFontTextView) findViewById(R.id.tvTenureValue);
        amountValueView = findViewById(R.id.tvAmountValue);
        totalPaymentValueView = (CustomFontTextView) findViewById(R.id.tvTotalPaymentValue);

        amountValueView.setText(getString(R.string.lkr) + " " + CryptoUtils.formatAmount(selectedAmount.getRate()));
        tenureValueView.setText(String.format(selectedTenure.getDisplayValue(preferences.getInt("SELECTED_LANGUAGE", 0))));
        // The plan's interest rate is a fraction shown as a whole percent, so 6 instalments at
        // 0.12 read "6 (12%)".
        String interestPart = " (" + String.format("%.0f", selectedInstalment.getInAppLoanRates().getInterestRate() * 100) + "%)";
        String instalmentValue = "" + selectedInstalment.getNumOfInstallments();
        instalmentValueView.setText(instalmentValue + interestPart);
        // The total is the principal plus principal times the tenure rate. For example, 10000 at a
        // rate of 0.1 shows as 11000. A new selection recomputes it.
        totalPaymentValueView.setText(getString(R.string.lkr) + " " + CryptoUtils.formatAmount(selectedAmount.getRate() +
                selectedAmount.getRate() * selectedTenure.getAmount()));


        amountLayout = findViewById(R.id.rlAmount);
        tenureLayout = (RelativeLayout) findViewById(R.id.rlTenure);
        instalmentLayout = (RelativeLayout) findViewById(R.id.rlInstalment);

        amountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAmountTenureSelection();
            }
        });

        tenureLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAmountTenureSelection();
            }
        });

        instalmentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAmountTenureSelection();
            }
        });

        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        nextButton = findViewById(R.id.btnNext);

        if (getIntent().hasExtra("isFromQRPay")) {
            isFromQRPay = getIntent().getBooleanExtra("isFromQRPay", false);
        }

        // ----------------------------------------- Navigation Drawer

        drawerMenuFragment = DrawerMenuFragment.newInstance(true
                , false, false);
        // The drawer fragment replaces the container without a back-stack entry. The commit
        // exception is only logged.
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");

        setupNavigationDrawer(drawerView, drawerLayout);
        // ----------------------------------------- Navigation Drawer - Region Ends

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the upload chain with the front image as type 1. Each success event
                // queues the next type, and the third success queues the loan application.
                queueLoanImageUpload(frontNicImagePath, 1);
            }
        });

        termsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                refreshTermsButton();
            }
        });

        // Keyboard show and hide events will now re-run refreshTermsButton.
        this.setKeyboardVisibilityListener(this);

        //Queue terms call
        queueInAppTermsJob();
        // Applies the button state that matches the checkbox's starting value before the user
        // touches it.
        refreshTermsButton();
    }


    /*****************************************************************************
     *****************************************************************************
     *****************************************************************************
     ********************* Push Notifications - Broadcast Reviece - Starts *********************
     *****************************************************************************
     ****************************************************************************
     *****************************************************************************/

    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            intent.getIntExtra(AppConstants.PUSH_TYPE, 0);

            // Only a push_intent_data extra of type ProfileUpdate or AccountInfo produces a
            // banner; other payloads are ignored.
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {

                //Get latest Notification and display

                if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                    ProfileUpdate profileUpdate = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    // The banner is anchored on the amount value view, uses the profile's address
                    // as its text and gets a blue background before it is shown.
                    NotificationHelper.make(
                            amountValueView,
                            InAppRequestSummaryActivity.this,
                            NotificationHelper.TYPE_DEFAULT,
                            profileUpdate.getAddress(),
                            NotificationHelper.DURATION_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();

                } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                    AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    // Same banner as above, but with the account name as its text.
                    NotificationHelper.make(
                            amountValueView,
                            InAppRequestSummaryActivity.this,
                            NotificationHelper.TYPE_DEFAULT,
                            accountInfo.getAccountName(),
                            NotificationHelper.DURATION_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                }
            }
        }
    };

    /*****************************************************************************
     *****************************************************************************
     *****************************************************************************
     ********************* Push Notifications - Broadcast Reviece - Ends *********************
     *****************************************************************************
     ****************************************************************************
     *****************************************************************************/

    @Override
    protected void onDestroy() {
        // Releases both the broadcast receiver registered in onCreate and the EventBus
        // subscription made in onStart.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Handles the terms job result on the main thread; hideLoading clears the indicator that
     * queueInAppTermsJob showed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetLoanTermsAndConditionsWebJobCompletedWebJob(final LocalePair event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();

                if (event.getKey().equalsIgnoreCase(
                        AppConstants.SUCCESS)) {
                    //Success
                    //Set the URL for Terms & Conditions.

                    if (event.getValue() != null) {

                        // The value is passed as the DATA extra to the web view; a later
                        // successful terms result replaces this listener with one for the new
                        // value.
                        checkBoxDescriptionView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(new Intent(InAppRequestSummaryActivity.this, WebViewActivity.class).putExtra("DATA", event.getValue()));
                            }
                        });
                    }
                } else {
                    // Any key other than success shows the default error text, even if the event
                    // carries a message.
                    showErrorDialog(InAppRequestSummaryActivity.this,
                            null,
                            getString(R.string.default_error_message),
                            "Ok",
                            null,
                            null,
                            false,
                            0,
                            false,
                            0, false);
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoanImageUploadWebJobCompletedEvent(final LoanImageUploadEvent event) {
        // A null or failed status stops the chain with a snackbar, and pressing Next again
        // restarts it from the front image.
        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(
                AppConstants.SUCCESS)) {
            // Each successful step waits 2000 ms on the main looper before it hides the indicator
            // and queues the next step. The three waits add at least 6 seconds, on top of upload
            // time, before the application job is queued.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideLoading();
                    if (event.getImageType() == 1) {
                        // The returned image name becomes the ID sent with the loan application.
                        frontNicImageId = event.getImageName();
                        //queue next image upload.
                        queueLoanImageUpload(backNicImagePath, 2);
                    } else if (event.getImageType() == 2) {
                        backNicImageId = event.getImageName();
                        //queue next image upload.
                        queueLoanImageUpload(selfieImagePath, 3);
                    } else if (event.getImageType() == 3) {
                        selfieImageId = event.getImageName();
                        //all images uploaded, queue loan application.
                        queueApplyInAppLoan();
                    }
                }
            }, 2000);
        } else {
            hideLoading();
            showSnackbar(nextButton, getResources().getString(R.string.image_upload_failed));
        }
    }

    /**
     * With no threadMode this is delivered on the posting thread, so the body is posted to the UI
     * thread.
     */
    @Subscribe
    public void onPostApplyForLoanWebJobCompletedEvent(final DescribedPair event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                if (event.getKey().equalsIgnoreCase(
                        AppConstants.SUCCESS)) {
                    //Success
                    preferencesEditor.putBoolean("ongoingInAppCredit", true);
                    // The ongoingInAppCredit flag is written synchronously with commit before the
                    // result screen opens.
                    preferencesEditor.commit();

                    // Opens the result screen in its success state.
                    openPaymentResult(true, "118", "0000", "118", false);
                } else if (event.getKey().equalsIgnoreCase(
                        AppConstants.ERROR) &&
                        event.getValue() != null &&
                        event.getValue().length() > 0) {
                    // A server error with a non-empty message shows that message; an empty or
                    // missing one falls through to the default text.
                    showErrorDialog(InAppRequestSummaryActivity.this, null, event.getValue(), "Ok", null, null,
                            false, 0, false, 0, false);
                } else {
                    showErrorDialog(InAppRequestSummaryActivity.this, null, getString(R.string.default_error_message), "Ok", null, null, false, 0, false, 0, false);
                }

                // The analytics event is logged after every outcome, and any exception it throws
                // is swallowed so that it cannot disturb the dialog or navigation above.
                try {
                    new AnalyticsEvent("In-App Credit Submit Completed")
                            .addProperty("Amount", amount + "")
                            .addProperty("Tenure", term + "")
                            .addProperty("Instalments", "" + instalments_count)
                            .addProperty("In-App Loan ID", "1234")
                            // Add properties
                            .logEvent(InAppRequestSummaryActivity.this);
                } catch (Exception e) {

                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Subscription happens in onStart and unsubscription in onDestroy, so events posted
            // while the screen is stopped are still received here.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        } catch (Throwable ex) {

        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /***************************************************************************************************************
     ******************* Job Manager
     ***************************************************************************************************************/

    private void queueApplyInAppLoan() {
        // Needs the three image IDs set by the upload chain. Amount and term are sent as strings
        // built from the numeric fields, so an amount of 5000 goes as "5000.0".
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new ApplyInAppLoanJob(fullName, nic, frontNicImageId, backNicImageId, selfieImageId, amount + "", term + "",
                    email, instalments_count));
        } else {
            showSnackbar(nextButton, getString(R.string.no_internet_connetion));
        }
    }

    private void refreshTermsButton() {
        // Enabled with the blue background only while checked; otherwise disabled with the grey
        // one, so the flag and the look always change together.
        if (termsCheckBox.isChecked()) {
            nextButton.setEnabled(true);
            nextButton.setBackground(getResources().getDrawable(R.drawable.round_button_blue));
        } else {
            nextButton.setEnabled(false);
            nextButton.setBackground(getResources().getDrawable(R.drawable.round_button_grey));
        }
    }

    private void queueInAppTermsJob() {
        if (requiresNetwork()) {
            // The job is queued before the indicator shows;
            // onGetLoanTermsAndConditionsWebJobCompletedWebJob hides it when the result arrives.
            jobManager.addJobInBackground(new InAppTermsJob(amount + "", term + "",
                    fullName, email, nic, instalments_count));
            showLoading();
        } else {
            showSnackbar(nextButton, getString(R.string.no_internet_connetion));
        }
    }


    /***************************************************************************************************************
     ******************* Job Manager Region Ends - Region - Ends
     ***************************************************************************************************************/


    private String selfieImageId;
    /**
     * Set from the upload results of types 1, 2 and 3; each stays null until its upload succeeds.
     */
    private String frontNicImageId;
    private String backNicImageId;

    /**
     * Start empty and are overwritten from the intent extras in onCreate, which runs after these
     * field initializers.
     */
    private String frontNicImagePath = "";
    private String backNicImagePath = "";
    private String selfieImagePath = "";

    /**
     * Registered in a field initializer so that registration happens before the activity starts,
     * as the activity result API requires.
     */
    private ActivityResultLauncher<Intent> selectionLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    onSelectionResult(result);
                }
            });

    private void onSelectionResult(ActivityResult result) {
        // A cancelled selection leaves the current values and the summary untouched.
        if (result.getResultCode() == Activity.RESULT_OK) {
            // There are no request codes
            selectedAmount = (TierRate) result.getData().getSerializableExtra("AMOUNT");
            selectedTenure = (DisplayItem) result.getData().getSerializableExtra("TENURE");
            selectedInstalment = (LoanPlan) result.getData().getSerializableExtra("INSTALMENT");
            // The request values follow the new selection; term is the tenure's sort order, not
            // its display text.
            amount = selectedAmount.getRate();
            term = selectedTenure.getSortOrder();
            instalments_count = selectedInstalment.getNumOfInstallments();

            // The rows are refreshed first and the terms are then fetched for the new values; the
            // terms link keeps its old target until that job succeeds.
            updateSummaryValues();
            queueInAppTermsJob();
        }
    }

    private void queueLoanImageUpload(String imagePath, int type) {
        if (requiresNetwork()) {
            showLoading();
            // The type tells the completion handler which image came back and which step comes
            // next.
            jobManager.addJobInBackground(new LoanImageUploadJob(imagePath, type));
        } else {
            showSnackbar(nextButton, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Opens the picker with the three lists and the current three selections; its outcome returns
     * through selectionLauncher to onSelectionResult.
     */
    private void openAmountTenureSelection() {
        Intent intent = new Intent(this, SelectInAppAmountTenureInstalmentActivity.class);
        intent.putExtra("AMOUNTS", amounts);
        intent.putExtra("TENURES", tenures);
        intent.putExtra("INSTALMENTS", instalments);

        intent.putExtra("SELECTED_AMOUNT", selectedAmount);
        intent.putExtra("SELECTED_TENURE", selectedTenure);
        intent.putExtra("SELECTED_INSTALMENT", selectedInstalment);
        selectionLauncher.launch(intent);
    }

    private void replaceFragment(Fragment fragment, int fragment_view, boolean addToBackStack, String tag) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(fragment_view, fragment);
            if (addToBackStack)
                transaction.addToBackStack(tag);
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the result screen intent; transactionId and productId are always empty and
     * trialEnabled is always false here.
     */
    private void openPaymentResult(boolean success, String action, String accountOrMobileNumber, String productType,
                                    boolean shouldSaveContact) {
        Intent paymentResultActivityIntent = new Intent(this, PaymentResultActivity.class);

        paymentResultActivityIntent.putExtra("SUCCESS", success);
        paymentResultActivityIntent.putExtra("action", action);
        paymentResultActivityIntent.putExtra("transactionId", "");
        paymentResultActivityIntent.putExtra("accountOrMobileNumber", accountOrMobileNumber);
        paymentResultActivityIntent.putExtra("productType", productType);
        paymentResultActivityIntent.putExtra("shouldSaveContact", shouldSaveContact);
        paymentResultActivityIntent.putExtra("productId", "");

        paymentResultActivityIntent.putExtra("trialEnabled", false);

        paymentResultActivityIntent.putExtra("isFromQRPay", isFromQRPay);

        startActivityForResult(paymentResultActivityIntent, 65);
    }


    /**
     * Re-renders all four rows with the same formulas as onCreate, then re-applies the Next button
     * state.
     */
    private void updateSummaryValues() {
        amountValueView.setText(getString(R.string.lkr) + " " + CryptoUtils.formatAmount(selectedAmount.getRate()));
        // This uses the label localized by SELECTED_LANGUAGE, as onCreate does.
        tenureValueView.setText(String.format(selectedTenure.getDisplayValue(preferences.getInt("SELECTED_LANGUAGE", 0))));
        totalPaymentValueView.setText(getString(R.string.lkr) + " " + CryptoUtils.formatAmount(selectedAmount.getRate() +
                selectedAmount.getRate() * selectedTenure.getAmount()));


        String interestPart = " (" + String.format("%.0f", selectedInstalment.getInAppLoanRates().getInterestRate() * 100) + "%)";
        String instalmentValue = "" + selectedInstalment.getNumOfInstallments();

        instalmentValueView.setText(instalmentValue + interestPart);
        refreshTermsButton();
    }
}
