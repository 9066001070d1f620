/*
 * Runs app startup: on each start it checks a stored device status, the app's signing
 * certificates, its package name and signs of root, then shows either a splash animation or a
 * static image depending on free memory, and finally continues or opens a blocking screen.
 * Continuing registers the activity with EventBus, saves the OneSignal push id and opens a Branch
 * session, whose referral data is saved to shared preferences under a key chosen by link type. It
 * then queues a settings job through the application's JobManager. EventBus handlers react to
 * result events by saving values, queuing profile or fee jobs, or opening login, update, blocked,
 * maintenance, dashboard or deep-link detail screens. The inherited preferences and the
 * affiliation and referrer code fields carry state between these steps.
 */
package com.zenvinix.mobile.activity;

import app.jobs.FetchProfileJob;
import app.jobs.PostExceptionLogJob;
import app.jobs.ReloadFeesJob;
import app.jobs.SettingsFetchJob;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.birbit.android.jobqueue.JobManager;
import com.onesignal.OneSignal;
import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;

import security.RootDetector;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.io.File;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import analytics.AnalyticsEvent;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.events.AuthRefreshCompletedEvent;
import app.events.JsonLabel;
import app.events.NamePairB;
import app.events.ScheduleRecord;
import app.events.ScreenConfig;
import app.events.TripleRef;
import listeners.DialogCallback;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Relies on the inherited preferences and preferencesEditor for all persisted state, and every
 * write here ends with commit(), which writes synchronously, so the next step always reads the
 * saved value.
 */
public class SplashActivity extends BaseActivity {
    private final static String EXCEPTION_TAG = " -SPLA ";
    private static final String TAG = SplashActivity.class.getSimpleName();
    /**
     * Affiliation code taken from Branch referral data. continueApplication resets it to empty
     * before each session, and navigateByAccessToken attaches it to the login intent only when it
     * is non-empty.
     */
    private String affiliationCode = "";
    /**
     * Referrer code taken from the text after an invite marker. It stays empty when no such link
     * arrives, and it is always sent to LoginActivity as the referrerCode extra, even when empty.
     */
    private String referrerCode = "";
    /**
     * Application-wide job queue, set in onCreate. Every background request in this activity goes
     * through it, so it is already set by the time onStart's checks lead to any job being queued.
     */
    private JobManager jobManager3;
    /**
     * Set to true when the reload fees event arrives.
     */
    private boolean reloadFeesReceived = false;
    private RelativeLayout loadingLayout;
    private LottieAnimationView resultAnimation;
    /**
     * True when the static image is shown instead of the animation, either because free memory is
     * under 1024 MiB or because loading the animation threw.
     */
    private boolean lowMemory = false;
    private LinearLayout imageContainer;

    /**
     * Starts a Branch session with the launching intent's data. In the callback, any referral data
     * is saved to preferences under a key chosen by the referring link's path. The callback then
     * calls checkNetworkThenContinue whether or not Branch reported an error, so startup moves on
     * even without link data.
     */
    private void initBranchSession() {
        // Only the USD pay payload is cleared before a new session. The other deep-link keys keep
        // whatever an earlier run stored until a handler removes them.
        preferencesEditor.remove("PAYME_USD_DEEPLINK_DATA");
        preferencesEditor.commit();

        Intent intent = getIntent();

        Branch branch = Branch.getAutoInstance(getApplicationContext());

        branch.sessionBuilder(this).withCallback(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                Log.d(TAG, "appLinkData3 referringParams: " + referringParams);
                Log.d(TAG, "appLinkData3 error: " + error);

                // All link handling and the branchData save depend on Branch reporting no error;
                // with an error, only the network step runs.
                if (error == null) {
                    Log.d(TAG, "appLinkData3: " + referringParams);
                    // The affiliation code is kept in the field for this run's navigation and in
                    // preferences, where goToLoginWithAffiliation reads it later.
                    if (referringParams.has("affiliationCode")) {
                        try {
                            String affiliationCode = referringParams.getString("affiliationCode");
                            Log.d(TAG, "appLinkData4: " + referringParams.getString("affiliationCode"));

                            SplashActivity.this.affiliationCode = affiliationCode;
                            preferencesEditor.putString(AppConstants.AFFILIATION_CODE, SplashActivity.this.affiliationCode);
                            preferencesEditor.commit();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Only the first path marker found in the referring link is handled, following
                    // the order of the else-if chain below.
                    if (referringParams.has("~referring_link")) {
                        try {
                            String referralLink = referringParams.getString("~referring_link");

                            if (referralLink.contains("app.link/invite/")) {
                                Log.d(TAG, "referrerLink2: " + referralLink);

                                // Splitting on the marker gives exactly two parts when the marker
                                // appears once with text after it. With nothing after it, split
                                // drops the trailing empty string and leaves one part; with the
                                // marker twice there are three parts. In both of those cases no
                                // referrer code is set.
                                String[] linkParts = referralLink.split("app.link/invite/");

                                if (linkParts.length == 2) {
                                    referrerCode = linkParts[1];

                                    Log.d(TAG, "referrerLink3: " + referrerCode);
                                }
                            } else if (referralLink.contains("app.link/pay/")) {
                                // Without a q parameter, a pay link stores nothing.
                                if (referringParams.has("q")) {
                                    try {
                                        Log.d(TAG, "appLinkData4: " + referringParams.getString("q"));

                                        // The pay payload is URL-decoded as UTF-8 and stored as it
                                        // is, unlike the later branches, which wrap the raw q
                                        // value as requestId.
                                        String jsonString = URLDecoder.decode(referringParams.getString("q"), "utf-8");

                                        preferencesEditor.putString("PAYME_DEEPLINK_DATA", jsonString);
                                        preferencesEditor.commit();

                                        // This JSON parse only feeds the log lines. The payload is
                                        // already committed, so a parse failure caught below still
                                        // leaves it stored.
                                        JSONObject branch_json = new JSONObject(jsonString);

                                        Log.d(TAG, "branch decodedParams: " + jsonString);
                                        Log.d(TAG, "branch jsonParams: " + branch_json);
                                    } catch (Exception ignored) {

                                    }
                                }
                            } else if (referralLink.contains("app.link/sm2_sl/pay")) {
                                if (referringParams.has("q")) {
                                    try {
                                        Log.d(TAG, "appLinkData5: " + referringParams.getString("q"));

                                        String jsonString = referringParams.getString("q");

                                        // The raw q value is stored as a JSON object holding it
                                        // under requestId.
                                        JSONObject usd_json = new JSONObject();
                                        usd_json.put("requestId", jsonString);

                                        preferencesEditor.putString("PAYME_USD_DEEPLINK_DATA", usd_json.toString());
                                        preferencesEditor.commit();

                                        JSONObject branch_json = new JSONObject(jsonString);

                                        Log.d(TAG, "branch decodedParams: " + jsonString);
                                        Log.d(TAG, "branch jsonParams: " + branch_json);
                                    } catch (Exception ignored) {

                                    }
                                }
                            } else if (referralLink.contains("app.link/rtp/pay")) {
                                if (referringParams.has("q")) {
                                    try {
                                        Log.d(TAG, "appLinkData6: " + referringParams.getString("q"));

                                        String jsonString = referringParams.getString("q");

                                        JSONObject rtp_json = new JSONObject();
                                        rtp_json.put("requestId", jsonString);

                                        // Same shape as the USD branch but under its own key, so
                                        // the two payloads never overwrite each other.
                                        preferencesEditor.putString("PAYME_LKR_DEEPLINK_DATA", rtp_json.toString());
                                        preferencesEditor.commit();

                                        JSONObject branch_json = new JSONObject(jsonString);

                                        Log.d(TAG, "branch decodedParams: " + jsonString);
                                        Log.d(TAG, "branch jsonParams: " + branch_json);
                                    } catch (Exception ignored) {

                                    }
                                }
                            } else if (referralLink.contains("app.link/donate/")) {
                                if (referringParams.has("q")) {
                                    try {
                                        Log.d(TAG, "appLinkData7: " + referringParams.getString("q"));

                                        String jsonString = referringParams.getString("q");

                                        JSONObject donate_json = new JSONObject();
                                        donate_json.put("requestId", jsonString);

                                        // Donation links reuse the requestId wrapping under their
                                        // own preference key.
                                        preferencesEditor.putString("DONATIONS_DEEPLINK_DATA", donate_json.toString());
                                        preferencesEditor.commit();

                                        JSONObject branch_json = new JSONObject(jsonString);

                                        Log.d(TAG, "branch decodedParams: " + jsonString);
                                        Log.d(TAG, "branch jsonParams: " + branch_json);
                                    } catch (Exception ignored) {

                                    }
                                }
                            } else if (referralLink.contains("app.link/campaign/")) {
                                if (referringParams.has("q")) {
                                    try {
                                        Log.d(TAG, "appLinkData8: " + referringParams.getString("q"));

                                        String jsonString = referringParams.getString("q");

                                        JSONObject donate_json = new JSONObject();
                                        donate_json.put("requestId", jsonString);

                                        // Campaign links also store q under requestId, under a
                                        // separate key.
                                        preferencesEditor.putString("CAMPAIGN_DEEPLINK_DATA", donate_json.toString());
                                        preferencesEditor.commit();

                                        JSONObject branch_json = new JSONObject(jsonString);

                                        Log.d(TAG, "branch decodedParams: " + jsonString);
                                        Log.d(TAG, "branch jsonParams: " + branch_json);
                                    } catch (Exception ignored) {

                                    }
                                }
                            } else if (referralLink.contains("app.link/classifieds/")) {
                                // With a scheme and host ahead of the path, splitting on '/'
                                // yields the scheme, an empty part, the host and 'classifieds',
                                // with the category segment at index 4. The text of that segment
                                // before any '?' becomes the category name.
                                String[] classifiedsParts = referralLink.split("/");

                                Log.d(TAG, "classifieds:" + classifiedsParts.length);

                                // The name stays empty when the link has fewer than five parts,
                                // and an empty categoryName is still stored.
                                String classifiedsCategoryName = "";

                                Log.d(TAG, "classifieds category name3:" + classifiedsCategoryName);

                                if (referringParams.has("q")) {
                                    try {
                                        if (classifiedsParts.length >= 5) {
                                            String[] category = classifiedsParts[4].split("\\?");

                                            if (category.length > 0) {
                                                classifiedsCategoryName = category[0];
                                            }
                                        }

                                        Log.d(TAG, "appLinkData8: " + referringParams.getString("q"));

                                        String jsonString = referringParams.getString("q");

                                        JSONObject classifieds_json = new JSONObject();
                                        classifieds_json.put("requestId", jsonString);
                                        // Both requestId and categoryName are stored when q is
                                        // present.
                                        classifieds_json.put("categoryName", classifiedsCategoryName);

                                        preferencesEditor.putString("CLASSIFIEDS_DEEPLINK_DATA", classifieds_json.toString());
                                        preferencesEditor.commit();

                                        JSONObject branch_json = new JSONObject(jsonString);

                                        Log.d(TAG, "branch decodedParams: " + jsonString);
                                        Log.d(TAG, "branch jsonParams: " + branch_json);
                                    } catch (Exception ignored) {

                                    }
                                } else {
                                    // Without q, only the category name is stored, so this key may
                                    // hold no requestId.
                                    try {
                                        if (classifiedsParts.length >= 5) {
                                            String[] category = classifiedsParts[4].split("\\?");

                                            if (category.length > 0) {
                                                classifiedsCategoryName = category[0];
                                            }
                                        }

                                        JSONObject classifieds_json = new JSONObject();
                                        classifieds_json.put("categoryName", classifiedsCategoryName);

                                        preferencesEditor.putString("CLASSIFIEDS_DEEPLINK_DATA", classifieds_json.toString());
                                        preferencesEditor.commit();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else if (referralLink.contains("app.link/marketplace/")) {
                                // Marketplace links use the same layout as classifieds, with the
                                // category segment at index 4.
                                String[] marketplaceParts = referralLink.split("/");

                                Log.d(TAG, "classifieds:" + marketplaceParts.length);

                                String marketplaceCategoryName = "";

                                Log.d(TAG, "classifieds category name3:" + marketplaceCategoryName);

                                if (referringParams.has("q")) {
                                    try {
                                        if (marketplaceParts.length >= 5) {
                                            String[] category = marketplaceParts[4].split("\\?");

                                            if (category.length > 0) {
                                                marketplaceCategoryName = category[0];
                                            }
                                        }

                                        Log.d(TAG, "appLinkData8: " + referringParams.getString("q"));

                                        String jsonString = referringParams.getString("q");

                                        JSONObject marketplace_json = new JSONObject();
                                        marketplace_json.put("requestId", jsonString);
                                        marketplace_json.put("categoryName", marketplaceCategoryName);

                                        // The marketplace payload goes under its own key, which
                                        // the marketplace details handler removes once it runs.
                                        preferencesEditor.putString("MARKETPLACE_DEEPLINK_DATA", marketplace_json.toString());
                                        preferencesEditor.commit();

                                        JSONObject branch_json = new JSONObject(jsonString);

                                        Log.d(TAG, "branch decodedParams: " + jsonString);
                                        Log.d(TAG, "branch jsonParams: " + branch_json);
                                    } catch (Exception ignored) {

                                    }
                                } else {
                                    // As for classifieds, a marketplace link without q stores only
                                    // the category name.
                                    try {
                                        if (marketplaceParts.length >= 5) {
                                            String[] category = marketplaceParts[4].split("\\?");

                                            if (category.length > 0) {
                                                marketplaceCategoryName = category[0];
                                            }
                                        }

                                        JSONObject marketplace_json = new JSONObject();
                                        marketplace_json.put("categoryName", marketplaceCategoryName);

                                        preferencesEditor.putString("MARKETPLACE_DEEPLINK_DATA", marketplace_json.toString());
                                        preferencesEditor.commit();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else if (referralLink.contains("app.link/ewa/register/")) {
                                // The path here is ewa, then register, then the wanted segment.
                                // With the scheme, empty part and host first, that segment sits at
                                // index 5.
                                String[] ewaParts = referralLink.split("/");

                                Log.d(TAG, "ewa register:" + ewaParts.length);

                                String ewaCategoryName = "";

                                Log.d(TAG, "ewa register category name1:" + ewaParts);

                                // The text before any '?' in that segment is stored as requestId.
                                // When the link has fewer than six parts, an empty string is
                                // stored.
                                if (ewaParts.length >= 6) {
                                    String[] category = ewaParts[5].split("\\?");

                                    Log.d(TAG, "ewa register category name3:" + Arrays.toString(category));

                                    if (category.length > 0) {
                                        ewaCategoryName = category[0];
                                    }
                                }

                                JSONObject ewa_json = new JSONObject();
                                // Unlike the other branches, the stored requestId comes from the
                                // link path, not from the q parameter.
                                ewa_json.put("requestId", ewaCategoryName);

                                preferencesEditor.putString("EWA_DEEPLINK_DATA", ewa_json.toString());
                                preferencesEditor.commit();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    try {
                        // The latest session params and the first-install params are saved
                        // together under branchData. onCreate removed that key, so it holds only
                        // this launch's values.
                        JSONObject sessionParams = Branch.getInstance().getLatestReferringParams();
                        JSONObject installParams = Branch.getInstance().getFirstReferringParams();

                        JSONObject json = new JSONObject();
                        json.put("sessionParams", sessionParams);
                        json.put("installParams", installParams);

                        preferencesEditor.putString("branchData", json.toString());
                        preferencesEditor.commit();

                        Log.d(TAG, "branchDataJson: " + json);
                    } catch (Exception e) {

                    }
                }

                checkNetworkThenContinue();
            }
        }).withData(intent.getData()).init();
    }

    /**
     * Views are looked up once after setContentView. onStart looks up the image container again if
     * it is still null.
     */
    private void bindViews() {
        loadingLayout = findViewById(R.id.loadingView);
        resultAnimation = findViewById(R.id.resultIcon);
        imageContainer = findViewById(R.id.ll_app_image_container);
    }

    /**
     * Reports root when the build tags include test-keys, when an APK exists at a fixed path under
     * /system/app, or when any of three su lookup commands can be started. onStart only logs its
     * result.
     */
    public static boolean isDeviceRooted() {
        if (android.os.Build.TAGS != null && android.os.Build.TAGS.contains("test-keys"))
            return true;
        try {
            File file = new File("/system/app/Superuser.apk");
            if (file.exists())
                return true;
        } catch (Exception e) {
        }

        // The three commands are tried in order, and the first that starts ends the check.
        return canExecuteCommand("/system/xbin/which su")
                || canExecuteCommand("/system/bin/which su")
                || canExecuteCommand("which su");
    }

    /**
     * Returns true when the process starts without throwing, then destroys it at once. The
     * command's exit status and output are never read.
     */
    private static boolean canExecuteCommand(String command) {
        boolean executedSuccesfully;
        try {
            Process process = Runtime.getRuntime().exec(command);
            process.destroy();
            executedSuccesfully = true;
        } catch (Exception e) {
            executedSuccesfully = false;
        }
        return executedSuccesfully;
    }

    /**
     * Returns true for test-keys build tags or when a file exists at either of two fixed system
     * paths. Unlike isDeviceRooted, it starts no processes.
     */
    public static boolean hasRootArtifacts(Context context) {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys"))
            return true;
        if (new File("/system/app/Superuser.apk").exists())
            return true;
        if (new File("/system/xbin/su").exists())
            return true;
        return false;
    }

    /**
     * Delegates to RootDetector and builds a new detector on each call; onStart calls it twice.
     */
    private static boolean isRootedByDetector(Context context) {
        RootDetector rootDetector = new RootDetector(context);
        return rootDetector.isRooted();
    }

    /**
     * Registers with EventBus before anything is queued, so the result events of later jobs reach
     * this activity. The isRegistered check matters because onStart can run this again, and
     * EventBus rejects a second registration of the same subscriber.
     */
    private void continueApplication() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        String pushId = "";
        // Clears any code from an earlier pass, so only this session's Branch data can set it
        // again.
        affiliationCode = "";

        // The push id is stored only when OneSignal reports a subscription. Otherwise
        // PUSH_TOKEN_ID stays removed, as onCreate left it, and the settings job gets an empty
        // token.
        if (OneSignal.getDeviceState().isSubscribed()) {
            pushId = OneSignal.getDeviceState().getUserId();

            preferencesEditor.putString(AppConstants.PUSH_TOKEN_ID, pushId);
            preferencesEditor.commit();
        }

        Log.d(TAG, "continueApplication pushTokenId: " + pushId);

        initBranchSession();
    }

    /**
     * Reads the stored mobile number and push token, then queues SettingsFetchJob with the app
     * version when requiresNetwork() returns true. Otherwise it shows a dialog whose retry button
     * calls this method again and whose other button opens app settings.
     */
    private void checkNetworkThenContinue() {
        String mobileNumber = preferences.getString(AppConstants.USER_MOBILE_NUMBER, "");
        String pushTokenId = preferences.getString(AppConstants.PUSH_TOKEN_ID, "");

        if (requiresNetwork()) {
            // The app version is turned into a string by concatenating it with an empty string.
            jobManager3.addJobInBackground(new SettingsFetchJob(mobileNumber, pushTokenId, CryptoUtils.getAppVersion() + ""));
        } else {
            showErrorDialog(this,
                    null,
                    getString(R.string.no_internet_connetion),
                    getString(R.string.retry),
                    getString(R.string.go_to_settings),
                    new DialogCallback() {
                        @Override
                        public void onPositiveClick() {
                            checkNetworkThenContinue();
                        }

                        @Override
                        public void onNegativeClick() {
                            openAppSettings();
                        }
                    },
                    false,
                    0,
                    false, 0, false);
        }
    }

    /**
     * Queues FetchProfileJob when requiresNetwork() returns true. Otherwise it only shows a
     * snackbar on the loading layout, with no retry, so the flow stops on the splash screen.
     */
    private void requestSettingsData() {
        if (requiresNetwork()) {
            jobManager3.addJobInBackground(
                    new FetchProfileJob()
            );
        } else {
            showSnackbar(loadingLayout,
                    getString(R.string.no_internet_connetion));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When returning from app settings, startup is retried only if OneSignal now reports a
        // subscription, and the new push id is saved first. Request code 13 with RESULT_OK resumes
        // at navigateByAccessToken.
        if (requestCode == AppConstants.REQUEST_CODE_SETTINGS) {
            if (OneSignal.getDeviceState().isSubscribed()) {
                String pushId = OneSignal.getDeviceState().getUserId();

                Log.d(TAG, "RESULT_GO_TO_SETTINGS: " + pushId);

                preferencesEditor.putString(AppConstants.PUSH_TOKEN_ID, pushId);
                preferencesEditor.commit();

                checkNetworkThenContinue();
            }
        } else if (requestCode == 13) {
            if (resultCode == RESULT_OK) {
                navigateByAccessToken();
            }
        }
    }

    /**
     * Handles the auth refresh result. SUCCESS leads to the profile request, BLOCKED opens the
     * blocked screen and ERROR goes to login. Any other non-null status does nothing, and a null
     * status opens maintenance with code A01.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAuthRefreshWebJobCompletedEvent(AuthRefreshCompletedEvent event) {
        if (event.getStatus() != null) {
            if (event.getStatus().equalsIgnoreCase(AppConstants.SUCCESS)) {
                // The try block keeps a failure in the tagging, analytics or logging calls from
                // stopping requestSettingsData below.
                try {
                    Branch branch = Branch.getAutoInstance(getApplicationContext());

                    // Both the request metadata and the session identity are set to the stored
                    // mobile number, or to an empty string when none is stored.
                    branch.setRequestMetadata("$mixpanel_distinct_id", preferences.getString(AppConstants.USER_MOBILE_NUMBER, ""));

                    Branch.getInstance().setIdentity(preferences.getString(AppConstants.USER_MOBILE_NUMBER, ""));

                    new AnalyticsEvent("BRANCH_STANDARD_EVENT.LOGIN").logEvent(SplashActivity.this);

                    Log.d(TAG, "registeredDate: " + CryptoUtils.formatDate(event.getRegisteredDate(), "yyyy-MM-dd'T'hh:mm:ss"));
                    Log.d(TAG, "lastLoginDate: " + CryptoUtils.formatDate(event.getLastLoginDate(), "yyyy-MM-dd'T'hh:mm:ss"));
                } catch (Exception e) {
                }

                requestSettingsData();
            } else if (event.getStatus().equalsIgnoreCase("BLOCKED")) {
                Intent intent = new Intent(this, UserBlockedActivity.class);

                startActivity(intent);
            } else if (event.getStatus().equalsIgnoreCase(AppConstants.ERROR)) {
                goToLoginWithAffiliation();
            }
        } else {
            openMaintenance("A01");
        }
    }

    /**
     * Clears the stored push token and branchData so each launch starts without the previous run's
     * values, and flags this launch as the initial one. The job manager is set here, before
     * onStart runs any check that can queue a job.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        bindViews();

        jobManager3 = PayMasterApplication.getInstance().getJobManager();

        preferencesEditor.remove(AppConstants.PUSH_TOKEN_ID);
        preferencesEditor.putBoolean(AppConstants.IS_INITIAL_LAUNCH, true);
        preferencesEditor.remove("branchData");
        preferencesEditor.commit();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    /**
     * Clears the saved classifieds deep-link data first, so a later launch does not handle the
     * same link again. On SUCCESS it opens the detail screen for the record's category, or the
     * dashboard when there is no record.
     */
    @Subscribe
    public void onGetClassifiedDetailsWithUniqueIdWebJobCompletedEvent(ScheduleRecord event) {
        preferencesEditor.remove("CLASSIFIEDS_DEEPLINK_DATA");
        preferencesEditor.commit();

        if (event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            Intent intent = new Intent();

            if (event.getSchedule() != null) {
                // Each category id maps to its own detail screen. An unknown id opens the
                // dashboard and returns without attaching the data.
                if (event.getSchedule().getClassifiedCategory().getId() == 4) {
                    intent = new Intent(SplashActivity.this, ClassifiedDetailsBabyProductsActivity.class);
                } else if (event.getSchedule().getClassifiedCategory().getId() == 2) {
                    intent = new Intent(SplashActivity.this, ClassifiedDetailsVehicleActivity.class);
                } else if (event.getSchedule().getClassifiedCategory().getId() == 1) {
                    intent = new Intent(SplashActivity.this, ClassifiedDetailsActivity.class);
                } else if (event.getSchedule().getClassifiedCategory().getId() == 3) {
                    intent = new Intent(SplashActivity.this, ClassifiedDetailsBookActivity.class);
                } else if (event.getSchedule().getClassifiedCategory().getId() == 6) {
                    intent = new Intent(SplashActivity.this, ClassifiedDetailsHousesActivity.class);
                } else if (event.getSchedule().getClassifiedCategory().getId() == 5) {
                    intent = new Intent(SplashActivity.this, ClassifiedDetailsLandsActivity.class);
                } else if (event.getSchedule().getClassifiedCategory().getId() == 7) {
                    intent = new Intent(SplashActivity.this, ClassifiedDetailsElectronicsItemActivity.class);
                } else if (event.getSchedule().getClassifiedCategory().getId() == 9) {
                    intent = new Intent(SplashActivity.this, ClassifiedDetailsExportItemActivity.class);
                } else if (event.getSchedule().getClassifiedCategory().getId() == 8) {
                    intent = new Intent(SplashActivity.this, ClassifiedDetailsJobActivity.class);
                } else if (event.getSchedule().getClassifiedCategory().getId() == 10) {
                    intent = new Intent(SplashActivity.this, ClassifiedDetailsProposalActivity.class);
                } else {
                    startActivity(new Intent(SplashActivity.this, DashboardActivity.class));
                    return;
                }

                // Only the matched detail screens receive the record as DATA and the fromDeepLink
                // flag. The dashboard intent in the no-record branch gets neither.
                intent.putExtra("DATA", event.getSchedule());
                intent.putExtra("fromDeepLink", true);
            } else {
                intent = new Intent(SplashActivity.this, DashboardActivity.class);
            }

            startActivity(intent);
        } else {
            // A non-empty suffix is shown as the error message, and only the dialog's OK button
            // leads to the dashboard. An empty suffix goes straight to the dashboard.
            if (!event.getSuffix().equalsIgnoreCase("")) {
                showErrorDialog(SplashActivity.this,
                        "",
                        event.getSuffix(),
                        getString(R.string.ok),
                        "",
                        new DialogCallback() {
                            @Override
                            public void onPositiveClick() {
                                Intent intent = new Intent(SplashActivity.this, DashboardActivity.class);

                                startActivity(intent);
                            }

                            @Override
                            public void onNegativeClick() {

                            }
                        },
                        false,
                        0,
                        false, 0, false);
            } else {
                Intent intent = new Intent(SplashActivity.this, DashboardActivity.class);

                startActivity(intent);
            }
        }
    }

    /**
     * Follows the classifieds flow for marketplace products. The saved data is removed first,
     * SUCCESS opens the product details with DATA and fromDeepLink, and any other name either
     * shows the tag as an error or goes to the dashboard.
     */
    @Subscribe
    public void onGetMarketplaceProductDetailsWithUniqueIdWebJobCompletedEvent(TripleRef event) {
        preferencesEditor.remove("MARKETPLACE_DEEPLINK_DATA");
        preferencesEditor.commit();

        if (event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
            Intent intent = new Intent(SplashActivity.this, MarketplaceConsumerProductDetailsActivity.class);
            intent.putExtra("DATA", event.getTarget());
            intent.putExtra("fromDeepLink", true);

            startActivity(intent);
        } else {
            if (!event.getTag().equalsIgnoreCase("")) {
                showErrorDialog(SplashActivity.this,
                        "",
                        event.getTag(),
                        getString(R.string.ok),
                        "",
                        new DialogCallback() {
                            @Override
                            public void onPositiveClick() {
                                Intent intent = new Intent(SplashActivity.this, DashboardActivity.class);

                                startActivity(intent);
                            }

                            @Override
                            public void onNegativeClick() {

                            }
                        },
                        false,
                        0,
                        false, 0, false);
            } else {
                Intent intent = new Intent(SplashActivity.this, DashboardActivity.class);

                startActivity(intent);
            }
        }
    }

    /**
     * Queues an exception log job for a non-empty settings label, plus one for each of eight fee
     * preferences that is empty: four under the card-fee title and four under the JP-fee title.
     * For example, a blank label with every fee key empty queues eight jobs.
     */
    private void checkFeeSettings(ScreenConfig event) {
        String mobileNumber = preferences.getString(AppConstants.USER_MOBILE_NUMBER, "");

        // The label is sent as the log message under a fixed settings-exception title.
        if (!event.getLabel().equalsIgnoreCase("")) {
            jobManager3.addJobInBackground(
                    new PostExceptionLogJob(
                            mobileNumber,
                            "Settings Exception",
                            event.getLabel()
                    )
            );
        }

        // Empty and missing keys are treated alike, since the default is the empty string. No code
        // here writes these fee keys, so the checks see whatever is stored when the settings event
        // arrives.
        if (preferences.getString("prepaid_package_payment_card_fee_dialog", "").equalsIgnoreCase("")) {
            jobManager3.addJobInBackground(
                    new PostExceptionLogJob(
                            mobileNumber,
                            "Settings Card Fee Empty",
                            "Dialog Fee Empty"
                    )
            );
        }

        if (preferences.getString("prepaid_package_payment_card_fee_mobitel", "").equalsIgnoreCase("")) {
            jobManager3.addJobInBackground(
                    new PostExceptionLogJob(
                            mobileNumber,
                            "Settings Card Fee Empty",
                            "Mobitel Fee Empty"
                    )
            );
        }

        if (preferences.getString("prepaid_package_payment_card_fee_airtel", "").equalsIgnoreCase("")) {
            jobManager3.addJobInBackground(
                    new PostExceptionLogJob(
                            mobileNumber,
                            "Settings Card Fee Empty",
                            "Airtel Fee Empty"
                    )
            );
        }

        if (preferences.getString("prepaid_package_payment_card_fee_hutch", "").equalsIgnoreCase("")) {
            jobManager3.addJobInBackground(
                    new PostExceptionLogJob(
                            mobileNumber,
                            "Settings Card Fee Empty",
                            "Hutch Fee Empty"
                    )
            );
        }

        if (preferences.getString("prepaid_package_payment_jp_fee_dialog", "").equalsIgnoreCase("")) {
            jobManager3.addJobInBackground(
                    new PostExceptionLogJob(
                            mobileNumber,
                            "Settings JP Fee Empty",
                            "Dialog Fee Empty"
                    )
            );
        }

        if (preferences.getString("prepaid_package_payment_jp_fee_mobitel", "").equalsIgnoreCase("")) {
            jobManager3.addJobInBackground(
                    new PostExceptionLogJob(
                            mobileNumber,
                            "Settings JP Fee Empty",
                            "Mobitel Fee Empty"
                    )
            );
        }

        if (preferences.getString("prepaid_package_payment_jp_fee_airtel", "").equalsIgnoreCase("")) {
            jobManager3.addJobInBackground(
                    new PostExceptionLogJob(
                            mobileNumber,
                            "Settings JP Fee Empty",
                            "Airtel Fee Empty"
                    )
            );
        }

        if (preferences.getString("prepaid_package_payment_jp_fee_hutch", "").equalsIgnoreCase("")) {
            jobManager3.addJobInBackground(
                    new PostExceptionLogJob(
                            mobileNumber,
                            "Settings JP Fee Empty",
                            "Hutch Fee Empty"
                    )
            );
        }
    }

    /**
     * A stored root status of 1 takes precedence over everything else. Otherwise a non-empty
     * access token goes to refreshSession. An empty token opens LoginActivity with the referrer
     * code and, when present, the affiliation code, then finishes this activity so back does not
     * return to the splash.
     */
    private void navigateByAccessToken() {
        int isRooted = preferences.getInt(AppConstants.ROOT_CHECK_STATUS, -1);

        if (isRooted == 1) {
            openRootedScreen();
        } else {
            String accessToken = preferences.getString(AppConstants.ACCESS_TOKEN, "");

            // Logs only whether the token is set, never its value.
            Log.d(TAG, "ACCESS_TOKEN: " + (accessToken.equalsIgnoreCase("") ? "empty" : "set"));

            if (!accessToken.equalsIgnoreCase("")) {
                refreshSession();
            } else {
                Intent intent = new Intent(this, LoginActivity.class);
                intent.putExtra("referrerCode", referrerCode);

                if (affiliationCode != null && affiliationCode.length() > 0) {
                    Bundle bundle = new Bundle();
                    bundle.putString(AppConstants.AFFILIATION_CODE, affiliationCode);

                    intent.putExtras(bundle);
                }

                startActivity(intent);
                finish();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetReloadFeesWebJobCompletedEvent(NamePairB event) {
        // Records that fees arrived, then hands the rest of the post-login flow to
        // CryptoUtils.continueAfterLogin with this activity, the preferences and the job manager.
        reloadFeesReceived = true;

        CryptoUtils.continueAfterLogin(
                SplashActivity.this,
                preferences,
                1,
                jobManager3,
                true
        );
    }

    /**
     * SUCCESS with an object clears the first-login flag and queues ReloadFeesJob(0), and SUCCESS
     * without an object opens maintenance P01. BLOCKED opens the blocked screen and temporarily
     * unavailable gives P02; any other label, including null, gives P03.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRetrieveProfileDataWebJobCompletedEvent(JsonLabel event) {
        if (event.getLabel() != null && event.getLabel().equalsIgnoreCase(AppConstants.SUCCESS)) {
            if (event.getObject() != null) {
                preferencesEditor.putBoolean(AppConstants.IS_FIRST_TIME_LOGIN, false);
                preferencesEditor.commit();

                jobManager3.addJobInBackground(
                        new ReloadFeesJob(0)
                );
            } else {
                openMaintenance("P01");
            }
        } else {
            if (event.getLabel() != null && event.getLabel().equalsIgnoreCase("BLOCKED")) {
                Intent intent = new Intent(this, UserBlockedActivity.class);

                startActivity(intent);
            } else {
                if (event.getLabel() != null && event.getLabel().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE)) {
                    openMaintenance("P02");
                } else {
                    openMaintenance("P03");
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSettingsWebJobCompletedEvent(final ScreenConfig event) {
        // The handler is already delivered on the main thread, so runOnUiThread runs the runnable
        // at once instead of posting it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The fee checks run before any outcome of the settings event is examined, so they
                // also run for failed settings responses.
                checkFeeSettings(event);
                // Writes go through a fresh editor on the named preferences file rather than
                // through the inherited fields.
                SharedPreferences preferences = getApplicationContext().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                String cardFees = "";

                if (event.getName() != null) {
                    if (event.getName().equalsIgnoreCase(AppConstants.SUCCESS)) {
                        try {
                            String paymentRequestStatusCodes, minReloadValues, smsSentFromNumber, optMessageContent;

                            // Double quotes are stripped from the settings values before they are
                            // stored as the allowed list.
                            paymentRequestStatusCodes = event.getSettings().getString("values").replaceAll("\"", "");

                            cardFees = "";

                            // The options values stay empty when the options have no values entry.
                            if (event.getOptions().has("values")) {
                                cardFees = event.getOptions().getString("values");
                            }

                            JSONArray minReloads = event.getRows();
                            minReloadValues = minReloads.toString();

                            // The options values read above are stored under the SMS sender key.
                            smsSentFromNumber = cardFees;

                            optMessageContent = event.getDescription();

                            preferencesEditor.putString(AppConstants.ALLOWED_TELCOS, paymentRequestStatusCodes);
                            preferencesEditor.putString(AppConstants.MIN_RELOAD_VALUES, minReloadValues);
                            preferencesEditor.putString(AppConstants.SMS_SENT_FROM_NUMBER, smsSentFromNumber);
                            preferencesEditor.putString(AppConstants.OPT_MSG_CONTENT, optMessageContent);

                            // The offset becomes the countdown time and the count becomes the
                            // verification code length, both stored as given.
                            preferencesEditor.putInt(AppConstants.COUNT_DOWN_TIME, event.getOffset());
                            preferencesEditor.putInt(AppConstants.VERIFICATION_CODE_LENGTH, event.getCount());

                            // Only a title of "1" selects security option 1; any other title
                            // selects 0.
                            if (event.getTitle().equalsIgnoreCase("1")) {
                                preferencesEditor.putInt(AppConstants.DEFAULT_SECURITY_OPTION, 1);
                            } else {
                                preferencesEditor.putInt(AppConstants.DEFAULT_SECURITY_OPTION, 0);
                            }

                            preferencesEditor.commit();

                            // A visible flag continues to navigateByAccessToken. Otherwise the
                            // update screen opens with the enabled flag as SHOULD_UPDATE and the
                            // affiliation code.
                            if (event.isVisible()) {
                                navigateByAccessToken();
                            } else {
                                Intent newUpdateIntent = new Intent(SplashActivity.this, NewUpdateActivity.class);
                                newUpdateIntent.putExtra(AppConstants.SHOULD_UPDATE, event.isEnabled());
                                newUpdateIntent.putExtra(AppConstants.AFFILIATION_CODE, affiliationCode);

                                startActivity(newUpdateIntent);
                            }
                        } catch (Exception e) {
                            openMaintenance("S01: " + e.getMessage());
                        }
                    } else if (event.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE) || event.getName().equalsIgnoreCase(AppConstants.TEMPORARILY_UNAVAILABLE_502)) {
                        openMaintenance("S02");
                    } else if (event.getName().equalsIgnoreCase("BLOCKED")) {
                        Intent intent = new Intent(SplashActivity.this, UserBlockedActivity.class);

                        startActivity(intent);
                    } else {
                        openMaintenance("S03");
                    }
                } else {
                    openMaintenance("S04");
                }
            }
        });
    }

    /**
     * setIntent makes getIntent return the new intent, and reInit restarts the Branch session for
     * it. This callback only logs and does not run the link handling in initBranchSession.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        setIntent(intent);

        Branch.sessionBuilder(this).withCallback(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error != null) {
                    Log.e("BranchSDK_Tester", error.getMessage());
                } else if (referringParams != null) {
                    Log.e("BranchSDK_Tester", referringParams.toString());
                }
            }
        }).reInit();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Opens the rooted-device screen without finishing this activity.
     */
    private void openRootedScreen() {
        Intent intent = new Intent(this, RootedDeviceActivity.class);

        startActivity(intent);
    }

    /**
     * Combines the status found by this launch with the stored one. The stored value is
     * overwritten only when it is missing (-1), so the first launch's result sticks. A stored 0
     * always continues whatever the new status is, a first-time 0 continues after being stored,
     * and every other case opens the rooted screen. For example, a fresh install that passes every
     * check stores 0 and continues, and later launches read 0 and continue.
     */
    private void handleRootCheckStatus(int status) {
        int rootCheckCount = preferences.getInt(AppConstants.ROOT_CHECK_STATUS, -1);

        if (rootCheckCount == -1) {
            preferencesEditor.putInt(AppConstants.ROOT_CHECK_STATUS, status);
            preferencesEditor.commit();
        }

        if (status == 0) {
            if (rootCheckCount == -1) {
                continueApplication();
            } else if (rootCheckCount == 0) {
                continueApplication();
            } else {
                openRootedScreen();
            }
        } else {
            if (rootCheckCount == 0) {
                continueApplication();
            } else {
                openRootedScreen();
            }
        }
    }

    /**
     * Decrypts three expected hashes and accepts the app only when it has at least one signing
     * hash and every hash is in that list. A null or empty list fails.
     */
    private boolean verifyAppSignature(Context context) {
        List<String> CERT_HASHES = new ArrayList<>();

        String paymvHashV1 = "", paymvHashV2 = "", paymvHashV3 = "#";

        paymvHashV1 = "AgGmC0dpEQFBCI/n3NyPnYkGN+/wr5DzfTsWjhSPurO2/OLDZLsdigBskd0WLC9U7tQ5D6xJ0nNWAxdTcNVdDkhGntO8/zuOjuQnWL9awficlKMpdNjlKMyoE078puZ9QgI=";
        paymvHashV1 = CryptoUtils.decrypt(paymvHashV1);

        paymvHashV2 = "AgGD4A3X1qP/TNAlwuNiMicxt+MnJYNQABPZm3JxOgzGdBPOD5XEsuOFRtiaJQ/h+sl54Dp0uDj+FdW/TsDqd7mC4NeVTSinR3jF16P5zQhccl3MAGo3OTW4yuuMscnxjhU=";
        paymvHashV2 = CryptoUtils.decrypt(paymvHashV2);

        paymvHashV3 = "AgEiSX/+NL51CWe6/FGyASkWRxDxr/kBzabYxaEI1D9ae1LmYPxjym2pSB+iWOehNUM4jf8OKJZwjWF34LxWQ89QVT21+l1wZXJeIaVveV4gqP7+o3k0oqSyQrJ0WTNpOSc=";
        paymvHashV3 = CryptoUtils.decrypt(paymvHashV3);

        CERT_HASHES.add(paymvHashV1);
        CERT_HASHES.add(paymvHashV2);
        CERT_HASHES.add(paymvHashV3);

        // Each entry is a Base64 SHA-1 digest from hashSignature, so a match needs the decrypted
        // values in that same encoding.
        List<String> signingCertificateHistory = getSigningHashes(context.getPackageManager(), context.getPackageName());

        // Every signing certificate hash must be one of the known hashes
        if (signingCertificateHistory != null && signingCertificateHistory.size() > 0) {
            String signatureHex;
            boolean isVerified = true;

            for (String signatureHex1 : signingCertificateHistory) {
                signatureHex = signatureHex1;

                Log.d(TAG, "signatureHex1: " + signatureHex);

                // One unknown hash is enough to fail, even when the other hashes match.
                if (!CERT_HASHES.contains(signatureHex)) {
                    isVerified = false;

                    break;
                }
            }

            if (!isVerified) {
                return false;
            } else {
                // Once the first loop has confirmed every hash is known, this loop returns true at
                // the first entry.
                for (String signatureHex1 : signingCertificateHistory) {
                    signatureHex = signatureHex1;

                    Log.d(TAG, "signatureHex2: " + signatureHex);

                    if (CERT_HASHES.contains(signatureHex)) {
                        return true;
                    }
                }

                return false;
            }
        } else {
            return false;
        }
    }


    /**
     * From API 28 (P), uses signingInfo. With several signers it takes the APK content signers;
     * otherwise it takes the certificate history, which can include earlier certificates after key
     * rotation. Older versions read the signatures array. Returns null when the package is not
     * found or no signing data is present.
     */
    private static List<String> getSigningHashes(PackageManager packageManager, String packageName) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                final PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                if (packageInfo == null || packageInfo.signingInfo == null) {
                    return null;
                }
                if (packageInfo.signingInfo.hasMultipleSigners()) {
                    return hashSignatures(packageInfo.signingInfo.getApkContentsSigners());
                } else {
                    return hashSignatures(packageInfo.signingInfo.getSigningCertificateHistory());
                }
            } else {
                final PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                if (packageInfo == null || packageInfo.signatures == null || packageInfo.signatures.length == 0
                        || packageInfo.signatures[0] == null) {
                    return null;
                }
                return hashSignatures(packageInfo.signatures);
            }
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Skips null entries, so the result can be shorter than the array.
     */
    private static List<String> hashSignatures(Signature[] signatures) {
        final List<String> hashes = new ArrayList<String>();
        for (Signature signature : signatures) {
            if (signature != null) {
                hashes.add(hashSignature(signature));
            }
        }
        return hashes;
    }

    /**
     * Hashes the certificate bytes with SHA-1 and encodes the 20-byte digest as Base64 without
     * line breaks, giving 28 characters that end in one '='. Returns null only if SHA-1 is
     * unavailable.
     */
    private static String hashSignature(Signature sig) {
        final byte[] sigBytes = sig.toByteArray();

        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA1");

        } catch (NoSuchAlgorithmException e) {
            // should never happen
            return null;
        }
        return Base64.encodeToString(digest.digest(sigBytes), Base64.NO_WRAP);
    }

    /**
     * True only when the installer package name reported for this app is one of the listed names.
     * A null installer name gives false.
     */
    private static boolean verifyInstallerPackage(Context context) {
        String[] INSTALLER_PACKAGE_WHITELIST = {
                "com.android.vending",           // Google Play
                "com.google.android.feedback",
                "com.huawei.appmarket",
                "com.amazon.venezia",
        };

        List<String> allowedInstallers = new ArrayList<>(Arrays.asList(INSTALLER_PACKAGE_WHITELIST));

        String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());

        if (installerPackageName != null && allowedInstallers.contains(installerPackageName)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Removes the temporary mobile number and verification secret, then opens login and finishes
     * the splash. The affiliation code is read from preferences, which can hold a value saved on
     * an earlier launch, rather than from the field; it is an empty string when none was ever
     * saved.
     */
    private void goToLoginWithAffiliation() {
        preferencesEditor.remove(AppConstants.USER_MOBILE_NUMBER_TEMP);
        preferencesEditor.remove(AppConstants.VERIFICATION_SECRET_TEMP);
        preferencesEditor.commit();

        String affiliationCode = preferences.getString(AppConstants.AFFILIATION_CODE, "");

        Intent intent = new Intent(this, LoginActivity.class);

        Bundle bundle = new Bundle();
        bundle.putString(AppConstants.AFFILIATION_CODE, affiliationCode);

        intent.putExtras(bundle);

        startActivity(intent);
        finish();
    }

    /**
     * Runs each time the activity becomes visible. The four checks logged at the top decide
     * nothing. The gating below uses the stored status, the signature, the package name,
     * hasRootArtifacts and the detector, in that order.
     */
    @Override
    public void onStart() {
        super.onStart();

        Log.d(TAG, "isRooted(): " + isDeviceRooted());
        Log.d(TAG, "isRooted2(getApplicationContext()): " + hasRootArtifacts(getApplicationContext()));
        Log.d(TAG, "verifyInstallerId(getApplicationContext()): " + verifyInstallerPackage(getApplicationContext()));
        Log.d(TAG, "isRooted3(getApplicationContext()): " + isRootedByDetector(getApplicationContext()));

        int isRooted = preferences.getInt(AppConstants.ROOT_CHECK_STATUS, -1);

        // Any stored value other than -1 and 0 goes straight to the rooted screen before the other
        // checks run.
        if (isRooted != -1 && isRooted != 0) {
            handleRootCheckStatus(1);
            return;
        }

        final PackageManager pm = getPackageManager();
        pm.getInstallerPackageName("com.zenvinix.mobile");

        // A signature mismatch, like a package name other than the expected one below, is reported
        // to handleRootCheckStatus as status 1.
        boolean isValid = verifyAppSignature(getApplicationContext());

        if (!isValid) {
            handleRootCheckStatus(1);

            return;
        }

        if (getPackageName().compareTo("com.zenvinix.mobile") != 0) {
            handleRootCheckStatus(1);

            return;
        }

        // When root signs are found on a device whose name contains one of the listed substrings,
        // status 1 is persisted and execution falls through to the memory check instead of
        // returning. Other devices with root signs go to handleRootCheckStatus(1).
        if (hasRootArtifacts(getApplicationContext()) || isRootedByDetector(getApplicationContext())) {
            String deviceModel = CryptoUtils.getDeviceName();

            // Matching is a case-insensitive substring search on the device name, so the short
            // single-word entries match every model whose name contains that word.
            if (deviceModel.toLowerCase().contains("oppo".toLowerCase()) || deviceModel.toLowerCase().contains("Xiaomi 22041219C".toLowerCase())
                    || deviceModel.toLowerCase().contains("huawei") || deviceModel.toLowerCase().contains("samsung SM-G6200".toLowerCase())
                    || deviceModel.toLowerCase().contains("HUAWEI CDY-NX9B".toLowerCase()) || deviceModel.toLowerCase().contains("Xiaomi Redmi Note 9S".toLowerCase())
                    || deviceModel.toLowerCase().contains("Xiaomi Redmi 5A".toLowerCase()) || deviceModel.toLowerCase().contains("HUAWEI PPA-LX2".toLowerCase())
                    || deviceModel.toLowerCase().contains("HUAWEI MED-LX9".toLowerCase()) || deviceModel.toLowerCase().contains("Xiaomi M2003J15SC".toLowerCase())
                    || deviceModel.toLowerCase().contains("Xiaomi M2003J15SCz".toLowerCase())) {

                preferencesEditor.putInt(AppConstants.ROOT_CHECK_STATUS, 1);
                preferencesEditor.commit();
            } else {
                handleRootCheckStatus(1);

                return;
            }
        }

        // The container may still be null if bindViews did not find it, so it is looked up again
        // before use.
        if (imageContainer == null) {
            imageContainer = findViewById(R.id.ll_app_image_container);
        }

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        activityManager.getMemoryInfo(mi);
        // availMem is in bytes, so dividing by 1048576 gives whole MiB. For example, 805306368
        // bytes gives 768, which is under the 1024 threshold, so the static image is shown.
        long availableMegs = mi.availMem / 1048576L;

        if (availableMegs < 1024) {
            imageContainer.setVisibility(View.VISIBLE);

            lowMemory = true;
        } else {
            try {
                imageContainer.setVisibility(View.GONE);

                // The animation is loaded from an asset and loops forever. Any exception while
                // loading falls back to the static image.
                resultAnimation.setAnimation("new_splash_animation.json");
                resultAnimation.setRepeatCount(LottieDrawable.INFINITE);
                resultAnimation.playAnimation();
            } catch (Exception e) {
                imageContainer.setVisibility(View.VISIBLE);

                lowMemory = true;
            }
        }

        // Status 0 here continues startup only when the stored status is -1 or 0.
        handleRootCheckStatus(0);
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
