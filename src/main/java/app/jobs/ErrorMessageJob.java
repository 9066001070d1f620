package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.config.AppConstants;
import app.events.LabelledCode;
import eventbus.EventBus;
import http.HttpClient;
import http.HttpRequest;
import org.json.JSONObject;

/**
 * Looks up the localized text for a server response code and posts it as a LabelledCode; the
 * message is empty on any failure.
 */
public class ErrorMessageJob extends Job {

    private final static String TAG = "z1";
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int instanceId = instanceCounter.incrementAndGet();

    private SharedPreferences prefs;

    private final int responseCode;
    private final String language;
    private final long errorId;


    /**
     * Params(1) sets the job priority; errorId is sent as the "id" query parameter.
     */
    public ErrorMessageJob(int responseCode, String language, long errorId) {
        super(new Params(1).i().h());
        this.responseCode = responseCode;
        this.language = language;
        this.errorId = errorId;
    }

    @Override
    public void l() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    public void n() throws Throwable {

        // Skip if a newer job of this type has been created since.
        if (instanceId != instanceCounter.get()) return;

        try{

            HttpClient httpClient = (new HttpClient.HttpClientBuilder())
                    .d(60L, TimeUnit.SECONDS)
                    .O(60L, TimeUnit.SECONDS)
                    .I(60L, TimeUnit.SECONDS)
                    .c();

            // language is concatenated unencoded, so it must already be a query-safe code.
            String url = AppConstants.BASE_URL + AppConstants.GET_ERROR_MESSAGE_FOR_ERROR_CODE + "?responseCode="+responseCode+"&language="+language+"&id="+errorId;

            prefs = b().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            HttpRequest request = (new HttpRequest.HttpRequestBuilder())
                    .a(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .d()
                    .s(url)
                    .b();

            String responseBodyStr = httpClient.b(request).i().a().E();

            if (responseBodyStr != null) {

                if(responseBodyStr.contains(AppConstants.TEMPORARILY_UNAVAILABLE)){
                    EventBus.c().l(new LabelledCode(AppConstants.TEMPORARILY_UNAVAILABLE,""));
                    return;
                }


                try {
                    JSONObject jsonObject = new JSONObject(responseBodyStr);

                    if(jsonObject.has("status")) {

                        String status = jsonObject.getString("status");
                        if(status != null && status.equalsIgnoreCase(AppConstants.SUCCESS)) {

                            String data = jsonObject.getString("data");

                            LabelledCode v = new LabelledCode(status, data);
                            EventBus.c().l(v);
                        } else{
                            // A non-success status is forwarded unchanged with an empty message,
                            // unlike the jobs that collapse it to ERROR.
                            EventBus.c().l(new LabelledCode(status, ""));
                        }
                    }else{
                        // Without a "status" key this job posts ERROR and never attempts a token
                        // refresh.
                        EventBus.c().l(new LabelledCode(AppConstants.ERROR, ""));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.c().l(new LabelledCode(AppConstants.ERROR, ""));
                }
            } else {
                EventBus.c().l(new LabelledCode(AppConstants.ERROR, ""));
            }
            
        }catch (Exception e){
            EventBus.c().l(new LabelledCode(AppConstants.ERROR,""));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
