/*
 * Shows a screen with two tabs: the first loads a list of rejection reasons through a background
 * job and lets the user pick one, which is returned to the calling activity as its result.
 * setSelectedTab switches which layout is visible. Choosing tab 1 shows a loading state and queues
 * a RejectReasonsJob, whose ChoiceGroup result is handled on the main thread by hiding the loading
 * state and filling the adapter. The second tab holds a request form whose name field is
 * revalidated on focus and keyboard changes, and whose Next button opens PaymentResultActivity.
 * The activity also hosts a navigation drawer that shows a count of stored in-app notifications.
 */
package com.zenvinix.mobile.activity;

import app.jobs.RejectReasonsJob;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.adapters.RejectReasonAdapter;

import java.util.ArrayList;

import app.events.ChoiceGroup;

import app.dialog.DrawerMenuFragment;
import app.dialog.ImageCaptureMethodDialog;
import app.dialog.LoanImageGuideDialog;

import app.callback.DrawerNotificationItem;

import app.ewa.model.ChoiceOption;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.config.AppConstants;
import app.config.CryptoUtils;

import com.github.dhaval2404.imagepicker.ImagePicker;

public class EWAEmployerRejectReasonsActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, ImageCaptureMethodDialog.ImageSourceListener, LoanImageGuideDialog.LoanImageGuideListener, BaseActivity.KeyboardVisibilityListener {

    private static final String TAG = "EWAEmployerRejectReasonsActivity";

    private DrawerLayout drawerLayout;
    private PlaceHolderView drawerView;
    private DrawerMenuFragment drawerMenuFragment;

    /**
     * Set to true when a page of reasons comes back with fewer than 10 entries or with none at
     * all.
     */
    private boolean allLoaded;

    private CustomFontTextView totalForMonthText;
    private CustomFontTextView totalEarnedText;
    private CustomFontTextView totalWithdrawnText;
    private CustomFontTextView totalAvailableText;

    private CustomFontTextView maxTransferAmountText;

    private TextInputLayout nameLayout;

    private CustomFontButton nextButton;

    private LinearLayout errorLayout;

    private LinearLayout registeredTab;
    private LinearLayout classifiedsTab;

    private LinearLayout pendingUnderline;
    private LinearLayout registeredUnderline;

    /**
     * 1 means the reasons list is showing; any other value means the request form is showing.
     */
    private int selectedTab = 0;

    private LinearLayout requestLayout;
    private LinearLayout historyLayout;

    private CustomFontTextView classifiedsTabText;
    private CustomFontTextView myClassifiedsTabText;

    /**
     * Page number sent to RejectReasonsJob each time tab 1 is selected; it starts at 0.
     */
    private int historyPage = 0;

    private RecyclerView historyRecyclerView;
    private RejectReasonAdapter historyAdapter;

    /**
     * When true, incoming reasons are appended to the adapter; when false, they replace its
     * contents.
     */
    private boolean loadingMore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ewa_employer_reject_reasons);

        historyLayout = findViewById(R.id.llHistory);

        maxTransferAmountText = findViewById(R.id.tvMaxTransferAmount);

        requestLayout = findViewById(R.id.llRequest);
        classifiedsTab = findViewById(R.id.llClassifieds);
        registeredTab = findViewById(R.id.llRegistered);

        pendingUnderline = findViewById(R.id.llPendingUnderline);
        registeredUnderline = findViewById(R.id.llRegisteredUnderline);

        classifiedsTabText = findViewById(R.id.tvClassifieds);
        myClassifiedsTabText = findViewById(R.id.tvMyClassifieds);

        classifiedsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedTab(1);
            }
        });

        registeredTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedTab(2);
            }
        });

        totalForMonthText = findViewById(R.id.tvTotalForMonth);
        totalAvailableText = findViewById(R.id.tvTotalAvailable);
        totalWithdrawnText = findViewById(R.id.tvTotalWithdrawn);
        totalEarnedText = findViewById(R.id.tvTotalEarned);

        nameLayout = findViewById(R.id.tilEtName);

        errorLayout = findViewById(R.id.llError1);

        nextButton = findViewById(R.id.btnNext);

        // setup drawer menu
        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        // The drawer menu fragment goes into container_view before setupNavigationDrawer wires the
        // drawer views.
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");

        setupNavigationDrawer(drawerView, drawerLayout);

        // close the keyboard
        hideKeyboardFromFocus(this);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPaymentResult(true, "", "", "", false, null);
            }
        });

        setKeyboardVisibilityListener(this);

        setupNameInput();

        setupHistoryList();

        updateNextButton();

        // Runs last so that the history list and its adapter already exist when the first job
        // result arrives; this call also starts the first load.
        setSelectedTab(1);
    }

    /**
     * isFormValid returns true in every case, so the button is always enabled here; the call still
     * refreshes the name field's error state.
     */
    private void updateNextButton() {

        if(isFormValid()) {

            nextButton.setEnabled(true);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        } else {

            nextButton.setEnabled(false);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }
    }

    private void requestHistoryPage(int page) {

        // The loading state shown here is hidden only in the ChoiceGroup event handler, on success
        // and on failure alike.
        showLoading();
        jobManager.addJobInBackground(new RejectReasonsJob(page));
    }

    private void replaceFragment(Fragment fragment, int container, boolean addToBackStack, String tag) {

        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(container, fragment);
            if (addToBackStack) {
                transaction.addToBackStack(tag);
            }
            transaction.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * In both branches the two tab labels get the same colour, so only the underlines and the
     * visible layout mark the chosen tab.
     */
    private void setSelectedTab(int tab) {

        selectedTab = tab;

        if(tab == 1) {

            pendingUnderline.setBackgroundColor(getResources().getColor(R.color.app_color_blue));
            registeredUnderline.setBackgroundColor(getResources().getColor(R.color.colorWhite));

            /* Update Text Labels */
            classifiedsTabText.setTextColor(getResources().getColor(R.color.colorPrimaryTextPurple));
            myClassifiedsTabText.setTextColor(getResources().getColor(R.color.colorPrimaryTextPurple));

            requestLayout.setVisibility(View.GONE);
            historyLayout.setVisibility(View.VISIBLE);

            // Every selection of tab 1 requests historyPage again, so switching back reloads the
            // list; with loadingMore false, the result replaces what is shown.
            requestHistoryPage(historyPage);

        } else {

            pendingUnderline.setBackgroundColor(getResources().getColor(R.color.colorWhite));
            registeredUnderline.setBackgroundColor(getResources().getColor(R.color.app_color_blue));

            /* Update Text Labels */
            classifiedsTabText.setTextColor(getResources().getColor(R.color.colorPrimaryTextPurple));
            myClassifiedsTabText.setTextColor(getResources().getColor(R.color.colorPrimaryTextPurple));

            requestLayout.setVisibility(View.VISIBLE);
            historyLayout.setVisibility(View.GONE);
        }
    }

    private void setupNameInput() {

        nameLayout.getEditText().setFilters(new InputFilter[]{CryptoUtils.TEXT_INPUT_FILTER});

        nameLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                Log.d(TAG, "setupEditTextCallbacks1");
                // Runs on both gaining and losing focus, so the error appears or clears as soon as
                // the user leaves or enters the field.
                validateNameField(nameLayout);
            }
        });
    }

    private void setupHistoryList() {

        historyRecyclerView = findViewById(R.id.rvHistory);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        historyRecyclerView.setLayoutManager(linearLayoutManager);

        historyAdapter = new RejectReasonAdapter(this);
        historyAdapter.setListener(new RejectReasonAdapter.OnRejectReasonSelectedListener() {
            @Override
            public void onRejectReasonSelected(ChoiceOption reason) {

                // The chosen ChoiceOption goes back under the "DATA" key with RESULT_OK, and the
                // screen closes at once.
                Intent data = new Intent();
                data.putExtra("DATA", reason);

                setResult(RESULT_OK, data);

                finish();
            }
        });

        historyRecyclerView.setAdapter(historyAdapter);
    }

    /**
     * Only isRegister, phoneNumber and isGotPin reach the intent, as SUCCESS,
     * accountOrMobileNumber and shouldSaveContact; action and productType are fixed at "-2012",
     * goBackToDashboard is always true, and request code 65 is used.
     */
    private void startPaymentResult(boolean isRegister, String otpId, String phoneNumber, String pin, boolean isGotPin, Object data) {

        Intent intent = new Intent(this, PaymentResultActivity.class);
        intent.putExtra("SUCCESS", isRegister);
        intent.putExtra("action", "-2012");
        intent.putExtra("transactionId", "");
        intent.putExtra("accountOrMobileNumber", phoneNumber);
        intent.putExtra("productType", "-2012");
        intent.putExtra("shouldSaveContact", isGotPin);
        intent.putExtra("goBackToDashboard", true);

        startActivityForResult(intent, 65);
    }

    // validates the name field to update its error state; the form always counts as valid
    private boolean isFormValid() {

        validateNameField(nameLayout);
        return true;
    }

    // shows or clears the name field's error; returns false if the name length is out of range
    private boolean validateNameField(final TextInputLayout nameLayout) {

        // Acts only on this activity's own name layout; any other layout passed in returns true
        // without changes.
        if (nameLayout == this.nameLayout) {

            // Lengths are checked as follows: 0 clears the error but returns false, 1 to 3 shows
            // invalid_name, 4 to 49 clears the error and returns true, and 50 or more shows
            // invalid_name.
            if (nameLayout.getEditText().getText().length() <= 3 || nameLayout.getEditText().getText().length() >= 50) {

                if(nameLayout.getEditText().getText().length() == 0) {

                    CryptoUtils.showFieldError(nameLayout, null, errorLayout, this);

                } else {

                    CryptoUtils.showFieldError(nameLayout, getString(R.string.invalid_name), errorLayout, this);
                }

                return false;

            } else {

                CryptoUtils.showFieldError(nameLayout, null, errorLayout, this);
            }
        }

        return true;
    }

    @Override
    public void setTabSelected(boolean isSelected) {

    }

    @Override
    public void onProceed() {

        // Starts the image picker with request code 102, cropping enabled, compression set to 1024
        // and results capped at 1080 by 1080.
        ImagePicker.Companion.with(this).compress(1024).crop().maxResultSize(1080, 1080).start(102);
    }

    @Override
    public void onCancel() {

        hideKeyboardFromFocus(this);
    }

    @Override
    public void onGallerySelected() {

    }

    @Override
    public void onCameraSelected() {

    }

    @Override
    public void onKeyboardVisibilityChanged(boolean opened) {

        // Opening or closing the keyboard re-runs updateNextButton, which validates the name field
        // again.
        updateNextButton();
    }

    @Override
    public void onBackClicked() {

        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent mediaIntent) {
        super.onActivityResult(requestCode, resultCode, mediaIntent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetEWAEmployeeRejectReasonsWebJobCompletedEvent(ChoiceGroup reasons) {

        hideLoading();

        // The label is compared without regard to case; any other label shows the default error
        // dialog and leaves the list as it was.
        if (reasons.getLabel().equalsIgnoreCase(AppConstants.SUCCESS)) {

            if(reasons.getChoices() != null && reasons.getChoices().size() > 0) {

                // For example, a page of 7 choices sets allLoaded, while a page of exactly 10
                // leaves it unchanged.
                if(reasons.getChoices().size() < 10) {

                    allLoaded = true;
                }

                if(loadingMore) {

                    historyAdapter.addReasons(reasons.getChoices());

                } else {

                    historyAdapter.setReasons(reasons.getChoices());
                }

                historyAdapter.notifyDataSetChanged();

            } else {

                // A null or empty choice list clears the adapter instead of keeping the reasons
                // from an earlier load.
                historyAdapter.setReasons(new ArrayList<ChoiceOption>());
                historyAdapter.notifyDataSetChanged();

                allLoaded = true;
            }

        } else {

            showErrorDialog(this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, true, 0, false, 0L, false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {

        // Like onBackClicked, this closes the screen without setting a result here.
        finish();
    }

    /**
     * Updates the notifications item in the drawer with the number of stored in-app notifications.
     */
    @Override
    public void onNotificationsUpdated() {

        // Stored notifications are separated by "\n \n", so "A\n \nB" counts as 2 and an empty
        // string counts as 0.
        String orderedNotifications = preferences.getString("in_app_notifications", "");
        int notificationsCount = 0;

        if (orderedNotifications.length() > 0) {
            String[] notifications = orderedNotifications.split("\n \n");
            notificationsCount = notifications.length;
        }

        // Builds a DrawerNotificationItem that carries the count for the entry at
        // NOTIFICATIONS_DRAWER_POSITION, but only once the drawer view has been bound in onCreate.
        if (drawerView != null) {
            int notificationType = AppConstants.DRAWER_NOTIFICATION_POSITION;
            drawerView.removeView(notificationType);

            drawerView.addView(notificationType, new DrawerNotificationItem(this, 8, this, notificationsCount));
        }
    }

    @Override
    public void onDrawerClicked() {

        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
            //this may crash if registration did not go through. just be safe
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the call in onStart, so ChoiceGroup events reach this activity until it is
        // destroyed.
        EventBus.getDefault().unregister(this);
    }
}
