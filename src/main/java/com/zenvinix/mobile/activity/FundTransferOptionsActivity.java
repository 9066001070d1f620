/*
 * Shows the fund-transfer menu (bank-to-bank, bank-to-card and foreign transfer entries, each
 * gated by stored preferences) above a short list of saved favourites that can be searched, opened
 * or removed. onCreate wires the views, registers a local notification receiver and starts the
 * first favourites fetch as a background job. EventBus subscribers, registered only between
 * onStart and onStop, receive the NamedJsonArray and TextBox events that fill the list and react
 * to a removal. Taps on list items and results from the favourite picker both go through
 * processSelectedFavourite. That method either opens a transfer screen with the favourite's JSON
 * or stores it and shows a remove confirmation. favouritesArray is shared by the fetch handler,
 * the search filter and the removal handler, so it is reset before any refetch.
 */
package com.zenvinix.mobile.activity;

import app.jobs.GetAllFavouritesJob;
import app.jobs.RemoveCommonSavedTransactionJob;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.TransferFavouriteAdapter;
import app.callback.DrawerNotificationItem;
import app.dialog.DrawerMenuFragment;
import app.dialog.EnterPasswordDialogFragment;
import app.dialog.MessageDialog;
import app.events.NamedJsonArray;
import app.events.TextBox;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontEditText;
import com.zenvinix.mobile.custom.CustomFontTextView;

import notification.NotificationHelper;

import app.listeners.FavoriteActionListener;

import listeners.DialogCallback;

import app.model.AccountInfo;
import app.model.FavouriteSelection;
import app.model.ProfileUpdate;

import app.config.AppConstants;
import com.zenvinix.mobile.activity.BaseActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FundTransferOptionsActivity extends BaseActivity
        implements DrawerMenuFragment.DrawerListener, BaseActivity.KeyboardVisibilityListener, MessageDialog.MessageDialogListener, EnterPasswordDialogFragment.OnEnterPasswordInteractionListener {

    private DrawerLayout drawerLayout;

    private PlaceHolderView drawerView;

    private RecyclerView savedTransfersRecycler;

    private LinearLayout searchClicker;

    private CustomFontEditText searchEditText;

    private CustomFontTextView noDataText;

    private RelativeLayout removeFavouritesLayout;

    private CustomFontButton alertCancelButton;

    private CustomFontButton alertConfirmButton;

    private ShimmerFrameLayout favouritesShimmer;

    private LinearLayout favouritesLayout;

    private RelativeLayout foreignTransferLayout;
    private RelativeLayout bankToCardLayout;
    private RelativeLayout bankToBankLayout;

    private DrawerMenuFragment drawerMenuFragment;

    private boolean navigateToDashboard = false;

    /**
     * Offset passed to the first fetch; the removal handler sets it back to 0 before fetching
     * again.
     */
    private int favouritesOffset = 0;
    private boolean noFavourites = false;

    private TransferFavouriteAdapter favouritesAdapter;

    /**
     * Favourite chosen for removal through a tag-2 selection, read by the confirm button to get
     * the "id" and "type" sent to removeFavourite.
     */
    private JSONObject selectedFavourite = null;
    /**
     * Favourites received so far; each success event appends to it rather than replacing it, and
     * the search filter reads from it.
     */
    private JSONArray favouritesArray = new JSONArray();

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_money_transfer_options);

        favouritesShimmer = findViewById(R.id.shimmerFavourites);

        searchClicker = findViewById(R.id.llSearchClicker);
        // Opens the full favourite picker with TYPE 3; its result comes back through
        // selectFavouriteLauncher and is handled like a tap on a list item.
        searchClicker.setOnClickListener(view -> {
            Intent intent = new Intent(FundTransferOptionsActivity.this, SelectFavouriteActivity.class);
            intent.putExtra("TYPE", 3);
            selectFavouriteLauncher.launch(intent);
            BaseActivity.hideKeyboardFromFocus(FundTransferOptionsActivity.this);
        });

        searchEditText = findViewById(R.id.etSearch);

        noDataText = findViewById(R.id.tvNoData);
        noDataText.setVisibility(View.GONE);

        removeFavouritesLayout = findViewById(R.id.rlRemoveFavorites);
        alertCancelButton = findViewById(R.id.btnAccountAlertCancel);
        alertConfirmButton = findViewById(R.id.btnAccountAlertConfirm);

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The adapter is emptied on every keystroke, then refilled below with either the
                // filtered copy or the whole favouritesArray.
                favouritesAdapter.clear();
                favouritesAdapter.notifyDataSetChanged();

                if (searchEditText.getText().length() > 0) {
                    JSONArray tmp = new JSONArray();
                    try {
                        for (int i = 0; i < favouritesArray.length(); i++) {
                            JSONObject f = favouritesArray.getJSONObject(i);
                            String accNo = f.getString("accountNumber").toLowerCase();
                            String accName = f.getString("accountName").toLowerCase();
                            String alias = f.getString("alias").toLowerCase();
                            String searchString = searchEditText.getText().toString().toLowerCase();
                            // Matching is case-insensitive and by prefix only: typing "ab" matches
                            // an alias "AbCd" but not "xabc". A hit on account number, account
                            // name or alias is enough.
                            if (accNo.startsWith(searchString)
                                    || accName.startsWith(searchString)
                                    || alias.startsWith(searchString))
                                tmp.put(f);
                        }

                    } catch (Exception e) {

                    }
                    favouritesAdapter.setItems(tmp);
                } else {
                    // An empty search field restores the full favouritesArray, so clearing the
                    // text undoes any filter.
                    favouritesAdapter.setItems(favouritesArray);
                }
                favouritesAdapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        alertCancelButton.setOnClickListener(view -> toggleFavouritesView(false));

        // The confirmation is hidden first, then the stored favourite's "id" and "type" are sent;
        // a missing key is only printed and no removal job starts.
        alertConfirmButton.setOnClickListener(view -> {
            toggleFavouritesView(false);
            try {
                removeFavourite(selectedFavourite.getInt("id"), selectedFavourite.getInt("type"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });

        favouritesLayout = findViewById(R.id.llFavourites);

        savedTransfersRecycler = findViewById(R.id.rvSavedTransfers);
        savedTransfersRecycler.setLayoutManager(new LinearLayoutManager(this));

        favouritesAdapter = new TransferFavouriteAdapter(this);
        // Taps on a list item arrive as a FavouriteSelection and take the same path as a pick
        // returned from SelectFavouriteActivity.
        favouritesAdapter.setActionListener(new FavoriteActionListener() {
            @Override
            public void onFavouriteAction(FavouriteSelection favouriteSelection) {
                processSelectedFavourite(favouriteSelection);
            }
        });

        savedTransfersRecycler.setAdapter(favouritesAdapter);

        bankToBankLayout = findViewById(R.id.rlBankToBank);
        foreignTransferLayout = findViewById(R.id.rlTransferForeign);
        bankToCardLayout = findViewById(R.id.rlBankToCard);
        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        // Whether the foreign-transfer entry is shown at all depends on isSMHEnabled. Whether
        // tapping it opens the screen depends on the separate mt_smh_enabled flag, so the entry
        // can be visible yet only show an error dialog.
        if (preferences.getBoolean(AppConstants.isSMHEnabled, false)) {
            foreignTransferLayout.setVisibility(View.VISIBLE);
        } else {
            foreignTransferLayout.setVisibility(View.GONE);
        }

        bankToCardLayout.setOnClickListener(view -> {
        });

        foreignTransferLayout.setOnClickListener(view -> {
            if (preferences.getBoolean(AppConstants.mt_smh_enabled, false)) {
                Intent intent = new Intent(FundTransferOptionsActivity.this, ForeignFundTransferLandingActivity.class);
                startActivity(intent);
            } else {
                showErrorDialog(FundTransferOptionsActivity.this, null,
                        getString(R.string.mt_smh_disabled_text), "Ok", null,
                        new DialogCallback() {
                            @Override
                            public void onPositiveClick() {
                            }

                            @Override
                            public void onNegativeClick() {
                            }
                        }, Boolean.FALSE, 0, false, 0L, false);
            }
        });

        // The bank-to-card screen is started through logLauncher, whose callback only logs the
        // result.
        bankToCardLayout.setOnClickListener(view ->
                logLauncher.launch(new Intent(FundTransferOptionsActivity.this, BankToCardActivity.class)));

        bankToBankLayout.setOnClickListener(view -> {
            // Bank-to-bank follows the same pattern as the foreign entry: mt_b2b_enabled decides
            // between opening NewFundTransferActivity and showing a dialog whose callbacks do
            // nothing.
            if (preferences.getBoolean(AppConstants.mt_b2b_enabled, false)) {
                Intent intent = new Intent(FundTransferOptionsActivity.this, NewFundTransferActivity.class);
                startActivity(intent);
            } else {
                showErrorDialog(FundTransferOptionsActivity.this, null,
                        getString(R.string.mt_b_to_b_disabled_text), "Ok", null,
                        new DialogCallback() {
                            @Override
                            public void onPositiveClick() {
                            }

                            @Override
                            public void onNegativeClick() {
                            }
                        }, Boolean.FALSE, 0, false, 0L, false);
            }
        });

        setupNavigationDrawer(drawerView, drawerLayout);
        setTabSelectionListener(new TabSelectionListener() {
            @Override
            public void setTabSelected(boolean selected) {
                // The selected flag is passed as DrawerLayout's animate argument, so it decides
                // whether the drawer closes with or without animation.
                drawerLayout.closeDrawer(Gravity.RIGHT, selected);
            }
        });

        // Registered here and removed in onDestroy, so, unlike the EventBus subscribers, this
        // receiver keeps getting broadcasts while the activity is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

        setKeyboardVisibilityListener(this);

        // The drawer menu fragment is kept in a field so it can be reached later. A false third
        // argument to replaceFragment means no back-stack entry is added.
        replaceFragment(drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false), R.id.container_view, false, "drawer_menu_fragment");

        // Starts with the list visible and the remove confirmation hidden before the first fetch
        // begins.
        toggleFavouritesView(false);

        fetchFavourites(favouritesOffset);

    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Does nothing unless requiresNetwork() returns true. The shimmer started here is stopped only
     * by the NamedJsonArray event handler, so it keeps running until such an event is delivered.
     */
    private void fetchFavourites(int offset) {
        if (requiresNetwork()) {
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    favouritesShimmer.setVisibility(View.VISIBLE);
                    favouritesShimmer.startShimmer();
                }
            });

            // Only queues the job; the favourites are not returned from this method.
            jobManager.addJobInBackground(new GetAllFavouritesJob(offset, 3, "", false, 3));
        }
    }

    private void updateNoDataView() {
        // Counts the items currently in the adapter, so after a search it reflects the filtered
        // list rather than favouritesArray.
        noDataText.setVisibility((favouritesAdapter.getItemCount() == 0) ? View.VISIBLE : View.GONE);
    }

    /**
     * Registered as a field initializer so it exists before the activity is started, which the
     * activity-result API requires.
     */
    private ActivityResultLauncher<Intent> logLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            Log.d(TAG, "activityResultLauncher1: ");
    });

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }


    @Override
    public void onKeyboardVisibilityChanged(boolean isOpen) {

    }

    @Override
    public void onPasswordEntered(String password, Boolean isWhiteThemed) {
    }

    @Override
    public void onPasswordCancelled(Boolean isWhiteThemed) {
    }

    /**
     * Only RESULT_OK is handled; the "DATA" extra is cast to FavouriteSelection and processed
     * exactly like a tap in the list.
     */
    ActivityResultLauncher<Intent> selectFavouriteLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if(result.getResultCode() == RESULT_OK) {
            FavouriteSelection favouriteSelection = (FavouriteSelection) result.getData().getSerializableExtra("DATA");
            processSelectedFavourite(favouriteSelection);
        }
    });

    /**
     * Tag 1 opens a transfer screen for the favourite and tag 2 marks it for removal; any other
     * tag, and any exception while parsing the JSON, is ignored.
     */
    private void processSelectedFavourite(FavouriteSelection favouriteSelection) {
        Log.d(TAG, "processSelectedFavourite: "+favouriteSelection.getTag());
        try {
            if (favouriteSelection.getTag() == 1) {
                JSONObject tmp = new JSONObject(favouriteSelection.getObject());
                int type = tmp.getInt("type");

                Intent intent = null;

                // The favourite's "type" picks the screen: 3 opens bank-to-card, 2 bank-to-bank, 1
                // foreign transfer. For example, {"type":2,...} starts NewFundTransferActivity
                // with the whole JSON as "DATA". Any other type leaves intent null and nothing
                // starts.
                if(type == 3) {
                    intent = new Intent(FundTransferOptionsActivity.this, BankToCardActivity.class);
                    intent.putExtra("DATA", tmp.toString());
                }
                else if(type == 2) {
                    intent = new Intent(FundTransferOptionsActivity.this, NewFundTransferActivity.class);
                    intent.putExtra("DATA", tmp.toString());
                }
                else if(type == 1) {
                    intent = new Intent(FundTransferOptionsActivity.this, ForeignFundTransferLandingActivity.class);
                    intent.putExtra("DATA", tmp.toString());
                }

                if(intent != null)
                    startActivityForResult(intent, 66);
            } else if (favouriteSelection.getTag() == 2) {
                // Stored for the confirm button, which reads its "id" and "type" when the user
                // confirms.
                selectedFavourite = new JSONObject(favouriteSelection.getObject());
                toggleFavouritesView(true);
            }
        } catch(Exception e) {

        }
    }
    private void toggleFavouritesView(boolean showRemoveFavourites) {
        if (showRemoveFavourites) {
            // Showing the confirmation waits 170 ms on the main looper, while hiding is immediate.
            // A hide called inside that window is followed by the delayed show when it runs.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    savedTransfersRecycler.setVisibility(View.GONE);
                    removeFavouritesLayout.setVisibility(View.VISIBLE);
                }
            }, 170);
        } else {
            savedTransfersRecycler.setVisibility(View.VISIBLE);
            removeFavouritesLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Exceptions from building or committing the transaction are printed and swallowed, including
     * the IllegalStateException commit() throws after the state has been saved.
     */
    private void replaceFragment(Fragment fragment, int containerViewId, boolean addToBackstack, String tag) {
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(containerViewId, fragment);
            if (addToBackstack) {
                fragmentTransaction.addToBackStack(tag);
            }
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void removeFavourite(int id, int type) {
        // Shows the loading indicator only when a job is queued; it is hidden again in the TextBox
        // event handler.
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new RemoveCommonSavedTransactionJob(id, 3, type));
        } else {
            showSnackbar(favouritesLayout, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Both back paths hide the loading indicator and finish this screen; the dashboard is started
     * first only when navigateToDashboard is true.
     */
    @Override
    public void onBackPressed() {
        hideLoading();
        if (navigateToDashboard) startActivity(new Intent(this, DashboardActivity.class));
        finish();
    }

    @Override
    public void onBackClicked() {
        hideLoading();
        if (navigateToDashboard) startActivity(new Intent(this, DashboardActivity.class));
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetAllFavouritesToLandingActivityWebJobCompletedEvent(NamedJsonArray jsArray) {
        // Only a SUCCESS event with a non-null array changes the list. Every delivered event,
        // successful or not, stops the shimmer and refreshes the no-data text.
        if (jsArray.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            Log.d(TAG, "GetAllFavoritesForBillsWebJobCompletedEvent1: "+jsArray.getName());
            if (jsArray.getArray() != null) {
                if (jsArray.getArray().length() > 0) {
                    noFavourites = false;
                    try {
                        // only the first three favourites are kept
                        for (int i = 0; i < jsArray.getArray().length(); i++) {
                            // The break at index 2 limits each event to three entries: a 5-element
                            // result appends items 0, 1 and 2. Because put appends, a second
                            // success event without a reset would add up to three more.
                            favouritesArray.put(jsArray.getArray().get(i));
                            if (i == 2) {
                                break;
                            }
                        }

                        Log.d(TAG, "fundtransferSize: "+favouritesArray.length());
                        // The adapter is cleared and given the whole accumulated favouritesArray,
                        // not just this event's entries.
                        favouritesAdapter.clear();
                        favouritesAdapter.setItems(favouritesArray);
                        favouritesAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        Log.d(TAG, "fundtransferexception: "+e.getMessage());
                    }
                } else {
                    noFavourites = true;
                }
            }
        }
        favouritesShimmer.setVisibility(View.GONE);
        favouritesShimmer.stopShimmer();
        updateNoDataView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoveCommonSavedTransferWebJobCompletedEvent(TextBox textBox) {
        hideLoading();
        if (textBox.getText().equalsIgnoreCase(AppConstants.SUCCESS)) {
            favouritesAdapter.clear();
            // favouritesArray and the offset are reset before refetching so the new result is not
            // appended to the stale list.
            favouritesArray = new JSONArray();
            favouritesOffset = 0;
            noFavourites = false;
            fetchFavourites(0);
        } else {
            showSnackbar(favouritesLayout, getString(R.string.default_error_message));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any Throwable from registration is swallowed so onStart still completes.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable e) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        hideLoading();
        // After this, events posted while the activity is stopped are not delivered to these
        // subscribers.
        EventBus.getDefault().unregister(this);
    }

    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra(AppConstants.PUSH_TYPE, 0);

            // Broadcasts without extras or without a "push_intent_data" value are ignored. Of the
            // rest, only ProfileUpdate and AccountInfo payloads produce a notification.
            if (intent.getExtras() == null
                    || intent.getSerializableExtra("push_intent_data") == null)
                return;

            if(intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                ProfileUpdate updateProfile = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");

                // Both payload types show their message the same way: a default notification
                // anchored on the favourites list with the app's blue background.
                NotificationHelper.getInstance().make(savedTransfersRecycler, FundTransferOptionsActivity.this, NotificationHelper.TYPE_DEFAULT, updateProfile.getMessage(), NotificationHelper.DURATION_DEFAULT);
                NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                NotificationHelper.getInstance().show();
            } else if(intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                AccountInfo accountInfo= (AccountInfo) intent.getSerializableExtra("push_intent_data");

                NotificationHelper.getInstance().make(savedTransfersRecycler, FundTransferOptionsActivity.this, NotificationHelper.TYPE_DEFAULT, accountInfo.getMessage(), NotificationHelper.DURATION_DEFAULT);
                NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                NotificationHelper.getInstance().show();
            }
        }
    };

    @Override
    public void onNotificationsUpdated() {
        // The notification count is the number of entries separated by "\n \n". For example, "a\n
        // \nb" gives 2, and an empty or missing preference gives 0.
        String notifications = preferences.getString("in_app_notifications", "");
        int notificationSize = 0;

        if (notifications.length() > 0) {
            String[] tmp = notifications.split("\n \n");
            notificationSize = tmp.length;
        }

        if(drawerView != null) {
            // The drawer item at DRAWER_NOTIFICATION_POSITION is removed and re-added so it shows
            // the new count; nothing happens before drawerView is set in onCreate.
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, FundTransferOptionsActivity.this, notificationSize));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Transfer screens are started with request code 66, but no result is handled here beyond
        // the default behaviour.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPositive(int i, boolean b) { }

    @Override
    public void onNegative(int i, boolean b) { }
}
