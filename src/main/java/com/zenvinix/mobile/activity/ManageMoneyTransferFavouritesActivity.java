/*
 * Lists the user's money-transfer favourites page by page and lets each one be removed after a
 * confirmation prompt. onCreate wires the views, drawer and adapter, then setupPagination attaches
 * a bottom-of-list scroll listener and requests page 0. Each request runs as a background job, and
 * its result comes back as an EventBus event handled on the main thread. currentPage, lastPage and
 * loadingMore are shared by the scroll listener, fetchFavourites and the load handler, and
 * together they allow one page request at a time. Results reach this screen only between onStart
 * and onStop, while it is registered on the bus.
 */
package com.zenvinix.mobile.activity;

import listeners.ConfirmListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import android.view.Gravity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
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

import jobs.GetMoneyTransferFavouritesRequest;
import jobs.RemoveMoneyTransferFavouriteRequest;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import adapters.FavouritesAdapter;

import listeners.CardItemListener;
import models.Bill;
import app.config.AppConstants;
import app.callback.DrawerNotificationItem;

import app.events.NamedValue;
import app.events.FavouritesLoadedEvent;

import app.dialog.DrawerMenuFragment;


public class ManageMoneyTransferFavouritesActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.KeyboardVisibilityListener {
    public static final String TAG = "BillsFavouritesFragment";
    private AlertDialog dialog;
    private AlertDialog.Builder dialogBuilder;

    private TextView emptyMessageView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;
    private FavouritesAdapter adapter;
    private LinearLayout emptyLayout;
    private RecyclerView recyclerView;
    private PlaceHolderView drawerView;
    /**
     * Zero-based index of the page most recently requested. It is stepped back by one when a
     * scroll-triggered request fails or cannot be sent.
     */
    private int currentPage;
    /**
     * Set once a response brings fewer than 10 rows. While it is true, reaching the bottom
     * requests nothing.
     */
    private boolean lastPage;
    /**
     * True from a scroll-triggered request until its response, or the lack of a network, is
     * handled, so further scroll events cannot request another page meanwhile.
     */
    private boolean loadingMore;
    private CustomFontTextView titleView;

    /**
     * Puts the fragment into the container and adds the transaction to the back stack only
     * when needToBackStack is true. Any exception is printed and the
     * screen carries on without the fragment.
     */
    private void replaceFragment(Fragment fragment, int containerViewId, boolean needToBackStack, String BACK_STACK_ROOT_TAG) {
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(containerViewId, fragment);
            if (needToBackStack) {
                fragmentTransaction.addToBackStack(BACK_STACK_ROOT_TAG);
            }
            fragmentTransaction.commit();
        } catch (Exception e10) {
            e10.printStackTrace();
        }

    }


    /**
     * Left empty, so keyboard visibility changes do not alter this screen.
     */
    @Override
    public void onKeyboardVisibilityChanged(boolean visible) {

    }

    /**
     * The drawer's back action closes the screen. The drawer fragment was committed without a back
     * stack entry, so there is nothing to pop.
     */
    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onDrawerClicked() {
        // Opens the drawer that slides in from the right edge.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * The dialog ignores back presses and outside taps, so the choice comes through one of its two
     * buttons. The positive button calls onConfirm before dismissing, and the negative button
     * dismisses first and then calls onCancel. Each call replaces the stored builder and dialog.
     */
    protected void showConfirmDialog(Context context, String title, String message, String positiveText, final ConfirmListener listener) {
        dialogBuilder = new AlertDialog.Builder(context);
        if (title != null) {
            dialogBuilder.setTitle(title);
        }
        dialogBuilder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onConfirm();
                        dialog.cancel();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        listener.onCancel();
                    }
                });
        dialog = dialogBuilder.create();

        dialog.show();
    }


    /**
     * Skips the superclass handling and always finishes the screen.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_manage_favourites);


        preferences.getInt("SELECTED_LANGUAGE", 15);


        emptyMessageView = findViewById(R.id.emptyMsgTv);
        emptyLayout = findViewById(R.id.emptyLl);
        recyclerView = findViewById(R.id.earningsRv);
        titleView = findViewById(R.id.title_tv);
        // The title is two string resources joined by "- ".
        titleView.setText(getString(R.string.manage_favourites) + "- " + getString(R.string.money_transfer));


        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        drawerMenuFragment = DrawerMenuFragment.newInstance(false, false, false);
        // Fills the container with the drawer menu. Because there is no back stack entry, back
        // never removes it.
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");


        setupNavigationDrawer(drawerView, drawerLayout);


        // The list is vertical and not reversed, so rows from each new page appear below the
        // existing ones.
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        adapter = new FavouritesAdapter(this);
        currentPage = 0;
        recyclerView.setAdapter(adapter);


        // Must run after the adapter is set, because it hides the empty layout and requests page
        // 0, whose rows go to the adapter.
        setupPagination();


        // Tapping a row does nothing. Only the item's action opens the removal prompt.
        adapter.setListener(new CardItemListener() {
            @Override
            public void onItemClicked(Bill bill) {
            }

            @Override
            public void onItemActionSelected(final Bill bill) {
                showConfirmDialog(ManageMoneyTransferFavouritesActivity.this,
                        getString(R.string.confirm),
                        getString(R.string.are_you_sure_to_delete_this_from_favourites),
                        getString(R.string.remove),
                        new ConfirmListener() {
                            @Override
                            public void onCancel() {
                                // Rebinds every row after the user backs out. The list contents
                                // stay as they were.
                                adapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onConfirm() {
                                try {
                                    // The favourite's id is read from the bill's JSON data. If the
                                    // data is not a JSONObject or has no integer "id", the
                                    // exception is swallowed and no request is sent.
                                    JSONObject billJson = (JSONObject) bill.getData();
                                    int id = billJson.getInt("id");
                                    requestRemoveFavourite(id);
                                } catch (Exception e10) {

                                }
                            }
                        });
            }

        });
    }

    /**
     * Queues the removal job behind a loading indicator, which the remove-result handler hides.
     * Offline, only a snackbar is shown and the list is untouched.
     */
    private void requestRemoveFavourite(int id) {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new RemoveMoneyTransferFavouriteRequest(id));
        } else {
            showSnackbar(emptyLayout, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Without a network nothing is sent, so a pending page load is undone here and a later scroll
     * to the bottom retries it. The "1,2" argument is passed to the request unchanged.
     */
    private void fetchFavourites(int page, boolean showLoading) {

        if (requiresNetwork()) {
            if (showLoading)
                showLoading();
            // The page index is sent as given, so page 0 is the first page.
            jobManager.addJobInBackground(new GetMoneyTransferFavouritesRequest(page, "1,2", true));
        } else if (loadingMore) {
            loadingMore = false;
            currentPage -= 1;
        }
    }

    /**
     * Example: page 0 returns 10 rows, so lastPage stays false. Scrolling to the bottom sets
     * loadingMore, moves currentPage to 1 and requests page 1. That page returns 4 rows, so
     * lastPage becomes true and later scrolls request nothing.
     */
    private void setupPagination() {
        // Loads the next page once the list is scrolled to the bottom
        RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);

                // canScrollVertically(1) is false once the list cannot move further down, which
                // also holds when every row fits on screen.
                if (!recyclerView.canScrollVertically(1)) {
                    if (!lastPage && !loadingMore) {
                        loadingMore = true;
                        // The page is advanced before the request is sent, and the failure paths
                        // step it back.
                        currentPage += 1;
                        int page = currentPage;
                        fetchFavourites(page, false);
                    }
                }

            }

        };

        recyclerView.addOnScrollListener(onScrollListener);

        // Reset so that the first response decides paging and the empty message. The empty layout
        // stays hidden until then.
        lastPage = false;
        currentPage = 0;
        emptyLayout.setVisibility(View.GONE);


        // The first page loads without the loading indicator.
        fetchFavourites(0, false);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handles a page result. A success status, compared case-insensitively, with non-null data
     * appends the rows and decides lastPage; anything else counts as a failure.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetAllFavoritesForBillsForBillsMainWebJobCompletedEvent(FavouritesLoadedEvent event) {
        hideLoading();

        if (event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS) && event.getData() != null) {
            // A full page of 10 means more pages may follow
            if (event.getData().length() == 10) {
                lastPage = false;
                adapter.addItems(event.getData());
                adapter.notifyDataSetChanged();
            } else {
                // Fewer than 10 rows, including none, marks this as the final page.
                lastPage = true;
                if (event.getData().length() > 0) {
                    adapter.addItems(event.getData());
                    adapter.notifyDataSetChanged();
                }
            }


            // Cleared here on success; a failed response clears it and undoes the page advance.
            loadingMore = false;
            if (adapter.getItemCount() > 0) {
                emptyLayout.setVisibility(View.GONE);
            } else {
                emptyLayout.setVisibility(View.VISIBLE);
            }
            // This check runs after the adapter-count check. An empty later page keeps the empty
            // layout hidden while earlier rows are still listed.
            if (event.getData().length() != 0 || adapter.getItemCount() > 0)
                emptyLayout.setVisibility(View.GONE);
            else
                emptyLayout.setVisibility(View.VISIBLE);
        } else {
            // Only a scroll-triggered request is rolled back, so the next scroll to the bottom
            // asks for the same page again. A failed page 0 leaves currentPage at 0.
            if (loadingMore) {
                loadingMore = false;
                currentPage -= 1;
            }
            // Rows already listed stay visible after a later page fails. The empty layout appears
            // only when nothing is listed.
            if (adapter.getItemCount() == 0)
                emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on the main thread, like the load handler, because it touches views and the adapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoveBillFavouriteWebJobCompletedEvent(NamedValue event) {
        hideLoading();
        // In this event, the name carries the status.
        if (event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            // On success the whole list is rebuilt: the rows are cleared and page 0 is requested
            // again with the loading indicator shown.
            adapter.clearItems();
            currentPage = 0;
            fetchFavourites(currentPage, true);
        } else {
            // On failure the list is left as it is.
            showSnackbar(emptyLayout, getString(R.string.default_error_message));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Pairs with the unregister in onStop. Any Throwable is swallowed, such as the
            // exception EventBus throws when the same subscriber registers twice.
            EventBus.getDefault().register(this);
        } catch (Throwable throwable) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // After this, load and remove results posted while the screen is stopped are not delivered
        // to it.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onNotificationsUpdated() {
        int notiCount = 0;
        String notifications = preferences.getString("in_app_notifications", "");
        // Notifications are stored as one string, with entries separated by "\n \n", so "a\n \nb"
        // counts as 2. The length check keeps an empty string at 0, because splitting it would
        // give one element.
        if (notifications.length() > 0) {
            String[] arrayNotification = notifications.split("\n \n");
            notiCount = arrayNotification.length;
        }

        // The drawer item at the notification position is swapped for a new one that carries the
        // fresh count.
        if (drawerView != null) {
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);

            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notiCount));
        }
    }
}
