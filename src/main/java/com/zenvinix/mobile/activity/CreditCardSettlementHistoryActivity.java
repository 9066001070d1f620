/*
 * Shows a paged list of history records for one type code taken from the launching intent, with
 * optional filtering by date and by search text. Every query goes through fetchHistory, which
 * queues a GetHistoryForTypeJob with the page, type code, date and search text. Results come back
 * as a NamedTermList event on the main thread, and only while the activity is registered on
 * EventBus between onStart and onStop. The fields currentPage, loadingMore and endReached link the
 * scroll listener, the filter controls and the result handler: a new query resets them to page
 * zero, and scrolling to the end advances the page. A local broadcast receiver, registered in
 * onCreate and unregistered in onDestroy, shows a banner for push data.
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

import app.adapters.HistoryAdapter2;
import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.dialog.DrawerMenuFragment;
import app.events.NamedTermList;
import app.jobs.GetHistoryForTypeJob;
import app.model.AccountInfo;
import app.model.LabeledCode;
import app.model.ProfileUpdate;
import app.model.TransactionRecord2;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import notification.NotificationHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CreditCardSettlementHistoryActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener, DatePickerDialog.OnDateSetListener {
    public static final String TAG = CreditCardSettlementHistoryActivity.class.getSimpleName();
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * True while a next-page request is pending. The scroll listener sets it, and the result
     * handler or an offline fetchHistory clears it. It also makes the result handler append to the
     * list instead of replacing it.
     */
    private boolean loadingMore;
    /**
     * Set once a page comes back with fewer than 10 records, comes back empty, or fails. It stops
     * further scroll loads until a new query resets it.
     */
    private boolean endReached;
    /**
     * Zero-based page index sent to the job; fresh queries always restart it at 0.
     */
    private int currentPage;
    private TextView emptyMsgTextView;
    private LinearLayout emptyLayout;
    private RecyclerView fundTransfersRecyclerView;

    private HistoryAdapter2 adapter;

    private PlaceHolderView drawerView;
    private DrawerLayout drawerLayout;
    private DrawerMenuFragment drawerMenuFragment;

    private CustomFontTextView titleTextView;
    private NoCopyPaseEditText searchInput;
    private LinearLayout datePickerLayout;
    private LinearLayout clearDateLayout;
    private CustomFontTextView dateTextView;
    private CustomFontButton searchButton;
    private LinearLayout dateSeparatorLayout;
    private LinearLayout searchLayout;
    private LinearLayout dateLayout;
    private LinearLayout dateSeparatorLayout2;

    /**
     * Status of the LabeledCode from the intent's "DATA" extra, sent with every request; it stays
     * 0 if that extra is absent.
     */
    private int typeCode = 0;
    /**
     * Empty means no date filter; otherwise it holds the yyyy/MM/dd text built in onDateSet.
     */
    private String filterDate = "";

    private LabeledCode labeledCode = null;

    /**
     * Swaps the given fragment into the container. Any exception while building or committing the
     * transaction is printed and swallowed, so the previous content stays.
     */
    private void replaceFragment(Fragment fragment, int containerIds, boolean isAddToBackStack, String tag) {

        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            transaction.replace(containerIds, fragment);
            // Only when the flag is true is the transaction added to the back stack, with the
            // tag as the entry's name.
            if (isAddToBackStack) {
                transaction.addToBackStack(tag);
            }
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The parameters shadow the fields, so the job receives the page passed in. The loadingMore
     * parameter only decides whether the full-screen loading shows. Offline, a load-more request
     * undoes the scroll listener's work: for example, page 1 advanced to 2 is set back to 1 and
     * loadingMore is cleared, so the next scroll asks for page 2 again.
     */
    private void fetchHistory(boolean loadingMore, int currentPage) {
        if (requiresNetwork()) {
            jobManager.addJobInBackground(new GetHistoryForTypeJob(currentPage, typeCode, filterDate, searchInput.getText().toString()));
            // Loading shows only for a fresh query; a next-page fetch keeps the current list
            // visible.
            if (!loadingMore) {
                showLoading();
            }
        } else {
            hideLoading();
            if (loadingMore) {
                this.loadingMore = false;
                this.currentPage -= 1;
            }
            showSnackbar(emptyLayout, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * The animation is posted so it runs after the view has been measured and has its width and
     * height. The end radius is the distance from the centre to a corner, so the circle covers the
     * whole view: for a 600x400 view the centre is (300,200) and the radius is about 360.6.
     */
    private void revealView(final View view) {

        view.post(new Runnable() {
            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public void run() {
                int cx = view.getWidth() / 2;
                int cy = view.getHeight() / 2;
                float finalRadius = (float) Math.hypot(cx, cy);
                Animator anim = ViewAnimationUtils.createCircularReveal(view, cx, cy, 0f, finalRadius);

                anim.setDuration(300);
                view.setVisibility(View.VISIBLE);
                anim.start();
            }
        });
    }

    private void setupList() {
        // load the next page once the list is scrolled to its end
        fundTransfersRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(1) returns false when the list cannot move further down,
                // that is, when its bottom is reached.
                if (!fundTransfersRecyclerView.canScrollVertically(1)) {
                    // These guards prevent a second request while one is pending, and any request
                    // past the last page.
                    if (!endReached && !loadingMore) {
                        loadingMore = true;
                        currentPage += 1;
                        fetchHistory(true, currentPage);
                    }
                }
            }
        });

        // Resets the paging state and issues the first query for page zero.
        endReached = false;
        currentPage = 0;
        emptyLayout.setVisibility(View.GONE);
        fetchHistory(false, currentPage);
    }


    @Override
    public void setTabSelected(boolean isTabSelected) {
    }


    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {


        // monthOfYear is zero-based, so 1 is added. Month and day are zero-padded to two digits:
        // monthOfYear 2 and dayOfMonth 5 give "03" and "05".
        String month = (monthOfYear + 1) + "";
        if ((monthOfYear + 1) < 10) {
            month = "0" + month;
        }
        String date = dayOfMonth + "";
        if (dayOfMonth < 10) {
            date = "0" + date;
        }

        filterDate = year + "/" + month + "/" + date;
        dateTextView.setText(filterDate);

        clearDateLayout.setVisibility(View.VISIBLE);

        // A new date starts the query over from page zero.
        endReached = false;
        currentPage = 0;
        fetchHistory(false, currentPage);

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
        // Notifications are stored as one string separated by "\n \n". The empty check gives a
        // count of 0, because splitting an empty string yields one element.
        String notificationsStr = preferences.getString("in_app_notifications", "");
        int numberNotifications = 0;
        if (notificationsStr.length() > 0) {
            String[] a = notificationsStr.split("\n \n");
            numberNotifications = a.length;
        }
        if (drawerView != null) {
            // The item at the fixed drawer position is removed and re-added so that it shows the
            // new count.
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, numberNotifications));
        }
    }


    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Reacts only to a serializable "push_intent_data" extra. For a ProfileUpdate it shows the
     * address, and for an AccountInfo it shows the account name, in a blue banner anchored to the
     * list. Any other extra shows nothing.
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            if (intent.getExtras() != null) {
                if (intent.getSerializableExtra("push_intent_data") != null) {
                    if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                        ProfileUpdate update = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                        NotificationHelper.getInstance().make(
                                fundTransfersRecyclerView,
                                CreditCardSettlementHistoryActivity.this,
                                NotificationHelper.TYPE_DEFAULT,
                                update.getAddress(),
                                NotificationHelper.TYPE_DEFAULT);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                        NotificationHelper.getInstance().show();
                    } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                        AccountInfo info = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                        NotificationHelper.getInstance().make(
                                fundTransfersRecyclerView,
                                CreditCardSettlementHistoryActivity.this,
                                NotificationHelper.TYPE_DEFAULT,
                                info.getAccountName(),
                                NotificationHelper.TYPE_DEFAULT);
                        NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                        NotificationHelper.getInstance().show();

                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.credit_card_payment_history_activity);


        // Falls back to 15 when no language is saved; the value is handed to the adapter.
        int selected_language = preferences.getInt("SELECTED_LANGUAGE", 15);
        emptyMsgTextView = findViewById(R.id.emptyMsgTv);
        emptyLayout = findViewById(R.id.emptyLl);
        fundTransfersRecyclerView = findViewById(R.id.earningsRv);
        titleTextView = findViewById(R.id.title_tv);
        searchInput = findViewById(R.id.etSearch);
        datePickerLayout = findViewById(R.id.llDatePicker);
        clearDateLayout = findViewById(R.id.llClearDate);
        dateTextView = findViewById(R.id.tvDate);
        searchButton = findViewById(R.id.btnSearch);
        dateSeparatorLayout = findViewById(R.id.llDateSeperator);
        searchLayout = findViewById(R.id.llSearch);
        dateLayout = findViewById(R.id.llDate);
        dateSeparatorLayout2 = findViewById(R.id.llDateSeperator2);

        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        // typeCode and the title are set only when the intent carries "DATA"; otherwise typeCode
        // stays 0.
        if (getIntent().getExtras() != null) {
            if (getIntent().hasExtra("DATA")) {

                labeledCode = (LabeledCode) getIntent().getSerializableExtra("DATA");
                typeCode = labeledCode.getStatus();
                titleTextView.setText(labeledCode.getLabel());

                // Statuses 113 and 115 hide both search and date controls, status 134 keeps only
                // the date row, and any other status shows all of them.
                if (labeledCode.getStatus() == 113 ||
                        labeledCode.getStatus() == 115
                ) {
                    dateSeparatorLayout.setVisibility(View.GONE);
                    searchLayout.setVisibility(View.GONE);
                    dateLayout.setVisibility(View.GONE);
                } else if (labeledCode.getStatus() == 134) {
                    dateSeparatorLayout.setVisibility(View.GONE);
                    searchLayout.setVisibility(View.GONE);
                    dateLayout.setVisibility(View.VISIBLE);
                } else {
                    dateSeparatorLayout.setVisibility(View.VISIBLE);
                    searchLayout.setVisibility(View.VISIBLE);
                    dateLayout.setVisibility(View.VISIBLE);

                }
            }
        }

        // The keyboard search action restarts the query from page zero. The listener returns true
        // only for that action, so other actions keep their default handling.
        searchInput.setOnEditorActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                boolean handled = false;
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    endReached = false;
                    currentPage = 0;
                    fetchHistory(false, currentPage);
                    handled = true;
                }
                return handled;
            }
        });

        // The drawer menu is placed without a back-stack entry.
        drawerMenuFragment = DrawerMenuFragment.newInstance(false, false, false);
        replaceFragment(
                drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");

        setupNavigationDrawer(drawerView, drawerLayout);

        fundTransfersRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // The adapter starts empty; records arrive through the NamedTermList event.
        adapter = new HistoryAdapter2(this, new ArrayList<TransactionRecord2>(), selected_language);
        currentPage = 0;
        adapter.setListener(new HistoryAdapter2.OnItemClickListener() {
            @Override
            public void onItemClick(TransactionRecord2 item) {

            }
        });
        fundTransfersRecyclerView.setAdapter(adapter);

        // Runs after the adapter is attached, so the first results have a list to fill.
        setupList();

        // Paired with the unregister call in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

        datePickerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar calendar = Calendar.getInstance();
                // The picker opens on today's date, and setMaxDate blocks later days.
                DatePickerDialog dpd = DatePickerDialog.newInstance(CreditCardSettlementHistoryActivity.this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

                dpd.setMaxDate(calendar);
                dpd.setLocale(Locale.ENGLISH);
                dpd.setCancelText(getResources().getString(R.string.cancel));
                dpd.setAccentColor(getResources().getColor(R.color.app_color_blue));
                dpd.setThemeDark(true);
                dpd.show(getSupportFragmentManager(), "Datepickerdialog");
            }
        });

        // Clears the date filter and fetches again with the current value of currentPage, leaving
        // endReached unchanged.
        clearDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterDate = "";
                dateTextView.setText("");
                clearDateLayout.setVisibility(View.GONE);

                fetchHistory(false, currentPage);

            }
        });

        // Hidden until a date is picked in onDateSet.
        clearDateLayout.setVisibility(View.GONE);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button queries only when text is present; emptying the field re-queries
                // through the text watcher instead.
                if (searchInput.getText().toString().length() > 0) {
                    endReached = false;
                    currentPage = 0;
                    fetchHistory(false, currentPage);
                }
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Runs on every edit but acts only when the field becomes empty, reloading from
                // page zero without a search term.
                if (searchInput.getText().toString().length() == 0) {
                    endReached = false;
                    currentPage = 0;
                    fetchHistory(false, currentPage);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);

        super.onDestroy();
    }

    /**
     * Handles each page result. On success it replaces or appends records, on maintenance it opens
     * the maintenance screen, and on any other result it clears the list and shows the empty
     * message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMyEarningsWebJobCompletedEvent(NamedTermList event) {
        hideLoading();

        if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (event.getTerms() != null && event.getTerms().size() > 0) {
                // A page with fewer than 10 records is treated as the last one: for example, 7
                // records sets endReached, so no further scroll load happens.
                if (event.getTerms().size() < 10) {
                    endReached = true;
                }
                // A next-page result is appended; a fresh query's result replaces the current
                // list.
                if (loadingMore) {
                    adapter.addItems(event.getTerms());
                } else {
                    adapter.setItems(event.getTerms());
                }
                emptyLayout.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();

            } else {
                // An empty next page keeps the records already shown; an empty fresh query clears
                // them.
                if (!loadingMore) {
                    adapter.setItems(new ArrayList<TransactionRecord2>());
                    adapter.notifyDataSetChanged();
                }
                endReached = true;
            }
        } else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            openMaintenance("");
        } else {

            // A failure clears the list and stops paging until a new query resets endReached.
            adapter.setItems(new ArrayList<TransactionRecord2>());
            adapter.notifyDataSetChanged();
            endReached = true;

            emptyMsgTextView.setText(R.string.no_earnings);

            revealView(emptyLayout);
        }

        // Cleared after every event, so a later scroll to the end can request the next page.
        loadingMore = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any Throwable from registration, such as one raised for an existing registration, is
        // ignored.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable e) { /*ignore*/}
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with the register call in onStart; results posted while stopped are not delivered
        // here.
        EventBus.getDefault().unregister(this);
    }
}
