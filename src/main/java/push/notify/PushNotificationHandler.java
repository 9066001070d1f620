/*
 * Handles OneSignal's opened-notification callback. It reads the payload's additional data,
 * records parts of it in the app's private shared preferences and announces it with a local
 * broadcast on AppConstants.NOTIFICATION_OPENED. Payloads without additional data are ignored.
 * Others are split by "category": in-app notifications with type 10 and a non-null screenType may
 * store a pharmacy ID and then store the enriched JSON under "OPENED_NOTIFICATION". Media
 * notifications store the raw JSON and prepend their message to a running "in_app_notifications"
 * text. The prefs and editor fields are reassigned on each callback.
 */
package push.notify;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OneSignal;
import com.zenvinix.mobile.PayMasterApplication;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.AppConstants;
import app.model.AccountInfo;
import app.model.ProfileUpdate;

public class PushNotificationHandler implements OneSignal.OSNotificationOpenedHandler {

    private static final String TAG = "PushNotificationHandler";
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * The broadcast is local, so only receivers in this process see it. object must implement
     * Serializable, otherwise the cast throws ClassCastException.
     */
    private void sendBroadcast(Object object, int pushType, int action) {
        Intent intent = new Intent(AppConstants.NOTIFICATION_OPENED);
        intent.putExtra(AppConstants.PUSH_TYPE, pushType);
        intent.putExtra("action", action);
        intent.putExtra("push_intent_data", (Serializable) object);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(PayMasterApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Handles an opened push notification: stores its data in the shared
     * preferences and broadcasts it to the app.
     */
    @Override
    public void notificationOpened(OSNotificationOpenedResult result) {
        JSONObject data = result.getNotification().getAdditionalData();
        // With no additional data, nothing is stored and nothing is broadcast.
        if (data == null) {
            return;
        }
        result.getNotification().getBody();

        prefs = PayMasterApplication.getInstance().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        try {
            // getString throws JSONException when "category" is missing. The catch below handles
            // it, so nothing is stored or broadcast.
            if (data.getString("category").equalsIgnoreCase("in_app_notification")) {
                // optInt yields 0 for a missing or non-numeric value, so only a type that reads as
                // 10 passes.
                if (data.has("type") && data.optInt("type") == 10) {
                    if (data.has("screenType") && !data.isNull("screenType")) {
                        // A non-numeric screenType makes getInt throw. Edits queued so far are
                        // then never committed.
                        if (data.getInt("screenType") == 10) {
                            if (data.has("medSearchResponseId") && !data.isNull("medSearchResponseId")) {
                                // The ID is queued only when present and non-null; it is written
                                // by the commit further down.
                                prefsEditor.putInt(AppConstants.PHARMACY_RESPONSE_ID, data.getInt("medSearchResponseId"));
                            }
                        } else if (data.getInt("screenType") == 9) {
                            if (data.has("medSearchRequestId") && !data.isNull("medSearchRequestId")) {
                                prefsEditor.putInt(AppConstants.PHARMACY_REQUEST_ID, data.getInt("medSearchRequestId"));
                            }
                        }

                        // Missing keys give empty strings and 0 here, because optString and
                        // optLong never throw.
                        ProfileUpdate profileData = new ProfileUpdate();
                        profileData.setFirstName(data.optString("message"));
                        profileData.setLastName(data.optString("message"));
                        profileData.setEmail(data.optString("message"));
                        profileData.setPhone(data.optString("message"));
                        profileData.setAddress(data.optString("title"));
                        profileData.setCity(data.optString("title"));
                        profileData.setPostalCode(data.optString("title"));
                        profileData.setCountry(data.optString("title"));
                        profileData.setTimestamp(data.optLong("createdDate"));
                        // Copies message and title under the six suffixed keys, so the stored JSON
                        // carries them in each of those fields.
                        data.put("messageEn", data.optString("message"));
                        data.put("messageSi", data.optString("message"));
                        data.put("messageTa", data.optString("message"));
                        data.put("titleEn", data.optString("title"));
                        data.put("titleSi", data.optString("title"));
                        data.put("titleTa", data.optString("title"));

                        // NotificationOpener removes this same key before it opens a screen.
                        prefsEditor.putString("OPENED_NOTIFICATION", data.toString());
                        prefsEditor.commit();

                        sendBroadcast(profileData, 1010, 10);
                    }
                }
            } else if (data.getString("category").equalsIgnoreCase("in_app_media_notification")) {
                // The raw payload is committed first, before the broadcast object is built.
                prefsEditor.putString("OPENED_MEDIA_NOTIFICATION", data.toString());
                prefsEditor.commit();

                AccountInfo account = new AccountInfo();
                account.setAccountName(data.optString("message"));
                account.setAccountNumber(data.optString("mediaUrl"));
                account.setBranch(data.optString("url"));

                // Fetches the preferences and a fresh editor again, after the earlier commit.
                prefs = PayMasterApplication.getInstance().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
                prefsEditor = prefs.edit();
                String inAppNotifications = prefs.getString("in_app_notifications", "");

                String allNotifications = "";

                // Prepends the newest message. For example, stored "B" and new "A" give "A\n \nB";
                // an empty store gives just "A".
                if (inAppNotifications.length() > 0)
                    allNotifications = data.optString("message") + "\n \n" + inAppNotifications;
                else
                    allNotifications = data.optString("message");

                prefsEditor.putString("in_app_notifications", allNotifications);
                prefsEditor.commit();

                sendBroadcast(account, 10, 8);
            }
        } catch (JSONException e) {
            // Errors are only printed, and any edits queued before the failure stay uncommitted.
            e.printStackTrace();
        }
    }

}
