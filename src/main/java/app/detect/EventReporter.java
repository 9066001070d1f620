/*
 * Turns detection results into reports and delivers them through a queue owned by each reporter.
 * EventReporter builds an AccessibilityProbe or ThreatReport from its stored SecurityConfig,
 * DeviceInfo3, a freshly read policy and the package list. It then either hands the report to
 * EventQueue.process on the calling thread or appends it to the queue's pending list. Each
 * EventQueue starts its own single-thread scheduler, which drains the list one second after
 * construction and every five seconds after that. Processing turns the report into JSON, stops
 * unless the current FlagConfig allows sending, may attach a digest-based signature, and passes
 * everything to EventSender.send.
 */
package app.detect;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public final class EventReporter {
    public final SecurityConfig source;
    /**
     * Records only whether a secret was supplied. The secret itself is kept by the EventQueue,
     * which forwards it to EventSender.send.
     */
    public final boolean hasSecret;
    public final DeviceInfo3 deviceInfo;
    public final AppSource settings;
    /**
     * Created in the constructor, so every EventReporter has its own queue and its own scheduler
     * thread.
     */
    public final EventQueue queue;

    public EventReporter(SecurityConfig source,
                         DeviceInfo3 deviceInfo,
                         String secret,
                         AppSource settings,
                         StringTransform encoder) {
        this.source = source;
        this.hasSecret = secret != null;
        this.deviceInfo = deviceInfo;
        this.settings = settings;
        this.queue = new EventQueue(settings, secret, encoder);
    }

    /**
     * Calls getPolicy on each use instead of caching it. The report methods below make the same
     * call afresh for every report they build.
     */
    public EventLog currentSession() {
        return source.getPolicy();
    }

    /**
     * Queues an AccessibilityProbe report. The accessibility package set is gathered only while
     * the settings flags report enabled; otherwise the report is built with null in its place.
     */
    public void sendDeviceInfo(Context context) {
        Set<String> accessibilityPackages = null;
        if (isEnabled()) {
            accessibilityPackages = AccessibilityProbe.getAccessibilityPackages(context);
        }

        // Queued rather than processed here, so it is sent on the scheduler thread on a later
        // drain, within about five seconds.
        EventQueue.submitLater(queue, new AccessibilityProbe(
                source,
                deviceInfo,
                this.source.getPolicy(),
                accessibilityPackages,
                settings.getPackages(),
                hasSecret));
    }

    /*
     * Processes the report on the calling thread, bypassing the queue.
     */
    public void reportNow(String reason,
                          List<JsonWritable> threats,
                          List<JsonWritable> failedChecks) {
        // Runs process on the calling thread, so JSON building, the flag checks and
        // EventSender.send all finish before this method returns. Any unchecked exception they
        // throw reaches the caller.
        EventQueue.submitNow(queue, new ThreatReport(
                source,
                deviceInfo,
                reason,
                threats,
                failedChecks,
                source.getPolicy(),
                settings.getPackages(),
                hasSecret));
    }

    /*
     * Adds the report to the queue, which is drained every five seconds.
     */
    public void reportLater(String reason,
                            List<JsonWritable> threats,
                            List<JsonWritable> failedChecks) {
        // Only the append happens here. Building the JSON and sending both happen on the scheduler
        // thread.
        EventQueue.submitLater(queue, new ThreatReport(
                source,
                deviceInfo,
                reason,
                threats,
                failedChecks,
                source.getPolicy(),
                settings.getPackages(),
                hasSecret));
    }

    public boolean isEnabled() {
        // Read from settings on every call, so a change in the returned flags takes effect on the
        // next device-info report.
        return settings.getFlags().isEnabled();
    }

    /**
     * Keeps pending reports in a LinkedList guarded by this object's monitor. enqueue, poll and
     * hasPending are synchronized, but process runs outside the lock, so a slow send does not
     * block callers that are adding reports.
     */
    public static class EventQueue {
        public final LinkedList<ReportBase> pending = new LinkedList<>();
        public final String secret;
        public final StringTransform encoder;
        public final AppSource config;

        static {
            // Loads a native library when EventQueue is first initialized. If the library is not
            // found, class initialization fails with UnsatisfiedLinkError and no EventReporter can
            // be constructed.
            System.loadLibrary(StringDecoder.decode("D94A309A"));
        }

        public EventQueue(AppSource config,
                          String secret,
                          StringTransform encoder) {
            this.secret = secret;
            this.encoder = encoder;
            this.config = config;
            // First drain after one second, then every five seconds. With scheduleAtFixedRate,
            // runs never overlap: a long drain only delays the next one. An exception thrown out
            // of drain cancels all later runs.
            Executors.newSingleThreadScheduledExecutor()
                    .scheduleAtFixedRate(this::drain, 1, 5, TimeUnit.SECONDS);
        }

        public static void submitNow(EventQueue queue, ReportBase report) {
            queue.process(report);
        }

        public static void submitLater(EventQueue queue, ReportBase report) {
            queue.enqueue(report);
        }

        public final synchronized ReportBase poll() {
            // Returns null on an empty list instead of throwing, so drain copes with the list
            // becoming empty between its hasPending check and this call.
            return pending.isEmpty() ? null : pending.remove(0);
        }

        /**
         * Digests the UTF-8 bytes of the payload, Base64-encodes the digest, then passes that text
         * through the encoder. If the digest fails, it returns null without calling the encoder.
         */
        public final String signPayload(String payload) {
            String digest = sha256Base64(payload.getBytes(StandardCharsets.UTF_8));
            return (digest == null) ? null : encoder.transform(digest);
        }

        public final String sha256Base64(byte[] data) {
            if (data == null) {
                return null;
            }

            try {
                // The algorithm name comes from StringDecoder. An unknown name makes getInstance
                // throw, and the catch below turns that into null.
                byte[] hash = MessageDigest
                        .getInstance(StringDecoder.decode("E96E18D5A5894A"))
                        .digest(data);
                // NO_WRAP keeps the Base64 text on one line with no trailing newline.
                return Base64.encodeToString(hash, Base64.NO_WRAP);
            } catch (Exception e) {
                StringDecoder.decode("F6691E");
                StringDecoder.xorWithKey(StringDecoder.hexToBytes("EF48389AFBD95C689BB7E03ADFC6C4485547E61872376CF3D20B27DE01309E919A40368AB7DB156A91F9A339DDD19F"));
                return null;
            }
        }

        public final synchronized void enqueue(ReportBase report) {
            pending.add(report);
        }

        /**
         * Loops until the list is empty, so reports enqueued while earlier ones are being sent go
         * out in the same run. Each report is removed before it is processed, so one that is
         * dropped is never retried.
         */
        public final void drain() {
            while (hasPending()) {
                ReportBase report = poll();
                if (report != null) {
                    process(report);
                }
            }
        }

        private synchronized boolean hasPending() {
            return !pending.isEmpty();
        }

        /**
         * A JSONException while building a report's JSON drops that report silently. Any other
         * exception propagates to the caller, or out of drain when this runs on the scheduler
         * thread.
         */
        public final void process(ReportBase report) {
            try {
                FlagConfig flags = config.getFlags();
                String json = report.toJson().toString();

                if (StringDecoder.decode("C843359DF6CF19")
                        .equals(StringDecoder.xorWithKey(StringDecoder.hexToBytes("DE433B8DF0")))) {
                    StringDecoder.xorWithKey(StringDecoder.hexToBytes("F6691E"));
                    return;
                }

                // When the flags say the report may not be sent, it is discarded, because it has
                // already been taken off the queue.
                if (!flags.isSendable()) {
                    return;
                }

                // With signing on, the value is a decoded prefix followed by the digest text. Java
                // string concatenation writes a null result from signPayload as the letters null.
                String sig = flags.isSigned()
                        ? StringDecoder.xorWithKey(StringDecoder.hexToBytes("FB562991F4CE056C80ADA3")) + signPayload(json)
                        : null;

                // Endpoint and tag come from the same FlagConfig object that passed the checks
                // above.
                EventSender.send(json, flags.getEndpoint(), flags.getTag(), sig, secret);
            } catch (JSONException ignored) {
            }
        }
    }
}
