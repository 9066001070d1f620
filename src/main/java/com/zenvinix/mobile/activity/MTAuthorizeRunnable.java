/*
 * Shows the loader, then passes the concatenation of two authorization strings to the session's
 * verify call, with a new MTAuthorizeCallback holding this runnable so the callback can reach the
 * activity and the retry flag.
 */
package com.zenvinix.mobile.activity;

import com.zenvinix.mobile.R;

/**
 * Starts the mandate authorization on the UI thread. needsRetry is carried through to
 * MTAuthorizeCallback.
 */
class MTAuthorizeRunnable implements Runnable {

    final MTVerifyAccountIntermediateActivity activity;
    final boolean needsRetry;

    MTAuthorizeRunnable(MTVerifyAccountIntermediateActivity activity, boolean needsRetry) {
        this.activity = activity;
        this.needsRetry = needsRetry;
    }

    @Override
    public void run() {
        activity.showLoading();
        activity.userSession.verify(activity.getResources().getString(R.string.i_authorize_add_account) + "/n" + activity.getResources().getString(R.string.authorize_just_pay), new MTAuthorizeCallback(MTAuthorizeRunnable.this));
    }
}
