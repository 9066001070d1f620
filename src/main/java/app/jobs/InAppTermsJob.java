/*
 * Posts the loan amount, terms, full name, NIC, address and installment count as a plain JSON body
 * to the loan agreement endpoint and relays the reply as a LocalePair on the default EventBus. It
 * extends Job directly and sets its own params. No token refresh is attempted: a rejected token
 * comes back as a non-success status with empty data. The reply is read as unencrypted JSON.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import app.config.AppConstants;
import app.events.LocalePair;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class InAppTermsJob extends Job {
    private static final String TAG = "INAPPTERMS";
    /**
     * Shared by all instances; each construction increments it, so it holds the number of the
     * newest instance.
     */
    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    final private String amount;
    final private String terms;
    final private String nic;
    final private String address;
    final private String fullName;
    final private int installments;
    private final int jobNumber = jobCounter.incrementAndGet();
    /**
     * Assigned in onRun from the application context and used only there.
     */
    private SharedPreferences prefs;

    public InAppTermsJob(String amount, String terms, String fullName, String address, String nic, int installments) {
        // Priority 1, requires network connectivity, and asks the job queue to persist the job.
        super(new Params(1).requireNetwork().persist());

        this.amount = amount;
        this.terms = terms;
        this.fullName = fullName;
        this.address = address;
        this.nic = nic;
        this.installments = installments;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    public void onRun() throws Throwable {
        // Only the newest instance sends the request: with jobs #1 and #2 created, #1 returns
        // without posting anything.
        if (jobCounter.get() != 0 && this.jobNumber != jobCounter.get()) {
            return;
        }

        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            // URLEncoder.encode throws for a null argument, so a null field is reported as ERROR
            // by the outer catch before any request is made.
            URLEncoder.encode(fullName, "utf-8");
            URLEncoder.encode(terms, "utf-8");
            URLEncoder.encode(nic, "utf-8");
            URLEncoder.encode(address, "utf-8");
            URLEncoder.encode(amount, "utf-8");

            String url = AppConstants.BASE_URL+AppConstants.GET_INAPP_LOAN_AGREEMENT_NEW;

            prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String accessToken = prefs.getString(AppConstants.ACCESS_TOKEN, "");

            // The request is sent as JSON in UTF-8.
            MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
            JSONObject json = new JSONObject();
            json.put("amount", amount);
            json.put("terms", terms);
            json.put("fullName", fullName);
            json.put("nic", nic);
            json.put("address", address);
            // amount and terms go out as JSON strings as given, installments as a number.
            json.put("installments", installments);

            RequestBody requestBody = RequestBody.create(jsonMediaType, json.toString());
            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, accessToken)
                    .post(requestBody)
                    .url(url)
                    .build();

            // The body is read in full on the job's own thread; execute blocks until the reply or
            // a 60-second timeout.
            String responseBody = client.newCall(request).execute().body().string();
            if(responseBody != null) {
                // A reply containing the unavailability marker anywhere becomes
                // TEMPORARILY_UNAVAILABLE without parsing.
                if(!responseBody.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject obj = new JSONObject(responseBody);
                        if (obj.has("status")) {
                            String responseString = obj.getString("status");
                            if (responseString != null && responseString.equalsIgnoreCase(AppConstants.SUCCESS)) {
                                // A success reply without "data" throws here and is reported as
                                // ERROR.
                                String responseString1 = obj.getString("data");
                                EventBus.getDefault().post(new LocalePair(responseString, responseString1));
                            } else {
                                // A non-success status is forwarded as received, with empty data.
                                EventBus.getDefault().post(new LocalePair(responseString, ""));
                            }
                        } else {
                            // A reply without a status field is treated as ERROR.
                            EventBus.getDefault().post(new LocalePair(AppConstants.ERROR, ""));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new LocalePair(AppConstants.ERROR, ""));
                    }
                } else {
                    EventBus.getDefault().post(new LocalePair(AppConstants.TEMPORARILY_UNAVAILABLE, ""));
                }
            } else {
                EventBus.getDefault().post(new LocalePair(AppConstants.ERROR, ""));
            }
        } catch (Exception e) {
            // Failures outside the response parsing post an error LocalePair.
            EventBus.getDefault().post(new LocalePair(AppConstants.ERROR, ""));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // onRun catches every Exception inside its request, so only a non-Exception Throwable can
        // reach this method.
        return null;
    }

}
