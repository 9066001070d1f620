/*
 * Shows the user's commission balance and lets them request a withdrawal of a typed amount.
 * onCreate builds the views, drawer menu and listeners, then queues a balance fetch through the
 * shared job manager. Background jobs report back as EventBus events handled on the main thread:
 * ValueKeyPair for the balance and PayloadTag for the withdrawal outcome. The activity registers
 * for events in onStart and unregisters in onDestroy. A withdrawal first passes an emptiness
 * check, then a parse in submitWithdrawal, and shows a progress dialog until its result event
 * dismisses it.
 */
package com.zenvinix.mobile.activity;

import app.config.AppConstants;
import app.dialog.DrawerMenuFragment;
import app.events.PayloadTag;
import app.events.ValueKeyPair;
import app.jobs.FetchCommissionBalanceJob;
import app.jobs.WithdrawCommissionJob;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.Locale;

import org.greenrobot.eventbus.ThreadMode;

import listeners.DialogCallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class InfluencerWithdrawalRequestActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener {

    private DrawerLayout drawerLayout;
    private CustomFontTextView pointsText;
    private CustomFontTextView pointsLkrText;
    private PlaceHolderView placeholderView;
    private DrawerMenuFragment menuFragment;
    private ProgressDialog progressDialog;
    private EditText amountEdit;

    /**
     * Only checks that the field is not empty, so text like "abc" passes here and is rejected
     * later by the parse in submitWithdrawal.
     */
    private boolean hasAmountText() {
        return amountEdit.getText() != null && amountEdit.getText().length() > 0;
    }

    private void submitWithdrawal() {
        if (requiresNetwork()) {
            // Math.abs turns a typed negative into its positive value before it is sent; text that
            // does not parse as a number is flagged as an invalid amount, since only emptiness
            // is checked beforehand.
            double amount;
            try {
                amount = Math.abs(Double.parseDouble(amountEdit.getText().toString()));
            } catch (NumberFormatException ex) {
                amountEdit.setError(getString(R.string.invalid_amount));
                return;
            }
            // The job receives the double's string form, so typing "-50" sends "50.0". The
            // progress dialog is shown only after the job is queued and stays up until a result
            // handler calls hideProgress.
            jobManager.addJobInBackground(new WithdrawCommissionJob(amount + ""));
            showProgress();
        } else
            showSnackbar(placeholderView, getString(R.string.no_internet_connetion));
    }

    /**
     * Any exception from the commit is printed and swallowed, so onCreate carries on without the
     * drawer menu if the transaction fails.
     */
    private void replaceFragment(Fragment fragment, int container, boolean addToStack, String tag) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(container, fragment);
            if (addToStack)
                transaction.addToBackStack(tag);
            transaction.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showProgress() {
        // An exception from show is printed and ignored, so a dialog that cannot be displayed
        // never interrupts the withdrawal flow.
        try {
            if (progressDialog != null)
                progressDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void hideProgress() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    @Override
    public void onBackClicked() {
        hideKeyboardFromFocus(this);
        finish();
    }

    @Override
    public void onDrawerClicked() {
        hideKeyboardFromFocus(this);
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onNotificationsUpdated() {
        preferences.getString("in_app_notifications", "");
    }

    @Override
    public void onBackPressed() {
        hideKeyboardFromFocus(this);
        finish();
    }

    /**
     * The status arrives in the value and the balance in the key. The balance views are made
     * visible first on every path, which undoes the INVISIBLE state set by loadCommissionBalance.
     * Every branch calls hideProgress.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCommissionBalanceWebJobCompletedEvent(ValueKeyPair event) {
        pointsText.setVisibility(View.VISIBLE);
        pointsLkrText.setVisibility(View.VISIBLE);
        if (event.getValue() != null) {
            if (event.getValue().equalsIgnoreCase(AppConstants.SUCCESS)) {
                hideProgress();
                // A blank key, or the literal text "null", is shown as a zero balance.
                if (event.getKey() != null && event.getKey().length() > 0 && !event.getKey().equalsIgnoreCase("null")) {
                    try {
                        // The key is in hundredths, so "12345" becomes 123.45 and is shown as
                        // "123.45". Locale.ENGLISH keeps a dot as the separator so the prefilled
                        // text parses again in submitWithdrawal. Only a positive balance prefills
                        // the field, with the cursor placed at the end.
                        double amount = Double.parseDouble(event.getKey()) / 100;
                        String print = String.format(Locale.ENGLISH, "%.2f", amount);
                        pointsText.setText(print);
                        if (amount > 0) {
                            amountEdit.setText(print);
                            amountEdit.setSelection(print.length());
                        }
                    } catch (NumberFormatException ex) {
                        ex.printStackTrace();
                        pointsText.setText("0.00");
                    }
                } else {
                    pointsText.setText("0.00");
                }
            } else if (event.getValue().equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                // An invalid token dismisses the dialog, restarts from SplashActivity and closes
                // this screen.
                hideProgress();
                startActivity(new Intent(InfluencerWithdrawalRequestActivity.this, SplashActivity.class));
                finish();
            } else if (event.getValue() != null && event.getValue().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                hideProgress();
                openMaintenance("");
            } else {
                hideProgress();
                pointsText.setText("0.00");
            }
        } else {
            hideProgress();
            pointsText.setText("0.00");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_influencer_withdrawal_request);

        placeholderView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        // The dialog is built once and reused by showProgress and hideProgress. Making it
        // non-cancelable stops back presses or outside touches from dismissing it while a job
        // runs.
        progressDialog = new ProgressDialog(this, R.style.ProgreesTheme);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgress(0);

        pointsText = findViewById(R.id.pointsTv);
        pointsLkrText = findViewById(R.id.pts_lkr_tv);

        amountEdit = findViewById(R.id.amountEt);

        menuFragment = DrawerMenuFragment.newInstance(true, false, false);
        // Passing false keeps the transaction off the back stack, so the tag is unused here.
        replaceFragment(menuFragment, R.id.container_view, false, "drawer_menu_fragment");

        findViewById(R.id.withdrawBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasAmountText())
                    submitWithdrawal();
                else
                    amountEdit.setError(getString(R.string.invalid_amount));
            }
        });

        // An error on the field is cleared on the first edit, so an invalid-amount message lasts
        // only until the user types.
        amountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (amountEdit.getError() != null && amountEdit.getError().length() > 0)
                    amountEdit.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        setupNavigationDrawer(placeholderView, drawerLayout);

        // The fetch's result is handled by onCommissionBalanceWebJobCompletedEvent, which only
        // receives it once onStart has registered this activity.
        loadCommissionBalance();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInfluencerWithdrawalRequestCompletedEvent(PayloadTag event) {
        hideProgress();
        if (event.getLabel() != null && event.getLabel().equalsIgnoreCase(AppConstants.SUCCESS)) {
            amountEdit.setText("");
            showWarningDialog(this, null, getString(R.string.request_submitted), getString(R.string.ok),
                    null, true, new DialogCallback() {
                        @Override
                        public void onPositiveClick() {
                            loadCommissionBalance();
                        }

                        @Override
                        public void onNegativeClick() {
                            loadCommissionBalance();
                        }
                    }, false, false, false);
        } else if (event.getLabel() != null && event.getLabel().equalsIgnoreCase("insufficient_commission_balance")) {
            showErrorDialog(this, null, getString(R.string.insufficient_commission), getString(R.string.ok), null, null, Boolean.FALSE, 0, false, 0L, false);
        } else if (event.getLabel() != null && event.getLabel().equalsIgnoreCase("pending_withdrawal")) {
            showErrorDialog(this, null, getString(R.string.request_pending), getString(R.string.ok), null, null, Boolean.FALSE, 0, false, 0L, false);
        } else if (event.getLabel() != null && event.getLabel().equalsIgnoreCase("below_minimum_withdrawal_amount")) {
            showErrorDialog(this, null, getString(R.string.minimum_withdrawal_amount), getString(R.string.ok), null, null, Boolean.FALSE, 0, false, 0L, false);
        } else {
            showSnackbar(drawerLayout, getString(R.string.default_error_message));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // EventBus throws when an already registered subscriber registers again. Because
            // onStop does not unregister, a second onStart after a stop would hit that, and the
            // catch absorbs it.
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The subscriber stays registered while stopped so completion events still reach this
        // activity; it is unregistered in onDestroy.
    }

    @Override
    protected void onDestroy() {
        // This is the only unregister, matching the registration that is kept across stop and
        // start.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * The balance views are hidden while the fetch runs, and no progress dialog is shown for it.
     * When offline, only a snackbar appears and the views keep their previous values.
     */
    public void loadCommissionBalance() {
        if (requiresNetwork()) {
            jobManager.addJobInBackground(new FetchCommissionBalanceJob());
            pointsText.setVisibility(View.INVISIBLE);
            pointsLkrText.setVisibility(View.INVISIBLE);
        } else
            showSnackbar(placeholderView, getString(R.string.no_internet_connetion));
    }
}
