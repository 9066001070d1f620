/*
 * Shows a fundraiser's member lists on two tabs, each filled page by page through background jobs
 * whose results arrive as EventBus events. selectTab resets the shared paging state (currentPage,
 * hasReachedEnd, isLoadingMore), builds a fresh adapter and asks fetchPage for page 0. The scroll
 * listeners then advance currentPage and fetch again when the visible list hits its bottom. Tab 1
 * replies come back as EntryList and tab 2 replies as LabeledItems; each handler appends or
 * replaces items according to isLoadingMore and then clears it. Member actions on tab 2 post one
 * of three jobs, and a successful TokenPair reply reloads the current tab from page 0.
 */
package com.zenvinix.mobile.activity;

import app.adapters.CampaignDonorAdapter;
import app.adapters.LeaderboardAdapter2;
import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.dialog.CheckBoxDialog;
import app.dialog.DrawerMenuFragment;
import app.events.EntryList;
import app.events.LabeledItems;
import app.events.TokenPair;
import app.jobs.AssignCampaignUserJob;
import app.jobs.CampaignDonorsJob;
import app.jobs.CharityAdminJob;
import app.jobs.GetCampaignDonorsJob;
import app.jobs.RemoveCampaignDonorJob;
import app.model.AccountInfo;
import app.model.ProfileUpdate;
import app.model3.Fundraiser;
import app.model3.Member;

import android.view.Gravity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import notification.NotificationHelper;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CampaignAllDonorsActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, BaseActivity.KeyboardVisibilityListener, CheckBoxDialog.CheckBoxDialogListener {
    public static final String TAG = CampaignAllDonorsActivity.class.getSimpleName();

    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private LinearLayout backButton;

    private RelativeLayout searchBar;
    private LinearLayout searchCloseLayout;
    private LinearLayout searchUnderline;
    private LinearLayout searchIconLayout;
    private AutoCompleteTextView searchField;

    private LinearLayout campaignsTabBackground;
    private LinearLayout donorsTabBackground;
    private CustomFontTextView campaignsTabText;
    private CustomFontTextView donorsTabText;
    private RelativeLayout campaignContainer;

    private RecyclerView donorsRecycler;
    private CampaignDonorAdapter donorsAdapter;
    private RelativeLayout emptyStateLayout;
    private RecyclerView campaignsRecycler;
    private LeaderboardAdapter2 campaignsAdapter;
    private boolean isAtBottom = false;
    /**
     * Becomes true once a reply shows there are no further pages; it blocks scroll fetches until
     * selectTab, a search, or a result reload resets it.
     */
    private boolean hasReachedEnd;
    /**
     * True from a scroll-triggered fetch until its reply is handled; the reply handlers use it to
     * choose append over replace.
     */
    private boolean isLoadingMore;
    /**
     * Zero-based page index shared by both tabs; raised before each scroll fetch and lowered again
     * if that fetch cannot be sent.
     */
    private int currentPage;
    private Fundraiser campaignData;
    private LinearLayout shareLayout;

    /**
     * Holds 1 or 2 once onCreate has run; it picks which job fetchPage posts and gates the tab 2
     * scroll listener.
     */
    private int selectedTab = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.campaign_all_donors_activity);

        // The activity expects this extra: sharing, every fetch and every member action read the
        // fundraiser's id, names or share link from campaignData.
        if(getIntent().hasExtra("DATA")){
            campaignData = (Fundraiser) getIntent().getSerializableExtra("DATA");
        }

        donorsRecycler = findViewById(R.id.rvPrivateCampaigns);
        shareLayout = findViewById(R.id.llShare);
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");

                String content = "";
                int selectedLanguage = preferences.getInt("SELECTED_LANGUAGE", 15);

                // 16: Sinhala, 17: Tamil, anything else: English
                if(selectedLanguage == 16){
                    content = preferences.getString("donation_user_invite_si","share text si <name> <link>");
                    content = content.replace("<name>",campaignData.getNameSi());
                } else if (selectedLanguage == 17) {
                    content = preferences.getString("donation_user_invite_ta","share text ta <name> <link>");
                    content = content.replace("<name>",campaignData.getNameTa());
                } else {
                    content = preferences.getString("donation_user_invite_en","share text en <name> <link>");
                    content = content.replace("<name>",campaignData.getNameEn());
                }
                // <link> is filled after the language-specific name, so for a template "Join
                // <name> <link>" both placeholders end up replaced whatever the language.
                content = content.replace("<link>", campaignData.getShareLink());

                share.putExtra(Intent.EXTRA_TEXT, content);

                // The filled text doubles as the chooser title.
                startActivity(Intent.createChooser(share, content));
            }
        });
        donorsTabText = findViewById(R.id.tvCharities);
        campaignsTabText = findViewById(R.id.tvCampaigns);
        campaignsTabBackground = findViewById(R.id.llCharitiesBackground);
        donorsTabBackground = findViewById(R.id.llCampaignsBackground);
        campaignContainer = findViewById(R.id.rlCampaign);
        // Tab 1 shows campaignsRecycler, and tab 2 shows campaignContainer, which holds
        // donorsRecycler.
        campaignsTabBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(1);
            }
        });

        donorsTabBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(2);
            }
        });

        searchBar = findViewById(R.id.rlSearchBar);
        searchCloseLayout = findViewById(R.id.llSearchClose);
        searchUnderline = findViewById(R.id.llSearchUnderline);
        searchIconLayout = findViewById(R.id.llSearchIcon);
        searchField = findViewById(R.id.actvSearch);

        emptyStateLayout = findViewById(R.id.rlEmpty);
        emptyStateLayout.setVisibility(View.GONE);
        campaignsRecycler = findViewById(R.id.earningsRv);

        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        backButton = findViewById(R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setupNavigationDrawer(drawerView, drawerLayout);

        setKeyboardVisibilityListener(CampaignAllDonorsActivity.this);

        setSearchVisible(false);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is toggled only when the text crosses between empty and
                // non-empty; the early returns skip redundant visibility writes on other
                // keystrokes.
                String typed = searchField.getText().toString();
                if(typed.length() > 0){
                    if(searchCloseLayout.getVisibility() == View.VISIBLE){
                        return;
                    } else {
                        searchCloseLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(searchCloseLayout.getVisibility() != View.VISIBLE){
                        return;
                    } else {
                        searchCloseLayout.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done restarts paging from page 0; fetchPage reads the query straight from
                // searchField, so the typed text needs no passing here.
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    hasReachedEnd = false;
                    isAtBottom = false;
                    currentPage = 0;
                    emptyStateLayout.setVisibility(View.GONE);
                    campaignsAdapter.setItems(new ArrayList());
                    campaignsAdapter.notifyDataSetChanged();
                    fetchPage(false, currentPage);
                }
                // Returning false leaves the action unconsumed, so the default Done handling still
                // runs.
                return false;
            }
        });
        searchCloseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the bar empties the field first, so the refetch below runs with an empty
                // query.
                setSearchVisible(false);
                hasReachedEnd = false;
                currentPage = 0;
                emptyStateLayout.setVisibility(View.GONE);
                campaignsAdapter.setItems(new ArrayList());
                campaignsAdapter.notifyDataSetChanged();
                fetchPage(false, currentPage);
            }
        });
        searchIconLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearchVisible(true);
            }
        });

        // This registration is paired with the unregister in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver,
                new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

        // Tab 1 loads first, and its adapter already exists when the scroll listeners are
        // attached.
        selectTab(1);
        setupScrollListener();
    }

    @Override
    public void setTabSelected(boolean selected) {

    }

    @Override
    public void onKeyboardVisibilityChanged(boolean keyboardVisible) {

    }

    @Override
    public void onPositive(int purpose,final boolean donotShowAgain)
    {
    }

    @Override
    public void onNegative(int purpose,final boolean donotShowAgain)
    {
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onDrawerClicked() {
        // Opens the drawer built by setupNavigationDrawer in onCreate from the right edge.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onNotificationsUpdated() {
        // The count is the number of blocks separated by "\n \n"; e.g. "a\n \nb" gives 2. An empty
        // string is handled separately and gives 0, because splitting it would return one element.
        String storedNotificationsString = preferences.getString("in_app_notifications", "");
        int notificationsCount = 0;
        if(storedNotificationsString.length() > 0){
            notificationsCount = storedNotificationsString.split("\n \n").length;
        }

        if(drawerView != null){
            // Swaps the item at the notification slot for a new one carrying the fresh count.
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION,
                    new DrawerNotificationItem(CampaignAllDonorsActivity.this, 8,
                            CampaignAllDonorsActivity.this, notificationsCount));
        }
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // Any result for this request code, whatever its resultCode, clears the tab 1 list and
        // requests page 0 again.
        if(requestCode == 301) {
            hasReachedEnd = false;
            isAtBottom = false;
            currentPage = 0;
            emptyStateLayout.setVisibility(View.GONE);
            campaignsAdapter.setItems(new ArrayList());
            campaignsAdapter.notifyDataSetChanged();
            fetchPage(false, currentPage);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Any error from registering is swallowed, so onStart always completes.
            EventBus.getDefault().register(this);
        } catch (Throwable e) {
        }
    }

    /**
     * Called by the tab buttons, by onCreate and after a successful member action. It resets
     * paging, swaps the tab colours, creates a new adapter for the chosen list (dropping loaded
     * items) and requests page 0. Any value other than 1 takes the tab 2 branch.
     */
    private void selectTab(int tab) {
        selectedTab = tab;
        hasReachedEnd = false;
        currentPage = 0;
        isLoadingMore = false;
        int selectedLanguage = preferences.getInt("SELECTED_LANGUAGE", 15);
        if(tab == 1) {
            campaignsRecycler.setVisibility(View.VISIBLE);
            campaignContainer.setVisibility(View.GONE);
            campaignsTabBackground.setBackground(getDrawable(R.drawable.history_category_purple_round_button_background));
            donorsTabText.setTextColor(getResources().getColor(R.color.colorWhite));
            donorsTabBackground.setBackground(getDrawable(R.drawable.history_category_white_round_button_background));
            campaignsTabText.setTextColor(getResources().getColor(R.color.colorPrimaryTextPurple));

            campaignsRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
            // The adapter is built with the stored language and access token; its listener
            // registers no callbacks, so tab 1 rows trigger no actions here.
            campaignsAdapter = new LeaderboardAdapter2(this, new ArrayList<>(), selectedLanguage,preferences.getString(AppConstants.ACCESS_TOKEN, ""));
            currentPage = 0;
            campaignsAdapter.setListener(new LeaderboardAdapter2.LeaderboardListener() {

            });
            campaignsRecycler.setAdapter(campaignsAdapter);
            fetchPage(false,currentPage);
        } else {
            campaignsRecycler.setVisibility(View.GONE);
            campaignContainer.setVisibility(View.VISIBLE);
            campaignsTabBackground.setBackground(getDrawable(R.drawable.history_category_white_round_button_background));
            donorsTabText.setTextColor(getResources().getColor(R.color.colorPrimaryTextPurple));
            donorsTabBackground.setBackground(getDrawable(R.drawable.history_category_purple_round_button_background));
            campaignsTabText.setTextColor(getResources().getColor(R.color.colorWhite));

            donorsRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
            donorsAdapter = new CampaignDonorAdapter(this, new ArrayList<>(), selectedLanguage,preferences.getString(AppConstants.ACCESS_TOKEN, ""));
            currentPage = 0;
            donorsAdapter.setListener(new CampaignDonorAdapter.DonorActionListener() {
                @Override
                public void onAccept(Member member) {

                }

                @Override
                public void onReject(Member member) {
                    rejectCampaign(member);
                }

                // Admin members get AssignCampaignUserJob and all others get CharityAdminJob; e.g.
                // tapping a non-admin row posts CharityAdminJob with that member's username.
                @Override
                public void onCharitiesClick(Member member) {
                    if(member.isAdmin()){
                        deleteCampaign(member);
                    } else {
                        acceptCampaign(member);
                    }
                }
            });
            donorsRecycler.setAdapter(donorsAdapter);
            fetchPage(false,currentPage);
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        // Once unregistered, job replies posted while the activity is stopped are not delivered to
        // the handlers below.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);

        super.onDestroy();
    }

    /**
     * Shows an in-app banner for pushes whose push_intent_data is a ProfileUpdate (text from
     * getAddress) or an AccountInfo (text from getAccountName). Intents without extras or with
     * other payload types show nothing.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            if(intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                if(intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                    ProfileUpdate profileUpdate = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    // The banner is anchored on campaignsRecycler and recoloured before it is
                    // shown.
                    NotificationHelper.make(campaignsRecycler, CampaignAllDonorsActivity.this, NotificationHelper.TYPE_DEFAULT,
                            profileUpdate.getAddress(), NotificationHelper.TYPE_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(CampaignAllDonorsActivity.this.getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();

                } else if(intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                    AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    NotificationHelper.make(campaignsRecycler, CampaignAllDonorsActivity.this, NotificationHelper.TYPE_DEFAULT,
                            accountInfo.getAccountName(), NotificationHelper.TYPE_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(CampaignAllDonorsActivity.this.getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();

                }
            }
        }
    };

    /**
     * Each member action keeps the loading indicator up until the TokenPair reply handler hides
     * it.
     */
    private void acceptCampaign(Member member) {
        showLoading();
        jobManager.addJobInBackground(new CharityAdminJob(campaignData.getUniqueId(), member.getUsername()));
    }

    /**
     * Reached from onReject; the job targets this fundraiser and the member's username.
     */
    private void rejectCampaign(Member member) {
        showLoading();
        jobManager.addJobInBackground(new RemoveCampaignDonorJob(campaignData.getUniqueId(), member.getUsername()));
    }

    /**
     * Reached from onCharitiesClick for admin members.
     */
    private void deleteCampaign(Member member) {
        showLoading();
        jobManager.addJobInBackground(new AssignCampaignUserJob(campaignData.getUniqueId(), member.getUsername()));
    }

    /**
     * Tab 1 uses GetCampaignDonorsJob (reply: EntryList) and tab 2 uses CampaignDonorsJob (reply:
     * LabeledItems). The isLoadMore argument only decides whether the loading indicator is shown.
     * Only the scroll listeners pass true.
     */
    private void fetchPage(boolean isLoadMore, int nextPage){
        // When requiresNetwork() returns true, the selected tab's job is queued with the page
        // index, the current search text and the fundraiser id.
        if (requiresNetwork()) {

            if(selectedTab == 1) {
                jobManager.addJobInBackground(new GetCampaignDonorsJob(
                        nextPage, searchField.getText().toString(), campaignData.getUniqueId()));
            } else {
                jobManager.addJobInBackground(new CampaignDonorsJob(
                        nextPage, searchField.getText().toString(),campaignData.getUniqueId()));
            }
            // Scroll fetches skip the blocking indicator so the list stays usable while the next
            // page loads.
            if(!isLoadMore) {
                showLoading();
            }
        } else {
            // Without a network no job is posted. A failed scroll fetch steps back its page and
            // clears isLoadingMore, so a later bottom scroll can request it again.
            hideLoading();
            if(isLoadingMore){
                --currentPage;
                isLoadingMore = false;
            }
            showSnackbar(emptyStateLayout, getString(R.string.no_internet_connetion));
        }
    }

    private void setupScrollListener(){
        // Paging is attached to both lists. The donors listener only acts while tab 2 is selected.
        campaignsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(1) is false once the list cannot move further down, that is,
                // at the bottom.
                isAtBottom = !recyclerView.canScrollVertically(1);

                // Example: after page 0 returns 10 items, reaching the bottom sets currentPage to
                // 1 and fetches without the indicator, and the reply is appended. An empty list
                // never pages.
                if(isAtBottom && !hasReachedEnd && !isLoadingMore && campaignsAdapter.getItemCount() > 0){
                    isLoadingMore = true;
                    ++currentPage;
                    fetchPage(isLoadingMore,currentPage);
                }
            }
        });
        donorsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // selectedTab is checked first, so donorsAdapter, which only selectTab(2) creates,
                // is not read before tab 2 is chosen.
                if(selectedTab == 2 && !recyclerView.canScrollVertically(1) && !hasReachedEnd && !isLoadingMore && donorsAdapter.getItemCount() > 0){
                    isLoadingMore = true;
                    ++currentPage;
                    fetchPage(isLoadingMore,currentPage);
                }
            }
        });
    }

    /**
     * Shows or hides the bar, underline and clear button together with the keyboard; hiding also
     * empties the field, which runs onTextChanged.
     */
    private void setSearchVisible(boolean visible){
        if(visible){
            searchCloseLayout.setVisibility(View.VISIBLE);
            searchBar.setVisibility(View.VISIBLE);
            searchUnderline.setVisibility(View.VISIBLE);
            searchField.requestFocus();
            showSoftKeyboard(this, searchField);
        } else {
            searchField.setText("");
            searchCloseLayout.setVisibility(View.GONE);
            searchBar.setVisibility(View.GONE);
            searchUnderline.setVisibility(View.GONE);
            hideKeyboardFromFocus(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetCampaignAllDonorsWebJobCompletedEvent(EntryList entryList){
        hideLoading();
        if (entryList.getName() != null && entryList.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if(entryList.getEntries() != null && entryList.getEntries().size() > 0) {
                if(entryList.getEntries().size() < 10){
                    hasReachedEnd = true;
                }
                // Scroll pages are appended; a page 0 reply replaces the list.
                if(isLoadingMore){
                    campaignsAdapter.addItems(entryList.getEntries());
                } else {
                    campaignsAdapter.setItems(entryList.getEntries());
                }
                campaignsAdapter.notifyDataSetChanged();

            } else {
                // An empty success clears the list only when it was not a later page, so items
                // from earlier pages stay.
                if(!isLoadingMore){
                    campaignsAdapter.setItems(new ArrayList());
                }
                campaignsAdapter.notifyDataSetChanged();
                hasReachedEnd = true;
            }
        } else if (entryList.getName() != null && entryList.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            // A maintenance status opens the maintenance screen and leaves hasReachedEnd
            // unchanged.
            openMaintenance("");
        } else {
            // Any other status, or a null name, stops paging.
            hasReachedEnd = true;
            emptyStateLayout.setVisibility(View.VISIBLE);
        }

        // This final count check decides the empty view and overrides whatever the branches above
        // set.
        if(campaignsAdapter.getItemCount() == 0){
            emptyStateLayout.setVisibility(View.VISIBLE);
        } else {
            emptyStateLayout.setVisibility(View.GONE);
        }
        // Cleared last, so the next bottom scroll can fetch again.
        isLoadingMore = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetCampaignDonorsWebJobCompletedEvent(LabeledItems labeledItems){
        hideLoading();
        if (labeledItems.getName() != null && labeledItems.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if(labeledItems.getItems() != null && labeledItems.getItems().size() > 0) {
                // This uses the same 10-item last-page rule and the same append-or-replace choice
                // as the tab 1 handler.
                if(labeledItems.getItems().size() < 10){
                    hasReachedEnd = true;
                }
                if(isLoadingMore){
                    donorsAdapter.addDonors(labeledItems.getItems());
                } else {
                    donorsAdapter.setDonors(labeledItems.getItems());
                }
                donorsAdapter.notifyDataSetChanged();

            } else {
                if(!isLoadingMore){
                    donorsAdapter.setDonors(new ArrayList());
                }
                donorsAdapter.notifyDataSetChanged();
                hasReachedEnd = true;
            }
        } else if (labeledItems.getName() != null && labeledItems.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            openMaintenance("");
        } else {
            hasReachedEnd = true;
            emptyStateLayout.setVisibility(View.VISIBLE);
        }

        // As in tab 1, the empty view follows the adapter's final count.
        if(donorsAdapter.getItemCount() == 0){
            emptyStateLayout.setVisibility(View.VISIBLE);
        } else {
            emptyStateLayout.setVisibility(View.GONE);
        }
        // Clearing this re-enables scroll paging on tab 2.
        isLoadingMore = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostCampaignAcceptRejectWebJobCompletedEvent(TokenPair tokenPair){
        hideLoading();
        if(tokenPair.getKey().equalsIgnoreCase(AppConstants.SUCCESS)){
            selectTab(selectedTab);
        } else {
            String message = "";
            // The server value is used unless it is null, empty or the text "null", compared
            // ignoring case; e.g. "NULL" falls back to the default message.
            if(tokenPair.getValue() != null && !tokenPair.getValue().equalsIgnoreCase("") && !tokenPair.getValue().equalsIgnoreCase("null")) {
                message = tokenPair.getValue();
            } else {

                message = getString(R.string.default_error_message);
            }
            showErrorDialog(CampaignAllDonorsActivity.this, null, message, getResources().getString(R.string.ok), null, null, true, 0, false, 0,false);
        }
    }
}
