/*
 * Lists the pharmacies that answered one medicine search request, loaded page by page as the user
 * scrolls to the end of the list. Each page is fetched by a background job keyed by the PostId
 * extra and comes back as an ArrayResult through EventBus. The fields firstPage, pageNumber,
 * pageLoading and lastPageReached coordinate the scroll listener with that subscriber. Rows open a
 * details screen, call the pharmacy once the CALL_PHONE permission is granted, or show the
 * location in Google Maps. The got-meds button closes the screen with RESULT_OK when its job
 * succeeds.
 */
package com.zenvinix.mobile.activity.pharmacy;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import id.RecentRequestResultAdapter;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.activity.BaseActivity;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.config.AppConstants;

import app.jobs2.MedSearchRequestJob;
import app.jobs2.SearchMedicineJob;

import app.medicine.data.StatusResult;
import app.medicine.data.ArrayResult;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class MedicineSearchRequestResultActivity extends BaseActivity {

    private static final String TAG = "MedicineSearchRequestResultActivity";


    private LinearLayout backLayout;
    RecyclerView resultsRecyclerView;
    RecentRequestResultAdapter resultsAdapter;

    private CustomFontTextView noDataText;
    private CustomFontButton gotMedsButton;

    /**
     * Identifies the request whose responses are paged, read from the PostId extra.
     */
    String postId;

    /**
     * Request code matched in onRequestPermissionsResult to resume a call that was waiting for the
     * permission.
     */
    int callPermissionRequestCode = 101;


    /**
     * firstPage decides whether a page replaces or extends the adapter's rows. pageLoading blocks
     * a second request while one is pending. lastPageReached stops paging after a short page.
     */
    private boolean firstPage = true;
    private int pageNumber = 0;
    private boolean lastPageReached = false;
    private boolean pageLoading = false;

    /**
     * Sent by the got-meds button. It is 0 when the med_search_request_id extra is absent.
     */
    private int searchRequestId = 0;

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medicine_search_request_result);

        resultsRecyclerView = findViewById(R.id.rvRespondedPharmacy);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(MedicineSearchRequestResultActivity.this);
        resultsRecyclerView.setLayoutManager(linearLayoutManager);

        postId = getIntent().getStringExtra("PostId");
        searchRequestId = getIntent().getIntExtra("med_search_request_id", 0);

        backLayout = findViewById(R.id.backLl);
        noDataText = findViewById(R.id.tvNoData);
        gotMedsButton = findViewById(R.id.btnGotMeds);

        gotMedsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                // "Got meds" marks the search request as done; the outcome comes back as
                // StatusResult.
                jobManager.addJobInBackground(new SearchMedicineJob(searchRequestId + ""));
            }
        });

        resultsAdapter = new RecentRequestResultAdapter(MedicineSearchRequestResultActivity.this);
        resultsRecyclerView.setAdapter(resultsAdapter);

        resultsAdapter.setListener(new RecentRequestResultAdapter.ResultClickListener() {
            @Override
            public void onResultSelected(JSONObject jsonObject) {
                startActivity(new Intent(MedicineSearchRequestResultActivity.this, MedicineSearchRequestResultDetailsActivity.class).putExtra("JsonData", jsonObject.toString()));
            }

            @Override
            public void onCallClick(String mobileNumber) {
                callPharmacy(mobileNumber);
            }

            @Override
            public void onMapClick(double latitude, double longitude) {
                // Builds a geo URI; for example, latitude 12.5 and longitude 77.1 give
                // geo:12.5,77.1. The intent is limited to the Google Maps package and is started
                // only if that app can handle it, so without it the tap does nothing.
                Uri gmmIntentUri = Uri.parse("geo:" + latitude + "," + longitude);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                if (mapIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(mapIntent);
                }
            }
        });

        backLayout.setEnabled(true);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        resultsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Asks for the next page only when the list cannot scroll further down and already
                // holds items, so an empty first result does not start paging. No new page is
                // asked for while a page request is still pending.
                if (!resultsRecyclerView.canScrollVertically(1) && !lastPageReached && !pageLoading && resultsAdapter.getItemCount() > 0) {
                    // For example, page 0 returns 10 rows, and scrolling to the end then asks for
                    // page 1, whose rows are appended.
                    pageNumber++;
                    firstPage = false;
                    loadSearchResults();
                }
            }
        });
        loadSearchResults();
    }

    private void loadSearchResults() {
        // When requiresNetwork() returns false, nothing is queued and pageLoading stays false, so
        // a later scroll to the end can try again.
        if (requiresNetwork()) {
            showLoading();
            pageLoading = true;
            jobManager.addJobInBackground(new MedSearchRequestJob(postId, pageNumber));
        }
    }

    private void dialPhone(String phone) {
        // ACTION_CALL places the call directly and needs the CALL_PHONE permission, which
        // callPharmacy checks first.
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + phone));
        startActivity(intent);
    }

    /**
     * Number kept while the permission dialog is open, so the call can go ahead once the
     * permission is granted.
     */
    String pendingPhoneNumber = "";

    private void callPharmacy(String number) {
        if (ContextCompat.checkSelfPermission(MedicineSearchRequestResultActivity.this, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            dialPhone(number);
        } else {
            String[] permissions = new String[]{
                    Manifest.permission.CALL_PHONE
            };
            pendingPhoneNumber = number;
            requestPermissions(permissions, callPermissionRequestCode);
        }
    }

    /**
     * This method will be called when the search results event is raised
     *
     * @param medicineRequestWebJobCompletedEvent job completed event object
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetAllMedicineRequest(ArrayResult medicineRequestWebJobCompletedEvent) {
        hideLoading();
        // Clearing pageLoading before any checks lets the scroll listener ask again, even after a
        // failed response.
        pageLoading = false;
        if (medicineRequestWebJobCompletedEvent.getLabel().equalsIgnoreCase(AppConstants.SUCCESS) && medicineRequestWebJobCompletedEvent.getItems() != null) {
            // A page holds at most 10 rows, and a shorter page ends paging. For example, pages of
            // 10, 10 and 3 rows give 23 rows and no further requests. A page of exactly 10
            // followed by an empty page also ends paging.
            if (medicineRequestWebJobCompletedEvent.getItems().length() < 10) {
                lastPageReached = true;
            }
            if (medicineRequestWebJobCompletedEvent.getItems().length() > 0) {
                // firstPage is true only for the first response, so that page's rows replace the
                // adapter content and every later page is appended.
                if (firstPage) {
                    resultsAdapter.setResults(medicineRequestWebJobCompletedEvent.getItems());
                } else {
                    resultsAdapter.addResults(medicineRequestWebJobCompletedEvent.getItems());
                }
                resultsAdapter.notifyDataSetChanged();
            } else {
                // The list is hidden here, but the count check below shows it again if earlier
                // pages already filled the adapter.
                resultsRecyclerView.setVisibility(View.GONE);
            }
        } else {
            resultsRecyclerView.setVisibility(View.GONE);
        }
        // The adapter's total count decides the final visibility, so the empty-state text appears
        // only when no page has produced any rows.
        if (resultsAdapter.getItemCount() > 0) {
            resultsRecyclerView.setVisibility(View.VISIBLE);
            noDataText.setVisibility(View.GONE);
        } else {
            resultsRecyclerView.setVisibility(View.GONE);
            noDataText.setVisibility(View.VISIBLE);
        }
        firstPage = false;
    }

    /**
     * This method will be called when the confirmed request event is raised
     *
     * @param gsonWebJobCompletedEvent job completed event object
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetAllMedicineConfirmedRequest(StatusResult gsonWebJobCompletedEvent) {
        hideLoading();
        // Handles the outcome of the got-meds job. On success the status text is shown as a toast
        // and the caller receives RESULT_OK. Any other status only hides the loading.
        if (gsonWebJobCompletedEvent.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
            Toast.makeText(MedicineSearchRequestResultActivity.this, "" + gsonWebJobCompletedEvent.getStatus(), Toast.LENGTH_SHORT).show();
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every result must be granted. An empty grantResults array, which Android passes when the
        // request is interrupted, leaves granted true, and callPharmacy then checks the permission
        // once more.
        boolean granted = true;
        for (int i : grantResults) {
            if (i != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            if (requestCode == callPermissionRequestCode) {
                // callPharmacy checks the permission again, so after a grant it goes straight to
                // dialPhone with the saved number.
                callPharmacy(pendingPhoneNumber);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // EventBus throws on a second registration of the same subscriber. onStart repeats
            // after each onStop while unregistering waits for onDestroy, so the error is caught
            // and ignored.
            EventBus.getDefault().register(this);
        } catch (Throwable ignored) {
        }
    }

    @Override
    protected void onDestroy() {
        // Registration lasts until here, so page and status events still arrive while the screen
        // is stopped behind the details screen.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
