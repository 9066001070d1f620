package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.q_2;

import app.events.SingleValueRecord;
import th.c_2;
import wg.a0_2;
import wg.c0_2;
import wg.d0_2;
import wg.y_2;

import java.net.SocketTimeoutException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import static app.config.AppConstants.*;

/**
 * Posts a fixed amount of "10" as plain, unencrypted JSON. The raw reply string is passed on
 * unparsed as a SingleValueRecord.
 */
public class CreateInvoiceJob extends BaseJob {

    private static final String TAG = "e7";
    private final String label;
    private int retryCount = 0;

    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int sequence = instanceCounter.incrementAndGet(); // only the latest instance runs

    public CreateInvoiceJob(String label) {
        super();
        this.label = label;
    }


    @Override
    public void l() {

    }

    @Override
    protected void m(int cancelReason, Throwable throwable) {
    }

    @Override
    public void n() throws Throwable {
        // This instance has been superseded by a newer CreateInvoiceJob, so nothing is sent or
        // posted.
        if (sequence != instanceCounter.get())
            return;
        retryCount++;
        try {
            String nonce = UUID.randomUUID().toString();
            nonce = nonce.substring(0, nonce.indexOf('-'));

            String testing = nonce;

            nonce = UUID.randomUUID().toString();
            nonce = nonce.substring(0, nonce.indexOf('-'));

            testing = nonce;

            final a0_2 client = new a0_2.a_2()
                    .d(60, TimeUnit.SECONDS)
                    .O(60, TimeUnit.SECONDS)
                    .I(60, TimeUnit.SECONDS)
                    .c();

            String url = BASE_URL + "/ezcash/invoice";
            // Unlike the encrypted jobs, this request is declared as JSON and sent in clear text.
            y_2 mediaType = y_2.g("application/json; charset=utf-8");

            SharedPreferences preferences = b().getSharedPreferences(PAYMASTER_SHARED_PREF,
                    Context.MODE_PRIVATE);

            JSONObject params = new JSONObject();

            params.put("amount", "10");

            d0_2 body = d0_2.d(mediaType, params.toString());

            c0_2 request = new c0_2.a_2()
                    .a(AUTHORIZATION, preferences.getString(ACCESS_TOKEN, ""))
                    .j(body)
                    .s(url).b();

            // This reply is never decrypted or parsed. Any non-null body without the unavailable
            // marker is forwarded as is, error bodies included.
            String response = client.b(request).i().a().E();

            if (response == null) {
                c_2.c().l(new SingleValueRecord(ERROR));
                return;
            }

            // This is the only content check, a plain substring match on the raw reply.
            if (response.contains(TEMPORARILY_UNAVAILABLE)) {
                c_2.c().l(new SingleValueRecord(ERROR));
                return;
            }

            try {

                c_2.c().l(new SingleValueRecord(response));

            } catch (Exception e) {
                e.printStackTrace();
                c_2.c().l(new SingleValueRecord(ERROR));
            }

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            c_2.c().l(new SingleValueRecord("mcash_account_validation_timeout"));
        } catch (Exception e) {
            e.printStackTrace();
            c_2.c().l(new SingleValueRecord(ERROR));
        }
    }

    @Override
    protected q_2 s(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
