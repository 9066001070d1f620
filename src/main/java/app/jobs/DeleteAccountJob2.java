package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.DeleteAccountEvent;
import th.c_2;
import wg.a0_2;
import wg.c0_2;
import wg.d0_2;
import wg.y_2;

/**
 * Posts exactly one DeleteAccountEvent per run unless a newer job of this type has been created.
 */
public class DeleteAccountJob2 extends BaseJob {

    private static final String TAG = "y";
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    private final int jobNumber;
    private final Long accountId;

    private int retryCount;

    public DeleteAccountJob2(Long productId) {
        this.jobNumber = instanceCounter.incrementAndGet();
        this.accountId = productId;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        // Only the most recently created job of this type is run
        if (jobNumber != instanceCounter.get())
            return;

        retryCount++;

        try {
            a0_2 httpClient =
                    new a0_2.a_2().d(60, TimeUnit.SECONDS).O(60, TimeUnit.SECONDS).I(60, TimeUnit.SECONDS)
                            .c();


            String url = AppConstants.BASE_URL + "/justpay/account/delete";

            y_2 MEDIA_TYPE_MARKDOWN
                    = y_2.g("text/plain; charset=utf-8");

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF,Context.MODE_PRIVATE);
            String pushTokenId = prefs.getString(AppConstants.PUSH_TOKEN_ID,"");

            JSONObject jsonObject = new JSONObject();
            // The id is encrypted on its own and again as part of the body. A null accountId
            // becomes the text "null" rather than throwing.
            jsonObject.put("id",CryptoUtils.encrypt(accountId+""));


            d0_2 requestBody = d0_2.d(MEDIA_TYPE_MARKDOWN,CryptoUtils.encrypt(jsonObject.toString()));

            String result =  CryptoUtils.decrypt(httpClient.b(new c0_2.a_2().a(AppConstants.AUTHORIZATION,prefs.getString(AppConstants
                    .ACCESS_TOKEN, "")).j(requestBody).s(url).b()).i().a().E());

            // A null decrypt result throws here and is reported through the catch as a
            // DeleteAccountEvent with null status.
            if (! result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                JSONObject jsonObject1 = new JSONObject(result);
                if(jsonObject1.has("status")){
                    String status = jsonObject1.getString("status");
                    // The data field is read as a string, so a response whose data is missing
                    // throws and turns into a null-status event.
                    String message = jsonObject1.getString("data");
                    c_2.c().l(new DeleteAccountEvent(status,message));
                }else{
                    c_2.c().l(new DeleteAccountEvent(null, null));
                }

            } else {

                // The unavailable marker is forwarded as the status so listeners can tell it apart
                // from a general failure, which uses a null status.
                c_2.c().l(new DeleteAccountEvent(AppConstants.TEMPORARILY_UNAVAILABLE,null));
            }

        }catch (Exception e) {
            e.printStackTrace();
            c_2.c().l(new DeleteAccountEvent(null,null));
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
