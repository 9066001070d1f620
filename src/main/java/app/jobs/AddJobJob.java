/*
 * Posts a JSON description of a job entry to the server's add-job endpoint and reports the outcome
 * only through EventBus as a StringPairRecord holding a status and a message. The constructor
 * captures the request fields. onRun builds a fresh OkHttp client, reads the access token from the
 * shared preferences file, sends the POST synchronously and maps the reply text to a
 * status/message pair. A static counter shared by all instances lets only the most recently
 * constructed job do any work, so a newer job supersedes older ones still waiting to run.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import com.birbit.android.jobqueue.RetryConstraint;

import app.config.AppConstants;
import app.events.StringPairRecord;
import org.greenrobot.eventbus.EventBus;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class AddJobJob extends BaseJob
{
    private static final String TAG = "AddJobJob" ;

    /**
     * Shared by every instance and bumped once per construction, so its current value is the id of
     * the newest job; with jobs built as ids 1, 2 and 3, only job 3 passes the check in onRun, and
     * jobs 1 and 2 return without posting any event.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger( 0 );

    private final int instanceId = instanceCounter.incrementAndGet();
    private int retryCount ;


    /**
     * Copied into the request body unchanged; JSONObject.put drops a key whose value is null, so a
     * null field is left out of the body.
     */
    private final int profileJobId ;
    private final String nic, nicImageName, imageName, address, additionalDataField ;

    public AddJobJob(int profileJobId, String nic, String nicImageName, String imageName, String address,
                     String additionalDataField) {

        this.profileJobId = profileJobId ;
        this.nic = nic ;
        this.nicImageName = nicImageName ;
        this.imageName = imageName ;
        this.address = address ;
        this.additionalDataField = additionalDataField ;

    }

    @Override
    public void onAdded() {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {

        // onRun catches every Exception itself and reports it through EventBus, so only throwables
        // that are not Exceptions could reach this hook.
        return null;

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    public void onRun() throws Throwable {

        // only the most recently created job of this kind runs
        if ( AddJobJob.instanceCounter.get() != 0 && instanceId != AddJobJob.instanceCounter.get() ) return ;

        retryCount++ ;

        try
        {

            // A new client with 60-second connect, write and read timeouts is built on every run;
            // a read that exceeds its limit surfaces as the SocketTimeoutException handled at the
            // bottom.
            OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS).build();

            StringBuilder sb = new StringBuilder();
            sb.append( AppConstants.BASE_URL )
            .append( AppConstants.POST_ADD_JOB );

            String url = sb.toString();

            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            SharedPreferences prefs = getApplicationContext().getSharedPreferences( AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            JSONObject body = new JSONObject();

            body.put( "profileJobId", this.profileJobId );
            body.put( "nic", this.nic );
            body.put( "nicImageName",  this.nicImageName );
            body.put( "imageName",  this.imageName );
            body.put( "address",  this.address );
            // Both coordinates are sent as the fixed value 0; nothing in this job supplies a
            // location.
            body.put( "latitude",  0 );
            body.put( "longitude",  0 );
            body.put( "additionalDataField",  this.additionalDataField );

            RequestBody requestBody = RequestBody.create(
                    mediaType, body.toString() );

            // A missing token yields an empty string, and the Authorization header is still added
            // with that value.
            String accessToken = prefs.getString(
                    AppConstants.ACCESS_TOKEN, "" );

            // execute() blocks the job thread until the whole reply has been read into a String;
            // connection or read failures throw and skip to the catch blocks below.
            String response = httpClient.newCall(
                    new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, accessToken )
                    .post( requestBody )
                    .url(url)
                    .build()).execute().body().string();

            if (response != null)
            {

                // A substring test on the raw text, done before any JSON parsing, so an
                // unavailable page that is not JSON is still recognised; it is reported as ERROR
                // with an empty message.
                if (response.contains(AppConstants.TEMPORARILY_UNAVAILABLE))
                {
                    EventBus.getDefault().post( new StringPairRecord(
                            AppConstants.ERROR, "" ));

                }
                else {

                    try{

                        JSONObject responseJson = new JSONObject( response );

                        if (responseJson.has("status")) {

                            String status = responseJson.getString( "status" );
                            // Matching ignores case, and the event carries the server's own status
                            // text, so a reply of "Success" posts "Success" rather than the
                            // constant.
                            if ( status.equalsIgnoreCase( AppConstants.SUCCESS ) ) {

                                EventBus.getDefault().post( new StringPairRecord(
                                        status, "" ));

                            }

                            else if ( status.equalsIgnoreCase( AppConstants.ERROR ) ) {

                                // For an error reply, the server's data text becomes the event
                                // message; without data, the message is empty.
                                if ( responseJson.has( "data" )) {
                                    EventBus.getDefault().post( new StringPairRecord(
                                            status, responseJson.getString( "data" ) ));
                                }
                                else {
                                    EventBus.getDefault().post( new StringPairRecord(
                                            AppConstants.ERROR, "" ));
                                }
                            }
                            else {
                                EventBus.getDefault().post( new StringPairRecord(
                                        AppConstants.ERROR, "" ));
                            }
                        }
                        else {
                            if (responseJson.getString( "status" ).equalsIgnoreCase( AppConstants.FAILURE )) {
                                EventBus.getDefault().post( new StringPairRecord(
                                        AppConstants.FAILURE, "" ));
                            }
                            else {
                                EventBus.getDefault().post( new StringPairRecord(
                                        AppConstants.ERROR, "" ));
                            }
                        }

                    }
                    catch (Exception e){

                        // Malformed JSON or a non-string status lands here, and the listener sees
                        // only ERROR with an empty message.
                        e.printStackTrace();

                        EventBus.getDefault().post( new StringPairRecord(
                                AppConstants.ERROR, "" ) );

                    }
                }
            }
            else{
                EventBus.getDefault().post( new StringPairRecord(
                        AppConstants.ERROR, "" ));

            }

        }
        catch (SocketTimeoutException e) {

            // This catch must come before the general Exception catch because
            // SocketTimeoutException is a subclass of Exception; it is the only path that posts
            // the dedicated timeout key instead of ERROR.
            e.printStackTrace();

            EventBus.getDefault().post( new StringPairRecord( "mcash_account_validation_timeout", "" ));
        }
        catch (Exception e)
        {
            e.printStackTrace();

            // Any other failure, such as a refused connection, ends here with ERROR and an empty
            // message.
            EventBus.getDefault().post( new StringPairRecord(
                    AppConstants.ERROR, "" ));

        }
    }
}
