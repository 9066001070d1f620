/*
 * Runs a form for posting a baby-product classified: text fields, a gender spinner, an expiry date
 * and a pager of picked images. Fields are checked on focus changes and IME Done actions, and Next
 * is enabled only when every required field passes and a picked image path is stored. Next opens a
 * ConfirmationDialog with source 101, and onRejected with code 101 leads either to
 * ClassifiedsPaymentActivity or to a password or device-credential check. A passed check uploads
 * the images one at a time through the job manager, and the last upload queues ClassifiedPostJob.
 * A successful AddShopResult event opens PaymentResultActivity.
 */
package com.zenvinix.mobile.activity;

import app.jobs.ClassifiedPostJob;
import app.jobs.DeleteAllPaymentMethodsJob;
import app.jobs.UploadClassifiedImageJob;

import android.view.Gravity;
import android.Manifest;
import android.app.KeyguardManager;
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
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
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
import android.widget.TextView;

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
import androidx.exifinterface.media.ExifInterface;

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

import app.callback.DrawerNotificationItem;

import app.dialog.ConfirmationDialog;
import app.dialog.DrawerMenuFragment;
import app.dialog.EnterPasswordDialogFragment;
import app.dialog.ImageCaptureMethodDialog;
import app.dialog.LoanImageGuideDialog;

import app.events.AddShopResult;
import app.events.LoanImageUploadEvent;

import app.model2.Category;
import app.model3.Member;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.config.FilePathUtils;
import app.config.PermissionUtils;
import app.config.FilePathUtils;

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

import listeners.ConfirmListener;
import listeners.DialogCallback;
import app.text.SpacingTextWatcher;
import org.greenrobot.eventbus.Subscribe;
import app.banner.Banner;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * One activity serves as the callback target for the drawer, dialogs, date picker, keyboard
 * watcher and map. Those callbacks feed a single shared set of form and upload fields, so any of
 * them may run between the steps of the upload chain.
 */
public class ClassifiedsPostNewClassifiedBabyProductsActivity extends BaseActivity implements OnMapReadyCallback,
        DrawerMenuFragment.DrawerListener,
        BaseActivity.TabSelectionListener,
        ImageCaptureMethodDialog.ImageSourceListener,
        LoanImageGuideDialog.LoanImageGuideListener,
        BaseActivity.KeyboardVisibilityListener,
        DatePickerDialog.OnDateSetListener,
        EnterPasswordDialogFragment.OnEnterPasswordInteractionListener,
        ConfirmationDialog.ConfirmationListener {
    /**
     * Paths for pickTarget 1 and 2. processPickedImage reads them as URIs and rewrites them with
     * the path of the recompressed file, and processGalleryImage overwrites them with the resolved
     * gallery file path.
     */
    private String videoPath = "";
    private String galleryPath = "";
    private TextInputLayout categoryLayout;
    private ScrollView scrollView;
    private TextInputLayout amountLayout;
    private LinearLayout amountErrorLayout;
    private TextInputLayout bankLayout;
    private LinearLayout bankErrorLayout;
    private TextInputLayout mobileNumberLayout;
    private LinearLayout mobileErrorLayout;
    private TextInputLayout descriptionLayout;
    private LinearLayout descriptionErrorLayout;
    private LinearLayout sinhalaTitleLayout;
    private LinearLayout tamilTitleLayout;
    private CustomFontTextView addSinhalaText;
    private CustomFontTextView addTamilText;
    private TextInputLayout productNameLayout;
    private LinearLayout nameErrorLayout;
    private TextInputLayout brandNameLayout;
    private LinearLayout brandErrorLayout;
    private TextInputLayout titleLayout;
    private TextInputLayout modelLayout;
    private LinearLayout modelErrorLayout;
    private CustomFontTextView expiryDateText;
    private LinearLayout expiryDateErrorLayout;
    private LinearLayout expiresOnErrorLayout;
    /**
     * Path of the last image returned under request code 102 while pickTarget was 4. It is
     * assigned only in onActivityResult, and refreshSubmitButton keeps Next disabled while it is
     * empty.
     */
    private String shopImageName = "";
    private LinearLayout campaignTitleErrorLayout;
    private LinearLayout campaignTitleErrorLayoutSecond;
    private LinearLayout campaignTitleErrorLayoutThird;
    private TextInputLayout nicLayout;
    private LinearLayout nicErrorLayout;
    private TextInputLayout emailLayout;
    private LinearLayout emailErrorLayout;
    private TextInputLayout conditionLayout;
    private LinearLayout conditionErrorLayout;
    private RelativeLayout confirmPanelLayout;
    private RelativeLayout selfieUploadLayout;
    private LinearLayout selfieMainLayout;
    private RelativeLayout shopImageUploadLayout;
    private LinearLayout selfieImageLayout;
    private AppCompatImageView selfieImageView;
    private AppCompatImageView shopImageView;
    private CustomFontButton nextButton;
    private CustomFontButton confirmButton, cancelButton;
    private static final String TAG = ClassifiedsPostNewClassifiedBabyProductsActivity.class.getSimpleName();
    private String selectedGender;
    /**
     * Chooses where a returned image goes: 1 updates videoPath, 2 updates galleryPath, 3 updates
     * selfiePath, and 4 adds an entry to the image pager. Each tap handler sets it before the
     * picker starts, and the result handlers read it later.
     */
    private int pickTarget = 0;
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;
    private final double defaultRate = 1;
    private final double minRate = 0;
    private final double maxRate = 0;
    private final int defaultCount = 0;
    /**
     * Bank validation compares the typed text with the names in cities, case-insensitively, and
     * stores the matching entry here. With an empty list no text can validate.
     */
    private Banner selectedCity;
    private ArrayList<Banner> cities = new ArrayList<>();
    /**
     * Sent as babyProductExpiryDate. onCreate sets it to the R.string.other text, and onDateSet
     * replaces it with a dd-MM-yyyy string.
     */
    private String expiryDate = "";
    /**
     * Request codes for the video capture and video gallery intents started from
     * showImageSourceDialog. onActivityResult checks the gallery code to copy the picked video
     * into app storage.
     */
    private final int requestCodeCamera = 0x0191;
    private final int requestCodeGallery = 0x0192;
    /**
     * Holds the path returned by copyUriToFile for a video picked from the gallery. It is null
     * when the copy fails or the device is below API 26.
     */
    private String galleryVideoPath = "";
    private Category category;
    private String secondaryText = "";
    /**
     * Path for pickTarget 3, the selfie tile. It starts null, so processPickedImage requires an
     * earlier assignment before it parses it as a URI.
     */
    private String selfiePath;
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog alertDialog;
    private AppCompatCheckBox feeCheckBox;
    /**
     * Pager model. An object with an imageName key is a picked image, and an object without it is
     * the placeholder page that keeps the pager from being empty. Both the payload builders and
     * startImageUploads skip objects without imageName.
     */
    private ArrayList<JSONObject> imageItems = new ArrayList<>();
    private ImagePagerAdapter imageAdapter;
    private ViewPager viewPager;

    private PageIndicatorView pageIndicator;
    private String locationCode;
    private String locationLabel;
    /**
     * Language code from preferences, defaulting to 15. Only 16 and 17 change which category name
     * is shown, and every other value shows getNameEn.
     */
    private int selectedLanguage = 0;
    private CustomFontTextView expiresOnText;
    private LinearLayout addImageLayout;
    private Spinner genderSpinner;
    private List<String> genderOptions = new ArrayList<>();
    /**
     * Keeps the password from EnterPasswordDialogFragment. Nothing in this class reads it back.
     */
    private String pendingData = "";

    /**
     * Adds a placeholder object so the pager has one page to show, and hides the add tile. Setting
     * the adapter again after invalidate makes the ViewPager rebuild its pages from the changed
     * list. The page indicator count is not updated here.
     */
    private void showEmptyImageSlot() {
        addImageLayout.setVisibility(View.GONE);

        JSONObject jsonObject = new JSONObject();
        imageItems.add(jsonObject);
        viewPager.invalidate();
        viewPager.setAdapter(imageAdapter);
        imageAdapter.notifyDataSetChanged();
    }

    /**
     * Comma-joined URLs from successful upload events, in upload order. startImageUploads resets
     * it and submitPost sends it. For example, two successes with URLs u1 and u2 give u1,u2.
     */
    private String uploadedImages = "";
    /**
     * imageNames is the upload queue built by startImageUploads. completedUploadCount is compared
     * with imageItems.size() to detect the last upload.
     */
    private List<String> imageNames;
    private int completedUploadCount;

    /**
     * Gate before uploading. When USER_SECURITY_OPTION is 1, a password dialog is shown and
     * onPasswordEntered continues the flow. Otherwise a device-credential prompt is started, and
     * onActivityResult continues only on RESULT_OK.
     */
    private void requestSecurityCheck() {

        if (preferences.getInt(AppConstants.USER_SECURITY_OPTION, 0) == 1) {

            FragmentManager fragmentManager = getSupportFragmentManager();
            EnterPasswordDialogFragment enterPasswordDialogFragment = EnterPasswordDialogFragment.newInstance("", "", false);
            enterPasswordDialogFragment.show(fragmentManager,
                    "enter_acount_password_dialog_fragment");

        } else {
            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (km.isKeyguardSecure()) {
                Intent i = km.createConfirmDeviceCredentialIntent(getString(R.string.password_confirmation), getString(R.string.password_pin_confirmation));
                startActivityForResult(i, AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE);
            } else {
                // With no secure lock screen nothing is uploaded. The user gets a
                // mandatory-security message, and payment methods are queued for deletion when the
                // preference flag asks for it.
                if (preferences.getBoolean("delete_all_payment_options_for_user", false)) {
                    jobManager.addJobInBackground(new DeleteAllPaymentMethodsJob());
                }
                showErrorDialog(this, "", getResources().getString(R.string.device_security_is_mandatory), getResources().getString(R.string.ok),
                        "", null, false, 0, false, 0, false);
            }
        }
    }

    /**
     * Restarts the upload chain from a clean state. It resets both counters and the URL list,
     * collects every imageName in pager order and uploads the first one. Each later upload is
     * started by onLoanImageUploadWebJobCompletedEvent. Any exception ends the chain silently.
     */
    private void startImageUploads() {
        uploadedImages = "";
        try {
            completedUploadCount = 0;
            currentUploadIndex = 0;
            String images = "";
            for (int i = 0; i < imageItems.size(); i++) {
                JSONObject jsonObject = imageItems.get(i);
                if (jsonObject.has("imageName")) {
                    if (images.equalsIgnoreCase("")) {
                        images = jsonObject.getString("imageName");
                    } else {
                        images = images + "," + jsonObject.getString("imageName");
                    }
                }
            }
            // Joining then splitting yields the ordered name list. For example, items
            // {imageName:a}, {} and {imageName:b} give the string a,b and the list [a, b]. Because
            // completion is judged against imageItems.size(), every entry is expected to carry an
            // imageName by now.
            imageNames = Arrays.asList(images.split(","));
            uploadImage(imageNames.get(currentUploadIndex));
        } catch (Exception e) {

        }
    }

    /**
     * Set by requestCameraPermission (1) or requestGalleryPermission (2) before
     * requestStoragePermissions runs. onRequestPermissionsResult calls requestStoragePermissions
     * again after a grant, so the value must still hold then.
     */
    private int permissionRequestType;

    /**
     * Type 1 needs camera and both storage permissions, and type 2 needs only the two storage
     * permissions. When everything is already granted, the image source dialog opens at once.
     */
    private void requestStoragePermissions() {
        if (permissionRequestType == 1) {
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE};
            if (PermissionUtils.hasPermissions(this, permissions)) {
                showImageSourceDialog();
            } else {
                // When Android reports that a rationale should be shown, the user is sent toward
                // the app settings screen through showPermissionDialog instead of another system
                // prompt.
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
                        || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        || shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {

                    String title = getString(R.string.permission_required);
                    String message = getString(R.string.allow_both_permisions);
                    String positiveText = getString(R.string.go_to_settings);

                    showPermissionDialog(this, title, message, positiveText,
                            new ConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    openAppSettings();
                                }

                                @Override
                                public void onCancel() {

                                }
                            });

                } else {
                    // Request code 9 marks the camera set, and onRequestPermissionsResult
                    // re-checks it there.
                    PermissionUtils.requestPermissions(this, permissions,
                            9);
                }
            }
        } else {
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
            if (PermissionUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    && PermissionUtils.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                showImageSourceDialog();

            } else {

                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        || shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {

                    String title = getString(R.string.permission_required);
                    String message = getString(R.string.allow_gallery);
                    String positiveText = getString(R.string.go_to_settings);
                    showPermissionDialog(this, title, message, positiveText,
                            new ConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    openAppSettings();
                                }

                                @Override
                                public void onCancel() {

                                }
                            });

                } else {
                    // Request code 10 marks the storage-only set, handled in the matching case of
                    // onRequestPermissionsResult.
                    PermissionUtils.requestPermissions(this, permissions,
                            10);
                }
            }
        }
    }

    /**
     * Index into imageNames of the file being uploaded. It is advanced together with
     * completedUploadCount on each successful event.
     */
    private int currentUploadIndex = 0;

    /**
     * Queues one upload job and shows the loader. The job's outcome arrives as a
     * LoanImageUploadEvent. Without a network the snackbar is shown, no job is queued and the
     * chain stops at this image.
     */
    private void uploadImage(String imagePath) {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new UploadClassifiedImageJob(imagePath, 0));
        } else {
            hideLoading();
            showSnackbar(amountLayout, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Last step of the upload chain. It sends the JSON from buildPostJson with the category id and
     * the uploaded URLs. Any exception while building the job, such as a null category, is
     * swallowed after the loader is shown.
     */
    private void submitPost() {
        showLoading();
        try {
            jobManager.addJobInBackground(new ClassifiedPostJob(buildPostJson().toString(), 2 + "", category.getId() + "",
                    0 + "", locationCode, locationLabel, uploadedImages));
        } catch (Exception e) {

        }
    }


    /**
     * Copies a content URI into the app's files directory and returns the copy's path. It returns
     * null below API 26 or when the copy throws an IOException.
     */
    public static String copyUriToFile(Context context, Uri uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Cursor c = context.getContentResolver().query(uri, new String[]{
                    OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null);
            c.moveToFirst();
            String name = c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            c.close();

            // keep only the file name so the copy stays inside the files directory
            File file = new File(context.getFilesDir() + "/" + new File(String.valueOf(name)).getName());
            try (FileOutputStream outputStream = new FileOutputStream(file);
                 InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
                int read = 0;
                // Streams in 1024-byte chunks, writing only the count that read returned, so the
                // final partial chunk is written at its exact size.
                final byte[] buffers = new byte[1024];

                while ((read = inputStream.read(buffers)) != -1) {
                    outputStream.write(buffers, 0, read);
                }

                return file.getPath();
            } catch (IOException io) {
                io.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Runs the same ImagePicker call chain as the image tiles, with an extra crop() step and the same 102
     * argument.
     */
    @Override
    public void onProceed() {
        com.github.dhaval2404.imagepicker.ImagePicker.Companion.with(this)
                .compress(1024)
                .crop()
                .maxResultSize(1080, 1080)
                .start(102);
    }

    @Override
    public void setTabSelected(boolean selected) {

    }

    @Override
    public void onGallerySelected() {
        requestGalleryPermission();
    }

    /**
     * Records type 1 before the shared permission routine runs, because that routine branches on
     * permissionRequestType.
     */
    public void requestCameraPermission() {
        permissionRequestType = 1;
        requestStoragePermissions();
    }

    @Override
    public void onCameraSelected() {
        requestCameraPermission();
    }

    /**
     * Calls isFormValid, which runs every field validator, so each call can also change the
     * visible field errors. A valid form, the ticked fee checkbox and a non-empty shopImageName are
     * required.
     */
    private void refreshSubmitButton() {
        if (isFormValid() && shopImageName.length() > 0 && feeCheckBox.isChecked()) {
            nextButton.setEnabled(true);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        } else {
            nextButton.setEnabled(false);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean isShowing) {
        refreshSubmitButton();
    }

    /**
     * Builds the payload used by submitPost and by the payment path in onRejected. Image names are
     * the local paths from imageItems, joined by commas. An exception stops filling, and the
     * object is returned with whatever keys were already set.
     */
    private JSONObject buildPostJson() {

        JSONObject dataObject = new JSONObject();


        try {
            dataObject.put("title", titleLayout.getEditText().getText().toString());
            dataObject.put("description", descriptionLayout.getEditText().getText().toString());
            String images = "";
            for (int i = 0; i < imageItems.size(); i++) {
                JSONObject jsonObject = imageItems.get(i);
                if (jsonObject.has("imageName")) {
                    if (images.equalsIgnoreCase("")) {
                        images = jsonObject.getString("imageName");
                    } else {
                        images = images + "," + jsonObject.getString("imageName");
                    }
                }
            }
            dataObject.put("images", images);
            dataObject.put("contact", mobileNumberLayout.getEditText().getText().toString());
            dataObject.put("category", category.getId());
            dataObject.put("babyProductPrice", amountLayout.getEditText().getText().toString());
            dataObject.put("babyProductName", productNameLayout.getEditText().getText().toString());
            dataObject.put("babyProductCondition", conditionLayout.getEditText().getText().toString());
            dataObject.put("babyProductGender", selectedGender);
            dataObject.put("babyProductBrandAndModel", modelLayout.getEditText().getText().toString());
            // If no date has been picked, this still holds the R.string.other text that onCreate
            // assigned.
            dataObject.put("babyProductExpiryDate", expiryDate);

        } catch (Exception e) {

        }
        return dataObject;
    }

    public void requestGalleryPermission() {
        permissionRequestType = 2;
        requestStoragePermissions();
    }

    /**
     * Resolves a URI to a file path. With no cursor it uses the URI's own path, and otherwise it
     * reads the DATA column of the first row.
     */
    private String getPathFromUri(Uri uri) {
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        String capturedImageFilePath;
        if (cursor == null) {
            capturedImageFilePath = uri.getPath();
        } else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            capturedImageFilePath = cursor.getString(idx);
            cursor.close();
        }
        return capturedImageFilePath;
    }

    /**
     * Handles request code 17. It takes the source path for pickTarget 1 to 3, decodes it, rotates
     * it upright and writes a JPEG back over the same file. The matching path field then points at
     * that rewritten file. A pickTarget of 4 leaves the source path empty.
     */
    private void processPickedImage(Intent data) {

        String capturedImageFilePath = "";
        if (pickTarget == 1) {
            capturedImageFilePath = getPathFromUri(Uri.parse(videoPath));
        } else if (pickTarget == 2) {
            capturedImageFilePath = getPathFromUri(Uri.parse(galleryPath));
        } else if (pickTarget == 3) {
            capturedImageFilePath = getPathFromUri(Uri.parse(selfiePath));
        }


        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        int largestSize = Math.min(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = largestSize;
        options.inPurgeable = true;
        Bitmap reducedSizeBitmap = BitmapFactory.decodeFile(capturedImageFilePath, options);

        Bitmap unscaledBitmap = null;
        try {
            androidx.exifinterface.media.ExifInterface exifReader = new androidx.exifinterface.media.ExifInterface(capturedImageFilePath);
            byte[] exif = exifReader.getThumbnail();
            if (exif != null) {
                unscaledBitmap = BitmapFactory.decodeByteArray(exif, 0, exif.length);
            }
        } catch (Exception e) {

        }
        // The object is built a second time outside the first try, so a failure here returns
        // before anything is saved, written or assigned.
        androidx.exifinterface.media.ExifInterface exifReader = null;
        try {
            exifReader = new androidx.exifinterface.media.ExifInterface(capturedImageFilePath);

        } catch (Exception e) {
            return;
        }
        int rotationIndicator = exifReader.getAttributeInt("Orientation", 0);
        Bitmap rotatedBitmap = reducedSizeBitmap;
        Bitmap rotatedUnscaledBitmap = unscaledBitmap;
        // EXIF orientation: 6 = 90, 3 = 180, 8 = 270 degrees
        float degree = 0;
        switch (rotationIndicator) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degree = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degree = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degree = 270;
                break;
            default:
                break;
        }
        // Both bitmaps are turned by the same angle, so the selfie check below sees a consistently
        // rotated unscaled image.
        if (degree != 0) {
            rotatedBitmap = rotateBitmap(rotatedBitmap, degree);

            rotatedUnscaledBitmap = rotateBitmap(rotatedUnscaledBitmap, degree);
        }

        // A copy is inserted into MediaStore under a name built from the saved mobile number and
        // the current time. The URI it returns is replaced a few lines later.
        Uri selectedImage = saveBitmapToMediaStore(getApplicationContext(), rotatedBitmap);


        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // JPEG quality 40 keeps the rewritten file small. The bytes overwrite the file at
        // capturedImageFilePath, and write errors are only printed.
        rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 40, bytes);
        File f = new File(capturedImageFilePath);
        byte[] byteArrayImage = bytes.toByteArray();
        String encodedImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
        try {
            f.createNewFile();
            FileOutputStream fo = new FileOutputStream(f);
            fo.write(bytes.toByteArray());
            fo.flush();
            fo.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The stored path is now the rewritten local file, not the original URI.
        selectedImage = Uri.fromFile(f);
        if (pickTarget == 1) {
            videoPath = Uri.parse(selectedImage.getPath()).toString();

        } else if (pickTarget == 2) {
            galleryPath = Uri.parse(selectedImage.getPath()).toString();

        } else if (pickTarget == 3) {
            // The selfie tile shows a checkmark only when the unscaled bitmap exists, but
            // selfiePath is updated either way.
            if (rotatedUnscaledBitmap != null) {
                selfieImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark));
            }
            selfiePath = Uri.parse(selectedImage.getPath()).toString();
        }
        refreshSubmitButton();
    }

    /**
     * Handles request code 18. It decodes the gallery file at a reduced size, recompresses it and
     * adds a copy to MediaStore. The target path field is set to the original file path, not to
     * the inserted copy.
     */
    private void processGalleryImage(Intent data) {
        Uri mainuri = data.getData();
        String mypath = FilePathUtils.getFilePath(this, mainuri);
        File fileUri = new File(mypath);
        Uri mHighQualityImageUri = Uri.fromFile(fileUri);

        String capturedImageFilePath = mHighQualityImageUri.getPath();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        Bitmap bitmap = BitmapFactory.decodeFile(mypath, options);
        int requiredWidth = 200;
        int requiredHeight = 200;

        int scale = 1;
        // Doubles the sample size while both halved dimensions still reach 200. For a 1600x1200
        // image: scale 1 gives 800/600, so 2; then 400/300, so 4; then 200/150, which stops
        // because 150 is below 200. The image decodes at 400x300.
        while (options.outWidth / scale / 2 >= requiredWidth && options.outHeight / scale / 2 >= requiredHeight)
            scale *= 2;

        // Now, decode the file
        options.inSampleSize = scale;
        options.inJustDecodeBounds = false;
        Bitmap bitmapNew = BitmapFactory.decodeFile(mypath, options);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmapNew.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        byte[] bytes = byteArray;
        String encodedImage = Base64.encodeToString(bytes, Base64.DEFAULT);

        // The inserted copy's URI string is kept only in a local variable, and the stored path
        // comes from mHighQualityImageUri.
        String images = MediaStore.Images.Media.insertImage(getContentResolver(), bitmapNew, "r2x", null);


        if (pickTarget == 1) {
            videoPath = Uri.parse(mHighQualityImageUri.getPath()).toString();

        } else if (pickTarget == 2) {
            galleryPath = Uri.parse(mHighQualityImageUri.getPath()).toString();

        } else if (pickTarget == 3) {
            selfiePath = Uri.parse(mHighQualityImageUri.getPath()).toString();
        }

        refreshSubmitButton();
    }

    @Override
    public void onSubmitted(String stage, int resultCode, Serializable payload) {

    }

    /**
     * Hooks every form field into validation. Focus changes re-check that field alone, and an IME
     * Done action re-evaluates the whole form through refreshSubmitButton. It must run after
     * onCreate has bound all the layouts.
     */
    private void attachFieldListeners() {

        //noinspection Convert2Lambda
        bankLayout.getEditText().addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                bankLayout.getEditText()
                        .getText().toString().length();
            }
        });

        mobileNumberLayout.getEditText().addTextChangedListener(new SpacingTextWatcher(mobileNumberLayout.getEditText(), " ", 3, 6));
        mobileNumberLayout.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
        mobileNumberLayout.getEditText().setHint("xxx xxx xxxx");
        // The length limit of 12 matches the hinted xxx xxx xxxx pattern of ten digits plus two
        // spaces. validateField strips the spaces before checking the number.
        mobileNumberLayout.getEditText().setFilters(new InputFilter[]{CryptoUtils.DIGITS_FILTER, new InputFilter.LengthFilter(12)});
        //noinspection Convert2Lambda
        productNameLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // hasFocus is not checked, so the field is validated both when it gains focus and
                // when it loses it.
                validateField(productNameLayout);
            }
        });

        //noinspection Convert2Lambda
        brandNameLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(brandNameLayout);
            }
        });
        //noinspection Convert2Lambda
        modelLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(modelLayout);
            }
        });
        //noinspection Convert2Lambda
        conditionLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(conditionLayout);
            }
        });
        //noinspection Convert2Lambda
        mobileNumberLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(mobileNumberLayout);
            }
        });
        //noinspection Convert2Lambda
        titleLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(titleLayout);
            }
        });
        //noinspection Convert2Lambda
        descriptionLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(descriptionLayout);
            }
        });
        //noinspection Convert2Lambda
        emailLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(emailLayout);
            }
        });
        //noinspection Convert2Lambda
        nicLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(nicLayout);
            }
        });
        amountLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(amountLayout);
            }
        });

        productNameLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    refreshSubmitButton();
                }
                // Returning false lets the TextView run its default Done handling, such as closing
                // the keyboard, after the refresh.
                return false;
            }
        });

        brandNameLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    refreshSubmitButton();
                }
                return false;
            }
        });

        amountLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    refreshSubmitButton();
                }
                return false;
            }
        });

        modelLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    refreshSubmitButton();
                }
                return false;
            }
        });

        conditionLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    refreshSubmitButton();
                }
                return false;
            }
        });

        mobileNumberLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    refreshSubmitButton();
                }
                return false;
            }
        });

        titleLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    refreshSubmitButton();
                }
                return false;
            }
        });

        descriptionLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    refreshSubmitButton();
                }
                return false;
            }
        });

        emailLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    refreshSubmitButton();
                }
                return false;
            }
        });

        nicLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    refreshSubmitButton();
                }
                return false;
            }
        });
    }

    /**
     * Only result code 101, the source passed by the Next button, is handled. A free post goes
     * through the security check and the upload chain. Otherwise the form JSON and the category
     * are passed to ClassifiedsPaymentActivity, and no images are uploaded here.
     */
    @Override
    public void onRejected(String stage, int resultCode, Serializable payload) {
        if (resultCode == 101) {

            if (preferences.getBoolean("freePostAvailable", false)) {
                requestSecurityCheck();
            } else {
                Intent intent = new Intent(this, ClassifiedsPaymentActivity.class);
                intent.putExtra("DATA", buildPostJson().toString());
                intent.putExtra("CATEGORY", category);
                startActivity(intent);
            }
        }
    }

    private boolean isFormValid() {
        // every field is validated so that each one shows its own error state
        boolean titleValid = validateField(titleLayout);
        boolean descriptionValid = validateField(descriptionLayout);
        boolean mobileValid = validateField(mobileNumberLayout);
        boolean conditionValid = validateField(conditionLayout);
        boolean amountValid = validateField(amountLayout);
        boolean modelValid = validateField(modelLayout);
        boolean brandValid = validateField(brandNameLayout);
        boolean nameValid = validateField(productNameLayout);
        // Email and NIC are validated above but not part of the result, and the bank field is not
        // checked at all. selectedGender must be non-null by the time this comparison runs, since
        // equalsIgnoreCase is called on it.
        return (titleValid
                && nameValid && descriptionValid
                && conditionValid && amountValid
                && modelValid
                && mobileValid
                && !selectedGender.equalsIgnoreCase("")
                && brandValid);
    }

    /**
     * Returns whether one field passes and shows or clears its error through
     * CryptoUtils.showFieldError. A null message clears the error. An empty required field returns
     * false without a message, so an untouched form shows no red text. Layouts that match no
     * branch return true.
     */
    private boolean validateField(TextInputLayout inputLayout) {

        // The amount only has to be non-empty. Its error is cleared in every case. Because the
        // mobile to description chain below is a separate if, a filled amount falls through to the
        // final true.
        if (inputLayout == amountLayout) {
            if (!amountLayout.getEditText().getText().toString().equalsIgnoreCase("")) {
                amountLayout.getEditText().getText().toString();
            }

            if (inputLayout.getEditText().getText().length() > 0) {

                if (amountLayout.getEditText().getText().length() == 0) {

                    CryptoUtils.showFieldError(inputLayout, null, amountErrorLayout, this);
                    return false;
                }
                CryptoUtils.showFieldError(inputLayout, null, amountErrorLayout, this);
            } else {
                CryptoUtils.showFieldError(inputLayout, null, amountErrorLayout, this);
                return false;
            }
        }
        // Succeeds only on a case-insensitive match with a city name. The match also rewrites the
        // text to the stored spelling, so typing "colombo" becomes the stored name, and closes the
        // dropdown.
        if (inputLayout == bankLayout) {
            if (inputLayout.getEditText().
                    getText().toString().length() > 0) {


                for (Banner city : cities) {
                    if (inputLayout.getEditText().
                            getText().toString().equalsIgnoreCase(city.getName())) {
                        selectedCity = city;
                        inputLayout.getEditText().setText(selectedCity.getName());
                        ((AutoCompleteTextView) bankLayout.getEditText()).
                                dismissDropDown();
                        CryptoUtils.showFieldError(inputLayout, null, bankErrorLayout, this);
                        return true;
                    }
                }
                CryptoUtils.showFieldError(inputLayout, getResources().
                        getString(R.string.invalid_city), bankErrorLayout, this);
                return false;
            } else {
                CryptoUtils.showFieldError(inputLayout, null, bankErrorLayout, this);
            }
        }
        // Spaces from the formatter are removed first, so "077 123 4567" is checked as
        // "0771234567".
        if (inputLayout == mobileNumberLayout) {
            if (!CryptoUtils.isValidMobileNumber(inputLayout.getEditText().getText()
                    .toString().replace(" ", ""))) {
                if (inputLayout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(inputLayout, null, mobileErrorLayout, this);
                    return false;
                }

                CryptoUtils.showFieldError(inputLayout, getString(R.string.invalid_mobile_number), mobileErrorLayout, this);
                return false;
            } else {
                CryptoUtils.showFieldError(inputLayout, null, mobileErrorLayout, this);
            }
        } else if (inputLayout == titleLayout) {
            // Title length must be 4 to 99 characters. For example, "Crib" (4) passes, "Cot" (3)
            // shows invalid_title, and an empty title fails without a message.
            if (inputLayout.getEditText().getText().length() > 3
                    && inputLayout.getEditText().getText().length() < 100) {
                CryptoUtils.showFieldError(inputLayout, null, campaignTitleErrorLayout, this);
            } else {
                if (inputLayout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(inputLayout, null, campaignTitleErrorLayout, this);
                    return false;
                }

                CryptoUtils.showFieldError(inputLayout, getString(R.string.invalid_title), campaignTitleErrorLayout, this);
                return false;
            }
        } else if (inputLayout == conditionLayout) {
            // Condition only has to be non-empty.
            if (inputLayout.getEditText().getText().length() > 0) {
                CryptoUtils.showFieldError(inputLayout, null, conditionErrorLayout, this);
            } else {
                if (inputLayout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(inputLayout, null, conditionErrorLayout, this);
                    return false;
                }

                CryptoUtils.showFieldError(inputLayout, getString(R.string.invalid_condition), conditionErrorLayout, this);
                return false;
            }
        } else if (inputLayout == modelLayout) {
            // Model only has to be non-empty.
            if (inputLayout.getEditText().getText().length() > 0) {
                CryptoUtils.showFieldError(inputLayout, null, modelErrorLayout, this);
            } else {
                if (inputLayout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(inputLayout, null, modelErrorLayout, this);
                    return false;
                }

                CryptoUtils.showFieldError(inputLayout, getString(R.string.invalid_os), modelErrorLayout, this);
                return false;
            }
        } else if (inputLayout == descriptionLayout) {
            // The description needs more than 3 characters. For example, "Used" (4) passes and
            // "New" (3) shows invalid_description.
            if (inputLayout.getEditText().getText().length() > 3) {
                CryptoUtils.showFieldError(inputLayout, null, descriptionErrorLayout, this);
            } else {
                if (inputLayout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(inputLayout, null, descriptionErrorLayout, this);
                    return false;
                }

                CryptoUtils.showFieldError(inputLayout, getString(R.string.invalid_description), descriptionErrorLayout, this);
                return false;
            }
        }
        // A non-empty invalid address shows invalid_email. An empty field still returns false,
        // without a message.
        if (inputLayout == emailLayout) {
            if (inputLayout.getEditText().getText().length() > 0 && !CryptoUtils.isValidEmail(inputLayout.getEditText().getText()
                    .toString())) {
                CryptoUtils.showFieldError(inputLayout, getString(R.string.invalid_email), emailErrorLayout, this);
                return false;
            } else {
                if (inputLayout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(inputLayout, null, emailErrorLayout, this);
                    return false;
                }
                CryptoUtils.showFieldError(inputLayout, null, emailErrorLayout, this);
            }
        }
        // Same rule as email, using CryptoUtils.isValidNic and invalid_nic.
        if (inputLayout == nicLayout) {
            if (inputLayout.getEditText().getText().length() > 0 && !CryptoUtils.isValidNic(inputLayout.getEditText().getText()
                    .toString())) {
                CryptoUtils.showFieldError(inputLayout, getString(R.string.invalid_nic), nicErrorLayout, this);
                return false;
            } else {
                if (inputLayout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(inputLayout, null, nicErrorLayout, this);
                    return false;
                }
                CryptoUtils.showFieldError(inputLayout, null, nicErrorLayout, this);
            }
        }
        return true;
    }

    /**
     * Shows the confirm panel in place of Next, or the reverse. Scrolling to the panel needs
     * ScrollView.scrollToDescendant, which exists only from API 29, hence the version guard.
     */
    private void setConfirmPanelVisible(boolean isVisible) {
        if (isVisible) {
            confirmPanelLayout.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.GONE);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                scrollView.scrollToDescendant(confirmPanelLayout);
            }
        } else {
            confirmPanelLayout.setVisibility(View.GONE);
            nextButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The dialog reports back through the ConfirmationListener methods of this activity. The Next
     * button passes source 101, which onRejected checks.
     */
    private void showConfirmPopupDialog(String data, int source, Member member) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        ConfirmationDialog confirmationDialog =
                ConfirmationDialog.newInstance(data, source, member);
        confirmationDialog.show(fragmentManager, "app_confirmation_popup");
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    /**
     * Shown once the permissions are granted. Index 0 opens the video gallery under
     * requestCodeGallery, and index 1 starts video capture under requestCodeCamera.
     */
    private void showImageSourceDialog() {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Select Action");
        final CharSequence[] items = {"Select video from gallery", "Record video from camera"};
        alertDialog.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        openVideoGallery();
                        break;
                    case 1:
                        startVideoCapture();
                        break;
                    default:
                        break;
                }
            }
        });
        alertDialog.show();
    }

    public void openVideoGallery() {
        Intent intent = new Intent(
                Intent.ACTION_PICK,
                android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI);

        startActivityForResult(intent,
                requestCodeGallery);
    }

    private void startVideoCapture() {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        startActivityForResult(takeVideoIntent,
                requestCodeCamera);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Binds views, sets up the spinner, date picker, image pager, confirm panel and drawer, then
     * attaches the field listeners. Order matters: attachFieldListeners and refreshSubmitButton
     * need every layout already bound, and the category is read from the "DATA" extra last.
     */
    @SuppressWarnings("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_new_classified_baby_product);
        genderSpinner = findViewById(R.id.spinnerDeliveringTime);
        genderOptions.add(getString(R.string.male));
        genderOptions.add(getString(R.string.female));
        genderOptions.add(getString(R.string.other));


        ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(this, R.layout.item_custom_spinner_layout, genderOptions);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.item_custom_spinner_layout);
        genderSpinner.setAdapter(spinnerArrayAdapter);

        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // selectedGender stays null until the spinner first reports a selection.
                selectedGender = genderOptions.get(position);
                refreshSubmitButton();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Selecting position 0 makes the spinner report the first option through onItemSelected,
        // which fills selectedGender and refreshes the button.
        genderSpinner.setSelection(0);

        productNameLayout = findViewById(R.id.tilEtName);
        nameErrorLayout = findViewById(R.id.llError31);

        brandNameLayout = findViewById(R.id.tilEtBrandName);
        brandErrorLayout = findViewById(R.id.llError30);
        selectedLanguage = preferences.getInt("SELECTED_LANGUAGE", 15);
        addImageLayout = findViewById(R.id.llAddNewImage);
        addImageLayout = findViewById(R.id.llAddNewImage);
        scrollView = findViewById(R.id.scrollView);
        expiresOnText = findViewById(R.id.tvExpiresOn);
        // The listing's expiry text is today plus 14 days in dd-MM-yyyy. Calendar.add rolls across
        // months, so day 20 of a 30-day month becomes day 4 of the next month.
        Date currentTime = Calendar.getInstance().getTime();
        DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        Calendar c = Calendar.getInstance();
        c.setTime(currentTime);
        c.add(Calendar.DATE, 14);
        String date = dateFormat.format(c.getTime());
        expiresOnText.setText(date);
        expiresOnErrorLayout = findViewById(R.id.llError15);

        modelLayout = findViewById(R.id.tilEtModel);
        modelErrorLayout = findViewById(R.id.llError12);

        expiryDateText = findViewById(R.id.tvExpiryDate);
        expiryDateErrorLayout = findViewById(R.id.llError13);

        expiryDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on today's date and reports the chosen day to onDateSet on this
                // activity.
                final Calendar calendar = Calendar.getInstance();
                DatePickerDialog datePickerDialog = DatePickerDialog
                        .newInstance(ClassifiedsPostNewClassifiedBabyProductsActivity.this,
                                calendar.get(Calendar.YEAR),
                                calendar.get(Calendar.MONTH),
                                calendar.get(Calendar.DAY_OF_MONTH)
                        );
                datePickerDialog.setMinDate(calendar);
                datePickerDialog.setLocale(Locale.ENGLISH);
                datePickerDialog.setCancelText(getResources().getString(R.string.cancel));
                datePickerDialog.setAccentColor(getResources().getColor(R.color.app_color_blue));
                datePickerDialog.setThemeDark(true);
                datePickerDialog.show(getSupportFragmentManager(), "Datepickerdialog");
            }
        });

        viewPager = findViewById(R.id.viewPager);
        pageIndicator = findViewById(R.id.pageIndicator);
        imageAdapter = new ImagePagerAdapter(this);
        imageAdapter.setCanRemove(false);
        viewPager.setAdapter(imageAdapter);
        // The indicator count starts from imageItems before the placeholder is added, and it is
        // reset wherever images are added or removed.
        pageIndicator.setCount(imageItems.size());
        pageIndicator.setSelected(R.color.app_color_blue);
        pageIndicator.setSelected(0);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                pageIndicator.setSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        addImageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting pickTarget to 4 before starting the picker makes onActivityResult add
                // the returned image to the pager.
                pickTarget = 4;
                com.github.dhaval2404.imagepicker.ImagePicker.Companion.with(ClassifiedsPostNewClassifiedBabyProductsActivity.this)
                        .compress(1024)
                        .maxResultSize(1080, 1080)
                        .start(102);
            }
        });
        imageAdapter.setListener(new ImagePagerAdapter.ImagePickerListener() {
            @Override
            public void onImageSelected(JSONObject imageItem) {
                pickTarget = 4;
                com.github.dhaval2404.imagepicker.ImagePicker.Companion.with(ClassifiedsPostNewClassifiedBabyProductsActivity.this)
                        .compress(1024)
                        .maxResultSize(1080, 1080)
                        .start(102);
            }

            @Override
            public void onImageOpened(String s) {
                startActivity(new Intent(ClassifiedsPostNewClassifiedBabyProductsActivity.this, ZoomImageActivity.class)
                        .putExtra("ImgUrl", s));
            }

            // Removes the page, puts the placeholder back when the list becomes empty, and rebinds
            // the adapter. It then moves to the last page. For example, removing one of three
            // images leaves two pages and shows index 1.
            @Override
            public void onImageRemoved(int position) {
                imageItems.remove(position);
                if (imageItems.size() == 0) {
                    showEmptyImageSlot();
                }
                viewPager.invalidate();
                viewPager.setAdapter(imageAdapter);
                imageAdapter.setImages(imageItems);
                imageAdapter.notifyDataSetChanged();
                pageIndicator.setCount(imageItems.size());
                viewPager.setCurrentItem(imageItems.size() - 1);
            }
        });
        // Up to 10 pages on each side of the current one stay built, so moving between the
        // listing's images does not rebuild them.
        viewPager.setOffscreenPageLimit(10);
        imageAdapter.setImages(imageItems);
        imageAdapter.notifyDataSetChanged();
        // Ensures the pager opens with the placeholder page when no image is picked yet.
        showEmptyImageSlot();

        categoryLayout =
                findViewById(R.id.tilEtCategory);
        amountLayout =
                findViewById(R.id.tilEtAmount);
        amountErrorLayout =
                findViewById(R.id.llError3);
        shopImageView = findViewById(R.id.ivShopImage);
        bankLayout =
                findViewById(R.id.tilEtBank);
        bankErrorLayout =
                findViewById(R.id.llError6);
        mobileNumberLayout =
                findViewById(R.id.tilEtMobileNumber);
        conditionLayout =
                findViewById(R.id.tilEtCondition);
        conditionErrorLayout =
                findViewById(R.id.llError4);


        sinhalaTitleLayout =
                findViewById(R.id.llSinhalaTitle);
        tamilTitleLayout =
                findViewById(R.id.llTamilTitle);

        addSinhalaText = findViewById(R.id.tvAddSinhala);
        addTamilText = findViewById(R.id.tvAddTamil);
        addSinhalaText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addSinhalaText.setVisibility(View.GONE);
                sinhalaTitleLayout.setVisibility(View.VISIBLE);
            }
        });
        addTamilText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTamilText.setVisibility(View.GONE);
                tamilTitleLayout.setVisibility(View.VISIBLE);
            }
        });

        feeCheckBox = findViewById(R.id.feeCheckBox);
        // "%.0f" formats 50.0 as "50" before it is placed into the terms text.
        feeCheckBox.setText(String.format(getString(R.string.i_agree_to_the_terms_campaign), String.format(Locale.ENGLISH,
                "%.0f", 50.0)));
        feeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                refreshSubmitButton();
            }
        });


        titleLayout = findViewById(R.id.tilEtCampaignTitle);
        descriptionLayout = findViewById(R.id.tilEtDescription);
        nicLayout = findViewById(R.id.tilEtNIC);
        emailLayout = findViewById(R.id.tilEtEmail);
        campaignTitleErrorLayout =
                findViewById(R.id.llError1);

        campaignTitleErrorLayoutSecond =
                findViewById(R.id.llError1_1);
        campaignTitleErrorLayoutThird =
                findViewById(R.id.llError1_2);

        descriptionErrorLayout =
                findViewById(R.id.llError2);
        mobileErrorLayout =
                findViewById(R.id.llError5);

        nicErrorLayout =
                findViewById(R.id.llError8);
        emailErrorLayout =
                findViewById(R.id.llError9);

        confirmPanelLayout = findViewById(R.id.rlDeleteAccountMain);


        selfieMainLayout = findViewById(R.id.llSelfieMain);
        shopImageUploadLayout = findViewById(R.id.rlUploadShopImage);

        confirmButton = findViewById(R.id.btnAccountAlertConfirm);
        cancelButton = findViewById(R.id.btnAccountAlertCancel);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds its own payload for ClassifiedsPaymentActivity, keyed differently from
                // buildPostJson, and sends it with the category. Nothing is uploaded on this path.
                setConfirmPanelVisible(false);
                Intent intent = new Intent(ClassifiedsPostNewClassifiedBabyProductsActivity.this, ClassifiedsPaymentActivity.class);

                JSONObject dataObject = new JSONObject();
                try {
                    dataObject.put("title", titleLayout.getEditText().getText().toString());
                    dataObject.put("description", descriptionLayout.getEditText().getText().toString());
                    String images = "";
                    for (int i = 0; i < imageItems.size(); i++) {
                        JSONObject jsonObject = imageItems.get(i);
                        if (jsonObject.has("imageName")) {
                            if (images.equalsIgnoreCase("")) {
                                images = jsonObject.getString("imageName");
                            } else {
                                images = images + "," + jsonObject.getString("imageName");
                            }
                        }
                    }
                    dataObject.put("images", images);

                    dataObject.put("contact", mobileNumberLayout.getEditText().getText().toString());
                    dataObject.put("category", category.getId());
                    dataObject.put("vehicleMake", brandNameLayout.getEditText().getText().toString());
                    dataObject.put("vehicleSubModel", modelLayout.getEditText().getText().toString());
                    dataObject.put("vehicleSubModel", modelLayout.getEditText().getText().toString());
                    dataObject.put("vehicleCondition", conditionLayout.getEditText().getText().toString());
                    dataObject.put("vehicleType", productNameLayout.getEditText().getText().toString());
                    dataObject.put("vehiclePrice", amountLayout.getEditText().getText().toString());


                } catch (Exception e) {

                }
                intent.putExtra("DATA", dataObject.toString());
                intent.putExtra("CATEGORY", category);
                startActivity(intent);


            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only hides the panel and brings Next back, and no form state changes.
                setConfirmPanelVisible(false);
            }
        });

        selfieUploadLayout = findViewById(R.id.rlUploadSelfie);
        shopImageUploadLayout = findViewById(R.id.rlUploadShopImage);
        selfieImageLayout = findViewById(R.id.llIVSelfie);
        selfieImageView = findViewById(R.id.ivSelfie);

        nextButton = findViewById(R.id.btnNext);

        drawerView = findViewById(R.id.drawerView);
        drawerLayout =
                findViewById(R.id.drawerLayout);

        drawerMenuFragment = DrawerMenuFragment.newInstance(true,
                false, false);

        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");

        setupNavigationDrawer(drawerView, drawerLayout);
        hideKeyboardFromFocus(this);

        selfieUploadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pickTarget 3 marks the selfie. The guide dialog cannot be cancelled, so the user
                // has to respond to it before returning to the form.
                pickTarget = 3;
                hideKeyboardFromFocus(ClassifiedsPostNewClassifiedBabyProductsActivity.this);
                FragmentManager fragmentManager = getSupportFragmentManager();
                DialogFragment loanImageGuideDialog = LoanImageGuideDialog.newInstance(AppConstants.LOAN_PERSONAL_DATA_SELFIE_INFO);
                loanImageGuideDialog.setCancelable(false);
                loanImageGuideDialog.show(fragmentManager, "loanImageGuideDialogFragment");
            }
        });

        shopImageUploadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                pickTarget = 4;
                hideKeyboardFromFocus(ClassifiedsPostNewClassifiedBabyProductsActivity.this);
                com.github.dhaval2404.imagepicker.ImagePicker.Companion.with(ClassifiedsPostNewClassifiedBabyProductsActivity.this)
                        .compress(1024)
                        .maxResultSize(1080, 1080)
                        .start(102);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next does not submit directly. It opens the confirmation dialog, and the result
                // comes back to onRejected with code 101.
                showConfirmPopupDialog(getString(R.string.are_you_sure_the_details_are_correct), 101, null);
            }
        });

        // Shows the R.string.other text as the starting expiry value until a date is picked.
        expiryDate = getString(R.string.other);
        updateExpiryDateText();
        setConfirmPanelVisible(false);


        setKeyboardVisibilityListener(this);

        attachFieldListeners();

        // Pre-fills the saved mobile number, which the spacing watcher attached just above then
        // formats. refreshSubmitButton then evaluates the form with that value in place.
        mobileNumberLayout.getEditText().setText(preferences.getString(AppConstants.USER_MOBILE_NUMBER, ""));
        refreshSubmitButton();

        // Without a "DATA" extra the category stays null, and the payload builders and submitPost
        // then fail on it.
        if (getIntent().hasExtra("DATA")) {
            category = (Category) getIntent().getSerializableExtra("DATA");
            if (selectedLanguage == 16) {
                categoryLayout.getEditText().setText(category.getNameSi());
            } else if (selectedLanguage == 17) {
                categoryLayout.getEditText().setText(category.getNameTa());
            } else {
                categoryLayout.getEditText().setText(category.getNameEn());
            }
        }
    }

    private void updateExpiryDateText() {
        expiryDateText.setText(expiryDate);
    }

    /**
     * Formats the picked date as dd-MM-yyyy, zero-padding day and month. monthOfYear is
     * zero-based, so month 2 and day 5 give "05-03-" followed by the year.
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        String month;
        String day;

        month = "" + (monthOfYear + 1);
        if ((monthOfYear + 1) < 10) {
            month = "0" + month;
        }
        day = "" + dayOfMonth;
        if (dayOfMonth < 10) {
            day = "0" + day;
        }

        expiryDate = day + "-" + month + "-" + year;
        updateExpiryDateText();
        refreshSubmitButton();
    }

    /**
     * Rescales the bitmap to its own size, which yields a bitmap of the same dimensions, and
     * inserts it into MediaStore. The title is the saved mobile number, a dash and the current
     * millisecond time.
     */
    public Uri saveBitmapToMediaStore(Context context, Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);

        return Uri.parse(
                MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap,
                        preferences.getString(AppConstants.USER_MOBILE_NUMBER, "") + "-" + System.currentTimeMillis(),
                        null)
        );
    }


    /**
     * Advances the upload chain. Each success appends the returned URL and bumps both counters.
     * When the count reaches imageItems.size() the post is submitted, and otherwise the next
     * queued file is uploaded. For example, with three images the third success calls submitPost.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoanImageUploadWebJobCompletedEvent(LoanImageUploadEvent event) {


        if (event.getStatus() != null
                && event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            uploadedImages = uploadedImages.equalsIgnoreCase("") ? event.getImageName() : uploadedImages + "," + event.getImageName();
            completedUploadCount++;
            currentUploadIndex++;
            if (imageItems.size() == completedUploadCount) {
                submitPost();
            } else {
                uploadImage(imageNames.get(currentUploadIndex));
            }

        } else {
            // A failure stops the chain and leaves the counters where they are. A new security
            // check and startImageUploads start over from the first image.
            hideLoading();
            showSnackbar(amountLayout, getResources().getString(R.string.image_upload_failed));
        }

    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // A confirmed device credential continues into the upload chain. A cancelled one leaves
        // the form as it was.
        if (requestCode == AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                startImageUploads();
            }
        } else if (requestCode == requestCodeGallery || requestCode == requestCodeCamera) {
            if (data != null) {
                // A picked video is copied into app storage, and a failed copy leaves null in
                // galleryVideoPath.
                galleryVideoPath = copyUriToFile(this, data.getData());
            }
            refreshSubmitButton();
        }

        if (requestCode == 101 || (requestCode == 102 && resultCode == RESULT_OK)) {

            Uri uri = data.getData();
            String path = "";
            if (uri.toString().contains("content://")) {
                path = copyUriToFile(this, uri);
            } else {
                path = FilePathUtils.getFilePath(this, uri);
            }
            if (pickTarget == 4) {
                shopImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark));
                // Only request 102 sets shopImageName, which refreshSubmitButton needs before it
                // enables Next.
                if (requestCode == 102 && path != null) {
                    shopImageName = path;
                }
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("imageName", path);
                    // The placeholder is removed before the new entry is appended, so the pager
                    // shows only real images. The view then jumps to the newest page.
                    removeEmptyImageItems();
                    imageItems.add(jsonObject);
                    viewPager.invalidate();
                    viewPager.setAdapter(imageAdapter);
                    imageAdapter.setImages(imageItems);
                    imageAdapter.notifyDataSetChanged();
                    pageIndicator.setCount(imageItems.size());
                    viewPager.setCurrentItem(imageItems.size() - 1);

                } catch (Exception e) {

                }
            } else if (pickTarget == 3) {
                selfieImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark));
                selfiePath = path;
            }
            refreshSubmitButton();

        } else if (requestCode == 17) {
            if (resultCode == RESULT_OK) {
                processPickedImage(data);
            }
        } else if (requestCode == 18) {
            if (resultCode == RESULT_OK) {
                processGalleryImage(data);
            }
        } else if (requestCode == 11) {
            if (resultCode == RESULT_OK) {
                // Request 11 merges the returned extras into this activity's own intent, so later
                // getIntent() reads can see them.
                getIntent().putExtras(data.getExtras());
            }
        }
        // Every result ends with a refresh, because any of these branches may have changed the
        // image or field state the button depends on.
        refreshSubmitButton();

    }

    @Override
    public void onPasswordCancelled(Boolean isRequiredFieldsValidated) {

    }

    /**
     * A password entry continues the same way as a confirmed device credential. The password is
     * kept in pendingData and the uploads start.
     */
    @Override
    public void onPasswordEntered(String userAccountPassword, Boolean isRequiredFieldsValidated) {


        pendingData = userAccountPassword;

        startImageUploads();


    }


    /**
     * Only when shouldAnimate is true is the transaction added to the back stack, under the tag.
     * Exceptions from commit, such as committing after the state is saved, are printed
     * instead of thrown.
     */
    private void replaceFragment(Fragment fragment, int layoutId, boolean shouldAnimate, String fragmentTag) {

        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(layoutId, fragment);
            if (shouldAnimate) {
                transaction.addToBackStack(fragmentTag);
            }
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops every placeholder so only picked images remain, and shows the add tile again. If the
     * list is empty, a placeholder is added instead, and the caller's new image then follows it.
     */
    private void removeEmptyImageItems() {
        if (imageItems.size() > 0) {
            Iterator<JSONObject> iterator = imageItems.iterator();
            while (iterator.hasNext()) {
                if (!iterator.next().has("imageName")) {
                    iterator.remove();
                }
            }
            addImageLayout.setVisibility(View.VISIBLE);
        } else {
            showEmptyImageSlot();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostMarketplaceAddNewShopWebJobCompletedEvent(AddShopResult event) {
        hideLoading();

        // Success opens the result screen. On failure the server message is shown unless it is
        // empty or the literal text "null", in which case the default error message is used.
        if (event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            openPaymentResult(true, "", "", "", false, null);

        } else {
            if (event.getMessage() != null && !event.getMessage().equalsIgnoreCase("") && !event.getMessage().equalsIgnoreCase("null")) {
                showErrorDialog(ClassifiedsPostNewClassifiedBabyProductsActivity
                        .this, null, event.getMessage(), getResources().getString(R.string.ok), null,
                        null, true, 0, false, 0, false);
            } else {
                showErrorDialog(ClassifiedsPostNewClassifiedBabyProductsActivity
                        .this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null,
                        null, true, 0, false, 0, false);


            }
        }
    }

    /**
     * Only isSuccess, accountOrMobileNumber and shouldSaveContact reach the extras. The action and
     * productType carry the same fixed code, and the screen returns under request code 65.
     */
    private void openPaymentResult(boolean isSuccess, String transactionId, String accountOrMobileNumber, String amount, boolean shouldSaveContact, Object payload) {
        Intent intent = new Intent(this, PaymentResultActivity.class);
        intent.putExtra("SUCCESS", isSuccess);
        intent.putExtra("action", "-2008");
        intent.putExtra("transactionId", "");
        intent.putExtra("accountOrMobileNumber", accountOrMobileNumber);
        intent.putExtra("productType", "-2008");
        intent.putExtra("shouldSaveContact", shouldSaveContact);
        intent.putExtra("goBackToDashboard", true);
        startActivityForResult(intent, AppConstants.REQUEST_CODE_PAYMENT_RESULT_ACTIVITY);
    }

    ///////// Maps /////////////
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Places one marker at fixed coordinates and moves the camera onto it.
        LatLng sydney = new LatLng(-33.852, 151.211);
        googleMap.addMarker(new MarkerOptions().position(sydney)
                .title("Marker in Sydney"));
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(sydney));
    }


    @Override
    public void onCancel() {
        // Hides the keyboard when the dialog callback reports a cancel.
        hideKeyboardFromFocus(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister(this) call in onStop, so the two calls bracket the started state. Any
        // Throwable from the call here is ignored, while the one in onStop is not wrapped.
        try {
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        } catch (Throwable t) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    /**
     * Builds a non-cancelable dialog and keeps it in dialogBuilder and alertDialog. The positive
     * button calls onConfirm and then cancels the dialog. The negative button cancels first and
     * then calls onCancel.
     */
    protected void showPermissionDialog(Context context, String title, String message, String positiveText, ConfirmListener listener) {
        dialogBuilder = new AlertDialog.Builder(context);
        if (title != null) {
            dialogBuilder.setTitle(title);

        }
        dialogBuilder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onConfirm();
                        dialog.cancel();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        listener.onCancel();
                    }
                });
        alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public void onDrawerClicked() {
        // 5 is Gravity.RIGHT
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onNotificationsUpdated() {
        // Counts notification entries by splitting the stored text on a newline, space, newline
        // separator. For example, "a\n \nb" gives 2, and an empty preference gives 0.
        String notificationDataString = preferences.getString("in_app_notifications", "");

        int notifications = 0;

        if (notificationDataString.length() > 0) {
            String delims = "\n \n";
            String[] items = notificationDataString.split(delims);

            notifications = items.length;
        }
        int notificationCount = notifications;

        if (drawerView != null) {
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notificationCount));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        String title = "";
        String text = "";
        String positive = "";
        String negative = "";

        // Case 9 needs every requested permission granted, and case 10 checks only the first grant
        // result. A grant re-runs requestStoragePermissions, which
        // now finds the permissions and opens the source dialog. A denial where Android still
        // offers a rationale returns silently, and otherwise a dialog offers the system Settings
        // screen under request code 19.
        switch (requestCode) {


            case 9:
                if (grantResults.length > 0
                        && PermissionUtils.hasPermissions(this, permissions)) {

                    requestStoragePermissions();
                } else {
                    // A true rationale means the user did not choose to block the prompt for good,
                    // so nothing more is shown now.
                    if (permissions.length == 0 || shouldShowRequestPermissionRationale(permissions[0])) {

                        return;
                    }

                    title = getString(R.string.permission_required);
                    text = getString(R.string.camera_permissions);
                    positive = getString(R.string.go_to_settings);
                    negative = getString(R.string.cancel);

                    showErrorDialog(this, title, text, positive, negative,
                            new DialogCallback() {
                                @Override
                                public void onPositiveClick() {
                                    Intent intent = new Intent(Settings.ACTION_SETTINGS);

                                    ClassifiedsPostNewClassifiedBabyProductsActivity.this.startActivityForResult(intent, AppConstants.REQUEST_CODE_SETTINGS);
                                }

                                @Override
                                public void onNegativeClick() {

                                }
                            }, false, 0, false, 0, false);
                }
                break;
            case 10:
                if (grantResults.length > 0
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    requestStoragePermissions();
                } else {

                    // Same handling as case 9, but with the storage-only message.
                    if (permissions.length == 0 || shouldShowRequestPermissionRationale(permissions[0])) {

                        return;
                    }

                    title = getString(R.string.permission_required);
                    text = getString(R.string.allow_gallery);
                    positive = getString(R.string.go_to_settings);
                    negative = getString(R.string.cancel);

                    showErrorDialog(this, title, text, positive, negative,
                            new DialogCallback() {
                                @Override
                                public void onPositiveClick() {
                                    Intent intent = new Intent(Settings.ACTION_SETTINGS);

                                    ClassifiedsPostNewClassifiedBabyProductsActivity.this.startActivityForResult(intent, AppConstants.REQUEST_CODE_SETTINGS);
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
