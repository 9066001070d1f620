/*
 * Runs the screen where a user adds a new job. It loads the job types into a list, and the picked
 * IdentityType decides which inputs are shown (NIC, selfie upload, picture upload, address, extra
 * field) and when Next is enabled. On Next, each needed image is uploaded in turn (target 1, then
 * target 2), each completion event stores the returned URL and starts the next step, and finally
 * an AddJobJob is sent with the field texts and URLs. The activity shares job, the two paths, the
 * two URLs and pickTarget across these callbacks, and a local broadcast receiver shows in-app
 * banners while the activity exists.
 */
package com.zenvinix.mobile.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.adapters.LanguageAdapter;
import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.config.PermissionUtils;
import app.dialog.DrawerMenuFragment;
import app.events.ContentGroup;
import app.events.LoanImageUploadEvent;
import app.events.StringPairRecord;
import notification.NotificationHelper;
import app.jobs.AddJobJob;
import app.jobs.JobsListJob;
import app.jobs.UploadLoanImageJob;
import listeners.ConfirmListener;
import listeners.DialogCallback;
import app.model.AccountInfo;
import app.model.IdentityType;
import app.model.ProfileUpdate;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class AddNewJobActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, BaseActivity.KeyboardVisibilityListener {

    private CustomFontButton nextButton;
    /**
     * Selected job type, null until an item is picked in the list; while it is null
     * updateSubmitButton leaves nextButton disabled, which keeps the Next handler from reaching
     * job.
     */
    private IdentityType job;
    private LinearLayout userContent;
    private LinearLayout nicContainer;
    private LinearLayout uploadNicContainer;
    private RelativeLayout uploadNicLayout;
    private AppCompatImageView selfieImage;
    /**
     * Path of the selfie picked while pickTarget was 1; cleared to "" whenever another job type is
     * picked, and used as the upload path for target 1.
     */
    private String selfiePath;
    private TextInputLayout nicLayout;
    private LinearLayout nicErrorContainer;
    private CustomFontTextView imageDescription;
    private LinearLayout addressContainer;
    private TextInputLayout addressLayout;
    private LinearLayout addressErrorContainer;
    private LinearLayout additionalFieldContainer;
    private TextInputLayout additionalFieldLayout;
    private LinearLayout additionalFieldErrorContainer;
    private CustomFontTextView additionalFieldTitle;
    private LinearLayout uploadImageContainer;
    private RelativeLayout uploadImageLayout;
    private AppCompatImageView pictureImage;
    /**
     * Picked picture path; "" means nothing picked yet, which updateSubmitButton checks with
     * equalsIgnoreCase("").
     */
    private String picturePath = "";
    private LanguageAdapter jobsAdapter;
    private RecyclerView policiesView;
    /**
     * Chooses the permission set in requestStoragePermissions: 1 asks for storage and camera, any
     * other value asks for storage only.
     */
    private int pickerSource;
    /**
     * Reset to 0 in onCreate and whenever a push of type 9 arrives.
     */
    private int pendingPushType = 0;
    private DrawerMenuFragment drawerMenuFragment;
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    /**
     * Slot the next picker result fills: 1 for the selfie, 2 for the picture; set by the click
     * handlers just before the picker is opened.
     */
    private int pickTarget = 0;
    /**
     * URLs returned by the uploads and passed to AddJobJob; they stay "" for images the job does
     * not require.
     */
    private String pictureUrl = "";
    private String selfieUrl = "";
    private final JSONObject jsonData = null;

    /**
     * Shows a blue in-app banner anchored to policiesView for pushes whose push_intent_data extra
     * is a ProfileUpdate (its address) or an AccountInfo (its account name); other payloads show
     * nothing.
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            if (null != intent.getExtras()) {
                if (null != intent.getSerializableExtra("push_intent_data")) {
                    if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                        ProfileUpdate profileUpdate = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                        NotificationHelper.getInstance();
                        NotificationHelper.make(policiesView, AddNewJobActivity.this, NotificationHelper.TYPE_DEFAULT, profileUpdate.getAddress(), NotificationHelper.TYPE_DEFAULT);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                        NotificationHelper.getInstance().show();
                    } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                        AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                        NotificationHelper.getInstance();
                        NotificationHelper.make(policiesView, AddNewJobActivity.this, NotificationHelper.TYPE_DEFAULT, accountInfo.getAccountName(), NotificationHelper.TYPE_DEFAULT);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                        NotificationHelper.getInstance().show();
                    }
                }
            }
            // type is 0 when the intent has no PUSH_TYPE extra, so only an explicit type 9 clears
            // pendingPushType.
            if (type == 9) {
                pendingPushType = 0;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101 && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            downloadBitmap(uri.toString());
            // pickTarget tells which slot the Uri belongs to and switches that slot's icon to a
            // checkmark; any other value stores no path but still recomputes the button.
            if (pickTarget == 1) {
                selfieImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark));
                selfiePath = uri.getPath();
            } else if (pickTarget == 2) {
                pictureImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark));
                picturePath = uri.getPath();
            }
            updateSubmitButton();
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes without setResult, so the caller sees the default RESULT_CANCELED.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_job);

        // Registered here and unregistered in onDestroy, so banners can appear for the whole life
        // of the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

        nextButton = findViewById(R.id.btnNext);
        userContent = findViewById(R.id.llUserContent);

        nicContainer = findViewById(R.id.llNIC);
        uploadNicContainer = findViewById(R.id.llUploadNIC);
        uploadNicLayout = findViewById(R.id.rlUploadNIC);
        selfieImage = findViewById(R.id.ivSelfie);
        nicLayout = findViewById(R.id.tilEtNIC);
        nicErrorContainer = findViewById(R.id.llError3);
        imageDescription = findViewById(R.id.tvImageDescription);

        addressContainer = findViewById(R.id.llAddress);
        addressLayout = findViewById(R.id.tilEtCondition);
        addressErrorContainer = findViewById(R.id.llError4);
        additionalFieldContainer = findViewById(R.id.llAdditionalField);
        additionalFieldLayout = findViewById(R.id.tilEtAdditionalField);
        additionalFieldErrorContainer = findViewById(R.id.llError5);
        additionalFieldTitle = findViewById(R.id.tvAdditionalFieldTitle);

        uploadImageContainer = findViewById(R.id.llUploadImage);
        uploadImageLayout = findViewById(R.id.rlUploadImage);
        pictureImage = findViewById(R.id.ivImage);
        policiesView = findViewById(R.id.rvPolicies);
        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        // addToBackStack is false, so the transaction is not put on the back stack.
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");

        pendingPushType = 0;

        // Both upload areas open the same picker chain with the same arguments and request code
        // 101; only pickTarget differs, and that is what onActivityResult uses to route the
        // result.
        uploadNicLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboardFromFocus(AddNewJobActivity.this);
                pickTarget = 1;
                com.github.dhaval2404.imagepicker.ImagePicker.Companion.with(AddNewJobActivity.this)
                        .compress(1024)
                        .maxResultSize(1080, 1080)
                        .start(101);
            }
        });

        uploadImageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboardFromFocus(AddNewJobActivity.this);
                pickTarget = 2;
                com.github.dhaval2404.imagepicker.ImagePicker.Companion.with(AddNewJobActivity.this)
                        .compress(1024)
                        .maxResultSize(1080, 1080)
                        .start(101);
            }
        });

        // Starts with the selfie upload when NIC image verification is needed;
        // onLoanImageUploadWebJobCompletedEvent then uploads the picture if required and submits.
        // With only the picture required it starts at target 2, and with neither it submits at
        // once with both URLs still "".
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (job.isNicImageVerificationRequired()) {
                    uploadImage(selfiePath, 1);
                } else if (job.isImageVerificationRequired()) {
                    uploadImage(picturePath, 2);
                } else {
                    submitNewJob();
                }
            }
        });

        // job is still null here, so updateJobView only hides userContent and updateSubmitButton
        // disables Next until loadJobs returns and a type is picked.
        setupInputListeners();
        updateJobView();
        setKeyboardVisibilityListener(this);
        updateSubmitButton();
        loadJobs();
    }

    @Override
    public void setTabSelected(boolean showLoader) {

    }

    @Override
    public void onKeyboardVisibilityChanged(boolean keyboardShowing) {
        // Closing the keyboard after typing is one of the few moments the button is re-evaluated,
        // alongside IME Done and picker results.
        updateSubmitButton();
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
        // In-App Notifications
        String tempNotifications = preferences.getString("in_app_notifications", "");
        int notificationCount;
        // The length check is needed because splitting "" yields one empty element, which would
        // count as 1 instead of 0.
        if (tempNotifications.length() > 0) {
            String inApp[] = tempNotifications.split("\n \n");
            notificationCount = inApp.length;
        } else {
            notificationCount = 0;
        }
        if (null != drawerView) {
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            // The drawer item at NOTIFICATION_ITEM_POSITION is rebuilt with the fresh count.
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notificationCount));
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        super.onDestroy();
    }

    /**
     * Returns at once when the permissions are already held. When no rationale is due (first ask,
     * or the user chose not to be asked again) it asks directly with code 9 for camera plus
     * storage or code 10 for storage only, and otherwise explains and offers the app settings.
     */
    private void requestStoragePermissions() {
        String permissionTitle = "";
        String permissionMessage = "";
        String positiveText = "";
        ConfirmListener listener = null;

        if (pickerSource == 1) {
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
            if (PermissionUtils.hasPermissions(this, permissions)) {
                return;
            }
            if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) && !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                PermissionUtils.requestPermissions(this, permissions, 9);
                return;
            } else {
                shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
                shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                permissionTitle = getString(R.string.permission_required);
                permissionMessage = getString(R.string.allow_both_permisions);
                positiveText = getString(R.string.go_to_settings);
                listener = new ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        openAppSettings();
                    }

                    @Override
                    public void onCancel() {

                    }
                };
            }
        } else {
            if (PermissionUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                return;
            }
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                PermissionUtils.requestPermissions(this, permissions, 10);
                return;
            } else {
                permissionTitle = getString(R.string.permission_required);
                permissionMessage = getString(R.string.allow_gallery);
                positiveText = getString(R.string.go_to_settings);
                listener = new ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        openAppSettings();
                    }

                    @Override
                    public void onCancel() {

                    }
                };
            }
        }
        // Reached only from the rationale branches, which fill in the title, message, button text
        // and listener; every other path has already returned.
        showConfirmDialog(permissionTitle, permissionMessage, positiveText, listener);
    }

    /**
     * Recomputes whether Next is enabled from the selected job's flags, the field checks and the
     * picked paths. Each validateField call also shows or clears that field's error, so this
     * refreshes error display as a side effect.
     */
    private void updateSubmitButton() {
        boolean canSubmit;
        boolean nicOk = false;
        boolean conditionOk = false;

        if (job != null) {
            if (job.isNicRequired()) {
                if (!validateField(nicLayout)) {
                    nicOk = false;
                }  else {
                    // With NIC required and valid, nicOk is true when both image checks are
                    // required and both paths are set, or (next lines) when only the NIC image is
                    // required and selfiePath is set, or when only the picture is required and
                    // picturePath is set; e.g. NIC image only, valid NIC, selfiePath "/x" gives true.
                    nicOk = job.isNicImageVerificationRequired() && job.isImageVerificationRequired() && !selfiePath.equalsIgnoreCase("") && !picturePath.equalsIgnoreCase("");
                    if (job.isNicImageVerificationRequired() && !job.isImageVerificationRequired()) {
                        nicOk = !selfiePath.equalsIgnoreCase("");
                    }
                    if (!job.isNicImageVerificationRequired() && job.isImageVerificationRequired()) {
                        nicOk = !picturePath.equalsIgnoreCase("");
                    }
                }
            } else {
                // Without NIC, nicOk depends only on a picked picture when picture verification is
                // on; if neither applies it is true.
                if (job.isImageVerificationRequired()) {
                    nicOk = !picturePath.equalsIgnoreCase("");
                } else {
                    nicOk = true;
                }
            }
        }

        if (job != null && job.isAddressEnabled()) {
            if (validateField(addressLayout)) {
                conditionOk = true;
            }
        }

        boolean additionalFieldOk = false;

        if (job != null && job.isAdditionalDataField1Enabled()) {
            if (validateField(additionalFieldLayout)) {
                additionalFieldOk = true;
            }
        }

        // Address and extra field both on: all three checks must pass.
        if (job != null && job.isAddressEnabled() && job.isAdditionalDataField1Enabled()) {
            if (nicOk && conditionOk && additionalFieldOk) {
                nextButton.setEnabled(true);
                nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
            } else {
                nextButton.setEnabled(false);
                nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
            }
        } else if (job != null && !job.isAddressEnabled() && job.isAdditionalDataField1Enabled()) {
            if (nicOk && additionalFieldOk) {
                nextButton.setEnabled(true);
                nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
            } else {
                nextButton.setEnabled(false);
                nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
            }
        } else {
            // Only the address on needs nicOk and conditionOk; neither on, or job null, needs just
            // nicOk, which stays false for a null job.
            if (job != null && job.isAddressEnabled() && !job.isAdditionalDataField1Enabled()) {
                canSubmit = nicOk && conditionOk;
            } else {
                canSubmit = nicOk;
            }
            if (canSubmit) {
                nextButton.setEnabled(true);
                nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
            } else {
                nextButton.setEnabled(false);
                nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
            }
        }
    }

    /**
     * The loader shown here is hidden in onGetJobsWebJobCompletedEvent; without network it is
     * hidden at once and a snackbar explains why.
     */
    private void loadJobs() {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new JobsListJob());
        } else {
            hideLoading();
            showSnackbar(policiesView, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * target travels with the job and comes back in LoanImageUploadEvent, which is how the
     * completion handler knows which URL it received.
     */
    private void uploadImage(String path, int target) {
        // The loader is shown before the network check, so the offline branch must hide it again.
        showLoading();
        // If network access available, then sync with API
        if (requiresNetwork()) {
            jobManager.addJobInBackground(new UploadLoanImageJob(path, target));
        } else {
            hideLoading();
            showSnackbar(uploadImageContainer, getString(R.string.no_internet_connetion));
        }
    }

    private void submitNewJob() {
        showLoading();
        // All three text fields are read even when their containers are hidden, so a hidden field
        // sends whatever text it holds, often empty; the loader is hidden in
        // onPostAddJobWebJobCompletedEvent.
        jobManager.addJobInBackground(new AddJobJob(job.getTypeId(), nicLayout.getEditText().getText().toString(), selfieUrl, pictureUrl, addressLayout.getEditText().getText().toString(), additionalFieldLayout.getEditText().getText().toString()));
    }

    /**
     * Any exception is printed and swallowed, so onCreate carries on even if the drawer fragment
     * cannot be placed.
     */
    private void replaceFragment(Fragment fragment, int fragmentContainerId, boolean addToBackStack, String tag) {
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(fragmentContainerId, fragment);
            if (addToBackStack) {
                // Only when addToBackStack is true is the transaction put on the back stack,
                // under the tag.
                ft.addToBackStack(tag);
            }
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Focus changes only show or clear a field's error; the button itself is refreshed when the
     * IME Done action fires or the keyboard visibility changes.
     */
    private void setupInputListeners() {
        nicLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(nicLayout);
            }
        });

        addressLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(addressLayout);
            }
        });

        additionalFieldLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(additionalFieldLayout);
            }
        });

        nicLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButton();
                }
                // Returning false leaves the action unconsumed, so the editor's default Done
                // handling still runs.
                return false;
            }
        });

        addressLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButton();
                }
                return false;
            }
        });

        additionalFieldLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateSubmitButton();
                }
                return false;
            }
        });
    }

    /**
     * Fills the texts in the stored language (16 uses the Si texts, 17 the Ta texts, anything else
     * including the default 15 the En texts) and shows only the inputs the job's flags call for.
     */
    private void updateJobView() {
        if (job != null) {
            int languageId = preferences.getInt("SELECTED_LANGUAGE", 15);
            String additionalTitle = "";

            if (languageId == 16) {
                imageDescription.setText(job.getImageDescriptionSi());
                additionalFieldLayout.getEditText().setHint(job.getAdditionalDataField1HintSi());
            } else if (languageId == 17) {
                imageDescription.setText(job.getImageDescriptionTa());
                additionalFieldLayout.getEditText().setHint(job.getAdditionalDataField1HintTa());
            } else {
                imageDescription.setText(job.getImageDescriptionEn());
                additionalFieldLayout.getEditText().setHint(job.getAdditionalDataField1HintEn());
            }

            // The button reads submit when any NIC or image check is involved, and save otherwise.
            if (job.isNicRequired() || job.isImageVerificationRequired() || job.isNicImageVerificationRequired()) {
                nextButton.setText(getString(R.string.submit));
            } else {
                nextButton.setText(getString(R.string.save));
            }

            // Hiding these first matters when switching job types; otherwise containers from the
            // previous type would stay visible.
            uploadNicContainer.setVisibility(View.GONE);
            uploadImageContainer.setVisibility(View.GONE);
            nicContainer.setVisibility(View.GONE);
            if (job.isNicRequired() || job.isImageVerificationRequired()) {
                if (job.isNicRequired()) {
                    userContent.setVisibility(View.VISIBLE);
                    nicContainer.setVisibility(View.VISIBLE);
                    // The selfie upload is shown only inside the NIC branch, so it never appears
                    // without the NIC field.
                    if (job.isNicImageVerificationRequired()) {
                        uploadNicContainer.setVisibility(View.VISIBLE);
                    }
                }
                if (job.isImageVerificationRequired()) {
                    userContent.setVisibility(View.VISIBLE);
                    uploadImageContainer.setVisibility(View.VISIBLE);
                }
            } else {
                userContent.setVisibility(View.GONE);
            }
            if (job.isAddressEnabled()) {
                addressContainer.setVisibility(View.VISIBLE);
            } else {
                addressContainer.setVisibility(View.GONE);
            }
            if (job.isAdditionalDataField1Enabled()) {
                if (languageId == 16) {
                    additionalTitle = job.getAdditionalDataField1Si();
                } else if (languageId == 17) {
                    additionalTitle = job.getAdditionalDataField1Ta();
                } else {
                    additionalTitle = job.getAdditionalDataField1En();
                }
                additionalFieldTitle.setText(additionalTitle);
                additionalFieldContainer.setVisibility(View.VISIBLE);
            } else {
                additionalFieldContainer.setVisibility(View.GONE);
            }
        } else {
            userContent.setVisibility(View.GONE);
        }
    }

    /**
     * Picks its rules by comparing the layout by identity with the three known layouts; any other
     * layout returns true. An empty field returns false but shows no error, so untouched fields
     * are not flagged.
     */
    private boolean validateField(TextInputLayout inputLayout) {
        if ((inputLayout == nicLayout)) {
            // A non-empty NIC that CryptoUtils.isValidNic rejects shows invalid_nic; a valid one
            // clears the error and falls through to return true.
            if (inputLayout.getEditText().getText().length() > 0 && !CryptoUtils.isValidNic(inputLayout.getEditText().getText().toString())) {
                CryptoUtils.showFieldError(inputLayout, getString(R.string.invalid_nic), nicErrorContainer, this);
                return false;
            } else if (inputLayout.getEditText().getText().length() == 0) {
                CryptoUtils.showFieldError(inputLayout, null, nicErrorContainer, this);
                return false;
            } else {
                CryptoUtils.showFieldError(inputLayout, null, nicErrorContainer, this);
            }
        }

        if ((inputLayout == addressLayout)) {
            // Accepts 4 to 99 characters: "abc" (3) shows invalid_address and "abcd" passes; 100
            // or more characters also shows the error.
            if (inputLayout.getEditText().getText().length() > 3 && inputLayout.getEditText().getText().length() < 100) {
                CryptoUtils.showFieldError(inputLayout, null, addressErrorContainer, this);
            } else if (inputLayout.getEditText().getText().length() == 0) {
                CryptoUtils.showFieldError(inputLayout, null, addressErrorContainer, this);
                return false;
            } else {
                CryptoUtils.showFieldError(inputLayout, getString(R.string.invalid_address), addressErrorContainer, this);
                return false;
            }
        }

        if ((inputLayout == additionalFieldLayout)) {
            // Any non-empty text is accepted for the extra field.
            if (inputLayout.getEditText().getText().length() > 0) {
                CryptoUtils.showFieldError(inputLayout, null, additionalFieldErrorContainer, this);
            } else if (inputLayout.getEditText().getText().length() == 0) {
                CryptoUtils.showFieldError(inputLayout, null, additionalFieldErrorContainer, this);
                return false;
            } else {
                CryptoUtils.showFieldError(inputLayout, getString(R.string.invalid), additionalFieldErrorContainer, this);
                return false;
            }
        }

        return true;
    }

    /**
     * Opens the given string as a URL, decodes the stream through an 8192-byte buffer, and returns
     * null if anything throws. Each stream is closed in finally with its own catch, so a failing
     * close on one does not skip the other.
     */
    public Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;
        InputStream in = null;
        BufferedInputStream buf = null;
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.connect();
            in = connection.getInputStream();
            buf = new BufferedInputStream(in, 8192);
            bitmap = BitmapFactory.decodeStream(buf);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (buf != null) {
                try {
                    buf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        String title = "";
        String message = "";
        String negativeText = "";
        String positiveText = "";
        DialogCallback callback = null;
        switch (requestCode) {
            case 9: {
                if (grantResults.length > 0 && PermissionUtils.hasPermissions(this, permissions)) {
                    requestStoragePermissions();
                    return;
                } else {
                    // When a rationale is still due the user can be asked again later, so nothing
                    // is shown; otherwise the denial is treated as final and a dialog offers the
                    // system settings.
                    if (permissions.length == 0 || shouldShowRequestPermissionRationale(permissions[0])) {
                        return;
                    }
                    title = getString(R.string.permission_required);
                    message = getString(R.string.camera_permissions);
                    positiveText = getString(R.string.go_to_settings);
                    negativeText = getString(R.string.cancel);
                    callback = new DialogCallback() {
                        @Override
                        public void onPositiveClick() {
                            // Opens the general settings screen with request code 19, which
                            // onActivityResult does not handle.
                            startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), 19);
                        }

                        @Override
                        public void onNegativeClick() {

                        }
                    };
                }
                break;
            }

            case 10: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestStoragePermissions();
                    return;
                } else {
                    if (permissions.length == 0 || shouldShowRequestPermissionRationale(permissions[0])) {
                        return;
                    }
                    title = getString(R.string.permission_required);
                    message = getString(R.string.allow_gallery);
                    positiveText = getString(R.string.go_to_settings);
                    negativeText = getString(R.string.cancel);
                    callback = new DialogCallback() {
                        @Override
                        public void onPositiveClick() {
                            startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), 19);
                        }

                        @Override
                        public void onNegativeClick() {

                        }
                    };
                }
                break;
            }

            default:
                // Other request codes return without any dialog.
                return;
        }
        // Reached only from a denial with no rationale due, after the strings and callback were
        // filled in.
        showErrorDialog(this, title, message, positiveText, negativeText, callback, false, 0, false, 0, false);
    }


    /**
     * Handles the result of loading the job types
     *
     * @param event ContentGroup
     */
    @Subscribe
    public void onGetJobsWebJobCompletedEvent(final ContentGroup event) {

        // Posted to the UI thread because this subscriber has no threadMode and so runs on
        // whichever thread posted the event.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                if (event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
                    policiesView.setLayoutManager(new LinearLayoutManager(AddNewJobActivity.this, LinearLayoutManager.VERTICAL, false));
                    // Each successful load builds a fresh adapter and layout manager for the list.
                    jobsAdapter = new LanguageAdapter(AddNewJobActivity.this);
                    policiesView.setAdapter(jobsAdapter);
                    jobsAdapter.setLanguages(event.getContents());
                    jobsAdapter.setListener(new LanguageAdapter.LanguageSelectListener() {
                        @Override
                        public void onLanguageSelected(IdentityType item) {
                            // Picking a type clears both picked paths and resets both icons, so
                            // images picked for the previous type cannot count toward the new one.
                            job = item;
                            jobsAdapter.setSelectedLanguage(item);
                            jobsAdapter.notifyDataSetChanged();
                            selfiePath = "";
                            picturePath = "";
                            selfieUrl = "";
                            pictureUrl = "";
                            selfieImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_upload_image));
                            pictureImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_upload_image));
                            updateJobView();
                            updateSubmitButton();
                        }
                    });
                    jobsAdapter.notifyDataSetChanged();
                } else {
                    // Any non-SUCCESS name shows the default error dialog and leaves the list
                    // unchanged.
                    showErrorDialog(AddNewJobActivity.this, "", getResources().getString(R.string.default_error_message), getResources().getString(R.string.ok), "", null, false, 0, false, 0, false);
                }

            }
        });

    }

    /**
     * Handles the result of an image upload
     *
     * @param event LoanImageUploadEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoanImageUploadWebJobCompletedEvent(final LoanImageUploadEvent event) {
        // A null status counts as failure and shows a snackbar; the status is compared with
        // SUCCESS ignoring case.
        if (null != event.getStatus() && event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            Handler handler = new Handler(Looper.getMainLooper());
            // A delay of 0 queues the continuation as a later main-looper message instead of
            // running it during event delivery.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // With both images required: Next uploads target 1, this handler stores
                    // selfieUrl and uploads target 2, and the target 2 event stores pictureUrl and
                    // submits.
                    if (event.getImageType() == 1) {
                        selfieUrl = event.getImageName();
                        if (job.isImageVerificationRequired()) {
                            uploadImage(picturePath, 2);
                            return;
                        }
                    } else if (event.getImageType() == 2) {
                        pictureUrl = event.getImageName();
                    }
                    submitNewJob();
                }
            }, 0);
        } else {
            hideLoading();
            showSnackbar(uploadImageContainer, getResources().getString(R.string.picture_upload_failed));
        }
    }

    /**
     * Handles the result of adding the job
     *
     * @param event StringPairRecord
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostAddJobWebJobCompletedEvent(final StringPairRecord event) {
        // The job is always cleared here, since both outcomes end the wait.
        hideLoading();
        if (event.getKey().equalsIgnoreCase(AppConstants.SUCCESS)) {
            // RESULT_OK tells the launching screen a job was added.
            setResult(RESULT_OK);
            finish();
        } else {
            String message;
            // A null or empty server message falls back to default_error_message.
            if (null == event.getValue() || event.getValue().equalsIgnoreCase("")) {
                message = getString(R.string.default_error_message);
            } else {
                message = event.getValue();
            }
            showErrorDialog(this, null, message, getString(R.string.ok), null, null, true, 0, false, 0, false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Register EventBus
        try {
            // Any Throwable from register is swallowed, so onStart always completes.
            EventBus.getDefault().register(this);
        } catch (Throwable ex) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregister EventBus
        EventBus.getDefault().unregister(this);
    }
}
