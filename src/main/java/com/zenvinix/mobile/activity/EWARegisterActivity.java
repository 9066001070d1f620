/*
 * Runs a registration screen for EWA: it gathers personal, employment and bank details plus a
 * selfie, then submits them through background jobs. onCreate binds the views, reads an optional
 * requestId from stored deep-link data and queues FetchEwaCompanyDetailsJob, whose SearchResult
 * event fills the email domain and company logo. Bank choice, selfie capture, field edits,
 * keyboard changes and the terms checkbox all call updateNextButton, which enables Next only when
 * every field validates, a bank is chosen, selfiePath is non-empty and terms are accepted. Next
 * uploads the selfie; the LoanImageUploadEvent then queues RegisterEwaJob, and its KeyValueText
 * reply opens the result screen or an error dialog. Job results arrive over EventBus only between
 * onStart and onStop, and imageType, selfiePath, selectedBank and companyDetails are the state
 * shared across these steps.
 */
package com.zenvinix.mobile.activity;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.InputFilter;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.textfield.TextInputLayout;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import listeners.ConfirmListener;
import listeners.DialogCallback;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.config.FilePathUtils;
import app.config.PermissionUtils;
import app.config.FilePathUtils;
import app.dialog.DrawerMenuFragment;
import app.dialog.ImageCaptureMethodDialog;
import app.dialog.LoanImageGuideDialog;
import app.callback.DrawerNotificationItem;
import app.events.KeyValueText;
import app.events.LoanImageUploadEvent;
import app.events.SearchResult;
import app.ewa.model.CompanyDetails;
import app.jobs.FetchEwaCompanyDetailsJob;
import app.jobs.RegisterEwaJob;
import app.jobs.UploadEwaImageJob;
import app.model.Bank;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class EWARegisterActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, ImageCaptureMethodDialog.ImageSourceListener, LoanImageGuideDialog.LoanImageGuideListener, BaseActivity.KeyboardVisibilityListener {
    private static final String TAG = EWARegisterActivity.class.getSimpleName();
    private DrawerLayout drawerLayout;
    private AlertDialog alertDialog;
    private AlertDialog.Builder alertBuilder;
    private DrawerMenuFragment drawerMenuFragment;

    private LinearLayout selfieLayout;
    private RelativeLayout uploadSelfieLayout;
    private AppCompatImageView selfieImageView;
    private TextInputLayout nameLayout, nicLayout, employeeIdLayout, accountNumberLayout, emailLayout, accountHolderLayout;
    private LinearLayout nameErrorLayout, nicErrorLayout, employeeIdErrorLayout, accountNumberErrorLayout, emailErrorLayout, accountHolderErrorLayout;
    private CustomFontTextView emailDomainTextView;
    private RelativeLayout selectBankLayout;
    private CustomFontTextView bankDetailsTextView;
    private Bank selectedBank;
    private AppCompatImageView logoImageView;
    private AppCompatCheckBox termsCheckBox;
    private PlaceHolderView drawerPlaceholder;
    /**
     * Selects which image handlers update the selfie; the selfie tap sets it to 3, and the camera,
     * gallery and 101/102 result paths touch selfiePath or the selfie view only when it equals 3.
     */
    private int imageType = 0;
    /**
     * Empty means no selfie yet, and updateNextButton keeps Next disabled while it is empty; it
     * may hold a content URI string, a copied file path or a plain filesystem path depending on
     * which capture path last ran, and Next passes it unchanged to UploadEwaImageJob.
     */
    private String selfiePath = "";

    /**
     * Read only by handleImagePermissions: 1 takes the camera branch and any other value takes the
     * gallery branch.
     */
    private int pendingImageSource; // 1: Camera, 2: Gallery
    private CustomFontButton nextButton;
    private ArrayList<Bank> banks = new ArrayList<>();
    /**
     * Filled from a successful upload event and sent as the image reference in RegisterEwaJob.
     */
    private String uploadedImageUrl = "";
    /**
     * Stays empty unless deep-link data parsed in onCreate; when non-empty, both back paths open
     * DashboardActivity instead of returning RESULT_OK, and it is always passed to
     * FetchEwaCompanyDetailsJob.
     */
    private String requestId = "";

    /**
     * Inserts an empty MediaStore image row to obtain a URI, then hands that URI to the camera app
     * as EXTRA_OUTPUT so the photo is written there; the result returns with request code 17 and
     * goes to processCameraImage. Any exception, including a null URI from the insert, is
     * swallowed, so the only visible effect of a failure is that no camera opens.
     */
    private void openCamera() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ContentValues contentValues = new ContentValues();
                    // The title is the stored mobile number, a dash and the current millisecond
                    // time; with no stored number it is just a dash followed by the time.
                    contentValues.put(MediaStore.Images.Media.TITLE, preferences.getString(AppConstants.USER_MOBILE_NUMBER, "") + "-" + System.currentTimeMillis());
                    Uri tempUri = EWARegisterActivity.this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

                    // The URI is remembered before launch because processCameraImage later
                    // resolves it back to a file path; for other image types the URI is not kept.
                    if (imageType == 3) {
                        selfiePath = tempUri.toString();
                    }

                    Intent intent;
                    if (imageType == 3) {
                        intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // These three extras only ask for the front lens; MediaStore.EXTRA_OUTPUT
                        // is the only one in the standard capture contract, so a camera app that
                        // ignores the rest opens its default lens.
                        intent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT);
                        intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
                        intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
                    } else {
                        intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_BACK);
                        intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 0);
                        intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", false);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
                    }

                    // Request code 17 is matched in onActivityResult, which calls
                    // processCameraImage only on RESULT_OK.
                    startActivityForResult(intent, 17);
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Opens the camera or gallery once the needed permissions are held, otherwise asks for them.
     * When a rationale should be shown, meaning the user has already denied once, it offers a
     * dialog leading to app settings instead of asking again. Otherwise it requests with code 9
     * for camera or 10 for gallery; onRequestPermissionsResult calls this method again on a grant,
     * so the cycle ends when everything is held or the user gives up.
     */
    private void handleImagePermissions() {
        if (pendingImageSource == 1) {
            // The camera path needs storage permissions too because the photo is written to and
            // later read back from shared storage.
            String permissionList[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
            if (PermissionUtils.hasPermissions(this, permissionList)) {
                openCamera();
            } else {
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) ||
                        shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                        shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    showPermissionDialog(
                            this,
                            getString(R.string.permission_required),
                            getString(
                                    R.string.allow_both_permisions),
                            getString(R.string.go_to_settings),
                            new ConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    openAppSettings();
                                }

                                @Override
                                public void onCancel() {

                                }
                            }
                    );
                } else {
                    // Code 9 is handled by the camera case in onRequestPermissionsResult.
                    PermissionUtils.requestPermissions(this, permissionList, 9);
                }
            }

        } else {
            // The gallery path needs only the two storage permissions.
            if (PermissionUtils.hasPermission(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    && PermissionUtils.hasPermission(
                    this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                openGallery();
            } else {
                String permissionList[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};


                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                        shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    showPermissionDialog(
                            this,
                            getString(R.string.permission_required),
                            getString(
                                    R.string.allow_gallery),
                            getString(R.string.go_to_settings),
                            new ConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    openAppSettings();
                                }

                                @Override
                                public void onCancel() {

                                }
                            }
                    );
                } else {

                    // Code 10 is handled by the gallery case in onRequestPermissionsResult.
                    PermissionUtils.requestPermissions(this, permissionList, 10);
                }
            }
        }

    }

    /**
     * When requiresNetwork() returns true, shows the loader and queues UploadEwaImageJob with the
     * selfie path; the LoanImageUploadEvent handler either hides the loader on failure or keeps it
     * up while registration runs. Without a network only a snackbar anchored on the selfie section
     * appears.
     */
    private void uploadImage(String path) {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new UploadEwaImageJob(path, 0));
        } else {
            showSnackbar(selfieLayout, getString(R.string.no_internet_connetion));

        }
    }

    /**
     * Called before a capture; clearing focus fires the focus listeners from
     * setupEditTextCallbacks, so the focused field is validated before leaving the screen.
     */
    private void clearFieldFocus() {
        nameLayout.clearFocus();
        nicLayout.clearFocus();
        emailLayout.clearFocus();
        accountNumberLayout.clearFocus();
        employeeIdLayout.clearFocus();
    }

    /**
     * On API 26 and above copies the content behind a content URI into the app's private files
     * directory under the provider's display name and returns the new path; below API 26 it
     * returns null, and an IOException also yields null. A file of the same name already present
     * is overwritten.
     */
    public static String copyContentUriToFile(Context context, Uri contentUri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Get the content resolver
            ContentResolver contentResolver = context.getContentResolver();

            // Get the file's name
            Cursor cursor = contentResolver.query(contentUri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null);
            cursor.moveToFirst();
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            String fileName = cursor.getString(nameIndex);
            cursor.close();
            // Keep only the last path segment so the copy stays inside the app's directory
            if (fileName != null) {
                // For example a display name of "a/b/photo.jpg" becomes "photo.jpg".
                fileName = new File(fileName).getName();
            }

            // Copy the file to the app's storage directory
            File file = new File(context.getFilesDir() + "/" + fileName);
            try (FileOutputStream outputStream = new FileOutputStream(file);
                 InputStream inputStream = contentResolver.openInputStream(contentUri)) {
                byte[] buffer = new byte[1024];
                int bytesRead;
                // read returns -1 at end of stream, and only bytesRead bytes are written each
                // pass, so a final partial chunk is not padded out to 1024.
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }

                // Return the file path
                return file.getPath();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Single gate for the Next button; all three conditions must hold. For example, with every
     * field valid and terms checked but selfiePath still empty, the button stays disabled with the
     * inactive background. validateAllFields also refreshes every field's error display, so each
     * call updates all error frames.
     */
    private void updateNextButton() {
        if ((validateAllFields() == true) && (selfiePath.length() > 0) && (termsCheckBox.isChecked() == true)) {
            nextButton.setEnabled(true);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        } else {
            nextButton.setEnabled(false);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }
    }

    /**
     * Asks any app handling ACTION_GET_CONTENT for an image through a chooser; the pick returns
     * with code 18 and goes to processGalleryImage.
     */
    private void openGallery() {
        Intent intent = new Intent();

        // setting type to select to be image
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        // the selection will be received in onActivityResult
        startActivityForResult(Intent.createChooser(
                intent, "Select File"),
                18);
    }

    /**
     * Resolves a content URI to a filesystem path by reading the DATA column of the first row;
     * when the query yields no cursor it falls back to the URI's own path component.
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
     * Reads the chosen Bank from the "DATA" extra, the same key used when the picker is launched;
     * a cancelled pick leaves the previous selection in place.
     */
    private void onSelectBankResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            selectedBank = (Bank) result.getData().getSerializableExtra("DATA");
            Log.d(TAG, "selectCountryActivityResultLauncher: " + selectedBank.getBankName());
            bankDetailsTextView.setText(selectedBank.getBankName());
            updateNextButton();
        }
    }

    /**
     * Handles photoLauncher results: copies currentPhotoPath, inherited from BaseActivity, into
     * selfiePath and shows the verified icon. It does not check imageType, and any non-OK result
     * leaves selfiePath unchanged.
     */
    private void onCameraResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            Log.d(TAG, "launchCameraActivity1: " + result.getResultCode());
            Log.d(TAG, "launchCameraActivity2: " + result.getData());

            selfieImageView.setVisibility(View.VISIBLE);
            selfieImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_new_verified));
            selfiePath = currentPhotoPath;
            updateNextButton();

        }
    }

    /**
     * Adds the bitmap to the shared image collection under a mobile-number-and-time title and
     * returns the URI parsed from the string insertImage hands back.
     */
    public Uri saveBitmapToMediaStore(Context context, Bitmap bitmap) {
        // Create a new bitmap with the same width and height as the original
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);

        // Insert the bitmap into the media store
        return Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), scaledBitmap, preferences.getString(AppConstants.USER_MOBILE_NUMBER, "") + "-" + System.currentTimeMillis(), null));
    }

    /**
     * Processes the photo from request 17: resolves the remembered selfie URI to a path, decodes
     * it, reads the EXIF thumbnail and orientation, rotates both, adds a copy to the shared image
     * collection, then overwrites the original file with the rotated image as a quality-40 JPEG
     * and stores its plain path in selfiePath.
     */
    private void processCameraImage(Intent intent) {
        String path = "";

        if (imageType == 3) {
            Uri selfieUri = Uri.parse(selfiePath);
            path = getRealPathFromUri(selfieUri);
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        int sampleSize = Math.min(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;//reduce the image.
        options.inPurgeable = true;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        Bitmap thumbnail = null;

        // A missing or unreadable EXIF thumbnail leaves thumbnail null; that only decides whether
        // the checkmark icon is set later.
        try {
            androidx.exifinterface.media.ExifInterface exifReader = new androidx.exifinterface.media.ExifInterface(path);
            byte[] img = exifReader.getThumbnail();
            thumbnail = BitmapFactory.decodeByteArray(img, 0, img.length);
        } catch (Exception e) {
            thumbnail = null;
        }

        androidx.exifinterface.media.ExifInterface exifReader;
        // If EXIF data cannot be opened for the path, processing stops here and selfiePath keeps
        // the content URI string set in openCamera.
        try {
            exifReader = new androidx.exifinterface.media.ExifInterface(path);
        } catch (Exception e) {
            return;
        }

        // Only the three pure rotation tags turn the image; for example ORIENTATION_ROTATE_90 (6)
        // rotates by 90 degrees, while the default 0, normal and mirrored orientations leave it as
        // decoded.
        int orientation = exifReader.getAttributeInt("Orientation", 0);
        float rotation;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotation = 270.0F;
                bitmap = rotateBitmap(bitmap, rotation);
                thumbnail = rotateBitmap(thumbnail, rotation);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotation = 90.0F;
                bitmap = rotateBitmap(bitmap, rotation);
                thumbnail = rotateBitmap(thumbnail, rotation);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotation = 180.0F;
                bitmap = rotateBitmap(bitmap, rotation);
                thumbnail = rotateBitmap(thumbnail, rotation);
                break;
        }

        Uri bitmapUri = saveBitmapToMediaStore(getApplicationContext(), bitmap);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 40 is the compression level for the bytes that replace the file contents below.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 40, baos);
        File file = new File(path);
        byte[] imageBytes = baos.toByteArray();
        String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);

        try {
            // Writes the rotated, recompressed bytes over the captured file, so later reads of
            // this path see the corrected image; write errors are only printed and processing
            // continues.
            file.createNewFile();
            FileOutputStream fos = null;
            fos = new FileOutputStream(file);
            try {
                fos.write(baos.toByteArray());
                fos.flush();
            } finally {
                fos.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }


        Uri tempUri = Uri.fromFile(file);


        if (imageType == 3) {
            if (thumbnail != null) {
                selfieImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark));
            }
            selfiePath = Uri.parse(tempUri.getPath()).toString();
        }

        updateNextButton();
    }

    /**
     * Processes a gallery pick from request 18: resolves the URI to a file path, decodes a
     * downsampled bitmap, adds that bitmap to the shared image collection and, for a selfie,
     * points selfiePath at the original picked file, which is left unmodified.
     */
    private void processGalleryImage(Intent intent) {
        String realPath = FilePathUtils.getFilePath(
                this, intent.getData());
        File file = new File(realPath);

        Uri path = Uri.fromFile(file);
        path.getPath();

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode only fills outWidth and outHeight, so the sample size can be chosen
        // before any pixels are loaded.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(realPath, options);

        final int REQUIRED_SIZE = 200;
        int width_tmp = options.outWidth, height_tmp = options.outHeight;
        int scale = 1;
        // Doubles the sample size while a further halving would keep both sides at least 200
        // pixels. For 1600x1200: scale 1 gives 800x600, so 2; scale 2 gives 400x300, so 4; scale 4
        // gives 200x150, and 150 is below 200, so it stops at 4 and decodes 400x300.
        while (true) {
            if (width_tmp / scale / 2 < REQUIRED_SIZE
                    || height_tmp / scale / 2 < REQUIRED_SIZE)
                break;
            scale *= 2;
        }

        options.inSampleSize = scale;
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(realPath, options);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
        byte[] byteArrayImage = baos.toByteArray();
        String encodedImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);

        // Each gallery pick adds a new image titled "r2x" to the shared image collection.
        MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "r2x", null);
        if (imageType == 3) {
            selfieImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark));
            selfiePath = Uri.parse(path.getPath()).toString();
        }
        updateNextButton();
    }

    /**
     * Swaps the fragment into the container. Only when the flag is true is the transaction added
     * to the back stack, under the tag. Any exception from commit is printed and ignored.
     */
    private void replaceFragment(Fragment fragment, int containerViewId, boolean shouldAddToBackStack, String tag) {
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(containerViewId, fragment);
            if (shouldAddToBackStack) {
                fragmentTransaction.addToBackStack(tag);
            }
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives each text field an input filter from CryptoUtils and a focus listener that runs
     * validateField, and makes the keyboard's Done action recompute the Next button for every
     * field.
     */
    private void setupEditTextCallbacks() {
        nameLayout.getEditText().setFilters(new InputFilter[]{CryptoUtils.NAME_FILTER});
        nameLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                Log.d(TAG, "setupEditTextCallbacks1");
                // The focused flag is ignored, so validation runs both when the field gains focus
                // and when it loses it.
                validateField(nameLayout);
            }
        });

        accountHolderLayout.getEditText().setFilters(new InputFilter[]{CryptoUtils.NAME_FILTER});
        accountHolderLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                Log.d(TAG, "setupEditTextCallbacks1");
                validateField(accountHolderLayout);
            }
        });

        emailLayout.getEditText().setFilters(new InputFilter[]{CryptoUtils.TEXT_INPUT_FILTER});
        emailLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                Log.d(TAG, "setupEditTextCallbacks1");
                validateField(emailLayout);
            }
        });

        accountNumberLayout.getEditText().setFilters(new InputFilter[]{CryptoUtils.DIGITS_FILTER});
        accountNumberLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                Log.d(TAG, "setupEditTextCallbacks1");
                validateField(accountNumberLayout);
            }
        });

        employeeIdLayout.getEditText().setFilters(new InputFilter[]{CryptoUtils.TEXT_INPUT_FILTER});
        employeeIdLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                Log.d(TAG, "setupEditTextCallbacks1");
                validateField(employeeIdLayout);
            }
        });

        nicLayout.getEditText().setFilters(new InputFilter[]{CryptoUtils.TEXT_INPUT_FILTER});
        nicLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                validateField(nicLayout);
            }
        });

        //Listeners for Submit button
        nameLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Log.d(TAG, "validateDataFields1");
                    updateNextButton();
                }
                // Returning false leaves the Done action unconsumed, so the editor's default
                // handling still runs after the button update.
                return false;
            }
        });
        accountHolderLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Log.d(TAG, "validateDataFields1");
                    updateNextButton();
                }
                return false;
            }
        });

        emailLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Log.d(TAG, "validateDataFields1");
                    updateNextButton();
                }
                return false;
            }
        });
        accountNumberLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Log.d(TAG, "validateDataFields1");
                    updateNextButton();
                }
                return false;
            }
        });
        employeeIdLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Log.d(TAG, "validateDataFields1");
                    updateNextButton();
                }
                return false;
            }
        });
        nicLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Log.d(TAG, "validateDataFields1");
                    updateNextButton();
                }
                return false;
            }
        });
    }

    /**
     * Opens PaymentResultActivity with fixed "-2011" action and product type, passing message as
     * accountOrMobileNumber and asking it to return to the dashboard. This activity finishes right
     * after starting it, so the result screen takes its place in the task.
     */
    private void openPaymentResult(boolean isSuccess, String title, String message, String errorcode, boolean isPrepaid, Object data) {
        Intent paymentResultIntent = new Intent(this, PaymentResultActivity.class);
        paymentResultIntent.putExtra("SUCCESS", isSuccess);
        paymentResultIntent.putExtra("action", "-2011");
        paymentResultIntent.putExtra("transactionId", "");
        paymentResultIntent.putExtra("accountOrMobileNumber", message);
        paymentResultIntent.putExtra("productType", "-2011");
        paymentResultIntent.putExtra("shouldSaveContact", isPrepaid);
        paymentResultIntent.putExtra("goBackToDashboard", true);
        startActivityForResult(paymentResultIntent, 65);
        finish();
    }

    /**
     * Runs every field validator without short-circuiting, so each field's error display is
     * refreshed even after one has failed; the bank counts as valid only once one has been picked.
     */
    private boolean validateAllFields() {
        boolean fieldsValid = true;

        boolean nameValid = validateField(nameLayout);
        boolean employeeIdValid = validateField(employeeIdLayout);
        boolean nicValid = validateField(nicLayout);
        boolean bankValid = (selectedBank == null) ? false : true;
        boolean accountNumberValid = validateField(accountNumberLayout);
        boolean emailValid = validateField(emailLayout);
        boolean accountHolderValid = validateField(accountHolderLayout);

        // For example, all text fields valid but no bank selected gives false.
        fieldsValid = nameValid && nicValid && bankValid && employeeIdValid && accountNumberValid && emailValid && accountHolderValid;

        return fieldsValid;
    }

    /**
     * Checks one field by comparing the layout reference against each known field and applies its
     * rule. Empty input always fails and calls showFieldError with a null message; other failures
     * pass a message string. A valid field also calls showFieldError with a null message on its
     * error frame. An unrecognised layout returns true without touching the UI.
     */
    private boolean validateField(final TextInputLayout field) {

        boolean fieldValid = false;

        LinearLayout errorFrame = null;

        if (field == nameLayout) {
            // Length must be 4 to 49 characters: "Anna" (4) passes, "Ann" (3) fails with
            // invalid_name, and 50 characters also fails.
            boolean fieldLenCheck = ((field.getEditText().getText().length() > 3) && (field.getEditText().getText().length() < 50));

            if (!fieldLenCheck) {
                if (field.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(field, null, nameErrorLayout, this);
                    fieldValid = false;
                    return fieldValid;
                } else {
                    CryptoUtils.showFieldError(field, getString(R.string.invalid_name), nameErrorLayout, this);
                    fieldValid = false;
                    return fieldValid;
                }
            }
            errorFrame = nameErrorLayout;
            fieldValid = true;
        } else if (field == accountHolderLayout) {
            boolean fieldLenCheck = ((field.getEditText().getText().length() > 3) && (field.getEditText().getText().length() < 50));

            if (!fieldLenCheck) {
                if (field.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(field, null, accountHolderErrorLayout, this);
                    fieldValid = false;
                    return fieldValid;
                } else {
                    CryptoUtils.showFieldError(field, getString(R.string.invalid_name), accountHolderErrorLayout, this);
                    fieldValid = false;
                    return fieldValid;
                }
            }
            errorFrame = accountHolderErrorLayout;
            fieldValid = true;
        } else if (field == employeeIdLayout) {
            if (field.getEditText().getText().length() > 0) {
                errorFrame = employeeIdErrorLayout;
                fieldValid = true;
            } else {
                CryptoUtils.showFieldError(field, null, employeeIdErrorLayout, this);
                fieldValid = false;
                return fieldValid;
            }
        } else if (field == emailLayout) {
            if (field.getEditText().getText().length() > 0) {
                errorFrame = emailErrorLayout;
                fieldValid = true;
            } else {
                CryptoUtils.showFieldError(field, null, emailErrorLayout, this);
                fieldValid = false;
                return fieldValid;
            }
        } else if (field == accountNumberLayout) {
            if (field.getEditText().getText().length() > 0) {
                errorFrame = accountNumberErrorLayout;
                fieldValid = true;
            } else {
                CryptoUtils.showFieldError(field, null, accountNumberErrorLayout, this);
                fieldValid = false;
                return fieldValid;
            }
        } else if (field == nicLayout) {
            if (field.getEditText().getText().length() > 0) {
                // Non-empty NIC text must also pass CryptoUtils.isValidNic, otherwise the
                // invalid_nic message is shown.
                if (CryptoUtils.isValidNic(field.getEditText().getText().toString())) {
                    errorFrame = nicErrorLayout;
                    fieldValid = true;
                } else {
                    CryptoUtils.showFieldError(field, getString(R.string.invalid_nic), nicErrorLayout, this);
                    fieldValid = false;
                    return fieldValid;
                }
            } else {
                CryptoUtils.showFieldError(field, null, nicErrorLayout, this);
                fieldValid = false;
                return fieldValid;
            }
        } else {
            return true;
        }
        CryptoUtils.showFieldError(field, null, errorFrame, this);
        return fieldValid;
    }

    @Override
    public void onProceed() {
        this.takePhotoWithPermission(photoLauncher);
    }

    public void requestCameraImage() {
        // Records the source before the permission flow because the request result re-enters
        // handleImagePermissions and reads this field to decide what to open.
        pendingImageSource = 1;  // Camera: 1 Gallery: 2
        handleImagePermissions();
    }

    public void requestGalleryImage() {
        pendingImageSource = 2;  // Camera: 1 Gallery: 2
        handleImagePermissions();
    }

    @Override
    public void setTabSelected(boolean isSelected) {

    }

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity starts; results go to onSelectBankResult.
     */
    ActivityResultLauncher<Intent> selectBankLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onSelectBankResult(result)

    );

    /**
     * Same registration rule as above; every result goes to onCameraResult.
     */
    ActivityResultLauncher<Intent> photoLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onCameraResult(result)
    );


    @Override
    public void onGallerySelected() {
        requestGalleryImage();
    }

    @Override
    public void onCameraSelected() {
        requestCameraImage();
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean isVisible) {
        updateNextButton();
    }

    /**
     * Shows a non-cancelable two-button dialog; the positive button calls onConfirm and then
     * dismisses, the negative button dismisses and then calls onCancel. Each call replaces the
     * stored builder and dialog.
     */
    protected void showPermissionDialog(Context context, String title, String message, String positiveButtonText, ConfirmListener confirmListener) {

        alertBuilder = new AlertDialog.Builder(context);
        if (title != null) {
            alertBuilder.setTitle(title);
        }

        alertBuilder.setMessage(message).setCancelable(false).setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                confirmListener.onConfirm();
                dialog.cancel();
            }
        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                confirmListener.onCancel();
            }
        });

        alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    @Override
    public void onBackClicked() {
        if (requestId.equalsIgnoreCase("") == false) {
            Intent dashboardActivityIntent = new Intent(this, DashboardActivity.class);
            startActivity(dashboardActivityIntent);
        } else {
            setResult(RESULT_OK);
        }

        this.finish();
    }

    @Override
    public void onCancel() {
        this.hideKeyboardFromFocus(this);
    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onNotificationsUpdated() {
        String allNotifications = preferences.getString("in_app_notifications", "");

        int validNotificationsCount = 0;

        // The length guard matters because splitting an empty string in Java yields one empty
        // element, which would count as 1.
        if (allNotifications.length() > 0) {
            validNotificationsCount = allNotifications.split("\n \n").length;
        }

        if (drawerPlaceholder != null) {
            drawerPlaceholder.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            DrawerNotificationItem drawerNotificationItem = new DrawerNotificationItem(this, 8, this, validNotificationsCount);
            drawerPlaceholder.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, drawerNotificationItem);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if ((requestCode == 101 || requestCode == 102) && resultCode == RESULT_OK) {

            Uri tempUri = data.getData();
            Log.d(TAG, "Checker: " + tempUri);

            String path = "";

            // Content URIs are copied into private storage so a real file path exists; any other
            // URI is resolved by UriPathUtils.
            if (tempUri.toString().contains("content://")) {
                path = copyContentUriToFile(this, tempUri);
            } else {
                path = FilePathUtils.getFilePath(this, tempUri);

            }

            if (imageType == 3) {
                selfieImageView.setVisibility(View.VISIBLE);
                selfieImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_new_verified));
                // Only request 102 replaces selfiePath; request 101 just shows the verified icon.
                if (requestCode == 102 && path != null) {
                    selfiePath = path;
                }
            }
            updateNextButton();
        }

        if (requestCode == 1 && resultCode == RESULT_OK) {
            String name = data.getStringExtra("VALUE");
            nameLayout.getEditText().setText(name);
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            String nicNo = data.getStringExtra("VALUE");
            nicLayout.getEditText().setText(nicNo);
        } else if (requestCode == 3 && resultCode == RESULT_OK) {
            data.getStringExtra("VALUE");
        }
        // Camera image
        else if (requestCode == 17) {
            if (resultCode == RESULT_OK) {
                this.processCameraImage(data);
            }
        }
        // Gallery image
        else if (requestCode == 18) {
            if (resultCode == RESULT_OK) {
                this.processGalleryImage(data);
            }
        } else if (requestCode == 11) {
            // Merges the returned extras into this activity's own intent, so later getIntent()
            // reads see them.
            if (resultCode == RESULT_OK) {
                Intent intent = getIntent();
                intent.putExtras(data.getExtras());
            }
        }
        updateNextButton();
    }

    @Override
    public void onBackPressed() {
        if (requestId.equalsIgnoreCase("") == false) {
            Intent dashboardActivityIntent = new Intent(this, DashboardActivity.class);
            startActivity(dashboardActivityIntent);
        } else {
            setResult(RESULT_OK);
        }
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ewa_register);

        if (getIntent().getExtras() != null) {
            // When the preference is missing or is not a JSON object with a requestId, the
            // exception is swallowed and requestId stays empty.
            try {
                String deepLinkData = preferences.getString("EWA_DEEPLINK_DATA", "");

                JSONObject jsonObject = new JSONObject(deepLinkData);
                requestId = jsonObject.getString("requestId");
                // Removing the key with a synchronous commit means the deep-link data is used once
                // only.
                preferencesEditor.remove("EWA_DEEPLINK_DATA");
                preferencesEditor.commit();
                Log.d(TAG, "requestId: " + requestId);
            } catch (Exception e) {
            }
        }

        bankDetailsTextView = findViewById(R.id.tvBankAccountDetails);
        selectBankLayout = findViewById(R.id.rlBackAccount);
        accountHolderLayout = findViewById(R.id.tilEtAccountHoldersName);
        accountHolderErrorLayout = findViewById(R.id.llError3);
        emailDomainTextView = findViewById(R.id.tvEmailDomain);
        termsCheckBox = findViewById(R.id.checkbox);

        selectBankLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent selectBankIntent = new Intent(EWARegisterActivity.this, SelectBankActivity.class);
                // Passes the current selection under the same "DATA" key that onSelectBankResult
                // reads back.
                selectBankIntent.putExtra("DATA", selectedBank);
                selectBankLauncher.launch(selectBankIntent);
            }
        });
        termsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                updateNextButton();
            }
        });

        logoImageView = findViewById(R.id.ivLogo);

        emailLayout = findViewById(R.id.tilEtEmail);
        emailErrorLayout = findViewById(R.id.llError7);

        accountNumberLayout = findViewById(R.id.tilEtAccountNumber);
        accountNumberErrorLayout = findViewById(R.id.llError5);

        employeeIdLayout = findViewById(R.id.tilEtEmployeeId);
        employeeIdErrorLayout = findViewById(R.id.llError6);

        nameLayout = findViewById(R.id.tilEtName);
        nicLayout = findViewById(R.id.tilEtNIC);

        nameErrorLayout = findViewById(R.id.llError1);
        nicErrorLayout = findViewById(R.id.llError2);

        selfieLayout = findViewById(R.id.llSelfieMain);

        uploadSelfieLayout = findViewById(R.id.rlUploadSelfie);
        selfieImageView = findViewById(R.id.ivSelfie);
        // The selfie image stays hidden until a capture or pick succeeds.
        selfieImageView.setVisibility(View.GONE);

        nextButton = findViewById(R.id.btnNext);

        drawerPlaceholder = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);


        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);


        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");

        setupNavigationDrawer(drawerPlaceholder, drawerLayout);

        hideKeyboardFromFocus(this);

        String name = preferences.getString(AppConstants.USER_LOAN_FULL_NAME, "");
        String nicNumber = preferences.getString(AppConstants.USER_LOAN_NIC, "");

        // Prefills NIC and name from the stored loan profile, skipping both empty values and the
        // literal text "null".
        if ((nicNumber.equalsIgnoreCase("") == false) && (!nicNumber.equalsIgnoreCase("null"))) {
            nicLayout.getEditText().setText(nicNumber);
        }
        if ((name.equalsIgnoreCase("") == false) && (!name.equalsIgnoreCase("null"))) {
            nameLayout.getEditText().setText(name);
        }

        uploadSelfieLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks this capture as a selfie so the image handlers update selfiePath and the
                // selfie view.
                imageType = 3;
                // Keyboard is hidden and focus cleared before capture so pending focus validation
                // runs now.
                hideKeyboardFromFocus(EWARegisterActivity.this);
                clearFieldFocus();
                takePhotoWithPermission(photoLauncher);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uploads whatever selfiePath holds; the button is only enabled while it is
                // non-empty.
                uploadImage(selfiePath);
            }
        });

        setKeyboardVisibilityListener(this);
        setupEditTextCallbacks();
        // Sets the initial Next state after all listeners are attached; with empty fields it
        // starts disabled.
        updateNextButton();
        Log.d(TAG, "uniqueId: " + requestId);


        // The loader stays up until the SearchResult event arrives; with no deep link the job
        // receives an empty requestId.
        showLoading();
        jobManager.addJobInBackground(new FetchEwaCompanyDetailsJob(requestId));
    }

    /**
     * Filled only by a successful company details result; its company id is sent with the
     * registration.
     */
    private CompanyDetails companyDetails;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetEWACompanyDetailsFromIdWebJobCompletedEvent(SearchResult searchResult) {
        hideLoading();
        if (searchResult.getQuery().equalsIgnoreCase(AppConstants.SUCCESS)) {
            companyDetails = searchResult.getResult();
            if (companyDetails != null) {
                emailDomainTextView.setText(companyDetails.getEmailDomain());
            }

            if ((companyDetails != null) && (companyDetails.getLogoImage() != null) && (companyDetails.getLogoImage().equalsIgnoreCase("") == false)) {
                // Logo URL is BASE_URL, then the GET_PROFILE_IMAGE path, then the logo value from
                // the company details.
                String url = AppConstants.BASE_URL + AppConstants.GET_PROFILE_IMAGE + companyDetails.getLogoImage();
                Log.d(TAG, "url: " + url);
                // The request carries the stored access token as the Authorization header so the
                // logo download is authorised like other API calls.
                GlideUrl imageRequest = new GlideUrl(url, new LazyHeaders.Builder().addHeader(AppConstants.AUTHORIZATION, preferences.getString(AppConstants.ACCESS_TOKEN, "")).build());
                CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(this);
                // A small spinning drawable is the placeholder while Glide loads the logo.
                circularProgressDrawable.setStrokeWidth(8f);
                circularProgressDrawable.setCenterRadius(10f);
                circularProgressDrawable.start();
                Glide.with(this).load(imageRequest).apply(new RequestOptions().placeholder(circularProgressDrawable)).into(logoImageView);
            } else {
                logoImageView.setVisibility(View.VISIBLE);
                logoImageView.setImageDrawable(getResources().getDrawable(R.drawable.default_product_image));
            }

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoanImageUploadWebJobCompletedEvent(LoanImageUploadEvent loanImageUploadEvent) {
        // A null status and any status other than SUCCESS both count as failure.
        if ((loanImageUploadEvent.getStatus() == null) || ((loanImageUploadEvent.getStatus() != null) && !loanImageUploadEvent.getStatus().equalsIgnoreCase(AppConstants.SUCCESS))) {
            hideLoading();
            showSnackbar(selfieLayout, getResources().getString(R.string.image_upload_failed));
        } else if (companyDetails == null) {
            hideLoading();
            showSnackbar(selfieLayout, getString(R.string.default_error_message));
        } else {
            // Keeps the loader visible on success and queues registration with name, employee id,
            // NIC, bank id, account number, company id, image URL and email in that order;
            // onPostEWARegistrationWebJobCompletedEvent hides it.
            uploadedImageUrl = loanImageUploadEvent.getImageName();
            jobManager.addJobInBackground(new RegisterEwaJob(nameLayout.getEditText().getText().toString(),
                    employeeIdLayout.getEditText().getText().toString(),
                    nicLayout.getEditText().getText().toString(),
                    "" + selectedBank.getId(),
                    accountNumberLayout.getEditText().getText().toString(),
                    "" + companyDetails.getCompanyId(),
                    uploadedImageUrl,
                    emailLayout.getEditText().getText().toString()));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostEWARegistrationWebJobCompletedEvent(KeyValueText ewaRegistrationResponse) {
        hideLoading();
        if (ewaRegistrationResponse.getKey().equalsIgnoreCase(AppConstants.SUCCESS)) {
            openPaymentResult(true, "", "", "", false, null);
        } else {
            // The null check comes first so equalsIgnoreCase is never called on null; null, empty
            // and the text "null" all fall back to the default error message.
            if ((ewaRegistrationResponse.getValue() == null) || (ewaRegistrationResponse.getValue().equalsIgnoreCase(""))||ewaRegistrationResponse.getValue().equalsIgnoreCase("null")) {
                showErrorDialog(this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
            } else {
                showErrorDialog(this, null, ewaRegistrationResponse.getValue(), getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,
                permissions,
                grantResults);
        String positiveButtonText = "";
        String negativeButtonText = "";
        String message = "";
        String title = "";
        switch (requestCode) {
            case 10:
                if (grantResults.length > 0
                        && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {

                    this.handleImagePermissions();
                } else {

                    boolean showRationale = permissions.length == 0 ||
                            shouldShowRequestPermissionRationale(
                                    permissions[0]);

                    if (showRationale) {
                        return;
                    } else {
                        title = this.getString(R.string.permission_required);
                        message = this.getString(
                                R.string.allow_gallery);

                        positiveButtonText = this.getString(R.string.go_to_settings);
                        negativeButtonText = this.getString(R.string.cancel);

                        DialogCallback dialogCallback = new DialogCallback() {
                            @Override
                            public void onPositiveClick() {
                                startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 19);
                            }

                            @Override
                            public void onNegativeClick() {
                            }
                        };

                        showErrorDialog(this, title, message, positiveButtonText, negativeButtonText, dialogCallback, false, 0, false, 0, false);
                    }
                }
                break;

            case 9:
                if (grantResults.length > 0
                        && PermissionUtils.hasPermissions(this, permissions)) {
                    this.handleImagePermissions();
                } else {

                    boolean showRationale = permissions.length == 0 ||
                            shouldShowRequestPermissionRationale(
                                    permissions[0]);

                    if (showRationale) {
                        return;
                    } else {
                        positiveButtonText = this.getString(R.string.go_to_settings);
                        negativeButtonText = this.getString(R.string.cancel);
                        title = this.getString(R.string.permission_required);
                        message = this.getString(
                                R.string.camera_permissions);


                        DialogCallback dialogCallback = new DialogCallback() {
                            @Override
                            public void onPositiveClick() {
                                startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 19);
                            }

                            @Override
                            public void onNegativeClick() {
                            }
                        };
                        showErrorDialog(this, title, message, positiveButtonText, negativeButtonText, dialogCallback, false, 0, false, 0, false);
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            EventBus.getDefault().register(this);
        } catch (Throwable throwable) {

        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
