/*
 * Shows a friend-reward claim screen that fades in a closed gift, asks the server to credit the
 * reward, and animates the gift open when the result arrives. onCreate makes every animated view
 * transparent, then queues timed steps on a main-looper Handler that fade the gift in, swap the
 * backdrop, recolour the status bar and finally call requestClaim. requestClaim enqueues a
 * ClaimRequestJob, and its outcome comes back as a ValueHolder on the EventBus, which the activity
 * only listens to between onStart and onStop. A success plays giftOpen, which reveals the amount
 * and the claim button. The claim button and either error-dialog button leave through
 * onBackPressed, which fades out and finishes with RESULT_OK.
 */
package com.zenvinix.mobile.activity;

import app.jobs.ClaimRequestJob;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;

import app.events.ValueHolder;

import org.greenrobot.eventbus.ThreadMode;

import listeners.DialogCallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.config.AppConstants;
import app.config.CryptoUtils;

public class ClaimFriendRewardActivity
        extends BaseActivity {

    private TextView claimButton;
    private TextView amountText;
    private LinearLayout bgView;
    private RelativeLayout giftRevealedBackground;
    private RelativeLayout giftIconView;
    private RelativeLayout giftBackground;
    private AppCompatImageView giftTopImage;
    /**
     * Length in milliseconds of every fade on this screen, set to 200 in onCreate; giftOpen's own
     * 300 ms motion does not use it.
     */
    private int animationDuration;
    private AnticipateOvershootInterpolator interpolator;
    private CustomFontButton doublePointsButton;
    /**
     * Main-looper handler that holds every delayed step posted in onCreate, so onDestroy can
     * cancel all of them with one call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_reward);

        animationDuration = 200;
        final String friendUserId = getIntent().getStringExtra("friendUserId");
        // The extra holds the amount in hundredths, so "12550" becomes 125.5 before formatting. A
        // missing extra makes parseDouble throw NullPointerException, and a non-numeric one throws
        // NumberFormatException, so onCreate does not complete in either case.
        final double amount = Double.parseDouble(getIntent().getStringExtra("amount")) / 100.0;

        interpolator = new AnticipateOvershootInterpolator();

        amountText = findViewById(R.id.amountTv);
        amountText.setText("LKR " + CryptoUtils.formatAmount(amount + ""));
        bgView = findViewById(R.id.bg_view);
        claimButton = findViewById(R.id.claimBtn);
        giftIconView = findViewById(R.id.gift_icon_view);
        giftBackground = findViewById(R.id.gift_background_iv);
        giftRevealedBackground = findViewById(R.id.gift_revealed_background_iv);
        doublePointsButton = findViewById(R.id.btnDoublePoints);

        // The double-points button stays hidden until a successful claim result arrives, and its
        // click listener does nothing.
        doublePointsButton.setVisibility(View.GONE);

        doublePointsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // A zero-duration animation sets alpha to 0 at once and clears any listener left on the
        // view's animator, so each later fade starts from fully transparent.
        giftBackground.animate().alpha(0)
                .setDuration(0)
                .setListener(null);
        giftRevealedBackground.animate().alpha(0)
                .setDuration(0)
                .setListener(null);

        amountText.animate().alpha(0)
                .setDuration(0)
                .setListener(null);

        giftTopImage = findViewById(R.id.gift_top_iv);

        // The claim button and gift icon are made visible but transparent, so they keep their
        // layout space and only their alpha changes later.
        claimButton.setVisibility(View.VISIBLE);
        giftIconView.setVisibility(View.VISIBLE);

        claimButton.animate().alpha(0)
                .setDuration(0)
                .setListener(null);
        giftIconView.animate().alpha(0)
                .setDuration(0)
                .setListener(null);

        // Each delay is counted from onCreate, not from the previous step, so the screen runs in
        // this order whatever the posting order: gift fade-in at 400 ms, backdrop swap at 500 ms,
        // status bar colour at 700 ms and claim request at 1000 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Window window = ClaimFriendRewardActivity.this.getWindow();
                // The translucent-status flag must be cleared and system bar backgrounds enabled,
                // or setStatusBarColor has no visible effect.
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(ContextCompat.getColor(ClaimFriendRewardActivity.this, R.color.app_color_blue));
            }
        }, 700);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bgView.setBackground(getResources().getDrawable(R.drawable.claim_view_full));
            }
        }, 500);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                giftIconView.animate().alpha(1)
                        .setDuration(animationDuration)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                            }
                        });

                giftBackground.animate().alpha(1)
                        .setDuration(animationDuration)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                            }
                        });
            }
        }, 400);

        // The request starts only after the 400 ms fade-in and its 200 ms duration have both
        // passed.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                requestClaim(friendUserId);

            }
        }, 1000);

        // Tapping claim leaves through the same fade-out path as the back key.
        claimButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClaimFriendRewardActivity.this.onBackPressed();
            }
        });
    }

    /**
     * Receives the claim job's result on the main thread, so views are changed directly. Only a
     * value equal to AppConstants.SUCCESS, ignoring case, opens the gift. A null or any other
     * value shows the error dialog, and both of its buttons leave the screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostClaimFriendRewardWebJobCompletedEvent(ValueHolder event) {

        // requestClaim showed the loading indicator before it enqueued the job, so the indicator
        // is cleared first on both outcomes.
        hideLoading();

        if (event.getValue() != null && event.getValue().equalsIgnoreCase(AppConstants.SUCCESS)) {

            giftOpen(giftTopImage);

            doublePointsButton.setVisibility(View.VISIBLE);

        } else {
            showErrorDialog(
                    this,
                    "Error",
                    this.getString(R.string.default_error_message),
                    this.getResources().getString(R.string.ok),
                    null,
                    new DialogCallback() {
                        @Override
                        public void onPositiveClick() {
                            ClaimFriendRewardActivity.this.onBackPressed();
                        }

                        @Override
                        public void onNegativeClick() {
                            ClaimFriendRewardActivity.this.onBackPressed();
                        }
                    },
                    false,
                    0,
                    false,
                    0L,
                    false);
        }
    }


    /**
     * Any Throwable from register is swallowed. If registration fails, the screen does not crash,
     * but it then receives no claim result.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable exception) {
        }
    }

    /**
     * Unregistering here pairs with onStart, so results posted while the screen is stopped are not
     * delivered to it.
     */
    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Removing all callbacks keeps queued steps, including the delayed claim request, from running
     * against a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Shows loading and enqueues the claim only when the network check passes. Otherwise a
     * snackbar anchored on the amount text appears, no result event follows, and the gift stays
     * closed with the claim button transparent.
     */
    private void requestClaim(String friendUserId) {

        if (requiresNetwork()) {
            showLoading();
            jobManager.addJobInBackground(new ClaimRequestJob(friendUserId));

        } else {
            showSnackbar(amountText, this.getString(R.string.no_internet_connetion));
        }
    }

    /**
     * Lifts and tilts the given view as one set over 300 ms. It moves 10 px left and 110 px up
     * while rotating 25 degrees anticlockwise, and fill-after holds it in that end pose.
     */
    public void giftOpen(View v){

        AnimationSet animationSet = new AnimationSet(true);
        TranslateAnimation translateAnimation = new TranslateAnimation(0, -10,0, -110);
        translateAnimation.setDuration(300);
        translateAnimation.setFillAfter(true);
        translateAnimation.setFillEnabled(true);


        translateAnimation.setInterpolator(interpolator);

        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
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

        // With the absolute-pivot constructor, pivot 0,0 is the view's top-left corner, so the lid
        // swings about that corner.
        RotateAnimation rotateAnimation = new RotateAnimation(0,-25,
                0,
                0);

        rotateAnimation.setDuration(300);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setFillEnabled(true);

        rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            // The reveal waits for the rotation to end. The amount, revealed background and claim
            // button then fade in while the closed-gift background fades out.
            @Override
            public void onAnimationEnd(Animation animation) {
                amountText.animate().alpha(1)
                        .setDuration(animationDuration)
                        .setListener(null);
                giftBackground.animate().alpha(0)
                        .setDuration(animationDuration)
                        .setListener(null);
                giftRevealedBackground.animate().alpha(1)
                        .setDuration(animationDuration)
                        .setListener(null);

                claimButton.animate().alpha(1)
                        .setDuration(animationDuration)
                        .setListener(null);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Both animations start together in the set and share the 300 ms duration, so the slide
        // and the tilt finish at the same moment.
        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(rotateAnimation);
        animationSet.setFillAfter(true);
        animationSet.setFillEnabled(true);
        v.startAnimation(animationSet);

    }

    /**
     * Replaces the default back behaviour without calling super. The claim button fades out first,
     * and only its end callback finishes the screen with RESULT_OK, so leaving waits for that 200
     * ms fade. The fades started just before finish are not waited for.
     */
    @Override
    public void onBackPressed() {

        claimButton.animate().alpha(0)
                .setDuration(animationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {

                        claimButton.setVisibility(View.GONE);
                        giftBackground.animate().alpha(0)
                                .setDuration(animationDuration)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {

                                    }
                                });
                        giftIconView.animate().alpha(0)
                                .setDuration(animationDuration)
                                .setListener(null);

                        bgView.setBackground(getResources().getDrawable(R.drawable.claim_view));
                        setResult(Activity.RESULT_OK);
                        finish();

                    }
                });
    }

}
