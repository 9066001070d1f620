/*
 * Runs the screen that pays for a booked appointment. onCreate fills the labels from intent
 * extras, mainly an APPOINTMENT JSON string, and queues a fee lookup job. The submit button opens
 * a payment-method dialog, which calls back into confirmPayment. The user must then pass an in-app
 * password or the device lock screen before a payment job is queued for the chosen card, account
 * or in-app credit. Background jobs report back through EventBus events handled on the main
 * thread, so each handler decides the next step: verify, challenge session, session update, 3DS
 * submit, or a result screen. The activity also handles camera and gallery permission prompts, a
 * local-broadcast push banner and the side drawer.
 */
package com.zenvinix.mobile.activity;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.config.PermissionUtils;
import app.dialog.DrawerMenuFragment;
import app.dialog.EnterPasswordDialogFragment;
import app.dialog.ImageCaptureMethodDialog;
import app.dialog.LoanImageGuideDialog;
import app.dialog.PaymentMethodsFragment;
import app.events.ConnectionSettings;
import app.events.CreatePaymentGatewaySessionEvent;
import app.events.LoanInstalmentCardPaymentEvent;
import app.events.TargetHolder;
import app.events.TypedRef;
import app.jobs.CardPaymentJob;
import app.jobs.CardSessionUpdateJob;
import app.jobs.ChallengeDefaultJob;
import app.jobs.DeleteAllPaymentMethodsJob;
import app.jobs.Mpg3dsJob;
import app.jobs.MpgSessionJob;
import app.jobs.UtilFeesJob;
import app.model.AccountInfo;
import app.model.ItemInfo;
import app.model.PaymentCard;
import app.model.PaymentDetails;
import app.model.ProfileUpdate;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import notification.NotificationHelper;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import listeners.ConfirmListener;
import listeners.DialogCallback;

/**
 * Implements callbacks for the drawer, the image-capture and image-guide dialogs, the
 * payment-methods dialog and the password dialog, so each of those components calls back into
 * methods of this activity.
 */
public class EChannellingPayActivity extends BaseActivity
        implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener,
        ImageCaptureMethodDialog.ImageSourceListener, PaymentMethodsFragment.Listener,
        LoanImageGuideDialog.LoanImageGuideListener, EnterPasswordDialogFragment.OnEnterPasswordInteractionListener {

    private static final String TAG = EChannellingPayActivity.class.getSimpleName();
    private CustomFontButton submitButton, cancelButton;
    private AlertDialog alertDialog;
    private AlertDialog.Builder alertBuilder;
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private CustomFontTextView serviceFeeView;
    private final double defaultAmount = 0.0;
    private final int defaultCount = 0;
    private final String defaultText = "";
    private final boolean isEnabled = true;
    private final ArrayList<Object> itemList = new ArrayList<>();
    private DrawerMenuFragment drawerMenuFragment;
    PaymentMethodsFragment paymentMethodsFragment;
    /**
     * Stays empty until a successful CreatePaymentGatewaySessionEvent stores the session id;
     * startGatewayPayment then passes it to the 3DS job.
     */
    private String paymentGatewaySessionId = "";
    private String requestIdPrefix = "";
    private String requestIdSuffix = "";
    /**
     * currentTimestamp is refreshed on each gateway submit; currency is fixed and sent with every
     * Mpg3dsJob.
     */
    private String currentTimestamp = "", currency = "LKR";
    private ConnectionSettings verifyTransactionEvent;
    /**
     * Starts from the stored service-fee preference in onCreate and is overwritten with the
     * freshly calculated fee in startGatewayPayment.
     */
    private double serviceFee = 0;
    private LinearLayout serviceFeeLayout;
    /**
     * Set only by confirmPayment, and the password, credential-result and job-event handlers
     * dereference it, so they depend on confirmPayment having run first.
     */
    private PaymentCard selectedCard;
    private CustomFontTextView doctorNameView, hospitalNameView, appointmentNumberView, dateTimeView,
            patientNameView, contactView, amountView, patientNicView, patientEmailView;
    /**
     * selectedPaymentMethodId receives the encrypted password from onPasswordEntered and is sent
     * to CardPaymentJob; referenceNumber comes from the appointment's refNo; appointmentAmountText
     * is the amount as Java prints a double, staying "0" if the JSON is absent.
     */
    private String selectedPaymentMethodId = "", appointmentId = "", referenceNumber = "",
            appointmentAmountText = "0";
    /**
     * The amount chosen in the payment-methods dialog, handed over through confirmPayment and sent
     * with every CardPaymentJob.
     */
    private double paymentAmount = 0;

    /**
     * Runs after a successful session-update event. It derives a fresh timestamp, recomputes the
     * fee for the selected card and submits the appointment amount, plus that fee when it is
     * positive, to the 3DS job.
     */
    private void startGatewayPayment() {
        // Each of these keeps only the text before the first hyphen of a new random UUID, which is
        // its first eight hex characters.
        requestIdPrefix = UUID.randomUUID().toString();
        requestIdPrefix = requestIdPrefix.substring(0, requestIdPrefix.indexOf('-'));
        requestIdSuffix = UUID.randomUUID().toString();
        requestIdSuffix = requestIdSuffix.substring(0, requestIdSuffix.indexOf('-'));
        currentTimestamp = CryptoUtils.generateTimestamp();
        // calculateFees returns an array, and only its first element is used here as the fee.
        double fee = CryptoUtils.calculateFees(Double.parseDouble(appointmentAmountText), 36,
                preferences, selectedCard, 0, "", null)[0];
        serviceFee = fee;
        String actualAmount = appointmentAmountText;
        if (fee > 0) {
            double total = Double.parseDouble(appointmentAmountText) + fee;
            // The total is built by double-to-string concatenation, so "2500.0" plus a fee of 50.0
            // gives "2550.0", with no fixed decimals. When the fee is zero or negative, the
            // original text is sent unchanged.
            actualAmount = total + "";
        }
        submitGatewaySession(paymentGatewaySessionId, actualAmount, currency, currentTimestamp,
                selectedCard.getPrefix());
    }

    /**
     * Queues Mpg3dsJob only when requiresNetwork() returns true. Otherwise it clears the spinner
     * left by the earlier steps and shows the no-connection snackbar.
     */
    private void submitGatewaySession(
            final String sessionId, final String amount, final String currency,
            final String timestamp, final String signature) {

        if (requiresNetwork()) {
            jobManager.addJobInBackground(new Mpg3dsJob(
                    sessionId, amount, currency, timestamp, signature, Boolean.FALSE, AppConstants.PAYMENT_GATEWAY_TYPE));
        } else {
            hideLoading();
            showSnackbar(amountView, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * The animate flag only decides whether the transaction goes on the back stack under the tag.
     * Any exception from the commit, such as one thrown after the state is saved, is printed and
     * swallowed.
     */
    private void replaceFragment(final Fragment fragment, final int container,
                                 final boolean animate, final String tag) {
        try {
            FragmentTransaction fragmentTransaction =
                    getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(container, fragment);
            if (animate) {
                fragmentTransaction.addToBackStack(tag);
            }
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called at the end of onCreate. The spinner shown here is cleared by
     * onRetrieveUtilFeesWebJobCompletedEvent when the fee job reports back. When offline, no
     * spinner is shown and the snackbar is anchored on the water_view view.
     */
    private void startPaymentFlow() {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new UtilFeesJob());
        } else {
            showSnackbar(findViewById(R.id.water_view), getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Shows the payment-method picker as a dialog. The submit button passes the amount text as the
     * first argument and the stored card-details JSON as the second. The dialog reports back
     * through confirmPayment, showAddCard and showAddAccount.
     */
    private void showPaymentMethods(final String productId, final String accountNumber,
                                    final String paymentType, final String billCategory,
                                    String optionName, double amount, ItemInfo item) {
        paymentMethodsFragment = PaymentMethodsFragment.newInstance(
                productId, accountNumber, paymentType, billCategory,
                optionName, false, amount, item, true, true, true, true,
                "", "", null, false);

        // The reference is kept so onActivityResult can reload the options after an add-card or
        // add-account screen returns.
        paymentMethodsFragment.show(getSupportFragmentManager(), "show_payment_methods_fragment");
    }

    /**
     * Registered for NOTIFICATED_RECIEVED on the local broadcast manager in onCreate and removed
     * in onDestroy. A ProfileUpdate payload shows its address as a blue banner anchored on
     * amountView, and an AccountInfo payload shows its account name the same way. Any other
     * payload is ignored.
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            if (intent.getExtras() != null &&
                    intent.getSerializableExtra("push_intent_data") != null) {
                if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                    ProfileUpdate info = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                    // make has to run before getView and show, because those act on the banner it
                    // builds.
                    NotificationHelper.getInstance().make(amountView, EChannellingPayActivity.this,
                            NotificationHelper.TYPE_DEFAULT, info.getAddress(),
                            NotificationHelper.TYPE_DEFAULT);
                    NotificationHelper.getInstance().getView()
                            .setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                    AccountInfo info = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance().make(amountView, EChannellingPayActivity.this,
                            NotificationHelper.TYPE_DEFAULT, info.getAccountName(),
                            NotificationHelper.TYPE_DEFAULT);
                    NotificationHelper.getInstance().getView()
                            .setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                }
            }
        }
    };

    /**
     * Launches the system camera with request code 17.
     */
    private void openCameraIntent() {
        Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(pictureIntent, 17);
    }

    /**
     * Set to 1 by requestCameraPermission or to 2 by requestGalleryPermission just before
     * requestMediaPermissions runs. Any value other than 1, including the initial 0, takes the
     * gallery path.
     */
    private int pendingPermissionAction = 0;

    /**
     * Each path ends in one of three ways. If the permissions are granted, it opens the camera or
     * gallery at once. If a rationale is due, it shows a dialog whose confirm button opens app
     * settings. Otherwise it asks the system for the permissions.
     */
    private void requestMediaPermissions() {
        final String[] permissionsToRequest;
        if (pendingPermissionAction == 1) {
            permissionsToRequest = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

            if (PermissionUtils.hasPermissions(this, permissionsToRequest)) {
                openCameraIntent();
                return;
            }
            // When the system says a rationale should be shown for either permission, the user is
            // sent to settings rather than prompted again.
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) ||
                    shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final boolean showCameraPermission = shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
                final boolean showStoragePermission = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                showPermissionDialog(this,
                        getString(R.string.permission_required),
                        getString(R.string.allow_both_permisions),
                        getString(R.string.go_to_settings),
                        new ConfirmListener() {
                            @Override
                            public void onCancel() {
                            }

                            @Override
                            public void onConfirm() {
                                openAppSettings();
                            }
                        });
                return;
            }
            // The camera path requests both permissions under code 9; the gallery path below
            // requests storage alone under code 10.
            PermissionUtils.requestPermissions(this, permissionsToRequest, 9);
            return;
        }
        // Picking from the gallery needs only the storage permission, not the camera.
        if (PermissionUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            openGalleryPicker();
            return;
        }

        permissionsToRequest = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE};

        if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionDialog(this,
                    getString(R.string.permission_required),
                    getString(R.string.allow_gallery),
                    getString(R.string.go_to_settings),
                    new ConfirmListener() {
                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onConfirm() {
                            openAppSettings();
                        }
                    });
            return;
        }

        PermissionUtils.requestPermissions(this, permissionsToRequest, 10);
    }

    /**
     * Builds a dialog that cannot be dismissed by tapping outside and stores it in the
     * alertBuilder and alertDialog fields, replacing any earlier one. A null title is skipped.
     * Confirm calls the listener before cancelling the dialog, while the negative button cancels
     * first and then calls onCancel.
     */
    protected void showPermissionDialog(final Context context, final String title,
                                        final String message, String positiveButton, final ConfirmListener listener) {
        alertBuilder = new AlertDialog.Builder(context);

        if (title != null) {
            alertBuilder.setTitle(title);
        }

        alertBuilder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onConfirm();
                        dialog.cancel();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        listener.onCancel();
                    }
                });

        alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    public void requestCameraPermission() {
        pendingPermissionAction = 1;
        requestMediaPermissions();
    }

    public void requestGalleryPermission() {
        pendingPermissionAction = 2;
        requestMediaPermissions();
    }

    @Override
    public void setTabSelected(boolean isSelected) {
    }

    /**
     * Both image-source choices come from ImageCaptureMethodDialog and route through the shared
     * permission logic.
     */
    @Override
    public void onCameraSelected() {
        requestCameraPermission();
    }

    @Override
    public void onGallerySelected() {
        requestGalleryPermission();
    }

    /**
     * Opens the add-account screen only when isScreenLockSet() allows it. Request code 71 makes
     * onActivityResult reload the payment options when it returns.
     */
    @Override
    public void showAddAccount() {
        if (isScreenLockSet()) {
            Intent intent = new Intent(EChannellingPayActivity.this, AddBankAccountCargillsActivity.class);
            intent.putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
            startActivityForResult(intent, 71);
        }
    }

    /**
     * Opens the add-card screen with an AMOUNT extra of "1" under request code 68, which likewise
     * triggers a reload of the payment options.
     */
    @Override
    public void showAddCard() {
        if (isScreenLockSet()) {
            Intent intent = new Intent(EChannellingPayActivity.this, AddCargillsCardActivity.class);
            intent.putExtra("AMOUNT", "1");
            startActivityForResult(intent, 68);
        }
    }

    /**
     * Stores the chosen amount and card, then asks for confirmation. If USER_SECURITY_OPTION is 1,
     * the in-app password dialog is shown and onPasswordEntered continues. Otherwise the device
     * lock screen is used, and onActivityResult continues. With no secure lock, no payment is
     * made.
     */
    @Override
    public void confirmPayment(PaymentCard card, String promotionCode, double selectedAmount) {
        paymentAmount = selectedAmount;
        selectedCard = card;
        if (preferences.getInt(AppConstants.USER_SECURITY_OPTION, 0) == 1) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            EnterPasswordDialogFragment passwordDialogFragment =
                    EnterPasswordDialogFragment.newInstance("", "", false);
            passwordDialogFragment.show(fragmentManager, "enter_acount_password_dialog_fragment");
        } else {
            KeyguardManager keyguardManager =
                    (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

            if (keyguardManager.isKeyguardSecure()) {
                // The card id and loyalty flag are saved before the credential screen opens.
                // commit writes them synchronously, so they are stored before the screen is left.
                preferencesEditor.putString(AppConstants.SELECTED_CARD_ID, card.getCardId());
                preferencesEditor.putBoolean(AppConstants.IS_LOYALTY, card.isLoyaltyPoints());
                preferencesEditor.commit();
                Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(
                        getString(R.string.password_confirmation),
                        getString(R.string.password_pin_confirmation));
                startActivityForResult(intent, AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE);
            } else {
                // When the stored flag is set, all saved payment methods are deleted in the
                // background before the security-required error is shown.
                if (preferences.getBoolean("delete_all_payment_options_for_user", false)) {
                    jobManager.addJobInBackground(new DeleteAllPaymentMethodsJob());
                }
                showErrorDialog(this, "", getResources().getString(R.string.device_security_is_mandatory),
                        getResources().getString(R.string.ok), "", null, Boolean.FALSE, 0, false, 0, false);
            }
        }
    }

    /**
     * Called from the image-guide dialog. It opens the capture-method dialog, which answers
     * through onCameraSelected or onGallerySelected.
     */
    @Override
    public void onProceed() {
        ImageCaptureMethodDialog dialog = ImageCaptureMethodDialog.newInstance();
        dialog.show(getSupportFragmentManager(), "show_image_capture_fragment");
    }

    /**
     * Uses request code 71, so returning from this screen also reloads the payment options.
     */
    @Override
    public void applyPromo() {
        Intent k = new Intent(EChannellingPayActivity.this, AllLoansActivity.class);
        k.putExtra("isFromQRPay", true);
        startActivityForResult(k, 71);
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Because super is not called, the system back key does nothing here; the screen closes
     * through the cancel button, onBackClicked or the payment result flow.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Sends an UPDATE_DASHBOARD_BALANCES local broadcast carrying the given action value; after a
     * successful payment it is called with 12.
     */
    private void broadcastDashboardUpdate(int action) {
        Intent dashboardBroadcast = new Intent(AppConstants.UPDATE_DASHBOARD_BALANCES);
        dashboardBroadcast.putExtra("action", action);
        LocalBroadcastManager.getInstance(PayMasterApplication.getInstance().getApplicationContext()).
                sendBroadcast(dashboardBroadcast);
    }

    /**
     * The encrypted password is stored in selectedPaymentMethodId, which every payment job below
     * reads.
     */
    @Override
    public void onPasswordEntered(String encryptedPassword, Boolean isTimeOut) {
        selectedPaymentMethodId = encryptedPassword;
        if (isTimeOut) {
            showLoading();
            // The dispatch is the same in both branches and in onActivityResult. A bank account
            // goes to submitCardPayment with the account id and type "5", in-app credits go to
            // submitWalletPayment, and anything else goes to submitAlternatePayment.
            if (selectedCard.isAccount()) {
                submitCardPayment(selectedCard.getAccountDetails().getId() + "", selectedPaymentMethodId, appointmentId, "5");
            } else if (selectedCard.isInAppCredits()) {
                submitWalletPayment(selectedPaymentMethodId, appointmentId, "5");
            } else {
                submitAlternatePayment();
            }
        } else {
            showLoading();
            if (selectedCard.isAccount()) {
                submitCardPayment(selectedCard.getAccountDetails().getId() + "", selectedPaymentMethodId,
                        appointmentId, "5");
            } else if (selectedCard.isInAppCredits()) {
                submitWalletPayment(selectedPaymentMethodId, appointmentId, "5");
            } else {
                submitAlternatePayment();
            }
        }
    }

    @Override
    public void onPasswordCancelled(Boolean isTimeOut) {

    }

    /**
     * The result is handled after a 2000 ms delay on the main looper. Success opens the result
     * screen under request code 1, and onActivityResult then moves on. Failure shows the event's
     * message if it is non-empty, or the default error otherwise. The status check is null-safe.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoanPayLoanInstalmentByCardWebJobCompletedEvent(final LoanInstalmentCardPaymentEvent event) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                if (event.getStatus() != null &&
                        event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {

                    Intent intent = new Intent(EChannellingPayActivity.this,
                            LoanInstallmentPaymentResultActivity.class);
                    intent.putExtra("SUCCESS", true);
                    intent.putExtra("AMOUNT", appointmentAmountText);
                    intent.putExtra("PRODUCT_TYPE", "129");
                    // The result screen gets the original appointment amount text, not the
                    // fee-inclusive total.
                    startActivityForResult(intent, 1);

                } else if (event.getMessage() != null && event.getMessage().length() > 0) {
                    showErrorDialog(EChannellingPayActivity.this, null, event.getMessage(), "Ok",
                            null, null, Boolean.FALSE, 0, false, 0, false);
                } else {
                    showErrorDialog(EChannellingPayActivity.this, null, getString(R.string.default_error_message), "Ok",
                            null, null, Boolean.FALSE, 0, false, 0, false);
                }
            }
        }, 2000);
    }

    /**
     * Counts notifications by splitting the stored text on "\n \n", so "a\n \nb" counts as 2 and
     * an empty string as 0. It then swaps the drawer's notification item for one showing the new
     * count.
     */
    @Override
    public void onNotificationsUpdated() {
        String inAppNotifications = preferences.getString("in_app_notifications", "");
        int notificationCount = inAppNotifications.length() > 0 ? inAppNotifications.split("\n \n").length : 0;
        if (drawerView != null) {
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION,
                    new DrawerNotificationItem(this, 8,
                            this, notificationCount));
        }
    }

    @Override
    public void onCancel() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed credential check does nothing, so no payment is attempted. A
        // successful one uses the same account, credit or alternate dispatch as onPasswordEntered.
        if (requestCode == AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                if (selectedCard.isAccount()) {
                    submitCardPayment(selectedCard.getAccountDetails().getId() + "",
                            selectedPaymentMethodId, appointmentId, "5");
                } else if (selectedCard.isInAppCredits()) {
                    submitWalletPayment(selectedPaymentMethodId, appointmentId, "5");
                } else {
                    submitAlternatePayment();
                }
            }
        } else if (requestCode == 68 || requestCode == 71) {
            if (paymentMethodsFragment != null) {
                paymentMethodsFragment.loadPaymentOptions(true);
            }
        }
        // This check is separate from the chain above and runs for every request code. A
        // successful return from the result screen clears the stack back to the advanced search
        // screen, broadcasts a dashboard update and closes this screen.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent(EChannellingPayActivity.this, EChannellingAdvancedSearchActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                broadcastDashboardUpdate(12);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Reached when the verify event asks for a challenge. It queues a session job keyed by the
     * selected card's prefix, and the chain continues in the session event handlers below.
     */
    private void submitChallengePayment() {
        if (requiresNetwork()) {
            jobManager.addJobInBackground(new MpgSessionJob(selectedCard.getPrefix(), AppConstants.PAYMENT_GATEWAY_TYPE));
            showLoading();
        } else {
            showSnackbar(amountView, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Used for cards that are neither an account nor in-app credits. It queues ChallengeDefaultJob
     * with a fixed "1000" and the card id.
     */
    private void submitAlternatePayment() {
        if (requiresNetwork()) {
            jobManager.addJobInBackground(new ChallengeDefaultJob("1000", selectedCard.getCardId()));
            showLoading();
        } else {
            showSnackbar(amountView, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Posts to the UI thread; if already on it, the Runnable runs immediately. The job is built
     * from the card id, the referenceNumber field, the request id, the selectedPaymentMethodId
     * field, the transaction type and paymentAmount.
     */
    private void submitCardPayment(final String cardId, final String paymentToken,
                                   final String paymentRequestId, final String transactionType) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (requiresNetwork()) {
                    jobManager.addJobInBackground(new CardPaymentJob(
                            cardId, referenceNumber, paymentRequestId, selectedPaymentMethodId,
                            transactionType, paymentAmount));
                } else {
                    hideLoading();
                    showSnackbar(amountView, getString(R.string.no_internet_connetion));
                }
            }
        });
    }

    /**
     * Sends card id "0" and transaction type "4" together with the stored reference number, token
     * field and amount.
     */
    private void submitWalletPayment(final String paymentToken, final String paymentRequestId,
                                     final String transactionType) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (requiresNetwork()) {
                    jobManager.addJobInBackground(new CardPaymentJob("0", referenceNumber, paymentRequestId,
                            selectedPaymentMethodId, "4", paymentAmount));
                } else {
                    hideLoading();
                    showSnackbar(amountView, getString(R.string.no_internet_connetion));
                }
            }
        });
    }

    /**
     * Success of the card session update leads straight to the 3DS submit. Any other target shows
     * the default error. The target is compared case-insensitively and is not null-checked.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCargillsUpdateMPGSessionWebJobCompletedEvent(TargetHolder event) {
        hideLoading();
        if (event.getTarget().equalsIgnoreCase(AppConstants.SUCCESS)) {
            startGatewayPayment();
        } else {
            showErrorDialog(this, null, getString(R.string.default_error_message), "Ok", null, null, Boolean.FALSE, 0, false, 0, false);
        }
    }

    /**
     * On success, the loading spinner stays up because the chain continues with
     * CardSessionUpdateJob for the new session id. A blacklisted status opens the blocked screen
     * and closes this one. Temporary unavailability opens maintenance. Anything else shows a
     * transaction-failed dialog whose callbacks do nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreatePaymentGatewaySessionWebJobCompletedEvent(CreatePaymentGatewaySessionEvent event) {
        if (event.getStatus() != null &&
                event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            paymentGatewaySessionId = event.getSessionId();
            jobManager.addJobInBackground(new CardSessionUpdateJob(paymentGatewaySessionId,
                    selectedCard.getCardId(), selectedCard.getPrefix(),
                    AppConstants.PAYMENT_GATEWAY_TYPE));
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            hideLoading();
            startActivity(new Intent(EChannellingPayActivity.this, UserBlockedActivity.class));
            finish();
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            hideLoading();
            openMaintenance("");
        } else {
            hideLoading();
            showErrorDialog(this, null, getString(R.string.transaction_failed_error),
                    "Ok", null, new DialogCallback() {
                        @Override
                        public void onPositiveClick() {
                        }

                        @Override
                        public void onNegativeClick() {
                        }
                    }, Boolean.TRUE, 0, false, 0, false);
        }
    }

    /**
     * Opens a chooser for any image content under request code 18.
     */
    private void openGalleryPicker() {
        Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(galleryIntent, "Select File"), 18);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver lives exactly as long as the
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        super.onDestroy();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.activity_echannelling_pay);
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver,
                new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));
        submitButton = findViewById(R.id.btnSubmit);
        cancelButton = findViewById(R.id.btnCancel);
        serviceFeeView = findViewById(R.id.tvServiceFee);
        serviceFeeLayout = findViewById(R.id.serviceFeeLl);
        doctorNameView = findViewById(R.id.tvDoctorName);
        hospitalNameView = findViewById(R.id.tvHospitalName);
        appointmentNumberView = findViewById(R.id.tvAppointmentNumber);
        dateTimeView = findViewById(R.id.tvDateTime);
        patientNameView = findViewById(R.id.tvPatientName);
        contactView = findViewById(R.id.tvContact);
        amountView = findViewById(R.id.tvAmount);
        patientNicView = findViewById(R.id.tvPatientNic);
        patientEmailView = findViewById(R.id.tvPatientEmail);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The optional DATA extra supplies the doctor and hospital texts. Contact, NIC and email
        // come from plain string extras and are prefixed with their labels.
        if (getIntent().getExtras() != null && getIntent().getExtras().getSerializable("DATA") != null) {
            PaymentDetails details = (PaymentDetails) getIntent().getExtras().getSerializable("DATA");
            doctorNameView.setText(details.getPrimaryText());
            hospitalNameView.setText(details.getSecondaryText());
            contactView.setText(getResources().getString(R.string.contact_number) + ": " + getIntent().getExtras().getString("NUMBER"));
            patientNicView.setText(getResources().getString(R.string.nic) + ": " + getIntent().getExtras().getString("NIC"));
            patientEmailView.setText(getResources().getString(R.string.email) + ": " + getIntent().getExtras().getString("EMAIL"));
        }

        // The APPOINTMENT JSON drives the rest: sessionDetails.amount, theDate and startTime,
        // patient.patientFullName, patientNo and refNo. A JSON or parse failure stops at the
        // failing step, so the later labels and referenceNumber keep their defaults.
        if (getIntent().getExtras().getString("APPOINTMENT") != null) {
            try {
                appointmentJson = new JSONObject(getIntent().getExtras().getString("APPOINTMENT"));
                double amount = appointmentJson.getJSONObject("sessionDetails").getDouble("amount");
                appointmentAmountText = amount + "";
                serviceFee = Double.parseDouble(preferences.getString(AppConstants.ECHANNELLING_SERVICE_FEE, "0"));
                // Any failure while reading the stored cards or accounts is swallowed, so the
                // appointment fields below are still filled.
                try {
                    String cards = preferences.getString(AppConstants.USER_CARD_DETAILS, null);
                    JSONArray cardArray = new JSONArray(cards);
                    Type type = new TypeToken<PaymentCard>() {
                    }.getType();
                    for (int i = 0; i < cardArray.length(); i++) {
                        PaymentCard card = new Gson().fromJson(cardArray.getJSONObject(i).toString(), type);
                        if (card.getTokenType() == 2) {
                            // the calculated fee is not stored
                            double fee = CryptoUtils.calculateFees(Double.parseDouble(appointmentAmountText), 36,
                                    preferences, card, 0, "", null)[0];
                            break;
                        }
                    }
                    String accounts = preferences.getString(AppConstants.USER_BANK_ACCOUNTS, null);
                    JSONArray accountArray = new JSONArray(accounts);
                    if (accountArray.length() > 0) {
                        PaymentCard account = new Gson().fromJson(accountArray.getJSONObject(0).toString(), type);
                        double fee = CryptoUtils.calculateFees(Double.parseDouble(appointmentAmountText), 36,
                                preferences, account, 0, "", null)[0];
                    }
                } catch (Exception e) {
                }
                String patientNoName = appointmentJson.getJSONObject("patient").
                        getString("patientFullName");
                patientNameView.setText(getResources().getString(R.string.patient_name) + ": " + patientNoName);
                String date = appointmentJson.getJSONObject("sessionDetails").getString("theDate");
                String time = appointmentJson.getJSONObject("sessionDetails").getString("startTime");
                // startTime is read as 24-hour "HHmm", so "1430" becomes "02:30 PM" in the default
                // locale. Parsing and formatting both use the default time zone, so the hour is
                // not shifted.
                Date _24HourDt = new SimpleDateFormat("HHmm").parse(time);
                DateFormat timeFormat = new SimpleDateFormat("hh:mm aa");
                timeFormat.setTimeZone(TimeZone.getDefault());
                String hour = timeFormat.format(_24HourDt);
                // The amount is always shown with two decimals in English digits, so 2500.0
                // becomes "2500.00".
                amountView.setText(getResources().getString(R.string.amount) + ": " + getResources().getString(R.string.lkr) + " " + String.format(Locale.ENGLISH, "%.2f", amount));
                // The service-fee row stays hidden on this screen even though a fee is loaded
                // above.
                serviceFeeLayout.setVisibility(View.GONE);
                dateTimeView.setText(date + " " + hour);
                String patientNumber = appointmentJson.getString("patientNo");
                appointmentNumberView.setText("Apt No. " + patientNumber);
                referenceNumber = appointmentJson.getString("refNo");
            } catch (ParseException | JSONException e) {
                e.printStackTrace();
            }
        }

        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        // The drawer menu is placed without a back-stack entry, so it cannot be popped by back
        // navigation.
        replaceFragment(drawerMenuFragment, R.id.container_view,
                false, "drawer_menu_fragment");

        setupNavigationDrawer(drawerView, drawerLayout);
        hideKeyboardFromFocus(this);
        // Card details are read from preferences at click time, so cards added meanwhile are
        // included.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String accounts = preferences.getString(AppConstants.USER_CARD_DETAILS, null);
                showPaymentMethods(appointmentAmountText, accounts, "129", "129",
                        "", 0, new ItemInfo());
            }
        });

        // Starts the fee lookup once the screen is built.
        startPaymentFlow();
    }

    /**
     * Success only clears the spinner. Any other label shows an error whose positive button closes
     * the screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRetrieveUtilFeesWebJobCompletedEvent(final TypedRef result) {
        hideLoading();
        if (!result.getLabel().equalsIgnoreCase(AppConstants.SUCCESS)) {
            showErrorDialog(this, null, getString(R.string.default_error_message), "Ok", null, new DialogCallback() {
                @Override
                public void onPositiveClick() {
                    finish();
                }

                @Override
                public void onNegativeClick() {
                }
            }, Boolean.FALSE, 0, false, 0, false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any Throwable from registering, such as EventBus rejecting a second registration of the
        // same subscriber, is ignored. Handlers receive events only between onStart and onStop.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable th) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The event's host field carries the verification outcome. CHALLENGE_PAYMENT starts a
     * challenge session and PROCEED pays directly. Rejected and blacklisted outcomes open blocking
     * screens, and only the blacklisted one also closes this screen. Every outcome except the
     * first two clears IS_CUSTOM_VALUE_RELOAD.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckVerifyTransactionWebJobCompletedEvent(ConnectionSettings event) {
        verifyTransactionEvent = event;
        if (event.getHost() != null && event.getHost().equalsIgnoreCase(AppConstants.CHALLENGE_PAYMENT)) {
            submitChallengePayment();
        } else if (event.getHost() != null && event.getHost().equalsIgnoreCase(AppConstants.PROCEED)) {
            // Loyalty points map to "2", in-app credits to "4" and any other card to "1"; loyalty
            // is checked first, so a card flagged as both sends "2".
            String transactionType = selectedCard.isLoyaltyPoints() ? "2" :
                    (selectedCard.isInAppCredits() ? "4" : "1");
            submitCardPayment(selectedCard.getCardId(), selectedPaymentMethodId, appointmentId, transactionType);
        } else if (event.getHost() != null && event.getHost().equalsIgnoreCase(AppConstants.PAYMENT_REQUEST_REJECTED)) {
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
            hideLoading();
            startActivity(new Intent(EChannellingPayActivity.this, PaymentsBlockedActivity.class));
        } else if (event.getHost() != null && event.getHost().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
            hideLoading();
            startActivity(new Intent(EChannellingPayActivity.this, UserBlockedActivity.class));
            finish();
        } else if (event.getHost() != null && event.getHost().equalsIgnoreCase(AppConstants.FAILURE)) {
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
            hideLoading();
            showErrorDialog(EChannellingPayActivity.this, null, getString(R.string.default_error_message), "Ok",
                    null, null, Boolean.FALSE, 0, false, 0, false);
        } else {
            hideLoading();
            // Uses the event's mode text as the message when it is non-empty, falling back to the
            // default error.
            showErrorDialog(EChannellingPayActivity.this, null,
                    !event.getMode().equalsIgnoreCase("") ? event.getMode() : getString(R.string.default_error_message),
                    "Ok", null, null, Boolean.FALSE, 0, false, 0, false);
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
        }
    }

    /**
     * Parsed from the APPOINTMENT extra in onCreate; it stays null when that extra is absent or
     * not valid JSON.
     */
    private JSONObject appointmentJson;

}
