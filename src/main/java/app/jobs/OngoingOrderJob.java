package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.NamedLinkRef;
import app.marketplace.Order;
import th.c_2;
import wg.a0_2;
import wg.c0_2;

/**
 * Loads one ongoing marketplace order by id and posts a NamedLinkRef with the parsed Order or a
 * status-only failure.
 */
public class OngoingOrderJob extends BaseJob {

    private static final String TAG = "n3";
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    /**
     * Each new instance takes the next value; only the instance holding the latest value does any
     * work.
     */
    private final int sequence = OngoingOrderJob.instanceCounter.incrementAndGet();
    private final long orderId;
    private int attemptCount;

    public OngoingOrderJob(long orderId) {
        super();
        this.orderId = orderId;
    }

    @Override
    public void l() {

    }

    @Override
    protected void m(int i, Throwable throwable) {

    }

    @Override
    public void n() throws Throwable {

        // Only the most recently created job of this kind runs
        if (sequence != OngoingOrderJob.instanceCounter.get()) return;

        // Incremented on each entry to n(), including the recursive retry after a token refresh.
        this.attemptCount ++;

        try {

            a0_2 httpClient = new a0_2.a_2()
                    .d(60L, TimeUnit.SECONDS)
                    .O(60L, TimeUnit.SECONDS)
                    .I(60L, TimeUnit.SECONDS)
                    .c();
            SharedPreferences preferences = this.b().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            String url = AppConstants.BASE_URL + AppConstants.GET_MARKETPLACE_ONGOING_ORDER_BY_ID;
            // The "{id}" placeholder in the endpoint path is replaced by the order id, e.g. 42
            // gives ".../42".
            url = url.replace("{id}", ""+orderId);
            final c0_2 getRequest = new c0_2.a_2()
                    .a(AppConstants.AUTHORIZATION, preferences.getString(AppConstants.ACCESS_TOKEN, "")).d().s(url).b();

            String response = httpClient.b(getRequest).i().a().E();

            response = CryptoUtils.decrypt(response);

            if (response != null) {

                // The unavailable check runs on the raw decrypted text before JSON parsing.
                if (!response.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {

                    try {

                        JSONObject jsonObject = new JSONObject(response);

                        new ArrayList<>();

                        if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {

                            String statusTxt = jsonObject.getString("status");

                            // "data" must be a single JSON object; if it is missing or an array
                            // the catch below posts ERROR.
                            JSONObject jsonArray = jsonObject.getJSONObject("data");

                            final Order order = new Order().fromJson(jsonArray);

                                c_2.c().l(new NamedLinkRef(statusTxt, order));

                        }
                        else if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {

                            // Allows one refresh-and-retry: the first run sees 1, the retried run
                            // sees 2.
                            if(attemptCount < 2) {
                                if (refreshAuthToken() != null && refreshAuthToken().getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                    // Re-entering n() on the same instance repeats the whole
                                    // request with the refreshed token.
                                    n();
                                    return;
                                } else {
                                    c_2.c().l(new NamedLinkRef(AppConstants.INVALID_TOKEN, null));
                                }
                            }
                            else {
                                c_2.c().l(new NamedLinkRef(AppConstants.ERROR, null));
                            }

                        }
                        else {
                            c_2.c().l(new NamedLinkRef(AppConstants.ERROR, null));
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        c_2.c().l(new NamedLinkRef(AppConstants.ERROR, null));
                    }


                }
                else {
                    c_2.c().l(new NamedLinkRef(AppConstants.TEMPORARILY_UNAVAILABLE, null));
                }
            }
            else {
                c_2.c().l(new NamedLinkRef(AppConstants.ERROR, null));
            }

        }
        catch (Exception e) {

            c_2.c().l(new NamedLinkRef(AppConstants.ERROR, null));
        }

    }

    /**
     * Returning null leaves retry handling to the job queue's default.
     */
    @Override
    protected RetryConstraint s(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
