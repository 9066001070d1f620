/*
 * Base for protection modules that collect events in two lists and hand them to an EventReporter.
 * addEvent, addJson and addCertificate fill primaryEvents, and addQueuedEvent fills
 * secondaryEvents. dispatch either passes copies to reportLater (status 0 or 1) or passes the live
 * lists to reportNow and forwards the status to responseHandler; both paths clear the lists
 * afterwards. reportResult and reportStatus record outcome and duration in the session EventLog
 * taken from the sink in the constructor.
 */
package app.detect;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public abstract class BaseReporter implements ProtectionModule {

    public static final String TAG = StringDecoder.decode("F3483A91F3D91268B8F8E4");
    /**
     * Receives items from addEvent, addJson and addCertificate; it is the first list passed to the
     * sink.
     */
    public final List<JsonWritable> primaryEvents = new ArrayList<>();
    public final IntCallback responseHandler;
    public final List<JsonWritable> secondaryEvents = new ArrayList<>();
    public final EventLog metrics;
    public final EventReporter sink;
    /**
     * Combined snapshot from the last sendIfChanged call that dispatched; it stays null until the
     * first such call.
     */
    public List<JsonWritable> lastEvents = null;

    public BaseReporter(EventReporter sink) {
        this.sink = sink;
        // The sink's current session is read only here; metrics keeps that reference for the
        // reporter's lifetime.
        metrics = sink.currentSession();
        // responseHandler is always a NoOpListener, and it is the listener that receives the
        // status forwarded by dispatch.
        responseHandler = new NoOpListener();
    }

    /**
     * Times producer.run() in whole milliseconds. nanoTime is divided before subtracting, so a run
     * from 5,999,999 ns to 6,000,001 ns reports 1 ms even though only 2 ns passed. If run throws,
     * setDuration is skipped and the exception propagates.
     */
    public CheckResult runTimed(ResultProducer producer) {
        long start = System.nanoTime() / 1_000_000;
        CheckResult result = producer.run();
        long elapsed = System.nanoTime() / 1_000_000 - start;
        result.setDuration(elapsed);
        return result;
    }

    /**
     * Passes the live lists to reportNow, not copies, and clears them right after; a sink that
     * keeps those references sees them emptied. Nothing is sent when both lists are empty.
     */
    public final void flushEvents(String message) {
        boolean detectorEvents = !primaryEvents.isEmpty();
        boolean secondaryEvents = !this.secondaryEvents.isEmpty();
        if (detectorEvents || secondaryEvents) {
            sink.reportNow(message, primaryEvents, this.secondaryEvents);
            primaryEvents.clear();
            this.secondaryEvents.clear();
        }
    }

    /**
     * Success requires all three flags to be true. The duration is whatever runTimed set, or null
     * if the result was never timed.
     */
    public void reportResult(String message, CheckResult result) {
        TimedEntry.Outcome outcome = !result.hasFailure()
                ? TimedEntry.Outcome.SUCCESS
                : TimedEntry.Outcome.FAILURE;
        reportStatus(message, outcome, result.getDuration());
    }

    public final void reportStatus(String message, TimedEntry.Outcome outcome, Long duration) {
        metrics.recordEvent(message, outcome, duration);
    }

    /**
     * Dispatches only when the combined events differ from the last dispatched snapshot. The
     * comparison uses size plus containsAll, so order is ignored: [a, a, b] against [a, b, b] has
     * equal sizes and mutual containment, so it does not dispatch. currentEvents is a fresh list,
     * so the clears done by dispatch leave lastEvents intact.
     */
    public void sendIfChanged(String message, Integer status) {
        int currentCount = primaryEvents.size() + secondaryEvents.size();
        List<JsonWritable> currentEvents = new ArrayList<>(currentCount);
        currentEvents.addAll(primaryEvents);
        currentEvents.addAll(secondaryEvents);

        if (lastEvents == null) {
            lastEvents = currentEvents;
            dispatch(message, status);
        } else if (lastEvents.size() != currentEvents.size() || !lastEvents.containsAll(currentEvents)) {
            lastEvents = currentEvents;
            dispatch(message, status);
        } else {
            // When nothing changed, the pending events are dropped rather than kept for the next
            // call.
            primaryEvents.clear();
            secondaryEvents.clear();
        }
    }

    public void recordEvent(String key, String value) {
    }

    public void addCertificate(String tag, X509Certificate certificate) {
        // Debug-only branch; the decoded values are not used.
        if (TextMatcher.matches("DE433B8DF0", StringDecoder.decode("C843359DF6CF19"))) {
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("F3483A91F3D91268B8F8E4"));
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("F94E3C9BFCF21D7191ADA3"));
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("96063096F1D3463C"));
            certificate.toString();
        }
        // Stores the certificate with its tag as a JsonWritable alongside the other primary
        // events.
        primaryEvents.add(new CertificateInfo(tag, certificate));
    }

    public void addJson(String tag, JSONObject object) {
        // Debug-only branch; the decoded values are not used.
        if (TextMatcher.matches("DE433B8DF0", StringDecoder.decode("C843359DF6CF19"))) {
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("F3483A91F3D91268B8F8E4"));
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("F94E3C9BFCF21D7191ADA3"));
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("96063096F1D3463C"));
            object.toString();
        }
        primaryEvents.add(new JsonEntry(tag, object));
    }

    /**
     * Only statuses above 2 count: 0, 1, 2 and null return false. dispatch does not consult this
     * method.
     */
    public boolean isRetryable(Integer status) {
        return status != null && status > 2;
    }

    /**
     * Unlike flushEvents, this hands reportLater copies, so clearing the live lists afterwards
     * does not change what the sink received.
     */
    public void sendPending(String message) {
        boolean detectorEvents = !primaryEvents.isEmpty();
        boolean secondaryEvents = !this.secondaryEvents.isEmpty();

        if (detectorEvents || secondaryEvents) {
            ArrayList<JsonWritable> detectorCopy = new ArrayList<>(primaryEvents.size());
            detectorCopy.addAll(primaryEvents);
            ArrayList<JsonWritable> secondaryCopy = new ArrayList<>(this.secondaryEvents.size());
            secondaryCopy.addAll(this.secondaryEvents);

            sink.reportLater(message, detectorCopy, secondaryCopy);
            primaryEvents.clear();
            this.secondaryEvents.clear();
        }
    }

    /**
     * Routing works as follows. Status 0 or 1 passes copies through sendPending. Null or any other
     * value sends at once through flushEvents, and a non-null status is then passed to
     * responseHandler. For example, status 2 flushes and forwards 2, while null flushes and
     * forwards nothing.
     */
    public void dispatch(String message, Integer status) {
        if (status != null && (status == 0 || status == 1)) {
            sendPending(message);
        } else {
            flushEvents(message);
            if (status != null) {
                responseHandler.onResult(status);
            }
        }
    }

    public void addQueuedEvent(String tag, String value) {
        // Debug-only branch; the decoded values are not used.
        if (TextMatcher.matches("DE433B8DF0", StringDecoder.decode("C843359DF6CF19"))) {
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("F3483A91F3D91268B8F8E4"));
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("FC43388CE2CE193C80F2F021DBD8D61C530FD03358543FAB811163"));
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("96063096F1D3463C"));
        }
        // Queued events go to secondaryEvents, the second list handed to the sink.
        secondaryEvents.add(new JsonKeyValue(tag, value));
    }

    public void addEvent(String tag, String value) {
        // Debug-only branch; the decoded values are not used.
        if (TextMatcher.matches("DE433B8DF0", StringDecoder.decode("C843359DF6CF19"))) {
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("F3483A91F3D91268B8F8E4"));
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("F94E3C9BFCF21D7191ADA3"));
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("96063096F1D3463C"));
        }
        primaryEvents.add(new JsonKeyValue(tag, value));
    }

    /**
     * Supplies the CheckResult that runTimed measures; a lambda such as () -> buildResult(context)
     * fits it.
     */
    public interface ResultProducer {
        CheckResult run();
    }
}
