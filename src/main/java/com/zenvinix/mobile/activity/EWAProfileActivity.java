/*
 * Shows one employee's profile details, company logo and selfie, and a list of history entries,
 * and lets the viewer activate or deactivate that employee. Details come from the launching
 * intent's "DATA" extra or, when absent, from a background job. Every job result comes back as an
 * EventBus event handled on the main thread, and only between onStart and onStop, when the
 * activity is registered. showEmployeeDetails fills the views, picks which action button shows,
 * loads both images with the stored access token, and then requests the first history page.
 * Deactivation first opens a reason picker, and the deactivate job is queued only after a reason
 * comes back.
 */
package com.zenvinix.mobile.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import app.adapters.EwaHistoryAdapter;
import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.dialog.DrawerMenuFragment;
import app.dialog.ImageCaptureMethodDialog;
import app.dialog.LoanImageGuideDialog;
import app.events.KeyValuePair;
import app.events.PageSection;
import app.events.TargetedName;
import app.events.TitledPair2;
import app.events.WordList;
import app.jobs.EwaActivateJob;
import app.jobs.EwaDeactivateJob;
import app.jobs.EwaEmployeeHistoryJob;
import app.jobs.EwaUserDetailsJob;
import app.jobs.FetchEwaHistoryJob;
import app.ewa.model.ChoiceOption;
import app.data.EmployeeInfo;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.activity.pharmacy.ZoomImageActivity;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EWAProfileActivity extends BaseActivity implements
		DrawerMenuFragment.DrawerListener,
		BaseActivity.TabSelectionListener,
		ImageCaptureMethodDialog.ImageSourceListener,
		LoanImageGuideDialog.LoanImageGuideListener,
		BaseActivity.KeyboardVisibilityListener {

    private static final String TAG = EWAProfileActivity.class.getSimpleName();
    /**
     * When true, leaving the screen starts DashboardActivity; otherwise it returns RESULT_OK to
     * the caller.
     */
    private boolean fromSplash = false;
    private DrawerMenuFragment drawerMenuFragment;
	private PlaceHolderView drawerPlaceholderView;
	private DrawerLayout drawerLayout;
	private CustomFontTextView fullNameTextView;
	private CustomFontTextView emailTextView;
	private CustomFontTextView nicTextView;
	private CustomFontTextView employeeIdTextView;
	private CustomFontTextView bankAccountTextView;
	private CustomFontTextView monthlySalaryTextView;
	private CustomFontTextView eligibleAmountTextView;

	private AppCompatImageView profileImageView;
	private AppCompatImageView logoImageView;
	private CustomFontButton deactivateButton;
	private CustomFontButton activateButton;

	private RecyclerView historyRecyclerView;
	private EwaHistoryAdapter historyAdapter;
	/**
	 * Page number passed to the history jobs; onCreate's chain of calls sends 0 with the first
	 * request.
	 */
	private int page = 0;
	/**
	 * Set once a received history page is short or empty.
	 */
	private boolean endReached;
	/**
	 * Decides whether a received history page is appended (true) or replaces the list (false).
	 */
	private boolean loadingMore = false;

	/**
	 * True hides both action buttons and selects FetchEwaHistoryJob instead of the username-based
	 * history job.
	 */
	private boolean isOwnProfile = false;

	/**
	 * Activate, deactivate and other-user history all read getUser() from this, so those paths
	 * need it set by the intent or by the details event.
	 */
	private EmployeeInfo employeeInfo;

	@Override
    public void onNotificationsUpdated() {
        SharedPreferences settings = preferences;
		String notificationList = settings.getString("in_app_notifications",
				"");
		int notificationCount = 0;
		// Stored notifications are separated by "\n \n", so "a\n \nb" counts 2; an empty string is
		// kept at 0, because splitting it would yield one element.
		if (notificationList.length() > 0) {
			notificationCount = notificationList.split("\n \n").length;
		}
		if(drawerPlaceholderView != null) {
			// Removing before adding keeps a single drawer item at that slot, now carrying the new
			// count.
			drawerPlaceholderView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
			drawerPlaceholderView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(EWAProfileActivity.this, 8, EWAProfileActivity.this, notificationCount));
		}
    }
	@Override
	public void onGallerySelected() {

	}

	@Override
	public void onCameraSelected() {

	}

	@Override
	public void onProceed() {
		// Starts the image picker with request code 102, crop enabled, a compress value of 1024
		// and results capped at 1080x1080; this class's onActivityResult only defers to super.
		com.github.dhaval2404.imagepicker.ImagePicker.Companion.with(this).compress(1024).crop().maxResultSize(1080, 1080).start(102);
	}

	@Override
	public void onCancel() {
		hideKeyboardFromFocus(this);
	}

	@Override
	public void onKeyboardVisibilityChanged(boolean visible) {

	}

	@Override
    public void onDrawerClicked() {
        // Opens the drawer from the right edge.
        drawerLayout.openDrawer(Gravity.RIGHT);

	}

	@Override
	public void setTabSelected(boolean value) {

	}

	@Override
	public void onBackClicked() {
		// Same exit rule as onBackPressed, so the toolbar back button and the system back key
		// behave alike.
		if(fromSplash) {
            startActivity(new Intent(this, DashboardActivity.class));
        } else {
			setResult(RESULT_OK);
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		if(fromSplash) {
            startActivity(new Intent(this, DashboardActivity.class));
        } else {
            setResult(RESULT_OK);
        }
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ewa_profile_activity);
		// Each extra is read only if present, so missing extras leave the field defaults in place.
		if(getIntent().hasExtra("fromSplash")) {
			fromSplash = getIntent().getBooleanExtra("fromSplash", false);
		}
		if(getIntent().hasExtra("DATA")) {
			employeeInfo = (EmployeeInfo) getIntent().getSerializableExtra("DATA");
		}
		if(getIntent().hasExtra("OWN_PROFILE")){
			isOwnProfile = getIntent().getBooleanExtra("OWN_PROFILE", false);
		}
		logoImageView = findViewById(R.id.ivLogo);
		activateButton = findViewById(R.id.btnActivate);
		deactivateButton = findViewById(R.id.btnDeactivate);
		eligibleAmountTextView = findViewById(R.id.tvEligibleAmount);
		monthlySalaryTextView = findViewById(R.id.tvMonthlySalary);
		bankAccountTextView = findViewById(R.id.tvBankAccountDetails);
		profileImageView = findViewById(R.id.ivProfileImage);

		drawerPlaceholderView = findViewById(R.id.drawerView);
		drawerLayout = findViewById(R.id.drawerLayout);

		fullNameTextView = findViewById(R.id.tvFullName);
		emailTextView = findViewById(R.id.tvEmail);
		nicTextView = findViewById(R.id.tvNIC);
		employeeIdTextView = findViewById(R.id.tvEmployeeId);

		activateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The loading indicator stays up until onPostEWAActivateUserWebJobCompletedEvent
				// hides it.
				showLoading();
				jobManager.addJobInBackground(new EwaActivateJob(employeeInfo.getUser().getEmployeeId()));
			}
		});

		deactivateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No job runs here; onDeactivateReasonResult queues it only if the picker returns
				// OK with a reason.
				Intent intent = new Intent(EWAProfileActivity.this, EWAEmployerDeactivateReasonsActivity.class);
				deactivateReasonLauncher.launch(intent);
			}
		});


		// Passing false to replaceFragment keeps the drawer fragment off the back stack.
		drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
		replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
		setupNavigationDrawer(drawerPlaceholderView, drawerLayout);
		hideKeyboardFromFocus(this);
		setKeyboardVisibilityListener(this);

		// The adapter must exist before showEmployeeDetails runs, because that method ends by
		// fetching history and the history events write into the adapter.
		setupHistoryList();
		if(employeeInfo == null) {
			// No employee passed in, so details are fetched and shown later by
			// onGetEWAUserDetailsWebJobCompletedEvent.
			loadUserDetails();
		} else {
			showEmployeeDetails(employeeInfo);
		}
	}

	private void fetchHistory(int page){
		showLoading();
		// Own profile uses the page-only job, while another employee's history is requested by
		// that user's username.
		if(isOwnProfile) {
			jobManager.addJobInBackground(new FetchEwaHistoryJob(page));
		} else{
			jobManager.addJobInBackground(new EwaEmployeeHistoryJob(page, employeeInfo.getUser().getUsername()));
		}
	}

	private void loadUserDetails(){
		showLoading();
		jobManager.addJobInBackground(new EwaUserDetailsJob());
	}

	/**
	 * Registered as a field initializer so registration happens before the activity starts, as
	 * registerForActivityResult requires.
	 */
	ActivityResultLauncher<Intent> deactivateReasonLauncher = registerForActivityResult(new StartActivityForResult(), result -> onDeactivateReasonResult(result));

	private void onDeactivateReasonResult(ActivityResult result){
		if (result.getResultCode() == RESULT_OK) {
			// A cancelled picker, or an OK result without a "DATA" extra, does nothing and leaves
			// no loading indicator showing.
			if (result.getData().hasExtra("DATA")) {
				ChoiceOption choiceOption = (ChoiceOption) result.getData().getSerializableExtra("DATA");
				showLoading();
				jobManager.addJobInBackground(new EwaDeactivateJob(employeeInfo.getUser().getEmployeeId(), choiceOption.getReason()));
			}
		}
	}
	/**
	 * Only when the flag is true is the transaction added to the back stack, with the entry
	 * named by the tag. Exceptions from the commit are printed and otherwise ignored.
	 */
	private void replaceFragment(Fragment fragment, int containerId, boolean replace, String tag) {
		try {
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(containerId, fragment);
			if (replace) {
				fragmentTransaction.addToBackStack(tag);
			}
			fragmentTransaction.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showEmployeeDetails(EmployeeInfo employeeInfo){
		// For another employee, recordStatus 2 shows only Deactivate and any other value shows
		// only Activate; on one's own profile neither shows.
		if(!isOwnProfile) {
			if (employeeInfo.getRecordStatus() == 2) {
				activateButton.setVisibility(View.GONE);
				deactivateButton.setVisibility(View.VISIBLE);
			} else {
				activateButton.setVisibility(View.VISIBLE);
				deactivateButton.setVisibility(View.GONE);
			}
		} else {
			activateButton.setVisibility(View.GONE);
			deactivateButton.setVisibility(View.GONE);
		}
		fullNameTextView.setText(employeeInfo.getFullName());
		emailTextView.setText(employeeInfo.getEmail());
		nicTextView.setText(employeeInfo.getNic());
		employeeIdTextView.setText(employeeInfo.getEmpId());
		// A missing bank leaves only the separator, e.g. " - 12345" instead of "BankName - 12345".
		bankAccountTextView.setText((employeeInfo.getBank() != null ? employeeInfo.getBank().getBankName() : "")+" - "+employeeInfo.getAccountNumber());
		// The currency string prefixes a two-decimal amount, e.g. 50000 becomes "<lkr> 50000.00".
		monthlySalaryTextView.setText(String.format(getString(R.string.lkr) + " %.2f", employeeInfo.getMonthlySalary()));
		eligibleAmountTextView.setText(String.format(getString(R.string.lkr) + " %.2f", employeeInfo.getEligibleAmount()));
		// getSelfieImage must be non-null here; an empty value or the literal text "null" hides
		// the image view instead.
		if(employeeInfo.getSelfieImage().length() > 0 && !employeeInfo.getSelfieImage().equalsIgnoreCase("null")) {
			profileImageView.setVisibility(View.VISIBLE);
			// Selfies are fetched from the "ewa-images/" folder under the profile-image path,
			// unlike the company logo below.
			String imageUrl = AppConstants.BASE_URL + AppConstants.GET_PROFILE_IMAGE + "ewa-images/" + employeeInfo.getSelfieImage();
			Log.d(TAG, "user image url: " + imageUrl);
			// The access token from preferences is sent as the authorization header, with an empty
			// string if none is stored.
			GlideUrl requestHeadersGlideUrl = new GlideUrl(imageUrl,
					new LazyHeaders.Builder().addHeader(AppConstants.AUTHORIZATION, preferences.getString(AppConstants.ACCESS_TOKEN, ""))
							.build());

			// A spinning progress drawable serves as placeholder until Glide finishes loading.
			CircularProgressDrawable placeHolderProgressDrawable = new CircularProgressDrawable(this);
			placeHolderProgressDrawable.setStrokeWidth(8f);
			placeHolderProgressDrawable.setCenterRadius(10f);
			placeHolderProgressDrawable.start();
			Glide.with(this)
					.load(requestHeadersGlideUrl)
					.apply(new RequestOptions()
							.placeholder(placeHolderProgressDrawable)).into(profileImageView);
			// Tapping passes the same URL to ZoomImageActivity.
			profileImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(EWAProfileActivity.this, ZoomImageActivity.class)
							.putExtra("ImgUrl",imageUrl));
				}
			});
		} else {
			profileImageView.setVisibility(View.GONE);
		}
		// A logo file name that is null or empty, or a missing company, falls back to the bundled
		// default image.
		if(employeeInfo.getEwaCompany() != null && employeeInfo.getEwaCompany().getLogoImage() != null && !employeeInfo.getEwaCompany().getLogoImage().equalsIgnoreCase("")){
			String url = AppConstants.BASE_URL+AppConstants.GET_PROFILE_IMAGE+employeeInfo.getEwaCompany().getLogoImage();
			Log.d(TAG, "url: " + url);

			GlideUrl requestHeadersGlideUrl = new GlideUrl(url,
					new LazyHeaders.Builder().addHeader(AppConstants.AUTHORIZATION, preferences.getString(AppConstants.ACCESS_TOKEN, ""))
							.build());

			CircularProgressDrawable placeHolderProgressDrawable = new CircularProgressDrawable(this);
			placeHolderProgressDrawable.setStrokeWidth(8f);
			placeHolderProgressDrawable.setCenterRadius(10f);
			placeHolderProgressDrawable.start();
			Glide.with(this)
					.load(requestHeadersGlideUrl)
					.apply(new RequestOptions()
							.placeholder(placeHolderProgressDrawable)).into(logoImageView);
		} else {
			logoImageView.setVisibility(View.VISIBLE);
			logoImageView.setImageDrawable(getResources().getDrawable(R.drawable.default_product_image));
		}
		// Runs on every call, so each details event also queues a fresh history request.
		fetchHistory(page);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetEWAEmployeeHistoryWebJobCompletedEvent(PageSection pageSection){
		hideLoading();
		if(pageSection.getTitle().equalsIgnoreCase(AppConstants.SUCCESS)) {
			// An empty or null page clears the list and marks the end, instead of keeping earlier
			// entries.
			if (pageSection.getPages() != null && pageSection.getPages().size() > 0) {
				// a page with fewer than 10 entries is the last one
				if (pageSection.getPages().size() < 10) {
					endReached = true;
				}
				if (loadingMore){
					historyAdapter.addItems(pageSection.getPages());
				} else {
					historyAdapter.setItems(pageSection.getPages());
				}
				historyAdapter.notifyDataSetChanged();
			} else {
				historyAdapter.setItems(new ArrayList<>());
				historyAdapter.notifyDataSetChanged();
				endReached = true;
			}
		} else {
			// Any non-success title shows the generic error, whatever the event carries.
			showErrorDialog(EWAProfileActivity.this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
		}
    }

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGetEWAUserDetailsWebJobCompletedEvent(TargetedName targetedName){
		hideLoading();
		// A failed details event only hides loading, leaving the screen without details.
		if(targetedName.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
			employeeInfo = targetedName.getTarget();
			showEmployeeDetails(employeeInfo);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetEWAEmployeeHistoryForUsernameWebJobCompletedEvent(WordList wordList){
		hideLoading();
		// Mirrors the PageSection handler, for the username-based history result.
		if(wordList.getWord().equalsIgnoreCase(AppConstants.SUCCESS)) {
			if (wordList.getItems() != null && wordList.getItems().size() > 0) {
				// a page with fewer than 10 entries is the last one
				if (wordList.getItems().size() < 10) {
					endReached = true;
				}
				if (loadingMore) {
					historyAdapter.addItems(wordList.getItems());
				} else {
					historyAdapter.setItems(wordList.getItems());
				}
				historyAdapter.notifyDataSetChanged();
			} else {
				historyAdapter.setItems(new ArrayList<>());
				historyAdapter.notifyDataSetChanged();
				endReached = true;
			}
		} else {
			showErrorDialog(EWAProfileActivity.this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
		}
    }

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPostEWAActivateUserWebJobCompletedEvent(TitledPair2 titledPair2){
		hideLoading();
		if(titledPair2.getTitle().equalsIgnoreCase(AppConstants.SUCCESS)) {
			// Success moves to the result screen and closes this one.
			navigateToPaymentResult(true, "", "", "", false, null);
		} else {
			// The server message is shown unless it is null, empty or the text "null", in which
			// case the generic message is used.
			if (titledPair2.getBody() != null && !titledPair2.getBody().equalsIgnoreCase("") && !titledPair2.getBody().equalsIgnoreCase("null")) {
				showErrorDialog(EWAProfileActivity.this, null, titledPair2.getBody(), getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
			} else {
				showErrorDialog(EWAProfileActivity.this, null, getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
			}
		}
	}


	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPostEWARejectWebJobCompletedEvent(KeyValuePair keyValuePair){
		hideLoading();
		if(keyValuePair.getKey().equalsIgnoreCase(AppConstants.SUCCESS)) {
			// Successful deactivation returns RESULT_OK to the caller and closes.
			setResult(RESULT_OK);
			finish();
		} else {
			// Uses the same fallback rule as the activate handler: value text if meaningful,
			// otherwise the generic message.
			showErrorDialog(EWAProfileActivity.this, null, keyValuePair.getValue() != null && !keyValuePair.getValue().equalsIgnoreCase("") && !keyValuePair.getValue().equalsIgnoreCase("null") ? keyValuePair.getValue() : getString(R.string.default_error_message), getResources().getString(R.string.ok), null, null, true, 0, false, 0, false);
		}
	}

    private void setupHistoryList(){
		historyRecyclerView = findViewById(R.id.rvHistory);
		historyRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		// The adapter gets the saved language setting, defaulting to 15 when none is stored.
		historyAdapter = new EwaHistoryAdapter(this, preferences.getInt("SELECTED_LANGUAGE", 15));
		// The listener is an empty anonymous implementation, so item callbacks need no handling
		// here.
		historyAdapter.setListener(new EwaHistoryAdapter.EwaHistoryListener() {});
		historyRecyclerView.setAdapter(historyAdapter);
	}

	private void navigateToPaymentResult(boolean success, String transactionId, String accountOrMobileNumber, String amount, boolean shouldSaveNumber, Object selectedProduct) {
		// Both "action" and "productType" are "-2014" and goBackToDashboard is true; transactionId
		// is always sent empty.
		Intent intent = new Intent(EWAProfileActivity.this, PaymentResultActivity.class);
		intent.putExtra("SUCCESS", success);
		intent.putExtra("action", "-2014");
		intent.putExtra("transactionId", "");
		intent.putExtra("accountOrMobileNumber", accountOrMobileNumber);
		intent.putExtra("productType", "-2014");
		intent.putExtra("shouldSaveContact", shouldSaveNumber);
		intent.putExtra("goBackToDashboard", true);
		// Since finish() follows immediately, request code 65's result never comes back to this
		// activity.
		startActivityForResult(intent, 65);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Exceptions from register, such as double registration, are swallowed; unregistering in
		// onStop means events arriving while stopped are not delivered here.
		try {
			EventBus.getDefault().register(this);
		} catch (Throwable ex) {

		}
	}

	@Override
	public void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}
}
