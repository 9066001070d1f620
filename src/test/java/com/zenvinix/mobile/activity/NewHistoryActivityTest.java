package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.config.AppConstants;
import backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The history screen lists the signed-in user's stored transactions of the selected category; search, pages, receipts. */
@RunWith(RobolectricTestRunner.class)
public class NewHistoryActivityTest {

    private BackendStub.User user;

    private Activity history(Intent intent) throws Exception {
        return history(intent, 0);
    }

    /** The history screen over two categories, a reload and an electricity bill, and more reloads. */
    private Activity history(Intent intent, int moreReloads) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub backend = AppStart.backend();
        user = backend.signIn(app, "0779876543");
        backend.historyCategories.clear();
        backend.historyCategories.add(new JSONObject().put("id", 1).put("nameEn", "Reloads")
                .put("transactionType", AppConstants.RELOAD_CODE));
        backend.historyCategories.add(new JSONObject().put("id", 2).put("nameEn", "Electricity bills")
                .put("transactionType", AppConstants.TRANSACTION_TYPE_ELECTRICITY));
        user.transactions.clear();
        user.transactions.add(new JSONObject().put("id", 7001).put("transactionType", AppConstants.RELOAD_CODE)
                .put("mobileOrAccountNumber", "0711111111").put("reloadOrUtilityPaymentAmountInPoints", 50000));
        user.transactions.add(new JSONObject().put("id", 7002).put("transactionType", AppConstants.TRANSACTION_TYPE_ELECTRICITY)
                .put("mobileOrAccountNumber", "4455667788").put("reloadOrUtilityPaymentAmountInPoints", 123450)
                .put("amountInPoints", -123450).put("convenienceFeeAmountInPoints", 2500));
        for (int i = 0; i < moreReloads; i++) {
            user.transactions.add(new JSONObject().put("id", 7100 + i).put("transactionType", AppConstants.RELOAD_CODE)
                    .put("mobileOrAccountNumber", "07220000" + (10 + i)).put("reloadOrUtilityPaymentAmountInPoints", 10000));
        }
        return AppStart.settle(AppStart.start(intent.setClass(app, NewHistoryActivity.class)));
    }

    @Test
    public void theFirstCategorysTransactionsAreListedAndOpenTheirReceipt() throws Exception {
        Activity shown = history(new Intent());
        List<String> texts = AppStart.visibleTexts(shown);
        assertTrue(texts.toString(), texts.contains("Reloads"));
        assertTrue(texts.toString(), texts.contains("0711111111 (" + shown.getString(R.string.reload) + ")"));
        assertFalse(texts.toString(), texts.contains("4455667788 (" + shown.getString(R.string.electricity) + ")"));

        RecyclerView list = shown.findViewById(R.id.earningsRv);
        list.getChildAt(0).findViewById(R.id.llClickableArea).performClick();
        Activity receipt = AppStart.settle(AppStart.start(shadowOf(shown).getNextStartedActivity()));
        assertTrue(receipt.getString(R.string.receipt_no, "7001"),
                AppStart.visibleTexts(receipt).contains(receipt.getString(R.string.receipt_no, "7001")));
    }

    @Test
    public void theRequestedTypeSelectsItsCategory() throws Exception {
        Activity shown = history(new Intent().putExtra("TYPE", AppConstants.TRANSACTION_TYPE_ELECTRICITY));
        List<String> texts = AppStart.visibleTexts(shown);
        assertTrue(texts.toString(), texts.contains("4455667788 (" + shown.getString(R.string.electricity) + ")"));
        assertFalse(texts.toString(), texts.contains("0711111111 (" + shown.getString(R.string.reload) + ")"));
    }

    @Test
    public void searchNarrowsTheListAndScrollingLoadsTheNextPage() throws Exception {
        NewHistoryActivity shown = (NewHistoryActivity) history(new Intent(), 11);
        RecyclerView list = shown.findViewById(R.id.earningsRv);
        assertEquals(10, list.getAdapter().getItemCount());
        list.scrollBy(0, 100000);
        AppStart.settle(shown);
        assertEquals(12, list.getAdapter().getItemCount());

        shown.findViewById(R.id.llSearchIcon).performClick();
        AutoCompleteTextView search = shown.findViewById(R.id.actvSearch);
        search.setText("0722000015");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppStart.settle(shown);
        List<String> texts = AppStart.visibleTexts(shown);
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(texts.toString(), texts.contains("0722000015 (" + shown.getString(R.string.reload) + ")"));

        search.setText("0799999999");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppStart.settle(shown);
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(AppStart.visibleTexts(shown).contains(shown.getString(R.string.history_no_transactions)));
    }

    @Test
    public void aCharityDonationRowNamesTheCharityInTheAppsLanguage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity previous = history(new Intent());
        AppStart.backend().historyCategories.add(new JSONObject().put("id", 6).put("nameEn", "Charities").put("transactionType", AppConstants.DONATION));
        user.transactions.add(new JSONObject().put("id", 7301).put("transactionType", AppConstants.DONATION).put("mobileOrAccountNumber", "CH-9")
                .put("amountInPoints", -50000).put("charityNameEn", "Hope Trust").put("charityNameSi", "Hope Trust (Si)"));
        previous.finish();
        previous.startActivity(new Intent(app, NewHistoryActivity.class).putExtra("TYPE", AppConstants.DONATION));
        Activity shown = AppStart.settle(previous);
        assertEquals("Hope Trust", ((TextView) AppStart.row(shown, R.id.earningsRv).findViewById(R.id.tvToNumber)).getText().toString());
    }

    @Test
    public void aRewardsAndADonationReceiptNameTheirType() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity previous = history(new Intent());
        AppStart.backend().historyCategories.add(new JSONObject().put("id", 3).put("nameEn", "Rewards")
                .put("transactionType", AppConstants.TRANSACTION_TYPE_DAILY_REWARD));
        AppStart.backend().historyCategories.add(new JSONObject().put("id", 4).put("nameEn", "Donations").put("transactionType", -2001));
        user.transactions.add(new JSONObject().put("id", 7201).put("transactionType", AppConstants.TRANSACTION_TYPE_DAILY_REWARD)
                .put("mobileOrAccountNumber", "0729384756").put("amountInPoints", 500));
        user.transactions.add(new JSONObject().put("id", 7202).put("transactionType", -2001)
                .put("mobileOrAccountNumber", "CH-7").put("amountInPoints", -100000));
        AppStart.backend().historyCategories.add(new JSONObject().put("id", 5).put("nameEn", "Transfers")
                .put("transactionType", AppConstants.PAYMASTER_TRANSFER_SENT));
        user.transactions.add(new JSONObject().put("id", 7203).put("transactionType", AppConstants.PAYMASTER_TRANSFER_SENT)
                .put("mobileOrAccountNumber", "0712223344").put("amountInPoints", -30000));
        String[][] receipts = {{"" + AppConstants.TRANSACTION_TYPE_DAILY_REWARD, app.getString(R.string.daily_rewards), app.getString(R.string.daily_rewards) + " (0729384756)"},
                {"-2001", "Points Spent", "Points Spent (CH-7)"}, {"227", "Points Spent", "Points Spent (0712223344)"}};
        for (String[] expected : receipts) {
            // Each screen is opened from the one shown before, which finishes then: a stopped history
            // screen still takes the categories and pages that the next one asks for.
            previous.finish();
            previous.startActivity(new Intent(app, NewHistoryActivity.class).putExtra("TYPE", Integer.parseInt(expected[0])));
            Activity shown = AppStart.settle(previous);
            assertEquals(expected[1], ((TextView) AppStart.row(shown, R.id.earningsRv).findViewById(R.id.tvToNumber)).getText().toString());
            shown.finish();
            AppStart.row(shown, R.id.earningsRv).findViewById(R.id.llClickableArea).performClick();
            previous = AppStart.settle(shown);
            AppStart.assertShows(previous, expected[2]);
        }
    }

    @Test
    public void aBillsReceiptNamesItsTypeAndDownloadsAsPdf() throws Exception {
        Activity shown = history(new Intent().putExtra("TYPE", AppConstants.TRANSACTION_TYPE_ELECTRICITY));
        RecyclerView list = shown.findViewById(R.id.earningsRv);
        list.getChildAt(0).findViewById(R.id.llClickableArea).performClick();
        Activity receipt = AppStart.settle(AppStart.start(shadowOf(shown).getNextStartedActivity()));
        List<String> texts = AppStart.visibleTexts(receipt);
        assertTrue(texts.toString(), texts.contains(receipt.getString(R.string.electricity) + " (4455667788)"));
        assertTrue(texts.toString(), texts.contains(receipt.getString(R.string.lkr) + " 1,259.50"));

        receipt.findViewById(R.id.llDownload).performClick();
        Intent viewer = await(receipt);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        File[] saved = NewHistoryActivity.getDownloadsDirectory().listFiles((d, n) -> n.startsWith("4455667788_"));
        assertEquals(1, saved.length);
        String pdf = new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf, pdf.startsWith("%PDF") && pdf.contains("(Receipt no. 7002)") && pdf.contains("(Total: LKR 1259.50)"));

        user.transactions.clear();
        receipt.findViewById(R.id.llDownload).performClick();
        String error = receipt.getString(R.string.error_saving_pdf);
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && !AppStart.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(error);
             Thread.sleep(50)) {
            ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        }
        assertTrue(AppStart.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(error));
    }

    /** The latest payment of that type reads as paid with method in its history row and its receipt. */
    static void assertPaidWith(int type, String method) throws Exception {
        JSONObject category = new JSONObject().put("id", 90).put("nameEn", "Payments").put("transactionType", type);
        AppStart.backend().historyCategories.add(category);
        Activity history = AppStart.settle(AppStart.start(new Intent(RuntimeEnvironment.getApplication(), NewHistoryActivity.class).putExtra("TYPE", type)));
        AppStart.backend().historyCategories.remove(category);
        View row = AppStart.row(history, R.id.earningsRv);
        assertEquals(method, ((TextView) row.findViewById(R.id.tvPaymentOption)).getText().toString());
        row.findViewById(R.id.llClickableArea).performClick();
        AppStart.assertShows(AppStart.settle(AppStart.start(shadowOf(history).getNextStartedActivity())), method);
    }

    /** Runs the main looper until the screen starts an activity (the download runs on its own thread). */
    private static Intent await(Activity activity) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
        }
        throw new AssertionError("nothing started");
    }

    @Test
    public void aSearchUnderATypeWithoutACategoryKeepsTheScreen() throws Exception {
        Activity shown = history(new Intent().putExtra("TYPE", AppConstants.TRANSACTION_TYPE_DAILY_REWARD));
        shown.findViewById(R.id.llSearchIcon).performClick();
        AutoCompleteTextView search = shown.findViewById(R.id.actvSearch);
        search.setText("0711111111");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppStart.settle(shown);
        assertFalse(shown.isFinishing());
        assertTrue(AppStart.visibleTexts(shown).contains("Reloads"));
    }
}
