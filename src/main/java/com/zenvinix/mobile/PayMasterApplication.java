/*
 * Bootstraps the application process: it applies the saved language before the base context
 * attaches, resets a stored root-check status, and sets up a device-integrity checker whose
 * detection callbacks all divert to a rooted-device screen. Otherwise it starts Firebase
 * Analytics, Branch, OneSignal, a job queue and a repeating sign-out timer. Foreground OneSignal
 * notifications of type 10 become model objects, some of which are prepended to a stored message
 * history, and go out as local broadcasts tagged with a push type and an action number. The static
 * instance set in onCreate is how broadcastNotification and the timer task reach the application
 * context, so neither may run before onCreate.
 */
package com.zenvinix.mobile;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.birbit.android.jobqueue.JobManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.onesignal.OneSignal;
import com.zenvinix.mobile.activity.RootedDeviceActivity;

import io.branch.referral.Branch;

import security.AppEnvironment;
import security.RootChecker;
import security.RootDetection;

import java.io.Serializable;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.model.AdvertisementNotification;
import app.model.PostalAddress;
import app.model.Option;
import app.model.AccountInfo;
import app.model.ProfileUpdate;

import app.config.AppConstants;
import app.config.CryptoUtils;
import app.config.LanguageManager;

import com.birbit.android.jobqueue.log.CustomLogger;

import push.notify.PushNotificationHandler;

import startup.Bootstrap;

import notification.NotificationHelper;

/**
 * Acts as its own RootChecker listener, so every detection callback below ends up in
 * handleRootCheck(true).
 */
public class PayMasterApplication extends Application implements RootChecker.RootCheckListener {

    private static final String TAG = "PayMasterApplication";
    /**
     * Set in onCreate and never cleared, so getInstance returns null before onCreate has run.
     */
    private static PayMasterApplication instance;
    private JobManager jobManager;
    private SharedPreferences preferences;
    /**
     * One editor is created in onCreate and reused by every writer in this class. Each write is
     * followed by commit, which stores synchronously before the broadcast or screen launch that
     * follows it.
     */
    private SharedPreferences.Editor preferencesEditor;
    /**
     * Created in attachBaseContext, which runs before onCreate, and reused by
     * onConfigurationChanged to reapply the saved language.
     */
    public static LanguageManager localeWrapper;
    private FirebaseAnalytics firebaseAnalytics;
    private RootChecker rootCheck;
    /**
     * startSignOutTimer replaces the timer and its task together; both stay null until a timer is
     * first scheduled.
     */
    private Timer signOutTimer;
    private TimerTask signOutTimerTask;

    /**
     * Wraps a payload as a local broadcast. Receivers dispatch on the push type and action extras.
     * payload must be Serializable or null, otherwise the cast throws ClassCastException.
     */
    private void broadcastNotification(Object payload, int pushType, int action) {
        // LocalBroadcastManager delivers only inside this process, and receivers rely on this
        // action string and these three extra keys.
        Intent intent = new Intent(AppConstants.NOTIFICATED_RECIEVED);
        intent.putExtra(AppConstants.PUSH_TYPE, pushType);
        intent.putExtra("action", action);
        intent.putExtra("push_intent_data", (Serializable) payload);
        LocalBroadcastManager.getInstance(PayMasterApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
    }


    private void initJobManager() {
        // The custom logger reports debug as enabled but drops every message, so the job queue
        // writes nothing to the log.
        com.birbit.android.jobqueue.config.Configuration.Builder builder = new com.birbit.android.jobqueue.config.Configuration.Builder(this).customLogger(new CustomLogger() {
            @Override
            public boolean isDebugEnabled() {
                return true;
            }

            @Override
            public void v(String text, Object... args) {

            }

            @Override
            public void d(String text, Object... args) {

            }

            @Override
            public void e(Throwable t, String text, Object... args) {

            }

            @Override
            public void e(String text, Object... args) {

            }
        });
        // Consumer threads scale between 5 and 10. The load factor of 3 is how many queued jobs
        // each consumer takes on before another consumer is started, and idle consumers above the
        // minimum stop after the keep-alive of 120.
        builder.minConsumerCount(5);
        builder.maxConsumerCount(10);
        builder.loadFactor(3);
        builder.consumerKeepAlive(120);
        com.birbit.android.jobqueue.config.Configuration config = builder.build();
        jobManager = new JobManager(config);
    }

    /**
     * The false path runs the normal startup of SDKs, handlers, job queue and sign-out timer. The
     * true path records the rooted status and opens RootedDeviceActivity in a new task, which
     * starting an activity from a non-activity context requires.
     */
    private void handleRootCheck(boolean isRooted) {

        if (isRooted != true) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);

            NotificationHelper.getInstance().setTimeout(2000);
            // Branch SDK setup
            Branch.enableLogging();
            Branch.getAutoInstance(this);

            // Logcat output is set to verbose and on-screen alerts to none.
            OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);
            OneSignal.initWithContext(this);
            OneSignal.setAppId("YOUR_ONESIGNAL_APP_ID");
            Bootstrap.init(this);
            OneSignal.setNotificationOpenedHandler(new PushNotificationHandler());
            // disablePush(false) keeps push enabled, and the device is unsubscribed once the user
            // turns notifications off in system settings.
            OneSignal.disablePush(false);
            OneSignal.unsubscribeWhenNotificationsAreDisabled(true);
            registerNotificationHandler();
            initJobManager();
            startSignOutTimer();
        } else {
            preferencesEditor.putInt(AppConstants.ROOT_CHECK_STATUS, 1);// 1 = rooted
            preferencesEditor.commit();
            Intent intent = new Intent(this, RootedDeviceActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    public static PayMasterApplication getInstance() {
        return instance;
    }

    private void registerNotificationHandler() {
        // Runs for each notification that arrives while the app is in the foreground. Only
        // payloads of type 10 are inspected, and the notification is passed to complete after
        // parsing so it is still displayed.
        OneSignal.setNotificationWillShowInForegroundHandler(notificationReceivedEvent -> {
            JSONObject data = notificationReceivedEvent.getNotification().getAdditionalData();
            Log.d(TAG, "notificationWillShowInForeground: " + data);
            // Payloads are broadcast as (data, push type, action)
            if (null != data && data.has("type") && data.optInt("type") == 10) {
                try {
                    // The syncData broadcast (push type 11, action 7) is independent of the
                    // category branches below, so one payload can produce two broadcasts.
                    if (data.has("syncData") && data.getBoolean("syncData")) {
                        ProfileUpdate message = new ProfileUpdate();
                        message.setFirstName(data.optString("message"));
                        message.setAddress(data.optString("title"));
                        broadcastNotification(message, 11, 7);
                    }

                    // getString throws JSONException when category is missing; the catch only
                    // prints it, so no category broadcast goes out, but any syncData broadcast
                    // already sent stands and complete still runs.
                    if (data.getString("category").equalsIgnoreCase("focus")) {
                        String select = data.optString("id");
                        String type = data.optString("view");
                        // Push type 10 actions used below: 1 focus, 5 advertisement, 3 blacklisted
                        // with no payload, 2 campaign, 6 then 7 celebration, 7 plain, birthday and
                        // loan messages, and 8 media.
                        Option obj = new Option(select, type);
                        broadcastNotification(obj, 10, 1);
                    } else if (data.getString("category").equalsIgnoreCase("advertisement")) {
                        AdvertisementNotification obj = new AdvertisementNotification(data.optString("advertisement_id"));
                        broadcastNotification(obj, 10, 5);

                    } else if (data.getString("category").equalsIgnoreCase("blacklisted")) {
                        broadcastNotification(null, 10, 3);
                    } else if (data.getString("category").equalsIgnoreCase("campaign")) {
                        // Campaign fields travel in PostalAddress setters: title holds
                        // campaign_id, region the material id, line1 the action, line2 the button
                        // text and city the external URL.
                        PostalAddress obj = new PostalAddress();
                        obj.setTitle(data.optString("campaign_id"));
                        obj.setRegion(data.optString("marketing_material_id"));
                        obj.setLine1(data.optString("marketing_material_action"));
                        obj.setLine2(data.optString("marketing_material_btn_text"));
                        obj.setCity(data.optString("marketing_material_external_url"));
                        broadcastNotification(obj, 10, 2);
                    } else if (data.getString("category").equalsIgnoreCase(AppConstants.CELEBRATION)) {
                        // A celebration sends two broadcasts: action 6 with no payload, then
                        // action 7 carrying the title and message.
                        broadcastNotification(null, 10, 6);
                        ProfileUpdate obj = new ProfileUpdate();
                        obj.setFirstName(data.optString("message"));
                        obj.setAddress(data.optString("title"));
                        broadcastNotification(obj, 10, 7);
                    } else if (data.getString("category").equalsIgnoreCase("in_app_notification")) {
                        ProfileUpdate object = new ProfileUpdate();
                        object.setAddress(data.optString("title"));
                        object.setFirstName(data.optString("message"));
                        // New messages are prepended. With stored "A" and incoming "B" the history
                        // becomes "B\n \nA", and an empty history stores just "B". optString
                        // returns "" for a missing message, so that case still adds a separator
                        // before the old history.
                        String notifications = preferences.getString("in_app_notifications", "");
                        String new_message;
                        if (notifications.length() > 0) {
                            new_message = data.optString("message") + "\n \n" + notifications;
                        } else {
                            new_message = data.optString("message");
                        }
                        preferencesEditor.putString("in_app_notifications", new_message);
                        preferencesEditor.commit();
                        broadcastNotification(object, 10, 7);
                    } else if (data.getString("category").equalsIgnoreCase("birthday_wish")) {
                        ProfileUpdate object = new ProfileUpdate();
                        object.setFirstName(data.optString("message"));
                        object.setAddress(data.optString("title"));

                        String notifications = preferences.getString("in_app_notifications", "");
                        String new_message;
                        if (notifications.length() > 0) {
                            new_message = data.optString("message") + "\n \n" + notifications;
                        } else {
                            new_message = data.optString("message");
                        }
                        Log.d(TAG, "birthday_notification message: " + notifications);
                        Log.d(TAG, "birthday_notification new message: " + new_message);
                        // A birthday also sets the IS_BIRTHDAY flag in the same commit as the
                        // history update.
                        preferencesEditor.putBoolean(AppConstants.IS_BIRTHDAY, true);
                        preferencesEditor.putString("in_app_notifications", new_message);
                        preferencesEditor.commit();
                        broadcastNotification(object, 10, 7);
                    } else if (data.getString("category").equalsIgnoreCase("in_app_media_notification")) {

                        // Media fields travel in AccountInfo: account name holds the message,
                        // account number the media URL and branch the link URL.
                        AccountInfo media = new AccountInfo();
                        media.setAccountName(data.optString("message"));
                        media.setAccountNumber(data.optString("mediaUrl"));
                        media.setBranch(data.optString("url"));
                        String notifications = preferences.getString("in_app_notifications", "");
                        String new_message;
                        if (notifications.length() > 0) {
                            new_message = data.optString("message") + "\n \n" + notifications;
                        } else {
                            new_message = data.optString("message");
                        }
                        preferencesEditor.putString("in_app_notifications", new_message);
                        preferencesEditor.commit();
                        broadcastNotification(media, 10, 8);
                    } else if (data.getString("category").equalsIgnoreCase("in_app_notification_loan")) {

                        ProfileUpdate object = new ProfileUpdate();
                        object.setFirstName(data.optString("message"));
                        object.setAddress(data.optString("title"));
                        String notifications = preferences.getString("in_app_notifications", "");
                        String new_message;
                        if (notifications.length() > 0) {
                            new_message = data.optString("message") + "\n \n" + notifications;
                        } else {
                            new_message = data.optString("message");
                        }
                        preferencesEditor.putString("in_app_notifications", new_message);
                        preferencesEditor.commit();
                        broadcastNotification(object, 10, 7);
                        // The loan message is broadcast twice with the same object, once as type
                        // 10 action 7 and once as type 9 action 9.
                        broadcastNotification(object, 9, 9);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            notificationReceivedEvent.complete(notificationReceivedEvent.getNotification());
        });

    }

    /**
     * This callback and the seven that follow each log their cause and take the same rooted path,
     * so the kind of detection is visible only in the log.
     */
    @Override
    public void onDebuggerDetected() {
        Log.d(TAG, "new rootcheck onDebuggerDetected");
        handleRootCheck(true);
    }

    @Override
    protected void attachBaseContext(Context base) {
        localeWrapper = new LanguageManager(base);
        super.attachBaseContext(localeWrapper.applySavedLanguage(base));
        MultiDex.install(this);
    }

    @Override
    public void onHookDetected() {
        Log.d(TAG, "new rootcheck onHookDetected");
        handleRootCheck(true);
    }

    @Override
    public void onUntrustedInstallationSourceDetected() {
        Log.d(TAG, "new rootcheck onUntrustedInstallationSourceDetected");
        handleRootCheck(true);
    }

    @Override
    public void onTamperDetected() {
        Log.d(TAG, "new rootcheck onTamperDetected");
        handleRootCheck(true);
    }

    @Override
    public void onObfuscationIssuesDetected() {
        Log.d(TAG, "new rootcheck onObfuscationIssuesDetected");
        handleRootCheck(true);
    }

    @Override
    public void onRootDetected() {
        Log.d(TAG, "new rootcheck onRootDetected");
        handleRootCheck(true);
    }

    @Override
    public void onEmulatorDetected() {
        Log.d(TAG, "new rootcheck onEmulatorDetected");
        handleRootCheck(true);
    }

    @Override
    public void onDeviceBindingDetected() {
        Log.d(TAG, "new rootcheck onDeviceBindingDetected");
        handleRootCheck(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the saved language after a configuration change, such as a system locale
        // switch.
        PayMasterApplication.localeWrapper.applySavedLanguage(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that broadcastNotification and the sign-out task can reach the application
        // context.
        instance = this;

        preferences = getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        // Resets the stored root status to -1 on each launch; the rooted path overwrites it with
        // 1.
        preferencesEditor.putInt(AppConstants.ROOT_CHECK_STATUS, -1);
        preferencesEditor.commit();

        // The two decrypted values go into the AppEnvironment with the package name, a contact
        // string, an empty array and a true flag, which RootDetection.initialize then receives.
        String firstDecoded = CryptoUtils.decrypt("AgFb4+107jRpfV7MdWNNkJEth1X5W3XoQP7s92EYfs+kcXF6sfnYRg4d2SoNCJwTe2FGzR/cTPggj8HONfJcPJifOLKVXIcvz0pq1ylGM3cRqM003D+jRifmk7mULmXSjQJXN49yOXsrrDctO5R//uYK");
        String secondDecoded = CryptoUtils.decrypt("AgEOAWH81D18lqt6p71yHfXc8VPn+3jwunst9KyYAxvub7fN0BR3VOJrPvzyINFImoV3QJam+sjZSMTjpKPVDmqS5XUQuQ6HBb7y6O0IO2w/m8/E+YOFo5N8rfaZov7ihC4J+ufGlXFkkJbyI3N9hWiN");
        AppEnvironment env =
                new AppEnvironment("com.zenvinix.mobile", new String[]{firstDecoded, secondDecoded}, "alerts@company.example", new String[]{}, true);
        // The checker reports through the listener callbacks above.
        rootCheck = new RootChecker(this);
        rootCheck.setListener(this);
        RootDetection.initialize(this, env);

        // Starts the normal services straight away; a later detection callback switches the app to
        // the rooted path.
        handleRootCheck(false);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.d(TAG, "onTrimMemory");
    }

    /**
     * Null until the non-rooted startup path has run initJobManager.
     */
    public JobManager getJobManager() {
        return jobManager;
    }

    /**
     * Null until the non-rooted startup path has fetched the instance.
     */
    public FirebaseAnalytics getFirebaseAnalytics() {
        return firebaseAnalytics;
    }

    public void startSignOutTimer() {
        Log.d(TAG, "startSignOutTimer1");
        // A value of -99 marks an unset interval: any running timer is cancelled and none is
        // started. Otherwise the old timer is cancelled and a new one uses the stored value as
        // both delay and period in milliseconds. For example, 300000 fires first after five
        // minutes and then every five minutes.
        final long timer_value = preferences.getLong("AUTO_SIGNOUT_TIMER_VALUE", -99);
        if (timer_value == -99) {
            if (signOutTimer != null) {
                signOutTimer.cancel();
                signOutTimerTask.cancel();
                signOutTimer.purge();
            }
            Log.d(TAG, "startSignOutTimer2");
        } else {
            if (signOutTimer != null) {
                signOutTimer.cancel();
                signOutTimerTask.cancel();
                signOutTimer.purge();
                Log.d(TAG, "startSignOutTimer3");
            }
            // A fresh Timer is created because a cancelled Timer cannot schedule again.
            signOutTimer = new Timer();
            signOutTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's background thread and only broadcasts
                    // RESET_SIGNOUT_TIMER; receivers decide what to do with it.
                    Log.d(TAG, "startSignOutTimer4");
                    Intent intent = new Intent("RESET_SIGNOUT_TIMER");
                    intent.putExtra("RESET_SIGNOUT_TIMER", true);
                    LocalBroadcastManager.getInstance(PayMasterApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
                }
            };

            // Timer.schedule rejects a negative delay or a period of zero or less, so the stored
            // value must be positive.
            signOutTimer.schedule(signOutTimerTask, timer_value, timer_value);
        }
    }
}
