/*
 * Hub screen for utility payments: each category tile opens a payment screen for a result, and the
 * screen also shows saved favourites and in-app push banners. onCreate wires the tiles, the drawer
 * menu fragment and the favourites adapter, registers a local broadcast receiver for pushes, then
 * queues a background job to fetch favourites. Results arrive as EventBus events on the main
 * thread while the screen is between onStart and onStop, and each handler hides the loading
 * indicator that showLoading raised before its job was queued. Returning from a tile with
 * RESULT_OK clears the favourites, and every return queues a fee fetch; a failed fee fetch offers
 * a dialog that closes the screen.
 */
package com.zenvinix.mobile.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;

import app.model.ProfileUpdate;
import app.model.AccountInfo;

import jobs.FetchFavouritesJob;
import jobs.FetchUtilFeesJob;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import adapters.FavoritesAdapter;

import app.events.FavouritesLoadedEvent;
import app.events.LoyaltyPointsEvent;
import app.events.UtilFeesEvent;

import app.dialog.DrawerMenuFragment;

import listeners.DialogCallback;

import app.callback.DrawerNotificationItem;

import notification.NotificationHelper;

import app.config.AppConstants;

public class UtilityPaymentActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener {

    private int pendingCount = 0;
    /**
     * loadingFavorites is cleared when the favourites event arrives; hasLongNumber records whether
     * the last favourites data had a length other than 10, and a RESULT_OK return resets it.
     */
    private boolean loadingFavorites = true, hasLongNumber = false;
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private LinearLayout favView;
    private RecyclerView favRecyclerView;
    private FavoritesAdapter favAdapter;
    private DrawerMenuFragment drawerMenuFragment;
    /**
     * Lives from onCreate to onDestroy and turns a push payload into a blue banner anchored on the
     * tv_view tile.
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int pushTypeNomal = intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            // Only a "push_intent_data" extra of type ProfileUpdate or AccountInfo produces a
            // banner; no extras or any other payload type is ignored.
            if (intent.getExtras() != null) {
                if (intent.getSerializableExtra("push_intent_data") != null) {
                    if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                        ProfileUpdate data = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                        // make builds the banner with the address as text, its view is then
                        // recoloured blue, and show() comes last; AccountInfo payloads take the
                        // same steps with the account name as text.
                        NotificationHelper.getInstance().make(findViewById(R.id.tv_view), UtilityPaymentActivity.this, NotificationHelper.TYPE_DEFAULT, data.getAddress(), NotificationHelper.TYPE_DEFAULT);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
                        NotificationHelper.getInstance().show();
                    } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                        AccountInfo data = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                        NotificationHelper.getInstance().make(findViewById(R.id.tv_view), UtilityPaymentActivity.this, NotificationHelper.TYPE_DEFAULT, data.getAccountName(), NotificationHelper.TYPE_DEFAULT);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.color_blue));
                        NotificationHelper.getInstance().show();
                    }
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every tile starts with the same request code, so all returns are handled alike: only
        // RESULT_OK drops the loaded favourites and resets the counters, while any result, cancel
        // included, refreshes the fees.
        if (resultCode == RESULT_OK) {
            favAdapter.clearFavorites();
            favAdapter.notifyDataSetChanged();
            pendingCount = 0;
            hasLongNumber = false;
        }
        reloadBills();
    }

    /**
     * The showLoading here is balanced by hideLoading in onRetrieveUtilFeesWebJobCompletedEvent
     * when a UtilFeesEvent arrives.
     */
    private void reloadBills() {
        showLoading();
        jobManager.addJobInBackground(new FetchUtilFeesJob());
    }

    /**
     * Only when isBack is true is the transaction added to the back stack, with frgName as the
     * entry's name. Any exception during the transaction is logged and swallowed, so the screen
     * still opens without the fragment.
     */
    private void replaceFragment(Fragment fragment, int container, boolean isBack, String frgName) {
        try {
            FragmentTransaction ft;
            ft = getSupportFragmentManager().beginTransaction();
            ft.replace(container, fragment);
            if (isBack) {
                ft.addToBackStack(frgName);
            }
            ft.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Closes directly, skipping the fragment back stack, so one press leaves the
     * screen instead of popping fragments.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_utility_payments);
        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        // The drawer menu goes into container_view without a back-stack entry, so there is nothing
        // for back to pop.
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");

        // Each tile opens its target with request code 19191 so onActivityResult handles the
        // return; the BillPaymentsActivity tiles differ only in the MAIN_CAT extra they send (6,
        // 1, 2, 3, 7, 5, 4).
        findViewById(R.id.llSendToIndividual).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UtilityPaymentActivity.this, SendMoneyMainActivity.class);
                startActivityForResult(intent, 19191);
            }
        });
        findViewById(R.id.llInsurancePremium).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UtilityPaymentActivity.this, InsurancePaymentActivity.class);
                startActivityForResult(intent, 19191);
            }
        });
        findViewById(R.id.llRiderSettlements).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UtilityPaymentActivity.this, BillPaymentsActivity.class);
                intent.putExtra("MAIN_CAT", 6);
                startActivityForResult(intent, 19191);
            }
        });
        findViewById(R.id.llCreditCards).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UtilityPaymentActivity.this, SettleCreditCardActivity.class);
                startActivityForResult(intent, 19191);
            }
        });
        findViewById(R.id.elect_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UtilityPaymentActivity.this, BillPaymentsActivity.class);
                intent.putExtra("MAIN_CAT", 1);
                startActivityForResult(intent, 19191);
            }
        });
        findViewById(R.id.water_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UtilityPaymentActivity.this, BillPaymentsActivity.class);
                intent.putExtra("MAIN_CAT", 2);
                startActivityForResult(intent, 19191);
            }
        });
        findViewById(R.id.telephone_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UtilityPaymentActivity.this, BillPaymentsActivity.class);
                intent.putExtra("MAIN_CAT", 3);
                startActivityForResult(intent, 19191);
            }
        });
        findViewById(R.id.mobile_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UtilityPaymentActivity.this, BillPaymentsActivity.class);
                intent.putExtra("MAIN_CAT", 7);
                startActivityForResult(intent, 19191);
            }
        });
        findViewById(R.id.tv_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UtilityPaymentActivity.this, BillPaymentsActivity.class);
                intent.putExtra("MAIN_CAT", 5);
                startActivityForResult(intent, 19191);
            }
        });
        findViewById(R.id.broadband_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UtilityPaymentActivity.this, BillPaymentsActivity.class);
                intent.putExtra("MAIN_CAT", 4);
                startActivityForResult(intent, 19191);
            }
        });

        setupNavigationDrawer(drawerView, drawerLayout);

        // The visible flag is passed as closeDrawer's animate argument, so selecting a tab closes
        // the right-hand drawer with or without animation.
        setTabSelectionListener(new TabSelectionListener() {
            @Override
            public void setTabSelected(boolean visible) {
                drawerLayout.closeDrawer(Gravity.RIGHT, visible);
            }
        });

        favView = findViewById(R.id.favView);
        favRecyclerView = findViewById(R.id.favRv);
        // The adapter must exist before loadFavorites runs, because the favourites event adds
        // items to it; the panel starts hidden until that event reports items.
        favAdapter = new FavoritesAdapter(this);
        setFavoritesVisible(false);

        // Paired with the unregister in onDestroy, so the receiver stays registered for the whole
        // life of the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));
        loadFavorites();
    }

    private void setFavoritesVisible(boolean visible) {
        favView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        super.onDestroy();
    }

    /**
     * Without a network only a snackbar is shown and no loading indicator is raised, so nothing
     * waits on a FavouritesLoadedEvent.
     */
    private void loadFavorites() {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new FetchFavouritesJob(0, "", true));
        } else {
            showSnackbar(findViewById(R.id.water_view), getString(R.string.no_internet_connetion));
        }
    }


    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetAllFavoritesForBillsForBillsMainWebJobCompletedEvent(FavouritesLoadedEvent event) {
        Log.d(TAG, "retrieveSavedPrepaidNumbers2: " + event.getStatus());
        loadingFavorites = false;
        hideLoading();
        // A non-success status or null data hides the panel. Data of length 10 clears
        // hasLongNumber and is added; any other length sets the flag and is added only if
        // non-empty, so length 3 is added with the flag set while length 0 adds nothing. The panel
        // is then shown only when the adapter holds at least one item, counting items kept from
        // earlier loads.
        if (event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (event.getData() != null) {
                if (event.getData().length() == 10) {
                    hasLongNumber = false;
                    favAdapter.addFavorites(event.getData());
                    favAdapter.notifyDataSetChanged();
                } else {
                    int length = event.getData().length();
                    hasLongNumber = true;
                    if (length > 0) {
                        favAdapter.addFavorites(event.getData());
                        favAdapter.notifyDataSetChanged();
                    }
                }

                if (favAdapter.getItemCount() > 0) {
                    setFavoritesVisible(true);
                    favView.setVisibility(View.VISIBLE);
                    return;
                } else {
                    setFavoritesVisible(false);
                }
            }
        }
        favView.setVisibility(View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoyaltyPointsBalanceWebJobCompletedEvent(LoyaltyPointsEvent event) {
        hideLoading();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRetrieveUtilFeesWebJobCompletedEvent(UtilFeesEvent event) {
        hideLoading();

        // Success needs nothing beyond hiding the loader; any other status shows the default error
        // message with an Ok button whose positive click closes the screen, while the negative
        // click does nothing.
        if (!event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            DialogCallback listener = new DialogCallback() {

                @Override
                public void onPositiveClick() {
                    finish();
                }

                @Override
                public void onNegativeClick() {
                }

            };
            showErrorDialog(
                    this, null, this.getString(R.string.default_error_message), "Ok", null, listener, false, 0, false, 0, false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscriptions last from onStart to onStop, so non-sticky events posted while the screen
        // is stopped do not reach these handlers; any error thrown by register is swallowed.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onNotificationsUpdated() {
        // Stored notifications form one string with entries separated by "\n \n", so "a\n \nb"
        // counts 2; the empty check keeps an empty store at 0, because splitting "" yields one
        // element.
        String dataArrayString = preferences.getString("in_app_notifications", "");
        int notificationCount = 0;
        if (dataArrayString.length() > 0) {
            String[] notifications = dataArrayString.split("\n \n");
            notificationCount = notifications.length;
        }

        if (drawerView != null) {
            // The drawer item at DRAWER_NOTIFICATION_POSITION is removed and rebuilt with the new
            // count rather than updated in place.
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, notificationCount));
        }
    }
}
