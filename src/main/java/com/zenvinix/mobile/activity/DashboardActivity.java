/*
 * Runs the main screen after sign-in: it puts the home fragment in place, queues background jobs
 * for the push token, card lists, bill categories and fees, and then sends every later result back
 * into that fragment. The job results come back as EventBus events, while dialog callbacks and
 * onActivityResult mostly end in loadBalances or refreshAll on homeFragment. homeFragment is
 * created in onCreate before any job is queued, and the other callbacks use it without a null
 * check. A single local broadcast receiver handles both push messages and a forced return to the
 * splash screen.
 */
package com.zenvinix.mobile.activity;

import app.jobs.BillCategoriesJob;
import app.jobs.CardListJob;
import app.jobs.ForeignCardsJob;
import app.jobs.JpSwitchUpdateJob;
import app.jobs.PushTokenJob;
import app.jobs.RateTransactionJob;
import app.jobs.UtilFeesJob;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvinix.mobile.R;

import app.events.KeyJsonPair;
import app.events.KeyValueRecord;
import app.events.RecentResultEvent;
import app.events.TokenBox;

import app.dialog.AppCampaignDialog;
import app.dialog.BirthdayRewardDialog;
import app.dialog.CheckBoxDialog;
import app.dialog.DailyRewardClaimedDialog;
import app.dialog.HomeFragment;
import app.dialog.RatePaymentDialog;
import app.dialog.SurpriseCashbackDialog;

import app.config.AppConstants;

import app.model.Option;
import app.model.PostalAddress;
import app.model.ProfileUpdate;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DashboardActivity extends BaseActivity implements View.OnClickListener,
		HomeFragment.BalanceListener,
		CheckBoxDialog.CheckBoxDialogListener,
		DailyRewardClaimedDialog.RewardClaimedListener,
		BirthdayRewardDialog.BirthdayRewardListener,
		SurpriseCashbackDialog.CashbackClaimedListener,
		RatePaymentDialog.RatingListener,
		AppCampaignDialog.AppCampaignListener {

	private static final String TAG = DashboardActivity.class.getSimpleName();
	private HomeFragment homeFragment;

	/**
	 * Taken from the "is_fresh_user" extra and false when that extra is absent; it is passed to
	 * HomeFragment.newInstance.
	 */
	private boolean freshUser;
	/**
	 * Never null after onCreate: it stays "" unless the IS_FROM extra holds a string.
	 */
	private String source;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		source = "";
		if (getIntent() != null) {
			freshUser = getIntent().getBooleanExtra("is_fresh_user", false);
			if (getIntent().getStringExtra(AppConstants.IS_FROM) != null) {
				source = getIntent().getStringExtra(AppConstants.IS_FROM);
			}
		}
		// commit() writes synchronously, so the affiliation code is already gone from storage
		// before any job below is queued.
		preferencesEditor.remove(AppConstants.AFFILIATION_CODE);
		preferencesEditor.commit();
		homeFragment = HomeFragment.newInstance(freshUser);
		// isRoot is false here, so the home fragment is not put on the back stack.
		replaceFragment(homeFragment, R.id.container_view, false, "home_fragment");

		initIntentExtras();

		// The same receiver is registered under two filters, and the single unregisterReceiver in
		// onDestroy removes both registrations.
		LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

		LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter("RESET_SIGNOUT_TIMER"));

		String pushToken = preferences.getString(AppConstants.PUSH_TOKEN_ID, "");
		Log.d(TAG, "pushToken: " + pushToken);
		// Order of work: push token and card jobs, then user details, then dashboard data. Each
		// step checks the network on its own.
		registerPushToken(pushToken);
		loadUserDetails();
		loadDashboardData();
	}

	CountDownTimer signOutTimer = null;

	/**
	 * An intent carrying the RESET_SIGNOUT_TIMER extra sends the user back to SplashActivity with
	 * CLEAR_TOP and finishes this screen. Otherwise only push type 10 is acted on, and a missing
	 * type reads as 0 and is ignored.
	 */
	private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (intent.hasExtra("RESET_SIGNOUT_TIMER")) {
				requiresNetwork();
				Intent loginIntent = new Intent(DashboardActivity.this, SplashActivity.class);
				loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(loginIntent);
				finish();
				return;
			}
			int pushType = intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
			if (pushType == 10) {
				dispatchPushIntent(DashboardActivity.this, intent);
			}
		}
	};

	/**
	 * Static entry point used by the receiver; it only forwards the intent to the instance method.
	 */
	static void dispatchPushIntent(final DashboardActivity activity, final Intent intent) {
		activity.showPushMediaDialog(intent);
	}

	private void showPushMediaDialog(final Intent intent) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		// A missing "action" extra gives 0. Like any value not listed below, 0 matches no case and
		// nothing happens.
		int action = intent.hasExtra("action") ? intent.getIntExtra("action", 0) : 0;
		switch (action) {
			case 1:
				final Option imageItem = (Option) intent.getSerializableExtra("push_intent_data");
				imageItem.getValue();
				break;
			case 2:
				// Case 2 shows the campaign dialog built from the PostalAddress payload, under the
				// tag "fragment_marketing_material".
				final PostalAddress urlItem = (PostalAddress) intent.getSerializableExtra("push_intent_data");
				AppCampaignDialog.newInstance(urlItem).show(fragmentManager, "fragment_marketing_material");
				break;
			case 3:
				// Finishing after the start keeps Back from returning to the dashboard once the
				// blocked screen is shown.
				startActivity(new Intent(DashboardActivity.this, UserBlockedActivity.class));
				finish();
				break;
			case 7:
				// payload is read but not displayed
				final ProfileUpdate updateItem = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
				break;
		}
	}

	/**
	 * Queues BillCategoriesJob(0) only when requiresNetwork() passes. Otherwise it shows the
	 * no-internet snackbar anchored on water_view.
	 */
	private void loadDashboardData() {
		if (requiresNetwork()) {
			jobManager.addJobInBackground(new BillCategoriesJob(0));
		} else {
			showSnackbar(findViewById(R.id.water_view), getString(R.string.no_internet_connetion));
		}
	}

	/**
	 * Same network gate and snackbar as loadDashboardData, but it queues UtilFeesJob.
	 */
	private void loadUserDetails() {
		if (requiresNetwork()) {
			jobManager.addJobInBackground(new UtilFeesJob());
		} else {
			showSnackbar(findViewById(R.id.water_view), getString(R.string.no_internet_connetion));
		}
	}

	/**
	 * Null when the INTENT_EXTRA_NAME extra is absent.
	 */
	private String extraName;

	private void initIntentExtras() {
		readIntentExtras();
	}

	@Override
	public void onBalanceChanged() {

	}

	@Override
	public void onPositive(final int requestCode, final boolean isFromOutside) {
		// Request code 66 matches none of the specific branches in onActivityResult, so on return
		// that method runs its fallback balance reload and the trailing refresh.
		Intent in = new Intent(DashboardActivity.this, ManageAccountsActivity.class);
		startActivityForResult(in, 66);
	}

	@Override
	public void onClick(final View v) {

	}

	@Override
	public void onNegative(final int requestCode, final boolean isFromOutside) {
		// The dialog's negative choice queues JpSwitchUpdateJob with an empty string.
		jobManager.addJobInBackground(new JpSwitchUpdateJob(""));
	}

	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onDestroy() {
		// EventBus is unregistered only here, not in onStop, so events still reach this activity
		// while it is stopped.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (homeFragment != null)
			homeFragment.closeDrawer();
		if (requestCode == 2) {
			if (resultCode == RESULT_OK || resultCode == RESULT_CANCELED || resultCode == AppConstants.RESULT_RETRY) {
				homeFragment.loadBalances();
			} else if (resultCode == AppConstants.RESULT_SETTINGS) {
				Intent intent = new Intent(Settings.ACTION_SETTINGS);
				startActivityForResult(intent, 19);
			}
		} else if (requestCode == 3 || requestCode == 19) {
			// these requests return without reloading balances
		} else if (requestCode == 65) {
			homeFragment.loadBalances();
		} else if ((requestCode == 651) && resultCode == RESULT_OK) {
			homeFragment.loadBalances();
		} else if (requestCode == AppConstants.PAY_REQUEST_CODE && resultCode == 8) {
			// Result 8 for the pay request replays a tap on the home fragment's pay button.
			homeFragment.newPayButton.callOnClick();
		} else {
			homeFragment.loadBalances();
		}
		homeFragment.refreshAll();
		homeFragment.loadRecentActivities(false);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * With isRoot true the transaction is added to the back stack under tag. Any exception, such
	 * as committing after state has been saved, is printed and the transaction is dropped.
	 */
	private void replaceFragment(final Fragment fragment, final int containerViewId, final boolean isRoot, final String tag) {
		try {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(containerViewId, fragment);
			if (isRoot) {
				transaction.addToBackStack(tag);
			}
			transaction.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		try {
			// Because onStop does not unregister, a second onStart registers again, EventBus
			// throws for a subscriber that is already registered, and the catch swallows it.
			EventBus.getDefault().register(this);
		} catch (Throwable throwable) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// One-shot flag: it is cleared and committed before AllLoansActivity starts, so the next
		// resume does not open the list again.
		if (preferences.getBoolean(AppConstants.OPEN_LOANS_LIST, false)) {
			preferencesEditor.putBoolean(AppConstants.OPEN_LOANS_LIST, false);
			preferencesEditor.commit();
			Intent intent = new Intent(this, AllLoansActivity.class);
			startActivity(intent);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * With no thread mode, EventBus delivers on the posting thread, so showPendingRating runs on
	 * whatever thread posted the event.
	 */
	@Subscribe
	public void onPostRateTransactionWebJobCompletedEvent(final KeyValueRecord event) {
		Log.d(TAG, "onPostRateTransactionWebJobCompletedEvent status: " + event.getKey());
		Log.d(TAG, "onPostRateTransactionWebJobCompletedEvent data: " + event.getValue());
		homeFragment.showPendingRating();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPostJPSwitchResponseWebJobCompletedEvent(final TokenBox event) {
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPushTokenUpdateWebJobCompletedEvent(final KeyJsonPair event) {
		hideLoading();
	}

	/**
	 * Unlike the other loaders, it shows no snackbar when offline. All three jobs are skipped
	 * silently.
	 */
	private void registerPushToken(final String pushToken) {
		if (requiresNetwork()) {
			jobManager.addJobInBackground(new PushTokenJob(pushToken));
			jobManager.addJobInBackground(new CardListJob());
			jobManager.addJobInBackground(new ForeignCardsJob());
		}
	}

	private void readIntentExtras() {
		Intent intent = getIntent();
		extraName = intent.getStringExtra(AppConstants.INTENT_EXTRA_NAME);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onDeleteDashboardRecentWebJobCompletedEvent(final RecentResultEvent event) {
		homeFragment.handleRecentResult(event);
	}

	@Override
	public void onClaimed() {
		homeFragment.forceRefresh = true;
		homeFragment.loadBalances();
	}

	@Override
	public void onTopUp() {
		homeFragment.newPayButton.callOnClick();
	}

	@Override
	public void onBirthdayRewardClaimed() {
		homeFragment.loadBalances();
	}

	@Override
	public void onRatingSkipped(final int rating, final long transactionId) {
		Log.d(TAG, "onRatePaymentRatingClicked rating: " + rating);
		Log.d(TAG, "onRatePaymentRatingClicked id: " + transactionId);
		submitRating(rating, transactionId);
	}

	@Override
	public void onRatingSubmitted(final int rating, final long transactionId) {
		Log.d(TAG, "onRatePaymentRatingClicked rating: " + rating);
		Log.d(TAG, "onRatePaymentRatingClicked id: " + transactionId);
		submitRating(rating, transactionId);
	}

	private void submitRating(final int rating, final long id) {
		// The job takes the transaction id first and the rating second, which is the reverse of
		// this method's parameter order.
		jobManager.addJobInBackground(new RateTransactionJob(id, rating));
	}
}
