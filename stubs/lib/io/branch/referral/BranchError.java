// Stand-in for Branch Android SDK io.branch.referral.BranchError (unserved).
package io.branch.referral;

public class BranchError {
    public static final int ERR_BRANCH_INIT_FAILED = -104;

    private final String message;

    public BranchError(String failMsg, int statusCode) {
        this.message = failMsg;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
