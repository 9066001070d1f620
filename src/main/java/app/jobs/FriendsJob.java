/*
 * Loads one page of the user's friends in the requested sort order and reports them as a
 * NamedSizedList posted on the default EventBus, together with the total points earned from
 * friends. onRun builds a GET request from sortBy, order and pageNo and attaches the stored access
 * token. It then walks data.data, turning each friend into a Payment. Each Payment holds a
 * PaymentRecord for the friend's current profile level and a list of PaymentRecords for the
 * upcoming levels. Every other outcome posts a status constant with a null list and zero points.
 * No token refresh is attempted.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.config.AppConstants;
import app.events.NamedSizedList;
import app.model.Payment;
import app.model.PaymentRecord;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import org.json.JSONArray;
import org.json.JSONObject;

public class FriendsJob extends Job {

    private final static String TAG = "FriendsJob";
    /**
     * Shared across all FriendsJob instances in the process. Only the job built last gets past the
     * instanceId check in onRun.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int instanceId = instanceCounter.incrementAndGet();

    private final String sortBy;
    private final String order;
    private final String pageNo;

    public FriendsJob(String sortBy, String order, String pageNo) {
        // The job has priority 1, needs a network connection and is persisted by the job queue.
        super(new Params(1).requireNetwork().persist());
        this.sortBy = sortBy;
        this.order = order;
        this.pageNo = pageNo;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

    }

    @Override
    public void onRun() throws Throwable {

        // Skip if a newer job of this type has been created since.
        if (instanceId < instanceCounter.get()) return;

        try{

            OkHttpClient httpClient = (new OkHttpClient.Builder())
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            // The values are concatenated unencoded. For example, "name", "asc" and "1" give
            // "?sortBy=name&order=asc&pageNo=1". A null argument becomes the text "null".
            String url = AppConstants.BASE_URL + AppConstants.MY_FRIENDS_API + "?sortBy="+sortBy+"&order="+order+"&pageNo="+pageNo;

            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            Request request = (new Request.Builder())
                    .addHeader(AppConstants.AUTHORIZATION, sharedPreferences.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();

            String responseBodyStr = httpClient.newCall(request).execute().body().string();

            if (responseBodyStr != null) {

                if(responseBodyStr.contains(AppConstants.TEMPORARILY_UNAVAILABLE)){
                    // Like every non-success outcome, this posts a null list and zero points.
                    EventBus.getDefault().post(new NamedSizedList(AppConstants.TEMPORARILY_UNAVAILABLE, null, 0));
                    return;
                }


                try {
                    JSONObject jsonObject = new JSONObject(responseBodyStr);

                    // getString throws when status is absent, so such a reply lands in the catch
                    // below and posts ERROR.
                    String status = jsonObject.getString("status");
                    if(status != null && status.equalsIgnoreCase(AppConstants.SUCCESS)) {


                        // The friend array sits one level below the top-level data object.
                        JSONArray arrData = jsonObject.getJSONObject("data").getJSONArray("data");

                        // This is the total across all friends. It becomes the third value of the
                        // posted event, not a per-friend figure.
                        double pointsEarned = jsonObject.getJSONObject("data").getDouble("pointsEarnedFromFriends");

                        List<Payment> payments = new ArrayList<>();
                        for (int i = 0; i < arrData.length(); i++) {
                            // Every field read below is required. One missing or mistyped field in
                            // any friend aborts the whole page with ERROR, not just that entry.
                            JSONObject jsonPayment = arrData.getJSONObject(i);
                            String phoneNumber = jsonPayment.getString("phoneNumber");
                            String pointsEarned1 = jsonPayment.getString("pointsEarned");
                            String profileName = jsonPayment.getString("name");
                            String profileImage = jsonPayment.getString("profileImage");

                            int levelUpBy = jsonPayment.getInt("levelUpBy");
                            int invitePoints = jsonPayment.getInt("rewardAmountInPoints");
                            int id = jsonPayment.getInt("id");
                            int totalCashBackAmount = jsonPayment.getInt("totalCashbackFromFriend");
                            int cashBackAmount = jsonPayment.getInt("cashbackFromFriend");

                            // The level details object must be present. It supplies the reload and
                            // invite counts, the card and reward flags, and the current level.
                            JSONObject profileLevelDetails = jsonPayment.getJSONObject("profileLevelDetails");
                            int reloadCount = profileLevelDetails.getInt("reloadCount");
                            int inviteCount = profileLevelDetails.getInt("inviteCount");
                            boolean hasCard = profileLevelDetails.getBoolean("cardLinked");
                            int linkedCardStatus = profileLevelDetails.getInt("linkedCardStatus");

                            boolean rewardClaimed = profileLevelDetails.getBoolean("rewardClaimed");
                            boolean cashbackOptedin = profileLevelDetails.getBoolean("cashbackEnabled");

                            // The current level is mandatory, unlike upcomingLevels, and maps to a
                            // PaymentRecord.
                            JSONObject jsonProfileLevel = profileLevelDetails.getJSONObject("currentProfileLevel");

                            int id1 = jsonProfileLevel.getInt("id");
                            int level = jsonProfileLevel.getInt("level");
                            String name = jsonProfileLevel.getString("name");
                            String badgeCount = jsonProfileLevel.getString("badgeCount");
                            int reloadAmount = jsonProfileLevel.getInt("prepaidReloadCount");
                            int inviteCount1 = jsonProfileLevel.getInt("inviteCount");
                            int rewardAmountInPoints = jsonProfileLevel.getInt("rewardAmountInPoints");


                            PaymentRecord paymentRecord = new PaymentRecord(id1, level, name, badgeCount, reloadAmount, inviteCount1, rewardAmountInPoints);

                            // This stays null rather than empty when upcomingLevels is absent or
                            // JSON null, so code reading a Payment must handle a null level list.
                            List<PaymentRecord> levels = null;

                            JSONArray array;
                            // isNull is checked as well as has, because a key present with a JSON
                            // null value would otherwise make getJSONArray throw.
                            if(profileLevelDetails.has("upcomingLevels") &&
                                    !profileLevelDetails.isNull("upcomingLevels")) {
                                array = profileLevelDetails.getJSONArray("upcomingLevels");
                            } else {
                                array = null;
                            }

                            if(array != null){
                                levels = new ArrayList<>();
                                for (int j = 0; j < array.length(); j++) {
                                    JSONObject object = array.getJSONObject(j);
                                    int levelId = object.getInt("id");
                                    int level_ = object.getInt("level");
                                    String name_ = object.getString("name");
                                    String badgeCount_ = object.getString("badgeCount");
                                    int reloadAmount_ = object.getInt("prepaidReloadCount");
                                    int inviteCount_ = object.getInt("inviteCount");
                                    // The value is read as an int and widened to double for the
                                    // PaymentRecord constructor; for example, 150 becomes 150.0.
                                    double rewardAmountInPoints_ = object.getInt("rewardAmountInPoints");

                                    PaymentRecord paymentRecord_ = new PaymentRecord(levelId, level_, name_, badgeCount_, reloadAmount_, inviteCount_, rewardAmountInPoints_);

                                    levels.add(paymentRecord_);
                                }
                            }
                            // id here is the friend's id. id1 was the id of the current level and
                            // goes only into paymentRecord.
                            Payment p = new Payment(id, profileName, phoneNumber, pointsEarned1, profileImage, levelUpBy, invitePoints, hasCard, reloadCount, inviteCount, paymentRecord, levels, linkedCardStatus, rewardClaimed, cashbackOptedin, totalCashBackAmount, cashBackAmount);
                            payments.add(p);
                        }

                        // status is the server's own string, which matched SUCCESS only ignoring
                        // case.
                        NamedSizedList v = new NamedSizedList(status, payments, pointsEarned);
                        EventBus.getDefault().post(v);
                    } else{
                        // A readable reply whose status is not success is reported as ERROR with
                        // zero points.
                        NamedSizedList v = new NamedSizedList(AppConstants.ERROR, null, 0);
                        EventBus.getDefault().post(v);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new NamedSizedList(AppConstants.ERROR, null, 0));
                }
            } else {
                EventBus.getDefault().post(new NamedSizedList(AppConstants.ERROR, null, 0));
            }
            
        }catch (Exception e){
            // Catches failures from building the client or the request and from the network call,
            // so onRun() never throws for them and the queue is never asked to retry.
            EventBus.getDefault().post(new NamedSizedList(AppConstants.ERROR, null, 0));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
