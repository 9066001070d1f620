// Stand-in for OneSignal Android SDK 4.x com.onesignal.OSSharedPreferences (unserved; the SDK's preferences access).
package com.onesignal;

public interface OSSharedPreferences {
    String getPreferencesName();

    String getString(String prefsName, String key, String defValue);
}
