/*
 * Shows the marketplace sub-categories for one shop, which arrives as the serializable "DATA"
 * extra, and loads them page by page through a background job whose result comes back as an
 * EventBus event. onCreate binds the views, wires up search, tabs and back, registers a local push
 * receiver, and calls selectTab(2), which resets paging and calls requestCampaignPage for page 0.
 * The result lands in onGetMarketplaceSubCategoriesWebJobCompletedEvent on the main thread, which
 * replaces or appends items in subCategoryAdapter. A scroll listener asks for the next page when
 * the list reaches its bottom. pageIndex, isAppending and isLastPage are shared by the request
 * method, the scroll listener and the result handler, and every reload resets them together.
 */
package com.zenvinix.mobile.activity;

import app.jobs.MarketplaceSubCategoriesJob;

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
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.adapters.CampaignAdapter;
import app.adapters.SectionAdapter;

import app.callback.DrawerNotificationItem;

import app.dialog.CheckBoxDialog;
import app.dialog.DrawerMenuFragment;

import app.events.FlagLabel;
import app.events.NamedNodeList;
import app.events.NamedTagList;

import app.config.AppConstants;

import app.model.AccountInfo;
import app.model.ProfileUpdate;

import notification.NotificationHelper;

import app.cart.IndexItem;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Besides the screen itself, it acts as the drawer, tab, keyboard-visibility and checkbox-dialog
 * listener for the base class and dialogs, though several of those callbacks do nothing here.
 */
public class MarketplaceSubCategoriesActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, BaseActivity.KeyboardVisibilityListener, CheckBoxDialog.CheckBoxDialogListener {
    /**
     * The Tag.
     */
    public static final String TAG = MarketplaceSubCategoriesActivity.class.getSimpleName();

    /**
     * Used only as the anchor view for push notifications; selectTab hides it.
     */
    private RecyclerView earningsRecyclerView;
    private RelativeLayout emptyLayout;
    private PlaceHolderView drawerView;

    private DrawerLayout drawerLayout;
    private LinearLayout backButton;

    private RelativeLayout searchBar;
    private LinearLayout searchCloseButton;
    private LinearLayout searchUnderline;
    private LinearLayout searchIconButton;
    private AutoCompleteTextView searchInput;

    private LinearLayout charitiesTab;
    private LinearLayout campaignsTab;
    private LinearLayout pendingUnderline;
    private LinearLayout registeredUnderline;

    private CustomFontTextView charitiesLabel;
    private CustomFontTextView campaignsLabel;

    private RecyclerView subCategoryRecyclerView;
    private RelativeLayout campaignContainer;
    private CustomFontButton addShopButton;
    private LinearLayout segmentLayout;
    /**
     * Created with the field so the adapter exists before selectTab attaches it and before any
     * result handler fills it.
     */
    private SectionAdapter subCategoryAdapter = new SectionAdapter();
    private CampaignAdapter campaignAdapter;
    private IndexItem shopDetails;
    /**
     * Zero-based page number sent to the job; the scroll listener increments it and the reset
     * paths set it back to 0.
     */
    private int pageIndex;
    /**
     * True while a next-page request is in flight, from the scroll trigger until the result
     * handler clears it. It blocks duplicate scroll requests and tells the handler to append
     * rather than replace.
     */
    private boolean isAppending;
    private boolean isAtBottom = false;
    /**
     * Set once a response shows no more data (a short or empty page, or a failure), which stops
     * further scroll-triggered requests until a reset clears it.
     */
    private boolean isLastPage;
    private int selectedTab = 0;
    private boolean canCreateCampaign = false;
    /**
     * Handles local broadcasts for the NOTIFICATED_RECIEVED action. It reads the
     * "push_intent_data" extra and builds a notification anchored on earningsRecyclerView, with
     * the address of a ProfileUpdate or the account name of an AccountInfo as its text.
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            if (intent.getExtras() != null) {
                if (intent.getSerializableExtra("push_intent_data") != null) {
                    if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                        ProfileUpdate profileUpdate = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                        NotificationHelper.getInstance();
                        NotificationHelper.make(earningsRecyclerView, MarketplaceSubCategoriesActivity.this, NotificationHelper.TYPE_DEFAULT, profileUpdate.getAddress(), NotificationHelper.TYPE_DEFAULT);
                    } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                        AccountInfo bankAccountItem = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                        NotificationHelper.getInstance();
                        NotificationHelper.make(earningsRecyclerView, MarketplaceSubCategoriesActivity.this, NotificationHelper.TYPE_DEFAULT, bankAccountItem
                                .getAccountName(), NotificationHelper.TYPE_DEFAULT);
                    } else {
                        // Any other payload type leaves early, so the shared notification is not
                        // restyled or shown.
                        return;
                    }
                    // Styling and show() come after NotificationHelper.make has prepared the shared
                    // instance's view.
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                }
            }
        }
    };

    /**
     * updates the state of search bar on the screen.
     *
     * @param showSearchBar if it should be visible.
     */
    private void updateSearchBar(boolean showSearchBar) {
        // When showing, focus goes to the input before the keyboard opens, so the keyboard targets
        // the search field.
        if (showSearchBar) {
            this.searchCloseButton.setVisibility(View.VISIBLE);
            this.searchBar.setVisibility(View.VISIBLE);
            this.searchUnderline.setVisibility(View.VISIBLE);
            this.searchInput.requestFocus();
            showSoftKeyboard(this, this.searchInput);
        } else {
            // The text is cleared before hiding, so the next request sends an empty search term.
            // Clearing it also fires the TextWatcher, which hides the close button.
            this.searchInput.setText("");
            this.searchCloseButton.setVisibility(View.GONE);
            this.searchBar.setVisibility(View.GONE);
            this.searchUnderline.setVisibility(View.GONE);
            hideKeyboardFromFocus(this);
        }
    }

    /**
     * method to fetch marketplace sub-categories from server.
     *
     * @param formView if true, no loading indicator is shown after submitting the request.
     * @param page     which page of data to be fetched.
     */
    private void requestCampaignPage(boolean formView, int page) {
        // If requiresNetwork reports true, the job is queued. Otherwise the screen undoes the
        // pending append and shows a no-connection snackbar.
        if (requiresNetwork()) {
            // The job gets the page, the current search text and the shop's id. shopDetails is set
            // only from the "DATA" extra, so this needs the activity to be started with it.
            this.jobManager.addJobInBackground(new MarketplaceSubCategoriesJob(page, this.searchInput.getText().toString(), shopDetails.getId()));
            // Pagination passes isAppending (true) as formView, so appending a page shows no
            // loading overlay; resets and searches pass false and do show one.
            if (!formView) {
                showLoading();
            }
            return;
        }
        hideLoading();
        // Rolls back the increment made by the scroll listener. For example, pageIndex goes to 3,
        // the device is offline, pageIndex returns to 2 and isAppending is cleared, so the next
        // scroll to the bottom retries page 3.
        if (isAppending) {
            isAppending = false;
            pageIndex = page - 1;
        }
        showSnackbar(emptyLayout, getString(R.string.no_internet_connetion));
    }

    /**
     * this method highlights the selected tab, changes the adapter and fetches resource for this tab
     *
     * @param viewId the identifier of select tab.
     */
    private void selectTab(int viewId) {
        // Switching tabs clears all paging state before the first page is requested again.
        selectedTab = viewId;
        isLastPage = false;
        pageIndex = 0;
        isAppending = false;
        preferences.getInt("SELECTED_LANGUAGE", 15);
        // Hides the earnings list and shows the list container. It sets the underline colours and
        // both label colours, and attaches the sub-category adapter with a fresh vertical layout
        // manager.
        this.earningsRecyclerView.setVisibility(View.GONE);
        this.campaignContainer.setVisibility(View.VISIBLE);
        this.pendingUnderline.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        this.registeredUnderline.setBackgroundColor(getResources().getColor(R.color.app_color_blue));
        this.charitiesLabel.setTextColor(getResources().getColor(R.color.colorPrimaryTextPurple));
        this.campaignsLabel.setTextColor(getResources().getColor(R.color.colorPrimaryTextPurple));
        this.subCategoryRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        this.subCategoryRecyclerView.setAdapter(this.subCategoryAdapter);
        // Stays hidden until an eligibility event turns it back on; each tab selection hides it
        // again.
        this.addShopButton.setVisibility(View.GONE);
        // Always loads page 0 with the loading indicator.
        requestCampaignPage(false, pageIndex);
    }

    /**
     * attaches scrolling listener and checks if the user has reached the bottom which should trigger next payload
     */
    private void setupPagination() {
        this.subCategoryRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(1) is false once the list cannot move further down, which
                // means the last row is reached.
                isAtBottom = !(subCategoryRecyclerView).canScrollVertically(1);
                // The check on item count stops an empty list from asking for page 1, and the
                // isAppending check lets only one next-page request run at a time.
                if (isAtBottom && !isLastPage && !isAppending && (subCategoryAdapter).getItemCount() > 0) {
                    isAppending = true;
                    // For example, after page 0 has loaded, reaching the bottom requests page 1.
                    pageIndex = pageIndex + 1;
                    requestCampaignPage(isAppending, pageIndex);
                }
            }
        });
    }

    /**
     * called when back button is clicked.
     */
    @Override
    public void onBackClicked() {
        finish();
    }

    /**
     * called when the drawer menu button is clicked.
     */
    @Override
    public void onDrawerClicked() {
        // The drawer opens from the right edge.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * nothing to do on this screen.
     *
     * @param isPrimary if this tab is selected.
     */
    @Override
    public void setTabSelected(boolean isPrimary) {
    }

    /**
     * callback for keyboard visibility changes; nothing to do on this screen.
     * @param keyboardVisibility for checking if keyboard is visible or not.
     */
    @Override
    public void onKeyboardVisibilityChanged(boolean keyboardVisibility) {
    }

    /**
     * Reads the stored notifications and refreshes the notification item in the drawer.
     */
    @Override
    public void onNotificationsUpdated() {
        String notificationStore = preferences.getString("in_app_notifications", "");
        // Counts the stored notifications by splitting on "\n \n". For example, "a\n \nb" gives 2,
        // and no stored text gives 0.
        int unreadCount = notificationStore.length() > 0 ? notificationStore.split("\n \n").length : 0;
        if (drawerView != null) {
            // Removing and re-adding at the same position swaps the drawer's notification item for
            // one carrying the new count.
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this,8,this,unreadCount));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for request code 301 empties the list and reloads from page 0 with the current
        // search text.
        if (requestCode == 301) {
            isAtBottom = false;
            isLastPage = false;
            pageIndex = 0;
            emptyLayout.setVisibility(View.GONE);
            subCategoryAdapter.setItems(new ArrayList<>());
            subCategoryAdapter.notifyDataSetChanged();
            requestCampaignPage(false, pageIndex);
        }
    }

    /**
     * closes the screen when back is pressed.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.marketplace_subcategory_activity);
        // Without the extra, shopDetails stays null.
        if (getIntent().getSerializableExtra("DATA") != null) {
            shopDetails = (IndexItem) getIntent().getSerializableExtra("DATA");
        }
        this.pendingUnderline = findViewById(R.id.llPendingUnderline);
        this.registeredUnderline = findViewById(R.id.llRegisteredUnderline);
        this.addShopButton = findViewById(R.id.btnAddShop);
        this.subCategoryRecyclerView = findViewById(R.id.rvPrivateCampaigns);
        this.addShopButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the add-shop screen with request code 66.
                startActivityForResult(new Intent(MarketplaceSubCategoriesActivity.this, MarketplaceAddNewShopActivity.class), 66);
            }
        });

        this.charitiesLabel = findViewById(R.id.tvCharities);
        this.campaignsLabel = findViewById(R.id.tvCampaigns);
        this.charitiesTab = findViewById(R.id.llCharitiesBackground);
        this.campaignsTab = findViewById(R.id.llCampaignsBackground);
        this.campaignContainer = findViewById(R.id.rlCampaign);

        this.charitiesTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // selectTab stores the number in selectedTab; the visual setup it performs does
                // not depend on that number.
                selectTab(1);
            }
        });

        this.campaignsTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectTab(2);
            }
        });

        this.searchBar = findViewById(R.id.rlSearchBar);
        this.searchCloseButton = findViewById(R.id.llSearchClose);
        this.searchUnderline = findViewById(R.id.llSearchUnderline);
        this.searchIconButton = findViewById(R.id.llSearchIcon);
        this.searchInput = findViewById(R.id.actvSearch);
        this.emptyLayout = findViewById(R.id.rlEmpty);
        // Hidden until a result handler finds the adapter empty.
        this.emptyLayout.setVisibility(View.GONE);
        this.earningsRecyclerView = findViewById(R.id.earningsRv);
        this.drawerView = findViewById(R.id.drawerView);
        this.drawerLayout = findViewById(R.id.drawerLayout);
        this.backButton = findViewById(R.id.btnBack);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        setupNavigationDrawer(this.drawerView, this.drawerLayout);
        setKeyboardVisibilityListener(this);
        // Starts with search hidden, which also clears any text.
        updateSearchBar(false);

        TextWatcher searchTextWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the close button only while the input holds text. The visibility checks
                // skip redundant updates.
                if (!(searchInput.getText().toString().length() > 0)) {
                    if (searchCloseButton.getVisibility() == View.VISIBLE) {
                        searchCloseButton.setVisibility(View.GONE);
                    }
                } else if (!(searchCloseButton.getVisibility() == View.VISIBLE)) {
                    searchCloseButton.setVisibility(View.VISIBLE);
                }
            }

            public void afterTextChanged(Editable s) {
            }
        };

        this.searchInput.addTextChangedListener(searchTextWatcher);
        this.searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search action empties the list and fetches page 0 with the typed
                // text. Returning false leaves the event unconsumed, so default editor handling
                // still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    isAtBottom = false;
                    isLastPage = false;
                    pageIndex = 0;
                    emptyLayout.setVisibility(View.GONE);
                    subCategoryAdapter.setItems(new ArrayList<>());
                    subCategoryAdapter.notifyDataSetChanged();
                    requestCampaignPage(false, pageIndex);
                }
                return false;
            }
        });

        this.searchCloseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Hiding the bar clears the text first, so the reload that follows fetches the
                // unfiltered first page.
                updateSearchBar(false);
                isLastPage = false;
                pageIndex = 0;
                emptyLayout.setVisibility(View.GONE);
                subCategoryAdapter.setItems(new ArrayList<>());
                subCategoryAdapter.notifyDataSetChanged();
                requestCampaignPage(false, pageIndex);
            }
        });
        this.searchIconButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                updateSearchBar(true);
            }
        });

        // Registered here and unregistered in onDestroy, so push notifications are handled for the
        // activity's whole life, including while it is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver,
                new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

        segmentLayout = findViewById(R.id.llSegment);
        preferences.getBoolean("charities_enabled", false);
        preferences.getBoolean("campaigns_enabled", false);
        // The segment row is hidden and the second tab is loaded at once. The scroll listener is
        // attached afterwards.
        segmentLayout.setVisibility(View.GONE);
        selectTab(2);
        setupPagination();
    }

    @Override
    protected void onDestroy() {
        // Unregistering the receiver pairs with its registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.pushReceiver);
        super.onDestroy();
    }

    /**
     * Runs on the main thread because it changes a view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetCampaignCreationEligibilityWebJobCompletedEvent(FlagLabel event) {
        canCreateCampaign = event.isEnabled();
        // The add-shop button is made visible only when this event reports eligibility; selectTab
        // hides it again.
        addShopButton.setVisibility(canCreateCampaign ? View.VISIBLE : View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetCampaignsWebJobCompletedEvent(NamedTagList event) {
        // Works like the sub-category handler below, but fills campaignAdapter. A page of fewer
        // than 10 items ends paging.
        hideLoading();
        if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (event.getItems() != null && event.getItems().size() > 0) {
                if (event.getItems().size() < 10) {
                    isLastPage = true;
                }
                if (isAppending) {
                    campaignAdapter.addCampaigns(event.getItems());
                } else {
                    campaignAdapter.setCampaigns(event.getItems());
                }
                campaignAdapter.notifyDataSetChanged();
            } else {
                if (!isAppending) {
                    campaignAdapter.setCampaigns(new ArrayList<>());
                }
                campaignAdapter.notifyDataSetChanged();
                isLastPage = true;
            }
        } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            openMaintenance("");
        } else {
            isLastPage = true;
            emptyLayout.setVisibility(View.VISIBLE);
        }
        if (campaignAdapter.getItemCount() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
        }
        isAppending = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMarketplaceSubCategoriesWebJobCompletedEvent(NamedNodeList event) {
        // The loading indicator is dismissed first, since every outcome ends the request.
        hideLoading();
        if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (event.getNodes() != null && event.getNodes().size() > 0) {
                // A page of fewer than 10 nodes is taken as the last one. For example, 7 nodes
                // stop further scroll requests, while 10 allow another.
                if (event.getNodes().size() < 10) {
                    isLastPage = true;
                }
                // While appending, the new page is added after the existing items; otherwise it
                // replaces them, as after a search or a reset to page 0.
                if (isAppending) {
                    subCategoryAdapter.addItems(event.getNodes());
                } else {
                    subCategoryAdapter.setItems(event.getNodes());
                }
                subCategoryAdapter.notifyDataSetChanged();
            } else {
                // An empty page during an append keeps the existing items and only ends paging; an
                // empty first page clears the list.
                if (!isAppending) {
                    subCategoryAdapter.setItems(new ArrayList<>());
                }
                subCategoryAdapter.notifyDataSetChanged();
                isLastPage = true;
            }
        } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            // A temporarily-unavailable response opens the maintenance screen instead of changing
            // the list.
            openMaintenance("");
        } else {
            // Any other status, including a null name, stops paging and shows the empty view.
            isLastPage = true;
            emptyLayout.setVisibility(View.VISIBLE);
        }
        // This final check overrides the branches above, using the adapter's real count. For
        // example, a failed append over 20 loaded items hides the empty view again.
        if (subCategoryAdapter.getItemCount() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
        }
        // Cleared last, so the scroll listener can ask for the next page only after this result is
        // applied.
        isAppending = false;
    }

    /**
     * registers an event bus for objects used in this activity.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Any Throwable is swallowed, such as EventBus's exception when this instance is already
        // registered.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable th) {
        }
    }

    /**
     * unregisters from the event bus.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so job results reach this activity only while it
        // is started.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Checkbox-dialog callbacks need no action on this screen.
     */
    @Override
    public void onPositive(int position, boolean checked) {
    }

    @Override
    public void onNegative(int position, boolean checked) {
    }
}
