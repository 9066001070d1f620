/*
 * Shows a paged, searchable list of saved favourites of one kind, chosen by the TYPE extra, and
 * either returns a tapped item to the caller or asks to delete it. A background job fetches pages
 * of 10, and its result arrives as a JsonArrayItem event on the main thread. There the loading,
 * reloadPending and hasMore fields decide whether the response is shown, dropped in favour of a
 * queued request, or ends paging. Clearing the search text, the search key and hiding the keyboard
 * all restart from page 0 through reloadFirstPage. Items whose tag is not 1 open a confirmation
 * panel, and confirming starts a removal job whose success event reloads the first page.
 */
package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.FavouriteBillAdapter;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.dialog.DrawerMenuFragment;
import app.events.JsonArrayItem;
import app.events.TextBox;
import app.jobs.GetAllFavouritesJob;
import app.jobs.RemoveCommonSavedTransactionJob;
import app.model.FavouriteSelection;
import app.model.ItemGroup;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontEditText;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import util.ResultList;

public class SelectFavouriteActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.KeyboardVisibilityListener {
    private LinearLayout closeButton;
    private ShimmerFrameLayout shimmerLayout;
    private RecyclerView recyclerView;
    private FavouriteBillAdapter favouriteAdapter;
    private CustomFontEditText searchEditText;
    private RelativeLayout removeFavouritesLayout;
    private CustomFontButton cancelButton, confirmButton;

    /**
     * Kind of favourite, read from the TYPE extra (0 when absent). It picks the search hint, goes
     * into every page request and the adapter, and is sent as the second argument of the removal
     * job.
     */
    private int type;

    ArrayList<ItemGroup> items = new ArrayList<>();

    /**
     * Item waiting on the confirmation panel. It is set only for items whose tag is not 1 and is
     * read when confirm is pressed.
     */
    private FavouriteSelection selectedItem;

    /**
     * Index of the last page requested. The scroll listener raises it by one and every restart
     * sets it back to 0.
     */
    private int page = 0;
    /**
     * True once a response held fewer than 10 items. While it is true the scroll listener asks for
     * no more pages.
     */
    private boolean hasMore = false;
    /**
     * True from sending a page request until its response event arrives or onStop runs. While it
     * is true, loadPage only records reloadPending.
     */
    private boolean loading = false;
    /**
     * Set when loadPage is called during a pending request. The next response is then dropped and
     * the page held in the field is requested instead.
     */
    private boolean reloadPending = false;

    @Override
    public void onKeyboardVisibilityChanged(boolean isVisible) {
        // Hiding the keyboard applies a non-empty search. An empty field was already reloaded by
        // the text watcher when it was cleared.
        if (!isVisible) {
            if (searchEditText.getText().length() > 0) {
                reloadFirstPage();
            }
        }
    }

    @Override
    public void onBackClicked(){
        hideKeyboardFromFocus(this);
        CryptoUtils.closeActivity(this);
    }

    @Override
    public void onDrawerClicked(){
        hideKeyboardFromFocus(this);
    }

    @Override
    public void onNotificationsUpdated(){
    }

    @Override
    public void onBackPressed(){
        hideKeyboardFromFocus(this);
        CryptoUtils.closeActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_favourites);

        cancelButton = findViewById(R.id.btnAccountAlertCancel);
        confirmButton = (CustomFontButton) findViewById(R.id.btnAccountAlertConfirm);
        removeFavouritesLayout = findViewById(R.id.rlRemoveFavorites);

        shimmerLayout = findViewById(R.id.shimmerLayout);
        recyclerView = findViewById(R.id.recyclerView);
        searchEditText = findViewById(R.id.etSearch);

        type = getIntent().getIntExtra("TYPE", 0);

        favouriteAdapter = new FavouriteBillAdapter(this, type);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(favouriteAdapter);

        // Tap and long press behave the same: both go to handleItemSelected.
        favouriteAdapter.setListener(new FavouriteBillAdapter.FavouriteActionListener() {
            @Override
            public void onItemTap(FavouriteSelection item) {
                handleItemSelected(item);
            }

            @Override
            public void onItemLongPress(FavouriteSelection item) {
                Log.d(TAG, "onItemLongClick");
                handleItemSelected(item);
            }
        });

        // Types 1 to 6 each get a search hint. Any other value keeps whatever hint the layout
        // sets.
        if (type == 1) {
            searchEditText.setHint(getString(R.string.search_by_name_mobile_number));
        } else if (type == 2) {
            searchEditText.setHint(getString(R.string.search_payments));
        } else if (type == 3) {
            searchEditText.setHint(getString(R.string.search_transfers));
        } else if (type == 4) {
            searchEditText.setHint(getString(R.string.search_transfers));
        } else if (type == 5) {
            searchEditText.setHint(getString(R.string.search_payments));
        } else if (type == 6) {
            searchEditText.setHint(getString(R.string.search_transfers));
        }

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard search action applies the filter. Returning false for other
                // actions leaves them to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    reloadFirstPage();
                    return true;
                }
                return false;
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the field reloads the unfiltered list at once. Typed text starts no
                // search until the search key is pressed or the keyboard is hidden.
                if (searchEditText.getText().length() == 0) {
                    reloadFirstPage();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        closeButton = findViewById(R.id.llClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CryptoUtils.closeActivity(SelectFavouriteActivity.this);
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Paging runs only when the list cannot scroll further down, the last response
                // left hasMore false and no page is pending; an empty adapter never asks for the
                // next page.
                if (!recyclerView.canScrollVertically(1) && !hasMore && !loading) {
                    if (favouriteAdapter.getItemCount() > 0) {
                        // For example, after page 0 returns 10 items and the bottom is reached,
                        // this asks for page 1. If page 1 then returns 4 items, hasMore becomes
                        // true and paging stops.
                        page += 1;
                        loadPage(page);
                    }
                }
            }
        });

        setupButtons();

        // Starts with the list shown and the confirmation panel hidden.
        setLoading(false);

        loadPage(page);

        setKeyboardVisibilityListener(SelectFavouriteActivity.this);
    }

    /**
     * Every request asks for a page of 10 and carries the current search text, so a filter change
     * must go through reloadFirstPage to restart at page 0. While a page is pending, the request
     * is sent when that page's response arrives, and that response is dropped.
     */
    private void loadPage(int page){
        // The shimmer shows even when the request is only queued, and it stays until a response is
        // used rather than dropped.
        shimmerLayout.setVisibility(View.VISIBLE);
        shimmerLayout.startShimmer();

        // The page argument is not kept when queuing. The response handler later requests whatever
        // the page field holds.
        if (loading) {
            reloadPending = true;
            return;
        }
        loading = true;
        jobManager.addJobInBackground(new GetAllFavouritesJob(page, type, searchEditText.getText().toString(), true, 10));
    }

    private void handleItemSelected(FavouriteSelection item) {
        // Tag 1 items go back to the caller under DATA with RESULT_OK. Any other tag keeps the
        // item and brings up the removal confirmation.
        if (item.getTag() == 1) {
            hideKeyboardFromFocus(SelectFavouriteActivity.this);

            Intent resultIntent = new Intent();
            resultIntent.putExtra("DATA", item);
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
            CryptoUtils.closeActivity(SelectFavouriteActivity.this);
        } else {
            selectedItem=item;
            setLoading(true);
        }
    }

    /**
     * Both numbers go straight to the job. The blocking loader shown here is hidden by the removal
     * result event.
     */
    private void removeFavourite(long billNumber, int cardNumber, int type) {
        Log.d(TAG, "removeFavourite1: " + billNumber);
        Log.d(TAG, "removeFavourite2: " + cardNumber);
        showLoading();
        jobManager.addJobInBackground(new RemoveCommonSavedTransactionJob(billNumber, cardNumber, type));
    }

    private void setupButtons() {

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setLoading(false);
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The panel is hidden before parsing. On a JSON failure the list stays shown,
                // nothing is removed, and only the stack trace is printed.
                setLoading(false);

                try {
                    // The stored item's JSON must hold a long id and an int type. The activity's
                    // own type is passed as the job's second argument.
                    JSONObject jsonObject = new JSONObject(selectedItem.getObject());
                    Log.d(TAG, "jsonObject: " + jsonObject);
                    int cardNumber = type;
                    long id = jsonObject.getLong("id");
                    int itemType = jsonObject.getInt("type");
                    removeFavourite(id, cardNumber, itemType);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Switches between the list and the removal confirmation panel. Showing the panel is posted to
     * the main thread 170 ms later, while hiding it happens at once.
     */
    private void setLoading(boolean isLoading) {
        if (isLoading) {

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    recyclerView.setVisibility(View.GONE);
                    removeFavouritesLayout.setVisibility(View.VISIBLE);
                }
            }, 170);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            removeFavouritesLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Empties and redraws the list before asking for page 0, so filtered and earlier rows never
     * mix. The page 0 response then fills the empty adapter.
     */
    private void reloadFirstPage() {
        page = 0;
        favouriteAdapter.clearItems();
        favouriteAdapter.notifyDataSetChanged();
        loadPage(page);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetAllFavouritesWebJobCompletedEvent(JsonArrayItem event) {
        // Every response clears loading first, so a queued request can be sent straight away.
        loading = false;
        if (reloadPending) {
            reloadPending = false;
            loadPage(page);
            return;
        }
        shimmerLayout.setVisibility(View.GONE);
        shimmerLayout.stopShimmer();
        // A response that is not a success, or has no array, hides the shimmer and leaves the list
        // and paging fields as they were.
        if (event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (event.getArray() != null) {
                ArrayList<JSONObject> libs = new ResultList<JSONObject>();

                // A parse failure ends the loop, and the objects read before it are still shown.
                try {
                    for (int i = 0; i < event.getArray().length(); i++) {
                        libs.add(event.getArray().getJSONObject(i));
                    }
                } catch (Exception ignored) {
                }

                // A full page of 10 replaces the list on page 0 and is appended otherwise. For
                // example, 10 items for page 2 go after the 20 already shown.
                if (event.getArray().length() == 10) {
                    hasMore = false;
                    if (page == 0) {
                        favouriteAdapter.setItems(libs);
                    } else {
                        favouriteAdapter.addItems(libs);
                    }
                } else if (event.getArray().length() < 10) {
                    // a short page is the last one, so paging stops here
                    hasMore = true;
                    favouriteAdapter.addItems(libs);
                } else {
                    // A response longer than 10 is not shown, and the adapter is not notified.
                    hasMore = false;
                    return;
                }

                // One full refresh covers both the replace and the append cases.
                favouriteAdapter.notifyDataSetChanged();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoveCommonSavedTransferWebJobCompletedEvent(TextBox event) {
        // The loader is hidden on any result. Only success empties the list and restarts at page
        // 0, and resetting hasMore lets paging resume; the emptied adapter is redrawn when the
        // page 0 response notifies it.
        hideLoading();
        if (event.getText().equalsIgnoreCase(AppConstants.SUCCESS)) {
            page = 0;
            hasMore = false;
            favouriteAdapter.clearItems();
            loadPage(page);
        }
    }

    @Override
    public void onStart(){
        super.onStart();

        try {
            // EventBus throws when a subscriber registers twice, and this and any other register
            // failure is ignored here.
            EventBus.getDefault().register(this);
        } catch (Throwable t){
        }
    }

    @Override
    public void onStop(){
        super.onStop();

        // Events posted while unregistered are not delivered here. Clearing loading keeps a later
        // loadPage from waiting on a response that never arrives.
        loading = false;
        EventBus.getDefault().unregister(this);
    }
}
