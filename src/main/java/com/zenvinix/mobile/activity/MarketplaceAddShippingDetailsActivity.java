/*
 * Collects a title, delivery address and mobile number plus a fee checkbox, checks them live, and
 * on submit passes the raw texts and checkbox state to a SaveDeliveryDetailsJob. The
 * DeliveryResponse event then either returns RESULT_OK and finishes, or shows an error dialog.
 * Validity is never cached: each focus change, IME Done, checkbox toggle, keyboard change or
 * activity result re-runs validateField on all three inputs through updateSubmitButton. A separate
 * payment path runs from requestCharityFee through the PaySessionResult event to
 * ThreeDSWebViewActivity (request code 8101), whose result in onActivityResult leads to
 * submitShippingDetails. Video picking is gated by requestMediaPermissions, which reads the
 * mediaAction field set just before it is called.
 */
package com.zenvinix.mobile.activity;

import app.jobs.CreateUpdateSessionJob;
import app.jobs.SaveDeliveryDetailsJob;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.github.dhaval2404.imagepicker.ImagePicker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.textfield.TextInputLayout;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import app.events.AddShopResult;
import app.events.DeliveryResponse;
import app.events.KeyLabel;
import app.events.LoanImageUploadEvent;
import app.events.PaySessionResult;

import app.dialog.DrawerMenuFragment;
import app.dialog.EnterPasswordDialogFragment;
import app.dialog.ImageCaptureMethodDialog;
import app.dialog.LoanImageGuideDialog;

import app.callback.DrawerNotificationItem;

import app.model.PaymentCard;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.config.PermissionUtils;

import listeners.ConfirmListener;
import listeners.DialogCallback;

import app.text.SpacingTextWatcher;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MarketplaceAddShippingDetailsActivity extends BaseActivity implements OnMapReadyCallback,
        DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, ImageCaptureMethodDialog.ImageSourceListener, LoanImageGuideDialog.LoanImageGuideListener, BaseActivity.KeyboardVisibilityListener, DatePickerDialog.OnDateSetListener, EnterPasswordDialogFragment.OnEnterPasswordInteractionListener {

    private static final String TAG = MarketplaceAddShippingDetailsActivity.class.getSimpleName();

    // Constants
    private final double defaultRate = 1,minAmount = 0, maxAmount = 0;
    private final int defaultFeeType = 0;
    private final String defaultValue = "", currencyCode = "LKR";
    private final boolean useDefaultFlag = false;

    // UI components
    private TextInputLayout campaignTitleLayout, addressLayout, mobileNumberLayout;
    private LinearLayout sinhalaTitleLayout, tamilTitleLayout, sinhalaDescLayout, tamilDescLayout;
    private LinearLayout campaignTitleErrorLayout, addressErrorLayout,
            titleErrorLayoutOne, titleErrorLayoutTwo, descErrorLayoutOne, descErrorLayoutTwo, mobileNumberErrorLayout;
    private CustomFontButton submitButton;
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog alertDialog;

    // Data
    private PaymentCard userSession;
    /**
     * Filled from a successful PaySessionResult together with orderId and transactionId, and
     * forwarded as extras to ThreeDSWebViewActivity.
     */
    private String sessionId;
    private String orderId;
    private String transactionId;
    /**
     * Set only when a LoanImageUploadEvent reports success.
     */
    private String loanImageUrl;
    /**
     * Its checked state is the fourth argument of SaveDeliveryDetailsJob, and every toggle
     * re-evaluates the submit button.
     */
    private AppCompatCheckBox feeCheckBox;

    //video upload
    private final int videoCaptureRequestCode = 401;
    private final int videoPickRequestCode = 402;
    private String selectedVideoPath = "";
    private String pendingFilePath = "";
    /**
     * Holds the URL from a successful KeyLabel event; it is stored before proceedWithPayment runs.
     */
    private String videoUploadUrl = "";

    // Other
    private int mediaAction;

    private
    CustomFontTextView sinhalaTitleText, tamilTitleText, sinhalaDescText, tamilDescText;


    /**
     * Capture a video using the default video recorder app.
     */
    private void captureVideo() {
        // The recorder's result comes back to onActivityResult under videoCaptureRequestCode
        // (401).
        Intent videoCaptureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        startActivityForResult(videoCaptureIntent, videoCaptureRequestCode);
    }

    /**
     * Hides the loading indicator.
     */
    private void completeVideoSelection() {
        // Called when an AppConstants.REQUEST_CODE result is RESULT_OK and after
        // onPasswordEntered, ending the loading state those flows leave open.
        hideLoading();
    }

    /**
     * Branches on mediaAction: 1, set by requestCameraPermissions, needs camera plus both storage
     * permissions; any other value (2 from requestGalleryPermissions) needs only the two storage
     * ones. If everything is granted, the source dialog opens. If not, and no rationale is due,
     * the system prompt is raised with code 9 or 10; if a rationale is due, a dialog leads to app
     * settings instead. Example: first camera use with nothing granted gives rationale false, so
     * the prompt goes out with code 9.
     */
    private void requestMediaPermissions() {
        // Full required list for camera
        String[] cameraPerms = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };

        if (mediaAction == 1) {
            if (PermissionUtils.hasPermissions(this, cameraPerms)) {
                showMediaSourceDialog();
            } else {
                // One permission needing a rationale is enough to send the user to settings rather
                // than re-prompting.
                boolean showRationale =
                        shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) ||
                                shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                                shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);
                if (!showRationale) {
                    // Code 9 is matched by case 9 in onRequestPermissionsResult, which calls back
                    // into this method after a grant.
                    PermissionUtils.requestPermissions(this, cameraPerms, 9);
                } else {
                    String title = getString(R.string.permission_required);
                    String message = getString(R.string.allow_both_permisions);
                    String positiveText = getString(R.string.go_to_settings);
                    showPermissionDialog(this, title, message, positiveText, new ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            openAppSettings();
                        }

                        @Override
                        public void onCancel() { }
                    });
                }
            }
        } else {
            // Gallery: only storage permissions required
            boolean storageGranted = PermissionUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    && PermissionUtils.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            // Both storage permissions must be held; one of the two alone sends the flow to the
            // prompt or settings branch.
            if (storageGranted) {
                showMediaSourceDialog();
            } else {
                boolean showRationale =
                        shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                                shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);
                String[] storagePerms = {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                };
                if (!showRationale) {
                    // Code 10 is matched by case 10 in onRequestPermissionsResult.
                    PermissionUtils.requestPermissions(this, storagePerms, 10);
                } else {
                    String title = getString(R.string.permission_required);
                    String message = getString(R.string.allow_gallery);
                    String positiveText = getString(R.string.go_to_settings);
                    showPermissionDialog(this, title, message, positiveText, new ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            openAppSettings();
                        }

                        @Override
                        public void onCancel() { }
                    });
                }
            }
        }
    }
    /**
     * Reads the fee from preferences as a string under "charity_campaign_reg_foreign_fee", falling
     * back to "50", and sends it with the card id and token of userSession, which must be non-null
     * here. The outcome comes back as a PaySessionResult event.
     */
    private void requestCharityFee() {
        showLoading();

        // The loading indicator shown above stays up until
        // onCreateAndUpdateSessionFMTWebJobCompletedEvent hides it.
        jobManager.addJobInBackground(new CreateUpdateSessionJob(
                preferences.getString("charity_campaign_reg_foreign_fee","50")
                , userSession.getCardId()
                , userSession.getCardToken()
                , AppConstants.THREE_DS_TYPE_NORMAL));

    }
    // UI update
    private void updateSubmitButton() {
        // isFormValid also shows or clears each field's error, so every call to this method
        // refreshes the error UI as well as the button.
        if (isFormValid()) {
            submitButton.setEnabled(true);
            submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        } else {
            submitButton.setEnabled(false);
            submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }
    }

    // Data handling
    private void proceedWithPayment() {
        // A verified session only shows loading here; an unverified one goes through
        // requestCharityFee and the 3-D Secure flow.
        if (userSession.isVerified()) {
            showLoading();
        } else {
            requestCharityFee();
        }
    }

    // Fragment management
    private void replaceFragment(Fragment fragment, int containerId, boolean addToBackStack, String tag) {

        // Any exception is printed and swallowed, so a failed transaction leaves the container
        // empty without crashing onCreate.
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(containerId, fragment);
            // A back-stack entry, named with tag, is added only when addToBackStack is
            // true.
            if (addToBackStack) {
                fragmentTransaction.addToBackStack(tag);
            }
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupInputFields() {
        // The spacing watcher uses " " with 3 and 6, matching the hint "xxx xxx xxxx": ten digits
        // plus two spaces is 12 characters, which is why the length filter below is 12.
        mobileNumberLayout.getEditText().addTextChangedListener(new SpacingTextWatcher(mobileNumberLayout.getEditText(), " ",3, 6));
        mobileNumberLayout.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
        mobileNumberLayout.getEditText().setHint("xxx xxx xxxx");
        mobileNumberLayout.getEditText().setFilters(new InputFilter[]{CryptoUtils.DIGITS_FILTER, new InputFilter.LengthFilter(12)});
        // The focus flag is ignored, so the field is validated both when it gains and when it
        // loses focus.
        addressLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                validateField(addressLayout);
            }
        });
        mobileNumberLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                validateField(mobileNumberLayout);
            }
        });
        campaignTitleLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                validateField(campaignTitleLayout);
            }
        });
        // Returning false leaves the Done action unconsumed, so the keyboard's default handling
        // still runs after the button update.
        addressLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButton();
                }
                return false;
            }
        });
        mobileNumberLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButton();
                }
                return false;
            }
        });
        campaignTitleLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButton();
                }
                return false;
            }
        });
    }

    // Video selection dialog
    private void showMediaSourceDialog() {
        // The option order must match the switch: index 0 picks from the gallery, index 1 records
        // with the camera.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Action");
        String[] options = {"Select video from gallery", "Record video from camera"};
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        pickVideoFromGallery();
                        break;
                    case 1:
                        captureVideo();
                        break;
                }
            }
        });
        builder.show();
    }

    /**
     * Sends fixed "-2004" values for action and productType, an empty transactionId and
     * goBackToDashboard true; only success, title and sendMoneyType come from the arguments.
     */
    private void openPaymentResult(boolean success, String message, String title, String reason,
                                   boolean sendMoneyType,
                                   Object sendMoneyResult) {
        Intent intent = new Intent(this, PaymentResultActivity.class);
        intent.putExtra("SUCCESS", success);
        intent.putExtra("action", "-2004");
        intent.putExtra("transactionId", "");
        intent.putExtra("accountOrMobileNumber", title);
        intent.putExtra("productType", "-2004");
        intent.putExtra("shouldSaveContact", sendMoneyType);
        intent.putExtra("goBackToDashboard", true);
        // Request code 65 has no branch in onActivityResult, so that result only re-evaluates the
        // submit button.
        startActivityForResult(intent,
                65);
    }

    @Override
    public void setTabSelected(boolean isSelected) {}

    @Override
    public void onGallerySelected() {
        // Goes through requestGalleryPermissions, which sets mediaAction to 2 before the
        // permission check.
        requestGalleryPermissions();
    }

    @Override
    public void onCameraSelected() {
        requestCameraPermissions();
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean visible) {
        updateSubmitButton();
    }

    @Override
    public void onProceed() {
        // Launches ImagePicker with results capped at 1080 by 1080 pixels.
        ImagePicker.Companion.with(this)
                .compress(1024)
                .crop()
                .maxResultSize(1080, 1080)
                .start(102);
    }

    public void requestCameraPermissions() {
        // mediaAction must be set before requestMediaPermissions, which reads it to choose the
        // camera permission set.
        mediaAction = 1;
        requestMediaPermissions();
    }

    public void pickVideoFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, videoPickRequestCode);
    }

    public void requestGalleryPermissions() {
        // Value 2 selects the storage-only branch of requestMediaPermissions.
        mediaAction = 2;
        requestMediaPermissions();
    }

    public void submitShippingDetails() {
        // Reached after a successful 3-D Secure result; it only shows the loading indicator.
        showLoading();
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {}

    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onCancel() {
        hideKeyboardFromFocus(this);
    }

    @Override
    public void onPasswordCancelled(Boolean isFor) {

    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onPasswordEntered(String enteredPassword, Boolean isFor) {


        selectedVideoPath = enteredPassword;
        completeVideoSelection();
    }

    @Override
    public void onNotificationsUpdated() {
        // Counts stored notifications by splitting on "\n \n"; for example "a\n \nb" gives 2.
        String notification = preferences.getString("in_app_notifications", "");
        int size = 0;
        // The length check keeps an empty preference at 0, because splitting an empty string
        // yields one element.
        if (notification.length() > 0) {
            String[] notifications = notification.split("\n \n");
            size = notifications.length;
        }
        // The count is passed into a new DrawerNotificationItem at
        // AppConstants.DRAWER_NOTIFICATION_POSITION, and this is skipped when the drawer view is
        // absent.
        if (drawerView != null) {
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION,
                    new DrawerNotificationItem(this, 8, this, size));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);


        // 8101 is the code used to start ThreeDSWebViewActivity; only a "result" extra equal to
        // AppConstants.SUCCESS, ignoring case, proceeds to submitShippingDetails.
        if (requestCode == 8101 && resultCode == RESULT_OK) {
            if (intent.hasExtra("result")) {
                String response = intent.getStringExtra("result");
                if (!response.equalsIgnoreCase(AppConstants.SUCCESS)
                ) {
                    showErrorDialog(this, null, getString(R.string.default_error_message),
                            getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);

                } else {
                    submitShippingDetails();
                }
            }
            // Returning here keeps the 3-D Secure branch from re-running form validation below.
            return;
        } else {
            if (requestCode == AppConstants.REQUEST_CODE) {
                if (resultCode == Activity.RESULT_OK) {
                    completeVideoSelection();
                }
            } else if (requestCode == 11) {
                // Copies the returned extras into this activity's own launch intent, so later
                // getIntent() reads see them.
                if (resultCode == Activity.RESULT_OK)
                    getIntent().putExtras(intent.getExtras());
            }
        }


        // Every result other than 8101, including 65, 19, 401 and 402, re-evaluates the form.
        updateSubmitButton();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be bound before setupInputFields and updateSubmitButton, since both
        // dereference the layouts; campaignTitleLayout is bound further down but still before
        // those calls.
        setContentView(R.layout.activity_add_shipping_details);

        mobileNumberLayout = findViewById(R.id.tilEtMobileNumber);
        addressLayout = findViewById(R.id.tilEtCondition);
        addressErrorLayout =findViewById(R.id.llError4);

        sinhalaTitleLayout  = findViewById(R.id.llSinhalaTitle);
        tamilTitleLayout  = findViewById(R.id.llTamilTitle);
        sinhalaDescLayout  = findViewById(R.id.llSinhalaTitleDesc);
        tamilDescLayout  = findViewById(R.id.llTamilTitleDesc);
        sinhalaTitleText = findViewById(R.id.tvAddSinhala);
        tamilTitleText = findViewById(R.id.tvAddTamil);
        sinhalaDescText = findViewById(R.id.tvAddSinhalaDesc);
        tamilDescText = findViewById(R.id.tvAddTamilDesc);

        // Each of these four taps hides its prompt text and reveals the matching layout; nothing
        // here hides them again.
        sinhalaTitleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sinhalaTitleText.setVisibility(View.GONE);
                sinhalaTitleLayout.setVisibility(View.VISIBLE);

            }
        });

        tamilTitleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tamilTitleText.setVisibility(View.GONE);
                tamilTitleLayout.setVisibility(View.VISIBLE);

            }
        });

        sinhalaDescText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sinhalaDescText.setVisibility(View.GONE);
                sinhalaDescLayout.setVisibility(View.VISIBLE);

            }
        });

        tamilDescText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tamilDescText.setVisibility(View.GONE);
                tamilDescLayout.setVisibility(View.VISIBLE);

            }
        });

        feeCheckBox = findViewById(R.id.feeCheckBox);
        feeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                updateSubmitButton();
            }
        });
        campaignTitleLayout = findViewById(R.id.tilEtCampaignTitle);
        campaignTitleErrorLayout = findViewById(R.id.llError1);
        titleErrorLayoutOne = findViewById(R.id.llError1_1);
        titleErrorLayoutTwo = findViewById(R.id.llError1_2);
        descErrorLayoutOne = findViewById(R.id.llError2_1);
        descErrorLayoutTwo = findViewById(R.id.llError2_2);
        mobileNumberErrorLayout = findViewById(R.id.llError5);
        submitButton = findViewById(R.id.btnNext);
        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        // Added without a back-stack entry; errors are swallowed inside replaceFragment.
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupNavigationDrawer(drawerView, drawerLayout);
        hideKeyboardFromFocus(this);
        // Clicks only land while updateSubmitButton has enabled the button. The mobile number is
        // sent exactly as typed, spaces included; only validateField strips them.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLoading();
                jobManager.addJobInBackground(new SaveDeliveryDetailsJob(
                                campaignTitleLayout.getEditText().getText().toString(),
                                addressLayout.getEditText().getText().toString(),
                                mobileNumberLayout.getEditText().getText().toString(),
                                feeCheckBox.isChecked()));
            }
        });

        setKeyboardVisibilityListener(this);

        setupInputFields();
        // Runs once on empty fields; validateField passes a null message for zero-length text, so
        // no error text appears at start.
        updateSubmitButton();
    }

    /**
     * On success the session, order and transaction ids are kept and passed to
     * ThreeDSWebViewActivity under 8101, whose result is handled at the top of onActivityResult.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreateAndUpdateSessionFMTWebJobCompletedEvent(PaySessionResult event) {
        hideLoading();
        if (event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            sessionId = event.getSessionId();
            orderId = event.getOrderId();
            transactionId = event.getTransactionId();
            Intent intent = new Intent(this, ThreeDSWebViewActivity.class);
            intent.putExtra("sessionId", sessionId);
            intent.putExtra("transactionId", transactionId);
            intent.putExtra("orderId", orderId);
            intent.putExtra("type", AppConstants.PAYMENT_TYPE);
            startActivityForResult(intent, 8101);
        } else {
            // The error text comes from getOrderId and is used only when it is non-null, non-empty
            // and not the literal "null"; otherwise the default error message is shown.
            String errorMessage = event.getOrderId() != null
                    && !event.getOrderId().equalsIgnoreCase("")
                    && !event.getOrderId().equalsIgnoreCase("null") ? event.getOrderId()
                    : getString(R.string.default_error_message);
            showErrorDialog(this, null, errorMessage,
                    getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoanImageUploadWebJobCompletedEvent(LoanImageUploadEvent event) {
        // Success stores the URL without hiding the loading indicator; only failure hides it and
        // shows a snackbar anchored on the title field.
        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            loanImageUrl = event.getImageName();
        } else {
            hideLoading();
            showSnackbar(campaignTitleLayout, getResources().getString(R.string.image_upload_failed));
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Places a marker at a fixed coordinate and centres the camera on it.
        LatLng sydney = new LatLng(-33.852, 151.211);
        googleMap.addMarker(new MarkerOptions().position(sydney).title("Marker in Sydney"));
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(sydney));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostMarketplaceAddNewShippingAddressWebJobCompletedEvent(DeliveryResponse event) {
        hideLoading();
        // finish() does not destroy the activity immediately, so the field resets and button
        // update after it still run on live views.
        if (event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            setResult(Activity.RESULT_OK);
            finish();
            campaignTitleLayout.getEditText().setText("");
            addressLayout.getEditText().setText("");
            mobileNumberLayout.getEditText().setText("");
            feeCheckBox.setChecked(false);
            updateSubmitButton();

        } else {
            // Falls back to the default error message when the server message is null, empty or
            // the literal "null".
            String errorMessage = event.getMessage() != null
                    && !event.getMessage().equalsIgnoreCase("")
                    && !event.getMessage().equalsIgnoreCase("null") ? event.getMessage()
                    : getString(R.string.default_error_message);
            showErrorDialog(this, null, errorMessage,
                    getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostMarketplaceAddNewShopWebJobCompletedEvent(AddShopResult event) {
        hideLoading();
        // Success opens PaymentResultActivity through openPaymentResult; failure uses the same
        // null, empty or "null" fallback as the delivery handler.
        if (event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            openPaymentResult(true, "", "", "", false, null);
        } else {
            if (event.getMessage() != null && !event.getMessage().equalsIgnoreCase("") && !event.getMessage().equalsIgnoreCase("null")) {
                showErrorDialog(this, null, event.getMessage(), getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
            } else {
                showErrorDialog(this, null, getString(R.string.default_error_message),
                        getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
            }
        }
    }

    private boolean allGranted(int[] grantResults) {
        if (grantResults.length == 0) return false;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /**
     * Code 9 needs every result granted; code 10 checks only grantResults[0]. A grant re-enters
     * requestMediaPermissions, which checks the full set again before opening the source dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 9: {
                if (allGranted(grantResults)) {
                    requestMediaPermissions();
                } else if (permissions.length > 0 && !shouldShowRequestPermissionRationale(permissions[0])) {
                    showErrorDialog(this,
                            getString(R.string.permission_required),
                            getString(R.string.camera_permissions),
                            getString(R.string.go_to_settings),
                            getString(R.string.cancel),
                            new DialogCallback() {
                                @Override
                                public void onPositiveClick() {
                                    startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 19);
                                }

                                @Override
                                public void onNegativeClick() { }
                            },
                            false, 0, false, 0, false);
                }
                break;
            }
            case 10: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Same handling for the storage-only request raised with code 10, with the
                    // gallery message.
                    requestMediaPermissions();
                } else if (permissions.length > 0 && !shouldShowRequestPermissionRationale(permissions[0])) {
                    showErrorDialog(this,
                            getString(R.string.permission_required),
                            getString(R.string.allow_gallery),
                            getString(R.string.go_to_settings),
                            getString(R.string.cancel),
                            new DialogCallback() {
                                @Override
                                public void onPositiveClick() {
                                    startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 19);
                                }

                                @Override
                                public void onNegativeClick() {
                                }
                            },
                            false, 0, false, 0, false);
                }
                break;
            }
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Any Throwable from this call is caught and dropped, so onStart always completes.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideoUploadWebJobCompletedEvent(KeyLabel event) {
        // A null status counts as failure. On success the URL is kept and proceedWithPayment
        // decides between loading only and the charity-fee payment.
        if (event.getKey() != null && event.getKey().equalsIgnoreCase(AppConstants.SUCCESS)) {
            videoUploadUrl = event.getLabel();
            proceedWithPayment();
        } else {
            hideLoading();
            showSnackbar(campaignTitleLayout, getResources().getString(R.string.video_upload_failed));
        }
    }

    /**
     * Returns false and shows an error for invalid input; an empty field is also invalid but gets
     * a null message, so no text is shown. Any layout other than the three known ones returns
     * true. The mobile number has spaces removed before CryptoUtils.isValidMobileNumber checks it.
     */
    private boolean validateField(TextInputLayout layout) {
        if (layout == mobileNumberLayout) {
            if (!CryptoUtils.isValidMobileNumber(layout.getEditText().getText().toString().replace(" ", ""))) {
                if (layout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(layout, null, mobileNumberErrorLayout, this);
                } else {
                    CryptoUtils.showFieldError(layout, getString(R.string.invalid_mobile_number), mobileNumberErrorLayout, this);
                }
                return false;
            } else {
                CryptoUtils.showFieldError(layout, null, mobileNumberErrorLayout, this);
            }

        } else if (layout == campaignTitleLayout) {
            // Title length must be 4 to 99 characters: "abc" (3) fails, "abcd" (4) passes, 100
            // fails.
            if (layout.getEditText().getText().length() <= 3 || layout.getEditText().getText().length() >= 100) {
                if (layout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(layout, null, campaignTitleErrorLayout, this);
                } else {
                    CryptoUtils.showFieldError(layout, getString(R.string.invalid_name), campaignTitleErrorLayout, this);
                }
                return false;
            } else {
                CryptoUtils.showFieldError(layout, null, campaignTitleErrorLayout, this);
            }

        } else if (layout == addressLayout) {
            // The address needs at least 6 characters: length 5 fails, 6 passes.
            if (layout.getEditText().getText().length() <= 5) {
                if (layout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(layout, null, addressErrorLayout, this);
                } else {
                    CryptoUtils.showFieldError(layout, getString(R.string.invalid_address), addressErrorLayout, this);
                }
                return false;
            } else {
                CryptoUtils.showFieldError(layout, null, addressErrorLayout, this);
            }

        }

        return true;
    }

    private boolean isFormValid() {
        // All three validators run with no short-circuit, so every field's error state refreshes
        // even when an earlier one fails.
        boolean isTitleValid = validateField(campaignTitleLayout);
        boolean isMobileOk = validateField(mobileNumberLayout);

        boolean isAddressValid = validateField(addressLayout);

        return  isTitleValid &&
                isAddressValid &&
                isMobileOk;
    }

    /**
     * Replaces the dialogBuilder and alertDialog fields on every call, and the title step is
     * skipped when title is null. The positive button calls the listener before cancelling the
     * dialog; the negative button cancels first, then notifies.
     */
    protected void showPermissionDialog(Context context, String title, String message, String positiveButtonText, ConfirmListener confirmListener) {
        dialogBuilder = new AlertDialog.Builder(context);

        if (title != null) dialogBuilder.setTitle(title);
        dialogBuilder
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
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
        alertDialog = dialogBuilder.create();
        alertDialog.show();
    }
}
