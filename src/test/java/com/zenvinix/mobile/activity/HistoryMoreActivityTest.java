package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.NoCopyPaseEditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.List;

import app.config.AppConstants;
import backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The history types screen opens a type's transactions, narrowed by the number searched and the day picked. */
@RunWith(RobolectricTestRunner.class)
public class HistoryMoreActivityTest {

    private static long day(int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        c.set(2026, Calendar.MARCH, dayOfMonth, 12, 0, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void theBillsTypeListsEveryBillNarrowedBySearchAndDate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub.User user = AppStart.backend().signIn(app, "0779876543");
        user.transactions.clear();
        user.transactions.add(new JSONObject().put("id", 8001).put("transactionType", AppConstants.RELOAD_CODE)
                .put("mobileOrAccountNumber", "0711111111").put("createdDate", day(5)));
        user.transactions.add(new JSONObject().put("id", 8002).put("transactionType", AppConstants.TRANSACTION_TYPE_ELECTRICITY)
                .put("mobileOrAccountNumber", "4455667788").put("createdDate", day(5)));
        user.transactions.add(new JSONObject().put("id", 8003).put("transactionType", AppConstants.TRANSACTION_TYPE_WATER)
                .put("mobileOrAccountNumber", "9988776655").put("createdDate", day(7)));

        Activity more = AppStart.settle(AppStart.start(new Intent(app, HistoryMoreActivity.class)));
        assertTrue(AppStart.visibleTexts(more).contains(more.getString(R.string.bills)));
        RecyclerView types = more.findViewById(R.id.earningsRv);
        types.getChildAt(1).findViewById(R.id.llMore).performClick();
        HistoryForTypeActivity bills = (HistoryForTypeActivity) AppStart.settle(more);

        String electricity = "4455667788 (" + bills.getString(R.string.electricity) + ")";
        String water = "9988776655 (" + bills.getString(R.string.water) + ")";
        List<String> texts = AppStart.visibleTexts(bills);
        assertTrue(texts.toString(), texts.contains(bills.getString(R.string.bills)));
        assertTrue(texts.toString(), texts.contains(electricity) && texts.contains(water));
        assertFalse(texts.toString(), texts.contains("0711111111 (" + bills.getString(R.string.reload) + ")"));

        NoCopyPaseEditText search = bills.findViewById(R.id.etSearch);
        search.setText("9988");
        bills.findViewById(R.id.btnSearch).performClick();
        AppStart.settle(bills);
        RecyclerView list = bills.findViewById(R.id.earningsRv);
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(AppStart.visibleTexts(bills).contains(water));

        search.setText("");
        AppStart.settle(bills);
        bills.onDateSet(null, 2026, Calendar.MARCH, 5);
        AppStart.settle(bills);
        texts = AppStart.visibleTexts(bills);
        assertTrue(texts.toString(), texts.contains("2026/03/05") && texts.contains(electricity));
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void aSearchAfterTheNextPageLoadedListsTheBillFound() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub.User user = AppStart.backend().signIn(app, "0779876544");
        user.transactions.clear();
        for (int i = 0; i < 12; i++) {
            user.transactions.add(new JSONObject().put("id", 8100 + i).put("transactionType", AppConstants.TRANSACTION_TYPE_ELECTRICITY)
                    .put("mobileOrAccountNumber", String.format("44556677%02d", i)).put("createdDate", day(5)));
        }

        Activity more = AppStart.settle(AppStart.start(new Intent(app, HistoryMoreActivity.class)));
        RecyclerView types = more.findViewById(R.id.earningsRv);
        types.getChildAt(1).findViewById(R.id.llMore).performClick();
        HistoryForTypeActivity bills = (HistoryForTypeActivity) AppStart.settle(more);
        RecyclerView list = bills.findViewById(R.id.earningsRv);
        assertEquals(10, list.getAdapter().getItemCount());
        list.scrollBy(0, 100000);
        AppStart.settle(bills);
        assertEquals(12, list.getAdapter().getItemCount());

        ((NoCopyPaseEditText) bills.findViewById(R.id.etSearch)).setText("4455667703");
        bills.findViewById(R.id.btnSearch).performClick();
        AppStart.settle(bills);
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(AppStart.visibleTexts(bills).contains("4455667703 (" + bills.getString(R.string.electricity) + ")"));
    }
}
