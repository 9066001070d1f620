/*
 * Submits an in-app loan application as a background job and reports the outcome on the default
 * EventBus as a DescribedPair holding a status label and a message. The constructor captures the
 * applicant's values. onRun builds a JSON body in which the personal fields are individually
 * encrypted, posts it with the stored access token, and maps the plain JSON reply onto a label.
 * Failures inside onRun are caught there and turned into events, so callers learn results only
 * from the bus.
 */
package app.jobs;

import android.content.SharedPreferences;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.DescribedPair;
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

public class ApplyInAppLoanJob extends BaseJob {
    private final static String TAG = "ApplyInAppLoanJob";
    private int attemptCount;

    /**
     * Each construction takes the next value of the shared counter, so the newest instance holds
     * the highest id, and onRun lets only that instance send. Example: jobs built with ids 1 and 2
     * are both queued; job 1 sees the counter at 2 and returns without posting any event, and only
     * job 2 submits.
     */
    private final int instanceId = instanceCounter.incrementAndGet();
    /**
     * Shared by every instance of this class and never reset, so ids keep growing for the life of
     * the process.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    private final String fullName;
    private final String nic;
    private final String nicFrontImage;
    private final String nicBackImage;
    private final String profileImage;
    private final String amount;
    private final String terms;
    private final String email;
    private final int numOfInstallments;

    public ApplyInAppLoanJob(String fullName, String nic, String nicFrontImage, String nicBackImage,
                             String profileImage, String amount, String terms, String email,
                             int numOfInstallments) {
        super();
        this.fullName = fullName;
        this.nic = nic;
        this.nicFrontImage = nicFrontImage;
        this.nicBackImage = nicBackImage;
        this.profileImage = profileImage;
        this.amount = amount;
        this.terms = terms;
        this.email = email;
        this.numOfInstallments = numOfInstallments;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        if (instanceCounter.get() != 0 && instanceId != instanceCounter.get()) {
            // a newer instance of this job has been created, skip this one
            return;
        }
        attemptCount++;
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
            final String url = AppConstants.BASE_URL + AppConstants.POST_APPLY_FOR_IN_APP_LOAN;
            final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            SharedPreferences prefs = (getApplicationContext().getSharedPreferences(
                    AppConstants.PAYMASTER_SHARED_PREF, 0));

            JSONObject jsonLoanReq = new JSONObject();
            // Name, NIC, terms, email and device id are each encrypted as separate values. The
            // image strings, amount and installment count go in as given, and the body itself is
            // sent as plain JSON.
            jsonLoanReq.put("fullname", CryptoUtils.encrypt(fullName));
            jsonLoanReq.put("nic", CryptoUtils.encrypt(nic));
            jsonLoanReq.put("nicFrontImage", nicFrontImage);
            jsonLoanReq.put("nicBackImage", nicBackImage);
            jsonLoanReq.put("profileImage", profileImage);
            jsonLoanReq.put("amount", amount);
            jsonLoanReq.put("terms", CryptoUtils.encrypt(terms));
            jsonLoanReq.put("email", CryptoUtils.encrypt(email));
            jsonLoanReq.put("numOfInstallments", numOfInstallments);
            // A missing stored device id is encrypted and sent as an empty string rather than
            // being left out.
            jsonLoanReq.put("deviceId", CryptoUtils.encrypt(prefs.getString(AppConstants.DEVICE_ID, "")));

            RequestBody body = RequestBody.create(JSON, jsonLoanReq.toString());
            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url)
                    .build();
            // This is a blocking call on the job's thread. A null response body throws inside the
            // outer try and is reported as ERROR.
            String result = client.newCall(request)
                    .execute()
                    .body()
                    .string();
            try {
                // A null reply or one containing the unavailable marker becomes ERROR with no
                // message before any JSON parsing; the unavailable case gets no label of its own.
                if (result == null) {
                    EventBus.getDefault().post(new DescribedPair(AppConstants.ERROR, ""));
                    return;
                } else if (result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    EventBus.getDefault().post(new DescribedPair(AppConstants.ERROR, ""));
                    return;
                }
                JSONObject jObject = new JSONObject(result);
                if (jObject.has("status")) {
                    String status = jObject.getString("status");
                    if (status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                        // The server's own status string is forwarded, so subscribers receive
                        // whatever casing it used, which may not match the constant.
                        EventBus.getDefault().post(new DescribedPair(status, ""));
                    } else if (status.equalsIgnoreCase(AppConstants.ERROR)) {
                        // The server's message is forwarded only when data is a JSON object; any
                        // other error form becomes FAILURE with no message.
                        if (jObject.optJSONObject("data") != null
                                && jObject.get("data") instanceof JSONObject) {
                            JSONObject data = jObject.getJSONObject("data");
                            // A data object without a message key throws here and falls to the
                            // catch below, which posts ERROR instead.
                            EventBus.getDefault().post(new DescribedPair(status, data.getString("message")));
                        } else {
                            EventBus.getDefault().post(new DescribedPair(AppConstants.FAILURE, ""));
                        }
                    } else {
                        // Any status other than success or error is collapsed to FAILURE.
                        EventBus.getDefault().post(new DescribedPair(AppConstants.FAILURE, ""));
                    }
                } else {
                    if (jObject.getString("status").equalsIgnoreCase(AppConstants.FAILURE)) {
                        EventBus.getDefault().post(new DescribedPair(AppConstants.FAILURE, ""));
                    } else if (jObject.getString("status").equalsIgnoreCase(AppConstants.INSUFFICIENT_FUNDS)) {
                        EventBus.getDefault().post(new DescribedPair(AppConstants.INSUFFICIENT_FUNDS, ""));
                    } else {
                        EventBus.getDefault().post(new DescribedPair(AppConstants.ERROR, ""));
                    }
                }
            } catch (Exception e) {
                // Parse and lookup errors on the reply become ERROR here, kept apart from the
                // transport failures handled by the outer catches.
                e.printStackTrace();
                EventBus.getDefault().post(new DescribedPair(AppConstants.ERROR, ""));
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            // This catch must stay before the generic Exception catch because
            // SocketTimeoutException is itself an Exception. A timeout on connect, write or read
            // posts this distinct label rather than ERROR.
            EventBus.getDefault().post(new DescribedPair("mcash_account_validation_timeout", ""));
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new DescribedPair(AppConstants.ERROR, ""));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // onRun catches every Exception itself, so only throwables that are not Exceptions can
        // reach this hook.
        return null;
    }
}
