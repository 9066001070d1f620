package app.jobs;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.config.Configuration;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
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
import app.events.JsonLabel;
import backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The profile fetch, queued as the app queues it, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FetchProfileJobTest {

    private BackendStub backend;
    private JobManager jobManager;
    private final BlockingQueue<JsonLabel> events = new ArrayBlockingQueue<>(4);

    @Subscribe
    public void onProfile(JsonLabel event) {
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

    @Test
    public void aUserWithoutEmailIsStoredWithAnEmptyEmail() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        BackendStub.User user = backend.signIn(app, "0771239901");
        user.extra.put("email", JSONObject.NULL);

        jobManager.addJobInBackground(new FetchProfileJob());
        JsonLabel event = events.poll(20, TimeUnit.SECONDS);

        assertTrue("no profile event", event != null);
        assertEquals(AppConstants.SUCCESS, event.getLabel());
        SharedPreferences prefs = app.getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        assertEquals("", prefs.getString(AppConstants.USER_EMAIL, "unset"));
    }
}
