/*
 * Collects a new shop listing and submits it through a chain of background jobs. The form holds a
 * title and description with optional Sinhala and Tamil versions, an address, mobile number,
 * email, NIC, opening hours from two spinners, a city from a server-supplied list, a fee agreement
 * and two images. Focus changes, keyboard Done presses, spinner picks, checkbox toggles, keyboard
 * visibility changes and picker results all lead to updateSubmitButton, which re-runs
 * validateField and enables the next button only when the required fields pass and both image
 * paths are set. Pressing next uploads the first image as document type 3; its result event
 * uploads the second as type 4, and that result enqueues AddShopJob, whose AddShopResult opens the
 * result screen or an error dialog. uploadMode and pendingAction are shared state that tell later
 * picker and permission callbacks which slot or media type the user started with, so each is set
 * before the picker or request it guards.
 */
package com.zenvinix.mobile.activity;

import app.jobs.AddShopJob;
import app.jobs.CitiesJob;
import app.jobs.LoanImageUploadJob;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.os.Handler;
import android.os.Looper;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

import app.adapters.ContactAutoCompleteAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import androidx.exifinterface.media.ExifInterface;
import app.callback.DrawerNotificationItem;
import app.events.AddShopResult;
import app.events.KeyLabel;
import app.events.LoanImageUploadEvent;
import app.events.PaySessionResult;
import app.events.TextList;
import com.github.dhaval2404.imagepicker.ImagePicker;
import app.dialog.DrawerMenuFragment;
import app.dialog.EnterPasswordDialogFragment;
import app.dialog.ImageCaptureMethodDialog;
import app.dialog.LoanImageGuideDialog;
import listeners.ConfirmListener;
import listeners.DialogCallback;
import app.text.SpacingTextWatcher;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import app.banner.Banner;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.config.FilePathUtils;
import app.config.PermissionUtils;
import app.config.FilePathUtils;

import org.greenrobot.eventbus.ThreadMode;

/**
 * The "Range" suppression covers the cursor reads below, which pass cursor.getColumnIndex straight
 * to getString without checking for -1. The activity implements the callback interfaces of its
 * dialogs, date picker, drawer and map itself, so all those components call back into the shared
 * fields declared here.
 */
@SuppressLint({"Range"})
public class MarketplaceAddNewShopActivity extends BaseActivity implements OnMapReadyCallback, DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, ImageCaptureMethodDialog.ImageSourceListener, LoanImageGuideDialog.LoanImageGuideListener, BaseActivity.KeyboardVisibilityListener, DatePickerDialog.OnDateSetListener, EnterPasswordDialogFragment.OnEnterPasswordInteractionListener {
    private static final String TAG = "MarketplaceAddNewShopActivity";
    private RelativeLayout amountBackground;
    // Filled from a successful KeyLabel upload event; stays empty until one arrives.
    private String uploadedVideoUrl = "";
    private PlaceHolderView placeHolderView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerFragment;
    private CustomFontButton nextButton;
    // Path that uploadSelectedImage sends as a document type 3 upload; processCapturedImage and
    // processGalleryImage read or replace it when uploadMode is 1.
    private String videoPath = "";

    // Local path of the image picked while uploadMode is 3, the selfie slot. nextButton uploads it
    // first as document type 3, updateSubmitButton requires it to be non-empty, and the cancel
    // button resets it to "".
    private String shopImagePath;
    private LinearLayout amountError;
    private RelativeLayout deleteAccountLayout;
    private LinearLayout datePickerLayout;
    // Selects which slot a picker result belongs to: 1 videoPath, 2 imagePath, 3 shopImagePath, 4
    // shopImageUrl. The upload areas set it just before launching a picker, so it must not change
    // until the result arrives.
    private int uploadMode = 0;
    private TextInputLayout amountLayout;
    private LinearLayout selfieMainLayout;
    private AppCompatImageView shopImageView;
    private CustomFontButton confirmButton;
    private CustomFontButton cancelButton;
    private AppCompatImageView selfieImageView;
    private AlertDialog dialog;
    private AlertDialog.Builder dialogBuilder;
    private LinearLayout selfieImageLayout;
    private RelativeLayout selfieUploadLayout;
    private RelativeLayout shopImageUploadLayout;
    private String imagePath = "";
    private String sessionId;
    private String orderId;
    private String transactionId;
    private final double fixedRate = 1;
    private final double minRate = 0;
    private final double maxRate = 0;
    private final int fixedCount = 0;
    private String dateText = "";
    // A value of 1 makes requestMediaPermissions ask for camera plus storage, and any other value
    // asks for storage only. Set by requestCameraPermissions and requestGalleryPermissions right
    // before they call it.
    private int pendingAction;
    // Request codes for recording and picking a video; onActivityResult matches them and copies
    // the returned video into galleryPath.
    private final int videoCaptureRequestCode = 401;
    private final int videoPickRequestCode = 402;
    private String fileCategory = "";
    private String galleryPath = "";

    private TextInputLayout bankLayout;
    private TextInputLayout mobileNumberLayout;
    private LinearLayout bankError;
    private LinearLayout mobileNumberError;

    // Replaced as a whole by each TextList event. validateField(bankLayout) matches typed text
    // against it to set selectedCity, so while the list is empty no typed name can validate.
    private ArrayList<Banner> cities = new ArrayList<>();
    private Banner selectedCity;

    // Server URLs returned for document types 3 and 4; both go to AddShopJob once the second
    // upload succeeds.
    private String selfieUrl;
    private String selfieUrlSecond;
    // Holds the local path of the image picked while uploadMode is 4, not a server URL. It is
    // uploaded second, as document type 4, and must be non-empty before the next button enables.
    private String shopImageUrl = "";
    private Spinner closingTimeSpinner;

    // Shared by both time spinners; the default selections in onCreate are indices into this list,
    // so inserting or removing a slot changes which times they pick.
    private List<String> timeSlots = new ArrayList<>();
    // Text of the selected closing slot. isFormValid requires it and startingTime to be non-empty,
    // and the two are joined as "start - close" for AddShopJob.
    private String closingTime = "";

    private LinearLayout tamilDescLayout;
    private LinearLayout sinhalaDescLayout;
    private LinearLayout sinhalaTitleLayout;
    private LinearLayout tamilTitleLayout;
    private CustomFontTextView tamilDescText;
    private CustomFontTextView sinhalaDescText;
    private CustomFontTextView tamilTitleText;
    private CustomFontTextView sinhalaTitleText;
    private TextInputLayout conditionLayout;
    private LinearLayout addressError;
    private TextInputLayout descriptionLayout;
    private TextInputLayout descriptionSiLayout;
    private TextInputLayout descriptionTaLayout;
    private TextInputLayout nicLayout;
    private TextInputLayout emailLayout;
    private TextInputLayout campaignTitleLayout;
    private TextInputLayout campaignTitleSiLayout;
    private TextInputLayout campaignTitleTaLayout;
    private LinearLayout campaignTitleError;
    private LinearLayout campaignTitleSiError;
    private LinearLayout campaignTitleTaError;
    private LinearLayout descriptionError;
    private LinearLayout descriptionSiError;
    private LinearLayout descriptionTaError;
    private LinearLayout nicError;
    private LinearLayout emailError;
    private AppCompatCheckBox feeCheckBox;

    private String startingTime = "";
    private Spinner startingTimeSpinner;

    // Hides any current loading indicator, then uploads videoPath as document type 3. uploadFile
    // shows the indicator again only when online, so offline the user sees a snackbar and no
    // spinner. A type 3 success then continues into the second upload in
    // onLoanImageUploadWebJobCompletedEvent.
    private void uploadSelectedImage() {
        hideLoading();
        uploadFile(videoPath, 3);
    }

    // Ends in one of three ways. If every needed permission is held, it opens showMediaChooser. If
    // Android reports that a rationale should be shown, which happens after an earlier denial, a
    // dialog offers the app settings. Otherwise the system prompt is shown with code 9 for the
    // camera set or 10 for the storage set, and the answer returns through
    // onRequestPermissionsResult, which may call this method again.
    private void requestMediaPermissions() {
        String title;
        String message;
        String positiveButton;
        ConfirmListener listener;

        // For pendingAction 1 all three permissions must be held; missing any one of them sends
        // the user down the rationale or request path.
        if (pendingAction == 1) {
            String[] cameraPermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};

            if (PermissionUtils.hasPermissions(this, cameraPermissions)) {
                showMediaChooser();
                return;
            }

            boolean cameraRationale = shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
            boolean storageRationale = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            boolean readStorageRationale = shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);

            // A rationale for any one of the three permissions is enough to show the settings
            // dialog instead of a new system prompt.
            if (cameraRationale || storageRationale || readStorageRationale) {
                title = getString(R.string.permission_required);
                message = getString(R.string.allow_both_permisions);
                positiveButton = getString(R.string.go_to_settings);

                // Cancel does nothing here; the dialog itself is cancelled by
                // showPermissionDialog's button handler.
                listener = new ConfirmListener() {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onConfirm() {
                        openAppSettings();
                    }
                };
            } else {
                // Returning here skips the shared dialog at the end; the answer arrives in
                // onRequestPermissionsResult under code 9.
                PermissionUtils.requestPermissions(this, cameraPermissions, 9);
                return;
            }
        } else {
            // Storage-only path, taken for pendingAction 2 or any value other than 1.
            if (PermissionUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) && PermissionUtils.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                showMediaChooser();
                return;
            }

            String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

            // The system prompt is shown again only when neither storage permission asks for a
            // rationale; code 10 routes the answer back.
            if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                    !shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                PermissionUtils.requestPermissions(this, storagePermissions, 10);
                return;
            }

            title = getString(R.string.permission_required);
            message = getString(R.string.allow_gallery);
            positiveButton = getString(R.string.go_to_settings);

            listener = new ConfirmListener() {
                @Override
                public void onCancel() {

                }

                @Override
                public void onConfirm() {
                    openAppSettings();
                }
            };
        }

        // Reached only from the two rationale branches, and both of them filled title, message,
        // positiveButton and listener.
        showPermissionDialog(MarketplaceAddNewShopActivity.this, title, message, positiveButton, listener);
    }

    // Copies the content behind a Uri into the app's private files directory and returns the
    // copy's path. It returns null below API 26 or when any IOException occurs. The file name
    // comes from the provider's DISPLAY_NAME column; a provider with no name yields a file
    // literally named "null", because String.valueOf turns the null reference into that text.
    public static String getPathFromUri(Context context, Uri uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String path = null;
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null);
            cursor.moveToFirst();
            // new File(..).getName() keeps only the last path segment, so a display name such as
            // "dir/photo.jpg" becomes "photo.jpg".
            String displayName = new File(String.valueOf(cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)))).getName();
            cursor.close();
            // Two sources with the same display name write to the same file, and FileOutputStream
            // truncates it, so a later pick replaces the earlier copy.
            File file = new File(context.getFilesDir(), displayName);
            try {
                // Canonicalising resolves names such as ".." before the comparison. A name that
                // would land outside the files directory throws, and the method returns null
                // without writing anything.
                File parent = file.getCanonicalFile().getParentFile();
                if (parent == null || !parent.equals(context.getFilesDir().getCanonicalFile())) {
                    throw new IOException("File name outside files directory: " + displayName);
                }
                try (FileOutputStream outputStream = new FileOutputStream(file);
                     InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
                    int read = 0;

                    // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                    final byte[] buffers = new byte[1024];
                    while ((read = inputStream.read(buffers)) != -1) {
                        outputStream.write(buffers, 0, read);
                    }
                }
                // path is set only after the whole copy has finished, so callers must expect null
                // on any failure.
                path = file.getPath();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return path;
        } else {
            return null;
        }
    }

    // Enables the button only when isFormValid passes and both shopImagePath and shopImageUrl are
    // non-empty, that is, both image slots are filled. isFormValid calls validateField on every
    // field, so each call also refreshes every field's error row.
    private void updateSubmitButton() {
        if (isFormValid() && shopImagePath != null && shopImagePath.length() > 0 && shopImageUrl != null && shopImageUrl.length() > 0) {
            nextButton.setEnabled(true);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        } else {
            nextButton.setEnabled(false);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }
    }

    // Sends the current city text to CitiesJob; the reply arrives as a TextList event in
    // onGetCitiesWebJobCompletedEvent. Offline, it hides the loading indicator and shows a
    // snackbar instead. onCreate calls it once with the empty initial text, and the watchers added
    // in validateField call it again once 4 or more characters are typed.
    private void requestCities() {
        if (requiresNetwork()) {
            jobManager.addJobInBackground(new CitiesJob(bankLayout.getEditText().getText().toString()));
        } else {
            hideLoading();
            showSnackbar(campaignTitleLayout, getString(R.string.no_internet_connetion));
        }
    }

    // Falls back to the Uri's own path when the resolver returns no cursor. Otherwise it reads the
    // DATA column of the first row, which holds a value only for providers that expose a file
    // path.
    private String getRealPathFromUri(Uri contentUri) {

        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            return contentUri.getPath();
        } else {
            cursor.moveToFirst();
            int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            String contentPath = cursor.getString(index);
            cursor.close();

            return contentPath;
        }
    }

    private void handleVideoUploaded() {
    }

    // Enqueues LoanImageUploadJob with the path and document type. The job's outcome comes back as
    // a LoanImageUploadEvent whose document type selects the next step. Loading is shown only when
    // a job is actually started, so an offline call leaves the indicator as it was.
    private void uploadFile(String mediaPath, int docType) {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new LoanImageUploadJob(mediaPath, docType));
        } else {

            showSnackbar(campaignTitleLayout, getString(R.string.no_internet_connetion));
        }
    }

    // Reads the file recorded for the current uploadMode and rotates it upright from its EXIF
    // orientation. It then saves a copy to the media store, overwrites the original file with a
    // quality 40 JPEG and stores that file's path back into the same field. If the EXIF header
    // cannot be read, the method returns before anything is written and the field keeps its old
    // value.
    private void processCapturedImage(Intent data) {
        String realPath = "";
        if (uploadMode == 1) {
            realPath = getRealPathFromUri(Uri.parse(videoPath));
        } else if (uploadMode == 2) {
            realPath = getRealPathFromUri(Uri.parse(imagePath));
        } else if (uploadMode == 3) {
            realPath = getRealPathFromUri(Uri.parse(shopImagePath));
        }

        // The bounds flag is switched off again before any decode, so decodeFile below returns a
        // full bitmap using the options as finally set.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inSampleSize = Math.min(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        Bitmap bitmap = BitmapFactory.decodeFile(realPath, options);

        Bitmap thumbnail = null;
        // The embedded EXIF thumbnail is optional. Any failure leaves thumbnail null, which later
        // only suppresses the checkmark for uploadMode 3.
        try {
            ExifInterface thumbnailExifReader = new ExifInterface(realPath);

            byte[] thumbnailBytes = thumbnailExifReader.getThumbnailBytes();

            thumbnail = BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length);
        } catch (Exception e) {
        }


        ExifInterface exifReader;
        try {
            exifReader = new ExifInterface(realPath);

        } catch (Exception e) {
            return;
        }

        // EXIF orientation values 6, 3 and 8 mean the image must turn 90, 180 and 270 degrees. Any
        // other value, including the default 0 when the tag is missing, leaves the image as
        // decoded.
        int orientation = exifReader.getAttributeInt("Orientation", 0);
        switch (orientation) {
            case 6:
                bitmap = rotateBitmap(bitmap, 90);
                thumbnail = rotateBitmap(thumbnail, 90);
                break;
            case 3:
                bitmap = rotateBitmap(bitmap, 180);
                thumbnail = rotateBitmap(thumbnail, 180);
                break;
            case 8:
                bitmap = rotateBitmap(bitmap, 270);
                thumbnail = rotateBitmap(thumbnail, 270);
                break;
            default:
                break;
        }


        // The media store copy is made from the rotated bitmap before compression, so the gallery
        // keeps the full-quality version.
        saveScaledBitmap(getApplicationContext(), bitmap);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Quality 40 keeps the upload small; these same bytes are written over realPath below.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 40, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();

        Base64.encodeToString(byteArray, Base64.DEFAULT);

        File myFile = new File(realPath);

        // createNewFile does nothing when the file already exists, and the FileOutputStream then
        // truncates and replaces its contents. Write failures are only printed, and the path is
        // stored afterwards anyway.
        try {
            myFile.createNewFile();
            FileOutputStream fOut = new FileOutputStream(myFile);
            fOut.write(byteArrayOutputStream.toByteArray());
            fOut.flush();
            fOut.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Uri uri = Uri.fromFile(myFile);

        if (uploadMode == 1) {
            videoPath = (Uri.parse(uri.getPath())).toString();
        } else if (uploadMode == 2) {
            imagePath = (Uri.parse(uri.getPath())).toString();
        } else if (uploadMode == 3) {
            if (thumbnail != null) {
                selfieImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark));
            }
            shopImagePath = (Uri.parse(uri.getPath())).toString();
        }

        updateSubmitButton();
    }

    // Resolves the gallery Uri to a file path, decodes a downsampled bitmap, copies that bitmap
    // into the media store and records the file's path for the current uploadMode. The decoded
    // bitmap serves only the media store copy; the file that is later uploaded is the untouched
    // original.
    private void processGalleryImage(Intent data) {
        String path = FilePathUtils.getFilePath(this, data.getData());
        File file2 = new File(path);
        Uri uri = Uri.fromFile(file2);
        String realPath = uri.getPath();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // The sample size doubles while both halved sides stay at 200 pixels or more. For a
        // 1600x1200 image, 800x600 gives scale 2 and 400x300 gives scale 4; the next halving to
        // 200x150 stops because 150 < 200, so the bitmap decodes at about 400x300.
        final int REQUIRED_SIZE = 200;
        int widthTmp = options.outWidth, heightTmp = options.outHeight;
        int scale = 1;
        while (true) {
            if (widthTmp / 2 < REQUIRED_SIZE || heightTmp / 2 < REQUIRED_SIZE) {
                break;
            }
            widthTmp /= 2;
            heightTmp /= 2;
            scale *= 2;
        }
        options.inSampleSize = scale;
        options.inJustDecodeBounds = false;
        final Bitmap bitmap = BitmapFactory.decodeFile(path, options);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
        byte[] buff = baos.toByteArray();
        int buffSize = buff.length;
        String Base64 = android.util.Base64.encodeToString(buff, android.util.Base64.DEFAULT);

        // The media store entry gets the same fixed title every time, and the returned Uri is not
        // kept.
        MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "r2x", null);

        if (uploadMode == 1) {
            videoPath = (Uri.parse(uri.getPath())).toString();
        } else if (uploadMode == 2) {
            imagePath = (Uri.parse(uri.getPath())).toString();
        } else if (uploadMode == 3) {
            shopImagePath = (Uri.parse(uri.getPath())).toString();
        }


        updateSubmitButton();
    }

    // Builds a transaction from getSupportFragmentManager and passes frameId and fragment to n.
    // The replace flag decides whether it goes on the back stack under tag. Any exception is
    // printed and swallowed, so a failed transaction cannot stop onCreate.
    private void replaceFragment(Fragment fragment, int frameId, boolean replace, String tag) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(frameId, fragment);
            if (replace)
                transaction.addToBackStack(tag);

            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Wires every text field so that a focus change validates that one field and a keyboard Done
    // re-evaluates the whole form through updateSubmitButton. It must run after onCreate has bound
    // every layout, because each getEditText call here dereferences them.
    private void setupFieldValidation() {

        // The 12-character limit fits the "xxx xxx xxxx" hint: ten digits plus the two spaces the
        // spacing watcher is set up for at positions 3 and 6. validateField strips those spaces
        // before checking the number.
        mobileNumberLayout.getEditText().addTextChangedListener(new SpacingTextWatcher(mobileNumberLayout.getEditText(), " ", 3, 6));
        mobileNumberLayout.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
        mobileNumberLayout.getEditText().setHint("xxx xxx xxxx");
        mobileNumberLayout.getEditText().setFilters(new InputFilter[]{CryptoUtils.DIGITS_FILTER, new InputFilter.LengthFilter(12)});

        // hasFocus is ignored, so the field is validated both when it gains focus and when it
        // loses it.
        conditionLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(conditionLayout);
            }
        });

        mobileNumberLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(mobileNumberLayout);
            }
        });

        campaignTitleLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(campaignTitleLayout);
            }
        });

        campaignTitleSiLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(campaignTitleSiLayout);
            }
        });

        campaignTitleTaLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(campaignTitleTaLayout);
            }
        });

        descriptionLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(descriptionLayout);
            }
        });

        descriptionSiLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(descriptionSiLayout);
            }
        });

        descriptionTaLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(descriptionTaLayout);
            }
        });

        emailLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(emailLayout);
            }
        });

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

        // Returning false lets the default Done handling continue after the button state is
        // refreshed.
        amountLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButton();
                }
                return false;
            }
        });

        conditionLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButton();
                }
                return false;
            }
        });

        mobileNumberLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButton();
                }
                return false;
            }
        });

        campaignTitleLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButton();
                }
                return false;
            }
        });

        campaignTitleSiLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButton();
                }
                return false;
            }
        });


        campaignTitleTaLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButton();
                }
                return false;
            }
        });

        descriptionLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButton();
                }
                return false;
            }
        });

        descriptionSiLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButton();
                }
                return false;
            }
        });


        descriptionTaLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButton();
                }
                return false;
            }
        });

        emailLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButton();
                }
                return false;
            }
        });

        nicLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButton();
                }
                return false;
            }
        });
    }

    // true swaps to deleteAccountLayout and disables the next button after a 170 ms delay on the
    // main looper; false swaps back at once. The delayed Runnable is never removed, so a switch
    // already posted still runs even if false is called in between.
    private void setSelfieLayoutVisible(boolean isOpen) {
        if (isOpen) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    deleteAccountLayout.setVisibility(View.VISIBLE);
                    selfieMainLayout.setVisibility(View.GONE);
                    nextButton.setEnabled(false);
                    nextButton.setBackground(ContextCompat.getDrawable(MarketplaceAddNewShopActivity.this, R.drawable.inactive_round_button_blue));
                }
            }, 170);
        } else {
            deleteAccountLayout.setVisibility(View.GONE);
            selfieMainLayout.setVisibility(View.VISIBLE);
        }
    }

    // Binds the views and wires the time spinners, the optional language fields, the fee checkbox,
    // the image upload areas and the next button. It then sets up validation, evaluates the button
    // once and requests the first city list. setupFieldValidation and updateSubmitButton come last
    // because they read nearly every view field bound above.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_shop);

        amountBackground = findViewById(R.id.rlAmountBackground);
        amountLayout = findViewById(R.id.tilEtAmount);
        amountError = findViewById(R.id.llError3);

        shopImageView = findViewById(R.id.ivShopImage);

        bankLayout = findViewById(R.id.tilEtBank);
        bankError = findViewById(R.id.llError6);

        mobileNumberLayout = findViewById(R.id.tilEtMobileNumber);

        conditionLayout = findViewById(R.id.tilEtCondition);
        addressError = findViewById(R.id.llError4);

        closingTimeSpinner = findViewById(R.id.spinnerClosingTime);

        startingTimeSpinner = findViewById(R.id.spinnerStartingTime);
        // 48 entries in display order; the spinner defaults below pick from them by index.
        timeSlots.add("12:00 AM");
        timeSlots.add("12:30 AM");
        timeSlots.add("01:00 AM");
        timeSlots.add("01:30 AM");
        timeSlots.add("02:00 AM");
        timeSlots.add("02:30 AM");
        timeSlots.add("03:00 AM");
        timeSlots.add("03:30 AM");
        timeSlots.add("04:00 AM");
        timeSlots.add("04:30 AM");
        timeSlots.add("05:00 AM");
        timeSlots.add("05:30 AM");
        timeSlots.add("06:00 AM");
        timeSlots.add("06:30 AM");
        timeSlots.add("07:00 AM");
        timeSlots.add("07:30 AM");
        timeSlots.add("08:00 AM");
        timeSlots.add("08:30 AM");
        timeSlots.add("09:00 AM");
        timeSlots.add("09:30 AM");
        timeSlots.add("10:00 AM");
        timeSlots.add("10:30 AM");
        timeSlots.add("11:00 AM");
        timeSlots.add("11:30 AM");
        timeSlots.add("12:00 PM");
        timeSlots.add("12:30 PM");
        timeSlots.add("01:00 PM");
        timeSlots.add("01:30 PM");
        timeSlots.add("02:00 PM");
        timeSlots.add("02:30 PM");
        timeSlots.add("03:00 PM");
        timeSlots.add("03:30 PM");
        timeSlots.add("04:00 PM");
        timeSlots.add("04:30 PM");
        timeSlots.add("05:00 PM");
        timeSlots.add("05:30 PM");
        timeSlots.add("06:00 PM");
        timeSlots.add("06:30 PM");
        timeSlots.add("07:00 PM");
        timeSlots.add("07:30 PM");
        timeSlots.add("08:00 PM");
        timeSlots.add("08:30 PM");
        timeSlots.add("09:00 PM");
        timeSlots.add("09:30 PM");
        timeSlots.add("10:00 PM");
        timeSlots.add("10:30 PM");
        timeSlots.add("11:00 PM");
        timeSlots.add("11:30 PM");

        // Each spinner gets its own adapter over the same timeSlots list, so the two keep separate
        // selections but show the same entries.
        ArrayAdapter<String> closingTimeSpinnerArrayAdapter = new ArrayAdapter<String>(MarketplaceAddNewShopActivity.this,
                R.layout.item_custom_spinner_layout, timeSlots);
        ArrayAdapter<String> startingTimeSpinnerArrayAdapter = new ArrayAdapter<String>(MarketplaceAddNewShopActivity.this,
                R.layout.item_custom_spinner_layout, timeSlots);
        closingTimeSpinnerArrayAdapter.setDropDownViewResource(R.layout.item_custom_spinner_layout);
        closingTimeSpinner.setAdapter(closingTimeSpinnerArrayAdapter);
        startingTimeSpinnerArrayAdapter.setDropDownViewResource(R.layout.item_custom_spinner_layout);
        startingTimeSpinner.setAdapter(startingTimeSpinnerArrayAdapter);
        // Each selection stores the slot text and re-evaluates the button; until a selection
        // fires, closingTime stays "" and isFormValid fails.
        closingTimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                closingTime = timeSlots.get(i);
                updateSubmitButton();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        startingTimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                startingTime = timeSlots.get(i);
                updateSubmitButton();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        sinhalaTitleLayout = findViewById(R.id.llSinhalaTitle);
        tamilTitleLayout = findViewById(R.id.llTamilTitle);
        sinhalaDescLayout = findViewById(R.id.llSinhalaTitleDesc);
        tamilDescLayout = findViewById(R.id.llTamilTitleDesc);

        sinhalaTitleText = findViewById(R.id.tvAddSinhala);
        tamilTitleText = findViewById(R.id.tvAddTamil);
        sinhalaDescText = findViewById(R.id.tvAddSinhalaDesc);
        tamilDescText = findViewById(R.id.tvAddTamilDesc);

        // Tapping an "add" label hides it and reveals the optional Sinhala or Tamil input. These
        // fields are validated for display, but their results never gate submission.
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
        // "%.0f" with Locale.ENGLISH renders 50.00 as "50" in Latin digits whatever the device
        // locale, and that text fills the string resource's placeholder.
        feeCheckBox.setText(String.format(getString(R.string.i_agree_to_the_terms_campaign), String.format(Locale.ENGLISH, "%.0f", 50.00D)));
        // The checkbox is part of isFormValid, so every toggle must refresh the button.
        feeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                updateSubmitButton();
            }
        });

        campaignTitleLayout = findViewById(R.id.tilEtCampaignTitle);
        descriptionLayout = findViewById(R.id.tilEtDescription);
        nicLayout = findViewById(R.id.tilEtNIC);
        emailLayout = findViewById(R.id.tilEtEmail);

        campaignTitleSiLayout = findViewById(R.id.tilEtCampaignTitleSi);
        campaignTitleTaLayout = findViewById(R.id.tilEtCampaignTitleTa);
        descriptionSiLayout = findViewById(R.id.tilEtDescriptionSi);
        descriptionTaLayout = findViewById(R.id.tilEtDescriptionTa);

        campaignTitleError = findViewById(R.id.llError1);
        campaignTitleSiError = findViewById(R.id.llError1_1);
        campaignTitleTaError = findViewById(R.id.llError1_2);
        descriptionError = findViewById(R.id.llError2);
        descriptionSiError = findViewById(R.id.llError2_1);
        descriptionTaError = findViewById(R.id.llError2_2);
        mobileNumberError = findViewById(R.id.llError5);
        nicError = findViewById(R.id.llError8);
        emailError = findViewById(R.id.llError9);
        datePickerLayout = findViewById(R.id.llDatePicker);

        deleteAccountLayout = findViewById(R.id.rlDeleteAccountMain);
        selfieMainLayout = findViewById(R.id.llSelfieMain);

        shopImageUploadLayout = findViewById(R.id.rlUploadShopImage);

        confirmButton = findViewById(R.id.btnAccountAlertConfirm);
        cancelButton = findViewById(R.id.btnAccountAlertCancel);

        // Starts with the selfie area shown and the confirmation area hidden.
        setSelfieLayoutVisible(false);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSelfieLayoutVisible(false);
            }
        });

        // Cancel discards the first image and its uploaded URL, resets its icon and hides its
        // preview. updateSubmitButton then disables next, because shopImagePath is now empty.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shopImagePath = "";
                selfieUrl = "";
                selfieImageView.setImageDrawable(getDrawable(R.drawable.ic_upload_image));
                selfieImageLayout.setVisibility(View.GONE);
                updateSubmitButton();
                setSelfieLayoutVisible(false);
            }
        });

        selfieUploadLayout = findViewById(R.id.rlUploadSelfie);
        shopImageUploadLayout = findViewById(R.id.rlUploadShopImage);
        selfieImageLayout = findViewById(R.id.llIVSelfie);
        selfieImageView = findViewById(R.id.ivSelfie);
        nextButton = findViewById(R.id.btnNext);
        placeHolderView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        drawerFragment = DrawerMenuFragment.newInstance(true, false, false);
        replaceFragment(drawerFragment, R.id.container_view, false, "drawer_menu_fragment");

        setupNavigationDrawer(placeHolderView, drawerLayout);

        hideKeyboardFromFocus(this);

        // The selfie slot shows a guide dialog first, and its onProceed callback launches the
        // picker, so uploadMode must already be 3 when the dialog appears.
        selfieUploadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadMode = 3;
                hideKeyboardFromFocus(MarketplaceAddNewShopActivity.this);
                FragmentManager fragmentManager = getSupportFragmentManager();
                DialogFragment loanImageGuideDialog = LoanImageGuideDialog.newInstance(AppConstants.LOAN_PERSONAL_DATA_SELFIE_INFO);
                loanImageGuideDialog.setCancelable(false);
                loanImageGuideDialog.show(fragmentManager, "loanImageGuideDialogFragment");
            }
        });


        // The shop image slot opens the picker directly with request code 102; onActivityResult
        // reads uploadMode 4 and stores the result in shopImageUrl.
        shopImageUploadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadMode = 4;
                hideKeyboardFromFocus(MarketplaceAddNewShopActivity.this);
                ImagePicker.Companion.with(MarketplaceAddNewShopActivity.this)
                        .compress(1024)
                        .maxResultSize(1080, 1080)
                        .start(102);
            }
        });

        // Starts the upload chain with the first image, and onLoanImageUploadWebJobCompletedEvent
        // continues it. The button is enabled only after updateSubmitButton has found both paths
        // set.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadFile(shopImagePath, 3);
            }
        });

        // With timeSlots as built above, index 42 is "09:00 PM" and index 18 is "09:00 AM", giving
        // default hours of "09:00 AM - 09:00 PM".
        closingTimeSpinner.setSelection(42);
        startingTimeSpinner.setSelection(18);
        setKeyboardVisibilityListener(this);
        setupFieldValidation();

        updateSubmitButton();
        requestCities();
    }

    // The recorded video comes back under request code 401 and is copied into galleryPath.
    private void startVideoCaptureIntent() {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        startActivityForResult(takeVideoIntent, videoCaptureRequestCode);
    }

    // Starts PaymentResultActivity with action and productType "-2004", an empty transaction id
    // and goBackToDashboard set. paymentSuccess goes under SUCCESS, description under
    // accountOrMobileNumber and binPrompt under shouldSaveContact, and the request code is 65.
    private void openResultScreen(boolean paymentSuccess, String title, String description, String returnURL, boolean binPrompt, Object extraAdditionRequired) {
        Intent resultActivity = new Intent(MarketplaceAddNewShopActivity.this, PaymentResultActivity.class);
        resultActivity.putExtra("SUCCESS", paymentSuccess);
        resultActivity.putExtra("action", "-2004");
        resultActivity.putExtra("transactionId", "");
        resultActivity.putExtra("accountOrMobileNumber", description);
        resultActivity.putExtra("productType", "-2004");
        resultActivity.putExtra("shouldSaveContact", binPrompt);
        resultActivity.putExtra("goBackToDashboard", true);
        startActivityForResult(resultActivity, 65);
    }

    // Each validateField call refreshes its own field's error row, so every call runs before the
    // results are combined; chaining them with && would stop at the first failure and leave later
    // rows stale. The Sinhala and Tamil results are discarded, so those optional fields can show
    // errors but never block. The city and amount fields are not checked here.
    private boolean isFormValid() {
        // Validate all fields first
        boolean isEmailValid = validateField(emailLayout);
        boolean isCampaignTitleValid = validateField(campaignTitleLayout);
        validateField(campaignTitleSiLayout);
        validateField(campaignTitleTaLayout);
        boolean isNICValid = validateField(nicLayout);
        boolean isDescriptionValid = validateField(descriptionLayout);
        validateField(descriptionSiLayout);
        validateField(descriptionTaLayout);
        boolean isMobileValid = validateField(mobileNumberLayout);
        boolean isAddressValid = validateField(conditionLayout);

        // Also requires both hour strings and the fee checkbox. For example, a form with every
        // field valid but the fee box unchecked returns false, and the next button stays disabled.
        return isAddressValid && isMobileValid && isEmailValid && isCampaignTitleValid && isNICValid && isDescriptionValid && !startingTime.equalsIgnoreCase("") && !closingTime.equalsIgnoreCase("") && feeCheckBox.isChecked();
    }

    // Returns whether one field passes and updates its error row through
    // CryptoUtils.showFieldError, with null to clear the message or text to show it. An empty
    // required field returns false with its message cleared, so an untouched form is not covered
    // in errors. A passing field, and any layout that matches no branch, falls through to true.
    private boolean validateField(TextInputLayout field) {

        // Every call adds one more TextWatcher to the city field, and each added watcher calls
        // requestCities on every text change once the text has 4 or more characters. The number of
        // city requests per keystroke therefore grows with the number of validateField calls made
        // so far.
        bankLayout.getEditText().addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (bankLayout.getEditText().getText().toString().length() >= 4) {

                    requestCities();
                }
            }
        });

        // Amount: empty text returns false and resets the background; non-empty text clears the
        // error and continues to the final true.
        if (field == amountLayout) {
            if (!amountLayout.getEditText().getText().toString().equalsIgnoreCase("")) {
                String amount = amountLayout.getEditText().getText().toString();

            }
            if (field.getEditText().getText().length() <= 0) {
                CryptoUtils.showFieldError(field, null, amountError, this);
                amountBackground.setBackground(getResources().getDrawable(R.drawable.background_round_light_blue));

                return false;

            } else if (amountLayout.getEditText().getText().length() == 0) {
                CryptoUtils.showFieldError(field, null, amountError, this);

                return false;

            }
            CryptoUtils.showFieldError(field, null, amountError, this);

        }

        // City: the typed text must equal a loaded city name, ignoring case. A match sets
        // selectedCity, rewrites the text in the stored spelling and closes the dropdown.
        // Non-empty text with no match shows invalid_city, and empty text clears the error and
        // falls through to true.
        if (field == bankLayout) {
            if (field.getEditText().getText().toString().length() > 0) {
                for (Banner city : cities) {
                    if (field.getEditText().getText().toString().equalsIgnoreCase(city.getName())) {
                        selectedCity = city;
                        field.getEditText().setText(selectedCity.getName());
                        ((AutoCompleteTextView) bankLayout.getEditText()).dismissDropDown();
                        CryptoUtils.showFieldError(field, null, bankError, this);

                        return true;
                    }
                }
                CryptoUtils.showFieldError(field, getResources().getString(R.string.invalid_city), bankError, this);
                return false;
            } else {
                CryptoUtils.showFieldError(field, null, bankError, this);
            }
        }

        if (field == mobileNumberLayout) {
            // The spaces added by the mobile field's formatting are stripped first, so input typed
            // as "xxx xxx xxxx" is checked as the bare digit string.
            String mobileNumber = field.getEditText().getText().toString().replace(" ", "");
            if (!CryptoUtils.isValidMobileNumber(mobileNumber)) {
                if (field.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(field, null, mobileNumberError, this);
                    return false;
                }
                CryptoUtils.showFieldError(field, getString(R.string.invalid_mobile_number), mobileNumberError, this);
                return false;
            }

            CryptoUtils.showFieldError(field, null, mobileNumberError, this);
        }

            if (field == campaignTitleLayout) {
                // Titles need 4 to 99 characters: "Shop" passes, "Sho" shows
                // invalid_campaign_title, and an empty title fails without a message.
                if (field.getEditText().getText().length() > 3 && field.getEditText().getText().length() < 100) {
                    CryptoUtils.showFieldError(field, null, campaignTitleError, this);
                } else {
                    if (field.getEditText().getText().length() == 0) {
                        CryptoUtils.showFieldError(field, null, campaignTitleError, this);
                        return false;
                    }
                    CryptoUtils.showFieldError(field, getString(R.string.invalid_campaign_title), campaignTitleError, this);
                    return false;
                }
            }

            if (field == conditionLayout) {
                // The address needs at least 6 characters; 1 to 5 characters show invalid_address.
                if (field.getEditText().getText().length() > 5) {
                    CryptoUtils.showFieldError(field, null, addressError, this);
                } else {
                    if (field.getEditText().getText().length() == 0) {
                        CryptoUtils.showFieldError(field, null, addressError, this);
                        return false;
                    }
                    CryptoUtils.showFieldError(field, getString(R.string.invalid_address), addressError, this);
                    return false;
                }
            }

            // The Sinhala and Tamil titles follow the same 4 to 99 rule, each with its own error
            // row.
            if (field == campaignTitleSiLayout) {
                if (field.getEditText().getText().length() > 3 && field.getEditText().getText().length() < 100) {
                    CryptoUtils.showFieldError(field, null, campaignTitleSiError, this);
                } else {
                    if (field.getEditText().getText().length() == 0) {
                        CryptoUtils.showFieldError(field, null, campaignTitleSiError, this);
                        return false;
                    }
                    CryptoUtils.showFieldError(field, getString(R.string.invalid_campaign_title), campaignTitleSiError, this);
                    return false;
                }
            }

            if (field == campaignTitleTaLayout) {
                if (field.getEditText().getText().length() > 3 && field.getEditText().getText().length() < 100) {
                    CryptoUtils.showFieldError(field, null, campaignTitleTaError, this);
                } else {
                    if (field.getEditText().getText().length() == 0) {
                        CryptoUtils.showFieldError(field, null, campaignTitleTaError, this);
                        return false;
                    }
                    CryptoUtils.showFieldError(field, getString(R.string.invalid_campaign_title), campaignTitleTaError, this);
                    return false;
                }
            }

            if (field == descriptionLayout) {
                // Descriptions, including the Sinhala and Tamil ones below, need at least 4
                // characters.
                if (field.getEditText().getText().length() > 3) {
                    CryptoUtils.showFieldError(field, null, descriptionError, this);
                } else {
                    if (field.getEditText().getText().length() == 0) {
                        CryptoUtils.showFieldError(field, null, descriptionError, this);
                        return false;
                    }
                    CryptoUtils.showFieldError(field, getString(R.string.invalid_campaign_description), descriptionError, this);
                    return false;
                }
            }

            if (field == descriptionSiLayout) {
                if (field.getEditText().getText().length() > 3) {
                    CryptoUtils.showFieldError(field, null, descriptionSiError, this);
                } else {
                    if (field.getEditText().getText().length() == 0) {
                        CryptoUtils.showFieldError(field, null, descriptionSiError, this);
                        return false;
                    }
                    CryptoUtils.showFieldError(field, getString(R.string.invalid_campaign_description), descriptionSiError, this);
                    return false;
                }
            }

            if (field == descriptionTaLayout) {
                if (field.getEditText().getText().length() > 3) {
                    CryptoUtils.showFieldError(field, null, descriptionTaError, this);
                } else {
                    if (field.getEditText().getText().length() == 0) {
                        CryptoUtils.showFieldError(field, null, descriptionTaError, this);
                        return false;
                    }
                    CryptoUtils.showFieldError(field, getString(R.string.invalid_campaign_description), descriptionTaError, this);
                    return false;
                }
            }

        if (field == emailLayout) {
            // Email and NIC are required. Empty text fails without a message, and non-empty text
            // must pass the matching CryptoUtils check or shows its error.
            if (field.getEditText().getText().length() > 0 && !CryptoUtils.isValidEmail(field.getEditText().getText().toString())) {
                CryptoUtils.showFieldError(field, getString(R.string.invalid_email), emailError, this);
                return false;

            } else if (field.getEditText().getText().length() == 0) {
                CryptoUtils.showFieldError(field, null, emailError, this);
                return false;

            }
            CryptoUtils.showFieldError(field, null, emailError, this);
        }
        if (field == nicLayout) {
            if (field.getEditText().getText().length() > 0 && !CryptoUtils.isValidNic(field.getEditText().getText().toString())) {
                CryptoUtils.showFieldError(field, getString(R.string.invalid_nic), nicError, this);
                return false;

            } else if (field.getEditText().getText().length() == 0) {
                CryptoUtils.showFieldError(field, null, nicError, this);
                return false;

            }
            CryptoUtils.showFieldError(field, null, nicError, this);

        }

        // Reached when the field passed its checks or matched none of the branches above.
        return true;
    }

    // Called by LoanImageGuideDialog when the user continues. It opens the picker with cropping, a
    // 1080x1080 crop size and maxSize 1024 under request code 102, and uploadMode 3 then routes
    // the result to shopImagePath.
    @Override
    public void onProceed() {
        ImagePicker.Companion.with(this)
                .compress(1024)
                .crop()
                .maxResultSize(1080, 1080)
                .start(102);
    }

    @Override
    public void setTabSelected(boolean tabSelected) {

    }

    // The gallery and camera choices differ only in the pendingAction value they set before
    // requestMediaPermissions runs.
    @Override
    public void onGallerySelected() {
        requestGalleryPermissions();
    }

    @Override
    public void onCameraSelected() {
        requestCameraPermissions();
    }

    // Showing or hiding the keyboard re-evaluates the button, so edits made without pressing Done
    // still update it.
    @Override
    public void onKeyboardVisibilityChanged(boolean keyboardVisible) {

        updateSubmitButton();
    }

    // The picker's month is zero-based, so index 2 becomes "03", and day 5 is padded to "05"; the
    // stored text reads "<year>-03-05".
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        monthOfYear = monthOfYear + 1;
        String month = monthOfYear + "";
        if (monthOfYear < 10) {
            month = "0" + month;
        }
        String day = dayOfMonth + "";
        if (dayOfMonth < 10) {
            day = "0" + day;
        }

        dateText = year + "-" + month + "-" + day;

        updateSubmitButton();
    }

    // pendingAction 1 makes requestMediaPermissions ask for camera plus storage.
    public void requestCameraPermissions() {
        pendingAction = 1;
        requestMediaPermissions();
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    // The chosen video comes back under request code 402 and is copied into galleryPath.
    public void pickVideo() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, videoPickRequestCode);
    }

    @Override
    public void onCancel() {
        hideKeyboardFromFocus(this);
    }

    // pendingAction 2 makes requestMediaPermissions ask for storage only.
    public void requestGalleryPermissions() {
        pendingAction = 2;
        requestMediaPermissions();
    }

    @Override
    public void onPasswordCancelled(Boolean isSuccess) {

    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    // Keeps the entered text in fileCategory and starts the document type 3 upload of videoPath;
    // the isValid flag is not checked.
    @Override
    public void onPasswordEntered(String password, Boolean isValid) {
        fileCategory = password;
        uploadSelectedImage();
    }

    // createScaledBitmap to the same width and height produces a same-size bitmap. It is inserted
    // into the media store titled "<saved mobile number>-<current millis>", so repeated saves get
    // distinct titles, and the returned string is parsed into the Uri.
    public Uri saveScaledBitmap(Context context, Bitmap imageToSave) {
        Bitmap bitmap = Bitmap.createScaledBitmap(imageToSave, imageToSave.getWidth(), imageToSave.getHeight(), true);
        ContentResolver contentResolver = context.getContentResolver();
        String savedImageURL = MediaStore.Images.Media.insertImage(contentResolver, bitmap, preferences.getString(AppConstants.USER_MOBILE_NUMBER, "") + "-" + System.currentTimeMillis(), null);
        return Uri.parse(savedImageURL);
    }

    public void refreshData() {
        showLoading();
    }

    // The count is the number of entries separated by "\n \n", so "a\n \nb" gives 2. The length
    // check keeps an empty preference at 0, because splitting "" would give 1. The drawer position
    // is then passed to N1 and to K1 with a new DrawerNotificationItem holding the count; nothing
    // happens while placeHolderView is null.
    @Override
    public void onNotificationsUpdated() {
        int size = 0;
        String inAppNotificationsValue = preferences.getString("in_app_notifications", "");
        if (inAppNotificationsValue.length() > 0) {
            size = inAppNotificationsValue.split("\n \n").length;
        }

        if (placeHolderView != null) {
            placeHolderView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            placeHolderView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, size));
        }
    }

    // Routes results by request code. Every branch except 8101 falls through to the
    // updateSubmitButton call at the end, so any returning picker or screen refreshes the button.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 8101 is the ThreeDSWebViewActivity started from the pay session event. Its "result"
        // extra chooses between refreshData and an error dialog, and the early return skips the
        // final button refresh.
        if (requestCode == 8101 && resultCode == Activity.RESULT_OK) {
            if (data.hasExtra("result")) {
                String threeDResult = data.getStringExtra("result");
                if (threeDResult.equalsIgnoreCase(AppConstants.SUCCESS)) {
                    refreshData();
                } else {
                    showErrorDialog(MarketplaceAddNewShopActivity.this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, Boolean.TRUE, 0, false, 0L, false);
                }
            }
            return;
        }

        // A positive answer from the payment result screen starts the document type 3 upload of
        // videoPath.
        if (requestCode == AppConstants.REQUEST_CODE_PAYMENT_RESULT_ACTIVITY) {
            if (resultCode == Activity.RESULT_OK) {
                uploadSelectedImage();
            }
        } else if (requestCode == videoPickRequestCode) {
            Uri selectedImageUri = null;
            if (data != null) {
                selectedImageUri = data.getData();
                galleryPath = getPathFromUri(this, selectedImageUri);
            }
            updateSubmitButton();

        } else if (requestCode == videoCaptureRequestCode) {
            Uri selectedImageUri = null;

            if (data != null) {
                selectedImageUri = data.getData();
                galleryPath = getPathFromUri(this, selectedImageUri);
            }

            updateSubmitButton();

        } else if (requestCode == 101 || (requestCode == 102 && resultCode == Activity.RESULT_OK)) {

            Uri uri = data.getData();

            String filePath;
            if (uri.toString().contains("content://")) {
                filePath = getPathFromUri(this, uri);
            } else {
                filePath = FilePathUtils.getFilePath(this, uri);
            }

            // Either code shows the slot's checkmark, but only 102 stores the path, so only a 102
            // result can satisfy updateSubmitButton. Mode 3 fills shopImagePath and mode 4 fills
            // shopImageUrl.
            if (uploadMode == 3) {
                selfieImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark));

                if (requestCode == 102) {
                    shopImagePath = filePath;
                }
            } else if (uploadMode == 4) {
                shopImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark));
                if (requestCode == 102) {
                    shopImageUrl = filePath;
                }
            }
            updateSubmitButton();
        } else if (requestCode == 17) {
            if (resultCode == Activity.RESULT_OK) {
                processCapturedImage(data);
            }
        } else if (requestCode == 18) {
            if (resultCode == Activity.RESULT_OK) {
                processGalleryImage(data);
            }
        } else if (requestCode == 11) {
            if (resultCode == Activity.RESULT_OK) {
                // Merges the returned extras into this activity's own Intent, so later getIntent
                // reads see them.
                getIntent().putExtras(data.getExtras());
            }
        }
        updateSubmitButton();
    }

    @Override
    public void onBackPressed() {
        // Finishes without any confirmation, so a partly filled form and any picked images are
        // dropped.
        finish();
    }

    // Item 0 picks a video from the gallery (402) and item 1 records one with the camera (401).
    // The chooser opens only after requestMediaPermissions has found the needed permissions held.
    private void showMediaChooser() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Action");
        String[] options = {"Select video from gallery", "Record video from camera"};
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dia, int which) {
                switch (which) {
                    case 0:
                        pickVideo();
                        break;
                    case 1:
                        startVideoCaptureIntent();
                        break;
                }
            }
        });

        builder.show();


    }

    // Ends the chain started by nextButton. It hides the loading indicator shown since the first
    // upload, then opens the result screen on SUCCESS. Otherwise it shows the server message, or
    // the default error text when the message is null, empty or the literal "null".
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostMarketplaceAddNewShopWebJobCompletedEvent(AddShopResult addShopResult) {
        hideLoading();
        if (addShopResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            openResultScreen(true, "", "", "", false, null);
        } else {
            if (addShopResult.getMessage() != null && !addShopResult.getMessage().equalsIgnoreCase("") && !addShopResult.getMessage().equalsIgnoreCase("null")) {
                showErrorDialog(MarketplaceAddNewShopActivity.this, null, addShopResult.getMessage(), getResources().getString(R.string.ok), null, null, Boolean.TRUE, 0, false, 0L, false);

            } else {
                showErrorDialog(MarketplaceAddNewShopActivity.this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, Boolean.TRUE, 0, false, 0L, false);
            }
        }
    }

    // Code 9 counts as granted only when every permission it asked for is held; then
    // requestMediaPermissions runs again and opens the chooser. Otherwise, when Android no longer
    // asks for a rationale, as after "don't ask again", a dialog offers the system settings screen
    // under code 19.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 9:
                if (grantResults.length > 0 && PermissionUtils.hasPermissions(this, permissions)) {
                    requestMediaPermissions();
                } else {
                    if (permissions.length > 0 && !shouldShowRequestPermissionRationale(permissions[0])) {
                        showErrorDialog(MarketplaceAddNewShopActivity.this, getString(R.string.permission_required), getString(R.string.camera_permissions),
                                getString(R.string.go_to_settings), getString(R.string.cancel), new DialogCallback() {
                                    @Override
                                    public void onPositiveClick() {
                                        startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 19);
                                    }

                                    @Override
                                    public void onNegativeClick() {
                                    }
                                }, Boolean.FALSE, 0, false, 0L, false);
                    }
                }
                break;
            case 10:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestMediaPermissions();
                } else {
                    if (permissions.length > 0 && !shouldShowRequestPermissionRationale(permissions[0])) {
                        showErrorDialog(MarketplaceAddNewShopActivity.this, getString(R.string.permission_required), getString(R.string.allow_gallery),
                                getString(R.string.go_to_settings), getString(R.string.cancel), new DialogCallback() {
                                    @Override
                                    public void onPositiveClick() {
                                        startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 19);
                                    }

                                    @Override
                                    public void onNegativeClick() {
                                    }
                                }, Boolean.FALSE, 0, false, 0L, false);
                    }
                }
                break;
        }
    }

    // The activity is registered with EventBus.getDefault() in onStart and unregistered in onStop, pairing
    // the subscriber methods below with the activity's visible lifetime. Any Throwable from the
    // onStart call is swallowed, so onStart always completes.
    @Override
    public void onStart() {
        super.onStart();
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

    // On success it keeps the returned URL and calls handleVideoUploaded, leaving the loading
    // indicator visible. A failure or a null status hides loading and shows video_upload_failed.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideoUploadWebJobCompletedEvent(KeyLabel videoUploadEvent) {


        if (videoUploadEvent.getKey() != null && videoUploadEvent.getKey().equalsIgnoreCase(AppConstants.SUCCESS)) {
            {

                uploadedVideoUrl = videoUploadEvent.getLabel();

                handleVideoUploaded();


            }
        } else {
            hideLoading();
            showSnackbar(campaignTitleLayout, getResources().getString(R.string.video_upload_failed));
        }
    }

    // Drives the two-step upload. A type 3 success stores selfieUrl and uploads shopImageUrl as
    // type 4, and a type 4 success stores selfieUrlSecond and enqueues AddShopJob. Any failure or
    // null status hides loading and shows image_upload_failed, ending the chain; between
    // successful steps the indicator stays visible.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoanImageUploadWebJobCompletedEvent(LoanImageUploadEvent loanImageUploadEvent) {


        if (loanImageUploadEvent.getStatus() != null && loanImageUploadEvent.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (loanImageUploadEvent.getImageType() == 3) {
                selfieUrl = loanImageUploadEvent.getImageName();

                uploadFile(shopImageUrl, 4);

            } else if (loanImageUploadEvent.getImageType() == 4) {
                selfieUrlSecond = loanImageUploadEvent.getImageName();

                if (selectedCity == null) {
                    hideLoading();
                    showSnackbar(campaignTitleLayout, getString(R.string.invalid_city));
                    return;
                }

                // AddShopJob gets the texts as typed, with the mobile number still containing its
                // spaces, both uploaded URLs, hours such as "09:00 AM - 09:00 PM" and
                // selectedCity's id. selectedCity must therefore have been set beforehand, either
                // by the city dropdown or by a name match in validateField.
                jobManager.addJobInBackground(new AddShopJob(campaignTitleLayout.getEditText().getText().toString(), descriptionLayout.getEditText().getText().toString(), conditionLayout.getEditText().getText().toString(), mobileNumberLayout.getEditText().getText().toString(),
                        emailLayout.getEditText().getText().toString(), selfieUrl, nicLayout.getEditText().getText().toString(), startingTime + " - " + closingTime, selectedCity.getId(), selfieUrlSecond, amountLayout.getEditText().getText().toString()));
            }

        } else {
            hideLoading();
            showSnackbar(campaignTitleLayout, getResources().getString(R.string.image_upload_failed));
        }
    }

    // On success it keeps the session, order and transaction ids and opens ThreeDSWebViewActivity
    // under 8101 with them and THREE_DS_TYPE. On failure the order id field is shown as the error
    // text, unless it is empty or "null", in which case the default message appears.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreateAndUpdateSessionFMTWebJobCompletedEvent(PaySessionResult createAndUpdateSessionFMTWebJobCompletedEvent) {
        hideLoading();
        if (createAndUpdateSessionFMTWebJobCompletedEvent.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            sessionId = createAndUpdateSessionFMTWebJobCompletedEvent.getSessionId();
            orderId = createAndUpdateSessionFMTWebJobCompletedEvent.getOrderId();
            transactionId = createAndUpdateSessionFMTWebJobCompletedEvent.getTransactionId();

            Intent threeDSWebNew = new Intent(this, ThreeDSWebViewActivity.class);
            threeDSWebNew.putExtra("sessionId", sessionId);
            threeDSWebNew.putExtra("transactionId", transactionId);
            threeDSWebNew.putExtra("orderId", orderId);
            threeDSWebNew.putExtra("type", AppConstants.THREE_DS_TYPE_NORMAL);
            startActivityForResult(threeDSWebNew, 8101);
        } else {
            if (createAndUpdateSessionFMTWebJobCompletedEvent.getOrderId() != null && !createAndUpdateSessionFMTWebJobCompletedEvent.getOrderId().equalsIgnoreCase("") && !createAndUpdateSessionFMTWebJobCompletedEvent.getOrderId().equalsIgnoreCase("null")) {
                showErrorDialog(MarketplaceAddNewShopActivity.this, null, createAndUpdateSessionFMTWebJobCompletedEvent.getOrderId(), getResources().getString(R.string.ok), null, null, Boolean.TRUE, 0, false, 0L, false);
            }else {
                showErrorDialog(MarketplaceAddNewShopActivity.this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, Boolean.TRUE, 0, false, 0L, false);
            }
        }
    }

    // Replaces cities with the event's list and gives the city field a new
    // ContactAutoCompleteAdapter each time. Choosing a suggestion sets selectedCity, writes its
    // name into the field, refreshes the button and drops focus and the keyboard.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetCitiesWebJobCompletedEvent(TextList getCitiesWebJobCompletedEvent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cities = getCitiesWebJobCompletedEvent.getItems();
                ContactAutoCompleteAdapter adapter = new ContactAutoCompleteAdapter(MarketplaceAddNewShopActivity.this,
                        R.layout.activity_main, R.id.tvTextView, cities);

                final AutoCompleteTextView nameEditText = (AutoCompleteTextView) bankLayout.getEditText();
                nameEditText.setAdapter(adapter);
                nameEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapter, View view, int position,
                                            long id) {
                        selectedCity = (Banner) adapter.getItemAtPosition(position);
                        bankLayout.getEditText().setText(selectedCity.getName());

                        updateSubmitButton();
                        bankLayout.getEditText().clearFocus();
                        hideKeyboardFromFocus(MarketplaceAddNewShopActivity.this);
                    }
                });
                // Suggestions appear after 3 typed characters, one fewer than the 4 that trigger a
                // new city request.
                nameEditText.setThreshold(3);
            }
        });
    }

    // Keeps the builder and the shown dialog in fields. The positive button runs the listener
    // first and then cancels the dialog, while the cancel button cancels first and then runs the
    // listener.
    protected void showPermissionDialog(Context context, String title,
                                        String message, String positiveButton, ConfirmListener confirmListener) {

        dialogBuilder = new AlertDialog.Builder(context);
        if (title != null)
            dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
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
        dialog = dialogBuilder.create();
        dialog.show();
    }

    // Places one fixed marker and moves the camera to it; the map takes no part in the form or its
    // validation.
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Add a marker in Sydney, Australia, and move the camera.
        LatLng sydney = new LatLng(-33.852, 151.211);
        googleMap.addMarker(new MarkerOptions().position(sydney).title("Marker in Sydney"));
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(sydney));
    }
}
