package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.config.CryptoUtils;
import wg.a0_2;
import wg.c0_2;
import wg.d0_2;
import wg.y_2;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Background job that posts one exception report (user, comment, description) to the server, at
 * most once, with no result event.
 */
public class PostExceptionLogJob extends BaseJob {
    private static final String TAG = "f7";
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    private final int jobId;
    private final String  description;
    private final String  comment;
    private final String  username;

    private int runCount;

    public PostExceptionLogJob(
                               String username,
                               String comment,
                               String description) {
        this.jobId = instanceCounter.incrementAndGet();

        this.username    = username;
        this.comment        = comment;
        this.description  = description;
    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently constructed instance of this job type sends; any older queued
        // instance returns at once, so a burst of reports collapses to the last one.
        if (jobId != instanceCounter.get()) { return; }
        runCount++;

        try {
            a0_2 httpClient =new a0_2.a_2()
                    .d(60, TimeUnit.SECONDS)
                    .O(60, TimeUnit.SECONDS)
                    .I(60, TimeUnit.SECONDS)
                    .c();

            String url = AppConstants.BASE_URL + AppConstants.POST_EXCEPTION_LOG;
            y_2 JSON = y_2.g("text/plain; charset=utf-8");

            // The preferences are read here, but nothing from them goes into the request.
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("username", username);
            // TODO: move to constant
            jsonObject.put("appVersion", 429);
            jsonObject.put("comment", comment);
            jsonObject.put("description", description);

            // The body is the encrypted JSON string sent as plain text, so the server has to
            // decrypt it before parsing.
            d0_2 requestBody = d0_2.d(JSON, CryptoUtils.encrypt(jsonObject.toString())) ;

            c0_2 request =new c0_2.a_2()
                    .j(requestBody)
                    .s(url)
                    .b();

            // The response is read only to check for the unavailable marker; every other reply,
            // and every exception below, ends the run silently with no event.
            String response = httpClient.b(request).i().a().E();

            if (response != null){
                if (response.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    return;
                }
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onCancel(int i, Throwable throwable) {

    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int i, int i1) {
        return null;
    }

    @Override
    public void onAdded() {

    }
}
