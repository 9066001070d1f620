/*
 * Loads the daily-gift calendar with an authorised GET and turns each entry of "dailyGifts" into a
 * ReferenceItem for a grid. The items are posted on EventBus as a FlagList together with the
 * status, the eligibility flag and the server's newDay flag. The reply is parsed as plain JSON,
 * with no decryption step. Each item's sort order encodes its place in a 30-day cycle: done,
 * pending or claimable. Only the newest instance sends its request, an INVALID_TOKEN reply gets
 * one refresh and retry, and parse or network failures post a FlagList with a null status.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.RetryConstraint;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.AppConstants;
import app.events.AuthRefreshCompletedEvent;
import app.events.FlagList;
import app.model.ReferenceItem;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GetDailyGiftsJob extends BaseJob {

private static final String TAG = "GetDailyGiftsJob";
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int ticket = instanceCounter.incrementAndGet();
    /**
     * Counts passes through onRun, including the recursive retry after a token refresh; the second
     * pass does not refresh again.
     */
    private int runCount = 0;

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {

        // only the most recently created job of this kind does the request
        if(instanceCounter.get() != 0 && ticket != instanceCounter.get()) {
            return;
        }

        ++runCount;

        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
            String url = AppConstants.BASE_URL + AppConstants.GET_DAILY_GIFTS;

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            String authToken = sharedPreferences.getString(AppConstants.ACCESS_TOKEN, "");

            Request request = new Request.Builder()
                    .header(AppConstants.AUTHORIZATION, authToken)
                    .get()
                    .url(url)
                    .build();
            Response response = client.newCall(request).execute();
            // The body is used exactly as it arrives; unlike the other jobs, nothing is decrypted
            // before the checks below.
            String result = response.body().string();

            if(result != null) {
                if (result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    EventBus.getDefault().post(new FlagList(AppConstants.TEMPORARILY_UNAVAILABLE, null, false, false));
                } else {
                    try {
                        JSONObject response_obj = new JSONObject(result);
                        if (response_obj.has("status") && response_obj.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {

                            // Eligibility defaults to true when the reply has no "eligible"
                            // field.
                            boolean isEligible = true;
                            String status = response_obj.getString("status");
                            JSONObject data_obj = response_obj.getJSONObject("data");

                            if(data_obj.has("eligible")) {
                                isEligible = data_obj.getBoolean("eligible");
                            }

                            JSONArray dailyArray = data_obj.getJSONArray("dailyGifts");
                            // noCompletedDays may exceed 30, and only its remainder modulo 30
                            // marks days; for example, 35 completed days mark days 1 to 5 as done.
                            int completedDay = data_obj.getInt("noCompletedDays");
                            int noOfDayCompleted = completedDay % 30;
                            // The server's newDay flag is kept as isClaimed; it is sent in the
                            // event and also decides below whether any day becomes claimable.
                            boolean isClaimed = data_obj.getBoolean("newDay");
                            List<ReferenceItem> daily_grid_list = new ArrayList<>();
                            for (int i = 0; i < dailyArray.length(); i++) {
                                JSONObject obj = dailyArray.getJSONObject(i);
                                int day = obj.getInt("id");
                                ReferenceItem daily_grid_item = new ReferenceItem();
                                int amount = obj.getInt("minValue");

                                // amount is an int, so "0.#" prints plain digits with no fraction
                                // or grouping; for example, 1500 becomes "1500".
                                DecimalFormat df = new DecimalFormat("0.#");
                                daily_grid_item.setName("DAY " + day);
                                daily_grid_item.setType(obj.getInt("giftType"));
                                daily_grid_item.setCode(df.format(amount));
                                daily_grid_item.setId(day);
                                // days of the 30-day cycle already done are marked completed, the rest pending
                                daily_grid_item.setSortOrder((noOfDayCompleted != 0) ? ((day <= noOfDayCompleted) ? AppConstants.DAY_CLAIMED : AppConstants.GIFT_DAY_PENDING) : AppConstants.GIFT_DAY_PENDING);

                                // on a new day the next day of the cycle (day 30 when it wraps) becomes the current one
                                if (isClaimed && day == (completedDay + 1) % 30) {
                                    // This overrides the done or pending mark. For example,
                                    // completedDay 35 with newDay true makes day 6 claimable, and
                                    // completedDay 30 gives 31 % 30 = 1, so day 1 opens a fresh
                                    // cycle while all other days show pending.
                                    daily_grid_item.setSortOrder(AppConstants.DAY_CLAIMABLE);
                                } else if (isClaimed && (completedDay + 1) % 30 == 0 && day == 30) {
                                    // When completedDay + 1 is a multiple of 30, such as 29 or 59,
                                    // the modulo is 0 and matches no positive id, so day 30 is
                                    // picked explicitly. With 59, days 1 to 29 are done and day 30
                                    // is claimable.
                                    daily_grid_item.setSortOrder(AppConstants.DAY_CLAIMABLE);
                                }
                                daily_grid_list.add(daily_grid_item);
                            }

                            EventBus.getDefault().post(new FlagList(status, daily_grid_list, isEligible, isClaimed));
                        } else {
                            if(response_obj.has("error") && response_obj.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                                // runCount is 2 on the retried pass, so a repeated INVALID_TOKEN
                                // posts ERROR rather than refreshing again.
                                if(runCount < 2) {
                                    AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                    if(refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                        // The recursive call repeats the ticket check, so if a
                                        // newer job was created meanwhile, the retry posts
                                        // nothing.
                                        onRun();
                                    } else {
                                        EventBus.getDefault().post(new FlagList(AppConstants.INVALID_TOKEN, null, false, false));
                                    }
                                } else {
                                    EventBus.getDefault().post(new FlagList(AppConstants.ERROR, null, false, false));
                                }
                            } else {
                                EventBus.getDefault().post(new FlagList(AppConstants.ERROR, null, false, false));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A null status here marks a parse or missing-field failure, kept apart
                        // from the ERROR status used for server rejections.
                        EventBus.getDefault().post(new FlagList(null, null, false, false));
                    }
                }
            } else {
                // A null body is reported as TEMPORARILY_UNAVAILABLE, the same status used for the
                // marker text.
                EventBus.getDefault().post(new FlagList(AppConstants.TEMPORARILY_UNAVAILABLE, null, false, false));
            }
        } catch (Exception ex) {
            // Failures before parsing, such as timeouts, also post a null status; unlike the inner
            // catch, nothing is printed.
            EventBus.getDefault().post(new FlagList(null, null, false, false));
        }
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
