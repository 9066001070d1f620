/*
 * Sends a request-to-pay for an account, amount, mobile number and description, and posts the
 * outcome as a CodeHolder on the default EventBus. onRun encrypts the four fields as one JSON
 * string and posts it with the stored access token. It decrypts the reply and maps it to a code
 * and data pair: the server's status and data on success, an error code with empty data otherwise.
 * A socket timeout is posted with its own code, distinct from the generic ERROR. Only the most
 * recently created instance sends anything.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.CodeHolder;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.MediaType;
import okhttp3.RequestBody;

public class RtpRequestJob extends BaseJob {
    private static final String TAG = "RtpRequestJob";
    private final String accountId;
    private final String amount;
    private final String mobileNumber;
    private final String description;
    private int runCount;
    /**
     * Each new instance takes the next counter value, so only the instance created last matches
     * the counter in onRun() and earlier queued ones return without posting.
     */
    private final int jobId = jobCounter.incrementAndGet();
    private static final AtomicInteger jobCounter = new AtomicInteger(0);

    /**
     * The values are kept as given, without checks. JSONObject.put with a null value leaves that
     * key out of the request.
     */
    public RtpRequestJob(final String accountId, final String amount, final String mobileNumber, String description) {
        this.accountId = accountId;
        this.amount = amount;
        this.mobileNumber = mobileNumber;
        this.description = description;
    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created instance of this job does any work
        if (jobCounter.get() != 0 && this.jobId != jobCounter.get()) {
            return;
        }
        ++runCount;
        try {
            // Connect, write and read each time out after 60 seconds. An expiry raises
            // SocketTimeoutException, which the dedicated catch below handles.
            final OkHttpClient httpClient = new OkHttpClient.Builder().connectTimeout(60L, TimeUnit.SECONDS).writeTimeout(60L, TimeUnit.SECONDS).readTimeout(60L, TimeUnit.SECONDS).build();
            final String url = AppConstants.BASE_URL + AppConstants.POST_RTP_REQUEST;
            // The body is encrypted text rather than raw JSON, so it is labelled text/plain.
            final MediaType JSON = MediaType.parse("text/plain; charset=utf-8");
            final Context context = this.getApplicationContext();
            final SharedPreferences preferences = context.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            final JSONObject params = new JSONObject();
            params.put("accountId", this.accountId);
            params.put("amount", this.amount);
            params.put("mobileNumber", this.mobileNumber);
            params.put("description", this.description);

            // The whole JSON string is encrypted as one value.
            final RequestBody body = RequestBody.create(JSON, CryptoUtils.encrypt(params.toString()));
            final Request request = new Request.Builder().addHeader(AppConstants.AUTHORIZATION, preferences.getString(AppConstants.ACCESS_TOKEN, "")).post(body).url(url).build();

            final String encryptedResult = httpClient.newCall(request).execute().body().string();
            final String result = CryptoUtils.decrypt(encryptedResult);

            // A null decryption result posts ERROR through the else branch below.
            if (result != null) {
                if (!result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        final JSONObject jResult = new JSONObject(result);
                        if (jResult.has("status")) {
                            final String status = jResult.getString("status");
                            // data is read before the status is checked, so a reply with a status
                            // but no data throws and the catch below posts ERROR, even when the
                            // status is success.
                            final String data = jResult.getString("data");

                            if (status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                                EventBus.getDefault().post(new CodeHolder(status, data));
                                return;
                            }
                            else {
                                // Any status other than success posts empty data. A status equal
                                // to ERROR ignoring case is passed on as the server wrote it, and
                                // every other status becomes ERROR.
                                EventBus.getDefault().post(!status.equalsIgnoreCase(AppConstants.ERROR) ? new CodeHolder(AppConstants.ERROR, "") : (!jResult.has("data") ? new CodeHolder(AppConstants.ERROR, "") : new CodeHolder(status, "")));
                                return;
                            }
                        }
                        else {
                            EventBus.getDefault().post((jResult.getString("status").equalsIgnoreCase(AppConstants.FAILURE)) ? new CodeHolder(AppConstants.FAILURE, "") : new CodeHolder(AppConstants.ERROR, ""));
                            return;
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new CodeHolder(AppConstants.ERROR, ""));
                        return;
                    }
                }
                // A reply containing the temporarily-unavailable text is posted as ERROR here, not
                // as TEMPORARILY_UNAVAILABLE as the other jobs do.
                EventBus.getDefault().post(new CodeHolder(AppConstants.ERROR, ""));
                return;
            }
            else {
                EventBus.getDefault().post(new CodeHolder(AppConstants.ERROR, ""));
            }
        }
        catch (SocketTimeoutException e2) {
            e2.printStackTrace();
            EventBus.getDefault().post(new CodeHolder("mcash_account_validation_timeout", ""));
        }
        catch (Exception e3) {
            // Any other failure, including encryption or network errors, posts ERROR with empty
            // data.
            e3.printStackTrace();
            EventBus.getDefault().post(new CodeHolder(AppConstants.ERROR, ""));
        }
    }

    @Override
    protected void onCancel(final int n, final Throwable t) {
    }

    @Override
    public void onAdded() {
    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(final Throwable t, final int n, final int n2) {
        return null;
    }

}
