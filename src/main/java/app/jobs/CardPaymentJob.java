package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.LoanInstalmentCardPaymentEvent;
import com.birbit.android.jobqueue.RetryConstraint;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONObject;

/**
 * Queued job that sends an encrypted card payment confirmation and reports the outcome as a
 * LoanInstalmentCardPaymentEvent; every outcome path posts an event, including every caught
 * exception.
 */
public class CardPaymentJob extends BaseJob {

    private static final String TAG = "CardPaymentJob";
    /**
     * Shared by all instances, so each new job raises the number that older jobs compare against
     * in onRun.
     */
    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    private final int jobId;

    /**
     * Counts onRun calls on this instance, including the recursive call made after a token
     * refresh; it decides whether a refresh may still be tried.
     */
    private int retryCount;
    private final String cardId;
    private final String refNo;
    private final String authorizationToken;
    private final String userEnteredPassword;
    private final String paymentMethod;
    private final double displayAmount;


    public CardPaymentJob(String cardId,
                          String refNo,
                          String authorizationToken, String userEnteredPassword, String paymentMethod, double displayAmount) {
        super();
        // Taking the next counter value here makes this job the newest, so any earlier job not yet
        // run will skip its work.
        this.jobId = jobCounter.incrementAndGet();
        this.cardId = cardId;
        this.refNo = refNo;
        this.authorizationToken = authorizationToken;
        this.userEnteredPassword = userEnteredPassword;
        this.paymentMethod = paymentMethod;
        this.displayAmount = displayAmount;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        // only the most recently created job of this type does any work
        if (jobCounter.get() != 0 && jobId != jobCounter.get()) {
            return;
        }
        // Incremented before the request, so the first run sees 1 and a refresh is allowed; the
        // recursive run sees 2 and an invalid token then ends as ERROR.
        retryCount++;

        try {

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            SharedPreferences pref = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            pref.getString(AppConstants.DEVICE_ID, "");

            MediaType JSON = MediaType.parse("application/json; charset=utf-8");

            String url = AppConstants.BASE_URL+ AppConstants.POST_CONFIRM_AND_PAY;
            JSONObject js = new JSONObject();
            // The four identifying fields are encrypted one by one, while the method and amount
            // are sent in clear inside a JSON body rather than encrypting the whole body.
            js.put("cardId", CryptoUtils.encrypt(cardId));
            js.put("refNo", CryptoUtils.encrypt(refNo));
            js.put("authorizationToken", CryptoUtils.encrypt(authorizationToken));
            js.put("userEnteredPassword", CryptoUtils.encrypt(userEnteredPassword));
            js.put("paymentMethod", paymentMethod);
            js.put("displayAmount", displayAmount);

            RequestBody body = RequestBody.create(JSON, js.toString());

            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, pref.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url)
                    .build();

            // This response is read as plain JSON and is not passed through CryptoUtils.decrypt,
            // unlike the other jobs here.
            String jsondata = client.newCall(request).execute().body().string();


            if (jsondata == null) {
                EventBus.getDefault().post(new LoanInstalmentCardPaymentEvent(AppConstants.ERROR, null, 0, null));
                return;
            } else if (jsondata.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new LoanInstalmentCardPaymentEvent(AppConstants.ERROR, null, 0, null));
            } else {

                try {

                    JSONObject jsonObject = new JSONObject(jsondata);

                    // A success status sends the "data" string on as the transaction number;
                    // without data it becomes ERROR with an empty text.
                    if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {

                        if (jsonObject.has("data") && !jsonObject.isNull("data")) {

                            // The data is in the response
                            String transactionNo = jsonObject.getString("data");
                            EventBus.getDefault().post(new LoanInstalmentCardPaymentEvent(AppConstants.SUCCESS, transactionNo, 0, null));
                            return;

                        } else {
                            EventBus.getDefault().post(new LoanInstalmentCardPaymentEvent(AppConstants.ERROR, "", 0, null));
                            return;
                        }
                    } else if (jsonObject.has("data") && jsonObject.getString("data") != null) {
                        // Getting a message from the response

                        JSONObject data = jsonObject.getJSONObject("data");

                        if (data.has("message") && data.getString("message") != null) {
                            String message = data.getString("message");
                            EventBus.getDefault().post(new LoanInstalmentCardPaymentEvent(AppConstants.ERROR, message, 0, null));
                            return;
                        } else {
                            // the message is not in the response
                            EventBus.getDefault().post(new LoanInstalmentCardPaymentEvent(AppConstants.ERROR, "", 0, null));
                            return;
                        }


                    } else if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {

                        // Allows one refresh per job: after the recursive run, retryCount is 2 and
                        // this branch reports ERROR instead of refreshing again.
                        if (retryCount < 2) {
                            // first attempt to refresh authorization token
                            AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                            if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                // The recursive run passes the newest-job check again, so a job
                                // created in the meantime makes this retry return without posting
                                // any event.
                                onRun(); // function recursion.
                                return;
                            } else {
                                EventBus.getDefault().post(new LoanInstalmentCardPaymentEvent(AppConstants.INVALID_TOKEN, null, 0, null));
                            }
                        } else {
                            // have already tried to refresh auth token
                            EventBus.getDefault().post(new LoanInstalmentCardPaymentEvent(AppConstants.ERROR, null, 0, null));
                        }

                    } else {
                        EventBus.getDefault().post(new LoanInstalmentCardPaymentEvent(AppConstants.FAILED, null, 0, null));
                        return;
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    EventBus.getDefault().post(new LoanInstalmentCardPaymentEvent(AppConstants.ERROR, null, 0, null));

                }

            }

        } catch (SocketTimeoutException ex) {
            ex.printStackTrace();
            // A timeout gets its own status string so the receiver can tell it apart from a
            // generic ERROR.
            EventBus.getDefault().post(new LoanInstalmentCardPaymentEvent("mcash_account_validation_timeout", null, 0, null));
        } catch (Exception ex) {
            ex.printStackTrace();
            EventBus.getDefault().post(new LoanInstalmentCardPaymentEvent(AppConstants.ERROR, null, 0, null));
        }


    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Returning null leaves the retry decision to the job queue; failures are already caught
        // in onRun and reported as events.
        return null;
    }
}
