/*
 * Shows one classifieds category's listings as a paged list, with search, a favourite toggle, a
 * right-hand navigation drawer and in-app push notices. onCreate reads the Category from the
 * intent and wires the views, then setupList builds a fresh adapter and requestPosts queues a
 * background job for page 0. The reply comes back on the main thread through an EventBus handler,
 * which either replaces or appends the listings. The scroll listener, the search actions and
 * onActivityResult drive paging by sharing pageNumber, updatingItem and endReached. A favourite
 * toggle queues its own job, and its completion event requests the list again.
 */
package com.zenvinix.mobile.activity;

import app.adapters.ClassifiedsAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.dialog.CheckBoxDialog;
import app.dialog.DrawerMenuFragment;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import app.events.RegionGroup;
import app.events.RegionList;
import app.events.TextPairD;
import app.jobs.ClassifiedsPostingsJob;
import app.jobs.ClassifiedsPostingsJob2;
import app.jobs.FavouriteCategoryJob;
import app.model.AccountInfo;
import app.model.ProfileUpdate;
import app.model2.Category;
import app.model2.CategoryWithClassifieds;
import app.model2.Classified;
import notification.NotificationHelper;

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

import java.util.ArrayList;

import org.greenrobot.eventbus.ThreadMode;

public class ClassifiedsAllClassifiedsActivity
    extends BaseActivity
    implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, BaseActivity.KeyboardVisibilityListener, CheckBoxDialog.CheckBoxDialogListener
{
    
    public static final String TAG = ClassifiedsAllClassifiedsActivity.class.getSimpleName();
    private CustomFontButton postButton;
    /**
     * True only while a next-page request is in flight. It makes the reply handlers append rather
     * than replace, and it blocks the scroll listener from queueing another page until a reply
     * clears it.
     */
    private boolean updatingItem;
    /**
     * Set once a reply shows no more pages exist: fewer than 10 listings, an empty result or a
     * failure. Every path that restarts from page 0 clears it.
     */
    private boolean endReached;
    /**
     * Zero-based page index sent with the next request. The scroll listener increments it, and an
     * offline attempt rolls it back.
     */
    private int pageNumber;
    private int resultOffset;
    private RelativeLayout emptyView;
    private boolean dataChanged;
    private RecyclerView recyclerView;
    private ClassifiedsAdapter adapter;
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private LinearLayout backButton;
    private RelativeLayout searchBar;
    private LinearLayout searchClose;
    private LinearLayout searchUnderline;
    private LinearLayout searchIcon;
    private AutoCompleteTextView searchInput;
    private RelativeLayout campaignLayout;
    /**
     * The category whose listings are shown. It comes from the "DATA" extra and is replaced by the
     * reply's copy on each fresh first page.
     */
    private Category classified;
    private CustomFontTextView subCategoryNameView;
    private LinearLayout favouriteLayout;
    private AppCompatImageView favouriteIcon;
    private CustomFontTextView titleView;
    private boolean atBottom = false;
    private boolean hasPendingRefresh = false;
    private boolean hasSearched = false;
    private boolean firstLoad = false;
    private int scrollOffset = 0;
    private boolean listEmpty = false;
    /**
     * Language code read from preferences, with 15 as the default. Here 16 picks getNameSi, 17
     * picks getNameTa and any other value picks getNameEn.
     */
    private int selectedLanguage = 0;
    private boolean favouriteRequested = false;
    private ArrayList<Category> classifiedList = new ArrayList<Category>();
    private int sortType = 0;
    /**
     * Taken from the "IS_MY_LISTING" extra. It selects ClassifiedsPostingsJob2 over
     * ClassifiedsPostingsJob, and it is passed on to the adapter and the details screens.
     */
    private boolean isMyListing = false;
    /**
     * Receives local broadcasts for AppConstants.NOTIFICATED_RECIEVED from onCreate until
     * onDestroy. It shows the carried message as a blue notice anchored on the list.
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver()
    {
        
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            // Broadcasts without extras, or without a "push_intent_data" payload, are ignored.
            // Payload types other than ProfileUpdate and AccountInfo fall through both branches
            // and show nothing.
            if (intent.getExtras() == null)
            {
                return;
            }
            if (intent.getSerializableExtra("push_intent_data") == null)
            {
                return;
            }
            if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate)
            {
                ProfileUpdate object = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                // make builds the notice and show displays it. The background colour is set
                // between these two calls, on the view that make created.
                NotificationHelper.getInstance().make(recyclerView, ClassifiedsAllClassifiedsActivity.this, NotificationHelper.TYPE_DEFAULT, object.getMessage(), NotificationHelper.TYPE_DEFAULT);
                NotificationHelper.getInstance().getView().setBackgroundColor(ClassifiedsAllClassifiedsActivity.this.getResources().getColor(R.color.app_color_blue));
                NotificationHelper.getInstance().show();
            }
            else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo)
            {
                AccountInfo object = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                NotificationHelper.getInstance().make(recyclerView, ClassifiedsAllClassifiedsActivity.this, NotificationHelper.TYPE_DEFAULT, object.getMessage(), NotificationHelper.TYPE_DEFAULT);
                NotificationHelper.getInstance().getView().setBackgroundColor(ClassifiedsAllClassifiedsActivity.this.getResources().getColor(R.color.app_color_blue));
                NotificationHelper.getInstance().show();
            }
        }
    };
    
    @Override
    public void setTabSelected(boolean isTabSelected)
    {
    
    }
    
    @Override
    public void onKeyboardVisibilityChanged(boolean isKeyboardVisible)
    {
    
    }
    
    @Override
    public void onPositive(int type, boolean isChecked)
    {
    
    }
    
    @Override
    public void onNegative(int type, boolean isChecked)
    {
    
    }
    
    @Override
    public void onBackClicked()
    {
        finish();
    }
    
    @Override
    public void onDrawerClicked()
    {
        // The navigation drawer opens from the right edge.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }
    
    private void toggleFavourite(Category category)
    {
        // The loading overlay stays up until
        // onPostClassifiedsUpdateCategoryAsFavouriteWebJobCompletedEvent hides it. That handler
        // then reloads the list.
        showLoading();
        jobManager.addJobInBackground(
            new FavouriteCategoryJob(
                category.getId()
            )
        );
    }
    
    @Override
    public void onNotificationsUpdated()
    {
        // Stored notifications are separated by blank lines
        String notifications = preferences.getString("in_app_notifications", "");
        // The count stays 0 for an empty preference. Without the length check, splitting "" would
        // return one element and count one notice.
        int notificationCount = 0;
        if (notifications.length() > 0)
        {
            // For example, "a\n \nb" splits into two parts and gives a count of 2.
            notificationCount = notifications.split("\n \n").length;
        }
        if (drawerView != null)
        {
            // The drawer item at the notification position is removed and then re-added at the
            // same index, so it is replaced by one showing the new count.
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notificationCount));
        }
    }
    
    private void requestPosts(boolean loadIndicator, int page)
    {
        if (requiresNetwork())
        {
            // A null category sends 0 as the category id.
            long categoryId = 0;
            if (classified != null)
            {
                categoryId = classified.getId();
            }
            if (!isMyListing)
            {
                // The current search text goes with every request, so paging and reloads keep the
                // active filter.
                jobManager.addJobInBackground(new ClassifiedsPostingsJob(page, searchInput.getText().toString(), 0L, categoryId));
            }
            else
            {
                jobManager.addJobInBackground(new ClassifiedsPostingsJob2(page, searchInput.getText().toString(), 0L, categoryId));
            }
            
            // Callers pass true for next-page and sort reloads, and these run without the
            // full-screen overlay. Fresh first-page loads pass false and show it.
            if (!loadIndicator)
            {
                showLoading();
            }
            
        }
        else
        {
            // Offline, any loading overlay is dismissed and a notice is shown instead. A pending
            // next-page request is rolled back so paging can ask for that page again.
            hideLoading();
            // Example: the scroll listener raised pageNumber from 2 to 3, then found no network.
            // The count goes back to 2 and updatingItem is cleared, so the next scroll to the
            // bottom asks for page 3 again.
            if (updatingItem)
            {
                updatingItem = false;
                pageNumber--;
            }
            showSnackbar(emptyView, getString(R.string.no_internet_connetion));
        }
    }
    
    private void setupList()
    {
        // Paging restarts from the first page with no request marked as in flight.
        endReached = false;
        pageNumber  = 0;
        updatingItem = false;
        // The sub-category label uses the same language choice as the title set in onCreate.
        if (selectedLanguage == 16)
        {
            subCategoryNameView.setText(classified.getNameSi());
        }
        else if (selectedLanguage == 17)
        {
            subCategoryNameView.setText(classified.getNameTa());
        }
        else
        {
            subCategoryNameView.setText(classified.getNameEn());
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // A new adapter starts empty on every setup. It gets the stored access token, or "" if
        // there is none. The scroll listener reads the adapter field, so it always works on this
        // latest instance.
        adapter = new ClassifiedsAdapter(this, new ArrayList<>(), selectedLanguage, preferences.getString(AppConstants.ACCESS_TOKEN, ""), isMyListing);
        pageNumber  = 0;
        adapter.setListener(new ClassifiedsAdapter.ClassifiedClickListener()
        {
            @Override
            public void onItemClick(Classified classified)
            {
                // Each category type has its own details screen
                Intent in = null;
                // The listing's own category id, from 1 to 10, picks the details screen. Any other
                // id opens nothing.
                if (classified.getClassifiedCategory().getId() == 1)
                {
                    in = new Intent(ClassifiedsAllClassifiedsActivity.this, ClassifiedDetailsActivity.class);
                }
                else if (classified.getClassifiedCategory().getId() == 2)
                {
                    in = new Intent(ClassifiedsAllClassifiedsActivity.this, ClassifiedDetailsVehicleActivity.class);
                }
                else if (classified.getClassifiedCategory().getId() == 3)
                {
                    in = new Intent(ClassifiedsAllClassifiedsActivity.this, ClassifiedDetailsBookActivity.class);
                }
                else if (classified.getClassifiedCategory().getId() == 4)
                {
                    in = new Intent(ClassifiedsAllClassifiedsActivity.this, ClassifiedDetailsBabyProductsActivity.class);
                }
                else if (classified.getClassifiedCategory().getId() == 5)
                {
                    in = new Intent(ClassifiedsAllClassifiedsActivity.this, ClassifiedDetailsLandsActivity.class);
                }
                else if (classified.getClassifiedCategory().getId() == 6)
                {
                    in = new Intent(ClassifiedsAllClassifiedsActivity.this, ClassifiedDetailsHousesActivity.class);
                }
                else if (classified.getClassifiedCategory().getId() == 7)
                {
                    in = new Intent(ClassifiedsAllClassifiedsActivity.this, ClassifiedDetailsElectronicsItemActivity.class);
                }
                else if (classified.getClassifiedCategory().getId() == 8)
                {
                    in = new Intent(ClassifiedsAllClassifiedsActivity.this, ClassifiedDetailsJobActivity.class);
                }
                else if (classified.getClassifiedCategory().getId() == 9)
                {
                    in = new Intent(ClassifiedsAllClassifiedsActivity.this, ClassifiedDetailsExportItemActivity.class);
                }
                else if (classified.getClassifiedCategory().getId() == 10)
                {
                    in = new Intent(ClassifiedsAllClassifiedsActivity.this, ClassifiedDetailsProposalActivity.class);
                }
                if (in != null)
                {
                    // Request code 401 makes onActivityResult rebuild the list from page 0 when
                    // the details screen returns, whatever its result code.
                    in.putExtra("DATA", classified);
                    in.putExtra("IS_MY_LISTING", isMyListing);
                    startActivityForResult(in, 401);
                }
            }
        });
        recyclerView.setAdapter(adapter);
        // The heart icon reflects the favourite flag of the Category passed in. It is refreshed
        // here and when a fresh first page brings the category back.
        if (!classified.isFavourite())
        {
            favouriteIcon.setImageDrawable(getResources().getDrawable(R.drawable.heart_no_fill));
        }
        else
        {
            favouriteIcon.setImageDrawable(getResources().getDrawable(R.drawable.heart_fill));
        }
        // The first page is requested with the loading overlay shown.
        requestPosts(false, pageNumber);
    }
    
    private void reloadWithSort(int selectedSortType)
    {
        // The chosen sort is stored, and the request restarts from page 0 with the current search
        // text.
        this.sortType = selectedSortType;
        // Paging restarts at page 0. updatingItem is left as it is, so the reply replaces the list
        // unless a next-page request was still pending.
        endReached = false;
        pageNumber = 0;
        requestPosts(true, pageNumber);
    }
    
    private void setupScrollListener()
    {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                // Load the next page once the list can no longer scroll down
                atBottom = (!ClassifiedsAllClassifiedsActivity.this.recyclerView.canScrollVertically(1));
                // The empty-adapter check keeps an empty or not-yet-loaded list from asking for
                // page 1. updatingItem keeps repeated scroll callbacks from queueing the same page
                // twice.
                if (atBottom && !endReached && !updatingItem && adapter.getItemCount() > 0)
                {
                    updatingItem = true;
                    pageNumber++;
                    // Passing true here keeps the full-screen overlay hidden during next-page
                    // loads.
                    requestPosts(updatingItem, pageNumber);
                }
            }
        });
    }
    
    private void setSearchMode(final boolean searchCloseEnabled)
    {
        // The close control stays hidden in both modes. The bar and underline are always visible.
        searchClose.setVisibility(View.GONE);
        searchBar.setVisibility(View.VISIBLE);
        searchUnderline.setVisibility(View.VISIBLE);
        // Leaving search mode clears the query and hides the keyboard. Entering it keeps the
        // current text.
        if (!searchCloseEnabled)
        {
            searchInput.setText("");
            hideKeyboardFromFocus(this);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 66 is the post-a-classified flow and code 401 is a details screen. Both return to a
        // rebuilt list.
        if (requestCode == 66 || requestCode == 401)
        {
            endReached = false;
            pageNumber = 0;
            dataChanged = false;
            resultOffset = 0;
            // The old items are cleared first, so nothing stale shows while setupList swaps in a
            // new adapter and requests page 0.
            adapter.setItems(new ArrayList<>());
            adapter.notifyDataSetChanged();
            emptyView.setVisibility(View.GONE);
            setupList();
        }
    }
    
    @Override
    public void onBackPressed()
    {
        finish();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.classifieds_all_classifieds_activity);
        favouriteIcon  =findViewById(R.id.ivFavourite);
        titleView = findViewById(R.id.tvTitle);
        favouriteLayout = findViewById(R.id.llFavourite);
        // The language is read before the title is set, because the title depends on it.
        selectedLanguage = preferences.getInt("SELECTED_LANGUAGE", 15);
        // The title and category are filled only when the launching intent carries "DATA".
        if (getIntent().hasExtra("DATA"))
        {
            classified = (Category) getIntent().getSerializableExtra("DATA");
            isMyListing = getIntent().getBooleanExtra("IS_MY_LISTING", false);
            if (selectedLanguage == 16)
            {
                titleView.setText(classified.getNameSi());
            }
            else if (selectedLanguage == 17)
            {
                titleView.setText(classified.getNameTa());
            }
            else
            {
                titleView.setText(classified.getNameEn());
            }
        }
        subCategoryNameView = findViewById(R.id.tvSubCategoryName);
        recyclerView = findViewById(R.id.rvPrivateCampaigns);
        campaignLayout = findViewById(R.id.rlCampaign);
        searchBar = findViewById(R.id.rlSearchBar);
        searchClose = findViewById(R.id.llSearchClose);
        searchUnderline = findViewById(R.id.llSearchUnderline);
        searchIcon = findViewById(R.id.llSearchIcon);
        searchInput = findViewById(R.id.actvSearch);
        emptyView = findViewById(R.id.rlEmpty);
        emptyView.setVisibility(View.GONE);
        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        backButton = findViewById(R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        postButton = findViewById(R.id.btnPostClassified);
        // The button label depends on the stored "freePostAvailable" flag. The click target is the
        // same either way.
        if (preferences.getBoolean("freePostAvailable", false))
        {
            postButton.setText(getString(R.string.post_a_classified_for_free));
        }
        else
        {
            postButton.setText(getString(R.string.post_a_classified));
        }
        postButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                Intent in = new Intent(ClassifiedsAllClassifiedsActivity.this, ClassifiedsCategoriesActivity.class);
                // Returning from the categories screen with code 66 reloads the list.
                startActivityForResult(in, 66);
            }
        });
        setupNavigationDrawer(drawerView, drawerLayout);
        setKeyboardVisibilityListener(this);
        // The screen starts outside search mode, with an empty query.
        setSearchMode(false);
        searchInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
            }
            
            @Override
            public void onTextChanged(final CharSequence charSequence, final int i, final int i1, final int i2)
            {
            }
            
            @Override
            public void afterTextChanged(final Editable editable)
            {
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Submitting a search clears the list and requests page 0 with the new text, with
                // the overlay shown.
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    atBottom = false;
                    endReached = false;
                    pageNumber = 0;
                    emptyView.setVisibility(View.GONE);
                    adapter.setItems(new ArrayList<>());
                    adapter.notifyDataSetChanged();
                    requestPosts(false, pageNumber);
                }
                // Returning false leaves the editor action to its default handling as well.
                return false;
            }
        });
        searchClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Leaving search clears the query first, so the page-0 reload that follows is
                // unfiltered.
                setSearchMode(false);
                endReached = false;
                pageNumber = 0;
                emptyView.setVisibility(View.GONE);
                adapter.setItems(new ArrayList<>());
                adapter.notifyDataSetChanged();
                requestPosts(false, pageNumber);
            }
        });
        searchIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Switches only the search views. No request is made until the search action
                // fires.
                setSearchMode(true);
            }
        });
        // Registered here and unregistered in onDestroy, so notices are received even while the
        // activity is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));
        favouriteLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                favouriteRequested = true;
                // The toggle acts on the category as last set, which may be the copy from the
                // latest reply.
                toggleFavourite(classified);
            }
        });
        // The scroll listener is attached before the first load. It reads the adapter field
        // lazily, so the adapter that setupList creates afterwards is the one it checks.
        setupScrollListener();
        setupList();
    }
    
    @Override
    protected void onDestroy()
    {
        // Unregisters the receiver that onCreate registered.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        super.onDestroy();
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetClassifiedsLandingAllPostingsWebJobCompletedEvent(RegionList event)
    {
        // The overlay is hidden whatever the outcome, including for next-page loads that never
        // showed it.
        hideLoading();
        if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.SUCCESS))
        {
            if (event.getRegions() != null && event.getRegions().size() > 0)
            {
                // A page with fewer than 10 listings, over all its groups, is taken as the last
                // one, so scrolling stops asking for more. A full page of 10 keeps paging on.
                int listings = 0;
                // The total counts listings across every returned group, not only the group for
                // this category. Example: groups of 4 and 3 total 7, which is under 10, so paging
                // stops.
                for (CategoryWithClassifieds category : event.getRegions())
                {
                    listings += category.getClassifieds().size();
                }
                if (listings < 10)
                {
                    endReached = true;
                }
                // Only the group whose category id matches the shown category is used. If no group
                // matches, the list is left unchanged.
                if (updatingItem)
                {
                    for (CategoryWithClassifieds category : event.getRegions())
                    {
                        if (category.getCategory().getId() == classified.getId())
                        {
                            adapter.addItems(category.getClassifieds());
                            break;
                        }
                    }
                }
                else
                {
                    for (CategoryWithClassifieds category : event.getRegions())
                    {
                        if (category.getCategory().getId() == classified.getId())
                        {
                            adapter.setItems(category.getClassifieds());
                            // The reply's copy of the category carries its favourite flag as it now stands.
                            classified = category.getCategory();
                            favouriteIcon.setImageDrawable(getResources().getDrawable(classified.isFavourite() ? R.drawable.heart_fill : R.drawable.heart_no_fill));
                            break;
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            }
            else
            {
                // A successful but empty response stops paging, and clears the list only for a
                // fresh first page.
                if (!updatingItem)
                {
                    adapter.setItems(new ArrayList<>());
                    adapter.notifyDataSetChanged();
                }
                endReached = true;
            }
        }
        else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE))
        {
            // A temporarily-unavailable reply hands off to the maintenance screen and leaves the
            // list as it was.
            openMaintenance("");
        }
        else
        {
            // Any other reply, including one with a null name, stops paging.
            endReached = true;
            emptyView.setVisibility(View.VISIBLE);
        }
        // This final check decides the empty view from the adapter's contents. It overrides the
        // choices made in the branches above.
        if (adapter.getItemCount() == 0)
        {
            emptyView.setVisibility(View.VISIBLE);
        }
        else
        {
            emptyView.setVisibility(View.GONE);
        }
        // Clearing the flag lets the scroll listener request the next page once the user reaches
        // the bottom again.
        updatingItem = false;
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetClassifiedsLandingMyPostingsWebJobCompletedEvent(RegionGroup event)
    {
        // Handles RegionGroup replies with the same steps as the RegionList handler: the
        // 10-listing end check, append or replace by category id, maintenance hand-off and the
        // empty-view update.
        hideLoading();
        if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.SUCCESS))
        {
            if (event.getRegions() != null && event.getRegions().size() > 0)
            {
                int listings = 0;
                for (CategoryWithClassifieds category : event.getRegions())
                {
                    listings += category.getClassifieds().size();
                }
                if (listings < 10)
                {
                    endReached = true;
                }
                if (updatingItem)
                {
                    for (CategoryWithClassifieds category : event.getRegions())
                    {
                        if (category.getCategory().getId() == classified.getId())
                        {
                            adapter.addItems(category.getClassifieds());
                            break;
                        }
                    }
                }
                else
                {
                    for (CategoryWithClassifieds category : event.getRegions())
                    {
                        if (category.getCategory().getId() == classified.getId())
                        {
                            adapter.setItems(category.getClassifieds());
                            // The reply's copy of the category carries its favourite flag as it now stands.
                            classified = category.getCategory();
                            favouriteIcon.setImageDrawable(getResources().getDrawable(classified.isFavourite() ? R.drawable.heart_fill : R.drawable.heart_no_fill));
                            break;
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            }
            else
            {
                if (!updatingItem)
                {
                    adapter.setItems(new ArrayList<>());
                    adapter.notifyDataSetChanged();
                }
                endReached = true;
            }
        }
        else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE))
        {
            openMaintenance("");
        }
        else
        {
            endReached = true;
            emptyView.setVisibility(View.VISIBLE);
        }
        if (adapter.getItemCount() == 0)
        {
            emptyView.setVisibility(View.VISIBLE);
        }
        else
        {
            emptyView.setVisibility(View.GONE);
        }
        updatingItem = false;
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostClassifiedsUpdateCategoryAsFavouriteWebJobCompletedEvent(final TextPairD event)
    {
        // Hides the overlay that toggleFavourite showed. The event's contents are not read.
        hideLoading();
        // After a favourite toggle, the list is requested again with sort type 1 and no loading
        // overlay. Its reply redraws the heart when it brings the category back.
        reloadWithSort(1);
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        try
        {
            // Any Throwable from registering is swallowed, so the activity starts even if
            // registration fails.
            EventBus.getDefault().register(this);
        }
        catch (Throwable ignored)
        {
        
        }
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
        // While stopped, the job-completion handlers are unregistered and do not run for this
        // activity.
        EventBus.getDefault().unregister(this);
    }
}
