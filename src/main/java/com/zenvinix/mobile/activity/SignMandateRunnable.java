/*
 * Shows progress, logs an analytics event and asks the activity's IdentitySdk to sign a mandate
 * with the authorize_just_pay text, handing the outcome to a SignMandateCallback that reads
 * useJpAccount.
 */
package com.zenvinix.mobile.activity;

import com.zenvinix.mobile.R;

import app.config.CryptoUtils;

class SignMandateRunnable implements Runnable {
  final AddBankAccountActivity activity;
  final boolean useJpAccount;

  SignMandateRunnable(AddBankAccountActivity activity, boolean useJpAccount) {
    this.activity = activity;
    this.useJpAccount = useJpAccount;
  }

  @Override
  public void run() {
    activity.showLoading();

    CryptoUtils.logEvent(AddBankAccountActivity.getTag(), "jp_add_card_sdk_sign_mandate", "", "", 0);
    AddBankAccountActivity.getIdentitySdk(activity).verify(activity.getResources().getString(R.string.authorize_just_pay), new SignMandateCallback(SignMandateRunnable.this));
  }
}
