/*
 * Collects the details of a property or land classified, shows the picked photos in a swipeable
 * pager, and keeps the Next button enabled only while the required fields validate and a shop
 * image path is set. Next opens a confirmation dialog whose onRejected callback either opens the
 * payment screen or, when the free-post preference is set, verifies the user's security and then
 * uploads every picked image one at a time through background jobs. Each upload result arrives as
 * a bus event on the main thread and starts the next upload, and the classified is posted after
 * the last one. The imageObjects list, pickTarget and the upload counters are the shared state
 * that links the pickers, onActivityResult, the pager and the upload chain. The bus subscription
 * lives only between onStart and onStop.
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
import android.media.ExifInterface;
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
import com.zenvinix.mobile.custom.DecimalInputFilter;
import com.smarteist.autoimageslider.IndicatorView.PageIndicatorView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import app.adapters.ImagePagerAdapter;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.EventBus;
import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.config.FilePathUtils;
import app.config.PermissionUtils;
import app.config.FilePathUtils;
import app.banner.Banner;
import app.dialog.ConfirmationDialog;
import app.dialog.DrawerMenuFragment;
import app.dialog.EnterPasswordDialogFragment;
import app.dialog.ImageCaptureMethodDialog;
import app.dialog.LoanImageGuideDialog;
import app.events.AddShopResult;
import app.events.LoanImageUploadEvent;
import listeners.ConfirmListener;
import listeners.DialogCallback;
import app.model2.Category;
import java.io.Serializable;
import com.github.dhaval2404.imagepicker.ImagePicker;
import app.text.SpacingTextWatcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Implements the callback interfaces of the dialogs, picker guide, date picker, drawer and
 * keyboard helpers so that all of their results come back to this one activity; several of these
 * callbacks have empty bodies.
 */
public class ClassifiedsPostNewClassifiedPropertyLandActivity extends BaseActivity implements
        OnMapReadyCallback, DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener,
        ImageCaptureMethodDialog.ImageSourceListener, LoanImageGuideDialog.LoanImageGuideListener, BaseActivity.KeyboardVisibilityListener, DatePickerDialog.OnDateSetListener, EnterPasswordDialogFragment.OnEnterPasswordInteractionListener, ConfirmationDialog.ConfirmationListener {
    private static final String TAG = "ClassifiedsPostNewClassifiedPropertyLandActivity";
    /**
     * Each input layout is paired with one of the error LinearLayouts below and checked by
     * identity in validateField; only seven of them are required by validateAllFields.
     */
    private TextInputLayout nicLayout, mobileLayout, roomsLayout, addressLayout, brandNameLayout, bathroomsLayout, landTypeLayout, distanceLayout, parkingLayout, facilitiesLayout, engineCapacityLayout, fuelTypeLayout, trackTypeLayout, landSizeLayout, categoryLayout, amountLayout,
            bankLayout, titleLayout, descriptionLayout, emailLayout;
    private LinearLayout errorLayoutTitle, errorLayoutTitle2, errorLayoutTitle3, errorLayoutLandSize, errorLayoutLandType, errorLayoutRooms, errorLayoutEmail, errorLayoutMobile, errorLayoutAmount, errorLayoutDescription, errorLayoutNic;
    private LinearLayout errorLayoutBathrooms, errorLayoutParking, errorLayoutFacilities, errorLayoutBrand, errorLayoutAddress, errorLayoutDistance, errorLayoutEngine, errorLayoutFuelType, errorLayoutTrackType;
    private LinearLayout selfieImageLayout, selfieMainLayout, addImageLayout, tamilTitleLayout, sinhalaTitleLayout;
    /**
     * confirmationOverlay holds the confirm and cancel buttons and is swapped with the Next button
     * by setLoadingState.
     */
    private RelativeLayout shopImageUploadLayout, selfieUploadLayout, confirmationOverlay;
    private LinearLayout errorLayoutBank;
    private AlertDialog alertDialog;
    private AlertDialog.Builder dialogBuilder;
    private CustomFontButton nextButton, confirmButton, cancelButton;
    private AppCompatImageView selfieImageView, shopImageView;
    private AppCompatCheckBox termsCheckBox;
    private CustomFontTextView expiresOnText;
    private ScrollView scrollView;
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;

    /**
     * Set from the DATA extra in onCreate and read by buildPostJson, submitClassified and the
     * payment intents, so those paths need that extra to have been supplied.
     */
    private Category category;
    /**
     * pickTarget says where the next picked image belongs: 1 to 3 select a pending photo path slot
     * and 4 the image pager; permissionRequestType is 1 for camera plus storage and 2 for storage
     * only.
     */
    private int pickTarget = 0, permissionRequestType;
    /**
     * pendingPhotoPath3 starts as null while the other slots start empty; shopImagePath must be
     * non-empty before the Next button can be enabled.
     */
    private String pendingPhotoPath1 = "", pendingPhotoPath2 = "", pendingPhotoPath3, shopImagePath = "";
    private final double defaultCharge = 1, surchargeAmount = 0, taxAmount = 0;
    private final int discountPercent = 0;
    /**
     * selectedCity is set only when the bank field's text matches a name in cities.
     */
    private Banner selectedCity;
    private ArrayList<Banner> cities = new ArrayList<>();

    private CustomFontTextView addSinhalaTitleText, addTamilTitleText;
    /**
     * selectedDate is written by onDateSet as year-MM-dd; uploadedImageNames collects the
     * server-side names from upload events, comma-joined, and is sent with the post.
     */
    private String selectedDate = "", uploadedImageNames = "", sinhalaText, tamilText;

    /**
     * Request codes used for video capture and gallery video pick; onActivityResult has a branch
     * only for the pick code.
     */
    private final int videoCaptureRequestCode = 401;
    private final int pickVideoRequestCode = 402;

    /**
     * Receives the password typed into the app password dialog in onPasswordEntered.
     */
    private String selectedOption = "";

    /**
     * Filled from getFilePathFromUri after a gallery video pick; it can be null when the copy
     * fails or on devices below API 26.
     */
    private String pickedVideoPath = "";
    private String pendingImageName = "";
    private ViewPager imagePager;
    private ImagePagerAdapter imageAdapter;
    private PageIndicatorView imageIndicator;
    /**
     * Each entry is either an empty placeholder object or has an imageName key holding a local
     * file path; the same list feeds the pager adapter, buildPostJson and the upload loop.
     */
    private ArrayList<JSONObject> imageObjects = new ArrayList<>();
    /**
     * Read from preferences in onCreate with 15 as the default; 16 and 17 choose the alternative
     * category names.
     */
    private int selectedLanguage = 0;
    private boolean bankWatcherAdded = false;

    /**
     * Seeds the list with one empty JSONObject so the pager shows a single placeholder page, and
     * hides the separate add-image row while that placeholder is on screen. For example, an empty
     * list becomes [{}]; removeEmptyImages strips the placeholder again before a real image is
     * added.
     */
    private void resetImageList() {
        addImageLayout.setVisibility(View.GONE);
        // reset
        imageObjects.add(new JSONObject());
        imagePager.invalidate();
        // Setting the adapter again makes the pager rebuild its pages from the current list
        // instead of keeping pages it has already created.
        imagePager.setAdapter(imageAdapter);
        imageAdapter.notifyDataSetChanged();
    }

    /**
     * Gate before uploading: security option 1 from preferences shows the app password dialog,
     * whose onPasswordEntered starts uploadAllImages; any other value uses the device credential
     * screen, and its RESULT_OK in onActivityResult starts the same upload.
     */
    private void verifyUserSecurity() {
        int securityOption = preferences.getInt(AppConstants.USER_SECURITY_OPTION, 0);

        if (securityOption == 1) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            EnterPasswordDialogFragment.newInstance("", "", false).show(fragmentManager, "enter_acount_password_dialog_fragment");
        } else {

            // With no secure lock screen on the device no upload starts; only the
            // mandatory-security error dialog is shown.
            KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (mKeyguardManager.isKeyguardSecure()) {
                Intent i = mKeyguardManager.createConfirmDeviceCredentialIntent(getString(R.string.password_confirmation), getString(R.string.password_pin_confirmation));
                startActivityForResult(i, AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE);
            } else {
                // When the preference flag is set, a background job to delete all payment methods
                // is queued before the error dialog is shown.
                if (preferences.getBoolean("delete_all_payment_options_for_user", false)) {
                    jobManager.addJobInBackground(new DeleteAllPaymentMethodsJob());
                }
                showErrorDialog(this, "", getResources().getString(R.string.device_security_is_mandatory), getResources().getString(R.string.ok), "", null, false, 0, false, 0, false);
            }
        }
    }

    /**
     * The two counters advance together in the upload event handler; imageNames is the ordered
     * list of local paths that the chain walks through.
     */
    private int uploadedCount, currentUploadIndex;
    private List<String> imageNames;

    /**
     * Resets the upload state, joins every imageName in imageObjects with commas and splits the
     * result back into a list, then uploads only the first entry; the rest are chained from
     * onLoanImageUploadWebJobCompletedEvent. For example, [{imageName:a.jpg},{},{imageName:b.jpg}]
     * gives "a.jpg,b.jpg", which becomes [a.jpg, b.jpg].
     */
    private void uploadAllImages() {
        uploadedImageNames = "";
        try {
            uploadedCount = 0;
            currentUploadIndex = 0;
            String imageName = "";
            for (int index = 0; index < imageObjects.size(); index++) {
                JSONObject jsonObject = imageObjects.get(index);
                if (jsonObject.has("imageName")) {
                    if (imageName.equalsIgnoreCase("")) {
                        imageName = jsonObject.getString("imageName");
                    } else {
                        imageName += "," + jsonObject.getString("imageName");
                    }
                }
            }
            // With no named images the split yields a single empty string, and that empty string
            // is still passed to uploadImage.
            imageNames = Arrays.asList(imageName.split(","));


            // Any exception from the JSON reads or the list access ends the method silently with
            // no upload queued.
            uploadImage(imageNames.get(currentUploadIndex));
        } catch (Exception e) {

        }
    }

    // Checks camera or gallery permissions and opens the media source dialog once they are granted
    private void requestMediaPermissions() {
        String title;
        String message;
        String positiveText;
        ConfirmListener confirmListener;
        // Type 1 is the camera path and needs camera plus both storage permissions; type 2 below
        // needs storage only.
        if (permissionRequestType == 1) {
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE};
            // When everything is already held the media dialog opens at once, and the same method
            // runs again from onRequestPermissionsResult after a grant.
            if (PermissionUtils.hasPermissions(this, permissions)) {
                showMediaSourceDialog();
                return;
            }
            // When no rationale is due for any of the permissions, the system prompt is shown with
            // request code 9 and the answer arrives in onRequestPermissionsResult; otherwise the
            // code falls through to a dialog that points to the app settings.
            if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
                    && !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    && !shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                PermissionUtils.requestPermissions(this, permissions, 9);
                return;
            }
            shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
            shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);
            title = getString(R.string.permission_required);
            message = getString(R.string.allow_both_permisions);
            positiveText = getString(R.string.go_to_settings);
            // Confirming opens the app settings through openAppSettings, and cancelling does
            // nothing.
            confirmListener = new ConfirmListener() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onConfirm() {
                    openAppSettings();
                }
            };
        } else {
            // The gallery path checks only the two storage permissions and uses request code 10
            // for the system prompt.
            if (PermissionUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    && PermissionUtils.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                showMediaSourceDialog();
                return;
            }
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
            if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    && !shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                PermissionUtils.requestPermissions(this, permissions, 10);
                return;
            }
            title = getString(R.string.permission_required);
            message = getString(R.string.allow_gallery);
            positiveText = getString(R.string.go_to_settings);
            confirmListener = new ConfirmListener() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onConfirm() {
                    openAppSettings();
                }
            };
        }
        // Reached only when a rationale is due, that is after an earlier denial, so the user is
        // sent to settings instead of being asked again.
        showPermissionDialog(this, title, message, positiveText, confirmListener);
    }

    /**
     * Queues one UploadClassifiedImageJob for the given path and shows the loading indicator; the
     * event handler calls this again for the next path.
     */
    private void uploadImage(String filePath) {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new UploadClassifiedImageJob(filePath, 0));
        } else {
            // Without a network nothing is queued and the snackbar is anchored on the amount
            // field, so the upload chain stops here.
            hideLoading();
            showSnackbar(amountLayout, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Sends the form JSON together with the literal "2", the category id, "0", the two extra title
     * texts and the comma-joined server image names; the result comes back as AddShopResult in
     * onPostMarketplaceAddNewShopWebJobCompletedEvent.
     */
    private void submitClassified() {
        showLoading();
        try {
            // category must be set here; any exception is caught after showLoading has already
            // run.
            jobManager.addJobInBackground(new ClassifiedPostJob(buildPostJson().toString(), 2 + "", category.getId() + "", "0", sinhalaText, tamilText, uploadedImageNames));
        } catch (Exception e) {

        }
    }

    /**
     * On API 26 and later, copies the content behind the Uri into the app's files directory under
     * the provider's display name and returns the new path; it returns null below API 26 or on an
     * IOException. An existing file with the same name is overwritten.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Cursor returnCursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null);
            returnCursor.moveToFirst();
            // getName keeps only the last path element of the display name, so a name such as
            // "dir/photo.jpg" becomes photo.jpg.
            String displayName = new File(String.valueOf(returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)))).getName();
            returnCursor.close();
            final File file = new File(context.getFilesDir() + "/" + displayName);

            try {
                File parent = file.getCanonicalFile().getParentFile();
                // The canonical parent must be the files directory itself; for example, a display
                // name of ".." resolves outside it and the method returns null without writing
                // anything.
                if (parent == null || !parent.equals(context.getFilesDir().getCanonicalFile())) {
                    return null;
                }
                try (FileOutputStream outputStream = new FileOutputStream(file);
                     InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
                    int read = 0;
                    final byte[] buffers = new byte[1024];
                    // Copies in 1 KB chunks until read returns -1 at end of stream.
                    while ((read = inputStream.read(buffers)) != -1) {
                        outputStream.write(buffers, 0, read);
                    }
                }
                return file.getPath();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        return null;
    }


    /**
     * The button is enabled only when all required fields validate, the terms box is ticked and a
     * shop image path exists;
     * shopImagePath is set only by a picker result with request code 102 while pickTarget is 4.
     * validateAllFields runs on every call, so this also refreshes the error state of each field.
     */
    private void updateSubmitButtonState() {
        if (validateAllFields() && shopImagePath.length() > 0 && termsCheckBox.isChecked()) {
            nextButton.setEnabled(true);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        } else {
            nextButton.setEnabled(false);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }
    }

    /**
     * Builds the post body from the form fields, with images as the comma-joined local paths, in
     * the same order as uploadAllImages. A failing put, or a null category, is caught and the
     * partly filled object is returned, so later keys such as the property fields can be missing.
     */
    private JSONObject buildPostJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("title", titleLayout.getEditText().getText().toString());
            jsonObject.put("description", descriptionLayout.getEditText().getText().toString());
            String imageName = "";
            for (int index = 0; index < imageObjects.size(); index++) {
                JSONObject imageItem = imageObjects.get(index);
                if (imageItem.has("imageName")) {
                    if (imageName.equalsIgnoreCase("")) {
                        imageName = imageItem.getString("imageName");
                    } else {
                        imageName += "," + imageItem.getString("imageName");
                    }
                }
            }
            jsonObject.put("images", imageName);
            jsonObject.put("contact", mobileLayout.getEditText().getText().toString());
            jsonObject.put("category", category.getId());

            jsonObject.put("propertyLandAddress", addressLayout.getEditText().getText().toString());
            jsonObject.put("propertyLandType", landTypeLayout.getEditText().getText().toString());
            jsonObject.put("propertyLandSize", landSizeLayout.getEditText().getText().toString());
            jsonObject.put("propertyLandFacilities", facilitiesLayout.getEditText().getText().toString());
            jsonObject.put("propertyLandPrice", amountLayout.getEditText().getText().toString());
        } catch (Exception e) {

        }
        return jsonObject;
    }

    /**
     * Falls back to the Uri's own path when the resolver returns no cursor; otherwise it reads the
     * MediaStore DATA column from the first row.
     */
    private String getRealPathFromUri(Uri contentUri) {
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            return contentUri.getPath();
        } else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            String path = cursor.getString(idx);
            cursor.close();
            return path;
        }
    }

    /**
     * Handles a camera result for pickTarget 1 to 3: it resolves the slot's pending Uri to a file,
     * decodes it, rotates the image and its EXIF thumbnail to match the orientation tag, stores a
     * gallery copy, recompresses the image as JPEG over the same file and writes that file path
     * back into the slot. With pickTarget 4 the image path stays empty.
     */
    private void processCameraImage(Intent data) {
        String imagePath = "";
        if (pickTarget == 1) {
            imagePath = getRealPathFromUri(Uri.parse(pendingPhotoPath1));
        } else if (pickTarget == 2) {
            imagePath = getRealPathFromUri(Uri.parse(pendingPhotoPath2));
        } else if (pickTarget == 3) {
            imagePath = getRealPathFromUri(Uri.parse(pendingPhotoPath3));
        }

        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        int scaleFactor = Math.min(bmOptions.outWidth, bmOptions.outHeight);
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, bmOptions);
        Bitmap thumbnail = null;
        try {
            // A missing or unreadable EXIF thumbnail leaves thumbnail null; only the target 3
            // checkmark depends on it.
            byte[] thumbnailBytes = new androidx.exifinterface.media.ExifInterface(imagePath).getThumbnail();
            thumbnail = BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length);
        } catch (Exception e) {
        }

        androidx.exifinterface.media.ExifInterface exif;
        try {
            // If EXIF cannot be read, the method returns before saving, so the slot keeps its
            // earlier value and the button state is not refreshed.
            exif = new androidx.exifinterface.media.ExifInterface(imagePath);
        } catch (Exception e) {
            return;
        }
        // A missing tag reads as 0, and any value other than the three rotations, such as a flip,
        // leaves the bitmap as decoded.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                bitmap = rotateBitmap(bitmap, 90F);
                thumbnail = rotateBitmap(thumbnail, 90F);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                bitmap = rotateBitmap(bitmap, 180F);
                thumbnail = rotateBitmap(thumbnail, 180F);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                bitmap = rotateBitmap(bitmap, 270F);
                thumbnail = rotateBitmap(thumbnail, 270F);
                break;
        }


        // The gallery copy is made from the rotated bitmap before the quality-40 compression
        // below.
        saveBitmapToGallery(getApplicationContext(), bitmap);

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 40, baos);
        File f = new File(imagePath);

        byte[] bytes = baos.toByteArray();

        String imageBase64 = Base64.encodeToString(bytes, Base64.DEFAULT);
        try {
            // Overwrites the original file with the compressed JPEG bytes; I/O errors are only
            // printed, and the path is still stored afterwards.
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

        // The slot ends up holding a plain file path string taken from the file Uri, not a content
        // Uri.
        Uri selectedImageUri = Uri.fromFile(f);
        if (pickTarget == 1) {
            pendingPhotoPath1 = Uri.parse(selectedImageUri.getPath()).toString();
        } else if (pickTarget == 2) {
            pendingPhotoPath2 = Uri.parse(selectedImageUri.getPath()).toString();
        } else if (pickTarget == 3) {
            // Only the selfie slot shows a checkmark, and only when an EXIF thumbnail was decoded.
            if (thumbnail != null) {
                selfieImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark));
            }
            pendingPhotoPath3 = Uri.parse(selectedImageUri.getPath()).toString();
        }
        updateSubmitButtonState();
    }


    /**
     * Handles a gallery result for pickTarget 1 to 3: it resolves the picked Uri to a file path,
     * decodes a downsampled copy, adds that copy to the gallery and stores the original file path
     * in the slot. Unlike the camera path, the picked file itself is not rewritten.
     */
    private void processGalleryImage(Intent data) {
        String realPath = FilePathUtils.getFilePath(this, data.getData());
        Uri uri = Uri.fromFile(new File(realPath));
        String imagePath = uri.getPath();

        // Decode the image file into a Bitmap sized to fill the view
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile returns no bitmap and only fills outWidth and
        // outHeight for the sample-size loop.
        options.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(realPath, options);

        int scale = 1;
        // Doubles the power-of-two sample size while both halved dimensions stay at least 200; for
        // example, for 1600x1200 the scale goes 1, 2, 4 and then stops because 1200/4/2 = 150, so
        // the image decodes at 400x300.
        while (options.outWidth / scale / 2 >= 200 && options.outHeight / scale / 2 >= 200) {
            scale *= 2;
        }
        options.inSampleSize = scale;
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(realPath, options);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        byte[] byte_arr = stream.toByteArray();
        int length = byte_arr.length;
        String image_str = Base64.encodeToString(byte_arr, Base64.DEFAULT);

        // Inserts the downsampled bitmap into the shared image store under the fixed title "r2x".
        MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "r2x", null);
        if (pickTarget == 1) {
            pendingPhotoPath1 = Uri.parse(uri.getPath()).toString();
        } else if (pickTarget == 2) {
            pendingPhotoPath2 = Uri.parse(uri.getPath()).toString();
        } else if (pickTarget == 3) {
            pendingPhotoPath3 = Uri.parse(uri.getPath()).toString();
        }

        updateSubmitButtonState();
    }

    /**
     * Swaps the fragment into the container and adds the transaction to the back stack, under
     * the tag, only when shouldAddToStack is true. A failed commit, for example after the
     * state was saved, is printed and ignored.
     */
    private void replaceFragment(Fragment fragment, int containerId, boolean shouldAddToStack, String tag) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(containerId, fragment);
            if (shouldAddToStack) {
                transaction.addToBackStack(tag);
            }
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the entries that have no imageName, which removes the placeholder, and shows the
     * add-image row; an empty list instead gets the placeholder back. onActivityResult calls this
     * just before appending a new image, so [{}] becomes [] and then [{imageName:path}].
     */
    private void removeEmptyImages() {
        if (imageObjects.size() > 0) {
            Iterator<JSONObject> iterator = imageObjects.iterator();
            while (iterator.hasNext()) {
                if (!iterator.next().has("imageName")) {
                    iterator.remove();
                }
            }
            addImageLayout.setVisibility(View.VISIBLE);
        } else {
            resetImageList();
        }
    }


    /**
     * Wires formatting, input filters and validation listeners onto the fields; onCreate calls it
     * before prefilling the mobile number so that the prefilled text passes through the same
     * watcher and filters.
     */
    private void setupFieldValidators() {
        // Inserts spaces at the given positions so the field reads in the xxx xxx xxxx pattern of
        // the hint; ten digits plus two spaces is 12 characters, which matches the LengthFilter
        // below.
        mobileLayout.getEditText().addTextChangedListener(new SpacingTextWatcher(mobileLayout.getEditText(), " ", 3, 6));
        mobileLayout.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
        mobileLayout.getEditText().setHint("xxx xxx xxxx");
        // setFilters replaces any filters that were set before, so only these two apply to the
        // mobile field.
        mobileLayout.getEditText().setFilters(new InputFilter[]{CryptoUtils.DIGITS_FILTER, new InputFilter.LengthFilter(12)});


        // Focus listeners validate on both gaining and losing focus, because the boolean is
        // ignored, so an error can show as soon as an empty field is entered.
        addressLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                validateField(addressLayout);
            }
        });
        brandNameLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                validateField(brandNameLayout);
            }
        });
        distanceLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                validateField(distanceLayout);
            }
        });
        engineCapacityLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                validateField(engineCapacityLayout);
            }
        });
        fuelTypeLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                validateField(fuelTypeLayout);
            }
        });
        trackTypeLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                validateField(trackTypeLayout);
            }
        });
        facilitiesLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                validateField(facilitiesLayout);
            }
        });
        parkingLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                validateField(parkingLayout);
            }
        });
        bathroomsLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                validateField(bathroomsLayout);
            }
        });
        landTypeLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                validateField(landTypeLayout);
            }
        });
        roomsLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                validateField(roomsLayout);
            }
        });
        // The land size field takes only the DecimalInputFilter, and validation checks only that
        // it is non-empty.
        landSizeLayout.getEditText().setFilters(new InputFilter[]{new DecimalInputFilter()});
        landSizeLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                validateField(landSizeLayout);
            }
        });


        mobileLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                validateField(mobileLayout);
            }
        });
        titleLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                validateField(titleLayout);
            }
        });
        descriptionLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                validateField(descriptionLayout);
            }
        });
        emailLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                validateField(emailLayout);
            }
        });
        nicLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                validateField(nicLayout);
            }
        });
        amountLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                validateField(amountLayout);
            }
        });
        // On the IME Done action the button state is recomputed; returning false leaves the event
        // unconsumed, so the keyboard's default handling still runs.
        addressLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButtonState();
                }
                return false;
            }
        });
        brandNameLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButtonState();
                }
                return false;
            }
        });
        distanceLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButtonState();
                }
                return false;
            }
        });
        engineCapacityLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButtonState();
                }
                return false;
            }
        });
        fuelTypeLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButtonState();
                }
                return false;
            }
        });
        trackTypeLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButtonState();
                }
                return false;
            }
        });
        facilitiesLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButtonState();
                }
                return false;
            }
        });
        parkingLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButtonState();
                }
                return false;
            }
        });
        bathroomsLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButtonState();
                }
                return false;
            }
        });
        amountLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButtonState();
                }
                return false;
            }
        });
        landTypeLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButtonState();
                }
                return false;
            }
        });
        roomsLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButtonState();
                }
                return false;
            }
        });
        // Land size uses the same Done handling as the other fields, so finishing any field
        // refreshes the Next button.
        landSizeLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButtonState();
                }
                return false;
            }
        });


        mobileLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButtonState();
                }
                return false;
            }
        });
        titleLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButtonState();
                }
                return false;
            }
        });
        descriptionLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButtonState();
                }
                return false;
            }
        });
        emailLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButtonState();
                }
                return false;
            }
        });
        nicLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButtonState();
                }
                return false;
            }
        });
    }

    /**
     * Shows the confirmation overlay in place of the Next button, or the reverse; scrolling the
     * overlay into view needs API 29, and on older versions only the visibility changes.
     */
    private void setLoadingState(boolean isLoading) {
        if (isLoading) {
            confirmationOverlay.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                scrollView.scrollToDescendant(confirmationOverlay);
            }
        } else {
            confirmationOverlay.setVisibility(View.GONE);
            nextButton.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Shows the shared confirmation dialog; the answer returns through ConfirmationListener, where
     * onSubmitted does nothing and onRejected continues the post for request code 101.
     */
    private void showConfirmationPopup(String message, int requestCode, Serializable data) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        ConfirmationDialog.newInstance(message, requestCode, data).show(fragmentManager, "app_confirmation_popup");
    }

    /**
     * Reached once the media permissions are held; item 0 picks a video from the gallery and item
     * 1 records one with the camera, using fixed English labels.
     */
    private void showMediaSourceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Action");

        String[] options = {"Select video from gallery", "Record video from camera"};
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    pickVideoFromGallery();
                } else if (which == 1) {
                    startVideoCapture();
                }
            }
        });

        builder.show();
    }

    /**
     * Opens the result screen with fixed action and product codes and asks it to return to the
     * dashboard; title, message and sepService are accepted but not put into the intent.
     */
    private void openPaymentResult(boolean isSuccessful, String title, String accountOrMobileNumber, String message, boolean shouldSaveContact, Object sepService) {
        Intent paymentResultIntent = new Intent(this, PaymentResultActivity.class);
        paymentResultIntent.putExtra("SUCCESS", isSuccessful);
        paymentResultIntent.putExtra("action", "-2008");
        paymentResultIntent.putExtra("transactionId", "");
        paymentResultIntent.putExtra("accountOrMobileNumber", accountOrMobileNumber);
        paymentResultIntent.putExtra("productType", "-2008");
        paymentResultIntent.putExtra("shouldSaveContact", shouldSaveContact);
        paymentResultIntent.putExtra("goBackToDashboard", true);
        startActivityForResult(paymentResultIntent, AppConstants.REQUEST_CODE_PAYMENT_RESULT_ACTIVITY);
    }

    /**
     * Starts the system video recorder with videoCaptureRequestCode.
     */
    private void startVideoCapture() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        startActivityForResult(intent, videoCaptureRequestCode);
    }

    /**
     * Every validation runs before the results are combined, so all seven required fields refresh
     * their error state in one pass instead of stopping at the first failure; email, NIC and the
     * other optional fields are checked only by their own focus listeners.
     */
    private boolean validateAllFields() {
        boolean title = validateField(titleLayout);
        boolean description = validateField(descriptionLayout);
        boolean mobileNumber = validateField(mobileLayout);
        boolean size = validateField(landSizeLayout);
        boolean price = validateField(amountLayout);
        boolean facilities = validateField(facilitiesLayout);
        boolean address = validateField(addressLayout);

        return title && description && price && size && mobileNumber && address && facilities;
    }

    /**
     * Dispatches on which layout instance was passed, shows or clears that field's error through
     * CryptoUtils.showFieldError and returns whether the field is acceptable; layouts without a
     * branch, and fields that pass their branch without returning, reach the final return true.
     */
    private boolean validateField(TextInputLayout layout) {
        if (!bankWatcherAdded) {
        bankWatcherAdded = true;
        bankLayout.getEditText().addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int length = bankLayout.getEditText().getText().toString().length();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        }
        // The amount is accepted whenever it is non-empty; there is no numeric range check here.
        if (layout == amountLayout) {
            String minimumDeposite = amountLayout.getEditText().getText().toString().equalsIgnoreCase("") ? "0" : amountLayout.getEditText().getText().toString();
            if (layout.getEditText().getText().length() > 0) {

                if (amountLayout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(layout, null, errorLayoutAmount, this);
                    return false;
                } else {
                    CryptoUtils.showFieldError(layout, null, errorLayoutAmount, this);
                }
            } else {
                CryptoUtils.showFieldError(layout, null, errorLayoutAmount, this);
                return false;
            }
        }
        // A non-empty bank entry must match a city name case-insensitively; on a match the text is
        // replaced by the stored spelling (for example "abc" becomes "ABC"), the dropdown is
        // closed and the city is remembered. An empty entry is allowed and falls through to true.
        // The cast requires the field to be an AutoCompleteTextView.
        if (layout == bankLayout) {
            if (layout.getEditText().getText().toString().length() > 0) {
                for (Banner city : cities) {
                    if (layout.getEditText().getText().toString().equalsIgnoreCase(city.getName())) {
                        selectedCity = city;
                        layout.getEditText().setText(selectedCity.getName());
                        ((AutoCompleteTextView) bankLayout.getEditText()).dismissDropDown();
                        CryptoUtils.showFieldError(layout, null, errorLayoutBank, this);
                        return true;
                    }
                }
                CryptoUtils.showFieldError(layout, getResources().getString(R.string.invalid_city), errorLayoutBank, this);
                return false;
            } else {
                CryptoUtils.showFieldError(layout, null, errorLayoutBank, this);
            }
        }
        // Spaces are stripped before the format check, so "123 456 7890" is checked as
        // "1234567890"; an empty field fails without a message, and any other invalid text shows
        // the invalid-mobile error.
        if (layout == mobileLayout) {
            if (!CryptoUtils.isValidMobileNumber(layout.getEditText().getText().toString().replace(" ", ""))) {
                if (layout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(layout, null, errorLayoutMobile, this);
                    return false;
                } else {
                    CryptoUtils.showFieldError(layout, getString(R.string.invalid_mobile_number), errorLayoutMobile, this);
                    return false;
                }
            } else {
                CryptoUtils.showFieldError(layout, null, errorLayoutMobile, this);
            }
        }
        // The title must be 4 to 99 characters long: "Land" passes, while "Lot" fails with the
        // invalid-title message and an empty title fails with no message.
        if (layout == titleLayout) {
            if (layout.getEditText().getText().length() > 3 && layout.getEditText().getText().length() < 100) {
                CryptoUtils.showFieldError(layout, null, errorLayoutTitle, this);
            } else {
                if (layout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(layout, null, errorLayoutTitle, this);
                    return false;
                } else {
                    CryptoUtils.showFieldError(layout, getString(R.string.invalid_title), errorLayoutTitle, this);
                    return false;
                }
            }
        }
        // Land size, land type, parking, facilities, bathrooms and rooms are presence checks only:
        // any text passes and an empty field fails.
        if (layout == landSizeLayout) {
            if (layout.getEditText().getText().length() > 0) {
                CryptoUtils.showFieldError(layout, null, errorLayoutLandSize, this);
            } else {
                if (layout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(layout, null, errorLayoutLandSize, this);
                    return false;
                } else {
                    CryptoUtils.showFieldError(layout, getString(R.string.invalid_condition), errorLayoutLandSize, this);
                    return false;
                }
            }
        }
        if (layout == landTypeLayout) {
            if (layout.getEditText().getText().length() > 0) {
                CryptoUtils.showFieldError(layout, null, errorLayoutLandType, this);
            } else {
                if (layout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(layout, null, errorLayoutLandType, this);
                    return false;
                } else {
                    CryptoUtils.showFieldError(layout, getString(R.string.invalid_condition), errorLayoutLandType, this);
                    return false;
                }
            }
        }

        if (layout == parkingLayout) {
            if (layout.getEditText().getText().length() > 0) {
                CryptoUtils.showFieldError(layout, null, errorLayoutParking, this);
            } else {
                if (layout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(layout, null, errorLayoutParking, this);
                    return false;
                } else {
                    CryptoUtils.showFieldError(layout, getString(R.string.invalid_storage), errorLayoutParking, this);
                    return false;
                }
            }
        }
        if (layout == facilitiesLayout) {
            if (layout.getEditText().getText().length() > 0) {
                CryptoUtils.showFieldError(layout, null, errorLayoutFacilities, this);
            } else {
                if (layout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(layout, null, errorLayoutFacilities, this);
                    return false;
                } else {
                    CryptoUtils.showFieldError(layout, getString(R.string.invalid_transmission), errorLayoutFacilities, this);
                    return false;
                }
            }
        }
        if (layout == bathroomsLayout) {
            if (layout.getEditText().getText().length() > 0) {
                CryptoUtils.showFieldError(layout, null, errorLayoutBathrooms, this);
            } else {
                if (layout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(layout, null, errorLayoutBathrooms, this);
                    return false;
                } else {
                    CryptoUtils.showFieldError(layout, getString(R.string.invalid_os), errorLayoutBathrooms, this);
                    return false;
                }
            }
        }
        if (layout == roomsLayout) {
            if (layout.getEditText().getText().length() > 0) {
                CryptoUtils.showFieldError(layout, null, errorLayoutRooms, this);
            } else {
                if (layout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(layout, null, errorLayoutRooms, this);
                    return false;
                } else {
                    CryptoUtils.showFieldError(layout, getString(R.string.invalid_os), errorLayoutRooms, this);
                    return false;
                }
            }
        }
        // A non-empty email must pass CryptoUtils.isValidEmail, and an empty one fails; the NIC
        // branch below follows the same rule with isValidNic.
        if (layout == emailLayout) {
            if (layout.getEditText().getText().length() > 0) {
                if (CryptoUtils.isValidEmail(layout.getEditText().getText().toString())) {
                    CryptoUtils.showFieldError(layout, null, errorLayoutEmail, this);
                } else {
                    CryptoUtils.showFieldError(layout, getString(R.string.invalid_email), errorLayoutEmail, this);
                    return false;
                }
            } else {
                if (layout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(layout, null, errorLayoutEmail, this);
                    return false;
                } else {
                    CryptoUtils.showFieldError(layout, null, errorLayoutEmail, this);
                    return true;
                }
            }
        }
        if (layout == nicLayout) {
            if (layout.getEditText().getText().length() > 0) {
                if (CryptoUtils.isValidNic(layout.getEditText().getText().toString())) {
                    CryptoUtils.showFieldError(layout, null, errorLayoutNic, this);
                } else {
                    CryptoUtils.showFieldError(layout, getString(R.string.invalid_nic), errorLayoutNic, this);
                    return false;
                }
            } else {
                if (layout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(layout, null, errorLayoutNic, this);
                    return false;
                } else {
                    CryptoUtils.showFieldError(layout, null, errorLayoutNic, this);
                    return true;
                }
            }
        }
        // The description needs more than 3 characters: "abcd" passes and "abc" fails with the
        // invalid-description message.
        if (layout == descriptionLayout) {
            if (layout.getEditText().getText().length() > 3) {
                CryptoUtils.showFieldError(layout, null, errorLayoutDescription, this);
                return true;
            } else {
                if (layout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(layout, null, errorLayoutDescription, this);
                    return false;
                } else {
                    CryptoUtils.showFieldError(layout, getString(R.string.invalid_description), errorLayoutDescription, this);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Called when the image guide dialog opened by the selfie row is accepted; it opens the
     * compressed picker with code 102. pickTarget is still 3 at that point, so onActivityResult
     * does not add this image to the pager or set shopImagePath.
     */
    @Override
    public void onProceed() {
        ImagePicker.Companion.with(this)
                .compress(1024)
                .crop()
                .maxResultSize(1080, 1080).start(102);
    }

    @Override
    public void setTabSelected(boolean selected) {

    }

    /**
     * Gallery and camera choices from the capture-method dialog set the permission type and then
     * go through the same permission check.
     */
    @Override
    public void onGallerySelected() {
        selectGalleryOption();
    }

    @Override
    public void onCameraSelected() {
        selectCameraOption();
    }

    /**
     * Keyboard show and hide both recompute the button state, which also re-runs every field
     * validation.
     */
    @Override
    public void onKeyboardVisibilityChanged(boolean status) {
        updateSubmitButtonState();
    }

    public void selectCameraOption() {
        permissionRequestType = 1;
        requestMediaPermissions();
    }

    /**
     * monthOfYear is zero-based, so one is added, and both parts are zero-padded; for example,
     * month index 2 and day 5 give year + "-03-05".
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        String _m = (monthOfYear + 1) + "";
        if (monthOfYear + 1 < 10) {
            _m = "0" + _m;
        }
        String _d = (dayOfMonth) + "";
        if (dayOfMonth < 10) {
            _d = "0" + _d;
        }
        selectedDate = year + "-" + _m + "-" + _d;
        updateSubmitButtonState();
    }

    @Override
    public void onSubmitted(String tag, int requestCode, Serializable data) {

    }

    /**
     * The result returns with pickVideoRequestCode, and onActivityResult then copies the video
     * through getFilePathFromUri.
     */
    public void pickVideoFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, pickVideoRequestCode);
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    public void selectGalleryOption() {
        permissionRequestType = 2;
        requestMediaPermissions();
    }

    /**
     * Hides the keyboard when the cancel callback arrives.
     */
    @Override
    public void onCancel() {
        hideKeyboardFromFocus(this);
    }

    /**
     * Inserts a same-size scaled copy of the bitmap into the shared image store, titled with the
     * stored user mobile number plus the current time in milliseconds, and returns the resulting
     * Uri.
     */
    public Uri saveBitmapToGallery(Context context, Bitmap bitmap) {
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
        return Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), scaledBitmap, preferences.getString(AppConstants.USER_MOBILE_NUMBER, "") + "-" + System.currentTimeMillis(), null));
    }

    @Override
    public void onPasswordCancelled(Boolean cancel) {

    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Reached from the app password dialog shown by verifyUserSecurity; the password is stored and
     * the upload chain starts whatever the cancel flag says.
     */
    @Override
    public void onPasswordEntered(String password, Boolean cancel) {
        selectedOption = password;
        uploadAllImages();
    }

    /**
     * Continues the Next flow for request code 101: with the freePostAvailable preference set, it
     * verifies security and then uploads and posts; otherwise it opens the payment screen with the
     * full post JSON and the category.
     */
    @Override
    public void onRejected(String tag, int requestCode, Serializable obj) {

        if (requestCode == 101) {
            if (preferences.getBoolean("freePostAvailable", false)) {
                verifyUserSecurity();

            } else {
                Intent intent = new Intent(this, ClassifiedsPaymentActivity.class);
                intent.putExtra("DATA", buildPostJson().toString());
                intent.putExtra("CATEGORY", category);
                startActivity(intent);
            }

        }
    }


    /**
     * The dialog cannot be dismissed by touching outside it; positive calls onConfirm before
     * closing, negative closes before calling onCancel. Each call replaces the stored builder and
     * dialog.
     */
    protected void showPermissionDialog(Context context, String title, String message, String positiveText, final ConfirmListener confirmListener) {
        dialogBuilder = new AlertDialog.Builder(context);
        if (title != null) {
            dialogBuilder.setTitle(title);
        }
        dialogBuilder.setMessage(message).setCancelable(false).setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                confirmListener.onConfirm();
                dialog.cancel();
            }
        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                confirmListener.onCancel();
            }
        });
        alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public void onNotificationsUpdated() {
        String notificationString = preferences.getString("in_app_notifications", "");
        int notifications = 0;
        if (notificationString.length() > 0) {
            // Counts notifications as the parts of the stored string split on "\n \n"; for
            // example, "a\n \nb" counts 2, and an empty string counts 0.
            notifications = notificationString.split("\n \n").length;
        }
        if (drawerView != null) {
            // Removes the old item at the notification position and adds a fresh one carrying the
            // new count.
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notifications));
        }
    }


    /**
     * Routes activity results through two separate if chains, so credential and video results are
     * also tested against the image branches below; updateSubmitButtonState always runs at the
     * end, and twice for picker results.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                uploadAllImages();
            }
        } else if (requestCode == pickVideoRequestCode || requestCode == videoCaptureRequestCode) {

            if (data != null) {
                pickedVideoPath = getFilePathFromUri(this, data.getData());
            }
            updateSubmitButtonState();

        }
        // Code 101 is handled whatever the result code is, while 102 must be RESULT_OK; both read
        // data.getData(), so data must not be null.
        if (requestCode == 101 || (requestCode == 102 && resultCode == RESULT_OK)) {
            Uri uri = null;
            uri = data.getData();
            String filePath;
            String uriString = uri.toString();
            // Content Uris are copied into app storage, which gives null below API 26; any other
            // Uri is resolved in place through UriPathUtils.
            if (uriString.contains("content://")) {
                filePath = getFilePathFromUri(this, uri);
            } else {
                filePath = FilePathUtils.getFilePath(this, uri);
            }

            // Only a pick made for the pager, with pickTarget 4, becomes a pager entry; the
            // placeholder is removed first, the new path is appended and the pager jumps to the
            // last page, so [{}] becomes a single-image list showing page 0.
            if (pickTarget == 4) {
                shopImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark));
                if (requestCode == 102 && filePath != null) {
                    shopImagePath = filePath;
                }
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("imageName", filePath);
                    removeEmptyImages();
                    imageObjects.add(jsonObject);
                    imagePager.invalidate();
                    imagePager.setAdapter(imageAdapter);
                    imageAdapter.setImages(imageObjects);
                    imageAdapter.notifyDataSetChanged();
                    imageIndicator.setCount(imageObjects.size());
                    imagePager.setCurrentItem(imageObjects.size() - 1);
                } catch (Exception e) {

                }
            }
            updateSubmitButtonState();
        } else if (requestCode == 17) {
            if (resultCode == RESULT_OK) {
                processCameraImage(data);
            }
        } else if (requestCode == 18) {
            if (resultCode == RESULT_OK) {
                processGalleryImage(data);
            }
        } else if (requestCode == 11) {
            if (resultCode == RESULT_OK) {
                getIntent().putExtras(data.getExtras());
            }
        }
        updateSubmitButtonState();
    }


    /**
     * Back closes the screen directly instead of popping the fragment back stack.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Finds the views, configures the image pager, wires the click handlers and validators,
     * prefills the mobile number, sets the initial button state and finally loads the category
     * from the DATA extra. Without that extra, category stays null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_post_new_classified_property_land);
        addressLayout = findViewById(R.id.tilEtAddress);
        errorLayoutAddress = findViewById(R.id.llError31);
        brandNameLayout = findViewById(R.id.tilEtBrandName);
        errorLayoutBrand = findViewById(R.id.llError30);
        distanceLayout = findViewById(R.id.tilEtDistanceDriven);
        errorLayoutDistance = findViewById(R.id.llError20);
        engineCapacityLayout = findViewById(R.id.tilEtEngineCapacity);
        errorLayoutEngine = findViewById(R.id.llError19);
        fuelTypeLayout = findViewById(R.id.tilEtFuelType);
        errorLayoutFuelType = findViewById(R.id.llError18);
        trackTypeLayout = findViewById(R.id.tilEtTrackType);
        errorLayoutTrackType = findViewById(R.id.llError17);
        selectedLanguage = preferences.getInt("SELECTED_LANGUAGE", 15);
        addImageLayout = findViewById(R.id.llAddNewImage);
        addImageLayout = findViewById(R.id.llAddNewImage);
        scrollView = findViewById(R.id.scrollView);
        expiresOnText = findViewById(R.id.tvExpiresOn);
        // The expiry shown is the device's current date plus 14 days, formatted as dd-MM-yyyy.
        Date currentTime = Calendar.getInstance().getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        Calendar c = Calendar.getInstance();
        c.setTime(currentTime);
        c.add(Calendar.DATE, 14);  // number of days to add
        String expiresOn = sdf.format(c.getTime());
        expiresOnText.setText(expiresOn);

        landTypeLayout = findViewById(R.id.tilEtLandType);
        errorLayoutLandType = findViewById(R.id.llError15);
        roomsLayout = findViewById(R.id.tilEtRooms);
        errorLayoutRooms = findViewById(R.id.llError12);
        bathroomsLayout = findViewById(R.id.tilEtBathrooms);
        errorLayoutBathrooms = findViewById(R.id.llError13);
        parkingLayout = findViewById(R.id.tilEtParkingSpaces);
        errorLayoutParking = findViewById(R.id.llError14);
        facilitiesLayout = findViewById(R.id.tilEtOtherFacilities);
        errorLayoutFacilities = findViewById(R.id.llError16);
        imagePager = findViewById(R.id.viewPager);
        imageIndicator = findViewById(R.id.pageIndicator);
        // Removing images from the pager is turned off in the adapter.
        imageAdapter = new ImagePagerAdapter(this);
        imageAdapter.setCanRemove(false);
        imagePager.setAdapter(imageAdapter);
        imageIndicator.setCount(imageObjects.size());
        imageIndicator.setSelected(R.color.app_color_blue);
        imageIndicator.setSelected(0);
        // Keeps the page indicator in step with the page the user swipes to.
        imagePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                imageIndicator.setSelected(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // The add-image row opens the picker for the pager without compression, unlike onProceed,
        // and its result arrives with request code 102.
        addImageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickTarget = 4;
                ImagePicker.Companion.with(ClassifiedsPostNewClassifiedPropertyLandActivity.this)
                        .compress(1024)
                        .maxResultSize(1080, 1080).start(102);
            }
        });
        // The same picker is opened from a pager page, pages open in the zoom screen, and a
        // removal rebuilds the pager after the list changes.
        imageAdapter.setListener(new ImagePagerAdapter.ImagePickerListener() {
            @Override
            public void onImageSelected(JSONObject imageObject) {
                pickTarget = 4;
                ImagePicker.Companion.with(ClassifiedsPostNewClassifiedPropertyLandActivity.this)
                        .compress(1024)
                        .maxResultSize(1080, 1080).start(102);
            }

            @Override
            public void onImageOpened(String imageURL) {
                startActivity(new Intent(ClassifiedsPostNewClassifiedPropertyLandActivity.this, ZoomImageActivity.class).putExtra("ImgUrl", imageURL));
            }

            @Override
            public void onImageRemoved(int index) {
                imageObjects.remove(index);
                // When the last image is removed the placeholder is restored, so the pager never
                // ends up with zero pages.
                if (imageObjects.size() == 0) {
                    resetImageList();
                }
                // reset
                imagePager.invalidate();
                imagePager.setAdapter(imageAdapter);
                imageAdapter.setImages(imageObjects);
                imageAdapter.notifyDataSetChanged();
                imageIndicator.setCount(imageObjects.size());
                imagePager.setCurrentItem(imageObjects.size() - 1);
            }
        });
        // Keeps up to 10 pages on each side of the current one alive, so swiping between images
        // does not recreate their views.
        imagePager.setOffscreenPageLimit(10);
        imageAdapter.setImages(imageObjects);
        imageAdapter.notifyDataSetChanged();
        // Starts the pager with the single placeholder page.
        resetImageList();
        // find views
        categoryLayout = findViewById(R.id.tilEtCategory);
        amountLayout = findViewById(R.id.tilEtAmount);
        errorLayoutAmount = findViewById(R.id.llError3);
        shopImageView = findViewById(R.id.ivShopImage);
        bankLayout = findViewById(R.id.tilEtBank);
        errorLayoutBank = findViewById(R.id.llError6);
        mobileLayout = findViewById(R.id.tilEtMobileNumber);
        landSizeLayout = findViewById(R.id.tilEtLandSize);
        errorLayoutLandSize = findViewById(R.id.llError4);
        sinhalaTitleLayout = findViewById(R.id.llSinhalaTitle);
        tamilTitleLayout = findViewById(R.id.llTamilTitle);
        addSinhalaTitleText = findViewById(R.id.tvAddSinhala);
        addTamilTitleText = findViewById(R.id.tvAddTamil);
        addSinhalaTitleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addSinhalaTitleText.setVisibility(View.GONE);
                sinhalaTitleLayout.setVisibility(View.VISIBLE);
            }
        });

        addTamilTitleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addTamilTitleText.setVisibility(View.GONE);
                tamilTitleLayout.setVisibility(View.VISIBLE);
            }
        });


        // fee checkbox
        termsCheckBox = findViewById(R.id.feeCheckBox);
        // Formats 50 with "%.0f" in English locale, giving "50" with plain Latin digits whatever
        // the device locale is.
        termsCheckBox.setText(String.format(getString(R.string.i_agree_to_the_terms_campaign), String.format(Locale.ENGLISH, "%.0f", 50.00)));

        // Toggling the terms box recomputes the button state.
        termsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                updateSubmitButtonState();
            }
        });
        // text inputs
        titleLayout = findViewById(R.id.tilEtCampaignTitle);
        descriptionLayout = findViewById(R.id.tilEtDescription);
        nicLayout = findViewById(R.id.tilEtNIC);
        emailLayout = findViewById(R.id.tilEtEmail);

        // error layouts
        errorLayoutTitle = findViewById(R.id.llError1);
        errorLayoutTitle2 = findViewById(R.id.llError1_1);
        errorLayoutTitle3 = findViewById(R.id.llError1_2);
        errorLayoutDescription = findViewById(R.id.llError2);
        errorLayoutMobile = findViewById(R.id.llError5);
        errorLayoutNic = findViewById(R.id.llError8);
        errorLayoutEmail = findViewById(R.id.llError9);
        // upload layouts
        confirmationOverlay = findViewById(R.id.rlDeleteAccountMain);
        selfieMainLayout = findViewById(R.id.llSelfieMain);
        shopImageUploadLayout = findViewById(R.id.rlUploadShopImage);
        confirmButton = findViewById(R.id.btnAccountAlertConfirm);
        cancelButton = findViewById(R.id.btnAccountAlertCancel);
        // Confirming hides the overlay and opens the payment screen with a shorter JSON than
        // buildPostJson, holding only title, description, images, contact and category.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLoadingState(false);
                Intent intent = new Intent(ClassifiedsPostNewClassifiedPropertyLandActivity.this, ClassifiedsPaymentActivity.class);
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("title", titleLayout.getEditText().getText().toString());
                    jsonObject.put("description", descriptionLayout.getEditText().getText().toString());
                    String imageName = "";
                    for (int index = 0; index < imageObjects.size(); index++) {
                        JSONObject imageItem = imageObjects.get(index);
                        if (imageItem.has("imageName")) {
                            if (imageName.equalsIgnoreCase("")) {
                                imageName = imageItem.getString("imageName");
                            } else {
                                imageName += "," + imageItem.getString("imageName");
                            }
                        }
                    }
                    jsonObject.put("images", imageName);
                    jsonObject.put("contact", mobileLayout.getEditText().getText().toString());
                    jsonObject.put("category", category.getId());
                } catch (Exception e) {

                }
                intent.putExtra("DATA", jsonObject.toString());
                intent.putExtra("CATEGORY", category);
                startActivity(intent);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLoadingState(false);
            }
        });
        selfieUploadLayout = findViewById(R.id.rlUploadSelfie);
        shopImageUploadLayout = findViewById(R.id.rlUploadShopImage);
        // images
        selfieImageLayout = findViewById(R.id.llIVSelfie);
        selfieImageView = findViewById(R.id.ivSelfie);
        nextButton = findViewById(R.id.btnNext);
        // navigation
        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        // Loads the drawer menu fragment into its container before the base class wires the
        // navigation drawer.
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupNavigationDrawer(drawerView, drawerLayout);
        // hide keyboard
        hideKeyboardFromFocus(this);
        // The selfie row sets slot 3 and shows the image guide dialog, which cannot be cancelled;
        // accepting it leads to onProceed.
        selfieUploadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTarget = 3;
                hideKeyboardFromFocus(ClassifiedsPostNewClassifiedPropertyLandActivity.this);
                FragmentManager fragmentManager = getSupportFragmentManager();
                DialogFragment loanImageGuideDialogFragment = LoanImageGuideDialog.newInstance(AppConstants.LOAN_PERSONAL_DATA_SELFIE_INFO);
                loanImageGuideDialogFragment.setCancelable(false);
                loanImageGuideDialogFragment.show(fragmentManager, "loanImageGuideDialogFragment");
            }
        });
        // The shop image row sets pickTarget 4, so its picker result both fills the pager and sets
        // shopImagePath.
        shopImageUploadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTarget = 4;
                hideKeyboardFromFocus(ClassifiedsPostNewClassifiedPropertyLandActivity.this);
                ImagePicker.Companion.with(ClassifiedsPostNewClassifiedPropertyLandActivity.this)
                        .compress(1024)
                        .maxResultSize(1080, 1080).start(102);
            }
        });

        // next
        nextButton.setOnClickListener(new View.OnClickListener() {
            // Next asks for confirmation with request code 101; the post then continues in
            // onRejected.
            @Override
            public void onClick(View v) {
                showConfirmationPopup(getString(R.string.are_you_sure_the_details_are_correct), 101, null);
            }
        });
        // The confirmation overlay starts hidden and the Next button visible.
        setLoadingState(false);
        setKeyboardVisibilityListener(this);

        setupFieldValidators();

        // Prefilling the mobile number after setupFieldValidators runs it through the spacing
        // watcher and length filter.
        mobileLayout.getEditText().setText(preferences.getString(AppConstants.USER_MOBILE_NUMBER, ""));

        // The first button check runs before category is loaded, which the validations do not
        // read.
        updateSubmitButtonState();

        if (getIntent().hasExtra("DATA")) {
            category = (Category) getIntent().getSerializableExtra("DATA");
            // Language 16 shows getNameSi, 17 shows getNameTa, and any other value shows
            // getNameEn.
            if (selectedLanguage == 16) {
                categoryLayout.getEditText().setText(category.getNameSi());
            } else if (selectedLanguage == 17) {
                categoryLayout.getEditText().setText(category.getNameTa());
            } else {
                categoryLayout.getEditText().setText(category.getNameEn());
            }
        }
    }

    /**
     * Advances the upload chain: each success appends the returned server name, bumps both
     * counters and either uploads the next path or posts once uploadedCount equals
     * imageObjects.size(). For example, with two images the first event uploads index 1 and the
     * second posts. A null or non-success status hides the loading indicator and stops the chain
     * without a retry.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoanImageUploadWebJobCompletedEvent(LoanImageUploadEvent loanImageUploadEvent) {
        if (loanImageUploadEvent.getStatus() != null && loanImageUploadEvent.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            uploadedImageNames = uploadedImageNames.equalsIgnoreCase("") ? loanImageUploadEvent.getImageName() : uploadedImageNames + "," + loanImageUploadEvent.getImageName();
            uploadedCount++;
            currentUploadIndex++;
            if (imageObjects.size() == uploadedCount) {
                submitClassified();
            } else {
                uploadImage(imageNames.get(currentUploadIndex));
            }
        } else {
            hideLoading();
            showSnackbar(amountLayout, getResources().getString(R.string.image_upload_failed));
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Add a marker in Sydney, Australia, and move the camera.
        LatLng sydney = new LatLng(-33.852, 151.211);
        googleMap.addMarker(new MarkerOptions().position(sydney).title("Marker in Sydney"));
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(sydney));
    }

    /**
     * Handles the post result: success opens the payment result screen, and failure shows the
     * server message unless it is null, empty or the literal text "null", in which case the
     * default error message is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostMarketplaceAddNewShopWebJobCompletedEvent(AddShopResult addShopResult) {
        hideLoading();
        if (addShopResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            openPaymentResult(true, "", "", "", false, null);
        } else {
            if (addShopResult.getMessage() == null || addShopResult.getMessage().equalsIgnoreCase("") || addShopResult.getMessage().equalsIgnoreCase("null")) {
                showErrorDialog(this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
            } else {
                showErrorDialog(this, null, addShopResult.getMessage(), getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
            }
        }
    }

    /**
     * Handles the answers for codes 9 and 10 from requestMediaPermissions; code 9 needs every
     * requested permission held and code 10 looks only at the first permission. A grant re-runs requestMediaPermissions so every permission is checked
     * again. A refusal with a rationale due returns quietly, while a refusal with no rationale due
     * offers the system settings screen with request code 19. Any other code returns without a
     * dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        String message = null, title = null, positiveButton = null;
        String negativeButton = null;
        DialogCallback dialogCallback = null;
        switch (requestCode) {
            case 9:
                if (grantResults.length > 0
                        && PermissionUtils.hasPermissions(this, permissions)) {
                    requestMediaPermissions();
                    return;
                } else if (permissions.length == 0 || shouldShowRequestPermissionRationale(permissions[0])) {
                    return;
                } else {
                    title = getString(R.string.permission_required);
                    message = getString(R.string.camera_permissions);
                    positiveButton = getString(R.string.go_to_settings);
                    negativeButton = getString(R.string.cancel);
                    dialogCallback = new DialogCallback() {
                        @Override
                        public void onPositiveClick() {
                            startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 19);
                        }

                        @Override
                        public void onNegativeClick() {

                        }
                    };
                }
                break;
            case 10:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestMediaPermissions();
                    return;
                } else if (permissions.length == 0 || shouldShowRequestPermissionRationale(permissions[0])) {
                    return;
                } else {
                    title = getString(R.string.permission_required);
                    message = getString(R.string.allow_gallery);
                    positiveButton = getString(R.string.go_to_settings);
                    negativeButton = getString(R.string.cancel);

                    dialogCallback = new DialogCallback() {
                        @Override
                        public void onPositiveClick() {
                            startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 19);
                        }

                        @Override
                        public void onNegativeClick() {

                        }
                    };
                }
                break;
            default:
                return;
        }

        showErrorDialog(this, title, message, positiveButton, negativeButton, dialogCallback, false, 0, false, 0, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Subscribes this activity to the message bus while it is started, so the upload and
            // post result handlers can run; any error during registration, such as a repeat
            // registration, is ignored.
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unsubscribes when the activity stops, so results posted while it is stopped are not
        // delivered to these handlers.
        EventBus.getDefault().unregister(this);
    }

}
