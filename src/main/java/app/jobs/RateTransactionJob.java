package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.birbit.android.jobqueue.q_2;

import app.events.KeyValueRecord;
import th.c_2;
import wg.a0_2;
import wg.c0_2;
import wg.d0_2;
import wg.y_2;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import static app.config.AppConstants.*;
import static app.config.CryptoUtils.decrypt;
import static app.config.CryptoUtils.encrypt;

/**
 * Posts a rating for one transaction, encrypted, and reports the outcome as KeyValueRecord events.
 */
public class RateTransactionJob extends BaseJob {

    private final long transactionId;
    private int rating;
    private int retryCount = 0;
    private static final String TAG = "e9";

    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    /**
     * Only the most recently created RateTransactionJob sends anything. Earlier instances return
     * without posting.
     */
    private final int sequence = instanceCounter.incrementAndGet(); // only the latest instance runs

    public RateTransactionJob(long transactionId, int rating) {
        super();
        this.transactionId = transactionId;
        this.rating = rating;
    }

    @Override
    public void l() {

    }

    @Override
    protected void m(int cancelReason, Throwable throwable) {
        // Both m(...) and s(...) post ERROR, so a receiver may get more than one ERROR for the
        // same job.
        c_2.c().l(new KeyValueRecord(ERROR, null));
    }

    @Override
    public void n() throws Throwable {
        if (sequence != instanceCounter.get())
            return;
        retryCount++;
        try {
            final a0_2 client = new a0_2.a_2()
                    .d(120, TimeUnit.SECONDS)
                    .O(120, TimeUnit.SECONDS)
                    .I(120, TimeUnit.SECONDS)
                    .c();

            String url = BASE_URL + POST_PENDING_TRANSACTION_RATING;
            y_2 mediaType = y_2.g("text/plain; charset=utf-8");
            SharedPreferences preferences = b()
                    .getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            JSONObject params = new JSONObject();
            // The id goes out as a JSON number because transactionId is a long.
            params.put("id", transactionId);
            params.put("rating", rating);

            Log.d(TAG, "POST_PENDING_TRANSACTION_RATING url: " + url);
            Log.d(TAG, "POST_PENDING_TRANSACTION_RATING params: " + params);

            final d0_2 body = d0_2.d(mediaType, encrypt(params.toString()));
            c0_2 request = new c0_2.a_2()
                    .a(AUTHORIZATION, preferences.getString(ACCESS_TOKEN, ""))
                    .j(body)
                    .s(url).b();
            String result = client.b(request).i().a().E();
            result = decrypt(result);
            Log.d(TAG, "POST_PENDING_TRANSACTION_RATING result: " + result);

            // Only null counts as failure here. An empty reply reaches the JSON parse, throws, and
            // is reported as ERROR by the inner catch.
            if (result == null) {
                c_2.c().l(new KeyValueRecord(ERROR, null));
                return;
            }
            if (result.contains(TEMPORARILY_UNAVAILABLE)) {
                c_2.c().l(new KeyValueRecord(ERROR, null));
                return;
            }
            try {

                JSONObject jsonObject = new JSONObject(result);

                // Any reply with a status field is forwarded with its status and data. If data is
                // missing, getString throws and ERROR is posted instead.
                if (jsonObject.has("status")) {
                    String status = jsonObject.getString("status");
                    String data = jsonObject.getString("data");
                    c_2.c().l(new KeyValueRecord(status, data));
                } else if (jsonObject.getString("status").equalsIgnoreCase(FAILURE))
                    c_2.c().l(new KeyValueRecord(FAILURE, null));
                else if (jsonObject.getString("status").equalsIgnoreCase(INSUFFICIENT_FUNDS))
                    c_2.c().l(new KeyValueRecord(INSUFFICIENT_FUNDS, null));
                else
                    c_2.c().l(new KeyValueRecord(ERROR, null));
            } catch (Exception e) {
                e.printStackTrace();
                c_2.c().l(new KeyValueRecord(ERROR, null));
            }

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            c_2.c().l(new KeyValueRecord("mcash_account_validation_timeout", null));
        } catch (Exception e) {
            e.printStackTrace();
            c_2.c().l(new KeyValueRecord(ERROR, null));
        }
    }

    @Override
    protected q_2 s(Throwable throwable, int runCount, int maxRunCount) {
        c_2.c().l(new KeyValueRecord(ERROR, null));
        return null;
    }
}
