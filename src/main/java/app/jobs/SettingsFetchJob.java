/*
 * Fetches remote settings for the app as a background job, copies most returned entries into the
 * app's private SharedPreferences, and reports the outcome on the default EventBus as a
 * ScreenConfig event. A static counter shared by all instances gives each new job an id, and onRun
 * makes the request only when its id is still the newest, so a job constructed before a newer one
 * does no work. Inside onRun the steps run in a fixed order: build the client and URL, open a
 * preferences editor, call the server, parse a status plus a data array of key/values entries,
 * stage each known key in the editor, commit once after the loop, and then post a ScreenConfig
 * describing the result. Exceptions at each stage are caught and turned into ScreenConfig events
 * carrying an error or temporarily-unavailable marker instead of being rethrown, and onCancel
 * posts an error event as well.
 */
package app.jobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.AppConstants;
import app.events.ScreenConfig;
import org.greenrobot.eventbus.EventBus;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * A queue Job whose instances carry the caller's mobile number, device id and hash into one
 * settings request. The queue decides when onRun is called, and the class adds its own staleness
 * check on top of that through the static sequence counter, so queue ordering alone does not
 * decide which instance talks to the server.
 */
public class SettingsFetchJob extends Job {

    private static final String TAG = "SettingsFetchJob";
    /**
     * These three request values are fixed at construction and used only in onRun, where each is
     * appended to the URL exactly as given, with no encoding. They must therefore already be safe
     * inside a query string; a value containing & would split into an extra parameter on the
     * server side.
     */
    private final String mobileNumber;
    private final String hash;
    private final String deviceId;
    /**
     * Set at the start of each onRun, not in the constructor. The editor collects every put from
     * the key loop, and nothing reaches storage until the single commit after the loop, so a run
     * that throws midway leaves the stored settings exactly as they were before the run.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * Id of this instance in creation order. onRun compares it with the shared counter to tell
     * whether a newer job has been constructed since this one.
     */
    private final int requestId;
    /**
     * Process-wide counter shared by every instance. It starts at 0 and is only ever incremented,
     * so the most recently constructed job holds the largest id. Being static, it starts again
     * from 0 whenever the process starts.
     */
    private static final AtomicInteger sequence = new AtomicInteger(0);

    /**
     * Parameter order is mobile number, device id, hash, which differs from the field declaration
     * order, so callers must pass the device id second and the hash third.
     */
    public SettingsFetchJob(String mobileNumber, String deviceId, String hash) {
        // Priority 1; the queue runs the job only while it sees a network connection, and persist
        // asks the queue to keep the job in storage rather than only in memory.
        super(new Params(1).requireNetwork().persist());
        // incrementAndGet is atomic, so jobs constructed on different threads still receive
        // distinct ids; the first job gets 1, the second 2. Example: constructing A and then B
        // leaves the counter at 2, so A is stale from that moment on even if A was enqueued first.
        requestId = sequence.incrementAndGet();
        this.mobileNumber = mobileNumber;
        this.hash = hash;
        this.deviceId = deviceId;
    }

    /**
     * Nothing happens when the queue accepts the job; the request, the preference writes and every
     * event happen later in onRun.
     */
    @Override
    public void onAdded() {

    }

    /**
     * Called by the queue when the job is cancelled instead of finishing, so screens waiting for
     * settings still receive a result. The throwable may be null, in which case the event carries
     * a null message rather than a string.
     */
    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        // cancelReason is not inspected, so every kind of cancellation produces the same ERROR
        // event.
        EventBus.getDefault().post(new ScreenConfig(AppConstants.ERROR, throwable != null ? throwable.getMessage() : null));
    }

    /**
     * Runs on a queue worker thread. After the staleness check it performs a blocking HTTP GET,
     * then parses and stores the settings; success, parse errors and network failures are all
     * reported through a ScreenConfig event rather than by throwing, so an Exception never reaches
     * the queue from here.
     */
    @Override
    public void onRun() throws Throwable {
        // Only the most recently created job performs the fetch
        if (requestId != sequence.get()) {
            // A stale job returns quietly: no request, no preference writes and no event, so only
            // the newest job's outcome reaches subscribers. Example: ids 1 and 2 exist; job 1
            // reads sequence 2, sees 1 != 2, and ends here.
            return;
        }

        // Outer guard for building the client, opening preferences, the network call and reading
        // the body. Exceptions during parsing and storing are caught by the inner try further
        // down, so they never reach the ETIMEDOUT check at the end of this method.
        try {
            // A fresh client is built on every run with 60-second connect, write and read
            // timeouts, so a slow server can hold this worker for up to about a minute per phase
            // before the call fails and the outer catch reports it.
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .build();

            // The GET URL is the base URL, the settings path and five query parameters. The
            // appVersion value 429 is the same number that the app_version and should_update_app
            // branches compare against below, so changing one without the others makes the server
            // and this job disagree about which version is running.
            String absoluteURL = AppConstants.BASE_URL + AppConstants.SETTINGS_API + "?mobile_number=" + mobileNumber + "&device_id=" + deviceId + "&hash=" + hash + "&appVersion=429&device_type=android";

            Log.d(TAG, "SETTINGS_API url: " + absoluteURL);

            // Preferences are opened before the network call so the editor already exists for the
            // key loop; MODE_PRIVATE limits the file to this app.
            prefs = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
            prefsEditor = prefs.edit();

            // execute() blocks this worker thread until a response arrives or a timeout fires, and
            // its IOExceptions go to the outer catch. The HTTP status code is not checked, so the
            // body of a non-2xx response is read and parsed like any other; a body that is not
            // JSON then fails in the parsing step and produces an ERROR event from the inner
            // catch.
            String result = httpClient.newCall(new Request.Builder()
                    .get()
                    .url(absoluteURL)
                    .build()).execute().body().string();

            // Debug logs of the raw body and of the hash passed to the constructor.
            Log.d(TAG, "SETTINGS_API result: " + result);
            Log.d(TAG, "SETTINGS_API hashCode: " + hash);

            // Guards the contains call below; a null body posts the Response is Null error instead
            // of being parsed.
            if (result != null) {

                // A plain substring test on the raw body: if the TEMPORARILY_UNAVAILABLE text
                // appears anywhere, even inside an otherwise valid JSON value, nothing is parsed
                // or stored and the temporarily-unavailable event is posted instead.
                if (!result.contains(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    // Inner guard. Any exception while parsing or handling entries, such as a
                    // missing field, a wrong type, a bad number or a non-object array element,
                    // becomes one ERROR event with the exception's message, and because commit
                    // comes after the loop, nothing from this run is saved.
                    try {
                        // Throws JSONException for a body that is not a JSON object, for example
                        // an HTML error page, which the inner catch then reports.
                        JSONObject jsonLogin = new JSONObject(result);

                        // getString throws if the status field is absent, so such a body ends in
                        // the inner catch rather than in the Status is Null branch.
                        String status = jsonLogin.getString("status");

                        // Case-insensitive match against AppConstants.SUCCESS. Any other status
                        // value takes the else branch, which reports Status is Null whatever the
                        // actual status text was.
                        if (status != null && status.equalsIgnoreCase(AppConstants.SUCCESS)) {
                                // data is read with getString and then parsed, so it works both
                                // when data is a JSON array, which Android's getString turns into
                                // its JSON text, and when data is a string that holds array text.
                                JSONArray jsonArr = new JSONArray(jsonLogin.getString("data"));
                                // An empty array posts the Empty Settings Array error and leaves
                                // the stored preferences untouched.
                                if (jsonArr.length() > 0) {
                                    // Set only by the should_update_app entry, and only when the
                                    // version gap already computed from app_version is at least 2.
                                    boolean forceUpdate = false;
                                    // Set by the app_version entry when 429 is greater than or
                                    // equal to the server's value; it is passed to the event
                                    // unchanged and never stored in preferences.
                                    boolean versionExpired = false;
                                    // Set only when the blocked entry holds true; that same entry
                                    // also stops the loop early.
                                    boolean blocked = false;
                                    // Server minimum minus 429. It stays 0 until an app_version
                                    // entry has been read, which matters because the
                                    // should_update_app branch reads it.
                                    int appVersionDifference = 0;
                                    // Default 4 when no verification_code_length entry is present;
                                    // this value goes to the event only and is not written to
                                    // preferences.
                                    int validationCodeLength = 4;
                                    // These two strings are stored under FRIENDS_BANNER_IMAGE and
                                    // ADD_CARD_CONTACT_NUMBER after the loop. When the matching
                                    // entries are absent, empty strings are written, overwriting
                                    // whatever value was stored before.
                                    String friendsBannerImage = "";
                                    String addCardContactNumber = "";
                                    // Stays an empty object unless an allowed_telcos entry
                                    // appears, in which case it holds that whole entry, key and
                                    // values fields alike, for the event.
                                    JSONObject telcoData = new JSONObject();
                                    // fmtConfig and areaCodes are not assigned anywhere in the
                                    // loop, so the event always receives an empty object and an
                                    // empty array; the area_codes entry is written to preferences
                                    // as text instead.
                                    JSONObject fmtConfig = new JSONObject();
                                    JSONArray areaCodes = new JSONArray();
                                    // Empty unless default_security_option is present; like
                                    // validationCodeLength, it reaches the event but not
                                    // preferences.
                                    String defaultSecurityOption = "";
                                    // Default 20000 when no timeout entry appears. This value is
                                    // stored under APP_TIMEOUT after the loop, while the event
                                    // receives a literal 20000 regardless of what the server sent.
                                    int appTimeout = 20000;
                                    // Kept as text and converted after the loop: only a
                                    // case-insensitive true stores true, and an absent entry
                                    // leaves it empty, which stores false.
                                    String appTimeoutEnabled = "";
                                    // Walks the entries in server order. Each entry's key is
                                    // matched case-insensitively against a long if/else-if chain,
                                    // the first matching branch wins, and keys with no branch are
                                    // skipped silently. Order matters in two places:
                                    // should_update_app depends on an earlier app_version, and a
                                    // true blocked entry ends the walk.
                                    for (int i = 0; i < jsonArr.length(); i++) {
                                        // The cast throws ClassCastException if an element is not
                                        // a JSON object, such as a bare string; that lands in the
                                        // inner catch and aborts the whole run.
                                        JSONObject jsonData = (JSONObject) jsonArr.get(i);
                                        // A missing key field throws JSONException. If two entries
                                        // share a key, both run their branch in turn and the later
                                        // value wins, both for the locals and for the staged
                                        // preference.
                                        String apiKey = jsonData.getString("key");
                                        // allowed_telcos is tested before every other key; its
                                        // branch keeps the whole entry for the event and writes
                                        // nothing to preferences.
                                        if (apiKey.equalsIgnoreCase("allowed_telcos")) {
                                            telcoData = jsonData;
                                        } else if (apiKey.equalsIgnoreCase("blocked")) {
                                            // Android's getBoolean accepts a JSON boolean or the
                                            // strings true and false in any case; anything else
                                            // throws and ends the run in the inner catch.
                                            boolean isBlocked = jsonData.getBoolean("values");
                                            if (isBlocked) {
                                                blocked = true;
                                                // Stops the walk at the first true blocked entry, so
                                                // entries after it are not staged. Values staged
                                                // before it and the post-loop defaults are still
                                                // committed before the BLOCKED event is posted. A
                                                // false blocked entry changes nothing and the walk
                                                // continues.
                                                break;
                                            }
                                        } else if (apiKey.equalsIgnoreCase("app_version")) {
                                            // getInt accepts a JSON number or numeric text; a
                                            // fractional number is truncated, so 431.9 becomes
                                            // 431, and non-numeric text throws.
                                            int minUpdateAppVersion = jsonData.getInt("values");
                                            // Example: a server minimum of 431 gives 431 - 429 =
                                            // 2; a minimum of 425 gives -4.
                                            appVersionDifference = minUpdateAppVersion - 429;
                                            // Example: a minimum of 429 or 425 sets
                                            // versionExpired; a minimum of 430 or 431 leaves it
                                            // false.
                                            if (429 >= minUpdateAppVersion) {
                                                versionExpired = true;
                                            }
                                        } else if (apiKey.equalsIgnoreCase("should_update_app")) {
                                            // Read even when the gap is too small to matter, so a
                                            // non-boolean value here still throws and aborts the
                                            // run.
                                            boolean isForceAllowed = jsonData.getBoolean("values");
                                            // Needs a gap of at least 2 and a true flag. Example:
                                            // with app_version 431 read earlier the gap is 2, so a
                                            // true flag sets forceUpdate; with app_version 430 the
                                            // gap is 1 and it stays false. If should_update_app
                                            // comes before app_version in the array, the gap is
                                            // still 0 here and forceUpdate stays false.
                                            if (appVersionDifference >= 2 && isForceAllowed) {
                                                forceUpdate = true;
                                            }
                                        } else if (apiKey.equalsIgnoreCase("verification_code_length")) {
                                            // Replaces the default 4 with the server's integer,
                                            // following the same getInt rules as app_version.
                                            validationCodeLength = jsonData.getInt("values");
                                        } else if (apiKey.equalsIgnoreCase("friends_banner_image")) {
                                            // The banner image, security option, timeout, timeout
                                            // flag and contact number go into locals rather than
                                            // straight into the editor, because they are written
                                            // or forwarded after the loop.
                                            friendsBannerImage = jsonData.getString("values");
                                        } else if (apiKey.equalsIgnoreCase("default_security_option")) {
                                            defaultSecurityOption = jsonData.getString("values");
                                        } else if (apiKey.equalsIgnoreCase("timeout")) {
                                            // A non-numeric timeout throws and aborts the run; a
                                            // valid one replaces the 20000 default that is stored
                                            // under APP_TIMEOUT.
                                            appTimeout = jsonData.getInt("values");
                                        } else if (apiKey.equalsIgnoreCase("timeout_enabled")) {
                                            appTimeoutEnabled = jsonData.getString("values");
                                        } else if (apiKey.equalsIgnoreCase("add_card_contact_number")) {
                                            addCardContactNumber = jsonData.getString("values");
                                        } else if (apiKey.equalsIgnoreCase(AppConstants.CBSL_GUIDELINE_MESSAGE_EN)) {
                                            String value = jsonData.getString("values");
                                            // From here on most branches copy the value straight
                                            // into the editor under the constant's own spelling,
                                            // even when the server's key differs in case.
                                            // Android's getString returns a JSON null as the text
                                            // null, and branches without a null check, like this
                                            // one, store that text as it is.
                                            prefsEditor.putString(AppConstants.CBSL_GUIDELINE_MESSAGE_EN, value);
                                        } else if (apiKey.equalsIgnoreCase(AppConstants.CBSL_GUIDELINE_MESSAGE_SI)) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString(AppConstants.CBSL_GUIDELINE_MESSAGE_SI, value);
                                        } else if (apiKey.equalsIgnoreCase(AppConstants.CBSL_GUIDELINE_MESSAGE_TA)) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString(AppConstants.CBSL_GUIDELINE_MESSAGE_TA, value);
                                        } else if (apiKey.equalsIgnoreCase(AppConstants.SPLASH_ANIMATION)) {
                                            String value = jsonData.getString("values");
                                            // Animation values are stored as raw text; whatever
                                            // format they use is left to the code that reads the
                                            // preference.
                                            prefsEditor.putString(AppConstants.SPLASH_ANIMATION, value);
                                        } else if (apiKey.equalsIgnoreCase(AppConstants.PAY_SUCCESS_ANIMATION)) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString(AppConstants.PAY_SUCCESS_ANIMATION, value);
                                        } else if (apiKey.equalsIgnoreCase(AppConstants.CONSUMER_RELOAD_MINIMUM_AMOUNT_BOC)) {
                                            String value = jsonData.getString("values");
                                            // Amounts such as this one are stored as strings, so
                                            // no parsing happens and a malformed amount does not
                                            // abort the run; the fmt limits further down, by
                                            // contrast, are parsed with Integer.parseInt.
                                            prefsEditor.putString(AppConstants.CONSUMER_RELOAD_MINIMUM_AMOUNT_BOC, value);
                                        } else if (apiKey.equalsIgnoreCase(AppConstants.BULK_RELOAD_MIN_AMOUNT)) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString(AppConstants.BULK_RELOAD_MIN_AMOUNT, value);
                                        } else if (apiKey.equalsIgnoreCase(AppConstants.INSURANCE_VEHICLE_TERMS)) {
                                            // First branch with explicit null handling: a JSON
                                            // null, which getString returns as the text null, is
                                            // stored as an empty string. The comparison ignores
                                            // case, so a real value of NULL or Null is emptied as
                                            // well.
                                            if (jsonData.getString("values") != null && !jsonData.getString("values").equalsIgnoreCase("null")) {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString(AppConstants.INSURANCE_VEHICLE_TERMS, value);
                                            } else {
                                                prefsEditor.putString(AppConstants.INSURANCE_VEHICLE_TERMS, "");
                                            }
                                        } else if (apiKey.equalsIgnoreCase(AppConstants.INSURANCE_COMMISSION_PA)) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString(AppConstants.INSURANCE_COMMISSION_PA, value);
                                        } else if (apiKey.equalsIgnoreCase(AppConstants.INSURANCE_PREMIUIM_PA)) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString(AppConstants.INSURANCE_PREMIUIM_PA, value);
                                        } else if (apiKey.equalsIgnoreCase(AppConstants.SLIDER1_TITLE)) {
                                            String value = jsonData.getString("values");
                                            // Slider texts are one key per slot and per variant.
                                            // Nothing in this job removes keys, so a slot or
                                            // variant absent from the response keeps whatever
                                            // value was stored for it before.
                                            prefsEditor.putString(AppConstants.SLIDER1_TITLE, value);
                                        }  else if (apiKey.equalsIgnoreCase(AppConstants.SLIDER2_TITLE)) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString(AppConstants.SLIDER2_TITLE, value);
                                        } else if (apiKey.equalsIgnoreCase(AppConstants.SLIDER3_TITLE)) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString(AppConstants.SLIDER3_TITLE, value);
                                        }else if (apiKey.equalsIgnoreCase(AppConstants.SLIDER4_TITLE)) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString(AppConstants.SLIDER4_TITLE, value);
                                        }else if (apiKey.equalsIgnoreCase(AppConstants.SLIDER1_DESCRIPTION)) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString(AppConstants.SLIDER1_DESCRIPTION, value);
                                        }else if (apiKey.equalsIgnoreCase(AppConstants.SLIDER2_DESCRIPTION)) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString(AppConstants.SLIDER2_DESCRIPTION, value);
                                        }else if (apiKey.equalsIgnoreCase(AppConstants.SLIDER3_DESCRIPTION)) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString(AppConstants.SLIDER3_DESCRIPTION, value);
                                        }else if (apiKey.equalsIgnoreCase(AppConstants.SLIDER4_DESCRIPTION)) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString(AppConstants.SLIDER4_DESCRIPTION, value);
                                        }else if (apiKey.equalsIgnoreCase(AppConstants.SLIDER1_TITLE_SI)) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString(AppConstants.SLIDER1_TITLE_SI, value);
                                        } else if (apiKey.equalsIgnoreCase(AppConstants.SLIDER2_TITLE_SI)) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString(AppConstants.SLIDER2_TITLE_SI, value);
                                        } else if (apiKey.equalsIgnoreCase(AppConstants.SLIDER3_TITLE_SI)) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString(AppConstants.SLIDER3_TITLE_SI, value);
                                        }else if (apiKey.equalsIgnoreCase(AppConstants.SLIDER3_TITLE_SI)) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString(AppConstants.SLIDER3_TITLE_SI, value);
                                        }else if (apiKey.equalsIgnoreCase(AppConstants.SLIDER4_TITLE_SI)) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString(AppConstants.SLIDER4_TITLE_SI, value);
                                        }else if (apiKey.equalsIgnoreCase(AppConstants.SLIDER1_DESCRIPTION_SI)) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString(AppConstants.SLIDER1_DESCRIPTION_SI, value);
                                        }else if (apiKey.equalsIgnoreCase(AppConstants.SLIDER2_DESCRIPTION_SI)) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString(AppConstants.SLIDER2_DESCRIPTION_SI, value);
                                        }else if (apiKey.equalsIgnoreCase(AppConstants.SLIDER3_DESCRIPTION_SI)) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString(AppConstants.SLIDER3_DESCRIPTION_SI, value);
                                        }else if (apiKey.equalsIgnoreCase(AppConstants.SLIDER4_DESCRIPTION_SI)) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString(AppConstants.SLIDER4_DESCRIPTION_SI, value);
                                        }else if (apiKey.equalsIgnoreCase(AppConstants.SLIDER1_TITLE_TA)) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString(AppConstants.SLIDER1_TITLE_TA, value);
                                        } else if (apiKey.equalsIgnoreCase(AppConstants.SLIDER2_TITLE_TA)) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString(AppConstants.SLIDER2_TITLE_TA, value);
                                        } else if (apiKey.equalsIgnoreCase(AppConstants.SLIDER3_TITLE_TA)) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString(AppConstants.SLIDER3_TITLE_TA, value);
                                        }else if (apiKey.equalsIgnoreCase(AppConstants.SLIDER4_TITLE_TA)) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString(AppConstants.SLIDER4_TITLE_TA, value);
                                        }else if (apiKey.equalsIgnoreCase(AppConstants.SLIDER1_DESCRIPTION_TA)) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString(AppConstants.SLIDER1_DESCRIPTION_TA, value);
                                        }else if (apiKey.equalsIgnoreCase(AppConstants.SLIDER2_DESCRIPTION_TA)) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString(AppConstants.SLIDER2_DESCRIPTION_TA, value);
                                        }else if (apiKey.equalsIgnoreCase(AppConstants.SLIDER3_DESCRIPTION_TA)) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString(AppConstants.SLIDER3_DESCRIPTION_TA, value);
                                        }else if (apiKey.equalsIgnoreCase(AppConstants.SLIDER4_DESCRIPTION_TA)) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString(AppConstants.SLIDER4_DESCRIPTION_TA, value);
                                        }else if (apiKey.equalsIgnoreCase(AppConstants.FORGOT_PASSWORD_CONTACT_SUPPORT_TEXT)) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString(AppConstants.FORGOT_PASSWORD_CONTACT_SUPPORT_TEXT, value);
                                        }else if (apiKey.equalsIgnoreCase(AppConstants.FORGOT_PASSWORD_CONTACT_SUPPORT_TEXT_SI)) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString(AppConstants.FORGOT_PASSWORD_CONTACT_SUPPORT_TEXT_SI, value);
                                        }else if (apiKey.equalsIgnoreCase(AppConstants.FORGOT_PASSWORD_CONTACT_SUPPORT_TEXT_TA)) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString(AppConstants.FORGOT_PASSWORD_CONTACT_SUPPORT_TEXT_TA, value);
                                        }else if (apiKey.equalsIgnoreCase(AppConstants.INSURANCE_PA_POLICY_FEE)) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString(AppConstants.INSURANCE_PA_POLICY_FEE, value);
                                        }else if (apiKey.equalsIgnoreCase(AppConstants.INSURANCE_PA_PLATFORM_FEE)) {
                                            String value = jsonData.getString("values");
                                            // Platform and policy fees are stored unparsed; with
                                            // no null check in this branch, a JSON null is stored
                                            // as the text null.
                                            prefsEditor.putString(AppConstants.INSURANCE_PA_PLATFORM_FEE, value);
                                        } else if (apiKey.equalsIgnoreCase(AppConstants.IN_APP_GUIDE_IMAGE_URL_EN)) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString(AppConstants.IN_APP_GUIDE_IMAGE_URL_EN, value);
                                        } else if (apiKey.equalsIgnoreCase(AppConstants.IN_APP_GUIDE_IMAGE_URL_SI)) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString(AppConstants.IN_APP_GUIDE_IMAGE_URL_SI, value);
                                        } else if (apiKey.equalsIgnoreCase(AppConstants.IN_APP_GUIDE_IMAGE_URL_TA)) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString(AppConstants.IN_APP_GUIDE_IMAGE_URL_TA, value);
                                        } else if (apiKey.equalsIgnoreCase(AppConstants.IN_APP_DISABLED_MESSAGE_EN)) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString(AppConstants.IN_APP_DISABLED_MESSAGE_EN, value);
                                        } else if (apiKey.equalsIgnoreCase(AppConstants.IN_APP_DISABLED_MESSAGE_SI)) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString(AppConstants.IN_APP_DISABLED_MESSAGE_SI, value);
                                        } else if (apiKey.equalsIgnoreCase(AppConstants.IN_APP_DISABLED_MESSAGE_TA)) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString(AppConstants.IN_APP_DISABLED_MESSAGE_TA, value);
                                        } else if (apiKey.equalsIgnoreCase(AppConstants.ECHANNELLING_SERVICE_FEE)) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString(AppConstants.ECHANNELLING_SERVICE_FEE, value);
                                        } else if (apiKey.equalsIgnoreCase(AppConstants.MANAGE_ACCOUNTS_ENABLED)) {
                                            String value = jsonData.getString("values");
                                            // Flag entries arrive as text and become booleans
                                            // through a case-insensitive comparison with true.
                                            // Example: true or TRUE store true; false, 1, yes or
                                            // null store false. A JSON boolean works too, since
                                            // getString turns it into the text true or false.
                                            prefsEditor.putBoolean(AppConstants.MANAGE_ACCOUNTS_ENABLED, value.equalsIgnoreCase("true"));
                                        } else if (apiKey.equalsIgnoreCase(AppConstants.ADD_ACCOUNTS_ENABLED)) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putBoolean(AppConstants.ADD_ACCOUNTS_ENABLED, value.equalsIgnoreCase("true"));
                                        }else if (apiKey.equalsIgnoreCase(AppConstants.ADD_CARD_ENABLED)) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putBoolean(AppConstants.ADD_CARD_ENABLED, value.equalsIgnoreCase("true"));
                                        }else if (apiKey.equalsIgnoreCase(AppConstants.ADD_CARGILLS_CARD_ENABLED)) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putBoolean(AppConstants.ADD_CARGILLS_CARD_ENABLED, value.equalsIgnoreCase("true"));
                                        } else if (apiKey.equalsIgnoreCase(AppConstants.ADD_ACCOUNT_RANDOM_AMOUNT_TEXT_EN)) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString(AppConstants.ADD_ACCOUNT_RANDOM_AMOUNT_TEXT_EN, value);
                                        } else if (apiKey.equalsIgnoreCase(AppConstants.ADD_ACCOUNT_RANDOM_AMOUNT_TEXT_SI)) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString(AppConstants.ADD_ACCOUNT_RANDOM_AMOUNT_TEXT_SI, value);
                                        } else if (apiKey.equalsIgnoreCase(AppConstants.ADD_ACCOUNT_RANDOM_AMOUNT_TEXT_TA)) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString(AppConstants.ADD_ACCOUNT_RANDOM_AMOUNT_TEXT_TA, value);
                                        } else if (apiKey.equalsIgnoreCase(AppConstants.PP_MIN_AMOUNT)) {
                                            String value = jsonData.getString("values");
                                            // Minimum and maximum are stored separately as text;
                                            // nothing here compares one with the other.
                                            prefsEditor.putString(AppConstants.PP_MIN_AMOUNT, value);
                                        } else if (apiKey.equalsIgnoreCase(AppConstants.PP_MAX_AMOUNT)) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString(AppConstants.PP_MAX_AMOUNT, value);
                                        }else if (apiKey.equalsIgnoreCase(AppConstants.PP_AMOUNT_PKGS)) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString(AppConstants.PP_AMOUNT_PKGS, value);
                                        }else if (apiKey.equalsIgnoreCase("user_share_link")) {
                                            String value = jsonData.getString("values");
                                            // Stored under a literal key rather than an
                                            // AppConstants name, so code reading it must use the
                                            // same literal spelling.
                                            prefsEditor.putString("user_share_link", value);
                                        }else if (apiKey.equalsIgnoreCase(AppConstants.pay_link_share_text_v2_en)) {
                                            // Same null-to-empty rule as the insurance terms;
                                            // calling getString twice on the entry just reads the
                                            // same value again.
                                            if(jsonData.getString("values") == null || jsonData.getString("values").equalsIgnoreCase("null")) {
                                                prefsEditor.putString(AppConstants.pay_link_share_text_v2_en, "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString(AppConstants.pay_link_share_text_v2_en, value);
                                            }
                                        } else if (apiKey.equalsIgnoreCase(AppConstants.pay_link_share_text_v2_si)) {
                                            if(jsonData.getString("values") == null || jsonData.getString("values").equalsIgnoreCase("null")) {
                                                prefsEditor.putString(AppConstants.pay_link_share_text_v2_si, "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString(AppConstants.pay_link_share_text_v2_si, value);
                                            }
                                        } else if (apiKey.equalsIgnoreCase(AppConstants.pay_link_share_text_v2_ta)) {
                                            if(jsonData.getString("values") == null || jsonData.getString("values").equalsIgnoreCase("null")) {
                                                prefsEditor.putString(AppConstants.pay_link_share_text_v2_ta, "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString(AppConstants.pay_link_share_text_v2_ta, value);
                                            }
                                        }else if (apiKey.equalsIgnoreCase(AppConstants.allowed_prepaid_mobile_number_codes)) {
                                            // The allowed number prefixes are kept as one string
                                            // in whatever format the server sends; nothing here
                                            // splits or validates them, and a JSON null becomes
                                            // empty text.
                                            if(jsonData.getString("values") == null || jsonData.getString("values").equalsIgnoreCase("null")) {
                                                prefsEditor.putString(AppConstants.allowed_prepaid_mobile_number_codes, "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString(AppConstants.allowed_prepaid_mobile_number_codes, value);
                                            }
                                        }else if (apiKey.equalsIgnoreCase("use_device_default_for_delete")) {
                                            String value = jsonData.getString("values");
                                            // Boolean under a literal key with no null branch; a
                                            // JSON null still stores false because its text null
                                            // is not true.
                                            prefsEditor.putBoolean("use_device_default_for_delete", value.equalsIgnoreCase("true"));
                                        } else if (apiKey.equalsIgnoreCase("how_to_invite_en")) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString("how_to_invite_en", value);
                                        } else if (apiKey.equalsIgnoreCase("how_to_invite_si")) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString("how_to_invite_si", value);
                                        } else if (apiKey.equalsIgnoreCase("how_to_invite_ta")) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString("how_to_invite_ta", value);
                                        } else if (apiKey.equalsIgnoreCase("prepaid_package_payment_fee_cargills")) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString("prepaid_package_payment_fee_cargills", value);
                                        } else if (apiKey.equalsIgnoreCase("prepaid_package_payment_fee_boc")) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString("prepaid_package_payment_fee_boc", value);
                                        } else if (apiKey.equalsIgnoreCase("jp_switch_popup_text_en")) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString("jp_switch_popup_text_en", value);
                                        } else if (apiKey.equalsIgnoreCase("jp_switch_popup_text_si")) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString("jp_switch_popup_text_si", value);
                                        } else if (apiKey.equalsIgnoreCase("jp_switch_popup_text_ta")) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString("jp_switch_popup_text_ta", value);
                                        } else if (apiKey.equalsIgnoreCase("frontend_ezcash_status_check_delay")) {
                                            String value = jsonData.getString("values");
                                            // Stored as an int, so Integer.parseInt must succeed:
                                            // 30 works, while 30.0, an empty string or null throws
                                            // NumberFormatException, which aborts the whole run
                                            // and discards everything staged so far.
                                            prefsEditor.putInt("frontend_ezcash_status_check_delay", Integer.parseInt(value));
                                        } else if (apiKey.equalsIgnoreCase("frontend_ezcash_status_check_times")) {
                                            String value = jsonData.getString("values");
                                            // Same parsing rule as the delay entry above; the
                                            // count is stored as an int.
                                            prefsEditor.putInt("frontend_ezcash_status_check_times", Integer.parseInt(value));
                                        } else if (apiKey.equalsIgnoreCase("ezcash_max_amount")) {
                                            String value = jsonData.getString("values");
                                            // Float.parseFloat accepts decimals and exponents such
                                            // as 5000.50 or 5e3; text such as null or an empty
                                            // string throws and aborts the run.
                                            prefsEditor.putFloat("ezcash_max_amount", Float.parseFloat(value));
                                        } else if (apiKey.equalsIgnoreCase("contact_us_email")) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString("contact_us_email", value);
                                        } else if (apiKey.equalsIgnoreCase("area_codes")) {
                                            String value = jsonData.getString("values");
                                            // Area codes are kept only as a preference string;
                                            // they are not copied into the areaCodes array that
                                            // the event carries.
                                            prefsEditor.putString("area_codes", value);
                                        } else if (apiKey.equalsIgnoreCase("add_account_random_amount_hint")) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString("add_account_random_amount_hint", value);
                                        } else if (apiKey.equalsIgnoreCase("bank_to_bank_transfer_enabled")) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putBoolean("bank_to_bank_transfer_enabled", value.equalsIgnoreCase("true"));
                                        } else if (apiKey.equalsIgnoreCase("reload_voucher_purchase_terms_en")) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString("reload_voucher_purchase_terms_en", value);
                                        } else if (apiKey.equalsIgnoreCase("reload_voucher_purchase_terms_si")) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString("reload_voucher_purchase_terms_si", value);
                                        } else if (apiKey.equalsIgnoreCase("reload_voucher_purchase_terms_ta")) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString("reload_voucher_purchase_terms_ta", value);
                                        } else if (apiKey.equalsIgnoreCase("get_paid_dashboard_message_en")) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString("get_paid_dashboard_message_en", value);
                                        } else if (apiKey.equalsIgnoreCase("get_paid_dashboard_message_si")) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString("get_paid_dashboard_message_si", value);
                                        } else if (apiKey.equalsIgnoreCase("get_paid_dashboard_message_ta")) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString("get_paid_dashboard_message_ta", value);
                                        } else if (apiKey.equalsIgnoreCase("invite_and_earn_title_en")) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString("invite_and_earn_title_en", value);
                                        } else if (apiKey.equalsIgnoreCase("invite_and_earn_title_si")) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString("invite_and_earn_title_si", value);
                                        } else if (apiKey.equalsIgnoreCase("invite_and_earn_title_ta")) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString("invite_and_earn_title_ta", value);
                                        } else if (apiKey.equalsIgnoreCase("invite_and_earn_desc_en")) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString("invite_and_earn_desc_en", value);
                                        } else if (apiKey.equalsIgnoreCase("invite_and_earn_desc_si")) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString("invite_and_earn_desc_si", value);
                                        } else if (apiKey.equalsIgnoreCase("invite_and_earn_desc_ta")) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString("invite_and_earn_desc_ta", value);
                                        } else if (apiKey.equalsIgnoreCase("settlement_transfer_to_account_fee_in_points")) {
                                            String value = jsonData.getString("values");
                                            // A fee expressed in points, kept as text with no
                                            // numeric check.
                                            prefsEditor.putString("settlement_transfer_to_account_fee_in_points", value);
                                        } else if (apiKey.equalsIgnoreCase("fees_menu_description_en")) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString("fees_menu_description_en", value);
                                        } else if (apiKey.equalsIgnoreCase("fees_menu_description_si")) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString("fees_menu_description_si", value);
                                        } else if (apiKey.equalsIgnoreCase("fees_menu_description_ta")) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString("fees_menu_description_ta", value);
                                        } else if (apiKey.equalsIgnoreCase("p2p_user_not_registered_alert_text_en")) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString("p2p_user_not_registered_alert_text_en", value);
                                        } else if (apiKey.equalsIgnoreCase("p2p_user_not_registered_alert_text_si")) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString("p2p_user_not_registered_alert_text_si", value);
                                        } else if (apiKey.equalsIgnoreCase("p2p_user_not_registered_alert_text_ta")) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString("p2p_user_not_registered_alert_text_ta", value);
                                        } else if (apiKey.equalsIgnoreCase("p2p_user_not_registered_in_pm_alert_text_en")) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString("p2p_user_not_registered_in_pm_alert_text_en", value);
                                        } else if (apiKey.equalsIgnoreCase("p2p_user_not_registered_in_pm_alert_text_si")) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString("p2p_user_not_registered_in_pm_alert_text_si", value);
                                        } else if (apiKey.equalsIgnoreCase("p2p_user_not_registered_in_pm_alert_text_ta")) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString("p2p_user_not_registered_in_pm_alert_text_ta", value);
                                        } else if (apiKey.equalsIgnoreCase("voucher_min_amount_for_bills")) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString("voucher_min_amount_for_bills", value);
                                        } else if (apiKey.equalsIgnoreCase("loyalty_points_explanation_si")) {
                                            String value = jsonData.getString("values");
                                            // Branch order among plain copies does not matter,
                                            // since each key matches only its own branch; testing
                                            // the _si entry before _en has no effect on the
                                            // result.
                                            prefsEditor.putString("loyalty_points_explanation_si", value);
                                        } else if (apiKey.equalsIgnoreCase("loyalty_points_explanation_en")) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString("loyalty_points_explanation_en", value);
                                        } else if (apiKey.equalsIgnoreCase("loyalty_points_explanation_ta")) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString("loyalty_points_explanation_ta", value);
                                        } else if (apiKey.equalsIgnoreCase(AppConstants.INSURANCE_PA_SCOPE_EN)) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString(AppConstants.INSURANCE_PA_SCOPE_EN, value);
                                        } else if (apiKey.equalsIgnoreCase(AppConstants.INSURANCE_PA_TERMS_EN)) {
                                            if(jsonData.getString("values") == null||jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putString(AppConstants.INSURANCE_PA_TERMS_EN, "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString(AppConstants.INSURANCE_PA_TERMS_EN, value);
                                            }
                                        } else if (apiKey.equalsIgnoreCase(AppConstants.INSURANCE_PA_SCOPE_TA)) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString(AppConstants.INSURANCE_PA_SCOPE_TA, value);
                                        } else if (apiKey.equalsIgnoreCase(AppConstants.INSURANCE_PA_TERMS_TA)) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putString(AppConstants.INSURANCE_PA_TERMS_TA, "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString(AppConstants.INSURANCE_PA_TERMS_TA, value);
                                            }
                                        } else if (apiKey.equalsIgnoreCase(AppConstants.INSURANCE_PA_SCOPE_SI)) {
                                            String value = jsonData.getString("values");
                                            // Logs the value before storing it; of the three scope
                                            // variants, only this one is logged.
                                            Log.d(TAG, "INSURANCE_PA_SCOPE_SI: "+value);
                                            prefsEditor.putString(AppConstants.INSURANCE_PA_SCOPE_SI, value);
                                        } else if (apiKey.equalsIgnoreCase(AppConstants.INSURANCE_PA_TERMS_SI)) {
                                            if(jsonData.getString("values") == null|| jsonData .getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putString(AppConstants.INSURANCE_PA_TERMS_SI, "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString(AppConstants.INSURANCE_PA_TERMS_SI, value);
                                            }
                                        }else if (apiKey.equalsIgnoreCase(AppConstants.invite_and_earn_share_text_v2_en)) {
                                            if(jsonData.getString("values") == null || jsonData.getString("values").equalsIgnoreCase("null")) {
                                                prefsEditor.putString(AppConstants.invite_and_earn_share_text_v2_en, "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString(AppConstants.invite_and_earn_share_text_v2_en, value);
                                            }
                                        } else if (apiKey.equalsIgnoreCase(AppConstants.invite_and_earn_share_text_v2_si)) {
                                            if(jsonData.getString("values") == null || jsonData.getString("values").equalsIgnoreCase("null")) {
                                                prefsEditor.putString(AppConstants.invite_and_earn_share_text_v2_si, "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString(AppConstants.invite_and_earn_share_text_v2_si, value);
                                            }
                                        } else if (apiKey.equalsIgnoreCase(AppConstants.invite_and_earn_share_text_v2_ta)) {
                                            if(jsonData.getString("values") == null || jsonData.getString("values").equalsIgnoreCase("null")) {
                                                prefsEditor.putString(AppConstants.invite_and_earn_share_text_v2_ta, "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString(AppConstants.invite_and_earn_share_text_v2_ta, value);
                                            }
                                        }else if (apiKey.equalsIgnoreCase(AppConstants.med_search_request_consent_text_en)) {
                                            if(jsonData.getString("values") == null || jsonData.getString("values").equalsIgnoreCase("null")) {
                                                prefsEditor.putString(AppConstants.med_search_request_consent_text_en, "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString(AppConstants.med_search_request_consent_text_en, value);
                                            }
                                        } else if (apiKey.equalsIgnoreCase(AppConstants.med_search_request_consent_text_si)) {
                                            if(jsonData.getString("values") == null || jsonData.getString("values").equalsIgnoreCase("null")) {
                                                prefsEditor.putString(AppConstants.med_search_request_consent_text_si, "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString(AppConstants.med_search_request_consent_text_si, value);
                                            }
                                        } else if (apiKey.equalsIgnoreCase(AppConstants.med_search_request_consent_text_ta)) {
                                            if(jsonData.getString("values") == null || jsonData.getString("values").equalsIgnoreCase("null")) {
                                                prefsEditor.putString(AppConstants.med_search_request_consent_text_ta, "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString(AppConstants.med_search_request_consent_text_ta, value);
                                            }
                                        }else if (apiKey.equalsIgnoreCase(AppConstants.pharmacy_distance_message_en)) {
                                            if(jsonData.getString("values") == null || jsonData.getString("values").equalsIgnoreCase("null")) {
                                                prefsEditor.putString(AppConstants.pharmacy_distance_message_en, "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString(AppConstants.pharmacy_distance_message_en, value);
                                            }
                                        } else if (apiKey.equalsIgnoreCase(AppConstants.pharmacy_distance_message_si)) {
                                            if(jsonData.getString("values") == null || jsonData.getString("values").equalsIgnoreCase("null")) {
                                                prefsEditor.putString(AppConstants.pharmacy_distance_message_si, "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString(AppConstants.pharmacy_distance_message_si, value);
                                            }
                                        } else if (apiKey.equalsIgnoreCase(AppConstants.pharmacy_distance_message_ta)) {
                                            if(jsonData.getString("values") == null || jsonData.getString("values").equalsIgnoreCase("null")) {
                                                prefsEditor.putString(AppConstants.pharmacy_distance_message_ta, "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString(AppConstants.pharmacy_distance_message_ta, value);
                                            }
                                        }else if (apiKey.equalsIgnoreCase(AppConstants.fmt_min_amount)) {
                                            if(jsonData.getString("values") == null || jsonData.getString("values").equalsIgnoreCase("null")) {
                                                // Integer limit with a fallback: a JSON null stores
                                                // 50; otherwise the text must parse as a whole
                                                // number. Example: "100" stores 100, while "100.5"
                                                // throws and aborts the run.
                                                prefsEditor.putInt(AppConstants.fmt_min_amount, 50);
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putInt(AppConstants.fmt_min_amount, Integer.parseInt(value));
                                            }
                                        }else if (apiKey.equalsIgnoreCase(AppConstants.fmt_max_amount)) {
                                            if(jsonData.getString("values") == null || jsonData.getString("values").equalsIgnoreCase("null")) {
                                                // Same scheme with a fallback of 950; no comparison
                                                // with the minimum happens here, so the two limits
                                                // are stored independently.
                                                prefsEditor.putInt(AppConstants.fmt_max_amount, 950);
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putInt(AppConstants.fmt_max_amount, Integer.parseInt(value));
                                            }
                                        }else if (apiKey.equalsIgnoreCase(AppConstants.foreign_mt_total_limit)) {
                                            if(jsonData.getString("values") == null || jsonData.getString("values").equalsIgnoreCase("null")) {
                                                // Fallback 1000 for a JSON null. The three fallbacks
                                                // of 50, 950 and 1000 are written only when the
                                                // entry is present with a null value; an absent
                                                // entry leaves the stored int as it was.
                                                prefsEditor.putInt(AppConstants.foreign_mt_total_limit, 1000);
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putInt(AppConstants.foreign_mt_total_limit, Integer.parseInt(value));
                                            }
                                        } else if (apiKey.equalsIgnoreCase(AppConstants.mt_otp_message_si)) {
                                            if(jsonData.getString("values") == null || jsonData.getString("values").equalsIgnoreCase("null")) {
                                                prefsEditor.putString(AppConstants.mt_otp_message_si, "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString(AppConstants.mt_otp_message_si, value);
                                            }
                                        } else if (apiKey.equalsIgnoreCase(AppConstants.mt_otp_message_en)) {
                                            if(jsonData.getString("values") == null || jsonData.getString("values").equalsIgnoreCase("null")) {
                                                prefsEditor.putString(AppConstants.mt_otp_message_en, "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString(AppConstants.mt_otp_message_en, value);
                                            }
                                        } else if (apiKey.equalsIgnoreCase(AppConstants.mt_otp_message_ta)) {
                                            if(jsonData.getString("values") == null || jsonData.getString("values").equalsIgnoreCase("null")) {
                                                prefsEditor.putString(AppConstants.mt_otp_message_ta, "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString(AppConstants.mt_otp_message_ta, value);
                                            }
                                        }else if (apiKey.equalsIgnoreCase(AppConstants.mt_consent_si)) {
                                            if(jsonData.getString("values") == null || jsonData.getString("values").equalsIgnoreCase("null")) {
                                                prefsEditor.putString(AppConstants.mt_consent_si, "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString(AppConstants.mt_consent_si, value);
                                            }
                                        } else if (apiKey.equalsIgnoreCase(AppConstants.mt_consent_en)) {
                                            if(jsonData.getString("values") == null || jsonData.getString("values").equalsIgnoreCase("null")) {
                                                prefsEditor.putString(AppConstants.mt_consent_en, "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString(AppConstants.mt_consent_en, value);
                                            }
                                        } else if (apiKey.equalsIgnoreCase(AppConstants.mt_consent_ta)) {
                                            if(jsonData.getString("values") == null || jsonData.getString("values").equalsIgnoreCase("null")) {
                                                prefsEditor.putString(AppConstants.mt_consent_ta, "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString(AppConstants.mt_consent_ta, value);
                                            }
                                        }
                                        else if (apiKey.equalsIgnoreCase(AppConstants.fmt_consent_si)) {
                                            if(jsonData.getString("values") == null || jsonData.getString("values").equalsIgnoreCase("null")) {
                                                prefsEditor.putString(AppConstants.fmt_consent_si, "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString(AppConstants.fmt_consent_si, value);
                                            }
                                        } else if (apiKey.equalsIgnoreCase(AppConstants.fmt_consent_en)) {
                                            if(jsonData.getString("values") == null || jsonData.getString("values").equalsIgnoreCase("null")) {
                                                prefsEditor.putString(AppConstants.fmt_consent_en, "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString(AppConstants.fmt_consent_en, value);
                                            }
                                        } else if (apiKey.equalsIgnoreCase(AppConstants.fmt_consent_ta)) {
                                            if(jsonData.getString("values") == null || jsonData.getString("values").equalsIgnoreCase("null")) {
                                                prefsEditor.putString(AppConstants.fmt_consent_ta, "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString(AppConstants.fmt_consent_ta, value);
                                            }
                                        } else if (apiKey.equalsIgnoreCase("money_transfer_common_terms_si")) {
                                            if(jsonData.getString("values") == null || jsonData .getString("values").equalsIgnoreCase("null")) {
                                                prefsEditor.putString("money_transfer_common_terms_si", "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString("money_transfer_common_terms_si", value);
                                            }
                                        } else if (apiKey.equalsIgnoreCase("money_transfer_common_terms_en")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putString("money_transfer_common_terms_en", "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString("money_transfer_common_terms_en", value);
                                            }
                                        } else if (apiKey.equalsIgnoreCase("money_transfer_common_terms_ta")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putString("money_transfer_common_terms_ta", "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString("money_transfer_common_terms_ta", value);
                                            }
                                        } else if (apiKey.equalsIgnoreCase("prepaid_package_payment_card_fee_dialog")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                // Fee entries use "0" rather than an empty string as
                                                // their null fallback, so the stored text stays
                                                // numeric when the server sends null.
                                                prefsEditor.putString("prepaid_package_payment_card_fee_dialog", "0");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString("prepaid_package_payment_card_fee_dialog", value);
                                            }
                                        } else if (apiKey.equalsIgnoreCase("prepaid_package_payment_card_fee_mobitel")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putString("prepaid_package_payment_card_fee_mobitel", "0");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString("prepaid_package_payment_card_fee_mobitel", value);
                                            }
                                        } else if (apiKey.equalsIgnoreCase("prepaid_package_payment_card_fee_airtel")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putString("prepaid_package_payment_card_fee_airtel", "0");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString("prepaid_package_payment_card_fee_airtel", value);
                                            }
                                        } else if (apiKey.equalsIgnoreCase("prepaid_package_payment_card_fee_hutch")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putString("prepaid_package_payment_card_fee_hutch", "0");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString("prepaid_package_payment_card_fee_hutch", value);
                                            }
                                        } else if (apiKey.equalsIgnoreCase("prepaid_package_payment_jp_fee_dialog")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putString("prepaid_package_payment_jp_fee_dialog", "0");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString("prepaid_package_payment_jp_fee_dialog", value);
                                            }
                                        } else if (apiKey.equalsIgnoreCase("prepaid_package_payment_jp_fee_mobitel")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putString("prepaid_package_payment_jp_fee_mobitel", "0");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString("prepaid_package_payment_jp_fee_mobitel", value);
                                            }
                                        } else if (apiKey.equalsIgnoreCase("prepaid_package_payment_jp_fee_airtel")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putString("prepaid_package_payment_jp_fee_airtel", "0");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString("prepaid_package_payment_jp_fee_airtel", value);
                                            }
                                        } else if (apiKey.equalsIgnoreCase("prepaid_package_payment_jp_fee_hutch")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putString("prepaid_package_payment_jp_fee_hutch", "0");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString("prepaid_package_payment_jp_fee_hutch", value);
                                            }
                                        } else if (apiKey.equalsIgnoreCase("reload_card_fee_description_en")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                // These description texts also fall back to "0" on
                                                // null, like the fee entries above, rather than to
                                                // an empty string, so a reader sees the text 0 when
                                                // the server sent null.
                                                prefsEditor.putString("reload_card_fee_description_en", "0");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString("reload_card_fee_description_en", value);
                                            }
                                        } else if (apiKey.equalsIgnoreCase("reload_card_fee_description_si")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putString("reload_card_fee_description_si", "0");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString("reload_card_fee_description_si", value);
                                            }
                                        } else if (apiKey.equalsIgnoreCase("reload_card_fee_description_ta")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putString("reload_card_fee_description_ta", "0");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString("reload_card_fee_description_ta", value);
                                            }
                                        } else if (apiKey.equalsIgnoreCase("reload_card_fee_reminder_popup_text_en")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putString("reload_card_fee_reminder_popup_text_en", "0");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString("reload_card_fee_reminder_popup_text_en", value);
                                            }
                                        } else if (apiKey.equalsIgnoreCase("reload_card_fee_reminder_popup_text_si")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putString("reload_card_fee_reminder_popup_text_si", "0");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString("reload_card_fee_reminder_popup_text_si", value);
                                            }
                                        } else if (apiKey.equalsIgnoreCase("reload_card_fee_reminder_popup_text_ta")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putString("reload_card_fee_reminder_popup_text_ta", "0");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString("reload_card_fee_reminder_popup_text_ta", value);
                                            }
                                        } else if (apiKey.equalsIgnoreCase("reload_jp_fee_reminder_popup_text_en")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putString("reload_jp_fee_reminder_popup_text_en", "0");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString("reload_jp_fee_reminder_popup_text_en", value);
                                            }
                                        } else if (apiKey.equalsIgnoreCase("reload_jp_fee_reminder_popup_text_si")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putString("reload_jp_fee_reminder_popup_text_si", "0");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString("reload_jp_fee_reminder_popup_text_si", value);
                                            }
                                        } else if (apiKey.equalsIgnoreCase("reload_jp_fee_reminder_popup_text_ta")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putString("reload_jp_fee_reminder_popup_text_ta", "0");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString("reload_jp_fee_reminder_popup_text_ta", value);
                                            }
                                        } else if (apiKey.equalsIgnoreCase("add_bank_account_upload_nic_text_si")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                // Back to the empty-string fallback used by most
                                                // text entries.
                                                prefsEditor.putString("add_bank_account_upload_nic_text_si", "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString("add_bank_account_upload_nic_text_si", value);
                                            }
                                        } else if (apiKey.equalsIgnoreCase("add_bank_account_upload_nic_text_en")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putString("add_bank_account_upload_nic_text_en", "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString("add_bank_account_upload_nic_text_en", value);
                                            }
                                        } else if (apiKey.equalsIgnoreCase("add_bank_account_upload_nic_text_ta")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putString("add_bank_account_upload_nic_text_ta", "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString("add_bank_account_upload_nic_text_ta", value);
                                            }
                                        } else if (apiKey.equalsIgnoreCase("add_bank_account_upload_nic_success_description_en")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putString("add_bank_account_upload_nic_success_description_en", "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString("add_bank_account_upload_nic_success_description_en", value);
                                            }
                                        } else if (apiKey.equalsIgnoreCase("add_bank_account_upload_nic_success_description_si")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putString("add_bank_account_upload_nic_success_description_si", "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString("add_bank_account_upload_nic_success_description_si", value);
                                            }
                                        } else if (apiKey.equalsIgnoreCase("add_bank_account_upload_nic_success_description_ta")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putString("add_bank_account_upload_nic_success_description_ta", "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString("add_bank_account_upload_nic_success_description_ta", value);
                                            }
                                        } else if (apiKey.equalsIgnoreCase("add_account_nic_upload_success_text_en")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putString("add_account_nic_upload_success_text_en", "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString("add_account_nic_upload_success_text_en", value);
                                            }
                                        } else if (apiKey.equalsIgnoreCase("add_account_nic_upload_success_text_si")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putString("add_account_nic_upload_success_text_si", "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString("add_account_nic_upload_success_text_si", value);
                                            }
                                        } else if (apiKey.equalsIgnoreCase("add_account_nic_upload_success_text_ta")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putString("add_account_nic_upload_success_text_ta", "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString("add_account_nic_upload_success_text_ta", value);
                                            }
                                        } else if (apiKey.equalsIgnoreCase("pay_link_main_description_en")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putString("pay_link_main_description_en", "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString("pay_link_main_description_en", value);
                                            }
                                        } else if (apiKey.equalsIgnoreCase("pay_link_main_description_si")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putString("pay_link_main_description_si", "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString("pay_link_main_description_si", value);
                                            }
                                        } else if (apiKey.equalsIgnoreCase("pay_link_main_description_ta")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putString("pay_link_main_description_ta", "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString("pay_link_main_description_ta", value);
                                            }
                                        }else if (apiKey.equalsIgnoreCase("jp_account_delete_message_si")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putString("jp_account_delete_message_si", "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString("jp_account_delete_message_si", value);
                                            }
                                        }else if (apiKey.equalsIgnoreCase("jp_account_delete_message_en")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putString("jp_account_delete_message_en", "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString("jp_account_delete_message_en", value);
                                            }
                                        }else if (apiKey.equalsIgnoreCase("jp_account_delete_message_ta")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putString("jp_account_delete_message_ta", "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString("jp_account_delete_message_ta", value);
                                            }
                                        }else if (apiKey.equalsIgnoreCase("donation_user_invite_en")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putString("donation_user_invite_en", "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString("donation_user_invite_en", value);
                                            }
                                        }else if (apiKey.equalsIgnoreCase("donation_user_invite_si")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putString("donation_user_invite_si", "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString("donation_user_invite_si", value);
                                            }
                                        }else if (apiKey.equalsIgnoreCase("donation_user_invite_ta")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putString("donation_user_invite_ta", "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString("donation_user_invite_ta", value);
                                            }
                                        }else if (apiKey.equalsIgnoreCase("campaign_user_invite_en")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putString("campaign_user_invite_en", "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString("campaign_user_invite_en", value);
                                            }
                                        }else if (apiKey.equalsIgnoreCase("campaign_user_invite_si")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putString("campaign_user_invite_si", "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString("campaign_user_invite_si", value);
                                            }
                                        }else if (apiKey.equalsIgnoreCase("campaign_user_invite_ta")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putString("campaign_user_invite_ta", "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString("campaign_user_invite_ta", value);
                                            }
                                        }else if (apiKey.equalsIgnoreCase("campaign_user_invite_subject_en")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putString("campaign_user_invite_subject_en", "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString("campaign_user_invite_subject_en", value);
                                            }
                                        }else if (apiKey.equalsIgnoreCase("campaign_user_invite_subject_si")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putString("campaign_user_invite_subject_si", "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString("campaign_user_invite_subject_si", value);
                                            }
                                        }else if (apiKey.equalsIgnoreCase("campaign_user_invite_subject_ta")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putString("campaign_user_invite_subject_ta", "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString("campaign_user_invite_subject_ta", value);
                                            }
                                        }else if (apiKey.equalsIgnoreCase("charity_user_invite_subject_en")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putString("charity_user_invite_subject_en", "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString("charity_user_invite_subject_en", value);
                                            }
                                        }else if (apiKey.equalsIgnoreCase("charity_user_invite_subject_si")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putString("charity_user_invite_subject_si", "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString("charity_user_invite_subject_si", value);
                                            }
                                        }else if (apiKey.equalsIgnoreCase("charity_user_invite_subject_ta")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putString("charity_user_invite_subject_ta", "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString("charity_user_invite_subject_ta", value);
                                            }
                                        }else if (apiKey.equalsIgnoreCase("usd_paylink_share_text_en_new")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putString("usd_paylink_share_text_en_new", "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                // The _new suffix is part of the stored key itself;
                                                // readers must use the same spelling.
                                                prefsEditor.putString("usd_paylink_share_text_en_new", value);
                                            }
                                        }else if (apiKey.equalsIgnoreCase("usd_paylink_share_text_si_new")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putString("usd_paylink_share_text_si_new", "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString("usd_paylink_share_text_si_new", value);
                                            }
                                        }
                                        else if (apiKey.equalsIgnoreCase("usd_paylink_share_text_ta_new")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putString("usd_paylink_share_text_ta_new", "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString("usd_paylink_share_text_ta_new", value);
                                            }
                                        }
                                        else if (apiKey.equalsIgnoreCase("charity_campaign_reg_local_fee")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putString("charity_campaign_reg_local_fee", "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                // Registration fees are kept as text with an
                                                // empty-string fallback on null, unlike the prepaid
                                                // package fees, which fall back to "0".
                                                prefsEditor.putString("charity_campaign_reg_local_fee", value);
                                            }
                                        }
                                        else if (apiKey.equalsIgnoreCase("charity_campaign_reg_foreign_fee")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putString("charity_campaign_reg_foreign_fee", "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString("charity_campaign_reg_foreign_fee", value);
                                            }
                                        }
                                        else if (apiKey.equalsIgnoreCase("reload_jp_fee_description_en")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                // Unlike the card fee descriptions, which fall back
                                                // to "0", these descriptions fall back to an empty
                                                // string.
                                                prefsEditor.putString("reload_jp_fee_description_en", "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString("reload_jp_fee_description_en", value);
                                            }
                                        }
                                        else if (apiKey.equalsIgnoreCase("reload_jp_fee_description_si")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putString("reload_jp_fee_description_si", "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString("reload_jp_fee_description_si", value);
                                            }
                                        }
                                        else if (apiKey.equalsIgnoreCase("reload_jp_fee_description_ta")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putString("reload_jp_fee_description_ta", "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putString("reload_jp_fee_description_ta", value);
                                            }
                                        }else if (apiKey.equalsIgnoreCase(AppConstants.SMH_3DS)) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                // Guarded flag: a JSON null stores false explicitly;
                                                // any other text stores true only when it equals
                                                // true, ignoring case.
                                                prefsEditor.putBoolean(AppConstants.SMH_3DS, false);
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putBoolean(AppConstants.SMH_3DS, value.equalsIgnoreCase("true"));
                                            }
                                        }
                                        else if (apiKey.equalsIgnoreCase(AppConstants.mt_b2b_enabled)) {
                                            String value = jsonData.getString("values");
                                            // Unguarded flag: a JSON null is read as the text null
                                            // and stores false, the same result the guarded branch
                                            // above reaches.
                                            prefsEditor.putBoolean(AppConstants.mt_b2b_enabled, value.equalsIgnoreCase("true"));
                                        }
                                        else if (apiKey.equalsIgnoreCase(AppConstants.mt_smh_enabled)) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putBoolean(AppConstants.mt_smh_enabled, value.equalsIgnoreCase("true"));
                                        }
                                        else if (apiKey.equalsIgnoreCase(AppConstants.mt_p2p_enabled)) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putBoolean(AppConstants.mt_p2p_enabled, value.equalsIgnoreCase("true"));
                                        }
                                        else if (apiKey.equalsIgnoreCase("charities_enabled")) {
                                            String value = jsonData.getString("values");
                                            // charities_enabled and campaigns_enabled are stored
                                            // under literal keys rather than AppConstants names.
                                            prefsEditor.putBoolean("charities_enabled", value.equalsIgnoreCase("true"));
                                        }
                                        else if (apiKey.equalsIgnoreCase("campaigns_enabled")) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putBoolean("campaigns_enabled", value.equalsIgnoreCase("true"));
                                        }
                                        else if (apiKey.equalsIgnoreCase("mt_user_max_amount")) {
                                            String value = jsonData.getString("values");
                                            // A maximum kept as text; unlike the fmt limits it is
                                            // not parsed, so any value is accepted and stored.
                                            prefsEditor.putString("mt_user_max_amount", value);
                                        }
                                        else if (apiKey.equalsIgnoreCase("classifieds_deeplink_message")) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString("classifieds_deeplink_message", value);
                                        }
                                        else if (apiKey.equalsIgnoreCase("dashboard_welcome_title_en")) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString("dashboard_welcome_title_en", value);
                                        }
                                        else if (apiKey.equalsIgnoreCase("dashboard_welcome_title_si")) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString("dashboard_welcome_title_si", value);
                                        }
                                        else if (apiKey.equalsIgnoreCase("dashboard_welcome_title_ta")) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString("dashboard_welcome_title_ta", value);
                                        }
                                        else if (apiKey.equalsIgnoreCase("dashboard_welcome_message_en")) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString("dashboard_welcome_message_en", value);
                                        }
                                        else if (apiKey.equalsIgnoreCase("dashboard_welcome_message_si")) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString("dashboard_welcome_message_si", value);
                                        }
                                        else if (apiKey.equalsIgnoreCase("dashboard_welcome_message_ta")) {
                                            String value = jsonData.getString("values");
                                            prefsEditor.putString("dashboard_welcome_message_ta", value);
                                        }
                                        else if (apiKey.equalsIgnoreCase("fmt_country_codes")) {
                                            String value = jsonData.getString("values");
                                            // Country codes are stored as raw text in the server's
                                            // format.
                                            prefsEditor.putString("fmt_country_codes", value);
                                        }
                                        else if (apiKey.equalsIgnoreCase("delete_all_payment_options_for_user")) {
                                            // Logs the raw value before the null check, so a JSON
                                            // null is logged as null.
                                            Log.d(TAG, "delete_all_payment_options_for_user: "+ jsonData.getString("values"));
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putBoolean("delete_all_payment_options_for_user", false);
                                            } else {
                                                String value = jsonData.getString("values");
                                                prefsEditor.putBoolean("delete_all_payment_options_for_user", value.equalsIgnoreCase("true"));
                                            }
                                        } else if (apiKey.equalsIgnoreCase("show_dashboard_gift_icon")) {
                                            Log.d(TAG, "show_dashboard_gift_icon: "+ jsonData.getString("values"));
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putBoolean("show_dashboard_gift_icon", false);
                                            } else {
                                                String value = jsonData.getString("values");
                                                // Follows the same logged, guarded pattern as the
                                                // delete flag above; a missing entry leaves the
                                                // previously stored flag unchanged.
                                                prefsEditor.putBoolean("show_dashboard_gift_icon", value.equalsIgnoreCase("true"));
                                            }
                                        } else if (apiKey.equalsIgnoreCase("ewa_min_amount")) {
                                            if(jsonData.getString("values") == null|| jsonData.getString("values").equalsIgnoreCase("null")){
                                                prefsEditor.putString("ewa_min_amount", "");
                                            } else {
                                                String value = jsonData.getString("values");
                                                // Logged only when a non-null value is stored.
                                                Log.d(TAG, "ewa_min_amount: "+ value);
                                                prefsEditor.putString("ewa_min_amount", value);
                                            }
                                        }
                                    }
                                    // These puts run on every completed walk, so they overwrite
                                    // earlier stored values with defaults when their entries are
                                    // missing. Example: a response with no timeout entries stores
                                    // APP_TIMEOUT 20000 and APP_TIMEOUT_ENABLED false.
                                    prefsEditor.putString("FRIENDS_BANNER_IMAGE", friendsBannerImage);
                                    prefsEditor.putString("ADD_CARD_CONTACT_NUMBER", addCardContactNumber);
                                    prefsEditor.putInt("APP_TIMEOUT", appTimeout);
                                    prefsEditor.putBoolean(AppConstants.APP_TIMEOUT_ENABLED, appTimeoutEnabled.equalsIgnoreCase("true"));
                                    // commit writes all staged edits synchronously on this worker
                                    // thread, and it happens before any event is posted, so
                                    // subscribers can read the new values from preferences as soon
                                    // as the event arrives.
                                    prefsEditor.commit();

                                    // A true blocked entry posts only the BLOCKED event with an
                                    // empty message; the version, telco and code-length values are
                                    // not sent in that case.
                                    if (blocked) {
                                        EventBus.getDefault().post(new ScreenConfig("BLOCKED", ""));
                                    } else {

                                        // The two posts differ only in the force-update argument.
                                        // Both pass the status, the empty fmtConfig and areaCodes,
                                        // telcoData, versionExpired, a literal 20000 timeout, the
                                        // code length, the security option and three empty
                                        // strings.
                                        if (forceUpdate) {
                                            EventBus.getDefault().post(new ScreenConfig(status, fmtConfig,
                                                    telcoData, areaCodes,
                                                    true, versionExpired, 20000, validationCodeLength, "", "",defaultSecurityOption,""));

                                        } else {
                                            // Example: app_version 430 with should_update_app true
                                            // gives a gap of 1, so this branch runs with
                                            // force-update false, and versionExpired is false as
                                            // well because 429 is below 430.
                                            EventBus.getDefault().post(new ScreenConfig(status, fmtConfig,
                                                    telcoData, areaCodes,
                                                    false, versionExpired, 20000, validationCodeLength, "", "",defaultSecurityOption,""));
                                        }
                                    }
                                } else {
                                    // Posted when data parses to an empty array; no preferences
                                    // change in this case.
                                    EventBus.getDefault().post(new ScreenConfig(AppConstants.ERROR, "Empty Settings Array"));
                                }

                        } else {
                            // Reached for any status other than success; the stored preferences
                            // stay as they were.
                            EventBus.getDefault().post(new ScreenConfig(AppConstants.ERROR, "Status is Null"));
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // The event type is ERROR whatever the failure was, so a bad number and a
                        // malformed body differ to subscribers only in the message text, which may
                        // itself be null.
                        EventBus.getDefault().post(new ScreenConfig(AppConstants.ERROR, ex.getMessage()));

                    }

                } else {
                    // Both the type and the message are the TEMPORARILY_UNAVAILABLE constant,
                    // which lets subscribers tell this case apart from ERROR events.
                    EventBus.getDefault().post(new ScreenConfig(AppConstants.TEMPORARILY_UNAVAILABLE, AppConstants.TEMPORARILY_UNAVAILABLE));
                }

            } else {
                // Reached only when the body text is null; nothing is parsed or stored.
                EventBus.getDefault().post(new ScreenConfig(AppConstants.ERROR, "Response is Null"));
            }

        } catch (Exception e) {
            // Only an exception whose message contains the text ETIMEDOUT is treated as temporary;
            // any other failure, including a timeout whose message lacks that text, is reported as
            // ERROR.
            if (e.getMessage() != null && e.getMessage().contains("ETIMEDOUT")) {
                EventBus.getDefault().post(new ScreenConfig(AppConstants.TEMPORARILY_UNAVAILABLE, e.getMessage()));
            } else {
                EventBus.getDefault().post(new ScreenConfig(AppConstants.ERROR, e.getMessage()));
            }
        }
    }

    /**
     * onRun catches every Exception itself, so only throwables that escape it, such as Errors,
     * reach the queue's retry decision; this method returns null for those.
     */
    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

}
