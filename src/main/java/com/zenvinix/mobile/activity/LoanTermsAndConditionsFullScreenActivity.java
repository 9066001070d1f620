/*
 * Shows a loan agreement as HTML and sends the user's accept or reject decision as background
 * jobs. onCreate reads the loan and the agreement from the launching intent, wires up the drawer,
 * and at once queues a request for reject reasons. Each job reports back through an EventBus
 * event, whose handler moves to the UI thread and hides the loading indicator. A DetailList event
 * rewires the reject button so that it confirms and then offers a reason. Accept and reject
 * results return to AllLoansActivity on success or show an error dialog, and every job start needs
 * a network, otherwise a snackbar appears on the submit button.
 */
package com.zenvinix.mobile.activity;

import app.jobs.AcceptLoanOfferJob;
import app.jobs.RejectLoanOfferJob;
import app.jobs.LoanRejectReasonsJob;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;

import app.events.TextPairH;
import app.events.DetailList;
import app.events.TextPairJ;

import app.dialog.DrawerMenuFragment;
import app.dialog.LoanRejectReasonsDialog;

import listeners.DialogCallback;

import app.model.HospitalListAdapter;

import app.config.AppConstants;

import app.callback.DrawerNotificationItem;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Shows the loan agreement and lets the user accept or reject the offer. Rejection needs a reason
 * list, which is fetched on open; until that list arrives, the reject button requests it again.
 */
public class LoanTermsAndConditionsFullScreenActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, LoanRejectReasonsDialog.RejectReasonListener {
    private static final String TAG= LoanTermsAndConditionsFullScreenActivity.class.getSimpleName();
    private CustomFontButton submitButton, rejectButton;
    private DrawerMenuFragment drawerMenuFragment;
    private PlaceHolderView drawerMenuView;
    private WebView agreementView;
    private HospitalListAdapter loanData;
    private DrawerLayout drawerLayout;

    /**
     * showLoading runs before the job is queued, and only the accept-result handler hides the
     * indicator again.
     */
    private void acceptOffer(int loanId) {
        if(requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new AcceptLoanOfferJob(loanId));
        }
        else
            showSnackbar(submitButton, getString(R.string.no_internet_connetion));
    }

    /**
     * Runs once from onCreate and again on each reject press until the first DetailList event
     * replaces that button's listener. Each call queues a fresh job and shows the loading
     * indicator again.
     */
    private void loadRejectReasons() {
        if(requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new LoanRejectReasonsJob());
        }
        else
            showSnackbar(submitButton, getString(R.string.no_internet_connetion));
    }

    /**
     * Exceptions from the transaction are printed and swallowed, leaving the container unchanged.
     */
    private void replaceFragment(Fragment fragment, int container, boolean isAddToBackStack, String fragmentTag) {
		try {
			final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(container, fragment);
			if (isAddToBackStack) ft.addToBackStack(fragmentTag);
			ft.commit();
		} catch (Exception e) {e.printStackTrace();}
	}

    /**
     * rejectReasonId is passed straight through from onReasonSelected, and the outcome arrives as
     * a TextPairJ event.
     */
    private void rejectOffer(int loanId, int rejectReasonId) {
        if(requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new RejectLoanOfferJob(loanId, rejectReasonId));
        }
        else
            showSnackbar(submitButton, getString(R.string.no_internet_connetion));
    }

    /**
     * The dialog hands on the picked reason's server id (its parameter keeps the name position),
     * and that id is sent as the reject reason.
     */
    @Override
    public void onReasonSelected(int position) {
        rejectOffer(loanData.getId(), position);
    }

    @Override
	public void onBackClicked() {
		finish();
	}

	@Override
	public void onDrawerClicked() {
		// Opens the drawer on the right edge; the tab listener set in onCreate closes it again.
		drawerLayout.openDrawer(Gravity.RIGHT);
	}

	@Override
	public void onNotificationsUpdated() {
		String savedNotifications = preferences.getString("in_app_notifications", "");
		int notificationCount = 0;
		// Entries are separated by "\n \n", and the length check makes an empty string count 0
		// rather than the 1 that split would give.
		if (savedNotifications.length() > 0) notificationCount = savedNotifications.split("\n \n").length;

		if (drawerMenuView != null) {
			drawerMenuView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
			drawerMenuView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, LoanTermsAndConditionsFullScreenActivity.this, notificationCount));
		}
	}

    @Override
    public void onBackPressed() {
        // Leaves without setting a result, so the caller gets RESULT_CANCELED unless a result was
        // set earlier.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_tc_full);

        drawerMenuView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        submitButton = findViewById(R.id.btnSubmit);
        rejectButton = (CustomFontButton) findViewById(R.id.btnReject);

        agreementView = findViewById(R.id.webView);
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);

        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupNavigationDrawer(drawerMenuView, drawerLayout);

        // Selecting a tab closes the right drawer, with animation only when isClicked is true.
        setTabSelectionListener(new TabSelectionListener(){
            @Override
            public void setTabSelected(boolean isClicked) {
                drawerLayout.closeDrawer(Gravity.RIGHT, isClicked);
            }
        });

        // loanData is assigned only when the DATA extra is present, and both button handlers read
        // its id, so the launching intent must supply DATA. AGREEMENT is read from the same extras
        // as inline HTML.
        if(getIntent().getExtras() != null && getIntent().getExtras().getSerializable("DATA") != null) {
            loanData = (HospitalListAdapter) getIntent().getExtras().getSerializable("DATA");
            // loadDataWithBaseURL takes the agreement as inline HTML with its charset declared, so
            // non-ASCII text renders correctly.
            agreementView.loadDataWithBaseURL(null, getIntent().getExtras().getString("AGREEMENT"), "text/html", "UTF-8", null);
        }

        submitButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                acceptOffer(loanData.getId());
            }
        });

        rejectButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                loadRejectReasons();
            }
        });

        loadRejectReasons();
    }

    @Subscribe
    public void onGetRejectReasonsWebJobCompletedEvent(final DetailList event) {
        // A plain @Subscribe delivers on the posting thread, so the UI work is moved to the main
        // thread here, as in the other two handlers.
        runOnUiThread(new Runnable() {
            public void run() {
                hideLoading();
                // Whatever this DetailList event holds, it replaces the listener, and its items
                // are captured, so every later press confirms first and then offers that same
                // list.
                rejectButton.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        showWarningDialog (LoanTermsAndConditionsFullScreenActivity.this, "Confirmation",
                        "Are you sure you want to reject this offer?", getResources().getString(R.string.yes), getResources().getString(R.string.cancel),
                        false, new DialogCallback(){
                            @Override
                            public void onPositiveClick() {
                                final FragmentManager fm = getSupportFragmentManager();
                                // setCancelable(false) keeps back presses and outside taps from
                                // dismissing the reasons dialog.
                                DialogFragment dialog = LoanRejectReasonsDialog.newInstance("", event.getItems());
                                dialog.setCancelable(false);
                                dialog.show(fm, "loanRejectReasonsDialogFragment");
                            }

                            // Cancel does nothing further, and the confirming listener stays in
                            // place.
                            @Override
                            public void onNegativeClick() {

                            }
                        }, false, false, false);
                    }
                });
            }
        });
    }

    @Subscribe
    public void onPostLoanAcceptOfferWebJobCompletedEvent(final TextPairH event) {
        runOnUiThread(new Runnable() {
            public void run() {
                hideLoading();
                // Titles are compared case-insensitively. SUCCESS sets RESULT_OK and starts
                // AllLoansActivity with CLEAR_TOP; if that activity is already in the task, this
                // closes everything above it, including this screen. ERROR with a non-empty body
                // shows that body, and anything else shows loan_offer_accept_failed.
                if(event.getTitle().equalsIgnoreCase(AppConstants.SUCCESS)) {
                    setResult(RESULT_OK);
                    Intent closeAllIntend = new Intent(LoanTermsAndConditionsFullScreenActivity.this, AllLoansActivity.class);
                    closeAllIntend.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(closeAllIntend);
                }
                else if(event.getTitle().equalsIgnoreCase(AppConstants.ERROR) && event.getBody() != null && event.getBody().length() > 0)
                    showErrorDialog(LoanTermsAndConditionsFullScreenActivity.this, null, event.getBody(), getResources().getString(R.string.ok), null, null, Boolean.TRUE, 0, false, 0L, false);
                else
                    showErrorDialog(LoanTermsAndConditionsFullScreenActivity.this, null, getString(R.string.loan_offer_accept_failed), getResources().getString(R.string.ok), null, null, Boolean.TRUE, 0, false, 0L, false);
            }
        });
    }

    @Subscribe
    public void onPostLoanRejectOfferWebJobCompletedEvent(final TextPairJ event) {
        runOnUiThread(new Runnable() {
            public void run() {
                hideLoading();
                // The branches match the accept handler, but the fallback shows
                // default_error_message and passes Boolean.FALSE where the accept handler passes
                // Boolean.TRUE.
                if(event.getTitle().equalsIgnoreCase(AppConstants.SUCCESS)) {
                    setResult(RESULT_OK);
                    Intent closeAllIntend = new Intent(LoanTermsAndConditionsFullScreenActivity.this, AllLoansActivity.class);
                    closeAllIntend.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(closeAllIntend);
                }
                else if(event.getTitle().equalsIgnoreCase(AppConstants.ERROR) && event.getBody() != null && event.getBody().length() > 0)
                    showErrorDialog(LoanTermsAndConditionsFullScreenActivity.this, null, event.getBody(), getResources().getString(R.string.ok), null, null, Boolean.TRUE, 0, false, 0L, false);
                else
                    showErrorDialog(LoanTermsAndConditionsFullScreenActivity.this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, Boolean.FALSE, 0, false, 0L, false);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
            // registration failures are ignored
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistered in onDestroy, so results that arrive while the screen is in the background
        // are still delivered to it.
        EventBus.getDefault().unregister(this);
    }
}
