package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import backend.BackendStub;
import backend.ForeignTransferEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A request to be paid into the user's receiving account (LKR or a USD pay link), sent from the pay link screen. */
@RunWith(RobolectricTestRunner.class)
public class PayLinkActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStub.User user, payer;
    private Activity screen;

    @Before
    public void signIn() throws Exception {
        BackendStub backend = AppStart.backend();
        payer = backend.addUser("0773170098");
        user = backend.signIn(app, "0773170030");
        user.extra.remove("payRequests");
        user.bankAccounts.clear();
        user.bankAccounts.add(new JSONObject().put("id", 3001).put("state", "ACTIVE").put("accountNumber", "009876543030")
                .put("bankName", "Sampath Bank").put("bankCode", "7278").put("defaultStatus", 1).put("recordStatus", 2)
                .put("justPayType", 2).put("receiveMoneyEnabled", true));
        user.bankAccounts.add(new JSONObject(user.bankAccounts.get(0).toString()).put("id", 3002).put("accountNumber", "001122334455"));
        screen = AppStart.settle(AppStart.start(new Intent(app, PayLinkActivity.class)));
    }

    private void type(int field, String text) {
        EditText edit = ((TextInputLayout) screen.findViewById(field)).getEditText();
        edit.setText(text);
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void aPayRequestGoesToThePayerForTheReceivingAccount() throws Exception {
        type(R.id.tilEtMobileNumber, "0773170098");
        type(R.id.tilEtDescription, "Dinner");
        ((CheckBox) screen.findViewById(R.id.checkbox)).setChecked(true);
        type(R.id.tilEtAmount, "1500");
        AppStart.row(screen, R.id.rvManageAccounts);
        View second = ((android.view.ViewGroup) screen.findViewById(R.id.rvManageAccounts)).getChildAt(1);
        assertEquals(1, java.util.Collections.frequency(AppStart.visibleTexts(second), app.getString(R.string.control_open)));
        ((View) AppStart.find(second, app.getString(R.string.control_open)).getParent()).performClick(); // picks the second account
        assertTrue(screen.findViewById(R.id.btnInvite).isEnabled());
        assertEquals(app.getString(R.string.submit), ((TextView) screen.findViewById(R.id.btnInvite)).getText().toString());

        screen.findViewById(R.id.btnInvite).performClick();
        AppStart.settle(screen);
        assertEquals(app.getString(R.string.successfully_sent_a_pay_request), ShadowToast.getTextOfLatestToast());
        JSONObject request = payer.extra.getJSONArray("payRequestsReceived").getJSONObject(0);
        assertEquals(1500, request.getDouble("amount"), 0.001);
        assertEquals("0773170030", request.getString("payee"));
        assertEquals("001122334455", request.getString("accountNumber"));
        assertEquals("Dinner", request.getString("description"));
        assertEquals("", ((TextInputLayout) screen.findViewById(R.id.tilEtAmount)).getEditText().getText().toString());
    }

    @Test
    public void aUsdPayLinkIsMadeWithANewPersonalLinkSharedAndShownAsQr() throws Exception {
        user.extra.remove("personalizedCode");
        ((RadioButton) screen.findViewById(R.id.rbUSD)).setChecked(true);
        AppStart.settle(screen);
        type(R.id.tilEtName, "sunil" + System.nanoTime() % 100000);
        type(R.id.tilEtDescription, "Tuition");
        type(R.id.tilEtAmount, "100");
        AppStart.settle(screen);
        assertEquals("USD 5.00", ((TextView) screen.findViewById(R.id.etFee)).getText().toString());
        assertEquals("I agree to the fee above for receiving this payment in USD.",
                ((CheckBox) screen.findViewById(R.id.checkbox)).getText().toString());
        ((CheckBox) screen.findViewById(R.id.checkbox)).setChecked(true);

        screen.findViewById(R.id.btnInvite).performClick();
        Intent chooser = null;
        for (long end = System.currentTimeMillis() + 15000; chooser == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
            chooser = shadowOf(screen).getNextStartedActivity();
        }
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        String id = shared.substring(shared.indexOf("?q=") + 3);
        assertTrue(shared, shared.startsWith("https://links.example/sm2_sl/pay/" + user.extra.getString("personalizedCode")));
        JSONObject request = ForeignTransferEndpoints.REQUESTS.get(id);
        assertEquals(100, request.getDouble("amount"), 0.001);
        assertEquals("009876543030", request.getJSONObject("account").getString("accountNumber"));

        screen.findViewById(R.id.ivQR).performClick();
        Activity qr = AppStart.settle(screen);
        assertEquals(InviteAndEarnQRActivity.class, qr.getClass());
        assertEquals(shared.substring(0, shared.indexOf("?q=") + 3) + java.net.URLEncoder.encode(
                new JSONObject().put("requestId", id).toString(), "utf-8"), qr.getIntent().getStringExtra("QR_LINK"));
        assertNotNull(((android.widget.ImageView) qr.findViewById(R.id.ivQRCode)).getDrawable());
    }

    @Test
    public void anAmountUnderTheMinimumIsRefusedWithTheCodesMessage() throws Exception {
        type(R.id.tilEtMobileNumber, "0773170098");
        type(R.id.tilEtDescription, "Dinner");
        ((CheckBox) screen.findViewById(R.id.checkbox)).setChecked(true);
        type(R.id.tilEtAmount, "20");

        assertFalse(screen.findViewById(R.id.btnInvite).isEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llError1).getVisibility());
        assertTrue(AppStart.visibleTexts(screen).contains(String.format(app.getString(R.string.fmt_min_total_amount_is),
                app.getString(R.string.lkr), "50")));
        assertFalse(user.extra.has("payRequests"));
    }
}
