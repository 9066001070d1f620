/*
 * Reacts to the result of the mandate authorization started by MTAuthorizeRunnable: every path
 * hides the loader and queues a MandateValidationJob, then either continues to the
 * device-signature request or, on failure, retries through the account-status challenge or gives
 * up.
 */
package com.zenvinix.mobile.activity;

import app.jobs.MandateValidationJob;
import app.jobs.ValidateMandateFailedJob;

import com.zenvinix.mobile.R;

import callbacks.VerifyCallback;

class MTAuthorizeCallback implements VerifyCallback {

    final MTAuthorizeRunnable runnable;

    MTAuthorizeCallback(MTAuthorizeRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onVerified(String reference, String res) {
        runnable.activity.hideLoading();
        // VERIFIED and UNKNOWN, in any case, both pass the raw result to the job and fall through
        // to sendVerifyAccountRequest; res must be non-null.
        if (res.equalsIgnoreCase("VERIFIED")) {
            runnable.activity.jobManager.addJobInBackground(new MandateValidationJob(res, runnable.activity.jpUserId, runnable.activity.accountId));
        } else if(res.equalsIgnoreCase("UNKNOWN")) {
            runnable.activity.jobManager.addJobInBackground(new MandateValidationJob(res, runnable.activity.jpUserId, runnable.activity.accountId));
        } else {
            runnable.activity.jobManager.addJobInBackground(new MandateValidationJob("", runnable.activity.jpUserId, runnable.activity.accountId));
            // This is the flag fixed when the runnable was built: true for the first attempt after
            // the random-amount screen, whose challenge leads back here with false, so a second
            // failure gives up.
            if(runnable.needsRetry) {
                runnable.activity.requestAccountStatus(runnable.activity.jpUserId);
            } else {
                runnable.activity.needsRetry = true;
                runnable.activity.requestAccountVerification();
                runnable.activity.jobManager.addJobInBackground(new ValidateMandateFailedJob(runnable.activity.accountId, 1));
                runnable.activity.showErrorDialog(runnable.activity, null, runnable.activity.getResources().getString(R.string.mandate_failed_error), "Ok", null, null, true, 0, false, 0, false);
            }
            // Stops the failure path from reaching sendVerifyAccountRequest.
            return;
        }
        runnable.activity.sendVerifyAccountRequest();
    }

    @Override
    public void onError(int requestCode, String message) {
        runnable.activity.hideLoading();
        runnable.activity.jobManager.addJobInBackground(new MandateValidationJob("", runnable.activity.jpUserId, runnable.activity.accountId));
        if(runnable.needsRetry) {
            runnable.activity.requestAccountStatus(runnable.activity.jpUserId);
        } else {
            runnable.activity.needsRetry = true;
            runnable.activity.requestAccountVerification();
            runnable.activity.jobManager.addJobInBackground(new ValidateMandateFailedJob(runnable.activity.accountId, 1));
            runnable.activity.showErrorDialog(runnable.activity, null, runnable.activity.getResources().getString(R.string.mandate_failed_error), "Ok", null, null, true, 0, false, 0, false);
        }
    }
}
