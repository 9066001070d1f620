/*
 * Records a check outcome for one module: marks the module's state, writes its flag, reports the
 * result, and on failure or a needed retry adds further state under the same module id.
 */
package app.detect;

/**
 * Base module that writes a check result into its flag and reports it.
 */
public abstract class ResultModule extends BaseReporter {
    public static final String NAME = StringDecoder.decode("");
    public final BitFlags flags;
    public final StateStore state;

    public ResultModule(EventReporter reporter, BitFlags flags, StateStore state) {
        super(reporter);
        this.flags = flags;
        this.state = state;
    }

    @Override
    public boolean isSupported() {
        // Supported only while isRetryable accepts this module's id taken from the current state.
        return isRetryable(state.getState().getResultModuleId());
    }

    /**
     * State is set first; the RESULT_MODULE flag is then set exactly when the result has a
     * failure, a failing result is also dispatched, and a result needing retry gets a state
     * message.
     */
    public void applyResult(CheckResult result) {
        state.setState(state.getState().getResultModuleId());
        applyFlag(result.hasFailure());
        reportResult(NAME, result);
        if (result.hasFailure()) dispatch(StringDecoder.decode(""),
                state.getState().getResultModuleId());
        if (result.needsRetry())
            state.setStateWithMessage(state.getState().getResultModuleId(), StringDecoder.decode(""));
    }

    public final void applyFlag(boolean b) {
        flags.writeFlag(FlagLayout.Flag.RESULT_MODULE, b);
    }

    public void reportError(String message) {
        super.addEvent(message, NAME);
    }
}
