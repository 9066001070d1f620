/*
 * Lets the user supply a selfie from the camera or the gallery, shows a preview and uploads it for
 * an account or, when the isForeignCard extra is true, for a card. The chosen local path is kept
 * in imagePath, and that value alone enables the Next button. Next queues an upload job, and the
 * job's LoanImageUploadEvent triggers a second job that links the uploaded image name to the
 * account or card. That second job's StringPairRecord sets the activity result and finishes the
 * activity. Both events arrive through EventBus, registered only between onStart and onStop, while
 * a local broadcast receiver shows push banners for the activity's whole life.
 */
package com.zenvinix.mobile.activity;

import app.jobs.CardImageVerificationJob;
import app.jobs.PostExceptionLogJob;
import app.jobs.PutAccountSelfieJob;
import app.jobs.SelfieUploadJob;
import app.jobs.UploadCardSelfieJob;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import app.events.LoanImageUploadEvent;
import app.events.StringPairRecord;

import app.dialog.DrawerMenuFragment;
import app.dialog.LoanImageGuideDialog;

import org.greenrobot.eventbus.ThreadMode;

import app.model.AccountInfo;
import app.model.ProfileUpdate;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.config.FilePathUtils;
import app.config.PermissionUtils;

import notification.NotificationHelper;
import androidx.activity.result.contract.ActivityResultContracts;
import com.github.dhaval2404.imagepicker.ImagePicker;
import listeners.ConfirmListener;
import listeners.DialogCallback;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class AddAccountUploadSelfieActivity extends BaseActivity
        implements  DrawerMenuFragment.DrawerListener,BaseActivity.TabSelectionListener,BaseActivity.KeyboardVisibilityListener, LoanImageGuideDialog.LoanImageGuideListener {

    /**
     * Listens for in-app push broadcasts. When the push_intent_data extra is a ProfileUpdate or an
     * AccountInfo, it shows a blue banner over nicUploadLayout with the update's address or the
     * account name. Any other payload, or an intent without extras, is ignored.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent msgIntent) {
            int pushType = msgIntent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            Bundle intentExtras = msgIntent.getExtras();
            if (intentExtras != null) {
                if (msgIntent.getSerializableExtra("push_intent_data") != null) {
                    if (msgIntent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                        ProfileUpdate profileUpdate = (ProfileUpdate) msgIntent.getSerializableExtra("push_intent_data");
                        NotificationHelper.getInstance();
                        // NotificationHelper.make builds the banner anchored to nicUploadLayout;
                        // the next two calls recolor that banner and display it.
                        NotificationHelper.make(nicUploadLayout, AddAccountUploadSelfieActivity.this, NotificationHelper.TYPE_DEFAULT, profileUpdate.getAddress(), NotificationHelper.TYPE_DEFAULT);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                        NotificationHelper.getInstance().show();
                    } else if (msgIntent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                        AccountInfo accountInfo = (AccountInfo) msgIntent.getSerializableExtra("push_intent_data");
                        NotificationHelper.getInstance();
                        NotificationHelper.make(nicUploadLayout, AddAccountUploadSelfieActivity.this, NotificationHelper.TYPE_DEFAULT, accountInfo.getAccountName(), NotificationHelper.TYPE_DEFAULT);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                        NotificationHelper.getInstance().show();
                    }

                }
            }
        }
    };


    /**
     * Local file path of the chosen selfie. An empty or null value keeps Next disabled, and the
     * same path is handed to the upload job.
     */
    private  String imagePath ="";
    /**
     * Image name returned by a successful upload event, passed on to PutAccountSelfieJob or
     * CardImageVerificationJob.
     */
    private  String uploadData ="";
    /**
     * Filled from the intent only in the account flow; it stays empty if the extra is absent.
     */
    private  String jpUserAccountId = "";
    private String jpUserId = "";
    /**
     * Registered as a field initializer, so it exists before the activity starts, as the Activity
     * Result API requires. Every result is routed to onPictureResult.
     */
    ActivityResultLauncher<Intent> pictureLauncher = registerForActivityResult( new ActivityResultContracts.StartActivityForResult(), result -> onPictureResult(result));

    /**
     * Chooses the card flow (true) or the account flow (false) for both the upload and the
     * follow-up job.
     */
    private  boolean isForeignCard = false;

    /**
     * Replaced from the intent only in the card flow, where getStringExtra yields null if the
     * extra is missing.
     */
    private  String cardId = "0";

    private int permissionMode; // 1: camera and storage; any other value: storage only

    private LinearLayout userContentLayout;
    private CustomFontTextView descriptionView;
    private LinearLayout selfieLayout;

    private LinearLayout nicUploadLayout;
    private RelativeLayout selfieUploadLayout;

    private AppCompatImageView selfieImage;
    private AppCompatImageView selfieImageButton;

    private AppCompatImageView selfieFullImage;
    private AppCompatCheckBox checkbox1;
    private AppCompatCheckBox checkbox2;

    private CustomFontButton nextButton;

    private DrawerMenuFragment drawerFragment;
    private DrawerLayout drawerLayout;



    /**
     * Shows the loading indicator and queues the card upload. The indicator stays up until
     * onLoanImageUploadWebJobCompletedEvent or onPostAddJobWebJobCompletedEvent hides it. Without
     * network it is hidden at once and a snackbar explains why.
     */
    private void submitCardSelfie(String path){
        showLoading();
        if (requiresNetwork()) {
            jobManager.addJobInBackground(new UploadCardSelfieJob(path));
        } else {
            hideLoading();
            showSnackbar(nicUploadLayout, getString(R.string.no_internet_connetion));
        }
    }
    /**
     * Works like submitCardSelfie but queues SelfieUploadJob with jpUserAccountId, so the account
     * id must already be read from the intent when Next is tapped.
     */
    private void submitAccountSelfie(String path){
        showLoading();
        if (requiresNetwork()) {
            jobManager.addJobInBackground(new SelfieUploadJob(path, jpUserAccountId));
        } else {
            hideLoading();
            showSnackbar(nicUploadLayout, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Requests only the permissions not yet held. With permissionMode 1 it asks for storage and
     * camera under code 9; otherwise it asks for storage alone under code 10. Both codes come back
     * in onRequestPermissionsResult. When the system says a rationale should be shown, a confirm
     * dialog leading to the app settings replaces the request. No code in this class assigns
     * permissionMode, so it keeps its default 0 and the storage-only branch runs.
     */
    private void requestStoragePermissions(){
        if(permissionMode == 1){
            String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
            if (PermissionUtils.hasPermissions(this, permissions)) {
                return;
            }

            // A rationale flag on either permission sends the user to the dialog instead of the
            // system prompt.
            boolean shouldProvideRationale = shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (!shouldProvideRationale) {
                PermissionUtils.requestPermissions(this, permissions, 9);
                return;
            }

            boolean camera = shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
            boolean gallery =shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            String message = getString(R.string.allow_both_permisions);
            String title = getString(R.string.permission_required);
            String positiveButton = getString(R.string.go_to_settings);
            showConfirmDialog(title, message, positiveButton, new ConfirmListener() {
                @Override
                public void onCancel() {

                }

                @Override
                public void onConfirm() {
                    openAppSettings();
                }
            });
        }
        else{
            if (PermissionUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                return;
            }
            // Permission is missing and must be requested.
            String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            boolean shouldProvideRationale = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (!shouldProvideRationale) {
                PermissionUtils.requestPermissions(this, permissions, 10);
                return;
            }

            String message = getString(R.string.allow_gallery);
            String title = getString(R.string.permission_required);
            String positiveButton = getString(R.string.go_to_settings);
            showConfirmDialog(title, message, positiveButton, new ConfirmListener() {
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
    /**
     * Copies the picked content into the app's files directory under the source's display name, 1
     * KB at a time, and returns that local path. It returns null below API 26 (Android O) and when
     * an IOException occurs. An existing file with the same name is overwritten.
     */
    public static String copyUriToFile(Context context, Uri uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Only the first row is read, and its DISPLAY_NAME becomes the output file name.
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null);
            cursor.moveToFirst();
            String fileName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
            cursor.close();
            // Keep only the last path segment so the name cannot leave the files directory
            if (fileName != null) {
                fileName = new File(fileName).getName();
            }

            // For example, a display name of IMG_1.jpg becomes IMG_1.jpg inside getFilesDir().
            File outputDir = new File(context.getFilesDir() + "/" + fileName);
            try (FileOutputStream outputStream = new FileOutputStream(outputDir);
                 InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                }
                inputStream.close();
                outputStream.close();
                return outputDir.getPath();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    /**
     * Enables Next with the active blue background only when imagePath is non-empty. The two
     * checkboxes call this on every change, but their state is not read, so they do not change the
     * outcome.
     */
    private void updateNextButton(){
        if(imagePath != null && !imagePath.equalsIgnoreCase("")){
            nextButton.setEnabled(true);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        }
        else{
            nextButton.setEnabled(false);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }
    }

    /**
     * Only RESULT_OK is acted on; any other code leaves imagePath and the preview
     * unchanged.
     */
    private void onPictureResult(ActivityResult result){
        if (result.getResultCode() == RESULT_OK) {
            Log.d(TAG, "launchCameraActivity1: "+result.getResultCode());
            Log.d(TAG, "launchCameraActivity2: "+result.getData());
            selfieImage.setVisibility(View.VISIBLE);
            // Marks the selfie slot with the verified icon once a photo has been taken.
            selfieImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_new_verified));


            // The picture comes from currentPhotoPath rather than the returned intent, so the
            // camera must have written to that path before this runs.
            imagePath = currentPhotoPath;
            loadRotatedImage(imagePath, selfieFullImage);

            // Re-evaluated after imagePath changes, so Next becomes tappable.
            updateNextButton();
        }
    }
    /**
     * Second step of the account flow: links the uploaded image name to the account and user ids.
     * Its completion arrives as a StringPairRecord.
     */
    private void submitAddAccount(){
         jobManager.addJobInBackground(new PutAccountSelfieJob(uploadData, jpUserAccountId, jpUserId));
    }
    /**
     * Second step of the card flow: sends cardId together with the uploaded image name.
     */
    private void submitAddCard(){
        jobManager.addJobInBackground(new CardImageVerificationJob(cardId, uploadData));
    }

    /**
     * Replaces whatever is in the container. Only with isAnimate is the change added to the back
     * stack under tag, so Back can undo it. Any exception, such as committing after the state is
     * saved, is printed and swallowed.
     */
    private void showFragment(Fragment fragment, int containerId, boolean isAnimate, String tag) {
        try {
            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            transaction.replace(containerId, fragment);
            if(isAnimate) {
                transaction.addToBackStack(tag);
            }
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onCancel() {

    }

    /**
     * Runs after the user accepts the guide dialog: it logs the event and opens a gallery-only
     * picker. The picker compresses to at most 1024 KB and 1080x1080 pixels and returns under
     * request code 101.
     */
    @Override
    public void onProceed() {
        CryptoUtils.logEvent(TAG, "add_account_upload_nic_guide_callback_ok_clicked", "", "", 0);
        new Thread(){
            @Override
            public void run(){
                ImagePicker.Companion.with(AddAccountUploadSelfieActivity.this)
                        .galleryOnly()
                        .compress(1024)
                        .maxResultSize(1080, 1080)
                        .start(101);
            }
        }.start();
    }

    @Override
    public void setTabSelected(boolean selected) {

    }

    /**
     * Showing or hiding the keyboard re-runs the Next check.
     */
    @Override
    public void onKeyboardVisibilityChanged(boolean visible) {
        updateNextButton();
    }

    /**
     * Finishes without setting a result, so the caller receives RESULT_CANCELED.
     */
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
        // Counts stored notifications by splitting on "\n \n". For example, "a\n \nb" gives 2, and
        // an empty string gives 0.
        String existingInAppNotifications = preferences.getString("in_app_notifications", "");
        int inboxCount = existingInAppNotifications.length() > 0 ? existingInAppNotifications.split("\n \n").length : 0;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        if(requestCode == 102 && resultCode == RESULT_OK) {
            if ((requestCode == 101 && resultCode == RESULT_OK) ||
                    (requestCode == 102 && resultCode == RESULT_OK)) {
                Uri imageUri = data.getData();
                Log.d(TAG, "Checker: "+imageUri);
                String path;
                if(imageUri.toString().contains("content://"))
                    path = copyUriToFile(this, imageUri);
                else
                    path = FilePathUtils.getFilePath(this, imageUri);

                selfieImage.setVisibility(View.VISIBLE);
                selfieImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_new_verified));

                // Only here, for code 102, does the picked path replace imagePath, which then
                // drives both Next and the upload.
                if (requestCode == 102)
                    imagePath = path;

                // The preview is decoded from the local file just resolved or copied; if that
                // fails, null is returned and the image view is cleared.
                Bitmap bitmap = BitmapFactory.decodeFile(path);

                // Set image to ImageView
                selfieFullImage.setImageBitmap(bitmap);
                updateNextButton();
            }
        }
    }
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Reads the flow choice and ids from the intent, binds the views, hosts the drawer menu and
     * wires up the buttons. The broadcast receiver registered here is unregistered in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_account_upload_selfie);
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));


        // An absent extra means the account flow.
        isForeignCard = getIntent().hasExtra("isForeignCard") ? getIntent().getBooleanExtra("isForeignCard",false) : false;
        if(!isForeignCard) {
            if (getIntent().hasExtra("jpUserAccountId"))
                jpUserAccountId = getIntent().getStringExtra("jpUserAccountId");
            if (getIntent().hasExtra("jpUserId"))
                jpUserId = getIntent().getStringExtra("jpUserId");
        }
        else{
            cardId = getIntent().getStringExtra("cardId");
        }
        // Hidden until a selfie has been chosen or taken.
        selfieImage = findViewById(R.id.ivSelfie);
        selfieImage.setVisibility(View.GONE);
        selfieFullImage = findViewById(R.id.ivSelfieFullImage);


        checkbox1 = findViewById(R.id.checkbox1);
        checkbox2 = findViewById(R.id.checkbox2);

        selfieLayout  = findViewById(R.id.llIVSelfie);
        descriptionView  = findViewById(R.id.tvDescription);
        nextButton = findViewById(R.id.btnNext);
        userContentLayout = findViewById(R.id.llUserContent);
        nicUploadLayout = findViewById(R.id.llUploadNIC);
        selfieUploadLayout = findViewById(R.id.rlUploadSelfie);
        // Uses the same view id as selfieImage, so both fields refer to one view.
        selfieImageButton = findViewById(R.id.ivSelfie);

        checkbox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateNextButton();
            }
        });
        checkbox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateNextButton();
            }
        });
        drawerLayout = findViewById(R.id.drawerLayout);
        // Placed with isAnimate false, so no back-stack entry is created for the drawer menu.
        drawerFragment = DrawerMenuFragment.newInstance(true, false,false);
        showFragment(drawerFragment, R.id.container_view, false, "drawer_menu_fragment");



        int lang = preferences.getInt("SELECTED_LANGUAGE", 15);
        // Shows the selfie guide dialog as non-cancelable; its onProceed and onCancel callbacks
        // come back to this activity.
        selfieUploadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboardFromFocus(AddAccountUploadSelfieActivity.this);
                CryptoUtils.logEvent(TAG, "add_account_upload_nic_clicked", "", "", 0);
                FragmentManager manager = getSupportFragmentManager();
                DialogFragment fragment = LoanImageGuideDialog.newInstance(AppConstants.LOAN_PERSONAL_DATA_SELFIE_INFO);
                fragment.setCancelable(false);
                fragment.show(manager, "loanImageGuideDialogFragment");
            }
        });

        // Next sends imagePath to the account upload or the card upload, depending on
        // isForeignCard.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isForeignCard)
                    submitAccountSelfie(imagePath);
                else
                    submitCardSelfie(imagePath);
            }
        });
        // This second listener on the same layout replaces the one above. A tap therefore starts
        // the camera through takePhotoWithPermission, and the result reaches onPictureResult via
        // pictureLauncher.
        selfieUploadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhotoWithPermission(pictureLauncher);
            }
        });
        setKeyboardVisibilityListener(this);
        // Runs once at start, while imagePath is still empty, so Next starts disabled.
        updateNextButton();
    }

    @Override
    protected void onDestroy() {
        // Paired with the registration in onCreate; without it the receiver would keep referencing
        // this activity after destruction.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }

    /**
     * First event of the submit flow. If the status equals SUCCESS (ignoring case), it stores the
     * image name and queues the linking job for the account or card, keeping the loading indicator
     * up. A null or any other status hides the indicator, logs the failure and shows a snackbar.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoanImageUploadWebJobCompletedEvent(LoanImageUploadEvent eventObj) {
        LoanImageUploadEvent event = (LoanImageUploadEvent) eventObj;
        if(event.getStatus()!= null && event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            uploadData = event.getImageName();

            if (!isForeignCard) {
                jobManager.addJobInBackground(new PostExceptionLogJob(CryptoUtils.getDeviceId(this), "Add Account Upload Selfie Success", "status: " + event.getStatus() + " data: " + event.getImageName()));
                submitAddAccount();
            } else {
                jobManager.addJobInBackground(new PostExceptionLogJob(CryptoUtils.getDeviceId(this), "Add Card Upload Selfie Success", "status: " + event.getStatus() + " data: " + event.getImageName()));
                submitAddCard();
            }
        }
        else {
            hideLoading();
            jobManager.addJobInBackground(new PostExceptionLogJob(CryptoUtils.getDeviceId(this), "Add Account Upload Selfie Failed", "status: " + event.getStatus() + "data: " + event.getImageName()));
            showSnackbar(nicUploadLayout, getResources().getString(R.string.picture_upload_failed));
        }
    }

    /**
     * Last event of the submit flow. It hides loading, returns RESULT_OK to the caller when the
     * key equals SUCCESS (ignoring case) and the code 11 otherwise, then finishes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostAddJobWebJobCompletedEvent(StringPairRecord eventObj) {
        StringPairRecord event = (StringPairRecord) eventObj;
        hideLoading();
        setResult(event.getKey().equalsIgnoreCase(AppConstants.SUCCESS)? RESULT_OK: 11);
        finish();
    }

    /**
     * Handles the answers for codes 9 and 10. After a denial, if the system no longer suggests a
     * rationale, an error dialog offers the system Settings screen under request 19. If the
     * permissions array is empty or a rationale is still suggested, nothing is shown. Example:
     * code 10 with grantResults [PERMISSION_DENIED] and no rationale shows the gallery dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 9 came from the camera+storage request and counts as granted only when every
        // permission it asked for is held; then requestStoragePermissions returns early.
        if (requestCode == 9) {
            // Request for camera permission.
            if (grantResults.length > 0 && PermissionUtils.hasPermissions(this, permissions)) {
                requestStoragePermissions();
            } else {
                // Permission request was denied.
                boolean cameraProvideRationale = permissions.length == 0 || shouldShowRequestPermissionRationale(permissions[0]);
                if(cameraProvideRationale)
                    return;
                String message = getString(R.string.camera_permissions);
                String title = getString(R.string.permission_required);
                String positiveButton = getString(R.string.go_to_settings);
                String negativeButton = getString(R.string.cancel);
                showErrorDialog(this, title, message, positiveButton, negativeButton,
                        new DialogCallback() {
                            @Override
                            public void onPositiveClick() {
                                startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 19);
                            }

                            @Override
                            public void onNegativeClick() {
                            }
                        }, Boolean.FALSE, 0, false, 0L, false);
            }
        }else if (requestCode == 10) {
            // Request for gallery permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // For code 10 only the first result is checked, matching the single storage
                // permission that code requests.
                requestStoragePermissions();
            } else {
                // Permission request was denied.
                boolean galleryProvideRationale = permissions.length == 0 || shouldShowRequestPermissionRationale(permissions[0]);
                if(galleryProvideRationale)
                    return;
                String message = getString(R.string.allow_gallery);
                String title = getString(R.string.permission_required);
                String positiveButton = getString(R.string.go_to_settings);
                String negativeButton = getString(R.string.cancel);
                showErrorDialog(this, title, message, positiveButton, negativeButton,
                        new DialogCallback() {
                            @Override
                            public void onPositiveClick() {
                                startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 19);
                            }

                            @Override
                            public void onNegativeClick() {
                            }
                        }, Boolean.FALSE,0, false,0L, false);
            }
        }
    }

    /**
     * Registration catches any Throwable, such as EventBus rejecting a second registration of the
     * same subscriber, so onStart does not fail on it.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            EventBus.getDefault().register(this);
        }
        catch (Throwable ignored) {}
    }

    /**
     * Once unregistered, events posted while the activity is stopped are not delivered to it,
     * because its subscriber methods are not sticky.
     */
    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
    /**
     * Downloads and decodes an image synchronously, so it blocks the calling thread and must not
     * run on the main thread. It returns null when the URL is invalid, the connection fails or the
     * data cannot be decoded. Both streams are closed in finally whatever the outcome.
     */
    public Bitmap loadBitmapFromUrl(String url) {
        Bitmap bitmap = null;
        InputStream inputStream = null;
        BufferedInputStream bufferedInputStream = null;

        try {
            // Create a URL object from the provided string
            URL imageUrl = new URL(url);

            // Open a connection
            URLConnection urlConnection = imageUrl.openConnection();
            urlConnection.connect();

            // Get the input stream from the connection
            inputStream = urlConnection.getInputStream();

            // Wrap the input stream in a buffered input stream for efficiency
            bufferedInputStream = new BufferedInputStream(inputStream, 8192);

            // Decode the input stream into a bitmap
            bitmap = BitmapFactory.decodeStream(bufferedInputStream);

        } catch (Exception e) {
            // Handle exceptions (e.g., network errors, invalid URL)
            e.printStackTrace();
        } finally {
            // Close the streams to avoid resource leaks
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bitmap;
    }
}
