/*
 * Manages one campaign's members on two tabs: tab 1 lists pending join requests that can be
 * accepted or rejected, and the other tab lists donors whose admin role can be toggled. List loads
 * go through loadRequests, which queues a background job chosen by selectedTab; the results come
 * back as EventBus events on the main thread and fill the matching adapter. Member actions go from
 * an adapter listener through a ConfirmationDialog into onRejected, which queues an action job; a
 * successful TokenPair result rebuilds the current tab. The fields page, endReached, loadingMore
 * and selectedTab are shared by the tab, search, scroll and result code. EventBus is registered in
 * onStart and unregistered in onStop, while the push receiver lives from onCreate to onDestroy.
 */
package com.zenvinix.mobile.activity;

import app.adapters.CampaignDonorAdapter;
import app.adapters.CampaignJoinRequestAdapter;
import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.dialog.CheckBoxDialog;
import app.dialog.ConfirmationDialog;
import app.dialog.DrawerMenuFragment;
import app.events.ItemListing;
import app.events.LabeledItems;
import app.events.TokenPair;
import app.jobs.AcceptJoinRequestJob;
import app.jobs.AssignCampaignUserJob;
import app.jobs.CampaignDonorsJob;
import app.jobs.CampaignJoinJob;
import app.jobs.CharityAdminJob;
import app.jobs.RejectJoinRequestJob;
import app.jobs.RemoveCampaignDonorJob;
import app.model.AccountInfo;
import app.model.Notification;
import app.model.ProfileUpdate;
import app.model3.Fundraiser;
import app.model3.Member;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import notification.NotificationHelper;

import java.io.Serializable;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Of the dialog callbacks implemented here, only onRejected has a body; the other listener methods
 * are empty.
 */
public class CampaignJoinRequestsActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, BaseActivity.KeyboardVisibilityListener, CheckBoxDialog.CheckBoxDialogListener, ConfirmationDialog.ConfirmationListener {
	public static final String TAG = CampaignJoinRequestsActivity.class.getSimpleName();
	private boolean atBottom = false;
	/**
	 * Zero-based page index sent to the list jobs. It is reset to 0 by a tab switch, a search,
	 * closing the search, and a return with request code 301, and it is incremented only by the
	 * scroll listener.
	 */
	private int page;
	/**
	 * Set when a successful page has fewer than 10 items, is empty, or the load fails. It blocks
	 * further scroll loads until one of the resets clears it.
	 */
	private boolean endReached;
	/**
	 * True while a next-page request is in flight. The result handlers use it to choose between
	 * appending and replacing, and they clear it at the end.
	 */
	private boolean loadingMore;
	
	/**
	 * Tab 1 means join requests and any other value means donors. It picks the job in loadRequests
	 * and the tab that is rebuilt after a successful action.
	 */
	private int selectedTab = 0;
	
	private RecyclerView earningsRecyclerView;
	private RecyclerView privateCampaignsRecyclerView;
	private RelativeLayout emptyView;
	
	private PlaceHolderView drawerPlaceHolderView;
	private DrawerLayout drawerLayout;
	
	private LinearLayout backButton;
	
	private RelativeLayout searchBar;
	private LinearLayout searchCloseButton;
	private LinearLayout searchUnderline;
	private LinearLayout searchIcon;
	private AutoCompleteTextView searchEditText;
	
	private LinearLayout charitiesTabBackground;
	private LinearLayout campaignsTabBackground;
	private CustomFontTextView charitiesTabText;
	private CustomFontTextView campaignsTabText;
	private RelativeLayout campaignLayout;
	
	private CampaignJoinRequestAdapter joinRequestsAdapter;
	private CampaignDonorAdapter donorsAdapter;
	
	/**
	 * Comes either from the "DATA" extra or is built from a notification with only its unique id
	 * set. That id is passed to every list job and action job.
	 */
	private Fundraiser campaignData;
	
	private LinearLayout shareLayout;

	private boolean openedFromNotification = false;
	Notification notificationData;

	@Override
	public void onBackClicked() {
		// When the screen was opened from a notification, the dashboard is started with CLEAR_TOP,
		// which finishes any activities above an existing dashboard in the task, before this
		// screen closes.
		if (openedFromNotification) {
			Intent intent = new Intent(this, DashboardActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		finish();
	}
	
	@Override
	public void onDrawerClicked() {
		drawerLayout.openDrawer(Gravity.RIGHT);
	}

	@Override
	public void setTabSelected(boolean b) {
	
	}
	
	/**
	 * Shows a banner for local broadcasts whose "push_intent_data" payload is a ProfileUpdate or
	 * an AccountInfo. Any other payload type is ignored.
	 */
	private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
			// Broadcasts without extras or without a payload do nothing.
			if (intent.getExtras() == null || intent.getSerializableExtra("push_intent_data") == null) {
				return;
			}
			if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
				ProfileUpdate update = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
				// The banner is anchored to the join-request list view and coloured blue before it
				// is shown.
				NotificationHelper.getInstance().make(earningsRecyclerView,
					CampaignJoinRequestsActivity.this, NotificationHelper.TYPE_DEFAULT,
					update.getMessage(), NotificationHelper.DURATION_DEFAULT);
				NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
				NotificationHelper.getInstance().show();
			} else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
				AccountInfo info = (AccountInfo) intent.getSerializableExtra("push_intent_data");
				NotificationHelper.getInstance().make(earningsRecyclerView,
					CampaignJoinRequestsActivity.this, NotificationHelper.TYPE_DEFAULT,
					info.getMessage(), NotificationHelper.DURATION_DEFAULT);
				NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
				NotificationHelper.getInstance().show();
			}
		}
	};

	@Override
	public void onKeyboardVisibilityChanged(boolean b) {
	
	}

	@Override
	public void onSubmitted(String s, int i, Serializable serializable) {
	
	}

	@Override
	public void onPositive(int i, boolean b) {
	
	}

	@Override
	public void onNegative(int i, boolean b) {
	
	}

	// Confirmed action codes: 1 accept, 2 reject, 3 make admin, 4 remove admin
	@Override
	public void onRejected(String s, int i, Serializable serializable) {
		// The codes come from the showConfirmationDialog calls inside showTab's adapter listeners.
		// Any other code is ignored.
		if (i == 1) {
			acceptJoinRequest((Member) serializable);
		} else if (i == 2) {
			rejectJoinRequest((Member) serializable);
		} else if (i == 4) {
			removeDonorAdmin((Member) serializable);
		} else if (i == 3) {
			makeAdmin((Member) serializable);
		}
	}
	
	private void acceptJoinRequest(Member data) {
		// showLoading runs before the job is queued, and each EventBus handler below calls
		// hideLoading. Accept and reject identify the request by the member's numeric id turned
		// into a string.
		showLoading();
		jobManager.addJobInBackground(new AcceptJoinRequestJob("" + data.getId()));
	}

	private void makeAdmin(Member data) {
		showLoading();
		// Admin changes identify the campaign by its unique id and the member by username, not by
		// numeric id.
		jobManager.addJobInBackground(new CharityAdminJob(campaignData.getUniqueId(), data.getUsername()));
	}
	
	private void rejectJoinRequest(Member data) {
		showLoading();
		jobManager.addJobInBackground(new RejectJoinRequestJob("" + data.getId()));
	}
	
	/**
	 * Called straight from the donor adapter's onReject without a confirmation dialog. It queues a
	 * RemoveCampaignDonorJob.
	 */
	private void setDonorAdmin(Member data) {
		showLoading();
		jobManager.addJobInBackground(new RemoveCampaignDonorJob(campaignData.getUniqueId(), data.getUsername()));
	}
	
	/**
	 * Reached through code 4, which is used when the member is already an admin. It queues an
	 * AssignCampaignUserJob.
	 */
	private void removeDonorAdmin(Member data) {
		showLoading();
		jobManager.addJobInBackground(new AssignCampaignUserJob(campaignData.getUniqueId(), data.getUsername()));
	}

    @Override
	public void onNotificationsUpdated() {
		// Stored notifications are one preference string with entries separated by "\n \n". For
		// example, "a\n \nb\n \nc" counts 3.
		String in_app_notifications = preferences.getString("in_app_notifications", "");
		int notificationCount = 0;
		// The length guard makes an empty string count 0, because "".split returns one empty
		// element.
		if (in_app_notifications.length() > 0) {
			notificationCount = in_app_notifications.split("\n \n").length;
		}
		if (drawerPlaceHolderView != null) {
			// Replaces the drawer item at the fixed notification position so that its count
			// refreshes. This is skipped while the drawer view is not yet bound.
			drawerPlaceHolderView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
			drawerPlaceHolderView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notificationCount));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For request code 301 the join-request list is cleared and reloaded from page 0, whatever
		// the resultCode.
		if (requestCode == 301) {
			atBottom = false;
			endReached = false;
			page = 0;
			
			emptyView.setVisibility(View.GONE);
			joinRequestsAdapter.setDonors(new ArrayList<>());
			joinRequestsAdapter.notifyDataSetChanged();
			loadRequests(false, page);
		}
	}

	@Override
	public void onBackPressed() {
		if (openedFromNotification) {
			Intent intent = new Intent(this, DashboardActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.campaign_join_requests_activity);
		
		// When both extras are present, "DATA" takes precedence.
		if (getIntent().hasExtra("DATA")) {
			campaignData = (Fundraiser) getIntent().getSerializableExtra("DATA");
		} else if (getIntent().hasExtra("NOTIFICATION_DATA")) {
			notificationData = (Notification) getIntent().getSerializableExtra("NOTIFICATION_DATA");
			// This Fundraiser holds only the referenced id, and the list and action jobs need only
			// that id.
			campaignData = new Fundraiser();
			campaignData.setUniqueId(notificationData.getReferenceId());
			openedFromNotification = true;
		}
		
		privateCampaignsRecyclerView = findViewById(R.id.rvPrivateCampaigns);

		shareLayout = findViewById(R.id.llShare);
		shareLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				String description;
				String title;
				// The language preference defaults to 15. A value of 16 uses the _si template and
				// NameSi, 17 uses _ta and NameTa, and every other value uses the _en template and
				// NameEn.
				int language = preferences.getInt("SELECTED_LANGUAGE", 15);
				if (language == 16) {
					// When no template is stored, the fallback "Invite <name> <link>" is used.
					// With the name "Run" and share link L, the text becomes "Invite Run L".
					description = preferences.getString("campaign_user_invite_si", "Invite <name> <link>").replace("<name>", campaignData.getNameSi());
					title = campaignData.getNameSi();
				} else if (language == 17) {
					description = preferences.getString("campaign_user_invite_ta", "Invite <name> <link>").replace("<name>", campaignData.getNameTa());
					title = campaignData.getNameTa();
				} else {
					description = preferences.getString("campaign_user_invite_en", "Invite <name> <link>").replace("<name>", campaignData.getNameEn());
					title = campaignData.getNameEn();
				}
				
				description = description.replace("<link>", campaignData.getShareLink());
				
				share.putExtra(Intent.EXTRA_TEXT, description);
				share.putExtra(Intent.EXTRA_SUBJECT, title);
				// The full invite text is also used as the chooser's title.
				startActivity(Intent.createChooser(share, description));
			}
		});
		
		charitiesTabText = findViewById(R.id.tvCharities);
		campaignsTabText = findViewById(R.id.tvCampaigns);
		
		charitiesTabBackground = findViewById(R.id.llCharitiesBackground);
		campaignsTabBackground = findViewById(R.id.llCampaignsBackground);
		
		campaignLayout = findViewById(R.id.rlCampaign);
		
		charitiesTabBackground.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Tab 1 shows join requests. Tab 2 shows donors, as does any value other than 1 in
				// showTab.
				showTab(1);
			}
		});
		
		campaignsTabBackground.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showTab(2);
			}
		});
		
		searchBar = findViewById(R.id.rlSearchBar);
		searchCloseButton = findViewById(R.id.llSearchClose);
		searchUnderline = findViewById(R.id.llSearchUnderline);
		searchIcon = findViewById(R.id.llSearchIcon);
		searchEditText = findViewById(R.id.actvSearch);
		
		emptyView = findViewById(R.id.rlEmpty);
		emptyView.setVisibility(View.GONE);
		
		earningsRecyclerView = findViewById(R.id.earningsRv);
		
		drawerPlaceHolderView = findViewById(R.id.drawerView);
		drawerLayout = findViewById(R.id.drawerLayout);
		
		backButton = findViewById(R.id.btnBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		
		setupNavigationDrawer(drawerPlaceHolderView, drawerLayout);
		
		setKeyboardVisibilityListener(this);
		// The search starts hidden, and setSearchVisible(false) also clears the text, so the first
		// load sends an empty query.
		setSearchVisible(false);
		
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The close button is shown only while the search text is non-empty.
				if (searchEditText.getText().toString().length() > 0) {
					if (searchCloseButton.getVisibility() != View.VISIBLE) {
						searchCloseButton.setVisibility(View.VISIBLE);
					}
				} else {
					if (searchCloseButton.getVisibility() == View.VISIBLE) {
						searchCloseButton.setVisibility(View.GONE);
					}
				}
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			
			}
		});
		
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The Done action resets paging and reloads with the current text as the query.
				// Returning false lets the default editor handling still run.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					atBottom = false;
					endReached = false;
					page = 0;
					
					emptyView.setVisibility(View.GONE);
					joinRequestsAdapter.setDonors(new ArrayList<>());
					joinRequestsAdapter.notifyDataSetChanged();
					loadRequests(false, page);
				}
				return false;
			}
		});
		
		searchCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The text is cleared before the reload, so the reload is unfiltered.
				setSearchVisible(false);
				
				endReached = false;
				page = 0;
				
				emptyView.setVisibility(View.GONE);
				joinRequestsAdapter.setDonors(new ArrayList<>());
				joinRequestsAdapter.notifyDataSetChanged();
				loadRequests(false, page);
			}
		});
		
		searchIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setSearchVisible(true);
			}
		});
		
		// Registered here and unregistered in onDestroy, so banners are attempted for the
		// activity's whole lifetime and not only while it is visible.
		LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));
		
		// Opening tab 1 builds the join-request adapter and triggers the first page load.
		showTab(1);
		setupPagination();
	}
	
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
		super.onDestroy();
	}
	
	/**
	 * Each call resets paging and builds a new adapter with the current language and access token,
	 * dropping any loaded items, then loads page 0. The tab clicks and a successful member action
	 * both use it.
	 */
	private void showTab(int tab) {
		selectedTab = tab;
		
		endReached = false;
		page = 0;
		loadingMore = false;
		
		int language = preferences.getInt("SELECTED_LANGUAGE", 15);
		if (tab == 1) {
			earningsRecyclerView.setVisibility(View.VISIBLE);
			
			campaignLayout.setVisibility(View.GONE);
			
			charitiesTabBackground.setBackground(getDrawable(R.drawable.history_category_purple_round_button_background));
			charitiesTabText.setTextColor(getResources().getColor(R.color.colorWhite));
			
			campaignsTabBackground.setBackground(getDrawable(R.drawable.history_category_white_round_button_background));
			campaignsTabText.setTextColor(getResources().getColor(R.color.colorPrimaryTextPurple));
			
			earningsRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
			
			joinRequestsAdapter = new CampaignJoinRequestAdapter(this, new ArrayList<>(), language, preferences.getString(AppConstants.ACCESS_TOKEN, ""));
			page = 0;
			joinRequestsAdapter.setListener(new CampaignJoinRequestAdapter.JoinRequestListener() {
				@Override
				public void onReject(Member data) {
					// Reject sends code 2 and accept sends code 1 through the dialog. The user's
					// confirmation then arrives in onRejected.
					showConfirmationDialog(getString(R.string.are_you_sure_to_reject_join_request), 2, data);
				}
				
				@Override
				public void onAccept(Member data) {
					showConfirmationDialog(getString(R.string.are_you_sure_to_accept_join_request), 1, data);
				}
			});
			
			earningsRecyclerView.setAdapter(joinRequestsAdapter);
			
			loadRequests(false, page);
		} else {
			earningsRecyclerView.setVisibility(View.GONE);
			
			campaignLayout.setVisibility(View.VISIBLE);
			
			charitiesTabBackground.setBackground(getDrawable(R.drawable.history_category_white_round_button_background));
			charitiesTabText.setTextColor(getResources().getColor(R.color.colorPrimaryTextPurple));
			
			campaignsTabBackground.setBackground(getDrawable(R.drawable.history_category_purple_round_button_background));
			campaignsTabText.setTextColor(getResources().getColor(R.color.colorWhite));
			
			privateCampaignsRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
			
			donorsAdapter = new CampaignDonorAdapter(this, new ArrayList<>(), language, preferences.getString(AppConstants.ACCESS_TOKEN, ""));
			page = 0;
			donorsAdapter.setListener(new CampaignDonorAdapter.DonorActionListener() {
				@Override
				public void onReject(Member data) {
					// Runs without a confirmation dialog, unlike the other member actions.
					setDonorAdmin(data);
				}
				
				@Override
				public void onAccept(Member data) {
				
				}
				
				@Override
				public void onCharitiesClick(Member data) {
					// The member's current admin flag picks code 4 (remove) or code 3 (make
					// admin).
					if (data.isAdmin()) {
						showConfirmationDialog(getString(R.string.are_you_sure_to_remove_admin), 4, data);
					} else {
						showConfirmationDialog(getString(R.string.are_you_sure_to_make_admin), 3, data);
					}
				}
			});
			
			privateCampaignsRecyclerView.setAdapter(donorsAdapter);
			
			loadRequests(false, page);
		}
	}
	
	private void loadRequests(boolean needsProgress, int page) {
		// Without a network, no job is queued; the loader is hidden and a snackbar is shown
		// instead.
		if (requiresNetwork()) {
			if (selectedTab == 1) {
				// The query is the search box text, which may be empty.
				jobManager.addJobInBackground(new CampaignJoinJob(page, searchEditText.getText().toString(), campaignData.getUniqueId()));
			} else {
				jobManager.addJobInBackground(new CampaignDonorsJob(page, searchEditText.getText().toString(), campaignData.getUniqueId()));
			}
			
			// The loading indicator is shown when needsProgress is false. Only the scroll listener
			// passes true.
			if (!needsProgress) {
				showLoading();
			}
		} else {
			hideLoading();
			showSnackbar(emptyView, getString(R.string.no_internet_connetion));
		}
	}
	
	// Loads the next page of join requests when the list is scrolled to the bottom
	private void setupPagination() {
		earningsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				
				// canScrollVertically(1) is false once the list cannot scroll further down.
				atBottom = !earningsRecyclerView.canScrollVertically(1);
				
				// The item-count check prevents paging before any page has loaded. For example, if
				// page 0 returned 10 items, reaching the bottom requests page 1 with the loader
				// suppressed.
				if (atBottom && !endReached && !loadingMore && joinRequestsAdapter.getItemCount() > 0) {
					loadingMore = true;
					page = page + 1;
					loadRequests(loadingMore, page);
				}
			}
		});
	}
	
	/**
	 * The dialog carries the type code and the member, and both are handed back to onRejected.
	 */
	private void showConfirmationDialog(String message, int type, Member data) {
		FragmentManager fm = getSupportFragmentManager();
		ConfirmationDialog dialog = ConfirmationDialog.newInstance(message, type, data);
		dialog.show(fm, "app_confirmation_popup");
	}
	
	private void setSearchVisible(boolean visible) {
		if (visible) {
			searchCloseButton.setVisibility(View.VISIBLE);
			
			searchBar.setVisibility(View.VISIBLE);
			
			searchUnderline.setVisibility(View.VISIBLE);
			
			// The edit field takes focus before the keyboard is shown, so the keyboard attaches to
			// it.
			searchEditText.requestFocus();
			showSoftKeyboard(CampaignJoinRequestsActivity.this, searchEditText);
		} else {
			// Clearing the text also makes the TextWatcher hide the close button.
			searchEditText.setText("");
			searchCloseButton.setVisibility(View.GONE);
			
			searchBar.setVisibility(View.GONE);
			
			searchUnderline.setVisibility(View.GONE);
			
			hideKeyboardFromFocus(CampaignJoinRequestsActivity.this);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// EventBus throws if this subscriber is already registered, and this catch swallows that
		// and any other failure.
		try {
			EventBus.getDefault().register(this);
		} catch (Throwable ignored) {
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Events posted while the activity is stopped are not delivered here.
		EventBus.getDefault().unregister(this);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGetCampaignDonorsWebJobCompletedEvent(LabeledItems event) {
		hideLoading();

		// The result name is compared with SUCCESS without regard to case.
		if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
			if (event.getItems() != null && event.getItems().size() > 0) {
                // A page of fewer than 10 items marks the last page. For example, 7 items end
                // paging, while 10 items allow another page.
                if(event.getItems().size()<10){
                    endReached = true;
                }
				if(loadingMore){
					donorsAdapter.addDonors(event.getItems());
				} else {
					donorsAdapter.setDonors(event.getItems());
				}
			} else {
				// An empty success clears the list only when it was not a next-page load, so
				// earlier pages stay.
				if (!loadingMore) {
					donorsAdapter.setDonors(new ArrayList<>());
				}
				endReached = true;
			}
			donorsAdapter.notifyDataSetChanged();
		} else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
			// A TEMPORARILY_UNAVAILABLE result opens the maintenance screen and changes no paging
			// state.
			openMaintenance("");
		} else {
			// Any other result stops scroll paging and shows the empty view.
			endReached = true;
			emptyView.setVisibility(View.VISIBLE);
		}

		// This final item count decides the empty view and overrides the visibility set in the
		// branches above.
		if (donorsAdapter.getItemCount() == 0) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}

		// Cleared on every outcome, so the next scroll can request another page unless endReached
		// is set.
		loadingMore = false;
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGetCampaignJoinRequestsWebJobCompletedEvent(ItemListing event) {
		hideLoading();

		if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
			if (event.getItems() != null && event.getItems().size() > 0) {
                if(event.getItems().size()<10){
                    endReached = true;
                }
                if(loadingMore){
					joinRequestsAdapter.addDonors(event.getItems());
				} else {
					joinRequestsAdapter.setDonors(event.getItems());
				}
			} else {
				if (!loadingMore) {
					joinRequestsAdapter.setDonors(new ArrayList<>());
				}
                endReached = true;
			}
			joinRequestsAdapter.notifyDataSetChanged();
		} else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
			openMaintenance("");
		} else {
			endReached = true;
			emptyView.setVisibility(View.VISIBLE);
		}

        // As in the donor handler, the item count has the final say on the empty view.
        if(joinRequestsAdapter.getItemCount()==0){
            emptyView.setVisibility(View.VISIBLE);
        }else{
            emptyView.setVisibility(View.GONE);
        }

        loadingMore = false;
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPostCampaignAcceptRejectWebJobCompletedEvent(TokenPair event) {
		hideLoading();

		// On success the current tab is rebuilt through showTab, which reloads page 0 with a new
		// adapter.
		if (event.getKey().equalsIgnoreCase(AppConstants.SUCCESS)) {
			showTab(selectedTab);
		} else {
			// The error dialog shows the event's value unless it is null, empty or the literal
			// "null"; otherwise it shows the default error message.
			showErrorDialog(CampaignJoinRequestsActivity.this, null,
					(event.getValue() != null && !event.getValue().equalsIgnoreCase("") && !event.getValue().equalsIgnoreCase("null")) ?
							event.getValue() : getString(R.string.default_error_message), getResources().getString(R.string.ok),
					null, null, Boolean.TRUE,
					0, false, 0L, false);
		}
	}
}
