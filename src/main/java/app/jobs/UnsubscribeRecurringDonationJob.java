package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import com.birbit.android.jobqueue.RetryConstraint;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.LabelledPair;
import th.c_2;
import wg.a0_2;
import wg.c0_2;
import wg.d0_2;
import wg.y_2;

/**
 * Job that unsubscribes the recurring donation donationId and posts a LabelledPair with SUCCESS or
 * ERROR.
 */
public class UnsubscribeRecurringDonationJob extends BaseJob {
    private static final String TAG = "s5";

    private final int instanceId;
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private int retryCount;

    private final String donationId;

    public UnsubscribeRecurringDonationJob(String donationId) {
        super();

        // Only the newest instance of this job sends a request; earlier ones return in n() without
        // an event.
        instanceId = instanceCounter.incrementAndGet();

        this.donationId = donationId;
    }

    @Override
    public void l() {

    }

    @Override
    protected void m(int reason, Throwable throwable) {

    }

    @Override
    public void n() throws Throwable {
        if (instanceId != instanceCounter.get()) {// cancel old instances
            return;
        }

        retryCount++;

        try {
            a0_2 httpClient;
            httpClient = new a0_2.a_2()
                    .d(120L, TimeUnit.SECONDS)
                    .O(120L, TimeUnit.SECONDS)
                    .I(120L, TimeUnit.SECONDS)
                    .c();

            SharedPreferences paymasterSharedPref = b().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String deviceId = paymasterSharedPref.getString(AppConstants.DEVICE_ID, "");

            y_2 contentType = y_2.g("text/plain; charset=utf-8");
            String requestUrl = AppConstants.BASE_URL + AppConstants.POST_UNSUBSCRIBE_RECURRING_DONATION;
            // The donation id is substituted for the {id} placeholder in the path; no URL encoding
            // is applied to it.
            requestUrl = requestUrl.replace("{id}", donationId);

            // The body is an empty JSON object, encrypted the same way as other request bodies.
            JSONObject inJsonObj = new JSONObject();

            String encryptedContent = CryptoUtils.encrypt(inJsonObj.toString());
            d0_2 requestBody = d0_2.d(contentType, encryptedContent);

            c0_2 authRequest = new c0_2.a_2()
                    .a(AppConstants.AUTHORIZATION, paymasterSharedPref.getString(AppConstants.ACCESS_TOKEN, ""))
                    .j(requestBody)
                    .s(requestUrl)
                    .b();

            String encryptedResponse = httpClient.b(authRequest).i().a().E();
            String response = CryptoUtils.decrypt(encryptedResponse);

            if (response != null) {
                // Unlike the fetch jobs, an unavailable response is reported as plain ERROR.
                if (!response.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                            c_2.c().l(new LabelledPair(AppConstants.SUCCESS, null));

                        } else {
                            // The server message is passed on only when present and not JSON null;
                            // otherwise the value is null.
                            if (jsonObject.has("message") && !jsonObject.isNull("message")) {
                                String message = jsonObject.getString("message");
                                c_2.c().l(new LabelledPair(AppConstants.ERROR, message));
                            } else {
                                c_2.c().l(new LabelledPair(AppConstants.ERROR, null));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        c_2.c().l(new LabelledPair(AppConstants.ERROR, null));
                    }
                } else {
                    c_2.c().l(new LabelledPair(AppConstants.ERROR, null));
                }
            } else {
                c_2.c().l(new LabelledPair(AppConstants.ERROR, null));
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            c_2.c().l(new LabelledPair(AppConstants.ERROR, null));
        } catch (Exception e) {
            e.printStackTrace();
            c_2.c().l(new LabelledPair(AppConstants.ERROR, null));
        }
    }

    @Override
    protected RetryConstraint s(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
