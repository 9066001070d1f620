// Stand-in for Branch Android SDK io.branch.referral.util.BRANCH_STANDARD_EVENT (unserved): the standard events the app logs.
package io.branch.referral.util;

public enum BRANCH_STANDARD_EVENT {
    COMPLETE_REGISTRATION,
    PURCHASE
}
