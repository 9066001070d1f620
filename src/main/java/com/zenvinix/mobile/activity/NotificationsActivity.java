/*
 * Lists notifications page by page in a RecyclerView, with an All tab, an Unread tab, a
 * letters-and-digits search box and a right-hand navigation drawer. Every reload goes through
 * fetchNotifications, which queues a FetchNotificationsJob with the current page, search term and
 * read filter. The EventBus subscriber for JsonArrayEntry2 results appends each successful page to
 * the adapter. The scroll listener, the fetch method and that subscriber share currentPage,
 * endReached and loadingInProgress to decide when the next page may be requested. EventBus
 * registration follows onStart and onStop, while the local broadcast receiver for pushed profile
 * or account updates lives from onCreate to onDestroy.
 */
package com.zenvinix.mobile.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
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

import app.adapters.NotificationAdapter;
import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.dialog.DrawerMenuFragment;
import app.events.EmptyPlaceholder;
import app.events.JsonArrayEntry2;
import notification.NotificationHelper;
import app.jobs.FetchNotificationsJob;
import app.model.AccountInfo;
import app.model.Notification;
import app.model.ProfileUpdate;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationsActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener {

    private static final String TAG = NotificationsActivity.class.getSimpleName();
    private NotificationAdapter notificationsAdapter;
    private ProgressDialog progressDialog;
    private DrawerLayout drawerLayout;
    private PlaceHolderView drawerView;
    /**
     * Zero-based page index sent with each fetch. It is reset to 0 on every tab change or search,
     * and the scroll listener advances it by one for each further page.
     */
    private int currentPage = 0;
    /**
     * Set once a page returns fewer than 10 items, and while it is true the scroll listener
     * requests no more pages. It is cleared whenever the list is rebuilt from page 0.
     */
    private boolean endReached = false;
    private LinearLayout listContainer, allTab, unreadTab;
    private CustomFontTextView allTabText, unreadTabText;
    private RelativeLayout searchBar;
    private LinearLayout searchUnderline;
    private LinearLayout searchCloseLayout;
    private LinearLayout searchIconLayout;
    private AutoCompleteTextView searchInput;
    /**
     * Notifications the user has checked, toggled by id in onCheckToggled and handed to the
     * adapter as its selection.
     */
    private JSONArray loadedNotifications = new JSONArray();
    private DrawerMenuFragment drawerMenuFragment;
    private LinearLayout backLayout;
    /**
     * True from the moment a fetch is queued until its result event arrives, so repeated
     * onScrolled calls at the bottom queue only one page request.
     */
    private boolean loadingInProgress = false;
    private int selectedTab = 0;
    /**
     * Value sent as the job's read filter: 1 while the All tab is selected and 0 for the Unread
     * tab (see selectTab).
     */
    private int readFilter = 1;
    private RecyclerView recyclerView;
    private ShimmerFrameLayout shimmerLayout;

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        shimmerLayout = findViewById(R.id.shimmerNotifications);
        allTab = findViewById(R.id.llAll);
        unreadTab = findViewById(R.id.llUnread);
        allTabText = findViewById(R.id.tvAll);
        unreadTabText = findViewById(R.id.tvUnread);
        searchBar = findViewById(R.id.rlSearchBar);
        searchCloseLayout = findViewById(R.id.llSearchClose);
        searchUnderline = findViewById(R.id.llSearchUnderline);
        searchIconLayout = findViewById(R.id.llSearchIcon);
        searchInput = findViewById(R.id.actvSearch);
        backLayout = findViewById(R.id.btnBack);

        backLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramView) {
                NotificationsActivity.this.finish();
            }
        });

        // Only letters, digits and spaces may be typed into the search field
        searchInput.setFilters(new InputFilter[] { new InputFilter() {
            public CharSequence filter(CharSequence source, int start,
                                       int end, Spanned dest, int dstart, int dend) {
                if (source.equals("")) {
                    return source;
                }
                if (source.toString().matches("[0-9a-zA-Z ]+")) {
                    return source;
                }
                return "";
            }
        } });

        // The screen starts with the search bar hidden, and this call also clears the input and
        // hides the keyboard.
        applySearchVisibility(false);

        searchInput.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Shows the clear button only while the box holds text, and changes its visibility
            // only when that state flips: typing the first character shows it, and deleting the
            // last one hides it.
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (searchInput.getText().toString().length() > 0) {
                    if (searchCloseLayout.getVisibility() == View.VISIBLE)
                        return;

                    searchCloseLayout.setVisibility(View.VISIBLE);

                } else {
                    if (searchCloseLayout.getVisibility() != View.VISIBLE)
                        return;

                    searchCloseLayout.setVisibility(View.GONE);

                }
            }
        });

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Submitting from the keyboard restarts the list at page 0 with the typed term and
                // the current tab's filter. Passing showRawList as true makes fetchNotifications
                // show the shimmer even though showLoading is false.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    notificationsAdapter.clearNotifications();
                    notificationsAdapter.notifyDataSetChanged();

                    endReached = false;

                    currentPage = 0;

                    fetchNotifications(false, searchInput.getText().toString(), true, readFilter);
                }

                // Returning false lets the default editor-action handling run as well.
                return false;
            }
        });

        searchCloseLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // applySearchVisibility(false) empties the input first, so the reload below sends
                // an empty term and brings back the unfiltered list for the current tab.
                applySearchVisibility(false);

                notificationsAdapter.clearNotifications();
                notificationsAdapter.notifyDataSetChanged();

                endReached = false;

                currentPage = 0;

                fetchNotifications(false, searchInput.getText().toString(), true, readFilter);
            }
        });

        searchIconLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                applySearchVisibility(true);

            }
        });

        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        progressDialog = new ProgressDialog(this, R.style.ProgreesTheme);
        // Not cancelable, so the user cannot dismiss the spinner with back or an outside tap.
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgress(0);

        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        setupNavigationDrawer(drawerView, drawerLayout);
        setTabSelectionListener(new TabSelectionListener() {

            @Override
            public void setTabSelected(boolean isSelected) {

                // The boolean from the drawer decides whether the close is animated.
                drawerLayout.closeDrawer(Gravity.RIGHT, isSelected);
            }

        });

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The adapter receives the saved language preference, or 15 when none is stored.
        notificationsAdapter = new NotificationAdapter(this, preferences.getInt("SELECTED_LANGUAGE", 15));
        notificationsAdapter.setListener(new NotificationAdapter.NotificationListener() {

            @Override
            public void onNotificationClick(JSONObject obj, int pos) {
                try {
                    // Marks the tapped item locally with recordStatus 2 before the details screen
                    // opens. A JSON failure here is ignored, so navigation still happens.
                    notificationsAdapter.getNotification(pos).put("recordStatus", 2);

                }
                catch (Exception exc) {

                }

                notificationsAdapter.notifyDataSetChanged();
                Intent intent = new Intent(NotificationsActivity.this, NotificationDetailsActivity.class);
                // The details screen receives, under the DATA extra, a Notification built from the
                // tapped JSON object.
                intent.putExtra("DATA", (new Notification()).fromJson(obj));
                startActivity(intent);
            }

            @Override
            public void onCheckToggled(JSONObject obj) {
                // Toggles obj in the checked set by id: a matching entry is removed, otherwise obj
                // is appended. For example, with checked ids [4, 9], toggling 9 leaves [4] and
                // toggling 12 gives [4, 12]. The adapter is then refreshed with the new selection,
                // and the selection container is shown while at least one item is checked.
                boolean isInArray = false;

                try {
                    for (int i = 0; i < loadedNotifications.length(); i++) {
                        loadedNotifications.getJSONObject(i);

                        if (obj.getInt("id") == loadedNotifications.getJSONObject(i).getInt("id")) {
                            loadedNotifications.remove(i);

                            isInArray = true;
                        }
                    }

                    if (isInArray == false) {
                        loadedNotifications.put(obj);
                    }

                    notificationsAdapter.setSelectedItems(loadedNotifications);
                    notificationsAdapter.notifyDataSetChanged();

                    if (loadedNotifications.length() > 0) {
                        listContainer.setVisibility(View.VISIBLE);
                    }
                    else {
                        listContainer.setVisibility(View.GONE);
                    }

                }
                catch (Exception exc) {

                }

            }
        });
        recyclerView.setAdapter(notificationsAdapter);

        attachScrollListener();

        // Registered here and unregistered in onDestroy, so pushed updates are shown for the
        // activity's whole lifetime, including while it is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver,
                new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

        // Initial load: the All tab with a full reload, run before the tab click listeners are
        // attached.
        selectTab(0);

        allTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                selectTab(0);

            }
        });

        unreadTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                selectTab(1);
            }
        });
    }

    /**
     * Switches the read filter, recolours the two tab labels and reloads from page 0 with the
     * shimmer and an empty search term. Any text still in the search box is not applied to this
     * load.
     */
    private void selectTab(int tab) {
        selectedTab = tab;
        notificationsAdapter.clearNotifications();
        notificationsAdapter.notifyDataSetChanged();

        if (selectedTab == 0) {
            readFilter = 1;
            allTabText.setTextColor(getColor(R.color.new_dark_text_color));
            unreadTabText.setTextColor(getColor(R.color.new_disabled_text));
        } else {
            readFilter = 0;
            allTabText.setTextColor(getColor(R.color.new_disabled_text));
            unreadTabText.setTextColor(getColor(R.color.new_dark_text_color));
        }

        currentPage = 0;
        fetchNotifications(true, "", false, readFilter);
    }

    private void attachScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);

                // Load the next page once the list is scrolled to the bottom
                if (!recyclerView.canScrollVertically(1) && !endReached && !loadingInProgress && notificationsAdapter.getNotifications().length() >= 10) {
                    // The index is advanced before the fetch, so the job receives the new page;
                    // for the second page, 0 becomes 1. Because at least 10 loaded items are
                    // required, a first page of 7 items never triggers a second request.
                    currentPage += 1;

                    // Pagination sends the current search term, so later pages of a search stay
                    // filtered.
                    fetchNotifications(false, searchInput.getText().toString(), false, readFilter);
                }
            }
        });
    }

    /**
     * Opening shows the bar and underline, focuses the input and raises the keyboard. Closing also
     * empties the input, which fires the text watcher and so hides the clear button.
     */
    private void applySearchVisibility(boolean visible) {
        if (visible) {
            searchBar.setVisibility(View.VISIBLE);

            searchUnderline.setVisibility(View.VISIBLE);
            searchInput.requestFocus();
            showSoftKeyboard(NotificationsActivity.this, searchInput);

        }
        else {
            searchInput.setText("");
            searchBar.setVisibility(View.GONE);

            searchUnderline.setVisibility(View.GONE);

            hideKeyboardFromFocus(NotificationsActivity.this);
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }

    /**
     * Shows an in-app banner over the list for ProfileUpdate or AccountInfo payloads in
     * push_intent_data, using the address or the account name as its text on a blue background.
     * Other payload types, and intents without extras, are ignored.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra(AppConstants.PUSH_TYPE, 0);

            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {

                if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                    ProfileUpdate profileUpdate = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");

                    NotificationHelper.getInstance();
                    NotificationHelper.make(recyclerView, NotificationsActivity.this,
                            NotificationHelper.TYPE_DEFAULT, profileUpdate.getAddress(), NotificationHelper.DURATION_DEFAULT);

                    (NotificationHelper.getInstance().getView()).setBackgroundColor(getResources().getColor(R.color.app_color_blue));

                    NotificationHelper.getInstance().show();

                }
                else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                    AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");

                    NotificationHelper.getInstance();
                    NotificationHelper.make(recyclerView, NotificationsActivity.this,
                            NotificationHelper.TYPE_DEFAULT, accountInfo.getAccountName(), NotificationHelper.DURATION_DEFAULT);

                    (NotificationHelper.getInstance().getView()).setBackgroundColor(getResources().getColor(R.color.app_color_blue));

                    NotificationHelper.getInstance().show();
                }
            }

        }
    };

    /**
     * showLoading asks for a full reset to page 0 with an emptied adapter, while showRawList only
     * adds the shimmer without resetting. The drawer's notification item is rebuilt before the
     * network check, so the drawer refreshes even when offline. Offline, only a snackbar appears
     * and loadingInProgress keeps its previous value.
     */
    private void fetchNotifications(boolean showLoading, String searchTerm, boolean showRawList, int readFilter) {
        preferencesEditor.remove("in_app_notifications");
        preferencesEditor.commit();

        String notificationsJson = preferences.getString("in_app_notifications", "");
        int notificationsCount = notificationsJson.length() > 0 ? notificationsJson.split("\n \n").length : 0;

        preferences = getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, MODE_PRIVATE);
        if (drawerView != null) {
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notificationsCount));
        }

        if (requiresNetwork()) {
            if (showLoading) {
                currentPage = 0;
                endReached = false;
                notificationsAdapter.clearNotifications();
            }

            if (showLoading || showRawList) {
                shimmerLayout.setVisibility(View.VISIBLE);
                shimmerLayout.startShimmer();
            }

            // Set before queuing, so the scroll listener stops requesting until
            // onRetrieveNotificationsWebJobCompletedEvent clears it.
            loadingInProgress = true;
            jobManager.addJobInBackground(
                    new FetchNotificationsJob(currentPage, searchTerm, readFilter));
        }
        else {
            showSnackbar(recyclerView, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Rebuilds the drawer's notification entry at its fixed position. The count is the number of
     * blocks in the stored string separated by newline, space, newline: two messages joined that
     * way count as 2, and an empty value counts as 0.
     */
    @Override
    public void onNotificationsUpdated() {
        String notificationsJson = preferences.getString("in_app_notifications", "");
        int notificationsCount = notificationsJson.length() > 0 ? notificationsJson.split("\n \n").length : 0;

        if (drawerView != null) {
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notificationsCount));
        }
    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    /**
     * Only hides the loading indicator; the list is not reloaded after the delete result.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostDeleteNotificationsWebJobCompletedEvent(EmptyPlaceholder event) {
        hideLoading();
    }

    /**
     * Runs on the main thread and ends the loading state whatever the outcome. On success every
     * entry is appended to the items already shown, and a page with fewer than 10 entries (7, say)
     * sets endReached so scrolling stops paging. An entry that cannot be read as a JSONObject is
     * skipped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRetrieveNotificationsWebJobCompletedEvent(JsonArrayEntry2 event) {
        loadingInProgress = false;
        shimmerLayout.setVisibility(View.GONE);
        shimmerLayout.stopShimmer();

        if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            recyclerView.setVisibility(View.VISIBLE);
            if (event.getArray().length() < 10) {
                endReached = true;
            }

            for (int i = 0; i < event.getArray().length(); i++) {
                try {
                    notificationsAdapter.addNotification((JSONObject) event.getArray().get(i));

                } catch (Exception exc) {
                }
            }

            notificationsAdapter.notifyDataSetChanged();
        } else {
            // On a failure result the whole list is hidden until a later successful result.
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reset here because events posted while the activity is unregistered after onStop are not
        // delivered to it. A flag left true would otherwise block paging.
        loadingInProgress = false;

        try {
            // The Throwable catch swallows registration errors, such as EventBus refusing a second
            // registration of the same subscriber.
            EventBus.getDefault().register(this);

        }
        catch (Throwable exc) {

        }
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);

        super.onStop();
    }
}
