/*
 * Shows a three-tab screen (earnings, history, friends), each with its own panel and RecyclerView,
 * and fills the lists from background jobs. Tab clicks, swipe-to-refresh and scrolling to the end
 * of a list queue jobs on jobManager. Results come back as EventBus events on the main thread,
 * which fill or append to the adapters, set the per-list ended flags and show the empty layout. A
 * local broadcast receiver shows in-app notification banners and runs push actions. The handlers
 * share selectedTab, loadingMore, the page counters and the ended flags. EventBus is bound in
 * onStart/onStop and the receiver in onViewCreated/onDestroyView.
 */
package app.dialog;

import app.jobs.FetchHistoryJob;
import app.jobs.FriendsJob;
import app.jobs.GetCelebrationJob;
import app.jobs.TransactionHistoryJob;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.EarningsAdapter;
import app.adapters.FriendAdapter2;
import app.adapters.HistoryAdapter;
import app.config.AppConstants;
import app.events.CelebrationLoadedEvent;
import app.events.NamedDataList;
import app.events.NamedSizedList;
import app.events.OfferList;
import notification.NotificationHelper;
import app.model.AccountInfo;
import app.model.Option;
import app.model.PostalAddress;
import app.model.ProfileUpdate;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.activity.UserBlockedActivity;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * preferences, jobManager and the progress, snackbar and maintenance helpers used below are
 * inherited from AppBaseFragment.
 */
public class HistoryFragment extends AppBaseFragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String paramOne;
    private String paramTwo;

    public static final String TAG = "HistoryFragment";

    /**
     * Set to the host activity in onAttach and cleared in onDetach.
     */
    private HistoryFragmentListener listener;

    private RelativeLayout historyTab;
    private RelativeLayout earningsTab;
    private RelativeLayout friendsTab;

    private RelativeLayout earningsPanel;
    private RelativeLayout historyPanel;
    private RelativeLayout friendsPanel;

    private RecyclerView earningsList;
    private RecyclerView historyList;
    private RecyclerView friendsList;

    private AppCompatImageView historyIcon;

    private EarningsAdapter earningsAdapter;
    private FriendAdapter2 friendsAdapter;
    private HistoryAdapter historyAdapter;

    /**
     * 1 = earnings, 2 = history, 3 = friends, as set by onViewCreated and the tab listeners; the
     * result handlers use it to decide whether to show the empty message.
     */
    private int selectedTab;

    /**
     * Reset to 0 on tab switch and on refresh; the scroll listeners increase earningsPage and
     * historyPage by one per next-page request.
     */
    private int earningsPage;
    private int historyPage;
    private int friendsPage;

    private LinearLayout emptyLayout;
    private TextView emptyMessage;
    private SwipeRefreshLayout swipeRefresh;

    private LinearLayout notificationLayout;
    private TextView notificationMessage;

    /**
     * True while a next-page request started by a scroll listener is pending: handlers then append
     * instead of replacing, and every result handler clears it at its end.
     */
    private boolean loadingMore;

    /**
     * Set when a result has fewer than 10 items, is empty or fails; the scroll listeners stop
     * requesting pages once set, and resetLoadState clears them.
     */
    private boolean earningsEnded;
    private boolean historyEnded;
    private boolean friendsEnded;

    /**
     * Compared in onActivityResult to pick out results of requests started with this code.
     */
    private final int requestCode = 36;

    public HistoryFragment() {
        // Required empty public constructor
    }

    /**
     * The banner is only ever shown here, never hidden; with an empty or missing stored message it
     * keeps the GONE state set in onViewCreated.
     */
    private void showNotification() {
        String message = preferences.getString("in_app_notifications", "");
        if (message.length() > 0) {
            notificationMessage.setText(message);
            notificationLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the int "action" extra, defaulting to 0, which falls through to the no-op default
     * branch.
     */
    private void handleAction(Intent intent) {
        int action = 0;

        if (intent.hasExtra("action")) {
            action = intent.getIntExtra("action", 0);
        }

        switch (action) {
            case 1:
                Option jsonString = (Option) intent.getSerializableExtra("push_intent_data");
                String value = jsonString.getValue();
                value.equalsIgnoreCase("add_points_view");
                break;

            case 2:
                PostalAddress bannerObject2 = (PostalAddress) intent.getSerializableExtra("app_campaign");
                break;

            case 3:
                // Action 3 opens UserBlockedActivity and finishes the host activity, so the user
                // cannot return to this screen.
                Intent i = new Intent(getActivity(), UserBlockedActivity.class);
                startActivity(i);
                getActivity().finish();
                break;

            case 6:
                // Action 6 queues a GetCelebrationJob, and only when loading is enabled.
                requestBalance(true);
                break;

            default:
                break;
        }
    }

    /**
     * Shown through the activity's support fragment manager under a fixed tag, so it needs the
     * fragment to be attached.
     */
    public void showIncomeFromFriendsDialog(double amount) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        PointsEarnedDialog pointsEarnedDialog = PointsEarnedDialog.newInstance(amount);
        pointsEarnedDialog.show(fm, "fragment_income_from_friends");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for code 36 trigger a reload: page 0 through fetchFriends, with the
        // progress indicator shown.
        if (requestCode == this.requestCode) {
            fetchFriends(false, 0);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement HistoryFragmentListener fails at once with a
        // RuntimeException.
        if (context instanceof HistoryFragmentListener) {
            listener = (HistoryFragmentListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnEnterPasswordFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; without them both params stay null.
        if (getArguments() != null) {
            paramOne = getArguments().getString(ARG_PARAM1);
            paramTwo = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_history, container, false);
    }

    @Override
    public void onDestroyView() {
        // Unregistering before the views go away keeps a late broadcast from touching emptyLayout
        // after the view is destroyed; it pairs with the registration in onViewCreated.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(pushReceiver);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Handles an OfferList result for the earnings list. With loadingMore false it queues
     * fetchEarnings(0) before processing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMyEarningsWebJobCompletedEvent(OfferList existingOffers) {
        if (loadingMore) {
            hideProgress();
        } else {
            fetchEarnings(0);
        }

        // A null name skips both named branches and is handled as a failure in the final else.
        if (existingOffers.getName() != null && existingOffers.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (existingOffers.getOffers() != null && existingOffers.getOffers().size() > 0) {
                // A short page marks the end, e.g. 7 offers sets earningsEnded so the scroll
                // listener stops; exactly 10 leaves paging open.
                if (existingOffers.getOffers().size() < 10) {
                    earningsEnded = true;
                }

                // A next-page result is appended; a first-page result replaces what the adapter
                // holds.
                if (loadingMore) {
                    earningsAdapter.addItems(existingOffers.getOffers());

                } else {
                    earningsAdapter.setItems(existingOffers.getOffers());
                }
                earningsAdapter.notifyDataSetChanged();

            } else {
                earningsEnded = true;
            }

        } else if (existingOffers.getName() != null && existingOffers.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            openUnderMaintenance();

        } else {
            // A failed earnings result sets earningsEnded, so earnings stop requesting more pages
            // after a failure.
            earningsEnded = true;
            // The empty message is only revealed when the earnings tab is the one in view.
            if (selectedTab == 1) {
                emptyMessage.setText("No Earnings :(");
                revealView(emptyLayout);
            }
        }

        // Cleared on every path so the scroll listener can request again.
        loadingMore = false;
    }

    /**
     * Handles a NamedSizedList result: it always stops the refresh spinner and hides progress
     * first, whatever the outcome.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMyFriendsWebJobCompletedEvent(NamedSizedList existingFriends) {
        swipeRefresh.setRefreshing(false);
        hideProgress();
        if (existingFriends.getName() != null && existingFriends.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (existingFriends.getList() != null && existingFriends.getList().size() > 0) {
                // With fewer than 10 friends the list is marked ended; an empty list keeps the
                // previous adapter in place.
                if (existingFriends.getList().size() < 10) {
                    friendsEnded = true;
                }

                // The friends tab has no paging, so the received list replaces the one shown.
                friendsAdapter = new FriendAdapter2(getContext(), new ArrayList<>(existingFriends.getList()));
                friendsList.setAdapter(friendsAdapter);

            } else {
                friendsEnded = true;
            }
        } else if (existingFriends.getName() != null && existingFriends.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            hideProgress();
            openUnderMaintenance();

        } else {
            friendsEnded = true;
            if (selectedTab == 3) {
                emptyMessage.setText("No Friends :(");
                showSnackbar(friendsTab, "Could not retrieve friends");
                revealView(emptyLayout);
            }
        }

        // On a non-paging result the empty layout is set for whichever tab is selected, from that
        // tab's adapter count, so the shown state matches the visible list.
        if(!loadingMore) {
            if (selectedTab == 1) {
                if (earningsAdapter == null || earningsAdapter.getItemCount() == 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                    emptyMessage.setText("No Earnings :(");
                } else {
                    emptyLayout.setVisibility(View.GONE);
                }
            }

            if (selectedTab == 2) {
                if (historyAdapter == null || historyAdapter.getItemCount() == 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                    emptyMessage.setText("No History :(");
                } else {
                    emptyLayout.setVisibility(View.GONE);
                }
            }

            if (selectedTab == 3) {
                if (friendsAdapter == null || friendsAdapter.getItemCount() == 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                    emptyMessage.setText("No Friends :(");
                } else {
                    emptyLayout.setVisibility(View.GONE);
                }
            }
        }

        // Clears the paging guard on every path.
        loadingMore = false;
    }

    /**
     * Handles a NamedDataList result for the history list, in the same way as the earnings handler
     * but with historyAdapter and historyEnded; with loadingMore false it first queues
     * fetchHistory(0).
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMyReloadsWebJobCompletedEvent(NamedDataList existingTransactions) {
        if (loadingMore) {
            hideProgress();
        } else {
            fetchHistory(0);
        }


        if (existingTransactions.getName() != null && existingTransactions.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (existingTransactions.getEntries() != null && existingTransactions.getEntries().size() > 0) {

                if (existingTransactions.getEntries().size() < 10) {
                    historyEnded = true;
                }

                // Append on a next-page result, replace on a first-page one.
                if (loadingMore) {
                    historyAdapter.addTransactions(existingTransactions.getEntries());
                } else {
                    historyAdapter.setTransactions(existingTransactions.getEntries());
                }

                historyAdapter.notifyDataSetChanged();

            } else {
                historyEnded = true;
            }
        } else if (existingTransactions.getName() != null && existingTransactions.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
            hideProgress();
            openUnderMaintenance();

        } else {
            historyEnded = true;
            // The empty message is only revealed when the history tab is selected.
            if (selectedTab == 2) {
                emptyMessage.setText("No History :(");
                revealView(emptyLayout);
            }
        }

        loadingMore = false;
    }

    /**
     * Only a SUCCESS status does anything. Points above zero show the friends-joined dialog with
     * the balance; otherwise a positive amount alone shows the income dialog. Example: points 0,
     * amount 2.5 gives the income dialog; points 3, amount 0 gives friends-joined with hasBalance
     * false; both zero shows nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRetrieveCelebrationWebJobCompletedEvent(CelebrationLoadedEvent event) {
        if (event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            int invitees = event.getPoints();
            double balance = event.getAmount();
            boolean hasBalance = balance > 0;

            if (invitees > 0) {
                FragmentManager ft = getActivity().getSupportFragmentManager();
                FriendsJoinedDialogFragment dashboardDialogFragment = FriendsJoinedDialogFragment.newInstance(invitees, hasBalance, balance);
                dashboardDialogFragment.show(ft, "fragment_friends_joined");

            } else if (hasBalance) {
                showIncomeFromFriendsDialog(balance);
            }
        }
    }

    /**
     * EventBus throws when this object is already registered; the catch swallows that and any
     * other failure, so onStart never fails here.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable e) {
            // Ignore...
        }
    }

    /**
     * Pairs with onStart, so results posted while the fragment is stopped are not delivered to it.
     */
    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The stored int under this key, default 15, is only passed on to EarningsAdapter.
        int totalPoints = preferences.getInt("SELECTED_LANGUAGE", 15);

        historyTab = view.findViewById(R.id.historyTabRl);
        earningsTab = view.findViewById(R.id.earningsTabRl);
        friendsTab = view.findViewById(R.id.friendsTabRl);

        earningsPanel = view.findViewById(R.id.tab1);
        historyPanel = view.findViewById(R.id.tab2);
        friendsPanel = view.findViewById(R.id.tab3);

        earningsList = view.findViewById(R.id.earningsRv);
        historyList = view.findViewById(R.id.historyRv);
        friendsList = view.findViewById(R.id.friendsRv);

        historyIcon = view.findViewById(R.id.historyIv);

        notificationLayout = view.findViewById(R.id.notification_layout);

        // All three lists use vertical, non-reversed linear layouts.
        earningsList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        friendsList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        historyList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        // The adapters start with empty lists so every RecyclerView has an adapter before the
        // first result arrives.
        earningsAdapter = new EarningsAdapter(getContext(), new ArrayList<>(), totalPoints);
        friendsAdapter = new FriendAdapter2(getContext(), new ArrayList<>());
        historyAdapter = new HistoryAdapter(getContext(), new ArrayList<>());

        earningsPage = 0;
        historyPage = 0;
        friendsPage = 0;

        emptyLayout = view.findViewById(R.id.emptyLl);
        emptyMessage = view.findViewById(R.id.emptyMsgTv);

        swipeRefresh = view.findViewById(R.id.swipe_refresh_layout);

        notificationMessage = view.findViewById(R.id.notification_message_tv);

        // Hidden first, so showNotification only has to reveal the banner when a message is
        // stored.
        notificationLayout.setVisibility(View.GONE);

        earningsList.setAdapter(earningsAdapter);
        friendsList.setAdapter(friendsAdapter);
        historyList.setAdapter(historyAdapter);

        // pushReceiver is registered each time the view is created. It is unregistered in
        // onDestroyView.
        LocalBroadcastManager.getInstance(getActivity()).
                registerReceiver(pushReceiver, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

        // Listeners go on before any request is made; the earnings tab is then selected and its
        // panel and list shown before the first load.
        setupListeners();
        showNotification();
        selectedTab = 1;
        showOnlyPanel(earningsPanel, historyPanel, friendsPanel);
        showOnlyList(earningsList, historyList, friendsList);

        // The initial load queues TransactionHistoryJob for page 0 with the progress indicator
        // shown.
        fetchFriends(false, 0);
    }

    /**
     This interface must be implemented by activities that contain this
     fragment.
     */
    public interface HistoryFragmentListener {
    }

    /**
     * Queues a TransactionHistoryJob for the given page. loading = true skips the progress
     * indicator for refresh and scroll loads, which have their own cue. When loading is disabled
     * it hides progress, stops the refresh spinner and shows a snackbar anchored on the earnings
     * tab.
     */
    private void fetchFriends(boolean loading, int page) {
        if (isLoadingEnabled()) {
            jobManager.addJobInBackground(new TransactionHistoryJob(page));

            if (!loading) {
                showProgress();
            }
        } else {
            hideProgress();
            swipeRefresh.setRefreshing(false);
            showSnackbar(earningsTab, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Queues a FriendsJob with fixed arguments. Progress is shown only when neither the refresh
     * spinner nor the progress indicator is already visible, so two indicators never stack.
     */
    private void fetchHistory(int page) {
        if (isLoadingEnabled()) {
            jobManager.addJobInBackground(new FriendsJob("", "", "0"));

            if (!swipeRefresh.isRefreshing() && !isProgressShowing()) {
                showProgress();
            }
        } else {
            hideProgress();
            showSnackbar(friendsTab, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Queues a FetchHistoryJob for the given page, using the same rule for showing progress as
     * fetchHistory.
     */
    private void fetchEarnings(int page) {
        if (isLoadingEnabled()) {
            jobManager.addJobInBackground(new FetchHistoryJob(page));

            if (!swipeRefresh.isRefreshing() && !isProgressShowing()) {
                showProgress();
            }
        } else {
            hideProgress();
            showSnackbar(historyTab, getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Does nothing at all when loading is disabled: no snackbar and no progress change.
     */
    private void requestBalance(boolean loading) {
        if (isLoadingEnabled()) {
            jobManager.addJobInBackground(new GetCelebrationJob(loading));
        }
    }

    private void showOnlyPanel(RelativeLayout show, RelativeLayout hide1, RelativeLayout hide2) {
        show.setVisibility(View.VISIBLE);
        hide1.setVisibility(View.GONE);
        hide2.setVisibility(View.GONE);
    }

    /**
     * The shown list is revealed with the circular animation; the other two are hidden at once.
     */
    private void showOnlyList(RecyclerView show, RecyclerView hide1, RecyclerView hide2) {
        revealView(show);
        hide1.setVisibility(View.GONE);
        hide2.setVisibility(View.GONE);
    }

    /**
     * Each tab listener sets selectedTab, clears the paging state, hides the empty layout, resets
     * its page, switches the panel and list, and requests page 0. Earnings calls fetchFriends,
     * history calls fetchEarnings and friends calls fetchHistory.
     */
    private void setupListeners() {
        earningsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTab = 1;
                resetLoadState();

                emptyLayout.setVisibility(View.GONE);
                earningsPage = 0;
                showOnlyPanel(earningsPanel, historyPanel, friendsPanel);
                showOnlyList(earningsList, historyList, friendsList);
                fetchFriends(false, 0);
            }
        });

        historyTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTab = 2;
                resetLoadState();

                emptyLayout.setVisibility(View.GONE);
                historyPage = 0;
                loadingMore = false;
                showOnlyPanel(historyPanel, earningsPanel, friendsPanel);
                showOnlyList(historyList, earningsList, friendsList);
                fetchEarnings(0);
            }
        });

        friendsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTab = 3;
                resetLoadState();

                emptyLayout.setVisibility(View.GONE);
                friendsPage = 0;
                showOnlyPanel(friendsPanel, earningsPanel, historyPanel);
                showOnlyList(friendsList, earningsList, historyList);
                fetchHistory(0);
            }
        });

        // Resets all pages and passes loading = true so no progress indicator is shown over the
        // refresh spinner; the spinner is stopped by onMyFriendsWebJobCompletedEvent or by the
        // offline branch of fetchFriends.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadingMore = false;
                earningsPage = 0;
                historyPage = 0;
                friendsPage = 0;

                fetchFriends(true, 0);
            }
        });

        earningsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Load the next page once the end is reached, unless all earnings are loaded or a load is running
                if (!earningsList.canScrollVertically(1)
                        && !earningsEnded
                        && !loadingMore) {
                    // loadingMore is set before the request so later scroll callbacks cannot queue
                    // duplicates. Example: at the end of page 0, earningsPage becomes 1 and
                    // TransactionHistoryJob(1) is queued.
                    loadingMore = true;
                    earningsPage = earningsPage + 1;
                    fetchFriends(true, earningsPage);
                }
            }
        });

        historyList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Load the next page once the end is reached, unless all history is loaded or a load is running
                if (!historyList.canScrollVertically(1)
                        && !historyEnded
                        && !loadingMore) {
                    // Same guard as the earnings list; reaching the end after page 0 queues
                    // FetchHistoryJob(1).
                    loadingMore = true;
                    historyPage = historyPage + 1;
                    fetchEarnings(historyPage);
                }
            }
        });
    }

    /**
     * A ProfileUpdate payload shows a blue banner with its address, and an AccountInfo payload one
     * with its account name; other payload types show nothing. Separately, a PUSH_TYPE of 10,
     * where the default is 0, passes the intent on to handleAction.
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra(AppConstants.PUSH_TYPE, 0);
            if (intent.getExtras() != null && intent.getSerializableExtra("push_intent_data") != null) {
                if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                    ProfileUpdate data = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                    // The banner is anchored on emptyLayout, which must still exist; the receiver
                    // is unregistered in onDestroyView for that reason.
                    NotificationHelper.getInstance().make(emptyLayout, getActivity(), NotificationHelper.TYPE_DEFAULT, data.getAddress(), NotificationHelper.TYPE_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                    AccountInfo data = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                    NotificationHelper.getInstance().make(emptyLayout, getActivity(), NotificationHelper.TYPE_DEFAULT, data.getAccountName(), NotificationHelper.TYPE_DEFAULT);
                    NotificationHelper.getInstance().getView().setBackgroundColor(getResources().getColor(R.color.app_color_blue));
                    NotificationHelper.getInstance().show();
                }
            }

            if (type == 10) {
                handleAction(intent);
            }
        }
    };

    /**
     * Clears the paging guard and all three ended flags so a newly selected tab can page again
     * from the start.
     */
    private void resetLoadState() {
        loadingMore = false;
        earningsEnded = false;
        historyEnded = false;
        friendsEnded = false;
    }

    private void revealView(View rl) {
        final View v = rl;
        rl.post(new Runnable() {
            @TargetApi(21)
            @Override
            public void run() {
                int cx = v.getWidth() / 2;
                int cy = v.getHeight() / 2;
                float finalRadius = (float) Math.hypot(cx, cy);
                Animator anim = ViewAnimationUtils.createCircularReveal(v, cx, cy, 0, finalRadius);

                anim.setDuration(300);
                // The view is made visible before the animation starts so the growing circle is
                // drawn.
                v.setVisibility(View.VISIBLE);
                anim.start();
            }
        });
    }
}
