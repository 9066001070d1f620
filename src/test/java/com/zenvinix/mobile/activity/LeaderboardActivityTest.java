package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.birbit.android.jobqueue.JobManager;
import com.zenvinix.mobile.AppStart;
import com.zenvinix.mobile.PayMasterApplication;
import com.zenvinix.mobile.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import app.config.AppConstants;
import backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The leaderboard ranks this week's payers of each category from the stored transactions. */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardActivityTest {

    @Test
    public void thisWeeksPayersAreRankedPerCategory() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub backend = AppStart.backend();
        BackendStub.User me = backend.signIn(app, "0771234591");
        me.name = "Ruwan Leader";
        BackendStub.User other = backend.addUser("0771234592");
        other.name = "Saman Second";
        long now = System.currentTimeMillis();
        me.transactions.add(new JSONObject().put("transactionType", AppConstants.RELOAD_CODE)
                .put("reloadOrUtilityPaymentAmountInPoints", 123400).put("createdDate", now));
        other.transactions.add(new JSONObject().put("transactionType", AppConstants.TRANSACTION_TYPE_ELECTRICITY)
                .put("reloadOrUtilityPaymentAmountInPoints", 98700).put("createdDate", now));

        Activity board = AppStart.settle(AppStart.start(new Intent(app, LeaderboardActivity.class)));
        List<String> texts = AppStart.visibleTexts(board);
        assertTrue(texts.toString(), texts.contains("Ruwan Leader") && texts.contains("LKR 1234.0"));
        assertFalse(texts.toString(), texts.contains("Saman Second"));
        List<String> tabs = Arrays.asList("Reload", "Electricity", "Water", "Telephone");
        assertEquals(texts.toString(), tabs, texts.stream().filter(tabs::contains).collect(Collectors.toList()));

        board.findViewById(R.id.elec_btn).performClick();
        AppStart.settle(board);
        texts = AppStart.visibleTexts(board);
        assertTrue(texts.toString(), texts.contains("Saman Second") && texts.contains("LKR 987.0"));
        assertFalse(texts.toString(), texts.contains("Ruwan Leader"));
    }

    @Test
    public void theLeaderboardLoadedWhileInTheBackgroundIsShownOnReturn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub backend = AppStart.backend();
        BackendStub.User me = backend.signIn(app, "0771234578");
        me.transactions.add(new JSONObject().put("transactionType", AppConstants.RELOAD_CODE)
                .put("reloadOrUtilityPaymentAmountInPoints", 55500).put("createdDate", System.currentTimeMillis()));

        JobManager jobs = PayMasterApplication.getInstance().getJobManager();
        jobs.stop();
        ActivityController<LeaderboardActivity> board = Robolectric.buildActivity(LeaderboardActivity.class, new Intent(app, LeaderboardActivity.class)).setup();
        board.pause().stop();
        jobs.start();
        AppStart.settle(board.get());
        board.restart().resume();

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(((RecyclerView) board.get().findViewById(R.id.recycler_view)).getAdapter().getItemCount() > 0);
    }
}
