/*
 * Shows a full-screen, frameless dialog for a claimed daily reward. The amount from the arguments
 * appears as "+amount" above a looping Lottie animation. Tapping OK, or the background when
 * arguments exist, calls the host's onClaimed and then dismisses. The host activity must implement
 * RewardClaimedListener or onAttach throws.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

public class DailyRewardClaimedDialog extends DialogFragment {

    private static final String AMOUNT = "AMOUNT";

    private RewardClaimedListener listener;

    public interface RewardClaimedListener {
        void onClaimed();
    }

    /**
     * The amount is stored as an int; 25, for example, is displayed as "+25".
     */
    public static DailyRewardClaimedDialog newInstance(int amount) {
        DailyRewardClaimedDialog fragment = new DailyRewardClaimedDialog();
        Bundle args = new Bundle();
        args.putInt(AMOUNT, amount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RewardClaimedListener) {
            listener = (RewardClaimedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnDailyRewardClaimedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate because the style must be in place before the dialog is built.
        setStyle(STYLE_NO_FRAME, R.style.MyDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_daily_reward_claimed, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Stretches the window to fill the screen in both directions, matching the frameless
        // style.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        CustomFontButton btnOk = view.findViewById(R.id.btnOk);

        LottieAnimationView resultIcon = view.findViewById(R.id.resultIcon);

        if (getArguments() != null) {
            int amount = getArguments().getInt(AMOUNT);

            CustomFontTextView txtPointsSpent = view.findViewById(R.id.tvPointsAmount);
            LinearLayout llBackground = view.findViewById(R.id.llBackground);

            txtPointsSpent.setText("+" + amount);

            // This handler is attached only when arguments exist, so without them only the OK
            // button closes the dialog.
            llBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // onClaimed runs before dismiss, so the host is notified while the dialog is
                    // still showing.
                    getListener(DailyRewardClaimedDialog.this).onClaimed();
                    dismiss();
                }
            });


        }
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getListener(DailyRewardClaimedDialog.this).onClaimed();
                dismiss();
            }
        });


        // Loads the animation from the assets JSON and loops it indefinitely, restarting from the
        // first frame each time.
        resultIcon.setAnimation("daily_reward_animation.json");
        resultIcon.setRepeatMode(LottieDrawable.RESTART);
        resultIcon.setRepeatCount(LottieDrawable.INFINITE);
        resultIcon.playAnimation();
    }

    static RewardClaimedListener getListener(DailyRewardClaimedDialog dailyRewardClaimedDialog) {
        return dailyRewardClaimedDialog.listener;
    }
}
