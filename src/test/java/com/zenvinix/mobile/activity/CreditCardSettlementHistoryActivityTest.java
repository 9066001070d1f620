package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.model.LabeledCode;
import backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The user's credit card settlements, listed apart from the rest of the history. */
@RunWith(RobolectricTestRunner.class)
public class CreditCardSettlementHistoryActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        BackendStub backend = AppStart.backend();
        BackendStub.User user = backend.signIn(app, "0773170134");
        user.transactions.clear();
        backend.recordPayment(user, null, 120, 2, "8001234534", 150000, 3000);
        backend.recordPayment(user, null, 152, 2, "4111111111111111", 250000, 3000);
    }

    @Test
    public void onlyTheCardSettlementsAreListed() throws Exception {
        Intent intent = new Intent(app, CreditCardSettlementHistoryActivity.class)
                .putExtra("DATA", new LabeledCode("Card settlements", 0, 152));
        Activity history = AppStart.settle(AppStart.start(intent));
        List<String> shown = AppStart.visibleTexts(history.findViewById(R.id.earningsRv));

        assertEquals("Card settlements", ((android.widget.TextView) history.findViewById(R.id.title_tv)).getText().toString());
        assertTrue(String.valueOf(shown), shown.stream().anyMatch(t -> t.contains("4111111111111111")));
        assertFalse(shown.stream().anyMatch(t -> t.contains("8001234534")));
    }
}
