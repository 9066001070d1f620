/*
 * Requests one company's details by id with an authenticated GET, turns the reply into a
 * CompanyDetails object and reports the outcome on the default EventBus as a SearchResult. onRun
 * builds the URL from the id, sends the stored access token and decrypts the body. It then
 * branches on the content: a temporarily-unavailable marker, a success status, an invalid-token
 * error that triggers one token refresh and a recursive rerun, or anything else, which is reported
 * as ERROR. A static serial counter shared by all instances decides whether a run proceeds at all.
 * A per-instance attempt count decides whether a refresh is still allowed. Failures are posted as
 * events rather than thrown.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import org.greenrobot.eventbus.EventBus;
import app.events.SearchResult;
import app.ewa.model.CompanyDetails;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Fetches a single company's details and posts them as a {@link SearchResult}.
 * Only the most recently created instance performs the request.
 */
public class FetchEwaCompanyDetailsJob extends BaseJob {

    private static final String TAG = "FetchEwaCompanyDetailsJob";
    /**
     * Every instance shares this counter, and each constructor call bumps it, so its current value
     * is the serial of the newest job; onRun compares against it.
     */
    private static final AtomicInteger serialCounter = new AtomicInteger(0);

    /**
     * Serial taken at construction. If jobs A (serial 1) and B (serial 2) are created, A finds the
     * counter at 2 when it runs and returns without a request or an event; only B proceeds.
     */
    private final int jobSerial;
    /**
     * Counts entries into onRun that passed the serial check, including the recursive rerun after
     * a token refresh; the refresh branch uses it to allow only one refresh.
     */
    private int attemptCount;
    private String companyId;

    public FetchEwaCompanyDetailsJob(String id) {
        super();
        this.jobSerial = serialCounter.incrementAndGet();
        this.companyId = id;
    }

    @Override
    public void onAdded() { }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created job of this type runs.
        if (serialCounter.get() != 0 && jobSerial != serialCounter.get()) return;
        // Incremented before the request so the recursive call below sees 2 and, on a second
        // invalid-token reply, posts ERROR instead of refreshing again.
        attemptCount++;

        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            Context context = getApplicationContext();
            SharedPreferences prefs = context.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            // The "{id}" placeholder in the endpoint path is replaced by the raw company id with
            // no URL encoding, so the id has to be usable as a path segment as given.
            String url = (AppConstants.BASE_URL + AppConstants.GET_EWA_COMPANY_DETAILS)
                    .replace("{id}", companyId);
            Log.d(TAG, "GET_EWA_COMPANY_DETAILS url: " + url);

            // When no token is stored, the header is sent with an empty value.
            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();
            // execute() blocks this job thread; a network error or a timeout (60 seconds per
            // phase) throws, and the outer catch turns it into an ERROR event.
            String data = client.newCall(request).execute().body().string();
            // The body is decrypted before any inspection, so every check below runs on the plain
            // text.
            data = CryptoUtils.decrypt(data);
            Log.d(TAG, "GET_EWA_COMPANY_DETAILS Response received");

            if (data == null) {
                EventBus.getDefault().post(new SearchResult(AppConstants.ERROR, null));
                return;
            }
            // A plain substring test on the whole text, done before JSON parsing, so the marker is
            // caught even when the reply is not valid JSON.
            if (data.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new SearchResult(AppConstants.TEMPORARILY_UNAVAILABLE, null));
                return;
            }

            try {
                JSONObject jsonObjectData = new JSONObject(data);
                if (jsonObjectData.has("status")
                        && jsonObjectData.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                    // The server's own status string is forwarded, so a reply of "Success" reaches
                    // subscribers as "Success" even though the match above ignores case.
                    String status = jsonObjectData.getString("status");
                    JSONObject dataObject = jsonObjectData.getJSONObject("data");
                    CompanyDetails companyDetails = new CompanyDetails().fromJson(dataObject);
                    EventBus.getDefault().post(new SearchResult(status, companyDetails));
                }
                else if (jsonObjectData.has("error")
                        && jsonObjectData.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                    // Refresh the token and retry once.
                    if (attemptCount < 2) {
                        AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                        if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                            // Reruns the whole method after a refresh; the rerun passes the same
                            // newest-job check again, so it does nothing if a newer job of this
                            // type was created meanwhile.
                            onRun();
                        } else {
                            EventBus.getDefault().post(new SearchResult(AppConstants.INVALID_TOKEN, null));
                        }
                    } else {
                        EventBus.getDefault().post(new SearchResult(AppConstants.ERROR, null));
                    }
                }
                else {
                    EventBus.getDefault().post(new SearchResult(AppConstants.ERROR, null));
                }
            }
            catch (Exception exception) {
                // Parse failures, a missing "data" object or a failing CompanyDetails.fromJson all
                // land here and are reported as ERROR.
                exception.printStackTrace();
                EventBus.getDefault().post(new SearchResult(AppConstants.ERROR, null));
            }
        } catch (Exception ex) {
            EventBus.getDefault().post(new SearchResult(AppConstants.ERROR, null));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // The job queue consults this only when onRun throws, and onRun catches Exception itself
        // and reports it as an event.
        return null;
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) { }
}
