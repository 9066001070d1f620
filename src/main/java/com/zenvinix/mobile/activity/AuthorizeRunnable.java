/*
 * Shows the loading indicator and asks the activity's payment config helper to verify two joined
 * authorization strings, passing an AuthorizeCallback that reads this runnable's activity and
 * retry flag.
 */
package com.zenvinix.mobile.activity;

import com.zenvinix.mobile.R;

class AuthorizeRunnable implements Runnable {
    final ManagePaymentMethodsActivity activity;
    /**
     * When true, a failed verification asks for verification again instead of falling back to bank
     * accounts.
     */
    final boolean retry;

    AuthorizeRunnable(ManagePaymentMethodsActivity activity, boolean retry) {
        this.activity = activity;
        this.retry = retry;
    }

    @Override
    public void run() {
        this.activity.showLoading();
        ManagePaymentMethodsActivity.getPaymentConfigHelper(this.activity).verify(this.activity.getResources().getString(R.string.i_authorize_add_account) + "/n" + this.activity.getResources().getString(R.string.authorize_just_pay), new AuthorizeCallback(this));
    }
}
