/*
 * Shows an activity that lists deactivation reasons fetched in the background and hands the chosen
 * one back to whichever screen started it. onCreate binds the views, wires two tabs, the
 * navigation drawer, a validated name field and a next button, then opens tab 1, which queues
 * GetEwaDeactivateReasonsJob and shows a loading state. The ChoiceGroup handler at the end hides
 * loading, then either fills the RejectReasonAdapter or shows an error dialog. Tapping a reason
 * sets RESULT_OK with the reason under "DATA" and finishes. The next button instead opens
 * PaymentResultActivity.
 */
package com.zenvinix.mobile.activity;

import app.config.CryptoUtils;
import app.adapters.RejectReasonAdapter;
import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.dialog.DrawerMenuFragment;
import app.dialog.ImageCaptureMethodDialog;
import app.dialog.LoanImageGuideDialog;
import app.events.ChoiceGroup;
import app.ewa.model.ChoiceOption;
import app.jobs.GetEwaDeactivateReasonsJob;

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

import java.util.ArrayList;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.Subscribe;

/**
 * Besides the activity itself, it serves as listener for the drawer menu, tab selection, image
 * capture dialogs and keyboard visibility, and several of those callbacks are left empty.
 */
public class EWAEmployerDeactivateReasonsActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, ImageCaptureMethodDialog.ImageSourceListener, LoanImageGuideDialog.LoanImageGuideListener, BaseActivity.KeyboardVisibilityListener {
    private static final String TAG = "EWAEmployerDeactivateReasonsActivity";
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;
    private CustomFontButton nextButton;
    private TextInputLayout nameInputLayout;
    private LinearLayout errorLayout;
    private CustomFontTextView totalAvailableText;
    private CustomFontTextView totalWithdrawnText;
    private CustomFontTextView totalEarnedText;
    private CustomFontTextView totalForMonthText;
    private CustomFontTextView maxTransferAmountText;
    private LinearLayout registeredLayout;
    private LinearLayout classifiedsLayout;
    private LinearLayout pendingUnderline;
    private LinearLayout registeredUnderline;
    private LinearLayout requestLayout;
    private LinearLayout historyLayout;
    private CustomFontTextView classifiedsText;
    private CustomFontTextView myClassifiedsText;

    private RecyclerView historyRecyclerView;
    private RejectReasonAdapter historyAdapter;

    /**
     * 1 shows the reasons list and any other value shows the request panel; set only through
     * selectTab.
     */
    private int selectedTab = 0;
    /**
     * Page number sent to the job; it starts at 0 and every fetch uses its current value.
     */
    private int pageIndex = 0;
    /**
     * Decides whether a successful response is appended to the adapter or replaces its contents.
     */
    private boolean appendMode = false;
    /**
     * Becomes true once a response brings fewer than 10 choices or none.
     */
    private boolean allPagesLoaded;

    /**
     * Enabled state and background are switched together so the button never looks active while
     * disabled, or the reverse; runs at the end of onCreate and on every keyboard show or hide.
     */
    private void updateNextButtonState() {
        if (isFormValid()) {
            nextButton.setEnabled(true);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_blue));
        } else {
            nextButton.setEnabled(false);
            nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.inactive_round_button_blue));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ewa_employer_reject_reasons);
        // Every view must be bound before the listeners below and selectTab(1), which use them.
        historyLayout = findViewById(R.id.llHistory);
        maxTransferAmountText = findViewById(R.id.tvMaxTransferAmount);
        requestLayout = findViewById(R.id.llRequest);
        classifiedsLayout = findViewById(R.id.llClassifieds);
        registeredLayout = findViewById(R.id.llRegistered);
        pendingUnderline = findViewById(R.id.llPendingUnderline);
        registeredUnderline = findViewById(R.id.llRegisteredUnderline);
        classifiedsText = findViewById(R.id.tvClassifieds);
        myClassifiedsText = findViewById(R.id.tvMyClassifieds);

        classifiedsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(1);
            }
        });

        registeredLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(2);
            }
        });

        totalForMonthText = findViewById(R.id.tvTotalForMonth);
        totalAvailableText = findViewById(R.id.tvTotalAvailable);
        totalWithdrawnText = findViewById(R.id.tvTotalWithdrawn);
        totalEarnedText = findViewById(R.id.tvTotalEarned);

        nameInputLayout = findViewById(R.id.tilEtName);
        errorLayout = findViewById(R.id.llError1);
        nextButton = findViewById(R.id.btnNext);

        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        // The transaction is not added to the back stack because false is passed, so the drawer
        // fragment is not popped by back navigation.
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupNavigationDrawer(drawerView, drawerLayout);
        hideKeyboardFromFocus(this);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the success flag is meaningful here; the empty strings leave the result
                // screen's message blank.
                startResultActivity(true, "", "", "", false, null);
            }
        });

        setKeyboardVisibilityListener(this);
        setupNameField();
        // The adapter has to exist before selectTab(1) starts a fetch, because the response
        // handler writes straight into it.
        setupHistoryList();
        updateNextButtonState();
        selectTab(1);
    }

    private void fetchReasons(int pageIndex) {
        // The loading state stays until the ChoiceGroup handler calls hideLoading, on either
        // success or failure.
        showLoading();
        jobManager.addJobInBackground(new GetEwaDeactivateReasonsJob(pageIndex));
    }

    /**
     * The transaction goes on the back stack, under the tag, only when isAddBackStack is true; any
     * exception is printed and swallowed, so a failed transaction leaves the container empty
     * without crashing.
     */
    private void replaceFragment(Fragment fragment, int container_view, boolean isAddBackStack, String tag) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(container_view, fragment);
            if (isAddBackStack) {
                transaction.addToBackStack(tag);
            }

            transaction.commit();
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Selecting tab 1 refetches every time, even when it is already showing, while any other index
     * just swaps the panels and loads nothing.
     */
    private void selectTab(int tabIndex) {
        selectedTab = tabIndex;
        if (selectedTab == 1) {
            pendingUnderline.setBackgroundColor(getResources().getColor(R.color.app_color_blue));
            registeredUnderline.setBackgroundColor(getResources().getColor(R.color.colorWhite));
            classifiedsText.setTextColor(getResources().getColor(R.color.colorPrimaryTextPurple));
            myClassifiedsText.setTextColor(getResources().getColor(R.color.colorPrimaryTextPurple));
            requestLayout.setVisibility(View.GONE);
            historyLayout.setVisibility(View.VISIBLE);
            fetchReasons(pageIndex);
        } else {
            pendingUnderline.setBackgroundColor(getResources().getColor(R.color.colorWhite));
            registeredUnderline.setBackgroundColor(getResources().getColor(R.color.app_color_blue));
            classifiedsText.setTextColor(getResources().getColor(R.color.colorPrimaryTextPurple));
            myClassifiedsText.setTextColor(getResources().getColor(R.color.colorPrimaryTextPurple));
            requestLayout.setVisibility(View.VISIBLE);
            historyLayout.setVisibility(View.GONE);
        }
    }

    private void setupNameField() {
        // The filter limits which characters can be typed; length is checked separately by
        // validateName whenever focus enters or leaves the field.
        nameInputLayout.getEditText().setFilters(new InputFilter[]{CryptoUtils.NAME_FILTER});
        nameInputLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                Log.d(TAG, "setupEditTextCallbacks1");
                validateName(nameInputLayout);
            }
        });
    }

    private void setupHistoryList() {
        historyRecyclerView = findViewById(R.id.rvHistory);
        historyRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        historyAdapter = new RejectReasonAdapter(this);
        historyAdapter.setListener(new RejectReasonAdapter.OnRejectReasonSelectedListener() {
            @Override
            public void onRejectReasonSelected(ChoiceOption reason) {
                // Whoever started this activity for a result receives the ChoiceOption under the
                // "DATA" key; back navigation finishes without a result, which Android reports as
                // RESULT_CANCELED.
                Intent intent = new Intent();
                intent.putExtra("DATA", reason);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        historyRecyclerView.setAdapter(historyAdapter);
    }

    /**
     * Only isSuccess, message and highlightMessage reach the intent; message becomes
     * "accountOrMobileNumber" and highlightMessage becomes "shouldSaveContact".
     */
    private void startResultActivity(boolean isSuccess, String title, String message, String value, boolean highlightMessage, Object intentOptions) {
        Intent intent = new Intent(EWAEmployerDeactivateReasonsActivity.this, PaymentResultActivity.class);
        intent.putExtra("SUCCESS", isSuccess);
        intent.putExtra("action", "-2012");
        intent.putExtra("transactionId", "");
        intent.putExtra("accountOrMobileNumber", message);
        intent.putExtra("productType", "-2012");
        intent.putExtra("shouldSaveContact", highlightMessage);
        intent.putExtra("goBackToDashboard", true);
        // onActivityResult here only delegates to super, so the reply for request 65 is left to
        // BaseActivity.
        startActivityForResult(intent, 65);
    }

    /**
     * Called for the side effect of showing or clearing the name error; the value returned is
     * always true, so updateNextButtonState always enables the button.
     */
    private boolean isFormValid() {
        validateName(nameInputLayout);
        return true;
    }

    // input validation
    private boolean validateName(TextInputLayout editText) {
        if (editText == nameInputLayout) {
            // Accepts 4 to 49 characters: "Ana" (3) fails with invalid_name, "Anna" (4) passes,
            // and 50 characters fail.
            if (editText.getEditText().getText().length() > 3 && editText.getEditText().getText().length() < 50) {
                CryptoUtils.showFieldError(editText, null, errorLayout, this);
                return true;
            }

            // An empty field clears the error instead of showing one, yet still returns false, so
            // an untouched field shows no red text.
            if (editText.getEditText().getText().length() == 0) {
                CryptoUtils.showFieldError(editText, null, errorLayout, this);
            } else {
                CryptoUtils.showFieldError(editText, getString(R.string.invalid_name), errorLayout, this);
            }

            return false;
        }

        // Any other TextInputLayout is accepted without checks.
        return true;
    }

    @Override
    public void onNotificationsUpdated() {
        // Notifications are stored as one preference string separated by "\n \n", so "a\n \nb"
        // counts as 2 and an empty string as 0.
        String notificationText = preferences.getString("in_app_notifications", "");
        int notificationCount = 0;
        if (notificationText.length() > 0) {
            String[] n = notificationText.split("\n \n");
            notificationCount = n.length;
        }

        // Skipped if the drawer view is not bound yet, so an early call cannot throw.
        if (drawerView != null) {
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notificationCount));
        }
    }

    @Override
    public void onDrawerClicked() {
        // Gravity.RIGHT means the drawer on the right edge is the one acted on.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onProceed() {
        com.github.dhaval2404.imagepicker.ImagePicker.Companion.with(this).compress(1024).crop().maxResultSize(1080, 1080).start(102);
    }

    @Override
    public void onGallerySelected() {
    }

    @Override
    public void onCameraSelected() {
    }

    @Override
    public void onBackPressed() {
        // Finishes at once instead of walking the fragment back stack.
        finish();
    }

    @Override
    public void onCancel() {
        hideKeyboardFromFocus(this);
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean shown) {
        // Rechecks the button each time the keyboard appears or hides, since that is when the name
        // field usually loses focus.
        updateNextButtonState();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void setTabSelected(boolean isTabSelected) {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any Throwable from this call is ignored so onStart always completes; onStop makes the
        // matching call on the same object without that guard.
        try {
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        } catch (Throwable t) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    /**
     * ThreadMode.MAIN is requested because the handler touches views and the adapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetEWAEmployeeRejectReasonsWebJobCompletedEvent(ChoiceGroup event) {
        hideLoading();
        // The label is compared without regard to case against AppConstants.SUCCESS; anything else
        // shows the default error dialog and leaves the list unchanged.
        if (event.getLabel().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (event.getChoices() != null && event.getChoices().size() > 0) {
                // A page of 10 is treated as full; for example 7 choices are shown and mark the
                // list as fully loaded.
                if (event.getChoices().size() < 10) {
                    allPagesLoaded = true;
                }

                if (appendMode) {
                    historyAdapter.addReasons(event.getChoices());
                } else {
                    historyAdapter.setReasons(event.getChoices());
                }
                historyAdapter.notifyDataSetChanged();
            } else {
                // An empty or null choice list clears anything shown earlier and also marks
                // loading as finished.
                historyAdapter.setReasons(new ArrayList<>());
                historyAdapter.notifyDataSetChanged();
                allPagesLoaded = true;
            }
        } else {
            showErrorDialog(this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, Boolean.TRUE, 0, false, 0L, false);
        }
    }
}
