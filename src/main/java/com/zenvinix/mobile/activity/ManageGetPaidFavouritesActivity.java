/*
 * Lists the user's get-paid favourites a page at a time, removes one after a confirmation dialog,
 * and hosts the side drawer menu. onCreate builds the views, the drawer fragment and the adapter,
 * then setupPagination requests page 0. Further pages are requested whenever scrolling reaches the
 * bottom of the list. The GetGetPaidFavoritesEvent handler appends pages and maintains the
 * loading, lastPage and currentPage fields shared with the scroll listener. The
 * RemoveGetPaidFavouriteEvent handler reloads from page 0 after a successful removal.
 */
package com.zenvinix.mobile.activity;

import listeners.ConfirmListener;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import models.Bill;

import app.config.AppConstants;

import jobs.FetchGetPaidFavouritesRequest;
import jobs.RemoveGetPaidFavouriteRequest;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import adapters.FavouritesAdapter;

import listeners.CardItemListener;

import app.callback.DrawerNotificationItem;

import app.events.GetGetPaidFavoritesEvent;
import app.events.RemoveGetPaidFavouriteEvent;


import app.dialog.DrawerMenuFragment;

public class ManageGetPaidFavouritesActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener{
    public static final String TAG = "BillsFavouritesFragment";
    /**
     * True from a scroll-triggered page request until its result arrives, which keeps the listener
     * to one request at a time.
     */
    private boolean loading;
    /**
     * Set once a page shorter than 10 items arrives; from then on scrolling requests nothing more.
     */
    private boolean lastPage;
    /**
     * Zero-based index of the most recently requested page.
     */
    private int currentPage;
    private LinearLayout emptyLayout;
    private TextView emptyMessageView;

    private RecyclerView recyclerView;
    private FavouritesAdapter favouritesAdapter;
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog dialog;
    private CustomFontTextView titleView;
    private PlaceHolderView placeHolderView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;

    /**
     * Places the fragment in containerId in one transaction. It goes on the back stack, under the
     * tag, only when addToOtherStack is true, which onCreate does not pass. Exceptions are printed
     * and not rethrown, so setup continues.
     */
    private void replaceFragment(Fragment fragment, int containerId, boolean addToOtherStack, String tag) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(containerId, fragment);
            if (addToOtherStack) {
                transaction.addToBackStack(tag);
            }
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offline, nothing is sent and the no-connection message is shown against the empty layout.
     * Online, progress stays up until the removal result handler hides it.
     */
    private void sendRemoveFavouriteRequest(int id) {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new RemoveGetPaidFavouriteRequest(id));
        } else {
            showSnackbar(emptyLayout, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Sends nothing and shows nothing when there is no network. Only the reload after a removal
     * asks for progress.
     */
    private void fetchFavouritesPage(int pageNumber, boolean showProgress) {
        if (requiresNetwork()) {
            if (showProgress) {
                showLoading();
            }
            jobManager.addJobInBackground(new FetchGetPaidFavouritesRequest(pageNumber));
        }
    }

    /**
     * Installs the scroll listener and then requests page 0. Because it touches emptyLayout and
     * recyclerView, it must run after those are looked up.
     */
    private void setupPagination() {
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Load the next page once the list can no longer scroll down
                if (!ManageGetPaidFavouritesActivity.this.recyclerView.canScrollVertically(1) && !ManageGetPaidFavouritesActivity.this.lastPage && !ManageGetPaidFavouritesActivity.this.loading && ManageGetPaidFavouritesActivity.this.requiresNetwork()) {
                    // Raised before the request so that repeated scroll callbacks during the wait
                    // do not ask for the same page twice.
                    ManageGetPaidFavouritesActivity.this.loading = true;
                    ManageGetPaidFavouritesActivity manageFavaouritesActivity = ManageGetPaidFavouritesActivity.this;
                    manageFavaouritesActivity.currentPage = manageFavaouritesActivity.currentPage + 1;
                    ManageGetPaidFavouritesActivity.this.fetchFavouritesPage(ManageGetPaidFavouritesActivity.this.currentPage, false);
                }
            }
        });
        // Starts paging at page 0 with more pages assumed, and hides the empty view until the
        // first result.
        this.lastPage = false;
        this.currentPage = 0;
        this.emptyLayout.setVisibility(View.GONE);
        fetchFavouritesPage(this.currentPage, false);
    }

    @Override
    public void setTabSelected(boolean connected) {
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onDrawerClicked() {
        // Gravity.RIGHT selects the drawer on the right-hand edge.
        this.drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Each call makes a fresh builder and dialog and stores both in the fields. The title is set
     * only when it is non-null. Confirm runs onConfirm and then cancels the dialog, while Cancel
     * cancels the dialog and then runs onCancel.
     */
    protected void showConfirmDialog(Context context, String title, String message, String yesButton, final ConfirmListener confirmDialogListener) {
        Context dialogContext = context;
        this.dialogBuilder = new AlertDialog.Builder(dialogContext);
        if (title != null) {
            this.dialogBuilder.setTitle(title);
        }
        this.dialogBuilder.setMessage(message).setCancelable(false).setPositiveButton(yesButton, (dialog, id) -> {
            confirmDialogListener.onConfirm();
            dialog.cancel();
        }).setNegativeButton(getString(R.string.cancel), (dialog, id) -> {
            dialog.cancel();
            confirmDialogListener.onCancel();
        });
        this.dialog = this.dialogBuilder.create();
        this.dialog.show();
    }


    @Override
    public void onBackPressed() {
        // Finishes the activity directly; the superclass back handling is never called.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_favourites);
        preferences.getInt("SELECTED_LANGUAGE", 15);
        this.emptyMessageView = findViewById(R.id.emptyMsgTv);
        this.emptyLayout = findViewById(R.id.emptyLl);
        this.recyclerView = findViewById(R.id.earningsRv);

        this.titleView = findViewById(R.id.title_tv);
        this.titleView.setText(getString(R.string.manage_favourites)+"- "+getString(R.string.get_paid));

        this.placeHolderView = findViewById(R.id.drawerView);
        this.drawerLayout = findViewById(R.id.drawerLayout);
        this.drawerMenuFragment = DrawerMenuFragment.newInstance(false, false, false);
        // addToOtherStack is false, so no back-stack entry is added and the tag goes unused.
        replaceFragment(this.drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupNavigationDrawer(this.placeHolderView, this.drawerLayout);
        // A vertical (orientation 1), non-reversed list.
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        this.favouritesAdapter = new FavouritesAdapter(this);
        this.currentPage = 0;
        this.recyclerView.setAdapter(this.favouritesAdapter);
        // Called once the adapter is set, so the page 0 request has a list to fill.
        setupPagination();
        this.favouritesAdapter.setListener(new CardItemListener() {
            @Override
            public void onItemClicked(Bill bill) {
            }

            @Override
            public void onItemActionSelected(final Bill bill) {
                showConfirmDialog(ManageGetPaidFavouritesActivity.this, getString(R.string.confirm), getString(R.string.are_you_sure_to_delete_this_from_favourites), getString(R.string.remove), new ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        try {
                            // Takes the "id" field from the Bill's data cast to a JSONObject. Any
                            // exception from the cast or the lookup means no removal request and
                            // no message.
                            ManageGetPaidFavouritesActivity.this.sendRemoveFavouriteRequest(((JSONObject) bill.getData()).getInt("id"));
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onCancel() {
                        // No request on cancel; only the adapter is called.
                        ManageGetPaidFavouritesActivity.this.favouritesAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetGetPaidFavoritesWebJobCompletedEvent(GetGetPaidFavoritesEvent event) {
        // Progress is hidden on every result, whichever call showed it.
        hideLoading();
        // Reset even on failure, so a later scroll can try again.
        this.loading = false;
        // A failed status or a null array shows the empty view and changes neither lastPage nor
        // the list.
        if (!event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS) || event.getFavourites() == null) {
            this.emptyLayout.setVisibility(View.VISIBLE);
            return;
        }
        // A full page holds 10 items; a shorter one is the last page
        if (event.getFavourites().length() == 10) {
            // A full page of exactly 10 means more may follow; a later page of 0 items then sets
            // lastPage.
            this.lastPage = false;
            this.favouritesAdapter.addItems(event.getFavourites());
            this.favouritesAdapter.notifyDataSetChanged();
        } else {
            // A short page, for example 3 items, ends paging; an empty one adds nothing.
            this.lastPage = true;
            if (event.getFavourites().length() > 0) {
                this.favouritesAdapter.addItems(event.getFavourites());
                this.favouritesAdapter.notifyDataSetChanged();
            }
        }
        // The empty view shows only when the adapter holds no items at all.
        if (this.favouritesAdapter.getItemCount() > 0) {
            this.emptyLayout.setVisibility(View.GONE);
        } else {
            this.emptyLayout.setVisibility(View.VISIBLE);
        }
        // Repeats the check above using the adapter's total. For example, 10 items loaded
        // followed by an empty page 1 keeps the empty view hidden.
        if (this.favouritesAdapter.getItemCount() == 0) {
            this.emptyLayout.setVisibility(View.VISIBLE);
        } else {
            this.emptyLayout.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoveGetPaidFavouriteWebJobCompletedEvent(RemoveGetPaidFavouriteEvent event) {
        // Hides the progress shown in sendRemoveFavouriteRequest, whatever the outcome.
        hideLoading();
        if (event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            // Success clears all items and requests page 0 again with progress shown, so the list
            // is refetched instead of one row being dropped.
            this.favouritesAdapter.clearItems();
            this.currentPage = 0;
            fetchFavouritesPage(0, true);
            return;
        }
        // Any other status leaves the list as it is and shows the generic error message.
        showSnackbar(this.emptyLayout, getString(R.string.default_error_message));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Throwables from the event bus call are ignored, so onStart always finishes.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable th) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Not wrapped like the call in onStart, so an exception here propagates out of onStop.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onNotificationsUpdated() {
        String customNotificationEventsCache = preferences.getString("in_app_notifications", "");
        // Count is the number of "\n \n"-separated entries, so "x\n \ny\n \nz" gives 3. An empty
        // cache short-circuits to 0, since splitting "" would yield one piece.
        int notificationCount = customNotificationEventsCache.length() > 0 ? customNotificationEventsCache.split("\n \n").length : 0;
        PlaceHolderView drawerView = this.placeHolderView;
        if (drawerView != null) {
            // Does nothing without a drawer view; otherwise a new DrawerNotificationItem carrying the
            // count is passed for DRAWER_NOTIFICATION_POSITION.
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            this.placeHolderView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notificationCount));
        }
    }
}
