/*
 * Sends a money transfer to a bank account and reports the outcome as a DetailedEntry on the
 * default EventBus. onRun builds the request JSON from the constructor values plus the stored
 * device id, encrypts it as a whole, POSTs it with the access token and decrypts the reply. A
 * success yields the response body, code, wallet item id and cashback points. A reply flagged with
 * the invalid-token error triggers refreshAuthToken and one more call to onRun, bounded by
 * retryCount. Cancellation and the rerun hook also post an ERROR entry.
 */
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
import app.events.AuthRefreshCompletedEvent;
import app.events.DetailedEntry;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;

public class TransferToAccountJob extends BaseJob {

    private static final String TAG = "TransferToAccountJob";
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    private final int jobNumber;
    private final String userEnteredPassword;


    private final String name;
    private final String toAccountNumber;
    private final String amount;
    private final int branchId;
    private final int bankId;
    private final long jpAccountDeviceId;
    private final String reference;
    private final String mobileNumber;

    /**
     * Counts passes through onRun on this instance, including the nested call after a token
     * refresh; with the check against 2 below, at most one refresh is attempted per job.
     */
    private int retryCount;

    public TransferToAccountJob(String userEnteredPassword,String name,String toAccountNumber,String amount,int
            branchId,int bankId,long jpAccountDeviceId,String reference,String mobileNumber) {

        this.jobNumber = instanceCounter.incrementAndGet();
        this.userEnteredPassword = userEnteredPassword;
        this.name = name;
        this.toAccountNumber = toAccountNumber;
        this.amount = amount;
        this.branchId = branchId;
        this.bankId = bankId;
        this.jpAccountDeviceId = jpAccountDeviceId;
        this.reference = reference;
        this.mobileNumber = mobileNumber;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        // Only the most recently created job of this type is run
        if (instanceCounter.get() != 0 && jobNumber != instanceCounter.get())
            return;

        retryCount++;


        try {
            OkHttpClient httpClient =
                    new OkHttpClient.Builder().connectTimeout(120, TimeUnit.SECONDS).writeTimeout(120, TimeUnit.SECONDS).readTimeout(120, TimeUnit.SECONDS)
                            .build();

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF,Context.MODE_PRIVATE);
            // Empty string when no device id has been stored.
            String deviceId =  prefs.getString(AppConstants.DEVICE_ID,"");

            MediaType MEDIA_TYPE_MARKDOWN
                    = MediaType.parse("text/plain; charset=utf-8");
            String url = AppConstants.BASE_URL + AppConstants.POSt_MONEY_TRANSFER_TO_ACCOUNT;

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userEnteredPassword",userEnteredPassword);
            jsonObject.put("jpAccountDeviceId",jpAccountDeviceId);
            jsonObject.put("name",name);
            jsonObject.put("toAccountNumber", toAccountNumber);
            jsonObject.put("amount",amount);
            jsonObject.put("branchId",branchId);
            jsonObject.put("bankId",bankId);
            jsonObject.put("deviceId", deviceId);
            jsonObject.put("mobileNumber",mobileNumber);
            // An empty reference falls back to the payee name, so reference "" with name "Rent"
            // sends "Rent"; a null reference throws and is reported as ERROR.
            jsonObject.put("reference",!reference.equalsIgnoreCase("") ?  reference : name);

            RequestBody requestBody = RequestBody.create(MEDIA_TYPE_MARKDOWN,CryptoUtils.encrypt(jsonObject.toString()));

            String result = CryptoUtils.decrypt(httpClient.newCall(new Request.Builder().addHeader(AppConstants.AUTHORIZATION,prefs.getString(AppConstants
                    .ACCESS_TOKEN, "")).post(requestBody).url(url).build()).execute().body().string());

            // A reply that decrypts to null is reported as ERROR.
            if (result == null) {

                EventBus.getDefault().post(new DetailedEntry(AppConstants.ERROR, null,0,"",0));
                return;
            }


            if(result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)){

                EventBus.getDefault().post(new DetailedEntry(AppConstants.ERROR,null,0,"",0));
                return;

            }

            JSONObject responseJson = new JSONObject(result);
            // Success needs status equal to SUCCESS ignoring case; responseBody, responseCode and
            // walletItemId default to "", 0 and 0 when absent, but both point values are required
            // and a missing one ends in the generic ERROR.
            if(responseJson.has("status") && responseJson.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)){

                String responseBody = responseJson.has("responseBody") ? responseJson.getString("responseBody") :"";
                int responseCode = responseJson.has("responseCode") ? responseJson.getInt("responseCode") :0;
                long walletItemId = responseJson.has("walletItemId") ? responseJson.getLong("walletItemId") :0;


                // Points are packed into a JSON string for the event; the value read from
                // surpriceAmountInPoints is written under surpriseAmountInPoints.
                JSONObject pointsObj = new JSONObject();
                pointsObj.put("cashbackAmountInPoints",responseJson.getDouble("cashbackAmountInPoints"));
                pointsObj.put("surpriseAmountInPoints",responseJson.getDouble("surpriceAmountInPoints"));

                EventBus.getDefault().post(new DetailedEntry(AppConstants.SUCCESS,  responseBody,responseCode,pointsObj.toString(),walletItemId));
                return;

            }

            // A missing or JSON-null status with a message becomes an ERROR carrying that message
            // and the optional responseCode.
            if(!responseJson.has("status") || responseJson.isNull("status") ){
                if(responseJson.has("message") && responseJson.getString("message")!=null ){

                    int responseCode = responseJson.has("responseCode") ? responseJson.getInt("responseCode") :0;
                    EventBus.getDefault().post(new DetailedEntry(AppConstants.ERROR ,
                            responseJson.getString("message"),responseCode,"",0));
                    return;

                }


                // The error text is compared with INVALID_TOKEN ignoring case.
                if(responseJson.has("error") && responseJson.getString("error").equalsIgnoreCase(AppConstants
                        .INVALID_TOKEN)){

                    // The first pass arrives here with retryCount 1; after a refresh the nested
                    // pass arrives with 2, so a second invalid-token reply ends as ERROR instead
                    // of refreshing again.
                    if(retryCount >= 2){
                        EventBus.getDefault().post(new DetailedEntry(AppConstants.ERROR,null,0,"",0));
                        return;
                    }

                    // Refresh the access token and run the transfer again on success
                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                    // On a successful refresh onRun runs again on the same thread and instance, so
                    // the newest-job guard applies again and, if a newer job now exists, the
                    // nested call returns without posting; the return below keeps this pass from
                    // posting a second event.
                    if(refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)){
                        onRun();
                    }else{

                        EventBus.getDefault().post(new DetailedEntry(AppConstants.INVALID_TOKEN,null,0,"",0));
                    }

                    return;

                }
                // No status, no message and no invalid-token error is reported as FAILED.
                EventBus.getDefault().post(new DetailedEntry(AppConstants.FAILED,null,0,"",0));
                return;

            }


            // A status other than SUCCESS is passed on unchanged, with the message when one is
            // present and not JSON null.
            if(responseJson.has("message")  && !responseJson.isNull("message")){
                EventBus.getDefault().post(new DetailedEntry(responseJson.getString("status"), responseJson.getString("message"),0,"",0));
                return;

            }

            EventBus.getDefault().post(new DetailedEntry(responseJson.getString("status"), null,0,"",0));


        } catch (SocketTimeoutException s) {
            s.printStackTrace();
            // Timeouts from any of the 120 second limits get their own tag instead of ERROR.
            EventBus.getDefault().post(new DetailedEntry("mcash_account_validation_timeout",null,0,"",0));
        } catch (Exception e) {
            e.printStackTrace();
            // Any other failure, including malformed JSON or a missing required key, becomes a
            // detail-free ERROR.
            EventBus.getDefault().post(new DetailedEntry(AppConstants.ERROR,null,0,"",0));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

        // A cancelled transfer still produces an ERROR entry, so listeners are not left waiting.
        EventBus.getDefault().post(new DetailedEntry(AppConstants.ERROR,null,0,"",0));

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Posts ERROR before returning; this hook is reached only by throwables that onRun's catch
        // blocks do not handle.
        EventBus.getDefault().post(new DetailedEntry(AppConstants.ERROR,null,0,"",0));
        return null;
    }
}
