/*
 * Runs the user profile screen. It loads the profile, shows it and keeps the user's name, email,
 * phone, picture, security option, auto sign-out time, language and job list in step with the
 * server. Each server call is a job object handed to jobManager after a network check. The result
 * comes back as an event object to one of the @Subscribe handler methods, which updates views and
 * SharedPreferences and often calls loadProfile again. The fields ignoreChanges, securityOption,
 * savedName, savedEmail, selectedJob and imageSource are shared between the click listeners, the
 * dialog callbacks and these handlers. Because of that, the order in which they are set matters.
 */
package com.zenvinix.mobile.activity;

import app.adapters.JobAdapter;
import app.callback.DrawerHeaderView;
import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.config.CircleBitmapDrawable;
import app.config.CryptoUtils;
import app.config.FilePathUtils;
import app.config.PermissionUtils;
import app.dialog.DrawerMenuFragment;
import app.dialog.EnterPasswordDialogFragment;
import app.dialog.ImageCaptureMethodDialog;
import app.events.ImageUploadEvent;
import app.events.JsonTitle;
import app.events.NamedItemList;
import app.events.PasswordSetEvent;
import app.events.PayloadLabel;
import app.events.SecurityOptionEvent;
import app.events.SimpleLabel;
import app.jobs.GetUserJobsJob;
import app.jobs.LowerSecurityOptionJob;
import app.jobs.ProfileDeleteJob;
import app.jobs.ProfileJob;
import app.jobs.SetPasswordEmailJob;
import app.jobs.UpdateProfileJob;
import app.jobs.UploadProfileImageJob;
import app.model.ProfileInfo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.google.android.material.textfield.TextInputLayout;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import io.branch.referral.util.LinkProperties;

import listeners.ConfirmListener;
import listeners.DialogCallback;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

import org.greenrobot.eventbus.Subscribe;

/**
 * Acts as the listener for the drawer menu, the image-source dialog, tab selection, the
 * password-entry dialog and keyboard visibility. All of these callbacks are implemented below and
 * feed the same shared fields.
 */
public class ProfileActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, ImageCaptureMethodDialog.ImageSourceListener, BaseActivity.TabSelectionListener, EnterPasswordDialogFragment.OnEnterPasswordInteractionListener, BaseActivity.KeyboardVisibilityListener {
    /**
     * Holds 1 when the password option is in effect and 0 for the phone-default option. It is set
     * from the profile payload and changed by the radio listener and the event handlers.
     */
    private int securityOption = 0;
    private AppCompatImageView emailVerifiedImage;
    /**
     * Set only by the job adapter's click callback, just before the delete panel is shown. The
     * delete-confirm button then reads its id, so it is non-null whenever that panel is visible.
     */
    private ProfileInfo selectedJob;
    private RecyclerView jobsRecyclerView;
    private JobAdapter jobsAdapter;
    private CustomFontButton deleteJobConfirmButton;
    private CustomFontButton deleteJobCancelButton;
    private RelativeLayout deleteJobLayout;
    private RelativeLayout addJobLayout;
    /**
     * Last name and email received from the server. validateField compares the edited text against
     * them, ignoring case, and sends an update only when they differ.
     */
    private String savedName = "";
    private String savedEmail = "";
    /**
     * Set true around radio changes made in code, so the securityGroup listener returns early.
     * Without it, those changes would start the password activity or open the password dialog. It
     * also stays true for the whole profile-response handler.
     */
    private Boolean ignoreChanges = false;
    private RadioGroup autoLogoutGroup;
    private RadioButton neverRadio;
    private RadioButton tenMinuteRadio;
    private RadioButton thirtyMinuteRadio;
    private RadioGroup securityGroup;
    private RadioButton passwordRadio;
    private RadioButton phoneDefaultRadio;

    private LinearLayout changePasswordLayout;
    private TextInputLayout emailInputLayout;
    private ProgressBar progressBar;
    private AppCompatImageView emailEditIcon;
    private AlertDialog.Builder alertBuilder;
    private AlertDialog alertDialog;
    private LinearLayout nameErrorLayout;
    private LinearLayout emailErrorLayout;
    private TextInputLayout nameInputLayout;
    /**
     * Copied from the profile payload. Together they decide whether choosing the password radio
     * sends a level-up job at once, opens the set-password screen, or just snaps back to phone
     * default.
     */
    private boolean userEnteredPassword = false;
    private boolean emailVerified = false;

    /**
     * Request code for SetAccountPasswordAndEmailActivity. A RESULT_OK for it in onActivityResult
     * reloads the profile.
     */
    private final int setPasswordRequestCode = 74;
    private PlaceHolderView drawerPlaceHolder;
    private DrawerLayout drawerLayout;
    /**
     * Holds the most recent circular drawable placed on userImageView from a camera or gallery
     * result.
     */
    private CircleBitmapDrawable bitmapDrawable;
    private int pageIndex;
    private boolean drawerEnabled;
    private String imagePath;
    private AppCompatImageView userImageView;
    private TextView verifyEmailText;

    /**
     * Starts the system camera with request code 1. onActivityResult sends the returned intent to
     * handleCameraResult.
     */
    private void launchCamera() {
        Intent cameraIntent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(cameraIntent, 1);
    }


    /**
     * Holds 1 for camera and 2 for gallery. It stays 0 until one of the two pickers below runs, so
     * the request-code-3 branch of onActivityResult does nothing before that.
     */
    private int imageSource;

    /**
     * Records the camera as the source before checking permissions. A later re-check after a
     * permission grant or return from settings then goes down the same branch.
     */
    public void launchCameraFromSource() {
        imageSource = 1;
        checkPermissionsAndPickImage();
    }

    public void pickImageFromGallery() {
        imageSource = 2;
        checkPermissionsAndPickImage();
    }

    /**
     * Has three outcomes per source: launch straight away when granted, show a go-to-settings
     * dialog when the system says a rationale should be shown, and otherwise issue a runtime
     * permission request.
     */
    private void checkPermissionsAndPickImage() {
        if (imageSource == 1) { // Camera
            String[] cameraPermissions = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
            };
            // The camera path needs both permissions in the array. If either one is missing, the
            // flow falls through to the rationale or request branch.
            if (PermissionUtils.hasPermissions(ProfileActivity.this, cameraPermissions)) {
                launchCamera();
            } else {
                // Check if permission rationale should be shown (user denied before)
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) ||
                        shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // User denied previously, but didn't check "Don't ask again"
                    String title = getString(R.string.permission_required);
                    boolean shouldAsk1 = shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
                    boolean shouldAsk2 = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    String message = getString(R.string.allow_both_permisions);
                    String positiveText = getString(R.string.go_to_settings);
                    // The positive button leads to openAppSettings. Cancelling does nothing, so no
                    // picker opens until the user starts again.
                    showConfirmationDialog(ProfileActivity.this, title, message,
                            positiveText, new ConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    openAppSettings();
                                }

                                @Override
                                public void onCancel() {
                                    // User dismissed the dialog
                                }
                            });
                } else {
                    // First time requesting or user selected "Don't ask again"
                    PermissionUtils.requestPermissions(ProfileActivity.this, cameraPermissions, 4);
                }
            }
        } else { // Gallery
            // The gallery path needs only the storage write permission, unlike the camera path.
            if (PermissionUtils.hasPermission(ProfileActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                openGallery();
            } else {
                // Check if permission rationale should be shown (user denied before)
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // User denied previously, but didn't check "Don't ask again"
                    String title = getString(R.string.permission_required);
                    String message = getString(R.string.allow_gallery);
                    String positiveText = getString(R.string.go_to_settings);
                    showConfirmationDialog(ProfileActivity.this, title, message,
                            positiveText, new ConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    openAppSettings();
                                }

                                @Override
                                public void onCancel() {
                                    // User dismissed the dialog
                                }
                            });
                } else {
                    // First time requesting or user selected "Don't ask again"
                    String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    // Asks for the single storage permission under request code 5.
                    PermissionUtils.requestPermissions(ProfileActivity.this, storagePermissions, 5);
                }
            }
        }
    }

    /**
     * Hides only the inline progressBar used by loadProfile. The separate loading indicator from
     * showLoading is controlled by hideLoading.
     */
    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Opens a chooser for any image type under request code 2. The chosen item comes back to
     * handleGalleryResult.
     */
    private void openGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select File"),2);
    }


    private TextView phoneNumberText;
    private TextView languageText;

    private LinearLayout languageLayout;
    private LinearLayout manageFavourites;
    private LinearLayout manageBillsFavourites;
    private LinearLayout managePTADebtFavourites;
    private LinearLayout circularPaymentLayout;
    private LinearLayout uploadPaymentSlipLayout;

    private LinearLayout manageSendMoneyFavouritesLayout;


    /**
     * With no network it shows only the no-connection dialog. The jobs list keeps its current
     * contents.
     */
    private void reloadJobs() {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new GetUserJobsJob());
        } else {
            hideLoading();
            showErrorDialog(this, "", getString(R.string.no_internet_connetion), getString(R.string.ok), "", null, false, 0, false, 0, false);
        }
    }

    /**
     * Uses the inline progressBar through showProgress. The profile handler clears it with
     * hideProgress on every outcome, including the JSON-error path.
     */
    private void loadProfile() {
        if (requiresNetwork()) {
            showProgress();
            jobManager.addJobInBackground(new ProfileJob());
        } else {
            hideLoading();
            showErrorDialog(this, "", getString(R.string.no_internet_connetion), getString(R.string.ok), "", null, false, 0, false, 0, false);
        }
    }
    private LinearLayout friendsLayout;
    private LinearLayout myEarningsLayout;
    private RelativeLayout profileImageLayout;
    /**
     * Passed to takePhotoWithPermission when the profile image is tapped. On RESULT_OK it shows
     * the photo at photoPath, copies that path to imagePath and uploads it. Any other result code
     * is ignored.
     */
    ActivityResultLauncher<Intent> imagePickerLauncher =
            registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK) {
                    Log.d(TAG, "launchCameraActivity1: " + result.getResultCode());
                    Log.d(TAG,"launchCameraActivity2: "+result.getData());
                    loadRotatedImage(currentPhotoPath, userImageView);
                    imagePath=currentPhotoPath;
                    uploadProfilePicture(imagePath);
                }
            });


    /**
     * Takes the bitmap from the result's "data" extra and compresses it as JPEG at quality 90. It
     * writes the bytes to a file named by the current millisecond count plus ".jpg" at the
     * external storage root, then shows the bitmap as a circle.
     */
    private void handleCameraResult(Intent data) {
        Bitmap imageBitmap = (Bitmap) data.getExtras().get("data");
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
        String timeStamp = System.currentTimeMillis() + "";
        File cameraFile = new File(Environment.getExternalStorageDirectory().getPath(), timeStamp + ".jpg");
        byte[] imageBytes = outStream.toByteArray();
        String imageData = Base64.encodeToString(imageBytes, Base64.DEFAULT);

        // A failure to create or write the file is only printed. The preview below is still set
        // from the in-memory bitmap.
        try {
            FileOutputStream fo;
            cameraFile.createNewFile();
            fo = new FileOutputStream(cameraFile);
            try {
                fo.write(outStream.toByteArray());
            } finally {
                fo.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Uri tempUri = Uri.fromFile(cameraFile);
        bitmapDrawable = new CircleBitmapDrawable(imageBitmap);
        userImageView.setImageDrawable(bitmapDrawable);
    }

    /**
     * Resolves the picked Uri to a file path and decodes a downsampled bitmap. It re-encodes that
     * bitmap as JPEG at quality 70 and shows it only when the encoded bytes fit the size limit.
     */
    private void handleGalleryResult(Intent data) {
        Uri selectedImageUri = data.getData();
        final String selectedImagePath = FilePathUtils.getFilePath(ProfileActivity.this, selectedImageUri);
        Uri.fromFile(new File(selectedImagePath)).getPath();

        // First pass decodes only the bounds, filling outWidth and outHeight without allocating
        // pixels, so the sample size can be chosen before the real decode.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(selectedImagePath, options);
        final int REQUIRED_SIZE = 200;
        int scale = 1;
        // Doubles scale while both halved dimensions stay at least 200. For a 1600x1200 image,
        // 800x600 gives 2, 400x300 gives 4, and at 200x150 the height fails, so scale is 4 and the
        // decode is about 400x300.
        while (options.outWidth / scale / 2 >= REQUIRED_SIZE
                && options.outHeight / scale / 2 >= REQUIRED_SIZE) {

            scale *= 2;
        }
        options.inSampleSize = scale;
        options.inJustDecodeBounds = false;
        Bitmap yourSelectedImage = BitmapFactory.decodeFile(selectedImagePath, options);

        final ByteArrayOutputStream fos = new ByteArrayOutputStream();
        // The size limit is applied to these re-encoded quality-70 bytes, not to the file the user
        // picked.
        yourSelectedImage.compress(Bitmap.CompressFormat.JPEG, 70, fos);
        byte[] imageBytes = fos.toByteArray();
        long lengthInBytes = imageBytes.length;

        String imageData = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        // The decoded bitmap is added to MediaStore with the title "r2x" before the size check, so
        // this happens even when the image is then rejected.
        MediaStore.Images.Media.insertImage(getContentResolver(), yourSelectedImage, "r2x", null);
        // The limit is 1024*40 = 40960 bytes. A larger encoding leaves the old picture in place
        // and shows the error dialog instead.
        if (lengthInBytes <= 1024*40) {
            bitmapDrawable = new CircleBitmapDrawable(yourSelectedImage);
            userImageView.setImageDrawable(bitmapDrawable);
        } else {
            showErrorDialog(ProfileActivity.this, "", "Oops, Image Size more than 4MB", getString(R.string.ok), "", null, false, 0, false, 0, false);
        }
    }

    /**
     * Puts the given fragment into containerId inside one transaction, on the back stack only when
     * addToBackStack is true. Any exception is printed and swallowed, so a failed replacement
     * leaves the container unchanged.
     */
    private void replaceFragment(Fragment fragment, int containerId, boolean addToBackStack, String tag) {
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(containerId, fragment);
            if (addToBackStack) {
                fragmentTransaction.addToBackStack(tag);
            }
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds and shows a two-button dialog. It keeps the builder and dialog in fields, so each
     * call replaces the previous references. A null title is simply left unset.
     */
    protected void showConfirmationDialog(Context context, String title, String message, String positiveBtnText, final ConfirmListener listener) {
        alertBuilder = new AlertDialog.Builder(context);

        if (title != null) {
            alertBuilder.setTitle(title);
        }
        alertBuilder.setMessage(message).setCancelable(false).setPositiveButton(positiveBtnText, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // On confirm, the listener runs before the dialog is cancelled.
                listener.onConfirm();
                dialog.cancel();
            }
        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // On cancel the order is reversed: the dialog is dismissed first, then the
                // listener runs.
                dialog.cancel();
                listener.onCancel();
            }
        });
        alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void setTabSelected(boolean selected) {

    }

    private DrawerMenuFragment drawerMenuFragment;

    @Override
    public void onDrawerClicked() {
        // Acts on the drawer at the right-hand edge, the same gravity closeDrawer uses.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Counts the stored in-app notifications and rebuilds the drawer item at
     * AppConstants.DRAWER_NOTIFICATION_POSITION with that count.
     */
    @Override
    public void onNotificationsUpdated() {
        String notificationsEncoded = preferences.getString("in_app_notifications", "");
        int count = 0;
        if (notificationsEncoded.length() > 0) {
            String notificationsDecoded = notificationsEncoded;
            // Entries are separated by newline, space, newline. A stored string holding two such
            // separators gives a count of 3. An empty string skips the split and leaves the count
            // at 0.
            String[] messages = notificationsDecoded.split("\n \n");
            count = messages.length;
        }

        // The guard covers calls that arrive before onCreate has looked up the drawer view.
        if (drawerPlaceHolder != null) {
            drawerPlaceHolder.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerPlaceHolder.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, count));
        }
    }

    @Override
    public void onPasswordEntered(String password, Boolean fromSettings) {
        hideKeyboardFromFocus(ProfileActivity.this);
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new LowerSecurityOptionJob(password));
        } else {
            showErrorDialog(this, "", getString(R.string.no_internet_connetion), getString(R.string.ok), "", null, false, 0, false, 0, false);
        }
    }

    @Override
    public void onPasswordCancelled(Boolean fromSettings) {
        ignoreChanges = true;
        securityOption = 1;
        passwordRadio.setChecked(true);
        ignoreChanges = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        closeDrawer();
        hideKeyboardFromFocus(ProfileActivity.this);
        // Turns the returned Uri into a string, decodes it through downloadBitmap, shows it, and
        // uploads the Uri's path as the profile picture.
        if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                Uri selectedImageUri = data.getData();
                Bitmap bitmap = downloadBitmap(selectedImageUri.toString());
                userImageView.setImageBitmap(bitmap);
                imagePath = selectedImageUri.getPath();
                uploadProfilePicture(imagePath);
            }
        }
        // Result from AddNewJobActivity, started by the add-job row. Success refreshes the jobs
        // list.
        if (requestCode == 351) {
            if (resultCode == RESULT_OK) {
                reloadJobs();
            }
        }
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                handleCameraResult(data);
            }

        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                handleGalleryResult(data);
            }
        }else if (requestCode == 3) {
            if(imageSource == 1 || imageSource == 2){
                checkPermissionsAndPickImage();
            }
        } else if (requestCode == 40) {
            if (resultCode == RESULT_OK) {
                loadProfile();
            }
        } else if (requestCode == 41) {

            // Code 41 comes back from UpdateLanguageActivity. The stored language defaults to 15,
            // shown as English; 16 shows Sinhala and any other value shows Tamil.
            int currentLanguage = preferences.getInt("SELECTED_LANGUAGE", 15);



            if (currentLanguage == 15) {
                languageText.setText("English");

            } else if (currentLanguage == 16) {
                languageText.setText("සිංහල");
            } else {
                languageText.setText("தமிழ்");
            }
        } else if (requestCode == setPasswordRequestCode) {
            if (resultCode == RESULT_OK) {
                loadProfile();
            }
        }

    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Wires validation to focus changes and to the keyboard's Done action on both edit fields.
     * Since validateField also sends updates, these listeners are what save edits.
     */
    private void setupFieldListeners() {
        nameInputLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // hasFocus is not checked, so validation, and any resulting update, runs both when
                // the field gains focus and when it loses it.
                validateField(nameInputLayout);
            }
        });

        emailInputLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(emailInputLayout);
            }
        });

        nameInputLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done validates both fields. Returning false lets the default editor action still
                // run.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    validateInputs();
                }
                return false;
            }
        });

        emailInputLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    validateInputs();
                }
                return false;
            }
        });
    }

    /**
     * Both fields are always validated before the results are combined, so both error messages can
     * appear at once.
     */
    private boolean validateInputs() {
        boolean emailIsValid = validateField(emailInputLayout);
        boolean nameIsValid = validateField(nameInputLayout);


        return emailIsValid && nameIsValid;
    }

    /**
     * Checks one field, shows or clears its error, and sends the matching update job when the
     * value is valid and differs from the saved one. It returns true only for a valid value, or
     * for a layout that is neither field.
     */
    private boolean validateField(final TextInputLayout inputLayout) {
        if (inputLayout == nameInputLayout) {
            // A valid name is 1 to 49 characters. Empty clears the error text but still returns
            // false. A length of 50 or more shows invalid_name.
            if (inputLayout.getEditText().getText().length() <= 0 || inputLayout.getEditText().getText().length() >= 50) {
                if (inputLayout.getEditText().getText().length() == 0) {
                    CryptoUtils.showFieldError(inputLayout, null, nameErrorLayout, this);
                } else {
                    CryptoUtils.showFieldError(inputLayout, getString(R.string.invalid_name), nameErrorLayout, this);
                }
                return false;
            } else {
                CryptoUtils.showFieldError(inputLayout, null, nameErrorLayout, this);
                // Sends UpdateProfileJob only when the name changed, ignoring case. Retyping the
                // same name in other capitals sends nothing. The editor then closes.
                if (!savedName.equalsIgnoreCase(nameInputLayout.getEditText().getText().toString())) {
                    savedName = nameInputLayout.getEditText().getText().toString();
                    showLoading();
                    jobManager.addJobInBackground(new UpdateProfileJob(nameInputLayout.getEditText().getText().toString(), ""));
                    setNameEditMode(false);
                }
            }
        } else if (inputLayout == emailInputLayout) {
            // Non-empty text that fails isValidEmail shows invalid_email. Empty text clears the
            // error and returns false. Only a valid, changed address is sent.
            if (inputLayout.getEditText().getText().length() > 0 && !CryptoUtils.isValidEmail(inputLayout.getEditText().getText().toString())) {
                CryptoUtils.showFieldError(inputLayout, getString(R.string.invalid_email), emailErrorLayout, this);
                return false;
            } else if (inputLayout.getEditText().getText().length() == 0) {
                CryptoUtils.showFieldError(inputLayout, null, emailErrorLayout, this);
                return false;
            } else {
                CryptoUtils.showFieldError(inputLayout, null, emailErrorLayout, this);
                if (!savedEmail.equalsIgnoreCase(emailInputLayout.getEditText().getText().toString())) {
                    showLoading();
                    // Sends the new address with -1 as the third argument, unlike the 1 used by
                    // the security radio. Edit mode is set to true here, so the email editor stays
                    // open.
                    jobManager.addJobInBackground(new SetPasswordEmailJob("", emailInputLayout.getEditText().getText().toString(),-1));
                    setEmailEditMode(true);
                }
            }
        }

        return true;
    }

    /**
     * Creates a Branch link with "sms" and "invite" properties and shares an invite link built
     * from it through the system share chooser.
     */
    private void shareInviteLink(){
        LinkProperties linkProperties = CryptoUtils.createLinkProperties("sms", "invite");
        CryptoUtils.createBranchObject(this).generateShortUrl(this, linkProperties, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {
                if (error == null) {
                    // the fourth path segment of the generated link is the invite code
                    String inviteLink = "https://www.app.example/invite/" + url.split("/")[3];
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, inviteLink);
                    startActivity(Intent.createChooser(shareIntent, "Share affiliation link using"));
                } else {
                    // On a link error only hideLoading runs, and nothing is shared.
                    hideLoading();
                }
            }
        });
    }
    private RelativeLayout displayEmailLayout; // displays email address and pen icon
    private LinearLayout editEmailLayout; // the layout consisting of editable email entry field.
    private RelativeLayout fullNameLayout;
    private LinearLayout editNameLayout;
    private CustomFontTextView userNameText;
    private CustomFontTextView emailText;

    /**
     * Switches between the display row and the edit row for email. Editing focuses the field and
     * opens the keyboard; leaving it only clears focus.
     */
    private void setEmailEditMode(boolean isEditable){
        if(isEditable){
            displayEmailLayout.setVisibility(View.GONE);
            editEmailLayout.setVisibility(View.VISIBLE);
            emailInputLayout.getEditText().requestFocus();
            showSoftKeyboard(this,emailInputLayout.getEditText());
        }else{
            displayEmailLayout.setVisibility(View.VISIBLE);
            editEmailLayout.setVisibility(View.GONE);
            emailInputLayout.getEditText().clearFocus();
        }
    }


    /**
     * Same switch for the name rows. Tapping userNameText enters edit mode, and a hidden keyboard
     * or a saved name leaves it.
     */
    private void setNameEditMode(boolean isEditable){
        if(isEditable){
            fullNameLayout.setVisibility(View.GONE);
            editNameLayout.setVisibility(View.VISIBLE);
            nameInputLayout.getEditText().requestFocus();
            showSoftKeyboard(this,nameInputLayout.getEditText());
        }else{
            fullNameLayout.setVisibility(View.VISIBLE);
            editNameLayout.setVisibility(View.GONE);
            nameInputLayout.getEditText().clearFocus();
        }
    }

    /**
     * Showing the delete panel waits 170 ms on the main looper and then swaps it in for the jobs
     * list. Hiding swaps back at once.
     */
    private void setDeleteJobPanelVisibleAnimated(boolean isVisible){
        if(isVisible){

            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                public void run() {

                    deleteJobLayout.setVisibility(View.VISIBLE);
                    jobsRecyclerView.setVisibility(View.GONE);
                }
            }, 170);
        }else{

            deleteJobLayout.setVisibility(View.GONE);
            jobsRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        emailEditIcon = findViewById(R.id.ivEditEmail);
        progressBar = findViewById(R.id.progress);
        emailInputLayout = findViewById(R.id.tilEtEmail);
        nameInputLayout = findViewById(R.id.tilEtName);
        nameErrorLayout = findViewById(R.id.llError1);
        emailErrorLayout = findViewById(R.id.llError2);
        securityGroup = findViewById(R.id.radioGroup);
        passwordRadio = findViewById(R.id.rbPassword);
        phoneDefaultRadio = findViewById(R.id.rbPhoneDef);
        emailVerifiedImage = findViewById(R.id.ivEmailVerified);
        emailVerifiedImage.setImageDrawable(null);

        manageBillsFavourites = findViewById(R.id.llManageBillsFavorites);
        managePTADebtFavourites = findViewById(R.id.llManageMoneyTransferFavourites);
        manageSendMoneyFavouritesLayout = findViewById(R.id.llManageSendMoneyFav);
        circularPaymentLayout = findViewById(R.id.llGetPaid);
        verifyEmailText = findViewById(R.id.tv_verify_email_to_enable_payment_password);
        languageText = findViewById(R.id.language_tv);
        phoneNumberText = findViewById(R.id.numberTv);
        changePasswordLayout = findViewById(R.id.llChangePassword);
        manageFavourites = findViewById(R.id.llManageFavourites);
        friendsLayout = findViewById(R.id.llFriends);
        addJobLayout = findViewById(R.id.rlAddNewJob);
        deleteJobConfirmButton = findViewById(R.id.btnJobDeleteAlertConfirm);
        deleteJobCancelButton = findViewById(R.id.btnJobDeleteAlertCancel);
        deleteJobLayout=findViewById(R.id.rlDeleteJobMain);
        jobsRecyclerView = findViewById(R.id.rvJobsRecyclerView);


        autoLogoutGroup = findViewById(R.id.rgAutoLogout);
        neverRadio = findViewById(R.id.rbNever);
        tenMinuteRadio = findViewById(R.id.rbTen);
        thirtyMinuteRadio = findViewById(R.id.rbThirty);
        emailText = findViewById(R.id.tvEmail);
        fullNameLayout = findViewById(R.id.rlFullName);
        editNameLayout = findViewById(R.id.llEditName);
        userNameText = findViewById(R.id.tvUserName);
        displayEmailLayout = findViewById(R.id.rlDisplayEmail);
        editEmailLayout = findViewById(R.id.llEditEmail);
        // Both editors start closed, so only the display rows are visible until the user taps.
        setEmailEditMode(false);
        userNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setNameEditMode(true);
            }
        });
        setNameEditMode(false);
        setEmailEditMode(false);


        // Writes the chosen timeout in milliseconds: -99 for Never, 600000 for 10 minutes, 1800000
        // for 30 minutes. It commits immediately and restarts the application's sign-out timer.
        autoLogoutGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (neverRadio.isChecked()) {
                    preferencesEditor.putLong("AUTO_SIGNOUT_TIMER_VALUE", -99).commit();
                } else if (tenMinuteRadio.isChecked()) {
                    preferencesEditor.putLong("AUTO_SIGNOUT_TIMER_VALUE", 600000).commit();
                } else if (thirtyMinuteRadio.isChecked()) {
                    preferencesEditor.putLong("AUTO_SIGNOUT_TIMER_VALUE", 1800000).commit();
                }
                PayMasterApplication.getInstance().startSignOutTimer();
            }
        });
        // An unset preference reads as -99, so Never is checked. Because the listener is already
        // attached, this setChecked also rewrites the preference and restarts the timer. A stored
        // value outside the three leaves no radio checked.
        long autoSignOutChoice = preferences.getLong("AUTO_SIGNOUT_TIMER_VALUE", -99);

        if (autoSignOutChoice == -99) {
            neverRadio.setChecked(true);
        } else if (autoSignOutChoice == 600000) {
            tenMinuteRadio.setChecked(true);
        } else if (autoSignOutChoice == 1800000) {
            thirtyMinuteRadio.setChecked(true);
        }
        uploadPaymentSlipLayout = findViewById(R.id.llUploadPaymentSlip);


        // The payment-slip row shows only when walletTopUpRequestEnabled is true, and only then
        // does it get its click handler.
        if (preferences.getBoolean("walletTopUpRequestEnabled",false)) {
            uploadPaymentSlipLayout.setVisibility(View.VISIBLE);
            uploadPaymentSlipLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ProfileActivity.this, InsuranceAgentUploadPaymentSlipActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            uploadPaymentSlipLayout.setVisibility(View.GONE);
        }

        // Hides the panel, then deletes selectedJob by id. The result arrives in
        // onRemoveJobWebJobCompletedEvent.
        deleteJobConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDeleteJobPanelVisibleAnimated(false);
                showLoading();
                jobManager.addJobInBackground(new ProfileDeleteJob(selectedJob.getId()));
            }
        });
        deleteJobCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDeleteJobPanelVisibleAnimated(false);
            }
        });

        // The add-job row starts hidden and is shown by the jobs handler only when the list comes
        // back empty.
        addJobLayout.setVisibility(View.GONE);

        addJobLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ProfileActivity.this, AddNewJobActivity.class);
                startActivityForResult(intent, 351);
            }
        });

        friendsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareInviteLink();
            }
        });
        pageIndex = 0;
        drawerEnabled = true;
        drawerPlaceHolder = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        userImageView = findViewById(R.id.userImageIv);
        profileImageLayout = findViewById(R.id.profile_image_view);
        languageLayout = findViewById(R.id.language_view);
        myEarningsLayout = findViewById(R.id.my_earnings_ll);

        setTabSelectionListener(this);
        // The drawer menu fragment goes into container_view. replaceFragment is called with
        // addToBackStack false, so the tag is not passed.
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");

        // The branches depend on which radio is selected, on userEnteredPassword and
        // emailVerified, and on ignoreChanges, which is checked inside each branch at a different
        // point.
        securityGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int selectedRadioButton) {
                // (1)  check radio option is password
                if (selectedRadioButton == R.id.rbPassword) {
                    // if account password and email available already update the level
                    if (userEnteredPassword && emailVerified) {
                        // With both a password and a verified email, choosing the password option
                        // moves straight to level 1 on the server, unless the change came from
                        // code.
                        if(ignoreChanges) return;
                        // level up to 1
                        securityOption = 1;
                        // network check
                        if (requiresNetwork()) {
                            jobManager.addJobInBackground(new SetPasswordEmailJob("", "",1));
                        } else {
                            showErrorDialog(ProfileActivity.this, "", getString(R.string.no_internet_connetion), getString(R.string.ok), "", null, false, 0, false, 0, false);
                        }
                    } else {
                        // if email is verified but account password not exists
                        if (emailVerified || ignoreChanges) {
                            if (ignoreChanges) return;
                            startActivityForResult(new Intent(ProfileActivity.this, SetAccountPasswordAndEmailActivity.class), setPasswordRequestCode);
                        }
                        // Reached when the level-up could not be sent straight away. The radio is
                        // put back to phone default inside ignoreChanges, and a later profile load
                        // sets it from the server's value.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                ignoreChanges = true;
                                phoneDefaultRadio.setChecked(true);
                                ignoreChanges = false;
                            }
                        });
                    }
                } else {

                    // Picking phone default asks for the account password first. onPasswordEntered
                    // or onPasswordCancelled then decides the outcome.
                    if(ignoreChanges) return;
                    securityOption = 0;
                    FragmentManager fm = getSupportFragmentManager();
                    EnterPasswordDialogFragment alertDialog = EnterPasswordDialogFragment.newInstance("", "", false);
                    alertDialog.show(fm, "enter_acount_password_dialog_fragment");
                }
            }
        });

        profileImageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picture is taken through imagePickerLauncher, whose callback shows and
                // uploads it.
                takePhotoWithPermission(imagePickerLauncher);
            }
        });
        setupNavigationDrawer(drawerPlaceHolder, drawerLayout);
        // Users whose role is PM_USER, in any case, do not see the earnings row.
        String role = preferences.getString(AppConstants.USER_ROLE, "");
        if(role.equalsIgnoreCase("PM_USER")){
            myEarningsLayout.setVisibility(View.GONE);
        }else{
            myEarningsLayout.setVisibility(View.VISIBLE);
        }
        myEarningsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileActivity.this, InfluencerWithdrawalRequestActivity.class);
                startActivity(intent);
            }
        });

        changePasswordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ProfileActivity.this, ResetPasswordActivity.class);
                Bundle b = new Bundle();
                // Passes the stored phone number and marks the reset screen as not coming from
                // forgot-password.
                b.putString(AppConstants.PHONE_NUMBER, preferences.getString(AppConstants.PHONE_NUMBER, ""));
                b.putBoolean(AppConstants.IS_FROM_FORGOT_PASSWORD, false);
                intent.putExtras(b);
                startActivity(intent);
            }
        });

        languageLayout.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("RestrictedApi")
            @Override
            public void onClick(View view) {
                // Request code 41 makes onActivityResult refresh the language label when the user
                // returns.
                startActivityForResult(new Intent(ProfileActivity.this, UpdateLanguageActivity.class), 41);
            }
        });


        // Fills name and phone from preferences so the screen shows something before the server
        // answers. The text "null" is treated like an empty name.
        String storedName = preferences.getString(AppConstants.USER_NAME, "");
        String savedPhoneNumber = preferences.getString(AppConstants.PHONE_NUMBER, "");
        String imageUrl = preferences.getString(AppConstants.USER_IMAGE_URL, "");
        // Puts the image URL back into the editor with its stored value. No commit is done at this
        // point.
        preferencesEditor.putString(AppConstants.USER_IMAGE_URL, imageUrl);

        if (storedName.length() > 0 && !storedName.equalsIgnoreCase("null")) {
            nameInputLayout.getEditText().setText(storedName);
            userNameText.setText(storedName);
        } else {
            nameInputLayout.getEditText().setText("");
            userNameText.setText("");
        }
        phoneNumberText.setText(savedPhoneNumber);

        // A second tab-selection listener is set here. It passes the selected flag to the drawer
        // at the right-hand edge.
        setTabSelectionListener(new TabSelectionListener() {
            @Override
            public void setTabSelected(final boolean selected) {
                drawerLayout.closeDrawer(Gravity.RIGHT, selected);
            }
        });
        // The delete panel is hidden, the profile and jobs loads are started, and only then are the
        // field and keyboard listeners attached.
        setDeleteJobPanelVisibleAnimated(false);
        loadProfile();
        reloadJobs();
        setupFieldListeners();
        setKeyboardVisibilityListener(this);
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean showing) {
        if(!showing){
            setNameEditMode(false);
            setEmailEditMode(false);
        }
    }

    @Subscribe
    public void onGetUserJobsWebJobCompletedEvent(final NamedItemList event){
        runOnUiThread(new Runnable() {
            public void run() {
                hideLoading();
                if (event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
                    jobsRecyclerView.setLayoutManager(new LinearLayoutManager(ProfileActivity.this, LinearLayoutManager.VERTICAL, false));
                    jobsAdapter = new JobAdapter(ProfileActivity.this);
                    jobsRecyclerView.setAdapter(jobsAdapter);
                    jobsAdapter.setJobs(event.getItems());
                    // The add-job row is offered only when the loaded list has no items.
                    if(jobsAdapter.getItemCount()>0){
                        addJobLayout.setVisibility(View.GONE);
                    }else{
                        addJobLayout.setVisibility(View.VISIBLE);
                    }
                    // Choosing a job records it for the delete button and opens the confirmation
                    // panel. The panel is the only way to reach the delete call.
                    jobsAdapter.setListener(new JobAdapter.JobClickListener() {
                        @Override
                        public void onJobSelected(ProfileInfo job) {
                            selectedJob=job;
                            setDeleteJobPanelVisibleAnimated(true);


                        }
                    });

                    jobsAdapter.notifyDataSetChanged();
                } else {
                    showErrorDialog(
                            ProfileActivity.this,
                            "",
                            getResources().getString(R.string.default_error_message),
                            getResources().getString(R.string.ok),
                            "",
                            null,
                            false,
                            0,
                            false,
                            0,
                            false);
                }

            }
        });

    }

    @Subscribe
    public void onPostLevelDownSecurityWebJobCompletedEvent(final SecurityOptionEvent event) {
        runOnUiThread(new Runnable() {
            public void run() {
                // The success branch does not reset this flag. It stays true until
                // onRetrieveProfileDataWebJobCompletedEvent sets it false at its end.
                ignoreChanges = true;
                hideLoading();
                if (event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                    if(event.getResult().equalsIgnoreCase(AppConstants.SUCCESS)){
                        securityOption = 0;
                        // Commits option 0 at once, so other screens reading USER_SECURITY_OPTION
                        // see the change before the reload finishes.
                        preferencesEditor.putInt(AppConstants.USER_SECURITY_OPTION, securityOption).commit();
                        loadProfile();
                    }else if(event.getResult().equalsIgnoreCase(AppConstants.INVALID_PASSWORD)){
                        showErrorDialog(ProfileActivity.this, getString(R.string.invalid_account_password),
                                getString(R.string.check_passwords_and_try_again),
                                ProfileActivity.this.getResources().getString(R.string.ok), null, null, false, 0, false, 0, false);
                        securityOption = 1;
                        passwordRadio.setChecked(true);
                        ignoreChanges = false;
                    }else{
                        securityOption = 1;
                        passwordRadio.setChecked(true);
                        showErrorDialog(ProfileActivity.this, "",
                                getString(R.string.default_error_message),
                                getString(R.string.ok), "", null, false, 0, false, 0, false);
                        ignoreChanges = false;
                    }

                } else {
                    securityOption = 1;
                    passwordRadio.setChecked(true);
                    showErrorDialog(ProfileActivity.this, "",
                            getString(R.string.default_error_message),
                            getString(R.string.ok),
                            "",
                            null,
                            false, 0, false, 0, false);
                    ignoreChanges = false;
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateEmailWebJobCompletedEvent(final PasswordSetEvent event) {

        if (event.isSuccessful()) {
            hideLoading();
            if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                String imageUrl = preferences.getString(AppConstants.USER_IMAGE_URL, "");
                drawerPlaceHolder.removeView(0);
                // The drawer header at position 0 is rebuilt with the name field's text and the
                // stored image URL. A stored "null" is passed as an empty string.
                DrawerHeaderView drawerHeaderView = new DrawerHeaderView(this, nameInputLayout.getEditText().getText().toString(), !imageUrl.equalsIgnoreCase("null") ? imageUrl : "",this);
                drawerPlaceHolder.addView(0, drawerHeaderView);
                loadProfile();
            } else {
                showErrorDialog(this, "", getString(R.string.default_error_message),
                        getString(R.string.ok),
                        "",
                        null,
                        false, 0, false, 0, false);
            }
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    ignoreChanges = true;
                    if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                        hideLoading();
                        securityOption = 1;
                        // Checked inside ignoreChanges, so the listener does not send another
                        // level-up job.
                        passwordRadio.setChecked(true);
                        loadProfile();
                    } else {
                        hideLoading();
                        securityOption = 0;
                        passwordRadio.setChecked(false);
                        showErrorDialog(ProfileActivity.this, "",
                                getString(R.string.default_error_message),
                                getString(R.string.ok),
                                "",
                                null,
                                false, 0, false, 0, false);
                    }
                    ignoreChanges = false;
                }
            });

        }

    }

    /**
     * Uploads the picture at the given path after a network check. The result arrives in
     * onUpdateProfilePictureCompletedEvent.
     */
    private void uploadProfilePicture(String filepath) {

        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new UploadProfileImageJob(filepath));
        } else {
            showErrorDialog(this, "", getString(R.string.no_internet_connetion), getString(R.string.ok), "", null, false, 0, false, 0, false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateProfileNameCompletedEvent(final JsonTitle event) {

        hideLoading();
        if (event.getTitle() != null && event.getTitle().equalsIgnoreCase(AppConstants.SUCCESS)) {
            String imageUrl = preferences.getString(AppConstants.USER_IMAGE_URL, "");
            drawerPlaceHolder.removeView(0);
            DrawerHeaderView drawerHeaderView = new DrawerHeaderView(this, nameInputLayout.getEditText().getText().toString(), !imageUrl.equalsIgnoreCase("null") ? imageUrl : "",this);
            drawerPlaceHolder.addView(0, drawerHeaderView);
            loadProfile();
        } else {
            // The name sent was taken as saved when it was sent; the shown name is the saved one.
            savedName = userNameText.getText().toString();
            showErrorDialog(this, "", getString(R.string.default_error_message),
                    getString(R.string.ok),
                    "",
                    null,
                    false, 0, false, 0, false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        String title;
        String message;
        String positiveText;
        String negativeText;
        DialogCallback callback;

        switch (requestCode) {
            case 4:
            case 13: // Camera
                // Only the first entry of grantResults is checked, so for a request covering
                // several permissions only the first decides.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkPermissionsAndPickImage();
                } else {
                    if (permissions.length > 0 && !shouldShowRequestPermissionRationale(permissions[0])) {
                        title = getString(R.string.permission_required);
                        message = getString(R.string.camera_permissions);
                        positiveText = getString(R.string.go_to_settings);
                        negativeText = getString(R.string.cancel);
                        callback = new DialogCallback() {
                            @Override
                            public void onPositiveClick() {
                                // Request code 19 has no branch in onActivityResult, so coming
                                // back from Settings only closes the drawer and hides the
                                // keyboard.
                                startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), AppConstants.REQUEST_CODE_SETTINGS);
                            }

                            @Override
                            public void onNegativeClick() {
                            }
                        };

                        showErrorDialog(ProfileActivity.this, title, message, positiveText, negativeText, callback, false, 0, false, 0, false);
                    }
                }
                break;
            case 5:
            case 14: // Gallery
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkPermissionsAndPickImage();
                } else {
                    if (permissions.length > 0 && !shouldShowRequestPermissionRationale(permissions[0])) {
                        title = getString(R.string.permission_required);
                        message = getString(R.string.allow_gallery);
                        positiveText = getString(R.string.go_to_settings);
                        negativeText = getString(R.string.cancel);
                        callback = new DialogCallback() {
                            @Override
                            public void onPositiveClick() {
                                startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), AppConstants.REQUEST_CODE_SETTINGS);
                            }

                            @Override
                            public void onNegativeClick() {
                            }
                        };

                        showErrorDialog(ProfileActivity.this, title, message, positiveText, negativeText, callback, false, 0, false, 0, false);
                    }
                }
                break;
        }
    }

    @Override
    public void onGallerySelected() {
        pickImageFromGallery();
    }

    @Override
    public void onCameraSelected() {
        launchCameraFromSource();
    }

    /**
     * The null check lets onActivityResult call this even if the layout was never bound.
     */
    public void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRetrieveProfileDataWebJobCompletedEvent(final PayloadLabel event) {
        ignoreChanges = true;
        String imageUrl="";
        if (event.getLabel() != null && event.getLabel().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if(event.getPayload() != null) {
                try {

                    // Each flag is copied when present and written as false when absent.
                    // SHOW_LOANS is checked under its constant but read with the literal key
                    // "showLoans".
                    if (event.getPayload().has(AppConstants.SHOW_LOANS)) {
                        preferencesEditor.putBoolean(AppConstants.SHOW_LOANS, event.getPayload().getBoolean("showLoans"));
                    } else {
                        preferencesEditor.putBoolean(AppConstants.SHOW_LOANS, false);
                    }
                    if (event.getPayload().has(AppConstants.FIRST_TIME_INAPP_LOAN)) {
                        preferencesEditor.putBoolean(AppConstants.FIRST_TIME_INAPP_LOAN, event.getPayload().getBoolean(AppConstants.FIRST_TIME_INAPP_LOAN));
                    } else {
                        preferencesEditor.putBoolean(AppConstants.FIRST_TIME_INAPP_LOAN, false);
                    }
                    if (event.getPayload().has(AppConstants.SHOW_INAPP_CREDIT_LOAN)) {
                        preferencesEditor.putBoolean(AppConstants.SHOW_INAPP_CREDIT_LOAN, event.getPayload().getBoolean(AppConstants.SHOW_INAPP_CREDIT_LOAN));
                    } else {
                        preferencesEditor.putBoolean(AppConstants.SHOW_INAPP_CREDIT_LOAN, false);
                    }
                    if (event.getPayload().has(AppConstants.INAPP_CREDIT_LOAN_ACTIVE)) {
                        preferencesEditor.putBoolean(AppConstants.INAPP_CREDIT_LOAN_ACTIVE, event.getPayload().getBoolean(AppConstants.INAPP_CREDIT_LOAN_ACTIVE));
                    } else {
                        preferencesEditor.putBoolean(AppConstants.INAPP_CREDIT_LOAN_ACTIVE, false);
                    }
                    if (event.getPayload().has(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS)) {
                        preferencesEditor.putString(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS, event.getPayload().getString(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS));
                    } else {
                        preferencesEditor.putString(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS, null);
                    }
                    if (event.getPayload().has(AppConstants.FIRST_TIME_MONEY_TRANSFER)) {
                        preferencesEditor.putBoolean(AppConstants.FIRST_TIME_MONEY_TRANSFER, event.getPayload().getBoolean(AppConstants.FIRST_TIME_MONEY_TRANSFER));
                    } else {
                        preferencesEditor.putBoolean(AppConstants.FIRST_TIME_MONEY_TRANSFER, false);
                    }

                    // From here on, writes go to the editor obtained by this edit() call. These
                    // are committed together at the end of the try block.
                    preferencesEditor.commit();
                    preferencesEditor = preferences.edit();

                    // This local shadows the savedName field. The field is updated further down,
                    // after the "null" check.
                    String savedName = event.getPayload().getString("name");
                    String savedPhoneNumber = CryptoUtils.decrypt(event.getPayload().getString("phoneNumber"));
                    imageUrl = event.getPayload().getString("imageUrl");
                    String countryCode = "";
                    // A present, non-null countryCode is used. Otherwise "+94" is used, both in this
                    // write and in the later write of COUNTRY_CODE from the local countryCode.
                    if (event.getPayload().has("countryCode") && !event.getPayload().isNull("countryCode")) {
                        countryCode = event.getPayload().getString("countryCode");
                        preferencesEditor.putString(AppConstants.COUNTRY_CODE,event.getPayload().getString("countryCode"));
                    } else {
                        countryCode = "+94";
                        preferencesEditor.putString(AppConstants.COUNTRY_CODE,"+94");
                    }
                    if (event.getPayload().has("email") && !event.getPayload().isNull("email")) {
                        savedEmail = event.getPayload().getString("email");
                    } else {
                        savedEmail = "";
                    }

                    // getBoolean and getInt throw when a key is missing. That skips the rest of
                    // this block and lands in the JSONException handler with the default error
                    // dialog.
                    Boolean emailVerified = event.getPayload().getBoolean("emailVerifed");
                    Boolean userEnteredPassword = event.getPayload().getBoolean("userEnteredPassword");
                    int securityOption = event.getPayload().getInt("securityOption");
                    Log.d(TAG, "emailVerified: " + emailVerified);
                    // A verified email can no longer be edited: the pen icon is hidden and the
                    // display row loses its click handler.
                    if (emailVerified) {
                        emailEditIcon.setVisibility(View.GONE);
                        displayEmailLayout.setOnClickListener(null);
                    } else {
                        emailEditIcon.setVisibility(View.VISIBLE);
                        displayEmailLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                setEmailEditMode(true);
                            }
                        });
                    }

                    // The fields are updated only here, after every payload read above has
                    // succeeded, so a parse failure leaves the previous values in place.
                    this.userEnteredPassword = userEnteredPassword;
                    this.emailVerified = emailVerified;
                    this.securityOption = securityOption;
                    preferencesEditor.putString(AppConstants.USER_IMAGE_URL, imageUrl);

                    // A getString of a JSON null reads as the text "null", which is why that text
                    // means no image here. The address joins BASE_URL, GET_PROFILE_IMAGE and the
                    // returned name, and the request carries the stored ACCESS_TOKEN under
                    // AUTHORIZATION. A circular progress drawable is shown while loading.
                    if (!imageUrl.equalsIgnoreCase("null")) {
                        String imageFullUrl = AppConstants.BASE_URL + AppConstants.GET_PROFILE_IMAGE + imageUrl;
                        com.bumptech.glide.load.model.GlideUrl request = new com.bumptech.glide.load.model.GlideUrl(imageFullUrl, new com.bumptech.glide.load.model.LazyHeaders.Builder().addHeader(AppConstants.AUTHORIZATION, preferences.getString(AppConstants.ACCESS_TOKEN, "")).build());
                        CircularProgressDrawable mProgressDrawable = new CircularProgressDrawable(this);
                        mProgressDrawable.setStrokeWidth(8f);
                        mProgressDrawable.setCenterRadius(10f);
                        mProgressDrawable.start();
                        Glide.with(ProfileActivity.this).load(request).apply(new com.bumptech.glide.request.RequestOptions().placeholder(mProgressDrawable)).into(userImageView);
                    }
                    preferencesEditor.putString(AppConstants.PHONE_NUMBER, savedPhoneNumber);
                    preferencesEditor.putString(AppConstants.USER_NAME, savedName);
                    preferencesEditor.putString(AppConstants.USER_EMAIL, savedEmail);
                    preferencesEditor.putBoolean(AppConstants.USER_EMAIL_VERIFIED, emailVerified);
                    preferencesEditor.putBoolean(AppConstants.USER_ENTERED_PASSWORD, userEnteredPassword);
                    preferencesEditor.putInt(AppConstants.USER_SECURITY_OPTION, securityOption);
                    preferencesEditor.putString(AppConstants.COUNTRY_CODE, countryCode);

                    // With neither a password nor a verified email, the password option is greyed,
                    // change-password is hidden and verify_to_enable is shown. Otherwise
                    // change-password is shown, and the recovery hint appears only while the email
                    // is unverified.
                    if (!userEnteredPassword && !emailVerified) {
                        passwordRadio.setTextColor(getResources().getColor(R.color.colorGray));
                        changePasswordLayout.setVisibility(View.GONE);
                        verifyEmailText.setText(getResources().getString(R.string.verify_to_enable));
                        verifyEmailText.setVisibility(View.VISIBLE);
                        emailVerifiedImage.setVisibility(View.VISIBLE);
                    } else {
                        emailVerifiedImage.setVisibility(View.VISIBLE);
                        passwordRadio.setTextColor(getResources().getColor(R.color.new_dark_text_color));
                        changePasswordLayout.setVisibility(View.VISIBLE);
                        if (emailVerified) {
                            verifyEmailText.setVisibility(View.GONE);
                        } else {
                            verifyEmailText.setText(getResources().getString(R.string.please_verify_to_recover));
                            verifyEmailText.setVisibility(View.VISIBLE);
                        }
                    }


                    if (emailVerified) {
                        emailVerifiedImage.setImageDrawable(getDrawable(R.drawable.ic_verified_resized));
                    } else {
                        emailVerifiedImage.setImageDrawable(getDrawable(R.drawable.question_mark));
                    }
                    this.securityOption = securityOption;
                    // Option 1 checks the password radio and enables change-password. Any other
                    // value checks phone default and hides change-password.
                    if (securityOption == 1) {
                        changePasswordLayout.setEnabled(true);
                        changePasswordLayout.setAlpha(1);
                        changePasswordLayout.setVisibility(View.VISIBLE);
                        passwordRadio.setChecked(true);
                    } else {
                        phoneDefaultRadio.setChecked(true);
                        changePasswordLayout.setEnabled(false);
                        changePasswordLayout.setAlpha((float) 0.5);
                        changePasswordLayout.setVisibility(View.GONE);
                    }

                    // The email shown comes from CryptoUtils.getUserEmail, not the payload value.
                    // An empty or "null" result shows hints instead of text.
                    if (!CryptoUtils.getUserEmail(this.getApplicationContext()).equalsIgnoreCase("")&&!CryptoUtils.getUserEmail(this.getApplicationContext()).equalsIgnoreCase("null")) {
                        emailInputLayout.getEditText().setText(CryptoUtils.getUserEmail(this.getApplicationContext()));
                        emailText.setText(CryptoUtils.getUserEmail(this.getApplicationContext()));
                    } else {
                        emailInputLayout.getEditText().setHint(getString(R.string.enter_email_address));
                        emailText.setHint("-");
                    }

                    // A +94 number starting with 07 drops its leading 0, so "07XXXXXXXX" shows as
                    // "+94 7XXXXXXXX". Other numbers are shown after the code unchanged.
                    if (countryCode.equalsIgnoreCase("+94") && savedPhoneNumber.startsWith("07")) {
                        phoneNumberText.setText(countryCode+" "+savedPhoneNumber.substring(1));
                    }else{
                        phoneNumberText.setText(countryCode+" "+savedPhoneNumber);
                    }

                    // The text "null" is stored and shown as empty. Any other name becomes the new
                    // baseline for change detection.
                    if (!savedName.equalsIgnoreCase("null")) {
                        this.savedName = savedName;
                        nameInputLayout.getEditText().setText(savedName);
                        userNameText.setText(savedName);
                    } else {
                        this.savedName = "";
                        nameInputLayout.getEditText().setText("");
                        userNameText.setText("");
                    }

                    int currentLanguage = preferences.getInt("SELECTED_LANGUAGE", 15);

                    if (currentLanguage == 15) {
                        languageText.setText("English");

                    } else if (currentLanguage == 16) {
                        languageText.setText("සිංහල");
                    } else {
                        languageText.setText("தமிழ்");
                    }
                    // All preference writes made through this editor in the block are saved
                    // together here.
                    preferencesEditor.commit();

                    // Rebuilds the drawer header at position 0 from the name now in the edit field
                    // and the image URL, with "null" passed as empty.
                    this.drawerPlaceHolder.removeView(0);
                    DrawerHeaderView drawerHeaderView = new DrawerHeaderView(this, nameInputLayout.getEditText().getText().toString(), !imageUrl.equalsIgnoreCase("null") ? imageUrl : "",this);
                    this.drawerPlaceHolder.addView(0, drawerHeaderView);
                    hideProgress();
                } catch (JSONException e) {
                    e.printStackTrace();
                    hideProgress();
                    showErrorDialog(ProfileActivity.this, "", getString(R.string.default_error_message),
                            getString(R.string.ok),
                            "",
                            null,
                            false, 0, false, 0, false);
                }

            }
        } else if (event.getLabel() != null && event.getLabel().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            hideProgress();
            openMaintenance("");
        }else {
            hideProgress();
            showErrorDialog(ProfileActivity.this, "", getString(R.string.default_error_message),
                    getString(R.string.ok),
                    "",
                    null,
                    false, 0, false, 0, false);
        }

        // Reached on every path, including the JSON-error path, so the security listener is active
        // again once the handler ends.
        ignoreChanges = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        } catch (Throwable t){
            // registration failures are ignored
        }
    }

    @Override
    public void onStop() {
        super.onStop();


        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoveJobWebJobCompletedEvent(final SimpleLabel event) {

        hideLoading();
        if(event.getLabel().equalsIgnoreCase(AppConstants.SUCCESS)){
            reloadJobs();
        }else {
            showErrorDialog(ProfileActivity.this,
                    null, getString(R.string.default_error_message),
                    getString(R.string.ok),
                    null,
                    null,
                    true,
                    0,
                    false,
                    0,
                    false

            );
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateProfilePictureCompletedEvent(final ImageUploadEvent event) {

        if (event.getStatus() != null && event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                public void run() {
                    hideLoading();
                    loadProfile();
                }
            }, 2000);
        } else {
            hideLoading();
            showErrorDialog(ProfileActivity.this, "", getString(R.string.picture_upload_failed), getString(R.string.ok), "", null, false,  0, false, 0, false);
        }

    }

    /**
     * Opens a connection to the URL and decodes the stream through an 8 KB buffer. Any exception
     * is printed and null is returned. Both the buffered and the raw stream are closed in finally
     * whenever they were opened.
     */
    public Bitmap downloadBitmap(String url) {
        final int IO_BUFFER_SIZE = 8 * 1024;
        BufferedInputStream in = null;
        Bitmap bitmap = null;
        InputStream connectionStream = null;
        try {
            final URL bitmapUrl = new URL(url);
            final URLConnection conn = bitmapUrl.openConnection();
            conn.connect();
            connectionStream = conn.getInputStream();
            in = new BufferedInputStream(connectionStream, IO_BUFFER_SIZE);

            bitmap = BitmapFactory.decodeStream(in);
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
            if (connectionStream != null) {
                try {
                    connectionStream.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }
}
