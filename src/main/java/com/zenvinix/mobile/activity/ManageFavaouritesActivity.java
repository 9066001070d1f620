/*
 * Shows the user's reload favourites in a paged list, lets the user remove one after a
 * confirmation dialog, and hosts the side drawer menu. onCreate wires the views, the drawer
 * fragment and the adapter, then setupPagination requests page 0. Later pages are requested from
 * the scroll listener each time the list reaches its bottom. Page results and removal results are
 * handled in the two @Subscribe methods, which update the shared loading, lastPage and currentPage
 * fields and the empty-state view. A successful removal clears the adapter and starts again from
 * page 0 with progress shown.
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

import jobs.FetchFavouritesRequest;
import jobs.RemoveFavouriteRequest;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import adapters.FavouritesAdapter;

import listeners.CardItemListener;

import app.callback.DrawerNotificationItem;

import app.events.RemoveFavouriteReloadEvent;
import app.events.RetrieveSavedPrepaidNumbersEvent;


import app.dialog.DrawerMenuFragment;

public class ManageFavaouritesActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener {
    public static final String TAG = "BillsFavouritesFragment";
    /**
     * Set when the scroll listener requests a page and cleared when a page result arrives, so only
     * one scroll-triggered request waits at a time.
     */
    private boolean loading;
    /**
     * Becomes true once a page with fewer than 10 favourites arrives, after which the scroll
     * listener stops requesting.
     */
    private boolean lastPage;
    /**
     * Zero-based number of the last page requested: the first request is page 0, and each
     * bottom-of-list scroll adds one.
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
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Puts the fragment into containerId in a single transaction. It goes on the back stack,
     * under the tag, only when addToOtherStack is true; onCreate passes false, so no entry is
     * added. Any exception is printed and swallowed, so onCreate carries on.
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
     * With no network, no request is made and the no-connection message is shown against the empty
     * layout. Otherwise progress is shown until the removal result handler hides it.
     */
    private void sendRemoveFavouriteRequest(int id) {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new RemoveFavouriteRequest(id));
        } else {
            showSnackbar(emptyLayout, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Without a network this returns silently, sending nothing and showing no message. The initial
     * load and scroll loads pass false; the reload after a removal passes true.
     */
    private void fetchFavouritesPage(int pageNumber, boolean showProgress) {
        if (requiresNetwork()) {
            if (showProgress) {
                showLoading();
            }
            jobManager.addJobInBackground(new FetchFavouritesRequest(pageNumber));
        }
    }

    /**
     * Adds the bottom-of-list scroll listener and then loads page 0. emptyLayout and recyclerView
     * must already be assigned, so onCreate calls this only after its findViewById calls.
     */
    private void setupPagination() {
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Load the next page once the list can no longer scroll down
                if (!ManageFavaouritesActivity.this.recyclerView.canScrollVertically(1) && !ManageFavaouritesActivity.this.lastPage && !ManageFavaouritesActivity.this.loading && ManageFavaouritesActivity.this.requiresNetwork()) {
                    // Set before the request so that further scroll callbacks during the wait
                    // cannot request the same page again.
                    ManageFavaouritesActivity.this.loading = true;
                    ManageFavaouritesActivity manageFavaouritesActivity = ManageFavaouritesActivity.this;
                    manageFavaouritesActivity.currentPage = manageFavaouritesActivity.currentPage + 1;
                    ManageFavaouritesActivity.this.fetchFavouritesPage(ManageFavaouritesActivity.this.currentPage, false);
                }
            }
        });
        // Resets paging so the first request is page 0, and hides the empty view until a result
        // says otherwise.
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
        // Passes Gravity.RIGHT, so the drawer on the right-hand edge is the one addressed.
        this.drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Builds a new dialog on every call, replacing the builder and dialog kept in the fields. A
     * null title leaves the title unset. The confirm button calls onConfirm before cancelling the
     * dialog, and the cancel button cancels first and then calls onCancel.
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
        // Back always finishes the activity without calling the superclass handler.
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
        this.titleView.setText(getString(R.string.manage_favourites)+"- "+getString(R.string.reloads));

        this.placeHolderView = findViewById(R.id.drawerView);
        this.drawerLayout = findViewById(R.id.drawerLayout);
        this.drawerMenuFragment = DrawerMenuFragment.newInstance(false, false, false);
        // The drawer menu fragment goes into container_view without a back-stack entry, because
        // addToOtherStack is false.
        replaceFragment(this.drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupNavigationDrawer(this.placeHolderView, this.drawerLayout);
        // Orientation 1 is vertical, and the list is not reversed.
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        this.favouritesAdapter = new FavouritesAdapter(this);
        this.currentPage = 0;
        this.recyclerView.setAdapter(this.favouritesAdapter);
        // Runs after the adapter is attached, so the first page request has a list to fill.
        setupPagination();
        this.favouritesAdapter.setListener(new CardItemListener() {
            @Override
            public void onItemClicked(Bill bill) {
            }

            @Override
            public void onItemActionSelected(final Bill bill) {
                showConfirmDialog(ManageFavaouritesActivity.this, getString(R.string.confirm), getString(R.string.are_you_sure_delete), getString(R.string.remove), new ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        try {
                            // The favourite's id is read from the Bill's data as the "id" field of
                            // a JSONObject. If the cast or the lookup throws, no request is sent
                            // and nothing is shown.
                            ManageFavaouritesActivity.this.sendRemoveFavouriteRequest(((JSONObject) bill.getData()).getInt("id"));
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onCancel() {
                        // Cancelling sends no request; only the adapter is called.
                        ManageFavaouritesActivity.this.favouritesAdapter.notifyDataSetChanged();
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
    public void onRemoveFavouriteReloadWebJobCompletedEvent(RemoveFavouriteReloadEvent event) {
        // Progress is hidden on both outcomes, matching the showProgress in
        // sendRemoveFavouriteRequest.
        hideLoading();
        if (event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            // On success the whole list is rebuilt instead of dropping one row: items are cleared
            // and page 0 is requested again with progress shown.
            this.favouritesAdapter.clearItems();
            this.currentPage = 0;
            fetchFavouritesPage(0, true);
            return;
        }
        // Any other status keeps the current list and shows the generic error message.
        showSnackbar(this.emptyLayout, getString(R.string.default_error_message));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRetrieveSavedPrepaidNumbersWebJobCompletedEvent(RetrieveSavedPrepaidNumbersEvent event) {
        hideLoading();
        // Cleared on every result, failures included, so the scroll listener can request again.
        this.loading = false;
        // A failed status or a missing array shows the empty view and leaves lastPage and the list
        // unchanged.
        if (!event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS) || event.getFavourites() == null) {
            this.emptyLayout.setVisibility(View.VISIBLE);
            return;
        }
        // A full page holds 10 items; a shorter one is the last page
        if (event.getFavourites().length() == 10) {
            // Exactly 10 items means another page may exist. If the next page comes back with 0
            // items, that page is then marked as the last one.
            this.lastPage = false;
            this.favouritesAdapter.addItems(event.getFavourites());
            this.favouritesAdapter.notifyDataSetChanged();
        } else {
            // Fewer than 10 items, for example 7, marks the last page; an empty page adds nothing
            // to the adapter.
            this.lastPage = true;
            if (event.getFavourites().length() > 0) {
                this.favouritesAdapter.addItems(event.getFavourites());
                this.favouritesAdapter.notifyDataSetChanged();
            }
        }
        // Shows the empty view only when the adapter holds no items at all.
        if (this.favouritesAdapter.getItemCount() > 0) {
            this.emptyLayout.setVisibility(View.GONE);
        } else {
            this.emptyLayout.setVisibility(View.VISIBLE);
        }
        // This later check shows the empty view for an empty page only when the adapter also holds
        // no items. After a full page 0 of 10 items, an empty page 1 keeps the list visible.
        if (event.getFavourites().length() == 0 && this.favouritesAdapter.getItemCount() == 0) {
            this.emptyLayout.setVisibility(View.VISIBLE);
        } else {
            this.emptyLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A Throwable from the event bus call is swallowed, so onStart always completes.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable th) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs after super.onStop. Unlike the call in onStart, it is not wrapped, so an exception
        // here propagates.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onNotificationsUpdated() {
        String customNotificationEventsCache = preferences.getString("in_app_notifications", "");
        // Counts cached notifications as the pieces of the string split on "\n \n": "a\n \nb"
        // gives 2. An empty cache gives 0 without splitting, because splitting "" would yield one
        // piece.
        int notificationCount = customNotificationEventsCache.length() > 0 ? customNotificationEventsCache.split("\n \n").length : 0;
        PlaceHolderView drawerView = this.placeHolderView;
        if (drawerView != null) {
            // Skipped when the drawer view is absent. Otherwise a new DrawerNotificationItem built with
            // the count is passed for DRAWER_NOTIFICATION_POSITION.
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            this.placeHolderView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notificationCount));
        }
    }
}
