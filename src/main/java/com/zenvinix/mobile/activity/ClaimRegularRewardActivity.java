/*
 * Shows a reward screen that asks the server to claim a gift, then reveals the amount it returns.
 * onCreate reads the amount and gift id from the intent and makes every reward view transparent at
 * once. Timed main-thread posts then fade in the gift icon and queue a PostDailyGiftsJob (at 400
 * ms), and recolour the status bar (at 700 ms). The result comes back through the NamePairC
 * subscriber. Success runs showAmount to fade in the amount, the revealed background and the claim
 * button. Failure shows an error dialog. Back, the claim button and the error dialogs all leave
 * through onBackPressed with RESULT_OK.
 */
package com.zenvinix.mobile.activity;

import app.config.AppConstants;
import app.events.NamePairC;
import app.events.SerializableMarker2;
import app.jobs.PostDailyGiftsJob;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenvinix.mobile.R;

import org.greenrobot.eventbus.ThreadMode;

import listeners.DialogCallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ClaimRegularRewardActivity extends BaseActivity {

    private TextView amountView;
    private TextView claimButton;
    private RelativeLayout giftBackground;
    private RelativeLayout giftRevealedBackground;
    private RelativeLayout giftIconView;
    private AnticipateOvershootInterpolator interpolator;
    private LinearLayout bgView;
    private int giftId;
    /**
     * Milliseconds for the visible fades; set to 200 in onCreate, while the initial hiding fades
     * use an explicit 0.
     */
    private int animationDuration;

    /**
     * Does not delegate to super: it waits for the claim button's fade to end, then sets RESULT_OK
     * and finishes. The claim button, the back key and the dialog buttons therefore all close the
     * screen the same way.
     */
    @Override
    public void onBackPressed() {
        claimButton.animate().alpha(0).setDuration(animationDuration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                claimButton.setVisibility(View.GONE);
                giftBackground.animate().alpha(0).setDuration(animationDuration).setListener(null);
                giftIconView.animate().alpha(0).setDuration(animationDuration).setListener(null);
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regular_reward);
        // payload
        String amount = "0";
        animationDuration = 200;
        if (getIntent() != null) {
            // When the AMOUNT extra is absent this returns null, replacing the "0" default; a
            // successful claim later overwrites the text anyway.
            amount = getIntent().getStringExtra(AppConstants.AMOUNT);
            // Defaults to 0 without an "id" extra; this value is the gift code passed to the claim
            // job.
            giftId = getIntent().getIntExtra("id", 0);
            getIntent().getIntExtra("position", 0);
        }
        interpolator = new AnticipateOvershootInterpolator();

        // wire views
        bgView = findViewById(R.id.bg_view);
        giftBackground = findViewById(R.id.gift_background_iv);
        giftRevealedBackground = findViewById(R.id.gift_revealed_background_iv);
        claimButton = findViewById(R.id.claimBtn);
        giftIconView = findViewById(R.id.gift_icon_view);
        amountView = findViewById(R.id.amountTv);
        amountView.setText(amount);

        claimButton.setVisibility(View.VISIBLE);
        giftIconView.setVisibility(View.VISIBLE);
        // Zero-duration fades make the views transparent immediately but keep them in layout, so
        // the later fades to alpha 1 start from fully hidden.
        amountView.animate().alpha(0).setDuration(0).setListener(null);
        claimButton.animate().alpha(0).setDuration(0).setListener(null);
        giftIconView.animate().alpha(0).setDuration(0).setListener(null);
        giftBackground.animate().alpha(0).setDuration(0).setListener(null);
        giftRevealedBackground.animate().alpha(0).setDuration(0).setListener(null);

        // Runs 700 ms after creation, after the 400 ms icon and claim step below, and swaps the
        // translucent status bar for a solid app-colour one.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Window window = getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(ContextCompat.getColor(ClaimRegularRewardActivity.this, R.color.app_color_blue));
            }
        }, 700);

        // Copies the id into a final local so the delayed runnable sends the value read from the
        // intent.
        final int savedGiftId = giftId;
        // After 400 ms the icon fades in and the claim request is queued; neither step waits for
        // the other.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                //show the icon
                giftIconView.animate().alpha(1).setDuration(animationDuration)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                            }
                        });

                //Make a request to fetch the amount
                requestClaim(savedGiftId);
            }
        }, 400);

        // Claiming just leaves the screen, because the reward was already requested in onCreate.
        claimButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Any Throwable from registering is caught and ignored, so the screen still opens; without
        // registration no claim result reaches the subscribers.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable t) {

        }
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Delivered on the main thread, so runOnUiThread here runs the body at once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostDailyGiftClaimWebJobCompletedEvent(final NamePairC event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();

                // On success the second value is the amount text to show. Otherwise it is an error
                // code, compared case-insensitively and checked for null first.
                if (event.getFirst().equalsIgnoreCase(AppConstants.SUCCESS)) {
                    showAmount(amountView, event.getSecond());
                } else {
                    //show error message
                    if (event.getSecond() != null && event.getSecond().equalsIgnoreCase(AppConstants.GIFT_NOT_AVAILABLE)) {
                        // Only the OK button closes the screen here; the negative callback does
                        // nothing.
                        showErrorDialog(ClaimRegularRewardActivity.this, "Error", "Gift not available. Try again tomorrow",
                                getResources().getString(R.string.ok), null, new DialogCallback() {
                                    @Override
                                    public void onNegativeClick() {
                                    }

                                    @Override
                                    public void onPositiveClick() {
                                        onBackPressed();
                                    }
                                }, Boolean.FALSE, 0, false, 0, false);
                    } else {
                        // Any other failure closes the screen from either dialog button.
                        showErrorDialog(ClaimRegularRewardActivity.this, "Error", getString(R.string.default_error_message),
                                getResources().getString(R.string.ok), null, new DialogCallback() {
                                    @Override
                                    public void onNegativeClick() {
                                        onBackPressed();
                                    }

                                    @Override
                                    public void onPositiveClick() {
                                        onBackPressed();
                                    }
                                }, Boolean.FALSE, 0, false, 0, false);
                    }
                }
            }
        });
    }

    @Subscribe
    public void onPostAdMobGiftBonusWebJobCompletedEvent(final SerializableMarker2 event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
            }
        });
    }


    /**
     * Fades in the icon, the amount, the revealed background and the claim button together. The
     * amount text is set when its fade starts, then the passed view gets a short pulse.
     */
    public void showAmount(final View view, final String amount) {

        giftIconView.animate().alpha(1).setDuration(animationDuration).setListener(null);
        amountView.animate().alpha(1).setDuration(animationDuration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                amountView.setText(amount);

                // Scales from 100% to 105% on both axes around the point (50, 50) in the view's
                // own pixels.
                Animation scaleAnimation = new ScaleAnimation(1, 1.05f, 1, 1.05f, 50f, 50f);
                scaleAnimation.setDuration(200);
                scaleAnimation.setRepeatCount(2);
                // This later call is the one that takes effect: repeat count 1 means the 200 ms
                // scale plays twice.
                scaleAnimation.setRepeatCount(1);
                scaleAnimation.setInterpolator(interpolator);

                scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                view.startAnimation(scaleAnimation);
            }
        });
        giftRevealedBackground.animate().alpha(1).setDuration(animationDuration).setListener(null);
        claimButton.animate().alpha(1).setDuration(animationDuration).setListener(null);
    }

    /**
     * When requiresNetwork() returns false, only a snackbar is shown and no job is queued, so no
     * result event follows.
     */
    public void requestClaim(int giftCode) {
        if (requiresNetwork()) {
            jobManager.addJobInBackground(new PostDailyGiftsJob(giftCode));
        } else {
            showSnackbar(amountView, getString(R.string.no_internet_connetion));
        }
    }
}
