package app.jobs;

import android.content.SharedPreferences;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import app.config.AppConstants;
import app.events.LocalePair;
import app.events.NamedObjectBag;
import th.c_2;
import wg.a0_2;
import wg.c0_2;
import wg.d0_2;
import wg.y_2;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Job that requests the in-app loan agreement text for the given terms and posts it as a
 * LocalePair of status and data.
 */
public class InAppTermsJob extends Job {
    private static final String TAG = "INAPPTERMS";
    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    final private String amount;
    final private String terms;
    final private String nic;
    final private String address;
    final private String fullName;
    final private int installments;
    /**
     * The newest instance alone passes the counter check in n.
     */
    private final int jobNumber = jobCounter.incrementAndGet();
    private SharedPreferences prefs;

    public InAppTermsJob(String amount, String terms, String fullName, String address, String nic, int installments) {
        super(new Params(1).i().h());

        this.amount = amount;
        this.terms = terms;
        this.fullName = fullName;
        this.address = address;
        this.nic = nic;
        this.installments = installments;
    }

    @Override
    public void l() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    public void n() throws Throwable {
        if (this.jobNumber != jobCounter.get()) {
            return;
        }

        try {
            a0_2 client = new a0_2.a_2()
                    .d(60L, TimeUnit.SECONDS)
                    .O(60L, TimeUnit.SECONDS)
                    .I(60L, TimeUnit.SECONDS)
                    .c();

            // These encode calls discard their results; the raw values go into the JSON body. An
            // unsupported charset or a null field would throw here and land in the outer catch.
            URLEncoder.encode(fullName, "utf-8");
            URLEncoder.encode(terms, "utf-8");
            URLEncoder.encode(nic, "utf-8");
            URLEncoder.encode(address, "utf-8");
            URLEncoder.encode(amount, "utf-8");

            String url = AppConstants.BASE_URL+AppConstants.GET_INAPP_LOAN_AGREEMENT_NEW;

            prefs = b().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, 0);
            String accessToken = prefs.getString(AppConstants.ACCESS_TOKEN, "");

            y_2 jsonMediaType = y_2.g("application/json; charset=utf-8");
            JSONObject json = new JSONObject();
            json.put("amount", amount);
            json.put("terms", terms);
            json.put("fullName", fullName);
            json.put("nic", nic);
            // The address is not placed in the request body.
            json.put("installments", installments);

            d0_2 requestBody = d0_2.d(jsonMediaType, json.toString());
            c0_2 request = new c0_2.a_2()
                    .a(AppConstants.AUTHORIZATION, accessToken)
                    .j(requestBody)
                    .s(url)
                    .b();

            String responseBody = client.b(request).i().a().E();
            if(responseBody != null) {
                if(!responseBody.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject obj = new JSONObject(responseBody);
                        if (obj.has("status")) {
                            String responseString = obj.getString("status");
                            // Only a success status carries the "data" text; any other status
                            // posts with empty data.
                            if (responseString != null && responseString.equalsIgnoreCase(AppConstants.SUCCESS)) {
                                String responseString1 = obj.getString("data");
                                c_2.c().l(new LocalePair(responseString, responseString1));
                            } else {
                                c_2.c().l(new LocalePair(responseString, ""));
                            }
                        } else {
                            c_2.c().l(new LocalePair(AppConstants.ERROR, ""));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        c_2.c().l(new LocalePair(AppConstants.ERROR, ""));
                    }
                } else {
                    c_2.c().l(new LocalePair(AppConstants.TEMPORARILY_UNAVAILABLE, ""));
                }
            } else {
                c_2.c().l(new LocalePair(AppConstants.ERROR, ""));
            }
        } catch (Exception e) {
            // Failures outside the response parsing post a NamedObjectBag rather than a
            // LocalePair, so subscribers listening only for LocalePair will not see them.
            c_2.c().l(new NamedObjectBag(AppConstants.ERROR, new ArrayList<>()));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

}
