package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.q_2;

import app.events.AccountResponse;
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
 * Sends the two account ids encrypted and turns the decrypted reply into one AccountResponse per
 * run. The recursive retry below may post a second one.
 */
public class ValidateAccountJob extends BaseJob {

    private static final String TAG = "e6";
    private final String accountId;
    private final String accountIdSecondary;
    private int retryCount = 0;

    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    /**
     * Each new instance takes the next counter value, so creating a later job makes every earlier
     * instance return at once from n().
     */
    private final int sequence = instanceCounter.incrementAndGet(); // only the latest instance runs

    public ValidateAccountJob(String accountId, String accountIdSecondary) {
        super();
        this.accountId = accountId;
        this.accountIdSecondary = accountIdSecondary;
    }

    @Override
    public void l() {

    }

    @Override
    protected void m(int cancelReason, Throwable throwable) {

    }

    @Override
    public void n() throws Throwable {
        // This instance has been superseded, so nothing is sent and no AccountResponse is posted.
        if (sequence != instanceCounter.get())
            return;
        // This counter is per instance, and the recursive n() call below reuses it. The first run
        // sees 1 and the retry sees 2.
        retryCount++;
        try {
            final a0_2 client = new a0_2.a_2()
                    .d(120, TimeUnit.SECONDS)
                    .O(120, TimeUnit.SECONDS)
                    .I(120, TimeUnit.SECONDS)
                    .c();

            final SharedPreferences prefs = b()
                    .getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String uniqueID = prefs.getString(DEVICE_ID, "");

            final String jsonType = "text/plain; charset=utf-8";
            String url = BASE_URL + POST_CLASSIFIEDS_PURCHASE_BULK_POSTING_PACKAGE_JUSTPAY;
            y_2 mediaType = y_2.g(jsonType);
            JSONObject params = new JSONObject();
            params.put("id", accountId);
            params.put("accountId", accountIdSecondary);
            final d0_2 body = d0_2.d(mediaType, encrypt(params.toString()));

            c0_2 request = new c0_2.a_2()
                    .a(AUTHORIZATION, prefs.getString(ACCESS_TOKEN, ""))
                    .j(body)
                    .s(url)
                    .b();

            String result = client.b(request).i().a().E();
            result = decrypt(result);
            // An empty reply, or one that decrypts to null, is reported as ERROR without being
            // parsed.
            if (result == null || result.equalsIgnoreCase("")) {
                c_2.c().l(new AccountResponse(ERROR, null, 0, ""));
                return;
            }

            if (result != null && result.contains(TEMPORARILY_UNAVAILABLE)) {
                c_2.c().l(new AccountResponse(ERROR, null, 0, ""));
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject(result);
                // Branch order matters. A status of SUCCESS wins even when the reply also carries
                // message, error or data.
                if (jsonObject.has("status") && jsonObject.getString("status").
                        equalsIgnoreCase(SUCCESS)) {
                    String mcashSession;
                    String message = "";
                    int responseCode = 0;
                    if (jsonObject.has("responseBody"))
                        mcashSession = jsonObject.getString("responseBody");
                    else
                        mcashSession = "";

                    if (jsonObject.has("responseCode"))
                        responseCode = jsonObject.getInt("responseCode");

                    c_2.c().l(new AccountResponse(SUCCESS, mcashSession, responseCode, message));
                } else if (jsonObject.has("message") && jsonObject.getString("message") != null) {
                    int code = 0;

                    if (jsonObject.has("responseCode"))
                        code = jsonObject.getInt("responseCode");

                    c_2.c().l(new AccountResponse(ERROR, jsonObject.getString("message"), code, ""));
                } else if (jsonObject.has("error") && jsonObject.getString("error").
                        equalsIgnoreCase(INVALID_TOKEN)) {
                    // Allows at most one token refresh per instance. Run 1 may refresh and call
                    // n() again. Run 2 reports ERROR if the token is still rejected.
                    if (retryCount < 2) {
                        if (refreshAuthToken() != null && refreshAuthToken().getStatus().equalsIgnoreCase(SUCCESS))
                            n();
                        else
                            c_2.c().l(new AccountResponse(INVALID_TOKEN, null, 0, ""));
                    } else
                        c_2.c().l(new AccountResponse(ERROR, null, 0, ""));

                }
                else if (jsonObject.has("data") && !jsonObject.isNull("data")) {
                    // Here the reply has no usable status, message or INVALID_TOKEN error, so a
                    // non-null data value is passed on with FAILED.
                    c_2.c().l(new AccountResponse(FAILED, jsonObject.getString("data"), 0, ""));
                }

                else
                    c_2.c().l(new AccountResponse(FAILED, null, 0, ""));
            } catch (Exception e) {
                e.printStackTrace();
                c_2.c().l(new AccountResponse(ERROR, null, 0, ""));
            }

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            c_2.c().l(new AccountResponse("mcash_account_validation_timeout", null, 0, ""));
        }

        catch (Exception e){
            e.printStackTrace();
            c_2.c().l(new AccountResponse(ERROR, null, 0, ""));
        }
    }

    @Override
    protected q_2 s(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
