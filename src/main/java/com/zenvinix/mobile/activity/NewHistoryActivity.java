/*
 * Shows a transaction history screen with two lists: a horizontal list of categories and a paged
 * vertical list of records for the selected category, which a search text can narrow. Work runs as
 * jobs queued on jobManager, and the results come back as EventBus events on the main thread. The
 * categories event picks a selected category and asks for history page 0. Each history event
 * either replaces the list or appends to it, depending on whether scrolling made the request. The
 * fields page, endOfList and loadingByScrolling are shared by the scroll listener, the search
 * controls, category taps and the result handler. The screen also shows push banners from a local
 * broadcast and downloads a receipt PDF once storage access is granted.
 */
package com.zenvinix.mobile.activity;

import app.adapters.CategoryAdapter2;
import app.adapters.HistoryAdapter2;
import app.config.AppConstants;
import app.callback.DrawerNotificationItem;
import app.events.MTermList;
import app.events.NamedReviewList;
import app.dialog.CheckBoxDialog;
import app.dialog.DrawerMenuFragment;
import notification.NotificationHelper;
import app.jobs.GetHistoryCategoriesJob;
import app.jobs.GetHistoryForCategoryTypeJob;
import app.model.AccountInfo;
import app.model.EmptyRecord;
import app.model.ProfileUpdate;
import app.model.TransactionCategory;
import app.model.TransactionRecord2;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.ReceiptPdfDownloader;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements drawer, tab, keyboard and checkbox-dialog callbacks. Its base class supplies
 * preferences, jobManager and the snackbar, dialog and keyboard helpers used here, since this
 * class declares none of them.
 */
public class NewHistoryActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener,
        BaseActivity.TabSelectionListener, BaseActivity.KeyboardVisibilityListener,
        CheckBoxDialog.CheckBoxDialogListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    public static final String TAG = NewHistoryActivity.class.getSimpleName();

    // Views
    private RecyclerView categoriesRecycler, earningsRecycler;

    // UI Components
    private HistoryAdapter2 historyAdapter;
    private CategoryAdapter2 categoriesAdapter;
    private RelativeLayout emptyLayout, searchBar;
    private LinearLayout backButton, searchCloseLayout, searchIconLayout, searchUnderline;
    private ShimmerFrameLayout shimmerHistory, shimmerCategories;
    private PlaceHolderView drawerView;
    private AutoCompleteTextView searchInput;

    // Members
    private TransactionCategory selectedCategory = null;
    private DrawerLayout drawerLayout;
    private TextView emptyMessage;
    /**
     * atBottom holds the last scroll check. loadingByScrolling stays true while a scroll-triggered
     * page is in flight, and it makes the result append instead of replace. endOfList blocks
     * further page requests. fromFundTransfer comes from an intent extra and decides where back
     * navigation goes.
     */
    private boolean atBottom = false, loadingByScrolling, endOfList, fromFundTransfer = false;
    /**
     * Zero-based page index sent to GetHistoryForCategoryTypeJob. The scroll listener increments
     * it before a request, and loadHistory decrements it again when that request cannot be sent.
     */
    private int page;
    private File pdfFile = null;
    /**
     * Record whose PDF is downloaded when the storage-permission result arrives; it is only read
     * in onActivityResult.
     */
    private TransactionRecord2 pendingReceipt = null;

    /**
     * Transaction type taken from the TYPE extra, where 0 means none. It is reset to 0 once a
     * matching category is chosen, so any later categories result falls back to the first item.
     */
    private int requestedType = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_activity_history);

        int lang = preferences.getInt("SELECTED_LANGUAGE", 15);

        if (getIntent().hasExtra("GOTO_MONEY_TRANSFER_HOME")) {
            fromFundTransfer = getIntent().getBooleanExtra("GOTO_MONEY_TRANSFER_HOME", false);
        }
        if (getIntent().hasExtra("TYPE")) {
            requestedType = getIntent().getIntExtra("TYPE", 0);
        }

        // initializeViews must run first because initializeUI uses the recyclers found there. The
        // listeners both methods install use historyAdapter, which is only assigned below; they
        // fire on user input, which comes after onCreate returns.
        initializeViews();
        initializeUI();

        final int lang2 = lang;
        historyAdapter = new HistoryAdapter2(this, new ArrayList<>(), lang2);
        page = 0;
        // Tapping a record opens HistoryReceiptActivity with the record under the DATA extra.
        historyAdapter.setListener(new HistoryAdapter2.OnItemClickListener() {
            @Override
            public void onItemClick(TransactionRecord2 data) {
                Intent intent = new Intent(NewHistoryActivity.this, HistoryReceiptActivity.class);
                intent.putExtra("DATA", data);
                startActivity(intent);
            }
        });
        earningsRecycler.setAdapter(historyAdapter);

        // Starts the loading chain: the categories job, then
        // onGetAllHistoryCategoriesWebJobCompletedEvent, then loadHistory for page 0.
        loadCategories();
        setupScrollListener();

        setKeyboardVisibilityListener(this);

        // Registered here and unregistered in onDestroy, so banners can appear for the whole life
        // of the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver,
                new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));
    }

    private void initializeViews() {
        shimmerHistory = findViewById(R.id.shimmerHistory);
        shimmerCategories = findViewById(R.id.shimmerCategories);

        emptyMessage = findViewById(R.id.emptyMsgTv);
        emptyLayout = findViewById(R.id.rlEmpty);
        emptyLayout.setVisibility(View.GONE);
        earningsRecycler = findViewById(R.id.earningsRv);
        drawerView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        categoriesRecycler = findViewById(R.id.rvCategories);
        backButton = findViewById(R.id.btnBack);

        searchBar = findViewById(R.id.rlSearchBar);
        searchCloseLayout = findViewById(R.id.llSearchClose);
        searchUnderline = findViewById(R.id.llSearchUnderline);
        searchIconLayout = findViewById(R.id.llSearchIcon);
        searchInput = findViewById(R.id.actvSearch);

        // Keeps only chunks made entirely of ASCII letters, digits and spaces, and drops any other
        // inserted chunk whole. For example, pasting "ab 1" is kept while "ab-1" inserts nothing.
        // An empty source, as on deletion, passes through.
        InputFilter filter = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (source.equals("")) { // for backspace
                    return source;
                }
                if (source.toString().matches("[0-9a-zA-Z ]+")) {
                    return source;
                }
                return "";
            }
        };
        searchInput.setFilters(new InputFilter[]{filter});

        // The search starts hidden; toggleSearch(false) also clears any text.
        toggleSearch(false);
        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the close button only while the search has text. The early returns skip
                // setting a visibility that is already correct.
                if (searchInput.getText().toString().length() > 0) {
                    if (searchCloseLayout.getVisibility() == View.VISIBLE) {
                        return;
                    }
                    searchCloseLayout.setVisibility(View.VISIBLE);
                } else {
                    if (searchCloseLayout.getVisibility() != View.VISIBLE) {
                        return;
                    }
                    searchCloseLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing Done resets paging, empties the list and reloads page 0, which sends
                // the current search text to the job. Returning false reports the action as not
                // consumed.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    atBottom = false; endOfList = false; page = 0;
                    emptyLayout.setVisibility(View.GONE);
                    historyAdapter.setItems(new ArrayList<>());
                    historyAdapter.notifyDataSetChanged();
                    loadHistory(true, page);
                }
                return false;
            }
        });

        searchCloseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggleSearch(false) clears the text before the reload, so page 0 is fetched with
                // an empty search.
                toggleSearch(false);

                endOfList = false; page = 0;
                emptyLayout.setVisibility(View.GONE);
                historyAdapter.setItems(new ArrayList<>());
                historyAdapter.notifyDataSetChanged();
                loadHistory(true, page);
            }
        });

        searchIconLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSearch(true);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only when the screen was opened from fund transfer does it return to
                // FundTransferOptionsActivity, with CLEAR_TOP; either way the activity finishes.
                // Unlike onBackPressed, this button does not check fromSplash.
                if (fromFundTransfer) {
                    Intent intent = new Intent(NewHistoryActivity.this, FundTransferOptionsActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                finish();
            }
        });
    }

    /**
     * Hiding clears the text, which fires onTextChanged and hides the close button as well.
     * Showing focuses the field and raises the keyboard.
     */
    private void toggleSearch(boolean visible) {
        if (visible) {
            searchCloseLayout.setVisibility(View.VISIBLE);

            searchBar.setVisibility(View.VISIBLE);
            searchUnderline.setVisibility(View.VISIBLE);

            searchInput.requestFocus();
            showSoftKeyboard(this, searchInput);

        } else {
            searchInput.setText("");
            searchCloseLayout.setVisibility(View.GONE);

            searchBar.setVisibility(View.GONE);
            searchUnderline.setVisibility(View.GONE);
            hideKeyboardFromFocus(this);
        }
    }

    @Override
    public void setTabSelected(boolean selected) {
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean aShow) {
        // When the keyboard closes with an empty search, the bar collapses; a non-empty search
        // stays open.
        if (aShow == false) {
            if (searchInput.getText().length() == 0) {
                toggleSearch(false);
            }
        }
    }

    /**
     * Handles every dialog id the same way. If isSamsungDevice is true and that file manager has a
     * launch intent, it opens at the public Downloads path. Otherwise the system downloads view is
     * used.
     */
    @Override
    public void onPositive(int id, boolean isDontAskAgain) {
        // Samsung devices open their own file manager at the downloads folder
        Intent intent = isSamsungDevice()
                ? getPackageManager().getLaunchIntentForPackage("com.sec.android.app.myfiles") : null;
        if (intent != null) {
            intent.setAction("samsung.myfiles.intent.action.LAUNCH_MY_FILES");
            intent.putExtra("samsung.myfiles.intent.extra.START_PATH", getDownloadsDirectory().getPath());
        } else {
            intent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
        }

        startActivity(intent);
    }

    @Override
    public void onNegative(int id, boolean isDontAskAgain) {

    }

    @Override
    public void onBackClicked() {
        if(fromFundTransfer){
            Intent i = new Intent(NewHistoryActivity.this, FundTransferOptionsActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }else {
            if(getIntent().hasExtra("fromSplash") && getIntent().getBooleanExtra("fromSplash",false)){
                Intent i = new Intent(this, DashboardActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        }
        finish();
    }


    @Override
    public void onDrawerClicked() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }


    @Override
    public void onNotificationsUpdated() {
        // Counts stored notifications by splitting on the "\n \n" separator; for example, "a\n
        // \nb" gives 2. The length check gives 0 for an empty string, where split would return one
        // element. The drawer item at the fixed position is then rebuilt with that count.
        int count = 0;
        String notificationsString = preferences.getString("in_app_notifications", "");
        if (notificationsString.length() > 0) {
            count = notificationsString.split("\n \n").length;
        }
        if (drawerView != null) {
            drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(
                    this, 8, this, count
            ));
        }
    }

    private void loadCategories() {
        // When there is no network only a snackbar is shown, so no category, and therefore no
        // history, is requested.
        if (requiresNetwork()) {
            shimmerCategories.setVisibility(View.VISIBLE);
            shimmerCategories.startShimmer();
            jobManager.addJobInBackground(new GetHistoryCategoriesJob());
        } else {
            showSnackbar(emptyLayout, getString(R.string.no_internet_connetion));
        }
    }

    private void loadHistory(boolean showProgress, int page) {
        // Does nothing until a categories result has set a selection.
        if (selectedCategory == null) {
            return;
        }
        if (requiresNetwork()) {
            jobManager.addJobInBackground(new GetHistoryForCategoryTypeJob(page, selectedCategory.getTransactionType(), searchInput.getText().toString()));
            if (showProgress) {
                shimmerHistory.setVisibility(View.VISIBLE);
                shimmerHistory.startShimmer();
            }
        } else {
            shimmerHistory.setVisibility(View.GONE);
            shimmerHistory.stopShimmer();
            // Undoes the scroll listener's increment so the same page is asked for next time. For
            // example, a failed request for page 2 sets page back to 1, and the next scroll asks
            // for 2 again.
            if (loadingByScrolling) {
                loadingByScrolling = false;
                this.page--;
            }
            showSnackbar(emptyLayout, getString(R.string.no_internet_connetion));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on request code 391 and on Android 11 (API R) or later, where
        // Environment.isExternalStorageManager tells whether all-files access was granted.
        if (requestCode == 391 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                downloadInsurancePdf(pendingReceipt);
            } else {
                Toast.makeText(this, "Allow permission for storage access!", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Only ProfileUpdate or AccountInfo payloads produce a banner, showing the address or the
     * account name. Any other payload returns before the banner is styled or shown.
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                    ProfileUpdate profileUpdate = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    NotificationHelper.make(earningsRecycler, NewHistoryActivity.this,
                            NotificationHelper.TYPE_DEFAULT, profileUpdate.getAddress(),
                            NotificationHelper.TYPE_DEFAULT);
                } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                    AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    NotificationHelper.make(earningsRecycler, NewHistoryActivity.this,
                            NotificationHelper.TYPE_DEFAULT, accountInfo.getAccountName(),
                            NotificationHelper.TYPE_DEFAULT);
                } else {
                    return;
                }
                // Styling and show() come after NotificationHelper.make has set up the banner view.
                NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                NotificationHelper.getInstance().show();
            }
        }
    };

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
    private void initializeUI() {
        // Selecting a category marks it in the adapter, resets paging, empties the history list
        // and loads page 0 for that category's transaction type.
        categoriesRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        categoriesAdapter = new CategoryAdapter2(this);
        categoriesAdapter.setListener(new CategoryAdapter2.CategorySelectListener() {
            @Override
            public void onCategorySelected(TransactionCategory data) {
                selectedCategory = data;
                categoriesAdapter.setSelectedCategory(selectedCategory);
                categoriesAdapter.notifyDataSetChanged();
                endOfList = false; page = 0;
                historyAdapter.setItems(new ArrayList<>());
                historyAdapter.notifyDataSetChanged();
                emptyLayout.setVisibility(View.GONE);
                loadHistory(true, page);
            }
        });
        categoriesRecycler.setAdapter(categoriesAdapter);

        earningsRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    }

    private void setupScrollListener() {
        // canScrollVertically(1) is false at the bottom of the list. The guards stop duplicate
        // requests while one is in flight, stop requests after the end, and leave an empty list to
        // the initial load.
        earningsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                atBottom = !earningsRecycler.canScrollVertically(1);
                if (atBottom && !endOfList && !loadingByScrolling &&  historyAdapter.getItemCount() > 0) {
                    loadingByScrolling = true;
                    page++;
                    loadHistory(false, page);
                }
            }
        });
    }

    /**
     * Chooses the category whose type equals requestedType, or the first item when no type was
     * requested. If a type was requested but none matches, selectedCategory keeps its previous
     * value, so on first load it stays null and loadHistory returns without a request.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetAllHistoryCategoriesWebJobCompletedEvent(MTermList event) {
        shimmerCategories.setVisibility(View.GONE);
        shimmerCategories.stopShimmer();
        if (event.getItems() != null) {
            if (event.getItems().size() > 0) {
                if (requestedType != 0) {
                    for (TransactionCategory elem : event.getItems()) {
                        if (elem.getTransactionType() == requestedType) {
                            selectedCategory = elem;
                            requestedType = 0;
                            break;
                        }
                    }
                } else {
                    selectedCategory = event.getItems().get(0);
                }
            }
            categoriesAdapter.setItems(event.getItems());
        } else {
            categoriesAdapter.setItems(new ArrayList<>());
        }

        categoriesAdapter.setSelectedCategory(selectedCategory);
        categoriesAdapter.notifyDataSetChanged();

        // Resets paging and loads page 0. The history list is not emptied here, but a result that
        // did not come from scrolling replaces it anyway.
        endOfList = false; page = 0;
        emptyLayout.setVisibility(View.GONE);
        loadHistory(true, page);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMyEarningsWebJobCompletedEvent(NamedReviewList event) {
        shimmerHistory.setVisibility(View.GONE);
        shimmerHistory.stopShimmer();
        Log.d(TAG, "isLoadingByScrolling: " + loadingByScrolling);
        // On success a page with fewer than ten records marks the end. For example, 7 records set
        // endOfList, while 10 allow another scroll request. Success with no records also ends the
        // list, a maintenance reply opens the maintenance screen, and any other reply ends the
        // list.
        if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (event.getReviews() != null && event.getReviews().size() > 0) {
                if (event.getReviews().size() < 10) {
                    endOfList = true;
                }
                // Scroll-triggered pages are appended; searches, category changes and reloads
                // replace the list.
                if (loadingByScrolling) {
                    historyAdapter.addItems(event.getReviews());
                } else {
                    historyAdapter.setItems(event.getReviews());
                }
                historyAdapter.setCallback(selectedCategory);
                historyAdapter.notifyDataSetChanged();
            } else {
                endOfList = true;
            }
        }  else if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            openMaintenance("");
        } else {
            endOfList = true;
        }
        Log.d(TAG, "newHistoryAdapter.getItemCount(): " + historyAdapter.getItemCount());
        // The empty view depends on what the adapter holds after this result, not on the size of
        // this page.
        if (historyAdapter.getItemCount() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
        }
        // Cleared last because the append-or-replace choice above reads it.
        loadingByScrolling = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetPDFForInsuranceWebJobCompletedEvent(EmptyRecord event) {
        hideLoading();
    }

    private void downloadInsurancePdf(TransactionRecord2 item) {
        // Builds the download URL from the base URL, the PDF endpoint and the record's transaction
        // id as the id query parameter. The mobile or account number is passed to the downloader
        // along with it.
        String urlString = AppConstants.BASE_URL + AppConstants.GET_INSURANCE_TRANSACTION_PDF + "?id=" + item.getTransactionId();
        new ReceiptPdfDownloader(this, urlString,
                item.getMobileOrAccountNumber(), new ReceiptPdfDownloader.DownloadCallback() {
            @Override
            public void onSuccess(File pdfFile, String receiptNo) {
                // Keeps the saved file, then offers a popup with Open and OK buttons.
                NewHistoryActivity.this.pdfFile = pdfFile;
                showAppPopup("", getString(R.string.pdf_downloaded_successfully),
                        getString(R.string.open), getString(R.string.ok), true, 0,
                        false);
            }

            @Override
            public void onFailure() {
                showErrorDialog(
                        NewHistoryActivity.this,"",
                        getString(R.string.error_saving_pdf),
                        getString(R.string.ok),
                        "",
                        null,
                        false,
                        0,
                        false,
                        0,
                        false
                );
            }
        });
    }

    public static File getDownloadsDirectory() {
        // Public shared Downloads directory; onPositive passes its path as the start folder for
        // the file manager.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    public static boolean isSamsungDevice() {
        // Compares the manufacturer ignoring case; a null manufacturer gives false.
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer != null) {
            return manufacturer.equalsIgnoreCase("samsung");
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Fund transfer takes priority; otherwise the dashboard opens with CLEAR_TOP only when
        // fromSplash is true. The activity always finishes afterwards.
        if(fromFundTransfer){
            Intent i = new Intent(NewHistoryActivity.this, FundTransferOptionsActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }else {
            if(getIntent().hasExtra("fromSplash") && getIntent().getBooleanExtra("fromSplash",false)){
                Intent i = new Intent(this, DashboardActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        }
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Events are delivered from onStart until onDestroy. EventBus throws if the object
            // is already registered, and that error is swallowed here.
            EventBus.getDefault().register(this);
        } catch (Throwable e) {

        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
