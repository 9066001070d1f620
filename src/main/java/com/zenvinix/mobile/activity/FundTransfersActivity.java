/*
 * Android screen that lists the user's fund transfer history in a paged vertical list, above a
 * paged horizontal strip of favorites, with a side drawer menu. onCreate binds the views, builds
 * both adapters and starts the first loads. Data comes from jobs queued on jobManager, and their
 * replies arrive as EventBus events on the main thread: NamedTypeList for history and
 * NamedJsonArray3 for favorites. Paging state is shared by the scroll listeners, the loaders and
 * the event handlers: transferPage, loadingMore and lastPageReached for history, and favPage,
 * favFirstLoad and favLastPage for favorites. Replies are only delivered between onStart and
 * onStop, and a local broadcast receiver shows push banners between onCreate and onDestroy.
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

import app.adapters.FavoriteBillAdapter;
import app.adapters.FundTransferAdapter;
import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.dialog.DrawerMenuFragment;
import app.events.NamedJsonArray3;
import app.events.NamedTypeList;
import notification.NotificationHelper;
import app.jobs.GetFavoritesJob;
import app.jobs.MoneyTransferHistoryJob;
import app.listeners.AccountListener;
import app.model.AccountInfo;
import app.model.FavoriteAction;
import app.model.LabeledCode;
import app.model.ProfileUpdate;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;
import com.zenvinix.mobile.custom.NoCopyPaseEditText;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class FundTransfersActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    public static final String TAG = FundTransfersActivity.class.getSimpleName();
    private RecyclerView transferList;
    private LinearLayout emptyLayout;
    private TextView emptyMessage;
    /**
     * True only while a page requested by scrolling is in flight; it decides whether a reply is
     * appended to the list or replaces it.
     */
    private boolean loadingMore;
    /**
     * Zero-based index of the last requested history page; it is advanced before the request and
     * stepped back when that request is dropped.
     */
    private int transferPage;
    /**
     * Once set, scrolling to the bottom requests no further history pages until a reset clears it.
     */
    private boolean lastPageReached;
    private FundTransferAdapter transferAdapter;

    private DrawerMenuFragment drawerFragment;
    private PlaceHolderView drawerPlaceholder;
    private DrawerLayout drawerLayout;
    private CustomFontTextView titleView;
    private NoCopyPaseEditText searchEdit;
    private final int selectedIndex = 0;
    private final String searchText = "";
    private final LabeledCode pendingRequest = null;
    private LinearLayout datePicker, clearDate;
    private CustomFontTextView dateText;
    private CustomFontButton searchButton;
    private LinearLayout dateSeparator, searchLayout, dateLayout, dateSeparator2;
    private CustomFontButton newTransferButton;

    /**
     * JSON of the favorite last clicked in the strip, set by the favorites click listener and read
     * by readSelectedAccount.
     */
    private JSONObject selectedItem = null;

    /**
     * Tab selection callback from BaseActivity; this screen ignores it.
     */
    @Override
    public void setTabSelected(boolean isSelected) {
    }


    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    public void onDrawerClicked() {
        // Gravity.RIGHT is an absolute side, so the drawer opens from the right edge even in
        // right-to-left layouts.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onNotificationsUpdated() {
        // Stored notifications are one string separated by "\n \n", and the count is the number of
        // segments. For example, "a\n \nb" gives 2, and an empty string is checked first so it
        // gives 0 rather than 1.
        String notifications = preferences.getString("in_app_notifications", "");
        int count = 0;
        if (notifications.length() > 0) {
            count = notifications.split("\n \n").length;
        }
        if (drawerPlaceholder != null) {
            // The drawer item is removed and re-added at the same position, so the one row is
            // rebuilt with the new count. The null check covers calls made before onCreate binds
            // drawerPlaceholder.
            drawerPlaceholder.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerPlaceholder.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(FundTransfersActivity.this, 8, this, count));
        }

    }

    /**
     * The transaction is added to the back stack, with the tag, only when addToBackStack
     * is set. Any failure, such as committing after state is saved, is printed and swallowed.
     */
    private void replaceFragment(Fragment fragment, int containerId, boolean addToBackStack,
                                 String tag) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(containerId, fragment);
            if (addToBackStack) {
                transaction.addToBackStack(tag);
            }
            transaction.commit(); // saving fragment
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Without a network connection no job is queued. A snackbar is shown instead, and a scroll load
     * is cleared with its page index stepped back. With a connection, the result arrives as a NamedTypeList event on the
     * main thread.
     */
    private void loadTransfers(boolean silentLoad, int page) {
        if (!requiresNetwork()) {
            hideLoading();
            showSnackbar(emptyLayout, getString(R.string.no_internet_connetion));
            if (loadingMore) {
                loadingMore = false;
                // Stepping back makes the next scroll retry the same page. For example, a failed
                // request for page 3 leaves transferPage at 2, so the next attempt asks for 3
                // again.
                transferPage = page - 1;
            }
            return;
        }

        // The page index goes to the job, and the reply is handled by
        // onGetFundTransferHistoryWebJobCompletedEvent.
        jobManager.addJobInBackground(new MoneyTransferHistoryJob(page));

        if (!silentLoad) {
            showLoading();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return from a started activity resets paging and silently reloads page 0, whatever
        // requestCode or resultCode holds. Because loadingMore is false, the reply replaces the
        // whole list.
        loadingMore = false;
        lastPageReached = false;
        transferPage = 0;
        loadTransfers(true, 0);
    }

    @Override
    public void onBackPressed() {
        // Finishes directly instead of calling super.
        finish();
    }

    private static final int REVEAL_DURATION = 300;

    /**
     * Runs a circular reveal from the view's center. The work is posted so the view has been laid
     * out and its width and height are set.
     */
    private void revealView(View revealedView) {
        revealedView.post(new Runnable() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void run() {
                int rootViewWidth = revealedView.getWidth();
                int rootViewHeight = revealedView.getHeight();
                int centerX = rootViewWidth / 2;
                int centerY = rootViewHeight / 2;
                // The radius reaches the corners. For example, a 600x800 view has its center at
                // (300, 400), which gives a radius of 500.
                float maxRadius = (float) Math.hypot(centerX, centerY);

                Animator animator = ViewAnimationUtils.createCircularReveal(revealedView, centerX, centerY, 0, maxRadius);
                animator.setDuration(REVEAL_DURATION);
                // The view is made visible before the animation starts, so the reveal is drawn on
                // it from radius 0.
                revealedView.setVisibility(View.VISIBLE);
                animator.start();
            }
        });
    }

    private RecyclerView favList;
    /**
     * Zero-based index of the last requested favorites page.
     */
    private int favPage = 0;
    /**
     * True while a favorites request is in flight and before the first reply; it blocks paging on
     * scroll.
     */
    private boolean favFirstLoad = true;
    private boolean favLastPage = false;
    private LinearLayoutManager favLayoutManager;
    private LinearLayout favLayout;
    private FavoriteBillAdapter favAdapter;

    private void setupFavorites() {
        favLayout = findViewById(R.id.favView);

        favList = findViewById(R.id.favRv);

        // The strip stays hidden until a reply brings at least one favorite.
        setFavVisible(false);

        favLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        favPage = 0;
        favFirstLoad = true;
        favList.setLayoutManager(favLayoutManager);

        favList.addOnScrollListener(new RecyclerView.OnScrollListener() { //BRING NEW BILLLS PAGE ON SCROLL
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Reaching the right edge asks for the next page. This waits until the previous
                // favorites reply has arrived, so no page is requested twice. favFirstLoad is set
                // again while a page is in flight, so repeated scroll events at the edge do not
                // each request a further page.
                if (!favList.canScrollHorizontally(1)) {

                    // The network is checked before favFirstLoad is set. With no connection the
                    // flag stays false, so a later scroll can try again.
                    if (!favLastPage && !favFirstLoad && requiresNetwork()) {
                        favFirstLoad = true;
                        favPage = favPage + 1;
                        loadFavorites(favPage);
                    }
                }

            }
        });

        favAdapter = new FavoriteBillAdapter(this);

        favAdapter.setListener(new AccountListener() {
            @Override
            public void onItemClicked(FavoriteAction action) {
                if (action.getObject() != null) {
                    // Only a favorite whose transferType is 1 opens NewFundTransferActivity, with
                    // its JSON passed as the "DATA" extra. A missing key is swallowed by the catch
                    // and other types do nothing. Request code 9001 makes onActivityResult reload
                    // the history.
                    selectedItem = (JSONObject) action.getObject();
                    readSelectedAccount();
                    try {
                        if (selectedItem.getInt("transferType") == 1) {
                            Intent depositIntent = new Intent(FundTransfersActivity.this, NewFundTransferActivity.class);
                            depositIntent.putExtra("DATA", selectedItem.toString());
                            startActivityForResult(depositIntent, 9001);
                        }
                    } catch (Exception ex) {
                    }
                }
            }

            @Override
            public void onItemLongClicked(FavoriteAction action) {

            }
        });

        favList.setAdapter(favAdapter);

        loadFavorites(favPage);
    }

    private void loadFavorites(int page) {

        if (requiresNetwork()) {
            // The reply arrives as a NamedJsonArray3 event. Without a connection nothing is queued
            // and favFirstLoad is left unchanged.
            jobManager.addJobInBackground(new GetFavoritesJob(page, "1,2", true));
        }
    }

    /**
     * Returns at once when no favorite has been clicked. A JSON read failure is swallowed.
     */
    private void readSelectedAccount() {
        try {
            if (selectedItem == null)
                return;

            // the values are read but not used
            selectedItem.getInt("productType");
            selectedItem.getString("accountNumber");
        } catch (Exception e) {
        }
    }

    private void setFavVisible(boolean visiblity) {
        if (visiblity)
            favLayout.setVisibility(View.VISIBLE);
        else
            favLayout.setVisibility(View.GONE);
    }

    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra(AppConstants.PUSH_TYPE, 0);

            // Only a "push_intent_data" extra of type ProfileUpdate or AccountInfo shows a blue
            // banner, anchored on transferList, using the address or the account name as its text.
            // Any other extra is ignored. make is called before getView and show, so those act on
            // the new banner.
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                    ProfileUpdate profileUpdate = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");

                    NotificationHelper.getInstance();
                    NotificationHelper.make(transferList, FundTransfersActivity.this, NotificationHelper.TYPE_DEFAULT, profileUpdate.getAddress(), NotificationHelper.DURATION_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();

                } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                    AccountInfo pendingPayment = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance();
                    NotificationHelper.make(transferList, FundTransfersActivity.this, NotificationHelper.TYPE_DEFAULT, pendingPayment.getAccountName(), NotificationHelper.DURATION_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();

                }
            }
        }
    };

    /**
     * Attaches the bottom-of-list pager and then requests page 0 with the loading indicator. The
     * adapter must already be set on transferList.
     */
    private void setupTransferList() {

        transferList.addOnScrollListener(new RecyclerView.OnScrollListener() { //BRING NEW HISTORY PAGE ON SCROLL
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (!transferList.canScrollVertically(1)) {
                    // The loadingMore guard stops repeated scroll events at the bottom from
                    // requesting more than one page at a time.
                    if (!lastPageReached && !loadingMore) {
                        loadingMore = true;
                        transferPage += 1;
                        loadTransfers(true, transferPage);
                    }
                }
            }
        });

        lastPageReached = false;
        transferPage = 0;
        emptyLayout.setVisibility(View.GONE);
        loadTransfers(false, transferPage);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fund_transfer_activity);

        // Language id read from preferences, with 15 as the default, and passed unchanged to
        // FundTransferAdapter.
        int langId = preferences.getInt("SELECTED_LANGUAGE", 15);

        emptyMessage = findViewById(R.id.emptyMsgTv);
        emptyLayout = findViewById(R.id.emptyLl);
        transferList = findViewById(R.id.rvFundTransfers);

        titleView = findViewById(R.id.title_tv);
        searchEdit = findViewById(R.id.etSearch);
        datePicker = findViewById(R.id.llDatePicker);
        clearDate = (LinearLayout) findViewById(R.id.llClearDate);
        dateText = findViewById(R.id.tvDate);
        searchButton = findViewById(R.id.btnSearch);
        newTransferButton = findViewById(R.id.btnNewFundTransfer);

        dateSeparator = findViewById(R.id.llDateSeperator);
        searchLayout = (LinearLayout) findViewById(R.id.llSearch);
        dateLayout = (LinearLayout) findViewById(R.id.llDate);
        dateSeparator2 = (LinearLayout) findViewById(R.id.llDateSeperator2);

        favLayout = findViewById(R.id.favView);
        favList = findViewById(R.id.favRv);


        drawerPlaceholder = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);
        newTransferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent tfIntent = new Intent(FundTransfersActivity.this, FundTransferOptionsActivity.class);
                // Request code 9001 routes the return through onActivityResult, which reloads the
                // history.
                startActivityForResult(tfIntent, 9001);
            }
        });

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search action resets paging and reloads page 0 with the loading indicator,
                // so the reply that replaces the list is the first page.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    loadingMore = false;
                    lastPageReached = false;
                    transferPage = 0;
                    loadTransfers(false, transferPage);
                    return true;
                }
                return false;
            }
        });

        drawerFragment = DrawerMenuFragment.newInstance(true, false, false);
        // The drawer fragment is not added to the back stack.
        replaceFragment(drawerFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupNavigationDrawer(drawerPlaceholder, drawerLayout);

        transferList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        transferAdapter = new FundTransferAdapter(this, new ArrayList<>(), langId);
        transferPage = 0;
        transferAdapter.setListener(new FundTransferAdapter.FundTransferListener() {
        });
        transferList.setAdapter(transferAdapter);
        // This starts the first history load, so the adapter and layout manager set above must
        // come first.
        setupTransferList();

        // Paired with the unregister in onDestroy, so banners can be shown while the activity
        // exists, even when it is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

        // setupFavorites looks up favLayout and favList again itself and requests favorites page
        // 0.
        setupFavorites();
        readSelectedAccount();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        super.onDestroy();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetAllFavoritesForBillsForBillsMainWebJobCompletedEvent(NamedJsonArray3 namedJsonArrayList) {
        // Cleared on every reply, whatever its outcome, so scrolling can request the next page.
        favFirstLoad = false;

        if (namedJsonArrayList.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (namedJsonArrayList.getArray() != null) {
                // Pages hold up to 10 favorites. Exactly 10 means more may follow. Fewer than 10
                // are added and mark the last page. More than 10 also mark the last page, but
                // those items are not added.
                if (namedJsonArrayList.getArray().length() == 10) {
                    favLastPage = false;
                    favAdapter.addBills(namedJsonArrayList.getArray());
                    favAdapter.notifyDataSetChanged();
                } else {
                    int size = namedJsonArrayList.getArray().length();
                    favLastPage = true;
                    if (size < 10) {
                        favAdapter.addBills(namedJsonArrayList.getArray());
                        favAdapter.notifyDataSetChanged();
                    }
                }
                // The favorites strip stays visible while the adapter holds any item. A failed or
                // null reply falls through and hides it only when the adapter is empty.
                if (favAdapter.getItemCount() > 0) {
                    setFavVisible(true);
                    favLayout.setVisibility(View.VISIBLE);
                    return;
                } else {
                    setFavVisible(false);
                }
            }
        }

        // Reached when the reply failed or carried a null array; the strip then shows only if
        // earlier pages left items.
        setFavVisible(favAdapter.getItemCount() > 0);
    }

    /**
     * Handles one page of transfer history. A page with fewer than 10 items is taken as the last
     * one. An empty or failed reply marks the list finished and reveals the empty layout, unless an
     * empty page follows loaded items. Every exit path clears loadingMore, so scrolling can request
     * the next page again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetFundTransferHistoryWebJobCompletedEvent(NamedTypeList event){
        hideLoading();
        if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (event.getItems() != null && event.getItems().size() > 0) {
                // A short page ends paging; for example, a page of 4 items sets lastPageReached,
                // and the items are still shown.
                if (event.getItems().size() < 10) {
                    lastPageReached = true;

                }
                // loadingMore is set only by the scroll pager, so scroll pages are appended, while
                // the first load, a search or a reload after a result replaces the list.
                if (loadingMore) {
                    transferAdapter.addItems(event.getItems());
                } else {
                    transferAdapter.setItems(event.getItems());
                }

                emptyLayout.setVisibility(View.GONE);
                transferAdapter.notifyDataSetChanged();
                loadingMore = false;
                return;
            } else {
                // An empty success with nothing loaded falls through to the empty layout. An empty
                // page after loaded items only ends paging and keeps the list.
                if (transferAdapter.getItemCount() == 0) {
                    transferAdapter.setItems(new ArrayList<>());
                } else {
                    lastPageReached = true;
                    loadingMore = false;
                    return;
                }
            }
        } else {
            // A maintenance reply opens the maintenance screen and leaves the list and the empty
            // layout untouched.
            if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)){
                openMaintenance("");
                loadingMore = false;
                return;
            }
            transferAdapter.setItems(new ArrayList<>());
        }
        transferAdapter.notifyDataSetChanged();

        // Both the empty-reply and failure paths end here: the list is empty, paging stops and the
        // "no data" layout is revealed.
        lastPageReached = true;
        emptyMessage.setText(R.string.no_data);
        revealView(emptyLayout);
        loadingMore = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws if this subscriber is already registered. The catch swallows that and
        // any other error from register.
        try {
            EventBus.getDefault().register(this);
        }catch (Throwable t){}
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        // A reply that arrives while unregistered is never delivered, so a page still in flight is
        // stepped back. For example, transferPage 2 becomes 1, and the next scroll requests page 2
        // again.
        if (loadingMore) {
            loadingMore = false;
            transferPage -= 1;
        }
    }
}
