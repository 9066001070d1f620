/*
 * Fetches one page of CashTransfer records from the endpoint in GET_MT_REFUNDS and posts the
 * outcome on the default EventBus as an ItemsHolder. Each event pairs a list, empty except on
 * success, with a status string. onRun reads the token from shared preferences, sends a GET,
 * decrypts the body and branches on its status or error keys. A rejected token leads to one
 * refresh and a rerun through the per-instance retries count. A static counter lets only the
 * newest instance run. onCancel also posts an event, so a cancelled job still gives subscribers an
 * ERROR result.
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

import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.ItemsHolder;
import app.model.CashTransfer;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static app.config.AppConstants.ACCESS_TOKEN;
import static app.config.AppConstants.AUTHORIZATION;
import static app.config.AppConstants.BASE_URL;
import static app.config.AppConstants.ERROR;
import static app.config.AppConstants.GET_MT_REFUNDS;
import static app.config.AppConstants.INVALID_TOKEN;
import static app.config.AppConstants.PAYMASTER_SHARED_PREF;
import static app.config.AppConstants.SUCCESS;
import static app.config.AppConstants.TEMPORARILY_UNAVAILABLE;

public class MtRefundsJob extends BaseJob {

    private static final String TAG = MtRefundsJob.class.getSimpleName();
    /**
     * Shared by all instances and bumped on each construction, so it holds the newest job's
     * ticket.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(0);
    /**
     * An earlier job whose ticket no longer matches returns at the top of onRun without posting.
     */
    private final int jobTicket = requestCounter.incrementAndGet();

    private final int pageNo;

    /**
     * Reassigned on every onRun pass rather than set once.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * Counts onRun passes on this instance, so the refresh-and-rerun path below runs at most once.
     */
    private int retries;

    public MtRefundsJob(int pageNo) {
        this.pageNo = pageNo;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        // only the most recently created job of this type does any work
        if (requestCounter.get() != 0 && jobTicket != requestCounter.get()) {
            return;
        }

        retries++;

        try{

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            // pageNo is sent as the pageNo query parameter; for example, page 3 gives
            // "...?pageNo=3".
            String url = BASE_URL + GET_MT_REFUNDS + "?pageNo=" +pageNo;

            prefs = getApplicationContext().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            prefsEditor = prefs.edit();

            Log.d(TAG, "GET_FOREIGN_MT_REFUNDS url: " + url);

            // Blocks until the whole body is read; a missing token is sent as an empty
            // Authorization header.
            String encresult = client.newCall(new Request.Builder()
                    .addHeader(AUTHORIZATION, prefs.getString(ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build()).execute().body().string();
            String result = CryptoUtils.decrypt(encresult);

            Log.d(TAG, "GET_MT_REFUNDS result: " + result);

            // Here a null body posts ERROR, and the marker check below posts
            // TEMPORARILY_UNAVAILABLE.
            if (result == null) {

                EventBus.getDefault().post(new ItemsHolder(new ArrayList<>(), ERROR));
                return;
            }

            // Matched anywhere in the decrypted text, ahead of JSON parsing.
            if (result.contains(TEMPORARILY_UNAVAILABLE)) {

                EventBus.getDefault().post(new ItemsHolder(new ArrayList<>(), TEMPORARILY_UNAVAILABLE));

                return;
            }

            try {
                JSONObject jsonObject = new JSONObject(result);

                // When a status key is present it alone decides the outcome, so a failing status
                // posts ERROR even if an error key says INVALID_TOKEN; the refresh branch is
                // reached only for bodies without status.
                if (jsonObject.has("status")) {

                    String status = jsonObject.getString("status");

                    if (status == null || !status.equalsIgnoreCase(SUCCESS)) {

                        EventBus.getDefault().post(new ItemsHolder(new ArrayList<>(), ERROR));
                    } else {

                        JSONArray inner = jsonObject.getJSONArray("data");

                        ArrayList<CashTransfer> transfers = new ArrayList<>();

                        // Elements are converted in server order; an empty data array posts an
                        // empty list with SUCCESS, and a non-object element throws into the catch
                        // below.
                        for (int i = 0; i < inner.length(); i++) {

                            JSONObject obj = inner.getJSONObject(i);

                            CashTransfer transfer = new CashTransfer().fromJson(obj);

                            transfers.add(transfer);
                        }

                        EventBus.getDefault().post(new ItemsHolder(transfers, SUCCESS));
                    }

                } else if (jsonObject.has("error") && jsonObject.getString("error").equalsIgnoreCase(INVALID_TOKEN)) {

                    // First pass retries is 1, so a refresh is tried; the rerun has 2, and a
                    // second rejection posts ERROR.
                    if (retries < 2) {

                        // refresh the access token and run again
                        AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                        if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(SUCCESS)) {

                            // The rerun repeats the ticket check and may return silently if a
                            // newer job exists.
                            onRun();
                        } else {

                            EventBus.getDefault().post(new ItemsHolder(new ArrayList<>(), INVALID_TOKEN));
                        }
                    } else {

                        EventBus.getDefault().post(new ItemsHolder(new ArrayList<>(), ERROR));
                    }
                } else {

                    EventBus.getDefault().post(new ItemsHolder(new ArrayList<>(), ERROR));
                }
            } catch (Exception e) {

                e.printStackTrace();

                EventBus.getDefault().post(new ItemsHolder(new ArrayList<>(), ERROR));
            }

        }catch (Exception e) {

            // Unlike the other failure paths, this one posts a null status, so subscribers must
            // handle a null status alongside ERROR.
            EventBus.getDefault().post(new ItemsHolder(new ArrayList<>(), null));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

        // Posts an empty ERROR result, so a cancelled job still produces an event.
        EventBus.getDefault().post(new ItemsHolder(new ArrayList<>(), ERROR));
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
