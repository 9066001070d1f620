/*
 * Saves a recurring donation setup (charity, amount, day of month, payment source id and type) by
 * POSTing it encrypted with CryptoUtils and decrypting the reply. It reports the outcome on the
 * default EventBus as a DualValue of a status constant and an optional message. A static counter
 * shared by all instances lets only the newest job of this class send a request; older ones return
 * without posting. Network, decryption and parsing exceptions are all caught inside onRun and
 * posted as ERROR with a null message.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.DualValue;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

public class UpdateRecurringDonationsJob extends BaseJob {

    private static final String TAG = UpdateRecurringDonationsJob.class.getSimpleName();
    private static final AtomicInteger jobIdCounter = new AtomicInteger(0);
    private final int jobId = jobIdCounter.incrementAndGet();
    private final double amount;
    private final String charityId;
    private final String paymentSourceId;
    private final String dayOfMonth;
    private final int paymentSource;
    private int attemptCount;

    public UpdateRecurringDonationsJob(String dayOfMonth, double amount, String charityId,
                                       String paymentSourceId, int paymentSource) {
        super();
        this.amount = amount;
        this.charityId = charityId;
        this.paymentSourceId = paymentSourceId;
        this.dayOfMonth = dayOfMonth;
        this.paymentSource = paymentSource;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {

        // Only the most recently created job of this kind does any work
        if(jobIdCounter.get() != 0 && jobId != jobIdCounter.get()) {
            return;
        }
        attemptCount++;

        try{

            // Each timeout here is 120 seconds, twice the 60 seconds used by the sibling jobs.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(120L, TimeUnit.SECONDS)
                    .writeTimeout(120L, TimeUnit.SECONDS)
                    .readTimeout(120L, TimeUnit.SECONDS)
                    .build();

            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(
                    AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            sharedPref.getString(AppConstants.DEVICE_ID, "");
            // The body is the CryptoUtils.encrypt output rather than raw JSON, and it is labelled
            // text/plain.
            MediaType JSON_TYPE = MediaType.parse("text/plain; charset=utf-8");


            String url = AppConstants.BASE_URL + AppConstants.POST_UPDATE_RECURRING_DONATIONS;

            JSONObject json = new JSONObject();
            json.put("charityId", charityId);
            // amount goes in as a JSON number and paymentSource as an integer, while dayOfMonth is
            // sent as the string it was given, so "15" stays quoted.
            json.put("amount", amount);
            json.put("dayOfMonth", dayOfMonth);
            json.put("paymentSourceId", paymentSourceId);
            json.put("paymentSource", paymentSource);

            RequestBody requestBody = RequestBody.create(JSON_TYPE, CryptoUtils.encrypt(json.toString()));

            Request httpRequest = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION,
                            sharedPref.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(requestBody).url(url).build();

            String result = client.newCall(httpRequest).execute().body().string();

            // The reply is decrypted before any check, so the TEMPORARILY_UNAVAILABLE test and the
            // JSON parsing see the plain text. An exception thrown while decrypting ends in the
            // outer catch as ERROR.
            result = CryptoUtils.decrypt(result);

            // A null decrypted reply is reported as ERROR with no message, and parsing is skipped.
            if (result == null) {
                EventBus.getDefault().post(new DualValue(AppConstants.ERROR, null));
                return;
            }else if(result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)){
                EventBus.getDefault().post(new DualValue(AppConstants.ERROR, null));
                return;
            }

            try{

                JSONObject jsonObject = new JSONObject(result);

                String errorMessage = null;

                // Success needs a "status" key that matches AppConstants.SUCCESS ignoring case;
                // any other reply falls through to the message checks.
                if(jsonObject.has("status")
                        && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                    EventBus.getDefault().post(new DualValue(AppConstants.SUCCESS, null));
                }else if(jsonObject.has("message") && !jsonObject.isNull("message")) {
                    errorMessage = jsonObject.getString("message");
                    EventBus.getDefault().post(new DualValue(AppConstants.ERROR, errorMessage));
                }else {
                    EventBus.getDefault().post(new DualValue(AppConstants.ERROR, null));
                }

            }catch(Exception e){
                e.printStackTrace();
                EventBus.getDefault().post(new DualValue(AppConstants.ERROR, null));
            }

        } catch(SocketTimeoutException ste) {
            // A timeout is reported like any other failure, as ERROR with a null message and no
            // separate timeout code.
            ste.printStackTrace();
            EventBus.getDefault().post(new DualValue(AppConstants.ERROR, null));
        } catch(Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new DualValue(AppConstants.ERROR, null));
        }

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Every Exception is handled inside onRun, so the queue sees a throwable here only if
        // something other than an Exception escapes.
        return null;
    }
}
