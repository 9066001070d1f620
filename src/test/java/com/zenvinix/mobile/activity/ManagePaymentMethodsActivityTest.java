package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.jobs.SettingsFetchJob;
import backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The payment methods screen: saved cards listed, one made the default, one removed. */
@RunWith(RobolectricTestRunner.class)
public class ManagePaymentMethodsActivityTest {

    static JSONObject card(String id, String number, int defaultStatus) throws Exception {
        return new JSONObject().put("id", id).put("cardNumber", number).put("cardType", 1)
                .put("tokenType", 1).put("defaultStatus", defaultStatus);
    }

    /** The list row that shows the card ending in these digits. */
    static View row(RecyclerView list, String lastDigits) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (lastDigits.equals(((TextView) child.findViewById(R.id.paymentCardTv)).getText().toString())) return child;
        }
        throw new AssertionError("no card ending in " + lastDigits);
    }

    static void confirmDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void savedCardsAreListedOneMadeDefaultAndOneRemoved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub.User user = AppStart.backend().signIn(app, "0771230001");
        user.cards.add(card("501", "411111xxxxxx1111", 1));
        user.cards.add(card("502", "522222xxxxxx2222", 0));
        user.cards.add(card("503", "433333xxxxxx3333", 0));
        Activity shown = AppStart.settle(AppStart.start(new Intent(app, ManagePaymentMethodsActivity.class)));
        RecyclerView cards = shown.findViewById(R.id.rvManageCards);
        List<String> texts = AppStart.visibleTexts(shown);
        assertTrue(texts.toString(), texts.contains("1111") && texts.contains("2222") && texts.contains("3333"));

        row(cards, "2222").findViewById(R.id.viewForeground).performClick();
        confirmDialog();
        AppStart.settle(shown);
        assertEquals(0, user.cards.get(0).getInt("defaultStatus"));
        assertEquals(1, user.cards.get(1).getInt("defaultStatus"));

        row(cards, "3333").findViewById(R.id.llRemoveItem).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(shown.findViewById(R.id.rlDeleteCardMain).isShown());
        shown.findViewById(R.id.btnCardAlertConfirm).performClick();
        AppStart.settle(shown);
        assertEquals(2, user.cards.size());
        texts = AppStart.visibleTexts(shown);
        assertTrue(texts.toString(), texts.contains("1111") && texts.contains("2222") && !texts.contains("3333"));
    }

    @Test
    public void aLinkedAccountIsRemoved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub.User user = AppStart.backend().signIn(app, "0771230005");
        user.bankAccounts.add(new JSONObject().put("id", 6101).put("jpUserAccountId", "6101").put("state", "ACTIVE")
                .put("accountNumber", "0012345678").put("bankName", "Sampath Bank").put("defaultStatus", 1)
                .put("recordStatus", 1).put("justPayType", 2));
        Activity shown = AppStart.settle(AppStart.start(new Intent(app, ManagePaymentMethodsActivity.class)));
        assertTrue(AppStart.visibleTexts(shown).toString(), AppStart.visibleTexts(shown).contains("5678"));

        View account = AppStart.row(shown, R.id.myPaymentMethodRv);
        assertTrue(!AppStart.visibleTexts(account).contains(app.getString(R.string.control_open))); // nothing here opens a row
        account.findViewById(R.id.llRemoveItem).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(shown.findViewById(R.id.rlDeleteAccountMain).isShown());
        shown.findViewById(R.id.btnAccountAlertConfirm).performClick();
        AppStart.settle(shown);
        assertTrue(user.bankAccounts.isEmpty());
        assertTrue(AppStart.visibleTexts(shown).toString(), !AppStart.visibleTexts(shown).contains("5678"));
    }

    /** What the web view's browser does: fetches the page, or posts its form. */
    static String http(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Opens the add-card page from the payment methods screen, picks Visa/Master, consents, and
     * sends the card details on the 3-D Secure page; the page's last step (the app's callback URL)
     * goes to the web view's client, as the web view hands it on.
     */
    static Activity addCard(Application app, String number) throws Exception {
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        Activity shown = AppStart.settle(AppStart.start(new Intent(app, ManagePaymentMethodsActivity.class)));
        shown.findViewById(R.id.llAddNewCardMain).performClick();
        Activity threeDs = AppStart.settle(shown);
        threeDs.findViewById(R.id.rbVisaOrMaster).performClick();
        AppStart.settle(threeDs);
        threeDs.findViewById(R.id.checkbox).performClick();
        WebView web = threeDs.findViewById(R.id.webView);
        assertTrue(web.isShown());
        String page = http(shadowOf(web).getLastLoadedUrl(), null);
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(page);
        Matcher session = Pattern.compile("name=\"session\" value=\"([^\"]+)\"").matcher(page);
        assertTrue(page, action.find() && session.find());
        String done = http(action.group(1), "session=" + session.group(1) + "&cardNumber=" + number
                + "&expiry=12%2F29&cvv=123&cardType=2");
        Matcher next = Pattern.compile("url=([^\"]+)\"").matcher(done);
        assertTrue(done, next.find());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next.group(1));
        return AppStart.settle(threeDs);
    }

    @Test
    public void aCardIsAddedThroughThreeDSecure() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub.User user = AppStart.backend().signIn(app, "0771230002");
        Activity shown = addCard(app, "4111111111111111");
        assertTrue(shown instanceof PaymentResultActivity);
        assertEquals(1, user.cards.size());
        assertEquals("411111xxxxxx1111", user.cards.get(0).getString("cardNumber"));
        assertEquals(1, user.cards.get(0).getInt("defaultStatus"));
    }

    @Test
    public void aWrongCardNumberFailsTheVerification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub.User user = AppStart.backend().signIn(app, "0771230003");
        Activity shown = addCard(app, "4111111111111112");
        assertTrue(shown instanceof ThreeDSWebViewActivity);
        assertTrue(user.cards.isEmpty());
        List<String> texts = AppStart.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Your card could not be verified with 3-D Secure, so it was not added. Please try again."));
    }

    @Test
    public void aBankAccountIsAddedWithTheDefaultSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub.User[] user = new BackendStub.User[1];
        AddBankAccountCargillsActivityTest.backend(app, "0771230006", user);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        Activity shown = AppStart.start(new Intent(app, ManagePaymentMethodsActivity.class));
        PayMasterApplication.getInstance().getJobManager().addJobInBackground(new SettingsFetchJob("0771230006", "push-1", "429")); // as the splash does
        AppStart.settle(shown);
        shown.findViewById(R.id.llAddNewBankAccount).performClick();
        Activity add = AppStart.settle(shown);
        assertTrue(String.valueOf(add), add instanceof AddBankAccountCargillsActivity);
        ((android.widget.CompoundButton) add.findViewById(R.id.checkbox3)).setChecked(true); // the consent this screen asks of an account opened with extras
        AddBankAccountCargillsActivityTest.link(add, user[0], "0012345678", "Sampath Bank");
        assertEquals("ACTIVE", user[0].bankAccounts.get(0).getString("state"));
    }

    @Test
    public void withoutAScreenLockNoCardIsAdded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppStart.backend().signIn(app, "0771230004");
        Activity shown = AppStart.settle(AppStart.start(new Intent(app, ManagePaymentMethodsActivity.class)));
        shown.findViewById(R.id.llAddNewCardMain).performClick();
        assertEquals(shown, AppStart.settle(shown));
        List<String> texts = AppStart.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.device_security_is_mandatory)));
    }
}
