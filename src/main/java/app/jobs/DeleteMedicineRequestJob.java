package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.ScopedText;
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
 * Sends a DELETE with an encrypted empty body for one medicine request and reports the outcome as
 * a ScopedText event.
 */
public class DeleteMedicineRequestJob extends BaseJob {

    private static final String TAG = "DeleteMedicineRequestJob";
    /**
     * Shared by all instances; creating a newer job makes older queued ones skip their work.
     */
    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    private final int jobId;

    /**
     * Incremented on each run but never read in this class.
     */
    private int retryCount;
    private final int medicineRequestId;


    public DeleteMedicineRequestJob(int medicineRequestId) {
        super();
        this.jobId = jobCounter.incrementAndGet();
        this.medicineRequestId = medicineRequestId;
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
        retryCount++;

        try {

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            // The id is appended straight to the path, e.g. 7 gives BASE_URL +
            // POST_DELETE_MEDICINE_REQUEST_V2 + "7".
            String url = AppConstants.BASE_URL+ AppConstants.POST_DELETE_MEDICINE_REQUEST_V2 + medicineRequestId;

            MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");
            SharedPreferences pref = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            JSONObject js = new JSONObject();
            String data = js.toString();
            String temp = CryptoUtils.encrypt(data);

            RequestBody body = RequestBody.create(TEXT, temp);

            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, pref.getString(AppConstants.ACCESS_TOKEN, ""))
                    .delete(body)
                    .url(url)
                    .build();

            String responseData = client.newCall(request).execute().body().string();

            String jsondata = CryptoUtils.decrypt(responseData);

            if (jsondata == null) {
                EventBus.getDefault().post(new ScopedText(AppConstants.ERROR, ""));
                return;
            } else if (jsondata.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new ScopedText(AppConstants.ERROR, ""));
                return;
            } else {

                try {

                    JSONObject jsonObject = new JSONObject(jsondata);

                    if (jsonObject.has("status")) {

                        String status = jsonObject.getString("status");

                        if (status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                            EventBus.getDefault().post(new ScopedText(status, ""));
                            return;
                        } else if (status.equalsIgnoreCase(AppConstants.ERROR)) {
                            // For an ERROR status, "data" is passed on as the message text;
                            // without it the text is empty.
                            if (jsonObject.has("data")) {
                                String message = jsonObject.getString("data");
                                EventBus.getDefault().post(new ScopedText(status, message));
                                return;
                            } else {
                                EventBus.getDefault().post(new ScopedText(AppConstants.ERROR, ""));
                                return;
                            }
                        } else if (status.equalsIgnoreCase(AppConstants.FAILURE)) {
                            EventBus.getDefault().post(new ScopedText(AppConstants.FAILURE, ""));
                            return;
                        } else {
                            EventBus.getDefault().post(new ScopedText(AppConstants.ERROR, ""));
                            return;
                        }

                    } else {
                        // This branch runs only when "status" is absent, so getString throws and
                        // the catch below reports ERROR.
                        String status = jsonObject.getString("status");
                        if (status.equalsIgnoreCase(AppConstants.FAILURE)) {
                            EventBus.getDefault().post(new ScopedText(AppConstants.FAILURE, ""));
                            return;
                        } else {
                            EventBus.getDefault().post(new ScopedText(AppConstants.ERROR, ""));
                        }

                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    EventBus.getDefault().post(new ScopedText(AppConstants.ERROR, ""));
                }

            }

        } catch (SocketTimeoutException ex) {
            ex.printStackTrace();
            // A timeout is reported with a separate status string instead of ERROR.
            EventBus.getDefault().post(new ScopedText("mcash_account_validation_timeout", ""));
        } catch (Exception ex) {
            ex.printStackTrace();
            EventBus.getDefault().post(new ScopedText(AppConstants.ERROR, ""));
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
