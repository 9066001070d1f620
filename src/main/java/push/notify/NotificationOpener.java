/*
 * Opens the screen that matches an opened notification's screen type. route gets an editor from
 * the given preferences and passes it to startTargetActivity. That method first clears the stored
 * "OPENED_NOTIFICATION" entry, then posts the choice of screen and the launch to the main thread.
 * Each branch of the screen-type chain picks a target activity and its extras. The details screen
 * and any unmatched type launch NotificationDetailsActivity with the notification under "DATA" and
 * return early; every other branch falls through to a shared tail that adds "fromSplash" and
 * starts the activity.
 */
package push.notify;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.zenvinix.mobile.activity.AllLoansActivity;
import com.zenvinix.mobile.activity.ApplyForInAppLoanActivity;
import com.zenvinix.mobile.activity.CampaignDetailsActivity;
import com.zenvinix.mobile.activity.CampaignJoinRequestsActivity;
import com.zenvinix.mobile.activity.ClassifiedsLandingScreenActivity;
import com.zenvinix.mobile.activity.ForeignFundTransferLandingActivity;
import com.zenvinix.mobile.activity.InviteAndEarnActivity;
import com.zenvinix.mobile.activity.ManagePaymentMethodsActivity;
import com.zenvinix.mobile.activity.NewBillPaymentActivity;
import com.zenvinix.mobile.activity.NewFundTransferActivity;
import com.zenvinix.mobile.activity.NewHistoryActivity;
import com.zenvinix.mobile.activity.NewTopUpActivity;
import com.zenvinix.mobile.activity.NotificationDetailsActivity;
import com.zenvinix.mobile.activity.PayLinkActivity;
import com.zenvinix.mobile.activity.pharmacy.MSRPharmacistDetailsActivity;
import com.zenvinix.mobile.activity.pharmacy.MedicineSearchRequestResultDetailsActivity;

import app.config.AppConstants;
import app.model.Notification;

public class NotificationOpener {

    /**
     * Needs a non-null data, because the posted Runnable dereferences it on every branch.
     */
    private static void startTargetActivity(final Context context, final Notification data, SharedPreferences.Editor prefsEditor, final boolean fromSplash) {
        // commit() writes synchronously, so the stored entry is already gone before the Runnable
        // below runs.
        prefsEditor.remove("OPENED_NOTIFICATION");
        prefsEditor.commit();

        // Posting to the main looper lets route be called from any thread. The activity starts on
        // a later main-thread turn, after route has returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Every branch assigns intent, so it is never null when the shared tail uses it.
                Intent intent = null;
                // The comparisons run top to bottom and the first match wins. If two constants
                // shared a value, the earlier branch would take it.
                if (data.getScreenType() == AppConstants.SCREEN_NOTIFICATION_DETAILS) {
                    intent = new Intent(context, NotificationDetailsActivity.class);
                    intent.putExtra("DATA", data);
                    intent.putExtra("fromSplash", fromSplash);
                    context.startActivity(intent);
                    // Returns here because fromSplash is already set, which skips the shared tail.
                    return;
                } else if (data.getScreenType() == AppConstants.SCREEN_LOANS) {
                    intent = new Intent(context, AllLoansActivity.class);
                    // CLEAR_TOP clears any activities above an existing AllLoansActivity in the
                    // task instead of stacking another copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                } else if (data.getScreenType() == AppConstants.SCREEN_LOANS_SECONDARY) {
                    intent = new Intent(context, AllLoansActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                } else if (data.getScreenType() == AppConstants.SCREEN_HISTORY) {
                    intent = new Intent(context, NewHistoryActivity.class);
                    // History screens get a TYPE extra: 4 here and for SCREEN_HISTORY_SECONDARY, 3
                    // for SCREEN_HISTORY_OTHER_TYPE.
                    intent.putExtra("TYPE", 4);
                } else if (data.getScreenType() == AppConstants.SCREEN_PAY_LINK) {
                    // Carries no extra besides fromSplash, which the shared tail adds.
                    intent = new Intent(context, PayLinkActivity.class);
                } else if (data.getScreenType() == AppConstants.SCREEN_INVITE_AND_EARN) {
                    intent = new Intent(context, InviteAndEarnActivity.class);
                } else if (data.getScreenType() == AppConstants.SCREEN_HISTORY_SECONDARY) {
                    intent = new Intent(context, NewHistoryActivity.class);
                    intent.putExtra("TYPE", 4);
                } else if (data.getScreenType() == AppConstants.SCREEN_HISTORY_OTHER_TYPE) {
                    intent = new Intent(context, NewHistoryActivity.class);
                    intent.putExtra("TYPE", 3);
                } else if (data.getScreenType() == AppConstants.SCREEN_PHARMACIST_DETAILS) {
                    intent = new Intent(context, MSRPharmacistDetailsActivity.class);
                    // From here on, branches pass the whole notification under
                    // "NOTIFICATION_DATA", a different key from the "DATA" key used for
                    // NotificationDetailsActivity.
                    intent.putExtra("NOTIFICATION_DATA", data);
                } else if (data.getScreenType() == AppConstants.SCREEN_MEDICINE_SEARCH_RESULT) {
                    intent = new Intent(context, MedicineSearchRequestResultDetailsActivity.class);
                    intent.putExtra("NOTIFICATION_DATA", data);
                } else if (data.getScreenType() == AppConstants.SCREEN_CAMPAIGN_JOIN_REQUESTS) {
                    intent = new Intent(context, CampaignJoinRequestsActivity.class);
                    intent.putExtra("NOTIFICATION_DATA", data);
                } else if (data.getScreenType() == AppConstants.SCREEN_CAMPAIGN_DETAILS) {
                    intent = new Intent(context, CampaignDetailsActivity.class);
                    intent.putExtra("NOTIFICATION_DATA", data);
                } else if (data.getScreenType() == AppConstants.SCREEN_CLASSIFIEDS) {
                    intent = new Intent(context, ClassifiedsLandingScreenActivity.class);
                    intent.putExtra("NOTIFICATION_DATA", data);
                } else if (data.getScreenType() == AppConstants.SCREEN_FOREIGN_FUND_TRANSFER) {
                    intent = new Intent(context, ForeignFundTransferLandingActivity.class);
                    intent.putExtra("NOTIFICATION_DATA", data);
                } else if (data.getScreenType() == AppConstants.SCREEN_FUND_TRANSFER) {
                    intent = new Intent(context, NewFundTransferActivity.class);
                    intent.putExtra("NOTIFICATION_DATA", data);
                } else if (data.getScreenType() == AppConstants.SCREEN_TOP_UP) {
                    intent = new Intent(context, NewTopUpActivity.class);
                    intent.putExtra("NOTIFICATION_DATA", data);
                } else if (data.getScreenType() == AppConstants.SCREEN_BILL_PAYMENT) {
                    intent = new Intent(context, NewBillPaymentActivity.class);
                    intent.putExtra("NOTIFICATION_DATA", data);
                } else if (data.getScreenType() == AppConstants.SCREEN_IN_APP_LOAN) {
                    intent = new Intent(context, ApplyForInAppLoanActivity.class);
                    intent.putExtra("NOTIFICATION_DATA", data);
                } else if (data.getScreenType() == AppConstants.SCREEN_PAYMENT_METHODS) {
                    intent = new Intent(context, ManagePaymentMethodsActivity.class);
                    intent.putExtra("NOTIFICATION_DATA", data);
                } else {
                    intent = new Intent(context, NotificationDetailsActivity.class);
                    intent.putExtra("DATA", data);
                    intent.putExtra("fromSplash", fromSplash);
                    context.startActivity(intent);
                    return;
                }
                // Shared tail for every branch that did not return early.
                intent.putExtra("fromSplash", fromSplash);
                context.startActivity(intent);
            }
        });
    }

    /**
     * prefs should be the store that holds "OPENED_NOTIFICATION", since only that entry is removed
     * before the launch.
     */
    public static void route(Context context, Notification data, SharedPreferences prefs, boolean fromSplash) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        startTargetActivity(context, data, prefsEditor, fromSplash);
    }
}
