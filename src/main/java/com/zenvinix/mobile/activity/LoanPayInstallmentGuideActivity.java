/*
 * A guide screen shown before paying a loan installment. It shows the step-one text with the loan
 * number and a list of bank accounts to pay into. onCreate reads "LOAN_ID" and "LOAN_NUMBER", sets
 * up the drawer and queues a LoanBankAccountsJob. The job's JsonItems event fills the
 * RecyclerView, falls back to an empty list or opens maintenance mode. The submit button hands the
 * loan id to LoanPayInstallmentActivity and closes this screen, and events are received only
 * between onStart and onStop.
 */
package com.zenvinix.mobile.activity;

import app.jobs.LoanBankAccountsJob;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.adapters.BankAccountAdapter;

import app.events.JsonItems;
import app.events.TextPairF;

import app.dialog.DrawerMenuFragment;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;

import listeners.DialogCallback;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.EventBus;

import app.config.AppConstants;

import app.callback.DrawerNotificationItem;

/**
 * Unlike the upload screen, it does not handle image sources.
 */
public class LoanPayInstallmentGuideActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener {


    //ui components
    private PlaceHolderView placeholderView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment navigationFragment;
    private CustomFontButton submitButton;
    CustomFontTextView stepOneText;
    private final int reservedId = 0;
    private final String loanNumber ="";

    /**
     * Read from the "LOAN_ID" extra and passed unchanged to the upload screen. It stays 0 when
     * there are no extras.
     */
    private int loanId = 0;

    private BankAccountAdapter bankAdapter;
    private RecyclerView accountsRecycler;

    /**
     * The button is always active here, because nothing on this screen has to be filled in first.
     */
    private void enableSubmitButton() {
        submitButton.setEnabled(true);
        submitButton.setBackground(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.round_button_blue));
    }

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
     * The loading indicator stays up until onGetPayToBankAccountsWebJobCompletedEvent hides it.
     */
    private void loadBankAccounts () {
        if (requiresNetwork()) {
            //1. get accounts
            jobManager.addJobInBackground(new LoanBankAccountsJob());

            //2. show loading
            showLoading();
        } else {
            // Offline, no job is queued, the list stays empty and the snackbar is anchored on the
            // step-one text.
            hideLoading();
            showSnackbar(stepOneText, getString(R.string.no_internet_connetion));
        }
    }

    @Override
    public void setTabSelected(boolean selected) {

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
        String oldInAppItems = preferences.getString("in_app_notifications", "");

        int updatedInAppItemsCount = 0;
        // Counts entries separated by "\n \n". The empty check keeps an empty preference at 0
        // instead of the 1 that splitting "" would give.
        if (oldInAppItems.length() > 0) {
            String[] oldItemsList = oldInAppItems.split("\n \n");
            updatedInAppItemsCount = oldItemsList.length;
        }

        if (placeholderView != null) {
            // The notification row is rebuilt at its fixed position so the drawer shows the new
            // count.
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
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_pay_installment_guide);

        //1. bind views
        submitButton = findViewById(R.id.btnSubmit);
        stepOneText = findViewById(R.id.tvStep1);

        accountsRecycler = findViewById(R.id.rv);
        // A vertical, non-reversed list for the bank accounts.
        accountsRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL,false));

        // Without extras, the step-one text keeps its layout default and loanId stays 0.
        if (getIntent().getExtras() != null) {
            loanId = getIntent().getExtras().getInt("LOAN_ID");
            String loanNo = getIntent().getExtras().getString("LOAN_NUMBER");

            // The loan number is put into the pay_installment_guide_1 string through
            // String.format.
            stepOneText.setText(String.format(getResources().getString(R.string.pay_installment_guide_1), loanNo));
        }

        enableSubmitButton();

        //2. setup default views
        placeholderView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        //3. show drawer menu fragment
        navigationFragment = DrawerMenuFragment.newInstance(true, false, false);
        replaceFragment(navigationFragment,R.id.container_view, false, "drawer_menu_fragment");
        setupNavigationDrawer(placeholderView, drawerLayout);

        hideKeyboardFromFocus(this);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the loan id goes forward. The loan number is used solely for the text on
                // this screen.
                Intent intent = new Intent(LoanPayInstallmentGuideActivity.this, LoanPayInstallmentActivity.class);
                intent.putExtra("LOAN_ID", loanId);
                startActivity(intent);
                // Finishing here means Back from the upload screen does not return to this guide.
                finish();
            }
        });

        //3. make rest call to get accounts details
        loadBankAccounts();
    }

    /**
     * Every result hides the loader. An answer other than success or temporarily unavailable gets
     * an empty list rather than an error message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetPayToBankAccountsWebJobCompletedEvent(final JsonItems event) {
        //2. hide loading
        hideLoading();

        //3. if successful then show the accounts
        if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            //store our accounts
            if (event.getItems() != null && event.getItems().length() > 0) {
                // The adapter is built straight from the event's JSONArray.
                bankAdapter = new BankAccountAdapter(this, event.getItems());
                accountsRecycler.setAdapter(bankAdapter);
            } else {
                //no accounts
                bankAdapter = new BankAccountAdapter(this, new JSONArray());
                // A success with a null or empty array still sets an empty adapter, so the list is
                // attached and shows nothing.
                accountsRecycler.setAdapter(bankAdapter);
            }
        } else {
            //Check for maintenance mode and whether should abort
            if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                // On AppConstants.TEMPORARILY_UNAVAILABLE, maintenance mode opens and no adapter
                // is set.
                openMaintenance("");
            } else {
                bankAdapter = new BankAccountAdapter(this, new JSONArray());
                accountsRecycler.setAdapter(bankAdapter);
            }
        }
    }

    /**
     * Handles the slip upload completion the same way the upload screen does: after 2000 ms it
     * shows success or the error text.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoanPaymentSlipUploadWebJobCompletedEvent(final TextPairF event) {
        //1. hide loading
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideLoading();

                //2. show result
                if (event.getTitle() != null && event.getTitle().equalsIgnoreCase(AppConstants.SUCCESS)) {
                    showWarningDialog(LoanPayInstallmentGuideActivity.this, "", getResources().getString(R.string.loan_installment_slip_uploaded_successfully), getResources().getString(R.string.ok), null, false, new DialogCallback() {
                        @Override
                        public void onPositiveClick() {
                            // RESULT_OK goes to whichever caller started this screen for a result,
                            // and only when OK is tapped.
                            setResult(Activity.RESULT_OK);
                            finish();
                        }

                        @Override
                        public void onNegativeClick() { }
                    }, false, false, false);
                } else {
                    // A non-empty body is shown as is. Otherwise the default error message is
                    // used.
                    if (event.getBody().length() > 0) {
                        showErrorDialog(
                                LoanPayInstallmentGuideActivity.this,
                                null,
                                event.getBody(),
                                "Ok",
                                null,
                                null,
                                false,
                                0,
                                false, 0,false);
                    } else {
                        showErrorDialog(
                                LoanPayInstallmentGuideActivity.this,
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
            // Registration errors are swallowed, as on the upload screen.
            EventBus.getDefault().register(this);
        } catch (Throwable th) {
            //Ignore
        }
    }

    @Override
    public void onStop() {
        // Unregistering here keeps both subscriber methods from running while the screen is
        // stopped.
        super.onStop();
        //Remove our Eventbus registration
        EventBus.getDefault().unregister(this);
    }
}
