/*
 * Collects a job classified listing: title, description, contact number, salary, country text,
 * status and location from two spinners, and images picked into a ViewPager slider, with the
 * category taken from the intent's "DATA" extra. Every field event funnels into
 * updateNextButtonState, which enables Next only when isFormValid passes and a listing image has
 * been picked through request 102. Next opens a confirmation dialog with code 101, and onRejected
 * either sends buildJobJson to the payment screen or runs verifyDeviceSecurity. Once the password
 * dialog or device credential succeeds, uploadAllImages uploads the images one job at a time, each
 * LoanImageUploadEvent starting the next, and the last one calls submitJob. The AddShopResult
 * event that follows opens the result screen or shows an error; both events reach this screen only
 * while it is registered between onStart and onStop.
 */
package com.zenvinix.mobile.activity;

import app.jobs.ClassifiedPostJob;
import app.jobs.DeleteAllPaymentMethodsJob;
import app.jobs.UploadClassifiedImageJob;

import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.textfield.TextInputLayout;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.activity.pharmacy.ZoomImageActivity;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;
import com.smarteist.autoimageslider.IndicatorView.PageIndicatorView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import app.adapters.ImagePagerAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.events.AddShopResult;
import app.events.LoanImageUploadEvent;

import app.dialog.ConfirmationDialog;
import app.dialog.DrawerMenuFragment;
import app.dialog.EnterPasswordDialogFragment;
import app.dialog.ImageCaptureMethodDialog;
import app.dialog.LoanImageGuideDialog;

import app.callback.DrawerNotificationItem;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import app.model2.Category;
import app.model3.Member;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.config.FilePathUtils;
import app.config.PermissionUtils;
import app.config.FilePathUtils;

import app.banner.Banner;
import app.text.SpacingTextWatcher;
import com.github.dhaval2404.imagepicker.ImagePicker;
import androidx.exifinterface.media.ExifInterface;
import listeners.ConfirmListener;
import listeners.DialogCallback;

public class ClassifiedsPostNewJobActivity extends BaseActivity implements OnMapReadyCallback, DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, ImageCaptureMethodDialog.ImageSourceListener,
        LoanImageGuideDialog.LoanImageGuideListener, BaseActivity.KeyboardVisibilityListener,
        DatePickerDialog.OnDateSetListener, EnterPasswordDialogFragment.OnEnterPasswordInteractionListener, ConfirmationDialog.ConfirmationListener {
    private static final String TAG = "ClassifiedsPostNewJobActivity";
    private TextInputLayout titleLayout, descriptionLayout, mobileNumberLayout, amountLayout;
    private Category classifiedItem;
    private TextInputLayout vehicleMakeLayout, vehicleConditionLayout;
    private AppCompatCheckBox feeCheckBox;
    private TextInputLayout emailLayout, nicLayout;
    private ScrollView scrollView;
    private CustomFontTextView addSinhalaTitleView, addTamilTitleView;
    /**
     * Each error layout is paired with one TextInputLayout and passed with it to
     * CryptoUtils.showFieldError; the pairing, such as amountLayout with amountErrorLayout, is
     * fixed inside validateLayout.
     */
    private LinearLayout amountErrorLayout, brandErrorLayout, cityErrorLayout, conditionErrorLayout,
            emailErrorLayout, mobileNumberErrorLayout, nicErrorLayout, selfieLayout,
            sinhalaTitleLayout, tamilTitleLayout, titleErrorLayout, titleErrorLayoutB, titleErrorLayoutC,
            descriptionErrorLayout, vehicleMakeErrorLayout, addImageLayout;
    private RelativeLayout alertLayout;
    private CustomFontButton alertConfirmButton, alertCancelButton, nextButton;
    private ViewPager imagePager;
    private ImagePagerAdapter imageSliderAdapter;
    private PageIndicatorView pageIndicator;
    private TextInputLayout cityLayout;
    private TextInputLayout categoryLayout;
    private AppCompatImageView selfieImageView, shopImageView;
    private Banner selectedCity;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;
    private PlaceHolderView drawerView;
    private RelativeLayout selfieUploadLayout;
    private List<String> locationOptions;
    private CustomFontTextView expiryDateView;
    private List<String> statusOptions;
    private Spinner statusSpinner, locationSpinner;
    private LinearLayout selfieImageLayout;
    private AlertDialog permissionDialog;
    private AlertDialog.Builder permissionDialogBuilder;
    private String pendingCategory, pendingSubcategory;
    /**
     * pickTarget also takes 1 and 2, which route a processed picture into videoUri or photoUri.
     * mediaSource is 1 after requestCameraPermission and 2 after requestGalleryPermission, and
     * requestMediaPermissions reads it to choose which permission set to check.
     */
    private int pickTarget = 0, mediaSource; // slot of the picked image (3: selfie, 4: listing images)
    /**
     * videoUri, photoUri and selfieUri end up holding plain file paths, written by
     * processCapturedImage or processPickedImage according to pickTarget. shopImageName holds the
     * path of the last image returned for request 102 while pickTarget is 4, and a non-empty value
     * is the image condition in updateNextButtonState.
     */
    private String videoUri = "", photoUri = "", selfieUri, shopImageName = "";
    private int languageId = 0;
    /**
     * selectedOption receives the text from the password dialog; videoPath receives the
     * app-storage copy made by copyUriToFile for a picked video, or null when the copy fails.
     */
    private String selectedOption = "", videoPath = "", pendingDialogKey = "";
    /**
     * Starts as the R.string.other text in preloadData and becomes a dd-MM-yyyy string once
     * onDateSet runs.
     */
    private String selectedDate = "";
    /**
     * Set only by the two spinner listeners in setupSpinners. isFormValid reads them last, so
     * while any of the six field checks fails, the && chain stops before they are used.
     */
    private String jobStatus, jobLocation;
    private RelativeLayout shopImageUploadLayout;
    /**
     * Built by uploadAllImages by splitting the comma-joined image paths, then indexed by
     * uploadIndex as each upload completes.
     */
    private List<String> imagePaths;
    /**
     * Counts successful uploads in the current round; reaching imageItems.size() is what triggers
     * submitJob.
     */
    private int uploadedCount;

    private final int defaultIntZero = 0;
    private final double defaultRateOne = 1.0;
    private final double defaultRateZeroA = 0;
    private final double defaultRateZeroB = 0;
    /**
     * videoCaptureRequestCode is sent with the recording intent and videoPickRequestCode with the
     * gallery pick; onActivityResult matches either code to copy the video into app storage.
     */
    private final int videoCaptureRequestCode = 401;
    private final int videoPickRequestCode = 402;

    private ArrayList<Banner> cityList = new ArrayList<Banner>();
    /**
     * Backs the image slider. An entry with "imageName" holds the local file path of a picked
     * image, while an empty JSONObject is a placeholder page that shows the pager has room for an
     * image.
     */
    private ArrayList<JSONObject> imageItems = new ArrayList<JSONObject>();

    /**
     * uploadIndex points into imagePaths at the next image to upload. uploadedImages collects the
     * result strings of the uploads joined by commas, for example "r1" after one success and
     * "r1,r2" after two.
     */
    private int uploadIndex = 0;
    private boolean cityWatcherAdded = false;
    private String uploadedImages = "";


    /**
     * All six validateLayout calls are made into locals before combining them, so every field's
     * error view is repainted even when an earlier field fails; a plain && chain would stop at the
     * first false and leave later errors stale. Email, NIC and city are not part of this check.
     */
    private boolean isFormValid() {
        boolean isTitleValid, isDescriptionValid, isMobileNumberValid, isConditionValid, isAmountValid, isMakeValid;

        isTitleValid = validateLayout(titleLayout);
        isDescriptionValid = validateLayout(descriptionLayout);
        isMobileNumberValid = validateLayout(mobileNumberLayout);
        isConditionValid = validateLayout(vehicleConditionLayout);
        isAmountValid = validateLayout(amountLayout);
        isMakeValid = validateLayout(vehicleMakeLayout);

        return isTitleValid
                && isDescriptionValid
                && isConditionValid
                && isAmountValid
                && isMobileNumberValid
                && !jobStatus.equalsIgnoreCase("")
                && !jobLocation.equalsIgnoreCase("")
                && isMakeValid;
    }

    /**
     * Adds a placeholder entry without "imageName" and hides the separate add-image row, because
     * the placeholder page offers the same action. Setting the adapter again forces the pager to
     * rebuild its pages from imageItems.
     */
    private void addEmptyImageSlot() {
        addImageLayout.setVisibility(View.GONE);
        imageItems.add(new JSONObject());
        imagePager.invalidate();
        imagePager.setAdapter(imageSliderAdapter);
        imageSliderAdapter.notifyDataSetChanged();
    }

    /**
     * Drops every placeholder through the iterator, which is the only way to remove entries while
     * walking an ArrayList without a ConcurrentModificationException. For example [{}] becomes [],
     * ready for onActivityResult to append the real image. On an empty list it adds a placeholder
     * instead, so the result is never left empty.
     */
    private void removeEmptyImageSlots() {
        if (imageItems.size() > 0) {
            Iterator<JSONObject> iterator = imageItems.iterator();
            while (iterator.hasNext()) {
                if (!iterator.next().has("imageName")) {
                    iterator.remove();
                }
            }
            addImageLayout.setVisibility(View.VISIBLE);
        } else {
            addEmptyImageSlot();
        }
    }

    private void attachFieldListeners() {
        // The hint shows the 3-3-4 grouping, and the LengthFilter of 12 fits those ten digits plus
        // the two separator spaces; validateLayout strips the spaces again before checking the
        // number.
        mobileNumberLayout.getEditText().addTextChangedListener(new SpacingTextWatcher(mobileNumberLayout.getEditText(), " ", 3, 6));
        mobileNumberLayout.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
        mobileNumberLayout.getEditText().setHint("xxx xxx xxxx");
        mobileNumberLayout.getEditText().setFilters(new InputFilter[]{CryptoUtils.DIGITS_FILTER, new InputFilter.LengthFilter(12)});

        // Validate each field when its focus changes
        vehicleMakeLayout.getEditText().setOnFocusChangeListener((view, hasFocus) -> validateLayout(vehicleMakeLayout));
        // hasFocus is ignored, so each field is checked both on gaining and on losing focus, which
        // repaints its error row as the user moves between fields.
        vehicleConditionLayout.getEditText().setOnFocusChangeListener((view, hasFocus) -> validateLayout(vehicleConditionLayout));
        mobileNumberLayout.getEditText().setOnFocusChangeListener((view, hasFocus) -> validateLayout(mobileNumberLayout));
        titleLayout.getEditText().setOnFocusChangeListener((view, hasFocus) -> validateLayout(titleLayout));
        descriptionLayout.getEditText().setOnFocusChangeListener((view, hasFocus) -> validateLayout(descriptionLayout));
        emailLayout.getEditText().setOnFocusChangeListener((view, hasFocus) -> validateLayout(emailLayout));
        nicLayout.getEditText().setOnFocusChangeListener((view, hasFocus) -> validateLayout(nicLayout));
        amountLayout.getEditText().setOnFocusChangeListener((view, hasFocus) -> validateLayout(amountLayout));

        // Refresh the next button when the keyboard's done action is pressed
        vehicleMakeLayout.getEditText().setOnEditorActionListener((textView, actionId, event) -> {
            // Returning false leaves the done action unconsumed, so the keyboard's default
            // handling still runs after the Next button state is refreshed.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                updateNextButtonState();
            }
            return false;
        });
        amountLayout.getEditText().setOnEditorActionListener((textView, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                updateNextButtonState();
            }
            return false;
        });
        vehicleConditionLayout.getEditText().setOnEditorActionListener((textView, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                updateNextButtonState();
            }
            return false;
        });
        mobileNumberLayout.getEditText().setOnEditorActionListener((textView, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                updateNextButtonState();
            }
            return false;
        });
        titleLayout.getEditText().setOnEditorActionListener((textView, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                updateNextButtonState();
            }
            return false;
        });
        descriptionLayout.getEditText().setOnEditorActionListener((textView, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                updateNextButtonState();
            }
            return false;
        });
        emailLayout.getEditText().setOnEditorActionListener((textView, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                updateNextButtonState();
            }
            return false;
        });
        nicLayout.getEditText().setOnEditorActionListener((textView, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                updateNextButtonState();
            }
            return false;
        });
    }

    private void preloadData() {
        // Sets the default date text, hides the alert, which also shows Next, and registers this
        // activity so that keyboard visibility changes call updateNextButtonState.
        selectedDate = getString(R.string.other);
        setAlertVisibility(false);
        setKeyboardVisibilityListener(this);
    }

    private void showConfirmationDialog(String message, int requestCode, Member arrayList) {
        // The dialog reports back through onRejected or onSubmitted with the same requestCode,
        // which is how the Next flow, code 101, is recognised there.
        FragmentManager fragmentManager = getSupportFragmentManager();
        ConfirmationDialog dialogFragment = ConfirmationDialog.newInstance(message, requestCode, arrayList);
        dialogFragment.show(fragmentManager, "app_confirmation_popup");
    }

    @Override
    public void setTabSelected(boolean tabSelected) {
    }

    private void setAlertVisibility(boolean isVisible) {
        // The alert and the Next button are never shown together. scrollToDescendant needs API 29,
        // so on older devices the alert appears without scrolling to it.
        if (isVisible) {
            alertLayout.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                scrollView.scrollToDescendant(alertLayout);
            }
        } else {
            alertLayout.setVisibility(View.GONE);
            nextButton.setVisibility(View.VISIBLE);
        }
    }

    private void updateNextButtonState() {
        // Enabled state and background are always switched together. For example, a fully valid
        // form with no picked listing image keeps Next disabled with the inactive background.
        boolean isValid = isFormValid();
        boolean hasShopImage = shopImageName.length() > 0;

        if (isValid && hasShopImage && feeCheckBox.isChecked()) {
            nextButton.setEnabled(true);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        } else {
            nextButton.setEnabled(false);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }
    }

    private void launchPaymentResult(final boolean isSuccess, final String transactionId, final String actionType, final String productType, final boolean shouldSaveContact, final Object extraData) {

        // The extras depend only on isSuccess, actionType and shouldSaveContact: action and
        // productType are always "-2008", transactionId is always empty and the back target is
        // always the dashboard. The screen is started for result with code 65.
        Intent paymentScreen = new Intent(this, PaymentResultActivity.class);
        paymentScreen.putExtra("SUCCESS", isSuccess);

        paymentScreen.putExtra("action", "-2008");

        paymentScreen.putExtra("transactionId", "");

        paymentScreen.putExtra("accountOrMobileNumber", actionType);

        paymentScreen.putExtra("productType", "-2008");
        paymentScreen.putExtra("shouldSaveContact", shouldSaveContact);
        paymentScreen.putExtra("goBackToDashboard", true);
        startActivityForResult(paymentScreen, AppConstants.REQUEST_CODE_PAYMENT_RESULT_ACTIVITY);
    }

    private void verifyDeviceSecurity() {
        // A stored option of 1 uses the in-app password dialog, whose onPasswordEntered starts the
        // uploads. Any other value needs a secure lock screen, and the credential result returns
        // through onActivityResult as DEVICE_CREDENTIAL_REQUEST_CODE.
        int preference = preferences.getInt(AppConstants.USER_SECURITY_OPTION, 0);
        if (preference == 1) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            EnterPasswordDialogFragment dialogFragment = EnterPasswordDialogFragment.newInstance("", "", false);
            dialogFragment.show(fragmentManager, "enter_acount_password_dialog_fragment");
        } else {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (keyguardManager.isKeyguardSecure()) {
                Intent confirmationIntent = keyguardManager.createConfirmDeviceCredentialIntent(getString(R.string.password_confirmation), getString(R.string.password_pin_confirmation));
                startActivityForResult(confirmationIntent, AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE);
            } else {
                // Without a secure lock screen posting stops here with an error; when the user
                // preference flag is set, a job that deletes all saved payment methods is queued
                // first.
                if (preferences.getBoolean("delete_all_payment_options_for_user", false)) {
                    jobManager.addJobInBackground(new DeleteAllPaymentMethodsJob());
                }
                showErrorDialog(this, "", getResources().getString(R.string.device_security_is_mandatory), getResources().getString(R.string.ok), "", null, false, 0, false, 0, false);
            }
        }
    }

    /* Camera and gallery integration */

    public void requestCameraPermission() {
        // Value 1 makes requestMediaPermissions check the camera and both storage permissions.
        mediaSource = 1;
        requestMediaPermissions();
    }

    private void requestMediaPermissions() {
        // Both branches end in showMediaSourceDialog once their permissions are held. Otherwise,
        // if Android asks for a rationale for any of them, the user is sent towards app settings;
        // if not, the runtime request is made with code 9 (camera) or 10 (gallery), and
        // onRequestPermissionsResult calls back here to recheck.
        if (mediaSource == 1) {
            String[] permissions = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE};
            if (PermissionUtils.hasPermissions(this, permissions)) {
                showMediaSourceDialog();
            } else {
                boolean requestCameraPermission = shouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA);
                boolean requestDeviceStoragePermission = shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                boolean requestDeviceStoragePermissionTwo = shouldShowRequestPermissionRationale(android.Manifest.permission.READ_EXTERNAL_STORAGE);
                if (requestCameraPermission || requestDeviceStoragePermission || requestDeviceStoragePermissionTwo) {
                    String permissionDialogMessage = getString(R.string.allow_both_permisions);
                    showPermissionDialog(this, getString(R.string.permission_required), permissionDialogMessage, getString(R.string.go_to_settings), new ConfirmListener() {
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
            }
        } else {
            boolean hasDeviceStoragePermission = PermissionUtils.hasPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // This flag already includes the first one, so the test below amounts to holding both
            // storage permissions.
            boolean hasDeviceStoragePermissionTwo = hasDeviceStoragePermission
                    && PermissionUtils.hasPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE);
            if (hasDeviceStoragePermission && hasDeviceStoragePermissionTwo) {
                showMediaSourceDialog();
            } else {
                String[] permissions = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE};
                boolean requestDeviceStoragePermission = shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                boolean requestDeviceStoragePermissionTwo = shouldShowRequestPermissionRationale(android.Manifest.permission.READ_EXTERNAL_STORAGE);
                if (requestDeviceStoragePermission || requestDeviceStoragePermissionTwo) {
                    String permissionDialogMessage = getString(R.string.allow_gallery);
                    showPermissionDialog(this, getString(R.string.permission_required), permissionDialogMessage, getString(R.string.go_to_settings), new ConfirmListener() {
                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onConfirm() {
                            openAppSettings();
                        }
                    });
                } else {
                    PermissionUtils.requestPermissions(this, permissions, 10);
                }

            }
        }

    }

    private void showMediaSourceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Action");
        builder.setItems(new String[]{"Select video from gallery", "Record video from camera"},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 picks a stored video and item 1 records a new one; any other
                        // index does nothing.
                        if (which == 0) {
                            launchVideoPicker();
                        } else if (which == 1) {
                            startVideoCapture();
                        }
                    }
                });
        builder.show();
    }

    @Override
    public void onCameraSelected() {
        requestCameraPermission();
    }

    @Override
    public void onProceed() {
        // Runs after the selfie guide dialog is confirmed. Unlike the listing-image pickers it
        // also crops, and it shares request code 102, so the result goes through the same
        // onActivityResult branch, where with pickTarget 3 the path is resolved but only the Next
        // state is refreshed.
        ImagePicker.Companion.with(this)
                .compress(1024)
                .crop()
                .maxResultSize(1080, 1080)
                .start(102);
    }

    private void startVideoCapture() {
        // Started with code 401 from the recording choice in showMediaSourceDialog.
        Intent cameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        startActivityForResult(cameraIntent, videoCaptureRequestCode);
    }

    public static String copyUriToFile(Context context, Uri uri) {
        // Works only on API 26 and later, returning null otherwise. The display name is reduced to
        // its last path part, so the copy always lands directly in the app's files directory, and
        // a second file with the same name overwrites the first. The stream is copied in 1 KB
        // chunks until read returns -1; an IOException is printed and yields null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{"_display_name", "_size"}, null, null);
            cursor.moveToFirst();
            String displayName = new File(cursor.getString(cursor.getColumnIndex("_display_name"))).getName();
            cursor.close();
            File file = new File(context.getFilesDir(), displayName);
            try (FileOutputStream outputStream = new FileOutputStream(file);
                 InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
                byte[] buffer = new byte[1024];
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    outputStream.write(buffer, 0, read);
                }
                inputStream.close();
                outputStream.close();
                return file.getPath();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    private String getPathFromUri(Uri uri) {
        // A resolver with no cursor, such as for a plain file URI, falls back to the URI's own
        // path; otherwise the "_data" column of the first row is read.
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        String path;
        if (cursor == null) {
            path = uri.getPath();
        } else {
            cursor.moveToFirst();
            path = cursor.getString(cursor.getColumnIndex("_data"));
            cursor.close();
        }
        return path;
    }

    private void processCapturedImage(final Intent data) {
        String imageFilePath = "";
        // pickTarget chooses which stored URI is processed: 1 videoUri, 2 photoUri, 3 selfieUri.
        if (pickTarget == 1) {
            imageFilePath = getPathFromUri(Uri.parse(videoUri));
        } else if (pickTarget == 2) {
            imageFilePath = getPathFromUri(Uri.parse(photoUri));
        } else if (pickTarget == 3) {
            imageFilePath = getPathFromUri(Uri.parse(selfieUri));
        }

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        int sampleSize = Math.min(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        options.inPurgeable = true;
        Bitmap source = BitmapFactory.decodeFile(imageFilePath, options);
        Bitmap thumbImage = null;
        // A missing or unreadable EXIF thumbnail is ignored, leaving thumbImage null, which later
        // only skips the selfie checkmark.
        try {
            ExifInterface mExifReader = new ExifInterface(imageFilePath);
            byte[] thumbnailData = mExifReader.getThumbnail();
            thumbImage = BitmapFactory.decodeByteArray(thumbnailData, 0, thumbnailData.length);
        } catch (Exception e) {
        }
        ExifInterface exif = null;
        // If the EXIF data cannot be opened, processing stops here and the stored URI and Next
        // state are left as they were.
        try {
            exif = new ExifInterface(imageFilePath);
        } catch (final Exception e) {
            return;
        }
        final int orientation = exif.getAttributeInt("Orientation", 0);

        final float rotationAmount;

        // Maps the EXIF orientation tag to a rotation: 3 turns the image 180 degrees, 6 turns it
        // 90 and 8 turns it 270; every other value, including the default 0 when the tag is
        // missing, leaves it unrotated.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotationAmount = 180f;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotationAmount = 90f;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotationAmount = 270f;
                break;
            default:
                rotationAmount = 0f;
                break;
        }

        if (rotationAmount != 0f) {
            source = rotateBitmap(source, rotationAmount);
            thumbImage = rotateBitmap(thumbImage, rotationAmount);
        }

        // A copy of the rotated bitmap is added to the device gallery; its returned URI is
        // replaced a few lines below by the local file URI.
        Uri pictureUri = saveBitmapToGallery(getApplicationContext(), source);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Recompresses at JPEG quality 40, and the bytes then overwrite the source file, so the
        // file at imageFilePath becomes the rotated, smaller image.
        source.compress(Bitmap.CompressFormat.JPEG, 40, baos);

        File f = new File(imageFilePath);

        String encodedData = new String(Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT));

        try {
            f.createNewFile();
            FileOutputStream fos = new FileOutputStream(f);
            fos.write(baos.toByteArray());
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Uri.parse of a plain path gives back that path, so the field below ends up holding a
        // file path rather than a content URI.
        pictureUri = Uri.fromFile(f);
        if (pickTarget == 1) {
            videoUri = Uri.parse(pictureUri.getPath()).toString();
        } else if (pickTarget == 2) {
            photoUri = Uri.parse(pictureUri.getPath()).toString();
        } else if (pickTarget == 3) {
            if (thumbImage != null) {
                selfieImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark));
            }
            selfieUri = Uri.parse(pictureUri.getPath()).toString();
        }
        updateNextButtonState();
    }

    private void replaceFragment(Fragment fragment, int containerId, boolean addToBackStack, String tag) {
        try {
            // Builds a transaction for containerId and fragment, putting it on the back stack
            // under tag only when addToBackStack is true; any exception raised while doing this is
            // printed and swallowed.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(containerId, fragment);
            if (addToBackStack) {
                transaction.addToBackStack(tag);
            }
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* Utils */
    private boolean validateLayout(TextInputLayout inputLayout) {

        if (!cityWatcherAdded) {
        cityWatcherAdded = true;
        cityLayout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                String currentText = cityLayout.getEditText().getText().toString();
                boolean hasText = currentText.length() > 0;
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        }

        // The amount passes with any non-empty text. Its error row is only ever cleared, never
        // filled with a message, and an empty amount fails.
        if (inputLayout == amountLayout) {
            if (!amountLayout.getEditText().getText().toString().equalsIgnoreCase("")) {
                String originalString = amountLayout.getEditText().getText().toString();
            }

            if (inputLayout.getEditText().getText().length() > 0) {
                if (amountLayout.getEditText().getText().length() != 0) {
                    CryptoUtils.showFieldError(inputLayout, null, amountErrorLayout, this);
                } else {
                    CryptoUtils.showFieldError(inputLayout, null, amountErrorLayout, this);
                    return false;
                }
            } else {
                CryptoUtils.showFieldError(inputLayout, null, amountErrorLayout, this);
                return false;
            }
        }

        // City text must equal a cityList name, ignoring case; on a match it is rewritten to the
        // list's spelling, so "abc" becomes "Abc", and the suggestion dropdown is closed. An empty
        // city only clears the error and falls through to return true.
        if (inputLayout == cityLayout) {
            if (inputLayout.getEditText().getText().toString().length() > 0) {
                for (Banner bank : cityList) {
                    if (inputLayout.getEditText().getText().toString().equalsIgnoreCase(bank.getName())) {
                        selectedCity = bank;
                        inputLayout.getEditText().setText(selectedCity.getName());
                        ((AutoCompleteTextView) cityLayout.getEditText()).dismissDropDown();
                        CryptoUtils.showFieldError(inputLayout, null, cityErrorLayout, this);
                        return true;
                    }
                }
                CryptoUtils.showFieldError(inputLayout, getResources().getString(R.string.invalid_city), cityErrorLayout, this);
                return false;
            } else {
                CryptoUtils.showFieldError(inputLayout, null, cityErrorLayout, this);
            }
        }

        if (inputLayout == mobileNumberLayout) {
            // Spaces added while typing are removed first, so "123 456 7890" is checked as
            // "1234567890". An empty field fails silently, while any other rejected number shows
            // invalid_mobile_number.
            if (!CryptoUtils.isValidMobileNumber(inputLayout.getEditText().getText().toString().replace(" ", ""))) {
                if (inputLayout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(inputLayout, null, mobileNumberErrorLayout, this);
                    return false;
                }
                CryptoUtils.showFieldError(inputLayout, getString(R.string.invalid_mobile_number), mobileNumberErrorLayout, this);
                return false;
            } else {
                CryptoUtils.showFieldError(inputLayout, null, mobileNumberErrorLayout, this);
            }
        } else if (inputLayout == titleLayout) {
            // A title must be 4 to 99 characters: "Cook" passes, "Dev" shows invalid_title, as
            // does a 100-character title, and an empty title fails without a message.
            if (inputLayout.getEditText().getText().length() > 3 && inputLayout.getEditText().getText().length() < 100) {
                CryptoUtils.showFieldError(inputLayout, null, titleErrorLayout, this);
            } else if (inputLayout.getEditText().getText().length() == 0) {
                CryptoUtils.showFieldError(inputLayout, null, titleErrorLayout, this);
                return false;
            } else {
                CryptoUtils.showFieldError(inputLayout, getString(R.string.invalid_title), titleErrorLayout, this);
                return false;
            }
        } else if (inputLayout == vehicleConditionLayout) {
            // Condition passes with any non-empty text, and fails silently when empty.
            if (inputLayout.getEditText().getText().length() <= 0) {
                if (inputLayout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(inputLayout, null, conditionErrorLayout, this);
                    return false;
                } else {
                    CryptoUtils.showFieldError(inputLayout, getString(R.string.invalid_condition), conditionErrorLayout, this);
                    return false;
                }
            } else {
                CryptoUtils.showFieldError(inputLayout, null, conditionErrorLayout, this);
            }
        } else if (inputLayout == descriptionLayout) {
            // A description needs more than 3 characters; 1 to 3 characters show
            // invalid_description, and empty fails without a message.
            if (inputLayout.getEditText().getText().length() > 3) {
                CryptoUtils.showFieldError(inputLayout, null, descriptionErrorLayout, this);
            } else {
                if (inputLayout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(inputLayout, null, descriptionErrorLayout, this);
                    return false;
                } else {
                    CryptoUtils.showFieldError(inputLayout, getString(R.string.invalid_description), descriptionErrorLayout, this);
                    return false;
                }
            }
        }

        // Email and NIC are separate if blocks after the chain above. A non-empty value must pass
        // the CryptoUtils check to show no error, and an empty value clears the error but still
        // fails.
        if (inputLayout == emailLayout) {
            if (inputLayout.getEditText().getText().length() > 0) {
                if (CryptoUtils.isValidEmail(inputLayout.getEditText().getText().toString())) {
                    CryptoUtils.showFieldError(inputLayout, null, emailErrorLayout, this);
                } else {
                    CryptoUtils.showFieldError(inputLayout, getString(R.string.invalid_email), emailErrorLayout, this);
                    return false;
                }
            } else if (inputLayout.getEditText().getText().length() == 0) {
                CryptoUtils.showFieldError(inputLayout, null, emailErrorLayout, this);
                return false;
            }
        }

        if (inputLayout == nicLayout) {
            if (inputLayout.getEditText().getText().length() > 0) {
                if (CryptoUtils.isValidNic(inputLayout.getEditText().getText().toString())) {
                    CryptoUtils.showFieldError(inputLayout, null, nicErrorLayout, this);
                } else {
                    CryptoUtils.showFieldError(inputLayout, getString(R.string.invalid_nic), nicErrorLayout, this);
                    return false;
                }
            } else if (inputLayout.getEditText().getText().length() == 0) {
                CryptoUtils.showFieldError(inputLayout, null, nicErrorLayout, this);
                return false;
            }
        }

        // Reached when no branch rejected the field, which is also the result for
        // vehicleMakeLayout, matched by no branch, so isMakeValid in isFormValid is always true.
        return true;
    }

    public void launchVideoPicker() {
        // Picks from external video media with videoPickRequestCode; onActivityResult copies the
        // chosen video into app storage.
        Intent pickVideo = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickVideo, videoPickRequestCode);
    }

    @Override
    public void onGallerySelected() {
        requestGalleryPermission();
    }

    private void processPickedImage(final Intent data) {
        // Handles gallery results with code 18; the content URI is resolved to a file path by
        // FilePathUtils before decoding.
        String picturePath = FilePathUtils.getFilePath(ClassifiedsPostNewJobActivity.this, data.getData());
        Uri pictureUri = Uri.fromFile(new File(picturePath));

        String info = pictureUri.getPath();
        Bitmap b = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picturePath, options);
        final int REQUIRED_SIZE = 200;
        int width_tmp = options.outWidth, height_tmp = options.outHeight;
        int scale = 1;
        // Finds the largest power-of-two sample size that keeps both sides at least 200 pixels.
        // For a 1600x1200 image: 800x600 gives scale 2, 400x300 gives scale 4, then 200x150 would
        // drop below 200, so decoding uses scale 4 and gives about 400x300.
        while (true) {
            if (width_tmp / 2 < REQUIRED_SIZE
                    || height_tmp / 2 < REQUIRED_SIZE) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }
        options.inSampleSize = scale;
        options.inJustDecodeBounds = false;
        b = BitmapFactory.decodeFile(picturePath, options);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The downscaled bitmap is recompressed at JPEG quality 90 and a copy is added to the
        // gallery, but the stored path below still points at the original picked file.
        b.compress(Bitmap.CompressFormat.JPEG, 90, baos);
        byte[] imgbyte = baos.toByteArray();

        int size = imgbyte.length;
        String encodedData = new String(Base64.encodeToString(imgbyte, Base64.DEFAULT));
        ContentResolver cr = getContentResolver();
        String url = MediaStore.Images.Media.insertImage(cr, b, "r2x", null);
        if (pickTarget == 1) {
            videoUri = Uri.parse(pictureUri.getPath()).toString();
        } else if (pickTarget == 2) {
            photoUri = Uri.parse(pictureUri.getPath()).toString();
        } else if (pickTarget == 3) {
            selfieUri = Uri.parse(pictureUri.getPath()).toString();
        }
        updateNextButtonState();
    }

    public void requestGalleryPermission() {
        // Value 2 makes requestMediaPermissions check only the two storage permissions.
        mediaSource = 2;
        requestMediaPermissions();
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean isKeyboardVisible) {
        // Showing or hiding the keyboard usually follows typing or leaving a field, so Next is
        // re-evaluated then as well.
        updateNextButtonState();
    }

    protected void showPermissionDialog(Context context, String title, String message, String positiveButton,
                                        final ConfirmListener confirmListener) {
        permissionDialogBuilder = new AlertDialog.Builder(context);
        // The title is applied only when it is non-null.
        if (title != null) {
            permissionDialogBuilder.setTitle(title);
        }

        permissionDialogBuilder
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                    // This listener, attached with the positiveButton label, runs onConfirm
                    // before cancelling the dialog; the one attached with the cancel string
                    // cancels first and then runs onCancel.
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

        // Create an alert dialog.
        permissionDialog = permissionDialogBuilder.create();
        permissionDialog.show();
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int selectedYear, int monthOfYear, int dayOfMonth) {
        String year = String.valueOf(selectedYear);
        String day;
        // The picker's month is zero-based, hence the +1, and day and month are padded to two
        // digits: day 5 with monthOfYear 0 gives "05-01-" followed by the year.
        monthOfYear = monthOfYear + 1;
        String month = "" + monthOfYear;
        if (dayOfMonth < 10)
            day = "0" + dayOfMonth;
        else
            day = "" + dayOfMonth;
        if (month.length() == 1) {
            month = "0" + month;
        }
        selectedDate = day + "-" + month + "-" + year;
        updateNextButtonState();
    }

    @Override
    public void onRejected(String packType, int requestCode, Serializable arrayList) {
        // Code 101 is the Next button's confirmation. With a free post available the user must
        // pass the security check, which leads to the image uploads; otherwise the built job JSON
        // and category go to the payment screen.
        if (requestCode == 101) {
            if (preferences.getBoolean("freePostAvailable", false)) {
                verifyDeviceSecurity();
            } else {
                Intent intent = new Intent(ClassifiedsPostNewJobActivity.this, ClassifiedsPaymentActivity.class);
                JSONObject jsonObject = buildJobJson();
                intent.putExtra("DATA", jsonObject.toString());
                intent.putExtra("CATEGORY", classifiedItem);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onCancel() {
        // Dismissing the confirmation only hides the keyboard; the form is kept as it is.
        hideKeyboardFromFocus(ClassifiedsPostNewJobActivity.this);

    }

    @Override
    public void onSubmitted(String packType, int requestCode, Serializable arrayList) {
    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onNotificationsUpdated() {
        // Stored notifications are separated by "\n \n", so "a\n \nb" counts 2. The empty-string
        // test is needed because splitting "" still gives one element. The count is handed to a
        // new DrawerNotificationItem for DRAWER_NOTIFICATION_POSITION, and nothing happens when
        // drawerView is null.
        String notifications = preferences.getString("in_app_notifications", "");
        int notificationCount = notifications.length() > 0 ? notifications.split("\n \n").length : 0;
        PlaceHolderView view = drawerView;
        if (view != null) {
            int position = AppConstants.DRAWER_NOTIFICATION_POSITION;
            view.removeView(position);
            drawerView.addView(position, new DrawerNotificationItem(this, 8, this, notificationCount));
        }
    }

    @Override
    public void onPasswordCancelled(Boolean status) {
    }

    public Uri saveBitmapToGallery(Context context, Bitmap bitmap) {
        // The gallery entry's title is the stored mobile number, a dash and the current time in
        // milliseconds, so repeated saves get distinct titles.
        bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
        ContentResolver contentResolver = context.getContentResolver();
        String imagePath = MediaStore.Images.Media.insertImage(contentResolver, bitmap, preferences.getString(AppConstants.USER_MOBILE_NUMBER, "") + "-" + System.currentTimeMillis(), null);
        return Uri.parse(imagePath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The credential result starts the uploads only on RESULT_OK; a cancelled confirmation
        // leaves the form as it is.
        if (requestCode == AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                uploadAllImages();
            }
        } else if (requestCode == videoPickRequestCode || requestCode == videoCaptureRequestCode) {
            if (data != null) {
                videoPath = copyUriToFile(this, data.getData());
            }
            updateNextButtonState();
        }

        if (requestCode == 101 || (requestCode == 102 && resultCode == RESULT_OK)) {
            Uri uri = data.getData();
            String filePath = "";
            if (uri.toString().contains("content://")) {
                filePath = copyUriToFile(this, uri);
            } else {
                filePath = FilePathUtils.getFilePath(this, uri);
            }

            // For a listing image: [{}] becomes [{"imageName": path}] with the indicator at 1 and
            // page 0 shown; a second pick gives two entries with page 1 shown. Any exception while
            // building the entry is ignored, so the slider stays as it was.
            if (pickTarget == 4) {
                shopImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark));
                if (requestCode == 102 && filePath != null)
                    shopImageName = filePath;
                try {
                    JSONObject imageItem = new JSONObject();
                    imageItem.put("imageName", filePath);
                    removeEmptyImageSlots();
                    imageItems.add(imageItem);
                    imagePager.invalidate();
                    imagePager.setAdapter(imageSliderAdapter);
                    imageSliderAdapter.setImages(imageItems);
                    imageSliderAdapter.notifyDataSetChanged();
                    pageIndicator.setCount(imageItems.size());
                    imagePager.setCurrentItem(imageItems.size() - 1);
                } catch (Exception ex) {
                }
            }
            updateNextButtonState();
        } else if (requestCode == 17) {
            if (resultCode == RESULT_OK) {
                processCapturedImage(data);
            }
        } else if (requestCode == 18) {
            if (resultCode == RESULT_OK) {
                processPickedImage(data);
            }
        } else if (requestCode == 11) {
            if (resultCode == RESULT_OK) {
                getIntent().putExtras(data.getExtras());
            }
        }
        updateNextButtonState();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order below matters: setupSpinners runs first; addEmptyImageSlot needs
        // addImageLayout and the adapter; preloadData needs alertLayout and nextButton; and
        // validateLayout reaches cityLayout, all of which are assigned before
        // updateNextButtonState first runs.
        setContentView(R.layout.activity_post_new_classified_job);

        setupSpinners();

        vehicleMakeLayout = findViewById(R.id.tilEtBrandName);
        brandErrorLayout = (LinearLayout) findViewById(R.id.llError30);
        // A language id of 16 shows the category's Tamil name and 17 its Sinhala name; any other
        // value, including the default 15, shows the plain name.
        languageId = preferences.getInt("SELECTED_LANGUAGE", 15);
        addImageLayout = (LinearLayout) findViewById(R.id.llAddNewImage);
        addImageLayout = (LinearLayout) findViewById(R.id.llAddNewImage);
        scrollView = findViewById(R.id.scrollView);
        expiryDateView = findViewById(R.id.tvExpiresOn);
        Date currentDate = Calendar.getInstance().getTime();

        // Display a date in day, month, year format
        DateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
        Calendar cal = Calendar.getInstance();
        cal.setTime( currentDate );

        // The expiry shown is today plus 14 days; Calendar.add carries the overflow into the next
        // month or year before formatting as dd-MM-yyyy.
        cal.add( Calendar.DATE, 14 );
        String price = formatter.format(cal.getTime());

        expiryDateView.setText(price);


        vehicleMakeErrorLayout = (LinearLayout) findViewById(R.id.llError15);
        imagePager = findViewById(R.id.viewPager);
        pageIndicator = findViewById(R.id.pageIndicator);

        imageSliderAdapter = new ImagePagerAdapter(this);
        imageSliderAdapter.setCanRemove(false);
        imagePager.setAdapter(imageSliderAdapter);

        // imageItems is still empty here, so the indicator starts with a count of 0 until
        // addEmptyImageSlot and later picks update it.
        pageIndicator.setCount(imageItems.size()); // specify total count of indicators
        pageIndicator.setSelected(R.color.app_color_blue);
        pageIndicator.setSelected(0);

        // The listener's onPageSelected(position) moves the page indicator to the page just selected; the other
        // callbacks do nothing.
        imagePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                pageIndicator.setSelected(position);
            }

        });
        // The add-image row, the placeholder page and the shop-image row all set pickTarget to 4
        // and start the same picker with code 102, so all three feed the same onActivityResult
        // branch.
        addImageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickTarget = 4;
                ImagePicker.Companion.with(ClassifiedsPostNewJobActivity.this)
                        .compress(1024)
                        .maxResultSize(1080, 1080)
                        .start(102);
            }
        });
        imageSliderAdapter.setListener(new ImagePagerAdapter.ImagePickerListener() {
            @Override
            public void onImageSelected(JSONObject jsonObject) {
                pickTarget = 4;
                ImagePicker.Companion.with(ClassifiedsPostNewJobActivity.this)
                        .compress(1024)
                        .maxResultSize(1080, 1080)
                        .start(102);

            }

            @Override
            public void onImageOpened(String url) {
                startActivity(new Intent(ClassifiedsPostNewJobActivity.this, ZoomImageActivity.class).putExtra("ImgUrl", url));
            }

            // Removing the last image puts a placeholder back, so the pager never shows zero
            // pages; the indicator count and current page then follow the new list size.
            @Override
            public void onImageRemoved(int position) {
                imageItems.remove(position);
                if (imageItems.size() == 0)
                    addEmptyImageSlot();
                imagePager.invalidate();
                imagePager.setAdapter(imageSliderAdapter);
                imageSliderAdapter.setImages(imageItems);
                imageSliderAdapter.notifyDataSetChanged();
                pageIndicator.setCount(imageItems.size());
                imagePager.setCurrentItem(imageItems.size() - 1);
            }
        });
        // Keeps up to 10 pages on each side of the current one alive, so the image pages are not
        // torn down while the user swipes between them.
        imagePager.setOffscreenPageLimit(10);
        imageSliderAdapter.setImages(imageItems);
        imageSliderAdapter.notifyDataSetChanged();
        addEmptyImageSlot();

        categoryLayout = findViewById(R.id.tilEtCategory);
        amountLayout = (TextInputLayout) findViewById(R.id.tilEtAmount);
        amountErrorLayout = findViewById(R.id.llError3);
        shopImageView = (AppCompatImageView) findViewById(R.id.ivShopImage);
        cityLayout = findViewById(R.id.tilEtBank);
        cityErrorLayout = (LinearLayout) findViewById(R.id.llError6);
        mobileNumberLayout = (TextInputLayout) findViewById(R.id.tilEtMobileNumber);
        vehicleConditionLayout = (TextInputLayout) findViewById(R.id.tilEtCondition);
        conditionErrorLayout = (LinearLayout) findViewById(R.id.llError4);
        sinhalaTitleLayout = (LinearLayout) findViewById(R.id.llSinhalaTitle);
        tamilTitleLayout = (LinearLayout) findViewById(R.id.llTamilTitle);
        addSinhalaTitleView = findViewById(R.id.tvAddSinhala);
        addTamilTitleView = (CustomFontTextView) findViewById(R.id.tvAddTamil);
        addSinhalaTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addSinhalaTitleView.setVisibility(View.GONE);
                sinhalaTitleLayout.setVisibility(View.VISIBLE);
            }
        });
        addTamilTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addTamilTitleView.setVisibility(View.GONE);
                tamilTitleLayout.setVisibility(View.VISIBLE);
            }
        });
        feeCheckBox = findViewById(R.id.feeCheckBox);
        // The fee is formatted with no decimals under Locale.ENGLISH, so 50 always prints as "50"
        // in Western digits; toggling the box re-evaluates Next.
        feeCheckBox.setText(String.format(getString(R.string.i_agree_to_the_terms_campaign), String.format(Locale.ENGLISH, "%.0f", 50D)));
        feeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                updateNextButtonState();
            }
        });

        titleLayout = findViewById(R.id.tilEtCampaignTitle);
        descriptionLayout = (TextInputLayout) findViewById(R.id.tilEtDescription);
        nicLayout = (TextInputLayout) findViewById(R.id.tilEtNIC);
        emailLayout = findViewById(R.id.tilEtEmail);
        titleErrorLayout = (LinearLayout) findViewById(R.id.llError1);
        titleErrorLayoutB = (LinearLayout) findViewById(R.id.llError1_1);
        titleErrorLayoutC = (LinearLayout) findViewById(R.id.llError1_2);
        descriptionErrorLayout = (LinearLayout) findViewById(R.id.llError2);
        mobileNumberErrorLayout = (LinearLayout) findViewById(R.id.llError5);
        nicErrorLayout = (LinearLayout) findViewById(R.id.llError8);
        emailErrorLayout = (LinearLayout) findViewById(R.id.llError9);
        alertLayout = findViewById(R.id.rlDeleteAccountMain);
        selfieLayout = (LinearLayout) findViewById(R.id.llSelfieMain);
        shopImageUploadLayout = findViewById(R.id.rlUploadShopImage);
        alertConfirmButton = findViewById(R.id.btnAccountAlertConfirm);
        alertCancelButton = (CustomFontButton) findViewById(R.id.btnAccountAlertCancel);
        // Unlike buildJobJson, this payload carries vehicleMake, vehicleCondition and vehiclePrice
        // keys, and its images are the local file paths joined by commas. JSON errors are ignored,
        // so a partly filled object can be sent.
        alertConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setAlertVisibility(false);
                Intent intent = new Intent(ClassifiedsPostNewJobActivity.this, ClassifiedsPaymentActivity.class);
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("title", titleLayout.getEditText().getText().toString());
                    jsonObject.put("description", descriptionLayout.getEditText().getText().toString());
                    String uploadedImageNames = "";
                    for (int i = 0; i < imageItems.size(); i++) {
                        JSONObject image = imageItems.get(i);
                        if (image.has("imageName")) {
                            if (uploadedImageNames.equalsIgnoreCase("")) {
                                uploadedImageNames = image.getString("imageName");
                            } else {
                                uploadedImageNames += "," + image.getString("imageName");
                            }
                        }
                    }
                    jsonObject.put("images", uploadedImageNames);
                    jsonObject.put("contact", mobileNumberLayout.getEditText().getText().toString());
                    jsonObject.put("category", classifiedItem.getId());
                    jsonObject.put("vehicleMake", vehicleMakeLayout.getEditText().getText().toString());
                    jsonObject.put("vehicleCondition", vehicleConditionLayout.getEditText().getText().toString());
                    jsonObject.put("vehiclePrice", amountLayout.getEditText().getText().toString());
                } catch (Exception ex) {
                }
                intent.putExtra("DATA", jsonObject.toString());
                intent.putExtra("CATEGORY", classifiedItem);
                startActivity(intent);
            }
        });
        alertCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setAlertVisibility(false);
            }
        });
        selfieUploadLayout = findViewById(R.id.rlUploadSelfie);
        shopImageUploadLayout = findViewById(R.id.rlUploadShopImage);
        selfieImageLayout = findViewById(R.id.llIVSelfie);
        selfieImageView = findViewById(R.id.ivSelfie);
        nextButton = (CustomFontButton) findViewById(R.id.btnNext);
        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        // The drawer menu goes into container_view with addToBackStack false.
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupNavigationDrawer(drawerView, drawerLayout);
        hideKeyboardFromFocus(ClassifiedsPostNewJobActivity.this);
        // The selfie flow sets pickTarget 3 and shows a guide dialog that cannot be dismissed by
        // cancelling; confirming it reaches onProceed.
        selfieUploadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickTarget = 3;
                hideKeyboardFromFocus(ClassifiedsPostNewJobActivity.this);
                FragmentManager fragmentManager = getSupportFragmentManager();
                DialogFragment dialogFragment = LoanImageGuideDialog.newInstance(AppConstants.LOAN_PERSONAL_DATA_SELFIE_INFO);
                dialogFragment.setCancelable(false);
                dialogFragment.show(fragmentManager, "loanImageGuideDialogFragment");
            }
        });
        shopImageUploadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickTarget = 4;
                hideKeyboardFromFocus(ClassifiedsPostNewJobActivity.this);
                ImagePicker.Companion.with(ClassifiedsPostNewJobActivity.this)
                        .compress(1024)
                        .maxResultSize(1080, 1080)
                        .start(102);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No payload is passed; onRejected rebuilds what it needs from the form.
                showConfirmationDialog(getString(R.string.are_you_sure_the_details_are_correct), 101, null);
            }
        });
        // attachFieldListeners runs before the stored mobile number is filled in, so the spacing
        // watcher formats that number as it is set.
        preloadData();
        attachFieldListeners();
        mobileNumberLayout.getEditText().setText(preferences.getString(AppConstants.USER_MOBILE_NUMBER, ""));
        updateNextButtonState();
        // Without this extra classifiedItem stays null, and the category id read later by
        // buildJobJson and submitJob depends on it.
        if (getIntent().hasExtra("DATA")) {
            classifiedItem = (Category) getIntent().getSerializableExtra("DATA");
            if (languageId == 16) {
                categoryLayout.getEditText().setText(classifiedItem.getNameSi());
            } else if (languageId == 17) {
                categoryLayout.getEditText().setText(classifiedItem.getNameTa());
            } else {
                categoryLayout.getEditText().setText(classifiedItem.getNameEn());
            }
        }
    }

    private void setupSpinners() {
        // Both spinners offer three fixed options, and setSelection(0) makes the first one the
        // default; jobStatus and jobLocation are filled only through the listeners.
        statusOptions = new ArrayList<>();
        locationOptions = new ArrayList<>();

        statusOptions.add(getString(R.string.permanent));
        statusOptions.add(getString(R.string.freelance));
        statusOptions.add(getString(R.string.contract));

        statusSpinner = findViewById(R.id.spinnerStatus);
        ArrayAdapter<String> statusAdapter = new ArrayAdapter<>(this, R.layout.item_custom_spinner_layout, statusOptions);
        statusAdapter.setDropDownViewResource(R.layout.item_custom_spinner_layout);
        statusSpinner.setAdapter(statusAdapter);
        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                jobStatus = statusOptions.get(position);
                updateNextButtonState();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        statusSpinner.setSelection(0);

        locationOptions.add(getString(R.string.on_site));
        locationOptions.add(getString(R.string.remote));
        locationOptions.add(getString(R.string.hybrid));

        locationSpinner = findViewById(R.id.spinnerLocation);
        ArrayAdapter<String> locationAdapter = new ArrayAdapter<>(this, R.layout.item_custom_spinner_layout, locationOptions);
        locationAdapter.setDropDownViewResource(R.layout.item_custom_spinner_layout);
        locationSpinner.setAdapter(locationAdapter);
        locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                jobLocation = locationOptions.get(position);
                updateNextButtonState();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        locationSpinner.setSelection(0);
    }

    /**
     * Uploads a single image of the listing.
     */
    private void uploadImage(String imagePath) {
        // Without a network the chain stops at this image after a snackbar, and the user has to
        // start the posting again from Next.
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new UploadClassifiedImageJob(imagePath, 0));
        } else {
            hideLoading();
            showSnackbar(amountLayout, getString(R.string.no_internet_connetion));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    public void onLoanImageUploadWebJobCompletedEvent(LoanImageUploadEvent loanImageUploadEvent) {
        // On success the result string is appended and both counters advance. With two images the
        // first success gives "r1" and uploads imagePaths[1], and the second gives "r1,r2" with
        // uploadedCount 2, equal to the list size, so submitJob runs. Any failure hides the loader
        // and stops the chain.
        if ((loanImageUploadEvent.getStatus() != null) && loanImageUploadEvent.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            uploadedImages = uploadedImages.equalsIgnoreCase("") ? loanImageUploadEvent.getImageName() : uploadedImages + "," + loanImageUploadEvent.getImageName();
            uploadedCount++;
            uploadIndex++;
            if (imageItems.size() == uploadedCount) {
                submitJob();
            } else {
                uploadImage(imagePaths.get(uploadIndex));
            }

        } else {
            hideLoading();
            showSnackbar(amountLayout, getResources().getString(R.string.image_upload_failed));
        }
    }

    @Override
    public void onPasswordEntered(String password, Boolean status) {
        // The entered password is kept in selectedOption and the uploads start; the status
        // argument is not read.
        selectedOption = password;
        uploadAllImages();
    }

    private JSONObject buildJobJson() {
        // Images here are the local paths from imageItems, not the upload results, which travel
        // separately through submitJob. A JSON error is swallowed, so a partly filled object can
        // be returned.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("title", titleLayout.getEditText().getText().toString());
            jsonObject.put("description", descriptionLayout.getEditText().getText().toString());
            String uploadedImageNames = "";
            for (int i = 0; i < imageItems.size(); i++) {
                JSONObject image = imageItems.get(i);
                if (image.has("imageName")) {
                    if (uploadedImageNames.equalsIgnoreCase("")) {
                        uploadedImageNames = image.getString("imageName");
                    } else {
                        uploadedImageNames += "," + image.getString("imageName");
                    }
                }
            }

            jsonObject.put("images", uploadedImageNames);
            jsonObject.put("contact", mobileNumberLayout.getEditText().getText().toString());
            jsonObject.put("category", classifiedItem.getId());
            jsonObject.put("jobSalary", amountLayout.getEditText().getText().toString());
            jsonObject.put("jobStatus", jobStatus);
            jsonObject.put("jobLocation", jobLocation);
            jsonObject.put("jobCountry", cityLayout.getEditText().getText().toString());
        } catch (Exception ex) {
        }
        return jsonObject;
    }

    /**
     * Final submission of the job post
     */
    private void submitJob() {
        // The loading indicator stays up until the AddShopResult handler hides it. The upload
        // results go in as the last argument, next to the JSON built from the form.
        showLoading();
        try {
            JSONObject jsonObject = buildJobJson();
            jobManager.addJobInBackground(new ClassifiedPostJob(
                            jsonObject.toString(),
                            2 + "",
                    classifiedItem.getId() + "",
                            "0",
                            pendingCategory,
                            pendingSubcategory,
                            uploadedImages)
            );
        } catch (Exception ex) {
        }
    }

    /**
     * Upload all images in the slider
     */
    private void uploadAllImages() {
        // Resets the counters, joins the local image paths with commas and splits them back into
        // imagePaths, then uploads the first one; each success event starts the next upload.
        uploadedImages = "";
        try {
            uploadedCount = 0;
            uploadIndex = 0;
            String uploadedImageNames = "";
            for (int i = 0; i < imageItems.size(); i++) {
                JSONObject image = imageItems.get(i);
                if (image.has("imageName")) {
                    if (uploadedImageNames.equalsIgnoreCase("")) {
                        uploadedImageNames = image.getString("imageName");
                    } else {
                        uploadedImageNames += "," + image.getString("imageName");
                    }
                }
            }
            imagePaths = Arrays.asList(uploadedImageNames.split(","));
            uploadImage(imagePaths.get(uploadIndex));
        } catch (Exception ex) {
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    public void onPostMarketplaceAddNewShopWebJobCompletedEvent(AddShopResult addShopResult) {
        // A failure shows the server message unless it is null, empty or the literal text "null",
        // in which case the default error text is used.
        hideLoading();
        if (addShopResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            launchPaymentResult(true, "",
                    "",
                    "",
                    false, null);
        } else {
            if ((addShopResult.getMessage() != null) && !addShopResult.getMessage().equalsIgnoreCase("") && !addShopResult.getMessage().equalsIgnoreCase("null")) {
                showErrorDialog(this, null, addShopResult.getMessage(), getResources().getString(R.string.ok),
                        null, null, Boolean.TRUE, 0, false, 0, false);

            } else {
                showErrorDialog(this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok),
                        null, null, Boolean.TRUE, 0, false, 0, false);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any exception from registering, such as EventBus rejecting a repeated registration, is
        // swallowed so that starting the screen never fails here.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // After this, upload and post results are no longer delivered to this screen until the
        // next onStart.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Places a single marker at fixed coordinates and centres the camera on it.
        LatLng sydney = new LatLng(-33.852, 151.211);
        googleMap.addMarker(new MarkerOptions().position(sydney)
                .title("Marker in Sydney"));
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(sydney));
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 9 is the camera request, which needs every requested permission held, and 10 the
        // gallery request, where only the first result, WRITE_EXTERNAL_STORAGE, is checked. A grant re-runs
        // requestMediaPermissions to recheck the whole set; a denial that still allows a rationale
        // does nothing; any other denial offers the system settings, opened with code 19.
        switch (requestCode) {
            case 9:
                if (grantResults.length > 0 && PermissionUtils.hasPermissions(this, permissions)) {
                    requestMediaPermissions();
                } else if (permissions.length == 0 || shouldShowRequestPermissionRationale(permissions[0])) {
                } else {
                    showErrorDialog(this, getString(R.string.permission_required), getString(R.string.camera_permissions), getString(R.string.go_to_settings), getString(R.string.cancel), new DialogCallback() {
                        @Override
                        public void onPositiveClick() {
                            Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                            startActivityForResult(intent, AppConstants.REQUEST_CODE_SETTINGS);
                        }

                        @Override
                        public void onNegativeClick() {

                        }
                    }, false, 0, false, 0, false);
                }
                break;
            case 10:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestMediaPermissions();
                } else if (permissions.length == 0 || shouldShowRequestPermissionRationale(permissions[0])) {
                } else {
                    showErrorDialog(this, getString(R.string.permission_required), getString(R.string.allow_gallery), getString(R.string.go_to_settings), getString(R.string.cancel), new DialogCallback() {
                        @Override
                        public void onPositiveClick() {
                            Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                            startActivityForResult(intent, AppConstants.REQUEST_CODE_SETTINGS);
                        }

                        @Override
                        public void onNegativeClick() {

                        }
                    }, false, 0, false, 0, false);
                }
                break;
        }
    }
}
