/*
 * Shows a list of classified categories and opens the matching "post new" screen when the user
 * picks one. Each fetch queues a GetClassifiedsCategoriesJob with a page number and the current
 * search text. The results come back as a NamedBookingList event, which fills the adapter and
 * toggles the empty view. Search submit, search close and a result with request code 301 all clear
 * the list and fetch page 0 again. The activity also keeps a drawer notification item up to date
 * and shows incoming push messages through a local broadcast receiver.
 */
package com.zenvinix.mobile.activity;

import app.jobs.GetClassifiedsCategoriesJob;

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

import app.adapters.ClassifiedsListAdapter;
import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.cart.CountrySection;
import app.dialog.CheckBoxDialog;
import app.dialog.DrawerMenuFragment;
import app.events.NamedBookingList;
import notification.NotificationHelper;
import app.model.AccountInfo;
import app.model.ProfileUpdate;
import app.model2.Category;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;

public class ClassifiedsCategoriesActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, BaseActivity.KeyboardVisibilityListener, CheckBoxDialog.CheckBoxDialogListener {
    public static final String TAG = ClassifiedsCategoriesActivity.class.getSimpleName();
    private RelativeLayout campaignsLayout;
    private boolean isRefreshing = false;
    /**
     * Set when a response holds fewer than 10 items or no items, or when the request fails; reset
     * whenever the list restarts from page 0.
     */
    private boolean isLastPage = false;
    private boolean isSearchMode = false;
    private boolean isFiltered = false;
    private boolean isSorted = false;
    private int selectedTab = 0;
    private boolean isDataLoaded = false;
    private RecyclerView recyclerView;
    private ClassifiedsListAdapter adapter;
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private LinearLayout backButton;
    private RelativeLayout searchBar;
    private LinearLayout searchCloseButton;
    private LinearLayout searchUnderline;
    private LinearLayout searchIconButton;
    private AutoCompleteTextView searchInput;

    /**
     * Chooses whether the next successful response is appended to the adapter (true) or replaces
     * its contents (false); it is cleared after every response.
     */
    private boolean isLoadingMore;
    /**
     * Filled from the launching intent only when both "DATA" and "DATA2" extras are present;
     * otherwise it stays null and the reset before each fetch is skipped.
     */
    private CountrySection countrySection;
    /**
     * Page index handed to the job; every path that restarts the list sets it back to 0 before
     * fetching.
     */
    private int page;
    private RelativeLayout emptyView;
    /**
     * Passed to the adapter; read from preferences in onCreate, with 15 when no value is stored.
     */
    private int selectedLanguage = 0;

    /**
     * Starts a category fetch; z set to true suppresses the loading indicator, and i is the page
     * number sent with the search text.
     */
    private void getClassifiedsCategories(boolean z, int i) {
        // When offline, any loading indicator is hidden and a snackbar is anchored to the empty
        // view; no job is queued, so no result event will arrive.
        if (!requiresNetwork()) {
            hideLoading();
            showSnackbar(emptyView, getString(R.string.no_internet_connetion));
            return;
        }

        if (countrySection != null)
            countrySection.reset();

        // The job runs in the background and reads the search box text at call time, so an empty
        // box means an unfiltered request.
        jobManager.addJobInBackground(new GetClassifiedsCategoriesJob(i, searchInput.getText().toString()));
        if (!z)
            showLoading();
    }

    /**
     * Makes the list container visible and builds a fresh adapter, which also starts the first
     * fetch.
     */
    private void showList(int menuItem) {
        campaignsLayout.setVisibility(View.VISIBLE);
        setupAdapter(2);
    }

    /**
     * Resets the paging state, installs a vertical layout and a new empty adapter, wires category
     * clicks and then fetches page 0 with the loading indicator shown.
     */
    private void setupAdapter(int selectedMenuIndex) {
        isLastPage = false;
        page = 0;
        isLoadingMore = false;
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // The adapter receives the stored access token, or an empty string when none is saved.
        adapter = new ClassifiedsListAdapter(this, new ArrayList<Category>(), selectedLanguage, preferences.getString(AppConstants.ACCESS_TOKEN, ""));

        page = 0;

        adapter.setListener(new ClassifiedsListAdapter.ClassifiedsListListener() {
            @Override
            public void onCategorySelected(Category category) {
                Intent intent = null;
                // Maps category ids 1 to 10 to their posting screens. Note that id 8 opens the job
                // screen and id 7 opens the electronics screen. Any other id leaves the intent
                // null.
                if (category.getId() == 1) {
                    intent = new Intent(ClassifiedsCategoriesActivity.this, ClassifiedsPostNewClassifiedMobilePhoneActivity.class);
                } else if (category.getId() == 2) {
                    intent = new Intent(ClassifiedsCategoriesActivity.this, ClassifiedsPostNewClassifiedVehiclesActivity.class);
                } else if (category.getId() == 3) {
                    intent = new Intent(ClassifiedsCategoriesActivity.this, ClassifiedsPostNewClassifiedBooksActivity.class);
                } else if (category.getId() == 4) {
                    intent = new Intent(ClassifiedsCategoriesActivity.this, ClassifiedsPostNewClassifiedBabyProductsActivity.class);
                } else if (category.getId() == 5) {
                    intent = new Intent(ClassifiedsCategoriesActivity.this, ClassifiedsPostNewClassifiedPropertyLandActivity.class);
                } else if (category.getId() == 6) {
                    intent = new Intent(ClassifiedsCategoriesActivity.this, ClassifiedsPostNewClassifiedPropertyHouseActivity.class);
                } else if (category.getId() == 8) {
                    intent = new Intent(ClassifiedsCategoriesActivity.this, ClassifiedsPostNewJobActivity.class);
                } else if (category.getId() == 7) {
                    intent = new Intent(ClassifiedsCategoriesActivity.this, ClassifiedsPostNewElectronicItemActivity.class);
                } else if (category.getId() == 9) {
                    intent = new Intent(ClassifiedsCategoriesActivity.this, ClassifiedsPostNewExportItemActivity.class);
                } else if (category.getId() == 10) {
                    intent = new Intent(ClassifiedsCategoriesActivity.this, ClassifiedsPostNewProposalActivity.class);
                }

                // Unknown ids do nothing. Known ones pass the whole Category as the serializable
                // "DATA" extra.
                if (intent != null) {
                    intent.putExtra("DATA", category);
                    // Started with request code 401, which onActivityResult does not treat as a
                    // reload.
                    startActivityForResult(intent, 401);
                }
            }
        });

        recyclerView.setAdapter(adapter);
        getClassifiedsCategories(false, page);
    }

    @Override
    public void setTabSelected(boolean reselected) {
    }

    /**
     * The search bar, close button and underline follow the flag; hiding also clears the
     * text and dismisses the keyboard.
     */
    private void setSearchVisible(boolean visible) {
        searchCloseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        searchCloseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        searchBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        searchUnderline.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Clearing the text matters because every fetch reads the search box. After close, the
        // reload is unfiltered.
        if (!visible) {
            searchInput.setText("");
            hideKeyboardFromFocus(this);
        }
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean visible) {

    }
    @Override
    public void onPositive(int reference, boolean isChecked) {

    }

    @Override
    public void onNegative(int reference, boolean isChecked) {

    }

    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Rebuilds the drawer's notification entry with a fresh count of the stored in-app
     * notifications.
     */
    @Override
    public void onNotificationsUpdated() {
        int length = 0;
        String notificationsString = preferences.getString("in_app_notifications", "");

        // Entries are separated by "\n \n". For example, "a\n \nb" counts as 2. An empty string is
        // skipped, because split would return one element and count it as 1.
        if (notificationsString.length() > 0)
            length = notificationsString.split("\n \n").length;

        if (drawerView != null) {
            // The old item is removed before a new one is inserted at the same position, so the
            // drawer never holds two notification entries.
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, length));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 301 triggers a reload: the list is emptied on screen and page 0 is
        // fetched again.
        if (requestCode == 301) {
            isRefreshing = false;
            isLastPage = false;
            page = 0;
            emptyView.setVisibility(View.GONE);
            adapter.setCategories(new ArrayList<Category>());
            adapter.notifyDataSetChanged();
            getClassifiedsCategories(false, page);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.classifieds_categories_activity);
        selectedLanguage = preferences.getInt("SELECTED_LANGUAGE", 15);

        // Both extras must be present before "DATA" is read as a CountrySection.
        if (getIntent().hasExtra("DATA") && getIntent().hasExtra("DATA2"))
            countrySection = (CountrySection) getIntent().getSerializableExtra("DATA");

        campaignsLayout = findViewById(R.id.rlPrivateCampaigns);
        recyclerView = findViewById(R.id.rvPrivateCampaigns);

        searchBar = findViewById(R.id.rlSearchBar);
        searchCloseButton = findViewById(R.id.llSearchClose);
        searchUnderline = findViewById(R.id.llSearchUnderline);
        searchIconButton = findViewById(R.id.llSearchIcon);
        searchInput = findViewById(R.id.actvSearch);

        emptyView = findViewById(R.id.rlEmpty);
        emptyView.setVisibility(View.GONE);

        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        backButton = findViewById(R.id.btnBack);

        backButton.setOnClickListener(v -> finish());

        // The drawer is set up before any fetch, so the notification item can be replaced later.
        setupNavigationDrawer(drawerView, drawerLayout);
        setKeyboardVisibilityListener(this);
        // Starts with search hidden, which also clears any restored text before the first fetch
        // reads it.
        setSearchVisible(false);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int i, KeyEvent keyEvent) {
                // Only the search key on the soft keyboard starts a search. It clears the list and
                // fetches page 0 with the typed text.
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    isRefreshing = false;
                    isLastPage = false;
                    page = 0;
                    emptyView.setVisibility(View.GONE);
                    adapter.setCategories(new ArrayList<Category>());
                    adapter.notifyDataSetChanged();
                    getClassifiedsCategories(false, page);
                }
                // Returning false leaves the editor action unconsumed, so the default handling of
                // the action still runs.
                return false;
            }
        });

        searchCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hiding search empties the box first, so the fetch that follows is unfiltered.
                setSearchVisible(false);
                isLastPage = false;
                page = 0;
                emptyView.setVisibility(View.GONE);
                adapter.setCategories(new ArrayList<Category>());
                adapter.notifyDataSetChanged();
                getClassifiedsCategories(false, page);
            }
        });

        searchIconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSearchVisible(true);
            }
        });

        // Unregistered in onDestroy, so the receiver lives exactly as long as the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

        //  check intent for type
        int menuItem = 1;
        // menuItem becomes 2 when "GOTO_MY_ORDERS" is present. showList accepts it, but its body
        // does not read it.
        if (getIntent().hasExtra("GOTO_MY_ORDERS"))
            menuItem = 2;

        showList(menuItem);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }

    /**
     * Delivered on the main thread. It only arrives while the activity is registered, between
     * onStart and onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetClassifiedsCategoriesWebJobCompletedEvent(NamedBookingList event) {
        hideLoading();

        // The name carries the status: success fills the list, temporarily unavailable opens
        // maintenance, and anything else (including null) marks the last page and shows the empty
        // view.
        if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (event.getBookings() != null && event.getBookings().size() > 0) {
                // Fewer than 10 items marks the last page. For example, 7 items set isLastPage,
                // while exactly 10 leave it false.
                if (event.getBookings().size() < 10)
                    isLastPage = true;

                // When appending, the new items are added after the existing ones; otherwise the
                // adapter is replaced with this page.
                if (isLoadingMore) {
                    adapter.addCategories(event.getBookings());
                } else {
                    adapter.setCategories(event.getBookings());
                }
                adapter.notifyDataSetChanged();
            } else {
                // obtained empty items, don't continue loading
                adapter.setCategories(new ArrayList<Category>());
                adapter.notifyDataSetChanged();
                isLastPage = true;
            }
        } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            openMaintenance("");
        } else {
            // A failed or unknown status stops further paging.
            isLastPage = true;
            emptyView.setVisibility(View.VISIBLE); // show list empty
        }

        // The final adapter count decides the empty view. This can hide an empty view set above if
        // earlier items remain.
        if (adapter.getItemCount() == 0)
            emptyView.setVisibility(View.VISIBLE);
        else
            emptyView.setVisibility(View.GONE);

        // Cleared last, so each paged request must set it again before its response arrives.
        isLoadingMore = false;
    }

    /* shows incoming push notifications */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            // Only a non-null "push_intent_data" extra is handled. ProfileUpdate and AccountInfo
            // show their message in a notification anchored to the list; any other type returns
            // without showing anything.
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                    ProfileUpdate profileUpdate = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    NotificationHelper.make(recyclerView, ClassifiedsCategoriesActivity.this, NotificationHelper.TYPE_DEFAULT, profileUpdate.getMessage(), NotificationHelper.DURATION_DEFAULT);
                } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                    AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    NotificationHelper.make(recyclerView, ClassifiedsCategoriesActivity.this, NotificationHelper.TYPE_DEFAULT, accountInfo.getMessage(), NotificationHelper.DURATION_DEFAULT);
                } else
                    return;

                // Runs only after one of the two known types has built a notification. It tints
                // that notification's view blue and then shows it.
                NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                NotificationHelper.getInstance().show();
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        // Registering a subscriber that is already registered makes EventBus throw, so any failure
        // here is ignored and the activity carries on.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable e) {
            // Do nothing
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering here means results that arrive while the activity is stopped are not
        // delivered to it.
        EventBus.getDefault().unregister(this);
    }
}
