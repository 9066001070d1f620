/*
 * Runs the daily-gift claim screen: it fades in a closed gift, claims the gift id passed in the
 * intent, and opens the gift to show the amount the server returns. onCreate makes all animated
 * views transparent and posts timed steps on a main-looper Handler; the last step calls claimGift
 * after one second. claimGift enqueues a PostDailyGiftsJob, and its result arrives as a NamePairC
 * on the EventBus while the activity is between onStart and onStop. On success the amount text is
 * filled from the response before giftOpen fades it in. A failure shows one of two error dialogs,
 * and the claim button and dialogs leave through onBackPressed, which fades out and finishes with
 * RESULT_OK.
 */
package com.zenvinix.mobile.activity;

import app.jobs.PostDailyGiftsJob;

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

import app.events.NamePairC;
import app.events.SerializableMarker2;

import org.greenrobot.eventbus.ThreadMode;

import listeners.DialogCallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.config.AppConstants;

public class ClaimGiftRewardActivity
        extends BaseActivity {

    private TextView claimButton;
    private TextView amountText;
    private LinearLayout bgView;
    private RelativeLayout giftRevealedBackground;
    private RelativeLayout giftIconView;
    private RelativeLayout giftBackground;
    private AppCompatImageView giftTopImage;
    /**
     * Fade length in milliseconds for every alpha change here, set to 200 in onCreate.
     */
    private int animationDuration;
    private AnticipateOvershootInterpolator interpolator;
    /**
     * Gift id from the "id" extra. It stays 0 when there is no intent or no such extra, and
     * claimGift then sends that 0.
     */
    private int giftId;
    /**
     * Main-looper handler for all delayed steps from onCreate, emptied in onDestroy.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_claim_reward);

        animationDuration = 200;
        if (getIntent() != null) {
            giftId = getIntent().getIntExtra("id", 0);
        }

        interpolator = new AnticipateOvershootInterpolator();

        // No text is set here; the amount comes only from a successful response's second value.
        amountText = findViewById(R.id.amountTv);
        bgView = findViewById(R.id.bg_view);
        claimButton = findViewById(R.id.claimBtn);
        giftIconView = findViewById(R.id.gift_icon_view);
        giftBackground = findViewById(R.id.gift_background_iv);
        giftRevealedBackground = findViewById(R.id.gift_revealed_background_iv);

        // A zero-length alpha animation hides the view at once and drops any earlier listener, so
        // later fades start from 0.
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

        // Visible but transparent, so the layout is fixed from the start and only alpha changes
        // afterwards.
        claimButton.setVisibility(View.VISIBLE);
        giftIconView.setVisibility(View.VISIBLE);

        claimButton.animate().alpha(0)
                .setDuration(0)
                .setListener(null);
        giftIconView.animate().alpha(0)
                .setDuration(0)
                .setListener(null);

        // Delays are counted from onCreate: gift fade-in at 400 ms, backdrop swap at 500 ms,
        // status bar colour at 700 ms and claim at 1000 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Window window = ClaimGiftRewardActivity.this.getWindow();
                // Clearing translucent status and enabling bar backgrounds is needed for the
                // status bar colour to show.
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(ContextCompat.getColor(ClaimGiftRewardActivity.this, R.color.app_color_blue));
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

        // The claim goes out after the 400 ms fade-in and its 200 ms duration have finished.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                claimGift(giftId);

            }
        }, 1000);

        // The claim button closes the screen through the same fade-out as back.
        claimButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClaimGiftRewardActivity.this.onBackPressed();
            }
        });
    }
  
   /**
    * Takes the daily-gift result on the main thread, so runOnUiThread runs its block at once. The
    * first value equal to SUCCESS, ignoring case, means success. On failure, a second value equal
    * to GIFT_NOT_AVAILABLE gets its own message, and anything else, including null, gets the
    * default error.
    */
   @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostDailyGiftClaimWebJobCompletedEvent(NamePairC responseStatus) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();

                if (responseStatus.getFirst().equalsIgnoreCase(AppConstants.SUCCESS)) {

                    // The text is set before giftOpen, so it is already in place when the amount
                    // fades in at the end of the rotation.
                    amountText.setText(responseStatus.getSecond());

                    giftOpen(giftTopImage);

                } else {
                    if (responseStatus.getSecond() != null && responseStatus.getSecond().equalsIgnoreCase(AppConstants.GIFT_NOT_AVAILABLE)) {
                        // Only the positive button leaves this dialog; the negative callback is
                        // empty.
                        showErrorDialog(
                                ClaimGiftRewardActivity.this,
                                "Error",
                                "Gift not available. Try again tomorrow",
                                ClaimGiftRewardActivity.this.getResources().getString(R.string.ok),
                                null,
                                new DialogCallback() {
                                    @Override
                                    public void onPositiveClick() {
                                        ClaimGiftRewardActivity.this.onBackPressed();
                                    }

                                    @Override
                                    public void onNegativeClick() {
                                    }
                                },
                                false,
                                0,
                                false,
                                0L,
                                false);
                    } else {
                        // The generic error dialog leaves the screen from either button.
                        showErrorDialog(
                                ClaimGiftRewardActivity.this,
                                "Error",
                                ClaimGiftRewardActivity.this.getString(R.string.default_error_message),
                                ClaimGiftRewardActivity.this.getResources().getString(R.string.ok),
                                null,
                                new DialogCallback() {
                                    @Override
                                    public void onPositiveClick() {
                                        ClaimGiftRewardActivity.this.onBackPressed();
                                    }

                                    @Override
                                    public void onNegativeClick() {
                                        ClaimGiftRewardActivity.this.onBackPressed();
                                    }
                                },
                                false,
                                0,
                                false,
                                0L,
                                false);
                    }
                }
            }
        });
    }
  
    /**
     * Without a thread mode, EventBus delivers on the posting thread, which can be a background
     * one, so hiding the loading indicator is moved to the UI thread. The event's content is not
     * read.
     */
    @Subscribe
    public void onPostAdMobGiftBonusWebJobCompletedEvent(SerializableMarker2 responseStatus) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any Throwable from register is swallowed; if registration fails, no claim result reaches
        // this screen.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable exception) {
        }
    }

    @Override
    protected void onStop() {
        // Pairs with onStart, so results posted while the screen is stopped are not delivered
        // here.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cancels queued steps, including the pending claimGift call, so they do not run after
        // destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    /**
     * Moves the view 10 px left and 110 px up while turning it 25 degrees anticlockwise, both over
     * 300 ms, and fill-after holds it in that end pose.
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

        // Pivot 0,0 in absolute coordinates is the view's top-left corner, which the lid swings
        // about.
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

        // Both animations begin together in the set and end together after 300 ms.
        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(rotateAnimation);
        animationSet.setFillAfter(true);
        animationSet.setFillEnabled(true);
        v.startAnimation(animationSet);

    }

    /**
     * Does not call super. The claim button fades out first, and its end callback finishes with
     * RESULT_OK, so leaving takes at least 200 ms; the fades started just before finish are not
     * awaited.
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

    /**
     * Enqueues the claim for the given id only when the network check passes. Otherwise a snackbar
     * appears on the amount text, no result event follows, and the gift stays closed.
     */
    public void claimGift(int id){

        if (requiresNetwork()) {

            jobManager.addJobInBackground(new PostDailyGiftsJob(id));

        } else {
            showSnackbar(amountText, this.getString(R.string.no_internet_connetion));
        }
    }
}
