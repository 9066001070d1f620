/*
 * Downloads the list of foreign exchange rates with an authorized GET, decrypts the reply with
 * CryptoUtils, and posts a SectionRecord holding the list and a status on the default EventBus.
 * Every event carries a non-null list, which is empty on most failure paths. An INVALID_TOKEN
 * reply causes one token refresh and a nested rerun of onRun(), bounded by the attempts counter,
 * and a job superseded by a newer one of this kind posts nothing.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.SectionRecord;
import app.model.ExchangeRate;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class ForeignCurrenciesJob extends BaseJob {
    /**
     * Incremented by each construction; if jobs holding tickets 1 and 2 exist, only job 2 does the
     * work.
     */
    private static final AtomicInteger sequence = new AtomicInteger(0);
    private final int ticket = sequence.incrementAndGet();
    private static final String TAG = "ForeignCurrenciesJob";
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    /**
     * Counts runs of this instance, including the nested rerun, so only the first run may refresh
     * the token.
     */
    private int attempts;

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int reason, Throwable throwable) {

    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created job of this kind does the work
        if (sequence.get() != 0 && ticket != sequence.get()) return;

        attempts += 1;
        try {
            // Connect, write and read each time out after 60 seconds, and a timeout throws into
            // the outer catch.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            String url = AppConstants.BASE_URL + AppConstants.GET_FOREIGN_MT_CURRENCIES;
            prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            editor = prefs.edit();

            Log.d(TAG, "GET_FOREIGN_MT_CURRENCIES url: " + url);

            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();

            // A failure between here and the parse, such as an I/O error, reaches the outer catch,
            // which posts a fresh empty list with ERROR.
            String encryptedResult = client.newCall(request).execute().body().string();

            String result = CryptoUtils.decrypt(encryptedResult);
            Log.d(TAG, "GET_FOREIGN_MT_CURRENCIES encryptedResult: " + encryptedResult);
            Log.d(TAG, "GET_FOREIGN_MT_CURRENCIES result: " + result);

            // Created before any branch so that every event below carries this same list object.
            ArrayList<ExchangeRate> exchangeRates = new ArrayList<>();
            // A null decrypt result is reported as ERROR, and a decrypted reply containing the
            // marker as TEMPORARILY_UNAVAILABLE.
            if (result != null) {
                if (!result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject object = new JSONObject(result);
                        if (object.has("status")) {
                            String s = object.getString("status");
                            if (s != null && s.equalsIgnoreCase(AppConstants.SUCCESS)) {
                                // On SUCCESS, data is an array and each element becomes one
                                // ExchangeRate in order; an empty array gives SUCCESS with an
                                // empty list.
                                JSONArray jsonArray = object.getJSONArray("data");
                                for (int index = 0; index < jsonArray.length(); index += 1) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(index);
                                    ExchangeRate exchangeRate = new ExchangeRate().fromJson(jsonObject);
                                    exchangeRates.add(exchangeRate);
                                }
                                EventBus.getDefault().post(new SectionRecord(exchangeRates, AppConstants.SUCCESS));
                            } else {
                                EventBus.getDefault().post(new SectionRecord(exchangeRates, AppConstants.ERROR));
                            }
                        } else if (object.has("error")) {
                            String error = object.getString("error");
                            if (error.equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                                if (attempts < 2) {
                                    // Refresh the token and run again
                                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                    if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                        // The rerun uses the refreshed token from preferences and
                                        // posts its own record with its own list; a second
                                        // INVALID_TOKEN then posts ERROR, because attempts is 2.
                                        onRun();
                                    } else {
                                        EventBus.getDefault().post(new SectionRecord(exchangeRates, AppConstants.INVALID_TOKEN));
                                    }
                                } else {
                                    EventBus.getDefault().post(new SectionRecord(exchangeRates, AppConstants.ERROR));
                                }
                            } else {
                                EventBus.getDefault().post(new SectionRecord(exchangeRates, AppConstants.ERROR));
                            }
                        } else {
                            // Neither a status nor an error field was present.
                            EventBus.getDefault().post(new SectionRecord(exchangeRates, AppConstants.ERROR));
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        // If parsing fails partway through the array, the list already holds the
                        // rates parsed before the failing element, and it is posted with a null
                        // status.
                        EventBus.getDefault().post(new SectionRecord(exchangeRates, null));
                    }
                } else {
                    // The marker is searched for in the decrypted text, so it matches anywhere in
                    // the reply.
                    EventBus.getDefault().post(new SectionRecord(exchangeRates, AppConstants.TEMPORARILY_UNAVAILABLE));
                }
            } else {
                EventBus.getDefault().post(new SectionRecord(exchangeRates, AppConstants.ERROR));
            }

        } catch (Exception e) {
            EventBus.getDefault().post(new SectionRecord(new ArrayList<>(), AppConstants.ERROR));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // A null constraint leaves retry handling to the job queue library.
        return null;
    }
}
