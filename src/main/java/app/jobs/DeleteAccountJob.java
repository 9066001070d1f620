package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.TextHolder3;
import app.events.TextPairK;
import th.c_2;
import wg.a0_2;
import wg.c0_2;
import wg.d0_2;
import wg.y_2;

/**
 * Background job that asks the server to delete one account and posts exactly one result event.
 * The event class depends on variant: 1 posts TextPairK, any other value posts TextHolder3. No
 * path throws out of onRun, because every failure becomes an ERROR or timeout event.
 */
public class DeleteAccountJob extends BaseJob {
    private static final String TAG = "r6";
    private static final AtomicInteger jobSequence = new AtomicInteger(0);
    private final String accountId;
    private final String userId;
    private final int variant;
    /**
     * Each new instance takes the next number from a counter shared by every instance of this
     * class. That makes the newest one the only instance that passes the check in onRun.
     */
    private final int jobId = jobSequence.incrementAndGet();
    private int runCount;

    public DeleteAccountJob(String accountId, int variant, String userId) {
        this.accountId = accountId;
        this.userId = userId;
        this.variant = variant;

    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created job of this type does any work
        if (jobId != jobSequence.get()){
            return;
        }
        runCount++;
        try {
            a0_2 httpClient = new a0_2.a_2()
                    .d(60, TimeUnit.SECONDS)
                    .O(60, TimeUnit.SECONDS)
                    .I(60, TimeUnit.SECONDS)
                    .c();

            String url = AppConstants.BASE_URL + AppConstants.POST_JUST_PAY_DELETE_ACCOUNT;
            y_2 MEDIA_TYPE = y_2.g("text/plain; charset=utf-8");
            SharedPreferences prefs = b().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            JSONObject jsonRequest = new JSONObject();
            // This is sent as plain JSON and then encrypted as a whole. The field names must match
            // what the server expects.
            jsonRequest.put("jp_account_id", accountId);
            jsonRequest.put("jp_user_id", userId);

            d0_2 body = d0_2.d(MEDIA_TYPE,
                    CryptoUtils.encrypt(jsonRequest.toString()));

            c0_2 request;

            request = new c0_2.a_2()
                    .a(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .j(body)
                    .s(url)
                    .b();

            // A null result after decryption is reported as ERROR rather than being parsed.
            String responseBody = CryptoUtils.decrypt(httpClient.b(request).i().a().E());
            if (responseBody == null) {
                c_2.c().l(variant == 1 ? new TextPairK(AppConstants.ERROR, "") : new TextHolder3(AppConstants.ERROR, ""));
                return;
            }
            // A temporarily-unavailable reply is checked before parsing and reported as plain
            // ERROR. It is not retried.
            if (responseBody.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                c_2.c().l(variant == 1 ? new TextPairK(AppConstants.ERROR, "") : new TextHolder3(AppConstants.ERROR, ""));
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject(responseBody);
                if (jsonObject.has("status")) {
                    String status = jsonObject.getString("status");
                    if (status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                        // On SUCCESS the message is null, whereas every other outcome carries a
                        // string.
                        if (variant == 1)
                            c_2.c().l(new TextPairK(status, null));
                        else c_2.c().l(new TextHolder3(status, null));
                    } else if (status.equalsIgnoreCase(AppConstants.ERROR)) {
                        // The server's data text is passed through unchanged. An ERROR status
                        // without data is reported as FAILURE instead.
                        if (jsonObject.has("data") && jsonObject.getString("data") != null)
                            c_2.c().l(variant == 1 ? new TextPairK(status, jsonObject.getString("data")) : new TextHolder3(status, jsonObject.getString("data")));
                        else {
                            c_2.c().l(variant == 1 ? new TextPairK(AppConstants.FAILURE, "") : new TextHolder3(AppConstants.FAILURE, ""));
                        }
                    } else c_2.c().l(variant == 1 ? new TextPairK(AppConstants.FAILURE, "") : new TextHolder3(AppConstants.FAILURE, ""));
                } else if (jsonObject.getString("status").equalsIgnoreCase(AppConstants.FAILURE))
                    c_2.c().l(variant == 1 ? new TextPairK(AppConstants.FAILURE, "") : new TextHolder3(AppConstants.FAILURE, ""));
                else if (jsonObject.getString("status").equalsIgnoreCase(AppConstants.INSUFFICIENT_FUNDS))
                    c_2.c().l(variant == 1 ? new TextPairK(AppConstants.INSUFFICIENT_FUNDS, "") : new TextHolder3(AppConstants.INSUFFICIENT_FUNDS, ""));
                else{
                    c_2.c().l(variant == 1 ? new TextPairK(AppConstants.ERROR, "") : new TextHolder3(AppConstants.ERROR, ""));
                }
            } catch (Exception e) {
                e.printStackTrace();
                c_2.c().l(variant == 1 ? new TextPairK(AppConstants.ERROR, "") : new TextHolder3(AppConstants.ERROR, ""));
            }

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            c_2.c().l(variant == 1 ? new TextPairK("mcash_account_validation_timeout", "") : new TextHolder3("mcash_account_validation_timeout", ""));
        } catch (Exception e) {
            e.printStackTrace();
            c_2.c().l(variant == 1 ? new TextPairK(AppConstants.ERROR, "") : new TextHolder3(AppConstants.ERROR, ""));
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
