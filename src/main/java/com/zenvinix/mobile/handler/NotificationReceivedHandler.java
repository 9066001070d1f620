/*
 * Turns OneSignal push payloads into local broadcasts inside the app. Only additional data with a
 * "type" of 10 is handled: its "category" picks a model object, fills it from payload fields and
 * sends it through broadcastNotification with an event type and an action code. Several categories
 * first prepend the message to a history string kept in the app's private shared preferences. The
 * OneSignal event is completed at the end, including when the payload is skipped or a
 * JSONException is caught.
 */
package com.zenvinix.mobile.handler;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;
import com.zenvinix.mobile.PayMasterApplication;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.AdvertisementNotification;
import app.model.Option;
import app.model.PostalAddress;
import app.model.AccountInfo;
import app.model.ProfileUpdate;

import app.config.AppConstants;

public class NotificationReceivedHandler implements OneSignal.OSRemoteNotificationReceivedHandler {

    private static final String TAG = "NotificationReceived";
    /**
     * Reassigned in each branch that stores history, so these fields only hold whatever the latest
     * call set.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    /**
     * Sends an intent on the NOTIFICATED_RECIEVED action within this app only, with eventType
     * under PUSH_TYPE and dataType under "action". The object must be Serializable or the cast
     * throws; null passes the cast and goes out as a null extra.
     */
    private void broadcastNotification(Object object, int eventType, int dataType) {
        Intent intent = new Intent(AppConstants.NOTIFICATED_RECIEVED);
        intent.putExtra(AppConstants.PUSH_TYPE, eventType);
        intent.putExtra("action", dataType);
        intent.putExtra("push_intent_data", (Serializable) object);
        LocalBroadcastManager.getInstance(PayMasterApplication.getInstance().getApplicationContext())
                .sendBroadcast(intent);
    }

    @Override
    public void remoteNotificationReceived(Context context, OSNotificationReceivedEvent notificationReceivedResult) {
        JSONObject data = notificationReceivedResult.getNotification().getAdditionalData();
        notificationReceivedResult.getNotification().getBody();

        // optInt gives 0 for a missing or non-numeric value, so only a type of exactly 10 is
        // handled; any other payload goes straight to completion.
        if (data != null && data.has("type") && data.optInt("type") == 10) {

            // A missing category makes the getString calls below throw and lands in the catch, but
            // a sync broadcast already sent stays sent. Category matching ignores case.
            try {

                // Sync Data.
                if (data.has("syncData") && Boolean.valueOf(data.getBoolean("syncData"))) {
                    // Sent with event type 11 separately from the category chain below, so one
                    // payload can produce both broadcasts. getBoolean throws if syncData is not a
                    // boolean, which also skips the category handling.
                    ProfileUpdate profileUpdate = new ProfileUpdate();
                    profileUpdate.setFirstName(data.optString("message"));
                    broadcastNotification(profileUpdate, 11, 7);
                }

                // Focus and Advertisement screen.
                if (data.getString("category").equalsIgnoreCase("focus")) {
                    String id = data.optString("id");
                    String src = data.optString("view");
                    broadcastNotification(new Option(id, src), 10, 1);
                } else if (data.getString("category").equalsIgnoreCase("advertisement")) {
                    broadcastNotification(new AdvertisementNotification(data.optString("advertisement_id")), 10, 5);
                } else if (data.getString("category").equalsIgnoreCase("blacklisted")) {
                    broadcastNotification(null, 10, 3);
                } else if (data.getString("category").equalsIgnoreCase("campaign")) {
                    // Campaign fields ride in PostalAddress setters as they stand: campaign_id as
                    // title, material id as region, action and button text as line1 and line2,
                    // external URL as city.
                    PostalAddress postalAddres = new PostalAddress();
                    postalAddres.setTitle(data.optString("campaign_id"));
                    postalAddres.setRegion(data.optString("marketing_material_id"));
                    postalAddres.setLine1(data.optString("marketing_material_action"));
                    postalAddres.setLine2(data.optString("marketing_material_btn_text"));
                    postalAddres.setCity(data.optString("marketing_material_external_url"));

                    broadcastNotification(postalAddres, 10, 2);
                } else if (data.getString("category").equalsIgnoreCase(AppConstants.CELEBRATION)) {
                    // Two broadcasts in order: action 6 with no payload, then action 7 with the
                    // message.
                    broadcastNotification(null, 10, 6);
                    ProfileUpdate profileUpdate = new ProfileUpdate();
                    profileUpdate.setFirstName(data.optString("message"));
                    broadcastNotification(profileUpdate, 10, 7);
                } else if (data.getString("category").equalsIgnoreCase("in_app_notification")) {

                    ProfileUpdate profileUpdate = new ProfileUpdate();
                    profileUpdate.setFirstName(data.optString("message"));


                    preferences = PayMasterApplication.getInstance().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF,
                            Context.MODE_PRIVATE);
                    editor = preferences.edit();

                    // History is read before writing so the new message goes on top. Example:
                    // stored "Hello" and message "Paid" give "Paid\n \nHello"; with nothing
                    // stored, the message is saved alone with no separator.
                    String oldData = preferences.getString("in_app_notifications", "");
                    String newData = oldData.length() > 0 ? data.optString("message") + "\n" +
                            " " + "\n" + oldData : data.optString("message");
                    editor.putString("in_app_notifications", newData);
                    // commit writes synchronously, so the history is saved before the broadcast
                    // below goes out.
                    editor.commit();

                    broadcastNotification(profileUpdate, 10, 7);
                } else if (data.getString("category").equalsIgnoreCase("birthday_wish")) {
                    ProfileUpdate profileUpdate = new ProfileUpdate();
                    profileUpdate.setFirstName(data.optString("message"));

                    preferences = PayMasterApplication.getInstance().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF,
                            Context.MODE_PRIVATE);
                    editor = preferences.edit();

                    String oldData = preferences.getString("in_app_notifications", "");
                    String newData = oldData.length() > 0 ? data.optString("message") + "\n" +
                            " " + "\n" + oldData : data.optString("message");

                    // The birthday flag and the history are saved together in one commit.
                    editor.putBoolean(AppConstants.IS_BIRTHDAY, true);
                    editor.putString("in_app_notifications", newData);
                    editor.commit();

                    broadcastNotification(profileUpdate, 10, 7);
                } else if (data.getString("category").equalsIgnoreCase("in_app_media_notification")) {

                    // Media notifications reuse AccountInfo: message as account name, mediaUrl as
                    // account number, url as branch. They broadcast with action 8 rather than 7.
                    AccountInfo accountInfo = new AccountInfo();
                    accountInfo.setAccountName(data.optString("message"));
                    accountInfo.setAccountNumber(data.optString("mediaUrl"));
                    accountInfo.setBranch(data.optString("url"));


                    preferences = PayMasterApplication.getInstance().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF,
                            Context.MODE_PRIVATE);
                    editor = preferences.edit();

                    String oldData = preferences.getString("in_app_notifications", "");
                    String newData = oldData.length() > 0 ? data.optString("message") + "\n" +
                            " " + "\n" + oldData : data.optString("message");
                    editor.putString("in_app_notifications", newData);
                    editor.commit();

                    broadcastNotification(accountInfo, 10, 8);
                } else if (data.getString("category").equalsIgnoreCase("in_app_notification_loan")) {
                    ProfileUpdate profileUpdate = new ProfileUpdate();
                    profileUpdate.setFirstName(data.optString("message"));

                    preferences = PayMasterApplication.getInstance().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF,
                            Context.MODE_PRIVATE);
                    editor = preferences.edit();

                    String oldData = preferences.getString("in_app_notifications", "");
                    String newData = oldData.length() > 0 ? data.optString("message") + "\n" +
                            " " + "\n" + oldData : data.optString("message");
                    editor.putString("in_app_notifications", newData);
                    editor.commit();

                    broadcastNotification(profileUpdate, 10, 7);
                    // The same object is sent twice: event 10 action 7 like other in-app messages,
                    // then event 9 action 9.
                    broadcastNotification(profileUpdate, 9, 9);
                }
            } catch (JSONException e) {
                // Only logged; the event is still completed below.
                e.printStackTrace();

            }
        }
        // Passing the notification back to complete lets OneSignal go on to display it; this also
        // runs for unhandled types.
        notificationReceivedResult.complete(notificationReceivedResult.getNotification());
    }
}
