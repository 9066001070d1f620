package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.config.AppConstants;
import backend.BackendStub;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The history screen lists the signed-in user's stored transactions of the selected category. */
@RunWith(RobolectricTestRunner.class)
public class NewHistoryActivityTest {

    private static Activity history(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub backend = AppStart.backend();
        BackendStub.User user = backend.signIn(app, "0779876543");
        backend.historyCategories.clear();
        backend.historyCategories.add(new JSONObject().put("id", 1).put("nameEn", "Reloads")
                .put("transactionType", AppConstants.RELOAD_CODE));
        backend.historyCategories.add(new JSONObject().put("id", 2).put("nameEn", "Electricity bills")
                .put("transactionType", AppConstants.TRANSACTION_TYPE_ELECTRICITY));
        user.transactions.clear();
        user.transactions.add(new JSONObject().put("id", 7001).put("transactionType", AppConstants.RELOAD_CODE)
                .put("mobileOrAccountNumber", "0711111111").put("reloadOrUtilityPaymentAmountInPoints", 50000));
        user.transactions.add(new JSONObject().put("id", 7002).put("transactionType", AppConstants.TRANSACTION_TYPE_ELECTRICITY)
                .put("mobileOrAccountNumber", "4455667788").put("reloadOrUtilityPaymentAmountInPoints", 123450));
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
}
