/*
 * Runs a search with hosId, specId, date and name filters, turns each entry of the reply into a
 * PersonalDetails, groups those by DoctorNo, and publishes the grouped list as a NamedEntryList2
 * event on the default EventBus. Grouping builds one FaqSection per distinct account number,
 * headed by the first entry with that number, and fills it with one UserDetails per distinct
 * HosCode seen for that doctor. Parsing and grouping failures end the run with an ERROR event and
 * no partial list. As in the other jobs, a static counter lets only the newest instance run, and
 * an invalid-token reply triggers at most one token refresh and re-run.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.AppConstants;
import app.events.AuthRefreshCompletedEvent;
import app.events.NamedEntryList2;
import app.model.FaqSection;
import app.model.PersonalDetails;
import app.model.UserDetails;

import com.birbit.android.jobqueue.RetryConstraint;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class FetchSearchResultsJob extends BaseJob {
    private static final String TAG = "FetchSearchResultsJob";
    /**
     * Counts onRun calls on this instance, including the re-entry after a token refresh; the token
     * branch reads it to allow a single refresh.
     */
    private int retryCount;
    private final int offset;
    private final String searchName;
    /**
     * These three go into the query string as given, without encoding, so callers must pass
     * URL-safe text; a null one is sent as the text null.
     */
    private final String date, specId, hosId;
    private final int page;
    private final String sourceTag;
    private final int instanceId;
    /**
     * Shared by all instances; each constructor takes the next value, so only the job holding the
     * highest value passes the check at the start of onRun.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    public FetchSearchResultsJob(String sourceTag, int page, String hosId, String specId, String date, String searchName, int offset) {
        this.instanceId = instanceCounter.incrementAndGet();
        this.sourceTag = sourceTag;
        this.page = page;
        this.hosId = hosId;
        this.specId = specId;
        this.date = date;
        this.searchName = searchName;
        this.offset = offset;
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // Only the most recently created job of this type does any work
        if (instanceCounter.get() != 0 && this.instanceId != instanceCounter.get()) return;
        // First run gives 1, which allows one refresh; the re-entered run gives 2, so a second
        // invalid-token reply posts ERROR instead of looping.
        retryCount++;
        try {
            okhttp3.OkHttpClient httpClient = new okhttp3.OkHttpClient.Builder().connectTimeout(60L, TimeUnit.SECONDS).writeTimeout(60L, TimeUnit.SECONDS).readTimeout(60L, TimeUnit.SECONDS).build();
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // A null searchName makes encode throw NullPointerException, which reaches the outer
            // catch and publishes ERROR; only the name is encoded.
            String uft8SearchName = URLEncoder.encode(searchName, "utf-8");

            String url = AppConstants.BASE_URL + AppConstants.GET_SEARCH_RESULTS +
                    "?hosId=" + hosId +
                    "&specId=" + specId +
                    "&date=" + date +
                    "&name=" + uft8SearchName +
                    "&page=" + page +
                    "&offset=" + offset;

            okhttp3.Request httpRequest = new okhttp3.Request.Builder()
                    .addHeader(AppConstants.AUTHORIZATION, prefs.getString(AppConstants.ACCESS_TOKEN, ""))
                    .get().url(url).build();

            String result = httpClient.newCall(httpRequest).execute().body().string();

            if (result != null) {

                // The unavailable marker is checked as plain text before parsing, so a non-JSON
                // reply holding it still yields TEMPORARILY_UNAVAILABLE.
                if (!result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    try {
                        JSONObject jresult = new JSONObject(result);
                        if (jresult.has("status") && (jresult.getString("status")).equalsIgnoreCase(AppConstants.SUCCESS)) {
                            String status = jresult.getString("status");
                            // getJSONObject throws when data is missing or not an object, and the
                            // catch around the parse turns that into ERROR.
                            JSONObject dataObject = jresult.getJSONObject("data");

                            String keys;
                            ArrayList<PersonalDetails> personalDetails = new ArrayList<>();
                            ArrayList<FaqSection> personalList = new ArrayList<>();
                            // Sections are built in the order the keys are returned, so their
                            // order follows the reply's data object, not any sort.
                            Iterator iterator = dataObject.keys();

                            while (iterator.hasNext()) {
                                keys = iterator.next().toString();

                                try {
                                    // The cast throws ClassCastException when a value is not an
                                    // object; that is not a JSONException, so it passes the inner
                                    // catch and the catch around the whole parse posts ERROR
                                    // instead.
                                    JSONObject jObject = (JSONObject) dataObject.get(keys);

                                    PersonalDetails doctorSession = new PersonalDetails();
                                    doctorSession.setKey(keys);
                                    // All these fields are required: getString throws on a missing
                                    // one and the catch below ends the run.
                                    doctorSession.setAppDate(jObject.getString("AppDate"));
                                    doctorSession.setAppDay(jObject.getString("AppDay"));
                                    // HosName is kept as NicBackImage and HosCode as BillImage;
                                    // the facility step below reads them back under those names.
                                    doctorSession.setNicBackImage(jObject.getString("HosName"));
                                    doctorSession.setBillImage(jObject.getString("HosCode"));
                                    doctorSession.setSpecializationId(jObject.getString("SpecializationId"));
                                    doctorSession.setHosTown(jObject.getString("HosTown"));
                                    doctorSession.setAccountName(jObject.getString("DocName"));
                                    // DoctorNo becomes the account number, the key sections are
                                    // grouped by.
                                    doctorSession.setAccountNumber(jObject.getString("DoctorNo"));
                                    doctorSession.setBankName(jObject.getString("SpecName"));

                                    // DoctorNotes is optional; absent or JSON null leaves it unset
                                    // instead of failing the entry.
                                    if (jObject.has("DoctorNotes") && ((!jObject.isNull("DoctorNotes")))) {
                                        doctorSession.setDoctorNotes(jObject.getString("DoctorNotes"));
                                    }

                                    personalDetails.add(doctorSession);

                                } catch (JSONException e) {
                                    // A bad entry publishes an ERROR event and ends the run.
                                    org.greenrobot.eventbus.EventBus.getDefault().post(new NamedEntryList2(AppConstants.ERROR, null));
                                    // Entries already collected are dropped, so no partial list is
                                    // ever published.
                                    return;
                                }

                                // One section per distinct account number
                                for (PersonalDetails app_data : personalDetails) {

                                    // Both grouping loops run after every key over all entries
                                    // collected so far, so earlier entries are seen again on later
                                    // passes; the existence checks make those repeat passes add
                                    // nothing.
                                    int account_exists = 0;
                                    FaqSection instance;
                                    // Account numbers are compared ignoring case; a match with an
                                    // existing section skips this entry, so only the first entry
                                    // for an account heads its section.
                                    if (personalList.size() > 0) {
                                        for (FaqSection personal_data : personalList) {
                                            if (personal_data.getPersonalDetails().getAccountNumber().equalsIgnoreCase(app_data.getAccountNumber())) {
                                                account_exists = 1;
                                            }

                                        }

                                        if (account_exists == 0) {

                                            // Example: entries with DoctorNo 10, 10 and 12 give
                                            // two sections, headed by the first entry for 10 and
                                            // by the entry for 12.
                                            instance = new FaqSection(app_data, new ArrayList<UserDetails>());
                                        } else { continue; }
                                    } else {
                                        instance = new FaqSection(app_data, new ArrayList<UserDetails>());
                                    }
                                    personalList.add(instance);
                                }

                                // Add each entry's facility to its section once
                                for (PersonalDetails app_data : personalDetails) {

                                    for (FaqSection personal_Data : personalList) {

                                        int isExists = 0;
                                        // Every entry is matched to its section by account number,
                                        // so a section gathers facilities from all of that
                                        // doctor's entries, not only from the heading entry.
                                        if (app_data.getAccountNumber().equalsIgnoreCase(personal_Data.getPersonalDetails().getAccountNumber())) {
                                            for (UserDetails fslu : personal_Data.getItems()) {
                                                // A facility is identified by its HosCode alone,
                                                // ignoring case: codes H1, h1 and H2 give two items,
                                                // and a repeated code keeps the HosName of its first
                                                // entry.
                                                if (app_data.getBillImage().equalsIgnoreCase(fslu.getFirstName())) {
                                                    isExists = 1;
                                                }
                                            }

                                            if (isExists == 0) {
                                                UserDetails facility = new UserDetails();
                                                // The facility keeps HosCode as first name and
                                                // HosName as last name.
                                                facility.setFirstName(app_data.getBillImage());
                                                facility.setLastName(app_data.getNicBackImage());
                                                personal_Data.addItem(facility);
                                            }

                                        }
                                    }
                                }
                            }
                            // Posted even when data is an empty object; then the list is empty and
                            // the status is the server's own success text.
                            org.greenrobot.eventbus.EventBus.getDefault().post(new NamedEntryList2(status, personalList));
                        } else if (jresult.has("error") && (jresult.getString("error")).equalsIgnoreCase(AppConstants.INVALID_TOKEN)) {

                            // A successful refresh re-runs the whole request with the new token; a
                            // failed refresh posts INVALID_TOKEN, and a second invalid-token reply
                            // posts ERROR.
                            if (retryCount < 2) {
                                AuthRefreshCompletedEvent refreshResult = refreshAuthToken();
                                if (refreshResult != null && refreshResult.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                                    this.onRun();
                                } else {
                                    org.greenrobot.eventbus.EventBus.getDefault().post(new NamedEntryList2(AppConstants.INVALID_TOKEN, null));
                                }
                            } else {
                                org.greenrobot.eventbus.EventBus.getDefault().post(new NamedEntryList2(AppConstants.ERROR, null));
                            }
                        } else {
                            // Any other reply, including a failure status, posts ERROR with no
                            // list.
                            org.greenrobot.eventbus.EventBus.getDefault().post(new NamedEntryList2(AppConstants.ERROR, null));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        org.greenrobot.eventbus.EventBus.getDefault().post(new NamedEntryList2(AppConstants.ERROR, null));
                    }
                } else {
                    org.greenrobot.eventbus.EventBus.getDefault().post(new NamedEntryList2(AppConstants.TEMPORARILY_UNAVAILABLE, null));
                }

            } else {
                org.greenrobot.eventbus.EventBus.getDefault().post(new NamedEntryList2(AppConstants.ERROR, null));
            }

        } catch (Exception e) {
            // Failures outside the parse, such as the request itself, land here and post ERROR
            // without printing the stack trace.
            org.greenrobot.eventbus.EventBus.getDefault().post(new NamedEntryList2(AppConstants.ERROR, null));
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
