package app.jobs;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.config.Configuration;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import app.config.AppConstants;
import app.events.ScreenConfig;
import backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The splash screen's settings fetch, queued as the app queues it, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsFetchJobTest {

    private BackendStub backend;
    private JobManager jobManager;
    private final BlockingQueue<ScreenConfig> events = new ArrayBlockingQueue<>(4);

    @Subscribe
    public void onSettings(ScreenConfig event) {
        events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        backend = new BackendStub().start().pointApp();
        jobManager = new JobManager(new Configuration.Builder(RuntimeEnvironment.getApplication())
                .minConsumerCount(1).maxConsumerCount(2).build());
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        jobManager.stop();
        backend.stop();
    }

    private ScreenConfig fetch(String mobile) throws InterruptedException {
        jobManager.addJobInBackground(new SettingsFetchJob(mobile, "push-1", "429"));
        ScreenConfig event = events.poll(20, TimeUnit.SECONDS);
        assertTrue("no settings event", event != null);
        return event;
    }

    @Test
    public void settingsFromTheServerAreStoredAndAnnounced() throws Exception {
        backend.settings.put("verification_code_length", 6);
        backend.settings.put("timeout", 300000);

        ScreenConfig event = fetch("0771234567");

        assertEquals(AppConstants.SUCCESS, event.getName());
        assertEquals(6, event.getCount());
        assertTrue("app version 429 is current", event.isVisible());
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        assertTrue(prefs.getAll().size() > 0);
    }

    @Test
    public void aBlockedNumberGetsOnlyTheBlockedEvent() throws Exception {
        backend.blocked.add("0779999999");

        assertEquals("BLOCKED", fetch("0779999999").getName());
    }
}
