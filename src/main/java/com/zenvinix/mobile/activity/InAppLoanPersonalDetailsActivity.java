/*
 * Collects the personal details for a loan request: a name, an NIC number and an email typed into
 * three fields, plus three images (NIC front, NIC back and a selfie). Loan figures arrive as
 * Intent extras in onCreate, and images return through onActivityResult from the picker library
 * (codes 101/102), a camera intent (17) or a gallery chooser (18). The shared imageTarget field
 * says which image a result belongs to, so it must be set before each launch. The three path
 * fields and validateAllFields together decide whether nextButton is enabled, through
 * updateNextButtonStateView. Next shows a confirm panel, and confirming forwards everything to
 * InAppLoanTermsAndConditionsActivity.
 */
package com.zenvinix.mobile.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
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
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.textfield.TextInputLayout;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.config.FilePathUtils;
import app.config.PermissionUtils;
import app.config.FilePathUtils;
import app.dialog.DrawerMenuFragment;
import app.dialog.ImageCaptureMethodDialog;
import app.dialog.LoanImageGuideDialog;
import org.greenrobot.eventbus.EventBus;
import androidx.exifinterface.media.ExifInterface;
import com.github.dhaval2404.imagepicker.ImagePicker;
import listeners.ConfirmListener;
import listeners.DialogCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Acts as the listener for the drawer menu, tab selection, the image-source dialog (camera or
 * gallery), the selfie guide dialog and keyboard visibility, so most entry points into this screen
 * are the callbacks below rather than its own calls.
 */
public class InAppLoanPersonalDetailsActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, ImageCaptureMethodDialog.ImageSourceListener, LoanImageGuideDialog.LoanImageGuideListener, BaseActivity.KeyboardVisibilityListener {

    /**
     * Drawer list whose notification entry is rebuilt by onNotificationsUpdated; it is
     * null-checked there because that callback may arrive before onCreate binds it.
     */
    private PlaceHolderView drawerPlaceHolder;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;

    private static final String TAG = InAppLoanPersonalDetailsActivity.class.getSimpleName();
    private LinearLayout frontImageLayout;

    private AppCompatImageView frontImageView;
    private LinearLayout backImageLayout;
    private AppCompatImageView backImageView;

    private LinearLayout selfieImageLayout;
    private AppCompatImageView selfieImageView;
    private CustomFontTextView amountText;
    private CustomFontButton nextButton;
    private CustomFontTextView dueDateText;
    private TextInputLayout nameLayout;

    private TextInputLayout nicLayout;
    private TextInputLayout emailLayout;
    private LinearLayout nameErrorLayout;
    private LinearLayout nicErrorLayout;
    private LinearLayout emailErrorLayout;
    private RelativeLayout deleteAccountLayout;
    private LinearLayout selfieMainLayout;
    private CustomFontButton alertConfirmButton;
    private CustomFontButton alertCancelButton;
    private RelativeLayout frontUploadLayout;
    private LinearLayout termsLayout;
    private RelativeLayout backUploadLayout;
    private RelativeLayout selfieUploadLayout;
    /**
     * 1 means camera and 2 means gallery. requestImagePermissions reads it both on the first
     * request and when onRequestPermissionsResult retries after a grant, so it must be set before
     * either call.
     */
    private int permissionRequestType;

    /**
     * Replaced on every showPermissionDialog call, so these fields only ever refer to the most
     * recent permission dialog.
     */
    private AlertDialog.Builder alertDialogBuilder;
    private AlertDialog alertDialog;

    private String selfieTempPath;

    // 1 = NIC front image, 2 = NIC back image, 3 = selfie
    private int imageTarget = 0;
    /**
     * An empty string means the image has not been chosen yet, and Next stays disabled until all
     * three are non-empty. A value may be a plain file path or, between openCameraIntent and
     * handleCameraResult, a MediaStore content URI string.
     */
    private String frontImagePath = "";
    private String backImagePath = "";
    private String selfieImagePath = "";
    /**
     * Principal read from the "AMOUNT" extra; the total shown is amount + interestRate * amount,
     * so 1000 at a rate of 0.05 displays 1050.00.
     */
    private double amount;
    private final double interest = 1.00;
    private double interestRate = 0.00;
    /**
     * Read from "TENURE" and forwarded to the next screen under the key "term".
     */
    private int tenure;
    private final double fee = 0.00;
    private int instalments = 0;
    private String day;
    private final String part = "";
    private final String currencyCode = "LKR";
    /**
     * Set only when the launching Intent carries "isFromQRPay", and passed through unchanged on
     * confirm.
     */
    private boolean fromQrPay = false;


    /**
     * The toolbar back action closes the screen the same way the system back button does.
     */
    @Override
    public void onBackClicked() {
        finish();
    }

    /**
     * Cancelling from the drawer menu only dismisses the soft keyboard.
     */
    @Override
    public void onCancel() {
        hideKeyboardFromFocus(this);
    }

    /**
     * Acts on the right-edge drawer, which is the same drawerLayout handed to
     * setupNavigationDrawer in onCreate.
     */
    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Tab selection has no effect on this screen.
     */
    @Override
    public void setTabSelected(boolean selected) {

    }

    /**
     * Counts stored notifications by splitting on "\n \n", so "a\n \nb" gives 2, and then passes a
     * fresh DrawerNotificationItem holding that count for
     * AppConstants.DRAWER_NOTIFICATION_POSITION.
     */
    @Override
    public void onNotificationsUpdated() {
        String notifications = this.preferences.getString("in_app_notifications", "");
        int notificationCount = 0;
        // The length check keeps an empty preference at 0, because splitting "" still yields one
        // element.
        if (notifications.length() > 0)
            notificationCount = notifications.split("\n \n").length;

        if (this.drawerPlaceHolder != null) {
            this.drawerPlaceHolder.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);

            this.drawerPlaceHolder.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notificationCount));
        }
    }


    /**
     * Each request code is tested in its own if-block rather than an else-if chain. Whatever
     * result arrives, the method always ends by re-evaluating the Next button.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from the picker library. The checkmark is shown for whichever image imageTarget
        // names, but the path is kept only when the code fits that target: 101 for either NIC
        // side, 102 for the selfie.
        if (requestCode == 101 || requestCode == 102) {

            if (resultCode == Activity.RESULT_OK) {
                Uri fileUri = data.getData();
                String filePath = "";
                if (fileUri.toString().contains("content://")) {
                    String copiedPath = copyContentUriToFile(this, fileUri);
                    filePath = copiedPath != null ? copiedPath : "";
                } else {
                    filePath = FilePathUtils.getFilePath(this, fileUri);
                }

                if (imageTarget == 1) {
                    frontImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark));
                    if (requestCode == 101) {
                        frontImagePath = filePath;

                    }
                } else if (imageTarget == 2) {
                    backImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark));
                    if (requestCode == 101) {
                        backImagePath = filePath;

                    }
                } else if (imageTarget == 3) {
                    selfieImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark));
                    if (requestCode == 102) {
                        selfieImagePath = filePath;
                    }
                }

                updateNextButtonStateView();

            }
        }

        // Codes 1, 23 and 2 fill the name, email and NIC fields from the returned "VALUE" extra.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                String message = data.getStringExtra("VALUE");
                nameLayout.getEditText().setText(message);

            }
        }

        if (requestCode == 23) {
            if (resultCode == Activity.RESULT_OK) {
                String message = data.getStringExtra("VALUE");
                emailLayout.getEditText().setText(message);

            }
        }

        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                String message = data.getStringExtra("VALUE");
                nicLayout.getEditText().setText(message);

            }
        }

        if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK) {
                String message = data.getStringExtra("VALUE");
            }
        }

        // Camera capture
        if (requestCode == 17) {
            if (resultCode == Activity.RESULT_OK) {
                handleCameraResult(data);
            } else {
                clearPendingCameraPath();
            }
        }

        // Gallery pick
        if (requestCode == 18) {
            if (resultCode == Activity.RESULT_OK) {
                handleGalleryResult(data);
            }
        }


        // Merges the returned extras into this activity's own Intent, so later getIntent() calls
        // see them. Fields that onCreate already read, such as amount, are not re-read.
        if (requestCode == 11) {
            if (resultCode == Activity.RESULT_OK) {
                getIntent().putExtras(data.getExtras());
            }
        }


        // Runs for every result, including text fills, so the button state follows fields that
        // were changed from outside this screen.
        updateNextButtonStateView();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_loan_personal_details);

        // Missing keys fall back to Bundle defaults: 0 for amount, tenure, rate and instalments,
        // and null for day, which then shows as "null" in the due-date text.
        if (getIntent().getExtras() != null) {
            Intent intent = getIntent();
            amount = intent.getExtras().getDouble("AMOUNT");
            day = intent.getExtras().getString("DAY");
            tenure = intent.getExtras().getInt("TENURE");
            interestRate = intent.getExtras().getDouble("INTEREST");
            instalments = intent.getExtras().getInt("INSTALMENTS");

            if (getIntent().hasExtra("isFromQRPay"))
                fromQrPay = getIntent().getBooleanExtra("isFromQRPay", false);
        }

        frontImageLayout = findViewById(R.id.llIVFront);
        frontImageView = findViewById(R.id.ivFront);

        backImageLayout = findViewById(R.id.llIVBack);
        backImageView = findViewById(R.id.ivBack);
        amountText = findViewById(R.id.tvAmount);
        dueDateText = findViewById(R.id.tvDate);
        nameLayout = findViewById(R.id.tilEtName);
        nicLayout = findViewById(R.id.tilEtNIC);
        emailLayout = findViewById(R.id.tilEtEmail);
        nameErrorLayout = findViewById(R.id.llError1);
        nicErrorLayout = findViewById(R.id.llError2);
        emailErrorLayout = findViewById(R.id.llError3);
        deleteAccountLayout = findViewById(R.id.rlDeleteAccountMain);
        selfieMainLayout = findViewById(R.id.llSelfieMain);

        alertConfirmButton = findViewById(R.id.btnAccountAlertConfirm);
        alertCancelButton = findViewById(R.id.btnAccountAlertCancel);

        // Starts with the confirm panel (deleteAccountLayout) hidden and the selfie section shown.
        showSubmittingState(false);

        // Sends the field texts, the three image paths and the loan figures under the keys the
        // terms screen reads. Next, which opens this panel, is enabled only when all of these are
        // valid.
        alertConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(InAppLoanPersonalDetailsActivity.this, InAppLoanTermsAndConditionsActivity.class);
                intent.putExtra("etName", nameLayout.getEditText().getText().toString());
                intent.putExtra("etNIC", nicLayout.getEditText().getText().toString());
                intent.putExtra("selectedFrontNICImage", frontImagePath);
                intent.putExtra("selectedBackNICImage", backImagePath);
                intent.putExtra("etEmail", emailLayout.getEditText().getText().toString());
                intent.putExtra("selectedSelfieImage", selfieImagePath);
                intent.putExtra("term", tenure);
                intent.putExtra("amount", amount);
                intent.putExtra("INSTALMENTS", instalments);
                intent.putExtra("isFromQRPay", fromQrPay);
                startActivity(intent);
            }
        });

        // Undoes only the selfie, restoring its upload icon and clearing its path, so the user
        // must retake it before Next is enabled again. selfieImageLayout is bound further down in
        // onCreate, but this runs only on a later click.
        alertCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selfieImagePath = "";
                selfieTempPath = "";
                selfieImageView.setImageDrawable(getDrawable(R.drawable.ic_upload_image));
                selfieImageLayout.setVisibility(View.GONE);
                updateNextButtonStateView();
                showSubmittingState(false);
            }
        });

        String userEmail = CryptoUtils.getUserEmail(getApplicationContext());
        // Skips a missing email as well as the literal text "null" stored as a value.
        if (userEmail != null && !userEmail.equalsIgnoreCase("null") && !userEmail.equalsIgnoreCase("")) {
            emailLayout.getEditText().setText(userEmail);
        }

        // Formats with Locale.ENGLISH so the decimal separator stays a dot whatever the device
        // locale is.
        amountText.setText(String.format(Locale.ENGLISH, getResources().getString(R.string.lkr) + " %.2f", amount + (interestRate * amount)));


        dueDateText.setText(getResources().getString(R.string.due_on) + " " + day);

        selfieUploadLayout = findViewById(R.id.rlUploadSelfie);
        termsLayout = findViewById(R.id.llTermsAndConditions);

        // The NIC preview rows start hidden.
        frontImageLayout.setVisibility(View.GONE);
        backImageLayout.setVisibility(View.GONE);


        selfieImageLayout = findViewById(R.id.llIVSelfie);
        selfieImageView = findViewById(R.id.ivSelfie);
        frontUploadLayout = findViewById(R.id.rlUploadFrontImage);
        backUploadLayout = findViewById(R.id.rlUploadBackImage);
        nextButton = findViewById(R.id.btnNext);

        drawerPlaceHolder = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        // Puts the drawer menu into container_view; false keeps the transaction off the back
        // stack, so the tag "drawer_menu_fragment" is not used.
        Fragment fragment = DrawerMenuFragment.newInstance(true, false, false);
        drawerMenuFragment = (DrawerMenuFragment) fragment;
        replaceFragment(fragment, R.id.container_view, false, "drawer_menu_fragment");

        setupNavigationDrawer(drawerPlaceHolder, drawerLayout);

        hideKeyboardFromFocus(this);

        // Prefills name and NIC saved from an earlier loan, ignoring empty values and the literal
        // "null".
        String fullName = this.preferences.getString(AppConstants.USER_LOAN_FULL_NAME, "");
        String nic = this.preferences.getString(AppConstants.USER_LOAN_NIC, "");


        if (!nic.equalsIgnoreCase("") && !nic.equalsIgnoreCase("null")) {
            nicLayout.getEditText().setText(nic);
        }

        if (!fullName.equalsIgnoreCase("") && !fullName.equalsIgnoreCase("null")) {
            nameLayout.getEditText().setText(fullName);
        }


        // imageTarget is set before the picker starts because onActivityResult relies on it to
        // route the result. Both NIC sides share request code 101 and differ only by imageTarget.
        frontUploadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboardFromFocus(InAppLoanPersonalDetailsActivity.this);
                imageTarget = 1;
                ImagePicker.Companion.with(InAppLoanPersonalDetailsActivity.this).compress(1024).maxResultSize(1080, 1080).start(101);


            }
        });

        backUploadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboardFromFocus(InAppLoanPersonalDetailsActivity.this);
                imageTarget = 2;
                ImagePicker.Companion.with(InAppLoanPersonalDetailsActivity.this).compress(1024).maxResultSize(1080, 1080).start(101);
            }
        });

        // The selfie does not start a picker directly: it first shows a guide dialog that cannot
        // be cancelled, and the picker is launched from onProceed.
        selfieUploadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageTarget = 3;
                hideKeyboardFromFocus(InAppLoanPersonalDetailsActivity.this);

                FragmentManager fm = getSupportFragmentManager();
                DialogFragment directoryDialog = LoanImageGuideDialog.newInstance(AppConstants.LOAN_PERSONAL_DATA_SELFIE_INFO);
                directoryDialog.setCancelable(false);
                directoryDialog.show(fm, "loanImageGuideDialogFragment");

            }
        });

        // Only shows the confirm panel; the data itself leaves this screen from
        // alertConfirmButton.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSubmittingState(true);
            }
        });

        // Registered last because the listeners use views bound above. The keyboard listener lets
        // the button update when typing ends without a Done action.
        setKeyboardVisibilityListener(this);
        setupFieldListeners();


    }

    /**
     * Called when the selfie guide is accepted; launches the camera-only picker with code 102, the
     * only code that stores selfieImagePath.
     */
    @Override
    public void onProceed() {
        ImagePicker.Companion.with(InAppLoanPersonalDetailsActivity.this).compress(1024).cameraOnly().maxResultSize(1080, 1080).start(102);
    }

    /**
     * Uses whatever imageTarget was set last, because the dialog itself does not change it.
     */
    @Override
    public void onCameraSelected() {
        requestCameraPermissions();
    }


    @Override
    public void onGallerySelected() {
        requestGalleryPermissions();
    }


    public void requestCameraPermissions() {
        permissionRequestType = 1;
        requestImagePermissions();
    }

    public void requestGalleryPermissions() {
        permissionRequestType = 2;
        requestImagePermissions();
    }

    /**
     * Three outcomes: open the camera or gallery if every needed permission is held; show a dialog
     * pointing to app settings if the system reports that a rationale should be shown; otherwise
     * ask the system, with code 9 for camera and code 10 for storage. onRequestPermissionsResult
     * calls this again after a grant, which re-checks everything from the start.
     */
    private void requestImagePermissions() {
        String[] storagePermission = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
        };

        if (permissionRequestType == 1) {
            String[] cameraAndStroage = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
            // The camera needs both storage permissions as well, because the capture is written to
            // a MediaStore entry.
            if (PermissionUtils.hasPermissions(this, cameraAndStroage)) {
                openCameraIntent();
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) || shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                String title = getString(R.string.permission_required);
                String positiveText = getString(R.string.go_to_settings);
                showPermissionDialog(this, title, getString(R.string.allow_both_permisions), positiveText,

                        new ConfirmListener() {
                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onConfirm() {
                                openAppSettings();
                            }
                        });
            } else {
                PermissionUtils.requestPermissions(this, cameraAndStroage, 9);
            }
        } else {
            // The gallery path checks the two storage permissions only.
            if (PermissionUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) && PermissionUtils.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                openGalleryPicker();
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) || shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                String title = getString(R.string.permission_required);
                String positiveText = getString(R.string.go_to_settings);
                showPermissionDialog(this, title, getString(R.string.allow_gallery), positiveText,

                        new ConfirmListener() {
                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onConfirm() {
                                openAppSettings();
                            }
                        });
            } else {
                PermissionUtils.requestPermissions(this, storagePermission, 10);
            }
        }
    }

    /**
     * Inserts an empty MediaStore image row first and stores its content URI string in the
     * target's path field, so that handleCameraResult can find the captured file. On any exception
     * no camera is launched, a pending content URI is cleared from the path and a short message is
     * shown.
     */
    private void openCameraIntent() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ContentValues values = new ContentValues();

                    // The title combines the saved mobile number with the current time in
                    // milliseconds, which keeps repeated captures apart.
                    values.put(MediaStore.Images.Media.TITLE, preferences.getString(AppConstants.USER_MOBILE_NUMBER, "") + "-" + System.currentTimeMillis());

                    Uri imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    if (imageTarget == 1) {
                        frontImagePath = imageUri.toString();
                    } else if (imageTarget == 2) {
                        backImagePath = imageUri.toString();
                    } else if (imageTarget == 3) {
                        selfieImagePath = imageUri.toString();
                    }

                    Intent intent;
                    // EXTRA_OUTPUT is the standard MediaStore extra; the other three are plain
                    // string keys that ask for the front camera on the selfie and the rear camera
                    // otherwise.
                    if (imageTarget == 3) {
                        intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // Sets to front camera by default
                        intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                        intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
                        intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                        startActivityForResult(intent, 17);
                    } else {
                        intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra("android.intent.extras.CAMERA_FACING", 0);
                        intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 0);
                        intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", false);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                        startActivityForResult(intent, 17);
                    }

                } catch (Exception e) {
                    clearPendingCameraPath();
                    updateNextButtonStateView();
                    Toast.makeText(InAppLoanPersonalDetailsActivity.this, getString(R.string.default_error_message), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Copies a content URI into getFilesDir() under its display name and returns the new path, or
     * null below Android O or on an I/O failure. A second file with the same display name
     * overwrites the first.
     */
    public static String copyContentUriToFile(Context context, Uri sourceUri) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }

        Cursor cursor = context.getContentResolver().query(sourceUri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null);
        // Reads the first row without checking the moveToFirst result, so the provider is expected
        // to return one.
        cursor.moveToFirst();

        String nameIndex = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
        long  sizeIndex  = cursor.getLong  (cursor.getColumnIndex(OpenableColumns.SIZE));
        cursor.close();

        final File filesDir = context.getFilesDir();
        // Only the last name component is kept; a display name of "../x.jpg" becomes "x.jpg".
        final File tempFile = new File(filesDir, new File(String.valueOf(nameIndex)).getName());
        try {
            File parentDir = tempFile.getCanonicalFile().getParentFile();
            // A canonical-path check rejects any name that would still resolve outside the files
            // directory.
            if (parentDir == null || !parentDir.equals(filesDir.getCanonicalFile())) {
                return null;
            }
            try (FileOutputStream outputStream = new FileOutputStream(tempFile);
                 InputStream     inputStream  = context.getContentResolver().openInputStream(sourceUri)) {

                // Copies in 1 KB chunks until read returns -1 at the end of the stream.
                byte[] buffer = new byte[1024];
                int len;

                while ((len = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, len);
                }
            }
            return tempFile.getPath();

        } catch (IOException fileNotFoundException) {
            fileNotFoundException.printStackTrace();
            return null;
        }
    }

    /**
     * validateAllFields also refreshes the error display on all three fields, so every call here
     * updates both the button and the errors. The drawable swap keeps the look in step with the
     * enabled state.
     */
    private void updateNextButtonStateView() {
        if (validateAllFields() && frontImagePath.length() > 0 && backImagePath.length() > 0 && selfieImagePath.length() > 0) {
            nextButton.setEnabled(true);
            nextButton.setBackground(ContextCompat.getDrawable(InAppLoanPersonalDetailsActivity.this, R.drawable.round_button_blue));
        } else {
            nextButton.setEnabled(false);

            nextButton.setBackground(ContextCompat.getDrawable(InAppLoanPersonalDetailsActivity.this, R.drawable.inactive_round_button_blue));
        }
    }

    /**
     * The chooser result comes back as request code 18 and is handled by handleGalleryResult.
     */
    private void openGalleryPicker() {
        Intent pictureActionIntent = new Intent();
        pictureActionIntent.setType("image/*");
        pictureActionIntent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(pictureActionIntent, "Select File"), 18);
    }

    /**
     * createScaledBitmap is called with the bitmap's own size, so the copy keeps its dimensions.
     * The title is built the same way as in openCameraIntent.
     */
    public Uri saveBitmapToMediaStore(Context context, Bitmap bitmap) {

        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);

        return Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), scaled, preferences.getString(AppConstants.USER_MOBILE_NUMBER, "") + "-" + System.currentTimeMillis(), null));
    }

    /**
     * Resolves the file behind the content URI that openCameraIntent stored, fixes its EXIF
     * rotation, and rewrites that file as a JPEG at quality 40. The target's path field then holds
     * the plain file path instead of the URI.
     */
    private void handleCameraResult(Intent data) {

        String realPath;
        if (imageTarget == 1) {
            realPath = getRealPathFromUri(Uri.parse(frontImagePath));
        } else if (imageTarget == 2) {
            realPath = getRealPathFromUri(Uri.parse(backImagePath));
        } else if (imageTarget == 3) {
            realPath = getRealPathFromUri(Uri.parse(selfieImagePath));
        } else {
            realPath = "";
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;


        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;

        options.inSampleSize = Math.min(imageHeight, imageWidth);
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;

        // Decodes the full capture as the preview, which is what gets rotated, saved and written
        // back.
        Bitmap bitmapPreview = BitmapFactory.decodeFile(realPath, options);
        Bitmap realBitmap = null;
        // Decodes the EXIF thumbnail; if that fails, realBitmap stays null, and that only affects
        // whether the checkmark is shown below.
        try {
            ExifInterface exifReader = new ExifInterface(realPath);

            byte[] imageData = exifReader
                    .getThumbnail();
            realBitmap = BitmapFactory.decodeByteArray(
                    imageData, 0, imageData.length);

        } catch (Exception e) {

        }
        ExifInterface exifReader;

        // If the EXIF data cannot be read, the method returns early, leaving the path field as the
        // content URI string set in openCameraIntent.
        try {
            exifReader = new ExifInterface(realPath);

        } catch (Exception e) {
            return;
        }

        // A missing tag reads as 0 and matches no branch, so the image is left unrotated.
        int orientation = exifReader.getAttributeInt(
                "Orientation",
                0);

        // EXIF orientation: 3 = rotate 180, 6 = rotate 90, 8 = rotate 270
        if (orientation == 3) {
            bitmapPreview = rotateBitmap(
                    bitmapPreview,
                    180f);
            realBitmap = rotateBitmap(realBitmap,
                    180f);

        } else if (orientation == 6) {
            bitmapPreview = rotateBitmap(
                    bitmapPreview,
                    90f);
            realBitmap = rotateBitmap(realBitmap,
                    90f);
        } else if (orientation == 8) {
            bitmapPreview = rotateBitmap(
                    bitmapPreview,
                    270f);
            realBitmap = rotateBitmap(realBitmap,
                    270f);
        }

        // Adds the rotated preview to the shared image collection as a separate copy with the
        // usual number-and-time title.
        saveBitmapToMediaStore(this.getApplicationContext(), bitmapPreview);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        // Writes back over the original file at realPath, replacing the camera's full-quality
        // output with this quality-40 JPEG.
        bitmapPreview.compress(Bitmap.CompressFormat.JPEG, 40, byteArrayOutputStream);

        File file
                = new File(realPath);

        byte[] byteData = byteArrayOutputStream.toByteArray();
        String base64 = Base64.encodeToString(byteData, Base64.DEFAULT);

        try {
            file.createNewFile();

            FileOutputStream fos = new FileOutputStream(file);

            fos.write(byteArrayOutputStream.toByteArray());
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // uri.getPath() turns the file back into an absolute path, so the stored value is a plain
        // path rather than a URI string.
        Uri uri = Uri.fromFile(file);

        if (imageTarget == 1) {

            // The checkmark depends on the thumbnail having decoded, but the path is stored either
            // way, which is what Next checks.
            if (realBitmap != null) {
                frontImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark));

            }

            frontImagePath = Uri.parse(uri.getPath()).toString();
        } else if (imageTarget == 2) {
            if (realBitmap != null) {
                backImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark));

            }
            backImagePath = Uri.parse(uri.getPath()).toString();
        } else if (imageTarget == 3) {
            if (realBitmap != null) {
                selfieImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark));

            }
            selfieImagePath = Uri.parse(uri.getPath()).toString();
        }

        updateNextButtonStateView();
    }

    /**
     * Resolves the picked image to a file path and decodes a power-of-two downsampled copy. It
     * stores that copy in the image collection and records the original file path for the current
     * target.
     */
    private void handleGalleryResult(Intent data) {

        String realPath = FilePathUtils.getFilePath(
                InAppLoanPersonalDetailsActivity.this,
                data.getData());

        final File file
                = new File(realPath);

        Uri uri = Uri.fromFile(file);
        String imagePath = uri.getPath();


        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels are
        // decoded.
        Bitmap bitmap = BitmapFactory.decodeFile(realPath, options);

        int photoWidth = options.outWidth;
        int imageHeight = options.outHeight;
        int finalSize = 200;

        // Find the correct scale value. It should be the power of 2.
        int scale = 1;
        // Doubles scale while both halved sides stay at least 200. For 1600x1200: scale 1 gives
        // 800/600, scale 2 gives 400/300, and scale 4 gives 200/150, which stops the loop, so the
        // image is decoded at 400x300. Images under 400 on either side keep a scale of 1.
        while (true) {
            if (photoWidth / 2 / scale < finalSize || imageHeight / 2 / scale < finalSize) {
                break;
            }
            scale *= 2;
        }

        options.inSampleSize = scale;
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(realPath, options);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Compresses the decoded copy in memory at JPEG quality 90.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        byte[] byteArray = stream.toByteArray();
        int fileSize = byteArray.length;

        String base64 = Base64.encodeToString(byteArray, Base64.DEFAULT);
        // Saves the downsampled copy under a fixed title; the path recorded below still points at
        // the original picked file.
        MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "r2x",
                null);

        if (imageTarget == 1) {
            frontImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark));
            frontImagePath = Uri.parse(uri.getPath()).toString();
        } else if (imageTarget == 2) {
            backImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark));
            backImagePath = Uri.parse(uri.getPath()).toString();
        } else if (imageTarget == 3) {
            selfieImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark));
            selfieImagePath = Uri.parse(uri.getPath()).toString();
        }

        updateNextButtonStateView();

    }

    private void clearPendingCameraPath() {
        if (imageTarget == 1 && frontImagePath.startsWith("content://")) {
            frontImagePath = "";
        } else if (imageTarget == 2 && backImagePath.startsWith("content://")) {
            backImagePath = "";
        } else if (imageTarget == 3 && selfieImagePath.startsWith("content://")) {
            selfieImagePath = "";
        }
    }

    private static boolean allGranted(int[] grantResults) {
        if (grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the DATA column of the first row, or the URI's own path when the query returns no
     * cursor at all.
     */
    private String getRealPathFromUri(Uri contentUri) {
        ContentResolver contentResolver = getContentResolver();
        Cursor cursor = contentResolver
                .query(contentUri, null, null, null, null);

        String realPath;
        if (cursor == null) {
            realPath = contentUri.getPath();
        } else {
            cursor.moveToFirst();
            int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            realPath = cursor.getString(index);
            cursor.close();
        }

        return realPath;
    }

    /**
     * Any exception is printed and swallowed, so a failed drawer setup does not stop onCreate. The
     * transaction goes on the back stack, under the tag, only when addTobackStack is true.
     */
    private void replaceFragment(Fragment fragment, int containerId, boolean addTobackStack, String fragmentTag) {

        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(containerId, fragment);

            if (addTobackStack) {
                fragmentTransaction.addToBackStack(fragmentTag);
            }
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Losing or gaining focus validates just that field, which shows or clears its error, but
     * leaves the button alone. The Done key re-evaluates the button instead.
     */
    private void setupFieldListeners() {
        nameLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(nameLayout);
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

        nameLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateNextButtonStateView();
                }
                // Returning false leaves the event unconsumed, so the default Done handling, such
                // as closing the keyboard, still runs.
                return false;
            }
        });

        emailLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateNextButtonStateView();
                }
                return false;
            }
        });

        nicLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateNextButtonStateView();
                }
                return false;
            }
        });
    }

    /**
     * Showing the panel is posted with a 170 ms delay on the main looper, and it also disables
     * Next. Hiding the panel happens at once and leaves the button to the caller, which is why the
     * cancel handler calls updateNextButtonStateView first.
     */
    private void showSubmittingState(boolean isSubmiting) {
        if (isSubmiting) {
            new android.os.Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    deleteAccountLayout.setVisibility(View.VISIBLE);
                    selfieMainLayout.setVisibility(View.GONE);
                    nextButton.setEnabled(false);
                    nextButton.setBackground(ContextCompat.getDrawable(InAppLoanPersonalDetailsActivity.this, R.drawable.inactive_round_button_blue));
                }
            }, 170);


        } else {
            deleteAccountLayout.setVisibility(View.GONE);
            selfieMainLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * All three validations run before the results are combined, rather than through a
     * short-circuit &&, so every field's error display is refreshed on each call.
     */
    private boolean validateAllFields() {
        boolean emailValid = validateField(emailLayout);
        boolean nameValid = validateField(nameLayout);
        boolean nicValid = validateField(nicLayout);
        return (emailValid && nameValid && nicValid);
    }

    /**
     * Name: 4 to 49 characters is valid; "" is invalid but shows no error, and "Ann" shows
     * invalid_name. Email and NIC: empty is invalid with no message, and a non-empty value failing
     * its CryptoUtils check shows an error. An unrecognised layout counts as valid.
     */
    private boolean validateField(TextInputLayout field) {
        if (field == nameLayout) {
            if (field.getEditText().getText().length() > 3 && field.getEditText().getText().length() < 50) {
                CryptoUtils.showFieldError(field, null, nameErrorLayout, InAppLoanPersonalDetailsActivity.this);
                return true;
            } else if (field.getEditText().getText().length() == 0) {
                CryptoUtils.showFieldError(field, null, nameErrorLayout, InAppLoanPersonalDetailsActivity.this);
                return false;
            } else {
                CryptoUtils.showFieldError(field, getString(R.string.invalid_name), nameErrorLayout, InAppLoanPersonalDetailsActivity.this);
                return false;
            }

        } else if (field == emailLayout) {
            if (field.getEditText().getText().length() > 0 && !CryptoUtils.isValidEmail(field.getEditText().getText().toString())) {
                CryptoUtils.showFieldError(field, getString(R.string.invalid_email), emailErrorLayout, InAppLoanPersonalDetailsActivity.this);
                return false;
            } else if (field.getEditText().getText().length() == 0) {
                CryptoUtils.showFieldError(field, null, emailErrorLayout, InAppLoanPersonalDetailsActivity.this);
                return false;
            } else {
                CryptoUtils.showFieldError(field, null, emailErrorLayout, InAppLoanPersonalDetailsActivity.this);
                return true;
            }

        } else if (field == nicLayout) {
            if (field.getEditText().getText().length() > 0 && !CryptoUtils.isValidNic(field.getEditText().getText().toString())) {
                CryptoUtils.showFieldError(field, getString(R.string.invalid_nic), nicErrorLayout, InAppLoanPersonalDetailsActivity.this);
                return false;
            } else if (field.getEditText().getText().length() == 0) {
                CryptoUtils.showFieldError(field, null, nicErrorLayout, InAppLoanPersonalDetailsActivity.this);
                return false;
            } else {
                CryptoUtils.showFieldError(field, null, nicErrorLayout, InAppLoanPersonalDetailsActivity.this);
                return true;
            }

        }

        return true;
    }

    /**
     * Re-checks whenever the keyboard opens or closes, which covers edits that end without a Done
     * action.
     */
    @Override
    public void onKeyboardVisibilityChanged(boolean isVisible) {

        updateNextButtonStateView();

    }

    /**
     * The confirm button runs onConfirm before cancelling the dialog, while the cancel button
     * cancels the dialog first and then runs onCancel. A null title is simply not set.
     */
    protected void showPermissionDialog(Context context, String title, String message,
                                        String positiveButtonName,

                                        final ConfirmListener cleListener) {
        alertDialogBuilder = new AlertDialog.Builder(context);
        if (title != null)
            alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveButtonName,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                cleListener.onConfirm();

                                dialog.cancel();
                            }
                        })
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                dialog.cancel();
                                cleListener.onCancel();
                            }
                        });

        // create an alert dialog
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Any Throwable from registration is ignored, so this screen still starts if EventDispatcher
     * rejects it.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            EventBus.getDefault()
                    .register(this);
        } catch (Throwable throwable) {
            // do nothing
        }
    }

    /**
     * Unregisters without a guard, so it relies on the registration in onStart having worked.
     */
    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }


    ArrayList<Object> extraItems = new ArrayList<Object>();
    private final ArrayList<Object> pendingItems = new ArrayList<Object>();

    /**
     * The camera request checks every grant result; the storage request checks only the first.
     * A grant calls requestImagePermissions again, which
     * re-checks every needed permission and then either opens the camera or gallery or asks again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 9: {

                if (allGranted(grantResults)) {
                    requestImagePermissions();

                } else {

                    // When the system would still show a rationale, the denial is simply dropped
                    // and the user can tap again. Otherwise the dialog below sends the user to the
                    // main system Settings screen with request code 19.
                    if (permissions.length == 0 || shouldShowRequestPermissionRationale(permissions[0])) {

                    } else {
                        showErrorDialog(this,
                                getString(R.string.permission_required),
                                getString(R.string.camera_permissions),
                                getString(R.string.go_to_settings),
                                getString(R.string.cancel),
                                new DialogCallback() {
                                    @Override
                                    public void onPositiveClick() {
                                        Intent i = new Intent(Settings.ACTION_SETTINGS);
                                        startActivityForResult(i, 19);
                                    }

                                    @Override
                                    public void onNegativeClick() {

                                    }
                                },
                                Boolean.FALSE,
                                0,
                                false,
                                0L,
                                false
                        );
                    }
                }
            }
            break;

            // Same handling for the storage request, but the dialog carries the gallery message.
            case 10: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestImagePermissions();


                } else {

                    if (permissions.length == 0 || shouldShowRequestPermissionRationale(permissions[0])) {

                    } else {
                        showErrorDialog(this,
                                getString(R.string.permission_required),
                                getString(R.string.allow_gallery),
                                getString(R.string.go_to_settings),
                                getString(R.string.cancel),
                                new DialogCallback() {
                                    @Override
                                    public void onPositiveClick() {
                                        Intent i = new Intent(Settings.ACTION_SETTINGS);
                                        startActivityForResult(i, 19);
                                    }

                                    @Override
                                    public void onNegativeClick() {

                                    }
                                },
                                Boolean.FALSE,
                                0,
                                false,
                                0L,
                                false
                        );
                    }
                }
            }
            break;

            default:
                break;
        }
    }
}
