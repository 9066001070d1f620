/*
 * Shows an upcoming e-channelling appointment read from the launching intent's DATA JSON and takes
 * the user through paying its fee with a saved card. The submit button opens a payment methods
 * sheet, and its confirmPayment callback stores the chosen card and asks for an in-app password or
 * the device credential. That answer starts background jobs on jobManager. Job results come back
 * as EventBus events, handled on the main thread, which start the next job (session update,
 * ThreeDsAuthJob, instalment payment) or end in an error dialog or another screen. A successful
 * payment opens a result screen whose OK result clears a stored preference and closes this
 * activity, while a local broadcast receiver and a navigation drawer with a notification count run
 * beside this flow.
 */
package com.zenvinix.mobile.activity;

import app.jobs.ChallengeDefaultJob;
import app.jobs.DeleteAllPaymentMethodsJob;
import app.jobs.MpgSessionJob2;
import app.jobs.PayLoanInstallmentJob;
import app.jobs.ThreeDsAuthJob;
import app.jobs.UpdateSessionJob;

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

import androidx.annotation.IdRes;
import androidx.appcompat.app.AlertDialog;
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

import app.events.ConnectionSettings;
import app.events.CreatePaymentGatewaySessionEvent;
import app.events.EmptyPayload;
import app.events.LoanInstalmentCardPaymentEvent;
import app.events.SingleText;

import app.dialog.DrawerMenuFragment;
import app.dialog.EnterPasswordDialogFragment;
import app.dialog.ImageCaptureMethodDialog;
import app.dialog.LoanImageGuideDialog;
import app.dialog.PaymentMethodsFragment;

import app.callback.DrawerNotificationItem;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.config.PermissionUtils;

import notification.NotificationHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import listeners.ConfirmListener;
import listeners.DialogCallback;

import app.model.AccountInfo;
import app.model.Installment;
import app.model.ItemInfo;
import app.model.HospitalListAdapter;
import app.model.PaymentCard;
import app.model.ProfileUpdate;

/**
 * Acts as the listener for the drawer menu, tab selection, image source, payment methods, loan
 * image guide and password dialogs, so those fragments report back through the overridden
 * callbacks below.
 */
public class EChannellingUpcomingAppointmentActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, ImageCaptureMethodDialog.ImageSourceListener, PaymentMethodsFragment.Listener, LoanImageGuideDialog.LoanImageGuideListener, EnterPasswordDialogFragment.OnEnterPasswordInteractionListener {

    private CustomFontButton submitButton, cancelButton;

    private PlaceHolderView drawerPlaceHolderView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;

    private CustomFontTextView doctorNameText,
            hospitalNameText,
            appointmentNumberText,
            dateTimeText,
            patientNameText,
            contactText,
            amountText;

    /**
     * Holds the password typed into the password dialog; submitEChannellingPayment sends it as the
     * otp argument.
     */
    private String verificationCode = "";
    /**
     * Chooses the branch of requestMediaPermissions: 1 means camera, and any other value (2 from
     * requestGalleryPermission, or the initial 0) means gallery.
     */
    private int pickerMode = 0;
    /**
     * Set to the session id of a successful gateway session event; UpdateSessionJob and later
     * startPaymentSession read it.
     */
    private String paymentReference = "";
    /**
     * Filled by startPaymentSession with the first dash-separated block of a random UUID.
     */
    private String uuidPartOne = "";
    private String uuidPartTwo = "";
    /**
     * Set by startPaymentSession from CryptoUtils.generateTimestamp and passed on to
     * ThreeDsAuthJob.
     */
    private String deviceFingerprint = "";
    private String currencyCode = "LKR";
    /**
     * Keeps the latest ConnectionSettings event handled by
     * onCheckVerifyTransactionWebJobCompletedEvent.
     */
    private ConnectionSettings verifyTransactionResult;
    /**
     * Sent as the cvv argument of PayLoanInstallmentJob.
     */
    private String securityCode = "";
    /**
     * Reused by each showPermissionDialog call, so these hold only the last dialog built.
     */
    private AlertDialog alertDialog;
    private AlertDialog.Builder alertDialogBuilder;

    /**
     * Null until confirmPayment runs; the card payment, session, challenge and instalment steps
     * below dereference it, so they depend on confirmPayment having been called first.
     */
    private PaymentCard selectedCard;

    /**
     * Kept so onActivityResult can reload its options after a card or bank account is added.
     */
    PaymentMethodsFragment paymentMethodsFragment;
    private HospitalListAdapter paymentSummary;
    /**
     * Fixed amount passed to the payment sheet, to ThreeDsAuthJob and as the AMOUNT extra of the
     * result screen.
     */
    private String pointsAmount = "100";
    /**
     * Amount chosen in the payment sheet, stored by confirmPayment and sent with
     * PayLoanInstallmentJob.
     */
    private double selectedAmount = 0.00;

    /**
     * Builds the payment methods sheet from the given values plus fixed flags and empty strings,
     * keeps it in the field and shows it under its tag; the user's choices come back through
     * confirmPayment, showAddCard and showAddAccount.
     */
    private void showPaymentMethodsFragment(String amount, String reference, String divisionId, String serviceId, String paymentCode, double selectedAmount, ItemInfo selectedItem) {
        paymentMethodsFragment = PaymentMethodsFragment.newInstance(
                amount,
                reference,
                divisionId,
                serviceId,
                paymentCode,
                false,
                selectedAmount,
                selectedItem,
                false,
                true,
                true,
                true,
                "",
                "",
                null,
                false);
        paymentMethodsFragment.show(getSupportFragmentManager(), "show_payment_methods_fragment");
    }

    /**
     * Queues ThreeDsAuthJob only when requiresNetwork() is true; otherwise it hides the loading
     * indicator shown by earlier steps and shows the no-connection snackbar anchored on
     * amountText.
     */
    private void sendPaymentRequest(String sessionId, String mpgsTransactionId, String mpgsOrderId, String deviceFingerprint, String cardPrefix) {
        if (requiresNetwork()) {
            jobManager.addJobInBackground(new ThreeDsAuthJob(sessionId, mpgsTransactionId, mpgsOrderId, deviceFingerprint, cardPrefix, false));
        } else {
            hideLoading();
            showSnackbar(amountText, getString(R.string.no_internet_connetion));
        }
    }

    private void launchCameraIntent() {
        // Starts the system camera with request code 17.
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 17);
    }

    /**
     * Reached after password entry or a confirmed device credential for non-loyalty cards; it
     * queues the job and shows loading, which a later event handler has to hide.
     */
    private void submitCardPayment() {
        if (requiresNetwork()) {
            // The amount is the base plus base times interest rate, turned into a String; e.g.
            // amount 1000 and rate 0.05 give 1000 + 50 = 1050.0, sent as "1050.0" together with
            // the card id.
            jobManager.addJobInBackground(new ChallengeDefaultJob(String.format(Locale.ENGLISH, "%s", String.valueOf(paymentSummary.getAmount() + (paymentSummary.getInterestRate() * paymentSummary.getAmount()))), selectedCard.getCardId()));
            showLoading();
        } else {
            showSnackbar(amountText, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * defaultAmount is the 0.00 handed to the payment sheet as its selected amount.
     */
    private final double defaultAmount = 0.00;
    private final int defaultCode = 0;
    private final String defaultText = "";
    private final boolean defaultFlag = true;

    /**
     * Camera mode needs both storage write and camera, gallery mode only storage write. Granted
     * permissions open the picker at once; if the system says a rationale should be shown, a
     * dialog offers the app settings instead; otherwise a runtime request goes out with code 9 for
     * camera or 10 for gallery.
     */
    private void requestMediaPermissions() {
        if (pickerMode == 1) {
            String[] permissions = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
            };
            if (PermissionUtils.hasPermissions(this, permissions)) {
                launchCameraIntent();
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
                shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                showPermissionDialog(this, getString(R.string.permission_required), getString(R.string.allow_both_permisions), getString(R.string.go_to_settings), new ConfirmListener() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onConfirm() {
                        openAppSettings();
                    }
                });
            } else {
                PermissionUtils.requestPermissions(this, permissions, 9);
            }
        } else {
            if (PermissionUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                openGalleryPicker();
            else if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(this, getString(R.string.permission_required), getString(R.string.allow_gallery), getString(R.string.go_to_settings), new ConfirmListener() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onConfirm() {
                        openAppSettings();
                    }
                });
            } else {
                String[] permissions = new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
                PermissionUtils.requestPermissions(this, permissions, 10);
            }
        }

    }

    /**
     * Runs when the verify result asks for a challenge payment; MpgSessionJob2 receives only the
     * card prefix.
     */
    private void submitChallengePayment() {
        if (requiresNetwork()) {
            jobManager.addJobInBackground(new MpgSessionJob2(selectedCard.getPrefix()));
            showLoading();
        } else {
            showSnackbar(amountText, getString(R.string.no_internet_connetion));
        }
    }

    private void openGalleryPicker() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select File"), 18);
    }

    /**
     * Wrapped in runOnUiThread so that on the no-network branch hideLoading and the snackbar touch
     * views on the main thread, whatever thread calls this. scheduleNum is sent as its decimal
     * string, e.g. 7 becomes "7", along with the stored selectedAmount.
     */
    private void submitEChannellingPayment(final String selectedCard, final String otp, final String cvv, final int scheduleNum) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (requiresNetwork()) {
                    jobManager.addJobInBackground(new PayLoanInstallmentJob(selectedCard, otp, cvv, String.valueOf(scheduleNum), selectedAmount));
                } else {
                    hideLoading();
                    showSnackbar(amountText, getString(R.string.no_internet_connetion));
                }
            }
        });

    }

    private void replaceFragment(Fragment fragment, @IdRes int containerViewId, boolean addToBackStack, String tag) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(containerViewId, fragment);
            // Only when addToBackStack is true is the transaction put on the back stack, under
            // the tag.
            if (addToBackStack)
                transaction.addToBackStack(tag);

            // commit can throw, e.g. IllegalStateException once state has been saved; the catch
            // only prints it, so the fragment is then simply not shown.
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onProceed() {
        // Opens the image source dialog; its camera or gallery choice returns through
        // onCameraSelected or onGallerySelected.
        ImageCaptureMethodDialog.newInstance().show(getSupportFragmentManager(), "show_image_capture_fragment");
    }

    @Override
    public void setTabSelected(boolean isTabSelected) {

    }

    /**
     * Each part keeps the text before the first dash of a random UUID, i.e. its first eight hex
     * digits, e.g. "3f2a9c1e" from "3f2a9c1e-7b4d-...". After that, paymentReference, pointsAmount
     * and currencyCode fill the first three parameters of sendPaymentRequest in that order.
     */
    private void startPaymentSession() {
        uuidPartOne = UUID.randomUUID().toString();
        uuidPartOne = uuidPartOne.substring(0, uuidPartOne.indexOf("-"));
        uuidPartTwo = UUID.randomUUID().toString();
        uuidPartTwo = uuidPartTwo.substring(0, uuidPartTwo.indexOf("-"));
        deviceFingerprint = CryptoUtils.generateTimestamp();
        sendPaymentRequest(paymentReference, pointsAmount, currencyCode, deviceFingerprint, selectedCard.getPrefix());
    }

    private final ArrayList<Object> pendingEvents = new ArrayList<>();
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            // Only a push_intent_data extra that is a ProfileUpdate or an AccountInfo shows a
            // banner, and other intents are ignored. Both cases anchor a NotificationHelper banner
            // to amountText, colour it app blue and show it, with the profile address or the
            // account name as its text.
            if (intent.getExtras() != null) {
                if (intent.getSerializableExtra("push_intent_data") != null) {
                    if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                        ProfileUpdate profileUpdate = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                        NotificationHelper.getInstance();
                        CustomFontTextView anchorView = amountText;
                        EChannellingUpcomingAppointmentActivity activity = EChannellingUpcomingAppointmentActivity.this;
                        int duration = NotificationHelper.DURATION_DEFAULT;
                        String message = profileUpdate.getAddress();
                        int style = NotificationHelper.TYPE_DEFAULT;
                        NotificationHelper.make(anchorView, activity, duration, message, style);
                        NotificationHelper.getInstance().getView().setBackgroundColor(EChannellingUpcomingAppointmentActivity.this.getResources().getColor(R.color.app_color_blue));
                        NotificationHelper.getInstance().show();
                    } else {
                        if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                            AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                            NotificationHelper.getInstance();
                            CustomFontTextView anchorView = amountText;
                            EChannellingUpcomingAppointmentActivity activity = EChannellingUpcomingAppointmentActivity.this;
                            int duration = NotificationHelper.DURATION_DEFAULT;
                            String message = accountInfo.getAccountName();
                            int style = NotificationHelper.TYPE_DEFAULT;
                            NotificationHelper.make(anchorView, activity, duration, message, style);
                            NotificationHelper.getInstance().getView().setBackgroundColor(EChannellingUpcomingAppointmentActivity.this.getResources().getColor(R.color.app_color_blue));
                            NotificationHelper.getInstance().show();
                        }

                    }
                }
            }
        }
    };


    /**
     * The drawer's back action closes this screen, unlike the system back button, which does
     * nothing here.
     */
    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onPasswordCancelled(Boolean useChallenge) {

    }

    /**
     * Opens the drawer from the right edge.
     */
    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Stores the password, then splits on useChallenge. When false it shows loading and sends
     * non-loyalty cards to submitCardPayment, while loyalty cards get no job here. When true it
     * pays the first instalment of paymentSummary directly.
     */
    @Override
    public void onPasswordEntered(String password, Boolean useChallenge) {
        verificationCode = password;

        if (!useChallenge) {
            showLoading();

            if (!selectedCard.isLoyaltyPoints()) {
                submitCardPayment();
            }
        } else {
            submitEChannellingPayment(selectedCard.getCardId(), verificationCode, securityCode, paymentSummary.getInstallments().get(0).getId());
        }


    }

    @Override
    public void onNotificationsUpdated() {
        // Entries are separated by "\n \n", and the length check keeps an empty string at 0, since
        // splitting "" would give one element; e.g. "A\n \nB" counts 2. The drawer item at the
        // fixed position is removed and rebuilt with the new count, but only if the drawer view
        // exists.
        String notifications = preferences.getString("in_app_notifications", "");
        int count = 0;
        if (notifications.length() > 0) {
            count = notifications.split("\n \n").length;
        }
        if (drawerPlaceHolderView != null) {
            drawerPlaceHolderView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerPlaceHolderView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, count));
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a confirmed (RESULT_OK) device credential continues. The loyalty check reads the
        // IS_LOYALTY preference that confirmPayment committed before starting the prompt.
        if (requestCode == AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                if (!preferences.getBoolean(AppConstants.IS_LOYALTY, false)) {
                    submitCardPayment();
                }
            }
        } else if (requestCode == 68 || requestCode == 71) {
            if (paymentMethodsFragment != null) {
                paymentMethodsFragment.loadPaymentOptions(true);
            }
        }


        // Independent of the chain above: code 1 is the payment result screen. On OK the stored
        // ongoing-loan details are cleared with a synchronous commit, OK is passed back to the
        // caller and this screen closes.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                preferencesEditor.putString(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS, null);
                preferencesEditor.commit();
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen.
    }

    /**
     * Dispatches on the host value, compared case-insensitively, and a null host falls through to
     * the last branch. The rejected, blacklisted, failure and fallback branches also remove
     * IS_CUSTOM_VALUE_RELOAD.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckVerifyTransactionWebJobCompletedEvent(ConnectionSettings event) {

        verifyTransactionResult = event;

        if (event.getHost() != null && event.getHost().equalsIgnoreCase(AppConstants.CHALLENGE_PAYMENT)) {
            submitChallengePayment();
        } else if (event.getHost() != null && event.getHost().equalsIgnoreCase(AppConstants.PROCEED)) {
            submitEChannellingPayment(selectedCard.getCardId(), verificationCode, securityCode, paymentSummary.getInstallments().get(0).getId());
        } else if (event.getHost() != null && event.getHost().equalsIgnoreCase(AppConstants.PAYMENT_REQUEST_REJECTED)) {
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
            hideLoading();
            // The payment blocked screen opens on top and this activity stays, unlike the
            // blacklisted branch, which finishes it.
            startActivity(new Intent(this, PaymentsBlockedActivity.class));
        } else if (event.getHost() != null && event.getHost().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
            hideLoading();
            startActivity(new Intent(this, UserBlockedActivity.class));
            finish();
        } else if (event.getHost() != null && event.getHost().equalsIgnoreCase(AppConstants.FAILURE)) {
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
            hideLoading();
            showErrorDialog(this, null, getString(R.string.default_error_message), "Ok", null, null, false, 0, false, 0L, false);
        } else {
            // The fallback shows the event's mode text, or the default message when mode is empty;
            // e.g. mode "" gives default_error_message.
            hideLoading();
            showErrorDialog(this,
                    null,
                    !event.getMode().equalsIgnoreCase("") ? event.getMode() : getString(R.string.default_error_message),
                    "Ok",
                    null,
                    null,
                    false,
                    0,
                    false,
                    0,
                    false);

            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_echannelling_upcoming_appointment);

        // Registered here and unregistered in onDestroy, so banners can appear for the whole life
        // of the activity, including while it is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver,
                new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

        submitButton = findViewById(R.id.btnSubmit);
        cancelButton = findViewById(R.id.btnCancel);

        doctorNameText = findViewById(R.id.tvDoctorName);
        hospitalNameText = findViewById(R.id.tvHospitalName);
        appointmentNumberText = findViewById(R.id.tvAppointmentNumber);
        dateTimeText = findViewById(R.id.tvDateTime);
        patientNameText = findViewById(R.id.tvPatientName);
        contactText = findViewById(R.id.tvContact);
        amountText = findViewById(R.id.tvAmount);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (getIntent().getExtras() != null) {
            try {
                // DATA must hold a JSON object with an eChannellingAppointment object. A missing
                // key or malformed JSON throws JSONException, caught below, and the text views
                // then stay as the layout defines them, because every setText comes after all the
                // fields are read.
                JSONObject jsonObject = new JSONObject(getIntent().getExtras().getString("DATA"));

                JSONObject eChannellingJsonObject = jsonObject.getJSONObject("eChannellingAppointment");

                String amount = eChannellingJsonObject.getString("amountInPoints");
                String patientName = eChannellingJsonObject.getString("patientTitle") + " " + eChannellingJsonObject.getString("patientName");
                String contact = eChannellingJsonObject.getString("telephoneNo");
                // amountInPoints is divided by 100 and shown with two decimals; e.g. "12550"
                // becomes "125.50".
                String fee = String.format(Locale.ENGLISH, "%.2f", Double.parseDouble(amount) / 100);
                String appointmentNo = eChannellingJsonObject.getString("patientNo");
                String doctorName = eChannellingJsonObject.getString("doctorName");
                String hospitalName = eChannellingJsonObject.getString("hospitalName");
                // appointmentDate is read as a long and formatted by CryptoUtils.formatDate.
                String dateTime = CryptoUtils.formatDate(eChannellingJsonObject.getLong("appointmentDate"));

                doctorNameText.setText(doctorName);
                hospitalNameText.setText(hospitalName);
                // A char plus a String concatenates, so "12" is shown as "#12".
                appointmentNumberText.setText('#' + appointmentNo);
                dateTimeText.setText(dateTime);
                patientNameText.setText(getResources().getString(R.string.patient_name) + ": " + patientName);
                contactText.setText(getResources().getString(R.string.contact_number) + ": " + contact);
                amountText.setText(getResources().getString(R.string.amount) + ": " + getResources().getString(R.string.lkr) + " " + fee);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        drawerPlaceHolderView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        // The drawer menu fragment goes into container_view without a back-stack entry.
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");

        setupNavigationDrawer(drawerPlaceHolderView, drawerLayout);
        setTabSelectionListener(this);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Saved card details from preferences, or null when none are saved, go to the
                // sheet as its reference, together with fixed codes and an empty ItemInfo.
                String cardDetails = preferences.getString(AppConstants.USER_CARD_DETAILS, null);

                showPaymentMethodsFragment(pointsAmount, cardDetails, "118", "118", "0000", defaultAmount,
                        new ItemInfo());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreatePaymentGatewaySessionWebJobCompletedEvent(CreatePaymentGatewaySessionEvent event) {
        // On success the session id is stored and sent with the card id and prefix to
        // UpdateSessionJob, and loading stays visible for the next step. Every other outcome hides
        // loading first.
        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            paymentReference = event.getSessionId();
            jobManager.addJobInBackground(new UpdateSessionJob(paymentReference, selectedCard.getCardId(), selectedCard.getPrefix()));
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            hideLoading();
            startActivity(new Intent(this, UserBlockedActivity.class));
            finish();
        } else if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            hideLoading();
            // openMaintenance gets an empty message.
            openMaintenance("");
        } else {
            hideLoading();
            showErrorDialog(this, null, getString(R.string.transaction_failed_error), "Ok", null, new DialogCallback() {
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
        // Matches the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }

    /**
     * Has no threadMode, so EventBus calls it on the posting thread; runOnUiThread moves
     * hideLoading to the main thread.
     */
    @Subscribe
    public void onGetLoanTermsAndConditionsListWebJobCompletedEvent(EmptyPayload event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoanPayLoanInstalmentByCardWebJobCompletedEvent(final LoanInstalmentCardPaymentEvent event) {

        // Waits 2000 ms on the main looper before acting, with loading still shown. Success opens
        // the result screen with request code 1, handled in onActivityResult; otherwise the event
        // message is shown if it is non-empty, else the default message.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideLoading();

                if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                    Intent intent = new Intent(EChannellingUpcomingAppointmentActivity.this, LoanInstallmentPaymentResultActivity.class);
                    intent.putExtra("SUCCESS", true);
                    intent.putExtra("AMOUNT", pointsAmount);
                    intent.putExtra("PRODUCT_TYPE", "118");
                    startActivityForResult(intent, 1);
                } else if (event.getMessage().length() > 0) {
                    showErrorDialog(EChannellingUpcomingAppointmentActivity.this, null, event.getMessage(), "Ok", null, null, false, 0, false, 0, false);
                } else {
                    showErrorDialog(EChannellingUpcomingAppointmentActivity.this, null, getString(R.string.default_error_message), "Ok", null, null, false, 0, false, 0, false);
                }

            }
        }, 2000L);
    }

    /**
     * EventBus registration is tied to onStart and onStop, so job events posted while the activity
     * is stopped are not delivered here. Any error from register, such as a repeated registration,
     * is swallowed.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable th) {
            // ignore
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateMPGSessionWebJobCompletedEvent(SingleText event) {
        hideLoading();
        // A SingleText of SUCCESS moves on to startPaymentSession; loading is hidden first in
        // either case.
        if (event.getText().equalsIgnoreCase(AppConstants.SUCCESS)) {
            startPaymentSession();
        } else {
            showErrorDialog(this, null, getString(R.string.default_error_message), "Ok", null, null, false, 0, false, 0L, false);
        }
    }

    @Override
    public void applyPromo() {
    }

    @Override
    public void onGallerySelected() {
        requestGalleryPermission();
    }

    /**
     * The camera and gallery requests both set pickerMode before the shared permission check that
     * reads it.
     */
    public void requestCameraPermission() {
        pickerMode = 1;
        requestMediaPermissions();
    }

    @Override
    public void onCameraSelected() {
        requestCameraPermission();
    }

    public void requestGalleryPermission() {
        pickerMode = 2;
        requestMediaPermissions();
    }

    @Override
    public void showAddCard() {
        // Add card opens only when isScreenLockSet() is true, with AMOUNT "1" and request code 68.
        if (isScreenLockSet()) {
            Intent intent = new Intent(this, AddCargillsCardActivity.class);
            intent.putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
            intent.putExtra("AMOUNT", "1");
            startActivityForResult(intent, 68);
        }
    }

    @Override
    public void showAddAccount() {
        Intent intent = new Intent(this, AddBankAccountCargillsActivity.class);
        intent.putExtra(AppConstants.IS_FROM, AppConstants.PROFILE_FRAGMENT);
        startActivityForResult(intent, 71);
    }

    @Override
    public void confirmPayment(PaymentCard selectedCard, String promoCode, double selectedAmount) {

        // Stores the amount and card for later steps, then asks for identity. Security option 1
        // shows the in-app password dialog. Otherwise a secure keyguard launches the device
        // credential prompt, after the card id and loyalty flag are committed for
        // onActivityResult. With no secure lock, the delete_all_payment_options_for_user flag may
        // queue DeleteAllPaymentMethodsJob, and an error says device security is mandatory.
        this.selectedAmount = selectedAmount;
        this.selectedCard = selectedCard;
        if (preferences.getInt(AppConstants.USER_SECURITY_OPTION, 0) == 1) {
            FragmentManager fm = getSupportFragmentManager();
            EnterPasswordDialogFragment passwordDialogFragment = EnterPasswordDialogFragment.newInstance("", "", false);
            passwordDialogFragment.show(fm, "enter_acount_password_dialog_fragment");
        } else {
            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (km.isKeyguardSecure()) {
                preferencesEditor.putString(AppConstants.SELECTED_CARD_ID, selectedCard.getCardId());
                preferencesEditor.putBoolean(AppConstants.IS_LOYALTY, selectedCard.isLoyaltyPoints());
                preferencesEditor.commit();
                Intent i = km.createConfirmDeviceCredentialIntent(getString(R.string.password_confirmation), getString(R.string.password_pin_confirmation));
                startActivityForResult(i, AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE);
            } else {
                if (preferences.getBoolean("delete_all_payment_options_for_user", false)) {
                    jobManager.addJobInBackground(new DeleteAllPaymentMethodsJob());
                }

                showErrorDialog(this, "", getResources().getString(R.string.device_security_is_mandatory), getResources().getString(R.string.ok), "", null, false, 0, false, 0, false);
            }
        }
    }

    /**
     * Shows a non-cancelable dialog explaining a required permission, with a confirm and a cancel button.
     */
    protected void showPermissionDialog(Context context, String message, String body, String btnOKText, ConfirmListener confirmListener) {
        // A null title is left unset, giving a body-only dialog. Confirm calls the listener before
        // cancelling the dialog, while cancel closes it first and then calls onCancel. The
        // listener is called without a null check, so callers must pass one.
        alertDialogBuilder = new AlertDialog.Builder(context);

        if (message != null) {
            alertDialogBuilder.setTitle(message);
        }

        alertDialogBuilder
                .setMessage(body)
                .setCancelable(false)
                .setPositiveButton(btnOKText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        confirmListener.onConfirm();
                        dialog.cancel();
                    }
                })

                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        confirmListener.onCancel();
                    }
                });

        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }


}
