/*
 * Shows the signed-in user's history of received money transfers as a paged list that can be
 * filtered by search text and an optional from/to date range, exported to a CSV file, and used to
 * notify or remind the other party of a transfer. Each filter change resets the shared paging
 * fields (pageIndex, loadingMore, allLoaded), clears the adapter and calls fetchHistoryPage, which
 * queues a background job. The job's result comes back as an EventBus event on the main thread,
 * and onGetReceiveMoneyHistoryAllWebJobCompletedEvent replaces or appends list rows. Export runs
 * as a chain: requestExportData queues a job, its response fills exportData, and a storage
 * permission check then writes the CSV. EventBus results are only delivered between onStart and
 * onStop, while registered.
 */
package com.zenvinix.mobile.activity;

import app.jobs.MoneyReceivedReminderJob;
import app.jobs.ReceiveMoneyExportJob;
import app.jobs.ReceiveMoneyHistoryJob;
import app.jobs.SendMoneyReminderJob;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;
import com.zenvinix.mobile.custom.NoCopyPaseEditText;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import app.adapters.MoneyReceiveHistoryAdapter;

import notification.NotificationHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import app.callback.DrawerNotificationItem;

import app.events.KeyValue2;
import app.events.KeyValuePair2;
import app.events.NamedSectionJson;
import app.events.SectionBundle;

import app.dialog.CheckBoxDialog;
import app.dialog.DrawerMenuFragment;
import app.dialog.MessageDialog;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;

import listeners.ConfirmListener;
import listeners.DialogCallback;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.model.AccountInfo;
import app.model.LabeledCode;
import app.model.ProfileUpdate;
import app.model.TransferRequest;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.config.PermissionUtils;

/**
 * Acts as the listener for the drawer menu, tab selection, the date picker, checkbox dialogs and
 * message dialogs, so all of their callbacks land in this one activity.
 */
public class ReceiveMoneyHistoryActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, DatePickerDialog.OnDateSetListener, CheckBoxDialog.CheckBoxDialogListener, MessageDialog.MessageDialogListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    public static final String TAG = ReceiveMoneyHistoryActivity.class.getSimpleName();
    private LinearLayout emptyLayout;
    private TextView emptyMessageView;
    private RecyclerView earningsRecyclerView;
    private MoneyReceiveHistoryAdapter historyAdapter;
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;
    private CustomFontTextView titleView;
    private NoCopyPaseEditText searchEditText;
    private LinearLayout fromDateLayout, clearDateLayout;
    private LinearLayout toDateLayout;
    private LinearLayout clearToDateLayout;
    private CustomFontTextView fromDateView;
    private CustomFontTextView toDateView;
    private CustomFontButton searchButton;
    private LinearLayout dateSeparatorLayout;
    private LinearLayout searchLayout;
    private LinearLayout dateSeparatorLayout2;
    private CustomFontButton exportButton;
    private LinearLayout exportLayout;

    /**
     * Zero-based page number sent to the history job; it rises by one before each scroll load and
     * falls back by one when that load fails or has no network.
     */
    private int pageIndex = 0;
    /**
     * True while a scroll-triggered page request is outstanding; it blocks further scroll loads
     * and makes the response append rows rather than replace them.
     */
    private boolean loadingMore;
    /**
     * Set once a page comes back with fewer than 10 rows, with none, or with an error on a
     * first-page load; scroll listeners stop requesting pages while it is true.
     */
    private boolean allLoaded;
    /**
     * Holds the code from the launch intent's LabeledCode and stays 0 when the activity is started
     * without one.
     */
    private int dataType = 0;

    /**
     * Dates are kept as "yyyy/MM/dd" strings built in onDateSet; an empty string means no bound,
     * and the export layout is shown only when both bounds are set.
     */
    private String fromDate = "";
    private String toDate = "";
    private LabeledCode requestData = null;
    /**
     * Set to 1 by the from-date layout and 2 by the to-date layout just before the picker opens,
     * so onDateSet knows which bound the chosen day belongs to.
     */
    private int datePickerTarget = 0;

    /**
     * Holds the rows from the last successful export response; it starts as an empty array, so an
     * export before any response writes only the CSV header line.
     */
    private JSONArray exportData = new JSONArray();

    /**
     * Shows an in-app banner, anchored to the history list, for local broadcasts whose
     * "push_intent_data" extra is a ProfileUpdate or an AccountInfo; other payloads are ignored.
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            if (intent.getExtras() != null) {

                if (intent.getSerializableExtra("push_intent_data") != null) {
                    if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {

                        ProfileUpdate userPushMessagePayload = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");

                        NotificationHelper.getInstance();
                        NotificationHelper.make(earningsRecyclerView, ReceiveMoneyHistoryActivity.this,
                                NotificationHelper.DURATION_DEFAULT, userPushMessagePayload.getMessage(),
                                NotificationHelper.TYPE_DEFAULT);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                        NotificationHelper.getInstance().show();
                    } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {

                        AccountInfo userPushMessagePayload = (AccountInfo) intent.getSerializableExtra("push_intent_data");

                        NotificationHelper.getInstance();
                        NotificationHelper.make(earningsRecyclerView, ReceiveMoneyHistoryActivity.this,
                                NotificationHelper.DURATION_DEFAULT, userPushMessagePayload.getMessage(),
                                NotificationHelper.TYPE_DEFAULT);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                        NotificationHelper.getInstance().show();
                    }
                }
            }
        }
    };

    /**
     * Writes the CSV at once when both storage permissions are held; otherwise it either explains
     * and offers the app settings or asks the system for the permissions.
     */
    private void checkStoragePermissionAndExport() {
        String[] permissions = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
        if (PermissionUtils.hasPermissions(this, permissions)) {
            exportPaymentHistory(exportData, fromDate, toDate);
        } else {
            // After an earlier denial the system wants a rationale, so a confirm dialog leads to
            // the app settings; the first time round, the system request is made with code 69,
            // which onRequestPermissionsResult matches to resume the export.
            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE));
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE));
                    showConfirmDialog(getString(R.string.permission_required), getString(R.string.requires_write_permissions), getString(R.string.go_to_settings),
                            new ConfirmListener() {
                                @Override
                                public void onCancel() {

                                }

                                @Override
                                public void onConfirm() {
                                    openAppSettings();
                                }
                            });
            } else {
                PermissionUtils.requestPermissions(this, permissions, 69);
            }
        }
    }

    @Override
    public void setTabSelected(boolean selected) {

    }

    @Override
    public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
        // The picker's month is zero-based like Calendar, so January arrives as 0 and becomes "01"
        // after the padding below; a day of 7 likewise becomes "07".
        int monthInt = monthOfYear + 1;
        String month = "" + monthInt;
        if (monthInt < 10) {
            month = "0" + month;
        }

        String day = "" + dayOfMonth;
        if (dayOfMonth < 10) {
            day = "0" + day;
        }

        if (datePickerTarget == 1) {
            fromDate = (year + "/" + month + "/" + day);
            fromDateView.setText(fromDate);
            // Once a bound is set, its clear button becomes visible so the user can drop that
            // bound again.
            clearDateLayout.setVisibility(View.VISIBLE);
        } else if (datePickerTarget == 2){
            toDate = (year + "/" + month + "/" + day);
            toDateView.setText(toDate);
            clearToDateLayout.setVisibility(View.VISIBLE);
        }
        // Paging state is reset before the fetch so the response replaces the old rows instead of
        // being appended as the next page.
        pageIndex = 0;
        allLoaded = false;
        historyAdapter.clear();
        historyAdapter.notifyDataSetChanged();
        fetchHistoryPage(false, pageIndex);
        // Runs after the fetch is queued, showing the export row only when both dates are now set.
        updateExportVisibility();
    }

    @Override
    public void onPositive(int messageId, boolean checked) {
        if (messageId == 2) {
            pageIndex = 0;
            allLoaded = false;
            historyAdapter.clear();
            historyAdapter.notifyDataSetChanged();
            fetchHistoryPage(false, pageIndex);
        }
    }

    @Override
    public void onNegative(int messageId, boolean checked) {

    }

    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onNotificationsUpdated() {
        String notifications = preferences.getString("in_app_notifications", "");
        int numberOfNotifications = 0;
        if (notifications.length() > 0) {
            numberOfNotifications = notifications.split("\n \n").length;

        }
        if (drawerView != null) {
            // The drawer's notification entry is removed and re-added at the same position so its
            // badge shows the new count.
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(ReceiveMoneyHistoryActivity.this, 8, this, numberOfNotifications));
        }
    }


    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.money_receive_history_activity);
        // The selected language preference is read with 15 as the value used when none is stored.
        preferences.getInt("SELECTED_LANGUAGE", 15);


        emptyMessageView = findViewById(R.id.emptyMsgTv);
        emptyLayout = findViewById(R.id.emptyLl);
        earningsRecyclerView = findViewById(R.id.earningsRv);
        titleView = findViewById(R.id.title_tv);
        searchEditText = findViewById(R.id.etSearch);
        fromDateLayout = findViewById(R.id.llDatePicker);
        toDateLayout = findViewById(R.id.llToDatePicker);
        toDateView = findViewById(R.id.tvToDate);
        clearDateLayout = (LinearLayout) findViewById(R.id.llClearDate);
        clearToDateLayout = findViewById(R.id.llClearToDate);
        fromDateView = findViewById(R.id.tvDate);
        searchButton = findViewById(R.id.btnSearch);
        exportButton = findViewById(R.id.btnExport);
        exportLayout = findViewById(R.id.llExport);
        dateSeparatorLayout = findViewById(R.id.llDateSeperator);
        searchLayout = findViewById(R.id.llSearch);
        dateSeparatorLayout2 = findViewById(R.id.llDateSeperator2);
        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        exportLayout.setVisibility(View.GONE);

        // The launch intent's LabeledCode supplies the screen title and the data code; without a
        // "DATA" extra the title and filter rows keep their layout defaults.
        if (getIntent().getExtras() != null) {
            if (getIntent().hasExtra("DATA")) {
                requestData = (LabeledCode) getIntent().getSerializableExtra("DATA");
                dataType = requestData.getCode();
                titleView.setText(requestData.getLabel());
                // For codes 113, 115 and 134 the date row separator and the search bar are hidden;
                // every other code shows them.
                if (requestData.getCode() == 113 || requestData.getCode() == 115 || requestData.getCode() == 134) {
                    dateSeparatorLayout.setVisibility(View.GONE);
                    searchLayout.setVisibility(View.GONE);
                } else {
                    dateSeparatorLayout.setVisibility(View.VISIBLE);
                    searchLayout.setVisibility(View.VISIBLE);
                }
            }
        }


        // Two jobs start here: the export data request, whose response writes the fetched range,
        // and a permission check that may export the data an earlier request fetched.
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestExportData();
                checkStoragePermissionAndExport();

            }
        });

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Only the keyboard's search action starts a search; any other action returns false so
            // the default handling still runs.
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                    return false;
                }

                historyAdapter.clear();
                historyAdapter.notifyDataSetChanged();
                allLoaded = false;
                pageIndex = 0;
                fetchHistoryPage(false, pageIndex);
                return true;
            }

        });

        // The drawer menu fragment goes into its container without a back stack entry, so the back
        // button does not pop it.
        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupNavigationDrawer(drawerView, drawerLayout);

        earningsRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        historyAdapter = new MoneyReceiveHistoryAdapter(this, new ArrayList<>());
        // Notify and reminder taps pass the transfer id to a background job whose result arrives
        // in one of the KeyValuePair2 or KeyValue2 subscribers below; detail taps do nothing.
        historyAdapter.setListener(new MoneyReceiveHistoryAdapter.MoneyReceiveListener() {
            @Override
            public void onNotify(TransferRequest transfer) {
                notifyMoneyReceived(transfer.getId());

            }

            @Override
            public void onSetReminder(TransferRequest transfer) {
                sendMoneyReminder(transfer.getId());
            }

            @Override
            public void onDetails(TransferRequest transfer) {

            }
        });
        earningsRecyclerView.setAdapter(historyAdapter);
        resetAndLoadHistory();
        // Registered here and unregistered in onDestroy, so push banners can appear for as long as
        // the activity exists, even while stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

        fromDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {//on click date layout show date picker dialog
                datePickerTarget = 1;
                Calendar now = Calendar.getInstance();
                DatePickerDialog dpd = DatePickerDialog.newInstance(
                        ReceiveMoneyHistoryActivity.this,
                        now.get(Calendar.YEAR), // Initial year selection
                        now.get(Calendar.MONTH), // Initial month selection
                        now.get(Calendar.DAY_OF_MONTH) // Inital day selection
                );
                dpd.setMaxDate(now);
                dpd.setLocale(Locale.ENGLISH);
                dpd.setCancelText(getResources().getString(R.string.cancel));
                dpd.setAccentColor(getResources().getColor(R.color.app_color_blue));
                dpd.setThemeDark(true);
                dpd.show(getSupportFragmentManager(), "Datepickerdialog");
            }
        });
        toDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {//on click date layout show date picker dialog
                // Same picker as the from-date one, but with datePickerTarget set to 2 so the
                // chosen day becomes the upper bound.
                datePickerTarget = 2;
                Calendar now = Calendar.getInstance();
                DatePickerDialog dpd = DatePickerDialog.newInstance(
                        ReceiveMoneyHistoryActivity.this,
                        now.get(Calendar.YEAR), // Initial year selection
                        now.get(Calendar.MONTH), // Initial month selection
                        now.get(Calendar.DAY_OF_MONTH) // Inital day selection
                );
                dpd.setMaxDate(now);
                dpd.setLocale(Locale.ENGLISH);
                dpd.setCancelText(getResources().getString(R.string.cancel));
                dpd.setAccentColor(getResources().getColor(R.color.app_color_blue));
                dpd.setThemeDark(true);
                dpd.show(getSupportFragmentManager(), "Datepickerdialog");
            }
        });

        // Clearing the from date removes the lower bound, hides the export row because one date is
        // now missing, and reloads from page 0.
        clearDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fromDate = "";
                fromDateView.setText(fromDate);
                clearDateLayout.setVisibility(View.INVISIBLE);
                pageIndex = 0;
                allLoaded = false;
                historyAdapter.clear();
                historyAdapter.notifyDataSetChanged();
                updateExportVisibility();
                fetchHistoryPage(false, pageIndex);
            }
        });

        // Clearing the to date works the same way for the upper bound; the order of the hide and
        // update steps has no effect on the result.
        clearToDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toDate = "";
                toDateView.setText(toDate);
                pageIndex = 0;
                allLoaded = false;
                historyAdapter.clear();
                historyAdapter.notifyDataSetChanged();
                updateExportVisibility();
                clearToDateLayout.setVisibility(View.INVISIBLE);
                fetchHistoryPage(false, pageIndex);


            }
        });

        // Both clear buttons start hidden and appear only after a date is picked; INVISIBLE keeps
        // their space in the layout, so the row does not shift.
        clearDateLayout.setVisibility(View.INVISIBLE);
        clearToDateLayout.setVisibility(View.INVISIBLE);

        searchButton.setOnClickListener(new View.OnClickListener() {
            // An empty search box makes the button do nothing; the text watcher below already
            // reloads the list when the text becomes empty.
            @Override
            public void onClick(View view) {
                if (searchEditText.getText().toString().length() > 0) {
                    historyAdapter.clear();
                    historyAdapter.notifyDataSetChanged();
                    allLoaded = false;
                    pageIndex = 0;
                    fetchHistoryPage(false, pageIndex);
                }
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (searchEditText.getText().toString().length() == 0) {

                    historyAdapter.clear();
                    historyAdapter.notifyDataSetChanged();
                    allLoaded = false;
                    pageIndex = 0;
                    fetchHistoryPage(false, pageIndex);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        earningsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // canScrollVertically(1) being false means the bottom has been reached; the next page
            // is asked for only if more may exist, no page is outstanding and at least one row is
            // shown.
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (!earningsRecyclerView.canScrollVertically(1)
                        && !allLoaded && !loadingMore && historyAdapter.getItemCount() > 0) {
                    loadingMore = true;
                    pageIndex++;
                    fetchHistoryPage(true, pageIndex);
                }
            }

        });
        fetchHistoryPage(false, pageIndex);

    }

    /**
     * Both bounds must be non-empty, so a range missing either end can never be exported from this
     * layout.
     */
    private void updateExportVisibility() {
        //Show export layout when fromdate and todate is filled
        if (fromDate.length() > 0 && toDate.length() > 0) {
            exportLayout.setVisibility(View.VISIBLE);
        } else {
            exportLayout.setVisibility(View.GONE);
        }
    }

    private void resetAndLoadHistory() {
        // Adds another bottom-of-list listener whose threshold is a full page of 10 rows; onCreate
        // also adds one with a threshold of one row, and both check loadingMore before requesting.
        earningsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (!earningsRecyclerView.canScrollVertically(1)
                        && !allLoaded && !loadingMore && historyAdapter.getItemCount() >= 10) {
                    loadingMore = true;
                    pageIndex++;
                    fetchHistoryPage(true, pageIndex);
                }
            }

        });
        allLoaded = false;
        pageIndex = 0;
        // The empty-state view is hidden until a response decides whether any rows exist.
        emptyLayout.setVisibility(View.GONE);
        fetchHistoryPage(false, pageIndex);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            // An exception from register, such as the one EventBus throws for a subscriber that is
            // already registered, is swallowed so starting never fails here.
            EventBus.getDefault().register(this);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // After this, job results posted while the activity is stopped are not delivered to it.
        EventBus.getDefault().unregister(this);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetReceiveMoneyHistoryAllWebJobCompletedEvent(SectionBundle response) {
        hideLoading();

        if (response.getName() != null && response.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (response.getSections() != null && response.getSections().size() > 0) {
                // Pages hold at most 10 rows, so a page of 10 keeps scroll loading on, while a
                // page of 4 marks the end of the data.
                if (response.getSections().size() < 10) {
                    allLoaded = true;
                }
                if (loadingMore) {
                    historyAdapter.addItems(response.getSections());
                } else {
                    historyAdapter.setItems(response.getSections());
                }
                historyAdapter.notifyDataSetChanged();
            } else {
                // A successful response with no sections also marks the end, so scrolling past the
                // last full page stops asking for more.
                historyAdapter.addItems(response.getSections());
                historyAdapter.notifyDataSetChanged();
                allLoaded = true;
            }
        } else if (response.getName() != null && response.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            // A temporarily-unavailable response opens the maintenance screen instead of changing
            // the list.
            openMaintenance("");
        } else {
            if (loadingMore) {
                pageIndex--;
            } else {
                // When a first-page load fails, the list is emptied and marked complete, so the
                // empty-state view is shown and scrolling does not retry.
                historyAdapter.setItems(new ArrayList<>());
                historyAdapter.notifyDataSetChanged();
                allLoaded = true;
            }
        }
        // Cleared on every outcome, so a failed page does not block later scroll loads. After an
        // error response to a paging fetch, pageIndex steps back so the next scroll asks again.
        loadingMore = false;
        // The empty-state view is driven only by the adapter count after every outcome, including
        // appends and errors.
        emptyLayout.setVisibility(historyAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);

    }

    private void replaceFragment(Fragment fragment, int containerId, boolean caching, String tag) {


        try {
            FragmentTransaction mFragTransaction = getSupportFragmentManager().beginTransaction();

            // Only when caching is true is the transaction added to the back stack, under the
            // tag; otherwise it is left off it.
            mFragTransaction.replace(containerId, fragment);
            if (caching) {
                mFragTransaction.addToBackStack(tag);
            }


            mFragTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Asks for every transfer matching the current dates and search text in one job; its result
     * arrives in onGetReceiveMoneyHistoryToExportWebJobCompletedEvent.
     */
    private void requestExportData() {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new ReceiveMoneyExportJob(fromDate, toDate, searchEditText.getText().toString()));
        } else {
            hideLoading();
            showSnackbar(earningsRecyclerView, getString(R.string.no_internet_connetion));
        }

    }


    /**
     * Queues the history job for one page with the current date bounds and search text; its result
     * is handled by onGetReceiveMoneyHistoryAllWebJobCompletedEvent.
     */
    private void fetchHistoryPage(boolean requestNext, int pageId) {
        if (requiresNetwork()) {
            // Paging fetches leave the loading indicator hidden so scrolling stays usable.
            // Offline, the request is skipped, and a paging fetch clears loadingMore and steps
            // pageIndex back, so a later scroll asks for the same page again.
            if (!requestNext) {
                showLoading();
            }
            jobManager.addJobInBackground(new ReceiveMoneyHistoryJob(pageId, fromDate, toDate, searchEditText.getText().toString()));
        } else {
            hideLoading();
            showSnackbar(earningsRecyclerView, getString(R.string.no_internet_connetion));
            if (requestNext) {
                loadingMore = false;
                pageIndex--;
            }
        }
    }


    /**
     * Shows the loading indicator until onPostSendMoneyReminderWebJobCompletedEvent hides it.
     */
    private void sendMoneyReminder(long userId) {
        showLoading();
        jobManager.addJobInBackground(new SendMoneyReminderJob(userId));
    }

    /**
     * Writes the transfers fetched for the chosen dates as a CSV file in Downloads.
     */
    private void exportPaymentHistory(JSONArray items, String from, String to) {
        // Slashes in the dates become hyphens so the file name holds no path separators; with both
        // dates empty the name still ends in "_.csv".
        String name = "ReceiveMoneyHistory_" + from.replace("/", "-") + "_" + to.replace("/", "-") + ".csv";
        File file = new File(CryptoUtils.getDownloadDirectory(), name);
        // try-with-resources closes the writer on both success and failure; the success message
        // names the full path of the written file.
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("Date,Mobile number,Description,Amount\n");
            for (int i = 0; i < items.length(); i++) {
                // Each JSON row is parsed into a TransferRequest; optJSONObject yields null for
                // entries that are not objects, and that null is handed to parse.
                TransferRequest item = new TransferRequest().parse(items.optJSONObject(i));
                // Commas inside the description become spaces so each row keeps exactly four
                // columns, and the amount uses two decimals with an English locale so the decimal
                // mark is always a dot, never a comma.
                writer.write(CryptoUtils.formatDate(item.getCreatedDateTimestamp()) + "," + item.getMobileNumber() + ","
                        + item.getDescription().replace(",", " ") + "," + String.format(Locale.ENGLISH, "%.2f", item.getAmount()) + "\n");
            }
            showSnackbar(earningsRecyclerView, getString(R.string.history_exported, file.getAbsolutePath()));
        } catch (IOException e) {
            // Any write failure, such as a missing Downloads folder or no permission, shows the
            // generic error message and leaves whatever part of the file was written.
            showSnackbar(earningsRecyclerView, getString(R.string.default_error_message));
        }
    }

    /**
     * Shows the loading indicator until onPostMoneyReceivedNotificationWebJobCompletedEvent hides
     * it.
     */
    private void notifyMoneyReceived(long userId) {
        showLoading();
        jobManager.addJobInBackground(new MoneyReceivedReminderJob(userId));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetReceiveMoneyHistoryToExportWebJobCompletedEvent(NamedSectionJson result) {
        hideLoading();

        // Successful export data replaces exportData, and the storage permission check then writes
        // it, or asks for the permission whose grant writes it.
        if (result.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (exportData != null) {
                exportData = result.getJson();
            }
            checkStoragePermissionAndExport();
        } else {
            showErrorDialog(this, "", getString(R.string.default_error_message), getString(R.string.ok), "", null, Boolean.FALSE, 0, false, 0L, false);
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostMoneyReceivedNotificationWebJobCompletedEvent(KeyValuePair2 result) {
        hideLoading();

        if (result.getKey().equalsIgnoreCase(AppConstants.SUCCESS)) {
            showAppPopup("", getString(R.string.user_has_been_notified), getString(R.string.ok), "", true, 2, false);
        } else {
            String errorMessage = "";
            // A null value, an empty string or the literal text "null" all count as having no
            // server message, so the generic error text is used instead.
            if (result.getValue() != null && !result.getValue().equalsIgnoreCase("") && !result.getValue().equalsIgnoreCase("null")) {
                errorMessage = result.getValue();
            } else {
                errorMessage = getString(R.string.default_error_message);
            }
            showErrorDialog(this, "", errorMessage, getString(R.string.ok), "", null, Boolean.FALSE, 0, false, 0L, false);
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostSendMoneyReminderWebJobCompletedEvent(KeyValue2 result) {
        hideLoading();

        if (result.getKey().equalsIgnoreCase(AppConstants.SUCCESS)) {
            showAppPopup("", getString(R.string.user_has_been_notified), getString(R.string.ok), "", true, 2, false);
        } else {
            String errorMessage = "";
            if (result.getValue() != null && !result.getValue().equalsIgnoreCase("") && !result.getValue().equalsIgnoreCase("null")) {
                errorMessage = result.getValue();
            } else {
                errorMessage = getString(R.string.default_error_message);
            }
            showErrorDialog(this, "", errorMessage, getString(R.string.ok), "", null, Boolean.FALSE, 0, false, 0L, false);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 69) {
            if(grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    ) {
                exportPaymentHistory(exportData, fromDate, toDate);
            } else {
                // When the system would no longer show a rationale for the first permission,
                // asking again shows nothing, so the user is offered the device settings instead.
                if (permissions.length > 0 && !shouldShowRequestPermissionRationale(permissions[0])) {
                    showErrorDialog(ReceiveMoneyHistoryActivity.this, getString(R.string.permission_required),
                            getString(R.string.requires_write_permissions), getString(R.string.go_to_settings),
                            getString(R.string.cancel), new DialogCallback() {
                                @Override
                                public void onPositiveClick() {
                                    startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), AppConstants.REQUEST_CODE_SETTINGS);
                                }

                                @Override
                                public void onNegativeClick() {

                                }
                            },
                            Boolean.FALSE, 0, false, 0L, false);
                }
            }
        }
    }
}
