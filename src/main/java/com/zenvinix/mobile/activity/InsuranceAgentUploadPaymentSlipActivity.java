/*
 * Collects a payment slip image, an amount and a mobile number, uploads the image, then files a
 * top-up request that uses the uploaded image's URL. When submit is pressed, requestTopup queues
 * UploadLoanImageJob, and the upload's LoanImageUploadEvent decides whether AgentTopupJob is
 * queued with the stored URL. The ScopedValue result then ends the flow with a success dialog that
 * returns RESULT_OK, or with an error dialog. imagePath and uploadedImageUrl carry state between
 * these steps, and updateNextButtonState gates submission on both text fields plus a chosen image.
 * The push receiver lives from onCreate to onDestroy, and the event handlers are bound in onStart
 * and onStop.
 */
package com.zenvinix.mobile.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.textfield.TextInputLayout;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.config.PermissionUtils;
import app.dialog.DrawerMenuFragment;
import app.events.LoanImageUploadEvent;
import app.events.ScopedValue;
import app.jobs.AgentTopupJob;
import app.jobs.UploadLoanImageJob;
import listeners.ConfirmListener;
import listeners.DialogCallback;
import app.model.AccountInfo;
import app.model.ProfileUpdate;
import notification.NotificationHelper;
import app.text.SpacingTextWatcher;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Screen where an agent sends proof of a payment; it also hosts the side drawer menu and reacts to
 * drawer, keyboard and notification callbacks from BaseActivity.
 */
public class InsuranceAgentUploadPaymentSlipActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener,
        BaseActivity.TabSelectionListener, BaseActivity.KeyboardVisibilityListener {

    private TextInputLayout amountInputLayout;
    private LinearLayout amountErrorLayout;
    private TextInputLayout nicInputLayout;
    private LinearLayout nicErrorLayout;
    private CustomFontButton submitButton;
    private LinearLayout userContentLayout;
    private LinearLayout nicLayout;
    private CustomFontTextView imageDescription;
    private LinearLayout uploadImageLayout;
    private RelativeLayout uploadImageContainer;
    private AppCompatImageView slipImage;
    private DrawerLayout drawerLayout;
    private PlaceHolderView placeHolderView;
    private DrawerMenuFragment drawerMenuFragment;
    /**
     * Empty until onActivityResult stores the picked image's path; an empty value keeps the submit
     * button disabled.
     */
    private String imagePath = "";
    /**
     * Filled only by a successful upload event and read by submitSlipRequest, so the top-up
     * request always follows an upload.
     */
    private String uploadedImageUrl = "";
    private final String emptyString = "";
    /**
     * A value of 1 makes checkGalleryPermission ask for storage and camera together; any other
     * value, including the default 0, asks for storage only.
     */
    private int permissionMode;

    // Shows an in-app banner when a push notification arrives while this screen is open
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            // Only a "push_intent_data" extra of one of the two known payload types produces a
            // banner; any other serializable type returns before the banner is styled or shown.
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                    ProfileUpdate notificationData = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    NotificationHelper.make(submitButton, InsuranceAgentUploadPaymentSlipActivity.this,
                            NotificationHelper.TYPE_DEFAULT, notificationData.getAddress(), NotificationHelper.DURATION_DEFAULT);
                } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                    AccountInfo messageData = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    NotificationHelper.make(submitButton, InsuranceAgentUploadPaymentSlipActivity.this,
                            NotificationHelper.TYPE_DEFAULT, messageData.getAccountName(), NotificationHelper.DURATION_DEFAULT);
                } else {
                    return;
                }
                // The blue background is applied to the view that make just built, before show
                // displays it.
                NotificationHelper.getInstance().getView()
                        .setBackgroundColor(InsuranceAgentUploadPaymentSlipActivity.this.getResources()
                                .getColor(R.color.app_color_blue));
                NotificationHelper.getInstance().show();
            }
        }
    };

    /**
     * Returns whether the given layout's text is acceptable and updates its error row. For the
     * number field, an empty value clears the error but still returns false, a non-empty invalid
     * value shows the invalid-number message, and a valid one clears the error. For the amount,
     * only emptiness fails, and no message is shown. Any other layout always passes.
     */
    private boolean validateInput(TextInputLayout textInputLayout) {
        if (textInputLayout == nicInputLayout) {
            if (!CryptoUtils.isValidMobileNumber(textInputLayout.getEditText().getText().toString())){
                if (textInputLayout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(textInputLayout, null, nicErrorLayout, this);
                } else {
                    CryptoUtils.showFieldError(textInputLayout,
                            getString(R.string.invalid_mobile_number), nicErrorLayout, this);
                }
                return false;
            }
            CryptoUtils.showFieldError(textInputLayout, null, nicErrorLayout, this);
        } else if (textInputLayout == amountInputLayout) {

            if (textInputLayout.getEditText().getText().length() == 0) {
                CryptoUtils.showFieldError(textInputLayout, null, amountErrorLayout, this);
                return false;
            }
            CryptoUtils.showFieldError(textInputLayout, null, amountErrorLayout, this);
        }
        return true;
    }

    private void checkGalleryPermission() {
        // Mode 1 checks storage and camera; a rationale for either leads to the settings dialog,
        // otherwise both are requested under code 9.
        if (permissionMode == 1) {
            String[] permissions = new String[2];
            permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            permissions[1] = Manifest.permission.CAMERA;
            if (!PermissionUtils.hasPermissions(this, permissions)) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
                        || shouldShowRequestPermissionRationale(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
                    shouldShowRequestPermissionRationale(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    showConfirmDialog(getString(R.string.permission_required),
                            getString(R.string.allow_both_permisions),
                            getString(R.string.go_to_settings), new ConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    openAppSettings();
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                } else {
                    PermissionUtils.requestPermissions(this, permissions, 9);
                }
            }
        } else {

            // When storage access is already granted nothing else happens; otherwise the request
            // uses code 10, which onRequestPermissionsResult handles.
            if (PermissionUtils.hasPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                return;
            } else {
                String[] permissions = new String[1];
                permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showConfirmDialog(getString(R.string.permission_required),
                            getString(R.string.allow_gallery),
                            getString(R.string.go_to_settings), new ConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    openAppSettings();
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                } else {
                    PermissionUtils.requestPermissions(this, permissions, 10);
                }
            }
        }
    }

    @Override
    public void setTabSelected(boolean tabSelected) {
    }

    /**
     * Because && short-circuits, an empty amount skips validating the number, so the number's
     * error row is not refreshed on that call. Example: amount "500", valid number, imagePath ""
     * gives a disabled, inactive-styled button.
     */
    private void updateNextButtonState() {
        boolean isButtonEnabled = validateInput(amountInputLayout) && validateInput(nicInputLayout) && !imagePath.equalsIgnoreCase("");

        if (isButtonEnabled) {
            submitButton.setEnabled(true);
            submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        } else {
            submitButton.setEnabled(false);
            submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }
    }

    /**
     * The loading indicator stays up until an upload failure or the top-up result event hides it.
     * The offline branch hides it at once and shows a snackbar, because no event will arrive.
     */
    private void requestTopup(String imagePath, int paymentType) {
        showLoading();
        if (requiresNetwork()) {
            jobManager.addJobInBackground(new UploadLoanImageJob(imagePath, paymentType));
        } else {
            hideLoading();
            showSnackbar(uploadImageLayout, getString(R.string.no_internet_connetion));
        }
    }

    private void submitSlipRequest() {
        // Spaces are removed from the number before sending, so "012 345 6789" is sent as
        // "0123456789". The amount text is sent as typed.
        jobManager.addJobInBackground(new AgentTopupJob(
                        nicInputLayout.getEditText().getText().toString().replace(" ", ""),
                uploadedImageUrl,
                        amountInputLayout.getEditText().getText().toString()));
    }

    /**
     * Any exception from the transaction is caught and printed, so a failed drawer setup does not
     * stop onCreate.
     */
    private void replaceFragment(Fragment fragment, int containerViewId, boolean addToBackStack, String title) {
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(containerViewId, fragment);
            if (addToBackStack) {
                fragmentTransaction.addToBackStack(title);
            }
            fragmentTransaction.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The number field gets a phone keyboard, a character filter and spacing. The hint "xxx xxx
     * xxxx" is 12 characters, ten digits plus two spaces, which matches the 12-character length
     * limit.
     */
    private void setupInputFields() {
        nicInputLayout.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
        nicInputLayout.getEditText().setHint("xxx xxx xxxx");
        nicInputLayout.getEditText().setFilters(new InputFilter[]{CryptoUtils.DIGITS_FILTER, new InputFilter.LengthFilter(12)});
        nicInputLayout.getEditText().addTextChangedListener(new SpacingTextWatcher(nicInputLayout.getEditText(), " ", 3, 6));

        // Focus changes only refresh the number's error row. The returned flag is ignored, and the
        // button state is left to updateNextButtonState.
        nicInputLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateInput(nicInputLayout);
            }
        });
        amountInputLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateInput(nicInputLayout);
            }
        });
        // Returning false leaves the Done action unconsumed, so the keyboard's default handling
        // still runs after the button state is refreshed.
        nicInputLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateNextButtonState();
                }
                return false;
            }
        });
        amountInputLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateNextButtonState();
                }
                return false;
            }
        });
    }

    /**
     * Recomputes the button whenever the keyboard opens or closes, which covers edits that finish
     * without pressing Done.
     */
    @Override
    public void onKeyboardVisibilityChanged(boolean isKeyboardVisible) {
        updateNextButtonState();
    }

    @Override
    public void onBackClicked() {
        // Back from the toolbar closes the screen without setting a result, so the caller sees no
        // RESULT_OK.
        finish();
    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onNotificationsUpdated() {
        // Stored notifications are one string with entries separated by "\n \n". The length check
        // makes an empty string count as 0 rather than the single element split would return. For
        // example, "a\n \nb" counts as 2.
        String firebaseNotifications = preferences.getString("in_app_notifications", "");
        int numberOfNotifications = firebaseNotifications.length() > 0 ? firebaseNotifications.split("\n \n").length : 0;

        // The drawer's notification row is replaced with a fresh item that carries the new count.
        if (placeHolderView != null) {
            placeHolderView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            placeHolderView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION,
                    new DrawerNotificationItem(this,
                            8, this, numberOfNotifications));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 101 is the request code used by the image picker set up in onCreate. A cancelled pick
        // changes nothing, so imagePath and the button keep their previous state.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            Uri link = data.getData();
            downloadBitmap(link.toString());
            // The placeholder shows a checkmark to confirm that a slip was chosen. Setting
            // imagePath to a non-empty path lets the following updateNextButtonState enable
            // submission if both fields are valid.
            slipImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark));
            imagePath = link.getPath();
            updateNextButtonState();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insurance_agent_upload_payment_slip);
        // Registered here and unregistered in onDestroy, so banners can appear for as long as the
        // activity exists, even while it is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver,
                new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

        amountInputLayout = findViewById(R.id.tilEtAmount);
        amountErrorLayout = findViewById(R.id.llError4);
        submitButton = findViewById(R.id.btnNext);
        userContentLayout = findViewById(R.id.llUserContent);
        nicLayout = findViewById(R.id.llNIC);
        nicInputLayout = findViewById(R.id.tilEtNIC);
        nicErrorLayout = findViewById(R.id.llError3);
        imageDescription = findViewById(R.id.tvImageDescription);
        // The saved number is formatted before the filters and spacing watcher are attached in
        // setupInputFields, so this initial text does not pass through them. An absent preference
        // yields an empty field.
        nicInputLayout.getEditText().setText(CryptoUtils.formatMobileNumber(preferences.getString(AppConstants.USER_MOBILE_NUMBER, "")));
        uploadImageLayout = findViewById(R.id.llUploadImage);
        uploadImageContainer = findViewById(R.id.rlUploadImage);
        slipImage = findViewById(R.id.ivImage);

        placeHolderView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        // The drawer menu goes into container_view without a back stack entry, so back presses
        // still close the activity through onBackPressed.
        drawerMenuFragment =  DrawerMenuFragment.newInstance(true, false, false);
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");


        uploadImageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Hides the keyboard first so it does not cover the picker. The 101 passed at the
                // end matches the request code that onActivityResult accepts.
                hideKeyboardFromFocus(InsuranceAgentUploadPaymentSlipActivity.this);

                com.github.dhaval2404.imagepicker.ImagePicker.Companion.with(InsuranceAgentUploadPaymentSlipActivity.this).compress(1024).maxResultSize(1080, 1080).start(101);
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Payment type 2 is the only value this screen ever sends to the upload job.
                requestTopup(imagePath, 2);
            }
        });
        setupInputFields();
        setKeyboardVisibilityListener(this);
        // Runs after the listeners are in place. With imagePath still empty, this always starts
        // the screen with a disabled button.
        updateNextButtonState();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoanImageUploadWebJobCompletedEvent(final LoanImageUploadEvent event) {
        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    uploadedImageUrl = event.getImageName();
                    // Loading is deliberately left visible here; the top-up result handler hides
                    // it.
                    submitSlipRequest();
                }
            }, 0);
        } else {
            hideLoading();
            showSnackbar(uploadImageLayout, getResources().getString(R.string.picture_upload_failed));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostInsuranceAgentRequestTopupWebJobCompletedEvent(ScopedValue scopedValue) {
        // Loading is hidden first because this event ends every submission that got past the
        // upload.
        hideLoading();
        if (scopedValue.getScope().equalsIgnoreCase(AppConstants.SUCCESS)) {
            showWarningDialog(this, "", getString(R.string.insurance_agent_successfully_requested_the_topup), getString(R.string.ok), "", false, new DialogCallback() {
                @Override
                public void onPositiveClick() {
                    // RESULT_OK is set only when the success dialog is confirmed, so a caller can
                    // tell a completed top-up from a back press.
                    setResult(Activity.RESULT_OK);
                    finish();
                }

                @Override
                public void onNegativeClick() {

                }
            }, false, false, false);

        } else {
            String message;
            // The server's value is used as the error text unless it is null or empty, in which
            // case the default message is shown.
            if (scopedValue.getValue() == null || scopedValue.getValue().equalsIgnoreCase(emptyString)) {
                message = getString(R.string.default_error_message);
            } else {
                message = scopedValue.getValue();
            }
            showErrorDialog(this, null, message, getString(R.string.ok), null,
                    null, Boolean.TRUE, 0, false, 0, false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permission, grantResults);
        // Codes 9 and 10 are the ones checkGalleryPermission uses. Code 9 counts as granted only
        // when every permission it asked for is held; code 10 inspects only storage access.
        switch (requestCode) {
            case 9:
                if (grantResults.length > 0 &&
                        PermissionUtils.hasPermissions(this, permission)) {

                    // Re-running the check after a grant either returns at once or asks for
                    // whatever is still missing.
                    checkGalleryPermission();
                } else {
                    // A denial with no rationale to show means the system will not ask again. The
                    // dialog therefore offers the system settings screen, opened with request code
                    // 19, which onActivityResult does not act on.
                    if (permission.length > 0 && !shouldShowRequestPermissionRationale(permission[0])) {
                        showErrorDialog(this, getString(R.string.permission_required),
                                getString(R.string.camera_permissions),
                                getString(R.string.go_to_settings),
                                getString(R.string.cancel),
                                new DialogCallback() {
                                    @Override
                                    public void onPositiveClick() {
                                        startActivityForResult(
                                                new Intent(Settings.ACTION_SETTINGS),
                                                19
                                        );
                                    }

                                    @Override
                                    public void onNegativeClick() {

                                    }
                                }, Boolean.FALSE, 0, false, 0, false);
                    }

                }
                break;
            case 10:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkGalleryPermission();
                } else {
                    // Same handling as code 9, but the message refers to gallery access only.
                    if (permission.length > 0 && !shouldShowRequestPermissionRationale(permission[0])) {
                        showErrorDialog(this, getString(R.string.permission_required),
                                getString(R.string.allow_gallery),
                                getString(R.string.go_to_settings),
                                getString(R.string.cancel),
                                new DialogCallback() {
                                    @Override
                                    public void onPositiveClick() {
                                        startActivityForResult(
                                                new Intent(Settings.ACTION_SETTINGS),
                                                19
                                        );
                                    }

                                    @Override
                                    public void onNegativeClick() {

                                    }
                                }, Boolean.FALSE, 0, false, 0, false);
                    }
                }
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any Throwable from this call is swallowed, so onStart always completes.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Opens the given URL, decodes the stream through an 8192-byte buffer, and returns the bitmap.
     * Any exception is printed and yields null. Both streams are closed in finally, with each
     * close error caught separately so the second close still runs.
     */
    public Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;
        InputStream stream = null;
        BufferedInputStream bufferedStream = null;
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.connect();

            stream = connection.getInputStream();

            bufferedStream = new BufferedInputStream(stream, 8192);
            bitmap = BitmapFactory.decodeStream(bufferedStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bufferedStream != null) {
                try {
                    bufferedStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return bitmap;
    }
}
