/*
 * Collects a mobile-phone classified listing (title, description, price, condition, model, OS,
 * RAM, storage, contact number and images) and then takes one of two paths. It either forwards the
 * listing as JSON to ClassifiedsPaymentActivity, or, when a free post is available, confirms the
 * user's password or device credential, uploads the chosen images one at a time and submits the
 * post. Form state lives in the TextInputLayout fields and in imageItems, a list of JSON objects
 * whose "imageName" holds a local file path. updateNextButton re-runs the whole validation after
 * most edits and results to decide whether Next is enabled. Uploads chain through uploadImage and
 * onLoanImageUploadWebJobCompletedEvent, which share uploadedImageCount, currentImageIndex and
 * uploadedImageNames and end in submitClassified.
 */
package com.zenvinix.mobile.activity;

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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
import listeners.ConfirmListener;
import listeners.DialogCallback;
import app.dialog.ConfirmationDialog;
import app.dialog.DrawerMenuFragment;
import app.dialog.EnterPasswordDialogFragment;
import app.dialog.ImageCaptureMethodDialog;
import app.dialog.LoanImageGuideDialog;
import app.callback.DrawerNotificationItem;
import app.banner.Banner;
import app.events.AddShopResult;
import app.events.LoanImageUploadEvent;
import app.jobs.ClassifiedPostJob;
import app.jobs.DeleteAllPaymentMethodsJob;
import app.jobs.UploadClassifiedImageJob;
import app.model2.Category;
import java.io.Serializable;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.config.FilePathUtils;
import app.config.PermissionUtils;
import app.config.FilePathUtils;
import app.text.SpacingTextWatcher;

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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import org.greenrobot.eventbus.Subscribe;

/**
 * Implements many listener interfaces so that dialogs, the drawer, the date picker, the map and
 * the keyboard watcher can all call back into this one screen. Several callbacks (setTabSelected,
 * onSubmitted, onPasswordCancelled) have empty bodies here, so those events change nothing on this
 * screen.
 */
public class ClassifiedsPostNewClassifiedMobilePhoneActivity extends BaseActivity implements OnMapReadyCallback,
        DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener,
        ImageCaptureMethodDialog.ImageSourceListener, LoanImageGuideDialog.LoanImageGuideListener,
        BaseActivity.KeyboardVisibilityListener,
        DatePickerDialog.OnDateSetListener, EnterPasswordDialogFragment.OnEnterPasswordInteractionListener, ConfirmationDialog.ConfirmationListener {

    private static final String TAG = "ClassifiedsPostNewClassifiedMobilePhoneActivity";
    private TextInputLayout titleInput;
    private TextInputLayout cityInput;
    private TextInputLayout descriptionInput;
    private TextInputLayout priceInput;
    private TextInputLayout categoryInput;
    private TextInputLayout mobileInput;
    private TextInputLayout nicInput;
    private TextInputLayout emailInput;
    private TextInputLayout conditionInput;

    /**
     * Selects which slot the next camera or gallery result belongs to: 1 stores into
     * frontImageUri, 2 into backImageUri, 3 into selfieImageUri and 4 appends a listing image.
     * Click handlers set it before they launch a picker, and the result handlers read it later, so
     * it must be set before any picker starts.
     */
    private int imageRequestTarget = 0;

    /**
     * Hold plain file-system paths (no scheme) once a result has been processed, because the
     * handlers store Uri.getPath() strings rather than full URIs.
     */
    private String frontImageUri = "";
    private String backImageUri = "";
    /**
     * Starts as null and is assigned only after a selfie result (slot 3) has been handled by
     * handleCameraResult or handleGalleryResult.
     */
    private String selfieImageUri;

    private LinearLayout titleErrorLayout;
    private LinearLayout descriptionErrorLayout;
    private LinearLayout priceErrorLayout;
    private LinearLayout cityErrorLayout;
    private LinearLayout mobileErrorLayout;
    private LinearLayout nicErrorLayout;
    private LinearLayout emailErrorLayout;
    private LinearLayout conditionErrorLayout;


    private CustomFontButton nextButton;

    private DrawerMenuFragment drawerFragment;
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private AppCompatCheckBox termsCheckBox;

    private RelativeLayout deleteAccountLayout;

    private LinearLayout selfieLayout;
    private CustomFontButton confirmButton;
    private CustomFontButton cancelButton;

    private final double defaultScale = 1.0;
    private final double defaultOffsetX = 0;
    private final double defaultOffsetY = 0;
    private final int defaultFlag = 0;
    private RelativeLayout selfieUploadLayout;
    private LinearLayout selfieImageLayout;
    private AppCompatImageView selfieImageView;

    /**
     * Filled by onDateSet as year-MM-dd with a zero-padded month and day; no shown validation
     * reads it.
     */
    private String selectedDate = "";

    /**
     * Receives the password text passed to onPasswordEntered, just before uploadImages starts.
     */
    private String lastSelectedValue = "";
    /**
     * Snapshot of the image paths that uploadImages takes at the start of an upload run;
     * currentImageIndex indexes into it while the chain moves forward.
     */
    private List<String> imageNames;
    /**
     * Number of successful upload events in the current run; once it reaches imageItems.size(),
     * the chain stops uploading and calls submitClassified.
     */
    private int uploadedImageCount;
    /**
     * Comma-separated names reported by successful upload events, in arrival order, and passed to
     * ClassifiedPostJob as its last argument.
     */
    private String uploadedImageNames = "";

    private RelativeLayout shopImageUploadLayout;
    private AppCompatImageView shopImageView;
    /**
     * Path of the most recent listing image picked with request code 102; while it is empty,
     * updateNextButton keeps Next disabled even if every field is valid.
     */
    private String mainImageName = "";
    private Banner selectedCity;
    /**
     * Lookup list for validateField(cityInput): typed text matches an entry's name
     * case-insensitively, and that entry becomes selectedCity.
     */
    private ArrayList<Banner> cityList = new ArrayList<>();
    private LinearLayout addImageLayout;
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog alertDialog;
    private ViewPager imageViewPager;
    /**
     * Backing list for the image pager. Entries without an "imageName" key are placeholder pages:
     * resetImages adds one, and removeEmptyImages strips them before a real image is appended.
     */
    private ArrayList<JSONObject> imageItems = new ArrayList<>();
    private ScrollView formScrollView;
    private CustomFontTextView expiryDateView;
    private ImagePagerAdapter imagePagerAdapter;
    private PageIndicatorView pageIndicator;
    private LinearLayout sinhalaTitleLayout;
    private LinearLayout tamilTitleLayout;
    private TextInputLayout sinhalaTitleInput;
    private TextInputLayout tamilTitleInput;
    private CustomFontTextView addSinhalaTitleView;
    private CustomFontTextView addTamilTitleView;
    /**
     * Language code read from preferences with default 15: onCreate shows the Sinhala category
     * name for 16, the Tamil name for 17 and the English name for any other value.
     */
    private int selectedLanguage = 0;
    private LinearLayout titleErrorLayout2;
    private LinearLayout titleErrorLayout1;
    private TextInputLayout osInput;
    private TextInputLayout ramInput;
    private TextInputLayout storageInput;
    private LinearLayout modelErrorLayout;
    private LinearLayout osErrorLayout;
    private LinearLayout ramErrorLayout;
    private LinearLayout storageErrorLayout;

    /**
     * Passed unchanged into ClassifiedPostJob by submitClassified together with accountPin.
     */
    private String accountNumber;
    private String accountPin;

    /**
     * Index into imageNames of the image now being uploaded; uploadImages resets it to 0 and each
     * successful event moves it forward by one.
     */
    private int currentImageIndex = 0;
    private boolean cityWatcherAdded = false;
    private TextInputLayout modelInput;
    /**
     * Set to 1 by openCamera and to 2 by openGallery; requestStoragePermissions uses it to decide
     * which permission set and which request code (9 or 10) apply.
     */
    private int pickerSource;
    private Category classifiedData;
    /**
     * Receives the app-local copy made by copyUriToFile when a video pick returns; it stays null
     * if the copy fails or the device runs below API 26.
     */
    private String galleryImagePath = "";
    private String pendingValue = "";

    /**
     * Request codes passed to startActivityForResult by captureVideo and pickVideo;
     * onActivityResult compares against videoPickRequestCode to recognise a picked video.
     */
    private final int videoCaptureRequestCode = 401;
    private final int videoPickRequestCode = 402;

    /**
     * Puts the pager back into its "no image" state: the add-image row is hidden and one empty
     * JSONObject becomes a placeholder page. Assigning the adapter again makes the ViewPager
     * rebuild its pages from the current list. onCreate calls this, and onImageRemoved calls it
     * when the last image is removed.
     */
    private void resetImages() {
        addImageLayout.setVisibility(View.GONE);
        imageItems.add(new JSONObject());
        imageViewPager.invalidate();
        imageViewPager.setAdapter(imagePagerAdapter);
        imagePagerAdapter.notifyDataSetChanged();
    }

    /**
     * Chooses the authentication step that comes before a free post. When USER_SECURITY_OPTION is
     * 1, it shows EnterPasswordDialogFragment, and onPasswordEntered then starts uploadImages.
     * Otherwise, if the lock screen is secure, the system credential screen opens and
     * onActivityResult starts uploadImages on RESULT_OK. With no secure lock screen the post
     * cannot go on, and the user sees an error saying that device security is mandatory.
     */
    private void checkDeviceSecurity() {
        if (preferences.getInt(AppConstants.USER_SECURITY_OPTION, 0) == 1) {
            FragmentManager fm = getSupportFragmentManager();
            EnterPasswordDialogFragment dialogFragment = EnterPasswordDialogFragment.newInstance("", "", false);
            dialogFragment.show(fm, "enter_acount_password_dialog_fragment");
        } else {
            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (km.isKeyguardSecure()) {
                Intent i = km.createConfirmDeviceCredentialIntent(getString(R.string.password_confirmation), getString(R.string.password_pin_confirmation));
                startActivityForResult(i, AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE);
            } else {
                // When the "delete_all_payment_options_for_user" preference is true, a
                // DeleteAllPaymentMethodsJob is created and handed to jobManager before the error
                // dialog opens; the dialog appears either way.
                if (preferences.getBoolean("delete_all_payment_options_for_user", false))
                    jobManager.addJobInBackground(new DeleteAllPaymentMethodsJob());
                showErrorDialog(this, "", getResources().getString(R.string.device_security_is_mandatory), getResources().getString(R.string.ok), "", null, false, 0, false, 0, false);
            }
        }
    }

    /**
     * Starts a sequential upload of every named image. The names are first joined with commas and
     * then split into imageNames, so placeholder entries drop out. Example: items
     * [{imageName:a},{},{imageName:b}] give "a,b", so imageNames is [a, b] and the first call
     * uploads a. Later images are started by onLoanImageUploadWebJobCompletedEvent, not by this
     * loop. Any exception is swallowed, so no upload starts and no loading indicator is shown.
     */
    private void uploadImages() {
        // Cleared before anything else so that names from an earlier, failed run are not sent
        // again with the new post.
        uploadedImageNames = "";
        try {
            uploadedImageCount = 0;
            currentImageIndex = 0;
            String imageString = "";
            for (int i = 0; i < imageItems.size(); i++) {
                JSONObject item = imageItems.get(i);
                if (item.has("imageName")) {
                    if (imageString.equalsIgnoreCase("")) {
                        imageString = item.getString("imageName");
                    } else {
                        imageString += "," + item.getString("imageName");
                    }
                }
            }
            // With no named image, imageString stays "" and split(",") returns one empty string,
            // so the chain starts with an empty name.
            imageNames = Arrays.asList(imageString.split(","));
            uploadImage(imageNames.get(currentImageIndex));
        } catch (Exception ignored) {

        }
    }

    /**
     * Leads to showMediaChooser once the permissions are held. For pickerSource 1 it needs camera
     * plus read and write storage; for any other value it needs only read and write storage. When
     * no permission calls for a rationale (a first request, or "don't ask again"), the system
     * request goes out with code 9 or 10. Otherwise a dialog offers to open the app settings.
     * onRequestPermissionsResult calls this method again after a grant, so every permission is
     * checked again on each pass.
     */
    private void requestStoragePermissions() {
        if (pickerSource == 1) {
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
            if (PermissionUtils.hasPermissions(this, permissions)) {
                showMediaChooser();
            } else {
                // All three permissions must report no rationale before the system dialog is
                // requested; if even one reports a rationale, the settings dialog is shown
                // instead.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) && !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) && !shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    PermissionUtils.requestPermissions(this, permissions, 9);
                } else {
                    boolean cameraPermitted = shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
                    boolean writePermitted = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    boolean readPermitted = shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);
                    String message = getString(R.string.allow_both_permisions);
                    ConfirmListener state = new ConfirmListener() {
                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onConfirm() {
                            openAppSettings();
                        }
                    };
                    // Cancelling the settings dialog does nothing, so the user stays on the form
                    // without a picker.
                    showPermissionDialog(this, getString(R.string.permission_required), message, getString(R.string.go_to_settings), state);
                }
            }
        } else {
            // The gallery path checks both storage permissions, and both must be granted before
            // showMediaChooser opens.
            if (PermissionUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) && PermissionUtils.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                showMediaChooser();
            } else {
                if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) && !shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    PermissionUtils.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 10);
                } else {
                    String message = getString(R.string.allow_gallery);
                    ConfirmListener state = new ConfirmListener() {
                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onConfirm() {
                            openAppSettings();
                        }
                    };
                    showPermissionDialog(this, getString(R.string.permission_required), message, getString(R.string.go_to_settings), state);
                }
            }
        }
    }

    /**
     * Starts one upload when requiresNetwork() returns true: loading is shown and an
     * UploadClassifiedImageJob is built for the name with 0 as its second argument. Without a
     * network the snackbar is anchored on priceInput, and the upload chain stops, because nothing
     * else starts the next image.
     */
    private void uploadImage(String imageName) {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new UploadClassifiedImageJob(imageName, 0));
        } else {
            hideLoading();
            showSnackbar(priceInput, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Builds the post job from the form JSON, the literal "2", the category id, "0", the account
     * fields and the names collected from the uploads. The loading indicator stays visible until
     * onPostMarketplaceAddNewShopWebJobCompletedEvent hides it. Exceptions while building the job
     * are swallowed.
     */
    private void submitClassified() {
        showLoading();
        try {
            jobManager.addJobInBackground(new ClassifiedPostJob(buildClassifiedJson().toString(), 2 + "", classifiedData.getId() + "", "0", accountNumber, accountPin, uploadedImageNames));
        } catch (Exception ignored) {
        }
    }

    /**
     * Copies the content behind a URI into the app's private files directory under the provider's
     * display name, and returns the new file's path. On API levels below 26 (Android O) it returns
     * null without reading anything, and callers store that null as the path.
     */
    public static String copyUriToFile(Context context, Uri uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null);
            cursor.moveToFirst();
            String filename = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            cursor.close();
            if (filename != null) {
                // keep only the last path segment so the name cannot point outside the files directory
                filename = new File(filename).getName();
            }
            File dir = context.getFilesDir();
            // A file with the same display name already in the directory is overwritten, because
            // FileOutputStream truncates an existing file.
            File file = new File(dir + "/" + filename);
            try (FileOutputStream outputStream = new FileOutputStream(file);
                 InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
                byte[] buffer = new byte[1024];
                int bytesRead;
                // Copies in 1024-byte chunks and writes only bytesRead each time, so the last
                // chunk is not padded. Example: 2500 bytes are written as 1024, 1024 and 452.
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                inputStream.close();
                outputStream.close();
                return file.getPath();
            } catch (IOException e) {
                // Any I/O failure prints the trace and returns null instead of a path.
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Enables Next only when isFormValid passes, the terms box is ticked and a listing image path
     * is recorded, and swaps the drawable to match. isFormValid runs validateField on every field, so each call also
     * refreshes the error display of every field, not only the one just edited.
     */
    private void updateNextButton() {
        if (!isFormValid() || mainImageName.length() <= 0 || !termsCheckBox.isChecked()) {
            nextButton.setEnabled(false);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        } else {
            nextButton.setEnabled(true);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        }
    }

    /**
     * Builds the listing payload from the raw field text. "images" is the comma-joined list of
     * named images, with placeholders skipped. "contact" keeps the spaces that SpacingTextWatcher
     * inserts (the hint shape "xxx xxx xxxx"). "category" is the id of classifiedData. If any put
     * throws, the object built so far is still returned. The confirm button handler in onCreate
     * builds the same keys inline, so the two must be kept in step.
     */
    private JSONObject buildClassifiedJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("title", titleInput.getEditText().getText().toString());
            json.put("description", descriptionInput.getEditText().getText().toString());
            String imageString = "";
            for (int i = 0; i < imageItems.size(); i++) {
                JSONObject item = imageItems.get(i);
                if (item.has("imageName")) {
                    if (imageString.equalsIgnoreCase("")) {
                        imageString = item.getString("imageName");
                    } else {
                        imageString += "," + item.getString("imageName");
                    }
                }
            }
            json.put("images", imageString);
            json.put("contact", mobileInput.getEditText().getText().toString());
            json.put("mobilePrice", priceInput.getEditText().getText().toString());
            json.put("mobileCondition", conditionInput.getEditText().getText().toString());
            json.put("mobileModel", modelInput.getEditText().getText().toString());
            json.put("mobileOS", osInput.getEditText().getText().toString());
            json.put("mobileRam", ramInput.getEditText().getText().toString());
            json.put("mobileStorage", storageInput.getEditText().getText().toString());
            json.put("category", classifiedData.getId());
        } catch (Exception ignored) {
        }
        return json;
    }

    /**
     * Resolves a URI to a file path. When the resolver returns no cursor, the URI's own path is
     * used; otherwise the DATA column of the first row is read and the cursor is closed.
     */
    private String getRealPathFromUri(Uri uri) {
        String result;
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            result = uri.getPath();
        } else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            result = cursor.getString(idx);
            cursor.close();
        }
        return result;
    }

    /**
     * Turns a camera capture for slots 1 to 3 into a re-encoded JPEG. It resolves the slot's
     * stored URI to a file, decodes it, turns the image and its embedded thumbnail by the
     * orientation tag, and saves a copy to the gallery. It then writes the re-encoded bytes back
     * over the source file, records that file's path in the slot field and refreshes Next. If
     * reading the orientation source throws, the method returns early and the slot fields stay as
     * they were.
     */
    private void handleCameraResult(Intent data) {
        String realPath = "";
        if (imageRequestTarget == 1) {
            realPath = getRealPathFromUri(Uri.parse(frontImageUri));
        } else if (imageRequestTarget == 2) {
            realPath = getRealPathFromUri(Uri.parse(backImageUri));
        } else if (imageRequestTarget == 3) {
            realPath = getRealPathFromUri(Uri.parse(selfieImageUri));
        }
        Bitmap myBitmap = null;
        Bitmap thumb = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;
        int inSampleSize = Math.min(imageWidth, imageHeight);
        options.inJustDecodeBounds = false;

        options.inSampleSize = inSampleSize;
        options.inPurgeable = true;
        myBitmap = BitmapFactory.decodeFile(realPath, options);
        try {
            byte[] thumbnail = new androidx.exifinterface.media.ExifInterface(realPath).getThumbnail();
            if (thumbnail != null) {
                thumb = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
            }
        } catch (Exception ignored) {
        }
        androidx.exifinterface.media.ExifInterface exif;
        try {
            exif = new androidx.exifinterface.media.ExifInterface(realPath);
        } catch (Exception e) {
            return;
        }
        // The orientation tag defaults to 0 when absent; any value other than 6, 3 or 8 falls to
        // default and leaves the image as decoded.
        int orientation = exif.getAttributeInt("Orientation", 0);
        // EXIF orientation: 6 = rotated 90, 3 = rotated 180, 8 = rotated 270
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                myBitmap = rotateBitmap(myBitmap, 90);
                // The thumbnail is turned by the same angle as the full image so that both stay in
                // the same orientation.
                thumb = rotateBitmap(thumb, 90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                myBitmap = rotateBitmap(myBitmap, 180);
                thumb = rotateBitmap(thumb, 180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                myBitmap = rotateBitmap(myBitmap, 270);
                thumb = rotateBitmap(thumb, 270);
                break;
            default:
                break;
        }
        // Saves a gallery copy of the turned bitmap; the Uri it returns is replaced further down
        // by the path of the rewritten source file.
        Uri tempUri = saveBitmapToGallery(getApplicationContext(), myBitmap);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG quality 40. These bytes replace the contents of realPath, so the file on disk
        // becomes the smaller, turned version.
        myBitmap.compress(Bitmap.CompressFormat.JPEG, 40, stream);
        File imageFile = new File(realPath);
        byte[] imageData = stream.toByteArray();
        String b64 = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
        try {
            imageFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(imageFile);
            fos.write(stream.toByteArray());
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        tempUri = Uri.fromFile(imageFile);
        if (imageRequestTarget == 1) {
            frontImageUri = Uri.parse(tempUri.getPath()).toString();
        } else if (imageRequestTarget == 2) {
            backImageUri = Uri.parse(tempUri.getPath()).toString();
        } else if (imageRequestTarget == 3) {
            // The selfie checkmark appears only when an embedded thumbnail was decoded; the selfie
            // path is recorded either way.
            if (thumb != null) {
                selfieImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark));
            }
            selfieImageUri = Uri.parse(tempUri.getPath()).toString();
        }
        updateNextButton();
    }

    /**
     * Handles a gallery result for slots 1 to 3. It resolves the picked item to a file path,
     * decodes a downsampled copy, inserts that copy into MediaStore and records the original
     * file's path in the slot field. Unlike the camera path, it does not rewrite the source file.
     */
    private void handleGalleryResult(Intent data) {
        Uri uri;
        String path = FilePathUtils.getFilePath(this, data.getData());
        File imgFile = new File(path);
        uri = Uri.fromFile(imgFile);
        String s = uri.getPath();
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        // Decoding with inJustDecodeBounds fills outWidth and outHeight without loading any
        // pixels, so the sample size can be chosen before the real decode.
        BitmapFactory.decodeFile(path, o);
        final int REQUIRED_SIZE = 200;
        int scale = 1;
        // Doubles scale while both halved dimensions stay at or above 200. Example: a 1600x1200
        // image moves from scale 1 to 2 (800 and 600 both pass) and from 2 to 4 (400 and 300 both
        // pass), then stops at 4 because 1200/4/2 = 150. The decoded bitmap is therefore about
        // 400x300.
        while (o.outWidth / scale / 2 >= REQUIRED_SIZE && o.outHeight / scale / 2 >= REQUIRED_SIZE)
            scale *= 2;
        o.inSampleSize = scale;
        o.inJustDecodeBounds = false;
        Bitmap myBitmap = BitmapFactory.decodeFile(path, o);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        myBitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        byte[] imageData = stream.toByteArray();
        int size = imageData.length;
        String b64 = Base64.encodeToString(imageData, Base64.DEFAULT);
        // The downsampled bitmap, not the original file, is what gets inserted into the media
        // store.
        MediaStore.Images.Media.insertImage(getContentResolver(), myBitmap, "r2x", null);
        // The slot keeps the original file's path, so later steps read the full-size image rather
        // than the downsampled copy.
        if (imageRequestTarget == 1) {
            frontImageUri = Uri.parse(uri.getPath()).toString();
        } else if (imageRequestTarget == 2) {
            backImageUri = Uri.parse(uri.getPath()).toString();
        } else if (imageRequestTarget == 3) {
            selfieImageUri = Uri.parse(uri.getPath()).toString();
        }
        updateNextButton();
    }

    /**
     * Places a fragment into the container view id. Only when addToBackstack is true is a
     * back-stack entry added, under the given tag. Any exception from the transaction calls is
     * printed and swallowed, so if the drawer fragment fails to load, the container stays empty
     * instead of closing the screen.
     */
    private void replaceFragment(Fragment fragment, int viewId, boolean addToBackstack, String tag) {
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(viewId, fragment);
            if (addToBackstack)
                ft.addToBackStack(tag);
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prepares imageItems before a real image is appended. Each entry without "imageName" is
     * removed while iterating, and the add-image row is shown again. The iterator's remove is used
     * so that deleting while iterating does not throw ConcurrentModificationException. If the list
     * is already empty, resetImages adds a placeholder instead.
     */
    private void removeEmptyImages() {
        if (imageItems.size() > 0) {
            Iterator<JSONObject> iterator = imageItems.iterator();
            while (iterator.hasNext()) {
                if (!iterator.next().has("imageName")) {
                    iterator.remove();
                }
            }
            addImageLayout.setVisibility(View.VISIBLE);
        } else {
            resetImages();
        }
    }

    /**
     * Wires up every input: phone formatting and filters, validation on focus change, and a Next
     * refresh when the keyboard's Done action fires. None of these listeners block input; they
     * only update error layouts and the Next button.
     */
    private void setupValidation() {
        // Inserts spaces into the mobile number as it is typed, using the arguments " ", 3 and 6.
        // The result matches the hint "xxx xxx xxxx", whose 12 characters fit the LengthFilter(12)
        // below.
        mobileInput.getEditText().addTextChangedListener(new SpacingTextWatcher(mobileInput.getEditText(), " ", 3, 6));
        mobileInput.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
        mobileInput.getEditText().setHint("xxx xxx xxxx");
        // The digit filter from CryptoUtils and the 12-character limit apply together; the limit
        // counts the inserted spaces, which leaves room for 10 digits.
        mobileInput.getEditText().setFilters(new InputFilter[]{
                CryptoUtils.DIGITS_FILTER, new InputFilter.LengthFilter(12)});
        // hasFocus is not checked, so the field is validated both when it gains focus and when it
        // loses focus.
        modelInput.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(modelInput);
            }
        });
        osInput.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(osInput);
            }
        });
        conditionInput.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(conditionInput);
            }
        });
        storageInput.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(storageInput);
            }
        });
        ramInput.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(ramInput);
            }
        });

        mobileInput.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(mobileInput);
            }
        });
        titleInput.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(titleInput);
            }
        });
        sinhalaTitleInput.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(sinhalaTitleInput);
            }
        });
        tamilTitleInput.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(tamilTitleInput);
            }
        });
        descriptionInput.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(descriptionInput);
            }
        });
        emailInput.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(emailInput);
            }
        });
        nicInput.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(nicInput);
            }
        });
        priceInput.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(priceInput);
            }
        });

        // Returning false leaves the Done action to the default editor handling, so the keyboard
        // behaves as usual after Next is refreshed.
        priceInput.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateNextButton();
                }
                return false;
            }
        });

        modelInput.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateNextButton();
                }
                return false;
            }
        });

        conditionInput.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateNextButton();
                }
                return false;
            }
        });

        storageInput.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateNextButton();
                }
                return false;
            }
        });

        ramInput.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateNextButton();
                }
                return false;
            }
        });

        osInput.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateNextButton();
                }
                return false;
            }
        });

        mobileInput.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateNextButton();
                }
                return false;
            }
        });
        titleInput.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateNextButton();
                }
                return false;
            }
        });

        sinhalaTitleInput.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateNextButton();
                }
                return false;
            }
        });

        tamilTitleInput.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateNextButton();
                }
                return false;
            }
        });

        descriptionInput.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateNextButton();
                }
                return false;
            }
        });

        emailInput.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateNextButton();
                }
                return false;
            }
        });

        nicInput.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateNextButton();
                }
                return false;
            }
        });
    }

    /**
     * Shows or hides the pre-payment confirmation panel, and Next always takes the opposite
     * visibility. On API 29 (Q) and up the form scrolls to the panel; older versions keep their
     * scroll position.
     */
    private void applyAccountAlertVisibility(boolean shouldShow) {
        if (shouldShow) {
            deleteAccountLayout.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                formScrollView.scrollToDescendant(deleteAccountLayout);
            }
        } else {
            deleteAccountLayout.setVisibility(View.GONE);
            nextButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens ConfirmationDialog with the given request code. Next uses 101, and onRejected acts on
     * that code while onSubmitted does nothing.
     */
    private void showConfirmationPopup(String message, int requestCode, Serializable data) {
        FragmentManager fm = getSupportFragmentManager();
        ConfirmationDialog.newInstance(message, requestCode, data).show(fm, "app_confirmation_popup");
    }

    /**
     * Opens PaymentResultActivity with request code 65. Only success, accountOrMobileNumber and
     * shouldSaveContact come from the arguments. The action and productType are the fixed string
     * "-2008", transactionId is empty and goBackToDashboard is true.
     */
    private void openPaymentResult(boolean success, String transactionRefId, String accountOrMobileNumber, String referenceNumber, boolean shouldSaveContact, Object extraData) {
        Intent i = new Intent(this, PaymentResultActivity.class);
        i.putExtra("SUCCESS", success);
        i.putExtra("action", "-2008");
        i.putExtra("transactionId", "");
        i.putExtra("accountOrMobileNumber", accountOrMobileNumber);
        i.putExtra("productType", "-2008");
        i.putExtra("shouldSaveContact", shouldSaveContact);
        i.putExtra("goBackToDashboard", true);
        startActivityForResult(i, AppConstants.REQUEST_CODE_PAYMENT_RESULT_ACTIVITY);
    }

    /**
     * Every validateField call runs before the results are combined, so all error layouts refresh
     * on each call rather than stopping at the first failure. Only title, description, condition,
     * price, model, OS, RAM, storage and mobile decide the result. Email, NIC and both alternate
     * titles are validated for display but never block Next.
     */
    private boolean isFormValid() {
        boolean isValid = true;
        boolean username = validateField(emailInput);
        boolean title = validateField(titleInput);
        boolean titleSi = validateField(sinhalaTitleInput);
        boolean titleTa = validateField(tamilTitleInput);
        boolean nic = validateField(nicInput);
        boolean description = validateField(descriptionInput);
        boolean mobileNumber = validateField(mobileInput);
        boolean condition = validateField(conditionInput);
        boolean model = validateField(modelInput);
        boolean OS = validateField(osInput);
        boolean ram = validateField(ramInput);
        boolean storage = validateField(storageInput);
        boolean amount = validateField(priceInput);


        if (!title || !description || !condition || !amount || !model || !OS || !ram || !storage || !mobileNumber) {
            isValid = false;
        }
        return isValid;
    }

    /**
     * Validates one field and shows or clears its error layout through CryptoUtils.showFieldError;
     * a false result blocks Next. In most branches an empty field clears the message but still
     * returns false, so a blank form shows no red text yet stays disabled. Fields that match no
     * branch, such as the Sinhala and Tamil titles, return true.
     */
    private boolean validateField(TextInputLayout editTextUsername) {
        if (!cityWatcherAdded) {
        cityWatcherAdded = true;
        cityInput.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                cityInput.getEditText().getText().toString().length();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        }
        // Price depends only on being non-empty. Every path passes a null message, so the price
        // error layout is always cleared.
        if (editTextUsername == priceInput) {
            if (!priceInput.getEditText().getText().toString().equalsIgnoreCase("")) {
                priceInput.getEditText().getText().toString();
            }
            if (editTextUsername.getEditText().getText().length() <= 0) {
                CryptoUtils.showFieldError(editTextUsername, null, priceErrorLayout, this);
                return false;
            } else if (priceInput.getEditText().getText().length() == 0) {
                CryptoUtils.showFieldError(editTextUsername, null, priceErrorLayout, this);
                return false;
            } else {
                CryptoUtils.showFieldError(editTextUsername, null, priceErrorLayout, this);
            }
        }
        // A city passes only on a case-insensitive exact name match in cityList. The match becomes
        // selectedCity, the text is replaced with the stored spelling and the drop-down closes.
        // Any other non-empty text gets invalid_city; empty text clears the error and falls
        // through to true.
        if (editTextUsername == cityInput) {
            if (editTextUsername.getEditText().getText().toString().length() > 0) {
                for (Banner city : cityList) {
                    if (editTextUsername.getEditText().getText().toString().equalsIgnoreCase(city.getName())) {
                        selectedCity = city;
                        editTextUsername.getEditText().setText(selectedCity.getName());
                        ((AutoCompleteTextView) cityInput.getEditText()).dismissDropDown();
                        CryptoUtils.showFieldError(editTextUsername, null, cityErrorLayout, this);
                        return true;
                    }
                }
                CryptoUtils.showFieldError(editTextUsername, getResources().getString(R.string.invalid_city), cityErrorLayout, this);
                return false;
            } else {
                CryptoUtils.showFieldError(editTextUsername, null, cityErrorLayout, this);
            }
        } else if (editTextUsername == mobileInput) {
            // Spaces from SpacingTextWatcher are stripped before CryptoUtils.isValidMobileNumber,
            // so "xxx xxx xxxx" is checked as ten characters.
            if (CryptoUtils.isValidMobileNumber(editTextUsername.getEditText().getText().toString().replace(" ", ""))) {
                CryptoUtils.showFieldError(editTextUsername, null, mobileErrorLayout, this);
            } else {
                if (editTextUsername.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(editTextUsername, null, mobileErrorLayout, this);
                } else {
                    CryptoUtils.showFieldError(editTextUsername, getString(R.string.invalid_mobile_number), mobileErrorLayout, this);
                }
                return false;
            }
        } else if (editTextUsername == titleInput) {
            // The title must be 4 to 99 characters long. Example: "Phone" (5) passes, while "abc"
            // (3) shows invalid_title and returns false.
            if (editTextUsername.getEditText().getText().length() > 3 && editTextUsername.getEditText().getText().length() < 100) {
                CryptoUtils.showFieldError(editTextUsername, null, titleErrorLayout, this);
            } else {
                if (editTextUsername.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(editTextUsername, null, titleErrorLayout, this);
                } else {
                    CryptoUtils.showFieldError(editTextUsername, getString(R.string.invalid_title), titleErrorLayout, this);
                }
                return false;
            }
        } else if (editTextUsername == conditionInput) {
            if (editTextUsername.getEditText().getText().length() > 0) {
                CryptoUtils.showFieldError(editTextUsername, null, conditionErrorLayout, this);
            } else {
                if (editTextUsername.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(editTextUsername, null, conditionErrorLayout, this);
                } else {
                    CryptoUtils.showFieldError(editTextUsername, getString(R.string.invalid_condition), conditionErrorLayout, this);
                }
                return false;
            }
        } else if (editTextUsername == storageInput) {
            if (editTextUsername.getEditText().getText().length() > 0) {
                CryptoUtils.showFieldError(editTextUsername, null, storageErrorLayout, this);
            } else {
                if (editTextUsername.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(editTextUsername, null, storageErrorLayout, this);
                } else {
                    CryptoUtils.showFieldError(editTextUsername, getString(R.string.invalid_storage), storageErrorLayout, this);
                }
                return false;
            }
        } else if (editTextUsername == ramInput) {
            if (editTextUsername.getEditText().getText().length() > 0) {
                CryptoUtils.showFieldError(editTextUsername, null, ramErrorLayout, this);
            } else {
                if (editTextUsername.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(editTextUsername, null, ramErrorLayout, this);
                } else {
                    CryptoUtils.showFieldError(editTextUsername, getString(R.string.invalid_os), ramErrorLayout, this);
                }
                return false;
            }
        } else if (editTextUsername == osInput) {
            if (editTextUsername.getEditText().getText().length() > 0) {
                CryptoUtils.showFieldError(editTextUsername, null, osErrorLayout, this);
            } else {
                if (editTextUsername.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(editTextUsername, null, osErrorLayout, this);
                } else {
                    CryptoUtils.showFieldError(editTextUsername, getString(R.string.invalid_os), osErrorLayout, this);
                }
                return false;
            }
        } else if (editTextUsername == modelInput) {
            if (editTextUsername.getEditText().getText().length() > 0) {
                CryptoUtils.showFieldError(editTextUsername, null, modelErrorLayout, this);
            } else {
                if (editTextUsername.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(editTextUsername, null, modelErrorLayout, this);
                } else {
                    CryptoUtils.showFieldError(editTextUsername, getString(R.string.invalid_model), modelErrorLayout, this);
                }
                return false;
            }
        } else if (editTextUsername == descriptionInput) {
            // The description needs more than 3 characters; there is no upper bound here.
            if (editTextUsername.getEditText().getText().length() > 3) {
                CryptoUtils.showFieldError(editTextUsername, null, descriptionErrorLayout, this);
            } else {
                if (editTextUsername.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(editTextUsername, null, descriptionErrorLayout, this);
                } else {
                    CryptoUtils.showFieldError(editTextUsername, getString(R.string.invalid_description), descriptionErrorLayout, this);
                }
                return false;
            }
        }
        // Email is checked with CryptoUtils.isValidEmail when non-empty. Empty returns false
        // without a message, though isFormValid ignores the email result.
        if (editTextUsername == emailInput) {
            if (editTextUsername.getEditText().getText().length() > 0) {
                if (!CryptoUtils.isValidEmail(editTextUsername.getEditText().getText().toString())) {
                    CryptoUtils.showFieldError(editTextUsername, getString(R.string.invalid_email), emailErrorLayout, this);
                    return false;
                }
                CryptoUtils.showFieldError(editTextUsername, null, emailErrorLayout, this);
            } else {
                CryptoUtils.showFieldError(editTextUsername, null, emailErrorLayout, this);
                return false;
            }
        }
        // NIC follows the same rules as email, using CryptoUtils.isValidNic and nicErrorLayout.
        if (editTextUsername == nicInput) {
            if (editTextUsername.getEditText().getText().length() > 0) {
                if (!CryptoUtils.isValidNic(editTextUsername.getEditText().getText().toString())) {
                    CryptoUtils.showFieldError(editTextUsername, getString(R.string.invalid_nic), nicErrorLayout, this);
                    return false;
                }
                CryptoUtils.showFieldError(editTextUsername, null, nicErrorLayout, this);
            } else {
                CryptoUtils.showFieldError(editTextUsername, null, nicErrorLayout, this);
                return false;
            }
        }
        return true;
    }

    /**
     * Inserts a same-size copy of the bitmap into the media store and returns the Uri parsed from
     * the path string that insertImage gives back. The title is the stored USER_MOBILE_NUMBER
     * preference, a hyphen and the current time in milliseconds, so repeated saves get distinct
     * titles.
     */
    public Uri saveBitmapToGallery(Context context, Bitmap image) {
        Bitmap thumb1 = image;
        Bitmap thumb = Bitmap.createScaledBitmap(thumb1, image.getWidth(),
                image.getHeight(), true);
        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), thumb,
                preferences.getString(AppConstants.USER_MOBILE_NUMBER, "") + "-" + System.currentTimeMillis(), null);
        return Uri.parse(path);
    }


    /**
     * Closes the screen directly, so the form contents are dropped.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Builds the form: it binds views, sets up the image pager and its listener, wires buttons and
     * the drawer, installs the validators, pre-fills the mobile number and shows the category name
     * passed in the "DATA" extra.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_classified);
        // Read before any view work, because the category name chosen at the end of onCreate
        // depends on it.
        selectedLanguage = preferences.getInt("SELECTED_LANGUAGE", 15);
        addImageLayout = findViewById(R.id.llAddNewImage);
        formScrollView = findViewById(R.id.scrollView);
        expiryDateView = findViewById(R.id.tvExpiresOn);
        // The expiry shown is today plus 14 days in dd-MM-yyyy. Calendar.add rolls over months, so
        // day 25 of a 30-day month shows day 9 of the next month.
        Calendar cal = Calendar.getInstance();
        cal.setTime(Calendar.getInstance().getTime());
        DateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
        Calendar c = Calendar.getInstance();
        c.setTime(cal.getTime());
        c.add(Calendar.DATE, 14);
        String strDate = simpleDateFormat.format(c.getTime());
        expiryDateView.setText(strDate);
        modelInput = findViewById(R.id.tilEtModel);
        modelErrorLayout = findViewById(R.id.llError11);
        storageInput = findViewById(R.id.tilEtStorage);
        storageErrorLayout = findViewById(R.id.llError14);
        ramInput = findViewById(R.id.tilEtRAM);
        ramErrorLayout = findViewById(R.id.llError13);
        osInput = findViewById(R.id.tilEtOS);
        osErrorLayout = findViewById(R.id.llError12);
        imageViewPager = findViewById(R.id.viewPager);
        pageIndicator = findViewById(R.id.pageIndicator);
        // Removal from the pager is turned off, so onImageRemoved is reached only through whatever
        // path the adapter still allows.
        imagePagerAdapter = new ImagePagerAdapter(ClassifiedsPostNewClassifiedMobilePhoneActivity.this);
        imagePagerAdapter.setCanRemove(false);
        imageViewPager.setAdapter(imagePagerAdapter);
        // Set while imageItems is still empty; onImageRemoved and the picker result path update
        // the count when images change.
        pageIndicator.setCount(imageItems.size());
        pageIndicator.setSelected(R.color.app_color_blue);
        pageIndicator.setSelected(0);
        // Only the c callback does work: it moves the page indicator to the page the pager reports
        // as selected.
        imageViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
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
        // Tapping the add-image row sets slot 4 and starts the ImagePicker chain. The chain ends
        // with 102, the same number onActivityResult treats as a listing-image result.
        addImageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageRequestTarget = 4;
                com.github.dhaval2404.imagepicker.ImagePicker.Companion.with(ClassifiedsPostNewClassifiedMobilePhoneActivity.this).compress(1024).maxResultSize(1080, 1080).start(102);
            }
        });
        // Also routes image taps inside the pager to the same slot-4 picker, and full-image
        // viewing to ZoomImageActivity through the "ImgUrl" extra.
        imagePagerAdapter.setListener(new ImagePagerAdapter.ImagePickerListener() {
            @Override
            public void onImageSelected(JSONObject item) {
                imageRequestTarget = 4;
                com.github.dhaval2404.imagepicker.ImagePicker.Companion.with(ClassifiedsPostNewClassifiedMobilePhoneActivity.this).compress(1024).maxResultSize(1080, 1080).start(102);
            }

            @Override
            public void onImageOpened(String imageUrl) {
                startActivity(new Intent(ClassifiedsPostNewClassifiedMobilePhoneActivity.this, ZoomImageActivity.class).putExtra("ImgUrl", imageUrl));
            }

            // Removes the page at the given position, adds a placeholder if the list became empty,
            // rebinds the adapter and moves to the last page. Example: removing position 1 of
            // three images leaves two pages and selects index 1.
            @Override
            public void onImageRemoved(int position) {
                imageItems.remove(position);
                if (imageItems.size() == 0) {
                    resetImages();
                }
                imageViewPager.invalidate();
                imageViewPager.setAdapter(imagePagerAdapter);
                imagePagerAdapter.setImages(imageItems);
                imagePagerAdapter.notifyDataSetChanged();
                pageIndicator.setCount(imageItems.size());
                imageViewPager.setCurrentItem(imageItems.size() - 1);
            }
        });
        // Keeps up to ten pages on each side alive, so image pages are not rebuilt while swiping
        // through a typical listing.
        imageViewPager.setOffscreenPageLimit(10);
        imagePagerAdapter.setImages(imageItems);
        imagePagerAdapter.notifyDataSetChanged();
        // Runs after setImages so that the pager starts with exactly one placeholder page.
        resetImages();
        categoryInput = findViewById(R.id.tilEtCategory);
        priceInput = findViewById(R.id.tilEtAmount);
        priceErrorLayout = findViewById(R.id.llError3);
        shopImageView = findViewById(R.id.ivShopImage);
        cityInput = findViewById(R.id.tilEtBank);
        cityErrorLayout = findViewById(R.id.llError6);
        mobileInput = findViewById(R.id.tilEtMobileNumber);


        conditionInput = findViewById(R.id.tilEtCondition);
        conditionErrorLayout = findViewById(R.id.llError4);
        sinhalaTitleLayout = findViewById(R.id.llSinhalaTitle);
        tamilTitleLayout = findViewById(R.id.llTamilTitle);
        addSinhalaTitleView = findViewById(R.id.tvAddSinhala);
        addTamilTitleView = findViewById(R.id.tvAddTamil);
        addSinhalaTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addSinhalaTitleView.setVisibility(View.GONE);
                sinhalaTitleLayout.setVisibility(View.VISIBLE);
            }
        });
        addTamilTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTamilTitleView.setVisibility(View.GONE);
                tamilTitleLayout.setVisibility(View.VISIBLE);
            }
        });


        termsCheckBox = findViewById(R.id.feeCheckBox);
        // The fee is formatted with "%.0f" in the English locale, so 50.0 appears as "50"
        // regardless of the device language.
        termsCheckBox.setText(String.format(getString(R.string.i_agree_to_the_terms_campaign), String.format(Locale.ENGLISH, "%.0f", 50.0)));

        termsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateNextButton();
            }
        });

        titleInput = findViewById(R.id.tilEtCampaignTitle);
        descriptionInput = findViewById(R.id.tilEtDescription);
        nicInput = findViewById(R.id.tilEtNIC);
        emailInput = findViewById(R.id.tilEtEmail);
        sinhalaTitleInput = findViewById(R.id.tilEtCampaignTitleSi);
        tamilTitleInput = findViewById(R.id.tilEtCampaignTitleTa);
        titleErrorLayout = findViewById(R.id.llError1);
        titleErrorLayout1 = findViewById(R.id.llError1_1);
        titleErrorLayout2 = findViewById(R.id.llError1_2);
        descriptionErrorLayout = findViewById(R.id.llError2);
        mobileErrorLayout = findViewById(R.id.llError5);
        nicErrorLayout = findViewById(R.id.llError8);
        emailErrorLayout = findViewById(R.id.llError9);


        deleteAccountLayout = findViewById(R.id.rlDeleteAccountMain);
        selfieLayout = findViewById(R.id.llSelfieMain);
        shopImageUploadLayout = findViewById(R.id.rlUploadShopImage);
        confirmButton = findViewById(R.id.btnAccountAlertConfirm);
        cancelButton = findViewById(R.id.btnAccountAlertCancel);

        // Confirming the panel hides it and opens ClassifiedsPaymentActivity with the same JSON
        // keys as buildClassifiedJson under "DATA", plus the Category object under "CATEGORY". If
        // building the JSON throws, the partial object is still sent.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyAccountAlertVisibility(false);
                Intent i = new Intent(ClassifiedsPostNewClassifiedMobilePhoneActivity.this, ClassifiedsPaymentActivity.class);
                JSONObject json = new JSONObject();
                try {
                    json.put("title", titleInput.getEditText().getText().toString());
                    json.put("description", descriptionInput.getEditText().getText().toString());
                    String imageString = "";
                    for (int i1 = 0; i1 < imageItems.size(); i1++) {
                        JSONObject item = imageItems.get(i1);
                        if (item.has("imageName")) {
                            if (imageString.equalsIgnoreCase("")) {
                                imageString = item.getString("imageName");
                            } else {
                                imageString += "," + item.getString("imageName");
                            }
                        }
                    }
                    json.put("images", imageString);
                    json.put("contact", mobileInput.getEditText().getText().toString());
                    json.put("mobilePrice", priceInput.getEditText().getText().toString());
                    json.put("mobileCondition", conditionInput.getEditText().getText().toString());
                    json.put("mobileModel", modelInput.getEditText().getText().toString());
                    json.put("mobileOS", osInput.getEditText().getText().toString());
                    json.put("mobileRam", ramInput.getEditText().getText().toString());
                    json.put("mobileStorage", storageInput.getEditText().getText().toString());
                    json.put("category", classifiedData.getId());
                } catch (Exception ignored) {
                }
                i.putExtra("DATA", json.toString());
                i.putExtra("CATEGORY", classifiedData);
                startActivity(i);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyAccountAlertVisibility(false);
            }
        });
        selfieUploadLayout = findViewById(R.id.rlUploadSelfie);
        shopImageUploadLayout = findViewById(R.id.rlUploadShopImage);
        selfieImageLayout = findViewById(R.id.llIVSelfie);
        selfieImageView = findViewById(R.id.ivSelfie);
        nextButton = findViewById(R.id.btnNext);
        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        drawerFragment = DrawerMenuFragment.newInstance(true, false, false);
        // The drawer menu is added without a back-stack entry, because false is passed for
        // addToBackstack.
        replaceFragment(drawerFragment, R.id.container_view, false, "drawer_menu_fragment");

        setupNavigationDrawer(drawerView, drawerLayout);

        hideKeyboardFromFocus(this);

        // Selfie capture first sets slot 3, then shows a guide dialog that cannot be cancelled.
        // Its onProceed callback starts the picker chain.
        selfieUploadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageRequestTarget = 3;
                hideKeyboardFromFocus(ClassifiedsPostNewClassifiedMobilePhoneActivity.this);
                FragmentManager fm = getSupportFragmentManager();
                DialogFragment dialog = LoanImageGuideDialog.newInstance(AppConstants.LOAN_PERSONAL_DATA_SELFIE_INFO);
                dialog.setCancelable(false);
                dialog.show(fm, "loanImageGuideDialogFragment");
            }
        });
        // Shop image tap: same slot-4 picker as the add-image row, after hiding the keyboard.
        shopImageUploadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageRequestTarget = 4;
                hideKeyboardFromFocus(ClassifiedsPostNewClassifiedMobilePhoneActivity.this);
                com.github.dhaval2404.imagepicker.ImagePicker.Companion.with(ClassifiedsPostNewClassifiedMobilePhoneActivity.this).compress(1024).maxResultSize(1080, 1080).start(102);
            }
        });
        // Next only asks for confirmation with code 101; all posting work starts from onRejected.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmationPopup(getString(R.string.are_you_sure_the_details_are_correct), 101, null);
            }
        });
        // The confirmation panel starts hidden, so Next is visible on first display.
        applyAccountAlertVisibility(false);
        setKeyboardVisibilityListener(this);
        // Validators are installed before the stored mobile number is written into the field, so
        // SpacingTextWatcher formats the pre-filled number as well.
        setupValidation();
        mobileInput.getEditText().setText(preferences.getString(AppConstants.USER_MOBILE_NUMBER, ""));
        updateNextButton();
        // The category comes from the Serializable "DATA" extra, and its display name follows
        // selectedLanguage: 16 Sinhala, 17 Tamil, otherwise English.
        if (getIntent().hasExtra("DATA")) {
            classifiedData = (Category) getIntent().getSerializableExtra("DATA");
            if (selectedLanguage == 16)
                categoryInput.getEditText().setText(classifiedData.getNameSi());
            else if (selectedLanguage == 17)
                categoryInput.getEditText().setText(classifiedData.getNameTa());
            else
                categoryInput.getEditText().setText(classifiedData.getNameEn());
        }
    }

    @Override
    public void setTabSelected(boolean selected) {
    }

    @Override
    public void onGallerySelected() {
        openGallery();
    }

    /**
     * Called by LoanImageGuideDialog after the selfie guide. It starts the same picker chain as
     * the add-image row, with one extra call, and ends with 102.
     */
    @Override
    public void onProceed() {
        com.github.dhaval2404.imagepicker.ImagePicker.Companion.with(this).compress(1024).crop().maxResultSize(1080, 1080).start(102);
    }

    @Override
    public void onCameraSelected() {
        openCamera();
    }

    /**
     * Marks the camera route (pickerSource 1) before the permission flow, which leads to
     * showMediaChooser once the permissions are granted.
     */
    public void openCamera() {
        pickerSource = 1;
        requestStoragePermissions();
    }

    /**
     * Advances the upload chain. On SUCCESS the event's name is appended to uploadedImageNames and
     * both counters move forward. When uploadedImageCount reaches imageItems.size(), the post is
     * submitted; otherwise the next name in imageNames is uploaded. Example: with three images,
     * the third success makes the count 3 and calls submitClassified. Any other status hides
     * loading, shows image_upload_failed and stops; a new uploadImages call restarts from index 0.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoanImageUploadWebJobCompletedEvent(final LoanImageUploadEvent event) {
        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            uploadedImageNames = uploadedImageNames.equalsIgnoreCase("") ? event.getImageName() : uploadedImageNames + "," + event.getImageName();
            uploadedImageCount++;
            currentImageIndex++;
            if (imageItems.size() == uploadedImageCount) {
                submitClassified();
            } else {
                uploadImage(imageNames.get(currentImageIndex));
            }
        } else {
            hideLoading();
            showSnackbar(priceInput, getResources().getString(R.string.image_upload_failed));
        }
    }

    /**
     * Hides loading, then on SUCCESS opens PaymentResultActivity as a success. Otherwise it shows
     * the server message, treating null, empty and the literal "null" as no message and using
     * default_error_message instead.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostMarketplaceAddNewShopWebJobCompletedEvent(AddShopResult result) {
        hideLoading();
        if (result.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            openPaymentResult(true, "", "", "", false, null);
        } else if (result.getMessage() != null && !result.getMessage().equalsIgnoreCase("") && !result.getMessage().equalsIgnoreCase("null")) {
            showErrorDialog(this, null, result.getMessage(), getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
        } else {
            showErrorDialog(this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
        }
    }

    /**
     * Refreshes Next whenever the keyboard opens or closes, so edits that end without a Done
     * action still update the button.
     */
    @Override
    public void onKeyboardVisibilityChanged(boolean keyboardVisible) {
        updateNextButton();
    }

    /**
     * Adds a marker at fixed coordinates and centres the camera there; it does not read any form
     * data.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        LatLng sydney = new LatLng(-33.852, 151.211);
        googleMap.addMarker(new MarkerOptions().position(sydney).title("Marker in Sydney"));
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(sydney));
    }


    /**
     * Opens the system video picker; its result is copied into app storage in onActivityResult.
     */
    public void pickVideo() {
        Intent videoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(videoPickerIntent, videoPickRequestCode);
    }

    /**
     * The month argument is zero-based, hence month + 1. Example: month 8 and day 3 become
     * "-09-03" after padding, because both values below 10 get a leading zero.
     */
    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        String monthString = "" + (month + 1);
        if ((month + 1) < 10)
            monthString = "0" + monthString;
        String dayString = "" + day;
        if (day < 10)
            dayString = "0" + dayString;
        selectedDate = year + "-" + monthString + "-" + dayString;
        updateNextButton();
    }

    @Override
    public void onSubmitted(String value, int requestCode, Serializable data) {

    }

    /**
     * Marks the gallery route (pickerSource 2), so requestStoragePermissions asks only for the two
     * storage permissions.
     */
    public void openGallery() {
        pickerSource = 2;
        requestStoragePermissions();
    }

    /**
     * Closes the screen, dropping unsaved input just as onBackPressed does.
     */
    @Override
    public void onBackClicked() {
        finish();
    }


    /**
     * Hides the soft keyboard when a dialog reports that it was cancelled.
     */
    @Override
    public void onCancel() {
        hideKeyboardFromFocus(this);
    }


    /**
     * Builds a non-cancelable alert whose title is applied only when non-null. The first button's
     * listener calls onConfirm and then cancels the dialog. The second, labelled with the cancel
     * string, cancels first and then calls onCancel. The built dialog is kept in alertDialog.
     */
    protected void showPermissionDialog(Context context, String message, String body, String confirmButtonTitle, ConfirmListener listener) {
        dialogBuilder = new AlertDialog.Builder(context);
        if (message != null) {
            dialogBuilder.setTitle(message);
        }
        dialogBuilder.setMessage(body)
                .setCancelable(false)
                .setPositiveButton(confirmButtonTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onConfirm();
                        dialog.cancel();
                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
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
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onPasswordCancelled(Boolean isCancelled) {

    }

    /**
     * A correct password (the dialog calls back only with the entered value) continues straight
     * into the image upload chain.
     */
    @Override
    public void onPasswordEntered(String password, Boolean navigateToCardSettings) {
        lastSelectedValue = password;
        uploadImages();
    }

    /**
     * Acts only on code 101, which comes from Next. With the "freePostAvailable" preference it
     * goes through checkDeviceSecurity, which leads to the uploads and a direct post. Otherwise it
     * opens ClassifiedsPaymentActivity with the payload and category.
     */
    @Override
    public void onRejected(String value, int requestCode, Serializable data) {
        if (requestCode == 101) {
            if (preferences.getBoolean("freePostAvailable", false)) {
                checkDeviceSecurity();
            } else {
                Intent i = new Intent(ClassifiedsPostNewClassifiedMobilePhoneActivity.this, ClassifiedsPaymentActivity.class);
                i.putExtra("DATA", buildClassifiedJson().toString());
                i.putExtra("CATEGORY", classifiedData);
                startActivity(i);
            }

        }
    }

    /**
     * Counts stored notifications by splitting on "\n \n". The length check matters because
     * splitting an empty string returns one element, which would count as 1. The drawer item is
     * removed and added again with the new count only if drawerView exists.
     */
    @Override
    public void onNotificationsUpdated() {
        String jsonStringObject = preferences.getString("in_app_notifications", "");
        int notificationCount = 0;
        if (jsonStringObject.length() > 0) {
            String[] notifications = jsonStringObject.split("\n \n");
            notificationCount = notifications.length;
        }
        if (drawerView != null) {
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notificationCount));
        }
    }

    /**
     * Handles, in order, the device credential result (which starts uploads), a picked video
     * (which is copied into app storage), then camera, gallery, extras and listing-image results.
     * updateNextButton runs at the end for every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                uploadImages();
            }
        } else if (requestCode == videoPickRequestCode || requestCode == videoCaptureRequestCode) {
            if (data != null) {
                galleryImagePath = copyUriToFile(this, data.getData());
            }
            updateNextButton();
        }
        // The else branch runs for code 101, or for code 102 with RESULT_OK. Code 102 with any
        // other result enters the first branch, matches none of 17, 18 or 11 and does nothing.
        // Code 17 goes to handleCameraResult and 18 to handleGalleryResult, each only on
        // RESULT_OK.
        if (requestCode != 101 && (requestCode != 102 || resultCode != RESULT_OK)) {
            if (requestCode == 17) {
                if (resultCode == RESULT_OK) {
                    handleCameraResult(data);
                }
            } else if (requestCode == 18) {
                if (resultCode == RESULT_OK) {
                    handleGalleryResult(data);
                }
            } else if (requestCode == 11 && resultCode == RESULT_OK) {
                // Code 11 merges the returned extras into this activity's own intent, so later
                // getIntent() reads see them.
                getIntent().putExtras(data.getExtras());
            }
        } else {
            // picked image for the classified
            Uri uri = data.getData();
            String path;
            if (uri.toString().contains("content://")) {
                path = copyUriToFile(this, uri);
            } else {
                path = FilePathUtils.getFilePath(this, uri);
            }
            // Only slot 4 adds to the pager, and only code 102 records mainImageName, which
            // updateNextButton requires.
            if (imageRequestTarget == 4 && path != null) {
                shopImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark));
                if (requestCode == 102) {
                    mainImageName = path;
                }
                try {
                    JSONObject o = new JSONObject();
                    o.put("imageName", path);
                    // Placeholders are stripped before the new image is appended, so the first
                    // real pick replaces the empty page instead of sitting beside it.
                    removeEmptyImages();
                    imageItems.add(o);
                    imageViewPager.invalidate();
                    imageViewPager.setAdapter(imagePagerAdapter);
                    imagePagerAdapter.setImages(imageItems);
                    imagePagerAdapter.notifyDataSetChanged();
                    pageIndicator.setCount(imageItems.size());
                    // Jumps to the page just added so that the user sees the new image at once.
                    imageViewPager.setCurrentItem(imageItems.size() - 1);
                } catch (Exception ignored) {
                }
            }
            updateNextButton();
        }
        updateNextButton();
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Any Throwable from this call is caught and ignored, so onStart always finishes.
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
     * Offers two actions by index: 0 opens the video picker and 1 starts video capture. Any other
     * index does nothing.
     */
    private void showMediaChooser() {
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setTitle("Select Action");
        final String[] options = {"Select video from gallery",
                "Record video from camera"};
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                                int which) {
                switch (which) {
                    case 0:
                        pickVideo();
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
     * Launches the system video recorder with videoCaptureRequestCode.
     */
    private void captureVideo() {
        Intent captureVideoIntent = new Intent(
                MediaStore.ACTION_VIDEO_CAPTURE);
        startActivityForResult(captureVideoIntent, videoCaptureRequestCode);
    }

    /**
     * Code 9 answers the camera route and needs every requested permission held; code 10 answers
     * the gallery route and checks only the first grant result. A grant calls
     * requestStoragePermissions again, which checks every needed permission. A denial with no rationale
     * (don't ask again) offers the system Settings screen with request code 19. A denial that
     * still has a rationale shows nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 9:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && PermissionUtils.hasPermissions(this, permissions)) {
                    requestStoragePermissions();
                } else {
                    boolean flag = permissions.length == 0 || shouldShowRequestPermissionRationale(permissions[0]);
                    if (!flag) {
                        showErrorDialog(this, getString(R.string.permission_required), getString(R.string.camera_permissions), getString(R.string.go_to_settings), getString(R.string.cancel), new DialogCallback() {
                            @Override
                            public void onPositiveClick() {
                                startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 19);
                            }

                            @Override
                            public void onNegativeClick() {
                            }
                        }, false, 0, false, 0, false);
                    }

                }
                return;
            // Same handling as code 9, but the denial message is allow_gallery instead of
            // camera_permissions.
            case 10:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestStoragePermissions();
                } else {
                    boolean flag = permissions.length == 0 || shouldShowRequestPermissionRationale(permissions[0]);
                    if (!flag) {
                        showErrorDialog(this, getString(R.string.permission_required), getString(R.string.allow_gallery), getString(R.string.go_to_settings), getString(R.string.cancel), new DialogCallback() {
                            @Override
                            public void onPositiveClick() {
                                startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 19);
                            }

                            @Override
                            public void onNegativeClick() {

                            }
                        }, false, 0, false, 0, false);
                    }
                }
                break;
        }
    }

}
