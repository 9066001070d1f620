/*
 * Fetches one ongoing marketplace order by id and posts it to EventBus subscribers as a
 * NamedLinkRef holding an Order. onRun() fills the id into the endpoint path and sends a GET with
 * the stored access token. It then decrypts the reply and parses its data object with
 * Order.fromJson. Error replies, parse failures and transport problems post a NamedLinkRef with a
 * status and a null order, and an invalid token leads to at most one refresh and a repeat of the
 * request.
 */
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
import app.cart.Order;
import app.events.AuthRefreshCompletedEvent;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class OngoingOrderJob extends BaseJob {

    private static final String TAG = "OngoingOrderJob";
    /**
     * Shared by all instances and only ever incremented, so the newest job built is the only one
     * whose sequence can match in onRun().
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int sequence = OngoingOrderJob.instanceCounter.incrementAndGet();
    /**
     * The id is written into the URL path in decimal.
     */
    private final long orderId;
    private int attemptCount;

    public OngoingOrderJob(long orderId) {
        super();
        this.orderId = orderId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    public void onRun() throws Throwable {

        // Only the most recently created job of this kind runs
        if (OngoingOrderJob.instanceCounter.get() != 0 && sequence != OngoingOrderJob.instanceCounter.get()) return;

        // Incremented on each entry to onRun(), including the recursive retry after a token refresh.
        this.attemptCount ++;

        try {

            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();
            SharedPreferences preferences = this.getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            String url = AppConstants.BASE_URL + AppConstants.GET_MARKETPLACE_ONGOING_ORDER_BY_ID;
            // Every "{id}" placeholder in the path is replaced by the id, for example orderId 42
            // turns ".../{id}" into ".../42"; if the path has no placeholder, the id is not sent.
            url = url.replace("{id}", ""+orderId);
            // When no token is stored, the Authorization header is an empty string.
            final Request getRequest = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, preferences.getString(AppConstants.ACCESS_TOKEN, "")).get().url(url).build();

            String response = httpClient.newCall(getRequest).execute().body().string();

            // The reply is decrypted first, and a null result posts ERROR.
            response = CryptoUtils.decrypt(response);

            if (response != null) {

                if (!response.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {

                    try {

                        JSONObject jsonObject = new JSONObject(response);

                        new ArrayList<>();

                        if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {

                            String statusTxt = jsonObject.getString("status");

                            // Here data must be a single JSON object, not an array; anything else
                            // throws and the catch below posts ERROR.
                            JSONObject jsonArray = jsonObject.getJSONObject("data");

                            final Order order = new Order().fromJson(jsonArray);

                                EventBus.getDefault().post(new NamedLinkRef(statusTxt, order));

                        }
                        else if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {

                            // attemptCount is 1 on the first entry and 2 inside the re-entered
                            // run, so a second invalid-token reply posts ERROR rather than
                            // refreshing again.
                            if(attemptCount < 2) {
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                    // Re-entering onRun() on the same instance repeats the whole
                                    // request with the refreshed token.
                                    onRun();
                                    // The nested run has already posted its own result, or nothing
                                    // if a newer job made it stop at the sequence check, so this
                                    // run must not post again.
                                    return;
                                } else {
                                    // A null or unsuccessful refresh posts INVALID_TOKEN.
                                    EventBus.getDefault().post(new NamedLinkRef(AppConstants.INVALID_TOKEN, null));
                                }
                            }
                            else {
                                EventBus.getDefault().post(new NamedLinkRef(AppConstants.ERROR, null));
                            }

                        }
                        else {
                            EventBus.getDefault().post(new NamedLinkRef(AppConstants.ERROR, null));
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new NamedLinkRef(AppConstants.ERROR, null));
                    }


                }
                else {
                    // A busy-server marker posts TEMPORARILY_UNAVAILABLE with no order.
                    EventBus.getDefault().post(new NamedLinkRef(AppConstants.TEMPORARILY_UNAVAILABLE, null));
                }
            }
            else {
                EventBus.getDefault().post(new NamedLinkRef(AppConstants.ERROR, null));
            }

        }
        catch (Exception e) {

            // Network and decryption failures post ERROR without logging.
            EventBus.getDefault().post(new NamedLinkRef(AppConstants.ERROR, null));
        }

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // onRun() catches every Exception, so only throwables that are not Exceptions reach this
        // method.
        return null;
    }
}
