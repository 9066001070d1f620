// Stand-in for OneSignal Android SDK 4.x com.onesignal.OSNotificationReceivedEvent (unserved).
package com.onesignal;

public class OSNotificationReceivedEvent {
    private final OSNotification notification;
    private OSNotification completedWith;
    private boolean completed;

    OSNotificationReceivedEvent(OSNotification notification) {
        this.notification = notification;
    }

    public OSNotification getNotification() {
        return notification;
    }

    /** Hands the notification back for display; null withholds it. */
    public void complete(OSNotification notification) {
        completedWith = notification;
        completed = true;
    }

    /** What the SDK goes on with: one never completed is shown as it came, after the SDK's timeout. */
    OSNotification delivered() {
        return completed ? completedWith : notification;
    }
}
