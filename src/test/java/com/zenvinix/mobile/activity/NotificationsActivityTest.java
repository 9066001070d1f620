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
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The notifications inbox: the stored notifications listed, one opened and marked read, the unread tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp") // a screen tall enough for the inbox's controls and two rows
public class NotificationsActivityTest {

    private static JSONObject notification(int id, String title) throws Exception {
        return new JSONObject().put("id", id).put("titleEn", title).put("messageEn", title + " details")
                .put("createdDate", System.currentTimeMillis()).put("recordStatus", 1);
    }

    @Test
    public void openingANotificationMarksItReadInTheBackend() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub.User user = AppStart.backend().signIn(app, "0771234567");
        user.notifications.clear();
        user.notifications.add(notification(41, "Bill paid"));
        user.notifications.add(notification(42, "Points earned"));

        Activity inbox = AppStart.settle(AppStart.start(new Intent(app, NotificationsActivity.class)));
        List<String> texts = AppStart.visibleTexts(inbox);
        assertTrue(texts.toString(), texts.contains("Bill paid") && texts.contains("Points earned"));
        List<String> tabs = Arrays.asList("All", "Unread");
        assertEquals(texts.toString(), tabs, texts.stream().filter(tabs::contains).collect(Collectors.toList()));

        RecyclerView list = inbox.findViewById(R.id.recycler_view);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.llBackground).performClick();
        Activity details = AppStart.settle(inbox);
        assertTrue(details instanceof NotificationDetailsActivity);
        assertTrue(AppStart.visibleTexts(details).contains("Bill paid"));
        assertEquals(2, user.notifications.get(0).getInt("recordStatus"));
        assertEquals(1, user.notifications.get(1).getInt("recordStatus"));

        inbox = AppStart.settle(AppStart.start(new Intent(app, NotificationsActivity.class)));
        inbox.findViewById(R.id.llUnread).performClick();
        texts = AppStart.visibleTexts(AppStart.settle(inbox));
        assertTrue(texts.toString(), texts.contains("Points earned"));
        assertFalse(texts.toString(), texts.contains("Bill paid"));
    }

    @Test
    public void anInboxThatFailedToLoadListsTheNotificationsOnceReloaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendStub backend = AppStart.backend();
        BackendStub.User user = backend.signIn(app, "0771234568");
        user.notifications.clear();
        user.notifications.add(notification(43, "Card added"));

        Activity inbox;
        backend.unavailable = true;
        try {
            inbox = AppStart.settle(AppStart.start(new Intent(app, NotificationsActivity.class)));
        } finally {
            backend.unavailable = false;
        }
        assertFalse(AppStart.visibleTexts(inbox).contains("Card added"));
        inbox.findViewById(R.id.llAll).performClick();
        assertTrue(AppStart.visibleTexts(AppStart.settle(inbox)).contains("Card added"));
    }
}
