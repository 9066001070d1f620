/*
 * Background job that resends an account request for the given account id and reports the result
 * as a GroupedResult event on the default EventBus. onRun parses the caller's JSON text, encrypts
 * it, posts it to a URL ending in the id and decrypts the reply. On success it turns the reply's
 * two beneficiary arrays into lists of successful and failed Beneficiary entries. Every other
 * outcome posts empty lists with a status and message. An invalid-token reply may trigger one
 * token refresh and a recursive rerun, and a static counter lets only the newest instance work.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.GroupedResult;
import app.model.Beneficiary;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.MediaType;
import okhttp3.RequestBody;

public class ResendAccountJob extends BaseJob {
    private final static String TAG = "ResendAccountJob";
    final private String requestJson;
    final private int accountId;
    private int attemptCount;
    /**
     * The n-th job built gets id n. onRun compares it with the counter, so older queued jobs exit
     * silently: with ids 1 and 2, only job 2 sends.
     */
    private final int instanceId = instanceCounter.incrementAndGet();
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    public ResendAccountJob(int accountId, String requestJson) {
        this.requestJson = requestJson;
        this.accountId = accountId;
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
        // Only the most recently created job of this type runs
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get()) return;
        // Incremented before the request, so the rerun after a token refresh runs with 2 and
        // cannot refresh a second time.
        attemptCount++;
        try {
            OkHttpClient httpClient = (new OkHttpClient.Builder()
                    .connectTimeout(120L, TimeUnit.SECONDS)
                    .writeTimeout(120L, TimeUnit.SECONDS)
                    .readTimeout(120L, TimeUnit.SECONDS)).build();

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF,
                    Context.MODE_PRIVATE);
            String deviceId = prefs.getString(AppConstants.DEVICE_ID, "");

            MediaType MEDIA_TYPE_MARKDOWN = MediaType.parse("text/plain; charset=utf-8");

            // Parsing requestJson first means malformed text throws JSONException before any
            // request is sent, and the outer catch posts ERROR.
            RequestBody body = RequestBody.create(MEDIA_TYPE_MARKDOWN, CryptoUtils.encrypt(new JSONObject(requestJson).toString()));

            // The account id is appended directly to the path, e.g. id 7 adds 7 to the end of the
            // URL.
            Request req = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(AppConstants.BASE_URL + AppConstants.POST_FMT_RESEND_NEW_ACCOUNT + accountId).build();

            String responseStr;
            responseStr = CryptoUtils.decrypt(httpClient.newCall(req).execute().body().string());

            // There is no empty-string check: an empty reply fails in the JSONObject constructor,
            // and the inner catch posts ERROR with an empty message.
            if ((responseStr != null)) {
                if (responseStr.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    EventBus.getDefault().post(new GroupedResult(AppConstants.ERROR, new ArrayList<>(), new ArrayList<>(), false, ""));
                    return;
                }

                try {
                    JSONObject jsonResponse = new JSONObject(responseStr);
                    // Read once up front; a missing or JSON-null message becomes an empty string
                    // and is reused by every event below.
                    String message = jsonResponse.has("message") && !jsonResponse.isNull("message") ? jsonResponse.getString("message") : "";
                    if (jsonResponse.has("status") && jsonResponse.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                        JSONObject jsonData = jsonResponse.getJSONObject("data");
                        // Both arrays must exist on success. If either is missing, getJSONArray
                        // throws and the inner catch posts ERROR instead of partial lists.
                        JSONArray successBeneficiaries = jsonData.getJSONArray("successBeneficiaryResponseDTOList");
                        JSONArray failedBeneficiaries = jsonData.getJSONArray("failedBeneficiaryResponseDTOList");
                        ArrayList<Beneficiary> successBeneficiaryArrayList = new ArrayList<>();
                        ArrayList<Beneficiary> failedBeneficiaryArrayList = new ArrayList<>();
                        // Each element is parsed into a new Beneficiary in array order, and an
                        // empty array yields an empty list.
                        for (int i = 0; i < successBeneficiaries.length(); i++) {
                            successBeneficiaryArrayList.add(new Beneficiary().parseJson(successBeneficiaries.getJSONObject(i)));
                        }
                        for (int i = 0; i < failedBeneficiaries.length(); i++) {
                            failedBeneficiaryArrayList.add(new Beneficiary().parseJson(failedBeneficiaries.getJSONObject(i)));
                        }

                        EventBus.getDefault().post(new GroupedResult(AppConstants.SUCCESS, successBeneficiaryArrayList, failedBeneficiaryArrayList, false, message));
                    } else {
                        // Any non-null status other than SUCCESS is passed through as the event
                        // status. Both inner branches post the same event, since message already
                        // defaults to empty.
                        if (jsonResponse.has("status") && !jsonResponse.isNull("status")) {
                            if (jsonResponse.has("message") && !jsonResponse.isNull("message")) {
                                EventBus.getDefault().post(new GroupedResult(jsonResponse.getString("status"), new ArrayList<>(), new ArrayList<>(), false, message));
                            } else {
                                EventBus.getDefault().post(new GroupedResult(jsonResponse.getString("status"), new ArrayList<>(), new ArrayList<>(), false, message));
                            }
                        } else if (jsonResponse.has("message") && jsonResponse.getString("message") != null) {
                            // Reached only with no usable status. Because has() already ensures a
                            // string, any message key posts ERROR, so the token branch below needs
                            // both status and message absent.
                            EventBus.getDefault().post(new GroupedResult(AppConstants.ERROR, new ArrayList<>(), new ArrayList<>(), false, message));
                        } else if (jsonResponse.has("error") && jsonResponse.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                            // On the first invalid-token reply, refresh and rerun. A failed
                            // refresh posts INVALID_TOKEN, and a repeat on the rerun posts ERROR.
                            if (attemptCount < 2) {
                                // Retry once the token has been refreshed
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                    // The rerun repeats the newest-instance check, so a job built
                                    // in the meantime makes it return with no event.
                                    onRun();
                                } else {
                                    EventBus.getDefault().post(new GroupedResult(AppConstants.INVALID_TOKEN, new ArrayList<>(), new ArrayList<>(), false, message));
                                }
                            } else {
                                EventBus.getDefault().post(new GroupedResult(AppConstants.ERROR, new ArrayList<>(), new ArrayList<>(), false, message));
                            }
                        } else {
                            EventBus.getDefault().post(new GroupedResult(AppConstants.FAILED, new ArrayList<>(), new ArrayList<>(), false, message));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new GroupedResult(AppConstants.ERROR, new ArrayList<>(), new ArrayList<>(), false, ""));
                }
            } else {
                EventBus.getDefault().post(new GroupedResult(AppConstants.ERROR, new ArrayList<>(), new ArrayList<>(), false, ""));
            }
        } catch (SocketTimeoutException timeoutException) {
            timeoutException.printStackTrace();
            // Timeouts get their own status key. This catch precedes the general one because
            // SocketTimeoutException is also an Exception.
            EventBus.getDefault().post(new GroupedResult("mcash_account_validation_timeout", new ArrayList<>(), new ArrayList<>(), false, ""));
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new GroupedResult(AppConstants.ERROR, new ArrayList<>(), new ArrayList<>(), false, ""));
        }
    }
}
