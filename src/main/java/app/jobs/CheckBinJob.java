/*
 * Looks up a card BIN on the server and reports the outcome through EventBus as a TitledEntry
 * instead of returning it. onRun encrypts the BIN, sends it URL-encoded as a query value in an
 * authorized GET, then maps the plain-text reply to one event: the success data, a
 * temporarily-unavailable marker, an invalid-token marker or a generic error. An invalid-token
 * reply leads to one token refresh through the base job and a recursive rerun of onRun, bounded by
 * the attempts field. A static counter shared by all instances of this class lets only the newest
 * job act.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.TitledEntry;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class CheckBinJob extends BaseJob {
    private static final String TAG = "CheckBinJob";

    private final String bin;
    /**
     * Counts CheckBinJob constructions in the process; each job class declares its own static
     * counter, so other job classes do not change it.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    /**
     * Sequence number fixed at construction, e.g. the third job built gets 3; onRun compares it
     * with the counter's current value.
     */
    private final int jobId = instanceCounter.incrementAndGet();
    /**
     * Number of onRun entries for this instance, including the rerun after a token refresh; it
     * caps refreshes at one.
     */
    private int attempts;

    public CheckBinJob(String bin){
        this.bin=bin;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

    @Override
    public void onRun() throws Throwable {
        // only the most recently created job of this kind does any work
        if (instanceCounter.get() != 0 && jobId != instanceCounter.get()) {
            // Example: jobs built as 1 and 2 are both queued; when job 1 runs the counter reads 2,
            // so it returns and subscribers get no event from it.
            return;
        }
        attempts++;
        try {
            // A new client is built on every run, with 60-second connect, write and read timeouts.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            SharedPreferences sp = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit();
            String url;
            String encryptedBin = CryptoUtils.encrypt(bin);

            // The encrypted text is URL-encoded so it travels as one query value whatever
            // characters it contains.
            url = AppConstants.BASE_URL + AppConstants.CHECK_CC_API + "?bin=" + URLEncoder.encode(encryptedBin, "utf-8");

            // The header carries the access token saved in shared preferences, or an empty string
            // when none is saved.
            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sp.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get().url(url).build();

            Call call = client.newCall(request);
            Response response = call.execute();
            ResponseBody body = response.body();
            // Unlike the delete job, the response body is used as plain text without decryption.
            String bodyData = body.string();

            if (bodyData != null) {
                // The marker is matched anywhere in the raw text before parsing, so such a reply
                // is reported even when it is not JSON.
                if (!bodyData.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject responseJSON = new JSONObject(bodyData);
                        // The status test ignores case, but the event carries the status string
                        // exactly as the server sent it.
                        if (responseJSON.has("status") && responseJSON.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                            String status = responseJSON.getString("status");
                            JSONObject data = responseJSON.getJSONObject("data");
                            // A missing data object or inner status throws JSONException, which
                            // the inner catch turns into ERROR.
                            String resultStatus = data.getString("status");

                            // Absent or JSON-null bankName and contactList default to an empty
                            // string and an empty array, so the event never holds null for them.
                            String bankName = data.has("bankName") && !data.isNull("bankName") ? data.getString("bankName") : "";
                            JSONArray contactList = data.has("contactList") && !data.isNull("contactList") ? data.getJSONArray("contactList") : new JSONArray();

                            EventBus.getDefault().post(new TitledEntry(status, resultStatus, bankName, contactList));
                        } else if (responseJSON.has("error") && responseJSON.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                            // refresh the token and run once more
                            if (attempts < 2) {
                                // Trace: the first run has attempts 1, so it refreshes and reruns;
                                // the rerun has attempts 2, so a second invalid-token reply posts
                                // ERROR instead of refreshing again.
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                    // The rerun repeats the newest-job check and then posts its
                                    // own event; this run returns so it posts nothing further.
                                    onRun();

                                    return;
                                } else {
                                    // A null or unsuccessful refresh result is reported as
                                    // INVALID_TOKEN.
                                    EventBus.getDefault().post(new TitledEntry(AppConstants.INVALID_TOKEN));
                                }
                            } else {
                                EventBus.getDefault().post(new TitledEntry(AppConstants.ERROR));
                            }
                        } else {
                            EventBus.getDefault().post(new TitledEntry(AppConstants.ERROR));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        // Malformed JSON or missing fields end here as ERROR.
                        EventBus.getDefault().post(new TitledEntry(AppConstants.ERROR));
                    }
                } else {
                    EventBus.getDefault().post(new TitledEntry(AppConstants.TEMPORARILY_UNAVAILABLE));
                }
            } else {
                EventBus.getDefault().post(new TitledEntry(AppConstants.ERROR));
            }
        } catch (Exception e) {
            // Exceptions from the network call, encryption or URL encoding are posted as ERROR
            // instead of being rethrown.
            EventBus.getDefault().post(new TitledEntry(AppConstants.ERROR));
        }
    }
}
