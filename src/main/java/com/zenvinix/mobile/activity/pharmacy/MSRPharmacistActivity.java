/*
 * Shows a pharmacist's paged list of pharmacy requests, with an optional code search and a switch
 * for online status. fetchPharmacyRequests hands a PharmacyRequestSearchJob to jobManager, and
 * onGetAllPharmacyRequest fills the adapter when a PharmacyRequestsEvent arrives. The fields
 * currentPage, isLastPage and isNewSearch carry the paging state between the search action, the
 * scroll listener and that handler. A switch change sends an UpdateOnlineStatusJob, and the
 * CodedCount handler either saves the new status or puts the switch back. Returning from the
 * details screen or getting a local notification broadcast reloads the list from page zero.
 */
package com.zenvinix.mobile.activity.pharmacy;

import app.jobs.UpdateOnlineStatusJob;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.jobs2.PharmacyRequestSearchJob;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.activity.BaseActivity;
import com.zenvinix.mobile.activity.DashboardActivity;
import com.zenvinix.mobile.custom.CustomFontEditText;

import java.util.ArrayList;

import app.events.CodedCount;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.model.AccountInfo;
import app.model.ProfileUpdate;

import models.MedSearch;

import app.config.AppConstants;
import app.medicine.data.PharmacyRequestsEvent;
import notification.NotificationHelper;
import id.MsrpRecentRequestAdapter;

/**
 * Activity used for displaying pharmacist search.
 */

public class MSRPharmacistActivity extends BaseActivity {

    private static final String TAG = MSRPharmacistActivity.class.getSimpleName();


    private RelativeLayout searchBar;
    private LinearLayout searchUnderline;
    private LinearLayout searchCloseButton;
    private LinearLayout searchIconButton;
    private CustomFontEditText searchEditText;
    RecyclerView recentRequestsView;
    TextView emptyMessageView;
    MsrpRecentRequestAdapter requestAdapter;
    private Switch onlineSwitch;
    /**
     * Set to true only while the CodedCount failure handler puts the switch back, so that the
     * switch listener skips sending a new status update for that change.
     */
    private boolean isUpdatingStatus = false;
    /**
     * Zero-based page sent with each search job; scrolling to the end raises it by one, and a new
     * search resets it to zero.
     */
    private int currentPage = 0;
    /**
     * Set when a page comes back with fewer than 10 requests, which stops the scroll listener from
     * asking for more; the search action and each reload from page zero clear it again.
     */
    private boolean isLastPage = false;
    /**
     * True makes the next response replace the adapter contents; false makes it append. The
     * response handler sets it to false after every event.
     */
    private boolean isNewSearch = true;

    private LinearLayout backButton;

    /**
     * Sends the current query text and currentPage. The loading indicator shown here is hidden
     * again by onGetAllPharmacyRequest.
     */
    private void fetchPharmacyRequests() {
        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new PharmacyRequestSearchJob(searchEditText.getText().toString(), currentPage));
        } else {
            hideLoading();
        }
    }

    /**
     * Closing the bar also clears the query text, so the next fetch runs with an empty query.
     */
    private void toggleSearchBar(boolean show){
        if(show){
            searchBar.setVisibility(View.VISIBLE);
            searchUnderline.setVisibility(View.VISIBLE);
            searchEditText.requestFocus();
            showSoftKeyboard(this, searchEditText);
        }else{
            searchEditText.setText("");
            searchBar.setVisibility(View.GONE);
            searchUnderline.setVisibility(View.GONE);
            hideKeyboardFromFocus(this);
        }
    }

    /**
     * The status is 1 for online and 0 for offline. Without network nothing is sent, and the
     * switch keeps the state it was just given.
     */
    private void sendOnlineStatusUpdate(int status){
        if(requiresNetwork()){
            showLoading();
            jobManager.addJobInBackground(new UpdateOnlineStatusJob(status));
        }else{
            showSnackbar(backButton, getResources().getString(R.string.no_internet_connetion));
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores requestCode and resultCode, so any return from an activity started for a result
        // empties the list and reloads page zero.
        isLastPage = false;
        isNewSearch = true;
        currentPage = 0;
        requestAdapter.setRequests(new ArrayList<>());
        fetchPharmacyRequests();
    }

    @Override
    public void onBackPressed() {
        // Only a true fromSplash extra starts DashboardActivity, with CLEAR_TOP, before this
        // activity finishes; otherwise it just finishes.
        if (getIntent().hasExtra("fromSplash") && getIntent().getBooleanExtra("fromSplash", false)) {
            Intent intent = new Intent(this, DashboardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msr_pharmacist);

        // Registered before the views are looked up; its onReceive uses requestAdapter and
        // recentRequestsView, which are assigned later in this method.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver,
                new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));

        searchBar = findViewById(R.id.rlSearchBar);
        searchCloseButton = findViewById(R.id.llSearchClose);
        searchUnderline = findViewById(R.id.llSearchUnderline);
        searchIconButton = findViewById(R.id.llSearchIcon);
        searchEditText = findViewById(R.id.actvSearch);

        // Empty source means a deletion, which always passes. Any other inserted chunk must
        // consist entirely of digits or uppercase ASCII letters, or it is dropped whole. For
        // example, typing "a" inserts nothing, and pasting "AB1c" inserts nothing, because matches
        // tests the whole chunk.
        InputFilter alphaFilter = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (source.equals("")) { // for backspace
                    return source;
                }
                if (source.toString().matches("[0-9A-Z]+")) {
                    return source;
                }
                return "";
            }
        };

        searchEditText.setFilters(new InputFilter[]{alphaFilter});

        recentRequestsView = findViewById(R.id.rvRecentRequest);
        emptyMessageView = findViewById(R.id.tvEmptyFavMessage);
        onlineSwitch = findViewById(R.id.switchOnlineStatus);
        // Sets the starting switch state and label from the last status saved by the CodedCount
        // handler; false is used when nothing is saved yet.
        if (preferences.getBoolean(AppConstants.USER_JOB_ONLINE_STATUS, false)) {
            onlineSwitch.setChecked(true);
            onlineSwitch.setText(getString(R.string.online));
            onlineSwitch.setTextColor(getResources().getColor(R.color.colorVerifiedGreen));
        } else {
            onlineSwitch.setChecked(false);
            onlineSwitch.setText(getString(R.string.offline));
            onlineSwitch.setTextColor(getResources().getColor(R.color.colorPrimaryTextLightGray));
        }
        // The label and colour change at once, before the server answers. A failure later restores
        // both from the saved preference.
        onlineSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    if (isUpdatingStatus) {// switch is being reset after a failed update - ignore
                        return;
                    }
                    sendOnlineStatusUpdate(1);
                    onlineSwitch.setText(getString(R.string.online));
                    onlineSwitch.setTextColor(getResources().getColor(R.color.colorVerifiedGreen));
                } else {
                    if (isUpdatingStatus) {// switch is being reset after a failed update - ignore
                        return;
                    }
                    sendOnlineStatusUpdate(0);
                    onlineSwitch.setText(getString(R.string.offline));
                    onlineSwitch.setTextColor(getResources().getColor(R.color.colorPrimaryTextLightGray));
                }
            }
        });
        backButton = findViewById(R.id.backLl);
        backButton.setEnabled(true);
        backButton.setOnClickListener(view -> {
            onBackPressed();
        });
        searchIconButton.setOnClickListener(view -> {
            toggleSearchBar(true);
        });
        searchCloseButton.setOnClickListener(view -> {
            toggleSearchBar(false);
            isLastPage = false;
            currentPage = 0;
            isNewSearch = true;
            fetchPharmacyRequests();
        });
        // Only the IME search action starts a new search from page zero; returning false leaves
        // the default editor handling in place.
        searchEditText.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            switch (actionId) {
                case EditorInfo.IME_ACTION_SEARCH:
                    isLastPage = false;
                    currentPage = 0;
                    isNewSearch = true;
                    fetchPharmacyRequests();
                    break;
                default:
                    break;
            }
            return false;
        });

        recentRequestsView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(1) being false means the list is at its bottom. For example,
                // after page 0 brings 10 requests and the user reaches the end, currentPage
                // becomes 1, isNewSearch becomes false, and the results are appended. An empty
                // adapter never pages.
                if ((!recentRequestsView.canScrollVertically(1)) && (!isLastPage)) {
                    if (requestAdapter.getItemCount() > 0) {
                        currentPage = currentPage + 1;
                        isNewSearch = false;
                        fetchPharmacyRequests();
                    }
                }
            }
        });

        recentRequestsView.setLayoutManager(new LinearLayoutManager(this));
        requestAdapter = new MsrpRecentRequestAdapter(this);
        recentRequestsView.setAdapter(requestAdapter);
        requestAdapter.setListener(new MsrpRecentRequestAdapter.OnRequestClickListener() {
            @Override
            public void onRequestClick(MedSearch.PharmacyRequest pharmacyRequest) {
                // A request status of 1 opens the details screen without the hasResponded flag;
                // any other status adds hasResponded true. Both use request code 3001, so coming
                // back triggers the reload in onActivityResult.
                if (pharmacyRequest.getStatus() == 1) {
                    startActivityForResult(new Intent(MSRPharmacistActivity.this, MSRPharmacistDetailsActivity.class).putExtra
                            ("JsonData", pharmacyRequest), 3001);
                } else {
                    Intent intent = new Intent(MSRPharmacistActivity.this, MSRPharmacistDetailsActivity.class);
                    intent.putExtra("JsonData", pharmacyRequest);
                    intent.putExtra("hasResponded", true);
                    startActivityForResult(intent, 3001);
                }

            }
        });
        // Hides the search bar and clears the query before the first fetch, so page zero is loaded
        // with an empty query.
        toggleSearchBar(false);
        isNewSearch = true;
        currentPage = 0;
        fetchPharmacyRequests();
    }

    @Override
    protected void onDestroy() {
        // Undoes the receiver registration from onCreate and the EventBus registration from
        // onStart.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetAllPharmacyRequest(PharmacyRequestsEvent event) {
        hideLoading();
        // The status is compared with AppConstants.SUCCESS ignoring case. A null request list
        // leaves the adapter unchanged, but isNewSearch is still cleared below.
        if (event.getLabel().equalsIgnoreCase(AppConstants.SUCCESS) && (event.getEntry() != null)) {
            recentRequestsView.setVisibility(View.VISIBLE);
            emptyMessageView.setVisibility(View.GONE);
            MedSearch medSearch = event.getEntry();
            if (medSearch.getRequests() != null) {
                // A page of fewer than 10 requests is taken to be the last. For example, 7 results
                // set isLastPage, and later scrolling fetches nothing more.
                if (medSearch.getRequests().size() < 10) {
                    isLastPage = true;
                }
                if (!isNewSearch) {
                    requestAdapter.addRequests(medSearch.getRequests());
                } else {
                    requestAdapter.setRequests(medSearch.getRequests());
                }
                requestAdapter.notifyDataSetChanged();
            }
        } else {
            // On failure the list is hidden and the empty message is shown; the success path
            // shows them the other way round.
            recentRequestsView.setVisibility(View.GONE);
            emptyMessageView.setVisibility(View.VISIBLE);
        }
        isNewSearch = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostPharmacyUpdateOnlineStatusWebJobCompletedEvent(CodedCount event) {
        hideLoading();
        if (event.getCode().equalsIgnoreCase(AppConstants.SUCCESS)) {
            // The saved flag follows the status carried in the event, with 1 meaning online;
            // commit writes the preference synchronously.
            boolean online = event.getCount() == 1;
            preferencesEditor.putBoolean(AppConstants.USER_JOB_ONLINE_STATUS, online);
            preferencesEditor.commit();
        } else {
            // The flag stays set around the setChecked calls so that the listener skips the change
            // these calls cause, instead of sending another update.
            isUpdatingStatus = true;
            if (preferences.getBoolean(AppConstants.USER_JOB_ONLINE_STATUS, false)) {
                onlineSwitch.setChecked(true);
                onlineSwitch.setText(getString(R.string.online));
                onlineSwitch.setTextColor(getResources().getColor(R.color.colorVerifiedGreen));
            } else {
                onlineSwitch.setChecked(false);
                onlineSwitch.setText(getString(R.string.offline));
                onlineSwitch.setTextColor(getResources().getColor(R.color.colorPrimaryTextLightGray));
            }
            isUpdatingStatus = false;
            // Falls back to the default error text when the message is null, empty, or the literal
            // word null in any case.
            String errorMessage = (event.getLabel() == null || event.getLabel().equalsIgnoreCase("") || event.getLabel().equalsIgnoreCase("null")) ? getString(R.string.default_error_message) : event.getLabel();
            showErrorDialog(MSRPharmacistActivity.this, "", errorMessage, getString(R.string.ok), "", null, Boolean.FALSE, 0, false, 0L, false);
        }
    }

    /**
     * Reacts to the NOTIFICATED_RECIEVED local broadcast. A ProfileUpdate or AccountInfo payload
     * shows its message as a blue NotificationHelper banner over the list; other payloads show
     * nothing.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null) {
                if (intent.getSerializableExtra("push_intent_data") != null) {
                    if (intent.getSerializableExtra("push_intent_data") instanceof ProfileUpdate) {
                        ProfileUpdate extra = (ProfileUpdate) intent.getSerializableExtra("push_intent_data");
                        NotificationHelper.getInstance();
                        NotificationHelper.make(recentRequestsView, MSRPharmacistActivity.this, NotificationHelper.DURATION_DEFAULT, extra.getMessage(), NotificationHelper.TYPE_DEFAULT);
                        NotificationHelper.getInstance().getView().setBackgroundColor(MSRPharmacistActivity.this.getResources().getColor(R.color.app_color_blue));
                        NotificationHelper.getInstance().show();
                    } else if (intent.getSerializableExtra("push_intent_data") instanceof AccountInfo) {
                        AccountInfo extra = (AccountInfo) intent.getSerializableExtra("push_intent_data");
                        NotificationHelper.getInstance();
                        NotificationHelper.make(recentRequestsView, MSRPharmacistActivity.this, NotificationHelper.DURATION_DEFAULT, extra.getMessage(), NotificationHelper.TYPE_DEFAULT);
                        NotificationHelper.getInstance().getView().setBackgroundColor(MSRPharmacistActivity.this.getResources().getColor(R.color.app_color_blue));
                        NotificationHelper.getInstance().show();
                    }
                }
            }
            // Runs for every broadcast, whatever its payload: it empties the adapter and reloads
            // from page zero.
            isLastPage = false;
            isNewSearch = true;
            currentPage = 0;
            requestAdapter.setRequests(new ArrayList<>());
            fetchPharmacyRequests();
        }

    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // EventBus throws if the same subscriber is registered twice. Swallowing every
            // Throwable keeps a repeated onStart from crashing while the activity is still
            // registered.
            EventBus.getDefault().register(this);
        } catch (Throwable t) {
        }
    }

}
