package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import com.birbit.android.jobqueue.q_2;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.config.CryptoUtils;
import app.events.PayloadName;
import th.c_2;
import wg.a0_2;
import wg.c0_2;

import static app.config.AppConstants.*;

public class ProfileFetchJob extends BaseJob {

    private final static AtomicInteger runCounter = new AtomicInteger(0);

    private final int jobSequence = runCounter.incrementAndGet();

    private static final String TAG = "u2";

    private int attempts;

    private SharedPreferences sharedPref;
    private SharedPreferences.Editor sharedPrefEditor;

    @Override
    public void l() {
        // do nothing
    }

    @Override
    public void n() throws Throwable {
        // Only the most recently created instance of this job runs.
        if (jobSequence != runCounter.get()) {
            return;
        }

        attempts++;

        try {
            a0_2 http;
            String result;

            http = new a0_2.a_2()
                    .d(60, TimeUnit.SECONDS)
                    .O(60, TimeUnit.SECONDS)
                    .I(60, TimeUnit.SECONDS)
                    .c();

            sharedPref = b().getSharedPreferences(PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);

            sharedPrefEditor = sharedPref.edit();

            String URL = BASE_URL + PROFILE_API + "?device_uuid=" + CryptoUtils.getDeviceUuid(b());
            c0_2 request = new c0_2.a_2()
                    .a(AUTHORIZATION, sharedPref.getString(ACCESS_TOKEN, ""))
                    .d()
                    .s(URL)
                    .b();

            String encResult = http.b(request).i().a().E();
            result = CryptoUtils.decrypt(encResult);

            if (result != null) {
                if (!result.contains(TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);

                        if (jsonObject.has("status")) {

                            String status = jsonObject.getString("status");

                            if (status != null && status.equalsIgnoreCase(SUCCESS)) {
                                JSONObject payload = jsonObject.getJSONObject("data");

                                try {
                                    if (payload.has("personalizedCode") && !payload.isNull("personalizedCode")) {
                                        sharedPrefEditor.putString("personalizedCode", payload.getString("personalizedCode"));
                                    }

                                    if (payload.has("personalizedInviteLink") && !payload.isNull("personalizedInviteLink")) {
                                        sharedPrefEditor.putString("personalizedInviteLink", payload.getString("personalizedInviteLink"));
                                    }

                                    if (payload.has("personalizedPaymentLink") && !payload.isNull("personalizedPaymentLink")) {
                                        sharedPrefEditor.putString("personalizedPaymentLink", payload.getString("personalizedPaymentLink"));
                                    }

                                    if (payload.has("personalizedSM2SLPaymentLink") && !payload.isNull("personalizedSM2SLPaymentLink")) {
                                        sharedPrefEditor.putString("personalizedSM2SLPaymentLink", payload.getString("personalizedSM2SLPaymentLink"));
                                    }
                                } catch (Exception e) {
                                    // ignore
                                }

                                sharedPrefEditor.commit();

                                c_2.c().l(new PayloadName(payload, SUCCESS));
                            }
                        } else if (jsonObject.has("error")) {

                            String error = jsonObject.getString("error");

                            if (error.equalsIgnoreCase(INVALID_TOKEN)) {
                                if (attempts < 2) {
                                    if (refreshAuthToken() != null && refreshAuthToken().getStatus().equalsIgnoreCase(SUCCESS)) {
                                        n();
                                    } else {
                                        c_2.c().l(new PayloadName(null, INVALID_TOKEN));
                                    }
                                } else {
                                    c_2.c().l(new PayloadName(null, ERROR));
                                }
                            } else {
                                c_2.c().l(new PayloadName(null, ERROR));
                            }
                        } else {
                            c_2.c().l(new PayloadName(null, ERROR));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        c_2.c().l(new PayloadName(null, null));
                    }
                } else {
                    c_2.c().l(new PayloadName(null, ERROR));
                }
            } else {
                c_2.c().l(new PayloadName(null, TEMPORARILY_UNAVAILABLE));
            }
        } catch (Exception e) {
            c_2.c().l(new PayloadName(null, null));
        }
    }

    @Override
    protected void m(int cancelReason, Throwable throwable) {
        // do nothing
    }

    @Override
    protected q_2 s(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }
}
