/*
 * Shows the user's favourite bills as a paged list and lets them remove entries after a
 * confirmation dialog. Page requests and removals run as background jobs, and their results come
 * back as EventBus events handled on the main thread. These events only arrive between onStart and
 * onStop. The fields currentPage, isLoading and isEndReached are shared between the scroll
 * listener and the load handler so that one page is requested at a time and paging stops after a
 * short page. A successful removal clears the list and reloads it from page 0.
 */
package com.zenvinix.mobile.activity;

import listeners.ConfirmListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import android.content.Context;
import android.content.DialogInterface;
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

import jobs.FetchFavouritesJob;
import jobs.RemoveFavouriteJob;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import adapters.FavouritesAdapter;

import listeners.CardItemListener;

import app.callback.DrawerNotificationItem;

import app.events.NamedValue;
import app.events.FavouritesLoadedEvent;


import app.dialog.DrawerMenuFragment;

public class ManageBillsFavaouritesActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener {

    public static final String TAG = "BillsFavouritesFragment";
    /**
     * isLoading is set only by the scroll listener and cleared by every load result, so a second
     * bottom-of-list scroll cannot request another page while one is pending; isEndReached stops
     * paging once a page arrives with fewer than 10 items.
     */
    private boolean isLoading, isEndReached;
    /**
     * Zero-based page index sent to FetchFavouritesJob; it is reset to 0 on creation and after
     * each successful removal.
     */
    private int currentPage;
    private AlertDialog alertDialog;
     private AlertDialog.Builder alertBuilder;
    private LinearLayout emptyLayout;
    private TextView emptyTextView;
    private RecyclerView favouritesRecycler;
    private CustomFontTextView titleView;
    private FavouritesAdapter adapter;
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerFragment;

    @Override
    public void setTabSelected(boolean isBusy) {

    }

    @Override
    public void onNotificationsUpdated() {
        // Unread count is the number of "\n \n"-separated entries, so a stored history with two
        // separators counts as 3, and an empty history counts as 0.
        String notificationsHistory = preferences.getString("in_app_notifications", "");
        int unreadCount = 0;
        if (notificationsHistory.length() > 0) {
            unreadCount = notificationsHistory.split("\n \n").length;
        }
        if (this.drawerView != null) {
            // The notification row is removed and re-added at the same position so the drawer
            // shows the new count.
            this.drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            this.drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, unreadCount));
        }
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onDrawerClicked() {
        this.drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * The dialog cannot be dismissed by tapping outside or pressing back, so the listener always
     * receives exactly one of onConfirm or onCancel; a null title leaves the dialog without a
     * title.
     */
    protected void showConfirmDialog(Context context, String title, String message, String positiveButton, final ConfirmListener confirmDialogListener) {
        alertBuilder = new AlertDialog.Builder(context);
        if (title != null) {
            alertBuilder.setTitle(title);
        }
        alertBuilder.setMessage(message).setCancelable(false).setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The listener runs before the dialog closes on confirm, while on cancel the
                // dialog is closed first.
                confirmDialogListener.onConfirm();
                dialog.cancel();
            }
        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                confirmDialogListener.onCancel();
            }
        });

        alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_favourites);
        // Get the option selected language
        preferences.getInt("SELECTED_LANGUAGE", 15);
        emptyTextView = findViewById(R.id.emptyMsgTv);
        emptyLayout = findViewById(R.id.emptyLl);
        favouritesRecycler = findViewById(R.id.earningsRv);

        titleView = findViewById(R.id.title_tv);
        titleView.setText(getString(R.string.manage_favourites) + "- " + getString(R.string.bills));

        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        // The drawer fragment is not added to the back stack, so back never pops it; back presses
        // finish the activity instead.
        drawerFragment = DrawerMenuFragment.newInstance(false, false, false);
        replaceFragment(drawerFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupNavigationDrawer(drawerView, drawerLayout);
        favouritesRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        adapter = new FavouritesAdapter(ManageBillsFavaouritesActivity.this);
        currentPage = 0;
        favouritesRecycler.setAdapter(adapter);
        setupPagination();
        adapter.setListener(new CardItemListener() {

            @Override
            public void onItemClicked(final Bill bill) {

            }

            @Override
            public void onItemActionSelected(Bill bill) {
                showConfirmDialog(ManageBillsFavaouritesActivity.this, getString(R.string.confirm),
                        getString(R.string.are_you_sure_to_delete_this_from_favourites), getString(R.string.remove), new ConfirmListener() {

                            @Override
                            public void onCancel() {
                                // Rebinding all rows on cancel redraws the item that triggered the
                                // action in its current state.
                                adapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onConfirm() {
                                try {
                                    // Bill data is expected to be a JSONObject with an integer
                                    // "id"; if the cast or lookup fails, the exception is
                                    // swallowed and nothing is removed.
                                    JSONObject billObj = (JSONObject) bill.getData();
                                    removeBillFavourite(billObj.getInt("id"));
                                } catch (Exception ex) {
                                }
                            }
                        });
            }
        });
    }

    /**
     * Replace a fragment in the main container
     *
     * @param fragment      fragment to be replaced
     * @param resID         tag/id of the main container
     * @param addToBackStack include the transaction for pressing back button
     * @param tag           name of the fragment in activity
     */
    private void replaceFragment(Fragment fragment, int resID, boolean addToBackStack, String tag) {
        // Commit errors are only printed, so the activity still starts if the transaction fails.
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(resID, fragment);

            if (addToBackStack) {
                transaction.addToBackStack(tag);
            }

            transaction.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void removeBillFavourite(int id) {
        // When offline, a snackbar is shown and no job starts; when online, the loading indicator
        // stays up until onRemoveBillFavouriteWebJobCompletedEvent hides it.
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new RemoveFavouriteJob(id));
        } else {
            showSnackbar(emptyLayout, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Offline requests are dropped silently, and the spinner appears only for a full reload, not
     * for scroll-triggered pages; results arrive in the FavouritesLoadedEvent handler.
     */
    private void fetchFavouritesPage(int page, boolean resetAdapter) {
        if (requiresNetwork()) {
            if (resetAdapter) {
                showLoading();
            }
            jobManager.addJobInBackground(new FetchFavouritesJob(page, "", true));
        }
    }

    private void setupPagination() {
        // Load the next page once the list is scrolled to the bottom
        favouritesRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // canScrollVertically(1) is false only when the list cannot move further down,
                // meaning the last row is visible.
                if (!favouritesRecycler.canScrollVertically(1) && isEndReached == false && isLoading == false && requiresNetwork()) {
                    isLoading = true;
                    // The page number is advanced before the request and never rolled back; without
                    // a network connection no page is requested and paging stays open.
                    currentPage++;
                    fetchFavouritesPage(currentPage, false);
                }
            }
        });
        // The initial page-0 load does not set isLoading, so the scroll listener could request
        // page 1 before page 0 returns if the list is already at its bottom.
        isEndReached = false;
        currentPage = 0;
        emptyLayout.setVisibility(View.GONE);
        fetchFavouritesPage(currentPage, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetAllFavoritesForBillsForBillsMainWebJobCompletedEvent(FavouritesLoadedEvent event) {
        hideLoading();
        isLoading = false;
        if (event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (event.getData() != null) {
                // A full page of 10 means more items may follow
                if (event.getData().length() == 10) {
                    isEndReached = false;
                    adapter.addItems(event.getData());
                    adapter.notifyDataSetChanged();
                } else {
                    // A short page, for example 7 items, appends those items and ends paging; a
                    // page of 0 items ends paging without adding anything.
                    int count = event.getData().length();
                    isEndReached = true;
                    if (0 < count) {
                        adapter.addItems(event.getData());
                        adapter.notifyDataSetChanged();
                    }
                }

                // This item-count check is overridden by the check below, which always sets the
                // final visibility.
                if (adapter.getItemCount() > 0) {
                    emptyLayout.setVisibility(View.GONE);
                } else {
                    emptyLayout.setVisibility(View.VISIBLE);
                }

                // This check runs after the item-count check; an empty page shows the empty layout
                // only when no earlier items are listed.
                if (event.getData().length() == 0 && adapter.getItemCount() == 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                } else {
                    emptyLayout.setVisibility(View.GONE);
                }
            } else {
                // A successful response without data shows the empty layout even if earlier pages
                // are still listed.
                emptyLayout.setVisibility(View.VISIBLE);
            }

        } else {
            // A failed load shows the empty layout over whatever items are already in the list.
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoveBillFavouriteWebJobCompletedEvent(final NamedValue event) {
        hideLoading();
        if (event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            // The list is cleared and reloaded from page 0 rather than removing one row locally;
            // isEndReached is then set again from the size of the reloaded page.
            adapter.clearItems();
            currentPage = 0;
            fetchFavouritesPage(0, true);
        } else {
            showSnackbar(emptyLayout, getString(R.string.default_error_message));
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        try {
            // Registration errors are swallowed, for example if EventBus rejects registering the
            // same subscriber twice.
            EventBus.getDefault().register(this);
        } catch (Throwable th) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering here means job results that finish while the activity is stopped are not
        // delivered to it.
        EventBus.getDefault().unregister(this);
    }
}
