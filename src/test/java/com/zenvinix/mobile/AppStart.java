package com.zenvinix.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.callback.JobManagerCallbackAdapter;
import com.google.android.material.textfield.TextInputLayout;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import app.config.AppConstants;
import backend.BackendStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start under Robolectric: the backend stand-in up, the Application from the
 * manifest, the MAIN/LAUNCHER activity launched, then every activity it starts followed until the
 * screen settles. Run it with {@code mvn -B test -Dtest=AppStart}; tests call {@link #launch()}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    public static BackendStub backend;
    /** The controllers of the activities started here, to pause and stop them when left. */
    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new WeakHashMap<>();

    /** Starts the backend stand-in (once) and points the app's URL fields at it. */
    public static BackendStub backend() throws Exception {
        freshEventBus();
        if (backend == null) {
            backend = new BackendStub().start();
        }
        return backend.pointApp();
    }

    /**
     * A new process starts with a new default EventBus. Robolectric keeps statics between tests,
     * and a bus whose main-thread message was dropped with the last test's looper delivers nothing.
     * Its FileProvider has no cached roots either: the last test's cache folder is gone, and its
     * LocalBroadcastManager holds no receivers of the last test's screens.
     */
    static void freshEventBus() throws Exception {
        java.lang.reflect.Field field = EventBus.class.getDeclaredField("defaultInstance");
        field.setAccessible(true);
        field.set(null, null);
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        java.lang.reflect.Field broadcasts = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    /** Launches the launcher activity and returns the activity shown once the screen settles. */
    public static Activity launch() throws Exception {
        backend();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfigPackage.NAME);
        return settle(start(intent));
    }

    /**
     * Creates, starts and resumes the activity of the intent. The app's job queue is held
     * meanwhile: Robolectric runs the whole lifecycle in one call, and a job queued in onCreate
     * could otherwise answer before onStart registers the screen on the event bus.
     */
    public static Activity start(Intent intent) {
        PayMasterApplication app = PayMasterApplication.getInstance();
        JobManager jobs = app == null ? null : app.getJobManager();
        if (jobs != null) {
            track(jobs);
            jobs.stop();
        }
        ActivityController<? extends Activity> started = Robolectric.buildActivity(activityClass(intent), intent).setup();
        if (jobs != null) {
            jobs.start();
        }
        CONTROLLERS.put(started.get(), started);
        return started.get();
    }

    /**
     * Lets the main looper and the job threads run, following started activities (the one left
     * behind is paused and stopped, or destroyed when it finished, as Android does), until neither
     * a new activity nor a new call to the backend stand-in came for 2.5 s and no job is queued or running.
     */
    public static Activity settle(Activity shown) {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 20000;
        int calls = backend == null ? 0 : backend.calls.size();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 2500) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(shown).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                ActivityController<?> left = CONTROLLERS.get(shown);
                Activity started = start(next);
                if (left != null) {
                    left.pause().stop();
                    if (shown.isFinishing()) {
                        left.destroy();
                    }
                }
                shown = started;
                quietSince = System.currentTimeMillis();
            }
            if (backend != null && backend.calls.size() != calls || queuedJobs() > 0) {
                calls = backend == null ? 0 : backend.calls.size();
                quietSince = System.currentTimeMillis();
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        return shown;
    }

    /**
     * Goes back from a finished screen to the one that started it, as Android does: the finished
     * one destroyed, the caller restarted, handed the result and resumed; then settles.
     */
    public static Activity back(Activity caller, Activity finished) {
        ActivityController<?> left = CONTROLLERS.get(finished), shown = CONTROLLERS.get(caller);
        if (left != null) left.pause().stop().destroy();
        if (shown != null) shown.restart();
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        if (shown != null) shown.resume();
        return settle(caller);
    }

    /**
     * The ids of the jobs added to each job manager and not yet done. JobManager.count() leaves out
     * a running job, whose reply may still be on its way to the screen on a loaded machine.
     */
    private static final Map<JobManager, Set<String>> UNDONE = new WeakHashMap<>();

    private static Set<String> track(JobManager jobs) {
        synchronized (UNDONE) {
            Set<String> undone = UNDONE.get(jobs);
            if (undone == null) {
                Set<String> added = ConcurrentHashMap.newKeySet();
                jobs.addCallback(new JobManagerCallbackAdapter() {
                    @Override
                    public void onJobAdded(Job job) {
                        added.add(job.getId());
                    }

                    @Override
                    public void onDone(Job job) {
                        added.remove(job.getId());
                    }
                });
                UNDONE.put(jobs, undone = added);
            }
            return undone;
        }
    }

    /** The app's queued and running jobs (JobManager refuses to count on the main thread). */
    static int queuedJobs() {
        final PayMasterApplication app = PayMasterApplication.getInstance();
        if (app == null || app.getJobManager() == null) {
            return 0;
        }
        if (!track(app.getJobManager()).isEmpty()) {
            return 1;
        }
        // A count that does not come back in time (a loaded machine) is taken as busy, not idle.
        final int[] count = {1};
        Thread counter = new Thread(() -> count[0] = app.getJobManager().count());
        counter.start();
        try {
            counter.join(5000);
        } catch (InterruptedException e) {
            return 0;
        }
        return count[0];
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Types text into a TextInputLayout's field and finishes it with the keyboard's done key. */
    public static void type(Activity screen, int layout, String text) {
        EditText field = ((TextInputLayout) screen.findViewById(layout)).getEditText();
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** The first view under root showing text. */
    public static View find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first row of a list, laid out. */
    public static View row(Activity screen, int list) {
        RecyclerView view = screen.findViewById(list);
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1080, 1920);
        return view.getChildAt(0);
    }

    public static void assertShows(Activity screen, String text) {
        List<String> texts = visibleTexts(screen);
        Assert.assertTrue(text + " in " + texts, texts.contains(text));
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(AppConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
    }

    /** The user confirms payments with this app password (security option 1) rather than the lock screen. */
    public static void usePassword(BackendStub.User user, String password) {
        user.securityOption = 1;
        user.password = password;
        prefs().edit().putInt(AppConstants.USER_SECURITY_OPTION, 1).commit();
    }

    /** Types a four-digit code (payment password or OTP) into the code boxes of a dialog or screen. */
    public static void enterCode(android.app.Dialog dialog, String code) {
        enterCode(dialog.getWindow().getDecorView(), code);
    }

    public static void enterCode(Activity screen, String code) {
        enterCode(screen.getWindow().getDecorView(), code);
    }

    public static void enterCode(View root, String code) {
        int[] fields = {R.id.txtCode, R.id.txtCode2, R.id.txtCode3, R.id.txtCode4};
        for (int i = 0; i < 4; i++) ((EditText) root.findViewById(fields[i])).setText(code.substring(i, i + 1));
    }

    /** The texts of the visible TextViews (buttons and fields included), in layout order. */
    public static List<String> visibleTexts(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }

    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() == null ? "" : text.getHint().toString();
            if (!shown.trim().isEmpty()) {
                texts.add(shown.trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into target/screens/NAME.png. */
    public static File screenshot(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void start() throws Exception {
        Activity shown = launch();
        System.out.println("Activity shown: " + shown.getClass().getName());
        for (String text : visibleTexts(shown)) {
            System.out.println("  " + text);
        }
        System.out.println("Screen saved: " + screenshot(shown));
    }

    private static final class BuildConfigPackage {
        static final String NAME = "com.zenvinix.mobile";
    }
}
