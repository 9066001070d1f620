/*
 * Shows a loan installment guide. The loan number from the intent is formatted into the first
 * step, and a list of bank accounts fetched by a background job fills the recycler view. The job's
 * JsonItems event arrives on the main thread and sets an adapter, which is empty on failure or
 * when no items come back, or opens the maintenance screen when the service is temporarily
 * unavailable. The submit button is always enabled; it opens the installment payment screen for
 * the same loan id and closes this one. The activity is subscribed to the event bus from onStart
 * to onStop.
 */
package com.zenvinix.mobile.activity;

import app.jobs.LoanBankAccountsJob;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.BankAccountAdapter;
import app.dialog.DrawerMenuFragment;
import app.callback.DrawerNotificationItem;
import app.events.JsonItems;
import app.events.TextPairF;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.config.AppConstants;

import listeners.DialogCallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;

public class ApplyForLoanGuideActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener {
    private RecyclerView guideRecyclerView;
    private CustomFontButton submitButton;
    private DrawerLayout drawerLayout;
    private PlaceHolderView drawerPlaceHolderView;
    private DrawerMenuFragment drawerMenuFragment;
    private BankAccountAdapter accountsAdapter;
    CustomFontTextView installmentTextView;

    private final int initialLoanStatus = 0;
    private final String initialLoanNumber = "";
    /**
     * Stays 0 when there are no extras, and getInt also returns 0 for a missing LOAN_ID. It is
     * passed unchanged to the payment screen.
     */
    private int loanId = 0;

    @Override
    public void setTabSelected(boolean tabSelected) {
    }

    @Override
    public void onBackClicked() {
        // Finishes without setting a result, just like system back.
        finish();
    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onNotificationsUpdated() {
        // Same counting rule as elsewhere: entries are separated by a newline, a space and a
        // newline, and an empty string counts as 0.
        String notifications = preferences.getString("in_app_notifications", "");
        int count = 0;
        if (notifications.length() > 0) {
            String[] messages = notifications.split("\n \n");
            count = messages.length;
        }

        if (drawerPlaceHolderView != null) {
            drawerPlaceHolderView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerPlaceHolderView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION,
                    new DrawerNotificationItem(this, 8, this, count));
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_for_loan_guide);

        submitButton = findViewById(R.id.btnSubmit);
        installmentTextView = findViewById(R.id.tvStep1);
        guideRecyclerView = findViewById(R.id.rv);
        guideRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        if (getIntent().getExtras() != null) {
            loanId = getIntent().getExtras().getInt("LOAN_ID");
            // getString returns null when LOAN_NUMBER is missing; with a %s placeholder
            // String.format then shows the text "null".
            String loanNumber = getIntent().getExtras().getString("LOAN_NUMBER");

            installmentTextView.setText(String.format(getResources().getString(R.string.pay_installment_guide_1), loanNumber));
        }

        // The button is enabled at once, and nothing on this screen disables it again.
        enableSubmitButton();

        drawerPlaceHolderView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);

        showFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupNavigationDrawer(drawerPlaceHolderView, drawerLayout);
        hideKeyboardFromFocus(this);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ApplyForLoanGuideActivity.this, LoanPayInstallmentActivity.class);
                intent.putExtra("LOAN_ID", loanId);
                startActivity(intent);
                // This activity finishes right after starting the payment screen, so back from
                // that screen does not return to this guide.
                finish();
            }
        });

        requestGuideData();
    }

    private void enableSubmitButton() {
        submitButton.setEnabled(true);
        submitButton.setBackground(ContextCompat.getDrawable(ApplyForLoanGuideActivity.this, R.drawable.round_button_blue));
    }

    private void showFragment(Fragment fragment, int containerId, boolean addToBackStack, String backTag) {
        try {
            FragmentTransaction transactionHelper = getSupportFragmentManager().beginTransaction();
            transactionHelper.replace(containerId, fragment);
            if (addToBackStack) {
                transactionHelper.addToBackStack(backTag);
            }
            // A plain commit is used here. It is only called from onCreate, before any state is
            // saved, so it cannot hit the state-loss exception.
            transactionHelper.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestGuideData() {
        if (requiresNetwork()) {
            jobManager.addJobInBackground(new LoanBankAccountsJob());
            showLoading();
        } else {
            hideLoading();
            showSnackbar(installmentTextView, getString(R.string.no_internet_connetion));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetPayToBankAccountsWebJobCompletedEvent(JsonItems agentsObject) {
        hideLoading();
        // A null or empty item array, and any result other than success or temporarily
        // unavailable, both set an empty adapter. The list is therefore cleared rather than left
        // with old rows.
        if (agentsObject.getName() != null && agentsObject.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (agentsObject.getItems() != null && agentsObject.getItems().length() > 0) {
                accountsAdapter = new BankAccountAdapter(this, agentsObject.getItems());
                guideRecyclerView.setAdapter(accountsAdapter);
            } else {
                accountsAdapter = new BankAccountAdapter(this, new JSONArray());
                guideRecyclerView.setAdapter(accountsAdapter);
            }
        } else if (agentsObject.getName() != null && agentsObject.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            // The maintenance path leaves the adapter unchanged.
            openMaintenance("");
        } else {
            accountsAdapter = new BankAccountAdapter(this, new JSONArray());
            guideRecyclerView.setAdapter(accountsAdapter);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoanPaymentSlipUploadWebJobCompletedEvent(TextPairF textPair) {
        // The reaction is posted to the main looper with a 2000 ms delay. The anonymous Runnable
        // holds a reference to the activity and the event until it runs.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                if (textPair.getTitle() != null && textPair.getTitle().equalsIgnoreCase(AppConstants.SUCCESS)) {
                    showWarningDialog(ApplyForLoanGuideActivity.this, "", getResources().getString(R.string.loan_installment_slip_uploaded_successfully), getResources().getString(R.string.ok), null, false, new DialogCallback() {
                        @Override
                        public void onPositiveClick() {
                            // RESULT_OK is set only after the user confirms the success dialog;
                            // finishing by back does not set it.
                            setResult(RESULT_OK);
                            finish();
                        }

                        @Override
                        public void onNegativeClick() {

                        }
                    }, false, false, false);
                } else {
                    // getBody is read without a null check, so a failure event needs a non-null
                    // body. An empty body falls back to the default message.
                    if (textPair.getBody().length() > 0) {
                        showErrorDialog(ApplyForLoanGuideActivity.this, null,
                                textPair.getBody(), getResources().getString(R.string.ok), null,
                                null, false, 0, false, 0, false);
                    } else {
                        showErrorDialog(ApplyForLoanGuideActivity.this, null,
                                getString(R.string.default_error_message), getResources().getString(R.string.ok),
                                null, null,
                                false, 0, false, 0, false);
                    }
                }
            }
        }, 2000);

    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Registering an already registered subscriber throws; that error is swallowed here.
            EventBus.getDefault().register(this);
        } catch (Throwable th) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering in onStop means events posted while the screen is stopped, such as a job
        // finishing in the background, are not delivered to this activity.
        EventBus.getDefault().unregister(this);
    }
}
