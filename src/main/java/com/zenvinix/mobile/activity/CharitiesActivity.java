/*
 * Shows two lists, charities and campaigns, behind a pair of tabs, and loads each one page by page
 * through background jobs whose results come back as EventBus events. showTab resets the paging
 * state, builds a fresh adapter and calls loadData. The result handlers then either replace or
 * append rows, depending on isLoadingMore, and set noMoreData when a page comes back short or
 * empty. Submitting or closing the search, the charities scroll listener and a return from a
 * detail screen all restart or continue the same shared paging state (pageNumber, isLoadingMore,
 * noMoreData). The EventBus subscription lasts from onStart to onStop, while the push broadcast
 * receiver lasts from onCreate to onDestroy.
 */
package com.zenvinix.mobile.activity;

import app.adapters.CampaignAdapter;
import app.adapters.CharityAdapter;
import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.dialog.CheckBoxDialog;
import app.dialog.DrawerMenuFragment;
import app.events.FlagLabel;
import app.events.NamedBadgeList;
import app.events.NamedTagList;
import app.jobs.CampaignEligibilityJob;
import app.jobs.CampaignsListJob;
import app.jobs.CharitiesJob;
import app.model.AccountInfo;
import app.model.ProfileUpdate;
import app.model3.DonationCampaign;
import app.model3.Fundraiser;

import android.view.Gravity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import notification.NotificationHelper;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the listener for the drawer, tab, keyboard and checkbox-dialog callbacks. The tab,
 * keyboard and dialog callbacks below have empty bodies, so those events change nothing on this
 * screen.
 */
public class CharitiesActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, BaseActivity.KeyboardVisibilityListener, CheckBoxDialog.CheckBoxDialogListener {
    /*
     * TAG
     */
    public static final String TAG = CharitiesActivity.class.getSimpleName();

    /*
     * user interface
     */
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private LinearLayout backButton;
    private RelativeLayout searchBar;
    private LinearLayout searchCloseButton;
    private LinearLayout searchUnderline;
    private LinearLayout searchIcon;
    private AutoCompleteTextView searchInput;

    private RelativeLayout emptyLayout;
    private RecyclerView charitiesRecyclerView, campaignsRecyclerView;
    private LinearLayout charitiesBackground;
    private LinearLayout campaignsBackground;
    private LinearLayout pendingUnderline;
    private LinearLayout registeredUnderline;
    private CustomFontTextView charitiesTab;
    private CustomFontTextView campaignsTab;
    private RelativeLayout campaignsContainer;
    private CustomFontButton addShopButton;

    /*
     * data
     */
    private boolean noMoreData;
    /**
     * True while a next-page request started by the scroll listener is in flight. The result
     * handlers read it to choose between appending and replacing rows, then clear it; the offline
     * path in loadData clears it too.
     */
    private boolean isLoadingMore;
    /**
     * Zero-based page index sent with each list job. It goes back to 0 on every tab switch,
     * search, search close and return from a detail screen, and only the scroll listener
     * increments it.
     */
    private int pageNumber;
    /**
     * Set by the scroll listener when the charities list cannot scroll further down, and reset to
     * false whenever the list is reloaded from page 0.
     */
    private boolean atBottom = false;
    private CharityAdapter charitiesAdapter;
    private CampaignAdapter campaignsAdapter;
    /**
     * 1 selects charities, 2 selects campaigns and 0 selects neither list, in which case loadData
     * queues no job.
     */
    private int selectedTab = 0;
    private LinearLayout segmentLayout;

    /**
     * Starts false, so until the eligibility event arrives, tapping the add button opens the
     * contact link instead of the create screen.
     */
    private boolean canCreateCampaign = false;

    /**
     * Turns pushed ProfileUpdate or AccountInfo payloads into an in-screen banner anchored to the
     * charities list.
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int ptype = intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            // Only the two payload types checked below produce a banner; a missing payload or any
            // other serializable type is ignored.
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                    ProfileUpdate profileUpdate = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance().make(charitiesRecyclerView, CharitiesActivity.this, NotificationHelper.TYPE_DEFAULT, profileUpdate.getMessage(), NotificationHelper.DURATION_DEFAULT);
                    // The background colour is set between make and show, so it applies to the
                    // banner just created before it appears.
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(com.zenvinix.mobile.R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                    AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance().make(charitiesRecyclerView, CharitiesActivity.this, NotificationHelper.TYPE_DEFAULT, accountInfo.getMessage(), NotificationHelper.DURATION_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(com.zenvinix.mobile.R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                }
            }
        }
    };

    /**
     * Sends the list request for the current tab, always with the current search text. Tab 1 asks
     * for charities, tab 2 asks for campaigns and any other tab asks for nothing; both jobs get the
     * page index i. Without a network it hides the loading indicator and shows a snackbar instead,
     * so no job is queued and a pending next-page request is rolled back.
     */
    private void loadData(boolean first, int i) {
        if (requiresNetwork()) {
            if (selectedTab == 1) {
                jobManager.addJobInBackground(new CharitiesJob(i, searchInput.getText().toString()));
            } else if (selectedTab == 2) {
                jobManager.addJobInBackground(new CampaignsListJob(i, searchInput.getText().toString()));
            } else {
                return;
            }
            // A request with first set to true is sent without showing the loading indicator.
            // Only the scroll listener passes true, so a scroll-loaded page shows no indicator.
            if (!first) {
                this.showLoading();
            }
        } else {
            // Rolling back the page index means the next scroll to the bottom asks for the same
            // page again. For example, if page 2 could not be sent offline, pageNumber returns to
            // 1 and the next scroll requests page 2 again.
            if (isLoadingMore) {
                isLoadingMore = false;
                pageNumber--;
            }
            this.hideLoading();
            this.showSnackbar(emptyLayout, this.getString(com.zenvinix.mobile.R.string.no_internet_connetion));
        }
    }


    /**
     * Switches the visible list and restarts paging at page 0 with a newly created, empty adapter,
     * so the rows and click listener of the previous adapter are dropped. Tab 2 also queues the
     * eligibility job whose result sets the add button. Tab 0 hides both lists, and the final
     * loadData call then queues nothing.
     */
    private void showTab(int tab) {
        selectedTab = tab;
        noMoreData = false;
        pageNumber = 0;
        isLoadingMore = false;

        // The language index and access token are read here and passed to the new adapter; 15 is
        // used when no language is stored.
        int selectedlanguage = preferences.getInt("SELECTED_LANGUAGE", 15);
        if (tab == 1) {
            charitiesRecyclerView.setVisibility(View.VISIBLE);
            campaignsContainer.setVisibility(View.GONE);
            pendingUnderline.setBackgroundColor(getResources().getColor(com.zenvinix.mobile.R.color.app_color_blue));
            registeredUnderline.setBackgroundColor(getResources().getColor(com.zenvinix.mobile.R.color.colorWhite));
            charitiesTab.setTextColor(getResources().getColor(com.zenvinix.mobile.R.color.colorPrimaryTextPurple));
            campaignsTab.setTextColor(getResources().getColor(com.zenvinix.mobile.R.color.colorPrimaryTextPurple));
            charitiesRecyclerView.setLayoutManager(new LinearLayoutManager(CharitiesActivity.this, LinearLayoutManager.VERTICAL, false));
            charitiesAdapter = new CharityAdapter(CharitiesActivity.this, new ArrayList<>(), selectedlanguage, preferences.getString(AppConstants.ACCESS_TOKEN, ""));
            pageNumber = 0;
            charitiesAdapter.setListener(new CharityAdapter.CharityClickListener() {
                @Override
                public void onCharityClicked(DonationCampaign badge) {
                    // Both detail screens are started with request code 301, which
                    // onActivityResult matches to reload the current list.
                    startActivityForResult(new Intent(CharitiesActivity.this, CharityDetailsActivity.class).putExtra("DATA", badge), 301);
                }
            });
            charitiesRecyclerView.setAdapter(charitiesAdapter);
        } else if (tab == 2) {
            charitiesRecyclerView.setVisibility(View.GONE);
            campaignsContainer.setVisibility(View.VISIBLE);
            pendingUnderline.setBackgroundColor(getResources().getColor(com.zenvinix.mobile.R.color.colorWhite));
            registeredUnderline.setBackgroundColor(getResources().getColor(com.zenvinix.mobile.R.color.app_color_blue));
            charitiesTab.setTextColor(getResources().getColor(com.zenvinix.mobile.R.color.colorPrimaryTextPurple));
            campaignsTab.setTextColor(getResources().getColor(com.zenvinix.mobile.R.color.colorPrimaryTextPurple));
            campaignsRecyclerView.setLayoutManager(new LinearLayoutManager(CharitiesActivity.this, LinearLayoutManager.VERTICAL, false));
            campaignsAdapter = new CampaignAdapter(CharitiesActivity.this, new ArrayList<>(), selectedlanguage, preferences.getString(AppConstants.ACCESS_TOKEN, ""));
            pageNumber = 0;
            campaignsAdapter.setListener(new CampaignAdapter.CampaignClickListener() {
                @Override
                public void onCampaignClick(Fundraiser badge) {
                    startActivityForResult(new Intent(CharitiesActivity.this, CampaignDetailsActivity.class).putExtra("DATA", badge), 301);
                }
            });
            campaignsRecyclerView.setAdapter(campaignsAdapter);

            // Queued on every switch to tab 2, so the add button state is refreshed each time the
            // campaigns tab is shown.
            jobManager.addJobInBackground(new CampaignEligibilityJob());
        } else {
            campaignsContainer.setVisibility(View.GONE);
            charitiesRecyclerView.setVisibility(View.GONE);
        }

        // Passing false for first shows the loading indicator for this page-0 request.
        loadData(false, pageNumber);
    }

    @Override
    public void setTabSelected(boolean tabSelected) {

    }

    @Override
    public void onKeyboardVisibilityChanged(boolean keyboardVisible) {

    }

    @Override
    public void onPositive(int id, boolean checkBo) {
    }

    @Override
    public void onNegative(int id, boolean checkBox) {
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
        // Unread count is the number of entries separated by a newline, space, newline sequence.
        // For example, "a\n \nb" gives 2. The length check keeps an empty string at 0, because
        // splitting an empty string would yield one element.
        String inAppNotifications = preferences.getString("in_app_notifications", "");
        int unreadNotifications = 0;
        if (inAppNotifications.length() > 0) {
            unreadNotifications = inAppNotifications.split("\n \n").length;
        }
        if (drawerView != null) {
            // The item is removed and re-added at the same position so the drawer shows the new
            // count in place of the old one.
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 0x8, this, unreadNotifications));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return from a detail screen, whatever its resultCode, clears both adapters and
        // reloads page 0 of the current tab.
        if (requestCode == 301) {
            atBottom = false;
            noMoreData = false;
            pageNumber = 0;

            // The empty view is hidden before the reload; the result handler shows it again if the
            // new page leaves the adapter empty.
            emptyLayout.setVisibility(View.GONE);
            if (charitiesAdapter != null) {
                charitiesAdapter.setCharities(new ArrayList<>());
                charitiesAdapter.notifyDataSetChanged();
            }
            if (campaignsAdapter != null) {
                campaignsAdapter.setCampaigns(new ArrayList<>());
                campaignsAdapter.notifyDataSetChanged();
            }
            loadData(false, pageNumber);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(com.zenvinix.mobile.R.layout.charities_activity);

        pendingUnderline = findViewById(com.zenvinix.mobile.R.id.llPendingUnderline);
        registeredUnderline = findViewById(com.zenvinix.mobile.R.id.llRegisteredUnderline);
        addShopButton = findViewById(com.zenvinix.mobile.R.id.btnAddShop);
        campaignsRecyclerView = findViewById(com.zenvinix.mobile.R.id.rvPrivateCampaigns);
        // Initial label set before eligibility is known; the eligibility handler rewrites it when
        // its result arrives.
        addShopButton.setText(getString(com.zenvinix.mobile.R.string.contact_us_to_create_campaign));
        addShopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canCreateCampaign) {
                    startActivityForResult(new Intent(CharitiesActivity.this, CreateNewCampaignActivity.class), 66);
                } else {
                    String supportNo = preferences.getString("ADD_CARD_CONTACT_NUMBER", "");
                    // Builds a view intent for a web link ending in the stored contact number,
                    // which the system hands to whatever app handles that link.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + supportNo));
                    startActivity(i);
                }
            }
        });
        charitiesTab = findViewById(com.zenvinix.mobile.R.id.tvCharities);
        campaignsTab = findViewById(com.zenvinix.mobile.R.id.tvCampaigns);
        charitiesBackground = findViewById(com.zenvinix.mobile.R.id.llCharitiesBackground);
        campaignsBackground = findViewById(com.zenvinix.mobile.R.id.llCampaignsBackground);
        campaignsContainer = findViewById(com.zenvinix.mobile.R.id.rlCampaign);
        charitiesBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(1);
            }
        });

        campaignsBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(2);
            }
        });
        searchBar = findViewById(com.zenvinix.mobile.R.id.rlSearchBar);
        searchCloseButton = findViewById(com.zenvinix.mobile.R.id.llSearchClose);
        searchUnderline = findViewById(com.zenvinix.mobile.R.id.llSearchUnderline);
        searchIcon = findViewById(com.zenvinix.mobile.R.id.llSearchIcon);
        searchInput = findViewById(com.zenvinix.mobile.R.id.actvSearch);


        emptyLayout = findViewById(com.zenvinix.mobile.R.id.rlEmpty);
        emptyLayout.setVisibility(View.GONE);
        charitiesRecyclerView = findViewById(com.zenvinix.mobile.R.id.earningsRv);
        drawerView = findViewById(com.zenvinix.mobile.R.id.drawerView);
        drawerLayout = findViewById(com.zenvinix.mobile.R.id.drawerLayout);

        backButton = findViewById(com.zenvinix.mobile.R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setupNavigationDrawer(drawerView, drawerLayout);
        setKeyboardVisibilityListener(this);

        // Called before the TextWatcher is attached, so clearing the text here does not run the
        // watcher.
        toggleSearch(false);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The watcher changes the close button's visibility only when the text moves
                // between empty and non-empty, and returns early otherwise.
                if (searchInput.getText().toString().length() > 0) {
                    if (searchCloseButton.getVisibility() == View.VISIBLE) {
                        return;
                    }
                    searchCloseButton.setVisibility(View.VISIBLE);
                } else {
                    if (searchCloseButton.getVisibility() != View.VISIBLE) {
                        return;
                    }
                    searchCloseButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Submitting a search restarts at page 0 with the typed text for the current tab.
                // Only the charities adapter is cleared here; the campaigns list is replaced when
                // its page-0 result arrives.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    atBottom = false;
                    noMoreData = false;
                    pageNumber = 0;
                    emptyLayout.setVisibility(View.GONE);
                    if (charitiesAdapter != null) {
                        charitiesAdapter.setCharities(new ArrayList<>());
                        charitiesAdapter.notifyDataSetChanged();
                    }
                    loadData(false, pageNumber);
                }
                // Returning false leaves the action unconsumed, so the keyboard's default handling
                // still runs.
                return false;
            }
        });
        searchCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggleSearch(false) empties the text first, so the loadData call below sends an
                // empty query and the list reloads without the filter.
                toggleSearch(false);
                noMoreData = false;
                pageNumber = 0;
                emptyLayout.setVisibility(View.GONE);
                if (charitiesAdapter != null) {
                    charitiesAdapter.setCharities(new ArrayList<>());
                    charitiesAdapter.notifyDataSetChanged();
                }
                loadData(false, pageNumber);
            }
        });
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSearch(true);
            }
        });
        // Registered once here and removed in onDestroy, so banners can appear even while the
        // EventBus subscription is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));
        segmentLayout = findViewById(com.zenvinix.mobile.R.id.llSegment);
        boolean charity = preferences.getBoolean("charities_enabled", false);
        boolean Campaign = preferences.getBoolean("campaigns_enabled", false);
        // The two stored flags pick the starting tab: both flags show the segment and open
        // charities, one flag opens its own tab with the segment hidden, and neither flag gives
        // tab 0 with nothing loaded.
        if (charity && Campaign) {
            segmentLayout.setVisibility(View.VISIBLE);
            showTab(1);
        } else {
            segmentLayout.setVisibility(View.GONE);
            if (charity) {
                showTab(1);
            } else {
                showTab((Campaign ? 2 : 0));
            }
        }
        // Attached after the first showTab call, and only to the charities list; the campaigns
        // list has no scroll listener.
        setupScrollListener();
    }


    /**
     * Pages the charities list. When a scroll leaves the list unable to move further down, and
     * more data may exist, no page is in flight and the list has rows, it requests the next page.
     * For example, with pageNumber 0 and 10 rows, reaching the bottom sets isLoadingMore, raises
     * pageNumber to 1 and calls loadData(true, 1), which queues page 1 without the loading
     * indicator.
     */
    private void setupScrollListener() {
        charitiesRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                atBottom = !charitiesRecyclerView.canScrollVertically(1);
                // The item-count check stops an empty list, which is always at its bottom, from
                // requesting pages.
                if (atBottom && !noMoreData && !isLoadingMore && charitiesAdapter.getItemCount() > 0) {
                    isLoadingMore = true;
                    pageNumber++;
                    loadData(isLoadingMore, pageNumber);

                }
            }
        });
    }

    /**
     * Showing the search bar focuses the input and opens the keyboard. Hiding it also clears the
     * typed text, which later loadData calls then send as the query.
     */
    private void toggleSearch(boolean visible) {
        if (visible) {
            searchCloseButton.setVisibility(View.VISIBLE);
            searchBar.setVisibility(View.VISIBLE);
            searchUnderline.setVisibility(View.VISIBLE);
            searchInput.requestFocus();
            showSoftKeyboard(this, searchInput);
        } else {
            searchInput.setText("");
            searchCloseButton.setVisibility(View.GONE);
            searchBar.setVisibility(View.GONE);
            searchUnderline.setVisibility(View.GONE);
            hideKeyboardFromFocus(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        super.onDestroy();
    }

    /*
     * WebJobs handling
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetCampaignCreationEligibilityWebJobCompletedEvent(FlagLabel result) {
        // Delivered on the main thread. The add button becomes visible only after this result
        // arrives, and its label and click target both follow result.isEnabled().
        canCreateCampaign = result.isEnabled();
        addShopButton.setVisibility(View.VISIBLE);
        addShopButton.setText(canCreateCampaign ? getString(com.zenvinix.mobile.R.string.create_new_campaign) : getString(com.zenvinix.mobile.R.string.contact_us_to_create_campaign));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetCampaignsWebJobCompletedEvent(NamedTagList result) {
        // Handles a campaigns page. A non-success name opens maintenance in the
        // temporarily-unavailable case and otherwise stops paging. A success with no items clears
        // the list unless a next page was being loaded. A success with items appends them while
        // paging and replaces the list otherwise.
        hideLoading();
        if (result.getName() == null || !result.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (result.getName() != null && result.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                openMaintenance("");
            } else {
                noMoreData = true;
                emptyLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (result.getItems() == null || result.getItems().size() <= 0) {
                if (!isLoadingMore) {
                    campaignsAdapter.setCampaigns(new ArrayList<>());
                }
                campaignsAdapter.notifyDataSetChanged();
                noMoreData = true;
            } else {
                // A page shorter than 10 items is treated as the last one. For example, 7 items
                // sets noMoreData so no later page is requested, while exactly 10 leaves paging
                // open and the next page may come back empty.
                if (result.getItems().size() < 10) noMoreData = true;
                if (isLoadingMore) {
                    campaignsAdapter.addCampaigns(result.getItems());
                } else {
                    campaignsAdapter.setCampaigns(result.getItems());
                }
                campaignsAdapter.notifyDataSetChanged();
            }
        }

        // The empty view is decided from the adapter count after all branches, so a failed request
        // on a list that already has rows ends with the empty view hidden again.
        if (campaignsAdapter.getItemCount() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
        }
        // Cleared last so the append-or-replace choice above still sees the flag that belonged to
        // this request.
        isLoadingMore = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMyEarningsWebJobCompletedEvent(NamedBadgeList result) {
        // Follows the same flow as the campaigns handler for the charities list, whose rows arrive
        // in getBadges. The scroll listener's next-page requests end up here.
        hideLoading();
        if (result.getName() == null || !result.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (result.getName() != null && result.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                openMaintenance("");
            } else {
                noMoreData = true;
                emptyLayout.setVisibility(View.VISIBLE);
            }
        } else {
            // An empty page received while paging keeps the rows already shown and only ends
            // further paging.
            if (result.getBadges() == null || result.getBadges().size() <= 0) {
                if (!isLoadingMore) {
                    charitiesAdapter.setCharities(new ArrayList<>());
                }
                charitiesAdapter.notifyDataSetChanged();
                noMoreData = true;
            } else {
                // Same 10-item threshold as campaigns: a page of 4 ends paging, and a page of 10
                // lets the next scroll request one more.
                if (result.getBadges().size() < 10) noMoreData = true;
                if (isLoadingMore) {
                    charitiesAdapter.addCharities(result.getBadges());
                } else {
                    charitiesAdapter.setCharities(result.getBadges());
                }
                charitiesAdapter.notifyDataSetChanged();
            }
        }

        if (charitiesAdapter.getItemCount() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
        }
        // Reset after the rows are applied, which lets the scroll listener start another page
        // request.
        isLoadingMore = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // register is wrapped so that any Throwable it raises, such as for an already registered
        // subscriber, is swallowed and onStart completes.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // After this, job results posted while the screen is stopped are not delivered to this
        // activity.
        EventBus.getDefault().unregister(this);
    }
}
