/*
 * Fetches records from the GET_DOCTORS endpoint in a background job and reports the outcome only
 * through EventBus, as one TermListRecord holding a status and, on success, a list of FaqGroup
 * items. onRun reads the access token from shared preferences, sends an authorized GET, checks the
 * raw body for the unavailability marker, then parses the JSON and maps each record into a
 * FaqGroup. On an invalid-token error it calls refreshAuthToken and runs itself again, and
 * retryCount limits this to one refresh. Failures are posted as records with a null list rather
 * than thrown, and a job superseded by a newer one returns without posting anything.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import app.config.AppConstants;
import app.events.AuthRefreshCompletedEvent;
import app.events.TermListRecord;
import app.model.FaqGroup;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GetDoctorsJob extends BaseJob {
    private static final String TAG = "GetDoctorsJob";
    /**
     * Shared by all instances and incremented by each constructor call, so once any job exists it
     * is nonzero and equals the id of the newest job.
     */
    private static final AtomicInteger sequence = new AtomicInteger(0);
    /**
     * Ids follow creation order: the third job built gets 3 and stays the one allowed to run until
     * a fourth is built.
     */
    private final int jobId = sequence.incrementAndGet();
    private final String label;
    private final int limit;
    /**
     * Counts passes through onRun, including the nested pass after a token refresh; it starts at 0
     * and is never reset.
     */
    private int retryCount;

    public GetDoctorsJob(String label, int limit) {
        this.label = label;
        this.limit = limit;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created job of this type does any work
        if (this.sequence.get() != 0 && jobId != this.sequence.get()) {
            return;
        }

        // The first pass sees 1 and the pass after a refresh sees 2, which the retryCount < 2 test
        // below uses to stop further refreshes.
        retryCount++;

        try {
            // A new client is built on each pass; a timeout throws and is reported as ERROR by the
            // outer catch.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            // Get access token from shared preferences
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                    AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE
            );
            SharedPreferences.Editor editor = prefs.edit();

            String url = AppConstants.BASE_URL + AppConstants.GET_DOCTORS;
            // The stored token is the whole header value, and a missing token sends an empty
            // value, leaving the server's reply to decide the outcome.
            Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();

            // The HTTP status code is not consulted; only the body text decides which event is
            // posted.
            Response response = client.newCall(request).execute();
            String responseString = response.body().string();

            if (responseString != null) {
                // The marker is searched in the raw text before parsing, so a body containing it
                // anywhere posts TEMPORARILY_UNAVAILABLE.
                if (!responseString.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {

                        org.json.JSONObject responseJson = new org.json.JSONObject(responseString);

                        // The comparison ignores case, and the status posted below keeps the
                        // server's own spelling.
                        if (responseJson.has("status") && responseJson.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {
                            String status = responseJson.getString("status");
                            // The text of data is parsed again as an array; text that is not an
                            // array throws, which the inner catch posts as ERROR.
                            JSONArray recordArray = new JSONArray(responseJson.getString("data"));

                            ArrayList<FaqGroup> list = new ArrayList<>();
                            for (int t = 0; t < recordArray.length(); t++) {
                                // An element that is not an object fails this cast and a record
                                // missing any of the five keys fails getString; either one
                                // discards the whole list with ERROR instead of skipping the
                                // record.
                                JSONObject object = (JSONObject) recordArray.get(t);
                                FaqGroup item = new FaqGroup();
                                item.setLabel(object.getString("docTitle"));
                                item.setNameEn(object.getString("docFName"));
                                item.setNameSi(object.getString("docLName"));
                                item.setNameTa(object.getString("specName"));
                                item.setCode(object.getString("docNo"));

                                // Joins title, first name and last name with single spaces, for
                                // example X, Y and Z give "X Y Z"; specName is not included.
                                item.setSummary(item.getLabel() + " " + item.getNameEn() + " " + item.getNameSi());

                                list.add(item);
                            }
                            EventBus.getDefault().post(new TermListRecord(status, list));
                        } else if (responseJson.has("error")) {
                            String errorString = responseJson.getString("error");
                            if (errorString.equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                                // On the first pass retryCount is 1, so the token is refreshed; if
                                // the nested pass gets INVALID_TOKEN again it sees 2 and posts
                                // ERROR.
                                if (retryCount < 2) {
                                    // Refresh the token and run the request again
                                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                    if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                        // The nested pass posts its own event, so this pass posts
                                        // nothing once it returns.
                                        onRun();
                                    } else {
                                        EventBus.getDefault().post(new TermListRecord(AppConstants.INVALID_TOKEN, null));
                                    }
                                } else {
                                    EventBus.getDefault().post(new TermListRecord(AppConstants.ERROR, null));
                                }
                            } else {
                                EventBus.getDefault().post(new TermListRecord(AppConstants.ERROR, null));
                            }
                        } else {
                            EventBus.getDefault().post(new TermListRecord(AppConstants.ERROR, null));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new TermListRecord(AppConstants.ERROR, null));
                    }
                } else {
                    EventBus.getDefault().post(new TermListRecord(AppConstants.TEMPORARILY_UNAVAILABLE, null));
                }
            } else {
                EventBus.getDefault().post(new TermListRecord(AppConstants.ERROR, null));
            }
        } catch (Exception e) {
            // Also receives exceptions from the refresh and the nested pass, so onRun never throws
            // an Exception.
            EventBus.getDefault().post(new TermListRecord(AppConstants.ERROR, null));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(
            Throwable throwable,
            int runCount,
            int maxRunCount
    ) {
        // Because onRun catches every Exception, only throwables that are not Exceptions can reach
        // this method.
        return null;
    }
}
