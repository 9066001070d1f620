/*
 * Shows the signed-in user's own classified postings, filtered by a horizontal strip of
 * categories, with keyboard search and page-by-page loading on scroll. onCreate wires the views
 * and queues a categories job. Its completion event rebuilds the strip, headed by an "All" entry,
 * and picks a category. It then calls setupPostingsList, which builds a fresh postings adapter and
 * requests page 0. Postings events either replace or append entries, and the scroll listener asks
 * for the next page. Results come back through EventBus on the main thread, and this screen only
 * receives them between onStart and onStop.
 */
package com.zenvinix.mobile.activity;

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

import app.adapters.ClassifiedsCategoryAdapter;
import app.adapters.PostingsAdapter;
import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.dialog.CheckBoxDialog;
import app.dialog.DrawerMenuFragment;
import app.events.NamedBookingList;
import app.events.NamedDescribedList;
import app.events.TextPairD;
import notification.NotificationHelper;
import app.jobs.FavouriteCategoryJob;
import app.jobs.GetClassifiedsCategoriesJob;
import app.jobs.MyPostingsJob;
import app.model.AccountInfo;
import app.model.ProfileUpdate;
import app.model2.Category;
import app.model2.Classified;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Several listener callbacks have empty bodies. Only the drawer callbacks, back navigation and
 * activity results do work here.
 */
public class ClassifiedsMyClassifiedsActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, BaseActivity.KeyboardVisibilityListener, CheckBoxDialog.CheckBoxDialogListener {
    public static final String TAG = ClassifiedsMyClassifiedsActivity.class.getSimpleName();
    private DrawerLayout drawerLayout;
    private PlaceHolderView drawerView;

    private AutoCompleteTextView searchInput;
    private LinearLayout backButton,searchCloseButton,searchUnderline,searchIconButton;
    private RelativeLayout emptyView,campaignLayout,searchBar;
    private RecyclerView postingsRecycler, categoriesRecycler;
    private PostingsAdapter postingsAdapter;
    /**
     * Its id is sent as the postings filter. When it is null, id 0 is sent, the same id the
     * synthetic "All" entry carries.
     */
    private Category selectedCategory;
    private boolean isAtListEnd = false;
    private boolean isSyncPending = false;
    private boolean isFirstLoadPending = false;
    private boolean isScrollLocked = false;
    /**
     * Index of the last requested postings page. The scroll listener increments it, and
     * loadPostings steps it back when the device is offline.
     */
    private int pageNumber = 0;
    private boolean isRetryPending = false;
    /**
     * Set when a page returns fewer than 10 entries, or when the request fails.
     */
    private boolean isPostingsExhausted = false;
    /**
     * True while a next-page request is outstanding. It makes the postings event append instead of
     * replace, and it stops the scroll listener from queuing a second request.
     */
    private boolean isPostingsAppending = false;
    /**
     * Read from preferences, defaulting to 15, and handed to every new postings adapter.
     */
    private int selectedLanguageId = 0;
    private boolean isCategoryChanged = false;
    /**
     * Accumulated categories backing the strip. On a non-appending load it is rebuilt with the
     * "All" entry first.
     */
    private ArrayList<Category> categoryList = new ArrayList<>();
    /**
     * True only when the starting intent carries the extra as true. It makes every back path
     * return to the landing screen.
     */
    private boolean fromSuccessScreen = false;

    private int listOffset;

    private boolean isRefreshing;
    private boolean isSearchActive;


    @Override
    public void setTabSelected(boolean isSelected) {

    }

    @Override
    public void onKeyboardVisibilityChanged(boolean isVisible) {

    }

    @Override
    public void onPositive(int sender, boolean value) {

    }

    @Override
    public void onNegative(int sender, boolean withDontAsk) {

    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings an existing landing screen forward, closing the activities
     * above it. This one is still finished in either case. onBackPressed and the back button
     * repeat the same steps.
     */
    @Override
    public void onBackClicked() {
        if (fromSuccessScreen) {
            Intent intent = new Intent(ClassifiedsMyClassifiedsActivity.this, ClassifiedsLandingScreenActivity.class);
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
    public void onNotificationsUpdated() {
        // Stored notifications are separated by "\n \n", so "a\n \nb" counts 2. The length check
        // keeps an empty string at 0, because splitting it would yield one element.
        String notifications = preferences.getString("in_app_notifications", "");
        int count = 0;
        if (notifications.length() > 0) {
            String[] notList = notifications.split("\n \n");
            count = notList.length;
        }

        if (drawerView != null) {
            // The item sits at a fixed drawer position. It is removed and re-added so that the new
            // count is drawn.
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, count));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 401 is the request code that the posting click uses for detail screens. Returning from
        // one resets paging, empties the current list and rebuilds it from page 0.
        if (requestCode == 66 || requestCode== 401){
            isSearchActive = false;
            pageNumber = 0;
            isPostingsExhausted = false;
            listOffset = 0;
            postingsAdapter.setItems(new ArrayList<>());
            postingsAdapter.notifyDataSetChanged();
            emptyView.setVisibility(View.GONE);
            setupPostingsList(2);
        }
    }

    @Override
    public void onBackPressed() {
        if (fromSuccessScreen) {
            Intent intent = new Intent(ClassifiedsMyClassifiedsActivity.this, ClassifiedsLandingScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be looked up before any listener below touches them.
        setContentView(R.layout.classifieds_my_classifieds_activity);

        if (getIntent().hasExtra("fromSuccessScreen")) {
            fromSuccessScreen = getIntent().getBooleanExtra("fromSuccessScreen", false);
        }

        postingsRecycler = findViewById(R.id.rvDeals);
        selectedLanguageId = preferences.getInt("SELECTED_LANGUAGE", 15);
        // The category is read only when both extras are present. Completed category loads keep
        // it selected.
        if (getIntent().hasExtra("DATA") && getIntent().hasExtra("DATA2")) {
            selectedCategory = (Category) getIntent().getSerializableExtra("DATA");
        }
        categoriesRecycler = findViewById(R.id.rvCategories);
        campaignLayout = findViewById(R.id.rlCampaign);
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
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fromSuccessScreen) {
                    Intent intent = new Intent(ClassifiedsMyClassifiedsActivity.this, ClassifiedsLandingScreenActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                finish();
            }
        });

        setupNavigationDrawer(drawerView, drawerLayout);
        setKeyboardVisibilityListener(this);

        // Passing false clears the search text and hides the keyboard. Both the category and the
        // postings jobs send that text as their query, so the first loads send an empty query.
        showSearchBar(false);

        // Every callback is empty. A search runs only on the keyboard's search action.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // pageNumber, isPostingsAppending and isPostingsExhausted are reset, so the
                    // results replace the list.
                    isAtListEnd = false;
                    isSearchActive = false;
                    pageNumber = 0;
                    isPostingsAppending = false;
                    isPostingsExhausted = false;
                    emptyView.setVisibility(View.GONE);
                    // The current adapter is reused here. Because isPostingsAppending is false,
                    // the result replaces its items.
                    loadPostings(false,pageNumber);
                }
                // Returning false leaves the action unconsumed, so the editor's default handling
                // still runs.
                return false;
            }
        });

        searchCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the query and hides the keyboard, then reloads page 0 with an empty query
                // into the same adapter.
                showSearchBar(false);
                isSearchActive = false;
                pageNumber = 0;
                emptyView.setVisibility(View.GONE);
                loadPostings(false,pageNumber);
            }
        });

        searchIconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSearchBar(true);
            }
        });

        // Registered here and unregistered in onDestroy, so banners can arrive for the activity's
        // whole lifetime. EventBus results arrive only while it is started.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

        categoriesRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        categoriesAdapter = new ClassifiedsCategoryAdapter(this);
        // Categories only appear after their event has run setupPostingsList, so postingsAdapter
        // already exists when a category is clicked.
        categoriesAdapter.setListener(new ClassifiedsCategoryAdapter.CategoryClickListener() {
            @Override
            public void onCategoryClick(Category category) {
                selectedCategory = category;
                categoriesAdapter.setSelectedCategory(selectedCategory);
                categoriesAdapter.notifyDataSetChanged();
                isSearchActive = false;
                pageNumber = 0;
                isPostingsExhausted = false;
                listOffset = 0;
                // Emptying the old adapter first clears the screen at once. setupPostingsList then
                // swaps in a new adapter and fetches page 0 for the chosen category.
                postingsAdapter.setItems(new ArrayList<>());
                postingsAdapter.notifyDataSetChanged();
                emptyView.setVisibility(View.GONE);
                setupPostingsList(2);
            }

            @Override
            public void onFavouriteClick(Category category) {

                // The favourite job's completion event reloads the category strip, which in turn
                // rebuilds the postings list.
                isCategoryChanged = true;
                toggleCategoryFavourite(category);

            }
        });
        categoriesRecycler.setAdapter(categoriesAdapter);

        // Added once. The listener reads the postingsAdapter field at each scroll, so it keeps
        // working after setupPostingsList replaces the adapter.
        addLoadMoreListener();

        // Starts the chain: categories job, then its event, then setupPostingsList, then the
        // postings job.
        refreshMyPostings(1);

    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetClassifiedsCategoriesWebJobCompletedEvent(NamedBookingList event) {
        hideLoading();

        if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (event.getBookings() != null && event.getBookings().size() > 0) {

                // Pages hold up to 10 items, so a short page such as 7 marks the categories as
                // exhausted.
                if (event.getBookings().size() < 10) {
                    isCategoriesExhausted = true;
                }

                if (isCategoriesAppending) {
                    categoryList.addAll(event.getBookings());
                    categoriesAdapter.addCategories(categoryList);
                } else {

                    // The accumulated list is rebuilt, headed by the synthetic "All" entry with
                    // id 0, so a later non-appending refresh does not show any entry twice.
                    categoryList.clear();
                    if (categoryList.isEmpty()) {
                        // "All" entry heads the category list
                        Category category = new Category();
                        category.setId(0);
                        category.setNameEn(getString(R.string.all));
                        category.setNameSi(getString(R.string.all));
                        category.setNameTa(getString(R.string.all));
                        categoryList.add(category);
                    }

                    categoryList.addAll(event.getBookings());
                    categoriesAdapter.setCategories(categoryList);
                }

                categoriesAdapter.notifyDataSetChanged();

            } else {
                // An empty successful result leaves out even the "All" entry. The count check
                // below then shows the empty view.
                categoriesAdapter.setCategories(new ArrayList<>());
                categoriesAdapter.notifyDataSetChanged();
                isCategoriesExhausted = true;
            }
        } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            // The maintenance screen opens with an empty message.
            openMaintenance("");
        } else {
            isCategoriesExhausted = true;
            emptyView.setVisibility(View.VISIBLE);
        }
        // The category count decides the empty view's final state, overriding the choices made in
        // the branches above.
        if (categoriesAdapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

        isCategoriesAppending = false;

        // A completed category load selects the first entry, normally "All", only when no
        // category was passed in the starting intent or chosen earlier.
        if (event.getBookings() != null && categoryList.size() > 0) {
            if (selectedCategory == null) {
                selectedCategory = categoryList.get(0);
            }
            categoriesAdapter.setSelectedCategory(selectedCategory);
        }
        // Runs after every outcome, including failure and maintenance, so postings are requested
        // even when no category could be selected (id 0 is sent).
        setupPostingsList(2);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetClassifiedsMyPostingsWebJobCompletedEvent(NamedDescribedList event) {
        hideLoading();

        if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {

            if (event.getEntries() != null && event.getEntries().size() > 0) {
                // With a page size of 10, a page of 7 entries marks the end, while a full page of
                // 10 allows one more request.
                if (event.getEntries().size() < 10) {
                    isPostingsExhausted = true;
                }
                if (isPostingsAppending) {
                    postingsAdapter.addItems(event.getEntries());
                } else {
                    postingsAdapter.setItems(event.getEntries());
                }
                postingsAdapter.notifyDataSetChanged();

            } else {
                // An empty page while appending keeps the items already shown. An empty first page
                // clears the list.
                if (!isPostingsAppending) {
                    postingsAdapter.setItems(new ArrayList<>());
                    postingsAdapter.notifyDataSetChanged();
                }
                isPostingsExhausted = true;
            }
        } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            openMaintenance("");
        } else {
            isPostingsExhausted = true;
        }
        // The appending flag is cleared once a page arrives, so the next scroll to the bottom
        // can request the following page.
        isPostingsAppending = false;
        isRefreshing = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostClassifiedsUpdateCategoryAsFavouriteWebJobCompletedEvent(TextPairD event) {
        hideLoading();
        refreshMyPostings(1);
    }

    private void toggleCategoryFavourite(Category category) {

        // Hidden again by the favourite job's completion event.
        showLoading();

        jobManager.addJobInBackground(new FavouriteCategoryJob(category.getId()));
    }


    private void loadPostings(boolean isRefresh, int page) {
        if (requiresNetwork()) {
            long categoryID = 0;
            if (selectedCategory != null) {
                categoryID = selectedCategory.getId();
            }
            // The query comes from the search field on every call, so paging keeps the current
            // search.
            jobManager.addJobInBackground(new MyPostingsJob(page, searchInput.getText().toString(), 0, categoryID));
        } else {
            // Offline, a next-page attempt is undone. If page 2 was requested, pageNumber returns
            // to 1, and the next scroll asks for page 2 again.
            if (isPostingsAppending) {
                isPostingsAppending = false;
                pageNumber--;
            }
            hideLoading();
            showSnackbar(emptyView, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Queues the categories job, not a postings job. A spinner shows only when isRefresh is false.
     */
    private void loadMyPostings(boolean isRefresh, int page) {
        if (requiresNetwork()) {

            jobManager.addJobInBackground(new GetClassifiedsCategoriesJob(page, searchInput.getText().toString()));

            if (!isRefresh) {
                showLoading();
            }
        } else {
            hideLoading();
            showSnackbar(emptyView, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * The page argument is not used. Categories are always fetched from page 0, without a spinner.
     */
    private void refreshMyPostings(int page) {
        categoriesRecycler.setVisibility(View.VISIBLE);
        loadMyPostings(true, 0);
    }

    /**
     * Each call makes a new layout manager and a new empty adapter, discarding the previous list.
     * It then requests page 0 for the selected category.
     */
    private void setupPostingsList(int page) {
        isSearchActive = false;
        pageNumber = 0;
        isPostingsAppending = false;

        campaignLayout.setVisibility(View.VISIBLE);
        postingsRecycler.setLayoutManager(new LinearLayoutManager(ClassifiedsMyClassifiedsActivity.this, LinearLayoutManager.VERTICAL, false));
        // The access token defaults to an empty string when none is stored.
        postingsAdapter = new PostingsAdapter(ClassifiedsMyClassifiedsActivity.this, new ArrayList<>(), selectedLanguageId, preferences.getString(AppConstants.ACCESS_TOKEN, ""),true);
        listOffset = 0;
        postingsAdapter.setListener(new PostingsAdapter.OnPostingClickListener() {
            @Override
            public void onPostingClick(Classified posting) {

                // Category ids 1 to 6 each open their own detail screen in my-listing mode.
                // Postings with any other id do nothing on click.
                if (posting.getClassifiedCategory().getId() == 1) {
                    Intent intent = new Intent(ClassifiedsMyClassifiedsActivity.this, ClassifiedDetailsActivity.class);
                    intent.putExtra("DATA", posting);
                    intent.putExtra("IS_MY_LISTING", true);
                    // Request code 401 makes onActivityResult reload the list when the detail
                    // screen closes.
                    startActivityForResult(intent, 401);
                } else if (posting.getClassifiedCategory().getId() == 2) {
                    Intent intent = new Intent(ClassifiedsMyClassifiedsActivity.this, ClassifiedDetailsVehicleActivity.class);
                    intent.putExtra("DATA", posting);
                    intent.putExtra("IS_MY_LISTING", true);
                    startActivityForResult(intent, 401);
                } else if (posting.getClassifiedCategory().getId() == 3) {
                    Intent intent = new Intent(ClassifiedsMyClassifiedsActivity.this, ClassifiedDetailsBookActivity.class);
                    intent.putExtra("DATA", posting);
                    intent.putExtra("IS_MY_LISTING", true);
                    startActivityForResult(intent, 401);
                } else if (posting.getClassifiedCategory().getId() == 4) {
                    Intent intent = new Intent(ClassifiedsMyClassifiedsActivity.this, ClassifiedDetailsBabyProductsActivity.class);
                    intent.putExtra("DATA", posting);
                    intent.putExtra("IS_MY_LISTING", true);
                    startActivityForResult(intent, 401);
                } else if (posting.getClassifiedCategory().getId() == 5) {
                    Intent intent = new Intent(ClassifiedsMyClassifiedsActivity.this, ClassifiedDetailsLandsActivity.class);
                    intent.putExtra("DATA", posting);
                    intent.putExtra("IS_MY_LISTING", true);
                    startActivityForResult(intent, 401);
                } else if (posting.getClassifiedCategory().getId() == 6) {
                    Intent intent = new Intent(ClassifiedsMyClassifiedsActivity.this, ClassifiedDetailsHousesActivity.class);
                    intent.putExtra("DATA", posting);
                    intent.putExtra("IS_MY_LISTING", true);
                    startActivityForResult(intent, 401);
                }
            }
        });
        postingsRecycler.setAdapter(postingsAdapter);

        loadPostings(false, pageNumber);
    }

    private void addLoadMoreListener() {


        postingsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(1) is false once the list cannot move further down, meaning
                // the bottom has been reached.
                isAtListEnd = !postingsRecycler.canScrollVertically(1);
                if (isAtListEnd && !isSearchActive) {
                    // Scroll events keep firing at the bottom. This flag allows only one page
                    // request until the postings event clears it.
                    if (!isPostingsAppending) {
                        // Requiring existing items stops an empty list from requesting page after
                        // page.
                        if (postingsAdapter.getItemCount() > 0) {
                            isPostingsAppending = true;
                            pageNumber++;
                            loadPostings(false, pageNumber);
                        }
                    }

                }
            }
        });
    }


    /**
     * The bar and close button are made visible whatever the argument. Only false clears the text
     * and hides the keyboard.
     */
    private void showSearchBar(boolean withKeyboardOption) {
        searchCloseButton.setVisibility(View.VISIBLE);
        searchCloseButton.setVisibility(View.VISIBLE);
        searchBar.setVisibility(View.VISIBLE);
        searchUnderline.setVisibility(View.VISIBLE);

        if (!withKeyboardOption) {
            searchInput.setText("");
            hideKeyboardFromFocus(this);
        }
    }

    private ClassifiedsCategoryAdapter categoriesAdapter;
    /**
     * Set when a category page is short or empty, or when the request fails.
     */
    private boolean isCategoriesExhausted = false;
    /**
     * Decides in the categories event whether new items are appended or the list is rebuilt.
     * Cleared after each response.
     */
    private boolean isCategoriesAppending = false;

    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Read but not used below. The banner depends only on the type of the serializable
            // payload.
            int pushType = intent.getIntExtra(AppConstants.PUSH_TYPE, 0);

            if (intent.getExtras() != null) {
                if (intent.getSerializableExtra("push_intent_data") != null) {
                    // A ProfileUpdate shows its address and an AccountInfo shows its account name,
                    // both as blue banners anchored on the category strip. Any other payload type
                    // is ignored.
                    if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                        ProfileUpdate profileUpdateNotification = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                        NotificationHelper.getInstance().make(categoriesRecycler, ClassifiedsMyClassifiedsActivity.this, NotificationHelper.TYPE_DEFAULT, profileUpdateNotification.getAddress(), NotificationHelper.TYPE_DEFAULT);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                        NotificationHelper.getInstance().show();
                    } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                        AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                        NotificationHelper.getInstance().make(categoriesRecycler, ClassifiedsMyClassifiedsActivity.this, NotificationHelper.TYPE_DEFAULT, accountInfo.getAccountName(), NotificationHelper.TYPE_DEFAULT);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                        NotificationHelper.getInstance().show();
                    }
                }

            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        try {
            // EventBus throws if this subscriber is already registered. The catch swallows that
            // and any other failure.
            EventBus.getDefault().register(this);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // After this, job results posted while the activity is stopped are not delivered to it.
        EventBus.getDefault().unregister(this);
    }


}
