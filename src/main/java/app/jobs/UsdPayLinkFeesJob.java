/*
 * Asks the server for the fee on a USD pay link for a given amount, category and donation id, and
 * posts the fee with a status as a MeasuredValue on EventBus. onRun builds a query URL, sends an
 * authorised GET, decrypts the body with CryptoUtils and maps the reply to a fee/status pair. The
 * fee is 0.0 in every outcome except a success that carries data. An invalid-token reply triggers
 * one refreshAuthToken call and a recursive onRun, limited by retryCount. The static counter means
 * only the newest instance does any work.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import com.birbit.android.jobqueue.RetryConstraint;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.MeasuredValue;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class UsdPayLinkFeesJob extends BaseJob
{
    private static final String TAG = "UsdPayLinkFeesJob" ;

    /**
     * This check compares only with the current value, which is at least 1 once any instance
     * exists; e.g. after instances 4 and 5 are built, only 5 runs.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger( 0 );

    private final int instanceId = instanceCounter.incrementAndGet();
    private int retryCount ;

    /**
     * Appended to the URL as given; amount "10.50", category 2 and donationId 7 give
     * "?amount=10.50&category=2&donationId=7".
     */
    private final String amount ;
    private final int category, donationId ;

    /**
     * Held on the instance and reassigned on every run, so the nested run after a refresh reloads
     * the preferences and the token.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    public UsdPayLinkFeesJob(String amount, int category, int donationId) {

        this.amount = amount ;
        this.category = category ;
        this.donationId = donationId ;

    }

    @Override
    public void onAdded() {

    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {

        return null;

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    public void onRun() throws Throwable {

        // only the most recently created job of this kind runs
        if ( instanceId != UsdPayLinkFeesJob.instanceCounter.get() ) return ;

        retryCount++ ;

        try
        {

            OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS).build();

            StringBuilder urlBuilder = new StringBuilder();

            urlBuilder.append( AppConstants.BASE_URL )
            .append( AppConstants.GET_USD_PAY_LINK_FEES);

            urlBuilder.append( "?amount=" ).append( this.amount ) ;
            urlBuilder.append( "&category=" ).append( this.category ) ;
            urlBuilder.append( "&donationId=" ).append( this.donationId ) ;

            String url = urlBuilder.toString();

            prefs = getApplicationContext().getSharedPreferences(
                    AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE );

            prefsEditor = prefs.edit();

            Log.d( TAG, "GET_USD_PAY_LINK_FEES url: " + url ) ;

            // Blocks the job thread until the raw body has been read; network failures go to the
            // outer catch, which posts a null status.
            String response = httpClient.newCall( new Request.Builder()
            .addHeader( AppConstants.AUTHORIZATION,
            prefs.getString( AppConstants.ACCESS_TOKEN, "") )
            .get()
            .url(url)
            .build()).execute().body().string();

            // Holds the decrypted text despite its name; the raw body is in response.
            String encryptedResult = CryptoUtils.decrypt(response);

            Log.d( TAG, "GET_USD_PAY_LINK_FEES encryptedResult: " + response ) ;
            Log.d( TAG, "GET_USD_PAY_LINK_FEES result: " + encryptedResult ) ;

            // A null decrypt result is reported at the bottom as TEMPORARILY_UNAVAILABLE, while
            // text that contains the unavailable marker is reported just below as ERROR.
            if (encryptedResult != null)
            {

                if (encryptedResult.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {

                    EventBus.getDefault().post( new MeasuredValue(
                            0.0, AppConstants.ERROR ));

                }
                else {

                    try
                    {

                        JSONObject responseJson = new JSONObject( encryptedResult );

                        // A reply with a status key is always settled inside this branch, so the
                        // invalid-token branch below is reached only when status is absent.
                        if (responseJson.has("status")) {

                            String status = responseJson.getString(
                                    "status");

                            // A success with null or missing data posts SUCCESS with a fee of 0.0;
                            // any status other than success posts ERROR.
                            if ( status != null && status.equalsIgnoreCase( AppConstants.SUCCESS )) {

                                if ( responseJson.has( "data")
                                        && ! responseJson.isNull( "data" )) {

                                    // getDouble throws if data cannot be read as a number, which
                                    // sends control to the inner catch and a null status; data of
                                    // 1.75 posts 1.75 with SUCCESS.
                                    double feeAmount = responseJson.getDouble( "data" ) ;

                                    EventBus.getDefault().post( new MeasuredValue(
                                            feeAmount, AppConstants.SUCCESS ));
                                }
                                else {

                                    EventBus.getDefault().post( new MeasuredValue(
                                            0.0, AppConstants.SUCCESS ));
                                }

                            }
                            else {

                                EventBus.getDefault().post( new MeasuredValue(
                                        0.0, AppConstants.ERROR ));

                            }

                        }
                        else if (responseJson.has("error")
                                && responseJson.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {

                            // refresh the token once and retry
                            if (retryCount < 2) {
                                // Trace: the first run has retryCount 1 and refreshes; the nested
                                // run has 2, so a second invalid-token reply posts ERROR with a
                                // fee of 0.0.
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if ( (refreshResult == null) || ! refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                    EventBus.getDefault().post( new MeasuredValue(
                                            0.0, AppConstants.INVALID_TOKEN ));

                                }
                                else {
                                    // The nested run repeats the newest-instance check and returns
                                    // without posting if a newer fee job has been built.
                                    onRun();
                                }

                            } else {
                                EventBus.getDefault().post( new MeasuredValue(
                                        0.0, AppConstants.ERROR ));
                            }

                        }
                        else
                        {
                            // A reply with neither a status nor an invalid-token error is reported
                            // as SUCCESS with a zero fee.
                            EventBus.getDefault().post( new MeasuredValue(
                                    0.0, AppConstants.SUCCESS ));

                        }

                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();

                        // Parse failures post a null status rather than ERROR, so listeners must
                        // handle a null status.
                        EventBus.getDefault().post( new MeasuredValue(
                                0.0, null ));

                    }


                }

            }

            else{

                EventBus.getDefault().post( new MeasuredValue(
                        0.0, AppConstants.TEMPORARILY_UNAVAILABLE ));

            }

        }
        catch (Exception e)
        {

            // Network and decrypt failures also post a 0.0 fee with a null status.
            EventBus.getDefault().post( new MeasuredValue( 0.0, null ));

        }
    }
}
