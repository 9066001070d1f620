package com.zenvinix.mobile.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import app.adapters.MoneyReceiveHistoryAdapter;
import app.config.AppConstants;
import app.config.CryptoUtils;
import app.model.TransferRequest;
import backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The money a user received into a linked account, its history, and its sender told that it arrived or reminded. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveMoneyActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStub.User user;

    @Before
    public void signIn() throws Exception {
        BackendStub backend = AppStart.backend();
        user = backend.signIn(app, "0773170031");
        user.bankAccounts.clear();
        user.bankAccounts.add(new JSONObject().put("id", 3101).put("state", "ACTIVE").put("accountNumber", "009876543210")
                .put("bankName", "Sampath Bank").put("bankCode", "7278").put("defaultStatus", 1).put("recordStatus", 2)
                .put("receiveMoneyEnabled", true).put("receiveMoneyDisplayName", "Sunil Stores"));
        user.extra.put("receivedMoney", new JSONArray().put(new JSONObject().put("id", 3102).put("createdDateTimestamp", 1766000000000L)
                .put("amount", 2000).put("mobileNumber", "0773170099").put("description", "Lunch").put("reference", "R3102")
                .put("notifiedSender", 0).put("reminderSent", 0))
                .put(new JSONObject().put("id", 3103).put("createdDateTimestamp", 1765000000000L).put("amount", 700)
                        .put("mobileNumber", "0773170097").put("description", "Books").put("reference", "R3103")
                        .put("notifiedSender", 0).put("reminderSent", 0)));
    }

    @Test
    public void theSenderOfMoneyReceivedIsNotified() throws Exception {
        FragmentActivity screen = (FragmentActivity) AppStart.settle(AppStart.start(new Intent(app, ReceiveMoneyActivity.class)));
        List<String> shown = AppStart.visibleTexts(screen);
        assertTrue(shown.contains("****3210"));
        assertTrue(shown.contains("Sunil Stores"));
        assertTrue(shown.contains("0773170099"));
        assertTrue(shown.contains("Lunch"));
        assertEquals(View.GONE, screen.findViewById(R.id.btnAddBankAccount).getVisibility());
        RecyclerView rows = screen.findViewById(R.id.rvHistory);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        View more = rows.findViewHolderForAdapterPosition(rows.getAdapter().getItemCount() - 1).itemView;
        assertTrue(more.findViewById(R.id.rlMore).isShown());
        assertFalse(more.findViewById(R.id.btnNotifyMoneyReceived).isShown());

        screen.findViewById(R.id.rvHistory).findViewById(R.id.btnNotifyMoneyReceived).performClick();
        AppStart.settle(screen);
        DialogFragment popup = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("app_popup");
        assertTrue(AppStart.visibleTexts(popup.getDialog().getWindow().getDecorView()).contains(app.getString(R.string.user_has_been_notified)));
        assertEquals(1, user.extra.getJSONArray("receivedMoney").getJSONObject(0).getInt("notifiedSender"));
    }

    /** The notes of the money received the history lists. */
    private static String descriptions(Activity history) {
        List<String> notes = new java.util.ArrayList<>();
        RecyclerView list = history.findViewById(R.id.earningsRv);
        for (TransferRequest received : ((MoneyReceiveHistoryAdapter) list.getAdapter()).getItems()) notes.add(received.getDescription());
        return notes.toString();
    }

    @Test
    public void theHistorySearchedBySenderRemindsThatSender() throws Exception {
        Activity screen = AppStart.settle(AppStart.start(new Intent(app, ReceiveMoneyActivity.class)));
        RecyclerView rows = screen.findViewById(R.id.rvHistory);
        rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.rlMore).performClick();
        FragmentActivity history = (FragmentActivity) AppStart.settle(screen);
        assertEquals(ReceiveMoneyHistoryActivity.class, history.getClass());
        assertEquals("[Lunch, Books]", descriptions(history));
        assertFalse(history.findViewById(R.id.btnExport).isShown());

        ((EditText) history.findViewById(R.id.etSearch)).setText("0773170099");
        history.findViewById(R.id.btnSearch).performClick();
        AppStart.settle(history);
        assertEquals("[Lunch]", descriptions(history));

        history.findViewById(R.id.earningsRv).findViewById(R.id.btnSetReminder).performClick();
        AppStart.settle(history);
        DialogFragment popup = (DialogFragment) history.getSupportFragmentManager().findFragmentByTag("app_popup");
        assertTrue(AppStart.visibleTexts(popup.getDialog().getWindow().getDecorView()).contains(app.getString(R.string.user_has_been_notified)));
        assertEquals(1, user.extra.getJSONArray("receivedMoney").getJSONObject(0).getInt("reminderSent"));
        assertEquals(0, user.extra.getJSONArray("receivedMoney").getJSONObject(1).getInt("reminderSent"));
    }

    @Test
    public void theExportOfADateRangeHoldsEveryTransferInItNotOnlyTheFirstPage() throws Exception {
        JSONArray received = user.extra.getJSONArray("receivedMoney");
        for (int i = 0; i < 10; i++) received.put(new JSONObject().put("id", 3110 + i).put("createdDateTimestamp", 1765500000000L + i * 60000L)
                .put("amount", 100 + i).put("mobileNumber", "077317010" + i).put("description", "Rent " + i).put("reference", "R" + (3110 + i))
                .put("notifiedSender", 0).put("reminderSent", 0));
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File csv = new File(CryptoUtils.getDownloadDirectory(), "ReceiveMoneyHistory_2025-12-01_2025-12-31.csv");
        csv.getParentFile().mkdirs();
        ReceiveMoneyHistoryActivity history = (ReceiveMoneyHistoryActivity) AppStart.settle(AppStart.start(new Intent(app, ReceiveMoneyHistoryActivity.class)));
        history.findViewById(R.id.llDatePicker).performClick();
        history.onDateSet(null, 2025, Calendar.DECEMBER, 1);
        history.findViewById(R.id.llToDatePicker).performClick();
        history.onDateSet(null, 2025, Calendar.DECEMBER, 31);
        AppStart.settle(history);
        assertEquals(10, ((MoneyReceiveHistoryAdapter) ((RecyclerView) history.findViewById(R.id.earningsRv)).getAdapter()).getItems().size());

        history.findViewById(R.id.btnExport).performClick();
        AppStart.settle(history);
        List<String> rows = Files.readAllLines(csv.toPath());
        assertEquals(rows.toString(), 13, rows.size());
    }

    @Test
    public void theAccountWhoseDeleteIsTappedIsTheOneRemoved() throws Exception {
        user.bankAccounts.get(0).put("jpUserAccountId", "3101");
        user.bankAccounts.add(new JSONObject().put("id", 3104).put("jpUserAccountId", "3104").put("state", "ACTIVE")
                .put("accountNumber", "009876549876").put("bankName", "Sampath Bank").put("bankCode", "7278").put("defaultStatus", 0)
                .put("recordStatus", 2).put("receiveMoneyEnabled", true).put("receiveMoneyDisplayName", "Sunil Home"));
        FragmentActivity screen = (FragmentActivity) AppStart.settle(AppStart.start(new Intent(app, ReceiveMoneyActivity.class)));
        View second = (View) AppStart.find(screen.findViewById(R.id.rvBankAccount), "Sunil Home").getParent();
        while (second.findViewById(R.id.llDelete) == null) second = (View) second.getParent();
        second.findViewById(R.id.llDelete).performClick();
        AppStart.settle(screen);
        DialogFragment popup = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("app_popup");
        popup.getDialog().findViewById(R.id.btn3).performClick();
        AppStart.settle(screen);

        assertEquals(1, user.bankAccounts.size());
        assertEquals(3101, user.bankAccounts.get(0).getInt("id"));
    }

    @Test
    public void anInviteWithAPercentEncodedLinkIsShared() throws Exception {
        app.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, 0).edit()
                .putString("user_share_link", "https://zenvinix.page.link/join%2F0773170031").commit();
        Activity screen = AppStart.settle(AppStart.start(new Intent(app, ReceiveMoneyActivity.class)));
        screen.findViewById(R.id.rvBankAccount).findViewById(R.id.llShare).performClick();

        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT), shared.getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("Join: https://zenvinix.page.link/join%2F0773170031"));
    }
}
