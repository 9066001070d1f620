// Stand-in for OneSignal Android SDK 4.x com.onesignal.OneSignal (unserved): keeps the handlers the app registers and lets a caller deliver a notification to them.
package com.onesignal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class OneSignal {

    public enum LOG_LEVEL { NONE, VERBOSE }

    public interface OSNotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenedResult result);
    }

    public interface OSNotificationWillShowInForegroundHandler {
        void notificationWillShowInForeground(OSNotificationReceivedEvent notificationReceivedEvent);
    }

    public interface OSRemoteNotificationReceivedHandler {
        void remoteNotificationReceived(Context context, OSNotificationReceivedEvent notificationReceivedEvent);
    }

    static final String EXTENSION_META_DATA = "com.onesignal.NotificationServiceExtension";
    private static final String PREFS = "OneSignal";

    private static Context appContext;
    private static String appId;
    private static String userId;
    private static boolean pushDisabled;
    private static boolean unsubscribeWhenDisabled;
    private static OSNotificationOpenedHandler openedHandler;
    private static OSNotificationWillShowInForegroundHandler foregroundHandler;
    static final Map<String, String> tags = new HashMap<>();

    public static void setLogLevel(LOG_LEVEL logCatLevel, LOG_LEVEL visualLevel) {
    }

    public static void initWithContext(Context context) {
        appContext = context.getApplicationContext();
        // The device's player id lives as long as the app's data, as the real SDK's does.
        userId = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("player_id", null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("player_id", userId).apply();
        }
    }

    public static void setAppId(String newAppId) {
        appId = newAppId;
    }

    public static void setNotificationOpenedHandler(OSNotificationOpenedHandler handler) {
        openedHandler = handler;
    }

    public static void setNotificationWillShowInForegroundHandler(OSNotificationWillShowInForegroundHandler handler) {
        foregroundHandler = handler;
    }

    public static void sendTag(String key, String value) {
        tags.put(key, value);
    }

    public static void disablePush(boolean disable) {
        pushDisabled = disable;
    }

    public static void unsubscribeWhenNotificationsAreDisabled(boolean set) {
        unsubscribeWhenDisabled = set;
    }

    /** Before initWithContext the state has no user id and is not subscribed. */
    public static OSDeviceState getDeviceState() {
        return new OSDeviceState(userId, appId != null && !pushDisabled);
    }

    /**
     * Stand-in entry point: a push arrives while the app runs. The service extension the manifest
     * names (meta-data com.onesignal.NotificationServiceExtension) sees it first, then the
     * foreground handler. Each hands on what it completes with; null withholds the push. Returns
     * the notification as delivered, or null.
     */
    public static OSNotification receiveNotification(String body, JSONObject additionalData) {
        OSNotification notification = new OSNotification(body, additionalData);
        OSRemoteNotificationReceivedHandler extension = loadExtension();
        if (extension != null) {
            OSNotificationReceivedEvent event = new OSNotificationReceivedEvent(notification);
            extension.remoteNotificationReceived(appContext, event);
            notification = event.delivered();
        }
        if (notification != null && foregroundHandler != null) {
            OSNotificationReceivedEvent event = new OSNotificationReceivedEvent(notification);
            foregroundHandler.notificationWillShowInForeground(event);
            notification = event.delivered();
        }
        return notification;
    }

    /** Stand-in entry point: the user taps a push; the opened handler the app set receives it. */
    public static boolean openNotification(String body, JSONObject additionalData) {
        if (openedHandler == null) {
            return false;
        }
        OSNotification notification = new OSNotification(body, additionalData);
        openedHandler.notificationOpened(new OSNotificationOpenedResult(notification));
        return true;
    }

    private static OSRemoteNotificationReceivedHandler loadExtension() {
        if (appContext == null) {
            return null;
        }
        try {
            ApplicationInfo info = appContext.getPackageManager()
                    .getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            String className = metaData == null ? null : metaData.getString(EXTENSION_META_DATA);
            if (className == null) {
                return null;
            }
            return (OSRemoteNotificationReceivedHandler) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            return null;
        }
    }
}
