package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.GroupedResult;
import app.model.Beneficiary;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Job that posts a refund for one id with an encrypted empty body and publishes a GroupedResult
 * holding the parsed beneficiary.
 */
public class PostRefundJob extends BaseJob {
    private static final String TAG = "h7";
    private int retryCount;
    private final int refundId;
    private final int instanceId;
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    public PostRefundJob(int refundId) {
        this.instanceId = instanceCounter.incrementAndGet();
        this.refundId = refundId;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created job of this type does any work
        if (this.instanceId != instanceCounter.get()) return;
        retryCount++;

        try {
            wg.a0_2 httpClient = new wg.a0_2.a_2().d(120L, TimeUnit.SECONDS).O(120L, TimeUnit.SECONDS).I(120L, TimeUnit.SECONDS).c();
            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            String deviceId = sharedPref.getString(AppConstants.DEVICE_ID, "");

            wg.y_2 mediaType = wg.y_2.g("text/plain; charset=utf-8");
            // The refund id is appended straight after the endpoint, which must therefore end
            // where the id belongs.
            String url = AppConstants.BASE_URL + AppConstants.POST_FMT_REFUND+refundId;

            // The request body is an encrypted empty JSON object
            wg.d0_2 body = wg.d0_2.d(mediaType, CryptoUtils.encrypt(new JSONObject().toString()));

            Log.d(TAG, "POST_FMT_REFUND url: " +url);

            wg.c0_2 request = new wg.c0_2.a_2()
                    .a(AppConstants.AUTHORIZATION, sharedPref.getString(AppConstants.ACCESS_TOKEN, ""))
                    .j(body).s(url).b();

            String result = httpClient.b(request).i().a().E();

            result = CryptoUtils.decrypt(result);
            Log.d(TAG, "POST_FMT_REFUND result: " +result);

            if (result == null ) {
                th.c_2.c().l(new GroupedResult(AppConstants.ERROR, new ArrayList<Beneficiary>(), new ArrayList<>(), true, ""));
            } else if (result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                th.c_2.c().l(new GroupedResult(AppConstants.ERROR, new ArrayList<Beneficiary>(), new ArrayList<>(), true, ""));
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(result);

                    // getString throws when message is absent, so every reply without it becomes
                    // an ERROR event from the catch below, and the later has/isNull checks never
                    // see a missing key.
                    String message = jsonObject.getString("message");

                    if (jsonObject.has("message") && (!jsonObject.isNull("message"))) {
                        message = jsonObject.getString("message");
                    }

                    if (jsonObject.has("status") && (jsonObject.getString("status")).equalsIgnoreCase(AppConstants.SUCCESS)) {
                        JSONObject jsonObjectData = jsonObject.getJSONObject("data");
                        ArrayList<Beneficiary> beneficiaries = new ArrayList<>();
                        beneficiaries.add(new Beneficiary().parseJson(jsonObjectData));
                        th.c_2.c().l(new GroupedResult(AppConstants.SUCCESS, beneficiaries, new ArrayList<>(), true, message));
                    } else if (jsonObject.has("data") && (!jsonObject.isNull("data"))) {
                        th.c_2.c().l(new GroupedResult(jsonObject.getString("status"), new ArrayList<Beneficiary>(), new ArrayList<>(), true, jsonObject.getString("data")));

                    } else if (jsonObject.has("message") && jsonObject.getString("message")!=null) {
                        th.c_2.c().l(new GroupedResult(AppConstants.ERROR, new ArrayList<Beneficiary>(), new ArrayList<>(), true, message));

                    } else if (jsonObject.has("error") && (jsonObject.getString("error")).equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                        if (retryCount < 2) {
                            // refreshAuthToken runs twice here, and a successful refresh re-enters
                            // onRun, whose own events are published in addition to none from this
                            // call.
                            if (refreshAuthToken() != null && refreshAuthToken().getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                this.onRun();
                            } else
                                th.c_2.c().l(new GroupedResult(AppConstants.INVALID_TOKEN, new ArrayList<Beneficiary>(), new ArrayList<>(), true, message));
                        } else
                            th.c_2.c().l(new GroupedResult(AppConstants.ERROR, new ArrayList<Beneficiary>(), new ArrayList<>(), true, message));
                    } else {
                        th.c_2.c().l(new GroupedResult(AppConstants.FAILED, new ArrayList<Beneficiary>(), new ArrayList<>(), true, message));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    th.c_2.c().l(new GroupedResult(AppConstants.ERROR, new ArrayList<Beneficiary>(), new ArrayList<>(), true, ""));
                }
            }

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            // Timeouts publish a distinct status string with empty lists and an empty message.
            th.c_2.c().l(new GroupedResult("mcash_account_validation_timeout", new ArrayList<Beneficiary>(), new ArrayList<>(), true, ""));
        } catch (Exception e) {
            e.printStackTrace();
            th.c_2.c().l(new GroupedResult(AppConstants.ERROR, new ArrayList<Beneficiary>(), new ArrayList<>(), true, ""));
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
