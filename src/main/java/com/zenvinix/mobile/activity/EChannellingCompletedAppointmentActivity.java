/*
 * Shows a finished e-channelling appointment read from the launching intent's DATA JSON, collects
 * a star rating, doctor and hospital thumbs feedback and a comment, and queues an
 * AppointmentRateJob whose outcome arrives as a NameHolder2 EventBus event. Click handlers write
 * the shared rating and feedback fields, then redraw the thumbs icons and re-check whether submit
 * may be enabled. The screen also hosts the drawer menu, in-app push banners through a local
 * broadcast receiver, camera and gallery permission flows, and a card and loan-instalment payment
 * chain that queues challenge, 3DS and instalment jobs and reacts to their events. EventBus
 * subscribers here only receive events between onStart and onStop.
 */
package com.zenvinix.mobile.activity;

import app.jobs.AppointmentRateJob;
import app.jobs.ChallengeDefaultJob;
import app.jobs.PayLoanInstallmentJob;
import app.jobs.ThreeDsAuthJob;

import android.Manifest;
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
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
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
import app.events.LoanInstalmentCardPaymentEvent;
import app.events.NameHolder2;
import app.events.SingleText;
import notification.NotificationHelper;
import listeners.ConfirmListener;
import app.model.AccountInfo;
import app.model.HospitalListAdapter;
import app.model.PaymentCard;
import app.model.ProfileUpdate;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontEditText;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.Locale;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class EChannellingCompletedAppointmentActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, ImageCaptureMethodDialog.ImageSourceListener, LoanImageGuideDialog.LoanImageGuideListener, EnterPasswordDialogFragment.OnEnterPasswordInteractionListener {

    private static final String TAG = EChannellingCompletedAppointmentActivity.class.getSimpleName();
    private PlaceHolderView placeHolderView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;
    /**
     * Fixed zero amount kept alongside the payment state.
     */
    private final double defaultAmount = 0.0;
    private AlertDialog.Builder alertDialogBuilder;
    private AlertDialog alertDialog;
    private String password = "";
    private PaymentCard paymentCard;
    /**
     * Holds the most recent ConnectionSettings event; it is overwritten on each delivery before
     * any branch is taken.
     */
    private ConnectionSettings verifyEvent;
    private HospitalListAdapter loanApplication;
    private String loanInstallmentId = "";
    /**
     * Chooses the branch in requestImagePermission: 1 takes the camera path, any other value takes
     * the gallery path. It is set by captureFromCamera and pickFromGallery just before the
     * permission check.
     */
    private int pendingAction = 0;
    private String orderId = "";
    private String requestId = "";
    private String secondRequestId = "";
    private String clientToken = "";
    private String currency = "LKR";
    private final int defaultCount = 0;
    /**
     * Payment amount for startPaymentAuth and the instalment result screen. It is separate from
     * the local amount in onCreate, which only formats the appointment fee for display.
     */
    private String amount = "100";
    private final String defaultReference = "";
    private final boolean defaultFlag = true;
    private final double defaultBalance = 0.0;
    PaymentMethodsFragment paymentMethodsFragment;

    /**
     * Doctor feedback: 0 means nothing chosen yet, 1 thumbs up, 2 thumbs down. updateThumbsIcons
     * and updateSubmitButton both read it.
     */
    private int doctorFeedback = 0;
    /**
     * Hospital feedback, with the same 0, 1, 2 encoding as doctorFeedback.
     */
    private int hospitalFeedback = 0;
    /**
     * Stays 0 if the intent carries no extras or the JSON cannot be parsed, and is sent as is with
     * the rating.
     */
    private int appointmentId = 0;
    /**
     * Whole-star rating as text, written by the rating bar listener and sent on submit.
     */
    private String rating = "0";

    /**
     * Compared case-insensitively with "home" to decide whether leaving this screen opens the
     * advanced search screen or only returns to the caller.
     */
    private String fromSource = "";

    private CustomFontButton submitButton;

    private CustomFontEditText commentEditText;

    private RatingBar ratingBar;

    private AppCompatImageView hospitalThumbsUpView, hospitalThumbsDownView, doctorThumbsUpView, doctorThumbsDownView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_echannelling_completed_appointment);

        // Registered here and unregistered in onDestroy, so push banners can appear for the whole
        // life of the activity, not just while it is started.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

        commentEditText = findViewById(R.id.tvComment);

        submitButton = findViewById(R.id.btnSubmit);

        ratingBar = findViewById(R.id.rating_bar);

        doctorNameView = findViewById(R.id.tvDoctorName);

        hospitalNameView = findViewById(R.id.tvHospitalName);

        appointmentNumberView = findViewById(R.id.tvAppointmentNumber);

        dateTimeView = findViewById(R.id.tvDateTime);

        patientNameView = findViewById(R.id.tvPatientName);

        contactView = findViewById(R.id.tvContact);

        amountView = findViewById(R.id.tvAmount);

        hospitalThumbsUpView = findViewById(R.id.ivHospitalThumbsUp);
        doctorThumbsUpView = findViewById(R.id.ivDoctorThumbsUp);
        hospitalThumbsDownView = findViewById(R.id.ivHospitalThumbsDown);
        doctorThumbsDownView = findViewById(R.id.ivDoctorThumbsDown);

        // Without extras nothing is parsed; the labels keep their layout text and appointmentId
        // stays 0.
        if (getIntent().getExtras() != null) {
            try {
                if (getIntent().getExtras().getString("from") != null) {
                    fromSource = getIntent().getExtras().getString("from");
                }
                // The "from" extra is read before the JSON, so fromSource is kept even when the
                // parse below throws.
                JSONObject jo = new JSONObject(getIntent().getExtras().getString("DATA"));

                jo = jo.getJSONObject("eChannellingAppointment");

                appointmentId = jo.getInt("id");

                // The fee arrives in hundredths as a string: "12550" becomes 125.5 and is shown as
                // "125.50" after the two-decimal format below.
                double amountValue = Double.parseDouble(jo.getString("amountInPoints")) / 100;

                String patientName = jo.getString("patientTitle") + " " + jo.getString("patientName");

                String telephoneNo = jo.getString("telephoneNo");

                // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale.
                String amount = String.format(Locale.ENGLISH, "%.2f", amountValue);

                String appointmentNumber = jo.getString("patientNo");

                String doctorName = jo.getString("doctorName");
                String hospitalName = jo.getString("hospitalName");

                String appointmentDate = CryptoUtils.formatDate(jo.getLong("appointmentDate"));

                doctorNameView.setText(doctorName);

                hospitalNameView.setText(hospitalName);

                appointmentNumberView.setText(getString(R.string.apt_no) + " " + appointmentNumber);

                dateTimeView.setText(appointmentDate);

                patientNameView.setText(patientName);

                contactView.setText(telephoneNo);

                amountView.setText(getResources().getString(R.string.lkr) + " " + amount);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // The cast truncates, so a bar value of 3.5 is stored as "3".
                EChannellingCompletedAppointmentActivity.this.rating = String.valueOf((int) rating);
                updateSubmitButton();
            }
        });

        hospitalThumbsUpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each thumbs click overwrites one feedback field, then redraws both icon pairs
                // and re-checks submit, so up and down behave as a two-way toggle per target.
                hospitalFeedback = 1;
                updateThumbsIcons();
                updateSubmitButton();

            }
        });

        hospitalThumbsDownView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hospitalFeedback = 2;
                updateThumbsIcons();
                updateSubmitButton();

            }
        });

        doctorThumbsUpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doctorFeedback = 1;
                updateThumbsIcons();
                updateSubmitButton();

            }
        });

        doctorThumbsDownView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doctorFeedback = 2;
                updateThumbsIcons();
                updateSubmitButton();

            }
        });

        placeHolderView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        // Drawer menu fragment placed into container_view without a back stack entry, so the back
        // stack never holds it.
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);

        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");

        setupNavigationDrawer(placeHolderView, drawerLayout);

        hideKeyboardFromFocus(this);

        // Draws the initial all-deselected icons, since both feedback values start at 0.
        updateThumbsIcons();

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the comment text at click time; an empty comment is sent as an empty
                // string.
                submitRating(appointmentId, rating, commentEditText.getText().toString(), doctorFeedback, hospitalFeedback);
            }
        });

        // Starts the button disabled, because no rating or feedback has been chosen yet.
        updateSubmitButton();
    }

    /**
     * Queues a challenge for the loan total plus interest computed as amount plus rate times
     * amount, then shows loading until a result event hides it. With amount 1000 and rate 0.1 the
     * string sent is "1100.0". Requires loanApplication and paymentCard to be set.
     */
    private void requestChallenge() {
        if (requiresNetwork()) {
            jobManager.addJobInBackground(new ChallengeDefaultJob("" + (loanApplication.getAmount() + loanApplication.getInterestRate() * loanApplication.getAmount()), paymentCard.getCardId()));

            showLoading();
        } else {
            showSnackbar(amountView, getString(R.string.no_internet_connetion));
        }
    }

    private void requestImagePermission() {

        // The camera path needs both storage and camera permission; if either one is missing the
        // whole pair is asked for again.
        if (pendingAction == 1) {
            String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

            if (PermissionUtils.hasPermissions(this, permissions)) {
                openCamera();
            } else {
                // We do not have this permission. Let's ask the user
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
                        || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    String dialogTitle = getString(R.string.permission_required);
                    String dialogMessage = getString(R.string.allow_both_permisions);
                    String buttonText = getString(R.string.go_to_settings);
                    ConfirmListener confirmListener = new ConfirmListener() {
                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onConfirm() {

                            openAppSettings();
                        }
                    };

                    showConfirmDialog(this, dialogTitle, dialogMessage, buttonText, confirmListener);

                } else {
                    // Request code 9 identifies the camera permission request in the permission
                    // result.
                    PermissionUtils.requestPermissions(this, permissions, 9);
                }

            }
        } else {
            // The gallery path only needs write-storage permission.
            if (PermissionUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                openImagePicker();
            } else {
                boolean showRationale = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);

                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

                if (!showRationale) {
                    // Request code 10 identifies the gallery permission request; note the branch
                    // order here is reversed from the camera path, checking for no rationale
                    // first.
                    PermissionUtils.requestPermissions(this, permissions, 10);
                } else {
                    String dialogTitle = getString(R.string.permission_required);
                    String dialogMessage = getString(R.string.allow_gallery);
                    String buttonText = getString(R.string.go_to_settings);
                    ConfirmListener confirmListener = new ConfirmListener() {
                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onConfirm() {

                            openAppSettings();
                        }
                    };

                    showConfirmDialog(this, dialogTitle, dialogMessage, buttonText, confirmListener);
                }
            }

        }
    }

    /**
     * Submit is enabled only when the rating bar is above zero and both doctor and hospital
     * feedback have been chosen; the background drawable is switched together with the enabled
     * state so the look matches.
     */
    private void updateSubmitButton() {
        if (ratingBar.getRating() > 0 && doctorFeedback > 0 && hospitalFeedback > 0) {
            submitButton.setEnabled(true);
            submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        } else {
            submitButton.setEnabled(false);
            submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }
    }

    private void openImagePicker() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The chooser result returns under request code 18.
        startActivityForResult(Intent.createChooser(intent, "Select File"), 18);
    }

    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The capture result returns under request code 17.
        startActivityForResult(intent, 17);
    }

    public void captureFromCamera() {

        pendingAction = 1;
        requestImagePermission();
    }

    @Override
    public void onProceed() {
        // Opens the camera or gallery chooser; its choice comes back through onCameraSelected or
        // onGallerySelected.
        ImageCaptureMethodDialog.newInstance().show(getSupportFragmentManager(), "show_image_capture_fragment");
    }

    public void pickFromGallery() {

        pendingAction = 2;

        requestImagePermission();
    }

    /**
     * Builds a non-cancelable dialog, so the user must press one of the two buttons. The title is
     * skipped when null. The positive button runs onConfirm before closing, the negative button
     * closes before running onCancel. The built dialog is kept in alertDialog.
     */
    protected void showConfirmDialog(Context context, String title, String message, String positiveButtonText, final ConfirmListener confirmDialogListener) {
        String heading;
        String description;
        String positiveButton;

        alertDialogBuilder = new AlertDialog.Builder(context);

        if (title != null) {
            heading = title;
            alertDialogBuilder.setTitle(heading);
        }
        description = message;

        positiveButton = positiveButtonText;
        alertDialogBuilder.setMessage(description)
                .setCancelable(false)
                .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        confirmDialogListener.onConfirm();
                        dialog.cancel();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        confirmDialogListener.onCancel();
                    }
                });

        alertDialog = alertDialogBuilder.create();

        // show alert
        alertDialog.show();

    }

    /**
     * Labels filled from the appointment JSON in onCreate; amountView also anchors snackbars and
     * push banners.
     */
    private CustomFontTextView doctorNameView, hospitalNameView, appointmentNumberView, dateTimeView, patientNameView, contactView, amountView;

    @Override
    public void onBackClicked() {
        // When opened from home, leaving goes to the advanced search screen; otherwise the
        // activity just finishes back to its caller.
        if (fromSource.equalsIgnoreCase("home")) {
            Intent intent = new Intent(this, EChannellingAdvancedSearchActivity.class);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onDrawerClicked() {
        // The drawer slides in from the right edge.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onPasswordCancelled(Boolean fromCard) {

    }

    /**
     * Stores the password for later instalment calls. A non-card flow shows loading and asks for a
     * challenge only when the card's points are not refunded, otherwise loading stays shown with
     * no job queued. A card flow pays the first instalment directly, so installments must not be
     * empty.
     */
    @Override
    public void onPasswordEntered(String pass, Boolean isCard) {

        password = pass;

        if (!isCard) {
            showLoading();

            if (!paymentCard.isRefundedPoints()) {
                requestChallenge();
            }

        } else {
            submitInstallmentPayment(paymentCard.getCardId(), password, loanInstallmentId, loanApplication.getInstallments().get(0).getId());
        }
    }

    private void submitInstallmentPayment(String cardId, String pass, String appId, int id) {
        // Posted to the UI thread because hideLoading and the snackbar touch views, whatever
        // thread the caller is on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (requiresNetwork()) {

                    // The instalment id and numeric installment id are passed as strings, with a
                    // fixed 0.0 as the last argument.
                    jobManager.addJobInBackground(new PayLoanInstallmentJob(cardId, pass, appId, "" + id, 0.0));

                } else {
                    hideLoading();
                    showSnackbar(amountView, getString(R.string.no_internet_connetion));
                }

            }
        });

    }

    private void submitRating(int appointmentId, String rating, String comment, int doctorFeedBack, int hospitalFeedBack) {
        if (requiresNetwork()) {
            // Loading stays visible until onPostEChannellingRatingWebJobCompletedEvent hides it.
            jobManager.addJobInBackground(new AppointmentRateJob(appointmentId, rating, comment, doctorFeedBack, hospitalFeedBack));

            showLoading();
        } else {
            // Offline, nothing is queued and no loading is shown, so the user can tap submit
            // again.
            showSnackbar(amountView, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * The transaction is added to the back stack, under the name, only when addToBackStack
     * is true. Any exception during the commit is printed and otherwise
     * ignored.
     */
    private void replaceFragment(Fragment fragment, int containerID, boolean addToBackStack, String backStackName) {
        try {

            FragmentTransaction transactionHelper = getSupportFragmentManager().beginTransaction();

            transactionHelper.replace(containerID, fragment);
            if (addToBackStack) {
                transactionHelper.addToBackStack(backStackName);
            }

            transactionHelper.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds two short request ids from the first UUID segment, the eight hex characters before
     * the first dash, and a fresh timestamp token, then starts 3DS authentication. Requires
     * paymentCard to be set for its prefix.
     */
    private void startPaymentAuth() {

        UUID uuId = UUID.randomUUID();

        requestId = uuId.toString();

        requestId = requestId.substring(0, requestId.indexOf('-'));

        uuId = UUID.randomUUID();

        secondRequestId = uuId.toString();

        secondRequestId = secondRequestId.substring(0, secondRequestId.indexOf('-'));

        clientToken = CryptoUtils.generateTimestamp();

        // The arguments are passed by position into submitThreeDsAuth: orderId, amount, currency,
        // clientToken and the card prefix.
        submitThreeDsAuth(orderId, amount, currency, clientToken, paymentCard.getPrefix());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a successful loyalty screen, a challenge is requested only when the stored loyalty
        // flag is false.
        if (requestCode == AppConstants.REQUEST_CODE_LOYALTY) {
            if (resultCode == RESULT_OK) {
                if (!preferences.getBoolean(AppConstants.IS_LOYALTY, false)) {
                    requestChallenge();
                }
            }
        } else if (requestCode == 68 || requestCode == 71) {
            // Request codes 68 and 71 refresh the payment options, but only if the payment methods
            // fragment exists.
            if (paymentMethodsFragment != null) {
                paymentMethodsFragment.loadPaymentOptions(true);
            }
        }

        // Checked separately from the chain above; code 1 is the instalment result screen started
        // after a successful card payment.
        if (requestCode == 1) {

            if (resultCode == RESULT_OK) {
                // Clears the stored ongoing loan details before reporting success to the caller
                // and closing.
                preferencesEditor.putString(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS, null);
                preferencesEditor.commit();
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    private void submitThreeDsAuth(String oid, String newCVV, String userToken, String passwordHash, String prefix) {
        if (requiresNetwork()) {
            jobManager.addJobInBackground(new ThreeDsAuthJob(oid, newCVV, userToken, passwordHash, prefix, false));
        } else {
            hideLoading();
            showSnackbar(amountView, getString(R.string.no_internet_connetion));
        }
    }

    @Override
    public void setTabSelected(boolean value) {

    }

    @Override
    public void onGallerySelected() {
        pickFromGallery();
    }

    @Override
    public void onCameraSelected() {
        captureFromCamera();
    }

    /**
     * The system back action is ignored; leaving the screen goes through onBackClicked.
     */
    @Override
    public void onBackPressed() {}

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckVerifyTransactionWebJobCompletedEvent(ConnectionSettings event) {

        verifyEvent = event;

        // Every branch checks the host for null, so a null host falls through to the last branch.
        // A challenge-payment host leaves loading and the screen unchanged.
        if (event.getHost() != null && event.getHost().equalsIgnoreCase(AppConstants.CHALLENGE_PAYMENT)) {

        } else if (event.getHost() != null && event.getHost().equalsIgnoreCase(AppConstants.PROCEED)) {

            // A proceed host pays the first instalment with the stored card, password and
            // instalment id.
            submitInstallmentPayment(paymentCard.getCardId(), password, loanInstallmentId, loanApplication.getInstallments().get(0).getId());
        } else if (event.getHost() != null && event.getHost().equalsIgnoreCase(AppConstants.PAYMENT_REQUEST_REJECTED )) {
            // Each rejection or failure branch removes the custom reload flag and hides loading
            // before moving on.
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
            hideLoading();
            Intent intent = new Intent(this, PaymentsBlockedActivity.class);
            startActivity(intent);

        } else if (event.getHost() != null && event.getHost().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
            hideLoading();
            Intent intent = new Intent(this, UserBlockedActivity.class);
            startActivity(intent);
            // A blacklisted device or number also finishes this screen, unlike the
            // payments-blocked case, which leaves it on the back stack.
            finish();

        } else if (event.getHost() != null && event.getHost().equalsIgnoreCase(AppConstants.FAILURE)) {
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
            hideLoading();
            showErrorDialog(this, null, getString(R.string.default_error_message), "Ok", null, null, false, 0, false, 0, false);
        } else {
            hideLoading();
            // Any other host shows the event's mode text as the error when it is not empty,
            // otherwise the default message.
            showErrorDialog(this, null, !event.getMode().equalsIgnoreCase("") ? event.getMode() : getString(R.string.default_error_message), "Ok", null, null, false, 0, false, 0, false);
            preferencesEditor.remove("IS_CUSTOM_VALUE_RELOAD");
            preferencesEditor.commit();
        }

    }

    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            int pushType = intent.getIntExtra(AppConstants.PUSH_TYPE, 0);

            // Only ProfileUpdate and AccountInfo payloads show a banner; any other serializable
            // payload, or none, is ignored.
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {

                if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {

                    ProfileUpdate profileUpdate = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    // The banner text is the profile's address, shown with default type and
                    // duration on the app blue background.
                    NotificationHelper.make(amountView, EChannellingCompletedAppointmentActivity.this, NotificationHelper.TYPE_DEFAULT, profileUpdate.getAddress(), NotificationHelper.DURATION_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {

                    AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    NotificationHelper.make(amountView, EChannellingCompletedAppointmentActivity.this, NotificationHelper.TYPE_DEFAULT, accountInfo.getAccountName(), NotificationHelper.DURATION_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                }
            }

        }
    };

    @Override
    protected void onDestroy() {
        // Paired with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        super.onDestroy();
    }

    @Override
    public void onNotificationsUpdated() {

        // Notifications are stored as one string with entries separated by "\n \n": "a\n \nb"
        // counts 2, an empty string counts 0.
        String notifications = preferences.getString("in_app_notifications", "");
        int count = 0;
        if (notifications.length() > 0) {
            String[] notificationsArray = notifications.split("\n \n");
            count = notificationsArray.length;
        }

        if (placeHolderView != null) {
            // The notification row is removed and re-added at the same position so the drawer
            // shows the new count.
            placeHolderView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            placeHolderView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, count));
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        try {

            // Any throwable from registration is swallowed, such as EventBus rejecting a second
            // registration of the same subscriber.
            EventBus.getDefault().register(this);

        } catch (Throwable e) {
        }

    }

    @Override
    public void onStop() {

        super.onStop();

        // Events posted after this point are not delivered to this activity until it is started
        // again.
        EventBus.getDefault().unregister(this);

    }

    /**
     * Runs on the main thread, since it calls hideLoading and shows dialogs. On success it starts
     * 3DS authentication.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateMPGSessionWebJobCompletedEvent(SingleText event) {

        hideLoading();

        // Only a success text starts 3DS authentication; any other text shows the default error.
        if (event.getText().equalsIgnoreCase(AppConstants.SUCCESS)) {
            startPaymentAuth();
        } else {
            showErrorDialog(this, null, getString(R.string.default_error_message), "Ok", null, null, false, 0, false, 0, false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoanPayLoanInstalmentByCardWebJobCompletedEvent(LoanInstalmentCardPaymentEvent event) {

        // Result handling waits two seconds on the main looper before hiding loading and routing.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {

                hideLoading();

                // On success the result screen opens with request code 1, whose OK result later
                // closes this activity in onActivityResult. A failure with a non-empty message
                // shows that message; otherwise the default error is shown.
                if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                    Intent intent = new Intent(EChannellingCompletedAppointmentActivity.this, LoanInstallmentPaymentResultActivity.class);
                    intent.putExtra("SUCCESS", true);
                    intent.putExtra("AMOUNT", amount);
                    intent.putExtra("PRODUCT_TYPE", "118");
                    startActivityForResult(intent, 1);
                } else if (event.getMessage().length() > 0) {
                    showErrorDialog(EChannellingCompletedAppointmentActivity.this, null, event.getMessage(), "Ok", null, null, false, 0, false, 0, false);
                } else {
                    showErrorDialog(EChannellingCompletedAppointmentActivity.this, null, getString(R.string.default_error_message), "Ok", null, null, false, 0, false, 0, false);
                }

            }
        }, 2000L);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostEChannellingRatingWebJobCompletedEvent(NameHolder2 event) {

        hideLoading();

        // On success the screen finishes after either reporting OK to the caller or, when opened
        // from home, opening the advanced search screen.
        if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (!fromSource.equalsIgnoreCase("home")) {
                setResult(RESULT_OK);
            } else {
                Intent intent = new Intent(this, EChannellingAdvancedSearchActivity.class);
                startActivity(intent);
            }
        } else if (event.getName() != null && event.getName().equalsIgnoreCase("mobile_number_or_device_id_blacklisted")) {
            // A blacklisted number or device opens the blocked screen and then also reaches finish
            // below.
            hideLoading();
            Intent intent = new Intent(this, UserBlockedActivity.class);
            startActivity(intent);
        } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            hideLoading();
            // Maintenance and generic failures return early, so this screen stays open and the
            // user can submit again.
            openMaintenance("");
            return;
        } else {
            showErrorDialog(this, null, getString(R.string.default_error_message), "Ok", null, null, false, 0, false, 0, false);
            return;
        }

        finish();
    }

    /**
     * Maps each feedback value to an icon pair: 1 selects thumbs up, 2 selects thumbs down, and
     * any other value, including the starting 0, shows both deselected.
     */
    private void updateThumbsIcons() {

        if (doctorFeedback == 1) {
            doctorThumbsUpView.setImageDrawable(getResources().getDrawable((R.drawable.thumbs_up_selected)));
            doctorThumbsDownView.setImageDrawable(getResources().getDrawable((R.drawable.dislike_deselected)));
        } else  if (doctorFeedback == 2) {
            doctorThumbsUpView.setImageDrawable(getResources().getDrawable((R.drawable.thumbs_up_deselected)));
            doctorThumbsDownView.setImageDrawable(getResources().getDrawable((R.drawable.dislike_selected)));
        } else {
            doctorThumbsUpView.setImageDrawable(getResources().getDrawable((R.drawable.thumbs_up_deselected)));
            doctorThumbsDownView.setImageDrawable(getResources().getDrawable((R.drawable.dislike_deselected)));
        }

        if (hospitalFeedback == 1) {
            hospitalThumbsUpView.setImageDrawable(getResources().getDrawable((R.drawable.thumbs_up_selected)));
            hospitalThumbsDownView.setImageDrawable(getResources().getDrawable((R.drawable.dislike_deselected)));
        } else  if (hospitalFeedback == 2) {
            hospitalThumbsUpView.setImageDrawable(getResources().getDrawable((R.drawable.thumbs_up_deselected)));
            hospitalThumbsDownView.setImageDrawable(getResources().getDrawable((R.drawable.dislike_selected)));
        } else {
            hospitalThumbsUpView.setImageDrawable(getResources().getDrawable((R.drawable.thumbs_up_deselected)));
            hospitalThumbsDownView.setImageDrawable(getResources().getDrawable((R.drawable.dislike_deselected)));
        }

    }
}
