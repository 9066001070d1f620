package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.NamedValue;
import th.c_2;
import wg.a0_2;
import wg.c0_2;
import wg.d0_2;
import wg.y_2;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Marks one marketplace item as favourite by substituting its id into the endpoint path.
 */
public class UpdateFavouriteJob extends BaseJob {
    private static final String TAG = "t8";

    /**
     * Only the most recently constructed instance passes the check in onRun.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int instanceId = instanceCounter.incrementAndGet();
    private int attemptCount;

    private final long itemId;

    public UpdateFavouriteJob(long itemId) {
        this.itemId = itemId;
    }

    @Override
    public void onAdded() {
    }

    @Override
    protected void onCancel(final int cancelReason, final Throwable throwable) {
    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created instance of this job does any work
        if (instanceId != instanceCounter.get()) {
            return;
        }

        attemptCount++;

        try {
            a0_2 client = new a0_2.a_2()
                    .d(120L, TimeUnit.SECONDS)
                    .O(120L, TimeUnit.SECONDS)
                    .I(120L, TimeUnit.SECONDS).c();

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF,
                    Context.MODE_PRIVATE);

            y_2 mediaType = y_2.g("text/plain; charset=utf-8");
            String baseUrl = AppConstants.BASE_URL + AppConstants.POST_MARKETPLACE_UPDATE_ITEM_AS_FAVOURITE;
            // Replaces every "{id}" in the path; for example, item 42 yields ".../42/...".
            String url = baseUrl.replace("{id}", itemId + "");

            JSONObject jsonObject = new JSONObject();
            // The body is an encrypted empty JSON object; the item is identified only by the URL.
            d0_2 requestBody = d0_2.d(mediaType, CryptoUtils.encrypt(jsonObject.toString()));

            String result = client.b(new c0_2.a_2()
                    .a(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .j(requestBody)
                    .s(url)
                    .b()
            ).i().a().E();

            result = CryptoUtils.decrypt(result);

            // An empty or null decrypted result and the temporary-unavailable marker both post
            // ERROR with a null value.
            if (result == null || result.equalsIgnoreCase("")) {
                c_2.c().l(new NamedValue(AppConstants.ERROR, null));
                return;
            } else if (result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)){
                c_2.c().l(new NamedValue(AppConstants.ERROR, null));
                return;
            }

            JSONObject jsonObj = new JSONObject(result);
            if (jsonObj.has("status") && jsonObj.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                c_2.c().l(new NamedValue(AppConstants.SUCCESS, ""));
            } else if (jsonObj.has("data") && !jsonObj.isNull("data")){
                String failedReason = jsonObj.getString("data");
                c_2.c().l(new NamedValue(AppConstants.FAILED, failedReason));
            } else {
                c_2.c().l(new NamedValue(AppConstants.FAILED, null));
            }

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            // The timeout label is the same string the account job uses.
            c_2.c().l(new NamedValue("mcash_account_validation_timeout", null));
        } catch (Exception e) {
            e.printStackTrace();
            c_2.c().l(new NamedValue(AppConstants.ERROR, null));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(final Throwable throwable, final int runCount, final int maxRunCount) {
        return null;
    }
}
