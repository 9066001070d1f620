/*
 * Base for handlers tied to the tracker's flag entry, where applicability comes from isRetryable
 * on that entry. applyResult records and reports the result, dispatches the entry on failure and
 * tags it with TAG2 on retry.
 */
package app.detect;

public abstract class FlagHandler extends BaseReporter {

    public static final String TAG2 = StringDecoder.decode("CE473488F2CE");
    public static final String KEY_VALUE = StringDecoder.xorWithKey(StringDecoder.hexToBytes("DB5629B1F9C8197B86FEF72C"));

    public final BitFlags prefs;
    public final StateStore tracker;

    public FlagHandler(final EventReporter reporter,final  BitFlags prefs, StateStore tracker) {
        super(reporter);
        this.prefs = prefs;
        this.tracker = tracker;
    }

    /**
     * Reads the tracker's current flag entry on every call, so the answer follows later tracker
     * updates.
     */
    @Override
    public boolean isApplicable() {
        return isRetryable(tracker.getState().flagEntry());
    }

    public void storePrimaryFlag(final boolean value) {
        prefs.writeFlag(CacheHolder.FlagId.FLAG_PRIMARY, value);
    }

    public void storeSecondaryFlag(final boolean value) {
        prefs.writeFlag(CacheHolder.FlagId.FLAG_SECONDARY, value);
    }

    /**
     * Unlike BaseStateHandler, this writes no flag, so storePrimaryFlag and storeSecondaryFlag
     * must be called separately. When both apply, the failure dispatch comes before the retry
     * message.
     */
    public void applyResult(final CheckResult result) {
        tracker.setState(tracker.getState().flagEntry());

        reportResult(KEY_VALUE, result);

        if (result.hasFailure()) {
            dispatch(KEY_VALUE, tracker.getState().flagEntry());
        }

        if (result.needsRetry()) {
            tracker.setStateWithMessage(tracker.getState().flagEntry(), TAG2);
        }
    }

}
