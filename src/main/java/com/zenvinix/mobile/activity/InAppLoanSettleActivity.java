/*
 * Shows a loan's credit amount, total with interest, due date, utilized and remaining amounts, and
 * lets the user pay the first instalment from a payment-methods sheet. The submit button opens the
 * sheet; confirmPayment stores the chosen card and amount, then asks for the app password
 * (security option 1) or the device credential. After that check, an account-backed choice goes
 * straight to LoanPaymentJob, while a card starts ChallengeDefaultJob, whose ConnectionSettings
 * result either pays through PayLoanInstallmentJob or starts a gateway chain (MpgSessionJob, then
 * CardSessionUpdateJob, then Mpg3dsJob) driven by the success branches of the EventBus handlers.
 * The handlers run only while the activity is registered between onStart and onStop, and they
 * share selectedCard, selectedAmount, transactionReference, paymentSessionId and loanAmount, so
 * confirmPayment must run before any later step.
 */
package com.zenvinix.mobile.activity;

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
import app.events.EmptyPayload;
import app.events.LoanInstalmentCardPaymentEvent;
import app.events.TargetHolder;
import app.jobs.CardSessionUpdateJob;
import app.jobs.ChallengeDefaultJob;
import app.jobs.DeleteAllPaymentMethodsJob;
import app.jobs.LoanPaymentJob;
import app.jobs.Mpg3dsJob;
import app.jobs.MpgSessionJob;
import app.jobs.PayLoanInstallmentJob;
import listeners.ConfirmListener;
import listeners.DialogCallback;
import app.model.AccountInfo;
import app.model.ItemInfo;
import app.model.HospitalListAdapter;
import app.model.PaymentCard;
import app.model.ProfileUpdate;
import notification.NotificationHelper;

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

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class InAppLoanSettleActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener,
        BaseActivity.TabSelectionListener, ImageCaptureMethodDialog.ImageSourceListener, PaymentMethodsFragment.Listener, LoanImageGuideDialog.LoanImageGuideListener, EnterPasswordDialogFragment.OnEnterPasswordInteractionListener {
    private static final String TAG = "InAppLoanSettleActivity";

    private PlaceHolderView notificationsView;
    private ConnectionSettings verifyTransactionResult;
    private CustomFontTextView remainingAmountText;
    private CustomFontTextView totalAmountText;
    private CustomFontTextView dueDateText;
    private CustomFontTextView utilizedText;
    private CustomFontTextView creditAmountText;
    private CustomFontButton submitButton;
    private DrawerMenuFragment drawerMenuFragment;
    private DrawerLayout drawerLayout;
    /**
     * 1 means camera and 2 means gallery; checkPermissionsAndPick treats any value other than 1 as
     * the gallery case, so the initial 0 would also pick the gallery path.
     */
    private int permissionRequestType = 0;
    /**
     * Set from the text typed in the password dialog and passed as the reference to both payment
     * jobs; on the device-credential path it is not assigned here and keeps its earlier value,
     * initially "".
     */
    private String transactionReference = "";
    private AlertDialog alertDialog;
    private AlertDialog.Builder dialogBuilder;
    /**
     * Filled from a successful CreatePaymentGatewaySessionEvent and later read by
     * CardSessionUpdateJob and Mpg3dsJob, so it stays "" until that event arrives.
     */
    private String paymentSessionId = "";
    /**
     * Each prefix holds the first UUID segment, for example "1b4e28ba" from
     * "1b4e28ba-2fa1-11d2-883f-0016d3cca427"; only requestReference is passed on to the 3DS
     * request.
     */
    private String requestIdPrefix = "";
    private String secondRequestIdPrefix = "";
    private String requestReference = "";
    private String currency = "LKR";
    private String paymentDescription = "";
    /**
     * Defaults to "100" and is replaced in onCreate by amount plus amount times rate when extras
     * are present; it feeds the payment sheet, Mpg3dsJob and the AMOUNT extra of the result
     * screen.
     */
    private String loanAmount = "100";
    private final double initialAmount = 0.0;
    private final int initialCount = 0;
    private final String initialText = "";
    /**
     * Null until confirmPayment runs; every later step dereferences it, so any handler reached
     * before a card is confirmed would throw.
     */
    private PaymentCard selectedCard;
    PaymentMethodsFragment paymentMethodsFragment;
    /**
     * Deserialized from the "DATA" extra; many paths read getInstallments().get(0), which needs at
     * least one instalment.
     */
    private HospitalListAdapter loanData;
    private boolean showBackButton = true;
    /**
     * Total chosen in the payment sheet, forwarded unchanged to LoanPaymentJob and
     * PayLoanInstallmentJob.
     */
    private double selectedAmount = 0;
    private final ArrayList<Object> pendingItems = new ArrayList<Object>();

    /**
     * Reached only after a successful session update: it builds fresh prefixes and a timestamp
     * reference, then sends the 3DS request with the stored session id, the interest-inclusive
     * loanAmount and the selected card's prefix.
     */
    private void generateRequestIds() {
        requestIdPrefix = UUID.randomUUID().toString();
        requestIdPrefix = requestIdPrefix.substring(0, requestIdPrefix.indexOf('-'));
        secondRequestIdPrefix = UUID.randomUUID().toString();
        secondRequestIdPrefix = secondRequestIdPrefix.substring(0, secondRequestIdPrefix.indexOf('-'));
        requestReference = CryptoUtils.generateTimestamp();
        // Needs selectedCard set by confirmPayment and paymentSessionId set by the gateway session
        // event.
        requestLoanSettlement(paymentSessionId, loanAmount, currency, requestReference, selectedCard.getPrefix());
    }

    private void openCamera() {
        // Launches the system camera with request code 17.
        Intent photoCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(photoCaptureIntent, 17);
    }

    /**
     * Changes the background drawable as well as the enabled flag, so a disabled button also looks
     * inactive.
     */
    private void setSubmitEnabled(boolean payable) {
        if (payable) {
            submitButton.setEnabled(true);
            submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        } else {
            submitButton.setEnabled(false);
            submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }
    }

    private void openGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The chooser wraps the ACTION_GET_CONTENT request so the user can pick any app that
        // returns images; request code 18.
        startActivityForResult(Intent.createChooser(intent, "Select File"), 18);
    }

    /**
     * Only when addToBackStack is true is the transaction added to the back stack, under the tag.
     */
    private void replaceFragment(Fragment fragment, int containerId, boolean addToBackStack, String tag) {
        // commit can throw IllegalStateException if the activity state is already saved; such
        // errors are printed and the fragment is simply not shown.
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(containerId, fragment);
            if (addToBackStack) {
                fragmentTransaction.addToBackStack(tag);
            }
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void applyPromo() {

    }

    @Override
    public void onProceed() {
        ImageCaptureMethodDialog.newInstance()
                .show(getSupportFragmentManager(), "show_image_capture_fragment");
    }

    /**
     * The dialog cannot be dismissed by tapping outside or pressing back, so the user must choose
     * a button; the new builder and dialog overwrite the ones held in the fields.
     */
    protected void showDialog(Context context, String title, String message, String positiveText, final ConfirmListener confirmListener) {
        this.dialogBuilder = new AlertDialog.Builder(context);
        if (title != null) {
            this.dialogBuilder.setTitle(title);
        }
        this.dialogBuilder.setMessage(message).setCancelable(false).setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // onConfirm runs before the dialog is closed, whereas the cancel button closes it
                // first and then calls onCancel.
                confirmListener.onConfirm();
                dialog.cancel();
            }
        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                confirmListener.onCancel();
            }
        });
        this.alertDialog = this.dialogBuilder.create();
        this.alertDialog.show();
    }

    @Override
    public void setTabSelected(boolean b) {

    }

    @Override
    public void onGallerySelected() {
        requestGalleryPermission();
    }

    @Override
    public void onCameraSelected() {
        requestCameraPermission();
    }

    public void requestGalleryPermission() {
        // Must be set before checkPermissionsAndPick, which branches only on this field.
        permissionRequestType = 2;

        checkPermissionsAndPick();

    }

    @Override
    public void showAddAccount() {
        // Request code 71 makes onActivityResult reload the options in the payment sheet when this
        // screen returns.
        Intent addAddBankAccountIntent = new Intent(InAppLoanSettleActivity.this, AddBankAccountCargillsActivity.class);
        addAddBankAccountIntent.putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
        startActivityForResult(addAddBankAccountIntent, 71);
    }

    /**
     * Keeps the fragment in a field so onActivityResult can refresh its options after a card or
     * account is added.
     */
    private void showPaymentMethods(String topUpValue, String cards, String accounts, String payNowIds, String ovo, double totalAmount, ItemInfo productDetailValue) {

        paymentMethodsFragment = PaymentMethodsFragment.newInstance(topUpValue, cards, accounts, payNowIds, ovo, false, totalAmount, productDetailValue, true, true, true, true, "", "", null, false);
        paymentMethodsFragment.show(getSupportFragmentManager(), "show_payment_methods_fragment");
    }

    /**
     * Opens a gateway session for the selected card; the loading indicator stays up until a
     * session or MPG event handler hides it.
     */
    private void challengePayment() {
        if (requiresNetwork()) {
            jobManager.addJobInBackground(new MpgSessionJob(selectedCard.getPrefix(), AppConstants.PAYMENT_GATEWAY_TYPE));
            showLoading();
        } else {
            showSnackbar(creditAmountText, getString(R.string.no_internet_connetion));
        }
    }

    @Override
    public void confirmPayment(PaymentCard selectedCardDetails, String promoCode, double totalPaidAmount) {
        // Amount and card are stored first because every later path, including the
        // device-credential result, reads these fields.
        this.selectedAmount = totalPaidAmount;
        this.selectedCard = selectedCardDetails;
        int userSecutityOption = preferences.getInt(AppConstants.USER_SECURITY_OPTION, 0);
        // Option 1 uses the in-app password dialog, whose result comes back through
        // onPasswordEntered.
        if (userSecutityOption == 1) {
            FragmentManager fm = getSupportFragmentManager();
            EnterPasswordDialogFragment passwordDialogFragment = EnterPasswordDialogFragment.newInstance("", "", false);
            passwordDialogFragment.show(fm, "enter_acount_password_dialog_fragment");
        } else {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (keyguardManager.isKeyguardSecure()) {
                // Card id and loyalty flag are written with commit, which writes synchronously,
                // before the credential screen opens; its result returns to onActivityResult under
                // DEVICE_CREDENTIAL_REQUEST_CODE.
                preferencesEditor.putString(AppConstants.SELECTED_CARD_ID, selectedCardDetails.getCardId());
                preferencesEditor.putBoolean(AppConstants.IS_LOYALTY, selectedCardDetails.isLoyaltyPoints());
                preferencesEditor.commit();
                Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(getString(R.string.password_confirmation), getString(R.string.password_pin_confirmation));
                startActivityForResult(intent, AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE);
            } else {
                String title = "";
                // Without a secure lock screen no payment is made; if the stored flag is set, all
                // saved payment methods are also removed in the background.
                if (preferences.getBoolean("delete_all_payment_options_for_user", false)) {
                    jobManager.addJobInBackground(new DeleteAllPaymentMethodsJob());
                }

                showErrorDialog(this, title, getResources().getString(R.string.device_security_is_mandatory), getResources().getString(R.string.ok), "", null, false, 0, false, 0L, false);
            }

        }
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onDrawerClicked() {
        // The drawer opens from the right edge.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onPasswordCancelled(Boolean forgotPassword) {

    }

    public void requestCameraPermission() {
        // Selects the camera branch before the shared permission check.
        permissionRequestType = 1;
        checkPermissionsAndPick();
    }

    private void checkPermissionsAndPick() {
        if (permissionRequestType == 1) {
            // The camera branch needs both storage and camera permission, and opens the camera
            // only when both are granted.
            String[] camerePerms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
            if (PermissionUtils.hasPermissions(this, camerePerms)) { // have permission, do the thing!
                openCamera();
            } else { // ask for permission
                // If the system gives no rationale for either permission, they are requested
                // directly with code 9; if it gives one for either, the user is sent to app
                // settings instead. The else-if is the exact negation, so one of the two always
                // runs.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
                        && !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    PermissionUtils.requestPermissions(this, camerePerms, 9);
                } else if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
                        || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    String title = getString(R.string.permission_required);
                    String message = getString(R.string.allow_both_permisions);
                    String positiveBtnText = getString(R.string.go_to_settings);
                    showDialog(this, title, message, positiveBtnText, new ConfirmListener() {
                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onConfirm() {
                            openAppSettings();
                        }
                    });
                }
            }
        } else {
            // The gallery branch needs only storage permission and requests it with code 10 when
            // no rationale is due.
            if (PermissionUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                openGallery();
            } else {
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    PermissionUtils.requestPermissions(this, permissions, 10);
                } else if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    String title = getString(R.string.permission_required);
                    String message = getString(R.string.allow_gallery);
                    String positiveBtnText = getString(R.string.go_to_settings);
                    showDialog(this, title, message, positiveBtnText, new ConfirmListener() {
                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onConfirm() {
                            openAppSettings();
                        }
                    });
                }
            }
        }

    }

    /**
     * Boolean.FALSE and the gateway type are passed unchanged to Mpg3dsJob; when offline, the
     * loading started earlier in the chain is hidden.
     */
    private void requestLoanSettlement(String sessionId, String settlementAmount, String currency, String settlementRefere, String prefix) {

        if (requiresNetwork()) {
            jobManager.addJobInBackground(new Mpg3dsJob(sessionId, settlementAmount, currency, settlementRefere, prefix, Boolean.FALSE, AppConstants.PAYMENT_GATEWAY_TYPE));
        } else {
            hideLoading();
            showSnackbar(creditAmountText, getString(R.string.no_internet_connetion));
        }
    }

    @Override
    public void onPasswordEntered(String password, Boolean forgotPassword) {
        transactionReference = password;
        if (forgotPassword) {
            if (selectedCard.isAccount()) {
                // The account number is turned into a string by concatenation, and the id of the
                // first instalment is used as the instalment number.
                sendPaymentRequest(selectedCard.getAccountDetails().getAccountNumber() + "", transactionReference, paymentDescription, loanData.getInstallments().get(0).getId());
            } else {
                requestSettlement();
            }
        } else {
            showLoading();
            if (selectedCard.isAccount()) {
                sendPaymentRequest(selectedCard.getAccountDetails().getAccountNumber() + "", transactionReference, paymentDescription, loanData.getInstallments().get(0).getId());
            } else {
                requestSettlement();
            }
        }
    }

    /**
     * Queues the challenge check for a card payment with the interest-inclusive total and the card
     * id.
     */
    private void requestSettlement() {
        if (requiresNetwork()) {
            // Total is amount plus rate times amount, for example 10000 and 0.05 give 10500.0,
            // which string concatenation sends as "10500.0".
            double totalLoanAmount = loanData.getAmount() + ((loanData.getInterestRate()) * loanData.getAmount());
            jobManager.addJobInBackground(new ChallengeDefaultJob(totalLoanAmount + "", selectedCard.getCardId()));
            showLoading();
        } else {
            showSnackbar(creditAmountText, getString(R.string.no_internet_connetion));
        }
    }

    @Override
    public void onNotificationsUpdated() {
        // Notifications are stored as one string separated by "\n \n"; the length check keeps an
        // empty string from counting as one notification, because split would return a single
        // empty element.
        String notifications = preferences.getString("in_app_notifications", "");
        int numberOfNotifications = 0;
        if (notifications.length() > 0) {
            String[] notificationArray = notifications.split("\n \n");
            numberOfNotifications = notificationArray.length;
        }
        if (notificationsView != null) {
            // The drawer item at the fixed position is removed and re-added so the badge shows the
            // new count.
            notificationsView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            notificationsView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, numberOfNotifications));
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckVerifyTransactionWebJobCompletedEvent(ConnectionSettings connectionSettings) {
        // The latest result is kept in a field.
        verifyTransactionResult = connectionSettings;

        if (connectionSettings.getHost() != null &&
                connectionSettings.getHost().equalsIgnoreCase(AppConstants.CHALLENGE_PAYMENT)) {
            challengePayment();
        } else if (connectionSettings.getHost() != null &&
                connectionSettings.getHost().equalsIgnoreCase(AppConstants.PROCEED)) {
            sendPaymentRequestAlt(selectedCard.getCardId(), transactionReference, paymentDescription, loanData.getInstallments().get(0).getId());
        } else if (connectionSettings.getHost() != null && connectionSettings.getHost().equalsIgnoreCase(AppConstants.PAYMENT_REQUEST_REJECTED)) {
            // Every branch that ends the flow clears IS_CUSTOM_VALUE_RELOAD and hides loading
            // before showing its screen or dialog.
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
            hideLoading();
            Intent addBackIntent = new Intent(this, PaymentsBlockedActivity.class);
            // For a rejected payment this activity stays open under the blocked screen, while the
            // blacklisted case below also calls finish.
            startActivity(addBackIntent);

        } else if (connectionSettings.getHost() != null && connectionSettings.getHost().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
            hideLoading();
            Intent addBackIntent = new Intent(this, UserBlockedActivity.class);
            startActivity(addBackIntent);
            finish();
        } else if (connectionSettings.getHost() != null && connectionSettings.getHost().equalsIgnoreCase(AppConstants.FAILURE)) {
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
            hideLoading();
            showErrorDialog(this, null, getString(R.string.default_error_message), "Ok", null, null, false, 0, false, 0L, false);
        } else {
            // A null host also reaches this branch, where getMode must be non-null; an empty mode
            // falls back to the default error text.
            hideLoading();
            String errMessage;
            if (!connectionSettings.getMode().equalsIgnoreCase("")) {
                errMessage = connectionSettings.getMode();
            } else {
                errMessage = getString(R.string.default_error_message);
            }
            showErrorDialog(this, null, errMessage, "Ok", null, null, false, 0, false, 0L, false);
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
        }
    }

    /**
     * The job is queued from the UI thread; instalmentNo is turned into a string, and
     * selectedAmount is read when the runnable runs.
     */
    private void sendPaymentRequest(final String storeType, final String reference, final String paymentDescription, final int instalmentNo) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (requiresNetwork()) {
                    jobManager.addJobInBackground(new LoanPaymentJob(storeType, reference, paymentDescription, instalmentNo + "", selectedAmount));
                } else {
                    hideLoading();
                    showSnackbar(creditAmountText, getString(R.string.no_internet_connetion));
                }
            }
        });
    }

    /**
     * Same as sendPaymentRequest except that it queues PayLoanInstallmentJob; the storeType
     * argument carries the card id on the PROCEED path.
     */
    private void sendPaymentRequestAlt(final String storeType, final String reference, final String paymentDescription, final int instalmentNo) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (requiresNetwork()) {
                    jobManager.addJobInBackground(new PayLoanInstallmentJob(storeType, reference, paymentDescription, instalmentNo + "", selectedAmount));
                } else {
                    hideLoading();
                    showSnackbar(creditAmountText, getString(R.string.no_internet_connetion));
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This check is separate from the chain below, so a verified device credential starts the
        // payment, account or card, just like a typed password.
        if (requestCode == AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE && resultCode == RESULT_OK) {
            if (selectedCard.isAccount()) {
                sendPaymentRequest(selectedCard.getAccountDetails().getAccountNumber() + "", transactionReference, paymentDescription, loanData.getInstallments().get(0).getId());
            } else {
                requestSettlement();
            }
        }
        // Request code 1 is the result screen; a successful return clears the ongoing-loan
        // details, reports RESULT_OK to the caller and closes this screen.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            preferencesEditor.putString(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS, null);
            preferencesEditor.commit();
            setResult(RESULT_OK);
            finish();
        } else if (requestCode == 68 || requestCode == 71) {
            if (paymentMethodsFragment == null) {
                return;
            }
            paymentMethodsFragment.loadPaymentOptions(true);
        } else if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                if (paymentMethodsFragment == null) {
                    return;
                }
                paymentMethodsFragment.loadPaymentOptions(true);
            }
        }
    }

    @Override
    public void onBackPressed() {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCargillsUpdateMPGSessionWebJobCompletedEvent(TargetHolder targetHolder) {
        hideLoading();
        if (targetHolder.getTarget().equalsIgnoreCase(AppConstants.SUCCESS)) {
            generateRequestIds();
        } else {
            showErrorDialog(this, null, getString(R.string.default_error_message), "Ok", null, null, false, 0, false, 0L, false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_loan_confirmation);
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver,
                new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));
        submitButton = findViewById(R.id.btnSubmit);

        remainingAmountText = findViewById(R.id.tvRemainingAmount);
        utilizedText = findViewById(R.id.tvUtilized);
        dueDateText = findViewById(R.id.tvDueDate);
        totalAmountText = findViewById(R.id.tvTotalAmount);
        creditAmountText = findViewById(R.id.tvCreditAmount);

        // Without extras loanData stays null and loanAmount keeps "100", and no amounts are shown.
        if (getIntent().getExtras() != null) {
            loanData = (HospitalListAdapter) getIntent().getExtras().getSerializable("DATA");
            showBackButton = getIntent().getExtras().getBoolean("SHOW_BACK_BTN");

            // Payment is allowed only when the first instalment is marked active.
            setSubmitEnabled(loanData.getInstallments().get(0).isActiveInstallment());

            creditAmountText.setText(String.format(
                    getResources().getString(R.string.credit_amount), String.format(Locale.ENGLISH, getResources()
                            .getString(R.string.lkr) + " %.2f", loanData.getAmount())));
            // The total uses the same formula as loanAmount, for example 10000 at rate 0.05 is
            // shown as LKR 10500.00.
            totalAmountText.setText(getResources().getString(R.string.total_amount) + " " + String.format(String.format(Locale.ENGLISH, getResources()
                    .getString(R.string.lkr) + " %.2f", loanData.getAmount() + (loanData.getAmount() * loanData.getInterestRate()))));

            dueDateText.setText(getResources().getString(R.string.payment_day) + " " + CryptoUtils.formatDate((long) loanData.getDetails().getDueDate(), "yyyy-MM-dd"));

            // A negative utilized amount is shown as its absolute value, for example -250.5
            // becomes "LKR 250.50".
            double amount = loanData.getDetails().getTotalUtilizedAmount() >= 0 ? loanData.getDetails().getTotalUtilizedAmount() : loanData.getDetails().getTotalUtilizedAmount() * -1;
            utilizedText.setText("Total Utilized: " + String.format("LKR %.2f", amount));
            remainingAmountText.setText("Total Remaining: " + String.format("LKR %.2f", loanData.getDetails().getRemainingAmount()));
            loanAmount = (loanData.getAmount() + loanData.getAmount() * loanData.getInterestRate()) + "";
        }

        notificationsView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        // With a back button the drawer menu is created with all flags false, otherwise with the
        // first two true.
        drawerMenuFragment = showBackButton ? DrawerMenuFragment.newInstance(false, false, false) : DrawerMenuFragment.newInstance(true, true, false);

        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupNavigationDrawer(notificationsView, drawerLayout);

        hideKeyboardFromFocus(this);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String userCardsDetails = preferences.getString(AppConstants.USER_CARD_DETAILS, null);
                // The sheet opens with loanAmount as the top-up value, the card details saved in
                // preferences (null if none), fixed "118" and "0000" arguments, a total of 0 and
                // an empty ItemInfo.
                showPaymentMethods(loanAmount, userCardsDetails, "118", "118", "0000", 0, new ItemInfo());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreatePaymentGatewaySessionWebJobCompletedEvent(CreatePaymentGatewaySessionEvent createPaymentGatewaySessionEvent) {

        if (createPaymentGatewaySessionEvent.getStatus() != null &&
                createPaymentGatewaySessionEvent.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            // Needs selectedCard, because the card id and prefix are sent with the session id.
            paymentSessionId = createPaymentGatewaySessionEvent.getSessionId();
            jobManager.addJobInBackground(new CardSessionUpdateJob(paymentSessionId, selectedCard.getCardId(), selectedCard.getPrefix(), AppConstants.PAYMENT_GATEWAY_TYPE));
        } else if (createPaymentGatewaySessionEvent.getStatus() != null && createPaymentGatewaySessionEvent.getStatus().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            hideLoading();
            Intent addBackIntent = new Intent(this, UserBlockedActivity.class);
            startActivity(addBackIntent);
            finish();
        } else if (createPaymentGatewaySessionEvent.getStatus() != null && createPaymentGatewaySessionEvent.getStatus().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            hideLoading();
            // A temporarily unavailable gateway opens the maintenance screen with an empty
            // argument.
            openMaintenance("");
        } else {
            hideLoading();
            // The callback methods are empty, so closing this error dialog only dismisses it.
            showErrorDialog(this, null, getString(R.string.transaction_failed_error), "Ok", null,
                    new DialogCallback() {
                        @Override
                        public void onNegativeClick() {

                        }

                        @Override
                        public void onPositiveClick() {

                        }
                    }, true, 0, false, 0L, false);
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        super.onDestroy();
    }

    @Subscribe
    public void onGetLoanTermsAndConditionsListWebJobCompletedEvent(EmptyPayload payload) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoanPayLoanInstalmentByCardWebJobCompletedEvent(LoanInstalmentCardPaymentEvent loanInstalmentCardPaymentEvent) {
        // The result is handled 2000 ms later on the main looper; on success the result screen
        // opens with request code 1, which onActivityResult uses to finish this activity.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                if (loanInstalmentCardPaymentEvent.getStatus() != null && loanInstalmentCardPaymentEvent.getStatus()
                        .equalsIgnoreCase(AppConstants.SUCCESS)) {
                    Intent intent = new Intent(InAppLoanSettleActivity.this, LoanInstallmentPaymentResultActivity.class);
                    intent.putExtra("SUCCESS", true);
                    intent.putExtra("AMOUNT", loanAmount);
                    intent.putExtra("PRODUCT_TYPE", "118");
                    startActivityForResult(intent, 1);
                } else {
                    // getMessage must be non-null here; an empty message falls back to the default
                    // error text.
                    if (loanInstalmentCardPaymentEvent.getMessage().length() > 0) {
                        showErrorDialog(InAppLoanSettleActivity.this, null, loanInstalmentCardPaymentEvent.getMessage(), "Ok", null, null, false, 0, false, 0L, false);
                    } else {
                        showErrorDialog(InAppLoanSettleActivity.this, null, getString(R.string.default_error_message), "Ok", null, null, false, 0, false, 0L, false);
                    }
                }
            }
        }, 2000);
    }

    /**
     * Reacts to local NOTIFICATED_RECIEVED broadcasts.
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Also read without checking whether extras exist.
            int notificationCount = intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            if (intent.getExtras() != null) {
                if (intent.getSerializableExtra("push_intent_data") != null) {
                    // only profile updates and account notifications are shown
                    if (!(intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate)
                            && !(intent.getSerializableExtra("push_intent_data") instanceof AccountInfo)) {
                        return;
                    }
                    // The banner text is the address of a ProfileUpdate or the account name of an
                    // AccountInfo, shown anchored to the credit amount view.
                    NotificationHelper.getInstance().make(creditAmountText,
                            InAppLoanSettleActivity.this, NotificationHelper.TYPE_DEFAULT,
                            intent.getSerializableExtra("push_intent_data") instanceof
                                    ProfileUpdate ? ((ProfileUpdate) intent.getSerializableExtra(
                                    "push_intent_data")).getAddress() : intent.getSerializableExtra(
                                    "push_intent_data") instanceof AccountInfo ? ((AccountInfo) intent
                                    .getSerializableExtra(
                                            "push_intent_data")).getAccountName() : "",
                            NotificationHelper.TYPE_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(
                            getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                }
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
            // registration errors are ignored
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void showAddCard() {
        if (isScreenLockSet()) {
            Intent intent = new Intent(InAppLoanSettleActivity.this, AddCargillsCardActivity.class);
            intent.putExtra("AMOUNT", "1");
            startActivityForResult(intent, 101);
        }
    }
}
