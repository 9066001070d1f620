/*
 * Scans QR codes with the camera and forwards codes it accepts to QRDetailsActivity. onCreate sets
 * scan mode, runs the camera permission check and adds the drawer fragment. Once permission
 * exists, initQrCamera builds a CodeScanner on scannerView. Each decoded text is parsed by
 * CryptoUtils.parseQrData and accepted only if the result has key "26" or "27"; otherwise an error
 * dialog restarts the preview. onResume and onPause start and release the camera. A denied
 * permission loops back through onRequestPermissionsResult, and the image-source callbacks switch
 * between scanning (1) and manual mode (2).
 */
package com.zenvinix.mobile.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.budiyev.android.codescanner.AutoFocusMode;
import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.DecodeCallback;
import com.budiyev.android.codescanner.ScanMode;
import com.zenvinix.mobile.R;

import com.google.zxing.Result;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.config.PermissionUtils;
import app.dialog.DrawerMenuFragment;
import app.dialog.ImageCaptureMethodDialog;
import org.greenrobot.eventbus.EventBus;
import listeners.ConfirmListener;
import listeners.DialogCallback;

import org.json.JSONObject;

public class QRCameraActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, ImageCaptureMethodDialog.ImageSourceListener {

    private CodeScannerView scannerView;
    private CodeScanner codeScanner;

    private DrawerMenuFragment drawerFragment;

    /**
     * Stays 0 until onCreate. Only mode 1 lets checkCameraPermission and onResume open the camera.
     */
    private int scanMode = 0; // scan = 1, manual = 2

    private AlertDialog.Builder dialogBuilder;
    private AlertDialog permissionDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_qr_camera);

        scanMode = 1;
        checkCameraPermission(); // check camera permission

        //add drawer fragment
        drawerFragment = DrawerMenuFragment.newInstance(true, false, false);
        // The drawer is placed in container_view without a back stack entry, so back presses go
        // straight to onBackPressed.
        replaceFragment(drawerFragment, R.id.container_view, false, "drawer_menu_fragment");

        hideKeyboardFromFocus(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // An existing scanner, released in onPause, only restarts its preview. Without one, a
        // permission granted while away (for example from the settings screen) creates it here.
        if (codeScanner != null) {
            codeScanner.startPreview();
        } else if (scanMode == 1 && PermissionUtils.hasPermissions(this, new String[]{Manifest.permission.CAMERA})) {
            initQrCamera();
        }
    }

    @Override
    protected void onPause() {

        if (codeScanner != null) {
            // The camera is released before super.onPause so it is freed whenever the screen
            // leaves the foreground.
            codeScanner.releaseResources();
        }

        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();

        // register event bus
        try {
            // Any exception from registration is swallowed, so onStart completes even if
            // registering fails.
            EventBus.getDefault().register(this);

        } catch (Throwable e) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // unregister event bus
        EventBus.getDefault().unregister(this);
    }

    /**
     * Three outcomes: with permission the scanner opens; with no rationale due, including the
     * first ask, a request with code 9 is made; otherwise a dialog offers the app settings.
     */
    private void checkCameraPermission() {
        Log.d(TAG, "checkPermissionAndOpen: 1");

        // if scan mode open camera
        if (scanMode == 1) {

            Log.d(TAG, "checkPermissionAndOpen: 2");

            String[] camPermission = new String[]{Manifest.permission.CAMERA};

            if (PermissionUtils.hasPermissions(this, camPermission)) {
                initQrCamera();

            } else if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                PermissionUtils.requestPermissions(this, camPermission, 9);

            } else if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                //Show dialog with explanation
                showConfirmDialog(this, getString(R.string.permission_required), getString(R.string.allow_both_permisions), getString(R.string.go_to_settings), new ConfirmListener() {

                    @Override
                    public void onConfirm() {
                        // open settings
                        openAppSettings();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
        }
    }

    /**
     * init qr scanner camera
     */
    private void initQrCamera() {

        Log.d(TAG, "initQRCamera: 1");

        scannerView = findViewById(R.id.scannerView);
        // initQrCamera can run again through enableScanMode or a granted permission, so the old
        // scanner is released before being replaced.
        if (codeScanner != null) {
            codeScanner.releaseResources();
        }
        codeScanner = new CodeScanner(this, scannerView);

        // These scanner settings must be applied before the first codeScanner.startPreview() call
        // at the end of this method.
        codeScanner.setCamera(-1);

        codeScanner.setFormats(CodeScanner.ALL_FORMATS);

        codeScanner.setAutoFocusMode(AutoFocusMode.SAFE);

        // In single mode the preview stops after one decode, which is why the error dialog and a
        // tap on the view call startPreview again.
        codeScanner.setScanMode(ScanMode.SINGLE);

        codeScanner.setAutoFocusEnabled(true);

        codeScanner.setFlashEnabled(false);

        codeScanner.setDecodeCallback(new DecodeCallback() {

            @Override
            public void onDecoded(final Result result) {

                // The decode callback is not on the main thread, so the dialog and activity launch
                // are posted to the UI thread.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        String qrReaderData = result.getText();

                        Log.d(TAG, "qrReaderData: " + qrReaderData);

                        JSONObject object = CryptoUtils.parseQrData(qrReaderData);

                        // The parse result is used without a null check. Accepted codes pass the
                        // raw text as "DATA" and the parsed JSON as "DATA2", and finish removes
                        // the scanner from the back stack.
                        if (object.has("26") || object.has("27")) {

                            Intent intent = new Intent(QRCameraActivity.this, QRDetailsActivity.class);
                            intent.putExtra("DATA", qrReaderData);
                            intent.putExtra("DATA2", object.toString());
                            startActivity(intent);
                            finish();

                        } else {
                            showErrorDialog(QRCameraActivity.this, "", getResources().getString(R.string.invalid_qr_code), getResources().getString(R.string.ok), "", new DialogCallback() {

                                @Override
                                public void onPositiveClick() {

                                    // Dismissing the invalid-code dialog resumes scanning for
                                    // another code.
                                    codeScanner.startPreview();
                                }

                                @Override
                                public void onNegativeClick() {

                                }
                            }, false, 0, false, 0, false);
                        }
                    }
                });
            }
        });

        scannerView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                codeScanner.startPreview();
            }
        });

        codeScanner.startPreview();
    }

    /**
     * Exceptions from beginTransaction, replace or commit, such as committing after state is
     * saved, are printed and ignored.
     */
    private void replaceFragment(Fragment fragment, int containerId, boolean addToBackStack, String tag) {
        try {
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void setTabSelected(boolean selected) {

    }

    @Override
    public void onGallerySelected() {

        // enable manual mode
        enableManualMode();
    }

    @Override
    public void onCameraSelected() {

        // scan mode
        enableScanMode();
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onDrawerClicked() {

    }

    public void enableScanMode() {

        scanMode = 1;

        // open camera if permission granted
        checkCameraPermission();
    }

    /**
     * enable manual mode
     */
    public void enableManualMode() {

        // Only the flag changes: the current scanner is not released, and onResume still restarts
        // an existing one.
        scanMode = 2;
    }


    @Override
    public void onNotificationsUpdated() {
        String notificationStrings = preferences.getString("in_app_notifications", "");

        // Entries are stored separated by "\n \n", and an empty preference skips the split.
        if (notificationStrings.length() > 0) {
            String[] notifications = notificationStrings.split("\n" + " \n");
            int notificationCount = notifications.length;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {

            case 9:
                // A grant runs the check again, which now takes the branch that opens the camera.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // open camera
                    checkCameraPermission();

                } else if (permissions.length > 0 && !shouldShowRequestPermissionRationale(permissions[0])) {

                    showErrorDialog(QRCameraActivity.this, getString(R.string.permission_required), getString(R.string.camera_permissions), getString(R.string.go_to_settings), getString(R.string.cancel), new DialogCallback() {

                        @Override
                        public void onPositiveClick() {

                            Intent intent = new Intent(Settings.ACTION_SETTINGS);
                            // onActivityResult only delegates, so the camera is opened on return
                            // by onResume if permission was granted there.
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

    /**
     * show confirm dialog
     */
    protected void showConfirmDialog(Context context, String title, String message, String positiveBtnName, final ConfirmListener listener) {

        // The dialog cannot be dismissed by touching outside. The positive button calls onConfirm
        // before cancelling, while the negative button cancels first and then calls onCancel.
        dialogBuilder = new AlertDialog.Builder(context);

        // A null title leaves the dialog without a title.
        if (title != null) {
            dialogBuilder.setTitle(title);
        }

        dialogBuilder.setMessage(message).setCancelable(false).setPositiveButton(positiveBtnName, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onConfirm();
                dialog.cancel();
            }

        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                listener.onCancel();
            }

        });

        permissionDialog = dialogBuilder.create();
        permissionDialog.show();
    }
}
