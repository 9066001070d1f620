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
import app.events.SectionRecord;
import app.model.ExchangeRate;
import th.c_2;
import wg.a0_2;
import wg.c0_2;

/**
 * Each SectionRecord carries a list that is never null: it is empty on every failure path and
 * partly filled only if parsing fails midway.
 */
public class ForeignCurrenciesJob extends BaseJob {
    private static final AtomicInteger sequence = new AtomicInteger(0);
    private final int ticket = sequence.incrementAndGet();
    private static final String TAG = "f2";
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private int attempts;

    @Override
    public void l() {

    }

    @Override
    protected void onCancel(int reason, Throwable throwable) {

    }

    @Override
    public void n() throws Throwable {
        // Only the most recently created job of this kind does the work
        if (ticket != sequence.get()) return;

        // Counts runs on this instance so that an INVALID_TOKEN reply triggers at most one refresh
        // and rerun.
        attempts += 1;
        try {
            a0_2 client = new a0_2.a_2()
                    .d(60L, TimeUnit.SECONDS)
                    .O(60L, TimeUnit.SECONDS)
                    .I(60L, TimeUnit.SECONDS)
                    .c();

            String url = AppConstants.BASE_URL + AppConstants.GET_FOREIGN_MT_CURRENCIES;
            prefs = b().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            editor = prefs.edit();

            Log.d(TAG, "GET_FOREIGN_MT_CURRENCIES url: " + url);

            c0_2 request = new c0_2.a_2()
                    .a(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .d()
                    .s(url)
                    .b();

            String encryptedResult = client.b(request).i().a().E();

            String result = CryptoUtils.decrypt(encryptedResult);
            Log.d(TAG, "GET_FOREIGN_MT_CURRENCIES encryptedResult: " + encryptedResult);
            Log.d(TAG, "GET_FOREIGN_MT_CURRENCIES result: " + result);

            // This one list is shared by all events below. After a rerun, the nested call builds
            // its own list.
            ArrayList<ExchangeRate> exchangeRates = new ArrayList<>();
            // A null decrypt result is reported as TEMPORARILY_UNAVAILABLE, but a decrypted reply
            // containing the marker is reported as ERROR.
            if (result != null) {
                if (!result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject object = new JSONObject(result);
                        if (object.has("status")) {
                            String s = object.getString("status");
                            if (s != null && s.equalsIgnoreCase(AppConstants.SUCCESS)) {
                                // data must be an array here, unlike BankAccountsJob, which reads
                                // an object. An empty array still posts SUCCESS with an empty
                                // list.
                                JSONArray jsonArray = object.getJSONArray("data");
                                for (int index = 0; index < jsonArray.length(); index += 1) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(index);
                                    ExchangeRate exchangeRate = new ExchangeRate().fromJson(jsonObject);
                                    exchangeRates.add(exchangeRate);
                                }
                                c_2.c().l(new SectionRecord(exchangeRates, AppConstants.SUCCESS));
                            } else {
                                c_2.c().l(new SectionRecord(exchangeRates, AppConstants.ERROR));
                            }
                        } else if (object.has("error")) {
                            String error = object.getString("error");
                            if (error.equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {
                                if (attempts < 2) {
                                    // Refresh the token and run again
                                    if (refreshAuthToken() != null && refreshAuthToken().getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                        n();
                                    } else {
                                        c_2.c().l(new SectionRecord(exchangeRates, AppConstants.INVALID_TOKEN));
                                    }
                                } else {
                                    c_2.c().l(new SectionRecord(exchangeRates, AppConstants.ERROR));
                                }
                            } else {
                                c_2.c().l(new SectionRecord(exchangeRates, AppConstants.ERROR));
                            }
                        } else {
                            c_2.c().l(new SectionRecord(exchangeRates, AppConstants.ERROR));
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        // A parse failure posts a null status, which is distinct from ERROR.
                        c_2.c().l(new SectionRecord(exchangeRates, null));
                    }
                } else {
                    c_2.c().l(new SectionRecord(exchangeRates, AppConstants.ERROR));
                }
            } else {
                c_2.c().l(new SectionRecord(exchangeRates, AppConstants.TEMPORARILY_UNAVAILABLE));
            }

        } catch (Exception e) {
            // Network or setup failures post a fresh empty list, not the shared one.
            c_2.c().l(new SectionRecord(new ArrayList<>(), AppConstants.ERROR));
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
