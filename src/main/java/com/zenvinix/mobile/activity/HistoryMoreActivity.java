/*
 * Shows a fixed list of seven labeled history categories in a vertical RecyclerView, and opens
 * HistoryForTypeActivity for the tapped item, passing it as the "DATA" extra. The screen also
 * hosts a drawer fragment and a placeholder drawer view, whose notification item is rebuilt from a
 * count of entries in a preference string. Local broadcasts carrying a ProfileUpdate or
 * AccountInfo show a blue NotificationHelper message anchored on the list. The broadcast receiver
 * lives from onCreate to onDestroy, while EventBus registration spans onStart to onStop.
 */
package com.zenvinix.mobile.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;

import app.adapters.HistoryMoreAdapter;
import app.config.AppConstants;
import app.callback.DrawerNotificationItem;
import app.dialog.DrawerMenuFragment;
import app.model.AccountInfo;
import app.model.LabeledCode;
import app.model.ProfileUpdate;

import notification.NotificationHelper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

public class HistoryMoreActivity extends BaseActivity implements DrawerMenuFragment.DrawerListener, BaseActivity.TabSelectionListener {
    public static final String TAG = HistoryMoreActivity.class.getSimpleName();
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Created in onCreate with an empty list. The categories are added once at the end of
     * onCreate.
     */
    private HistoryMoreAdapter adapter;
    private RecyclerView earningsList;
    private LinearLayout emptyLayout;
    private TextView emptyMessageView;
    /**
     * Set to true in onCreate once the category list has been added to the adapter.
     */
    private boolean hasLoaded;
    private int selectedIndex;
    private DrawerLayout drawerLayout;
    private PlaceHolderView drawerPlaceHolderView;
    private DrawerMenuFragment drawerMenuFragment;


    /**
     * Handles local broadcasts whose action is NOTIFICATED_RECIEVED. A message is shown only when
     * the extras exist and "push_intent_data" is a ProfileUpdate or an AccountInfo. Any other
     * type, or a missing extra, is ignored.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            Bundle extras = intent.getExtras();
            if (extras != null && intent.getSerializableExtra("push_intent_data") != null) {
                // A ProfileUpdate shows its address text.
                if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                    ProfileUpdate update = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper instance = NotificationHelper.getInstance();
                    RecyclerView recyclerView = HistoryMoreActivity.this.earningsList;
                    HistoryMoreActivity activity = HistoryMoreActivity.this;
                    int type = NotificationHelper.TYPE_DEFAULT;
                    String address = update.getAddress();
                    int duration = NotificationHelper.DURATION_DEFAULT;
                    // The message is anchored on the list with the default type and duration. The
                    // recolor comes between make and show, so this message appears with the blue
                    // background.
                    instance.make(recyclerView, activity, type, address, duration);
                    NotificationHelper.getInstance().getView().setBackgroundColor(HistoryMoreActivity.this.getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                    AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper instance = NotificationHelper.getInstance();
                    RecyclerView recyclerView = HistoryMoreActivity.this.earningsList;
                    HistoryMoreActivity activity = HistoryMoreActivity.this;
                    int type = NotificationHelper.TYPE_DEFAULT;
                    String accountName = accountInfo.getAccountName();
                    int duration = NotificationHelper.DURATION_DEFAULT;
                    instance.make(recyclerView, activity, type, accountName, duration);
                    NotificationHelper.getInstance().getView().setBackgroundColor(HistoryMoreActivity.this.getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                }
            }
        }
    };

    @Override
    public void onDrawerClicked() {
        // The drawer opens from the right edge.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onNotificationsUpdated() {
        // Stored notifications are separated by newline, space, newline, so the count is the
        // number of segments. For example, "a\n \nb" gives 2. The length check matters because
        // splitting an empty string yields one empty element, which would otherwise count as 1.
        String notifications = preferences.getString("in_app_notifications", "");
        int count = 0;
        if (notifications.length() > 0) {
            count = notifications.split("\n \n").length;
        }
        // The entry at DRAWER_NOTIFICATION_POSITION is removed and added again so the drawer shows
        // the new count. Nothing happens if the drawer view is not yet bound.
        if (drawerPlaceHolderView != null) {
            drawerPlaceHolderView.removeView(AppConstants.DRAWER_NOTIFICATION_POSITION);
            drawerPlaceHolderView.addView(AppConstants.DRAWER_NOTIFICATION_POSITION, new DrawerNotificationItem(this, 8, this, count));
        }
    }

    /**
     * Only when addToBackStack is true is the transaction put on the back stack, under tag. Any exception is
     * printed and swallowed, so the activity keeps running without the fragment.
     */
    private void replaceFragment(Fragment fragment, int containerId, boolean addToBackStack, String tag) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(containerId, fragment);
            if (addToBackStack) {
                transaction.addToBackStack(tag);
            }
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called in onCreate before the items are added, because this screen always fills the list
     * with seven entries.
     */
    private void hideEmptyView() {
        emptyLayout.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Closes the activity directly instead of the default back handling, so no fragment
        // back-stack entries are popped first.
        finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.history_more_activity);
        // Language index from preferences, defaulting to 15. It is passed to the adapter.
        int i = preferences.getInt("SELECTED_LANGUAGE", 15);
        emptyMessageView = findViewById(R.id.emptyMsgTv);
        emptyLayout = findViewById(R.id.emptyLl);
        earningsList = findViewById(R.id.earningsRv);
        drawerPlaceHolderView = findViewById(R.id.drawerView);
        drawerLayout = findViewById(R.id.drawerLayout);

        drawerMenuFragment = DrawerMenuFragment.newInstance(true, false, false);
        // The drawer fragment goes into container_view without a back-stack entry, because z is
        // false.
        replaceFragment(drawerMenuFragment, R.id.container_view, false, "drawer_menu_fragment");
        setupNavigationDrawer(drawerPlaceHolderView, drawerLayout);

        earningsList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // Raw ArrayList that starts empty. The items arrive through addItems further down.
        HistoryMoreAdapter historyAdapter = new HistoryMoreAdapter(this, new ArrayList(), i);
        adapter = historyAdapter;
        selectedIndex = 0;
        // A tap sends the tapped LabeledCode under the "DATA" extra, for HistoryForTypeActivity to
        // read.
        historyAdapter.setListener(new HistoryMoreAdapter.HistoryMoreListener() {

            @Override
            public void onHistoryClick(LabeledCode labeledCode) {
                Intent intent = new Intent(HistoryMoreActivity.this, HistoryForTypeActivity.class);
                intent.putExtra("DATA", labeledCode);
                startActivity(intent);
            }
        });
        earningsList.setAdapter(adapter);
        hideEmptyView();
        // Registered here and unregistered in onDestroy, so broadcasts reach this screen for its
        // whole lifetime, even while it is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));
        // Each entry gets a label string, a second argument running 1 to 7 in list order, and a
        // numeric code.
        ArrayList arrayList = new ArrayList();
        arrayList.add(new LabeledCode(getString(R.string.reload), 1, AppConstants.RELOAD_CODE));
        arrayList.add(new LabeledCode(getString(R.string.bills), 2, 2));
        arrayList.add(new LabeledCode(getString(R.string.qr), 3, 134));
        arrayList.add(new LabeledCode(getString(R.string.personal_accident_insurance), 4, 113));
        arrayList.add(new LabeledCode(getString(R.string.rider_settlements), 5, 153));
        arrayList.add(new LabeledCode(getString(R.string.insurance_premiums_default), 6, 154));
        arrayList.add(new LabeledCode(getString(R.string.credit_card_settlements), 7, Integer.parseInt("152")));
        // notifyDataSetChanged runs after addItems so the RecyclerView redraws with all seven
        // entries.
        adapter.addItems(arrayList);
        hasLoaded = true;
        adapter.notifyDataSetChanged();
    }

    /**
     * The callback is empty, so tab selection changes have no effect on this screen.
     */
    @Override
    public void setTabSelected(boolean selected) {
    }

    /**
     * Behaves the same as the hardware back press and closes the activity.
     */
    @Override
    public void onBackClicked() {
        finish();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any Throwable from registering is swallowed, so the screen still opens if EventBus
        // rejects this subscriber.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable unused) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so events are delivered only between onStart and
        // onStop.
        EventBus.getDefault().unregister(this);
    }
}
