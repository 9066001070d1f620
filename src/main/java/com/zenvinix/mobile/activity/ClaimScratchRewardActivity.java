/*
 * Shows a scratch-card reward: the player scratches a cover away to see the amount, which the
 * server returns for the gift id. onCreate hides the views over 200 ms and builds a
 * ScratchoffController over the scratch view and the view behind it. After 400 ms it fades the
 * scratch view in, then the view behind, and queues a PostDailyGiftsJob. The NamePairC subscriber
 * writes the returned amount into amountView or shows an error dialog. Scratching past the
 * threshold calls revealGift, which marks the card scratched and brings in the claim button. The
 * controller is driven from onResume, onPause and onDestroy, and onBackPressed fades everything
 * before finishing with RESULT_OK.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jackpocket.scratchoff.views.ScratchableLinearLayout;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;

import org.greenrobot.eventbus.ThreadMode;

import listeners.DialogCallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.jackpocket.scratchoff.ScratchoffController;

public class ClaimScratchRewardActivity extends BaseActivity {

    public static final String TAG = "ClaimScratchRewardActivity";

    private TextView amountView;
    private TextView claimButton;
    private ScratchableLinearLayout scratchView;
    private RelativeLayout scratchViewBehind;
    private RelativeLayout giftRevealedBackground;
    private int giftId;
    private ScratchoffController scratchOffBuilder;
    /**
     * Set only by revealGift; once true, onBackPressed stops fading the scratch view, which
     * revealGift has set to GONE by then.
     */
    private boolean scratched;
    private CustomFontButton doublePointsButton;
    private int animationDuration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_claim_layout);

        // payload
        scratched = false;
        // Milliseconds for every fade in this activity, including the initial hiding ones.
        animationDuration = 200;

        if (getIntent() != null) {
            giftId = getIntent().getIntExtra("id", 0);
            getIntent().getIntExtra("position", 0);
        }

        // wire views
        claimButton = findViewById(R.id.claimBtn);
        amountView = findViewById(R.id.amountTv);
        doublePointsButton = findViewById(R.id.btnDoublePoints);
        doublePointsButton.setVisibility(View.GONE);
        giftRevealedBackground = findViewById(R.id.gift_revealed_background_iv);
        scratchView = findViewById(R.id.scratch_view);
        scratchViewBehind = findViewById(R.id.scratch_view_behind);

        // Recolours the status bar 300 ms after creation, before the 400 ms reveal step.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Window window = getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(ContextCompat.getColor(ClaimScratchRewardActivity.this, R.color.app_color_blue));
            }
        }, 300);

        // These hiding fades take 200 ms, so they end before the 400 ms fade-in below starts.
        claimButton.animate().alpha(0).setDuration(animationDuration).setListener(null);
        scratchView.animate().alpha(0).setDuration(animationDuration).setListener(null);
        scratchViewBehind.animate().alpha(0).setDuration(animationDuration).setListener(null);
        giftRevealedBackground.animate().alpha(0).setDuration(animationDuration).setListener(null);

        // With threshold 0.4, once 40% of the scratch layer is cleared by 30 dp touches, the layer
        // is cleared with a fade and revealGift runs.
        scratchOffBuilder = new ScratchoffController(this)
                .setThresholdPercent(0.4)
                .setTouchRadiusDip(this, 30)
                .setFadeOnClear(true)
                .setClearOnThresholdReached(true)
                .setCompletionCallback(() -> revealGift())
                .attach(findViewById(R.id.scratch_view), findViewById(R.id.scratch_view_behind));


        claimButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Final copy so the delayed runnable sends the id read from the intent.
        final int savedGiftId = giftId;
        // The view behind fades in only after the scratch view finishes, giving 400 + 200 ms
        // before it starts. The revealed background and the claim request start at 400 ms.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                //show the scratch view
                scratchView.animate().alpha(1).setDuration(animationDuration)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                scratchViewBehind.animate().alpha(1).setDuration(animationDuration).setListener(null);

                            }
                        });
                giftRevealedBackground.animate().alpha(1).setDuration(animationDuration).setListener(null);
                //Make a request to fetch the amount
                requestClaim(savedGiftId);
            }
        }, 400);


    }

    /**
     * The claim button reaches alpha 1 before the scratch layer is hidden. The button is enabled
     * only after the second, nested fade ends.
     */
    private void revealGift() {
        scratched = true;

        claimButton.animate().alpha(1).setDuration(animationDuration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                scratchView.setVisibility(View.GONE);

                claimButton.animate().alpha(1).setDuration(animationDuration).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        claimButton.setEnabled(true);
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The scratch helper must be released before super.onDestroy; onDestroy, onResume and onPause track the
        // activity lifecycle.
        scratchOffBuilder.onDestroy();

        super.onDestroy();
    }

    /**
     * Forwards resume to the controller after the activity has resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        scratchOffBuilder.onResume();
    }

    /**
     * Pauses the controller before the activity itself pauses, the reverse of onResume.
     */
    @Override
    protected void onPause() {
        scratchOffBuilder.onPause();
        super.onPause();
    }

    /**
     * Back, the claim button and the dialog buttons all end here. Finishing is tied to the fade of
     * the view behind the scratch layer, so the screen closes after 200 ms.
     */
    @Override
    public void onBackPressed() {
        giftRevealedBackground.animate().alpha(0).setDuration(animationDuration).setListener(null);
        claimButton.animate().alpha(0).setDuration(animationDuration).setListener(null);

        if (!scratched) {
            scratchView.animate().alpha(0).setDuration(animationDuration).setListener(null);
        }

        scratchViewBehind.animate().alpha(0).setDuration(animationDuration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // A Throwable from registering is swallowed; without registration the claim result is
        // never delivered here.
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
     * Delivered on the main thread, so views are updated directly without runOnUiThread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostDailyGiftClaimWebJobCompletedEvent(final NamePairC event) {
        hideLoading();

        // On success the second value is the amount; it fills amountView whether or not the card
        // has been scratched yet.
        if (event.getFirst().equalsIgnoreCase(AppConstants.SUCCESS)) {
            amountView.setText(event.getSecond());
        } else {
            //show error message
            if (event.getSecond() != null && event.getSecond().equalsIgnoreCase(AppConstants.GIFT_NOT_AVAILABLE)) {
                // For an unavailable gift only the OK button closes the screen; the negative
                // callback is empty.
                showErrorDialog(ClaimScratchRewardActivity.this, "Error", "Gift not available. Try again tomorrow",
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
                showErrorDialog(ClaimScratchRewardActivity.this, "Error", getString(R.string.default_error_message),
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

    /**
     * Default thread mode runs on the poster's thread, so the UI work is posted to the main
     * thread.
     */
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
     * Offline, a snackbar anchored on amountView replaces the job, and no result event follows.
     */
    public void requestClaim(int giftCode) {
        if (requiresNetwork()) {
            jobManager.addJobInBackground(new PostDailyGiftsJob(giftCode));
        } else {
            showSnackbar(amountView, getString(R.string.no_internet_connetion));
        }
    }
}
