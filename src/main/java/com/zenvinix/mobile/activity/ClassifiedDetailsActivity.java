/*
 * Shows one classified listing that arrives as a serialized "DATA" extra, in either owner mode
 * (status badge, unlist and extend actions) or viewer mode (call and chat actions, plus a
 * background view-count job). onCreate reads the intent flags first, then fills the text, the
 * image pager and the listeners from the Classified, and calls setupViews last, which needs
 * classified to be set. Unlisting runs from the unlist button to confirmation dialog id 101, then
 * through onRejected to postRefreshEvent, which queues UnlistClassifiedJob. The TextPairA result
 * comes back on the EventBus main thread, and this activity receives it from onStart until
 * onDestroy, so a result that arrives while it is stopped is not lost. A local broadcast
 * receiver, live from onCreate to onDestroy, shows banners for profile and account pushes.
 */
package com.zenvinix.mobile.activity;

import app.jobs.UnlistClassifiedJob;
import app.jobs.UpdateViewCountJob;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.activity.pharmacy.ZoomImageActivity;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;
import com.smarteist.autoimageslider.IndicatorView.PageIndicatorView;

import app.adapters.ImagePagerAdapter;
import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.dialog.CheckBoxDialog;
import app.dialog.ConfirmationDialog;
import app.dialog.DrawerMenuFragment;
import app.events.TextPairA;
import app.model.AccountInfo;
import app.model.ProfileUpdate;
import app.model2.Classified;
import app.model3.Member;

import notification.NotificationHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class ClassifiedDetailsActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener,
		BaseActivity.TabSelectionListener, BaseActivity.KeyboardVisibilityListener, CheckBoxDialog.CheckBoxDialogListener, ConfirmationDialog.ConfirmationListener {
	public static final String TAG = "ClassifiedDetailsActivity";

	/**
	 * When true, all three exit paths (back button, system back, onBackClicked) start
	 * DashboardActivity before finishing, so the dashboard stays on the task after this screen
	 * closes.
	 */
	private boolean fromDeepLink = false;

	private PlaceHolderView placeHolderView;
	private DrawerLayout drawerLayout;
	private LinearLayout shareButton, callLayout, chatLayout, backButton;
	private RelativeLayout cartLayout;
	private RelativeLayout backgroundLayout;
	private RelativeLayout contactLayout;
	private ImagePagerAdapter imageAdapter;
	private ViewPager imagePager;
	private PageIndicatorView pageIndicator;
	/**
	 * Holds one JSONObject per image name under the key "imageName", the form that
	 * ImagePagerAdapter.setImages is given.
	 */
	private ArrayList<JSONObject> imageList = new ArrayList<>();
	private CustomFontTextView titleText, descriptionText, viewsText, amountText, expiresOnText, modelText, osText, ramText, storageText, conditionText, statusText;
	private CustomFontButton unlistButton, extendButton;
	/**
	 * Precondition: the intent must carry "DATA". setupViews and the share, call, chat, extend and
	 * unlist handlers read this field with no null check.
	 */
	private Classified classified;
	private boolean isPending = false;
	/**
	 * Selects owner mode or viewer mode. It stays false when the extra is absent.
	 */
	private boolean isMyListing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.classified_details_activity);
		shareButton = findViewById(R.id.btnShare);
		unlistButton = findViewById(R.id.btnUnlist);
		contactLayout = findViewById(R.id.rlContact);
		titleText = findViewById(R.id.tvTitle);
		descriptionText = findViewById(R.id.tvDescription);
		backgroundLayout = findViewById(R.id.llBackground);
		viewsText = findViewById(R.id.tvViews);
		amountText = findViewById(R.id.tvAmount);
		cartLayout = findViewById(R.id.rlCart);
		expiresOnText = findViewById(R.id.tvExpiresOn);
		chatLayout = findViewById(R.id.llChat);
		callLayout = findViewById(R.id.llCall);
		modelText = findViewById(R.id.tvModel);
		osText = findViewById(R.id.tvOS);
		ramText = findViewById(R.id.tvRam);
		storageText = findViewById(R.id.tvStorage);
		conditionText = findViewById(R.id.tvCondition);
		extendButton = findViewById(R.id.btnExtend);
		statusText = findViewById(R.id.tvStatus);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				// The text is the stored preference message, a space, then the base URL, category
				// code, "?q=" and share key. For example, category code "MOB" and share key "abc"
				// give "<message> <base>MOB?q=abc". The same string is used as the chooser title.
				String shareBody = preferences.getString("classifieds_deeplink_message", "") + " " + AppConstants.BRANCH_CLASSIFIEDS_BASE_URL + classified.getClassifiedCategory().getDeepLinkName() + "?q=" + classified.getUniqueId();
				sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
				startActivity(Intent.createChooser(sharingIntent, shareBody));
			}
		});
		imagePager = findViewById(R.id.viewPager);
		pageIndicator = findViewById(R.id.pageIndicator);
		imageAdapter = new ImagePagerAdapter(this);
		imageAdapter.setCanRemove(false);
		imagePager.setAdapter(imageAdapter);

		// Both flags are read before the DATA block because the DATA block branches on
		// isMyListing.
		if(getIntent().hasExtra("IS_MY_LISTING")) {
			isMyListing = getIntent().getBooleanExtra("IS_MY_LISTING", false);
		}

		if(getIntent().hasExtra("fromDeepLink")){
			fromDeepLink = getIntent().getBooleanExtra("fromDeepLink", false);
		}

		if (getIntent().hasExtra("DATA")) {
			classified = (Classified) getIntent().getSerializableExtra("DATA");
			if(isMyListing){
				// Owners get no call or chat panel for their own listing.
				contactLayout.setVisibility(View.GONE);
				// Expiry outranks record status. When not expired, 2 shows approved and is the
				// only state with unlist, 1 shows pending and hides the view count, 3 shows
				// rejected, and any other value shows a red "n/a".
				if(!classified.isExpired()) {
					if(classified.getRecordStatus() == 2) { // approved
						statusText.setBackground(getDrawable(R.drawable.border_green));
						statusText.setText(getString(R.string.approved));
						unlistButton.setVisibility(View.VISIBLE);
					} else {
						if(classified.getRecordStatus() == 1) { // pending
							statusText.setBackground(getDrawable(R.drawable.border_yellow));
							statusText.setText(getString(R.string.pending));
							viewsText.setVisibility(View.GONE);
						} else if(classified.getRecordStatus() == 3) { // rejected
							statusText.setBackground(getDrawable(R.drawable.border_red));
							statusText.setText(getString(R.string.rejected));
						} else {
							statusText.setBackground(getDrawable(R.drawable.border_red));
							statusText.setText("n/a");
						}
						unlistButton.setVisibility(View.GONE);
					}
				} else {
					statusText.setBackground(getDrawable(R.drawable.border_grey));
					statusText.setText(getString(R.string.expired));
					unlistButton.setVisibility(View.GONE);
				}
				statusText.setVisibility(View.VISIBLE);
			} else {
				// Every time a non-owner opens the listing, a view-count job is queued with the id
				// as a string. Viewers never see the count itself.
				jobManager.addJobInBackground(new UpdateViewCountJob(classified.getId()+""));
				statusText.setVisibility(View.GONE);
				viewsText.setVisibility(View.GONE);
				unlistButton.setVisibility(View.GONE);
			}

			titleText.setText(classified.getTitle());
			// The price uses Locale.ENGLISH with two decimals, so the separator is always a dot
			// whatever the device locale. For example, 15000.5 becomes "15000.50" after the
			// currency label.
			amountText.setText(getString(R.string.lkr) + " " + String.format(Locale.ENGLISH, "%.2f", classified.getMobilePrice()));
			descriptionText.setText(classified.getDescription());
			expiresOnText.setText(getString(R.string.this_classified_expires_on) + " " + CryptoUtils.formatDate(classified.getExpiryDate(), "dd-MM-yyyy"));

			callLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(Intent.ACTION_DIAL);
					// ACTION_DIAL only opens the dialer with the number filled in. It does not
					// place the call.
					intent.setData(Uri.parse("tel:"+ classified.getContact()));
					startActivity(intent);
				}
			});
			chatLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + preferences.getString(AppConstants.COUNTRY_CODE, "") + classified.getContact()));
					startActivity(intent);
				}
			});
			// Only counts above 1 take the plural label, so both 0 and 1 read as, for example, "0
			// view".
			if(classified.getViews() > 1) {
				viewsText.setText(classified.getViews() + " " + getString(R.string.views));
			} else {
				viewsText.setText(classified.getViews() + " " + getString(R.string.view));
			}
			modelText.setText(classified.getMobileModel());
			osText.setText(classified.getMobileOs());
			ramText.setText(classified.getMobileRam());
			storageText.setText(classified.getMobileStorage());
			conditionText.setText(classified.getMobileCondition());

			// Any failure, such as a null image list, ends the loop silently. imageList keeps the
			// entries added so far, and the pager shows only those.
			try {
				for (String s : classified.getImages()) {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("imageName", s);
					imageList.add(jsonObject);
				}
			} catch (Exception e) {

			}
			// Extend appears only for an owner's approved listing that is expired or carries the
			// extend flag. An approved but expired listing therefore shows the expired badge
			// together with the extend button.
			if(isMyListing && classified.getRecordStatus() == 2 && (classified.isExpired() || classified.isShowExtendOption())){
				extendButton.setVisibility(View.VISIBLE);
				extendButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(ClassifiedDetailsActivity.this, ClassifiedsPaymentActivity.class);
						intent.putExtra("EXTEND_DATA", classified);
						// Request code 401 has no handling in onActivityResult beyond the super
						// call.
						startActivityForResult(intent, 401);
					}
				});
			} else {
				extendButton.setVisibility(View.GONE);
			}

			// The count is set after imageList is filled, so it matches the number of pager pages.
			pageIndicator.setCount(imageList.size());
			pageIndicator.setSelected(R.color.app_color_blue);
			pageIndicator.setSelected(0);
			imagePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}

				@Override
				public void onPageSelected(int position) {
					// Keeps the indicator dot in step with swipes, one dot per page position.
					pageIndicator.setSelected(position);
				}
			});

			imageAdapter.setListener(new ImagePagerAdapter.ImagePickerListener() {
				@Override
				public void onImageSelected(JSONObject jsonObject) {

				}

				@Override
				public void onImageOpened(String s) {
					// Opens the zoom screen with whatever string the adapter passes for the
					// clicked page, sent as "ImgUrl".
					startActivity(new Intent(ClassifiedDetailsActivity.this, ZoomImageActivity.class).putExtra("ImgUrl", s));
				}

				@Override
				public void onImageRemoved(int index) {
				}
			});
			// With a limit of 10, up to ten pages on each side stay attached, so swiping back does
			// not rebuild those image views.
			imagePager.setOffscreenPageLimit(10);
			imageAdapter.setEditable(true);
			// The stored access token goes to the adapter for its image requests. An empty string
			// is used when none is saved.
			imageAdapter.setAuthorization(preferences.getString(AppConstants.ACCESS_TOKEN, ""));
			imageAdapter.setImages(imageList);
			imageAdapter.notifyDataSetChanged();
		}

		placeHolderView = findViewById(R.id.drawerView);
		drawerLayout = findViewById(R.id.drawerLayout);
		backButton = findViewById(R.id.btnBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same exit rule as onBackPressed and onBackClicked.
				if(fromDeepLink){
					Intent dashboardIntent = new Intent(ClassifiedDetailsActivity.this, DashboardActivity.class);
					startActivity(dashboardIntent);
				}
				finish();
			}
		});
		unlistButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Id 101 tags this confirmation as the unlist prompt. No member applies, so null
				// is passed.
				showConfirmPopup(getString(R.string.are_you_sure_to_unlist_this_classified), 101, null);

			}
		});

		setupNavigationDrawer(placeHolderView, drawerLayout);
		setKeyboardVisibilityListener(this);

		// Paired with the unregister call in onDestroy. The receiver stays registered while the
		// activity is stopped.
		LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));
		// Must come after the DATA block because it reads classified.
		setupViews();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The loading overlay shown here is hidden only in
	 * onPostClassifiedsUnlistWebJobCompletedEvent, when the job's TextPairA arrives.
	 */
	private void postRefreshEvent() {
		showLoading();
		jobManager.addJobInBackground(new UnlistClassifiedJob(classified.getId()));
	}

	/**
	 * Runs on the main thread. A case-insensitive SUCCESS title returns RESULT_OK to the caller
	 * and closes the screen. Otherwise it shows the body, or the default message when the body is
	 * null, empty or the literal text "null".
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPostClassifiedsUnlistWebJobCompletedEvent(TextPairA result) {
		hideLoading();
		if (result.getTitle().equalsIgnoreCase(AppConstants.SUCCESS)) {
			setResult(RESULT_OK);
			finish();
		} else {
			final String message = ((result.getBody() == null || result.getBody().equalsIgnoreCase("") || result.getBody().equalsIgnoreCase("null")) ? getString(R.string.default_error_message) : result.getBody());
			showErrorDialog(this,null,message,getResources().getString(R.string.ok),null,null,true,0,false,0,false);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Every Throwable from registration is swallowed, including the error EventBus raises when
		// a subscriber is registered twice.
		try {
			EventBus.getDefault()
					.register(this);
		} catch (Throwable ignore) {
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * The fixed fragment tag "app_confirmation_popup" names the dialog in the support
	 * FragmentManager. The id comes back through the ConfirmationListener callbacks.
	 */
	private void showConfirmPopup(String message, int id, Member member) {
		FragmentManager fm = getSupportFragmentManager();
		ConfirmationDialog alert = ConfirmationDialog.newInstance(message, id, member);
		alert.show(fm, "app_confirmation_popup");
	}

	@Override
	public void onBackPressed() {
		// Replaces the default back handling without calling super and follows the same deep-link
		// rule as the back button.
		if(fromDeepLink){
			Intent dashboardIntent = new Intent(ClassifiedDetailsActivity.this,DashboardActivity.class);
			startActivity(dashboardIntent);
		}
		finish();
	}


	@Override
	public void setTabSelected(boolean isSelected) {
		
	}

	@Override
	public void onKeyboardVisibilityChanged(boolean keyboardVisible) {
		
	}

	@Override
	public void onSubmitted(String text, int Id, Serializable object) {
		
	}

	@Override
	public void onPositive(int Id, boolean markFav) {
		
	}

	@Override
	public void onNegative(int Id, boolean all) {
		
	}

	@Override
	public void onBackClicked() {
		if(fromDeepLink){
			startActivity(new Intent(this, DashboardActivity.class));
		}
		finish();
	}

	@Override
	public void onDrawerClicked() {
		// The navigation drawer opens from the right edge.
		drawerLayout.openDrawer(Gravity.RIGHT);
	}

	@Override
	public void onRejected(String text, int Id, Serializable object) {
		// This is the only callback here that acts on the confirmation dialog: it starts the
		// unlist request.
		postRefreshEvent();
	}

	private void setupViews() {
		cartLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		int languageId = preferences.getInt("SELECTED_LANGUAGE", 15);
		// Sets the title again from classified when DATA was present.
		if (classified != null) titleText.setText(classified.getTitle());

		onDetailsLoaded();
	}

	/**
	 * Empty. setupViews calls it last, so an override runs after the views are filled.
	 */
	public void onDetailsLoaded(){}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	public void onNotificationsUpdated() {
		// The stored notifications are split on "\n \n" to count them. For example, "a\n \nb"
		// counts as 2. An empty string is forced to "0" because splitting "" yields one element.
		String in_app_notifications = preferences.getString("in_app_notifications", "");
		String[] notifications = in_app_notifications.split("\n \n");
		String notificationLength = in_app_notifications.length() > 0 ? String.valueOf(notifications.length) : "0";
		if (placeHolderView != null) {
			// Replaces the drawer item at the fixed notification position so the badge shows the
			// new count.
			placeHolderView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
			placeHolderView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, Integer.parseInt(notificationLength)));
		}
	}

	private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int messageType = intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
			// Only ProfileUpdate and AccountInfo payloads produce a banner. Other payloads, and
			// intents without "push_intent_data", are ignored.
			if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
				if(intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate){
					ProfileUpdate profileUpdate = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
					// The banner is built against backButton as its anchor view, takes its text
					// from the payload and gets the blue background before show.
					NotificationHelper.make(backButton,ClassifiedDetailsActivity.this, NotificationHelper.getInstance().DURATION_DEFAULT, profileUpdate.getMessage(), NotificationHelper.TYPE_DEFAULT);
					NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
					NotificationHelper.getInstance().show();
				} else if(intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
					// Same banner flow as the ProfileUpdate branch, with the message taken from
					// AccountInfo.
					AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");
					NotificationHelper.make(backButton,ClassifiedDetailsActivity.this, NotificationHelper.getInstance().DURATION_DEFAULT, accountInfo.getMessage(), NotificationHelper.TYPE_DEFAULT);
					NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
					NotificationHelper.getInstance().show();
				}
			}
		}
	};

}
