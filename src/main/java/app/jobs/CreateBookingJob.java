/*
 * Sends one booking request to the server on a job-queue thread and reports the outcome through
 * EventBus rather than through a return value. The constructor captures every booking field. onRun
 * encrypts each value separately with CryptoUtils, posts the values as a JSON object with the
 * stored access token as the Authorization header, and maps the reply onto a DetailRecord that
 * carries the caller's PaymentDetails. Only the most recently constructed instance of this class
 * sends anything, because every construction bumps a shared counter that onRun checks first. Once
 * a run passes that check, each path, network failures included, ends by posting a DetailRecord.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.SocketTimeoutException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import com.birbit.android.jobqueue.RetryConstraint;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.DetailRecord;
import app.model.PaymentDetails;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.MediaType;
import okhttp3.RequestBody;

public class CreateBookingJob extends BaseJob {
    /**
     * All request data lives in these final strings, fixed at construction. onRun reads nothing
     * else from the caller, so everything the request needs must be passed in when the job is
     * created.
     */
    private final String member,
            needSms,
            nsrNumber,
            foreign,
            teleNo,
            title,
            patientName,
            nid,clientRefNumber,hosId,hospitalName,docId,doctorName,theDay,startTime,theDate,bankCode,email,specializationId,specializationName;
    /**
     * The caller's PaymentDetails object goes into every DetailRecord this job posts. On success
     * onRun also overwrites its primary and secondary text with the doctor and hospital names, so
     * the caller's own object carries those changes.
     */
    private final PaymentDetails store;

    private static final String TAG="CreateBookingJob";
    public CreateBookingJob(
            String member,
            String  needSms,
            String nsrNumber,
            String foreign,
            String teleNo,
            String title,
            String patientName,
            String nid,
            String clientRefNumber,
            String hosId,
            String hospitalName,
            String docId,
            String doctorName,
            String theDay,
            String startTime,
            String theDate,
            String bankCode,
            PaymentDetails store,
            String email,
            String specializationId,
            String specializationName){

        this.member=member;
        this.needSms=needSms;
        this.nsrNumber=nsrNumber;
        this.foreign=foreign;
        this.teleNo=teleNo;
        this.title=title;
        this.patientName=patientName;
        this.nid=nid;
        this.clientRefNumber=clientRefNumber;
        this.hosId=hosId;
        this.hospitalName=hospitalName;
        this.docId=docId;
        this.doctorName=doctorName;
        this.theDay=theDay;
        this.startTime=startTime;
        this.theDate=theDate;
        this.bankCode=bankCode;
        this.store=store;
        this.email=email;
        this.specializationId=specializationId;
        this.specializationName=specializationName;
    }
    /**
     * Shared by every CreateBookingJob. Each construction increments it, and runId keeps the value
     * this instance received. Example: constructing bookings A then B gives runIds 1 and 2 and
     * leaves the counter at 2, so when A runs its check fails and it returns without posting.
     */
    private static final AtomicInteger runCounter=new AtomicInteger(0);
    private final int runId=runCounter.incrementAndGet();
    private int retryCount;
    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // The counter is compared at run time, not at queue time. A job already queued is
        // therefore dropped if another booking job is constructed before it starts, even one for a
        // different booking.
        if(runCounter.get()!=0 && runId!=runCounter.get()){
            // a newer instance of this job has been created; skip this one
            return;
        }
        retryCount++;


        try {
            String orderIdUUIDString=UUID.randomUUID().toString();
            String orderId = orderIdUUIDString.substring(0, orderIdUUIDString.indexOf('-'));
            String paymentIdUUIDString=UUID.randomUUID().toString();
            String paymentId = paymentIdUUIDString.substring(0, paymentIdUUIDString.indexOf('-'));

            // A new client with 60-second connect, read and write timeouts is built for each run.
            // A timeout surfaces as SocketTimeoutException and is reported with its own status
            // further down.
            OkHttpClient httpClient = new OkHttpClient.Builder().
                    connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();


            String url = AppConstants.BASE_URL + AppConstants.POST_CREATE_BOOKING;
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");


            // The access token is read from the app's private preferences when the job runs, not
            // when it is queued. With no token stored, the header is sent with an empty value.
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            // Each value is passed through CryptoUtils.encrypt on its own while the keys stay as
            // plain JSON names. The server therefore receives a normal JSON object whose values
            // are encrypted.
            JSONObject bodyObject = new JSONObject();
            bodyObject.put("member", CryptoUtils.encrypt(member));
            bodyObject.put("needSms",CryptoUtils.encrypt(needSms));
            bodyObject.put("nsr",    CryptoUtils.encrypt(nsrNumber));
            bodyObject.put("foreign",CryptoUtils.encrypt(foreign));
            bodyObject.put("teleNo", CryptoUtils.encrypt(teleNo));
            bodyObject.put("title", CryptoUtils.encrypt(title));

            bodyObject.put("patientName", CryptoUtils.encrypt(patientName));
            bodyObject.put("nid", CryptoUtils.encrypt(nid));
            bodyObject.put("clientRefNumber",CryptoUtils.encrypt(clientRefNumber));
            bodyObject.put("hosId",          CryptoUtils.encrypt(hosId));
            bodyObject.put("hospitalName",   CryptoUtils.encrypt(hospitalName));
            bodyObject.put("docId",          CryptoUtils.encrypt(docId));
            bodyObject.put("doctorName",     CryptoUtils.encrypt(doctorName));
            bodyObject.put("theDay",         CryptoUtils.encrypt(theDay));
            bodyObject.put("startTime",      CryptoUtils.encrypt(startTime));
            bodyObject.put("startTime",      CryptoUtils.encrypt(startTime));
            bodyObject.put("theDate",        CryptoUtils.encrypt(theDate));
            bodyObject.put("bankCode",       CryptoUtils.encrypt(bankCode));
            bodyObject.put("email",          CryptoUtils.encrypt(email));
            bodyObject.put("specializationId",          CryptoUtils.encrypt(specializationId));
            bodyObject.put("specializationName",          CryptoUtils.encrypt(specializationName));


            RequestBody body = RequestBody.create(JSON, bodyObject.toString());
            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .post(body)
                    .url(url)
                    .build();

            // execute blocks this job thread until the whole reply is read. The HTTP status code
            // is not checked, so any reply body goes through the parsing below.
            String strResponse = httpClient.newCall(request).execute().body().string();
            if (strResponse == null) {
                EventBus.getDefault().post(new DetailRecord(AppConstants.ERROR,  null,store));
            } else if (strResponse.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                EventBus.getDefault().post(new DetailRecord(AppConstants.ERROR,  null,store));
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(strResponse);
                    DetailRecord detailRecord;

                    // A reply without a status key is reported as ERROR, the same as a reply that
                    // fails to parse.
                    if (jsonObject.has("status")) {
                        String status = jsonObject.getString("status");
                        if (status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                            // getJSONObject throws if data is missing or is not an object. The
                            // inner catch then posts ERROR instead of SUCCESS, and because this
                            // runs first, store is left unchanged.
                            JSONObject dataJson = jsonObject.getJSONObject("data");
                            // The doctor and hospital names go into store, and the phone, patient
                            // name, title, nid and email go onto the record. The posted record
                            // thus carries the booking details next to the server data.
                            store.setPrimaryText(doctorName);
                            store.setSecondaryText(hospitalName);
                            detailRecord = new DetailRecord(status, dataJson,store);
                            detailRecord.setSubtitle(teleNo);
                            detailRecord.setSummary(patientName);
                            detailRecord.setTitle(title);
                            detailRecord.setNote(nid);
                            detailRecord.setFooter(email);
                            EventBus.getDefault().post(detailRecord);
                        } else {
                            // An ERROR status with a non-empty data value forwards that value as
                            // text through the four-argument DetailRecord. getString turns a
                            // non-string data into its JSON text. Missing or empty data becomes
                            // FAILURE instead.
                            if (status.equalsIgnoreCase(AppConstants.ERROR)) {
                                if (jsonObject.has("data") && jsonObject.getString("data").length() > 0) {
                                    String dataString = jsonObject.getString("data");
                                    detailRecord = new DetailRecord(status, dataString,null,store);
                                    EventBus.getDefault().post(detailRecord);
                                } else {
                                    detailRecord = new DetailRecord(AppConstants.FAILURE,  null,store);
                                    EventBus.getDefault().post(detailRecord);
                                }
                            } else {
                                // Any other status string is passed through unchanged with null
                                // data, whatever type data holds.
                                if (!jsonObject.isNull("data") && jsonObject.get("data") instanceof String) {
                                    detailRecord = new DetailRecord(status, null,store);
                                    EventBus.getDefault().post(detailRecord);
                                } else {
                                    detailRecord = new DetailRecord(status, null,store);
                                    EventBus.getDefault().post(detailRecord);
                                }
                            }
                        }
                    } else {
                        detailRecord = new DetailRecord(AppConstants.ERROR,  null,store);
                        EventBus.getDefault().post(detailRecord);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new DetailRecord(AppConstants.ERROR,  null,store));
                }
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            EventBus.getDefault().post(new DetailRecord("mcash_account_validation_timeout",  null,store));
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new DetailRecord(AppConstants.ERROR,  null,store));
        }
    }
    /**
     * onRun catches every Exception itself, so only a Throwable that is not an Exception can reach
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
