/*
 * An Android screen for paying a loan installment: the user types an amount, attaches a payment
 * slip image and submits both with the loan id from the "LOAN_ID" extra. Tapping the upload area
 * opens an image source dialog, which calls back into onCameraSelected or onGallerySelected. Those
 * set pickerMode and run checkPermissionsAndPick, which starts the camera or gallery or first
 * deals with permissions. The picked image comes back through onActivityResult, is turned into a
 * preview and a file path in slipImagePath, and updateSubmitButton enables submitting only when
 * both a path and an amount are present. Submitting queues an UploadSlipJob, and its outcome
 * arrives as a TextPairF event while the screen is registered with EventBus between onStart and
 * onStop.
 */
package com.zenvinix.mobile.activity;

import app.jobs.UploadSlipJob;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.NoCopyPaseEditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import app.events.TextPairF;

import app.dialog.ImageCaptureMethodDialog;
import app.dialog.DrawerMenuFragment;

import org.greenrobot.eventbus.ThreadMode;

import listeners.ConfirmListener;
import listeners.DialogCallback;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.EventBus;

import app.config.AppConstants;
import app.config.FilePathUtils;
import app.config.PermissionUtils;

import app.callback.DrawerNotificationItem;

/**
 * The image source callbacks are how the dialog opened from the upload area hands the user's
 * choice back to this screen.
 */
public class LoanPayInstallmentActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, ImageCaptureMethodDialog.ImageSourceListener {

    //ui components
    private PlaceHolderView placeholderView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment navigationFragment;
    private CustomFontButton submitButton;
    private NoCopyPaseEditText amountField;

    private RelativeLayout slipUploadLayout;
    private androidx.appcompat.app.AlertDialog imageDialog;
    private androidx.appcompat.app.AlertDialog.Builder dialogBuilder;

    private LinearLayout slipPreviewLayout;
    private AppCompatImageView slipImageView;

    /**
     * A value of 1 means camera and any other value takes the gallery branch. It is kept so that
     * the check can run again with the same choice after a permission prompt returns.
     */
    private int pickerMode = 0;
    /**
     * Empty means no slip has been chosen yet. updateSubmitButton reads its length, so it is only
     * ever replaced with another string, never set to null.
     */
    private String slipImagePath = "";
    /**
     * Stays 0 when the screen is started without extras.
     */
    private int loanId =0;

    private void launchCamera() {
        // No output Uri is passed, so the camera app returns only a small thumbnail in the "data"
        // extra. Request code 17 routes the result to handleCameraResult in onActivityResult.
        startActivityForResult(new Intent("android.media.action.IMAGE_CAPTURE"), 17);
    }

    /**
     * Picks one of three outcomes for the chosen source: open the picker at once, ask the system
     * for permissions, or offer to open the app settings.
     */
    private void checkPermissionsAndPick() {
        if (pickerMode == 1) {
            //camera mode
            String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"};
            if (PermissionUtils.hasPermissions(this, permissions)) {
                launchCamera();
                return;
            }

            // When neither permission reports a rationale, the system prompt is raised with code
            // 9. Its answer comes back through onRequestPermissionsResult, which reruns this
            // check.
            if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
                    && !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                PermissionUtils.requestPermissions(this, permissions, 9);
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                String title = getString(R.string.permission_required);
                String description = getString(R.string.allow_both_permisions);
                showConfirmDialog(this, title, description,getString(R.string.go_to_settings),
                        new ConfirmListener() {
                            @Override
                            public void onCancel() {
                            }

                            @Override
                            public void onConfirm() {
                                openAppSettings();
                            }
                        });
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String title = getString(R.string.permission_required);
                String description = getString(R.string.allow_both_permisions);
                showConfirmDialog(this, title, description,getString(R.string.go_to_settings),
                        new ConfirmListener() {
                            @Override
                            public void onCancel() {
                            }

                            @Override
                            public void onConfirm() {
                                openAppSettings();
                            }
                        });
            }
        } else {
            //gallery mode
            String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
            // The gallery path needs only storage access, not the camera.
            if (PermissionUtils.hasPermission(this, permissions[0])) {
                openGalleryPicker();
                return;
            }

            if (!shouldShowRequestPermissionRationale(permissions[0])) {
                // Code 10 marks the gallery prompt. onRequestPermissionsResult treats codes 9 and
                // 10 the same, because pickerMode already records which source was chosen.
                PermissionUtils.requestPermissions(this, permissions, 10);
            } else {
                String title = getString(R.string.permission_required);
                String description = getString(R.string.allow_gallery);
                showConfirmDialog(this, title, description,getString(R.string.go_to_settings),
                        new ConfirmListener() {
                            @Override
                            public void onCancel() {
                            }

                            @Override
                            public void onConfirm() {
                                openAppSettings();
                            }
                        });
            }
        }
    }

    private void updateSubmitButton() {
        // Both inputs must be non-empty. For example, a chosen slip with an empty amount field
        // gives a disabled button with the inactive background. The text watcher and both image
        // handlers call this again, so the button follows every change.
        if (slipImagePath.length() > 0 && amountField.getText().length() >0) {
            submitButton.setEnabled(true);
            submitButton.setBackground(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        } else {
            submitButton.setEnabled(false);
            submitButton.setBackground(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }
    }

    private void openGalleryPicker() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Request code 18 routes the chooser's result to handleGalleryResult.
        startActivityForResult(Intent.createChooser(intent, "Select File"), 18);

    }

    /**
     * The amount is sent exactly as typed, with no parsing here. The loading indicator shown here
     * stays up until the completion event handler hides it.
     */
    private void submitPaymentSlip(String path, int loanId, String amount) {
        if (requiresNetwork()) {
            //1. show loading
            showLoading();

            //2. submit
            jobManager.addJobInBackground(new UploadSlipJob(path, loanId, amount));
        } else {
            // Offline, no job is queued and the inputs are kept, so the user can retry.
            showSnackbar(slipPreviewLayout, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Takes the thumbnail from the "data" extra and writes it as JPEG at quality 90 to a file in
     * the external storage root. The file is named by the current time in milliseconds, and its
     * path becomes the slip. A write failure shows the default error and leaves the current slip
     * unchanged.
     */
    private void handleCameraResult(Intent data) {
        // This is the thumbnail described at launchCamera, not a full-size photo.
        Bitmap bitmap  = (Bitmap) data.getExtras().get("data");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        // Naming the file by the current time gives each capture its own file.
        File f = new File(Environment.getExternalStorageDirectory().getPath(),   System.currentTimeMillis()+ ".jpg");
        byte[]  imageByte = bytes.toByteArray();
        String imgSt =Base64.encodeToString(imageByte, Base64.DEFAULT);
        try {
            f.createNewFile();
            FileOutputStream fo = new FileOutputStream(f);
            try {
                fo.write(bytes.toByteArray());
            } finally {
                fo.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            showSnackbar(slipPreviewLayout, getString(R.string.default_error_message));
            return;
        } catch (IOException e) {
            e.printStackTrace();
            showSnackbar(slipPreviewLayout, getString(R.string.default_error_message));
            return;
        }
        Uri tempUri = Uri.fromFile(f);

        slipPreviewLayout.setVisibility(View.VISIBLE);
        slipImageView.setImageBitmap(bitmap);
        slipImagePath = Uri.parse(tempUri.getPath()).toString();

        updateSubmitButton();
    }

    private void handleGalleryResult(Intent data) {

        // FilePathUtils turns the returned content Uri into a filesystem path, and both decodes
        // below read from that path.
        String imagePath = FilePathUtils.getFilePath(this, data.getData());
        File imgFile = new File(imagePath);
        Uri tempUri = Uri.fromFile(imgFile);
        tempUri.getPath();

        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first decode reads only the image's width and height and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        final int REQUIRED_SIZE = 200;
        int scale = 1;
        // Doubles the sample size while both halved sides stay at least 200. For a 1600x1200
        // image, scale goes 1 to 2 to 4 and stops, because 1200/4/2 = 150 < 200. The image is then
        // decoded at about 400x300.
        while (options.outWidth / scale / 2 >= REQUIRED_SIZE
                && options.outHeight / scale / 2 >= REQUIRED_SIZE)
            scale *= 2;
        options.inSampleSize = scale;
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
        // A null bitmap means the file could not be decoded. The current slip is then left
        // unchanged.
        if (bitmap == null) {
            showSnackbar(slipPreviewLayout, getString(R.string.default_error_message));
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // The size check below uses this JPEG at quality 70, not the original file's size.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
        byte[] bitmapdata = out.toByteArray();

        long bitsize = bitmapdata.length;
        String imgString = Base64.encodeToString(bitmapdata, Base64.DEFAULT);
        // Adds the decoded bitmap to the device's image store under the title "r2x". This happens
        // before the size check, so it is done even for images that are then rejected.
        MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "r2x", null);

        // The limit is 1024 * 40 = 40960 bytes of compressed JPEG. When the image is over it, the
        // preview is hidden, a snackbar is shown and slipImagePath keeps its previous value.
        if (bitsize <= 1024 * 40) {
            slipPreviewLayout.setVisibility(View.VISIBLE);
            slipImageView.setImageBitmap(bitmap);
            slipImagePath = Uri.parse(tempUri.getPath()).toString();
        } else {
            slipPreviewLayout.setVisibility(View.GONE);

            showSnackbar(slipPreviewLayout, "Oops, Image Size more than 4MB");
        }



        // Runs on both branches, so the button reflects whatever slip path is left.
        updateSubmitButton();
    }

    /**
     * Replaces the container's content. A back stack entry, named by tagName, is added only
     * when addToBackStack is true. Failures are only printed.
     */
    private void replaceFragment(Fragment fragment, int containerId, boolean addToBackStack, String tagName) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

             transaction.replace(containerId, fragment);

            if (addToBackStack) {
                transaction.addToBackStack(tagName);
            }

             transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call replaces the dialogBuilder and imageDialog fields. A null title leaves the dialog
     * without one.
     */
    protected void showConfirmDialog (Context context, String title, String description, String actionText, ConfirmListener listener) {
        dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(context);

        if (title != null) {
            dialogBuilder.setTitle(title);
        }

        // setCancelable(false) makes the user pick a button. The positive button calls onConfirm
        // before closing, and the negative one closes before calling onCancel.
        dialogBuilder.setMessage(description).setCancelable(false).setPositiveButton(actionText, new DialogInterface.OnClickListener() {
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

        imageDialog = dialogBuilder.create();
        imageDialog.show();
    }

    @Override
    public void setTabSelected(boolean selected) {

    }

    @Override
    public void onGallerySelected() {
        requestGallery();
    }

    @Override
    public void onCameraSelected() {
        requestCamera();
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onNotificationsUpdated() {
        // The stored notifications are one string with entries separated by "\n \n". For example,
        // "a\n \nb" counts as 2.
        String oldInAppItems = preferences.getString("in_app_notifications", "");

        int updatedInAppItemsCount = 0;
        // The length check is needed because splitting an empty string gives a one-element array,
        // which would count 1 instead of 0.
        if (oldInAppItems.length() > 0) {
            String[] oldItemsList = oldInAppItems.split("\n \n");
            updatedInAppItemsCount = oldItemsList.length;
        }

        if (placeholderView != null) {
            // The drawer's notification row is removed and added again at the same position, so it
            // shows the new count.
            placeholderView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            placeholderView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION,
                    new DrawerNotificationItem(
                            this,
                            8,
                            this,
                            updatedInAppItemsCount));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK, such as the user backing out, leaves the current slip
        // and preview as they were.
        if (requestCode == 17) { // camera
            if (resultCode == Activity.RESULT_OK) {
                handleCameraResult(data);
            }
        } else if (requestCode == 18) { // gallery
            if (resultCode == Activity.RESULT_OK) {
                handleGalleryResult(data);
            }
        }
    }

    /**
     * Answers the prompts raised with codes 9 and 10 by checkPermissionsAndPick. Once all the
     * permissions asked for are granted, the check runs again and opens the chosen source.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, which the platform sends when the request is interrupted, skips
        // the retry.
        if ((requestCode == 9 || requestCode == 10) && grantResults.length > 0
                && PermissionUtils.hasPermissions(this, permissions)) {
            checkPermissionsAndPick();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_pay_installment);

        //1. bind views
        submitButton = findViewById(R.id.btnSubmit);
        slipUploadLayout = findViewById(R.id.rlUploadPaymentSlip);
        slipPreviewLayout =findViewById(R.id.llIVPaymentSlip);
        slipImageView = findViewById(R.id.ivPaymentSlip);
        amountField = findViewById(R.id.etAmount);

        // Without extras, loanId stays 0 and the upload is still allowed.
        if (getIntent().getExtras() != null) {
            loanId = getIntent().getExtras().getInt("LOAN_ID");
        }

        // Both inputs are empty at this point, so this starts the button disabled with the
        // inactive background.
        updateSubmitButton();

        // The dialog calls back onCameraSelected or onGallerySelected, which is where the pick
        // flow starts.
        slipUploadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageCaptureMethodDialog dialog = ImageCaptureMethodDialog.newInstance();
                dialog.show(getSupportFragmentManager(), "show_image_capture_fragment");
            }
        });

        //2. setup default views
        placeholderView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        //3. show drawer menu fragment
        navigationFragment = DrawerMenuFragment.newInstance(true, false, false);
        replaceFragment(navigationFragment,R.id.container_view, false, "drawer_menu_fragment");
        setupNavigationDrawer(placeholderView, drawerLayout);

        hideKeyboardFromFocus(this);

        //4. proceed to submit slip
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String cards = preferences.getString(AppConstants.USER_CARD_DETAILS, null);
                submitPaymentSlip(slipImagePath, loanId, amountField.getText().toString());
            }
        });

        amountField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-checks on every edit, so clearing the amount disables submitting again.
                updateSubmitButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoanPaymentSlipUploadWebJobCompletedEvent(final TextPairF event) {
        //1. hide loading
        Handler handler = new Handler(Looper.getMainLooper());
        // Hiding the loader and showing the result are both delayed by 2000 ms and run on the main
        // looper.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideLoading();

                //2. show result
                if (event.getTitle() != null && event.getTitle().equalsIgnoreCase(AppConstants.SUCCESS)) {
                    // On success, only the OK button sets RESULT_OK and closes the screen. The
                    // title is compared to AppConstants.SUCCESS ignoring case.
                    showWarningDialog(LoanPayInstallmentActivity.this, "", getResources().getString(R.string.loan_installment_slip_uploaded_successfully), getResources().getString(R.string.ok), null, false, new DialogCallback() {
                        @Override
                        public void onPositiveClick() {
                            setResult(Activity.RESULT_OK);
                            finish();
                        }

                        @Override
                        public void onNegativeClick() { }
                    }, false, false, false);
                } else {
                    // A failure with a non-empty body shows that text. Otherwise the default error
                    // message is shown.
                    if (event.getBody().length() > 0) {
                        showErrorDialog(
                                LoanPayInstallmentActivity.this,
                                null,
                                event.getBody(),
                                "Ok",
                                null,
                                null,
                                false,
                                0,
                                false, 0, false);
                    } else {
                        showErrorDialog(
                                LoanPayInstallmentActivity.this,
                                null,
                                getString(R.string.default_error_message),
                                "Ok",
                                null,
                                null,
                                false,
                                0,
                                false, 0, false);
                    }
                }
            }
        }, 2000);
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            // Any throwable from registering is ignored, for example the exception EventBus raises
            // when the object is already registered.
            EventBus.getDefault().register(this);
        } catch (Throwable th) {
            //Ignore
        }
    }

    @Override
    public void onStop() {
        // Unregistering here means completion events posted while the screen is stopped are not
        // delivered to it.
        super.onStop();
        //Remove our Eventbus registration
        EventBus.getDefault().unregister(this);
    }

    public void requestCamera() {
        // Both entry points store the source before checking, because the permission result path
        // reads pickerMode again.
        pickerMode = 1;
        checkPermissionsAndPick();
    }

    public void requestGallery() {
        pickerMode = 2;
        checkPermissionsAndPick();
    }
}
