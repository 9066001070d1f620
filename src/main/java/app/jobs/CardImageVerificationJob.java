/*
 * Sends a card id and image name to the server's card image verification endpoint and reports the
 * outcome on the default EventBus as a StringPairRecord. onRun builds an encrypted PUT request,
 * decrypts the reply, and maps the reply's status field to a posted event; every reply path and
 * every caught exception ends in a posted event. A static counter shared by all instances lets
 * only the newest instance send its request. The queue callbacks onAdded and onCancel do nothing.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.StringPairRecord;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class CardImageVerificationJob extends BaseJob
{


    private static final String TAG = "CardImageVerificationJob";
    private final String imageName;
    private final String cardId;
    private int runCount;
    private static final AtomicInteger instanceCount = new AtomicInteger(0);
    /**
     * Taken from the shared counter at construction, so ids run 1, 2, 3 in creation order; with
     * three jobs created, only the one holding 3 passes the check in onRun.
     */
    private final int jobId = instanceCount.incrementAndGet();

    public CardImageVerificationJob(String id, String imageName)
    {

        this.imageName = imageName;
        this.cardId = id;
    }

    @Override
    public void onAdded()
    {
    }

    @Override
    public void onRun() throws Throwable
    {
        // Only the most recently created instance of this job does the request
        if (instanceCount.get() != 0 && jobId != instanceCount.get())
        {
            // A superseded job returns here without posting anything, so subscribers hear only
            // from the newest instance.
            return;
        }
        runCount++;
        try
        {
            // A fresh client per run with 60 second connect, write and read limits; a stalled
            // socket ends in the SocketTimeoutException handler at the bottom.
            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build();

            String url = AppConstants.BASE_URL + "/card/verification/image";

            MediaType mediaTypeJson = MediaType.parse("text/plain; charset=utf-8");

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            JSONObject body = new JSONObject();
            // Each field is encrypted on its own, and the whole JSON text is then encrypted again
            // below, so the server receives ciphertext sent under a text/plain media type.
            body.put("id", CryptoUtils.encrypt(cardId));
            body.put("imageName", CryptoUtils.encrypt(imageName));

            RequestBody requestBody = RequestBody.create(mediaTypeJson, CryptoUtils.encrypt(body.toString()));

            // The access token is read from shared preferences on every run, so the value stored
            // at run time is used, not the one present when the job was queued.
            Request request = new Request.Builder().addHeader(AppConstants.AUTHORIZATION, sharedPreferences
                    .getString(AppConstants.ACCESS_TOKEN, "")).put(requestBody).url(url).build();

            // The raw body is decrypted before any check; a null result from decrypt takes the
            // null branch and posts ERROR.
            String strResponse = CryptoUtils.decrypt(client.newCall(request).execute().body().string());

            if (strResponse != null)
            {
                // A substring test on the decrypted text, done before parsing, so an
                // unavailable-service reply is reported as ERROR without needing valid JSON.
                if (!strResponse.contains(AppConstants.TEMPORARILY_UNAVAILABLE))
                {
                    try
                    {
                        JSONObject jsonObject = new JSONObject(strResponse);

                        if (jsonObject.has("status"))
                        {

                            String status = jsonObject.getString("status");

                            // Matching ignores case, and the success and error events carry the
                            // status string exactly as the server sent it, which can differ in
                            // case from the constant.
                            if (status.equalsIgnoreCase(AppConstants.SUCCESS))
                            {
                                EventBus.getDefault().post(new StringPairRecord(status, ""));
                            } else if (status.equalsIgnoreCase(AppConstants.ERROR))
                            {
                                // The error detail is optional; without a data field the event
                                // carries an empty detail.
                                if (jsonObject.has("data"))
                                {
                                    String data = jsonObject.getString("data");
                                    EventBus.getDefault().post(new StringPairRecord(status, data));
                                } else
                                {
                                    EventBus.getDefault().post(new StringPairRecord(AppConstants.ERROR, ""));
                                }

                            } else if (status.equalsIgnoreCase(AppConstants.FAILURE))
                            {
                                EventBus.getDefault().post(new StringPairRecord(AppConstants.FAILURE, ""));
                            } else
                            {
                                // Any status value other than success, error or failure is folded
                                // into ERROR.
                                EventBus.getDefault().post(new StringPairRecord(AppConstants.ERROR, ""));
                            }

                        } else if (jsonObject.optString("status").equalsIgnoreCase(AppConstants.FAILURE))
                        {

                            EventBus.getDefault().post(new StringPairRecord(AppConstants.FAILURE, ""));

                        } else
                        {
                            EventBus.getDefault().post(new StringPairRecord(AppConstants.ERROR, ""));
                        }

                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        // Malformed JSON in the decrypted reply lands here and is reported as
                        // ERROR.
                        EventBus.getDefault().post(new StringPairRecord(AppConstants.ERROR, ""));
                    }



                } else
                {

                    EventBus.getDefault().post(new StringPairRecord(AppConstants.ERROR, ""));
                }
            } else
            {
                EventBus.getDefault().post(new StringPairRecord(AppConstants.ERROR, ""));
            }


        } catch (SocketTimeoutException e)
        {
            e.printStackTrace();
            // Timeouts get their own event key so subscribers can tell them apart; this catch must
            // stay ahead of the general Exception catch, since Java rejects a subclass catch
            // placed after its superclass.
            EventBus.getDefault().post(new StringPairRecord("mcash_account_validation_timeout", ""));
        } catch (Exception ex)
        {
            ex.printStackTrace();
            // Any other failure, such as a missing response body or a network error, is reported
            // as ERROR.
            EventBus.getDefault().post(new StringPairRecord(AppConstants.ERROR, ""));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable)
    {

    }

    @Override
    protected com.birbit.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount)
    {
        return null;
    }
}
