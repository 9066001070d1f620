/*
 * Employer landing screen for earned wage access. It shows two paged lists behind a pair of tabs:
 * pending registrations and registered employees. It also has a drawer menu, and a name field with
 * a next button. Selecting a tab restyles the tab headers, swaps which list container is visible
 * and queues a background job for that tab's current page. The job's outcome comes back as a
 * NoteGroup or NoteSet event on the main thread, which fills the matching adapter and records
 * whether the last page was reached. Tapping a row opens a details or profile screen, and onCreate
 * must find all views and build both adapters before its first selectTab call, since the tab and
 * event code use them without null checks.
 */
package com.zenvinix.mobile.activity;

import app.jobs.GetEwaEmployeeRegisteredUsersJob;
import app.jobs.PendingRegistrationsJob;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.EwaPendingRequestAdapter;
import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.dialog.DrawerMenuFragment;
import app.dialog.ImageCaptureMethodDialog;
import app.dialog.LoanImageGuideDialog;
import app.data.EmployeeInfo;
import app.events.NoteGroup;
import app.events.NoteSet;

import com.google.android.material.textfield.TextInputLayout;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Of the listener interfaces implemented here, the tab, camera and gallery callbacks are left
 * empty, while the drawer, notification, keyboard and image-guide callbacks drive the screen.
 */
public class EWAEmployerLandingActivity extends BaseActivity implements
        DrawerMenuFragment.DrawerListener,
        BaseActivity.TabSelectionListener,
        ImageCaptureMethodDialog.ImageSourceListener,
        LoanImageGuideDialog.LoanImageGuideListener,
        BaseActivity.KeyboardVisibilityListener {

    private static final String TAG = "EWAEmployerLandingActivity";

    private DrawerLayout drawerLayout;
    private PlaceHolderView drawerView;
    private DrawerMenuFragment drawerMenuFragment;
    /**
     * Set by selectTab to whatever tab number it receives; the shown callers pass only 1 for
     * pending or 2 for registered.
     */
    private int currentTab = 0;

    private CustomFontTextView totalForMonthText;
    private CustomFontTextView totalAvailableText;
    private CustomFontTextView totalWithdrawnText;
    private CustomFontTextView totalEarnedText;
    private CustomFontTextView maxTransferAmountText;

    private TextInputLayout nameLayout;
    private LinearLayout nameErrorLayout;
    private CustomFontButton nextButton;

    private LinearLayout classifiedsTabLayout;
    private LinearLayout registeredTabLayout;
    private LinearLayout pendingTabUnderline;
    private LinearLayout registeredTabUnderline;
    private CustomFontTextView classifiedsTabText;
    private CustomFontTextView myClassifiedsTabText;

    private LinearLayout historyContainer;
    private LinearLayout registeredUsersContainer;

    private RecyclerView historyRecyclerView;
    private RecyclerView registeredUsersRecyclerView;

    private EwaPendingRequestAdapter pendingAdapter;
    private EwaPendingRequestAdapter registeredAdapter;

    /**
     * Page index sent with each pending-registrations job; it starts at 0 and is passed unchanged
     * on every selection of the pending tab.
     */
    private int pendingPage = 0;
    /**
     * Becomes true once a successful pending response returns fewer than 10 notes or none at all.
     */
    private boolean pendingReachedEnd;
    /**
     * When true, a successful pending response is appended to the adapter instead of replacing its
     * items.
     */
    private boolean pendingReload = false;

    /**
     * Paging state for the registered-users tab, mirroring the pending fields; both result paths
     * below reset all three before reloading tab 2.
     */
    private int registeredPage = 0;
    private boolean registeredReachedEnd;
    private boolean registeredReload = false;

    // Updates the name field's error display; the next button stays enabled either way.
    private boolean validateNameInput() {
        validateNameLayout(nameLayout);
        return true;
    }

    /**
     * Accepts 4 to 49 characters. For example "Ann" (3) fails the range test, is non-empty, and so
     * gets the invalid_name message and returns false. Any layout other than nameLayout passes
     * unchecked.
     */
    private boolean validateNameLayout(TextInputLayout textInputLayout) {
        if (textInputLayout != nameLayout) return true;

        if (textInputLayout.getEditText().getText().length() > 3
                && textInputLayout.getEditText().getText().length() < 50) {
            // A valid name passes a null message, so no error text is given.
            CryptoUtils.showFieldError(textInputLayout, null, nameErrorLayout, this);
            return true;
        }

        // An empty field also returns false, but with a null message, so no error text is given
        // before the user types anything.
        if (textInputLayout.getEditText().getText().length() == 0) {
            CryptoUtils.showFieldError(textInputLayout, null, nameErrorLayout, this);
        } else {
            CryptoUtils.showFieldError(
                    textInputLayout,
                    getString(R.string.invalid_name),
                    nameErrorLayout,
                    this);
        }
        return false;
    }

    /**
     * Runs on create and on every keyboard open or close; the enabled flag and background drawable
     * are always set together from the same validation result.
     */
    private void updateNextButtonState() {
        if (validateNameInput()) {
            nextButton.setEnabled(true);
            nextButton.setBackground(ContextCompat.getDrawable(
                    EWAEmployerLandingActivity.this,
                    R.drawable.round_button_blue));
        } else {
            nextButton.setEnabled(false);
            nextButton.setBackground(ContextCompat.getDrawable(
                    EWAEmployerLandingActivity.this,
                    R.drawable.inactive_round_button_blue));
        }
    }

    /**
     * Shows the loading indicator before queuing the job; hideLoading in the matching event
     * handler ends it on both success and failure.
     */
    private void requestPendingRegistrations(int page) {
        showLoading();
        jobManager.addJobInBackground(new PendingRegistrationsJob(page));
    }

    private void requestRegisteredUsers(int page) {
        showLoading();
        jobManager.addJobInBackground(new GetEwaEmployeeRegisteredUsersJob(page));
    }

    /**
     * Forwards the success flag, account or mobile number and save-contact flag. Action and
     * productType both carry "-2012", and goBackToDashboard is always true. The screen is started
     * with request code 65, which onActivityResult does not act on.
     */
    private void openPaymentResultScreen(boolean success,
                                         String transactionId,
                                         String accountOrMobileNumber,
                                         String productId,
                                         boolean saveContact,
                                         Object ignored) {
        Intent intent = new Intent(EWAEmployerLandingActivity.this, PaymentResultActivity.class);
        intent.putExtra("SUCCESS", success);
        intent.putExtra("action", "-2012");
        intent.putExtra("transactionId", "");
        intent.putExtra("accountOrMobileNumber", accountOrMobileNumber);
        intent.putExtra("productType", "-2012");
        intent.putExtra("shouldSaveContact", saveContact);
        intent.putExtra("goBackToDashboard", true);
        startActivityForResult(intent, 65);
    }

    /**
     * When result.getResultCode() equals RESULT_OK, the lambda rewinds registered-user paging to page 0 in
     * replace mode and reselects tab 2, which refetches that list.
     */
    ActivityResultLauncher<Intent> profileResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        if (result.getResultCode() == RESULT_OK) {
                            registeredPage = 0;
                            registeredReachedEnd = false;
                            registeredReload = false;
                            selectTab(2);
                        }
                    });

    private void replaceFragment(Fragment fragment,
                                 int container,
                                 boolean addToBackStack,
                                 String tag) {
        // Any exception in the transaction is printed and swallowed, so onCreate continues even if
        // the fragment cannot be placed.
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(container, fragment);
            // Only when addToBackStack is true is the transaction put on the back stack, under
            // the tag.
            if (addToBackStack) {
                transaction.addToBackStack(tag);
            }
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tab 1 shows the pending list; any other value shows the registered list. Every call
     * refetches the stored page for the chosen tab, so tapping the tab that is already selected
     * reloads it.
     */
    private void selectTab(int tab) {
        currentTab = tab;
        if (tab == 1) {
            pendingTabUnderline.setBackgroundColor(getResources().getColor(R.color.new_button_underline));
            registeredTabUnderline.setBackgroundColor(getResources().getColor(R.color.colorWhite));
            classifiedsTabText.setTextColor(getResources().getColor(R.color.new_button_underline));
            myClassifiedsTabText.setTextColor(getResources().getColor(R.color.new_segment_light_text));
            registeredUsersContainer.setVisibility(View.GONE);
            historyContainer.setVisibility(View.VISIBLE);
            requestPendingRegistrations(pendingPage);
        } else {
            pendingTabUnderline.setBackgroundColor(getResources().getColor(R.color.colorWhite));
            registeredTabUnderline.setBackgroundColor(getResources().getColor(R.color.new_button_underline));
            classifiedsTabText.setTextColor(getResources().getColor(R.color.new_segment_light_text));
            myClassifiedsTabText.setTextColor(getResources().getColor(R.color.new_button_underline));
            registeredUsersContainer.setVisibility(View.VISIBLE);
            historyContainer.setVisibility(View.GONE);
            requestRegisteredUsers(registeredPage);
        }
    }

    /**
     * The name input filter is installed first; after that, every focus change, gained or lost,
     * revalidates the field so its error display stays current.
     */
    private void setupNameFieldFocus() {
        nameLayout.getEditText().setFilters(new InputFilter[]{CryptoUtils.NAME_FILTER});
        nameLayout.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                Log.d(TAG, "setupEditTextCallbacks1");
                validateNameLayout(nameLayout);
            }
        });
    }

    /**
     * Both lists use the same adapter class, built with the saved language (15 if unset) and
     * access token (empty if unset). The final flag is false for pending rows and true for
     * registered rows.
     */
    private void setupRecyclerViews() {
        historyRecyclerView = findViewById(R.id.rvHistory);
        historyRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        pendingAdapter = new EwaPendingRequestAdapter(
                EWAEmployerLandingActivity.this,
                preferences.getInt("SELECTED_LANGUAGE", 15),
                preferences.getString(AppConstants.ACCESS_TOKEN, ""),
                false);
        // Pending rows open the registration details screen with the tapped EmployeeInfo under
        // DATA and request code 881.
        pendingAdapter.setListener(new EwaPendingRequestAdapter.RequestActionListener() {
            @Override
            public void onRequestAction(EmployeeInfo employeeInfo, int position) {
                Intent intent = new Intent(EWAEmployerLandingActivity.this, EWAEmployerPendingRegistrationDetailsActivity.class);
                intent.putExtra("DATA", employeeInfo);
                startActivityForResult(intent, 881);
            }
        });
        historyRecyclerView.setAdapter(pendingAdapter);

        registeredUsersRecyclerView = findViewById(R.id.rvRegisteredUsers);
        registeredUsersRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        registeredAdapter = new EwaPendingRequestAdapter(
                EWAEmployerLandingActivity.this,
                preferences.getInt("SELECTED_LANGUAGE", 15),
                preferences.getString(AppConstants.ACCESS_TOKEN, ""),
                true);
        // Registered rows open another employee's profile, with OWN_PROFILE false, through
        // profileResultLauncher rather than a request code.
        registeredAdapter.setListener(new EwaPendingRequestAdapter.RequestActionListener() {
            @Override
            public void onRequestAction(EmployeeInfo employeeInfo, int position) {
                Intent intent = new Intent(EWAEmployerLandingActivity.this, EWAProfileActivity.class)
                        .putExtra("OWN_PROFILE", false);
                intent.putExtra("DATA", employeeInfo);
                profileResultLauncher.launch(intent);
            }
        });
        registeredUsersRecyclerView.setAdapter(registeredAdapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ewa_employer_landing);

        registeredUsersRecyclerView = findViewById(R.id.rvRegisteredUsers);
        historyContainer = findViewById(R.id.llHistory);
        maxTransferAmountText = findViewById(R.id.tvMaxTransferAmount);
        registeredUsersContainer = findViewById(R.id.llRegisteredUsers);
        classifiedsTabLayout = findViewById(R.id.llClassifieds);
        registeredTabLayout = findViewById(R.id.llRegistered);
        pendingTabUnderline = findViewById(R.id.llPendingUnderline);
        registeredTabUnderline = findViewById(R.id.llRegisteredUnderline);
        classifiedsTabText = findViewById(R.id.tvClassifieds);
        myClassifiedsTabText = findViewById(R.id.tvMyClassifieds);

        // Tab taps only call selectTab, which both restyles the tabs and starts the network
        // reload.
        classifiedsTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(1);
            }
        });
        registeredTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(2);
            }
        });

        totalForMonthText = findViewById(R.id.tvTotalForMonth);
        totalAvailableText = findViewById(R.id.tvTotalAvailable);
        totalWithdrawnText = findViewById(R.id.tvTotalWithdrawn);
        totalEarnedText = findViewById(R.id.tvTotalEarned);

        nameLayout = findViewById(R.id.tilEtName);
        nameErrorLayout = findViewById(R.id.llError1);
        nextButton = findViewById(R.id.btnNext);

        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        // The drawer menu fragment is placed into container_view without a back-stack entry before
        // the navigation drawer is set up.
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupNavigationDrawer(drawerView, drawerLayout);

        hideKeyboardFromFocus(this);

        // Opens the payment result screen as a success, with empty identifiers and no saved
        // contact.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPaymentResultScreen(true, "", "", "", false, null);
            }
        });

        setKeyboardVisibilityListener(this);
        setupNameFieldFocus();
        setupRecyclerViews();
        // Runs only after nameLayout and nextButton are found, since validation reads the name
        // field and styles the button.
        updateNextButtonState();

        // A SHOW_HISTORY extra of true opens the pending tab; a missing or false extra opens the
        // registered tab. This runs last because selectTab needs the tab views and both adapters.
        boolean showHistory = getIntent().hasExtra("SHOW_HISTORY") && getIntent().getBooleanExtra("SHOW_HISTORY", false);
        selectTab(showHistory ? 1 : 2);
    }

    /**
     * Treats the event as successful when its title equals SUCCESS, ignoring case. Any other title
     * shows the default error dialog with an OK button and leaves the list untouched.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetEWAEmployerPendingRegistrationsWebJobCompletedEvent(NoteGroup event) {
        hideLoading();
        if (event.getTitle().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (event.getNotes() != null && event.getNotes().size() > 0) {
                // A response of fewer than 10 notes counts as the last page: 7 notes sets
                // pendingReachedEnd, while 10 leaves it false.
                if (event.getNotes().size() < 10) {
                    pendingReachedEnd = true;
                }
                if (pendingReload) {
                    pendingAdapter.addItems(event.getNotes());
                } else {
                    pendingAdapter.replaceItems(event.getNotes());
                }
                pendingAdapter.notifyDataSetChanged();
            } else {
                pendingAdapter.replaceItems(new ArrayList<>());
                pendingAdapter.notifyDataSetChanged();
                pendingReachedEnd = true;
            }
            return;
        }

        showErrorDialog(this,
                null,
                getString(R.string.default_error_message),
                getResources().getString(R.string.ok),
                null,
                null,
                Boolean.TRUE,
                0,
                false,
                0L,
                false);
    }

    /**
     * Follows the same flow as the pending handler, but NoteSet carries its status in getName, and
     * the results feed registeredAdapter and the registered paging fields.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetEWAEmployerRegisteredUsersWebJobCompletedEvent(NoteSet event) {
        hideLoading();
        if (event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (event.getNotes() != null && event.getNotes().size() > 0) {
                if (event.getNotes().size() < 10) {
                    registeredReachedEnd = true;
                }
                if (registeredReload) {
                    registeredAdapter.addItems(event.getNotes());
                } else {
                    registeredAdapter.replaceItems(event.getNotes());
                }
                registeredAdapter.notifyDataSetChanged();
            } else {
                registeredAdapter.replaceItems(new ArrayList<>());
                registeredAdapter.notifyDataSetChanged();
                registeredReachedEnd = true;
            }
            return;
        }

        showErrorDialog(this,
                null,
                getString(R.string.default_error_message),
                getResources().getString(R.string.ok),
                null,
                null,
                Boolean.TRUE,
                0,
                false,
                0L,
                false);
    }

    /**
     * Both the drawer back action and the system back key finish the activity directly, without
     * going through any back stack.
     */
    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void setTabSelected(boolean selected) {
    }

    @Override
    public void onCameraSelected() {
    }

    @Override
    public void onGallerySelected() {
    }

    @Override
    public void onProceed() {
        // Opens the image picker; its result comes back with request code 102.
        com.github.dhaval2404.imagepicker.ImagePicker.Companion.with(this).compress(1024).crop().maxResultSize(1080, 1080).start(102);
    }

    @Override
    public void onCancel() {
        hideKeyboardFromFocus(this);
    }

    /**
     * Counts notifications by splitting the saved text on the "\n \n" separator, so "a\n \nb"
     * gives 2. The length check matters because splitting an empty string yields one element,
     * which would report 1.
     */
    @Override
    public void onNotificationsUpdated() {
        String inAppNotifications = preferences.getString("in_app_notifications", "");
        int notificationCount = inAppNotifications.length() > 0 ? inAppNotifications.split("\n \n").length : 0;
        if (drawerView != null) {
            // The notification item is rebuilt as a DrawerNotificationItem with the new count;
            // nothing happens if drawerView has not been found yet.
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(
                    EWAEmployerLandingActivity.this,
                    8,
                    this,
                    notificationCount));
        }
    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: " + requestCode);
        Log.d(TAG, "resultCode: " + resultCode);
        // Only request code 881 with RESULT_OK resets registered paging to page 0 in replace mode
        // and reloads tab 2; every other result is left to the base class.
        if (requestCode == 881 && resultCode == RESULT_OK) {
            Log.d(TAG, "882 check1");
            registeredPage = 0;
            registeredReachedEnd = false;
            registeredReload = false;
            selectTab(2);
        }
    }

    /**
     * Revalidates on every keyboard show or hide, so the error display reflects edits made while
     * typing.
     */
    @Override
    public void onKeyboardVisibilityChanged(boolean isOpen) {
        updateNextButtonState();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any Throwable from this call is swallowed so onStart always completes; the matching call
        // in onStop has no such guard.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
