/*
 * Fetches one marketplace product by id with an authorised GET, decrypts the reply with
 * CryptoUtils and publishes a TripleRef of status, product and message on EventBus. Success parses
 * the data object into a MarketplaceProduct. An invalid-token reply triggers one refreshAuthToken
 * call and a recursive onRun. Any other reply posts ERROR, with the server's data text as the
 * message when there is one. A static counter lets only the most recently created instance run, so
 * a newer product request supersedes an older one waiting in the queue.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import com.birbit.android.jobqueue.RetryConstraint;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.TripleRef;
import app.cart.MarketplaceProduct;
import app.events.AuthRefreshCompletedEvent;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class ProductDetailsJob2 extends BaseJob
{
    private static final String TAG = "ProductDetailsJob2" ;

    /**
     * Incremented per construction; e.g. requests for products 10 and 11 built in turn leave only
     * the request for 11 to run.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger( 0 );

    private final int instanceId = instanceCounter.incrementAndGet();
    private int retryCount ;

    /**
     * Appended as the id query value, e.g. 42 gives "?id=42"; the nested run after a refresh asks
     * for the same product.
     */
    private final int uniqueId ;

    public ProductDetailsJob2(int uniqueId) {

        this.uniqueId = uniqueId ;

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
        if ( ProductDetailsJob2.instanceCounter.get() != 0 && instanceId != ProductDetailsJob2.instanceCounter.get() ) return ;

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
            urlBuilder.append(AppConstants.BASE_URL)
            .append(AppConstants.GET_MARKETPLACE_PRODUCT_DETAILS_WITH_UNIQUE_ID);

            urlBuilder.append( "?id=" ).append( this.uniqueId ) ;

            String url = urlBuilder.toString();

            // The decrypted text drives every check below; an exception from the call or from
            // decrypt ends in the outer catch with ERROR.
            String response = CryptoUtils.decrypt( httpClient.newCall(new Request.Builder()
            .addHeader(AppConstants.AUTHORIZATION, preferences.getString(AppConstants.ACCESS_TOKEN, ""))
            .get()
            .url(url)
            .build()).execute().body().string() );

            if (response != null)
            {

                if (response.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {

                    // Posted with its own key, a null product and an empty message, so listeners
                    // can tell it apart from ERROR.
                    EventBus.getDefault().post(new TripleRef(AppConstants.TEMPORARILY_UNAVAILABLE,
                            null,  "" ) );

                }

                else {

                    try
                    {
                        JSONObject responseJson = new JSONObject(response);
                        if ((responseJson.has("status"))
                        && (responseJson.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)))
                        {
                            String status =
                                    responseJson.getString("status");

                            // getJSONObject throws if data is missing or is not an object, so such
                            // a success reply is reported as ERROR through the catch.
                            JSONObject dataObject = responseJson.getJSONObject("data");

                            MarketplaceProduct product = new MarketplaceProduct().fromJson(dataObject);

                            // The status text is posted as received, in the server's case.
                            EventBus.getDefault().post( new TripleRef( status, product, "" ));

                        }
                        else if (responseJson.has("error")
                                && responseJson.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN))
                        {

                            // refresh the token once and retry
                            if (retryCount < 2) {
                                // Trace: the first run has retryCount 1 and refreshes; the nested
                                // run has 2, so a repeated invalid-token reply posts ERROR rather
                                // than looping.
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if ( (refreshResult == null) || ! refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                    EventBus.getDefault().post( new TripleRef(
                                            AppConstants.INVALID_TOKEN, null, "" ));
                                }
                                else {
                                    // The nested run first repeats the newest-instance check and
                                    // returns silently if a newer product job has been built.
                                    onRun();
                                }

                            } else {
                                EventBus.getDefault().post( new TripleRef(
                                        AppConstants.ERROR, null, "" ));
                            }
                        }
                        else {
                            // isNull is true both for a missing key and for a JSON null, so the
                            // message is the server's data text only when a real value is present;
                            // getString gives a non-string value in text form.
                            if ( responseJson.has("data") && ! responseJson.isNull("data") ) {

                                EventBus.getDefault().post( new TripleRef(AppConstants.ERROR,
                                        null, responseJson.getString("data") ) ) ;
                            }
                            else {
                                EventBus.getDefault().post( new TripleRef(AppConstants.ERROR, null, "" ));
                            }
                        }

                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();

                        EventBus.getDefault().post( new TripleRef( AppConstants.ERROR, null, "" ));
                    }

                }
            }
            else {
                EventBus.getDefault().post( new TripleRef( AppConstants.ERROR, null, "" ));

            }
        }
        catch (Exception e)
        {
            // Network failures post ERROR with a null product and an empty message.
            EventBus.getDefault().post( new TripleRef( AppConstants.ERROR, null, "" ));

        }
    }
}
