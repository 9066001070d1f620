package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.config.AppConstants;
import backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** An influencer's commission from introduced friends: listed per friend, withdrawn, in the earnings history. */
@RunWith(RobolectricTestRunner.class)
public class InfluencerEarningsActivityTest {

    private static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return AppStart.visibleTexts(dialog.getWindow().getDecorView());
    }

    @Test
    public void friendsCommissionIsListedAndWithdrawn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub backend = AppStart.backend();
        backend.settings.put("influencer_commission_percentage", 5);
        backend.settings.put("minimum_withdrawal_amount", 20);
        BackendStub.User influencer = backend.signIn(app, "0771234594");
        BackendStub.User friend = backend.addUser("0771234595");
        friend.introducedBy = influencer.mobile;
        friend.transactions.add(new JSONObject().put("transactionType", AppConstants.RELOAD_CODE)
                .put("reloadOrUtilityPaymentAmountInPoints", 100000));

        Activity earnings = AppStart.settle(AppStart.start(new Intent(app, InfluencerEarningsActivity.class)));
        List<String> texts = AppStart.visibleTexts(earnings);
        assertTrue(texts.toString(), texts.contains("0771234595") && texts.contains("Rs 50.00"));

        Activity withdraw = AppStart.settle(AppStart.start(new Intent(app, InfluencerWithdrawalRequestActivity.class)));
        assertEquals("50.00", ((TextView) withdraw.findViewById(R.id.pointsTv)).getText().toString());
        EditText amount = withdraw.findViewById(R.id.amountEt);

        amount.setText("");
        withdraw.findViewById(R.id.withdrawBtn).performClick();
        assertEquals(app.getString(R.string.invalid_amount), String.valueOf(amount.getError()));

        amount.setText("10");
        withdraw.findViewById(R.id.withdrawBtn).performClick();
        AppStart.settle(withdraw);
        assertTrue(dialogTexts().contains(app.getString(R.string.minimum_withdrawal_amount)));

        amount.setText("30");
        withdraw.findViewById(R.id.withdrawBtn).performClick();
        AppStart.settle(withdraw);
        assertTrue(dialogTexts().contains(app.getString(R.string.request_submitted)));
        assertEquals(3000L, influencer.rewards.getLong("pendingWithdrawal"));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        AppStart.settle(withdraw);
        assertEquals("20.00", ((TextView) withdraw.findViewById(R.id.pointsTv)).getText().toString());

        // the withdrawal is paid out of the earnings history
        Activity history = AppStart.settle(AppStart.start(new Intent(app, HistoryActivity.class)));
        texts = AppStart.visibleTexts(history);
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.commission_withdrawal)) && texts.contains("LKR 30.00"));
    }

    @Test
    public void anAmountThatIsNoNumberIsRefusedOnWithdraw() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppStart.backend().signIn(app, "0771234589");
        Activity withdraw = AppStart.settle(AppStart.start(new Intent(app, InfluencerWithdrawalRequestActivity.class)));
        EditText amount = withdraw.findViewById(R.id.amountEt);

        amount.setText(".");
        withdraw.findViewById(R.id.withdrawBtn).performClick();
        assertEquals(app.getString(R.string.invalid_amount), String.valueOf(amount.getError()));
    }
}
