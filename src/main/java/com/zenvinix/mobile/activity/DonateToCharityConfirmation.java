/*
 * Shows a charity donation for confirmation and carries out the payment after the user passes a
 * security check. onCreate reads the charity, amount, reference and selected card from the intent,
 * shows them and sets up the drawer. The button runs confirmSecurity, which leads to
 * submitDonation through either the app password dialog or the device credential screen. A bank
 * account selection queues a bank donation job directly. A card selection first creates a payment
 * session, the session event opens the 3DS web view under 8101, and a successful result calls
 * submitPayment with the stored order and transaction ids. EventBus is registered in onStart and
 * unregistered in onStop, so job results are handled only while the screen is visible.
 */
package com.zenvinix.mobile.activity;

import app.jobs.CreateUpdateSessionJob;
import app.jobs.DeleteAllPaymentMethodsJob;
import app.jobs.DonateFromBankJob;
import app.jobs.DonateFromForeignCardJob2;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.events.Pair2;
import app.events.PaySessionResult;

import app.callback.DrawerNotificationItem;

import app.dialog.CheckBoxDialog;
import app.dialog.DrawerMenuFragment;
import app.dialog.EnterPasswordDialogFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.model.AccountInfo;
import app.model.PaymentCard;
import app.model.ProfileUpdate;

import app.model3.DonationCampaign;

import app.config.AppConstants;
import app.config.CryptoUtils;

import notification.NotificationHelper;

public class DonateToCharityConfirmation extends BaseActivity
		implements
		DrawerMenuFragment.DrawerListener,
		BaseActivity.TabSelectionListener,
		BaseActivity.KeyboardVisibilityListener,
		CheckBoxDialog.CheckBoxDialogListener, EnterPasswordDialogFragment.OnEnterPasswordInteractionListener {

	public static final String TAG = DonateToCharityConfirmation.class.getSimpleName();

	private PlaceHolderView placeHolderView;
	private DrawerLayout drawerLayout;
	private CustomFontTextView charityNameView;
	private CustomFontTextView amountView;
	private CustomFontTextView referenceView;

	private DrawerMenuFragment drawerMenuFragment;

	private DonationCampaign charity;
	private CustomFontButton addShopButton;
	private PaymentCard selectedCard;
	/**
	 * Stays 0.0 when the AMOUNT extra is absent.
	 */
	private double amount = 0.0;
	private String reference = "";
	/**
	 * Read from SELECTED_LANGUAGE with a default of 15. updateViews maps 16 to getNameSi, 17 to
	 * getNameTa and every other value to getNameEn.
	 */
	private int language;
	/**
	 * Set only in onPasswordEntered. On the device-credential path it keeps its previous value,
	 * which is null on a fresh screen.
	 */
	private String paymentToken;

	/**
	 * Both lists are replaced in onCreate with the cards and accounts that CryptoUtils reads from
	 * preferences.
	 */
	List<PaymentCard> savedCards = new ArrayList<PaymentCard>();
	List<PaymentCard> savedOptions = new ArrayList<PaymentCard>();

	private RelativeLayout referenceLayout;

	/**
	 * Filled from a successful session event. orderId and transactionId are then passed on in
	 * submitPayment after 3DS succeeds.
	 */
	private String sessionId;
	private String orderId;

	private String transactionId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.donate_to_charity_confirmation);
		language = preferences.getInt("SELECTED_LANGUAGE", 15);
		// Views must be bound before the click listener and the reference handling below use them.
		bindViews();
		addShopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				confirmSecurity();
			}
		});
		// The drawer menu fragment goes into container_view without a back-stack entry.
		drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
		replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
		if (getIntent().hasExtra("DATA"))
			charity = (DonationCampaign) getIntent().getSerializableExtra("DATA");
		if (getIntent().hasExtra("AMOUNT"))
			amount = getIntent().getDoubleExtra("AMOUNT", 0);
		// reference is assigned inside the condition. An absent extra or an empty string both hide
		// the reference row and leave reference as "", while "ABC" shows the row with that text.
		if (getIntent().hasExtra("REFERENCE") && !((reference = getIntent().getStringExtra("REFERENCE")).equalsIgnoreCase(""))) {
			referenceView.setText(reference);
			referenceLayout.setVisibility(View.VISIBLE);
		} else {
			referenceLayout.setVisibility(View.GONE);
		}
		if (getIntent().hasExtra("SELECTED_CARD"))
			selectedCard = (PaymentCard) getIntent().getSerializableExtra("SELECTED_CARD");
		savedCards = CryptoUtils.getSavedCards(preferences);
		savedOptions = CryptoUtils.getSavedAccounts(preferences);
		setupNavigationDrawer(placeHolderView, drawerLayout);
		// updateViews reads selectedCard and charity, so the SELECTED_CARD and DATA extras must be
		// present.
		updateViews();

		setKeyboardVisibilityListener(this);

		// Unregistered in onDestroy, so push banners can also appear while the screen is stopped.
		LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

	}

	@Override
	public void onPositive(final int requestcode, final boolean isFromOutside) {

	}

	@Override
	public void onNegative(final int requestcode, final boolean isfromOutside) {

	}

	@Override
	public void setTabSelected(final boolean tabSelected) {

	}

	@Override
	public void onBackClicked() {
		finish();
	}

	@Override
	public void onKeyboardVisibilityChanged(final boolean opened) {

	}

	@Override
	public void onPasswordCancelled(final Boolean isCancelled) {

	}

	@Override
	public void onDrawerClicked() {
		// The drawer is opened from the right edge.
		drawerLayout.openDrawer(Gravity.RIGHT);
	}

	@Override
	public void onPasswordEntered(final String userPassword, final Boolean isForgot) {
		// The entered password becomes the token that the donation jobs send.
		paymentToken = userPassword;
		submitDonation();
	}

	@Override
	public void onNotificationsUpdated() {

		// Entries are separated by "\n \n". An empty string counts 0, and "a\n \nb" counts 2. The
		// drawer item at DRAWER_NOTIFICATION_POSITION is then replaced with one showing the new
		// count.
		String notifications = preferences.getString("in_app_notifications", "");
		int notificationsSize = 0;
		if (notifications.length() > 0) {
			String[] notificationsArray = notifications.split("\n \n");
			notificationsSize = notificationsArray.length;
		}

		if (placeHolderView != null) {
			placeHolderView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
			placeHolderView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notificationsSize));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result of the 3DS screen. A "result" of SUCCESS (any case) completes the card payment,
		// any other value shows the default error, and a missing extra does nothing.
		if (requestCode == 8101 && resultCode == RESULT_OK) {
			if (data.hasExtra("result")) {
				String result = data.getStringExtra("result");
				if (result.equalsIgnoreCase(AppConstants.SUCCESS)) {
					submitPayment();
				} else {
					showErrorDialog(DonateToCharityConfirmation.this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
				}
			}
		} else if (requestCode == AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE && resultCode == RESULT_OK) {
			// Device credentials confirmed: the donation proceeds. A cancelled confirmation falls
			// through and nothing happens.
			submitDonation();
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The try swallows the exception EventBus throws if this subscriber is already registered.
		try {
			EventBus.getDefault().register(this);
		} catch (Throwable throwable) {
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onCreateAndUpdateSessionFMTWebJobCompletedEvent(PaySessionResult event) {
		hideLoading();
		if (event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
			sessionId = event.getSessionId();
			orderId = event.getOrderId();
			transactionId = event.getTransactionId();
			Intent intent = new Intent(DonateToCharityConfirmation.this, ThreeDSWebViewActivity.class);
			intent.putExtra("sessionId", sessionId);
			intent.putExtra("transactionId", transactionId);
			intent.putExtra("orderId", orderId);
			intent.putExtra("type", AppConstants.THREE_DS_TYPE_NORMAL);
			startActivityForResult(intent, 8101);
		} else {
			showErrorDialog(DonateToCharityConfirmation.this, null,
					event.getOrderId() != null && !event.getOrderId().equalsIgnoreCase("") && !event.getOrderId().equalsIgnoreCase("null") ? event.getOrderId()
							: getString(R.string.default_error_message),
					getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPostDonateToCharityCompletedWebJobEvent(Pair2 event) {
		hideLoading();
		if (event.getKey().equalsIgnoreCase(AppConstants.SUCCESS)) {
			openPaymentResult(true, "", "", "", false, null);
		} else if (event.getValue() != null && !event.getValue().equalsIgnoreCase("") && !event.getValue().equalsIgnoreCase("null"))
			showErrorDialog(DonateToCharityConfirmation.this, null, event.getValue(), getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
		else
			showErrorDialog(DonateToCharityConfirmation.this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
	}

	private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			int pushType = intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
			if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
				if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
					ProfileUpdate data = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
					NotificationHelper.getInstance();
					NotificationHelper.make(charityNameView, DonateToCharityConfirmation.this, NotificationHelper.TYPE_DEFAULT, data.getAddress(), NotificationHelper.TYPE_DEFAULT);
					NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
					NotificationHelper.getInstance().show();
				} else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
					AccountInfo data = (AccountInfo) intent.getSerializableExtra("push_intent_data");
					NotificationHelper.getInstance();
					NotificationHelper.make(charityNameView, DonateToCharityConfirmation.this, NotificationHelper.TYPE_DEFAULT, data.getAccountName(), NotificationHelper.TYPE_DEFAULT);
					NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
					NotificationHelper.getInstance().show();
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
		super.onDestroy();
	}

	/**
	 * Security option 1 uses the app password dialog, which returns through onPasswordEntered.
	 * Otherwise a secure keyguard launches device credential confirmation. Without one, the
	 * delete-all job may be queued, the mandatory-security error is shown and no donation is made.
	 */
	private void confirmSecurity() {

		if (preferences.getInt(AppConstants.USER_SECURITY_OPTION, 0) == 1) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			EnterPasswordDialogFragment.newInstance("", "", false).show(fragmentManager, "enter_acount_password_dialog_fragment");
		} else {
			KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
			if (keyguardManager.isKeyguardSecure()) {
				Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(getString(R.string.password_confirmation), getString(R.string.password_pin_confirmation));
				startActivityForResult(intent, AppConstants.DEVICE_CREDENTIAL_REQUEST_CODE);
			} else {
				if (preferences.getBoolean("delete_all_payment_options_for_user", false)) {
					jobManager.addJobInBackground(new DeleteAllPaymentMethodsJob());
				}
				showErrorDialog(DonateToCharityConfirmation.this, "", getResources().getString(R.string.device_security_is_mandatory), getResources().getString(R.string.ok),
						"", null, false, 0, false, 0, false);
			}
		}
	}

	/**
	 * isAccount selects the bank job, passing the account details id as a string. Cards go through
	 * the session and 3DS path.
	 */
	private void submitDonation() {
		if (selectedCard.isAccount()) {
			showLoading();
			jobManager.addJobInBackground(new DonateFromBankJob(paymentToken, amount, reference, charity.getUniqueId(), "" + selectedCard.getAccountDetails().getId()));
		} else {
			submitDonationFallback();
		}

	}

	private void submitDonationFallback() {
		showLoading();
		// The amount is sent as text through string concatenation, so 25.0 becomes "25.0", along
		// with the card's currency code and card id.
		jobManager.addJobInBackground(new CreateUpdateSessionJob("" + amount, selectedCard.getCurrencyCode(), selectedCard.getCardId(), AppConstants.THREE_DS_TYPE_NORMAL));
	}

	public void submitPayment() {
		showLoading();
		// orderId and transactionId must already be set by the session event, so this runs only
		// after 3DS succeeds.
		jobManager.addJobInBackground(new DonateFromForeignCardJob2(paymentToken, amount, reference, charity.getUniqueId(), "" + selectedCard.getCardId(), orderId, transactionId));
	}

	private void bindViews() {
		referenceLayout = findViewById(R.id.rlReference);
		referenceView = findViewById(R.id.tvReference);
		placeHolderView = findViewById(R.id.drawerView);
		drawerLayout = findViewById(R.id.drawerLayout);
		charityNameView = findViewById(R.id.tvCharityName);
		amountView = findViewById(R.id.tvAmount);
		addShopButton = findViewById(R.id.btnAddShop);

	}

	/**
	 * With isRoot true the transaction is added to the back stack under tag. Exceptions are
	 * printed and the transaction is dropped.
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

	/**
	 * The amount uses Locale.ENGLISH with two decimals, so 1234.5 shows as "1234.50" with a dot
	 * separator. The currency label is lkr for accounts and usd for cards.
	 */
	private void updateViews() {
		if (selectedCard.isAccount()) {
			amountView.setText(getString(R.string.lkr) + " " + String.format(Locale.ENGLISH, "%.2f", amount));
		}
		else{
			amountView.setText(getString(R.string.usd) + " " + String.format(Locale.ENGLISH, "%.2f", amount));
		}
		if (language == 16)
			charityNameView.setText(charity.getNameSi());
		else if (language == 17)
			charityNameView.setText(charity.getNameTa());
		else
			charityNameView.setText(charity.getNameEn());
	}

	/**
	 * Only success, toTokenExt, showPayAgain and the charity come from the arguments.
	 * transactionId is sent as "" and action and productType are fixed at "-2001". The result
	 * screen is opened with request code 65.
	 */
	private void openPaymentResult(final boolean success, final String transactionId, final String toTokenExt, final String toToken,
	                               final boolean showPayAgain, final Object mInfo) {
		Intent intent = new Intent(DonateToCharityConfirmation.this, PaymentResultActivity.class);
		intent.putExtra("SUCCESS", success);
		intent.putExtra("action", "-2001");
		intent.putExtra("transactionId", "");
		intent.putExtra("accountOrMobileNumber", toTokenExt);
		intent.putExtra("productType", "-2001");
		intent.putExtra("shouldSaveContact", showPayAgain);
		intent.putExtra("charityDetails", charity);
		intent.putExtra("goBackToDashboard", true);
		startActivityForResult(intent, 65);
	}
}
