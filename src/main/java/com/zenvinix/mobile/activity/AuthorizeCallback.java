/*
 * Handles the result of the account-authorization check that AuthorizeRunnable starts, reaching
 * the activity and retry flag through that runnable. Both callbacks first hide the loading
 * indicator and queue a MandateValidationJob. A status of VERIFIED or UNKNOWN then asks for the
 * payment card status. Any other status, and any error, either requests verification again when
 * retry is set or falls back to the bank account list, queues a ValidateMandateFailedJob and shows
 * the mandate-failed dialog.
 */
package com.zenvinix.mobile.activity;

import app.jobs.MandateValidationJob;
import app.jobs.ValidateMandateFailedJob;

import com.zenvinix.mobile.R;

import callbacks.VerifyCallback;

class AuthorizeCallback implements VerifyCallback {
    final AuthorizeRunnable runnable;

    AuthorizeCallback(AuthorizeRunnable authorizeRunnable) {
        this.runnable = authorizeRunnable;
    }

    @Override
    final public void onVerified(String signedMessage, final String verificationStatus) {
        this.runnable.activity.hideLoading();
        // The match ignores case. Both this branch and the UNKNOWN branch pass the status through
        // unchanged and then fall out of the if chain to the card status request below.
        if (verificationStatus.equalsIgnoreCase("VERIFIED")) {
            this.runnable.activity.jobManager.addJobInBackground(new MandateValidationJob(verificationStatus, ManagePaymentMethodsActivity.getJpUserId(this.runnable.activity), ManagePaymentMethodsActivity.getAccountId(this.runnable.activity)));
        } else if (verificationStatus.equalsIgnoreCase("UNKNOWN")) {
            this.runnable.activity.jobManager.addJobInBackground(new MandateValidationJob(verificationStatus, ManagePaymentMethodsActivity.getJpUserId(this.runnable.activity), ManagePaymentMethodsActivity.getAccountId(this.runnable.activity)));
        } else {
            // Any status other than VERIFIED or UNKNOWN is recorded as an empty status string.
            this.runnable.activity.jobManager.addJobInBackground(new MandateValidationJob("", ManagePaymentMethodsActivity.getJpUserId(this.runnable.activity), ManagePaymentMethodsActivity.getAccountId(this.runnable.activity)));
            // With retry set, verification is requested again and the fallback below is skipped.
            if (this.runnable.retry) {
                ManagePaymentMethodsActivity.callRequestCardVerification(this.runnable.activity, ManagePaymentMethodsActivity.getJpUserId(this.runnable.activity));
                return;
            }
            // Without retry, the bank accounts are shown and refetched, the failure is queued and
            // the error dialog opens; the return keeps the card status request from running.
            ManagePaymentMethodsActivity.setShowBankAccounts(this.runnable.activity, true);
            ManagePaymentMethodsActivity.callFetchJustPayAccounts(this.runnable.activity);
            this.runnable.activity.jobManager.addJobInBackground(new ValidateMandateFailedJob(ManagePaymentMethodsActivity.getAccountId(this.runnable.activity), 1));
            this.runnable.activity.showErrorDialog(this.runnable.activity, null, this.runnable.activity.getResources().getString(R.string.mandate_failed_error), "Ok", null, null, Boolean.valueOf(true), Integer.valueOf(0), false, Long.valueOf(0), false);
            return;
        }
        // Reached only after a VERIFIED or UNKNOWN status.
        ManagePaymentMethodsActivity.callRequestPaymentCardStatus(this.runnable.activity);
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        this.runnable.activity.hideLoading();
        // An error is handled the same way as a status other than VERIFIED or UNKNOWN; errorCode
        // and errorMessage are not read.
        this.runnable.activity.jobManager.addJobInBackground(new MandateValidationJob("", ManagePaymentMethodsActivity.getJpUserId(this.runnable.activity), ManagePaymentMethodsActivity.getAccountId(this.runnable.activity)));
        if (this.runnable.retry) {
            ManagePaymentMethodsActivity.callRequestCardVerification(this.runnable.activity, ManagePaymentMethodsActivity.getJpUserId(this.runnable.activity));
            return;
        }
        ManagePaymentMethodsActivity.setShowBankAccounts(this.runnable.activity, true);
        ManagePaymentMethodsActivity.callFetchJustPayAccounts(this.runnable.activity);
        this.runnable.activity.jobManager.addJobInBackground(new ValidateMandateFailedJob(ManagePaymentMethodsActivity.getAccountId(this.runnable.activity), 1));
        this.runnable.activity.showErrorDialog(this.runnable.activity, null, this.runnable.activity.getResources().getString(R.string.mandate_failed_error), "Ok", null, null, Boolean.valueOf(true), Integer.valueOf(0), false, Long.valueOf(0), false);
    }
}
