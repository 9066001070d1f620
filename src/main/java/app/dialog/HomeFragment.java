package app.dialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mindorks.placeholderview.PlaceHolderView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.activity.BaseActivity;
import com.zenvinix.mobile.activity.AllLoansActivity;
import com.zenvinix.mobile.activity.BillsActivity;
import com.zenvinix.mobile.activity.CharitiesActivity;
import com.zenvinix.mobile.activity.ClassifiedsLandingScreenActivity;
import com.zenvinix.mobile.activity.EChannellingMainActivity;
import com.zenvinix.mobile.activity.EWALandingActivity;
import com.zenvinix.mobile.activity.ForeignFundTransferLandingActivity;
import com.zenvinix.mobile.activity.FundTransferOptionsActivity;
import com.zenvinix.mobile.activity.InsurancePaymentActivity;
import com.zenvinix.mobile.activity.InviteAndEarnActivity;
import com.zenvinix.mobile.activity.ManagePaymentMethodsActivity;
import com.zenvinix.mobile.activity.MarketplaceLandingScreenActivity;
import com.zenvinix.mobile.activity.NewHistoryActivity;
import com.zenvinix.mobile.activity.NewTopUpActivity;
import com.zenvinix.mobile.activity.PayLinkActivity;
import com.zenvinix.mobile.activity.QRCameraActivity;
import com.zenvinix.mobile.activity.SendMoneyMainActivity;
import com.zenvinix.mobile.activity.SettleCreditCardActivity;
import com.zenvinix.mobile.activity.VoucherReloadActivity;
import com.zenvinix.mobile.activity.pharmacy.MedicineSearchRequestActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;

import app.adapters.DashboardMenuAdapter;
import app.adapters.RecentAdapter;
import app.config.AppConstants;
import app.events.CouponHolder;
import app.events.KeyJsonPair;
import app.events.NamedEntryGroup;
import app.events.NamedRecordList2;
import app.events.RecentResultEvent;
import app.events.SlotGroup;
import app.jobs.ClearRecentDashboardJob;
import app.jobs.DashboardRecentJob;
import app.jobs.GetDashboardNotificationsJob;
import app.jobs.PendingRatingsJob;
import app.jobs.WalletBalanceJob;
import app.model.Announcement;
import app.model.FeatureFlag;
import app.model.Notification;
import app.model.TransactionRecord;

/**
 * The dashboard's home screen: balances, the menu tiles the server lists in
 * dashboardMenuItemList, the recent payments, the latest notification and the side drawer. The host
 * must implement BalanceListener.
 */
public class HomeFragment extends AppBaseFragment implements DashboardMenuAdapter.MenuClickListener,
        RecentAdapter.OnRecentActionListener {
    private static final String ARG_FRESH_USER = "is_fresh_user";
    public static final String TAG = "HomeFragment";

    /** Set by the host before loadBalances when the balances must be fetched again. */
    public boolean forceRefresh;
    /** Starts the payment flow; the host clicks it again when a payment asks to be repeated. */
    public View newPayButton;

    private boolean freshUser;
    private BalanceListener listener;
    private DrawerLayout drawerLayout;
    private SwipeRefreshLayout swipeRefresh;
    private TextView balanceView;
    private TextView pointsView;
    private TextView notificationView;
    private View clearRecentView;
    private DashboardMenuAdapter menuAdapter;
    private RecentAdapter recentAdapter;

    public interface BalanceListener {
        void onBalanceChanged();
    }

    public HomeFragment() {
        // Required empty public constructor
    }

    public static HomeFragment newInstance(boolean freshUser) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_FRESH_USER, freshUser);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BalanceListener) {
            listener = (BalanceListener) context;
        } else {
            throw new RuntimeException(context + " must implement BalanceListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            freshUser = getArguments().getBoolean(ARG_FRESH_USER);
        }
        // A fresh user has no cached balances yet.
        forceRefresh = freshUser;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        drawerLayout = view.findViewById(R.id.home_drawer_layout);
        swipeRefresh = view.findViewById(R.id.home_swipe_refresh);
        balanceView = view.findViewById(R.id.home_balance_tv);
        pointsView = view.findViewById(R.id.home_points_tv);
        notificationView = view.findViewById(R.id.home_notification_tv);
        clearRecentView = view.findViewById(R.id.home_clear_recent);
        newPayButton = view.findViewById(R.id.home_pay_button);

        ((BaseActivity) getActivity()).setupNavigationDrawer((PlaceHolderView) view.findViewById(R.id.home_drawer_view), drawerLayout);
        view.findViewById(R.id.home_menu_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(view.findViewById(R.id.home_drawer_view));
            }
        });

        newPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started through the host so its onActivityResult sees PAY_REQUEST_CODE.
                Intent intent = new Intent(getActivity(), NewTopUpActivity.class);
                getActivity().startActivityForResult(intent, AppConstants.PAY_REQUEST_CODE);
            }
        });

        menuAdapter = new DashboardMenuAdapter(getActivity());
        menuAdapter.setListener(this);
        RecyclerView menuList = view.findViewById(R.id.home_menu_list);
        menuList.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        menuList.setAdapter(menuAdapter);

        recentAdapter = new RecentAdapter(getActivity(), new ArrayList<TransactionRecord>());
        recentAdapter.setListener(this);
        RecyclerView recentList = view.findViewById(R.id.home_recent_list);
        recentList.setLayoutManager(new LinearLayoutManager(getActivity()));
        recentList.setAdapter(recentAdapter);

        clearRecentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRemoveRequested();
            }
        });
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                forceRefresh = true;
                loadBalances();
                refreshAll();
                loadRecentActivities(false);
            }
        });

        showBalances();
        loadBalances();
        refreshAll();
        loadRecentActivities(true);
        showPendingRating();
        showSurpriseCashback();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
    }

    /** Shows the stored balances, then asks the server for new ones when none are stored or forceRefresh is set. */
    public void loadBalances() {
        showBalances();
        if (forceRefresh || preferences.getString("wallet_balance", "").length() == 0) {
            forceRefresh = false;
            jobManager.addJobInBackground(new WalletBalanceJob());
        }
    }

    /** Rebuilds the menu tiles from the stored list and fetches the newest notifications. */
    public void refreshAll() {
        if (menuAdapter != null) {
            menuAdapter.replaceItems(readMenuItems());
        }
        jobManager.addJobInBackground(new GetDashboardNotificationsJob(0));
    }

    public void loadRecentActivities(boolean showLoading) {
        if (showLoading && isLoadingEnabled()) {
            showProgress();
        }
        jobManager.addJobInBackground(new DashboardRecentJob());
    }

    /** Asks for the payments still waiting for a rating; the first one is offered in RatePaymentDialog. */
    public void showPendingRating() {
        jobManager.addJobInBackground(new PendingRatingsJob());
    }

    /** The recent list was cleared on the server; load it again. */
    public void handleRecentResult(RecentResultEvent event) {
        loadRecentActivities(false);
    }

    /** The balances are stored in cents and shown as the payment screens show them: "LKR 12.50". */
    private void showBalances() {
        if (balanceView == null) return;
        balanceView.setText(String.format(Locale.ENGLISH, getString(R.string.lkr) + " %.2f",
                Double.parseDouble(preferences.getString(AppConstants.REFUNDED_MONEY_BALANCE, "0")) / 100));
        pointsView.setText(String.format(Locale.ENGLISH, getString(R.string.lkr) + " %.2f",
                Double.parseDouble(preferences.getString(AppConstants.PAYMASTER_POINTS_BALANCE, "0")) / 100));
    }

    /** The surprise cashbacks the payment results saved are offered together; the dialog clears them. */
    private void showSurpriseCashback() {
        try {
            JSONArray saved = new JSONArray(preferences.getString(AppConstants.SAVED_SURPRISE_CASHBACKS, "[]"));
            double points = 0;
            for (int i = 0; i < saved.length(); i++) {
                points += saved.getDouble(i);
            }
            if (points > 0) {
                SurpriseCashbackDialog.newInstance((int) points).show(getActivity().getSupportFragmentManager(), "fragment_surprise_cashback");
            }
        } catch (Exception e) {
            Log.e(TAG, "SAVED_SURPRISE_CASHBACKS", e);
        }
    }

    private List<FeatureFlag> readMenuItems() {
        List<FeatureFlag> items = new ArrayList<>();
        String stored = preferences.getString(AppConstants.dashboardMenuItemList, "");
        try {
            if (stored.length() > 0) {
                JSONArray array = new JSONArray(stored);
                for (int i = 0; i < array.length(); i++) {
                    FeatureFlag item = new FeatureFlag().fromJson(array.getJSONObject(i));
                    if (item.getId() != 12 || preferences.getInt(AppConstants.ewaCompanyId, 0) != 0) items.add(item);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "dashboardMenuItemList", e);
        }
        return items;
    }

    @Override
    public void onMenuItemClick(FeatureFlag item) {
        Class<?> screen = screenForMenuItem(item.getId());
        if (screen == null) return;
        try {
            startActivity(new Intent(getActivity(), screen));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No screen " + screen, e);
        }
    }

    /** The screen each AppConstants.MENU_ITEM_* tile opens, by its label. */
    private static Class<?> screenForMenuItem(int id) {
        switch (id) {
            case 0: return NewTopUpActivity.class;
            case 1: return BillsActivity.class;
            case 2: return FundTransferOptionsActivity.class;
            case 3: return AllLoansActivity.class;
            case 4: return InsurancePaymentActivity.class;
            case 5: return EChannellingMainActivity.class;
            case 6: return QRCameraActivity.class;
            case 9: return CharitiesActivity.class;
            case 10: return MarketplaceLandingScreenActivity.class;
            case 11: return ClassifiedsLandingScreenActivity.class;
            case 12: return EWALandingActivity.class;
            case 13: return ManagePaymentMethodsActivity.class;
            case 17: return VoucherReloadActivity.class;
            case 52: return MedicineSearchRequestActivity.class;
            case 53: return ForeignFundTransferLandingActivity.class;
            case 54: return PayLinkActivity.class;
            case 55: return SettleCreditCardActivity.class;
            case 57: return SendMoneyMainActivity.class;
            case 58: return InviteAndEarnActivity.class;
            default: return null;
        }
    }

    @Override
    public void onItemClicked(TransactionRecord item) {
        startActivity(new Intent(getActivity(), NewHistoryActivity.class));
    }

    @Override
    public void onRemoveRequested() {
        jobManager.addJobInBackground(new ClearRecentDashboardJob());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWalletBalanceEvent(CouponHolder event) {
        // WalletBalanceJob stores the balances before it posts.
        showBalances();
        if (listener != null) {
            listener.onBalanceChanged();
        }
    }

    /** PushTokenJob stores the profile's dashboardMenuItemList; the tiles follow it. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPushTokenUpdated(KeyJsonPair event) {
        if (menuAdapter != null) {
            menuAdapter.replaceItems(readMenuItems());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDashboardRecentEvent(NamedEntryGroup event) {
        hideProgress();
        swipeRefresh.setRefreshing(false);
        List<TransactionRecord> entries = event.getEntries();
        boolean empty = entries == null || entries.isEmpty();
        recentAdapter.setItems(empty ? new ArrayList<TransactionRecord>() : entries);
        clearRecentView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDashboardNotificationsEvent(NamedRecordList2 event) {
        ArrayList<Notification> records = event.getRecords();
        if (records != null && !records.isEmpty()) {
            notificationView.setText(records.get(0).getTitleEnglish());
            notificationView.setVisibility(View.VISIBLE);
        } else {
            notificationView.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPendingRatingsEvent(SlotGroup event) {
        ArrayList<Announcement> pending = event.getSlots();
        if (pending == null || pending.isEmpty() || !isAdded()) return;
        Announcement payment = pending.get(0);
        int language = preferences.getInt("SELECTED_LANGUAGE", 15);
        RatePaymentDialog.newInstance(payment.getId(), payment.getTitle(language), payment.getDescription(language))
                .show(getActivity().getSupportFragmentManager(), "fragment_rate_payment");
    }
}
