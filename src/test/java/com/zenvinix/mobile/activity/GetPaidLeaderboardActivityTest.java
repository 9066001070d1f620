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

import backend.BackendStub;

import static org.junit.Assert.assertTrue;

/** The get paid leaderboard: the QR payments users made, summed by the merchant paid. */
@RunWith(RobolectricTestRunner.class)
public class GetPaidLeaderboardActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        BackendStub backend = AppStart.backend();
        BackendStub.User first = backend.addUser("0773170081"), second = backend.addUser("0773170082");
        BackendStub.User user = backend.signIn(app, "0773170035");
        user.name = "Sunil Stores";
        backend.recordPayment(first, null, 140, 2, "0773170035", 600000, 0);
        backend.recordPayment(second, null, 140, 2, "0773170035", 300000, 0);
        backend.recordPayment(second, null, 140, 2, "M-35001", 800000, 0);
    }

    @Test
    public void merchantsAreRankedByTheQrPaymentsTheyTook() throws Exception {
        Activity board = AppStart.settle(AppStart.start(new Intent(app, GetPaidLeaderboardActivity.class)));
        List<String> shown = AppStart.visibleTexts(board.findViewById(R.id.rvFundTransfers));

        int own = shown.indexOf("Sunil Stores"), other = shown.indexOf("M-35001");
        assertTrue(own >= 0 && other > own);
        assertTrue(shown.contains("0773170035"));
        assertTrue(shown.contains(app.getString(R.string.lkr) + " 9000.00"));
        assertTrue(shown.contains(app.getString(R.string.lkr) + " 8000.00"));
    }
}
