/*
 * Base for handlers that record a CheckResult against the tracker's state entry, save its retry
 * need as the STATE flag and report it. On failure or retry it notifies the reporter and the
 * tracker again.
 */
package app.detect;

public abstract class BaseStateHandler extends BaseReporter {

    public static final String TAG3 = StringDecoder.decode("D2493693E4");

    public final BitFlags prefs;
    public final StateStore tracker;

    public BaseStateHandler(final EventReporter reporter, BitFlags prefs, StateStore tracker) {
        super(reporter);
        this.prefs = prefs;
        this.tracker = tracker;
    }

    public final void storeFlag(final boolean value) {
        prefs.writeFlag(CacheHolder.FlagId.STATE, value);
    }

    /**
     * stateEntry() is read again after setState, so the later calls see whatever the tracker holds
     * after that update. The failure and retry branches are independent; one result can trigger
     * both, in that order.
     */
    public void applyResult(final CheckResult result) {
        tracker.setState(tracker.getState().stateEntry());

        storeFlag(result.needsRetry());
        reportResult(TAG3, result);

        if (result.hasFailure()) {
            sendIfChanged(StringDecoder.xorWithKey(StringDecoder.hexToBytes("D2493693E4")), tracker.getState().stateEntry());
        }

        if (result.needsRetry()) {
            tracker.setStateWithMessage(tracker.getState().stateEntry(), StringDecoder.xorWithKey(StringDecoder.hexToBytes("D2493693E4")));
        }
    }
}
