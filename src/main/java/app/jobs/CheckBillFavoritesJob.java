/*
 * Each run passes a class-wide serial check so that only the newest instance works. It then
 * encrypts the account number and product type as one JSON string, sends it as text with the
 * stored access token, and decrypts the reply before sorting it. Only a SUCCESS status is
 * forwarded as is. An INVALID_TOKEN error leads to one refresh and a recursive rerun, and other
 * replies end as INVALID_TOKEN, ERROR or TEMPORARILY_UNAVAILABLE.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.NameHolder;
import com.birbit.android.jobqueue.RetryConstraint;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Background job that sends an encrypted account number and product type and reports the outcome
 * as a NameHolder event posted through EventBus.getDefault().post.
 */
public class CheckBillFavoritesJob extends BaseJob {

    private static final String TAG = "CheckBillFavoritesJob";
    /**
     * Incremented by each constructor, so it holds the newest instance's serial. An older instance
     * compares unequal, and its onRun does nothing and posts no event.
     */
    private static final AtomicInteger serialCounter = new AtomicInteger(0);
    private final int jobSerial = serialCounter.incrementAndGet();
    /**
     * Per-instance run count. The recursive rerun after a refresh raises it to 2, which blocks a
     * second refresh.
     */
    private int attempts;

    private final String accountNumber;
    private final int productType;

    public CheckBillFavoritesJob(String accountNumber ,int productType) {
        this.accountNumber = accountNumber;
        this.productType = productType;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {


        // only the most recently created job of this type does any work
        if (serialCounter.get() != 0 && jobSerial != serialCounter.get()) {
            return;
        }

        attempts++;

        try {

            OkHttpClient client = new OkHttpClient.Builder()

                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            String url = AppConstants.BASE_URL + AppConstants.POST_CHECK_BILL_FAVORITES;

            SharedPreferences settings = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            // JSONObject keeps productType as a number. The plaintext looks like
            // {"accountNumber":"123","productType":2} before CryptoUtils.encrypt turns it into the
            // text body.
            JSONObject json = new JSONObject();
            json.put("accountNumber", accountNumber);
            json.put("productType", productType);


            MediaType HTML = MediaType.parse("text/plain; charset=utf-8");
            RequestBody formBody = RequestBody.create(HTML, CryptoUtils.encrypt(json.toString()));

            // The whole response body is decrypted before any check, so the
            // TEMPORARILY_UNAVAILABLE test below runs on plaintext. If decryption throws, the
            // catch block posts ERROR.
            String res = CryptoUtils.decrypt(client.newCall(new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, settings.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(formBody)
                    .url(url)
                    .build()).execute().body().string());


            if (!res.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {

                JSONObject jObjectRes = new JSONObject(res);

                // Unlike in the rating job, a status other than SUCCESS is not forwarded. It falls
                // through to the error checks and ends as ERROR.
                if (jObjectRes.has("status") && jObjectRes.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {

                    String status = jObjectRes.getString("status");

                    NameHolder codeParam = new NameHolder(status);
                    EventBus.getDefault().post(codeParam);

                } else if (jObjectRes.has("error") && jObjectRes.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {

                    // Example: the first INVALID_TOKEN reply arrives with attempts at 1, so the
                    // job refreshes and reruns. If the rerun also gets INVALID_TOKEN, attempts is
                    // 2 and ERROR is posted.
                    if (attempts < 2) {

                        AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                        // Only a non-null refresh result with a SUCCESS status leads to a retry.
                        // The rerun repeats the serial check, so if a newer job was built during
                        // the refresh, the rerun returns silently.
                        if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                            // those with superseded jobs will be ignored in next run
                            onRun();
                        } else {
                            NameHolder codeParam = new NameHolder(AppConstants.INVALID_TOKEN);
                            EventBus.getDefault().post(codeParam);
                        }

                    } else {
                        NameHolder codeParam = new NameHolder(AppConstants.ERROR);
                        EventBus.getDefault().post(codeParam);
                    }

                } else {

                    NameHolder codeParam = new NameHolder(AppConstants.ERROR);
                    EventBus.getDefault().post(codeParam);
                }

            } else {

                NameHolder codeParam = new NameHolder(AppConstants.TEMPORARILY_UNAVAILABLE);
                EventBus.getDefault().post(codeParam);

            }

        } catch (Exception e) {

            e.printStackTrace();

            // Exceptions from the call, decryption or parsing all collapse into one ERROR event,
            // so listeners cannot tell them apart.
            NameHolder code = new NameHolder(AppConstants.ERROR);
            EventBus.getDefault().post(code);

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
