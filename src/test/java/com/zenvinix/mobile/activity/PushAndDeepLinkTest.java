package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.onesignal.OneSignal;
import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.config.AppConstants;
import app.dialog.InAppNotificationDialog;
import app.model.TransactionRecord2;
import backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Pushes through the push stand-in to the handlers the Application registers: a tapped push opens
 * the screen its screenType names once the user is signed in; a push on an open screen shows as its
 * banner, a media push as its dialog, each handled once. Deep
 * links: the data the splash screen's link session stored reaches the screen that consumes it.
 */
@RunWith(RobolectricTestRunner.class)
public class PushAndDeepLinkTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        return app.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
    }

    @After
    public void stopTheJobQueue() {
        PayMasterApplication.getInstance().getJobManager().stop();
    }

    /** Registers and signs in from the login screen with the code the stand-in issued (behind the splash checks). */
    private Activity signIn(BackendStub backend) {
        prefs().edit().putString(AppConstants.ALLOWED_TELCOS, "070,071,077").commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtMobile)).setText("771234567");
        login.findViewById(R.id.btnOk).performClick();
        Activity verify = AppStart.settle(login);
        String otp = backend.users.get("0771234567").otp;
        AppStart.enterCode(verify, otp);
        verify.findViewById(R.id.btnOk).performClick();
        return AppStart.settle(verify);
    }

    @Test
    public void aTappedPushOpensItsNotificationOnceSignedInAndMarksItRead() throws Exception {
        BackendStub backend = AppStart.backend();

        OneSignal.openNotification("Your bill is paid", new JSONObject().put("type", 10).put("category", "in_app_notification")
                .put("screenType", AppConstants.SCREEN_NOTIFICATION_DETAILS).put("id", "77")
                .put("title", "Bill paid").put("message", "Your bill is paid").put("createdDate", System.currentTimeMillis()));
        Activity shown = signIn(backend);

        assertEquals(NotificationDetailsActivity.class, shown.getClass());
        assertTrue(AppStart.visibleTexts(shown).contains("Bill paid"));
        assertTrue(backend.calls.toString(), backend.calls.contains("POST " + AppConstants.POST_NOTIFICATION_MARK_AS_READ + "77"));
        assertEquals("", prefs().getString("OPENED_NOTIFICATION", ""));
    }

    @Test
    public void aPushOnAnOpenScreenShowsItsBannerOrItsMediaDialogAndTheScreenStays() throws Exception {
        AppStart.backend().signIn(app, "0771234567");
        // The actions each push is broadcast with, in order.
        List<Integer> actions = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getIntExtra("action", 0));
            }
        }, new IntentFilter(AppConstants.NOTIFICATED_RECIEVED));
        // Each screen and whether its banner shows the push's title (else its message).
        Object[][] screens = {
                {new Intent(app, LoyaltyPointsActivity.class), false},
                {new Intent(app, NewTopUpActivity.class), true},
                {new Intent(app, InviteAndEarnActivity.class), false},
                // as the invite screen's QR code opens it
                {new Intent(app, InviteAndEarnQRActivity.class).putExtra("QR_LINK", "https://invite-links.example/invite/nimal_pay")
                        .putExtra("QR_TEXT", "Join me"), true},
                {new Intent(app, TopUpActivity.class), false},
                {new Intent(app, ServiceFeeMenuActivity.class), true},
                {new Intent(app, HistoryReceiptActivity.class).putExtra("DATA", new TransactionRecord2()), true},
                {new Intent(app, MoneyTransferCommonTermsActivity.class), false},
                {new Intent(app, PayLinkActivity.class), true},
        };
        for (Object[] row : screens) {
            Activity shown = AppStart.settle(AppStart.start((Intent) row[0]));
            String name = shown.getClass().getSimpleName();
            FragmentManager fragments = ((FragmentActivity) shown).getSupportFragmentManager();

            // An in-app notification and a celebration show as one banner, with no media dialog;
            // only the in-app notification enters the inbox (newest first), once.
            for (String category : new String[]{"in_app_notification", AppConstants.CELEBRATION}) {
                String title = "Title of " + category + " on " + name, message = "Message of " + category + " on " + name;
                actions.clear();
                OneSignal.receiveNotification(message, new JSONObject().put("type", 10).put("category", category)
                        .put("title", title).put("message", message));
                ShadowLooper.idleMainLooper();
                assertFalse(name, shown.isFinishing());
                boolean celebration = category.equals(AppConstants.CELEBRATION);
                assertEquals(name, celebration ? Arrays.asList(6, 7) : Arrays.asList(7), actions);
                assertEquals(name, 1, Collections.frequency(AppStart.visibleTexts(shown), (Boolean) row[1] ? title : message));
                assertEquals(name, celebration ? -1 : 0, prefs().getString("in_app_notifications", "").lastIndexOf(message));
                assertNull(name, fragments.findFragmentByTag("fragment_in_app_media"));
            }

            // A media push opens one dialog.
            actions.clear();
            OneSignal.receiveNotification("Reload bonus", new JSONObject().put("type", 10)
                    .put("category", "in_app_media_notification").put("message", "Reload bonus"));
            ShadowLooper.idleMainLooper();
            assertFalse(name, shown.isFinishing());
            assertEquals(name, Arrays.asList(8), actions);
            assertEquals(name, 1, fragments.getFragments().stream().filter(f -> f instanceof InAppNotificationDialog).count());
            DialogFragment dialog = (DialogFragment) fragments.findFragmentByTag("fragment_in_app_media");
            assertEquals(name, "Reload bonus", ((TextView) dialog.getView().findViewById(R.id.messageTv)).getText().toString());
        }
    }

    @Test
    public void aRequestToPayLinkShowsTheAmountAndPayeeOfTheRequestOnceSignedIn() throws Exception {
        BackendStub backend = AppStart.backend();
        BackendStub.User payee = backend.addUser("0773170097");
        payee.name = "Sunil Perera";
        payee.bankAccounts.clear();
        payee.bankAccounts.add(new JSONObject().put("id", 3002).put("state", "ACTIVE").put("accountNumber", "009876543097")
                .put("bankName", "Sampath Bank").put("bankCode", "7278").put("receiveMoneyEnabled", true));
        // As the pay link screen's request is kept at the stand-in.
        payee.extra.put("payRequests", new JSONArray().put(new JSONObject().put("id", 990001).put("amount", 2500)
                .put("payer", "0771234567").put("payee", payee.mobile).put("description", "Dinner")
                .put("accountNumber", "009876543097").put("createdDate", System.currentTimeMillis())));
        // As the splash screen's link session stores https://pay.app.link/rtp/pay?q=990001.
        prefs().edit().putString(AppConstants.PAYME_LKR_DEEPLINK_DATA, new JSONObject().put("requestId", "990001").toString()).commit();

        Activity shown = signIn(backend);

        assertEquals(NewFundTransferActivity.class, shown.getClass());
        assertTrue(backend.calls.toString(), backend.calls.contains("GET " + AppConstants.GET_RTP_REQUEST));
        List<String> texts = AppStart.visibleTexts(shown);
        assertTrue(texts.toString(), texts.contains("2500") && texts.contains("Sunil Perera") && texts.contains("077 317 0097"));
    }

    @Test
    public void anEwaRegisterLinkOpensTheRegistrationForItsCompanyOnceSignedIn() throws Exception {
        BackendStub backend = AppStart.backend();
        // As the splash screen's link session stores https://pay.app.link/ewa/register/42.
        prefs().edit().putString(AppConstants.EWA_DEEPLINK_DATA, new JSONObject().put("requestId", "42").toString()).commit();

        Activity shown = signIn(backend);

        assertEquals(EWARegisterActivity.class, shown.getClass());
        assertTrue(backend.calls.toString(), backend.calls.contains("GET /ewa/company/42"));
        assertEquals("", prefs().getString(AppConstants.EWA_DEEPLINK_DATA, ""));
    }

    @Test
    public void aTappedPushWithoutDataIsIgnored() throws Exception {
        AppStart.backend();
        assertTrue(OneSignal.openNotification("Good morning", null));
        assertEquals("", prefs().getString("OPENED_NOTIFICATION", ""));
    }
}
