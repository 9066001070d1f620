/*
 * Loads one page of money-transfer history with an authorised GET, decrypts the reply with
 * CryptoUtils and posts it as a NamedTypeList of TransferRecord2 objects on EventBus. The page
 * number is fixed at construction and sent as a query parameter. A success reply yields the full
 * list. An invalid-token reply triggers a single refreshAuthToken call and a recursive onRun. Any
 * other outcome posts a status with a null list. A static counter lets only the newest instance
 * run.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.birbit.android.jobqueue.RetryConstraint;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.NamedTypeList;
import app.model.TransferRecord2;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class MoneyTransferHistoryJob extends BaseJob
{
    private static final String TAG = "MoneyTransferHistoryJob" ;

    /**
     * Shared by all instances: if requests for page 1 and then page 2 are built before either
     * runs, only page 2 is fetched and page 1 returns silently.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger( 0 );

    private final int instanceId = instanceCounter.incrementAndGet();
    private int retryCount;

    /**
     * Sent as the pageNo query value, e.g. 3 gives "?pageNo=3"; the nested run after a token
     * refresh reuses the same value.
     */
    private final int pageNo ;

    public MoneyTransferHistoryJob(int pageNo)
    {

        this.pageNo = pageNo ;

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
        if ( MoneyTransferHistoryJob.instanceCounter.get() != 0 && instanceId != MoneyTransferHistoryJob.instanceCounter.get() ) return ;

        retryCount++ ;

        try
        {

            OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS).build();

            SharedPreferences preferences ;

            StringBuilder urlBuilder = new StringBuilder();

            preferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            urlBuilder.append(
                    AppConstants.BASE_URL ).append(AppConstants.GET_MONEY_TRANSFER_HISTORY);
            urlBuilder.append("?pageNo=").append( this.pageNo );

            String url = urlBuilder.toString();

            // The whole body is decrypted before any check, so the unavailable test and the JSON
            // parsing both see decrypted text; an exception from decrypt goes to the outer catch
            // and posts ERROR.
            String response = CryptoUtils.decrypt( httpClient.newCall(
                    new Request.Builder()
                            .addHeader(AppConstants.AUTHORIZATION, preferences.getString(AppConstants.ACCESS_TOKEN, ""))
                            .get()
                            .url(url)
                            .build()).execute().body().string() );

            // If decrypt returns null, the else branch at the bottom posts ERROR.
            if (response != null)
            {

                if (response.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {

                    EventBus.getDefault().post( new NamedTypeList(AppConstants.TEMPORARILY_UNAVAILABLE, null ));

                }
                else {

                    try
                    {
                        JSONObject responseJson = new JSONObject(response);
                        if ((responseJson.has("status"))
                        && (responseJson.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)))
                        {
                            String status = responseJson.getString("status");
                            JSONArray dataArray = responseJson.getJSONArray("data");
                            ArrayList<TransferRecord2> arrayList = new ArrayList<>();

                            // There is no cap on the count: every element becomes a record, so an
                            // empty data array posts the success status with an empty list.
                            for (int i = 0; i < dataArray.length(); i++ ) {

                                arrayList.add(new TransferRecord2().fromJson(dataArray.getJSONObject(i)));

                            }

                            EventBus.getDefault().post( new NamedTypeList(status, arrayList ));

                        }
                        else if (responseJson.has("error")
                                && responseJson.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN))
                        {

                            // refresh the token once and retry
                            if (retryCount < 2) {
                                // Trace: retryCount is 1 on the first run, so a refresh is tried;
                                // the nested run sees 2, and another invalid-token reply then
                                // posts ERROR.
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if ( (refreshResult == null) || ! refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                    EventBus.getDefault().post( new
                                            NamedTypeList( AppConstants.INVALID_TOKEN, null ));
                                }
                                else {
                                    // The nested run rebuilds the request with the same page and
                                    // repeats the newest-instance check, so it posts nothing if a
                                    // newer history job now exists.
                                    onRun();
                                }

                            } else {
                                EventBus.getDefault().post( new
                                        NamedTypeList( AppConstants.ERROR, null ));
                            }

                        }
                        else
                        {
                            // A non-success status, or a reply with neither status nor the
                            // invalid-token error, posts ERROR.
                            EventBus.getDefault().post( new NamedTypeList(AppConstants.ERROR, null) );

                        }

                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();

                        EventBus.getDefault().post( new NamedTypeList(AppConstants.ERROR, null) );

                    }


                }

            }
            else{

                EventBus.getDefault().post( new NamedTypeList(AppConstants.ERROR, null) );

            }

        }
        catch (Exception e)
        {

            // Network and decrypt failures post ERROR with a null list and print no stack trace.
            EventBus.getDefault().post( new NamedTypeList(AppConstants.ERROR, null) );

        }
    }

}
