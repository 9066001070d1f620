/*
 * Shows one user's level progress from a Payment passed in the "data" extra: the name, the level
 * reference, the reward amount, rating stars, a progress ring with its percentage, and a list of
 * upcoming levels. onCreate binds the views and then hands the Payment to initiateData, which
 * fills everything in. initiateData chooses between two progress layouts by the record's type
 * code, and the percentage it computes drives both the ring and the text. When the installment
 * number is positive, a shaking gift icon replaces the percentage text. Tapping the gift launches
 * ClaimFriendRewardActivity with request code 67, and onActivityResult for that code hides the
 * icon again.
 */
package com.zenvinix.mobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.R;
import com.timqi.sectorprogressview.ColorfulRingProgressView;

import app.adapters.UpcomingLevelAdapter;
import app.config.CryptoUtils;
import app.model.Payment;
import app.model.PaymentRecord;

import java.util.ArrayList;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

public class ProfileLevelDetailsActivity extends BaseActivity {

    private static final String TAG = ProfileLevelDetailsActivity.class.getSimpleName();

    private RecyclerView recyclerView;
    private UpcomingLevelAdapter levelAdapter;
    private ColorfulRingProgressView progressRing;
    private LinearLayout initialLevelLayout, phase2LevelLayout, inviteDataLayout;
    private TextView reloadsCountText, inviteCountText, userNameText, levelText, rewardText, progressText;
    private AppCompatImageView reloadConfirmIcon, cardConfirmIcon, inviteConfirmIcon, reload2ConfirmIcon, giftIcon;
    private MaterialRatingBar levelRatingBar;
    private RelativeLayout maxLevelLayout;
    private Animation shakeAnimation;
    /**
     * String forms of the payment's user id and amount paid, set in initiateData and forwarded as
     * extras when the gift is tapped.
     */
    private String friendUserId, amount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile_level_details);

        AnimationUtils animationUtils = new AnimationUtils();
        // The loaded animation is started on the gift icon when an unclaimed reward exists and
        // cleared when it is hidden.
        shakeAnimation = animationUtils.loadAnimation(this, R.anim.skake);

        progressRing = findViewById(R.id.progressView);
        initialLevelLayout = findViewById(R.id.initialLevelView);
        phase2LevelLayout = findViewById(R.id.phase2LevelView);

        initialLevelLayout = findViewById(R.id.initialLevelView);
        phase2LevelLayout = findViewById(R.id.phase2LevelView);
        inviteDataLayout = findViewById(R.id.invite_data_view);

        maxLevelLayout = findViewById(R.id.max_level_reached_view);

        userNameText = findViewById(R.id.userNameTv);
        giftIcon = findViewById(R.id.gift_iv);

        levelRatingBar = findViewById(R.id.levelRating);
        progressText = findViewById(R.id.progressTv);

        reloadsCountText = findViewById(R.id.reloadsCountTv);
        reload2ConfirmIcon = findViewById(R.id.reload2ConfirmIv);
        inviteCountText = findViewById(R.id.inviteCountTv);
        inviteConfirmIcon = findViewById(R.id.inviteConfirmIv);
        cardConfirmIcon = findViewById(R.id.cardConfirmIv);
        reloadConfirmIcon = findViewById(R.id.reloadConfirmIv);

        levelText = findViewById(R.id.lvlTv);
        rewardText = findViewById(R.id.rewardTv);

        findViewById(R.id.backRl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The on-screen back control reports RESULT_OK to the caller, while onBackPressed
                // reports RESULT_CANCELED.
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // initiateData dereferences this object at once, so the launching intent must carry a
        // Payment under "data".
        Payment payment = (Payment) getIntent().getSerializableExtra("data");

        // initialize data
        initiateData(payment);
    }

    private void initiateData(Payment payment) {

        friendUserId = "" + payment.getUserId();
        amount = "" + payment.getAmountPaid();

        giftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(ProfileLevelDetailsActivity.this, ClaimFriendRewardActivity.class);
                intent.putExtra("friendUserId", friendUserId);
                intent.putExtra("amount", amount);
                // Request code 67 is the one onActivityResult checks before hiding the gift.
                startActivityForResult(intent, 67);

                // Clears the value that the check in initiateData uses to choose the gift icon
                // over the percentage text, on this activity's Payment object.
                payment.setInstallmentNumber(0);

                // The gift is hidden as soon as it is tapped, without waiting for the claim
                // screen's result.
                giftIcon.clearAnimation();
                giftIcon.setVisibility(View.GONE);
                progressText.setVisibility(View.VISIBLE); // show rewards
            }
        });

        // The phone number is shown instead when the name is null, empty or the literal text
        // "null" in any case.
        if (payment.getName() != null && payment.getName().length() > 0 && !payment.getName().equalsIgnoreCase("null")) {
            userNameText.setText(payment.getName());
        } else {
            userNameText.setText(payment.getPhoneNumber());
        }

        PaymentRecord paymentRecord = payment.getMethod();

        // With no record, only the name is filled in; the progress, the rating, the gift and the
        // list are left untouched.
        if (paymentRecord != null) {

            double rewardAmount = paymentRecord.getAmount();
            // The stored amount is divided by 100 before formatting, for example 25000 gives
            // "250.0" before formatDecimal, then " LKR" is appended.
            String rewardAmountString = "" + rewardAmount / 100;

            // set level name
            rewardAmountString = CryptoUtils.formatDecimal(rewardAmountString);
            levelText.setText(paymentRecord.getReference());
            rewardText.setText(rewardAmountString + " LKR");

            // Stays 100 in the initial branch when a reload is done, and in the typed branch
            // when both targets are 0; otherwise it is overwritten.
            double percentage = 100;

            // The description carries the star count as text. Non-numeric text makes parseInt
            // throw NumberFormatException, and zero or negative values hide the bar.
            if (paymentRecord.getDescription() == null || paymentRecord.getDescription().equals("null")) {
                levelRatingBar.setVisibility(View.GONE);
            } else {
                levelRatingBar.setVisibility(View.VISIBLE);

                // set rating
                int rating = Integer.parseInt(paymentRecord.getDescription());

                if (rating > 0) {
                    levelRatingBar.setNumStars(rating);
                } else {
                    levelRatingBar.setVisibility(View.GONE);
                }
            }


            // A positive type code selects the phase-two layout with reload and invite targets.
            // Zero or below selects the initial card-and-reload layout.
            if (paymentRecord.getTypeCode() > 0) {

                // set is typeCode > 0
                initialLevelLayout.setVisibility(View.GONE);
                phase2LevelLayout.setVisibility(View.VISIBLE);

                // Targets come from the record (status, count) and progress comes from the payment
                // (daysLate, totalInstallments).
                int reloadsCount = paymentRecord.getStatus();
                int inviteCount = paymentRecord.getCount();

                int reloadsDone = payment.getDaysLate();
                int inviteDone = payment.getTotalInstallments();

                // set reload data
                if (reloadsCount > 0) {
                    reloadsCountText.setText(reloadsDone + "/" + reloadsCount);

                    // The check appears once progress reaches the target, so both 3/3 and 4/3 show
                    // it.
                    if (reloadsDone >= reloadsCount) {
                        reload2ConfirmIcon.setVisibility(View.VISIBLE);
                    } else {
                        reload2ConfirmIcon.setVisibility(View.GONE);
                    }
                } else {
                    reload2ConfirmIcon.setVisibility(View.GONE);
                    reloadsCountText.setText("0/0");
                }

                // set invite data
                if (inviteCount > 0) {
                    // The invite row is made visible only here; with a zero invite target its
                    // visibility stays as the layout set it.
                    inviteDataLayout.setVisibility(View.VISIBLE);
                    inviteCountText.setText(inviteDone + "/" + inviteCount);

                    if (inviteDone >= inviteCount) {
                        inviteConfirmIcon.setVisibility(View.VISIBLE);
                    } else {
                        inviteConfirmIcon.setVisibility(View.GONE);
                    }
                } else {
                    inviteConfirmIcon.setVisibility(View.GONE);
                    inviteCountText.setText("0/0");
                }

                // Combined progress over both goals, floored. For example, 2 of 3 reloads plus 1
                // of 2 invites gives 3/5 = 60.0. If both targets are 0, the percentage stays 100.
                // Done counts above the targets push the result past 100.
                if (reloadsCount + inviteCount != 0) {
                    // The float cast avoids integer division: 3/5 would otherwise give 0 instead
                    // of 0.6.
                    percentage = (reloadsDone + inviteDone) / (float) (reloadsCount + inviteCount) * 100;
                    percentage = Math.floor(percentage);
                }

            } else {

                // set is typeCode <= 0
                phase2LevelLayout.setVisibility(View.GONE);
                initialLevelLayout.setVisibility(View.VISIBLE);

                // card detail section
                double cardPercentage;
                // The card step counts as done when isOverdue is true, giving 66 instead of 33.
                if (payment.isOverdue()) {
                    cardConfirmIcon.setVisibility(View.VISIBLE);
                    cardPercentage = 66;
                } else {
                    cardConfirmIcon.setVisibility(View.GONE);
                    cardPercentage = 33;
                }

                // a completed reload keeps the full percentage
                if (payment.getDaysLate() > 0) {
                    reloadConfirmIcon.setVisibility(View.VISIBLE);

                } else {
                    reloadConfirmIcon.setVisibility(View.GONE);
                    // Without a reload the result is 66 or 33 from the card step; with one, the
                    // initial 100 stands whatever the card state.
                    percentage = cardPercentage;
                }
            }

            // The double goes through its string form, e.g. 60.0 becomes "60.0" and then 60.0f, so
            // the ring and the formatted text share one value.
            String progress = String.valueOf(percentage);
            progressRing.setPercent(Float.valueOf(progress));

            progressText.setText(CryptoUtils.formatDecimal("" + progress) + "%");

            // A positive installment number means a reward is waiting: the shaking gift replaces
            // the percentage until it is tapped.
            if (payment.getInstallmentNumber() > 0) {
                progressText.setVisibility(View.GONE);
                giftIcon.setVisibility(View.VISIBLE);
                giftIcon.startAnimation(shakeAnimation);
            } else {
                progressText.setVisibility(View.VISIBLE);
                giftIcon.clearAnimation();
                giftIcon.setVisibility(View.GONE);
            }

            // set upcomming level data
            if (payment.getInstallments() != null && payment.getInstallments().size() > 0) {

                // set upcoming level list
                levelAdapter = new UpcomingLevelAdapter(this, payment.getInstallments());
                maxLevelLayout.setVisibility(View.GONE);

            } else {

                // set empty view
                maxLevelLayout.setVisibility(View.VISIBLE);
                levelAdapter = new UpcomingLevelAdapter(this, new ArrayList<>());
            }

            recyclerView.setAdapter(levelAdapter);
            levelAdapter.notifyDataSetChanged();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The gift is hidden for request 67 whatever the result code, so cancelling the claim
        // screen also removes it.
        if (requestCode == 67) {

            giftIcon.clearAnimation();
            giftIcon.setVisibility(View.GONE);
            progressText.setVisibility(View.VISIBLE); // show rewards
        }
    }

    @Override
    public void onBackPressed() {
        // System back reports RESULT_CANCELED, unlike the on-screen back control.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
