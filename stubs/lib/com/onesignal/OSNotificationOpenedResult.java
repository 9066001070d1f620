// Stand-in for OneSignal Android SDK 4.x com.onesignal.OSNotificationOpenedResult (unserved).
package com.onesignal;

public class OSNotificationOpenedResult {
    private final OSNotification notification;

    OSNotificationOpenedResult(OSNotification notification) {
        this.notification = notification;
    }

    public OSNotification getNotification() {
        return notification;
    }
}
