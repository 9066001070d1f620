/*
 * Shows a filtered, paged history list for one record type, passed in as a LabeledCode extra, with
 * an optional date filter and free-text search. onCreate reads the type, sets which filter rows
 * are visible, wires up the search box, the date picker and the clear-date control, and then lets
 * setupList ask for the first page. requestEarnings queues a GetHistoryForTypeJob built from
 * recordType, selectedDate and the current search text. Any call that is not a load-more resets
 * paging first, so every filter change reloads from page 0. Results return as NamedTermList events
 * on the main thread; the activity registers on the EventBus in onStart and unregisters in
 * onDestroy. reachedEnd, isLoadingMore and page are shared by the scroll listener, requestEarnings
 * and the result handler.
 */
package com.zenvinix.mobile.activity;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;
import com.zenvinix.mobile.custom.NoCopyPaseEditText;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import app.adapters.HistoryAdapter2;
import app.config.AppConstants;
import app.callback.DrawerNotificationItem;
import app.events.NamedTermList;
import app.dialog.DrawerMenuFragment;
import notification.NotificationHelper;
import app.jobs.GetHistoryForTypeJob;
import app.model.AccountInfo;
import app.model.LabeledCode;
import app.model.ProfileUpdate;
import app.model.TransactionRecord2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HistoryForTypeActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener,
        BaseActivity.TabSelectionListener, DatePickerDialog.OnDateSetListener {
    public static final String TAG = HistoryForTypeActivity.class.getSimpleName();

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private TextView emptyMessageView;
    private LinearLayout emptyLayout;
    private RecyclerView earningsRecyclerView;
    /**
     * Set when a page returns fewer than 10 items, returns none, or fails. Every first-page
     * request clears it again.
     */
    private boolean reachedEnd;
    /**
     * True while a next page is in flight. It blocks further scroll requests and makes the handler
     * append rows rather than replace them.
     */
    private boolean isLoadingMore;
    /**
     * Last page requested. It is reset to 0 by every first-page request, incremented by the scroll
     * listener, and decremented when an offline load-more is dropped.
     */
    private int page;
    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;
    private HistoryAdapter2 adapter;

    private CustomFontTextView titleView;
    private NoCopyPaseEditText searchEditText;
    private LinearLayout datePickerLayout, clearDateLayout, dateSeparatorLayout, searchLayout,
            dateLayout, dateSeparatorLayout2;
    private CustomFontTextView dateView;
    private CustomFontButton searchButton;

    /**
     * Taken from the type item's status, and stays 0 when the activity is started without the DATA
     * extra. It is sent with every request.
     */
    private int recordType = 0;
    /**
     * Date filter in year/month/day form from onDateSet, or empty when no date is chosen. It is
     * sent in every request exactly as stored.
     */
    private String selectedDate = "";
    /**
     * Stays null when there is no DATA extra; the title and the filter rows then keep their layout
     * defaults.
     */
    private LabeledCode typeItem = null;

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
        String data = preferences.getString("in_app_notifications", "");
        int dataLenght = 0;
        if (data.length() > 0) {
            String[] items = data.split("\n \n");
            dataLenght = items.length;
        }
        if (drawerView != null) {
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION,
                    new DrawerNotificationItem(HistoryForTypeActivity.this,
                            8, HistoryForTypeActivity.this, dataLenght));
        }
    }

    @Override
    public void setTabSelected(boolean isSelected) {

    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_for_type_activity);
        int appLanguage = preferences.getInt("SELECTED_LANGUAGE", 15);
        emptyMessageView = findViewById(R.id.emptyMsgTv);
        emptyLayout = findViewById(R.id.emptyLl);
        earningsRecyclerView = findViewById(R.id.earningsRv);

        titleView = findViewById(R.id.title_tv);
        searchEditText = findViewById(R.id.etSearch);
        datePickerLayout = findViewById(R.id.llDatePicker);
        clearDateLayout = findViewById(R.id.llClearDate);
        dateView = findViewById(R.id.tvDate);
        searchButton = findViewById(R.id.btnSearch);
        dateSeparatorLayout = findViewById(R.id.llDateSeperator);
        searchLayout = findViewById(R.id.llSearch);
        dateLayout = findViewById(R.id.llDate);
        dateSeparatorLayout2 = findViewById(R.id.llDateSeperator2);
        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        // The DATA extra must be a LabeledCode, and its status becomes the record type. Statuses
        // 113 and 115 hide both the search and date filters, 134 keeps only the date filter, and
        // any other status shows both. The second date separator is never changed here.
        if (getIntent().getExtras() != null &&
                getIntent().hasExtra("DATA")) {
            typeItem = (LabeledCode) getIntent().getSerializableExtra("DATA");
            this.recordType = typeItem.getStatus();
            titleView.setText(typeItem.getLabel());
            if (typeItem.getStatus() == 113 ||
                    typeItem.getStatus() == 115) {
                dateSeparatorLayout.setVisibility(View.GONE);
                searchLayout.setVisibility(View.GONE);
                dateLayout.setVisibility(View.GONE);
            } else {
                if (typeItem.getStatus() == 134) {
                    dateSeparatorLayout.setVisibility(View.GONE);
                    searchLayout.setVisibility(View.GONE);
                } else {
                    dateSeparatorLayout.setVisibility(View.VISIBLE);
                    searchLayout.setVisibility(View.VISIBLE);
                }
                dateLayout.setVisibility(View.VISIBLE);
            }

        }
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes the search action. Every other editor action is passed
                // back to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // A search from the keyboard starts again from page 0.
                    requestEarnings(false, page);
                    return true;
                }
                return false;
            }
        });

        drawerMenuFragment = DrawerMenuFragment.newInstance(false, false,
                false);
        replaceFragment(this.drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupNavigationDrawer(this.drawerView, this.drawerLayout);


        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        earningsRecyclerView.setLayoutManager(layoutManager);

        adapter = new HistoryAdapter2(this, new ArrayList<>(), appLanguage);
        page = 0;
        // Tapping a row does nothing.
        adapter.setListener(new HistoryAdapter2.OnItemClickListener() {
            @Override
            public void onItemClick(TransactionRecord2 item) {
            }
        });
        earningsRecyclerView.setAdapter(adapter);

        // The first request reads recordType, so it has to run after the DATA extra has been read;
        // the search text is still empty at this point.
        setupList();
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));
        datePickerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar now = Calendar.getInstance();
                // The picker opens on today's date, and setMaxDate stops later dates from being
                // picked. The chosen date comes back through onDateSet because this activity is
                // the listener.
                DatePickerDialog dpd = DatePickerDialog.newInstance(
                        HistoryForTypeActivity.this,
                        now.get(Calendar.YEAR),
                        now.get(Calendar.MONTH),
                        now.get(Calendar.DAY_OF_MONTH)
                );
                dpd.setMaxDate(now);
                dpd.setLocale(Locale.ENGLISH);
                dpd.setCancelText(getResources().getString(R.string.cancel));
                dpd.setAccentColor(getResources().getColor(R.color.app_color_blue));
                dpd.setThemeDark(true);
                dpd.show(getSupportFragmentManager(), "Datepickerdialog");
            }
        });
        clearDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the date removes only the date filter; the reload from page 0 still
                // uses whatever search text is in the box.
                selectedDate = "";
                dateView.setText("");
                clearDateLayout.setVisibility(View.GONE);
                requestEarnings(false, page);
            }
        });
        // The clear control stays hidden until a date has been picked.
        clearDateLayout.setVisibility(View.GONE);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty search box makes the button do nothing; the unfiltered list was already
                // reloaded when the box became empty.
                if (searchEditText.getText().toString().length() > 0) {
                    requestEarnings(false, page);
                }
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Emptying the box reloads the unfiltered list at once, while non-empty edits wait
                // for the button or the keyboard search action.
                if (searchEditText.getText().toString().length() == 0) {
                    requestEarnings(false, page);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onDateSet(
            DatePickerDialog view,
            int year,
            int month,
            int day
    ) {
        // The picker's month is zero-based, so 1 is added. Month and day are padded to two digits,
        // so month index 2 and day 7 become "03" and "07", joined with the year as year/03/07.
        // Choosing a date also reloads from page 0.
        month = month + 1;
        String date = "", monthStr = "" + month;
        if (month < 10) {
            monthStr = "0" + monthStr;
        }
        String dayStr = "" + day;
        if (day < 10) {
            dayStr = "0" + dayStr;
        }
        date = year + "/" + monthStr + "/" + dayStr;

        selectedDate = date;
        dateView.setText(date);
        clearDateLayout.setVisibility(View.VISIBLE);
        requestEarnings(false, page);
    }

    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context c, Intent i) {

            int pushType = i.getIntExtra(AppConstants.PUSH_TYPE, 0);
            if (i.getExtras() == null || i.getSerializableExtra("push_intent_data") == null)
                return;
            if (i.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                ProfileUpdate pushData = (ProfileUpdate) (i.getSerializableExtra("push_intent_data"));
                NotificationHelper.getInstance();
                NotificationHelper.make(HistoryForTypeActivity.this.earningsRecyclerView,
                        HistoryForTypeActivity.this,
                        NotificationHelper.TYPE_DEFAULT, pushData.getMessage(), NotificationHelper.TYPE_DEFAULT);
                NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                NotificationHelper.getInstance().show();
            } else if (i.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                AccountInfo pushData = (AccountInfo) i.getSerializableExtra("push_intent_data");
                NotificationHelper.getInstance();
                NotificationHelper.make(HistoryForTypeActivity.this.earningsRecyclerView,
                        HistoryForTypeActivity.this,
                        NotificationHelper.TYPE_DEFAULT, pushData.getMessage(), NotificationHelper.TYPE_DEFAULT);
                NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                NotificationHelper.getInstance().show();
            }
        }
    };


    /**
     * Replace fragment container layout with specified fragment
     *
     * @param fragment              : replace fragment
     * @param containerViewId       : containerview id
     * @param isAddedBackStack
     * @param backStackFragmentName
     */
    private void replaceFragment(Fragment fragment, int containerViewId, boolean isAddedBackStack, String backStackFragmentName) {
        // Errors while building or committing the transaction are printed and swallowed.
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(containerViewId, fragment);
            if (isAddedBackStack) {
                // Only when isAddedBackStack is true does the transaction get a back stack entry,
                // named backStackFragmentName.
                fragmentTransaction.addToBackStack(backStackFragmentName);
            }
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestEarnings(boolean isLoadMore, int pageCount) {
        // Because of this reset, a first-page call always asks for page 0 no matter what page
        // value the caller passes in. It also reopens paging for the new filter.
        if (!isLoadMore) {
            page = 0;
            pageCount = 0;
            reachedEnd = false;
        }
        if (requiresNetwork()) {
            // The job takes the page along with the record type, the date filter and the search
            // text as they stand at the time of the call.
            jobManager.addJobInBackground(new GetHistoryForTypeJob(pageCount,
                    recordType, selectedDate, searchEditText.getText().toString()));
            if (!isLoadMore) {
                showLoading();
            }
        } else {
            // A dropped load-more undoes its page increment so that the next scroll to the bottom
            // retries the same page; for example, page 3 goes back to 2.
            if (isLoadMore) {
                isLoadingMore = false;
                page = page - 1;
            }
            hideLoading();
            showSnackbar(emptyLayout, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Shows the view with a circular reveal animation
     *
     * @param view the view to reveal
     */
    private void revealView(final View view) {
        // Runs after layout so the size is known; the reveal circle grows from the centre to the
        // distance of a corner over 300 ms.
        view.post(new Runnable() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void run() {
                int cx = (view.getWidth() / 2);
                int cy = (view.getHeight() / 2);

                float finalRadius = (float) Math.hypot(cx, cy);

                // create the animator for this view (the start radius is zero)
                Animator anim =
                        ViewAnimationUtils.createCircularReveal(view, cx, cy, 0, finalRadius);
                anim.setDuration(300);
                // make the view visible and start the animation
                view.setVisibility(View.VISIBLE);
                anim.start();
            }
        });

    }

    private void setupList() {
        earningsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The bottom of the list has been reached. A request goes out only if more pages
                // may exist and none is already in flight.
                if (!earningsRecyclerView.canScrollVertically(1)) {
                    if (!reachedEnd) {
                        if (!isLoadingMore) {
                            isLoadingMore = true;
                            page = page + 1;
                            requestEarnings(true, page);
                        }
                    }
                }
            }
        });
        // Paging is reset and the empty message hidden before the first request.
        reachedEnd = false;
        page = 0;
        emptyLayout.setVisibility(View.GONE);
        requestEarnings(false, page);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        // Unregistering only here means a result that arrives while stopped is still delivered to
        // this activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMyEarningsWebJobCompletedEvent(NamedTermList event) {
        hideLoading();
        if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (event.getTerms() != null && event.getTerms().size() > 0) {
                if (event.getTerms().size() < 10) {
                    reachedEnd = true;
                }
                if (isLoadingMore) {
                    adapter.addItems(event.getTerms());
                } else {
                    adapter.setItems(event.getTerms());
                }
                emptyLayout.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
            } else {
                // An empty successful first-page result clears the list, so rows from an earlier
                // filter do not stay on screen, but no empty message is shown.
                if (!isLoadingMore) {
                    adapter.setItems(new ArrayList<>());
                    adapter.notifyDataSetChanged();
                }
                reachedEnd = true;
            }
        } else {
            if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                openMaintenance("");
            } else {
                adapter.setItems(new ArrayList<>());
                adapter.notifyDataSetChanged();
                reachedEnd = true;
                emptyMessageView.setText(R.string.no_earnings);
                revealView(emptyLayout);
            }
        }
        isLoadingMore = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
            // registration failures are ignored
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
