/*
 * Reports a failed mandate for an account by POSTing {"jp_account_id": accountId} encrypted with
 * CryptoUtils, then decrypting the reply. The outcome goes to the default EventBus as a pair of
 * status code and detail text. The pair is built as a TitledPair when paymentType is 1 and as a
 * KeyValueEntry for any other value, so every branch repeats that same choice. Only the newest job
 * of this class, judged by a static counter, sends the request. Every path past that check,
 * including caught timeouts and exceptions, ends by posting one event.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.KeyValueEntry;
import app.events.TitledPair;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

public class ValidateMandateFailedJob extends BaseJob {

    private static final String TAG = ValidateMandateFailedJob.class.getSimpleName();
    private static final AtomicInteger jobIdCounter = new AtomicInteger(0);
    /**
     * Ids are handed out as 1, 2, 3 in creation order by a counter shared by all instances of this
     * class.
     */
    private final int jobId = jobIdCounter.incrementAndGet();
    private final String accountId;
    /**
     * Only the value 1 selects TitledPair; 0, 2 or any other value selects KeyValueEntry.
     */
    private final int paymentType;
    private int attemptCount;

    public ValidateMandateFailedJob(String accountId, int paymentType) {
        super();
        this.accountId = accountId;
        this.paymentType = paymentType;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {

        // Only the most recently created job of this kind does any work
        if(jobId != jobIdCounter.get()) {
            // The counter is at least 1 once any job exists, so this comparison alone decides. For
            // example, with jobs 1, 2 and 3 created, jobs 1 and 2 return here and post nothing.
            return;
        }
        attemptCount++;

        try{

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            String url = AppConstants.BASE_URL + AppConstants.POST_JUST_PAY_USER_MANDATE_FAILED;
            // The body is CryptoUtils.encrypt output, not raw JSON, and is sent labelled as
            // text/plain.
            MediaType JSON_TYPE = MediaType.parse("text/plain; charset=utf-8");
            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(
                    AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            JSONObject json = new JSONObject();
            // A null accountId makes put remove the key, so the text encrypted is then "{}".
            json.put("jp_account_id", accountId);

            RequestBody requestBody = RequestBody.create(JSON_TYPE, CryptoUtils.encrypt(json.toString()));


            Request httpRequest = new Request.Builder()
                    .addHeader(
                            AppConstants.AUTHORIZATION,
                            sharedPref.getString(AppConstants.ACCESS_TOKEN, "")
                    )
                    .post(requestBody).url(url).build();

            String result = client.newCall(httpRequest).execute().body().string();
            // The reply is decrypted before the checks below, so they all work on the plain text.
            // Anything thrown while decrypting ends in the outer catch as ERROR.
            result = CryptoUtils.decrypt(result);

            // A null reply and a reply containing TEMPORARILY_UNAVAILABLE both post ERROR with an
            // empty detail and skip parsing.
            if (result == null) {
                if(paymentType == 1) {
                    EventBus.getDefault().post(new TitledPair(AppConstants.ERROR, ""));
                }else {
                    EventBus.getDefault().post(new KeyValueEntry(AppConstants.ERROR, ""));
                }
                return;
            } else if (result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                if(paymentType == 1) {
                    EventBus.getDefault().post(new TitledPair(AppConstants.ERROR, ""));
                }else {
                    EventBus.getDefault().post(new KeyValueEntry(AppConstants.ERROR, ""));
                }
                return;
            }

            try{

                JSONObject resultObj = new JSONObject(result);

                // data is assigned only on the error-with-data branch; every other event is built
                // from literals and constants.
                String status, data = null;

                if(resultObj.has("status")) {
                    status = resultObj.getString("status");

                    // SUCCESS is posted with a null detail and the server's own spelling of the
                    // status, whereas the other outcomes post an empty-string detail.
                    if(status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                        if(paymentType == 1) {
                            EventBus.getDefault().post(new TitledPair(status, null));
                        }else {
                            EventBus.getDefault().post(new KeyValueEntry(status, null));
                        }
                    } else if(status.equalsIgnoreCase(AppConstants.ERROR)){
                        // An error status with "data" uses the data text as the detail. For
                        // example, an ERROR status with data "Mandate revoked" and paymentType 1
                        // posts a TitledPair of that status and "Mandate revoked". Without a
                        // "data" key, FAILURE with an empty detail is posted instead.
                        if(resultObj.has("data")) {
                            if(resultObj.getString("data") != null) {
                                data = resultObj.getString("data");
                                if(paymentType == 1) {
                                    EventBus.getDefault().post(new TitledPair(status, data));
                                }else {
                                    EventBus.getDefault().post(new KeyValueEntry(status, data));
                                }
                            }else {
                                if(paymentType == 1) {
                                    EventBus.getDefault().post(new TitledPair(AppConstants.FAILURE, ""));
                                }else {
                                    EventBus.getDefault().post(new KeyValueEntry(AppConstants.FAILURE, ""));
                                }
                            }
                        }else {
                            if(paymentType == 1) {
                                EventBus.getDefault().post(new TitledPair(AppConstants.FAILURE, ""));
                            }else {
                                EventBus.getDefault().post(new KeyValueEntry(AppConstants.FAILURE, ""));
                            }
                        }
                    }else if(status.equalsIgnoreCase(AppConstants.INSUFFICIENT_FUNDS)) {
                        if(paymentType == 1) {
                            EventBus.getDefault().post(new TitledPair(AppConstants.INSUFFICIENT_FUNDS, ""));
                        }else {
                            EventBus.getDefault().post(new KeyValueEntry(AppConstants.INSUFFICIENT_FUNDS, ""));
                        }
                    }else {
                        // Any status that matches none of SUCCESS, ERROR or INSUFFICIENT_FUNDS is
                        // reported as FAILURE, not ERROR.
                        if(paymentType == 1) {
                            EventBus.getDefault().post(new TitledPair(AppConstants.FAILURE, ""));
                        }else {
                            EventBus.getDefault().post(new KeyValueEntry(AppConstants.FAILURE, ""));
                        }
                    }

                }else {
                    // Without a "status" key getString throws and the error event is posted below
                    if(resultObj.getString("status").equalsIgnoreCase(AppConstants.FAILURE)) {
                        if(paymentType == 1) {
                            EventBus.getDefault().post(new TitledPair(AppConstants.FAILURE, ""));
                        }else {
                            EventBus.getDefault().post(new KeyValueEntry(AppConstants.FAILURE, ""));
                        }
                    }else if(resultObj.getString("status").equalsIgnoreCase(AppConstants.INSUFFICIENT_FUNDS)) {
                        if(paymentType == 1) {
                            EventBus.getDefault().post(new TitledPair(AppConstants.INSUFFICIENT_FUNDS, ""));
                        }else {
                            EventBus.getDefault().post(new KeyValueEntry(AppConstants.INSUFFICIENT_FUNDS, ""));
                        }
                    }else {
                        if(paymentType == 1) {
                            EventBus.getDefault().post(new TitledPair(AppConstants.ERROR, ""));
                        }else {
                            EventBus.getDefault().post(new KeyValueEntry(AppConstants.ERROR, ""));
                        }
                    }
                }


            }catch(Exception e){
                // Invalid JSON, or a reply without "status", ends here as ERROR with an empty
                // detail.
                e.printStackTrace();
                if(paymentType == 1) {
                    EventBus.getDefault().post(new TitledPair(AppConstants.ERROR, ""));
                } else {
                    EventBus.getDefault().post(new KeyValueEntry(AppConstants.ERROR, ""));
                }
            }

        } catch(SocketTimeoutException ste) {
            // This catch must come before the general Exception catch, as Java requires for a
            // subclass. The literal timeout code lets subscribers tell a timeout apart from ERROR.
            ste.printStackTrace();
            if(paymentType == 1) {
                EventBus.getDefault().post(new TitledPair("mcash_account_validation_timeout", ""));
            } else {
                EventBus.getDefault().post(new KeyValueEntry("mcash_account_validation_timeout", ""));
            }
        } catch(Exception e) {
            // Any other exception from building the request or running the call, such as a
            // connection failure, is posted as ERROR with an empty detail.
            e.printStackTrace();
            if(paymentType == 1) {
                EventBus.getDefault().post(new TitledPair(AppConstants.ERROR, ""));
            } else {
                EventBus.getDefault().post(new KeyValueEntry(AppConstants.ERROR, ""));
            }
        }

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Every Exception is handled inside onRun and posted as an event, so an ordinary failure
        // never reaches this method.
        return null;
    }
}
