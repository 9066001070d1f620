/*
 * Shows a full-screen birthday reward with the points amount and a looping animation, and reports
 * a tap on OK to the host. The host context must implement BirthdayRewardListener, or attach fails
 * with a RuntimeException. The amount travels in the fragment arguments, so it is still there when
 * the fragment is recreated.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.custom.CustomFontButton;
import com.zenvinix.mobile.custom.CustomFontTextView;

public class BirthdayRewardDialog extends DialogFragment {
    private BirthdayRewardListener listener;

    private static final String AMOUNT = "AMOUNT";

    /**
     * Use this factory so the amount is in the arguments that onViewCreated reads.
     */
    public static BirthdayRewardDialog newInstance(int amount) {
        BirthdayRewardDialog dialog = new BirthdayRewardDialog();
        Bundle args = new Bundle();
        args.putInt(AMOUNT, amount);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BirthdayRewardListener) {
            listener = (BirthdayRewardListener) context;
        } else throw new RuntimeException(context + " must implement OnDailyRewardClaimedListener");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No frame and the MyDialog theme; the window is then stretched to full screen in
        // onViewCreated.
        setStyle(STYLE_NO_FRAME, R.style.MyDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_birthday_reward, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        // Without arguments the amount view keeps its layout text; an amount of 50 shows as +50.
        if (getArguments() != null) {
            int amount = getArguments().getInt(AMOUNT);
            TextView tvPointsAmount = (CustomFontTextView) view.findViewById(R.id.tvPointsAmount);
            tvPointsAmount.setText("+" + amount);
        }

        LottieAnimationView resultIcon = view.findViewById(R.id.resultIcon);

        CustomFontButton btnOk = view.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host is told before the dialog closes; the listener is set in onAttach, so
                // it is present here.
                listener.onBirthdayRewardClaimed();
                dismiss();
            }
        });

        // Restart mode with an infinite count replays the animation from its start for as long as
        // the dialog is shown.
        resultIcon.setRepeatMode(LottieDrawable.RESTART);
        resultIcon.setRepeatCount(LottieDrawable.INFINITE);
        resultIcon.playAnimation();
    }

    public interface BirthdayRewardListener {
        void onBirthdayRewardClaimed();
    }


}
