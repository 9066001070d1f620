/*
 * Shows one employee's pending or registered EWA record and lets the viewer register it with an
 * eligible percentage and monthly pay, or activate, deactivate or reject it. onCreate reads the
 * EmployeeInfo and the registered-user flag from the intent, binds views, wires listeners and
 * queues a bank fetch. Only when the bank reply arrives does populateDetails fill and lock the
 * fields, load the selfie and logo, pick which button row shows and, for registered users, start
 * the history list. Each action shows the loading state and queues a job; the reply reaches one of
 * the annotated handlers, which hides loading and then opens PaymentResultActivity, finishes with
 * RESULT_OK or shows an error dialog. Reject and deactivate first go through a reason-picking
 * screen whose result returns in onActivityResult, while the camera and gallery paths share
 * permissionType to decide which permission set is checked.
 */
package com.zenvinix.mobile.activity;

import app.adapters.EwaHistoryAdapter;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.request.RequestOptions;

import app.callback.DrawerNotificationItem;

import com.bumptech.glide.Glide;
import com.google.android.material.textfield.TextInputLayout;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.activity.pharmacy.ZoomImageActivity;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.config.PermissionUtils;

import app.dialog.DrawerMenuFragment;
import app.dialog.ImageCaptureMethodDialog;
import app.dialog.LoanImageGuideDialog;

import app.events.GroupList;
import app.events.KeyValuePair;
import app.events.KeyValueText;
import app.events.TitledPair2;
import app.events.WordList;

import app.ewa.model.ChoiceOption;
import app.data.EmployeeInfo;

import java.util.ArrayList;

import app.jobs.EwaActivateJob;
import app.jobs.EwaDeactivateJob;
import app.jobs.EwaEmployeeHistoryJob;
import app.jobs.EwaRegistrationJob;
import app.jobs.FetchBanksJob;
import app.jobs.RejectEwaRegistrationJob;

import listeners.ConfirmListener;
import listeners.DialogCallback;

import app.model.Bank;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.Subscribe;

/**
 * Callbacks arrive from the drawer menu, tab selection, the image source dialog, the image guide
 * dialog and keyboard visibility changes; several of them are empty or only re-check the form.
 */
public class EWAEmployerPendingRegistrationDetailsActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, ImageCaptureMethodDialog.ImageSourceListener, LoanImageGuideDialog.LoanImageGuideListener, BaseActivity.KeyboardVisibilityListener {

    private static final String TAG = EWAEmployerPendingRegistrationDetailsActivity.class.getSimpleName();

    /**
     * Comes only from the DATA extra; populateDetails does nothing at all while it is null.
     */
    private EmployeeInfo registrationRequest;

    /**
     * Receives the bank name when the request's bank id matches one of the fetched banks;
     * otherwise it keeps the text the layout gave it.
     */
    private CustomFontTextView bankDetailsText;
    private LinearLayout historyLayout;
    private RecyclerView historyRecyclerView;
    /**
     * Built anew by setupHistoryList; the history handler fills it by replacing or appending
     * items.
     */
    private EwaHistoryAdapter historyAdapter;
    /**
     * buttonsLayout shows for requests that are not yet registered and buttonsLayout2 for
     * registered users; populateDetails keeps exactly one of the two visible.
     */
    private LinearLayout buttonsLayout, buttonsLayout2;
    private CustomFontButton activateButton, deactivateButton, rejectButton;

    private AppCompatImageView selfieImage;
    private AppCompatImageView logoImage;

    /**
     * Each input layout is paired with the error row of the same prefix on the next line;
     * validateField passes both to CryptoUtils.showFieldError.
     */
    private TextInputLayout holderNameLayout, percentageLayout, monthlyPayLayout, emailLayout, accountNumberLayout, employeeIdLayout, nicLayout, nameLayout;
    private LinearLayout holderNameError, percentageError, monthlyPayError, emailError, accountNumberError, employeeIdError, nicError, nameError;
    /**
     * Enabled only while validateForm passes, as set by updateNextButton.
     */
    private CustomFontButton nextButton;
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;
    /**
     * 1 selects the camera permission set and openCamera, any other value the storage pair and
     * openGalleryPicker; it must be set before checkMediaPermissions runs and must still hold when
     * the permission reply calls that method again.
     */
    private int permissionType;
    /**
     * Holds the last dialog built by showConfirmDialog; each call replaces both the builder and
     * this reference.
     */
    private AlertDialog confirmDialog;
    private AlertDialog.Builder dialogBuilder;

    /**
     * openCamera compares this with 3: at 3 it asks for the front camera and keeps the output URI,
     * otherwise it asks for the back camera.
     */
    private int imageSource = 0;
    /**
     * String form of the MediaStore row the camera writes into; set only on the imageSource 3
     * path.
     */
    private String capturedImageUri = "";
    /**
     * Empty until the bank reply replaces it wholesale; populateDetails matches the request's bank
     * id against it.
     */
    private ArrayList<Bank> banks = new ArrayList<>();
    private Bank selectedBank;
    private String extraText = "";
    /**
     * Read by both back handlers: non-empty sends the user to DashboardActivity, empty returns
     * RESULT_OK to the caller.
     */
    private String uniqueId = "";
    private boolean isRegisteredUser = false;
    /**
     * Page index handed to the history job; setupHistoryList requests whatever it holds, 0 at
     * first.
     */
    private int historyPage = 0;
    /**
     * Set once a history reply has fewer than 10 items or none.
     */
    private boolean isLastPage;
    /**
     * Chooses whether a history reply is appended to the adapter (true) or replaces its items
     * (false).
     */
    private boolean isLoadingMore = false;

    /**
     * Runs its body on the UI thread. It inserts a new row into external images, titled with the
     * stored mobile number, a dash and the current milliseconds so consecutive captures get
     * distinct titles, then starts the capture intent with that row as EXTRA_OUTPUT under request
     * code 17. Any exception in these steps is caught and dropped, so a failure leaves the screen
     * as it was with no camera open.
     */
    private void openCamera() {
        runOnUiThread(new Runnable() {
            public void run() {

                try {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, preferences.getString(AppConstants.USER_MOBILE_NUMBER, "") + "-" + System.currentTimeMillis());
                    // The insert returns the content URI that is handed to the camera as the place
                    // to write the photo.
                    Uri imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                    if (imageSource == 3) {
                        capturedImageUri = imageUri.toString();
                    }

                    Intent intent = imageSource == 3 ? new Intent(MediaStore.ACTION_IMAGE_CAPTURE) : new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Three extra keys ask for the front lens here and for the back lens in the
                    // else branch; EXTRA_OUTPUT is the same URI in both.
                    if (imageSource == 3) {
                        intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                        intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
                        intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    } else {
                        intent.putExtra("android.intent.extras.CAMERA_FACING", 0);
                        intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 0);
                        intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", false);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    }
                    startActivityForResult(intent, 17);
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Each path has three outcomes: every permission already granted opens the camera or gallery
     * directly; no permission needing a rationale requests them with code 9 (camera) or 10
     * (gallery); otherwise a confirm dialog offers the app settings. onRequestPermissionsResult
     * comes back here after a grant, so opening always happens through this same check.
     */
    private void checkMediaPermissions() {
        if (permissionType == 1) {
            // The camera path requires both storage permissions as well as the camera, so
            // hasPermissions must see all three granted.
            String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
            if (PermissionUtils.hasPermissions(
                    this, permissions)) {
                openCamera();
            } else if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
                    && !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    && !shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                PermissionUtils.requestPermissions(
                        this, permissions, 9);
            } else {
                boolean isCamera = shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
                boolean isWrite = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                boolean isRead = shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);
                String title = getString(R.string.permission_required);
                String message = getString(R.string.allow_both_permisions);
                String btnText = getString(R.string.go_to_settings);
                // Confirming opens the app settings screen; cancelling does nothing and leaves the
                // user on this screen.
                showConfirmDialog(EWAEmployerPendingRegistrationDetailsActivity.this, title, message, btnText, new ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        openAppSettings();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        } else {

            // The gallery path checks only the two storage permissions, never the camera.
            if (PermissionUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                    PermissionUtils.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                openGalleryPicker();
            } else {
                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        && !shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    PermissionUtils.requestPermissions(
                            this, permissions, 10);
                } else {
                    String title = getString(R.string.permission_required);
                    String message = getString(R.string.allow_gallery);
                    String btnText = getString(R.string.go_to_settings);
                    showConfirmDialog(EWAEmployerPendingRegistrationDetailsActivity.this, title, message, btnText, new ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            openAppSettings();
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }
            }
        }
    }

    /**
     * validateForm runs validateField on the percentage and monthly pay fields, so calling this
     * also refreshes their error rows as a side effect; the button's enabled state and its blue or
     * inactive background always change together.
     */
    private void updateNextButton() {
        if (validateForm()) {
            nextButton.setEnabled(true);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        } else {
            nextButton.setEnabled(false);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }
    }

    private void openGalleryPicker() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select File"), 18);
    }

    /**
     * Shows the loading state first; the history handler hides it when the reply for this page and
     * the request user's username arrives.
     */
    private void loadHistoryPage(int page) {
        showLoading();
        jobManager.addJobInBackground(new EwaEmployeeHistoryJob(page, registrationRequest.getUser().getUsername()));
    }

    /**
     * requiresNetwork decides whether the fetch runs; with no network the loading state is hidden
     * and a snackbar anchored to the account number field says so. Since populateDetails runs only
     * from the bank reply, the details stay unfilled in that case.
     */
    private void fetchMoneyTransferBanks() {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new FetchBanksJob(0, "", true, false));
        } else {
            hideLoading();
            showSnackbar(accountNumberLayout, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Only when addToBackstack is true is the transaction put on the back stack, with the entry
     * named by tag. Exceptions are printed and the fragment is then not
     * placed.
     */
    private void replaceFragment(Fragment fragment, int resId, boolean addToBackstack, String tag) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(resId, fragment);
            if (addToBackstack) {
                transaction.addToBackStack(tag);
            }
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from populateDetails, so every bank reply for a registered user rebuilds the adapter
     * and asks for page historyPage again. The language preference, read with 15 as its default,
     * is passed to the adapter; the listener given to it adds no methods of its own.
     */
    private void setupHistoryList() {

        historyRecyclerView = findViewById(R.id.rvHistory);
        historyRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        historyAdapter = new EwaHistoryAdapter(this, preferences.getInt("SELECTED_LANGUAGE", 15));
        historyAdapter.setListener(new EwaHistoryAdapter.EwaHistoryListener() {
        });

        historyRecyclerView.setAdapter(historyAdapter);

        loadHistoryPage(historyPage);
    }

    /**
     * Wires every input: filters restrict what can be typed, focus listeners validate a field both
     * when it gains and when it loses focus, and IME Done listeners re-evaluate the next button.
     * setFilters replaces a field's whole filter array, so of several calls on one field only the
     * last counts.
     */
    private void setupEditTextListeners() {

        nameLayout.getEditText().setFilters(new InputFilter[]{CryptoUtils.NAME_FILTER});
        nameLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d(TAG, "setupEditTextCallbacks1");
                EWAEmployerPendingRegistrationDetailsActivity.this.validateField(nameLayout);
            }
        });

        monthlyPayLayout.getEditText().setFilters(new InputFilter[]{CryptoUtils.DIGITS_FILTER});
        monthlyPayLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d(TAG, "setupEditTextCallbacks1");
                EWAEmployerPendingRegistrationDetailsActivity.this.validateField(monthlyPayLayout);
            }
        });

        percentageLayout.getEditText().setFilters(new InputFilter[]{CryptoUtils.DIGITS_FILTER});
        percentageLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d(TAG, "setupEditTextCallbacks1");
                EWAEmployerPendingRegistrationDetailsActivity.this.validateField(percentageLayout);
            }
        });

        // Email gets no input filter; validateField only checks that it is non-empty.
        emailLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d(TAG, "setupEditTextCallbacks1");
                EWAEmployerPendingRegistrationDetailsActivity.this.validateField(emailLayout);
            }
        });
        accountNumberLayout.getEditText().setFilters(new InputFilter[]{CryptoUtils.DIGITS_FILTER});
        accountNumberLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d(TAG, "setupEditTextCallbacks1");
                EWAEmployerPendingRegistrationDetailsActivity.this.validateField(accountNumberLayout);
            }
        });

        accountNumberLayout.getEditText().setFilters(new InputFilter[]{CryptoUtils.DIGITS_FILTER});
        employeeIdLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d(TAG, "setupEditTextCallbacks1");
                EWAEmployerPendingRegistrationDetailsActivity.this.validateField(employeeIdLayout);
            }
        });

        // The account number field ends up with this filter
        accountNumberLayout.getEditText().setFilters(new InputFilter[]{CryptoUtils.DIGITS_FILTER});
        // The NIC listener validates without logging; the format check itself is
        // CryptoUtils.isValidNic inside validateField.
        nicLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                validateField(nicLayout);
            }
        });

        // Each Done listener returns false, so the action is not consumed and the editor's default
        // Done handling still runs after updateNextButton.
        percentageLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Log.d(TAG, "validateDataFields1");
                    EWAEmployerPendingRegistrationDetailsActivity.this.updateNextButton();

                }
                return handled;
            }
        });

        monthlyPayLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Log.d(TAG, "validateDataFields1");
                    EWAEmployerPendingRegistrationDetailsActivity.this.updateNextButton();

                }
                return handled;
            }
        });
        nameLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Log.d(TAG, "validateDataFields1");
                    EWAEmployerPendingRegistrationDetailsActivity.this.updateNextButton();

                }
                return handled;
            }
        });
        emailLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Log.d(TAG, "validateDataFields1");
                    EWAEmployerPendingRegistrationDetailsActivity.this.updateNextButton();

                }
                return handled;
            }
        });

        accountNumberLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Log.d(TAG, "validateDataFields1");
                    EWAEmployerPendingRegistrationDetailsActivity.this.updateNextButton();

                }
                return handled;
            }
        });

        employeeIdLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Log.d(TAG, "validateDataFields1");
                    EWAEmployerPendingRegistrationDetailsActivity.this.updateNextButton();

                }
                return handled;
            }
        });
        nicLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Log.d(TAG, "validateDataFields1");
                    EWAEmployerPendingRegistrationDetailsActivity.this.updateNextButton();

                }
                return handled;
            }
        });
    }

    /**
     * Runs on each bank reply. Fills name, employee id, NIC, account number, email and holder name
     * from the request and disables them, which overwrites the preference prefill from onCreate;
     * the holder name field receives the full name. The bank is found by a linear scan that stops
     * at the first bank whose id equals the request's bank id; with no match selectedBank and the
     * bank text stay as they were. It then loads images, picks the button row and, for registered
     * users only, starts the history list.
     */
    private void populateDetails() {
        if (registrationRequest != null) {

            nameLayout.getEditText().setText(registrationRequest.getFullName());
            nameLayout.setEnabled(false);
            employeeIdLayout.getEditText().setText(registrationRequest.getEmpId());
            employeeIdLayout.setEnabled(false);
            nicLayout.getEditText().setText(registrationRequest.getNic());
            nicLayout.setEnabled(false);
            for (int i = 0; i < banks.size(); i++) {
                Bank bank = banks.get(i);
                if (bank.getId() == registrationRequest.getBankId()) {
                    selectedBank = bank;
                    bankDetailsText.setText(bank.getBankName());
                    break;
                }
            }

            accountNumberLayout.getEditText().setText(registrationRequest.getAccountNumber());
            accountNumberLayout.setEnabled(false);
            emailLayout.getEditText().setText(registrationRequest.getEmail());
            emailLayout.setEnabled(false);

            holderNameLayout.getEditText().setText(registrationRequest.getFullName());
            holderNameLayout.setEnabled(false);
            // A null or empty selfie name hides the image view instead of loading anything.
            if (registrationRequest.getSelfieImage() != null && !registrationRequest.getSelfieImage().equalsIgnoreCase("")) {
                // Selfie files sit under an extra "ewa-images/" segment after the profile image
                // path, while the company logo below sits directly under that path. For a selfie
                // named "a.jpg" the URL is BASE_URL + GET_PROFILE_IMAGE + "ewa-images/a.jpg".
                String imageUrl = AppConstants.BASE_URL + AppConstants.GET_PROFILE_IMAGE + "ewa-images/" + registrationRequest.getSelfieImage();
                Log.d(TAG, "user profile image url: " + imageUrl);
                // The URL and the stored access token, under the AppConstants.AUTHORIZATION key
                // with an empty default, go into one request object handed to Glide; a spinning
                // CircularProgressDrawable is built for the same load.
                com.bumptech.glide.load.model.GlideUrl request = new com.bumptech.glide.load.model.GlideUrl(imageUrl, new com.bumptech.glide.load.model.LazyHeaders.Builder().addHeader(AppConstants.AUTHORIZATION, preferences.getString(AppConstants.ACCESS_TOKEN, "")).build());
                CircularProgressDrawable drawable = new CircularProgressDrawable(EWAEmployerPendingRegistrationDetailsActivity.this);
                drawable.setStrokeWidth(8);
                drawable.setCenterRadius(10.0f);
                drawable.start();
                Glide.with(EWAEmployerPendingRegistrationDetailsActivity.this)
                        .load(request)
                        .apply(new RequestOptions()
                                .placeholder(drawable))
                        .into(selfieImage);
                // Tapping opens ZoomImageActivity with the same URL in the ImgUrl extra.
                selfieImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(EWAEmployerPendingRegistrationDetailsActivity.this, ZoomImageActivity.class).putExtra("ImgUrl", imageUrl));
                    }
                });
            } else {
                selfieImage.setVisibility(View.GONE);
            }

            // The request must carry a company, since getEwaCompany() is dereferenced without a
            // null check; a null or empty logo name hides the logo view.
            if (registrationRequest.getEwaCompany() != null && registrationRequest.getEwaCompany().getLogoImage() != null && !registrationRequest.getEwaCompany().getLogoImage().equalsIgnoreCase("")) {
                String imageUrl = AppConstants.BASE_URL + AppConstants.GET_PROFILE_IMAGE + registrationRequest.getEwaCompany().getLogoImage();
                Log.d(TAG, "company logo url: " + imageUrl);
                com.bumptech.glide.load.model.GlideUrl request = new com.bumptech.glide.load.model.GlideUrl(imageUrl, new com.bumptech.glide.load.model.LazyHeaders.Builder().addHeader(AppConstants.AUTHORIZATION, preferences.getString(AppConstants.ACCESS_TOKEN, "")).build());
                CircularProgressDrawable drawable = new CircularProgressDrawable(EWAEmployerPendingRegistrationDetailsActivity.this);
                drawable.setStrokeWidth(8);
                drawable.setCenterRadius(10.0f);
                drawable.start();
                Glide.with(EWAEmployerPendingRegistrationDetailsActivity.this)
                        .load(request)
                        .apply(new RequestOptions()
                                .placeholder(drawable))
                        .into(logoImage);
            } else {
                logoImage.setVisibility(View.GONE);
            }
            if (isRegisteredUser) {
                buttonsLayout.setVisibility(View.GONE);
                buttonsLayout2.setVisibility(View.VISIBLE);
                // Record status 2 shows only the deactivate button; any other status shows only
                // activate.
                if (registrationRequest.getRecordStatus() == 2) {
                    activateButton.setVisibility(View.GONE);
                    deactivateButton.setVisibility(View.VISIBLE);
                } else {
                    activateButton.setVisibility(View.VISIBLE);
                    deactivateButton.setVisibility(View.GONE);
                }
            } else {
                buttonsLayout.setVisibility(View.VISIBLE);
                buttonsLayout2.setVisibility(View.GONE);
            }

            // History is shown and loaded only for registered users.
            if (isRegisteredUser) {
                historyLayout.setVisibility(View.VISIBLE);
                setupHistoryList();
            } else {
                historyLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Launches PaymentResultActivity with the fixed action and product type "-2013", an empty
     * transaction id and goBackToDashboard set; title, details and extra are accepted but not put
     * on the intent. finish() then removes this screen, so the result screen stands in its place.
     */
    private void openRegistrationResult(boolean isSuccess, String title, String accountOrMobileNumber, String details, boolean showSaveContact, Object extra) {

        Intent intent = new Intent(this, PaymentResultActivity.class);
        intent.putExtra("SUCCESS", isSuccess);
        intent.putExtra("action", "-2013");
        intent.putExtra("transactionId", "");

        intent.putExtra("accountOrMobileNumber", accountOrMobileNumber);
        intent.putExtra("productType", "-2013");
        intent.putExtra("shouldSaveContact", showSaveContact);
        intent.putExtra("goBackToDashboard", true);

        startActivityForResult(intent, 65);
        finish();
    }

    /**
     * Same as openRegistrationResult but with "-2014" as action and product type; used after a
     * successful activation.
     */
    private void openActivationResult(boolean isSuccess, String title, String accountOrMobileNumber, String details, boolean showSaveContact, Object extra) {

        Intent intent = new Intent(this, PaymentResultActivity.class);
        intent.putExtra("SUCCESS", isSuccess);
        intent.putExtra("action", "-2014");
        intent.putExtra("transactionId", "");

        intent.putExtra("accountOrMobileNumber", accountOrMobileNumber);
        intent.putExtra("productType", "-2014");
        intent.putExtra("shouldSaveContact", showSaveContact);
        intent.putExtra("goBackToDashboard", true);

        startActivityForResult(intent, 65);
        finish();
    }

    /**
     * Both fields are validated into locals before combining, so each shows its error row even
     * when the other fails; writing validateField(a) && validateField(b) would skip the second
     * call whenever the first fails.
     */
    private boolean validateForm() {

        boolean percentageFieldValid = validateField(percentageLayout),
                monthlyPayFieldValid = validateField(monthlyPayLayout);

        return percentageFieldValid && monthlyPayFieldValid;
    }

    /**
     * Applies one rule per known layout, then passes the layout, a message and the matching error
     * row to CryptoUtils.showFieldError. An empty field is invalid with a null message, so a blank
     * field fails silently while a malformed one gets text. Name must be 4 to 49 characters: "Ann"
     * fails with invalid_name and "Anna" passes. Employee id, email, account number and monthly
     * pay only need to be non-empty.
     */
    private boolean validateField(TextInputLayout tilField) {

        boolean valid = true;
        String error = null;
        LinearLayout linearLayout = null;
        if (tilField == nameLayout) {
            if (nameLayout.getEditText().getText().length() > 3 && nameLayout.getEditText().getText().length() < 50) {
                linearLayout = nameError;
            } else {
                valid = false;
                if (nameLayout.getEditText().getText().length() == 0) {
                    error = null;
                } else {
                    error = getString(R.string.invalid_name);
                }
                linearLayout = nameError;
            }
        } else if (tilField == employeeIdLayout) {
            if (employeeIdLayout.getEditText().getText().length() > 0) {
                linearLayout = employeeIdError;
            } else {
                valid = false;
                error = null;
                linearLayout = employeeIdError;
            }
        } else if (tilField == emailLayout) {
            if (emailLayout.getEditText().getText().length() > 0) {
                linearLayout = emailError;
            } else {
                valid = false;
                error = null;
                linearLayout = emailError;
            }
        } else if (tilField == accountNumberLayout) {
            if (accountNumberLayout.getEditText().getText().length() > 0) {
                linearLayout = accountNumberError;
            } else {
                valid = false;
                error = null;
                linearLayout = accountNumberError;
            }
        } else if (tilField == percentageLayout) {
            // Empty text is parsed as "0". Then 0 is invalid with no message, values with 0 <
            // value <= 100 pass (for example 50 or 100), and anything above 100, such as 150,
            // fails with invalid_percentage.
            double value = Double.parseDouble(percentageLayout.getEditText().getText().length() > 0 ? percentageLayout.getEditText().getText().toString() : "0");
            if (value == 0) {
                valid = false;
                error = null;
                linearLayout = percentageError;
            } else if (value > 0 && value <= 100) {
                linearLayout = percentageError;
            } else {
                valid = false;
                error = getResources().getString(R.string.invalid_percentage);
                linearLayout = percentageError;
            }
        } else if (tilField == monthlyPayLayout) {
            if (monthlyPayLayout.getEditText().getText().length() > 0) {
                linearLayout = monthlyPayError;
            } else {
                valid = false;
                error = null;
                linearLayout = monthlyPayError;
            }
        } else if (tilField == nicLayout) {
            // Non-empty text rejected by CryptoUtils.isValidNic gets invalid_nic; empty text is
            // silently invalid; anything else passes.
            if (nicLayout.getEditText().getText().length() > 0 && !CryptoUtils.isValidNic(nicLayout.getEditText().getText().toString())) {
                valid = false;
                error = getString(R.string.invalid_nic);
                linearLayout = nicError;
            } else if (nicLayout.getEditText().getText().length() == 0) {
                valid = false;
                error = null;
                linearLayout = nicError;
            } else {
                linearLayout = nicError;
            }
        } else {
            // Fields without validation rules are always valid
            return true;
        }

        CryptoUtils.showFieldError(tilField, error, linearLayout, this);
        return valid;
    }

    /**
     * Runs when the image guide dialog proceeds; this activity goes into the chained call with the
     * fixed arguments 1024, 1080, 1080 and 102.
     */
    @Override
    public void onProceed() {
        com.github.dhaval2404.imagepicker.ImagePicker.Companion.with(EWAEmployerPendingRegistrationDetailsActivity.this).compress(1024).crop().maxResultSize(1080, 1080).start(102);
    }

    /**
     * The type is stored before the check because checkMediaPermissions and the later permission
     * reply both read it.
     */
    public void requestCameraPermission() {
        permissionType = 1;
        checkMediaPermissions();
    }

    /**
     * Tab selection has no effect on this screen.
     */
    @Override
    public void setTabSelected(boolean selected) {
    }

    /**
     * Choices from the image source dialog: gallery maps to permissionType 2 and camera to 1.
     */
    @Override
    public void onGallerySelected() {
        requestGalleryPermission();
    }

    @Override
    public void onCameraSelected() {
        requestCameraPermission();
    }

    /**
     * The builder and dialog are kept in fields, and a null title leaves the dialog without one.
     * The confirm button calls onConfirm and then cancels; the cancel button cancels first and
     * then calls onCancel, so both paths close the dialog.
     */
    protected void showConfirmDialog(Context context, String title, String message, String btnText, final ConfirmListener listener) {

        dialogBuilder = new AlertDialog.Builder(context);
        if (title != null) {
            dialogBuilder.setTitle(title);
        }
        dialogBuilder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(btnText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onConfirm();
                        dialog.cancel();
                    }
                })

                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        listener.onCancel();
                    }
                });

        confirmDialog = dialogBuilder.create();
        confirmDialog.show();
    }

    /**
     * Re-checks the form whenever the keyboard opens or closes, which catches edits the user left
     * without pressing Done.
     */
    @Override
    public void onKeyboardVisibilityChanged(boolean visible) {
        updateNextButton();
    }

    public void requestGalleryPermission() {
        permissionType = 2;
        checkMediaPermissions();
    }

    /**
     * Same navigation as onBackPressed: a non-empty uniqueId opens DashboardActivity, otherwise
     * RESULT_OK is set; finish() runs in both cases.
     */
    @Override
    public void onBackClicked() {

        if (!uniqueId.equalsIgnoreCase("")) {
            startActivity(new Intent(this, DashboardActivity.class));
        } else {
            setResult(RESULT_OK);
        }
        finish();
    }

    /**
     * Only hides the keyboard from whichever view holds focus.
     */
    @Override
    public void onCancel() {
        hideKeyboardFromFocus(EWAEmployerPendingRegistrationDetailsActivity.this);
    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * The count is the number of pieces the stored in_app_notifications string splits into on "\n
     * \n": "a\n \nb" gives 2, a string without the separator gives 1, and an empty string gives 0
     * without splitting. Nothing is done to the drawer while drawerView is null; otherwise two
     * calls on it keyed by NOTIFICATION_VIEW_ID pass a new DrawerNotificationItem carrying the
     * count.
     */
    @Override
    public void onNotificationsUpdated() {

        String inAppNotifications = preferences.getString("in_app_notifications", "");

        int count = 0;
        if (inAppNotifications.length() > 0) {
            String[] notifications = inAppNotifications.split("\n \n");
            count = notifications.length;
        }

        if (drawerView != null) {
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);

            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(EWAEmployerPendingRegistrationDetailsActivity.this, 8, EWAEmployerPendingRegistrationDetailsActivity.this, count));
        }
    }

    /**
     * Only RESULT_OK replies that carry a DATA extra start a job; a cancelled picker or a missing
     * extra leaves the screen idle. The picked ChoiceOption's reason goes to the job. Reject sends
     * the request's own employee id, while deactivate sends the employee id of the request's user,
     * as the activate button does.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 881: reject reason picked, 882: deactivate reason picked
        if (requestCode == 881 && resultCode == RESULT_OK) {
            Log.d(TAG, "reject reason selected");
            if (data.hasExtra("DATA")) {
                ChoiceOption option = (ChoiceOption) data.getSerializableExtra("DATA");
                showLoading();
                jobManager.addJobInBackground(new RejectEwaRegistrationJob(registrationRequest.getEmployeeId(), option.getReason()));
            }
        } else if (requestCode == 882 && resultCode == RESULT_OK) {
            Log.d(TAG, "reject reason selected");
            if (data.hasExtra("DATA")) {
                ChoiceOption option = (ChoiceOption) data.getSerializableExtra("DATA");
                showLoading();
                jobManager.addJobInBackground(new EwaDeactivateJob(registrationRequest.getUser().getEmployeeId(), option.getReason()));
            }
        }

    }

    @Override
    public void onBackPressed() {

        if (!uniqueId.equalsIgnoreCase("")) {
            startActivity(new Intent(this, DashboardActivity.class));
        } else {
            setResult(RESULT_OK);
        }
        finish();
    }

    /**
     * Extras are read first, then views are bound and the drawer fragment and navigation drawer
     * set up; saved name and NIC prefill the fields and all listeners are attached. The bank fetch
     * is queued next, and its reply later overwrites that prefill through populateDetails;
     * updateNextButton runs last so the button starts in the state the current fields allow.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ewa_pending_registration_request);

        // Without extras registrationRequest stays null and isRegisteredUser stays false.
        if (getIntent().getExtras() != null) {
            if (getIntent().hasExtra("DATA")) {
                registrationRequest = (EmployeeInfo) getIntent().getSerializableExtra("DATA");
            }
            if (getIntent().hasExtra("REGISTERED_USER")) {
                isRegisteredUser = getIntent().getBooleanExtra("REGISTERED_USER", false);
            }
        }

        bankDetailsText = findViewById(R.id.tvBankAccountDetails);
        historyLayout = findViewById(R.id.llHistory);
        historyRecyclerView = findViewById(R.id.rvHistory);
        buttonsLayout = findViewById(R.id.llButtons);
        buttonsLayout2 = findViewById(R.id.llButtons2);
        activateButton = findViewById(R.id.btnActivate);
        deactivateButton = findViewById(R.id.btnDeactivate);
        rejectButton = findViewById(R.id.btnReject);

        selfieImage = findViewById(R.id.ivSelfieFullImage);
        logoImage = findViewById(R.id.ivLogo);
        holderNameLayout = findViewById(R.id.tilEtAccountHoldersName);
        holderNameError = findViewById(R.id.llError3);
        percentageLayout = findViewById(R.id.tilEtEligiblePercentage);
        percentageError = findViewById(R.id.llError9);
        monthlyPayLayout = findViewById(R.id.tilEtMonthlyPayAmount);
        monthlyPayError = findViewById(R.id.llError8);
        emailLayout = findViewById(R.id.tilEtEmail);
        emailError = findViewById(R.id.llError7);
        accountNumberLayout = findViewById(R.id.tilEtAccountNumber);
        accountNumberError = findViewById(R.id.llError5);
        employeeIdLayout = findViewById(R.id.tilEtEmployeeId);
        employeeIdError = findViewById(R.id.llError6);
        nameLayout = findViewById(R.id.tilEtName);
        nicLayout = findViewById(R.id.tilEtNIC);
        nameError = findViewById(R.id.llError1);
        nicError = findViewById(R.id.llError2);
        nextButton = findViewById(R.id.btnNext);
        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        // The drawer menu fragment goes into container_view through replaceFragment, without a
        // back-stack entry.
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");

        setupNavigationDrawer(drawerView, drawerLayout);

        hideKeyboardFromFocus(this);

        String savedFullName = preferences.getString(AppConstants.USER_LOAN_FULL_NAME, "");
        String savedNic = preferences.getString(AppConstants.USER_LOAN_NIC, "");
        // Saved values that are empty or the literal text "null" count as absent and leave the
        // field blank.
        if (!savedNic.equalsIgnoreCase("") && !savedNic.equalsIgnoreCase("null")) {
            nicLayout.getEditText().setText(savedNic);
        }
        if (!savedFullName.equalsIgnoreCase("") && !savedFullName.equalsIgnoreCase("null")) {
            nameLayout.getEditText().setText(savedFullName);
        }

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showLoading();

                // Sends the request's employee id with the raw percentage and monthly pay text,
                // unparsed; the button only receives clicks while it is enabled, which
                // updateNextButton ties to validateForm.
                jobManager.addJobInBackground(new EwaRegistrationJob(registrationRequest.getEmployeeId(), percentageLayout.getEditText().getText().toString(), monthlyPayLayout.getEditText().getText().toString()));
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showLoading();

                jobManager.addJobInBackground(new EwaRegistrationJob(registrationRequest.getEmployeeId(), percentageLayout.getEditText().getText().toString(), monthlyPayLayout.getEditText().getText().toString()));
            }
        });

        activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showLoading();

                // Activation uses the employee id of the request's user, not getEmployeeId() of
                // the request itself.
                jobManager.addJobInBackground(new EwaActivateJob(registrationRequest.getUser().getEmployeeId()));
            }
        });

        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reject and deactivate both go through a reason picker first; their jobs start
                // only when the picker returns in onActivityResult.
                startActivityForResult(new Intent(EWAEmployerPendingRegistrationDetailsActivity.this, EWAEmployerRejectReasonsActivity.class), 881);
            }
        });

        deactivateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(EWAEmployerPendingRegistrationDetailsActivity.this, EWAEmployerDeactivateReasonsActivity.class), 882);
            }
        });

        setKeyboardVisibilityListener(this);

        setupEditTextListeners();

        fetchMoneyTransferBanks();

        // On a fresh screen percentage and monthly pay are empty, so this starts the button
        // disabled; empty fields carry a null message, so no error text appears yet.
        updateNextButton();

        Log.d(TAG, "uniqueId: " + uniqueId);
    }

    /**
     * History reply. On success a page with fewer than 10 items, such as 7, marks the last page;
     * items are appended when isLoadingMore is set and replace the list otherwise. A null or empty
     * list clears the adapter and also marks the last page. Any non-success word shows the default
     * error dialog and keeps the current list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetEWAEmployeeHistoryForUsernameWebJobCompletedEvent(WordList event) {
        hideLoading();
        if (event.getWord().equalsIgnoreCase(AppConstants.SUCCESS)) {

            if (event.getItems() != null && event.getItems().size() > 0) {
                if (event.getItems().size() < 10) {
                    isLastPage = true;
                }
                if (isLoadingMore) {
                    historyAdapter.addItems(event.getItems());
                } else {
                    historyAdapter.setItems(event.getItems());
                }
                historyAdapter.notifyDataSetChanged();

            } else {
                historyAdapter.setItems(new ArrayList<>());
                historyAdapter.notifyDataSetChanged();
                isLastPage = true;
            }
        } else {
            showErrorDialog(EWAEmployerPendingRegistrationDetailsActivity.this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
        }
    }

    /**
     * The bank list replaces banks wholesale and populateDetails runs again, so each reply
     * re-fills the fields, reloads the images and rebuilds the history list for registered users.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMoneyTransferBanksAutoFillWebJobCompletedEvent(GroupList event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                Log.d(TAG, "GetMoneyTransferBanksAutoFillWebJobCompletedEvent: " + event.getGroups().size());
                banks = event.getGroups();
                populateDetails();
            }
        });
    }

    /**
     * Activation reply: success opens the activation result screen and finishes; otherwise the
     * reply body is shown when it is non-empty and not the text "null", else the default error
     * message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostEWAActivateUserWebJobCompletedEvent(TitledPair2 event) {
        hideLoading();
        if (event.getTitle().equalsIgnoreCase(AppConstants.SUCCESS)) {
            openActivationResult(true, "", "", "", false, null);
        } else {
            if (event.getBody() != null && !event.getBody().equalsIgnoreCase("") && !event.getBody().equalsIgnoreCase("null")) {
                showErrorDialog(EWAEmployerPendingRegistrationDetailsActivity.this, null, event.getBody(), getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
            } else {
                showErrorDialog(EWAEmployerPendingRegistrationDetailsActivity.this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
            }
        }
    }

    /**
     * Registration reply, same pattern: success opens the registration result screen; a usable
     * value text becomes the error message, else the default one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostEWARegistrationWebJobCompletedEvent(KeyValueText event) {
        hideLoading();
        if (event.getKey().equalsIgnoreCase(AppConstants.SUCCESS)) {
            openRegistrationResult(true, "", "", "", false, null);
        } else {
            if (event.getValue() != null && !event.getValue().equalsIgnoreCase("") && !event.getValue().equalsIgnoreCase("null")) {
                showErrorDialog(EWAEmployerPendingRegistrationDetailsActivity.this, null, event.getValue(), getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
            } else {
                showErrorDialog(EWAEmployerPendingRegistrationDetailsActivity.this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
            }
        }
    }

    /**
     * Reject reply: success returns RESULT_OK to the caller and closes; failure shows the value
     * text when usable, else the default error message, and the screen stays open.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostEWARejectWebJobCompletedEvent(KeyValuePair event) {
        hideLoading();
        if (event.getKey().equalsIgnoreCase(AppConstants.SUCCESS)) {
            setResult(RESULT_OK);
            finish();
        } else {
            showErrorDialog(EWAEmployerPendingRegistrationDetailsActivity.this, null, (event.getValue() != null && !event.getValue().equalsIgnoreCase("") && !event.getValue().equalsIgnoreCase("null")) ? event.getValue() : getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
        }
    }

    /**
     * Code 10 answers the gallery request and looks only at the first result; 9 answers the camera
     * request and counts as granted only when every permission it asked for is held. A grant sends
     * control back to checkMediaPermissions, which opens the camera or gallery. A denial with a
     * rationale pending does nothing; one without offers a dialog that opens system Settings with
     * code 19.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {

            case 10: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkMediaPermissions();
                } else if (permissions.length == 0 || shouldShowRequestPermissionRationale(permissions[0])) {

                } else {
                    String title = getString(R.string.permission_required);
                    String message = getString(R.string.allow_gallery);
                    String positiveBtnText = getString(R.string.go_to_settings);
                    String negativeBtnText = getString(R.string.cancel);

                    DialogCallback dialogCallback = new DialogCallback() {
                        @Override
                        public void onPositiveClick() {
                            startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), 19);
                        }

                        @Override
                        public void onNegativeClick() {

                        }
                    };
                    showErrorDialog(this, title, message, positiveBtnText, negativeBtnText, dialogCallback, false, 0, false, 0, false);
                }
                break;
            }


            case 9: {

                if (grantResults.length > 0
                        && PermissionUtils.hasPermissions(this, permissions)) {
                    checkMediaPermissions();
                } else if (permissions.length == 0 || shouldShowRequestPermissionRationale(permissions[0])) {

                } else {
                    String title = getString(R.string.permission_required);
                    String message = getString(R.string.camera_permissions);
                    String positiveBtnText = getString(R.string.go_to_settings);
                    String negativeBtnText = getString(R.string.cancel);

                    DialogCallback dialogCallback = new DialogCallback() {
                        @Override
                        public void onPositiveClick() {
                            startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), 19);
                        }

                        @Override
                        public void onNegativeClick() {

                        }
                    };
                    showErrorDialog(this, title, message, positiveBtnText, negativeBtnText, dialogCallback, false, 0, false, 0, false);
                }
                break;
            }

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any Throwable from the start-time call is swallowed so onStart always completes; onStop
        // makes its matching call on the same instance without a guard.
        try {
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        } catch (Throwable e) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }
}
