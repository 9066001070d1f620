/*
 * Uploads a payment slip image for a loan installment as a multipart PUT and reports the outcome
 * on the default EventBus as a TextPairF of status and text. The file at filePath is sent as a
 * JPEG part alongside the installment id and amount, with the stored access token. The reply is
 * read as plain JSON, without the CryptoUtils step the other jobs use. An invalid-token reply
 * leads to one token refresh through BaseJob and a nested onRun, limited by attempts. Only the
 * newest constructed instance uploads.
 */
package app.jobs;

import static app.config.AppConstants.*;

import android.content.Context;
import android.content.SharedPreferences;

import app.events.AuthRefreshCompletedEvent;
import app.events.TextPairF;

import com.birbit.android.jobqueue.RetryConstraint;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class UploadSlipJob extends BaseJob {

    private static final String TAG = "UploadSlipJob";
    private static final AtomicInteger counter = new AtomicInteger(0);
    /**
     * Each constructor takes the next counter value, so only the newest UploadSlipJob keeps a
     * ticket equal to the counter.
     */
    private final int ticket = counter.incrementAndGet();
    private final String filePath;
    private final int installmentId;
    private final String amount;
    private int attempts;

    public UploadSlipJob(String filePath, int installmentId, String amount) {

        this.filePath = filePath;
        this.installmentId = installmentId;
        this.amount = amount;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        // Counted before the ticket check, so a skipped run also raises attempts, although it
        // returns before the count is used.
        attempts += 1;

        // An older instance returns here without posting any event.
        if(counter.get() != 0 && ticket != counter.get()){
            return;
        }

        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            String url = BASE_URL + PUT_LOAN_PAYMENT_SLIP_UPLOAD;

            SharedPreferences sp = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            MediaType MEDIA_TYPE_JPEG = MediaType.parse("image/jpeg");
            // The file is not read at this point; it is streamed when the request is written, so a
            // missing file fails inside execute and ends as FAILED in the catch.
            File file = new File(filePath);

            // installmentId is sent as decimal text, and amount is sent exactly as given.
            RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("image", file.getName(), RequestBody.create(MEDIA_TYPE_JPEG, file))
                    .addFormDataPart("loanInstallmentId", installmentId + "")
                    .addFormDataPart("amount", amount)
                    .build();

            Request request = new Request.Builder()
                    .addHeader(AUTHORIZATION, sp.getString(ACCESS_TOKEN, ""))
                    .put(requestBody)
                    .url(url)
                    .build();

            String responseJsonString = client.newCall(request).execute().body().string();

            JSONObject jsonObject = new JSONObject(responseJsonString);

            if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(SUCCESS)) {
                // data is read with getString, so an object or number arrives in its string form;
                // a missing data key throws and becomes FAILED.
                String data = jsonObject.getString("data");
                EventBus.getDefault().post(new TextPairF(SUCCESS, data));
            } else {
                // Checked before the error field, so any reply with a data key enters here;
                // getJSONObject throws when data is not an object, and the catch then reports
                // FAILED.
                if (jsonObject.has("data") && jsonObject.getString("data") != null) {
                    JSONObject jsonObjectData = jsonObject.getJSONObject("data");

                    // A missing message gives ERROR with empty text rather than null.
                    if(jsonObjectData.has("message") && jsonObjectData.getString("message") != null){
                        EventBus.getDefault().post(new TextPairF(ERROR, jsonObjectData.getString("message")));
                    } else {
                        EventBus.getDefault().post(new TextPairF(ERROR, ""));
                    }

                } else if(jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(INVALID_TOKEN)){
                    // On the first pass attempts is 1, so one refresh runs; the nested onRun
                    // raises it to 2, and a second invalid-token reply posts ERROR.
                    if (attempts < 2) {
                        AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                        if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(SUCCESS)) {
                            onRun();
                        } else {
                            EventBus.getDefault().post(new TextPairF(INVALID_TOKEN, null));
                        }

                    } else {
                        EventBus.getDefault().post(new TextPairF(ERROR, null));
                    }
                } else {
                    EventBus.getDefault().post(new TextPairF(FAILED, null));
                }
            }

        } catch (Exception e) {
            // Every exception, including network errors and timeouts, is reported here as FAILED
            // rather than ERROR.
            EventBus.getDefault().post(new TextPairF(FAILED, null));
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
