/*
 * Handles the outcome of the identity SDK's mandate signing started by SignMandateRunnable,
 * reporting each outcome with a MandateResultRequest and then choosing the next enrolment step on
 * the owning AddBankAccountActivity. A status of VERIFIED or UNKNOWN continues to user creation;
 * any other status, and any failure, reports an empty status and retries according to the
 * runnable's useJpAccount flag.
 */
package com.zenvinix.mobile.activity;

import android.util.Log;

import com.zenvinix.mobile.R;

import app.config.CryptoUtils;

import jobs.MandateRequest;
import app.jobs.MandateValidationJob;

import callbacks.VerifyCallback;

class SignMandateCallback implements VerifyCallback {

  final SignMandateRunnable runnable;

  SignMandateCallback(SignMandateRunnable runnable) {
    this.runnable = runnable;
  }

  @Override
  public void onVerified(String signature, String status) {
    CryptoUtils.logEvent(AddBankAccountActivity.getTag(), "jp_add_card_sdk_sign_mandate_success", signature, status, 0);
    Log.d(AddBankAccountActivity.getTag(), "lctsignMessage s: " + signature);
    Log.d(AddBankAccountActivity.getTag(), "lctsignMessage s1: " + status);

    runnable.activity.hideLoading();

    // The status is compared case-insensitively. VERIFIED and UNKNOWN both forward the status
    // itself and fall through to requestJpUserCreate below.
    if (status.equalsIgnoreCase("VERIFIED")) {
      runnable.activity.jobManager.addJobInBackground(new MandateValidationJob(status, AddBankAccountActivity.getJpUserId(runnable.activity), AddBankAccountActivity.getJpUserAccountId(runnable.activity)));
    } else if (status.equalsIgnoreCase("UNKNOWN")) {
      runnable.activity.jobManager.addJobInBackground(new MandateValidationJob(status, AddBankAccountActivity.getJpUserId(runnable.activity), AddBankAccountActivity.getJpUserAccountId(runnable.activity)));
    } else {
      runnable.activity.jobManager.addJobInBackground(new MandateValidationJob("", AddBankAccountActivity.getJpUserId(runnable.activity), AddBankAccountActivity.getJpUserAccountId(runnable.activity)));

      // With useJpAccount true a new challenge is requested. Otherwise isFirstLoad is reset so the
      // profile reload refills the form, a MandateRequest is sent and the failure dialog is shown;
      // the return skips user creation.
      if (runnable.useJpAccount) {
        AddBankAccountActivity.requestJpAccount(runnable.activity, AddBankAccountActivity.getJpUserId(runnable.activity));
      } else {
        AddBankAccountActivity.setFirstLoad(runnable.activity, true);
        AddBankAccountActivity.retryJpUserProfile(runnable.activity);

        runnable.activity.jobManager.addJobInBackground(new MandateRequest(AddBankAccountActivity.getJpUserAccountId(runnable.activity), 1, AddBankAccountActivity.getJpUserId(runnable.activity)));

        runnable.activity.showErrorDialog(runnable.activity, null, runnable.activity.getResources().getString(R.string.mandate_failed_error), "Ok", null, null, true, 0, false, 0, false);
      }
      return;
    }
    AddBankAccountActivity.startJpUserCreate(runnable.activity);
  }

  @Override
  public void onError(int code, String message) {

    Log.d(AddBankAccountActivity.getTag(), "lctsignMessage s: " + code);
    Log.d(AddBankAccountActivity.getTag(), "lctsignMessage s1: " + message);

    CryptoUtils.logEvent(AddBankAccountActivity.getTag(), "jp_add_card_sdk_sign_mandate_failed", message, "", code);

    runnable.activity.hideLoading();

    runnable.activity.jobManager.addJobInBackground(new MandateValidationJob("", AddBankAccountActivity.getJpUserId(runnable.activity), AddBankAccountActivity.getJpUserAccountId(runnable.activity)));

    if (runnable.useJpAccount) {
      AddBankAccountActivity.requestJpAccount(runnable.activity, AddBankAccountActivity.getJpUserId(runnable.activity));
    } else {
      AddBankAccountActivity.setFirstLoad(runnable.activity, true);
      AddBankAccountActivity.retryJpUserProfile(runnable.activity);

      runnable.activity.jobManager.addJobInBackground(new MandateRequest(AddBankAccountActivity.getJpUserAccountId(runnable.activity), 1, AddBankAccountActivity.getJpUserId(runnable.activity)));

      runnable.activity.showErrorDialog(runnable.activity, null, runnable.activity.getResources().getString(R.string.mandate_failed_error), "Ok", null, null, true, 0, false, 0, false);
    }
  }
}
