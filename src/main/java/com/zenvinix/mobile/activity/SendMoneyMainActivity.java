/*
 * Shows a paged send-money history list and a horizontally paged favorites strip, both filled by
 * background jobs whose results come back as EventBus events handled on the main thread. onCreate
 * binds the views and asks for the first page of each list. Scroll listeners then ask for later
 * pages, guarded by the loadingMore/endReached flags for history and the favLoading/favNotFull
 * flags for favorites. The event handlers append or replace rows and update those flags. The
 * EventBus subscription lives from onStart to onStop, while the local push receiver lives from
 * onCreate to onDestroy.
 */
package com.zenvinix.mobile.activity;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;
import com.zenvinix.mobile.custom.NoCopyPaseEditText;

import app.adapters.BillsFavoriteAdapter;
import app.adapters.MoneySendHistoryAdapter;
import app.callback.DrawerNotificationItem;
import app.config.AppConstants;
import app.dialog.DrawerMenuFragment;
import app.events.JsonArrayGroup;
import app.events.NamedZoneList;
import notification.NotificationHelper;
import app.jobs.FetchFavoritesJob;
import app.jobs.SendMoneyHistoryJob;
import app.listeners.AccountListener;
import app.model.AccountInfo;
import app.model.FavoriteAction;
import app.model.LabeledCode;
import app.model.MoneyTransaction;
import app.model.ProfileUpdate;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Send Money main activity
 */
public class SendMoneyMainActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener,
    BaseActivity.TabSelectionListener{

  public static final String TAG = SendMoneyMainActivity.class.getSimpleName();
  private static final String ARG_PARAM1 = "param1";
  private static final String ARG_PARAM2 = "param2";
  private CustomFontTextView titleTextView;
  private NoCopyPaseEditText searchInput;
  private PlaceHolderView drawerView;
  private DrawerLayout drawerLayout;
  private DrawerMenuFragment drawerMenuFragment;
  private TextView emptyMsgTextView;
  private LinearLayout emptyLayout;
  private RecyclerView fundTransfersRecyclerView;
  private MoneySendHistoryAdapter sendHistoryAdapter;
  private LinearLayout datePickerLayout;
  private LinearLayout clearDateLayout;
  private CustomFontTextView dateTextView;
  private CustomFontButton searchButton;
  private CustomFontButton newFundTransferButton;
  private LinearLayout dateSeparatorLayout;
  private LinearLayout searchLayout;
  private LinearLayout dateLayout;
  private LinearLayout dateSeparatorLayout2;
  /**
   * True while a scroll-triggered history page is pending; the history handler uses it to choose
   * between appending and replacing rows, and clears it on every outcome.
   */
  private boolean loadingMore;
  /**
   * Set when a history page returns fewer than 10 rows, returns none, or the first page fails;
   * while true, scrolling asks for no further pages.
   */
  private boolean endReached;
  /**
   * Index of the last history page requested; it goes up on each bottom scroll and back down when
   * that request cannot be sent or fails.
   */
  private int currentPage;
  private final int pageOffset = 0;

  private LinearLayout favView;
  private RecyclerView favRecyclerView;
  private LinearLayoutManager favLayoutManager;
  private BillsFavoriteAdapter favAdapter;
  private final String emptyText = "";

  private final LabeledCode labeledCode = null;
  private JSONObject sendMoneyData = null;
  /**
   * Index of the last favorites page requested; it goes up by one for each request triggered by
   * scrolling to the end of the strip.
   */
  private int favPage = 0;
  /**
   * True while a favorites request is outstanding, and set true in setupFavorites before the first
   * one, so the strip's scroll listener stays idle until a response arrives.
   */
  private boolean favLoading = true;
  /**
   * Becomes true once a favorites page does not hold exactly 10 items, which ends favorites
   * paging.
   */
  private boolean favNotFull = false;

  @Override
  public void onStart() {
    super.onStart();
    try {
      // Any Throwable from register, such as the exception EventBus raises for a subscriber that
      // is already registered, is swallowed so onStart still completes.
      EventBus.getDefault().register(this);
    } catch (Throwable ex) {
    }
  }

  @Override
  public void setTabSelected(boolean isSelected) {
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
  public void onStop() {
    super.onStop();
    // Pairs with onStart, so job results posted while the activity is stopped are not delivered to
    // its handlers.
    EventBus.getDefault().unregister(this);
  }

  @Override
  public void onNotificationsUpdated() {
    // Notifications are kept as one string with entries separated by "\n \n"; for example "a\n
    // \nb" counts 2.
    String notifications = preferences.getString("in_app_notifications", "");

    int notificationsNumber = 0;

    // The length check matters because splitting "" yields one empty element, which would count 1
    // instead of 0.
    if (notifications.length() > 0) {
      notificationsNumber = notifications.split("\n \n").length;
    }

    if (drawerView != null) {
      // Removing and re-adding at the same position swaps in a drawer item carrying the new count.
      drawerView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);

      drawerView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION,
          new DrawerNotificationItem(this, 8, this, notificationsNumber));
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Runs for every result, whatever the request or result code, and reloads page 0 in the
    // background without the loading indicator.
    endReached = false;
    currentPage = 0;
    requestHistory(true, 0);
  }

  @Override
  public void onBackPressed() {
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.send_money_main_activity);
    emptyMsgTextView = findViewById(R.id.emptyMsgTv);
    emptyLayout = findViewById(R.id.emptyLl);
    fundTransfersRecyclerView = findViewById(R.id.rvFundTransfers);
    titleTextView = findViewById(R.id.title_tv);
    searchInput = findViewById(R.id.etSearch);
    datePickerLayout = findViewById(R.id.llDatePicker);
    clearDateLayout = findViewById(R.id.llClearDate);
    dateTextView = findViewById(R.id.tvDate);
    searchButton = findViewById(R.id.btnSearch);
    newFundTransferButton = findViewById(R.id.btnNewFundTransfer);
    dateSeparatorLayout = findViewById(R.id.llDateSeperator);
    searchLayout = findViewById(R.id.llSearch);
    dateLayout = findViewById(R.id.llDate);
    dateSeparatorLayout2 = findViewById(R.id.llDateSeperator2);

    favView = findViewById(R.id.favView);
    favRecyclerView = findViewById(R.id.favRv);

    drawerView = findViewById(R.id.drawerView);
    drawerLayout = findViewById(R.id.drawerLayout);

    newFundTransferButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(SendMoneyMainActivity.this, SendMoneyActivity.class);
        // Request code 9001 is not checked on return; any result reloads the history.
        startActivityForResult(intent, 9001);
      }
    });

    searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
          // Paging restarts from page 0, and the result replaces the list, because loadingMore is
          // false here.
          endReached = false;
          currentPage = 0;
          requestHistory(false, currentPage);
          return true;
        }
        return false;
      }
    });

    // The drawer menu goes into container_view without a back stack entry, so Back does not remove
    // it.
    drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
    replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
    setupNavigationDrawer(drawerView, drawerLayout);
    fundTransfersRecyclerView.setLayoutManager(new LinearLayoutManager(this,
        LinearLayoutManager.VERTICAL, false));
    sendHistoryAdapter = new MoneySendHistoryAdapter(this, new ArrayList<>());
    currentPage = 0;
    // All three row callbacks are empty, so these row actions do nothing on this screen.
    sendHistoryAdapter.setListener(new MoneySendHistoryAdapter.MoneySendListener() {
      @Override
      public void onMore(MoneyTransaction billerInfo) {

      }

      @Override
      public void onSetReminder(MoneyTransaction billerInfo) {

      }

      @Override
      public void onNotify(MoneyTransaction billerInfo) {

      }
    });
    fundTransfersRecyclerView.setAdapter(sendHistoryAdapter);
    // setup history list with pagination
    setupHistoryList();

    // Registered here and removed in onDestroy, so push banners can still be handled while the
    // activity is stopped, unlike EventBus results.
    LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter(
        AppConstants.NOTIFICATED_RECIEVED));

    setupFavorites(); // setup fav view

    // sendMoneyData is still null at this point, so this call does nothing until a favorite is
    // tapped.
    validateSendMoneyData();

  }

  @Override
  protected void onDestroy() {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
    super.onDestroy();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onGetAllFavoritesForSendMoneyMainWebJobCompletedEvent(JsonArrayGroup event) {
    // EventBus delivers every posted JsonArrayGroup here by type. Clearing favLoading on any
    // outcome lets the next scroll to the end request another page.
    favLoading = false;

    if (event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
      if (event.getArray() != null) {
        // A full page of 10 means more may follow. A shorter page is added and ends paging, while
        // a page longer than 10 ends paging without being added.
        if (event.getArray().length() == 10) {
          favNotFull = false;
          favAdapter.addItems(event.getArray());
          favAdapter.notifyDataSetChanged();
        } else {
          favNotFull = true;
          if (event.getArray().length() < 10) {
            favAdapter.addItems(event.getArray());
            favAdapter.notifyDataSetChanged();
          }
        }

        // Returning early keeps the strip visible; every other path falls through to the final
        // hide.
        if (favAdapter.getItemCount() > 0) {
          setFavoritesVisible(true);
          favView.setVisibility(View.VISIBLE);
          return;
        } else {
          setFavoritesVisible(false);
        }
      }
    }

    // Reached on a non-success name, a null array, or when the adapter is still empty after
    // adding.
    favView.setVisibility(View.GONE);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onGetSendMoneyHistoryWebJobCompletedEvent(NamedZoneList event) {
    // The loading indicator is hidden first so it clears whatever the outcome.
    hideLoading();

    if (event.getName() != null && event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
      if (event.getZones() != null && event.getZones().size() > 0) {
        // A short page, such as 7 rows, means no later page exists; a full page of 10 leaves
        // paging open.
        if (event.getZones().size() < 10) {
          endReached = true;
        }

        // A scroll load appends to the rows already shown, while a first-page load from search,
        // startup or a returned result replaces them.
        if (loadingMore) {
          sendHistoryAdapter.addItems(event.getZones());
        } else {
          sendHistoryAdapter.setItems(event.getZones());
        }

        emptyLayout.setVisibility(View.GONE);
        sendHistoryAdapter.notifyDataSetChanged();
      } else {
        // An empty success keeps rows already shown and only closes paging; an empty list is set
        // just when nothing was loaded.
        if (sendHistoryAdapter.getItemCount() == 0) {
          sendHistoryAdapter.setItems(new ArrayList<MoneyTransaction>());
        }

        sendHistoryAdapter.notifyDataSetChanged();
        endReached = true;
      }

      if (sendHistoryAdapter.getItemCount() > 0) {
        emptyLayout.setVisibility(View.GONE);
      } else {
        emptyLayout.setVisibility(View.VISIBLE);
      }
    } else if (event.getName() != null
        && event.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
      // Maintenance leaves the list, page and end flags as they are; only loadingMore is cleared
      // below.
      openMaintenance("");
    } else if (loadingMore) {
      // A failed later page keeps the rows shown and steps the page back, so the next bottom
      // scroll asks for it again.
      currentPage--;
    } else {
      // A failed first-page load clears the list, closes paging and reveals the no-data message
      // with the circular animation.
      sendHistoryAdapter.setItems(new ArrayList<MoneyTransaction>());
      sendHistoryAdapter.notifyDataSetChanged();
      endReached = true;
      emptyMsgTextView.setText(R.string.no_data);
      revealView(emptyLayout);
    }

    // Cleared on every path so the next bottom scroll can start a new page request.
    loadingMore = false;
  }

  private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {

      intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
      // Only ProfileUpdate and AccountInfo payloads under "push_intent_data" produce a banner; any
      // other payload is ignored.
      if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {

        if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
          ProfileUpdate profileUpdate =
              (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
          NotificationHelper.getInstance();
          // The banner is anchored to the history list, shows the profile update's address and
          // gets the app's blue background before it is shown.
          NotificationHelper.make(fundTransfersRecyclerView,
              SendMoneyMainActivity.this, NotificationHelper.TYPE_DEFAULT,
              profileUpdate.getAddress(), NotificationHelper.TYPE_DEFAULT);
          NotificationHelper.getInstance().getView().setBackgroundColor(
              getResources().getColor(R.color.app_color_blue));
          NotificationHelper.getInstance().show();
        } else {
          if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
            AccountInfo accountInfo =
                (AccountInfo) intent.getSerializableExtra("push_intent_data");
            NotificationHelper.getInstance();
            // Same banner as the profile case, but its text is the account name.
            NotificationHelper.make(fundTransfersRecyclerView,
                SendMoneyMainActivity.this, NotificationHelper.TYPE_DEFAULT,
                accountInfo.getAccountName(), NotificationHelper.TYPE_DEFAULT);
            NotificationHelper.getInstance().getView().setBackgroundColor(
                getResources().getColor(R.color.app_color_blue));
            NotificationHelper.getInstance().show();
          }
        }
      }
    }
  };

  /**
   * Failures such as the IllegalStateException that FragmentTransaction.commit throws after state
   * is saved are printed and swallowed.
   */
  private void replaceFragment(Fragment fragment, int layoutId, boolean addToBackStack, String tag) {
    try {
      FragmentTransaction transaction =
          getSupportFragmentManager().beginTransaction();
      transaction.replace(layoutId, fragment);
      if (addToBackStack) {
        transaction.addToBackStack(tag);
      }
      transaction.commit();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * background only decides whether the loading indicator is shown; the job is queued off the main
   * thread, so this returns at once.
   */
  private void requestHistory(boolean background, int pageNumber) {
    // Without a network, no job is queued and the loading indicator is hidden. A scroll load is
    // cleared with its page stepped back.
    if (requiresNetwork()) {
      jobManager.addJobInBackground(new SendMoneyHistoryJob(pageNumber));
      if (!background) {
        showLoading();
      }
    } else {
      hideLoading();
      showSnackbar(emptyLayout, getString(R.string.no_internet_connetion));
      if (loadingMore) {
        loadingMore = false;
        currentPage--;
      }
    }
  }

  /**
   * Without a network nothing is queued and favLoading keeps whatever value it had.
   */
  private void requestFavorites(int pageNumber) {
    if (requiresNetwork()) {
      favLoading = true;
      jobManager.addJobInBackground(new FetchFavoritesJob(pageNumber, "",
          true));
    }
  }

  /**
   * Posting defers the animation until the view has been laid out, so its width and height are
   * known.
   */
  private void revealView(final View revealView) {
    revealView.post(new Runnable() {
      @Override
      @TargetApi(21)
      public void run() {
        // get the center for the clipping circle
        int cx = revealView.getWidth() / 2;
        int cy = revealView.getHeight() / 2;
        // get the final radius for the clipping circle
        float finalRadius = (float) Math.hypot(cx, cy);
        // create the animator for this view (the start radius is zero)
        Animator anim = ViewAnimationUtils.createCircularReveal(revealView, cx, cy, 0, finalRadius);
        anim.setDuration(300);
        // make the view visible and start the animation
        revealView.setVisibility(View.VISIBLE);
        anim.start();
      }
    });
  }

  private void setupFavorites() {

    // These lookups return the same views already bound in onCreate.
    favView = findViewById(R.id.favView);
    favRecyclerView = findViewById(R.id.favRv);


    setFavoritesVisible(false); // hide as default

    // setup fav recycler view scroll
    favLayoutManager = new LinearLayoutManager(SendMoneyMainActivity.this, LinearLayoutManager.HORIZONTAL, false);

    // reset
    favPage = 0;
    // Set true before the first request, so scroll events during the first load request nothing.
    favLoading = true;

    favRecyclerView.setLayoutManager(favLayoutManager);
    favRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // Continue when reaching the last item
        if (!favRecyclerView.canScrollHorizontally(1) && !favNotFull && !favLoading) {
          // The next page is asked for only when the strip cannot scroll further right, the last
          // page was full, and no request is pending.
          favPage = favPage + 1;
          requestFavorites(favPage); // request more items
        }
      }
    });


    favAdapter = new BillsFavoriteAdapter(SendMoneyMainActivity.this);

    favAdapter.setListener(new AccountListener() {
      @Override
      public void onItemClicked(FavoriteAction action) {

        // The tapped favorite's object is taken as a JSONObject and passed to SendMoneyActivity as
        // a string extra "DATA" under the same request code, so returning reloads the history.
        if (action.getObject() != null) {

          sendMoneyData = (JSONObject) action.getObject();
          validateSendMoneyData();


          // Any exception here is swallowed and no screen opens.
          try {
            Intent fundTransferIntent = new Intent(SendMoneyMainActivity.this, SendMoneyActivity.class);
            fundTransferIntent.putExtra("DATA", sendMoneyData.toString());
            startActivityForResult(fundTransferIntent, 9001);
          } catch (Exception ex) {
          }

        }

      }

      @Override
      public void onItemLongClicked(FavoriteAction action) {

      }
    });



    favRecyclerView.setAdapter(favAdapter);

    // request favs
    requestFavorites(favPage);
  }

  /**
   * With null data nothing runs. A missing key or a non-integer productType raises a
   * JSONException, which is swallowed.
   */
  private void validateSendMoneyData() {
    try {
      if (sendMoneyData != null) {
        int accountType = sendMoneyData.getInt("productType");
        String account = sendMoneyData.getString("accountNumber");

      }
    } catch (Exception ex) {
    }
  }

  private void setFavoritesVisible(boolean value) {

    if (value) {
      favView.setVisibility(View.VISIBLE);
    } else {
      favView.setVisibility(View.GONE);
    }

  }

  private void setupHistoryList() {
      fundTransfersRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
          super.onScrolled(recyclerView, dx, dy);
          // RecyclerView also calls onScrolled after a layout pass, so a page too short to fill
          // the screen can start the next request with no gesture. Setting loadingMore first stops
          // repeated callbacks from queueing duplicate pages.
          if (!fundTransfersRecyclerView.canScrollVertically(1) && !endReached
              && !loadingMore) {
            loadingMore = true;
            currentPage++;
            requestHistory(true, currentPage);
          }
        }
      });

    // The first load runs in the foreground with the loading indicator, and the empty message
    // stays hidden until a result decides it.
    endReached = false;
    currentPage = 0;
    emptyLayout.setVisibility(View.GONE);
    requestHistory(false, currentPage);
  }
}
