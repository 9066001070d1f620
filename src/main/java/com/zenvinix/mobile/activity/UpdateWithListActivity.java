/*
 * A pick-list screen that, based on the integer REQUEST_CODE extra, shows either a fixed list of
 * four titles or a list fetched in the background (vehicle categories, vehicle usages for a
 * categoryId extra, money transfer reasons, or banks), and hands the tapped item back to the
 * caller. Each load method shows the spinner and queues a job on jobManager. Each fetched list is
 * filled when an EventBus event of the type its @Subscribe handler takes arrives. That handler
 * moves to the UI thread, hides the spinner and builds a fresh adapter whose click listener puts
 * the item on the launching intent, sets RESULT_OK and finishes. A local broadcast receiver, live
 * from onCreate to onDestroy, shows an in-app banner for pushed profile or account data.
 */
package com.zenvinix.mobile.activity;

import app.jobs.GetMoneyTransferReasonsJob;
import app.jobs.JustPayBanksJob;
import app.jobs.VehicleCategoriesJob;
import app.jobs.VehicleUsageJob;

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
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.adapters.SelectableListAdapter;
import app.adapters.UpdateListAdapter;
import app.adapters.UpdateListAdapter3;
import app.adapters.UpdateListAdapter4;
import app.adapters.UpdateWithListAdapter2;

import app.callback.DrawerNotificationItem;

import app.config.AppConstants;

import app.dialog.DrawerMenuFragment;

import app.events.NamedRecordList;
import app.events.RecordSet;
import app.events.RefGroup;
import app.events.ResultSet;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.model.AccountInfo;
import app.model.Bank;
import app.model.DescriptionEntry;
import app.model.DescriptionItem;
import app.model.LabeledValue;
import app.model.PriorityEntry;
import app.model.ProfileUpdate;

import notification.NotificationHelper;

import java.util.ArrayList;

public class UpdateWithListActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener {

    private RecyclerView recyclerView;
    private LinearLayout searchLayout;
    private CustomFontTextView titleTextView;
    private DrawerLayout drawerLayout;
    private PlaceHolderView placeHolderView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private DrawerMenuFragment drawerMenuFragment;
    private UpdateListAdapter4 titleAdapter;
    private SelectableListAdapter vehicleCategoryAdapter;
    private UpdateListAdapter3 vehicleUsageAdapter;
    private UpdateWithListAdapter2 moneyTransferReasonAdapter;
    private UpdateListAdapter bankAdapter;

    /**
     * Set to 0 in onCreate and again when a push of type 9 arrives.
     */
    private int selectionIndex;
    /**
     * Filled only on the REQUEST_CODE 29 path, with the four fixed title labels.
     */
    ArrayList<LabeledValue> titleList= new ArrayList<>();

    /**
     * Online, this shows the spinner and queues the bank job. Offline, it hides the spinner and
     * shows a snackbar on the list, and no job is queued, so the list stays empty until the screen
     * is opened again.
     */
    private void loadBanks() {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new JustPayBanksJob(0, ""));
        } else {
            hideLoading();
            showSnackbar(recyclerView, getString(R.string.no_internet_connetion));
        }
    }


    /**
     * Same online/offline split as loadBanks, for the money transfer reason job.
     */
    private void loadMoneyTransferReasons() {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new GetMoneyTransferReasonsJob());
        } else {
            hideLoading();
            showSnackbar(recyclerView, getString(R.string.no_internet_connetion));
        }
    }


    /**
     * Same online/offline split as loadBanks, for the vehicle category job.
     */
    private void loadVehicleCategories() {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new VehicleCategoriesJob());
        } else {
            hideLoading();
            showSnackbar(recyclerView, getString(R.string.no_internet_connetion));
        }
    }

    private void loadVehicleUsages() {
        if (requiresNetwork()) {
            showLoading();
            // The category to fetch usages for comes from the launching intent. Bundle.getInt
            // yields 0 when "categoryId" is absent.
            Bundle bundle = getIntent().getExtras();
            int categoryId = bundle.getInt("categoryId");
            jobManager.addJobInBackground(new VehicleUsageJob(categoryId));
        } else {
            hideLoading();
            showSnackbar(recyclerView, getString(R.string.no_internet_connetion));
        }
    }


    /**
     * Only with add true is the transaction put on the back stack. Any exception is printed and
     * swallowed, so a failed transaction leaves no drawer menu.
     */
    private void showFragment(Fragment fragment, int container, boolean add, String tag) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // replace removes any fragment already in the container before adding this one.
            transaction.replace(container, fragment);
            if (add) {
                transaction.addToBackStack(tag);
            }
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Required by TabSelectionListener; this screen has no tab state to track.
     */
    @Override
    public void setTabSelected(boolean tabSelected) {

    }

    @Override
    public void onBackClicked() {
        // Finishing without setResult gives the caller RESULT_CANCELED.
        finish();
    }

    @Override
    public void onDrawerClicked() {
        // The navigation drawer is anchored to the right edge.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Defaults to 0 when the push carries no type.
            int pushType = intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            if (intent.getExtras() != null) {
                // Only a ProfileUpdate or AccountInfo payload under "push_intent_data" produces a
                // banner; any other payload is ignored.
                if (intent.getSerializableExtra("push_intent_data") != null) {
                    if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                        ProfileUpdate profileUpdate = (ProfileUpdate)intent.getSerializableExtra("push_intent_data");
                        NotificationHelper.getInstance();
                        // The banner is anchored on the list view and shows the profile's address.
                        // Its background is set to the app blue before show is called.
                        NotificationHelper.make(recyclerView, UpdateWithListActivity.this, NotificationHelper.TYPE_DEFAULT, profileUpdate.getAddress(), NotificationHelper.DURATION_DEFAULT);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                        NotificationHelper.getInstance().show();

                    }else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                        AccountInfo accountInfo = (AccountInfo)intent.getSerializableExtra("push_intent_data");
                        NotificationHelper.getInstance();
                        // Same banner as above, showing the account name instead.
                        NotificationHelper.make(recyclerView, UpdateWithListActivity.this, NotificationHelper.TYPE_DEFAULT, accountInfo.getAccountName(), NotificationHelper.DURATION_DEFAULT);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                        NotificationHelper.getInstance().show();
                    }

                }
            }

            // This reset runs whether or not a banner was shown.
            if (pushType == 9) {
                selectionIndex = 0;
            }
        }
    };

    @Override
    public void onNotificationsUpdated() {
        // The stored notifications are one string whose entries are separated by "\n \n". For
        // example, "a\n \nb" splits into 2 entries. An empty string is checked first, because
        // splitting it would yield one element and give a count of 1 instead of 0.
        String notificationStr = preferences.getString("in_app_notifications", "");
        int size = 0;
        if (notificationStr.length() > 0) {
            String[] notifications = notificationStr.split("\n \n");
            size = notifications.length;
        }

        if (placeHolderView != null) {
            // The drawer row at the notification position is removed and re-added with the new
            // count, so the drawer shows the current size.
            placeHolderView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            placeHolderView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION,
                    new DrawerNotificationItem(this, 8, this, size));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only delegates; this screen launches nothing that returns a result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Like onBackClicked, this closes the screen without a result, so the caller sees
        // RESULT_CANCELED.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_update_with_list);

        // Paired with the unregister in onDestroy. The receiver reads recyclerView, which is
        // assigned a few lines below in this same method.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver,
                new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

        recyclerView = findViewById(R.id.rvPolicies);
        placeHolderView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        titleTextView = findViewById(R.id.title_tv);
        searchLayout = findViewById(R.id.llSearch);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);

        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        // Put in without a back stack entry, so the back key does not pop the drawer menu.
        showFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");

        setupNavigationDrawer(placeHolderView, drawerLayout);

        selectionIndex = 0;

        // Exactly one branch runs, chosen by REQUEST_CODE: 29 titles, 30 vehicle categories, 31
        // vehicle usages, 35 money transfer reasons, 45 banks. With no extras, or any other code,
        // getInt yields 0 or an unmatched value, no branch runs and the list stays empty.
        if(getIntent().getExtras()!=null &&  getIntent().getExtras().getInt("REQUEST_CODE") == 29){
            titleTextView.setText("Select Title");
            LabeledValue item1= new LabeledValue(1,"Mr");
            titleList.add(item1);
            LabeledValue item2= new LabeledValue(1,"Ms");
            titleList.add(item2);
            LabeledValue item3= new LabeledValue(1,"Mrs");
            titleList.add(item3);
            LabeledValue item4= new LabeledValue(1,"Rev");
            titleList.add(item4);

            recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
            // The adapter starts empty and the fixed titles are handed over through setItems
            // below, after the listener is attached.
            titleAdapter = new UpdateListAdapter4(this, new ArrayList<LabeledValue>());
            recyclerView.setAdapter(titleAdapter);

            titleAdapter.setListener(new UpdateListAdapter4.UpdateListListener() {
                @Override
                public void onItemSelected(LabeledValue title) {
                    // The launching intent is reused as the result, so its extras (REQUEST_CODE,
                    // categoryId) go back to the caller alongside "VALUE". Here "VALUE" is only
                    // the label string.
                    Intent intent = getIntent();
                    intent.putExtra("VALUE", title.getLabel());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
            titleAdapter.setItems(titleList);
            titleAdapter.notifyDataSetChanged();
        } else if (getIntent().getExtras()!=null && getIntent().getExtras().getInt("REQUEST_CODE") == 30) {
            // The vehicle list is filled later by onGetVehicleCategoriesWebJobCompletedEvent.
            titleTextView.setText(this.getResources().getString(R.string.select_vehicle_category));
            loadVehicleCategories();
        } else if (getIntent().getExtras()!=null && getIntent().getExtras().getInt("REQUEST_CODE") == 31) {
            titleTextView.setText(this.getResources().getString(R.string.select_vehicle_usage));
            // This branch relies on the caller also passing "categoryId".
            loadVehicleUsages();
        } else if (getIntent().getExtras() != null && getIntent().getExtras().getInt("REQUEST_CODE") == 35) {
            // No title is set here, so the title view keeps its layout text.
            loadMoneyTransferReasons();
        }  else if (getIntent().getExtras() != null && getIntent().getExtras().getInt("REQUEST_CODE") == 45) {
            // The search bar is hidden only for the bank list.
            searchLayout.setVisibility(View.GONE);
            loadBanks();
            titleTextView.setText(getResources().getString(R.string.select_your_bank));
        }

    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        // Pairs with the register call in onStart.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }


    @Subscribe
    public void onGetJustPayBanksWebJobCompletedEvent(RefGroup event) {
        // A @Subscribe with no thread mode runs on the thread that posted the event, so all view
        // work is moved to the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                // Unlike the other handlers, this one checks no result name, and any RefGroup
                // event replaces the list with its refs.
                recyclerView.setLayoutManager(new LinearLayoutManager(UpdateWithListActivity.this, RecyclerView.VERTICAL, false));
                // A new adapter is built for each event, so a repeated event replaces the list
                // rather than appending to it.
                bankAdapter = new UpdateListAdapter(UpdateWithListActivity.this, new ArrayList<Bank>());
                recyclerView.setAdapter(bankAdapter);

                bankAdapter.setListener(new UpdateListAdapter.ItemClickListener() {
                    @Override
                    public void onItemClick(Bank bank) {
                        Intent intent = getIntent();
                        // The bank name goes back as "VALUE" and the whole Bank as "DATA".
                        // putExtra accepts the Bank only because it is Serializable or Parcelable.
                        intent.putExtra("VALUE", bank.getBankName());
                        intent.putExtra("DATA", bank);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
                bankAdapter.replaceItems(event.getRefs());
                bankAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * On a non-success result the spinner is hidden and an error is shown, like the vehicle
     * handlers.
     */
    @Subscribe
    public void onGetMoneyTransferReasonWebJob(ResultSet event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                // The list is built only when the event's name equals SUCCESS, ignoring case.
                if (event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {

                    recyclerView.setLayoutManager(new LinearLayoutManager(UpdateWithListActivity.this, RecyclerView.VERTICAL, false));
                    moneyTransferReasonAdapter = new UpdateWithListAdapter2(UpdateWithListActivity.this, new ArrayList<PriorityEntry>());
                    recyclerView.setAdapter(moneyTransferReasonAdapter);

                    moneyTransferReasonAdapter.setListener(new UpdateWithListAdapter2.UpdateWithListListener() {
                        @Override
                        public void onHeaderSelected(PriorityEntry reason) {
                            Intent intent = getIntent();
                            // The whole PriorityEntry is returned as "VALUE", not just a label
                            // string as with banks and titles.
                            intent.putExtra("VALUE", reason);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });

                    // The adapter was created empty; the reasons are handed over here.
                    moneyTransferReasonAdapter.setItems(event.getResults());
                    moneyTransferReasonAdapter.notifyDataSetChanged();
                } else {
                    showErrorDialog(UpdateWithListActivity.this, "",
                            getResources().getString(R.string.default_error_message),
                            getResources().getString(R.string.ok), "", null,
                            Boolean.FALSE, 0, false, 0L, false);
                }
            }
        });
    }

    @Subscribe
    public void onGetVehicleCategoriesWebJobCompletedEvent(NamedRecordList event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                if (event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {

                    recyclerView.setLayoutManager(new LinearLayoutManager(UpdateWithListActivity.this, RecyclerView.VERTICAL, false));
                    // The records go straight into the adapter's constructor, so no setItems call
                    // follows.
                    vehicleCategoryAdapter = new SelectableListAdapter(UpdateWithListActivity.this, event.getRecords());
                    recyclerView.setAdapter(vehicleCategoryAdapter);

                    vehicleCategoryAdapter.setClickListener(new SelectableListAdapter.SelectableItemListener() {
                        @Override
                        public void onItemSelected(DescriptionItem item) {
                            Intent intent = getIntent();
                            // The picked DescriptionItem itself is returned as "VALUE".
                            intent.putExtra("VALUE", item);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });

                    vehicleCategoryAdapter.notifyDataSetChanged();

                } else {
                    showErrorDialog(UpdateWithListActivity.this, "",
                            getResources().getString(R.string.default_error_message),
                            getResources().getString(R.string.ok), "", null,
                            Boolean.FALSE, 0, false, 0L, false);
                }
            }
        });
    }

    @Subscribe
    public void onGetVehicleUsageWebJobCompletedEvent(RecordSet event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                if (event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {

                    recyclerView.setLayoutManager(new LinearLayoutManager(UpdateWithListActivity.this, RecyclerView.VERTICAL, false));
                    vehicleUsageAdapter = new UpdateListAdapter3(UpdateWithListActivity.this, event.getRecords());
                    recyclerView.setAdapter(vehicleUsageAdapter);

                    vehicleUsageAdapter.setListener(new UpdateListAdapter3.UpdateListListener() {
                        @Override
                        public void onOptionSelected(DescriptionEntry option) {
                            Intent intent = getIntent();
                            // The picked DescriptionEntry itself is returned as "VALUE".
                            intent.putExtra("VALUE", option);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });
                    vehicleUsageAdapter.notifyDataSetChanged();
                } else {
                    showErrorDialog(UpdateWithListActivity.this, "",
                            getResources().getString(R.string.default_error_message),
                            getResources().getString(R.string.ok), "", null,
                            Boolean.FALSE, 0, false, 0L, false);
                }
            }
        });
    }


    /**
     * Subscribing runs from the first start until destroy, so job results that arrive while the
     * screen is stopped are still delivered here. Errors from register, such as a repeat
     * registration, are swallowed.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable e) {
        }
    }


}
