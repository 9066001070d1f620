/*
 * Abstract check that reads the feature state from a shared StateStore to decide whether it can
 * run, then applies a CheckResult. applyResult writes the state back, saves FLAG_STATEFUL, reports
 * the result, dispatches on failure, and sets a retry message when a retry is needed. The feature
 * state is read again before each step.
 */
package app.detect;

public abstract class StatefulCheck extends BaseReporter {

    public static final String featureKey = StringDecoder.decode("DF4B2C94F6C8136E");
    public static final String featureValueKey = StringDecoder.xorWithKey(
            StringDecoder.hexToBytes("C94F348DFBDD087386"));

    public final StateStore session;
    public final BitFlags settings;

    public StatefulCheck(EventReporter eventReporter, BitFlags settings, StateStore session) {
        super(eventReporter);
        this.settings = settings;
        this.session = session;
    }

    @Override
    public boolean isSupported() {
        Integer state = session.getState().getFeatureState();
        // Support depends only on what isRetryable says about the feature state.
        return isRetryable(state);
    }

    public void applyResult(CheckResult result) {
        Integer state = session.getState().getFeatureState();
        session.setState(state);

        // The flag is written on every result, so a pass stores false.
        saveFlag(result.needsRetry());

        reportResult(StringDecoder.decode("C94F348DFBDD087386"), result);

        // The failure and retry branches are independent, so a single result can run both.
        if (result.hasFailure()) {
            state = session.getState().getFeatureState();
            dispatch(StringDecoder.xorWithKey(StringDecoder.hexToBytes("C94F348DFBDD087386")), state);
        }

        if (result.needsRetry()) {
            state = session.getState().getFeatureState();
            session.setStateWithMessage(state, StringDecoder.xorWithKey(StringDecoder.hexToBytes("DF4B2C94F6C8136E")));
        }
    }

    public final void saveFlag(boolean retry) {
        settings.writeFlag(CacheHolder.FlagId.FLAG_STATEFUL, retry);
    }
}
