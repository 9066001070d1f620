/*
 * Base for reporters that run a check and push its CheckResult to the listener and the shared
 * StateStore: subclasses produce the result and pass it to applyResult. Support is decided from
 * the current state value, and storeEnabled writes the check's on/off switch into the shared
 * BitFlags.
 */
package app.detect;

/** Shared control flow for check-like reporters. */
public abstract class CheckTask extends BaseReporter {

    public static final String KEY_CHECK  = StringDecoder.decode("CF482D8AE2CF087990DEED26C6D7DD505113DC3F5D4931B3964826");
    public static final String KEY_RESULT = StringDecoder.xorWithKey(StringDecoder.hexToBytes("CF48369EF1D51F7595FBD021DDC4D4"));

    public final BitFlags flags;
    public final StateStore state;

    public CheckTask(EventReporter listener, BitFlags flags, StateStore state) {
        super(listener);
        this.flags = flags;
        this.state = state;
    }

    @Override
    public boolean isSupported() {
        return isRetryable(state.getState().getValue());
    }

    /**
     * Order matters here. The state is first set to its own current value and the result is
     * reported. A failure then dispatches the state value under KEY_RESULT, and a retry finally
     * sets the state again with an attached message.
     */
    public void applyResult(CheckResult result) {
        state.setState(state.getState().getValue());
        reportResult(StringDecoder.decode("CF48369EF1D51F7595FBD021DDC4D4"), result);
        if (result.hasFailure()) {
            dispatch(KEY_RESULT, state.getState().getValue());
        }
        if (result.needsRetry()) {
            state.setStateWithMessage(state.getState().getValue(),
                    StringDecoder.xorWithKey(StringDecoder.hexToBytes("CF482D8AE2CF087990DEED26C6D7DD505113DC3F5D4931B3964826")));
        }
    }

    public void storeEnabled(boolean enabled) {
        flags.writeFlag(FlagId.CHECK, enabled);
    }
}
