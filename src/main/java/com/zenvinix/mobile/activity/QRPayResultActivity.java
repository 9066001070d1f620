/*
 * Shows the outcome of a QR payment, read from the SUCCESS intent extra, with an animated icon and
 * a message, and hands RESULT_OK or RESULT_CANCELED back to the caller when OK is tapped. For the
 * whole life of the screen, local push broadcasts carrying a ProfileUpdate or AccountInfo appear
 * as blue in-app notifications anchored on the result icon. While the screen is started it also
 * listens on EventBus. An affiliation-code result opens a share sheet for a Branch invite link,
 * starts a profile fetch, or handles an error status. A profile-fetch result stores account flags
 * in shared preferences and closes the screen.
 */
package com.zenvinix.mobile.activity;

import app.config.AppConstants;
import app.events.AffiliationCodeWebJobCompletedEvent;
import app.events.JsonLabel;
import app.jobs.FetchProfileJob2;
import app.model.AccountInfo;
import app.model.ProfileUpdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airbnb.lottie.LottieAnimationView;
import com.zenvinix.mobile.R;

import notification.NotificationHelper;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.ContentMetadata;
import io.branch.referral.util.LinkProperties;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

/**
 * Result screen after a QR payment; OK finishes with RESULT_OK after a success and RESULT_CANCELED
 * after a failure, and a successful profile refresh also finishes the screen, with RESULT_OK when
 * the data is stored and RESULT_CANCELED otherwise.
 */
public class QRPayResultActivity extends BaseActivity {

	private static final String TAG = "QRPayResultActivity";

	private final boolean enabled = false;
	private LottieAnimationView resultIcon;
	private TextView resultText;
	private boolean success;
	private String amount;
	private String productType = "";
	private LinearLayout successLayout;
	private LinearLayout buttonsLayout;
	
	/**
	 * Registered in onCreate and unregistered in onDestroy, so notifications still arrive while
	 * the screen is stopped but not yet destroyed.
	 */
	private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
			// Broadcasts with no extras or no payload are ignored, so the casts below only run on
			// a present payload.
			if(intent.getExtras() == null || intent.getSerializableExtra("push_intent_data") == null){
				return;
			}
			// Only ProfileUpdate and AccountInfo payloads produce a notification; any other
			// serializable type is dropped silently.
			if((intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate)){
				ProfileUpdate data = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
				NotificationHelper.getInstance().make(resultIcon, QRPayResultActivity.this, NotificationHelper.TYPE_DEFAULT, data.getMessage(), NotificationHelper.DURATION_DEFAULT);
				NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
				NotificationHelper.getInstance().show();
			}else if((intent.getSerializableExtra("push_intent_data") instanceof AccountInfo)){ 
				AccountInfo data = (AccountInfo) intent.getSerializableExtra("push_intent_data");
				NotificationHelper.getInstance().make(resultIcon, QRPayResultActivity.this, NotificationHelper.TYPE_DEFAULT, data.getMessage(),  NotificationHelper.DURATION_DEFAULT);
				NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
				NotificationHelper.getInstance().show();
			}
			
		}
	};
	
	/**
	 * A non-empty code leads to a share link; an empty code means there is nothing to share, so
	 * the profile is refreshed instead.
	 */
	private void handleAffiliationCode(final String affiliationCode) {
		if (affiliationCode.length() > 0) {
			generateInviteLink(affiliationCode);
		} else
			retrieveProfileIfOnline();
	}

	/**
	 * Asks Branch for a short URL on the fb channel with the invite feature, then shares a rebuilt
	 * link through the system chooser.
	 */
	private void generateInviteLink(final String affiliationCode) {

		LinkProperties linkProperties = buildLinkParams("fb",
				"invite");

		BranchUniversalObject linkRequest = buildLinkRequest(affiliationCode);

		linkRequest.generateShortUrl(this, linkProperties, new Branch.BranchLinkCreateListener() {

			@Override
			public void onLinkCreate(String url, BranchError error) {

				if (error == null && affiliationCode != null) {

					String shareLink = "https://www.example-wallet.example/invite/"
							+ url.split("/")[3];

					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, shareLink);
					startActivity(Intent.createChooser(sendIntent,
							"Share affiliation link using"));

				} else {
					// When link creation fails, loading is hidden and a generic error dialog is
					// shown, and the screen stays open.
					hideLoading();
					showErrorDialog(QRPayResultActivity.this, "",
							getString(R.string.default_error_message),
							"Ok", null, null, false, 0, false, 0, false);
				}

			}
		});
	}

	/**
	 * The affiliation code serves as both the canonical identifier and custom metadata, so each
	 * code maps to its own public Branch object.
	 */
	private BranchUniversalObject buildLinkRequest(final String affiliationCode) {
		return new BranchUniversalObject()
				.setCanonicalIdentifier(affiliationCode)
				.setTitle(getString(R.string.app_name))
				.setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
				.setContentMetadata(new ContentMetadata().addCustomMetadata("affiliationCode",
						affiliationCode));
	}

	private LinkProperties buildLinkParams(final String channel,
			final String feature) {

		return new LinkProperties().setChannel(channel).setFeature(feature);
	}

	/**
	 * Loading is shown only when the profile job is actually queued. The spinner is hidden later
	 * by onRetrieveProfileDataWebJobCompletedEvent when the job's JsonLabel event arrives.
	 */
	private void retrieveProfileIfOnline() {

		if (requiresNetwork()) {
			showLoading();
			jobManager.addJobInBackground(new FetchProfileJob2(null));
		} else {
			showErrorDialog(this, "",
					getString(R.string.no_internet_connetion),
					"Ok", null, null, false, 0, false, 0, false);
		}

	}

	/**
	 * Despite its name, this plays the slide_out_down animation, and the view is made visible only
	 * in onAnimationEnd, after the animation finishes.
	 */
	private void animateViewIn(final View view) {
		Animation anim = AnimationUtils.loadAnimation(this,
				R.anim.slide_out_down);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.VISIBLE);
			}
		});
		view.startAnimation(anim);
	}
	
	/**
	 * Used by the OK button after a successful payment.
	 */
	void finishWithSuccess() {

		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Runs on the main thread. Each status branch hides loading first, because the affiliation job
	 * may have been started with a spinner showing.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onAffiliationCodeWebJobCompletedEvent(
			final AffiliationCodeWebJobCompletedEvent event) {

		if (event.getStatus() != null
				&& event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
			hideLoading();
			handleAffiliationCode(event.getAffiliationCode());
		} else {

			int message;
			if (event.getStatus() != null
					&& event.getStatus().equalsIgnoreCase(
							AppConstants.LIMIT_EXCEEDED)) {
				hideLoading();
				message = R.string.sorry_limit_exceeded;
			} else if (event.getStatus() != null
					&& event.getStatus().equalsIgnoreCase(
							AppConstants.TEMPORARILY_UNAVAILABLE)) {
				hideLoading();
				// Maintenance returns early, so no error dialog is stacked on top of the
				// maintenance screen.
				openMaintenance("");
				return;
			} else if (event.getStatus() != null
					&& event.getStatus().equalsIgnoreCase(
							"invalid_mobile_number_format")) {
				hideLoading();
				message = R.string.invalid_mobile_number;
			} else if (event.getStatus() != null
					&& event.getStatus().equalsIgnoreCase(
							"mobile_number_or_device_id_blacklisted")) {
				// A blacklisted number or device replaces this screen with the blocked screen and
				// finishes, with no result set.
				hideLoading();
				hideKeyboardFromFocus(this);
				startActivity(new Intent(this, UserBlockedActivity.class));
				finish();
				return;                                                                           
			} else {
				hideLoading();
				message = R.string.sorry_please_try_again;
			}
			
			showErrorDialog(this,
					null,
					getString(message),
					"Ok", null, null, false, 0, false, 0, false);

		}

	}

	/**
	 * The superclass is not called, so back only dismisses the keyboard and never closes the
	 * screen; OK or one of the event handlers must close it.
	 */
	@Override
	public void onBackPressed() {
		hideKeyboardFromFocus(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loan_installment_payment_result);
		successLayout = findViewById(R.id.llSuccess);
		buttonsLayout = findViewById(R.id.llButtons);
		// productType keeps its empty-string default when the extra is absent.
		if (getIntent().getExtras() != null && getIntent().getExtras().getString("PRODUCT_TYPE") != null) {
			productType = getIntent().getExtras().getString("PRODUCT_TYPE");
		}
		Button continueBtn = findViewById(R.id.continueBtn);
		if (getIntent() != null) {
			// A missing SUCCESS extra defaults to false, so the failure text and RESULT_CANCELED
			// apply.
			success = getIntent().getBooleanExtra("SUCCESS", false);
			amount = getIntent().getStringExtra("AMOUNT");
		}
		resultText = findViewById(R.id.resultText);
		resultIcon = findViewById(R.id.resultIcon);
		resultIcon.playAnimation();
				// success picks both the message here and the result code returned by the OK
				// button.
				resultText.setText(getResources().getString(success ? R.string.qr_payment_successful : R.string.sorry_please_try_again));
				continueBtn.setText(getString(R.string.ok));
				continueBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (success) {
							finishWithSuccess();
						} else {
							setResult(RESULT_CANCELED);
							finish();
						}
					}
				});

				getString(R.string.success_screen_get_free_points);
				animateViewIn(successLayout);
				animateViewIn(buttonsLayout);
		// The receiver is tied to the screen's lifetime and is removed in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
		super.onDestroy();
	}

	/**
	 * Handles the result of the FetchProfileJob2 queued by retrieveProfileIfOnline, on the main
	 * thread.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onRetrieveProfileDataWebJobCompletedEvent(
			JsonLabel event) {

		hideLoading();
		if (event.getLabel() != null
				&& event.getLabel().equalsIgnoreCase(
						AppConstants.SUCCESS)) {
			// A success label with no JSON object returns without finishing, so the screen stays
			// open with loading hidden.
			if(event.getObject() == null){
				return;
			}
			// Each of the six keys below falls back to false, or null for the loan details string,
			// when it is missing. This means stale values from an earlier profile never survive a
			// refresh.
			try {
				// whether to show loans in app
				if (event.getObject().has(AppConstants.SHOW_LOANS)) {
					preferencesEditor.putBoolean(AppConstants.SHOW_LOANS,
							event.getObject().getBoolean("showLoans"));
				} else {
					preferencesEditor.putBoolean(AppConstants.SHOW_LOANS, false);
				}

				if (event.getObject().has(AppConstants.FIRST_TIME_INAPP_LOAN)) {
					preferencesEditor.putBoolean(AppConstants.FIRST_TIME_INAPP_LOAN,
							event.getObject().getBoolean(AppConstants.FIRST_TIME_INAPP_LOAN));
				} else {
					preferencesEditor.putBoolean(AppConstants.FIRST_TIME_INAPP_LOAN, false);
				}

				// to check if inapp credit loan is available for the user
				if (event.getObject().has(AppConstants.SHOW_INAPP_CREDIT_LOAN)) {
					preferencesEditor.putBoolean(AppConstants.SHOW_INAPP_CREDIT_LOAN,
							event.getObject().getBoolean(AppConstants.SHOW_INAPP_CREDIT_LOAN));
				} else {
					preferencesEditor.putBoolean(AppConstants.SHOW_INAPP_CREDIT_LOAN, false);
				}

				// to check if inapp credit loan is active
				if (event.getObject().has(AppConstants.INAPP_CREDIT_LOAN_ACTIVE)) {
					preferencesEditor.putBoolean(AppConstants.INAPP_CREDIT_LOAN_ACTIVE,
							event.getObject().getBoolean(AppConstants.INAPP_CREDIT_LOAN_ACTIVE));
				} else {
					preferencesEditor.putBoolean(AppConstants.INAPP_CREDIT_LOAN_ACTIVE, false);
				}

				// details of the user's ongoing inapp credit loan
				if (event.getObject().has(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS)) {
					preferencesEditor.putString(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS,
							event.getObject().getString(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS));
				} else {
					preferencesEditor.putString(AppConstants.INAPP_CREDIT_LOAN_ONGOING_DETAILS, null);
				}

				// whether this is the user's first money transfer
				if (event.getObject().has(AppConstants.FIRST_TIME_MONEY_TRANSFER)) {
					preferencesEditor.putBoolean(AppConstants.FIRST_TIME_MONEY_TRANSFER,
							event.getObject().getBoolean(AppConstants.FIRST_TIME_MONEY_TRANSFER));
				} else {
					preferencesEditor.putBoolean(AppConstants.FIRST_TIME_MONEY_TRANSFER, false);
				}

				// commit writes synchronously, so every flag is stored before the result is set
				// and the screen finishes.
				preferencesEditor.commit();


				hideLoading();
				hideKeyboardFromFocus(QRPayResultActivity.this);
				setResult(RESULT_OK);
				finish();
				return;

			} catch (JSONException e) {
				e.printStackTrace();
				hideLoading();
				showSnackbar(
						resultIcon,
						getString(R.string.default_error_message));
			}

		} else {

			if (event.getLabel() != null
					&& event.getLabel().equalsIgnoreCase(
							AppConstants.TEMPORARILY_UNAVAILABLE)) {
			}
			hideLoading();
		}

		// Reached by any non-success label and after a JSON error; the successful path has already
		// returned with RESULT_OK.
		setResult(RESULT_CANCELED);
		hideKeyboardFromFocus(QRPayResultActivity.this);
		finish();

	}

	/**
	 * EventBus delivers events only between onStart and onStop. Any error thrown by register is
	 * swallowed, so a second registration does not crash the screen.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		try {
			EventBus.getDefault().register(this);
		} catch (Throwable ignored) {
		}
	}

	@Override
	protected void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}
}
