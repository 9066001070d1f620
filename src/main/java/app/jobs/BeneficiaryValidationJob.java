package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.GroupedResult;
import app.model.Beneficiary;
import com.birbit.android.jobqueue.RetryConstraint;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Posts to the format resend endpoint for formatId and reports the beneficiaries as two lists,
 * succeeded and failed, in a GroupedResult event.
 */
public class BeneficiaryValidationJob extends BaseJob {

    private static final String TAG = "BeneficiaryValidationJob";
    /**
     * Shared across instances; only the instance holding the latest value does any work when it
     * runs.
     */
    private static final AtomicInteger jobCounter = new AtomicInteger(0);
    private final int jobId;

    /**
     * One per instance; the first run sees 1, and the run after a token refresh sees 2, which
     * stops any further refresh.
     */
    private int retryCount;
    private final int formatId;


    public BeneficiaryValidationJob(int formatId) {
        super();
        this.jobId = jobCounter.incrementAndGet();
        this.formatId = formatId;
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
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .build();

            SharedPreferences pref = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            pref.getString(AppConstants.DEVICE_ID, "");

            MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");

            // formatId is appended straight to the path, e.g. 42 gives BASE_URL + POST_FMT_RESEND
            // + "42".
            String url = AppConstants.BASE_URL+ AppConstants.POST_FMT_RESEND + formatId;

            // The body is an empty JSON object, "{}", encrypted and sent as text/plain; the format
            // is identified only by the URL.
            JSONObject js = new JSONObject();

            String data = js.toString();
            String temp = CryptoUtils.encrypt(data);
            RequestBody body = RequestBody.create(TEXT, temp);


            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION,pref.getString(AppConstants.ACCESS_TOKEN,""))
                    .post(body)
                    .url(url)
                    .build();

            String responseData = client.newCall(request).execute().body().string();


            // The response is encrypted text and is decrypted before any check; a null result is
            // reported as ERROR.
            String jsondata = CryptoUtils.decrypt(responseData);

            if (jsondata == null) {
                EventBus.getDefault().post(new GroupedResult(AppConstants.ERROR,
                        new ArrayList<Beneficiary>(),
                        new ArrayList<Beneficiary>(),false, ""));
                return;
            } else if (jsondata.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new GroupedResult(AppConstants.ERROR,
                        new ArrayList<Beneficiary>(),
                        new ArrayList<Beneficiary>(),false, ""));
            } else {

                try {

                    JSONObject jsonObject = new JSONObject(jsondata);

                    // Read once up front so every later branch, including the invalid token
                    // branches, can pass the server message on.
                    String message_result = "";
                    if (jsonObject.has("message") && !jsonObject.isNull("message")) {
                         message_result = jsonObject.getString("message");
                    } else {
                        message_result = "";
                    }

                    // On success, "data" must hold both arrays; if either is missing, the JSON
                    // exception is caught below and reported as ERROR with empty lists.
                    if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {

                        JSONObject data_result = jsonObject.getJSONObject("data");
                        JSONArray successList = data_result.getJSONArray("successBeneficiaryResponseDTOList");
                        JSONArray failedList = data_result.getJSONArray("failedBeneficiaryResponseDTOList");

                        ArrayList<Beneficiary> successBenList = new ArrayList<>();
                        ArrayList<Beneficiary> failedBenList = new ArrayList<>();

                        // Items keep the server order; an empty array gives an empty list, not an
                        // error.
                        for (int i = 0; i < successList.length(); i++) {
                            successBenList.add(new Beneficiary().parseJson(successList.getJSONObject(i)));
                        }

                        for (int i = 0; i < failedList.length(); i++) {
                            failedBenList.add(new Beneficiary().parseJson(failedList.getJSONObject(i)));
                        }

                        EventBus.getDefault().post(new GroupedResult(AppConstants.SUCCESS, successBenList, failedBenList,false,message_result));
                        return;

                    } else if (jsonObject.has("status") && !jsonObject.isNull("status")) {

                        if (jsonObject.has("message") && !jsonObject.isNull("message")) {
                            EventBus.getDefault().post(new GroupedResult(jsonObject.getString("status"),
                                    new ArrayList<Beneficiary>(),
                                    new ArrayList<Beneficiary>(),false, message_result));
                        } else {
                            EventBus.getDefault().post(new GroupedResult(jsonObject.getString("status"),
                                    new ArrayList<Beneficiary>(),
                                    new ArrayList<Beneficiary>(),false, message_result));
                        }
                        return;
                    } else if (jsonObject.has("message") && jsonObject.getString("message") != null) {
                        // Getting a message from the response
                        EventBus.getDefault().post(new GroupedResult(AppConstants.ERROR,
                                new ArrayList<Beneficiary>(),
                                new ArrayList<Beneficiary>(),false, message_result));
                        return;

                    } else if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {

                        // Allows only one token refresh: the recursive onRun raises retryCount to
                        // 2, so a second invalid token reports ERROR.
                        if (retryCount < 2) {
                            // first attempt to refresh authorization token
                            AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                            if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                onRun(); // function recursion.
                                return;
                            } else {
                                EventBus.getDefault().post(new GroupedResult(AppConstants.INVALID_TOKEN,
                                        new ArrayList<Beneficiary>(),
                                        new ArrayList<Beneficiary>(),false, message_result));
                            }
                        } else {
                            // have already tried to refresh auth token
                            EventBus.getDefault().post(new GroupedResult(AppConstants.ERROR,
                                    new ArrayList<Beneficiary>(),
                                    new ArrayList<Beneficiary>(),false, message_result));
                        }

                    } else {
                        EventBus.getDefault().post(new GroupedResult(AppConstants.FAILED,
                                new ArrayList<Beneficiary>(),
                                new ArrayList<Beneficiary>(),false, message_result));
                        return;
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    EventBus.getDefault().post(new GroupedResult(AppConstants.ERROR,
                            new ArrayList<Beneficiary>(),
                            new ArrayList<Beneficiary>(),false, ""));
                }

            }

        } catch (SocketTimeoutException ex) {
            ex.printStackTrace();
            // A timeout is reported with its own status and empty lists, kept apart from ERROR.
            EventBus.getDefault().post(new GroupedResult("mcash_account_validation_timeout",
                    new ArrayList<Beneficiary>(),
                    new ArrayList<Beneficiary>(),false, ""));
        } catch (Exception ex) {
            ex.printStackTrace();
            EventBus.getDefault().post(new GroupedResult(AppConstants.ERROR,
                    new ArrayList<Beneficiary>(),
                    new ArrayList<Beneficiary>(),false, ""));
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
