package app.jobs;

import android.content.SharedPreferences;
import android.util.Log;

import com.birbit.android.jobqueue.q_2;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.JsonArrayRecord;
import app.events.NamedJsonArray3;
import th.c_2;
import wg.a0_2;
import wg.c0_2;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads one page of bill favourites for the given product types and posts exactly one array event.
 * The event is NamedJsonArray3 when isSingleResult is true, and JsonArrayRecord otherwise.
 */
public class FavoritesJob extends BaseJob {

    private static final String TAG = "j0";

    /**
     * The counter is shared by all instances. A job that was superseded before it runs returns
     * without posting, so only the newest request answers.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    private final int pageNo;
    private final String productTypeList;
    private final int jobId;
    private final boolean isSingleResult;
    /**
     * This counts runs of n(), including the recursive rerun after a token refresh, and caps that
     * rerun at one.
     */
    private int attempts;

    public FavoritesJob(int pageNo, String productTypeList, boolean isSingleResult) {

        this.jobId = instanceCounter.incrementAndGet();
        this.pageNo = pageNo;
        this.productTypeList = productTypeList;
        this.isSingleResult = isSingleResult;
    }

    @Override
    public void n() throws Throwable {

        // Only the most recently created job of this type does any work.
        if (jobId != instanceCounter.get()) {
            return;
        }

        attempts++;

        try {

            a0_2 client = new a0_2.a_2()
                    .d(60L, TimeUnit.SECONDS)
                    .O(60L, TimeUnit.SECONDS)
                    .I(60L, TimeUnit.SECONDS)
                    .c();

            // productTypeList is appended unencoded, so it must already be a valid query string
            // value.
            String url = AppConstants.BASE_URL + AppConstants.GET_ALL_FAVORITES_FOR_BILLS + "?pageNo=" + this.pageNo + "&productTypeList=" + productTypeList;
            Log.d(TAG, "GET_ALL_FAVORITES_FOR_BILLS url: " + url);

            SharedPreferences prefs = b().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, 0);

            c0_2 request = new c0_2.a_2()
                    .a(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .d()
                    .s(url)
                    .b();

            String strResponse = client.b(request).i().a().E();
            strResponse = CryptoUtils.decrypt(strResponse);
            Log.d(TAG, "GET_ALL_FAVORITES_FOR_BILLS Response: " + strResponse);

            if (strResponse != null) {

                if (!strResponse.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {

                    try {

                        JSONObject mainJsonObject = new JSONObject(strResponse);

                        if (mainJsonObject.has("status") && mainJsonObject.getString("status").equalsIgnoreCase(AppConstants.SUCCESS)) {

                            String status = mainJsonObject.getString("status");
                            JSONArray dataArray = mainJsonObject.getJSONArray("data");

                            if (this.isSingleResult) {

                                // These are sticky posts, so a subscriber that registers later
                                // still receives the latest result.
                                c_2.c().o(new NamedJsonArray3(status, dataArray));
                            } else {

                                c_2.c().o(new JsonArrayRecord(status, dataArray));
                            }

                        } else if (mainJsonObject.has("error") && mainJsonObject.getString("error").equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {

                            // Expired token: refresh it and run the request again, at most once.
                            if (attempts < 2) {

                                // refreshAuthToken() is called twice, so the token refresh is made
                                // twice when the first call returns non-null.
                                if (refreshAuthToken() != null && refreshAuthToken().getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {

                                    // This rerun goes through the newest-job check again. If a
                                    // newer FavoritesJob was created meanwhile, the rerun returns
                                    // without posting anything.
                                    n();

                                } else {

                                    if (this.isSingleResult) {

                                        c_2.c().o(new NamedJsonArray3(AppConstants.INVALID_TOKEN, null));
                                    } else {

                                        c_2.c().o(new JsonArrayRecord(AppConstants.INVALID_TOKEN, null));
                                    }
                                }
                            } else {

                                // A second INVALID_TOKEN, seen after one refresh, is reported as
                                // ERROR and not as INVALID_TOKEN.
                                if (this.isSingleResult) {

                                    c_2.c().o(new NamedJsonArray3(AppConstants.ERROR, null));
                                } else {

                                    c_2.c().o(new JsonArrayRecord(AppConstants.ERROR, null));
                                }
                            }
                        } else {

                            if (this.isSingleResult) {

                                c_2.c().o(new NamedJsonArray3(AppConstants.ERROR, null));
                            } else {

                                c_2.c().o(new JsonArrayRecord(AppConstants.ERROR, null));
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        if (this.isSingleResult) {

                            c_2.c().o(new NamedJsonArray3(AppConstants.ERROR, null));
                        } else {

                            c_2.c().o(new JsonArrayRecord(AppConstants.ERROR, null));
                        }
                    }
                } else {

                    if (this.isSingleResult) {

                        c_2.c().o(new NamedJsonArray3(AppConstants.ERROR, null));
                    } else {

                        c_2.c().o(new JsonArrayRecord(AppConstants.ERROR, null));
                    }
                }
            } else {

                if (this.isSingleResult) {

                    c_2.c().o(new NamedJsonArray3(AppConstants.ERROR, null));
                } else {

                    c_2.c().o(new JsonArrayRecord(AppConstants.ERROR, null));
                }
            }

        } catch (Exception e) {

            if (this.isSingleResult) {

                c_2.c().o(new NamedJsonArray3(AppConstants.ERROR, null));
            } else {

                c_2.c().o(new JsonArrayRecord(AppConstants.ERROR, null));
            }
        }
    }

    @Override
    public void l() {

    }

    @Override
    protected void m(int i, Throwable throwable) {

    }

    @Override
    protected q_2 s(Throwable throwable, int i, int i1) {
        return null;
    }
}
