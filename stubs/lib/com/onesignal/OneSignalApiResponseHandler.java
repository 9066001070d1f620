// Stand-in for OneSignal Android SDK 4.x com.onesignal.OneSignalApiResponseHandler (unserved; named as a parameter type only).
package com.onesignal;

public interface OneSignalApiResponseHandler {
}
