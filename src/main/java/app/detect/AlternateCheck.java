/*
 * Abstract check that reads the alternate state from a shared StateStore to decide whether it can
 * run, then applies a finished CheckResult. applyResult writes the state back, saves the retry
 * flag, reports the result, and may send a failure notice and set a retry message. It reads the
 * alternate state again before each later step instead of reusing the first value.
 */
package app.detect;

public abstract class AlternateCheck extends BaseReporter {

    public static final String alternateKey = StringDecoder.decode("C849368C");
    public static final String alternateValueKey = StringDecoder.xorWithKey(
            StringDecoder.hexToBytes("CA54308EFED0197B91F3C236D1D3C24F"));

    public final StateStore session;
    public final BitFlags settings;

    public AlternateCheck(EventReporter eventReporter, BitFlags settings, StateStore session) {
        super(eventReporter);
        this.settings = settings;
        this.session = session;
    }

    @Override
    public boolean isSupported() {
        Integer state = session.getState().getAlternateState();
        // Support depends only on what isRetryable says about the current alternate state.
        return isRetryable(state);
    }

    public void applyResult(CheckResult result) {
        Integer state = session.getState().getAlternateState();
        session.setState(state);

        // The flag is written for every result, so a passing result clears an earlier true value.
        saveFlag(result.needsRetry());

        reportResult(StringDecoder.decode("CA54308EFED0197B91F3C236D1D3C24F"), result);

        // The failure and retry branches are independent, so one result can trigger both of them.
        if (result.hasFailure()) {
            state = session.getState().getAlternateState();
            sendIfChanged(StringDecoder.xorWithKey(StringDecoder.hexToBytes(
                    "CA54308EFED0197B91F3C236D1D3C24F")), state);
        }

        if (result.needsRetry()) {
            state = session.getState().getAlternateState();
            session.setStateWithMessage(state, StringDecoder.xorWithKey(
                    StringDecoder.hexToBytes("C849368C")));
        }
    }

    public final void saveFlag(boolean retry) {
        settings.writeFlag(CacheHolder.FlagId.FLAG_ALTERNATE, retry);
    }
}
