/*
 * Carries three check flags and an optional duration. hasFailure is true when any flag is false.
 * needsRetry always looks at the first flag, and at the second only under the condition below; the
 * third flag never triggers a retry. duration stays null until setDuration runs.
 */
package app.detect;

public class CheckResult {

    public final boolean isValid;
    public final boolean isSecure;
    public final boolean isComplete;
    public Long duration = null;


    public CheckResult(boolean isValid, boolean isSecure, boolean isComplete) {
        this.isValid = isValid;
        this.isSecure = isSecure;
        this.isComplete = isComplete;
    }

    public Long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public boolean needsRetry() {
        // The second flag only counts when the decoded check string matches.
        if (StringDecoder.decode("D8472A91F4").contains(StringDecoder.xorWithKey(StringDecoder.hexToBytes("DC533594")))) {
            return isValid == false || isSecure == false;
        }
        return isValid == false;
    }

    public boolean hasFailure() {
        return !isValid || !isSecure || !isComplete;
    }
}
