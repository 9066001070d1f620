/*
 * Submits one foreign transfer to several beneficiaries and reports the result as a GroupedResult
 * on EventBus. onRun builds a JSON body from the card, amount, exchange rate, order id, the stored
 * device id and the beneficiaries. It encrypts the whole body with CryptoUtils, posts it as
 * text/plain with the stored access token as the Authorization header, and decrypts the reply
 * before parsing it. A successful reply is split into lists of succeeded and failed beneficiaries;
 * every other outcome posts empty lists with a status and the server message. An invalid-token
 * reply triggers one token refresh and a full rerun, and only the most recently constructed
 * instance of this class sends anything.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.birbit.android.jobqueue.RetryConstraint;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.GroupedResult;
import app.model.Beneficiary;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ForeignMtTransferJob extends BaseJob {

    /**
     * threeDsValue holds the constructor's ex argument and is sent in the body as three_ds_value.
     */
    private final String userEnteredPassword,threeDsValue;
    private final int cardId;
    private final double totalAmount;
    private final String authorization;
    /**
     * Must be the text of a JSON array. onRun parses it with new JSONArray, and any other text
     * throws before a request is made, which ends in an ERROR result.
     */
    private final String beneficiaries;
    private final int exchangeRateId;
    private final String orderId;

    private static final String TAG="ForeignMtTransferJob";
    /**
     * Shared by every ForeignMtTransferJob. Each construction takes the next value as runId, and
     * onRun returns without posting unless no later instance exists. Example: transfers
     * constructed as runIds 4 and 5 leave the counter at 5, so only runId 5 sends.
     */
    private static final AtomicInteger runCounter=new AtomicInteger(0);
    private final int runId=runCounter.incrementAndGet();
    /**
     * Counts passes through onRun on this instance, including the rerun after a token refresh. The
     * INVALID_TOKEN branch uses it to allow only one refresh.
     */
    private int retryCount;
    public ForeignMtTransferJob(String userEnteredPassword,String ex,int  cardId,double  totalAmount,String  authorization,
                                String beneficiaries,int  exchangeRateId,String orderId){
        this.userEnteredPassword=userEnteredPassword;
        this.threeDsValue=ex;
        this.cardId=cardId;
        this.totalAmount=totalAmount;
        this.authorization=authorization;
        this.beneficiaries=beneficiaries;
        this.exchangeRateId=exchangeRateId;
        this.orderId=orderId;
    }
    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        if(runCounter.get()!=0 && runId!=runCounter.get()){
            // a newer instance of this job has been created; skip this one
            return;
        }
        retryCount++;

        try {
            // The client uses 120-second connect, read and write timeouts. A timeout is reported
            // with its own status in the catch at the end.
            OkHttpClient httpClient = new OkHttpClient.
                    Builder().connectTimeout(120,TimeUnit.SECONDS).readTimeout(120,TimeUnit.SECONDS).writeTimeout(120,TimeUnit.SECONDS).build();

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            // Sent as deviceUuid. It is an empty string when no device id has been stored.
            String deviceId=sharedPreferences.getString(AppConstants.DEVICE_ID, "");
            // The body is sent as encrypted text rather than as a JSON document, so the media type
            // is text/plain.
            MediaType JSON = MediaType.parse("text/plain; charset=utf-8");

            String url = AppConstants.BASE_URL +AppConstants.POST_FOREIGN_MT_TRANSFER;


            JSONObject bodyObject = new JSONObject();
            bodyObject.put("userEnteredPassword", userEnteredPassword);
            bodyObject.put("deviceUuid", deviceId);

            bodyObject.put("three_ds_value", threeDsValue);
            bodyObject.put("card_id", cardId);
            bodyObject.put("total_amount", totalAmount);
            // This body key is always an empty string. The token actually used is the stored
            // access token sent in the Authorization header.
            bodyObject.put("authorization", "");
            bodyObject.put("beneficiaries", new JSONArray(beneficiaries));
            bodyObject.put("exchangeRateId", exchangeRateId);
            bodyObject.put("orderId", orderId);


            // The whole JSON text is encrypted as one string, unlike the booking job, which
            // encrypts each value separately.
            RequestBody body = RequestBody.create(JSON,CryptoUtils.encrypt(bodyObject.toString()));


            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION,sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url)
                    .build();
            Response response = httpClient.newCall(request).execute();
            String strResponse = response.body().string();


            // The reply is decrypted before any check, so both the TEMPORARILY_UNAVAILABLE test
            // and the JSON parse work on the decrypted text. A null result from decrypt is
            // reported as ERROR.
            strResponse=CryptoUtils.decrypt(strResponse);


            if (strResponse == null) {
                EventBus.getDefault().post(new GroupedResult(AppConstants.ERROR,new ArrayList<>(),new ArrayList<>(),false,""));
            } else {
                if (strResponse.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    EventBus.getDefault().post(new GroupedResult(AppConstants.ERROR,new ArrayList<>(),new ArrayList<>(),false,""));
                } else {
                    try {
                        GroupedResult groupedResult;
                        JSONObject jsonObject = new JSONObject(strResponse);
                        // message defaults to an empty string when the key is missing or JSON
                        // null. Every result posted from a parsed reply carries it.
                        String message = "";
                        if (jsonObject.has("message")) {
                            if(!jsonObject.isNull("message")){
                                message = jsonObject.getString("message");
                            }
                        }

                        // Success requires a data object holding both beneficiary arrays. If
                        // either array is missing, or any entry fails to parse, the exception is
                        // caught below and ERROR is posted, so a partial list is never reported.
                        if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                            JSONObject dataJsonObject = jsonObject.getJSONObject("data");
                            JSONArray successBeneficiaryResponseDTOList = dataJsonObject.getJSONArray("successBeneficiaryResponseDTOList");
                            JSONArray failedBeneficiaryResponseDTOList = dataJsonObject.getJSONArray("failedBeneficiaryResponseDTOList");
                            // Each entry becomes a Beneficiary through parseJson, in server order.
                            // Empty arrays simply give empty lists.
                            ArrayList<Beneficiary> beneficiarySuccessList = new ArrayList<>();
                            ArrayList<Beneficiary> beneficiaryFailedList = new ArrayList<>();
                            for (int i = 0; i < successBeneficiaryResponseDTOList.length(); i++) {
                                JSONObject successBeneficiary = successBeneficiaryResponseDTOList.getJSONObject(i);
                                beneficiarySuccessList.add(new Beneficiary().parseJson(successBeneficiary));
                            }
                            for (int i = 0; i < failedBeneficiaryResponseDTOList.length(); i++) {
                                JSONObject failedBeneficiary = failedBeneficiaryResponseDTOList.getJSONObject(i);
                                beneficiaryFailedList.add(new Beneficiary().parseJson(failedBeneficiary));
                            }
                            groupedResult = new GroupedResult(AppConstants.SUCCESS, beneficiarySuccessList, beneficiaryFailedList, false,message);
                            EventBus.getDefault().post(groupedResult);
                        }

                          else if(jsonObject.has("status") && !jsonObject.isNull("status")){
                            // Any other non-null status becomes the result status, with empty
                            // lists and the message, or an empty message when none was sent.
                            if(jsonObject.has("message") && !jsonObject.isNull("message")){
                                groupedResult = new GroupedResult(jsonObject.getString("status"), new ArrayList<>(),new ArrayList<>(), false, message);
                                EventBus.getDefault().post(groupedResult);
                            }else{
                                groupedResult = new GroupedResult(jsonObject.getString("status"), new ArrayList<>(),new ArrayList<>(),false, message);
                                EventBus.getDefault().post(groupedResult);
                            }
                        }
                        else if (jsonObject.has("message") && jsonObject.getString("message") != null) {
                            // Reached when status is absent or JSON null and a message key is
                            // present. The result is ERROR with that message.
                            groupedResult = new GroupedResult(AppConstants.ERROR, new ArrayList<>(),new ArrayList<>(), false, message);
                            EventBus.getDefault().post(groupedResult);
                        } else if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                            // This token branch runs only when the reply has no usable status and
                            // no message. retryCount was raised at the start of this run, so the
                            // first pass sees 1 and may refresh. The rerun raises it to 2, and a
                            // second invalid-token reply then posts ERROR instead of looping.
                            if (retryCount < 2) {
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                    // The rerun repeats the runId check and the whole request with
                                    // the refreshed token, and posts its own result. This outer
                                    // call posts nothing after the rerun returns, and nothing at
                                    // all if the rerun is skipped as superseded.
                                    this.onRun();
                                } else {
                                    // A refresh that returns null or a non-success status is
                                    // reported as INVALID_TOKEN rather than ERROR, which keeps it
                                    // apart from other failures.
                                    groupedResult = new GroupedResult(AppConstants.INVALID_TOKEN,new ArrayList<>(),new ArrayList<>(), false, message);
                                    EventBus.getDefault().post(groupedResult);
                                }
                            } else {
                                groupedResult = new GroupedResult(AppConstants.ERROR,new ArrayList<>(),new ArrayList<>(), false, message);
                                EventBus.getDefault().post(groupedResult);
                            }
                        } else {
                            // A reply with no status, no message and no matching error value is
                            // reported as FAILED.
                            groupedResult = new GroupedResult(AppConstants.FAILED,new ArrayList<>(),new ArrayList<>(), false, message);
                            EventBus.getDefault().post(groupedResult);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        GroupedResult groupedResult;
                        groupedResult = new GroupedResult(AppConstants.ERROR,new ArrayList<>(),new ArrayList<>(), false, "");
                        EventBus.getDefault().post(groupedResult);
                    }


                }
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            GroupedResult groupedResult;
            groupedResult = new GroupedResult("mcash_account_validation_timeout",new ArrayList<>(),new ArrayList<>(), false, "");
            EventBus.getDefault().post(groupedResult);
        } catch (Exception e) {
            e.printStackTrace();
            GroupedResult groupedResult;
            groupedResult = new GroupedResult(AppConstants.ERROR,new ArrayList<>(),new ArrayList<>(), false, "");
            EventBus.getDefault().post(groupedResult);
        }
    }

    /**
     * onRun catches every Exception itself, so only a Throwable that is not an Exception reaches
     * this method.
     */
    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }
}
