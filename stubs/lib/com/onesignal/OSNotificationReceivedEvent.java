// Stand-in for OneSignal Android SDK 4.x com.onesignal.OSNotificationReceivedEvent (unserved).
package com.onesignal;

public class OSNotificationReceivedEvent {
    private final OSNotification notification;

    OSNotificationReceivedEvent(OSNotification notification) {
        this.notification = notification;
    }

    public OSNotification getNotification() {
        return notification;
    }
}
