/*
 * Reward screen shown after a payment: it loops a Lottie animation, shows the surprise points from
 * the intent and routes onward when a button is tapped. Done always goes to the dashboard. Another
 * payment picks a destination from the extras, checked in this order: isFromLoanInstallment, then
 * productType, then isFromQRPay, then paymentType together with isFirstTimeAddingCard and
 * isFirstTimeInAppLoan. Back returns RESULT_OK to the caller. The EventBus registration lasts from
 * onStart to onStop.
 */
package com.zenvinix.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnticipateOvershootInterpolator;

import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

import app.config.AppConstants;
import org.greenrobot.eventbus.EventBus;

public class SurpriseRewardActivity extends BaseActivity {

    private LottieAnimationView animationView;

    private CustomFontTextView pointsAmountView;

    private CustomFontButton doneButton;
    
    private CustomFontButton anotherPaymentButton;

    private CustomFontTextView pointsView;

    private int rewardId;
    private String paymentType = "";
    private boolean isFirstTimeAddingCard = false;
    private boolean isFromQRPay = false;
    private boolean isFirstTimeInAppLoan = false;
    private AnticipateOvershootInterpolator interpolator = null;
    private double surpriseAmountInPoints = 0.0d;
    private String productType = "";
    /**
     * Every extra field keeps its default when its extra is absent, because each is read only
     * after a hasExtra check in onCreate.
     */
    private boolean isFromLoanInstallment = false;

    @Override
    public void onBackPressed() {
        // The result is set before finish so the caller receives RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_surprise_reward);

        if (getIntent() != null) {

            rewardId = getIntent().getIntExtra("id", 0);
        }

        interpolator = new AnticipateOvershootInterpolator();

        animationView = findViewById(R.id.animationView);
        pointsAmountView = findViewById(R.id.tvPointsAmount);
        anotherPaymentButton = findViewById(R.id.btnDoAnotherPayment);
        pointsView = findViewById(R.id.tvPoints);

        animationView.setAnimation("new_surprise_animation.json");
        // 1 is ValueAnimator.RESTART and -1 is ValueAnimator.INFINITE, so the animation replays
        // from its start forever.
        animationView.setRepeatMode(1);
        animationView.setRepeatCount(-1);
        animationView.playAnimation();

        doneButton = findViewById(R.id.btnDone);
        
        if (getIntent().hasExtra("paymentType")) {
            paymentType = getIntent().getStringExtra("paymentType");
        }
        if (getIntent().hasExtra("isFirstTimeAddingCard")) {
            isFirstTimeAddingCard = getIntent().getBooleanExtra("isFirstTimeAddingCard", false);
        }
        if (getIntent().hasExtra("isFromQRPay")) {
            isFromQRPay = getIntent().getBooleanExtra("isFromQRPay", false);
        }
        if (getIntent().hasExtra("isFirstTimeInAppLoan")) {
            isFirstTimeInAppLoan = getIntent().getBooleanExtra("isFirstTimeInAppLoan", false);
        }
        if (getIntent().hasExtra("productType")) {
            productType = getIntent().getStringExtra("productType");
        }
        if (getIntent().hasExtra("surpriseAmountInPoints")) {
            surpriseAmountInPoints = getIntent().getDoubleExtra("surpriseAmountInPoints", 0.0d);
            // "%.0f" rounds to a whole number, e.g. 12.6 becomes "+13"; no locale is passed, so
            // the digits follow the device's default locale.
            pointsAmountView.setText(String.format("+%.0f", surpriseAmountInPoints));
            String points = String.format("%.0f",surpriseAmountInPoints);
            // The same rounded number, without the plus sign, goes into the extra_points format
            // string.
            pointsView.setText(String.format(getString(R.string.extra_points), points));
        }
        if (getIntent().hasExtra("isFromLoanInstallment")) {
            isFromLoanInstallment = getIntent().getBooleanExtra("isFromLoanInstallment", false);
        }

        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(SurpriseRewardActivity.this, DashboardActivity.class);
                // CLEAR_TOP reuses a DashboardActivity already in the task and removes the screens
                // above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);

                finish();
            }
        });

        // Only paymentType "1" (case-insensitive) gets the another_topup label; every other value,
        // including the default "", gets another_bill_payment.
        if (paymentType.equalsIgnoreCase("1")) {
            
            anotherPaymentButton.setText(getResources().getString(R.string.another_topup));
        } else {
            anotherPaymentButton.setText(getResources().getString(R.string.another_bill_payment));
        }
        
        anotherPaymentButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
    
                // The loan installment flag wins over every other extra; this path then reaches
                // the finish at the end of the handler.
                if (isFromLoanInstallment) {

                    Intent intent = new Intent(SurpriseRewardActivity.this, InAppCreditInstallmentsActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                } else {

                    // Only whether productType is present is checked here, so even an empty
                    // productType takes this branch and, through the else below, ends in
                    // BillsActivity.
                    if (getIntent().hasExtra("productType")) {

                        if (productType.equalsIgnoreCase("120")) {

                            Intent intent = new Intent(SurpriseRewardActivity.this, FundTransfersActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        } else if (productType.equalsIgnoreCase("60")) {

                            Intent intent = new Intent(SurpriseRewardActivity.this, FundTransferOptionsActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }

                        // This chain is checked after the one above, not instead of it, so "120"
                        // and "60" each start an activity in both chains.
                        if (productType.equalsIgnoreCase("120")) {

                            Intent intent = new Intent(SurpriseRewardActivity.this, FundTransferOptionsActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();

                        } else if (productType.equalsIgnoreCase("60")) {

                            Intent intent = new Intent(SurpriseRewardActivity.this, SendMoneyMainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();

                        } else {

                            Intent intent = new Intent(SurpriseRewardActivity.this, BillsActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }
                        // Returns before the closing finish, which each branch here has already
                        // called.
                        return;

                    } else {

                        // A QR payment goes back to the dashboard whatever paymentType says.
                        if (isFromQRPay) {

                            Intent intent = new Intent(SurpriseRewardActivity.this, DashboardActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            startActivity(intent);

                        } else {

                            // Taken when no card is being added for the first time and paymentType
                            // is null, "-9" or "118"; for example, paymentType "-9" with
                            // isFirstTimeAddingCard true skips this branch and ends in
                            // BillsActivity.
                            if (!isFirstTimeAddingCard && (paymentType == null || paymentType.equalsIgnoreCase("-9") || paymentType.equalsIgnoreCase("118"))) {

                                if (paymentType != null && paymentType.equalsIgnoreCase("118")) {

                                    if(!isFirstTimeInAppLoan) {

                                        Intent intent = new Intent(SurpriseRewardActivity.this, AllLoansActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                    } else {
                                        Intent intent = new Intent(SurpriseRewardActivity.this, DashboardActivity.class);
                                        // OPEN_LOANS_LIST is stored with commit before the
                                        // dashboard starts.
                                        preferencesEditor.putBoolean(AppConstants.OPEN_LOANS_LIST, true);
                                        preferencesEditor.commit();
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                        finish();
                                    }
                                    // Returns before the finish at the end of the handler.
                                    return;
                                } else {

                                    Intent intent = new Intent(SurpriseRewardActivity.this, AllLoansActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
    
                                    finish();
                                }

                            } else if (paymentType == null || paymentType.equalsIgnoreCase("1") || paymentType.equalsIgnoreCase("113")) {

                                if(paymentType != null && paymentType.equalsIgnoreCase("113")) {
                                    Intent intent = new Intent(SurpriseRewardActivity.this, DashboardActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }
                                finish();

                            } else {
                                // Any other paymentType, including the default "", goes to bills.
                                Intent intent = new Intent(SurpriseRewardActivity.this, BillsActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        }
                    }

                }

                // Closes this screen for every path that did not return earlier.
                finish();
            }
        });

        Window window = getWindow();
        // The status bar colour only takes effect when translucent status is off and the window
        // draws the system bar backgrounds.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorWhite));

    }

    @Override
    public void onStart() {
        super.onStart();
        try {

            EventBus.getDefault().register(this);
        } catch (Throwable t) {
            // registration failures are ignored
        }
    }

    @Override
    protected void onStop() {

        // Pairs with the registration in onStart, so events are received only while the screen is
        // started.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
