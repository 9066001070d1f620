/*
 * Hosts a bills screen where each category tile opens a payment screen, plus a right-side drawer
 * menu, a favorites list and in-app notification banners. Background jobs are queued on jobManager
 * after the loading indicator is shown, and their results come back as EventBus events handled on
 * the main thread, which hide the indicator. Events only reach this screen between onStart and
 * onStop, while the banner receiver stays registered from onCreate to onDestroy. Every tile uses
 * request code 19191, and returning with RESULT_OK clears the favorites and reloads.
 */
package com.zenvinix.mobile.activity;

import app.adapters.BillsFavoriteAdapter2;
import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.dialog.DrawerMenuFragment;
import app.events.CouponHolder;
import app.events.NamedJsonArray3;
import app.events.TypedRef;
import app.jobs.UtilFeesJob;
import app.jobs.WalletBalanceJob;
import app.model.AccountInfo;
import app.model.ProfileUpdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.mindorks.placeholderview.PlaceHolderView;

import com.zenvinix.mobile.R;

import notification.NotificationHelper;

import org.greenrobot.eventbus.ThreadMode;

import listeners.DialogCallback;

public class BillsActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener {

    private DrawerLayout drawerLayout;
    private PlaceHolderView drawerView;
    private DrawerMenuFragment drawerMenuFragment;
    private LinearLayout favView;
    private RecyclerView favRv;
    private BillsFavoriteAdapter2 favoritesAdapter;
    private int offset = 0;
    /**
     * Set to false once a favorites result arrives, whether or not it succeeded.
     */
    private boolean loading = true;
    /**
     * True when the last favorites page held fewer than 10 items, or more than 10; a page of
     * exactly 10 sets it false.
     */
    private boolean hasPartialFavorites = false;

    /**
     * Shows the loading indicator before queuing WalletBalanceJob; the event handlers below are
     * what hide it again.
     */
    private void reloadFavorites() {
        showLoading();
        jobManager.addJobInBackground(new WalletBalanceJob());
    }

    /**
     * Any exception while building or committing the transaction is printed and swallowed, so a
     * failed replace leaves the container as it was and the caller is not told.
     */
    private void replaceFragment(Fragment newFragment, int containerId, boolean addToBackStack, String tag) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(containerId, newFragment);

            // Only when the flag is true is the transaction put on the back stack, with the tag
            // as its name.
            if (addToBackStack) {
                transaction.addToBackStack(tag);
            }

            // commit() only schedules the transaction, so the fragment is attached on a later pass
            // of the main thread, not before this method returns.
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When requiresNetwork() returns false, a no-internet snackbar is shown anchored on the water
     * tile and no job is queued; otherwise loading is shown and UtilFeesJob is queued.
     */
    private void fetchFavorites(){
        if (!requiresNetwork()) {
            showSnackbar(findViewById(R.id.water_view), getString(R.string.no_internet_connetion));
        } else {
            showLoading();
            jobManager.addJobInBackground(new UtilFeesJob());
        }
    }

    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onDrawerClicked() {
        // The drawer opens from the right edge, matching the Gravity.RIGHT used to close it on tab
        // selection.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * The request code is not checked, since every tile launches with 19191. Any result triggers a
     * reload, but only RESULT_OK first empties the adapter and resets offset and
     * hasPartialFavorites, so the next page starts a fresh list rather than appending to stale
     * items.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            favoritesAdapter.clearItems();
            favoritesAdapter.notifyDataSetChanged();
            offset = 0;
            hasPartialFavorites = false;
        }
        reloadFavorites();
    }

    @Override
    public void onNotificationsUpdated() {
        // Stored notifications form one string with entries separated by "\n \n"; for example "a\n
        // \nb" counts 2.
        String appNotifications = preferences.getString("in_app_notifications", "");
        int notificationCount = 0;
        // Without this guard an empty string would count 1, because splitting "" yields a
        // one-element array.
        if (appNotifications.length() > 0) {
            notificationCount = appNotifications.split("\n \n").length;
        }
        if (drawerView != null) {
            // The drawer item at the fixed notification position is removed and replaced by a new
            // one carrying the updated count, rather than being edited in place.
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notificationCount));
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bills);

        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        // The drawer menu is not put on the back stack, so back press cannot pop it; onBackPressed
        // finishes the activity anyway.
        replaceFragment(drawerMenuFragment,
                R.id.container_view,
                false,
                "drawer_menu_fragment");

        // Every tile starts its screen for a result with code 19191, so onActivityResult runs on
        // return from any of them.
        findViewById(R.id.llSendToIndividual).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BillsActivity.this, SendMoneyMainActivity.class);
                startActivityForResult(intent, 19191);
            }
        });
        findViewById(R.id.llInsurancePremium).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BillsActivity.this, InsurancePaymentActivity.class);
                startActivityForResult(intent, 19191);
            }
        });
        findViewById(R.id.llRiderSettlements).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BillsActivity.this, BillPaymentsActivity.class);
                // BillPaymentsActivity is shared by several tiles and told which category to show
                // through MAIN_CAT; here it is 6.
                intent.putExtra("MAIN_CAT", 6);
                startActivityForResult(intent, 19191);
            }
        });
        findViewById(R.id.llCreditCards).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BillsActivity.this, BankToCardActivity.class);
                startActivityForResult(intent, 19191);
            }
        });
        findViewById(R.id.elect_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The electricity tile alone opens NewBillPaymentActivity, with MAIN_CAT 1.
                Intent intent = new Intent(BillsActivity.this, NewBillPaymentActivity.class);
                intent.putExtra("MAIN_CAT", 1);
                startActivityForResult(intent, 19191);
            }
        });
        findViewById(R.id.water_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BillsActivity.this, BillPaymentsActivity.class);
                intent.putExtra("MAIN_CAT", 2);
                startActivityForResult(intent, 19191);
            }
        });
        findViewById(R.id.telephone_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BillsActivity.this, BillPaymentsActivity.class);
                intent.putExtra("MAIN_CAT", 3);
                startActivityForResult(intent, 19191);
            }
        });
        findViewById(R.id.mobile_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BillsActivity.this, BillPaymentsActivity.class);
                intent.putExtra("MAIN_CAT", 7);
                startActivityForResult(intent, 19191);
            }
        });
        findViewById(R.id.tv_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BillsActivity.this, BillPaymentsActivity.class);
                intent.putExtra("MAIN_CAT", 5);
                startActivityForResult(intent, 19191);
            }
        });
        findViewById(R.id.broadband_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BillsActivity.this, BillPaymentsActivity.class);
                intent.putExtra("MAIN_CAT", 4);
                startActivityForResult(intent, 19191);
            }
        });

        setupNavigationDrawer(drawerView, drawerLayout);

        // The flag passed in is used as the animate argument of closeDrawer, so switching tabs
        // closes the drawer with or without animation.
        setTabSelectionListener(new TabSelectionListener() {
            @Override
            public void setTabSelected(boolean visible) {
                drawerLayout.closeDrawer(Gravity.RIGHT, visible);
            }
        });

        favView = findViewById(R.id.favView);
        favRv = findViewById(R.id.favRv);
        favoritesAdapter = new BillsFavoriteAdapter2(this);
        // The favorites section stays hidden until a result with at least one item arrives.
        setFavViewVisible(false);

        // Registered here and unregistered in onDestroy, so banners can still arrive after onStop
        // while EventBus events cannot.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver,
                new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

        fetchFavorites();
    }

    @Override
    protected void onDestroy() {
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onRetrieveUtilFeesWebJobCompletedEvent(CouponHolder event) {
        hideLoading();
        if (!event.getLabel().equalsIgnoreCase(AppConstants.SUCCESS)) {
            showErrorDialog(this, null,
                    getString(R.string.default_error_message),
                    "Ok", null, new DialogCallback() {
                        @Override
                        public void onPositiveClick() {
                            finish();
                        }

                        @Override
                        public void onNegativeClick() {
                        }
                    }, Boolean.FALSE, 0, false, 0L, false);
        }
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoyaltyPointsBalanceWebJobCompletedEvent(TypedRef event) {
        hideLoading();
    }

    private void setFavViewVisible(boolean show) {
        if (show) {
            favView.setVisibility(View.VISIBLE);
        } else {
            favView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Any Throwable from register is ignored, such as EventBus refusing a second
            // registration of the same object.
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering here pairs with onStart, so results posted while the screen is stopped are
        // not delivered to these handlers.
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetAllFavoritesForBillsForBillsMainWebJobCompletedEvent(NamedJsonArray3 event) {
        loading = false;
        if (event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (event.getArray() != null) {
                if (event.getArray().length() == 10) {
                    hasPartialFavorites = false;
                    favoritesAdapter.addItems(event.getArray());
                    favoritesAdapter.notifyDataSetChanged();
                } else {
                    int localSize = event.getArray().length();
                    hasPartialFavorites = true;
                    if (localSize > 0) {
                        favoritesAdapter.addItems(event.getArray());
                        favoritesAdapter.notifyDataSetChanged();
                    }
                }
                // The count covers items from earlier pages too, so an empty later page still
                // leaves the section visible if anything was loaded before.
                if (favoritesAdapter.getItemCount() > 0) {
                    setFavViewVisible(true);
                    favView.setVisibility(View.VISIBLE);
                    // Returning here skips the final hide below, which is reached on a failed
                    // result, a null array or an empty adapter.
                    return;
                } else {
                    setFavViewVisible(false);
                }
            }
        }
        favView.setVisibility(View.GONE);
    }

    /**
     * Only extras under "push_intent_data" that are a ProfileUpdate or an AccountInfo produce a
     * banner; any other type, or missing extras, is ignored.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra(AppConstants.PUSH_TYPE, 0);

            if (intent.getExtras() != null
                    && intent.getSerializableExtra("push_intent_data") != null) {
                if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                    ProfileUpdate profileUpdate = (ProfileUpdate) intent
                            .getSerializableExtra("push_intent_data");
                    // The banner is anchored on the TV tile and shows the profile update's
                    // address.
                    NotificationHelper.getInstance().make(
                            findViewById(R.id.tv_view),
                            BillsActivity.this,
                            NotificationHelper.TYPE_DEFAULT,
                            profileUpdate.getAddress(),
                            NotificationHelper.TYPE_DEFAULT);
                    // make() must run before getView() and show(), since the shared helper
                    // instance holds the banner that was just built.
                    NotificationHelper.getInstance().getView().setBackgroundColor(
                            getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                    AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                    // Same banner path as above, showing the account name instead of an address.
                    NotificationHelper.getInstance().make(
                            findViewById(R.id.tv_view),
                            BillsActivity.this,
                            NotificationHelper.TYPE_DEFAULT,
                            accountInfo.getAccountName(),
                            NotificationHelper.TYPE_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(
                            getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                }
            }
        }
    };

}
