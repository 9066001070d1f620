/*
 * Starts the protection modules and event reporting. The constructor builds the EventReporter,
 * passing itself as the string transform used for signing, then builds a ModuleRegistry that
 * shares that reporter. It runs every module whose isSupported returns true on the calling thread
 * and schedules a StartupTask every 180 seconds. Last, it starts a thread that runs the remaining
 * modules and then queues a device-info report.
 */
package app.detect;

import android.content.Context;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class ReportingService implements StringTransform {
    public final Context appContext;
    public final ModuleRegistry scheduler;
    public final EventReporter reporter;

    /**
     * Static, so each new instance replaces the stored future without cancelling the schedule
     * started by an earlier instance.
     */
    public static ScheduledFuture<?> refreshTask;

    static {
        // Loads a native library when the class is first initialized. A missing library makes
        // class initialization fail before any constructor runs.
        System.loadLibrary(StringDecoder.decode("C9433A8DE5D50865"));
    }

    public ReportingService(final Context context, final BitFlags flags, final String projectKey, final SecurityConfig source, final AppSource settings) {
        this.reporter = new EventReporter(source, new DeviceInfo3(context), projectKey, settings, this);
        final BroadcastNotifier notifier = new BroadcastNotifier(context, settings.getStatusProvider());
        // Must be created after reporter, which it receives, and before runEnabledTasks, which
        // iterates its modules.
        this.scheduler = new ModuleRegistry(context, flags, this.reporter, source, settings, notifier);
        this.appContext = context;
        runEnabledTasks(context);
        schedulePeriodic(context);
        startAsync(context);
    }

    private void sendPending(final Context context) {
        for (final ProtectionModule module : this.scheduler.getModules()) {
            // Null modules are skipped. Only modules whose isSupported is false run here, because
            // the others already ran in the constructor.
            if (module != null && !module.isSupported()) {
                module.run2(context);
            }
        }
        // Queued only after every module in the loop above has finished.
        this.reporter.sendDeviceInfo(context);
    }

    public final void startAsync(final Context context) {
        new Thread(() -> sendPending(context)).start();
    }

    public final void runEnabledTasks(final Context context) {
        for (final ProtectionModule module : this.scheduler.getModules()) {
            if (module != null && module.isSupported()) {
                module.run2(context);
            }
        }
    }

    public final Runnable createTask(final Context context) {
        return new StartupTask(this.scheduler, context);
    }

    public final void schedulePeriodic(Context context) {
        final Runnable executable = createTask(context);
        // With a fixed delay, the first run comes 180 seconds after construction and each later
        // run 180 seconds after the previous one ends, so runs never overlap.
        refreshTask = Executors
                .newScheduledThreadPool(1)
                .scheduleWithFixedDelay(executable, 180, 180, TimeUnit.SECONDS);
    }

    @Override
    public String transform(String input) {
        return null;
    }
}
