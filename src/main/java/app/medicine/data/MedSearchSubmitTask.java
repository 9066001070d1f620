/*
 * Background job that posts one pharmacist reply to a med-search request as JSON and reports the
 * outcome on the default EventBus as a StatusResult. onRun builds the body, encrypts the comment
 * with CryptoUtils, adds the stored access token and sends a blocking POST. A static counter lets
 * only the newest task send. An invalid-token reply leads to one token refresh followed by a
 * recursive onRun.
 */
package app.medicine.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import app.jobs.BaseJob;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;

import org.greenrobot.eventbus.EventBus;

public class MedSearchSubmitTask extends BaseJob {
    private static final String TAG = "MedSearchSubmitTask";
    /**
     * Shared by all instances. Each new task takes the next value as its requestId, so the counter
     * holds the id of the latest task created.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(0);
    private final int requestId = requestCounter.incrementAndGet();
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    String pharmacyId;
    String comment;
    String responseCode;
    String quantity;
    /**
     * Counts onRun calls on this instance. The recursive run after a token refresh sees 2, so it
     * cannot refresh again.
     */
    private int retryCount;

    public MedSearchSubmitTask(String pharmacyId, String comment, String responseCode, String quantity) {
        this.pharmacyId = pharmacyId;
        this.comment = comment;
        this.responseCode = responseCode;
        this.quantity = quantity;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created task sends its request.
        if (requestCounter.get() != 0 && requestId != requestCounter.get()) {
            // An older task returns here without posting any event. For example, after tasks 1 and
            // 2 are created, task 1 sees counter 2 and exits.
            return;
        }

        retryCount++;

        try {

            long time = 60;
            // Each run builds its own client, with 60-second connect, write and read timeouts.
            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(time, TimeUnit.SECONDS).writeTimeout(time, TimeUnit.SECONDS).readTimeout(time, TimeUnit.SECONDS).build();

            String url = AppConstants.BASE_URL + AppConstants.GET_ALL_MED_SEARCH_SUBMIT_V2;

            prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            prefsEditor = prefs.edit();

            JSONObject filters = new JSONObject();
            // A JSONException here is only printed, and the request still goes out with whatever
            // fields were added before it.
            try {
                filters.put("medSearchRequestPharmacyId", pharmacyId);
                filters.put("requestPrescription", "true");
                // Only the comment and the three contact fields pass through CryptoUtils.encrypt.
                // Ids, codes and amounts go as plain strings.
                filters.put("pharmacistComment", CryptoUtils.encrypt(comment));
                filters.put("address", CryptoUtils.encrypt(""));
                filters.put("contactNumber", CryptoUtils.encrypt(""));
                filters.put("pharmacyName", CryptoUtils.encrypt(""));
                filters.put("responseCode", responseCode);
                filters.put("totalAmountInPoints", "0");
                // The medicines array holds exactly one entry, which carries the quantity with
                // zero points.
                JSONArray medicines = new JSONArray();
                JSONObject medicine = new JSONObject();
                medicine.put("qty", quantity);
                medicine.put("amountInPoints", "0");
                medicines.put(medicine);
                filters.put("medicines", medicines);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            RequestBody body = RequestBody.create(MediaType.parse("application/json"), filters.toString());

            Request request = new Request.Builder().url(url).method("POST", body).addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, "")).addHeader("Content-Type", "application/json").build();

            // execute blocks this job thread until the reply arrives or a timeout throws; the
            // outer catch handles that throw.
            String jsonResponse = client.newCall(request).execute().body().string();

            if (jsonResponse != null) {
                // A reply containing the TEMPORARILY_UNAVAILABLE marker is reported as ERROR
                // without being parsed.
                if (!jsonResponse.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject object = new JSONObject(jsonResponse);
                        // Success is matched case-insensitively on the status field, and the
                        // server's own status text is forwarded.
                        if (object.has("status") && object.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                            String status = object.getString("status");
                            EventBus.getDefault().post(new StatusResult(status, null));

                        } else if (object.has("error") && object.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                            // Refresh the token and send again, once.
                            if (retryCount < 2) {
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                    // The nested onRun runs synchronously, raises retryCount to 2
                                    // and posts its own result, so this call posts nothing
                                    // further.
                                    onRun();
                                } else {
                                    // A null or unsuccessful refresh is reported as INVALID_TOKEN
                                    // rather than ERROR.
                                    EventBus.getDefault().post(new StatusResult(AppConstants.INVALID_TOKEN, null));
                                }

                            } else {
                                EventBus.getDefault().post(new StatusResult(AppConstants.ERROR, null));
                            }
                        } else {
                            EventBus.getDefault().post(new StatusResult(AppConstants.ERROR, null));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Unparseable JSON or a missing field lands here and is reported as ERROR.
                        EventBus.getDefault().post(new StatusResult(AppConstants.ERROR, null));
                    }
                } else {
                    EventBus.getDefault().post(new StatusResult(AppConstants.ERROR, null));
                }

            } else {
                EventBus.getDefault().post(new StatusResult(AppConstants.ERROR, null));
            }
        } catch (Exception e) {
            // Network, timeout and other failures outside the inner handlers post a sticky
            // StatusResult with a null status. EventBus keeps it for subscribers that register
            // later.
            EventBus.getDefault().postSticky(new StatusResult(null, null));

        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
