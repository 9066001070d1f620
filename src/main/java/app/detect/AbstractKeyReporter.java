/*
 * Reports one check result: it sets the store's state to the check status, records the outcome and
 * duration in the session metrics, dispatches queued events when any flag failed, and sets the
 * state with a message when a retry is needed.
 */
package app.detect;

public abstract class AbstractKeyReporter extends BaseReporter {

    public static final String TAG_STATUS = StringDecoder.decode("DE432F91F4D93E759AF3EA3BD5");
    public final StateStore statusHandler;

    public AbstractKeyReporter(EventReporter sink, StateStore statusHandler) {
        super(sink);
        this.statusHandler = statusHandler;
    }

    public void reportCheck(CheckResult result) {
        statusHandler.setState(statusHandler.getState().getCheckStatus());
        reportResult(StringDecoder.decode("DE432F91F4D93E759AF3EA3BD5"), result);

        // hasFailure is true when any of the three flags is false. A result whose only false flag
        // is the third one still dispatches here but skips the retry branch below.
        if (result.hasFailure()) {
            dispatch(StringDecoder.xorWithKey(StringDecoder.hexToBytes("DE432F91F4D93E759AF3EA3BD5")), statusHandler.getState().getCheckStatus());
        }
        if (result.needsRetry()) {
            statusHandler.setStateWithMessage(statusHandler.getState().getCheckStatus(), StringDecoder.xorWithKey(StringDecoder.hexToBytes("DE432F91F4D93E759AF3EA3BD5")));
        }
    }
}
