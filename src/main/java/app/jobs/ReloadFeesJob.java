/*
 * Fetches the current prepaid reload fees, stores them in the app's shared preferences and
 * announces the result on the default EventBus. The constructor's type picks the event class for
 * every outcome: 0 posts NamePairB and any other value posts NamePairD, each carrying a status
 * string and a second value. onRun sends an authorized GET, decrypts the reply with CryptoUtils
 * and parses the data object through PrepaidFees. It writes eight fee keys before posting success.
 * An invalid-token reply triggers one token refresh through the inherited refreshAuthToken and a
 * second onRun, and the static sequence counter makes older instances return without doing
 * anything.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.NamePairB;
import app.events.NamePairD;
import app.model.PrepaidFees;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import com.birbit.android.jobqueue.RetryConstraint;

public class ReloadFeesJob extends BaseJob {
    /**
     * Set from the class-wide counter at construction; the guard in onRun compares it with the
     * counter's latest value.
     */
    private final int id;
    /**
     * Incremented at the start of each onRun, including the nested run after a refresh, and read
     * to limit refreshing to one attempt.
     */
    private int attempts;
    /**
     * This counter is separate from those in the other job classes, since each class declares its
     * own static field.
     */
    private static final AtomicInteger sequence = new AtomicInteger(0);
    private static final String TAG = "ReloadFeesJob";

    /**
     * Selects the event class: 0 gives NamePairB, and anything else, for example 1 or -1, gives
     * NamePairD.
     */
    private int type;


    public ReloadFeesJob(int type) {
        id = sequence.incrementAndGet();
        this.type = type;
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {

        // Cancellation posts the same ERROR event as a failed run, so subscribers get a result on
        // this path too.
        if(type==0) {
            EventBus.getDefault().post(new NamePairB(AppConstants.ERROR, null));
        }else{
            EventBus.getDefault().post(new NamePairD(AppConstants.ERROR, null));
        }
    }

    @Override
    public void onRun() throws Throwable {

        // Only the most recently created job of this kind does any work
        if (sequence.get() != 0 && id != sequence.get())
            return;

        // Starts at 0. The first run makes it 1, so an invalid-token reply may refresh; the nested
        // run makes it 2, so a second such reply posts ERROR.
        attempts++;

        try {
            // Uses 60-second timeouts for connect, write and read; a timeout is an Exception and
            // ends in the outer catch as ERROR.
            final OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout( 60, TimeUnit.SECONDS)
                    .writeTimeout( 60, TimeUnit.SECONDS)
                    .readTimeout( 60, TimeUnit.SECONDS)
                    .build();
            final SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            // The editor collects the fee values, and nothing is stored until the commit below.
            final SharedPreferences.Editor sharedPrefsEdit = sharedPrefs.edit();

            final String url = AppConstants.BASE_URL + AppConstants.GET_RELOAD_FEES;

            Log.d(TAG, "GET_RELOAD_FEES" + " url: " + url);

            final Request request = new Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, sharedPrefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get()
                    .url(url)
                    .build();

            // Blocks until the reply body has been read in full.
            String encResult = client.newCall(request).execute().body().string();

            String result = CryptoUtils.decrypt(encResult);

            // Both the encrypted and the decrypted bodies go to the debug log.
            Log.d(TAG, "GET_RELOAD_FEES" + " encResult: " + encResult);
            Log.d(TAG, "GET_RELOAD_FEES" + " result: " + result);

            // Only null is rejected here. An empty string goes on to JSON parsing, which throws,
            // so the inner catch posts ERROR.
            if (result != null) {

                // The unavailable marker is matched anywhere in the text and is passed on as its
                // own status.
                if (!result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        final JSONObject response = new JSONObject(result);

                        if (response.has("status") && response.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {

                            String status = response.getString("status");
                            // data is required on success. If it is missing, getJSONObject throws
                            // and the inner catch posts ERROR, with no keys written.
                            JSONObject data = response.getJSONObject("data");

                            PrepaidFees prepaidFees = new PrepaidFees().parse(data);

                            // Each fee is stored as the string form of what its getter returns; a
                            // double 25.0 would be saved as "25.0". The card fees and the jp fees
                            // each get four keys.
                            sharedPrefsEdit.putString("prepaid_package_payment_card_fee_dialog", "" + prepaidFees.getCardFeeDialog());
                            sharedPrefsEdit.putString("prepaid_package_payment_card_fee_mobitel", "" +   prepaidFees.getCardFeeMobitel());
                            sharedPrefsEdit.putString("prepaid_package_payment_card_fee_airtel", "" +  prepaidFees.getCardFeeAirtel());
                            sharedPrefsEdit.putString("prepaid_package_payment_card_fee_hutch", "" + prepaidFees.getCardFeeHutch());

                            sharedPrefsEdit.putString("prepaid_package_payment_jp_fee_dialog", "" +   prepaidFees.getJpFeeDialog());
                            sharedPrefsEdit.putString("prepaid_package_payment_jp_fee_mobitel", "" +   prepaidFees.getJpFeeMobitel());
                            sharedPrefsEdit.putString("prepaid_package_payment_jp_fee_airtel", "" +   prepaidFees.getJpFeeAirtel());
                            sharedPrefsEdit.putString("prepaid_package_payment_jp_fee_hutch", "" +   prepaidFees.getJpFeeHutch());

                            // commit writes synchronously, so a subscriber that reads these keys
                            // when the success event arrives sees the new values.
                            sharedPrefsEdit.commit();

                            if(type==0) {
                                // The success event carries the server's status text and an empty
                                // string; the fees themselves are held only in shared preferences.
                                EventBus.getDefault().post(new NamePairB(status, ""));
                            }else{
                                EventBus.getDefault().post(new NamePairD(status, ""));
                            }

                        } else if (response.has("error") && response.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                            // Refresh the token and retry once
                            if (attempts < 2) {
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if ((refreshResult != null) && (refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS))) {
                                    // The nested run repeats the request with the refreshed token
                                    // and posts its own event.
                                    onRun();
                                } else {
                                    if(type==0) {
                                        // A refresh that fails or returns null posts INVALID_TOKEN
                                        // rather than ERROR.
                                        EventBus.getDefault().post(new NamePairB(AppConstants.INVALID_TOKEN, null));
                                    }else {
                                        EventBus.getDefault().post(new NamePairD(AppConstants.INVALID_TOKEN, null));
                                    }
                                }
                            } else {
                                if(type==0) {
                                    EventBus.getDefault().post(new NamePairB(AppConstants.ERROR, null));
                                }else {
                                    EventBus.getDefault().post(new NamePairD(AppConstants.ERROR, null));
                                }
                            }
                        } else {

                            // Replies with neither a success status nor an invalid-token error
                            // post ERROR; this includes a status other than success.
                            if(type==0) {
                                EventBus.getDefault().post(new NamePairB(AppConstants.ERROR, null));
                            }else{
                                EventBus.getDefault().post(new NamePairD(AppConstants.ERROR, null));
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        if(type==0) {
                            EventBus.getDefault().post(new NamePairB(AppConstants.ERROR, null));
                        }else{
                            EventBus.getDefault().post(new NamePairD(AppConstants.ERROR, null));
                        }
                    }

                } else {

                    if(type==0) {
                        EventBus.getDefault().post(new NamePairB(AppConstants.TEMPORARILY_UNAVAILABLE, null));
                    }else{
                        EventBus.getDefault().post(new NamePairD(AppConstants.TEMPORARILY_UNAVAILABLE, null));
                    }
                }

            } else {

                if(type==0) {
                    EventBus.getDefault().post(new NamePairB(AppConstants.ERROR, null));
                }else{
                    EventBus.getDefault().post(new NamePairD(AppConstants.ERROR, null));
                }
            }

        } catch (Exception e) {
            // The outer catch covers network failures and timeouts; unlike the inner catch, it
            // does not print the stack trace.
            if(type==0) {
                EventBus.getDefault().post(new NamePairB(AppConstants.ERROR, null));
            }else{
                EventBus.getDefault().post(new NamePairD(AppConstants.ERROR, null));
            }
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // onRun catches every Exception itself, so this hook runs only for throwables that escape
        // those catches. It still posts ERROR so the outcome is reported.
        if(type==0) {
            EventBus.getDefault().post(new NamePairB(AppConstants.ERROR, null));
        }else{
            EventBus.getDefault().post(new NamePairD(AppConstants.ERROR, null));
        }
        return null;
    }
}
