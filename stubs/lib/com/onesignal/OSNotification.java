// Stand-in for OneSignal Android SDK 4.x com.onesignal.OSNotification (unserved).
package com.onesignal;

import org.json.JSONObject;

public class OSNotification {
    private final String body;
    private final JSONObject additionalData;

    OSNotification(String body, JSONObject additionalData) {
        this.body = body;
        this.additionalData = additionalData;
    }

    public String getBody() {
        return body;
    }

    public JSONObject getAdditionalData() {
        return additionalData;
    }
}
