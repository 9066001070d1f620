/*
 * Runs the classifieds landing screen: a horizontal strip of categories above one vertical
 * postings list that shows either every posting or the user's own, one page at a time. onCreate
 * reads the launch extras (deep-link category name, notification, preselected category, origin
 * flags), wires the views, then calls showTab, which queues a categories request, and queues the
 * landing-notification job. Job results arrive as EventBus events on the main thread, and only
 * while the activity is started. The categories handler chooses selectedCategory and then calls
 * setupPostingLists, which rebuilds both posting adapters and requests page 0 for the current tab.
 * Paging state (pageIndex, allPostingsEnd, loadingMorePostings) is shared by the scroll listener,
 * the request methods and the result handlers; any page shorter than 10 entries ends a list.
 */
package com.zenvinix.mobile.activity;

import app.adapters.ClassifiedsCategoryAdapter;
import app.adapters.ClassifiedsCategoryAdapter2;
import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.dialog.CheckBoxDialog;
import app.dialog.DrawerMenuFragment;
import app.events.AddressEntry;
import app.events.NamedBookingList;
import app.events.RegionGroup;
import app.events.RegionList;
import app.events.TextPairD;
import app.jobs.ClassifiedNotificationsJob;
import app.jobs.ClassifiedsPostingsJob;
import app.jobs.ClassifiedsPostingsJob2;
import app.jobs.FavouriteCategoryJob;
import app.jobs.GetClassifiedsCategoriesJob;
import app.model.AccountInfo;
import app.model.Notification;
import app.model.ProfileUpdate;
import app.model2.Category;
import app.model2.CategoryWithClassifieds;
import app.model2.Classified;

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

import androidx.appcompat.widget.AppCompatImageView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import notification.NotificationHelper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ClassifiedsLandingScreenActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener,
        BaseActivity.TabSelectionListener, BaseActivity.KeyboardVisibilityListener, CheckBoxDialog.CheckBoxDialogListener {

    public static final String TAG = ClassifiedsLandingScreenActivity.class.getSimpleName();

    private LinearLayout classifiedsTabLayout;
    private LinearLayout registeredTabLayout;
    private LinearLayout pendingUnderlineLayout;
    private LinearLayout registeredUnderlineLayout;
    private CustomFontTextView classifiedsTabText;
    private CustomFontTextView myClassifiedsTabText;
    private RelativeLayout closeNotificationLayout;
    private RelativeLayout dashboardNotificationLayout;
    private CustomFontTextView notificationTitleView;
    private CustomFontTextView checkItOutView;
    private LinearLayout favouriteLayout;
    private AppCompatImageView favouriteIcon;
    private CustomFontTextView subCategoryNameView;

    /**
     * Set from the scroll listener on every scroll event and cleared when a keyboard search starts
     * over.
     */
    private boolean atBottom = false;
    /**
     * True while a next-page request for all postings is in flight. The result handler uses it to
     * append instead of replace, and the scroll listener asks for no further page while it is set.
     */
    private boolean loadingMorePostings;
    /**
     * Chooses append or replace in the my-postings result handler; it is cleared after every such
     * result.
     */
    private boolean loadingMoreMyPostings;
    /**
     * Zero-based page of the all-postings list. Every fresh load resets it to 0 and the scroll
     * listener increments it; if the next-page request cannot be sent for lack of network, it is
     * stepped back.
     */
    private int pageIndex;
    /**
     * Reset to 0 together with pageIndex whenever both lists are reloaded.
     */
    private int myPageIndex;

    private boolean filterAvailable;

    /**
     * Language code read from preferences in onCreate, default 15. 16 selects the Si name or
     * message, 17 the Ta one, and any other value the En one. It is also handed to both posting
     * adapters.
     */
    private int selectedLanguage = 0;
    private RelativeLayout emptyView;

    private PlaceHolderView drawerPlaceHolderView;
    private LinearLayout backButton;
    private DrawerLayout drawerLayout;

    private RecyclerView categoriesRecycler;
    private ClassifiedsCategoryAdapter categoriesAdapter;
    private RecyclerView postingsRecycler;

    private RelativeLayout searchBar;
    private LinearLayout searchCloseLayout;
    private LinearLayout searchUnderlineLayout;
    private LinearLayout searchIconLayout;
    private AutoCompleteTextView searchInput;

    private RecyclerView dealsRecycler;
    private RelativeLayout campaignLayout;

    private CustomFontButton postClassifiedButton;
    /**
     * Category list backing the strip. After a successful full load it starts with a synthetic
     * entry whose id is 0. A full load replaces the entries; a next-page load appends to them.
     */
    private ArrayList<Category> categories = new ArrayList<>();
    /**
     * Set when a categories page has fewer than 10 entries, comes back empty, or reports failure.
     */
    private boolean categoriesEnd = false;
    /**
     * Chooses between appending a categories page and a full replace with a fresh "All" entry;
     * cleared after every categories result.
     */
    private boolean loadingCategories = false;

    /**
     * 1 means the all-postings tab and 2 the my-postings tab, as set by showTab. setupPostingLists
     * treats any value other than 1 as the my-postings tab.
     */
    private int selectedTab = 0;

    /**
     * Once true, the scroll listener requests no more pages until a fresh load sets it back to
     * false.
     */
    private boolean allPostingsEnd;
    private ClassifiedsCategoryAdapter2 allPostingsAdapter;
    private ClassifiedsCategoryAdapter2 myPostingsAdapter;

    /**
     * Its id is sent as the category filter in both postings requests, or 0 while it is null. It
     * can come from the intent's DATA extra, a tap in the strip, or the categories result handler.
     */
    private Category selectedCategory;
    /**
     * Holds the deep-link key. When it is non-empty, the category is picked by
     * selectCategoryByName and back navigation opens DashboardActivity.
     */
    private String categoryName = "";
    /**
     * When true, the screen opens on tab 2 instead of tab 1.
     */
    private boolean fromSuccessScreen = false;
    private boolean fromSplash = false;

    /**
     * Set by the my-postings handler on a short, empty or failed page, and reset on every full
     * reload.
     */
    private boolean myPostingsEnd;

    /**
     * Notification passed in the launch intent. Its reference id selects the category when there
     * is no deep-link name.
     */
    private Notification notificationData;

    private boolean favouriteOnly = false;


    /**
     * Reads the launch extras before any view is bound, so categoryName, selectedCategory and the
     * two origin flags are set before showTab triggers the first categories request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.classifieds_new_landing_activity);

        // Removes the stored deep-link preference and commits synchronously; the copy carried in
        // the intent is read just below.
        preferencesEditor.remove("CLASSIFIEDS_DEEPLINK_DATA");
        preferencesEditor.commit();

        // If the extra is not valid JSON or has no "categoryName", the exception is swallowed and
        // categoryName stays "", so the screen behaves as a normal launch.
        if (getIntent().hasExtra("CLASSIFIEDS_DEEPLINK_DATA")) {
            try {
                JSONObject deeplinkData = new JSONObject(getIntent().getStringExtra("CLASSIFIEDS_DEEPLINK_DATA"));
                categoryName = deeplinkData.getString("categoryName");
            } catch (Exception ignored) {

            }
        }

        if (getIntent().hasExtra("NOTIFICATION_DATA"))
            notificationData = (Notification) getIntent().getSerializableExtra("NOTIFICATION_DATA");

        classifiedsTabLayout = findViewById(R.id.llClassifieds);
        registeredTabLayout = findViewById(R.id.llRegistered);
        pendingUnderlineLayout = findViewById(R.id.llPendingUnderline);
        registeredUnderlineLayout = findViewById(R.id.llRegisteredUnderline);
        classifiedsTabText = findViewById(R.id.tvClassifieds);
        myClassifiedsTabText = findViewById(R.id.tvMyClassifieds);
        favouriteIcon = findViewById(R.id.ivFavourite);
        favouriteLayout = findViewById(R.id.llFavourite);

        checkItOutView = findViewById(R.id.tvCheckItOut);
        notificationTitleView = findViewById(R.id.tvNotificationTitle);
        dashboardNotificationLayout = findViewById(R.id.rlDashboardNotification);
        closeNotificationLayout = findViewById(R.id.rlCloseNotification);
        closeNotificationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dashboardNotificationLayout.setVisibility(View.GONE);
            }
        });
        // The banner stays hidden until the AddressEntry handler gets a success result that
        // carries an address.
        dashboardNotificationLayout.setVisibility(View.GONE);

        dealsRecycler = findViewById(R.id.rvDeals);

        postClassifiedButton = findViewById(R.id.btnPostClassified);
        // The label depends on the freePostAvailable preference, which is read as false when
        // absent.
        postClassifiedButton.setText(getString(preferences.getBoolean("freePostAvailable", false) ? R.string.post_a_classified_for_free :
                R.string.post_a_classified));
        postClassifiedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 66. onActivityResult reloads both posting lists for this code
                // whatever the result code is.
                startActivityForResult(new Intent(ClassifiedsLandingScreenActivity.this, ClassifiedsCategoriesActivity.class), 66);
            }
        });


        selectedLanguage = preferences.getInt("SELECTED_LANGUAGE", 15);

        // The preselected category is taken only when both DATA and DATA2 are present; the value
        // of DATA2 is never read.
        if (getIntent().hasExtra("DATA") && getIntent().hasExtra("DATA2")) {
            selectedCategory = (Category) getIntent().getSerializableExtra("DATA");
        }

        if (getIntent().hasExtra("fromSuccessScreen")) {
            fromSuccessScreen = getIntent().getBooleanExtra("fromSuccessScreen", false);
        }

        if (getIntent().hasExtra("fromSplash")) {
            fromSplash = getIntent().getBooleanExtra("fromSplash", false);
        }

        subCategoryNameView = findViewById(R.id.tvSubCategoryName);

        categoriesRecycler = findViewById(R.id.rvCategories);
        postingsRecycler = findViewById(R.id.rvPrivateCampaigns);
        campaignLayout = findViewById(R.id.rlCampaign);

        searchBar = findViewById(R.id.rlSearchBar);
        searchCloseLayout = findViewById(R.id.llSearchClose);
        searchUnderlineLayout = findViewById(R.id.llSearchUnderline);
        searchIconLayout = findViewById(R.id.llSearchIcon);
        searchInput = findViewById(R.id.actvSearch);

        emptyView = findViewById(R.id.rlEmpty);
        emptyView.setVisibility(View.GONE);

        drawerPlaceHolderView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        backButton = findViewById(R.id.btnBack);
        // Same behaviour as onBackPressed: deep-link or splash launches open DashboardActivity
        // before this screen finishes.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!categoryName.equalsIgnoreCase("") || fromSplash) {
                    Intent intent = new Intent(ClassifiedsLandingScreenActivity.this, DashboardActivity.class);
                    startActivity(intent);
                }
                finish();
            }
        });

        setupNavigationDrawer(drawerPlaceHolderView, drawerLayout);

        setKeyboardVisibilityListener(this);

        // Called with false, so the search text starts empty and the first requests send an empty
        // query.
        showSearchBar(false);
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

        // On the keyboard search action, this clears the list and paging state and reloads page 0
        // with the current text as the query. It does nothing until setupPostingLists has created
        // allPostingsAdapter. Returning false leaves the event unconsumed.
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH && allPostingsAdapter != null) {
                    atBottom = false;
                    allPostingsEnd = false;
                    pageIndex = 0;
                    emptyView.setVisibility(View.GONE);
                    allPostingsAdapter.setItems(new ArrayList<>());
                    allPostingsAdapter.notifyDataSetChanged();
                    requestAllPostings(false, pageIndex);
                }
                return false;
            }
        });

        // showSearchBar(false) empties the text before the reload, so page 0 is requested with an
        // empty query.
        searchCloseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSearchBar(false);

                allPostingsEnd = false;
                pageIndex = 0;
                emptyView.setVisibility(View.GONE);
                allPostingsAdapter.setItems(new ArrayList<>());
                allPostingsAdapter.notifyDataSetChanged();
                requestAllPostings(false, pageIndex);
            }
        });


        searchIconLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchBar(true);
            }
        });

        // Registered here and unregistered in onDestroy, so broadcasts reach the screen for its
        // whole lifetime, not only while started.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(pushReceiver,
                        new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

        categoriesRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        categoriesAdapter = new ClassifiedsCategoryAdapter(this);
        categoriesAdapter.setListener(new ClassifiedsCategoryAdapter.CategoryClickListener() {

            @Override
            public void onCategoryClick(Category category) {
                selectedCategory = category;
                categoriesAdapter.setSelectedCategory(selectedCategory);
                categoriesAdapter.notifyDataSetChanged();

                allPostingsEnd = false;
                pageIndex = 0;

                myPostingsEnd = false;
                myPageIndex = 0;

                if (allPostingsAdapter != null) {
                    allPostingsAdapter.setItems(new ArrayList<>());
                    allPostingsAdapter.notifyDataSetChanged();
                }
                if (myPostingsAdapter != null) {
                    myPostingsAdapter.setItems(new ArrayList<>());
                    myPostingsAdapter.notifyDataSetChanged();
                }

                emptyView.setVisibility(View.GONE);

                setupPostingLists();
            }

            @Override
            public void onFavouriteClick(Category category) {
                favouriteOnly = true;
                applyCategory(category);
            }
        });
        categoriesRecycler.setAdapter(categoriesAdapter);

        favouriteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                favouriteOnly = true;
                // If no category has been selected yet, nothing is sent.
                if (selectedCategory != null)
                    applyCategory(selectedCategory);
            }
        });

        classifiedsTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showTab only queues a categories request; the posting list for the chosen tab is
                // rebuilt when that result arrives.
                showTab(1);
            }
        });

        registeredTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(2);
            }
        });


        // The listener is attached to the recycler itself, so it keeps working after
        // setupPostingLists swaps adapters.
        setupScrollListener();
        // A launch from the success screen opens the my-postings tab.
        showTab(fromSuccessScreen ? 2 : 1);
        requestLandingData();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        super.onDestroy();
    }

    /**
     * Every local broadcast re-requests the landing notification. When the push_intent_data extra
     * is a ProfileUpdate, its address is shown in a blue NotificationHelper banner anchored to the
     * postings list; when it is an AccountInfo, the account name is shown the same way. Any other
     * payload only triggers the refresh.
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            requestLandingData();
            if (intent.getExtras() != null) {
                if (intent.getSerializableExtra("push_intent_data") != null) {
                    if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                        ProfileUpdate update = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                        NotificationHelper.make(postingsRecycler, ClassifiedsLandingScreenActivity.this, NotificationHelper.getInstance().TYPE_DEFAULT, update.getAddress(), NotificationHelper.TYPE_DEFAULT);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                        NotificationHelper.getInstance().show();
                    } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                        AccountInfo info = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                        NotificationHelper.make(postingsRecycler, ClassifiedsLandingScreenActivity.this, NotificationHelper.getInstance().TYPE_DEFAULT, info.getAccountName(), NotificationHelper.TYPE_DEFAULT);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                        NotificationHelper.getInstance().show();
                    }
                }
            }
        }
    };

    @Override
    public void setTabSelected(boolean b) {
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean keyboardVisible) {
    }

    @Override
    public void onPositive(int reference, boolean isChecked) {
    }

    @Override
    public void onNegative(int reference, boolean isChecked) {
    }

    /**
     * Drawer back callback: unlike onBackPressed, it finishes without opening DashboardActivity.
     */
    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onDrawerClicked() {
        // Opens the drawer from the right edge.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Counts stored in-app notifications as the chunks of the preference string separated by "\n
     * \n". For example, "a\n \nb" gives 2. The length check keeps an empty string at 0, because
     * splitting "" yields one element. The drawer item at DRAWER_NOTIFICATION_POSITION is then
     * removed and re-added with the new count.
     */
    @Override
    public void onNotificationsUpdated() {
        String inAppNotifications = preferences.getString("in_app_notifications", "");
        int count = 0;
        if (inAppNotifications.length() > 0) {
            count = inAppNotifications.split("\n \n").length;
        }
        if (drawerPlaceHolderView != null) {
            drawerPlaceHolderView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerPlaceHolderView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, count));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 66 is the post-a-classified request and 401 the details-screen request. Either one, with
        // any result code, clears both lists and reloads from page 0.
        if (requestCode == 66 || requestCode == 401) {
            allPostingsEnd = false;
            pageIndex = 0;

            myPostingsEnd = false;
            myPageIndex = 0;

            if (allPostingsAdapter != null) {
                allPostingsAdapter.setItems(new ArrayList<>());
                allPostingsAdapter.notifyDataSetChanged();
            }
            if (myPostingsAdapter != null) {
                myPostingsAdapter.setItems(new ArrayList<>());
                myPostingsAdapter.notifyDataSetChanged();
            }
            emptyView.setVisibility(View.GONE);

            setupPostingLists();
        }
    }

    /**
     * Shows the loader and queues a favourite job for the category id. The TextPairD handler hides
     * the loader and reruns showTab(1).
     */
    private void applyCategory(Category category) {
        showLoading();
        jobManager.addJobInBackground(new FavouriteCategoryJob(category.getId()));
    }

    @Override
    public void onBackPressed() {
        // A screen opened from a deep link (non-empty categoryName) or from splash starts
        // DashboardActivity before finishing.
        if (!categoryName.equalsIgnoreCase("") || fromSplash) {
            Intent intent = new Intent(ClassifiedsLandingScreenActivity.this, DashboardActivity.class);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Maps the fixed deep-link keys to category ids: books 3, mobile_phones 1, vehicles 2, houses
     * 6, lands 5, baby_products 4. The loop stops at the first category whose id matches the key.
     * An unknown key, or no matching id, leaves selectedCategory as it was, which may be null or
     * the intent's DATA category.
     */
    private void selectCategoryByName() {
        for (Category category : categories) {
            if (categoryName.equalsIgnoreCase("books") && category.getId() == 3) {
                selectedCategory = category;
                categoriesAdapter.setSelectedCategory(selectedCategory);
                break;
            } else if (categoryName.equalsIgnoreCase("mobile_phones") && category.getId() == 1) {
                selectedCategory = category;
                categoriesAdapter.setSelectedCategory(selectedCategory);
                break;
            } else if (categoryName.equalsIgnoreCase("vehicles") && category.getId() == 2) {
                selectedCategory = category;
                categoriesAdapter.setSelectedCategory(selectedCategory);
                break;
            } else if (categoryName.equalsIgnoreCase("houses") && category.getId() == 6) {
                selectedCategory = category;
                categoriesAdapter.setSelectedCategory(selectedCategory);
                break;
            } else if (categoryName.equalsIgnoreCase("lands") && category.getId() == 5) {
                selectedCategory = category;
                categoriesAdapter.setSelectedCategory(selectedCategory);
                break;
            } else if (categoryName.equalsIgnoreCase("baby_products") && category.getId() == 4) {
                selectedCategory = category;
                categoriesAdapter.setSelectedCategory(selectedCategory);
                break;
            }
        }
    }

    /**
     * A non-empty reference id must be numeric, because Integer.parseInt throws otherwise. It is
     * parsed again for each category and compared with the category's id; if none matches, the
     * selection is left as it was. With an empty id, the first entry is chosen, but only when
     * nothing was selected before.
     */
    private void selectCategoryFromNotification() {
        if (!notificationData.getReferenceId().equalsIgnoreCase("")) {
            for (Category category : categories) {
                if (category.getId() == Integer.parseInt(notificationData.getReferenceId())) {
                    selectedCategory = category;
                    categoriesAdapter.setSelectedCategory(selectedCategory);
                    break;
                }
            }
        } else {
            if (selectedCategory == null && categories.size() > 0) {
                selectedCategory = categories.get(0);
                categoriesAdapter.setSelectedCategory(selectedCategory);
            }
        }
    }

    /**
     * Only banner type 1 opens the bulk-package purchase screen, flagged with
     * FROM_CLASSIFIEDS_DASHBOARD; every other type does nothing.
     */
    private void launchBulkPackage(final int tab) {
        if (tab == 1) {
            Intent intent = new Intent(ClassifiedsLandingScreenActivity.this, ClassifiedsPurchaseBulkPackageActivity.class);
            intent.putExtra("FROM_CLASSIFIEDS_DASHBOARD", true);
            startActivity(intent);
        }
    }

    /**
     * Queues a categories job with the page and the current search text. The loader is shown only
     * when refreshList is false; showTab passes true, so category loads run without it. When
     * offline, it hides the loader and shows the no-connection snackbar.
     */
    private void requestSearchResults(boolean refreshList, int pageIndex) {
        if (requiresNetwork()) {
            jobManager.addJobInBackground(new GetClassifiedsCategoriesJob(pageIndex, searchInput.getText().toString()));
            if (!refreshList)
                showLoading();
        } else {
            hideLoading();
            showSnackbar(emptyView, getString(R.string.no_internet_connetion));
        }
    }

    private void requestLandingData() {
        jobManager.addJobInBackground(new ClassifiedNotificationsJob());
    }

    /**
     * Sends 0 as the category filter when nothing is selected, and 0 as the third job argument in
     * every case. This method never shows the loader itself.
     */
    private void requestMyPostings(boolean refreshList, int pageIndex) {
        if (requiresNetwork()) {
            long selectedCatId = 0;

            if (selectedCategory != null)
                selectedCatId = selectedCategory.getId();

            jobManager.addJobInBackground(new ClassifiedsPostingsJob2(pageIndex, searchInput.getText().toString(), 0, selectedCatId));
        } else {
            hideLoading();
            showSnackbar(emptyView, getString(R.string.no_internet_connetion));
        }
    }

    private void requestAllPostings(boolean refreshList, int pageIndex) {
        if (requiresNetwork()) {
            long selectedCatId = 0;

            if (selectedCategory != null)
                selectedCatId = selectedCategory.getId();

            // The loader is shown only when refreshList is false; paging from the scroll listener
            // passes true, so no loader covers the list.
            jobManager.addJobInBackground(new ClassifiedsPostingsJob(pageIndex, searchInput.getText().toString(), 0, selectedCatId));
            if (!refreshList)
                showLoading();
        } else {
            // When the request came from the scroll listener, this undoes its increment and clears
            // the flag so the same page is requested on the next scroll. For example, page 2
            // bumped to 3 while offline goes back to 2.
            if (loadingMorePostings) {
                loadingMorePostings = false;
                this.pageIndex--;
            }
            hideLoading();
            showSnackbar(emptyView, getString(R.string.no_internet_connetion));
        }
    }

    private void setupPostingLists() {
        //---------- All Postings ----------//
        postingsRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // Both adapters are created fresh on every call, with empty lists and the stored access
        // token. The last argument is false here and true for the my-postings adapter.
        allPostingsAdapter = new ClassifiedsCategoryAdapter2(this, new ArrayList<>(), selectedLanguage, preferences.getString(AppConstants.ACCESS_TOKEN, ""), false);
        pageIndex = 0;
        allPostingsAdapter.setListener(new ClassifiedsCategoryAdapter2.CategoryClickListener() {
            @Override
            public void onItemClick(Classified classified) {
                Intent intent;
                // Category ids 1 to 10 each open their own details screen, and any other id
                // ignores the tap. Request code 401 makes the return trigger a full reload.
                if (classified.getClassifiedCategory().getId() == 1) {
                    intent = new Intent(ClassifiedsLandingScreenActivity.this, ClassifiedDetailsActivity.class);
                } else if (classified.getClassifiedCategory().getId() == 2) {
                    intent = new Intent(ClassifiedsLandingScreenActivity.this, ClassifiedDetailsVehicleActivity.class);
                } else if (classified.getClassifiedCategory().getId() == 3) {
                    intent = new Intent(ClassifiedsLandingScreenActivity.this, ClassifiedDetailsBookActivity.class);
                } else if (classified.getClassifiedCategory().getId() == 4) {
                    intent = new Intent(ClassifiedsLandingScreenActivity.this, ClassifiedDetailsBabyProductsActivity.class);
                } else if (classified.getClassifiedCategory().getId() == 5) {
                    intent = new Intent(ClassifiedsLandingScreenActivity.this, ClassifiedDetailsLandsActivity.class);
                } else if (classified.getClassifiedCategory().getId() == 6) {
                    intent = new Intent(ClassifiedsLandingScreenActivity.this, ClassifiedDetailsHousesActivity.class);
                } else if (classified.getClassifiedCategory().getId() == 7) {
                    intent = new Intent(ClassifiedsLandingScreenActivity.this, ClassifiedDetailsElectronicsItemActivity.class);
                } else if (classified.getClassifiedCategory().getId() == 8) {
                    intent = new Intent(ClassifiedsLandingScreenActivity.this, ClassifiedDetailsJobActivity.class);
                } else if (classified.getClassifiedCategory().getId() == 9) {
                    intent = new Intent(ClassifiedsLandingScreenActivity.this, ClassifiedDetailsExportItemActivity.class);
                } else if (classified.getClassifiedCategory().getId() == 10) {
                    intent = new Intent(ClassifiedsLandingScreenActivity.this, ClassifiedDetailsProposalActivity.class);
                } else {
                    return;
                }

                intent.putExtra("DATA", classified);
                startActivityForResult(intent, 401);
            }

            @Override
            public void onCategoryClick(CategoryWithClassifieds category) {
               // Tapping a category header sends the favourite request for that header's category.
               applyCategory(category.getCategory());
            }

            @Override
            public void onFavouriteClick(CategoryWithClassifieds category) {
                // Opens the full listing for the header's category as public postings
                // (IS_MY_LISTING false).
                Intent intent = new Intent(ClassifiedsLandingScreenActivity.this, ClassifiedsAllClassifiedsActivity.class);
                intent.putExtra("DATA", category.getCategory());
                intent.putExtra("IS_MY_LISTING", false);
                startActivity(intent);
            }
        });

        //----------- My Postings -----------//
        postingsRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        myPostingsAdapter = new ClassifiedsCategoryAdapter2(this, new ArrayList<>(), selectedLanguage, preferences.getString(AppConstants.ACCESS_TOKEN, ""), true);
        myPageIndex = 0;
        myPostingsAdapter.setListener(new ClassifiedsCategoryAdapter2.CategoryClickListener() {
            @Override
            public void onItemClick(Classified classified) {
                Intent intent;
                if (classified.getClassifiedCategory().getId() == 1) {
                    intent = new Intent(ClassifiedsLandingScreenActivity.this, ClassifiedDetailsActivity.class);
                } else if (classified.getClassifiedCategory().getId() == 2) {
                    intent = new Intent(ClassifiedsLandingScreenActivity.this, ClassifiedDetailsVehicleActivity.class);
                } else if (classified.getClassifiedCategory().getId() == 3) {
                    intent = new Intent(ClassifiedsLandingScreenActivity.this, ClassifiedDetailsBookActivity.class);
                } else if (classified.getClassifiedCategory().getId() == 4) {
                    intent = new Intent(ClassifiedsLandingScreenActivity.this, ClassifiedDetailsBabyProductsActivity.class);
                } else if (classified.getClassifiedCategory().getId() == 5) {
                    intent = new Intent(ClassifiedsLandingScreenActivity.this, ClassifiedDetailsLandsActivity.class);
                } else if (classified.getClassifiedCategory().getId() == 6) {
                    intent = new Intent(ClassifiedsLandingScreenActivity.this, ClassifiedDetailsHousesActivity.class);
                } else if (classified.getClassifiedCategory().getId() == 7) {
                    intent = new Intent(ClassifiedsLandingScreenActivity.this, ClassifiedDetailsElectronicsItemActivity.class);
                } else if (classified.getClassifiedCategory().getId() == 8) {
                    intent = new Intent(ClassifiedsLandingScreenActivity.this, ClassifiedDetailsJobActivity.class);
                } else if (classified.getClassifiedCategory().getId() == 9) {
                    intent = new Intent(ClassifiedsLandingScreenActivity.this, ClassifiedDetailsExportItemActivity.class);
                } else if (classified.getClassifiedCategory().getId() == 10) {
                    intent = new Intent(ClassifiedsLandingScreenActivity.this, ClassifiedDetailsProposalActivity.class);
                } else {
                    return;
                }

                intent.putExtra("DATA", classified);
                // IS_MY_LISTING true is the one extra that differs from the all-postings handler.
                intent.putExtra("IS_MY_LISTING", true);
                startActivityForResult(intent, 401);
            }

            @Override
            public void onCategoryClick(CategoryWithClassifieds category) {
                applyCategory(category.getCategory());
            }

            @Override
            public void onFavouriteClick(CategoryWithClassifieds category) {
                Intent intent = new Intent(ClassifiedsLandingScreenActivity.this, ClassifiedsAllClassifiedsActivity.class);
                intent.putExtra("DATA", category.getCategory());
                // Same full-listing screen as the all-postings header, flagged as the user's own
                // listings.
                intent.putExtra("IS_MY_LISTING", true);
                startActivity(intent);
            }
        });

        // Any tab other than 1 falls to the my-postings branch below.
        if (selectedTab == 1) {
            allPostingsEnd = false;
            pageIndex = 0;

            loadingMorePostings = false;

            // No category is selected when the category list failed to load
            if (selectedCategory != null) {
                // 16 shows the Si name, 17 the Ta name, and any other language the En name.
                if (selectedLanguage == 16)
                    subCategoryNameView.setText(selectedCategory.getNameSi());
                else if (selectedLanguage == 17)
                    subCategoryNameView.setText(selectedCategory.getNameTa());
                else
                    subCategoryNameView.setText(selectedCategory.getNameEn());

                // The heart icon shows whether the selected category is a favourite.
                if (!selectedCategory.isFavourite())
                    favouriteIcon.setImageDrawable(getResources().getDrawable(R.drawable.heart_no_fill));
                else
                    favouriteIcon.setImageDrawable(getResources().getDrawable(R.drawable.heart_fill));
            }

            postingsRecycler.setAdapter(allPostingsAdapter);

            // Page 0 is requested with refreshList false, so the loader covers the list until the
            // result arrives.
            requestAllPostings(false, pageIndex);
        } else {
            postingsRecycler.setAdapter(myPostingsAdapter);
            requestMyPostings(false, pageIndex);
        }
    }

    /**
     * Marks the chosen tab with a blue underline and the other with white; both tab labels get the
     * same purple. It then re-requests categories from page 0 without a loader. Because
     * loadingCategories is false, the result does a full replace and ends in setupPostingLists, so
     * every tab change reloads categories and postings.
     */
    private void showTab(int tab) {
        selectedTab = tab;

        if (tab == 1) {
            pendingUnderlineLayout.setBackgroundColor(getResources().getColor(R.color.app_color_blue));
            registeredUnderlineLayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        } else {
            pendingUnderlineLayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
            registeredUnderlineLayout.setBackgroundColor(getResources().getColor(R.color.app_color_blue));
        }
        classifiedsTabText.setTextColor(getResources().getColor(R.color.colorPrimaryTextPurple));
        myClassifiedsTabText.setTextColor(getResources().getColor(R.color.colorPrimaryTextPurple));

        categoriesRecycler.setVisibility(View.VISIBLE);

        requestSearchResults(true, 0);
    }

    private void setupScrollListener() {
        postingsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // canScrollVertically(1) is false once the list cannot scroll further down. A new
                // page is requested only at the bottom, when the list has not ended, no page load
                // is in flight, and at least one posting is shown. For example, with 10 postings
                // from page 0, reaching the bottom requests page 1 without a loader, and the
                // handler appends it.
                atBottom = !postingsRecycler.canScrollVertically(1);
                if (atBottom && !allPostingsEnd && !loadingMorePostings && allPostingsAdapter.getItemCount() > 0) {
                    loadingMorePostings = true;
                    pageIndex++;
                    requestAllPostings(loadingMorePostings, pageIndex);
                }
            }
        });
    }

    /**
     * Both modes keep the bar and underline visible and the close control hidden. Only false
     * clears the text and hides the keyboard.
     */
    private void showSearchBar(boolean showText) {
        searchCloseLayout.setVisibility(View.GONE);
        searchBar.setVisibility(View.VISIBLE);
        searchUnderlineLayout.setVisibility(View.VISIBLE);
        if (!showText) {
            searchInput.setText("");
            hideKeyboardFromFocus(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any throwable from registering is swallowed, including the error EventBus raises when
        // the same subscriber is registered twice. Events posted while unregistered are not
        // delivered here, since these subscriptions are not sticky.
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

    /**
     * Shows the landing banner only for a success result that carries an address, with the message
     * in the selected language. "Check it out" passes the address's type to launchBulkPackage. Any
     * other result hides the banner.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetClassifiedsDashboardNotificationsWebJobCompletedEvent(final AddressEntry entry) {
        if (entry.getName().equalsIgnoreCase(AppConstants.SUCCESS) && entry.getAddress() != null) {
            dashboardNotificationLayout.setVisibility(View.VISIBLE);
            if (selectedLanguage == 16) {
                notificationTitleView.setText(entry.getAddress().getMessageSi());
            } else if (selectedLanguage == 17) {
                notificationTitleView.setText(entry.getAddress().getMessageTa());
            } else {
                notificationTitleView.setText(entry.getAddress().getMessageEn());
            }
            checkItOutView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchBulkPackage(entry.getAddress().getType());
                }
            });
        } else {
            dashboardNotificationLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the my-postings list. A page with fewer than 10 entries ends the list; for example, 7
     * entries are shown and no more are requested. An empty page clears the list and ends it.
     * TEMPORARILY_UNAVAILABLE opens the maintenance screen, and any other result only ends the
     * list. This handler leaves the empty view untouched.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetClassifiedsLandingMyPostingsWebJobCompletedEvent(final RegionGroup regionGroup) {
        hideLoading();
        if (regionGroup.getName() != null && regionGroup.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (regionGroup.getRegions() != null && regionGroup.getRegions().size() > 0) {
                if (regionGroup.getRegions().size() < 10)
                    myPostingsEnd = true;

                if (loadingMoreMyPostings)
                    myPostingsAdapter.addItems(regionGroup.getRegions());
                else
                    myPostingsAdapter.setItems(regionGroup.getRegions());
                myPostingsAdapter.notifyDataSetChanged();
            } else {
                myPostingsAdapter.setItems(new ArrayList<>());
                myPostingsAdapter.notifyDataSetChanged();
                myPostingsEnd = true;
            }
        } else if (regionGroup.getName() != null && regionGroup.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            openMaintenance("");
        } else {
            myPostingsEnd = true;
        }
        loadingMoreMyPostings = false;
    }

    /**
     * Same rules as the my-postings handler, applied to the all-postings list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetClassifiedsLandingAllPostingsWebJobCompletedEvent(final RegionList regionGroup) {
        hideLoading();
        if (regionGroup.getName() != null && regionGroup.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (regionGroup.getRegions() != null && regionGroup.getRegions().size() > 0) {
                if (regionGroup.getRegions().size() < 10)
                    allPostingsEnd = true;

                if (loadingMorePostings)
                    allPostingsAdapter.addItems(regionGroup.getRegions());
                else
                    allPostingsAdapter.setItems(regionGroup.getRegions());
                allPostingsAdapter.notifyDataSetChanged();
            } else {
                allPostingsAdapter.setItems(new ArrayList<>());
                allPostingsAdapter.notifyDataSetChanged();
                allPostingsEnd = true;
            }
        } else if (regionGroup.getName() != null && regionGroup.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            openMaintenance("");
        } else {
            allPostingsEnd = true;
            emptyView.setVisibility(View.VISIBLE);
        }
        // This runs after every result and overrides the earlier branches: the empty view appears
        // only when the adapter has no postings. After a failed next-page request the earlier
        // postings remain, so the empty view stays hidden.
        if (allPostingsAdapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        loadingMorePostings = false;
    }

    /**
     * Handles a categories page. A full load rebuilds the strip with an "All" entry first; a
     * next-page load appends to it. After updating the strip, it picks selectedCategory and calls
     * setupPostingLists, even after a failure or a maintenance redirect.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetClassifiedsCategoriesWebJobCompletedEvent(final NamedBookingList bookingList) {
        hideLoading();
        if (bookingList.getName() != null && bookingList.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (bookingList.getBookings() != null && bookingList.getBookings().size() > 0) {
                if (bookingList.getBookings().size() < 10)
                    categoriesEnd = true;

                if (loadingCategories) {
                    categories.addAll(bookingList.getBookings());
                    categoriesAdapter.addCategories(categories);
                } else {
                    // Prepend an "All" entry on every full load
                    categories.clear();
                    if (categories.isEmpty()) {
                        // The synthetic entry has id 0, the same filter id the posting requests
                        // send when no category is selected. Its name is the localized "all"
                        // string in all three languages.
                        Category category = new Category();
                        category.setId(0);
                        category.setNameEn(getString(R.string.all));
                        category.setNameSi(getString(R.string.all));
                        category.setNameTa(getString(R.string.all));
                        categories.add(category);
                    }

                    categories.addAll(bookingList.getBookings());
                    categoriesAdapter.setCategories(categories);
                }
                categoriesAdapter.notifyDataSetChanged();
            } else {
                // An empty success clears the adapter, but the categories field keeps its previous
                // entries.
                categoriesAdapter.setCategories(new ArrayList<Category>());
                categoriesAdapter.notifyDataSetChanged();
                categoriesEnd = true;
            }
        } else if (bookingList.getName() != null && bookingList.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            openMaintenance("");
        } else {
            categoriesEnd = true;
            emptyView.setVisibility(View.VISIBLE);
        }
        if (categoriesAdapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

        loadingCategories = false;


        // A deep-link name takes priority over notification data. Without either, the first entry
        // is chosen, which after a full load is the "All" entry.
        if (bookingList.getBookings() != null && categories.size() > 0) {
            if (!categoryName.equalsIgnoreCase(""))
                selectCategoryByName();
            else if (notificationData != null) {
                selectCategoryFromNotification();
            } else {
                selectedCategory = categories.get(0);
                categoriesAdapter.setSelectedCategory(selectedCategory);
            }
        } else {
            // With no usable categories, the heart is reset to unfilled.
            favouriteIcon.setImageDrawable(getResources().getDrawable(R.drawable.heart_no_fill));
        }

        setupPostingLists();
    }

    /**
     * The result content is not inspected. The loader shown by applyCategory is hidden, and
     * showTab(1) switches to the all-postings tab and reloads categories and postings, refreshing
     * the heart state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostClassifiedsUpdateCategoryAsFavouriteWebJobCompletedEvent(final TextPairD result) {
        hideLoading();
        showTab(1);
    }
}
